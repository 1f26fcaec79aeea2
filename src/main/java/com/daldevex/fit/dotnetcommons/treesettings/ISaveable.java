package com.daldevex.fit.dotnetcommons.treesettings;

/**
 * Leaves call their parent's Save through this after each value change.
 */
public interface ISaveable
{
    /**
     * Saves any changes made to the current node.
     */
    void Save();
}
