/*
 * Exercises the Settings rows against DeviceStandIn, which records the request paths it receives
 * and tracks which access point the device has joined, and against the shadowed WifiManager. The
 * slideshow row reads and writes through SettingsManager. The access point rows open dialogs whose
 * countdown tapAccessPoint shortens by reflection, and countdownEnds checks the reconnect prompt
 * that follows. The status and device pages load into a WebView from a local server on port 8088.
 * Reset and power-off appear only when Env.def_resetdefault and Env.def_poweroff are set.
 */
package com.wellarel.wifidas.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;
import com.wellarel.dialog.CountdownDialog;
import com.wellarel.dialog.LoadingDialog;
import com.wellarel.manager.SettingsManager;
import com.wellarel.manager.WifiDasConnectionManager;
import com.wellarel.stub.DeviceStandIn;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** Slideshow settings, the device's Wi-Fi networks, the settings pages, reset and power off. */
public class SettingsTest extends AppTest {

	/**
	 * Idles the main looper after the click so that the row's screen is in place before the test
	 * reads it.
	 */
	private void openRow(int row) {
		menu("Settings");
		assertTrue(main.findViewById(R.id.settinglist).isShown());
		click(row);
		idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void slideshowDelayAndEffectAreKept() throws Exception {
		// Starts the test from a 5000 ms delay and the fade-in effect.
		SettingsManager.setSlideShowDelayTime(5000);
		SettingsManager.setSlideShowEffect(SettingsManager.getSlideShowEffect(Env.SlideshowEffectFadeIn));
		startMain(false);
		openRow(R.id.slideshow_layout);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SettingsSlideshowFragment);
		assertEquals("5 seconds", text(R.id.slideshow_delay_setting_value));
		// Each step changes the delay by 1000 ms: 5000 goes up to 6000, then two steps down reach
		// 4000, shown as "4 seconds".
		click(R.id.slideshow_delay_setting_increase);
		assertEquals(6000, SettingsManager.getSlideShowDelayTime());
		click(R.id.slideshow_delay_setting_decrease);
		click(R.id.slideshow_delay_setting_decrease);
		assertEquals("4 seconds", text(R.id.slideshow_delay_setting_value));
		assertEquals(4000, SettingsManager.getSlideShowDelayTime());
		// a long press that is taken away ends its repeat as a release does
		View increase = main.findViewById(R.id.slideshow_delay_setting_increase);
		// The long press starts a repeating increase, and ACTION_CANCEL must stop it, so the
		// progress is unchanged 300 ms later.
		increase.performLongClick();
		increase.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		SeekBar delay = (SeekBar) main.findViewById(R.id.slideshow_delay_setting);
		int held = delay.getProgress();
		Thread.sleep(300);
		assertEquals(held, delay.getProgress());
		// Progress 100 stores Env.SliderMaxShowDelay.
		delay.setProgress(100);
		assertEquals(Env.SliderMaxShowDelay, SettingsManager.getSlideShowDelayTime());
		Spinner effect = (Spinner) main.findViewById(R.id.slideshow_effect_setting);
		assertEquals("Fade in", effect.getSelectedItem());
		effect.setSelection(3);
		// Gives the spinner's selection listener time to run before the stored effect is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertEquals("Move left", effect.getSelectedItem());
		assertEquals(Env.SlideshowEffectMoveLeft, SettingsManager.getSlideShowEffect());
	}

	/**
	 * Waits for a WifiApItem row with that name, skipping other kinds of children. The second loop
	 * has no bound, but the successful wait guarantees that it finds the row.
	 */
	private View apRow(String name) {
		ViewGroup aps = (ViewGroup) main.findViewById(R.id.wifi_aps);
		waitUntil("access point " + name, () -> {
			for (int i = 0; i < aps.getChildCount(); i++)
				if (aps.getChildAt(i) instanceof WifiApItem
						&& ((TextView) aps.getChildAt(i).findViewById(R.id.ap_name)).getText().toString().equals(name))
					return true;
			return false;
		});
		for (int i = 0;; i++)
			if (aps.getChildAt(i) instanceof WifiApItem && ((TextView) aps.getChildAt(i).findViewById(R.id.ap_name)).getText().toString().equals(name))
				return aps.getChildAt(i);
	}

