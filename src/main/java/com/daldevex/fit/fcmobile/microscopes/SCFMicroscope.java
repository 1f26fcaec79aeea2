package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.dotnet.ActionDelegate;
import com.daldevex.fit.dotnet.ActionTDelegate;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IActionEvent;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IActionTEvent;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.ManualResetEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.dotnetcommons.NullableBooleanEqualityComparer;
import com.daldevex.fit.fcmobile.application.Bootstrapper;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.orca.OrcaXMLSupport;
import com.daldevex.fit.fcmobile.application.settings.UserInfo;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.graphix.FiberCircle;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.inspection.ErrorCode;
import com.daldevex.fit.fcmobile.inspection.EvaluationResult;
import com.daldevex.fit.fcmobile.inspection.RawInspectionResult;
import com.daldevex.fit.fcmobile.inspection.SingleInspectionResult;
import com.daldevex.fit.fcmobile.profiles.FiberType;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.AutoFocusResultCode;
import com.daldevex.fit.smartclassfiber.CaptureButtonMode;
import com.daldevex.fit.smartclassfiber.DolphinDevInterface;
import com.daldevex.fit.smartclassfiber.DolphinDeviceHost;
import com.daldevex.fit.smartclassfiber.FiberTracking;
import com.daldevex.fit.smartclassfiber.FirmwareResources;
import com.daldevex.fit.smartclassfiber.FirmwareResult;
import com.daldevex.fit.smartclassfiber.ImageContrast;
import com.daldevex.fit.smartclassfiber.ImportedImagePackage;
import com.daldevex.fit.smartclassfiber.LiveVideoParameters;
import com.daldevex.fit.smartclassfiber.OverlayMode;
import com.daldevex.fit.smartclassfiber.StillImageCaptureType;
import com.daldevex.fit.smartclassfiber.VideoImage;
import com.daldevex.fit.smartclassfiber.VideoImageEventArgs;
import com.daldevex.fit.smartclassfiber.ZoomLevel;
import com.daldevex.fit.usbpowermeter.OPMRecord;

import java.util.Date;

import org.apache.commons.configuration.XMLConfiguration;

/**
 * Represents a connected microscope or gemini device (all microscope-like devices
 * will be referred to as microscopes for convenience-- this is somewhat fuzzy)
 * 
 *
 */
public class SCFMicroscope implements IMicroscope
{
    /// <summary>
    /// The last cached inspection result.
    /// </summary>
    private CombinedInspectionResult _lastInspectionResult;

    /// <summary>
    /// wait event that gets set when an inspection is completed.
    /// </summary>
    private ManualResetEvent _testFinishedWaitEvent;

    /// <summary>
    /// Most recent live video frame.
    /// </summary>
    private VideoFrameData _lastLiveFrame;

    /// <summary>
    /// Most recent still image.
    /// </summary>
    private VideoImage _lastStillImage;
    
    /// <summary>
    /// Microscope type
    /// </summary>
    private MicroscopeType _micType = MicroscopeType.FBPi;

    /// <summary>
    /// True if this microscope needs to be initialized (using InitializeIfNeeded) when video is
    /// started and only after the microscope is unlocked.
    /// </summary>
    private boolean _needsInitialization = true;

    /// <summary>
    /// True if the microscope is connected.
    /// </summary>
    private boolean _isConnected = true;

    /// <summary>
    /// Handles property change notifications for observable properties.
    /// </summary>
    private IActionT<String> _obsPropChangeHandler = new IActionT<String>() {

	// Every observable property reports through here, so the calibration and auto-center side
	// effects in onPropertyChanged run before listeners are notified.
	@Override
	public void Invoke(String item) {
    	onPropertyChanged(item);	
	}

    };

    /**
     * Use to change the application status.
     */
    private IApplicationStatus _appStatus;

    private DolphinDeviceHost _deviceHost;
    
    private ILogger Logger;

