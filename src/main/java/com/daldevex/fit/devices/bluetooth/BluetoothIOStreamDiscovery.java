/*
 * Tracks paired Bluetooth devices that have no open stream in an out-of-range list, and tries to
 * connect to them from a shared polling task. The poll runs on a static scheduler every second and
 * sends each out-of-range device that isn't already being pinged to ThreadPool, which tries an
 * insecure RFCOMM connection. A successful ping leaves the connected socket in _socketMap, and
 * AddDeviceImpl takes it from there to build the device stream and register it with the base
 * class. When a stream closes, RemoveDeviceImpl disposes it and returns the device to the
 * out-of-range list if it is still paired. Pairing updates rebuild the list and dispose streams
 * whose device is no longer paired.
 */
package com.daldevex.fit.devices.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.daldevex.fit.devices.DiscoveryBase;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.ExceptionEventArgs;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;
import com.daldevex.fit.fcmobile.application.settings.IBluetooth;
import com.daldevex.fit.fcmobile.application.workflow.ThreadPool;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.smartclassfiber.SCFBTStream;
import com.daldevex.fit.smartclassfiber.TantorDeviceHost;
import com.daldevex.fit.usbpowermeter.PowerChekBTStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This class manages Bluetooth enumeration of paired Bluetooth devices
 * (PowerChek, Tantor, etc.). To handle updates to the list of paired bluetooth
 * devices, an instance of "IBluetooth" is passed into the constructor.
 * <p>
 * Member variables:
 * <ul>
 * <li> _pairedDevicesHandler - handler that refreshes the device list when the paired devices change
 * </ul>
 *
 */
public class BluetoothIOStreamDiscovery extends DiscoveryBase<BluetoothIOStream> {
    private final ILogger _Logger = FCMLog.getLogger(this);

    // Handler for exceptions
    private static IExceptionHandler _exceptionHandler;

    // Synchronization lock object
    private Object _lock = new Object();
    /**
     * Guards _initializeNotification, so each instance schedules its poll only once.
     */
    private boolean _isListening;

    /**
     * These statics are shared by every instance: _SLock serializes polling and list rebuilds,
     * _queryHandle is the current periodic poll, and _pollOwner is the instance that scheduled it
     * last. Only that instance stops the executor in Dispose.
     */
    private static Object _SLock = new Object();
    private static ScheduledFuture<?> _queryHandle;
    private static BluetoothIOStreamDiscovery _pollOwner;

    // List of bluetooth devices 
    private ArrayList<BluetoothDiscoveryInfo> _outOfRangeDevices = new ArrayList<BluetoothDiscoveryInfo>();
    /**
     * Devices whose stream has been created; the Closed handler looks one up here by name.
     */
    private ArrayList<BluetoothDiscoveryInfo> _connectedDevices = new ArrayList<BluetoothDiscoveryInfo>();

    // Executors for scheduling bluetooth events
    private static ScheduledExecutorService _scheduleExecutor;
	
    // Handler for paired devices event
    private IEventHandler _pairedDevicesHandler;
    private IBluetooth _bluetoothSettings;
    private BluetoothAdapter _adapter;
    /**
     * Maps an address to the socket a ping connected, until AddDeviceImpl removes it and hands it
     * to a new stream.
     */
    private HashMap<String, BluetoothSocket> _socketMap;
    /**
     * Holds true for an address while its ping task is outstanding, so later polls don't start a
     * second ping for that device.
     */
    private HashMap<String, Boolean> _pingInProgressMap;
    /**
	 * SSP UUID service
	 */
    private static final UUID CONNECTION_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothIOStreamDiscovery(IBluetooth bluetoothSettings, IBluetoothBroadcastReceiver receiver){
        
    	Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
    	
    	if (_exceptionHandler == null) {
    		_exceptionHandler = ExceptionHandler.getInstance();
    	}
    	
        // The default uncaught-exception handler is replaced only when it isn't already an
        // IExceptionHandler.
        if (!(currentHandler instanceof IExceptionHandler)) {
        	Thread.setDefaultUncaughtExceptionHandler(_exceptionHandler);
        }
        
        _pairedDevicesHandler = new IEventHandler() {
            @Override
            public void Invoke(Object sender, EventArgs e) {
                _updateDeviceList();
            }
        };

        // Store local reference to bluetooth settings
        _bluetoothSettings = bluetoothSettings;

        _bluetoothSettings.PairedDevicesUpdated().AddHandler(_pairedDevicesHandler);

        _adapter = BluetoothAdapter.getDefaultAdapter();
        _socketMap = new HashMap<String, BluetoothSocket>();
        _pingInProgressMap = new HashMap<String, Boolean>();

        // The list is filled before polling starts, so the first poll, 100 ms later, already has
        // devices to ping.
        _updateDeviceList();
        _initializeNotification();
    }

