/*
 * Getter and setter pairs recording the application software's version, a deployed flag, a deploy
 * time held as a string, and a URL string. It carries no tree or notification base.
 */
package com.daldevex.fit.fcmobile.application.settings;

//----------------------------------
// Software
//----------------------------------
public interface IFCMobileSoftwareInfo
{
	String getFCMobileSoftwareVersion();

	void setFCMobileSoftwareVersion(String value);

	boolean getFCMobileSoftwareDeployed();

	void setFCMobileSoftwareDeployed(boolean value);

	String getFCMobileSoftwareDeployTime();

	void setFCMobileSoftwareDeployTime(String value);

	String getFCMobileSoftwareUrl();

	void setFCMobileSoftwareUrl(String value);
}
