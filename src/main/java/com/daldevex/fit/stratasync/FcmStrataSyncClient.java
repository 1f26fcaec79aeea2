package com.daldevex.fit.stratasync;

import android.util.Log;

import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IDevice;
import com.daldevex.fit.fcmobile.application.IDeviceManager;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.fcmobile.application.inspection.MicFirmwareUpdater;
import com.daldevex.fit.fcmobile.application.inspection.MicOptionUpdater;
import com.daldevex.fit.fcmobile.application.settings.IStrataSyncInfo;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.microscopes.SCFMicroscope;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.sst.IPropertyMap;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FcmStrataSyncClient
  extends StrataSyncClient
  implements IFcmStrataSyncClient
{
  public static final String   LOG_TAG = FcmStrataSyncClient.class.getSimpleName();

  private static final String  _baseClientFolder = Folders.Downloads + "/JDSU/FiberChekMOBILE";
  private String               _strataSyncFolder;
  private SyncStatus           _syncStatus;

  public final String Status_Started = "Status_Started";
  public final String Status_Finished = "Status_Finished";

  public IActionT<String> _syncStatusAction = new IActionT<String>() { @Override
        public void Invoke(String item) { NotifyPropertyChanged(item);} };

  /// <summary>
  /// Constructor
  /// </summary>
  public FcmStrataSyncClient(IStrataSyncInfo strataSyncInfo, IUserInfo userInfo, IDeviceManager deviceManager, IEventScope eventScope, IMessageBoxService msgBoxSvc, IToastService toastSvc, IApplicationStatus appStatus, ILoggerFactory loggerFactory)
  {
    super(FCMobileApp.getCurrent(), _baseClientFolder);

    _strataSyncInfo = strataSyncInfo;
    _userInfo       = userInfo;
    _deviceManager  = deviceManager;
    _eventScope     = eventScope;
    _msgBoxSvc      = msgBoxSvc;
    _toastSvc       = toastSvc;
    _appStatus      = appStatus;
    _loggerFactory  = loggerFactory;
    _logger         = _loggerFactory.CreateLogger(this);
  }

  public IEventHandlerT<SyncStatusEventArgs> SyncStatusUpdate2() {
    return _syncStatusUpdated;
  }

  private static EventHandlerTDelegate<SyncStatusEventArgs> _STATUSUPDATE = new EventHandlerTDelegate<SyncStatusEventArgs>();

  public static IEventHandlerTEvent<SyncStatusEventArgs> SyncStatusUpdate() { return _STATUSUPDATE; }

  private IEventHandlerT<SyncStatusEventArgs> _syncStatusUpdated = new IEventHandlerT<SyncStatusEventArgs>() { @Override public void Invoke(Object sender, SyncStatusEventArgs e) {
                                                                                                                  onSyncStatusUpdated(e);
                                                                                                             }};

  /// <summary>
  /// Event for notifying listeners that a property has changed.
  /// </summary>
  private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();

  /**
   * Raise the NotifyPropertyChanged event for the given property
   * 
   * @param propertyName name of property that changed
   */
  protected void NotifyPropertyChanged(String propertyName)
  {
    _propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(propertyName));
  }

  /**
   * Converts the StrataSync state to the equivalent FCMobile state
   * 
   * @param state StrataSync client state
   * 
   * @return FCMobile SyncStatus
   */
  public SyncStatus convertStateToSyncStatus(int state)
  {
    SyncStatus retVal = SyncStatus.Unknown;

    switch (state)
    {
      case 0: // TSC_STATE_IDLE
      case 1: // TSC_STATE_INITIALIZING
        retVal = SyncStatus.Initializing;
        break;
      case 2: // TSC_STATE_CONNECTING
        retVal = SyncStatus.Connecting;
        break;
      case 3: // TSC_STATE_DOWNLOADINGFILELIST
      case 4: // TSC_STATE_DOWNLOADINGFILES
        retVal = SyncStatus.DownloadingFiles;
        break;
      case 5: // TSC_STATE_UPLOADINGFILES
      case 8: // TSC_STATE_DISCONNECTY
        retVal = SyncStatus.UploadingFiles;
        break;
      case 9: // TSC_STATE_SYNCCOMPLETE
        retVal = SyncStatus.SyncComplete;
        break;
      case 10: // TSC_STATE_ERROR
        retVal = SyncStatus.Error;
        break;
      case 6: // TSC_STATE_DELETINGFILES
      case 7: // TSC_STATE_CONFIRM_UPLOAD
      case 11: // TSC_STATE_ABORT
      default:
        retVal = SyncStatus.Unknown;
        break;
    }

    return retVal;
  }

  /**
   * Called when StrataSync changes state.
   * 
   * @param state The new state.
   */
  @Override
  public void stateChangedCallback(int state, int previousState)
  {
    if (state == 0) // TSC_STATE_IDLE
    {
      fsGetSendFileSegmentDataCallbackCleanup();
      fsFileSegmentReceivedCallbackCleanup();
    }

    Log.i(LOG_TAG, "StrataSyncClient.stateChangedCallback: state = " + tscGetStateDesc(state) + ", previousState = " + tscGetStateDesc(previousState));

    _syncStatus = convertStateToSyncStatus(state);

    switch (_syncStatus)
    {
      case Initializing:
      case Connecting:
      case DownloadingFiles:
        // No information to pass along to interested parties
        NotifyStatusUpdated(_syncStatus);
        break;
      case UploadingFiles:
        if (state == 8) // TSC_STATE_DISCONNECTY
        {
          // Only notify when this state is reported
          if (_sendFileList != null)
          {
            // All of the files have been uploaded
            NotifyStatusUpdated(_syncStatus, _sendFileList.getCount(), _sendFileList.getCount());
          }
          else
          {
            NotifyStatusUpdated(_syncStatus);
          }
        }
        break;
      // no default; unknown or TSC states not directly related to sync
    }
  }

  /**
   * Called when StrataSync requests a file to be sent.
   * 
   * This class only needs the file info so this method just returns the FileData object obtained by calling
   * getSendFileOrDataCallback.
   * 
   * @return the FileData of the next file to send, or null at the end of the list
   */
  @Override
  public Object getSendFileOnlyCallback(int cmdId)
  {
    return getSendFileOrDataCallback(cmdId, "getSendFileOnlyCallback", false);
  }

  /**
   * Called when StrataSync requests either a file or file data to be sent.
   * 
   * Called by getSendFileDataCallback or getSendFileOnlyCallback
   * 
   * @return the FileData of the next file to send, or null at the end of the list
   */
  @Override
  public FileData getSendFileOrDataCallback(int cmdId, String desc, boolean getFileContents)
  {
    FileData fileData;

    if (_sendFileList == null)
    {
      _sendFileList = getSendFileList(getFileContents);
      fileData = _sendFileList.getFirstFile();
    }
    else
    {
      fileData = _sendFileList.getNextFile();
    }

    // We've reached the end of the send file list
    if (fileData == null)
    {
      Log.d(LOG_TAG, desc + ": " + "fileData = " + "null");

      _sendFileList = null;
    }
    // Just advanced to a new file in the list
    else
    {
      NotifyStatusUpdated(SyncStatus.UploadingFiles, _sendFileList.getCount(), _sendFileList.getPosition());

      Log.i(LOG_TAG, desc + ": " + "cmdId = " + cmdId + ", name = " + fileData.getName() + ", length = " + fileData.getLength() + ", tag = " + fileData.getTag() + ", type = " +
                     fileData.getType() + ", format = " + fileData.getFormat() + ", timestamp = " + fileData.getTimestamp() + ", techId = " + fileData.getTechId() + ", latitude = " + fileData.getLatitude() +
                     ", longitude = " + fileData.getLongitude() + ", info = " + fileData.getInfo() + ", fullPath = " + fileData.getFullPath());
    }

    return fileData;
  }

  /**
   * A SendFileList is an ordered list of files to be sent to StrataSync as a result of a SyncUpload.
   * 
   * This method returns a list of the files in _baseClientFolder that need to be sent to StrataSync as a result of a SyncUpload.
   * 
   * @param getFileContents If true, the file contents will be sent in addition to the file info.
   * 
   * @return The SendFileList.
   */
  protected SendFileList getSendFileList(boolean getFileContents)
  {
    Log.d(LOG_TAG, "StrataSyncClient.getSendFileList: _baseClientFolder = " + _baseClientFolder);
    Log.d(LOG_TAG, "StrataSyncClient.getSendFileList: _lastSuccessfulSync = " + _lastSuccessfulSync);
    Log.d(LOG_TAG, "StrataSyncClient.getSendFileList: _lastSuccessfulSync.item = " + _lastSuccessfulSync.item);
    Log.d(LOG_TAG, "StrataSyncClient.getSendFileList: _startOfSync = " + _startOfSync);
    Log.d(LOG_TAG, "StrataSyncClient.getSendFileList: _sendAllFiles = " + _sendAllFiles);
    Log.d(LOG_TAG, "StrataSyncClient.getSendFileList: _fileTypeToSend = " + _fileTypeToSend);

    return new SendFileList(_baseClientFolder, _lastSuccessfulSync.item.getTimeInMillis(), _startOfSync, _sendAllFiles, _fileTypeToSend, _device, getFileContents);
  }

  /**
   * Called when StrataSync requests file data to be sent
   * 
   * @return the FileData of the next file to send with its contents, or null
   */
  @Override
  public Object getSendFileDataCallback(int cmdId)
  {
    FileData fileData = getSendFileOrDataCallback(cmdId, "getSendFileDataCallback", true);

    while (fileData != null && fileData.getContents() == null)
    {
      fileData = getSendFileOrDataCallback(cmdId, "getSendFileDataCallback", true);
    }

    return fileData;
  }

  @Override
  public int upgradeVersionAvailableCallback(String version, String securityKey)
  {
    return 1;
  }

  /**
   * If the specified upgrade file is a newer firmware file, download it and mark the _updateFirmware flag so that the firmware will be updated when the sync is finished. In every case the
   * upgrade is skipped with a reason.
   */
  @Override
  public int upgradeAvailableCallback(int cmdId, String name, int length, String securityKey, String cData, String deployTime, int externalServer)
  {
    String s = "FcmStrataSyncClient.upgradeAvailableCallback: cmdId = " + cmdId + ", name = " + name + ", length = " + length + ", securityKey = " + securityKey + ", cData = " + cData + ", deployTime = " + deployTime + ", externalServer = " + externalServer;

    String skipUpgradeString = "Unknown firmware type";

    IPropertyMap cdataMap;
    String           firmwareType;
    String           firmwareVersion;

    if ((cData != null) && !cData.isEmpty() &&
            (deployTime != null) && !deployTime.isEmpty() &&
            (name != null) && !name.isEmpty()) {
      cdataMap = CDataParser.parse(cData);

      if (cdataMap != null) {
        if (cdataMap.canGetString("type")) {
          firmwareType = cdataMap.getString("type");
        } else {
          firmwareType = "";
        }
        if (cdataMap.canGetString("version")) {
          firmwareVersion = cdataMap.getString("version");
        } else {
          firmwareVersion = "";
        }

        if (firmwareType.equalsIgnoreCase("BUFEO")) {
          if (Long.parseLong(deployTime) > Long.parseLong(_strataSyncInfo.getLatestFirmwareDeployTime())) {
            _updateFirmware = true;
            downloadFirmware(name, "Bufeo.hex");

            _strataSyncInfo.setBufeoFirmwareUrl(name);
            _strataSyncInfo.setBufeoFirmwareDeployTime(deployTime);
            _strataSyncInfo.setBufeoFirmwareVersion(firmwareVersion);
            _strataSyncInfo.setBufeoFirmwareDeployed(false);

            skipUpgradeString = "Firmware will be updated after sync";
          }
        } else if (firmwareType.equalsIgnoreCase("DOLPHIN")) {
          if (Long.parseLong(deployTime) > Long.parseLong(_strataSyncInfo.getLatestFirmwareDeployTime())) {
            _updateFirmware = true;
            downloadFirmware(name, "Dolphin.hex");

            _strataSyncInfo.setDolphinFirmwareUrl(name);
            _strataSyncInfo.setDolphinFirmwareDeployTime(deployTime);
            _strataSyncInfo.setDolphinFirmwareVersion(firmwareVersion);
            _strataSyncInfo.setDolphinFirmwareDeployed(false);

            skipUpgradeString = "Firmware will be updated after sync";
          }
        } else if (firmwareType.equalsIgnoreCase("FCMOBILE")) {
          if (Long.parseLong(deployTime) > Long.parseLong(_strataSyncInfo.getLatestFirmwareDeployTime())) {
            _updateFirmware = true;
            downloadFirmware(name, "FiberChekMOBILE.apk");

            _strataSyncInfo.setFCMobileSoftwareUrl(name);
            _strataSyncInfo.setFCMobileSoftwareDeployTime(deployTime);
            _strataSyncInfo.setFCMobileSoftwareVersion(firmwareVersion);
            _strataSyncInfo.setFCMobileSoftwareDeployed(false);

            _strataSyncInfo.setLatestFirmwareDeployTime(deployTime);

            skipUpgradeString = "Firmware will be updated after sync";
          }
        }
      }
    }

    s = "FcmStrataSyncClient.upgradeAvailableCallback: skipUpgradeString = " + skipUpgradeString;

    tscSkipUpgrade(skipUpgradeString);

    return 1;
  }

  private IDeviceManager          _deviceManager;

  private IEventScope             _eventScope;
  private IMessageBoxService      _msgBoxSvc;
  private IToastService           _toastSvc;
  private IApplicationStatus      _appStatus;

  private ILogger                 _logger;
  private ILoggerFactory          _loggerFactory;

  private IStrataSyncDevice       _device;
  private IStrataSyncInfo         _strataSyncInfo;
  private IUserInfo               _userInfo;

  /**
   * Handles an option received from StrataSync.
   * 
   * @param cmdId Command ID of the most recent command received from the server.
   * @param securityKey Security key received from server
   * @param cData CData received from server
   * @param type Type received from server
   * @param encryption Encryption received from server
   * @param expiryDate Expiry date received from server
   * @param action Action received from server
   * @param name Name received from server
   * 
   * @return 1
   */
  @Override
  public int optionReceivedCallback(int cmdId, String securityKey, String cData, String type, String encryption, String expiryDate, String action, String name)
  {
    _numOptionsReceived++;

    boolean deviceFound = false;

    OptionData optionData = new OptionData(false, securityKey, cData, type, encryption, expiryDate, action, name);
    IPropertyMap cdataMap = CDataParser.parse(cData);
    if (cdataMap != null)
    {
      String serialNo;
      if (cdataMap.canGetString("serialNo"))
      {
        serialNo = cdataMap.getString("serialNo");
      }
      else
      {
        serialNo = "";
      }

      // Fall back to the name in the CData
      if (name.isEmpty())
      {
        if (cdataMap.canGetString("name"))
        {
          name = cdataMap.getString("name");
        }
        else
        {
          name = "";
        }
      }

      optionData.setDeployed(true);
      int index = _optionDataList.find(optionData);
      // See if we have already processed and reported this option
      if (index > -1)
      {
        _optionDataList.remove(index);
      }
      // This option has not been reported as deployed
      else
      {
        optionData.setDeployed(false);

        if (!serialNo.isEmpty())
        {

          // See if the device is on the list of available devices
          for (IDevice device : _deviceManager.getAvailableDevices())
          {
            if (device instanceof SCFMicroscope)
            {
              SCFMicroscope scfMicroscope = (SCFMicroscope) device;

              // Only Microscopes with the matching serialNo (stored in Label) are of interest
              if (scfMicroscope.getLabel().equals(serialNo))
              {
                // The option might already be enabled so no work will be done
                if (name.equalsIgnoreCase("PassFail"))
                {
                  if (scfMicroscope.getIsPassFailEnabled())
                  {
                    optionData.setDeployed(true);

                    index = _optionDataList.find(optionData);
                    if (index > -1)
                    {
                      _optionDataList.remove(index);
                    }

                    return 1;
                  }
                }
                else if (name.equalsIgnoreCase("FCMobile"))
                {
                  if (scfMicroscope.getIsFCMobileEnabled())
                  {
                    optionData.setDeployed(true);

                    index = _optionDataList.find(optionData);
                    if (index > -1)
                    {
                      _optionDataList.remove(index);
                    }

                    return 1;
                  }
                }
                else if (name.equalsIgnoreCase("DigitalVideo"))
                {
                  if (scfMicroscope.getIsDigitalVideoEnabled())
                  {
                    optionData.setDeployed(true);

                    index = _optionDataList.find(optionData);
                    if (index > -1)
                    {
                      _optionDataList.remove(index);
                    }

                    return 1;
                  }
                }

                MicOptionUpdater micOptionUpdater = new MicOptionUpdater((IMicroscope) device, securityKey, name, _eventScope, _msgBoxSvc, _toastSvc, _appStatus, _loggerFactory);

                boolean success = micOptionUpdater.updateOptionImpl();
                if (!success)
                {
                  // The option was not applied
                  String message = "Failed to deploy " + name + " option to " + scfMicroscope.getShortName() + " with serialNo " + scfMicroscope.getLabel();
                  tscSkipOption(message, cmdId);
                }

                return 1;
              }
            }
          }

          // No matching module is available - keep the option in the list
          if (!deviceFound)
          {
            tscSkipOption("Module with serialNo (" + serialNo + ") not found", cmdId);

            index = _optionDataList.find(optionData);
            if (index == -1)
            {
              _optionDataList.add(optionData);
            }

            return 1;
          }
        }
        else
        {
          tscSkipOption("serialNo was not provided", cmdId);
          return 1;
        }
      }
    }
    else
    {
      tscSkipOption("CData was not provided", cmdId);
      return 1;
    }

    return 1;
  }

  /**
   * Check whether StrataSync's time matches the system time.
   * 
   * If they differ by more than 5 minutes, show a warning that the time does not match the one sent from StrataSync and then continue as though nothing was wrong.
   * 
   * @param time StrataSync's time, e.g. 2014-01-02T15:59:41+00:00 or 2014-01-02T15:59:41-0500.
   * 
   * @return 1
   */
  @Override
  public int timeCallback(String time)
  {
    // Sample SS's time as well as the system's time
    Calendar c = Calendar.getInstance();
    String msTime = time;

    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    String systemTime = df.format(c.getTime());
    int length = systemTime.length();
    if (length == 24)
    {
      String firstPart = systemTime.substring(0, 22);
      String secondPart = systemTime.substring(22, 24);
      systemTime = firstPart + ":" + secondPart;
    }
    StringBuilder stringBuilder = new StringBuilder().append("FcmStrataSyncClient.timeCallback: ssTime = ").append(msTime).append(", ").append("System time = ").append(systemTime);

    int ssTimeZoneOffset = 0;
    int ssTimeZoneHours = 0;
    int ssTimeZoneMinutes = 0;

    // If it matches the original expected format, then get the timezone offset.
    length = msTime.length();
    if (length == 25)
    {
      String ssTimeZone = "GMT" + msTime.substring(19, 25);

      try
      {
        ssTimeZoneMinutes = Integer.valueOf(msTime.substring(23, 25));
        ssTimeZoneHours = Integer.valueOf(msTime.substring(19, 22));
      }
      catch (NumberFormatException e)
      {
        e.printStackTrace();
      }

      String tandz = "FcmStrataSyncClient.timeCallback: timeZoneHours = " + msTime.substring(19, 22) + ", " + "timeZoneMinutes = " + msTime.substring(23, 25);
      ssTimeZoneOffset = (ssTimeZoneHours * 60 + ssTimeZoneMinutes) * 60 * 1000;
      stringBuilder.append(", ").append("ssTimeZoneHours = ").append(ssTimeZoneHours).append(", ").append("ssTimeZoneMinutes = ").append(ssTimeZoneMinutes).append(", ").append("ssTimeZoneOffset = ").append(ssTimeZoneOffset);
    }

    try
    {
      Date date = df.parse(msTime);
      Calendar ssCalendar = Calendar.getInstance();
      ssCalendar.setTime(date);

      long num = (ssCalendar.getTimeInMillis() - c.getTimeInMillis());
      // Allow up to 5 minutes of difference
      if (Math.abs(num) > (5 * 60 * 1000))
      {
        String warning = RStringResolver.getLocalized("The time does not match the one sent from StrataSync.");
        warning += " " + msTime;
        _toastSvc.show(warning);
      }

    }
    catch (ParseException e)
    {
      e.printStackTrace();
    }
    return 1;
  }

  /**
   * Update Firmware on all FiberChek Microscopes
   */
  @Override
  protected void updateFirmware()
  {
    for (IDevice device : _deviceManager.getAvailableDevices())
    {
      String s = "device = " + device.toString();

      if (device instanceof SCFMicroscope)
      {
        SCFMicroscope scfMicroscope = (SCFMicroscope) device;

        MicFirmwareUpdater micFirmwareUpdater = new MicFirmwareUpdater((IMicroscope) device, _eventScope, _msgBoxSvc, _toastSvc, _appStatus, _loggerFactory);

        boolean success = micFirmwareUpdater.UpdateFirmwareImpl();

        if (success)
        {
          String model = scfMicroscope.getModel();
          String s2 = "scfMicroscope.getModel = " + scfMicroscope.getModel();

          if (model.equalsIgnoreCase("P5000I"))
          {
            if (Long.parseLong(_strataSyncInfo.getDolphinFirmwareDeployTime()) > Long.parseLong(_strataSyncInfo.getLatestFirmwareDeployTime()))
            {
              _strataSyncInfo.setLatestFirmwareDeployTime(_strataSyncInfo.getDolphinFirmwareDeployTime());
            }
          }
          else if (model.equalsIgnoreCase("BUFEO"))
          {
            if (Long.parseLong(_strataSyncInfo.getBufeoFirmwareDeployTime()) > Long.parseLong(_strataSyncInfo.getLatestFirmwareDeployTime()))
            {
              _strataSyncInfo.setLatestFirmwareDeployTime(_strataSyncInfo.getBufeoFirmwareDeployTime());
            }
          }
        }
      }
    }
  }

  /**
   * This is the start of the main loop that a StrataSync sync goes through.
   * 
   * @param strataSyncInfo The StrataSync settings.
   * @param device Information about the StrataSync-supported device requesting the sync (not the FCMobile). This will be updated as a result of the sync, e.g. its last successful sync is saved after a
   *          successful sync.
   */
  @Override
  public void run(IStrataSyncInfo strataSyncInfo, IStrataSyncDevice device)
  {
    _strataSyncInfo = strataSyncInfo;
    _device = device;

    _strataSyncFolder = _baseClientFolder + "/.strataSync/" + _device.getUniqueID();

    _optionDataList = new OptionDataList(_strataSyncFolder);
    _device.readFromFile(_strataSyncFolder + "/DeviceInfo.json");

    String id = _device.getUniqueID();
    String password = "";
    String family = "FiberChek";
    String model = _device.getModel();

    String version = _device.getHardwareVersion();

    // Mark the application as busy for the duration of the sync
    _appStatus.getIsBusy();
    _appStatus.pushIsBusy();
    _appStatus.getIsBusy();

    int retVal = tscInit(id, password, family, model, version);
    String s = "FcmStrataSyncClient.run: init: retVal = " + Integer.toString(retVal);

    retVal = tscDiagnostics(1);
    s = "FcmStrataSyncClient.run: diagnostics(1): retVal = " + Integer.toString(retVal);

    _logger.Debug("Sync started");
    RaiseStatusSync(Status_Started);
    setSyncResult(SyncResult.Unknown);

    try
    {
      String operatorFullPath = _strataSyncFolder + "/operator.xml";
      String operatorXml = new OperatorXmlGenerator(_userInfo).generate();

      Utils.writeStringToFile(operatorXml, operatorFullPath);

      String attribsFullPath = _strataSyncFolder + "/attribs.xml";
      File file = new File(attribsFullPath);
      File folder = new File(file.getParent());

      if (!folder.exists())
      {
        folder.mkdirs();
      }

      String clientVersion = tscGetClientVersion();

      s = "FcmStrataSyncClient.run: getClientVersion: clientVersion = " + clientVersion;

      String attribsXml = new AttribsXmlGenerator(clientVersion, _strataSyncInfo, _userInfo, _device).generate();

      if (attribsXml != null)
      {
        Utils.writeStringToFile(attribsXml, attribsFullPath);

        if (file.exists())
        {
          Ref<String> techName    = new Ref<>();
          Ref<String> techId      = new Ref<>();
          Ref<Calendar> lastSuccessfulSync = new Ref<>();

          lastSuccessfulSync.item = _device.getLastSuccessfulSync();

          _tscResult = sync(_strataSyncInfo.getStrataSyncServer(), _strataSyncInfo.getProxyUrl(), attribsFullPath, techName, techId, lastSuccessfulSync, _device);

          if ((techName.item != null) && !techName.item.isEmpty())
          {
            _userInfo.setOperator(techName.item);
          }

          if ((techId.item != null) && !techId.item.isEmpty())
          {
            _userInfo.setOperatorID(techId.item);
          }

          // Save the time of the last successful sync
          switch (SyncResult.fromTscResult(_tscResult))
          {
            case Success:
            case Success_HoldingBin:
              if (!_strataSyncInfo.getHadSuccessfulSync())
              {
                _strataSyncInfo.setHadSuccessfulSync(true);
              }

              _device.setLastSuccessfulSync(lastSuccessfulSync.item);

              _device.writeToFile();

              break;
            // The sync was not successful, so _device is not written back.
            default:
              break;
          }
        }
        else
        {
          s = "FcmStrataSyncClient.run: " + attribsFullPath + " does not exist.";

          _tscResult = TscResult.TSC_ERR_GENERAL_ERROR;
        }
      }
      else
      {
        _tscResult = TscResult.TSC_ERR_GENERAL_ERROR;
      }

      setSyncResult(SyncResult.fromTscResult(_tscResult));
      // Report the outcome, so the status text and the device list refresh
      NotifyStatusUpdated(getSyncResult() == SyncResult.Success || getSyncResult() == SyncResult.Success_HoldingBin ? SyncStatus.SyncComplete : SyncStatus.Error, getSyncResult());

      _logger.Debug("Sync result: {0}", getSyncResult());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    finally
    {
      retVal = tscDestroy();
      s = "FcmStrataSyncClient.run: destroy: retVal = " + Integer.toString(retVal);

      _appStatus.getIsBusy();
      _appStatus.popIsBusy();
      _appStatus.getIsBusy();

      RaiseStatusSync(Status_Finished);

      SyncResult syncResult = getSyncResult();
      _toastSvc.show(syncResult.toString());
    }
  }

  /// <inheritdoc />
  @Override
  public SyncResult getSyncResult()
  {
    return _syncResult;
  }

  @Override
  protected void setSyncResult(SyncResult value)
  {
    _syncResult = value;
  }
  protected void RaiseStatusSync(String value)
  {
    _syncStatusAction.Invoke(value);
  }

  private void NotifyStatusUpdated(SyncStatus status)
  {
    _STATUSUPDATE.Invoke(this, new SyncStatusEventArgs(status, 0 , 0));
    _syncStatusUpdated.Invoke(this, new SyncStatusEventArgs(status, 0 , 0));
  }

  private void NotifyStatusUpdated(SyncStatus status, int totalUploadCount, int currentUploadCount)
  {
    _STATUSUPDATE.Invoke(this, new SyncStatusEventArgs(status, totalUploadCount, currentUploadCount));
    _syncStatusUpdated.Invoke(this, new SyncStatusEventArgs(status, totalUploadCount, currentUploadCount));
  }

  private void NotifyStatusUpdated(SyncStatus status, SyncResult result)
  {
    _STATUSUPDATE.Invoke(this, new SyncStatusEventArgs(status, result));
    _syncStatusUpdated.Invoke(this, new SyncStatusEventArgs(status, result));
  }

  private void onSyncStatusUpdated(SyncStatusEventArgs args)
  {
    String statusText = "";

    switch (args.getStatus())
    {
      case Initializing:
        statusText = "Initializing...";
        break;
      case Connecting:
        statusText = "Connecting...";
        break;
      case DownloadingFiles:
        statusText = "Downloading files...";
        break;
      case UploadingFiles:
        if (args.getTotalUploadCount() > 0)
        {
          // We have a complete list of the files and we are in the process of uploading
          statusText = String.format("Uploading file %d of %d", Math.min(args.getTotalUploadCount(), args.getCurrentUploadCount() + 1), args.getTotalUploadCount());
        }
        else
        {
          // We do not have a complete list of the files
          statusText = "Uploading file";
        }
        break;
      case SyncComplete:
        statusText = "Sync Complete";
        // Prefer a status text based on the result, if it exists
        if (args.getResult() != null)
        {
          statusText = getSyncResultMessage(args.getResult().getValue());
        }

        break;
      case Error:
      case Unknown:
        statusText = "Sync Error";
        // Prefer a status text based on the result, if it exists
        if (args.getResult() != null)
        {
          statusText = getSyncResultMessage(args.getResult().getValue());
        }
        break;
      default:
        // We don't understand the new status
        break;
    }

    _appStatus.setStatus(statusText);
  }

  private String getSyncResultMessage(SyncResult syncResult)
  {
    String retVal = "";
    switch (syncResult)
    {
      case Success:
        retVal = "Sync Successful";
        break;
      case Success_HoldingBin:
        retVal = "In Holding Bin. Use StrataSync Web Interface to move it to Inventory";
        break;
      case Error_SyncFailure:
        retVal = "Sync Failure";
        break;
      case Error_NetworkError:
        retVal = "Network Error";
        break;
      case Error_TPPBusy:
        retVal = "Unable to connect. Try again later";
        break;
      case Error_GeneralError:
        retVal = "General Error";
        break;
      case Error_OpenError:
        retVal = "Unable to connect. Check network settings or Account ID.";
        break;
      case Error_SyncImmediateAbort:
      case Error_UserAbort:
        retVal = "Sync Aborted";
        break;
      case Error_NoAccountID:
        retVal = "NoAccountID";
        break;
      default:
        break;
    }

    return retVal;
  }
}
