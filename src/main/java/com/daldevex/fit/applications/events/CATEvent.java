package com.daldevex.fit.applications.events;

import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IDelegate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Event whose subscriptions are kept sorted by descending precedence. Handlers are held only
 * through weak references, so a subscription lasts only while something else, such as its
 * SubscriptionHandle, keeps the handler reachable.
 */
public class CATEvent implements IRaisableEvent {
	private List<EventSubscription> _subscriptions = new ArrayList<EventSubscription>();
	private EventDefinition _eventID;

	/**
	 * Package-private constructor. Events are created through EventScope.
	 *
	 * @param eventID
	 */
	CATEvent(EventDefinition eventID) {
		_eventID = eventID;
	}

	/**
	 * Common path for every AddHandler overload. The new entry goes before the first entry whose
	 * precedence is less than or equal to its own, so among equal precedences the newest runs
	 * first. Example: with precedences 2, 0, -1, a new 0 gives 2, 0(new), 0, -1, while a new -2
	 * finds no such entry and is appended.
	 */
	@SuppressWarnings("unused")
	private SubscriptionHandle addHandler(IDelegate handler,
			Class<?> payloadTypeFilter, int subscriptionPrecedence,
			Executor executor) {
		if (handler == null)
			throw new IllegalArgumentException("Handler cannot be null");

		final EventSubscription sub = new EventSubscription(handler,
				payloadTypeFilter, subscriptionPrecedence, executor);
		if (_subscriptions.size() != 0) {
			int insertionIndex = -1;
			for (int i = 0; i < _subscriptions.size(); i++) {
				if (subscriptionPrecedence >= _subscriptions.get(i).subscriptionPrecedence) {
					insertionIndex = i;
					break;
				}
			}

			if (insertionIndex >= 0)
				_subscriptions.add(insertionIndex, sub);
			else
				_subscriptions.add(sub);
		} else {
			_subscriptions.add(sub);
		}

		// The handle keeps a strong reference to the handler. Once it is dropped, the handler can
		// be collected and its subscription purged on a later raise.
		return new SubscriptionHandle(sub, _subscriptions);
	}

	/**
	 * Remove subscriptions whose handlers have been garbage-collected
	 *
	 * This isn't 100% thread safe in it's current form. It's totally possible
	 * that a new subscription could be in the process of being added and this
	 * could remove it from the subscription list. This shouldn't have much of
	 * an affect in 99% of the situations out there though.
	 */
	private void purgeDeadRefs() {
		// Walks backwards so that removing an entry does not shift indexes still to be visited.
		for (int i = _subscriptions.size() - 1; i >= 0; i--) {
			if (_subscriptions.get(i).handlerRef.get() == null)
				_subscriptions.remove(i);
		}
	}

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
	@Override
	@SuppressWarnings("unchecked")
	public <T> SubscriptionHandle AddHandler(ICATEventHandlerT<T> handler,
			Class<T> payloadTypeFilter, int subscriptionPrecedence,
			Executor executor) {
		return addHandler(handler, payloadTypeFilter, subscriptionPrecedence,
				executor);
	}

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
	@Override
	@SuppressWarnings("unchecked")
	public <T> SubscriptionHandle AddHandler(ICATEventHandlerT<T> handler,
			Class<T> payloadTypeFilter) {
		return addHandler(handler, payloadTypeFilter, 0, null);
	}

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
	@Override
	public SubscriptionHandle AddHandler(ICATEventHandler handler,
			int subscriptionPrecedence, Executor executor) {
		return addHandler(handler, Void.class, subscriptionPrecedence, executor);
	}

	/**
	 * Subscribe to the given event with no type filter, on the same thread as
	 * the RaiseEvent call and with 0 precedence.
	 *
	 * @param handler
	 *            Handler the delegate which will be invoked.
	 * @return
	 *
	 */
	@Override
	public SubscriptionHandle AddHandler(ICATEventHandler handler) {
		return addHandler(handler, Void.class, 0, null);
	}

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
	@Override
	public SubscriptionHandle AddHandler(IAction handler,
			Class<?> payloadTypeFilter, int subscriptionPrecedence,
			Executor executor) {
		return addHandler(handler, payloadTypeFilter, subscriptionPrecedence,
				executor);
	}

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
	@Override
	public SubscriptionHandle AddHandler(IAction handler,
			Class<?> payloadTypeFilter) {
		return addHandler(handler, payloadTypeFilter, 0, null);
	}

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
	@Override
	public SubscriptionHandle AddHandler(IAction handler, int subscriptionPrecedence,
			Executor executor) {
		return addHandler(handler, Void.class, subscriptionPrecedence, executor);
	}

	/**
	 * Subscribe to the event. The handler will be raised for every payload
	 * with no precedence.
	 *
	 * @param handler
	 *            Handler the delegate which will be invoked.
	 * @return
	 */
	@Override
	public SubscriptionHandle AddHandler(IAction handler) {
		return addHandler(handler, Void.class, 0, null);
	}

