/*
 * Runs the client side of the interop API against the running app and checks the answers and
 * events it gets. Client calls block, so other submits each one to a single-thread executor and
 * idles the app's main looper until it finishes; ok also requires the result to be Success. The
 * Events callbacks write text into a shared queue, and awaitEvent waits for a given string to
 * appear there. setUp starts the app, accepts the licence dialog, clears the client singleton and
 * enables interop. tearDown closes any attached devices and disposes the network discovery.
 */
package com.daldevex.fit.hacks.interop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.devices.network.NetworkIOStreamDiscovery;
import com.daldevex.fit.fcmobile.application.opm.IOPMDevice;
import com.daldevex.fit.fcmobile.application.opm.IOPMDeviceManager;
import com.daldevex.fit.fcmobile.ui.ActivityOPM_;
import com.daldevex.fit.fcmobile.ui.AppStarter;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.FCMobileAppService;
import com.daldevex.fit.hacks.interop.fcm.IInterOp;
import com.daldevex.fit.hacks.interop.interfaces.*;
import com.daldevex.fit.hacks.interop.structs.*;

import hosts.MicroscopeStandIn;
import hosts.PacuStandIn;
import hosts.PowerMeterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Job 16: another app's side of the interop API (the client classes) against the running app.
 * The client blocks while it waits for an answer, so it runs on a thread of its own, as in
 * another process, while the app's main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public class InterOpTest
{
    /**
     * There is one thread, so client calls run one at a time in the order they are submitted.
     * shutdownNow in tearDown interrupts any call still pending.
     */
    private final ExecutorService _otherApp = Executors.newSingleThreadExecutor();
    /**
     * awaitEvent only checks contains, so an event counts whenever it arrived during the test.
     * Duplicates do no harm, and the order of events is never checked.
     */
    private final LinkedBlockingQueue<String> _events = new LinkedBlockingQueue<String>();
    private Application _app;
    private IInterOpCOMObject _com;

    @Before
    public void setUp() throws Exception
    {
        Activity main = AppStarter.start();
        // The licence dialog is found by its fragment tag, and its positive button is clicked
        // before any interop call.
        DialogFragment eula = (DialogFragment) main.getFragmentManager().findFragmentByTag("FIBERCHEKMOBILE_EULA");
        ((AlertDialog) eula.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        _app = RuntimeEnvironment.getApplication();
        // The client object is process-wide; each test is a new process.
        java.lang.reflect.Field instance = InterOpCOMObject.class.getDeclaredField("_COMObject");
        instance.setAccessible(true);
        instance.set(null, null);
        // The instance is taken after the static field is cleared, so it cannot be one left over
        // from an earlier test.
        _com = InterOpCOMObject.getInstance(_app, new Events());
        // ok runs the call on the other-app thread while the main looper idles, then asserts that
        // the answer is Success.
        ok(() -> _com.enableInterOp());
    }

    @After
    public void tearDown()
    {
        _otherApp.shutdownNow();
        // getLatest and current are null when a test attached no such device, so each close is
        // guarded.
        if (MicroscopeStandIn.getLatest() != null)
            MicroscopeStandIn.getLatest().close();
        if (PacuStandIn.current != null)
            PacuStandIn.current.close();
        // The app's servers are per app: free the ports for the next test's app.
        ((FCMobileApp) _app).getContainer(null).Resolve(NetworkIOStreamDiscovery.class).Dispose();
    }

    @Test
    public void serviceDevicesAndMicroscope() throws Exception
    {
        // enableInterOp started the service, then getactive brought the layer up.
        Intent started = shadowOf(_app).getNextStartedService();
        assertEquals(FCMobileAppService.class.getName(), _app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        Ref<List<DeviceDescription>> devices = new Ref<List<DeviceDescription>>();
        ok(() -> _com.getAvailableDevices(devices));
        // No device is attached yet, so the list is empty and getDevice answers
        // DeviceDescription.NULL.
        assertTrue(devices.item.isEmpty());
        Ref<DeviceDescription> device = new Ref<DeviceDescription>();
        ok(() -> _com.getDevice(device));
        assertEquals(DeviceDescription.NULL, device.item);
        // setactive (the client has no call for it) is answered like every setter.
        assertFalse(setActive(false));

        MicroscopeStandIn.attach();
        awaitEvent("arrived MICROSCOPE");
        awaitEvent("selected MICROSCOPE");
        // Each Events instance is an inner class, so every instance writes to the same _events
        // queue.
        IInterOpMicroscope scope = _com.getInterOpMicroscope(new Events());
        // Licences as the microscope has them: none, so neither capture nor inspection.
        Ref<Boolean> allowed = new Ref<Boolean>();
        ok(() -> scope.getIsCaptureAllowed(allowed));
        assertFalse(allowed.item);
        ok(() -> scope.getIsInspectionAllowed(allowed));
        assertFalse(allowed.item);
        Activity otherActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // other is used instead of ok because an error code, not Success, is expected. The
        // callback does nothing.
        assertEquals(ErrorCode.NotAvailable, other(() -> scope.getSavedInspectionFromFCM(otherActivity, (e, f) -> { })));

        Ref<List<Profile>> profiles = new Ref<List<Profile>>();
        Ref<Profile> profile = new Ref<Profile>();
        // The profiles for the microscope follow its selection.
        until(() -> scope.getAvailableProfiles(profiles) == ErrorCode.Success && profiles.item.size() > 1);
        ok(() -> scope.getProfile(profile));
        // If entry 0 is the current profile, entry 1 is taken; otherwise entry 0 is taken. For
        // example, with the list [A, B] and current A, B is chosen, so the awaited profile event
        // can only come from this call.
        Profile next = profiles.item.get(profiles.item.get(0).Name.equals(profile.item.Name) ? 1 : 0);
        ok(() -> scope.setProfile(next));
        awaitEvent("profile " + next.Name);

        Ref<List<Calibration>> calibrations = new Ref<List<Calibration>>();
        Ref<Calibration> calibration = new Ref<Calibration>();
        ok(() -> scope.getAvailableCalibrations(calibrations));
        ok(() -> scope.getCalibration(calibration));
        // The same choice is made for calibrations, but by equals on the whole object rather than
        // by Name.
        Calibration nextCal = calibrations.item.get(calibrations.item.get(0).equals(calibration.item) ? 1 : 0);
        ok(() -> scope.setCalibration(nextCal));
        awaitEvent("calibration " + nextCal.Name);
    }

    @Test
    public void powerMeterAndReadingForTheOtherApp() throws Exception
    {
        PacuStandIn.attach();
        PowerMeterStandIn meter = PowerMeterStandIn.current;
        // The input level -12.5 and wavelength 1310 show up later in the awaited reading event and
        // in the value assertions.
        meter.setInput(-12.5, 1310, 0);
        // In the meter's memory before the app reads it on arrival.
        meter.storeReading();
        awaitEvent("arrived OPM");
        Ref<List<DeviceDescription>> devices = new Ref<List<DeviceDescription>>();
        ok(() -> _com.getAvailableDevices(devices));
        // The first description with DeviceType OPM is taken; get throws if the list has none.
        DeviceDescription opmDevice = devices.item.stream().filter(d -> d.DeviceType.equals("OPM")).findFirst().get();
        ok(() -> _com.setDevice(opmDevice));
        Ref<DeviceDescription> selected = new Ref<DeviceDescription>();
        // The selection takes effect asynchronously, so getDevice is polled until it returns the
        // same description.
        until(() -> _com.getDevice(selected) == ErrorCode.Success && opmDevice.equals(selected.item));

        IInterOpOPM opm = _com.getInterOpOPM(new Events());
        awaitEvent("reading 1310");
        Ref<Reading> reading = new Ref<Reading>();
        ok(() -> opm.getReading(reading));
        assertEquals(-12.5, reading.item.Reading, 0.01);
        assertEquals(PowerUnits.dBm, reading.item.Units);
        Ref<List<Integer>> wavelengths = new Ref<List<Integer>>();
        ok(() -> opm.getAvailableWavelengths(wavelengths));
        assertEquals(meter.getStoredWavelengths(), wavelengths.item);

        // The last listed wavelength is chosen, and the meter is polled for up to 10 seconds until
        // it reports it.
        int wavelength = wavelengths.item.get(wavelengths.item.size() - 1);
        ok(() -> opm.setWavelength(wavelength));
        AppStarter.idleUntil(() -> meter.getWavelength() == wavelength, 10000);
        ok(() -> opm.setReference());
        // onReadingReceived adds this string only for a reading whose IsReferenced is set.
        awaitEvent("reading referenced");
        assertTrue(meter.getReference(wavelength) != null);
        // The app's own OPM object shows the units and frozen state that the client set. Its
        // PowerUnits is the app's type, not the client's.
        IOPMDevice appOpm = ((FCMobileApp) _app).getContainer(null).Resolve(IOPMDeviceManager.class).getSelectedOPM();
        ok(() -> opm.setUnits(PowerUnits.mW));
        AppStarter.idleUntil(() -> appOpm.getUnits() == com.daldevex.fit.fcmobile.application.opm.PowerUnits.mW, 10000);
        ok(() -> opm.setIsAutoWavelengthMode(true));
        awaitEvent("reading auto");
        ok(() -> opm.setReadingsAreFrozen(true));
        AppStarter.idleUntil(appOpm::getAreReadingsFrozen, 10000);

        Ref<List<Reading>> stored = new Ref<List<Reading>>();
        ok(() -> opm.getStoredReadings(stored));
        // The single stored reading is the one saved in the meter's memory before the app read it
        // on arrival.
        assertEquals(1, stored.item.size());
        assertEquals(-12.5, stored.item.get(0).Reading, 0.01);
        ok(() -> opm.clearStoredReadings());
        AppStarter.idleUntil(() -> meter.getStoredValueCount() == 0, 10000);

        // The other app asks for a reading: the meter screen's Save and Return answers it.
        Activity otherActivity = Robolectric.buildActivity(Activity.class).setup().get();
        LinkedBlockingQueue<Object> result = new LinkedBlockingQueue<Object>();
        // The callback adds the error code first, then the reading or the string none, so the two
        // polls below read them in that order.
        other(() -> opm.getReadingFromFCM(otherActivity, (e, r) -> { result.add(e); result.add(r == null ? "none" : r); }));
        AppStarter.idle();
        Intent request = null;
        // All activities started so far are drained, and the last one with the reading-request
        // action is kept.
        for (Intent i; (i = shadowOf(_app).getNextStartedActivity()) != null; )
            if (Intents.GET_READINGFROMFCM_ACTION.equals(i.getAction()))
                request = i;
        assertTrue(_app.getPackageManager().resolveActivity(request, 0).activityInfo.name.equals(ActivityOPM_.class.getName()));
        // The request is launched explicitly against ActivityOPM_. A copy of the intent keeps its
        // extras.
        Activity opmScreen = AppStarter.launch(new Intent(request).setClass(_app, ActivityOPM_.class));
        opmScreen.findViewById(R.id.storeButton).performClick();
        assertTrue(opmScreen.isFinishing());
        // The screen's result code and intent are handed back to the requesting activity, which is
        // how the callback receives its answer.
        shadowOf(otherActivity).receiveResult(request, shadowOf(opmScreen).getResultCode(), shadowOf(opmScreen).getResultIntent());
        // poll does not wait, so the callback must already have run by the time receiveResult
        // returns, or this gets null.
        assertEquals(ErrorCode.Success, result.poll());
        assertEquals(-12.5, ((Reading) result.poll()).Reading, 0.01);
    }

    /** Sends setactive with a token; returns the app's interop state once it has answered. */
    private boolean setActive(boolean value)
    {
        // The token is appended to the action to form the reply action the receiver listens on,
        // which tells this answer apart from others.
        String token = "42";
        // A one-element array lets the anonymous receiver set a flag that the enclosing method
        // then polls.
        boolean[] answered = new boolean[1];
        _app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                answered[0] = true;
            }
        }, new IntentFilter(Intents.SET_ACTIVE_ACTION + token));
        _app.sendBroadcast(new Intent(Intents.SET_ACTIVE_ACTION).putExtra(Intents.TOKEN, token).putExtra(Intents.VALUE, value));
        AppStarter.idleUntil(() -> answered[0], 5000);
        // The state is read from the app's container directly, because the client has no call for
        // it.
        return ((FCMobileApp) _app).getContainer(null).Resolve(IInterOp.class).getInterOpActive();
    }

    private void ok(Callable<ErrorCode> call) throws Exception
    {
        assertEquals(ErrorCode.Success, other(call));
    }

    /** Runs a client call on the other app's thread while the app's main looper runs. */
    private <T> T other(Callable<T> call) throws Exception
    {
        // get rethrows any exception from the call wrapped in ExecutionException. If 15 seconds
        // pass first, idleUntil gives up before get is reached.
        Future<T> result = _otherApp.submit(call);
        AppStarter.idleUntil(result::isDone, 15000);
        return result.get();
    }

    /** Repeats a client query until it holds. */
    private void until(Callable<Boolean> query)
    {
        // A failed or throwing attempt counts as false. Each attempt is a full other call with its
        // own 15-second limit, inside a 20-second limit for the whole wait.
        AppStarter.idleUntil(() -> { try { return other(query); } catch (Exception e) { return false; } }, 20000);
    }

    private void awaitEvent(String event)
    {
        AppStarter.idleUntil(() -> _events.contains(event), 20000);
    }

    /** The other app's event callbacks, recorded as text. */
    private class Events implements IDeviceEvents, IMicroscopeEvents, IOPMEvents
    {
        public void onDeviceArrived(DeviceDescription d) { _events.add("arrived " + d.DeviceType); }
        public void onDeviceRemoved(DeviceDescription d) { _events.add("removed " + d.DeviceType); }
        public void onDeviceSelected(DeviceDescription d) { _events.add("selected " + d.DeviceType); }
        public void onProfileChanged(Profile p) { _events.add("profile " + p.Name); }
        public void onCalibrationChanged(Calibration c) { _events.add("calibration " + c.Name); }
        /**
         * One reading can add up to three strings: its wavelength, and then referenced and auto
         * when those flags are set.
         */
        public void onReadingReceived(Reading r)
        {
            _events.add("reading " + r.Wavelength);
            if (r.IsReferenced)
                _events.add("reading referenced");
            if (r.IsAutoMode)
                _events.add("reading auto");
        }
    }
}
