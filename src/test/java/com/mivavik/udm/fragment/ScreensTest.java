/*
 * Runs the app's screens end to end on AppHarness. It covers sharing a link, pausing and resuming
 * a real transfer against the local server, the downloading list's progress figures, and opening,
 * renaming and deleting finished downloads through the swipe menu. finishedTask seeds finished
 * tasks straight into the database, so those tests need no transfer. Several steps rotate while a
 * dialog is open to check that the dialog and its target survive recreation, and the drawer counts
 * are checked after each change.
 */
package com.mivavik.udm.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.mivavik.udm.AppHarness;
import com.mivavik.udm.R;
import com.mivavik.udm.log.mConstant;
import com.mivavik.udm.model.DownloadState;
import com.mivavik.udm.model.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The add dialog is found under the tag "dialog", and the downloaded list's action dialogs under
 * "dialod".
 */
public class ScreensTest extends AppHarness {

	/** A finished task in the database, with its file on disk when asked. */
	private File finishedTask(String fileName, boolean withFile) throws Exception {
		// The task's folder is mConstant.SDCARD and its title is the name before the first dot, so
		// "song.mp3" becomes "song".
		DownloadTask task = new DownloadTask(url("/file/" + fileName), mConstant.SDCARD, fileName,
				fileName.substring(0, fileName.indexOf('.')), null);
		task.setDownloadState(DownloadState.FINISHED);
		manager().updateDownloadTask(task);
		File file = new File(mConstant.SDCARD, fileName);
		file.getParentFile().mkdirs();
		// With withFile false, the record points at a file that does not exist, which the
		// missing-file checks rely on.
		if (withFile) {
			new FileOutputStream(file).close();
		}
		return file;
	}

	private String drawer(int position) {
		return FragmentDrawer.mDrawerItems.get(position).toString();
	}

