package com.daldevex.fit.usbpowermeter;

import static org.junit.Assert.assertEquals;

import com.daldevex.fit.devices.ISendInterfaceMessage;
import com.daldevex.fit.devices.InterfaceMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A failed tip selection (reply false) reads back as the tip the user asked for: the value kept
 * is the message FirstChanceHandler put in place of the reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SelectedTipPropertyTest
{
    @Test
    public void failedSelectionReadsAsRequestedTip()
    {
        SelectedTipProperty tip = new SelectedTipProperty(new ISendInterfaceMessage() {
            public boolean SendInterfaceMessage(InterfaceMessage message) { return true; }
        });
        tip.RequestSetValue(3);
        tip.OnInputMessage(new InterfaceMessage(OPMMessageTypes.SelectedTip, Boolean.FALSE));
        int selected = tip.getValue();
        assertEquals(3, selected);
    }
}
