/*
 * Tracks whether the Wi-Fi drive can be reached and tells registered listeners when it connects,
 * disconnects or reports a low battery. doCheck pings the drive's IP, then queries each known
 * model URL over HTTP, and the reply decides which fire method runs. Each fire method is guarded
 * by a notify flag, so a state is reported once until the opposite state or resetNotify clears the
 * flag. autoConnectWiFi turns Wi-Fi on, picks tagged networks that are saved or open, and asks the
 * user before joining one.
 */
package com.wellarel.manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;

import com.fujitsu.wifihdd.R;
import com.wellarel.dialog.ConnectionAlertDialog;
import com.wellarel.dialog.LoadingDialog;
import com.wellarel.util.NetUtil;
import com.wellarel.util.StringUtil;
import com.wellarel.util.WiFiUtil;
import com.wellarel.wifidas.pad.Env;
import com.wellarel.wifidas.pad.WifiDasApp;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class WifiDasConnectionManager {
	public interface ConnectionListener{
		public void onConnected();
		public void onDisconnected();
		public void onLowBattery();
	}
	private static WifiDasConnectionManager instance;
	/**
	 * isConnected and isLowBattery hold the last known state; the notify flags only stop repeated
	 * notifications.
	 */
	private boolean isConnected = false;
	private boolean isLowBattery = false;
	private boolean notifyConnected = false;
	private boolean notifyDisconnected = false;
	private boolean notifyLowBattery = false;
	/**
	 * A copy-on-write list lets the fire methods iterate while a listener adds or removes itself
	 * inside a callback.
	 */
	private CopyOnWriteArrayList<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<WifiDasConnectionManager.ConnectionListener>();
	/**
	 * Holds the SSID most recently offered in a confirmation dialog.
	 */
	public String autoConn_SSID ="";

	private WifiDasConnectionManager(){
		// Nothing
	}
	
	public static WifiDasConnectionManager instance(){
		if(null == instance){
			instance = new WifiDasConnectionManager();
		}
		return instance;
	}
	
	/**
	 * A new listener is told the current state at once: onConnected or onDisconnected, then
	 * onLowBattery if the battery is low. Adding the same listener twice does nothing.
	 */
	public void addConnectionListener(ConnectionListener listener){
		if(!connectionListeners.contains(listener)){
			connectionListeners.add(listener);
			if(isConnected){
				listener.onConnected();
			} else {
				listener.onDisconnected();
			}
			if(isLowBattery){
				listener.onLowBattery();
			}
		}
	}
	/**
	 * Tries each entry of Env.WiFi_Model in order, with a new client and a limit of 10000 passed
	 * to doRequest, and returns the first reply containing "ok". Errors are logged and the next
	 * model is tried; if no reply contains "ok", the string "failed" is returned.
	 */
	public String checkModel(){
		for(int i=0; i < Env.WiFi_Model.length;i++){
			HttpClient httpClient = new DefaultHttpClient();
			String str_Return = "";
			try{
				String url = Env.WiFi_ModelCheck+Env.WiFi_Model[i];
				str_Return = StringUtil.valueOf( NetUtil.doRequest(httpClient,url, 10000));
				if (str_Return.indexOf("ok")>=0) {
					return str_Return;
				}
			} catch (Exception ex){
				WifiDasApp.e(""+ex);
			} finally {
				// Runs after every attempt, whether it succeeded or not, so each client's
				// connections are released.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return "failed";
	}
	
	public void doCheck(){
		// No probe, and no change of state, while Env.needCheckConnection is false.
		if(!Env.needCheckConnection) return;
		
		boolean isReachable = false;
		
		try {
			InetAddress inetAddress = InetAddress.getByName(Env.WiFi_IP);
			// The loop makes a single ping attempt with a 1500 ms timeout.
			for(int i=0;!isReachable && i<1;i++){
				isReachable = inetAddress.isReachable( 1500);
			}
		} catch (Exception e) {
			isReachable = false;
			// A failed lookup also clears isSetDatetime, so the date is set again after the next
			// successful ping.
			Env.isSetDatetime = false;
		}
		if( !isReachable ){
			WifiDasApp.w("Ping WifiDas Fail.");
			// An unreachable drive also clears the low-battery state, without calling any
			// listener.
			fireDisconnected();
			fireNotLowBattery();
			return;
		} else {
			if(!Env.isSetDatetime){
				// Retried on each reachable check until setDatetime returns true.
				Env.isSetDatetime = NetUtil.setDatetime();
			}
		}
		
		try{
			String response = checkModel();
			// With Env.debug set, any reply counts as connected, even "failed".
			if (response.indexOf("ok")>=0 || Env.debug) {
				fireConnected();
				// The battery state comes from the same reply; for example, one containing both
				// "ok" and "battery_low" fires connected, then low battery.
				if(response.indexOf("battery_low") >= 0){
					fireLowBattery();
				} else {
					fireNotLowBattery();
				}
			} else {
				fireDisconnected();
			}
		}catch( Exception ex){
			WifiDasApp.printStackTrace("Model Check Fail.",ex);
			fireDisconnected();
		}
	}
	
	/**
	 * Listeners are called before the flags change. Reaching the connected state also dismisses
	 * Env.loadingDialog, whose dismiss calls its own listener.
	 */
	public void fireConnected(){
		if(notifyConnected) return;
		WifiDasApp.d("fire WifiDas Connected");
		for(ConnectionListener listener : connectionListeners){
			listener.onConnected();
		}
		notifyConnected = true;
		notifyDisconnected = false;
		isConnected = true;
		if(null != Env.loadingDialog){
			Env.loadingDialog.dismiss();
		}
	}
	
	/**
	 * Clears notifyConnected so that a later reconnect is reported again.
	 */
	public void fireDisconnected(){
		if(notifyDisconnected) return;
		WifiDasApp.d("fire WifiDas Disconnected");
		for(ConnectionListener listener : connectionListeners){
			listener.onDisconnected();
		}
		notifyConnected = false;
		notifyDisconnected = true;
		isConnected = false;
	}
	
	/**
	 * Saved configurations hold SSIDs wrapped in double quotes, so scan results are quoted before
	 * being looked up.
	 */
	public void autoConnectWiFi(){	
		WifiDasApp.d("WifiDasConnectionManager : autoConnectWiFi");

		
		WiFiUtil wiFiUtil = new WiFiUtil(Env.context);
		if (!wiFiUtil.isWifiEnable()) wiFiUtil.openWifi();
		List<String> connectedWiFiSSID =  wiFiUtil.getAllWifiConfigByString();		
		List<ScanResult> scanWiFi = wiFiUtil.scanWifi();
		
		boolean isNeedConnectWiFi = true;
		
		List<ScanResult> FreeWiFiSSID = new ArrayList<ScanResult>();
		// Only networks whose SSID contains Env.SSID_TAG count. Each saved match gets its own
		// confirmation dialog, so several saved matches show several dialogs.
		for (ScanResult result : scanWiFi) {
			if (result.SSID.indexOf(Env.SSID_TAG)!=-1) {
				if (connectedWiFiSSID.contains("\"" + result.SSID + "\"")) {
					autoConnectWiFi_Confirm(result.SSID);
					isNeedConnectWiFi = false;
				}
				FreeWiFiSSID.add(result);
			}
		}		
		
		if (isNeedConnectWiFi) {
			// only open networks can be joined without a password
			for (ScanResult wifi : FreeWiFiSSID) {
				// Every open match is offered, not only the first.
				if ("[ESS]".equals(wifi.capabilities) || "".equals(wifi.capabilities)) {
					autoConnectWiFi_Confirm(wifi.SSID);
					isNeedConnectWiFi = false;
				}
			}			
		}
			
		// After a network is offered, the notify flags are cleared so the next check reports the
		// state again; with nothing to offer, the connection alert is shown.
		if (!isNeedConnectWiFi) {
			resetNotify();			
		} else {		
			ConnectionAlertDialog.instance(Env.context).show();	
		}

	}
	
	/**
	 * The dialog can't be cancelled by the back key. OK shows a loading dialog without a cancel
	 * button, kept in Env.loadingDialog so fireConnected can close it, then joins the SSID; Cancel
	 * only closes the dialog.
	 */
	public void autoConnectWiFi_Confirm(String SSID){
		 autoConn_SSID = SSID;
		 String msg = Env.context.getString(R.string.dialog_auto_connecting,SSID);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(Env.context);
		builder.setTitle(Env.context.getString(R.string.dialog_connection_alert_title, Env.context.getString(R.string.app_name)));
		builder.setMessage(msg);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Env.loadingDialog = LoadingDialog.createDialog(Env.context, false);
				Env.loadingDialog.show();
				new WiFiUtil(Env.context).connectWifi(SSID);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing
			}
		});
		builder.show();	
	}
	
	/**
	 * Reported once, until fireNotLowBattery or resetNotify clears the flag.
	 */
	public void fireLowBattery(){
		if(notifyLowBattery) return;
		WifiDasApp.d("fire WifiDas Low Battery");
		for(ConnectionListener listener : connectionListeners){
			listener.onLowBattery();
		}
		notifyLowBattery = true;
		isLowBattery = true;

	}
	/**
	 * Clears the state without calling any listener; there is no callback for battery recovery.
	 */
	public void fireNotLowBattery(){
		notifyLowBattery = false;
		isLowBattery = false;
	}
	
	public boolean isConnect(){
		return isConnected;
	}
	
	public boolean isLowBattery(){
		return isLowBattery;
	}
	
	public void removeConnectionListener(ConnectionListener listener){
		if(connectionListeners.contains(listener)){
			connectionListeners.remove(listener);
		}
	}

	public void resetNotify(){
		notifyConnected = false;
		notifyDisconnected = false;
		notifyLowBattery = false;
	}
	
	/**
	 * Reads the partition URL and reports true when the text between "<BODY>\n" and "\n</BODY>" is
	 * not empty. For example, "<BODY>\nhdd2\n</BODY>" gives "hdd2", so true. If the closing marker
	 * is absent, substring throws, which is logged and gives false.
	 */
	public boolean isMultiPartition(){
		int count = 0;
		HttpClient httpClient = new DefaultHttpClient();
		try{
			String response = StringUtil.valueOf(NetUtil.doRequest(httpClient,Env.isMulti_Partition));
			int s1 = response.indexOf("<BODY>\n");
			int s2 = response.indexOf("\n</BODY>");
			String hdd2 = response.substring(s1+7, s2);
			if( hdd2.length() > 0){
				count++;
			}
		}catch(Exception ex){
			WifiDasApp.e(ex.toString());
		}finally{
			httpClient.getConnectionManager().shutdown();
		}
		
		return (count > 0);
	}
}
