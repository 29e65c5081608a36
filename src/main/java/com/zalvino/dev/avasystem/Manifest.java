/*
 * Exposes one package-scoped permission name, C2D_MESSAGE, as a nested static string constant.
 */
package com.zalvino.dev.avasystem;

/**
 *  Permission-related stuff for push notifications.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalvino.dev.avasystem.permission.C2D_MESSAGE";
    }
}
