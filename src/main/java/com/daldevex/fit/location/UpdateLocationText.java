/*
 * Fetches the current location, turns it into a street address and writes it into a TextView,
 * reporting failures by toast. It marks the application busy for its whole run and blocks on both
 * the location provider and the geocoding request, so it runs off the main thread; the text is set
 * through the view's own post so the UI change happens on the main thread.
 */
package com.daldevex.fit.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;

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

    /**
     * Runs on a pool thread without a Looper, where a toast cannot be made: it is shown from the
     * main thread.
     */
    private void showToast(final String text)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(UpdateLocationText.this._context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void run()
    {
        try
        {
            this._status.pushIsBusy();
            Ref<Location> ref = new Ref<>();
            // The returned flag is ignored; only ref.item is read afterwards.
            LocationProvider.getLocationProvider().getSynchLocation(ref);
            Location loc = ref.item;

            if(loc == null)
                this.showToast("Could not acquire location.");
            else
            {
                // Blocking network lookup, cached per Location; null when the request fails or no
                // street address is found.
                final String address = LocationProvider.getAddress(loc);

                if(address == null)
                    this.showToast("Could not parse location.");
                else
                {
                    // With no target view the address is fetched but then silently discarded.
                    if (this._target != null)
                    {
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