	/** Opens the row's dialog with a short countdown, so the test need not wait the full 45 seconds. */
	private AlertDialog tapAccessPoint(String name) {
		View row = apRow(name);
		row.performClick();
		idle();
		// The fields are looked up by name, so renaming apConnectDialog or countdown_number breaks
		// this helper.
		ReflectionHelpers.setField(ReflectionHelpers.getField(row, "apConnectDialog"), "countdown_number", 1);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * After the countdown the app shows a prompt to check the connection. Cancelling the prompt
	 * must set both Env flags and stop the countdown.
	 */
	private void countdownEnds() {
		assertTrue(ShadowDialog.getLatestDialog() instanceof CountdownDialog);
		waitUntil("check prompt", () -> ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
		LoadingDialog check = (LoadingDialog) ShadowDialog.getLatestDialog();
		assertEquals("Check that this phone is connected to the device again.", ((TextView) check.findViewById(R.id.message)).getText().toString());
		check.findViewById(R.id.cancel).performClick();
		assertTrue(Env.needCheckConnection && Env.needScanAP);
		// the countdown stops with its dialog
		String left = CountdownDialog.countdown_number.getText().toString();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertEquals(left, CountdownDialog.countdown_number.getText().toString());
		// a later loading dialog does not run the closed prompt's cancel handling again
		Env.needScanAP = false;
		LoadingDialog.createDialog(main, false);
		assertFalse(Env.needScanAP);
		Env.needScanAP = true;
	}

	@Test
	public void joinsAnAccessPointWithItsPasswordOrKey() {
		// a hidden network comes first, without a name
		device.addAccessPoint(new DeviceStandIn.AccessPoint("", "WPA2PSK", 1, 10, "hidden"));
		device.addAccessPoint(new DeviceStandIn.AccessPoint("Tea Room", "WPA2PSK", 6, 80, "tea #1 & 50%"));
		device.addAccessPoint(new DeviceStandIn.AccessPoint("Office", "WEP", 11, 30, "ABCDEF1234"));
		// the phone is on the device's network, saved as the system keeps it
		WifiConfiguration saved = new WifiConfiguration();
		// Configured SSIDs are kept in double quotes, as the platform stores them.
		saved.SSID = "\"FJ_WIFI_HDD_01\"";
		int savedId = wifi().addNetwork(saved);
		shadowOf(wifi()).setConnectionInfo(wifiInfo("FJ_WIFI_HDD_01"));
		startMain(true);
		openRow(R.id.wifi_aps_layout);
		View home = apRow("Tea Room");
		assertEquals("Secured with WPA2PSK", ((TextView) home.findViewById(R.id.ap_description)).getText().toString());
		assertEquals(R.drawable.wifi_signal_3, MediaTest.imageOf(home.findViewById(R.id.ap_signal_icon)));
		// The list comes from the device's fast site survey request.
		assertTrue(device.requests().contains("/cgi-bin/wireless.cgi?get_site_survey_fast"));

		AlertDialog dialog = tapAccessPoint("Tea Room");
		assertEquals("Connect to Tea Room", shadowOf(dialog).getTitle().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.ap_password_layout).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.ap_key_index_layout).getVisibility());
		((EditText) dialog.findViewById(R.id.ap_password)).setText("tea #1 & 50%");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("joined", () -> "Tea Room".equals(device.joinedAccessPoint()));
		// the phone drops to another network meanwhile; the countdown takes it back to the saved one
		shadowOf(wifi()).setConnectionInfo(wifiInfo("Cafe"));
		countdownEnds();
		assertEquals(1, wifi().getConfiguredNetworks().size());
		assertEquals(savedId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);

		dialog = tapAccessPoint("Office");
		// A WEP access point shows the hex key field instead of the password field.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.ap_wep_hex_key_layout).getVisibility());
		((EditText) dialog.findViewById(R.id.ap_wep_hex_key)).setText("ABCDEF1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("joined", () -> "Office".equals(device.joinedAccessPoint()));
		// The join request carries the name, channel 11, the security type, key index 1 and the
		// key.
		assertTrue(device.requests().contains("/cgi-bin/wireless.cgi?apcli_connection&Office&11&WEP&1&ABCDEF1234"));
		countdownEnds();
	}

	private static WifiInfo wifiInfo(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		return info;
	}

	@Test
	public void showsTheJoinedAccessPointAndForgetsIt() throws Exception {
		device.addAccessPoint(new DeviceStandIn.AccessPoint("Home", "WPA2PSK", 6, 80, "secret"));
		// Joins Home on the device before the app starts, so its row already reads "Connected".
		new URL("http://" + Env.WiFi_IP + "/cgi-bin/wireless.cgi?apcli_connection&Home&6&WPA2PSK&secret").openStream().close();
		startMain(true);
		openRow(R.id.wifi_aps_layout);
		assertEquals("Connected", ((TextView) apRow("Home").findViewById(R.id.ap_description)).getText().toString());
		// the platform refuses network calls on the main thread
		Thread ui = Thread.currentThread();
		SecurityManager before = System.getSecurityManager();
		// checkConnect throws only on the test's main thread, so the IP address fetch passes only
		// if it runs on another thread.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkConnect(String host, int port) {
				if (Thread.currentThread() == ui)
					throw new SecurityException("network on the main thread");
			}
		});
		AlertDialog dialog;
		try {
			dialog = tapAccessPoint("Home");
			TextView ip = (TextView) dialog.findViewById(R.id.ap_ip_address_value);
			waitUntil("IP address", () -> ip.getText().toString().equals("192.168.1.100"));
		} finally {
			// Restored even when the wait fails.
			System.setSecurityManager(before);
		}
		assertEquals("Home", shadowOf(dialog).getTitle().toString());
		assertEquals("192.168.1.1", ((TextView) dialog.findViewById(R.id.ap_gateway_ip_value)).getText().toString());
		// In the dialog of a joined access point, the positive button makes the device forget it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("forgotten", () -> device.joinedAccessPoint() == null);
		countdownEnds();
		click(R.id.wifi_aps_autoscan);
		assertFalse(Env.AutoScanAP);
	}

	private static String page(String url) throws Exception {
		// With the start-of-input delimiter, the whole stream comes back as one token; an empty
		// stream makes next() throw.
		try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	private String loaded() {
		return shadowOf((WebView) main.findViewById(R.id.page)).getLastLoadedUrl();
	}

	@Test
	public void opensTheDevicesSettingsPages() throws Exception {
		startMain(true);
		openRow(R.id.status_layout);
		// The phone layout loads the small page variant, with the ?en suffix.
		assertEquals("http://127.0.0.1:8088/wellarel/status_forIphone.asp?en", loaded());
		assertTrue(page(loaded()).contains("Model: FJ21"));
		// Back returns to the settings list before the next row is tapped.
		main.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);
		click(R.id.system_layout);
		assertEquals("http://127.0.0.1:8088/wellarel/system_forIphone.asp?en", loaded());
		main.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);
		click(R.id.network_layout);
		assertEquals("http://127.0.0.1:8088/wellarel/network_forIphone.asp?en", loaded());
		main.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);
		click(R.id.security_layout);
		assertEquals("http://127.0.0.1:8088/wellarel/security_forIphone.asp?en", loaded());
		assertTrue(page(loaded()).contains("Security: none"));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void aTabletOpensTheLargePages() {
		startMain(true);
		openRow(R.id.status_layout);
		assertEquals("http://127.0.0.1:8088/wellarel/status_forMac.asp?en", loaded());
	}

	@Test
	public void resetAndPowerOffAreShownOnlyWhenOffered() {
		startMain(true);
		menu("Settings");
		assertFalse(main.findViewById(R.id.default_layout).isShown());
		assertFalse(main.findViewById(R.id.poweroff_layout).isShown());
	}

	@Test
	public void resetsTheDeviceAndPowersItOff() throws Exception {
		// Setting both flags shows both rows; Home is joined first, so the test can see that reset
		// drops it.
		Env.def_resetdefault = true;
		Env.def_poweroff = true;
		device.addAccessPoint(new DeviceStandIn.AccessPoint("Home", "WPA2PSK", 6, 80, "secret"));
		new URL("http://" + Env.WiFi_IP + "/cgi-bin/wireless.cgi?apcli_connection&Home&6&WPA2PSK&secret").openStream().close();
		startMain(true);
		openRow(R.id.default_layout);
		assertEquals("Put every setting of the device back to its default?", alertMessage());
		press(OK);
		// After the reset request the device no longer has a joined access point.
		assertTrue(device.requests().contains("/goform/LoadDefaultSettings"));
		assertNull(device.joinedAccessPoint());
		click(R.id.poweroff_layout);
		assertEquals("Turn the device off?", alertMessage());
		press(OK);
		assertTrue(device.requests().contains("/cgi-bin/control.cgi?cmd_power_off"));
		// After the power-off request the connection manager must come to report the device
		// disconnected.
		waitUntil("device gone", () -> !WifiDasConnectionManager.instance().isConnect());
	}
}
