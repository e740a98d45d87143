/*
 * Stores a process-wide enabled flag and message, which setState replaces together.
 */
package com.melvaren.app.helper;

public class AppState {

    private static boolean enabled = false;
    private static String message = "";


    public static void setState(boolean enabled, String message) {
        AppState.enabled = enabled;
        AppState.message = message;
    }
}
