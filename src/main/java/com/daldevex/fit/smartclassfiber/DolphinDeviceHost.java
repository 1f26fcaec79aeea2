/*
 * Wraps one connected fiber inspection device behind typed properties, commands and events that
 * all talk over one shared device interface. The constructor builds every device property,
 * command, function and inbound device event, registers them with the base host and wires inbound
 * messages to public events. It then connects, reads the model to pick a hardware type, reads the
 * firmware and sends a few ad hoc setup commands. Most getters follow one pattern: query the
 * device only while the property's cached value is uninitialized, then return that cache or a
 * fixed fallback. Profiles are pushed by resending pending commands until the trace handler has
 * seen each one echoed, and both sides share one lock; feature flags combine hardware type,
 * firmware version and an unlock command.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DeviceCommand;
import com.daldevex.fit.devices.DeviceCommandT;
import com.daldevex.fit.devices.DeviceEvent;
import com.daldevex.fit.devices.DeviceFunctionT;
import com.daldevex.fit.devices.DeviceFunctionTP;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.DeviceProperty;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.devices.IDiscoverable;
import com.daldevex.fit.devices.ReadOnlyDeviceProperty;
import com.daldevex.fit.devices.UnknownDeviceException;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.ManualResetEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.fcmobile.calibrations.ICalibrationStore;
import com.daldevex.fit.fcmobile.microscopes.AutoFocusEventArgs;
import com.daldevex.fit.fcmobile.microscopes.AutoFocusEventType;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Adds disposal, discovery and calibration storage to the base host; calibration storage is served
 * by GetCalibrations and SetCalibrations, which share the _calibrations cache.
 */
public class DolphinDeviceHost extends SCFDeviceHostBase implements IDisposable, IDiscoverable, ICalibrationStore {
    protected final ILogger _Logger = FCMLog.getLogger(this);
    /**
     * Two fixed HardwareID pairs, built once when the class loads and shared by every instance;
     * being a HashSet, it holds each pair at most once.
     */
    public static final Set<HardwareID> HARDWARE_IDS = new HashSet<HardwareID>(Arrays.asList(
            new HardwareID(0x03EB, 0x6119), new HardwareID(0x158E, 0x2001)));

    public static Version MinNTSCVersion = new Version(1, 1, 0, 508);

    /**
     * Host-side copy of the device's calibrations: loadCalibrations fills it once, and
     * SetCalibrations replaces its contents only after the device confirms the save.
     */
    private List<Calibration> _calibrations = new ArrayList<>();

    /**
     * Error code from the most recent finished test; TestFiber resets it to 0 before sending, and
     * the test-finished handler overwrites it from the received package.
     */
    private int _testErrorCode = 0;
    /**
     * Set true by the test-, save- and autofocus-started handlers and back to false by the
     * matching finished handlers; the capture-started handler leaves it unchanged.
     */
    private boolean _deviceIsBusy = false;

    /**
     * Set once in the constructor when the stream's connection type name, upper-cased, contains
     * WIFI; isWifi only reports it.
     */
    private boolean _isWifi = false;

    /**
     * Subscribers receive each live frame delivered by _newVideoFrameDeviceEvent, wrapped in
     * VideoImageEventArgs by the constructor's handler.
     */
    public IEventHandlerTEvent<VideoImageEventArgs> NewVideoFrame()
            {
        return _newVideoFrameEvent;
    }

    public IEventHandlerTEvent<VideoImageEventArgs> NewStillImage()
            {
        return _newStillImageEvent;
    }

    public IEventHandlerTEvent<VideoImageEventArgs> FeatureMapReceived()
            {
        return _featureMapReceivedEvent;
    }

    public IEventHandlerTEvent<EventArgsT<String>> InspectionResultReceived()
            {
        return _inspectionResultReceivedEvent;
    }

    /**
     * Raised with empty EventArgs on every magnification property change, so subscribers must call
     * getMagnification to learn the new level.
     */
    public IEventHandlerEvent MagnificationChanged() {
        return _magnificationChangedEvent;
    }

    public IEventHandlerEvent OverlayModeChanged() {
        return _overlayModeChangedEvent;
    }

    public IEventHandlerEvent CalibrationIndexChanged() {
        return _calibrationIndexChangedEvent;
    }

    public IEventHandlerEvent ProfileNameChanged() {
        return _profileNameChangedEvent;
    }

    /**
     * Raised once for each capture button message; the byte the device sends with it is dropped.
     */
    public IEventHandlerEvent CaptureButtonPressed() {
        return _captureButtonPressedEvent;
    }

    public IEventHandlerEvent MagnificationButtonPressed() {
        return _magnificationButtonPressedEvent;
    }

    public IEventHandlerEvent LiveVideoModeChanged() {
        return _liveVideoModeChangedEvent;
    }

    /**
     * Logs each time the accessor is read, so adding and removing a handler both leave a debug
     * line.
     */
    public IEventHandlerTEvent<EventArgsT<Character>> TestStartedMsgReceived() {
        _Logger.Debug("DolphinDeviceHost.TestStartedMsgReceived:");
        return _testStartedEvent;
    }

    public IEventHandlerTEvent<EventArgsT<Character>> CaptureStartedMsgReceived() {
        _Logger.Debug("DolphinDeviceHost.CaptureStartedMsgReceived:");
        return _captureStartedEvent;
    }

    /**
     * Fires once per finished test with the received package; by then _deviceIsBusy is false and
     * getTestErrorCode already returns the package's error code.
     */
    public IEventHandlerTEvent<EventArgsT<ImportedImagePackage>> TestFinishedMsgReceived() {
        _Logger.Debug("DolphinDeviceHost.TestFinishedMsgReceived:");
        return _testFinishedEvent;
    }

    public IEventHandlerTEvent<EventArgsT<Character>> SaveStartedMsgReceived() {
        return _saveStartedEvent;
    }

    /**
     * Carries AutoFocusEventArgs of type AutoFocusFinished with the device's AutoFocusResultCode
     * even though it signals a finished save, so subscribers tell the two apart only by which
     * event they joined.
     */
    public IEventHandlerTEvent<AutoFocusEventArgs> SaveFinishedMsgReceived() {
        return _saveFinishedEvent;
    }

    public IEventHandlerTEvent<EventArgsT<Character>> AutoFocusStartedMsgReceived() {
        return _autoFocusStartedEvent;
    }

    public IEventHandlerTEvent<AutoFocusEventArgs> AutoFocusFinishedMsgReceived() {
        return _autoFocusFinishedEvent;
    }

    /**
     * Backing delegates for the public accessors above; being private, they are invoked only from
     * the constructor's handlers and the property change methods below.
     */
    private EventHandlerTDelegate<VideoImageEventArgs> _newVideoFrameEvent = new EventHandlerTDelegate<VideoImageEventArgs>();
    private EventHandlerTDelegate<VideoImageEventArgs> _newStillImageEvent = new EventHandlerTDelegate<VideoImageEventArgs>();
    private EventHandlerTDelegate<VideoImageEventArgs> _featureMapReceivedEvent = new EventHandlerTDelegate<VideoImageEventArgs>();
    private EventHandlerTDelegate<EventArgsT<String>> _inspectionResultReceivedEvent = new EventHandlerTDelegate<EventArgsT<String>>();

    private EventHandlerDelegate _magnificationChangedEvent = new EventHandlerDelegate();
    private EventHandlerDelegate _overlayModeChangedEvent = new EventHandlerDelegate();
    private EventHandlerDelegate _calibrationIndexChangedEvent = new EventHandlerDelegate();
    private EventHandlerDelegate _profileNameChangedEvent = new EventHandlerDelegate();
    private EventHandlerDelegate _captureButtonPressedEvent = new EventHandlerDelegate();
    private EventHandlerDelegate _magnificationButtonPressedEvent = new EventHandlerDelegate();
    private EventHandlerDelegate _liveVideoModeChangedEvent = new EventHandlerDelegate();

    private EventHandlerTDelegate<EventArgsT<Character>> _testStartedEvent = new EventHandlerTDelegate<>();
    private EventHandlerTDelegate<EventArgsT<Character>> _captureStartedEvent = new EventHandlerTDelegate<>();
    private EventHandlerTDelegate<EventArgsT<ImportedImagePackage>> _testFinishedEvent = new EventHandlerTDelegate<>();
    private EventHandlerTDelegate<EventArgsT<Character>> _saveStartedEvent = new EventHandlerTDelegate<>();
    private EventHandlerTDelegate<AutoFocusEventArgs> _saveFinishedEvent = new EventHandlerTDelegate<>();
    private EventHandlerTDelegate<EventArgsT<Character>> _autoFocusStartedEvent = new EventHandlerTDelegate<>();
    private EventHandlerTDelegate<AutoFocusEventArgs> _autoFocusFinishedEvent = new EventHandlerTDelegate<>();

    /**
     * Sticky flag: once getIsFCMobileEnabled sets it, every later call returns true without asking
     * the device.
     */
    private boolean _forceEnabledDevice = false;

