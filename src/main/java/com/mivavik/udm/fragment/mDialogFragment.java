/*
 * Shows one custom dialog that works in one of four modes: save a given link, delete a task, queue
 * a typed link, or rename a finished file. It carries out the chosen action when the confirm
 * button is clicked. The mode depends on how the fragment is built: newInstance fills arguments
 * for saving, while the task-and-position constructor leads to delete or rename. onCreate and
 * onSaveInstanceState keep the task and position across recreation, and onCreateDialog picks the
 * mode into flag and lays out the views. The click handler then starts DownloadService or changes
 * the task store, and refreshes the shared list adapters and drawer counters.
 */
package com.mivavik.udm.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavik.udm.R;
import com.mivavik.udm.listener.DownloadTaskManager;
import com.mivavik.udm.log.mConstant;
import com.mivavik.udm.model.DownloadTask;
import com.mivavik.udm.service.DownloadService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

public class mDialogFragment extends DialogFragment {

	/**
	 * These hold the save-mode inputs from the arguments bundle and stay null in the other modes;
	 * a null among mType, mUrl and mPath is what rules out save mode.
	 */
	private String mName = null, mUrl = null, mType = null, mPath = null;
	private DownloadTask mDownloadTask = null;
	/**
	 * Values 1 and 2 pick which list's adapter loses the row on delete (downloaded or
	 * downloading), and 3 asks for rename; it stays 0 for dialogs built through newInstance.
	 */
	private int mPosition = 0;
	public Context mContext;
	public TextView mText_msg, mText_title;
	public EditText mEditText, mEditText_url;
	public CheckBox mCBox_delete;
	public static final String Download = "download";
	// 1 = save, 2 = delete, 3 = add to queue, 4 = rename
	private int flag = -1;
	InterstitialAd mInterstitialAd;

	/**
	 * The system uses this constructor to rebuild the fragment after recreation; the task and
	 * position then come back from the saved state in onCreate.
	 */
	public mDialogFragment() {

	}

	/**
	 * Used for delete (position 1 or 2) or for rename (position 3) of the given task.
	 */
	public mDialogFragment(DownloadTask task, int postion) {
		mDownloadTask = task;
		mPosition = postion;
	}

	/**
	 * Builds a save-mode dialog. The values travel in the arguments bundle, which the fragment
	 * keeps across recreation, so onSaveInstanceState does not need to store them.
	 */
	public static mDialogFragment newInstance(String Url, String path,
			String Type) {
		mDialogFragment f = new mDialogFragment();
		Bundle args = new Bundle();
		args.putString("type", Type);
		args.putString("url", Url);
		args.putString("path", path);
		f.setArguments(args);
		return f;
	}

