package com.quaterio.appfw;

import java.security.PrivilegedAction;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * Privileged action that creates and runs the workbench, keeping any Error
 * raised during its execution.
 */
public class CreateAndRunWorkbenchAction implements PrivilegedAction<Integer>
{
    protected static final Logger LOGGER = Logger.getLogger(CreateAndRunWorkbenchAction.class.getName());

    private Subject subject;
    private Display display;
    /**
     * run sets this when createAndRunWorkbench throws an Error. The caller reads it after doAs
     * returns, on the same thread, because doAs runs the action synchronously.
     */
    public Error error;
    private WorkbenchAdvisor workbenchAdvisor;

    /**
     * Constructor
     * 
     * @param subject
     *            JAAS subject (the logged in user)
     * @param display
     *            display to be used for rendering of UI elements
     * @param workbenchAdvisor
     *            WorkbenchAdvisor that takes care of the general workbench
     *            settings. Should be an instance of ApplicationWorkbenchAdvisor
     *            or a dedicated implementation of the default advisor.
     */
    public CreateAndRunWorkbenchAction(Subject subject, Display display, WorkbenchAdvisor workbenchAdvisor)
    {
        super();
        this.subject = subject;
        // The display and advisor must be non-null. The subject is stored without a check and is
        // not used by run.
        Assert.isNotNull(display);
        this.display = display;
        Assert.isNotNull(workbenchAdvisor);
        this.workbenchAdvisor = workbenchAdvisor;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.PrivilegedAction#run()
     */
    public Integer run()
    {
        try
        {
            LOGGER.fine("Creating and starting up workbench");
            int returnCode = PlatformUI.createAndRunWorkbench(this.display, workbenchAdvisor);
            LOGGER.fine("Workbench returned with status code: " + returnCode);
            return returnCode;
        }
        catch (Error e)
        {
            // Only Errors are kept. RuntimeExceptions pass through run and doAs to the caller.
            this.error = e;
            // -1 lets run return a value. Callers must check error before trusting the code.
            return -1;
        }
    }
}
