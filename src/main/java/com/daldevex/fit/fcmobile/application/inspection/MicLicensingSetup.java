/*
 * Licensing page for one microscope, showing its model, serial number and unlock state for
 * pass/fail analysis, FC mobile and digital video. Each setter takes an unlock code rather than a
 * boolean. It sends the code to the microscope while the app is flagged busy, toasts whether the
 * feature is now licensed and raises a property change so the page re-reads the device flag. On
 * success it also records an analytics transaction keyed by the raw label. Update availability is
 * delegated to a private MicFirmwareSetup built in the constructor.
 */
package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IDeviceManager;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.microscopes.SCFMicroscope;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.googleanalytics.Reporter;
import com.daldevex.fit.googleanalytics.Transaction;
import com.daldevex.fit.logging.ILoggerFactory;

public class MicLicensingSetup extends SetupGroup {

      public final String Status_Started = "Status_Started";
      public final String Status_Finished = "Status_Finished";

      private IApplicationStatus _appStatus;
      private IToastService _toastSvc;

      private IMicroscope _microscope;
      private IDeviceManager _deviceMgr;
      private String _label;
      private String _rawLabel;
      /**
       * Built only to answer getIsUpdateAvailable; it is not added as a child page.
       */
      private MicFirmwareSetup _firmwareSetup;

    public MicLicensingSetup(IMicroscope device,
                         IDeviceManager deviceMgr,
                         IEventScope eventScope,
                         IMessageBoxService msgBoxSvc,
                         IToastService toastSvc,
                         IApplicationStatus appStatus,
                         ILoggerFactory loggerFactory)
    {
        // The title is the literal "Licensing", not a localized string.
        super(  "Licensing",
                eventScope,
                loggerFactory,
                EventIDs.Window.DeviceSetupPreviewClosed,
                EventIDs.Window.DeviceSetupClosed);
        _firmwareSetup=  new MicFirmwareSetup(device,
                deviceMgr,
                eventScope,
                msgBoxSvc,
                toastSvc,
                appStatus,
                     loggerFactory);

        _appStatus = appStatus;
        _toastSvc = toastSvc;

        _microscope = device;
        _deviceMgr = deviceMgr;

        // Starts empty, so a non-SCF microscope falls through to "NA".
        Ref<String> label = new Ref<String>("");
        if (_microscope instanceof SCFMicroscope)
        {
            SCFMicroscope scf = (SCFMicroscope)_microscope;
            scf.getDeviceHost().GetLabel(label);
        }
        // Null, empty and "NA" count as no label: _label gets the localized "NA" text and
        // _rawLabel the literal "NA" used for analytics.
        if (label.item != null && !label.item.equals("") && !label.item.equals("NA"))
        {
            _label = label.item;
            _rawLabel = _label;
        }
        else
        {
            _label = RStringResolver.getLocalized("NA");
            _rawLabel = "NA";
        }
    }

    public boolean getIsUpdateAvailable()
    {
        return _firmwareSetup.getIsUpdateAvailable();
    }

    public boolean getIsSCFMicroscope()
    {
        return (_microscope instanceof SCFMicroscope);
    }

    public String getModel()
    {
        // Uses the short name, whereas the firmware page uses the display name.
        return _microscope.getShortName();
    }

    public String getSerialNumber()
    {

        return _label;
    }


    public boolean getIsPassFailEnabled()
    {
           return _microscope.getIsPassFailEnabled();
    }

    /**
     * The argument is the unlock code sent to the device, and the flag changes only if the device
     * accepts it. A rejected code toasts the not-licensed message and still raises
     * IsPassFailEnabled so the page refreshes, but records nothing.
     */
    public void setIsPassFailEnabled(String feature)
    {
          Logger.Debug("Activate license started");
          _appStatus.pushIsBusy();

          try
          {
              // If the unlock throws, no toast or notification is sent, but the finally block
              // still pops the busy flag.
              boolean success = _microscope.PassFailUnlock(feature);

              Logger.Debug("Activation result: " + success);
              _toastSvc.show( success
                      ? R.string.LicensedforPassfsFailAnalysispr
                      : R.string.NotlicensedforPassfsFailAnalysispr);
              NotifyPropertyChanged("IsPassFailEnabled");
              // Tagged with _rawLabel, so all devices without a label are reported under "NA".
              if (success) Reporter.getReporter().recordTransaction(_rawLabel,Transaction.UnlockPassFail);
          }
          finally
          {
              _appStatus.popIsBusy();
          }
      }


      public boolean getIsFCMobileSettingsActivated()
      {
          return _microscope.getIsFCMobileSettingsActivated();
      }

      public boolean getIsFCMobileEnabled()
      {
          return _microscope.getIsFCMobileEnabled();
      }

      /**
       * Same flow as the pass/fail setter, applied to the FC mobile feature.
       */
      public void setIsFCMobileEnabled(String feature)
      {
         Logger.Debug("Activate license started");
          _appStatus.pushIsBusy();

          try
          {
              boolean success =_microscope.FCMobileUnlock(feature);
              Logger.Debug("Activation result: " + success);
              _toastSvc.show(success
                                      ? R.string.LicensedforFiberChekMOBILEpr
                                      : R.string.NotlicensedforFiberChekMOBILE);
              // The page shows the device's own flag, so that is what it re-reads
              NotifyPropertyChanged("IsFCMobileSettingsActivated");
              if (success) Reporter.getReporter().recordTransaction(_rawLabel,Transaction.UnlockFCM);
          }
          finally
          {
              _appStatus.popIsBusy();
          }
      }

      public boolean getIsDigitalVideoEnabled()
      {
             return _microscope.getIsDigitalVideoEnabled();
      }

      /**
       * Same flow as the other setters, applied to digital video.
       */
      public void setIsDigitalVideoEnabled(String feature)
      {
          Logger.Debug("Activate license started");
          _appStatus.pushIsBusy();

          try
          {
              boolean success = _microscope.DigitalVideoUnlock(feature);

              Logger.Debug("Activation result: " + success);
              _toastSvc.show(success
                      ? R.string.LicensedforDigitalVideopr
                      : R.string.NotlicensedforDigitalVideopr);

              // Raised on success and failure alike, so the bound view re-reads the device state
              // either way.
              NotifyPropertyChanged("IsDigitalVideoEnabled");
              if (success) Reporter.getReporter().recordTransaction(_rawLabel,Transaction.UnlockDigitalVideo);
          }
          finally
          {
              _appStatus.popIsBusy();
          }
      }

      @Override
      public void CommitChanges()
      {

      }


}
