package com.daldevex.fit.fcmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.archives.IArchivable;
import com.daldevex.fit.fcmobile.archives.SortOption;
import com.daldevex.fit.fcmobile.application.settings.FieldSeparator;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.inspection.InspectionReport;
import com.daldevex.fit.fcmobile.inspection.ReportFormat;
import com.daldevex.fit.fcmobile.inspection.ReportLayout;
import com.daldevex.fit.fcmobile.profiles.IProfileStoreMap;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.reporting.ReportTest;
import com.daldevex.fit.sst.PropertyMap;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import hosts.PowerChekStandIn;

/** Archives (menu › View Archives) and the power meter log viewer, on files the app wrote (job 14). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArchivesTest
{
    static final String ARCHIVES = Folders.Downloads + "/JDSU/FiberChekMOBILE/Archives";

    @Before
    public void host()
    {
        // Spinners fire onItemSelected when their selection changes, as on a device (Robolectric's
        // default fires it on every setSelection, which the archive's listeners call again).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // On a device the public Download folder lies in external storage, where the FileProvider's
        // external-path root points; Robolectric keeps the two apart.
        ShadowEnvironment.setExternalStorageDirectory(new File(Folders.Downloads).getParentFile().toPath());
        // Folders keeps the first test's folder: start each test with an empty archive.
        File[] old = new File(ARCHIVES).listFiles();
        for (int i = 0; old != null && i < old.length; i++)
            old[i].delete();
    }

    /** Saves a fibre image as the capture does (Utils.SaveImage), with the job and device it names. */
    static void saveImage(String name, String jobID, String deviceID)
    {
        IUserInfo user = FCMobileApp.getCurrent().getContainer(null).Resolve(IUserInfo.class);
        user.setJobID(jobID);
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        PropertyMap device = new PropertyMap();
        device.setString("DeviceUniqueID", deviceID);
        assertTrue(Utils.SaveImage(new FCProImage(bitmap), ARCHIVES, name,
                FCMobileApp.getCurrent().getContainer(null).Resolve(IReporting.class), user, null, device,
                Utils.getMD5Hash(name), new Ref<File>()));
    }

    /** Writes an HTML report as the test screen's save does, for the job and location it names. */
    static void saveReport(String name, String jobID, String location, boolean fails) throws Exception
    {
        IUserInfo user = FCMobileApp.getCurrent().getContainer(null).Resolve(IUserInfo.class);
        user.setJobID(jobID);
        user.setLocation(location);
        InspectionProfile profile = FCMobileApp.getCurrent().getContainer(null).Resolve(IProfileStoreMap.class).GetDefaultStore().GetProfiles().iterator().next();
        InspectionReport report = new InspectionReport(new PropertyMap());
        report.reportLayout = ReportLayout.Standard;
        report.CombinedInspectionResult = ReportTest.testResult(profile, name, fails);
        report.UserInfos.add(user);
        assertTrue(report.WriteToDisk(name, ReportFormat.HTML, FieldSeparator.Dash, Utils.getReportChecksum(report.CombinedInspectionResult), false).isFile());
    }

    /** Picks the spinner's option with the given text; the archive filters again. */
    static void choose(ActivityArchives_ archives, Spinner filter, String option, int count)
    {
        for (int i = 0; i < filter.getCount(); i++)
            if (option.equals(filter.getItemAtPosition(i).toString()))
                filter.setSelection(i);
        AppStarter.idleUntil(() -> archives.filteredItems.getCount() == count, 5000);
        assertEquals(option, count, archives.filteredItems.getCount());
    }

    /** Opens the archives from the overflow menu and shows the given category (action bar list). */
    static ActivityArchives_ openArchives(Activity window, int category, int count)
    {
        AppStarter.clickMenu(window, FCMobileApp.getLocalized("View Archives..."));
        final Activity[] reached = new Activity[1];
        AppStarter.idleUntil(() -> (reached[0] = AppStarter.followStarted()) != null, 10000);
        ActivityArchives_ archives = (ActivityArchives_) reached[0];
        archives.getActionBar().setSelectedNavigationItem(category);
        AppStarter.idleUntil(() -> archives.filteredItems.getCount() == count, 5000);
        return archives;
    }

    static String name(ActivityArchives_ archives, int row)
    {
        return ((IArchivable) archives.filteredItems.getItemAtPosition(row)).getFile().getName();
    }

    static void clickMenuItem(Menu menu, int id)
    {
        ReflectionHelpers.callInstanceMethod(menu.findItem(id), "invoke");
        AppStarter.idle();
    }

    /** The intent the share providers hand to the chosen app (their shared chooser model). */
    static Intent shareIntent(Activity activity)
    {
        Object model = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(activity.getClassLoader(), "android.widget.ActivityChooserModel"), "get",
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, activity),
                ReflectionHelpers.ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        return ReflectionHelpers.callInstanceMethod(model, "getIntent");
    }

    @Test
    public void imagesFilteredSortedAndOpenedInAViewer()
    {
        Activity main = AppStarter.start();
        saveImage("second", "J2", "DEV-2");
        saveImage("first", "J1", "DEV-1");
        ActivityArchives_ archives = openArchives(main, 1, 2);

        // Sort by name.
        ListView sorts = archives.masterList;
        for (int i = 0; i < sorts.getCount(); i++)
            if (sorts.getItemAtPosition(i) == SortOption.sortByName)
                sorts.performItemClick(null, i, i);
        AppStarter.idle();
        assertEquals("first.png", name(archives, 0));
        assertEquals("second.png", name(archives, 1));

        // Choosing a device keeps only that device's image.
        for (int i = 0; i < archives.filterByDevice.getCount(); i++)
            if ("DEV-2".equals(archives.filterByDevice.getItemAtPosition(i).toString()))
                archives.filterByDevice.setSelection(i);
        AppStarter.idleUntil(() -> archives.filteredItems.getCount() == 1, 5000);
        assertEquals("second.png", name(archives, 0));

        // Tapping it asks a viewer to show it through the FileProvider.
        archives.filteredItems.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertEquals("content://com.daldevex.fiberchekmobile.classic.provider/fiberchekmobile/Archives/second.png",
                viewer.getData().toString());
    }

    @Test
    public void reportsListedWithTheirResultFilteredAndOpenedInTheBrowser() throws Exception
    {
        Activity main = AppStarter.start();
        saveReport("fails", "J1", "Site A", true);
        saveReport("passes", "J2", "Site B", false);
        ActivityArchives_ archives = openArchives(main, 0, 2);

        // Each row shows the report's result, job ID and location.
        for (int i = 0; i < 2; i++)
        {
            View row = archives.filteredItems.getAdapter().getView(i, null, archives.filteredItems);
            boolean fails = name(archives, i).equals("fails.html");
            assertEquals(fails ? R.drawable.ic_fail : R.drawable.ic_pass,
                    shadowOf(((ImageView) row.findViewById(R.id.passIcon)).getDrawable()).getCreatedFromResId());
            assertEquals(fails ? "J1" : "J2", ((TextView) row.findViewById(R.id.jobID)).getText().toString());
            assertEquals(fails ? "Site A" : "Site B", ((TextView) row.findViewById(R.id.location)).getText().toString());
        }

        // Job ID, location and result filters each keep the matching report.
        choose(archives, archives.filterByJobID, "J1", 1);
        assertEquals("fails.html", name(archives, 0));
        choose(archives, archives.filterByJobID, FCMobileApp.getLocalized("All Job ID's"), 2);
        choose(archives, archives.filterByLocation, "Site B", 1);
        assertEquals("passes.html", name(archives, 0));
        choose(archives, archives.filterByLocation, FCMobileApp.getLocalized("All Locations"), 2);
        choose(archives, archives.filterByResult, FCMobileApp.getLocalized("Failed Inspections"), 1);
        assertEquals("fails.html", name(archives, 0));

        // Tapping it opens it in the first browser installed, through the FileProvider.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : new String[] {"http", "file", "content"})
            filter.addDataScheme(scheme);
        shadowOf(archives.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(archives.getPackageManager()).addIntentFilterForActivity(browser, filter);
        archives.filteredItems.performItemClick(null, 0, 0);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(browser, opened.getComponent());
        assertEquals("content://com.daldevex.fiberchekmobile.classic.provider/fiberchekmobile/Archives/fails.html",
                opened.getData().toString());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void selectAllShareDeleteWithUndoAndBack() throws Exception
    {
        Activity main = AppStarter.start();
        saveImage("one", "J1", "DEV-1");
        saveImage("two", "J1", "DEV-1");
        ActivityArchives_ archives = openArchives(main, 1, 2);
        ListView items = archives.filteredItems;

        // A long press checks a row and starts the selection mode; Select all checks the rest,
        // and the share intent carries both files.
        items.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(archives, "_actionMode");
        clickMenuItem(mode.getMenu(), R.id.addAllItems);
        assertEquals(2, items.getCheckedItemCount());
        Intent share = shareIntent(archives);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        // Deselect all ends the selection.
        clickMenuItem(mode.getMenu(), R.id.removeAllItems);
        assertEquals(0, items.getCheckedItemCount());

        // Delete one: it leaves the list at once; Undo brings it back.
        File one = new File(ARCHIVES, name(archives, 0));
        items.setItemChecked(0, true);
        mode = ReflectionHelpers.getField(archives, "_actionMode");
        Menu overflow = mode.getMenu().findItem(R.id.overflow).getSubMenu();
        ReflectionHelpers.callInstanceMethod(overflow.getItem(0), "invoke");
        AppStarter.idleUntil(() -> items.getCount() == 1, 5000);
        DialogFragment undo = (DialogFragment) archives.getFragmentManager().findFragmentByTag("DELETE_NOTIFICATION");
        undo.getDialog().findViewById(R.id.notifyButton).performClick();
        AppStarter.idleUntil(() -> items.getCount() == 2, 5000);
        assertTrue(one.exists());

        // Delete it again and let the notification go: the file is removed.
        items.setItemChecked(0, true);
        mode = ReflectionHelpers.getField(archives, "_actionMode");
        overflow = mode.getMenu().findItem(R.id.overflow).getSubMenu();
        ReflectionHelpers.callInstanceMethod(overflow.getItem(0), "invoke");
        AppStarter.idle();
        ((DialogFragment) archives.getFragmentManager().findFragmentByTag("DELETE_NOTIFICATION")).getDialog().cancel();
        AppStarter.idleUntil(() -> !one.exists(), 5000);
        assertEquals(1, items.getCount());

        // Back closes the archives.
        archives.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(archives.isFinishing());
    }

    @Test
    public void powerMeterLogOpensInTheLogViewer()
    {
        // A reading with notes stored from the meter screen goes into the day's log.
        Activity main = AppStarter.start();
        DialogFragment eula = (DialogFragment) main.getFragmentManager().findFragmentByTag("FIBERCHEKMOBILE_EULA");
        ((AlertDialog) eula.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PowerChekStandIn.attach();
        Activity opm = AppStarter.followTo(ActivityOPM_.class, 20000);
        // Light on the meter once its screen shows: the screen takes a new reading only when it
        // changes, and misses one that arrives while its binding is being made.
        PowerChekStandIn.get().setInput(-7.25, 1310, 0);
        TextView reading = opm.findViewById(R.id.lblReading);
        AppStarter.idleUntil(() -> reading.getText().toString().contains("-7.25"), 10000);
        ((EditText) opm.findViewById(R.id.enterCommentsField)).setText("patch panel 3");
        opm.findViewById(R.id.storeButton).performClick();
        AppStarter.idleUntil(() -> new File(ARCHIVES).list() != null && new File(ARCHIVES).list().length == 1, 5000);

        // Archives › OPM Logs › the log opens in the viewer.
        ActivityArchives_ archives = openArchives(opm, 2, 1);
        archives.filteredItems.performItemClick(archives.filteredItems.getAdapter().getView(0, null, archives.filteredItems), 0, 0);
        Activity viewer = AppStarter.followStarted();
        assertTrue(String.valueOf(viewer), viewer instanceof ActivityOPMLogViewer_);
        ListView records = viewer.findViewById(R.id.records);
        assertEquals(1, records.getCount());
        View row = records.getAdapter().getView(0, null, records);
        assertEquals("-7.25", ((TextView) row.findViewById(R.id.logReading)).getText().toString());

        // The record's notes show in a dialog.
        row.findViewById(R.id.logNotesFrame).performClick();
        AppStarter.idle();
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notes.isShowing());
        assertEquals("patch panel 3", shadowOf(notes).getMessage().toString());
        notes.dismiss();

        // Share sends the log through the FileProvider.
        Menu menu = shadowOf(viewer).getOptionsMenu();
        viewer.onPrepareOptionsMenu(menu);
        clickMenuItem(menu, R.id.share);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content", streams.get(0).getScheme());
        assertFalse(viewer.isFinishing());
    }
}
