/*
 * Anything a discovery can report, identified only by its name.
 */
package com.daldevex.fit.devices;

public interface IDiscoverable {
    String getName();
}