    /**
     * The order of steps matters: every member is created, registered and given its handler before
     * Connect is called, and the model, firmware and ad hoc commands come only after connecting.
     */
    public DolphinDeviceHost(SCFDeviceInterfaceBase deviceInterface) {
        super(deviceInterface);

        // The cast requires the stream to be an SCFIOStream, otherwise a ClassCastException is
        // thrown; the substring test sets the flag for any connection type name that contains WIFI
        // in any case.
        if (((SCFIOStream) deviceInterface.getIOStream())
                .getConnectionType().toString().toUpperCase().contains("WIFI")) {
            this._isWifi = true;
        }

        _Logger.Debug("Begin constructing DolphinDevHost...");

        // Video state has its own property class and is one of the members given the shared
        // _abortAllWaitingHandle; the others are Idle, the three enable flags,
        // MinAnalysisDiameter, both thresholds and LED normalization.
        this._videoStateProp = new VideoStateProperty(
                "Video", SmartFiberMessageTypes.Video, this._deviceInterface, this._abortAllWaitingHandle);

        this._idleStateProp = new DeviceProperty<>(
                Boolean.class, "Idle", SmartFiberMessageTypes.Idle, this._deviceInterface, this._abortAllWaitingHandle);

        this._exposureProp = new DeviceProperty<>(
                Double.class, "Exposure", SmartFiberMessageTypes.Exposure, this._deviceInterface);

        this._magnificationProp = new DeviceProperty<>(
                ZoomLevel.class, "Magnification", SmartFiberMessageTypes.Magnification, this._deviceInterface);

        this._overlayModeProp = new DeviceProperty<>(OverlayMode.class, "OverlayMode", SmartFiberMessageTypes.OverlayMode, this._deviceInterface);

        this._calibrationIndexProp = new DeviceProperty<>(Integer.class, "SelectCalibration", SmartFiberMessageTypes.SelectCalibration, this._deviceInterface);

        this._profileNameProp = new DeviceProperty<>(String.class, "ProfileName", SmartFiberMessageTypes.ProfileName, this._deviceInterface);

        this._fiberTrackingProp = new DeviceProperty<>(FiberTracking.class, "FiberTracking", SmartFiberMessageTypes.FiberTracking, this._deviceInterface);

        this._forceUSBFSProp = new DeviceProperty<>(Boolean.class, "ForceUSBFS", SmartFiberMessageTypes.ForceUSBFS, this._deviceInterface);

        this._liveFrameSizeProp = new DeviceProperty<>(
                LiveVideoParameters.class, "LiveFrameSize", SmartFiberMessageTypes.LiveFrameSize, this._deviceInterface);

        this._NTSCCladdingDiameterProp = new DeviceProperty<>(
                Double.class, "NTSCCladdingDiameter", SmartFiberMessageTypes.NTSCCladdingDiameter, this._deviceInterface);

        this._NTSCFiberKindProp = new DeviceProperty<>(
                String.class, "NTSCFiberKind", SmartFiberMessageTypes.NTSCFiberKind, this._deviceInterface);

        this._NTSCMicronsPerPixelProp = new DeviceProperty<>(
                Double.class, "NTSCMicronsPerPixel", SmartFiberMessageTypes.NTSCMicronsPerPixel, this._deviceInterface);

        this._enhanceUSBContrastProp = new DeviceProperty<>(
                ImageContrast.class, "EnhanceUSBContrast", SmartFiberMessageTypes.EnhanceUSBContrast, this._deviceInterface);

        // Speed and SupportsRepeatedCapture are read-only on this side; GetSpeed and
        // getSupportsRepeatedCapture only query them.
        this._usbSpeedProp = new ReadOnlyDeviceProperty<>(
                UsbSpeed.class, "Speed", SmartFiberMessageTypes.Speed, this._deviceInterface);

        this._supportsRepeatedCaptureProp = new ReadOnlyDeviceProperty<>(
                Boolean.class, "SupportsRepeatedCapture", SmartFiberMessageTypes.SupportsRepeatedCapture, this._deviceInterface);

        this._findCenterOnCaptureProp = new DeviceProperty<>(
                Boolean.class, "FindCenterOnCapture", SmartFiberMessageTypes.FindCenterOnCapture, this._deviceInterface);

        this._sendFocusProp = new DeviceProperty<>(
                Boolean.class, "SendFocus", SmartFiberMessageTypes.SendFocus, this._deviceInterface);

        this._stillImageCaptureTypeProp = new DeviceProperty<>(
                StillImageCaptureType.class, "StillImageCaptureType", SmartFiberMessageTypes.StillImageCaptureType, this._deviceInterface);

        this._captureButtonModeProp = new DeviceProperty<>(
                CaptureButtonMode.class, "CaptureButtonMode", SmartFiberMessageTypes.CaptureButtonMode, this._deviceInterface);

        this._panXProp = new DeviceProperty<>(Integer.class, "PanX", SmartFiberMessageTypes.PanX, this._deviceInterface);

        this._panYProp = new DeviceProperty<>(Integer.class, "PanY", SmartFiberMessageTypes.PanY, this._deviceInterface);

        this._UMPerPixelProp = new DeviceProperty<>(Double.class, "UMPerPixel", SmartFiberMessageTypes.UMPerPixel, this._deviceInterface);

        this._claddingDiameterProp = new DeviceProperty<>(
                Double.class, "CladdingDiameter", SmartFiberMessageTypes.CladdingDiameter, this._deviceInterface);

        this._coreDiameterProp = new DeviceProperty<>(Double.class, "CoreDiameter", SmartFiberMessageTypes.CoreDiameter, this._deviceInterface);

        this._fiberKindProp = new DeviceProperty<>(String.class, "FiberKind", SmartFiberMessageTypes.FiberKind, this._deviceInterface);

        this._fiberCenterProp = new DeviceProperty<>(FiberCenter.class, "FiberCenter", SmartFiberMessageTypes.FiberCenter, this._deviceInterface);

        this._setProfileCmd = new DeviceCommandT<>(SmartFiberMessageTypes.ProfileSet, this._deviceInterface);

        this._PassFailEnabled = new ReadOnlyDeviceProperty<>(
                Boolean.class, "PassFailEnabled", SmartFiberMessageTypes.PassFailEnabled, this._deviceInterface, this._abortAllWaitingHandle);

        this._FCMobileEnabled = new ReadOnlyDeviceProperty<>(
                Boolean.class, "FCMobileEnabled", SmartFiberMessageTypes.FCMobileEnabled, this._deviceInterface, this._abortAllWaitingHandle);

        this._DigitalVideoEnabled = new ReadOnlyDeviceProperty<>(
                Boolean.class, "DigitalVideoEnabled", SmartFiberMessageTypes.DigitalVideoEnabled, this._deviceInterface, this._abortAllWaitingHandle);

        this._minAnalysisDiameter = new DeviceProperty<Double>(
                Double.class, "MinAnalysisDiameter", SmartFiberMessageTypes.MinAnalysisDiameter, this._deviceInterface, this._abortAllWaitingHandle);

        // Save takes a whole Calibration and mark-inactive takes a slot index; SetCalibrations
        // drives both in that order.
        this._saveCalibrationCmd = new DeviceCommandT<>(SmartFiberMessageTypes.CalibrationSave, this._deviceInterface);
        this._setCalInactiveCmd = new DeviceCommandT<>(SmartFiberMessageTypes.MarkCalibrationInactive, this._deviceInterface);

        this.RegisterMember(this._videoStateProp);
        this.RegisterMember(this._fiberCenterProp);
        this.RegisterMember(this._PassFailEnabled);
        this.RegisterMember(this._FCMobileEnabled);
        this.RegisterMember(this._DigitalVideoEnabled);
        this.RegisterMember(this._fiberKindProp);
        this.RegisterMember(this._coreDiameterProp);
        this.RegisterMember(this._claddingDiameterProp);
        this.RegisterMember(this._UMPerPixelProp);
        this.RegisterMember(this._panXProp);
        this.RegisterMember(this._panYProp);
        this.RegisterMember(this._captureButtonModeProp);
        this.RegisterMember(this._stillImageCaptureTypeProp);
        this.RegisterMember(this._sendFocusProp);
        this.RegisterMember(this._findCenterOnCaptureProp);
        this.RegisterMember(this._usbSpeedProp);
        this.RegisterMember(this._enhanceUSBContrastProp);
        this.RegisterMember(this._NTSCCladdingDiameterProp);
        this.RegisterMember(this._NTSCFiberKindProp);
        this.RegisterMember(this._NTSCMicronsPerPixelProp);
        this.RegisterMember(this._liveFrameSizeProp);
        this.RegisterMember(this._forceUSBFSProp);
        this.RegisterMember(this._fiberTrackingProp);
        this.RegisterMember(this._magnificationProp);
        this.RegisterMember(this._overlayModeProp);
        this.RegisterMember(this._calibrationIndexProp);
        this.RegisterMember(this._profileNameProp);
        this.RegisterMember(this._exposureProp);
        this.RegisterMember(this._supportsRepeatedCaptureProp);
        this.RegisterMember(this._saveCalibrationCmd);
        this.RegisterMember(this._setCalInactiveCmd);

        // The threshold properties are created and registered after the first group; the
        // GREENTHRESHOLD and YELLOWTHRESHOLD ad hoc commands at the end of the constructor use
        // matching names.
        this._greenThresholdProp = new ReadOnlyDeviceProperty<>(
                Integer.class, "GreenThreshold", SmartFiberMessageTypes.GreenThreshold, this._deviceInterface, this._abortAllWaitingHandle);
        this._yellowThresholdProp = new ReadOnlyDeviceProperty<>(
                Integer.class, "YellowThreshold", SmartFiberMessageTypes.YellowThreshold, this._deviceInterface, this._abortAllWaitingHandle);
        this.RegisterMember(this._greenThresholdProp);
        this.RegisterMember(this._yellowThresholdProp);

        // In this class the DeviceCommand and DeviceCommandT members are only used through
        // Execute, without waiting, while the DeviceFunctionT and DeviceFunctionTP members that
        // are called return their reply through ExecuteAndWait.
        this._resetCmd = new DeviceCommand(SmartFiberMessageTypes.Reset, this._deviceInterface);
        this._autoFocusCmd = new DeviceCommand(SmartFiberMessageTypes.AutoFocus, this._deviceInterface);
        this._captureCmd = new DeviceCommand(SmartFiberMessageTypes.Capture, this._deviceInterface);
        // Takes the byte to send back; both the partial-still-image handler and the public
        // StillImageAck method use it.
        this._stillImageAck = new DeviceCommandT<>(SmartFiberMessageTypes.StillImageAck, this._deviceInterface);
        this._loadCalsCmd = new DeviceCommand(SmartFiberMessageTypes.Calibrations, this._deviceInterface);
        this._selectCalibrationCmd = new DeviceCommandT<>(SmartFiberMessageTypes.SelectCalibration, this._deviceInterface);
        this._LEDNormalizeFunc = new DeviceFunctionT<>(SmartFiberMessageTypes.LEDNormalize, this._deviceInterface, this._abortAllWaitingHandle);
        this._testFiberCmd = new DeviceCommand(SmartFiberMessageTypes.TestFiber, this._deviceInterface);
        // The echo functions pair a request with a completion tag; loadCalibrations passes
        // CALIBRATIONS_LOAD_COMPLETE and takes the calibrations from the reply.
        this._echoLoadCalibrationsCompleteFunc = new DeviceFunctionTP<>(SmartFiberMessageTypes.EchoLoadCalibrationsComplete, this._deviceInterface);
        this._echoSaveCalibrationCompleteFunc = new DeviceFunctionTP<>(SmartFiberMessageTypes.EchoSaveCalibrationComplete, this._deviceInterface);
        this._markCalibrationInactiveCmd = new DeviceFunctionTP<>(SmartFiberMessageTypes.MarkCalibrationInactive, this._deviceInterface);
        this._updateCalibrationParameterCmd = new DeviceCommandT<>(SmartFiberMessageTypes.UpdateCalibrationParameter, this._deviceInterface);
        this._EnablePassFail = new DeviceCommandT<>(SmartFiberMessageTypes.EnablePassFail, this._deviceInterface);
        this._EnableFCMobile = new DeviceCommandT<>(SmartFiberMessageTypes.EnableFCMobile, this._deviceInterface);
        this._EnableDigitalVideo = new DeviceCommandT<>(SmartFiberMessageTypes.EnableDigitalVideo, this._deviceInterface);
        this.RegisterMember(this._EnablePassFail);
        this.RegisterMember(this._EnableFCMobile);
        this.RegisterMember(this._EnableDigitalVideo);

        this.RegisterMember(this._LEDNormalizeFunc);
        this.RegisterMember(this._echoLoadCalibrationsCompleteFunc);
        this.RegisterMember(this._echoSaveCalibrationCompleteFunc);
        this.RegisterMember(this._markCalibrationInactiveCmd);

        // One DeviceEvent per inbound message type; each of the fourteen is registered below and
        // gets a MessageReceived handler further down.
        this._newVideoFrameDeviceEvent = new DeviceEvent<>(SmartFiberMessageTypes.VideoFrame);
        this._captureButtonPressedDeviceEvent = new DeviceEvent<>(SmartFiberMessageTypes.CaptureButtonPress);
        this._magButtonPressedDeviceEvent = new DeviceEvent<>(SmartFiberMessageTypes.MagButtonPress);
        this._newStillImageDeviceEvent = new DeviceEvent<>(SmartFiberMessageTypes.StillImageCapture);
        this._partialStillImageDeviceEvent = new DeviceEvent<>(SmartFiberMessageTypes.PartialStillImage);
        this._featureMapReceivedDeviceEvent = new DeviceEvent<>(SmartFiberMessageTypes.FeatureMap);
        this._inspectionResultReceivedDeviceEvent = new DeviceEvent<>(SmartFiberMessageTypes.InspectionResult);
        this._testStartedDeviceEvent = new DeviceEvent<>(SmartFiberMessageTypes.TestStarted);
        this._captureStartedDeviceEvent = new DeviceEvent<>(SmartFiberMessageTypes.CaptureStarted);
        this._testFinishedDeviceEvent = new DeviceEvent<>(SmartFiberMessageTypes.TestFinished);
        this._saveStartedDeviceEvent = new DeviceEvent<>(SmartFiberMessageTypes.SaveStarted);
        this._saveFinishedDeviceEvent = new DeviceEvent<>(SmartFiberMessageTypes.SaveFinished);
        this._autoFocusStartedDeviceEvent = new DeviceEvent<>(SmartFiberMessageTypes.AutoFocusStarted);
        this._autoFocusFinishedDeviceEvent = new DeviceEvent<>(SmartFiberMessageTypes.AutoFocusFinished);

        this.RegisterMember(this._captureButtonPressedDeviceEvent);
        this.RegisterMember(this._magButtonPressedDeviceEvent);
        this.RegisterMember(this._newVideoFrameDeviceEvent);
        this.RegisterMember(this._newStillImageDeviceEvent);
        this.RegisterMember(this._partialStillImageDeviceEvent);
        this.RegisterMember(this._featureMapReceivedDeviceEvent);
        this.RegisterMember(this._inspectionResultReceivedDeviceEvent);
        this.RegisterMember(this._testStartedDeviceEvent);
        this.RegisterMember(this._captureStartedDeviceEvent);
        this.RegisterMember(this._testFinishedDeviceEvent);
        this.RegisterMember(this._saveStartedDeviceEvent);
        this.RegisterMember(this._saveFinishedDeviceEvent);
        this.RegisterMember(this._autoFocusStartedDeviceEvent);
        this.RegisterMember(this._autoFocusFinishedDeviceEvent);

        // Activate eventhandling
        this._videoStateProp.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
                    @Override
                    public void Invoke(Object sender, PropertyChangedEventArgs e) {
                        videoStateProp_PropertyChanged(sender, e);
                    }
                });

        // Inside these anonymous handlers this refers to the handler object, so the public events
        // are raised with the handler, not the host, as sender.
        this._newVideoFrameDeviceEvent.MessageReceived().AddHandler(new IActionT<VideoImage>() {
            @Override
            public void Invoke(final VideoImage e) {
                _newVideoFrameEvent.Invoke(this,
                        new VideoImageEventArgs(e));
            }
        });

        this._captureButtonPressedDeviceEvent.MessageReceived().AddHandler(new IActionT<Byte>() {
            @Override
            public void Invoke(final Byte b) {
                _captureButtonPressedEvent.Invoke(this, new EventArgs());
            }
        });

        this._magButtonPressedDeviceEvent.MessageReceived().AddHandler(new IActionT<Byte>() {
            @Override
            public void Invoke(final Byte b) {
                _magnificationButtonPressedEvent.Invoke(this, new EventArgs());
            }
        });

        this._newStillImageDeviceEvent.MessageReceived().AddHandler(new IActionT<VideoImage>() {
            @Override
            public void Invoke(final VideoImage e) {
                _newStillImageEvent.Invoke(this,
                        new VideoImageEventArgs(e));
            }
        });

        // Each partial still image message is acknowledged at once by sending the received byte
        // back through _stillImageAck; no public event is raised for it.
        this._partialStillImageDeviceEvent.MessageReceived().AddHandler(new IActionT<Byte>() {
            @Override
            public void Invoke(final Byte b) {
                _stillImageAck.Execute(b);
            }
        });

        this._magnificationProp.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
            @Override
            public void Invoke(Object sender, PropertyChangedEventArgs args) {
                magnificationProp_PropertyChanged(sender, (PropertyChangedEventArgsT) args);
            }
        });

        this._overlayModeProp.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
            @Override
            public void Invoke(Object sender, PropertyChangedEventArgs args) {
                overlayModeProp_PropertyChanged(sender, (PropertyChangedEventArgsT) args);
            }
        });

        this._calibrationIndexProp.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
            @Override
            public void Invoke(Object sender, PropertyChangedEventArgs args) {
                calibrationIndexProp_PropertyChanged(sender, (PropertyChangedEventArgsT) args);
            }
        });

        this._profileNameProp.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
            @Override
            public void Invoke(Object sender, PropertyChangedEventArgs args) {
                profileNameProp_PropertyChanged(sender, (PropertyChangedEventArgsT) args);
            }
        });

        _featureMapReceivedDeviceEvent.MessageReceived()
                .AddHandler(new IActionT<VideoImage>() {
                    @Override
                    public void Invoke(VideoImage item) {
                        _featureMapReceivedEvent.Invoke(this,
                                new VideoImageEventArgs(item));
                    }
                });

        _inspectionResultReceivedDeviceEvent.MessageReceived()
                .AddHandler(new IActionT<String>() {
                    @Override
                    public void Invoke(String item) {
                        _inspectionResultReceivedEvent.Invoke(this,
                                new EventArgsT<String>(item));
                    }
                });

        // Started handlers set _deviceIsBusy before raising the public event, so subscribers
        // already see the busy state when they run.
        _testStartedDeviceEvent.MessageReceived()
                .AddHandler(new IActionT<Character>() {
                    @Override
                    public void Invoke(final Character item) {
                        _Logger.Debug("_testStartedDeviceEvent.MessageReceived:");
                        _deviceIsBusy = true;
                        _testStartedEvent.Invoke(this, new EventArgsT<Character>(item));
                    }
                });

        _captureStartedDeviceEvent.MessageReceived()
                .AddHandler(new IActionT<Character>() {
                    @Override
                    public void Invoke(final Character item) {
                        _Logger.Debug("_captureStartedDeviceEvent.MessageReceived:");
                        _captureStartedEvent.Invoke(this, new EventArgsT<Character>(item));
                    }
                });

        // Clears busy and stores the package's error code before raising the event, so subscribers
        // can read getTestErrorCode inside their handler.
        _testFinishedDeviceEvent.MessageReceived()
            .AddHandler(new IActionT<ImportedImagePackage>() {
                @Override
                public void Invoke(final ImportedImagePackage item) {
                    _Logger.Debug("_testFinishedDeviceEvent.MessageReceived:");
                    _deviceIsBusy = false;
                    _testErrorCode = item.getTestErrorCode();
                    _testFinishedEvent.Invoke(this,
                            new EventArgsT<ImportedImagePackage>(item));
                }
            });

        _saveStartedDeviceEvent.MessageReceived()
                .AddHandler(new IActionT<Character>() {
                    @Override
                    public void Invoke(final Character item) {
                        _Logger.Debug("_saveStartedDeviceEvent.MessageReceived:");
                        _deviceIsBusy = true;
                        _saveStartedEvent.Invoke(this, new EventArgsT<Character>(item));
                    }
                });

        // Save completion reuses AutoFocusEventArgs with the AutoFocusFinished type, exactly as
        // the autofocus-finished handler below does.
        _saveFinishedDeviceEvent.MessageReceived()
            .AddHandler(new IActionT<AutoFocusResultCode>() {
                @Override
                public void Invoke(final AutoFocusResultCode item) {
                    _Logger.Debug("_saveFinishedDeviceEvent.MessageReceived:");
                    _deviceIsBusy = false;
                    _saveFinishedEvent.Invoke(this,
                        new AutoFocusEventArgs(AutoFocusEventType.AutoFocusFinished, item));
                }
            });

        _autoFocusStartedDeviceEvent.MessageReceived()
                .AddHandler(new IActionT<Character>() {
                    @Override
                    public void Invoke(final Character item) {
                        _Logger.Debug("_autoFocusStartedDeviceEvent.MessageReceived:");
                        _deviceIsBusy = true;
                        _autoFocusStartedEvent.Invoke(this, new EventArgsT<Character>(item));
                    }
                });

        _autoFocusFinishedDeviceEvent.MessageReceived()
            .AddHandler(new IActionT<AutoFocusResultCode>() {
                @Override
                public void Invoke(final AutoFocusResultCode item) {
                    _Logger.Debug("_autoFocusFinishedDeviceEvent.MessageReceived:");
                    _deviceIsBusy = false;
                    _autoFocusFinishedEvent.Invoke(this,
                        new AutoFocusEventArgs(AutoFocusEventType.AutoFocusFinished, item));
                }
            });

        // Model detection: GetModel fills the Ref after Connect; the hardware type starts as
        // Unknown and is replaced only when the model string matches a known branch.
        Ref<String> model = new Ref<>();

        this.Connect();
        this.GetModel(model);
        _hardwareType = DolphinHardwareType.Unknown;
        if (model.item != null) {
            // Comparisons ignore case. The fifth branch sets a label but keeps the hardware type
            // Unknown; a reply matching no branch is logged as a warning with an
            // UnknownDeviceException attached but not thrown, and the label becomes Unknown. A
            // null reply leaves the label untouched.
            if (model.item.equalsIgnoreCase("delphin")) {
                deviceInterface.setModelInfo("OLP-87P (PCM)");
                _hardwareType = DolphinHardwareType.Boto;
            } else if (model.item.equalsIgnoreCase("bufeo") || model.item.equalsIgnoreCase("bufeo-v")) {
                deviceInterface.setModelInfo("P5000i");
                _hardwareType = DolphinHardwareType.Bufeo;
            } else if (model.item.equalsIgnoreCase("p5000i") || model.item.equalsIgnoreCase("p5000i-v")) {
                deviceInterface.setModelInfo("P5000i");
                _hardwareType = DolphinHardwareType.Dolphin;
            } else if (model.item.equalsIgnoreCase("FiberChek")) {
                deviceInterface.setModelInfo("FiberChek");
                _hardwareType = DolphinHardwareType.FiberChek;
            } else if (model.item.equalsIgnoreCase("hd4i")) {
                deviceInterface.setModelInfo("HD4iP");
            } else {
                String error = String.format(Locale.US, "DolphinDeviceHost has unknown ModelInfo: %s", model.item);
                this._Logger.Warn(error, new UnknownDeviceException(error));
                deviceInterface.setModelInfo("Unknown");
            }
        }

        _Logger.Debug("DophinDeviceHost: deviceInterface.getModelInfo = " + deviceInterface.getModelInfo() +
                ", _hardwareType = " + _hardwareType);

        // An unresponsive device is disconnected, yet construction carries on: the firmware query
        // and the ad hoc commands below still run.
        if (this.getIsUnresponsive()) Disconnect();

        // The firmware version is only logged here; the feature checks further down read the base
        // host's _FirmwareVersion instead.
        Ref<Version> firmwareVer = new Ref<>();
        this.GetFirmwareVersion(firmwareVer);
        if (firmwareVer.item != null) {
            _Logger.Debug("Firmware " + firmwareVer.item.toString());
        }

        _Logger.Debug("End constructing DolphinDevHost...");

        // Ad hoc setup text sent last: advanced focus is switched off and both thresholds are
        // requested by name.
        _AdHocCommand.Execute("ADVANCEDFOCUS OFF");
        _AdHocCommand.Execute("GREENTHRESHOLD");
        _AdHocCommand.Execute("YELLOWTHRESHOLD");
    }

    /**
     * Raises MagnificationChanged first, then on a switch to High re-reads PanX and PanY from the
     * device; the shared Ref's contents are discarded after each call.
     */
    private void magnificationProp_PropertyChanged(Object sender, PropertyChangedEventArgsT<ZoomLevel> args) {
        _magnificationChangedEvent.Invoke(this, new EventArgs());

        ZoomLevel zoomLevel = args.getNewValue();
        if (zoomLevel == ZoomLevel.High) {
            Ref<Integer> val = new Ref<>(0);
            _panXProp.GetValue(Integer.MAX_VALUE, val);
            _panYProp.GetValue(Integer.MAX_VALUE, val);
        }
    }

    /**
     * Raises MagnificationChanged without the High-zoom pan refresh that
     * magnificationProp_PropertyChanged performs.
     */
    private void onMagnificationChangedDeviceEvent(ZoomLevel zoomLevel)
    {
        _magnificationChangedEvent.Invoke(this, new EventArgs());
    }

    private void overlayModeProp_PropertyChanged(Object sender, PropertyChangedEventArgsT<OverlayMode> args)
    {
        _overlayModeChangedEvent.Invoke(this, new EventArgs());
    }

    private void calibrationIndexProp_PropertyChanged(Object sender, PropertyChangedEventArgsT<Integer> args) {
        _calibrationIndexChangedEvent.Invoke(this, new EventArgs());
    }

    private void profileNameProp_PropertyChanged(Object sender, PropertyChangedEventArgsT<String> args) {
        _profileNameChangedEvent.Invoke(this, new EventArgs());
    }

    /**
     * The cast result is not read; every video state change, on or off, raises
     * LiveVideoModeChanged.
     */
    private void videoStateProp_PropertyChanged(Object sender, PropertyChangedEventArgs args) {
        PropertyChangedEventArgsT<Boolean> a = (PropertyChangedEventArgsT<Boolean>) args;
        _liveVideoModeChangedEvent.Invoke(this, new EventArgs());
    }

    /**
     * Returns an empty string instead of null when the interface has no name.
     */
    public String getComPort() {
        return _deviceInterface.getName() != null ? _deviceInterface.getName() : "";
    }

    /**
     * Returns the label the constructor set from the model reply, not the raw model string.
     */
    public String getModelInfo() {
        return _deviceInterface.getModelInfo();
    }

    public Class<?> getDeviceInterfaceType() {
        return _deviceInterface.getClass();
    }

    /**
     * Blocks until LED normalization replies or the 300000 timeout passes; the boolean is
     * ExecuteAndWait's success flag and result carries the reply.
     */
    public boolean NormalizeLED(Ref<LEDNormalizeResult> result) {
        return this._LEDNormalizeFunc.ExecuteAndWait(300000, result);
    }

    /**
     * When getIsFCMobileEnabled reports false, false is sent whatever value is; for example
     * setVideoState(true) on a locked device still writes false. The check itself may query the
     * device with a 6000 timeout first.
     */
    public void setVideoState(boolean value) {
        boolean enabled = getIsFCMobileEnabled();
        if (enabled) {
            if (value) {
                this._videoStateProp.SetValue(DEFAULT_TIMEOUT, value);
            } else {
                this._videoStateProp.SetValue(DEFAULT_TIMEOUT, value);
            }
        } else {
            this._videoStateProp.SetValue(DEFAULT_TIMEOUT, false);
        }
    }

    /**
     * Queries once while the cache is empty; the Ref is discarded and the answer is read from the
     * property's cache, so false comes back whenever no value was ever stored.
     */
    public boolean getVideoState() {
        final boolean result = false;
        if (!this._videoStateProp.getValueInitialized()) {
            Ref<Boolean> retval = new Ref<>(false);
            if (!this._videoStateProp.GetValue(DEFAULT_TIMEOUT, retval)) {
                this._Logger.Error("Error retrieving Video from Device");
            }
        }

        return this._videoStateProp.getValueInitialized() ? this._videoStateProp.getValue() : result;
    }

    /**
     * Serves the cached speed without touching the device; otherwise the query fills speed
     * directly and its success flag is returned.
     */
    public boolean GetSpeed(Ref<UsbSpeed> speed) {
        boolean result;

        if (this._usbSpeedProp.getValueInitialized()) {
            speed.item = this._usbSpeedProp.getValue();
            result = true;
        } else {
            result = this._usbSpeedProp.GetValue(Integer.MAX_VALUE, speed);
        }

        return result;
    }

    /**
     * Null means not yet known; getSupportsRepeatedCapture fills it from the first query.
     */
    private Boolean _supportsRepeatedCapture;

    /**
     * The first call queries with a 250 timeout and caches whatever the Ref holds afterwards,
     * starting from false; only a null left in the Ref makes the next call query again, and null
     * reads as false.
     */
    public boolean getSupportsRepeatedCapture() {
        if (this._supportsRepeatedCapture == null) {
            Ref<Boolean> value = new Ref<>(false);

            this._supportsRepeatedCaptureProp.GetValue(250, value);

            this._supportsRepeatedCapture = value.item;
        }

        return this._supportsRepeatedCapture != null ? this._supportsRepeatedCapture : false;
    }

    /**
     * Writes with a timeout of 0, unlike most setters here, which pass Integer.MAX_VALUE.
     */
    public void setPanX(int value) {
        this._panXProp.SetValue(0, value);
    }

    /**
     * Falls back to Integer.MIN_VALUE, -2147483648, when the device never supplied a value, so
     * callers can tell a failed read from an offset of 0.
     */
    public int getPanX() {
        if (!this._panXProp.getValueInitialized()) {
            Ref<Integer> pan = new Ref<>(0);
            if (!this._panXProp.GetValue(Integer.MAX_VALUE, pan)) {
                this._Logger.Error("Error retrieving PanX from Device");
            }
        }

        return this._panXProp.getValueInitialized() ? this._panXProp.getValue() : Integer.MIN_VALUE;
    }

    public void setPanY(int value) {
        this._panYProp.SetValue(0, value);
    }

    public int getPanY() {
        if (!this._panYProp.getValueInitialized()) {
            Ref<Integer> pan = new Ref<>(0);
            if (!this._panYProp.GetValue(Integer.MAX_VALUE, pan)) {
                this._Logger.Error("Error retrieving PanY from Device");
            }
        }

        return this._panYProp.getValueInitialized() ? this._panYProp.getValue() : Integer.MIN_VALUE;
    }

    /**
     * Forces a fresh query of both pan axes even when cached; the shared Ref's contents are
     * discarded.
     */
    public void UpdatePanXY() {
        Ref<Integer> pan = new Ref<>(0);
        this._panXProp.GetValue(Integer.MAX_VALUE, pan);
        this._panYProp.GetValue(Integer.MAX_VALUE, pan);
    }

    public void setUMPerPixel(double value) {
        this._UMPerPixelProp.SetValue(Integer.MAX_VALUE, value);
    }

    /**
     * Double.MIN_VALUE is the smallest positive double, about 4.9e-324, not a negative number, so
     * a failed read returns a tiny positive value rather than 0.
     */
    public double getUMPerPixel() {
        if (!this._UMPerPixelProp.getValueInitialized()) {
            Ref<Double> upp = new Ref<>(0.0);
            if (!this._UMPerPixelProp.GetValue(Integer.MAX_VALUE, upp)) {
                this._Logger.Error("Error retrieving UMPerPixel from Device");
            }
        }

        return this._UMPerPixelProp.getValueInitialized() ? this._UMPerPixelProp.getValue() : Double.MIN_VALUE;
    }

    public void setCaptureButtonMode(CaptureButtonMode value) {
        this._captureButtonModeProp.SetValue(Integer.MAX_VALUE, value);
    }

    /**
     * CAPTURE is returned whenever the device never supplied a mode, including after a logged
     * query failure.
     */
    public CaptureButtonMode getCaptureButtonMode() {
        if (!this._captureButtonModeProp.getValueInitialized()) {
            Ref<CaptureButtonMode> capture = new Ref<>();
            if (!this._captureButtonModeProp.GetValue(Integer.MAX_VALUE, capture)) {
                this._Logger.Error("Error retrieving CaptureButtonMode from Device");
            }
        }

        return this._captureButtonModeProp.getValueInitialized() ? this._captureButtonModeProp.getValue() : CaptureButtonMode.CAPTURE;
    }

    public void setStillImageCapture(StillImageCaptureType value) {
        this._stillImageCaptureTypeProp.SetValue(Integer.MAX_VALUE, value);
    }

    public StillImageCaptureType getStillImageCapture() {
        if (!this._stillImageCaptureTypeProp.getValueInitialized()) {
            Ref<StillImageCaptureType> capture = new Ref<>();
            if (!this._stillImageCaptureTypeProp.GetValue(Integer.MAX_VALUE, capture)) {
                this._Logger.Error("Error retrieving StillImageCaptureType from Device");
            }
        }

        return this._stillImageCaptureTypeProp.getValueInitialized() ? this._stillImageCaptureTypeProp.getValue() : StillImageCaptureType.BOTH;
    }

    public void setEnhanceUSBContrast(ImageContrast value) {
        this._enhanceUSBContrastProp.SetValue(Integer.MAX_VALUE, value);
    }

    public ImageContrast getEnhanceUSBContrast() {
        if (!this._enhanceUSBContrastProp.getValueInitialized()) {
            Ref<ImageContrast> contrast = new Ref<>();
            if (!this._enhanceUSBContrastProp.GetValue(Integer.MAX_VALUE, contrast)) {
                this._Logger.Error("Error retrieving ImageContrast from Device");
            }
        }

        return this._enhanceUSBContrastProp.getValueInitialized() ? this._enhanceUSBContrastProp.getValue() : ImageContrast.OFF;
    }

    public void setNTSCFiberKind(String value) {
        this._NTSCFiberKindProp.SetValue(Integer.MAX_VALUE, value);
    }

    /**
     * An empty string marks an unread fiber kind; getFiberKind and getProfileName use the same
     * fallback.
     */
    public String getNTSCFiberKind() {
        if (!this._NTSCFiberKindProp.getValueInitialized()) {
            Ref<String> fiberKind = new Ref<>("");
            if (!this._NTSCFiberKindProp.GetValue(Integer.MAX_VALUE, fiberKind)) {
                this._Logger.Error("Error retrieving NTSCFiberKind from Device");
            }
        }

        return this._NTSCFiberKindProp.getValueInitialized() ? this._NTSCFiberKindProp.getValue() : "";
    }

    public void setNTSCMicronsPerPixel(double value) {
        this._NTSCMicronsPerPixelProp.SetValue(Integer.MAX_VALUE, value);
    }

    /**
     * Same query-once pattern and Double.MIN_VALUE fallback as getUMPerPixel.
     */
    public double getNTSCMicronsPerPixel() {
        if (!this._NTSCMicronsPerPixelProp.getValueInitialized()) {
            Ref<Double> mpp = new Ref<>(0.0);
            if (!this._NTSCMicronsPerPixelProp.GetValue(Integer.MAX_VALUE, mpp)) {
                this._Logger.Error("Error retrieving NTSCMicronsPerPixel from Device");
            }
        }

        return this._NTSCMicronsPerPixelProp.getValueInitialized() ? this._NTSCMicronsPerPixelProp.getValue() : Double.MIN_VALUE;
    }

    public void setNTSCCladdingDiameter(double value) {
        this._NTSCCladdingDiameterProp.SetValue(Integer.MAX_VALUE, value);
    }

    public double getNTSCCladdingDiameter() {
        if (!this._NTSCCladdingDiameterProp.getValueInitialized()) {
            Ref<Double> claddingDiameter = new Ref<>(0.0);
            if (!this._NTSCCladdingDiameterProp.GetValue(Integer.MAX_VALUE, claddingDiameter)) {
                this._Logger.Error("Error retrieving NTSCCladdingDiameter from Device");
            }
        }

        return this._NTSCCladdingDiameterProp.getValueInitialized() ? this._NTSCCladdingDiameterProp.getValue() : Double.MIN_VALUE;
    }

    public void setFiberTracking(FiberTracking value) {
        this._fiberTrackingProp.SetValue(Integer.MAX_VALUE, value);
    }

    public FiberTracking getFiberTracking() {
        if (!this._fiberTrackingProp.getValueInitialized()) {
            Ref<FiberTracking> tracking = new Ref<>();
            if (!this._fiberTrackingProp.GetValue(Integer.MAX_VALUE, tracking)) {
                this._Logger.Error("Error retrieving FiberTracking from Device");
            }
        }

        return this._fiberTrackingProp.getValueInitialized() ? this._fiberTrackingProp.getValue() : FiberTracking.OFF;
    }

    public void setFrameSize(LiveVideoParameters value) {
        this._liveFrameSizeProp.SetValue(Integer.MAX_VALUE, value);
    }

    public LiveVideoParameters getFrameSize() {
        if (!this._liveFrameSizeProp.getValueInitialized()) {
            Ref<LiveVideoParameters> size = new Ref<>();
            if (!this._liveFrameSizeProp.GetValue(Integer.MAX_VALUE, size)) {
                this._Logger.Error("Error retrieving LiveFrameSize from Device");
            }
        }

        return this._liveFrameSizeProp.getValueInitialized() ? this._liveFrameSizeProp.getValue() : LiveVideoParameters.LARGE;
    }

    /**
     * The threshold is read-only from this side; 0 is returned when no value was stored, matching
     * the Ref's starting value.
     */
    public int getGreenThreshold() {
        final int defaultValue = 0;
        if (!this._greenThresholdProp.getValueInitialized()) {
            Ref<Integer> retval = new Ref<>(defaultValue);
            if (!this._greenThresholdProp.GetValue(Integer.MAX_VALUE, retval)) {
                this._Logger.Error("Error retrieving GreenThreshold from Device");
            }
        }

        return this._greenThresholdProp.getValueInitialized() ? this._greenThresholdProp.getValue() : defaultValue;
    }

    public int getYellowThreshold() {
        final int defaultValue = 0;
        if (!this._yellowThresholdProp.getValueInitialized()) {
            Ref<Integer> retval = new Ref<>(defaultValue);
            if (!this._yellowThresholdProp.GetValue(Integer.MAX_VALUE, retval)) {
                this._Logger.Error("Error retrieving YellowThreshold from Device");
            }
        }

        return this._yellowThresholdProp.getValueInitialized() ? this._yellowThresholdProp.getValue() : defaultValue;
    }

    public void setSendFocus(boolean value) {
        this._sendFocusProp.SetValue(Integer.MAX_VALUE, value);
    }

    public boolean getSendFocus() {
        final boolean result = false;
        if (!this._sendFocusProp.getValueInitialized()) {
            Ref<Boolean> retval = new Ref<>(false);
            if (!this._sendFocusProp.GetValue(Integer.MAX_VALUE, retval)) {
                this._Logger.Error("Error retrieving SendFocus from Device");
            }
        }

        return this._sendFocusProp.getValueInitialized() ? this._sendFocusProp.getValue() : result;
    }

    public void setFindCenterOnCapture(boolean value) {
        this._findCenterOnCaptureProp.SetValue(Integer.MAX_VALUE, value);
    }

    public boolean getFindCenterOnCapture() {
        final boolean result = false;
        if (!this._findCenterOnCaptureProp.getValueInitialized()) {
            Ref<Boolean> retval = new Ref<>(false);
            if (!this._findCenterOnCaptureProp.GetValue(Integer.MAX_VALUE, retval)) {
                this._Logger.Error("Error retrieving FindCenterOnCapture from Device");
            }
        }

        return this._findCenterOnCaptureProp.getValueInitialized() ? this._findCenterOnCaptureProp.getValue() : result;
    }

    public void setForceUSBFS(boolean value) {
        this._forceUSBFSProp.SetValue(Integer.MAX_VALUE, value);
    }

    public boolean getForceUSBFS() {
        final boolean result = false;
        if (!this._forceUSBFSProp.getValueInitialized()) {
            Ref<Boolean> retval = new Ref<>(false);
            if (!this._forceUSBFSProp.GetValue(Integer.MAX_VALUE, retval)) {
                this._Logger.Error("Error retrieving ForceUSBFS from Device");
            }
        }

        return this._forceUSBFSProp.getValueInitialized() ? this._forceUSBFSProp.getValue() : result;
    }

    /**
     * Only sends the command; the outcome arrives later through the autofocus started and finished
     * events wired in the constructor.
     */
    public void runAutoFocus() {
        this._autoFocusCmd.Execute();
    }

    public void setMagnification(ZoomLevel value) {
        this._magnificationProp.SetValue(Integer.MAX_VALUE, value);
    }

    /**
     * A failure here is logged as a timeout warning rather than an error, and the fallback is Low.
     */
    public ZoomLevel getMagnification() {
        if (!this._magnificationProp.getValueInitialized()) {
            Ref<ZoomLevel> mag = new Ref<>();
            if (!this._magnificationProp.GetValue(Integer.MAX_VALUE, mag))
                this._Logger
                        .Warn("Timed out retrieving Magnification from Device");
        }

        return this._magnificationProp.getValueInitialized() ? this._magnificationProp.getValue() : ZoomLevel.Low;
    }

    public void setOverlayMode(OverlayMode value) {
        this._overlayModeProp.SetValue(Integer.MAX_VALUE, value);
    }

    public OverlayMode getOverlayMode() {
        if (!this._overlayModeProp.getValueInitialized()) {
            Ref<OverlayMode> overlayMode = new Ref<>();
            if (!this._overlayModeProp.GetValue(Integer.MAX_VALUE, overlayMode)) {
                this._Logger.Warn("Timed out retrieving OverlayMode from Device");
            }
        }

        return this._overlayModeProp.getValueInitialized() ? this._overlayModeProp.getValue() : OverlayMode.None;
    }

    /**
     * Returns -1 when the index was never read; the Ref here starts null, unlike the numeric
     * getters, which seed 0.
     */
    public Integer getCalibrationIndex() {
        if (!this._calibrationIndexProp.getValueInitialized()) {
            Ref<Integer> index = new Ref<>();
            if (!this._calibrationIndexProp.GetValue(Integer.MAX_VALUE, index)) {
                this._Logger.Warn("Timed out retrieving CalibrationIndex from Device");
            }
        }

        return this._calibrationIndexProp.getValueInitialized() ? this._calibrationIndexProp.getValue() : -1;
    }

    public String getProfileName() {
        if (!this._profileNameProp.getValueInitialized()) {
            Ref<String> index = new Ref<>();
            if (!this._profileNameProp.GetValue(Integer.MAX_VALUE, index)) {
                this._Logger.Warn("Timed out retrieving ProfileName from Device");
            }
        }

        return this._profileNameProp.getValueInitialized() ? this._profileNameProp.getValue() : "";
    }

    public void setExposure(double value) {
    }

    public double getExposure() {
        if (!this._exposureProp.getValueInitialized()) {
            Ref<Double> retVal = new Ref<>(0.0);
            if (!this._exposureProp.GetValue(Integer.MAX_VALUE, retVal)) {
                this._Logger.Error("Error retrieving Exposure from Device");
            }
        }

        // Same Double.MIN_VALUE fallback as the other double getters when the exposure was never
        // read.
        return this._exposureProp.getValueInitialized() ? this._exposureProp.getValue() : Double.MIN_VALUE;
    }

    public void setCladdingDiameter(double value) {
        this._claddingDiameterProp.SetValue(Integer.MAX_VALUE, value);
    }

    public double getCladdingDiameter() {
        if (!this._claddingDiameterProp.getValueInitialized()) {
            Ref<Double> diam = new Ref<>(0.0);
            if (!this._claddingDiameterProp.GetValue(Integer.MAX_VALUE, diam)) {
                this._Logger.Error("Error retrieving CladdingDiameter from Device");
            }
        }

        return this._claddingDiameterProp.getValueInitialized() ? this._claddingDiameterProp.getValue() : Double.MIN_VALUE;
    }

    public void setCoreDiameter(double value) {
        this._coreDiameterProp.SetValue(Integer.MAX_VALUE, value);
    }

    public double getCoreDiameter() {
        if (!this._coreDiameterProp.getValueInitialized()) {
            Ref<Double> diam = new Ref<>(0.0);
            if (!this._coreDiameterProp.GetValue(Integer.MAX_VALUE, diam)) {
                this._Logger.Error("Error retrieving CoreDiameter from Device");
            }
        }

        return this._coreDiameterProp.getValueInitialized() ? this._coreDiameterProp.getValue() : Double.MIN_VALUE;
    }

    public void setFiberKind(String value) {
        this._fiberKindProp.SetValue(Integer.MAX_VALUE, value);
    }

    public String getFiberKind() {
        if (!this._fiberKindProp.getValueInitialized()) {
            Ref<String> fiberKind = new Ref<>("");
            if (!this._fiberKindProp.GetValue(Integer.MAX_VALUE, fiberKind)) {
                this._Logger.Error("Error retrieving _FiberKind from Device");
            }
        }

        return this._fiberKindProp.getValueInitialized() ? this._fiberKindProp.getValue() : "";
    }

    public void setFiberCenter(FiberCenter value) {
        this._fiberCenterProp.SetValue(Integer.MAX_VALUE, value);
    }

    /**
     * A new FiberCenter(-1.0, -1.0) is built for each read that finds no value, so callers can
     * test the coordinates against -1.
     */
    public FiberCenter getFiberCenter() {
        if (!this._fiberCenterProp.getValueInitialized()) {
            Ref<FiberCenter> fiberCenter = new Ref<>();
            if (!this._fiberCenterProp.GetValue(Integer.MAX_VALUE, fiberCenter)) {
                this._Logger.Error("Error retrieving _FiberCenter from Device");
            }
        }

        return this._fiberCenterProp.getValueInitialized() ? this._fiberCenterProp.getValue() : new FiberCenter(-1.0, -1.0);
    }

    private boolean _calsLoaded;

    /**
     * Loads lazily on the first call, then returns a new ArrayList copy, so changes to the result
     * do not reach the host's cache.
     */
    public Iterable<Calibration> GetCalibrations(){
        this.loadCalibrations();

        return new ArrayList<Calibration>(this._calibrations);
    }

    /**
     * Sends the load command, then waits up to LoadCalsTimeout for the echo tagged
     * CALIBRATIONS_LOAD_COMPLETE and appends whatever calibrations its reply carries. _calsLoaded
     * is set even when nothing came back, so a load that timed out is not retried for this
     * instance.
     */
    private void loadCalibrations() {
        if (!this._calsLoaded) {
            Ref<Iterable<Calibration>> ref = new Ref<>();

            _loadCalsCmd.Execute();

            this._echoLoadCalibrationsCompleteFunc.ExecuteAndWait(LoadCalsTimeout, ref, "CALIBRATIONS_LOAD_COMPLETE");

            if (ref.item != null) {
                for (Calibration c : ref.item) {
                    this._calibrations.add(c);
                }
            }

            _calsLoaded = true;
        }
    }

    /**
     * Timeout shared by the calibration load and save echoes; being static, it applies to every
     * host.
     */
    private static int LoadCalsTimeout = 5000;

    /**
     * Pushes the full set: sort, save each in order, mark the remaining slots below 10 inactive,
     * then wait for an echo. A List argument is sorted in place, so the caller's own list is
     * reordered. Example: three calibrations send three saves, then inactive marks for slots 3
     * through 9, seven commands; ten or more calibrations mark no slot.
     */
    public boolean SetCalibrations(Iterable<Calibration> calibrations) {
        List<Calibration> list;

        if (calibrations instanceof List) {
            list = (List<Calibration>) calibrations;
        } else {
            list = new ArrayList<>();
            Utils.addAll(list, calibrations);
        }

        // Calibration.SortComparator fixes the order in which the saves go out, and that same
        // order is kept in the cache afterwards.
        Collections.sort(list, Calibration.SortComparator);

        int i = 0;
        for (Calibration c : list) {
            _saveCalibrationCmd.Execute(c);
            i++;
        }

        // i continues from the save count, so slots that just received a calibration are not
        // marked inactive.
        for (; i < 10; i++) {
            _setCalInactiveCmd.Execute(i);
        }

        boolean success = this.Echo("SAVE_CALS_COMPLETE", LoadCalsTimeout);

        // The cache is replaced only when the echo succeeds; on failure it keeps its previous
        // contents.
        if (success) {
            this._calibrations.clear();

            Utils.addAll(this._calibrations, list);
        }

        return success;
    }

    public IEventHandlerEvent ChangesCommitted() {
        return null;
    }

    public void CommitChanges(Iterable<Calibration> savedCals, Iterable<Calibration> deletedCals) {
    }

    /**
     * Sends the index without waiting for any reply.
     */
    public void SelectCalibration(int calIndex) {
        this._selectCalibrationCmd.Execute(calIndex);
    }

    public void Reset() {
        this._resetCmd.Execute();
    }

    public void Capture() {
        this._captureCmd.Execute();
    }

    /**
     * Sends the acknowledgement byte; the constructor's partial-still-image handler does the same
     * automatically for each partial message.
     */
    public void StillImageAck(byte msgType) {
        this._stillImageAck.Execute(msgType);
    }

    /**
     * Re-reads the model and maps three trimmed, case-insensitive model strings to firmware
     * resources; any other model, a failed GetModel or a null reply returns Unknown without
     * updating. The suffixed variant spellings the constructor accepts do not match here.
     */
    public FirmwareResult UpdateFirmware() {
        FirmwareResult result = FirmwareResult.Unknown;

        Ref<String> model = new Ref<>();
        if (this.GetModel(model)) {
            FirmwareData fwd = null;
            if (model.item != null) {
                if (model.item.trim().equalsIgnoreCase("P5000I")) {
                    fwd = FirmwareResources.getDolphin();
                } else if (model.item.trim().equalsIgnoreCase("BUFEO")) {
                    fwd = FirmwareResources.getBufeo();
                } else if (model.item.trim().equalsIgnoreCase("FIBERCHEK")) {
                    fwd = FirmwareResources.getTantor();
                }
            }

            if (fwd != null) {
                result = this.UpdateFirmware(fwd.getData());
            }
        }

        return result;
    }

    /**
     * Disposes only the device interface and skips it when null.
     */
    public void Dispose() {
        if (this._deviceInterface != null) {
            this._deviceInterface.Dispose();
        }
    }

    public String getName() {
        return this._deviceInterface.getName();
    }

    /**
     * Current profile plus the commands still waiting for the device's echo: setProfile fills
     * _profileMap and devInterface_TraceReceivedMessages removes entries from it.
     */
    private InspectionProfile _profile;

    private ArrayList<DolphinCommand> _profileMap;
    /**
     * Static, so one lock is shared by every host instance; it guards _profileMap between the
     * resend loop and the trace handler.
     */
    private static final Object _mapLock = new Object();

    /**
     * Does nothing when the new profile Equals the current one. Otherwise the map is rebuilt and,
     * for a non-null profile, every pending command is resent, 10 ms apart with 750 ms between
     * rounds, until all are echoed or the device disconnects. Example: with three commands and two
     * echoed in round one, round two resends only the third. The caller blocks throughout, then
     * the SET_PROFILE_COMPLETE echo is sent with 2000.
     */
    public void setProfile(InspectionProfile profile) {
        if (this._profile == null || !this._profile.Equals(profile)) {
            this._profile = profile;
            this._profileMap = DolphinMessageProcessor.getDeviceMapCommands(this._profile);

            if (this._profile != null) {
                // Resend the remaining commands until the device has echoed every one of them
                while (!this._profileMap.isEmpty() && _deviceInterface.getIsConnected()) {
                    // An interrupt is only printed and the loop goes on, so interrupting the
                    // thread does not end the resend loop.
                    try {
                        // The lock is held for the whole send pass, so removals made by the trace
                        // handler on another thread wait until the pass ends and the for-each
                        // never sees the list change.
                        synchronized(_mapLock) {
                            for (DolphinCommand entry : this._profileMap) {
                                _AdHocCommand.Execute(entry.toString());
                                Thread.sleep(10);
                            }
                        }
                        Thread.sleep(750);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                this._echoCommand.Execute("SET_PROFILE_COMPLETE", 2000);
            }
        }
    }

    /**
     * Runs the base trace first, then skips video frames and, for byte type codes, the feature
     * map, inspection report and still image categories. Other payloads are decoded as text with
     * the platform default charset; while a profile map exists, a reply of the form key = value
     * removes the first pending command with that key. Example: A = 5 splits into A and 5 and
     * drops the entry keyed A; A = 5 = 6 uses only the first two parts.
     */
    protected void devInterface_TraceReceivedMessages(Object sender, DeviceMessageEventArgs e) {
        super.devInterface_TraceReceivedMessages(sender, e);

        if (e != null && e.getMessage() != null && e.getMessage().getTypeCode() != Byte.valueOf(SCFMessageCategories.VideoFrame)) {
            Object typeCode = e.getMessage().getTypeCode();
            if (typeCode instanceof Byte) {
                final byte tc = (Byte) typeCode;
                switch (tc) {
                    case SCFMessageCategories.FeatureMap:
                    case SCFMessageCategories.InspectionReport:
                    case SCFMessageCategories.StillImage:
                        break;

                    default:
                        String msg = new String(e.getMessage().getData());
                        if (this._profileMap != null) {
                            if (msg.contains(" = ")) {
                                if (msg.contains(" = ")) {
                                    String[] msgArray = msg.split(" = ");
                                    synchronized(_mapLock) {
                                        // This break leaves both the lock block and the switch, so
                                        // a message with no value part is ignored.
                                        if (msgArray.length < 2) break;

                                        DolphinCommand dc = new DolphinCommand(msgArray[0], msgArray[1]);

                                        // The device echoed this setting, so it no longer has to be sent
                                        for (int i = 0; i < this._profileMap.size(); i++) {
                                            // Only the first entry with a matching key is removed
                                            // and values are not compared, so any echoed value
                                            // counts as confirmation.
                                            if (this._profileMap.get(i).key.equals(dc.key)) {
                                                this._profileMap.remove(i);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns the last profile passed to setProfile; it is stored before the device has echoed its
     * commands.
     */
    public InspectionProfile getProfile() {
        return this._profile;
    }

    /**
     * Clears the error code before sending, so getTestErrorCode reads 0 until the test-finished
     * message sets it.
     */
    public void TestFiber() {
        this._testErrorCode = 0;
        this._testFiberCmd.Execute();
    }

    public int getTestErrorCode() {
        return this._testErrorCode;
    }

    /**
     * Unknown until the constructor's model check, and it stays Unknown for unmatched models, the
     * fifth branch or a null reply.
     */
    private DolphinHardwareType _hardwareType;

    public DolphinHardwareType getHardwareType() {
        return _hardwareType;
    }

    /**
     * True only for the hardware type assigned by the constructor's fourth model branch; Unknown
     * and every other type report no autofocus.
     */
    public boolean getSupportsAutoFocus() {
        boolean supportsAutoFocus;

        switch (this._hardwareType){
            case FiberChek: supportsAutoFocus = true; break;
            default: supportsAutoFocus = false; break;
        }

        _Logger.Debug("DolphinDeviceHost.getSupportsAutoFocus = " + supportsAutoFocus);

        return supportsAutoFocus;
    }

    /**
     * Set by enableFCMobile so the next read queries the device instead of trusting the cache;
     * cleared only once such a query succeeds.
     */
    private boolean _refreshFCMobileEnabled;

    /**
     * WIFI connections and the sticky _forceEnabledDevice flag return true at once and set that
     * flag for good. Otherwise the cache is used unless a refresh is pending, in which case the
     * device is queried with 6000. The cast requires a DolphinDevInterface, and this test uses
     * equalsIgnoreCase, whereas _isWifi came from a substring match on the stream's type.
     */
    public boolean getIsFCMobileEnabled() {
        boolean result = false;

        if (!this._forceEnabledDevice && !((DolphinDevInterface)this._deviceInterface).getConnectionType().toString().equalsIgnoreCase("WIFI")) {
            Ref<Boolean> ref = new Ref<>();

            if (this._FCMobileEnabled.getValueInitialized() && this._refreshFCMobileEnabled == false) {
                result = (this._FCMobileEnabled.getValue() != null) ? this._FCMobileEnabled.getValue() : false;
            } else {
                // A false return leaves _refreshFCMobileEnabled set, so the next call queries
                // again, and this call returns false.
                if (this._FCMobileEnabled.GetValue(6000, ref)) {
                    this._refreshFCMobileEnabled = false;

                    if (ref.item != null) result = ref.item;
                }
            }
        } else {
            this._forceEnabledDevice = true;
            result = true;
        }

        return result;
    }

    /**
     * Same cache-or-refresh logic as getIsFCMobileEnabled but without the WIFI and forced
     * shortcut, so it reflects only the device's own answer.
     */
    public boolean getIsFCMobileSettingsActivated() {
        boolean result = false;

        Ref<Boolean> ref = new Ref<>();

        if (this._FCMobileEnabled.getValueInitialized() && this._refreshFCMobileEnabled == false) {
            result = (this._FCMobileEnabled.getValue() != null) ? this._FCMobileEnabled.getValue() : false;
        } else {
            if (this._FCMobileEnabled.GetValue(6000, ref)) {
                this._refreshFCMobileEnabled = false;

                if (ref.item != null) result = ref.item;
            }
        }

        return result;
    }

    /**
     * Marks the cache stale first, so the readback below queries the device rather than returning
     * an old value. It registers a manual-reset handle on the command, sends the code, waits up to
     * 2000, then unregisters the handle after reading the flag back.
     */
    public boolean enableFCMobile(String code) {
        this._refreshFCMobileEnabled = true;

        EventWaitHandle h = new ManualResetEvent(false);

        this._EnableFCMobile.RegisterWaitHandle(h);
        this._EnableFCMobile.Execute(code);
        // The wait result is ignored: after 2000 without a signal the code still proceeds to the
        // readback.
        h.WaitOne(2000);

        boolean unlocked = getIsFCMobileSettingsActivated();

        this._EnableFCMobile.UnregisterWaitHandle(h);

        return unlocked;
    }

    /**
     * Firmware gate: Dolphin below 1.3.0.1077 and Bufeo below 1.3.134.1076 report true without
     * asking the device. Example: a Bufeo on 1.3.134.1000 returns true, while on 1.3.134.1080 it
     * falls through to the property. Other hardware types always use the property.
     */
    public boolean getIsPassFailEnabled() {
        // Older Dolphin and Bufeo firmware always has PassFail enabled
        switch (this._hardwareType){
            case Dolphin:
                // _FirmwareVersion comes from the base host; Version.lessThan compares its value
                // against the fixed threshold.
                if(Version.lessThan(this._FirmwareVersion.getValue(), new Version(1, 3, 0, 1077))){
                    return true;
                }
                break;
            case Bufeo:
                if(Version.lessThan(this._FirmwareVersion.getValue(), new Version(1, 3, 134, 1076))){
                    return true;
                }
                break;
        }

        boolean result;
        if (!this._PassFailEnabled.getValueInitialized()) {
            Ref<Boolean> enabled = new Ref<>();

            // Queries with Integer.MAX_VALUE as timeout; the success flag is not checked and a
            // null reply counts as false.
            this._PassFailEnabled.GetValue(Integer.MAX_VALUE, enabled);
            result = enabled.item == null ? false : enabled.item;
        } else {
            result = this._PassFailEnabled.getValue();
        }

        return result;
    }

    /**
     * Same firmware gate, but the answer goes into the Ref and the success flag is returned; the
     * gated case fills true and returns true without a device query.
     */
    public boolean GetPassFailEnabled(Ref<Boolean> enabled) {
        // Older Dolphin and Bufeo firmware always has PassFail enabled
        switch (this._hardwareType){
            case Dolphin:
                if(Version.lessThan(this._FirmwareVersion.getValue(), new Version(1, 3, 0, 1077))){
                    enabled.item = true;
                    return true;
                }
                break;
            case Bufeo:
                if(Version.lessThan(this._FirmwareVersion.getValue(), new Version(1, 3, 134, 1076))){
                    enabled.item = true;
                    return true;
                }
                break;
            default:break;

        }

        return  this._PassFailEnabled.GetValue(Integer.MAX_VALUE, enabled);
    }

    /**
     * Gated old firmware returns false at once without sending the code, even though
     * getIsPassFailEnabled reports true for it. Otherwise it sends the code, waits up to 2000 on
     * the registered handle and reads the flag back; unlike enableFCMobile no refresh is forced,
     * so an already cached value is returned.
     */
    public boolean enablePassFail(String code) {
        boolean unlocked = false;

        // Older Dolphin and Bufeo firmware cannot be unlocked
        switch (this._hardwareType){
            case Dolphin:
                if(Version.lessThan(this._FirmwareVersion.getValue(), new Version(1, 3, 0, 1077))){
                    return unlocked;
                }
                break;
            case Bufeo:
                if(Version.lessThan(this._FirmwareVersion.getValue(), new Version(1, 3, 134, 1076))){
                    return unlocked;
                }
                break;
        }

        EventWaitHandle h = new ManualResetEvent(false);

        this._EnablePassFail.RegisterWaitHandle(h);
        this._EnablePassFail.Execute(code);
        h.WaitOne(2000);

        unlocked = getIsPassFailEnabled();

        this._EnablePassFail.UnregisterWaitHandle(h);

        return unlocked;
    }

    /**
     * Same firmware gate and query-once logic as getIsPassFailEnabled, applied to the digital
     * video flag.
     */
    public boolean getIsDigitalVideoEnabled() {
        // Older Dolphin and Bufeo firmware always has DigitalVideo enabled
        switch (this._hardwareType){
            case Dolphin:
                if(Version.lessThan(this._FirmwareVersion.getValue(), new Version(1, 3, 0, 1077))){
                    return true;
                }
                break;
            case Bufeo:
                if(Version.lessThan(this._FirmwareVersion.getValue(), new Version(1, 3, 134, 1076))){
                    return true;
                }
                break;
        }

        boolean result;
        if (!this._DigitalVideoEnabled.getValueInitialized()) {
            Ref<Boolean> enabled = new Ref<>();

            this._DigitalVideoEnabled.GetValue(Integer.MAX_VALUE, enabled);
            result = enabled.item == null ? false : enabled.item;
        } else {
            result = this._DigitalVideoEnabled.getValue();
        }

        return result;
    }

    /**
     * Mirrors GetPassFailEnabled: gated firmware fills true without a query, others return the
     * property query's success flag.
     */
    public boolean GetDigitalVideoEnabled(Ref<Boolean> enabled) {
        // Older Dolphin and Bufeo firmware always has DigitalVideo enabled
        switch (this._hardwareType){
            case Dolphin:
                if(Version.lessThan(this._FirmwareVersion.getValue(), new Version(1, 3, 0, 1077))){
                    enabled.item = true;
                    return true;
                }
                break;
            case Bufeo:
                if(Version.lessThan(this._FirmwareVersion.getValue(), new Version(1, 3, 134, 1076))){
                    enabled.item = true;
                    return true;
                }
                break;
            default:break;

        }

        return  this._DigitalVideoEnabled.GetValue(Integer.MAX_VALUE, enabled);
    }

    /**
     * Mirrors enablePassFail: gated firmware returns false without sending, others send the code,
     * wait up to 2000 and read the cached or queried flag back.
     */
    public boolean enableDigitalVideo(String code) {
        boolean unlocked = false;

        // Older Dolphin and Bufeo firmware cannot be unlocked
        switch (this._hardwareType){
            case Dolphin:
                if(Version.lessThan(this._FirmwareVersion.getValue(), new Version(1, 3, 0, 1077))){
                    return unlocked;
                }
                break;
            case Bufeo:
                if(Version.lessThan(this._FirmwareVersion.getValue(), new Version(1, 3, 134, 1076))){
                    return unlocked;
                }
                break;
        }

        EventWaitHandle h = new ManualResetEvent(false);

        this._EnableDigitalVideo.RegisterWaitHandle(h);
        this._EnableDigitalVideo.Execute(code);
        h.WaitOne(2000);

        unlocked = getIsDigitalVideoEnabled();

        this._EnableDigitalVideo.UnregisterWaitHandle(h);

        return unlocked;
    }

    /**
     * Writes with a timeout of 0, like the pan setters.
     */
    public void setMinAnalysisDiameter(double value) {
        this._minAnalysisDiameter.SetValue(0, value);
    }

    /**
     * Reflects the constructor's substring test on the stream's connection type, not the
     * equalsIgnoreCase test inside getIsFCMobileEnabled.
     */
    public boolean isWifi() {
        return this._isWifi;
    }

    /**
     * Each property holds a cached value that the getters check through getValueInitialized before
     * deciding to query.
     */
    private DeviceProperty<Boolean> _videoStateProp;
    private DeviceProperty<Boolean> _idleStateProp;
    private DeviceProperty<Double> _exposureProp;
    private DeviceProperty<ZoomLevel> _magnificationProp;
    private DeviceProperty<OverlayMode> _overlayModeProp;
    private DeviceProperty<Integer> _calibrationIndexProp;
    private DeviceProperty<String> _profileNameProp;
    private DeviceProperty<FiberTracking> _fiberTrackingProp;
    private DeviceProperty<Boolean> _forceUSBFSProp;
    private DeviceProperty<LiveVideoParameters> _liveFrameSizeProp;
    private DeviceProperty<Double> _NTSCCladdingDiameterProp;
    private DeviceProperty<String> _NTSCFiberKindProp;
    private DeviceProperty<Double> _NTSCMicronsPerPixelProp;
    private DeviceProperty<ImageContrast> _enhanceUSBContrastProp;
    private ReadOnlyDeviceProperty<UsbSpeed> _usbSpeedProp;
    private ReadOnlyDeviceProperty<Boolean> _supportsRepeatedCaptureProp;
    private DeviceProperty<Boolean> _findCenterOnCaptureProp;
    private DeviceProperty<Boolean> _sendFocusProp;
    private DeviceProperty<StillImageCaptureType> _stillImageCaptureTypeProp;
    private DeviceProperty<CaptureButtonMode> _captureButtonModeProp;
    private DeviceProperty<Integer> _panXProp;
    private DeviceProperty<Integer> _panYProp;
    private DeviceProperty<Double> _UMPerPixelProp;
    private DeviceProperty<Double> _claddingDiameterProp;
    private DeviceProperty<Double> _coreDiameterProp;
    private DeviceProperty<String> _fiberKindProp;
    private DeviceProperty<FiberCenter> _fiberCenterProp;
    private DeviceCommandT<InspectionProfile> _setProfileCmd;
    private ReadOnlyDeviceProperty<Boolean> _PassFailEnabled;
    private ReadOnlyDeviceProperty<Boolean> _FCMobileEnabled;
    private ReadOnlyDeviceProperty<Boolean> _DigitalVideoEnabled;
    private DeviceProperty<Double> _minAnalysisDiameter;
    private DeviceCommandT<Calibration> _saveCalibrationCmd;
    private DeviceCommandT<Integer> _setCalInactiveCmd;
    private ReadOnlyDeviceProperty<Integer> _greenThresholdProp;
    private ReadOnlyDeviceProperty<Integer> _yellowThresholdProp;
    private DeviceCommand _resetCmd;
    private DeviceCommand _autoFocusCmd;
    private DeviceCommand _captureCmd;
    private DeviceCommandT<Byte> _stillImageAck;
    private DeviceCommand _loadCalsCmd;
    private DeviceCommandT<Integer> _selectCalibrationCmd;
    private DeviceFunctionT<LEDNormalizeResult> _LEDNormalizeFunc;
    private DeviceCommand _testFiberCmd;
    private DeviceFunctionTP<Iterable<Calibration>, String> _echoLoadCalibrationsCompleteFunc;
    private DeviceFunctionTP<Boolean, String> _echoSaveCalibrationCompleteFunc;
    private DeviceFunctionTP<Boolean, String> _markCalibrationInactiveCmd;
    private DeviceCommandT<String> _updateCalibrationParameterCmd;
    private DeviceCommandT<String> _EnablePassFail;
    private DeviceCommandT<String> _EnableFCMobile;
    private DeviceCommandT<String> _EnableDigitalVideo;

    /**
     * Inbound message sources; each is registered in the constructor with a MessageReceived
     * handler that forwards to a public event or, for partial still images, sends an
     * acknowledgement.
     */
    private DeviceEvent<VideoImage> _newVideoFrameDeviceEvent;
    private DeviceEvent<Byte> _captureButtonPressedDeviceEvent;
    private DeviceEvent<Byte> _magButtonPressedDeviceEvent;
    private DeviceEvent<VideoImage> _newStillImageDeviceEvent;
    private DeviceEvent<Byte> _partialStillImageDeviceEvent;
    private DeviceEvent<VideoImage> _featureMapReceivedDeviceEvent;
    private DeviceEvent<String> _inspectionResultReceivedDeviceEvent;
    private DeviceEvent<Character> _testStartedDeviceEvent;
    private DeviceEvent<Character> _captureStartedDeviceEvent;
    private DeviceEvent<ImportedImagePackage> _testFinishedDeviceEvent;
    /**
     * Declared raw, while the constructor attaches an IActionT<Character> handler;
     * _autoFocusStartedDeviceEvent is declared the same way.
     */
    private DeviceEvent _saveStartedDeviceEvent;
    private DeviceEvent<AutoFocusResultCode> _saveFinishedDeviceEvent;
    private DeviceEvent _autoFocusStartedDeviceEvent;
    private DeviceEvent<AutoFocusResultCode> _autoFocusFinishedDeviceEvent;
}
