/*
 * Puts music into the playlist through the file list's "Add to playlist" mode and plays it back.
 * add() lays out a folder and checks the wanted songs, and the checked files are written to
 * playlist.xml in Env.DataDirectory, which saved() reads back. Playback is observed through the
 * static PlayList.player and PlayList.PlayListIndex. One test goes through the device's HTTP
 * share, and the other tests use the phone's own files.
 */
package com.wellarel.wifidas.pad;

import static com.wellarel.wifidas.pad.MediaTest.imageOf;
import static com.wellarel.wifidas.pad.PlayerTest.mp3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.fujitsu.wifihdd.R;
import com.wellarel.util.MediaContent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Adding music to the playlist and playing it. */
public class PlaylistTest extends AppTest {

	/**
	 * Re-reads the file on each call, so it reflects the latest save.
	 */
	private String saved() throws Exception {
		return new String(Files.readAllBytes(new File(Env.DataDirectory, "playlist.xml").toPath()), "UTF-8");
	}

	/**
	 * Also creates a text file and a subfolder, so the equality check below proves the add mode
	 * lists only the music files.
	 */
	private void add(String... songs) throws Exception {
		for (String song : songs)
			mp3(new File(phoneRoot, "music/" + song), null);
		write(phoneRoot, "music/notes.txt", "n");
		new File(phoneRoot, "music/sub").mkdir();
		startMain(false);
		tapRow(list(R.id.pad_filelist), "music");
		names(R.id.pad_filelist);
		menu("Add to playlist");
		assertTrue(Env.isAddPlayListMode);
		assertEquals(Arrays.asList(songs), names(R.id.pad_filelist));
		for (String song : songs)
			check(list(R.id.pad_filelist), song);
		click(R.id.btn_PlayListAdd);
	}

	/**
	 * Waits until the adapter holds the expected number of rows, since the list may fill after the
	 * menu opens.
	 */
	private ListView openPlaylist(int count) {
		menu("Playlist");
		ListView rows = (ListView) main.findViewById(R.id.playlist_content);
		waitUntil("playlist", () -> rows.getAdapter().getCount() == count);
		return rows;
	}

	@Test
	public void addsCheckedMusicAndSavesThePlaylist() throws Exception {
		add("a.mp3", "b.mp3");
		assertEquals(2, Env.PlayList.size());
		// Each entry stores the full phone path and the file name.
		assertTrue(saved().contains(new File(phoneRoot, "music/a.mp3").getPath()));
		assertTrue(saved().contains("<Name>b.mp3</Name>"));
		assertEquals("Added to the playlist.", ShadowToast.getTextOfLatestToast());
		assertFalse(Env.isAddPlayListMode);
		assertTrue(main.findViewById(R.id.btn_Edit).isShown());
	}

	@Test
	public void aFolderWithoutMusicHasNothingToAdd() throws Exception {
		write(phoneRoot, "docs/notes.txt", "n");
		startMain(false);
		tapRow(list(R.id.pad_filelist), "docs");
		names(R.id.pad_filelist);
		menu("Add to playlist");
		names(R.id.pad_filelist);
		// A folder with no music shows this alert and hides the add button; the back button still
		// leaves the mode.
		assertEquals("There are no files here.", alertMessage());
		assertFalse(main.findViewById(R.id.btn_PlayListAdd).isShown());
		click(R.id.btn_PlayListBack);
		assertFalse(Env.isAddPlayListMode);
	}

	@Test
	public void playsDeviceMusicOverHttp() throws Exception {
		write(deviceRoot, "music/my song & more.mp3", "x");
		// The space and the & in the file name reach the HTTP URL percent-encoded as %20 and %26.
		MediaTest.playable("http://127.0.0.1/.home/music/my%20song%20%26%20more.mp3");
		startMain(true);
		click(R.id.btn_wifi);
		tapRow(list(R.id.wifi_filelist), "music");
		names(R.id.wifi_filelist);
		menu("Add to playlist");
		check(list(R.id.wifi_filelist), "my song & more.mp3");
		click(R.id.btn_PlayListAdd);
		// The saved path is the device-side path, with & written as &amp; in the XML.
		assertTrue(saved().contains("<Path>/etc_ro/web/.home/music/my song &amp; more.mp3</Path>"));
		openPlaylist(1);
		main.findViewById(R.id.playlist_play).performClick();
		playing(0);
	}

