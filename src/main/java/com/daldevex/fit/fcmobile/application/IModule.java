package com.daldevex.fit.fcmobile.application;

/**
 * A module of the application, booted by calling its Load() routine.
 */
public interface IModule 
{
    void Load();
}
