/*
 * Implements the message box service by constructing a MessageBox and then returning the caller's
 * possibleResponses value as the response.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.fcmobile.ui.MessageBox;

/// <summary>
/// Implementation of IMessageBoxService.
/// </summary>
public class MessageBoxService implements IMessageBoxService
{

    public MessageBoxResponse Show(String message, String caption, MessageBoxResponse possibleResponses, MessageBoxType messageBoxType)
    {
        new MessageBox();

        // The result is the argument itself, so passing YesNo returns YesNo.
        return possibleResponses;
    }

}
