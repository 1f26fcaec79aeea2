/*
 * Imports inspection reports, grouped (consolidated) reports, captured images and power meter
 * readings from an Orca device into the local archive, and can delete them from the device
 * afterwards. Refresh asks the device for its stored image infos, group infos and OPM data. It
 * sorts the images into standalone reports, grouped reports and captured images, and publishes
 * each count through an observable property; the constructor runs it once. ImportAllImpl walks
 * those same lists in a fixed order: standalone reports, then groups, then images, then readings.
 * Each helper checks a content checksum against the archive, so an item that is already archived
 * is skipped rather than written twice. DeleteAllImpl removes the items named by the last Refresh
 * and then refreshes again, so the cached lists must come from a Refresh before either operation
 * runs.
 */
package com.daldevex.fit.fcmobile.application.orca;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.dotnet.IList;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.FCMConfig;
import com.daldevex.fit.fcmobile.FCMUtils;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.INotificationService;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.fcmobile.application.dataImport.DataOperationStatus;
import com.daldevex.fit.fcmobile.application.devices.DeviceImportSetup;
import com.daldevex.fit.fcmobile.application.opm.FormattedReadingValue;
import com.daldevex.fit.fcmobile.application.opm.PowerUnits;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.application.settings.StrataSyncInfo;
import com.daldevex.fit.fcmobile.application.settings.UserInfo;
import com.daldevex.fit.fcmobile.archives.IArchiveModel;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.inspection.InspectionReport;
import com.daldevex.fit.fcmobile.inspection.OverallResult;
import com.daldevex.fit.fcmobile.inspection.ReportFormat;
import com.daldevex.fit.fcmobile.inspection.ReportLayout;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.googleanalytics.Breadknife;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.StoredGroupInfo;
import com.daldevex.fit.smartclassfiber.StoredImageInfo;
import com.daldevex.fit.smartclassfiber.StoredImageType;
import com.daldevex.fit.smartclassfiber.StoredOPMData;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.PropertyMap;
import com.daldevex.fit.sst.SSTUtils;
import com.daldevex.fit.stratasync.IStrataSyncManager;
import com.daldevex.fit.stratasync.StrataSyncDevice;
import com.daldevex.fit.usbpowermeter.DeviceType;
import com.daldevex.fit.usbpowermeter.OPMRecord;
import com.daldevex.fit.usbpowermeter.ReadingValueType;
import com.daldevex.fit.usbpowermeter.ReadingsWrapper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Import setup for one Orca device. The busy status, logger, toast service, item total property
 * and delete-after-import flag used below are inherited, since none of them is declared here.
 */
public class OrcaImportSetup extends DeviceImportSetup
{
	/**
	 * OPM data read from the device by the last Refresh; when it is null, the reading count is
	 * zero.
	 */
	private StoredOPMData _opmData;
	/**
	 * Inspection reports whose group handle is the string "-1", meaning they belong to no group;
	 * each one becomes its own report file.
	 */
	private ArrayList<StoredImageInfo> _reportInfos;
	/**
	 * Inspection reports that carry a real group handle; they are imported through their group
	 * rather than one by one.
	 */
	private ArrayList<StoredImageInfo> _groupReportInfos;;
	/**
	 * Groups returned by the device; each value's handle is compared with the group handle of the
	 * entries in the grouped report list.
	 */
	private Map<String, StoredGroupInfo> _groupInfoMap;
	/**
	 * Stored items of type IMAGE or STILL, which are saved as picture files rather than as
	 * reports.
	 */
	private ArrayList<StoredImageInfo> _capturedImageInfos;
	/**
	 * Counterparts that hold only new items; Refresh null-checks each of them and counts a null
	 * one as zero.
	 */
	private StoredOPMData _newOpmData;
	private ArrayList<StoredImageInfo> _newReportInfos;
	private ArrayList<StoredImageInfo> _newGroupReportInfos;;
	private Map<String, StoredGroupInfo> _newGroupInfoMap;
	private ArrayList<StoredImageInfo> _newCapturedImageInfos;
	/**
	 * Exceptions collected during backgroundImport; it is replaced with a fresh list at the start
	 * of each import, so the logged total covers only that run.
	 */
	private ArrayList<Exception> _exceptions;
	private String _deviceRootDir;
	
	/**
	 * Running tally of processed items; backgroundDelete adds to it, and so does each OPM reading
	 * that gets written.
	 */
	private int _currentCount = 0;
	private int _totalCount = 0;
	private DataOperationStatus _status = DataOperationStatus.NotStarted;
	/**
	 * Names of items that could not be imported or deleted: long file names, or "(OPM
	 * Measurements)" for the readings as a whole.
	 */
	private List<String> _failedItems = new ArrayList<String>();
	private Object _lock = new Object();
	private String _logsDestDir;
	private IPropertyMap _curDeviceInfo;
	/**
	 * Hash of the device serial number, used as the notification id so that Refresh can cancel
	 * this device's notification when nothing is left on it.
	 */
	private int id;
	private INotificationService _notifications;
	private IReporting _reportSettings;
	
	private IOrcaDevice _device;
	/**
	 * Folder that captured images are saved into; it starts as the archives folder.
	 */
	private String _deviceRootPath;
	private IUserInfo _userInfo;
	private IArchiveModel _archive;
	
	private StrataSyncInfo _ssInfo;
	private IStrataSyncManager _ssManager; 
	
	private ObservableProperty<Integer> _numberOfGroups;
	private ObservableProperty<Integer> _numberOfReports;
	private ObservableProperty<Integer> _numberOfImages;
	private ObservableProperty<Integer> _numberOfReadings;
	private ObservableProperty<Integer> _numberOfNewReports;
	private ObservableProperty<Integer> _numberOfNewGroups;
	private ObservableProperty<Integer> _numberOfNewImages;
	private ObservableProperty<Integer> _numberOfNewReadings;
	private ObservableProperty<Boolean> _canRunSSSyncProp;
	private ObservableProperty<String> _importDestinationPath;
	private ObservableProperty<Boolean> _isLoadingProp;
	private ObservableProperty<Boolean> _isLoadedProp;
	private ObservableProperty<Boolean> _importOnlyNewDataProp;
	
	private HashMap<String, IList<String>> _existingImportedFiles;
	
