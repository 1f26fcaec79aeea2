/*
 * Updates one microscope's firmware on its own, without the page properties of the setup model.
 * The constructor reads the SCF device label into _rawLabel. UpdateFirmwareImpl marks the app busy
 * and brackets the write with Status_Started and Status_Finished notifications. It toasts success
 * or failure and returns the write's result. On success it posts a device reset to the executor
 * instead of running it inline.
 */
package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.fcmobile.application.CommonFirmwareUpdater;
import com.daldevex.fit.fcmobile.application.FCMExecutor;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.microscopes.SCFMicroscope;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.FirmwareResult;

/**
 * Updates the microscope's firmware.
 */
public class MicFirmwareUpdater extends CommonFirmwareUpdater {

    public final String Status_Started = "Status_Started";
    public final String Status_Finished = "Status_Finished";

    private IMicroscope _microscope;
    private String _rawLabel;
    private IToastService _toastSvc;

    public MicFirmwareUpdater(IMicroscope microscope,
                              IEventScope eventScope,
                              IMessageBoxService msgBoxSvc,
                              IToastService toastSvc,
                              IApplicationStatus appStatus,
                              ILoggerFactory loggerFactory)
    {
        super(eventScope,msgBoxSvc,appStatus,loggerFactory);
        _microscope = microscope;
        _toastSvc = toastSvc;
        Ref<String> label = new Ref<String>();
        if (_microscope instanceof  SCFMicroscope){
            SCFMicroscope scf = (SCFMicroscope)_microscope ;
            scf.getDeviceHost().GetLabel(label);
        }
        // A null, empty or "NA" label gives "NA"; any other label is kept as read.
        if (label.item != null && (label.item == null || (!label.item.equals("") && !label.item.equals("NA"))))
            _rawLabel = label.item;
        else
            _rawLabel = "NA";
    }

    /////////////////////////////////////////////////////////////
    // UpdateFirmwareImpl
    // Writes the firmware and resets the device on success
    /////////////////////////////////////////////////////////////
    @Override
    public boolean UpdateFirmwareImpl()
    {
        _logger.Debug("Update firmware started");
        _appStatus.pushIsBusy();
        RaiseStatusUpdate(Status_Started);
        // Stays FirmwareNotFound unless UpgradeFirmware returns true, so the finally block treats
        // an exception as a failure.
        setUpdateResult(FirmwareResult.FirmwareNotFound);
        // Returned as set below. If UpgradeFirmware throws, the exception propagates after the
        // finally block and nothing is returned.
        boolean  success = false;
        try
        {
            // show the writing status
            _appStatus.setStatus(RStringResolver.getLocalized(R.string.WritingFirmware));

            success = _microscope.UpgradeFirmware();
            if (success)
                setUpdateResult(FirmwareResult.FirmwareSuccess);
            _logger.Debug("Update Firmware result: {0}", getUpdateResult());
        }
        finally
        {
            // Runs on every path, so the busy count pushed above is always popped.
            _appStatus.popIsBusy();
            RaiseStatusUpdate(Status_Finished);

            if (getUpdateResult() == FirmwareResult.FirmwareSuccess)
            {
                _toastSvc.show(R.string.FirmwareSuccess);

                // this will reset the device
                FCMExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        _logger.Debug("Resetting Device...");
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
        return success;
    }

    /**
     * Empty, so a cancel request has no effect here.
     */
    @Override
    public void CancelUpdate() {

    }

}
