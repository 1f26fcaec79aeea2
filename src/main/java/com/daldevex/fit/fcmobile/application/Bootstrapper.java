/*
 * Builds the application's dependency container and brings up its services at startup, all driven
 * by one call to Load. Load runs a fixed sequence: write the special-edition marker, read
 * configuration, set logger levels, log system details, and register types in a new
 * PicoUnityContainer. It then applies edition string overrides, seeds and registers settings,
 * starts the analytics tracker, loads the four device modules and creates the sync client. Later
 * steps resolve what earlier steps registered, so the order matters: the analytics setup, for
 * example, resolves the IStorageProvider that loadSettings registers. Settings defaults are copied
 * from an XML asset into SharedPreferences until DefaultsSet is stored, and the settings tree is
 * registered node by node through reflection.
 */
package com.daldevex.fit.fcmobile.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.daldevex.fit.applications.events.EventScope;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.applications.unity.LifetimeManagement;
import com.daldevex.fit.applications.unity.PicoUnityContainer;
import com.daldevex.fit.devices.bluetooth.BluetoothBroadcastReceiver;
import com.daldevex.fit.devices.bluetooth.BluetoothIOStreamDiscovery;
import com.daldevex.fit.devices.bluetooth.IBluetoothBroadcastReceiver;
import com.daldevex.fit.devices.network.IWifiBroadcastReceiver;
import com.daldevex.fit.devices.network.NetworkIOStreamDiscovery;
import com.daldevex.fit.devices.network.WifiBroadcastReceiver;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.dotnetcommons.treesettings.AndroidPreferencesStorage;
import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;
import com.daldevex.fit.fcmobile.application.inspection.IInspectionModule;
import com.daldevex.fit.fcmobile.application.inspection.InspectionModule;
import com.daldevex.fit.fcmobile.application.opm.IOPMModule;
import com.daldevex.fit.fcmobile.application.opm.OPMModule;
import com.daldevex.fit.fcmobile.application.orca.IOrcaModule;
import com.daldevex.fit.fcmobile.application.orca.OrcaModule;
import com.daldevex.fit.fcmobile.application.pacu.IPacuModule;
import com.daldevex.fit.fcmobile.application.pacu.PacuModule;
import com.daldevex.fit.fcmobile.application.settings.FCMobileAppSettings;
import com.daldevex.fit.fcmobile.application.settings.IFCMobileAppSettings;
import com.daldevex.fit.fcmobile.application.setup.IFilenameProvider;
import com.daldevex.fit.fcmobile.application.setup.ReportOptionsSetup;
import com.daldevex.fit.fcmobile.archives.ArchivedFilesModel;
import com.daldevex.fit.fcmobile.archives.IArchiveModel;
import com.daldevex.fit.fcmobile.ui.ActivityMain;
import com.daldevex.fit.fcmobile.ui.ActivityMain_;
import com.daldevex.fit.fcmobile.ui.ActivitySettings;
import com.daldevex.fit.fcmobile.ui.ActivitySettings_;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.FCNotificationManager;
import com.daldevex.fit.fcmobile.ui.FragmentSplashscreen;
import com.daldevex.fit.fcmobile.ui.IApplication;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.fcmobile.ui.inspection.FragmentInspection;
import com.daldevex.fit.fcmobile.ui.inspection.FragmentInspection_;
import com.daldevex.fit.fcmobile.ui.opm.FragmentOPM;
import com.daldevex.fit.fcmobile.ui.opm.FragmentOPM_;
import com.daldevex.fit.fcmobile.ui.persistence.TempRefs;
import com.daldevex.fit.fcmobile.ui.settings.FCMobileUISettings;
import com.daldevex.fit.fcmobile.ui.settings.IFCMobileUISettings;
import com.daldevex.fit.fcmobile.ui.widget.StatusBarViewPanel;
import com.daldevex.fit.googleanalytics.Reporter;
import com.daldevex.fit.hacks.interop.fcm.IInterOp;
import com.daldevex.fit.hacks.interop.fcm.InterOp;
import com.daldevex.fit.java.lang.StringUtils;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.logging.LevelEnum;
import com.daldevex.fit.logging.LogManager;
import com.daldevex.fit.logging.SystemInfo;
import com.daldevex.fit.stratasync.FcmStrataSyncClient;
import com.daldevex.fit.stratasync.IFcmStrataSyncClient;
import com.daldevex.fit.stratasync.IStrataSyncManager;
import com.daldevex.fit.stratasync.StrataSyncManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.apache.commons.lang.ObjectUtils;

