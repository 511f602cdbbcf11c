/*
 * Lets each test add plug-in extensions to the Eclipse extension registry and collect what the
 * framework logger records while the test runs. listen attaches a handler before each test that
 * appends every published record to records. removeContributions, after each test, detaches the
 * handler and removes each extension that contribute noted. contribute wraps the given XML in a
 * plugin element and compares the contributor's extensions before and after, so it notes only the
 * new ones. logged searches the collected records, and runWorkbench runs
 * Application.startWorkbench on a fresh display and disposes it afterwards.
 */
package com.quaterio.appfw;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.osgi.framework.FrameworkUtil;

/**
 * Base of the tests: contributes a test's registry elements and removes them after it, and keeps
 * what the framework logs meanwhile.
 */
public abstract class AppFwTest {
    private static final IExtensionRegistry REGISTRY = Platform.getExtensionRegistry();
    /**
     * Contributions are made in the name of the bundle that loaded this class, so
     * getExtensions(CONTRIBUTOR) lists everything these tests have added and not yet removed.
     */
    private static final IContributor CONTRIBUTOR = ContributorFactoryOSGi.createContributor(
            FrameworkUtil.getBundle(AppFwTest.class));
    private static final Logger FRAMEWORK_LOGGER = Logger.getLogger("com.quaterio.appfw");

    /**
     * An instance field: JUnit 4 creates a new test instance for each test method, so this starts
     * empty for every test.
     */
    private final List<IExtension> contributed = new ArrayList<>();
    private final List<LogRecord> records = new ArrayList<>();
    private final Handler handler = new Handler() {
        // Keeps each record it is handed, without filtering by level.
        public void publish(LogRecord record) {
            records.add(record);
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @Before
    public void listen() {
        FRAMEWORK_LOGGER.addHandler(handler);
    }

    @After
    public void removeContributions() {
        // The logger is static and shared, so the handler is detached first; otherwise later tests
        // would append to this finished test's list.
        FRAMEWORK_LOGGER.removeHandler(handler);
        for (IExtension extension : contributed) {
            // Without this removal, an advisor or perspective contributed by one test would stay
            // in the registry for the later ones.
            REGISTRY.removeExtension(extension, null);
        }
    }

    /**
     * Contributes the given extension elements, in the framework's name, for this test alone.
     */
    protected void contribute(String extensions) {
        // Snapshot taken before adding, so the loop below can tell the new extensions from the
        // ones earlier calls added.
        List<IExtension> before = Arrays.asList(REGISTRY.getExtensions(CONTRIBUTOR));
        // Lets callers write attributes in single quotes inside Java strings, e.g. "<x a='b'/>"
        // becomes <plugin><x a="b"/></plugin>; any apostrophe in text becomes a double quote too.
        String xml = "<plugin>" + extensions.replace('\'', '"') + "</plugin>";
        // persist is false, so the contribution is not kept beyond this registry session.
        REGISTRY.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), CONTRIBUTOR,
                false, null, null, null);
        for (IExtension extension : REGISTRY.getExtensions(CONTRIBUTOR)) {
            if (!before.contains(extension)) {
                contributed.add(extension);
            }
        }
    }

    protected void contributeAdvisor(String className) {
        contribute("<extension point='com.quaterio.appfw.workbench'><workbenchadvisor class='" + className
                + "'/></extension>");
    }

    /**
     * Runs the workbench as Application.start does after a login.
     */
    protected static Object runWorkbench() {
        // Disposed in the finally below whether startWorkbench returns or throws, so a later call
        // can create a fresh Display.
        Display display = PlatformUI.createDisplay();
        try {
            // An empty Subject, with no principals or credentials.
            return new Application().startWorkbench(display, new Subject());
        } finally {
            display.dispose();
        }
    }

    /**
     * The first record of the level whose message starts so, or null.
     */
    protected LogRecord logged(Level level, String message) {
        for (LogRecord record : records) {
            // Levels are compared by identity, and the match is on the raw message prefix, before
            // any parameters are filled in.
            if (record.getLevel() == level && record.getMessage().startsWith(message)) {
                return record;
            }
        }
        // Callers use the null to assert that something was not logged.
        return null;
    }
}
