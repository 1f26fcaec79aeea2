/*
 * Checks MainWindow's once-a-day status check against a local StatusServer, whose reply decides
 * which dialog the main screen shows: a new-version notice, the days left before a termination
 * time, or the final-date notice. Before each launch the test resets MainWindow's static
 * last-check time, so the check runs again. Between launches it changes or closes the server to
 * cover the online and offline cases, including the termination time cached in shared preferences.
 */
package com.daldevex.fit.fcmobile.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import hosts.StatusServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Job 19: the daily status check of MainWindow against the status server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatusCheckTest
{
    /**
     * A day in milliseconds, used to place termination times relative to now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private StatusServer _server;

    @After
    public void tearDown()
    {
        if (_server != null)
            _server.close();
        // Clears the status server property from the app config, so later tests start without it.
        FCMobileApp.getConfig().clearProperty("servers.status");
    }

    @Test
    public void statusDecidesTheDialogs() throws Exception
    {
        _server = StatusServer.serve("7");
        newDay();
        Activity main = AppStarter.start();
        // A newer version: the notice shows once.
        assertNotNull(dialog(main, "NEW_FCM_VERSION"));
        newDay();
        // The same new-version status on a later day must not show the notice again.
        assertNull(dialog(mainAgain(), "NEW_FCM_VERSION"));

        // A termination time ahead: the days left.
        _server.setStatus("x," + (System.currentTimeMillis() + 3 * DAY + DAY / 2));
        newDay();
        DialogFragment daysLeft = dialog(mainAgain(), "DAYS_LEFT");
        // The termination time is three and a half days ahead, so the message must count whole
        // days and say 3.
        assertTrue(((TextView) daysLeft.getDialog().findViewById(android.R.id.message)).getText().toString().contains(" 3 days"));

        // Offline the cached time decides, until it has passed.
        _server.close();
        // With the server closed the check cannot reach it, and days-left still shows from the
        // time cached earlier.
        newDay();
        assertNotNull(dialog(mainAgain(), "DAYS_LEFT"));
        // A cached TerminationTime one day in the past turns the offline result into the
        // final-date notice.
        RuntimeEnvironment.getApplication().getSharedPreferences("FCMobileSettings", Context.MODE_PRIVATE).edit()
                .putLong("TerminationTime", System.currentTimeMillis() - DAY).commit();
        newDay();
        assertNotNull(dialog(mainAgain(), "FINAL_DATE"));

        // A termination time passed, from the server.
        _server = StatusServer.serve("x," + (System.currentTimeMillis() - 1000));
        newDay();
        Activity last = mainAgain();
        assertNotNull(dialog(last, "FINAL_DATE"));
        assertNull(dialog(last, "DAYS_LEFT"));
    }

    private static Activity mainAgain()
    {
        return AppStarter.launch(new Intent(RuntimeEnvironment.getApplication(), ActivityMain_.class));
    }

    /** The check runs once a day: let a day pass since the last one. */
    private static void newDay() throws Exception
    {
        // _lastCheck is a private static long, and setting it to 0 makes the last check appear
        // long ago.
        Field last = MainWindow.class.getDeclaredField("_lastCheck");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    private static DialogFragment dialog(Activity activity, String tag)
    {
        // Runs pending transactions, so a dialog committed by the launch can be found.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // A fragment still in the manager counts only while its dialog is showing, so a dismissed
        // dialog reads as absent.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }
}
