/*
 * An Equinox application that runs the JUnit classes named by its arguments, which are simple
 * names looked up in this class's package, e.g. LoginTest loads com.quaterio.appfw.LoginTest. It
 * prints each failure's header and trace, then the passed and failed counts, and returns EXIT_OK
 * when all passed, else 1.
 */
package com.quaterio.appfw;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the test classes that its arguments name, inside the program's Equinox host, and ends with 1
 * when one of them failed.
 */
public class TestApplication implements IApplication {

    public Object start(IApplicationContext context) throws ClassNotFoundException {
        String[] names = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        Class<?>[] classes = new Class<?>[names.length];
        for (int i = 0; i < names.length; i++) {
            // An unknown name raises ClassNotFoundException out of start before any test runs.
            classes[i] = Class.forName(getClass().getPackageName() + "." + names[i]);
        }
        Result result = JUnitCore.runClasses(classes);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTestHeader() + ": " + failure.getTrace());
        }
        // Passed is run minus failed, e.g. 5 run with 2 failures prints "3 passed, 2 failed";
        // ignored tests are not in the run count.
        System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, "
                + result.getFailureCount() + " failed");
        // Boxed so both branches are Objects, like EXIT_OK.
        return result.wasSuccessful() ? EXIT_OK : Integer.valueOf(1);
    }

    public void stop() {
    }
}
