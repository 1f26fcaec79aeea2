/*
 * Maps setup model classes to the fragment classes that display them, so a caller can pick the
 * settings screen for a setup item. The constructor fills a static class-to-class map, and resolve
 * looks a class up by exact identity. It returns null for anything unmapped, including subclasses
 * of mapped classes. Because the map is static, every instance shares the same entries and
 * re-fills them.
 */
package com.daldevex.fit.fcmobile.ui.adapter;

import com.daldevex.fit.fcmobile.application.inspection.CalibrationsSetup;
import com.daldevex.fit.fcmobile.application.inspection.MicFirmwareSetup;
import com.daldevex.fit.fcmobile.application.inspection.MicLicensingSetup;
import com.daldevex.fit.fcmobile.application.inspection.NTSCSetup;
import com.daldevex.fit.fcmobile.application.opm.OPMFirmwareSetup;
import com.daldevex.fit.fcmobile.application.opm.OPMGeneralSetup;
import com.daldevex.fit.fcmobile.application.opm.OPMImportSetup;
import com.daldevex.fit.fcmobile.application.opm.PowerChekDebugSetup;
import com.daldevex.fit.fcmobile.application.opm.PowerChekTipSetup;
import com.daldevex.fit.fcmobile.application.orca.OrcaFirmwareSetup;
import com.daldevex.fit.fcmobile.application.orca.OrcaImportSetup;
import com.daldevex.fit.fcmobile.application.pacu.PacuDeviceInfoSetup;
import com.daldevex.fit.fcmobile.application.pacu.PacuDeviceSettingsSetup;
import com.daldevex.fit.fcmobile.application.pacu.PacuFirmwareSetup;
import com.daldevex.fit.fcmobile.application.setup.BluetoothSetup;
import com.daldevex.fit.fcmobile.application.setup.JobInfoSetup;
import com.daldevex.fit.fcmobile.application.setup.LanguageSetup;
import com.daldevex.fit.fcmobile.application.setup.MicroscopeSetup;
import com.daldevex.fit.fcmobile.application.setup.OPMSoftwareSetup;
import com.daldevex.fit.fcmobile.application.setup.OrientationSetup;
import com.daldevex.fit.fcmobile.application.setup.ProfilesSetup;
import com.daldevex.fit.fcmobile.application.setup.ReportOptionsSetup;
import com.daldevex.fit.fcmobile.application.setup.StrataSyncInfoSetup;
import com.daldevex.fit.fcmobile.application.setup.TestInfoSetup;
import com.daldevex.fit.fcmobile.application.setup.UserInfoSetup;
import com.daldevex.fit.fcmobile.application.setup.WifiSetup;
import com.daldevex.fit.fcmobile.ui.devices.FragmentSettingsDeviceImport_;
import com.daldevex.fit.fcmobile.ui.microscope.FragmentSettingsCalibrationsSetup_;
import com.daldevex.fit.fcmobile.ui.microscope.FragmentSettingsMicFirmware_;
import com.daldevex.fit.fcmobile.ui.microscope.FragmentSettingsMicLicensing_;
import com.daldevex.fit.fcmobile.ui.microscope.FragmentSettingsNTSC_;
import com.daldevex.fit.fcmobile.ui.opm.FragmentSettingsOPMFirmware_;
import com.daldevex.fit.fcmobile.ui.opm.FragmentSettingsOPMGeneral_;
import com.daldevex.fit.fcmobile.ui.opm.FragmentSettingsPowerChekDebug_;
import com.daldevex.fit.fcmobile.ui.opm.FragmentSettingsPowerChekTips_;
import com.daldevex.fit.fcmobile.ui.orca.FragmentSettingsOrcaFirmware_;
import com.daldevex.fit.fcmobile.ui.pacu.FragmentSettingsPacuDeviceInfo_;
import com.daldevex.fit.fcmobile.ui.pacu.FragmentSettingsPacuDeviceSettings_;
import com.daldevex.fit.fcmobile.ui.pacu.FragmentSettingsPacuFirmware_;
import com.daldevex.fit.fcmobile.ui.setup.FragmentSettingsAppArchivingOptions_;
import com.daldevex.fit.fcmobile.ui.setup.FragmentSettingsAppBluetooth_;
import com.daldevex.fit.fcmobile.ui.setup.FragmentSettingsAppJobInfo_;
import com.daldevex.fit.fcmobile.ui.setup.FragmentSettingsAppLanguage_;
import com.daldevex.fit.fcmobile.ui.setup.FragmentSettingsAppMicroscope_;
import com.daldevex.fit.fcmobile.ui.setup.FragmentSettingsAppOPM_;
import com.daldevex.fit.fcmobile.ui.setup.FragmentSettingsAppProfiles_;
import com.daldevex.fit.fcmobile.ui.setup.FragmentSettingsAppRotation_;
import com.daldevex.fit.fcmobile.ui.setup.FragmentSettingsAppStrataSyncInfo_;
import com.daldevex.fit.fcmobile.ui.setup.FragmentSettingsAppTestInfo_;
import com.daldevex.fit.fcmobile.ui.setup.FragmentSettingsAppUserInfo_;
import com.daldevex.fit.fcmobile.ui.setup.FragmentSettingsAppWifi_;

