// Stand-in for httpclientandroidlib (Apache HttpClient for Android): one part's content in a
// multipart body.
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody {
	/** The filename for Content-Disposition, or null for a plain form field. */
	public String getFilename();

	public String getMimeType();

	/** The content length in bytes, or -1 when unknown. */
	public long getContentLength();

	public void writeTo(OutputStream out) throws IOException;
}
