// Stand-in for httpclientandroidlib (Apache HttpClient for Android): collects named parts and
// builds a multipart/form-data body with a random boundary.
package ch.boye.httpclientandroidlib.entity.mime;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.ContentBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartEntityBuilder {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final List<String> mNames = new ArrayList<String>();
	private final List<ContentBody> mBodies = new ArrayList<ContentBody>();

	private MultipartEntityBuilder() {
	}

	public static MultipartEntityBuilder create() {
		return new MultipartEntityBuilder();
	}

	public MultipartEntityBuilder addPart(String name, ContentBody body) {
		mNames.add(name);
		mBodies.add(body);
		return this;
	}

	public HttpEntity build() {
		// The library draws a random alphanumeric boundary. This one is "----" plus the 32 hex
		// digits of a random UUID.
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		return new MultipartEntity(boundary, new ArrayList<String>(mNames),
				new ArrayList<ContentBody>(mBodies));
	}

	private static final class MultipartEntity implements HttpEntity {
		private final String mBoundary;
		private final List<String> mNames;
		private final List<ContentBody> mBodies;

		MultipartEntity(String boundary, List<String> names, List<ContentBody> bodies) {
			mBoundary = boundary;
			mNames = names;
			mBodies = bodies;
		}

		@Override
		public String getContentType() {
			return "multipart/form-data; boundary=" + mBoundary;
		}

		@Override
		public long getContentLength() {
			long length = 0;
			for (int i = 0; i < mBodies.size(); ++i) {
				long bodyLength = mBodies.get(i).getContentLength();
				if (bodyLength < 0) {
					return -1;
				}
				length += header(i).length + bodyLength + 2;
			}
			return length + closing().length;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			for (int i = 0; i < mBodies.size(); ++i) {
				out.write(header(i));
				mBodies.get(i).writeTo(out);
				out.write("\r\n".getBytes(UTF8));
			}
			out.write(closing());
			out.flush();
		}

		/** Boundary line and part headers, up to and including the blank line. */
		private byte[] header(int i) {
			ContentBody body = mBodies.get(i);
			StringBuilder sb = new StringBuilder();
			sb.append("--").append(mBoundary).append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append(quote(mNames.get(i))).append('"');
			if (body.getFilename() != null) {
				sb.append("; filename=\"").append(quote(body.getFilename())).append('"');
			}
			sb.append("\r\n");
			sb.append("Content-Type: ").append(body.getMimeType()).append("\r\n");
			if (body.getFilename() != null) {
				sb.append("Content-Transfer-Encoding: binary\r\n");
			}
			sb.append("\r\n");
			return sb.toString().getBytes(UTF8);
		}

		private byte[] closing() {
			return ("--" + mBoundary + "--\r\n").getBytes(UTF8);
		}

		private static String quote(String s) {
			return s.replace("\\", "\\\\").replace("\"", "\\\"");
		}
	}
}
