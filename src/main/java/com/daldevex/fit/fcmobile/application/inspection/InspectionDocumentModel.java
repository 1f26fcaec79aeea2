/*
 * Holds the view state for one finished inspection result: which stored image is selected (low
 * magnification, high magnification or scratch view), and whether overlays and the scratch view
 * are shown. The constructor takes images from the result, derives starting values from saved
 * selections, then builds observable properties and the commands whose actions write them. Every
 * property change comes back through one shared handler into NotifyPropertyChanged. That method
 * re-selects the image when magnification or scratch view changes, writes the new value back to
 * the selections, then raises PropertyChanged. Command availability is computed by can-execute
 * strategies, some re-run on those events.
 */
package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fit.applications.IStrategyChain;
import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.PropertyEvaluator;
import com.daldevex.fit.applications.commands.CATActionCommand;
import com.daldevex.fit.applications.commands.CATActionCommandT;
import com.daldevex.fit.applications.commands.CanExecuteStrategy;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.applications.commands.IChainingFunction;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IFuncT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.settings.ISelections;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;

public class InspectionDocumentModel implements IInspectionDocumentModel, INotifyPropertyChanged
{
    //#region Fields
    
    private static ILogger _Logger;
    /**
     * Static and created once by InitStaticLoggers; the property and command loggers are handed to
     * each ObservableProperty and CATActionCommand built in InitPropertiesAndCommands.
     */
    private static ILogger _PropertyLogger;
    private static ILogger _CommandLogger;
    private ISelections _selectionSettings;
    private CombinedInspectionResult _inspectionResult;
    private FCProImage _lowMagImage;
    private FCProImage _highMagImage;
    private FCProImage _scratchViewImage;
    private FCProImage _selectedImage;
    private FCProImage _undefinedMagImage;
    /**
     * These availability flags are set once in InitImages and not recomputed, so the strategies
     * and starting values read them as fixed facts about the result.
     */
    private boolean _hasLowMagImage;
    private boolean _hasHighMagImage;
    private boolean _hasScratchViewImage;
    private ObservableProperty<MagnificationType> _selectedMagnificationProp;
    private ObservableProperty<Boolean> _showOverlaysProp;
    private ObservableProperty<Boolean> _showScratchViewProp;
    private double _focusQuality = 0.0d;
    private CATActionCommand _runAutoFocusCmd;
    private CATActionCommandT<MagnificationType> _setMagnificationCmd;
    /**
     * One instance is shared by SetMagnification and ToggleMagnification, so both commands agree
     * on whether switching magnification is allowed.
     */
    private IStrategyChain<Boolean> _canSetMagnificationStgy; 
    private CATActionCommand _toggleMagnificationCmd;
    private CATActionCommandT<Boolean> _setShowOverlaysCmd;
    private CATActionCommand _toggleShowOverlaysCmd;
    private CATActionCommandT<Boolean> _setShowScratchViewCmd;
    private CATActionCommand _toggleShowScratchViewCmd;

    //#endregion
    
    //#region INotifyPropertyChanged members

    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
    
    /**
     * Used for property change notifications on child observableproperty objects.
     */
    protected IActionT<String> _obsPropChangeHandler = new IActionT<String>()
    {
        // Each ObservableProperty built here reports changes through this handler with its own
        // name. NotifyPropertyChanged is therefore the single place where magnification, scratch
        // view and overlay side effects run.
        public void Invoke(String arg)
        {
            NotifyPropertyChanged(arg);
        }
    };

    @Override
    public IPropertyChangedEvent PropertyChanged()
    {
        return _propertyChangedEvent;
    }

