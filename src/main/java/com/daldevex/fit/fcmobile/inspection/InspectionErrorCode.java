/*
 * Maps integer inspection status codes to enum values: zero is OK and the negative codes are
 * errors.
 */
package com.daldevex.fit.fcmobile.inspection;

import java.io.Serializable;

public enum InspectionErrorCode implements Serializable
{
    OK(0),
    UnknownError(-1),
    FocusTooLow(-2),
    AccessDenied(-3);
    
    public final int Value;
    
    private InspectionErrorCode(int value) {
	Value = value;
    }
    
    public static InspectionErrorCode fromInteger(int value) {
	switch(value) {
	case 0:
	    return OK;
	case -1:
	    return UnknownError;
	case -2:
	    return FocusTooLow;
	case -3:
	    return AccessDenied;
	// Unlisted codes map to UnknownError, so Value may differ from the input; e.g. 5 gives -1.
	default:
	    return UnknownError;
	}
    }
}
