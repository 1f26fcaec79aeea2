/*
 * Maps sync outcomes to a form shown to the user. The sources are a TscResult from the sync client
 * or an integer code, and toString gives localized text. Plain success and upgrade-skipped success
 * both become Success. Error_NoAccountID has no TscResult source and comes only from
 * fromInteger(9). toString shows the generic sync-failed text for Error_NoAccountID and Unknown.
 */
package com.daldevex.fit.stratasync;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;

public enum SyncResult
{
    /**
     * The integer codes used by fromInteger, 0 to 10, match these constants' declaration
     * positions. Because fromInteger lists explicit cases, reordering the constants changes
     * ordinal() but not that mapping.
     */
    Success,
    Success_HoldingBin,
    Error_SyncFailure,
    Error_NetworkError,
    Error_TPPBusy,
    Error_GeneralError,
    Error_OpenError,
    Error_SyncImmediateAbort,
    Error_UserAbort,
    Error_NoAccountID,
    Unknown;

    /**
     * The numbering differs from TscResult's: TscResult code 3 (TSC_ERR_SYNC_FAILURE) becomes
     * Error_SyncFailure, which is code 2 here. A null argument makes the switch throw
     * NullPointerException.
     */
    public static SyncResult fromTscResult(TscResult tscResult)
    {
        SyncResult result;
        switch (tscResult)
        {
            case TSC_STATUS_SUCCESS:
            // A skipped upgrade still counts as plain Success.
            case TSC_STATUS_SUCCESS_UPGRADE_SKIPPED:
                result = Success;
                break;
            case TSC_STATUS_SUCCESS_HOLDING_BIN:
                result = Success_HoldingBin;
                break;
            case TSC_ERR_SYNC_FAILURE:
                result = Error_SyncFailure;
                break;
            case TSC_ERR_NETWORK_ERROR:
                result = Error_NetworkError;
                break;
            case TSC_ERR_TPP_BUSY_ERROR:
                result = Error_TPPBusy;
                break;
            case TSC_ERR_GENERAL_ERROR:
                result = Error_GeneralError;
                break;
            case TSC_ERR_OPEN_ERROR:
                result = Error_OpenError;
                break;
            case TSC_ERR_USER_SYNC_IMMEDIATE_ABORT_ERROR:
                result = Error_SyncImmediateAbort;
                break;
            case TSC_ERR_USER_SYNC_ABORT_ERROR:
                result = Error_UserAbort;
                break;
            case UNKNOWN_RESULT:
                result = Unknown;
                break;
            // Unreachable with the current TscResult constants, since each one has its own case.
            default:
                result = Unknown;
                break;
        }
        return result;
    }

    /**
     * Codes outside 0 to 10 give Unknown rather than failing; for example, -1 and 42 both give
     * Unknown.
     */
    public static SyncResult fromInteger(int x)
    {
        SyncResult result;
        switch (x)
        {
            case 0:
                result = Success;
                break;
            case 1:
                result = Success_HoldingBin;
                break;
            case 2:
                result = Error_SyncFailure;
                break;
            case 3:
                result = Error_NetworkError;
                break;
            case 4:
                result = Error_TPPBusy;
                break;
            case 5:
                result = Error_GeneralError;
                break;
            case 6:
                result = Error_OpenError;
                break;
            case 7:
                result = Error_SyncImmediateAbort;
                break;
            case 8:
                result = Error_UserAbort;
                break;
            case 9:
                result = Error_NoAccountID;
                break;
            case 10:
                result = Unknown;
                break;
            default:
                result = Unknown;
                break;
        }

        return result;
    }

    /**
     * Overridden to return localized text, so valueOf(toString()) does not give the constant back;
     * name() still returns the constant's identifier.
     */
    @Override
    public String toString()
    {
        String localized;
        switch (this)
        {
            case Success:
                localized = RStringResolver.getLocalized(R.string.SyncSuccess);
                break;
            case Success_HoldingBin:
                localized = RStringResolver.getLocalized(R.string.SyncSuccessHoldingBin);
                break;
            case Error_SyncFailure:
                localized = RStringResolver.getLocalized(R.string.SyncFailed);
                break;
            case Error_GeneralError:
                localized = RStringResolver.getLocalized(R.string.SyncFailedGeneralError);
                break;
            case Error_NetworkError:
                localized = RStringResolver.getLocalized(R.string.SyncFailedNetworkError);
                break;
            case Error_OpenError:
                localized = RStringResolver.getLocalized(R.string.SyncFailedOpenError);
                break;
            case Error_TPPBusy:
                localized = RStringResolver.getLocalized(R.string.SyncFailedServerBusy);
                break;
            case Error_UserAbort:
                localized = RStringResolver.getLocalized(R.string.SyncFailedAbortError);
                break;
            case Error_SyncImmediateAbort:
                localized = RStringResolver.getLocalized(R.string.SyncFailedImmediateAbortError);
                break;
            // Reached by Error_NoAccountID and Unknown, which share Error_SyncFailure's text.
            default:
                localized = RStringResolver.getLocalized(R.string.SyncFailed);
        }
        return localized;
    }
}
