package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.fcmobile.application.ISelector;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;

/**
 * Provides ways for the Inspection Pseudostate to manage microscopes. The
 * handling of the microscope devices is done separately from the inspection
 * since the lifecycle of the microscope is not restricted to the context of the
 * inspection pseudostate (they are also available in the device management
 * pseudostate). As a result, the implementations of this interface are expected
 * to be instances that are not engaged with the inspection pseudostate, and are
 * singletons (module created objects).
 */
public interface IMicroscopeDeviceManager extends INotifyPropertyChanged, ISelector<IMicroscope>
{
    /**
     * Returns an observable collection of microscopes connected to the system.
     */
    ReadOnlyObservableCollection<IMicroscope> getAvailableMicroscopes();

    /**
     * The microscope the inspection currently works with.
     */
    IMicroscope getSelectedMicroscope();

    /**
     * Takes the microscope to configure as its parameter instead of using the current selection.
     */
    ICATCommandT<IMicroscope> getSetupMicroscope();

    /**
     * Command form of selection that takes the microscope to select as its parameter.
     */
    ICATCommandT<IMicroscope> getSetSelectedMicroscope();

    /**
     * Moves the selection to another available microscope without the caller naming one.
     */
    ICATCommand getSelectNextAvailableMicroscope();
}
