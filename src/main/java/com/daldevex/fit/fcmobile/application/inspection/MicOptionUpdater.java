/*
 * Applies one named license option to a microscope, using an unlock code given at construction.
 * updateOptionImpl picks the option by a case-insensitive match on PassFail, FCMobile or
 * DigitalVideo. If the microscope already has the feature, it reports success without sending the
 * code. Otherwise it sends the code and toasts the outcome; on success it raises a property change
 * and records an analytics transaction keyed by the device label. The app is flagged busy for the
 * whole call.
 */
package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.fcmobile.application.CommonOptionUpdater;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.microscopes.SCFMicroscope;
import com.daldevex.fit.googleanalytics.Reporter;
import com.daldevex.fit.googleanalytics.Transaction;
import com.daldevex.fit.logging.ILoggerFactory;

public class MicOptionUpdater extends CommonOptionUpdater{
    private IMicroscope _microscope;
    /**
     * Sent to the microscope only when the named feature is not yet enabled.
     */
    private String _unlockCode;
    /**
     * Chooses the option. It is compared ignoring case, so "passfail" and "PASSFAIL" both select
     * pass/fail.
     */
    private String _name;
    private IToastService _toastSvc;
    private String _rawLabel;

    public MicOptionUpdater(IMicroscope microscope,
                                     String unlockCode,
                                     String name,
                                     IEventScope eventScope,
                                     IMessageBoxService msgBoxSvc,
                                     IToastService toastSvc,
                                     IApplicationStatus appStatus,
                                     ILoggerFactory loggerFactory)
    {
        super(msgBoxSvc,appStatus,loggerFactory);

        _microscope = microscope;
        _unlockCode = unlockCode;
        _name = name;
        _toastSvc = toastSvc;
        Ref<String> label = new Ref<String>();
        if (_microscope instanceof  SCFMicroscope){
            SCFMicroscope scf = (SCFMicroscope)_microscope ;
            scf.getDeviceHost().GetLabel(label);
        }
        // A null, empty or "NA" label gives "NA"; any other label is kept as the analytics key.
        if (label.item != null && (label.item == null || (!label.item.equals("") && !label.item.equals("NA"))))
            _rawLabel = label.item;
        else
            _rawLabel = "NA";
    }

      @Override
      public boolean updateOptionImpl()
      {
          boolean success = false;
          _logger.Debug("Update Option started");
          _appStatus.pushIsBusy();
          try
          {
             // A name matching none of the three leaves success false and shows no toast. Example:
             // "FCMobile" on a microscope that already has it returns true at once, with no toast,
             // notification or analytics record.
             if (_name.equalsIgnoreCase("PassFail"))
              {
                  if (_microscope.getIsPassFailEnabled()){
                      success = true;
                  } else {
                      success = _microscope.PassFailUnlock(_unlockCode);
                      _toastSvc.show( success
                              ? R.string.LicensedforPassfsFailAnalysispr
                              : R.string.NotlicensedforPassfsFailAnalysispr);
                      // Unlike the licensing page, the property change here is raised only on
                      // success.
                      if (success)
                      {
                          NotifyPropertyChanged("IsPassFailEnabled");
                          Reporter.getReporter().recordTransaction(_rawLabel,Transaction.UnlockPassFail);
                      }
                  }
              }
              else if (_name.equalsIgnoreCase("FCMobile"))
              {
                  if(_microscope.getIsFCMobileEnabled()){
                      success = true;
                  } else {
                      success = _microscope.FCMobileUnlock(_unlockCode);

                      _toastSvc.show( success
                              ? R.string.LicensedforFiberChekMOBILEpr
                              : R.string.NotlicensedforFiberChekMOBILE);

                      if (success)
                      {
                          NotifyPropertyChanged("IsFCMobileEnabled");
                          Reporter.getReporter().recordTransaction(_rawLabel,Transaction.UnlockFCM);
                      }
                  }
              }
              else if (_name.equalsIgnoreCase("DigitalVideo"))
              {
                  if(_microscope.getIsDigitalVideoEnabled()){
                      success = true;
                  } else {
                      success = _microscope.DigitalVideoUnlock(_unlockCode);
                      _toastSvc.show( success
                              ? R.string.LicensedforDigitalVideopr
                              : R.string.NotlicensedforDigitalVideopr);

                      if (success)
                      {
                          NotifyPropertyChanged("IsDigitalVideoEnabled");
                          Reporter.getReporter().recordTransaction(_rawLabel,Transaction.UnlockDigitalVideo);
                      }
                  }
              }

              _logger.Debug("Update Option success: {0}", Boolean.toString(success));
          }
          finally
          {
              // Runs on every path, including when an unlock call throws, so the busy flag is
              // always popped.
              _appStatus.popIsBusy();
          }

          return success;
      }

    /**
     * Exposes the base class's event object, so listeners receive the NotifyPropertyChanged calls
     * made above.
     */
    @Override
    public IPropertyChangedEvent PropertyChanged() {
        return _propChangedEvent;
    }



}
