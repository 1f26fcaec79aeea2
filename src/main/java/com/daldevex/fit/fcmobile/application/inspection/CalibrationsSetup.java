/*
 * Lets a setup screen split the stored calibrations into an inactive (left) list and an active
 * (right) list, reorder them, and write the result back to the calibration store. The constructor
 * reads every calibration from the store, partitions them by their active flag, sorts each side
 * and hands both lists to a LeftRightChooser. All list, selection and move-command members forward
 * to that chooser, and its property-change notifications are re-raised by this object under the
 * same property name. CommitChanges turns the final positions back into metadata: the left side
 * becomes inactive, the right side active, and each side's order becomes its sort index.
 */
package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fit.applications.ILeftRightChooser;
import com.daldevex.fit.applications.LeftRightChooser;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.fcmobile.calibrations.CalibrationMetadata;
import com.daldevex.fit.fcmobile.calibrations.ICalibrationStore;
import com.daldevex.fit.logging.ILoggerFactory;

import java.util.ArrayList;
import java.util.Collections;

public class CalibrationsSetup extends SetupGroup implements ILeftRightChooser<Calibration>
{
    private ICalibrationStore _calibrationStore;
    private IApplicationStatus _appStatus;
    /**
     * Owns both lists, both selections and the move commands; every ILeftRightChooser member of
     * this class delegates here.
     */
    private LeftRightChooser<Calibration> _calibrationChooser;

    public CalibrationsSetup(ICalibrationStore calStore, String name,
            IUnityContainer container, IMessageBoxService msgBoxSvc,
            IApplicationStatus appStatus, IEventScope eventSvc,
            ILoggerFactory loggerFactory)
    {
        super(name, eventSvc, loggerFactory,
                EventIDs.Window.DeviceSetupPreviewClosed,
                EventIDs.Window.DeviceSetupClosed);
        _calibrationStore = calStore;
        _appStatus = appStatus;
        ArrayList<Calibration> leftItems = new ArrayList<>();
        ArrayList<Calibration> rightItems = new ArrayList<>();
        // Active calibrations start on the right and inactive ones on the left, which is the same
        // mapping CommitChanges applies, so committing without edits keeps every active flag as it
        // was.
        for (Calibration c:_calibrationStore.GetCalibrations())
        {
            if(c.getMetaData().getIsActive())
            {
                rightItems.add(c);
            }
            else
            {
                leftItems.add(c);
            }
        }
        // Both sides use the same comparator, and this initial order is what CommitChanges saves
        // as sort indexes if the user moves nothing.
        Collections.sort(leftItems, Calibration.SortComparator);
        Collections.sort(rightItems, Calibration.SortComparator);
        _calibrationChooser = new LeftRightChooser<Calibration>(Calibration.class, leftItems, rightItems);
        // Re-raising the chooser's notifications lets bindings on this setup group refresh when
        // lists or selections change inside the chooser.
        _calibrationChooser.PropertyChanged().AddHandler(new IPropertyChangedEventHandler()
        {
            @Override
            public void Invoke(Object sender, PropertyChangedEventArgs e)
            {
                CalibrationsSetup.this.NotifyPropertyChanged(e.getPropertyName());
            }
        });

    }

    @Override
    public ReadOnlyObservableCollection<Calibration> getLeftItems()
    {
        return _calibrationChooser.getLeftItems();
    }

    @Override
    public ReadOnlyObservableCollection<Calibration> getRightItems()
    {
        return _calibrationChooser.getRightItems();
    }

    @Override
    public Calibration getLeftSelectedItem()
    {
        return _calibrationChooser.getLeftSelectedItem();
    }

    @Override
    public void setLeftSelectedItem(Calibration value)
    {
        _calibrationChooser.setLeftSelectedItem(value);
    }

    @Override
    public Calibration getRightSelectedItem()
    {
        return _calibrationChooser.getRightSelectedItem();
    }

    @Override
    public void setRightSelectedItem(Calibration value)
    {
        _calibrationChooser.setRightSelectedItem(value);
    }

    @Override
    public ICATCommand getMoveLeft()
    {
        return _calibrationChooser.getMoveLeft();
    }

    @Override
    public ICATCommand getMoveRight()
    {
        return _calibrationChooser.getMoveRight();
    }

    @Override
    public ICATCommand getMoveUp()
    {
        return _calibrationChooser.getMoveUp();
    }

    @Override
    public ICATCommand getMoveDown()
    {
        return _calibrationChooser.getMoveDown();
    }

    @Override
    public void CommitChanges()
    {
        int index;
        // The busy flag is popped in the finally block below, so it is released even when the
        // store commit throws.
        _appStatus.pushIsBusy();
        // Indexes restart at zero for each side: with two inactive and three active calibrations,
        // the left side gets 0,1 and the right side 0,1,2, and the active flag tells the two runs
        // apart.
        index = 0;
        ArrayList<Calibration> allCals = new ArrayList<>();
        for (Calibration c:getLeftItems())
        {
            c.getMetaData().setIsActive( false);
            CalibrationMetadata metaData = c.getMetaData();
            metaData.setSortIndex(index++);
            allCals.add(c);
        }
        index = 0;
        for (Calibration c:getRightItems())
        {
            c.getMetaData().setIsActive(true);
            CalibrationMetadata metaData = c.getMetaData();
            metaData.setSortIndex( index++);
            allCals.add(c);
        }
        try
        {
            // The store receives every calibration, inactive ones first, together with an empty
            // second list.
            _calibrationStore.CommitChanges(allCals, new java.util.ArrayList<Calibration>());
        }
        finally
        {
            _appStatus.popIsBusy();
        }
    }
}
