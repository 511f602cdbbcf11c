package com.quaterio.appfw;

import com.quaterio.appfw.extension.IAppFwExtensionPoint;
import com.quaterio.license.auth.LoginConfiguration;

import java.net.URL;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.security.auth.ILoginContext;
import org.eclipse.equinox.security.auth.LoginContextFactory;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * This class controls all aspects of the application's execution
 */
public class Application implements IApplication {
    protected static final Logger LOGGER = Logger.getLogger(Application.class.getName());
    private static final String JAAS_CONFIG_ID = "EXTENDED";

    /* (non-Javadoc)
     * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
     */
    public Object start(IApplicationContext context) throws Exception {
        // Fix the configuration with regards to network access etc.
        configureNetworkAccess();

        // The display is created before the login so the login dialog can render. The finally
        // block disposes it on every exit path, including login failure and rethrown errors.
        Display display = PlatformUI.createDisplay();
        try {
        	// This is set before the login context is built, so the value is in place when the
        	// login runs.
        	LoginConfiguration.INSTANCE.EXIT_ON_CANCEL = false;
            // first, initialize everything needed to authenticate the user and
            // the application
            ILoginContext loginContext = getSecurityContext();
            // This is null only when no configuration ID could be determined. Returning null ends
            // the application without opening any UI.
            if (loginContext == null) {
                LOGGER.severe("Login context cannot be created. Shutting down...");
                return null;
            }

            // now execute the login module that was specified
            Subject subject = null;
            long start = System.currentTimeMillis();
            // The loop repeats only while getSubject returns null without throwing. Every
            // LoginException leaves start.
            while (subject == null)
            {
                LOGGER.log(Level.FINE, "*****  Performance ***** - Log-in window START: " + start);
            	try
                {
                    subject = loginContext.getSubject();
                }
                catch (LoginException ex)
                {
                    Throwable firstCause = ex.getCause();
                    if (firstCause != null)
                    {
                        Throwable secondCause = firstCause.getCause();
                        // A ThreadDeath two causes down is rethrown instead of being logged, so it
                        // propagates out of start. The finally block still disposes the display.
                        if (secondCause != null && secondCause instanceof ThreadDeath)
                        {
                            LOGGER.finer("Thread Death detected. This should cause a restart of the Eclipse application.");
                            throw (ThreadDeath) secondCause;
                        }
                        LOGGER.log(Level.WARNING,
                                "Exception during login (might be caused by a incorrect initialization of the login modules or user want to cancel)",
                                ex);
                        // Any other login failure, including a cancel according to the message,
                        // ends with EXIT_OK rather than an error code.
                        return IApplication.EXIT_OK;
                    }
                    LOGGER.log(Level.WARNING,
                            "Exception during login (might be caused by a incorrect initialization of the login modules or user want to cancel)",
                            ex);
                    return IApplication.EXIT_OK;
                }
            }
            long end = System.currentTimeMillis();
            LOGGER.log(Level.FINE, "*****  Performance ***** - Log-in window END: " + end);
            // The time includes the user's time in the login dialog. For example, a start of 1000
            // and an end of 4500 log a SUM of 3500ms.
            LOGGER.log(Level.FINE, "*****  Performance ***** - Log-in window SUM: " + (end - start) + "ms" );

            if (subject != null)
            {
                return startWorkbench(display, subject);
            }
            else
            {
                LOGGER.severe("Authentication failed.");
                return IApplication.EXIT_OK;
            }
        }
        finally
        {
            display.dispose();
        }
    }

