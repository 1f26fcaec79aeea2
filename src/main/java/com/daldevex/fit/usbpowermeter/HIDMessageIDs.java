/*
 * Defines the one-byte message IDs exchanged with the power meter over HID as public static final
 * byte constants, all declared in one statement. Many requests share their value with their _Resp
 * name, while a few differ, such as GetReadingValues (0x10) against GetReadingValues_Resp (0x11).
 */
package com.daldevex.fit.usbpowermeter;

/**
 * Class to hold HID Message IDs.
 *
 */
public class HIDMessageIDs
{
    /**
     * Values above 0x7F need the (byte) cast because Java's byte is signed, so 0x84 is stored as
     * -124 and must be compared against these constants, not int literals. Since GetWavelength,
     * SetWavelength_Resp and GetWavelength_Resp all equal 0x21, and RequestCalValues equals
     * ResistorCalValuesPart1 (0x90), a switch cannot list both names of a shared value as separate
     * cases.
     */
    public static final byte SetWavelength = 0x20,
    GetWavelength = 0x21,
    SetWavelength_Resp = 0x21,
    GetWavelength_Resp = 0x21,
    AddWavelength = 0x23,
    AddWavelength_Resp = 0x23,
    DelWavelength = 0x24,
    DelWavelength_Resp = 0x24,
    GetDeviceWavlengths = 0x26,
    GetDeviceWavlengths_Resp = 0x26,
    SetAutoWaveMode = 0x22,
    SetAutoWaveMode_Resp = 0x22,
    SetPermMode = 0x29,
    SetPermMode_Resp = 0x29,
    SetThreshold = 0x40,
    GetThreshold = 0x41,
    GetThreshold_Resp = 0x41,
    SetDBMode = 0x42,
    SetReference = 0x43,
    GetReadingValues = 0x10,
    GetReadingValues_Resp = 0x11,
    ButtonRelease_Resp = 0x30,
    ButtonPress_Resp = 0x31,
    GetStoredValueCount = (byte) 0x84,
    GetStoredValueCount_Resp = (byte) 0x84,
    GetStoredValue = (byte) 0x86,
    GetStoredValue_Resp = (byte) 0x86,
    ClearStoredValues = (byte) 0x85,
    ClearStoredValues_Resp = (byte) 0x85,
    GetSerialNumber = (byte) 0x80,
    GetSerialNumber_Resp = (byte) 0x80,
    SetSerialNumber = (byte) 0x83,
    SetSerialNumber_Resp = (byte) 0x83,
    GetUnlockChallenge = (byte) 0x81,
    GetUnlockChallenge_Resp = (byte) 0x81,
    Unlock = (byte) 0x82,
    Unlock_Resp = (byte) 0x82,
    BootDevice = 0x0A,
    GetFirmwareVer = 0x70,
    GetFirmwareVer_Resp = 0x71,
    GetDeviceType = 0x72,
    GetDeviceType_Resp = 0x72,
    PowerLevel = 0x73,
    EnterCalibrationMode = 0x50,
    StoreFirstValue = 0x51,
    StoreSecondValue = 0x52,
    StoreThirdValue = 0x53,
    StoreFourthValue = 0x54,
    StoreFifthValue = 0x55,
    StoreSixthValue = 0x56,
    StoreSeventhValue = 0x57,
    StoreEightValue = 0x58,
    EndCalibration = 0x5E,
    CalSavedToEEProm = 0x5F,
    StoreFirstWavValue = 0x5A,
    StoreSecondWavValue = 0x5B,
    StoreThirdWavValue = 0x5C,
    HPWavCal = 0x5D,
    RequestCalValues = (byte) 0x90,
    ResistorCalValuesPart1 = (byte) 0x90,
    ResistorCalValuesPart2 = (byte) 0x91,
    ResistorCalValuesPart3 = (byte) 0x92,
    ResistorCalValuesPart4 = (byte) 0x93,
    WavelengthCalValuesPart1 = (byte) 0x94,
    WavelengthCalValuesPart2 = (byte) 0x95,
    WavelengthCalValuesPart3 = (byte) 0x96,
    WavelengthCalValuesPart4 = (byte) 0x97,
    WavelengthCalValuesPart5 = (byte) 0x98;
}
