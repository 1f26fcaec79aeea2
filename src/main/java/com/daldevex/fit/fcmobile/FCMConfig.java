/*
 * Loads the app's XML configuration once, in a static initializer that runs on first use of the
 * class, and exposes it through getData and the flag helpers. The bundled fcmobile_config.xml
 * asset is always read. When a user_config.xml exists under the downloads folder, it is layered
 * with the asset in a CombinedConfiguration, with the user file added first. The initializer then
 * copies the folder paths into the final fields, so those paths reflect the configuration as it
 * stood when the class loaded.
 */
package com.daldevex.fit.fcmobile;

import android.content.res.AssetManager;

import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.dotnetcommons.IterableImpl;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.configuration.CombinedConfiguration;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

public class FCMConfig
{
    /**
     * Holds either the bundled asset alone or its combination with the user file; it is assigned
     * only by the static initializer.
     */
    private static HierarchicalConfiguration _Config;
    public static HierarchicalConfiguration getData()
    {
        return _Config;
    }
    static
    {
        // Any load or parse failure is rethrown unchecked; thrown from a static initializer, it
        // surfaces as an ExceptionInInitializerError and the class cannot be used afterwards.
        try
        {
            XMLConfiguration fcmConfig = new XMLConfiguration();
            XMLConfiguration userConfig = null;
            AssetManager assetManager = FCMobileApp.getCurrent().getAssets();
            InputStream inStream = assetManager.open("fcmobile_config.xml");
            try
            {
                fcmConfig.load(inStream);
            }
            finally
            {
                inStream.close();
            }
            File userConfigFile = new File(Folders.Downloads, "/JDSU/FiberChekMOBILE/user_config.xml");
            if (userConfigFile.exists())
            {
                userConfig = new XMLConfiguration(userConfigFile);
            }
            // userConfig is added before fcmConfig, so for a key present in both files the user
            // value comes first when a single value is read.
            if (userConfig != null)
            {
                CombinedConfiguration combinedConfig = new CombinedConfiguration();
                combinedConfig.addConfiguration(userConfig);
                combinedConfig.addConfiguration(fcmConfig);
                _Config = combinedConfig;
            }
            else
            {
                _Config = fcmConfig;
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        // Set before the folder keys are read, so any folder value that refers to
        // ${folders.downloads} through the library's interpolation resolves to the device's
        // download path.
        _Config.setProperty("folders.downloads", Folders.Downloads);
        JDSUFolder = _Config.getString("folders.jdsuRoot", "");
        FCMobileFolder = _Config.getString("folders.fcmobileRoot", "");
        LogsFolder = _Config.getString("folders.logs", "");
        ArchivesFolder = _Config.getString("folders.archives", "");
        ProfilesFolder = _Config.getString("folders.profiles", "");
        CalibrationsFolder = _Config.getString("folders.calibrations", "");
    }
    public static boolean isDebugBuild()
    {
        if (_Config != null)
            return _Config.getBoolean("flags.isDebugBuild", false);
        return false;
    }
    public static boolean getFlag(String key, boolean defaultValue)
    {
        if (_Config != null)
            return _Config.getBoolean("flags." + key, defaultValue);
        return defaultValue;
    }
    /**
     * Changes only the in-memory configuration; nothing here writes it back to a file.
     */
    public static void setFlag(String key,  boolean value)
    {
        if (_Config != null)
            _Config.setProperty("flags." + key, value);
    }
    /**
     * Compares whole keys, so hasFlag("a") does not match a stored flags.ab, and a nested key such
     * as flags.x.y matches only hasFlag("x.y").
     */
    public static boolean hasFlag(String key)
    {
        for (String k : new IterableImpl<String>(_Config.getKeys("flags")))
            if (k.equals("flags." + key))
                return true;
        return false;
    }
    /**
     * Each folder field is read once from the folders section; a missing key yields an empty
     * string rather than null.
     */
    public static final String JDSUFolder;
    public static final String FCMobileFolder;
    public static final String LogsFolder;
    public static final String ArchivesFolder;
    public static final String ProfilesFolder;
    public static final String CalibrationsFolder;
}
