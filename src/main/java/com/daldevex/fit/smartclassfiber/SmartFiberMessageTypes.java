/*
 * Declares the SmartFiber message types as public static MessageType constants, each built by
 * MessageType.Define from zero, one or two classes. It also builds a reverse map from each
 * constant to its own field name. The static block at the end reads the class's public fields by
 * reflection after the constants above are assigned. It records each MessageType under its field
 * name and passes that name to setDebugInfo, and getNamesMap hands out the resulting map. A
 * field's name is therefore also the text the map reports for it, so renaming a field changes that
 * text.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.devices.MessageType;
import com.daldevex.fit.devices.bluetooth.BluetoothStatus;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.fcmobile.inspection.ErrorCode;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.usbpowermeter.PowerChekBTModuleInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * New message types must be declared public, because getFields in the static block sees only
 * public fields; a non-public constant would still exist but would get no entry in the names map.
 */
public class SmartFiberMessageTypes
{
    /**
     * getClass on a new HashMap yields the raw HashMap class, since generic arguments are erased
     * at runtime; the String,String parameters play no part in the definition, and the throwaway
     * map is created only to reach that class.
     */
    public final static MessageType EchoLoadProfileMapComplete	= MessageType.Define(new HashMap<String,String>().getClass());
	/**
	 * Same raw HashMap class as the line above, so the two types are defined with identical
	 * arguments and the arguments alone do not tell them apart.
	 */
	public final static MessageType EchoLoadCalibrationsComplete	= MessageType.Define(new HashMap<String,String>().getClass());
	public final static MessageType EchoSaveCalibrationComplete = MessageType.Define(Boolean.class);
	/**
	 * As with HashMap above, this yields the raw ArrayList class, and the String element type is
	 * erased.
	 */
	public final static MessageType EchoLoadWavelengthsComplete	= MessageType.Define(new ArrayList<String>().getClass());
	public final static MessageType EchoLoadImportFileComplete	= MessageType.Define(ImportedImagePackage.class);
	
	public final static MessageType Echo						= MessageType.Define(String.class);
	public final static MessageType LoadOPMData					= MessageType.Define(StoredOPMData.class);
	public final static MessageType DeleteOPMData				= MessageType.Define(Boolean.class);

	public final static MessageType ImportCount					= MessageType.Define(ImageStoreInfo.class);
	public final static MessageType ImportDirectory				= MessageType.Define(SmartFiberFile.class);
	public final static MessageType ImportGet					= MessageType.Define(ImportedImagePackage.class);
	public final static MessageType ImportDelete				= MessageType.Define(SmartFiberFileStatus.class);
	public final static MessageType ImportGroupDirectory		= MessageType.Define(SmartFiberFile.class);
	
	/**
	 * Define is called here with no class argument, as it is for the other empty Define calls
	 * further down.
	 */
	public final static MessageType ProfilesMap					= MessageType.Define();
	public final static MessageType ProfileGet					= MessageType.Define(SmartFiberFile.class);
	public final static MessageType ProfileDelete				= MessageType.Define(SmartFiberFile.class);
	public final static MessageType ProfilePut					= MessageType.Define(StoreFileStatus.class);
	public final static MessageType ProfileCount				= MessageType.Define(Integer.class);
	
	public final static MessageType AppliedProfile				= MessageType.Define(String.class);
	public final static MessageType ProfileName					= MessageType.Define(String.class);
	
	public final static MessageType SerialNumber				= MessageType.Define(String.class);
	
	public final static MessageType Unlock						= MessageType.Define();
	public final static MessageType UnlockChallenge				= MessageType.Define(Integer.class);
	public final static MessageType UnlockResponse				= MessageType.Define(Boolean.class);
	public final static MessageType UnlockState					= MessageType.Define(Boolean.class);
	
	public final static MessageType Calibrations				= MessageType.Define();
	public final static MessageType SelectCalibration			= MessageType.Define();
	public final static MessageType MarkCalibrationInactive		= MessageType.Define();
	public final static MessageType UpdateCalibrationParameter	= MessageType.Define(BoolOnOff.class);
	public final static MessageType CalibrationSave				= MessageType.Define(Calibration.class);

