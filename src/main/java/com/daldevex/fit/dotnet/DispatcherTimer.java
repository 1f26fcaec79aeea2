package com.daldevex.fit.dotnet;

import android.os.Handler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Raises Tick on the given Android Handler's thread every interval milliseconds while enabled.
 */
public class DispatcherTimer implements INotifyPropertyChanged
{
    private EventHandlerDelegate _tickEvent = new EventHandlerDelegate();
    private int _interval;
    private Handler _handler;
    private boolean _isEnabled;
    private TimeUnit _units = TimeUnit.MILLISECONDS;
    private ScheduledThreadPoolExecutor _executor = new ScheduledThreadPoolExecutor(1);
    /**
     * Lets the anonymous Runnable read this timer's enabled state.
     */
    final private DispatcherTimer _ref = this;
    private ScheduledFuture _task;

    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
    public IPropertyChangedEvent PropertyChanged()
    {
        return _propertyChangedEvent;
    }


    public DispatcherTimer(int intervalMS, Handler androidHandler)
    {
        _interval = intervalMS;
        _handler = androidHandler;
        _isEnabled = false;
        // Nothing is scheduled until Start, and the executor's thread ends once no task is left,
        // so a stopped or discarded timer keeps no thread alive.
        _executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        _executor.allowCoreThreadTimeOut(true);
    }

    public boolean getEnabled()
    {
        return _isEnabled;
    }

    public void setEnabled(boolean value)
    {
        // No change means no PropertyChanged event and no rescheduling.
        if (value == _isEnabled) return;
        _isEnabled = value;
        _propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs("Enabled"));
        if (value) // enabling
        {
            // Cancel and reschedule so the first tick comes a full interval after enabling.
            if (_task != null) _task.cancel(true);
            _task = _executor.scheduleWithFixedDelay(_invokeEvent, _interval, _interval, _units);
        }
        else if (_task != null) // disabling
        {
            _task.cancel(true);
            _task = null;
        }
    }

    public void Start()
    {
        setEnabled(true);
    }

    public void Stop()
    {
        setEnabled(false);
    }

    public void setInterval(int value)
    {
        if (value == _interval) return;
        // A new interval restarts a running schedule; for example, going from 500 to 1000 puts the
        // next run 1000 ms after the change.
        _interval = value;
        if (_task != null)
        {
            _task.cancel(true);
            _task = _executor.scheduleWithFixedDelay(_invokeEvent, _interval, _interval, _units);
        }
        _propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs("Interval"));
    }

    public int getInterval()
    {
        return _interval;
    }

    public IEventHandlerEvent Tick()
    {
        return _tickEvent;
    }

    // Runs on the executor thread and posts the tick to the Android handler
    private Runnable _invokeEvent = new Runnable()
    {
        public void run()
        {
            // Checked on every run because a task can be scheduled while the timer is disabled.
            if (_ref.getEnabled())
            {
                // Tick handlers run on the Handler's thread, not on the executor thread.
                _handler.post(new Runnable()
                {
                    public void run()
                    {
                        _tickEvent.Invoke(_ref, new EventArgs());
                    }
                });
            }
        }
    };
}
