package com.daldevex.fit.fcmobile.ui.opm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.daldevex.fit.applications.unity.DependencyOverride;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.fcmobile.FCMConfig;
import com.daldevex.fit.fcmobile.application.opm.IOPMDevice;
import com.daldevex.fit.fcmobile.application.opm.IOPMDeviceManager;
import com.daldevex.fit.fcmobile.application.opm.OPMDeviceSetup;
import com.daldevex.fit.fcmobile.application.opm.OPMGeneralSetup;
import com.daldevex.fit.fcmobile.application.opm.OPMImportSetup;
import com.daldevex.fit.fcmobile.application.opm.PowerUnits;
import com.daldevex.fit.fcmobile.application.pacu.IPacuDevice;
import com.daldevex.fit.fcmobile.application.pacu.IPacuDeviceManager;
import com.daldevex.fit.fcmobile.application.pacu.PacuDeviceInfoSetup;
import com.daldevex.fit.fcmobile.application.pacu.PacuDeviceSettingsSetup;
import com.daldevex.fit.fcmobile.application.pacu.PacuDeviceSetup;
import com.daldevex.fit.fcmobile.ui.ActivityOPM_;
import com.daldevex.fit.fcmobile.ui.AppStarter;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.smartclassfiber.AutoOffTime;
import com.daldevex.fiberchekmobile.classic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import hosts.PacuStandIn;
import hosts.PowerMeterStandIn;