	public final static MessageType NTSCFiberKind				= MessageType.Define(String.class);
	public final static MessageType NTSCMicronsPerPixel			= MessageType.Define(Double.class);
	public final static MessageType NTSCCladdingDiameter		= MessageType.Define(Double.class);
	
	/**
	 * This constant and the next pass two classes with UploadInfo first; EnablePassFail and the
	 * other Enable constants below likewise pass Boolean and then String.
	 */
	public final static MessageType UploadRequest				= MessageType.Define(UploadInfo.class, UploadRequestInfo.class);
	/**
	 * Byte[].class is the array of boxed Byte objects, which is a different class from the
	 * primitive byte[].
	 */
	public final static MessageType UploadPayload				= MessageType.Define(UploadInfo.class, Byte[].class);
	public final static MessageType Reset						= MessageType.Define();
	public final static MessageType ResetUSB					= MessageType.Define();
	public final static MessageType AdHocCommand				= MessageType.Define(String.class);
	public final static MessageType FlashFirmware				= MessageType.Define(UploadInfo.class);
	public final static MessageType TinyCommand					= MessageType.Define(TinyInfo.class);
	/**
	 * The field and the class share the name USBAppState. In a class literal the name can only
	 * denote a type, so USBAppState.class refers to the class even though the field obscures that
	 * simple name in ordinary expressions. OPMType, BatteryChargeState, BatteryHealth,
	 * FiberCenter, FiberTracking, StillImageCaptureType, CaptureButtonMode, OverlayMode and
	 * BluetoothStatus follow the same pattern.
	 */
	public final static MessageType USBAppState					= MessageType.Define(USBAppState.class);

	public final static MessageType DateTime					= MessageType.Define(Calendar.class);
	public final static MessageType SaveBitmaps					= MessageType.Define(Boolean.class);
	public final static MessageType SaveUpload					= MessageType.Define(Boolean.class);
	public final static MessageType SaveFonts					= MessageType.Define(Boolean.class);
	public final static MessageType SaveStrings					= MessageType.Define(Boolean.class);
	public final static MessageType SaveBootBin					= MessageType.Define(Boolean.class);
	public final static MessageType OPMType						= MessageType.Define(OPMType.class);
	public final static MessageType Label						= MessageType.Define(String.class);
	public final static MessageType HardwareAssembly			= MessageType.Define(String.class);
	public final static MessageType HardwareVersion				= MessageType.Define(String.class);
	public final static MessageType FirmwareVersion				= MessageType.Define(Version.class);
	public final static MessageType ManufacturingDate			= MessageType.Define(Calendar.class);
	public final static MessageType OpmCalExpDate				= MessageType.Define(Calendar.class);
	public final static MessageType LEDNormalize				= MessageType.Define(LEDNormalizeResult.class);
	public final static MessageType Status						= MessageType.Define();
	public final static MessageType Update						= MessageType.Define(Boolean.class);
	
	public final static MessageType Language					= MessageType.Define(String.class);
	public final static MessageType CreateDirectory				= MessageType.Define(Boolean.class);
	public final static MessageType DeleteFileDir				= MessageType.Define(Boolean.class);
	
	public final static MessageType PassFailEnabled				= MessageType.Define(Boolean.class);
	public final static MessageType EnablePassFail				= MessageType.Define(Boolean.class,String.class);
	public final static MessageType FCMobileEnabled				= MessageType.Define(Boolean.class);
	public final static MessageType EnableFCMobile				= MessageType.Define(Boolean.class,String.class);
	public final static MessageType DigitalVideoEnabled			= MessageType.Define(Boolean.class);
	public final static MessageType EnableDigitalVideo			= MessageType.Define(Boolean.class,String.class);
	public final static MessageType StillImageAck				= MessageType.Define(Byte.class);
	public final static MessageType Power						= MessageType.Define(Character.class);
	public final static MessageType BatteryLevel				= MessageType.Define(Integer.class);
	public final static MessageType BatteryLevelVolts			= MessageType.Define(Double.class);

