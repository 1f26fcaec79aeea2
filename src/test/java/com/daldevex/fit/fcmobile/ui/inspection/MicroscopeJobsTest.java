/*
 * Runs the microscope jobs end to end. The app is started, the licence accepted and a microscope
 * attached through MicroscopeStandIn, then the test follows to the microscope screen and presses
 * its buttons. It checks both the screen and what the device recorded: commands received and
 * settings changed. The static helpers here, for starting with a microscope, clicking enabled
 * views, reading files, listing a dialog's items and stopping servers, are also used by the other
 * inspection tests. stopServers runs after each test.
 */
package com.daldevex.fit.fcmobile.ui.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.FCMConfig;

import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.devices.network.NetworkIOStreamDiscovery;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.settings.ReportingMethod;
import com.daldevex.fit.fcmobile.application.workflow.ITestWorkflow;
import com.daldevex.fit.fcmobile.application.workflow.TestWorkflow;
import com.daldevex.fit.fcmobile.inspection.ErrorCode;
import com.daldevex.fit.fcmobile.profiles.IProfileStoreMap;
import com.daldevex.fit.fcmobile.reporting.ReportTest;
import com.daldevex.fit.fcmobile.ui.ActivityMain_;
import com.daldevex.fit.fcmobile.ui.ActivityMicroscope_;
import com.daldevex.fit.fcmobile.ui.AppStarter;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import hosts.MicroscopeStandIn;

