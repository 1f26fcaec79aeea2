/*
 * Turns Android Wi-Fi broadcasts into typed events for subscribers. The constructor fills an
 * IntentFilter with the three actions handled here, and the caller registers this receiver with
 * the filter from getFilter. onReceive then sends each broadcast to one branch: the Wi-Fi on/off
 * state goes to NetworkStateChanged, a connected network goes to DeviceConnected, and a finished
 * scan raises DiscoveryStateChanged(false) plus one DeviceDiscovered per network not seen in the
 * previous scan. The previous scan is kept in _wifiScanResults between broadcasts, and the three
 * string helpers only build log text.
 */
package com.daldevex.fit.devices.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventType;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

public class WifiBroadcastReceiver extends BroadcastReceiver implements IWifiBroadcastReceiver {

	/**
	 * Field initializers run before this body, so _filter already exists here. Each action added
	 * to it needs a matching branch in onReceive, or its broadcasts are received and dropped.
	 */
	public WifiBroadcastReceiver() {
		_filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		_filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		_filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

		_logger = FCMLog.getLogger(this);
	}

	private EventHandlerTDelegate<EventArgsT<Boolean>> _discoveryState = new EventHandlerTDelegate<EventArgsT<Boolean>>();
	public IEventHandlerTEvent<EventArgsT<Boolean>> DiscoveryStateChanged() {return _discoveryState;}

	private EventHandlerTDelegate<EventArgsT<Boolean>> _networkState = new EventHandlerTDelegate<EventArgsT<Boolean>>();
	public IEventHandlerTEvent<EventArgsT<Boolean>> NetworkStateChanged() {return _networkState;}

	private EventHandlerTDelegate<DiscoveryEventArgs<NetworkDiscoveryInfo>> _deviceDiscovered = new
			EventHandlerTDelegate<DiscoveryEventArgs<NetworkDiscoveryInfo>>();
	public IEventHandlerTEvent<DiscoveryEventArgs<NetworkDiscoveryInfo>> DeviceDiscovered() {return _deviceDiscovered;}

	private EventHandlerTDelegate<DiscoveryEventArgs<NetworkDiscoveryInfo>> _deviceConnected = new
			EventHandlerTDelegate<DiscoveryEventArgs<NetworkDiscoveryInfo>>();
	public IEventHandlerTEvent<DiscoveryEventArgs<NetworkDiscoveryInfo>> DeviceConnected() {return _deviceConnected;}

	private EventHandlerTDelegate<DiscoveryEventArgs<NetworkDiscoveryInfo>> _deviceDisconnected = new
			EventHandlerTDelegate<DiscoveryEventArgs<NetworkDiscoveryInfo>>();
	public IEventHandlerTEvent<DiscoveryEventArgs<NetworkDiscoveryInfo>> DeviceDisconnected() {return _deviceDisconnected;}

	private EventHandlerTDelegate<DiscoveryEventArgs<NetworkDiscoveryInfo>> _devicePinged = new
			EventHandlerTDelegate<DiscoveryEventArgs<NetworkDiscoveryInfo>>();
	public IEventHandlerTEvent<DiscoveryEventArgs<NetworkDiscoveryInfo>> DevicePinged() {return _devicePinged;}




	/**
	 * Results of the last scan, so that each scan reports only networks missing from it;
	 * membership is tested with List.contains, which compares by equals.
	 */
	private List<ScanResult> _wifiScanResults = new ArrayList<ScanResult>();

	private IntentFilter _filter = new IntentFilter();
	public IntentFilter getFilter() { return _filter; }

	private ILogger _logger;


