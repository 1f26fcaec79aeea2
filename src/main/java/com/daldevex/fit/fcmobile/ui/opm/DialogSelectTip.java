/*
 * Offers the selected power meter's stored tips as a list and makes the tapped one the selected
 * tip of a PowerChekTipSetup. The device manager arrives by injection, and the setup arrives
 * through the "DEPENDENCIES" argument. Row labels come from the device's stored tips wrapped as
 * PowerChekTip objects, while a tap selects from setup.getTips() at the same index. Cancel closes
 * the dialog without touching the setup.
 */
package com.daldevex.fit.fcmobile.ui.opm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.fcmobile.application.opm.IOPMDeviceManager;
import com.daldevex.fit.fcmobile.application.opm.IPowerChekDevice;
import com.daldevex.fit.fcmobile.application.opm.PowerChekTipSetup;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.MessageBox;
import com.daldevex.fit.fcmobile.ui.persistence.DependenciesBase;
import com.daldevex.fit.usbpowermeter.PowerChekTip;
import com.daldevex.fit.usbpowermeter.StoredTip;

import org.picocontainer.annotations.Inject;

public class DialogSelectTip extends MessageBox
{
  /**
   * Injected via inject before the dialog is created; onCreateDialog reads the selected OPM from
   * it.
   */
  private IOPMDeviceManager _opmDeviceMgr;

  @Inject
  public void inject(IOPMDeviceManager opmDeviceMgr)
  {
    _opmDeviceMgr = opmDeviceMgr;
  }

  @SuppressWarnings("deprecation")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Wraps the activity so the dialog takes the Holo dialog theme regardless of the activity
    // theme.
    Context dialogContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
    AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
    builder.setIcon(R.drawable.ic_calibration);
    builder.setTitle(FCMobileApp.getLocalized(R.string.TIP));

    // Declare the storage variables
    final IPowerChekDevice device = (IPowerChekDevice) _opmDeviceMgr.getSelectedOPM();

    // Each stored tip becomes a PowerChekTip in device order, so list row i shows the device's
    // i-th stored tip.
    ObservableCollection<PowerChekTip> temp = new ObservableCollection<PowerChekTip>();
    for (StoredTip storedTip : device.getStoredTips())
    {
      temp.add(new PowerChekTip(storedTip));
    }

    // The setup travels in the fragment arguments as a Dependencies object under the
    // "DEPENDENCIES" key.
    final PowerChekTipSetup setup = ((Dependencies) getArguments().get("DEPENDENCIES"))._model;
    ReadOnlyObservableCollection<PowerChekTip> tips = new ReadOnlyObservableCollection<PowerChekTip>(temp);

    // One label per tip, e.g. three stored tips give rows 0, 1 and 2.
    String[] array = new String[tips.size()];

    for (int i = 0; i < tips.size(); i++)
    {
      array[i] = tips.get(i).getName();
    }

    // The setup lists the same stored tips in the same order, so a row is the setup's tip.
    builder.setItems(array, new DialogInterface.OnClickListener()
    {

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // which is the tapped row index, used directly as an index into the setup's tip list.
        setup.setSelectedTip(setup.getTips().get(which));
      }
    });

    builder.setNegativeButton(FCMobileApp.getLocalized(R.string.Cancel), new DialogInterface.OnClickListener()
    {

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Cancel only dismisses; the selected tip stays as it was.
        dialog.dismiss();
      }
    });

    // Create and return the alert
    return builder.create();
  }

  /**
   * Carries the tip setup to the dialog through the arguments bundle.
   */
  public static class Dependencies extends DependenciesBase
  {
    private static final long serialVersionUID = -6054958671804200860L;

    /**
     * The model the dialog depends on
     */
    public transient PowerChekTipSetup _model;

    /**
     * Creates a dependency tuple suitable for the dialog
     *
     * @param model
     *           the model for the dialog
     */
    public Dependencies(PowerChekTipSetup model)
    {
      // _model is transient, so it is not written out if this object is serialized by Java
      // serialization.
      _model = model;
    }
  }
}
