/*
 * Base class for the Robolectric tests. Each test gets a fresh loopback HTTP server that trickles
 * BODY out in 4 KB chunks, slowly enough for a transfer to be paused midway, and that records the
 * Range header it last saw. The helpers drive the real screens: launch and rotate create and
 * recreate the activity, addToQueue and runService go from the Add action to a started
 * DownloadService, and pickDrawerEntry and clickSwipeMenuItem act on the drawer and the list rows.
 * idle and waitFor run the main looper before assertions read the results.
 */
package com.mivavik.udm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mivavik.udm.fragment.mDialogFragment;
import com.mivavik.udm.listener.DownloadTaskManager;
import com.mivavik.udm.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: a slow HTTP server on 127.0.0.1 that serves BODY under /file* and
 * answers Range requests (404 elsewhere), and the steps of the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	/**
	 * At 256 KB and one 4 KB chunk every 15 ms, the whole body takes 64 writes, or about a second.
	 */
	protected static final byte[] BODY = new byte[256 * 1024];
	protected HttpServer mServer;
	/**
	 * mRange is volatile because the server's executor threads write it while the test thread
	 * reads it.
	 */
	protected volatile String mRange;
	protected DownloadTestActivity mActivity;
	protected ActivityController<DownloadTestActivity> mController;

	@Before
	public void startServer() throws Exception {
		// The fixed seed refills BODY with the same bytes in every test, so a downloaded file can
		// be compared against known content.
		new Random(7).nextBytes(BODY);
		// Port 0 lets the system choose a free port, which url() reads back.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			if (!exchange.getRequestURI().getPath().startsWith("/file")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			String range = exchange.getRequestHeaders().getFirst("Range");
			// Only the digits of the header are kept, so "bytes=65536-" becomes 65536, and a
			// request with no header starts at 0.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			mRange = range;
			// The length sent is what remains after the offset, for example 196,608 for an offset
			// of 65,536, and the app adds its offset back to get the total.
			exchange.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = from; i < BODY.length; i += 4096) {
					out.write(BODY, i, Math.min(4096, BODY.length - i));
					out.flush();
					// The pause between chunks keeps a transfer running long enough for a test to
					// pause it.
					Thread.sleep(15);
				}
			} catch (Exception e) {
				// the app stopped reading
			}
		});
		// A cached pool lets an abandoned response keep sleeping while a resumed request is served
		// on another thread.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	protected String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	protected void launch(Intent intent) {
		// setup() runs create, start, resume and visible, so the drawer and the first list exist
		// when launch returns.
		mController = Robolectric.buildActivity(DownloadTestActivity.class, intent).setup();
		mActivity = mController.get();
		idle();
	}

	/** Turns the screen: the activity and its fragments are recreated from their saved state. */
	protected void rotate() {
		// recreate builds a new activity from the saved state, so mActivity must be reassigned and
		// view references taken earlier no longer belong to the screen.
		mActivity = mController.recreate().get();
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the transfer threads, running what they post to the main thread. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 tries of 20 ms each, about 10 seconds, before the final assertion fails.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(condition.call());
	}

	protected DownloadTaskManager manager() {
		return DownloadTaskManager.getInstance(RuntimeEnvironment.getApplication());
	}

	protected mDialogFragment dialog(String tag) {
		return (mDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	protected void clickOk(mDialogFragment dialog) {
		dialog.getDialog().findViewById(R.id.positive_button).performClick();
		idle();
	}

	/** Add from the action bar, filled in and confirmed: the service intent it sent, if any. */
	protected Intent addToQueue(String name, String url) {
		// Index 0 is the only item, the "Add" action from onCreateOptionsMenu.
		shadowOf(mActivity).clickMenuItem(0);
		idle();
		dialog("dialog").mEditText.setText(name);
		dialog("dialog").mEditText_url.setText(url);
		clickOk(dialog("dialog"));
		// getNextStartedService gives null when the dialog started no service.
		return shadowOf(mActivity).getNextStartedService();
	}

	/** Runs DownloadService as Android does with the intent that the dialog sent. */
	protected DownloadService runService(Intent intent) {
		return Robolectric.buildService(DownloadService.class, intent).create()
				.startCommand(0, 1).get();
	}

	/** Swipes a row left, and taps the item of the menu that opens. */
	protected void clickSwipeMenuItem(ListView list, int row, int item) {
		View rowView = list.getChildAt(row);
		// The touch begins 10 px inside the right edge, at the row's vertical middle, and moves
		// 200 px left over three events with the same timestamp.
		float x = list.getWidth() - 10, y = rowView.getTop() + rowView.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x - 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x - 200, y, 0));
		idle();
		// Menu item n is taken as child 1 + n of the swiped row, skipping child 0, and the
		// assertion checks that the item is visible on screen.
		View itemView = ((ViewGroup) list.getChildAt(row)).getChildAt(1 + item);
		assertTrue(itemView.getGlobalVisibleRect(new Rect()));
		itemView.performClick();
		idle();
	}

	/** Picks a drawer entry; returns the list that it shows. */
	protected ListView pickDrawerEntry(int position) {
		ListView drawer = (ListView) mActivity.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_navigation_drawer).getView();
		// The drawer fragment's view is its ListView itself, so this click reaches the listener
		// that calls displayView.
		drawer.performItemClick(null, position, position);
		idle();
		// The id looked up follows the same 0/1 mapping as displayView.
		return (ListView) mActivity.findViewById(position == 0 ? R.id.listdawnloaded
				: R.id.listdawnloading);
	}
}