	/**
	 * Compares the action against the three filter actions in turn; any other action falls through
	 * every branch and does nothing.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		//Wifi State changed
		if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			//If this broadcast is telling us the Wifi state
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			int prevWifiState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			
			_logger.Info("Wifi State Changed: " + wifiStateStr(prevWifiState) + " -> " + wifiStateStr(wifiState));

			// Only ENABLED (true) and DISABLING (false) raise an event. DISABLED, ENABLING and
			// UNKNOWN return at once, so subscribers learn of "off" when disabling starts, not
			// when it finishes.
			switch (wifiState) {
				case WifiManager.WIFI_STATE_ENABLED:
					//The wifi is enabled
					_logger.Info("Wifi State: ON");
					_networkState.Invoke(this, new EventArgsT<Boolean>(true));
					break;
				case WifiManager.WIFI_STATE_DISABLING:
					//The wifi is being disabled
					_logger.Info("Wifi State: OFF");
					_networkState.Invoke(this, new EventArgsT<Boolean>(false));
					break;
				default:
					return;
			}
		}
		//Network State Changed (WIFI)
		else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			// Expects the broadcast to carry EXTRA_NETWORK_INFO, since info is dereferenced on the
			// next lines without a check.
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			
			//Check the network state
			NetworkInfo.State state = info.getState();
			NetworkInfo.DetailedState detailedState = info.getDetailedState();
			
			_logger.Info("Network State Changed: state = " + networkStateStr(state) + ", detailed state = "  + networkDetailedStateStr(detailedState));

			//Check if we were connected to one
			boolean connected = info.isConnected();
			
			//We're now connected
			if(connected){
				String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
				
				// The connection details come from the WifiManager at this moment, not from the
				// intent, and are wrapped in NetworkDiscoveryInfo for the event.
				WifiInfo wifiInfo = FCMobileApp.getWifiManager().getConnectionInfo();
				NetworkDiscoveryInfo discoveryInfo = new NetworkDiscoveryInfo(wifiInfo);
				
				_logger.Info("Connected to " + discoveryInfo.getDeviceName() + " at address " + discoveryInfo.getName());

				_deviceConnected.Invoke(this, new DiscoveryEventArgs<NetworkDiscoveryInfo>(discoveryInfo,
						DiscoveryEventType.ItemArrived));
			}
		}
		//Scan results available
		else if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			// DiscoveryStateChanged(false) is raised before any DeviceDiscovered, so subscribers
			// see the scan end before they receive that scan's new networks.
			_logger.Info("Network Scan Results Available");

			//Notify listener that the scan is complete
			_discoveryState.Invoke(this, new EventArgsT<Boolean>(false));

			//List of ScanResults
			List<ScanResult> results = FCMobileApp.getWifiManager().getScanResults();
			
			//If there are results
			if(results != null) {
				//Loop through each scan result
				for (ScanResult result : results) {
					//If we didn't find this one already
					if (!_wifiScanResults.contains(result)) {
						// Example: if the last scan held A and B and this one holds B and C, only
						// C is reported; afterwards the stored list is B and C, so A is reported
						// again if it reappears.
						NetworkDiscoveryInfo discoveryInfo = new NetworkDiscoveryInfo(result);
						
						//Notify the listener that we found a new device
						_deviceDiscovered.Invoke(this, new DiscoveryEventArgs<NetworkDiscoveryInfo>
								(discoveryInfo, DiscoveryEventType.ItemArrived));
					}
				}
				// The stored list is replaced, not merged, so only the most recent scan counts as
				// already seen.
				_wifiScanResults = results;
			}
			//Null list of results
			else {
				// A null result list clears the memory, so the next non-null scan reports every
				// network as new.
				_wifiScanResults = new ArrayList<ScanResult>();
			}
		}
	}



	/**
	 * Maps a Wi-Fi state constant to a log label; values outside the five known states yield
	 * "Default", as does the missing-extra fallback only if it is not UNKNOWN.
	 */
	private String wifiStateStr(int wifiState){
		String retVal;

		switch(wifiState) {
			case WifiManager.WIFI_STATE_DISABLING:
				retVal = "Disabling";
				break;
			case WifiManager.WIFI_STATE_DISABLED:
				retVal = "Disabled";
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				retVal = "Enabling";
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				retVal = "Enabled";
				break;
			case WifiManager.WIFI_STATE_UNKNOWN:
				retVal = "Unknown";
				break;
			default:
				retVal = "Default";
				break;
		}
		return retVal;
	}


	private String networkStateStr(NetworkInfo.State state){
		String retVal;

		// Switching on an enum dereferences it, so a null state throws NullPointerException here
		// rather than reaching the default branch.
		switch(state) {
			case CONNECTED:
				retVal = "CONNECTED";
				break;
			case CONNECTING:
				retVal = "CONNECTING";
				break;
			case DISCONNECTED:
				retVal = "DISCONNECTED";
				break;
			case DISCONNECTING:
				retVal = "DISCONNECTING";
				break;
			case SUSPENDED:
				retVal = "SUSPENDED";
				break;
			case UNKNOWN:
				retVal = "UNKNOWN";
				break;
			default:
				retVal = "Default";
				break;
		}
		return retVal;
	}



	/**
	 * Builds a log label plus a short description for each detailed state; any state not listed,
	 * such as one added in a later platform release, yields "Default".
	 */
	private String networkDetailedStateStr(NetworkInfo.DetailedState detailedState){
		String retVal;

		switch(detailedState) {
			case AUTHENTICATING:
				retVal = "AUTHENTICATING, Network link established, performing authentication.";
				break;
			case BLOCKED:
				retVal = "BLOCKED, Access to this network is blocked.";
				break;
			case CONNECTED:
				retVal = "CONNECTED, IP traffic should be available.";
				break;
			case CONNECTING:
				retVal = "CONNECTING, Currently setting up data connection.";
				break;
			case DISCONNECTED:
				retVal = "DISCONNECTED, IP traffic not available.";
				break;
			case DISCONNECTING:
				retVal = "DISCONNECTING, Currently tearing down data connection.";
				break;
			case FAILED:
				retVal = "FAILED, Attempt to connect failed.";
				break;
			case IDLE:
				retVal = "IDLE, Ready to start data connection setup.";
				break;
			case OBTAINING_IPADDR:
				retVal = "OBTAINING_IPADDR, Awaiting response from DHCP server in order to assign IP address information.";
				break;
			case SCANNING:
				retVal = "SCANNING, Searching for an available access point.";
				break;
			case SUSPENDED:
				retVal = "SUSPENDED, IP traffic is suspended.";
				break;
			default:
				retVal = "Default";
				break;
		}
		return retVal;
	}
}
