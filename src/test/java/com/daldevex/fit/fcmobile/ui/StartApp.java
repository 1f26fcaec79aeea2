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
        Activity main = AppStarter.start();
        assertTrue(main instanceof ActivityMain_);
        // Screens the attached stand-ins lead to.
        AppStarter.followFor(Long.getLong("follow", 5000));
    }
}
