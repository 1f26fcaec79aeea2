/*
 * Result codes reported by the sync client. It converts to and from integer codes 0 to 10, which
 * follow declaration order, and parses names without regard to case. fromInteger and fromString
 * return null for input they do not recognise, while toInteger maps UNKNOWN_RESULT to 10. For each
 * n from 0 to 10, toInteger(fromInteger(n)) gives n back. Pass a non-null value on to
 * SyncResult.fromTscResult, since its switch throws on null.
 */
package com.daldevex.fit.stratasync;

public enum TscResult
{
    /**
     * Codes follow this order, so a new constant needs matching cases in fromInteger, toInteger
     * and fromString.
     */
    TSC_STATUS_SUCCESS,
    TSC_STATUS_SUCCESS_UPGRADE_SKIPPED,
    TSC_STATUS_SUCCESS_HOLDING_BIN,
    TSC_ERR_SYNC_FAILURE,
    TSC_ERR_NETWORK_ERROR,
    TSC_ERR_TPP_BUSY_ERROR,
    TSC_ERR_GENERAL_ERROR,
    TSC_ERR_OPEN_ERROR,
    TSC_ERR_USER_SYNC_IMMEDIATE_ABORT_ERROR,
    TSC_ERR_USER_SYNC_ABORT_ERROR,
    UNKNOWN_RESULT;

    /**
     * Out-of-range input returns null, not UNKNOWN_RESULT; for example, fromInteger(11) gives
     * null.
     */
    public static TscResult fromInteger(int x)
    {
        TscResult tscResult;

        switch(x) {
            case 0:
                tscResult = TscResult.TSC_STATUS_SUCCESS;
                break;
            case 1:
                tscResult = TscResult.TSC_STATUS_SUCCESS_UPGRADE_SKIPPED;
                break;
            case 2:
                tscResult = TscResult.TSC_STATUS_SUCCESS_HOLDING_BIN;
                break;
            case 3:
                tscResult = TSC_ERR_SYNC_FAILURE;
                break;
            case 4:
                tscResult = TSC_ERR_NETWORK_ERROR;
                break;
            case 5:
                tscResult = TSC_ERR_TPP_BUSY_ERROR;
                break;
            case 6:
                tscResult = TSC_ERR_GENERAL_ERROR;
                break;
            case 7:
                tscResult = TSC_ERR_OPEN_ERROR;
                break;
            case 8:
                tscResult = TSC_ERR_USER_SYNC_IMMEDIATE_ABORT_ERROR;
                break;
            case 9:
                tscResult = TSC_ERR_USER_SYNC_ABORT_ERROR;
                break;
            case 10:
                tscResult = UNKNOWN_RESULT;
                break;
            default:
                tscResult = null;
                break;
        }

        return tscResult;
    }

    /**
     * A null argument makes the switch throw NullPointerException.
     */
    public static int toInteger(TscResult tscResult)
    {
        int index;
        switch(tscResult) {
            case TSC_STATUS_SUCCESS:
                index = 0;
                break;
            case TSC_STATUS_SUCCESS_UPGRADE_SKIPPED:
                index = 1;
                break;
            case TSC_STATUS_SUCCESS_HOLDING_BIN:
                index = 2;
                break;
            case TSC_ERR_SYNC_FAILURE:
                index = 3;
                break;
            case TSC_ERR_NETWORK_ERROR:
                index = 4;
                break;
            case TSC_ERR_TPP_BUSY_ERROR:
                index = 5;
                break;
            case TSC_ERR_GENERAL_ERROR:
                index = 6;
                break;
            case TSC_ERR_OPEN_ERROR:
                index = 7;
                break;
            case TSC_ERR_USER_SYNC_IMMEDIATE_ABORT_ERROR:
                index = 8;
                break;
            case TSC_ERR_USER_SYNC_ABORT_ERROR:
                index = 9;
                break;
            // Reached only by UNKNOWN_RESULT, giving code 10.
            default:
                index = 10;
                break;
        }

        return index;
    }

    /**
     * Matching ignores case, so "tsc_status_success" gives TSC_STATUS_SUCCESS. Whitespace is not
     * trimmed, so " TSC_STATUS_SUCCESS" gives null, as does any other unknown name. A null
     * argument throws NullPointerException at the first equalsIgnoreCase call.
     */
    public static TscResult fromString(String string)
    {
        TscResult tscResult;

        if (string.equalsIgnoreCase("TSC_STATUS_SUCCESS"))
            tscResult = TSC_STATUS_SUCCESS;
        else if (string.equalsIgnoreCase("TSC_STATUS_SUCCESS_UPGRADE_SKIPPED"))
            tscResult = TSC_STATUS_SUCCESS_UPGRADE_SKIPPED;
        else if (string.equalsIgnoreCase("TSC_STATUS_SUCCESS_HOLDING_BIN"))
            tscResult = TSC_STATUS_SUCCESS_HOLDING_BIN;
        else if (string.equalsIgnoreCase("TSC_ERR_SYNC_FAILURE"))
            tscResult = TSC_ERR_SYNC_FAILURE;
        else if (string.equalsIgnoreCase("TSC_ERR_NETWORK_ERROR"))
            tscResult = TSC_ERR_NETWORK_ERROR;
        else if (string.equalsIgnoreCase("TSC_ERR_TPP_BUSY_ERROR"))
            tscResult = TSC_ERR_TPP_BUSY_ERROR;
        else if (string.equalsIgnoreCase("TSC_ERR_GENERAL_ERROR"))
            tscResult = TSC_ERR_GENERAL_ERROR;
        else if(string.equalsIgnoreCase("TSC_ERR_OPEN_ERROR"))
            tscResult = TSC_ERR_OPEN_ERROR;
        else if(string.equalsIgnoreCase("TSC_ERR_USER_SYNC_IMMEDIATE_ABORT_ERROR"))
            tscResult = TSC_ERR_USER_SYNC_IMMEDIATE_ABORT_ERROR;
        else if(string.equalsIgnoreCase("TSC_ERR_USER_SYNC_ABORT_ERROR"))
            tscResult = TSC_ERR_USER_SYNC_ABORT_ERROR;
        else if(string.equalsIgnoreCase("UNKNOWN_RESULT"))
            tscResult = UNKNOWN_RESULT;
        else
            tscResult = null;

        return tscResult;
    }
}
