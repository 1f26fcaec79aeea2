/*
 * Read outcomes for a SmartFiberFile, with fromInteger mapping 0 to 3 onto them in declaration
 * order.
 */
package com.daldevex.fit.smartclassfiber;

public enum SmartFiberFileStatus
{
    InternalError,
    FileNotFound,
    InvalidProfile,
    Success;

    /**
     * Get status from the given integer.
     *
     * @param x
     * @return
     */
    public SmartFiberFileStatus fromInteger(int x)
    {
        switch (x)
        {
            case 0:
                return SmartFiberFileStatus.InternalError;
            case 1:
                return SmartFiberFileStatus.FileNotFound;
            case 2:
                return SmartFiberFileStatus.InvalidProfile;
            case 3:
                return SmartFiberFileStatus.Success;
        }
        // Any other number, such as -1 or 4, gives InternalError, the same as 0. Because
        // fromInteger is an instance method, it must be called on an existing constant.
        return SmartFiberFileStatus.InternalError;
    }
}
