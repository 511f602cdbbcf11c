/*
 * Checks which workbench advisor the framework picks, a workbench run with contributed
 * perspectives, Application.stop with no workbench, and an Error thrown while the workbench
 * starts. The advisor instances are made from a contributed class name rather than by the tests,
 * so Recording hands what it sees back through the static fields and then calls Application.stop,
 * which lets runWorkbench return. Failing throws one fixed Error, so the test can check that the
 * same object is rethrown. Filling and Throwing are perspective extensions that show whether a
 * failing extension keeps later ones from running.
 */
package com.quaterio.appfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.quaterio.appfw.extension.IPerspecitiveExtenstion;

import java.util.logging.Level;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The workbench behind the login, run as Application.start runs it after a login. The tests run in
 * name order: the Error one goes last, since a workbench that failed to start stays.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorkbenchTest extends AppFwTest {
    /**
     * Static fields are not reset between tests, so each test that reads them has to run a
     * workbench first.
     */
    static WorkbenchWindowAdvisor windowAdvisor;
    static String perspective;
    static boolean editorAreaVisible;

    /**
     * The framework's advisor, noting the window advisor it creates and, once the workbench runs,
     * the opened page, then stopping the application.
     */
    public static class Recording extends ApplicationWorkbenchAdvisor {
        public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
            // Keeps the window advisor built by the framework's advisor, so the test can check its
            // class.
            return windowAdvisor = super.createWorkbenchWindowAdvisor(configurer);
        }

        public void postStartup() {
            // Deferred to the event loop, so the page is read after startup has finished and the
            // loop is running.
            Display.getCurrent().asyncExec(() -> {
                try {
                    IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                    perspective = page.getPerspective().getId();
                    editorAreaVisible = page.isEditorAreaVisible();
                } finally {
                    // In a finally block, so the workbench is stopped and runWorkbench returns
                    // even if reading the page throws.
                    new Application().stop();
                }
            });
        }
    }

    /**
     * The framework's advisor, failing with an Error while the workbench starts.
     */
    public static class Failing extends ApplicationWorkbenchAdvisor {
        /**
         * A single shared instance, so assertSame can tell it from any other Error.
         */
        static final Error ERROR = new Error("test");

        public void initialize(IWorkbenchConfigurer configurer) {
            throw ERROR;
        }
    }

    public static class Filling implements IPerspecitiveExtenstion {
        public void fillClientArea(IPageLayout layout) {
            // Hiding the editor area is the mark the test reads back as editorAreaVisible false.
            layout.setEditorAreaVisible(false);
        }
    }

    public static class Throwing implements IPerspecitiveExtenstion {
        public void fillClientArea(IPageLayout layout) {
            // Listed before Filling, so the test shows that its exception does not keep Filling
            // from running.
            throw new IllegalStateException("test");
        }
    }

    @Test
    public void advisorIsTheContributedOneElseTheFrameworks() {
        // With nothing contributed, the framework's own advisor class is expected.
        assertEquals(ApplicationWorkbenchAdvisor.class, new Application().getWorkbenchAdvisor().getClass());
        // A class that cannot be loaded is expected to fall back to the framework's advisor and
        // log a warning.
        contributeAdvisor("com.quaterio.appfw.NoSuchAdvisor");
        assertEquals(ApplicationWorkbenchAdvisor.class, new Application().getWorkbenchAdvisor().getClass());
        assertNotNull(logged(Level.WARNING, "Exception during instantiation of WorkbenchAdvisor"));
        // NoSuchAdvisor is still contributed at this point, yet the loadable Recording is the
        // class expected.
        contributeAdvisor(Recording.class.getName());
        assertEquals(Recording.class, new Application().getWorkbenchAdvisor().getClass());
    }

    @Test
    public void runsThePerspectiveThatContributionsFillUntilStopped() {
        contributeAdvisor(Recording.class.getName());
        // The first perspectiveId names an unknown perspective, which is expected to be logged as
        // severe before 'appfw.test' opens. java.lang.Object does not implement the extension
        // interface, and Throwing fails, yet Filling must still hide the editor area.
        contribute("<extension point='org.eclipse.ui.perspectives'><perspective id='appfw.test' name='Test'"
                + " class='com.quaterio.appfw.Perspective'/></extension>"
                + "<extension point='com.quaterio.appfw.workbench'><perspectiveId perspectiveID='appfw.unknown'/>"
                + "<perspectiveId perspectiveID='appfw.test'/></extension>"
                + "<extension point='com.quaterio.appfw.extension.perspective'><perspective class='java.lang.Object'/>"
                + "<perspective class='" + Throwing.class.getName() + "'/>"
                + "<perspective class='" + Filling.class.getName() + "'/></extension>");
        // EXIT_OK because Recording ends the run through Application.stop.
        assertEquals(IApplication.EXIT_OK, runWorkbench());
        assertEquals(ApplicationWorkbenchWindowAdvisor.class, windowAdvisor.getClass());
        assertEquals("appfw.test", perspective);
        assertNotNull(logged(Level.SEVERE, "The perspective with the ID 'appfw.unknown' cannot be found"));
        assertFalse(editorAreaVisible);
    }

    @Test
    public void stopWithoutWorkbenchDoesNothing() {
        // Passes as long as stop does not throw when no workbench is running.
        new Application().stop();
    }

    @Test
    public void workbenchErrorIsLoggedAndRethrown() {
        contributeAdvisor(Failing.class.getName());
        try {
            runWorkbench();
            // fail() throws an AssertionError, which the catch also takes, but assertSame then
            // fails on it, so a missing rethrow still fails the test.
            fail();
        } catch (Error e) {
            assertSame(Failing.ERROR, e);
        }
        assertNotNull(logged(Level.SEVERE, "Exception during workbench execution"));
    }
}
