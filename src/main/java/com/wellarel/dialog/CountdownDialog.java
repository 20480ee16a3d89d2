/*
 * Shows a spinning icon, a message and a seconds count, with an optional Cancel button.
 * createDialog dismisses the dialog it made last, builds a new one and starts a static
 * CountDownTimer that writes the remaining seconds into it. Once five or fewer seconds remain,
 * each tick reconnects to Env.SSID if that is set and differs from the current network. The views,
 * context and timer are static and reset by each init, so they point at the newest dialog. dismiss
 * calls the listener, then cancels the timer only for the newest dialog.
 */
package com.wellarel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;
import com.wellarel.util.WiFiUtil;
import com.wellarel.wifidas.pad.Env;
import com.wellarel.wifidas.pad.WifiDasApp;

public class CountdownDialog extends Dialog {
    private LoadingDialogListener listener = new LoadingDialogListener() {
		public void onCancelClick(DialogInterface dialog) {
			
		}
    };
    
    /**
     * Static and overwritten by each new dialog's init, like the other static views below.
     */
    public static Button btnCancel;
    public TextView countdown_msg;
    public static TextView countdown_number;
    private AnimationDrawable loadingAnimation;
    public static ImageView icon;
    public static Context context;
    /**
     * The dialog made by the latest createDialog call, whether or not it was shown.
     */
    private static CountdownDialog showedDialog;
    public static CountDownTimer countdownTimer;
    
    public static CountdownDialog createDialog(Context context, boolean canDismiss, int countdown_number) {
    	return createDialog(context, canDismiss, countdown_number, null);
    }
    
    public static CountdownDialog createDialog(Context context, boolean canDismiss, int seconds, String msg) {
    	if (showedDialog != null) {
    		showedDialog.dismiss();
    	}  	
    	
    	CountdownDialog dialog = new CountdownDialog(context, canDismiss);
    	
    	if (msg != null) {
    		dialog.countdown_msg.setText(msg + context.getString(R.string.ap_sta_connecting));
    	}
    	
    	showedDialog = dialog;

        // Runs one second past the request, so for 45 seconds the timer lasts 46000 ms; each tick
        // shows the remaining ms divided by 1000, rounded down.
        countdownTimer= new CountDownTimer((seconds + 1) * 1000, 1000) {
            // Called once per second with the remaining time
            public void onTick(long millisUntilFinished) {

            	countdown_number.setText( (millisUntilFinished/1000) + "");
            	WifiDasApp.d("CountDown Number ==> " + (millisUntilFinished/1000));
            	// Near the end, switch back to the previously stored network if it changed
            	if ((millisUntilFinished/1000) <= 5) {
            		// From 5 seconds remaining down, this check runs on every tick.
            		WiFiUtil wifi = new WiFiUtil(Env.context);
                	String current_ssid = wifi.getWifiSSID();
                	
                	// An empty Env.SSID means none was stored, and the network is left as it is.
                	if (!Env.SSID.equals("") && !Env.SSID.equals(current_ssid)) {
                		wifi.connectWifi(Env.SSID);
                	}
            	}
            }

            // Nothing happens at the end; the dialog stays until it is dismissed.
            public void onFinish() {
            }

        }.start();

    	return dialog;
    }
    
	/**
	 * Built directly, a dialog gets no timer and does not become showedDialog.
	 */
	public CountdownDialog(Context context, int theme, boolean canDismiss) {
		super(context, theme);
		init(context, canDismiss);
	}
	
	protected CountdownDialog(Context context, boolean canDismiss) {
		super(context);
		init(context, canDismiss);
	}
	
	public void dismiss() {
		// The listener hears every dismissal: the Cancel button, the back key, createDialog
		// replacing it, or a direct call.
		listener.onCancelClick(this);
		// the countdown, and its reconnect near the end, stop with the dialog that shows it
		if (showedDialog == this) {
			countdownTimer.cancel();
		}
		super.dismiss();
	}
	
	private void init(Context context, boolean canDismiss) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Overwrites the shared static context with this dialog's.
		CountdownDialog.context = context;
		setContentView(R.layout.countdown_dialog);
		
		icon = ((ImageView)findViewById(R.id.countdown_icon));
        // The icon's background in the layout must be an AnimationDrawable or this cast throws.
        loadingAnimation = (AnimationDrawable) icon.getBackground();
        countdown_msg = (TextView)findViewById(R.id.countdown_message);    
        countdown_msg.setText(context.getString(R.string.ap_sta_connecting));
        countdown_number = (TextView)findViewById(R.id.countdown_numbere);
        
        btnCancel = (Button)findViewById(R.id.countdown_cancel);
        
        // Hides only the button; setCancelable is not called, so the back key can still close the
        // dialog.
        if (!canDismiss) {
        	btnCancel.setVisibility(View.GONE);
        }
        
      
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            		CountdownDialog.this.dismiss();
            }

        });
	}
	
	@Override
    public void onBackPressed() {
		// the cancel that follows dismisses the dialog, which tells the listener
        super.onBackPressed();
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		  // Started here rather than in init, so it runs once the window is showing; this is
		  // called on any focus change, losing focus included.
		  loadingAnimation.start();
	}
	
	public void setLoadingDialogListener(LoadingDialogListener listener) {
		this.listener = listener;
	}
	
    public interface LoadingDialogListener {
		public void onCancelClick(DialogInterface dialog);
	}
	
}