    /**
     * constructor
     * @param deviceHost the device host.
     * @param appStatus the application status.
     * @param loggerFactory the logger factory.
     */
    public SCFMicroscope(DolphinDeviceHost deviceHost, IApplicationStatus appStatus, ILoggerFactory loggerFactory)
    {
        _appStatus = appStatus;
        Logger = loggerFactory.CreateLogger(this);
        Logger.Debug("Begin constructing SCFMicroscope...");

        // Instantiate event implementations. These serve to translate events from the device into
        // events from this microscope.
    	_propChangeEvent = new PropertyChangedEvent();
        // The events are created before the device handlers are attached, because those handlers
        // forward straight into them.
        _newVideoFrameEvent = new ActionTDelegate<VideoFrameData>();
        _buttonEvent = new ButtonEvent();
        _testStartedEvent = new ActionTDelegate<Character>();
        _captureStartedEvent = new ActionTDelegate<Character>();
        _testFinishedEvent = new ActionTDelegate<CombinedInspectionResult>();
        _liveVideoModeChanged = new ActionTDelegate<Boolean>();
        _autoFocusStartedEvent = new ActionDelegate();
        _autoFocusFinishedEvent = new ActionTDelegate<AutoFocusResultCode>();

        // Instantiate observable properties
        Class booleanClass = Boolean.class;
        ILogger propLogger = loggerFactory.CreateLogger("SCFMicroscope.Property");
        // The properties must exist before the device handlers and the setValue calls below,
        // because onPropertyChanged reads calibration, magnification and live video state.
        _isLiveVideoProp = new ObservableProperty<Boolean>(this, "IsLiveVideo", booleanClass, _obsPropChangeHandler, propLogger);
        _displayNameProp = new ObservableProperty<String>(this, "DisplayName", String.class, _obsPropChangeHandler, propLogger);
        _magnification = new ObservableProperty<MagnificationType>(this, "Magnification", MagnificationType.class, _obsPropChangeHandler, propLogger);
        _overlayMode = new ObservableProperty<OverlayMode>(this, "OverlayMode", OverlayMode.class, _obsPropChangeHandler, propLogger);
        _calibrationIndex = new ObservableProperty<Integer>(this, "SelectCalibration", Integer.class, _obsPropChangeHandler, propLogger);
        _calibrationProp = new ObservableProperty<Calibration>(this, "Calibration", Calibration.class, _obsPropChangeHandler, propLogger);
        _profileName = new ObservableProperty<String>(this, "ProfileName", String.class, _obsPropChangeHandler, propLogger);
        // The comparer lets null be stored and compared, because the actual value is tri-state:
        // on, off or not applicable.
        _actualAutoCenterOnProp = new ObservableProperty<Boolean>(this, "ActualIsAutoCenterOn", _obsPropChangeHandler, new NullableBooleanEqualityComparer(), propLogger);
        // The value starts as not applicable until UpdateActualAutoCenter has seen calibration,
        // magnification and video state.
        _actualAutoCenterOnProp.setValue(null);
        _userAutoCenterOnProp = new ObservableProperty<Boolean>(this, "IsAutoCenterOn", Boolean.class, _obsPropChangeHandler, propLogger, true);

        // Initialize private member variables.
        _deviceHost = deviceHost;

        // Hook up to device events.
        _deviceHost.NewVideoFrame().AddHandler(new IEventHandlerT<VideoImageEventArgs>() {
        	public void Invoke(Object sender, VideoImageEventArgs e) {
                OnVideoFrameReceived(sender, e);
            }
        });

        _deviceHost.LiveVideoModeChanged().AddHandler(new IEventHandler() {
        	public void Invoke(Object sender, EventArgs args) {
                OnDeviceLiveVideoChanged();
            }
        });

        _deviceHost.MagnificationChanged().AddHandler(new IEventHandler() {
        	public void Invoke(Object sender, EventArgs args) {
                OnDeviceMagChanged();
            }
        });

        _deviceHost.OverlayModeChanged().AddHandler(new IEventHandler() {
        	public void Invoke(Object sender, EventArgs args) {
                OnDeviceOverlayModeChanged();
            }
        });

        _deviceHost.CalibrationIndexChanged().AddHandler(new IEventHandler() {
        	public void Invoke(Object sender, EventArgs args) {
                OnDeviceCalibrationIndexChanged();
            }
        });

        _deviceHost.ProfileNameChanged().AddHandler(new IEventHandler() {
        	public void Invoke(Object sender, EventArgs args) {
                OnDeviceProfileNameChanged();
            }
        });

        _deviceHost.CaptureButtonPressed().AddHandler(new IEventHandler() {
        	public void Invoke(Object sender, EventArgs args) {
                OnCaptureButtonPressed();
            }
        });

        _deviceHost.MagnificationButtonPressed().AddHandler(new IEventHandler() {
        	public void Invoke(Object sender, EventArgs args) {
                OnMagnificationButtonPressed();
            }
        });

        _deviceHost.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
        	public void Invoke(Object sender, PropertyChangedEventArgs args) {
                OnDevicePropertyChanged(args.getPropertyName());
            }
        });

        _deviceHost.NewStillImage().AddHandler(new IEventHandlerT<VideoImageEventArgs>() {
        	public void Invoke(Object sender, VideoImageEventArgs args) {
        	    Logger.Debug("SCFMicroscope._deviceHost.NewStillImage():");
                OnNewStillImage(args.getImage());
            }
        });

        _deviceHost.TestStartedMsgReceived().AddHandler(new IEventHandlerT<EventArgsT<Character>>() {
        	public void Invoke(Object sender, EventArgsT<Character> args) {
        	    Logger.Debug("SCFMicroscope._deviceHost.TestStartedMsgReceived():");
        	    deviceHost_TestStartedMsgReceived(sender, args.getValue());
            }
        });

        _deviceHost.CaptureStartedMsgReceived().AddHandler(new IEventHandlerT<EventArgsT<Character>>() {
        	public void Invoke(Object sender, EventArgsT<Character> args) {	
        	    Logger.Debug("SCFMicroscope._deviceHost.CaptureStartedMsgReceived():");
        	    deviceHost_CaptureStartedMsgReceived(sender, args.getValue());
            }
        });

        _deviceHost.TestFinishedMsgReceived().AddHandler(new IEventHandlerT<EventArgsT<ImportedImagePackage>>() {
        	public void Invoke(Object sender, EventArgsT<ImportedImagePackage> args) {
        	    Logger.Debug("SCFMicroscope._deviceHost.TestFinishedMsgReceived():");
        	    deviceHost_TestFinishedMsgReceived(sender, args.getValue());
            }
        });
        // Each microscope built on a host adds one handler here. A count above one means more than
        // one microscope receives every test result from this host.
        Logger.Debug("SCFMicroscope._deviceHost.TestFinishedMsgReceived().AddHandler: getHandlerCount = " + _deviceHost.TestFinishedMsgReceived().getHandlerCount());

        _deviceHost.SaveStartedMsgReceived().AddHandler(new IEventHandlerT<EventArgsT<Character>>() {
        	public void Invoke(Object sender, EventArgsT<Character> args) {
        	    Logger.Debug("SCFMicroscope._deviceHost.SaveStartedMsgReceived():");
        	    deviceHost_SaveStartedMsgReceived(sender, args.getValue());
            }
        });

        _deviceHost.SaveFinishedMsgReceived().AddHandler(new IEventHandlerT<AutoFocusEventArgs>() {
        	public void Invoke(Object sender, AutoFocusEventArgs args) {
        	    Logger.Debug("SCFMicroscope._deviceHost.SaveFinishedMsgReceived():");
        	    deviceHost_SaveFinishedMsgReceived(sender, args.getResultCode().toInteger());
            }
        });

        _deviceHost.AutoFocusStartedMsgReceived().AddHandler(new IEventHandlerT<EventArgsT<Character>>() {
        	public void Invoke(Object sender, EventArgsT<Character> args) {
        	    Logger.Debug("SCFMicroscope._deviceHost.AutoFocusStartedMsgReceived():");
        	    deviceHost_AutoFocusStartedMsgReceived(sender, args.getValue());
            }
        });

        _deviceHost.AutoFocusFinishedMsgReceived().AddHandler(new IEventHandlerT<AutoFocusEventArgs>() {
        	public void Invoke(Object sender, AutoFocusEventArgs args) {
        	    Logger.Debug("SCFMicroscope._deviceHost.AutoFocusFinishedMsgReceived():");
        	    deviceHost_AutoFocusFinishedMsgReceived(sender, args.getResultCode().toInteger());
            }
        });

        // Get serial number from device
        Ref<String> _serialRef = new Ref<String>();
        // The serial is read once. getSerialNumber returns this cached value and never asks the
        // device again, and it stays null if the host leaves the Ref empty.
        _deviceHost.GetSerialNumber(_serialRef);
        _serialNumber = _serialRef.item;

        // Get the model.
        Ref<String> _modelRef = new Ref<String>();
        // The model is normalized to trimmed upper case and stays null if the host supplies none.
        // getHardware instead returns the model exactly as read.
        _deviceHost.GetModel(_modelRef);
        if (_modelRef.item != null)
        	_model = _modelRef.item.trim().toUpperCase();        

        // For now, assume that the microscope type is FBPi
        _micType = MicroscopeType.FBPi;            

	    // Microscope full and short names depend on the device interface type.
		if (DolphinDevInterface.class.isAssignableFrom(deviceHost.getDeviceInterfaceType()))
		{
			// Dolphin interfaces use a fixed full name with the model info as the short name.
			_fullName = "Digital FBP Model 2000";
			_shortName = deviceHost.getModelInfo();
		}
		else
		{
			// Other interfaces get a " (PCM)" suffix, for example "ABC" becomes "ABC (PCM)", and
			// the full name equals the short name.
			_shortName = deviceHost.getModelInfo() + " (PCM)";
			_fullName = _shortName;
		}
	
        // For now, just set the display name to the short name.
        _displayNameProp.setValue(_shortName);

        Logger.Debug("End constructing SCFMicroscope");
    }

    /**
     * Sets _shortName from the device model info, based on the device interface type.
     * @return title.
     */
    private String updateShortName() {
    	
    	// This repeats the constructor's short name rule but leaves _fullName unchanged.
    	String fullTitle;

		// Microscope short name.
		if (DolphinDevInterface.class.isAssignableFrom(_deviceHost.getDeviceInterfaceType()))
		{
			fullTitle = _deviceHost.getModelInfo();
		}
		else
		{
			fullTitle = _deviceHost.getModelInfo() + " (PCM)";
		}

	    _shortName = fullTitle;
    	return _shortName;
    }
    
	