    /**
     * Method to create and start the workbench through the PlatformUI and a
     * privileged action using the subject resulting from the login
     * 
     * @param display
     *            OS UI object to be passed to the workbench for rendering
     * @param subject
     *            Subject resulting out of the JAAS login used to execute the
     *            workbench action
     * @return IApplication.EXIT_OK or IApplication.EXIT_RESTART as the result
     *         of the application execution depending on user request
     * @throws Error
     *             Rethrowing the error occurred during workbench execution in
     *             order to make some more facilities of Eclipse available to
     *             the user (like 'restore default settings')
     */
    protected Object startWorkbench(Display display, Subject subject) throws Error
    {
        WorkbenchAdvisor workbenchAdvisor = getWorkbenchAdvisor();
        CreateAndRunWorkbenchAction subjectAction = new CreateAndRunWorkbenchAction(subject, display, workbenchAdvisor);
        // doAs runs the action synchronously with the subject and blocks until the workbench
        // closes. The action always returns a non-null Integer, so unboxing cannot fail.
        int returnCode = Subject.doAs(subject, subjectAction).intValue();
        // The error is checked before the return code, because the -1 returned on error is not a
        // workbench status.
        if (subjectAction.error != null)
        {
            // throw the error if the workbench execution failed. This will
            // trigger the 'restore default
            // settings' dialog as well.
            LOGGER.log(Level.SEVERE, "Exception during workbench execution", subjectAction.error);
            throw subjectAction.error;
        }
        else
        {
            // Only RETURN_RESTART maps to EXIT_RESTART. Every other workbench code yields EXIT_OK.
            if (returnCode == PlatformUI.RETURN_RESTART)
            {
                return IApplication.EXIT_RESTART;
            }
            return IApplication.EXIT_OK;
        }
    }

    /**
     * Method that either creates an application WorkbenchAdvisor as specified
     * through a custom extension point or creates the default
     * implementation
     * 
     * @return The ApplicationWorkbenchAdvisor that has to be used for the
     *         execution of the user interface
     */
    protected WorkbenchAdvisor getWorkbenchAdvisor()
    {
        WorkbenchAdvisor workbenchAdvisor = null;
        IConfigurationElement[] configElements = Platform.getExtensionRegistry().getConfigurationElementsFor(
                IAppFwExtensionPoint.ID);
        // With several workbenchadvisor elements, the last one that instantiates wins. One that
        // fails keeps the previously found advisor.
        for (IConfigurationElement element : configElements)
        {
            if (IAppFwExtensionPoint.WORKBENCHADVISOR_ID.equals(element.getName()))
            {
                LOGGER.finest("Extension for extension point com.quaterio.appfw.workbench.model found");
                try
                {
                    workbenchAdvisor = (WorkbenchAdvisor) element.createExecutableExtension("class");
                }
                catch (CoreException e)
                {
                    LOGGER.log(Level.WARNING,
                            "Exception during instantiation of WorkbenchAdvisor provided by extension point com.quaterio.appfw.workbench");
                    // TODO log exception
                }
            }
        }
        // The default advisor is used when no element exists or none could be instantiated.
        if (workbenchAdvisor == null)
        {
            workbenchAdvisor = new ApplicationWorkbenchAdvisor();
        }
        return workbenchAdvisor;
    }

    /* (non-Javadoc)
     * @see org.eclipse.equinox.app.IApplication#stop()
     */
    public void stop()
    {
        // stop can be called before the workbench ever started, for example during login. In that
        // case there is nothing to close.
        if (!PlatformUI.isWorkbenchRunning())
        {
            return;
        }
	    final IWorkbench workbench = PlatformUI.getWorkbench();
        final Display display = workbench.getDisplay();
        // workbench.close is run on the UI thread, and the caller blocks until it finishes. The
        // display may be disposed by the time the runnable executes, hence the check.
        display.syncExec(new Runnable()
        {
            public void run()
            {
                if (!display.isDisposed())
                {
                    workbench.close();
                }
            }
        });
    }