public class Bootstrapper implements IBootstrap
{
    /**
     * Load picks between the two tracking ids with FCMobileApp.DEVELOPER_BUILD: the dev id for
     * developer builds, the prod id otherwise.
     */
    private static final String ANALYTICS_TRACKING_DEV_ID = "UA-XXXXXXXX-1";
    private static final String ANALYTICS_TRACKING_PROD_ID = "UA-XXXXXXXX-2";
    /**
     * Key under which configureContainer stores the container in TempRefs.
     */
    public static final int DEFAULT_CONTAINER_KEY = 1524369956;

    private final ILogger Logger = FCMLog.getLogger(this);
    /**
     * Read by configureContainer, so it must be set before Load; when false, neither sync type is
     * registered.
     */
    public static boolean IS_STRATASYNC_ENABLED = true;
    /**
     * When true, loadSpecialEditions writes the IsATTEdition key into user_config.xml and
     * overrideStrings relabels the ID fields.
     */
    public static boolean IS_ATT_EDITION = false;
    public static boolean IS_INTEROP_ENABLED = true;
    /**
     * Configuration key that loadSpecialEditions writes and overrideStrings reads.
     */
    public static String IS_ATT_EDITION_KEY = "IsATTEdition";

    private IUnityContainer _container;
    private IApplication _application;
    private HierarchicalConfiguration _fcmConfig;
    private FCNotificationManager _notificationManager;
    private RStringResolver _stringMap;

    @Override
    public IUnityContainer Load(IApplication application)
    {
        Logger.Debug("Running Load on " + Thread.currentThread().getName());
        _application = application;
        // Runs first, so the edition marker is written to user_config.xml before the configuration
        // is fetched.
        loadSpecialEditions();
        loadConfiguration();
        // Depends on _fcmConfig from the previous step; with no configuration, logger levels are
        // left unchanged.
        configureLogging();

        SystemInfo systemInfo = new SystemInfo();
        systemInfo.printBuild();
        systemInfo.printStatFs();
        systemInfo.printDisplay();
        systemInfo.printMemInfo();
        systemInfo.printCpuInfo();

        Logger.Info("Configuring Container");
        // Everything below registers into or resolves from _container, so it has to exist first.
        configureContainer();

        Logger.Debug("Resolving Strings");
        _stringMap = new RStringResolver((Context)_application);
        overrideStrings(_fcmConfig, _stringMap);

        Logger.Info("Loading Settings");
        // Registers IStorageProvider, which the analytics setup just below resolves, so this call
        // must come before it.
        loadSettings();

        Logger.Info("Initializing Google Analytics");
        String trackingId =  FCMobileApp.DEVELOPER_BUILD ? ANALYTICS_TRACKING_DEV_ID: ANALYTICS_TRACKING_PROD_ID;
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(_application.getContext());
        Tracker tracker = googleAnalytics.getTracker(trackingId);
        IStorageProvider storage = _container.Resolve(IStorageProvider.class);
        Reporter.Init(tracker, storage);

        _notificationManager = new FCNotificationManager((Context)_application);
        // Registered before the modules load, so any module resolving INotificationService finds
        // it.
        _container.RegisterInstance(INotificationService.class, _notificationManager);

        Logger.Info("Loading Device Modules");
        // The discovery classes are registered under their own concrete types as singletons, ahead
        // of module loading.
        _container.RegisterType(NetworkIOStreamDiscovery.class, NetworkIOStreamDiscovery.class, LifetimeManagement.Singleton);
        _container.RegisterType(BluetoothIOStreamDiscovery.class, BluetoothIOStreamDiscovery.class, LifetimeManagement.Singleton);
        // Each Resolve creates that module's singleton, and Load is then called on it once here.
        _container.Resolve(IInspectionModule.class).Load();
        _container.Resolve(IOPMModule.class).Load();
        _container.Resolve(IOrcaModule.class).Load();
        _container.Resolve(IPacuModule.class).Load();

        Logger.Trace("Loading StrataSync");
        // Resolved only to create the singleton sync client now; the returned instance is not
        // kept.
        _container.Resolve(IFcmStrataSyncClient.class);

        return _container;
    }

