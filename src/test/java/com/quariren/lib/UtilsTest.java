package com.quariren.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void datesFollowTheirResourceFormats() {
		long day = 24L * 60 * 60 * 1000;
		Date now = new Date();
		assertEquals("오늘", Utils.formatDayWithToday(ctx, now));
		assertEquals("어제", Utils.formatDayWithToday(ctx, new Date(now.getTime() - day)));
		assertEquals("어제", Utils.formatDayOrTime(ctx, new Date(now.getTime() - day)));
		Date old = new Date(115, 2, 7); // 2015-03-07
		assertEquals("2015년 3월 7일", Utils.formatDayWithToday(ctx, old));
		assertEquals("3월 7일", Utils.formatDayOrTime(ctx, old));
	}
}
