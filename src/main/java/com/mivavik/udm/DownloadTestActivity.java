/*
 * Hosts the download screens. onCreate inflates the drawer layout and shows the downloaded list
 * through displayView. On a first start with a shared plain-text link, it opens mDialogFragment
 * filled in with the link, a target folder and the link's extension. The drawer fragment calls
 * displayView when an entry is picked, and the one menu action opens an empty mDialogFragment
 * under the same "dialog" tag.
 */
package com.mivavik.udm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import com.mivavik.udm.fragment.DownloadedFragment;
import com.mivavik.udm.fragment.DownloadingFragment;
import com.mivavik.udm.fragment.mDialogFragment;
import com.mivavik.udm.log.mConstant;

/**
 * The launcher: a drawer over the two download lists, an "Add" action that queues a link, and
 * the save dialog for a link shared with the app.
 */
public class DownloadTestActivity extends FragmentActivity {

	private DrawerLayout mDrawerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_test);
		// mDrawerLayout must be set before displayView runs, because that method closes the
		// drawers.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// After a rotation the fragment manager brings back the list and any open dialog.
		if (savedInstanceState != null) {
			return;
		}
		displayView(0);

		Intent intent = getIntent();
		if (Intent.ACTION_SEND.equals(intent.getAction())
				&& "text/plain".equals(intent.getType())) {
			String link = intent.getStringExtra(Intent.EXTRA_TEXT);
			// The type is the text after the last dot, so ".../track.mp3" gives "mp3", and a link
			// with no dot gives the whole link.
			String type = link.substring(link.lastIndexOf(".") + 1);
			String folder = mConstant.SDCARD;
			// startsWith also matches an extension followed by a query, such as "mp4?x=1".
			if (type.startsWith("mp4")) {
				folder = mConstant.SDCARD_vedio;
			} else if (type.startsWith("mp3")) {
				folder = mConstant.SDCARD_sound;
			}
			mDialogFragment.newInstance(link, folder, type).show(getSupportFragmentManager(),
					"dialog");
		}
	}

	/** Shows the list of drawer entry 0 (downloaded) or 1 (downloading). */
	public void displayView(int position) {
		// Any position other than 0 shows the downloading list.
		Fragment fragment = position == 0 ? new DownloadedFragment() : new DownloadingFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
				.commit();
		mDrawerLayout.closeDrawers();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Add").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item opens the dialog, since only one item is ever added.
		new mDialogFragment().show(getSupportFragmentManager(), "dialog");
		return true;
	}
}
