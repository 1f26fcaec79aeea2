package com.daldevex.fit.fcmobile.profiles;

import com.daldevex.fit.fcmobile.microscopes.MicroscopeType;

import java.io.Serializable;

/**
 * Interface for ProfileMetadata
 */
public interface IProfileMetadata extends Serializable {

    /**
     * Gets whether this profile is active for a given microscope.
     */
    public boolean getIsActive(MicroscopeType microscopeType);

    /**
     * Sets whether this profile is active for a given microscope.
     */
    void setIsActive(MicroscopeType microscopeType, boolean value);


    /**
     * Gets whether this profile is associated with a given microscope.
     */
    public boolean getIsAssociated(MicroscopeType microscopeType);

    /**
     * Sets whether this profile is associated with a given microscope.
     */
    void setIsAssociated(MicroscopeType microscopeType, boolean value);

    /**
     * Gets the sorting index.
     */
    int getSortIndex(MicroscopeType microscopeType);

    /**
     * Sets the sorting index.
     */
    void setSortIndex(MicroscopeType microscopeType, int value);

}
