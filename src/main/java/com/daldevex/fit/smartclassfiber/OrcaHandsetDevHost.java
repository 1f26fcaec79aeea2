/*
 * Wraps one SmartFiber handset device behind typed property and function members, each bound to a
 * SmartFiberMessageTypes message and registered with the base host. The constructor builds and
 * registers every member, then calls Connect, reads the serial number and tries to unlock the
 * device. Getters mostly return a member's cached value once it is initialized, and otherwise
 * query the device with a fixed timeout. File saves first push the data with UploadPayload and
 * then send a follow-up command. Image imports and the profile map use a request followed by a
 * wait for a separate echo message that carries the result. The device type is read from the model
 * string once and then cached, reduced by the two ignore flags.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DeviceCommand;
import com.daldevex.fit.devices.DeviceFunctionT;
import com.daldevex.fit.devices.DeviceFunctionTP;
import com.daldevex.fit.devices.DeviceProperty;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.devices.IDiscoverable;
import com.daldevex.fit.devices.ReadOnlyDeviceProperty;
import com.daldevex.fit.dotnet.ActionDelegate;
import com.daldevex.fit.dotnet.ActionTDelegate;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Most public methods report success through a boolean and hand back data through a Ref
 * out-parameter, whose preset item is what the caller receives when no reply fills it.
 */
public class OrcaHandsetDevHost extends SCFDeviceHostBase implements IDiscoverable {
    /** Default timeout for commands */
    private final int DEFAULT_ORCA_TIMEOUT = 1000; // ms

    private final int DEFAULT_ORCA_GETMODEL_TIMEOUT = 2500; // ms

    /** Default timeout for some import commands */
    private final int DEFAULT_IMPORT_TIMEOUT = 4000; // ms

    /**
     * This two-minute wait is used only by SaveSupportFile, after the payload upload, for the
     * device's save command.
     */
    private final int FILE_UPLOAD_TIMEOUT = 120000; // ms;

    private final int DEFAULT_UNLOCK_TIMEOUT = 3000; // ms

    /** Timeout for getting all of the files in a package */
    private final int IMPORT_PACKAGE_TIMEOUT = 10000; // ms;

    /**
     * This one-minute wait applies to every ImportDelete call, including the "ALL" request from
     * ImportDeleteAll.
     */
    private final int IMPORT_DELETE_TIMEOUT = 60000; // ms

    /**
     * This 5000 ms wait is shared by the profile-map echo and the profile get, put and delete
     * commands.
     */
    private final int PROFILE_LOAD_TIMEOUT = 5000; // ms

    /**
     * These two waits are used only by LoadOPMData and DeleteOPMData.
     */
    private final int LoadDataTimeout = 10000; // ms
    private final int DeleteDataTimeout = 5000; // ms

    /**
     * A static set of two HardwareID values, built once when the class loads from a fixed-size
     * list.
     */
    public static final Set<HardwareID> HARDWARE_IDS = new HashSet<HardwareID>(Arrays.asList(new HardwareID(0x158E, 0x2010), new HardwareID(0x158E, 0x2011)));

    /**
     * This holds Unknown only until the first getDeviceType call finishes, because that call maps
     * Unknown and any unrecognised model to HD4i and stores the result.
     */
    private OrcaDeviceType _deviceType = OrcaDeviceType.Unknown;

    /**
     * This stays null until LoadProfileMap gets a reply, and it is replaced only on a successful
     * load.
     */
    private HashMap<String, String> _deviceProfileMap;

    /**
     * When true, getDeviceType removes the OPM capability from the resolved type: OLP_82 becomes
     * HD4i and OLP_82P becomes HD4iP.
     */
    private boolean _ignoreOPM;

    /**
     * When true, getDeviceType removes the PCM capability from the resolved type: HD4iP becomes
     * HD4i and OLP_82P becomes OLP_82.
     */
    private boolean _ignorePCM;

    private final ILogger Logger = FCMLog.getLogger(this);

    protected ReadOnlyDeviceProperty<String> _Label;

    protected ReadOnlyDeviceProperty<Date> _OpmCalExpDate;

    protected DeviceProperty<Locale> _Language;

    protected DeviceProperty<Date> _DateTime;

    private DeviceProperty<Boolean> _Update;

    protected DeviceFunctionTP<Boolean, String> _CreateDirectory;

    protected DeviceFunctionTP<Boolean, String> _DeleteFileDir;

    protected DeviceProperty<Boolean> _UpdateInProgress;

    protected DeviceFunctionTP<TinyInfo, String> _TinyCommand;

    protected DeviceProperty<USBAppState> _usbAppState;

    protected DeviceProperty<OPMType> _OPMType;

    /**
     * A plain command that expects no reply; the profile map it requests arrives through
     * _EchoLoadProfileMapComplete.
     */
    protected DeviceCommand _ProfilesMap;

    protected DeviceFunctionTP<HashMap<String, String>, String> _EchoLoadProfileMapComplete;

