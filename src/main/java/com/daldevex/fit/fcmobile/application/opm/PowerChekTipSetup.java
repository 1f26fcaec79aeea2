/*
 * Shows a device's stored tips as an ordered, editable list for a setup dialog and writes the
 * edits back to the device on commit. The tips live in the right-hand list of a LeftRightChooser,
 * whose left list is always empty here. They are loaded from the device at construction, or again
 * when the device reports TipsInitialized. Chooser property changes are re-raised as "SelectedTip"
 * and "Tips". Add, edit, delete and move commands change only the chooser; ValidateInputs checks
 * the count against the device capacity, and CommitChanges sends the list and the selected index
 * to the device.
 */
package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.applications.LeftRightChooser;
import com.daldevex.fit.applications.commands.CATActionCommandT;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IValidateInputs;
import com.daldevex.fit.fcmobile.application.ValidationFailedEventArgs;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.usbpowermeter.PowerChekTip;
import com.daldevex.fit.usbpowermeter.StoredTip;

import java.util.ArrayList;

public class PowerChekTipSetup extends SetupGroup implements IValidateInputs
{
    /**
     * Marked busy only while CommitChanges writes the tip list; push and pop are paired in a
     * finally block.
     */
    private IApplicationStatus _appStatus;
    private LeftRightChooser<PowerChekTip> _tipChooser;
    private CATActionCommandT<PowerChekTip> _addTipCmd;
    private CATActionCommandT<PowerChekTip> _editTipCmd;
    private CATActionCommandT<PowerChekTip> _deleteTipCmd;
    private IMessageBoxService _msgBoxSvc;
   
    /**
     * Source of the stored tips, their capacity and the selected index, and holder of the commands
     * that write them back.
     */
    private IPowerChekDevice _device;

    public PowerChekTipSetup(IPowerChekDevice device, IEventScope eventScope, IMessageBoxService msgBoxSvc, ILoggerFactory loggerFactory, IApplicationStatus appStatus)
            
