package com.daldevex.fit.devices.network;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.devices.DiscoveryBase;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;
import com.daldevex.fit.fcmobile.application.inspection.InspectionModule;
import com.daldevex.fit.fcmobile.application.opm.OPMModule;
import com.daldevex.fit.fcmobile.application.pacu.IPacuDevice;
import com.daldevex.fit.fcmobile.application.pacu.PacuDeviceManager;
import com.daldevex.fit.fcmobile.application.settings.IWifi;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.smartclassfiber.PacuNetworkStream;
import com.daldevex.fit.smartclassfiber.SCFNetworkStream;
import com.daldevex.fit.usbpowermeter.OPMNetworkStream;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Provides an event handler for Network IO Streams
 */
public class NetworkIOStreamDiscovery extends DiscoveryBase<NetworkIOStream>
{
	public static final int TANTORSERVERPORT = 5002;
	public static final int PACUSERVERPORT = 5003;
	public static final int PUSB1SERVERPORT = 5004;
	public static final int PUSB2SERVERPORT = 5005;
	
	// ******************************************

	private final ILogger _Logger = FCMLog.getLogger(this);
    private final Object _lock = new Object();

	private ArrayList<NetworkDiscoveryInfo> _outOfRangeDevices;
	private ArrayList<NetworkDiscoveryInfo> _connectedDevices;
	private IWifi _networkSettings;
	private WifiManager _wifiManager;
	private IEventHandler _configuredDevicesHandler;
	private IUnityContainer _container;
	
	//  ******************************************************************

	private static IExceptionHandler _exceptionHandler;
	
	private static final Object _SLock = new Object();
	
	// lock the addition of a device to the socketMap so it isn't cleared
	// before it is retrieved
	private static final Object AddedDeviceLock = new Object();
	
	private Thread _serverThread;
	private ServerSocket serverSocket = null;
	private Thread _pacuThread;
	private ServerSocket pacuServerSocket = null;
	
	private Thread _pUSB1Thread;
	private ServerSocket pUSB1Socket = null;
	private Thread _pUSB2Thread;
	private ServerSocket pUSB2Socket = null;

	private boolean _isListening;
	// The server sockets the listening threads opened, so Dispose can close them
	private final List<ServerSocket> _serverSockets = new ArrayList<ServerSocket>();
	private HashMap<String, Socket> _socketMap;

	//  ************************************************************************************************************

	/**
	 * Handles network event alerts
	 * 
	 * @param container - Unity container library
	 * @param networkSettings - Controls the preferences pertaining to the network setup
	 * @param wifiBroadcastReceiver - Listens for connections to the network and alerts when it does so
	 */
	public NetworkIOStreamDiscovery(IUnityContainer container, IWifi networkSettings, IWifiBroadcastReceiver wifiBroadcastReceiver)
	{
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (_exceptionHandler == null) {
        	_exceptionHandler = ExceptionHandler.getInstance();
        }
        if (!(handler instanceof IExceptionHandler)) {
        	Thread.setDefaultUncaughtExceptionHandler(_exceptionHandler);
        }	
		
		_configuredDevicesHandler = new IEventHandler() {

			public void Invoke(Object sender, EventArgs e) {
				_updateDeviceList();
			}
		};
		
		// Initialize the outOfRangeDevices Arraylist
		_outOfRangeDevices = new ArrayList<NetworkDiscoveryInfo>();
		
		// Initialize the connectedDevices Arraylist
		_connectedDevices = new ArrayList<NetworkDiscoveryInfo>();

		_container = container;
		_networkSettings = networkSettings;
		_networkSettings.ConfiguredDevicesUpdated().AddHandler(_configuredDevicesHandler);
		
		IEventHandlerT<DiscoveryEventArgs<NetworkDiscoveryInfo>> _deviceConnectedHandler = 
				new IEventHandlerT<DiscoveryEventArgs<NetworkDiscoveryInfo>>() 
		{
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<NetworkDiscoveryInfo> e) 
			{
			}
		};
		
		wifiBroadcastReceiver.DeviceConnected().AddHandler(_deviceConnectedHandler);
		
		_wifiManager = FCMobileApp.getWifiManager();
		_socketMap = new HashMap<String, Socket>();

