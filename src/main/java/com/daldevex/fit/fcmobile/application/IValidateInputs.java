/*
 * Validation contract: ValidateInputs returns the outcome, and ValidationFailed exposes a handler
 * for failure events.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.dotnet.IEventHandlerT;

public interface IValidateInputs
{
    IEventHandlerT<ValidationFailedEventArgs> ValidationFailed();
    
    boolean ValidateInputs();
}
