/*
 * Extends the microscope device manager with read-only observable lists of calibrations and
 * inspection profiles, and the current choice of each. Selection changes go through ICATCommandT
 * objects typed to the item, while the getters only read the current choice. RefreshProfiles is
 * the one method without a return value.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.fcmobile.application.inspection.IMicroscopeDeviceManager;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;

public interface IMPCSelector extends IMicroscopeDeviceManager
{
    ReadOnlyObservableCollection<Calibration> getAvailableCalibrations();
    
    ReadOnlyObservableCollection<InspectionProfile> getAvailableProfiles();
    
    Calibration getSelectedCalibration();

    InspectionProfile getSelectedProfile();
    
    ICATCommandT<Calibration> getSetSelectedCalibration();
    
    ICATCommandT<InspectionProfile> getSetSelectedProfile();

    void RefreshProfiles();
}
