/*
 * Shows the power unit choices from R.array.units_array as a single-choice list with the selected
 * OPM's current unit checked. Tapping a row runs the device's set-units command with the matching
 * PowerUnits value and closes the dialog. Cancel closes it with no change.
 */
package com.daldevex.fit.fcmobile.ui.opm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.application.opm.IOPMDevice;
import com.daldevex.fit.fcmobile.application.opm.IOPMDeviceManager;
import com.daldevex.fit.fcmobile.application.opm.PowerUnits;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.MessageBox;

import org.picocontainer.annotations.Inject;

public class DialogSelectUnits extends MessageBox
{
  /**
   * Injected through inject; supplies the selected OPM when the dialog is built.
   */
  private IOPMDeviceManager _opmManager;

  @Inject
  public void inject(IOPMDeviceManager opmManager)
  {
    _opmManager = opmManager;
  }

  @SuppressWarnings("deprecation")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Context dialogContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
    AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
    builder.setTitle(FCMobileApp.getLocalized(R.string.Units));
    final IOPMDevice device = _opmManager.getSelectedOPM();
    // Positions in units_array must match the PowerUnits integer codes, because toInteger picks
    // the checked row and fromInteger(which) maps a tapped row back, e.g. row 1 becomes
    // PowerUnits.fromInteger(1).
    builder.setSingleChoiceItems(R.array.units_array, device.getUnits().toInteger(), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        // Set the selected units
        device.getSetUnits().Execute(PowerUnits.fromInteger(which));
        dialog.dismiss();
        }
      });

    // Cancel leaves the device's units unchanged.
    builder.setNegativeButton(FCMobileApp.getLocalized(R.string.Cancel), new DialogInterface.OnClickListener()
    {

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
      }
    });

    // Create and return the alert
    return builder.create();
  }
}
