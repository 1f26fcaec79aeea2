/*
 * Abstract base for a microscope device that holds its state, raises property-change notifications
 * and tracks focus quality from video frames. Most setters compare the new value with the stored
 * one and return early when they match. Otherwise they store the value, call the matching subclass
 * hook where one exists, then raise PropertyChanged with the property name, so listeners see the
 * value after the subclass has reacted. StartVideo, setMagnification, setIsLiveVideo and
 * setCurrentCalibrationMode zero both focus fields, so a focus peak from one state is not carried
 * into the next. ComputeFocusQualities turns each frame into a current focus value and a
 * high-water mark, using the ImageEnhance and Calibration created in the constructor.
 */
package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.devices.DeviceEvent;
import com.daldevex.fit.devices.IDiscoverable;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.fcmobile.calibrations.ICalibrationStore;
import com.daldevex.fit.fcmobile.inspection.ErrorCode;
import com.daldevex.fit.fcmobile.profiles.FiberType;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

public abstract class MicroscopeBase implements INotifyPropertyChanged, IDiscoverable, ICalibrationStore
{
    @Deprecated
    public static enum ButtonBehavior
    {
        Test,
        Freeze

    }

    /**
     * Logger bound to this instance; in this class only setMagnification writes to it.
     */
    private final ILogger _Logger = FCMLog.getLogger(this);       

    protected String _fullName;
    protected String              _shortName;
    protected String              _fc2ShortName; // name used by FC2
    protected String _displayName;
    protected String _serialNumber;
    protected String _sensor;
    /**
     * Current frame focus as set by ComputeFocusQualities: the enhancer's focus score divided by
     * 255.
     */
    protected double              _focusQuality;
    /**
     * High-water mark of the enhancer's focus values. It is zeroed on state changes and lowered to
     * the current focus when focus falls below FOCUS_RESCALE of it.
     */
    protected double              _focusQualityMax;
    protected double              _rawFocusQuality;
    private boolean _supportsAutoFocus;
    private boolean _supportsInspection;
    private boolean _supportsLightingCalibration;
    private boolean _supportsSpatialCalibration;
    private boolean _supportsAutoCenter;
    private boolean _supportsMagnificationChange;
    private LightingCalSupport _lightingCalSupport;
    private int                    _ignoreFrames;
    private LightingCalMode _lightingCalMode;
    /**
     * Has no initializer and starts null, so the first StartVideo, StopVideo or Standby call
     * always acts, because null differs from every state.
     */
    protected VideoState _videoState;
    protected boolean             _isLiveVideo;
    protected boolean _isAutoCenterOn;
    protected boolean             _isFiberTrackingEnabled;

    // delegates
    public EventHandlerDelegate _fiberInserted;

    private DeviceEvent<EventArgsT<String>>                _statusAlertEvent;
    private DeviceEvent<EventArgsT<MicroscopeFrameData>>   _newVideoFrameEvent;
    protected boolean             _isAutoCenterActive;
    private PropertyChangedEvent   _propertyChangedEvent       = new PropertyChangedEvent();
    private EventHandlerTDelegate<ButtonEventArgs>   _buttonPressedEvent  = new EventHandlerTDelegate<ButtonEventArgs>();
    private EventHandlerTDelegate<AutoFocusEventArgs> _autoFocusEvent = new EventHandlerTDelegate<AutoFocusEventArgs>();
    private boolean _isAutoLightingCalRunning;
    /**
     * Starts at None; the Enter and Exit calibration methods move it between None, Calibration and
     * Lighting.
     */
    protected CalibrationMode _calibrationMode = CalibrationMode.None;
    protected             boolean   _isCheckFiberInsertionEnabled;
    /**
     * Starts true, so calling setIsConnected(true) first raises no hook and no notification.
     */
    protected boolean             _isConnected      = true;
    private boolean _isInCalibrationMode;
    protected MicroscopeType _microscopeType;
    private Double   _PrevHistogramBrightCount = Double.MAX_VALUE ;// track the last brightest histogram point
    private int      _DarkFrameCount           = 0; // number of consecutive frames with a dark histogram
    protected FiberInfo _fiberInfo = FiberInfo.Simplex;

    public boolean _includeHistogram;

    protected boolean _firmwareUpgradeAvailable;
    public int _currentFirmware;
    public int _newFirmware;

