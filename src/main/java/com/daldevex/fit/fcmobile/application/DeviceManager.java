/*
 * Keeps one selected device across the OPM, microscope and Orca device managers. The constructor
 * wraps each manager in an adapter that presents it as a discovery source of IDevice and feeds all
 * three into a DeviceAggregator. It then subscribes to the aggregator's events: the first device
 * to arrive is selected, and removing the selected device moves the selection to the first
 * remaining device or to none. Selection goes through the SetSelectedDevice command into
 * SetSelectedDeviceImpl, which records the device, hands it to each child manager whose type
 * accepts it and sets SelectedDeviceStatus by device kind. The class is itself an ISelector over
 * IDevice.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.PropertyEvaluator;
import com.daldevex.fit.applications.commands.CATActionCommandT;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.devices.DiscoveryBase;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.dotnet.CollectionChangedAction;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.ICollectionChangedEventHandler;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.IFuncT;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.inspection.IMicroscopeDeviceManager;
import com.daldevex.fit.fcmobile.application.opm.IOPMDevice;
import com.daldevex.fit.fcmobile.application.opm.IOPMDeviceManager;
import com.daldevex.fit.fcmobile.application.orca.IOrcaDevice;
import com.daldevex.fit.fcmobile.application.orca.IOrcaDeviceManager;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 IDeviceManager implementation.  Aggregates multiple device sources, allowing consumers to access a device source uniformly
*/
public class DeviceManager implements IDeviceManager, ISelector<IDevice>
{
    //region Private members
    private final ILogger Logger = FCMLog.getLogger(this);
    /**
     * Backs PropertyChanged; both observable properties report their changes into this event
     * through NotifyPropertyChanged.
     */
    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
    /**
     * Guards the child manager list and selection changes.
     */
    private Object _lock = new Object();
    private ObservableProperty<IDevice> _selectedDeviceProperty;
    /**
     * Starts at No_Device_Active and changes only in SetSelectedDeviceImplHelper.
     */
    private ObservableProperty<DeviceStatus> _selectedDeviceStatus;
    public DeviceStatus getSelectedDeviceStatus()
    {
        return _selectedDeviceStatus.getValue();
    }
    private CATActionCommandT<IDevice> _setSelectedDeviceCommand;
    private ILogger PropertyLogger;
    private ILogger CommandLogger;

    /**
     * Child managers held as selectors, so the selected device can be handed down to each manager
     * whose item type it matches.
     */
    private List<ISelector> _deviceManagers;

    //endregion

    //region Public members
    /**
     Bindable notify property changed event.

    */
    public IPropertyChangedEvent PropertyChanged() {
        return _propertyChangedEvent;
    }

    /**
     Combination of IDeviceManagers

    */
    private DeviceAggregator _deviceAggregator;

