/*
 * Checks an unlicensed microscope attached over USB. After the agreement is accepted, the app
 * follows to the microscope screen. There it shows the quote panel with the serial number,
 * disables the test button and shows the not-licensed message. The test then fills the quote
 * dialog's required fields, chooses a reply by email and sends. It searches the started activities
 * for the email chooser and checks the send intent's recipient and body.
 */
package com.daldevex.fit.fcmobile.ui.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.ui.ActivityMicroscope_;
import com.daldevex.fit.fcmobile.ui.AppStarter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import hosts.MicroscopeStandIn;

import static org.robolectric.Shadows.shadowOf;

/** Job 6 without the FCMobile licence: the microscope on USB, testing refused, a quote requested. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MicroscopeQuoteTest
{
    @After
    public void tearDown()
    {
        // Shares the server clean-up of the Wi-Fi tests, so the next test's app can start its
        // servers.
        MicroscopeJobsTest.stopServers();
    }

    @Test
    public void job6_unlicensedOnUsb_testRefused_quoteRequestSendsEmail()
    {
        Activity main = AppStarter.start();
        AppStarter.idle();
        DialogFragment eula = (DialogFragment) main.getFragmentManager().findFragmentByTag("FIBERCHEKMOBILE_EULA");
        ((AlertDialog) eula.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // attachUsb replaces attach here, and the limit to reach the screen is 30000 rather than
        // 20000.
        MicroscopeStandIn.attachUsb();
        final Activity scope = AppStarter.followTo(ActivityMicroscope_.class, 30000);

        // Not licensed: the quote panel names the device, and the test is refused (button disabled, message).
        final View panel = scope.findViewById(R.id.requestQuote);
        AppStarter.idleUntil(() -> panel.getVisibility() == View.VISIBLE, 30000);
        // The panel's label names the device by starting with its serial number.
        assertTrue(((TextView) panel.findViewById(R.id.request_quote_label)).getText().toString().startsWith("Serial Number: "));
        View test = scope.findViewById(R.id.testButton);
        assertEquals(View.VISIBLE, test.getVisibility());
        assertFalse(test.isEnabled());
        // The message can arrive after the panel, so it is polled and compared with the string
        // resource.
        AppStarter.idleUntil(() -> scope.getString(R.string.NotlicensedforFiberChekMOBILE).equals(
                ((TextView) scope.findViewById(R.id.message)).getText().toString()), 10000);
        AppStarter.screenshot(scope);

        // Request Quote: fill the required fields, choose a reply method, send.
        MicroscopeJobsTest.click(scope, R.id.requestQuoteButton);
        DialogFragment quote = (DialogFragment) scope.getFragmentManager().findFragmentByTag("REQUESTQUOTE_DIALOG");
        AlertDialog d = (AlertDialog) quote.getDialog();
        int[] fields = { R.id.requestName, R.id.requestCompany, R.id.requestAddress, R.id.requestPhone, R.id.requestEmail };
        // Each field gets x followed by its own resource id, so the body check can tell the
        // company entry from the others.
        for (int id : fields)
            ((EditText) d.findViewById(id)).setText("x" + id);
        ((CheckBox) d.findViewById(R.id.requestByEmail)).setChecked(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStarter.idle();

        // Started activities are taken from the queue one at a time, skipping any other start,
        // until a chooser is found or the queue runs out and chooser is null.
        Intent chooser;
        do
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        assertTrue("the email chooser was started", chooser != null);
        // The chooser carries the ACTION_SEND intent itself in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The first recipient must be the fixed quote address.
        assertEquals("quotes@vendor.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        // The body must hold the company entry, the checked email reply shown as [X] Email, and
        // the device's serial number.
        assertTrue(body, body.contains("x" + R.id.requestCompany) && body.contains("[X] Email")
                && body.contains("C1524-0001"));
    }
}
