/*
 * Builds a User from registration input, storing the lower-cased enum name as the user type string
 * and deciding whether to keep car details.
 */
package com.zalvino.dev.avasystem.users;

import android.support.annotation.Nullable;
import android.text.TextUtils;

public class CreateUserFactory {
    public static User createUser(String name, String surname, String middleName,
                                  String birthdate, String email, String passwd,
                                  UserType userType, @Nullable String carModel,
                                  @Nullable String carNumber){
        // Car data is kept when both fields are non-empty, or for any PERFORMER even if they are
        // empty or null. For example, an advertiser with a model but an empty number gets the
        // shorter constructor and no car data. A null userType throws here.
        if ( !(TextUtils.isEmpty(carModel) || TextUtils.isEmpty(carNumber))
                || userType.equals(UserType.PERFORMER)){
            return new User(name, surname, middleName, email, passwd, birthdate,
                    userType.toString().toLowerCase(), carModel, carNumber);
        } else {
            return new User(name, surname, middleName, email, passwd, birthdate,
                    userType.toString().toLowerCase());
        }
    }
}
