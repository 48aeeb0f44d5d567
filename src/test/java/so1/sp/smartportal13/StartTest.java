/*
 * Drives the app's launch chain, IntroActivity then MainActivity then WebPageActivity, against the
 * local portal server that the StandIn rule starts, and checks which URL the page ends up loading.
 * The start helper builds each activity from the intent its predecessor started. It uses next to
 * turn the main looper until the app's server replies have come back and a started activity is
 * queued. Login and logout go through the object the page registers as "Android", after which the
 * page finishes and the chain is rebuilt from the IntroActivity intent it queued. The rule clears
 * the app singletons before each test, so talk and client state carries over only within one test
 * method.
 */
package so1.sp.smartportal13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import so1.sp.smartportal13.event.GpsService;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public StandIn standIn = new StandIn();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherOpensSignupWithoutNumberAndTheMembersPageWithOne() throws Exception {
		// With no stored phone number the chain ends at the signup page under Link.root, with an
		// empty join_hp parameter, rather than under a member's URL.
		assertEquals(Link.root + "/page/signup.php?join_hp=", loaded(start(new Intent())));
		// The same first start also stores event_wifi_set as 1, sends a broadcast whose "pkg"
		// extra is the package name, starts GpsService and creates the four notification channels
		// checked below.
		assertEquals(1, AbSetting.getInt(app, "event_wifi_set"));
		assertEquals(app.getPackageName(), shadowOf(app).getBroadcastIntents().get(0).getStringExtra("pkg"));
		assertEquals(GpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (String channel : new String[] {"public", "notice", "point", "service"})
			assertNotNull(channel, nm.getNotificationChannel(channel));

		// Once the seeded number is stored, the next start authenticates it, and the server's
		// reply fills in the user id, the name and a 64-character encrypt_userid before the
		// member's page opens.
		AbSetting.putPhoneNumber(app, StandIn.PHONE);
		assertEquals(Link.getURL("hong") + "/demo0000000001", loaded(start(new Intent())));
		assertEquals(StandIn.PHONE, Constant.phoneNumber);
		assertEquals("hong", AbSetting.getUserId(app));
		assertEquals("홍길동", AbSetting.getUserName(app));
		assertEquals(64, AbSetting.getString(app, "encrypt_userid").length());
	}

	@Test
	public void pageLogsInAndOutThroughTheLauncher() throws Exception {
		// This first start has no number, so the page is signup; logging in with another seeded
		// number finishes it and queues a fresh IntroActivity.
		WebPageActivity page = start(new Intent());
		bridge(page).login("01023456789");
		assertTrue(page.isFinishing());
		page = start(next(IntroActivity.class));
		assertEquals(Link.getURL("kimys") + "/demo0000000001", loaded(page));
		assertEquals("김영수", AbSetting.getUserName(app));
		assertFirstTalkJoins("kimys");

		// logout empties the stored user id and phone number, so the rebuilt chain returns to
		// signup.
		bridge(page).logout();
		page = start(next(IntroActivity.class));
		assertEquals(Link.root + "/page/signup.php?join_hp=", loaded(page));
		assertEquals("", AbSetting.getUserId(app));
		assertEquals("", AbSetting.getPhoneNumber(app));

		// A third seeded member logging in after the logout must again receive a working first
		// talk.
		bridge(page).login("01045678901");
		start(next(IntroActivity.class));
		assertFirstTalkJoins("parkmj");
	}

	/** In the same run, hong's first talk to the member opens a room that holds the two of them. */
	private void assertFirstTalkJoins(String userid) throws Exception {
		// A threadId of -1 asks the server for a new room, and the reply's threadId names it;
		// exactly one push must be queued for the receiver.
		long tid = TalkPushTest.send("hong", userid, -1, "안녕하세요", null).threadId;
		assertEquals(1, standIn.deliverPushes(userid));
		TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(app);
		// The push is handled on later looper turns, so this polls until the thread's user rows
		// are exactly the two ids; the TreeSet ignores row order and duplicates.
		StandIn.await(() -> {
			Set<String> ids = new TreeSet<>();
			for (TalkDatabaseHelper.User u : db.getUsersByThreadId(tid, -1))
				ids.add(u.userid);
			return ids.equals(new TreeSet<>(Arrays.asList("hong", userid)));
		});
	}

	@Test
	public void authReplyChoosesThePage() throws Exception {
		// A number missing from the seed gets a reply without a member. The page URL is then built
		// from the number itself, signup has join_hp prefilled, and no name is stored.
		AbSetting.putPhoneNumber(app, "01099998888");
		assertEquals(Link.getURL("01099998888") + "/page/signup.php?join_hp=01099998888", loaded(start(new Intent())));
		assertEquals("", AbSetting.getUserName(app));

		StandIn.signIn(app);
		// A "url" extra, as a push intent carries it, replaces the default page path after the
		// member's URL.
		Intent push = new Intent().putExtra("url", "/bbs/board.php?bo_table=notice&wr_id=3");
		assertEquals(Link.getURL("hong") + "/bbs/board.php?bo_table=notice&wr_id=3", loaded(start(push)));

		// With a non-numeric phone value stored, and the user id from signIn still stored, the
		// start lands on the member's default page.
		AbSetting.putPhoneNumber(app, "없음");
		assertEquals(Link.getURL("hong") + "/demo0000000001", loaded(start(new Intent())));
	}

	/** The start as the launcher (or an intent to IntroActivity) runs it, up to the page. */
	public static WebPageActivity start(Intent intro) throws Exception {
		// setup runs create, start and resume; the launcher starts MainActivity only after its
		// request returns, which next waits for.
		ActivityController<IntroActivity> launcher = Robolectric.buildActivity(IntroActivity.class, intro).setup();
		Intent main = next(MainActivity.class);
		// The launcher is destroyed once its successor's intent is taken, so it does not linger
		// into a later start in the same test.
		launcher.destroy();
		Robolectric.buildActivity(MainActivity.class, main).setup();
		return Robolectric.buildActivity(WebPageActivity.class, next(WebPageActivity.class)).setup().get();
	}

	/**
	 * Waits, within StandIn.await's 10-second limit, for any started activity, then pops it and
	 * fails unless it targets cls, so the started activities must come in the order of the calls.
	 */
	public static Intent next(Class<?> cls) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandIn.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * The URL comes from the shadow's record of loads, so only loadUrl calls that Robolectric saw
	 * are reflected.
	 */
	static String loaded(WebPageActivity page) {
		return shadowOf((WebView) page.findViewById(R.id.web_page_web_view)).getLastLoadedUrl();
	}

	/**
	 * The cast lets a test call the page's bridge methods directly, the way page script would.
	 */
	private static WebPageActivity.JavascriptInterfaceProc bridge(WebPageActivity page) {
		WebView web = page.findViewById(R.id.web_page_web_view);
		return (WebPageActivity.JavascriptInterfaceProc) shadowOf(web).getJavascriptInterface("Android");
	}
}