    {
        super("Tips", eventScope, loggerFactory, EventIDs.Window.DeviceSetupPreviewClosed, EventIDs.Window.DeviceSetupClosed);

        _appStatus = appStatus;

        _device = device;

        // This is registered before BeginInitializeTips can be called below, so the
        // TipsInitialized change it leads to is not missed, even if it is raised during that call.
        _device.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
			
			@Override
			public void Invoke(Object sender, PropertyChangedEventArgs e) {
				device_PropertyChanged(sender, e);
				
			}
		});

        // Only the right list carries tips. It may start empty if the device has not loaded them
        // yet; device_PropertyChanged refills it then.
        ArrayList<PowerChekTip> leftItems = new ArrayList<PowerChekTip>();
        ArrayList<PowerChekTip> rightItems = new ArrayList<PowerChekTip>();

        for (StoredTip storedTip : _device.getStoredTips())
        {
            rightItems.add(new PowerChekTip(storedTip));
        }

        _tipChooser = new LeftRightChooser<PowerChekTip>(PowerChekTip.class, leftItems, rightItems);

        // Maps chooser property names onto this class's names, so anything bound to SelectedTip or
        // Tips is told when the chooser changes.
        _tipChooser.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
			
			@Override
			public void Invoke(Object sender, PropertyChangedEventArgs e) {

				if (e.getPropertyName().equals("RightSelectedItem"))
                {
                    PowerChekTipSetup.this.NotifyPropertyChanged("SelectedTip");
                }else if (e.getPropertyName().equals("RightItems"))
                {
                    PowerChekTipSetup.this.NotifyPropertyChanged("Tips");
                }
				
			}
		});

        // If tips are not loaded, start loading and let device_PropertyChanged restore the
        // selection later. Otherwise restore the device's index now; an out-of-range index is
        // skipped, e.g. 3 with three tips.
        if (!_device.getTipsInitialized())
        {
            _device.BeginInitializeTips();
        }else {
            int index = _device.getSelectedTipIndex();

            if (index >= 0 && index < getTips().size())
            {
                setSelectedTip(getTips().get(index));   
            }
        }

        _msgBoxSvc = msgBoxSvc;

        // Each command just forwards its parameter to the matching private method that edits the
        // chooser.
        _addTipCmd = new CATActionCommandT<PowerChekTip>(this, "AddTip", new IActionT<PowerChekTip>() {
			
			@Override
			public void Invoke(PowerChekTip tip) {
				AddTipImpl(tip);
				
			}
		}, null);

        _editTipCmd = new CATActionCommandT<PowerChekTip>(this, "EditTip", new IActionT<PowerChekTip>() {
			
			@Override
			public void Invoke(PowerChekTip tip) {
				EditTipImpl(tip);
				
			}
		}, null);

        _deleteTipCmd = new CATActionCommandT<PowerChekTip>(this, "DeleteTip", new IActionT<PowerChekTip>() {
			
			@Override
			public void Invoke(PowerChekTip tip) {
				DeleteTipImpl(tip);
				
			}
		}, null);

        
    }
    /**
     * Live view of the chooser's right list, so it reflects adds, edits, deletes, moves and
     * resets.
     */
    public ReadOnlyObservableCollection<PowerChekTip> getTips()
    {
        return _tipChooser.getRightItems();
    }

    public void setSelectedTip(PowerChekTip value) 
    {
    	_tipChooser.setRightSelectedItem(value);
    	
    }
    
    public PowerChekTip getSelectedTip()
    {
    	return _tipChooser.getRightSelectedItem();
    }
    public ICATCommand getMoveUp()
    {
        return _tipChooser.getMoveUp();
    }
    public ICATCommand getMoveDown()
    {
        return _tipChooser.getMoveDown();
    }
    public ICATCommandT<PowerChekTip> getAddTip()
    {
        return _addTipCmd;
    }

    private void AddTipImpl(PowerChekTip tip)
    {
        _tipChooser.AddRightItem(tip);
    }

    public ICATCommandT<PowerChekTip> getEditTip()
    {
        return _editTipCmd;
    }

    /**
     * The parameter is the replacement, and the item replaced is whatever is currently selected in
     * the chooser.
     */
    private void EditTipImpl(PowerChekTip tip)
    {
        _tipChooser.ReplaceRightItem(_tipChooser.getRightSelectedItem(), tip);
    }

    public ICATCommandT<PowerChekTip> getDeleteTip()
    {
        return _deleteTipCmd;

    }

    private void DeleteTipImpl(PowerChekTip tip)
    {
        _tipChooser.RemoveRightItem(tip);
    }

    /**
     * Only a change of TipsInitialized to true matters; both chooser lists are rebuilt from the
     * device, with the left one emptied, and the device's selected index is reapplied if it is in
     * range.
     */
    private void device_PropertyChanged(Object sender, PropertyChangedEventArgs e)
    {
        if (e.getPropertyName().equals("TipsInitialized"))
        {
            if (_device.getTipsInitialized())
            {
                ArrayList<PowerChekTip> rightItems = new ArrayList<PowerChekTip>();
                for (StoredTip tip : _device.getStoredTips())
                {
                    rightItems.add(new PowerChekTip(tip));
                }
                _tipChooser.ResetCollections(new ArrayList<PowerChekTip>(), rightItems);

                int index = _device.getSelectedTipIndex();

                if (index >= 0 && index < getTips().size())
                {
                    setSelectedTip(getTips().get(index));
                }
            }
        }
    }

    /**
     * Fails when there are more tips than the capacity (e.g. nine tips with capacity eight) or
     * none at all. Because of the else-if, at most one ValidationFailed event is raised per call,
     * keyed "Chooser.RightItems.Count".
     */
    @Override
    public boolean ValidateInputs()
    {
        boolean result = true;

        if (_tipChooser.getRightItems().size() > _device.getStoredTipCapacity())
        {
            result = false;
            _validationFailedEvent.Invoke(this, new ValidationFailedEventArgs("Chooser.RightItems.Count",
                String.format("The device cannot store more than %d tips.", _device.getStoredTipCapacity())));
        }else if (_tipChooser.getRightItems().size() == 0)
        {
            result = false;
            _validationFailedEvent.Invoke(this, new ValidationFailedEventArgs("Chooser.RightItems.Count",
                    String.format("The device must have at least one stored tip.", _device.getStoredTipCapacity())));
        }

        return result;
    }

    private EventHandlerTDelegate<ValidationFailedEventArgs> _validationFailedEvent = new EventHandlerTDelegate<ValidationFailedEventArgs>();

    @Override
    public IEventHandlerT<ValidationFailedEventArgs> ValidationFailed() 
    {
    	return _validationFailedEvent;
    }

    /**
     * The whole list is rewritten when the chooser's membership or order changed, or when any
     * single tip reports its own edits. Otherwise only the selected index is sent.
     */
    @Override
    public void CommitChanges()
    {
        if (_tipChooser.getCollectionsChanged() || tipsHaveChanges() )
        {
            try
            {
                // Busy is popped in finally, so an exception from a device write still clears it.
                _appStatus.pushIsBusy();

                ArrayList<StoredTip> storedTips = new ArrayList<StoredTip>();

                // Tips are converted in list order, so their stored order matches the on-screen
                // order.
                for (PowerChekTip tip : _tipChooser.getRightItems())
                {
                    storedTips.add(tip.ToStoredTip());
                }
                _device.getSetStoredTips().ExecuteNow(storedTips);

                // The index is taken after the list is written, so it refers to the new order. It
                // is -1 when nothing is selected, and then no index is sent.
                int index = getTips().indexOf(getSelectedTip());
                if (index >= 0)
                {
                    _device.getSetSelectedTipIndex().ExecuteNow(index);
                }

                // The index is read back from the device to log whether the write took effect;
                // with -1, "Failed" is logged unless the device also reports -1.
                int temp = _device.getSelectedTipIndex();
                if (temp == index)
                {
                    Logger.Debug("Successfully set the selected tip to {0}", temp);
                }else
                {
                    Logger.Debug("Failed to set the selected tip to {0}, it is {1} instead.", index, temp);
                }

            }finally
            {
                _appStatus.popIsBusy();
            }
        }else
        {
            // No tip data changed, so only the selection is written and checked, as in the branch
            // above but without the busy marker.
            int index = getTips().indexOf(getSelectedTip());
            if (index >= 0)
            {
                _device.getSetSelectedTipIndex().ExecuteNow(index);
            }

            int temp = _device.getSelectedTipIndex();
            if (temp == index)
            {
                Logger.Debug("Successfully set the selected tip to {0}", temp);
            }else
            {
                Logger.Debug("Failed to set the selected tip to {0}, it is {1} instead.", index, temp);
            }

        }
    }

    /**
     * Returns true at the first tip reporting changes; an empty list gives false.
     */
    private boolean tipsHaveChanges()
    {
        for (PowerChekTip tip : _tipChooser.getRightItems())
        {
            if (tip.getHasChanges())
            {
                return true;
            }
        }
        return false;
    }

}
