/*
 * Drives the Setup pages whose work reaches outside the app: address and location lookup through
 * GeocodingStandIn's location fix and place server, Wi-Fi scanning and network configuration
 * through the shadowed WifiManager, and the inspection profile store on disk. Each test opens
 * Setup and pages with SettingsPagesTest's static helpers, acts through the page's views, then
 * calls back. Back commits, so stored results are checked afterwards, in the FCMobileSettings
 * preferences or through a fresh ProfileManager. Answers that arrive after a click returns are
 * awaited with AppStarter.idleUntil, which throws AssertionError on timeout. The last test first
 * boots to the microscope screen so that the IMPCSelector it watches already lists profiles.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import static com.daldevex.fit.fcmobile.ui.setup.SettingsPagesTest.back;
import static com.daldevex.fit.fcmobile.ui.setup.SettingsPagesTest.container;
import static com.daldevex.fit.fcmobile.ui.setup.SettingsPagesTest.openPage;
import static com.daldevex.fit.fcmobile.ui.setup.SettingsPagesTest.openSetup;
import static com.daldevex.fit.fcmobile.ui.setup.SettingsPagesTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.application.IMPCSelector;
import com.daldevex.fit.fcmobile.microscopes.MicroscopeType;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.profiles.ProfileManager;
import com.daldevex.fit.fcmobile.ui.ActivityMicroscope_;
import com.daldevex.fit.fcmobile.ui.AppStarter;

import hosts.GeocodingServer;
import hosts.GeocodingStandIn;
import hosts.MicroscopeStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Setup pages that reach the host: location with the geocoding stand-in, Wi-Fi, profile store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPagesHostsTest
{
    /**
     * The first half expects the place nearest the fix: the fix lies about 0.01 degrees from the
     * first listed place and several degrees from the second.
     */
    @Test
    public void fillAddressAndLocationNameTheNearestPlace() throws Exception
    {
        // Granted before Setup opens, ahead of the click that reads the location.
        GeocodingStandIn.grantLocationPermission();
        Activity settings = openSetup();
        // Each entry is parsed as latitude, longitude, then the place text that the page should
        // write into the field.
        GeocodingStandIn.start(GeocodingServer.parsePlaces(Arrays.asList(
                "45.5017,-73.5673,1 Place Ville-Marie Montreal", "43.6532,-79.3832,100 Queen St W Toronto")));
        GeocodingStandIn.giveFix(45.49, -73.57);
        View page = openPage(settings, "User Info");
        page.findViewById(R.id.fillAddress).performClick();
        TextView address = page.findViewById(R.id.companyAddress);
        // Polled rather than asserted at once, because the lookup answer comes after performClick
        // returns.
        AppStarter.idleUntil(() -> address.getText().toString().equals("1 Place Ville-Marie Montreal"), 10000);
        back(settings);
        // The key is only expected after back, because Back commits the page.
        assertEquals("1 Place Ville-Marie Montreal", prefs().getString("FCMobileAppSettings.UserInfo.Address", null));

        // Job Info: a failed lookup (no place in the list) shows the page's message.
        settings = SettingsPagesTest.reopenSetup();
        // An empty place list makes the lookup fail, which gives the parse message rather than the
        // acquire message that a missing fix gives.
        GeocodingStandIn.start(Collections.emptyList());
        GeocodingStandIn.giveFix(43.66, -79.38);
        page = openPage(settings, "Job Info");
        page.findViewById(R.id.fillLocation).performClick();
        AppStarter.idleUntil(() -> "Could not parse location.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Shuts down the place server this test started.
        GeocodingStandIn.getServer().close();
    }

    @Test
    public void fillLocationWithoutAFixShowsItsMessage()
    {
        Activity settings = openSetup();
        // No fix at all: the page should report that it cannot acquire a location and leave the
        // location field empty.
        GeocodingStandIn.noFix();
        View page = openPage(settings, "Job Info");
        page.findViewById(R.id.fillLocation).performClick();
        AppStarter.idleUntil(() -> "Could not acquire location.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("", ((TextView) page.findViewById(R.id.location)).getText().toString());
        back(settings);
    }

    @Test
    public void wifiAddsAScannedDeviceAndKeepsItAcrossReload()
    {
        Activity settings = openSetup();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The radio is switched on and the scan result is set before the page opens and the search
        // is pressed.
        wifi.setWifiEnabled(true);
        ScanResult scan = new ScanResult();
        scan.SSID = "FiberChek-7";
        scan.BSSID = "02:00:00:00:00:07";
        shadowOf(wifi).setScanResults(Collections.singletonList(scan));
        View page = openPage(settings, "Wi-Fi");
        page.findViewById(R.id.searchForDevices).performClick();
        // The page gets the scan-results broadcast by hand after the search click, and one row is
        // then expected.
        settings.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppStarter.idle();
        ListView available = page.findViewById(R.id.availableDevices);
        assertEquals(1, available.getAdapter().getCount());
        // The row must be selected before Add, which acts on the selected scan result.
        available.performItemClick(available.getAdapter().getView(0, null, null), 0, 0);
        page.findViewById(R.id.addDevice).performClick();
        AppStarter.idle();
        // The configured network's SSID carries quotes, as WifiConfiguration SSIDs do, while the
        // name saved in preferences below has none.
        assertEquals("\"FiberChek-7\"", wifi.getConfiguredNetworks().get(0).SSID);
        back(settings);
        // Device entries are saved under indexed keys, ConfiguredDevice_0 being the first.
        assertEquals("FiberChek-7", prefs().getString("FCMobileAppSettings.Wi-Fi.ConfiguredDevice_0.Name", null));
        assertEquals("02:00:00:00:00:07", prefs().getString("FCMobileAppSettings.Wi-Fi.ConfiguredDevice_0.Address", null));
    }

    @Test
    public void wifiConnectsADeviceReadBackFromStorageToItsOwnNetwork()
    {
        // As after a restart: the device is stored in the settings, and Android holds the hub's
        // network (id 0) and the device's (id 1).
        RuntimeEnvironment.getApplication().getSharedPreferences("FCMobileSettings", 0).edit()
                .putInt("FCMobileAppSettings.Wi-Fi.NumberOfConfiguredDevices", 1)
                .putString("FCMobileAppSettings.Wi-Fi.ConfiguredDevice_0.Name", "FiberChek-7")
                .putString("FCMobileAppSettings.Wi-Fi.ConfiguredDevice_0.Address", "02:00:00:00:00:07").commit();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The hub is added first, so the device's network is not id 0 and connecting cannot
        // succeed by taking the first network.
        for (String ssid : new String[] { "\"FBPP-Hub\"", "\"FiberChek-7\"" })
        {
            WifiConfiguration network = new WifiConfiguration();
            network.SSID = ssid;
            wifi.addNetwork(network);
        }
        Activity settings = openSetup();
        View page = openPage(settings, "Wi-Fi");
        ListView configured = page.findViewById(R.id.configuredDevices);
        // The configured list is filled from the preferences written above, since no scan ran in
        // this test.
        configured.performItemClick(configured.getAdapter().getView(0, null, null), 0, 0);
        page.findViewById(R.id.connectToDevice).performClick();
        AppStarter.idle();
        // The pair's first element is the network id; 1 is the device's network, not the hub's 0.
        assertEquals(Integer.valueOf(1), shadowOf(wifi).getLastEnabledNetwork().first);
    }

    /**
     * Removing a profile from the active list must mark it inactive for FBPi on disk, where a
     * newly built ProfileManager reads it.
     */
    @Test
    public void profileDeactivatedInSetupStaysInactiveOnDisk()
    {
        Activity settings = openSetup();
        View page = openPage(settings, "Analysis Profiles");
        ListView active = page.findViewById(R.id.activeProfiles);
        // The count is taken before removal; the wait succeeds once the list is exactly one
        // shorter, for example 4 then 3.
        int before = active.getAdapter().getCount();
        InspectionProfile first = (InspectionProfile) active.getAdapter().getItem(0);
        // Selecting the row comes first, because the remove button acts on the selected profile.
        active.performItemClick(active.getAdapter().getView(0, null, null), 0, 0);
        AppStarter.idle();
        page.findViewById(R.id.removeProfile).performClick();
        AppStarter.idleUntil(() -> active.getAdapter().getCount() == before - 1, 3000);
        back(settings);
        // A fresh store reads the profiles folder, as the inspection screen's list does after a restart.
        for (InspectionProfile p : new ProfileManager().GetProfiles())
            if (p.Name.equals(first.Name))
                assertFalse(p.Name, p.Metadata.getIsActive(MicroscopeType.FBPi));
    }

    /**
     * Boots the app instead of opening Setup straight away: the EULA is accepted and a microscope
     * is attached, so the inspection screen and its IMPCSelector exist.
     */
    @Test
    public void profileMovedUpInSetupLeadsTheInspectionScreensList()
    {
        // With a microscope connected, the inspection screen lists its active profiles in order.
        Activity main = AppStarter.start();
        AppStarter.idle();
        DialogFragment eula = (DialogFragment) main.getFragmentManager().findFragmentByTag("FIBERCHEKMOBILE_EULA");
        ((AlertDialog) eula.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MicroscopeStandIn.attach();
        AppStarter.followTo(ActivityMicroscope_.class, 20000);
        IMPCSelector selector = container().Resolve(IMPCSelector.class);
        // At least two profiles are needed so that the second row can move above the first.
        AppStarter.idleUntil(() -> selector.getAvailableProfiles().size() > 1, 20000);

        // Analysis Profiles: the second active profile moves up (its row's action mode).
        Activity settings = SettingsPagesTest.reopenSetup();
        View page = openPage(settings, "Analysis Profiles");
        ListView active = page.findViewById(R.id.activeProfiles);
        InspectionProfile second = (InspectionProfile) active.getAdapter().getItem(1);
        active.performItemClick(active.getAdapter().getView(1, null, null), 1, 1);
        AppStarter.idle();
        Fragment fragment = settings.getFragmentManager().findFragmentById(R.id.detailFrame);
        // _actionMode is a private field of the page fragment, read by reflection; its first menu
        // item is invoked directly, and the wait below expects that to move the selected row to
        // the top.
        ActionMode mode = ReflectionHelpers.getField(fragment, "_actionMode");
        ReflectionHelpers.callInstanceMethod(mode.getMenu().getItem(0), "invoke");
        // == compares identity: row 0 must hold the very InspectionProfile object taken from row
        // 1.
        AppStarter.idleUntil(() -> active.getAdapter().getItem(0) == second, 3000);
        // The new order is recorded from the Setup list before Back, and the selector's list must
        // then equal it exactly.
        ArrayList<String> order = new ArrayList<String>();
        for (int i = 0; i < active.getAdapter().getCount(); i++)
            order.add(((InspectionProfile) active.getAdapter().getItem(i)).Name);

        // Back commits; the inspection screen's list follows in the new order.
        back(settings);
        ArrayList<String> offered = new ArrayList<String>();
        AppStarter.idleUntil(() -> {
            // Cleared on each poll, so the final comparison uses the last read rather than an
            // accumulation of reads.
            offered.clear();
            for (InspectionProfile p : selector.getAvailableProfiles())
                offered.add(p.Name);
            return offered.equals(order);
        }, 20000);
        assertEquals(order, offered);
    }
}
