// Stand-in for httpclientandroidlib (Apache HttpClient for Android): the answer to a request, here
// only its status line.
package ch.boye.httpclientandroidlib;

public class HttpResponse {
	private final StatusLine mStatusLine;

	public HttpResponse(StatusLine statusLine) {
		mStatusLine = statusLine;
	}

	public StatusLine getStatusLine() {
		return mStatusLine;
	}
}
