package com.daldevex.fit.fcmobile.ui.persistence;

/**
 * Interface used to denote View State for persistence between configuration changes
 */
public interface IPersistentState {
    // Marker Interface
}
