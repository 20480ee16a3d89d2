/*
 * Shows one access point from an ApDataEntity in an AlertDialog and lets the user connect to it or
 * forget it through HTTP requests to addresses held in Env. setView fills the inflated layout with
 * the title, channel, security and a signal band. It then adds either address details fetched in
 * the background for a connected point, or WEP or WPA key fields for one that is not. The connect
 * or forget button sends its request, notifies the listener and runs AsyncTaskCountdown, which
 * waits countdown_number seconds behind a CountdownDialog, reconnects Wi-Fi and shows a closing
 * message.
 */
package com.wellarel.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;
import com.wellarel.util.ApDataEntity;
import com.wellarel.util.NetUtil;
import com.wellarel.util.WiFiUtil;
import com.wellarel.wifidas.pad.Env;
import com.wellarel.wifidas.pad.SettingsWifiNetworksFragment;
import com.wellarel.wifidas.pad.WifiDasApp;

import java.io.InputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApConnectDialog {
	
	/**
	 * Reads the current SSID before each request and reconnects Wi-Fi once the countdown ends.
	 */
	public WiFiUtil wifi = new WiFiUtil(Env.context);
	/**
	 * Seconds of the wait after connect or forget; the same value sets the CountdownDialog's count
	 * and the sleep in doInBackground, 45 giving 45000 ms.
	 */
	int countdown_number = 45;
	
	private Context context;
	private AlertDialog alert;
	private ApConnectDialogListener apConnectDialogListener;
	private ApDataEntity apData;
	private View layoutStatus;
	private View layoutChannel;
	private TextView valueChannel;
	private View layoutSecurity;
	private TextView valueSecurity;
	private View layoutSignalStrength;
	private TextView valueSignalStrength;
	private View layoutIpAddress;
	private TextView valueIpAddress;
	private View layoutGatewayIp;
	private TextView valueGatewayIp;
	private View layoutPassword;
	private EditText inputPassword;
	private View layoutKeyIndex;
	private Spinner spinnerKeyIndex;
	private View layoutHexKey;
	private EditText inputHexKey;
    private View layoutShowPassword;
    private CheckBox checkShowPassword;
	
	public ApConnectDialog(Context context, ApDataEntity data) {
		this.context = context;
		this.apData = data;
		
		// A do-nothing default so callbacks fired before setListener have a target; the handlers
		// read this field when they fire, so a later setListener still reaches them.
		apConnectDialogListener =  new ApConnectDialogListener() {
			public void onOpenDialog() {}
			public void onDismissDialog() {}
			public void onConnectAP() {}
			public void onForgetAP() {}
		};
		
        // Created before setView runs, because setView sets the title, buttons and dismiss
        // listener on it.
        alert = new AlertDialog.Builder(context).create();
        
		LinearLayout inflated = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ap_connect_dialog, null);
		layoutStatus = inflated.findViewById(R.id.ap_status_layout);		
		layoutChannel = inflated.findViewById(R.id.ap_channel_layout);
		valueChannel = (TextView) inflated.findViewById(R.id.ap_channel_value);
		layoutSecurity = inflated.findViewById(R.id.ap_security_layout);
		valueSecurity = (TextView) inflated.findViewById(R.id.ap_security_value);
		layoutSignalStrength = inflated.findViewById(R.id.ap_signal_strength_layout);
		valueSignalStrength = (TextView) inflated.findViewById(R.id.ap_signal_strength_value);
		layoutIpAddress = inflated.findViewById(R.id.ap_ip_address_layout);
		valueIpAddress = (TextView) inflated.findViewById(R.id.ap_ip_address_value);
		layoutGatewayIp = inflated.findViewById(R.id.ap_gateway_ip_layout);
		valueGatewayIp = (TextView) inflated.findViewById(R.id.ap_gateway_ip_value);
		layoutPassword = inflated.findViewById(R.id.ap_password_layout);
		inputPassword = (EditText) inflated.findViewById(R.id.ap_password);
		layoutKeyIndex = inflated.findViewById(R.id.ap_key_index_layout);
		spinnerKeyIndex = (Spinner) inflated.findViewById(R.id.ap_key_index);
		layoutHexKey = inflated.findViewById(R.id.ap_wep_hex_key_layout);		
		inputHexKey = (EditText) inflated.findViewById(R.id.ap_wep_hex_key);	
		layoutShowPassword = inflated.findViewById(R.id.ap_show_password_layout);
        checkShowPassword = (CheckBox)inflated.findViewById(R.id.ap_show_password);
		        
        // Zero spacing on all four sides, so the inflated layout fills the dialog body.
        alert.setView(inflated, 0, 0, 0, 0);
        
        setView();
	}
	

	/**
	 * Each call builds a new task, whose field initializers create its CountdownDialog and
	 * LoadingDialog on the calling thread before execute.
	 */
	public void countdownMeg() {
		new AsyncTaskCountdown().execute();
	}
    
	public void dismiss() {
		alert.dismiss();
	}
	
	public void setListener(ApConnectDialogListener listener) {
		apConnectDialogListener = listener;
	}
	
	/**
	 * setView only ever makes sections VISIBLE, so any section it skips keeps the visibility the
	 * layout gives it.
	 */
	private  void setView() {
		// Holds the WEP key numbers shown by the spinner; the connect handler maps the selected
		// position back through it, position 0 giving key 1.
		final Integer[] keyIndex = {1, 2, 3, 4};

		// Check if parameters are avaiable
		if (apData.name == null) {
			// Returning here skips the title, buttons and dismiss listener, so show displays the
			// bare layout and onDismissDialog is not reported.
			return;
		}
		
		// A connected point is titled by its name alone and shows the status section; any other
		// gets the connect title with the name filled in.
		if (apData.connected) {
			alert.setTitle(apData.name);				
			layoutStatus.setVisibility(View.VISIBLE);
		} else {
			String title = context.getString(R.string.ap_connect_dialog_title, apData.name);
			alert.setTitle(title);
		}		
		// A channel of 0 or below is not shown.
		if (apData.channel > 0) {
			layoutChannel.setVisibility(View.VISIBLE);
			valueChannel.setText(String.valueOf(apData.channel));
		}
		if (apData.security != null) {
			layoutSecurity.setVisibility(View.VISIBLE);
			valueSecurity.setText(apData.security);
		}		
		// Bands of 20: for example 55 is below 61 but not below 41, so it reads normal; values
		// below 21, negatives included, read poor, and 101 or more leave the section untouched.
		if (apData.signal < 21) {
			layoutSignalStrength.setVisibility(View.VISIBLE);
			valueSignalStrength.setText(context.getString(R.string.ap_signal_strength_poor));
		} else if (apData.signal < 41) {
			layoutSignalStrength.setVisibility(View.VISIBLE);
			valueSignalStrength.setText(context.getString(R.string.ap_signal_strength_fair));
		} else if (apData.signal < 61) {
			layoutSignalStrength.setVisibility(View.VISIBLE);
			valueSignalStrength.setText(context.getString(R.string.ap_signal_strength_normal));			
		} else if (apData.signal < 81) {			
			layoutSignalStrength.setVisibility(View.VISIBLE);
			valueSignalStrength.setText(context.getString(R.string.ap_signal_strength_good));	
		} else if (apData.signal < 101) {
			layoutSignalStrength.setVisibility(View.VISIBLE);
			valueSignalStrength.setText(context.getString(R.string.ap_signal_strength_excellent));	
		}
		
		if (apData.connected) { // Retrieve Address Info off the UI thread, then show it
			new AsyncTask<Void, Void, NodeList>() {
				@Override
				protected NodeList doInBackground(Void... params) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Shut down in the finally below whether the request and parse succeed or
					// fail.
					DefaultHttpClient client = new DefaultHttpClient();
					try {
						InputStream responseStream = NetUtil.doRequest(client, Env.Wifi_ApClientStatus);
						Document doc = dbf.newDocumentBuilder().parse(responseStream);
						// The result is the children of the root element; onPostExecute reads each
						// as a field name with its text.
						return doc.getChildNodes().item(0).getChildNodes();
					} catch (Exception e) {
						WifiDasApp.printStackTrace("Get Ap Info Fail.", e);
						// Null tells onPostExecute there is nothing to show.
						return null;
					} finally {
						client.getConnectionManager().shutdown();
					}
				}

				@Override
				protected void onPostExecute(NodeList responseList) {
					try {
						// A null list skips the loop, leaving the address sections as they were.
						for (int i=0; responseList != null && i<responseList.getLength(); i++) {
							Node node = responseList.item(i);
							String field_name = node.getNodeName();
							// A child without a first child throws here, and the catch below ends
							// the loop, so no later field is shown.
							String field_value = node.getFirstChild().getNodeValue();

							// Only IPAddr and IPGateWay are used; any other field is ignored.
							if ("IPAddr".equals(field_name)) {
								layoutIpAddress.setVisibility(View.VISIBLE);
								valueIpAddress.setText(field_value);

							} else if ("IPGateWay".equals(field_name)) {
								layoutGatewayIp.setVisibility(View.VISIBLE);
								valueGatewayIp.setText(field_value);
							}
						}
					} catch (Exception e) {
						WifiDasApp.printStackTrace("Get Ap Info Fail.", e);
					}
				}
			}.execute();
			
		} else {
			// String.valueOf turns a null security into "null", which matches neither branch; the
			// test is case-insensitive and WEP is checked first, so a string containing both reads
			// as WEP.
			if (String.valueOf(apData.security).toUpperCase().indexOf("WEP") != -1) {
				
				ArrayAdapter<Integer> keyAdapter = new ArrayAdapter<Integer>(context, android.R.layout.simple_spinner_item, keyIndex);
				keyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerKeyIndex.setAdapter(keyAdapter);
				spinnerKeyIndex.setPrompt(context.getString(R.string.ap_key_index_title));
				
				layoutKeyIndex.setVisibility(View.VISIBLE);
				layoutHexKey.setVisibility(View.VISIBLE);
				layoutShowPassword.setVisibility(View.VISIBLE);
				
			} else if (String.valueOf(apData.security).toUpperCase().indexOf("WPA") != -1) {
				layoutPassword.setVisibility(View.VISIBLE);
				layoutShowPassword.setVisibility(View.VISIBLE);
			}
			// The one checkbox switches masking on both key fields, whichever is visible;
			// unchecking restores password masking.
			checkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					if (isChecked) {
						inputHexKey.setTransformationMethod(null);
						inputPassword.setTransformationMethod(null);
					} else {
						inputHexKey.setTransformationMethod(new PasswordTransformationMethod());
						inputPassword.setTransformationMethod(new PasswordTransformationMethod());
					}
				}
				
			});
		}

		if (apData.connected) {
			alert.setButton(context.getString(R.string.ap_forget_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					// Stores the SSID in use now, which CountdownDialog switches back to near the
					// end of its count if the phone has moved to another network.
					Env.SSID = wifi.getWifiSSID();
					
					// Sent without waiting for the reply; the listener and countdown start at
					// once.
					new NetUtil.HttpGet_Async().execute(Env.Wifi_ApClientForget);
					WifiDasApp.v("Disconnect AP.");  	        	        	    
					
					apConnectDialogListener.onForgetAP();
					countdownMeg();
				}
			});
		} else {
			alert.setButton(context.getString(R.string.ap_connect_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					 Env.SSID = wifi.getWifiSSID();
					 
					 // Builds base&name&channel&security, then &key index&hex key for WEP or
					 // &password for WPA; for name "My AP", channel 6, security "WPA2" and
					 // password "abc" it appends "&My%20AP&6&WPA2&abc".
					 String target = Env.Wifi_ApClientConnect + "&" + encode(apData.name);
	        		 target += "&" + encode(apData.channel);
	        		 target += "&" + encode(apData.security);
	        		 
	        		 if (String.valueOf(apData.security).toUpperCase().indexOf("WEP") != -1) {
	        			 target += "&" + encode(keyIndex[spinnerKeyIndex.getSelectedItemPosition()]);
	        			 target += "&" + encode(inputHexKey.getText());
	        		 } else if (String.valueOf(apData.security).toUpperCase().indexOf("WPA") != -1) {
	        			 target += "&" + encode(inputPassword.getText());
	        		 }
	        		 
	        		 new NetUtil.HttpGet_Async().execute(target);
					 WifiDasApp.v("Connect AP.");
					 apConnectDialogListener.onConnectAP();
					 countdownMeg();
					 
				}
			});
		}
		// Cancel only closes the dialog, which still reaches onDismissDialog through the listener
		// below.
		alert.setButton2(context.getString(R.string.ap_cancel_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Every dismissal, by any button, the back key or dismiss(), reports onDismissDialog.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog) {
				apConnectDialogListener.onDismissDialog();
			}
        });
		
	}
	
	public void show() {
		alert.show();
		// Fires after show, so a listener set after show misses this callback.
		apConnectDialogListener.onOpenDialog();		
	}
	
	/**
	 * Callbacks into the caller; the buttons call onConnectAP or onForgetAP after the request is
	 * sent and before the countdown starts.
	 */
	public interface ApConnectDialogListener {
		public void onOpenDialog();
		public void onDismissDialog();
		public void onConnectAP();
		public void onForgetAP();
	}
	
	
	
	  private class AsyncTaskCountdown extends AsyncTask<Void, Void, Void> {
		  /**
		   * Dismisses any CountdownDialog made earlier and starts its count here, when the task is
		   * constructed, before onPreExecute shows it.
		   */
		  final CountdownDialog countdownDialog = CountdownDialog.createDialog(context, false, countdown_number);
	      /**
	       * Reused later as the closing message window with an OK button.
	       */
	      LoadingDialog confirmWindow = LoadingDialog.createDialog(context , true);
	      
	        @Override
	        protected void onPreExecute() {
	        	WifiDasApp.d("AP_STA_Setting_onPreExecute");
	        	// Both stay off for the whole wait and are turned back on only when the closing
	        	// window's button is pressed.
	        	Env.needCheckConnection = false;
	        	Env.needScanAP = false;
	            
	        	countdownDialog.show();
	        	
	            super.onPreExecute();
	        	
	        }

	        @Override
	        protected Void doInBackground(Void... params) {
	        	WifiDasApp.d("AP_STA_Setting_doInBackground");
	            try {
	            	// Blocks the worker thread, not the UI thread, for countdown_number seconds.
	            	Thread.sleep(countdown_number * 1000);//set the countdown of seconds 
	            } catch (InterruptedException e) {
	            	// An interrupt ends the wait early and onPostExecute still runs.
	            	WifiDasApp.d("AP_STA_Setting_doInBackground - error:" + e);
	            }
	            return null;
	        }

	        @Override
	        protected void onPostExecute(Void result) {
	        	WifiDasApp.d("AP_STA_Setting_onPostExecute");
	            
	        	// Runs on the UI thread after the wait, before the countdown dialog closes.
	        	wifi.reconnectWifi();
	        	 
	        	// As the latest CountdownDialog, its dismiss also cancels the shared timer.
	        	countdownDialog.dismiss();
	        	
	        	// Turns the loading window into a plain message: text set, button relabelled OK,
	        	// icon removed.
	        	TextView messageText = (TextView)confirmWindow.findViewById(R.id.message);
				messageText.setText(context.getString(R.string.ap_check_connect));
				Button cancel_btn = (Button)confirmWindow.findViewById(R.id.cancel);
				cancel_btn.setText(context.getString(R.string.ok));
				
				ImageView icon = (ImageView)confirmWindow.findViewById(R.id.icon);
				icon.setVisibility(View.GONE);
				confirmWindow.setLoadingDialogListener(new LoadingDialog.LoadingDialogListener() {
					@Override
					public void onCancelClick(DialogInterface dialog) {
							// Resumes the connection checks and AP scans paused in onPreExecute
							// and sets firstTime on the networks fragment.
							Env.needCheckConnection = true;
				        	Env.needScanAP = true;
				        	SettingsWifiNetworksFragment.firstTime = true;
					}
				});
				
	        	confirmWindow.show();
	        }
	  }	

	/** One field of a device request, URL-encoded as the device's other commands take their values. */
	private static String encode(Object field) {
		// String.valueOf makes null into "null"; URLEncoder turns spaces into "+", which is then
		// replaced by "%20", while a literal plus is already "%2B" and is untouched, so "My AP"
		// becomes "My+AP", then "My%20AP".
		return URLEncoder.encode(String.valueOf(field)).replace("+", "%20");
	}
}
