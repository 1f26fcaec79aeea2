package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IValidateInputs;
import com.daldevex.fit.fcmobile.application.ValidationFailedEventArgs;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.usbpowermeter.OPMDeviceHost;

import java.util.Locale;
import java.util.TreeSet;

/// <summary> 
/// Class that holds the general setup to be used when an OPM is connected. 
/// </summary> 
@SuppressWarnings("nls")
public class OPMGeneralSetup extends SetupGroup implements INotifyPropertyChanged, IValidateInputs
{
    private EventHandlerTDelegate<ValidationFailedEventArgs> _validationFailedEvent = new EventHandlerTDelegate<ValidationFailedEventArgs>();
    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();

    /// <summary> 
    /// The device.
    /// </summary> 
    private IOPMDevice _device;

    /// <summary> 
    /// The wavelength table manager. 
    /// </summary> 
    private ObservableCollection<Integer> _wavelengthTable;

    /// <summary> 
    /// The default wavelengths. 
    /// </summary> 
    public static final TreeSet<Integer> DefaultWaves = new TreeSet<Integer>(OPMDeviceHost.DefaultWavelengths);

    /// <summary> 
    /// The threshold. 
    /// </summary> 
    private ObservableProperty<Double> _thresholdProp;

    /// <summary> 
    /// The threshold input. 
    /// </summary> 
    private ObservableProperty<String> _thresholdInput;

    /// <summary> 
    /// The selected wavelength. 
    /// </summary> 
    private ObservableProperty<Integer> _selectedWavelength;

    /// <summary> 
    /// The available wavelengths. 
    /// </summary> 
    private ObservableCollection<Integer> _availableWaves;

    /// <summary> 
    /// The read only available waves. 
    /// </summary> 
    private ReadOnlyObservableCollection<Integer> _readOnlyAvailableWaves;
    private ReadOnlyObservableCollection<Integer> _readOnlyStoredWaves;

    private IMessageBoxService _msgBoxSvc;

    /// <summary>
    /// Creates a new OPMGeneralSetup instance.
    /// </summary>
    /// <param name="device">The Device Instance</param>
    /// <param name="eventScope">Service API for the Event Scope</param>
    /// <param name="msgBoxSvc">Service API for Message boxes</param>      
    public OPMGeneralSetup(IOPMDevice device, IEventScope eventScope, IMessageBoxService msgBoxSvc, ILoggerFactory loggerFactory)
    {
        super("General", eventScope, loggerFactory, EventIDs.Window.DeviceSetupPreviewClosed, EventIDs.Window.DeviceSetupClosed);

        // Property changes go through this class's NotifyPropertyChanged override, so a Threshold
        // change also raises PowerThreshold.
        IActionT<String> _notifyPropertyChanged=new IActionT<String>(){
          
          @Override public void Invoke(String item)
          {
            NotifyPropertyChanged(item);
          }};
        
        // Set the device to the passed in device
        _device = device;

        // Initialize a tracker for the wavelength table
        _wavelengthTable = new ObservableCollection<Integer>();
        // Starts as a copy of the device's stored list. Edits stay local until CommitChanges
        // compares them with the device.
        _wavelengthTable.addAll(_device.getStoredWavelengths());

        // Initialize the threshold property tracker
        _thresholdProp = new ObservableProperty<Double>(this, "Threshold", Double.class, _notifyPropertyChanged);
        _thresholdProp.setValue(_device.getThreshold());

        // Initialize the current threshold input
        _thresholdInput = new ObservableProperty<String>(this, "ThresholdInput", String.class, _notifyPropertyChanged);
        // The text box starts from the device value, e.g. 20.15 becomes "20.15". CommitChanges
        // reads back only this text, not the Threshold property.
        _thresholdInput.setValue(String.valueOf(_device.getThreshold()));

        // Initialize the selected wavelength
        _selectedWavelength = new ObservableProperty<Integer>(this, "SelectedWavelength", Integer.class, _notifyPropertyChanged);
        // -1 means no wavelength is selected. RemoveSelectedWavelength resets the selection to it.
        _selectedWavelength.setValue(-1);

        // Set the available wavelengths
        _availableWaves = new ObservableCollection<Integer>();
        _readOnlyAvailableWaves = new ReadOnlyObservableCollection<Integer>(_availableWaves);
        _readOnlyStoredWaves = new ReadOnlyObservableCollection<Integer>(_wavelengthTable);
        // Available means defaults not already stored, e.g. defaults {1310, 1550} with 1310 stored
        // leaves {1550}.
        _availableWaves.addAll(DefaultWaves);

        // Remove all of the wavelengths from being available if they are in use in the 
        // wavelength table already
        _availableWaves.removeAll(_wavelengthTable);

        // Save the message box
        _msgBoxSvc = msgBoxSvc;
    }
    /// <summary>
    /// Stored Wavelengths
    /// </summary>
    public ReadOnlyObservableCollection<Integer> getStoredWavelengths()
    {
        return _readOnlyStoredWaves;
    }
    /// <summary>
    /// Selected Wavelengths
    /// </summary>
    public int getSelectedWavelength()
    {
        // Unboxes the stored Integer. The start value is -1 and the setter takes an int, so these
        // setters never leave it null.
        return _selectedWavelength.getValue();
    }
    public void setSelectedWavelength(int value)
    {
        _selectedWavelength.setValue(value); 
    }

