/*
 * Location lookups: one fills a Ref holder and returns a flag, one returns directly.
 */
package com.daldevex.fit.location;

import android.location.Location;

import com.daldevex.fit.dotnet.Ref;

public interface ILocationProvider {
    boolean getSynchLocation(Ref<Location> location);

    Location getAsynchLocation();
}
