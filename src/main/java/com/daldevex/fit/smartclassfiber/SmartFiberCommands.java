/*
 * Builds one static table that turns message names into the text commands sent to the device. When
 * the class is initialized, the static block walks every name from SmartFiberMessageTypes and
 * picks a command with a case-insensitive if-else chain. It stores each of those names, matched or
 * not. It then walks the names from OPMMessageTypes and adds only those that have a match and are
 * not already present. getDeviceCommandMap hands out that single table, and the string constants
 * are the message names that the chain compares against.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.MessageType;
import com.daldevex.fit.usbpowermeter.OPMMessageTypes;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the message-name constants and the shared name-to-command table; it keeps no instance
 * state, so everything is reached statically.
 */
public class SmartFiberCommands
{
    /**
     * Each constant is a message name, not a device command. The static block compares it with the
     * names-map strings ignoring case, but the table key is the names map's own spelling, so a
     * lookup with a constant finds its entry only when the two spellings agree exactly.
     */
    public static final String FCMobileEnabled = "FCMobileEnabled";
    public static final String DigitalVideoEnabled = "DigitalVideoEnabled";
    public static final String AutoFocus = "AutoFocus";
    public static final String AutoOffOnBattery = "AutoOffOnBattery";
    public static final String AutoOffOnPower = "AutoOffOnPower";
    public static final String BatteryHealth = "BatteryHealth";
    public static final String BatteryChargeState = "BatteryChargeState";
    public static final String BatteryLevelVolts = "BatteryLevelVolts";
    public static final String BatteryLevel = "BatteryLevel";
    public static final String USBStatus = "USBStatus";
    public static final String AutoFocusCount = "AutoFocusCount";
    public static final String FocusMotorStepCount = "FocusMotorStepCount";
    public static final String AutoFocusOnInsert = "AutoFocusOnInsert";
    public static final String TestOnAutoFocus = "TestOnAutoFocus";
    public static final String NotifyAFOnInsert = "NotifyAFOnInsert";
    public static final String FocusMotorCalibrate = "FocusMotorCalibrate";
    /**
     * AutoFocusStarted holds the same text as AutoFocus, so both name one table entry, and its
     * command is "AUTOFOCUS".
     */
    public static final String AutoFocusStarted = "AutoFocus";
    public static final String FocusMotorDisable = "FocusMotorDisable";
    public static final String FocusMotorEnable = "FocusMotorEnable";
    public static final String FocusMotorMoveRel = "FocusMotorMoveRel";
    public static final String MinAnalysisDiameter = "MinAnalysisDiameter";
    public static final String TestFinished = "TestFinished";
    public static final String TestStarted = "TestStarted";
    public static final String TinyCommand = "TinyCommand";
    public static final String UserInfoFieldValue = "UserInfoFieldValue";
    /**
     * Unlock and UnlockState both map to "ULK", while UnlockChallenge and UnlockResponse get their
     * own commands, "CHG" and "RSP".
     */
    public static final String Unlock = "Unlock";
    public static final String CreateDirectory = "CreateDirectory";
    public static final String DeleteFileDir = "DeleteFileDir";
    public static final String UpdateInProgress = "UpdateInProgress";
    public static final String Language = "Language";
    public static final String DateTime = "DateTime";
    public static final String PassFailEnabled = "PassFailEnabled";
    /**
     * The command text need not resemble the name: LEDNormalize maps to "MFG" and DateTime to
     * "RTC".
     */
    public static final String LEDNormalize = "LEDNormalize";
    public static final String OPMType = "OPMType";
    public static final String ForceUSBFS = "ForceUSBFS";
    public static final String LiveFrameSize = "LiveFrameSize";
    public static final String Video = "Video";
    public static final String VideoFrame = "VideoFrame";
    public static final String Model = "Model";
    public static final String Status = "Status";
    public static final String OverlayMode = "OverlayMode";
    public static final String SaveStrings = "SaveStrings";
    public static final String SaveFonts = "SaveFonts";
    public static final String SaveBitmaps = "SaveBitmaps";
    public static final String SaveBootBin = "SaveBootBin";
    public static final String Magnification = "Magnification";
    public static final String Exposure = "Exposure";
    public static final String FirmwareVersion = "FirmwareVersion";
    public static final String HardwareVersion = "HardwareVersion";
    public static final String HardwareAssembly = "HardwareAssembly";
    public static final String SerialNumber = "SerialNumber";
    public static final String Label = "Label";
    public static final String UMPerPixel = "UMPerPixel";
    public static final String UpdateCalibrationParameter = "UpdateCalibrationParameter";
    public static final String MarkCalibrationInactive = "MarkCalibrationInactive";
    public static final String Calibrations = "Calibrations";
    /**
     * The value is the singular "SelectCalibration", so it matches a names-map entry spelled that
     * way, whatever the constant is called; its command is "SEL".
     */
    public static final String SelectCalibrations = "SelectCalibration";
    public static final String EchoLoadCalibrationsComplete = "EchoLoadCalibrationsComplete";
    public static final String EchoLoadWavelengthsComplete = "EchoLoadWavelengthsComplete";
    public static final String EchoLoadImportFileComplete = "EchoLoadImportFileComplete";
    public static final String EchoLoadProfileMapComplete = "EchoLoadProfileMapComplete";
    public static final String EchoSaveCalibrationComplete = "EchoSaveCalibrationComplete";
    public static final String UnlockState = "UnlockState";
    public static final String UnlockResponse = "UnlockResponse";
    public static final String UnlockChallenge = "UnlockChallenge";
    public static final String FiberCenter = "FiberCenter";
    public static final String FindCenterOnCapture = "FindCenterOnCapture";
    public static final String CladdingDiameter = "CladdingDiameter";
    public static final String CoreDiameter = "CoreDiameter";
    public static final String FiberKind = "FiberKind";
    public static final String NTSCCladdingDiameter = "NTSCCladdingDiameter";
    public static final String NTSCFiberKind = "NTSCFiberKind";
    public static final String NTSCMicronsPerPixel = "NTSCMicronsPerPixel";
    public static final String FiberTracking = "FiberTracking";
    public static final String EnhanceUSBContrast = "EnhanceUSBContrast";
    public static final String SupportsRepeatedCapture = "SupportsRepeatedCapture";
    public static final String Speed = "Speed";
    public static final String PanX = "PanX";
    public static final String PanY = "PanY";
    public static final String Capture = "Capture";
    public static final String DeleteOPMData = "DeleteOPMData";
    public static final String LoadOPMData = "LoadOPMData";
    public static final String Power = "Power";
    public static final String AppState = "AppState";
    public static final String USBAppState = "USBAppState";
    public static final String AdHocCommand = "AdHocCommand";
    public static final String SendFocus = "SendFocus";
    public static final String StillImageCaptureType = "StillImageCaptureType";
    public static final String StillImageAck = "StillImageAck";
    /**
     * AutoOff_OnBattery, with the underscore, and AutoOffOnBattery above are different strings.
     * Only the underscored forms and the two Screensaver names have branches, which give TIMEOUT
     * commands where 0 goes with battery and 1 with power. A name such as AutoOffOnBattery has no
     * branch, so it stores an empty command if the names map lists it.
     */
    public static final String AutoOff_OnBattery = "AutoOff_OnBattery";
    public static final String AutoOff_OnPower = "AutoOff_OnPower";
    public static final String Screensaver_OnBattery = "Screensaver_OnBattery";
    public static final String Screensaver_OnPower = "Screensaver_OnPower";
    public static final String EnableDigitalVideo = "EnableDigitalVideo";
    public static final String EnableFCMobile = "EnableFCMobile";
    public static final String EnablePassFail = "EnablePassFail";
    public static final String ProfilesMap = "ProfilesMap";
    public static final String ProfileGet = "ProfileGet";
    public static final String ProfilePut = "ProfilePut";
    public static final String ProfileDelete = "ProfileDelete";
    public static final String ProfileCount = "ProfileCount";
    public static final String ImportCount = "ImportCount";
    public static final String ImportDirectory = "ImportDirectory";
    public static final String ImportGroupDirectory = "ImportGroupDirectory";
    public static final String ImportGet = "ImportGet";
    public static final String ImportDelete = "ImportDelete";
    public static final String ProfileName = "ProfileName";
    public static final String FlashFirmware = "FlashFirmware";
    public static final String UploadRequest = "UploadRequest";
    public static final String UploadPayload = "UploadPayload";
    public static final String CaptureButtonPress = "CaptureButtonPress";
    public static final String MagButtonPress = "MagButtonPress";
    public static final String CaptureButtonMode = "CaptureButtonMode";
    public static final String IsOPMConnected = "IsOPMConnected";
    public static final String YellowThreshold = "YellowThreshold";
    public static final String GreenThreshold = "GreenThreshold";
    public static final String Reset = "Reset";
    public static final String AutoFocusOnInsertComplete = "AutoFocusOnInsertComplete";
    public static final String FocusMotorMoveComplete = "FocusMotorMoveComplete";
    public static final String OpmCalExpDate = "OpmCalExpDate";

