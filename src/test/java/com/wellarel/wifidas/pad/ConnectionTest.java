/*
 * Checks what the app does around the device link. The status icon and the media source follow
 * connect and disconnect, and device state raises alerts. Device networks found in a scan, or
 * already saved, are offered for joining. The user is sent to the system Wi-Fi settings when there
 * is no device network, and a firmware notice appears for older versions. Most tests stop the
 * device and set the Wi-Fi shadow's scan results before startMain, because the app makes its
 * offers at start.
 */
package com.wellarel.wifidas.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ImageView;

import com.fujitsu.wifihdd.R;
import com.wellarel.dialog.LoadingDialog;
import com.wellarel.manager.WifiDasConnectionManager;
import com.wellarel.stub.DeviceStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Watching the connection, joining the device's Wi-Fi and the firmware check. */
public class ConnectionTest extends AppTest {

	private int statusIcon() {
		// Reads which drawable resource the status icon was created from, so tests compare
		// resource ids instead of images.
		return shadowOf(((ImageView) main.findViewById(R.id.connection_status)).getDrawable()).getCreatedFromResId();
	}

	private static CharSequence latestAlert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Joins title and message with a bar, or returns empty when no alert is showing, so a
		// dismissed alert never matches.
		return d == null || !d.isShowing() ? "" : shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
	}

	@Test
	public void watchesTheConnection() throws Exception {
		startMain(true);
		waitUntil("connect icon", () -> statusIcon() == R.drawable.connect);
		// The device reports a non-empty time only after the app has set it following the
		// connection.
		waitUntil("device time set", () -> !device.time().isEmpty());
		device.setBatteryLow(true);
		waitUntil("low battery alert", () -> latestAlert().toString().contains("The battery of WiFi HDD is low."));
		click(R.id.btn_wifi);
		// Source 2 goes with the device list and 1 with the phone list; losing the link must fall
		// back to 1 and show the phone list.
		assertEquals(2, Env.MediaSource);
		device.stop();
		waitUntil("disconnect icon", () -> statusIcon() == R.drawable.disconnect);
		assertEquals(1, Env.MediaSource);
		assertTrue(main.findViewById(R.id.pad_filelist).isShown());
	}

	private static ScanResult scanned(String ssid, String capabilities) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.capabilities = capabilities;
		return r;
	}

	/** The prompt in front that offers that network. */
	private static AlertDialog prompt(String ssid) {
		// Several prompts can be open at once, one per offered network, so the search goes through
		// every shown dialog instead of only the latest.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage().toString().equals("Connect to " + ssid + "?"))
				return (AlertDialog) d;
		return null;
	}

	@Test
	public void joinsTheDevicesWifiAfterConfirming() throws Exception {
		device.stop();
		// One network without the device prefix is mixed in among two device networks.
		shadowOf(wifi()).setScanResults(Arrays.asList(scanned("Cafe", "[ESS]"), scanned("FJ_WIFI_HDD_01", "[ESS]"),
				scanned("FJ_WIFI_HDD_02", "[ESS]")));
		startMain(false);
		waitUntil("prompts at start", () -> prompt("FJ_WIFI_HDD_01") != null && prompt("FJ_WIFI_HDD_02") != null);
		prompt("FJ_WIFI_HDD_02").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		prompt("FJ_WIFI_HDD_01").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// With no connection, the device tab raises a not-connected alert that offers a device
		// network instead of switching lists.
		click(R.id.btn_wifi);
		assertEquals("WiFi HDD is not connected|Connect to FJ_WIFI_HDD_02?", latestAlert());
		press(AlertDialog.BUTTON_NEGATIVE);
		// Accepting the start prompt for the first network begins joining, which the loading
		// dialog shows.
		prompt("FJ_WIFI_HDD_01").getButton(OK).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
		java.util.List<String> joined = new java.util.ArrayList<String>();
		for (WifiConfiguration c : wifi().getConfiguredNetworks())
			joined.add(c.SSID);
		// WifiConfiguration SSIDs carry surrounding quotes, so the joined network reads with them.
		assertEquals(Arrays.asList("\"FJ_WIFI_HDD_01\""), joined);
		// The device starts only after the join, so the test sees the app notice the link by
		// itself and close its loading dialog.
		device = DeviceStandIn.start(deviceRoot, Env.WiFi_IP);
		waitUntil("connected", () -> WifiDasConnectionManager.instance().isConnect());
		waitUntil("loading closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		// Joining leaves the phone list as the media source.
		assertEquals(1, Env.MediaSource);
	}

	@Test
	public void aSavedSecuredDeviceNetworkIsOffered() throws Exception {
		device.stop();
		WifiConfiguration saved = new WifiConfiguration();
		// A saved network's SSID and key are stored in quotes, as WifiConfiguration expects.
		saved.SSID = "\"FJ_WIFI_HDD_03\"";
		saved.preSharedKey = "\"secret12\"";
		int id = wifi().addNetwork(saved);
		shadowOf(wifi()).setScanResults(Arrays.asList(scanned("FJ_WIFI_HDD_03", "[WPA2-PSK-CCMP][ESS]")));
		startMain(false);
		waitUntil("prompt at start", () -> prompt("FJ_WIFI_HDD_03") != null);
		press(OK);
		// Accepting must enable the saved configuration under the id addNetwork returned.
		assertEquals(id, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
	}

	@Test
	public void withoutTheDevicesWifiItPointsToTheWifiSettings() throws Exception {
		device.stop();
		// Wi-Fi is off, and the system does not let the app turn it on
		shadowOf(wifi()).setWifiState(WifiManager.WIFI_STATE_DISABLED);
		shadowOf(wifi()).setWifiModifiable(false);
		shadowOf(wifi()).setScanResults(new java.util.ArrayList<ScanResult>());
		startMain(false);
		// With no device network in range, the alert's OK opens the system Wi-Fi settings.
		waitUntil("alert", () -> latestAlert().toString().startsWith("WiFi HDD is not connected|No device"));
		press(OK);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		// Tapping the status icon is a second way to the same settings screen.
		main.findViewById(R.id.connection_status).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void anOlderFirmwareIsToldOnceConnected() throws Exception {
		// An older version string on the device makes the app show a firmware update alert once
		// connected.
		device.setFirmwareVersion("01010100");
		startMain(true);
		waitUntil("firmware alert", () -> latestAlert().equals("Firmware update|A new firmware is available: version 1.1.2"));
	}

	@Test
	public void theCurrentFirmwareIsNotTold() throws Exception {
		startMain(true);
		// The version request proves the check ran; the sleep and idle below give a reply time to
		// become an alert before the test asserts that none came.
		waitUntil("version asked", () -> device.requests().contains("/cgi-bin/modelcheck.cgi?cmd_get_version"));
		Thread.sleep(300);
		idle();
		assertFalse(latestAlert().toString().startsWith("Firmware update"));
		assertNotEquals(0, device.requests().size());
	}
}
