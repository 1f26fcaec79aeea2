/*
 * Boots the app through AppStarter and opens Setup the way the overflow menu does, by running
 * IApplicationModel's software-setup command, then exercises one Setup page per test through its
 * real views. The static helpers open or reopen Setup, pick a page by its drawer name, type into
 * fields, press Back and read the FCMobileSettings preferences; SettingsPagesHostsTest reuses
 * them. Each test opens Setup, opens a page, changes views and then calls back, which waits until
 * the screen is finishing. Because Back commits the page, stored values are mostly checked after
 * it, in SharedPreferences or in settings objects resolved from the app container.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.setup.ISetupGroup;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.fcmobile.application.IApplicationModel;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.inspection.IInspectionWorkflowManager;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.application.workflow.ITestWorkflow;
import com.daldevex.fit.fcmobile.ui.ActivitySettings_;
import com.daldevex.fit.fcmobile.ui.AppStarter;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.settings.IOrientationSettings;
import com.daldevex.fit.fcmobile.ui.settings.OrientationSettings;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Each page of Setup, opened as the app opens it (overflow menu's Setup → IApplicationModel
 * .getSoftwareSetup() → ActivitySettings_), edited through its views, and committed by Back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPagesTest
{
    /**
     * Reassigned when Setup is reopened or recreated in a new locale, so later steps act on the
     * current screen.
     */
    private Activity _settings;

    /** Boots the app and opens Setup as the menu's Setup entry does. */
    static Activity openSetup()
    {
        // Boots the app first; reopenSetup then runs the command that shows Setup.
        AppStarter.start();
        return reopenSetup();
    }

    /** Opens Setup again from the running app, as the menu's Setup entry does. */
    static Activity reopenSetup()
    {
        // ExecuteNow runs the setup command from the test thread; followFor(300) then returns the
        // activity that command started, which must be ActivitySettings_.
        container().Resolve(IApplicationModel.class).getSoftwareSetup().ExecuteNow();
        Activity settings = AppStarter.followFor(300);
        assertTrue(String.valueOf(settings), settings instanceof ActivitySettings_);
        return settings;
    }

    static IUnityContainer container()
    {
        // Tests resolve app services through this container of the current FCMobileApp.
        return FCMobileApp.getCurrent().getContainer(null);
    }

    /** Clicks the drawer row of the page and returns the page's view. */
    static View openPage(Activity settings, String name)
    {
        // Rows are ISetupGroup items matched by exact getName() equality; the first match wins.
        ListView list = settings.findViewById(R.id.masterList);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (((ISetupGroup) list.getAdapter().getItem(i)).getName().equals(name))
            {
                // Clicks the row with its view, passing the position again as the id; the idle
                // lets the detail fragment land in detailFrame before it is looked up.
                list.performItemClick(list.getAdapter().getView(i, null, null), i, i);
                AppStarter.idle();
                Fragment page = settings.getFragmentManager().findFragmentById(R.id.detailFrame);
                assertNotNull(name, page);
                return page.getView();
            }
        }
        // Reached only when no row has that name.
        throw new AssertionError("no page " + name);
    }

    /** Back commits and closes Setup; the screen finishes. */
    static void back(Activity settings)
    {
        // onKeyUp is called directly with a Back release event; isFinishing turning true shows
        // that Back was accepted and the page committed.
        settings.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppStarter.idleUntil(settings::isFinishing, 5000);
    }

    static SharedPreferences prefs()
    {
        // Keys are dotted paths such as FCMobileAppSettings.Bluetooth.PairedDevice_0.Address.
        return RuntimeEnvironment.getApplication().getSharedPreferences("FCMobileSettings", Context.MODE_PRIVATE);
    }

    /** A device class as the adapter reports it (the constructor is hidden). */
    static BluetoothClass bluetoothClass(int value)
    {
        try
        {
            // The int constructor is hidden from the SDK, so it is fetched by reflection and
            // opened with setAccessible; any failure becomes an AssertionError in the calling
            // test.
            java.lang.reflect.Constructor<BluetoothClass> c = BluetoothClass.class.getDeclaredConstructor(int.class);
            c.setAccessible(true);
            return c.newInstance(value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static void type(View page, int id, String text)
    {
        ((EditText) page.findViewById(id)).setText(text);
        // Idles after setText so that listeners run before the next step.
        AppStarter.idle();
    }

    @Test
    public void languagePicksALocaleAndTheAppSwitches()
    {
        _settings = openSetup();
        // The boot seeds the leaves LanguageSettings reads.
        assertNotNull(prefs().getString("FCMobileUISettings.LanguageSettings.Language", null));
        View page = openPage(_settings, "Language");
        // System locale is turned off first, then the first radio child is checked; the switch to
        // German below depends on that child's position.
        page.findViewById(R.id.useSystemLocale).performClick();
        RadioGroup languages = page.findViewById(R.id.availableLanguages);
        languages.check(languages.getChildAt(0).getId());
        AppStarter.idle();
        // Compares only the language code of the JVM default Locale, which the switch changes.
        assertEquals(Locale.GERMAN.getLanguage(), Locale.getDefault().getLanguage());
        // The screen is recreated in the new locale; the label names the language.
        _settings = FCMobileApp.getCurrentWindow();
        page = _settings.getFragmentManager().findFragmentById(R.id.detailFrame).getView();
        assertEquals("Deutsch", ((TextView) page.findViewById(R.id.currentLanguage)).getText().toString());
        back(_settings);
        // Stored as the code "de", while the label shows the language's own name.
        assertEquals("de", prefs().getString("FCMobileUISettings.LanguageSettings.Language", null));
        assertFalse(prefs().getBoolean("FCMobileUISettings.LanguageSettings.UseSystemLocale", true));
    }

    /**
     * An 820dp by 1180dp screen is configured; locking on it is expected to give portrait.
     */
    @Test
    @Config(qualifiers = "w820dp-h1180dp")
    public void orientationLocksAndUnlocks()
    {
        _settings = openSetup();
        View page = openPage(_settings, "Screen Orientation");
        // The system rotation setting is turned off before locking; locking then shows the unlock
        // button.
        page.findViewById(R.id.useSystemRotation).performClick();
        page.findViewById(R.id.lockOrientation).performClick();
        AppStarter.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, _settings.getRequestedOrientation());
        assertEquals(View.VISIBLE, page.findViewById(R.id.unlockOrientation).getVisibility());
        page.findViewById(R.id.unlockOrientation).performClick();
        AppStarter.idle();
        // Unlocking hands rotation to the sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, _settings.getRequestedOrientation());
        back(_settings);
        assertFalse(prefs().getBoolean("FCMobileUISettings.OrientationSettings.UseSystemSetting", true));
        // A copy of the branch holds the same choice.
        assertFalse(((OrientationSettings) container().Resolve(IOrientationSettings.class)).CloneBranch().getUseSystemSetting());
    }

    @Test
    public void bluetoothFindsConnectsAndRemovesADevice()
    {
        _settings = openSetup();
        View page = openPage(_settings, "Bluetooth");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts disabled, so the switch click is what must enable it.
        shadowOf(adapter).setEnabled(false);
        page.findViewById(R.id.bluetoothSwitch).performClick();
        AppStarter.idle();
        assertTrue(adapter.isEnabled());
        page.findViewById(R.id.searchForDevices).performClick();
        // The host's part: the adapter finds a meter.
        BluetoothDevice meter = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(meter).setName("PowerChek 1234");
        // The meter and the other device get different raw class values through bluetoothClass;
        // only the meter's pairing request is expected to receive a PIN.
        shadowOf(meter).setBluetoothClass(bluetoothClass(0x800114));
        _settings.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, meter));
        // The meter's pairing request gets the PIN; another device's is left to the system.
        BluetoothDevice stranger = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(stranger).setBluetoothClass(bluetoothClass(0x5a020c));
        // The other device's request is sent first, so a handler answering every request would
        // already have set its PIN.
        _settings.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, stranger));
        _settings.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, meter));
        AppStarter.idle();
        assertNull(shadowOf(stranger).getPin());
        assertNotNull(shadowOf(meter).getPin());
        ListView available = page.findViewById(R.id.availableDevices);
        // One row, because only the meter was sent ACTION_FOUND.
        assertEquals(1, available.getAdapter().getCount());
        available.performItemClick(available.getAdapter().getView(0, null, null), 0, 0);
        page.findViewById(R.id.connectDevice).performClick();
        AppStarter.idle();
        ListView paired = page.findViewById(R.id.pairedDevices);
        assertEquals(1, paired.getAdapter().getCount());
        back(_settings);
        // Paired devices are saved under indexed keys, index 0 being the first.
        assertEquals("00:11:22:33:44:55", prefs().getString("FCMobileAppSettings.Bluetooth.PairedDevice_0.Address", null));

        // The second half runs in a reopened Setup, so the paired list is read back from what the
        // first Back stored.
        _settings = reopenSetup();
        page = openPage(_settings, "Bluetooth");
        paired = page.findViewById(R.id.pairedDevices);
        paired.performItemClick(paired.getAdapter().getView(0, null, null), 0, 0);
        page.findViewById(R.id.removeDevice).performClick();
        AppStarter.idle();
        assertEquals(0, paired.getAdapter().getCount());
        back(_settings);
        // The -1 default tells a missing count key apart from a stored zero.
        assertEquals(0, prefs().getInt("FCMobileAppSettings.Bluetooth.NumberOfPairedDevices", -1));
    }

    @Test
    public void microscopeFreezeSwitchesToTheCaptureWorkflow()
    {
        _settings = openSetup();
        // Resolved before any change so that the same manager is watched after Back.
        IInspectionWorkflowManager workflows = container().Resolve(IInspectionWorkflowManager.class);
        // Precondition: a test workflow is selected before the page changes.
        assertTrue(workflows.getSelectedWorkflow() instanceof ITestWorkflow);
        View page = openPage(_settings, "Microscope");
        ((RadioGroup) page.findViewById(R.id.captureButtonBehaviour)).check(R.id.freezeImage);
        page.findViewById(R.id.findDefectsOutsideZones).performClick();
        back(_settings);
        // The workflow changes once Back has committed, so it is polled for up to 3000.
        AppStarter.idleUntil(() -> !(workflows.getSelectedWorkflow() instanceof ITestWorkflow), 3000);
        // The radio choice is stored as the word "Freeze".
        assertEquals("Freeze", prefs().getString("FCMobileAppSettings.Microscope.CaptureButtonBehavior", null));
    }

    @Test
    public void archivingOptionsExampleFollowsEachChange()
    {
        AppStarter.start();
        // Set through IReporting before Setup opens, so the example name joins operator ID and
        // fiber ID.
        container().Resolve(IReporting.class).setReportNamingPattern("OperatorID, Fiber ID");
        _settings = reopenSetup();
        View page = openPage(_settings, "Archiving Options");
        TextView example = page.findViewById(R.id.exampleFileName);
        ((RadioGroup) page.findViewById(R.id.reportFormat)).check(R.id.pdfReport);
        ((RadioGroup) page.findViewById(R.id.archivingOptions)).check(R.id.auto);
        ((Spinner) page.findViewById(R.id.fieldSeparator)).setSelection(2);
        // User info changes in the model while the page is open; the example must follow, and the
        // expected OP7_Lead joins the two fields with an underscore.
        IUserInfo user = container().Resolve(IUserInfo.class);
        user.setOperatorID("OP7");
        user.getFiberID().setFiberName("Lead");
        try
        {
            // A timeout is rethrown below with the example's text as its message, so a failure
            // shows what the page produced.
            AppStarter.idleUntil(() -> example.getText().toString().contains("OP7_Lead"), 3000);
        }
        catch (AssertionError e)
        {
            throw new AssertionError(example.getText().toString(), e);
        }
        back(_settings);
        // Radio choices are stored as words, PDF and Auto.
        assertEquals("PDF", prefs().getString("FCMobileAppSettings.Reporting.Format", null));
        assertEquals("Auto", prefs().getString("FCMobileAppSettings.Reporting.Method", null));
    }

    @Test
    public void powerMeterLogNameShowsItsPreview()
    {
        _settings = openSetup();
        View page = openPage(_settings, "Optical Power Meter");
        type(page, R.id.fileBaseName, "Site4");
        page.findViewById(R.id.enableAutoLogging).performClick();
        ((Spinner) page.findViewById(R.id.autoLoggingInterval)).setSelection(3);
        AppStarter.idle();
        // The preview is the base name, an underscore, eight digits and .csv; the digits are
        // matched by a pattern rather than a fixed value.
        assertTrue(((TextView) page.findViewById(R.id.fileNamePreview)).getText().toString().matches("Site4_\\d{8}\\.csv"));
        back(_settings);
        assertEquals("Site4", prefs().getString("FCMobileAppSettings.OPM.LogFileBaseName", null));
        assertTrue(prefs().getBoolean("FCMobileAppSettings.OPM.IsAutoLoggingEnabled", false));
    }

    @Test
    public void testInfoFollowsFibreNameIndexAndStep()
    {
        _settings = openSetup();
        View page = openPage(_settings, "Test Info");
        type(page, R.id.fiberID, "Ribbon");
        type(page, R.id.fiberIndex, "5");
        type(page, R.id.fiberStep, "2");
        // Back commits the typed fields into the IUserInfo model.
        back(_settings);
        IUserInfo user = container().Resolve(IUserInfo.class);
        // Dash joins fiber name and index, so Ribbon and 5 give Ribbon-5, and the step of 2
        // becomes the increment.
        assertEquals("Ribbon-5", user.getFiberID().toString(com.daldevex.fit.fcmobile.application.settings.FieldSeparator.Dash));
        assertEquals(2, user.getFiberID().getIncrement());
    }

    @Test
    public void syncInfoShowsFieldsByTheirCheckBoxes()
    {
        _settings = openSetup();
        View page = openPage(_settings, "StrataSync");
        // The advanced section starts hidden, and each checkbox click shows its own section.
        assertEquals(View.GONE, page.findViewById(R.id.isAdvancedVisible).getVisibility());
        page.findViewById(R.id.advancedSettings).performClick();
        page.findViewById(R.id.proxyLoginSettings).performClick();
        AppStarter.idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.isAdvancedVisible).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.isProxyLoginVisible).getVisibility());
        type(page, R.id.strataSyncServer, "127.0.0.1:8710");
        assertNotNull(((ListView) page.findViewById(R.id.syncableDeviceList)).getAdapter());
        // A busy job (a sync) shows the wait dialog over Settings, the main screen alive below, until it ends.
        IApplicationStatus status = container().Resolve(IApplicationStatus.class);
        // pushIsBusy and popIsBusy are paired: the wait dialog should show between them and be
        // gone after the pop.
        status.pushIsBusy();
        AppStarter.idle();
        assertTrue(AppStarter.waitDialogShown());
        status.popIsBusy();
        AppStarter.idle();
        assertFalse(AppStarter.waitDialogShown());
        back(_settings);
        // The typed server address is stored as typed, host and port together.
        assertEquals("127.0.0.1:8710", prefs().getString("FCMobileAppSettings.StrataSyncInfo.StrataSyncServer", null));
    }
}
