/*
 * Builds DownloadTestActivity under Robolectric and runs the main looper so the fragment
 * transactions complete. It then prints the drawer entries from FragmentDrawer's static list and
 * the rows of the downloaded list. Finally it draws the decor view into a bitmap and saves it as a
 * PNG. The native graphics mode is what makes the drawing produce real pixels.
 */
package com.mivavik.udm;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.mivavik.udm.fragment.FragmentDrawer;
import com.mivavik.udm.model.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here; this is not a test. Run it with
 * mvn -B test -Dtest=StartApp: it prints the drawer's entries and the rows of the list on
 * screen, and writes a screenshot of the window to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		DownloadTestActivity activity = Robolectric.buildActivity(DownloadTestActivity.class)
				.setup().get();
		// Fragment commits run on the main looper, so without idling first the list fragment's
		// view would not be there for findViewById.
		shadowOf(Looper.getMainLooper()).idle();

		// The static mDrawerItems is filled by the drawer's onCreateView, so it holds the entries
		// only once the activity has been set up.
		for (FragmentDrawer.NavDrawerItem item : FragmentDrawer.mDrawerItems) {
			System.out.println("drawer: " + item);
		}
		ListView list = (ListView) activity.findViewById(R.id.listdawnloaded);
		System.out.println("list rows: " + list.getCount());
		for (int i = 0; i < list.getCount(); i++) {
			DownloadTask task = (DownloadTask) list.getItemAtPosition(i);
			System.out.println("row: " + task.getTitle() + " " + task.getDownloadState());
		}

		View root = activity.getWindow().getDecorView().getRootView();
		// The bitmap takes the root view's laid-out size, so the screenshot covers the whole
		// window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
