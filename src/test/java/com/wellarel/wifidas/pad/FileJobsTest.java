/*
 * Runs edit mode on both lists: ticking rows, select-all, and the create, delete and rename
 * buttons. It checks the files on disk under phoneRoot or deviceRoot as well as the shown lists
 * and Env's checked lists. phoneEdit and deviceEdit write fixed entries, open the right list and
 * enter edit mode, waiting for each load, so every test starts from a loaded list in edit mode.
 * Refusals are checked through the text of the alert the app shows.
 */
package com.wellarel.wifidas.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fujitsu.wifihdd.R;
import com.wellarel.util.MediaContent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Selecting, new folder, delete and rename, on the phone and on the device. */
public class FileJobsTest extends AppTest {

	/**
	 * Overloads the inherited names(int) for Env's checked lists, which hold MediaContent entries.
	 */
	private static List<String> names(List<MediaContent> list) {
		List<String> names = new ArrayList<String>();
		for (MediaContent m : list)
			names.add(m.Name);
		return names;
	}

	private void phoneEdit() throws Exception {
		write(phoneRoot, "a.txt", "a");
		write(phoneRoot, "b.txt", "b");
		// With a.txt and b.txt, the phone root holds three entries, the count
		// aBlankFolderNameIsRefused expects.
		new File(phoneRoot, "D").mkdir();
		startMain(false);
		click(R.id.btn_Edit);
		names(R.id.pad_filelist);
	}

	private void deviceEdit() throws Exception {
		write(deviceRoot, "a.txt", "a");
		write(deviceRoot, "photos/p.jpg", "p");
		startMain(true);
		click(R.id.btn_wifi);
		// Each names call waits out the loading dialog, because switching to the device tab and
		// entering edit mode both reload the list.
		names(R.id.wifi_filelist);
		click(R.id.btn_Edit);
		names(R.id.wifi_filelist);
	}

	/** Some fifteen files in a folder, more than the list shows at once. */
	private static void fill(File dir) throws Exception {
		// Thirteen files; with the helpers' own entries this gives fifteen rows on the device and
		// sixteen on the phone.
		for (int i = 1; i <= 13; i++)
			write(dir, String.format("f%02d.txt", i), "f");
	}

	/** Scrolls the list to its end and back, as the user does, so its rows are shown anew. */
	private static void scrollDownAndBack(android.widget.ListView lv) {
		// Selecting the last row and then the first makes the list rebind its row views, so a
		// later check reads a freshly bound row.
		lv.setSelection(lv.getCount() - 1);
		idle();
		lv.setSelection(0);
		idle();
	}

	@Test
	public void selectsPhoneFilesOneByOneOrAll() throws Exception {
		fill(phoneRoot);
		phoneEdit();
		assertTrue(main.findViewById(R.id.btn_Delete).isShown());
		assertEquals(View.VISIBLE, row(list(R.id.pad_filelist), "a.txt").findViewById(R.id.List_Check).getVisibility());
		check(list(R.id.pad_filelist), "b.txt");
		// Ticking one box puts exactly that entry in PadCheckedList.
		assertEquals(Arrays.asList("b.txt"), names(Env.PadCheckedList));
		click(R.id.btn_SelectAll);
		names(R.id.pad_filelist);
		assertTrue(names(Env.PadCheckedList).containsAll(Arrays.asList("a.txt", "b.txt")));
		// Select-all takes only files, so folder D stays out.
		assertFalse(names(Env.PadCheckedList).contains("D"));
		check(list(R.id.pad_filelist), "a.txt");
		scrollDownAndBack(list(R.id.pad_filelist));
		// An untick after select-all must remove the entry and stay unticked once the row is
		// rebound by scrolling.
		assertFalse(names(Env.PadCheckedList).contains("a.txt"));
		assertFalse(((android.widget.CheckBox) row(list(R.id.pad_filelist), "a.txt").findViewById(R.id.List_Check)).isChecked());
		click(R.id.btn_Back);
		assertFalse(Env.isEditMode);
		assertTrue(main.findViewById(R.id.btn_Edit).isShown());
	}

	@Test
	public void selectsDeviceFiles() throws Exception {
		fill(deviceRoot);
		deviceEdit();
		check(list(R.id.wifi_filelist), "a.txt");
		assertEquals(Arrays.asList("a.txt"), names(Env.WiFiCheckedList));
		assertTrue(main.findViewById(R.id.btn_Download).isShown());
		click(R.id.btn_SelectAll);
		names(R.id.wifi_filelist);
		// Select-all counts the thirteen fill files plus a.txt, which is 14, and leaves the photos
		// folder out.
		assertEquals(14, Env.WiFiCheckedList.size());
		assertFalse(names(Env.WiFiCheckedList).contains("photos"));
		check(list(R.id.wifi_filelist), "a.txt");
		scrollDownAndBack(list(R.id.wifi_filelist));
		assertFalse(names(Env.WiFiCheckedList).contains("a.txt"));
	}

