package com.daldevex.fit.stratasync;

import com.daldevex.fit.fcmobile.application.settings.IStrataSyncInfo;

/**
 * The app's sync client: runs one sync of a device and keeps its result.
 */
public interface IFcmStrataSyncClient extends IStrataSyncClient
{
    void run(IStrataSyncInfo strataSyncInfo, IStrataSyncDevice device);
    SyncResult getSyncResult();
}
