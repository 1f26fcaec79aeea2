package com.daldevex.fit.fcmobile.ui.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.setup.ISetupGroup;
import com.daldevex.fit.fcmobile.application.IApplicationModel;
import com.daldevex.fit.fcmobile.application.IMPCSelector;
import com.daldevex.fit.fcmobile.application.inspection.CalibrationsSetup;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.ui.ActivitySettings_;
import com.daldevex.fit.fcmobile.ui.AppStarter;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.stratasync.StrataSyncDevice;

import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.dotnetcommons.Folders;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import hosts.MicroscopeStandIn;
import hosts.SyncServer;

/** Job 8: the microscope's setup pages, opened from the overflow menu as a person would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MicroscopeSetupTest
{
    @After
    public void tearDown()
    {
        MicroscopeJobsTest.stopServers();
    }

    /** Shows the named page of the setup drawer. */
    static void page(Activity settings, String name)
    {
        ListView list = settings.findViewById(R.id.masterList);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((ISetupGroup) list.getAdapter().getItem(i)).getName().equals(name))
            {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppStarter.idleFor(100);
                AppStarter.screenshot(settings);
                return;
            }
        throw new AssertionError("no page " + name);
    }

    static boolean received(String cmd)
    {
        return MicroscopeStandIn.getLatest().getReceived().contains(cmd);
    }

    static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id)
    {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void job8_firmwareCalibrationsNtscAndLicensing()
    {
        Activity scope = MicroscopeJobsTest.startWithMicroscope();
        MicroscopeStandIn device = MicroscopeStandIn.getLatest();
        IMicroscope mic = MicroscopeJobsTest.container().Resolve(IMPCSelector.class).getSelectedMicroscope();
        AppStarter.clickMenu(scope, mic.getDisplayName() + "...");
        final Activity settings = AppStarter.followFor(500);
        assertTrue(String.valueOf(settings), settings instanceof ActivitySettings_);

        // Firmware: model, serial label and version; the shipped image is a placeholder (0.0.0.0), so no update.
        page(settings, "Firmware");
        assertEquals(mic.getDisplayName(), text(settings, R.id.deviceModel));
        assertEquals("C1524-0001", text(settings, R.id.serialNumber));
        assertEquals(MicroscopeStandIn.FIRMWARE, text(settings, R.id.currentVersion));
        assertTrue(!shown(settings, R.id.updateFirmware));

        // Optical settings: activate the inactive SM 250, move it up, and commit on Back.
        page(settings, "Optical Settings");
        final ListView active = settings.findViewById(R.id.activeCalibrations);
        assertEquals(2, active.getCount());
        MicroscopeJobsTest.click(settings, R.id.addCalibration);
        ListView inactive = MicroscopeJobsTest.list(settings, "ADDCALIBRATION_DIALOG");
        assertEquals("SM 250", String.valueOf(inactive.getItemAtPosition(0)));
        inactive.performItemClick(null, 0, 0);
        AppStarter.idleUntil(() -> active.getCount() == 3, 5000);
        // The row's action mode ("Move Up") does not open under Robolectric: run the command it runs.
        CalibrationsSetup model = (CalibrationsSetup) ((UserControl) settings.getFragmentManager().findFragmentById(R.id.detailFrame)).getModel();
        model.setRightSelectedItem(model.getRightItems().get(2));
        model.getMoveUp().Execute();
        AppStarter.idleUntil(() -> "SM 250".equals(String.valueOf(active.getItemAtPosition(1))), 5000);

        // NTSC: apply sends the selected profile's fibre kind and cladding and the calibration's scale.
        page(settings, "NTSC Settings:");
        MicroscopeJobsTest.click(settings, R.id.apply);
        AppStarter.idleUntil(() -> received("NTSCFIBERKIND Simplex") && received("NTSCCLADDINGDIAM 125.0") && received("NTSCUMPERPIXEL 1.0"), 10000);

        // Licensing: no licence is enabled; a code is sent, the device refuses it, the page re-reads it.
        page(settings, "Licensing");
        assertTrue(shown(settings, R.id.fcmobile_license_disabled) && shown(settings, R.id.passfail_license_disabled));
        assertTrue(((TextView) ((android.view.ViewGroup) settings.findViewById(R.id.fcmobile_license_disabled)).getChildAt(0)).getText().toString().startsWith("Not licensed"));
        MicroscopeJobsTest.click(settings, R.id.activateLicense);
        DialogFragment code = (DialogFragment) settings.getFragmentManager().findFragmentByTag("ACTIVATE_LICENSE_DIALOG");
        ((EditText) code.getDialog().findViewById(R.id.unlockCode)).setText("12345678");
        int sent = device.getReceived().size();
        ((AlertDialog) code.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Over Wi-Fi too, the result is the device's own flag, which stays off.
        AppStarter.idleUntil(() -> device.getReceived().subList(sent, device.getReceived().size()).contains("FCMobile"), 20000);
        assertEquals("FCMobile 0x12345678", device.getReceived().get(sent));
        AppStarter.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(settings.getString(R.string.NotlicensedforFiberChekMOBILE), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(settings, R.id.fcmobile_license_disabled) && !shown(settings, R.id.fcmobile_license_enabled));
        AppStarter.screenshot(settings);

        // Back commits: the calibrations are written back to the microscope, SM 250 now active second.
        settings.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        AppStarter.idleUntil(() -> received("ECH SAVE_CALS_COMPLETE"), 20000);
        assertTrue(received("CAL 1 NAME \"SM 250\"") && received("CAL 1 ACTIVE ON") && received("CAL 2 NAME \"SM 125 APC\""));
        assertEquals("SM 250", device.getCalibrations().get(1).get("NAME"));

        // Removed again, SM 250 is kept on the phone, and the next opening offers it to add.
        Activity again = opticalSettings(scope, mic);
        CalibrationsSetup reopened = (CalibrationsSetup) ((UserControl) again.getFragmentManager().findFragmentById(R.id.detailFrame)).getModel();
        reopened.setRightSelectedItem(reopened.getRightItems().get(1));
        MicroscopeJobsTest.click(again, R.id.removeCalibration);
        again.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        AppStarter.idleUntil(() -> java.util.Collections.frequency(device.getReceived(), "ECH SAVE_CALS_COMPLETE") == 2, 20000);
        AppStarter.waitWhileBusy(scope);
        Activity third = opticalSettings(scope, mic);
        MicroscopeJobsTest.click(third, R.id.addCalibration);
        ListView offered = MicroscopeJobsTest.list(third, "ADDCALIBRATION_DIALOG");
        assertEquals("SM 250", String.valueOf(offered.getItemAtPosition(0)));
        // Added back from the phone's file, it reaches the microscope with the scale it had.
        offered.performItemClick(null, 0, 0);
        third.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        AppStarter.idleUntil(() -> java.util.Collections.frequency(device.getReceived(), "ECH SAVE_CALS_COMPLETE") == 3, 20000);
        assertTrue(device.getCalibrations().values().stream().anyMatch(c -> "SM 250".equals(c.get("NAME")) && "0.50".equals(c.get("UMPERPIXEL"))));
    }

    /** Intel HEX of a P5000i image of version 1.5.0.2001 (the version records FirmwareResources reads). */
    static final String DOLPHIN_1_5 = ":0200000470008A\r\n:100000004A445355010000000500000000000000B4\r\n"
            + ":10001000D107000000000000000000000000000008\r\n:00000001FF\r\n";
    /** The same of version 1.3.0.1000, older than the firmware that the app counts as licensed for everything. */
    static final String DOLPHIN_1_3 = ":0200000470008A\r\n:100000004A445355010000000300000000000000B6\r\n"
            + ":10001000E8030000000000000000000000000000F5\r\n:00000001FF\r\n";

    @Test
    public void job8_firmwareUpdateFlashesANewerImageAndRefusesOneThatWouldPassTheLicence() throws Exception
    {
        System.setProperty("microscope.model", "P5000i");
        File root = Files.createTempDirectory("sync").toFile();
        try (SyncServer server = new SyncServer(root, 0))
        {
            // A sync offers an image so old that every feature would count as licensed: the update after the sync is refused.
            File firmware = new File(root, "T1/firmware");
            firmware.mkdirs();
            Files.write(new File(firmware, "Dolphin.hex").toPath(), DOLPHIN_1_3.getBytes(StandardCharsets.US_ASCII));
            Files.write(new File(firmware, "upgrades.txt").toPath(), "DOLPHIN 1.3.0.1000 1700000000 Dolphin.hex\n".getBytes(StandardCharsets.US_ASCII));
            // The microscope's record, as its first capture leaves it, makes it a syncable device.
            StrataSyncDevice record = new StrataSyncDevice();
            record.setModel("P5000i");
            record.setSerialNo("C1524-0001");
            record.setUniqueID("P5000i_C1524-0001");
            record.setFirmwareVersion(new Version(MicroscopeStandIn.FIRMWARE));
            record.writeToFile();
            Activity scope = MicroscopeJobsTest.startWithMicroscope();
            IMicroscope mic = MicroscopeJobsTest.container().Resolve(IMPCSelector.class).getSelectedMicroscope();
            MicroscopeJobsTest.container().Resolve(IApplicationModel.class).getSoftwareSetup().ExecuteNow();
            Activity setup = AppStarter.followFor(300);
            page(setup, "StrataSync");
            ((EditText) setup.findViewById(R.id.tenantCode)).setText("T1");
            ((EditText) setup.findViewById(R.id.strataSyncServer)).setText(server.getUrl());
            ListView devices = setup.findViewById(R.id.syncableDeviceList);
            devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
            MicroscopeJobsTest.click(setup, R.id.startSync);
            AppStarter.idleUntil(() -> ShadowToast.showedToast("Firmware update failed."), 60000);
            AppStarter.waitWhileBusy(setup);
            assertEquals(MicroscopeStandIn.FIRMWARE, mic.getFirmwareVersion().toString());

            // The Firmware page offers a newer image, as a sync leaves it, and flashes it.
            setup.finish();
            File hex = new File(Folders.Downloads, "JDSU/FiberChekMOBILE/.strataSync/Dolphin.hex");
            Files.write(hex.toPath(), DOLPHIN_1_5.getBytes(StandardCharsets.US_ASCII));
            AppStarter.clickMenu(scope, mic.getDisplayName() + "...");
            Activity settings = AppStarter.followFor(500);
            page(settings, "Firmware");
            MicroscopeJobsTest.click(settings, R.id.updateFirmware);
            AppStarter.idleUntil(() -> "Firmware updated successfully.".equals(ShadowToast.getTextOfLatestToast()), 20000);
            // The microscope restarts on the image it was given; the app finds it again and reads that version.
            IMPCSelector selector = MicroscopeJobsTest.container().Resolve(IMPCSelector.class);
            AppStarter.idleUntil(() -> selector.getSelectedMicroscope() != null && selector.getSelectedMicroscope() != mic
                    && "1.5.0.2001".equals(selector.getSelectedMicroscope().getFirmwareVersion().toString()), 20000);
        }
        finally
        {
            System.clearProperty("microscope.model");
        }
    }

    private static Activity opticalSettings(Activity scope, IMicroscope mic)
    {
        AppStarter.idle();
        AppStarter.clickMenu(scope, mic.getDisplayName() + "...");
        Activity settings = AppStarter.followFor(500);
        page(settings, "Optical Settings");
        return settings;
    }
}
