package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.fcmobile.application.IModule;

/**
 * Adds no members to IModule. It exists only as a distinct type.
 */
public interface IOPMModule extends IModule
{
	/*
	 * No custom components or dependencies are exposed by the OPMModule.
	 */
}
