/*
 * Maps each power meter command and reply to its one-byte ID. Requests and their replies often
 * share a byte, as with GetSerialNumber and GetSerialNumber_Resp, so code that matches incoming
 * IDs cannot tell them apart by the ID alone. Some IDs also serve several names, for example 0x21
 * for SetWavelength_Resp, GetWavelength and GetWavelength_Resp.
 */
package com.daldevex.fit.usbpowermeter;

/**
 * The list of command IDs that describe each of the messages the Bar/Remora Power Meters understand.
 */
public final class DeviceMessageIDs
{
    /// <summary>
    /// Requests the current power meter values.
    /// </summary>
    public final static byte GetReadingValues = 0x10;

    /// <summary>
    /// Returns the current power meter values.
    /// </summary>
    public final static byte GetReadingValues_Resp = 0x11;
    /**
     * Button replies differ only in the low bit: 0x30 for release, 0x31 for press.
     */
    public final static byte ButtonRelease_Resp = 0x30;
    public final static byte ButtonPress_Resp = 0x31;

    /// <summary>
    /// Requests the serial number of the device.
    /// </summary>
    public final static byte GetSerialNumber = (byte)0x80;
    public final static byte GetSerialNumber_Resp = (byte)0x80;

    /// <summary>
    /// Unlocks the password protected functions in the power meter.
    /// </summary>
    public final static byte Unlock = (byte)0x82;
    public final static byte Unlock_Resp = (byte)0x82;

    /// <summary>
    /// Returns a byte stream designed to unlock the power meter.
    /// </summary>
    public final static byte GetUnlockChallenge = (byte)0x81;
    public final static byte GetUnlockChallenge_Resp = (byte)0x81;
    public final static byte SetSerialNumber = (byte)0x83;
    public final static byte SetSerialNumber_Resp = (byte)0x83;

    /// <summary>
    /// Retrieves the number of stored values from the power meter.
    /// </summary>
    public final static byte GetStoredValueCount = (byte)0x84;
    public final static byte GetStoredValueCount_Resp = (byte)0x84;
    public final static byte GetStoredValue_Resp = (byte)0x86;
    public final static byte GetStoredValue = (byte)0x86;
    public final static byte ClearStoredValues = (byte)0x85;
    public final static byte ClearStoredValues_Resp = (byte)0x85;
    public final static byte BootDevice = (byte)0x0A;
    /**
     * Resistor calibration parts take 0x90 to 0x93 and wavelength parts 0x94 to 0x98, one
     * consecutive run.
     */
    public final static byte ResistorCalValuesPart1 = (byte)0x90;
    public final static byte ResistorCalValuesPart2 = (byte)0x91;
    public final static byte ResistorCalValuesPart3 = (byte)0x92;
    public final static byte ResistorCalValuesPart4 = (byte)0x93;
    public final static byte WavelengthCalValuesPart1 = (byte)0x94;
    public final static byte WavelengthCalValuesPart2 = (byte)0x95;
    public final static byte WavelengthCalValuesPart3 = (byte)0x96;
    public final static byte WavelengthCalValuesPart4 = (byte)0x97;
    public final static byte WavelengthCalValuesPart5 = (byte)0x98;
    /**
     * RequestCalValues equals ResistorCalValuesPart1, so the request and the first resistor part
     * carry the same byte.
     */
    public final static byte RequestCalValues = (byte)0x90;
    /**
     * SetWavelength is 0x20, but its reply 0x21 is also the ID of GetWavelength and its reply.
     */
    public final static byte SetWavelength = 0x20;
    public final static byte SetWavelength_Resp = 0x21;
    public final static byte GetWavelength = 0x21;
    public final static byte GetWavelength_Resp = 0x21;
    public final static byte SetAutoWaveMode_Resp = 0x22;
    public final static byte SetAutoWaveMode = 0x22;
    public final static byte AddWavelength = 0x23;
    public final static byte AddWavelength_Resp = 0x23;
    public final static byte DelWavelength = 0x24;
    public final static byte DelWavelength_Resp = 0x24;
    public final static byte GetDeviceWavlengths = 0x26;
    public final static byte GetDeviceWavlengths_Resp = 0x26;
    public final static byte SetPermMode = 0x29;
    public final static byte SetPermMode_Resp = 0x29;
    /**
     * Threshold get and set differ (0x41 and 0x40); SetThreshold, SetDBMode and SetReference have
     * no reply constant here.
     */
    public final static byte GetThreshold = 0x41;
    public final static byte GetThreshold_Resp = 0x41;
    public final static byte SetThreshold = 0x40;
    public final static byte SetDBMode = 0x42;
    public final static byte SetReference = 0x43;
    /**
     * Like GetReadingValues, the firmware version reply is one above its request.
     */
    public final static byte GetFirmwareVer = (byte)0x70;
    public final static byte GetFirmwareVer_Resp = (byte)0x71;
    public final static byte GetDeviceType = (byte)0x72;
    public final static byte GetDeviceType_Resp = (byte)0x72;
    public final static byte PowerLevel = (byte)0x73;


    // calibration================================================

    public final static byte EnterCalibrationMode = (byte)0x50;

    /**
     * The eight Store...Value steps take 0x51 to 0x58 in order, one byte per step.
     */
    public final static byte StoreFirstValue = (byte)0x51;

    public final static byte StoreSecondValue = (byte)0x52;

    public final static byte StoreThirdValue = (byte)0x53;

    public final static byte StoreFourthValue = (byte)0x54;

    public final static byte StoreFifthValue = (byte)0x55;

    public final static byte StoreSixthValue = (byte)0x56;

    public final static byte StoreSeventhValue = (byte)0x57;

    public final static byte StoreEightValue = (byte)0x58;

    /**
     * The three wavelength store steps follow at 0x5A to 0x5C.
     */
    public final static byte StoreFirstWavValue = (byte)0x5A;
    public final static byte StoreSecondWavValue = (byte)0x5B;
    public final static byte StoreThirdWavValue = (byte)0x5C;


    public final static byte HPWavCal = (byte)0x5D;

    public final static byte EndCalibration = (byte)0x5E;

    public final static byte CalSavedToEEProm = (byte)0x5F;

    public final static byte BootPowerChek = (byte)0xAA;

    private final static byte Store1490WaveValue = 0x60;
    private final static byte Store1625WaveValue = 0x61;
    private final static byte GetAttenuatorResult_Resp = 0x62;
}