    /**
     * Returns the current threshold in dBm (will always be a double represented in 
     * hundredths place. i.e. 20.15)
     * 
     * @return double threshold
     */
    public double getThreshold()
    {
        return _thresholdProp.getValue();
    }

    /**
     * Set the threshold of the OPM
     * @param value (will always be a double represented in hundredths place. i.e. 20.15)
     */
    public void setThreshold(double value)
    {
        _thresholdProp.setValue(value);
    }

    /**
     * The current text value of the threshold box from the user interface
     * @return
     */
    public String getThresholdInput()
    {
        return _thresholdInput.getValue();
    }
    public void setThresholdInput(String value)
    {
        _thresholdInput.setValue(value);
    }

    /**
     * Commits any changes.
     * 
     * @see com.daldevex.fit.applications.setup.SetupGroup#CommitChanges()
     */
    @Override
    public void CommitChanges()
    {
        // Logs the full list and the changes, sends removals, then additions, then the clamped
        // threshold. Each logged list ends with a trailing ", ".
        String string = "";
        double threshold;
        
        // Output commited wavelengths to the log to help with potential support issues.

        for (Integer i : _wavelengthTable)
        {
          string += i.toString() + ", ";
        }

        // Write out the committed wavelengths
        Logger.Debug("Committing wavelengths: " + string);

        // Determine what the user has added and write that out
        string = "";
        
        // Added is the local table minus the device list, and removed is the reverse. E.g. device
        // {850, 1310} with table {1310, 1550} gives added {1550} and removed {850}. The two sets
        // never overlap, and the TreeSet logs them in ascending order.
        TreeSet<Integer> addedWavs = new TreeSet<Integer>();
        addedWavs.addAll(_wavelengthTable);

        addedWavs.removeAll(_device.getStoredWavelengths());

        for (Integer i : addedWavs)
        {
          string += i.toString() + ", ";
        }

        Logger.Debug("User added: " + string);

        // Determine what the user has removed and write that out
        string = "";
        TreeSet<Integer> removedWavs = new TreeSet<Integer>();
        removedWavs.addAll(_device.getStoredWavelengths());

        removedWavs.removeAll(_wavelengthTable);

        for (Integer i : removedWavs)
        {
          string += i.toString() + ", ";
        }

        // Removals are sent before additions. Since the sets are disjoint, the order only affects
        // how many wavelengths the device holds in between.
        Logger.Debug("User removed: " + string);

        // Remove wavelenghts that the user has opted to remove
         _device.getRemoveStoredWavelengths().Execute(removedWavs);
       
        // Add wavelenghts that the user has opted to add
         _device.getAddStoredWavelengths().Execute(addedWavs);

        // Set the threshold
        try
        {
            // Get the double, round to hundredths place
            threshold = Double.parseDouble(_thresholdInput.getValue());
            // Rounds through text to two decimals, e.g. "20.156" becomes 20.16. Empty or
            // non-numeric text throws and ends in the catch.
            String temp=String.format(Locale.ROOT, "%.2f", threshold); 
            threshold=Double.parseDouble(temp);
        }
        catch (Exception ex)
        {
            // Any parse failure, including null text, falls back to 0, which means disabled.
            Logger.Debug("Invalid OPM threshold entered.");

            // Set the threshold to 0 indicating that it is disabled
            threshold = 0;
        }

        // Make sure to only send in values that are supported.
        if (threshold < -99.99)
        {
            // Clamps to -99.99..99.99, e.g. 150 is sent as 99.99. The fallback 0 is already in
            // range.
            threshold = -99.99;
        }
        else if (threshold > 99.99)
        {
            threshold = 99.99;
        }

        // Set the threshold to the validated value
         _device.getSetThreshold().Execute(threshold);
    }
    
    
    @Override
    public IEventHandlerT<ValidationFailedEventArgs> ValidationFailed()
    {

        return _validationFailedEvent;
    }
    
    
    @Override
    public boolean ValidateInputs()
    {
        boolean result = true;
        // Only the wavelength count is checked. A table exactly at capacity passes.
        if (_wavelengthTable.size() > _device.getMaxAllowableStoredWavelengths())
        {
            result = false;
        }
        return result;
    }
    @SuppressWarnings("hiding")
    /* (non-Javadoc)
     * @see com.daldevex.fit.applications.setup.SetupGroup#NotifyPropertyChanged(java.lang.String)
     */
    @Override
    protected void NotifyPropertyChanged(String propertyName)
    {
        // For the group
        super.NotifyPropertyChanged(propertyName);

        // A threshold change also updates the power threshold
        if (propertyName.equals("Threshold"))
        {
            // PowerThreshold listeners are told about every Threshold change as well.
            super.NotifyPropertyChanged("PowerThreshold");
        }
    }
    /// <summary> 
    /// Gets the default wavelengths. 
    /// </summary> 
    /// <returns>The default wavelengths.</returns> 
    public TreeSet<Integer> getDefaultWavelengths()
    {
        return DefaultWaves;
    }

