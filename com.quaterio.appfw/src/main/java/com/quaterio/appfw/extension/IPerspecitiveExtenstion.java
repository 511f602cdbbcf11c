package com.quaterio.appfw.extension;

import org.eclipse.ui.IPageLayout;

/**
 * Interface for Perspective for the plugin.
 *
 */
public interface IPerspecitiveExtenstion 
{
	/**
	 * For Setting ID for Perspective
	 */
	String ID = "com.quaterio.appfw.extension.perspective";
	
	/**
	 * For filling the client area
	 * @param layout object of IPageLayout.
	 */
	void fillClientArea(IPageLayout layout);
}