	/**
	 * Stores the collaborators and records the device info used as metadata on every imported
	 * report and image. It then creates the count properties and finally runs Refresh, so the
	 * counts are valid as soon as construction ends. Refresh has to come last because it writes to
	 * the properties created just before it.
	 */
	public OrcaImportSetup(IOrcaDevice device,
						   IUserInfo userInfo,
						   IArchiveModel archive,
						   IEventScope eventScope,
						   IReporting reportSettings,
						   IMessageBoxService msgBoxSvc,
						   INotificationService notifications,
						   IToastService toastSvc,
						   IApplicationStatus appStatus,
						   ILoggerFactory loggerFactory,
						   IStrataSyncManager ssManager)
	{
		super(device, eventScope, msgBoxSvc, loggerFactory, toastSvc, appStatus);
		this._device = device;
		this._ssManager = ssManager;
		this._curDeviceInfo = new PropertyMap();
		this._userInfo = userInfo;
		this._archive = archive;
		// Images are saved into the archives folder, beside the imported reports and OPM CSV.
		this._deviceRootPath = FCMConfig.ArchivesFolder;
		
		writeDeviceInfo(device, _curDeviceInfo);
		this.id = _device.getSerialNumber().hashCode();
		this._notifications = notifications;
		this._reportSettings = reportSettings;
		// Each property name here is the name raised on change, and it matches the getter below
		// that reads the property; every count starts at 0 until Refresh sets it.
		_numberOfGroups = new ObservableProperty<Integer>(this, "ConsolidatedReportsCount", Integer.class, _notifyPropertyChanged, null, 0);
		_numberOfReports = new ObservableProperty<Integer>(this, "InspectionReportsCount", Integer.class, _notifyPropertyChanged, null, 0);
		_numberOfImages = new ObservableProperty<Integer>(this, "CapturedImagesCount", Integer.class, _notifyPropertyChanged, null, 0);
		_numberOfReadings = new ObservableProperty<Integer>(this, "OPMMeasurementCount", Integer.class, _notifyPropertyChanged, null, 0);
		_numberOfNewReports = new ObservableProperty<Integer>(this, "NewInspectionReportsCount", Integer.class, _notifyPropertyChanged, null, 0);
		_numberOfNewGroups = new ObservableProperty<Integer>(this, "NewConsolidatedReportsCount", Integer.class, _notifyPropertyChanged, null, 0);
		_numberOfNewImages = new ObservableProperty<Integer>(this, "NewCapturedImagesCount", Integer.class, _notifyPropertyChanged, null, 0);
		_numberOfNewReadings = new ObservableProperty<Integer>(this, "NewOPMMeasurementCount", Integer.class, _notifyPropertyChanged, null, 0);
		_canRunSSSyncProp = new ObservableProperty<Boolean>(this, "CanRunSSSync", Boolean.class, _notifyPropertyChanged, null, false);
	
		// The busy flag is pushed and popped in try/finally, so the busy count stays balanced even
		// if Refresh throws.
		try
		{
			_appStatus.pushIsBusy();
			Refresh();
		}
		finally
		{
			_appStatus.popIsBusy();
		}
	}
	
	/**
	 * Copies the device's identity into the property map that is attached to imported reports and
	 * images. Any underscore in the device type name becomes a hyphen, the same naming used for
	 * the OPM CSV base name.
	 */
	public void writeDeviceInfo(IOrcaDevice device, IPropertyMap dest)
	{
		dest.setString("DeviceModel", device.getDeviceType().toString().replace('_', '-'));
		dest.setString("DeviceSerialNo", device.getLabel());
		dest.setString("DeviceUniqueID", device.getUniqueID());
		dest.setString("DeviceHardwareVer", device.getHardwareVersion());
		dest.setString("DeviceFirmwareVer", device.getFirmwareVersion().toString(4));
	}
	
	/**
	 * All four Has getters return true unconditionally; whether items actually exist is told by
	 * the count getters instead.
	 */
	@Override
	public boolean getHasOPMMeasurements()
	{
		return true;
	}

	@Override
	public boolean getHasInspectionReports()
	{
		return true;
	}

	@Override
	public boolean getHasConsolidatedReports()
	{
		return true;
	}

	@Override
	public boolean getHasCapturedImages()
	{
		return true;
	}
	
	/**
	 * The count getters only read the properties last set by Refresh; they never query the device.
	 */
	@Override
	public int getInspectionReportsCount()
	{
		return _numberOfReports.getValue();
	}

	@Override
	public int getConsolidatedReportsCount()
	{
		return _numberOfGroups.getValue();
	}

	@Override
	public int getCapturedImagesCount()
	{
		return _numberOfImages.getValue();
	}

	@Override
	public int getOPMMeasurementCount()
	{
		return _numberOfReadings.getValue();
	}

	@Override
	public int getNewInspectionReportsCount()
	{
		return _numberOfNewReports.getValue();
	}

	@Override
	public int getNewConsolidatedReportsCount()
	{
		return _numberOfNewGroups.getValue();
	}

	@Override
	public int getNewCapturedImagesCount()
	{
		return _numberOfNewImages.getValue();
	}

	@Override
	public int getNewOPMMeasurementCount()
	{
		return _numberOfNewReadings.getValue();
	}
	
