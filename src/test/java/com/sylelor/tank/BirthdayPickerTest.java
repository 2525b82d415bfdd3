package com.sylelor.tank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.os.Looper;
import android.widget.DatePicker;

import com.zentefen.unity.GameInstance;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BirthdayPickerTest
{
	private final TimeZone mZone = TimeZone.getDefault();
	private DatePickerDialog mDialog;

	@Before
	public void openPicker()
	{
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		UnityHost.launch(null);
		GameInstance.postMessage(4, 0, 0, "946684800");
		shadowOf(Looper.getMainLooper()).idle();
		mDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
	}

	@After
	public void restoreZone()
	{
		TimeZone.setDefault(mZone);
	}

	private static String date(DatePicker picker)
	{
		return String.format("%d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
	}

	@Test
	public void opensOnUnitysDateAndSendsThePickedOne()
	{
		assertTrue(mDialog.isShowing());
		assertEquals("2000-01-01", date(mDialog.getDatePicker()));

		mDialog.updateDate(1985, 6, 15);
		mDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		List<ShadowLog.LogItem> told = ShadowLog.getLogsForTag("Unity");
		String last = told.get(told.size() - 1).msg;
		assertTrue(last, last.startsWith("Socket.getDatePickerString("));
		assertEquals("1985-07-15", String.format("%tF", Long.parseLong(last.replaceAll("\\D", "")) * 1000));
	}

	@Test
	public void datesOutsideTheLast100YearsArePulledBack()
	{
		Calendar limit = Calendar.getInstance();
		int year = limit.get(Calendar.YEAR);
		mDialog.updateDate(year + 5, 0, 1);
		assertEquals(String.format("%tF", limit), date(mDialog.getDatePicker()));

		mDialog.updateDate(year - 101, 0, 1);
		limit.add(Calendar.YEAR, -100);
		assertEquals(String.format("%tF", limit), date(mDialog.getDatePicker()));
	}
}