    protected DeviceFunctionTP<SmartFiberFile, String> _ProfileGet;

    protected DeviceFunctionTP<StoreFileStatus, String> _ProfilePut;

    protected DeviceFunctionTP<SmartFiberFileStatus, String> _ProfileDelete;

    protected ReadOnlyDeviceProperty<Integer> _ProfileCount;

    protected ReadOnlyDeviceProperty<ImageStoreInfo> _ImportCount;

    protected DeviceFunctionT<SmartFiberFile> _ImportDirectory;

    /**
     * Sent with Execute and no wait; the package it asks for is collected through
     * _EchoLoadImportFileComplete.
     */
    protected DeviceFunctionTP<ImportedImagePackage, String> _ImportGet;

    protected DeviceFunctionTP<SmartFiberFileStatus, String> _ImportDelete;

    /** Group image file info retrieved from the device */
    protected DeviceFunctionT<SmartFiberFile> _ImportGroupDirectory;

    protected DeviceFunctionTP<ImportedImagePackage, String> _EchoLoadImportFileComplete;

    protected DeviceFunctionTP<Boolean, String> _SaveBitmaps;

    protected DeviceFunctionTP<Boolean, String> _SaveFonts;

    protected DeviceFunctionTP<Boolean, String> _SaveStrings;

    protected DeviceFunctionTP<Boolean, String> _SaveBootBin;

    /**
     * These two OPM data functions are built without _abortAllWaitingHandle, unlike the other
     * members.
     */
    private DeviceFunctionTP<StoredOPMData, String> _LoadOPMData;

    private DeviceFunctionTP<Boolean, String> _DeleteOPMData;