	/**
	 * Rebuilds the classified lists from the device, then adds all eight counts into the inherited
	 * item total. Import and delete use both the lists and that total, so a device change is not
	 * seen until this method runs again.
	 */
	@Override
	public void Refresh()
	{
		int totalItems = 0;
		try
		{
			List<StoredImageInfo> allImages = _device.getStoredImageInfos();
			_groupInfoMap = _device.getStoredGroupInfos();
			
			_reportInfos = new ArrayList<StoredImageInfo>();
			_groupReportInfos = new ArrayList<StoredImageInfo>();
			_capturedImageInfos = new ArrayList<StoredImageInfo>();
			
			for (StoredImageInfo curImage : allImages)
			{
				// Only PASS and FAIL entries count as reports, split by whether the group handle
				// is "-1". IMAGE and STILL entries become captured images, and any other type is
				// ignored.
				if (curImage.getImageType() == StoredImageType.PASS ||
					curImage.getImageType() == StoredImageType.FAIL)
				{
					if (curImage.getGroupHandle().equals("-1"))
						_reportInfos.add(curImage);
					else
						_groupReportInfos.add(curImage);
				}
				else if (curImage.getImageType() == StoredImageType.IMAGE || curImage.getImageType() == StoredImageType.STILL)
				{
					_capturedImageInfos.add(curImage);
				}
			}
			
			// Worked case: 3 standalone reports, 2 grouped reports in 1 group, 4 images and 10
			// readings give 5 reports, 1 group, 4 images and 10 readings, for a total of 20. A
			// group adds to the total on top of its own reports.
			_numberOfReports.setValue(_reportInfos.size() + _groupReportInfos.size());
			totalItems += _numberOfReports.getValue();
			
			_numberOfGroups.setValue(_groupInfoMap.size());
			totalItems += _numberOfGroups.getValue();
			
			_numberOfImages.setValue(_capturedImageInfos.size());
			totalItems += _numberOfImages.getValue();
			
			_opmData = _device.getOPMData();
			// Missing OPM data counts as zero readings instead of causing a null dereference.
			_numberOfReadings.setValue((_opmData != null) ? _opmData.getRecords().size() : 0);
			totalItems += _numberOfReadings.getValue();
			
			// New-item counts are added into the same total as the full counts.
			_numberOfNewReports.setValue(((_newReportInfos != null) ? _newReportInfos.size() : 0) + ((_newGroupReportInfos != null) ? _newGroupReportInfos.size() : 0));
			totalItems += _numberOfNewReports.getValue();
			
			_numberOfNewGroups.setValue((_newGroupInfoMap != null) ? _newGroupInfoMap.size() : 0);
			totalItems += _numberOfNewGroups.getValue();
			
			_numberOfNewImages.setValue((_newCapturedImageInfos != null) ? _newCapturedImageInfos.size() : 0);
			totalItems += _numberOfNewImages.getValue();
			
			_numberOfNewReadings.setValue((_newOpmData != null) ? _newOpmData.getRecords().size() : 0);
			totalItems += _numberOfNewReadings.getValue();
		}
		catch (Exception err)
		{
			totalItems = 0;
			_numberOfReports.setValue(totalItems);
			_numberOfGroups.setValue(totalItems);
			_numberOfImages.setValue(totalItems);
			_numberOfReadings.setValue(totalItems);
			
			_groupInfoMap = new HashMap<String, StoredGroupInfo>();
			
			_numberOfNewReports.setValue(totalItems);
			_numberOfNewGroups.setValue(totalItems);
			_numberOfNewImages.setValue(totalItems);
			_numberOfNewReadings.setValue(totalItems);
			_newGroupInfoMap = new HashMap<String, StoredGroupInfo>();
		}
		
		// When the device holds nothing, the notification tied to this device's id is withdrawn.
		if (totalItems == 0)
		{
			_notifications.cancelNotification(id);
		}
		
		// The inherited item total is set last; ImportAllImpl and DeleteAllImpl both do nothing
		// while it is zero.
		_numberOfItems.setValue(totalItems);
	}
	
	/**
	 * Runs the import on the calling thread while the app is marked busy, and only when a device
	 * exists and the last Refresh found items. When the delete-after-import flag is set, the
	 * delete step runs no matter how many items were imported, and it works from the lists built
	 * before the import.
	 */
	@Override
	protected void ImportAllImpl()
	{
		if (_device != null && _numberOfItems.getValue() > 0)
		{
	        try
	        {
	        	_appStatus.pushIsBusy();

		        ImportOperation curOp = InitImportOperation();
		        
		        backgroundImport(curOp);
		        
		        if (_deleteAllAfterImport.getValue())
				{
		        	DeleteAllImpl();
				}
	        }
	        finally
	        {
	        	_appStatus.popIsBusy();
	        }
		}
	}
	
	private ImportOperation InitImportOperation()
	{
        // Each import gets a fresh operation, so its per-category counters start from zero.
        return new ImportOperation();
	}
	
	private boolean RaiseImportStatusUpdate(DataOperationStatus status, String itemName, int currentCount, int totalCount)
	{
		return RaiseImportStatusUpdate(status, itemName, currentCount, totalCount, new ArrayList<String>());
	}

	private boolean RaiseImportStatusUpdate(DataOperationStatus status, String itemName, int currentCount, int totalCount, ArrayList<String> failedItems)
	{
		return false;
	}
	
	/**
	 * Deletes from the device under the busy flag, then always refreshes, even when there was
	 * nothing to delete, so the counts match what the device still holds.
	 */
	@Override
	protected void DeleteAllImpl()
	{
		if (_device != null && _numberOfItems.getValue() > 0)
		{
	        try
	        {
	        	_appStatus.pushIsBusy();
	        	backgroundDelete();
	        }
	        finally
	        {
	        	_appStatus.popIsBusy();
	        }
		}
		
		Refresh();
	}
	
