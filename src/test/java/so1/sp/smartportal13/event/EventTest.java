/*
 * Runs the event feature end to end under Robolectric. The wifi helper fakes a Wi-Fi state
 * broadcast and GPS changes go through the shadow LocationManager. Any EventService start the app
 * queues is then handed to the controller held in events, so one service instance carries across
 * calls until it stops itself. Popups the service starts are built from the started intent and
 * checked for their message, join URL, settings menu and search button. Further tests cover the
 * history table's repeat delay and the receiver that turns Wi-Fi events off or resets the badge.
 */
package so1.sp.smartportal13.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.IntroActivity;
import so1.sp.smartportal13.PopupOnLockedActivity;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.StandIn;
import so1.sp.smartportal13.WebPageActivity;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
	/**
	 * BSSIDs of two access points with different events: CAFE's popup carries a message and a join
	 * page, and FLOWER's has an empty message.
	 */
	static final String CAFE = "00:11:22:33:44:55";
	static final String FLOWER = "66:77:88:99:aa:bb";

	@Rule public StandIn standIn = new StandIn();

	/**
	 * All system services, started intents and broadcasts are read through this application's
	 * shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept across wifi and runEventService calls so that later commands reach the same running
	 * instance; it stays null until the first start.
	 */
	private ServiceController<EventService> events;

	/** The system's broadcast as Wi-Fi connects or drops; true when it sent EventService a command. */
	private boolean wifi(String bssid, boolean connected) {
		// The BSSID is set both as the manager's connection info and as the broadcast extra, so
		// the test holds whichever one the receiver reads.
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID(bssid);
		shadowOf(wifiManager).setConnectionInfo(info);
		// The detailed and coarse states are built to agree, so either form of the connected check
		// gives the same answer.
		NetworkInfo network = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, network).putExtra(WifiManager.EXTRA_WIFI_INFO, wifiManager.getConnectionInfo()));
		// Runs the receiver on the main looper; without this no service start would be queued yet
		// when runEventService looks.
		shadowOf(Looper.getMainLooper()).idle();
		// Callers assert on this to tell whether the receiver reacted at all, for example false
		// once the network has been set quiet.
		return runEventService();
	}

	/** The system hands each start to the running EventService, or to a new one. */
	private boolean runEventService() {
		boolean ran = false;
		// getNextStartedService removes each start as it returns it, so starts for other services
		// are dropped here and never seen again.
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
			if (!EventService.class.getName().equals(start.getComponent().getClassName()))
				continue;
			// A new controller is built only when none exists or the last instance called
			// stopSelf; otherwise the command reaches the live service and keeps its state.
			if (events == null || shadowOf(events.get()).isStoppedBySelf())
				events = Robolectric.buildService(EventService.class, start).create();
			// Each command is delivered with flags 0 and start id 1.
			events.withIntent(start).startCommand(0, 1);
			ran = true;
		}
		return ran;
	}

	private PopupOnLockedActivity popup(String msg) throws Exception {
		// Waits until the service has started an activity, then builds the popup from that exact
		// intent so its extras reach it.
		StandIn.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		PopupOnLockedActivity popup = Robolectric.buildActivity(PopupOnLockedActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(msg, ((TextView) popup.findViewById(R.id.msg)).getText().toString());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.img_title).getVisibility());
		return popup;
	}

	private String join(PopupOnLockedActivity popup) {
		// The OK button must open WebPageActivity and finish the popup; the page's url extra is
		// returned for the caller to compare.
		popup.findViewById(R.id.btn_ok).performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(popup.isFinishing());
		return page.getStringExtra("url");
	}

	private static String event(String place, String msg) {
		return (place + "에서 이벤트가 진행 중입니다.").replace(' ', '\u00a0') + (msg.isEmpty() ? "" : "\n\n" + msg);
	}

	@Test
	public void wifiEventPopupJoinsFindsAndSetsWhenToShow() throws Exception {
		// Wi-Fi events are enabled first; test four shows a connect sends no command once they are
		// off.
		AbSetting.putInt(app, "event_wifi_set", 1);
		assertTrue(wifi(CAFE, true));
		PopupOnLockedActivity cafe = popup(event("김영수 카페", "와이파이 손님께 쿠폰을 드립니다."));
		assertEquals(standIn.server.root() + "/site/kimcafe/event/wifi.php", join(cafe));
		// A disconnect still sends a command, after which the service stops itself, so the next
		// connect builds a new instance.
		assertTrue(wifi(CAFE, false));
		assertTrue(shadowOf(events.get()).isStoppedBySelf());

		assertTrue(wifi(FLOWER, true));
		PopupOnLockedActivity flower = popup(event("이서진 꽃집", ""));
		// Choosing the third menu item and confirming stores 2 in event_wifi_show_set, after which
		// a later CAFE connect sends no command at all.
		flower.findViewById(R.id.btn_set).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("보지 않기", menu.getListView().getAdapter().getItem(2));
		shadowOf(menu).clickOnItem(2);
		menu.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, AbSetting.getInt(app, "event_wifi_show_set"));
		flower.findViewById(R.id.btn_search).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(flower.isFinishing());
		assertFalse(wifi(CAFE, true));
		// In this state a popup started with a bare intent and no event extras is already
		// finishing right after setup.
		assertTrue(Robolectric.buildActivity(PopupOnLockedActivity.class, new Intent(app, PopupOnLockedActivity.class)).setup().get().isFinishing());
	}

	@Test
	public void historyKeepsANetworkQuietUntilItsDelayHasPassed() throws Exception {
		AbSetting.putInt(app, "event_wifi_set", 1);
		assertTrue(wifi(CAFE, true));
		popup(event("김영수 카페", "와이파이 손님께 쿠폰을 드립니다."));
		wifi(CAFE, false);
		// Reconnecting at once sends nothing, because the history row for CAFE keeps the network
		// quiet.
		assertFalse(wifi(CAFE, true));

		// Moving every stored date back by 3601, one more than the 3600 delay written below, lets
		// the next connect raise the popup again.
		EventDatabaseHelper.getInstance(app).getWritableDatabase().execSQL("update history set date = date - ?", new Object[] {3601});
		assertTrue(wifi(CAFE, true));
		popup(event("김영수 카페", "와이파이 손님께 쿠폰을 드립니다."));
		wifi(CAFE, false);
		assertFalse(wifi(CAFE, true));

		EventDatabaseHelper history = EventDatabaseHelper.getInstance(app);
		// Each update returns true when it changed a row; clearing CAFE's delay and date to 0 lets
		// the following connect through straight away.
		assertTrue(history.updateHistoryMacAddr(1, 3600, CAFE));
		assertTrue(history.updateHistoryDelayByMacAddr(0, CAFE));
		assertTrue(history.updateHistoryDateByMacAddr(0, CAFE));
		assertTrue(wifi(CAFE, true));
		popup(event("김영수 카페", "와이파이 손님께 쿠폰을 드립니다."));
		wifi(CAFE, false);

		// An unknown BSSID still gets a command but raises no popup: only FLOWER's popup is
		// started, as the final null check shows.
		assertTrue(wifi("12:34:56:78:9a:bc", true));
		wifi("12:34:56:78:9a:bc", false);
		assertTrue(wifi(FLOWER, true));
		popup(event("이서진 꽃집", ""));
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void gpsEventStartsOnTheFirstFixAfterGpsIsTurnedOn() throws Exception {
		// The intro screen queues the GpsService start; the activities it launched are cleared so
		// that popup() later sees only the event popup.
		Robolectric.buildActivity(IntroActivity.class).setup();
		shadowOf(app).clearNextStartedActivities();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS starts off so that turning it on afterwards is a change the service can see.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(GpsService.class.getName(), start.getComponent().getClassName());
		ServiceController<GpsService> gps = Robolectric.buildService(GpsService.class, start).create().startCommand(0, 1);
		runEventService();

		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Turning GPS on alone starts no command even after a second of looper time; only the
		// first fix does.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(runEventService());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5);
		fix.setLongitude(127.25);
		// The fix's coordinates flow into the join URL, so 37.5 and 127.25 come back as
		// lat=37.5&lon=127.25.
		shadowOf(locations).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(runEventService());
		PopupOnLockedActivity popup = popup(event("박민지 빵집", "근처에 계시면 들러 주세요."));
		assertEquals(standIn.server.root() + "/site/parkbakery/event/gps.php?lat=37.5&lon=127.25", join(popup));

		// Turning GPS off sends a command, and the service then stops itself.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(runEventService());
		assertTrue(shadowOf(events.get()).isStoppedBySelf());
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(runEventService());

		// EventService is not running: the disconnect starts a new one, which stops too.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(runEventService());
		assertTrue(shadowOf(events.get()).isStoppedBySelf());
		// Destroying GpsService must unregister every location listener it added.
		gps.destroy();
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void eventReceiverTurnsEventsOffForAnotherCopyAndResetsTheBadge() {
		AbSetting.putInt(app, "event_wifi_set", 1);
		// The broadcast names this app's own package, so the Wi-Fi setting stays at 1.
		app.sendBroadcast(new Intent("smartportal13.ACTION_WIFI").putExtra("pkg", app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, AbSetting.getInt(app, "event_wifi_set"));
		// The same action naming another package turns Wi-Fi events off, which shows up as a
		// connect that sends no command.
		app.sendBroadcast(new Intent("smartportal13.ACTION_WIFI").putExtra("pkg", "so1.sp.smartportal13.other"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(wifi(CAFE, true));

		AbSetting.putBadgeCount(app, 3);
		// The delete action resets the badge to 0 and sends BADGE_COUNT_UPDATE; the -1 default
		// would expose a missing badge_count extra.
		app.sendBroadcast(new Intent(app, EventReceiver.class).setAction("delete"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, AbSetting.getBadgeCount(app));
		Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		assertEquals(0, badge.getIntExtra("badge_count", -1));
	}
}
