package com.daldevex.fit.fcmobile.profiles;

import com.daldevex.fit.fcmobile.microscopes.MicroscopeType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Microscope-specific metadata associated with an inspection profile.
 */
public class ProfileMetadataImpl implements IProfileMetadata, Serializable {
    private static final long serialVersionUID = -1637175695791293901L;
    /**
     * Each map is keyed by microscope type, and a type never set reads as false, false and 0.
     * HashMap accepts a null key, so a null type is stored like any other.
     */
    private Map<MicroscopeType, Boolean> _isAssociatedMap = new HashMap<MicroscopeType, Boolean>();
    private Map<MicroscopeType, Boolean> _isActiveMap = new HashMap<MicroscopeType, Boolean>();
    private Map<MicroscopeType, Integer> _sortIndexMap = new HashMap<MicroscopeType, Integer>();

    /**
     * Gets whether this profile is active for a given microscope.
     */
    public boolean getIsActive(MicroscopeType mt) {
        Boolean retVal = _isActiveMap.get(mt);
        return retVal == null ? false : retVal.booleanValue();
    }
    /**
     * Sets whether this profile is active for a given microscope.
     */
    public void setIsActive(MicroscopeType mt, boolean value) {
        // The value is stored per microscope type, and the last write wins. Setting one type never
        // affects another.
        _isActiveMap.put(mt, value);
    }

    /**
     * Gets whether this profile is associated with a given microscope.
     */
    public boolean getIsAssociated(MicroscopeType mt) {
        Boolean retVal = _isAssociatedMap.get(mt);
        return retVal == null ? false : retVal.booleanValue();
    }

    /**
     * Sets whether this profile is associated with a given microscope.
     */
    public void setIsAssociated(MicroscopeType mt, boolean value) {
        _isAssociatedMap.put(mt, value);
    }

    /**
     * Gets the sorting index.
     */
    public int getSortIndex(MicroscopeType mt) {
        Integer retVal = _sortIndexMap.get(mt);
        return retVal == null ? 0 : retVal.intValue();
    }

    /**
     * Sets the sorting index.
     */
    public void setSortIndex(MicroscopeType mt, int value) {
        _sortIndexMap.put(mt, value);
    }
}
