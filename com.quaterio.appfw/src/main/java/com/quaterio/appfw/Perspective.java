/*
 * Builds the initial page layout from outside contributions. Each extension of the perspective
 * extension point is instantiated and, if it implements the contribution interface, asked to fill
 * the same layout, so contributors add to what earlier ones placed.
 */
package com.quaterio.appfw;

import com.quaterio.appfw.extension.IPerspecitiveExtenstion;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {

	public static final String ID = "com.quaterio.appfw.perspective";
	
	public void createInitialLayout(final IPageLayout layout) {
		IConfigurationElement config [] = Platform.getExtensionRegistry().getConfigurationElementsFor(IPerspecitiveExtenstion.ID);
		for (final IConfigurationElement e : config) {
			try {
				Object o = e.createExecutableExtension("class");
				// Created objects of any other type are ignored.
				if (o instanceof IPerspecitiveExtenstion) {
					executeExtension(o, layout);		
				}
			} catch (CoreException e1) {
				// A contributor that cannot be created is printed and skipped, and the rest still
				// run.
				e1.printStackTrace();
			}
		} 
	}

	private void executeExtension(final Object o, final IPageLayout layout) {
		ISafeRunnable runnable = new ISafeRunnable() {
			public void handleException(Throwable e) {
				e.printStackTrace();
			}
			
			public void run() throws Exception {
				((IPerspecitiveExtenstion)o).fillClientArea(layout);
			}
					};
		// SafeRunner passes any exception from fillClientArea to handleException, so one failing
		// contributor does not stop the layout.
		SafeRunner.run(runnable);
	}
}
