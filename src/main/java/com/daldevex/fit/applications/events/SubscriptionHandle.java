package com.daldevex.fit.applications.events;

import com.daldevex.fit.dotnet.IDelegate;
import com.daldevex.fit.dotnet.IDisposable;

import java.util.List;

/**
 * Handle used for managing subscriptions of handlers to events.
 * This is used to remove a subscription
 */
public class SubscriptionHandle implements IDisposable {
    private CATEvent.EventSubscription _subscription;
    private List<?> _subscriptions;
    /**
     * Events hold handlers only weakly; this reference keeps the handler alive for as long as the
     * handle itself is reachable.
     */
    private IDelegate _handlerStrongRef;

    SubscriptionHandle(CATEvent.EventSubscription subscription, List<?> subscriptions)
    {
        _subscription = subscription;
        _subscriptions = subscriptions;

        // By holding a strong reference here we guarantee it won't get collected
        _handlerStrongRef = _subscription.handlerRef.get();
    }

    /**
     * Gets whether or not this handle has a subscription
     *
     * @return True if this subscription is active, false if it's been orphaned or is no longer subscribed
     */
    public boolean isActive()
    { return _subscription != null; }


    /// <summary>
    /// Removes this event handler from it's associated event subscriber array
    /// </summary>
    public void RemoveHandler()
    {
        if(_subscription != null)
        {
            // Removes by equality on the subscription object. After this the handle is inactive,
            // and further calls do nothing.
            _subscriptions.remove(_subscription);

            _subscriptions = null;
            _subscription = null;
            _handlerStrongRef = null;
        }
    }

    @Override
    public void Dispose() {
        RemoveHandler();
    }
}
