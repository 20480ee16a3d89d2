/*
 * Drives uploads and downloads through Main's buttons against the device folder, then checks the
 * files on both sides and the queues in Env: QueueList for pending and running items,
 * QueueList_Finish and QueueList_Fail for results. chooseUpload and chooseDownload stop at the
 * folder picker, so each test decides what Select or Cancel meets and may change device files
 * first. Transfers finish in the background, so tests wait on queue sizes or on
 * Env.transmissionThread before reading files or toasts.
 */
package com.wellarel.wifidas.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;
import com.wellarel.util.QueueListItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Upload, download and the transfer lists. */
public class TransferTest extends AppTest {

	/**
	 * A missing file throws instead of giving an empty string, which is why tests wait for the
	 * queue before calling this.
	 */
	private static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * Phone: song.mp3 holding hello and an Album folder; device: music/old and top.txt. Each name
	 * in files must be in the phone list, so callers write extra files before calling.
	 */
	private void chooseUpload(String... files) throws Exception {
		write(phoneRoot, "song.mp3", "hello");
		new File(phoneRoot, "Album").mkdir();
		new File(deviceRoot, "music/old").mkdirs();
		write(deviceRoot, "top.txt", "t");
		startMain(true);
		click(R.id.btn_Edit);
		for (String f : files)
			check(list(R.id.pad_filelist), f);
		click(R.id.btn_Upload);
	}

	@Test
	public void uploadsCheckedFilesToTheChosenDeviceFolder() throws Exception {
		chooseUpload("song.mp3");
		assertEquals("Choose a folder on the device to upload to",
				((TextView) main.findViewById(R.id.promptedMessage)).getText().toString());
		// Only folders are offered: top.txt is left out.
		assertEquals(Arrays.asList("music"), names(R.id.wifi_filelist));
		tapRow(list(R.id.wifi_filelist), "music");
		assertEquals(Arrays.asList("old"), names(R.id.wifi_filelist));
		tapRow(list(R.id.wifi_filelist), "old");
		names(R.id.wifi_filelist);
		// Going up from music/old sets the target to /music, so song.mp3 lands in music and not in
		// old.
		click(R.id.btn_SelectUP);
		assertEquals("/music", Env.UploadTarget);
		names(R.id.wifi_filelist);
		click(R.id.btn_Select);
		File uploaded = new File(deviceRoot, "music/song.mp3");
		// Type 1 and Status 1 are what a finished upload carries; a finished download has Type 0.
		waitUntil("uploaded", () -> Env.QueueList_Finish.size() == 1);
		assertEquals("hello", text(uploaded));
		QueueListItem item = Env.QueueList_Finish.get(0);
		assertEquals(1, item.Type);
		assertEquals(1, item.Status);
		waitUntil("toast", () -> "song.mp3 Upload Finish!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(main.findViewById(R.id.queuelist).isShown());
	}

	@Test
	public void cancellingTheTargetGoesBackToEditing() throws Exception {
		chooseUpload("song.mp3");
		names(R.id.wifi_filelist);
		click(R.id.btn_Cancel);
		assertTrue(Env.isEditMode);
		assertFalse(Env.isSelectMode);
		assertTrue(main.findViewById(R.id.pad_filelist).isShown());
		assertTrue(main.findViewById(R.id.btn_Upload).isShown());
	}

	@Test
	public void foldersCannotBeUploaded() throws Exception {
		// Album is a folder, so Upload shows this alert instead of the picker and select mode
		// stays off.
		chooseUpload("song.mp3", "Album");
		assertEquals("Folders cannot be uploaded. Select files only.", alertMessage());
		assertFalse(Env.isSelectMode);
	}

	@Test
	public void theRootOfAMultiPartitionDeviceIsNoUploadTarget() throws Exception {
		// With a second partition named, Select pressed at the picker's top level is refused and
		// neither queue gets an item.
		device.setSecondPartition("HDD2");
		chooseUpload("song.mp3");
		names(R.id.wifi_filelist);
		click(R.id.btn_Select);
		assertEquals("Choose a folder inside a partition, not the root.", alertMessage());
		assertTrue(Env.QueueList.isEmpty() && Env.QueueList_Finish.isEmpty());
	}

	/**
	 * Device: music/a.mp3 holding abc; phone: a Downloads folder. Ends with Downloads open in the
	 * phone picker, one Select away from queuing a.mp3, so a test can change the device file after
	 * it was listed.
	 */
	private void chooseDownload() throws Exception {
		write(deviceRoot, "music/a.mp3", "abc");
		new File(phoneRoot, "Downloads").mkdir();
		startMain(true);
		click(R.id.btn_wifi);
		names(R.id.wifi_filelist);
		tapRow(list(R.id.wifi_filelist), "music");
		names(R.id.wifi_filelist);
		click(R.id.btn_Edit);
		check(list(R.id.wifi_filelist), "a.mp3");
		click(R.id.btn_Download);
		assertEquals("Choose a folder on this phone to download to",
				((TextView) main.findViewById(R.id.promptedMessage)).getText().toString());
		assertEquals(Arrays.asList("Downloads"), names(R.id.pad_filelist));
		tapRow(list(R.id.pad_filelist), "Downloads");
		names(R.id.pad_filelist);
	}

	@Test
	public void downloadsCheckedFilesToTheChosenPhoneFolder() throws Exception {
		chooseDownload();
		click(R.id.btn_Select);
		waitUntil("downloaded", () -> Env.QueueList_Finish.size() == 1);
		assertEquals("abc", text(new File(phoneRoot, "Downloads/a.mp3")));
		assertEquals(0, Env.QueueList_Finish.get(0).Type);
	}

	@Test
	public void aDownloadOfAnotherSizeFails() throws Exception {
		chooseDownload();
		// Six bytes now, though the listing read in chooseDownload gave three: the download must
		// fail and leave no file in Downloads.
		write(deviceRoot, "music/a.mp3", "abcdef");
		click(R.id.btn_Select);
		waitUntil("failed", () -> Env.QueueList_Fail.size() == 1);
		assertFalse(new File(phoneRoot, "Downloads/a.mp3").exists());
		waitUntil("toast", () -> "a.mp3 Download Fail!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aDownloadTheDeviceNoLongerHasLeavesNoFile() throws Exception {
		chooseDownload();
		// Gone after being listed: the transfer must fail without leaving an a.mp3 behind.
		new File(deviceRoot, "music/a.mp3").delete();
		click(R.id.btn_Select);
		waitUntil("failed", () -> Env.QueueList_Fail.size() == 1);
		assertFalse(new File(phoneRoot, "Downloads/a.mp3").exists());
	}

	/**
	 * Calls the long-click listener directly with a freshly built row view, the position doubling
	 * as the id, then idles so getLatestAlertDialog returns the dialog it opens.
	 */
	private void longClick(ListView lv, int position) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(position, null, lv), position, position);
		idle();
	}

