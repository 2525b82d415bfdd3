// Stand-in for httpclientandroidlib (Apache HttpClient for Android): a request body that knows its
// content type and length and writes itself to a stream.
package ch.boye.httpclientandroidlib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * In the library, getContentType returns a Header; here it is a String.
 */
public interface HttpEntity {
	/** The Content-Type header value. */
	public String getContentType();

	/** The body length in bytes, or -1 when unknown. */
	public long getContentLength();

	public void writeTo(OutputStream out) throws IOException;
}