    /// <summary> 
    /// Gets the available wavelengths. 
    /// </summary> 
    /// <returns>The available wavelengths.</returns> 
    public ReadOnlyObservableCollection<Integer> getAvailableWavelengths()
    {
        return _readOnlyAvailableWaves;
    }

    /// <summary> 
    /// Method to add a wavelength to the device. 
    /// </summary> 
    public void AddWavelength(int wavelength)
    {
        // Limit the Wavelength value
        if (wavelength < 780)
        {
            // Input is clamped to 780..1800 before insertion, e.g. 700 is stored as 780.
            wavelength = 780;
        }
        else if (wavelength > 1800)
        {
            wavelength = 1800;
        }

        // The table is kept ascending. The new value goes before the first entry that is >= it,
        // e.g. 1490 into [850, 1310, 1550] gets index 2. An equal value lands in front of the
        // existing entry. index stays 0 for an empty table or when every entry is larger.
        int index = 0;
        boolean lessThan = false;
        boolean greaterThan = false;

        // Find an index to add the wavelength to
        int size = _wavelengthTable.size();

        // Search through the wavelength table if it has at least one entry. It will not perform this search if this is
        // an initial empty set.
        if (size > 0)
        {
            for (int i = 0; i < size; i++)
            {
                // Both flags stay true once set, so the loop stops at the first entry not smaller
                // than the new value.
                if (_wavelengthTable.get(i) <= wavelength)
                {
                    lessThan = true;
                }
                if (_wavelengthTable.get(i) >= wavelength)
                {
                    greaterThan = true;
                }

                // If we are at a place in the list where we are greater than that wavelength then let's add it.
                if (lessThan && greaterThan)
                {
                    index = i;
                    break;
                }
            }
        }

        // If the wavelength is greater than everything in the table, add it to the end
        if (lessThan && !greaterThan)
        {
            // Reached only when every entry is smaller, e.g. 1625 after [850, 1550].
            _wavelengthTable.add(wavelength);
        }
        else
        {
            // Add wavelength to table at specified index
            _wavelengthTable.add(index, wavelength);
        }

        // Remove the wavelength from being available. This way it is already checked
        _availableWaves.remove((Integer) wavelength);

        // Select the wavelength
        _selectedWavelength.setValue(wavelength);
    }

    /// <summary> 
    /// Removes the selected wavelength. 
    /// </summary> 
    public void RemoveSelectedWavelength()
    {
        if (_selectedWavelength.getValue() != null)
        {
            // The Integer cast selects remove(Object), which removes by value; a plain int would
            // be read as a list index. AddWavelength relies on the same cast for _availableWaves.
            _wavelengthTable.remove(_selectedWavelength.getValue());

            // Check to see if that wavelength is part of the default wavelengths and if it is then make it diplay as an available waveleng
            if (DefaultWaves.contains(_selectedWavelength.getValue()))
            {
                // Only default wavelengths go back to the available list. A custom value simply
                // leaves both lists.
                _availableWaves.add(_selectedWavelength.getValue());
            }
        }
        // The selection is cleared even when nothing was removed. With -1 selected, the remove
        // above matches nothing added through AddWavelength, since that clamps to 780..1800.
        _selectedWavelength.setValue(-1);
    }
    /// <summary>
    /// Returns the amount of wavelengths that the device can store
    /// based on its Hardware and Firmware
    /// </summary>
    public int getWavelengthsCapacity() {
        return _device.getMaxAllowableStoredWavelengths();
    }

    /// <summary>
    /// Returns if the device supports setting a threshold.
    /// </summary>
    /// <returns>Threshold Support</returns>
    public boolean getIsThresholdSupported()
    {
        return _device.getIsThresholdSupported();
    }
}
