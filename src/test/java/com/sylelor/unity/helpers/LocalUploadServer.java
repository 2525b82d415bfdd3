package com.sylelor.unity.helpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: an HTTP server on 127.0.0.1 that records each request under one path and answers it
 * a fixed status (other paths, such as launch reports, get 404 and are not recorded).
 * While one is open, http and https requests to other hosts go to it instead (a URL handler set
 * once per JVM), so the code keeps its own addresses and nothing reaches the network.
 */
public final class LocalUploadServer implements AutoCloseable
{
	private static final String TARGET = "localupload.target";
	private static URL plainHttp, plainHttps;

	/** A recorded request; the body's bytes as ISO-8859-1 characters. */
	public record Request(String uri, String contentType, String body) {}

	private final HttpServer server;
	private final BlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();

	public LocalUploadServer(final int status, String path) throws IOException
	{
		redirect();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			requests.add(new Request(exchange.getRequestURI().toString(), exchange.getRequestHeaders().getFirst("Content-Type"),
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.setProperty(TARGET, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	public Request take() throws InterruptedException
	{
		return requests.poll(10, TimeUnit.SECONDS);
	}

	/** The next request already in, or null. */
	public Request poll()
	{
		return requests.poll();
	}

	/** Stops answering; requests still come to this machine and fail to connect. */
	public void down()
	{
		server.stop(0);
	}

	@Override
	public void close()
	{
		server.stop(0);
		System.clearProperty(TARGET);
	}

	private static synchronized void redirect() throws IOException
	{
		if (plainHttp != null)
			return;
		plainHttp = new URL("http://127.0.0.1/");
		plainHttps = new URL("https://127.0.0.1/");
		try {
			URL.setURLStreamHandlerFactory(protocol ->
					protocol.equals("http") || protocol.equals("https") ? new Redirect() : null);
		} catch (Error alreadySet) {
			// set by this class loaded in another Robolectric class loader; it reads the same property
		}
	}

	private static final class Redirect extends URLStreamHandler
	{
		@Override
		protected URLConnection openConnection(URL url) throws IOException
		{
			String target = System.getProperty(TARGET);
			if (target == null || url.getHost().equals("127.0.0.1") || url.getHost().equals("localhost"))
				return new URL(url.getProtocol().equals("https") ? plainHttps : plainHttp, url.toString()).openConnection();
			return new URL(plainHttp, target + url.getFile()).openConnection();
		}
	}
}