	/**
	 * Starts loading the next interstitial; show() in the click handler fires only once loading
	 * has finished.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog recreated after a rotation gets back its task and position, so its mode.
		if (savedInstanceState != null) {
			mDownloadTask = (DownloadTask) savedInstanceState.getSerializable("task");
			mPosition = savedInstanceState.getInt("position");
		}
		// Arguments are read only when no task came in and the position is not a delete one, so a
		// task dialog never turns into save mode.
		if (getArguments() != null) {
			if (mPosition != 1 && mPosition != 2)
				if (mDownloadTask == null) {
					mType = getArguments().getString("type");
					mUrl = getArguments().getString("url");
					mPath = getArguments().getString("path");
				}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("task", mDownloadTask);
		outState.putInt("position", mPosition);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mContext = getActivity();
		// After a rotation, rename works on the recreated list's own row, so the list shows it.
		if (savedInstanceState != null && mPosition == 3
				&& DownloadedFragment.mDownloadedAdapter != null) {
			mDownloadTask = DownloadedFragment.mDownloadedAdapter.getItem(
					DownloadedFragment.mDownloadedAdapter.getPosition(mDownloadTask));
		}
		Dialog dialog = new Dialog(mContext);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_custom);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Each dialog creates its own interstitial and loads it at once, and the listener reloads
		// after every close so a later confirm can show one.
		mInterstitialAd = new InterstitialAd(mContext);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitial();
			}
		});
		requestNewInterstitial();

		mEditText = (EditText) dialog.findViewById(R.id.edit_text_name);
		mEditText_url = (EditText) dialog.findViewById(R.id.edit_text_url);
		// Every optional view starts hidden, and each mode below reveals only the views it uses.
		mEditText.setVisibility(View.GONE);
		mEditText_url.setVisibility(View.GONE);
		mText_msg = (TextView) dialog.findViewById(R.id.message);
		mText_title = (TextView) dialog.findViewById(R.id.title);
		mCBox_delete = (CheckBox) dialog.findViewById(R.id.check_delete);
		mCBox_delete.setVisibility(View.GONE);
		mText_msg.setVisibility(View.GONE);
		// Save mode needs all three arguments. Otherwise a task with position 1, or any position
		// 2, means delete, a task with position 3 means rename, and everything else falls to
		// add-to-queue. For example, a default-built dialog with no arguments has a null task and
		// position 0, so it opens as Add to queue.
		if (mType == null || mPath == null || mUrl == null) {
			if ((mDownloadTask == null || mPosition != 1) && mPosition != 2) {
				if (mDownloadTask == null || mPosition != 3) {
					mEditText.setVisibility(View.VISIBLE);
					mEditText_url.setVisibility(View.VISIBLE);
					mText_title.setText("Add to queue");
					mText_msg.setVisibility(View.GONE);
					mCBox_delete.setVisibility(View.GONE);
					flag = 3;

				} else {
					mEditText.setVisibility(View.VISIBLE);
					mEditText.setText(mDownloadTask.getTitle());

					mText_title.setText("Rename File");
					mText_msg.setVisibility(View.VISIBLE);
					mText_msg.setText(R.string.daiolg_msg_rename);
					mEditText_url.setVisibility(View.GONE);
					flag = 4;
				}
			} else {
				mCBox_delete.setVisibility(View.VISIBLE);
				mText_title.setText(R.string.daiolg_title_delete);
				flag = 2;
			}
		} else {
			mText_title.setText(R.string.daiolg_title_save);
			mEditText.setVisibility(View.VISIBLE);
			mText_msg.setVisibility(View.VISIBLE);
			// The default name is "File" followed by the current millisecond count, so each save
			// starts with a time-based name the user can edit.
			mEditText.setText("File" + System.currentTimeMillis());
			// Only the mp4 and mp3 prefixes set a message here; any other type leaves the message
			// view with no text set by this code.
			if (mType.startsWith("mp4")) {
				mText_msg.setText(R.string.daiolg_msg_vidio);
			}

			if (mType.startsWith("mp3")) {
				mText_msg.setText(R.string.daiolg_msg_sound);
			}
			flag = 1;
		}

		dialog.findViewById(R.id.positive_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The ad is shown before the action runs and does not block it; if none
						// has loaded yet, the click goes on without one.
						if (mInterstitialAd.isLoaded()) {
							mInterstitialAd.show();
						}

						if (flag == 1) {
							Intent Download_Service = new Intent(mContext,
									DownloadService.class);
							Download_Service.putExtra("name", mEditText
									.getText().toString());
							Download_Service.putExtra("type", mType);
							Download_Service.putExtra("url", mUrl);
							Download_Service.putExtra("path", mPath);
							// The service gets the edited name plus the untouched type, url and
							// path from the arguments.
							mContext.startService(Download_Service);

						} else if (flag == 2) {
							// A checked box removes both the stored task and its file, while an
							// unchecked box removes only the stored task and leaves the file on
							// disk. Either way, the row leaves the adapter chosen by mPosition.
							if (mCBox_delete.isChecked()) {
								DownloadTaskManager.getInstance(mContext)
										.deleteDownloadTask(mDownloadTask);
								DownloadTaskManager.getInstance(mContext)
										.deleteDownloadTaskFile(mDownloadTask);

								if (mPosition == 1) {
									DownloadedFragment.mDownloadedAdapter
											.remove(mDownloadTask);
									DownloadedFragment.mDownloadedAdapter
											.notifyDataSetChanged();
								} else if (mPosition == 2) {
									DownloadingFragment.mDownloadingAdapter
											.remove(mDownloadTask);
									DownloadingFragment.mDownloadingAdapter
											.notifyDataSetChanged();
								}

								Toast.makeText(
										mContext,
										getResources()
												.getString(
														R.string.download_deleted_task_file_ok),
										Toast.LENGTH_LONG).show();
							} else {
								DownloadTaskManager.getInstance(mContext)
										.deleteDownloadTask(mDownloadTask);

								if (mPosition == 1) {
									DownloadedFragment.mDownloadedAdapter
											.remove(mDownloadTask);
									DownloadedFragment.mDownloadedAdapter
											.notifyDataSetChanged();
								} else if (mPosition == 2) {
									DownloadingFragment.mDownloadingAdapter
											.remove(mDownloadTask);
									DownloadingFragment.mDownloadingAdapter
											.notifyDataSetChanged();
								}
								Toast.makeText(
										mContext,
										getResources().getString(
												R.string.download_deleted_task_ok),
										Toast.LENGTH_LONG).show();

							}

						} else if (flag == 3) {
							
							 String url = mEditText_url.getText().toString();
					                String name = mEditText.getText().toString();
					                if (!(url.isEmpty() || name .isEmpty())) {
					                    String type = null;
					                    try {
					                        // A link with no dot throws here: substring(-1).
					                        type = url.substring(url.lastIndexOf(".")).substring(1);
					                    } catch (Exception e) {
					                        Toast.makeText(mContext, "Wrong link", Toast.LENGTH_LONG).show();
					                    }
					                    if (type != null) {
					                        Intent Download_Service = new Intent(mContext,
					                                DownloadService.class);
					                        Download_Service.putExtra("name", name);
					                        Download_Service.putExtra("type", type);
					                        Download_Service.putExtra("url", url);
					                        // Queued links always save to the base UDM folder.
					                        Download_Service.putExtra("path", mConstant.SDCARD);
					                        mContext.startService(Download_Service);
					                    }
					                } else {
					                	Toast.makeText(mContext, "please complete the empty records", Toast.LENGTH_LONG).show();
					                }
						}else if(flag == 4){
							// Rename keeps the old extension with its dot, so "clip.mp4" renamed
							// to "trip" becomes "trip.mp4".
							File myfilename = new File(mDownloadTask.getFilePath(),mDownloadTask.getFileName());
					         String oldFileName = mDownloadTask.getFileName();
					         String extension = oldFileName.substring(oldFileName.lastIndexOf("."));
					         String newName = mEditText.getText().toString();
					         if(newName.isEmpty()){
					        	 Toast.makeText(mContext, "please write file name", Toast.LENGTH_SHORT).show();
					         }else{
					         File newFile = new File(mDownloadTask.getFilePath(),newName+extension);
					         // renameTo reports failure by returning false rather than by
					         // throwing, and the task record changes only after the file on disk
					         // has moved.
					         if(!myfilename.renameTo(newFile)){
					        	 Toast.makeText(mContext, "could not rename the file", Toast.LENGTH_SHORT).show();
					         }else{
					         mDownloadTask.setFileName(newName+extension);
					         mDownloadTask.setTitle(newName);
                            // Saves the new file name and title to the task store, then redraws
                            // the downloaded list.
                            DownloadTaskManager.getInstance(mContext).updateDownloadTask(mDownloadTask);
                            DownloadedFragment.mDownloadedAdapter.notifyDataSetChanged();
					         }
					         }
						}
						// Drawer entries 0 and 1 show the finished and in-progress counts,
						// recounted from the store after every confirm in every mode. This also
						// happens after a validation toast, since dismiss follows regardless.
						FragmentDrawer.mDrawerItems.get(0).setNumber(
								DownloadTaskManager.getInstance(mContext)
										.getFinishedDownloadTask().size());
						FragmentDrawer.mDrawerItems.get(1).setNumber(
								DownloadTaskManager.getInstance(mContext)
										.getDownloadingTask().size());
						FragmentDrawer.adapter.notifyDataSetChanged();

						dismiss();
					}
				});

		// Close only dismisses the dialog, with no ad and no counter refresh.
		dialog.findViewById(R.id.close_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		return dialog;
	}

}