	/**
	 * This type and the three auto-off and screensaver types after it take the same AutoOffTime
	 * class, so only the field tells them apart in the names map.
	 */
	public final static MessageType AutoOff_OnBattery			= MessageType.Define(AutoOffTime.class);
	public final static MessageType AutoOff_OnPower				= MessageType.Define(AutoOffTime.class);

	public final static MessageType Screensaver_OnBattery		= MessageType.Define(AutoOffTime.class);
	public final static MessageType Screensaver_OnPower			= MessageType.Define(AutoOffTime.class);

	public final static MessageType UserInfoFieldValue			= MessageType.Define();
	public final static MessageType AppState					= MessageType.Define();
	
	public final static MessageType IsOPMConnected				= MessageType.Define();
	public final static MessageType BatteryChargeState			= MessageType.Define(BatteryChargeState.class);
	public final static MessageType BatteryHealth				= MessageType.Define(BatteryHealth.class);
	public final static MessageType UpdateInProgress			= MessageType.Define(Boolean.class);
	public final static MessageType FiberCenter					= MessageType.Define(FiberCenter.class);
	public final static MessageType Capture						= MessageType.Define();
	public final static MessageType Exposure					= MessageType.Define(Double.class);
	public final static MessageType Magnification				= MessageType.Define(ZoomLevel.class);
	public final static MessageType Model						= MessageType.Define(String.class);
	public final static MessageType Video						= MessageType.Define(Boolean.class);
	public final static MessageType FiberTracking				= MessageType.Define(FiberTracking.class);
	public final static MessageType LiveFrameSize				= MessageType.Define(LiveVideoParameters.class);
	public final static MessageType ForceUSBFS					= MessageType.Define(Boolean.class);
	public final static MessageType VideoFrame					= MessageType.Define(VideoImage.class);
	public final static MessageType EnhanceUSBContrast			= MessageType.Define(ImageContrast.class);
	public final static MessageType Speed						= MessageType.Define(UsbSpeed.class);
	public final static MessageType FindCenterOnCapture			= MessageType.Define(Boolean.class);
	public final static MessageType SendFocus					= MessageType.Define(Boolean.class);
	public final static MessageType StillImageCaptureType		= MessageType.Define(StillImageCaptureType.class);
	public final static MessageType CaptureButtonMode			= MessageType.Define(CaptureButtonMode.class);
	public final static MessageType CaptureButtonPress			= MessageType.Define(Byte.class);
	public final static MessageType MagButtonPress				= MessageType.Define(Byte.class);
	public final static MessageType StillImageCapture			= MessageType.Define(VideoImage.class);
	public final static MessageType PartialStillImage			= MessageType.Define(Byte.class);
	public final static MessageType PanX						= MessageType.Define(Integer.class);
	public final static MessageType PanY						= MessageType.Define(Integer.class);
	public final static MessageType UMPerPixel					= MessageType.Define(Double.class);
	public final static MessageType FiberKind					= MessageType.Define(String.class);
	public final static MessageType CladdingDiameter			= MessageType.Define(Double.class);
	public final static MessageType CoreDiameter				= MessageType.Define(Double.class);
	public final static MessageType SupportsRepeatedCapture		= MessageType.Define(Boolean.class);
	public final static MessageType Idle						= MessageType.Define(Boolean.class);
	public final static MessageType GreenThreshold				= MessageType.Define(Integer.class);
	public final static MessageType YellowThreshold				= MessageType.Define(Integer.class);
	public final static MessageType TestFiber					= MessageType.Define();
	public final static MessageType ProfileSet					= MessageType.Define( InspectionProfile.class );
	public final static MessageType FeatureMap					= MessageType.Define(VideoImage.class);
	public final static MessageType InspectionResult			= MessageType.Define(String.class);
	public final static MessageType MinAnalysisDiameter			= MessageType.Define(Double.class);
	public final static MessageType MinCentrationUM				= MessageType.Define(Double.class);
	public final static MessageType TestStarted					= MessageType.Define(Character.class);
	public final static MessageType CaptureStarted				= MessageType.Define(Character.class);
	public final static MessageType TestFinished				= MessageType.Define(ImportedImagePackage.class);
	public final static MessageType SaveStarted					= MessageType.Define(Character.class);
	public final static MessageType SaveFinished				= MessageType.Define(ErrorCode.class);
	public final static MessageType SaveButtonPressed			= MessageType.Define();
	public final static MessageType OverlayMode					= MessageType.Define(OverlayMode.class);
	public final static MessageType ShowCenteringLimit			= MessageType.Define(BoolOnOff.class);
	public final static MessageType AutoFocus					= MessageType.Define();
	public final static MessageType AutoFocusStarted			= MessageType.Define(Character.class);
	public final static MessageType AutoFocusFinished			= MessageType.Define(AutoFocusResultCode.class);
	public final static MessageType FocusMotorMoveRel			= MessageType.Define();
	public final static MessageType FocusMotorMoveComplete		= MessageType.Define();
	public final static MessageType AutoFocusOnInsertComplete	= MessageType.Define();
	public final static MessageType FocusMotorEnable			= MessageType.Define();
	public final static MessageType FocusMotorDisable			= MessageType.Define();
	public final static MessageType FocusMotorCalibrate			= MessageType.Define();
	public final static MessageType AutoFocusOnInsert			= MessageType.Define();
	public final static MessageType TestOnAutoFocus				= MessageType.Define();
	public final static MessageType NotifyAFOnInsert			= MessageType.Define(Integer.class);
	public final static MessageType AutoFocusCount				= MessageType.Define();
	public final static MessageType FocusMotorStepCount			= MessageType.Define();
	
