/*
 * Shows one access point as a list row with its name, its connection or security text and a signal
 * icon, all filled in once when the row is built. Tapping the row opens an ApConnectDialog for
 * that access point. The dialog's connect and forget callbacks first update the row's description
 * on the UI thread and then forward to an outer listener. That listener is a do-nothing default
 * until setApConnectDialogListener replaces it.
 */
package com.wellarel.wifidas.pad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;
import com.wellarel.dialog.ApConnectDialog;
import com.wellarel.dialog.ApConnectDialog.ApConnectDialogListener;
import com.wellarel.util.ApDataEntity;

public class WifiApItem extends LinearLayout implements OnClickListener {
	public interface WifiApItemListener extends ApConnectDialogListener {
		@Override
		public void onOpenDialog();
		
		public void onDismiss();
	}
	
	private ApDataEntity apData;
	private Context context;
	private View     view;
	private ImageView apConnectedIcon;
	private TextView apName;
	private TextView apDescription;
	private ImageView apSignalIcon;
	private ApConnectDialog apConnectDialog;
	private ApConnectDialogListener apConnectDialogListener;
	
	public WifiApItem(Context context, ApDataEntity apData) {
		super(context);
		init(context, apData);
	}
	
	public WifiApItem(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	public WifiApItem(Context context, AttributeSet attrs, ApDataEntity apData) {
		super(context, attrs);
		init(context, apData);
	}
	
	private void init(Context context , ApDataEntity apData){
		this.context = context;
		this.apData = apData;
		// A do-nothing default, so callbacks can be forwarded without null checks until a real
		// listener is set.
		apConnectDialogListener = new ApConnectDialogListener() {
			@Override
			public void onOpenDialog() {}
			
			@Override
			public void onForgetAP() {}
			
			@Override
			public void onDismissDialog() {}
			
			@Override
			public void onConnectAP() {}
		};
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout's children directly to the item.
		view = inflater.inflate(R.layout.wifi_ap_item, this);
		apConnectedIcon = (ImageView)view.findViewById(R.id.ap_connected_icon);
		apName = (TextView)view.findViewById(R.id.ap_name);
		apDescription = (TextView)view.findViewById(R.id.ap_description);
		apSignalIcon = (ImageView)view.findViewById(R.id.ap_signal_icon);
		// Makes the row take focus and clicks, so that taps reach onClick.
		setFocusable(true);
		setClickable(true);		
		setView(context);
		setOnClickListener(this);		
	}
	
	public void onClick(View v) { 
		// A new dialog is built on each tap from the current apData.
		apConnectDialog = new ApConnectDialog(context, apData);
		apConnectDialog.setListener(new ApConnectDialogListener() {
			@Override
			public void onOpenDialog() {
				apConnectDialogListener.onOpenDialog();
			}
			
			@Override
			public void onForgetAP() {
				try {
					// The post runs on the UI thread, setting the text before the outer listener
					// is told; getHandler() is null while the view is detached, and the resulting
					// exception is caught and logged.
					apDescription.getHandler().post(new Runnable() {
						@Override
						public void run() {
							apDescription.setText(context.getString(R.string.ap_canceling));
							apConnectDialogListener.onForgetAP();
						}
					});
				} catch (Exception e) {
					WifiDasApp.printStackTrace("Reset WifiApItem to Forget Fail.", e);
				}
			}
			
			@Override
			public void onDismissDialog() {
				apConnectDialogListener.onDismissDialog();
			}
			
			@Override
			public void onConnectAP() {
				try {
					apDescription.getHandler().post(new Runnable() {
						@Override
						public void run() {
							apDescription.setText(context.getString(R.string.ap_connecting));
							apConnectDialogListener.onConnectAP();
						}
					});
				} catch (Exception e) {
					WifiDasApp.printStackTrace("Reset WifiApItem to Connecting Fail.", e);
				}
			}
		});
		apConnectDialog.show();
	}
	
	/**
	 * onClick reads this field when each callback fires, so a listener set while the dialog is
	 * open still receives the later callbacks.
	 */
	public void setApConnectDialogListener(ApConnectDialogListener listener) {
		this.apConnectDialogListener = listener;
	}
	
	/**
	 * Connected items show the connected text and the OK icon, and others show the security label.
	 */
	private void setView(Context context){
		apName.setText(apData.name);
		if (apData.connected) {
			apDescription.setText(context.getString(R.string.ap_connected));		
			apConnectedIcon.setImageResource(R.drawable.action_item_ok);
		} else {
			// Open networks ("NONE") and those without a Security value keep the description from
			// the layout.
			if (apData.security != null && !apData.security.equals("NONE")) {
				apDescription.setText(context.getString(R.string.wifi_aps_description, apData.security));
			}
			apConnectedIcon.setImageResource(R.drawable.action_item_btn);
		}
		// Signal bands: 0–20, 21–40, 41–60, 61–80 and 81–100 map to icons 0 to 4, so 55 gives
		// wifi_signal_2; values above 100 keep the layout's icon.
		if(apData.signal < 21) {
			apSignalIcon.setImageResource(R.drawable.wifi_signal_0);
		}else if(apData.signal < 41) {
			apSignalIcon.setImageResource(R.drawable.wifi_signal_1);			
		}else if(apData.signal < 61) {
			apSignalIcon.setImageResource(R.drawable.wifi_signal_2);
		}else if(apData.signal < 81) {
			apSignalIcon.setImageResource(R.drawable.wifi_signal_3);
		}else if(apData.signal < 101) {
			apSignalIcon.setImageResource(R.drawable.wifi_signal_4);
		}		
	}
}
