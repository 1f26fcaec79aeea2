package com.daldevex.fit.location;

import android.content.Context;
import android.location.Location;
import android.widget.TextView;
import android.widget.Toast;

import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;

/**
 * Fetches a location synchronously, looks up its address and shows it in the target view, or shows
 * a toast on failure. It can block for the 5 s location wait plus the address request.
 */
public class UpdateLocationText implements Runnable
{
    private final Context _context;
    private final IApplicationStatus _status;
    private final TextView _target;

    public UpdateLocationText(Context context, IApplicationStatus status, TextView target)
    {
        this._context = context;
        this._status = status;
        this._target = target;
    }

    @Override
    public void run()
    {
        try
        {
            // Balanced by popIsBusy in finally; getSynchLocation pushes and pops its own busy
            // level as well.
            this._status.pushIsBusy();
            Ref<Location> ref = new Ref<>();
            // The boolean result is not checked; only ref.item decides what happens next.
            LocationProvider.getLocationProvider().getSynchLocation(ref);
            Location loc = ref.item;

            if(loc == null)
                Toast.makeText(this._context, "Could not acquire location.", Toast.LENGTH_SHORT).show();
            else
            {
                final String address = LocationProvider.getAddress(loc);

                if(address == null)
                    Toast.makeText(this._context, "Could not parse location.", Toast.LENGTH_SHORT).show();
                else
                {
                    if (this._target != null)
                    {
                        // setText is posted so it runs on the view's UI thread; a null target
                        // skips display without any message.
                        this._target.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                UpdateLocationText.this._target.setText(address);
                            }
                        });
                    }
                }
            }
        }
        finally
        {   this._status.popIsBusy();
        }
    }
}