    /*
     * Method to provide the security context for the application. Based on the
     * login service of Equinox and possibly configurable through a custom
     * extension
     */
    protected ILoginContext getSecurityContext()
    {
        LOGGER.finest("Creating the login context");
        String jaasConfigurationId = getJaasConfigurationId();
        // This is null only when a "security" element exists without a jaasConfigID attribute.
        // Otherwise the lookup returns the attribute or the default ID.
        if (jaasConfigurationId == null)
        {
            LOGGER.severe("No JAAS configuration ID defined. Cannot create a login context.");
            return null;
        }

        ILoginContext loginContext;
        final URL jaasConfigUrl = getJaasConfigUrl();
        // getJaasConfigUrl returns null here, so the URL-less overload is used unless a subclass
        // supplies a URL.
        if (jaasConfigUrl != null)
        {
            LOGGER.finest("Creating login context for " + jaasConfigurationId + " in " + jaasConfigUrl);
            loginContext = LoginContextFactory.createContext(jaasConfigurationId, jaasConfigUrl);
        }
        else
        {
            LOGGER.finest("Creating login context for " + jaasConfigurationId);
            loginContext = LoginContextFactory.createContext(jaasConfigurationId);
        }
        // If no JAAS entry exists for the ID, fall back to the extension login
        // module configured through the extension point
        final Configuration configuration = Configuration.getConfiguration();
        // When the current JAAS configuration has no entry for the ID, a wrapper is installed
        // globally. It delegates every name to the previous configuration. The wrapper is
        // installed after the context is created but before getSubject in start runs the login.
        if (configuration.getAppConfigurationEntry(jaasConfigurationId) == null)
        {
            Configuration.setConfiguration(new Configuration() {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                	AppConfigurationEntry[] appConfigurationEntryFromFile = configuration.getAppConfigurationEntry(name);
                	// A synthetic entry is supplied only for this ID and only when the wrapped
                	// configuration has none. It holds a single REQUIRED ExtensionLoginModule.
                	if (appConfigurationEntryFromFile == null && jaasConfigurationId.equals(name)) {

                		// getJaasLoginModule is evaluated on each lookup, not once when the
                		// wrapper is installed.
                		return new AppConfigurationEntry[] {new AppConfigurationEntry("org.eclipse.equinox.security.auth.module.ExtensionLoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.singletonMap("extensionId", getJaasLoginModule()))}; 
						
					} else {
		                return configuration.getAppConfigurationEntry(name);
					}
                }
            });
        }
        LOGGER.finest("Login context for " + jaasConfigurationId + " created successfully.");

        return loginContext;
    }

    /**
     * Method that returns the JAAS config (e.g. jaas.config) file that contains
     * the login module implementation to be used (based on Equinox extension
     * point). Must return null if the jaas.config is packed inside a bundle
     * (and doesn't reside inside the home folder of the Eclipse application)
     * 
     * @return URL to the jaas config file
     */
    protected URL getJaasConfigUrl()
    {
        // Returning null selects the createContext overload without a URL.
        return null;
    }
    

    /**
     * A method to obtain the JAAS configuration ID from a meta data extension
     * point. If no configuration ID can be determined, a default one is
     * returned.
     * 
     * @return The configuration ID.
     */
    protected String getJaasConfigurationId()
    {
        IConfigurationElement[] configElements = Platform.getExtensionRegistry().getConfigurationElementsFor(
                IAppFwExtensionPoint.ID);
        for (IConfigurationElement element : configElements)
        {
            // The first "security" element wins, even when its attribute is absent. In that case
            // null is returned instead of the default ID.
            if (IAppFwExtensionPoint.SECURITY.equals(element.getName()))
            {
                LOGGER.finest("Extension for extension point jaasConfigID found");
                return element.getAttribute("jaasConfigID");
            }
        }

        // return default ID
        return JAAS_CONFIG_ID;
    }
    /**
     * This mirrors getJaasConfigurationId. The first "security" element decides, and a missing
     * jaasLoginModuleID attribute yields null rather than the default.
     */
    protected String getJaasLoginModule()
    {
        IConfigurationElement[] configElements = Platform.getExtensionRegistry().getConfigurationElementsFor(
                IAppFwExtensionPoint.ID);
        for (IConfigurationElement element : configElements)
        {
            if (IAppFwExtensionPoint.SECURITY.equals(element.getName()))
            {
                LOGGER.finest("Extension for extension point jaasLoginModuleID found");
                return element.getAttribute("jaasLoginModuleID");
            }
        }

        // return default ID
        return "com.quaterio.license.auth.loginmodule";
    }

    /**
     * Method to perform application configuration of network specific settings.
     * We force the usage of the proxy settings that are most probably
     * configured manually through the Windows control panel outside of the
     * application.
     */
    protected void configureNetworkAccess()
    {
        // Use system proxies
        System.setProperty("java.net.useSystemProxies", "true");
    }

}
