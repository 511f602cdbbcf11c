/*
 * Stand-in for the licence library's login configuration: the library can't be had, and this holds
 * only the setting that the application framework sets before it logs in.
 */
package com.quaterio.license.auth;

/**
 * Settings of the licence login, shared by the whole application.
 */
public final class LoginConfiguration {

    public static final LoginConfiguration INSTANCE = new LoginConfiguration();

    /**
     * Whether cancelling the login ends the program.
     */
    public boolean EXIT_ON_CANCEL = true;

    private LoginConfiguration() {
    }
}
