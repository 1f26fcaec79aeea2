/*
 * Resolves the profile store for a given microscope, or a default store.
 */
package com.daldevex.fit.fcmobile.profiles;

import com.daldevex.fit.fcmobile.microscopes.IMicroscope;

public interface IProfileStoreMap
{
	IProfileStore GetDefaultStore();

	IProfileStore GetStore(IMicroscope microscope);
}