// #region IMicroscope impl

	//Gets or Sets display name
	private ObservableProperty<String> _displayNameProp;
    public String getDisplayName() { return _displayNameProp.getValue(); }
    public void setDisplayName(String value) { _displayNameProp.setValue(value); }

    //Gets status of microscope device host connection
    public boolean getIsUnresponsive() { return _deviceHost.getIsUnresponsive(); }

	//Property has changed handler
    private PropertyChangedEvent _propChangeEvent ;
    public IPropertyChangedEvent PropertyChanged(){ return _propChangeEvent ; }

	//Device name. Returns the COM port of the device
    public String getName() { return _deviceHost.getComPort(); }
	
	//udpates for live video state
	private ObservableProperty<Boolean> _isLiveVideoProp;
    /**
     * Unboxing requires the property to hold a non-null value.
     */
    public boolean getIsLiveVideo() { return _isLiveVideoProp.getValue(); }

    //Sets video state to true
    public void StartVideo() {
    	
    	//If device of this microscope is going to connect
        if(_isConnected) {
            // This restarts only the stream when the app already considers video live but the
            // firmware has stopped. In every other case, including both being on, the full setup
            // below runs.
            if (_isLiveVideoProp.getValue() && !_deviceHost.getVideoState()) {
                // Start stream if video state in firmware is not true
                _deviceHost.setVideoState(true);
            }
            else {
                // Make sure device is unlocked and initialized, and start video.
                InitializeIfNeeded();

                //If device is not unlocked, unlock the device
                if (!_deviceHost.getIsUnlocked()) {
                	//Tries to unlock the device
                    _deviceHost.TryUnlock();
                    
                    // InitializeIfNeeded already tried to unlock once. This second pass covers a
                    // device that unlocks only on the explicit TryUnlock above, and it does
                    // nothing once initialization has succeeded.
                    InitializeIfNeeded();
                }

                //Sync magnification with the device
                _magnification.setValue(_deviceHost.getMagnification() == ZoomLevel.High ? MagnificationType.High : MagnificationType.Low);

                // Set default use of compression (FIB).
                _deviceHost.SendAdHocCommand("USECOMPRESSION FIB");
           
                // The enumeration timeout command is sent only to Wi-Fi devices.
                if (_deviceHost.isWifi()) {

                    // Disable wifi usb enumeration timeout.
                    _deviceHost.SendAdHocCommand("USBENUM TIMEOUT 0");
                }

                // Start video to microscope
                _deviceHost.setVideoState(true);

                // At this point _isLiveVideoProp may still be false, because it only changes when
                // the device raises LiveVideoModeChanged. That event updates IsLiveVideo, which
                // runs UpdateActualAutoCenter again with the new state.
                UpdateActualAutoCenter();
            }
        }          	
    }
    
    //Stops streaming
    public void StopVideo() {

        // Stop video only if video state in firmware is set to true.
        if (_deviceHost.getVideoState())
        {
            // The live flag itself changes only when the device reports the new state.
            _deviceHost.setVideoState(false);
        }
    }

    //Grabs new video frame
    private ActionTDelegate<VideoFrameData> _newVideoFrameEvent;
    public IActionTEvent<VideoFrameData> NewVideoFrame() 
    { 
    	return _newVideoFrameEvent; 
    }

    //Start Test Event
    private ActionTDelegate<Character> _testStartedEvent;
    public IActionTEvent<Character> TestStartedEvent()
    {
    	Logger.Debug("SCFMicroscope.TestStartedEvent:");
    	return _testStartedEvent;
    }

    //Start Capture Event
    private ActionTDelegate<Character> _captureStartedEvent;
    public IActionTEvent<Character> CaptureStartedEvent()
    {
    	Logger.Debug("SCFMicroscope.CaptureStartedEvent:");
    	return _captureStartedEvent;
    }

    //Tests and determines result as either pass or fail
    private ActionTDelegate<CombinedInspectionResult> _testFinishedEvent;
    public IActionTEvent<CombinedInspectionResult> TestFinishedEvent() 
    { 
        Logger.Debug("SCFMicroscope.TestFinishedEvent:");
    	return _testFinishedEvent; 
    }
    
    //When live video is changed
    private ActionTDelegate<Boolean> _liveVideoModeChanged;    
    public IActionTEvent<Boolean> LiveVideoModeChanged() 
    { 
        Logger.Debug("SCFMicroscope.LiveVideoModeChanged:");
        return _liveVideoModeChanged; 
    }

    private ActionDelegate _autoFocusStartedEvent;
    public IActionEvent AutoFocusStarted() 
    { 
    	return _autoFocusStartedEvent; 
    }

    private ActionTDelegate<AutoFocusResultCode> _autoFocusFinishedEvent;
    public IActionTEvent<AutoFocusResultCode> AutoFocusFinished() 
    {
    	return _autoFocusFinishedEvent; 
    }

    /**
     * Runs auto focus on the device.
     */
    @Override
    public void runAutoFocus()
    {
        // This delegates to the host. RunAutoFocus, which differs only in letter case, does
        // nothing.
        _deviceHost.runAutoFocus();
    }
              
    /// <summary>
    /// Gets and sets the magnification.
    /// </summary>
    private ObservableProperty<MagnificationType> _magnification;
    public MagnificationType getMagnification() { return _magnification.getValue(); }
    public void setMagnification(MagnificationType value)
    {
        // The local property is not set here. It follows when the device raises
        // MagnificationChanged. A null value throws in the switch.
        switch (value)
        {
            case Low: _deviceHost.setMagnification(ZoomLevel.Low); break;
            case High: _deviceHost.setMagnification(ZoomLevel.High); break;
        }
    }

    /// <summary>
    /// Gets and sets the current overlay mode.
    /// </summary>
    private ObservableProperty<OverlayMode> _overlayMode;
    public OverlayMode getOverlayMode() { return _overlayMode.getValue(); }
    public void setOverlayMode(OverlayMode value)
    {
        // Every mode goes straight to the device. The local property follows through
        // OnDeviceOverlayModeChanged, and a null value throws in the switch.
        switch (value)
        {
            case None:
                _deviceHost.setOverlayMode(value);
                break;
            default:
            	_deviceHost.setOverlayMode(value);
                break;
        }
    }

    private ObservableProperty<Integer> _calibrationIndex;
    public Integer getCalibrationIndex() { return _calibrationIndex.getValue(); }

    private ObservableProperty<String> _profileName;
    public String getProfileName() { return _profileName.getValue(); }

    /// <summary>
    /// Gets and sets horizontal pan position.
    /// </summary>
    public int getPanX() { return _deviceHost.getPanX(); }
    public void setPanX(int value) { _deviceHost.setPanX(value); }

    /// <summary>
    /// Gets and sets vertical pan position.
    /// </summary>
    public int getPanY() { return _deviceHost.getPanY(); }
    public void setPanY(int value) { _deviceHost.setPanY(value); }

    /**
     * Not supported; does nothing.
     */
    @Override
    public void MoveFocusMotor(int delta) {}

    /// <summary>
    /// The focus value of the most recent live video frame.
    /// </summary>
    private int _focus;
    /**
     * This is the raw focus from the last accepted frame, on the 0 to 255 scale that
     * GetFocusRegion assumes, widened to double.
     */
    public double getFocusQuality() { return _focus; }

    private int _focusHW;
    public double getFocusQualityMax() { return _focusHW; }

    /// <summary>
    /// Gets current focus region.  
    /// </summary>
    private FocusRegion _focusRegion;
    public FocusRegion getFocusRegion() { return _focusRegion; }

    /// <summary>
    /// Return the full product name for the microscope.
    /// </summary>
    private String _fullName;
    public String getFullName() { return _fullName; }

    /// <summary>
    /// Gets the short name for the microscope.
    /// </summary>
    private String _shortName;
    /**
     * The constructor normally sets the name; this path asks the host only if it is still null.
     */
    public String getShortName()                    
    { 
    	//Generates shortname if one doesn't exist
    	if (_shortName == null)
    	    updateShortName();
    	return _shortName;
    }
    
    /// <summary>
    /// Serial number of the microscope.
    /// </summary>
    private String _serialNumber;
    public String getSerialNumber() { return _serialNumber; }

    /// <summary>
    /// Microscope model (SCF, BUFEO, etc.)
    /// </summary>
    private String _model;
    public String getModel() { return _model; }
    
    /// <summary>
    /// FBP type (FCS2, FBPi, etc.)
    /// </summary>
    public MicroscopeType getMicroscopeType() { return _micType; }

    /// <summary>
    /// Gets and sets the tip calibration.
    /// </summary>
    private ObservableProperty<Calibration> _calibrationProp;
    public Calibration getCalibration() { return _calibrationProp.getValue(); }
    public void setCalibration(Calibration value)   
    { 
    	_calibrationProp.setValue(value);
    }
    
    /// <summary>
    /// Event raised whenever a button is pressed on the microscope.
    /// </summary>
    private ButtonEvent _buttonEvent;
    public IButtonEvent ButtonPressed() 
    { 
    	return _buttonEvent;
    }
    
    private ObservableProperty<Boolean> _actualAutoCenterOnProp;
    /**
     * Null means auto-centering does not apply in the current state.
     */
    public Boolean getActualIsAutoCenterOn() { return _actualAutoCenterOnProp.getValue();}
    
    private ObservableProperty<Boolean> _userAutoCenterOnProp;
    public boolean getIsAutoCenterOn() { return _userAutoCenterOnProp.getValue(); }
    /**
     * The user preference is stored first, which recomputes the actual value, and then the device
     * is told. Device tracking follows the user value even when the actual value is null.
     */
    public void setIsAutoCenterOn(boolean value)
    {
        // Update "user" value and call device host.
        _userAutoCenterOnProp.setValue(value);
        _deviceHost.setFiberTracking(value ? FiberTracking.LIVE : FiberTracking.OFF);
    }

    public boolean getIsFCMobileSettingsActivated() { return _deviceHost.getIsFCMobileSettingsActivated();}

    /**
     * Checks to see if Pass/Fail enabled on device
     */
    public boolean getIsPassFailEnabled() { return _deviceHost.getIsPassFailEnabled(); }

    /**
     * Enable Pass/Fail
     *
     * @return true if enabled correctly
     */
    public boolean PassFailUnlock(String unlockCode) { return _deviceHost.enablePassFail(unlockCode); }

    /**
     * Checks to see if FCMobile is enabled on device
     *
     * @return true if enabled
     */
    public boolean getIsFCMobileEnabled() { return _deviceHost.getIsFCMobileEnabled(); }

    /**
     * Enables FCMobile on the device
     * @return true if enabled correctly
     */
    public boolean FCMobileUnlock(String unlockCode) { return _deviceHost.enableFCMobile(unlockCode); }

    /**
     * Checks to see if DigitalVideo is enabled on device
     * @return true if enabled
     */
    public boolean getIsDigitalVideoEnabled() { return _deviceHost.getIsDigitalVideoEnabled(); }

    /**
     * Enables Digital Video on the device
     * @return true if enabled correctly
     */
    public boolean DigitalVideoUnlock(String unlockCode) { return _deviceHost.enableDigitalVideo(unlockCode); }
    
    /**
     * Checks whether the device firmware version is at least the minimum NTSC version.
     * @return true if NTSC is supported
     */
    public boolean getSupportsNTSC() { 
    	// Any exception while reading or comparing the version is logged and reported as
    	// unsupported.
    	boolean retVal = false;
    	try
        {
            Ref<Version> firmwareVer = new Ref<Version>();
            _deviceHost.GetFirmwareVersion(firmwareVer);
            retVal = Version.greaterThanOrEqual(firmwareVer.item, DolphinDeviceHost.MinNTSCVersion);
        }
        catch (Exception ex)
        {
            Logger.Error("Unable to parse p5000i version", ex);
        }
        return retVal;
    }

    /**
     * Checks to get MPP, microns per pixel.
     * @return returns MPP
     */
    public double getNTSC_MPP() { return _deviceHost.getNTSCMicronsPerPixel(); }

    public void setNTSC_MPP(double value) {
        // The event is raised only when the device value actually differs, using exact double
        // comparison.
        if (_deviceHost.getNTSCMicronsPerPixel() != value)
        {
            _deviceHost.setNTSCMicronsPerPixel(value);
            //raise property changed
            onPropertyChanged("NTSC_MPP");
        }
    }

    public String getNTSC_FiberKind() { return _deviceHost.getNTSCFiberKind(); }

    public void setNTSC_FiberKind(String value)
    {
        // A null value never equals the device kind, so it is always sent to the device.
        if (!_deviceHost.getNTSCFiberKind().equals(value))
        {
        	_deviceHost.setNTSCFiberKind(value);
            //raise property changed
            onPropertyChanged("NTSC_FiberKind");
        }
    }

    public double getNTSC_CladdingDiameter() { return _deviceHost.getNTSCCladdingDiameter(); }

    public void setNTSC_CladdingDiameter(double value) {
        if (_deviceHost.getNTSCCladdingDiameter() != value)
        {
            _deviceHost.setNTSCCladdingDiameter(value);
            //raise property changed
            onPropertyChanged("NTSC_CladdingDiameter");
        }
    }

    /**
     * Import is not supported; always returns false.
     *
     * @return false
     */
    public boolean getSupportsImport() {

        boolean retVal = false;
       
        try
        {
            Ref<String> model = new Ref<String>();
            _deviceHost.GetModel(model);
            retVal = false;
        }
        catch (Exception ex)
        {
            Logger.Error("Unable to parse model", ex);
        }
        return retVal;
    }



