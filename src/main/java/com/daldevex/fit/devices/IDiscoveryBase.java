/*
 * Discovery contract: events for items arriving and leaving, plus a query for the items available
 * now.
 */
package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.IEventHandlerTEvent;

public interface IDiscoveryBase<T extends IDiscoverable> {
    IEventHandlerTEvent<DiscoveryEventArgs<T>> ItemArrived();
    IEventHandlerTEvent<DiscoveryEventArgs<T>> ItemRemoved();
    Iterable<T> GetAvailableItems();
}