/** Jobs 9, 10, 12, 18: a VP-60 power meter on port A of a PACU hub on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerMeterTest
{
    /** Generous: the machine is shared by several test runs at once. */
    private static final long WAIT = 30000;
    /**
     * Set by start, read by the tests to reach the meter on port A, and closed by detach; it stays
     * null if a test fails before start creates it.
     */
    private PacuStandIn _hub;

    @After
    public void detach()
    {
        // The null check covers tests that fail before the hub exists.
        if (_hub != null)
            _hub.close();
    }

    /**
     * Goes through the running Robolectric application, so it works only after AppStarter.start
     * has created the app.
     */
    private static IUnityContainer container()
    {
        return ((FCMobileApp) RuntimeEnvironment.getApplication()).getContainer(null);
    }

    /** Starts the app, accepts the licence, attaches the hub and meter, follows to the meter screen. */
    private Activity start(int storedReadings)
    {
        Activity main = AppStarter.start();
        DialogFragment[] eula = new DialogFragment[1];
        // The one-element array lets the lambda keep the fragment it found. The wait needs both
        // the fragment and its dialog, because the dialog can appear after the fragment does.
        AppStarter.idleUntil(() -> (eula[0] = (DialogFragment) main.getFragmentManager().findFragmentByTag("FIBERCHEKMOBILE_EULA")) != null
                && eula[0].getDialog() != null, WAIT);
        ((AlertDialog) eula[0].getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The meter gets its input and stored readings before the hub wraps and starts it, so they
        // are in place when the app first talks to the meter.
        PacuStandIn.joinWifi(PacuStandIn.SSID);
        PowerMeterStandIn meter = new PowerMeterStandIn(PowerMeterStandIn.VP_60);
        meter.setInput(-12.5, 1550, 270);
        for (int i = 0; i < storedReadings; i++)
            meter.storeReading();
        _hub = new PacuStandIn(meter);
        _hub.start();
        // This wait allows 60 s, twice WAIT, for the app to connect and open the meter screen.
        return AppStarter.followTo(ActivityOPM_.class, 60000);
    }

    private static IOPMDevice opm()
    {
        return container().Resolve(IOPMDeviceManager.class).getSelectedOPM();
    }

    /**
     * Idles 300 ms and then joins the reading and units labels with a space, e.g. "-12.50 dBm".
     * Because the idle happens inside the call, every poll that uses it also lets the UI catch up.
     */
    private static String shown(Activity a)
    {
        AppStarter.idleFor(300);
        return ((TextView) a.findViewById(R.id.lblReading)).getText() + " " + ((TextView) a.findViewById(R.id.lblUnits)).getText();
    }

    @Test
    public void meterScreenReadsUnitsReferenceStoreAndLog() throws Exception
    {
        Activity a = start(0);
        // Reuses the port's current wavelength, so only the power changes.
        _hub.getPortA().setInput(-12.5, _hub.getPortA().getWavelength(), 270);
        AppStarter.idleUntil(() -> shown(a).equals("-12.50 dBm"), WAIT);
        opm().getSetUnits().Execute(PowerUnits.mW);
        // -12.5 dBm is 10^(-1.25) mW, which is 0.05623 mW, shown as 56.23 µW.
        AppStarter.idleUntil(() -> shown(a).equals("56.23 \u00B5W"), WAIT);
        // Ref takes the current reading as the reference; pressed again until the meter has
        // answered (the input stays put, so pressing twice gives the same reference).
        AppStarter.idleUntil(() -> { a.findViewById(R.id.refButton).performClick(); return shown(a).equals("0.00 dB"); }, WAIT);
        _hub.getPortA().setInput(-15.5, _hub.getPortA().getWavelength(), 270);
        // The new input of -15.5 dBm against the -12.5 dBm reference gives -15.5 - (-12.5) = -3.00
        // dB.
        AppStarter.idleUntil(() -> shown(a).equals("-3.00 dB"), WAIT);

        ((TextView) a.findViewById(R.id.enterCommentsField)).setText("patch 7");
        a.findViewById(R.id.storeButton).performClick();
        // The log file is named from the logger's base name plus today's date as yyyyMMdd, e.g.
        // base_yyyyMMdd.csv.
        String name = container().Resolve(IOPMDeviceManager.class).getReadingsLogger().getLogFileBaseName()
                + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv";
        File log = new File(FCMConfig.ArchivesFolder, name);
        // The row is matched from its second field on, so the first field's value does not matter.
        // The row holds the value, the unit, the wavelength, the 270 Hz passed to setInput, and
        // the comment typed above.
        String stored = ",-3.00,dB," + _hub.getPortA().getWavelength() + ",270 Hz,patch 7\n";
        AppStarter.idleUntil(() -> text(log).contains(stored), WAIT);
        // auto-logging as the app settings page enables it, at a short interval
        container().Resolve(IOPMDeviceManager.class).getReadingsLogger().getSetIsAutoLoggingEnabled().ExecuteNow(true);
        container().Resolve(IOPMDeviceManager.class).getReadingsLogger().setAutoLoggingInterval(500);
        // The start button is only waited for once auto logging is enabled, so the test does not
        // tap it while it is hidden.
        AppStarter.idleUntil(() -> a.findViewById(R.id.startButton).getVisibility() == View.VISIBLE, WAIT);
        a.findViewById(R.id.startButton).performClick();
        // The test waits until the file reaches at least 4 newline-separated lines, that is, until
        // auto logging has added rows after the stored one.
        AppStarter.idleUntil(() -> text(log).split("\n").length >= 4, WAIT);
        a.findViewById(R.id.stopButton).performClick();
        AppStarter.screenshot(a);
    }

    private static String text(File f)
    {
        // Returns an empty string for a missing or unreadable file, so polls keep waiting instead
        // of throwing. It decodes with the platform's default charset.
        try { return f.exists() ? new String(Files.readAllBytes(f.toPath())) : ""; } catch (Exception e) { return ""; }
    }

    @Test
    public void meterSetupWritesWavelengthsThresholdImportsAndDeletes() throws Exception
    {
        start(2);
        // The DependencyOverride binds the setup to the selected meter. Its children are read by
        // index: 1 is the general page and 2 is the import page.
        OPMDeviceSetup setup = container().Resolve(OPMDeviceSetup.class, new DependencyOverride(IOPMDevice.class, opm()));
        OPMGeneralSetup general = (OPMGeneralSetup) setup.getChildren().get(1);
        general.AddWavelength(1625);
        general.setSelectedWavelength(850);
        // Removing a wavelength means selecting it first; CommitChanges then writes the added 1625
        // and the removal of 850 to the meter in one go.
        general.RemoveSelectedWavelength();
        general.setThresholdInput("-3.5");
        general.CommitChanges();
        PowerMeterStandIn meter = _hub.getPortA();
        AppStarter.idleUntil(() -> meter.getStoredWavelengths().contains(1625) && !meter.getStoredWavelengths().contains(850)
                && meter.getThreshold() == -3.5, WAIT);
        // A threshold that is no number turns the threshold off (0); the app shows no message for it.
        general.setThresholdInput("abc");
        general.CommitChanges();
        AppStarter.idleUntil(() -> meter.getThreshold() == 0, WAIT);

        OPMImportSetup importPage = (OPMImportSetup) setup.getChildren().get(2);
        importPage.getImportAll().Execute();
        File[][] csv = new File[1][];
        // The lambda keeps the listing in csv[0]. The wait needs exactly one file with the model
        // prefix and at least 3 lines.
        AppStarter.idleUntil(() -> (csv[0] = new File(FCMConfig.ArchivesFolder).listFiles((d, n) -> n.startsWith("VP-60") && n.endsWith(".csv"))) != null && csv[0].length == 1
                && text(csv[0][0]).split("\n").length >= 3, WAIT); // header and the 2 readings, written after the file appears

        importPage.getDeleteAll().Execute();
        // Delete must clear both the meter's stored count and the import page's count.
        AppStarter.idleUntil(() -> meter.getStoredValueCount() == 0 && importPage.getAllCount() == 0, WAIT);
    }

    @Test
    public void meterKeepsHundredthsOfThresholdAndImportsMoreThan127Readings()
    {
        start(130);
        OPMDeviceSetup setup = container().Resolve(OPMDeviceSetup.class, new DependencyOverride(IOPMDevice.class, opm()));
        OPMGeneralSetup general = (OPMGeneralSetup) setup.getChildren().get(1);
        general.setThresholdInput("-2.3");
        general.CommitChanges();
        PowerMeterStandIn meter = _hub.getPortA();
        // The test waits only for a nonzero threshold, and then requires exactly -2.3, with a
        // delta of 0.
        AppStarter.idleUntil(() -> meter.getThreshold() != 0, WAIT);
        assertEquals(-2.3, meter.getThreshold(), 0);
        // The meter's reply is read with its hundredths: 2.05, not 2.5.
        general.setThresholdInput("-2.05");
        general.CommitChanges();
        // This reads the app's own threshold: -2.05 + 2.05 must come to within 1e-9 of zero.
        AppStarter.idleUntil(() -> Math.abs(opm().getThreshold() + 2.05) < 1e-9, WAIT);

        OPMImportSetup importPage = (OPMImportSetup) setup.getChildren().get(2);
        // All 130 stored readings must be counted; the test starts the meter with 130.
        AppStarter.idleUntil(() -> importPage.getAllCount() == 130, WAIT);
    }

    @Test
    public void hubSetupShowsBatteryAndKeepsAutoOff() throws Exception
    {
        start(0);
        // Uses the first hub the app has found, which is the only one started here.
        IPacuDevice pacu = container().Resolve(IPacuDeviceManager.class).getAvailablePacus().get(0);
        PacuDeviceSetup setup = container().Resolve(PacuDeviceSetup.class, new DependencyOverride(IPacuDevice.class, pacu));
        PacuDeviceInfoSetup info = (PacuDeviceInfoSetup) setup.getChildren().get(0);
        assertEquals("FBPP-WiFi-P1524-2345", info.getModel());
        // read from the hub at each call
        AppStarter.idleUntil(() -> info.getBatteryLevelString().equals("80 %, 4.020 V"), WAIT);
        assertEquals("1.3.160.2710", info.getFirmwareVersion());
        PacuDeviceSettingsSetup settings = (PacuDeviceSettingsSetup) setup.getChildren().get(1);
        settings.setAutoOffOnBattery(AutoOffTime.TenMin);
        AppStarter.idleUntil(() -> _hub.getAutoOffOnBattery().equals("10MIN"), WAIT);
        assertEquals(AutoOffTime.TenMin, settings.getAutoOffOnBattery());
        // Closing the setup stops the battery polling.
        setup.getClose().ExecuteNow(false);
        // Reads the private _batteryPollTimer by reflection, so renaming that field breaks this
        // test.
        java.lang.reflect.Field poll = PacuDeviceInfoSetup.class.getDeclaredField("_batteryPollTimer");
        poll.setAccessible(true);
        assertFalse(((com.daldevex.fit.dotnet.Timer) poll.get(info)).getEnabled());
    }

    @Test
    public void storedReadingsNotificationOpensImportPage() throws Exception
    {
        start(3);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Three stored readings should raise a notification; the test waits for it and then fires
        // its content intent.
        AppStarter.idleUntil(() -> shadowOf(nm).size() > 0, WAIT);
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        Activity[] settings = new Activity[1];
        // The array keeps whichever activity was started, so the checks below can read it.
        AppStarter.idleUntil(() -> (settings[0] = AppStarter.followStarted()) != null, WAIT);
        assertTrue(settings[0].getClass().getSimpleName(), settings[0].getClass().getSimpleName().startsWith("ActivitySettings"));
        AppStarter.idleUntil(() -> settings[0].getFragmentManager().findFragmentById(R.id.detailFrame) != null, WAIT);
        // The page opened in the detail frame must be the device import page, judged by its class
        // name.
        assertTrue(settings[0].getFragmentManager().findFragmentById(R.id.detailFrame).getClass().getSimpleName().contains("DeviceImport"));
    }
}
