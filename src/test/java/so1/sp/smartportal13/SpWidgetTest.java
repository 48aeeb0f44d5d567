/*
 * Tests the SpWidget home-screen widget against a launcher built from a custom AppWidgetManager
 * shadow, with broadcasts sent to the app and the main looper idled by hand after each. place
 * signs in, binds widget id 7 and sends the first update, then waits until an alarm is scheduled;
 * view, text, tap and opens read and click views of that widget and follow the activity a tap
 * starts. The tests cover paging through the talks, the slideshow alarm and its screen on and off
 * handling, cancelled and failing refreshes, and posting through SpWidgetWriteActivity.
 */
package so1.sp.smartportal13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The Config below registers Host, so every AppWidgetManager in these tests uses its partial
 * update.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpWidgetTest.Host.class)
public class SpWidgetTest {
	@Rule public StandIn standIn = new StandIn();

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/**
	 * The launcher: a full update draws the widget afresh, a partial one changes what it names
	 * and is ignored before the first full one.
	 */
	@Implements(AppWidgetManager.class)
	public static class Host extends ShadowAppWidgetManager {
		@Implementation
		protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
			// reapply runs the RemoteViews actions on the view the shadow already holds for id,
			// keeping what earlier updates set.
			if (getViewFor(id) != null)
				views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
		}
	}

	@Before
	public void launcher() {
		// Each full update builds the view anew, so nothing left by an earlier update survives
		// into a check.
		shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
	}

	/** The launcher places the widget and sends its first update; the slideshow is armed at the end. */
	private void place() throws Exception {
		StandIn.signIn(app);
		// Id 7 is the only bound widget, and every helper below reads that id.
		shadowOf(widgets).bindAppWidgetId(7, new ComponentName(app, SpWidget.class));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
		// The refresh runs off the main thread, so a scheduled alarm is what shows the first
		// update has finished.
		StandIn.await(() -> alarms.peekNextScheduledAlarm() != null);
	}

	private View view(int id) {
		return shadowOf(widgets).getViewFor(7).findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void tap(int id) {
		view(id).performClick();
		// The click sends a pending broadcast; idling the main looper lets the widget receive and
		// handle it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The url of the page that a tap opens in WebPageActivity. */
	private String opens(int id) {
		tap(id);
		// getNextStartedActivity removes the intent, so each call sees only the activity its own
		// tap started.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(WebPageActivity.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra("url");
	}

	@Test
	public void updateDrawsThePostsAndNextGoesThroughThePages() throws Exception {
		place();
		// The widget opens on the SOS page with its first post.
		assertEquals("SOS", text(R.id.title));
		assertEquals("공원 앞에서 강아지를 잃어버렸습니다. 보신 분 연락 주세요.", text(R.id.item_content1));
		assertEquals("6789", text(R.id.item_author1));
		// The apply button carries a relative url, while the five-service, roulette and post links
		// are full site urls, with the post id after #.
		assertEquals("/roulette/rouletteapplication_form.php", opens(R.id.btn_apply));
		assertEquals("http://01012345678.portal-service.example/mobile_sp_service_apply.php?id=203", opens(R.id.img_fiveservice));
		assertEquals("http://01012345678.portal-service.example/fad_list2.php?bn=business&c1=ad&c2=freead_011&roulette=1&localad=dong#301",
				opens(R.id.img_roulette));
		assertEquals("http://01012345678.portal-service.example/stalk_list.php?bn=requestsos", opens(R.id.title));
		assertEquals("http://01012345678.portal-service.example/stalk_list.php?bn=requestsos#102", opens(R.id.content2));

		// Next walks through four pages and then back to the first.
		tap(R.id.btn_next);
		assertEquals("동네모임 대화", text(R.id.title));
		assertEquals("이번 주 행운의 룰렛", text(R.id.roulette_title));
		assertEquals("http://01012345678.portal-service.example/stalk_group_list.php?bn=inotice&c1=12_동네모임&group_name=동네모임#401",
				opens(R.id.content1));
		tap(R.id.btn_next);
		assertEquals("역삼동 대화", text(R.id.title));
		tap(R.id.btn_next);
		assertEquals("전체 대화", text(R.id.title));
		assertEquals("5678", text(R.id.item_author1));
		tap(R.id.btn_next);
		assertEquals("SOS", text(R.id.title));

		// A group post whose group name the server left out opens the group list with empty names.
		app.sendBroadcast(new Intent("so1.sp.smartportal13.ACTION_SHOW_POST").putExtra("curIdx", SpWidget.GROUP_IDX).putExtra("id", 402));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://01012345678.portal-service.example/stalk_group_list.php?bn=inotice&c1=&group_name=#402",
				shadowOf(app).getNextStartedActivity().getStringExtra("url"));
		// Going to the group talk with no group name also leaves c1 and group_name empty.
		app.sendBroadcast(new Intent("so1.sp.smartportal13.ACTION_GOTO_TALK").putExtra("curIdx", SpWidget.GROUP_IDX));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://01012345678.portal-service.example/stalk_group_list.php?bn=inotice&c1=&group_name=",
				shadowOf(app).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void slideshowTurnsOnTheAlarmAndPausesWhileTheScreenIsOff() throws Exception {
		// With auto-schedule, alarms fire as the looper's clock passes them, so idleFor below runs
		// the slideshow; fiveInfos is static and is emptied so this test starts without earlier
		// entries.
		ShadowAlarmManager.setAutoSchedule(true);
		// The last five image can't be saved: the slideshow goes on without it.
		SpWidget.fiveInfos.clear();
		// A directory named blue.png in the cache folder takes the place where that image would be
		// saved.
		new File(app.getCacheDir(), "blue.png").mkdirs();
		place();
		assertEquals("이번 주 행운의 룰렛", text(R.id.roulette_title));
		// At the first draw the five-service title is the default string.
		assertEquals(app.getString(R.string.widget_five_service_title_default), text(R.id.fiveservice_title));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ScreenOnService.class.getName(), started.getComponent().getClassName());
		// The service the widget started is built by hand, since Robolectric only records the
		// start.
		ServiceController<ScreenOnService> screen = Robolectric.buildService(ScreenOnService.class, started).create();

		// Three seconds of looper time advance the roulette and five-service slides, while the
		// talk page stays on SOS.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("커피 한 잔 무료 룰렛", text(R.id.roulette_title));
		assertEquals("SOS", text(R.id.title));
		assertEquals("http://01012345678.portal-service.example/stalk_list.php?bn=requestsos#102", opens(R.id.content2));
		// The five-service link moves from id 203 at the first draw to 201 here, and to 202 after
		// the screen comes back on.
		assertEquals("http://01012345678.portal-service.example/mobile_sp_service_apply.php?id=201", opens(R.id.img_fiveservice));

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// Screen off cancels the slideshow alarm.
		assertNull(alarms.peekNextScheduledAlarm());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		// After screen on the slides have moved on and a new alarm is scheduled.
		assertEquals("이번 주 행운의 룰렛", text(R.id.roulette_title));
		assertEquals("http://01012345678.portal-service.example/mobile_sp_service_apply.php?id=202", opens(R.id.img_fiveservice));
		assertNotNull(alarms.peekNextScheduledAlarm());

		// Disabling the widget cancels the alarm and stops ScreenOnService.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, SpWidget.class)));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(ScreenOnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The service built above is destroyed so its lifecycle ends within this test.
		screen.destroy();
	}

	@Test
	public void tappingTheSpinnerCancelsTheRefresh() throws Exception {
		// client and handler are static and are set to null by reflection, so this test starts
		// with neither from an earlier test.
		clear("client");
		clear("handler");
		StandIn.signIn(app);
		shadowOf(widgets).bindAppWidgetId(7, new ComponentName(app, SpWidget.class));
		app.sendBroadcast(new Intent("so1.sp.smartportal13.ACTION_REFRESH_CANCEL"));
		shadowOf(Looper.getMainLooper()).idle();

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		// Half a second of looper time shows the spinner while the refresh is still under way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, view(R.id.prog_refresh).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.btn_refresh).getVisibility());
		// Tapping the spinner cancels: the refresh button returns, the toast names ERR_CANCEL, and
		// no alarm is scheduled since the refresh never finished.
		tap(R.id.prog_refresh);
		assertEquals(View.GONE, view(R.id.prog_refresh).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.btn_refresh).getVisibility());
		assertEquals(app.getString(R.string.widget_fail_refresh, Client.ERR_CANCEL), ShadowToast.getTextOfLatestToast());
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void refreshesThatTheServerRefusesEachEndInTheirError() throws Exception {
		place();
		// A path added to the static root makes the later requests fail, so each refresh ends in
		// ERR_HTTP.
		Link.root += "/moved";
		// Twenty rounds show that each failed refresh is reported and that the widget can refresh
		// again after it.
		for (int i = 0; i < 20; i++) {
			int shown = ShadowToast.shownToastCount();
			tap(R.id.btn_refresh);
			// shown is read before the tap, so the wait ends only at a new toast.
			StandIn.await(() -> ShadowToast.shownToastCount() > shown);
			assertEquals(app.getString(R.string.widget_fail_refresh, Client.ERR_HTTP), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void writeSendsThePostAndRefreshesTheWidget() throws Exception {
		place();
		tap(R.id.btn_next);
		// Write on the second page opens SpWidgetWriteActivity for that page's talk.
		tap(R.id.btn_write);
		Intent write = shadowOf(app).getNextStartedActivity();
		SpWidgetWriteActivity activity = Robolectric.buildActivity(SpWidgetWriteActivity.class, write).setup().get();
		assertEquals("동네모임 대화", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		((EditText) activity.findViewById(R.id.text)).setText("모임에 처음 나갑니다.");
		activity.findViewById(R.id.btn_save).performClick();
		// Saving posts the text and refreshes; the new post then comes first and the earlier one
		// second.
		StandIn.await(() -> text(R.id.item_content1).equals("모임에 처음 나갑니다."));
		assertEquals("이번 모임은 토요일 오후 세 시입니다.", text(R.id.item_content2));
		assertEquals(true, activity.isFinishing());
		// The refresh goes on fetching the five-service images; none of it may reach the next test.
		StandIn.await(() -> SpWidget.client.task == null);

		// SOS is a talk the write screen does not accept, so it shows wrong_write_info and closes.
		SpWidgetWriteActivity unknown = Robolectric.buildActivity(SpWidgetWriteActivity.class,
				new Intent(app, SpWidgetWriteActivity.class).putExtra("talkName", "SOS")).setup().get();
		assertEquals(app.getString(R.string.wrong_write_info), ShadowToast.getTextOfLatestToast());
		assertEquals(true, unknown.isFinishing());
	}

	private static void clear(String name) throws Exception {
		Field f = SpWidget.class.getDeclaredField(name);
		f.setAccessible(true);
		// A static field takes null as its target object.
		f.set(null, null);
	}
}
