/*
 * Turns download events into one notification per task. Each callback sets the builder's progress
 * bar, then show() posts the text under an id derived from the task URL, so every update replaces
 * the previous one. The builder is kept across calls, so the icon and title set in the constructor
 * stay on every update. Start and progress mark the notification ongoing; pause, finish and fail
 * leave it dismissable; stop removes it.
 */
package com.mivavik.udm.listener;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.mivavik.udm.R;
import com.mivavik.udm.model.DownloadTask;

/**
 * Keeps one notification per task: its progress while it downloads, and once it is finished, a
 * tap that opens the file.
 */
public class DownloadNotificationListener implements DownloadListener {

	private Context mContext;
	private int mId;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;

	public DownloadNotificationListener(Context context, DownloadTask task) {
		mContext = context;
		// The same URL always yields the same id, so a second listener for the same task posts
		// into the same notification.
		mId = task.getUrl().hashCode();
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.appicon_128).setContentTitle(task.getTitle());
	}

	private void show(String text, boolean ongoing) {
		mBuilder.setContentText(text).setOngoing(ongoing);
		mNotificationManager.notify(mId, mBuilder.build());
	}

	@Override
	public void onDownloadStart() {
		// The bar stays indeterminate until the first progress report supplies real numbers.
		mBuilder.setProgress(0, 0, true);
		show("downloading", true);
	}

	@Override
	public void onDownloadPause() {
		mBuilder.setProgress(0, 0, false);
		show("paused", false);
	}

	@Override
	public void onDownloadStop() {
		mNotificationManager.cancel(mId);
	}

	@Override
	public void onDownloadProgress(long finishedLength, long totalLength, int speed) {
		// The long overload narrows both lengths to int and reuses the int version.
		onDownloadProgress((int) finishedLength, (int) totalLength, speed);
	}

	@Override
	public void onDownloadProgress(int finishedLength, int totalLength, int speed) {
		mBuilder.setProgress(totalLength, finishedLength, false);
		// Widening to long before multiplying keeps large sizes in range; for example, 30,000,000
		// of 40,000,000 bytes at 500 KB/s reads "75%, 500 KB/s".
		show((long) finishedLength * 100 / totalLength + "%, " + speed + " KB/s", true);
	}

	@Override
	public void onDownloadFinish(String path) {
		// The pending intent's request code is the same id, and FLAG_UPDATE_CURRENT swaps in the
		// new intent's extras if one with that code already exists.
		mBuilder.setProgress(0, 0, false).setAutoCancel(true).setContentIntent(
				PendingIntent.getActivity(mContext, mId, DownloadOpenFile.openFile(path),
						PendingIntent.FLAG_UPDATE_CURRENT));
		show("finished", false);
	}

	@Override
	public void onDownloadFail() {
		mBuilder.setProgress(0, 0, false);
		show("failed", false);
	}
}
