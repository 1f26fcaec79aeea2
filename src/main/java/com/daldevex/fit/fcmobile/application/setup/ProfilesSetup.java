/*
 * Lets the user choose which inspection profiles are active for the FBPi microscope type, and in
 * what order, using a two-list chooser with inactive profiles on the left and active ones on the
 * right. At construction, each profile from the default store has its FBPi active flag and sort
 * index overridden by values saved under "FCMobileAppSettings.ProfilesMetadata". Each list is then
 * sorted by sort index, then by name. Moves happen in the chooser. CommitChanges renumbers both
 * lists from their current order, writes the flags and indexes to storage, commits it, and then
 * hands all profiles back to the profile store.
 */
package com.daldevex.fit.fcmobile.application.setup;

import com.daldevex.fit.applications.ILeftRightChooser;
import com.daldevex.fit.applications.LeftRightChooser;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.dotnetcommons.treesettings.IStorageDelegate;
import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.microscopes.MicroscopeType;
import com.daldevex.fit.fcmobile.profiles.IProfileStore;
import com.daldevex.fit.fcmobile.profiles.IProfileStoreMap;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.logging.ILoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProfilesSetup extends SetupGroup implements IProfilesSetup, ILeftRightChooser<InspectionProfile> {
    private IProfileStore _profileStore;
    private IStorageProvider _storageProvider;
    private IStorageDelegate<Integer> _sortIndexStore;
    private IStorageDelegate<Boolean> _isActiveStore;
    private Comparator<InspectionProfile> _sortComparator;
    private LeftRightChooser<InspectionProfile> _profileChooser;

    public ProfilesSetup(IProfileStoreMap profileStoreMap, IStorageProvider storageProvider, IEventScope eventSvc, ILoggerFactory loggerFactory){
        super( "Analysis Profiles", eventSvc, loggerFactory, EventIDs.Window.SoftwareSetupPreviewClosed, EventIDs.Window.SoftwareSetupClosed);


        this._profileStore = profileStoreMap.GetDefaultStore();
        this._storageProvider = storageProvider;
        // Both delegates share one storage section, and keys such as "<name>.IsActive[FBPi]" and
        // "<name>.SortIndex[FBPi]" keep the two values apart.
        this._sortIndexStore = storageProvider.getStorageDelegate("FCMobileAppSettings.ProfilesMetadata", Integer.class);
        this._isActiveStore = this._storageProvider.getStorageDelegate("FCMobileAppSettings.ProfilesMetadata", Boolean.class);
        ArrayList<InspectionProfile> leftItems = new ArrayList<InspectionProfile>();
        ArrayList<InspectionProfile> rightItems = new ArrayList<InspectionProfile>();

        for(InspectionProfile p : _profileStore.GetProfiles()) {

            // This must run before the split, so that the stored active flag, not the store's
            // default, decides which list a profile joins.
            syncFromStorage(p);
            if (p.Metadata.getIsActive(MicroscopeType.FBPi))
                rightItems.add(p);
            else
                leftItems.add(p);

        }

        this._sortComparator = new Comparator<InspectionProfile>() {
            @Override
            public int compare(InspectionProfile left, InspectionProfile right) {

                // Equal indexes fall back to name order, e.g. two profiles both at index 0 named
                // "B" and "A" sort as A then B.
                int value = left.Metadata.getSortIndex(MicroscopeType.FBPi) - right.Metadata.getSortIndex(MicroscopeType.FBPi);

                if (value == 0)
                    value = left.Name.compareTo(right.Name);

                return value;
            }
        };

        Collections.sort(leftItems, _sortComparator);
        Collections.sort(rightItems, _sortComparator);

        this._profileChooser = new LeftRightChooser<InspectionProfile>(InspectionProfile.class, leftItems, rightItems);

        // Forwards the chooser's property changes under the same names, so views bound to this
        // group refresh their lists and selections.
        this._profileChooser.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
            @Override
            public void Invoke(Object sender, PropertyChangedEventArgs e) {
                NotifyPropertyChanged(e.getPropertyName());
            }
        });
    }

    private void syncFromStorage(InspectionProfile profile){

        boolean isActive = profile.Metadata.getIsActive(MicroscopeType.FBPi);
        String key = profile.Name + ".IsActive[FBPi]";
        // The current metadata value is passed as the fallback, so a profile with nothing stored
        // yet keeps what the profile store gave it.
        profile.Metadata.setIsActive(MicroscopeType.FBPi, this._isActiveStore.getValue(key, isActive));

        int sortIndex = profile.Metadata.getSortIndex(MicroscopeType.FBPi);
        String key2 = profile.Name + ".SortIndex[FBPi]";
        profile.Metadata.setSortIndex(MicroscopeType.FBPi,
                (int)this._sortIndexStore.getValue(key2, sortIndex));
    }
    /**
     * Writes the profile's current FBPi flag and index under the same keys syncFromStorage reads.
     * Nothing persists until the storage provider's commit.
     */
    private void syncToStorage(InspectionProfile profile){

        boolean isActive = profile.Metadata.getIsActive(MicroscopeType.FBPi);
        String key = profile.Name + ".IsActive[FBPi]";
        _isActiveStore.setValue(key, isActive);

        int sortIndex = profile.Metadata.getSortIndex(MicroscopeType.FBPi);
        String key2 = profile.Name + ".SortIndex[FBPi]";
        _sortIndexStore.setValue(key2,sortIndex);

    }
    public ReadOnlyObservableCollection<InspectionProfile> getLeftItems(){
        return _profileChooser.getLeftItems();
    }
    public ReadOnlyObservableCollection<InspectionProfile> getRightItems(){
        return _profileChooser.getRightItems();
    }
    public InspectionProfile getLeftSelectedItem(){
        return _profileChooser.getLeftSelectedItem();
    }

    public void setLeftSelectedItem(InspectionProfile value){
        _profileChooser.setLeftSelectedItem(value);
    }
    public InspectionProfile getRightSelectedItem(){
        return _profileChooser.getRightSelectedItem();
    }
    public void setRightSelectedItem(InspectionProfile value) {
        _profileChooser.setRightSelectedItem(value);
    }
    public ICATCommand getMoveLeft(){
        return _profileChooser.getMoveLeft();
    }
    public ICATCommand getMoveRight(){
        return _profileChooser.getMoveRight();
    }
    public ICATCommand getMoveUp(){
        return _profileChooser.getMoveUp();
    }
    public ICATCommand getMoveDown(){
        return _profileChooser.getMoveDown();
    }

    @Override
    public void CommitChanges() {

        // Indexes restart at 0 in each list, so an inactive and an active profile can share an
        // index, e.g. left [X, Y] and right [Z] give X=0, Y=1, Z=0.
        int leftIndex = 0;
        for(InspectionProfile p : getLeftItems())
        {
            p.Metadata.setIsActive(MicroscopeType.FBPi, false);
            p.Metadata.setSortIndex(MicroscopeType.FBPi, leftIndex++);

            syncToStorage(p);
        }
        int rightIndex = 0;
        for(InspectionProfile p : getRightItems())
        {
            p.Metadata.setIsActive(MicroscopeType.FBPi, true);
            p.Metadata.setSortIndex(MicroscopeType.FBPi, rightIndex++);

            syncToStorage(p);
        }

        // The storage commit comes only after every profile has been written, so all flags and
        // indexes are flushed together. The store commit then follows with every profile, active
        // and inactive alike.
        this._storageProvider.commit();
        // The profile store writes the profiles back and tells its listeners (the inspection
        // screen's profile list), so the flags outlive the settings storage.
        this._profileStore.CommitChanges(this._profileStore.GetProfiles(), null);
    }
}
