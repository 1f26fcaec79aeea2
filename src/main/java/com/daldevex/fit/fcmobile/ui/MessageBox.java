package com.daldevex.fit.fcmobile.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;

import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

/**
 * Base of the app's dialogs. Subclasses build their dialog in onCreateDialog; this class adds a
 * show that gives up quietly when the activity can no longer take a fragment transaction.
 */
public class MessageBox extends DialogFragment
{
    private final ILogger Logger = FCMLog.getLogger(this);

    public MessageBox()
    {
        super();
    }

    /**
     * Shows the dialog under the tag unless the activity owning the manager has saved its state or
     * is finishing (a show then would throw or be lost). Call it on the UI thread.
     * @return true if the dialog was shown.
     */
    public boolean showIfPossible(FragmentManager manager, String tag)
    {
        if (manager.isStateSaved() || manager.isDestroyed() || isFinishing(manager))
        {
            Logger.Debug("Not showing {0}: the activity has saved its state or is finishing", tag);
            return false;
        }

        show(manager, tag);
        // The show takes effect now, so a dismiss that looks the tag up right after finds it.
        manager.executePendingTransactions();
        return true;
    }

    /**
     * The manager does not name its activity, so it is read from a fragment the manager holds
     * (every window holds its user control and persistent state fragments).
     */
    private static boolean isFinishing(FragmentManager manager)
    {
        for (Fragment fragment : manager.getFragments())
        {
            Activity activity = fragment.getActivity();
            if (activity != null)
            {
                return activity.isFinishing();
            }
        }
        return false;
    }
}
