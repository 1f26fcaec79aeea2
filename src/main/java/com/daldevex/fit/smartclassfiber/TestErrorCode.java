/*
 * Maps measurement failure categories to fixed integer codes, zero for success and negatives for
 * failures, with conversion both ways.
 */
package com.daldevex.fit.smartclassfiber;

/// Error codes
/// <summary>
/// Each measurement failure will return a category
/// </summary>
public enum TestErrorCode {
    Success(0),
    Image_Fail(-1),
    Fiber_Not_Found(-2),
    Pass_Fail_Disabled(-3),
    USB_Video_Disabled(-4),
    Centration_Exceeded(-5),
    Focus_Too_Low(-6),
    AutoFocus_Failed(-7);

    private int value;

    TestErrorCode(int value) {
        this.value = value;
    }

    public int toInteger() {
        return value;
    }

    public static TestErrorCode fromInteger(int x) {
        switch (x) {
            case 0:
                return Success;
            case -1:
                return Image_Fail;
            case -2:
                return Fiber_Not_Found;
            case -3:
                return Pass_Fail_Disabled;
            case -4:
                return USB_Video_Disabled;
            case -5:
                return Centration_Exceeded;
            case -6:
                return Focus_Too_Low;
            case -7:
                return AutoFocus_Failed;
        }
        // Any code outside 0 to -7 falls back to Image_Fail, so fromInteger(5) and fromInteger(-1)
        // both give Image_Fail, whose toInteger is -1.
        return Image_Fail;
    }
}
