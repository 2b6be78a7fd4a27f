/*
 * Shows the downloads that DownloadTaskManager reports as finished in a swipe-menu list, and lets
 * the user open, rename or delete each one. onCreateView loads the finished tasks once, hands that
 * same list to a DownloadingAdapter, and builds a left-swipe menu of three action buttons
 * separated by thin divider items. A row tap or the open button asks DownloadOpenFile for an
 * Intent for the file at the task's path plus name. The rename and delete buttons show an
 * mDialogFragment built from the task and a number. rename moves the file on disk, then writes the
 * new name back to the task, the manager and the shared static adapter.
 */
package com.mivavik.udm.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavik.udm.R;
import com.mivavik.udm.adapter.DownloadingAdapter;
import com.mivavik.udm.listener.DownloadOpenFile;
import com.mivavik.udm.listener.DownloadTaskManager;
import com.mivavik.udm.model.DownloadTask;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.io.File;
import java.util.List;

public class DownloadedFragment extends Fragment {

	/**
	 * Static, so every instance of this fragment shares it; each onCreateView replaces it with an
	 * adapter over the newly loaded list, and rename refreshes whichever adapter it holds at that
	 * moment.
	 */
	static DownloadingAdapter mDownloadedAdapter;
	private SwipeMenuListView mDownloadedListView;
	/**
	 * Same list object the adapter displays, so a position from a click indexes straight into it.
	 */
	List<DownloadTask> mDownloadedlist;
	Context mContext;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host activity serves as context for the task manager, toasts, dialogs and started
		// activities.
		mContext = getActivity();
		View view = inflater.inflate(R.layout.downloaded_fragment, container,
				false);
		TextView mTextView = (TextView) view.findViewById(R.id.no_item);

		mDownloadedListView = (SwipeMenuListView) view
				.findViewById(R.id.listdawnloaded);
		mDownloadedlist = DownloadTaskManager.getInstance(mContext)
				.getFinishedDownloadTask();
		mDownloadedAdapter = new DownloadingAdapter(mContext, 0,
				mDownloadedlist);
		// The no-item text stays visible unless at least one finished task exists; the check runs
		// only here, so the text is not shown or hidden again when the list changes later.
		if (mDownloadedlist.size() > 0) {
			mTextView.setVisibility(View.GONE);
		}

		mDownloadedListView.setAdapter(mDownloadedAdapter);
		// The creator adds five items in order: open (0), divider (1), rename (2), divider (3),
		// delete (4); those positions are the index values the click listener below switches on.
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

				// The divider is a 2 dp light item with no title or icon, used only as a gap
				// between buttons.
				SwipeMenuItem divider = new SwipeMenuItem(mContext);
				// set item background
				divider.setBackground(new ColorDrawable(Color.rgb(250, 250,
						250)));
				// set item width
				divider.setWidth(dp2px(2));
				// add to menu
				menu.addMenuItem(divider);

				SwipeMenuItem renameItem = new SwipeMenuItem(mContext);
				// set item background
				renameItem.setBackground(new ColorDrawable(Color.rgb(139, 195,
						74)));
				// set item width
				renameItem.setWidth(dp2px(100));
				// set item title
				renameItem.setTitle("Rename");
				renameItem.setIcon(R.drawable.rename);
				renameItem.setTitleSize(25);
				// set item title color
				renameItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(renameItem);
				SwipeMenuItem divider2 = new SwipeMenuItem(mContext);
				// set item background
				divider2.setBackground(new ColorDrawable(Color.rgb(250, 250,
						250)));
				// set item width
				divider2.setWidth(dp2px(2));
				// add to menu
				menu.addMenuItem(divider2);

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
		mDownloadedListView.setMenuCreator(creator);

		// Maps every input to 0, so the open animation's interpolated progress is always 0.
		mDownloadedListView.setOpenInterpolator(new Interpolator() {

			@Override
			public float getInterpolation(float input) {
				return 0;
			}
		});
		mDownloadedListView
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(int position,
							SwipeMenu menu, int index) {
						DownloadTask item = mDownloadedlist.get(position);
						// indexes 1 and 3 are the divider items
						switch (index) {
						// Changing the order or count of items in the creator shifts these
						// indexes, so these cases must be updated with it.
						case 0:
							onDownloadFinishedClick(item);

							break;
						case 2:
							// Rename and delete both go through mDialogFragment, told apart only
							// by the number passed with the task (3 here, 1 for delete).
							mDialogFragment newFragment = new mDialogFragment(item,
									3);
							newFragment.show(getFragmentManager(), "dialod");
							break;
						case 4:
							mDialogFragment deleteFragment = new mDialogFragment(item, 1);
							deleteFragment.show(getFragmentManager(), "dialod");

							break;

						}
						// Returning false lets SwipeMenuListView close the menu after the click.
						return false;
					}
				});

		// set SwipeListener
		mDownloadedListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
		mDownloadedListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
				// swipe start

			}

			@Override
			public void onSwipeEnd(int position) {
				// swipe end

			}
		});

		// other setting
		mDownloadedListView
				.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {

					@Override
					public void onMenuOpen(int position) {

					}

					@Override
					public void onMenuClose(int position) {

					}
				});

		// A plain tap on a row opens the file, the same as the open button.
		mDownloadedListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						DownloadTask item = mDownloadedlist.get(position);
						onDownloadFinishedClick(item);

					}
				});
		return view;
	}

	/**
	 * Joins the task's directory and file name with a slash; when DownloadOpenFile returns no
	 * Intent, the user gets a not-exist toast instead of an activity start.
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

	/**
	 * Converts density-independent pixels to pixels with the display's density and truncates to
	 * int; at density 2.0, 100 dp gives 200 px and 2 dp gives 4 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	public void rename(DownloadTask task) {
		// The File for the current name is fixed here, before the dialog opens, and is what the OK
		// handler renames.
		File myfilename = new File(task.getFilePath(), task.getFileName());
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext,
					AlertDialog.THEME_HOLO_LIGHT);
			alert.setTitle("Add Label");

			// The input starts with the task's title, not its file name, and its text becomes the
			// new base name.
			final EditText input = new EditText(mContext);
			input.setText(task.getTitle());
			alert.setView(input);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String file = task.getFileName();
					// keep the original extension, if any
					int dot = file.lastIndexOf(".");
					// For example, renaming "song.mp3" with the input "track" keeps ".mp3" and
					// moves the file to "track.mp3"; a name without a dot gets no extension.
					String type = dot >= 0 ? file.substring(dot) : "";
					String fileName = input.getText().toString();
					// An empty input leaves file and task untouched; if renameTo fails, the task
					// keeps its old name, so the stored record still matches the file on disk.
					if (fileName.isEmpty()) {
						Toast.makeText(mContext, "please write file name",
								Toast.LENGTH_SHORT).show();
					} else if (!myfilename.renameTo(new File(task.getFilePath(),
							fileName + type))) {
						Toast.makeText(mContext, "could not rename the file",
								Toast.LENGTH_SHORT).show();
					} else {
						// Only after the file has moved are the task's name and title changed,
						// saved through the manager and shown by refreshing the adapter.
						task.setFileName(fileName + type);
						task.setTitle(fileName);
						DownloadTaskManager.getInstance(mContext)
								.updateDownloadTask(task);
						mDownloadedAdapter.notifyDataSetChanged();
					}
				}
			});
			alert.setNegativeButton("CANCEL",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		} catch (Exception e) {
		}

	}

}
