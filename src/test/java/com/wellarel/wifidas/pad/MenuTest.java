/*
 * Drives the main activity through its popup menu under Robolectric. The tests check the item
 * titles, that the menu key opens and closes the popup, and that About shows the name and version
 * text. They also check that Exit deletes cached files, finishes the activity and asks the runtime
 * to exit. Each test starts the activity with startMain(false) before using the menu() helper.
 */
package com.wellarel.wifidas.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** About, the quick-action menu and exit. */
public class MenuTest extends AppTest {

	@Test
	public void theMenuListsItsItemsAndTheMenuKeyTogglesIt() {
		startMain(false);
		List<String> titles = new ArrayList<String>();
		for (TextView item : menuItems())
			titles.add(item.getText().toString());
		// The titles must match this exact order, so adding or moving a menu item fails here.
		assertEquals(Arrays.asList("About", "Transfer", "Settings", "Add to playlist", "Playlist", "Exit"), titles);
		// The popup opened by menuItems() is still showing, so it is dismissed first; the next key
		// press can then be checked as an opening rather than a closing.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.dismiss();
		// The first MENU key-up shows a new popup, and the second one hides that same popup.
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		PopupWindow byKey = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(byKey.isShowing());
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertFalse(byKey.isShowing());
		// Transfer swaps the content for the queue list in its transferring mode.
		menu("Transfer");
		assertTrue(main.findViewById(R.id.queuelist).isShown());
		assertEquals("Transferring", ((TextView) main.findViewById(R.id.QueueListType)).getText().toString());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		startMain(false);
		menu("About");
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof AboutFragment);
		assertEquals("WiFi HDD\nversion: 1.0\nCode: 1", ((TextView) main.findViewById(R.id.about_title)).getText().toString());
		assertTrue(main.findViewById(R.id.about_title).isShown());
	}

	/**
	 * The security manager below throws this when exit is requested, so the exit call unwinds back
	 * to the test instead of ending the test JVM.
	 */
	static class ExitCalled extends SecurityException {
	}

	@Test
	public void exitDeletesTheCacheAndEndsTheProcess() throws Exception {
		startMain(false);
		File cached = write(Env.CacheDirectory, "cover.jpg", "c");
		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything, so the only check that can interfere is the exit
		// check.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitCalled();
			}
		});
		try {
			menu("Exit");
			// Reached only if choosing Exit returns without ever requesting an exit.
			fail("the process goes on");
		} catch (ExitCalled expected) {
		} finally {
			// Restored even when the test fails, so later tests do not run under this manager.
			System.setSecurityManager(before);
		}
		// The exception stops whatever follows the exit call, so these checks pass only if the
		// file was deleted and the activity finished before exit was requested.
		assertFalse(cached.exists());
		assertTrue(main.isFinishing());
	}
}