	/**
	 * Deletes every stored item from the last Refresh: grouped reports first, then standalone
	 * reports, then captured images, and finally the OPM data. Exceptions from single items are
	 * collected and logged at the end, so one failure does not stop the rest.
	 */
	private void backgroundDelete()
	{
		List<Exception> exceptions = new ArrayList<Exception>();
		boolean deletedOPMReadings = false;
		// Taken before anything is deleted, so the finally block can report on the readings even
		// after the device's data is gone.
		int opmReadingsCount = _numberOfReadings.getValue();
		
		boolean cancel = false;
		
		try
		{
			List<StoredImageInfo> storedImagesToDelete = new ArrayList<StoredImageInfo>();
			storedImagesToDelete.addAll(_groupReportInfos);
			storedImagesToDelete.addAll(_reportInfos);
			storedImagesToDelete.addAll(_capturedImageInfos);
			
			for (StoredImageInfo imageInfo : storedImagesToDelete)
			{
				try
				{
					// An item counts as deleted only if the device is still connected and
					// DeleteStoredImage returns true. A device that drops mid-run therefore lists
					// each remaining item as failed instead of throwing.
					if (_device.getIsConnected() && _device.DeleteStoredImage(imageInfo))
					{
						_currentCount++;
					}
					else
					{
						if (imageInfo != null && !Utils.IsNullOrEmpty(imageInfo.getLongFileName()))
						{
							_failedItems.add(imageInfo.getLongFileName());
						}
					}
				}
				catch (Exception err)
				{
					if (imageInfo != null && !Utils.IsNullOrEmpty(imageInfo.getLongFileName()))
					{
						_failedItems.add(imageInfo.getLongFileName());
					}
					exceptions.add(err);
				}
			}
			
			// Groups have no delete call of their own; every group is added to the tally once its
			// reports have been tried.
			_currentCount += _groupInfoMap.size();
			
			try
			{
				// OPM data is deleted in a single call, and only when the last Refresh found
				// readings; on success all of them are added to the tally at once.
				int opmCount = _numberOfReadings.getValue();
				if (opmCount > 0)
				{
					if (_device.getIsConnected() && _device.DeleteOPMData())
					{
						deletedOPMReadings = true;
						_currentCount += opmCount;
					}
					else
					{
						_failedItems.add("(OPM Measurements)");
					}
				}
			}
			catch (Exception err)
			{
				_failedItems.add("(OPM Measurements)");
				exceptions.add(err);
			}
		}
		catch (Exception err)
		{
			Logger.Error("Caught exception on background thread while processing delete command.", err);
			return;
		}
		finally
		{
			Logger.Debug("Successfully deleted {0} of {1} reports/captured image", _currentCount, _numberOfReports.getValue() + _numberOfImages.getValue());
			
			if (opmReadingsCount > 0 && !cancel)
			{
				if (deletedOPMReadings)
				{
					Logger.Debug("Successfully deleted {0} OPM readings", opmReadingsCount);
				}
				else
				{
					Logger.Debug("Failed to delete OPM readings");
				}
			}
			
			if (exceptions.size() > 0)
			{
				Logger.Warn("Caught {0} exceptions while processing delete command:", exceptions.size());
				for (int i=0; i<exceptions.size(); i++)
				{
					Logger.Error(String.format("Exception %d of %d: %s", i+1, exceptions.size(), exceptions.get(i).getMessage()), exceptions.get(i));
				}
			}
		}
	}
	
