/*
 * Looks up the menu icon drawable for a setup class, using a class-to-resource map that the
 * constructor fills.
 */
package com.daldevex.fit.fcmobile.ui.adapter;

import com.daldevex.fiberchekmobile.classic.R;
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
import com.daldevex.fit.fcmobile.ui.FCMobileApp;

import java.util.HashMap;

public class IconResolver {

	/**
	 * Static, so every instance shares it. Each constructor call re-puts the same entries, which
	 * leaves the contents unchanged.
	 */
	private static HashMap<Class, Integer> _mappings = new HashMap<Class, Integer>();
	
	public IconResolver()
	{
		_mappings.put(LanguageSetup.class, R.drawable.menu_languages);
		_mappings.put(OrientationSetup.class, R.drawable.menu_orientation);
		_mappings.put(BluetoothSetup.class, R.drawable.menu_bluetooth);
		_mappings.put(MicroscopeSetup.class, R.drawable.menu_microscope);
		_mappings.put(ProfilesSetup.class, R.drawable.menu_profiles);
		_mappings.put(ReportOptionsSetup.class, R.drawable.menu_archiving_options);
		_mappings.put(OPMSoftwareSetup.class, R.drawable.menu_opm);
		_mappings.put(UserInfoSetup.class,R.drawable.menu_user_info);
		_mappings.put(JobInfoSetup.class, R.drawable.menu_job_info);
		_mappings.put(TestInfoSetup.class, R.drawable.menu_test_info);


		_mappings.put(StrataSyncInfoSetup.class, R.drawable.menu_stratasync);
		

	}
	
	/**
	 * The lookup uses exact class identity, so a subclass of a mapped setup class does not match.
	 * Unmapped classes get the drawer action icon in developer builds and the blank icon
	 * otherwise.
	 */
	public Integer resolve(Class object)
	{
		// Example: LanguageSetup.class returns menu_languages, and a class never put in the map
		// gets the fallback. WifiSetup has a view in SetupViewResolver but no entry here, so it
		// gets the fallback icon.
		return _mappings.get(object) != null ? _mappings.get(object) : FCMobileApp.DEVELOPER_BUILD ? R.drawable.action_drawer : R.drawable.ic_blank;
	}
}
