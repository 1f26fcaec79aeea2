/*
 * Translates between text lines exchanged with the inspection device and typed InterfaceMessage
 * objects, in both directions. processNotification takes a line already split into words, along
 * with the raw text, and picks a branch by the first word. Most branches parse the third word into
 * a value and wrap it with a SmartFiberMessageTypes type; the method returns null when nothing
 * applies. State carries across calls: calibration slots built up from CAL lines are kept per
 * instance and handed over on an ECH CALIBRATIONS_LOAD_COMPLETE reply. A static import package is
 * created on TST STARTED or ECH TEST_STARTED, read from the public static image arrays, and
 * cleared when the TST result line arrives. processInterfaceMessage goes the other way: it maps a
 * message type to a device command word and appends the payload, or builds multi-line command
 * blocks for profiles and calibrations through the addCmd helpers.
 */
package com.daldevex.fit.smartclassfiber;

import android.annotation.SuppressLint;

import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.devices.InterfaceMessage;
import com.daldevex.fit.devices.MessageType;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.fcmobile.profiles.FiberType;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.profiles.InspectionZone;
import com.daldevex.fit.java.lang.StringUtils;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Suppresses Android lint's suggestion to replace the Integer-keyed HashMaps in this class with
 * SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class DolphinMessageProcessor implements IProcessNotification, IProcessInterfaceMessage {
	
	/**
	 * Used for debug tracing of parsed values and of the import package contents. Parse failures
	 * in the battery branches go to printStackTrace instead.
	 */
	protected ILogger _Logger = FCMLog.getLogger("DolphinMessageProcessor");
	
	/**
	 * Maps a new set of Dolphin's key-value pairs for profile
	 */
	private HashMap<String, String> _deviceProfileMap = new HashMap<String, String>();
	
	/**
	 * Maintain a set of calibrations internally
	 */
	private HashMap<Integer, Calibration> _deviceCalibrations = new HashMap<Integer, Calibration>();
	
	
	/**
	 * Store the images and feature map from a TEST message.
	 */
	public static ImportedImagePackage _curImportPackage = null;
	/**
	 * Static, so it is shared by every processor instance. PopulateImportPackageWithImages places
	 * images only when this list holds exactly one or exactly two entries, and tells them apart by
	 * NMPerPixel.
	 */
	public static ArrayList<VideoImage> _curImportImageArray = null;
	/**
	 * Each entry is matched to an image in the package by an NMPerPixel value equal to that
	 * image's. Entries are applied only when two images are present.
	 */
	public static ArrayList<VideoImage> _curImportFeatureArray = null;
	
	/**
	 * Convert SFM fiber types to FCM fiber type
	 */
	private static Map<Integer, FiberType> _FiberTypeConversion = new HashMap<Integer, FiberType>();
	static{
		// Each SFM code is a single bit. This table and _SFMFiberTypeConversion must stay exact
		// inverses, because writing a calibration unboxes the reverse lookup.
		_FiberTypeConversion.put(1, FiberType.Simplex);
		// A code missing from this table, such as a combined mask like 3 (1|2), makes get return
		// null, and that null is what ProcessCalParams passes to setFiberType.
		_FiberTypeConversion.put(2, FiberType.Ribbon);
		_FiberTypeConversion.put(4, FiberType.Jewel);
		_FiberTypeConversion.put(8, FiberType.BallLens);
		_FiberTypeConversion.put(16, FiberType.Custom);
		_FiberTypeConversion.put(32, FiberType.E2000);
		_FiberTypeConversion.put(64, FiberType.FlatLens);
		_FiberTypeConversion.put(128, FiberType.SFP);
	}
	
	/**
	 * Convert FCM fiber types to SFM fiber type
	 */
	private static Map<FiberType, Integer> _SFMFiberTypeConversion = new HashMap<FiberType, Integer>();
	static{
		// Looking up a key absent from this table, including null, returns null.
		// getDeviceCommands(Calibration) calls intValue on that result.
		_SFMFiberTypeConversion.put(FiberType.Simplex, 1);
		_SFMFiberTypeConversion.put(FiberType.Ribbon, 2);
		_SFMFiberTypeConversion.put(FiberType.Jewel, 4);
		_SFMFiberTypeConversion.put(FiberType.BallLens, 8);
		_SFMFiberTypeConversion.put(FiberType.Custom, 16);
		_SFMFiberTypeConversion.put(FiberType.E2000, 32);
		_SFMFiberTypeConversion.put(FiberType.FlatLens, 64);
		_SFMFiberTypeConversion.put(FiberType.SFP, 128);
	}
	
	private static ArrayList<String> _ValidCommands = new ArrayList<String>();
	static {
		_ValidCommands.add("CAL"); //$NON-NLS-N$
		_ValidCommands.add("OPMWAV"); //$NON-NLS-N$
		_ValidCommands.add("OPMFUNC"); //$NON-NLS-N$
		_ValidCommands.add("PROFILE"); //$NON-NLS-N$
		_ValidCommands.add("IMGSTORE"); //$NON-NLS-N$
		_ValidCommands.add("TINY"); //$NON-NLS-N$
		_ValidCommands.add("MFG"); //$NON-NLS-N$
		_ValidCommands.add("SDC"); //$NON-NLS-N$
		_ValidCommands.add("CENTER"); //$NON-NLS-N$
	}
	
	/**
	 * Dispatches on the first word, compared case-insensitively. Most branches read the value from
	 * the third word (index 2); BATTERY, TIMEOUT and MINCENTRATIONUM read other positions.
	 * NumberFormatException from Integer.parseInt or Double.parseDouble propagates to the caller,
	 * except in the BATTERY LEVEL and VOLTS branches, which catch it. Unknown words, unmatched
	 * sub-cases and branches that fall through all return null.
	 */
	@Override
	public InterfaceMessage processNotification(String[] commandWords, String msg) {
		InterfaceMessage message = null;
		
		//reduce to the feasible set
		boolean isValid = commandWords.length >= 3;
 
		// Lines with fewer than three words are dropped here, so every branch can read index 2
		// without overrunning. Branches that need a fourth or fifth word check the length
		// themselves or catch the failure.
		if (!isValid) return null;
		
		boolean isCenterCmd = commandWords[0].equalsIgnoreCase("CENTER");
		// Only a three-word CENTER line carries coordinates, as a comma pair in the third word.
		// For example, "12.5,40.25" gives x 12.5 and y 40.25. Any other count of parts, or of
		// words, falls through to the final return null.
		if (isCenterCmd && commandWords.length == 3) {  // Are the center coordinates being passed?
			String[] xyNumStrings = commandWords[2].split(",");
			if(xyNumStrings.length == 2){
				FiberCenter fiberCenter = new FiberCenter();
				fiberCenter.setXCenter(Double.parseDouble(xyNumStrings[0]));
				fiberCenter.setYCenter(Double.parseDouble(xyNumStrings[1]));
				message = new InterfaceMessage(SmartFiberMessageTypes.FiberCenter, fiberCenter);
				return message;
			}
		} else if (commandWords[0].equalsIgnoreCase("LOWMAGEXPLIVE")) {
			// Rounds to one decimal place: 12.34 becomes 123.4 after scaling, Math.round gives
			// 123, and dividing by 10.0 gives 12.3. Likewise 7.06 becomes 7.1.
			double exposureLive = Math.round(Double.parseDouble(commandWords[2]) * 10) / 10.0;
			message = new InterfaceMessage(SmartFiberMessageTypes.Exposure, exposureLive);
			return message;
		} else if(commandWords[0].equalsIgnoreCase("MAG")) {
			// The string is parsed twice, once for the log and once for the payload. Both calls
			// see the same input.
			_Logger.Debug("DolphinMessageProcessor.Mag: zoomlevel = " + ZoomLevel.fromString(commandWords[2]));
			message = new InterfaceMessage(SmartFiberMessageTypes.Magnification, ZoomLevel.fromString(commandWords[2]));
			return message;
		} else if(commandWords[0].equalsIgnoreCase("OVERLAYMODE")) {
			_Logger.Debug("DolphinMessageProcessor.OverlayMode: overlayMode = " + OverlayMode.fromString(commandWords[2]));
			message = new InterfaceMessage(SmartFiberMessageTypes.OverlayMode, OverlayMode.fromString(commandWords[2]));
			return message;
		} else if(commandWords[0].equalsIgnoreCase("SEL")) {
			return new InterfaceMessage(SmartFiberMessageTypes.SelectCalibration, Integer.parseInt(commandWords[2]));
		} else if(commandWords[0].equalsIgnoreCase("PROFILENAME")) {
			// Recovers the whole name, spaces included, from the raw text rather than from the
			// split words. It finds the first word in msg, searches for the third word starting
			// just past it, and keeps everything from there to the end. For example, msg
			// "PROFILENAME = My Profile A" with words [PROFILENAME, =, My, Profile, A] yields "My
			// Profile A".
			String profileName = msg.substring(msg.indexOf(commandWords[2], msg.indexOf(commandWords[0]) + commandWords[0].length()));
			return new InterfaceMessage(SmartFiberMessageTypes.ProfileName, profileName);
		} else if(commandWords[0].equalsIgnoreCase("VID")) {
			return  new InterfaceMessage(SmartFiberMessageTypes.Video, SmartFiberMessageConverter.ParseBoolOnOff(commandWords[2]));
		} else if(commandWords[0].equalsIgnoreCase("FORCEUSBFS")) {
			return  new InterfaceMessage(SmartFiberMessageTypes.ForceUSBFS, SmartFiberMessageConverter.ParseBoolOnOff(commandWords[2]));
		} else if(commandWords[0].equalsIgnoreCase("USBVIDEOSIZE")) {
			return  new InterfaceMessage(SmartFiberMessageTypes.LiveFrameSize, LiveVideoParameters.fromString(commandWords[2]));
		}  else if(commandWords[0].equalsIgnoreCase("FIBERTRACKING")) {
			return  new InterfaceMessage(SmartFiberMessageTypes.FiberTracking, FiberTracking.fromString(commandWords[2]));
		} else if(commandWords[0].equalsIgnoreCase("ENHANCEUSBCONTRAST")) {
			return  new InterfaceMessage(SmartFiberMessageTypes.EnhanceUSBContrast, ImageContrast.fromString(commandWords[2]));
		} else if(commandWords[0].equalsIgnoreCase("NTSCUMPERPIXEL")) {
			return  new InterfaceMessage(SmartFiberMessageTypes.NTSCMicronsPerPixel, Double.parseDouble(commandWords[2]));
		} else if(commandWords[0].equalsIgnoreCase("NTSCCLADDINGDIAM")) {
			return  new InterfaceMessage(SmartFiberMessageTypes.NTSCCladdingDiameter, Double.parseDouble(commandWords[2]));
		} else if(commandWords[0].equalsIgnoreCase("NTSCFIBERKIND")) {
			return  new InterfaceMessage(SmartFiberMessageTypes.NTSCFiberKind, commandWords[2]);
		} else if(commandWords[0].equalsIgnoreCase("USP")) {
			return  new InterfaceMessage(SmartFiberMessageTypes.Speed, UsbSpeed.fromString(commandWords[2]));
		} else if(commandWords[0].equalsIgnoreCase("FINDCENTERONCAPTURE")) {
			message = new InterfaceMessage(SmartFiberMessageTypes.FindCenterOnCapture, SmartFiberMessageConverter.ParseBoolOnOff(commandWords[2]));
			return message;
		} else if (commandWords[0].equalsIgnoreCase( "SUPPORTSREPEATEDCAPTURE")) {
			// The value word is not read. Receiving this line at all is reported as true.
			return new InterfaceMessage(SmartFiberMessageTypes.SupportsRepeatedCapture, true);
		} else if(commandWords[0].equalsIgnoreCase("SENDFOCUS")) {
			message = new InterfaceMessage(SmartFiberMessageTypes.SendFocus, SmartFiberMessageConverter.ParseBoolOnOff(commandWords[2]));
			return message;
		} else if(commandWords[0].equalsIgnoreCase("YELLOWTHRESHOLD")) {
			return new InterfaceMessage(SmartFiberMessageTypes.YellowThreshold, Integer.parseInt(commandWords[2]));
		} else if(commandWords[0].equalsIgnoreCase("GREENTHRESHOLD")) {
			return new InterfaceMessage(SmartFiberMessageTypes.GreenThreshold, Integer.parseInt(commandWords[2]));
		} else if(commandWords[0].equalsIgnoreCase("STILLIMAGEMAG")) {
			return  new InterfaceMessage(SmartFiberMessageTypes.StillImageCaptureType, StillImageCaptureType.fromString(commandWords[2]));
		} else if(commandWords[0].equalsIgnoreCase("CAPTUREBUTTONMODE")) {
			return  new InterfaceMessage(SmartFiberMessageTypes.CaptureButtonMode, CaptureButtonMode.fromString(commandWords[2]));
		} else if(commandWords[0].equalsIgnoreCase("BTN")) {
			// The third word is read as hexadecimal, with or without a lowercase 0x prefix, which
			// is removed by replace. An uppercase 0X prefix is kept, and parseInt then throws.
			if (commandWords.length == 3) {
				int btnNum;
				if (commandWords[2].startsWith("0x"))
					btnNum = Integer.parseInt(commandWords[2].replace("0x", ""), 16);
				else
					btnNum = Integer.parseInt(commandWords[2], 16);
				// Capture bits are tested before magnification bits, so a mask carrying both, such
				// as 0x5, reports a capture press. The byte cast keeps only the low eight bits:
				// 0x10004 is sent as 4, and 0x10000 alone is sent as 0. A mask with none of these
				// bits falls through to null.
				if ((btnNum & 4) == 4 || (btnNum & 8) == 8 || (btnNum & 0x10000) == 0x10000) {
					message = new InterfaceMessage(SmartFiberMessageTypes.CaptureButtonPress, (byte)btnNum);
					return message;
				}
				else if ((btnNum & 1) == 1 || (btnNum & 2) == 2  || (btnNum & 0x20000) == 0x20000) {
					message = new InterfaceMessage(SmartFiberMessageTypes.MagButtonPress, (byte)btnNum);
					return message;
				}
			}
		}  else if(commandWords[0].equalsIgnoreCase("PNX")) {
			// Pan offsets must be decimal integers. A non-numeric word throws
			// NumberFormatException out of this method.
			return new InterfaceMessage(SmartFiberMessageTypes.PanX, Integer.parseInt(commandWords[2]));
		} else if(commandWords[0].equalsIgnoreCase("PNY")) {
			return new InterfaceMessage(SmartFiberMessageTypes.PanY, Integer.parseInt(commandWords[2]));
		} else if(commandWords[0].equalsIgnoreCase("UMPERPIXEL")) {
			return  new InterfaceMessage(SmartFiberMessageTypes.UMPerPixel, Double.parseDouble(commandWords[2]));
		} else if(commandWords[0].equalsIgnoreCase("ECH")) {
			// Echo reply from the device
			return ProcessEchoCommand(commandWords);
		} else if (commandWords[0].equalsIgnoreCase("CLADDINGDIAM")) {
			message = new InterfaceMessage(SmartFiberMessageTypes.CladdingDiameter, Double.parseDouble(commandWords[2]));
			return message;
		} else if (commandWords[0].equalsIgnoreCase("COREDIAM")) {
			message = new InterfaceMessage(SmartFiberMessageTypes.CoreDiameter, Double.parseDouble(commandWords[2]));
			return message;
		} else if (commandWords[0].equalsIgnoreCase("FIBERKIND")) {
			message = new InterfaceMessage(SmartFiberMessageTypes.FiberKind, commandWords[2]);
			return message;
		} else if (commandWords[0].equalsIgnoreCase("CAL")) {
			// ProcessCalParams updates the stored slot first. Any CAL line for a slot whose stored
			// calibration then reads inactive yields MarkCalibrationInactive, not only the ACTIVE
			// OFF line itself. Every other CAL line returns null.
			Calibration curCal = ProcessCalParams(commandWords);
			if(curCal != null && !curCal.getMetaData().getIsActive()) {
				message = new InterfaceMessage(SmartFiberMessageTypes.MarkCalibrationInactive, true);				
				return message;
			}
		} else if (commandWords[0].equalsIgnoreCase("TST")) {
			if(commandWords.length > 2) {
				if(commandWords[2].equalsIgnoreCase("STARTED")) {
					// Setup facilities to collect the images sent back from Dolphin
					InitImportPackage();
					// The Character type as a parameter only signifies we received this message
					message = new InterfaceMessage(SmartFiberMessageTypes.TestStarted, new Character('a'));
					return message;
				} else {
					// The images must be placed before the message is built, and the static fields
					// are cleared only afterwards. The message therefore keeps its reference to
					// the package while the shared fields are reset. This path needs an earlier
					// TST STARTED or ECH TEST_STARTED; without one, _curImportPackage is null and
					// setTestErrorCode throws.
					PopulateImportPackageWithImages();
					_curImportPackage.setTestErrorCode(Integer.parseInt(commandWords[2]));
					message = new InterfaceMessage(SmartFiberMessageTypes.TestFinished, _curImportPackage);
					DisposeImportPackage();
					return message;
				}
			}
		} else if (commandWords[0].equalsIgnoreCase("CAP")) {
			// Only STARTED produces a message. Any other CAP result falls through to null.
			if(commandWords[2].equalsIgnoreCase("STARTED")) {
				// The Character type as a parameter only signifies we received this message
				message = new InterfaceMessage(SmartFiberMessageTypes.CaptureStarted, new Character('b'));
				return message;
			}
		} else if (commandWords[0].equalsIgnoreCase("SAVE")) {
			if(commandWords.length > 2) {
				if(commandWords[2].equalsIgnoreCase("STARTED")) {
					// The Character type as a parameter only signifies we received this message
					return new InterfaceMessage(SmartFiberMessageTypes.SaveStarted, new Character('d'));
				} else {   				
					// Save results are decoded with the same result-code enum that AUTOFOCUS uses.
					// A non-numeric word throws NumberFormatException.
					AutoFocusResultCode saveResultCode = AutoFocusResultCode.fromInteger(Integer.parseInt(commandWords[2]));
					return new InterfaceMessage(SmartFiberMessageTypes.SaveFinished, saveResultCode);
				}
			}
		} else if (commandWords[0].equalsIgnoreCase("AUTOFOCUS")) {
			if(commandWords.length > 2) {
				if(commandWords[2].equalsIgnoreCase("STARTED")) {
					// The Character type as a parameter only signifies we received this message
					return new InterfaceMessage(SmartFiberMessageTypes.AutoFocusStarted, new Character('c'));
				}
				else if (commandWords[2].equalsIgnoreCase("COMPLETE")) {
					// ignore the complete message 
					return null;
				} else {
					// Anything other than STARTED or COMPLETE is taken as a numeric result code.
					AutoFocusResultCode autoFocusResultCode = AutoFocusResultCode.fromInteger(Integer.parseInt(commandWords[2]));
					return new InterfaceMessage(SmartFiberMessageTypes.AutoFocusFinished, autoFocusResultCode);
				}
			}
		} else if (commandWords[0].equalsIgnoreCase("MINCENTRATIONUM")) {
			// The value comes from the second word here, not the third.
			return new InterfaceMessage(SmartFiberMessageTypes.MinCentrationUM, Integer.parseInt(commandWords[1]));
		} else if (commandWords[0].equalsIgnoreCase("SAVE")) {
			if(commandWords[2].equalsIgnoreCase("STARTED")) {
				return new InterfaceMessage(SmartFiberMessageTypes.SaveStarted);
			} else if(commandWords[2].equalsIgnoreCase("0") || commandWords[2].equalsIgnoreCase("1")) {
				return new InterfaceMessage(SmartFiberMessageTypes.SaveFinished);
			} else if(commandWords[2].equalsIgnoreCase("BUTTONPRESSED")) {
				return new InterfaceMessage(SmartFiberMessageTypes.SaveButtonPressed);
			}
		} else if(commandWords[0].equalsIgnoreCase("POWER")) { 
				return new InterfaceMessage(SmartFiberMessageTypes.Power);
		} else if(commandWords[0].equalsIgnoreCase("SHOWCENTERINGLIMIT")) {  
			// Only ON, in any case, gives true; every other word gives false.
			return new InterfaceMessage(SmartFiberMessageTypes.ShowCenteringLimit, commandWords[2].equalsIgnoreCase("ON"));
		} else if (commandWords[0].equalsIgnoreCase("USBSTATUS")) {
			// The array always has two slots. Both stay null unless the line has at least four
			// words, and then each holds whatever HardwareID.tryParse returns.
			HardwareID[] hardwareIDs = new HardwareID[2];
			if (commandWords.length >= 4) { // Both hardware IDs are present
				hardwareIDs[0] = HardwareID.tryParse(commandWords[2]);
				hardwareIDs[1] = HardwareID.tryParse(commandWords[3]);
			}			
			return new InterfaceMessage(SmartFiberMessageTypes.USBStatus, hardwareIDs);
		} else if(commandWords[0].equalsIgnoreCase("BATTERY")) {
			// The subcommand sits in the second word and the value in the fourth, for example
			// "BATTERY LEVEL = 80" gives 80. For LEVEL and VOLTS, both a missing fourth word and a
			// parse failure are caught and printed, and the line then falls through to null.
			if(commandWords.length > 1) {
				if(commandWords[1].equalsIgnoreCase("LEVEL")) {
					try{
						int batLvl = Integer.parseInt(commandWords[3]);
						return new InterfaceMessage(SmartFiberMessageTypes.BatteryLevel, batLvl);
					}catch(Exception e){
						e.printStackTrace();
					}
				} else if(commandWords[1].equalsIgnoreCase("VOLTS")) {
					try{
						double volts = Double.parseDouble(commandWords[3]);
						return new InterfaceMessage(SmartFiberMessageTypes.BatteryLevelVolts, volts);
					}catch(Exception e){
						e.printStackTrace();
					}
				} else if(commandWords[1].equalsIgnoreCase("CHARGESTATE")) {
					if (commandWords.length > 3) {
						// Slashes are removed before the enum lookup, so "A/B" is looked up as
						// "AB".
						BatteryChargeState chargeState = BatteryChargeState.fromString(commandWords[3].replace("/", ""));
						return new InterfaceMessage(SmartFiberMessageTypes.BatteryChargeState, chargeState);
					}
				} else if(commandWords[1].equalsIgnoreCase("HEALTH")) {
					if (commandWords.length > 3) {
						// Slashes and underscores are both removed, so "A_B/C" is looked up as
						// "ABC".
						BatteryHealth batteryHealth = BatteryHealth.fromString(commandWords[3].replace("/", "").replace("_", ""));
						return new InterfaceMessage(SmartFiberMessageTypes.BatteryHealth, batteryHealth);
					}
				}
			}
		} else if(commandWords[0].equalsIgnoreCase("TIMEOUT")) { // Auto off/Screen Saver
			// Needs five words. The second word, 0 or 1, and the third word, AUTOOFF or
			// SCREENSAVER, choose one of four types, and the fifth word is the time. For example,
			// "TIMEOUT 1 SCREENSAVER = 5" gives Screensaver_OnPower. The time is parsed before the
			// type is known, so an unrecognised pair still parses it and then returns null.
			if(commandWords.length > 4) {
				AutoOffTime autoOffTime = AutoOffTime.fromString(commandWords[4]);
				String temp = commandWords[1] + " " + commandWords[2];
				MessageType msgType;
				if(temp.equalsIgnoreCase("0 AUTOOFF")) {
					msgType = SmartFiberMessageTypes.AutoOff_OnBattery;
				} else if(temp.equalsIgnoreCase("1 AUTOOFF")) {
					msgType = SmartFiberMessageTypes.AutoOff_OnPower;
				} else if(temp.equalsIgnoreCase("0 SCREENSAVER")) {
					msgType = SmartFiberMessageTypes.Screensaver_OnBattery;
				} else if(temp.equalsIgnoreCase("1 SCREENSAVER")) {
					msgType = SmartFiberMessageTypes.Screensaver_OnPower;
				} else {
					return null;
				}
				return new InterfaceMessage(msgType, autoOffTime);
			}
		} else if (commandWords[0].equalsIgnoreCase( "USERINFO")) {
			// The condition uses case-sensitive equals. The payload is the third word itself,
			// which that condition fixes to "VALUE".
			if ((commandWords.length > 2) && "VALUE".equals(commandWords[2])) {
				return new InterfaceMessage(SmartFiberMessageTypes.UserInfoFieldValue, commandWords[2]);
			}
		} else if (commandWords[0].equalsIgnoreCase( "OPMCXNSTATUS")) {
			// Only "true", in any case, counts as connected.
			boolean isOPMConnected = commandWords[2].equalsIgnoreCase("true"); 
			return new InterfaceMessage(SmartFiberMessageTypes.IsOPMConnected, isOPMConnected);
		}
        else if  (commandWords[0].equalsIgnoreCase( "AFCOUNT")){
        	int msgVal=Integer.parseInt(commandWords[2]) ;
			return new InterfaceMessage(SmartFiberMessageTypes.AutoFocusCount, msgVal);
		}
        else if (commandWords[0].equalsIgnoreCase( "STEPCOUNT")) {
			// The step count is parsed as a long, unlike the int used for AFCOUNT.
			long msgVal=Long.parseLong(commandWords[2]);
			return new InterfaceMessage(SmartFiberMessageTypes.FocusMotorStepCount, msgVal);
        }
        else if (commandWords[0].equalsIgnoreCase( "PassFail")) {
			// The first word is matched case-insensitively, as elsewhere. Only "enabled", in any
			// case, gives true; the same rule holds for FCMobile and USBVideo below.
			boolean msgVal=commandWords[2].equalsIgnoreCase("enabled");
					        return new InterfaceMessage(SmartFiberMessageTypes.PassFailEnabled, msgVal);
        }
        else if (commandWords[0].equalsIgnoreCase( "FCMobile")) {
			boolean msgVal=commandWords[2].equalsIgnoreCase("enabled");
					return new InterfaceMessage(SmartFiberMessageTypes.FCMobileEnabled, msgVal);
        }       
        else if (commandWords[0].equalsIgnoreCase( "USBVideo")) {
			boolean msgVal=commandWords[2].equalsIgnoreCase("enabled");
					return new InterfaceMessage(SmartFiberMessageTypes.DigitalVideoEnabled, msgVal);
        } 
        else if (commandWords[0].equalsIgnoreCase( "IDL")) {
					return new InterfaceMessage(SmartFiberMessageTypes.Idle, (SmartFiberMessageConverter.ParseBoolOnOff(commandWords[2])));
        }        
        
		// Reached by unknown command words and by every branch above that does not return.
		return null;
	}

	
	/**
	 * Handle an ECHO command
	 * @param commandWords The message parts
	 * @return The interface message (or null if no message)
	 */
	protected InterfaceMessage ProcessEchoCommand(String[] commandWords) {
		// TEST_STARTED resets the static import package and also reports a plain Echo carrying the
		// same text. CALIBRATIONS_LOAD_COMPLETE filters and hands over the accumulated slots.
		// CALIBRATION_SAVE_COMPLETE reports true. Every other word is echoed back unchanged.
		InterfaceMessage retVal = null;
		if(commandWords[2].equalsIgnoreCase("TEST_STARTED")) {
			// Setup facilities to collect the images sent back from Dolphin
			InitImportPackage();
			retVal = new InterfaceMessage(SmartFiberMessageTypes.Echo, commandWords[2]);
		} else if(commandWords[2].equalsIgnoreCase("CALIBRATIONS_LOAD_COMPLETE")) {
			// Collect invalid calibrations
			ArrayList<Calibration> invalidCalibrations = new ArrayList<Calibration>();
			// Remove any invalid entries that we have loaded
			for(Calibration curCal : _deviceCalibrations.values()) {
				// A calibration counts as invalid when its name is empty according to
				// StringUtils.isEmpty, or exactly "(No Name)". The inactive flag set here matters
				// only for those objects, which are removed from the map below. The microscope
				// name is set on every calibration, removed ones included.
				if(StringUtils.isEmpty(curCal.getName()) || StringUtils.equals(curCal.getName(), "(No Name)")) {
					curCal.getMetaData().setIsActive(false);
					invalidCalibrations.add(curCal);
				}
				// Preset the microscope name in the meta data to Digital FBP 2000
				curCal.getMetaData().setMicroscopeName("Digital FBP Model 2000");
			}
			// Remove the invalid cals from the map
			for(Calibration curCal : invalidCalibrations) {
				// Removal happens in a second pass because removing from the map while the loop
				// above iterates over it would raise ConcurrentModificationException. Removing
				// through the values() view drops one mapping whose value equals curCal.
				_deviceCalibrations.values().remove(curCal);
			}
			// Send back a list containing all calibrations recieved
			retVal = new InterfaceMessage(SmartFiberMessageTypes.EchoLoadCalibrationsComplete, new ArrayList<Calibration>(_deviceCalibrations.values()));
		} else if(commandWords[2].equalsIgnoreCase("CALIBRATION_SAVE_COMPLETE")) {			
			// Allow watcher for cal save to know that no errors were encountered			
			InterfaceMessage message = new InterfaceMessage(SmartFiberMessageTypes.EchoSaveCalibrationComplete, true);
			retVal = message;
		} else {
			// Return the generic echo
			retVal = new InterfaceMessage(SmartFiberMessageTypes.Echo, commandWords[2]);
		}
		return retVal;
	}
	
	/**
	 * Parses PROFILE replies, with the subcommand in the second word and the result or value in
	 * the fourth. GET with result "0" returns null. Subcommands other than GET, SAVEUPL, DEL,
	 * COUNT and APPLY are stored as profile key/value pairs in _deviceProfileMap and return null.
	 */
	@SuppressWarnings("unused")
	private InterfaceMessage ParseProfileCommands(String[] commandWords) {
		InterfaceMessage retVal = null;
		
		_Logger.Debug("DolphinMessageProcessor.ParseProfileCommands: args[0] = " + commandWords[0]);
		if(commandWords[1].equalsIgnoreCase("GET")) {
			if(!commandWords[3].equals("0")) {
				SmartFiberFile fileInfo = new SmartFiberFile();
				fileInfo.setStatus(ParseProfileStatus(commandWords[3], false));
				_Logger.Debug("DolphinMessageProcessor.ParseProfileCommands: ProfileGet: fileInfo = " + fileInfo.toString());
				retVal = new InterfaceMessage(SmartFiberMessageTypes.ProfileGet, fileInfo);
			}
		} else if(commandWords[1].equalsIgnoreCase("SAVEUPL")) {
			StoreFileStatus storeStatus = new StoreFileStatus();
			// Can't accept the args as we might think since there is an 
			// embedded comma in the response
			storeStatus.setStatus(ParseProfileStatus(commandWords[3].replace(",", new String()), true));
			// The handle is taken only on success, only for lines of seven or more words, and only
			// when the fifth word is HANDLE; it is the seventh word.
			if((storeStatus.getStatus() == SmartFiberFileStatus.Success) && (commandWords.length >= 7)) {
				// The true profile handle for the uploaded file
				if(commandWords[4].equalsIgnoreCase("HANDLE")) {
					storeStatus.setHandle(commandWords[6]);
				}
			}
			_Logger.Debug("DolphinMessageProcessor.ParseProfileCommands: ProfilePut: storeStatus = " + storeStatus.toString());
			retVal = new InterfaceMessage(SmartFiberMessageTypes.ProfilePut, storeStatus);
		} else if(commandWords[1].equalsIgnoreCase("DEL")) {
			SmartFiberFileStatus delStatus = ParseProfileStatus(commandWords[3], false);
			_Logger.Debug("DolphinMessageProcessor.ParseProfileCommands: ProfilePut: delStatus = " + delStatus.toString());
			retVal = new InterfaceMessage(SmartFiberMessageTypes.ProfileDelete, delStatus);
		} else if(commandWords[1].equalsIgnoreCase("COUNT")) {
			_Logger.Debug("DolphinMessageProcessor.ParseProfileCommands: ProfileCount: count = " + Integer.parseInt(commandWords[3]));
			retVal = new InterfaceMessage(SmartFiberMessageTypes.ProfileCount, Integer.parseInt(commandWords[3]));
		} else if(commandWords[1].equalsIgnoreCase("APPLY")) {
			String profileHandle = commandWords[3];
			_Logger.Debug("DolphinMessageProcessor.ParseProfileCommands: AppliedProfile: profileHandle = " + profileHandle);
			retVal = new InterfaceMessage(SmartFiberMessageTypes.AppliedProfile, profileHandle);
		} else {
			_Logger.Debug("DolphinMessageProcessor.ParseProfileCommands: key = " + commandWords[1].replace("\"", "").trim() + ", value = " + commandWords[3]);
			// The key is stored without double quotes and surrounding spaces, so "\"Name\" " is
			// stored as Name. A repeated key overwrites the earlier value.
			_deviceProfileMap.put(commandWords[1].replace("\"", "").trim(), commandWords[3]);
		}
		return retVal;
	}
	
	/**
	 * "-1" maps to InternalError. "-2" maps to InvalidProfile for stores and to FileNotFound
	 * otherwise. Every other code, including "0" and non-numeric text, maps to Success.
	 */
	private SmartFiberFileStatus ParseProfileStatus(String resultCode, boolean isStoreProfile) {
		SmartFiberFileStatus profileStatus = SmartFiberFileStatus.Success;
		if(resultCode.equalsIgnoreCase("-1")) {
			profileStatus = SmartFiberFileStatus.InternalError;
		} else if(resultCode.equalsIgnoreCase("-2")) {
			if(isStoreProfile) {
				profileStatus = SmartFiberFileStatus.InvalidProfile;
			} else {
				profileStatus = SmartFiberFileStatus.FileNotFound;
			}
		}
		return profileStatus;
	}
	
	/**
	 * Initialize objects associated with the import package object
	 */
	private void InitImportPackage() {
		// Replaces any package already in progress, so images gathered for an unfinished earlier
		// test are dropped. The fields are static and shared across all instances.
		_curImportPackage = new ImportedImagePackage();
		_curImportImageArray = new ArrayList<VideoImage>();
		_curImportFeatureArray = new ArrayList<VideoImage>();
	}
	
	/**
	 * Dispose objects associated with the import package object
	 */
	private void DisposeImportPackage() {
		// After this, a TST result line that arrives without a new start finds a null package.
		_curImportPackage = null;
		_curImportImageArray = null;
		_curImportFeatureArray = null;
	}
	
	/**
	 * Places the hi and low images and feature map in the associated fields of _curImportPackage
	 */
	private void PopulateImportPackageWithImages() {
		// One image is stored as the single image. Two images are ordered by NMPerPixel; three or
		// more are only logged and none is placed.
		if(_curImportImageArray != null && _curImportImageArray.size() > 0) {
			_Logger.Debug("DolphinMessageProcessor.PopulateImportPackageWithImages: _curImportImageArray.size = " + _curImportImageArray.size());
			if(_curImportImageArray.size() == 1) {
				_curImportPackage.setSingleImage(_curImportImageArray.get(0));
			} else if(_curImportImageArray.size() == 2) {
				// More nanometres per pixel means lower magnification. For example, 500 against
				// 250 makes the first image the low-mag one. Equal values take the else branch,
				// which makes the second image the low-mag one.
				if(_curImportImageArray.get(0).NMPerPixel > _curImportImageArray.get(1).NMPerPixel) {
					// First image has lower magnification
					_curImportPackage.setLowMagResultImage(_curImportImageArray.get(0));
					_curImportPackage.setHighMagResultImage(_curImportImageArray.get(1));
				} else {
					_curImportPackage.setLowMagResultImage(_curImportImageArray.get(1));
					_curImportPackage.setHighMagResultImage(_curImportImageArray.get(0));
				}
				
				// Now apply the feature mapping to each image in the import package
				if(_curImportFeatureArray != null) {
					_Logger.Debug("DolphinMessageProcessor.PopulateImportPackageWithImages: _curImportFeatureArray.size = " + _curImportFeatureArray.size());
					// A feature map is matched by exact equality of NMPerPixel. A map whose value
					// equals both images' values is set on both, and a later matching map replaces
					// an earlier one.
					for(int i=0; i < _curImportFeatureArray.size(); i++) {
						VideoImage featureMap = _curImportFeatureArray.get(i);
						if(featureMap.NMPerPixel == _curImportPackage.getLowMagImage().NMPerPixel) {
							_curImportPackage.setLowMagResultFeatureMap(featureMap);
						}
						if(featureMap.NMPerPixel == _curImportPackage.getHighMagImage().NMPerPixel) {
							_curImportPackage.setHighMagResultFeatureMap(featureMap);
						}
					}
				} else {
					_Logger.Debug("DolphinMessageProcessor.PopulateImportPackageWithImages: _curImportFeatureArray = " + (_curImportFeatureArray == null ? "null" : _curImportFeatureArray.toString()));
				}
			}
		} else {
			_Logger.Debug("DolphinMessageProcessor.PopulateImportPackageWithImages: _curImportImageArray = " + (_curImportImageArray == null ? "null" : _curImportImageArray.toString()));
		}
	}
	
	/**
	 * Interpret supported calibration parameters
	 * @param args The parsed parameters from the incoming message
	 * @return The calibration that was affected
	 */
	private Calibration ProcessCalParams(String[] args) {
		// Needs at least five words: CAL, slot, property, a fourth word that is not read, and the
		// value. For example, "CAL 3 UMPERPIXEL = 0.85" sets slot 3 to 0.85 microns per pixel. A
		// slot is created the first time it is seen, even for an unrecognised property, and is
		// then returned unchanged. Shorter lines return null.
		Calibration curCal = null;
		if(args.length >= 5) {
			// A non-numeric slot throws NumberFormatException out of processNotification.
			int slot = Integer.parseInt(args[1]);
			if(!_deviceCalibrations.containsKey(slot)) {
				// Add the cal
				_deviceCalibrations.put(slot, new Calibration());
			}
			curCal = _deviceCalibrations.get(slot);
			String value = args[4];
			if(args[2].equalsIgnoreCase("ACTIVE")) {
				// Only ON, in any case, marks the slot active.
				curCal.getMetaData().setIsActive(value.equalsIgnoreCase("ON"));
			} else if(args[2].equalsIgnoreCase("UMPERPIXEL")) {
				curCal.setMicronsPerPixel(Double.parseDouble(value));
			} else if(args[2].equalsIgnoreCase("LOWMAGEXPLIVE")) {
				curCal.setLowMagExposureLive(Double.parseDouble(value));
			} else if(args[2].equalsIgnoreCase("LOWMAGEXPSTILL")) {
				curCal.setLowMagExposureStill(Double.parseDouble(value));
			} else if(args[2].equalsIgnoreCase("HIGHMAGEXPLIVE")) {
				curCal.setHighMagExposureLive(Double.parseDouble(value));
			} else if(args[2].equalsIgnoreCase("HIGHMAGEXPSTILL")) {
				curCal.setHighMagExposureStill(Double.parseDouble(value));
			} else if(args[2].equalsIgnoreCase("NAME")) {
				String fullName = value;
				// Words from the fifth onward are joined with single spaces, so "CAL 2 NAME = SC
				// UPC" gives the name "SC UPC".
				for(int i = 5; i < args.length; i++) fullName += " " + args[i];
				curCal.setName(fullName);
			} else if(args[2].equalsIgnoreCase("SORTINDEX")) {
				curCal.getMetaData().setSortIndex(Integer.parseInt(value));
			}
			else if(args[2].equalsIgnoreCase("FIBERKINDS")) {
				// FIBERKINDS, FIBERKIND and SUPPORTEDFIBERS all set the same fiber type from a
				// single-bit code through _FiberTypeConversion.
				curCal.getMetaData().setFiberType(_FiberTypeConversion.get(Integer.parseInt(value)));
			} else if(args[2].equalsIgnoreCase("FIBERKIND")) {
				curCal.getMetaData().setFiberType(_FiberTypeConversion.get(Integer.parseInt(value)));
			} else if(args[2].equalsIgnoreCase("SUPPORTEDFIBERS")) {
				curCal.getMetaData().setFiberType(_FiberTypeConversion.get(Integer.parseInt(value)));
			}  else if(args[2].equalsIgnoreCase("MINFOCUS")) {
				curCal.setMinRawFocus(Double.parseDouble(value));
			} else if(args[2].equalsIgnoreCase("NOMINALFOCUS")) {
				curCal.setNominalRawFocus(Double.parseDouble(value));
			}

		}
		return curCal;
	}

	
	/**
	 * Handle sending of interface message to device 
	 */
	@Override
	public String processInterfaceMessage(InterfaceMessage msg) {
		// The message type is first mapped to a name with getNamesMap, and that name to a device
		// command word with getDeviceCommandMap; a miss in either returns null. With a payload, a
		// type-specific branch appends it to the command. Without a payload, or when no branch
		// returns, the bare command is kept only for the types listed at the end and is otherwise
		// replaced by null.
		String deviceCommandStr = null;
		String cmdStr = SmartFiberMessageTypes.getNamesMap().get(msg.getMessageType());
		if(cmdStr == null) return deviceCommandStr;
		deviceCommandStr = SmartFiberCommands.getDeviceCommandMap().get(cmdStr);
		if(deviceCommandStr == null) return deviceCommandStr;

		MessageType msgType = (MessageType) msg.getMessageType();
		if(msg.getData() != null) {
			if(msgType == SmartFiberMessageTypes.ForceUSBFS ||
					msgType == SmartFiberMessageTypes.FindCenterOnCapture ||
					msgType == SmartFiberMessageTypes.Video ||
					msgType == SmartFiberMessageTypes.SendFocus ||
					msgType == SmartFiberMessageTypes.Idle) {
				// The payload must be a Boolean, or the cast throws ClassCastException. It is
				// appended as the text of BoolOnOff.ON or BoolOnOff.OFF.
				deviceCommandStr += " " + (((Boolean)msg.getData()).booleanValue() ? BoolOnOff.ON : BoolOnOff.OFF);
				return deviceCommandStr;
			} else if(msgType == SmartFiberMessageTypes.Speed || 
					msgType == SmartFiberMessageTypes.EnhanceUSBContrast ||
					msgType == SmartFiberMessageTypes.FiberTracking ||
					msgType == SmartFiberMessageTypes.LiveFrameSize ||
					msgType == SmartFiberMessageTypes.Exposure ||
					msgType == SmartFiberMessageTypes.Magnification ||
					msgType == SmartFiberMessageTypes.NTSCMicronsPerPixel ||
					msgType == SmartFiberMessageTypes.NTSCFiberKind ||
					msgType == SmartFiberMessageTypes.NTSCCladdingDiameter ||
					msgType == SmartFiberMessageTypes.StillImageCaptureType ||
					msgType == SmartFiberMessageTypes.CaptureButtonMode ||
					msgType == SmartFiberMessageTypes.PanX ||
					msgType == SmartFiberMessageTypes.PanY  ||
					msgType == SmartFiberMessageTypes.SelectCalibration ||
					msgType == SmartFiberMessageTypes.UpdateCalibrationParameter ||
					msgType == SmartFiberMessageTypes.EchoLoadCalibrationsComplete ||
					msgType == SmartFiberMessageTypes.EchoSaveCalibrationComplete ||
					msgType == SmartFiberMessageTypes.FiberKind ||
					msgType == SmartFiberMessageTypes.CladdingDiameter ||
					msgType == SmartFiberMessageTypes.CoreDiameter ||
					msgType == SmartFiberMessageTypes.AdHocCommand ||
					msgType == SmartFiberMessageTypes.FiberCenter ||
					msgType == SmartFiberMessageTypes.FindCenterOnCapture ||
					msgType == SmartFiberMessageTypes.MinAnalysisDiameter) { 

				// The payload's toString is appended after one space. For example, an Integer 3
				// for SelectCalibration gives "<command> 3". Enum payloads therefore depend on how
				// their toString renders.
				deviceCommandStr += " " + msg.getData().toString();
				return deviceCommandStr;
			} else if(msgType == SmartFiberMessageTypes.OverlayMode) {
				// Modes other than Rings and RingsAndTable are sent as NONE. A payload that is not
				// an OverlayMode skips this branch and reaches the final check, which does not
				// list OverlayMode, so the result is null.
				if(msg.getData() instanceof OverlayMode) {
					String overlayModeStr = "NONE";
					if(((OverlayMode)msg.getData()) == OverlayMode.Rings) {
						overlayModeStr = "RINGS";
					} else if(((OverlayMode)msg.getData()) == OverlayMode.RingsAndTable) {
						overlayModeStr = "RINGS+TABLE";
					}
					deviceCommandStr += " " + overlayModeStr;
					return deviceCommandStr;
				}
			} else if(msgType == SmartFiberMessageTypes.StillImageAck) {
				// The payload must be a Byte, which is unboxed here. The byte is widened to a
				// char, so 65 is sent as "A".
				byte imageChar = (byte)msg.getData();
				deviceCommandStr += " " + (char)imageChar;
				return deviceCommandStr;
			} else if(msgType == SmartFiberMessageTypes.EnablePassFail ||
					  msgType == SmartFiberMessageTypes.EnableFCMobile ||
					  msgType == SmartFiberMessageTypes.EnableDigitalVideo) {
				String value = msg.getData().toString().trim();
				// A 0x prefix is added when missing, so "1F" is sent as "0x1F" and "0x1F" is sent
				// unchanged. Only a lowercase prefix is detected.
				deviceCommandStr += " " + ((value.startsWith("0x"))?"":"0x") + value;
				return deviceCommandStr;
			} else if(msgType == SmartFiberMessageTypes.ProfileSet) {
				// One device command per line
				deviceCommandStr = StringUtils.join(getDeviceCommands((InspectionProfile)msg.getData()).toArray(), '\n') + '\n';
				return deviceCommandStr;
			} else if(msgType == SmartFiberMessageTypes.CalibrationSave) {
				// One device command per line
				deviceCommandStr = StringUtils.join(getDeviceCommands((Calibration)msg.getData()).toArray(), '\n') + '\n';
				return deviceCommandStr;
			} else if(msgType == SmartFiberMessageTypes.MarkCalibrationInactive) {
				// Mark the calibration (index given by data) inactive
				deviceCommandStr += " " + msg.getData().toString() + " ACTIVE OFF";
				return deviceCommandStr;
			} else if(msgType == SmartFiberMessageTypes.AutoOff_OnBattery ||
					  msgType == SmartFiberMessageTypes.AutoOff_OnPower ||
					  msgType == SmartFiberMessageTypes.Screensaver_OnBattery ||
					  msgType == SmartFiberMessageTypes.Screensaver_OnPower) {
				// The payload's toString is appended. processNotification builds an AutoOffTime as
				// this payload for these types.
				deviceCommandStr += " " + msg.getData().toString();
				return deviceCommandStr;
			}
		}
		// Types in this list are valid as bare commands, so the empty branch keeps the looked-up
		// command word unchanged.
		if(msgType == SmartFiberMessageTypes.Speed || 
				msgType == SmartFiberMessageTypes.NTSCMicronsPerPixel ||
				msgType == SmartFiberMessageTypes.NTSCFiberKind ||
				msgType == SmartFiberMessageTypes.NTSCCladdingDiameter ||
				msgType == SmartFiberMessageTypes.PanX ||
				msgType == SmartFiberMessageTypes.PanY  ||
				msgType == SmartFiberMessageTypes.FiberTracking ||
				msgType == SmartFiberMessageTypes.SupportsRepeatedCapture ||
				msgType == SmartFiberMessageTypes.Calibrations ||
				msgType == SmartFiberMessageTypes.TestFiber ||
				msgType == SmartFiberMessageTypes.CaptureButtonMode ||
				msgType == SmartFiberMessageTypes.PassFailEnabled ||
				msgType == SmartFiberMessageTypes.FCMobileEnabled ||
				msgType == SmartFiberMessageTypes.DigitalVideoEnabled ||
				msgType == SmartFiberMessageTypes.Idle ||
				msgType == SmartFiberMessageTypes.AutoFocus ||
				msgType == SmartFiberMessageTypes.Capture ||
				msgType == SmartFiberMessageTypes.FindCenterOnCapture ||
				msgType == SmartFiberMessageTypes.Reset ||
				msgType == SmartFiberMessageTypes.StillImageAck ||
				msgType == SmartFiberMessageTypes.Power ||
				msgType == SmartFiberMessageTypes.BatteryLevel ||
				msgType == SmartFiberMessageTypes.BatteryLevelVolts ||
				msgType == SmartFiberMessageTypes.AutoOff_OnBattery ||
				msgType == SmartFiberMessageTypes.AutoOff_OnPower ||
				msgType == SmartFiberMessageTypes.Screensaver_OnBattery ||
				msgType == SmartFiberMessageTypes.Screensaver_OnPower ||
				msgType == SmartFiberMessageTypes.UserInfoFieldValue ||
				msgType == SmartFiberMessageTypes.AppState ||
				msgType == SmartFiberMessageTypes.IsOPMConnected ||
				msgType == SmartFiberMessageTypes.BatteryChargeState ||
				msgType == SmartFiberMessageTypes.BatteryHealth ||
				msgType == SmartFiberMessageTypes.USBStatus) { // items that just need the command
		} else {
			deviceCommandStr = null; // Just unknown command so just send nothing
		}
		return deviceCommandStr;
	}
	
	/**
	 * Get the device commands from a profile as key/value pairs.
	 * @param profile The inspection profile
	 * @return List of device commands
	 */
	@SuppressLint("DefaultLocale") 
	public static ArrayList<DolphinCommand> getDeviceMapCommands(InspectionProfile profile) {
		// Produces key/value pairs for the same profile fields that
		// getDeviceCommands(InspectionProfile) writes as full lines, with each key in upper case.
		// A null profile gives an empty list.
		ArrayList<DolphinCommand> commandMap = new ArrayList<DolphinCommand>();
		if (profile != null) {
			addCmd(commandMap,"CladdingDiam".toUpperCase(), "%.2f", profile.CladdingDiameter);
			addCmd(commandMap,"CladdingDiam".toUpperCase(), "%.2f", profile.CladdingDiameter);
			addCmd(commandMap,"CoreDiam".toUpperCase(), "%.3f",profile.CoreDiameter);  
			addCmd(commandMap,"FiberKind".toUpperCase(), "%s", profile.FiberType);
			addCmd(commandMap,"MaxEpoxyRingGap".toUpperCase(), "%.2f", profile.InspectionCriteria.MaxEpoxyRingGap);
			addCmd(commandMap,"MaxCoreSaturation".toUpperCase(), "%.2f", profile.InspectionCriteria.MaxCoreSaturationPercent);
			// Sensitivities are scaled by ten and rounded, so 0.75 becomes 7.5 and then 8.
			addCmd(commandMap,"CladdingDirtSensitivity".toUpperCase(), "%d", (int)Math.round(profile.CladdingDirtSensitivity * 10));
			addCmd(commandMap,"CladdingChipSensitivity".toUpperCase(), "%d", (int)Math.round(profile.CladdingChipSensitivity * 10));
			addCmd(commandMap,"FerruleDirtSensitivity".toUpperCase(), "%d", (int)Math.round(profile.FerruleDirtSensitivity * 10));
			addCmd(commandMap,"ScratchSensitivity".toUpperCase(), "%d", (int)Math.round(profile.ScratchSensitivity * 10));
			addCmd(commandMap,"FindScratches".toUpperCase(), "%s", profile.FindScratches ? "ON" : "OFF" );
			addCmd(commandMap,"FindDarkScratches".toUpperCase(), "%s", profile.FindDarkScratches ? "ON" : "OFF" );
			addCmd(commandMap,"MaximumScratches".toUpperCase(), "%d", profile.MaximumNumScratches);
			for (int i = 0; i < profile.InspectionCriteria.Zones.size(); i++) {
				InspectionZone zone = profile.InspectionCriteria.Zones.get(i);
				// Resolves to the Object... overload with no arguments, so the value is the
				// literal " ON", including its leading space.
				addCmd(commandMap,String.format("ZON %d ACTIVE", i), " ON");
				// The zone name is wrapped in double quotes.
				addCmd(commandMap,String.format("ZON %d NAME", i), "\"%s\"", zone.Name);
				addCmd(commandMap,String.format("ZON %d ID", i), "%.1f", zone.InnerDiameter);
				addCmd(commandMap,String.format("ZON %d OD", i), "%.1f", zone.OuterDiameter);
				addCmd(commandMap,String.format("ZON %d MAXDIRTDIAM", i), "%.2f", zone.MaximumDirtDiameter);
				addCmd(commandMap,String.format("ZON %d MAXDIRTAREA", i), "%.2f", zone.MaximumDirtArea);
				addCmd(commandMap,String.format("ZON %d MINDIRTDIAM", i), "%.2f", zone.MinimumDirtDiameter);
				addCmd(commandMap,String.format("ZON %d MINDIRTAREA", i), "%.2f", zone.MinimumDirtArea);
				addCmd(commandMap,String.format("ZON %d MAXSUMDIRTDIAM", i), "%.2f", zone.MaximumDirtDiameterSum);
				addCmd(commandMap,String.format("ZON %d MAXSUMDIRTAREA", i), "%.2f", zone.MaximumDirtAreaSum);
				addCmd(commandMap,String.format("ZON %d MAXNUMDIRT", i), "%d", zone.MaximumNumDirtParticles);
				addCmd(commandMap,String.format("ZON %d MAXCHIPEXTENT", i), "%.2f", zone.MaximumChipRadialExtent);
				addCmd(commandMap,String.format("ZON %d MAXCHIPDIAM", i), "%.2f", zone.MaximumChipDiameter);
				addCmd(commandMap,String.format("ZON %d MAXCHIPAREA", i), "%.2f", zone.MaximumChipArea);
				addCmd(commandMap,String.format("ZON %d MINCHIPAREA", i), "%.2f", zone.MinimumChipArea);
				addCmd(commandMap,String.format("ZON %d MINCHIPDIAM", i), "%.2f", zone.MinimumChipDiameter);
				addCmd(commandMap,String.format("ZON %d MINCHIPEXTENT", i), "%.2f", zone.MinimumChipRadialExtent);
				addCmd(commandMap,String.format("ZON %d MAXSUMCHIPEXTENT", i), "%.2f", zone.MaximumChipRadialExtentSum);
				addCmd(commandMap,String.format("ZON %d MAXSUMCHIPAREA", i), "%.2f", zone.MaximumChipAreaSum);
				addCmd(commandMap,String.format("ZON %d MAXSUMCHIPDIAM", i), "%.2f", zone.MaximumChipDiameterSum);
				addCmd(commandMap,String.format("ZON %d MAXNUMCHIP", i), "%d", zone.MaximumNumChipParticles);
				addCmd(commandMap,String.format("ZON %d MAXDEFECTDIAM", i), "%.2f", zone.MaximumDefectDiameter);
				addCmd(commandMap,String.format("ZON %d MINDEFECTDIAM", i), "%.2f", zone.MinimumDefectDiameter);
				addCmd(commandMap,String.format("ZON %d MAXSUMDEFECTAREA", i), "%.2f", zone.MaximumDefectAreaSum);
				addCmd(commandMap,String.format("ZON %d MAXNUMDEFECT", i), "%d", zone.MaximumNumDefectParticles);				
				addCmd(commandMap,String.format("ZON %d MINSCRATCHWIDTH", i), "%.2f", zone.MinimumScratchWidth);
				addCmd(commandMap,String.format("ZON %d MAXNUMSCRATCH", i), "%d", zone.MaximumNumScratches);
				addCmd(commandMap,String.format("ZON %d MAXSCRATCHWIDTH", i), "%.2f", zone.MaximumScratchWidth);
			}
			// Pads up to zone index 5 with ACTIVE OFF, so the device is told about six zone slots.
			// With six or more zones this loop adds nothing.
			for (int i = profile.InspectionCriteria.Zones.size(); i < 6; i++) {
				addCmd(commandMap,String.format("ZON %d ACTIVE", i), " OFF");
			}
		}
		return commandMap;
	}
	
	/**
	 * Overload resolution on the static type of the value decides which helper runs. Locale.US
	 * keeps '.' as the decimal separator whatever the device locale; under a German locale, for
	 * instance, %.2f of 1.5 would give "1,50".
	 */
	private static void addCmd(ArrayList<DolphinCommand> commands, String key, String format,int n) {
		commands.add( new DolphinCommand(key, String.format(Locale.US, format, n)));
	}
	
	private static void addCmd(ArrayList<DolphinCommand> commands, String key, String format, double d) {
		// Large values are capped at 999999.0 before formatting, so 1e7 with %.2f gives
		// "999999.00". Values below the cap, negatives included, pass through.
		commands.add( new DolphinCommand(key, String.format(Locale.US, format, Math.min(d, 999999.0))));
	}
	
	private static void addCmd(ArrayList<DolphinCommand> commands, String key, String format, Object ... args) {
		// Catch-all for strings, enums, mixed argument lists and the no-argument form. Doubles
		// that reach it are not capped.
		commands.add ( new DolphinCommand(key, String.format(Locale.US, format, args)));
	}

	/**
	 * Get the device command strings for a profile.
	 * @param profile The inspection profile
	 * @return List of device command strings
	 */
	private List<String> getDeviceCommands(InspectionProfile profile) {
		// A null profile gives an empty list. Zone lines are emitted in the same order and with
		// the same padding to six slots as getDeviceMapCommands.
		List<String> cmds = new ArrayList<String>();
		if (profile != null) {
			addCmd(cmds,"CladdingDiam %.2f", profile.CladdingDiameter);
			addCmd(cmds,"CoreDiam %.3f", profile.CoreDiameter);  
			addCmd(cmds,"FiberKind %s", profile.FiberType);
			addCmd(cmds,"MaxEpoxyRingGap %.2f", profile.InspectionCriteria.MaxEpoxyRingGap);
			addCmd(cmds,"MaxCoreSaturation %.2f", profile.InspectionCriteria.MaxCoreSaturationPercent);
			addCmd(cmds,"CladdingDirtSensitivity %d", (int)Math.round(profile.CladdingDirtSensitivity * 10));
			addCmd(cmds,"CladdingChipSensitivity %d", (int)Math.round(profile.CladdingChipSensitivity * 10));
			addCmd(cmds,"FerruleDirtSensitivity %d", (int)Math.round(profile.FerruleDirtSensitivity * 10));
			addCmd(cmds,"ScratchSensitivity %d", (int)Math.round(profile.ScratchSensitivity * 10));
			addCmd(cmds,"FindScratches %s", profile.FindScratches ? "ON" : "OFF" );
			addCmd(cmds,"FindDarkScratches %s", profile.FindDarkScratches ? "ON" : "OFF" );
			addCmd(cmds,"MaximumScratches %d", profile.MaximumNumScratches);
			for (int i = 0; i < profile.InspectionCriteria.Zones.size(); i++) {
				InspectionZone zone = profile.InspectionCriteria.Zones.get(i);
				// Resolves to the (format, int) overload, so zone 0 gives "ZON 0 ACTIVE ON".
				addCmd(cmds,"ZON %d ACTIVE ON", i);
				// The index and name go through the Object... overload; for example, zone 1 named
				// Core gives "ZON 1 NAME \"Core\"".
				addCmd(cmds,"ZON %d NAME \"%s\"", i, zone.Name);
				// The (int, double) overload caps the value, so zone 1 with an inner diameter of
				// 125.0 gives "ZON 1 ID 125.0".
				addCmd(cmds,"ZON %d ID %.1f", i, zone.InnerDiameter);
				addCmd(cmds,"ZON %d OD %.1f", i, zone.OuterDiameter);
				addCmd(cmds,"ZON %d MAXDIRTDIAM %.2f", i, zone.MaximumDirtDiameter);
				addCmd(cmds,"ZON %d MAXDIRTAREA %.2f", i, zone.MaximumDirtArea);
				addCmd(cmds,"ZON %d MINDIRTDIAM %.2f", i, zone.MinimumDirtDiameter);
				addCmd(cmds,"ZON %d MINDIRTAREA %.2f", i, zone.MinimumDirtArea);
				addCmd(cmds,"ZON %d MAXSUMDIRTDIAM %.2f", i, zone.MaximumDirtDiameterSum);
				addCmd(cmds,"ZON %d MAXSUMDIRTAREA %.2f", i, zone.MaximumDirtAreaSum);
				addCmd(cmds,"ZON %d MAXNUMDIRT %d", i, zone.MaximumNumDirtParticles);
				addCmd(cmds,"ZON %d MAXCHIPEXTENT %.2f", i, zone.MaximumChipRadialExtent);
				addCmd(cmds,"ZON %d MAXCHIPDIAM %.2f", i, zone.MaximumChipDiameter);
				addCmd(cmds,"ZON %d MAXCHIPAREA %.2f", i, zone.MaximumChipArea);
				addCmd(cmds,"ZON %d MINCHIPAREA %.2f", i, zone.MinimumChipArea);
				addCmd(cmds,"ZON %d MINCHIPDIAM %.2f", i, zone.MinimumChipDiameter);
				addCmd(cmds,"ZON %d MINCHIPEXTENT %.2f", i, zone.MinimumChipRadialExtent);
				addCmd(cmds,"ZON %d MAXSUMCHIPEXTENT %.2f", i, zone.MaximumChipRadialExtentSum);
				addCmd(cmds,"ZON %d MAXSUMCHIPAREA %.2f", i, zone.MaximumChipAreaSum);
				addCmd(cmds,"ZON %d MAXSUMCHIPDIAM %.2f", i, zone.MaximumChipDiameterSum);
				addCmd(cmds,"ZON %d MAXNUMCHIP %d", i, zone.MaximumNumChipParticles);
				addCmd(cmds,"ZON %d MAXDEFECTDIAM %.2f", i, zone.MaximumDefectDiameter);
				addCmd(cmds,"ZON %d MINDEFECTDIAM %.2f", i, zone.MinimumDefectDiameter);
				addCmd(cmds,"ZON %d MAXSUMDEFECTAREA %.2f", i, zone.MaximumDefectAreaSum);
				addCmd(cmds,"ZON %d MAXNUMDEFECT %d", i, zone.MaximumNumDefectParticles);				
				addCmd(cmds,"ZON %d MINSCRATCHWIDTH %.2f", i, zone.MinimumScratchWidth);
				addCmd(cmds,"ZON %d MAXNUMSCRATCH %d", i, zone.MaximumNumScratches);
				addCmd(cmds,"ZON %d MAXSCRATCHWIDTH %.2f", i, zone.MaximumScratchWidth);
			}
			// Same padding rule as in getDeviceMapCommands: indices from the zone count up to 5
			// are switched off.
			for (int i = profile.InspectionCriteria.Zones.size(); i < 6; i++) {
				addCmd(cmds,"ZON %d ACTIVE OFF", i);
			}
		}
		return cmds;
	}
	
	/**
	 * Get the device command strings for a calibration.
	 * @param c The calibration
	 * @return List of device command strings
	 */
	private List<String> getDeviceCommands(Calibration c) {
		// A null calibration gives an empty list. The index written is the calibration's sort
		// index, not the slot number that ProcessCalParams parsed. An inactive calibration
		// produces the single ACTIVE OFF line; an active one produces eight lines.
		List<String> cmds = new ArrayList<String>();
		if (c != null) {
			int index = c.getMetaData().getSortIndex();
			if (!c.getMetaData().getIsActive()) {
				addCmd(cmds,"CAL %d ACTIVE OFF",index);
			} else {
				addCmd(cmds,"CAL %d ACTIVE ON",index);
				// Goes through the (int, String, double) overload, so the value is capped and
				// rounded to two decimals; index 2 with 0.8521 gives "CAL 2 UMPERPIXEL 0.85".
				addCmd(cmds,"CAL %d %s %.2f", index, "UMPERPIXEL", c.getMicronsPerPixel());
				// All three arguments are routed through the Object... overload, and the name is
				// wrapped in double quotes.
				addCmd(cmds,"CAL %d %s \"%s\"",index, "NAME", c.getName());
				addCmd(cmds,"CAL %d %s %.2f",index, "LOWMAGEXPLIVE", c.getLowMagExposureLive());
				// The fiber type is written as its single-bit code from _SFMFiberTypeConversion,
				// so Jewel gives 4.
				addCmd(cmds,"CAL %d %s %d", index, "SUPPORTEDFIBERS", _SFMFiberTypeConversion.get(c.getFiberType()).intValue());
				// The (int, String, int) overload writes the sort index both as the slot and as
				// the value.
				addCmd(cmds,"CAL %d %s %d",index, "SORTINDEX", index);
				addCmd(cmds,"CAL %d %s %.2f", index, "MINFOCUS", c.getMinRawFocus());
				addCmd(cmds,"CAL %d %s %.2f", index, "NOMINALFOCUS", c.getNominalRawFocus());
			}
		}
		return cmds;
	}
	
	/**
	 * These List<String> overloads mirror the DolphinCommand ones. Each one whose trailing
	 * argument is a double caps it at 999999.0. Each one whose trailing argument is an int formats
	 * it as given.
	 */
	private static void addCmd(List<String> commands, String format,int n) {
		commands.add( String.format(Locale.US, format, n));
	}
	
	private static void addCmd(List<String> commands, String format,int i, int n) {
		commands.add(String.format(Locale.US, format, i, n));
	}
	
	private static void addCmd(List<String> commands, String format, double d) {
		commands.add( String.format(Locale.US, format, Math.min(d, 999999.0)));
	}
	
	private static void addCmd(List<String> commands, String format, int i, double d) {
		commands.add( String.format(Locale.US, format, i, Math.min(d, 999999.0)));
	}
	
	/**
	 * Used for "CAL %d %s %.2f" lines: index, property word, then the capped value.
	 */
	private static void addCmd(List<String> commands, String format, int i, String s, double d) {
		commands.add( String.format(Locale.US, format, i, s, Math.min(d, 999999.0)));
	}
	
	private static void addCmd(List<String> commands, String format, int i, String s, int d) {
		commands.add( String.format(Locale.US, format, i, s, d));
	}
	
	/**
	 * Catch-all for other argument mixes, such as the index plus two strings for NAME. Values
	 * arrive boxed and are not capped.
	 */
	private static void addCmd(List<String> commands, String format, Object... args) {
		commands.add( String.format(Locale.US, format, args));
	}


}
