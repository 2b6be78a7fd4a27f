/*
 * Stores each task as one row of the download_task table, keyed by URL, and runs each transfer on
 * a DownloadThread that streams the response into the task's file. startDownload and
 * continueDownload mark the row DOWNLOADING and start a thread. pauseDownload and
 * deleteDownloadTask raise that thread's stop flag. The thread writes FINISHED or FAILED when it
 * ends, unless it was stopped first. Listeners are kept per URL and are called on the transfer
 * thread, except for pause and stop, which run on the caller's thread.
 */
package com.mivavik.udm.listener;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivavik.udm.model.DownloadState;
import com.mivavik.udm.model.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the download tasks in SQLite, keyed by URL, runs each transfer on a thread of its own
 * and reports it to every listener registered for the task's URL.
 */
public class DownloadTaskManager {

	private static final String TABLE = "download_task";
	private static DownloadTaskManager mInstance;

	private Context mContext;
	private SQLiteOpenHelper mDatabaseHelper;
	/**
	 * Both maps are keyed by URL and are only touched while holding the manager's lock.
	 */
	private Map<String, List<DownloadListener>> mListeners = new HashMap<String, List<DownloadListener>>();
	private Map<String, DownloadThread> mThreads = new HashMap<String, DownloadThread>();

	private DownloadTaskManager(Context context) {
		mContext = context;
		mDatabaseHelper = new SQLiteOpenHelper(context, "udm.db", null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				// Columns are created in the order that queryTasks reads them by index 0 to 6, so
				// a new column must keep those indexes in step.
				db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, file_path TEXT,"
						+ " file_name TEXT, title TEXT, state TEXT, finished_size INTEGER,"
						+ " total_size INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * One instance per application; a new application (a new process, or a new test) gets its
	 * own on its own database.
	 */
	public static synchronized DownloadTaskManager getInstance(Context context) {
		Context application = context.getApplicationContext();
		// Contexts are compared by identity, so a different application object gets a new instance
		// with empty listener and thread maps.
		if (mInstance == null || mInstance.mContext != application) {
			mInstance = new DownloadTaskManager(application);
		}
		return mInstance;
	}

	public List<DownloadTask> getFinishedDownloadTask() {
		// Both queries bind FINISHED as their one argument, so "state = ?" gives the finished
		// tasks and "state <> ?" gives every other task, including PAUSE and FAILED.
		return queryTasks("state = ?");
	}

	public List<DownloadTask> getDownloadingTask() {
		return queryTasks("state <> ?");
	}

	private List<DownloadTask> queryTasks(String selection) {
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		Cursor cursor = mDatabaseHelper.getReadableDatabase().query(TABLE, null, selection,
				new String[] { DownloadState.FINISHED.name() }, null, null, null);
		while (cursor.moveToNext()) {
			// The thumbnail is not stored, so tasks read back always have it set to null.
			DownloadTask task = new DownloadTask(cursor.getString(0), cursor.getString(1),
					cursor.getString(2), cursor.getString(3), null);
			task.setDownloadState(DownloadState.valueOf(cursor.getString(4)));
			task.setFinishedSize(cursor.getInt(5));
			task.setTotalSize(cursor.getInt(6));
			// A zero total, as for a task that never ended a transfer, leaves percent at 0 instead
			// of dividing by zero; for example, 3,000 of 12,000 bytes gives 25.
			if (task.getTotalSize() > 0) {
				task.setPercent((int) ((long) task.getFinishedSize() * 100 / task.getTotalSize()));
			}
			tasks.add(task);
		}
		cursor.close();
		return tasks;
	}

	public void updateDownloadTask(DownloadTask task) {
		ContentValues values = new ContentValues();
		values.put("url", task.getUrl());
		values.put("file_path", task.getFilePath());
		values.put("file_name", task.getFileName());
		values.put("title", task.getTitle());
		values.put("state", task.getDownloadState().name());
		values.put("finished_size", task.getFinishedSize());
		values.put("total_size", task.getTotalSize());
		// CONFLICT_REPLACE on the url key makes this call both the insert for a new task and the
		// update for an existing one.
		mDatabaseHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void deleteDownloadTask(DownloadTask task) {
		// onDownloadStop is sent only when a live transfer was stopped, while the row is deleted
		// either way.
		if (stopTransfer(task)) {
			for (DownloadListener listener : getListeners(task)) {
				listener.onDownloadStop();
			}
		}
		mDatabaseHelper.getWritableDatabase().delete(TABLE, "url = ?",
				new String[] { task.getUrl() });
	}

	public void deleteDownloadTaskFile(DownloadTask task) {
		new File(task.getFilePath(), task.getFileName()).delete();
	}

	/** Listeners are matched by URL: the lists load their own task objects from the database. */
	public synchronized void registerListener(DownloadTask task, DownloadListener listener) {
		List<DownloadListener> listeners = mListeners.get(task.getUrl());
		if (listeners == null) {
			listeners = new ArrayList<DownloadListener>();
			mListeners.put(task.getUrl(), listeners);
		}
		// Nothing checks for duplicates, so a listener registered twice receives each event twice.
		listeners.add(listener);
	}

	private synchronized List<DownloadListener> getListeners(DownloadTask task) {
		List<DownloadListener> listeners = mListeners.get(task.getUrl());
		// The copy lets callers iterate without holding the lock while other threads register
		// listeners.
		return listeners == null ? new ArrayList<DownloadListener>()
				: new ArrayList<DownloadListener>(listeners);
	}

	public void startDownload(DownloadTask task) {
		startTransfer(task, false);
	}

	/** Starts again from the bytes already on disk. */
	public void continueDownload(DownloadTask task) {
		startTransfer(task, true);
	}

	public synchronized void pauseDownload(DownloadTask task) {
		stopTransfer(task);
		task.setDownloadState(DownloadState.PAUSE);
		updateDownloadTask(task);
		for (DownloadListener listener : getListeners(task)) {
			listener.onDownloadPause();
		}
	}

	private synchronized void startTransfer(DownloadTask task, boolean resume) {
		// The old thread is fetched before stopTransfer flags it, so the new thread can join it
		// and never write to the file alongside it.
		DownloadThread previous = mThreads.get(task.getUrl());
		stopTransfer(task);
		task.setDownloadState(DownloadState.DOWNLOADING);
		// The row is written before the thread starts, so a query made right after this call
		// already sees the task as DOWNLOADING.
		updateDownloadTask(task);
		DownloadThread thread = new DownloadThread(task, resume, previous);
		mThreads.put(task.getUrl(), thread);
		thread.start();
	}

	/** Returns true when the task's transfer was running. */
	private boolean stopTransfer(DownloadTask task) {
		DownloadThread thread = mThreads.get(task.getUrl());
		// A thread that has ended has mStopped set by endTransfer, so it counts as not running;
		// for example, pausing a finished task returns false here.
		boolean running = thread != null && !thread.mStopped;
		if (thread != null) {
			thread.mStopped = true;
		}
		return running;
	}

	private class DownloadThread extends Thread {

		private DownloadTask mTask;
		private boolean mResume;
		/**
		 * mPrevious is the thread this one replaced for the same URL, or null if there was none.
		 */
		private DownloadThread mPrevious;
		// set by a pause or a delete, and once the transfer has ended
		private volatile boolean mStopped;

		DownloadThread(DownloadTask task, boolean resume, DownloadThread previous) {
			mTask = task;
			mResume = resume;
			mPrevious = previous;
		}

		@Override
		public void run() {
			// Start is reported before the join and the connection, so a failure just after still
			// follows a start event.
			for (DownloadListener listener : getListeners(mTask)) {
				listener.onDownloadStart();
			}
			File file = new File(mTask.getFilePath(), mTask.getFileName());
			try {
				// a stopped transfer of the same file ends its last write first
				if (mPrevious != null) {
					mPrevious.join();
				}
				file.getParentFile().mkdirs();
				// The resume offset comes from the file's length on disk; for example, 65,536
				// bytes on disk sends "Range: bytes=65536-".
				long finished = mResume ? file.length() : 0;
				HttpURLConnection connection = (HttpURLConnection) new URL(mTask.getUrl())
						.openConnection();
				if (finished > 0) {
					connection.setRequestProperty("Range", "bytes=" + finished + "-");
				}
				int code = connection.getResponseCode();
				// A server that ignores Range answers 200 with the whole body, so the offset
				// resets and the file is rewritten from byte 0. Any code other than 200 or 206
				// ends in the catch as a failure.
				if (code == HttpURLConnection.HTTP_OK) {
					finished = 0;
				} else if (code != HttpURLConnection.HTTP_PARTIAL) {
					throw new IOException("HTTP " + code);
				}
				// A 206 reply's content length covers only the remaining bytes; for example,
				// 65,536 already on disk plus 196,608 remaining gives a total of 262,144.
				long total = finished + connection.getContentLength();
				long started = finished, startTime = System.currentTimeMillis(), reported = startTime;
				InputStream in = connection.getInputStream();
				// The file is opened in append mode only when resuming from a nonzero offset,
				// matching the Range request that was sent.
				OutputStream out = new FileOutputStream(file, finished > 0);
				try {
					byte[] buffer = new byte[8192];
					int read;
					// mStopped is checked before each read, so a pause or delete ends the loop
					// after at most one more buffer is written.
					while (!mStopped && (read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						finished += read;
						long now = System.currentTimeMillis();
						// Progress goes out at most every 250 ms, so now - startTime is at least
						// 250 below and never zero.
						if (now - reported >= 250) {
							reported = now;
							// KB/s since the transfer began.
							int speed = (int) ((finished - started) * 1000 / 1024
									/ (now - startTime));
							// Speed counts only this run's bytes, from started onward; for
							// example, 131,072 bytes in 2,000 ms gives 131072 × 1000 / 1024 / 2000
							// = 64 KB/s.
							for (DownloadListener listener : getListeners(mTask)) {
								listener.onDownloadProgress((int) finished, (int) total, speed);
							}
						}
					}
				} finally {
					// The streams close even when a stop or an exception ends the loop, before the
					// end state is recorded.
					out.close();
					in.close();
					connection.disconnect();
				}
				// A false result means a pause or delete got there first, so the row stays as that
				// call wrote it and no finish event is sent.
				if (!endTransfer(DownloadState.FINISHED, finished, total)) {
					return;
				}
				for (DownloadListener listener : getListeners(mTask)) {
					listener.onDownloadFinish(file.getPath());
				}
			} catch (Exception e) {
				// On failure, the finished size is what is on disk, and the total is the one held
				// in the task, which is still 0 for a task that never ended a transfer.
				if (endTransfer(DownloadState.FAILED, file.length(), mTask.getTotalSize())) {
					for (DownloadListener listener : getListeners(mTask)) {
						listener.onDownloadFail();
					}
				}
			}
		}

		/** Stores the end state, unless a pause or a delete stopped the transfer first. */
		private boolean endTransfer(DownloadState state, long finished, long total) {
			// Locking the manager makes this check-and-set atomic with stopTransfer, which runs
			// under the same lock, so only one of pause, delete, finish or fail records the end.
			synchronized (DownloadTaskManager.this) {
				if (mStopped) {
					return false;
				}
				mStopped = true;
				mTask.setDownloadState(state);
				mTask.setFinishedSize((int) finished);
				mTask.setTotalSize((int) total);
				updateDownloadTask(mTask);
				return true;
			}
		}
	}
}