    /**
     * Order matters here: every member exists and is registered before Connect runs and before the
     * first device query, the serial-number read.
     */
    public OrcaHandsetDevHost(SCFDeviceInterfaceBase deviceInterface) {
        super(deviceInterface);

        _Label = new ReadOnlyDeviceProperty<>(String.class, "Label", SmartFiberMessageTypes.Label, _deviceInterface, "", _abortAllWaitingHandle);
        _OpmCalExpDate = new ReadOnlyDeviceProperty<>(Date.class, "OpmCalExpDate", SmartFiberMessageTypes.OpmCalExpDate, _deviceInterface, _abortAllWaitingHandle);
        _Language = new DeviceProperty<>(Locale.class, "Language", SmartFiberMessageTypes.Language, _deviceInterface, _abortAllWaitingHandle);
        _DateTime = new DeviceProperty<>(Date.class, "DateTime", SmartFiberMessageTypes.DateTime, _deviceInterface, _abortAllWaitingHandle);
        _Update = new DeviceProperty<>(Boolean.class, "Status", SmartFiberMessageTypes.Update, _deviceInterface, _abortAllWaitingHandle);
        _CreateDirectory = new DeviceFunctionTP<>(SmartFiberMessageTypes.CreateDirectory, _deviceInterface, _abortAllWaitingHandle);
        _DeleteFileDir = new DeviceFunctionTP<>(SmartFiberMessageTypes.DeleteFileDir, _deviceInterface, _abortAllWaitingHandle);
        _UpdateInProgress = new DeviceProperty<>(Boolean.class, "UpdateInProgress", SmartFiberMessageTypes.UpdateInProgress, _deviceInterface, _abortAllWaitingHandle);

        super.RegisterMember(_UpdateInProgress);
        super.RegisterMember(_DeleteFileDir);
        super.RegisterMember(_CreateDirectory);
        super.RegisterMember(_Update);
        super.RegisterMember(_DateTime);
        super.RegisterMember(_Label);
        super.RegisterMember(_OpmCalExpDate);
        super.RegisterMember(_Language);

        _TinyCommand = new DeviceFunctionTP<>(SmartFiberMessageTypes.TinyCommand, _deviceInterface, _abortAllWaitingHandle);
        super.RegisterMember(_TinyCommand);

        _usbAppState = new DeviceProperty<>(USBAppState.class, "USBAppState", SmartFiberMessageTypes.USBAppState, deviceInterface, _abortAllWaitingHandle);
        super.RegisterMember(_usbAppState);
        _OPMType = new DeviceProperty<>(OPMType.class, "OPMType", SmartFiberMessageTypes.OPMType, deviceInterface, _abortAllWaitingHandle);
        super.RegisterMember(_OPMType);

        // ****************ORCA Profile FUNCTIONS **************************
        _ProfilesMap = new DeviceCommand(SmartFiberMessageTypes.ProfilesMap, _deviceInterface, _abortAllWaitingHandle);
        _EchoLoadProfileMapComplete = new DeviceFunctionTP<>(SmartFiberMessageTypes.EchoLoadProfileMapComplete, _deviceInterface, _abortAllWaitingHandle);

        _ProfileGet = new DeviceFunctionTP<>(SmartFiberMessageTypes.ProfileGet, _deviceInterface, _abortAllWaitingHandle);
        _ProfilePut = new DeviceFunctionTP<>(SmartFiberMessageTypes.ProfilePut, _deviceInterface, _abortAllWaitingHandle);
        _ProfileDelete = new DeviceFunctionTP<>(SmartFiberMessageTypes.ProfileDelete, _deviceInterface, _abortAllWaitingHandle);
        _ProfileCount = new ReadOnlyDeviceProperty<>(Integer.class, "ProfileCount", SmartFiberMessageTypes.ProfileCount, _deviceInterface, _abortAllWaitingHandle);

        super.RegisterMember(_ProfileCount);
        super.RegisterMember(_ProfileDelete);
        super.RegisterMember(_ProfilePut);
        super.RegisterMember(_ProfileGet);
        super.RegisterMember(_EchoLoadProfileMapComplete);

        _ImportCount = new ReadOnlyDeviceProperty<>(ImageStoreInfo.class, "ImportCount", SmartFiberMessageTypes.ImportCount, _deviceInterface, _abortAllWaitingHandle);
        _ImportDirectory = new DeviceFunctionT<>(SmartFiberMessageTypes.ImportDirectory, _deviceInterface, _abortAllWaitingHandle);
        _ImportGet = new DeviceFunctionTP<>(SmartFiberMessageTypes.ImportGet, _deviceInterface, _abortAllWaitingHandle);
        _ImportDelete = new DeviceFunctionTP<>(SmartFiberMessageTypes.ImportDelete, _deviceInterface, _abortAllWaitingHandle);
        _ImportGroupDirectory = new DeviceFunctionT<>(SmartFiberMessageTypes.ImportGroupDirectory, _deviceInterface, _abortAllWaitingHandle);
        _EchoLoadImportFileComplete = new DeviceFunctionTP<>(SmartFiberMessageTypes.EchoLoadImportFileComplete, _deviceInterface, this._abortAllWaitingHandle);

        super.RegisterMember(_EchoLoadImportFileComplete);
        super.RegisterMember(_ImportDirectory);
        super.RegisterMember(_ImportGet);
        super.RegisterMember(_ImportDelete);
        super.RegisterMember(_ImportCount);
        super.RegisterMember(_ImportGroupDirectory);

        _SaveBitmaps = new DeviceFunctionTP<>(SmartFiberMessageTypes.SaveBitmaps, _deviceInterface, _abortAllWaitingHandle);
        _SaveFonts = new DeviceFunctionTP<>(SmartFiberMessageTypes.SaveFonts, _deviceInterface, _abortAllWaitingHandle);
        _SaveStrings = new DeviceFunctionTP<>(SmartFiberMessageTypes.SaveStrings, _deviceInterface, _abortAllWaitingHandle);
        _SaveBootBin = new DeviceFunctionTP<>(SmartFiberMessageTypes.SaveBootBin, _deviceInterface, _abortAllWaitingHandle);
        super.RegisterMember(_SaveBootBin);
        super.RegisterMember(_SaveStrings);
        super.RegisterMember(_SaveBitmaps);
        super.RegisterMember(_SaveFonts);

        _LoadOPMData = new DeviceFunctionTP<>(SmartFiberMessageTypes.LoadOPMData, _deviceInterface);
        _DeleteOPMData = new DeviceFunctionTP<>(SmartFiberMessageTypes.DeleteOPMData, _deviceInterface);
        super.RegisterMember(_DeleteOPMData);
        super.RegisterMember(_LoadOPMData);

        Connect(); // Connect local messages to the device
        Ref<String> serNo = new Ref<>();
        // The serial number is copied to the interface only if it arrives within 2000 ms;
        // otherwise the interface keeps whatever it already held.
        if (_SerialNumber.GetValue(DEFAULT_ORCA_TIMEOUT * 2, serNo)) {
            deviceInterface.setSerialNumber(serNo.item);
        }
        // The unlock result is ignored here; UpdateTiny and LoadProfileMap call TryUnlock again
        // before their own work.
        TryUnlock();
    }

    /**
     * Returns the map from the last successful LoadProfileMap, or null if no load has succeeded.
     */
    public HashMap<String, String> getDeviceProfileMap() {
        return _deviceProfileMap;
    }

    private void setDeviceProfileMap(HashMap<String, String> value) {
        _deviceProfileMap = value;
    }

    /**
     * The Ref starts as a new StoredOPMData and the success flag of ExecuteAndWait is ignored, so
     * a missing reply yields that preset object.
     */
    public StoredOPMData LoadOPMData() {
        Ref<StoredOPMData> retVal = new Ref<>(new StoredOPMData());

        _LoadOPMData.ExecuteAndWait(LoadDataTimeout, retVal, "GET");
        return retVal.item;
    }

