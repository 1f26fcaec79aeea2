package com.daldevex.fit.applications.events;

import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IDelegate;

import java.util.concurrent.Executor;

/**
 * Interface for the CAT Event system
 */
public interface ICATEvent {
	/**
	 * Subscribe to the given event with the given precedence with invocation
	 * on the given executor.
	 *
	 * @param <T>
	 * @param handler
	 *            Handler the delegate which will be invoked.
	 * @param payloadTypeFilter
	 *            Used to filter out all events which do not carry the specific
	 *            payload type of the filter. This is used when raising events.
	 * @param subscriptionPrecedence
	 *            Used to set the subscription precedence. Events with
	 *            precedence will be executed before any other events. If the
	 *            precedence is equal among other subscriptions to the same
	 *            event, then the handler's arrangement under other equal
	 *            precedence event subscriptions is undefined.
	 * @param executor
	 *            Optional execution strategy which will asyncronously invoke the
	 *            handler on an associated worker thread. If this is null, then
	 *            the handler is executed on the thread which invokes the
	 *            RaiseEvent method.
	 * @return
	 */
	public abstract <T> SubscriptionHandle AddHandler(
			ICATEventHandlerT<T> handler, Class<T> payloadTypeFilter,
			int subscriptionPrecedence, Executor executor);

	/**
	 * Subscribe to the given event with the given typed filter (with 0
	 * precedence) with invocation on the same thread as the RaiseEvent call.
	 *
	 * @param <T>
	 * @param handler
	 *            Handler the delegate which will be invoked.
	 * @param payloadTypeFilter
	 *            Used to filter out all events which do not carry the specific
	 *            payload type of the filter. This is used when raising events.
	 * @return
	 */
	public abstract <T> SubscriptionHandle AddHandler(
			ICATEventHandlerT<T> handler, Class<T> payloadTypeFilter);

	/**
	 * Subscribe to the given event with the given precedence and executor.
	 * The events will be handled with no type filter against the payload.
	 *
	 * @param handler
	 *            Handler the delegate which will be invoked.
	 * @param subscriptionPrecedence
	 *            Used to set the subscription precedence. Events with high
	 *            precedence will be invoked next and should keep any operations
	 *            performed on short time ranges as low priority events may starve
	 *            due to blocking.
	 * @param executor
	 *            Optional execution strategy which will asyncronously invoke the
	 *            handler on an associated worker thread. If this is null, then
	 *            the handler is executed on the thread which invokes the
	 *            RaiseEvent method.
	 * @return
	 */
	public abstract SubscriptionHandle AddHandler(ICATEventHandler handler,
			int subscriptionPrecedence, Executor executor);

	/**
	 * Subscribe to the given event with no type filter, on the same thread as
	 * the RaiseEvent call and with 0 precedence.
	 *
	 * @param handler
	 *            Handler the delegate which will be invoked.
	 * @return
	 *
	 */
	public abstract SubscriptionHandle AddHandler(ICATEventHandler handler);

	/**
	 * Subscribe to the given event with the given typed filter, precedence
	 * and an executor.
	 *
	 * @param handler
	 *            Handler the delegate which will be invoked.
	 * @param payloadTypeFilter
	 *            Filters which raised events get sent to the given handler by
	 *            examining the event payload. Void or null means no filtering.
	 * @param subscriptionPrecedence
	 *            Used to set the subscription precedence. Events with high
	 *            precedence will be invoked next and should keep any operations
	 *            performed on short time ranges as low priority events may starve
	 *            due to blocking.
	 * @param executor
	 *            Optional execution strategy which will asyncronously invoke the
	 *            handler on an associated worker thread. If this is null, then
	 *            the handler is executed on the thread which invokes the
	 *            RaiseEvent method.
	 * @return
	 */
	public abstract SubscriptionHandle AddHandler(IAction handler,
			Class<?> payloadTypeFilter, int subscriptionPrecedence,
			Executor executor);

	/**
	 * Subscribe to the given event with the given typed filter and 0
	 * precedence, on the same thread as the RaiseEvent call.
	 *
	 * @param handler
	 *            Handler the delegate which will be invoked.
	 * @param payloadTypeFilter
	 *            Filters which raised events get sent to the given handler by
	 *            examining the event payload. Void or null means no filtering.
	 * @return
	 */
	public abstract SubscriptionHandle AddHandler(IAction handler,
			Class<?> payloadTypeFilter);

	/**
	 * Subscribe the event with the given precedence and executor. The
	 * handler will be raised for every payload.
	 *
	 * @param handler
	 *            Handler the delegate which will be invoked.
	 * @param subscriptionPrecedence
	 *            Used to set the subscription precedence. Events with a high
	 *            precedence will be invoked prior to events of medium or low
	 *            precedence. Should keep the invokation routines on short time
	 *            ranges as low priority events may be starved due to blocking
	 *            on the executor.
	 * @param executor
	 *            Optional execution strategy which will asyncronously invoke the
	 *            handler on an associated worker thread. If this is null, then
	 *            the handler is executed on the thread which invokes the
	 *            RaiseEvent method.
	 * @return
	 */
	public abstract SubscriptionHandle AddHandler(IAction handler,
			int subscriptionPrecedence, Executor executor);

	/**
	 * Subscribe to the event. The handler will be raised for every payload
	 * with no precedence.
	 *
	 * @param handler
	 *            Handler the delegate which will be invoked.
	 * @return
	 */
	public abstract SubscriptionHandle AddHandler(IAction handler);

	/**
	 * Removes the exact subscription behind the handle. In CATEvent this is the same as calling
	 * the handle's own RemoveHandler, so repeated calls with one handle do nothing. Unlike
	 * RemoveHandler(IDelegate), it reaches the right entry even when the same handler is
	 * subscribed more than once. It also releases the handle's strong reference, so the handler
	 * may be collected if nothing else holds it.
	 */
	public abstract void RemoveHandler(SubscriptionHandle handle);

	/**
	 * Removes a given handler from this event's subscription list.
	 *
	 * @param handler
	 *            The delegate which will be removed
	 */
	public abstract void RemoveHandler(IDelegate handler);

	/**
	 * Returns the event definition for this event
	 * @return
	 */
	public abstract EventDefinition getID();
}
