package com.daldevex.fit.fcmobile.calibrations;

import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.DolphinDeviceHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DolphinCalibrationStore implements ICalibrationStore 
{
	private ICalibrationStore _diskStore;
	private DolphinDeviceHost _devHost;
	private Map<String, Calibration> _calsMap;
	private ILogger Logger;

	public DolphinCalibrationStore(DolphinDeviceHost devHost, ICalibrationStore diskStore, ILoggerFactory loggerFactory) 
	{
		_devHost = devHost;
		_diskStore = diskStore;

		Logger = loggerFactory.CreateLogger(this);
	}

	/**
	 * Disk calibrations are loaded first and device calibrations second. When names match, the
	 * device calibration replaces the disk one.
	 */
	@Override
	public Iterable<Calibration> GetCalibrations()
	{
		// The calibrations are loaded once and then kept in the map
		if (_calsMap == null) {
			_calsMap = new HashMap<>();

			// First populate the map with the disk calibrations
			Iterable<Calibration> diskCals = _diskStore.GetCalibrations();
			for(Calibration c : diskCals)
			{
				_calsMap.put(c.getName(), c);
			}

			// Then populate the map with the DolphinDeviceHost calibrations
			// The map will automatically replace any calibrations that have the same key (name)
			Iterable<Calibration> devCals = _devHost.GetCalibrations();
			for(Calibration c : devCals) {
				_calsMap.put(c.getName(), c);
			}
		}
		// A copy in HashMap order, which is unspecified, so callers must sort it themselves.
		return new ArrayList<Calibration>(_calsMap.values());
	}

	/**
	 * Event for committed calibration changes; not provided by this store
	 *
	 * @return always null
	 */
	@Override
	public IEventHandlerEvent ChangesCommitted()
	{
		return null;
	}

	/**
	 * Commit changes to the storage medium of this store, for the provided calibrations
	 *
	 * @param savedCals   calibrations to save
	 * @param deletedCals calibrations to delete
	 */
	@Override
	public void CommitChanges(Iterable<Calibration> savedCals, Iterable<Calibration> deletedCals) {
		ArrayList<Calibration> diskCals = new ArrayList<Calibration>();
		ArrayList<Calibration> deviceCals = new ArrayList<Calibration>();

		// Active calibrations go to the device. Inactive ones are written to disk.
		for (Calibration c : savedCals) {
			if (c.getMetaData().getIsActive()){
				deviceCals.add(c);
			} else {
				diskCals.add(c);
			}
		}

		// The calibrations are saved to the device first; only if that succeeds
		// are the disk calibrations saved. A failure results in a logged warning.
		boolean success = _devHost.SetCalibrations(deviceCals);
		if (!success){
			Logger.Warn("Failed to commit calibrations to DolphinDeviceHost. Therefore saving disk calibrations was aborted.");
		} else {
			// Deleted calibrations are removed from disk and the inactive calibrations are written.
			_diskStore.CommitChanges(diskCals, deletedCals);

			// Empty the map and reload the calibrations from the disk store and the device host
			// The disk and dolphin calibrations may have same name (with different content)
			_calsMap = new HashMap<>();
			Logger.Debug("Refreshing calibration storage...");

			// Again, first populate the map with the disk calibrations
			Iterable<Calibration> diskCalsSaved = _diskStore.GetCalibrations();
			for(Calibration c : diskCalsSaved)
			{
				_calsMap.put(c.getName(), c);
			}

			// Then populate the map with the DolphinDeviceHost calibrations
			// The map will automatically replace any calibrations that have the same key (name)
			Iterable<Calibration> devCalsSaved = _devHost.GetCalibrations();
			for(Calibration c : devCalsSaved) {
				_calsMap.put(c.getName(), c);
			}
		}
	}
}
