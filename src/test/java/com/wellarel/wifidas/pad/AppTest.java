package com.wellarel.wifidas.pad;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.fujitsu.wifihdd.R;
import com.wellarel.manager.WifiDasConnectionManager;
import com.wellarel.stub.DeviceStandIn;
import com.wellarel.util.MediaContent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app in Robolectric against the device stand-in on Env.WiFi_IP (the surefire setting
 * points it at 127.0.0.1). Each test starts with the app's shared state as a fresh process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected DeviceStandIn device;
	protected File deviceRoot, phoneRoot;
	protected ActivityController<Main> controller;
	protected Main main;

	@Before
	public void startDevice() throws Exception {
		deviceRoot = tmp.newFolder("device");
		device = DeviceStandIn.start(deviceRoot, Env.WiFi_IP);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		phoneRoot = new File(Env.Pad_RootPath);
		// the app's process-wide state, as a new process starts with it
		Env.reset();
		Env.isAddPlayListMode = false;
		Env.SaveMediaSource = 0;
		Env.PlayList.clear();
		Env.debug = false;
		Env.debug_backdoor_click = 0;
		Env.needCheckConnection = true;
		Env.needScanAP = true;
		Env.AutoScanAP = true;
		Env.transmissionThread = null;
		Env.def_photofling = true;
		Env.def_resetdefault = false;
		Env.def_poweroff = false;
		PlayList.player = null;
		PlayList.PlayListIndex = 0;
		MultiMediaPlayer.player = null;
		WifiDasConnectionManager.instance().resetNotify();
		WifiDasConnectionManager.instance().fireDisconnected();
		WifiDasConnectionManager.instance().resetNotify();
	}

	@After
	public void stopAll() {
		if (controller != null)
			controller.pause().stop().destroy();
		try {
			device.stop();
		} catch (IllegalStateException alreadyStopped) {
		}
	}

	/** Main as the launcher's StartPage opens it, once the device's connection is seen. */
	protected Main startMain(boolean waitForConnection) {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		if (waitForConnection)
			waitUntil("connected", () -> WifiDasConnectionManager.instance().isConnect());
		waitUntil("phone list", () -> Env.PadCurrentPath.equals(Env.Pad_RootPath));
		idle();
		return main;
	}

	protected static android.net.wifi.WifiManager wifi() {
		return (android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Taps a button the user can see. */
	protected void click(int id) {
		View v = main.findViewById(id);
		assertTrue("shown: " + main.getResources().getResourceEntryName(id), v != null && v.isShown());
		v.performClick();
		idle();
	}

	/** The file name the player or photo viewer shows. */
	protected String shownName() {
		return ((android.widget.TextView) main.findViewById(R.id.media_fileName)).getText().toString();
	}

	protected ListView list(int container) {
		return (ListView) main.findViewById(container).findViewById(R.id.ListContent);
	}

	/** Names in a file list once its loading has finished. */
	protected List<String> names(int container) {
		waitUntil("list loaded", () -> Dialogs.loadingDone());
		List<String> names = new ArrayList<String>();
		for (MediaContent m : ((ListAdapter) list(container).getAdapter()).getMediaList())
			names.add(m.Name);
		return names;
	}

	/** Taps the row of that name, once the list holds it. */
	protected void tapRow(ListView lv, String name) {
		int[] position = { -1 };
		waitUntil("row " + name, () -> {
			ListAdapter adapter = (ListAdapter) lv.getAdapter();
			for (int i = 0; Dialogs.loadingDone() && i < adapter.getCount(); i++)
				if (adapter.getItem(i).Name.equals(name))
					position[0] = i;
			return position[0] >= 0;
		});
		lv.performItemClick(lv.getAdapter().getView(position[0], null, lv), position[0], position[0]);
		idle();
	}

	/** The row of that name once the list shows it. */
	protected View row(ListView lv, String name) {
		View[] found = new View[1];
		waitUntil("row " + name, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			for (int i = 0; i < lv.getChildCount(); i++) {
				View row = lv.getChildAt(i);
				if (name.equals(((android.widget.TextView) row.findViewById(R.id.List_Text)).getText().toString()))
					found[0] = row;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Ticks the row's check box. */
	protected void check(ListView lv, String name) {
		row(lv, name).findViewById(R.id.List_Check).performClick();
		idle();
	}

	/** The text field of the input dialog in front, filled in, then OK. */
	protected static void type(String text) {
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) shadowOf(d).getView()).setText(text);
		press(OK);
	}

	/** The quick-action menu's items, as btn_Menu shows them. */
	protected List<android.widget.TextView> menuItems() {
		click(R.id.btn_Menu);
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		android.view.ViewGroup items = (android.view.ViewGroup) popup.getContentView();
		List<android.widget.TextView> list = new ArrayList<android.widget.TextView>();
		for (int i = 0; i < items.getChildCount(); i++)
			list.add((android.widget.TextView) items.getChildAt(i));
		return list;
	}

	/** Taps that item of the quick-action menu. */
	protected void menu(String title) {
		for (android.widget.TextView item : menuItems()) {
			if (item.getText().toString().equals(title)) {
				item.performClick();
				idle();
				return;
			}
		}
		fail("no menu item " + title);
	}

	protected static String alertMessage() {
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? "" : shadowOf(d).getMessage().toString();
	}

	protected static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** The dialog in front, pressing one of its buttons. */
	protected static void press(int which) {
		Dialog d = ShadowDialog.getLatestDialog();
		((android.app.AlertDialog) d).getButton(which).performClick();
		idle();
	}

	protected static final int OK = DialogInterface.BUTTON_POSITIVE;

	static class Dialogs {
		static boolean loadingDone() {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof com.wellarel.dialog.LoadingDialog) || !d.isShowing();
		}
	}
}
