/*
 * Wraps a handset's USB host connection so the application can read its identity, clock, language
 * and stored data, and use it as a profile store. Most getters pass straight through to the host,
 * while the serial number, label, hardware strings, manufacturing date and calibration date are
 * read once through Ref out-parameters and then cached in fields. Stored items are imported by
 * pulling an image package from the host: plain images become bitmaps, and inspections are rebuilt
 * from the package's test-result XML into low- and high-magnification results joined with a
 * profile and an evaluation. Listeners are told of changes through PropertyChanged, fed by the
 * observable display-name property, and through ChangesCommitted, raised after a profile commit.
 */
package com.daldevex.fit.fcmobile.application.orca;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.commands.CATActionCommandT;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.application.Bootstrapper;
import com.daldevex.fit.fcmobile.application.INotificationService;
import com.daldevex.fit.fcmobile.application.opm.IOPMDevice;
import com.daldevex.fit.fcmobile.application.settings.UserInfo;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.graphix.FiberCircle;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.inspection.EvaluationResult;
import com.daldevex.fit.fcmobile.inspection.RawInspectionResult;
import com.daldevex.fit.fcmobile.inspection.SingleInspectionResult;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;
import com.daldevex.fit.fcmobile.microscopes.MicroscopeType;
import com.daldevex.fit.fcmobile.microscopes.SCFMicroscope;
import com.daldevex.fit.fcmobile.profiles.FiberType;
import com.daldevex.fit.fcmobile.profiles.IProfileStore;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.FirmwareResources;
import com.daldevex.fit.smartclassfiber.ImageStoreInfo;
import com.daldevex.fit.smartclassfiber.ImportedImagePackage;
import com.daldevex.fit.smartclassfiber.OrcaDeviceType;
import com.daldevex.fit.smartclassfiber.OrcaHandsetDevHost;
import com.daldevex.fit.smartclassfiber.SmartFiberFileStatus;
import com.daldevex.fit.smartclassfiber.StoredGroupInfo;
import com.daldevex.fit.smartclassfiber.StoredImageInfo;
import com.daldevex.fit.smartclassfiber.StoredImageType;
import com.daldevex.fit.smartclassfiber.StoredOPMData;
import com.daldevex.fit.smartclassfiber.USBAppState;
import com.daldevex.fit.smartclassfiber.VideoImage;
import com.daldevex.fit.usbpowermeter.OPMRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.configuration.XMLConfiguration;

public class OrcaDevice implements IOrcaDevice, IProfileStore
{
	private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();
	/**
	 * Raised once at the end of each CommitChanges call, after all deletes and saves, with empty
	 * event args.
	 */
	private EventHandlerDelegate _changesCommitted = new EventHandlerDelegate();
	
	/** 
	 Stores a mapping between and profile's UID and the file it was saved to on the device.
	*/
	private HashMap<Long, String> _uidToDeviceFileMap = new HashMap<Long, String>();
	
	/** 
	 Stores the profiles that are on the device. Will be loaded on demand.
	*/
	private HashMap<Long, InspectionProfile> _profilesMap;

	/**
	 * Host connection that every device read and write goes through; the constructor needs it set
	 * before the display name and firmware version are read.
	 */
	private OrcaHandsetDevHost _device;
	private ObservableProperty<String> _displayNameProp;
	private CATActionCommandT<Date> _syncDateTimeCmd;
	private String _serialNo;
	private String _label;
	private IOPMDevice _logicalOPM;
	private SCFMicroscope _logicalPCM;

	//opm cal exp date
	private Date _opmCalExpDate;
	private INotificationService _notifications;

	public static Version SupportedOrcaFW = new Version(1, 1, 933, 1039);
	/**
	 * Static, so all instances share them: only the first constructed instance creates them, and
	 * later instances ignore their own logger factory.
	 */
	private static ILogger Logger, PropertyLogger, CommandLogger;
	private String _hardwareAssembly;
	private String _hardwareVersion;
	private Date _manufacturingDate;
	
