// Stand-in for httpclientandroidlib (Apache HttpClient for Android): the status code of a response.
package ch.boye.httpclientandroidlib;

public class StatusLine {
	private final int mStatusCode;

	public StatusLine(int statusCode) {
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
