/*
 * Translates between the application's InterfaceMessage objects and the text and binary traffic of
 * a fiber-inspection device with an optical power meter, on top of DolphinMessageProcessor. Binary
 * device messages are routed by type code to text, file or power-meter decoders.
 * processInterfaceMessage turns an outgoing message type name into a carriage-return-framed
 * command, and processNotification and ProcessEchoCommand parse text replies. Stored wavelengths
 * and profiles arrive one reply at a time, collect in per-instance maps and are released by the
 * matching completion echo. An image import collects in static fields: ImportGet starts it,
 * metadata files and power-meter data attach to it, and IMPORT_FILE_COMPLETE assembles, emits and
 * drops it.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DeviceMessage;
import com.daldevex.fit.devices.InterfaceMessage;
import com.daldevex.fit.dotnet.PropertyBag;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.usbpowermeter.IReadingValues;
import com.daldevex.fit.usbpowermeter.OPMMessageTypes;
import com.daldevex.fit.usbpowermeter.ReadingValueType;
import com.daldevex.fit.usbpowermeter.ResistorCalibrationInfo;
import com.daldevex.fit.usbpowermeter.StoredWavelength;
import com.daldevex.fit.usbpowermeter.UpperResistorCalibrationInfo;
import com.daldevex.fit.usbpowermeter.WavelengthCalibrationInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class OrcaMessageProcessor extends DolphinMessageProcessor implements
		IProcessNotification, IProcessInterfaceMessage,
		IProcessDeviceMessage {

	/**
	 * Split pattern for text messages; being a single space, a run of spaces yields empty words
	 * and shifts every word position the parsers index.
	 */
	private final static String SPACE = " ";

	/**
	 * Matches '.*??<item>??.*', and the only match group is '<item>', where
	 * <strong>item</strong> can be any character sequence.
	 */
	private static final Pattern _UnrecognizedCmdRespRegex = Pattern
			.compile(".*\\?\\?(.+)\\?\\?.*");
	/**
	 * The alternatives are tried in order: a double-quoted token (group 1, quotes excluded), a run
	 * of non-whitespace (group 2), or a lone whitespace character, each consuming at most one
	 * trailing whitespace.
	 */
	public static final String MATCH_SPACES_WITH_EMBEDDED_QUOTES = "\"([^\"]+?)\"\\s?|([^\\s]+)\\s?|\\s";

	// class directory items
	private static final byte ImageStoreHighMagImg = 0x62;
	/**
	 * Type bytes compared with byte 0 of a file message in ProcessFileMessage; only the directory,
	 * group-directory, metadata and profile values lead to a result there, and any other byte
	 * yields null.
	 */
	private static final byte ImageStoreLowMagImg = 0x61;
	private static final byte ImageStoreGroupDirectory = 0x47;
	private static final byte ImageStoreDirectory = 0x44;
	private static final byte ImageStoreTestResultsPass = 0x63;
	private static final byte ImageStoreTestResultsFail = 0x64;
	private static final byte ImageStoreHighFeatures = 0x67;
	private static final byte ImageStoreMetaData = 0x65;
	private static final byte ImageStoreLowFeatures = 0x66;
	private static final byte ProfileFile = 0x50;

	/**
	 * Static, so every processor instance shares one import in progress; created by
	 * InitImportPackage or the first metadata file and set to null once the completion echo has
	 * emitted it.
	 */
	public static ImportedImagePackage _curImportPackage = null;
	/**
	 * Read by PopulateImportPackageWithImages, the first list holding result images and the second
	 * feature maps, both paired by NMPerPixel; emptied by InitImportPackage, DisposeImportPackage
	 * and after every population.
	 */
	public static final ArrayList<VideoImage> _curImportImageArray = new ArrayList<VideoImage>();
	public static final ArrayList<VideoImage> _curImportFeatureArray = new ArrayList<VideoImage>();

	/**
	 * First words that processNotification accepts even when the second word is not "=", such as
	 * "OPMWAV 1310 ENABLE = ON"; the check upper-cases the word in Locale.US.
	 */
	private static ArrayList<String> _ValidCommands = new ArrayList<String>();

	static {
		_ValidCommands.add("CAL");
		_ValidCommands.add("OPMWAV");
		_ValidCommands.add("OPMFUNC");
		_ValidCommands.add("PROFILE");
		_ValidCommands.add("IMGSTORE");
		_ValidCommands.add("TINY");
		_ValidCommands.add("MFG");
		_ValidCommands.add("SDC");
		_ValidCommands.add("CENTER");
	}
	
	/**
	 * Returned as the payload of the CALIBRATIONS_LOAD_COMPLETE echo in ParseEchoCommand.
	 */
	private HashMap<Integer, Calibration> _deviceCalibrations = new HashMap<Integer, Calibration>();
	/**
	 * Keyed by wavelength number; filled by ParseOPMWave and the ADDWAVE and DELWAVE replies,
	 * emptied when a StoredWavelengths request is built, and returned on WAVLENGTH_LOAD_COMPLETE.
	 */
	private HashMap<Integer, StoredWavelength> _deviceWavelengths = new HashMap<Integer, StoredWavelength>();
	/**
	 * Profile name to value, filled by PROFILE replies, emptied when a ProfilesMap request is
	 * built, and returned on PROFILE_MAP_LOAD_COMPLETE.
	 */
	private HashMap<String, String> _deviceProfileMap = new HashMap<String, String>();
	/**
	 * Candidates for the LANGUAGE reply, read once when the processor is constructed.
	 */
	private Locale[] _availableOrcaLocales = FirmwareResources.GetAvailableOrcaLocales();
	private final ILogger Logger = FCMLog.getLogger(this);

	@Override
	public InterfaceMessage processDeviceMessage(DeviceMessage message)
	{
		// The type code is cast to Byte and unboxed for the switch; any code without a case gives
		// null, so the caller receives no message.
		Byte msgType = (Byte) message.getTypeCode();
		InterfaceMessage interfaceMessage;
		switch (msgType) {
		case 84: // text data
			interfaceMessage = ProcessTextMessage(message);
			break;
		case 76: // file data
			interfaceMessage = ProcessFileMessage(message);
			break;
		case 80: // power meter data
			interfaceMessage = ProcessPowerMeterData(message);
			break;
		default:
			// Not Implemented
			interfaceMessage = null;
		}
		return interfaceMessage;
	}

	/**
	 * Accepts only type-84 messages of at least 16 bytes, decodes them as UTF-8 and reads OPMCAL
	 * calibration replies by word position; RTC replies and every other text give null.
	 */
	private InterfaceMessage ProcessTextMessage(DeviceMessage message)
	{
		String response;
		InterfaceMessage interfaceMessage;
		if ((message.getData().length < 16 || ((Byte) message.getTypeCode())
				.byteValue() != 84)) {
			interfaceMessage = null;
		}
		else {
			response = new String();

			try {
				// UTF-8 is a charset every Java runtime must provide, so the response is always
				// replaced here and the empty fallback string is not what gets parsed.
				response = new String(message.getData(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}

			String[] args = response.split(SPACE);

			// Exactly five words: the resistor number is the third and the value the fifth, so
			// "OPMCAL RESISTOR 3 = 1.25" gives resistor 3 and value 1.25.
			if (response.startsWith("OPMCAL RESISTOR") && args.length == 5) {
				interfaceMessage = new InterfaceMessage(
						OPMMessageTypes.SendCalCommand,
						new ResistorCalibrationInfo(Integer.parseInt(args[2]),
								Double.parseDouble(args[4])));
			}
			else if (response.startsWith("OPMCAL UPPER") && args.length >= 4) {
				// SUCCESS or FAIL in the fourth word ends upper calibration and passes that word
				// on unchanged; any other fourth word must parse as an int, otherwise parseInt
				// throws NumberFormatException.
				if (args[3].equalsIgnoreCase("SUCCESS")
						|| args[3].equalsIgnoreCase("FAIL")) {
					interfaceMessage = new InterfaceMessage(
							OPMMessageTypes.SendUpperCalComplete,
							args[3]);
				}
				else {
					int index = Integer.parseInt(args[3]);
					// A nonzero index builds the info from the int; zero uses the String
					// constructor with the raw word instead, so "0" travels as text.
					if ( index != 0 ) {
						interfaceMessage = new InterfaceMessage(
								OPMMessageTypes.SendUpperCalCommand,
								new UpperResistorCalibrationInfo(index) );
					}
					else {
						interfaceMessage = new InterfaceMessage(
								OPMMessageTypes.SendUpperCalCommand,
								new UpperResistorCalibrationInfo(args[3]) );
					}
				}
			}
			else if (response.startsWith("OPMCAL WAVELENGTH")) {
				// "complete." or "error." in the third word puts the result or error text in the
				// fourth word; any other third word is the wavelength with its value in the fifth,
				// so "OPMCAL WAVELENGTH 1310 = -20.5" gives 1310 and -20.5.
				if (args[2].equalsIgnoreCase("complete.")) {
					args = response.split(SPACE);
					if (args.length >= 4) {
						interfaceMessage = new InterfaceMessage(
								OPMMessageTypes.SendWaveCalComplete,
								args[3]);
					}
					else {
						interfaceMessage = null;
					}
				}
				else if( args[2].equalsIgnoreCase("error.")) {
					args = response.split(SPACE);
					if (args.length >= 4) {
						// An error is reported as a zeroed info carrying the error text, under the
						// same SendWaveCalCommand type that normal calibration steps use.
						WavelengthCalibrationInfo retVal = new WavelengthCalibrationInfo(0, 0);
						retVal.Error(args[3]);
						interfaceMessage = new InterfaceMessage(
								OPMMessageTypes.SendWaveCalCommand,
								retVal);
					}
					else {
						interfaceMessage = null;
					}
				}
				else {
					if (args.length >= 5 ) {
						interfaceMessage = new InterfaceMessage(
								OPMMessageTypes.SendWaveCalCommand,
								new WavelengthCalibrationInfo(
										Integer.valueOf(args[2]),
										Double.parseDouble(args[4])));
					}
					else {
						interfaceMessage = null;
					}
				}
			}
			else if (response.startsWith("RTC")
					&& (!args[1].equalsIgnoreCase("SEC")
							&& !args[1].equalsIgnoreCase("MIN")
							&& !args[1].equalsIgnoreCase("HOUR")
							&& !args[1].equalsIgnoreCase("YEAR")
							&& !args[1].equalsIgnoreCase("MONTH") && !args[1]
								.equalsIgnoreCase("DAY"))
					&& args[1].equalsIgnoreCase("=")) {
				interfaceMessage = null;
			}
			else {
				interfaceMessage = null;
			}
		}
		return interfaceMessage;
	}

    /**
     * Accepts only type-76 messages of at least 16 bytes; byte 0 is the file type, bytes 1 to 13 a
     * zero-padded name, and the rest is the payload.
     */
    private InterfaceMessage ProcessFileMessage( DeviceMessage message )
    {
        InterfaceMessage interfaceMessage;
        if ( message.getData().length < 16 ||
                !(((Byte) message.getTypeCode()).byteValue() == 76) )
        {
           interfaceMessage = null;
        }
        else {
            // construct file
            SmartFiberFile smartFiberFile = new SmartFiberFile();
            smartFiberFile.setStatus(SmartFiberFileStatus.Success);	// default status
            smartFiberFile.setType(message.getData()[0]);

            byte[] name = new byte[13];
            System.arraycopy(message.getData(), 1, name, 0, 13);
            String raw_name;
            try {
                raw_name = new String(name, "UTF-8");
                // The decoded 13-byte field is cut at its first zero character, so padding never
                // reaches the file name.
                smartFiberFile.setName(raw_name.substring(0,raw_name.indexOf(0)));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace(); 
                smartFiberFile.setName("unknown");
            }
            // The payload is everything after the 14 header bytes; a 100-byte message gives 86
            // payload bytes copied from index 14 onward, and the 16-byte minimum leaves at least
            // 2.
            int payLoadSize = message.getData().length - (1 + 13);
            smartFiberFile.setData(new byte[payLoadSize]);
            for(int i=0,j=1+13; i < smartFiberFile.getData().length; i++, j++)
                smartFiberFile.getData()[i] = message.getData()[j];

            switch (message.getData()[0]) {
                case ImageStoreDirectory: {
                    interfaceMessage = new InterfaceMessage(
                            SmartFiberMessageTypes.ImportDirectory,
                            smartFiberFile);
                    break;
                }
                case ImageStoreGroupDirectory: {
                    interfaceMessage = new InterfaceMessage(
                            SmartFiberMessageTypes.ImportGroupDirectory,
                            smartFiberFile);
                    break;
                }
                case ImageStoreMetaData: {
                	// Metadata goes onto the shared import package, created here if ImportGet has
                	// not made one, and nothing is emitted; the IMPORT_FILE_COMPLETE echo delivers
                	// it later.
                	if (_curImportPackage == null)
            			_curImportPackage = new ImportedImagePackage();
            		_curImportPackage.setRawMetadata(smartFiberFile);
                	interfaceMessage = null;
                    break;
                }
                case ProfileFile:
                    interfaceMessage = new InterfaceMessage(
                            SmartFiberMessageTypes.ProfileGet, smartFiberFile);
                    break;
                default: {
                    interfaceMessage = null;
                    break;
                }
            }
        }

        return interfaceMessage;
	}

	/**
	 * Used only when the base class returns null: the type name is looked up in
	 * SmartFiberMessageTypes, then in OPMMessageTypes, its command text comes from
	 * SmartFiberCommands, and an argument chosen by name is appended.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String processInterfaceMessage(InterfaceMessage msg)
	{
		String s = super.processInterfaceMessage(msg);
        if ( s == null )
		   {
	            // process device specific commands here
			   Object objData;
			   if ((objData = msg.getData()) != null)
				   objData.toString();

	            String command = new String();
	            String msgTypeName = new String();
	            if (SmartFiberMessageTypes.getNamesMap().containsKey(msg.getMessageType())) {
	            	msgTypeName = SmartFiberMessageTypes.getNamesMap().get(msg.getMessageType());
	            }
	            else if (OPMMessageTypes.getNamesMap().containsKey(msg.getMessageType())) {
	            	msgTypeName = OPMMessageTypes.getNamesMap().get(msg.getMessageType());
	            }
	            command = SmartFiberCommands.getDeviceCommandMap().get(msgTypeName);

	            // Emptying these maps before the full-list request leaves them holding only what
	            // the following OPMWAV or PROFILE replies report before the completion echo
	            // returns them.
	            if ( msgTypeName.equals("StoredWavelengths") )
	                _deviceWavelengths.clear();

	            if ( msgTypeName.equals("ProfilesMap") )
	                _deviceProfileMap.clear();

	            // A message with null data sends its command with no argument, whatever its type.
	            if ( msg.getData() != null ) {
	                String arg = "";

	                if (msgTypeName.equalsIgnoreCase("DeleteFileDir") || msgTypeName.equalsIgnoreCase("CreateDirectory"))
	                {
	                	String rcv = msg.getData().toString();
	                    command += " " + rcv;
	                }
	                else if (msgTypeName.equalsIgnoreCase("Language"))
	                {
	                    Locale newLoc = (Locale) msg.getData();
	                    // Locale.toString gives forms such as "en" or "en_US", appended after a
	                    // space.
	                    arg += newLoc.toString();
	                    command += " " + arg;
	                }
	                else if (msgTypeName.equalsIgnoreCase("DateTime"))
	                {
	                    Date dt = (Date) msg.getData();
	                    command = new StringBuilder().toString();
	                }
	                else if(msgTypeName.equalsIgnoreCase("SaveBitmaps") ||
	                		msgTypeName.equalsIgnoreCase(("SaveFonts")) ||
	                		msgTypeName.equalsIgnoreCase(("SaveStrings")))
	                {
	                	// The command text serves as the format string and the data fills its
	                	// specifiers; Locale.US keeps decimal points as dots.
	                	command = String.format(Locale.US,
	                			command, msg.getData());
	                }
	                else if ( msgTypeName.equalsIgnoreCase("SaveBootBin") ||
	                		msgTypeName.equalsIgnoreCase("ProfileCount") ||
	                		msgTypeName.equalsIgnoreCase("ImportCount") )
	                {
	                }
	                else if ( msgTypeName.equalsIgnoreCase("ForceUSBFS") ||
	                		  msgTypeName.equalsIgnoreCase("FindCenterOnCapture") ||
	                		  msgTypeName.equalsIgnoreCase("Video") ||
	                		  msgTypeName.equalsIgnoreCase("SendFocus") ||
	                		  msgTypeName.equalsIgnoreCase("SetAutoWaveMode") )
	                {
	                	// The data must be a Boolean; true appends BoolOnOff.ON and false
	                	// BoolOnOff.OFF.
	                	command = command + " " + ((Boolean)msg.getData() == true ? BoolOnOff.ON : BoolOnOff.OFF);
	                }
	                else if ( msgTypeName.equalsIgnoreCase("USBAppState") )
	                {
	                		USBAppState app = (USBAppState) msg.getData();
	                    command += " " + app.toString();
	                }
	                else if ( msgTypeName.equalsIgnoreCase("ImportGet") ) {
	                	// A fresh shared package and empty image lists are set up before the
	                	// request goes out, so replies for this import collect into the new
	                	// package.
	                	InitImportPackage();
	                    command += " " + msg.getData().toString();
	                }
	                else if ( msgTypeName.equalsIgnoreCase("TinyCommand") ||
	                		msgTypeName.equalsIgnoreCase("OPMType") ||
	            				  msgTypeName.equalsIgnoreCase("ImportDelete") ||
	            				  msgTypeName.equalsIgnoreCase("ImportDirectory") ||
	            				  msgTypeName.equalsIgnoreCase("ImportGroupDirectory") ||
	            				  msgTypeName.equalsIgnoreCase("ProfilesMap") ||
	            				  msgTypeName.equalsIgnoreCase("ProfileGet") ||
	            				  msgTypeName.equalsIgnoreCase("ProfilePut") ||
	            				  msgTypeName.equalsIgnoreCase("ProfileDelete") ||
	            				  msgTypeName.equalsIgnoreCase("Speed") ||
	            				  msgTypeName.equalsIgnoreCase("EnhanceUSBContrast") ||
	            				  msgTypeName.equalsIgnoreCase("FiberTracking") ||
	            				  msgTypeName.equalsIgnoreCase("LiveFrameSize") ||
	            				  msgTypeName.equalsIgnoreCase("Exposure") ||
	            				  msgTypeName.equalsIgnoreCase("Magnification") ||
	            				  msgTypeName.equalsIgnoreCase("UnlockResponse") ||
	            				  msgTypeName.equalsIgnoreCase("NTSCMicronsPerPixel") ||
	            				  msgTypeName.equalsIgnoreCase("NTSCFiberKind") ||
	            				  msgTypeName.equalsIgnoreCase("NTSCCladdingDiameter") ||
	            				  msgTypeName.equalsIgnoreCase("StillImageCaptureType") ||
	            				  msgTypeName.equalsIgnoreCase("CaptureButtonMode") ||
	            				  msgTypeName.equalsIgnoreCase("PanX") ||
	            				  msgTypeName.equalsIgnoreCase("PanY") ||
	            				  msgTypeName.equalsIgnoreCase("UMPerPixel") ||
	            				  msgTypeName.equalsIgnoreCase("SelectCalibration") ||
	            				  msgTypeName.equalsIgnoreCase("MarkCalibrationInactive") ||
	            				  msgTypeName.equalsIgnoreCase("UpdateCalibrationParameter") ||
	            				  msgTypeName.equalsIgnoreCase("EchoLoadCalibrationsComplete") ||
	            				  msgTypeName.equalsIgnoreCase("EchoSaveCalibrationComplete") ||
	            				  msgTypeName.equalsIgnoreCase("EchoLoadWavelengthsComplete") ||
	            				  msgTypeName.equalsIgnoreCase("EchoLoadImportFileComplete") ||
	            				  msgTypeName.equalsIgnoreCase("EchoLoadProfileMapComplete") ||
	            				  msgTypeName.equalsIgnoreCase("FiberKind") ||
	            				  msgTypeName.equalsIgnoreCase("CladdingDiameter") ||
	            				  msgTypeName.equalsIgnoreCase("CoreDiameter") ||
	            				  msgTypeName.equalsIgnoreCase("FlashFirmware") ||
	            				  msgTypeName.equalsIgnoreCase("LoadOPMData") ||
	            				  msgTypeName.equalsIgnoreCase("DeleteOPMData") ||
	            				  msgTypeName.equalsIgnoreCase("AdHocCommand") ||
	            				  msgTypeName.equalsIgnoreCase("FiberCenter") )
	                {
	                    // The data's toString is appended unchanged; Magnification with Integer 2
	                    // appends " 2".
	                    command += " " + msg.getData().toString();
	                }
	                else if ( msgTypeName.equalsIgnoreCase("SendUpperCalCommand") )
	                {
	            			UpperResistorCalibrationInfo ui = 
	            				Utils.as(msg.getData(), UpperResistorCalibrationInfo.class);
	            				// When Utils.as gives null the command goes out with no argument.
	            				if( ui != null ) {
	            					arg = ((Double)ui.getReading()).toString();
	            					command += " " + arg;
	            				}
	                }
	                else if ( msgTypeName.equalsIgnoreCase("SendCalCommand") )
	                {
	                	ResistorCalibrationInfo ri = 
	                		Utils.as(msg.getData(), ResistorCalibrationInfo.class);
	                	if( ri != null ) {
	                		arg = ((Double)ri.getValue()).toString();
	                		// Resistor before value: resistor 3 with value 1.25 appends " 3 1.25".
	                		command += " " + ri.getResistor() + " "  + arg;
	                	}
	                }
	                else if ( msgTypeName.equalsIgnoreCase("SendWaveCalCommand") )
	                {
	                	WavelengthCalibrationInfo wi = 
	                		Utils.as(msg.getData(), WavelengthCalibrationInfo.class);
	                	if( wi != null ) {
	                		// Wavelength then value, separated by single spaces.
	                		command += " " + wi.getWavelength() + " " + wi.getValue();
	                	}
	                }
	                else if ( msgTypeName.equalsIgnoreCase("SendUpperCalComplete") ||
	                		msgTypeName.equalsIgnoreCase("SendWaveCalComplete") ||
	                		msgTypeName.equalsIgnoreCase("ReadingValues") ||
	                		msgTypeName.equalsIgnoreCase("AutoWavelengthMode") ||
	                		msgTypeName.equalsIgnoreCase("Threshold") ||
	            				  msgTypeName.equalsIgnoreCase("Wavelength") ||
	            				  msgTypeName.equalsIgnoreCase("AddStoredWavelength") ||
	            				  msgTypeName.equalsIgnoreCase("DelStoredWavelength") ||
	            				  msgTypeName.equalsIgnoreCase("DeviceType") ||
	            				  msgTypeName.equalsIgnoreCase("StoredWavelengths") ||
	            				  msgTypeName.equalsIgnoreCase("EchoUpdateWavelengthComplete") ||
	            				  msgTypeName.equalsIgnoreCase("UpdateWavelengthParameter") ) {
	                    command += " " + msg.getData().toString();
	                }
	                else if (msgTypeName.equalsIgnoreCase("SetReference")) {
	                	
	                }
	                else if (msgTypeName.equalsIgnoreCase("UploadRequest"))
	                {
	                    UploadRequestInfo info = Utils.as(msg.getData(), UploadRequestInfo.class);
	                    // Size then offset; with a null conversion the command goes out bare.
	                    if (info != null)
	                    	command += " " + info.getSize() + " " + info.getOffset();
	                }
	                else if (msgTypeName.equalsIgnoreCase("UploadPayload")) {
	                	
	                }
	                else if (msgTypeName.equalsIgnoreCase("OverlayMode"))
	                {
	                    if (msg.getData() instanceof OverlayMode)
	                    {
	                    	// NONE stands for any OverlayMode other than Rings and RingsAndTable;
	                    	// data that is not an OverlayMode appends nothing.
	                    	String overlayArg = "NONE";
	                    if ( (OverlayMode)msg.getData() == OverlayMode.Rings )
	                    	overlayArg = "RINGS";
	                    else if( (OverlayMode)msg.getData() == OverlayMode.RingsAndTable)
	                    	overlayArg = "RINGS+TABLE";
	                    command += " " + overlayArg;
	                    }
	                }
	                else
	                {
	                    // Any other type name carrying data throws, so every new message type with
	                    // data needs its own branch here.
	                    throw new RuntimeException("SmartMessageParser::Convert Unknown message type " + msgTypeName);
	                }
	            }

	            // build up a string to send the device
	            s = "\r" + command + "\r";
		   }
		   return s;
	}

	/**
	 * Runs only when the base class gives no message, parsing the reply by whitespace-separated
	 * words and returning a message, or updating a cache and returning null.
	 */
	@Override
	public InterfaceMessage processNotification(String[] args, String response)
	{
		   InterfaceMessage message = super.processNotification(args, response);
		   if ( message == null )
		   {
			   String[] ss;
	            // OPMREAD is cut into at most three pieces so the reading keeps its spaces in the
	            // third; other replies take at most seven, the last holding the remainder.
	            if (response.startsWith("OPMREAD"))
	            {
	                ss = response.split("\\s+",3);
	            }
	            else
	            {
	                ss = response.split("\\s+",7);
	            }
	            
	            // && binds tighter than ||, so a reply passes either with "=" as the second of
	            // more than two words or when its first word is listed; "LANGUAGE = en" passes by
	            // the first test.
	            if (ss.length > 2 && ss[1].equals("=")
	            		|| _ValidCommands.contains(ss[0].toUpperCase(Locale.US)))
	            	
	            {
	                if (ss[0].equalsIgnoreCase("LANGUAGE")) {
	                    // The value in the response is matched against the available locales.
	                    Locale locale = null;
	                    // Without a break the last matching locale wins; it matches either the
	                    // full tag or just the language, only the language code is sent on, and no
	                    // match falls through to null.
	                    for (Locale l : _availableOrcaLocales)
	                        if (l != null && (l.toString().equalsIgnoreCase(ss[2]) || l.getLanguage().equalsIgnoreCase(ss[2])))
	                            locale = l;
	                    if (locale != null)
	                        return new InterfaceMessage( SmartFiberMessageTypes.Language, locale.getLanguage() );
	                }
	                else if (ss[0].equalsIgnoreCase("RBG")) {
                		LEDNormalizeResult ledResult  = new LEDNormalizeResult();
                		// Exactly three words, such as "RBG = 0.42", give offset 0.42 and a pass;
                		// any other length returns the result without offset or pass set.
                		if (ss.length == 3) {
                			ledResult.setColorOffset(Double.parseDouble(ss[2]));
                			ledResult.setPass(true);
                		} 
                		return new InterfaceMessage(SmartFiberMessageTypes.LEDNormalize,ledResult);
	                }
	                else if (ss[0].equalsIgnoreCase("MFG")) {
	                	LEDNormalizeResult result = new LEDNormalizeResult();
	                	// "MFG = 120 340 0.5" gives low shutter 120, high 340, offset 0.5 and a
	                	// pass; a shorter reply keeps only the low shutter and fails.
	                	if (ss.length >= 5) {
	                		result.setLowShutter(Integer.parseInt(ss[2]));
	                		result.setHighShutter(Integer.parseInt(ss[3]));
	                		result.setColorOffset(Double.parseDouble(ss[4]));
	                		result.setPass(true);
	                	} else {
	                		result.setLowShutter(Integer.parseInt(ss[2]));
	                		result.setPass(false);
	                	}
	                	return new InterfaceMessage( SmartFiberMessageTypes.LEDNormalize,result);
	                } else if (ss[0].equalsIgnoreCase("SDC")) {
	                    // Save commands
	                    if (ss[1].equalsIgnoreCase("SAVEUPL")) {
	                        if (ss.length >= 5) {
	                            if (ss[2].toUpperCase().replace("\"", "").contains("FONTS.DAT"))
	                                return new InterfaceMessage(SmartFiberMessageTypes.SaveFonts, ss[4].equalsIgnoreCase("SUCCESS"));
	                            else if (ss[2].toUpperCase().replace("\"", "").contains("STRINGS.TXT"))
	                                return new InterfaceMessage(SmartFiberMessageTypes.SaveStrings, ss[4].equalsIgnoreCase("SUCCESS"));
	                            else if (ss[2].toUpperCase().replace("\"", "").contains("BOOT.BIN"))
	                                return new InterfaceMessage(SmartFiberMessageTypes.SaveBootBin, ss[4].equalsIgnoreCase("SUCCESS"));
	                        }
	                    }
	                    else if (ss[1].equalsIgnoreCase("MKDIR")) {
	                        // The fourth word "1" means success and any other integer failure;
	                        // non-numeric text throws NumberFormatException.
	                        if (ss.length >= 4)
	                            return new InterfaceMessage(SmartFiberMessageTypes.CreateDirectory, (Integer.parseInt(ss[3]) == 1));
	                    }
	                    else if (ss[1].equalsIgnoreCase("DEL")) {
	                        if (ss.length >= 4)
	                            return new InterfaceMessage(SmartFiberMessageTypes.DeleteFileDir, (Integer.parseInt(ss[3]) == 1));
	                    }
	                }
	                else if (ss[0].equalsIgnoreCase("BMP")) {
	                    // The third word "1" means success, any other integer failure.
	                    return new InterfaceMessage(SmartFiberMessageTypes.SaveBitmaps, (Integer.parseInt(ss[2]) == 1));
	                }
	                else if (ss[0].equalsIgnoreCase("UPDATE")) {
	                    return new InterfaceMessage(SmartFiberMessageTypes.Update, (Integer.parseInt(ss[2]) == 1));
	                }
	                else if (ss[0].equalsIgnoreCase("TINY")) {
	                	TinyInfo tinyUpdateInfo  = new TinyInfo();
	                	// UPDATE passes unless the fourth word is FAIL; VERSION passes and parses
	                	// the version from it; other subcommands return a TinyInfo with nothing
	                	// set.
	                	if (ss[1].equalsIgnoreCase("UPDATE")) {
	                		tinyUpdateInfo.setPass(!ss[3].equalsIgnoreCase("FAIL"));
	                	}
	                	else if (ss[1].equalsIgnoreCase("VERSION")) {
	                		tinyUpdateInfo.setPass(true);
	                		tinyUpdateInfo.setVersion(new Version(ss[3]));
	                	}
	                	return new InterfaceMessage(SmartFiberMessageTypes.TinyCommand,tinyUpdateInfo);
	                }
	                else if (ss[0].equalsIgnoreCase("OPMSTORE")) {
	                	return new InterfaceMessage(SmartFiberMessageTypes.DeleteOPMData, SmartFiberMessageConverter.ParseBoolOnOff(ss[2]));
	                }
	                else if (ss[0].equalsIgnoreCase("USBAPP")) {
	                	USBAppState appState = USBAppState.fromString(ss[2]);
	                	return new InterfaceMessage(SmartFiberMessageTypes.USBAppState, appState);
	                }
	                else if (ss[0].equalsIgnoreCase("OPMWAV")) {
	                	// No return: the reply only updates the wavelength cache and falls through
	                	// to null, and the whole set is delivered on WAVLENGTH_LOAD_COMPLETE.
	                	ParseOPMWave(ss);
	                }
	                else if (ss[0].equalsIgnoreCase("OPMFUNC")) {
	                	return ParseOPMFunc(ss);
	                }
	                else if (ss[0].equalsIgnoreCase("PROFILE") && ss.length >= 4) {
	                	// "PROFILE COUNT = n" gives the count. Replies to GET, SAVEUPL and DEL have no
	                	// handler here; any other reply is a profile map entry, its quote-stripped name
	                	// in the second word and its value in the fourth.
	                	if (ss[1].equalsIgnoreCase("COUNT"))
	                		return new InterfaceMessage(SmartFiberMessageTypes.ProfileCount, Integer.parseInt(ss[3]));
	                	else if (!ss[1].equalsIgnoreCase("GET") && !ss[1].equalsIgnoreCase("SAVEUPL") && !ss[1].equalsIgnoreCase("DEL"))
	                		_deviceProfileMap.put(ss[1].replace("\"", "").trim(), ss[3]);
	                }
	                else if (ss[0].equalsIgnoreCase("IMGSTORE")) {
	                	// The whole response is passed so COUNT can split it on '=' and ','
	                	// instead of on whitespace.
	                	return ParseImageStoreCommands(response, SPACE, ss);
	                }
	                else if (ss[0].equalsIgnoreCase("OPMTYPE")) {
	                	return new InterfaceMessage(SmartFiberMessageTypes.OPMType, OPMType.fromString(ss[2]) );
	                }
	            }
	            // Reached for every reply that no branch returns from, including OPMWAV updates
	            // and PROFILE map entries.
	            Logger.FineTrace("ProcessNotification: InterfaceMessage == null");
	            message = null;
		   }
		   return message;
	}

	/**
	 * The third word is the echo token; cached maps are returned on load completion, and any other
	 * token goes to the base class.
	 */
	@Override
	@SuppressWarnings("unused")
	protected InterfaceMessage ProcessEchoCommand( String[] args )
	{
		InterfaceMessage retVal = null;
		if ( args[2].equalsIgnoreCase("WAVLENGTH_SAVE_COMPLETE") )
	        retVal = new InterfaceMessage( OPMMessageTypes.EchoUpdateWavelengthComplete, true );
	    else if ( args[2].equalsIgnoreCase("WAVLENGTH_LOAD_COMPLETE") )
	        retVal = new InterfaceMessage(OPMMessageTypes.StoredWavelengths, _deviceWavelengths );
	    else if ( args[2].equalsIgnoreCase("PROFILE_MAP_LOAD_COMPLETE") )
	        retVal = new InterfaceMessage( SmartFiberMessageTypes.EchoLoadProfileMapComplete, _deviceProfileMap );
	    else if (args[2].equalsIgnoreCase( "IMPORT_FILE_COMPLETE" ))
	    {
	        // With no package the result is null; after the package is emitted the reference is
	        // dropped so the next import starts fresh, the lists having already been cleared
	        // during population.
	        if ( _curImportPackage != null ) {
	            PopulateImportPackageWithImages();
	            retVal = new InterfaceMessage(SmartFiberMessageTypes.EchoLoadImportFileComplete, _curImportPackage );
	            _curImportPackage = null; 
	        }
	    }
	    else
	    	retVal = super.ProcessEchoCommand(args);
		return retVal;
	}

	/**
	 * Accepts only type-80 messages of at least 16 bytes: three 16-bit header values followed by
	 * text records, one per line.
	 */
	@SuppressWarnings("unused")
	private InterfaceMessage ProcessPowerMeterData(DeviceMessage message)
	{
		InterfaceMessage interfaceMessage;
		if ( message.getData().length < 16 ||
	               !(((Byte)message.getTypeCode()).byteValue() == 80) )
	    {
	        interfaceMessage = null;
	    }
	    else {
	        // construct data; header fields are unsigned little-endian 16-bit values
	        StoredOPMData pmdData = new StoredOPMData();
	        
	        // Masking with 0xFF reads each byte as 0 to 255, so bytes 0x34, 0x12 give 0x34 + (0x12
	        // << 8) = 4660.
	        pmdData.setVersion( (message.getData()[0] & 0xFF) + ((long) (message.getData()[1] & 0xFF) << 8));
	        pmdData.setMaxRecordLen( (message.getData()[2] & 0xFF) + ((long) (message.getData()[3] & 0xFF) << 8));
	        pmdData.setNumRecords( (message.getData()[4] & 0xFF) + ((long) (message.getData()[5] & 0xFF) << 8) );

	        java.util.ArrayList<String> records = new ArrayList<String>();
	        
	        
	        // Reads the whole array, skipping the six header bytes; the rest is decoded as lines
	        // in the platform default charset.
	        InputStream ms = new ByteArrayInputStream(message.getData());
	        try {
	        	ms.skip(6);
	        
	        	BufferedReader sr = new BufferedReader(new InputStreamReader(ms));
	        	
	        	String line;
	        	while((line = sr.readLine()) != null)
	        		records.add(line);
		        ms.close();
	        } catch ( Exception e) {
	        	e.printStackTrace();
	        }
	        pmdData.ParseRecords(records);

	        // The data is attached to any import in progress, and a LoadOPMData message is emitted
	        // either way.
	        if (_curImportPackage != null)
	        	_curImportPackage.setLinkedOPMData( pmdData );
	        interfaceMessage = new InterfaceMessage( SmartFiberMessageTypes.LoadOPMData, pmdData );
	    }
		return interfaceMessage;
	}

	/**
	 * args[1] picks the IMGSTORE subcommand and args[3] holds its result word.
	 */
	private InterfaceMessage ParseImageStoreCommands(String response, String charSeparators, String[] args)
	{
		InterfaceMessage interfaceMessage = null;
		if ( args[1].equalsIgnoreCase("COUNT"))
	    {
	        // "IMGSTORE COUNT = 12, 3" gives 12 files and 3 groups; a second '=' or other than two
	        // comma-separated parts gives null.
	        String[] ss = response.split("=");
	        if (ss.length == 2) {
	            String[] subResponse = ss[1].split(",");
	            if (subResponse.length == 2) {
	                int fileCount = Integer.parseInt(subResponse[0].trim());
	                int groupCount = Integer.parseInt(subResponse[1].trim());
	                interfaceMessage = new InterfaceMessage(SmartFiberMessageTypes.ImportCount, 
	                		new ImageStoreInfo(fileCount, groupCount) );
	            }
	        }
	    }
	    else if ( args[1].equalsIgnoreCase("DIR") ) {
	    	// Only a "0" result yields a message here, a file flagged InternalError; directory
	    	// contents come through ProcessFileMessage as ImportDirectory.
	    	if ( args[3].equals("0") ) {
	    		SmartFiberFile fileResult = new SmartFiberFile();
	    		fileResult.setStatus(SmartFiberFileStatus.InternalError);
	            interfaceMessage = new InterfaceMessage( SmartFiberMessageTypes.ImportDirectory, fileResult );
	    	}
	    }
	    else if ( args[1].equalsIgnoreCase("GET") ) {
	        // A failed GET flags the shared package and emits nothing; the failure reaches the
	        // caller with the package at completion.
	        if ( args[3].equals("0") ) {
	            // error
	            if ( _curImportPackage != null )
	                _curImportPackage.setImportStatus( SmartFiberFileStatus.InternalError );
	        }
	    }
	    else if ( args[1].equalsIgnoreCase("DEL"))
	        interfaceMessage = args[3].equals("0") ? 
	        		new InterfaceMessage( SmartFiberMessageTypes.ImportDelete, SmartFiberFileStatus.InternalError ) :
	        			new InterfaceMessage( SmartFiberMessageTypes.ImportDelete, SmartFiberFileStatus.Success );
	    
		return interfaceMessage;
	}

	@SuppressWarnings("unused")
	private void ParseOPMWave(String[] args)
	{
		if ( args.length >= 5 )
	    {
	        int slot = Integer.parseInt(args[1]);
	        if ( !_deviceWavelengths.containsKey(slot) )
	            _deviceWavelengths.put(slot, new StoredWavelength() );
	        StoredWavelength curWave = _deviceWavelengths.get(slot);
	        curWave.setWavelength(slot);
	        
	        String value = args[4];
	        
	        if ( args[2].equalsIgnoreCase("ENABLE")) {
	        	curWave.setIsEnabled(SmartFiberMessageConverter.ParseBoolOnOff(value));
	        }
	        else if ( args[2].equalsIgnoreCase("REFERENCE") ) {
	            curWave.setReference(ParseDouble(value));
	        }
	        else if ( args[2].equalsIgnoreCase("LOW") )
	        	curWave.setLowLimit(ParseDouble(value));
	        else if ( args[2].equalsIgnoreCase("HIGH"))
	        	curWave.setHighLimit(ParseDouble(value));
	        else if ( args[2].equalsIgnoreCase("WARNING") )
	        	curWave.setWarningLimit(ParseDouble(value));
	    }
	}

	@SuppressWarnings("unused")
	private InterfaceMessage ParseEchoCommand(String[] args)
	{
		InterfaceMessage retVal = null;
		if ( args[2].equalsIgnoreCase("CALIBRATIONS_LOAD_COMPLETE") )
	        retVal = new InterfaceMessage( SmartFiberMessageTypes.EchoLoadCalibrationsComplete, _deviceCalibrations );
	    else if ( args[2].equalsIgnoreCase("CALIBRATION_SAVE_COMPLETE") )
	        retVal = new InterfaceMessage( SmartFiberMessageTypes.EchoSaveCalibrationComplete, true );
	    else if ( args[2].equalsIgnoreCase("WAVLENGTH_SAVE_COMPLETE") )
	        retVal = new InterfaceMessage( OPMMessageTypes.EchoUpdateWavelengthComplete, true );
	    else if ( args[2].equalsIgnoreCase("WAVLENGTH_LOAD_COMPLETE") )
	        retVal = new InterfaceMessage(OPMMessageTypes.StoredWavelengths, _deviceWavelengths );
	    else if ( args[2].equalsIgnoreCase("PROFILE_MAP_LOAD_COMPLETE") )
	        retVal = new InterfaceMessage( SmartFiberMessageTypes.EchoLoadProfileMapComplete, _deviceProfileMap );
	    else if ( args[2].equalsIgnoreCase("IMPORT_FILE_COMPLETE") )
	    {
	        if ( _curImportPackage != null ) {
	            PopulateImportPackageWithImages();
	            retVal = new InterfaceMessage(SmartFiberMessageTypes.EchoLoadImportFileComplete, _curImportPackage );
	            DisposeImportPackage();
	        }
	    }
		return retVal;
	}

	/**
	 * Called when ImportGet is built, so each import starts with an empty package and empty lists.
	 */
	private void InitImportPackage()
	{
		_curImportPackage = new ImportedImagePackage();
	    _curImportImageArray.clear();
	    _curImportFeatureArray.clear();
	}

	/**
	 * Drops the package and empties both lists.
	 */
	private void DisposeImportPackage()
	{
		_curImportPackage = null;
	    _curImportImageArray.clear();
	    _curImportFeatureArray.clear();
	}

	/**
	 * The package must be non-null, which both callers check first. One image becomes the single
	 * image; with two, the larger NMPerPixel is low magnification, so 500 against 250 makes the
	 * first low; three or more assign nothing. The lists are cleared in every case.
	 */
	private void PopulateImportPackageWithImages()
	{
		Logger.Info("Images: " + _curImportImageArray.size());
	    Logger.Info("Features: " + _curImportFeatureArray.size());
	    if ( _curImportImageArray != null && _curImportImageArray.size()>0 )
	    {
	        if ( _curImportImageArray.size()==1 )
	            _curImportPackage.setSingleImage(_curImportImageArray.get(0));
	        else if ( _curImportImageArray.size() == 2 )
	        {
	            // On equal NMPerPixel the second image is taken as low magnification.
	            if ( _curImportImageArray.get(0).NMPerPixel > _curImportImageArray.get(1).NMPerPixel ) {
	                _curImportPackage.setLowMagResultImage(_curImportImageArray.get(0));
	                _curImportPackage.setHighMagResultImage(_curImportImageArray.get(1));
	            }
	            else {
	                _curImportPackage.setLowMagResultImage(_curImportImageArray.get(1));
	                _curImportPackage.setHighMagResultImage(_curImportImageArray.get(0));
	            }

	            if ( _curImportFeatureArray != null ) {
	                // Features are paired only in the two-image case, by exact NMPerPixel
	                // equality, checking the low-magnification image first.
	                for( VideoImage image : _curImportFeatureArray)
	                {
	                    if ( image.NMPerPixel == _curImportPackage.getLowMagImage().NMPerPixel)
	                        _curImportPackage.setLowMagResultFeatureMap( image );
	                    else if ( image.NMPerPixel == _curImportPackage.getHighMagImage().NMPerPixel )
	                        _curImportPackage.setHighMagResultFeatureMap( image );
	                }
	            }
	        }
	    }
	    _curImportImageArray.clear();
	    _curImportFeatureArray.clear();
	}

	@SuppressWarnings({ "unused", "unchecked" })
	private static InterfaceMessage ParseButtonPress(String[] args)
	{
		if ( args.length == 3 ) {
	        int buttonField = Integer.parseInt(args[2]);
	        if ((((buttonField & 0x4) == 0x4) || ((buttonField & 0x8) == 0x8)) || ((buttonField & 0x10000) == 0x10000))
	            return new InterfaceMessage(SmartFiberMessageTypes.CaptureButtonPress, Byte.valueOf((byte)buttonField));
	        else if (((buttonField & 0x1) == 0x1) || ((buttonField & 0x2) == 0x2) || ((buttonField & 0x20000) == 0x20000))
	            return new InterfaceMessage(SmartFiberMessageTypes.MagButtonPress, Byte.valueOf((byte)buttonField));
	    }
		return null;
	}

	private 
	InterfaceMessage ParseOPMFunc(String[] args)
	{
		InterfaceMessage message;
		if (args[1].equalsIgnoreCase("AUTOWAVE") ) {
 			message = new InterfaceMessage( OPMMessageTypes.IsAutoWavelength,
 					SmartFiberMessageConverter.ParseBoolOnOff(args[3]));
		}
 	    else if ( args[1].equalsIgnoreCase("THRESHOLD") ) {
 	    	message = new InterfaceMessage(
 	    			OPMMessageTypes.Threshold, Double.parseDouble(args[3]));
 	    }
 	    else if (args[1].equalsIgnoreCase("WAVESEL")) {
 	        int wavelength = Integer.parseInt(args[3]);
 	        message = new InterfaceMessage(
 	        		OPMMessageTypes.Wavelength, wavelength);
 	    }
 	    else if ( args[1].equalsIgnoreCase("NUMWAVELENGTHS")) {
 	    	message = new InterfaceMessage(
 	    			OPMMessageTypes.NumWavelengths, Integer.parseInt(args[3]));
 	    }
 	    else if ( args[1].equalsIgnoreCase("SETREF") ) {
 	    	message = new InterfaceMessage(
 	    			OPMMessageTypes.SetReference, Double.parseDouble(args[3]));
 	    }
 	    else if (args[1].equalsIgnoreCase("ADDWAVE")) {
 	        int wavelength = Integer.parseInt(args[3]);
 	        // The wavelength is cached only if new; the payload is false only for -1.
 	        if (!_deviceWavelengths.containsKey(wavelength))
 	            _deviceWavelengths.put(wavelength, new StoredWavelength(wavelength));
 	        message = new InterfaceMessage( OPMMessageTypes.AddStoredWavelength,
 	        		wavelength == -1 ? false : true);
 	    }
 	    else if ( args[1].equalsIgnoreCase("DELWAVE")) {
 	        int wavelength = Integer.parseInt(args[3]);
 	        // Removes the cached entry if present; the payload is false only for -1.
 	        if (_deviceWavelengths.containsKey(wavelength))
 	            _deviceWavelengths.remove(wavelength);
 	        message = new InterfaceMessage( OPMMessageTypes.DelStoredWavelength,
 	        		wavelength == -1 ? false : true);
 	    }
		else {
			message = null;
		}
	   return message;
	}

	/**
	 * "-1" gives InternalError, "-2" gives InvalidProfile when storing and FileNotFound otherwise,
	 * and any other text, "0" included, gives Success.
	 */
	private SmartFiberFileStatus ParseProfileStatus(String result, boolean isStoreProfile)
	{
		return result.equals("-1") ? SmartFiberFileStatus.InternalError : (result.equals("-2") ? (isStoreProfile ? SmartFiberFileStatus.InvalidProfile : SmartFiberFileStatus.FileNotFound) : SmartFiberFileStatus.Success);
	}

	@SuppressWarnings("unused")
	private IReadingValues ParseReading(String data)
	{
		// Null or empty text gives null instead of a reading.
		ParsedReadingValue readingValue = null;
	    if ( data != null && data.length() > 0 )
	    	readingValue = new ParsedReadingValue(data);
	    return readingValue;
	}

	private static Double ParseDouble( String value )
	{
		// "-NAN" in any case gives NaN; other text goes to Double.parseDouble, which throws on
		// non-numeric input.
		return value.equalsIgnoreCase("-NAN") ? Double.NaN : Double.parseDouble(value);
	}
	
	/**
	 * Helper class for holding parsed values
	 */
	private class ParsedReadingValue implements IReadingValues
	{
		private double _reading;
	    private int _frequency;
	    /**
	     * _temperature and _isRefMode are never assigned, so their getters return 0.0 and false.
	     */
	    private double _temperature;
	    private double _resistorValue;
	    private int _wavelength;
	    private boolean _isThresholdExceeded;
	    private boolean _isAutoWavelength;
	    private boolean _isRefMode;
	    private ReadingValueType _readingType;
		private PropertyBag _auxInfo;

	    public ParsedReadingValue(String data)
	    {
	    	String[] readingParts = data.split("\\|");
	    	int curField = 0;
	        // "-12.5|270|1000.0|1310|0|ON" gives reading -12.5, frequency 270, resistor 1000.0,
	        // wavelength 1310, skips the fifth field and takes auto-wavelength from the sixth;
	        // fewer than six fields leave everything at its default.
	        if ( readingParts.length >= 6 ) {
	        	_reading = ParseDouble(readingParts[curField++]);
	        	_frequency = ParseInt(readingParts[curField++]);
	        	_resistorValue = ParseDouble(readingParts[curField++]);
	        	_wavelength = ParseInt(readingParts[curField++]);
	            _isThresholdExceeded = false; // reserved
	            curField++; // skip the reserved threshold field
	            _isAutoWavelength = SmartFiberMessageConverter.ParseBoolOnOff(readingParts[curField++]);
	        }
	        // The reading type is Unknown and the bag empty whatever the input held.
	        _readingType = ReadingValueType.Unknown;
	        _auxInfo = new PropertyBag();
	    }
	    
	    private int ParseInt( String Value )
	    {
	    	// A non-integer field throws NumberFormatException, aborting construction.
	    	return Integer.parseInt(Value);
	    }

		@Override
		public int getFrequency() {
			return _frequency;
		}

		@Override
		public boolean getIsAutoWavelength() {
			return _isAutoWavelength;
		}

		@Override
		public boolean getIsRefMode() {
			return _isRefMode;
		}

		@Override
		public boolean getIsThresholdExceeded() {
			return _isThresholdExceeded;
		}

		@Override
		public double getReading() {
			return _reading;
		}

		@Override
		public ReadingValueType getReadingType() {
			return _readingType;
		}

		@Override
		public double getResistorValue() {
			return _resistorValue;
		}

		@Override
		public double getTemperatureValue() {
			return _temperature;
		}

		@Override
		public int getWavelength() {
			return _wavelength;
		}

		@Override
		public PropertyBag getAuxInfo() {
			return _auxInfo;
		}

		@Override
		public boolean getIsWattsMode() {
			// Always false.
			return false;
		}
	}
}