    private void loadSpecialEditions()
    {
        // Does nothing unless IS_ATT_EDITION is set; otherwise it creates or updates
        // user_config.xml so that IsATTEdition is true, and a newly created file gets the root
        // element Environment.
        if(IS_ATT_EDITION)
        {
            File userConfigFile = new File(Folders.Downloads, "/JDSU/FiberChekMOBILE/user_config.xml");
            Exception ex = null;
            try
            {
                XMLConfiguration editConfig = null;
                if(userConfigFile.exists())
                {
                    editConfig = new XMLConfiguration(userConfigFile);
                }
                if (editConfig == null)
                {
                    // No user_config.xml file exists. Create a new one.
                    editConfig = new XMLConfiguration();
                    editConfig.setRootElementName("Environment");
                    // Set properties in the config
                    editConfig.setProperty(IS_ATT_EDITION_KEY, true);
                }
                else
                {
                    // User_config.xml exists. Modify it.
                    editConfig.setProperty(IS_ATT_EDITION_KEY, true);
                }
                // Save config
                editConfig.save(userConfigFile);
                // Success leaves at once; any failure to read or save falls through to the log
                // line, and startup continues.
                return;
            }
            catch (Exception exx)
            {
                ex = exx;
            }
            Logger.Error("Could not load user_config.xml", ex);
        }

    }

    private void overrideStrings(HierarchicalConfiguration fcmConfig,  RStringResolver stringMap)
    {
        // Either the configured IsATTEdition key or the static flag enables the overrides, so a
        // configuration carrying the key relabels the fields even when IS_ATT_EDITION is false.
        if(FCMobileApp.getConfig().getBoolean(IS_ATT_EDITION_KEY, false) || IS_ATT_EDITION)
        {
            // Each field has a plain key and a Report/ key, and both get the same label.
            stringMap.setValueOverride("CableID", "Rack");
            stringMap.setValueOverride("Report/Cable ID", "Rack");
            stringMap.setValueOverride("ConnectorID", "Panel/Shelf");
            stringMap.setValueOverride("Report/Connector ID", "Panel/Shelf");
            stringMap.setValueOverride("FiberID", "Port");
            stringMap.setValueOverride("Report/Fiber ID", "Port");
            stringMap.setValueOverride("ViaviFiberChekMOBILEVersion", "VIAVI FiberChekMOBILE Version {#} AT&T");
        }
    }
    private void loadConfiguration()
    {
        _fcmConfig = FCMobileApp.getConfig();
    }
    private void configureLogging()
    {
        if (_fcmConfig != null)
        {
            // Each loggers.logger entry carries a regex attribute that selects loggers and a level
            // attribute that is parsed with LevelEnum.fromName.
            List<HierarchicalConfiguration> configs = _fcmConfig.configurationsAt("loggers.logger");
            // Walks the entries from last to first, so the entry listed first in the file is
            // applied last.
            for (int i = configs.size()-1; i >= 0; i--)
            {
                HierarchicalConfiguration config = configs.get(i);
                String regex = config.getString("[@regex]");
                LevelEnum level = LevelEnum.fromName(config.getString("[@level]"));
                LogManager man = (LogManager)FCMLog.getLoggerFactory();
                man.setLoggerLevel(regex, level);
            }
        }
    }


