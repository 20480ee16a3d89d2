/*
 * Robolectric checks of the launch path: the splash screen must start Main within 200 ms of
 * main-looper time and then finish, and Main must open on the phone's root folder, listing Music
 * before song.mp3. start() records the splash image so each test can check the layout its screen
 * configuration selects.
 */
package com.wellarel.wifidas.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.fujitsu.wifihdd.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class StartTest extends AppTest {

	private int splashImage;

	private void start() throws Exception {
		write(phoneRoot, "song.mp3", "x");
		new java.io.File(phoneRoot, "Music").mkdirs();
		ActivityController<StartPage> splash = Robolectric.buildActivity(StartPage.class).setup();
		// If StartPage needs more looper time than this, getNextStartedActivity gives null and the
		// next assertion fails with a NullPointerException.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
		// Read from the splash before Main is built; the tests compare it with start_phone or
		// start_pad.
		splashImage = shadowOf(splash.get().findViewById(R.id.start_page_img).getBackground()).getCreatedFromResId();
		controller = Robolectric.buildActivity(Main.class, next).setup();
		main = controller.get();
		waitUntil("phone list", () -> Env.Pad_RootPath.equals(Env.PadCurrentPath));
		assertEquals(java.util.Arrays.asList("Music", "song.mp3"), names(R.id.pad_filelist));
		System.out.println("Main shows " + Env.PadCurrentPath + ": " + names(R.id.pad_filelist));
	}

	@Test
	public void phoneStartsOnTheDeviceTab() throws Exception {
		start();
		assertEquals(R.drawable.start_phone, splashImage);
		assertEquals(View.GONE, main.findViewById(R.id.content).getVisibility());
		assertTrue(main.findViewById(R.id.btn_device).isShown());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void tabletStartsWithListAndPreview() throws Exception {
		start();
		assertEquals(R.drawable.start_pad, splashImage);
		assertTrue(Env.ScreenSize > 8);
		assertEquals(View.VISIBLE, main.findViewById(R.id.content).getVisibility());
		assertTrue(main.findViewById(R.id.previewview).isShown());
	}
}