    /**
     * Side effects run before the event is raised, so SelectedMagnification and ShowScratchView
     * listeners already see the newly chosen image. OnMagnificationChanged may raise SelectedImage
     * first.
     */
    private void NotifyPropertyChanged(String propertyName)
    {
        if (propertyName.equals("SelectedMagnification"))
        {
            OnMagnificationChanged();
            // A null magnification is not written back to the saved selections; only a real value
            // becomes the preferred inspected magnification.
            if (_selectionSettings != null && _selectedMagnificationProp.getValue() != null)
            {
                _selectionSettings.setPreferredInspectedMag(_selectedMagnificationProp.getValue());
            }
        }
        else if (propertyName.equals("ShowScratchView"))
        {
            // Showing or hiding the scratch view changes which high-magnification image is
            // displayed, so it needs the same image re-selection as a magnification change.
            OnMagnificationChanged();
            if (_selectionSettings != null)
            {
                _selectionSettings.setShowScratchView(_showScratchViewProp.getValue());
            }
        }
        else if (propertyName.equals("ShowOverlays"))
        {
            if (_selectionSettings != null)
            {
                _selectionSettings.setShowOverlays(_showOverlaysProp.getValue());
            }
        }

        // Raised for every name, including SelectedImage, which has no branch above and triggers
        // the overlay command evaluator.
        _propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(propertyName));
    }
    

    //#endregion
    
    //#region Initializers
        
    private static void InitStaticLoggers(ILoggerFactory loggerFactory)
    {
        // Because the loggers are static, only the factory given to the first constructed model is
        // used and later factories are ignored. A null factory falls back to the application-wide
        // one from FCMLog.
        if (_Logger == null)
        {
            if (loggerFactory == null)
            {
                loggerFactory = FCMLog.getLoggerFactory();
            }
            
            _Logger = loggerFactory.CreateLogger("InspectionDocumentModel");
            _PropertyLogger = loggerFactory.CreateLogger("InspectionDocumentModel.ObservableProperty");
            _CommandLogger = loggerFactory.CreateLogger("InspectionDocumentModel.Command");
        }
    }
    
    /**
     * Either sub-result may be null; its image field then stays null and the matching flag stays
     * false.
     */
    private void InitImages(CombinedInspectionResult inspectionResult)
    {
        _inspectionResult = inspectionResult;
        if (inspectionResult.LowMagResult != null)
            _lowMagImage = inspectionResult.LowMagResult.Image;
        if (inspectionResult.HighMagResult != null)
            _highMagImage = inspectionResult.HighMagResult.Image;

        _hasLowMagImage = _lowMagImage != null;
        // High availability also counts a scratch-view image, which matches the High branch of
        // OnMagnificationChanged showing the scratch view when no plain high image exists.
        _hasHighMagImage = _highMagImage != null ||_scratchViewImage != null;

        _hasScratchViewImage = _scratchViewImage != null;
        
        // Set the default selected image (low mag by default)
        if (_hasLowMagImage)
            _selectedImage = _lowMagImage;
        else if (_hasHighMagImage)
            _selectedImage = _highMagImage;
    }
    
    /**
     * Ignores both arguments and returns true only when both low and high images exist. For
     * example, a result with only a low image gives false, which disables both magnification
     * commands.
     */
    protected boolean MyChainingFunction(boolean prevVal, boolean baseVal)
    {
        return (_hasLowMagImage && _hasHighMagImage);
    }
        
    /**
     * initialState must be non-null because it is read before any property exists. Each starting
     * value falls back to what the result actually contains.
     */
    private void InitPropertiesAndCommands(ISelections initialState)
    {
        MagnificationType initMag = MagnificationType.Low;
        // With preference Low, the low image is used if present, else High. With any other
        // preference High is tried first, then Low, and initMag stays Low if neither exists.
        // Example: preference High with only a low image gives Low.
        if (initialState.getPreferredInspectedMag() == MagnificationType.Low)
        {
            if (_hasLowMagImage)
                initMag = MagnificationType.Low;
            else if (_hasHighMagImage || _hasScratchViewImage)
                initMag = MagnificationType.High;
        }
        else
        {
            if (_hasHighMagImage || _hasScratchViewImage)
                initMag = MagnificationType.High;
            else if (_hasLowMagImage)
                initMag = MagnificationType.Low;
        }

        boolean initShowScratchView = initialState.getShowScratchView();
        // A saved wish to show the scratch view is dropped when there is no scratch-view image to
        // show.
        if (initialState.getShowScratchView() && !_hasScratchViewImage)
            initShowScratchView = false;

        boolean initShowOverlays = initialState.getShowOverlays();
        // Overlays start on only if the image that will be shown first has an overlay. Example:
        // preference on, initMag Low, low image with null Overlay gives false.
        if (initialState.getShowOverlays())
        {
            if (initMag == MagnificationType.Low)
            {
                if (_lowMagImage.Overlay == null)
                    initShowOverlays = false;
            }
            else if (initMag == MagnificationType.High)
            {
                if (initShowScratchView)
                {
                    if (_scratchViewImage.Overlay == null)
                        initShowOverlays = false;
                }
                else
                {
                    if (_highMagImage.Overlay == null)
                        initShowOverlays = false;
                }
            }
            else
            {
                // Undefined
                if (_undefinedMagImage != null && _undefinedMagImage.Overlay == null)
                {
                    initShowOverlays = false;
                }
            }
        }

        // "RunAutoFocus" command
        _runAutoFocusCmd = new CATActionCommand(this, "RunAutoFocus", new IAction()
        {
            public void Invoke()
            {
                RunAutoFocusImpl();
            }
        }, _CommandLogger);

        // "SetMagnification" command, "SelectedMagnification" property, and "ToggleMagnification" command.
        _selectedMagnificationProp = new ObservableProperty<MagnificationType>(this, "SelectedMagnification",
                MagnificationType.class, _obsPropChangeHandler, _PropertyLogger, initMag);
        // The command only wraps SetMagnificationImpl, which writes the property; the image switch
        // follows from the property's change notification.
        _setMagnificationCmd = new CATActionCommandT<MagnificationType>(this, "SetMagnification", new IActionT<MagnificationType>()
        {
            public void Invoke(MagnificationType mag)
            {
                SetMagnificationImpl(mag);
            }
        }, _CommandLogger);
        _canSetMagnificationStgy = new CanExecuteStrategy(new IChainingFunction()
        {
            public Boolean Invoke(Boolean prevVal, Boolean baseVal)
            {
                return MyChainingFunction(prevVal, baseVal);
            }
        });
        // The base value is the same pair test that the chaining function returns, so the strategy
        // gives one answer whether it uses the base or the chained value.
        _canSetMagnificationStgy.setBaseValue((_hasLowMagImage && _hasHighMagImage));
        _setMagnificationCmd.AddCanExecuteStrategy(_canSetMagnificationStgy);
        _toggleMagnificationCmd = new CATActionCommand(this, "ToggleMagnification", new IAction()
        {
            public void Invoke()
            {
                ToggleMagnificationImpl();
            }
        }, _CommandLogger);
        _toggleMagnificationCmd.AddCanExecuteStrategy(_canSetMagnificationStgy);

        // "SetShowOverlays" command, "ShowOverlays" property, and "ToggleShowOverlays" command.
        _showOverlaysProp = new ObservableProperty<Boolean>(this, "ShowOverlays", Boolean.class,
                _obsPropChangeHandler, _PropertyLogger, initShowOverlays);
        _setShowOverlaysCmd = new CATActionCommandT<Boolean>(this, "SetShowOverlays", new IActionT<Boolean>()
        {
            public void Invoke(Boolean show)
            {
                SetShowOverlaysImpl(show);
            }
        }, _CommandLogger);
        // The overlay commands are enabled only while the selected image has an overlay. The
        // evaluator is re-run whenever this model raises SelectedImage, which
        // OnMagnificationChanged and setSelectedImage do.
        PropertyEvaluator<Boolean> config = new PropertyEvaluator<Boolean>();
        config.setEvaluateFunction(new IFuncT<Boolean>()
        {
            public Boolean Invoke()
            {
                return (_selectedImage != null && _selectedImage.Overlay != null);
            }
        });
        config.AddPropertyTrigger(this, "SelectedImage");
        _setShowOverlaysCmd.ConfigureCanExecuteStrategy(config);
        _toggleShowOverlaysCmd = new CATActionCommand(this, "ToggleShowOverlays", new IAction()
        {
            public void Invoke()
            {
                ToggleShowOverlaysImpl();
            }
        }, _CommandLogger);
        // Shares the evaluator with SetShowOverlays, so the set and toggle commands are always
        // enabled together.
        _toggleShowOverlaysCmd.ConfigureCanExecuteStrategy(config);
        
        // "ShowScratchView" property, and "SetShowScratchView" command.
        _showScratchViewProp = new ObservableProperty<Boolean>(this, "ShowScratchView", Boolean.class,
                _obsPropChangeHandler, _PropertyLogger, initShowScratchView);
        _setShowScratchViewCmd = new CATActionCommandT<Boolean>(this, "SetShowScratchView", new IActionT<Boolean>()
        {
            public void Invoke(Boolean show)
            {
                SetShowScratchViewImpl(show);
            }
        }, _CommandLogger);
        // The scratch-view commands are enabled only while High is selected and both a
        // scratch-view image and a plain high image exist, so there is something to switch
        // between. They are re-evaluated on SelectedMagnification changes.
        PropertyEvaluator<Boolean> config2 = new PropertyEvaluator<Boolean>();
        config2.setEvaluateFunction(new IFuncT<Boolean>()
        {
            public Boolean Invoke()
            {
                if (_selectedImage != null)
                {
                    return (_selectedMagnificationProp.getValue() == MagnificationType.High 
                            && _hasScratchViewImage && _highMagImage != null);
                }
                return false;
            }
        });
        config2.AddPropertyTrigger(this, "SelectedMagnification");
        _setShowScratchViewCmd.ConfigureCanExecuteStrategy(config2);
        _toggleShowScratchViewCmd = new CATActionCommand(this, "ToggleShowScratchView", new IAction()
        {
            public void Invoke()
            {
                ToggleShowScratchViewImpl();
            }
        }, _CommandLogger);
        _toggleShowScratchViewCmd.ConfigureCanExecuteStrategy(config2);
        
    }
    
    //#endregion
    
    //#region Constructors
    
    public InspectionDocumentModel(CombinedInspectionResult inspectionResult, ILoggerFactory loggerFactory, ISelections initialState)
    {
        // A null result, or one with neither low nor high result, returns before any property or
        // command is created, leaving the model unbuilt.
        if (inspectionResult == null)
            return;

        // we need an image...
        if (inspectionResult.HighMagResult == null &&
            inspectionResult.LowMagResult == null)
        {
            return;
        }

        // The order matters. Images must be known before starting values are chosen, and
        // properties must exist before OnMagnificationChanged reads them.
        _selectionSettings = initialState;
        InitStaticLoggers(loggerFactory);
        InitImages(inspectionResult);
        InitPropertiesAndCommands(initialState);
        // Aligns the image with the starting magnification. Example: preference High with both
        // images. InitImages picked the low image, so this switches to high and raises
        // SelectedImage.
        OnMagnificationChanged();
    }
    
    //#endregion
    
    //#region Properties implemented
    
    public boolean getHasLowMagImage()
    {
        return _hasLowMagImage;
    }
    
    public boolean getHasHighMagImage()
    {
        return _hasHighMagImage;
    }
    
    public boolean getHasScratchViewImage()
    {
        return _hasScratchViewImage;
    }
    
    public FCProImage getSelectedImage()
    {
        return _selectedImage;
    }

    /**
     * Raises SelectedImage only on a change, compared with equals. It does not touch
     * SelectedMagnification, so the two may disagree until the next magnification or scratch view
     * change re-selects the image.
     */
    public void setSelectedImage(FCProImage value)
    {
        // TODO: Validate that input is one of the images.
        if (_selectedImage == null ? value != null : !_selectedImage.equals(value))
        {
            _selectedImage = value;
            NotifyPropertyChanged("SelectedImage");
        }
    }
    
    public MagnificationType getSelectedMagnification()
    {
        return _selectedMagnificationProp.getValue();
    }
    
    public boolean getShowOverlays()
    {
        return _showOverlaysProp.getValue();
    }
    
    public boolean getShowScratchView()
    {
        return _showScratchViewProp.getValue();
    }

    @Override
    public CombinedInspectionResult getSourceInspectionResult() 
    {
        return _inspectionResult;
    }
    
    public ICATCommand getRunAutoFocus()
    {
        return _runAutoFocusCmd;
    }
    
    public ICATCommandT<MagnificationType> getSetMagnification()
    {
        return _setMagnificationCmd;
    }
    
    public ICATCommandT<Boolean> getSetShowOverlays()
    {
        return _setShowOverlaysCmd;
    }

    public ICATCommandT<Boolean> getSetShowScratchView()
    {
        return _setShowScratchViewCmd;
    }
    
    public ICATCommand getToggleMagnification()
    {
        return _toggleMagnificationCmd;
    }
    
    public ICATCommand getToggleShowOverlays()
    {
        return _toggleShowOverlaysCmd;
    }

    @Override
    public ICATCommand getToggleShowScratchView()
    {
        return _toggleShowScratchViewCmd;
    }
    
    //#endregion
    
    //#region Commands executed
    
    private void SetMagnificationImpl(MagnificationType mag)
    {
        _selectedMagnificationProp.setValue(mag);
    }
    
    /**
     * Maps the current magnification to a stored image, and raises SelectedImage only when the
     * reference changes, which re-evaluates the overlay commands.
     */
    private void OnMagnificationChanged()
    {
        FCProImage previousImage = _selectedImage;
        switch (_selectedMagnificationProp.getValue())
        {
            case Low:
                _selectedImage = _lowMagImage;
                break;
            case High:
                // With a scratch-view image but no plain high image, the scratch view is forced
                // on. This setValue may report ShowScratchView through the shared handler, which
                // calls this method again.
                if (_highMagImage == null && _scratchViewImage != null)
                {
                    _showScratchViewProp.setValue(true);
                }
                
                if (_showScratchViewProp.getValue())
                {
                    _selectedImage = _scratchViewImage;
                }
                else
                {
                    _selectedImage = _highMagImage;
                }
                    
                break;
            default:
                _selectedImage = _undefinedMagImage;
                break;
        }
        // A reference comparison, unlike the equals test in setSelectedImage.
        if (previousImage != _selectedImage)
        {
            NotifyPropertyChanged("SelectedImage");
        }
    }
    
    private void SetShowOverlaysImpl(boolean show)
    {
        _showOverlaysProp.setValue(show);
    }
    
    private void RunAutoFocusImpl()
    {        
        // A stored document has no microscope to focus, so the command does nothing; running
        // itself again would only repeat forever.
    }

    /**
     * Goes through the SetMagnification command rather than the property, so that command's
     * handling applies. High becomes Low; Low or any other value becomes High; null does nothing.
     */
    private void ToggleMagnificationImpl()
    {
        MagnificationType mag = _selectedMagnificationProp.getValue();
        if (mag != null)
        {
            if (mag == MagnificationType.High)
            {
                _setMagnificationCmd.Execute(MagnificationType.Low);
            }
            else
            {
                _setMagnificationCmd.Execute(MagnificationType.High);
            }
        }
    }

    private void ToggleShowOverlaysImpl()
    {
        // Inverts the current value. The change then reaches NotifyPropertyChanged, which saves it
        // to the selections.
        _showOverlaysProp.setValue(!_showOverlaysProp.getValue());
    }
    
    private void SetShowScratchViewImpl(boolean show)
    {
        _showScratchViewProp.setValue(show);
    }

    private void ToggleShowScratchViewImpl()
    {
        _showScratchViewProp.setValue(!_showScratchViewProp.getValue());
    }

    //#endregion

}
