package com.daldevex.fit.fcmobile.inspection;

import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.profiles.IProfileStore;
import com.daldevex.fit.fcmobile.profiles.IProfileStoreMap;
import com.daldevex.fit.fcmobile.profiles.ProfileManager;

/**
 * Every microscope gets the same ProfileManager, which is created on the first request and reused
 * afterwards.
 */
public class ProfileStoreMap implements IProfileStoreMap
{

//#region Private members

	private IUnityContainer _container;
	private ProfileManager profMgr;
//#endregion

//#region Constructors

	public ProfileStoreMap (IUnityContainer container)
	{
		_container = container;
	}

//#endregion

//#region IProfileStoreMap Methods

	@Override
	public IProfileStore GetStore (IMicroscope microscope)
	{
		// every microscope uses the default store
		return GetDefaultStore ();
	}

	@Override
	public IProfileStore GetDefaultStore()
	{
		// lazily create the single profile manager
		if (profMgr == null)
		  profMgr = new ProfileManager();
		return profMgr;
	}

//#endregion
}
