/*
 * Opens files from both lists and checks where each kind goes. Photos go to the swipe viewer, or
 * to the player when def_photofling is off, and music goes to the in-app player. Video and other
 * files go to a system chooser with a content, HTTP or file URI. It also drives the photo viewer
 * through swipes, the next and previous buttons and the slideshow. Robolectric steps view
 * animations on its own timing, so frames draws the decor view in 16 ms steps; tap and the waits
 * call it after each action so animations advance only by drawing.
 */
package com.wellarel.wifidas.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Opening a phone file and a device file, and the swipe photo viewer. */
public class MediaTest extends AppTest {

	/**
	 * Writes a real PNG of that size in one color, so the viewer has an image it can decode.
	 */
	static void png(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF336699);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Robolectric's media player is told what it can play: 60 seconds of it. */
	static void playable(String source) {
		// MediaInfo takes a duration of 60000 ms and a preparation delay of 0, so the source
		// becomes playable at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/**
	 * Draws the screen frame by frame for that long, as the phone's renderer would. Robolectric
	 * steps view animations itself, and may start one before any draw and clear it when it ends,
	 * so View.onAnimationEnd never comes; here drawing alone runs them, as on a phone.
	 */
	static void frames(Main main, int millis) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		View decor = main.getWindow().getDecorView();
		// Each step sets the drawing time to the current clock, marks animations started, draws,
		// then moves the looper on 16 ms; for 50 ms that gives four frames, at 0, 16, 32 and 48.
		for (int t = 0; t < millis; t += 16) {
			ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			markStarted(decor);
			decor.draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	private static void markStarted(View v) {
		// Cancels Robolectric's own runner for this view, so that only drawing advances the
		// animation.
		Object runner = ReflectionHelpers.getField(shadowOf(v), "animationRunner");
		if (runner != null) {
			ReflectionHelpers.callInstanceMethod(runner, "cancel");
			ReflectionHelpers.setField(shadowOf(v), "animationRunner", null);
		}
		// View.onAnimationStart is protected, so it is called by reflection, and only for
		// animations that have not ended.
		if (v.getAnimation() != null && !v.getAnimation().hasEnded())
			ReflectionHelpers.callInstanceMethod(View.class, v, "onAnimationStart");
		// Recurses through the whole view tree, so animations on nested views are marked as well.
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				markStarted(((android.view.ViewGroup) v).getChildAt(i));
	}

	Fragment content() {
		// The fragment in the content container shows which viewer opened.
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	static int imageOf(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	Intent chooser() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, next.getAction());
		// The chooser wraps the real view intent in EXTRA_INTENT, and the tests check that
		// intent's data and type.
		return next.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void opensPhoneFilesByKind() throws Exception {
		png(new File(phoneRoot, "a.png"), 40, 30);
		write(phoneRoot, "song.mp3", "x");
		write(phoneRoot, "movie.mp4", "x");
		write(phoneRoot, "notes.txt", "x");
		playable(new File(phoneRoot, "song.mp3").getPath());
		startMain(false);
		tapRow(list(R.id.pad_filelist), "a.png");
		frames(main, 50);
		assertTrue(content() instanceof PhotoFling);
		assertEquals("a.png", shownName());
		// The photo viewer hides the left panel.
		assertEquals(View.GONE, main.findViewById(R.id.left).getVisibility());
		main.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(main.findViewById(R.id.pad_filelist).isShown());

		// With def_photofling off, the same photo opens in MultiMediaPlayer with the photo media
		// type.
		Env.def_photofling = false;
		tapRow(list(R.id.pad_filelist), "a.png");
		assertTrue(content() instanceof MultiMediaPlayer);
		assertEquals(com.wellarel.util.MediaUtil.mediaType_Photo, MultiMediaPlayer.mediaType);
		main.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);

		tapRow(list(R.id.pad_filelist), "song.mp3");
		assertTrue(content() instanceof MultiMediaPlayer);
		waitUntil("playing", () -> MultiMediaPlayer.player != null && MultiMediaPlayer.player.isPlaying());
		main.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);

		tapRow(list(R.id.pad_filelist), "movie.mp4");
		Intent view = chooser();
		// Phone files are offered through the app's content provider, by their path under the
		// external root.
		assertEquals("content://com.wellarel.wifidas.myprovider/external/movie.mp4", view.getData().toString());
		assertEquals("video/*", view.getType());
		tapRow(list(R.id.pad_filelist), "notes.txt");
		assertEquals("content://com.wellarel.wifidas.myprovider/external/notes.txt", chooser().getData().toString());
	}

	@Test
	public void opensDeviceFilesOverHttp() throws Exception {
		png(new File(deviceRoot, "a.png"), 40, 30);
		write(deviceRoot, "song.mp3", "x");
		write(deviceRoot, "my movie.mp4", "x");
		write(deviceRoot, "notes.txt", "device notes");
		// The media player shadow plays only registered sources, so this URL must match the one
		// the app plays from on Env.WiFi_IP.
		playable("http://127.0.0.1/.home/song.mp3");
		startMain(true);
		click(R.id.btn_wifi);
		names(R.id.wifi_filelist);

		tapRow(list(R.id.wifi_filelist), "a.png");
		frames(main, 50);
		assertTrue(content() instanceof PhotoFling);
		assertEquals("a.png", shownName());
		assertTrue(device.requests().contains("/.home/a.png"));
		main.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);

		tapRow(list(R.id.wifi_filelist), "song.mp3");
		waitUntil("playing", () -> MultiMediaPlayer.player != null && MultiMediaPlayer.player.isPlaying());
		assertEquals("song.mp3", shownName());
		main.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);

