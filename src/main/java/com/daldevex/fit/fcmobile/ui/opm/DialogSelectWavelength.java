/*
 * Lists the selected OPM's stored wavelengths followed by a localized "Auto" entry as a
 * single-choice dialog. The checked row is Auto when the device is in auto wavelength mode, and
 * otherwise it is the stored wavelength equal to the current one. A tap on Auto runs the auto-mode
 * command with true; any other row runs the set-wavelength command with the stored wavelength at
 * that index. Cancel closes the dialog with no change.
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
import com.daldevex.fit.fcmobile.application.opm.IOPMDevice;
import com.daldevex.fit.fcmobile.application.opm.IOPMDeviceManager;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.MessageBox;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;

import org.picocontainer.annotations.Inject;

/**
 * The Select Wavelength Dialog
 */
public class DialogSelectWavelength extends MessageBox
{

  /**
   * The OPM Device Manager
   */
  private IOPMDeviceManager _opmManager;

  /**
   * Called by the injection container before the dialog is built.
   */
  @Inject
  public void inject(IOPMDeviceManager deviceManager)
  {
    _opmManager = deviceManager;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.daldevex.fit.fcmobile.ui.MessageBox#onCreateDialog(android.os.Bundle)
   */
  @SuppressWarnings("deprecation")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Context dialogContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
    AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
    builder.setIcon(R.drawable.ic_wavelength);
    builder.setTitle(FCMobileApp.getLocalized(R.string.Wavelength));

    // Declare the storage variables
    final IOPMDevice device = _opmManager.getSelectedOPM();
    // The Auto string is appended here only so the collection's size counts one extra row for the
    // label array.
    ObservableCollection<Object> wavelengths = new ObservableCollection<Object>();
    wavelengths.addAll(device.getStoredWavelengths());
    wavelengths.add(RStringResolver.getLocalized(R.string.Auto));

    // Generate the wavelength list, with Auto as the last entry
    String[] wavelengthArray = new String[wavelengths.size()];
    // Stops one short of the end, so only stored wavelengths are converted with toString and the
    // last slot is left for Auto.
    for (int i = 0; i < wavelengths.size() - 1; i++)
    {
      wavelengthArray[i] = wavelengths.get(i).toString();
    }
    // With three stored wavelengths the collection holds four items, so Auto sits at index 3 and
    // rows 0 to 2 are wavelengths.
    final int autoIndex = wavelengths.size() - 1;
    wavelengthArray[autoIndex] = RStringResolver.getLocalized(R.string.Auto);

    int selectedIndex = 0;
    if (device.getIsAutoWavelengthMode())
    {
      selectedIndex = autoIndex;
    }
    else
    {
      // indexOf gives -1 when the current wavelength is not stored, and AlertDialog then shows no
      // row checked.
      selectedIndex = device.getStoredWavelengths().indexOf(device.getWavelength());
    }

    // Build the dialog
    builder.setSingleChoiceItems(wavelengthArray, selectedIndex, new DialogInterface.OnClickListener()
      {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        // Enable auto wavelength mode if the user selected Auto
        if (which == autoIndex)
        {
          device.getSetIsAutoWavelengthMode().Execute(true);
        }
        else
        {
          // Every row before autoIndex is the stored wavelength at the same index, because the
          // labels were built in that order.
          device.getSetWavelength().Execute(device.getStoredWavelengths().get(which));
        }

        dialog.dismiss();
        }
      });

    // Cancel closes without changing the wavelength or the auto mode.
    builder.setNegativeButton(RStringResolver.getLocalized(R.string.Cancel), new DialogInterface.OnClickListener()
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
