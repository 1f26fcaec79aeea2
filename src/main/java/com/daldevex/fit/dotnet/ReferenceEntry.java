/*
 * A mutable record pairing a weak reference to an owner with a stored hash code and a list of
 * references that starts empty. The hash code is kept separately, so it stays available even after
 * the owner has been garbage collected.
 */
package com.daldevex.fit.dotnet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds reference information for a weakly referenced owner.
 */

public class ReferenceEntry {
  
	public WeakReference    Owner;
    public int              HashCode;
	public ArrayList        References;
    
    public ReferenceEntry(WeakReference owner, int hashCode) {
        
        References = new ArrayList();
        Owner = owner;
        HashCode = hashCode;
    }
}