	@Test
	public void aCancelAfterTheBytesWentOutDoesNotStopTheNextItem() throws Exception {
		write(phoneRoot, "next.mp3", "next");
		// Written before chooseUpload so the phone list holds it when it is checked.
		chooseUpload("song.mp3", "next.mp3");
		tapRow(list(R.id.wifi_filelist), "music");
		names(R.id.wifi_filelist);
		click(R.id.btn_Select);
		QueueListItem running = Env.QueueList.get(0);
		// the upload then waits for the device's answer, and no copy loop sees the cancel
		waitUntil("bytes sent", () -> running.Progress >= running.Size);
		// The first option of the row's dialog cancels the first, running item; one item must stay
		// queued, and next.mp3 must still arrive with nothing failed.
		longClick((ListView) main.findViewById(R.id.QueueListContent), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(1, Env.QueueList.size());
		waitUntil("queue done", () -> Env.transmissionThread == null);
		assertTrue(Env.QueueList_Fail.isEmpty());
		assertEquals("next", text(new File(deviceRoot, "music/next.mp3")));
	}

	@Test
	public void theTransferListsShowAndDeleteItems() throws Exception {
		chooseDownload();
		write(deviceRoot, "music/a.mp3", "abcdef");
		click(R.id.btn_Select);
		waitUntil("failed", () -> Env.QueueList_Fail.size() == 1);
		// Added by hand beside the failed a.mp3; the blank second item stays after earlier.mp3 is
		// deleted, so the count shows only one row went.
		QueueListItem done = new QueueListItem();
		done.Name = "earlier.mp3";
		Env.QueueList_Finish.add(done);
		Env.QueueList_Finish.add(new QueueListItem());
		ListView lv = (ListView) main.findViewById(R.id.QueueListContent);
		TextView title = (TextView) main.findViewById(R.id.QueueListType);
		click(R.id.btn_Fail);
		assertEquals("Failed", title.getText().toString());
		assertEquals("a.mp3", ((QueueListItem) lv.getAdapter().getItem(0)).Name);
		click(R.id.btn_Finish);
		assertEquals("Finished", title.getText().toString());
		assertEquals(2, lv.getAdapter().getCount());
		longClick(lv, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(1, Env.QueueList_Finish.size());
		assertFalse(Env.QueueList_Finish.contains(done));
		click(R.id.btn_Fail);
		longClick(lv, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertTrue(Env.QueueList_Fail.isEmpty());
		click(R.id.btn_Transmission);
		assertEquals("Transferring", title.getText().toString());
		// the list refreshes while shown, rests while the screen is paused, and goes on after
		Object shown = lv.getAdapter();
		waitUntil("refreshing", () -> lv.getAdapter() != shown);
		controller.pause();
		Object paused = lv.getAdapter();
		// The adapter is compared by identity because each refresh installs a new one, as the
		// first wait shows; after 1200 ms of real time paused it must be unchanged.
		Thread.sleep(1200);
		idle();
		assertSame(paused, lv.getAdapter());
		controller.resume();
		Object resumed = lv.getAdapter();
		waitUntil("refreshing again", () -> lv.getAdapter() != resumed);
	}
}
