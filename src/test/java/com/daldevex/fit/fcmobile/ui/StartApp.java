package com.daldevex.fit.fcmobile.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command (see README): boots the app from its launcher up to its main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start()
    {
        Activity main = AppStarter.startApp();
        assertTrue(main instanceof ActivityMain_);
        // The app switches to a device's screen only once the licence agreement is accepted, so
        // with devices to attach the agreement is accepted first, as a person would.
        android.app.DialogFragment eula = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("FIBERCHEKMOBILE_EULA");
        if (!System.getProperty("attach", "").isEmpty() && eula != null)
        {
            ((android.app.AlertDialog) eula.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            AppStarter.idle();
        }
        AppStarter.attach();
        // Screens the attached stand-ins lead to.
        AppStarter.followFor(Long.getLong("follow", 5000));
    }
}
