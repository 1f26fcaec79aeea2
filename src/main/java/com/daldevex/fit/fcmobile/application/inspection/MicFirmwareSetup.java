/*
 * Page model for updating one microscope's firmware, added as a child of the device setup group.
 * The constructor reads the device label as the serial number. It then seeds the base model with
 * the newest available firmware, whether updates are supported and the current version.
 * UpdateFirmwareImpl writes the firmware while the app is flagged busy and brackets the write with
 * Status_Started and Status_Finished notifications. It then toasts the result; on success it moves
 * selection off this device and posts a close of the parent window followed by a device reset.
 */
package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.fcmobile.application.FCMExecutor;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IDevice;
import com.daldevex.fit.fcmobile.application.IDeviceManager;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.fcmobile.application.setup.CommonFirmwareUpdateModel;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.microscopes.SCFMicroscope;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.FirmwareResult;

public class MicFirmwareSetup extends CommonFirmwareUpdateModel {

    /**
     * Status tokens sent through RaiseStatusUpdate at the start and end of an update.
     */
    public final String Status_Started = "Status_Started";
    public final String Status_Finished = "Status_Finished";

    private IToastService _toastSvc;
    private IMicroscope _microscope;
    private IDeviceManager _deviceMgr;
    private String _label;
    private String _rawLabel;

    public MicFirmwareSetup(IMicroscope device,
                         IDeviceManager deviceMgr,
                         IEventScope eventScope,
                         IMessageBoxService msgBoxSvc,
                         IToastService toastSvc,
                         IApplicationStatus appStatus,
                         ILoggerFactory loggerFactory)
    {
        super(eventScope,msgBoxSvc,appStatus, loggerFactory);
        _toastSvc = toastSvc;
        _microscope = device;
        _deviceMgr = deviceMgr;

        // Starts as an empty string, so a non-SCF microscope, whose label is never read, falls
        // into the "NA" branch.
        Ref<String> label = new Ref<String>("");
        if (_microscope instanceof SCFMicroscope)
        {
            SCFMicroscope scf = (SCFMicroscope)_microscope;
            scf.getDeviceHost().GetLabel(label);
        }
        // Null, empty and "NA" all count as no label: _label becomes the localized "NA" text,
        // while _rawLabel keeps the literal "NA".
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
        super.setLatestAvailableVersion(_microscope.getNewFirmware());
        super.setIsUpdateSupported(_microscope.getFirmwareUpdateSupported());
        // The current version goes straight into the base class's property so bound views see it.
        _curFirmwareVerProp.setValue(_microscope.getFirmwareVersion());
    }

    public boolean getIsSCFMicroscope()
    {
        return (_microscope instanceof SCFMicroscope);
    }

    public String getModel()
    {
        return _microscope.getDisplayName();
    }

    public String getSerialNumber()
    {
        // Returns the label read at construction, not a fresh read from the device.
        return _label;
    }

      @Override
      public void CancelUpdate()
      {

      }

      @Override
      public void CommitChanges()
      {

      }

      @Override
      public void DoFinalClose(boolean changesCommitted)
      {

      }


    @Override
    protected void UpdateFirmwareImpl()
    {
        Logger.Debug("Update firmware started");
        _appStatus.pushIsBusy();
        RaiseStatusUpdate(Status_Started);

        // The result defaults to FirmwareNotFound. A false return or an exception from
        // UpgradeFirmware leaves it there, and the finally block then reports failure.
        super.setUpdateResult(FirmwareResult.FirmwareNotFound);
        try
        {
            // show the writing status
            _appStatus.setStatus(RStringResolver.getLocalized(R.string.WritingFirmware));

            boolean success = _microscope.UpgradeFirmware();
            if (success)
                setUpdateResult(FirmwareResult.FirmwareSuccess);

            Logger.Debug("Update Firmware result: {0}", getUpdateResult());
        }
        finally
        {
            // Runs on every path, so the busy flag pushed above is popped even when the write
            // throws.
            _appStatus.popIsBusy();
            RaiseStatusUpdate(Status_Finished);

            if (getUpdateResult() == FirmwareResult.FirmwareSuccess)
            {
                _toastSvc.show(R.string.FirmwareSuccess);

                // if this device is already selected, then select another available one
                if ( _deviceMgr.getSelectedDevice().equals(_microscope))
                {
                    IDevice other = null;
                    for(IDevice d : _deviceMgr.getAvailableDevices())
                        if ( ! d.equals(_microscope))
                        {
                            other = d;
                            break;
                        }

                    _deviceMgr.getSetSelectedDevice().ExecuteNow(other);
                }

                // this will reset the device and close the setup window
                FCMExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.Debug("Resetting Device...");
                        getParent().getClose().ExecuteNow(false); //broadcast this as a close event
                        if (_microscope instanceof SCFMicroscope)
                            ((SCFMicroscope) _microscope).Reset();
                    }
                });
            }
            else
            {
               _toastSvc.show(R.string.FirmwareFailed);
            }
        }
    }

}
