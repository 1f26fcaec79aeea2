package com.daldevex.fit.fcmobile.ui.orca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.FCMConfig;
import com.daldevex.fit.fcmobile.application.orca.IOrcaDevHostDiscovery;
import com.daldevex.fit.fcmobile.application.orca.OrcaImportSetup;
import com.daldevex.fit.fcmobile.ui.ActivityImport_;
import com.daldevex.fit.fcmobile.ui.ActivitySettings_;
import com.daldevex.fit.fcmobile.ui.AppStarter;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.fcmobile.ui.devices.FragmentSettingsDeviceImport;
import com.daldevex.fit.smartclassfiber.OrcaDevInterfaceDiscovery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import hosts.OrcaStandIn;

/** Job 11: an Orca handset on USB serial; import its reports, images and readings; delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrcaImportTest
{
    private OrcaStandIn _handset;

    // USB discovery polls on one static thread: the app stops its Orca discovery so that the
    // next test's app alone opens the next handset.
    @After
    public void stopDiscovery()
    {
        FCMobileApp.getCurrent().getContainer(null).Resolve(OrcaDevInterfaceDiscovery.class).Dispose();
    }

    /** Starts the app, attaches the handset and follows the app to the import screen. */
    private Activity startWithHandset(OrcaStandIn.Data data)
    {
        Activity main = AppStarter.start();
        AppStarter.idle();
        DialogFragment eula = (DialogFragment) main.getFragmentManager().findFragmentByTag("FIBERCHEKMOBILE_EULA");
        ((AlertDialog) eula.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        _handset = OrcaStandIn.attach(data);
        return AppStarter.followTo(Activity.class, 20000);
    }

    private static android.app.Fragment importPage(Activity activity)
    {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String[] archive(String suffix)
    {
        String[] names = new File(FCMConfig.ArchivesFolder).list((d, n) -> n.endsWith(suffix));
        Arrays.sort(names);
        return names;
    }

    private static String read(String name)
    {
        try
        {
            return new String(Files.readAllBytes(new File(FCMConfig.ArchivesFolder, name).toPath()), "UTF-8");
        }
        catch (java.io.IOException e)
        {
            throw new AssertionError(e);
        }
    }

    @Test
    public void handsetArrivalShowsImportWithCounts()
    {
        Activity screen = startWithHandset(OrcaStandIn.defaultData());
        assertTrue(screen instanceof ActivityImport_);
        AppStarter.idle();
        // 3 reports (one alone, two in a group), 1 group, 2 captured images, 3 readings.
        assertEquals("3", text(screen, R.id.reportItems));
        assertEquals("1", text(screen, R.id.groupedItems));
        assertEquals("2", text(screen, R.id.imageItems));
        assertEquals("3", text(screen, R.id.opmItems));
        assertEquals("9", text(screen, R.id.totalItems));
        AppStarter.screenshot(screen);
        // The import page's model answers the StrataSync state, and the handset lists its profile.
        OrcaImportSetup setup = (OrcaImportSetup) ((UserControl) importPage(screen)).getModel();
        assertTrue(setup.getIsStrataSyncEnabled());
        assertEquals("1", FCMobileApp.getCurrent().getContainer(null).Resolve(IOrcaDevHostDiscovery.class)
                .GetAvailableItems().iterator().next().LoadProfileMap().get("SM_UPC"));
    }

    /** Clicks a button of the import page, then runs the app until the handset has answered. */
    private static void press(Activity screen, int id)
    {
        screen.findViewById(id).performClick();
        AppStarter.idleFor(200);
        AppStarter.waitWhileBusy(screen);
    }

    @Test
    public void importAllWritesReportsImagesAndReadingsOnce()
    {
        Activity screen = startWithHandset(OrcaStandIn.defaultData());
        press(screen, R.id.importAll);
        // The lone report; the group's consolidated report with a report for each of its fibres;
        // a PNG for each captured image (the low-mag one of a pair); the readings as CSV.
        String[] reports = { "Fiber-1.html", "PanelA - PanelA-1.html", "PanelA - PanelA-2.html", "PanelA.html" };
        String[] images = { "Capture-1.png", "Capture-2 [lowmag].png" };
        assertArrayEquals(reports, archive(".html"));
        assertArrayEquals(images, archive(".png"));
        String[] csv = archive(".csv");
        assertEquals(1, csv.length);
        assertTrue(csv[0].startsWith("OLP-82P_"));
        String readings = read(csv[0]);
        assertTrue(readings, readings.contains("2024/03/01,10:30:00,-12.34,dBm,1310,"));
        // The handset stamped its items 03/01/2024.
        assertTrue(read("Fiber-1.html").contains("2024-03-01"));
        // The reports and images are archived now, so a second import skips them.
        press(screen, R.id.importAll);
        assertArrayEquals(reports, archive(".html"));
        assertArrayEquals(images, archive(".png"));
    }

    @Test
    public void deleteAllEmptiesTheHandset()
    {
        Activity screen = startWithHandset(OrcaStandIn.defaultData());
        press(screen, R.id.deleteAll);
        assertTrue(_handset.getData().items.isEmpty());
        assertEquals(1, _handset.getData().readings.size()); // the OPM store's header
        assertEquals("0", text(screen, R.id.totalItems));
    }

    @Test
    public void deleteAfterImportEmptiesTheHandsetOnceImported() throws Exception
    {
        // Readings alone, on a fresh install (no archive folder, as no earlier test left one): their import makes the folder.
        if (new File(FCMConfig.ArchivesFolder).exists())
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(new File(FCMConfig.ArchivesFolder).toPath()))
            {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        OrcaStandIn.Data readings = OrcaStandIn.defaultData();
        readings.items.clear();
        readings.groups.clear();
        Activity screen = startWithHandset(readings);
        AppStarter.idleUntil(() -> "3".equals(text(screen, R.id.totalItems)), 20000);
        screen.findViewById(R.id.deleteAfterImport).performClick();
        press(screen, R.id.importAll);
        // Deleted after their import: the handset keeps its store's header, the archive the readings.
        AppStarter.idleUntil(() -> _handset.getData().readings.size() == 1, 20000);
        assertEquals(1, archive(".csv").length);
    }

    @Test
    public void arrivalNotificationOpensImport()
    {
        startWithHandset(OrcaStandIn.defaultData());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("9 items available for import.", shadowOf(note).getContentText().toString());
        try
        {
            note.contentIntent.send();
        }
        catch (android.app.PendingIntent.CanceledException e)
        {
            throw new AssertionError(e);
        }
        Activity setup = AppStarter.followFor(1000);
        assertTrue(String.valueOf(setup), setup instanceof ActivitySettings_);
        boolean importShown = false;
        for (android.app.Fragment f : setup.getFragmentManager().getFragments())
            importShown |= f instanceof FragmentSettingsDeviceImport && f.isVisible();
        assertTrue(importShown);
        AppStarter.screenshot(setup);
    }

    @Test
    public void oldFirmwareShowsTheFirmwarePage()
    {
        OrcaStandIn.Data old = OrcaStandIn.defaultData();
        old.firmware = "1.0.900.1000";
        Activity screen = startWithHandset(old);
        assertTrue(screen instanceof ActivityImport_);
        AppStarter.idle();
        assertTrue(String.valueOf(importPage(screen)), importPage(screen) instanceof FragmentSettingsOrcaFirmware);
        AppStarter.screenshot(screen);
    }
}
