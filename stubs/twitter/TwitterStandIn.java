// Stand-in for Twitter's OAuth 1.0a and status/direct-message endpoints (api.twitter.com), served on
// 127.0.0.1 with com.sun.net.httpserver for the real twitter4j to talk to. It knows one app (consumer
// key and secret) and one account, and checks the HMAC-SHA1 signature of every OAuth request.
// POST oauth/request_token issues a request token for the oauth_callback; GET oauth/authorize is the
// sign-in page, whose "Authorize app" link (oauth/authorize/allow) redirects to the callback with
// oauth_token and a fresh oauth_verifier and whose "Cancel" link redirects with denied; POST
// oauth/access_token checks the verifier and issues an access token "<user id>-<random>". With an
// access token, POST 1.1/statuses/update.json and update_with_media.json post a status and
// 1.1/direct_messages/events/new.json sends a direct message, answered in Twitter's JSON; posted()
// lists what was posted. Anything else is refused with 401. twitter4j is pointed at it through its
// own configuration (twitter4j.properties, or the system properties twitter4j.oauth.requestTokenURL,
// twitter4j.oauth.authorizationURL, twitter4j.oauth.accessTokenURL and twitter4j.restBaseURL).
// Run alone: java twitter.TwitterStandIn KEY SECRET [PORT] (prints those system properties).
package twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import twitter4j.JSONObject;

public class TwitterStandIn {
	public static final long USER_ID = 783214L;
	public static final String SCREEN_NAME = "standin_user";

	private final String mConsumerKey;
	private final String mConsumerSecret;
	private final HttpServer mServer;
	private final SecureRandom mRandom = new SecureRandom();
	private final AtomicLong mNextId = new AtomicLong(1);
	/** request token -> {secret, callback, verifier (null until allowed)} */
	private final Map<String, String[]> mRequestTokens = new ConcurrentHashMap<>();
	/** access token -> secret */
	private final Map<String, String> mAccessTokens = new ConcurrentHashMap<>();
	private final List<String> mPosted = new CopyOnWriteArrayList<>();

