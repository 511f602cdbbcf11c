/*
 * Supplies the workbench with its window advisor and the ID of the first perspective to open. The
 * perspective ID comes from an element of the framework extension point when that element names a
 * perspective known to the workbench registry. Otherwise the framework's default perspective ID is
 * returned, so the workbench always gets an ID.
 */
package com.quaterio.appfw;

import com.quaterio.appfw.extension.IAppFwExtensionPoint;

import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The WorkbenchAdvisor class used by the application framework incl. the
 * default perspective.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
    private static final Logger LOGGER = Logger.getLogger(ApplicationWorkbenchAdvisor.class.getName());

    /* (non-Javadoc)
     * @see org.eclipse.ui.application.WorkbenchAdvisor#createWorkbenchWindowAdvisor(org.eclipse.ui.application.IWorkbenchWindowConfigurer)
     */
    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        // Called for each window the workbench opens; each call builds a new window advisor around
        // that window's configurer.
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }


    /* (non-Javadoc)
     * @see org.eclipse.ui.application.WorkbenchAdvisor#getInitialWindowPerspectiveId()
     */
    @Override
    public String getInitialWindowPerspectiveId() {
        IConfigurationElement[] configElements = Platform.getExtensionRegistry().getConfigurationElementsFor(
                IAppFwExtensionPoint.ID);
        // Elements are scanned in registry order, and the first one whose named perspective is
        // found wins; an element naming an unknown ID is only logged, and the scan moves on.
        // Example: an element naming an unregistered ID followed by one naming a registered ID
        // yields the second ID.
        for (IConfigurationElement element : configElements) {
            if (IAppFwExtensionPoint.PERSPECTIVEID_ID.equals(element.getName())) {
                LOGGER.finest("Extension for extension point com.quaterio.appfw.workbench.perspective found");
                String perspectiveID = element.getAttribute("perspectiveID");
                // The registry lookup keeps an ID that no installed perspective provides from
                // reaching the workbench.
                IPerspectiveDescriptor perspective = PlatformUI.getWorkbench().getPerspectiveRegistry()
                        .findPerspectiveWithId(perspectiveID);
                if (perspective != null) {
                    return perspectiveID;
                } else {
                    LOGGER.severe("The perspective with the ID '" + perspectiveID + "' cannot be found");
                }
            }
        }

        // Reached when no element has the perspective name or none of the named IDs resolves.
        return Perspective.ID;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.application.WorkbenchAdvisor#initialize(org.eclipse.ui.application.IWorkbenchConfigurer)
     */
    @Override
    public void initialize(IWorkbenchConfigurer configurer) {
        super.initialize(configurer);
    }

}
