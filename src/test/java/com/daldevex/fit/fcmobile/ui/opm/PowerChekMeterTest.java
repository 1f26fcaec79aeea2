package com.daldevex.fit.fcmobile.ui.opm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.application.opm.IOPMDevice;
import com.daldevex.fit.fcmobile.application.opm.IOPMDeviceManager;
import com.daldevex.fit.fcmobile.application.opm.PowerUnits;
import com.daldevex.fit.fcmobile.ui.AppStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import hosts.PowerChekStandIn;

/** The meter screen on the meter that PowerChekDeviceHost drives (job 9). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerChekMeterTest
{
    @Test
    public void readingsFreezeUnitsWavelengthReferenceAndStore()
    {
        Activity opm = PowerChekScreens.startOnMeterScreen();
        PowerChekStandIn pck = PowerChekStandIn.get();
        IOPMDevice meter = PowerChekScreens.meter();
        TextView reading = opm.findViewById(R.id.lblReading);

        // The first two arguments are the input power in dBm and the wavelength in nm; the test
        // waits until the label shows -7.25.
        pck.setInput(-7.25, 1310, 0);
        AppStarter.idleUntil(() -> reading.getText().toString().contains("-7.25"), 5000);

        // The meter's freeze key holds the reading on the screen while the input changes.
        pck.freeze();
        AppStarter.idleUntil(meter::getAreReadingsFrozen, 5000);
        pck.setInput(-9.0, 1310, 0);
        AppStarter.idleFor(600);
        // The input is now -9.0, yet after 600 ms of idling the label must still show -7.25, which
        // proves the screen is frozen.
        assertTrue(reading.getText().toString(), reading.getText().toString().contains("-7.25"));
        pck.unfreeze();
        AppStarter.idleUntil(() -> !meter.getAreReadingsFrozen() && reading.getText().toString().contains("-9.0"), 5000);

        // Wavelength dialog: 1550 nm (rows are the stored wavelengths, then Auto).
        opm.findViewById(R.id.wavelengthsButton).performClick();
        PowerChekScreens.pickRow(opm, "SELECTWAVELENGTH_DIALOG", meter.getStoredWavelengths().indexOf(1550));
        AppStarter.idleUntil(() -> pck.getWavelength() == 1550 && meter.getWavelength() == 1550, 5000);

        // Units dialog: mW.
        opm.findViewById(R.id.unitsButton).performClick();
        // The units dialog's row index is the enum's integer value, so the dialog's rows must
        // follow PowerUnits.toInteger order.
        PowerChekScreens.pickRow(opm, "SELECTUNITS_DIALOG", PowerUnits.mW.toInteger());
        AppStarter.idleUntil(() -> pck.getUnits() == 2 && meter.getUnits() == PowerUnits.mW, 5000);

        // Reference: the power now measured becomes the 1550 nm reference and the screen reads 0 dB.
        opm.findViewById(R.id.refButton).performClick();
        AppStarter.idleUntil(() -> pck.getUnits() == 0 && meter.getUnits() == PowerUnits.dB, 5000);
        assertEquals(-11.4, pck.getReference(1550), 0.001);
        AppStarter.idleUntil(() -> Math.abs(meter.getCurrentReadingValues().getReading()) < 0.001, 5000);

        // Store logs the current reading.
        final List<Object> logged = new ArrayList<Object>();
        // The handler is added before the store tap, so exactly one logged event shows that a
        // single tap stored a single reading.
        IOPMDeviceManager mgr = PowerChekScreens.container().Resolve(IOPMDeviceManager.class);
        mgr.getReadingsLogger().ReadingsLogged().AddHandler((s, e) -> logged.add(e));
        opm.findViewById(R.id.storeButton).performClick();
        AppStarter.idleUntil(() -> logged.size() == 1, 5000);
        AppStarter.screenshot(opm);
    }
}
