package unnamed;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Receives a DataRequest's outcome on the main thread: onComplete with the url when the request
 * has ended, then onResponse with the body, or onError when it failed.
 */
public interface RequestCallback {
	void onComplete(String url);

	void onResponse(ByteArrayBuffer buffer);

	void onError(Exception e);
}