	private void _deriveDestPath()
	{
		Calendar now = Calendar.getInstance();
		String datePart = String.format("{0:D4}{1:D2}{2:D2}", now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DATE));
		String devicePart = "";
		if (_device != null)
		{
			devicePart = _device.getDeviceType().toString().replace('_', '-') + "_" + _device.getLabel();
		}
		_deviceRootPath = Folders.Downloads + "/JDSU/FiberChekMOBILE/Archives/" + devicePart;
		String path = _deviceRootPath + "/" + datePart;
		_importDestinationPath.setValue(path);
	}
	
    /**
     * Imports one standalone report. The device fills in the inspection result and user info
     * through Ref outputs. A report whose checksum is already archived shows a toast and returns
     * false without touching the failed list, so a duplicate counts as skipped, not failed. True
     * is returned once the write was attempted, even if WriteToDisk produced no file. A device
     * refusal or an exception records the long file name, when that name is non-empty.
     */
    private boolean _importStandardReport(StoredImageInfo imageInfo, IOrcaDevice device, IPropertyMap auxInfo, List<String> failedItems, List<Exception> exceptions)
    {
    	try
    	{
    		Ref<CombinedInspectionResult> inspResult = new Ref<CombinedInspectionResult>();
    		Ref<UserInfo> userInfo = new Ref<UserInfo>();
    		if (device.getIsConnected() && device.ImportInspection(imageInfo.getHandle(), inspResult, userInfo, imageInfo.getIndex()))
    		{
    			InspectionReport report = new InspectionReport(auxInfo);
    			report.CombinedInspectionResult = inspResult.item;
    			report.UserInfos.add(userInfo.item);
    			report.reportLayout = ReportLayout.Standard;
    			String fileName = imageInfo.getLongFileName();
    			// The checksum is computed from the inspection result alone, so the same
    			// inspection stored under another file name is still caught as a duplicate.
    			String checksum = Utils.getReportChecksum(report.CombinedInspectionResult);
    			if (_archive.fileExistsInArchive(checksum))
    			{
    				_toastSvc.show(RStringResolver.getLocalized("Report not imported. File exists in archive:") + " " + fileName);
    				return false;
    			}
    			File file = report.WriteToDisk(fileName, _reportSettings.getFormat(), _reportSettings.getFieldSeparator(), checksum, _reportSettings.getSaveSupportFiles());
    			if (file != null)
    			{
    				_toastSvc.show(RStringResolver.getLocalized("Report imported:") + " " + file.getAbsolutePath());
    			}
        		return true;
    		}
    		if (imageInfo != null && !Utils.IsNullOrEmpty(imageInfo.getLongFileName()))
			{
				failedItems.add(imageInfo.getLongFileName());
			}
    	}
    	catch (Exception err)
    	{
    		if (imageInfo != null && !Utils.IsNullOrEmpty(imageInfo.getLongFileName()))
			{
				failedItems.add(imageInfo.getLongFileName());
			}
    		exceptions.add(err);
    	}
		return false;
    }
    
    //If successful, returns the number of reports imported into the group.
    //If the group report already exists in the archive, returns 0.
    private int _importConsolidatedReport(StoredGroupInfo curGroup, IOrcaDevice device, IPropertyMap auxInfo, List<String> failedItems, List<Exception> exceptions)
    {
    	int importedReportCount = 0;
    	List<StoredImageInfo> reportsInGroup = new ArrayList<StoredImageInfo>();
    	for (StoredImageInfo imageInfo : _groupReportInfos)
    	{
    		if (imageInfo.getGroupHandle().equals(curGroup.getHandle()))
    		{
    			reportsInGroup.add(imageInfo);
    		}
    	}
    	
    	// Sorted by ascending timestamp, so the results appear in capture order and the first
    	// result, which supplies the checksum, is the earliest.
    	Collections.sort(reportsInGroup, new Comparator<StoredImageInfo>() {
			@Override
			public int compare(StoredImageInfo left, StoredImageInfo right) {
				return left.getTimeStamp().compareTo(right.getTimeStamp());
			}
		});
    	
    	// The report gets a cache path under the archives folder, named FCMOBILECACHE followed by
    	// the group name. Dispose in the finally block below releases it whether or not the write
    	// succeeds.
    	InspectionReport report = new InspectionReport(_curDeviceInfo,
    			new File(FCMConfig.ArchivesFolder, "FCMOBILECACHE" + curGroup.getGroupName()).getAbsolutePath());
    	for (StoredImageInfo imageInfo : reportsInGroup)
    	{
    		try
    		{
    			Ref<CombinedInspectionResult> inspResult = new Ref<CombinedInspectionResult>();
        		Ref<UserInfo> userInfo = new Ref<UserInfo>();
        		if (_device.getIsConnected() && _device.ImportInspection(imageInfo.getHandle(), inspResult, userInfo, imageInfo.getIndex()))
        		{
        			// FiberName is overwritten with the stored long file name, so each result in
        			// the combined report is labelled by its file on the device.
        			inspResult.item.FiberName = imageInfo.getLongFileName();
        			
        			report.InspectionResults.Add(inspResult.item);
        			report.UserInfos.add(userInfo.item);
        			report.reportLayout = ReportLayout.Consolidated;
        			
        			importedReportCount++;
        		}
        		else
        		{
        			if (imageInfo != null && !Utils.IsNullOrEmpty(imageInfo.getLongFileName()))
    	    		{
    					failedItems.add(imageInfo.getLongFileName());
    	    		}
        		}
    		}
    		catch (Exception err)
    		{
    			if (imageInfo != null && !Utils.IsNullOrEmpty(imageInfo.getLongFileName()))
        		{
    				failedItems.add(imageInfo.getLongFileName());
        		}
    			exceptions.add(err);
    		}
    	}
		// An exception from the checksum or the write is not caught here. It passes through the
		// finally block to backgroundImport, whose catch ends the whole import.
		try
		{
		// A group whose reports all failed writes no file and returns 0, the same value as a
		// duplicate.
		if (report.InspectionResults.getCount() > 0)
		{
			String fileName = curGroup.getGroupName();
			// Duplicate detection looks only at the first, earliest result, so a group counts as
			// archived whenever that one result's checksum is archived.
			String checksum = Utils.getReportChecksum(report.InspectionResults.Get(0));
			if (_archive.fileExistsInArchive(checksum))
			{
				_toastSvc.show(RStringResolver.getLocalized("Report not imported. File exists in archive:") + " " + fileName);
				return 0;
			}
			File file = report.WriteToDisk(fileName, _reportSettings.getFormat(), _reportSettings.getFieldSeparator(), checksum, _reportSettings.getSaveSupportFiles());
			if (file != null)
			{
				_toastSvc.show(RStringResolver.getLocalized("Report imported:") + " " + file.getAbsolutePath());
			}
		}
		}
		finally
		{
			report.Dispose();
		}
    	return importedReportCount;
    }
    
    /**
     * Builds the saved name and writes the image unless its checksum is already archived. The
     * group prefix and magnification tag are added only when a magnification is given, so a single
     * image keeps its bare name. For example, file F1 in group G at high magnification becomes "G
     * - F1 [highmag]", and with an empty group it becomes "F1 [highmag]". True is returned once
     * SaveImage has run, even if it produced no file.
     */
    private boolean _trySaveImage(FCProImage image, String fileName, String group, MagnificationType magnification)
    {
    	if (magnification != null)
		{
    		fileName = (Utils.IsNullOrEmpty(group) ? "" : group + " - ") + fileName;
			if (magnification == MagnificationType.High)
			{
				fileName += " [highmag]";
			}
			else if (magnification == MagnificationType.Low)
			{
				fileName += " [lowmag]";
			}
		}
    	String checksum = Utils.getImageChecksum(image);
		if (_archive.fileExistsInArchive(checksum))
		{
			_toastSvc.show(RStringResolver.getLocalized("Image not imported. File exists in archive:") + " " + fileName);
			return false;
		}
		else
		{
			Ref<File> file = new Ref<File>();
			// SaveImage reports the file it wrote through the Ref, so the toast appears only when
			// a file was actually produced.
			Utils.SaveImage(image, _deviceRootPath, fileName, _reportSettings, _curDeviceInfo, checksum, file);
			if (file.item != null)
			{
				_toastSvc.show(RStringResolver.getLocalized("Image imported:") + " " + file.item.getAbsolutePath());
			}
			return true;
		}
    }
    
    /**
     * Asks the device for the image, which may come back as a low-magnification,
     * high-magnification or single picture. Only the first non-null one, in that order, is saved,
     * so when both magnifications are present only the low one is written. If the device call
     * succeeds but all three are null, false is returned without adding to the failed list.
     */
    private boolean _importCapturedImage(StoredImageInfo imageInfo, IOrcaDevice device, IPropertyMap auxInfo, List<String> failedItems, List<Exception> exceptions)
    {
    	try
    	{
			Ref<FCProImage> lowMag = new Ref<FCProImage>();
			Ref<FCProImage> highMag = new Ref<FCProImage>();
			Ref<FCProImage> singleImage = new Ref<FCProImage>();
			if (device.getIsConnected() && device.ImportImage(imageInfo.getHandle(),
					lowMag, highMag, singleImage))
			{
				String fileName = imageInfo.getLongFileName();
				String groupName = imageInfo.getGroupName();
				if (lowMag.item != null)
				{
					return _trySaveImage(lowMag.item, fileName, groupName, MagnificationType.Low);
				}
				else if (highMag.item != null)
				{
					return _trySaveImage(highMag.item, fileName, groupName, MagnificationType.High);
				}
				else if (singleImage.item != null)
				{
					return _trySaveImage(singleImage.item, fileName, groupName, null);
				}
			}
			else
			{
    			if (imageInfo != null && !Utils.IsNullOrEmpty(imageInfo.getLongFileName()))
	    		{
					failedItems.add(imageInfo.getLongFileName());
	    		}
    		}
    	}
    	catch (Exception err)
    	{
    		if (imageInfo != null && !Utils.IsNullOrEmpty(imageInfo.getLongFileName()))
    		{
				failedItems.add(imageInfo.getLongFileName());
    		}
    		exceptions.add(err);
    	}
    	return false;
    }
    
    /**
     * Writes every OPM reading from the last Refresh to a new CSV file in the archives folder and
     * returns how many rows were written. Nothing happens when the reading count is zero. A
     * disconnected device or an exception adds "(OPM Measurements)" to the failed list. The rows
     * come from the cached data, not from a fresh read, so Refresh must have run first.
     */
    private int _importPowerMeterReadings(IOrcaDevice device, IPropertyMap auxInfo, List<String> failedItems, List<Exception> exceptions)
    {
        int importedOPMReadings = 0;
        try
        {
        	if (_numberOfReadings.getValue() > 0)
	        {
	            if (_device.getIsConnected())
	            {
	            	Calendar now = java.util.Calendar.getInstance();
					// Calendar months are zero-based, hence the +1. Month and day are padded to
					// two digits, so month 3 and day 5 become 03 and 05, and the base name is the
					// device type, an underscore, then year, month and day.
					int monthNum = now.get(java.util.Calendar.MONTH) + 1;
					String month = (monthNum >= 10) ? String.valueOf(monthNum) : "0" + String.valueOf(monthNum);
					int dayNum = now.get(java.util.Calendar.DAY_OF_MONTH);
					String day = (dayNum >= 10) ? String.valueOf(dayNum) : "0" + String.valueOf(dayNum);
		        	String baseName = _device.getDeviceType().toString().replace('_', '-') + "_" + now.get(java.util.Calendar.YEAR) + month + day;
				    // If the file named by getNextAvailableFileName already exists, nothing is
				    // written, 0 is returned and no failure is recorded.
				    String fileName = Utils.getNextAvailableFileName(baseName, FCMConfig.ArchivesFolder, ".csv");
				    File file = new File(FCMConfig.ArchivesFolder, fileName);
				    boolean newFile = false;
				    
					if (!file.exists())
					{
						newFile = true;
					}
					
					if (newFile)
					{
						// Parent folders are created before the writer opens, so a missing
						// archives folder does not make FileWriter fail.
						file.getParentFile().mkdirs();
						FileWriter writer = new FileWriter(file);
						try
						{
						if (newFile)
						{
							String header = "Date,Time,Power Reading,Units,Wavelength (nm),Frequency (Hz),Notes\r\n";
							writer.write(header);
						}
						
				        PowerUnits units;
				        for (OPMRecord source : _opmData.getRecords())
				        {
				            ReadingsWrapper value = new ReadingsWrapper(source, DeviceType.ORCA);
				            // Reference mode gives dB. Otherwise a unit string ending in W gives
				            // mW, compared upper-cased in the US locale so a lowercase w also
				            // matches. Anything else is dBm.
				            units = PowerUnits.dBm;
				
				            if (value.getIsRefMode())
				            {
				                units = PowerUnits.dB;
				            }
				            else if (source.getUnits().toUpperCase(Locale.US).endsWith("W"))
				            {
				                units = PowerUnits.mW;
				            }
				
				            FormattedReadingValue reading = new FormattedReadingValue(value, units);
				
				            Calendar timeStamp = source.getTimeStamp();
				            String date = String.format(Locale.US, "%1$tY/%1$tm/%1$td", timeStamp);
				            String time = String.format(Locale.US, "%1$tH:%1$tM:%1$tS", timeStamp);
				            double rawReading = value.getReading();
				        	String formattedReading;
				            // Only Valid readings are printed as numbers. A value of 99 or more
				            // prints Low when the unit is mW and High otherwise. A value of -99 or
				            // less prints Low. Anything in between prints with two decimals in the
				            // US locale, so -12.345 becomes -12.35. Readings that are not Valid
				            // print the name of their reading type.
				            if (value.getReadingType() == ReadingValueType.Valid)
				            {
				                if (value.getReading() >= 99 && units == PowerUnits.mW)
				                {
				                    formattedReading = ReadingValueType.Low.toString();
				                }
				                else if (value.getReading() >= 99)
				                {
				                    formattedReading = ReadingValueType.High.toString();
				                }
				                else if (value.getReading() <= -99)
				                {
				                    formattedReading = ReadingValueType.Low.toString();
				                }
				                else
				                {
				                    formattedReading = String.format(Locale.US, "%.2f", rawReading);
				                }
				            }
				            else
				            {
				                formattedReading = value.getReadingType().toString();
				            }
				            // The Units column holds the device's own unit string, not the unit
				            // chosen above. A null note becomes an empty field, and each row ends
				            // in CRLF like the header.
				            String line = date + "," + time + "," + formattedReading + "," + source.getUnits() + "," + reading.getWavelength() + "," + reading.getFrequency() + "," + ((source.getNotes() == null) ? "" : source.getNotes()) + "\r\n";
				            
				            writer.append(line);
				            importedOPMReadings++;
				            // Each row also advances the shared tally that backgroundDelete adds
				            // to.
				            _currentCount ++;
				        }
				        
				        writer.flush();
						}
						finally
						{
				        // The writer is closed in finally, so the file handle is released even if
				        // a row fails. The toast after it appears only when every row was written.
				        writer.close();
						}
						_toastSvc.show(RStringResolver.getLocalized("OPM readings imported:") + " " + file.getAbsolutePath());
					}
				}
	            else
	    		{
					failedItems.add("(OPM Measurements)");
	    		}
        	}
        }
    	catch (Exception err)
    	{
    		failedItems.add("(OPM Measurements)");
    		exceptions.add(err);
    	}
        return importedOPMReadings;
    }
    
    /**
     * Imports each category in turn: standalone reports, then groups, then images, then OPM
     * readings. The status text is updated before each stage, and each success is added to the
     * operation's counters. Per-item failures are handled inside the helpers, so one bad item does
     * not stop its stage. Only an exception that escapes a helper ends the run early, and even
     * then the finally block logs the per-category results and records the breadcrumb.
     */
    private void backgroundImport(ImportOperation curOp)
    {
		_exceptions = new ArrayList<Exception>();
		int importedReportCount = 0;
		int importedGroupsCount = 0;
		int importedImageCount = 0;
		int importedOPMReadings = 0;
		try
		{
            _appStatus.setStatus("Importing Reports...");
			for (StoredImageInfo imageInfo : _reportInfos)
			{
				// The same _failedItems list is passed to every helper, so failures from all
				// stages end up in one place.
				if (_importStandardReport(imageInfo, _device, _curDeviceInfo, _failedItems, _exceptions))
				{
					curOp.getSingleInspectionCounts().setImported(curOp.getSingleInspectionCounts().getImported() + 1);
					curOp.getAllItemsCounts().setImported(curOp.getAllItemsCounts().getImported() + 1);
					importedReportCount ++;
				}
			}
			
			_appStatus.setStatus("Importing Grouped Reports...");
			for (StoredGroupInfo curGroup : _groupInfoMap.values())
			{
				int numReports = _importConsolidatedReport(curGroup, _device, _curDeviceInfo, _failedItems, _exceptions);
				if (numReports > 0)
				{
					// Grouped counts grow by the number of reports imported from the group, not by
					// one, so importedReportCount covers both standalone and grouped reports.
					curOp.getGroupedInspectionCounts().setImported(curOp.getGroupedInspectionCounts().getImported() + numReports);
					curOp.getAllItemsCounts().setImported(curOp.getAllItemsCounts().getImported() + numReports);
					importedReportCount += numReports;
					importedGroupsCount ++;
				}
			}
			
			_appStatus.setStatus("Importing Images...");
			for (StoredImageInfo imageInfo : _capturedImageInfos)
			{
				if (_importCapturedImage(imageInfo, _device, _curDeviceInfo, _failedItems, _exceptions))
				{
					curOp.getCaptureImageCounts().setImported(curOp.getCaptureImageCounts().getImported() + 1);
					curOp.getAllItemsCounts().setImported(curOp.getAllItemsCounts().getImported() + 1);
					importedImageCount ++;
				}
			}
			
			_appStatus.setStatus("Importing OPM Measurements...");
			int numReadings = _importPowerMeterReadings(_device, _curDeviceInfo, _failedItems, _exceptions);
			if (numReadings > 0)
			{
				// All the readings count as a single item in the operation counters because they
				// go into one file, while importedOPMReadings keeps the row count.
				curOp.getOPMRecordCounts().setImported(curOp.getOPMRecordCounts().getImported() + 1);
				curOp.getAllItemsCounts().setImported(curOp.getAllItemsCounts().getImported() + 1);
			}
			importedOPMReadings += numReadings;
		}
		catch (Exception err)
		{
			Logger.Error("Caught exception on background thread while processing import command.", err);
			return;
		}
		finally
		{
			// The report total logged here is standalone plus grouped reports, the same set that
			// importedReportCount accumulates.
			Logger.Debug("Successfully imported {0} of {1} reports", importedReportCount, _reportInfos.size() + _groupReportInfos.size());
			Logger.Debug("Successfully imported {0} of {1} captured images", importedImageCount, _capturedImageInfos.size());
			Logger.Debug("Successfully imported {0} of {1} inspection groups", importedGroupsCount, _groupInfoMap.size());
			
			if (_opmData != null && _opmData.getRecords() != null && _opmData.getRecords().size() > 0)
			{
				if (importedOPMReadings > 0)
				{
					Logger.Debug("Successfully imported {0} OPM readings", _opmData.getRecords().size());
				}
				else
				{
					Logger.Debug("Failed to import OPM readings");
				}
			}
			
			if (_exceptions.size() > 0)
			{
				Logger.Warn("Caught {0} exceptions while processing import command:", _exceptions.size());
				for (int i=0; i<_exceptions.size(); i++)
				{
					Logger.Error(String.format("Exception %d of %d: %s", i+1, _exceptions.size(), _exceptions.get(i).getMessage()), _exceptions.get(i));
				}
			}
			
			// The breadcrumb receives the local counts, with readings given as a row count rather
			// than as the single item used in the operation counters.
			Breadknife.makeImportBreadcrumb(_device, importedOPMReadings, importedReportCount, importedGroupsCount, importedImageCount);
		}
    }
    
    private void backgroundImport2(Object importOperation)
	{
		ImportOperation curOp = (ImportOperation)importOperation;
		try
		{
			File importDestinationDir = new File(_importDestinationPath.getValue());
			if (!importDestinationDir.exists())
			{
				importDestinationDir.mkdirs();
			}

			StrataSyncDevice device = new StrataSyncDevice(_device);
			String deviceInfoPath = Folders.Downloads + "/JDSU/FiberChekMOBILE/.strataSync/" + _device.getUniqueID() + "/DeviceInfo.json";

			File deviceInfoFile = new File(deviceInfoPath);
			if (deviceInfoFile.exists())
			{
				device.readFromFile(deviceInfoPath);
			}
			else
			{
				deviceInfoFile.mkdirs();
			}
			device.fillInUserInfo(_userInfo);
			device.setImportDirPath(_importDestinationPath.getValue());
			device.setBaseDirPath(_deviceRootPath);
			device.writeToFile();

			String ext;
			if (_reportSettings.getFormat() == ReportFormat.HTML)
			{
				ext = ".html";
			}
			else
			{
				ext = ".pdf";
			}
			ArrayList<String> fileNames = new ArrayList<String>();

			for(StoredImageInfo storedImageInfo : curOp.getSingleInspections())
			{
				fileNames.add(storedImageInfo.getLongFileName() + ext);
			}

			for(StoredGroupInfo storedGroupInfo : curOp.getInspectionGroups())
			{
				fileNames.add(storedGroupInfo.getGroupName() + ext);
			}

			for(StoredImageInfo storedImageInfo : curOp.getCapturedImages())
			{
				fileNames.add(storedImageInfo.getLongFileName() + "[lowmag].png");
				fileNames.add(storedImageInfo.getLongFileName() + "[highmag].png");
			}

			for (String name : fileNames)
			{
				String filePath = _importDestinationPath + "/" + name;
				File file = new File(filePath);
				if (file.exists())
				{
					curOp.setFileNameConflictCount(curOp.getFileNameConflictCount() + 1);
				}
			}

			String opmCSVFileName = String.format(Locale.US, "{0}.opm", _device.getDeviceType().toString().replace('_', '-'));
			File csvFile = new File(_importDestinationPath + "/" + opmCSVFileName);
			if (csvFile.exists())
			{
				curOp.setFileNameConflictCount(curOp.getFileNameConflictCount() + 1);
			}

			ImportSingleInspections(curOp);
			if(!curOp.getCancel())
			{
				ImportGroups(curOp);
			}
			if(!curOp.getCancel())
			{
				ImportCapturedImages(curOp);
			}
			if(!curOp.getCancel())
			{
				ImportOPMRecords(curOp);
			}
		}
		catch (Exception err)
		{
			Logger.Error("Caught exception on background thread while processing import command.", err);
		}
		finally
		{
			if (curOp.getCancel())
			{
				curOp.setStatus(DataOperationStatus.Canceled);
			}
			else if (curOp.getAllItemsCounts().getImported() + curOp.getAllItemsCounts().getSkipped() >= curOp.getAllItemsCounts().getTarget())
			{
				curOp.setStatus(DataOperationStatus.CompletedSuccessfully);
			}
			else
			{
				curOp.setStatus(DataOperationStatus.CompletedWithErrors);
			}

			if (curOp.getCancel())
			{
				Logger.Debug("User canceled import before it was finished");
			}
			IPropertyMap counts = FormatImportCounts(curOp);
			StringBuilder stringBuilder = new StringBuilder();
			SSTUtils.writeJSON(counts, stringBuilder, true);
			Logger.Debug("Imported Counts: " + stringBuilder.toString());
			if (curOp.getExceptions().size() > 0)
			{
				Logger.Warn("Caught {0} exceptions while processing import command:", curOp.getExceptions().size());
				int i;
				for (i=0; i<curOp.getExceptions().size(); i++)
				{
					Logger.Error(String.format("Exception {0} of {1}: {2}", i + 1, curOp.getExceptions().size(), curOp.getExceptions().get(i).getMessage()), curOp.getExceptions().get(i));
				}
			}

			
			try
			{
				HashMap<String, String> props = new HashMap<String, String>();
				props.put("dev", _device != null ? _device.getDisplayName() : "null");
				props.put("cancel", (curOp.getCancel() ? "1" : "0"));
				props.put("onlyNewData", _importOnlyNewDataProp.getValue() ? "true" : "false");
				props.put("counts", stringBuilder.toString());
				props.put("failed", String.valueOf(curOp.getFailedItems().size()));
				props.put("err", String.valueOf(curOp.getExceptions().size()));
				
				Breadknife.makeImportBreadcrumb(_device, curOp.getOPMRecordCounts().getImported(), curOp.getSingleInspectionCounts().getImported(), curOp.getGroupedInspectionCounts().getImported(), curOp.getCaptureImageCounts().getImported());
			}
			catch (Exception err)
			{
				Logger.Warn("ActivityMonitor exception", err);
			}
		}
	}

	private static IPropertyMap FormatImportCounts(ImportOperation curOp)
	{
		PropertyMap map = new PropertyMap();
		FormatImportCount(curOp.getSingleInspectionCounts(), map.setNewPropertyMap("SingleInspections"));
		FormatImportCount(curOp.getGroupedInspectionCounts(), map.setNewPropertyMap("GroupedInspections"));
		FormatImportCount(curOp.getGroupCounts(), map.setNewPropertyMap("Groups"));
		FormatImportCount(curOp.getCaptureImageCounts(), map.setNewPropertyMap("CapturedImages"));
		FormatImportCount(curOp.getOPMRecordCounts(), map.setNewPropertyMap("OPMRecords"));
		return map;
	}

	private static void FormatImportCount(ImportCounts counts, IPropertyMap map)
	{
		map.setInt("All", counts.getAll());
		map.setInt("New", counts.getNew());
		map.setInt("Imported", counts.getImported());
		if (counts.getSkipped() > 0)
		{
			map.setInt("Skipped", counts.getSkipped());
		}
		map.setInt("Target", counts.getTarget());
	}

	private void ImportSingleInspections(ImportOperation curOp)
	{

	}

	private void ImportGroups(ImportOperation curOp)
	{

	}

	private void ImportCapturedImages(ImportOperation curOp)
	{

	}

	private boolean SaveCapturedImage(FCProImage image, Date timestamp, Ref<MagnificationType> mag, String fileNameBase, ImportOperation curOp)
	{
		return false;
	}

	private void ImportOPMRecords(ImportOperation curOp)
	{

	}

	private String CreateJsonString(UserInfo groupUserInfo, OverallResult overallResult, IPropertyMap deviceInfo, IPropertyMap reportsMap)
	{
		String gps = "NA,NA,NA";

		IPropertyMap groupJson = new PropertyMap();

		FCMUtils.writeCommonMetadata(
				"TESTDATA.Inspection Report",
				groupUserInfo,
				_reportSettings.getFieldSeparator(),
				System.currentTimeMillis(),
				gps,
				deviceInfo,
				groupJson);

		groupJson.setString("OverallResult", overallResult.Result());
		groupJson.setString("ResultDetails", overallResult.DetailedResult());

		StringBuilder stringBuilder = new StringBuilder();

		IPropertyMap jsonPropertyMap = groupJson.setNewPropertyMap("Reports");
		SSTUtils.merge(reportsMap, jsonPropertyMap);

		SSTUtils.writeJSON(groupJson, stringBuilder, false);
		return stringBuilder.toString();
	}

	private String CreateJsonString(long timestampUTC, IUserInfo userInfo, IPropertyMap deviceInfo)
	{
		String gps = "NA,NA,NA";
		IPropertyMap jsonPropertyMap = new PropertyMap();
		FCMUtils.writeCommonMetadata(
				"TESTDATA.Image",
				userInfo, _reportSettings.getFieldSeparator(),
				timestampUTC,
				gps,
				deviceInfo,
				jsonPropertyMap);

		jsonPropertyMap.setString("OverallResult", "none");
		jsonPropertyMap.setString("ResultDetails", "none");

		StringBuilder stringBuilder = new StringBuilder();
		SSTUtils.writeJSON(jsonPropertyMap, stringBuilder, false);
		return stringBuilder.toString();
	}
	
	/**
	 * StrataSync state is read from the manager on every call rather than cached here.
	 */
	public boolean getHadSuccessfulSync()
	{
		return _ssManager.getHadSuccessfulSync();
	}
	
	public boolean getIsStrataSyncEnabled()
	{
		return _ssManager.getIsStrataSyncEnabled();
	}
	
	/**
	 * Reads the observable property created in the constructor, which starts as false.
	 */
	public boolean getCanRunSSSync()
	{
		return _canRunSSSyncProp.getValue();
	}
}
