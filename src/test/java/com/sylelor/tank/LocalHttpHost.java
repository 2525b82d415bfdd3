package com.sylelor.tank;

import android.content.Intent;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.android.controller.ActivityController;

/**
 * Test host: while open, every http request the code makes goes to a local proxy on 127.0.0.1
 * (never the network), and every https request through it to a local TLS server whose key the
 * code's connections trust meanwhile. Both answer {@link #status} with {@link #body} and keep the
 * request. Closing waits for the two reports of each launch made through it.
 */
public final class LocalHttpHost implements AutoCloseable
{
	/** A request as it came: the URI absolute over http, path and query over https; the body's bytes as ISO-8859-1 characters. */
	public record Request(String method, String uri, String contentType, String body)
	{
		@Override
		public String toString()
		{
			// Request line and body, split by one newline; next() matches against this text.
			return method + " " + uri + "\n" + body;
		}
	}

	private static SSLContext sTls;
	/**
	 * Read once per answer, so a change made mid-test applies from the next request.
	 */
	public volatile byte[] body = new byte[0];
	public volatile int status = 200;
	/**
	 * mAll keeps every request for allReportsIn; mUnread loses each one that next() returns.
	 */
	private final List<Request> mAll = new ArrayList<>();
	private final List<Request> mUnread = new ArrayList<>();
	private final HttpServer mServer;
	private final HttpsServer mTlsServer;
	private final ServerSocket mTunnel;
	private final ProxySelector mOld = ProxySelector.getDefault();
	private final SSLSocketFactory mOldSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
	private final HostnameVerifier mOldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	private int mLaunches;

	public LocalHttpHost() throws Exception
	{
		HttpHandler answer = exchange -> {
			Request sent = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), exchange.getRequestHeaders().getFirst("Content-Type"),
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			// Held on this so that a next() waiting on the same monitor wakes up.
			synchronized (this)
			{
				mAll.add(sent);
				mUnread.add(sent);
				notifyAll();
			}
			byte[] reply = body;
			// For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown
			// length.
			exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		};
		// Port 0 takes any free port, so hosts of several tests never clash.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", answer);
		mServer.start();
		mTlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mTlsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		mTlsServer.createContext("/", answer);
		mTlsServer.start();
		mTunnel = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		daemon(this::tunnel);
		// These defaults apply to HttpsURLConnections opened from now on; close puts back the ones
		// saved above. Any host name passes, since the key is made for localhost.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
		final List<Proxy> http = List.of(new Proxy(Proxy.Type.HTTP, mServer.getAddress()));
		final List<Proxy> https = List.of(new Proxy(Proxy.Type.HTTP, mTunnel.getLocalSocketAddress()));
		ProxySelector.setDefault(new ProxySelector()
		{
			@Override
			public List<Proxy> select(URI uri)
			{
				// https goes as a CONNECT through the tunnel; http goes straight to mServer as a
				// proxy, which is why its request URIs are absolute.
				return uri.getScheme().equals("https") ? https : http;
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e)
			{
			}
		});
	}

	/** A TLS context with a key made for these hosts, trusting that key alone. */
	private static synchronized SSLContext tls() throws Exception
	{
		if (sTls == null)
		{
			// Only the unused name is wanted; keytool must create the store itself at that path.
			File store = File.createTempFile("host", ".p12");
			store.delete();
			// waitFor makes the store exist before it is loaded. sTls is static, so the key is
			// made once per JVM.
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-dname", "CN=localhost",
					"-keystore", store.getPath(), "-storepass", "secret").start().waitFor();
			KeyStore keys = KeyStore.getInstance(store, "secret".toCharArray());
			store.delete();
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, "secret".toCharArray());
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The same store is the trust material, so the connections accept this key alone.
			trustManagers.init(keys);
			sTls = SSLContext.getInstance("TLS");
			sTls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		}
		return sTls;
	}

	private static void daemon(Runnable run)
	{
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	/** The proxy's https side: answers each CONNECT and joins the connection to the TLS server. */
	private void tunnel()
	{
		try
		{
			while (true)
			{
				Socket client = mTunnel.accept();
				Socket server = new Socket("127.0.0.1", mTlsServer.getAddress().getPort());
				daemon(() -> {
					try (client; server)
					{
						InputStream in = client.getInputStream();
						// Reads byte by byte until CRLF CRLF ends the CONNECT header; last holds
						// the last four bytes. If the client closes first, both sockets close.
						for (int last = 0; last != 0x0d0a0d0a; )
						{
							int next = in.read();
							if (next < 0)
							{
								return;
							}
							last = last << 8 | next;
						}
						// After the 200 the socket carries TLS both ways: a second thread copies
						// server to client, this one client to server.
						client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
						daemon(() -> {
							try (client)
							{
								server.getInputStream().transferTo(client.getOutputStream());
							}
							catch (IOException closed)
							{
							}
						});
						in.transferTo(server.getOutputStream());
					}
					catch (IOException closed)
					{
					}
				});
			}
		}
		catch (IOException closed)
		{
		}
	}

	/** MainActivity started with the given intent (null: the launcher's), then the activity it opens. */
	public ActivityController<UnityMainActivity> launch(Intent intent)
	{
		// Each launch adds two reports that close waits for.
		mLaunches++;
		return UnityHost.launch(intent);
	}

	/** The first unread request containing part, waiting up to 10 s; null if none came. */
	public Request next(String part) throws InterruptedException
	{
		return next(part, 10000);
	}

	/** The first unread request containing part, waiting up to wait ms; null if none came. */
	public synchronized Request next(String part, long wait) throws InterruptedException
	{
		long end = System.currentTimeMillis() + wait;
		// wait(left) gives up the monitor until a request arrives or left ms pass, then the list
		// is scanned again; left is always positive here.
		for (long left; ; wait(left))
		{
			for (Request sent : mUnread)
			{
				if (sent.toString().contains(part))
				{
					// Removed so a repeated next with the same part finds the following request.
					mUnread.remove(sent);
					return sent;
				}
			}
			if ((left = end - System.currentTimeMillis()) <= 0)
			{
				return null;
			}
		}
	}

	private synchronized boolean allReportsIn()
	{
		int reports = 0;
		for (Request sent : mAll)
		{
			// Only the two /main report paths count, two per launch.
			reports += sent.uri().contains("/main/pregetdevice.php") || sent.uri().contains("/main/preget_adID.php") ? 1 : 0;
		}
		return reports >= 2 * mLaunches;
	}

	/** Stops answering once the answers under way are out: requests still come to this machine and fail to connect. */
	public void down() throws IOException
	{
		// stop(1) waits at most 1 s for exchanges under way.
		mServer.stop(1);
		mTlsServer.stop(1);
		mTunnel.close();
	}

	@Override
	public void close() throws InterruptedException, IOException
	{
		// Waits up to 10 s for the reports, then goes on anyway; a missing report does not fail
		// the test here.
		for (long end = System.currentTimeMillis() + 10000; !allReportsIn() && System.currentTimeMillis() < end; )
		{
			Thread.sleep(20);
		}
		// Restored before going down, so later code gets the earlier proxy and TLS settings.
		ProxySelector.setDefault(mOld);
		HttpsURLConnection.setDefaultSSLSocketFactory(mOldSockets);
		HttpsURLConnection.setDefaultHostnameVerifier(mOldVerifier);
		down();
	}
}
