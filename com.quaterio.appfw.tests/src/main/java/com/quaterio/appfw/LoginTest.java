/*
 * Runs Application.start(null) through its JAAS login and checks how each configuration ends. The
 * first test uses the registry as installed: it expects start to set java.net.useSystemProxies, to
 * register an "EXTENDED" configuration that loads the licence module through the Equinox extension
 * login module, and to log a FailedLoginException from it. The second contributes a security
 * element naming another configuration and the Refusing module, and recognises that module by its
 * message. The third leaves out jaasConfigID and expects start to return null after a severe log
 * and before any login.
 */
package com.quaterio.appfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quaterio.license.auth.LicenseLoginModule;

import java.util.logging.Level;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.eclipse.equinox.app.IApplication;
import org.junit.Test;

/**
 * Application.start as the host calls it: the login, which the licence stand-in refuses.
 */
public class LoginTest extends AppFwTest {

    /**
     * A login module that refuses with its own message.
     */
    public static class Refusing extends LicenseLoginModule {
        /**
         * Only login is overridden; initialize, commit, abort and logout are inherited from the
         * licence module.
         */
        public boolean login() throws LoginException {
            // The distinct message is how the second test tells this module from the licence
            // module.
            throw new FailedLoginException("refused by the test module");
        }
    }

    /**
     * The logged warning carries a wrapping exception, and the module's own exception is its
     * cause, one level down.
     */
    private Throwable refusal() {
        return logged(Level.WARNING, "Exception during login").getThrown().getCause();
    }

    @Test
    public void startLogsInThroughTheLicenceModuleAndEndsAtItsRefusal() throws Exception {
        // Cleared first, so the check below shows that start set the property instead of finding a
        // leftover value.
        System.clearProperty("java.net.useSystemProxies");
        // start is expected to return EXIT_OK even though the login is refused.
        assertEquals(IApplication.EXIT_OK, new Application().start(null));
        assertEquals("true", System.getProperty("java.net.useSystemProxies"));
        AppConfigurationEntry entry = Configuration.getConfiguration().getAppConfigurationEntry("EXTENDED")[0];
        assertEquals("org.eclipse.equinox.security.auth.module.ExtensionLoginModule", entry.getLoginModuleName());
        assertEquals("com.quaterio.license.auth.loginmodule", entry.getOptions().get("extensionId"));
        assertTrue(refusal() instanceof FailedLoginException);
    }

    @Test
    public void securityElementNamesTheConfigurationAndTheLoginModule() throws Exception {
        // jaasLoginModuleID must equal the unique id the registry gives the loginModule extension
        // with the simple id 'testmodule'.
        contribute("<extension point='com.quaterio.appfw.workbench'><security jaasConfigID='appfw.test'"
                + " jaasLoginModuleID='com.quaterio.appfw.testmodule'/></extension>"
                + "<extension id='testmodule' point='org.eclipse.equinox.security.loginModule'>"
                + "<loginModule class='com.quaterio.appfw.LoginTest$Refusing'/></extension>");
        assertEquals(IApplication.EXIT_OK, new Application().start(null));
        assertEquals("refused by the test module", refusal().getMessage());
    }

    @Test
    public void securityElementWithoutConfigurationIdEndsStartBeforeTheLogin() throws Exception {
        contribute("<extension point='com.quaterio.appfw.workbench'>"
                + "<security jaasLoginModuleID='com.quaterio.license.auth.loginmodule'/></extension>");
        // A null result, with the severe log and no login warning, marks that start ended before
        // it tried to log in.
        assertNull(new Application().start(null));
        assertNotNull(logged(Level.SEVERE, "Login context cannot be created"));
        assertNull(logged(Level.WARNING, "Exception during login"));
    }
}
