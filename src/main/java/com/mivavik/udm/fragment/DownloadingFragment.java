/*
 * Shows the tasks DownloadTaskManager reports as downloading and lets the user control them from
 * the list. onCreateView loads that list once and shares it with a static DownloadingAdapter. It
 * adds a left-swipe menu with open and delete buttons and maps a row tap to pause, continue or
 * open according to the task's state. For each task not yet finished it registers a
 * MyDownloadListener with the manager; the listener writes state and progress into its task and
 * posts an adapter refresh to the UI thread, and on finish removes the task from the adapter.
 * isConnectingToInternet lets a failure toast appear only when no network is connected.
 */
package com.mivavik.udm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavik.udm.R;
import com.mivavik.udm.adapter.DownloadingAdapter;
import com.mivavik.udm.listener.DownloadListener;
import com.mivavik.udm.listener.DownloadOpenFile;
import com.mivavik.udm.listener.DownloadTaskManager;
import com.mivavik.udm.model.DownloadState;
import com.mivavik.udm.model.DownloadTask;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.List;

public class DownloadingFragment extends Fragment {

	private SwipeMenuListView mDownloadingListView;
	/**
	 * Same list object the adapter displays; positions from clicks index directly into it.
	 */
	List<DownloadTask> mDownloadinglist;
	/**
	 * Static, so every instance shares it; each listener refreshes whatever adapter this holds
	 * when its callback runs, which is the one from the latest onCreateView.
	 */
	static DownloadingAdapter mDownloadingAdapter;
	Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mContext is the host activity; the listener callbacks cast it to Activity to reach
		// runOnUiThread.
		mContext = getActivity();
		View view = inflater.inflate(R.layout.downloading_fragment, container,
				false);
		mDownloadingListView = (SwipeMenuListView) view
				.findViewById(R.id.listdawnloading);
		TextView mTextView = (TextView) view.findViewById(R.id.no_item);
		mDownloadinglist = DownloadTaskManager.getInstance(mContext)
				.getDownloadingTask();

		mDownloadingAdapter = new DownloadingAdapter(mContext, 0,
				mDownloadinglist);
		if (mDownloadinglist.size() > 0) {
			mTextView.setVisibility(View.GONE);
		}

		mDownloadingListView.setAdapter(mDownloadingAdapter);
		// Three items in order: open (0), divider (1), delete (2); the click listener switches on
		// these positions.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "open" item
				SwipeMenuItem openItem = new SwipeMenuItem(mContext);
				// set item background
				openItem.setBackground(new ColorDrawable(Color.rgb(139, 195,
						74)));
				// set item width
				openItem.setWidth(dp2px(100));
				// set item title
				openItem.setTitle(R.string.swip_list_open);
				openItem.setIcon(R.drawable.file_open);
				openItem.setTitleSize(25);
				// set item title color
				openItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(openItem);

