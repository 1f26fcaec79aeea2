/*
 * Application object that owns process-wide state: it installs logging and the uncaught-exception
 * handler, then queues a background bootstrap that builds the dependency container, migrates old
 * preferences, applies language and orientation, subscribes to window and application events and
 * registers Wi-Fi, Bluetooth and debug broadcast receivers. Other code reaches this state through
 * the static getters, which return null until onCreate (for the system services) or the bootstrap
 * (for the container, status and window manager) has run. The event handlers open the settings and
 * archives activities, passing container objects by hash code through TempRefs. Activity lifecycle
 * callbacks track the currently started Window, and show posts toasts on the main-thread handler.
 */
package com.daldevex.fit.fcmobile.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.ICATEventHandlerT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.ISetupGroup;
import com.daldevex.fit.applications.setup.SetupClosedEventArgs;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.devices.bluetooth.IBluetoothBroadcastReceiver;
import com.daldevex.fit.devices.network.IWifiBroadcastReceiver;
import com.daldevex.fit.dotnet.Delegate;
import com.daldevex.fit.dotnet.ExceptionEventArgs;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.devices.network.NetworkIOStreamDiscovery;
import com.daldevex.fit.fcmobile.FCMConfig;
import com.daldevex.fit.fcmobile.application.Bootstrapper;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.FCMExecutor;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IBootstrap;
import com.daldevex.fit.fcmobile.application.IDeviceManager;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;
import com.daldevex.fit.fcmobile.application.IMPCSelector;
import com.daldevex.fit.fcmobile.application.VersionInfo;
import com.daldevex.fit.fcmobile.application.inspection.IMicroscopePresenter;
import com.daldevex.fit.fcmobile.application.opm.IOPMDeviceManager;
import com.daldevex.fit.fcmobile.application.opm.ReadingsLogger;
import com.daldevex.fit.fcmobile.application.settings.FieldSeparator;
import com.daldevex.fit.fcmobile.application.settings.IEULA;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.application.setup.OrientationChangeEventArgs;
import com.daldevex.fit.fcmobile.archives.IArchiveModel;
import com.daldevex.fit.fcmobile.graphix.FrameworkTypeMappers;
import com.daldevex.fit.fcmobile.graphix.GraphicOverlay;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.inspection.ErrorCode;
import com.daldevex.fit.fcmobile.inspection.ReportFormat;
import com.daldevex.fit.fcmobile.inspection.SCFInspectionEngine;
import com.daldevex.fit.fcmobile.profiles.IProfileStoreMap;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.reporting.InspectionReportEngine;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.fcmobile.ui.persistence.TempRefs;
import com.daldevex.fit.fcmobile.ui.settings.ILanguageSettings;
import com.daldevex.fit.fcmobile.ui.settings.IOrientationSettings;
import com.daldevex.fit.hacks.interop.Intents;
import com.daldevex.fit.hacks.interop.fcm.IInterOp;
import com.daldevex.fit.hacks.interop.fcm.InterOpBroadcaster;
import com.daldevex.fit.hacks.interop.fcm.InterOpCOMHarness;
import com.daldevex.fit.hacks.interop.fcm.InterOpMicroscopeHarness;
import com.daldevex.fit.hacks.interop.fcm.InterOpOPMHarness;
import com.daldevex.fit.location.LocationProvider;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.LogManager;
import com.daldevex.fit.smartclassfiber.SCFDeviceHostBase;
import com.daldevex.fit.sst.IPropertyList;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.PropertyList;
import com.daldevex.fit.sst.PropertyMap;
import com.daldevex.fit.sst.SSTUtils;
import com.daldevex.fit.sst.mcosst.MCOSSTSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EApplication;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.lang.ObjectUtils;

/**
 * Single Application instance; onCreate stores it in the static _Application, so the static
 * helpers below work only after the framework has created it.
 */
@EApplication
public class FCMobileApp extends Application implements IApplication, Application.ActivityLifecycleCallbacks {
	/**
	 * Intent extra keys; CONTAINER and SETUP carry int hash codes that index objects stored in
	 * TempRefs, not the objects themselves.
	 */
	public static final String CONTAINER = "CONTAINER_KEY";
	public static final String PERSISTENT_STATE = "PERSISTENT_STATE_KEY";
	public static final String SETUP = "SETUP_KEY";
	/**
	 * Evaluated once when the class is loaded, so it is true only if a debugger is attached at
	 * that moment.
	 */
	public static final boolean DEVELOPER_BUILD = Debug.isDebuggerConnected();
	public final static int REQUEST_ENABLE_BT = 1;

	/**
	 * Default handler that was in place before configureErrorHandling installs its own; captured
	 * first in onCreate so it still points at the platform handler.
	 */
	private static Thread.UncaughtExceptionHandler _androidExceptionHandler;
	private static Application _Application;
	private static HierarchicalConfiguration _fcmConfig;
	private RStringResolver _stringMap;
	private LogManager _logManager;
	private ILogger Logger;

	/**
	 * Static observable flags created in onCreate; each change raises PropertyChanged with the
	 * property name given at construction.
	 */
	private static ObservableProperty<Boolean> _isLoading;
	private static ObservableProperty<Boolean> _isInitialized;
	private static ObservableProperty<Boolean> _settingsOpen;
	private static ObservableProperty<Locale> _currentLocale;

