package com.daldevex.fit.fcmobile.ui.opm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.fcmobile.application.opm.PowerChekTipSetup;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.MessageBox;
import com.daldevex.fit.fcmobile.ui.persistence.DependenciesBase;
import com.daldevex.fit.usbpowermeter.PowerChekTip;

/**
 * Dialog asking for a tip name and an insertion loss, then adding the tip through the
 * PowerChekTipSetup passed as "DEPENDENCIES".
 */
public class DialogSettingsAddTip extends MessageBox
{
  private ObservableEditText tipName;
  private ObservableEditText insertionLoss;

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
    final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
    builder.setIcon(R.drawable.ic_wavelength);
    builder.setTitle("Add Tip");

    // Keep the tip setup locally for use in the OK button handler
    final PowerChekTipSetup _powerChekTipSetup = ((Dependencies) getArguments().get("DEPENDENCIES"))._model;

    LayoutInflater inflater = getActivity().getLayoutInflater();
    // The parent is given only for layout parameters. attachToRoot is false because the builder
    // places the view.
    View view = inflater.inflate(R.layout.dialogfragment_add_tip, (ViewGroup) getActivity().findViewById(
      android.R.id.content), false);

    tipName = (ObservableEditText) view.findViewById(R.id.tipName);
    insertionLoss = (ObservableEditText) view.findViewById(R.id.insertionLoss);
    builder.setView(view);

    builder.setPositiveButton(FCMobileApp.getLocalized(R.string.OK), new DialogInterface.OnClickListener()
    {

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Set for an insertion loss that is empty, out of range or not a number. Name errors get
        // their own message instead.
        Boolean errorOccured = false;

        // Names of 1 to 12 characters pass. A 13-character name shows the length message and adds
        // nothing.
        try
        {
          // Parse tip name to ensure it is a valid name
          if (tipName.length() > 0 && tipName.length() < 13)
          {
          //    tip name is valid
          //    try to parse the insertion loss field
            if (!insertionLoss.getTextString().isEmpty())
            {
              // Text that is not a number throws NumberFormatException, which the catch turns into
              // the insertion-loss message.
              float parsedInsertionLoss = Float.parseFloat(insertionLoss.getTextString());

              // Both bounds are inclusive: 0 and 30.00 are accepted, 30.01 is not.
              if (parsedInsertionLoss >= 0.00f && parsedInsertionLoss <= 30.00f)
              {
                
                //    insertion loss is valid
                //    create the tip object and add the tip
                PowerChekTip powerChekTip = new PowerChekTip(tipName.getTextString(), parsedInsertionLoss);
                // This is the only place a tip is added, and only after both checks pass.
                _powerChekTipSetup.getAddTip().Execute(powerChekTip);

              }
              else
                errorOccured = true;

            }
            else
              errorOccured = true;

          }
          else
            Toast.makeText(dialogContext, FCMobileApp.getLocalized("Tip name must be less than or equal to 12 characters."), Toast.LENGTH_LONG).show();
        }
        catch (Exception ex)
        {
          // Other exceptions are dropped without a message.
          if(ex instanceof NumberFormatException) errorOccured = true;
        }
        finally
        {
         if (errorOccured)
          {
            // Notify user that the entered insertion loss isn't valid
            Toast.makeText(dialogContext, FCMobileApp.getLocalized("Insertion Loss must be between 0.00 and 30.00."), Toast.LENGTH_LONG).show();
          }
         
          // Runs in every case, so invalid input also closes the dialog and must be entered again.
          dialog.dismiss();
        }
      }

    });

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

  public static class Dependencies extends DependenciesBase
  {

    /**
     * Fixed so the serialization check does not depend on the class's computed version.
     */
    private static final long serialVersionUID = 8709380151391942042L;

    /**
     * The model the dialog depends on
     */
    public transient PowerChekTipSetup _model;

    /**
     * Creates a dependency tuple suitable for the dialog
     * 
     * @param model
     *          the model for the dialog
     */
    public Dependencies(PowerChekTipSetup model)
    {
      _model = model;
    }
  }
}