				SwipeMenuItem divider = new SwipeMenuItem(mContext);
				// set item background
				divider.setBackground(new ColorDrawable(Color.rgb(250, 250,
						250)));
				// set item width
				divider.setWidth(dp2px(2));
				// add to menu
				menu.addMenuItem(divider);
				SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(139, 195,
						74)));
				// set item width
				deleteItem.setWidth(dp2px(100));
				// set item title and icon
				deleteItem.setTitle(R.string.swip_list_delete);
				deleteItem.setIcon(R.drawable.delete_file);
				// set item title size
				deleteItem.setTitleSize(25);
				// set item title color
				deleteItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		mDownloadingListView.setMenuCreator(creator);

		// Maps every input to 0, so the open animation's interpolated progress is always 0.
		mDownloadingListView.setOpenInterpolator(new Interpolator() {

			@Override
			public float getInterpolation(float input) {
				return 0;
			}
		});
		mDownloadingListView
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(int position,
							SwipeMenu menu, int index) {
						DownloadTask item = mDownloadinglist.get(position);
						// index 1 is the divider item
						switch (index) {
						case 0:
							onDownloadFinishedClick(item);
							break;
						// Delete opens an mDialogFragment with the task and the number 2, where
						// the finished list passes 1 for its delete button.
						case 2:
							mDialogFragment newFragment = new mDialogFragment(item,
									2);
							newFragment.show(getFragmentManager(), "dialod");
							break;

						}
						// Returning false lets SwipeMenuListView close the menu after the click.
						return false;
					}
				});

		mDownloadingListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

		mDownloadingListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						DownloadTask item = mDownloadinglist.get(position);
						// A tap toggles the download: DOWNLOADING is paused, PAUSE and FAILED are
						// continued, FINISHED opens the file and INITIALIZE is ignored; the list
						// is refreshed after every tap.
						switch (item.getDownloadState()) {
						case INITIALIZE:
							break;
						case DOWNLOADING:
							DownloadTaskManager.getInstance(mContext)
									.pauseDownload(item);
							break;
						case FINISHED:
							onDownloadFinishedClick(item);
							break;
						case FAILED:
							DownloadTaskManager.getInstance(mContext)
									.continueDownload(item);
							break;
						case PAUSE:
							DownloadTaskManager.getInstance(mContext)
									.continueDownload(item);
							break;
						}
						mDownloadingAdapter.notifyDataSetChanged();
					}
				});

		// Listeners are attached only at view creation and only to tasks not already FINISHED.
		for (final DownloadTask task : mDownloadinglist) {
			if (!task.getDownloadState().equals(DownloadState.FINISHED)) {
				addListener(task);
			}
		}
		return view;
	}

	/**
	 * Binds a fresh MyDownloadListener for this task through the manager, which delivers the
	 * task's download events to it.
	 */
	public void addListener(DownloadTask task) {
		DownloadTaskManager.getInstance(mContext).registerListener(task,
				new MyDownloadListener(task));

	}

	/**
	 * An inner class, so it reaches the fragment's context and the static adapter. Each callback
	 * first updates its own task, then posts notifyDataSetChanged with runOnUiThread, so the
	 * adapter change happens on the main thread whichever thread the manager calls back on.
	 */
	class MyDownloadListener implements DownloadListener {

		private DownloadTask task;

		public MyDownloadListener(DownloadTask downloadTask) {
			task = downloadTask;
		}

		@Override
		public void onDownloadStart() { // 下载之前
			task.setDownloadState(DownloadState.INITIALIZE);
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
	
					mDownloadingAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onDownloadProgress(int finishedLength, int totalLength,
				int speed) { // 正在下载
			// The int progress callback marks the task DOWNLOADING on every report and stores
			// sizes, percent, speed and the time estimate on it.
			task.setDownloadState(DownloadState.DOWNLOADING);
			task.setFinishedSize(finishedLength);
			task.setTotalSize(totalLength);
			// Multiplying by 100 before dividing keeps integer division from truncating to 0; the
			// product is a long, so sizes past 21 MB don't overflow. For example, 30000 of 120000
			// gives 25.
			task.setPercent((int) ((long) finishedLength * 100 / totalLength));
			task.setSpeed(speed);
			// Remaining length divided by 100 times speed. For example, (120000 - 30000) / (100 *
			// 45) = 20. A speed of 0, at the start or in a stall, keeps the last estimate.
			int time = speed > 0 ? (totalLength - finishedLength) / (100 * speed) : task.getTime();
			task.setTime(time);

			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					mDownloadingAdapter.notifyDataSetChanged();
				}
			});
		}
		@Override
		public void onDownloadProgress(long finishedLength, long totalLength,
				int speed) {

		}

		@Override
		public void onDownloadFinish(String filepath) { // 下载完毕

			// Marks the task FINISHED at 100 percent, then removes it from the adapter on the UI
			// thread, so the row leaves this list.
			task.setDownloadState(DownloadState.FINISHED);
			task.setFinishedSize(task.getFinishedSize());
			task.setPercent(100);
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDownloadingAdapter.remove(task);
					mDownloadingAdapter.notifyDataSetChanged();

				}
			});
		}

		@Override
		public void onDownloadPause() { // 暂停下载
			task.setDownloadState(DownloadState.PAUSE);
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDownloadingAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onDownloadStop() {
			// A stop is recorded as PAUSE, so a later tap continues it like a paused task.
			task.setDownloadState(DownloadState.PAUSE);
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDownloadingAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onDownloadFail() { // 下载失败
			// The no-connection toast appears only when no network is connected; otherwise only
			// the list is refreshed.
			task.setDownloadState(DownloadState.FAILED);
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDownloadingAdapter.notifyDataSetChanged();
					if (!isConnectingToInternet()) {
						Toast.makeText(mContext, "no internet connection",
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}

	}

	/**
	 * Opens the file at directory plus "/" plus name; when DownloadOpenFile gives no Intent, it
	 * shows a not-exist toast instead.
	 */
	public void onDownloadFinishedClick(DownloadTask task) {
		Intent intent = DownloadOpenFile.openFile(task.getFilePath() + "/"
				+ task.getFileName());
		if (null == intent) {
			Toast.makeText(mContext, R.string.download_file_not_exist,
					Toast.LENGTH_LONG).show();

		} else {
			mContext.startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * Converts dp to pixels with the display density and truncates to int; at density 3.0, 100 dp
	 * becomes 300 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * Returns true at the first network whose state is CONNECTED; a missing service, a null array
	 * or no connected network gives false.
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
		}
		return false;
	}

}
