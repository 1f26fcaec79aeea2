/*
 * Fills a metadata property map with the common header fields stored with result files: format
 * version, file type, user and job details, a formatted timestamp, the current GPS fix, an
 * optional checksum and device identification. User details come from an IUserInfo that may be
 * null, in which case every user field is written as an empty string. The metadata and deviceInfo
 * maps must not be null, because both are dereferenced unconditionally. The shorter overload just
 * forwards with a timestamp of 0.
 */
package com.daldevex.fit.fcmobile;

import android.location.Location;

import com.daldevex.fit.fcmobile.application.settings.FieldSeparator;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.location.LocationProvider;
import com.daldevex.fit.logging.SystemInfo;
import com.daldevex.fit.sst.IPropertyMap;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FCMUtils
{
    public static void writeCommonMetadata(String fileType,  IUserInfo info, FieldSeparator fieldSep,  String checksum, IPropertyMap deviceInfo, IPropertyMap metadata)
    {
        // With timestampUTC 0, the Timestamp field holds the Unix epoch, formatted in the device's
        // default time zone.
        writeCommonMetadata(fileType, info, fieldSep, 0, checksum, deviceInfo, metadata);
    }
    public static void writeCommonMetadata(String fileType,  IUserInfo info, FieldSeparator fieldSep, long timestampUTC,  String checksum, IPropertyMap deviceInfo, IPropertyMap metadata)
    {
        metadata.setString("Version", "1.0.0.0");
        metadata.setString("FileType", fileType);
        metadata.setString("CompanyName", (info != null ? info.getCompany() : ""));
        metadata.setString("CompanyAddress", (info != null ? info.getAddress() : ""));
        metadata.setString("OperatorName", (info != null ? info.getOperator() : ""));
        metadata.setString("OperatorID", (info != null ? info.getOperatorID() : ""));
        metadata.setString("Customer", (info != null ? info.getCustomer() : ""));
        metadata.setString("Location", (info != null ? info.getLocation() : ""));
        metadata.setString("JobID", (info != null ? info.getJobID() : ""));
        metadata.setString("JobComments", (info != null ? info.getJobComments() : ""));
        metadata.setString("CableID", (info != null ? info.getCableID() : ""));
        metadata.setString("ConnectorID", (info != null ? info.getConnectorID() : ""));
        // FiberID is rendered with the caller's field separator, unlike the plain string fields
        // around it.
        metadata.setString("FiberID", (info != null ? info.getFiberID().toString(fieldSep) : ""));
        metadata.setString("TestComments", (info != null ? info.getTestComments() : ""));
        // The pattern gives millisecond precision and a numeric zone offset such as +0000;
        // Locale.US keeps the output in ASCII digits whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        metadata.setString("Timestamp", dateFormat.format(new Date(timestampUTC)));
        Location location = LocationProvider.getLocationProvider().getAsynchLocation();
        if (location == null)
            metadata.setString("GPSLocation", "NA,NA,NA");
        else
        {
            // Locale.US forces a dot as the decimal separator, so the commas in the GPS string
            // stay unambiguous; "#.####" keeps at most four decimals and drops trailing zeros, so
            // 45.123456 becomes 45.1235 and 45.5 stays 45.5.
            DecimalFormat latLonFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            latLonFormat.applyPattern("#.####");
            // An altitude of exactly 0 is written as NA; any other altitude is truncated to whole
            // units by the int cast, so 123.9 becomes 123.
            String gpsLocation = String.format(Locale.US, "%s,%s,%s",
                    latLonFormat.format(location.getLatitude()),
                    latLonFormat.format(location.getLongitude()),
                    (location.getAltitude() == 0 ? "NA" : String.valueOf((int) location.getAltitude()))
            );
            metadata.setString("GPSLocation", gpsLocation);
        }
        // Without a checksum, FileID is left as it already was in the map rather than cleared.
        if (checksum != null)
            metadata.setString("FileID", checksum);
        // Each device field is copied only when deviceInfo can supply it and is written empty
        // otherwise; HardwareAssembly, HardwareVersion and FirmwareVersion are stored under
        // different metadata names.
        metadata.setString("DeviceModel", deviceInfo.canGetString("DeviceModel") ? deviceInfo.getString("DeviceModel") : "");
        metadata.setString("DeviceSerialNo", deviceInfo.canGetString("DeviceSerialNo") ? deviceInfo.getString("DeviceSerialNo") : "");
        metadata.setString("DeviceUniqueID", deviceInfo.canGetString("DeviceUniqueID") ? deviceInfo.getString("DeviceUniqueID") : "");
        metadata.setString("DeviceHardwareAsm", deviceInfo.canGetString("HardwareAssembly") ? deviceInfo.getString("HardwareAssembly") : "");
        metadata.setString("DeviceHardwareVer", deviceInfo.canGetString("HardwareVersion") ? deviceInfo.getString("HardwareVersion") : "");
        metadata.setString("DeviceFirmwareVer", deviceInfo.canGetString("FirmwareVersion") ? deviceInfo.getString("FirmwareVersion") : "");
        metadata.setString("AndroidDeviceID", SystemInfo.getUniqueID());
    }
}
