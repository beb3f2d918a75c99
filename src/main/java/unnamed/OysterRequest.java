/*
 * Sends the stored name-value pairs as a URL-encoded form POST to the stored url and returns the
 * response stream. execute does its network work on the calling thread, which Android rejects on
 * the main thread. The caller gets the open stream and has to close it.
 */
package unnamed;

import org.apache.http.NameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Posts the Oyster login form to the balance endpoint and hands back the reply's body.
 */
public class OysterRequest {
	private final String url;
	private final List<NameValuePair> params;

	public OysterRequest(final String url, final List<NameValuePair> params) {
		this.url = url;
		this.params = params;
	}

	public InputStream execute() throws IOException {
		final StringBuilder body = new StringBuilder();
		for (final NameValuePair param : params) {
			// Pairs are joined as name=value with '&' between them, and each side is UTF-8
			// encoded; for example, name "a b" with value "x&y" becomes a+b=x%26y.
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// setDoOutput(true) makes this a POST. The body must be written and the stream closed
		// before getInputStream, which waits for the reply.
		final OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		return connection.getInputStream();
	}
}
