/*
 * Getter and setter pairs describing one firmware package: its version, whether it has been
 * deployed, when it was deployed as a string, and a URL string. Like the other firmware records,
 * it has no tree or notification base.
 */
package com.daldevex.fit.fcmobile.application.settings;

//------------------------------
// Dolphin
//------------------------------
public interface IDolphinFirmwareInfo
{
	String getDolphinFirmwareVersion();

	void setDolphinFirmwareVersion(String value);

	boolean getDolphinFirmwareDeployed();

	void setDolphinFirmwareDeployed(boolean value);

	String getDolphinFirmwareDeployTime();

	void setDolphinFirmwareDeployTime(String value);

	String getDolphinFirmwareUrl();

	void setDolphinFirmwareUrl(String value);
}
