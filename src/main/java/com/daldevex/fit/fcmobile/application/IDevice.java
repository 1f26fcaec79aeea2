package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.devices.IDiscoverable;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.Version;

/**
 * A physical or virtual entity to which the fcmobile application may communicate.
 */
public interface IDevice extends INotifyPropertyChanged, IDiscoverable, IDisposable
{
    /**
     * Devices are discoverable and disposable as well as observable, so whoever ends their use
     * disposes them.
     */
    String getUniqueID();
    
    String getLabel();

    String getShortName();

    String getDisplayName();

    boolean getIsUnresponsive();

    Version getFirmwareVersion();
}
