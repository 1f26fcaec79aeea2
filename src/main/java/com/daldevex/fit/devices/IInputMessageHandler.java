/*
 * Handles incoming interface messages for a message type and lets callers add and remove wait
 * handles.
 */
package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventWaitHandle;

public interface IInputMessageHandler {
    Object getMessageType();
    void OnInputMessage(InterfaceMessage message);
    void RegisterWaitHandle(EventWaitHandle waitHandle);
    void UnregisterWaitHandle(EventWaitHandle waitHandle);
}
