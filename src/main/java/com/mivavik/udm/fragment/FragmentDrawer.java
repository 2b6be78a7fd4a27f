/*
 * Builds the drawer as a plain ListView with two entries, whose counts are read from
 * DownloadTaskManager when the view is created. The item list and its adapter are static, so other
 * classes can change a count with setNumber and then notify the adapter. Each onCreateView
 * replaces both, so callers must use the current static fields. A picked entry passes its position
 * to DownloadTestActivity.displayView, so the entry order must match that method: 0 is downloaded
 * and 1 is downloading.
 */
package com.mivavik.udm.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivavik.udm.DownloadTestActivity;
import com.mivavik.udm.listener.DownloadTaskManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation drawer: "Downloaded (n)" and "Downloading (n)". Picking an entry shows that
 * list. mDialogFragment updates the counters after each of its actions.
 */
public class FragmentDrawer extends Fragment {

	public static List<NavDrawerItem> mDrawerItems;
	public static ArrayAdapter<NavDrawerItem> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DownloadTaskManager manager = DownloadTaskManager.getInstance(getActivity());
		mDrawerItems = new ArrayList<NavDrawerItem>();
		// The counts are read from the database once, at creation, and do not follow later changes
		// on their own.
		mDrawerItems.add(new NavDrawerItem("Downloaded", manager.getFinishedDownloadTask().size()));
		mDrawerItems.add(new NavDrawerItem("Downloading", manager.getDownloadingTask().size()));
		adapter = new ArrayAdapter<NavDrawerItem>(getActivity(),
				android.R.layout.simple_list_item_1, mDrawerItems);
		ListView listView = new ListView(getActivity());
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((DownloadTestActivity) getActivity()).displayView(position);
			}
		});
		return listView;
	}

	public static class NavDrawerItem {

		private String mTitle;
		private int mNumber;

		NavDrawerItem(String title, int number) {
			mTitle = title;
			mNumber = number;
		}

		public void setNumber(int number) {
			mNumber = number;
		}

		@Override
		public String toString() {
			// simple_list_item_1 displays this string, for example "Downloading (3)".
			return mTitle + " (" + mNumber + ")";
		}
	}
}
