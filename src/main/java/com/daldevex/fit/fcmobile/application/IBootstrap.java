/*
 * Builds and returns the dependency container for the given application in a single Load call.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.fcmobile.ui.IApplication;

public interface IBootstrap
{
    IUnityContainer Load(IApplication application);
}
