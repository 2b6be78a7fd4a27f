/*
 * Robolectric tests that drive the download flow through the harness helpers. Queueing a link
 * gives the intent that starts DownloadService, or null with a toast when a field is empty.
 * Running the service with that intent fills the manager's downloading and finished lists, posts a
 * notification and writes the file under mConstant.SDCARD. Every check on state that the service
 * sets is polled with waitFor rather than asserted straight after the start. The last two tests
 * call DownloadOpenFile and the service directly, without queueing anything.
 */
package com.mivavik.udm.listener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.mivavik.udm.AppHarness;
import com.mivavik.udm.DownloadTestActivity;
import com.mivavik.udm.fragment.FragmentDrawer;
import com.mivavik.udm.log.mConstant;
import com.mivavik.udm.model.DownloadState;
import com.mivavik.udm.model.DownloadTask;
import com.mivavik.udm.service.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class DownloadEngineTest extends AppHarness {

	@Test
	public void addToQueueDownloadsTheFileAndNotifies() throws Exception {
		launch(null);
		// An empty title is refused: no intent comes back, and the toast checked next is the only
		// feedback.
		assertNull(addToQueue("", url("/file.mp3")));
		assertEquals("please complete the empty records", ShadowToast.getTextOfLatestToast());

		Intent intent = addToQueue("song", url("/file.mp3"));
		// The path extra is the SD card folder, which is why the finished file is read from
		// mConstant.SDCARD further down.
		assertEquals(mConstant.SDCARD, intent.getStringExtra("path"));
		runService(intent);
		waitFor(() -> manager().getDownloadingTask().size() == 1);
		// Drawer entry 1 is the Downloading list, as the label check at the end of the third test
		// shows.
		ListView list = pickDrawerEntry(1);
		assertEquals("song", ((DownloadTask) list.getItemAtPosition(0)).getTitle());

		NotificationManager notifications = (NotificationManager) mActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> {
			// The notification id is the hash code of the task's URL, so the lookup must use the
			// same URL string.
			Notification notification = shadowOf(notifications).getNotification(url("/file.mp3")
					.hashCode());
			return notification != null
					&& "finished".equals(notification.extras.getString(Notification.EXTRA_TEXT));
		});
		assertEquals(1, manager().getFinishedDownloadTask().size());
		// The file is saved as the title plus .mp3 and must equal BODY byte for byte.
		assertArrayEquals(BODY, Files.readAllBytes(new File(mConstant.SDCARD, "song.mp3").toPath()));
	}

	@Test
	public void twoLinksQueuedBeforeTheServiceWorksBothDownload() throws Exception {
		launch(null);
		Intent first = addToQueue("one", url("/file1.mp3"));
		Intent second = addToQueue("two", url("/file2.mp3"));
		List<Runnable> pending = new ArrayList<Runnable>();
		// Work handed to AsyncTask's executor is parked in pending instead of running, so both
		// start commands reach the service before any download work begins.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		// One service instance takes both intents, with start ids 1 and 2.
		Robolectric.buildService(DownloadService.class, first).create().startCommand(0, 1)
				.withIntent(second).startCommand(0, 2);
		pending.forEach(Runnable::run);
		waitFor(() -> manager().getFinishedDownloadTask().size() == 2);
		assertArrayEquals(BODY, Files.readAllBytes(new File(mConstant.SDCARD, "one.mp3").toPath()));
	}

	@Test
	public void brokenLinkFailsAndTheListSaysWhenNoNetwork() throws Exception {
		launch(null);
		runService(addToQueue("gone", url("/gone.mp3")));
		// A link that cannot be fetched leaves its task in the downloading list, marked FAILED,
		// not in the finished list.
		waitFor(() -> manager().getDownloadingTask().size() == 1
				&& manager().getDownloadingTask().get(0).getDownloadState() == DownloadState.FAILED);

		ListView list = pickDrawerEntry(1);
		// With every network marked disconnected, clicking the failed row must only toast and
		// leave the state at FAILED.
		for (NetworkInfo network : ((ConnectivityManager) mActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		list.performItemClick(null, 0, 0);
		waitFor(() -> "no internet connection".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(DownloadState.FAILED, manager().getDownloadingTask().get(0).getDownloadState());

		// Item 2 of row 0's swipe menu asks for confirmation. After OK, both the list and the
		// drawer count drop to 0.
		clickSwipeMenuItem(list, 0, 2);
		clickOk(dialog("dialod"));
		assertEquals(0, list.getCount());
		assertEquals("Downloading (0)", FragmentDrawer.mDrawerItems.get(1).toString());
	}

	@Test
	public void openFileKnowsMissingFilesAndTypes() throws Exception {
		File song = new File(mConstant.SDCARD, "tune.mp3");
		song.getParentFile().mkdirs();
		song.createNewFile();
		// A path with no file behind it gives null rather than an intent.
		assertNull(DownloadOpenFile.openFile(mConstant.SDCARD + "/none.mp3"));
		Intent intent = DownloadOpenFile.openFile(song.getPath());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("audio/mpeg", intent.getType());
		assertEquals(song.getPath(), intent.getData().getPath());
	}

	@Test
	public void serviceStopsOnRequestAndItsNotificationOpensTheApp() {
		// The stop extra makes the service stop itself, and it never goes to the foreground.
		DownloadService service = runService(new Intent().putExtra("stop", true));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf(service).getLastForegroundNotification());
		// A plain start runs the service in the foreground. Its notification's content intent
		// opens DownloadTestActivity.
		Notification notification = shadowOf(runService(new Intent()))
				.getLastForegroundNotification();
		assertEquals(DownloadTestActivity.class.getName(), shadowOf(notification.contentIntent)
				.getSavedIntent().getComponent().getClassName());
	}
}
