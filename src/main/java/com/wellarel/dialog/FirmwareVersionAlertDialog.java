/*
 * Tells the user a new firmware version exists, with one OK button that only closes the alert.
 * show builds a fresh AlertDialog each call and keeps it for dismiss, and alert stays null until
 * the first show.
 */
package com.wellarel.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fujitsu.wifihdd.R;

public class FirmwareVersionAlertDialog {

    private AlertDialog alert;
	private AlertDialog.Builder builder;

	public FirmwareVersionAlertDialog(Context context, String newVersion) {

		builder = new AlertDialog.Builder(context);
         
        builder.setTitle(context.getString(R.string.firmware_alert_title));
        // The version is appended directly after the string, with no separator added here.
        builder.setMessage(context.getString(R.string.firmware_new_version_title) + newVersion);
        
		builder.setPositiveButton(context.getString(R.string.ok), 
		 								new DialogInterface.OnClickListener() {
	     										public void onClick(DialogInterface dialog, int id) {
	     										}
										 });

	}
	
	public void dismiss() {
		alert.dismiss();
	}
	
	public void show() {
		alert = builder.create();
		alert.show();

	}

}