	/**
	 * HardwareID[].class names the array type, so this type is defined with an array of HardwareID
	 * rather than a single one.
	 */
	public final static MessageType USBStatus					= MessageType.Define( HardwareID[].class );
	/**
	 * For the class-literal reason given at USBAppState, BluetoothStatus here is the class
	 * imported from the devices.bluetooth package, not this field.
	 */
	public final static MessageType BluetoothStatus				= MessageType.Define( BluetoothStatus.class );
	public final static MessageType ProductInfo					= MessageType.Define( TantorProductInfo.class );
	public final static MessageType BluetoothName				= MessageType.Define( String.class );
	public final static MessageType BTModuleInfo				= MessageType.Define(PowerChekBTModuleInfo.class);
	public final static MessageType SetBluetoothEnabled			= MessageType.Define( Boolean.class );

	//Mapping from MessageType to name:
	private static HashMap<MessageType, String> _namesMap = new HashMap<MessageType, String>();
	
	//Build the namesMap:
	static {
		//This will only include the message types above, not any from
		//the Common or other such packages.
		Field[] declaredFields = SmartFiberMessageTypes.class.getFields();
		// Static initializers run in textual order, so this block sees every constant above
		// already assigned and _namesMap already created. Placing the block before the constants
		// would read them while still unassigned, and placing it before the map would leave
		// _namesMap null.
		for (Field field : declaredFields) {
			// The test passes any field whose declared type is MessageType or a subtype of it; any
			// other public field is skipped.
			if (MessageType.class.isAssignableFrom(field.getType())) { 
				// Any exception while reading a field is swallowed, so that field gets no name
				// entry and the loop moves on to the next one.
				try {
					// The null receiver is accepted because every public field of this class is
					// static.
					MessageType got = (MessageType)field.get(null);
					String name = field.getName();
					// If two fields held the same MessageType object, the name put last would
					// replace the earlier one, and getFields guarantees no particular order.
					_namesMap.put(got, name);
					got.setDebugInfo(name);
				} catch (Exception ignoreIt) {
					//nothing to do really
				}
			}
		}
	}
	
	/**
	 * Returns the map object itself rather than a copy, so a caller that changes it changes what
	 * every later caller sees. get on a type not declared here returns null.
	 */
	public static Map<MessageType, String> getNamesMap() {
		return _namesMap;
	}
}