import java.util.HashMap;

public class SetupViewResolver
{
	/**
	 * Keys are setup classes and values are fragment classes. The raw Class types allow any
	 * pairing, so nothing here checks that a value is a fragment.
	 */
	private static HashMap<Class, Class> _mappings = new HashMap<Class, Class>();	
	public SetupViewResolver()
	{
		// Application-wide settings: language, screen rotation, Bluetooth, microscope, profiles,
		// archiving and report options, and OPM software.
		_mappings.put(LanguageSetup.class, FragmentSettingsAppLanguage_.class);
		_mappings.put(OrientationSetup.class, FragmentSettingsAppRotation_.class);
		_mappings.put(BluetoothSetup.class, FragmentSettingsAppBluetooth_.class);
		_mappings.put(MicroscopeSetup.class, FragmentSettingsAppMicroscope_.class);
		_mappings.put(ProfilesSetup.class, FragmentSettingsAppProfiles_.class);
		_mappings.put(ReportOptionsSetup.class, FragmentSettingsAppArchivingOptions_.class);
		_mappings.put(OPMSoftwareSetup.class, FragmentSettingsAppOPM_.class);
		
		// User, job and test information screens.
		_mappings.put(UserInfoSetup.class, FragmentSettingsAppUserInfo_.class);
		_mappings.put(JobInfoSetup.class, FragmentSettingsAppJobInfo_.class);
		_mappings.put(TestInfoSetup.class, FragmentSettingsAppTestInfo_.class);
		// Wi-Fi has a view here but no entry in IconResolver, so its menu row gets IconResolver's
		// fallback icon.
		_mappings.put(WifiSetup.class, FragmentSettingsAppWifi_.class);
		
		_mappings.put(StrataSyncInfoSetup.class, FragmentSettingsAppStrataSyncInfo_.class);
		
		// Power meter screens for general options and firmware.
		_mappings.put(OPMGeneralSetup.class, FragmentSettingsOPMGeneral_.class);	
		_mappings.put(OPMFirmwareSetup.class, FragmentSettingsOPMFirmware_.class);
		
		// OPMImportSetup and OrcaImportSetup both map to the same device import fragment, so one
		// fragment class serves both device families.
		_mappings.put(OPMImportSetup.class, FragmentSettingsDeviceImport_.class);
	
		// PowerChek-specific debug and tip screens.
		_mappings.put(PowerChekDebugSetup.class, FragmentSettingsPowerChekDebug_.class);
		_mappings.put(PowerChekTipSetup.class, FragmentSettingsPowerChekTips_.class);
		
		_mappings.put(OrcaImportSetup.class, FragmentSettingsDeviceImport_.class);
		_mappings.put(OrcaFirmwareSetup.class, FragmentSettingsOrcaFirmware_.class);
		
		// Microscope inspection screens for firmware, calibrations, NTSC and licensing.
		_mappings.put(MicFirmwareSetup.class, FragmentSettingsMicFirmware_.class);
		_mappings.put(CalibrationsSetup.class, FragmentSettingsCalibrationsSetup_.class);
		_mappings.put(NTSCSetup.class, FragmentSettingsNTSC_.class);
		_mappings.put(MicLicensingSetup.class, FragmentSettingsMicLicensing_.class);
		
		// Pacu screens for device information, device settings and firmware.
		_mappings.put(PacuDeviceInfoSetup.class, FragmentSettingsPacuDeviceInfo_.class);
		_mappings.put(PacuDeviceSettingsSetup.class, FragmentSettingsPacuDeviceSettings_.class);
		_mappings.put(PacuFirmwareSetup.class, FragmentSettingsPacuFirmware_.class);
	}
	
	/**
	 * No default fragment is supplied, so callers must handle a null result for an unmapped class.
	 */
	public Class resolve(Class object)
	{
		// Example: resolve(WifiSetup.class) returns FragmentSettingsAppWifi_.class, while
		// resolve(Object.class) returns null.
		return _mappings.get(object);
	}	
}