	private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
	private IUnityContainer _container;
	private static IApplicationStatus _ApplicationStatus;
	private IWifiBroadcastReceiver _wifiBroadcastReceiver;
	private IBluetoothBroadcastReceiver _bluetoothBroadcastReceiver;
	/**
	 * Created during static initialization, so it binds to the looper of the thread that loads
	 * this class, which for the Application is the main thread; posts through it run on the UI
	 * thread.
	 */
	private static final Handler _AppHandler = new Handler();
	/**
	 * Last started activity that is a Window, kept up to date by onActivityStarted and
	 * onActivityStopped; null when none is started.
	 */
	private static Window _currentWindow;
	private FCWindowManager _windowManager;
	private static IExceptionHandler _exceptionHandler;
	private static Locale _defaultLocale;
	/**
	 * Preferences read from the older package in onCreate, or null if it is not installed;
	 * consumed once by migrateUserSettings.
	 */
	private Map<String,?> _existingUserSettings;
	private IEventScope _eventScope;
	/**
	 * Holds event subscriptions and interop harnesses so they stay referenced for the process
	 * lifetime.
	 */
	private ArrayList<Object> _keepAliveRefs;
	/**
	 * Set inside InitInterOpLayer under the instance lock so the interop layer is built at most
	 * once.
	 */
	private boolean _interOpInitialized = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Raises the main thread's priority for the rest of the process.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		_Application = this;
		_Application.registerActivityLifecycleCallbacks(this);
		// Must run before configureErrorHandling, which replaces the default handler.
		_androidExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		_logManager = new LogManager();
		// The factory has to be set before any getLogger call, including the one on the next line
		// and the one in configureErrorHandling.
		FCMLog.setLoggerFactory(_logManager);
		Logger = FCMLog.getLogger(this);

		_stringMap = new RStringResolver(this);
		configureErrorHandling();
		FCMExecutor.initialize();
		Class<Boolean> booleanClass =  Boolean.class;
		// Shared callback that turns an ObservableProperty change into a PropertyChanged event
		// whose sender is this application.
		IActionT<String> changeHandler = new IActionT<String>() {
			@Override
			public void Invoke(String item) {
				_propertyChangedEvent.Invoke(FCMobileApp.this, new PropertyChangedEventArgs(item));				
			}
		};
		// Loading and initialization both start false; StartBootstrap sets them to true. Locale
		// starts null until the first OnLanguageChanged.
		_isInitialized = new ObservableProperty<Boolean>(this, "IsInitialized", booleanClass, changeHandler, Logger, false);
		_isLoading = new ObservableProperty<Boolean>(this, "IsLoading", Boolean.class, changeHandler, Logger, false);
		_settingsOpen = new ObservableProperty<Boolean>(this, "SettingsOpened", Boolean.class, changeHandler, Logger, false);
		_currentLocale = new ObservableProperty<Locale>(this, "CurrentLocale", Locale.class, changeHandler, Logger, null);
		
		_keepAliveRefs = new ArrayList<Object>();

		Logger.Info("Application Version = " + VersionInfo.Version);
		Logger.Trace("Application Created");

		// Read before the bootstrap is queued, because migrateUserSettings uses this map at the
		// start of StartBootstrap.
		_existingUserSettings =  getExistingSettings();

