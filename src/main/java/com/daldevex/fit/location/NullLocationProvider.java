/*
 * Answers every lookup with no location: the Ref-filling call returns false without touching the
 * Ref, the direct call null.
 */
package com.daldevex.fit.location;

import android.location.Location;

import com.daldevex.fit.dotnet.Ref;

public class NullLocationProvider implements ILocationProvider
{
    @Override
    public boolean getSynchLocation(Ref<Location> location)
    {
        return false;
    }

    @Override
    public Location getAsynchLocation()
    {
        return null;
    }
}
