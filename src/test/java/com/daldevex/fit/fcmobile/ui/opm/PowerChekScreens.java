package com.daldevex.fit.fcmobile.ui.opm;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.widget.ListView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.setup.ISetupGroup;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.fcmobile.application.opm.IOPMDevice;
import com.daldevex.fit.fcmobile.application.opm.IOPMDeviceManager;
import com.daldevex.fit.fcmobile.ui.ActivityOPM_;
import com.daldevex.fit.fcmobile.ui.ActivitySettings_;
import com.daldevex.fit.fcmobile.ui.AppStarter;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;

import hosts.PowerChekStandIn;

/** The app started with the PowerChek stand-in attached, up to the meter screen and its setup pages. */
final class PowerChekScreens
{
    private PowerChekScreens()
    {
    }

    static IUnityContainer container()
    {
        return FCMobileApp.getCurrent().getContainer(null);
    }

    static IOPMDevice meter()
    {
        return container().Resolve(IOPMDeviceManager.class).getSelectedOPM();
    }

    /** Starts the app, accepts the licence, attaches the meter and follows the app to its meter screen. */
    static Activity startOnMeterScreen()
    {
        Activity main = AppStarter.start();
        AppStarter.idle();
        DialogFragment eula = (DialogFragment) main.getFragmentManager().findFragmentByTag("FIBERCHEKMOBILE_EULA");
        ((AlertDialog) eula.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PowerChekStandIn.attach();
        Activity opm = AppStarter.followTo(ActivityOPM_.class, 20000);
        AppStarter.idleUntil(() -> meter().getCurrentFormattedReading() != null, 5000);
        return opm;
    }

    /** Opens the meter's Setup from the overflow menu and the named page from its drawer. */
    static Activity openSetupPage(Activity opm, String page)
    {
        AppStarter.clickMenu(opm, "PowerChek");
        Activity settings = AppStarter.followFor(500);
        assertTrue(String.valueOf(settings), settings instanceof ActivitySettings_);
        ListView list = settings.findViewById(R.id.masterList);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (((ISetupGroup) list.getAdapter().getItem(i)).getName().equals(page))
            {
                list.performItemClick(list.getAdapter().getView(i, null, null), i, i);
                AppStarter.idleFor(100);
                AppStarter.screenshot(settings);
                return settings;
            }
        }
        throw new AssertionError("no page " + page);
    }

    /** Taps a row of a single-choice dialog the activity shows. */
    static void pickRow(Activity a, String tag, int row)
    {
        AppStarter.idle();
        AlertDialog d = (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
        ListView list = d.getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppStarter.idle();
    }
}
