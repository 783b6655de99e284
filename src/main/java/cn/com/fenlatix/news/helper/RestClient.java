package cn.com.fenlatix.news.helper;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Wraps an Apache HttpClient for the news API and for image downloads. A static context path, set
 * through setContextPath, is the base of every API URL and must exist before newInstance. Each
 * instance builds its connection settings once and creates the underlying client lazily in
 * getClient. Calls to execute are serialized on the instance, and close shuts the client down so
 * the next request creates a new one. The fetch methods return the body on HTTP 200 and null,
 * after logging, on any other status or error.
 */
public class RestClient {

	/**
	 * Client连接参数
	 */
	private static final int CONNECT_TIMEOUT = 20000;

	/**
	 * Both this and the connect timeout are in milliseconds, so connecting and each socket read
	 * may wait 20 seconds.
	 */
	private static final int SO_TIMEOUT = 20000;

	private static final int SOCKET_BUFFER_SIZE = 8192;

	/**
	 * API路径
	 */
	private static String contextPath = null;

	/**
	 * Client处理器
	 */
	private HttpParams params = null;

	private HttpClient client = null;

	public RestClient() {
		params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
		HttpClientParams.setRedirecting(params, true);
		HttpProtocolParams.setUserAgent(params, "FenlaTix Agent");
	}

	/**
	 * 获取实例
	 * 
	 * @return
	 */
	public static RestClient newInstance() {
		// The public constructor does not check the path; only this factory enforces it.
		if (contextPath == null) {
			throw new IllegalStateException("You should use setContextPath() first");
		}
		return new RestClient();
	}

	/**
	 * 关闭
	 */
	public void close() {
		if (client != null) {
			client.getConnectionManager().shutdown();
			client = null;
		}
	}

	/**
	 * 设置请求api路径
	 * 
	 * @param contextPath
	 */
	public static void setContextPath(String contextPath) {
		// A null argument is ignored, so the previously set path stays in effect.
		if (contextPath != null) {
			RestClient.contextPath = contextPath;
		}
	}

	/**
	 * 获取client
	 * 
	 * @return
	 */
	private HttpClient getClient() {
		if (client == null) {
			// Created on the first request and reused afterwards, since execute calls are
			// synchronized on this instance.
			client = new DefaultHttpClient(params);
		}
		return client;
	}

	/**
	 * 获取二级列表数据
	 * 
	 * @param cat_id
	 * @param page_id
	 * @return
	 */
	public String getArticleListData(Integer cat_id, Integer page_id) {
		try {
			// With cat_id 3 and page_id 2, the URL is the context path followed by
			// /news.php?catid=3&page=2.
			HttpGet get = new HttpGet(new StringBuilder(String.valueOf(contextPath))
					.append("/news.php?catid=").append(cat_id).append("&page=")
					.append(page_id).toString());
			HttpResponse resp;
			// Only execute is under the lock; the body is read afterwards, outside it.
			synchronized (this) {
				resp = getClient().execute(get);
			}

			int sc = resp.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == sc) {
				return ApplicationUtils.inputStreamToString(resp.getEntity().getContent());
			} else {
				Log.i("FenlaTix",
						"Failed to retrieve article - invalid HTTP status code: "
								+ sc);
			}
		} catch (Exception e) {
			Log.i("FenlaTix", "Failed to retrieve article: ", e);
		}
		return null;
	}

	/**
	 * 获取新浪二级列表数据
	 * 
	 * @param catId
	 * @param pageId
	 * @return
	 */
	public String getTsinaListData(Integer catId, Integer pageId) {
		try {
			// Builds the same news.php request as getArticleListData.
			HttpGet get = new HttpGet(new StringBuilder(String.valueOf(contextPath))
					.append("/news.php?catid=").append(catId).append("&page=")
					.append(pageId).toString());
			HttpResponse resp;
			synchronized (this) {
				resp = getClient().execute(get);
			}

			int sc = resp.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == sc) {
				return ApplicationUtils.inputStreamToString(resp.getEntity().getContent());
			} else {
				Log.i("FenlaTix",
						"Failed to retrieve article - invalid HTTP status code: "
								+ sc);
			}
		} catch (Exception e) {
			Log.i("FenlaTix", "Failed to retrieve article: ", e);
		}
		return null;
	}

	/**
	 * 获取新闻头条数据
	 * 
	 * @return
	 */
	public String getHeaderArticleData() {
		try {
			// Requests headline.php under the context path, with no parameters.
			HttpGet get = new HttpGet(new StringBuilder(String.valueOf(contextPath)).append(
					"/headline.php").toString());
			HttpResponse resp;
			synchronized (this) {
				resp = getClient().execute(get);
			}

			int sc = resp.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == sc) {
				return ApplicationUtils.inputStreamToString(resp.getEntity().getContent());
			} else {
				Log.i("FenlaTix",
						"Failed to retrieve header - invalid HTTP status code: "
								+ sc);
			}
		} catch (Exception e) {
			Log.i("FenlaTix", "Failed to retrieve header: ", e);
		}
		return null;
	}

	/**
	 * 保存图片文件
	 * 
	 * @param imageUrl
	 * @param file
	 * @return
	 */
	public boolean saveImageToFile(String imageUrl, File file) {

		// 获取文件数据
		InputStream input = getImage(imageUrl);
		// A failed request returns false without creating the file.
		if (input != null) {
			// 写入文件
			BufferedOutputStream outStream = null;
			try {
				outStream = new BufferedOutputStream(
						new FileOutputStream(file));
				// Copies in 4096-byte chunks until read returns -1 at end of stream.
				byte[] buff = new byte[4096];
				int len;
				while ((len = input.read(buff)) != -1) {
					outStream.write(buff, 0, len);
				}
				return true;
			} catch (Exception ex) {
				Log.i("FenlaTix", "Failed to save image: ", ex);
			} finally {
				// Both streams are closed here on success and failure alike; close errors are
				// swallowed so they do not replace the return value.
				if (input != null) {
					try {
						input.close();
					} catch (Exception ex) {
						// Ignore
					}
				}
				if (outStream != null) {
					try {
						outStream.close();
					} catch (Exception ex) {
						// Ignore
					}
				}
			}
		}
		return false;
	}

	/**
	 * 获取图片文件
	 * 
	 * @param imageUrl
	 * @return
	 */
	private InputStream getImage(String imageUrl) {
		try {
			// imageUrl is used as given, not joined to the context path.
			HttpGet get = new HttpGet(imageUrl);
			get.addHeader("accept", "application/octet-stream");

			HttpResponse resp;
			synchronized (this) {
				resp = getClient().execute(get);
			}
			int sc = resp.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == sc) {
				// The returned stream is still open; saveImageToFile closes it.
				return resp.getEntity().getContent();
			} else {
				Log.i("FenlaTix",
						"Failed to retrieve image - invalid HTTP status code: "
								+ sc);
			}
		} catch (Exception e) {
			Log.i("FenlaTix", "Failed to retrieve image: ", e);
		}
		return null;
	}

}
