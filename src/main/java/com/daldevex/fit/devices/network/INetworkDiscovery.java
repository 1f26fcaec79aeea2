/*
 * Empty interface with no members; NetworkDiscovery implements it alongside its discovery base.
 */
package com.daldevex.fit.devices.network;

public interface INetworkDiscovery {
}
