/*
 * Plain string tokens for the command and reply words exchanged with the scope. The class holds
 * only public static final String fields and has no methods, so each caller builds or matches
 * command lines from these values itself. Several values are multi-word lines that begin with
 * another token listed here, and a few are patterns with a {0} slot rather than finished commands.
 */
package com.daldevex.fit.smartclassfiber;

public class SmartFiberDeviceCommands
{

    public static final String Error = "ERR";
    /**
     * Response and ChallengeResponse both hold RSP, so a token compared against one also matches
     * the other, and a reply cannot be told apart by this word alone.
     */
    public static final String Response = "RSP";
    public static final String OPMCxnStatus = "OPMCXNSTATUS";
    public static final String Idle = "IDL";
    public static final String Model = "MOD";
    public static final String Version = "VER";
    public static final String SerialNo = "SNO";
    public static final String Status = "STA";
    public static final String Capture = "CAP";
    public static final String PanX = "PNX";
    public static final String PanY = "PNY";
    public static final String Save = "SAVE";
    public static final String Exposure = "EXP";

    public static final String Flash = "FBI";

    public static final String Mag = "MAG";
    public static final String FiberKind = "FIBERKIND";
    public static final String FiberCenter = "CENTER";
    public static final String Video = "VID";

    public static final String Echo = "ECH";
    /**
     * Begins with the Echo token ECH followed by HEART, so any test for the ECH prefix also
     * matches this line.
     */
    public static final String HeartBeat = "ECH HEART";
    public static final String Upload = "UPL";
    public static final String Profiles = "PROFILE";
    public static final String Timeout = "TIMEOUT";
    public static final String Challenge = "CHG";
    public static final String ChallengeResponse = "RSP";
    public static final String Unlock = "ULK";
    public static final String Calibrations = "CAL";
    public static final String SelectCalibration = "SEL";
    public static final String Shutter = "SHU";
    public static final String Tiny = "TINY";
    public static final String Test = "TST";
    public static final String Reset = "RST";
    public static final String DEL = "DEL";
    public static final String MKDIR = "MKDIR";
    public static final String Zone = "ZON";
    /**
     * Unlike most tokens this one is mixed case, as are USBVideo and FCMobile, so a comparison
     * with String.equals must match that case exactly.
     */
    public static final String PassFail = "PassFail";
    public static final String DeviceTime = "TIM";
    public static final String HardwareVersion = "HW_VER";
    public static final String HardwareAssembly = "HW_ASM";
    public static final String RTC = "RTC";
    /**
     * Begins with the AutoFocus token followed by CALIBRATE, in the same way that the BATTERY and
     * BFG entries pair a shared first word with a second one.
     */
    public static final String CalibrateFocusMotor = "AUTOFOCUS CALIBRATE";
    public static final String Power = "POWER";
    public static final String FiberTracking = "FIBERTRACKING";
    public static final String FindCenterOnCapture = "FINDCENTERONCAPTURE";
    public static final String ShowCenteringLimit = "SHOWCENTERINGLIMIT";
    public static final String On = "ON";

    public static final String Off = "OFF";
    public static final String Active = "ACTIVE";
    public static final String UserInfo = "USERINFO";
    public static final String Language = "LANGUAGE";

    /**
     * The field name and the value differ: the word held here is MFG.
     */
    public static final String LEDNormalize = "MFG";
    public static final String BatteryLevel = "BATTERY LEVEL";
    public static final String BatteryHealth = "BATTERY HEALTH";
    public static final String BatteryChargeState = "BATTERY CHARGESTATE";
    public static final String BatteryVolts = "BATTERY VOLTS";
    public static final String ButtonPress = "BTN";
    public static final String SDCARD = "SDC";
    public static final String Label = "LABEL";
    public static final String AutoFocus = "AUTOFOCUS";
    public static final String SendFocus = "SENDFOCUS";
    public static final String StillImageMag = "STILLIMAGEMAG";
    public static final String SupportsRepeatedCapture = "SUPPORTSREPEATEDCAPTURE";
    public static final String EnhanceUSBContrast = "ENHANCEUSBCONTRAST";
    public static final String USBVideo = "USBVideo";
    public static final String InspectOutsideZones = "INSPECTOUTSIDEZONES";
    public static final String FocusMotor = "FOCUSMOTOR";
    public static final String FocusMotorStepCount = "STEPCOUNT";
    /**
     * The {0} slot is literal text in the constant, so a value must be substituted, for example
     * with java.text.MessageFormat.format, before the line is complete.
     */
    public static final String SaveBitmaps = "BMP PARSE {0}";
    /**
     * SaveFonts and SaveStrings put the {0} slot inside a path. For example, substituting EN into
     * SaveFonts gives SDC SAVEUPL LANGUAGE/EN/FONTS.DAT, and both begin with the SDCARD token SDC.
     */
    public static final String SaveFonts = "SDC SAVEUPL LANGUAGE/{0}/FONTS.DAT";
    public static final String SaveStrings = "SDC SAVEUPL LANGUAGE/{0}/STRINGS.TXT";
    /**
     * Uses the same SDC SAVEUPL prefix as the two entries above but a fixed path, so it needs no
     * substitution.
     */
    public static final String SaveBootBin = "SDC SAVEUPL BOOT.BIN";
    public static final String AutoFocusOnInsertOccurred = "AFONINSERTOCCURED";
    public static final String AutoFocusOnInsert = "AUTOFOCUSONINSERT";
    public static final String TestOnAutoFocus = "TESTONAUTOFOCUS";
    public static final String UpdateInProgress = "UPDATEINPROGRESS";
    public static final String MinAnalysisDiameter = "MINANALYSISDIAM";
    public static final String MinCentrationUM = "MINCENTRATIONUM";
    public static final String AutoFocusCount = "AFCOUNT";
    public static final String NotifyAFOnInsert = "NOTIFYAFONINSERT";
    public static final String USP = "USP";
    public static final String StillImageAck = "ACK";
    public static final String USBStatus = "USBSTATUS";
    public static final String ProfileName = "PROFILENAME";
    public static final String OPMType = "OPMTYPE";
    public static final String OverlayMode = "OVERLAYMODE";
    public static final String GreenThreshold = "GREENTHRESHOLD";
    public static final String YellowThreshold = "YELLOWTHRESHOLD";
    public static final String ImageStore = "IMGSTORE";
    public static final String PowerMeterData = "OPMSTORE";
    public static final String LiveFrameSize = "USBVIDEOSIZE";
    public static final String USBConnectMode = "USBCONNECTMODE";
    public static final String FCMobile = "FCMobile";
    public static final String ForceUsbFS = "FORCEUSBFS";
    public static final String BFGCharge = "BFG CHARGE";
    public static final String BFGVolts = "BFG VOLTS";
    public static final String Log = "LOG";
    public static final String USBAppState = "USBAPP";
    public static final String OpmCalExpDate = "OPMCAL EXP_DATE";
}