	public OrcaDevice(OrcaHandsetDevHost device, ILoggerFactory loggerFactory,
			final INotificationService notifications)
	{
		if (Logger == null)
		{
			Logger = loggerFactory.CreateLogger("OrcaDevice");
			PropertyLogger = loggerFactory.CreateLogger("OrcaDevice.Property");
			CommandLogger = loggerFactory.CreateLogger("OrcaDevice.Command");
		}
		
		// Must come before the property set-up below, because updateShortName reads the device
		// type from this host.
		_device = device;
		// Adapter that lets the observable property raise this object's PropertyChanged event.
		IActionT<String> notifyPropertyChanged = new IActionT<String>() {
			@Override
			public void Invoke(String item) {
				NotifyPropertyChanged(item);
			} };
		// Adapter that makes the command's body run SyncDateTimeImpl with the command's Date
		// argument.
		IActionT<Date> syncDateTimeImpl = new IActionT<Date>() {
			@Override
			public void Invoke(Date item) {
				SyncDateTimeImpl(item);
			} };
		_displayNameProp = new ObservableProperty<String>(this, "DisplayName", String.class, notifyPropertyChanged, PropertyLogger, updateShortName());
		_syncDateTimeCmd = new CATActionCommandT<Date>(this, "SyncDateTime", syncDateTimeImpl, CommandLogger);
		_notifications = notifications;
		
		// Reads the version only for logging; an update in progress or a failed read yields a
		// default Version, which is logged as unknown.
		Version ver = getFirmwareVersion();
		if ((ver == null || !ver.equals(new Version())) && ver != null)
			Logger.Debug("Firmware " + ver.toString());
		else Logger.Debug("Firmware unknown");
	}
	

	public boolean getIsUnresponsive()
	{
		return _device.getIsUnresponsive();
	}

	/** 
	 Implements the IPropertyChanged.
	*/
	public PropertyChangedEvent PropertyChanged()
	{
		return _propertyChanged;
	}

	/** 
	 Cancels the notification shown for this device.
	*/
	public void Dispose()
	{
		// The notification id is the serial number's hash code; getSerialNumber may query the host
		// here if the serial is not cached yet.
		_notifications.cancelNotification(getSerialNumber().hashCode());
	}

	public EventHandlerDelegate ChangesCommitted()
	{
		return _changesCommitted;
	}
	
	/** 
	 Called when a property is changed to notify listeners
	*/
	private void NotifyPropertyChanged(String propertyName)
	{
		// Sends this device as the sender, so listeners can tell which device changed.
		_propertyChanged.Invoke(this, new PropertyChangedEventArgs(propertyName));		
	}

	/**
	 * Builds the short name from the device type, swapping each underscore for a non-breaking
	 * hyphen (U+2011) so the name does not wrap there; a type named A_B shows as A‑B. It also
	 * caches the result in _shortName.
	 */
	private String updateShortName()
	{
		//ensure consistent formatting
		String baseDisplayName = _device.getDeviceType().toString().replace('_', '\u2011');
		_shortName = baseDisplayName;
		return _shortName;
	}
	
	/** 
	 The USB host connection for this device.
	*/
	private void setDevHost(OrcaHandsetDevHost value){ _device = value; }public OrcaHandsetDevHost getDevHost(){ return _device; }
	
	public OrcaDeviceType getDeviceType()
	{
		return _device.getDeviceType();
	}

	public boolean setDeviceLanguage(Locale value)
	{
		return _device.setLanguage(value);
	}

	public boolean getUpdateInProgress()
	{
		return _device.getUpdateInProgress();
	}
	public void setUpdateInProgress(boolean value)
	{
		_device.setUpdateInProgress(value);
	}
	
	/** 
	 Display name of this device.
	*/
	public String getDisplayName()
	{
		return _displayNameProp.getValue();
	}
	public void setDisplayName(String value)
	{
		_displayNameProp.setValue(value);
	}

	public String getName()
	{
		return _device.getName();
	}

	/** 
	 Gets the short name to display when space is limited.
	*/
	public String getShortName()
	{
		// Filled lazily; the constructor normally fills it already through updateShortName.
		if (_shortName == null)
		{
			updateShortName();
		}
		return _shortName;
	}
	private String _shortName;

	/** 
	 Gets a value indicating whether the device connect state is currently connected.
	*/
	public boolean getIsConnected()
	{
		return _device.getIsConnected();
	}

	/** 
	 Implemented from IProfileStore
	*/
	public Iterable<InspectionProfile> GetProfiles()
	{
		// The map is filled on the first call only, and the values view of that same map is
		// returned, so later deletes through DeleteProfile show up in it.
		if (_profilesMap == null)
		{
			_profilesMap = LoadProfilesFromDevice();
		}
		return _profilesMap.values();
	}