		tapRow(list(R.id.wifi_filelist), "my movie.mp4");
		Intent view = chooser();
		// The space in the file name is percent-encoded in the URL.
		assertEquals("http://127.0.0.1/.home/my%20movie.mp4", view.getData().toString());
		assertEquals("video/*", view.getType());

		tapRow(list(R.id.wifi_filelist), "notes.txt");
		// Other device files are first downloaded into CacheDirectory, under a name derived from
		// their path on the device, and then offered as file URIs.
		File cached = new File(Env.CacheDirectory, "_etc_ro_web_.home_notes.txt");
		// The download runs in the background, so the test waits for the chooser to start instead
		// of checking at once.
		waitUntil("downloaded and offered", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals("file://" + cached.getAbsolutePath(), chooser().getData().toString());
		assertEquals("device notes", new String(java.nio.file.Files.readAllBytes(cached.toPath()), "UTF-8"));
	}

	@Test
	public void swipesAndStepsThroughPhotos() throws Exception {
		png(new File(phoneRoot, "a.png"), 40, 30);
		png(new File(phoneRoot, "b.png"), 20, 10);
		png(new File(phoneRoot, "c.png"), 20, 10);
		startMain(false);
		tapRow(list(R.id.pad_filelist), "b.png");
		frames(main, 50);
		FlingView fling = (FlingView) main.findViewById(R.id.fling_view);
		// a photo larger than the view, of the view's own shape, is fitted to it
		assertEquals(fling.viewWidth, fling.reSizeImage(Bitmap.createBitmap(fling.viewWidth * 2, fling.viewHeight * 2, Bitmap.Config.ARGB_8888)).width());
		// from here frames come with the clock, as on a phone, not each time one is asked for
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		long t = SystemClock.uptimeMillis();
		// A 200-pixel drag to the right over 60 ms, starting on b.png, swipes back to a.png.
		fling.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 200, 0));
		fling.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 200, 200, 0));
		fling.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_MOVE, 300, 200, 0));
		fling.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, 300, 200, 0));
		// 600 ms of frames let the slide animation finish before the shown name is read.
		frames(main, 600);
		assertEquals("a.png", shownName());
		tap(R.id.media_next);
		assertEquals("b.png", shownName());
		tap(R.id.media_next);
		assertEquals("c.png", shownName());
		// Next on the last photo stays on c.png; the buttons do not wrap, unlike the slideshow.
		tap(R.id.media_next);
		assertEquals("c.png", shownName());
		tap(R.id.media_previous);
		assertEquals("b.png", shownName());

		// A one-second slideshow delay keeps the waits short.
		com.wellarel.manager.SettingsManager.setSlideShowDelayTime(1000);
		click(R.id.media_play);
		// The play button's tag reads pause while the slideshow runs.
		assertEquals("pause", main.findViewById(R.id.media_play).getTag());
		waitUntil("next slide", () -> {
			frames(main, 32);
			return shownName().equals("c.png");
		});
		// After c.png, the last photo, the slideshow wraps to a.png.
		waitUntil("wraps to the first", () -> {
			frames(main, 32);
			return shownName().equals("a.png");
		});
		click(R.id.media_play);
		// A second tap ends the slideshow and brings back the play icon.
		assertEquals(R.drawable.play, imageOf(main.findViewById(R.id.media_play)));
	}

	@Test
	public void theSlideshowStopsWhenPausedOrLeft() throws Exception {
		png(new File(phoneRoot, "a.png"), 40, 30);
		png(new File(phoneRoot, "b.png"), 20, 10);
		com.wellarel.manager.SettingsManager.setSlideShowDelayTime(1000);
		startMain(false);
		tapRow(list(R.id.pad_filelist), "a.png");
		frames(main, 50);
		View play = main.findViewById(R.id.media_play);
		play.performClick();
		// the next slide is on its way to the screen when pause is tapped
		Thread.sleep(1500);
		play.performClick();
		idle();
		// Pause must win over the slide already under way, so the tag returns to play.
		assertEquals("play", play.getTag());
		// Starts the slideshow again, then leaves the viewer with back while it is running.
		play.performClick();
		FlingView fling = (FlingView) main.findViewById(R.id.fling_view);
		main.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);
		tapRow(list(R.id.pad_filelist), "b.png");
		Thread.sleep(1500);
		idle();
		// After the delay has passed, the old FlingView must have no slide effect set, so a
		// running slideshow does not carry over to a viewer that was left.
		assertNull("no slide on the view that was left", fling.slideshowEffect);
	}

	/** Taps a button of the photo viewer, then lets its animation play. */
	void tap(int id) {
		// Checks that the button is visible before clicking it, so a hidden button is never
		// clicked unnoticed.
		assertTrue(main.findViewById(id).isShown());
		main.findViewById(id).performClick();
		frames(main, 600);
	}

}