    /**
     * Returns false unless the device replies to "DEL" with true within 5 seconds.
     */
    public boolean DeleteOPMData() {
        Ref<Boolean> retVal = new Ref<>(false);
        _DeleteOPMData.ExecuteAndWait(DeleteDataTimeout, retVal, "DEL");
        return retVal.item;
    }

    /**
     * Boolean.TRUE.equals treats a missing reply (null item) as false rather than failing on
     * unboxing.
     */
    public boolean getUpdateInProgress() {
        Ref<Boolean> retVal = new Ref<>();
        _UpdateInProgress.GetValue(DEFAULT_ORCA_TIMEOUT, retVal);
        return Boolean.TRUE.equals(retVal.item);
    }

    /**
     * The SetValue result is discarded, so a failed write goes unreported to the caller.
     */
    public void setUpdateInProgress(boolean value) {
        _UpdateInProgress.SetValue(DEFAULT_ORCA_TIMEOUT, value);
    }

    /**
     * Resolves the type once and caches it. For example, model text "OLP-82P x" is cut to
     * "OLP-82P", which maps to OLP_82P; with _ignoreOPM true and _ignorePCM false the stored type
     * becomes HD4iP. Flag changes after that first call do not affect the cached value.
     */
    public OrcaDeviceType getDeviceType() {
        if (_deviceType == OrcaDeviceType.Unknown) {
            // Check our model so we can determine the type of device we are
            // working with.
            Ref<String> model = new Ref<>();
            // If GetModel fails, _deviceType stays Unknown and the default branch of the switch
            // below turns it into HD4i.
            if (GetModel(model)) {
                if (model.item != null) {
                    // Keeps only the text before the first space, so any suffix after the model
                    // name does not prevent a match.
                    model.item = model.item.split(" ")[0].trim();
                }
                if ("HD4i".equals(model.item)) {
                    _deviceType = OrcaDeviceType.HD4i;
                } else if ("HD4iP".equals(model.item)) {
                    _deviceType = OrcaDeviceType.HD4iP;
                } else if ("OLP-82".equals(model.item)) {
                    _deviceType = OrcaDeviceType.OLP_82;
                } else if ("OLP-82P".equals(model.item)) {
                    _deviceType = OrcaDeviceType.OLP_82P;
                } else {
                    _deviceType = OrcaDeviceType.Unknown;
                }
            }

            // The two flags can only narrow a type toward HD4i. With both flags set, OLP_82P falls
            // all the way to HD4i, because the third check overrides the first two.
            OrcaDeviceType effectiveDeviceType = _deviceType;
            switch (_deviceType) {
                case HD4i:
                    // The base model stays as it is.
                    break;
                case HD4iP:
                    if (_ignorePCM) {
                        effectiveDeviceType = OrcaDeviceType.HD4i;
                    }
                    break;
                case OLP_82:
                    if (_ignoreOPM) {
                        effectiveDeviceType = OrcaDeviceType.HD4i;
                    }
                    break;
                case OLP_82P:
                    if (_ignoreOPM && !_ignorePCM) {
                        effectiveDeviceType = OrcaDeviceType.HD4iP;
                    }
                    if (_ignorePCM && !_ignoreOPM) {
                        effectiveDeviceType = OrcaDeviceType.OLP_82;
                    }
                    if (_ignoreOPM && _ignorePCM) {
                        effectiveDeviceType = OrcaDeviceType.HD4i;
                    }
                    break;
                // Unknown reaches this branch, so an unreadable or unrecognised model is treated
                // as the base HD4i.
                default:
                    effectiveDeviceType = OrcaDeviceType.HD4i;
                    break;
            }
            // The narrowed type replaces the detected one, so the real model type is not kept
            // anywhere.
            _deviceType = effectiveDeviceType;
        }
        return _deviceType;
    }

    /**
     * When no value is cached, this waits Integer.MAX_VALUE ms, effectively with no limit. A
     * failed read logs an error and returns false.
     */
    public boolean getUpdate() {
        boolean z = false;

        if (!_Update.getValueInitialized()) {
            Ref<Boolean> value = new Ref<>();
            if (!_Update.GetValue(Integer.MAX_VALUE, value)) // infinite wait
            {
                Logger.Error("Error retrieving _Update from Device");
            } else {
                z = value.item;
            }
        } else if (_Update.getValueInitialized()) {
            z = _Update.getValue();
        }
        return z;
    }

    /**
     * version is cleared first, and success is judged by whether a version came back, not by the
     * command's own result.
     */
    public boolean getTinyVersion(Ref<Version> version) {
        Ref<TinyInfo> tinyInfo = new Ref<>();
        version.item = null;
        if (_TinyCommand.ExecuteAndWait(DEFAULT_ORCA_TIMEOUT, tinyInfo, "VERSION")) {
            version.item = tinyInfo.item.getVersion();
        }
        return (version.item != null);
    }

    /**
     * Returns whether the device answered within 1000 ms; the device's own yes or no is placed in
     * result.
     */
    public boolean CreateDirectory(Ref<Boolean> result, String folder) {
        return _CreateDirectory.ExecuteAndWait(DEFAULT_ORCA_TIMEOUT, result, folder);
    }

