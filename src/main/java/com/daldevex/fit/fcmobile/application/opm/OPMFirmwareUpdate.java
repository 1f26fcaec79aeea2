/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.daldevex.fit.fcmobile.application.opm;

public class OPMFirmwareUpdate
{

}
