/*
 * Asks for one text value in an EditText prefilled with defValue, under a title and message. OK
 * and Cancel both read the current text and pass it to the InputDialogListener. Its field is read
 * at click time, so setInputDialogListener takes effect until the click, and the default does
 * nothing. The Enter key is swallowed, so it puts no line break in the field.
 */
package com.wellarel.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.fujitsu.wifihdd.R;
import com.wellarel.wifidas.pad.WifiDasApp;

public class InputDialog {
	
	protected AlertDialog.Builder alert;
	private InputDialogListener inputDialogListener = new InputDialogListener() {
		@Override
		public void onOkClick(DialogInterface dialog, String inputText) {}
		@Override
		public void onCancelClick(DialogInterface dialog, String inputText) {}
    };
	
	public InputDialog(Context context, String title, String msg, String defValue) {
		alert = new AlertDialog.Builder(context);
    	alert.setTitle(title); 
    	alert.setMessage(msg);
    	
    	// Set an EditText view to get user input 
    	final EditText input = new EditText(context);

        input.setText(defValue);
        // Returning true consumes both the down and up Enter events before the EditText handles
        // them; every other key returns false and is typed normally.
        input.setOnKeyListener(new View.OnKeyListener() { 
            @Override 
            public boolean onKey(View v, int keyCode, KeyEvent event) { 
            	
        		WifiDasApp.d("InputDialog - KeyEvent=" + event);
        		WifiDasApp.d("InputDialog - keyCode=" + keyCode);
        		switch(keyCode) {
        			case KeyEvent.KEYCODE_ENTER:
        				return true;
        		}
        		
        		return false;
            } 
        });
        
    	alert.setView(input);

    	alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {
    	    	String value = input.getText().toString();
    	    	inputDialogListener.onOkClick(dialog, value);
    	    }
    	});

    	alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {
    	      // Cancel passes the text as well, so the caller learns what was typed even when the
    	      // user backs out.
    	      String value = input.getText().toString();
    	      inputDialogListener.onCancelClick(dialog, value);
    	    }
    	});
	
	
	}
	
	public void setInputDialogListener(InputDialogListener listener) {
		inputDialogListener = listener;
	}
	
	public void show() {
		// Builder.show makes a new AlertDialog on each call.
		alert.show();
	}
	
	public interface InputDialogListener {
		public void onOkClick(DialogInterface dialog, String inputText);
		public void onCancelClick(DialogInterface dialog, String inputText);
	}
}
