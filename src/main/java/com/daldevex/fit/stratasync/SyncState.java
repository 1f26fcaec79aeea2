/*
 * Lists the stages of a sync run, decodes them from an integer code and turns them into display
 * text. Codes 0 to 11 follow declaration order, and any other value decodes to Unknown. toString
 * passes a fixed English string to RStringResolver.getLocalized for every stage except Error,
 * which uses a string resource id.
 */
package com.daldevex.fit.stratasync;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;

public enum SyncState
{
    Uninitialized,
    Initialized,
    Connecting,
    DownloadingCmdFile,
    Receiving,
    Sending,
    DownloadingUpgrade,
    Upgrading,
    SendingLogFile,
    SyncComplete,
    Error,
    Unknown;

    /**
     * For example, 4 gives Receiving, while 12 or -1 gives Unknown, the same as 11.
     */
    public static SyncState fromInteger(int x)
    {
        SyncState state;
        switch (x)
        {
            case 0:
                state = Uninitialized;
                break;
            case 1:
                state = Initialized;
                break;
            case 2:
                state = Connecting;
                break;
            case 3:
                state = DownloadingCmdFile;
                break;
            case 4:
                state = Receiving;
                break;
            case 5:
                state = Sending;
                break;
            case 6:
                state = DownloadingUpgrade;
                break;
            case 7:
                state = Upgrading;
                break;
            case 8:
                state = SendingLogFile;
                break;
            case 9:
                state = SyncComplete;
                break;
            case 10:
                state = Error;
                break;
            case 11:
                state = Unknown;
                break;
            default:
                state = Unknown;
                break;
        }

        return state;
    }

    /**
     * Some texts differ from the constant names, e.g. DownloadingCmdFile gives "Downloading
     * Command File", so valueOf cannot parse the output of toString.
     */
    @Override
    public String toString()
    {
        String localized;
        switch (this)
        {
            case Uninitialized:
                localized = RStringResolver.getLocalized("Uninitialized");
                break;
            case Initialized:
                localized = RStringResolver.getLocalized("Initialized");
                break;
            case Connecting:
                localized = RStringResolver.getLocalized("Connecting");
                break;
            case DownloadingCmdFile:
                localized = RStringResolver.getLocalized("Downloading Command File");
                break;
            case Receiving:
                localized = RStringResolver.getLocalized("Receiving Files");
                break;
            case Sending:
                localized = RStringResolver.getLocalized("Sending Files");
                break;
            case DownloadingUpgrade:
                localized = RStringResolver.getLocalized("Downloading Upgrade");
                break;
            case Upgrading:
                localized = RStringResolver.getLocalized("Upgrading");
                break;
            case SendingLogFile:
                localized = RStringResolver.getLocalized("Sending Log File");
                break;
            case SyncComplete:
                localized = RStringResolver.getLocalized("Sync Complete");
                break;
            case Error:
                localized = RStringResolver.getLocalized(R.string.Error);
                break;
            // Reached only by Unknown, since every other constant has its own case.
            default:
                localized = RStringResolver.getLocalized("Unknown");
                break;
        }
        return localized;
    }
}
