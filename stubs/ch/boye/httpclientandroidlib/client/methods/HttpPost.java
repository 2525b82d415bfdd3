// Stand-in for httpclientandroidlib (Apache HttpClient for Android): a POST request to a URL with
// an optional body.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.HttpEntity;

public class HttpPost {
	private final String mUri;
	private HttpEntity mEntity;

	public HttpPost(String uri) {
		mUri = uri;
	}

	/**
	 * This gives a String, unlike the library's HttpPost, which gives a java.net.URI.
	 */
	public String getURI() {
		return mUri;
	}

	public HttpEntity getEntity() {
		return mEntity;
	}

	public void setEntity(HttpEntity entity) {
		mEntity = entity;
	}
}