// #endregion

// #region Private Methods

    /**
     * This method is called when a property of the microscope is changed
     * 
     * It performs special handling for video-related properties, and
     * then re-fires the property to listeners of the microscope object
     * @param propertyName
     */
    private void onPropertyChanged(String propertyName)
    {
        // Handle changes to certain microscope properties automatically
        if (propertyName.equals("Calibration"))
        {
            // Calibration was changed, so call device to update the calibration.
             onCalibrationChanged();
        }
        else if (propertyName.equals("Magnification") || propertyName.equals("IsLiveVideo") || propertyName.equalsIgnoreCase("IsAutoCenterOn"))
        {
            // If auto-centering characteristics might have changed, do update.            
            UpdateActualAutoCenter();
        }

        // Now that the microscope has updated internal state based on the property change,
        // fire property change event so listeners can react.
    	_propChangeEvent.Invoke(this, new PropertyChangedEventArgs(propertyName));
    }

    private void onCalibrationChanged()
    {
        // Cal has changed. Call device to select actual calibration.
        Calibration calibration = _calibrationProp.getValue();
        // A null calibration is ignored: the device keeps its previous selection, and auto-center
        // is not recomputed on this path.
        if (calibration != null)
        {
            // The device must be unlocked and configured before a calibration is selected. If
            // initialization cannot complete, the select is still sent.
            InitializeIfNeeded();
            // The device selects calibrations by their metadata sort index, not by their position
            // in any list.
            _deviceHost.SelectCalibration(calibration.getMetaData().getSortIndex());

            // Update auto-centering on new tip type.
            UpdateActualAutoCenter();
        }
    }

    /// <summary>
    /// Center is allowed in high mag, live video and non-ball lens / jewel scope tips. Apply actual centering appropriately.
    /// </summary>
    private void UpdateActualAutoCenter()
    {
        // User value only applied in high mag, and when calibration is for a proper fiber type.
        boolean validFiberType = false;
        // The actual auto-center value is the user's value only with high mag, live video and a
        // calibration whose fiber type is neither BallLens nor Jewel. Otherwise it is null. For
        // example, low mag with user on gives null.
        if (_calibrationProp.getValue() != null)
        {
            switch (_calibrationProp.getValue().getFiberType())
            {                    
                case BallLens:
                case Jewel:
                    validFiberType = false;
                    break;
                default:
                    validFiberType = true;
                    break;
            }
        }

        // Null means auto-centering does not apply, which differs from an explicit false (user
        // turned it off). This is why the property uses a nullable comparer.
        Boolean actValue = null;
        if ((_magnification.getValue() == MagnificationType.High) && validFiberType && _isLiveVideoProp.getValue())
        {
            actValue = _userAutoCenterOnProp.getValue();
        }

        _actualAutoCenterOnProp.setValue(actValue);            
    }

    /// <summary>
    /// If the microscope is unlocked and needs to be configured, do so.
    /// The microscope only needs to be initialized once (at startup time).
    /// </summary>
    private void InitializeIfNeeded()
    {
        // Initialization runs once. If the unlock fails, the flag stays true and the next caller
        // retries. An exception from any setter also leaves the flag set, so the whole sequence is
        // sent again later.
        if (_needsInitialization)
        {
            if (!_deviceHost.getIsUnlocked())
            {
                _deviceHost.TryUnlock();
            }
            if (_deviceHost.getIsUnlocked())
            {
                // Set default video mode
                _deviceHost.setEnhanceUSBContrast(ImageContrast.BOTH);
                _deviceHost.setFindCenterOnCapture(true);
                _deviceHost.setFindCenterOnCapture(true);
                // Set frame size before fiber tracking
                _deviceHost.setFrameSize(LiveVideoParameters.STD);

                // Set fiber tracking to the user's current selection.
                _deviceHost.setFiberTracking(_userAutoCenterOnProp.getValue() ? FiberTracking.LIVE : FiberTracking.OFF);              

                // Always send focus data.
                _deviceHost.setSendFocus(true);

                // Always let the device handle capture button
                _deviceHost.setCaptureButtonMode(CaptureButtonMode.NOOP);

                // Set both HR and LR for still image capture
                _deviceHost.setStillImageCapture(StillImageCaptureType.BOTH);

                // Set desired magnification
                _deviceHost.setMagnification(_magnification.getValue() == MagnificationType.High ? ZoomLevel.High : ZoomLevel.Low);

                // The flag is cleared only after every setting has been sent. Video frames are
                // ignored until this happens.
                _needsInitialization = false;
            }

        }
    }

    /// <summary>
    /// Called when a new video frame is received from the device.
    /// </summary>
    private void OnVideoFrameReceived(Object sender, VideoImageEventArgs args)
    {
        // Frames are dropped until live video is on and initialization is done. Until then, focus,
        // focus region and the last frame keep their previous values.
        if (_isLiveVideoProp.getValue() && !_needsInitialization)
        {
            // Create a VideoFrameData object from the video message
             VideoFrameData imageData = new VideoFrameData(args.getImage());

            //Update focus properties
            _focus = imageData.Focus;
            _focusHW = imageData.FocusHW;

            // Determine focus state
            _focusRegion = GetFocusRegion(_focus);
            imageData.FocusType = _focusRegion;

            // Set last video frame 
            _lastLiveFrame = imageData;
            // Forward the event
            _newVideoFrameEvent.Invoke(imageData);
        }
    }
    
    /// <summary>
    /// Called when the device's LiveVideoMode parameter is changed
    /// </summary>
    private void OnDeviceLiveVideoChanged()
    {
        // The property always takes the device state, but listeners hear about it only on an
        // actual change.
        boolean oldVideoState = _isLiveVideoProp.getValue();
        boolean newvideoState = _deviceHost.getVideoState();

        // Update property.
        _isLiveVideoProp.setValue(_deviceHost.getVideoState());

        if (oldVideoState != newvideoState)
        {
            // Signal to listeners live video mode changed.
            _liveVideoModeChanged.Invoke(_isLiveVideoProp.getValue());
        }
    }

    /// <summary>
    /// Called when the device's magnification changes.
    /// </summary>
    private void OnDeviceMagChanged()
    {
        // Anything other than High maps to Low.
        MagnificationType type = _deviceHost.getMagnification() == ZoomLevel.High ? MagnificationType.High : MagnificationType.Low;
    	_magnification.setValue(type) ;
    }

    /// <summary>
    /// Called when the device's overlay mode changes.
    /// </summary>
    private void OnDeviceOverlayModeChanged()
    {
        OverlayMode value = _deviceHost.getOverlayMode();
        _overlayMode.setValue(value);
    }

    private void OnDeviceCalibrationIndexChanged()
    {
        Integer value = _deviceHost.getCalibrationIndex();
        _calibrationIndex.setValue(value);
    }

    private void OnDeviceProfileNameChanged()
    {
        String value = _deviceHost.getProfileName();
    	_profileName.setValue(value);
    }

    /// <summary>
    /// Called when the device's capture button is pressed.
    /// </summary>
    private void OnCaptureButtonPressed()
    {
        // The capture button sets only the second flag.
        _buttonEvent.Invoke(this, new ButtonEventArgs(false, true, false));
    }

    /// <summary>
    /// Called when the device's magnification button is pressed.
    /// </summary>
    private void OnMagnificationButtonPressed()
    {
        // The magnification button sets only the third flag.
        _buttonEvent.Invoke(this, new ButtonEventArgs(false, false, true));
    }

    /// <summary>
    /// Forwards selected device property changes to listeners.
    /// </summary>
    private void OnDevicePropertyChanged(String propertyName)
    {
        // Only these two device properties are forwarded; names must match the device's exactly.
        if (propertyName.equals("IsFCMobileEnabled") || propertyName.equals("IsUnresponsive"))
        {
        	_propChangeEvent.Invoke(this, new PropertyChangedEventArgs(propertyName));
        }
    }

    private void OnNewStillImage(VideoImage image)
    {
        // Capture polls this field, so it must be written for every still image, including ones no
        // one is waiting for.
        _lastStillImage = image;
    }    