	/**
	 * Waits for both the expected index and a playing player.
	 */
	private void playing(int index) {
		waitUntil("playing " + index, () -> PlayList.PlayListIndex == index && PlayList.player != null && PlayList.player.isPlaying());
	}

	@Test
	public void playsStepsRepeatsAndDeletes() throws Exception {
		add("a.mp3", "b.mp3");
		ListView rows = openPlaylist(2);
		assertTrue(main.findViewById(R.id.music_playlist).isShown());
		main.findViewById(R.id.playlist_play).performClick();
		playing(0);
		// A second press on play pauses playback and switches the icon to play.
		main.findViewById(R.id.playlist_play).performClick();
		assertFalse(PlayList.player.isPlaying());
		assertEquals(R.drawable.play, imageOf(main.findViewById(R.id.playlist_play)));
		main.findViewById(R.id.playlist_next).performClick();
		playing(1);
		// Next from the last track wraps to 0, and previous from 0 wraps to 1.
		main.findViewById(R.id.playlist_next).performClick();
		playing(0);
		main.findViewById(R.id.playlist_previous).performClick();
		playing(1);

		// Each press cycles the repeat mode from all to single to random and back to all; in
		// single mode, next stays on track 1.
		main.findViewById(R.id.playlist_replay).performClick();
		assertEquals(R.drawable.playlist_single, imageOf(main.findViewById(R.id.playlist_replay)));
		main.findViewById(R.id.playlist_next).performClick();
		playing(1);
		main.findViewById(R.id.playlist_replay).performClick();
		assertEquals(R.drawable.playlist_random, imageOf(main.findViewById(R.id.playlist_replay)));
		main.findViewById(R.id.playlist_replay).performClick();
		assertEquals(R.drawable.playlist_all, imageOf(main.findViewById(R.id.playlist_replay)));

		row(rows, "a.mp3").findViewById(R.id.List_Del).performClick();
		// The row's delete button asks for confirmation first; after OK the list and playlist.xml
		// both drop a.mp3.
		press(OK);
		assertEquals(1, Env.PlayList.size());
		assertEquals("b.mp3", ((MediaContent) Env.PlayList.get(0)).Name);
		assertFalse(saved().contains("a.mp3"));
	}

	@Test
	public void aTrackThatEndsIsFollowedByTheNextOneAfterAPrevious() throws Exception {
		add("a.mp3", "b.mp3", "c.mp3");
		openPlaylist(3);
		main.findViewById(R.id.playlist_play).performClick();
		playing(0);
		// Previous from 0 wraps to the last track, 2; when that track completes, playback wraps
		// forward to 0.
		main.findViewById(R.id.playlist_previous).performClick();
		playing(2);
		shadowOf(PlayList.player).invokeCompletionListener();
		playing(0);
	}

	@Test
	public void tracksThatCannotPlayAreNotTriedForever() throws Exception {
		add("a.mp3", "b.mp3");
		// The files are deleted after being added, so every entry fails to load. Playing must stop
		// with the loading dialog closed, the play icon shown and no player left.
		new File(phoneRoot, "music/a.mp3").delete();
		new File(phoneRoot, "music/b.mp3").delete();
		openPlaylist(2);
		main.findViewById(R.id.playlist_play).performClick();
		waitUntil("given up", () -> Dialogs.loadingDone());
		assertEquals(R.drawable.play, imageOf(main.findViewById(R.id.playlist_play)));
		assertNull(PlayList.player);
	}
}
