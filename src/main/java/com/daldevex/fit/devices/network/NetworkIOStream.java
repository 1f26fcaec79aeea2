package com.daldevex.fit.devices.network;

import android.net.wifi.WifiManager;

import com.daldevex.fit.devices.AbstractDeviceIOStream;
import com.daldevex.fit.dotnet.ElapsedEventArgs;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.ManualResetEvent;
import com.daldevex.fit.dotnet.Timer;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.smartclassfiber.SCFNetworkStream;
import com.daldevex.fit.usbpowermeter.OPMMessageUtils;
import com.daldevex.fit.usbpowermeter.OPMNetworkStream;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Network stream which provides communication with JDSU devices over a SOCKET
 * connection.
 */
public abstract class NetworkIOStream extends AbstractDeviceIOStream
{
	private ManualResetEvent _waitForHeartbeat = new ManualResetEvent(false); 
	private boolean _heartbeatEnabled = false;
	private int skippedHeartbeatCount;
	private final int MAX_SKIPPED_HEARTBEATS = 4;
    private final int HEARTBEAT_WAIT = 250;
    private final int HEARTBEAT_PERIOD = 1000;
	

	/**
	 * Control access to the heartbeat. Turning the heart on and off also starts and/or stops
	 * the timer.
	 * 
	 * @param value - If true, the heart will beat itself upon reaching heartbeat's wait period.
	 * 				- If false, the timer stops and heartbeat wait period will not be reached.
	 */
	public void setHeartbeatEnabled( boolean value )
	{
		if( _heartbeatEnabled != value )
		{
			_heartbeatEnabled = value;
			if( _heartbeatEnabled )
			{
				_pulseTimer.Start();
			}
			else
			{
				_pulseTimer.Stop();
			}
		}
	}
	
	/**
	 * This boolean is set by the NetworkIOStream when data is received, indicating
	 * that the instrument which this IOStream is connected to has pulse.
	 */
	private final AtomicBoolean _heartbeatReceived = new AtomicBoolean(false);
	
	/**
	 * Runnable submitted to the defibrillator thread which checks the connection
	 * and sends the heartbeat message to the connected device.
	 */
	private Runnable _heartbeat = null;
	private Runnable getHeartbeat()
	{
		if(_heartbeat == null)
		{
			_heartbeat = new Runnable()
			{
			public void run() 
            {           	
            	_pulseTimer.Stop();
            	if( getIsOpen() )
            	{
	        		// If the IO stream connection has not already been dropped by
	        		// lack of heartbeat messages, check on the health of the wifi
	        		// connection here.
	        		if( !_connection.isConnected() || !_wifiManager.isWifiEnabled() )
	        		{
	        			try 
	        			{
							_connection.close();
						} 
	        			catch (IOException e) 
						{
							e.printStackTrace();
						}
	        			_Logger.Error("** Network connection error **" + Thread.currentThread().getName());
	        			Dispose();
	        		}
	        		else
	        		{

		        		if(skippedHeartbeatCount > MAX_SKIPPED_HEARTBEATS)
		        		{
		        			_Logger.Error("** Could not revive heart **" + Thread.currentThread().getName());
		        			Dispose();
		        		}
		        		else
		        		{
			        		if(_heartbeatReceived.getAndSet(false))
			        		{
			        			skippedHeartbeatCount = 0;
			        		}
			        		else
			        		{
			        			skippedHeartbeatCount++;
			        			// TODO Can we reset the socket connection here?
			        			byte[] msg = getHeartbeatMessage();
			        	        Write(msg, 0, msg.length);	
			        		}
			        		if(_heartbeatEnabled)
							{
								_pulseTimer.Start();
							}
		        		}
	        		}
            	}
            	else
            	{
            		if( _heartbeatEnabled )
            		{
						_pulseTimer.Start();
            		}
            	}
            }
        };
        }
        return _heartbeat;
	}
    
	private WifiManager _wifiManager;
	private Socket _connection;
	private NetworkDevice _device;
	private NetworkSocketIOStream _socket;
	private ExecutorService _internalThread = Executors.newSingleThreadExecutor();
	private ExecutorService _defibrillatorThread = Executors.newSingleThreadExecutor();
	private NetworkSocketIOStream.Listener _onDataRead;
	private Timer _pulseTimer;
	private int _netId;
	
	// ****************************************************************************************

	/**
	 * A decorating class for managing a socket connection.
	 * 
	 * @param device - NetworkDevice object that can be used for identification.
	 * @param socket - A socket to provide the connection
	 * @param netId - Network id of the device
	 */
	public NetworkIOStream(NetworkDevice device, Socket socket, int netId)
	{
		_netId = netId;
        _device = device;
        _connection = socket;
        
        _wifiManager = FCMobileApp.getWifiManager();
        
        _onDataRead = new NetworkSocketIOStream.Listener(){
			@Override
			public void onRunError(Exception e) {
				Dispose();
			}
			
			@Override
			public void onNewData(ByteBuffer bytes) {
				_heartbeatReceived.set(true);
				comPort_DataReceived(_socket, bytes);
			}
        };
        
		_pulseTimer = new Timer(HEARTBEAT_PERIOD);
		_pulseTimer.Elapsed().AddHandler(new IEventHandler()
		{
			@Override
			public void Invoke(Object sender, EventArgs e)
			{
				pulseTimer_Elapsed(sender, (ElapsedEventArgs) e);
			}
		});  
		setHeartbeatEnabled(true);
	}
	
