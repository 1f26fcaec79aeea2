package com.daldevex.fit.fcmobile.ui.opm;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.fcmobile.FCMConfig;
import com.daldevex.fit.fcmobile.ui.AppStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import hosts.PowerChekStandIn;

/** Import of the readings stored in the meter that PowerChekDeviceHost drives (job 10). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerChekImportTest
{
    @Test
    public void importsTheStoredReadingsIntoTheArchive()
    {
        Activity opm = PowerChekScreens.startOnMeterScreen();
        PowerChekStandIn pck = PowerChekStandIn.get();
        pck.setInput(-3.5, 1310, 0);
        AppStarter.idleFor(300);
        pck.store();
        pck.setInput(-21.75, 1310, 0);
        AppStarter.idleFor(300);
        pck.store();

        Activity settings = PowerChekScreens.openSetupPage(opm, "Import");
        TextView count = settings.findViewById(R.id.opmItems);
        AppStarter.idleUntil(() -> count.getText().toString().contains("2"), 20000);
        settings.findViewById(R.id.importAll).performClick();
        // The file appears before its rows are written: wait for the header and both rows.
        AppStarter.idleUntil(() -> csv().trim().split("\r\n").length == 3, 20000);
        String text = csv();
        assertTrue(text, text.contains("-3.50") && text.contains("-21.75"));
        // The import keeps the meter's info for StrataSync in a file of the folder that StrataSync reads.
        for (File device : new File(Folders.Downloads, "JDSU/FiberChekMOBILE/.strataSync").listFiles())
            assertTrue(device.getName(), new File(device, "DeviceInfo.json").isFile());
    }

    private static String csv()
    {
        File[] files = new File(FCMConfig.ArchivesFolder).listFiles((d, n) -> n.startsWith("PowerChek_") && n.endsWith(".csv"));
        try
        {
            return files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        }
        catch (java.io.IOException e)
        {
            return "";
        }
    }
}
