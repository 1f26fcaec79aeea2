package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.AbstractDeviceIOStream;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.SerialPort;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Represents an I/O stream for a serial port.  
 * Serial Ports can only be opened for reading or writing exclusively.  Thus this class should only be instantiated once per port.
 */

public class SerialStream extends AbstractDeviceIOStream {
    /** Map between comportID and streams to enforce singleton behavior */
    private static HashMap<String, SerialStream> _StreamMap = new HashMap<String, SerialStream>();

    /**  Static-level lock for synchronizing stream construction */
    private static Object _SLock = new Object();
    
    private String _portName;
    private SerialPort _comPort;
    private HardwareID _hardwareID;
    private IActionT<ByteBuffer> _onDataRead;

    //------------------------------------------------------------------------------------------------------------------
	/**
	 * Get a reference to the stream object for a specific serial port
	 * @param portName Name of the serial port without path information
	 * @return Stream Reference
	 */
	public static SerialStream Get(String portName) {
        // Passes a null hardware ID, which only matters when the port has no stream yet.
        return Get(portName, null);
	}  

	/**
	 * Get a reference to the stream object for a specific serial port
	 * If the stream already exists for the specified serial port, it will be returned.  Otherwise, a new stream will be constructed
	 *   and added to an internal mapping for future reference
	 * @param portName Name of the serial port without path information
	 * @return Stream Reference
	 */
	public static SerialStream Get(String portName, HardwareID hardwareID) {
        // The lock makes the lookup and insert one step, so two callers for the same port cannot
        // create two streams.
        synchronized(_SLock) {
            SerialStream stream;

            // An existing stream is returned as is; the hardwareID given here is then ignored.
            if(_StreamMap.containsKey(portName)) {
            	stream = _StreamMap.get(portName);
            } else {
                stream = new SerialStream(portName, hardwareID);
                _StreamMap.put(portName, stream);
            }

            return stream;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    /**
    * Serial Port Constructor
    * Create a new SerialStream instance.
    * @param portName Com Port Name (without path info)
    * @param hardwareID HardwareID
    */
    protected SerialStream(String portName, HardwareID hardwareID) {
    	_portName = portName;
    	// A port object exists from construction, so WriteImpl and CloseImpl can query it before
    	// OpenImpl has run.
    	_comPort = new SerialPort(_portName);
    	
    	_hardwareID = hardwareID;

    	// One handler object is kept so RemoveHandler gets the same reference that AddHandler was
    	// given.
    	_onDataRead = new IActionT<ByteBuffer>() {
			@Override
			public void Invoke(ByteBuffer e) {
				comPort_DataReceived(_comPort, e);
			}
		};
    }
    
    @Override
    public String getName() {
    	return _portName;
    }
    
    /**
     * Hardware ID
     */
    public HardwareID getHardwareID() {
    	return _hardwareID;
    }
    
    @Override
    public void WriteImpl(byte[] bytes, int startIndex, int length) throws IOException {
        // Writes to a closed port are dropped without an error.
        if(_comPort.getIsOpen() == true) {
        	_comPort.Write(bytes, startIndex, length);
        }
    }

    @Override
    public void DisposeImpl() {
        if(_comPort != null) {
        	_comPort.Dispose();
        }

        // Removing the entry makes a later Get for this port build a fresh stream.
        synchronized(_SLock) {
            _StreamMap.remove(_portName);
        }
    }
    
    @Override
    public void OpenImpl() throws Exception {
        // A null or empty port name makes opening do nothing.
        if(_portName != null && !_portName.isEmpty()) {
            // An open port is detached and closed first, and the loop below waits until it reports
            // closed.
            if(_comPort.getIsOpen() == true) {
            	_comPort.DataReceived().RemoveHandler(_onDataRead);
            	_comPort.Close();
            	
            	while(_comPort.getIsOpen()){};
            }

            // Each open uses a new SerialPort, with the handler attached before Open so it is in
            // place as soon as the port opens.
            _comPort = new SerialPort(_portName);
            _comPort.DataReceived().AddHandler(_onDataRead);
            _comPort.Open();
        }
    }

    @Override
    public void CloseImpl() {
        if(_comPort.getIsOpen() == true) {
        	_comPort.Close();
        }
        
        // Detached even when the port was already closed.
        _comPort.DataReceived().RemoveHandler(_onDataRead);
    }

    @Override
    protected String FormatBytes(byte[] bytes) {
        // Decodes with the platform default charset.
        return new String(bytes);
    }
}
