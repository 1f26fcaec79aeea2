package com.daldevex.fit.fcmobile.ui.opm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.fcmobile.application.ValidationFailedEventArgs;
import com.daldevex.fit.fcmobile.application.opm.IPowerChekDevice;
import com.daldevex.fit.fcmobile.application.opm.PowerChekTipSetup;
import com.daldevex.fit.fcmobile.ui.AppStarter;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.usbpowermeter.PowerChekTip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hosts.PowerChekStandIn;

/** The Tips setup page of the meter that PowerChekDeviceHost drives (job 10). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerChekTipsTest
{
    @Test
    public void addEditDeleteMoveSelectBetweenOneAndTen()
    {
        Activity settings = PowerChekScreens.openSetupPage(PowerChekScreens.startOnMeterScreen(), "Tips");
        PowerChekStandIn pck = PowerChekStandIn.get();
        PowerChekTipSetup tips = (PowerChekTipSetup) ((UserControl) settings.getFragmentManager()
                .findFragmentById(R.id.detailFrame)).getModel();
        AppStarter.idleUntil(() -> tips.getTips().size() == 2, 20000);

        // The tip dialog lists the meter's tips, and a row selects that tip on the page.
        DialogSelectTip select = FCMobileApp.getCurrent().getContainer(null).Resolve(DialogSelectTip.class);
        Bundle args = new Bundle();
        args.putSerializable("DEPENDENCIES", new DialogSelectTip.Dependencies(tips));
        select.setArguments(args);
        select.show(settings.getFragmentManager(), "SELECT_TIP");
        AppStarter.idle();
        tips.setSelectedTip(null);
        ListView rows = ((AlertDialog) select.getDialog()).getListView();
        assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        AppStarter.idle();
        assertSame(tips.getTips().get(1), tips.getSelectedTip());

        // The page's commands run on the app's executor when dispatched: run each in order here,
        // and let the list (which follows the selection on the UI thread) catch up, as between taps.
        tips.getAddTip().ExecuteNow(new PowerChekTip("FC", 0.25f));
        AppStarter.idle();
        tips.setSelectedTip(tips.getTips().get(1));
        AppStarter.idle();
        tips.getEditTip().ExecuteNow(new PowerChekTip("LC-APC", 0.5f));
        AppStarter.idle();
        tips.getDeleteTip().ExecuteNow(tips.getTips().get(0));
        AppStarter.idle();
        tips.setSelectedTip(tips.getTips().get(1));
        AppStarter.idle();
        tips.getMoveUp().ExecuteNow();
        AppStarter.idle();

        // Beyond ten tips (and with none) the page refuses, with its message.
        final List<String> messages = new ArrayList<String>();
        ((EventHandlerTDelegate<ValidationFailedEventArgs>) tips.ValidationFailed())
                .AddHandler((s, e) -> messages.add(e.getFailedItems()[0].getErrorMessage()));
        List<PowerChekTip> extra = new ArrayList<PowerChekTip>();
        for (int i = 0; i < 9; i++)
        {
            extra.add(new PowerChekTip("T" + i, 0.1f));
            tips.getAddTip().ExecuteNow(extra.get(i));
            AppStarter.idle();
        }
        assertFalse(tips.ValidateInputs());
        assertTrue(messages.toString(), messages.get(0).contains("more than 10"));
        for (PowerChekTip tip : extra)
        {
            tips.getDeleteTip().ExecuteNow(tip);
            AppStarter.idle();
        }
        assertEquals(2, tips.getTips().size());
        assertTrue(tips.ValidateInputs());

        // Back (handled on key up) commits: the meter is rewritten with the page's tips and the selected one.
        tips.setSelectedTip(tips.getTips().get(1));
        AppStarter.idle();
        settings.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppStarter.idleUntil(settings::isFinishing, 30000);
        assertEquals(Arrays.asList("FC", "LC-APC"), pck.getTipNames());
        assertEquals(1, pck.getSelectedTip());
        assertEquals(1, ((IPowerChekDevice) PowerChekScreens.meter()).getSelectedTipIndex());
    }
}
