package com.daldevex.fit.googleanalytics;

import com.daldevex.fit.fcmobile.application.IDevice;

/**
 * Breadcrumb used to keep track of state changes such as the activation of enable codes.
 */
public class CrumbState extends CrumbDevice {

    /**
     * Known state actions
     */
    public enum Action {
        FCM_Enable,
        Unlock_Digital_Video,
        Unlock_Pass_Fail,
        Upgrade,
        Request_Quote,
    }

    /**
     * This field shares its name with the nested enum. Java resolves the name by context, so the
     * constructor parameter type still means the enum.
     */
    public String Action;
    public String OldState;
    public String NewState;

    /**
     * Creates a new state breadcrumb
     *
     * @param device    The device doing the action
     * @param action    What occurred
     * @param oldState  The state before the event
     * @param newState  The state after
     */
    public CrumbState(IDevice device, Action action, String oldState, String newState) {
        // The enum's toString gives the constant name, e.g. "Unlock_Pass_Fail".
        this(device, action.toString(), oldState, newState);
    }

    /**
     * Creates a state breadcrumb without using the {@link Action} enum, useful if you want to record a
     * state difference or action, but not use up {@link Action} enum codes for all variations
     *
     * @param device    The device doing the action
     * @param action    What occurred
     * @param oldState  The state before the event
     * @param newState  The state after
     */
    public CrumbState(IDevice device, String action, String oldState, String newState) {
        // State crumbs always use ControlMethod.State, whatever the device.
        super(CrumbType.State, device, ControlMethod.State);
        Action = action;
        OldState = oldState;
        NewState = newState;

        // dictionary
        _dictionary.put("act", action);
        _dictionary.put("old", oldState);
        _dictionary.put("new", newState);
    }
}
