/*
 * Contract for a connected microscope. It covers identity strings and type, live video with frame
 * events, focus control and feedback, panning, image capture and test events, calibration and
 * overlay, and feature unlocks and firmware upgrade. Callers follow changes through the event
 * accessors, which return subscribable events, and through property-change notification inherited
 * from INotifyPropertyChanged.
 */
package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.dotnet.IActionEvent;
import com.daldevex.fit.dotnet.IActionTEvent;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.application.IDevice;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.smartclassfiber.AutoFocusResultCode;
import com.daldevex.fit.smartclassfiber.OverlayMode;

public interface IMicroscope extends IDevice, INotifyPropertyChanged
{
     String getModel();
     String getSerialNumber();
     String getHardware();

     MicroscopeType getMicroscopeType(); 
                
     /**
      * Auto-focus is reported as a start event with no payload, followed by a finish event
      * carrying the AutoFocusResultCode.
      */
     IActionEvent AutoFocusStarted();
     IActionTEvent<AutoFocusResultCode> AutoFocusFinished();
     
     IButtonEvent ButtonPressed();

     String getProfileName();

     MagnificationType getMagnification();
     void setMagnification(MagnificationType value);
     
     IActionTEvent<VideoFrameData> NewVideoFrame();
     /**
      * Returns the latest frame, for callers that read on demand rather than subscribe to
      * NewVideoFrame.
      */
     VideoFrameData getLastVideoFrameData();

     boolean getIsLiveVideo();
     IActionTEvent<Boolean> LiveVideoModeChanged();

     boolean getSupportsAutoFocus();
     boolean getFirmwareUpdateSupported();
     boolean getFirmwareUpgradeAvailable();
     Version getNewFirmware();

     /**
      * getIsAutoCenterOn
      * @description Returns true if auto-center mode is on (does not check actual auto-center state)
      * @returns boolean
     **/
     boolean getIsAutoCenterOn();

     /**
      * getActualIsAutoCenterOn
      * @description Returns the actual auto-center state of the device
      * @returns Boolean
     **/
     Boolean getActualIsAutoCenterOn();
     /**
      * Sets the requested mode that getIsAutoCenterOn reports; getActualIsAutoCenterOn instead
      * reads the device state and returns a Boolean object rather than a primitive.
      */
     void setIsAutoCenterOn(boolean value);

     FocusRegion getFocusRegion();
     double getFocusQuality();
     double getFocusQualityMax();
     void runAutoFocus();
     void RunAutoFocus();
     
     void StartVideo();
     void StopVideo();
     void MoveFocusMotor(int steps);

     void setPanX(int velocity);
     int getPanX();

     void setPanY(int velocity);
     int getPanY();

     IActionTEvent<Character> TestStartedEvent();
     IActionTEvent<Character> CaptureStartedEvent();
     FCProImage Capture();

     OverlayMode getOverlayMode();
     void setOverlayMode(OverlayMode value);

     Integer getCalibrationIndex();
     Calibration getCalibration();
     void setCalibration(Calibration value);

     IActionTEvent<CombinedInspectionResult> TestFinishedEvent();
     boolean getIsPassFailEnabled();
     boolean getIsFCMobileEnabled();
     boolean getIsDigitalVideoEnabled();
     boolean getIsFCMobileSettingsActivated();

     /**
      * Each unlock method takes an entry code and returns a boolean; the matching getIs...Enabled
      * getter reports that feature's state.
      */
     boolean DigitalVideoUnlock(String entryCode);

     boolean PassFailUnlock(String entryCode);

     boolean FCMobileUnlock(String entryCode);

     boolean UpgradeFirmware();

     @Override
     String getLabel();
     String getFullName();
}
