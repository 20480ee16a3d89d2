package com.wellarel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.wellarel.wifidas.pad.Env;
import com.wellarel.wifidas.pad.WifiDasApp;

import java.util.ArrayList;
import java.util.List;

public class WiFiUtil {

	WifiManager wifiManager;
	Context context;

	public WiFiUtil(Context cont) {
		context = cont;
		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Returns 0 for none, 1 for mobile, 2 for Wi-Fi. Wi-Fi is checked last, so it wins when both
	 * are up.
	 */
	public int checkNetworkInfo() {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		int networkType = 0;
		// 检查网络连接
		// A Wi-Fi-only tablet has no mobile network info.
		NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		State mobile = mobileInfo == null ? State.UNKNOWN : mobileInfo.getState();
		State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();

		if (mobile == State.CONNECTED || mobile == State.CONNECTING) {
			networkType = 1;
		}

		if (wifi == State.CONNECTED || wifi == State.CONNECTING) {
			networkType = 2;
		}

		WifiDasApp.d("checkWifi:" + wifi + "---wifi--state--" + "mobile--"
				+ mobile + "---type--" + networkType);
		return networkType;
	}

	/**
	 * Check whether Wifi is enabled.
	 */
	public boolean isWifiEnable() {
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Check & open Wifi device.
	 */
	public void openWifi() {

		// Wifi開く
		if (!wifiManager.isWifiEnabled()) {
			boolean enabling = wifiManager.setWifiEnabled(true);
			WifiDasApp.d("openWifi: -> " + enabling);
			int wifiState = wifiManager.getWifiState();
			// Blocks the calling thread, polling once per second until Wi-Fi is on. A refusal, a
			// failure (unknown state) or an interrupt ends the wait.
			while (enabling && wifiState != WifiManager.WIFI_STATE_ENABLED
					&& wifiState != WifiManager.WIFI_STATE_UNKNOWN) {
				WifiDasApp.d("openWifi : getWifiState -> " + wifiState);
				wifiState = wifiManager.getWifiState();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		} else {
			WifiDasApp.d("openWifi:-----wifi already opened!!--");
		}
	}

	/*
	 * close Wifi
	 */
	public void closeWifi() {
		if (wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
		}
	}

	/*
	 * Get the current WIFI connection SSID
	 */
	public String getWifiSSID() {
		String SSID = wifiManager.getConnectionInfo().getSSID();
		WifiDasApp.d("getSSID= " + SSID);
		return SSID;
	}

	/**
	 * Scan Wifi
	 *
	 */
	public List<ScanResult> scanWifi() {
		List<ScanResult> scanResults = wifiManager.getScanResults();
		for (int i = 0; i < scanResults.size(); ++i) {
			WifiDasApp.d("scanWifi:" + i + ")"
					+ scanResults.get(i).toString());
		}

		// Returns a fresh scan list, not the one just logged.
		return wifiManager.getScanResults();
	}

	/*
	 * get all of the Wifi configuration
	 */
	public List<WifiConfiguration> getAllWifiConfig() {
		for (int i = 0; i < wifiManager.getConfiguredNetworks().size(); ++i) {

			WifiDasApp.d("getAllWifiConfig:" + i + ")"
					+ wifiManager.getConfiguredNetworks().get(i).toString());
		}
		return wifiManager.getConfiguredNetworks();
	}

	public List<String> getAllWifiConfigByString() {
		List<WifiConfiguration> configList = wifiManager
				.getConfiguredNetworks();
		List<String> configStrList = new ArrayList<String>();
		for (WifiConfiguration configuration : configList) {
			configStrList.add(configuration.SSID);
			WifiDasApp.d("getAllWifiConfigByString: " + configuration.SSID);
		}
		return configStrList;
	}

	/**
	 * add an open Wifi configuration for the given SSID if it was scanned
	 *
	 * @param scanResult
	 *            scanned access points
	 */
	public int addWifiConfig(List<ScanResult> scanResult, String ssid,
			String pwd) {
		int wifiId = -1;
		if (scanResult == null) {
			return wifiId;
		}

		// Builds an open configuration with no key management for the first scanned match that
		// addNetwork accepts. Returns -1 for a null list, no match, or every add failing.
		for (int i = 0; i < scanResult.size(); i++) {
			ScanResult result = scanResult.get(i);
			if (!result.SSID.equals(ssid)) {
				continue;
			}

			WifiConfiguration config = new WifiConfiguration();
			// WifiConfiguration expects a plain network name wrapped in double quotes.
			config.SSID = "\"" + ssid + "\"";
			config.wepKeys[0] = "";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;

			wifiId = wifiManager.addNetwork(config);
			if (wifiId != -1) {
				return wifiId;
			}
		}

		return wifiId;
	}

	/**
	 * remove all of the Wifi configuration
	 */
	public void removeAllWifiConfig() {
		// Each entry is asked to go once; one the system refuses to remove stays.
		for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
			boolean boolRemove = wifiManager.removeNetwork(conf.networkId);
			WifiDasApp.d("removeAllWifiConfig:" + conf.networkId + ": "
					+ boolRemove);
		}
	}

	/**
	 * Connect to the Wifi [networkId: WifiConfiguration networkId]
	 *
	 * @return Whether the connection settings
	 */
	public boolean connectWifi(int networkId) {

		boolean isConnect = false;

		List<WifiConfiguration> wifiConfigs = wifiManager
				.getConfiguredNetworks();

		for (int i = 0; i < wifiConfigs.size(); i++) {
			WifiConfiguration wifiConfig = wifiConfigs.get(i);
			// Matches on networkId alone and returns false when no configuration has that id.
			if (wifiConfig.networkId != networkId) {
				continue;
			}

			WifiDasApp.d("connect to " + wifiConfig.SSID);
			// 設定したSSIDに接続する
			isConnect = wifiManager.enableNetwork(wifiConfig.networkId, true);
			return isConnect;
		}
		return isConnect;
	}

	/**
	 * Connect to the Wifi [ssid: network name, added as open network if not configured]
	 *
	 * @return Whether the connection settings
	 */
	public boolean connectWifi(String ssid) {
		boolean isConnect = false;
		// Env.SSID comes from getWifiSSID, which reports the name in quotes.
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);

		List<WifiConfiguration> existingConfigs = wifiManager
				.getConfiguredNetworks();

		for (int i = 0; i < existingConfigs.size(); i++) {
			WifiConfiguration existingConfig = existingConfigs.get(i);
			// Stored configurations keep the SSID quoted, so the comparison uses the quoted form.
			if (!existingConfig.SSID.equals("\"" + ssid + "\"")) {
				continue;
			}

			WifiDasApp.d("connect to " + existingConfig.SSID);
			// 設定したSSIDに接続する
			isConnect = wifiManager.enableNetwork(existingConfig.networkId,
					true);
			return isConnect;
		}

		// No stored configuration matched, so an open one is added and enabled. The result is
		// false when addNetwork returns -1.
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		config.wepKeys[0] = "";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		config.wepTxKeyIndex = 0;

		int networkId = wifiManager.addNetwork(config);
		if (networkId != -1) {
			isConnect = wifiManager.enableNetwork(networkId, true);
		}

		return isConnect;
	}

	/**
	 * Attempt to re-connect Wifi
	 *
	 */
	public boolean reconnectWifi() {
		boolean isConnect = false;
		String wifiSSID = getWifiSSID();
		// Acts only when Env.SSID is non-empty and differs from the reported SSID; otherwise it
		// returns false without connecting.
		if (!Env.SSID.equals("") && !Env.SSID.equals(wifiSSID)) {
			isConnect = connectWifi(Env.SSID);
		}
		return isConnect;
	}

}
