package com.daldevex.fit.fcmobile.application;

/**
 Status of the currently selected device

*/
public enum DeviceStatus
{
    /**
     An OPM is the selected device

    */
    OPM_Active,

    /**
     A microscope is the selected device

    */
    Microscope_Active,

    /**
     No device is selected

    */
    No_Device_Active,

    /**
     An import device is the selected device

    */
    Import_Active,
}
