package com.daldevex.fit.stratasync;

/**
 * The callbacks the native sync library makes on the client during a sync.
 */
public interface IStrataSyncClient
{
    void stateChangedCallback(int state, int previousState);
    int fileReceivedCallback(int cmdId, String name, byte[] contents, int len, int protect, String type, String format, String timestamp, long latitude, long longitude, String info, String desc, String tempFilePath);
    int fileDeleteCallback(int cmdId, String name);
    int directoryCreateCallback(int cmdId, String name);
    int directoryDeleteCallback(int cmdId, String name);
    Object getSendFileOnlyCallback(int cmdId);
    Object getSendFileDataCallback(int cmdId);
}