// #endregion

// #region Calibration Management

    public Iterable<Calibration> GetCalibrations()
    {
    	return _deviceHost.GetCalibrations();
    }

    /**
     * Not supported; always returns null.
     */
	public IEventHandlerEvent ChangesCommitted() {
		// Callers must handle null, because no commit event exists here.
		return null;
	}

	/**
	 * Not supported; does nothing.
	 */
	public void CommitChanges(Iterable<Calibration> savedCals,
			Iterable<Calibration> deletedCals) {
	}	

	/**
	 * Getter for the device host
	 * @return
	 */
	public DolphinDeviceHost getDeviceHost() { return _deviceHost; }

	/**
	 * Simple toString implementation useful for debugging and logging purposes.
	 */
	@Override
	public String toString()
	{
	    // This can reach the host through getShortName when the short name is null.
	    return getShortName();
	}   

// #endregion
    
    
    
   /// <summary>
    /// Gets the most recent VideoFrameData object.
    /// </summary>
    public VideoFrameData getLastVideoFrameData() {
    	return _lastLiveFrame;
    }

    /**
     * Gets the current firmware version.
     * @return
     */
    public Version getFirmwareVersion() {
    	Ref<Version> version = new Ref<Version>(null);
    	// If the host fails to read the version, a default Version is returned instead of null.
    	return  _deviceHost.GetFirmwareVersion(version) ?  version.item :  new Version();
    }
    
    /**
     * Uses the current model to get the version of the available firmware.
     * @return
     */
    public Version getNewFirmware() {
        // The model is read from the device on every call and matched after trim and upper case.
        // An unknown model, or one with no bundled resource, gives a default Version.
        Ref<String> model = new Ref<String>();
        if (_deviceHost.GetModel(model) && model.item != null) {
            if (model.item.trim().toUpperCase().equals("P5000I")) {
                if (FirmwareResources.getDolphin() != null) {
                    return FirmwareResources.getDolphin().getVersion();
                }
            } else if (model.item.trim().toUpperCase().equals("BUFEO")) {
                if (FirmwareResources.getBufeo() != null) {
                    return FirmwareResources.getBufeo().getVersion();
                }
            } else if (model.item.trim().toUpperCase().equals("FIBERCHEK")) {
                if (FirmwareResources.getTantor() != null) {
                    return FirmwareResources.getTantor().getVersion();
                }
            }
            else if (model.item.trim().toUpperCase().equals("DELPHIN")) {
                // No firmware available for Delphin.
            }

        }
        return new Version();
    }

    /**
     * Returns true if firmware updates are supported for the model.
     * @return
     */
    public boolean getFirmwareUpdateSupported() {
        // Only models listed here can report true; anything else, including a missing model, is
        // false.
        Ref<String> model = new Ref<String>();
        if (_deviceHost.GetModel(model) && model.item != null) {
        	if (model.item.trim().toUpperCase().equals("P5000I")) {
        	    return true;
        	}
        	else if (model.item.trim().toUpperCase().equals("BUFEO")) {
        	    return true;
        	}
        	else if (model.item.trim().toUpperCase().equals("FIBERCHEK")) {
        	    return false;
        	}
        	else if (model.item.trim().toUpperCase().equals("DELPHIN")) {
        	    return false;
        	}
        }
        return false;
    }

    /**
     * Compares versions and returns true if the new version in the firmware resources is greater than the version currently on the microscope.
     *
     * @return true if an upgrade is available.
     */
    public boolean getFirmwareUpgradeAvailable() {
        // When no firmware is known for the model, the default Version from getNewFirmware is what
        // gets compared.
        return Version.greaterThan(getNewFirmware(), getFirmwareVersion());

    }

    /**
     * Upgrades firmware based on the model.
     */
    public boolean UpgradeFirmware() {
        // Only FirmwareSuccess counts as success; every other result gives false.
        return _deviceHost.UpdateFirmware() == FirmwareResult.FirmwareSuccess;
    }

    /**
     * Invokes device host Reset.
     */
    public void Reset()
    {
        _deviceHost.Reset();
    }
    
    /**
     * Returns the microscope label, or "NA" if it has none.
     */
    public String getLabel()
    {
        Ref<String> label = new Ref<String>();
        _deviceHost.GetLabel(label);
        // Null, empty and literal "NA" all come back as "NA", so callers never get null or an
        // empty string.
        if (label.item == null || label.item.equals("") || label.item.equals("NA")) {
            label.item = "NA"; 
        }
        return label.item;
    }

    /**
     * A unique ID for the microscope. Formed by combining shortname + label.
     */
    public String getUniqueID()
    {
    	// Example: short name "ABC (PCM)" with no label gives "ABC (PCM)_NA".
    	return this.getShortName() + "_" + this.getLabel();
    }
    
    /**
     * Microscope hardware assembly part number.
     */
    public String getHardwareAssembly() {
        Ref<String> hardwareAssembly = new Ref<String>();
        _deviceHost.GetHardwareAssembly(hardwareAssembly);
        // The same "NA" normalization applies as for the label.
        if (hardwareAssembly.item == null || hardwareAssembly.item.equals("") || hardwareAssembly.item.equals("NA")) {
        	hardwareAssembly.item = "NA"; 
        }
        return hardwareAssembly.item;
    }

    /**
     * Microscope hardware version number.
     */
    public String getHardwareVersion() {
        Ref<String> hardwareVersion = new Ref<String>();
        _deviceHost.GetHardwareVersion(hardwareVersion);
        // The same "NA" normalization applies as for the label.
        if (hardwareVersion.item == null || hardwareVersion.item.equals("") || hardwareVersion.item.equals("NA")) {
        	hardwareVersion.item = "NA"; 
        }
        return hardwareVersion.item;
    }

    /**
     * gets the microscope type from the device interface model.
     */
	@Override
	public String getHardware() {
        Ref<String> model = new Ref<String>();
        _deviceHost.GetModel(model);
        // The same normalization applies, but the model is not trimmed or upper-cased here.
        if (model.item == null || model.item.equals("") || model.item.equals("NA")) {
        	model.item = "NA"; 
        }
        return model.item;
	}

	/**
	 * Gets the current focus region from the value passed in.
	 * @param focusValue highMag value.
	 * @return focus region.
	 */
    protected FocusRegion GetFocusRegion(double focusValue)
    {
        FocusRegion region;

        // first check for zero values
        int greenThreshold = _deviceHost.getGreenThreshold();
        int yellowThreshold = _deviceHost.getYellowThreshold();

        // A green threshold of 0 means no thresholds are configured, so the region is NONE. Yellow
        // is assumed to be at most green; otherwise YELLOW never occurs.
        if (greenThreshold != 0)
        {
            // The thresholds are percentages of a 0 to 255 focus scale. For example, with yellow
            // 50 and green 75, 204 gives 80% (GREEN), 153 gives 60% (YELLOW) and 102 gives 40%
            // (RED).
            double percentFocus = 100.0 * focusValue / 255;

            // Now see if this focus value belongs to a zone
            if (percentFocus < yellowThreshold)
		    {
		        region = FocusRegion.RED;
		    }
		    else if (percentFocus < greenThreshold)
		    {
		        region = FocusRegion.YELLOW;
		    }
		    else
		    {
		        region = FocusRegion.GREEN;
		    }

		    
        }
        else
        {
        	region = FocusRegion.NONE;
        }
        
        return region;
    }

    /**
     * Microscope manufacturing date.
     */
    public Date getManufacturingDate() {
        return _deviceHost.GetManufacturingDate();
    }

    /**
     * Returns whether the device supports auto focus.
     */
	@Override
	public boolean getSupportsAutoFocus() {
		return _deviceHost.getSupportsAutoFocus();
	}

	/**
	 * Not supported; does nothing.
	 */
	@Override
	public void RunAutoFocus() {
	}
	
	/**
	 * Captures a still image at the current magnification and waits until it is received.
	 */
	@Override
	public FCProImage Capture() {
		FCProImage image = null;
        // The field is cleared first so that the loop waits for a new image instead of returning
        // an earlier one.
        _lastStillImage = null;

        // Only the current magnification is captured, and centering is turned off for this
        // capture. Both are restored to the InitializeIfNeeded defaults after the image arrives.
        _deviceHost.setStillImageCapture(getMagnification() == MagnificationType.High ? StillImageCaptureType.HIGH : StillImageCaptureType.LOW);
        _deviceHost.setFindCenterOnCapture(false);
        _deviceHost.Capture();

        _deviceHost.Echo("CAPTURE_COMPLETE", 6000);

        // The still arrives through OnNewStillImage; without one within 10 s there is no image.
        for (int i = 0; i < 100 && _lastStillImage == null; i++) {
        	try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
        }
        
        // Reset so we get both High and Low mag in AutoTest mode.
    	_deviceHost.setStillImageCapture(StillImageCaptureType.BOTH);
		_deviceHost.setFindCenterOnCapture(true);

        if (_lastStillImage != null)
        {
        	// Build the image from the last still image.
	        image = new FCProImage(_lastStillImage, getMagnification());
	        image.Metadata.MicroscopeType = getMicroscopeType();
	        image.Metadata.MicroscopeFullName =  getFullName();
	        image.Metadata.MicroscopeSensor = "UI1543-M-WO";
	        image.Metadata.NumImagesSummed = 1;
	        image.Metadata.FocusQuality = _lastStillImage.FocusQuality;
	        // This is the time the image object is built, in milliseconds since the epoch, not the
	        // device capture time.
	        image.Metadata.TimeStamp = new Date().getTime();
	        image.Metadata.Magnification =  getMagnification();
        }
        return image;
	}

	/**
	 * Properly disposes of objects in microscope. We are not disposing of any objects at the moment.
	 */
	@Override
	public void Dispose() {}

	/**
	 * Start test received event.
	 * @param sender
	 * @param args
	 */
	private void deviceHost_TestStartedMsgReceived(Object sender, Character args)
    {
        Logger.Debug("SCFMicroscope.deviceHost_TestStartedMsgReceived: args = " + args);
        _testStartedEvent.Invoke(args);
    }

	/**
	 * Start capture received event.
	 * @param sender
	 * @param args
	 */
	private void deviceHost_CaptureStartedMsgReceived(Object sender, Character args)
    {
        Logger.Debug("SCFMicroscope.deviceHost_CaptureStartedMsgReceived: args = " + args);
        _captureStartedEvent.Invoke(args);
    }

	/**
	 * Handles the test finished event: builds the inspection result from the imported package and notifies listeners.
	 * @param sender
	 * @param importedImagePackage
	 */
	private void deviceHost_TestFinishedMsgReceived(Object sender, ImportedImagePackage importedImagePackage)
    {
        Logger.Debug("SCFMicroscope.deviceHost_TestFinishedMsgReceived:");
    	// A null package is dropped without any event and without setting the wait event. A
    	// pending RunInspection then returns false only after its timeout.
    	if (importedImagePackage != null)
    	{
	        Ref<UserInfo> userInfo = new Ref<UserInfo>();
	        Ref<CombinedInspectionResult> inspectionResult = new Ref<CombinedInspectionResult>();
	
	        // Imported results always use fiber index 0.
	        boolean success = BuildInspectionResult(importedImagePackage, userInfo, inspectionResult, 0);

	        // Listeners and RunInspection always get a non-null result. On a build failure it is
	        // an empty instance, and only the error code below is filled in.
	        if (!success || inspectionResult.item == null)
	        {
	            // Error reading inspection data-- make a dummy instance.
	            inspectionResult.item = new CombinedInspectionResult();
	        }
	
	        // Overwrite the error code with the one from the test.
	        switch (importedImagePackage.getTestErrorCode())
	        {
	            case -7:    // Primary Focus not found.
	            	inspectionResult.item.ErrorCode = ErrorCode.AutoFocus_NoFocus;
	                break;
	            case -6:    // low mag image not high enough quality to continue to high mag
	            	inspectionResult.item.ErrorCode = ErrorCode.Inspection_HighMagFocusTooLow;
	                break;
	            case -5:    // Fiber center not found while in low mag
	            	inspectionResult.item.ErrorCode = ErrorCode.Inspection_LowMagCentration;
	                break;
	            case -4:    // DigitalEnabled is inactive
	            case -3:    // AdvancedFeaturesEnabled is inactive
	            	inspectionResult.item.ErrorCode = ErrorCode.Inspection_AccessDenied;
	            	break;
	            case -2:    // Fiber hole not found
	            	inspectionResult.item.ErrorCode = ErrorCode.Inspection_FindHole;
	                break;
	            case -1:
	            	inspectionResult.item.ErrorCode = ErrorCode.Inspection_LowMag;
	                break;
	            case 0:     // passed
	            	inspectionResult.item.ErrorCode = ErrorCode.None;
	                break;
	            default:    // any other error code not recognized
	            	inspectionResult.item.ErrorCode = ErrorCode.Inspection_UnknownError;
	                break;
	        }

            // The result is stored before the wait event is set. RunInspection wakes on Set and
            // reads _lastInspectionResult, so this order must stay as it is.
            _lastInspectionResult = inspectionResult.item;

            if (_testFinishedWaitEvent != null)
        	    _testFinishedWaitEvent.Set();

            // Knock on the door for anyone waiting for an inspection finished event
            _testFinishedEvent.Invoke(inspectionResult.item);  

    	}
    }
	
	/**
	 * Call once we have our test result. This will generate our image.
	 * @param imagePackage package to import image
	 * @param userInfo reference to get info
	 * @param combinedResult the reference of combined inspection result
	 * @param index fiber index
	 * @return boolean of success or no
	 */
    private boolean BuildInspectionResult(ImportedImagePackage imagePackage, Ref<UserInfo> userInfo, Ref<CombinedInspectionResult> combinedResult, int index)
    {

    	boolean retVal;
        try
        {
            // The outputs are cleared first, so every early exit without an exception leaves both
            // outputs null and returns false.
            retVal = false;
            userInfo.item = null;
            combinedResult.item = null;

            XMLConfiguration importDoc = new XMLConfiguration();
            // A missing XML document or one that fails to load returns false with null outputs;
            // nothing else in the package is read.
            if (imagePackage.getTestResultXML() != null && OrcaXMLSupport.SafeXmlLoad(importDoc, imagePackage.getTestResultXML(), Logger))
            {
                userInfo.item = new UserInfo(importDoc);
                userInfo.item.getFiberID().setIndex(index);

                VideoImage lowMagVideoImage = imagePackage.getLowMagImage();
                VideoImage highMagVideoImage = imagePackage.getHighMagImage();
                VideoImage lowMagFeatures = imagePackage.getLowMagFeatures();
                VideoImage highMagFeatures = imagePackage.getHighMagFeatures();

                // Use features only if they are the same size as the video image.
                if (highMagVideoImage != null && highMagFeatures != null)
                {
                    if (highMagFeatures.Width != highMagVideoImage.Width || highMagVideoImage.Height != highMagFeatures.Height)
                    {                        
                    }                        
                }
                if (lowMagVideoImage != null && lowMagFeatures != null)
                {
                    // Low mag features that do not match the image size are dropped (set to null)
                    // before the raw result is built. For example, a 640x480 feature map against a
                    // 1280x960 image is dropped.
                    if (lowMagFeatures.Width != lowMagVideoImage.Width || lowMagVideoImage.Height != lowMagFeatures.Height)
                    {
                        lowMagFeatures = null;
                    }
                } 

                //Get results of low mag image
                RawInspectionResult lowMagImportResult = new RawInspectionResult(importDoc, MagnificationType.Low, lowMagFeatures);
                
                // Generate and save our high features.
                FCProImage temp = new FCProImage(lowMagVideoImage, MagnificationType.Low);

                {
                	// The high mag feature map is always rebuilt from the low mag image and its
                	// features. Whatever the package supplied in highMagFeatures is replaced here.
                	highMagFeatures = RawInspectionResult.GetHighMagFeatureMap(temp, lowMagFeatures);
                }
                
                RawInspectionResult highMagImportResult = new RawInspectionResult(importDoc, MagnificationType.High, highMagFeatures);
                
                if (lowMagImportResult == null || highMagImportResult == null)
                {
                }
                else
                {    
                    EvaluationResult evalResult = new EvaluationResult(importDoc);

                    //Convert imported XML part of profile into our profile
                    InspectionProfile curProfile = new InspectionProfile(evalResult, importDoc);
                    // Missing keys fall back to an empty profile name and to fiber kind "SIMPLEX".
                    curProfile.Name = importDoc.getString("ProfileName", "");

                    //Grab fiber type
                    curProfile.FiberType = FiberType.getFiberType(importDoc.getString("FiberKind","SIMPLEX"));

	                        if (curProfile.InspectionCriteria != null)
	                        {
	                            curProfile.InspectionCriteria.MaxCoreSaturationPercent = lowMagImportResult.MaxCoreSaturationPercent;                            
	                            // This is a strict comparison: with a maximum of 5, a saturation
	                            // of 4.9 passes and 5.0 fails. The maximum itself comes from the
	                            // low mag raw result, not from the imported profile.
	                            evalResult.PassesCoreSaturation =  lowMagImportResult.CoreSaturationPercent < curProfile.InspectionCriteria.MaxCoreSaturationPercent;
	                        }
	                    
	                    combinedResult.item = new CombinedInspectionResult();
	
	                    //Store trayslot information.
                   		if (FCMobileApp.getConfig().getBoolean(Bootstrapper.IS_ATT_EDITION_KEY, false) ||
                   			Bootstrapper.IS_ATT_EDITION)
                   		{
                   			combinedResult.item.AuxInfoPersistent.Set("TraySlot", userInfo.item.getFiberID().getFiberName());
                   		}
    
                    if (imagePackage.getMetadata() != null)
                    {
                    	if (imagePackage.getMetadata().getDisplayName() != null)
	                        combinedResult.item.FiberName = imagePackage.getMetadata().getDisplayName();
                    	if (imagePackage.getMetadata().getTimeStamp() != null)
	                        combinedResult.item.TimeStampUTC = imagePackage.getMetadata().getTimeStamp().getTimeInMillis();
                    }
                    
                    if(lowMagVideoImage != null)
                    {
	                    combinedResult.item.LowMagResult = CreateSingleInspectionResult(lowMagVideoImage, lowMagImportResult, curProfile);
	                    combinedResult.item.CombinedEvaluation = evalResult;
                    }
                    if (highMagVideoImage != null)
                    {
	                    combinedResult.item.HighMagResult = CreateSingleInspectionResult(highMagVideoImage, highMagImportResult, curProfile);
	                    // This runs after CreateSingleInspectionResult has copied the raw glass
	                    // center into the image's FiberCircle, so only RawResult gets this value.
	                    // The device reports the center in tenths of a pixel, so 5125 becomes
	                    // 512.5.
	                    combinedResult.item.HighMagResult.RawResult.XGlassCenterPix = highMagVideoImage.FiberCenterX / 10.0;
	                    combinedResult.item.HighMagResult.RawResult.YGlassCenterPix = highMagVideoImage.FiberCenterY / 10.0;
	
	                    combinedResult.item.CombinedEvaluation = evalResult;
                    }
                    
                    // The low mag overlay must exist before the next lines run, because the high
                    // mag bitmap overlay is derived from it. Both results therefore need an Image
                    // here, or the catch block turns this into a failure.
                    combinedResult.item.LowMagResult.Image.Overlay = FCProImage.createGraphicOverlay(combinedResult.item.LowMagResult, null);
                    combinedResult.item.HighMagResult.Image.Overlay = FCProImage.createGraphicOverlay(combinedResult.item.HighMagResult, null);
                    combinedResult.item.HighMagResult.Image.Overlay.Bitmap = FCProImage.GetHighMagBitmapOverlay(combinedResult.item.HighMagResult, combinedResult.item.LowMagResult, combinedResult.item.LowMagResult.Image.Overlay.Bitmap);
                    
                    // Load streamed OPM values.
                    if(imagePackage.getLinkedOPMData() != null)
                    {
                        for (OPMRecord curRecord : imagePackage.getLinkedOPMData().getRecords())
                        {
                            combinedResult.item.LinkedOPMReadings.add(curRecord);
                        }
                    }
                    
                    // Marks the result as built from an imported package.
                    combinedResult.item.AuxInfoPersistent.Set("Imported", true);

                    retVal = true;
                }
            }

        }
        catch (Exception ex)
        {
        	// On any exception, both outputs are reset to null, so callers never see a partly
        	// built result.
        	ex.printStackTrace();
        	Logger.Error(String.format("An unknown error occurred while converting image package named \"%s\" to inspection result.",
        			imagePackage.getMetadata() != null ? imagePackage.getMetadata().getDisplayName() : null), ex);
            retVal = false;
            userInfo.item = null;
            combinedResult.item = null;
        }
        return retVal;
    }

    /**
     * Creates Single Inspection Result
     * @param image video image
     * @param rawResult result from image
     * @param curProfile inspection profile
     * @return  Single Inspection Result
     */
    private SingleInspectionResult CreateSingleInspectionResult(VideoImage image, RawInspectionResult rawResult, InspectionProfile curProfile)
    {
        SingleInspectionResult retVal = new SingleInspectionResult();
        // A null image yields an empty result with no Image, RawResult or Profile. Callers that
        // read Image must allow for that.
        if (image != null)
        {
            retVal.Image = new FCProImage(VideoImage.CreateBitmap(image));
            // Nanometers are converted to microns, so 250 nm per pixel becomes 0.25.
            retVal.Image.Metadata.MicronsPerPixel = image.NMPerPixel / 1000.0;
            retVal.Image.Metadata.MicroscopeType = MicroscopeType.FBPi;     // Make sure the metadata is configured appropriately.
            retVal.Image.Metadata.FiberCircle = new FiberCircle();
            retVal.Image.Metadata.FiberCircle.XCenter = image.FiberCenterX;
            retVal.Image.Metadata.FiberCircle.YCenter = image.FiberCenterY;
            retVal.Image.Metadata.FiberCircle.XGlassCenterPix = rawResult.XGlassCenterPix;
            retVal.Image.Metadata.FiberCircle.YGlassCenterPix = rawResult.YGlassCenterPix;
            retVal.RawResult = rawResult;
            retVal.Profile = curProfile;            
        }
        return retVal;
    }

    /**
     * Run FTP test on device and return combined inspection result
     * @param inspectionResult combined inspection result reference
     * @return
     */
    public boolean RunInspection(Ref<CombinedInspectionResult> inspectionResult)
    {
    	//Preinitialize to null
    	inspectionResult.item = null;
    	_lastInspectionResult = null;

    	// The wait event is created before TestFiber is sent, so a test that finishes very quickly
    	// still finds an event to set. A second concurrent call replaces the event, and the first
    	// caller then waits for its full timeout.
    	_testFinishedWaitEvent = new ManualResetEvent(false);
        _deviceHost.TestFiber();

        // Blocks the calling thread until the test-finished handler sets the event or the 100000
        // timeout passes. It returns false on timeout and leaves the result null.
        boolean success = _testFinishedWaitEvent.WaitOne(100000); 

        //Only set the result if there wasn't a time out
        if(success)
        	inspectionResult.item = _lastInspectionResult;

        // False means a timeout, and the output stays null.
        return success;		//Required to determine timeout
    }

    /**
     * Displays on the application status that the save is currently on progress.
     * @param sender
     * @param e
     */
    private void deviceHost_SaveStartedMsgReceived(Object sender, Character e) {
        Logger.Debug("SCFMicroscope.deviceHost_SaveStartedMsgReceived:");
    	// Each started message pushes busy and each finished message pops it. The device must send
    	// them in pairs, or the busy count drifts.
    	_appStatus.pushIsBusy();
        _appStatus.setStatus("Save in progress...");
    }

    /**
     * Pops the busy state after the save from the test or capture completes. 
     * @param sender
     * @param value
     */
    private void deviceHost_SaveFinishedMsgReceived(Object sender, int value) {
        Logger.Debug("SCFMicroscope.deviceHost_SaveFinishedMsgReceived: value = " + value);
        // Pops regardless of the result value, which is only logged.
        _appStatus.popIsBusy();
    }

    /**
     * Starting Popup for Auto Focus on status bar.
     * @param sender device
     * @param e code
     */
    private void deviceHost_AutoFocusStartedMsgReceived(Object sender, Character e) {
        Logger.Debug("SCFMicroscope.deviceHost_AutoFocusStartedMsgReceived:");
        // This pairs with the pop in the auto focus finished handler, in the same way as the save
        // messages.
        _appStatus.pushIsBusy();
        _appStatus.setStatus("Auto focus in progress...");
    }

    /**
     * Popup for Auto Focus on status bar completes when finished.
     * @param sender device
     * @param value code
     */
    private void deviceHost_AutoFocusFinishedMsgReceived(Object sender, int value) {
        Logger.Debug("SCFMicroscope.deviceHost_AutoFocusFinishedMsgReceived: value = " + value);
        // Pops regardless of the result code.
        _appStatus.popIsBusy();
    }

// #endregion

}
