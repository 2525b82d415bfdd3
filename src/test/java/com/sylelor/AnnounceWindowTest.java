package com.sylelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylelor.tank.UnityHost;
import com.sylelor.tank.android.R;
import com.zentefen.unity.GameInstance;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnnounceWindowTest
{
	private static final String TWO = "[[0,\"News\",\"<p>hi</p>\",\"a1\"],[1700000000,\"Sale\",\"http://x.example/sale\",\"a2\"]]";

	@Before
	public void startUnity()
	{
		UnityHost.launch(null);
	}

	/** Posts a message and returns the last line Unity heard. */
	private static String post(int what, Object obj)
	{
		GameInstance.postMessage(what, 0, 0, obj);
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> told = ShadowLog.getLogsForTag("Unity");
		return told.isEmpty() ? null : told.get(told.size() - 1).msg;
	}

	@Test
	public void announcementsPageFromTheFirstDatedOnlyWhenTimedAndClose()
	{
		assertEquals("Socket.OnAnnouncePrepared(2)", post(266, TWO));
		post(265, null);
		AnnounceWindow window = (AnnounceWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		ViewPager pager = window.getContentView().findViewById(R.id.announce_content_viewpager);
		TextView title = window.getContentView().findViewById(R.id.announce_title_textview);
		assertEquals(0, pager.getCurrentItem());
		assertEquals("News", title.getText().toString());
		assertEquals(View.GONE, ((ViewGroup) pager.findViewById(0)).getChildAt(1).getVisibility());

		pager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sale", title.getText().toString());
		ViewGroup timed = (ViewGroup) pager.findViewById(1);
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(1700000000000L));
		assertEquals(date, ((TextView) timed.getChildAt(1)).getText().toString());

		window.getContentView().findViewById(R.id.announce_close_button).performClick();
		assertFalse(window.isShowing());
	}

	@Test
	public void pagesForwardAndBackThroughFour()
	{
		post(266, "[[0,\"A\",\"\",\"1\"],[0,\"B\",\"\",\"2\"],[0,\"C\",\"\",\"3\"],[0,\"D\",\"\",\"4\"]]");
		post(265, null);
		View view = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ViewPager pager = view.findViewById(R.id.announce_content_viewpager);
		for (int page : new int[] { 1, 2, 3, 0 })
		{
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("ABCD".substring(page, page + 1), ((TextView) view.findViewById(R.id.announce_title_textview)).getText());
		}
	}

	@Test
	public void timedAnnouncementOnlyOnceBadJsonAndNonArrays()
	{
		post(266, TWO);
		assertEquals("Socket.OnAnnouncePrepared(1)", post(266, TWO));
		assertEquals("Socket.OnAnnouncePrepared(0)", post(266, "not json"));
		assertEquals("Socket.OnAnnouncePrepared(1)", post(266, "[\"plain\",[0,\"News\",\"x\",\"a1\"]]"));
	}
}
