package com.quaterio.appfw.extension;

/**
 * Provides the list of various extension points. 
 *
 */
public interface IAppFwExtensionPoint 
{

	/**
	 * Defines ID Extension point  
	 */
	String ID = "com.quaterio.appfw.workbench";	 
	/**
	 * Defines workbench advisor  Extension point  
	 */
	String WORKBENCHADVISOR_ID= "workbenchadvisor";
	/**
	 * Defines default perspective id  Extension point  
	 */
	String PERSPECTIVEID_ID = "perspectiveId";
	/**
	 * Defines security  Extension point  
	 */
	String SECURITY = "security";
}