    public boolean DeleteFileorDirectory(Ref<Boolean> result, String path) {
        return _DeleteFileDir.ExecuteAndWait(DEFAULT_ORCA_TIMEOUT, result, path);
    }

    /**
     * A cached label is returned without contacting the device; otherwise the device is queried
     * with a 1000 ms wait.
     */
    public boolean getLabel(Ref<String> label) {
        boolean z;
        if (_Label.getValueInitialized()) {
            label.item = _Label.getValue();
            z = true;
        } else {
            z = _Label.GetValue(DEFAULT_ORCA_TIMEOUT, label);
        }
        return z;
    }

    public boolean getOpmCalExpDate(Ref<Date> opmCalExpDate) {
        boolean z;
        if (_OpmCalExpDate.getValueInitialized()) {
            opmCalExpDate.item = _OpmCalExpDate.getValue();
            z = true;
        } else {
            z = _OpmCalExpDate.GetValue(DEFAULT_ORCA_TIMEOUT, opmCalExpDate);
        }
        return z;
    }

    /**
     * Unlike the label, the language is always read from the device; setLanguage below uses a
     * longer 5000 ms write wait.
     */
    public boolean getLanguage(Ref<Locale> language) {
        return _Language.GetValue(DEFAULT_ORCA_TIMEOUT, language);
    }

    public boolean setLanguage(Locale locale) {
        return _Language.SetValue(5000, locale);
    }

    /**
     * Returns the cached state if there is one; otherwise it queries the device and falls back to
     * NONE when the Ref is left unfilled.
     */
    public USBAppState getUSBAppState() {
        Ref<USBAppState> retval = new Ref<>(USBAppState.NONE);
        if (_usbAppState.getValueInitialized()) {
            retval.item = _usbAppState.getValue();
        } else {
            GetUSBAppState(retval);
        }
        return retval.item;
    }

    public void setUSBAppState(USBAppState value) {
        _usbAppState.SetValue(DEFAULT_ORCA_TIMEOUT, value);
    }

    private boolean GetUSBAppState(Ref<USBAppState> val) {
        return _usbAppState.GetValue(DEFAULT_ORCA_TIMEOUT, val);
    }

    /**
     * Follows the same pattern as getUSBAppState: the cached value, else a device query, with NONE
     * as the preset fallback.
     */
    public OPMType getOPMType() {
        Ref<OPMType> retVal = new Ref<>(OPMType.NONE);

        if (_OPMType.getValueInitialized()) {
            retVal.item = _OPMType.getValue();
        } else {
            GetOPMType(retVal);
        }
        return retVal.item;
    }

    private boolean setOPMType(OPMType val) {
        return _OPMType.SetValue(DEFAULT_ORCA_TIMEOUT, val);
    }

    public boolean GetOPMType(Ref<OPMType> val) {
        return _OPMType.GetValue(DEFAULT_ORCA_TIMEOUT, val);
    }

    /**
     * On failure this logs an error and returns the preset Date(0), the Unix epoch, instead of
     * null.
     */
    public Date getCurrentDateTime() {
        Ref<Date> retval = new Ref<>(new Date(0));
        if (!_DateTime.GetValue(DEFAULT_ORCA_TIMEOUT, retval)) {
            Logger.Error("Error retrieving DateTime from device");
        }
        return retval.item;
    }

    /**
     * Uses a 2000 ms wait, and the result of the write is discarded.
     */
    public void setDateTime(Date dateTime) {
        _DateTime.SetValue(DEFAULT_ORCA_TIMEOUT * 2, dateTime);
    }

    /**
     * Prepares a BACKUP folder in three steps (delete, create, create with a trailing slash), and
     * each failure only logs a warning. It then flashes the main firmware only if resource data
     * exists. The boot file is saved in every case, and a failed save overrides the result:
     * firmware success followed by a failed BOOT.BIN save returns BootFileFailure.
     */
    public FirmwareResult UpdateFirmware() {
        Ref<Boolean> dirSuccess = new Ref<>();
        if (!DeleteFileorDirectory(dirSuccess, "BACKUP")) {
            Logger.Warn("Unable to delete Backup folder on OLP-82");
        }
        if (!CreateDirectory(dirSuccess, "BACKUP")) {
            Logger.Warn("Unable to create Backup folder on OLP-82");
        }
        if (!CreateDirectory(dirSuccess, "BACKUP" + "/")) {
            Logger.Warn("Unable to create Backup folder on OLP-82");
        }

        FirmwareResult retVal = FirmwareResult.FirmwareNotFound;

        if (FirmwareResources.getOrca() != null && FirmwareResources.getOrca().getData() != null) {
            // Passes the resource bytes to the byte-array UpdateFirmware overload.
            retVal = this.UpdateFirmware(FirmwareResources.getOrca().getData());
        }

        // BOOT.BIN location
        SmartFiberFile bootFile = new SmartFiberFile("BOOT.BIN", FirmwareResources.getOrcaBootBinData());

        // This step runs even when no firmware was found, so FirmwareNotFound can be replaced by
        // BootFileFailure.
        if (!SaveBootBin(bootFile)) {
            retVal = FirmwareResult.BootFileFailure;
        }

        return retVal;
    }

