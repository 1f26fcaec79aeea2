package com.daldevex.fit.dotnet;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The task is scheduled only while enabled. Ticks fire every interval and are dropped once
 * disabled.
 */
public class Timer implements INotifyPropertyChanged {
	private EventHandlerDelegate _elapsedEvent = new EventHandlerDelegate();
	private int _interval;
	private boolean _isEnabled;
	private TimeUnit _units = TimeUnit.MILLISECONDS;
	private ScheduledThreadPoolExecutor _executor = new ScheduledThreadPoolExecutor(1);
	private ScheduledFuture _task;

	private Runnable _invokeEvent;
	private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();

	public Timer(int intervalMS) {
		_interval = intervalMS;
		_isEnabled = false;

		_invokeEvent = new Runnable() {
			@Override
			public void run() {
				// Checked on every tick, so disabling stops events even if a task is still
				// scheduled. The sender passed is this Runnable, not the Timer.
				if (getEnabled()) {
					_elapsedEvent.Invoke(this, new ElapsedEventArgs());
				}
			}
		};

		// Nothing is scheduled until Start, and the executor's thread ends once no task is left,
		// so a stopped or discarded timer keeps no thread alive. scheduleWithFixedDelay rejects a
		// delay of zero or less, so intervalMS must be positive.
		_executor.setKeepAliveTime(1, TimeUnit.SECONDS);
		_executor.allowCoreThreadTimeOut(true);
	}

	public boolean getEnabled() {
		return _isEnabled;
	}

	public void setEnabled(boolean value) {
		if (value != _isEnabled) {
			_isEnabled = value;
			// Listeners are notified before the task is rescheduled or cancelled.
			_propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(
					"Enabled"));

			// reset the timer (if its starting)
			if (value) {
				// Rescheduling on start makes the first tick a full interval after Start, not
				// after the previous tick.
				if (_task != null)
					_task.cancel(true);

				_task = _executor.scheduleWithFixedDelay(_invokeEvent,
						_interval, _interval, _units);
			} else {
				if (_task != null) {
					_task.cancel(true);
					_task = null;
				}
			}
		}
	}

	public void Start() {
		setEnabled(true);
	}

	public void Stop() {
		setEnabled(false);
	}

	public void setInterval(int value) {
		// Restarts a running schedule with the new interval.
		if (value != _interval) {
			_interval = value;
			if (_task != null) {
				_task.cancel(true);
				_task = _executor.scheduleWithFixedDelay(_invokeEvent, _interval,
						_interval, _units);
			}
			_propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(
					"Interval"));
		}
	}

	public int getInterval() {
		return _interval;
	}

	public IEventHandlerEvent Elapsed() {
		return _elapsedEvent;
	}

	@Override
	public IPropertyChangedEvent PropertyChanged() {
		return _propertyChangedEvent;
	}
}