		// The container is always null on first creation, so the bootstrap is posted to
		// FCMExecutor and onCreate returns without waiting for it.
		if (_container == null) {
			FCMExecutor.post(new Runnable() {
				@Override
				public void run() {
					StartBootstrap();					
				}
			});
			Logger.Trace("Queued Load Process");			
		}
	}

	/**
	 * Handles text commands sent in the Debug extra of the FCMobileDebug broadcast; the command
	 * word is matched case-insensitively and arguments are split on single whitespace characters.
	 * Any exception is caught, logged and printed, so a bad command never reaches the
	 * uncaught-exception handler.
	 */
	private void debugCommandHandler(String cmd) {
		try {			
			if (cmd.equalsIgnoreCase("test")) {	
				InspectionProfile profile = null;
				// Takes the first profile in the default store whose name starts with "SM UPC"; if
				// there is none, profile stays null and null is passed to getTestCIR.
				for (InspectionProfile p : _container.Resolve(IProfileStoreMap.class).GetDefaultStore().GetProfiles()) {
					if (p.Name.startsWith("SM UPC")) {
						profile = p;
						break;
					}
				}
				CombinedInspectionResult cir = SCFInspectionEngine.getTestCIR(profile);
				InspectionReportEngine engine = new InspectionReportEngine();
				// A report is written to Downloads only when the test result has no error code;
				// otherwise only "TEST DONE" is logged.
				if (cir.ErrorCode == ErrorCode.None) {
					engine.generate(cir, _container.Resolve(IUserInfo.class), "1-8-14-test", Folders.Downloads, FieldSeparator.Dash, ReportFormat.HTML, Utils.getReportChecksum(cir), new PropertyMap());
				}
				Logger.Debug("TEST DONE");
			}
			else if (cmd.equalsIgnoreCase("startautologging")) {
				ReadingsLogger readingsLogger = _container.Resolve(ReadingsLogger.class);
				readingsLogger.getSetIsAutoLoggingEnabled().ExecuteNow(true);
				ICATCommand catCommand = readingsLogger.getStartAutoLogging();
				catCommand.Execute();
			}
			else if (cmd.equalsIgnoreCase("stopautologging")) {
				ReadingsLogger readingsLogger = _container.Resolve(ReadingsLogger.class);
				ICATCommand catCommand = readingsLogger.getStopAutoLogging();
				catCommand.Execute();
				readingsLogger.getSetIsAutoLoggingEnabled().Execute(false);
			}
			else if (cmd.toLowerCase().startsWith("setlogginginterval")) {
				// For "setlogginginterval 30", parts is ["setlogginginterval", "30"] and the
				// interval becomes 30. Two spaces in a row make parts[1] empty, so parseInt throws
				// and the catch at the end of this method logs it.
				String[] parts = cmd.split("\\s");
				if (parts.length > 1) {
					String value = parts[1];			
					ReadingsLogger readingsLogger = _container.Resolve(ReadingsLogger.class);
					readingsLogger.setAutoLoggingInterval(Integer.parseInt(value));
				}
			}
			else if (cmd.toLowerCase().startsWith("setbasefilename")) {
				String[] parts = cmd.split("\\s");
				if (parts.length > 1) {
					String value = parts[1];			
					ReadingsLogger readingsLogger = _container.Resolve(ReadingsLogger.class);
					readingsLogger.setLogFileBaseName(value);
				}				
			}
			else if (cmd.equalsIgnoreCase("exception")) {
				// Deliberate failure; the catch at the end of this method logs it like any other
				// command error.
				throw new RuntimeException();
			}
			else if (cmd.equalsIgnoreCase("env")) {
				Logger.Debug(Environment.getDataDirectory().getAbsolutePath());				
				Logger.Debug(Environment.getExternalStorageDirectory().getAbsolutePath());
				Logger.Debug(getCacheDir().getAbsolutePath());				
				Logger.Debug(getFilesDir().getAbsolutePath());
				for (String file: fileList()) {
					Logger.Debug(file);
				}
			}
			else if (cmd.equalsIgnoreCase("test4")){
				// Round-trips a map of two lists and then a list of two maps through SSTUtils JSON
				// writing and reading, printing the JSON and every value read back.
				PropertyMap srcRootMap = new PropertyMap();

				// Simple JSON list
				IPropertyList srcList0 = srcRootMap.setNewPropertyList("list-0");
				srcList0.addString("one");
				srcList0.addString("two");
				srcList0.addString("three");

				IPropertyList srcList1 = srcRootMap.setNewPropertyList("list-1");
				srcList1.addInt(10);
				srcList1.addInt(20);

				StringBuilder sb = new StringBuilder();
				SSTUtils.writeJSON(srcRootMap, sb, true);
				System.out.println(sb.toString());

				PropertyMap destRootMap = new PropertyMap();
				SSTUtils.readJSONString(sb.toString(), destRootMap);

				// If a list did not survive the round trip the variable is null; the loop below
				// uses it without a null check.
				IPropertyList destList0 = destRootMap.canGetPropertyList("list-0") ? destRootMap.getPropertyList("list-0") : null;
				for (int i = 0; i < destList0.getCount(); i++) {
					String value = destList0.getString(i);
					System.out.println(value);
				}

				IPropertyList destList1 = destRootMap.canGetPropertyList("list-1") ? destRootMap.getPropertyList("list-1") : null;
				for (int i = 0; i < destList1.getCount(); i++) {
					int value = destList1.getInt(i);
					System.out.println(value);
				}

				PropertyList srcRootList = new PropertyList();

				IPropertyMap srcMap0 = srcRootList.insertNewPropertyMap(0);
				srcMap0.setString("firstString", "one");
				srcMap0.setString("secondString", "two");
				srcMap0.setString("thirdString", "three");

				IPropertyMap srcMap1 = srcRootList.insertNewPropertyMap(1);
				srcMap1.setInt("firstInt", 10);
				srcMap1.setInt("secondInt", 20);

				StringBuilder sb2 = new StringBuilder();
				SSTUtils.writeJSON(srcRootList, sb2, true);
				System.out.println(sb2.toString());

				PropertyList destRootList = new PropertyList();

				SSTUtils.readJSONString(sb2.toString(), destRootList);
				for (int i = 0; i < destRootList.getCount(); i++) {
					// Missing keys print a placeholder string or 0 instead of failing, so the
					// first map prints default ints and the second map prints placeholder strings.
					IPropertyMap destMap = destRootList.canGetPropertyMap(i) ? destRootList.getPropertyMap(i) : null;
					if (destMap != null) {
						String firstString = destMap.canGetString("firstString") ? destMap.getString("firstString") : "No firstString";
						String secondString = destMap.canGetString("secondString") ? destMap.getString("secondString") : "No secondString";
						String thirdString = destMap.canGetString("thirdString") ? destMap.getString("thirdString") : "No thirdString";

						int firstInt = destMap.canGetInt("firstInt") ? destMap.getInt("firstInt") : 0;
						int secondInt = destMap.canGetInt("secondInt") ? destMap.getInt("secondInt") : 0;

						System.out.printf("firstString = %s\n", firstString);
						System.out.printf("secondString = %s\n", secondString);
						System.out.printf("thirdString = %s\n", thirdString);
						System.out.printf("firstInt = %d\n", firstInt);
						System.out.printf("secondInt = %d\n", secondInt);
					}
				}
			}
			else if (cmd.equalsIgnoreCase("test5")){
				// Loads a PNG from Downloads into a GraphicOverlay and prints the serializer's
				// indented JSON.
				MCOSSTSerializer ser = new MCOSSTSerializer();
				GraphicOverlay go = new GraphicOverlay();
				go.Bitmap = BitmapFactory.decodeFile(new File(Folders.Downloads,"LowMagImageBase64.png").getAbsolutePath());			

				ser.Serialize(go, FrameworkTypeMappers.Mappers);
				String json = ser.GetRawJSON(true);
				System.out.println(json);
			}
			else if (cmd.equalsIgnoreCase("printprefs")){
				// Lists every entry of the FCMobileSettings preferences, printing "<null>" for
				// null values.
				SharedPreferences prefs = getSharedPreferences("FCMobileSettings", Context.MODE_PRIVATE);
				Map<String, ?> values = prefs.getAll();

				for (Map.Entry<String, ?> entry: values.entrySet()) {
					System.out.println(entry.getKey() + " : " + ObjectUtils.toString(entry.getValue(), "<null>"));
				}
			}
			else if (cmd.equalsIgnoreCase("clearprefs")){
				SharedPreferences prefs = getSharedPreferences("FCMobileSettings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.clear();
				// commit writes synchronously, so the preferences are empty by the time this
				// command returns.
				editor.commit();
			}
			else if (cmd.toLowerCase().startsWith("flag")) {
				// "flag name true" sets a flag; "flag name" logs its value with a default of
				// false. parseBoolean gives true only for "true" in any case, so "flag name yes"
				// sets false.
				String[] parts = cmd.split("\\s");
				if (parts.length > 1) {
					String flag = parts[1];			
					if (parts.length > 2) {
						String value = parts[2];
						FCMConfig.setFlag(flag, Boolean.parseBoolean(value));						
					}
					else {
						Logger.Debug(flag + " = " + FCMConfig.getFlag(flag, false));
					}
				}				
			}
			else if (cmd.equalsIgnoreCase("exit") || cmd.equalsIgnoreCase("kill")){
				// Ends the whole process with status 0 without running the normal activity
				// shutdown.
				Runtime.getRuntime().exit(0);
			}
			else {
				Logger.Debug("Unrecognized debug command: " + cmd);
			}
		} catch (Exception e) {
			Logger.Error("", e);
			e.printStackTrace();
		}		
	}

	public static String getLocalized(int resId) {
		return RStringResolver.getLocalized(resId);
	}
	
	public static String getLocalized(String resId) {
		return RStringResolver.getLocalized(resId);
	}

	/**
	 * Builds an ExceptionHandler that wraps the current default handler and posts through the
	 * main-thread handler. It is installed only if the current default is not already an
	 * IExceptionHandler, so a second call does not wrap the handler around itself.
	 */
	private void configureErrorHandling() {
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		_exceptionHandler = new ExceptionHandler(com.daldevex.fit.logging.FCMLog.getLogger("ExceptionHandler"), currentHandler, FCMobileApp.getHandler());
		if (! (currentHandler instanceof IExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(_exceptionHandler);
		}
		// Routes exceptions reported through Delegate into the same handler via post.
		Delegate.setGlobalExceptionHandler(new IActionT<ExceptionEventArgs> () {

			@Override
			public void Invoke(ExceptionEventArgs args) {
				_exceptionHandler.post(args);
			}});
		Logger.Info("Configured Exception Handler");
	}

	/**
	 * Runs the one-time load on the FCMExecutor thread. Nothing in this class sets _isLoading back
	 * to false, so any later call returns at the first check.
	 */
	protected void StartBootstrap() {
		if (getIsLoading())
			return;
		_isLoading.setValue(true);
		Logger.Debug("Loading Begun");
		// The true flag makes show treat the text as a resource key and look it up with
		// RStringResolver.
		show("Loading FiberChekMOBILE...", true);           

		Logger.Debug("Migrate User Settings");
		// Migration runs before the bootstrapper creates the container.
		migrateUserSettings();

		IBootstrap bootstrapper = new Bootstrapper();
		Logger.Debug("Starting Bootstrapper");
		_container = bootstrapper.Load(this);
		_ApplicationStatus = _container.Resolve(IApplicationStatus.class);
		// Marks the application busy for the rest of the load; popIsBusy at the end of this method
		// balances it.
		_ApplicationStatus.pushIsBusy();
		Logger.Debug("Resolving Eventscope");
		_eventScope = _container.Resolve(IEventScope.class);

		Logger.Debug("Registering Event Handlers");
		// Each subscription is delivered through the UI thread executor and its returned object is
		// kept in _keepAliveRefs. Opening either setup or the archives launches an activity and
		// sets SettingsOpened to true; each matching close event sets it back to false.
		_keepAliveRefs.add(_eventScope.getEvent(EventIDs.Window.SoftwareSetupOpened)
				.AddHandler(new ICATEventHandlerT<ISetupGroup>() {
					@Override
					public void Invoke(CATEventArgsT<ISetupGroup> args) {
						OnSetupOpened(args.getPayload());
						setSettingsOpened(true);
					}
				}, ISetupGroup.class, 0, UIThreadExecutor.getCurrent()));
		_keepAliveRefs.add(_eventScope.getEvent(EventIDs.Window.DeviceSetupOpened)
				.AddHandler(new ICATEventHandlerT<ISetupGroup>() {
					@Override
					public void Invoke(CATEventArgsT<ISetupGroup> args) {
						OnSetupOpened(args.getPayload());
						setSettingsOpened(true);
					}
				}, ISetupGroup.class, 0, UIThreadExecutor.getCurrent()));
		_keepAliveRefs.add(_eventScope.getEvent(EventIDs.Window.SoftwareSetupClosed)
				.AddHandler(new ICATEventHandlerT<SetupClosedEventArgs>() {
					@Override
					public void Invoke(CATEventArgsT<SetupClosedEventArgs> args) {
						setSettingsOpened(false);
					}
				}, SetupClosedEventArgs.class, 0, UIThreadExecutor.getCurrent()));
		_keepAliveRefs.add(_eventScope.getEvent(EventIDs.Window.DeviceSetupClosed)
				.AddHandler(new ICATEventHandlerT<SetupClosedEventArgs>() {
					@Override
					public void Invoke(CATEventArgsT<SetupClosedEventArgs> args) {
						setSettingsOpened(false);
					}
				}, SetupClosedEventArgs.class, 0, UIThreadExecutor.getCurrent()));
		_keepAliveRefs.add(_eventScope.getEvent(EventIDs.Window.ArchivesOpened)
				.AddHandler(new ICATEventHandlerT<IArchiveModel>() {
					@Override
					public void Invoke(CATEventArgsT<IArchiveModel> args) {
						OnArchivesOpened(args.getPayload());
						setSettingsOpened(true);
					}
				}, IArchiveModel.class, 0, UIThreadExecutor.getCurrent()));
		_keepAliveRefs.add(_eventScope.getEvent(EventIDs.Window.ArchivesClosed)
				.AddHandler(new ICATEventHandlerT<Boolean>() {
					@Override
					public void Invoke(CATEventArgsT<Boolean> args) {
						setSettingsOpened(false);
					}
				}, Boolean.class, 0, UIThreadExecutor.getCurrent()));
		_keepAliveRefs.add(_eventScope.getEvent(EventIDs.Application.LanguageChanged)
				.AddHandler(new ICATEventHandlerT<Locale>() {
					@Override
					public void Invoke(CATEventArgsT<Locale> args) {
						OnLanguageChanged(args.getPayload());
					}
				}, Locale.class, 0, UIThreadExecutor.getCurrent()));

		// Orientation lock requests from the event scope go through the same path as the initial
		// orientation applied below.
		_keepAliveRefs.add(_eventScope.getEvent(EventIDs.Application.LockOrientation).
				AddHandler(new ICATEventHandlerT<OrientationChangeEventArgs>() {
			@Override
			public void Invoke(CATEventArgsT<OrientationChangeEventArgs> args) {
				OnOrientationChanged(args.getPayload());
			}
		}, OrientationChangeEventArgs.class, 0, UIThreadExecutor.getCurrent()));
		Logger.Debug("Setting Application Language");
		// Captured before OnLanguageChanged calls Locale.setDefault, so it keeps the system
		// locale; later null locales fall back to it.
		_defaultLocale = Locale.getDefault();
		Logger.Debug("Default locale is: " + _defaultLocale.getDisplayName());
		ILanguageSettings languageSettings = _container.Resolve(ILanguageSettings.class);
		// With the system-locale option the captured default is applied; otherwise the stored
		// locale is used, and if that is null OnLanguageChanged still falls back to the default.
		if (languageSettings.getUseSystemLocale()) {
			OnLanguageChanged(_defaultLocale);
		}
		else{
			OnLanguageChanged(languageSettings.getLocale());
		}

		Logger.Debug("Initializing LocationProvider");
		// Starts an asynchronous location request as soon as the provider is initialized.
		LocationProvider.Init(_ApplicationStatus, _Application);	
		LocationProvider.getLocationProvider().getAsynchLocation();

		Logger.Debug("Creating Window Manager");
		// Must exist before the next step: OnOrientationChanged does nothing while _windowManager
		// is null, so the preferred orientation would be ignored.
		_windowManager = new FCWindowManager(_Application);			           

		Logger.Debug("Setting Application Orientation");
		IOrientationSettings rotationSettings = _container.Resolve(IOrientationSettings.class);
		OnOrientationChanged(new OrientationChangeEventArgs(rotationSettings.getPreferredOrientation(), rotationSettings.getUseSystemSetting(), rotationSettings.getIsOrientationLocked()));

		Logger.Debug("Resolving Wifi");
		_wifiBroadcastReceiver = _container.Resolve(IWifiBroadcastReceiver.class);
		// Each receiver supplies its own IntentFilter; the cast requires the resolved
		// implementations to be BroadcastReceivers.
		registerReceiver((BroadcastReceiver) _wifiBroadcastReceiver, _wifiBroadcastReceiver.getFilter());

		Logger.Debug("Resolving Bluetooth");
		_bluetoothBroadcastReceiver = _container.Resolve(IBluetoothBroadcastReceiver.class);
		registerReceiver((BroadcastReceiver) _bluetoothBroadcastReceiver, _bluetoothBroadcastReceiver.getFilter());
		
		//register intent handler for debugging commands
		IntentFilter debugIntents = new IntentFilter();
		debugIntents.addAction("FCMobileDebug");
		// Other apps may only activate interop; debugging commands must come from a sender that
		// holds DUMP, such as adb's shell.
		registerReceiver(new DebugBroadcastReceiver(), new IntentFilter(Intents.GET_ACTIVE_ACTION));
		registerReceiver(new DebugBroadcastReceiver(), debugIntents, Manifest.permission.DUMP, null);

		Logger.Debug("Loading Finished");

		// Set only after every receiver and handler is registered, so observers of IsInitialized
		// see a fully loaded application.
		_isInitialized.setValue(true); 
		_ApplicationStatus.popIsBusy();
	}	

	/**
	 * Serves both registrations. Interop activation is handled first; every action except
	 * FCMobileDebug returns after that.
	 */
	private class DebugBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// This unsynchronized check only skips work; InitInterOpLayer checks the flag again
			// under the lock.
			if (intent.getAction().equals(Intents.GET_ACTIVE_ACTION) && !_interOpInitialized) {
				InitInterOpLayer(_Application, _container, intent);		
			}
			if (!intent.getAction().equals("FCMobileDebug")) {
				return;
			}

			// An SCF extra is forwarded as a raw command to the most recent device host, if one
			// exists. Both SCF and Debug extras can arrive in one intent, and SCF is handled
			// first.
			String cmd = intent.getStringExtra("SCF");
			if (cmd != null) {
				SCFDeviceHostBase devHost = SCFDeviceHostBase.getLatestInstance();
				if (devHost != null) {
					// Trims and removes one leading and one trailing double quote, so "\"status\""
					// becomes status; quotes inside the command stay.
					cmd = cmd.trim().replaceAll("^\"|\"$", "");
					devHost.SendAdHocCommand(cmd);
				}
			}
			cmd = intent.getStringExtra("Debug");			
			if (cmd != null) {
				cmd = cmd.trim().replaceAll("^\"|\"$", "");
				debugCommandHandler(cmd);				
			}
		}
	}

	/**
	 * Builds the interop layer once: a broadcaster plus COM, OPM and microscope harnesses wired to
	 * container services, all kept in _keepAliveRefs. The response goes to an action made of the
	 * request action followed by the caller's token, with VALUE set to true.
	 */
	private void InitInterOpLayer(Application app, IUnityContainer container, Intent intent) {
		synchronized (this) {
			// Does nothing when interop is disabled in the bootstrapper, so the flag stays false
			// and later activation intents try again.
			if (Bootstrapper.IS_INTEROP_ENABLED && !_interOpInitialized) {
				Logger.Debug("Initializing InterOp Layer");
				_interOpInitialized = true;
				InterOpBroadcaster broadcaster = new InterOpBroadcaster(this);				
				IInterOp interOp = container.Resolve(IInterOp.class);
				interOp.setInterOpActive(true);
				_keepAliveRefs.add(broadcaster);
				_keepAliveRefs.add(new InterOpCOMHarness(broadcaster, container.Resolve(IDeviceManager.class), interOp));
				_keepAliveRefs.add(new InterOpOPMHarness(broadcaster, container.Resolve(IOPMDeviceManager.class)));
				_keepAliveRefs.add(new InterOpMicroscopeHarness(broadcaster, container.Resolve(IMPCSelector.class), container.Resolve(IMicroscopePresenter.class)));
				
				String token = intent.getStringExtra(Intents.TOKEN); 
				// String concatenation turns a missing token into the suffix "null".
				Intent response = new Intent(intent.getAction() + token);
				broadcaster.invoke(response.putExtra(Intents.VALUE, true));
			}
		}
	}

	/**
	 * Opens a package context for the older app and returns all of its FCMobileSettings entries,
	 * or null when that package is not installed.
	 */
	private Map<String, ?> getExistingSettings() {
		Map<String, ?> retVal = null;
		Context existingFiberChekMobile = null;
		try
		{
			existingFiberChekMobile = _Application.createPackageContext("com.daldevex.fiberchekmobile.activities", Context.CONTEXT_IGNORE_SECURITY);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			System.out.println("com.daldevex.fiberchekmobile.activities not installed.");
		}
		if (existingFiberChekMobile != null)
		{
			SharedPreferences existingPrefs = existingFiberChekMobile.getSharedPreferences("FCMobileSettings",
					Context.MODE_PRIVATE);
			retVal = existingPrefs.getAll();
		}
		return retVal;
	}

	/**
	 * Copies old preferences into this app's FCMobileSettings only once, guarded by
	 * HasMigratedSettings. Copied keys overwrite existing ones, and values that are not String,
	 * Boolean, Integer, Long or Float are skipped.
	 */
	private void migrateUserSettings() {
		SharedPreferences prefs = _Application.getSharedPreferences("FCMobileSettings", Context.MODE_PRIVATE);		
		SharedPreferences.Editor settings = prefs.edit();

		if (!prefs.getBoolean("HasMigratedSettings", false) && _existingUserSettings != null) {
			for (String key : _existingUserSettings.keySet()) {			
				Object value = _existingUserSettings.get(key);
				if (value instanceof String) {
					settings.putString(key, (String)value);
				}
				else if (value instanceof Boolean) {
					settings.putBoolean(key, (Boolean)value);
				}
				else if (value instanceof Integer) {
					settings.putInt(key, (Integer)value);
				}
				else if (value instanceof Long) {
					settings.putLong(key, (Long)value);		
				}
				else if (value instanceof Float) {
					settings.putFloat(key, (Float)value);
				}				
			}
			// Written only when a migration happens, together with the flag that stops later runs.
			settings.putString("ApplicationVersion", VersionInfo.Version);
			settings.putBoolean("HasMigratedSettings", true);
		}
		// apply writes asynchronously; with nothing edited it changes nothing.
		settings.apply();
	}

	@Override
	public boolean getSettingsOpened() {
		return _settingsOpen.getValue();
	}

	protected void setSettingsOpened(boolean value) {
		_settingsOpen.setValue(value);		
	}

	public static Thread.UncaughtExceptionHandler getAndroidExceptionHandler() {
		return _androidExceptionHandler;
	}


	/**
	 * Sets the JVM default locale and the resources configuration, then rebuilds the string
	 * resolver so lookups use the new locale. Setting _currentLocale raises PropertyChanged for
	 * CurrentLocale and is the value onConfigurationChanged reapplies.
	 */
	protected void OnLanguageChanged(Locale language) {
		if (language == null) {
			language = _defaultLocale;						
		}
        Locale.setDefault(language);
        Logger.Debug("Locale set to: " +language.getDisplayName());
        
		Configuration config = getResources().getConfiguration();
		config.locale = language;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		_stringMap = new RStringResolver(this);
		_currentLocale.setValue(language);        
	}


	/**
	 * The window manager applies the setting and returns the requested screen orientation
	 * constant; here that value is only logged, and unknown values log nothing.
	 */
	protected void OnOrientationChanged(OrientationChangeEventArgs orientation) {		
		if (_windowManager != null) {
			int newSensorSetting = _windowManager.OnOrientationChanged(orientation);
			switch (newSensorSetting) {
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
				Logger.Debug("Requested Orientation: Auto");				
				break;
			case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
				Logger.Debug("Requested Orientation: System");
				break;
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				Logger.Debug("Requested Orientation: Landscape");				
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				Logger.Debug("Requested Orientation: Reverse Landscape");	
				break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				Logger.Debug("Requested Orientation: Portrait");				
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				Logger.Debug("Requested Orientation: Reverse Portrait");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Intent extras cannot carry these objects, so the container and setup group are stored in
	 * TempRefs under their hash codes and only the int keys go into the intent. NEW_TASK is
	 * required because the activity is started from the Application context.
	 */
	private void OnSetupOpened(ISetupGroup setup) {
		Intent openAppSettings =  new Intent(this, ActivitySettings_.class);
		openAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		TempRefs.put(_container.hashCode(), _container);
		TempRefs.put(setup.hashCode(), setup);

		openAppSettings.putExtra(CONTAINER, _container.hashCode());
		openAppSettings.putExtra(SETUP, setup.hashCode());
		startActivity(openAppSettings);
		Logger.Debug("Started ActivitySettings");		
	}	

	/**
	 * Same hand-off as OnSetupOpened, with the archive model stored under the SETUP key; the
	 * activity is started only after the archive has loaded.
	 */
	private void OnArchivesOpened(IArchiveModel model) {
		final Intent openAppArchives =  new Intent(this, ActivityArchives_.class);
		openAppArchives.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		TempRefs.put(_container.hashCode(), _container);
		TempRefs.put(model.hashCode(), model);

		openAppArchives.putExtra(CONTAINER, _container.hashCode());
		openAppArchives.putExtra(SETUP, model.hashCode());
		letArchivesLoad(openAppArchives);
		Logger.Debug("Loading ActivityArchives");
	}


	/**
	 * Runs off the main thread through AndroidAnnotations. It blocks on the loaded signal of the
	 * container's IArchiveModel, not the model passed to OnArchivesOpened, and starts the activity
	 * on the main thread only if WaitOne returns true.
	 */
	@Background
	protected void letArchivesLoad(final Intent openAppArchives) {
		IArchiveModel archives = _container.Resolve(IArchiveModel.class);
		if(archives.getIsLoaded().WaitOne())
			_AppHandler.post(new Runnable() {			
				@Override
				public void run() {
					startActivity(openAppArchives);
					Logger.Debug("Started ActivityArchives");		
				}
			});
	}
	@Override
	public void onTerminate() {
		Logger.Trace("Terminating FCMobileAppModel");
		// Frees the Wi-Fi device ports, so another app instance in this process can listen.
		if (_container != null)
			_container.Resolve(NetworkIOStreamDiscovery.class).Dispose();
		super.onTerminate();
	}

	/**
	 * A system configuration change can put the platform locale back, so the chosen locale is
	 * applied again. This happens only once the bootstrap has set a locale and created the window
	 * manager, and the change is then passed to the window manager.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (_currentLocale != null && _currentLocale.getValue() != null &&		     
				_windowManager != null) {

			Locale.setDefault(_currentLocale.getValue());
			// A fresh Configuration with only the locale set is passed to updateConfiguration.
			Configuration config = new Configuration();
			config.locale = _currentLocale.getValue();
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
			_windowManager.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public FCWindowManager getWindowManager() {
		return _windowManager;
	}

	public static Handler getHandler() {
		return _AppHandler;
	}

	/**
	 * These getters read _Application, so they need onCreate to have run first.
	 */
	public static UsbManager getUsbManager() {
		return (UsbManager) _Application.getSystemService(Context.USB_SERVICE);
	}

	public static BluetoothAdapter getBluetoothAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	public static WifiManager getWifiManager() {
		return (WifiManager)_Application.getSystemService(Context.WIFI_SERVICE);
	}	
	public static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager)_Application.getSystemService(Context.CONNECTIVITY_SERVICE);
	}	

	@Override
	public boolean getIsInitialized() {
		return _isInitialized.getValue();
	}

	@Override
	public boolean getIsLoading() {
		return _isLoading.getValue();
	}

	@Override
	public IPropertyChangedEvent PropertyChanged() {
		return _propertyChangedEvent;
	}

	public static FCMobileApp getCurrent() {
		return (FCMobileApp) _Application;
	}

	/**
	 * Converts the files to absolute paths and hands them to the String overload.
	 */
	public static void ensureFilesVisible(File...files) {
		String[] filePaths = new String[files.length];
		for(int i = 0; i < filePaths.length; i++)
			filePaths[i] = files[i].getAbsolutePath();			
		ensureFilesVisible(filePaths);
	}

	public static void ensureFilesVisible(String...filePaths) {
		// Asks the media scanner to index the paths so other apps can see the files; no completion
		// callback is used.
		MediaScannerConnection.scanFile(_Application, filePaths, null, null);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

	/**
	 * Only Window activities are tracked; other activities leave the current value unchanged.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityStarted(Activity activity) {
		if (activity instanceof Window)
			_currentWindow = (Window)activity;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResumed(Activity activity) { }

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityPaused(Activity activity) { }

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityStopped(Activity activity) {
		// Clears the value only when the stopping activity is the tracked one. If window A starts,
		// then B starts, and then A stops, B stays current.
		if (_currentWindow == activity)
			_currentWindow = null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityDestroyed(Activity activity) { }

	/**
	 * Posts to the main-thread handler so the method can be called from any thread; when
	 * isLocalized is true the message is a resource key that is resolved at display time.
	 */
	@Override
	public void show(final String message, final boolean isLocalized) {
		final FCMobileApp app = this;
		_AppHandler.post(new Runnable(){
			@Override
			public void run() {
				if (isLocalized)
					Toast.makeText(app, RStringResolver.getLocalized(message), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(app, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void show(String message) {
		show(message, false);
	}

	@Override
	public void show(final int id) {
		final FCMobileApp app = this;
		_AppHandler.post(new Runnable(){
			@Override
			public void run() {
				// The resource id is resolved when the toast runs, so it uses the locale in effect
				// at that moment.
				Toast.makeText(app, RStringResolver.getLocalized(id), Toast.LENGTH_LONG).show();
			}
		});
	}

	@SuppressWarnings("unchecked")
	public static IExceptionHandler getExceptionHandler() {
		return _exceptionHandler;
	}

	public static Locale getDefaultLocale() {
		return _defaultLocale;
	}

	@Override
	public Context getContext() {
		return _Application;
	}

	public static Window getCurrentWindow() {
		return _currentWindow;
	}

	/**
	 * Returns false until the bootstrap has built the container.
	 */
	@Override
	public boolean getHasAcceptedEULA() {
		if (_container == null)
			return false;
		IEULA eula = _container.Resolve(IEULA.class);
		return eula.getHasAcceptedEULA();				
	}

	/**
	 * Loads the configuration on first use and returns the cached instance afterwards.
	 */
	public static HierarchicalConfiguration getConfig()
	{
		if(_fcmConfig == null)
			_fcmConfig = FCMConfig.getData();
		return _fcmConfig;
	}

	@Override
	public IBluetoothBroadcastReceiver getBluetoothBroadcastReceiver() {
		return _bluetoothBroadcastReceiver;
	}
	
	@Override
	public IApplicationStatus getApplicationStatus() {
		return _ApplicationStatus;
	}
	
	/**
	 * The context argument is ignored; the result is null until StartBootstrap has assigned the
	 * container.
	 */
	@Override
	public IUnityContainer getContainer(Context context) {
		return _container;
	}	
}
