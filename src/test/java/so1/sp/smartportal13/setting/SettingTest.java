/*
 * Checks the settings screen's push toggle against the server. Each tap on the notify preference
 * flips its summary, the "push" setting and Constant.doPushNotify, and a staff notice reaches the
 * user only while push is on. With no active network the tap shows the server error toast and
 * leaves the summary at OFF, and tapping the title closes the screen.
 */
package so1.sp.smartportal13.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	@Rule public StandIn standIn = new StandIn();

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds row 0 from the adapter and clicks it, which the list treats as a tap on its first
	 * preference, settingNotify in these tests.
	 */
	private static void tap(SettingActivity activity) {
		ListView list = activity.getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
	}

	/** How many pushes a notice from the staff brings the app's user. */
	private int notices() {
		// Counts the pushes the user receives for one notice: 1 while push is on and 0 when it is
		// off.
		standIn.server.pushNotice(StandIn.USERID, "공지", "새 소식이 있습니다.", "", false);
		return standIn.server.takePushes(StandIn.USERID).size();
	}

	@Test
	public void notifyTurnsPushOnAndOffAtTheServer() throws Exception {
		StandIn.signIn(app);
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TextView title = activity.findViewById(R.id.str_id);
		assertEquals("설정", title.getText().toString());
		Preference notify = activity.findPreference("settingNotify");
		assertEquals("OFF", notify.getSummary());

		tap(activity);
		// The summary changes only after the request finishes, so the test polls for it instead of
		// reading it straight away.
		StandIn.await(() -> "ON".equals(notify.getSummary()));
		assertEquals(1, AbSetting.getInt(app, "push"));
		assertTrue(Constant.doPushNotify);
		assertEquals(1, notices());
		tap(activity);
		StandIn.await(() -> "OFF".equals(notify.getSummary()));
		assertEquals(0, AbSetting.getInt(app, "push"));
		assertFalse(Constant.doPushNotify);
		assertEquals(0, notices());

		// With no active network the tap fails at once, so the toast and the unchanged summary are
		// checked without waiting.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(activity);
		assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", notify.getSummary());
		title.performClick();
		assertTrue(activity.isFinishing());
	}
}
