/*
 * Stand-in for the licence library's login module: the licence server can't be had, so this module
 * refuses every login. No key, setting or date lets it pass.
 */
package com.quaterio.license.auth;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * The login module contributed as com.quaterio.license.auth.loginmodule.
 */
public class LicenseLoginModule implements LoginModule {

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
            Map<String, ?> options) {
    }

    public boolean login() throws LoginException {
        throw new FailedLoginException("No licence server is available: the login is refused");
    }

    public boolean commit() {
        return false;
    }

    public boolean abort() {
        return true;
    }

    public boolean logout() {
        return true;
    }
}
