/*
 * Binds each DownloadTask to a download_item row, and reuses a recycled row when the list hands
 * one back. The status line is the state's enum name. Only a DOWNLOADING task gets percent, speed
 * and time left appended, while the progress bar always shows getPercent.
 */
package com.mivavik.udm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivavik.udm.R;
import com.mivavik.udm.model.DownloadState;
import com.mivavik.udm.model.DownloadTask;

import java.util.List;

/**
 * Rows of both download lists: the title, a progress bar and a status line.
 */
public class DownloadingAdapter extends ArrayAdapter<DownloadTask> {

	public DownloadingAdapter(Context context, int resource, List<DownloadTask> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Passing the parent with attachToRoot false keeps the row's layout params without
			// adding the row to the list, which the list does itself.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.download_item,
					parent, false);
		}
		DownloadTask task = getItem(position);
		String status = task.getDownloadState().name();
		// For example, a task at 40% with speed 120 and time 15 reads "DOWNLOADING  40%  120 KB/s
		// time left 15".
		if (task.getDownloadState() == DownloadState.DOWNLOADING) {
			status += "  " + task.getPercent() + "%  " + task.getSpeed() + " KB/s  time left "
					+ task.getTime();
		}
		((TextView) convertView.findViewById(R.id.download_title)).setText(task.getTitle());
		((ProgressBar) convertView.findViewById(R.id.download_progress))
				.setProgress(task.getPercent());
		((TextView) convertView.findViewById(R.id.download_status)).setText(status);
		return convertView;
	}
}
