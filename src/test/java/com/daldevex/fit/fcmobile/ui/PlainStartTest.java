/*
 * Drives the app from its launch under Robolectric and checks four start-up behaviours: booting to
 * the splash screen with the licence agreement's decline and accept loop, the About dialog's
 * contents, debug commands sent by broadcast and gated on the DUMP permission, and crash handling
 * that logs, reports and hands on to Android's handler. Tests reach app objects through the
 * application's container and steer dialogs by fragment tag and button. After each step they idle
 * through AppStarter, so posted work and fragment transactions have run before the next assertion.
 */
package com.daldevex.fit.fcmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.fcmobile.FCMConfig;
import com.daldevex.fit.fcmobile.application.VersionInfo;
import com.daldevex.fit.fcmobile.application.opm.ReadingsLogger;
import com.daldevex.fit.fcmobile.application.settings.IEULA;
import com.daldevex.fit.hacks.interop.Intents;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.LogManager;
import com.google.analytics.tracking.android.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;

/** The jobs of a plain start: boot and licence (1), About (2), debug commands (17), logging (20). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlainStartTest
{
    /**
     * Gives tests the application's container, so they read and change the same objects, such as
     * IEULA and ReadingsLogger, that the screens and receivers act on.
     */
    private static IUnityContainer container()
    {
        return ((FCMobileApp) RuntimeEnvironment.getApplication()).getContainer(null);
    }

    /**
     * Idles first so a dialog shown by posted work is already in the manager, and returns null
     * when no fragment has the tag, which the second-launch check relies on.
     */
    private static DialogFragment dialog(Activity a, String tag)
    {
        AppStarter.idle();
        return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * which is one of the DialogInterface.BUTTON_* constants, and idling after the click lets the
     * button's handler, such as showing the warning, finish before the next lookup.
     */
    private static void press(DialogFragment d, int which)
    {
        ((AlertDialog) d.getDialog()).getButton(which).performClick();
        AppStarter.idle();
    }

    @Test
    public void bootsToTheSplashAndAsksForTheLicenceUntilAccepted()
    {
        Activity main = AppStarter.start();
        assertTrue(main instanceof ActivityMain_);
        // The splash fragment must sit in R.id.container of the generated ActivityMain_ that the
        // start ends on.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentSplashscreen);
        // The boot screen's wait dialog is gone with the boot screen; the idle app shows none.
        assertFalse("a wait dialog is left", AppStarter.waitDialogShown());

        // Decline warns, and the warning leads back to the agreement.
        press(dialog(main, "FIBERCHEKMOBILE_EULA"), DialogInterface.BUTTON_NEGATIVE);
        // The warning's positive button brings the agreement back under its own tag, so it can be
        // looked up again.
        press(dialog(main, "FIBERCHEKMOBILE_EULA_WARNING"), DialogInterface.BUTTON_POSITIVE);
        press(dialog(main, "FIBERCHEKMOBILE_EULA"), DialogInterface.BUTTON_POSITIVE);
        // Acceptance is read from the IEULA settings object rather than from the screen.
        assertTrue(container().Resolve(IEULA.class).getHasAcceptedEULA());
        AppStarter.screenshot(main);

        // A second main activity built after acceptance must show no agreement, and dialog returns
        // null for a missing tag.
        Activity again = Robolectric.buildActivity(ActivityMain_.class).setup().get();
        assertNull(dialog(again, "FIBERCHEKMOBILE_EULA"));

        // A boot screen leaves no handler on the application when it is gone.
        IApplication app = (IApplication) RuntimeEnvironment.getApplication();
        // The handler count is taken before a boot activity is created and destroyed, and an equal
        // count afterwards means the boot screen removed every handler it added.
        int handlers = app.PropertyChanged().getHandlerCount();
        Robolectric.buildActivity(ActivityBoot_.class).setup().destroy();
        assertEquals(handlers, app.PropertyChanged().getHandlerCount());
    }

    @Test
    public void aboutShowsVersionYearAndContactAndOpensTheNotices()
    {
        Activity main = AppStarter.start();
        // On a fresh start the agreement is showing, so it is accepted before the menu is used.
        press(dialog(main, "FIBERCHEKMOBILE_EULA"), DialogInterface.BUTTON_POSITIVE);

        AppStarter.clickMenu(main, "About");
        DialogFragment about = dialog(main, "ABOUT_FIBERCHEKMOBILE");
        String version = ((TextView) about.getDialog().findViewById(R.id.about_version)).getText().toString();
        // Only the end of the version line is fixed to VersionInfo.Version, so any label before it
        // may change.
        assertTrue(version, version.endsWith(VersionInfo.Version.toString()));
        assertTrue(((TextView) about.getDialog().findViewById(R.id.about_copyright)).getText().toString()
                .contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        assertTrue(((TextView) about.getDialog().findViewById(R.id.about_contact)).getText().toString().contains("@"));
        // Light text on the dark dialog.
        assertTrue(android.graphics.Color.luminance(((TextView) about.getDialog().findViewById(R.id.about_contact)).getCurrentTextColor()) > 0.5f);
        AppStarter.screenshot(main);

        // The licences link sits inside the About dialog's view, and clicking it must show a
        // further dialog tagged FIBERCHEKMOBILE_LICENSES.
        about.getDialog().findViewById(R.id.view_licenses).performClick();
        assertNotNull(dialog(main, "FIBERCHEKMOBILE_LICENSES"));
    }

    @Test
    public void debugBroadcastRunsItsCommands()
    {
        AppStarter.start();
        ReadingsLogger logger = container().Resolve(ReadingsLogger.class);
        // Another app, without DUMP, reaches no debugging command.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("FCMobileDebug").putExtra("Debug", "flag demoFlag true"));
        // Before DUMP is granted the command must do nothing, so the flag keeps its default of
        // false.
        AppStarter.idle();
        assertFalse(FCMConfig.getFlag("demoFlag", false));
        // adb's shell holds DUMP.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.DUMP);
        // The commands are sent one at a time with an idle after each, so they run in this order,
        // and the unknown nonsense command must not disturb the others.
        for (String cmd : new String[] { "setbasefilename Site7", "setlogginginterval 30000", "flag demoFlag true", "startautologging", "nonsense" })
        {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("FCMobileDebug").putExtra("Debug", cmd));
            AppStarter.idle();
        }
        assertEquals("Site7", logger.getLogFileBaseName());
        assertEquals(30000, logger.getAutoLoggingInterval());
        assertTrue(FCMConfig.getFlag("demoFlag", false));
        // Start enables auto-logging (off in the settings) before it runs; stop disables it.
        AppStarter.idleUntil(() -> logger.getIsAutoLoggingEnabled() && logger.getIsAutoLoggingRunning(), 5000);
        // Stop must turn both enabled and running off, and the result is polled because it may
        // come later.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("FCMobileDebug").putExtra("Debug", "stopautologging"));
        AppStarter.idleUntil(() -> !logger.getIsAutoLoggingEnabled() && !logger.getIsAutoLoggingRunning(), 5000);

        // clearprefs must leave the FCMobileSettings preferences with no keys at all.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("FCMobileDebug").putExtra("Debug", "clearprefs"));
        AppStarter.idle();
        Map<String, ?> prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FCMobileSettings", 0).getAll();
        assertTrue(prefs.isEmpty());

        // Nor through interop's action, which any app may send.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intents.GET_ACTIVE_ACTION).putExtra("Debug", "flag otherFlag true"));
        // Even with DUMP now granted, a Debug extra on GET_ACTIVE_ACTION must run nothing.
        AppStarter.idle();
        assertFalse(FCMConfig.getFlag("otherFlag", false));
    }

    @Test
    public void aCrashIsLoggedAndReportedBeforeAndroidsHandler() throws Exception
    {
        AppStarter.start();
        Calendar now = Calendar.getInstance();
        // The day's file is year-month-day.txt without zero padding, and Calendar.MONTH counts
        // from 0, so month index 2 becomes 3 and its fifth day ends in -3-5.txt.
        File dayFile = new File(FCMConfig.LogsFolder, now.get(Calendar.YEAR) + "-"
                + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH) + ".txt");
        ((LogManager) FCMLog.getLoggerFactory()).WaitForQueueEmpty();
        // The queue is drained first, because the logger writes from a queue and lines from the
        // start could still be waiting, which would leave the size short.
        long before = dayFile.length();
        assertTrue("the start wrote the day's log", before > 0);

        // Android's own handler, which the app keeps and calls last.
        final Throwable[] reached = new Throwable[1];
        // The field is private and static, so it is set on null through reflection to a handler
        // that only records the throwable it gets.
        Field android = FCMobileApp.class.getDeclaredField("_androidExceptionHandler");
        android.setAccessible(true);
        android.set(null, new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                reached[0] = e;
            }
        });
        RuntimeException crash = new RuntimeException("boom");
        // Calling the installed default handler directly, instead of throwing, keeps the test
        // thread alive and runs the whole chain synchronously.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        // The very exception object must reach the recorded Android handler.
        assertSame(crash, reached[0]);
        assertTrue("the crash was flushed into the day's log", dayFile.length() > before);
        boolean reported = false;
        // Each hit is a map, and the crash counts as reported when any hit's string form contains
        // the Crash -- prefix with the exception's type and message.
        for (Map<String, String> hit : GoogleAnalytics.getInstance(null).getTracker("UA-XXXXXXXX-2").getHits())
            reported |= hit.toString().contains("Crash -- java.lang.RuntimeException: boom");
        assertTrue(reported);
        assertFalse(reached[0] == null);
    }
}
