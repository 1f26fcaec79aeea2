package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.usbpowermeter.StoredTip;

import java.util.ArrayList;

/**
 * An OPM that adds stored tips, tip selection, and switches for auto power off and bluetooth.
 */
public interface IPowerChekDevice extends IOPMDevice
{
	/**
	 * Gets the maximum number of tips this POWERCHEK can store.
	 */
	int getStoredTipCapacity();

	/**
	 * Gets a collection of the tip ports that are registered to this POWERCHEK
	 */
	ReadOnlyObservableCollection<StoredTip> getStoredTips();

	/**
	 * Sets the tips that are registered to this POWERCHEK
	 */
	ICATCommandT<ArrayList<StoredTip>> getSetStoredTips();

	/**
	 * Begins initializing the stored tips.
	 */
	void BeginInitializeTips();

	/**
	 * Gets whether or not the tips have been initialized
	 */
	boolean getTipsInitialized();

	/**
	 * Gets the index of the currently selected tip port.
	 */
	int getSelectedTipIndex();

	/**
	 * Allows selecting between the stored tips
	 */
	ICATCommandT<Integer> getSetSelectedTipIndex();

	/**
	 * Disables or enables the auto power off feature.
	 */
	ICATCommandT<Boolean> getSetAutoPowerOffDisabled();

	/**
	 * Gets the label
	 */
	@Override
	public String getLabel();
	
	/**
	 * Disables or enables the bluetooth module
	 */
	ICATCommandT<Boolean> getSetBluetoothEnabled();
}
