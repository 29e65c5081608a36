/*
 * Enumerates the account roles, whose lower-cased names become the userType string in
 * CreateUserFactory.
 */
package com.zalvino.dev.avasystem.users;

import java.io.Serializable;

public enum UserType implements Serializable{
    PERFORMER,
    ADVERTISER,
    MODERATOR,
    UNKNOWN
}
