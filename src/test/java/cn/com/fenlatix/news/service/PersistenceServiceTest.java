package cn.com.fenlatix.news.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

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

	@Test
	public void stoppingTheServiceEndsItsDownloadThread() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<PersistenceService> service = Robolectric.buildService(PersistenceService.class).create();
		// the download thread is the service's only unnamed one ("Thread-N")
		List<Thread> started = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				started.add(thread);
			}
		}
		assertEquals(1, started.size());

		// stopped at once, while it is still after the headers: no loop may go on asking
		service.destroy();

		started.get(0).join(10000);
		assertFalse(started.get(0).isAlive());
		// a stopped download posts no summary
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}
}
