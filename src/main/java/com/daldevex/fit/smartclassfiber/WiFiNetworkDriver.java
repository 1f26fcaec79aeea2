/*
 * Network driver over a given input and output stream pair that only fixes the size passed to the
 * base driver at 64 * 1024 = 65536.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.network.NetworkDriver;

import java.io.InputStream;
import java.io.OutputStream;

public class WiFiNetworkDriver extends NetworkDriver {

    private static final int _BUFSIZE = 64 * 1024;

    public WiFiNetworkDriver(InputStream readEndpoint, OutputStream writeEndpoint) {
        super(readEndpoint, writeEndpoint, _BUFSIZE);
    }
}
