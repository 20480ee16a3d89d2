/*
 * Sets up the app's shared state and provides static logging helpers under one tag. Info, verbose,
 * warning and debug messages are written only when Env.debug is set, while errors and stack traces
 * are always written. onCreate records the package name and cache locations in Env and prepares
 * the cache directory before the rest of the app runs.
 */
package com.wellarel.wifidas.pad;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.wellarel.util.FileUtil;

public class WifiDasApp extends Application {
	/**
	 * Set by the constructor, so the Application object the system creates registers itself.
	 */
	private static WifiDasApp instance;
	public static final String TAG = "WiFi-DAS";
	
	// Info level
	public static void i(String str) {
		if (Env.debug)
			Log.i(TAG, str);
	}

	// Verbose level
	public static void v(String str) {
		if (Env.debug)
			Log.v(TAG, str);
	}

	// Warning level
	public static void w(String str) {
		if (Env.debug)
			Log.w(TAG, str);
	}

	// Debug level
	public static void d(String str) {
		if (Env.debug)
			Log.d(TAG, str);
	}

	// Error level
	public static void e(String str) {
		// Unlike the other levels, errors are logged even when debug is off.
		Log.e(TAG, str);
	}

	// ###################################################################################### PrintStackTrace
	// Exception e
	public static void printStackTrace(Exception e) {
		// Writes the message and toString on one line, then one line per stack frame.
		Log.e(TAG, e.getMessage() + ":" + e.toString());
		StackTraceElement[] stack = e.getStackTrace();
		for (StackTraceElement stackTrace : stack)
			Log.e(TAG, stackTrace.toString());
	}

	// Exception e, int level
	public static void printStackTrace(Exception e, int level) {
		// level is an android.util.Log priority such as Log.WARN.
		Log.println(level, TAG, e.toString());
		StackTraceElement[] stack = e.getStackTrace();
		for (StackTraceElement stackTrace : stack)
			Log.println(level, TAG, stackTrace.toString());
	}

	// String msg, Exception e
	public static void printStackTrace(String msg, Exception e) {
		Log.e(TAG, msg);
		Log.e(TAG, e.toString());
		StackTraceElement[] stack = e.getStackTrace();
		for (StackTraceElement stackTrace : stack)
			Log.e(TAG, stackTrace.toString());
	}

	// String msg, Exception e, int level
	public static void printStackTrace(String msg, Exception e, int level) {
		Log.println(level, TAG, msg);
		Log.println(level, TAG, e.toString());
		StackTraceElement[] stack = e.getStackTrace();
		// Each frame is written at error level and then again at the given level.
		for (StackTraceElement stackTrace : stack) {
			Log.e(TAG, stackTrace.toString());
			Log.println(level, TAG, stackTrace.toString());
		}
	}
	
	/**
	 * Keeps only frames whose text contains "wellarel", including this method's own frame.
	 */
	public static void Trace() {
		// A new Exception captures the current call stack without being thrown.
		StackTraceElement[] elements = new Exception().getStackTrace();
		for(StackTraceElement element : elements) {
			if(element.toString().contains("wellarel"))
				Log.d(TAG, element.toString());
		}
	}
	
	public static void TraceAll() {
		StackTraceElement[] elements = new Exception().getStackTrace();
		for(StackTraceElement element : elements) {
			Log.d(TAG, element.toString());
		}
	}
	
	
	
	/**
	 * Returns the registered instance, and constructs one only if none exists yet.
	 */
	public static WifiDasApp instance() {
		if (instance == null)
			instance = new WifiDasApp();
		return instance;
	}

	public WifiDasApp() {
		instance = this;
	}

	public SharedPreferences getSettings() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}
	
	@Override
	public void onCreate() {	
		// Env is filled before super.onCreate; for a package com.x the cache path becomes
		// "/Android/data/com.x/cache/".
		Env.PackageName = getPackageName();
		Env.Cache_Path = "/Android/data/" + Env.PackageName + "/cache/";
		FileUtil.initCacheDirectory(getCacheDir());
		super.onCreate();
	}
	
}
