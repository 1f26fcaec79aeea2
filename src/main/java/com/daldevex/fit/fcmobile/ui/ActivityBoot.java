/*
 * Shows a boot fragment and a wait dialog until the application reports that it is initialized,
 * then replaces itself with the main activity. It listens for the application's IsInitialized
 * property change and also checks the flag directly, so either path can finish the boot.
 * finishBootProcess runs its body at most once per activity instance, and the listener is removed
 * again when the activity is destroyed.
 */
package com.daldevex.fit.fcmobile.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_main)
public class ActivityBoot extends Window
{
    private ILogger _Logger = FCMLog.getLogger(this);
    /**
     * Kept so that onDestroy can unregister the very handler that was added.
     */
    private IPropertyChangedEventHandler _initializedHandler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The wait dialog stays up until finishBootProcess dismisses it.
        super.showWaitDialog();
        Fragment fired = new FragmentBootscreen();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fired);
        transaction.commit();
        _initializedHandler = ((IApplication) getApplication()).PropertyChanged().AddHandler(new IPropertyChangedEventHandler(){
            @Override
            public void Invoke(Object sender, PropertyChangedEventArgs e)
            {
                if (e.getPropertyName().equals("IsInitialized"))
                {
                    // IsInitialized arrives on the bootstrap thread; the hand-off dismisses a
                    // dialog and starts an activity, which belong on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishBootProcess();
                        }
                    });
                }
            }
        });

        // Covers an application that finished initializing before the handler was added, since no
        // change event would then arrive.
        if (((IApplication) getApplication()).getIsInitialized()){
            finishBootProcess();
        }
    }

    private void finishBootProcess(){
        // Both the event and the direct check can call this, so the flag lets only the first call
        // launch the main activity.
        if (!_isFinishing && ((IApplication) getApplication()).getIsInitialized()){
            _isFinishing = true;
            dismissWaitDialog();
            Intent mainIntent = new Intent(this, ActivityMain_.class);
            // ActivityMain_ is the generated subclass of ActivityMain that the activity annotation
            // processor produces.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
            // Finishing removes the boot screen from the back stack.
            this.finish();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu m)
    {
        // Returning false keeps the options menu hidden during boot.
        return false;
    }

    @Override
    protected void onDestroy()
    {
        // The application outlives this screen, so its handler goes with the screen.
        ((IApplication) getApplication()).PropertyChanged().RemoveHandler(_initializedHandler);
        super.onDestroy();
    }

    @Override
    protected void restoreState()
    {
        // No state to restore
    }
}
