/*
 * Writes diagnostic snapshots of the device to the debug log: build and version properties,
 * storage statistics for a fixed list of mount points, the default display's geometry and metrics,
 * and the raw lines of the kernel's memory and CPU info pseudo-files. Each print method is
 * independent of the others and can be called in any order. Each one wraps its output between
 * lines of asterisks so its section can be told apart in the log. The unique ID is a static string
 * built once when the class loads.
 */
package com.daldevex.fit.logging;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.daldevex.fit.fcmobile.ui.FCMobileApp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class SystemInfo
{
  /**
   * Joins manufacturer, model and serial with underscores, so maker M, model N and serial S give
   * "M_N_S"; it is computed once at class load and never changes afterwards.
   */
  public static final String UNIQUE_ID = Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.SERIAL;

  /**
   * Each instance gets its own logger, and every print method writes only through it at debug
   * level.
   */
  private final ILogger Logger = FCMLog.getLogger(this);

  private int _apiLevel;

  public static String getUniqueID()
  {
    return UNIQUE_ID;
  }

  public SystemInfo()
  {
    _apiLevel = android.os.Build.VERSION.SDK_INT;
  }

  /**
   * Show all available information from the build system.
   * Use when developing/debugging build system.
   */
  public void printBuild()
  {

    Logger.Debug("**********************************************");
    Logger.Debug("Board = " + android.os.Build.BOARD);
    Logger.Debug("Bootloader = " + android.os.Build.BOOTLOADER);
    Logger.Debug("Brand = " + android.os.Build.BRAND);
    Logger.Debug("CPU ABI = " + android.os.Build.CPU_ABI);
    Logger.Debug("CPU ABI2 = " + android.os.Build.CPU_ABI2);
    Logger.Debug("Device = " + android.os.Build.DEVICE);
    Logger.Debug("Display = " + android.os.Build.DISPLAY);
    Logger.Debug("Fingerprint = " + android.os.Build.FINGERPRINT);
    Logger.Debug("Hardware = " + android.os.Build.HARDWARE);
    Logger.Debug("Host = " + android.os.Build.HOST);
    Logger.Debug("ID = " + android.os.Build.ID);
    Logger.Debug("Manufacture = " + android.os.Build.MANUFACTURER);
    Logger.Debug("Model = " + android.os.Build.MODEL);
    Logger.Debug("Product = " + android.os.Build.PRODUCT);
    Logger.Debug("Radio = " + android.os.Build.RADIO);
    Logger.Debug("Serial = " + android.os.Build.SERIAL);
    Logger.Debug("Tags = " + android.os.Build.TAGS);
    Logger.Debug("Time = " + android.os.Build.TIME);
    Logger.Debug("Type = " + android.os.Build.TYPE);
    Logger.Debug("Unknown = " + android.os.Build.UNKNOWN);
    Logger.Debug("User = " + android.os.Build.USER);
    Logger.Debug("Radio Version = " + android.os.Build.getRadioVersion());
    Logger.Debug("**********************************************");
    Logger.Debug("Code Name = " + android.os.Build.VERSION.CODENAME);
    Logger.Debug("Incremental = " + android.os.Build.VERSION.INCREMENTAL);
    Logger.Debug("Release = " + android.os.Build.VERSION.RELEASE);
    Logger.Debug("SDK = " + android.os.Build.VERSION.SDK);
    Logger.Debug("**********************************************");
  }

  /**
   * Show information about a selected file system.
   */
  public void printStatFs()
  {

    // Some of these mount points may not exist on a given device; each path is tried separately,
    // so one bad path does not stop the others.
    String[] printPaths = { "/system", "/data", "/cache", "/sdcard" };
    for (String fileSystem : printPaths)
    {
      Logger.Debug("**********************************************");
      Logger.Debug("fileSystem = " + fileSystem);
      try
      {
        // Free space in bytes is Available Blocks times Block Size, for example 1000 blocks of
        // 4096 bytes is 4,096,000 bytes.
        android.os.StatFs stat = new android.os.StatFs(fileSystem);
        Logger.Debug("Available Blocks = " + stat.getAvailableBlocks());
        Logger.Debug("Block Count = " + stat.getBlockCount());
        Logger.Debug("Block Size = " + stat.getBlockSize());
        Logger.Debug("Free Blocks = " + stat.getFreeBlocks());
      }
      catch (Exception ex)
      {
        // Any failure to stat the path is reported as an invalid path, and the loop goes on with
        // the next entry.
        Logger.Debug("Invalid path: " + fileSystem);
      }
      Logger.Debug("**********************************************");
    }
  }

  /**
   * Show display information.
   */
  public void printDisplay()
  {

    // Reaches the default display through the application's window service; unlike the other print
    // methods, nothing here catches an exception.
    WindowManager wm = ((WindowManager)FCMobileApp.getCurrent()
        .getSystemService(Context.WINDOW_SERVICE));
    android.view.Display display = wm.getDefaultDisplay();

    Logger.Debug("**********************************************");
    Logger.Debug("Display ID = " + display.getDisplayId());
    android.graphics.Point size = new Point();
    // Fills the Point in place, with x as the width and y as the height in pixels.
    display.getSize(size);
    Logger.Debug("Size = ("+size.x+", "+size.y+")");
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    Logger.Debug("Display Metrics = "+metrics.toString());
    Logger.Debug("Display = "+display.toString());
    Logger.Debug("Rotation = " + display.getRotation());
    Logger.Debug("Refresh Rate = " + display.getRefreshRate());
    Logger.Debug("**********************************************");
  }

  /**
   * Show memory information in /proc/meminfo
   *  Use to help understand memory leaks
   */
  public void printMemInfo()
  {

    Logger.Debug("**********************************************");
    Logger.Debug("/proc/meminfo");
    try
    {
      // Each line of the pseudo-file is logged unchanged, one debug entry per line.
      FileReader fstream = new FileReader("/proc/meminfo");
      BufferedReader in = new BufferedReader(fstream);
      String strLine;

      //Read File Line By Line
      while ((strLine = in.readLine()) != null)
      {
        Logger.Debug(strLine);
      }
      //Close the input stream
      in.close();

    }
    catch(IOException openFailure)
    {
      // A read or open failure goes to standard error rather than the log, but the closing
      // asterisk line is still written.
      openFailure.printStackTrace();
    }
    Logger.Debug("**********************************************");
  }

  /**
   * Dumps /proc/cpuinfo line by line, the same way as the memory dump above.
   */
  public void printCpuInfo()
  {

    Logger.Debug("**********************************************");
    Logger.Debug("/proc/cpuinfo");
    try
    {
      FileReader fstream = new FileReader("/proc/cpuinfo");
      BufferedReader in = new BufferedReader(fstream);

      //Read File Line By Line
      String strLine;
      while ((strLine = in.readLine()) != null)
      {
        Logger.Debug(strLine);
      }

      in.close();      //Close the input stream
      fstream.close();
    }
    catch(IOException openFailure)
    {
      openFailure.printStackTrace();
    }
    Logger.Debug("**********************************************");
  }
}
