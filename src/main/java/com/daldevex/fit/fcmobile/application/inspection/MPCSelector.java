/*
 * Keeps the profile list, calibration list and selections in step with whichever microscope the
 * base class selects, and exposes them as read-only observable collections, observable properties
 * and commands. Selecting a microscope runs OnSetSelectedMicroscopeComplete, which reloads
 * calibrations, reloads and auto-selects a profile, then refilters and auto-selects calibrations.
 * That chain follows a fixed order: calibrations are filtered by the selected profile's fiber
 * type, so the profile must be settled first. Profile store commits, closing software or device
 * setup, and property changes reported by the microscope all re-enter this chain. Each choice is
 * saved in ISelections per microscope and read back as the preferred choice next time.
 */
package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.PropertyEvaluator;
import com.daldevex.fit.applications.commands.CATActionCommandT;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.ICATEventHandlerT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.events.SubscriptionHandle;
import com.daldevex.fit.applications.setup.ISetupGroup;
import com.daldevex.fit.applications.setup.SetupClosedEventArgs;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.IFuncT;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.FCMExecutor;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMPCSelector;
import com.daldevex.fit.fcmobile.application.settings.ISelections;
import com.daldevex.fit.fcmobile.application.setup.IProfilesSetup;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.fcmobile.calibrations.ICalibrationStore;
import com.daldevex.fit.fcmobile.calibrations.ICalibrationStoreMap;
import com.daldevex.fit.fcmobile.microscopes.IDolphinDevHostDiscovery;
import com.daldevex.fit.fcmobile.microscopes.MicroscopeType;
import com.daldevex.fit.fcmobile.profiles.FiberType;
import com.daldevex.fit.fcmobile.profiles.IProfileStore;
import com.daldevex.fit.fcmobile.profiles.IProfileStoreMap;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MPCSelector extends MicroscopeDeviceManager implements IMPCSelector {
    /**
     * Starts false so that a base-class call into the initMicroscopeDiscovery override, made
     * before this constructor body has run, does nothing; it becomes true only once the store maps
     * are assigned.
     */
    private boolean _constructorCompleted = false;
    /**
     * True while a profiles setup is open, so that store commits during setup are not acted on one
     * by one.
     */
    private boolean _inSoftwareSetup;
    private ObservableCollection<InspectionProfile> _availableProfiles;
    private ObservableCollection<Calibration> _availableCalibrations;
    private InspectionProfile _selectedProfile; // will only be changed through SetProfile method
    private Calibration _selectedCalibration; // will only be changed through SetCalibration method
    private ICalibrationStore _curCalStore;
    private IProfileStore _currentProfileStore;
    /**
     * Maps a microscope to its profile store; RefreshProfiles looks the store up again each time
     * it runs.
     */
    private IProfileStoreMap _profileStoreMap;
    private ICalibrationStoreMap _calibrationStoreMap;



    /**
     * Kept as one field instance so that setCurrentProfileStore can remove the exact handler
     * object it earlier added.
     */
    private IEventHandler profileStore_ChangesCommitted = 
        new IEventHandler(){
        public void Invoke(Object sender, EventArgs e){
            profileStore_ChangesCommitted(sender, e);}};

    public MPCSelector(IDolphinDevHostDiscovery microscopeDiscovery, IProfileStoreMap profileStoreMap, ICalibrationStoreMap calStoreMap, IUnityContainer container, IApplicationStatus appStatus, IEventScope eventScope, ILoggerFactory loggerFactory, ISelections selectionSettings) 
    {
        super(microscopeDiscovery, container, appStatus, eventScope, loggerFactory, null, null);
        Logger.Debug("Begin creating MPCSelector...");
        ILogger observablePropLogger = loggerFactory.CreateLogger("MPCSelector"+".ObservableProperty");
        ILogger commandLogger = loggerFactory.CreateLogger("MPCSelector" + ".Command");
        _selectionSettings = selectionSettings;
        
        // Each mutable list is wrapped once in a read-only view; callers only see the view, and
        // the lists change only through the refresh methods here.
        _availableProfiles = new ObservableCollection<InspectionProfile>();
        _readOnlyAvailableProfiles = new ReadOnlyObservableCollection<InspectionProfile>(_availableProfiles);
        _availableCalibrations = new ObservableCollection<Calibration>();
        _readOnlyAvailableCalibrations = new ReadOnlyObservableCollection<Calibration>(_availableCalibrations);
        _allActiveCalibrations = new ArrayList<Calibration>();

        // Both properties report changes through the inherited change handler; the backing fields
        // _selectedProfile and _selectedCalibration hold the actual state.
        _selectedProfileProperty = new ObservableProperty<InspectionProfile>(this, "SelectedProfile", InspectionProfile.class, _observablePropChangeHander, observablePropLogger);
        _selectedCalProperty = new ObservableProperty<Calibration>(this, "SelectedCalibration", Calibration.class, _observablePropChangeHander, observablePropLogger);
        // The commands are the public route for changing a selection, and both end in SetProfile
        // or SetCalibration.
        _setProfileCmd = new CATActionCommandT<InspectionProfile>(this, "SetSelectedProfile", new IActionT<InspectionProfile>(){public void Invoke(InspectionProfile item){SetProfile(item);}}, commandLogger);
        _setCalibrationCmd = new CATActionCommandT<Calibration>(this, "SetSelectedCalibration", new IActionT<Calibration>(){public void Invoke(Calibration item){SetCalibration(item);}}, commandLogger);
        
        PropertyEvaluator<Boolean> profileConfig = new PropertyEvaluator<Boolean>();
        // The profile command can run only while at least one profile is available; the evaluator
        // is re-run when AvailableProfiles.Count changes.
        profileConfig.setEvaluateFunction(new IFuncT<Boolean>() {public Boolean Invoke(){return _availableProfiles.getCount() > 0;}});
        profileConfig.AddPropertyTrigger(this, "AvailableProfiles.Count");
        _setProfileCmd.ConfigureCanExecuteStrategy(profileConfig);
        
        PropertyEvaluator<Boolean> calibrationConfig = new PropertyEvaluator<Boolean>();
        calibrationConfig.setEvaluateFunction(new IFuncT<Boolean>() {public Boolean Invoke(){return _availableCalibrations.getCount() > 0;}});
        calibrationConfig.AddPropertyTrigger(this, "AvailableCalibrations.Count");
        _setCalibrationCmd.ConfigureCanExecuteStrategy(calibrationConfig);
        
        // Subscription handles are added to _keepAliveRefs so they stay referenced for as long as
        // the selector exists.
        SubscriptionHandle h = eventScope.<ISetupGroup>getEvent(EventIDs.Window.SoftwareSetupOpened).<ISetupGroup>AddHandler(new ICATEventHandlerT<ISetupGroup>() {public void Invoke (CATEventArgsT<ISetupGroup> args) {OnSoftwareSetupOpened(args);}}, ISetupGroup.class);
        _keepAliveRefs.add(h);

        h = eventScope.<SetupClosedEventArgs>getEvent(EventIDs.Window.SoftwareSetupClosed).<SetupClosedEventArgs>AddHandler(new ICATEventHandlerT<SetupClosedEventArgs>() {public void Invoke (CATEventArgsT<SetupClosedEventArgs> args) {OnSoftwareSetupClosed(args);}}, SetupClosedEventArgs.class, 2, null);
        _keepAliveRefs.add(h);

        h = eventScope.<SetupClosedEventArgs>getEvent(EventIDs.Window.DeviceSetupClosed).<SetupClosedEventArgs>AddHandler(new ICATEventHandlerT<SetupClosedEventArgs>() {public void Invoke (CATEventArgsT<SetupClosedEventArgs> args) {OnDeviceSetupClosed(args);}}, SetupClosedEventArgs.class, 2, null);
        _keepAliveRefs.add(h);

        _profileStoreMap = profileStoreMap;
        _calibrationStoreMap = calStoreMap;
        // Set before discovery starts, so the override below lets the base discovery run only from
        // this point on.
        _constructorCompleted = true;
        initMicroscopeDiscovery();
        Logger.Debug("End constructing MPCSelector");
    }

    @Override
    protected void initMicroscopeDiscovery() {
        // Skips discovery while the base constructor is still running, because the store maps are
        // still unset then.
        if (_constructorCompleted)
            super.initMicroscopeDiscovery();
    }

    @Override
    protected void OnSetSelectedMicroscopeComplete() {
        // The busy push is paired with a pop in finally, so the busy count stays balanced even if
        // a refresh throws.
        _appStatus.pushIsBusy();
        try {
        RefreshCalibrations();

        // A profile change calls SetProfile, which already refilters and reselects calibrations;
        // this value shows whether that happened.
        InspectionProfile oldProfile = _selectedProfile; // for analysis of case where refresh causes auto-select to do nothing

        RefreshProfiles();
        AutoSelectProfile();

        // If the profile object did not change, nothing has refiltered the calibrations yet, and
        // the new active list from RefreshCalibrations still has to be applied.
        if (_selectedProfile == oldProfile) {
            RefilterCalibrations();
            AutoSelectCalibration();
        }
        } finally {
        _appStatus.popIsBusy();
        }
    }

    private ObservableProperty<InspectionProfile> _selectedProfileProperty;
    public InspectionProfile getSelectedProfile(){
        return _selectedProfile;
    }
    
    /**
     * Compares by reference, so a new object with the same name counts as a change and still
     * triggers refiltering and persisting.
     */
    private void SetProfile(InspectionProfile value) {
        if (_selectedProfile != value) {
            _selectedProfile = value;
            // Listeners are notified before calibrations are refiltered, so at that moment they
            // can still see the calibration list for the old fiber type.
            _selectedProfileProperty.setValue(value); // will notify listeners

            // dependent upon profile selection
            RefilterCalibrations();
            AutoSelectCalibration();

            // A null selection is not saved, so the last saved preference survives an empty
            // profile list.
            if (_selectedProfile != null)
                _selectionSettings.setPreferredProfile(_selectedMicroscope, _selectedProfile.Name);
        }
    }
    private CATActionCommandT<InspectionProfile> _setProfileCmd;
    public ICATCommandT<InspectionProfile> getSetSelectedProfile(){
        return _setProfileCmd;
    }

    private ReadOnlyObservableCollection<InspectionProfile> _readOnlyAvailableProfiles;
    public ReadOnlyObservableCollection<InspectionProfile> getAvailableProfiles(){
        return _readOnlyAvailableProfiles;
    }

    private ObservableProperty<Calibration> _selectedCalProperty;
    public Calibration getSelectedCalibration(){
        return _selectedCalibration;
    }
    
    private void SetCalibration(Calibration value) {
        if (_selectedCalibration != value) {
            _selectedCalibration = value;
            // The value is stored without notifying; the change is announced further down, once
            // the microscope has been given the calibration, so listeners see both already
            // updated.
            _selectedCalProperty.SetValueWithoutNotify(value);

            if (_selectedMicroscope != null && _selectedCalibration != null)
                _selectedMicroscope.setCalibration ( _selectedCalibration);

            _selectedCalProperty.NotifyChange();

            if (_selectedCalibration != null)
                _selectionSettings.setPreferredCalibration(_selectedMicroscope, _selectedCalibration.getName());
        }
    }
    private CATActionCommandT<Calibration> _setCalibrationCmd;
    public ICATCommandT<Calibration> getSetSelectedCalibration(){
        return _setCalibrationCmd;
    }

    private ReadOnlyObservableCollection<Calibration> _readOnlyAvailableCalibrations;
    public ReadOnlyObservableCollection<Calibration> getAvailableCalibrations(){
        return _readOnlyAvailableCalibrations;
    }
    
    public void RefreshProfiles() {
        if (_selectedMicroscope != null) {
            // With no microscope, both lists are cleared further down, but _allActiveCalibrations
            // is left as it is here.
            Logger.Debug(String.format(Locale.US, "Retrieving profiles for microscope \"%s\"...", _selectedMicroscope.getFullName()));
            // Switching stores also moves the ChangesCommitted subscription to the new store.
            setCurrentProfileStore(_profileStoreMap.GetStore(_selectedMicroscope));

            // get all active for microscope
            MicroscopeType mt = _selectedMicroscope.getMicroscopeType();
            ArrayList<InspectionProfile> profiles = new ArrayList<InspectionProfile>();
            int allProfileCount = 0;
            int associatedCount = 0;

            for (InspectionProfile p : _currentProfileStore.GetProfiles()) {
                allProfileCount++;
                // A profile is kept only if it is both associated with and active for this
                // microscope type; the counts are gathered only for logging.
                if (p.Metadata.getIsAssociated(mt)) {
                    associatedCount++;
                    if (p.Metadata.getIsActive(mt))
                        profiles.add(p);
                }
            }
            // Sorts by the per-type sort index, then by name. For example, indexes 1, 1, 0 with
            // names B, A, C give C, A, B.
            Collections.sort(profiles, new Comparator<InspectionProfile>() {
                                                                        public int compare(InspectionProfile left, InspectionProfile right) {
                                                                         
				InspectionProfile first = left;
                InspectionProfile second = right;
                
                                                     int value = first.Metadata.getSortIndex(mt) - second.Metadata.getSortIndex(mt);

                                                     if (value ==  0)
                                                         value = first.Name.compareTo(second.Name);

                                                     return value;
                                                                           }
                 }
        );

            Logger.Debug(String.format(Locale.US, "All profile count: %d", allProfileCount));
            Logger.Debug(String.format(Locale.US, "Associated profile count: %d", associatedCount));
            Logger.Debug(String.format(Locale.US, "Active profile count: %d", profiles.size()));

            //only change the list if actually different
            boolean listsEqual = _availableProfiles.size() == profiles.size();

            if (listsEqual) {
                for (int i = 0; i < _availableProfiles.size() && listsEqual; i++) {
                    if ((_availableProfiles.get(i).getUID() == profiles.get(i).getUID()))
						listsEqual = true;
					else
						listsEqual = false;
                }
            }

            if (!listsEqual) {
                _availableProfiles.clear();
                _availableProfiles.addAll(profiles);
            }
        }
        else {
            _availableProfiles.clear();
            _availableCalibrations.clear();
        }
    }
    
    /**
     * Unsubscribes from the old store before subscribing to the new one, so only the current
     * store's commits trigger refreshes.
     */
    private void setCurrentProfileStore(IProfileStore value) {
        if (_currentProfileStore != value) {
            if (_currentProfileStore != null)
                _currentProfileStore.ChangesCommitted().RemoveHandler(profileStore_ChangesCommitted);

            _currentProfileStore = value;

            if (_currentProfileStore != null)
                _currentProfileStore.ChangesCommitted().AddHandler(profileStore_ChangesCommitted);
        }
    }

    /**
     * Order of preference: a profile with the same name as the current selection, then the profile
     * saved for this microscope, then the first available profile, then null.
     */
    private void AutoSelectProfile() {
        Logger.Trace("");

        InspectionProfile prof = null;

        for (InspectionProfile p : _availableProfiles) {
            // The match is by name, so a reloaded object with the same name replaces the old
            // object, and SetProfile treats it as a change.
            if (_selectedProfile != null && Objects.equals(p.Name, _selectedProfile.Name)) {		// already selected, keep previous selection
                prof = p;
                break;
            }
        }
	    
        if (prof == null && _selectedMicroscope != null) {
            String profileName = _selectionSettings.getPreferredProfile(_selectedMicroscope);	// try last selected profile explicitly associated with this microscope
            if (profileName != null) { for(InspectionProfile p : _availableProfiles) { if (profileName.equals(p.Name)) { prof = p; break; } } }

            // In this branch the microscope is known, so the saved preference can be looked up.
            if (prof != null)
                SetProfile(prof);
            else if (_availableProfiles.size() > 0)
                SetProfile(_availableProfiles.First());	// all else failing, the first available
            else
                SetProfile(null);
        }
        else if (_availableProfiles.getCount() > 0) {
            SetProfile(prof);
        }
        else {
            SetProfile(null);
        }
    }

    /**
     * Produces the unfiltered, sorted list of active calibrations; RefilterCalibrations then
     * narrows it by fiber type.
     */
    private void RefreshCalibrations() {
        if (_selectedMicroscope != null) {
            Logger.Debug("Retrieving calibrations for microscope \"{0}\"...", _selectedMicroscope.getFullName());
            _curCalStore = _calibrationStoreMap.GetStore(_selectedMicroscope);

            int allCount = 0;
            ArrayList<Calibration> active = new ArrayList<Calibration>();

            for (Calibration c : _curCalStore.GetCalibrations()) {
                allCount++;
                if (c.getMetaData().getIsActive()) {
                    active.add(c);
                }
					
            }

            Collections.sort(active, Calibration.SortComparator);

            Logger.Debug("All calibrations count: {0}", allCount);
            Logger.Debug("Active calibrations count: {0}", active.size());

            // The list is replaced rather than edited in place, so the previous list object is
            // never changed.
            _allActiveCalibrations = active;
        }
        else {
            // With no microscope, the list and store are emptied, so a later refilter yields no
            // calibrations.
            _allActiveCalibrations.clear();
            _curCalStore = null;
        }
    }
    
    private List<Calibration> _allActiveCalibrations;

    // dependent upon _selectedProfile Fiber Type and _allActiveCalibrations
    private void RefilterCalibrations() {
        // automatic calibrations will be filtered to match fiber type of profile
        boolean listsEqual = true;
        // With no profile selected, only Simplex calibrations pass the filter.
        FiberType fiberType = FiberType.Simplex;
        if (_selectedProfile != null)
            fiberType = _selectedProfile.FiberType;

        ArrayList<Calibration> filtered = new ArrayList<Calibration>();

        for (Calibration c : _allActiveCalibrations) {
            if (c.getMetaData().getFiberType() == fiberType)
                filtered.add(c);
        }
        Logger.Debug("All active cal count: {0}. Filtered to fiber type {1}: {2}", _allActiveCalibrations.size(), fiberType, filtered.size());

        // only change the list if actually different
        listsEqual = _availableCalibrations.size() == filtered.size();
        if (listsEqual) {
            for (int i = 0; i < _availableCalibrations.size() && listsEqual; i++) {
                // Unlike the profile check, this comparison uses Calibration.equals element by
                // element, in sorted order.
                listsEqual = _availableCalibrations.get(i).equals(filtered.get(i));
            }
        }

        if (!listsEqual) {
            _availableCalibrations.clear();
            _availableCalibrations.addAll(filtered);
        }
    }

    /**
     * Uses the same preference order as AutoSelectProfile: the current selection if still listed,
     * then the saved calibration for this microscope, then the first available, then null.
     */
    private void AutoSelectCalibration() {
        Logger.Trace("");

        Calibration cal = null;

        for (Calibration c: _availableCalibrations) {
            // The match is by equals, not by name, so a calibration only stays selected if an
            // equal one survives the refilter.
            if (_selectedCalibration != null && _selectedCalibration.equals(c)) {	// already is current selected calibration
                cal = c;
                break;
            }
        }

        String calName;
        if (cal == null && getSelectedMicroscope() != null) {
            calName = _selectionSettings.getPreferredCalibration(_selectedMicroscope); //try last selected cal explicitly associated with this microscope
            if (calName != null) { for(Calibration c : _availableCalibrations) { if (calName.equals(c.getName())) { cal = c; break; } } }

            if (cal != null)
                SetCalibration(cal);
            else if (_availableCalibrations.size() > 0)
                SetCalibration(_availableCalibrations.First());
            else
                SetCalibration(null);
        }
        else if (_availableCalibrations.getCount() > 0)
            SetCalibration(cal);
        else
            SetCalibration(null);
    }

    

    @Override
    protected void OnMicroscopePropertyChanged(String propertyName) {
        super.OnMicroscopePropertyChanged(propertyName);

        // The microscope reports a calibration index, which is matched against the sort index of
        // active available calibrations. With no break, the last match wins, and a negative index
        // is ignored.
        if (propertyName.equalsIgnoreCase("SelectCalibration")) {
            Integer index;
            index =  _selectedMicroscope.getCalibrationIndex();

            if (index.intValue() >= 0) {
                Calibration cal = null;

                for (Calibration c : _availableCalibrations) {
                    if (c.getMetaData().getIsActive() && c.getMetaData().getSortIndex() == index.intValue())
                        cal = c;
                	}

                if (cal != null)
                	SetCalibration(cal);
            }
        }
        else if (propertyName.equalsIgnoreCase("ProfileName")) {
            String profileName;
            profileName = _selectedMicroscope.getProfileName();

            if (!profileName.isEmpty()) {
                InspectionProfile inspectionProfile = null;
                for (InspectionProfile p : _availableProfiles) {
                    if (p.Name.equalsIgnoreCase(profileName))
                    	inspectionProfile = p;
                }

                if (inspectionProfile != null)
                	SetProfile(inspectionProfile);
            }
        }
    }
            

    /**
     * Commits in the current profile store rebuild the whole selection chain, just as selecting a
     * new microscope does.
     */
    private void profileStore_ChangesCommitted(Object sender, EventArgs e) {
        // if is inspection setup program, OnSoftwareSetupClosed will do the work batched together
        if (!_inSoftwareSetup)
            OnSetSelectedMicroscopeComplete();
    }

    private void OnSoftwareSetupOpened(CATEventArgsT<ISetupGroup> e){
        // Only a profiles setup suppresses commit-driven refreshes; other setup groups leave the
        // flag unchanged.
        if (e.getPayload() instanceof IProfilesSetup)
            _inSoftwareSetup = true;
    }

    private void OnSoftwareSetupClosed(CATEventArgsT<SetupClosedEventArgs> e) {
        if (e.getPayload().getSource() instanceof IProfilesSetup ) {
            // The full refresh is posted to FCMExecutor rather than run inline, so all the commits
            // made during setup are applied in a single pass.
            FCMExecutor.post(new Runnable() {
                                 public void run() {
                                     OnSetSelectedMicroscopeComplete();                                                                            }
                             }
            );
            _inSoftwareSetup = false;
        }
    }

    private void OnDeviceSetupClosed(CATEventArgsT<SetupClosedEventArgs> e) {
        // Any device setup closing clears the open flag, whatever its source.
        _isDeviceSetupOpen = false;

        // Only a calibrations setup closed with committed changes reloads calibrations, and it
        // does so in the same order as the main chain: reload, filter by the current profile, then
        // reselect. Profiles are not touched.
        if (e.getPayload().getSource() instanceof CalibrationsSetup && e.getPayload().getCommitChanges()) {
            RefreshCalibrations();
            RefilterCalibrations();
            AutoSelectCalibration();
        }
    }
}