	public void CommitChanges(Iterable<InspectionProfile> savedProfiles, Iterable<InspectionProfile> deletedProfiles)
	{
		// Deletes run before saves, so a profile that is in both lists is handled by the save
		// last; the event fires only after both loops finish.
		for (InspectionProfile p : deletedProfiles)
		{
			DeleteProfile(p);
		}
		
		for (InspectionProfile p : savedProfiles)
		{
			SaveProfile(p);
		}
		
		this._changesCommitted.Invoke(this, EventArgs.Empty);
	}

	private void SaveProfile(InspectionProfile profile)
	{
	}

	/** 
	 Deletes a single profile immediately from the device.
	*/
	private void DeleteProfile(InspectionProfile profile)
	{
		// The cache may not be loaded yet, in which case only the device-side delete is tried.
		if (_profilesMap != null)
		{
			_profilesMap.remove(profile.getUID());
		}

		DeleteProfileFromDevice(profile.getUID());
	}

	/** 
	 Profiles are not read from the device; returns an empty map.
	*/
	private HashMap<Long, InspectionProfile> LoadProfilesFromDevice()
	{
		return new HashMap<Long, InspectionProfile>();
	}

	private boolean SaveProfileToDevice(InspectionProfile profile)
	{
		return false;
	}

	private void DeleteProfileFromDevice(long UID)
	{
		//check if this UID exists on device.
		if (_uidToDeviceFileMap.containsKey(UID))
		{
			_device.DeleteProfile(_uidToDeviceFileMap.get(UID));
			_uidToDeviceFileMap.remove(UID);
		}
	}

	public StoredOPMData getOPMData()
	{
		return _device.LoadOPMData();
	}

	public boolean DeleteOPMData()
	{
		return _device.DeleteOPMData();
	}

	public boolean DeleteStoredImage(StoredImageInfo info)
	{
		// Counts as deleted only when the host reports Success; any other status gives false.
		return _device.ImportDelete(info.getHandle()) == SmartFiberFileStatus.Success;
	}

	public boolean DeleteAllStoredData()
	{
		return _device.ImportDeleteAll() == SmartFiberFileStatus.Success;
	}

	public ImageStoreInfo getImageStoreInfo()
	{
		Ref<ImageStoreInfo> count = new Ref<ImageStoreInfo>();
				
		// The host fills the Ref as an out-parameter and returns whether it succeeded; on failure
		// an empty (0, 0) info is returned so callers never get null.
		if (_device.getImageStoreInfo(count))
		{
			return count.item;
		}
		
		Logger.Error("Failed to get stored image count from device {0}", _device.toString());
		return new ImageStoreInfo(0, 0);
	}

	public ArrayList<StoredImageInfo> getStoredImageInfos()
	{
		Ref<ArrayList<StoredImageInfo>> infos = new Ref<ArrayList<StoredImageInfo>>();
		// Same out-parameter pattern; a failed read is logged and gives an empty list.
		if (_device.getStoredImageInfos(infos))
		{
			return infos.item;
		}
		
		Logger.Error("Failed to get stored image information from device {0}", _device.toString());
		return new ArrayList<StoredImageInfo>();
	}

	public Map<String, StoredGroupInfo> getStoredGroupInfos()
	{
		Ref<HashMap<String, StoredGroupInfo>> groupInfos = new Ref<HashMap<String, StoredGroupInfo>>();
		
		// Same out-parameter pattern; a failed read is logged and gives an empty map.
		if (_device.getStoredGroupInfos(groupInfos))
		{
			return groupInfos.item;
		}
		
		Logger.Error("Failed to get stored group information from device {0}", _device.toString());
		return new HashMap<String, StoredGroupInfo>();
	}
	