    /**
     * Has no initializer and starts null. Until it is set, isHighMag and isLowMag both return
     * false, GoHighMag and GoLowMag leave it unchanged, ToggleMag sets Low, and
     * GetMicronsPerPixel() returns the unscaled calibration value.
     */
    protected MagnificationType _magnificationType;
    /**
     * Ratio of current focus to the high-water mark below which ComputeFocusQualities drops the
     * mark to the current focus.
     */
    protected final double FOCUS_RESCALE = 0.20;
    protected MagnificationType _magnification = MagnificationType.Low;

    /**
     * Listeners subscribe through this event; NotifyPropertyChanged raises it with this instance
     * as sender.
     */
    public IPropertyChangedEvent PropertyChanged()
    {
        return _propertyChangedEvent;
    }

    public void NotifyPropertyChanged(String propertyName)
    {
        // Listeners must match the name strings the setters pass in, such as "Magnification" or
        // "IsLiveVideo".
        _propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(propertyName));
    }

    public IEventHandlerTEvent<ButtonEventArgs> ButtonPressed()
    {
        return _buttonPressedEvent;
    }

    public IEventHandlerTEvent<AutoFocusEventArgs> AutoFocusEvent()
    {
        return _autoFocusEvent;
    }

    protected ImageEnhance _ImageEnhance;

     protected Calibration _calibration;

    protected void RaiseStatusAlert(String message)
    {
    }

    protected void RaiseNewVideoFrameEvent(MicroscopeFrameData videoFrame)
    {
    }

    protected void RaiseButtonPressedEvent(Object sender, ButtonEventArgs e)
    {
    }

    protected void RaiseFiberInsertedEvent(Object sender, EventArgs  e)
    {
    }

    protected void RaiseAutoFocusEvent(AutoFocusEventType eventType, ErrorCode errorCode)
    {
    }

    public boolean UpgradeFirmware()
    {
        return true;
    }

    public MicroscopeBase()
    {
        // Both objects are created up front so focus computation and GetMicronsPerPixel work
        // before any setCalibration call.
        _ImageEnhance = new ImageEnhance();
        _calibration = new Calibration();
    }

    public void StartVideo()
    {
        // Acts only on a real change of state. Focus is zeroed before OnStartVideo runs, so the
        // subclass starts from an empty high-water mark. Unlike setVideoState, it raises no
        // VideoState notification.
        if (_videoState != VideoState.On)
        {
            _videoState = VideoState.On;
            // at least want to clear the focus when entering a different state
            _focusQualityMax = 0.0;
            _focusQuality = 0.0;
            OnStartVideo();
        }
    }

    public void StopVideo()
    {
        // Unlike StartVideo, it keeps the focus values; OnStopVideo runs only when the state
        // actually changes.
        if (_videoState != VideoState.Off)
        {
            _videoState = VideoState.Off;
            OnStopVideo();
        }
    }

    public void Standby()
    {
        // Same pattern as StopVideo: the state is set first, then OnStandby runs, and focus values
        // are kept.
        if (_videoState != VideoState.Standby)
        {
            _videoState = VideoState.Standby;
            OnStandby();
        }
    }

    public void CalibrateFocusMotor()
    {
    }

    public double GetMicronsPerPixel(MagnificationType mag)
    {
        // Low returns twice the calibrated value. For example, a calibration of 0.25 gives 0.5 at
        // Low and 0.25 at High. Any other value, including null, gets the calibrated value
        // unchanged. _calibration is read without a null check here.
        return mag == MagnificationType.Low
                ? 2.0 * _calibration.getMicronsPerPixel()
                : _calibration.getMicronsPerPixel();
    }

    public double GetMicronsPerPixel()
    {
        // Uses whatever magnification is current, including a null one.
        return GetMicronsPerPixel(_magnificationType);
    }

    public String ToString()
    {
        return _fullName;
    }

    /// <summary>
    /// Compares two units versus checking each property, to allow Unit derivations
    /// to add properties and not have to alter this comparison logic
    /// </summary>
    public static boolean AreDifferent(MicroscopeBase oldVal, MicroscopeBase newVal)
    {
        // Returns false when both are null and true when exactly one is null. When both are set,
        // the result is the negation of Equals, so only the full and display names decide it.
        return oldVal == null != (newVal == null) ||
               oldVal != null && newVal != null && !(oldVal.Equals(newVal));
    }

    public void EnterCalibrationMode()
    {
        // Writes the field directly. Unlike setCurrentCalibrationMode, it does not zero focus,
        // call OnCalibrationModeChanged or raise a notification; the other three mode methods
        // below behave the same way.
        _calibrationMode = CalibrationMode.Calibration;
    }

    public void ExitCalibrationMode()
    {
        _calibrationMode = CalibrationMode.None;
    }

    public void EnterLightingCalMode()
    {
        _calibrationMode = CalibrationMode.Lighting;
    }

    public void ExitLightingCalMode()
    {
        // Returns to Calibration rather than None, so fully leaving calibration also needs
        // ExitCalibrationMode.
        _calibrationMode = CalibrationMode.Calibration;
    }

    public void GoHighMag()
    {
        // Switches only from Low; it calls no hook and raises no notification, unlike
        // setMagnification.
        if (_magnificationType == MagnificationType.Low)
        {
            _magnificationType = MagnificationType.High;
        }
    }

    public void GoLowMag()
    {
        if (_magnificationType == MagnificationType.High)
        {
            _magnificationType = MagnificationType.Low;
        }
    }

    public void ToggleMag()
    {

        // Any value other than Low, including the initial null, becomes Low.
        if (_magnificationType == MagnificationType.Low)
        {
            _magnificationType = MagnificationType.High;
        }
        else
        {
            _magnificationType = MagnificationType.Low;
        }
    }

    public abstract void MoveFocusMotor(int steps);

    public abstract boolean RunAutoFocus();

    public abstract void PanLiveViewport(double panLeft, double drop);

    public abstract void PanLiveViewport(double panLeft, double drop, boolean animate);

    public abstract void SetLiveViewportCenter(double x, double y);

    public abstract void SetLiveViewportCenter(double x, double y, boolean animate);

    public abstract void SetupLowMagInspection();

    public abstract void SetupHighMagInspection();

    public abstract void ZoomIn(double x, double y);

    public abstract void ZoomIn(double x, double y, boolean animate);

    public abstract void ShowAdvancedDialog();

    protected abstract void OnStartVideo();

    protected abstract void OnStandby();

    protected abstract void OnStopVideo();

    protected abstract void OnMagnificationChanged();

    protected abstract void OnIsLiveVideoChanged();

    protected abstract void OnIsAutoCenterOnChanged();

    protected abstract void OnCalibrationChanged();

    protected abstract void OnLastCapturedImageChanged();

    protected abstract void OnCalibrationModeChanged();

    protected abstract void OnIsConnectedChanged();

    protected abstract void OnIsCheckFiberInsertionEnabledChanged();

    public MicroscopeType getMicroscopeType()
    {
        return _microscopeType;
    }

    public String getFullName()
    {
        return _fullName;
    }

    public String getShortName()
    {
        return _shortName;
    }

    public String getFC2ShortName()
    {
        return _fc2ShortName;
    }

    public void setDisplayName(final String displayName)
    {
        // Null-safe comparison: setting an equal name, or null over null, returns without raising
        // an event.
        if (_displayName == null ? displayName == null : _displayName.equals(displayName))
            return;
        _displayName = displayName;
        NotifyPropertyChanged("DisplayName");
    }

    public String getDisplayName()
    {
        return _displayName;
    }

    public String getSerialNumber()
    {
        return _serialNumber;
    }

    public String getSensor()
    {
        return _sensor;
    }

    /// <summary>
    /// Returns the current evaluation of the focus quality
    /// </summary>
    public double getFocusQuality()
    {
        return _focusQuality;
    }
    public double getFocusQualityMax()
    {
        return _focusQualityMax;
    }

    public double getRawFocusQuality()
    {
        return _rawFocusQuality;
    }

    public boolean getSupportsAutoFocus()
    {
        return _supportsAutoFocus;
    }

    public boolean getSupportsInspection()
    {
        return _supportsInspection;
    }

    public boolean getSupportsLightingCalibration()
    {
        return _supportsLightingCalibration;
    }

    public boolean getSupportsSpatialCalibration()
    {
        return _supportsSpatialCalibration;
    }

    public boolean getSupportsAutoCenter()
    {
        return _supportsAutoCenter;
    }

    public boolean getSupportsMagnificationChange()
    {
        return _supportsMagnificationChange;
    }

    public LightingCalSupport getLightingCalSupport()
    {
        return _lightingCalSupport;
    }

    public int getIgnoreFrames()
    {
        return _ignoreFrames;
    }

    public LightingCalMode getLightingCalMode()
    {
        return _lightingCalMode;
    }

    public abstract double getExposureStep();

    public abstract double getExposure();

    public void setFirmwareUpgradeAvailable(final boolean value)
    {
        _firmwareUpgradeAvailable = value;
    }

    public boolean getFirmwareUpgradeAvailable()
    {
        return false;
    }

    public void setCurrentFirmware(int value)
    {
        _currentFirmware = value;
    }

    public int getCurrentFirmware()
    {
        return 0;
    }

    public void setNewFirmware(int value)
    {
        _newFirmware = value;
    }

    public int getNewFirmware()
    {
        return 0;
    }

    public boolean getIsNotResponding() { return false; }

    public void setMagnification(final MagnificationType type)
    {
        if (_magnificationType != type)
        {
            // Logs the change, stores it and zeroes focus, so a high-water mark from the old
            // magnification is not compared against new frames. It then calls the hook and finally
            // notifies listeners.
            _Logger.Debug("Changing mag from " + _magnificationType + " to " + type);
            _magnificationType = type;
            _focusQualityMax = 0.0;
            _focusQuality = 0.0;
            OnMagnificationChanged();
            NotifyPropertyChanged("Magnification");
        }
    }
    public MagnificationType getMagnification()
    {
        // Reads _magnificationType, the field that every magnification method in this class
        // changes.
        return _magnificationType    ;
    }
    public boolean isHighMag()
    {
        return _magnificationType == MagnificationType.High;
    }
    public boolean isLowMag()
    {
        return _magnificationType == MagnificationType.Low;
    }

    public void setIsLiveVideo(final boolean value)
    {
        // Focus is zeroed before the hook runs, because switching between live and still images
        // starts a new focus measurement.
        if (_isLiveVideo != value)
        {
            _isLiveVideo = value;
            _focusQualityMax = 0.0;
            _focusQuality = 0.0;
            OnIsLiveVideoChanged();
            NotifyPropertyChanged("IsLiveVideo");
        }
    }

    public boolean getIsLiveVideo()
    {
        return _isLiveVideo;
    }

    public void setVideoState(final VideoState value)
    {
        // Stores the state and notifies, but calls no On hook and keeps the focus values. Setting
        // On here turns a later StartVideo into a no-op.
        if (_videoState != value)
        {
            _videoState = value;
            NotifyPropertyChanged("VideoState");
        }
    }

    public VideoState getVideoState()
    {
        return _videoState;
    }

    public void setIsAutoCenterOn(final boolean value)
    {
        if (_isAutoCenterOn != value)
        {
            _isAutoCenterOn = value;
            OnIsAutoCenterOnChanged();
            NotifyPropertyChanged("IsAutoCenterOn");
        }
    }

    public boolean getIsAutoCenterOn()
    {
        return _isAutoCenterOn;
    }

    protected boolean IsFiberTypeValidForAutoCenter(FiberType fiberType)
    {
        // BallLens and Jewel are excluded and every other fiber type is accepted. A null fiberType
        // throws NullPointerException from the switch.
        switch (fiberType)
        {
            case BallLens:
            case Jewel:
                return false;
            default:
                return true;
        }
    }

    public void setIsAutoCenterActive(final boolean value)
    {
        if (_isAutoCenterActive != value)
        {
            _isAutoCenterActive = value;
            // Uses an overridable hook with an empty default, not an abstract one, so subclasses
            // need not implement it.
            OnIsAutoCenterActiveChanged();
            NotifyPropertyChanged("IsAutoCenterActive");
        }
    }

    public boolean getIsAutoCenterActive()
    {
        return _isAutoCenterActive;
    }

    protected void OnIsAutoCenterActiveChanged() { }

    public void setCalibration(final Calibration value)
    {
        // Compares references, so assigning a different Calibration object with equal content
        // still fires the hook and notification. After null is assigned, focus computation falls
        // back to Simplex but GetMicronsPerPixel cannot read it.
        if (_calibration != value)
        {
            _calibration = value;
            OnCalibrationChanged();
            NotifyPropertyChanged("Calibration");
        }
    }

    public Calibration getCalibration()
    {
        return _calibration;
    }

    public void setIsInCalibrationMode(final boolean value)
    {
        if (_isInCalibrationMode != value)
        {
            // Only stores and notifies; it does not touch _calibrationMode, so the two can
            // disagree.
            _isInCalibrationMode = value;
            NotifyPropertyChanged("IsInCalibrationMode");
        }
    }

    public boolean getIsInCalibrationMode()
    {
        return _isInCalibrationMode;
    }

    public void setIsAutoLightingCalRunning(final boolean value)
    {
        if (_isAutoLightingCalRunning != value)
        {
            _isAutoLightingCalRunning = value;
            NotifyPropertyChanged("IsAutoLightingCalRunning");
        }
    }

    public boolean getIsAutoLightingCalRunning()
    {
        return _isAutoLightingCalRunning;
    }

    protected void setCurrentCalibrationMode(final CalibrationMode value)
    {
        if (_calibrationMode != value)
        {
            // Unlike the Enter and Exit methods, this path zeroes focus, calls
            // OnCalibrationModeChanged and notifies listeners.
            _calibrationMode = value;
            _focusQualityMax = 0.0;
            _focusQuality = 0.0;
            OnCalibrationModeChanged();
            NotifyPropertyChanged("CurrentCalibrationMode");
        }
    }

    public CalibrationMode getCurrentCalibrationMode()
    {
        return _calibrationMode;
    }

    public void setIsCheckFiberInsertionEnabled(final boolean value)
    {
        if (_isCheckFiberInsertionEnabled != value)
        {
            _isCheckFiberInsertionEnabled = value;
            OnIsCheckFiberInsertionEnabledChanged();
            NotifyPropertyChanged("IsCheckFiberInsertionEnabled");
        }
    }

    public boolean getIsCheckFiberInsertionEnabled()
    {
        return _isCheckFiberInsertionEnabled;
    }

    public void setIsConnected(final boolean value)
    {
        if (_isConnected != value)
        {
            _isConnected = value;
            OnIsConnectedChanged();
            NotifyPropertyChanged("IsConnected");
        }
    }

    public boolean getIsConnected()
    {
        return _isConnected;
    }

    public void setIncludeHistogram(final boolean value)
    {
        // Plain assignment with no change check and no notification.
        _includeHistogram = value;
    }

    public boolean getIncludeHistogram()
    {
        return _includeHistogram;
    }

    public void setIsFiberTrackingEnabled(final boolean value)
    {
        if (_isFiberTrackingEnabled != value)
        {
            _isFiberTrackingEnabled = value;
            NotifyPropertyChanged("IsFiberTrackingEnabled");
        }
    }

    public boolean getIsFiberTrackingEnabled()
    {
        return _isFiberTrackingEnabled;
    }

    public int getMaxNumCalibrations() {
        // The base class imposes no limit.
        return Integer.MAX_VALUE;
    }

    public void setFiberInfo(FiberInfo value)
    {
        // Plain assignment with no notification.
        _fiberInfo = value;
    }

    public FiberInfo getFiberInfo()
    {
        return _fiberInfo;
    }

    protected void ComputeFocusQualities(MicroscopeFrameData imageData)
    {
        Ref<Integer> focusHW = new Ref<Integer>();
        // The first enhancer pass is used only to fill focusHW. CalculateFocus then runs a second
        // pass on the same bytes for the current score, so each frame is enhanced twice. The fiber
        // type comes from the calibration, or Simplex when there is none.
        _ImageEnhance.EnhanceImageContrastAndGetFocus(
                imageData.getWidth(), imageData.getHeight(),
                imageData.getImageBytes(), null,
                focusHW, (_calibration != null) ? _calibration.getFiberType() : FiberType.Simplex
        );
        _focusQuality = CalculateFocus(imageData.getWidth(), imageData.getHeight(),imageData.getImageBytes());
        // Reads focusHW.item as filled by the call above. For example, 204 scales to 0.8, and the
        // mark only rises here.
        _focusQualityMax = Math.max(focusHW.item.intValue() / 255.0, _focusQualityMax);
        // Example: with the mark at 0.8 and current focus 0.12, the ratio is 0.15, which is below
        // 0.20, so the mark drops to 0.12. A mark of 0 skips the division.
        if (_focusQualityMax > 0 && (_focusQuality/_focusQualityMax) < FOCUS_RESCALE)
        {
            _focusQualityMax = _focusQuality; // reset the high-water mark when focus drops far below it
        }

    }
    protected double CalculateFocus(int Width, int Height, byte[] imageData)
    {
        Ref<Integer>  focusHW = new Ref<Integer>();
        // Returns the enhancer's result scaled by 1/255, so 153 becomes 0.6. The high-water output
        // is discarded here.
        return _ImageEnhance.EnhanceImageContrastAndGetFocus(Width, Height, imageData, null,
                focusHW, (_calibration != null) ? _calibration.getFiberType() : FiberType.Simplex)/255.0;
    }

    /**
     * Value comparison by full name and display name.
     */
    public boolean Equals(MicroscopeBase other)
    {
        // Only names are compared: units that differ only in serial number, sensor or type are
        // equal, and two null names count as a match.
        return other != null &&
               (_fullName == null ? other._fullName == null : _fullName.equals(other._fullName)) &&
               (_displayName == null ? other._displayName == null : _displayName.equals(other._displayName));
    }

}
