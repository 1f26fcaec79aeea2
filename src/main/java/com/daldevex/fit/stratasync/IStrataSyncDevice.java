/*
 * Declares a device record as get/set pairs for identity and hardware fields, the user and job
 * fields, sync state and two folder paths, plus two calls that persist the whole record. The
 * interface holds no state of its own and sets no order between changing fields and writing them.
 */
package com.daldevex.fit.stratasync;

import com.daldevex.fit.dotnet.Version;

import java.util.Calendar;

/**
 * A device as StrataSync sees it: identity, the user and job fields sent with it, sync state and
 * folders, saved to and loaded from its DeviceInfo.json.
 */
public interface IStrataSyncDevice
{
    String getModel();
    void setModel(String value);

    String getSerialNo();
    void setSerialNo(String value);

    String getUniqueID();
    void setUniqueID(String value);

    String getLicenseKey();
    void setLicenseKey(String value);

    String getMacAddress();
    void setMacAddress(String value);

    /**
     * The firmware version is a typed Version, while the hardware version below is plain text.
     */
    Version getFirmwareVersion();
    void setFirmwareVersion(Version value);

    String getHardwareAssembly();
    void setHardwareAssembly(String value);

    String getHardwareVersion();
    void setHardwareVersion(String value);

    /**
     * Manufacturing and calibration dates are plain strings; this interface sets no date format
     * for them.
     */
    String getManufacturingDate();
    void setManufacturingDate(String value);

    String getCalibrationDate();
    void setCalibrationDate(String value);

    String getCompany();
    void setCompany(String value);

    String getAddress();
    void setAddress(String value);

    String getOperator();
    void setOperator(String value);

    String getOperatorID();
    void setOperatorID(String value);

    String getCustomer();
    void setCustomer(String value);

    String getLocation();
    void setLocation(String value);

    String getJobID();
    void setJobID(String value);

    String getJobComments();
    void setJobComments(String value);

    String getCableID();
    void setCableID(String value);

    String getConnectorID();
    void setConnectorID(String value);

    String getTraySlot();
    void setTraySlot(String value);

    String getTestComments();
    void setTestComments(String value);

    /**
     * The last successful sync is the one time held as a Calendar; the firmware deploy time after
     * it is a string.
     */
    Calendar getLastSuccessfulSync();
    void setLastSuccessfulSync(Calendar value);

    String getLastFirmwareDeployTime();
    void setLastFirmwareDeployTime(String value);

    String getImportDirPath();
    void setImportDirPath(String value);

    String getBaseDirPath();
    void setBaseDirPath(String value);

    /**
     * Takes no path, so the caller does not choose where the record is written.
     */
    void writeToFile();

    void readFromFile(String fullPath);
}
