/*
 * Checks under Robolectric that MessageBox.showIfPossible adds its dialog only while the activity
 * can still take a fragment transaction. It returns true and the tag becomes findable before state
 * is saved. It returns false and adds nothing once state is saved or the activity is finishing.
 */
package com.daldevex.fit.fcmobile.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageBoxTest
{
    @Test
    public void showIfPossible_showsOnlyBeforeStateIsSaved()
    {
        // setup() takes the activity through create, start and resume, so its manager accepts
        // commits.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        FragmentManager manager = controller.get().getFragmentManager();

        assertTrue(new MessageBox().showIfPossible(manager, "FIRST"));
        // The show is committed asynchronously, and running the pending transactions makes the tag
        // findable at once.
        manager.executePendingTransactions();
        assertNotNull(manager.findFragmentByTag("FIRST"));

        // After saveInstanceState a plain commit throws IllegalStateException, which is the case
        // showIfPossible must refuse.
        controller.pause().stop().saveInstanceState(new Bundle());
        assertFalse(new MessageBox().showIfPossible(manager, "SECOND"));
        assertNull(manager.findFragmentByTag("SECOND"));
    }

    @Test
    public void showIfPossible_refusesWhileActivityIsFinishing()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentManager manager = activity.getFragmentManager();
        new MessageBox().showIfPossible(manager, "FIRST");
        manager.executePendingTransactions();

        // finish() only marks the activity as finishing, with its state unsaved, so this case is
        // separate from the one above.
        activity.finish();
        assertFalse(new MessageBox().showIfPossible(manager, "SECOND"));
    }
}
