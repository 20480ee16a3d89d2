/*
 * Decides tablet or phone from the platform version. API 11 to 13 count as tablet. API 14 and
 * later count as tablet only when Env.ScreenSize is above 8. Anything older is a phone.
 */
package com.wellarel.util;

import android.os.Build;

import com.wellarel.wifidas.pad.Env;

public class CompatibilityUtil {
	
	public static String getSDKVersion() {
		return Build.VERSION.SDK;
	}
	
	public static boolean isTablet() {
		String version = CompatibilityUtil.getSDKVersion();
		int v = Integer.parseInt(version);
		
		if(version.equals("11")) {	//3.0
			return true;
		}
		if(version.equals("12")) {	//3.1
			return true;
		}
		if(version.equals("13")) {	//3.2
			return true;
		}
		//屏幕尺寸大于8时当作平板处理
		if(v >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Env.ScreenSize > 8) {	//4.0
			return true;
		}
		return false;
	}
	
	public static boolean isPhone() {
		return !isTablet();
	}
	
	public static boolean isKindleFire() {
		return Build.MODEL.equals("Kindle Fire");
	}
	
}
