/*
 * Presents a title and message with OK and Cancel buttons that forward the click to a
 * ConfirmDialogListener. The handlers read the listener field at click time, so
 * setConfirmDialogListener takes effect any time before the click.
 */
package com.wellarel.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fujitsu.wifihdd.R;

public class ConfirmDialog {
	
	protected AlertDialog.Builder alert;
	/**
	 * Do-nothing default used until setConfirmDialogListener replaces it.
	 */
	private ConfirmDialogListener confirmDialogListener = new ConfirmDialogListener() {
		@Override
		public void onOkClick(DialogInterface dialog) {}
		@Override
		public void onCancelClick(DialogInterface dialog) {}
    };
	
	public ConfirmDialog(Context context, String title, String msg) {

		alert = new AlertDialog.Builder(context);

    	alert.setTitle(title); 
    	alert.setMessage(msg);
    	
    	alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {
    	    	confirmDialogListener.onOkClick(dialog);
    	    }
    	});

    	alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {
    	    	confirmDialogListener.onCancelClick(dialog);
    	    }
    	});
	
	
	}

	

	public void setConfirmDialogListener(ConfirmDialogListener listener) {
		confirmDialogListener = listener;
	}
	
	/**
	 * Builder.show creates a new AlertDialog from the same settings on each call.
	 */
	public void show() {
		alert.show();
	}
	
	public interface ConfirmDialogListener {
		public void onOkClick(DialogInterface dialog);
		public void onCancelClick(DialogInterface dialog);
	}
}
