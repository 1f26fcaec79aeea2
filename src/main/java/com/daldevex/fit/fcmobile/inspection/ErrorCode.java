package com.daldevex.fit.fcmobile.inspection;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;

/**
 * Each constant carries a fixed integer, and fromInteger, toLocalizedString and toShortString all
 * switch on it, so a new constant needs a case in all three.
 */
public enum ErrorCode
{
    // placeholder for the absence of error
    None(0),

    // No inspection tip was found
    Inspection_FindHole(1),

    // The image captured at low magnification did not match expectations
    Inspection_LowMag(2),

    // The image captured at high magnification did not match expectations
    Inspection_HighMag(3),

    // The core of an image captured at low magnification did not match expectations
    Inspection_LowMagCore(4),

    // The core of an image captured at high magnification did not match expectations
    Inspection_HighMagCore(5),

    // The image captured at low magnification is not in the center of the image
    Inspection_LowMagCentration(6),

    // An image could not be captured at high magnification
    Inspection_NoHighMagImage(7),

    // An image could not be captured at low magnification
    Inspection_NoLowMagImage(8),

    // No images were obtainable
    Inspection_NoImages(9),

    /**
     * Its localized text is the capture-failed string, not one named after the constant.
     */
    Inspection_ImageFail(10),

    // An autofocus error occurred; no power detected
    AutoFocus_NoPower(11),

    // an autofocus error occurred; low contrast detected
    AutoFocus_LowContrast(12),

    // An autofocus error occurred; could not find the focus
    AutoFocus_NoFocus(13),

    // An autofocus error occurred; no motor was defined for the autofocus
    AutoFocus_NoMotorDefined(14),

    // An autofocus error occurred; connection problems occurred
    AutoFocus_ConnectionProblems(15),

    // An autofocus error occurred; no fiber was found
    AutoFocus_NoFiber(16),

    /**
     * Codes 16, 17 and 18 have no localized case and show the unknown-error text.
     */
    AutoFocus_HardwareError(17),

    AutoFocus_UnknownError(18),

    // An error occurred that prevented printing to the selected printer
    PrintError(19),

    Calibration_DevDisconnected(20),
    Inspection_HighMagFocusTooLow(21),
    Inspection_UnknownError(22),
    /**
     * AccessDenied has no localized case either, so toLocalizedString returns the unknown-error
     * text.
     */
    Inspection_AccessDenied(23),
    Inspection_DevDisconnected(24);
    
    /**
     * The values now equal ordinal(), but the mapping methods use _value, so this number is the
     * one to keep stable if constants are reordered.
     */
    private final int _value;
    
    // constructor
    private ErrorCode(int value) {
	_value = value;
    }
    
    /**
     * Never returns null: any integer outside 0 to 24, such as -1 or 99, becomes
     * Inspection_UnknownError.
     */
    public static ErrorCode fromInteger(int value) {
	switch(value) {
	case 0:
	    return ErrorCode.None;
	case 1:
	    return ErrorCode.Inspection_FindHole;
	case 2:
	    return ErrorCode.Inspection_LowMag;
	case 3:
	    return ErrorCode.Inspection_HighMag;
	case 4:
	    return ErrorCode.Inspection_LowMagCore;
	case 5:
	    return ErrorCode.Inspection_HighMagCore;
	case 6:
	    return ErrorCode.Inspection_LowMagCentration;
	case 7:
	    return ErrorCode.Inspection_NoHighMagImage;
	case 8:
	    return ErrorCode.Inspection_NoLowMagImage;
	case 9:
	    return ErrorCode.Inspection_NoImages;
	case 10:
	    return ErrorCode.Inspection_ImageFail;
	case 11:
	    return ErrorCode.AutoFocus_NoPower;
	case 12:
	    return ErrorCode.AutoFocus_LowContrast;
	case 13:
	    return ErrorCode.AutoFocus_NoFocus;
	case 14:
	    return ErrorCode.AutoFocus_NoMotorDefined;
	case 15:
	    return ErrorCode.AutoFocus_ConnectionProblems;
	case 16:
	    return ErrorCode.AutoFocus_NoFiber;
	case 17:
	    return ErrorCode.AutoFocus_HardwareError;
	case 18:
	    return ErrorCode.AutoFocus_UnknownError;
	case 19:
	    return ErrorCode.PrintError;
	case 20:
	    return ErrorCode.Calibration_DevDisconnected;
	case 21:
	    return ErrorCode.Inspection_HighMagFocusTooLow;
	case 22:
	    return ErrorCode.Inspection_UnknownError;
	case 23:
	    return ErrorCode.Inspection_AccessDenied;
	case 24:
	    return ErrorCode.Inspection_DevDisconnected;
	default:
	    return ErrorCode.Inspection_UnknownError;
	}
    }
    