	@Test
	public void theRootOfAMultiPartitionDeviceCannotBeEdited() throws Exception {
		// With a second partition, edit mode is refused at the device root and allowed only after
		// HDD1 is opened.
		device.setSecondPartition("HDD2");
		write(deviceRoot, "HDD1/a.txt", "a");
		startMain(true);
		click(R.id.btn_wifi);
		names(R.id.wifi_filelist);
		click(R.id.btn_Edit);
		assertEquals("Choose a folder inside a partition, not the root.", alertMessage());
		assertFalse(Env.isEditMode);
		tapRow(list(R.id.wifi_filelist), "HDD1");
		names(R.id.wifi_filelist);
		click(R.id.btn_Edit);
		assertTrue(Env.isEditMode);
	}

	@Test
	public void makesANewFolderOnThePhone() throws Exception {
		phoneEdit();
		click(R.id.btn_Create);
		type("New");
		assertTrue(new File(phoneRoot, "New").isDirectory());
		assertTrue(names(R.id.pad_filelist).contains("New"));
		// A successful create also leaves edit mode.
		assertFalse(Env.isEditMode);
	}

	@Test
	public void makesANewFolderOnTheDevice() throws Exception {
		deviceEdit();
		click(R.id.btn_Back);
		tapRow(list(R.id.wifi_filelist), "photos");
		names(R.id.wifi_filelist);
		click(R.id.btn_Edit);
		click(R.id.btn_Create);
		type("Trip 1");
		assertTrue(new File(deviceRoot, "photos/Trip 1").isDirectory());
		assertTrue(names(R.id.wifi_filelist).contains("Trip 1"));
	}

	@Test
	public void aBlankFolderNameIsRefused() throws Exception {
		phoneEdit();
		click(R.id.btn_Create);
		// A blank name gets the permission message and creates nothing, so the root still holds
		// a.txt, b.txt and D.
		type("  ");
		assertEquals("Permission denied.", alertMessage());
		assertEquals(3, phoneRoot.list().length);
	}

	@Test
	public void deletesCheckedPhoneFiles() throws Exception {
		phoneEdit();
		check(list(R.id.pad_filelist), "a.txt");
		// A folder can be ticked by hand and deleted, unlike select-all, which skips folders.
		check(list(R.id.pad_filelist), "D");
		click(R.id.btn_Delete);
		press(OK);
		assertFalse(new File(phoneRoot, "a.txt").exists());
		assertFalse(new File(phoneRoot, "D").exists());
		assertEquals(Arrays.asList("b.txt"), names(R.id.pad_filelist));
	}

	@Test
	public void deletesCheckedDeviceFiles() throws Exception {
		deviceEdit();
		// photos is deleted even though it still holds p.jpg.
		check(list(R.id.wifi_filelist), "photos");
		click(R.id.btn_Delete);
		press(OK);
		assertFalse(new File(deviceRoot, "photos").exists());
		assertEquals(Arrays.asList("a.txt"), names(R.id.wifi_filelist));
	}

	@Test
	public void deletingNothingIsRefused() throws Exception {
		phoneEdit();
		click(R.id.btn_Delete);
		assertEquals("No file is selected.", alertMessage());
	}

	@Test
	public void renamesOnePhoneFile() throws Exception {
		phoneEdit();
		check(list(R.id.pad_filelist), "a.txt");
		click(R.id.btn_Rename);
		// The rename dialog opens with the current name already filled in.
		assertEquals("a.txt", ((android.widget.EditText) org.robolectric.Shadows.shadowOf(
				org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		type("c.txt");
		assertTrue(new File(phoneRoot, "c.txt").exists());
		assertFalse(new File(phoneRoot, "a.txt").exists());
		assertTrue(names(R.id.pad_filelist).contains("c.txt"));
	}

	@Test
	public void renameNeedsExactlyOneFile() throws Exception {
		phoneEdit();
		click(R.id.btn_Rename);
		assertEquals("Select a file to rename.", alertMessage());
		check(list(R.id.pad_filelist), "a.txt");
		check(list(R.id.pad_filelist), "b.txt");
		// Zero ticked files and two ticked files each get their own message.
		click(R.id.btn_Rename);
		assertEquals("Select only one file to rename.", alertMessage());
	}
}
