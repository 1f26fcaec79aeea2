package com.daldevex.fit.devices.bluetooth;

import java.io.IOException;

public class BluetoothConnectionException extends IOException {

    private static final long serialVersionUID = 2051924804475317234L;

    /**
     * Create an IOException with Bluetooth-specific details.
     * 
     * @param detailMessage
     * @param e
     */
    public BluetoothConnectionException(String detailMessage, Throwable e) {
        super(detailMessage, e);
    }

    /**
     * Create an IOException with Bluetooth-specific details.
     * 
     * @param detailMessage
     */
    public BluetoothConnectionException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Default message for Bluetooth connection failure.
     */
    public BluetoothConnectionException() {
        super("Bluetooth connection is unavailable.");
    }
}
