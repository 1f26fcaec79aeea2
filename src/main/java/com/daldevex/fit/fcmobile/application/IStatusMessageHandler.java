/*
 * Contract for posting status text or messages and for clearing the current message.
 */
package com.daldevex.fit.fcmobile.application;

public interface IStatusMessageHandler
{
    void PostText(String text);

    void ClearMessage();
    
    void PostMessage(String message);
}
