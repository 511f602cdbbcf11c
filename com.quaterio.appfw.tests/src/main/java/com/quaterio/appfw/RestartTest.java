package com.quaterio.appfw;

import static org.junit.Assert.assertEquals;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.junit.Test;

/**
 * A workbench restarted by the user, launched on its own: a JVM runs the workbench well only once.
 */
public class RestartTest extends AppFwTest {
    static String perspective;

    /**
     * The framework's advisor, noting the opened perspective, then restarting the workbench.
     */
    public static class Restarting extends ApplicationWorkbenchAdvisor {
        public void postStartup() {
            IWorkbench workbench = getWorkbenchConfigurer().getWorkbench();
            perspective = workbench.getWorkbenchWindows()[0].getActivePage().getPerspective().getId();
            Display.getCurrent().asyncExec(workbench::restart);
        }
    }

    @Test
    public void restartedWorkbenchEndsWithExitRestart() {
        contributeAdvisor(Restarting.class.getName());
        assertEquals(IApplication.EXIT_RESTART, runWorkbench());
        assertEquals(Perspective.ID, perspective);
    }
}