    private void _initializeNotification() {
        if (!_isListening) {
            _isListening = true;
            _updateThreadExecutor();
        }
    }

    private void _updateThreadExecutor() {
        // The executor is static. The first instance creates it; a later instance submits a task
        // that cancels the existing periodic poll, and each instance then schedules its own poll.
        if (_scheduleExecutor == null) {
            _scheduleExecutor = Executors.newSingleThreadScheduledExecutor();
        } else if (_scheduleExecutor != null) {
            // The cancel runs on the scheduler thread itself. cancel(true) may interrupt the
            // previous instance's poll while it is running.
            final ScheduledFuture<?> previousHandle = _queryHandle;
            _scheduleExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    previousHandle.cancel(true);
                }
            });
        }
        Runnable updateStaticHardwareEvents = new Runnable()
        {
            @Override
            public void run()
            {
                // Catching here matters because scheduleAtFixedRate suppresses all later runs once
                // a run throws.
                try {
                    _pollForDevices();
                } catch (final Exception e) {
                    _exceptionHandler.post(new ExceptionEventArgs(e));
                }
            }
        };

        // The first poll runs after 100 ms and then every 1000 ms, e.g. at 100, 1100 and 2100 ms.
        _queryHandle = _scheduleExecutor.scheduleAtFixedRate(updateStaticHardwareEvents, 100, 1000, TimeUnit.MILLISECONDS);
        _pollOwner = this;
    }

    private void _pollForDevices() {
        synchronized (_SLock) {
            // Polling does nothing unless the adapter reports STATE_ON.
            if (_adapter != null && _adapter.getState() == BluetoothAdapter.STATE_ON) {
                List<BluetoothDiscoveryInfo> devices;
                synchronized (_outOfRangeDevices) {
                    // A snapshot is iterated, so list rebuilds and adds made under the list's
                    // monitor don't disturb this loop.
                    devices = new ArrayList<BluetoothDiscoveryInfo>(_outOfRangeDevices);
                }
                for (BluetoothDiscoveryInfo device : devices) {
                    final String address = device.getName();

                    boolean hasDeviceBeenPinged = false;

                    // An address with no entry counts as not being pinged.
                    if (_pingInProgressMap.containsKey(address)) {
                        hasDeviceBeenPinged=_pingInProgressMap.get(address);
                    }

                    if (!hasDeviceBeenPinged) {
                        // The address is marked before the task is submitted, so a connect that
                        // blocks past the next poll doesn't cause a duplicate ping.
                        _pingInProgressMap.put(address, true);
                        ThreadPool.submit(new Runnable() {
                            @Override
                            public void run() {
                                // _lock serializes pings with stream adds and removals.
                                synchronized (_lock) {
                                    device.setStatus(BluetoothDiscoveryInfo.BluetoothStatus.Searching);

                                    boolean inRange = _pingDeviceInRange(device.getDeviceObject());
                                    if (inRange) {
                                        AddDeviceImpl(device);
                                    }
                                }

                                // Cleared after the lock is released. A device that connected has
                                // already left the out-of-range list, so it won't be pinged again.
                                _pingInProgressMap.put(address, false);
                            }
                        });
                    }
                }
            }
        }
    }
    
    /**
	 * Create an insecure bluetooth socket connection and check whether the device is in range
	 */
	private boolean _pingDeviceInRange(BluetoothDevice device) {
        // Returns true only when the socket is connected and the device is bonded.
        // BLUETOOTH_SOCKET_LOCK is also taken by BluetoothSocketIOStream open and close, so a ping
        // never overlaps them.
        BluetoothSocket socket = null;
		boolean inRange = false;
		
		synchronized (BluetoothSocketIOStream.BLUETOOTH_SOCKET_LOCK) {

            if (_adapter != null && _adapter.getState() == BluetoothAdapter.STATE_ON) {
                try {
                    socket = device.createInsecureRfcommSocketToServiceRecord(CONNECTION_UUID);
                } catch (IOException e) {
                    // Do nothing
                }

                if (socket == null) {
                    // If creating the socket failed, the result is false.
                    return inRange;
                } else if (socket.isConnected()) {
                    // On this path nothing is put in _socketMap, so AddDeviceImpl finds no socket
                    // and creates no stream.
                    inRange = device.getBondState() == BluetoothDevice.BOND_BONDED;
                } else {
                    try {
                        // The socket is stored before connecting, so AddDeviceImpl can take it. If
                        // connect fails, it is removed and closed.
                        _socketMap.put(device.getAddress(), socket);
                        // Discovery is cancelled first, because an ongoing scan slows down a
                        // connection attempt.
                        _adapter.cancelDiscovery();
                        socket.connect();

                        // A connection to an unbonded device returns false, but its socket stays
                        // in the map.
                        inRange = device.getBondState() == BluetoothDevice.BOND_BONDED;
                    } catch (IOException e) {
                        _socketMap.remove(device.getAddress());
                        try {
                            socket.close();
                        } catch (IOException closeException) {
                            // Do nothing
                        }
                    }
                }
            }
        }
		
		return inRange;
	}

    /**
     * Clears the out-of-range list and refills it with paired devices that have no stream under
     * their name, then disposes streams that match no paired device.
     */
    public void _updateDeviceList(){
        synchronized(_SLock) {
            if (_adapter != null) {
				
				// Get list of paired devices
                List<BluetoothDiscoveryInfo> pairedDevices = _bluetoothSettings.getPairedDevices();

                // Identify potential device to add to _outOfRangeDevices list
                synchronized (_outOfRangeDevices) {
                _outOfRangeDevices.clear();

				// Preemptively add any paired devices that are currently not connected or in the out of range list
                for (BluetoothDiscoveryInfo device : pairedDevices) {
                    if (!super.getItems().containsKey(device.getName())) {
                        // The contains check uses equals, so duplicate entries in the paired list
                        // are added once.
                        if (!_outOfRangeDevices.contains(device)) {
                            _outOfRangeDevices.add(device);
                        }
                    }
                }
                }
				
                // Build list of streams to remove from list of active bluetooth interfaces
                List<BluetoothIOStream> unpairedStreams = new ArrayList<BluetoothIOStream>();
                for (BluetoothIOStream bs : super.getItems().values()) {
                    boolean found = false;
                    for (BluetoothDiscoveryInfo device : pairedDevices) {
                        // Streams are matched to paired devices by comparing names.
                        if (device.getName().equals(bs.getName())) {
                            found = true;
                            break;
                        }
                    }

                    if (!found){
                        unpairedStreams.add(bs);
                    }
                }
				
                // Remove unpaired devices
                for (BluetoothIOStream bs : unpairedStreams) {
					synchronized(_lock){
                    	BluetoothDiscoveryInfo updateStatus = new BluetoothDiscoveryInfo(null, bs.getName(), null);
                    	updateStatus.setStatus(BluetoothDiscoveryInfo.BluetoothStatus.Searching);

                    	// The stream is disposed before it is removed from the base collection.
                    	bs.Dispose();
                    	_Logger.Debug("Removing BluetooothDeviceInterface at address " + bs.getName());
                        super.RemoveItem(bs);
					}
                }
            }
        }
    }
	
	/**
	 * Creates a stream only if none exists under the device name and a ping left a socket for it;
	 * remove() hands that socket to the stream.
	 */
	private void AddDeviceImpl(BluetoothDiscoveryInfo device) {
        if (!super.getItems().containsKey(device.getName())) {
            BluetoothDevice deviceObject = device.getDeviceObject();
            BluetoothSocket socket = _socketMap.remove(device.getName());
            if (socket != null) {
                _Logger.Debug("Creating new BluetoothIOStream at address " + device.getName() + ", bluetoothID = " + device.getBluetoothID());
                device.setStatus(BluetoothDiscoveryInfo.BluetoothStatus.Connected);
                BluetoothIOStream bs = null;
                // The Tantor ID selects SCFBTStream; any other ID gets PowerChekBTStream.
                if (device.getBluetoothID().equals(TantorDeviceHost.BLUETOOTH_ID)) {
                    bs = new SCFBTStream(deviceObject, socket, device.getBluetoothID(), this);
                } else {
                    bs = new PowerChekBTStream(deviceObject, socket, device.getBluetoothID(), this);
                }

                // Bind bluetooth I/O stream handlers
                if (bs != null) {
                    // On close, the device entry with the stream's name is found in
                    // _connectedDevices and passed to RemoveDeviceImpl.
                    bs.Closed().AddHandler(new IEventHandler() {
                        @Override
                        public void Invoke(Object sender, EventArgs e) {
                            BluetoothDiscoveryInfo targetDevice = null;
                            // Find getName() of device in list
                            for (BluetoothDiscoveryInfo connectedDevice : _connectedDevices) {
                                if (connectedDevice.getName().equals(((BluetoothIOStream) sender).getName())) {
                                    targetDevice = connectedDevice;
                                    break;
                                }
                            }

                            if (targetDevice != null) {
                                RemoveDeviceImpl(targetDevice);
                            }
                        }
                    });
                }

                // The device leaves the out-of-range list before the stream is added, so later
                // polls stop pinging it.
                synchronized (_outOfRangeDevices) {
                    _outOfRangeDevices.remove(device);
                }
                _connectedDevices.add(device);

                super.AddItem(bs);
            }
        }
	}
	
	/**
	 * Acts only if a stream exists under the device name, which makes a second call for the same
	 * device a no-op.
	 */
	private void RemoveDeviceImpl(BluetoothDiscoveryInfo device) {
        synchronized (_lock){
            if (super.getItems().containsKey(device.getName())){
                device.setStatus(BluetoothDiscoveryInfo.BluetoothStatus.Searching);
                BluetoothIOStream bs = super.getItems().get(device.getName());

                bs.Dispose();
                _Logger.Debug("Removing BluetoothIOStream at address " + device.getName());

                // Only add back to list of potential paired devices if the device is actually paired
                if (_bluetoothSettings.getPairedDevices().contains(device)) {
                    synchronized (_outOfRangeDevices) {
                        _outOfRangeDevices.add(device);
                    }
                }

                _connectedDevices.remove(device);
                super.RemoveItem(bs);
            }
        }
    }

	/**
	 * Dispose resources
	 */
    public void Dispose(){
		// Disposes every stream, unsubscribes from pairing updates and clears the items. The
		// static poll is stopped here when this instance owns it.
		for (String key : super.getItems().keySet()) {
            // Every stream is disposed before this instance's items are cleared.
            if (super.getItems().get(key) instanceof IDisposable) {
                ((IDisposable) super.getItems().get(key)).Dispose();
            }
        }

        _bluetoothSettings.PairedDevicesUpdated().RemoveHandler(_pairedDevicesHandler);
        // An instance that is no longer the owner doesn't stop the poll, because its own poll was
        // cancelled when a later instance scheduled one.
        if (_pollOwner == this) {
            // cancel(false) lets a poll that is already running finish.
            _queryHandle.cancel(false);
            _scheduleExecutor.shutdown();
            // Nulling the executor means the next constructor creates a fresh one instead of
            // cancelling a stale handle.
            _scheduleExecutor = null;
            _queryHandle = null;
            _pollOwner = null;
        }
        super.getItems().clear();
	}
}
