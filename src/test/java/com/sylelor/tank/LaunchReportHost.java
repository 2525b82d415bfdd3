package com.sylelor.tank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test host: launches the game as the launcher does, and while open sends every http request the
 * code makes to a local proxy on 127.0.0.1 (never the network), which answers 200 with
 * {@link #body} and keeps "METHOD URI\nBODY". Closing waits for each launch's two reports.
 */
public final class LaunchReportHost implements AutoCloseable
{
	public volatile byte[] body = new byte[0];
	private final List<String> mAll = new ArrayList<>();
	private final List<String> mUnread = new ArrayList<>();
	private final HttpServer mServer;
	private final ProxySelector mOld = ProxySelector.getDefault();
	private int mLaunches;

	public LaunchReportHost() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			String sent = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			synchronized (this)
			{
				mAll.add(sent);
				mUnread.add(sent);
				notifyAll();
			}
		});
		mServer.start();
		final List<Proxy> proxy = List.of(new Proxy(Proxy.Type.HTTP, mServer.getAddress()));
		ProxySelector.setDefault(new ProxySelector()
		{
			@Override
			public List<Proxy> select(URI uri)
			{
				return proxy;
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e)
			{
			}
		});
	}

	/** MainActivity started with the given intent (null: the launcher's), then the activity it opens. */
	public ActivityController<UnityMainActivity> launch(Intent intent)
	{
		mLaunches++;
		Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		return Robolectric.buildActivity(UnityMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** The first unread request containing part, waiting up to 10 s; null if none came. */
	public synchronized String next(String part) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		for (long left; ; wait(left))
		{
			for (String sent : mUnread)
			{
				if (sent.contains(part))
				{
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
		for (String sent : mAll)
		{
			reports += sent.contains("/main/pregetdevice.php") || sent.contains("/main/preget_adID.php") ? 1 : 0;
		}
		return reports >= 2 * mLaunches;
	}

	@Override
	public void close() throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; !allReportsIn() && System.currentTimeMillis() < end; )
		{
			Thread.sleep(20);
		}
		ProxySelector.setDefault(mOld);
		mServer.stop(0);
	}
}