    /**
     * For every constant c, fromInteger(c.toInteger()) returns c.
     */
    public int toInteger() {
	return _value;
    }
    
    // Important that these match the value of _Value
    public String toLocalizedString() {
	// None gives an empty string instead of localized text.
	switch (_value) {
	case 0:
	    return ""; // empty
	case 1:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprInspection_FindHole);
	case 2:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprInspection_LowMag);
	case 3:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprInspection_HighMag);
	case 4:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprInspection_LowMagCore);
	case 5:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprInspection_HighMagCore);
	case 6:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprInspection_LowMagCentration);
	case 7:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprInspection_NoHighMagImage);
	case 8:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprInspection_NoLowMagImage);
	case 9:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprInspection_NoImages);
	case 10:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprCaptureFailed);
	case 11:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprAutoFocus_NoPower);
	case 12:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprAutoFocus_LowContrast);
	case 13:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprAutoFocus_NoFocus);
	case 14:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprAutoFocus_NoMotorDefined);
	case 15:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprAutoFocus_ConnectionProblems);
	// Cases 16, 17, 18 and 23 are left out on purpose and reach the default below.
	case 19:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprPrintError);
	case 20:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprCalibration_DevDisconnected);
	case 21:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprInspection_HighMagFocusTooLow);
	case 22:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprInspection_UnknownError);
	case 24:
	    return RStringResolver.getLocalized(R.string.ErrorCodeprInspection_DevDisconnected);
	default:
	    // codes without their own text fall back to the unknown error text
	    return RStringResolver.getLocalized(R.string.ErrorCodeprInspection_UnknownError);
	}
    }

    /**
     * Returns the same text as name() for each constant; the default branch is never reached,
     * since _value only holds declared values.
     */
    public String toShortString() {
	switch (_value) {
	case 0:
	    return "None";
	case 1:
	    return "Inspection_FindHole";
	case 2:
	    return "Inspection_LowMag";
	case 3:
	    return "Inspection_HighMag";
	case 4:
	    return "Inspection_LowMagCore";
	case 5:
	    return "Inspection_HighMagCore";
	case 6:
	    return "Inspection_LowMagCentration";
	case 7:
	    return "Inspection_NoHighMagImage";
	case 8:
	    return "Inspection_NoLowMagImage";
	case 9:
	    return "Inspection_NoImages";
	case 10:
	    return "Inspection_ImageFail";
	case 11:
	    return "AutoFocus_NoPower";
	case 12:
	    return "AutoFocus_LowContrast";
	case 13:
	    return "AutoFocus_NoFocus";
	case 14:
	    return "AutoFocus_NoMotorDefined";
	case 15:
	    return "AutoFocus_ConnectionProblems";
	case 16:
	    return "AutoFocus_NoFiber";
	case 17:
	    return "AutoFocus_HardwareError";
	case 18:
	    return "AutoFocus_UnknownError";
	case 19:
	    return "PrintError";
	case 20:
	    return "Calibration_DevDisconnected";
	case 21:
	    return "Inspection_HighMagFocusTooLow";
	case 22:
	    return "Inspection_UnknownError";
	case 23:
	    return "Inspection_AccessDenied";
	case 24:
	    return "Inspection_DevDisconnected";
	default:
	    return "Inspection_UnknownError";
	}
    }
}
