/*
 * Fetches the body of a URL on a background thread and hands the body or the failure to a
 * ResponseListener on the main thread. execute cancels any request this object already has
 * running, then starts a worker thread. The worker opens an instrumented connection, reads the
 * whole body through readStream and posts onSuccess or onError via
 * SubwayApplication.runOnMainThread. The caller and the worker share the cancelled flag, and a
 * cancelled or interrupted worker posts nothing. url is only a label that the caller sets and
 * getUrl returns; it is not the address that execute fetches.
 */
package uk.co.teldera.isubway.comms;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.utils.Logger;

public class HttpRequest {
	public enum RequestState {
		NOT_REQUESTED,
		REQUESTING,
		REQUEST_SUCCESS,
		REQUEST_FAIL
	}

	public interface ResponseListener {
		void onSuccess(HttpRequest request, String response);
		void onError(HttpRequest request, Exception error);
	}

	private String url;
	private String tag;
	private Thread workerThread;
	/**
	 * Written on the caller's thread by cancel and execute, and read by the worker just before it
	 * posts a result.
	 */
	private volatile boolean cancelled;
	private ResponseListener listener;
	private int requestId;
	private String authorization;

    /**
     * Used for both the connect timeout and the read timeout, so a stalled server can hold the
     * worker for up to 30,000 ms in each phase.
     */
    private static int timeoutMillis = 30 * 1000;

    public HttpRequest(ResponseListener listener) {
		this.listener = listener;
	}
	
	public void execute(final String url) {
		// Make sure previous requests are cancelled
		cancel();
		// After the cancel above sets the flag, this resets it; without the reset, a second
		// execute on the same object would never report a result.
		setCancelled(false);

		final HttpRequest request = this;
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
                BufferedInputStream in = null;

				try {
					// Setup connection
					URL thisUrl = new URL(url);
					urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(thisUrl.openConnection());
					urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible )");
					urlConnection.setRequestProperty("Accept", "*/*");
					// The header is sent only when setAuthorization stored a non-null value before
					// execute ran.
					if (authorization!=null)
						urlConnection.setRequestProperty("Authorization", authorization);
                    try {
                        urlConnection.setConnectTimeout(timeoutMillis);
                        urlConnection.setReadTimeout(timeoutMillis);
                    }catch (IllegalArgumentException e) {
                        Logger.debug("timeout", e.getMessage());
                    }
					urlConnection.connect();
					Logger.debug("MXHttpRequest", "URL: " + urlConnection.getURL());
                    Logger.debug("MXHttpRequest", "Response Code: " + Integer.toString(urlConnection.getResponseCode()));

					// Only codes 400 and 500 have their error stream read and logged here; for
					// other codes of 400 and above, getInputStream throws an IOException, which
					// lands in the same catch block.
					if ((urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) || (urlConnection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR)) {

						InputStream error = urlConnection.getErrorStream();
						Logger.error("MXHttpRequest", "Error " + urlConnection.getResponseCode() + ":" + HttpRequest.this.readStream(error));

						// For these two codes, onError receives this bare Exception, which has no
						// message.
						throw new Exception();

					}

					// Read response
					InputStream inStream = urlConnection.getInputStream();
					in = new BufferedInputStream(inStream);
					String response = HttpRequest.this.readStream(in);

					// Post result
					if (!isCancelled() && !Thread.currentThread().isInterrupted()) {
                        SubwayApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onSuccess(request, response);
                                }
                            }
                        });
                    }
				} catch (final Exception e) {
					// Failures of a cancelled or interrupted request are dropped without any
					// callback.
					if (!Thread.currentThread().isInterrupted() && !isCancelled()) {
                        SubwayApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(request, e);
                                }
                            }
                        });

					}
				} finally {
                    // Errors from close and disconnect are swallowed, so cleanup never changes a
                    // result that was already posted.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    } catch(Exception e) {

                    }
				}
			}
		});
		
		workerThread.start();
	}
	
	/**
	 * Does nothing while no worker exists. The worker can keep running until its I/O ends, so the
	 * cancelled flag is what suppresses its result.
	 */
	public void cancel() {
		if (workerThread != null) {
			setCancelled(true);
			workerThread.interrupt();
			workerThread = null;
		}
	}
	
	private synchronized void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	
	private synchronized boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * readLine drops line breaks, so multi-line bodies come back joined with no separator. A read
	 * error throws an unchecked exception instead of returning a partial body.
	 */
	private String readStream(InputStream inStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
		StringBuilder stringBuilder = new StringBuilder();
	    String line;
	    
	    try {
	        while ((line = reader.readLine()) != null) {
	            stringBuilder.append(line);
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	        throw new RuntimeException(e);
	    } finally {
	        try {
	        	reader.close();
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }
	    String response = stringBuilder.toString();
	    return response;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		cancel();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}
	
	public int getRequestId() {
		return this.requestId;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
