/*
 * Checks MyFirebaseMessagingService: notice pushes queued on the server held by the StandIn rule
 * and delivered to a user become notifications, and new tokens are stored and sent with the saved
 * phone number. StartTest.start runs the app's start-up with an intent, so the phone number is
 * stored before it; StartTest.next and loaded then follow the next IntroActivity to the page it
 * loads.
 */
package so1.sp.smartportal13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Rule
	public StandIn standIn = new StandIn();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void noticePushesNotifyAndOpenTheirPage() throws Exception {
		AbSetting.putPhoneNumber(app, StandIn.PHONE);
		StartTest.start(new Intent());
		standIn.server.pushNotice("hong", "포인트 적립", "100점이 적립되었습니다", "/point.php", true);
		standIn.server.pushNotice("hong", "새 공지", "동네 모임 안내", "/bbs/board.php?bo_table=notice&wr_id=7", false);
		standIn.server.pushNotice("hong", "포인트 적립", "50점이 적립되었습니다", "/point.php", true);
		// deliverPushes returns how many queued pushes it delivered, three here.
		assertEquals(3, standIn.deliverPushes("hong"));
		Bundle bad = new Bundle();
		bad.putString("isNoti", "0");
		bad.putString("title", "보낸 사람 없음");
		// A bundle holding only isNoti and title is posted straight to the service and adds no
		// notification.
		Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bad));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Two, not three: both point notices share id 1, shown with number 2, while the notice
		// uses id 8.
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
		Notification notice = shadowOf(nm).getNotification(8);
		assertEquals("notice", notice.getChannelId());
		assertEquals("동네 모임 안내", notice.extras.getString(Notification.EXTRA_TEXT));
		Notification point = shadowOf(nm).getNotification(1);
		assertEquals("point", point.getChannelId());
		assertEquals(2, point.number);
		assertEquals(2, AbSetting.getBadgeCount(app));

		// Sending the notice's content intent starts IntroActivity, followed here to the page it
		// opens.
		notice.contentIntent.send();
		WebPageActivity page = StartTest.start(StartTest.next(IntroActivity.class));
		assertEquals(Link.getURL("hong") + "/bbs/board.php?bo_table=notice&wr_id=7", StartTest.loaded(page));
		// Opening the page resets the badge and removes the point notification; the point page is
		// started next.
		assertEquals(0, AbSetting.getBadgeCount(app));
		assertNull(shadowOf(nm).getNotification(1));
		assertEquals("/point.php", StartTest.next(IntroActivity.class).getStringExtra("url"));
	}

	@Test
	public void newTokenIsSentWithTheStoredNumber() throws Exception {
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		// A token that arrives before any phone number is kept only locally; start-up then sends
		// it.
		service.onNewToken("token-1");
		assertEquals("token-1", AbSetting.getString(app, "REG_ID"));
		AbSetting.putPhoneNumber(app, StandIn.PHONE);
		StartTest.start(new Intent());
		assertEquals("token-1", standIn.server.pushToken(StandIn.PHONE));

		service.onNewToken("token-2");
		// Once a number is stored, a new token is sent off the main thread, hence the wait.
		StandIn.await(() -> "token-2".equals(standIn.server.pushToken(StandIn.PHONE)));
		assertEquals("token-2", AbSetting.getString(app, "REG_ID"));
	}
}
