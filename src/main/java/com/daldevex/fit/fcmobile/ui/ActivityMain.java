/*
 * Main screen when no device is active: it switches to standard navigation and shows a splash
 * fragment. It also holds a repeating Bluetooth check. A timer calls a handler that, whenever the
 * OS Bluetooth adapter is on, asks the user either to turn it off or to close the app.
 */
package com.daldevex.fit.fcmobile.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Build;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.Timer;
import com.daldevex.fit.fcmobile.application.DeviceStatus;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_main)
public class ActivityMain extends MainWindow
{
    /**
     * Kept as a field so the timer created in TurnOnBluetoothWarningPulse stays referenced after
     * that method returns.
     */
    private Timer _BluetoothPulseTimer;

    @Override
    protected void onStartInitialize()
    {
        setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        FragmentSplashscreen fired = new FragmentSplashscreen();
        setFragment(fired);
    }

    @Override
    protected DeviceStatus getDeviceStatus()
    {
        return DeviceStatus.No_Device_Active;
    }

    private void TurnOnBluetoothWarningPulse()
    {
        // add timer task to prompt the user to turn off the bluetooth
        _BluetoothPulseTimer = new Timer(5000);
        // The handler runs on each Elapsed event, so the prompt can come back while Bluetooth
        // stays on.
        _BluetoothPulseTimer.Elapsed().AddHandler(new IEventHandler()
        {
            @Override
            public void Invoke(Object sender, EventArgs e)
            {
                AskUserToTurnOffOsBluetooth();
            }
        });
        _BluetoothPulseTimer.Start();
    }

    @SuppressWarnings("deprecation")
    private void AskUserToTurnOffOsBluetooth()
    {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // No dialog is built when Bluetooth is already off, so repeated timer ticks are harmless
        // in that case.
        if (mBluetoothAdapter.isEnabled() == true)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityMain.this);
            alertDialogBuilder.setTitle("Confirm");
            alertDialogBuilder.setMessage("FiberChekMobile Requires Bluetooth to be disabled. Turn off bluetooth now?");
            alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Asks the system to switch the adapter off; the switch happens
                    // asynchronously.
                    mBluetoothAdapter.disable();
                    dialog.dismiss();
                }
            });
            // Captured because inside the listener, this refers to the listener and not to the
            // activity.
            final Activity acv = ActivityMain.this;
            alertDialogBuilder.setNegativeButton("NO, Close Bluetooth Now", new DialogInterface.OnClickListener()
            {
                // finishAffinity exists from API level 16, which the annotation records for lint.
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Finishes this activity and every activity below it in the task that shares
                    // its affinity, which closes the app's screens.
                    acv.finishAffinity();
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
}
