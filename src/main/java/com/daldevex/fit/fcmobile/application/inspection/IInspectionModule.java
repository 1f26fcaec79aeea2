package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fit.fcmobile.application.IModule;

/**
 * Provides the contract for the inspection module, which sets up items in the
 * container which enable the core inspection functionality.
 */
public interface IInspectionModule extends IModule
{
}