    private void configureContainer()
    {
        _container = new PicoUnityContainer();
        // Stored before any registration, so code that fetches the container from TempRefs gets
        // the same instance that is filled in below.
        TempRefs.put(DEFAULT_CONTAINER_KEY, _container);
        Logger.Debug("Container has been placed in TempRefs");

        // Register the Application Framework
        _container.RegisterInstance(IExceptionHandler.class, FCMobileApp.getExceptionHandler());

        Logger.Trace("Registering Application");
        // The application object is also registered below as IMessageBoxService and IToastService.
        _container.RegisterInstance(IApplication.class, _application);
        _container.RegisterType(IWifiBroadcastReceiver.class, WifiBroadcastReceiver.class, LifetimeManagement.Singleton);
        _container.RegisterType(IBluetoothBroadcastReceiver.class, BluetoothBroadcastReceiver.class, LifetimeManagement.Singleton);

        // Activity and fragment types resolve to their underscore-suffixed classes, except
        // FragmentSplashscreen, which maps to itself.
        _container.RegisterType(ActivityMain.class, ActivityMain_.class);
        _container.RegisterType(ActivitySettings.class, ActivitySettings_.class);
        _container.RegisterType(FragmentOPM.class, FragmentOPM_.class);
        _container.RegisterType(FragmentInspection.class, FragmentInspection_.class);
        _container.RegisterType(FragmentSplashscreen.class, FragmentSplashscreen.class);
        _container.RegisterInstance(IStatusMessageHandler.class, new StatusBarViewPanel());
        _container.RegisterInstance(ILoggerFactory.class, FCMLog.getLoggerFactory());

        _container.RegisterInstance(IInterOp.class, new InterOp());

        _container.RegisterType(IEventScope.class, EventScope.class, LifetimeManagement.Singleton);

        //modules
        _container.RegisterType(IInspectionModule.class, InspectionModule.class, LifetimeManagement.Singleton);
        _container.RegisterType(IOPMModule.class, OPMModule.class, LifetimeManagement.Singleton);
        _container.RegisterType(IOrcaModule.class, OrcaModule.class, LifetimeManagement.Singleton);
        _container.RegisterType(IPacuModule.class, PacuModule.class, LifetimeManagement.Singleton);

        _container.RegisterType(IApplicationModel.class, FCMobileAppModel.class, LifetimeManagement.Singleton);

        //services
        _container.RegisterType(IDeviceManager.class, DeviceManager.class, LifetimeManagement.Singleton);

        // When disabled, nothing provides IStrataSyncManager or IFcmStrataSyncClient.
        if(IS_STRATASYNC_ENABLED)
        {
            _container.RegisterType(IStrataSyncManager.class, StrataSyncManager.class, LifetimeManagement.Singleton);
            _container.RegisterType(IFcmStrataSyncClient.class, FcmStrataSyncClient.class, LifetimeManagement.Singleton);
        }
        // Cache the archives on a background thread
        Thread loadArchives = new Thread(new Runnable() {
            // The archive model is resolved and registered on this thread while startup continues,
            // so IArchiveModel has no registration until this thread reaches RegisterInstance, and
            // both threads use _container in the meantime.
            @Override
            public void run() {
                Logger.Trace("Caching Archives");
                // The model is resolved by its concrete type and then exposed under IArchiveModel
                // before the refresh starts.
                IArchiveModel archives = _container.Resolve(ArchivedFilesModel.class);
                _container.RegisterInstance(IArchiveModel.class, archives);
                ((ArchivedFilesModel)archives).refreshArchives();
            }
        });
        loadArchives.start();

        Logger.Trace("Resolving FCMobileAppModel");
        // Resolving here builds the FCMobileAppModel singleton during startup rather than on first
        // use.
        _container.Resolve(IApplicationModel.class);
        Logger.Trace("FCMobileAppModel Ready");

        // The application object itself serves as both the message box service and the toast
        // service.
        _container.RegisterInstance(IMessageBoxService.class, _application);
        _container.RegisterInstance(IToastService.class, _application);

    }


    private void loadSettings()
    {
        // Seeds the defaults before any settings object wraps these preferences; apply updates the
        // in-memory preferences at once, so the settings objects created next read the seeded
        // values.
        SharedPreferences defaultPrefs = _application.getSharedPreferences("FCMobileSettings", Context.MODE_PRIVATE);
        loadDefaultUserSettings(defaultPrefs);
        IStorageProvider storage = new AndroidPreferencesStorage(defaultPrefs);
        _container.RegisterInstance(IStorageProvider.class, storage);
        FCMobileAppSettings settings = new FCMobileAppSettings(storage);
        _container.RegisterInstance(IFCMobileAppSettings.class, settings);
        FCMobileUISettings logoSettings = new FCMobileUISettings(storage);
        _container.RegisterInstance(IFCMobileUISettings.class, logoSettings);
        // Registers every nested settings node under its getter's return type, so each node can be
        // resolved on its own.
        registerTreeNode(settings);
        registerTreeNode(logoSettings);

        // A type registration rather than an instance, so ReportOptionsSetup is built by the
        // container when it is resolved.
        _container.RegisterType(IFilenameProvider.class, ReportOptionsSetup.class);
    }