		_updateDeviceList();
		_initializeNotification();
	}
	
	/**
	 * Starts up threads for listening for instruments connecting to the network.
	 */
	private void _initializeNotification()
	{
		if(!_isListening)
		{		
			_isListening = true;
			
			// listen on the Tantor server port
			_serverThread = new Thread(new ServerThread(TANTORSERVERPORT, serverSocket));
			_serverThread.start();
			
			// listen on the PACU server port
			_pacuThread = new Thread(new PacuThread(PACUSERVERPORT, pacuServerSocket));
			_pacuThread.start();
			
			// listen on the first PACU USB port
			_pUSB1Thread = new Thread(new ServerThread(PUSB1SERVERPORT, pUSB1Socket));
			_pUSB1Thread.start();
			
			// listen on the second PACU USB port
			_pUSB2Thread = new Thread(new ServerThread(PUSB2SERVERPORT, pUSB2Socket));
			_pUSB2Thread.start();
		}
	}


	/**
	 * Updates the out of range devices from the configured devices and removes
	 * streams whose devices are no longer configured.
	 */
	private void _updateDeviceList() 
	{
		synchronized (_SLock) 
		{
			synchronized (AddedDeviceLock)
			{
			if (_wifiManager != null) 
			{
				List<NetworkDiscoveryInfo> configuredDevices = _networkSettings.getConfiguredDevices();

				// find devices that are connected
				_outOfRangeDevices.clear();
				for (NetworkDiscoveryInfo device : configuredDevices)
				{
					device.getName();
					if (!super.getItems().containsKey( device.getName() )) 
					{
                        if( !_outOfRangeDevices.contains(device) )
                        {
                            _outOfRangeDevices.add(device);
                        }
					}
				}

				// find devices that should be disconnected
                List<NetworkIOStream> unconfiguredStreams = new ArrayList<NetworkIOStream>();
                for( NetworkIOStream ns : super.getItems().values() )
                {
                    boolean found = false;
                    // a stream is named "BSSID:port"; a configured address is the BSSID, or
                    // "BSSID:port" once reloaded from the settings
                    String nsAddress = ns.getName().substring(0, ns.getName().lastIndexOf(':'));
                    for (NetworkDiscoveryInfo device : configuredDevices) 
                    {
                        if( device.getAddress().startsWith(nsAddress) )
                        {
                            found = true;
                            break;
                        }
                    }

                    if( !found )
                    {
                        unconfiguredStreams.add(ns);
                    }
                }

				// disconnect devices that were deleted by the user
                for( NetworkIOStream ns : unconfiguredStreams )
				{
					// stop the streams; remove from connected devices
                    synchronized( _lock )
                    {
                        NetworkDiscoveryInfo updateStatus = new NetworkDiscoveryInfo(null, ns.getDeviceName(), null);
                        updateStatus.setStatus( NetworkDiscoveryInfo.NetworkStatus.Searching );
                        
                        ns.Dispose();
                        _Logger.Debug("Removing NetworkDeviceInterface at address " + ns.getDeviceName() );
    					super.RemoveItem(ns);
                    }
				}			
			}
			}
		}
	}
	
	private void addPacu( NetworkDiscoveryInfo device )
	{
		device.getName();
		if (!super.getItems().containsKey( device.getName() ))
		{
			NetworkDevice deviceObject = new NetworkDevice(device);
			Socket socket = _socketMap.remove( device.getName() );
			if(socket != null)
			{
				_Logger.Debug("Creating new PacuNetworkStream at address " + device.getName() + ", netId = "+ device.getNetId());																		  
				device.setStatus( NetworkDiscoveryInfo.NetworkStatus.Connected );
				NetworkIOStream ns = new PacuNetworkStream(deviceObject, socket, device.getNetId(), this );
				
				// set up a closed event handler to remove the item listed above
				// so it can be reconnected
				ns.Closed().AddHandler(new IEventHandler() {
					public void Invoke(Object sender, EventArgs e)
					{
						// remove the sender network stream from the super.Items collection, so
						// it can be re-created in the future
						for( NetworkDiscoveryInfo connectedDevice : _connectedDevices )
						{
							if (connectedDevice.getDeviceNameAndPort().equals(((NetworkIOStream) sender).getDeviceNameAndPort())) {
								RemoveDeviceImpl(connectedDevice);
								break;
							}
						}
					}
				});
				_outOfRangeDevices.remove( device );
				_connectedDevices.add(device);
				super.AddItem(ns, device.getName());																				   																					
			}	
		}
	}

	/**
	 * Logic for connecting the network device.
	 * 
	 * @param device - Generic information supplied by the device itself .
	 */
	private void AddDeviceImpl(NetworkDiscoveryInfo device) 
	{
		device.getName();
		if (super.getItems().containsKey( device.getName() )) 
		{
			// the device is already present; remove the old connection first
            for( NetworkDiscoveryInfo connectedDevice : _connectedDevices )
            {
                if( connectedDevice.getDeviceNameAndPort().equals( device.getDeviceNameAndPort() ) )
                {
                    RemoveDeviceImpl( connectedDevice );
                    break;
                }
            }
		}
        
        // now we know we can add the device
		if (!super.getItems().containsKey( device.getName() )) 
		{
            NetworkDevice deviceObject = new NetworkDevice(device);
            Socket socket = _socketMap.remove( device.getName() );
            if(socket != null)
            {
                NetworkIOStream ns = null;
                _Logger.Debug("Creating new NetworkIOStream at address " + device.getName() + ", netId = "+ device.getNetId());																		  
                device.setStatus( NetworkDiscoveryInfo.NetworkStatus.Connected );

                switch(device.getPort())
                {
                case TANTORSERVERPORT:
            	   ns = new SCFNetworkStream(deviceObject, socket, device.getNetId(), this);
            	   break;
                case PACUSERVERPORT:
            	   ns = new PacuNetworkStream(deviceObject, socket, device.getNetId(), this);
            	   break;
                case PUSB1SERVERPORT:
                case PUSB2SERVERPORT:
                   // use the first available PACU
                   IPacuDevice myPacuDevice = null;
                   PacuDeviceManager pacuDeviceManager = _container.Resolve(PacuDeviceManager.class);
                	   
                   for( IPacuDevice pacuDevice : pacuDeviceManager.getAvailablePacus() )
                   {
                	   if( pacuDevice != null )
                	   {
                		   myPacuDevice = pacuDevice;
                		   break;
                	   }
                   }
                	   
                   // pick the stream type from the hardware connected to the PACU port
                   if( myPacuDevice != null )
                   {
                	   HardwareID hid;
                       if( device.getPort() == PUSB1SERVERPORT )
                    	   hid = myPacuDevice.getPortAConnection();
                       else
                    	   hid = myPacuDevice.getPortBConnection();
                       
                       // fall back to the USB status when the port connection is unknown
                       if( hid.equals(HardwareID.None) )
                       {
                    	   HardwareID[] hids = myPacuDevice.getUsbStatus();
                    	   if( device.getPort() == PUSB1SERVERPORT )
                        	   hid = hids[0];
                           else
                        	   hid = hids[1];
                       }
                       
                	   if( OPMModule.HID_HARDWARE_IDs.contains(hid))
                       {
                    	   ns = new OPMNetworkStream(deviceObject, socket, device.getNetId(), this);
                       }
                	   else if( InspectionModule.HARDWARE_IDS.contains(hid))
                       {
                    	   ns = new SCFNetworkStream(deviceObject, socket, device.getNetId(), this);
                       }
                   }
                   break;
                default:
                   break;
                }

                if(ns != null)
                {
                    // set up a closed event handler to remove the item listed above
                    // so it can be reconnected
                    ns.Closed().AddHandler(new IEventHandler() {
                        public void Invoke(Object sender, EventArgs e)
                        {
                            // remove the sender network stream from the super.Items collection, so
                            // it can be re-created in the future
                            synchronized( AddedDeviceLock )
                            {
                            for( NetworkDiscoveryInfo connectedDevice : _connectedDevices )
                            {
                                if (connectedDevice.getDeviceNameAndPort().equals(((NetworkIOStream) sender).getDeviceNameAndPort())) {
                                    RemoveDeviceImpl(connectedDevice);
                                    break;
                                }
                            }
                            }
                        }
                    });
                    _outOfRangeDevices.remove( device );
                    _connectedDevices.add(device);
                    super.AddItem(ns, device.getName());						
                }
                else
                {
                    try { socket.close(); } catch (IOException ex) { }
                }
            }
		}
	}

	/**
	 * Removes a network device from list of connected devices.
	 * 
	 * @param device - Generic information supplied by the device itself .
	 */
	private void RemoveDeviceImpl(NetworkDiscoveryInfo device) 
	{
        synchronized( _lock )
        {
            device.getName();

    		if (super.getItems().containsKey( device.getName() )) 
    		{	
    			device.setStatus( NetworkDiscoveryInfo.NetworkStatus.Searching );
    			NetworkIOStream ns = super.getItems().get( device.getName() );
    			ns.Dispose();
                _Logger.Debug("Removing NetworkIOStream at address " + device.getName() );
    			if (_networkSettings.getConfiguredDevices().contains( device ) )
                {
    				_outOfRangeDevices.add( device );
                }
    			synchronized( AddedDeviceLock )
    			{
        			_connectedDevices.remove( device );
        			super.RemoveItem(ns);
    			}
    		}
        }
	}

	/**
	 * Removes all network devices from connected devices list.
	 */
	public void Dispose() 
	{
		// a copy: a disposed stream's Closed handler removes it from the items
		for (String key : new ArrayList<String>(super.getItems().keySet()))
		{
			if( super.getItems().get(key) != null )
				super.getItems().get(key).Dispose();
            
		}
		_networkSettings.ConfiguredDevicesUpdated().RemoveHandler(_configuredDevicesHandler);
        super.getItems().clear();

		// stop listening: interrupt the threads, then close their sockets to end a blocked accept
		for (Thread thread : new Thread[] { _serverThread, _pacuThread, _pUSB1Thread, _pUSB2Thread })
			thread.interrupt();
		synchronized (_serverSockets)
		{
			for (ServerSocket socket : _serverSockets)
			{
				try { socket.close(); } catch (IOException e) { }
			}
		}
	}

	/*
	 * Creates and initiates a server thread to handle multiple hosts dedicated to a particular port.
	 */
	class ServerThread implements Runnable {

		private int PORT = 5000;
		private ServerSocket serverSocket;

		public ServerThread(int port, ServerSocket _serverSocket) {

			PORT = port;
			serverSocket = _serverSocket;
		}

		public void run() {
			
			// create the server socket for this port
			try 
			{
				serverSocket = new ServerSocket(PORT);
				synchronized (_serverSockets) { _serverSockets.add(serverSocket); }
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return;
			}

			Socket socket = null;

			while (!Thread.currentThread().isInterrupted()) 
			{
				try 
				{
					socket = serverSocket.accept();
					
					WifiInfo wifiInfo = FCMobileApp.getWifiManager().getConnectionInfo();
					NetworkDiscoveryInfo device = new NetworkDiscoveryInfo(wifiInfo);
					
					// set the port onto the device
					device.setPort(PORT);

					synchronized( AddedDeviceLock )
					{
						device.getName();
						_socketMap.put( device.getName(), socket );
						AddDeviceImpl(device);
					}
					
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					if (socket != null)
						try { socket.close(); } catch (IOException ex) { }
				}
				finally
				{
					socket = null;
				}
			}
			// a thread stopped before its first accept still closes its socket
			try { serverSocket.close(); } catch (IOException e) { }
		}
	}
	
	public class PacuThread implements Runnable {

		private int PORT = 5000;
		private ServerSocket serverSocket;

		public PacuThread(int port, ServerSocket _serverSocket) {

			PORT = port;
			serverSocket = _serverSocket;
		}

		public void run() {
			
			// create the server socket for this port
			try 
			{
				serverSocket = new ServerSocket(PORT);
				synchronized (_serverSockets) { _serverSockets.add(serverSocket); }
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return;
			}

			Socket socket = null;

			while (!Thread.currentThread().isInterrupted()) 
			{
				try 
				{
					socket = serverSocket.accept();
					
					WifiInfo wifiInfo = FCMobileApp.getWifiManager().getConnectionInfo();
					NetworkDiscoveryInfo device = new NetworkDiscoveryInfo(wifiInfo);
					
					// set the port onto the device
					device.setPort(PORT);

					synchronized( AddedDeviceLock )
					{
						device.getName();
						_socketMap.put( device.getName(), socket );
						AddDeviceImpl(device);
					}
					
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					if (socket != null)
						try { socket.close(); } catch (IOException ex) { }
				}
				finally
				{
					socket = null;
				}
			}
			// a thread stopped before its first accept still closes its socket
			try { serverSocket.close(); } catch (IOException e) { }
		}
	}
}