	/**
	 * Removes a given handler from this event's subscription list.
	 *
	 * @param handler
	 *            The delegate which will be removed
	 */
	@SuppressWarnings("unused")
	@Override
	public void RemoveHandler(IDelegate handler) {
		// Matches by identity and removes only the first match, so a handler added twice stays
		// subscribed once.
		for (int i = 0; i < _subscriptions.size(); i++) {
			if (_subscriptions.get(i).handlerRef.get() == handler) {
				_subscriptions.remove(i);
				break;
			}
		}
	}

	/**
	 * Removes a given handler from this event's subscription list.
	 *
	 * @param handle
	 *            A handle to a given subscription.
	 */
	@Override
	public void RemoveHandler(SubscriptionHandle handle) {
		handle.RemoveHandler();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void RaiseEvent(final CATEventArgs args) {
		// Subscriptions whose handlers were collected are dropped before every raise.
		purgeDeadRefs();
		CATEventArgsT<?> tArgs = null;
		// cls stays Void when there is no typed payload or the payload is null. A filtered
		// subscription then matches only if its filter is assignable from Void, such as Object.
		Class<?> cls = Void.class;
		if (args instanceof CATEventArgsT) {
			tArgs = (CATEventArgsT<?>) args;
			if (tArgs.getPayload() != null)
				cls = tArgs.getPayload().getClass();
		}

		// We copy the subscription list (snapshot it) to protect against
		// multithreaded access.
		final CATEventArgsT<?> args1 = tArgs;
		// Iterates over an array copy, so handlers that add or remove subscriptions during the
		// raise do not disturb this loop.
		for (EventSubscription sub : _subscriptions.toArray(new EventSubscription[_subscriptions
				.size()])) {
			// A filter matches the payload's runtime class or any supertype or interface of it;
			// for example, a Number filter receives an Integer payload.
			if (sub.payloadTypeFilter == Void.class
					|| sub.payloadTypeFilter.isAssignableFrom(cls)) {
				// Read once so that the executor runs the same object that passed the filter. If
				// the handler was collected after the purge, this is null and invokeHandler does
				// nothing.
				final IDelegate handler = sub.handlerRef.get();

				// With an executor the handler runs later, so RaiseEvent can return, and report
				// handled, before the handler has run.
				if (sub.executor != null) {
					sub.executor.execute(new Runnable() {
						@Override
						public void run() {
							invokeHandler(handler, args, args1);
						}
					});
				} else {
					invokeHandler(handler, args, args1);
				}
			}
		}
	}

	/**
	 * Typed handlers get the typed args only when the raise carried CATEventArgsT; otherwise they
	 * fall through to the other checks. IAction handlers are invoked with no arguments.
	 */
	@SuppressWarnings("unchecked")
	private void invokeHandler(IDelegate handler, CATEventArgs args,
			CATEventArgsT<?> tArgs) {
		if (handler instanceof ICATEventHandlerT && tArgs != null)
			((ICATEventHandlerT<Object>) handler).Invoke((CATEventArgsT<Object>) tArgs);
		else if (handler instanceof ICATEventHandler)
			((ICATEventHandler) handler).Invoke(args);
		else if (handler instanceof IAction)
			((IAction) handler).Invoke();
	}

	/**
	 * Forwards to the base-type overload, which detects typed args with instanceof.
	 */
	@Override
	public void RaiseEvent(CATEventArgsT<?> args) {
		RaiseEvent((CATEventArgs) args);
	}

	@Override
	public boolean RaiseEvent(Object sender, Object payload) {
		// The sender argument is not used; this event is passed as the args' sender.
		CATEventArgsT<?> args = new CATEventArgsT<>(this, _eventID, payload);
		RaiseEvent(args);
		return args.getHandled();
	}

	@Override
	public boolean RaiseEvent(Object sender) {
		// As above, this event rather than the sender argument becomes the args' sender.
		CATEventArgs args = new CATEventArgs(this, _eventID);
		RaiseEvent(args);
		return args.getHandled();
	}

	@Override
	public EventDefinition getID() {
		return _eventID;
	}

	/**
	 * One subscriber: a weakly held handler, a payload filter (Void meaning none), a precedence
	 * and an optional executor.
	 */
	class EventSubscription {
		public WeakReference<IDelegate> handlerRef;
		public Class<?> payloadTypeFilter;
		public int subscriptionPrecedence;
		public Executor executor;

		public EventSubscription() {

		}

		public EventSubscription(IDelegate handler, Class<?> payloadTypeFilter,
				int subscriptionPrecedence, Executor executor) {
			handlerRef = new WeakReference<>(handler);
			this.payloadTypeFilter = payloadTypeFilter;
			// A null filter becomes Void, which matches every payload.
			if (this.payloadTypeFilter == null)
				this.payloadTypeFilter = Void.class;
			this.subscriptionPrecedence = subscriptionPrecedence;
			this.executor = executor;
		}
	}
}
