// Stand-in for httpclientandroidlib (Apache HttpClient for Android): sends a request for real over
// java.net.HttpURLConnection and reads the whole answer.
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpClient {
	/**
	 * Both timeouts are 30 s here. The library's DefaultHttpClient sets none unless asked.
	 */
	private static final int TIMEOUT_MS = 30 * 1000;

	public DefaultHttpClient() {
	}

	public HttpResponse execute(HttpPost request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(request.getURI()).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);

			HttpEntity entity = request.getEntity();
			if (entity != null) {
				connection.setRequestProperty("Content-Type", entity.getContentType());
				long length = entity.getContentLength();
				if (length >= 0) {
					connection.setFixedLengthStreamingMode(length);
				} else {
					connection.setChunkedStreamingMode(0);
				}
			} else {
				connection.setFixedLengthStreamingMode(0);
			}

			OutputStream out = connection.getOutputStream();
			try {
				if (entity != null) {
					entity.writeTo(out);
				}
			} finally {
				out.close();
			}

			int status = connection.getResponseCode();
			InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
			if (in != null) {
				try {
					byte[] buffer = new byte[4096];
					while (in.read(buffer) != -1) {
						// the answer is read to the end and dropped
					}
				} finally {
					in.close();
				}
			}
			return new HttpResponse(new StatusLine(status));
		} finally {
			connection.disconnect();
		}
	}

	public void close() {
	}
}