	public TwitterStandIn(String consumerKey, String consumerSecret, int port) throws IOException {
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static void main(String[] args) throws IOException {
		TwitterStandIn standIn = new TwitterStandIn(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.out.println("-Dtwitter4j.oauth.requestTokenURL=" + standIn.url("oauth/request_token")
				+ " -Dtwitter4j.oauth.authorizationURL=" + standIn.url("oauth/authorize")
				+ " -Dtwitter4j.oauth.accessTokenURL=" + standIn.url("oauth/access_token")
				+ " -Dtwitter4j.restBaseURL=" + standIn.url("1.1/"));
	}

	public String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + path;
	}

	/** What was posted, in order: "status TEXT", "status TEXT with media", "dm RECIPIENT TEXT". */
	public List<String> posted() {
		return mPosted;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> form = type.startsWith("application/x-www-form-urlencoded")
					? form(new String(body, StandardCharsets.UTF_8)) : new TreeMap<>();
			if (path.startsWith("/oauth/authorize")) {
				String[] request = mRequestTokens.get(String.valueOf(query.get("oauth_token")));
				if (request == null) {
					answer(ex, 401, "text/plain", "unknown request token");
				} else if (path.equals("/oauth/authorize")) {
					answer(ex, 200, "text/html", "<html><head><title>Authorize app</title></head><body>"
							+ "<a id=\"allow\" href=\"/oauth/authorize/allow?oauth_token=" + query.get("oauth_token")
							+ "\">Authorize app</a> <a id=\"deny\" href=\"/oauth/authorize/deny?oauth_token="
							+ query.get("oauth_token") + "\">Cancel</a></body></html>");
				} else {
					String verifier = path.endsWith("/allow") ? random() : null;
					request[2] = verifier;
					ex.getResponseHeaders().set("Location", request[1] + (request[1].contains("?") ? "&" : "?")
							+ (verifier != null ? "oauth_token=" + query.get("oauth_token") + "&oauth_verifier=" + verifier
									: "denied=" + query.get("oauth_token")));
					answer(ex, 302, "text/plain", "");
				}
				return;
			}
			Map<String, String> oauth = oauthHeader(ex.getRequestHeaders().getFirst("Authorization"));
			Map<String, String> all = new TreeMap<>(oauth);
			all.putAll(form);
			String token = oauth.get("oauth_token");
			String[] request = token == null ? null : mRequestTokens.get(token);
			String tokenSecret = token == null ? "" : request != null ? request[0] : mAccessTokens.get(token);
			// Only the signature is checked here. oauth_timestamp and oauth_nonce are never looked
			// at, so old or replayed requests pass, whereas Twitter refuses them.
			if (!mConsumerKey.equals(oauth.get("oauth_consumer_key")) || tokenSecret == null
					|| !signatureOk(ex, oauth, query, form, tokenSecret)) {
				answer(ex, 401, "application/json", "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
				return;
			}
			if (path.equals("/oauth/request_token") && token == null && all.get("oauth_callback") != null) {
				String newToken = random();
				mRequestTokens.put(newToken, new String[] { random(), all.get("oauth_callback"), null });
				answer(ex, 200, "text/plain", "oauth_token=" + newToken + "&oauth_token_secret="
						+ mRequestTokens.get(newToken)[0] + "&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth/access_token") && request != null && request[2] != null
					&& request[2].equals(all.get("oauth_verifier"))) {
				mRequestTokens.remove(token);
				String accessToken = USER_ID + "-" + random();
				mAccessTokens.put(accessToken, random());
				answer(ex, 200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret="
						+ mAccessTokens.get(accessToken) + "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
			} else if (request == null && token != null && path.equals("/1.1/statuses/update.json") && form.get("status") != null) {
				mPosted.add("status " + form.get("status"));
				answer(ex, 200, "application/json", status(form.get("status")));
			} else if (request == null && token != null && path.equals("/1.1/statuses/update_with_media.json")) {
				Map<String, String> parts = multipart(type, body);
				if (parts.get("status") == null || parts.get("media[]") == null || parts.get("media[]").isEmpty()) {
					answer(ex, 400, "application/json", "{\"errors\":[{\"code\":44,\"message\":\"media parameter is missing.\"}]}");
					return;
				}
				mPosted.add("status " + parts.get("status") + " with media");
				answer(ex, 200, "application/json", status(parts.get("status")));
			} else if (request == null && token != null && path.equals("/1.1/direct_messages/events/new.json")) {
				JSONObject create = new JSONObject(new String(body, StandardCharsets.UTF_8))
						.getJSONObject("event").getJSONObject("message_create");
				String recipient = create.getJSONObject("target").getString("recipient_id");
				String text = create.getJSONObject("message_data").getString("text");
				mPosted.add("dm " + recipient + " " + text);
				answer(ex, 200, "application/json", new JSONObject().put("event", new JSONObject()
						.put("type", "message_create").put("id", String.valueOf(mNextId.getAndIncrement()))
						.put("created_timestamp", String.valueOf(System.currentTimeMillis()))
						.put("message_create", new JSONObject().put("target", new JSONObject().put("recipient_id", recipient))
								.put("sender_id", String.valueOf(USER_ID))
								.put("message_data", new JSONObject().put("text", text)))).toString());
			} else {
				// An unknown path also ends here with 401 and code 89, whereas Twitter answers an
				// unknown path with 404 and code 34.
				answer(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
			}
		} catch (Exception e) {
			answer(ex, 400, "text/plain", String.valueOf(e));
		}
	}

	private String status(String text) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String now = format.format(new Date());
		long id = mNextId.getAndIncrement();
		return new JSONObject().put("created_at", now).put("id", id).put("id_str", String.valueOf(id))
				.put("text", text).put("user", new JSONObject().put("id", USER_ID).put("id_str", String.valueOf(USER_ID))
						.put("screen_name", SCREEN_NAME).put("name", SCREEN_NAME).put("created_at", now)).toString();
	}

	private boolean signatureOk(HttpExchange ex, Map<String, String> oauth, Map<String, String> query,
			Map<String, String> form, String tokenSecret) throws Exception {
		TreeMap<String, String> params = new TreeMap<>();
		for (Map<String, String> source : List.of(oauth, query, form)) {
			for (Map.Entry<String, String> e : source.entrySet()) {
				if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
					params.put(encode(e.getKey()), encode(e.getValue()));
				}
			}
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			normalized.append(normalized.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		}
		String base = ex.getRequestMethod() + "&" + encode("http://" + ex.getRequestHeaders().getFirst("Host").toLowerCase(Locale.US)
				+ ex.getRequestURI().getRawPath()) + "&" + encode(normalized.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((encode(mConsumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		return expected.equals(oauth.get("oauth_signature"));
	}

	private static Map<String, String> oauthHeader(String header) {
		Map<String, String> map = new TreeMap<>();
		if (header != null && header.startsWith("OAuth ")) {
			Matcher m = Pattern.compile("([\\w.~%-]+)=\"([^\"]*)\"").matcher(header.substring(6));
			while (m.find()) {
				map.put(decode(m.group(1)), decode(m.group(2)));
			}
		}
		return map;
	}

	/** Text parts of a multipart/form-data body by name; a file part gives its bytes as ISO-8859-1 text. */
	private static Map<String, String> multipart(String type, byte[] body) {
		Map<String, String> parts = new TreeMap<>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + type.replaceAll(".*boundary=", ""))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (split > 0 && name.find() && name.start() < split) {
				String value = part.substring(split + 4, part.length() - 2);
				parts.put(name.group(1), part.substring(0, split).contains("filename=") ? value
						: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return parts;
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> map = new TreeMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return map;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private String random() {
		byte[] bytes = new byte[16];
		mRandom.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static void answer(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
