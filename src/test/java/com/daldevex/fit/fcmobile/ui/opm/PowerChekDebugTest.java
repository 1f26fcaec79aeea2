package com.daldevex.fit.fcmobile.ui.opm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CompoundButton;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.ui.AppStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import hosts.PowerChekStandIn;

/** The debug page FragmentSettingsPowerChekDebug of the meter that PowerChekDeviceHost drives (job 10). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerChekDebugTest
{
    @Test
    public void switchesAutoPowerOffAndBluetooth()
    {
        Activity settings = PowerChekScreens.openSetupPage(PowerChekScreens.startOnMeterScreen(), "PowerChek Debug");
        PowerChekStandIn pck = PowerChekStandIn.get();

        // The toggle starts from "enabled", so its first tap disables auto power off.
        assertFalse(((CompoundButton) settings.findViewById(R.id.autoPowerOffButton)).isChecked());
        settings.findViewById(R.id.autoPowerOffButton).performClick();
        AppStarter.idleUntil(pck::getIsAutoPowerOffDisabled, 5000);
        settings.findViewById(R.id.enableAutoPowerOff3).performClick();
        AppStarter.idleUntil(() -> !pck.getIsAutoPowerOffDisabled(), 5000);

        // The Bluetooth toggle switches the meter's Bluetooth off, then on again.
        settings.findViewById(R.id.bluetoothButton).performClick();
        AppStarter.idleFor(300);
        settings.findViewById(R.id.bluetoothButton).performClick();
        AppStarter.idleUntil(() -> !pck.getIsBluetoothEnabled(), 5000);
        settings.findViewById(R.id.enableBluetooth3).performClick();
        AppStarter.idleUntil(pck::getIsBluetoothEnabled, 5000);
        assertTrue(pck.getIsBluetoothEnabled());
    }
}
