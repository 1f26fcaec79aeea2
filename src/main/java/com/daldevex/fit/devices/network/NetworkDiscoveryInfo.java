/*
 * Describes one Wi-Fi device by address, name, port and network id, built from a scan result, from
 * connection info or from explicit strings. Status is kept in a static map keyed by address, so
 * every instance with the same address shares one status. Each setStatus call raises the static
 * NetworkStatusUpdate event. getName and toString both give "address:port", and equality compares
 * address, port and name.
 */
package com.daldevex.fit.devices.network;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.daldevex.fit.devices.IDiscoverable;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;

import java.util.HashMap;

public class NetworkDiscoveryInfo implements IDiscoverable {
  
	/**
	 * Status of a networked device.
	 */
	public static enum NetworkStatus {Connected, Searching};
	
	/**
	 * Keyed by address only, so instances that differ in port or name still read and overwrite the
	 * same status.
	 */
	private static HashMap<String, NetworkStatus> _STATUS = new HashMap<String, NetworkStatus>();
	
	/**
	 * A single event shared by all instances, raised on every setStatus call with the changed
	 * instance as sender.
	 */
	private static EventHandlerDelegate _STATUSUPDATE = new EventHandlerDelegate();
	
	int _netId;
	String _address;
	/**
	 * Stays 0 until setPort is called, so a new instance's name reads "address:0".
	 */
	int _port = 0;
	String _deviceName;
	
	/**
	 * Occurs when the current state of a networked device status changes.
	 */
	public static IEventHandlerEvent NetworkStatusUpdate(){
		return _STATUSUPDATE;
	}
	
	public NetworkDiscoveryInfo(ScanResult wifiScanResult) {
		// A scan result carries no network id, so -1 is stored until setNetId supplies one.
		this._netId = -1;
		this._address = wifiScanResult.BSSID;		 
		this._deviceName = wifiScanResult.SSID;
	}

	public NetworkDiscoveryInfo(WifiInfo wifiInfo) {
		this._netId = wifiInfo.getNetworkId();		
		this._address = wifiInfo.getBSSID();
		this._deviceName = wifiInfo.getSSID();
	}
	
	/**
	 * _netId is not set here and keeps its int default of 0.
	 */
	public NetworkDiscoveryInfo(String address, String name, NetworkStatus status) {
		this._address = address;
		this._deviceName = name;
		// With a null status, Searching is recorded only when the address has no stored status
		// yet, and an existing shared status is kept untouched. A non-null status always
		// overwrites the entry and raises the update event.
		if (!_STATUS.containsKey(_address) && null == status){
			this.setStatus(NetworkStatus.Searching);
		} else {
			if(status != null)
				this.setStatus(status);
		}
	}

	public NetworkDiscoveryInfo(String address, String name) {
		this(address, name, null);
	}
	
	/**
	 * Gets the current status of a networked device.
	 */
	public NetworkStatus getStatus(){
		return NetworkDiscoveryInfo._STATUS.get(_address);
	}
	
	/**
	 * Sets the current status of a networked device.	  	
	 * @param status The value.
	 */	
	public void setStatus(NetworkStatus status){
		NetworkDiscoveryInfo._STATUS.put(_address, status);
		NetworkDiscoveryInfo._STATUSUPDATE.Invoke(this, EventArgs.Empty);		
	}
	
	/**
	 * Determines whether the device is connected to a Wireless Access Point.
	 */
	public boolean getIsConnected() {
          boolean connected = false;
          WifiInfo wifiInfo = FCMobileApp.getWifiManager().getConnectionInfo();
          if (wifiInfo != null) {
                // Compares the stored name with the SSID of the current connection; if the
                // connection info is null, the result stays false.
                connected = _deviceName.equals(wifiInfo.getSSID());
          }              
          return connected;
    }
	    
    @Override
    public String getName(){
        // For example, an address of "dev" with port 5000 gives "dev:5000".
        return this._address + ":" + this._port;
    }
    
    public String getDeviceName(){
        return this._deviceName;
    }
    
    public String getDeviceNameAndPort(){
        return this._deviceName + ":" + this._port;
    }

   public String getAddress(){
        return this._address;
    }      

   public void setNetId(int netId){
        this._netId = netId;
    }      

    public int getNetId(){
        return this._netId;
    }
   
	public void setPort(int port) {
		this._port = port;
	}
	
    public int getPort(){
        return this._port;
    }
    
	@Override
    public String toString()
    {
        return this._address + ":" + this._port;
    }
	
	@Override public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof NetworkDiscoveryInfo) {
            if (obj != this) {
            	NetworkDiscoveryInfo rhs = (NetworkDiscoveryInfo)obj;
				// Network id and status play no part, so two instances with the same address, port
				// and name match even if their network ids differ.
				result = rhs._address.equals(this._address) && (rhs._port == this._port) && rhs._deviceName.equals(this._deviceName);
            }
            else {
                result = true;
            }
        }
        return result;
    }
}
