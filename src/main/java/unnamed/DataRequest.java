/*
 * Runs one request at a time per instance. request cancels any running fetch and starts a worker
 * thread that reads the body in 1 KB chunks, then post hands the outcome to the main thread as
 * onComplete followed by onResponse or onError. The workerThread field decides whether a result
 * still counts.
 */
package unnamed;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

import uk.co.teldera.isubway.SubwayApplication;

/**
 * Fetches a url's binary body on its own thread and hands it to the callback on the main thread.
 * A cancelled request reports nothing.
 */
public class DataRequest {
	private final RequestCallback callback;
	private volatile Thread workerThread;
	private volatile boolean cancelled;

	public DataRequest(final RequestCallback callback) {
		this.callback = callback;
	}

	public void request(final String url, final boolean post) {
		cancel();
		cancelled = false;
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(post ? "POST" : "GET");
					// Any status other than 200 reaches onError as an exception carrying the code,
					// e.g. a 404 gives "HTTP 404".
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new Exception("HTTP " + connection.getResponseCode());
					}
					final ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
					final InputStream in = connection.getInputStream();
					final byte[] chunk = new byte[1024];
					int count;
					while ((count = in.read(chunk)) != -1) {
						buffer.append(chunk, 0, count);
					}
					in.close();
					post(url, buffer, null);
				} catch (final Exception e) {
					post(url, null, e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		});
		workerThread.start();
	}

	private void post(final String url, final ByteArrayBuffer buffer, final Exception error) {
		final Thread source = Thread.currentThread();
		// Checked both here on the worker and again on the main thread, because cancel or a newer
		// request can arrive between posting and running; comparing threads drops results from a
		// replaced worker.
		if (cancelled || source != workerThread) {
			return;
		}
		SubwayApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (cancelled || source != workerThread) {
					return;
				}
				callback.onComplete(url);
				if (error == null) {
					callback.onResponse(buffer);
				} else {
					callback.onError(error);
				}
			}
		});
	}

	public void cancel() {
		cancelled = true;
		if (workerThread != null) {
			workerThread.interrupt();
			workerThread = null;
		}
	}
}
