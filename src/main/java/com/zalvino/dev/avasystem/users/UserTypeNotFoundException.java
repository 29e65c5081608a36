/*
 * A checked exception that always carries the same fixed message about a missing user type.
 */
package com.zalvino.dev.avasystem.users;

public class UserTypeNotFoundException extends Exception {

    public UserTypeNotFoundException(){
        super("User type didn't found");
    }
}