    /**
     * Clears the device's update-in-progress flag and reports FirmwareSuccess.
     */
    public FirmwareResult UpdateFirmwarePart2(final ActionTDelegate<Integer> updatingLangsCallback, final ActionDelegate updatingHexCallback, final Version currentSoftwareVersion) {
        FirmwareResult retVal = FirmwareResult.FirmwareSuccess;

        if (retVal == FirmwareResult.FirmwareSuccess) {
            setUpdateInProgress(false);
        }
        return retVal;
    }

    private FirmwareResult CommitLocalizationFiles(OrcaLanguagePack langPack) {
        FirmwareResult retVal = FirmwareResult.FirmwareSuccess;
        return retVal;
    }

    /**
     * Returns FirmwareNotFound without contacting the device when no Tiny hex resource is present.
     */
    public FirmwareResult UpdateTiny() {
        FirmwareResult result = FirmwareResult.FirmwareNotFound;
        if (FirmwareResources.getTinyHexData() != null) {
            result = UpdateTiny(FirmwareResources.getTinyHexData());
        }
        return result;
    }

    /**
     * The result starts as UploadFailed and stays that way if the unlock fails, the upload fails
     * or the inner block throws. A pass from the device gives FirmwareSuccess and a reported
     * failure gives InvalidFirmware. An exception that escapes to the outer block sets
     * FirmwareNotFound.
     */
    public FirmwareResult UpdateTiny(byte[] tinyFirmware) {
        FirmwareResult result;
        if (tinyFirmware == null) {
            result = FirmwareResult.FirmwareNotFound;
        } else {
            result = FirmwareResult.UploadFailed;

            try {
                if (TryUnlock()) {
                    int size = tinyFirmware.length;

                    int checksum = 0;
                    for (int i = 0; i < size; i++) {
                        checksum += tinyFirmware[(i)];
                    }

                    try {
                        SmartFiberFile firmwareFile = new SmartFiberFile();
                        firmwareFile.setName("Tiny.Hex");
                        firmwareFile.setData(tinyFirmware);

                        // The "UPDATE" command acts on the payload just uploaded, so it is sent
                        // only after UploadPayload succeeds.
                        if (UploadPayload(firmwareFile)) {
                            Ref<TinyInfo> tinyInfo = new Ref<>();
                            _TinyCommand.ExecuteAndWait(-1, tinyInfo, "UPDATE");
                            if (tinyInfo.item.getPass()) {
                                Logger.Debug(String.format(Locale.US, "Tiny Update Successful: Version %s", tinyInfo.item.getVersion().toString()));
                                result = FirmwareResult.FirmwareSuccess;
                            } else {
                                Logger.Error("Tiny Update Failed");
                                result = FirmwareResult.InvalidFirmware;
                            }
                        }
                    } catch (final Exception e) {
                        Logger.Error("Error updating Tiny", e);
                    }
                }
            } catch (final Exception ex) {
                result = FirmwareResult.FirmwareNotFound;
                Logger.Error("Fatal error during tiny upload.", ex);
            }
        }
        return result;
    }

    /**
     * A cached store info is returned directly; otherwise the device is queried with the 4000 ms
     * import wait, and the outcome is logged at trace or warning level.
     */
    public boolean getImageStoreInfo(Ref<ImageStoreInfo> count) {
        boolean success;
        if (_ImportCount.getValueInitialized()) {
            count.item = _ImportCount.getValue();
            success = true;
        } else {
            success = _ImportCount.GetValue(DEFAULT_IMPORT_TIMEOUT, count);
            if (success) {
                Logger.Trace("Import Count {0}", count.item);
            } else {
                Logger.Warn("Failed to get image store import count from device");
            }
        }
        return success;
    }

    /**
     * The output is set to an empty map first, so a caller sees an empty map on zero groups or on
     * any failure. The method returns true for zero groups. A parsed map replaces the empty one
     * only when both the fetch and the parse succeed.
     */
    public boolean getStoredGroupInfos(Ref<HashMap<String, StoredGroupInfo>> groupInfos) {
        groupInfos.item = new HashMap<>();

        Ref<ImageStoreInfo> groupCount = new Ref<>();
        boolean success = this.getImageStoreInfo(groupCount);
        if (success) {
            if (groupCount.item.getGroupCount() > 0) {
                HashMap<String, StoredGroupInfo> temp = null;
                try {
                    Ref<SmartFiberFile> fileContents = new Ref<>();
                    success = _ImportGroupDirectory.ExecuteAndWait(DEFAULT_IMPORT_TIMEOUT, fileContents);
                    if (success) {
                        // The group directory arrives as a file whose bytes
                        // StoredGroupInfo.ParseFile turns into a map keyed by string.
                        temp = StoredGroupInfo.ParseFile(fileContents.item.getData());
                    } else {
                        Logger.Warn("Failed to load stored group image infos from device");
                    }
                } catch (final Exception e) {
                    Logger.Error("Error retrieving StoredGroupInfos", e);
                    success = false;
                }

                if (success) {
                    groupInfos.item = temp;
                }
            } else {
                Logger.Trace("No group files to import");
            }
        }

        return success;
    }

