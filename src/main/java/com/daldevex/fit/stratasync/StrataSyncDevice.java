/*
 * Holds the identity, hardware and job/test details of one device and saves or loads them as a
 * JSON property file. Each constructor fills a different subset of fields from its source, and the
 * device-based ones build the unique ID as model plus "_" plus serial. writeToFile copies the
 * fields into a property map, turns it into JSON text and writes it under a per-device folder
 * named by the unique ID. readFromFile does the reverse, using defaults for missing keys, and also
 * derives the base directory from the path it was given. fillInUserInfo later fills only the job
 * fields that are still blank.
 */
package com.daldevex.fit.stratasync;

import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.opm.IOPMDevice;
import com.daldevex.fit.fcmobile.application.orca.IOrcaDevice;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.application.settings.UserInfo;
import com.daldevex.fit.fcmobile.microscopes.SCFMicroscope;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.PropertyMap;
import com.daldevex.fit.sst.SSTUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StrataSyncDevice implements IStrataSyncDevice {

    private String _model;
    private String _serialNo;
    private String _uniqueID;
    private String _licenseKey;
    private String _macAddress;
    private Version _firmwareVersion;
    private String _hardwareAssembly;
    private String _hardwareVersion;
    private String _manufacturingDate;
    private String _calibrationDate;

    private String _company;
    private String _address;
    private String _operator;
    private String _operatorID;
    private String _customer;
    private String _location;
    private String _jobID;
    private String _jobComments;
    private String _cableID;
    private String _connectorID;
    private String _traySlot;
    private String _testComments;

    /**
     * Stays null until it is set or read through getLastSuccessfulSync, which replaces null with
     * the epoch; writeToFile and toString read the field directly, not through the getter.
     */
    private Calendar _lastSuccessfulSync;
    private String _lastFirmwareDeployTime;
    private String _importDirPath;

    /**
     * Starts as the archives folder and is overwritten by readFromFile only when the path it reads
     * holds the ".strataSync/DeviceInfo.json" marker.
     */
    private String _baseDirPath;

    /**
     * Leaves every identity and job field null apart from the license key, MAC placeholder and the
     * two directory paths.
     */
    public StrataSyncDevice() {
        _licenseKey = "";
        _macAddress = "00:00:00:00:00:00";
        _importDirPath = Folders.Downloads + "/JDSU/FiberChekMOBILE/Archives";
        _baseDirPath = Folders.Downloads + "/JDSU/FiberChekMOBILE/Archives";
    }

    /**
     * Copies only the job and user fields from the settings, so model, serial, unique ID and
     * firmware version remain null until they are set.
     */
    public StrataSyncDevice(UserInfo info) {
        _licenseKey = "";
        _macAddress = "00:00:00:00:00:00";

        _company    = info.getCompany();
        _address    = info.getAddress();
        _operator   = info.getOperator();
        _operatorID = info.getOperatorID();
        _customer   = info.getCustomer();
        _location   = info.getLocation();
        _jobID      = info.getJobID();
        _jobComments = info.getJobComments();
        _cableID    = info.getCableID();
        _connectorID = info.getConnectorID();
        _traySlot    = info.getTraySlot();
        _testComments = info.getTestComments();

        _importDirPath = Folders.Downloads + "/JDSU/FiberChekMOBILE/Archives";
        _baseDirPath = Folders.Downloads + "/JDSU/FiberChekMOBILE/Archives";
    }

    /**
     * Copies device identity, sync time and directories, but not the job/user fields or the last
     * firmware deploy time. The source's getLastSuccessfulSync is called, so if it behaves like
     * this class's getter, a source with no sync time passes on an epoch calendar rather than
     * null.
     */
    public StrataSyncDevice(IStrataSyncDevice strataSyncDevice) {
        setModel(strataSyncDevice.getModel());
        setSerialNo(strataSyncDevice.getSerialNo());
        setUniqueID(strataSyncDevice.getUniqueID());
        setLicenseKey(strataSyncDevice.getLicenseKey());
        setMacAddress(strataSyncDevice.getMacAddress());
        setFirmwareVersion(strataSyncDevice.getFirmwareVersion());
        setHardwareAssembly(strataSyncDevice.getHardwareAssembly());
        setHardwareVersion(strataSyncDevice.getHardwareVersion());
        setManufacturingDate(strataSyncDevice.getManufacturingDate());
        setCalibrationDate(strataSyncDevice.getCalibrationDate());
        setLastSuccessfulSync(strataSyncDevice.getLastSuccessfulSync());
        setImportDirPath(strataSyncDevice.getImportDirPath());
        setBaseDirPath((strataSyncDevice.getBaseDirPath()));
    }

    /**
     * Model and serial are set first because the unique ID is built from them; a model "X" with
     * serial "123" gives "X_123".
     */
    public StrataSyncDevice(IOPMDevice strataOpmDevice) {
        setModel(strataOpmDevice.getShortName());
        setSerialNo(strataOpmDevice.getSerialNumberString());

        _uniqueID = _model + "_" + _serialNo;
        _licenseKey = "";
        _macAddress = "00:00:00:00:00:00";
        _firmwareVersion = strataOpmDevice.getFirmwareVersion();
    }

    /**
     * Here the serial number field holds the device label, while the device's own serial number is
     * kept as the license key.
     */
    public StrataSyncDevice(IOrcaDevice orcaDevice) {
        SimpleDateFormat simplefileDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        setModel(orcaDevice.getShortName());
        _serialNo = orcaDevice.getLabel();

        _uniqueID = _model + "_" + _serialNo;
        _licenseKey = orcaDevice.getSerialNumber();
        _macAddress = "00:00:00:00:00:00";
        _firmwareVersion = orcaDevice.getFirmwareVersion();
    }

    /**
     * Microscope label becomes the serial, and its serial number becomes the license key,
     * following the same layout as the Orca constructor.
     */
    public StrataSyncDevice(SCFMicroscope scfMicroscope) {
        SimpleDateFormat simplefileDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        setModel(scfMicroscope.getShortName());
        setSerialNo(scfMicroscope.getLabel());

        _uniqueID = _model + "_" + _serialNo;
        _licenseKey = scfMicroscope.getSerialNumber();
        _macAddress = "00:00:00:00:00:00";

        _hardwareAssembly = scfMicroscope.getHardwareAssembly();
        _hardwareVersion = scfMicroscope.getHardwareVersion();
        _firmwareVersion = scfMicroscope.getFirmwareVersion();
        Date manufactureDate = scfMicroscope.getManufacturingDate();
        // Produces a four-digit year, two-digit month and two-digit day joined by hyphens,
        // formatted in the US locale so the digits do not depend on the device locale.
        _manufacturingDate = simplefileDateFormat.format(manufactureDate);
    }



    @Override public String getModel() { return _model; }
    @Override public void setModel(String value) { _model = value; }

    @Override public String getSerialNo(){ return _serialNo; }
    @Override public void setSerialNo(String value){ _serialNo = value; }

    @Override public String getUniqueID(){ return _uniqueID;}
    @Override public void setUniqueID(String value){ _uniqueID = value; }

    @Override public String getLicenseKey(){ return _licenseKey; }
    @Override public void setLicenseKey(String value){ _licenseKey = value; }

    @Override public String getMacAddress(){ return _macAddress; }
    @Override public void setMacAddress(String value){ _macAddress = value;}

    @Override public Version getFirmwareVersion(){ return _firmwareVersion; }
    @Override public void setFirmwareVersion(Version value) { _firmwareVersion = value; }

    @Override public String getHardwareAssembly(){ return _hardwareAssembly; }
    @Override public void setHardwareAssembly(String value) { _hardwareAssembly = value; }

    @Override public String getHardwareVersion(){ return _hardwareVersion; }
    @Override public void setHardwareVersion(String value){ _hardwareVersion = value; }

    @Override public String getManufacturingDate(){ return _manufacturingDate; }
    @Override public void setManufacturingDate(String value){ _manufacturingDate = value; }

    @Override public String getCalibrationDate() { return _calibrationDate; }
    @Override public void setCalibrationDate(String value){ _calibrationDate = value; }

    @Override public String getCompany() { return _company; }
    @Override public void setCompany(String value){ _company = value; }

    @Override public String getAddress(){ return _address; }
    @Override public void setAddress(String value){ _address = value; }

    @Override public String getOperator(){ return _operator; }
    @Override public void setOperator(String value){ _operator = value; }

    @Override public String getOperatorID(){ return _operatorID; }
    @Override public void setOperatorID(String value){ _operatorID = value; }

    @Override public String getCustomer(){ return _customer; }
    @Override public void setCustomer(String value){ _customer = value; }

    @Override public String getLocation(){ return _location; }
    @Override public void setLocation(String value){ _location = value; }

    @Override public String getJobID(){ return _jobID; }
    @Override public void setJobID(String value){ _jobID = value; }

    @Override public String getJobComments(){ return _jobComments; }
    @Override public void setJobComments(String value){ _jobComments = value; }

    @Override public String getCableID(){ return _cableID; }
    @Override public void setCableID(String value){ _cableID = value; }

    @Override public String getConnectorID(){ return _connectorID; }
    @Override public void setConnectorID(String value){ _connectorID = value; }

    @Override public String getTraySlot(){ return _traySlot; }
    @Override public void setTraySlot(String value){ _traySlot = value; }

    @Override public  String getTestComments() { return _testComments; }
    @Override public  void setTestComments(String value) { _testComments = value; }

    /**
     * Lazily stores an epoch calendar on first call, so later calls return that same object and a
     * device never synced sorts as the oldest.
     */
    @Override
    public Calendar getLastSuccessfulSync(){
        if(_lastSuccessfulSync == null){
            _lastSuccessfulSync = Calendar.getInstance();
            _lastSuccessfulSync.setTimeInMillis(0);
        }
        return _lastSuccessfulSync;
    }
    @Override public void setLastSuccessfulSync(Calendar value){ _lastSuccessfulSync = value; }

    @Override public String getLastFirmwareDeployTime(){ return _lastFirmwareDeployTime; }
    @Override public void setLastFirmwareDeployTime(String value){ _lastFirmwareDeployTime = value; }

    @Override public String getImportDirPath(){ return _importDirPath; }
    @Override public void setImportDirPath(String value){ _importDirPath = value; }

    @Override public String getBaseDirPath(){ return _baseDirPath; }
    @Override public void setBaseDirPath(String value){ _baseDirPath = value; }

    /**
     * Replaces a field only when it is null, empty or whitespace, so values already loaded or
     * typed stay as they are; tray slot and test comments are never filled here.
     */
    public void fillInUserInfo(IUserInfo userInfo){
        if(Utils.IsNullOrWhiteSpace(getCompany()))
            setCompany(userInfo.getCompany());

        if(Utils.IsNullOrWhiteSpace(getAddress()))
            setAddress(userInfo.getAddress());

        if(Utils.IsNullOrWhiteSpace(getCustomer()))
            setCustomer(userInfo.getCustomer());

        if(Utils.IsNullOrWhiteSpace(getLocation()))
            setLocation(userInfo.getLocation());

        if(Utils.IsNullOrWhiteSpace(getOperator()))
            setOperator(userInfo.getOperator());

        if(Utils.IsNullOrWhiteSpace(getOperatorID()))
            setOperatorID(userInfo.getOperatorID());

        if(Utils.IsNullOrWhiteSpace(getJobID()))
            setJobID(userInfo.getJobID());

        if(Utils.IsNullOrWhiteSpace(getCableID()))
            setCableID(userInfo.getCableID());

        if(Utils.IsNullOrWhiteSpace(getConnectorID()))
            setConnectorID(userInfo.getConnectorID());

        if(Utils.IsNullOrWhiteSpace(getJobComments()))
            setJobComments(userInfo.getJobComments());
    }

    /**
     * Writes every persisted field, including null ones as passed to the map, then replaces any
     * existing file at the device's path.
     */
    @Override
    public void writeToFile(){

        IPropertyMap propMap = new PropertyMap();

        propMap.setString("Version", "1.0.0.0");
        propMap.setString("Model", _model);
        propMap.setString("SerialNo", _serialNo);
        propMap.setString("UniqueID", _uniqueID);
        propMap.setString("LicenseKey", _licenseKey);
        propMap.setString("MacAddress", _macAddress);
        // toString is called directly, so a firmware version must have been set before writing;
        // the settings-based and no-argument constructors do not set one.
        propMap.setString("FirmwareVersion", _firmwareVersion.toString());
        propMap.setString("HardwareAssembly", _hardwareAssembly);
        propMap.setString("HardwareVersion", _hardwareVersion);
        propMap.setString("ManufacturingDate", _manufacturingDate);
        propMap.setString("CalibrationDate", _calibrationDate);

        propMap.setString("Company", _company);
        propMap.setString("Address", _address);
        propMap.setString("Operator", _operator);
        propMap.setString("OperatorID", _operatorID);
        propMap.setString("Customer", _customer);
        propMap.setString("Location", _location);
        propMap.setString("JobID", _jobID);
        propMap.setString("JobComments", _jobComments);
        propMap.setString("CableID", _cableID);
        propMap.setString("ConnectorID", _connectorID);
        propMap.setString("TraySlot", _traySlot);
        propMap.setString("TestComments", _testComments);

        // Uses the field, not the getter, so the stored value is whatever was last assigned.
        propMap.setCalendar("LastSuccessfulSync", _lastSuccessfulSync);
        propMap.setString("LastFirmwareDeployTime", _lastFirmwareDeployTime);
        propMap.setString("ImportDirPath", _importDirPath);

        StringBuilder sb = new StringBuilder();
        SSTUtils.writeJSON(propMap, sb, false);

        // The folder name comes from the unique ID, so two devices share a file only if their IDs
        // match; for ID "X_123" the file is .strataSync/X_123/DeviceInfo.json under the downloads
        // folder.
        String filePath = Folders.Downloads + "/JDSU/FiberChekMOBILE/.strataSync/" + _uniqueID + "/DeviceInfo.json";

        File file = new File(filePath);
        File dir = file.getParentFile();
        // Creates the whole missing folder chain before the file is created inside it.
        if(!dir.exists()){
            dir.mkdirs();
        }

        //Wipe File Clean
        if(file.exists()){
            // The old file is removed so the new content fully replaces it, and createNewFile
            // below then makes an empty one.
            file.delete();
        }

        // Failures to create, open or close the file are printed here and not thrown, so callers
        // cannot tell whether the save succeeded.
        try{

            if(!file.exists()){
                file.createNewFile();
            }

            FileOutputStream  fOut = new FileOutputStream (file);

            try{

                // Encoded as UTF-8 to match the decoding in readFromFile.
                fOut.write(sb.toString().getBytes("utf-8"));

            }catch (IOException e) {
                e.printStackTrace();
            }finally{

                // Closing in finally releases the stream even when the write fails; a close
                // failure falls through to the outer catch.
                fOut.close();
            }


        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads fields from the JSON file at fullPath, creating an empty file if none exists. Every
     * exception is printed and swallowed, so a partial read can leave some fields updated and
     * others unchanged.
     */
    @Override
    public void readFromFile(String fullPath){


        IPropertyMap propMap = new PropertyMap();

        FileInputStream fIn = null;

        File file = new File(fullPath);

        try{

            // For a missing file the parent folders and an empty file are created and a stream is
            // opened only so finally has one to close; no fields are changed in this branch.
            if(!file.exists()){

                file.getParent();

                File dir = file.getParentFile();

                if(!dir.exists()){
                    dir.mkdirs();
                }

                file.createNewFile();
                fIn = new FileInputStream(file);

            }else {

                fIn = new FileInputStream(file);

                //reads input file and converts to string
                byte[] buffer = new byte[(int) file.length()];

                fIn.read(buffer, 0, (int)file.length());

                String input = new String(buffer, "utf-8");


                // Parses the JSON text into propMap; the version value read just after is kept in
                // a local only.
                SSTUtils.readJSONString(input, propMap);

                String version = "";
                if (propMap.canGetString("Version"))
                    version = propMap.getString("Version");

                // Each missing string key becomes an empty string rather than null, so loaded
                // devices never carry null strings for these fields.
                _model = propMap.canGetString("Model") ? propMap.getString("Model") : "";
                _serialNo = propMap.canGetString("SerialNo") ? propMap.getString("SerialNo") : "";
                _uniqueID = propMap.canGetString("UniqueID") ? propMap.getString("UniqueID") : "";
                _licenseKey = propMap.canGetString("LicenseKey") ? propMap.getString("LicenseKey") : "";
                _macAddress = propMap.canGetString("MacAddress") ? propMap.getString("MacAddress") : "";
                String firmwareVersionString = propMap.canGetString("FirmwareVersion") ? propMap.getString("FirmwareVersion") : "";
                // Built even from an empty string when the key is absent, so the firmware version
                // is always replaced on a successful read.
                _firmwareVersion = new Version(firmwareVersionString);
                _hardwareAssembly = propMap.canGetString("HardwareAssembly") ? propMap.getString("HardwareAssembly") : "";
                _hardwareVersion = propMap.canGetString("HardwareVersion") ? propMap.getString("HardwareVersion") : "";
                _manufacturingDate = propMap.canGetString("ManufacturingDate") ? propMap.getString("ManufacturingDate") : "";
                _calibrationDate = propMap.canGetString("CalibrationDate") ? propMap.getString("CalibrationDate") : "";

                setCompany(propMap.canGetString("Company") ? propMap.getString("Company") : "");
                setAddress(propMap.canGetString("Address") ? propMap.getString("Address") : "");
                setOperator(propMap.canGetString("Operator") ? propMap.getString("Operator") : "");
                setOperatorID(propMap.canGetString("OperatorID") ? propMap.getString("OperatorID") : "");
                setCustomer(propMap.canGetString("Customer") ? propMap.getString("Customer") : "");
                setLocation(propMap.canGetString("Location") ? propMap.getString("Location") : "");
                setJobID(propMap.canGetString("JobID") ? propMap.getString("JobID") : "");
                setJobComments(propMap.canGetString("JobComments") ? propMap.getString("JobComments") : "");
                setCableID(propMap.canGetString("CableID") ? propMap.getString("CableID") : "");
                setConnectorID(propMap.canGetString("ConnectorID") ? propMap.getString("ConnectorID") : "");
                setTraySlot(propMap.canGetString("TraySlot") ? propMap.getString("TraySlot") : "");
                setTestComments(propMap.canGetString("TestComments") ? propMap.getString("TestComments") : "");

                // Defaults to the epoch when the key is absent, matching what
                // getLastSuccessfulSync returns for a device never synced.
                Calendar lastSuccessfulSync = Calendar.getInstance();
                lastSuccessfulSync.setTimeInMillis(0);

                if(propMap.canGetCalendar("LastSuccessfulSync")){
                    lastSuccessfulSync = propMap.getCalendar("LastSuccessfulSync");
                }

                _lastSuccessfulSync = lastSuccessfulSync;
                // A missing deploy time defaults to "0" instead of the empty string used for the
                // other keys.
                _lastFirmwareDeployTime = propMap.canGetString("LastFirmwareDeployTime") ? propMap.getString("LastFirmwareDeployTime") : "0";
                _importDirPath = propMap.canGetString("ImportDirPath") ? propMap.getString("ImportDirPath") : "";

                // For "/a/b/.strataSync/DeviceInfo.json" the base becomes "/a/b"; paths that hold
                // a device-ID folder between ".strataSync" and the file name do not match, and the
                // previous base stays.
                int idx = fullPath.indexOf("/.strataSync/DeviceInfo.json");
                if(idx > -1){
                    _baseDirPath = fullPath.substring(0, idx);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();

        }finally{
            // fIn is null if the exception came before a stream was opened; the resulting error is
            // caught and printed like any close failure.
            try{
                fIn.close();
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns only the unique ID when no sync time is stored. Otherwise it appends five spaces and
     * the sync time with a numeric zone offset such as "+0000". Because getLastSuccessfulSync
     * stores the epoch on first call, calling it once changes this output from the ID alone to ID
     * plus epoch time.
     */
    @Override
    public String toString(){
        if(_lastSuccessfulSync == null){
            return _uniqueID;
        }
        else{
            SimpleDateFormat simplefileDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            return _uniqueID + "     " + simplefileDateFormat.format(_lastSuccessfulSync.getTime());
        }
    }
}
