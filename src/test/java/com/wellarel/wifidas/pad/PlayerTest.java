/*
 * Plays generated MP3 and PNG files from the phone's file tree through the media player fragment,
 * and checks what that fragment shows and does. mp3() builds a small audio file, can tag it with
 * artwork through jaudiotagger, and registers its path with MediaTest so the shadowed media player
 * will prepare it. The music tests tap rows in the file list, then wait on the static
 * MultiMediaPlayer.player, the fragment's buttonLocker and the shown name before each further
 * click. The photo tests pause the Choreographer and step frames by hand, so transitions and image
 * matrices change only when a wait loop advances them. Env.def_photofling is cleared before each
 * test.
 */
package com.wellarel.wifidas.pad;

import static com.wellarel.wifidas.pad.MediaTest.frames;
import static com.wellarel.wifidas.pad.MediaTest.imageOf;
import static com.wellarel.wifidas.pad.MediaTest.playable;
import static com.wellarel.wifidas.pad.MediaTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The media player, for music and for photos. */
public class PlayerTest extends AppTest {

	/** An MP3 of silent frames, with that picture in its tag when one is given. */
	static File mp3(File f, File picture) throws Exception {
		// The file is twenty copies of one 417-byte frame, 8340 bytes in all.
		byte[] frame = new byte[417];
		// Only the first four bytes of the frame are set; the rest stay zero.
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0x64;
		// Creates folders such as album/ so nested paths can be written.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		for (int i = 0; i < 20; i++)
			out.write(frame);
		out.close();
		// Without a picture the track has no tag artwork, so the player must find a cover
		// elsewhere.
		if (picture != null) {
			AudioFile audio = AudioFileIO.read(f);
			Tag tag = audio.getTagOrCreateAndSetDefault();
			Artwork art = ArtworkFactory.getNew();
			art.setBinaryData(Files.readAllBytes(picture.toPath()));
			art.setMimeType("image/png");
			art.setPictureType(3);
			tag.setField(art);
			// Writes the new tag back into the same file.
			audio.commit();
		}
		// Lets the shadowed media player accept this path; the file is complete by this point.
		playable(f.getPath());
		return f;
	}

