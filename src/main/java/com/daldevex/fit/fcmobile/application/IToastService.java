package com.daldevex.fit.fcmobile.application;

/**
 * A Toast service which can be used to display Toast messages.
 */
public interface IToastService {

    /**
     * Show a text message
     * @param message message to display
     */
    void show(String message);

    /**
     * Show a text message
     * @param message message to display
     * @param display if <code>true</code> display long. Otherwise display short.
     */
    void show(String message, boolean display);

    /**
     * Show a text message located in the string repository.
     * @param id of string
     */
    void show(int id);
}
