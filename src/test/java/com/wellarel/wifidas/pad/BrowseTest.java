/*
 * Walks the phone list and the device list with row taps, the Up and Home buttons and the back
 * key. After each step it checks both the names shown and the current path kept in Env. The last
 * test taps the device tab repeatedly and expects debug mode to switch on.
 */
package com.wellarel.wifidas.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.fujitsu.wifihdd.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Browsing the phone's and the device's folders, and the debug switch. */
public class BrowseTest extends AppTest {

	/**
	 * Sends both halves of a key press, down then up, then idles so the list reload it causes can
	 * run.
	 */
	private void back() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void browsesThePhonesFolders() throws Exception {
		write(phoneRoot, "Music/Rock/a.mp3", "a");
		write(phoneRoot, "Music/b.mp3", "b");
		startMain(false);
		tapRow(list(R.id.pad_filelist), "Music");
		// Opening a folder lists only its direct children, so a.mp3, one level down in Rock, is
		// not shown.
		assertEquals(Arrays.asList("Rock", "b.mp3"), names(R.id.pad_filelist));
		tapRow(list(R.id.pad_filelist), "Rock");
		assertEquals(Arrays.asList("a.mp3"), names(R.id.pad_filelist));
		click(R.id.btn_Up);
		assertEquals(new File(phoneRoot, "Music").getPath(), Env.PadCurrentPath);
		assertEquals(Arrays.asList("Rock", "b.mp3"), names(R.id.pad_filelist));
		// Back from Music climbs one level to the root, just as btn_Up climbed from Rock to Music.
		back();
		assertEquals(Env.Pad_RootPath, Env.PadCurrentPath);
		assertEquals(Arrays.asList("Music"), names(R.id.pad_filelist));
		tapRow(list(R.id.pad_filelist), "Music");
		// Waits for Music to finish loading, so Home is tried from a loaded subfolder and not
		// during a load.
		names(R.id.pad_filelist);
		click(R.id.btn_Home);
		assertEquals(Env.Pad_RootPath, Env.PadCurrentPath);
		assertEquals(Arrays.asList("Music"), names(R.id.pad_filelist));
	}

	@Test
	public void browsesTheDevicesFolders() throws Exception {
		write(deviceRoot, "photos/2024/x.jpg", "x");
		write(deviceRoot, "photos/y.jpg", "y");
		write(deviceRoot, "readme.txt", "r");
		startMain(true);
		click(R.id.btn_wifi);
		assertTrue(main.findViewById(R.id.wifi_filelist).isShown());
		assertEquals(Arrays.asList("photos", "readme.txt"), names(R.id.wifi_filelist));
		tapRow(list(R.id.wifi_filelist), "photos");
		assertEquals(Arrays.asList("2024", "y.jpg"), names(R.id.wifi_filelist));
		tapRow(list(R.id.wifi_filelist), "2024");
		// Device paths are slash-rooted strings, unlike the phone's File paths.
		assertEquals("/photos/2024", Env.WiFiCurrentPath);
		assertEquals(Arrays.asList("x.jpg"), names(R.id.wifi_filelist));
		click(R.id.btn_Up);
		assertEquals("/photos", Env.WiFiCurrentPath);
		back();
		assertEquals("/", Env.WiFiCurrentPath);
		assertEquals(Arrays.asList("photos", "readme.txt"), names(R.id.wifi_filelist));
		tapRow(list(R.id.wifi_filelist), "photos");
		names(R.id.wifi_filelist);
		click(R.id.btn_Home);
		assertEquals("/", Env.WiFiCurrentPath);
		// The device was asked for the nested folder by a query that names its path without the
		// leading slash.
		assertTrue(device.requests().contains("/cgi-bin/dir.cgi?photos/2024"));
	}

	@Test
	public void quickTapsOnTheDeviceTabToggleDebug() {
		startMain(false);
		// Taps one time fewer than debug_backdoor_count, starting from debug false and a click
		// count of 0, and still expects debug on.
		for (int i = 0; i < Env.debug_backdoor_count - 1; i++)
			click(R.id.btn_device);
		assertTrue(Env.debug);
		assertEquals("Debug Mode = true", ShadowToast.getTextOfLatestToast());
	}
}