	public boolean ImportImage(String handle, Ref<FCProImage> lowMag, Ref<FCProImage> highMag, Ref<FCProImage> singleImage)
	{
		Ref<ImportedImagePackage> imagePackage = new Ref<ImportedImagePackage>();
		
		// All outputs are cleared right after the import, so a missing package leaves every output
		// null.
		_device.ImportImage(handle, imagePackage);
		highMag.item = null;
		lowMag.item = null;
		singleImage.item =  null; 
		
		if (imagePackage.item != null)
		{
			imagePackage.item.getMetadata();
			
			if (imagePackage.item.getLowMagImage() != null)
			{
				lowMag.item = new FCProImage(VideoImage.CreateBitmap(imagePackage.item.getLowMagImage()));
			}

			if (imagePackage.item.getHighMagImage() != null)
			{
				highMag.item = new FCProImage(VideoImage.CreateBitmap(imagePackage.item.getHighMagImage()));
			}
			if (imagePackage.item.getSingleImage() != null)
			{
				singleImage.item = new FCProImage(VideoImage.CreateBitmap(imagePackage.item.getSingleImage()));
			}
		}
		
		// Succeeds when both magnifications were imported or a single image was; for example a
		// package holding only a low-magnification image gives false, although lowMag is still
		// filled.
		return ((lowMag.item != null && highMag.item != null) || singleImage.item != null);
	}

	public boolean ImportInspection(String handle, Ref<CombinedInspectionResult> inspectionResult, Ref<UserInfo> userInfo, int index)
	{
		inspectionResult.item = null;
		userInfo.item = null;
		Ref<ImportedImagePackage> imagePackage = new Ref<ImportedImagePackage>();
		boolean retVal = false;

		// Resets the host's USB app state before importing the package.
		_device.setUSBAppState(USBAppState.NONE);
		_device.ImportImage(handle, imagePackage);
		
		if (imagePackage.item != null)
		{
			// The index is written into the imported fiber ID, so the caller controls the position
			// of the fiber in its list.
			retVal = BuildInspectionResult(imagePackage.item, userInfo, inspectionResult, index);
		}
		return retVal;
	}

