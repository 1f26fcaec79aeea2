/*
 * Creates each generated settings page class by its full name and drives its create, view-creation
 * and view-created callbacks by hand inside a bare Robolectric activity. It then uses reflection
 * to check that every View-typed field declared on the page's direct superclass is non-null. Next
 * it writes UserControl's private _Hash, saves state into a Bundle, creates a second instance from
 * that Bundle and expects the same value back. The @Config application is a plain Application, so
 * these pages are built without the app's own boot. Pages run in PAGES order, and the first
 * failing page ends the test.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.daldevex.fit.fcmobile.ui.UserControl;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each settings page `_` class, created by name as SetupViewResolver does, inflates its layout,
 * binds every view field of its base and carries _Hash across saved state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsFragmentsBindTest
{
    /**
     * Joined to each PAGES entry, which keeps its subpackage: UI +
     * "orca.FragmentSettingsOrcaFirmware_" gives the full name that Fragment.instantiate loads.
     */
    private static final String UI = "com.daldevex.fit.fcmobile.ui.";
    /**
     * Fifteen class names, each with the trailing underscore; a page left off this list goes
     * unchecked.
     */
    private static final String[] PAGES = {
        "microscope.FragmentSettingsCalibrationsSetup_", "microscope.FragmentSettingsMicFirmware_",
        "microscope.FragmentSettingsNTSC_", "opm.FragmentSettingsOPMFirmware_",
        "orca.FragmentSettingsOrcaFirmware_", "pacu.FragmentSettingsPacuFirmware_",
        "pacu.FragmentSettingsPacuDeviceInfo_", "pacu.FragmentSettingsPacuDeviceSettings_",
        "setup.FragmentSettingsAppJobInfo_", "setup.FragmentSettingsAppLanguage_",
        "setup.FragmentSettingsAppMicroscope_", "setup.FragmentSettingsAppOPM_",
        "setup.FragmentSettingsAppProfiles_", "setup.FragmentSettingsAppRotation_",
        "setup.FragmentSettingsAppUserInfo_" };

    @Test
    public void everyPageBindsItsViewsAndKeepsItsHash() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getDeclaredField only sees fields declared on that exact class, so _Hash is looked up on
        // UserControl and not on each page class.
        Field hash = UserControl.class.getDeclaredField("_Hash");
        hash.setAccessible(true);
        for (String page : PAGES) {
            Fragment fragment = Fragment.instantiate(activity, UI + page);
            // The callbacks run directly, with no FragmentManager transaction; null state means a
            // first creation.
            fragment.onCreate(null);
            View root = fragment.onCreateView(LayoutInflater.from(activity), new FrameLayout(activity), null);
            fragment.onViewCreated(root, null);

            // Every view field of the base is a @ViewById one and must be bound.
            int bound = 0;
            // Only fields declared by the instantiated class's direct superclass are scanned;
            // fields of further ancestors are not checked.
            for (Field field : fragment.getClass().getSuperclass().getDeclaredFields()) {
                if (View.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    assertNotNull(page + "." + field.getName(), field.get(fragment));
                    bound++;
                }
            }
            // Fails a page whose base has no View field, so the null checks above cannot pass with
            // nothing checked.
            assertTrue(page, bound > 0);

            // The page name is in the value, so a hash left from an earlier loop pass cannot match
            // by accident.
            hash.set(fragment, page + "|1");
            Bundle state = new Bundle();
            fragment.onSaveInstanceState(state);
            Fragment recreated = Fragment.instantiate(activity, UI + page);
            // The recreated instance gets only the saved Bundle, so _Hash must travel through
            // onSaveInstanceState and onCreate.
            recreated.onCreate(state);
            assertEquals(page, page + "|1", hash.get(recreated));
        }
    }
}