/** Microscope jobs 3-7 on the Wi-Fi microscope stand-in, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MicroscopeJobsTest
{
    private MicroscopeStandIn _scope;

    static IUnityContainer container()
    {
        return ((FCMobileApp) RuntimeEnvironment.getApplication()).getContainer(null);
    }

    /** Starts the app, accepts the licence agreement, attaches the microscope, follows to its screen and waits out its arrival. */
    static Activity startWithMicroscope()
    {
        Activity main = AppStarter.start();
        // Idles so the agreement's fragment transaction has run before it is looked up.
        AppStarter.idle();
        // The agreement must be showing, as on a fresh start, or eula is null and the click below
        // throws.
        DialogFragment eula = (DialogFragment) main.getFragmentManager().findFragmentByTag("FIBERCHEKMOBILE_EULA");
        ((AlertDialog) eula.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MicroscopeStandIn.attach();
        // Returns the microscope activity once the app has moved to it, with 20000 as the limit.
        return AppStarter.followTo(ActivityMicroscope_.class, 20000);
    }

    /** The app's servers are per app; close them so the next test's app can listen on 5002. */
    static void stopServers()
    {
        // Closes the latest device if there is one, then disposes the discovery component taken
        // from the app's container.
        if (MicroscopeStandIn.getLatest() != null)
            MicroscopeStandIn.getLatest().close();
        container().Resolve(NetworkIOStreamDiscovery.class).Dispose();
    }

    @After
    public void tearDown()
    {
        stopServers();
    }

    static void click(Activity a, int id)
    {
        View v = a.findViewById(id);
        // A disabled view fails here, naming its resource entry, because a person could not press
        // it.
        assertTrue("enabled: " + a.getResources().getResourceEntryName(id), v.isEnabled());
        v.performClick();
        AppStarter.idle();
    }

    static String read(File f)
    {
        try
        {
            // ISO-8859-1 maps each byte to exactly one char, so binary PNG bytes survive as text
            // for marker checks such as IEND.
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        }
        catch (java.io.IOException e)
        {
            // A missing or unreadable file reads as empty, so polling callers keep waiting until
            // the file is there.
            return "";
        }
    }

    static boolean received(String cmd)
    {
        // Matches a whole command in the device's received list, not a part of one.
        return MicroscopeStandIn.getLatest().getReceived().contains(cmd);
    }

    /** Jobs 3-5: the microscope arrives, live view and its controls, freeze and save, it leaves. */
    @Test
    public void job3to5_liveViewCaptureAndSave() throws Exception
    {
        final Activity scope = startWithMicroscope();
        final MicroscopeStandIn device = MicroscopeStandIn.getLatest();
        assertTrue(device.isVideoOn());
        // Job 4: video with its focus bar; magnify, overlay, autofocus and auto-centre reach the device.
        final com.daldevex.fit.fcmobile.ui.widget.ImageDisplay image = scope.findViewById(R.id.image);
        // Waits until a frame has been drawn into the image view before using the controls.
        AppStarter.idleUntil(() -> image.getDrawable() != null, 5000);
        click(scope, R.id.magnifyButton);
        // The magnify click must reach the device as a MAG setting of HIGH, compared without case.
        AppStarter.idleUntil(() -> "HIGH".equalsIgnoreCase(device.getSetting("MAG")), 5000);
        // The focus bar shows the frames' focus value: 30 out of focus, 100 once autofocus is done.
        final android.widget.ProgressBar focus = scope.findViewById(R.id.focusBar);
        AppStarter.idleUntil(() -> focus.getProgress() == 30, 5000);
        click(scope, R.id.autoFocusButton);
        AppStarter.idleUntil(() -> received("AUTOFOCUS") && focus.getProgress() == 100, 10000);
        click(scope, R.id.autocenterButton);
        // The auto-centre click must leave the device's FIBERTRACKING setting OFF.
        AppStarter.idleUntil(() -> "OFF".equalsIgnoreCase(device.getSetting("FIBERTRACKING")), 5000);
        click(scope, R.id.overlayButton);
        AppStarter.screenshot(scope);

        // Job 5: freeze, then save with a name: a PNG with its metadata in the archive.
        click(scope, R.id.freezeButton);
        // Save becomes enabled only once the frozen frame is ready, which may take up to 15000.
        AppStarter.idleUntil(() -> scope.findViewById(R.id.saveButton).isEnabled(), 15000);
        click(scope, R.id.saveButton);
        // The save click opens a name dialog, and the name typed becomes the PNG's file name in
        // the archives folder.
        DialogFragment name = (DialogFragment) scope.getFragmentManager().findFragmentByTag("SAVEIMAGE_DIALOG");
        ((EditText) name.getDialog().findViewById(R.id.fileName)).setText("patch-7");
        AppStarter.screenshot(scope);
        ((AlertDialog) name.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final File png = new File(FCMConfig.ArchivesFolder, "patch-7.png");
        // Polls until the IEND chunk is in the file, so the write has finished before the content
        // checks.
        AppStarter.idleUntil(() -> read(png).contains("IEND"), 10000);
        String text = read(png);
        // The PNG signature starts with byte 0x89 followed by PNG, read here as ISO-8859-1 text.
        assertTrue(text.startsWith("\u0089PNG"));
        assertTrue("metadata", text.contains("JDSUMetadata") && text.contains("FiberChek"));

        // Job 3: the microscope leaves and the app goes back to the main screen.
        MicroscopeStandIn.getLatest().close();
        final Activity[] reached = new Activity[1];
        // Polls followStarted until the activity it reports is the main one, and the array holds
        // the last value seen.
        AppStarter.idleUntil(() -> (reached[0] = AppStarter.followStarted()) instanceof ActivityMain_, 20000);
    }

    static android.widget.ListView list(Activity a, String tag)
    {
        AppStarter.idle();
        DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        // Fails, naming the tag, when no dialog has it.
        assertNotNull(tag, d);
        return ((AlertDialog) d.getDialog()).getListView();
    }

    /** Jobs 6-7: without PassFail the capture workflow is used; profile and calibration are chosen. */
    @Test
    public void job6and7_unlicensedWorkflowAndProfileAndCalibrationChoice()
    {
        final Activity scope = startWithMicroscope();
        final MicroscopeStandIn device = MicroscopeStandIn.getLatest();
        // Without the PassFail licence, captureControls shows and testControls stays hidden.
        AppStarter.idleUntil(() -> scope.findViewById(R.id.captureControls).getVisibility() == View.VISIBLE, 10000);
        assertTrue(scope.findViewById(R.id.testControls).getVisibility() != View.VISIBLE);

        click(scope, R.id.profileButton);
        android.widget.ListView profiles = list(scope, "SELECTPROFILE_DIALOG");
        assertTrue(profiles.getCount() > 0);
        AppStarter.screenshot(scope);
        // Chooses the last profile, and the item click runs the list's listener without a row
        // view.
        profiles.performItemClick(null, profiles.getCount() - 1, 0);
        AppStarter.idle();

        click(scope, R.id.calibrationButton);
        android.widget.ListView cals = list(scope, "SELECTCALIBRATION_DIALOG");
        // The list holds the device's two active calibrations, with SM 125 first.
        assertEquals("SM 125", String.valueOf(cals.getItemAtPosition(0)));
        assertEquals(2, cals.getCount());
        cals.performItemClick(null, 1, 0);
        // Choosing index 1 must reach the device as a SEL setting of 1.
        AppStarter.idleUntil(() -> "1".equals(device.getSetting("SEL")), 5000);
    }

    /** Job 6's save: a report that can't be written (its archive folder is a file) is told to the user. */
    @Test
    public void job6_reportThatCannotBeWrittenIsTold() throws Exception
    {
        startWithMicroscope();
        // The real archives folder is moved to a path ending in -aside, and a plain file is made
        // at its old path, so writing a report into the folder fails.
        File archives = new File(FCMConfig.ArchivesFolder), aside = new File(archives.getPath() + "-aside");
        archives.renameTo(aside);
        try
        {
            assertTrue(archives.createNewFile());
            // With Auto reporting, the result injected next is reported without a save click.
            container().Resolve(IReporting.class).setMethod(ReportingMethod.Auto);
            ((TestWorkflow) container().Resolve(ITestWorkflow.class)).InjectInspectionResult(ReportTest.testResult(
                    container().Resolve(IProfileStoreMap.class).GetDefaultStore().GetProfiles().iterator().next(), "F1", false));
            AppStarter.idle();
            // The failure must reach the user as a toast with PrintError's localized text.
            assertEquals(ErrorCode.PrintError.toLocalizedString(), ShadowToast.getTextOfLatestToast());
        }
        finally
        {
            // Runs even when an assertion fails: the file is removed and the folder moved back, so
            // later tests find their archives.
            archives.delete();
            aside.renameTo(archives);
        }
    }
}