    private void NotifyPropertyChanged(String propertyName) {
        _propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(propertyName));
    }
    public IDevice getSelectedDevice()
    {
        return _selectedDeviceProperty.getValue();
    }

    /**
     Command that selects the active device

    */
    public ICATCommandT<IDevice> getSetSelectedDevice()
    {
        return _setSelectedDeviceCommand;
    }

    /**
     Available devices exposed as ReadOnlyObservableCollection

    */
    public ReadOnlyObservableCollection<IDevice> getAvailableDevices()
    {
        // Returns the aggregator's single read-only view, which tracks its live list.
        return _deviceAggregator.GetAvailableDevices();
    }
    //endregion

    /**
     Assembles Devices from all IDeviceManagers.  Combines in to availableDevices, etc.  Hooks up propogations for events for all source devices
    */
    public DeviceManager(IUnityContainer container, ILoggerFactory loggerFactory, IOPMDeviceManager opmMgr,
                         IMicroscopeDeviceManager micMgr, IOrcaDeviceManager orcaMgr)
    {
        // Separate loggers for property changes and for command execution.
        this.PropertyLogger = loggerFactory.CreateLogger("DeviceManager.Property");
        this.CommandLogger = loggerFactory.CreateLogger("DeviceManager.Command");

        _deviceManagers = new ArrayList<>();

        // Created before the command's can-execute function is set, because that function reads
        // it.
        _deviceAggregator = new DeviceAggregator(loggerFactory);

        _selectedDeviceProperty = new ObservableProperty<IDevice>(
                this, "SelectedDevice", IDevice.class, new IActionT<String>(){public void Invoke(String item) {NotifyPropertyChanged(item);}}, PropertyLogger);

        _selectedDeviceStatus = new ObservableProperty<DeviceStatus>(
                this, "SelectedDeviceStatus", DeviceStatus.class, new IActionT<String>(){public void Invoke(String item) {NotifyPropertyChanged(item);}}, PropertyLogger, DeviceStatus.No_Device_Active);

        _setSelectedDeviceCommand = new CATActionCommandT<IDevice>(this, "SetSelectedDevice",
                new IActionT<IDevice>() {public void Invoke(IDevice item) {SetSelectedDeviceImpl(item);}}, CommandLogger);

        // Re-evaluates whether the select command can run whenever AvailableDevices.Count changes.
        PropertyEvaluator<Boolean> config = new PropertyEvaluator<Boolean>();
        config.AddPropertyTrigger(this, "AvailableDevices.Count");
        _setSelectedDeviceCommand.ConfigureCanExecuteStrategy(config);

        config.setEvaluateFunction(new IFuncT<Boolean>()
        {
            public Boolean Invoke()
            {
                // The command can run only while at least one device is available; for example,
                // with a count of zero this returns false.
                if(_deviceAggregator.GetAvailableDevices() != null)
                    return _deviceAggregator.GetAvailableDevices().getCount() > 0;
                else
                    return false;
            }
        });

// Notify UI that the device collection has changed instances
        _propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs("AvailableDevices"));

        // The managers' current devices enter the aggregator here, before the arrival handler
        // below is attached, so they trigger no auto-selection; the check at the end of the
        // constructor covers them.
        onOPMDevMgrArrived(opmMgr);
        onMicDevMgrArrived(micMgr);
        onOrcaDevMgrArrived(orcaMgr);

        // An arriving device is selected only when nothing is selected, so later arrivals do not
        // take the selection.
        _deviceAggregator.DeviceArrived().AddHandler(
                new IEventHandlerT<EventArgsT<IDevice>>()
                {
                    public void Invoke(Object s, EventArgsT<IDevice> e)
                    {
                        if (getSelectedDevice() == null)
                        {
                            getSetSelectedDevice().ExecuteNow(e.getValue());
                        }
                    }
                });

        _deviceAggregator.DeviceRemoved().AddHandler(
                new IEventHandlerT<EventArgsT<IDevice>>()
                {
                    public void Invoke(Object s, EventArgsT<IDevice> e)
                    {
                       // When the selected device is removed, the selection falls to the first
                       // remaining device, or is cleared when none remain.
                       if (e.getValue().equals(getSelectedDevice()))
                       {
                           if (getAvailableDevices().getCount() > 0)
                           {
                               getSetSelectedDevice().ExecuteNow(getAvailableDevices().get(0));
                           }
                           else
                           {
                               // With no devices left, the selection is cleared directly, which
                               // also sets the status to No_Device_Active.
                               SetSelectedDeviceImpl(null);
                           }
                       }
                       // Every removed device is disposed here, whether or not it was selected.
                       e.getValue().Dispose();
                    }
                });

       // Selects the first device present at startup, since those devices arrived before the
       // arrival handler was attached.
       if ((getSelectedDevice()==null) && (_deviceAggregator.GetAvailableDevices().size() > 0))
       {
           getSetSelectedDevice().ExecuteNow(getAvailableDevices().get(0));
       }

    }

    /**
     * Records the manager as a selector and registers an adapter that exposes its devices as
     * IDevice; the microscope and Orca variants below work the same way.
     */
    private void onOPMDevMgrArrived(IOPMDeviceManager mgr)
    {
        synchronized (_lock) {
            _deviceManagers.add(mgr);
            _deviceAggregator.Add(new IOPMDeviceManagerAdapter(mgr));
        }
    }

    private void onMicDevMgrArrived(IMicroscopeDeviceManager mgr)
    {
        synchronized (_lock) {
            _deviceManagers.add(mgr);
            _deviceAggregator.Add(new IMicroscopeDeviceManagerAdapter(mgr));
        }
    }

    private void onOrcaDevMgrArrived(IOrcaDeviceManager mgr)
    {
        synchronized (_lock) {
            _deviceManagers.add(mgr);
            _deviceAggregator.Add(new IOrcaDeviceManagerAdapter(mgr));
        }
    }

    /**
     * Utils.as converts the device to each manager's item type, and that manager's select command
     * runs when the converted value differs from its current selection; passing null therefore
     * clears each child manager that still has a selection.
     */
    private void SetSelectedDeviceImplHelper(IDevice device, DeviceStatus status)
    {
        for (ISelector e : _deviceManagers)
        {
            Object tmp = Utils.as(device, e.getType());

            // if device is valid, type matches -> assign
            if (((tmp != null) && !tmp.equals(e.getSelectedItem())) || tmp != e.getSelectedItem())
            {
                e.getSetSelectedItem().ExecuteNow(Utils.as(device, e.getType()));
            }
        }
        // The status is set only after every child manager has been updated.
        _selectedDeviceStatus.setValue(status);
    }

    /**
     * Clearing always proceeds; a non-null device is applied only when it differs from the current
     * selection and is in the available list, so selecting an unknown or already selected device
     * changes nothing.
     */
    protected void SetSelectedDeviceImpl(IDevice device)
    {
        synchronized (_lock) {
            if (device == null)
            {
                _selectedDeviceProperty.setValue(null);
                SetSelectedDeviceImplHelper(null, DeviceStatus.No_Device_Active);
            }
            else if(!device.equals(getSelectedDevice()) && _deviceAggregator.GetAvailableDevices().contains(device))
            {
                _selectedDeviceProperty.setValue(device);
                // The status follows the device's interface, with an Orca device reported as
                // Import_Active; a device matching none of the three is still selected, but its
                // status and the child managers are left unchanged.
                if(device instanceof IOPMDevice)
                    SetSelectedDeviceImplHelper(device, DeviceStatus.OPM_Active);
                else if(device instanceof IMicroscope)
                    SetSelectedDeviceImplHelper(device, DeviceStatus.Microscope_Active);
                else if(device instanceof IOrcaDevice)
                    SetSelectedDeviceImplHelper(device, DeviceStatus.Import_Active);
            }
        }
    }

    /**
     * The ISelector members delegate to the device-specific ones.
     */
    @Override
    public IDevice getSelectedItem()
    {
        return getSelectedDevice();
    }
    @Override
    public ICATCommandT<IDevice> getSetSelectedItem()
    {
        return getSetSelectedDevice();
    }
    @Override
    public ReadOnlyObservableCollection<IDevice> getAvailableItems()
    {
        return getAvailableDevices();
    }
    @Override
    public Class<IDevice> getType()
    {
        // Reports IDevice as the item type, the same way child managers report theirs to
        // SetSelectedDeviceImplHelper.
        return IDevice.class;
    }

    //region private class Discovery Adapters
    /**
     Provides a facade for all IOPMDevices.  Satisfies IDeviceManager requirements

    */
    private static class IOPMDeviceManagerAdapter implements IDiscoveryBase<IDevice>
    {
        /**
         * Events re-raised from the wrapped manager, with their items retyped as IDevice.
         */
        private EventHandlerTDelegate<DiscoveryEventArgs<IDevice>> _itemArrived;
        private EventHandlerTDelegate<DiscoveryEventArgs<IDevice>> _itemRemoved;
        private IOPMDeviceManager _mgr;

        /**
         Provides a facade for all IOPMDevices.  Satisfies IDeviceManager requirements
        */
        public IOPMDeviceManagerAdapter(IOPMDeviceManager mgr)
        {
            _itemArrived = new EventHandlerTDelegate<DiscoveryEventArgs<IDevice>>();
            _itemRemoved = new EventHandlerTDelegate<DiscoveryEventArgs<IDevice>>();
            _mgr = mgr;
            // Each event from the manager is copied into new event args that carry the same item
            // and event type.
            _mgr.ItemArrived().AddHandler(new IEventHandlerT<DiscoveryEventArgs<IOPMDevice>>(){

                public void Invoke(Object sender, DiscoveryEventArgs<IOPMDevice> e) {
                    // The sender passed on is the anonymous handler object; DeviceAggregator's
                    // handlers ignore the sender.
                    _itemArrived.Invoke(this, new DiscoveryEventArgs<IDevice>(e.getItem(), e.getEventType()));
                }
            });

            _mgr.ItemRemoved().AddHandler(new IEventHandlerT<DiscoveryEventArgs<IOPMDevice>>(){
                @Override
                public void Invoke(Object sender, DiscoveryEventArgs<IOPMDevice> e) {
                    _itemRemoved.Invoke(this, new DiscoveryEventArgs<IDevice>(e.getItem(), e.getEventType()));
                }
            });
        }

        /**
         Return copy of available devices
        */
        public Iterable<IDevice> GetAvailableItems()
        {
            // Builds a new list on each call, so callers iterate a snapshot rather than the
            // manager's collection.
            ArrayList<IDevice> items = new ArrayList<IDevice>();
            for(IOPMDevice device : _mgr.GetAvailableItems())
            {
                items.add(device);
            }
            return items;
        }

        /**
         Redirects events from source host

        */
        public IEventHandlerTEvent<DiscoveryEventArgs<IDevice>> ItemArrived()
        {
            return _itemArrived;
        }
        public IEventHandlerTEvent<DiscoveryEventArgs<IDevice>> ItemRemoved()
        {
            return _itemRemoved;
        }
    }

    /**
     Provides a facade for all IMicroscopeDevices.  Satisfies IDeviceManager requirements

    */
    private static class IMicroscopeDeviceManagerAdapter extends DiscoveryBase<IDevice>
            implements ICollectionChangedEventHandler<IMicroscope>
    {
        /**
         * Keeps DiscoveryBase's item store in step with the manager's microscope collection.
         */
        private IMicroscopeDeviceManager _mgr;

        /**
         Provides a facade for all IMicroscopeDevices.  Satisfies IDeviceManager requirements
        */
        public IMicroscopeDeviceManagerAdapter(IMicroscopeDeviceManager mgr)
        {
            _mgr = mgr;
            // Existing microscopes are copied in before the collection-change subscription.
            for(IMicroscope m : mgr.getAvailableMicroscopes())
            {
                super.AddItem(m);
            }

            // The adapter is its own collection-change handler through Invoke.
            _mgr.getAvailableMicroscopes().CollectionChanged().AddHandler(this);
        }

        public void Invoke(CollectionChangedAction action, IMicroscope oldItem, IMicroscope newItem, int index)
        {
            switch (action)
            {
                case Add:
                    super.AddItem(newItem);
                    break;
                case Clear:
                {
                    // The values are copied first because RemoveItem changes the map being
                    // iterated.
                    ArrayList<IDevice> list = new ArrayList<IDevice>(super.getItems().values());
                    for (IDevice d : list)
                    {
                        super.RemoveItem(d);
                    }
                }
                break;
                case Remove:
                    super.RemoveItem(oldItem);
                    break;
                // Replace is applied as a remove followed by an add, skipping whichever side is
                // null.
                case Replace:
                    if (oldItem != null)
                        super.RemoveItem(oldItem);
                    if (newItem != null)
                        super.AddItem(newItem);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     Provides a facade for all IOrcaDevices.  Satisfies IDeviceManager requirements

    */
    private static class IOrcaDeviceManagerAdapter extends DiscoveryBase<IDevice>
            implements ICollectionChangedEventHandler<IOrcaDevice>
    {
        /**
         * Applies the same mapping as the microscope adapter to the Orca manager's device
         * collection.
         */
        private IOrcaDeviceManager _mgr;

        /**
         Provides a facade for all IOrcaDevices.  Satisfies IDeviceManager requirements
        */
        public IOrcaDeviceManagerAdapter(IOrcaDeviceManager mgr)
        {
            _mgr = mgr;
            for(IOrcaDevice m : mgr.getAvailableDevices())
            {
                super.AddItem(m);
            }
            _mgr.getAvailableDevices().CollectionChanged().AddHandler(this);
        }

        public void Invoke(CollectionChangedAction action, IOrcaDevice oldItem, IOrcaDevice newItem, int index)
        {
            switch (action)
            {
                case Add:
                    super.AddItem(newItem);
                    break;
                case Clear:
                {
                    // Snapshot first, as in the microscope adapter, so the removal loop does not
                    // change the map while iterating it.
                    ArrayList<IDevice> list = new ArrayList<IDevice>(super.getItems().values());
                    for (IDevice d : list)
                    {
                        super.RemoveItem(d);
                    }
                }
                break;
                case Remove:
                    super.RemoveItem(oldItem);
                    break;
                case Replace:
                    if (oldItem != null)
                        super.RemoveItem(oldItem);
                    if (newItem != null)
                        super.AddItem(newItem);
                    break;
                default:
                    break;
            }
        }
    }
    //endregion
}