	/**
	 * Each test image has its own width, so the bitmap width tells which picture is shown. The
	 * cast fails unless the view holds a BitmapDrawable, which is why openPhotos checks the
	 * drawable type first.
	 */
	private int imageWidth() {
		ImageView image = (ImageView) main.findViewById(R.id.media_image);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	/**
	 * The fragment currently in R.id.content, cast to the player.
	 */
	private MultiMediaPlayer player() {
		return (MultiMediaPlayer) main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/**
	 * Waits for the track to be playing, for the buttons to be unlocked and for the name to be
	 * shown, so the next click lands on a settled track.
	 */
	private void playing(String name) {
		waitUntil("playing " + name, () -> MultiMediaPlayer.player != null && MultiMediaPlayer.player.isPlaying()
				&& !player().buttonLocker && shownName().equals(name));
	}

	@Before
	public void photosInThePlayer() {
		Env.def_photofling = false;
	}

	@Test
	public void playsMusicWithItsCoverArt() throws Exception {
		File art = tmp.newFile("art.png");
		png(art, 12, 8);
		// The files are created out of order; the listing sorts them as one, three, two.
		mp3(new File(phoneRoot, "album/one.mp3"), art);
		mp3(new File(phoneRoot, "album/three.mp3"), null);
		mp3(new File(phoneRoot, "album/two.mp3"), null);
		// This is PNG data under a .jpg name, 30 wide. It is the folder cover used by tracks that
		// carry no tag artwork.
		png(new File(phoneRoot, "album/Cover.jpg"), 30, 20);
		mp3(new File(phoneRoot, "single/alone.mp3"), null);
		startMain(true);
		click(R.id.btn_wifi);
		click(R.id.btn_device);
		tapRow(list(R.id.pad_filelist), "album");
		names(R.id.pad_filelist);
		tapRow(list(R.id.pad_filelist), "one.mp3");
		playing("one.mp3");
		// The width is 12, not 30, so the tag artwork takes precedence over the folder cover.
		assertEquals("tag artwork", 12, imageWidth());
		assertEquals(R.drawable.pause, imageOf(main.findViewById(R.id.media_play)));

		click(R.id.media_play);
		assertFalse(MultiMediaPlayer.player.isPlaying());
		assertEquals(R.drawable.play, imageOf(main.findViewById(R.id.media_play)));
		click(R.id.media_play);
		assertTrue(MultiMediaPlayer.player.isPlaying());

		// Next follows the listing order, one to three to two, then wraps back to one; previous
		// from one wraps back to two.
		click(R.id.media_next);
		playing("three.mp3");
		assertEquals("the folder's cover.jpg", 30, imageWidth());
		click(R.id.media_next);
		playing("two.mp3");
		click(R.id.media_next);
		playing("one.mp3");
		click(R.id.media_previous);
		playing("two.mp3");

		SeekBar seek = (SeekBar) main.findViewById(R.id.media_seekBar);
		// Calls the listener directly with fromUser true; 30000 ms shows as 00:30.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
		assertEquals("00:30", ((TextView) main.findViewById(R.id.media_currentTime)).getText().toString());
		waitUntil("seeked", () -> MultiMediaPlayer.player.getCurrentPosition() >= 30000);

		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// The first press mutes the music stream to 0, and the second restores the earlier level
		// of 7.
		click(R.id.media_volume);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.volume_off, imageOf(main.findViewById(R.id.media_volume)));
		click(R.id.media_volume);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.volume, imageOf(main.findViewById(R.id.media_volume)));

		// Back leaves the player, and Up returns to the parent folder.
		main.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);
		click(R.id.btn_Up);
		names(R.id.pad_filelist);
		tapRow(list(R.id.pad_filelist), "single");
		names(R.id.pad_filelist);
		tapRow(list(R.id.pad_filelist), "alone.mp3");
		playing("alone.mp3");
		// single/ has neither tag artwork nor a cover file, so the default image, 96 wide, is
		// shown.
		assertEquals("the default cover", 96, imageWidth());
	}

	/**
	 * Creates three photos 40, 20 and 10 wide, which sort as a, b, c, and opens the first one.
	 */
	private void openPhotos() throws Exception {
		png(new File(phoneRoot, "a.png"), 40, 30);
		png(new File(phoneRoot, "b.png"), 20, 10);
		png(new File(phoneRoot, "c.png"), 10, 5);
		startMain(false);
		tapRow(list(R.id.pad_filelist), "a.png");
		// Paused, the Choreographer draws only when frames() steps it, 32 frames per poll here.
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		waitUntil("first photo", () -> {
			frames(main, 32);
			return ((ImageView) main.findViewById(R.id.media_image)).getDrawable() instanceof BitmapDrawable && imageWidth() == 40;
		});
	}

	/**
	 * Steps frames until the shown bitmap has the given width.
	 */
	private void photo(int width) {
		waitUntil("photo " + width, () -> {
			frames(main, 32);
			return imageWidth() == width;
		});
	}

	@Test
	public void stepsThroughPhotosAndShowsThemInTurn() throws Exception {
		openPhotos();
		main.findViewById(R.id.media_next).performClick();
		photo(20);
		assertEquals("b.png", shownName());
		main.findViewById(R.id.media_previous).performClick();
		photo(40);
		// Previous from the first photo wraps to the last one, c.png, which is 10 wide.
		main.findViewById(R.id.media_previous).performClick();
		photo(10);
		assertEquals("c.png", shownName());

		// With a 1000 ms delay the slideshow advances from c to a (40), then to b (20), wrapping
		// as next does.
		com.wellarel.manager.SettingsManager.setSlideShowDelayTime(1000);
		main.findViewById(R.id.media_play).performClick();
		// The play button records its state in its tag, "pause" while the slideshow runs.
		assertEquals("pause", main.findViewById(R.id.media_play).getTag());
		photo(40);
		photo(20);
		main.findViewById(R.id.media_play).performClick();
		assertEquals("play", main.findViewById(R.id.media_play).getTag());
	}

	private static float[] matrix(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values;
	}

	/**
	 * Sends one event at y 200, timed "at" ms after now.
	 */
	private static void touch(View v, int action, float x, long at) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + at, action, x, 200, 0));
	}

	/**
	 * Moves from x 300 to 50 over 40 ms, 250 px to the left.
	 */
	private static void swipeLeft(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 300, 0);
		touch(v, MotionEvent.ACTION_MOVE, 150, 20);
		touch(v, MotionEvent.ACTION_UP, 50, 40);
	}

	@Test
	public void dragsZoomsAndSwipesAPhoto() throws Exception {
		openPhotos();
		ImageView image = (ImageView) main.findViewById(R.id.media_image);
		// The fitted photo is centred, so it starts with a positive horizontal offset.
		float left = matrix(image)[Matrix.MTRANS_X];
		assertTrue(left > 0);
		// unzoomed, the photo follows the finger sideways
		touch(image, MotionEvent.ACTION_DOWN, 100, 0);
		touch(image, MotionEvent.ACTION_MOVE, 130, 20);
		// A 30 px finger move shifts the translation by 30, within 0.5.
		assertEquals(left + 30, matrix(image)[Matrix.MTRANS_X], 0.5);
		touch(image, MotionEvent.ACTION_UP, 130, 40);
		// a double tap zooms in 4x; zoomed, a swipe pans and keeps the photo
		for (int i = 0; i < 2; i++) {
			touch(image, MotionEvent.ACTION_DOWN, 100, 0);
			touch(image, MotionEvent.ACTION_UP, 100, 10);
		}
		// Two quick taps make a double tap; this waits until the scale reaches 4.
		waitUntil("zoomed", () -> {
			frames(main, 32);
			return matrix(image)[Matrix.MSCALE_X] == 4;
		});
		swipeLeft(image);
		// Zoomed in, the swipe pans the photo, so the same 40-wide photo stays shown.
		assertEquals(40, imageWidth());
		// the next photo comes fitted, and a swipe moves on from it
		main.findViewById(R.id.media_next).performClick();
		photo(20);
		swipeLeft(image);
		// The new photo is fitted again, so this time the swipe moves on to c.png, 10 wide.
		assertEquals(10, imageWidth());
	}

	@Test
	public void leavingWhileATrackLoadsLeavesNothingPlaying() throws Exception {
		mp3(new File(phoneRoot, "one.mp3"), null);
		startMain(false);
		CountDownLatch creating = new CountDownLatch(1), left = new CountDownLatch(1);
		// the track's player is made once the screen has been left
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			creating.countDown();
			// Loops because an interrupt ends await() early while the latch is still closed.
			while (left.getCount() > 0)
				try {
					left.await();
				} catch (InterruptedException cancelled) {
				}
		});
		try {
			tapRow(list(R.id.pad_filelist), "one.mp3");
			// Makes sure creation has started before Back is pressed.
			assertTrue(creating.await(20, TimeUnit.SECONDS));
			main.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);
		} finally {
			// Releases the blocked thread and removes the listener even if an assertion fails, so
			// nothing hangs or carries into other tests.
			left.countDown();
			ShadowMediaPlayer.setCreateListener(null);
		}
		waitUntil("loading closed", () -> Dialogs.loadingDone());
		// Waits briefly for the creating thread to finish, then runs any work it posted to the
		// main looper.
		Thread.sleep(300);
		idle();
		// Passes whether no player was kept or one was kept but stopped.
		assertTrue(MultiMediaPlayer.player == null || !MultiMediaPlayer.player.isPlaying());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void goesFullScreenOnATablet() throws Exception {
		openPhotos();
		click(R.id.media_fullscreen);
		assertTrue(main.isFullScreen());
		assertEquals(android.view.View.GONE, main.findViewById(R.id.top).getVisibility());
		click(R.id.media_fullscreen);
		assertFalse(main.isFullScreen());
		assertTrue(main.findViewById(R.id.top).isShown());
	}
}
