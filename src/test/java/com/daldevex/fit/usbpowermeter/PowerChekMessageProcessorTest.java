package com.daldevex.fit.usbpowermeter;

import static org.junit.Assert.assertEquals;

import com.daldevex.fit.devices.DeviceMessage;
import com.daldevex.fit.devices.InterfaceMessage;
import com.daldevex.fit.devices.InterfaceMessageEventArgs;
import com.daldevex.fit.dotnet.IEventHandlerT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** PowerChek replies, 16-byte records from the meter, as the processor turns them into messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PowerChekMessageProcessorTest
{
    private final PowerChekMessageProcessor _processor = new PowerChekMessageProcessor();
    private final List<InterfaceMessage> _received = new ArrayList<InterfaceMessage>();

    private InterfaceMessage receive(byte[]... records)
    {
        _processor.InterfaceMessageReady().AddHandler(new IEventHandlerT<InterfaceMessageEventArgs>() {
            public void Invoke(Object sender, InterfaceMessageEventArgs e) { _received.add(e.getMessage()); }
        });
        for (byte[] record : records)
            _processor.ProcessMessage(new DeviceMessage(record[0], record));
        assertEquals(1, _received.size());
        return _received.get(0);
    }

    @Test
    public void bluetoothNameOfSixteenCharactersArrivesInTwoRecords()
    {
        byte[] name = "PowerChek-04213A".getBytes(StandardCharsets.US_ASCII);
        byte[] first = new byte[16], second = new byte[16];
        first[0] = second[0] = (byte) 0x87;
        first[1] = 1;
        first[2] = (byte) name.length;
        System.arraycopy(name, 0, first, 3, 13);
        second[1] = 2;
        System.arraycopy(name, 13, second, 2, 3);

        InterfaceMessage msg = receive(first, second);
        assertEquals(OPMMessageTypes.BluetoothName, msg.getMessageType());
        assertEquals("PowerChek-04213A", msg.getData());
    }

    @Test
    public void manufacturingMonthCountsFromOne()
    {
        // 5 December 2019: month 12, day 5, year little-endian
        Calendar date = (Calendar) receive(new byte[] { 0x74, 1, 12, 5, (byte) (2019 & 0xFF), (byte) (2019 >> 8), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }).getData();
        assertEquals(Calendar.DECEMBER, date.get(Calendar.MONTH));
        assertEquals(5, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(2019, date.get(Calendar.YEAR));
    }
}
