/*
 * Checks the offline download thread of PersistenceService. Creating the service starts the
 * thread, destroying the service has to end it, and a run that ends on its own posts a summary
 * notification. The thread is found by comparing the JVM's threads before and after create and
 * keeping new ones with the default "Thread-N" name.
 */
package cn.com.fenlatix.news.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.Support;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PersistenceServiceTest {

	@Before
	public void setUp() throws Exception {
		Support.setUp();
	}

	/** The unnamed threads ("Thread-N") started since before: the download thread, if still running. */
	private static List<Thread> downloadThreads(Set<Thread> before) {
		List<Thread> started = new ArrayList<Thread>();
		// getAllStackTraces lists the threads alive at the moment of the call.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// The before set leaves out threads that were already running; a new thread that was
			// given its own name would not be found.
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				started.add(thread);
			}
		}
		return started;
	}

	@Test
	public void stoppingTheServiceEndsItsDownloadThread() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Only create() is run, and no start command is sent.
		ServiceController<PersistenceService> service = Robolectric.buildService(PersistenceService.class).create();
		List<Thread> started = downloadThreads(before);
		// Exactly one new thread with a default name has to appear.
		assertEquals(1, started.size());
		Thread download = started.get(0);

		// stopped at once, while it is still after the headers: no loop may go on asking
		service.destroy();

		// The join waits at most ten seconds; a thread still running after destroy would be alive
		// here.
		download.join(10000);
		assertFalse(download.isAlive());
		// a stopped download posts no summary
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}

	@Test
	public void anUnreachableServerEndsTheDownloadWithItsSummary() throws Exception {
		// With the local server stopped, every request fails.
		Support.stopServer();
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Robolectric.buildService(PersistenceService.class).create();
		// The thread may already have ended and left the list empty; any thread still listed has
		// to end within ten seconds.
		for (Thread download : downloadThreads(before)) {
			download.join(10000);
			assertFalse(download.isAlive());
		}
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification carries a RemoteViews layout, so its text is read by inflating that
		// layout into a FrameLayout.
		View summary = shadowOf(manager).getAllNotifications().get(0).contentView.apply(app, new FrameLayout(app));
		assertEquals("离线新闻成功5条,失败500条。",
				((TextView) summary.findViewById(R.id.offline_download_title_tv)).getText().toString());
	}
}