    /**
     * Group infos are loaded before the image directory because the parser needs them to build
     * each StoredImageInfo. If loading the groups fails, the list stays empty and the method
     * returns false, even when images exist.
     */
    public boolean getStoredImageInfos(Ref<ArrayList<StoredImageInfo>> imageInfos) {
        imageInfos.item = new ArrayList<>();

        Ref<ImageStoreInfo> importCount = new Ref<>();
        boolean success = this.getImageStoreInfo(importCount);
        if (success) {
            if (importCount.item.getFileCount() > 0) {
                Ref<HashMap<String, StoredGroupInfo>> groupInfos = new Ref<>();
                // This call fetches the store info a second time, through getStoredGroupInfos;
                // with no groups it still succeeds and yields an empty map.
                success = this.getStoredGroupInfos(groupInfos);
                if (success) {
                    ArrayList<StoredImageInfo> temp = null;
                    try {
                        Ref<SmartFiberFile> fileContents = new Ref<>();
                        success = _ImportDirectory.ExecuteAndWait(DEFAULT_IMPORT_TIMEOUT, fileContents);
                        if (success) {
                            temp = (ArrayList<StoredImageInfo>) StoredImageInfo.ParseFile(fileContents.item.getData(), groupInfos.item);
                        } else {
                            Logger.Warn("Failed to load stored image infos from device");
                        }
                    } catch (final Exception e) {
                        Logger.Error("Error retrieving StoredImageInfos", e);
                        success = false;
                    }

                    if (success) {
                        imageInfos.item = temp;
                    }
                }
            } else {
                Logger.Trace("No files to import");
            }
        }
        return success;
    }

    /**
     * The ImportGet request is sent first with no wait, and the package is then awaited for up to
     * 10 seconds as the "IMPORT_FILE_COMPLETE" echo. The boolean reports only whether that echo
     * arrived.
     */
    public boolean ImportImage(String handle, Ref<ImportedImagePackage> imagePackage) {
        this._ImportGet.Execute(handle);
        boolean success = false;
        success = this._EchoLoadImportFileComplete.ExecuteAndWait(IMPORT_PACKAGE_TIMEOUT, imagePackage, "IMPORT_FILE_COMPLETE");
        if (!success) {
            Logger.Warn("Failed to load ImportedImagePackage with handle \"{0}\" from device", handle);
        }
        return success;
    }

    /**
     * The status is preset to InternalError and is returned unchanged when the device does not
     * answer within 60 seconds.
     */
    public SmartFiberFileStatus ImportDelete(String item) {
        Ref<SmartFiberFileStatus> retVal = new Ref<>(SmartFiberFileStatus.InternalError);
        boolean success = this._ImportDelete.ExecuteAndWait(IMPORT_DELETE_TIMEOUT, retVal, item);
        if (!success) {
            Logger.Warn("Failed to delete item named \"{0}\" from device", item);
        }
        return retVal.item;
    }

    /**
     * "ALL" is sent as the item name, so deleting all imports uses the same command and timeout as
     * deleting a single item.
     */
    public SmartFiberFileStatus ImportDeleteAll() {
        return this.ImportDelete("ALL");
    }

    /**
     * This follows the same cache-or-query pattern as getImageStoreInfo, with the 1000 ms default
     * wait.
     */
    public boolean GetProfileCount(Ref<Integer> count) {
        boolean success;
        if (_ProfileCount.getValueInitialized()) {
            count.item = _ProfileCount.getValue();
            success = true;
        } else {
            success = _ProfileCount.GetValue(DEFAULT_ORCA_TIMEOUT, count);
            if (success) {
                Logger.Trace("Profile Count {0}", count.item);
            } else {
                Logger.Warn("Failed to get profile count from device");
            }
        }
        return success;
    }