    /**
     * Shared table from message name to command text. Its initializer sits above the static block,
     * so the map exists before the block fills it. It is a plain HashMap that this class fills
     * once at class load and does not change afterwards.
     */
    private static HashMap<String, String> _DeviceCommandMap = new HashMap<String, String>();
    /**
     * Returns the same HashMap instance rather than a copy, so a change made through the returned
     * Map is seen by every other caller. Lookups through Map.get compare exact case, unlike the
     * case-insensitive matching used to build the table.
     */
    public static Map<String, String> getDeviceCommandMap()
    {
        return _DeviceCommandMap;
    }

    /**
     * Runs once when the class is initialized, before any caller can read the table. The
     * SmartFiber pass goes first and stores every name; the OPM pass then adds only names not yet
     * present, so for a name both maps share, the SmartFiber command wins even when it is empty.
     */
    static
    {
        String cmd = new String();
        // Only the values of the names map are used and the MessageType keys are ignored, so two
        // types carrying the same name yield one table entry.
        Map<MessageType, String> nameMap = SmartFiberMessageTypes.getNamesMap();
        for (String key : nameMap.values())
        {
            // Resetting for each name makes a name that matches no branch store an empty command
            // instead of the previous name's command. UploadPayload and AdHocCommand get ""
            // explicitly, and any unlisted name gets "" the same way.
            cmd = new String();
            // Branches are tried top to bottom and the first case-insensitive match wins. Several
            // names share one command: CaptureButtonPress and MagButtonPress give "BTN", the three
            // calibration names give "CAL", and DeleteOPMData and LoadOPMData give "OPMSTORE". The
            // case-sensitive startsWith("Echo") test sends every remaining name beginning with
            // "Echo" to "ECH", for example EchoLoadProfileMapComplete. A new Echo-prefixed name
            // that needs its own command must therefore be placed above that test.
            if (key.equalsIgnoreCase(DeleteFileDir))
                cmd = "SDC DEL";
            else if (key.equalsIgnoreCase(CreateDirectory))
                cmd = "SDC MKDIR";
            else if (key.equalsIgnoreCase(UpdateInProgress))
                cmd = "UPDATEINPROGRESS";
            else if (key.equalsIgnoreCase(Language))
                cmd = "LANGUAGE";
            else if (key.equalsIgnoreCase(LEDNormalize))
                cmd = "MFG";
            else if (key.equalsIgnoreCase(OPMType))
                cmd = "OPMTYPE";
            else if (key.equalsIgnoreCase(DateTime))
                cmd = "RTC";
            else if (key.equalsIgnoreCase(SaveBitmaps))
                cmd = "BMP PARSE {0}";
            else if (key.equalsIgnoreCase(SaveFonts))
                cmd = "SDC SAVEUPL LANGUAGE/{0}/FONTS.DAT";
            else if (key.equalsIgnoreCase(SaveStrings))
                cmd = "SDC SAVEUPL LANGUAGE/{0}/STRINGS.TXT";
            else if (key.equalsIgnoreCase(SaveBootBin))
                cmd = "SDC SAVEUPL BOOT.BIN";
            else if (key.equalsIgnoreCase(CladdingDiameter))
                cmd = "CLADDINGDIAM";
            else if (key.equalsIgnoreCase(CoreDiameter))
                cmd = "COREDIAM";
            else if (key.equalsIgnoreCase(FiberKind))
                cmd = "FIBERKIND";
            else if (key.equalsIgnoreCase(FiberCenter))
                cmd = "CENTER";
            else if (key.equalsIgnoreCase(UnlockState))
                cmd = "ULK";
            else if (key.equalsIgnoreCase(Unlock))
                cmd = "ULK";
            else if (key.equalsIgnoreCase(UnlockChallenge))
                cmd = "CHG";
            else if (key.equalsIgnoreCase(UnlockResponse))
                cmd = "RSP";
            else if (key.equalsIgnoreCase(Label))
                cmd = "LABEL";
            else if (key.equalsIgnoreCase(SerialNumber))
                cmd = "SNO";
            else if (key.equalsIgnoreCase(HardwareAssembly))
                cmd = "HW_ASM";
            else if (key.equalsIgnoreCase(HardwareVersion))
                cmd = "HW_VER";
            else if (key.equalsIgnoreCase(FirmwareVersion))
                cmd = "VER";
            else if (key.equalsIgnoreCase(Exposure))
                cmd = "LOWMAGEXPLIVE";
            else if (key.equalsIgnoreCase(Magnification))
                cmd = "MAG";
            else if (key.equalsIgnoreCase(OverlayMode))
                cmd = "OVERLAYMODE";
            else if (key.equalsIgnoreCase(Status))
                cmd = "STA";
            else if (key.equalsIgnoreCase(Model))
                cmd = "MOD";
            else if (key.equalsIgnoreCase(Video))
                cmd = "VID";
            else if (key.equalsIgnoreCase(FiberTracking))
                cmd = "FIBERTRACKING";
            else if (key.equalsIgnoreCase(LiveFrameSize))
                cmd = "USBVIDEOSIZE";
            else if (key.equalsIgnoreCase(ForceUSBFS))
                cmd = "FORCEUSBFS";
            else if (key.equalsIgnoreCase(NTSCCladdingDiameter))
                cmd = "NTSCCLADDINGDIAM";
            else if (key.equalsIgnoreCase(NTSCFiberKind))
                cmd = "NTSCFIBERKIND";
            else if (key.equalsIgnoreCase(NTSCMicronsPerPixel))
                cmd = "NTSCUMPERPIXEL";
            else if (key.equalsIgnoreCase(EnhanceUSBContrast))
                cmd = "ENHANCEUSBCONTRAST";
            else if (key.equalsIgnoreCase(SupportsRepeatedCapture))
                cmd = "SUPPORTSREPEATEDCAPTURE";
            else if (key.equalsIgnoreCase(Speed))
                cmd = "USP";
            else if (key.equalsIgnoreCase(FindCenterOnCapture))
                cmd = "FINDCENTERONCAPTURE";
            else if (key.equalsIgnoreCase(SendFocus))
                cmd = "SENDFOCUS";
            else if (key.equalsIgnoreCase(YellowThreshold))
                cmd = "YELLOWTHRESHOLD";
            else if (key.equalsIgnoreCase(GreenThreshold))
                cmd = "GREENTHRESHOLD";
            else if (key.equalsIgnoreCase(StillImageCaptureType))
                cmd = "STILLIMAGEMAG";
            else if (key.equalsIgnoreCase(CaptureButtonMode))
                cmd = "CAPTUREBUTTONMODE";
            else if (key.equalsIgnoreCase(Reset))
                cmd = "RST";
            else if (key.equalsIgnoreCase(CaptureButtonPress))
                cmd = "BTN";
            else if (key.equalsIgnoreCase(MagButtonPress))
                cmd = "BTN";
            else if (key.equalsIgnoreCase(AutoFocus))
                cmd = "AUTOFOCUS";
            else if (key.equalsIgnoreCase(Capture))
                cmd = "CAP";
            else if (key.equalsIgnoreCase(StillImageAck))
                cmd = "ACK";
            else if (key.equalsIgnoreCase(PanX))
                cmd = "PNX";
            else if (key.equalsIgnoreCase(PanY))
                cmd = "PNY";
            else if (key.equalsIgnoreCase(UMPerPixel))
                cmd = "UMPERPIXEL";
            else if (key.equalsIgnoreCase(MarkCalibrationInactive))
                cmd = "CAL";
            else if (key.equalsIgnoreCase(UpdateCalibrationParameter))
                cmd = "CAL";
            else if (key.equalsIgnoreCase(Calibrations))
                cmd = "CAL";
            else if (key.startsWith("Echo"))
                cmd = "ECH";	// Most of the real messages should have been caught by now.
            else if (key.equalsIgnoreCase(SelectCalibrations))
                cmd = "SEL";
            else if (key.equalsIgnoreCase(UploadRequest))
                cmd = "UPL";
            else if (key.equalsIgnoreCase(UploadPayload))
                cmd = new String();
            else if (key.equalsIgnoreCase(FlashFirmware))
                cmd = "FBI";
            else if (key.equalsIgnoreCase(TinyCommand))
                cmd = "TINY";
            // Opm messages
            else if (key.equalsIgnoreCase(DeleteOPMData))
                cmd = "OPMSTORE";
            else if (key.equalsIgnoreCase(LoadOPMData))
                cmd = "OPMSTORE";

            else if (key.equalsIgnoreCase(AdHocCommand))
                cmd = new String();
            else if (key.equalsIgnoreCase(USBAppState))
                cmd = "USBAPP";

            // Profiles messages.
            else if (key.equalsIgnoreCase(ProfilesMap))
                cmd = "PROFILE DIR";

            else if (key.equalsIgnoreCase(ProfileGet))
                cmd = "PROFILE GET";
 
            else if (key.equalsIgnoreCase(ProfilePut))
                cmd = "PROFILE SAVEUPL";
  
            else if (key.equalsIgnoreCase(ProfileDelete))
                cmd = "PROFILE DEL";
 
            else if (key.equalsIgnoreCase(ProfileCount))
                cmd = "PROFILE COUNT";
 
            else if (key.equalsIgnoreCase(ImportCount))
                cmd = "IMGSTORE COUNT";

            else if (key.equalsIgnoreCase(ImportDirectory))
                cmd = "IMGSTORE DIR";
 
            else if (key.equalsIgnoreCase(ImportGroupDirectory))
                cmd = "IMGSTORE GROUPDIR";
 
            else if (key.equalsIgnoreCase(ImportGet))
                cmd = "IMGSTORE GET ALL";
  
            else if (key.equalsIgnoreCase(ImportDelete))
                cmd = "IMGSTORE DEL";
 

            else if (key.equalsIgnoreCase("TestFiber"))
                cmd = "TST";
            else if (key.equalsIgnoreCase(PassFailEnabled))
                cmd = "PassFail";
            else if (key.equalsIgnoreCase(EnablePassFail))
                cmd = "PassFail";
            else if (key.equalsIgnoreCase(FCMobileEnabled))
                cmd = "FCMobile";
            else if (key.equalsIgnoreCase(EnableFCMobile))
                cmd = "FCMobile";
            else if (key.equalsIgnoreCase(DigitalVideoEnabled))
                cmd = "USBVideo";
            else if (key.equalsIgnoreCase(EnableDigitalVideo))
                cmd = "USBVideo";
            else if (key.equalsIgnoreCase("Idle"))
                cmd = "IDL";
            else if (key.equalsIgnoreCase(MinAnalysisDiameter))
                cmd = "MINANALYSISDIAM";
            else if (key.equalsIgnoreCase(FocusMotorMoveRel))
                cmd = "FOCUSMOTOR MOVEREL";
            else if (key.equalsIgnoreCase(FocusMotorEnable))
                cmd = "FOCUSMOTOR ENABLE";
            else if (key.equalsIgnoreCase(FocusMotorDisable))
                cmd = "FOCUSMOTOR DISABLE";
            else if (key.equalsIgnoreCase(FocusMotorCalibrate))
                cmd = "AUTOFOCUS CALIBRATE";
            else if (key.equalsIgnoreCase(AutoFocusOnInsert))
                cmd = "AUTOFOCUSONINSERT";
            else if (key.equalsIgnoreCase(TestOnAutoFocus))
                cmd = "TESTONAUTOFOCUS";
            else if (key.equalsIgnoreCase(NotifyAFOnInsert))
                cmd = "NOTIFYAFONINSERT";
            else if (key.equalsIgnoreCase(AutoFocusCount))
                cmd = "AFCOUNT";
            else if (key.equalsIgnoreCase(AutoFocusCount))
                cmd = "AFCOUNT";
            else if (key.equalsIgnoreCase(FocusMotorStepCount))
                cmd = "STEPCOUNT";
            else if (key.equalsIgnoreCase(USBStatus))
                cmd = "USBSTATUS";
            else if (key.equalsIgnoreCase(BatteryLevel))
                cmd = "BATTERY LEVEL";
            else if (key.equalsIgnoreCase(BatteryLevelVolts))
                cmd = "BATTERY VOLTS";
            else if (key.equalsIgnoreCase(BatteryChargeState))
                cmd = "BATTERY CHARGESTATE";
            else if (key.equalsIgnoreCase(BatteryHealth))
                cmd = "BATTERY HEALTH";
            else if (key.equalsIgnoreCase(AutoOff_OnBattery))
                cmd = "TIMEOUT 0 AUTOOFF";
            else if (key.equalsIgnoreCase(AutoOff_OnPower))
                cmd = "TIMEOUT 1 AUTOOFF";
            else if (key.equalsIgnoreCase(Screensaver_OnBattery))
                cmd = "TIMEOUT 0 SCREENSAVER";
            else if (key.equalsIgnoreCase(Screensaver_OnPower))
                cmd = "TIMEOUT 1 SCREENSAVER";
            else if (key.equalsIgnoreCase(UserInfoFieldValue))
                cmd = "USERINFO";
            else if (key.equalsIgnoreCase(IsOPMConnected))
                cmd = "OPMCXNSTATUS";
            else if (key.equalsIgnoreCase(AutoFocusCount))
                cmd = "AFCOUNT";
            else if (key.equalsIgnoreCase(FocusMotorStepCount))
                cmd = "STEPCOUNT";
            
            
            // Some stored commands are templates: SaveBitmaps stores "BMP PARSE {0}", and
            // SaveFonts and SaveStrings store a LANGUAGE/{0}/ path, so their text carries a {0}
            // slot rather than a complete command. The names "TestFiber" and "Idle" are matched as
            // literals, giving "TST" and "IDL", and a few commands keep mixed case, such as
            // "PassFail", "FCMobile" and "USBVideo".
            try
            {
               // Every SmartFiber name reaches this put, matched or not; a repeated name replaces
               // the earlier entry with the same command.
               _DeviceCommandMap.put(key, cmd);
            }
            catch (Exception ex)
            {
                // The exception is only printed, so that one name is missing from the table while
                // the loop still adds the later names.
                ex.printStackTrace();
            }
        }
        
        // The second pass reuses nameMap and cmd for the OPM names. Unlike the first pass, it
        // skips names with no branch instead of storing them with an empty command.
        nameMap = OPMMessageTypes.getNamesMap();
        for( String key : nameMap.values() )
        {
            // Here null means "no command", which the guard below tests; an empty string at this
            // point would be stored.
            cmd = null;

            // OPM names are matched as string literals, not constants. SetAutoWaveMode and
            // AutoWavelengthMode both give "OPMFUNC AUTOWAVE", and DeviceType gives "MOD", the
            // same text as the SmartFiber Model command. StoredWavelengths stores two commands
            // joined by a carriage return: "OPMWAV", then an "ECH" line, so that entry's text
            // spans two lines.
            if( key.equalsIgnoreCase("SendWaveCalComplete") )
                cmd = "OPMCAL WAVELENGTH FINISH";
            else if( key.equalsIgnoreCase("SendWaveCalCommand") )
                cmd = "OPMCAL WAVELENGTH";
            else if( key.equalsIgnoreCase("SendCalCommand") )
                cmd = "OPMCAL RESISTOR";
            else if( key.equalsIgnoreCase("SendUpperCalCommand") )
                cmd = "OPMCAL UPPER";
            else if( key.equalsIgnoreCase("SendUpperCalComplete") )
                cmd = "OPMCAL UPPER FINISH";
            else if( key.equalsIgnoreCase("ReadingValues") )
                cmd = "OPMREAD";
            else if( key.equalsIgnoreCase("SetAutoWaveMode") )
                cmd = "OPMFUNC AUTOWAVE";
            else if( key.equalsIgnoreCase("AutoWavelengthMode") )
                cmd = "OPMFUNC AUTOWAVE";
            else if( key.equalsIgnoreCase("Threshold") )
                cmd = "OPMFUNC THRESHOLD";
            else if( key.equalsIgnoreCase("Wavelength") )
                cmd = "OPMFUNC WAVESEL";
            else if( key.equalsIgnoreCase("SetReference") )
                cmd = "OPMFUNC SETREF";
            else if( key.equalsIgnoreCase("AddStoredWavelength") )
                cmd = "OPMFUNC ADDWAVE";
            else if( key.equalsIgnoreCase("DelStoredWavelength") )
                cmd = "OPMFUNC DELWAVE";
            else if( key.equalsIgnoreCase("StoredWavelengths") )
                cmd = "OPMWAV\rECH WAVLENGTH_LOAD_COMPLETE";
            else if( key.equalsIgnoreCase("DeviceType") )
                cmd = "MOD";
            else if( key.equalsIgnoreCase("UpdateWavelengthParameter") )
                cmd = "OPMWAV";
            else if( key.equalsIgnoreCase("EchoUpdateWavelengthComplete") )
                cmd = "ECH";
            
            try
            {
               // Both conditions matter. The null test drops unmatched OPM names, and containsKey
               // keeps any first-pass entry, so if "DeviceType" were also a SmartFiber name, its
               // first-pass command, even "", would stay. containsKey compares exact case, so an
               // OPM name that differs from a stored one only in case is added as a separate key.
               if( cmd != null && !_DeviceCommandMap.containsKey(key) )
                   _DeviceCommandMap.put(key, cmd);
            }
            catch( Exception ex )
            {
                // As in the first pass, a failed put is only printed, and the remaining OPM names
                // are still processed.
                ex.printStackTrace();
            }
        }
    }
}
