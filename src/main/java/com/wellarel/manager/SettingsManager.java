/*
 * Static front for the app's SharedPreferences that reads and writes typed values by key, with
 * helpers for the slideshow delay and effect. The preferences object is fetched from the
 * application on first use and cached for later calls. Each setter commits its change at once.
 */
package com.wellarel.manager;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.wellarel.wifidas.pad.Env;
import com.wellarel.wifidas.pad.WifiDasApp;

public class SettingsManager {
	public static String SlideshowDelayTime = "SlideshowDelayTime";
	public static String SlideshowEffectType = "SlideshowEffectType";

	/**
	 * Stays null until getSettings first runs, then holds the same object for the life of the
	 * process.
	 */
	private static SharedPreferences settings;
	
	public static boolean getBoolean(String key, boolean  defaultValue){
		return getSettings().getBoolean(key, defaultValue);
	}

	public static int getInt(String key, int defaultValue){
		return getSettings().getInt(key, defaultValue);
	}
	
	private static SharedPreferences getSettings(){
		if(null == settings){
			settings = WifiDasApp.instance().getSettings();
		}
		return settings;
	}
	
	/**
	 * Falls back to Env.SliderShowDelay when no delay has been stored yet.
	 */
	public static int getSlideShowDelayTime() {
		return getInt(SettingsManager.SlideshowDelayTime, Env.SliderShowDelay);
	}

	public static int getSlideShowDelayTime(int defaultValue) {
		return getInt(SettingsManager.SlideshowDelayTime, defaultValue);
	}
	
	/**
	 * Defaults to the fade-in key, which SlideshowEffectManager.getSlideshowEffect turns into a
	 * FadeInSlideshowEffect.
	 */
	public static String getSlideShowEffect() {
		return getString(SettingsManager.SlideshowEffectType, SlideshowEffectManager.FadeIn);
	}

	public static String getSlideShowEffect(String defaultValue) {
		return getString(SettingsManager.SlideshowEffectType, defaultValue);
	}
	
	public static String getString(String key, String defaultValue){
		return getSettings().getString(key, defaultValue);
	}

	public static void set(String key, boolean value){
		// commit writes to storage before returning, so the value is on disk once the call ends.
		Editor list = getSettings().edit();
		list.putBoolean(key, value);
		list.commit();
	}
	
	public static void set(String key, int value){
		Editor list = getSettings().edit();
		list.putInt(key, value);
		list.commit();
	}
	
	public static void set(String key, String value){
		Editor list = getSettings().edit();
		list.putString(key, value);
		list.commit();
	}

	/**
	 * Stores under the same key that getSlideShowDelayTime reads.
	 */
	public static void setSlideShowDelayTime(int delayTime){
		set(SettingsManager.SlideshowDelayTime, delayTime);
	}

	public static void setSlideShowEffect(String effect){
		set(SettingsManager.SlideshowEffectType, effect);
	}
}
