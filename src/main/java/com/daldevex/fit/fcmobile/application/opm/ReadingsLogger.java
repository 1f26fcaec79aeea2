/*
 * Appends readings from the device manager's selected OPM to a per-day CSV file, either on demand
 * or repeatedly on a timer, and announces each logged row to listeners. The constructor wires
 * commands, observable properties, can-execute evaluators and a timer binding, then loads
 * settings, which are reloaded each time the software setup window closes. Each log request checks
 * for a current reading, marks the app busy, takes and clears the pending notes, and hands the
 * file work to ThreadPool, where the file is opened, one row is written, events are raised and the
 * file is closed again. Auto-logging uses two flags: enabled comes from settings or a command,
 * running is set by start and stop, and disabling also stops the timer.
 */
package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.PropertyEvaluator;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.commands.CATActionCommand;
import com.daldevex.fit.applications.commands.CATActionCommandT;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.ICATEventHandlerT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.events.IRaisableEvent;
import com.daldevex.fit.applications.setup.SetupClosedEventArgs;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.IFuncT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnet.Timer;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.settings.IOPM;
import com.daldevex.fit.fcmobile.application.workflow.ThreadPool;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.googleanalytics.Breadknife;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ReadingsLogger implements IReadingsLogger, INotifyPropertyChanged {
	/**
	 * Static and set only by the first constructed instance, so later instances reuse these
	 * loggers and ignore their own factory.
	 */
	private static ILogger Logger;
	private static ILogger PropertyLogger;
	private static ILogger CommandLogger;

	private IOPMDeviceManager _deviceMgr;
	private IUnityContainer _container;
	private IApplicationStatus _appStatus;
	private PropertyChangedEvent _propertyChangedEvent;
	/**
	 * Open only during one write in the pooled task; OpenLogging and CloseLogging replace it and
	 * reset it to null.
	 */
	private FileWriter _fileWriter;
	/**
	 * Holds objects that nothing else references, so they stay reachable for as long as this
	 * logger does.
	 */
	private List<Object> _keepAliveRefs;

	private CATActionCommand _logCurrentReading;
	private CATActionCommand _logCurrentReading_Auto;
	private ObservableProperty<String> _logFileBaseName;
	private ObservableProperty<String> _currentLogNotes;
	private ObservableProperty<Boolean> _isAutoLoggingEnabled;
	private CATActionCommandT<Boolean> _setIsAutoLoggingEnabledCmd;
	private ObservableProperty<Boolean> _isAutoLoggingRunning;
	private CATActionCommand _startAutoLogging;
	private CATActionCommand _stopAutoLogging;
	private ObservableProperty<Integer> _autoLoggingInterval;
	private Timer _autoLoggingTimer;
	private final EventHandlerTDelegate<ReadingsLoggedEventArgs> _readingsLogged = new EventHandlerTDelegate<ReadingsLoggedEventArgs>();
	private IRaisableEvent _readingsLoggedEvent;

	public ReadingsLogger(IOPMDeviceManager deviceMgr, IUnityContainer container, IEventScope eventScope, ILoggerFactory loggerFactory) {
		if(Logger == null) {
			Logger = loggerFactory.CreateLogger("OPM.ReadingsLogger");
			PropertyLogger = loggerFactory.CreateLogger("OPM.ReadingsLogger.Property");
			CommandLogger = loggerFactory.CreateLogger("OPM.ReadingsLogger.Command");
		}
		_propertyChangedEvent = new PropertyChangedEvent();
		_deviceMgr = deviceMgr;
		_container = container;
		// Resolved once here, while IOPM settings are resolved again on every update so edited
		// settings are picked up.
		_appStatus = _container.Resolve(IApplicationStatus.class);
		_readingsLoggedEvent = eventScope.getRaisableEvent(EventIDs.Application.OPMReadingsLogged);
		_keepAliveRefs = new ArrayList<Object>();
		
		IActionT<String> _notifyPropertyChanged = new IActionT<String>() {
			public void Invoke(String item) {
				NotifyPropertyChanged(item);
			}
		};
		
		// Actions:
		_logCurrentReading = new CATActionCommand(this, "LogCurrentReading", new IAction() {
			public void Invoke() {
				LogCurrentReadingImpl();
			}
		}, CommandLogger);
		// One evaluator is shared by both log commands, so manual and automatic logging are
		// allowed under the same condition: an OPM is selected and it has a formatted reading.
		PropertyEvaluator<Boolean> canLogConfig = new PropertyEvaluator<Boolean>();
		canLogConfig.setEvaluateFunction(new IFuncT<Boolean>() {
			public Boolean Invoke() {
				return _deviceMgr.getSelectedOPM() != null &&
					_deviceMgr.getSelectedOPM().getCurrentFormattedReading() != null;
			}
		});
		// The trigger names must match the device manager's property names, or the commands'
		// can-execute state would not refresh when the selection or reading changes.
		canLogConfig.AddPropertyTrigger(_deviceMgr, "SelectedOPM");
		canLogConfig.AddPropertyTrigger(_deviceMgr, "SelectedOPM.CurrentFormattedReading");
		_logCurrentReading.ConfigureCanExecuteStrategy(canLogConfig);
		
		_logCurrentReading_Auto = new CATActionCommand(this, "LogCurrentReading_Auto", new IAction() {
			public void Invoke() {
				LogCurrentReading_AutoImpl();
			}
		}, CommandLogger);
		_logCurrentReading_Auto.ConfigureCanExecuteStrategy(canLogConfig);

		// Properties:
		_logFileBaseName = new ObservableProperty<String>(this, "LogFileBaseName", String.class, _notifyPropertyChanged, PropertyLogger);
		
		_currentLogNotes = new ObservableProperty<String>(this, "CurrentLogNotes", String.class, _notifyPropertyChanged, PropertyLogger);
		
		_isAutoLoggingEnabled = new ObservableProperty<Boolean>(this, "IsAutoLoggingEnabled", Boolean.class,
				_notifyPropertyChanged, PropertyLogger, false);

		_setIsAutoLoggingEnabledCmd = new CATActionCommandT<Boolean>(this, "SetIsAutoLoggingEnabled", new IActionT<Boolean>() {
			public void Invoke(Boolean item) {
				SetIsAutoLoggingEnabledImpl(item);
			}
		}, CommandLogger);
		
		_isAutoLoggingRunning = new ObservableProperty<Boolean>(this, "IsAutoLoggingRunning", Boolean.class,
				_notifyPropertyChanged, PropertyLogger, false);
		
		_startAutoLogging = new CATActionCommand(this, "StartAutoLogging", new IAction() {
			public void Invoke() {
				StartAutoLoggingImpl();
			}
		}, CommandLogger);
		PropertyEvaluator<Boolean> startCanExecuteConfig = new PropertyEvaluator<Boolean>();
		startCanExecuteConfig.setEvaluateFunction(new IFuncT<Boolean>() {
			public Boolean Invoke() {
				return getIsAutoLoggingEnabled() && !getIsAutoLoggingRunning();
			}
		});
		// These names must equal the ObservableProperty names given above, since
		// NotifyPropertyChanged raises exactly those strings.
		startCanExecuteConfig.AddPropertyTrigger(this, "IsAutoLoggingEnabled");
		startCanExecuteConfig.AddPropertyTrigger(this, "IsAutoLoggingRunning");
		// Start is allowed only when enabled and not running; for enabled=true and running=false
		// start is available and stop is not, and after start sets running=true the two swap.
		_startAutoLogging.ConfigureCanExecuteStrategy(startCanExecuteConfig);
		
		_stopAutoLogging = new CATActionCommand(this, "StopAutoLogging", new IAction() {
			public void Invoke() {
				StopAutoLoggingImpl();
			}
		}, CommandLogger);
		PropertyEvaluator<Boolean> stopCanExecuteConfig = new PropertyEvaluator<Boolean>();
		stopCanExecuteConfig.setEvaluateFunction(new IFuncT<Boolean>() {
			public Boolean Invoke() {
				return getIsAutoLoggingEnabled() && getIsAutoLoggingRunning();
			}
		});
		stopCanExecuteConfig.AddPropertyTrigger(this, "IsAutoLoggingEnabled");
		stopCanExecuteConfig.AddPropertyTrigger(this, "IsAutoLoggingRunning");
		_stopAutoLogging.ConfigureCanExecuteStrategy(stopCanExecuteConfig);
		
		_autoLoggingInterval = new ObservableProperty<Integer>(this, "AutoLoggingInterval",
				Integer.class, _notifyPropertyChanged, PropertyLogger, 5000);
		
		// The 5000 here is replaced at once by the property value, and the Binding then pushes
		// later AutoLoggingInterval changes to the timer's Interval.
		_autoLoggingTimer = new Timer(5000);
		_autoLoggingTimer.Elapsed().AddHandler(new IEventHandler() {
			public void Invoke(Object sender, EventArgs args) {
				autoLoggingTimer_Tick();
			}
		});
		_autoLoggingTimer.setInterval(_autoLoggingInterval.getValue());
		// OneWay: the property drives the timer, and timer changes are not written back.
		Binding binder = new Binding(this, "AutoLoggingInterval", _autoLoggingTimer, "Interval", BindingMode.OneWay, null);
		
		// Events:
		eventScope.getEvent(EventIDs.Window.SoftwareSetupClosed).AddHandler(new ICATEventHandlerT<SetupClosedEventArgs>() {
			public void Invoke(CATEventArgsT<SetupClosedEventArgs> eventArgs) {
				OnSoftwareSetupClosed(eventArgs.getPayload());
			}
		}, SetupClosedEventArgs.class);
		
		// Only the binder needs keeping, as nothing else holds it after the constructor returns.
		_keepAliveRefs.add(binder);

		// Runs last so the settings overwrite the defaults given to the properties above.
		updateReadingsLogger();
	}
	
	private void NotifyPropertyChanged(String name) {
		// Raised with this instance as sender, which is what the PropertyEvaluator triggers and
		// the Binding registered on this object depend on.
		_propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(name));
	}
	
	protected void OnSoftwareSetupClosed(SetupClosedEventArgs args) {
		updateReadingsLogger();
	}

	/**
	 * Copies enabled, interval and base name from IOPM settings; if settings turn auto-logging
	 * off, a running timer is stopped before the new interval is applied.
	 */
	protected void updateReadingsLogger() {
		IOPM settings = _container.Resolve(IOPM.class);
		_isAutoLoggingEnabled.setValue(settings.getIsAutoLoggingEnabled());
		if (!getIsAutoLoggingEnabled())
			StopAutoLoggingImpl();
		_autoLoggingInterval.setValue(settings.getAutoLoggingInterval());
		// Set directly in addition to the binding, so the timer holds the new interval even if the
		// property value did not change.
		_autoLoggingTimer.setInterval(_autoLoggingInterval.getValue());
		_logFileBaseName.setValue(settings.getLogFileBaseName());
	}
	
	protected void autoLoggingTimer_Tick() {
		// Goes through the Auto command, which clears the notes after each automatic row.
		_logCurrentReading_Auto.Execute();
	}

	protected void StopAutoLoggingImpl() {
		_autoLoggingTimer.setEnabled(false);
		_isAutoLoggingRunning.setValue(false);
	}

	/**
	 * Logs one reading immediately so the first row does not wait a whole interval, then enables
	 * the timer and marks it running.
	 */
	protected void StartAutoLoggingImpl() {
		LogCurrentReading_AutoImpl();
		_autoLoggingTimer.setEnabled(true);
		_isAutoLoggingRunning.setValue(true);
	}
	
	/**
	 * Turning the flag on does not start the timer; only StartAutoLogging does, while turning it
	 * off stops a running timer at once.
	 */
	protected void SetIsAutoLoggingEnabledImpl(Boolean newValue) {
		_isAutoLoggingEnabled.setValue(newValue);
		if (!getIsAutoLoggingEnabled())
			StopAutoLoggingImpl();
	}
	
	protected void LogCurrentReading_AutoImpl() {
		LogCurrentReadingImpl();
		_currentLogNotes.setValue("");
	}

	protected void LogCurrentReadingImpl()
	{
		// Checked again here because the method can be reached without the command's can-execute
		// check, and nothing is pushed busy when there is no reading.
		if (_deviceMgr.getSelectedOPM() == null ||
			_deviceMgr.getSelectedOPM().getCurrentFormattedReading() == null)
			return;
		// Balanced by popIsBusy in the task's finally block, so the busy count drops even if the
		// task throws.
		_appStatus.pushIsBusy();
		// Notes are copied into a final local before being cleared, so the pooled task writes the
		// text typed for this reading while the user can already enter new notes; null becomes an
		// empty field.
		final String notes = _currentLogNotes.getValue() == null ? "" : _currentLogNotes.getValue();
		
		_currentLogNotes.setValue("");
		ThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// The selection and reading are fetched again inside the task, so the row
					// reflects the reading at the time the task runs, not at submit time.
					FormattedReadingValue readings = _deviceMgr.getSelectedOPM().getCurrentFormattedReading();
					
					if (OpenLogging()) {
						Calendar cal = Calendar.getInstance();
						// Locale.US keeps digits and separators fixed; both strings come from one
						// Calendar, so date and time match.
						String dateString = String.format(Locale.US, "%1$tY/%1$tm/%1$td", cal);
						String timeString = String.format(Locale.US, "%1$tH:%1$tM:%1$tS", cal);
						Ref<String> unit = new Ref<String>();
						double reading = readings.getSource().getReading();
						PowerUnits userUnits = _deviceMgr.getSelectedOPM().getUnits();
						// The unit text is returned through the Ref and written as its own column
						// after the power value.
						String powerReading = readings.getFormattedPowerReading(reading, userUnits, unit);
						StringBuilder line = new StringBuilder();
						// Row columns follow the header order written by OpenLogging: date, time,
						// power, unit, wavelength, frequency, notes, with no quoting, so a comma
						// in the notes adds an extra column.
						line.append(dateString + ",");
						line.append(timeString + ",");
						line.append(powerReading + ",");
						line.append(unit.item + ",");
						line.append(readings.getWavelength() + ",");
						line.append(readings.getFrequency() + ",");
						line.append(notes + "\n");
						try
						{
							Logger.Debug("LogCurrentReadingImpl: " + line);
							_fileWriter.append(line);
							// Flushed after each row; a write failure is only logged, and the
							// events below are still raised.
							_fileWriter.flush();
						}
						catch (IOException ex) {
							Logger.Warn(ex.getMessage());
						}
						// Tell listeners (reports linking readings) what was logged.
						ReadingsLoggedEventArgs loggedArgs = new ReadingsLoggedEventArgs(OPMRecords.ToStoredOPMRecord(readings.getSource(), _deviceMgr.getSelectedOPM()), readings, notes);
						// The same args go out twice: to handlers on this instance's
						// ReadingsLogged and through the scoped application event.
						_readingsLogged.Invoke(ReadingsLogger.this, loggedArgs);
						_readingsLoggedEvent.RaiseEvent(new CATEventArgsT<ReadingsLoggedEventArgs>(ReadingsLogger.this, EventIDs.Application.OPMReadingsLogged, loggedArgs));
						Utils.sleep(333L);
						Breadknife.makePowerReadingBreadcrumb(_deviceMgr.getReadingsLogger(), _deviceMgr.getSelectedOPM());
						// The file is closed after every row, so _fileWriter is null between log
						// requests.
						CloseLogging();
					}
					else {
						Logger.Warn("Failed to open logfile");
					}
				}
				finally {
					_appStatus.popIsBusy();
				}
			}
		});
	}
	
	private boolean OpenLogging()
	{
		// Closes any writer still open before creating a new one, so at most one writer is held.
		CloseLogging();
		if (_logFileBaseName != null)
		{
			try
			{
				Calendar cal = Calendar.getInstance();
				
				String path = Folders.Downloads + "/JDSU/FiberChekMOBILE/Archives/";
				
				// Zero-pad month and day for the file name.
				int MONTH = cal.get(Calendar.MONTH)+1;
				// Calendar.MONTH is zero-based, hence the +1; month 3 and day 7 become "03" and
				// "07", so base name "opm" gives "opm_" plus the year plus "0307.csv", one file
				// per day.
				String M = MONTH >= 10 ? String.valueOf(MONTH) : "0" + String.valueOf(MONTH);
				int DAY_OF_MONTH = cal.get(Calendar.DAY_OF_MONTH);
				String d = DAY_OF_MONTH >= 10 ? String.valueOf(DAY_OF_MONTH) : "0" + String.valueOf(DAY_OF_MONTH);
				path = path + _logFileBaseName.getValue() + "_" + cal.get(Calendar.YEAR) + M + d + ".csv";
				
				Logger.Debug("OpenLogging: logfilePath = " + path);
				File file = new File(path);
				File dataDirectory = new File(file.getParent());
		
				String headerLine = "";
				// The header is written only for a newly created file; later rows on the same day
				// append below existing content.
				if (!file.exists())
				{
					dataDirectory.mkdirs();
					file.createNewFile();
					headerLine = "Date,Time,Power Reading,Units,Wavelength (nm),Frequency (Hz),Notes\n";
				}

				// Mark the file to be visible to the user.
				FCMobileApp.ensureFilesVisible(file);

				// The second argument opens the file in append mode, so existing rows are kept.
				_fileWriter = new FileWriter(path, true);
				
				Logger.Debug("OpenLogging: file.length() = " + file.length());
				
				if(headerLine.length() != 0)
				{
					_fileWriter.append(headerLine);
				}
				else
				{
					Logger.Debug("OpenLogging: file exists");
				}
			}
			catch (IOException ex)
			{
				// On any I/O failure the partly opened writer is closed and dropped, so the method
				// returns false and the caller logs a warning instead of writing.
				Logger.Error(ex.getMessage());
				
				try
				{
					if(_fileWriter != null)
					{
						_fileWriter.close();
					}
				}
				catch (Exception ex1)
				{
					Logger.Warn(ex1.getMessage());
				}
				
				Logger.Debug("OpenLogging: _fileWrite = null");
				_fileWriter = null;
				
			}
			return _fileWriter != null;
		}

		// Reached only when the base-name property object itself is null, not when its value is
		// null.
		return false;
	}
	
	private void CloseLogging()
	{
		// The field is cleared only after a successful close; if close throws, it keeps the old
		// writer.
		if (_fileWriter != null) {
			try
			{
				_fileWriter.close();

				_fileWriter = null;
			}
			catch (IOException ex)
			{
				Logger.Error("ReadingsLogger: CloseLogging: {0}", ex.getMessage());
			}
		}
	}
	
	@Override
	public IOPMDeviceManager getDeviceManager() {
		return _deviceMgr;
	}

	@Override
	public ICATCommand getLogCurrentReading() {
		return _logCurrentReading;
	}

	@Override
	public String getLogFileBaseName() {
		return _logFileBaseName.getValue();
	}

	@Override
	public void setLogFileBaseName(String value) {
		_logFileBaseName.setValue(value);
	}

	@Override
	public String getCurrentLogNotes() {
		return _currentLogNotes.getValue();
	}

	@Override
	public void setCurrentLogNotes(String value) {
		_currentLogNotes.setValue(value);
	}

	@Override
	public IEventHandlerTEvent<ReadingsLoggedEventArgs> ReadingsLogged() {
		return _readingsLogged;
	}


	@Override
	public boolean getIsAutoLoggingEnabled() {
		// The value is unboxed, so it relies on the property holding its false default or a
		// non-null setting.
		return _isAutoLoggingEnabled.getValue();
	}


	@Override
	public ICATCommandT<Boolean> getSetIsAutoLoggingEnabled() {
		// Bound commands should use this rather than writing the property directly, so disabling
		// goes through SetIsAutoLoggingEnabledImpl and stops the timer.
		return _setIsAutoLoggingEnabledCmd;
	}


	@Override
	public boolean getIsAutoLoggingRunning() {
		return _isAutoLoggingRunning.getValue();
	}


	@Override
	public ICATCommand getStartAutoLogging() {
		return _startAutoLogging;
	}


	@Override
	public ICATCommand getStopAutoLogging() {
		return _stopAutoLogging;
	}


	@Override
	public int getAutoLoggingInterval() {
		return _autoLoggingInterval.getValue();
	}


	@Override
	public void setAutoLoggingInterval(int intervalMS) {
		// Through the Binding, a new value also changes the timer's interval in milliseconds.
		_autoLoggingInterval.setValue(intervalMS);
	}


	@Override
	public IPropertyChangedEvent PropertyChanged() {
		// The same event instance NotifyPropertyChanged raises, so subscribers here see every
		// property this class changes.
		return _propertyChangedEvent;
	}
}
