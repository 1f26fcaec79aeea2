/*
 * Contract for an Orca device that is also a profile store. It reports identity, firmware,
 * hardware and calibration dates, and exposes stored images, groups and OPM data along with calls
 * to delete them. It also covers date, time and language settings, and the import of inspections
 * and images from the device.
 */
package com.daldevex.fit.fcmobile.application.orca;

import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.application.IDevice;
import com.daldevex.fit.fcmobile.application.settings.UserInfo;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.profiles.IProfileStore;
import com.daldevex.fit.smartclassfiber.OrcaDeviceType;
import com.daldevex.fit.smartclassfiber.StoredGroupInfo;
import com.daldevex.fit.smartclassfiber.StoredImageInfo;
import com.daldevex.fit.smartclassfiber.StoredOPMData;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface IOrcaDevice extends IDevice, IProfileStore
{
    OrcaDeviceType getDeviceType();
    @Override
    String getUniqueID();
    String getSerialNumber();

    @Override
    String getLabel();

    @Override
    Version getFirmwareVersion();
    Version getLatestAvailableVersion();
    String getHardwareVersion();
    String getHardwareAssembly();
    Date getManufacturingDate();
    /**
     * Each delete call reports its outcome as a boolean rather than throwing.
     */
    boolean DeleteAllStoredData();
    boolean DeleteStoredImage( StoredImageInfo image );
    Date getCurrentDateTime();
    Date getOpmCalExpDate();

    StoredOPMData getOPMData();
    boolean DeleteOPMData();
    /**
     * Setting the clock goes through a command typed on Date, not a plain setter.
     */
    ICATCommandT<Date> getSetDateTime();
    List<Locale> getAvailableLanguages();
    Locale getCurrentLanguage();
    boolean setDeviceLanguage( Locale language );

    List<StoredImageInfo> getStoredImageInfos();
    /**
     * Groups come back keyed by a String, unlike images, which come back as a list.
     */
    Map<String, StoredGroupInfo> getStoredGroupInfos();

    /**
     * Results come back through the Ref holders passed in by the caller, and the boolean return
     * signals success.
     */
    boolean ImportInspection(String filePath, Ref<CombinedInspectionResult> imported, Ref<UserInfo> originalUser, int timeoutMs);
    boolean ImportImage(String imageFileName, Ref<FCProImage> fullResImage, Ref<FCProImage> bakedImage, Ref<FCProImage> displayImage);

    boolean getUpdateInProgress();
    /**
     * The update-in-progress flag is writable from outside, so callers can mark a device busy.
     */
    void setUpdateInProgress(boolean value);
    boolean getIsConnected();
}