    /**
     * Returns a new empty map when the count read fails or the count is zero, and in those cases
     * leaves the stored map unchanged. Otherwise it sends the map request and waits up to 5
     * seconds for the echo. Only a successful echo updates the stored map, although the caller
     * always receives the local Ref's item.
     */
    public HashMap<String, String> LoadProfileMap() {
        TryUnlock();
        // This local Ref is separate from the _deviceProfileMap field despite the similar name;
        // the field changes only through setDeviceProfileMap.
        Ref<HashMap<String, String>> _deviceProfilesMap = new Ref<>(new HashMap<String, String>());
        Ref<Integer> profileCount = new Ref<>(0);
        if (GetProfileCount(profileCount) && profileCount.item > 0) {
            try {
                _ProfilesMap.Execute();
                boolean success = _EchoLoadProfileMapComplete.ExecuteAndWait(PROFILE_LOAD_TIMEOUT, _deviceProfilesMap, "PROFILE_MAP_LOAD_COMPLETE");
                if (success) {
                    setDeviceProfileMap(_deviceProfilesMap.item);
                } else {
                    Logger.Warn("Failed to get profile map from device");
                }
            } catch (final Exception e) {
                Logger.Error("Error loading ProfileMap", e);
            }
        }
        return _deviceProfilesMap.item;
    }

    /**
     * Retrieve profile from ORCA
     */
    public SmartFiberFile LoadProfile(String profileName) {
        Ref<SmartFiberFile> retVal = new Ref<>();
        // The success flag is ignored, so the caller receives whatever the Ref holds when no reply
        // arrives.
        _ProfileGet.ExecuteAndWait(PROFILE_LOAD_TIMEOUT, retVal, profileName);
        return retVal.item;
    }

    public SmartFiberFileStatus DeleteProfile(String profileName) {
        // Like ImportDelete, the status defaults to InternalError when the device does not reply.
        Ref<SmartFiberFileStatus> retVal = new Ref<>(SmartFiberFileStatus.InternalError);
        _ProfileDelete.ExecuteAndWait(PROFILE_LOAD_TIMEOUT, retVal, profileName);
        return retVal.item;
    }

    public StoreFileStatus SaveProfile(final SmartFiberFile file) {
        // Delegates with a null handle, which is passed unchanged to the ProfilePut command.
        return SaveProfile(file, null);
    }

    /**
     * The profile bytes travel through UploadPayload, and ProfilePut then tells the device to
     * store them under fileHandle. When the upload fails or throws, ProfilePut is never sent and
     * the Ref's initial item is returned.
     */
    public StoreFileStatus SaveProfile(final SmartFiberFile file, String fileHandle) {
        Ref<StoreFileStatus> retVal = new Ref<>();
        try {
            if (this.UploadPayload(file)) {
                _ProfilePut.ExecuteAndWait(PROFILE_LOAD_TIMEOUT, retVal, fileHandle);
            } else {
                Logger.Warn("Upload Profile Failed");
            }
        } catch (final Exception e) {
            Logger.Error("Error saving profile", e);
        }
        return retVal.item;
    }

    /**
     * This is the shared path for the boot, strings, bitmaps and fonts saves. It uploads the
     * payload, then runs the given command with param and waits up to two minutes. It returns the
     * device's Boolean answer, or false when the upload fails, an exception is thrown or no answer
     * arrives.
     */
    private boolean SaveSupportFile(final SmartFiberFile file,
                                    DeviceFunctionTP<Boolean, String> fileFunction, String param) {
        Ref<Boolean> retVal = new Ref<>(false);
        try {
            if (this.UploadPayload(file)) {
                boolean success = fileFunction.ExecuteAndWait(FILE_UPLOAD_TIMEOUT, retVal, param);
                if (!success) {
                    Logger.Warn("fileFunction timed out.");
                }
            } else {
                Logger.Warn("Upload payload failed");
            }
        } catch (final Exception e) {
            Logger.Warn("Error saving support file", e);
        }
        return retVal.item;
    }

    /**
     * Save a single boot.bin file to memory
     *
     * @param file
     *            File to save
     */
    public boolean SaveBootBin(final SmartFiberFile file) {
        Logger.Debug("");
        // The boot image is saved with an empty parameter, while the strings, bitmaps and fonts
        // saves below pass their locale string.
        return SaveSupportFile(file, _SaveBootBin, "");
    }

    /**
     * Save a single strings resource file to memory
     *
     * @param file
     *            File to save
     */
    public boolean SaveStrings(final SmartFiberFile file, String locale) {
        Logger.Debug("");
        // The locale string is forwarded unchanged as the parameter of the SaveStrings command.
        return SaveSupportFile(file, _SaveStrings, locale);
    }

    /**
     * Save a single bitmaps resource file to memory
     *
     * @param file
     *            File to save
     */
    public boolean SaveBitmaps(final SmartFiberFile file, String locale) {
        Logger.Debug("");
        // The locale string is forwarded unchanged as the parameter of the SaveBitmaps command.
        return SaveSupportFile(file, _SaveBitmaps, locale);
    }

    /**
     * Save a single Fonts resource file to memory
     *
     * @param file
     *            File to save
     */
    public boolean SaveFonts(final SmartFiberFile file, String locale) {
        Logger.Debug("");
        // The locale string is forwarded unchanged as the parameter of the SaveFonts command.
        return SaveSupportFile(file, _SaveFonts, locale);
    }
}
