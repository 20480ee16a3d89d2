/*
 * Shows short messages to the user, either as a dialog with a single button or as a toast.
 */
package com.wellarel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.fujitsu.wifihdd.R;

public class MsgUtil {
	
	public static void alert(Context context, String msg) {
		// Takes the title and button text from the app's string resources.
		alert(context, context.getString(R.string.alert_title), msg, context.getString(R.string.ok));
	}
	
	public static void alert(Context context, String subject, String msg, String btn) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setTitle(subject)
		.setMessage(msg)
		.setPositiveButton(btn, new DialogInterface.OnClickListener() {

			// The button needs no action, because a positive button closes the dialog after its
			// listener runs.
			public void onClick(DialogInterface dialog, int which) {
			}

		});
		builder.show();
	}
	
	public static void alertToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * longToast selects LENGTH_LONG; otherwise this matches the two-argument form.
	 */
	public static void alertToast(Context context, String msg, boolean longToast) {
		if(longToast) {
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
			toast.show();
		}
		else {
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
}
