/*
 * Application-wide contract that combines property-change notification with message box and toast
 * services. It exposes loading, initialization and EULA state, and gives access to the shared
 * context, window manager, a per-context dependency container, the Bluetooth receiver, application
 * status, assets and shared preferences.
 */
package com.daldevex.fit.fcmobile.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.devices.bluetooth.IBluetoothBroadcastReceiver;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IToastService;

public interface IApplication extends INotifyPropertyChanged, IMessageBoxService, IToastService
{
	public boolean getIsLoading();

	public boolean getIsInitialized();        

	public boolean getHasAcceptedEULA();
	
	public Context getContext();
	
	public FCWindowManager getWindowManager();	

	public IUnityContainer getContainer(
		Context context
	);
		
	public IBluetoothBroadcastReceiver getBluetoothBroadcastReceiver();
	
	public IApplicationStatus getApplicationStatus();
	
	public boolean getSettingsOpened();
	
	public AssetManager getAssets();
	
	public SharedPreferences getSharedPreferences(
		String name, 
		int mode
	);
}