	@Test
	public void sharedMp3LinkIsSavedIntoTheSoundFolder() {
		launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, url("/file/track.mp3")));
		// Rotating before checking shows the dialog is restored once and not shown again, since
		// onCreate returns early when there is saved state.
		rotate();
		assertEquals(1, mActivity.getSupportFragmentManager().getFragments().stream()
				.filter(fragment -> fragment instanceof mDialogFragment).count());
		mDialogFragment dialog = dialog("dialog");
		assertEquals(mActivity.getString(R.string.daiolg_msg_sound), dialog.mText_msg.getText()
				.toString());
		assertTrue(dialog.mEditText.getText().toString().startsWith("File"));
		clickOk(dialog);
		Intent intent = shadowOf(mActivity).getNextStartedService();
		// The ".mp3" link chooses the sound folder, as DownloadTestActivity.onCreate decides.
		assertEquals(mConstant.SDCARD_sound, intent.getStringExtra("path"));
		assertEquals(url("/file/track.mp3"), intent.getStringExtra("url"));
	}

	@Test
	public void downloadingListPausesAndContinuesFromWhereItStopped() throws Exception {
		launch(null);
		// Robolectric only records started services, so the dialog's intent is run through
		// DownloadService by hand.
		runService(addToQueue("clip", url("/file.mp4")));
		waitFor(() -> manager().getDownloadingTask().size() == 1);
		ListView list = pickDrawerEntry(1);
		DownloadTask task = (DownloadTask) list.getItemAtPosition(0);
		// This waits until bytes have arrived, so the pause below lands partway through the
		// transfer.
		waitFor(() -> task.getFinishedSize() > 0);

		// The first tap pauses the task: the stored state is PAUSE and the file is shorter than
		// BODY.
		list.performItemClick(null, 0, 0);
		assertEquals(DownloadState.PAUSE, manager().getDownloadingTask().get(0).getDownloadState());
		File file = new File(mConstant.SDCARD, "clip.mp4");
		assertTrue(file.length() < BODY.length);

		// The second tap resumes. A recorded Range header shows an offset was requested, and a
		// file identical to BODY shows the rest was appended at the right place.
		list.performItemClick(null, 0, 0);
		waitFor(() -> list.getCount() == 0);
		assertNotNull(mRange);
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void progressPastTwentyOneMegabytesOrAtZeroSpeedKeepsItsFigures() {
		launch(null);
		pickDrawerEntry(1);
		DownloadingFragment fragment = (DownloadingFragment) mActivity
				.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		DownloadTask task = new DownloadTask(url("/file.mp4"), mConstant.SDCARD, "big.mp4", "big",
				null);
		DownloadingFragment.MyDownloadListener listener = fragment.new MyDownloadListener(task);
		// 30,000,000 of 40,000,000 is 75%; past 21,474,836 bytes, multiplying by 100 leaves the
		// int range, so the percent must be computed in long.
		listener.onDownloadProgress(30000000, 40000000, 1000);
		assertEquals(75, task.getPercent());
		assertEquals(100, task.getTime());
		// At zero speed the percent still moves to 77, while the time left keeps its last figure
		// of 100.
		listener.onDownloadProgress(31000000, 40000000, 0);
		assertEquals(77, task.getPercent());
		assertEquals(100, task.getTime());
	}

	@Test
	public void downloadedListOpensTheFileOrSaysItIsMissing() throws Exception {
		finishedTask("song.mp3", true);
		finishedTask("lost.mp4", false);
		launch(null);
		ListView list = pickDrawerEntry(0);
		// Swipe item 0 opens the file, and "audio/mpeg" is what DownloadOpenFile maps ".mp3" to.
		clickSwipeMenuItem(list, 0, 0);
		Intent view = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("audio/mpeg", view.getType());

		// The row whose file is missing answers a tap with a toast instead of starting an
		// activity.
		list.performItemClick(null, 1, 1);
		assertEquals(mActivity.getString(R.string.download_file_not_exist),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void renameKeepsTheExtension() throws Exception {
		File clip = finishedTask("clip.mp4", true);
		launch(null);
		ListView list = pickDrawerEntry(0);
		// Swipe item 2 opens the rename dialog, and an empty name is refused with a toast.
		clickSwipeMenuItem(list, 0, 2);
		dialog("dialod").mEditText.setText("");
		clickOk(dialog("dialod"));
		assertEquals("please write file name", ShadowToast.getTextOfLatestToast());

		clickSwipeMenuItem(list, 0, 2);
		rotate();
		// After the rotation the list is looked up again, because the old view belonged to the
		// destroyed activity.
		list = (ListView) mActivity.findViewById(R.id.listdawnloaded);
		dialog("dialod").mEditText.setText("trip");
		clickOk(dialog("dialod"));
		assertEquals("trip", ((DownloadTask) list.getItemAtPosition(0)).getTitle());
		assertFalse(clip.exists());
		assertTrue(new File(mConstant.SDCARD, "trip.mp4").exists());
		// The extension is kept: "trip" becomes the file "trip.mp4", and the stored name follows
		// it.
		assertEquals("trip.mp4", manager().getFinishedDownloadTask().get(0).getFileName());
		assertEquals("Downloaded (1)", drawer(0));

		DownloadedFragment fragment = (DownloadedFragment) mActivity.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		// fragment.rename is a second rename path, using a plain AlertDialog whose view is the
		// EditText.
		fragment.rename(fragment.mDownloadedlist.get(0));
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(alert).getView()).setText("tour");
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Deleting the renamed file sets up the missing-file case for the two renames below.
		assertTrue(new File(mConstant.SDCARD, "tour.mp4").delete());
		assertEquals("tour", manager().getFinishedDownloadTask().get(0).getTitle());

		// With the file gone from disk, neither rename changes the record.
		fragment.rename(fragment.mDownloadedlist.get(0));
		alert = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(alert).getView()).setText("walk");
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("could not rename the file", ShadowToast.getTextOfLatestToast());
		clickSwipeMenuItem(list, 0, 2);
		dialog("dialod").mEditText.setText("hike");
		// Resetting clears the toast from the earlier rename, so the assertion sees one raised by
		// this click.
		ShadowToast.reset();
		clickOk(dialog("dialod"));
		assertEquals("could not rename the file", ShadowToast.getTextOfLatestToast());
		assertEquals("tour.mp4", manager().getFinishedDownloadTask().get(0).getFileName());
	}

	@Test
	public void deleteTakesTheFileOnlyWhenTicked() throws Exception {
		File kept = finishedTask("keep.mp3", true);
		File gone = finishedTask("gone.mp3", true);
		launch(null);
		ListView list = pickDrawerEntry(0);
		assertEquals("Downloaded (2)", drawer(0));
		// Swipe item 4 opens the delete dialog on the second seeded task.
		clickSwipeMenuItem(list, 1, 4);
		rotate();
		list = (ListView) mActivity.findViewById(R.id.listdawnloaded);
		// Ticking the box removes the file as well; the second delete below leaves the box
		// unticked, and its file stays.
		dialog("dialod").mCBox_delete.setChecked(true);
		clickOk(dialog("dialod"));
		assertFalse(gone.exists());
		assertEquals("Downloaded (1)", drawer(0));

		clickSwipeMenuItem(list, 0, 4);
		clickOk(dialog("dialod"));
		assertTrue(kept.exists());
		// Both records are gone even though one file is still on disk.
		assertEquals(0, list.getCount());
		assertEquals("Downloaded (0)", drawer(0));
	}
}
