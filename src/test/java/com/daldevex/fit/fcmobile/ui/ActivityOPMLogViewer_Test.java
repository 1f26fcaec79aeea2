/*
 * Builds the log-viewer activity under Robolectric from a one-record power meter log and checks
 * that its record list and time views are bound once it is created. HostApp stands in for the
 * application, giving a property-changed event, silent show methods and fixed status answers. The
 * test puts a container and the log into TempRefs and passes the returned values in the intent
 * under "CONTAINER_KEY" and "SETUP_KEY". The activity is then built from that intent.
 */
package com.daldevex.fit.fcmobile.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.applications.unity.PicoUnityContainer;
import com.daldevex.fit.devices.bluetooth.IBluetoothBroadcastReceiver;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.fcmobile.application.FCMobileAppModel;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.archives.IOPMLogViewer;
import com.daldevex.fit.fcmobile.ui.adapter.OPMRecord;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.fcmobile.ui.persistence.TempRefs;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The hand-written ActivityOPMLogViewer_ sets its layout in onCreate and binds its views. Only
 * onCreate runs: Window.onStart opens the menu, whose ShareActionProvider needs a package-manager
 * call Robolectric does not support on SDK 35.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ActivityOPMLogViewer_Test.HostApp.class)
public class ActivityOPMLogViewer_Test {

    /** A booted application without the app's bootstrap: Window needs only an IApplication. */
    public static class HostApp extends Application implements IApplication {
        /**
         * One event object is made per application instance, so every PropertyChanged call returns
         * the same one.
         */
        private final PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();
        /**
         * This runs when Robolectric boots the application, before the test builds any activity.
         */
        @Override public void onCreate() { super.onCreate(); new RStringResolver(this); }
        @Override public IPropertyChangedEvent PropertyChanged() { return _propertyChanged; }
        @Override public void show(String message) { }
        @Override public void show(String message, boolean display) { }
        @Override public void show(int id) { }
        @Override public boolean getIsLoading() { return false; }
        /**
         * Initialized and EULA accepted are fixed at true and loading at false, so the host always
         * reports a finished start-up.
         */
        @Override public boolean getIsInitialized() { return true; }
        @Override public boolean getHasAcceptedEULA() { return true; }
        @Override public Context getContext() { return this; }
        /**
         * The window manager, container, Bluetooth receiver and status answers are null; the test
         * supplies its own container through the intent instead.
         */
        @Override public FCWindowManager getWindowManager() { return null; }
        @Override public IUnityContainer getContainer(Context context) { return null; }
        @Override public IBluetoothBroadcastReceiver getBluetoothBroadcastReceiver() { return null; }
        @Override public IApplicationStatus getApplicationStatus() { return null; }
        @Override public boolean getSettingsOpened() { return false; }
    }

    @Test
    public void bindsItsViewsOnCreate() {
        PicoUnityContainer container = new PicoUnityContainer();
        // The container holds an FCMobileAppModel under IApplicationStatus, built over the same
        // container with a null second argument.
        container.RegisterInstance(IApplicationStatus.class, new FCMobileAppModel(container, null));
        final OPMRecord record = new OPMRecord();
        // A single record gives the list one row, reading -12.34 in dBm.
        record.reading = "-12.34";
        record.units = "dBm";
        IOPMLogViewer log = new IOPMLogViewer() {
            @Override public boolean getIsValid() { return true; }
            // Each call returns a new array that holds the same record object.
            @Override public OPMRecord[] getRecords() { return new OPMRecord[] { record }; }
            @Override public String getName() { return "Log"; }
            @Override public String getDate() { return "Jan 2, 2024"; }
            @Override public File getFile() { return null; }
        };
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityOPMLogViewer_.class);
        intent.putExtra("CONTAINER_KEY", TempRefs.put(container));
        intent.putExtra("SETUP_KEY", TempRefs.put(log));

        // Only create() runs, so the assertions see the state after onCreate.
        ActivityOPMLogViewer_ viewer = Robolectric.buildActivity(ActivityOPMLogViewer_.class, intent).create().get();

        assertNotNull(viewer.records);
        // assertSame checks that the fields are the very views inside the inflated layout, not
        // just that they are set.
        assertSame(viewer.findViewById(R.id.records), viewer.records);
        assertSame(viewer.findViewById(R.id.logViewerTime), viewer.logViewerTime);
    }
}
