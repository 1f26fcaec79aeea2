package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventType;
import com.daldevex.fit.devices.HardwareDiscovery;
import com.daldevex.fit.devices.HardwareDiscoveryInfo;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Discovers available serial ports and creates I/o Streams for reading/writing
 */
public class SerialStreamDiscovery implements IDiscoveryBase<SerialStream>, IDisposable {
	/** Logger. */
	private final ILogger _Logger = FCMLog.getLogger(this);
	
    /** List of available serial port names */
    private HashSet<String> _availableCOMPorts;

    /** Hardware Discovery Class */
    private HardwareDiscovery _hardwareDiscovery;

    /** Event Handling for when a new serial port arrives/removed */
    private EventHandlerTDelegate<DiscoveryEventArgs<SerialStream>> _itemArrived = 
    		new EventHandlerTDelegate<DiscoveryEventArgs<SerialStream>>();
    private EventHandlerTDelegate<DiscoveryEventArgs<SerialStream>> _itemRemoved =
    		new EventHandlerTDelegate<DiscoveryEventArgs<SerialStream>>();
  
    //------------------------------------------------------------------------------------------------------------------
    /**
    * Constructor.  Adds the currently available serial ports and subscribes to arrival/removal notifications.
     * @param validHardwareIDs Hardware IDs of the serial devices to discover
    */
    public SerialStreamDiscovery(Set<HardwareID> validHardwareIDs) {
        // Ports are tracked by device name, so each name appears at most once.
        _availableCOMPorts = new HashSet<String>();

        //Initialize notification of arriving serial ports
        _hardwareDiscovery = new HardwareDiscovery(validHardwareIDs);

        // Ports already present are added before the handlers are attached and notification
        // starts.
        for(HardwareDiscoveryInfo hardwareInfo : _hardwareDiscovery.GetAvailableItems()) {
            TryAddDevice(hardwareInfo);
        }

        _hardwareDiscovery.ItemArrived().AddHandler(new IEventHandlerT<DiscoveryEventArgs<HardwareDiscoveryInfo>>() {
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<HardwareDiscoveryInfo> e) {
				TryAddDevice(e.getItem());
			}
		});

        _hardwareDiscovery.ItemRemoved().AddHandler(new IEventHandlerT<DiscoveryEventArgs<HardwareDiscoveryInfo>>() {
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<HardwareDiscoveryInfo> e) {
				TryRemoveDevice(e.getItem());
			}
		});

        // Notification starts only after both handlers are attached.
        _hardwareDiscovery.InitializeNotification();
    }

    /** Function called when a serial port arrives and gives us details about the serial port */
    private void TryAddDevice(HardwareDiscoveryInfo hardwareInfo) {
        // this is the name of the com port
        String deviceID = hardwareInfo.getDeviceObject().getDeviceName();
        
        // Set.add is false for a name already present, so a repeated arrival neither adds a second
        // Closed handler nor raises ItemArrived twice.
        if(deviceID != null && _availableCOMPorts.add(deviceID)) {
            _Logger.Debug("COM Port arrived: " + deviceID);
            SerialStream stream = SerialStream.Get(deviceID, hardwareInfo.getHardwareID());
            
            // Closing a stream counts as removal of its port.
            stream.Closed().AddHandler(new IEventHandler() {
				@Override
				public void Invoke(Object sender, EventArgs e) {
					// The cast relies on Closed being raised with the stream itself as sender.
					SerialStream s = (SerialStream)sender;
		            TryRemoveDeviceHelper(s.getHardwareID(), s.getName());
				}
			});
            _itemArrived.Invoke(this, new DiscoveryEventArgs<SerialStream>(stream, DiscoveryEventType.ItemArrived));
        } 
    }

    /** Function called when a serial port is removed */
    private void TryRemoveDevice(HardwareDiscoveryInfo hardwareInfo) {
        // this is the name of the com port
        String deviceID = hardwareInfo.getDeviceObject().getDeviceName();
        TryRemoveDeviceHelper(hardwareInfo.getHardwareID(), deviceID);
    }

    private void TryRemoveDeviceHelper(HardwareID hardwareID, String deviceID) {
        // Only a name still in the set passes, so a close followed by a hardware removal raises
        // ItemRemoved once.
        if(deviceID != null && _availableCOMPorts.remove(deviceID)) {
            _Logger.Debug("COM Port removed: " + deviceID);
            // Returns the mapped stream, or a new one if the stream was disposed and left the map.
            SerialStream stream = SerialStream.Get(deviceID, hardwareID);
            _itemRemoved.Invoke(this, new DiscoveryEventArgs<SerialStream>(stream, DiscoveryEventType.ItemRemoved));
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * Returns the available serial devices
     */
	@Override
	public Iterable<SerialStream> GetAvailableItems() {
        // A snapshot: later arrivals or removals do not change the returned list.
        ArrayList<SerialStream> availableDevices = new ArrayList<SerialStream>();

        for(String deviceID : _availableCOMPorts) {
            // A name whose stream was disposed gets a new stream with no hardware ID.
            availableDevices.add(SerialStream.Get(deviceID));
        }
        return Collections.unmodifiableList(availableDevices);
	}    
	
	@Override
	public IEventHandlerTEvent<DiscoveryEventArgs<SerialStream>> ItemArrived() {
        return _itemArrived;
    }

	@Override
	public IEventHandlerTEvent<DiscoveryEventArgs<SerialStream>> ItemRemoved() {
        return _itemRemoved;
	}
	
	@Override
	public void Dispose() {
		// Only the hardware discovery is disposed; streams and their map entries remain.
		_hardwareDiscovery.Dispose();
	}
}
