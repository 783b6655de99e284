package cn.com.fenlatix.news.helper;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Downloads thumbnails on one background daemon thread and shows them in their ImageViews. addTask
 * lazily creates the bounded queue, a RestClient and the worker on first use. The worker takes
 * tasks in order and saves each image to its cache file. It then posts the decode and
 * setImageBitmap to the view's UI thread. close stops the worker and releases the client, and a
 * later addTask starts everything afresh.
 */
public class ImageFetcher {

	private volatile BlockingQueue<ImageFetcherTask> taskQueue = null;

	private Thread workingThread = null;

	private RestClient client = null;

	/**
	 * offer drops new tasks without error once 255 are waiting, leaving those views on their
	 * placeholder.
	 */
	private static final int QUEUE_SIZE = 255;

	private float mHeight = 73;

	public ImageFetcher(float height) {
		this.mHeight = height;
	}

	public void addTask(Map<String, Object> map, File imageFile,
			ImageView imageView) {

		// 初始化相关操作
		if (taskQueue == null) {
			taskQueue = new ArrayBlockingQueue<ImageFetcherTask>(QUEUE_SIZE);
			// newInstance throws IllegalStateException unless RestClient.setContextPath has
			// already run.
			client = RestClient.newInstance();

			// 设置工作线程
			workingThread = new Thread() {
				@Override
				public void run() {
					// close() ends the thread: its interrupt stops a wait for the next task, and
					// the queue it clears stops the loop after a download in progress.
					while (taskQueue != null) {
						try {
							// Any other Throwable is only logged so that one bad download does not
							// stop the loop.
							fetchImage(taskQueue.take());
						} catch (InterruptedException e) {
							return;
						} catch (Throwable t) {
							Log.e("FenlaTix",
									"ImageFetcher - Failed to fetch image from server",
									t);
						}
					}
				}
			};
			workingThread.setName("Image_Fetcher");
			workingThread.setDaemon(true);
			workingThread.start();
		}
		// 添加获取任务
		taskQueue.offer(new ImageFetcherTask(map, imageFile, imageView));
	}

	/**
	 * 关闭操作
	 */
	public void close() {
		if (taskQueue != null) {
			taskQueue.clear();
			taskQueue = null;

			client.close();
			client = null;

			workingThread.interrupt();
			try {
				workingThread.join();
			} catch (InterruptedException e) {
				// Ignored
			}
			workingThread = null;
		}
	}

	private void fetchImage(final ImageFetcherTask task) {
		// client is null after close, so a task taken during shutdown is skipped.
		if (client != null) {
			if (client.saveImageToFile((String) task.map.get("image"),
					task.imageFile)) {
				// Views may only be touched on the UI thread, so the decode and setImageBitmap run
				// via post; nothing is posted when the save fails.
				task.imageView.post(new Runnable() {
					@Override
					public void run() {
						task.imageView.clearAnimation();
						WeakReference<Bitmap> bitmapReference = new WeakReference<Bitmap>(
								ApplicationUtils.getSmallBitmapDependHeight(
										task.imageFile.getAbsolutePath(),
										mHeight));
						task.imageView.setImageBitmap(bitmapReference.get());
					}
				});
			}
		}
	}

	/**
	 * 获取任务
	 */
	private class ImageFetcherTask {

		Map<String, Object> map = null;

		File imageFile = null;

		ImageView imageView = null;

		public ImageFetcherTask(Map<String, Object> map, File imageFile,
				ImageView imageView) {
			this.map = map;
			this.imageFile = imageFile;
			this.imageView = imageView;
		}
	}
}