	/**
	 * Rebuilds a combined inspection from a package: it parses the XML into UserInfo, builds raw
	 * results for both magnifications, builds a profile and evaluation from the same document,
	 * then attaches images, overlays, metadata and linked OPM records. Any exception is logged and
	 * gives false, and outputs already set before the exception (such as userInfo) stay set.
	 */
	private boolean BuildInspectionResult(ImportedImagePackage imagePackage, Ref<UserInfo> userInfo, Ref<CombinedInspectionResult> combinedResult, int index)
	{
		boolean retVal = false;

		try
		{
			userInfo.item = null;
			combinedResult.item = null;
			RawInspectionResult lowMagImportResult, highMagImportResult;
			XMLConfiguration importDoc = new XMLConfiguration();

			// Without test-result XML, or if it fails to load, nothing is built and the method
			// returns false with both outputs null.
			if (imagePackage.getTestResultXML() != null && OrcaXMLSupport.SafeXmlLoad(importDoc, imagePackage.getTestResultXML(), Logger))
			{
				userInfo.item = new UserInfo(importDoc);

				userInfo.item.getFiberID().setIndex(index);

				combinedResult.item = null;

				VideoImage lowMagVideoImage = imagePackage.getLowMagImage();
				VideoImage highMagVideoImage = imagePackage.getHighMagImage();
				VideoImage lowMagFeatures = imagePackage.getLowMagFeatures();
				VideoImage highMagFeatures = imagePackage.getHighMagFeatures();

				if (highMagVideoImage != null && highMagFeatures != null && highMagFeatures.Width == highMagVideoImage.Width && highMagVideoImage.Height != highMagFeatures.Height)
				{
				}

				// A low-magnification feature map whose size differs from its image is dropped, so
				// the raw result is then built without features.
				if (lowMagVideoImage != null && lowMagFeatures != null && (lowMagFeatures.Width != lowMagVideoImage.Width || lowMagVideoImage.Height != lowMagFeatures.Height))
				{
					lowMagFeatures = null;
				}

				//Going to build the low mag result here.
				lowMagImportResult = new RawInspectionResult(importDoc, MagnificationType.Low, lowMagFeatures);
				//Going to build the high mag result here.
				FCProImage temp = new FCProImage(lowMagVideoImage, MagnificationType.Low);

				// The high-magnification feature map is derived from the low-magnification image
				// and its features, replacing the one read from the package.
				highMagFeatures = RawInspectionResult.GetHighMagFeatureMap(temp, lowMagFeatures);
				highMagImportResult = new RawInspectionResult(importDoc, MagnificationType.High, highMagFeatures);

				if (lowMagImportResult != null && highMagImportResult != null)
				{

					EvaluationResult evalResult = new EvaluationResult(importDoc);

					InspectionProfile curProfile = new InspectionProfile(evalResult, importDoc);
					// A missing ProfileName gives an empty name, and a missing FiberKind falls
					// back to SIMPLEX.
					curProfile.Name = importDoc.getString("ProfileName", "");

					curProfile.FiberType = FiberType.getFiberType(importDoc.getString("FiberKind", "SIMPLEX"));
					//Re-calculate the core saturation evaluation.
					if (curProfile != null && curProfile.InspectionCriteria != null)
					{
						// The limit is taken from the imported low-magnification result, and
						// passing needs a strictly lower value: with a limit of 10, 9.9 passes
						// while 10 or 12 fails.
						curProfile.InspectionCriteria.MaxCoreSaturationPercent = lowMagImportResult.MaxCoreSaturationPercent;
						evalResult.PassesCoreSaturation = lowMagImportResult.CoreSaturationPercent < curProfile.InspectionCriteria.MaxCoreSaturationPercent;
					}

					combinedResult.item = new CombinedInspectionResult();


					// The tray slot is recorded when either the configuration key or the static
					// edition flag is set.
					if (FCMobileApp.getConfig().getBoolean(Bootstrapper.IS_ATT_EDITION_KEY, false) || Bootstrapper.IS_ATT_EDITION)
						combinedResult.item.AuxInfoPersistent.Set("TraySlot", userInfo.item.getFiberID().getFiberName());
					if (imagePackage.getMetadata() != null)
					{
						if (imagePackage.getMetadata().getDisplayName() != null)
							combinedResult.item.FiberName = imagePackage.getMetadata().getDisplayName();

						// Stored as epoch milliseconds taken from the package's Calendar
						// timestamp.
						if (imagePackage.getMetadata().getTimeStamp() != null)
							combinedResult.item.TimeStampUTC = imagePackage.getMetadata().getTimeStamp().getTimeInMillis();
					}

					if (lowMagVideoImage != null)
					{
						combinedResult.item.LowMagResult = CreateSingleInspectionResult(lowMagVideoImage, lowMagImportResult, curProfile);
						combinedResult.item.CombinedEvaluation = evalResult;
					}
					if (highMagVideoImage != null)
					{
						combinedResult.item.HighMagResult = CreateSingleInspectionResult(highMagVideoImage, highMagImportResult, curProfile);

						// The glass centre is set from the image's fiber centre divided by ten.
						combinedResult.item.HighMagResult.RawResult.XGlassCenterPix = highMagVideoImage.FiberCenterX / 10.0;
						combinedResult.item.HighMagResult.RawResult.YGlassCenterPix = highMagVideoImage.FiberCenterY / 10.0;
						combinedResult.item.CombinedEvaluation = evalResult;
					}

					// The low-magnification overlay must be built first, because its bitmap is an
					// input to the high-magnification overlay bitmap two lines down.
					combinedResult.item.LowMagResult.Image.Overlay = FCProImage.createGraphicOverlay(combinedResult.item.LowMagResult, null);
					combinedResult.item.HighMagResult.Image.Overlay = FCProImage.createGraphicOverlay(combinedResult.item.HighMagResult, null);
					combinedResult.item.HighMagResult.Image.Overlay.Bitmap = FCProImage.GetHighMagBitmapOverlay(combinedResult.item.HighMagResult, combinedResult.item.LowMagResult, combinedResult.item.LowMagResult.Image.Overlay.Bitmap);

					//Rebuild the opm data if there is any.
					if (imagePackage.getLinkedOPMData() != null)
					{
						// Each linked OPM record is copied into the result as it is.
						for (OPMRecord curRecord : imagePackage.getLinkedOPMData().getRecords())
						{
							combinedResult.item.LinkedOPMReadings.add(curRecord);
						}
					}

					// Flags the result as imported in its persistent auxiliary info.
					combinedResult.item.AuxInfoPersistent.Set("Imported", true);
					retVal = true;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Logger.Error(String.format("An unknown error occured while converting image package named \"%s\" to inspection result.", imagePackage.getMetadata() != null ? imagePackage.getMetadata().getDisplayName() : null), ex);
			retVal = false;
		}

		return retVal;
	}

	/**
	 * Wraps one video image and its raw result; with a null image an empty SingleInspectionResult
	 * is returned with no image, raw result or profile.
	 */
	private SingleInspectionResult CreateSingleInspectionResult(VideoImage image, RawInspectionResult rawResult, InspectionProfile curProfile)
	{
		SingleInspectionResult retVal = new SingleInspectionResult();

		if (image != null)
		{
			retVal.Image = new FCProImage(VideoImage.CreateBitmap(image));
			// Dividing by 1000 turns nanometres per pixel into microns per pixel, e.g. 250 gives
			// 0.25.
			retVal.Image.Metadata.MicronsPerPixel = image.NMPerPixel / 1000.0;
			// The microscope type is always recorded as FBPi for imported images, whatever device
			// produced them.
			retVal.Image.Metadata.MicroscopeType = MicroscopeType.FBPi;
			retVal.Image.Metadata.FiberCircle = new FiberCircle();
			retVal.Image.Metadata.FiberCircle.XCenter = image.FiberCenterX;
			retVal.Image.Metadata.FiberCircle.YCenter = image.FiberCenterY;
			retVal.Image.Metadata.FiberCircle.XGlassCenterPix = rawResult.XGlassCenterPix;
			retVal.Image.Metadata.FiberCircle.YGlassCenterPix = rawResult.YGlassCenterPix;
			retVal.RawResult = rawResult;
			retVal.Profile = curProfile;
		}

		return retVal;
	}
	
	/** 
	 Returns the current date-time of the connected device.
	*/
	public Date getCurrentDateTime()
	{
		return _device.getCurrentDateTime();
	}

	/** 
	 Command to set the date time on the attached host.
	*/
	public ICATCommandT<Date> getSetDateTime()
	{
		return _syncDateTimeCmd;
	}
	
	private void SyncDateTimeImpl(Date dateTime)
	{
		// Skipped when no host is set, so the command does nothing instead of throwing.
		if (_device != null)
		{
			_device.setDateTime(dateTime);
		}
	}

	/** 
	 Returns the Serial Number of the attached host.
	*/
	public String getSerialNumber()
	{
		// Cached after the first read; if the host leaves the Ref null, the next call asks the
		// host again.
		if (_serialNo == null)
		{
			Ref<String> ref = new Ref<String>();
			_device.GetSerialNumber(ref);
			_serialNo = ref.item;
		}
		return _serialNo;
	}

	/** 
	 Returns the Label (ID) of the attached host.
	*/
	public String getLabel()
	{
		if (_label == null){
			Ref<String> ref = new Ref<String>();
			_device.getLabel(ref);
			_label = ref.item;
		}
		return _label;
	}
	
	public String getUniqueID()
	{
		// Same lazy label read as getLabel.
		if (_label == null)
		{
			Ref<String> ref = new Ref<String>();
			_device.getLabel(ref);
			_label = ref.item;
		}
		
		// Joins the device type, with each underscore turned into a plain hyphen, and the label
		// with an underscore: type X_Y and label L give X-Y_L. This differs from the short name,
		// which uses a non-breaking hyphen.
		return _device.getDeviceType().toString().replace("_", "-") + "_" + _label;
	}

	/** 
	 Returns the Hardware Assembly of the attached host.
	*/
	public String getHardwareAssembly()
	{
		if (_hardwareAssembly == null)
		{
			Ref<String> ref = new Ref<String>();
			_device.GetHardwareAssembly(ref);
			_hardwareAssembly = ref.item;
		}
		return _hardwareAssembly;
	}


	/** 
	 Returns the Hardware Version of the attached host.
	*/
	public String getHardwareVersion()
	{
		if (_hardwareVersion == null)
		{
			Ref<String> ref = new Ref<String>();
			_device.GetHardwareVersion(ref);
			_hardwareVersion = ref.item;
		}
		return _hardwareVersion;
	}

	/** 
	 Returns the Firmware Version of the attached host.
	*/
	public Version getFirmwareVersion()
	{
		Ref<Version> ver = new Ref<Version>();
		// The host is not queried while an update is flagged; that case and a failed read both
		// give a default Version instead of null.
		return (!_device.getUpdate() && _device.GetFirmwareVersion(ver)) ? ver.item : new Version();
	}

	/** 
	 i.e. Most recent available firmware version
	*/
	public Version getLatestAvailableVersion()
	{
		// Null when no firmware resources are available.
		return ((FirmwareResources.getOrca() != null) ? FirmwareResources.getOrca().getVersion() : null);
	}

	/** 
	 Returns the Manufacturing Date of the attached host.
	*/
	public Date getManufacturingDate()
	{
		// Recomputed while unset or holding the epoch, so a failed parse is retried on the next
		// call.
		if (_manufacturingDate == null || _manufacturingDate.getTime() == 0)
		{
			if (_label == null) _label = getLabel();
			if (_label != null)
			{
				Calendar calendar = Calendar.getInstance();
				int MM;
				int DD;
				int YY;
				try
				{
					// The label is parsed by position: characters 3–4 give the two-digit year
					// added to 2000, characters 1–2 give the day, and character 0 gives the month
					// letter. Calendar months are zero-based, so 'C' gives index 2, which is
					// March. A short or non-numeric label throws, and the exception is caught
					// below, leaving the date unchanged.
					YY = Integer.parseInt(_label.substring(3, 5)) + 2000;
					MM = _label.charAt(0) - 65; // month letter, 'A' is January
					DD = Integer.parseInt(_label.substring(1, 3));
					calendar.set(YY, MM, DD, 0, 0, 0);
					_manufacturingDate = calendar.getTime();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		return _manufacturingDate;
	}

	public Date getOpmCalExpDate()
	{
		// Same retry rule as the manufacturing date: the host is asked again while the value is
		// null or the epoch.
		if (_opmCalExpDate == null || _opmCalExpDate.getTime() == 0)
		{
			Ref<Date> ref = new Ref<Date>();
			_device.getOpmCalExpDate(ref);
			_opmCalExpDate = ref.item;
		}
		return _opmCalExpDate;
	}

	public Locale getCurrentLanguage()
	{
		Ref<Locale> language = new Ref<Locale>();
		// Null when the host cannot report its language.
		return (_device.getLanguage(language) ? language.item : null);
	}
	
	public List<Locale> getAvailableLanguages()
	{
		// Taken from the firmware resources rather than asked from the device.
		return Arrays.asList(FirmwareResources.GetAvailableOrcaLocales());
	}

	/**
	 * Returns five counts: reports (PASS or FAIL images, grouped and ungrouped together), groups,
	 * captured images (IMAGE or STILL), OPM records, and their total. For example, 3 reports, 1
	 * group, 2 images and 4 records give a total of 10. Any exception sets all five counts to
	 * zero.
	 */
	public Integer[] getImportCount()
	{
		Integer[] counts = new Integer[5]; // reports, groups, captured images, opm records, total

		try
		{
			int total = 0;
			List<StoredImageInfo> storedImageInfos = getStoredImageInfos();
			Map<String, StoredGroupInfo> _groupInfoMap = getStoredGroupInfos();

			ArrayList<StoredImageInfo> _groupReportInfos = new ArrayList<StoredImageInfo>();
			ArrayList<StoredImageInfo> _reportInfos = new ArrayList<StoredImageInfo>();
			ArrayList<StoredImageInfo> _capturedImageInfos = new ArrayList<StoredImageInfo>();

			for (StoredImageInfo image : storedImageInfos)
			{
				if (image.getImageType() == StoredImageType.PASS || image.getImageType() == StoredImageType.FAIL)
				{
					// A group handle of "-1" marks a report that is not in a group; both kinds
					// count toward slot 0, and a null handle throws into the zeroing catch.
					if (image.getGroupHandle().equals("-1"))
					{
						_reportInfos.add(image);
					}
					else
					{
						_groupReportInfos.add(image);
					}
				}
				else if (image.getImageType() == StoredImageType.IMAGE || image.getImageType() == StoredImageType.STILL)
				{
					_capturedImageInfos.add(image);
				}

			}

			counts[0] = (_reportInfos.size() + _groupReportInfos.size());
			total += counts[0];
			counts[1] = _groupInfoMap.size();
			total += counts[1];
			counts[2] = _capturedImageInfos.size();
			total += counts[2];

			StoredOPMData _opmData = getOPMData();
			// Missing OPM data counts as zero records, and the OPM count is added to the total
			// only here.
			counts[3] = (_opmData != null ? _opmData.getRecords().size() : 0);
			counts[4] = total + counts[3];
		}
		catch (Exception ex)
		{
			counts[0] = 0;
			counts[1] = 0;
			counts[2] = 0;
			counts[3] = 0;
			counts[4] = 0;
		}

		return counts;
	}

}
