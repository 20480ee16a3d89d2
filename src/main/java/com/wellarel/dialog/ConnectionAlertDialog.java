/*
 * Keeps one shared alert per context that offers to open the system's network settings. instance
 * returns the cached object while the context is equal; otherwise it dismisses the old one's
 * dialog and builds a new one. The builder is filled once in the constructor. show makes a fresh
 * AlertDialog from it each time after closing the previous one, so one instance shows one dialog
 * at a time.
 */
package com.wellarel.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.fujitsu.wifihdd.R;
import com.wellarel.util.CompatibilityUtil;
import com.wellarel.wifidas.pad.WifiDasApp;

public class ConnectionAlertDialog {

	private Context context;
    private AlertDialog alert;
	protected final AlertDialog.Builder builder;
	/**
	 * Static, so it holds its context until a different context replaces it.
	 */
	private static ConnectionAlertDialog instance;
	
	public static ConnectionAlertDialog instance(Context context) {
		// Contexts are compared with equals, so passing the same context again returns the
		// existing object with its dialog.
		if (instance == null || !instance.context.equals(context)) {
			if (instance != null) {
				instance.dismiss();
			}
			instance = new ConnectionAlertDialog(context);
		}
		return instance;
	}

	private ConnectionAlertDialog(Context context) {
		this.context = context;
		this.builder = new AlertDialog.Builder(context);
         
        this.builder.setTitle(context.getString(R.string.dialog_connection_alert_title, context.getString(R.string.app_name)));
        this.builder.setMessage(context.getString(R.string.dialog_connection_alert_message));
		this.builder.setPositiveButton(context.getString(R.string.dialog_connection_alert_setting_btn), 
		 								new DialogInterface.OnClickListener() {
	     										public void onClick(DialogInterface dialog, int id) {
														
											     		Intent intent;
											     		// Kindle Fire devices get the general wireless
											     		// settings screen, all others the Wi-Fi settings
											     		// screen.
											     		if (CompatibilityUtil.isKindleFire()) {
											     			intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
											     		} else {
											     			intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
											     		}
											     		
											     		// Needed for startActivity when the context is not
											     		// an Activity.
											     		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											     		context.startActivity(intent);
	     										}
										 });
		this.builder.setNegativeButton(context.getString(R.string.cancel), 
		 								new DialogInterface.OnClickListener() {
	     										public void onClick(DialogInterface dialog, int id) {
	     										}
		 								});
	}
	
	public void dismiss() {
		// Before the first show there is no dialog, so only the log line runs.
		if (alert != null) {
			alert.dismiss();
		}
		WifiDasApp.d("Dismiss Connecting Dialog");
	}
	
	public void show() {

		if (alert != null) {
			alert.dismiss();
		}
		
		alert = builder.create();
		alert.show();
		
    	WifiDasApp.d("Show Connecting Dialog");
    	WifiDasApp.d("Build.BRAND:" + Build.BRAND);
    	WifiDasApp.d("Build.MODEL:" + Build.MODEL);
	}
	
	public void openWifiSettings() {
	}
}
