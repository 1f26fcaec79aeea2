/*
 * Holds the application's event identities as static final EventDefinition constants in two nested
 * holder classes, Window and Application, so that code raising an event and code handling it use
 * the same object rather than repeating a name. Most constants are created here by
 * EventDefinition.define with a string equal to the field name. Four Window fields instead reuse
 * definitions declared by MicroscopeDeviceManager and TestWorkflow. All values are set during
 * class initialization, so the first access to a nested class initializes every constant in it.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.applications.events.EventDefinition;
import com.daldevex.fit.fcmobile.application.inspection.MicroscopeDeviceManager;
import com.daldevex.fit.fcmobile.application.workflow.TestWorkflow;

/**
 * Static event identities.
 */
public class EventIDs
{
    /**
     * Events grouped under Window. FCMobileAppModel raises ArchivesOpened and SoftwareSetupOpened
     * from this group. Reading any field here initializes the whole class, which also initializes
     * MicroscopeDeviceManager and TestWorkflow because some initializers read their static fields.
     */
    public static class Window
    { 
    	public final static EventDefinition StatusMessagePosted = EventDefinition.define("StatusMessagePosted");
    	public final static EventDefinition ImageCaptured = EventDefinition.define("ImageCaptured");
        public final static EventDefinition GoLive = EventDefinition.define("GoLive");
        public final static EventDefinition FiberInserted = EventDefinition.define("FiberInserted");
        /**
         * Aliases the definition owned by MicroscopeDeviceManager. Both fields refer to the same
         * object, so using either name is equivalent.
         */
        public final static EventDefinition MicroscopeButtonEvent = MicroscopeDeviceManager.MicroscopeButtonEvent;
        public final static EventDefinition AutoFocusEvent = EventDefinition.define("AutoFocusEvent");
        /**
         * These three alias TestWorkflow's definitions rather than defining new ones. Each
         * inspection event therefore stays a single object, whichever name a caller uses.
         */
        public final static EventDefinition InspectionStarted = TestWorkflow.InspectionStarted;
        public final static EventDefinition InspectionImageCaptureComplete = TestWorkflow.InspectionImageCaptureComplete;
        public final static EventDefinition InspectionCompleted = TestWorkflow.InspectionCompleted;
        public final static EventDefinition ReportArchiveStarted = EventDefinition.define("ReportArchiveStarted");
        public final static EventDefinition ReportArchived = EventDefinition.define("ReportArchived");
        public final static EventDefinition ImageSaved = EventDefinition.define("ImageSaved");
        public final static EventDefinition FileOpened = EventDefinition.define("FileOpened");
        public final static EventDefinition MicroscopeActivated = EventDefinition.define("MicroscopeActivated");
        public final static EventDefinition SoftwareSetupOpened = EventDefinition.define("SoftwareSetupOpened");
        public final static EventDefinition SoftwareSetupPreviewClosed = EventDefinition.define("SoftwareSetupPreviewClosed");
        public final static EventDefinition SoftwareSetupClosed = EventDefinition.define("SoftwareSetupClosed");
        public final static EventDefinition DeviceSetupPreviewClosed = EventDefinition.define("DeviceSetupPreviewClosed");
        public final static EventDefinition DeviceSetupClosed = EventDefinition.define("DeviceSetupClosed");
        public final static EventDefinition DeviceDisconnected = EventDefinition.define("DeviceDisconnected");
        public final static EventDefinition DeviceSetupOpened = EventDefinition.define("DeviceSetupOpened");
        public final static EventDefinition WindowModelLoaded = EventDefinition.define("WindowModelLoaded");
        public final static EventDefinition PreviewWindowClosed = EventDefinition.define("PreviewWindowClosed");
        public final static EventDefinition WindowClosed = EventDefinition.define("WindowClosed");
        public final static EventDefinition SelectedTabChanged = EventDefinition.define("SelectedTabChanged");
        public final static EventDefinition ArchivesOpened = EventDefinition.define("ArchivesOpened");
        public final static EventDefinition ArchivesClosed = EventDefinition.define("ArchivesClosed");
    }
    
    /**
     * Events grouped under Application. Each one is created here by define with a string equal to
     * its field name, and no two names in this file repeat.
     */
    public static class Application
    {
        public final static EventDefinition BootupCompleted = EventDefinition.define("BootupCompleted");
        public final static EventDefinition LanguageChanged = EventDefinition.define("LanguageChanged");
        public final static EventDefinition IsBusyChanged =  EventDefinition.define("IsBusyChanged");
        public final static EventDefinition OPMReadingsLogged = EventDefinition.define("OPMReadingsLogged");
        public final static EventDefinition OPMButtonHeld = EventDefinition.define("OPMButtonHeld");
        public final static EventDefinition OPMButtonPressed = EventDefinition.define("OPMButtonPressed");
        public final static EventDefinition ActivateWindow = EventDefinition.define("ActivateWindow");
        public final static EventDefinition PreviewAppShutdown = EventDefinition.define("PreviewAppShutdown");
        public final static EventDefinition FirstWindowShown = EventDefinition.define("FirstWindowShown");
        public final static EventDefinition LockOrientation = EventDefinition.define("LockOrientation");
        public final static EventDefinition ImportComplete = EventDefinition.define("ImportComplete");
        public final static EventDefinition ReportStarted = EventDefinition.define("ReportStarted");
    }
}
