/*
 * Manages the Wi-Fi part of setup. It keeps two selections, one from the discovered devices and
 * one from the configured devices, and moves a device between those lists while adding or removing
 * a matching Android network through WifiManager. Networks are matched by the device name wrapped
 * in quotes. Property changes from the Wi-Fi settings and from the network discovery are raised
 * again as this group's own notifications. Callers bracket use with startNetworkSetup and
 * stopNetworkSetup, and beginDiscovery starts a scan filtered by model.
 */
package com.daldevex.fit.fcmobile.application.setup;

import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.devices.network.EncryptionType;
import com.daldevex.fit.devices.network.IWifiBroadcastReceiver;
import com.daldevex.fit.devices.network.NetworkDiscovery;
import com.daldevex.fit.devices.network.NetworkDiscoveryInfo;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.settings.IWifi;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiSetup extends SetupGroup
{
    private static ILogger _logger = FCMLog.getLogger(WifiSetup.class);

    /**
     * Callback given to both observable properties, so that setting either value raises this
     * group's property-changed notification with that property's name.
     */
    private IActionT<String> _updateProperty = new IActionT<String>()
    {
        public void Invoke(String item)
        {
            NotifyPropertyChanged(item);
        }
    };

    /**
     * Device picked from the discovered list; addSelectedAvailableDevice reads it and clears it on
     * success.
     */
    private ObservableProperty<NetworkDiscoveryInfo> _selectedAvailableDevice =
            new ObservableProperty<NetworkDiscoveryInfo>(this, "SelectedAvailableDevice", NetworkDiscoveryInfo.class, _updateProperty, _logger);

    /**
     * Device picked from the configured list; removeConfiguredDevice and
     * connectToSelectedConfiguredDevice act on it.
     */
    private ObservableProperty<NetworkDiscoveryInfo> _selectedConfiguredDevice =
            new ObservableProperty<NetworkDiscoveryInfo>(this, "SelectedConfiguredDevice", NetworkDiscoveryInfo.class, _updateProperty, _logger);

    
/**
 * Key put into new network configurations; addSelectedAvailableDevice always passes WPA2, so from
 * there it becomes the pre-shared key.
 */
private String _password = "WIFI_PASSWORD_PLACEHOLDER";

    private IWifiBroadcastReceiver _receiver;
    
    private IWifi _wifiSettings;
    
    private NetworkDiscovery _networkDiscovery;

    /**
     * Kept in a field so stopNetworkSetup can pass the same instance that startNetworkSetup added.
     */
    private IEventHandlerT<EventArgsT<Boolean>> _networkStateChangedHandler;
    
    private WifiManager _wifiManager;
    
    private ConnectivityManager _connectivityManger;

    public WifiSetup(IEventScope eventSvc, ILoggerFactory loggerFactory, final IWifi wifiSettings, IWifiBroadcastReceiver receiver)
    {
        super("Wi-Fi", eventSvc, loggerFactory, EventIDs.Window.SoftwareSetupPreviewClosed, EventIDs.Window.SoftwareSetupClosed);

        // Both selections start empty, so add, remove and connect do nothing until the UI sets
        // one.
        _selectedAvailableDevice.setValue(null);
        _selectedConfiguredDevice.setValue(null);

        _receiver = receiver;

        _wifiSettings = wifiSettings;
         
        // Forwards each settings change under the same property name, so bindings on this group
        // also see the settings' properties.
        _wifiSettings.PropertyChanged().AddHandler(new IPropertyChangedEventHandler()
        {
            
            public void Invoke(Object sender, PropertyChangedEventArgs e)
            {
            	NotifyPropertyChanged(e.getPropertyName());
            }
        });
        
        
        // Discovery shares the settings and receiver, and its changes are forwarded the same way;
        // the NetworkEnabled, NetworkAvailable and DiscoveryInProgress getters read from it.
        _networkDiscovery = new NetworkDiscovery(_wifiSettings, _receiver);
        _networkDiscovery.PropertyChanged().AddHandler(new IPropertyChangedEventHandler()
        {
            
            public void Invoke(Object sender, PropertyChangedEventArgs e)
            {
            	NotifyPropertyChanged(e.getPropertyName());
            }
        });
        
        // Turns any network-state change into a NetworkEnabled notification and ignores the
        // Boolean payload, so listeners re-read getNetworkEnabled.
        _networkStateChangedHandler = new IEventHandlerT<EventArgsT<Boolean>>()
        {
            public void Invoke(Object sender, EventArgsT<Boolean> e)
            {
                NotifyPropertyChanged("NetworkEnabled");
            }
        };


        _wifiManager = FCMobileApp.getWifiManager();
        _connectivityManger = FCMobileApp.getConnectivityManager();
    }

    /**
     * Until this runs, and after stopNetworkSetup, network-state changes raise no NetworkEnabled
     * notification.
     */
    public void startNetworkSetup()
    {
        _receiver.NetworkStateChanged().AddHandler(_networkStateChangedHandler);
    }

    public void stopNetworkSetup()
    {
        _receiver.NetworkStateChanged().RemoveHandler(_networkStateChangedHandler);
    }

    public IWifi getWifiSettings()
    {
        return _wifiSettings;
    }

    public boolean getNetworkEnabled()
    {
        return _networkDiscovery.getNetworkEnabled();
    }
    
   /**
    * Only asks the system to switch Wi-Fi and notifies nothing itself; the new state reaches
    * listeners through the receiver's NetworkStateChanged event once startNetworkSetup has
    * subscribed.
    */
   public void  setNetworkEnabled(boolean value)
    {
        if (value)
        {
     	   _wifiManager.setWifiEnabled(true);
        }
        else
		{
		  _wifiManager.setWifiEnabled(false);	
		}
    }
    
    public boolean getNetworkAvailable()
    {
        return _networkDiscovery.getNetworkAvailable();
    }

    public boolean getDiscoveryInProgress()
    {
        return _networkDiscovery.getDiscoveryInProgress();
    }

    /**
     * The scan is limited to these two model names, and the notification follows the call so the
     * UI re-reads getDiscoveryInProgress.
     */
    public void beginDiscovery()
    {
        Set<String> filterByModels = new HashSet<String>();
        filterByModels.add("FiberChek");
        filterByModels.add("FBPP-WiFi");
         _networkDiscovery.scanForDevices(filterByModels);
        NotifyPropertyChanged("DiscoveryInProgress");
    }

    /**
     * Empty because add and remove already save both the system configuration and the
     * configured-device list.
     */
    @Override
    public void CommitChanges()
    {
    }
 
    public List<NetworkDiscoveryInfo>  getAvailableDevices()
    {
    	// Raw cast of the discovery's available items to the declared element type.
    	return (List) _networkDiscovery.GetAvailableItems();
    }
 
    /**
     * If the system already has a network with this quoted SSID, the device counts as added.
     * Otherwise a WPA2 network is added and the system configuration saved, and only a successful
     * save counts. Only a device that counts as added moves to the configured list.
     */
    public void addSelectedAvailableDevice()
    {
        // add network
    	NetworkDiscoveryInfo device = _selectedAvailableDevice.getValue();
        if (device != null)
        {
            boolean addedToSettings = false;

            int netId = getNetId(device);
            if (netId != -1)
            {
        		Logger.Debug("Added device is already a configured network.");
                addedToSettings = true;
            }
            else
            {
                // Tried once, so netId stays -1 if the system rejects the configuration.
                netId = addNetwork(device, EncryptionType.WPA2);
                // The id is stored on the device even when it is -1.
                device.setNetId(netId);
    
                // This lookup only logs and does not change the outcome.
                if (getNetId(device) != -1)
                {
            		Logger.Debug("Added device is now a configured network.");
                }
                else
                {
                	Logger.Debug("Added device is not in the list of configured networks.");
                }
                // Saving is attempted only for a valid id, so a rejected configuration leaves
                // addedToSettings false and the device stays in the available list.
                if (netId != -1)
                {
                boolean result = _wifiManager.saveConfiguration();
                if (result)
					 addedToSettings = true;
                }
            }
       
            // On success the device leaves the discovery list, joins the configured list, which is
            // saved at once, and the selection is cleared.
            if (addedToSettings)
            {
            	_networkDiscovery.GetAvailableItems().remove(device);
            	
            	_wifiSettings.addConfiguredDevice(device);
            	
            	_wifiSettings.saveConfiguredDevices();

	            _selectedAvailableDevice.setValue(null);

 	            NotifyPropertyChanged("AvailableDevices");
            }
        }
    }

    public void removeConfiguredDevice()
    {
    	NetworkDiscoveryInfo device = _selectedConfiguredDevice.getValue();

        // if the device is currently configured
        //       remove it from the configured networks
        //       remove it from the configured list
        if (device != null)
        {
            boolean removedFromSettings = false;


            // A device with no system network counts as removed, so the configured list can still
            // be cleaned up after the network has gone from the system.
            int netId = getNetId(device);

            if (netId != -1)
            {
                boolean result = _wifiManager.removeNetwork(netId);
                if (result)
                {
                   result =  _wifiManager.saveConfiguration();
                if (result)
                	removedFromSettings = true;
                }
                else
                {
            	    Logger.Debug("Failed to remove network: " + device.toString());
                }
            }
            else
            {
                Logger.Debug("Removed device was not in the list of configured networks.");
                removedFromSettings = true;
            }

            // This check overrides the earlier result. getNetId returns only one match, so if two
            // networks share the SSID, removing one leaves the other, this finds it, and the
            // device stays in the configured list.
            if (getNetId(device) != -1)
            {
            	Logger.Debug("Failed to remove device from list of configured networks.");
            	removedFromSettings = false;
            }

            if (removedFromSettings)
            {
            	_wifiSettings.removeConfiguredDevice(device);

            	_wifiSettings.saveConfiguredDevices();

                _selectedConfiguredDevice.setValue(null);

                NotifyPropertyChanged("AvailableDevices");
            }
        }
    }

     /**
      * Connects to the selected configured device unless the current SSID already matches it. If a
      * different network is connected, it disconnects first, then enables the device's network.
      */
     public void connectToSelectedConfiguredDevice()
    {
    	NetworkDiscoveryInfo device = _selectedConfiguredDevice.getValue();
        if (device != null)
        {
            // check to see if we are currently connected to one
            WifiInfo wifiInfo = _wifiManager.getConnectionInfo();
            
            if (wifiInfo != null)
            {
                String name = wifiInfo.getSSID();
                if (name != null)
                {
                    // The SSID is compared both bare and in quotes, because getSSID may return the
                    // name in quotes; for example, a device named Probe1 matches both Probe1 and
                    // "Probe1".
                    if (name.equals(device.getDeviceName()) || name.equals("\"" + device.getDeviceName() + "\""))
                    {
                        // already connected to this one.
                        //skip this.
                        NotifyPropertyChanged("AvailableDevices");
                        return;
                    }
                    else
                    {
                        // Disconnects only when a different, non-null SSID is reported; with no
                        // connection info it goes straight to enabling.
                        _wifiManager.disconnect();
                    }
                }
            }
            // The id is looked up again by SSID rather than taken from the device; passing true
            // asks the system to connect to this network, and the status is set to Connected as
            // soon as the request is accepted.
            if (!_wifiManager.enableNetwork(getNetId(device), true))
            {
            	Logger.Debug("Failed to enable device: " + device.toString());
            }
            else
            {
                device.setStatus(NetworkDiscoveryInfo.NetworkStatus.Connected);
            }
            NotifyPropertyChanged("AvailableDevices");
        }
    }

    public NetworkDiscoveryInfo getSelectedAvailableDevice()
    {
        return _selectedAvailableDevice.getValue();
    }

    public NetworkDiscoveryInfo getSelectedConfiguredDevice()
    {
        return _selectedConfiguredDevice.getValue();
    }

    public void setSelectedAvailableDevice(NetworkDiscoveryInfo item)
    {
        _selectedAvailableDevice.setValue(item);
    }

    public void setSelectedConfiguredDevice(NetworkDiscoveryInfo item)
    {
        _selectedConfiguredDevice.setValue(item);
    }


    /**
     * Builds a WifiConfiguration for the device's quoted SSID, with key management, protocols and
     * ciphers set by encryptionType, and registers it with the system.
     */
    private int addNetwork(NetworkDiscoveryInfo device, EncryptionType encryptionType)
    {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        
            // Same quoted form that getNetId compares against, so this network can be found again
            // later.
            wifiConfig.SSID = "\"" + device.getDeviceName() + "\"";
            wifiConfig.status =  WifiConfiguration.Status.DISABLED;
            wifiConfig.priority = 40;
            // Open network: no key management and no auth algorithms, with no key set.
            if (encryptionType == EncryptionType.NONE)
            {
            	wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            	wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            	wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfig.allowedAuthAlgorithms.clear();
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            }
            else if (encryptionType == EncryptionType.WPA || encryptionType == EncryptionType.WPA2)
            {
            	wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            	wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            	wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            	wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            	wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            	wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            	wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            	wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            	wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                // Quotes make the system treat the pre-shared key as an ASCII passphrase.
                wifiConfig.preSharedKey = "\"".concat(_password).concat("\"");
            }
            else if (encryptionType == EncryptionType.WEP)
            {
            	wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            	wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            	wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            	wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            	// A key that getHexKey accepts is stored raw as hex; any other key is quoted as
            	// ASCII.
            	if (getHexKey(_password))
                   wifiConfig.wepKeys[0] =  _password;
                else
                   wifiConfig.wepKeys[0] =  "\"".concat(_password).concat("\"");
                // Slot 0, where the key was just stored, is used for transmit.
                wifiConfig.wepTxKeyIndex = 0;


            }
            // Returns the new network id, or -1 when the system rejects the configuration; callers
            // check for -1.
            return _wifiManager.addNetwork(wifiConfig);
      }

    /**
     * True only for a non-null key of length 10, 26 or 58 whose characters are all hex digits in
     * either case; for example, "0123456789" gives true, while "01234zzzzz" stops at the first 'z'
     * and gives false.
     */
    private static boolean getHexKey(String key)
    {
        boolean isHex = false;
        if (key != null)
        {
            int len = key.length();

            if (len == 10 || len == 26 || len == 58)
            {
                for (int i = 0; i < len; i++)
                {
                    char c = key.charAt(i);

                    if ((c < '0' || c > '9') &&
                            (c < 'a' || c > 'f') &&
                            (c < 'A' || c > 'F'))
                    {
                        return isHex;
                    }
                }
                isHex = true;
            }
        }
        return isHex;
    }
/**
 * Scans every configured network and returns the id of the last one whose SSID equals the quoted
 * device name, or -1 when none matches or the system returns a null list.
 */
private int getNetId(NetworkDiscoveryInfo device)
    {
    int netId = -1;
         List<WifiConfiguration> wifiConfigs = _wifiManager.getConfiguredNetworks();

		if (wifiConfigs != null)
		for(WifiConfiguration wifiConfig:wifiConfigs)
		{
		 if (wifiConfig.SSID.equals("\"" + device.getDeviceName() + "\""))
		 {
			 netId = wifiConfig.networkId;
		 }
		}	
         return netId;
		}
}
