/*
 * Checks that ImageFetcher.close returns while one of its downloads is still waiting on the
 * server. A local socket server answers each request half a second late. Once the request is known
 * to have arrived, close runs on a separate thread, so a hang fails the test instead of stalling
 * it.
 */
package cn.com.fenlatix.news.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ImageView;

import cn.com.fenlatix.news.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageFetcherTest {

	@Test
	public void closeDuringADownloadEndsTheWorker() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CountDownLatch asked = new CountDownLatch(1);
		// Port 0 picks a free port, and the loopback address keeps the server local;
		// try-with-resources closes the socket at the end, which makes accept throw and ends the
		// server thread.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// an image server that answers each request half a second late
			new Thread(() -> {
				while (true) {
					try (Socket socket = server.accept()) {
						// Counting down on accept proves that the fetcher's request reached the
						// server, so close runs in the middle of the download.
						asked.countDown();
						Thread.sleep(500);
						socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\nx".getBytes());
					} catch (Exception e) {
						return; // the test is over
					}
				}
			}).start();
			RestClient.setContextPath(app.getString(R.string.host_uri));
			ImageFetcher fetcher = new ImageFetcher(73);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", "http://127.0.0.1:" + server.getLocalPort() + "/images/late.png");
			// The image entry names the local server's port, and the target file is in the app's
			// image cache.
			fetcher.addTask(map, new File(CacheHelper.getImageDir(app), "late.png"), new ImageView(app));
			assertTrue(asked.await(10, TimeUnit.SECONDS));

			Thread closing = new Thread(fetcher::close);
			closing.start();
			closing.join(10000);
			// The join waits at most ten seconds; if the thread is still alive after that, close
			// blocked.
			assertFalse(closing.isAlive());
		}
	}
}
