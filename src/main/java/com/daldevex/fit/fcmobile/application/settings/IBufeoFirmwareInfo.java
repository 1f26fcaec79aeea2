/*
 * Getter and setter pairs for one firmware package: a version string, a deployed flag, a deploy
 * time held as a string, and a URL string. It extends no tree-node or notification interface.
 */
package com.daldevex.fit.fcmobile.application.settings;

//-------------------------------
// Bufeo
//-------------------------------
public interface IBufeoFirmwareInfo
{
	String getBufeoFirmwareVersion();

	void setBufeoFirmwareVersion(String value);

	boolean getBufeoFirmwareDeployed();

	void setBufeoFirmwareDeployed(boolean value);

	String getBufeoFirmwareDeployTime();

	void setBufeoFirmwareDeployTime(String value);

	String getBufeoFirmwareUrl();

	void setBufeoFirmwareUrl(String value);
}
