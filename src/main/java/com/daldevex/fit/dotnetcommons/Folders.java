/*
 * Exposes the absolute paths of the device's shared public media and download folders as string
 * constants, each looked up from Environment once, when the class is first initialized, and never
 * re-read afterwards.
 */
package com.daldevex.fit.dotnetcommons;

import android.os.Environment;

/**
 * Absolute paths of the public external storage directories
 **/
public class Folders
{
	/**
	 * These run in declaration order during class initialization; if any lookup throws, the whole
	 * class fails to initialize and none of the constants can be read.
	 */
	public static final String Music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	public static final String Podcasts = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
	public static final String Ringtones = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
	public static final String Alarms = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).getAbsolutePath();
	public static final String Notifications = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).getAbsolutePath();
	public static final String Pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	public static final String Movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
    public static final String DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
	public static final String Downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
}