	private void pulseTimer_Elapsed(Object sender, EventArgs e)
	{
		{
			// Run the heartbeat on its own thread
			try
			{
				_defibrillatorThread.submit(getHeartbeat());
			}
			catch (RejectedExecutionException ex)
			{
				// Stream is closed; no heartbeat to run
			}
		}
	}
	
	// ****************************************************************************************
	
	public String getDeviceName() 
	{
		return _device.getDeviceName();
	}
	
	public String getDeviceNameAndPort()
	{
		return _device.getDeviceName() + ":" + _connection.getLocalPort();
	}
	
	// This method is to determine if the current connection to the device is the PACU
	public boolean isPacuStream()
	{
		boolean isPacuStream = false;
		if( _device.getDeviceName().contains("FBPP-WiFi"))
		{
			if( _connection.getLocalPort() == NetworkIOStreamDiscovery.PACUSERVERPORT )
			{
				isPacuStream = true;
			}
		}
		return isPacuStream;
	}
	
	// This method is to determine if the current connection is to one of the PACU USB ports
	public boolean isPacuUsbStream()
	{
		boolean isPacuUsbStream = false;
		if( _device.getDeviceName().contains("FBPP-WiFi"))
		{
			int port = _connection.getLocalPort();
			if( port == NetworkIOStreamDiscovery.PUSB1SERVERPORT || port == NetworkIOStreamDiscovery.PUSB2SERVERPORT )
			{
				isPacuUsbStream = true;
			}
		}
		return isPacuUsbStream;
	}
	
	// This method is to determine if the current connection is to a PACU USB port with an OPM stream
	public boolean isPacuOpmStream()
	{
		boolean isPacuOpmStream = false;
		if( _device.getDeviceName().contains("FBPP-WiFi"))
		{
			int port = _connection.getLocalPort();
			if( ( port == NetworkIOStreamDiscovery.PUSB1SERVERPORT || port == NetworkIOStreamDiscovery.PUSB2SERVERPORT ) &&
				this instanceof OPMNetworkStream)
			{
				isPacuOpmStream = true;
			}
		}
		return isPacuOpmStream;
	}
	
	// This method is to determine if the current connection is to a PACU USB port with a microscope stream
	public boolean isPacuMicStream()
	{
		boolean isPacuMicStream = false;
		if( _device.getDeviceName().contains("FBPP-WiFi"))
		{
			int port = _connection.getLocalPort();
			if( ( port == NetworkIOStreamDiscovery.PUSB1SERVERPORT || port == NetworkIOStreamDiscovery.PUSB2SERVERPORT ) &&
				this instanceof SCFNetworkStream)
			{
				isPacuMicStream = true;
			}
		}
		return isPacuMicStream;
	}
	
	@Override
	public String getName()
	{
		return _device.getAddress();
	}
	
    /**
	 * Process an array of bytes for displaying as a string in the Serial Monitor.
	 * 
	 * @param bytes - Array of bytes to process.
	 * @return The processed string.
	 */
	@Override
	protected String FormatBytes(byte[] bytes) 
	{
		String msg = null;
		if (this instanceof OPMNetworkStream)
		{
			if( bytes.length > 0 )
			{
				byte cmd = bytes[0]; 
				boolean doNotTrace = _doNotTrace.contains(cmd);
				if(!doNotTrace)
					msg = OPMMessageUtils.byteArrayToHexString(bytes);
			}
		}
		else
		{
			msg = new String(bytes);
		}
		return msg;
	}
	
	/**
	 * Stops the heartbeat and the socket and shuts down the internal thread.
	 * 
	 * @throws InterruptedException - Thrown when interrupted while waiting for the shutdown.
	 */
	@Override
	protected void CloseImpl() throws InterruptedException 
	{
	    _socket.ignoreNextException();
		_pulseTimer.Stop();
		_defibrillatorThread.shutdown();
        _socket.stop();
		_internalThread.shutdownNow();
		while (!_internalThread.isShutdown())
			Thread.sleep(50);
	}	
	
	/**
	 * Overrideable message interpreter, allowing for a different format to be re-routed if necessary.
	 * @param bytes - Byte array to be formatted
	 * @param length - Number of bytes to use.
	 * @return Formatted byte array
	 */
	protected abstract byte[] GetMessageWithHeader(byte[] bytes, int length);

	/**
	 * Opens the socket stream and starts reading it on the internal thread.
	 * 
	 * @throws Exception - Thrown when network stream could not be opened.
	 */
	@Override
	protected void OpenImpl() throws Exception 
	{
	    _socket = new NetworkSocketIOStream(_device, _connection, _onDataRead);
		_socket.open();
		
		// re-generate the executor service because sometimes a disconnect may end in a shutdown call
		_internalThread = Executors.newSingleThreadExecutor();
		_internalThread.submit(_socket); 
		if (_defibrillatorThread.isShutdown())
			_defibrillatorThread = Executors.newSingleThreadExecutor();
	}

	@Override
	protected void DisposeImpl() 
	{
		Close();
	}
	
	/**
	 * Simple heartbeat message to be sent over a Network connection
	 * 
	 * @return the heartbeat message bytes
	 */
	protected abstract byte[] getHeartbeatMessage();


	/**
	 * Writes data with its header into the socket.
	 * @param bytes - Command data as bytes
	 * @param startIndex - Start index of the data (not used).
	 * @param length - Length of the byte array.
	 * @throws IOException 
	 */
	@Override
	protected void WriteImpl(byte[] bytes, int startIndex, int length) throws IOException 
	{
		byte[] msg = GetMessageWithHeader(bytes, length);
		try 
		{
			_socket.write(msg, 100);
		} 
		catch (NetworkConnectionException e) {
			// disconnect from the IO stream
			Dispose();
		}
	} 
}
