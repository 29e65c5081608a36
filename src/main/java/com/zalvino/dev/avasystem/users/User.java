/*
 * Carries a person's profile, credentials and optional car details, and is Serializable, so
 * standard Java serialization can write it. The two constructors differ only in whether car model
 * and number are set, and both start with a null photo path that only setPhotoPath changes. The
 * user type is a plain string. CreateUserFactory fills it with a lower-cased UserType name.
 */
package com.zalvino.dev.avasystem.users;

import java.io.Serializable;

/**
 * User model class.
 * */

public class User implements Serializable {

    private String  name,
                    surname,
                    middleName,
                    email,
                    password,
                    birthdate,
                    userType,
                    photoPath,
                    carModel,
                    carNumber;

    /**
     * Car model and number stay null with this constructor.
     */
    public User(String name, String surname, String middleName,
                String email, String passwd, String birthdate,
                String userType){
        this.name = name;
        this.surname = surname;
        this.middleName = middleName;
        this.email = email;
        this.password = passwd;
        this.birthdate = birthdate;
        this.userType = userType;
        // Default photo path
        this.photoPath = null;
    }

    /**
     * The parameter order puts email and password before birthdate, while CreateUserFactory
     * receives birthdate before email, so callers must match this order.
     */
    public User(String name, String surname, String middleName,
                String email, String passwd, String birthdate,
                String userType, String carModel, String carNumber){
        this.name = name;
        this.surname = surname;
        this.middleName = middleName;
        this.email = email;
        this.password = passwd;
        this.birthdate = birthdate;
        this.userType = userType;
        this.carModel = carModel;
        this.carNumber = carNumber;
        // Default photo path
        this.photoPath = null;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public String getEmail(){
        return email;
    }

    /**
     * Returns the password exactly as it was given to the constructor.
     */
    public String getPassword(){
        return password;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getUserType() {
        return userType;
    }

    /**
     * Photo path and birthdate are the only fields that can be changed after construction.
     */
    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setBirthDate(String date){
        this.birthdate = date;
    }


}