    private void loadDefaultUserSettings(SharedPreferences defaultPrefs)
    {
        SharedPreferences.Editor editor = defaultPrefs.edit();
        // ApplicationVersion is refreshed on every start, even when the asset defaults are
        // skipped.
        editor.putString("ApplicationVersion", VersionInfo.Version);

        // Defaults are copied only while DefaultsSet is false; if reading the asset fails,
        // DefaultsSet stays unset, so seeding is tried again on the next start.
        if (!defaultPrefs.getBoolean("DefaultsSet", false))
        {
            try
            {
                XMLConfiguration config = new XMLConfiguration();
                AssetManager assetManager = FCMobileApp.getCurrent().getAssets();
                InputStream inStream = assetManager.open("default-user-settings.xml");
                try
                {
                    config.load(inStream);
                }
                finally
                {
                    inStream.close();
                }

                // Starts at the root with an empty path, so the root element's own name never
                // appears in the keys.
                visitNodes(config.getRootNode(), "", editor);

                // This is written after visitNodes, so it replaces any language and country
                // taken from the asset.
                editor.putString("FCMobileUISettings.LanguageSettings.Language", Locale.getDefault().getLanguage());
                editor.putString("FCMobileUISettings.LanguageSettings.Country", Locale.getDefault().getCountry());
                editor.putBoolean("DefaultsSet", true);
            }
            catch (ConfigurationException e)
            {
                Logger.Error("",e);
            }
            catch (IOException e)
            {
                Logger.Error("",e);
            }
        }
        // A single apply commits the version and any seeded defaults together.
        editor.apply();
    }
    /**
     * Flattens the XML tree into dotted preference keys: <Settings><UI><Theme
     * Type="int">2</Theme></UI></Settings> stores int 2 under UI.Theme, because the root adds no
     * name and its children start a fresh path.
     */
    private void visitNodes(ConfigurationNode node, String parentPath, SharedPreferences.Editor editor)
    {
        String path;
        if (node.getParentNode() == null)
            path = "";
        else if (StringUtils.isEmpty(parentPath))
            path = node.getName();
        else
            path = parentPath + "." + node.getName();

        List<ConfigurationNode> children = node.getChildren();
        // A node with no child elements is a leaf; attributes such as Type are not counted as
        // children.
        if (children.size() == 0)
        {
            // The Type attribute selects the stored type, defaulting to string when it is absent
            // or has no value; any other type name leaves the key unwritten.
            String typeName = "string";
            List<ConfigurationNode> attribs = node.getAttributes("Type");
            if (attribs.size() > 0)
            {
                Object attribVal = attribs.get(0).getValue();
                if (attribVal != null)
                    typeName = attribVal.toString();
            }

            // A missing value stores an empty string; a missing boolean stores false, as does any
            // text other than true in any case; a missing int stores 0, and non-numeric text makes
            // Integer.parseInt throw.
            if (typeName.equalsIgnoreCase("string"))
                editor.putString(path, ObjectUtils.toString(node.getValue()));
            else if (typeName.equalsIgnoreCase("boolean"))
                editor.putBoolean(path, Boolean.parseBoolean(ObjectUtils.toString(node.getValue(), "false")));
            else if (typeName.equalsIgnoreCase("int"))
                editor.putInt(path, Integer.parseInt(ObjectUtils.toString(node.getValue(), "0")));
        }
        else
        {
            // Recursion depth follows the element nesting, and each child receives this node's
            // full path as its prefix.
            for (ConfigurationNode child : children)
            {
                visitNodes(child, path, editor);
            }
        }


    }

    private void registerTreeNode(final ITreeSettingsNode settingsParentNode)
    {
        // Only methods declared on the node's own class are inspected, not inherited ones; a
        // qualifying getter starts with get, takes no arguments and returns a type assignable to
        // ITreeSettingsNode.
        Method[] methods = settingsParentNode.getClass().getDeclaredMethods();
        for (Method method: methods)
        {
            if (method.getName().startsWith("get") && method.getParameterTypes().length == 0)
            {
                Class<ITreeSettingsNode> c = ITreeSettingsNode.class;
                Class<?> retType = method.getReturnType();
                if (c.isAssignableFrom(retType))
                {
                    try
                    {
                        // A non-null child is registered under the getter's declared return type
                        // and then visited in turn, so every node below the root settings object
                        // gets registered.
                        TreeSettingsNode child = Utils.as(method.invoke(settingsParentNode), TreeSettingsNode.class);
                        if (child != null)
                        {
                            _container.RegisterInstance((Class) retType, child);

                            registerTreeNode(child);
                        }
                    }
                    catch (Exception e)
                    {
                        // A failing getter is logged and the remaining methods are still
                        // processed.
                        Logger.Error("", e);
                    }

                }
            }
        }
    }

}
