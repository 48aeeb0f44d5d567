/*
 * Simulates finished incoming calls and the after-call popup. call() broadcasts ringing then idle,
 * runs the SmartSpMsgService start and waits for the service to stop itself. It then opens
 * PopupActivity through the full-screen intent of notification 0. The test checks that OK composes
 * an MMS carrying a card link and signup token, and that the disable box stops later popups and
 * closes one left open.
 */
package so1.sp.smartportal13.smart_msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.IntroActivity;
import so1.sp.smartportal13.PopupActivity;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AfterCallTest {
	@Rule public StandIn standIn = new StandIn();

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** A call rings and ends; the popup opens from the service's full-screen notification, or null when none comes. */
	private PopupActivity call(String number) throws Exception {
		// Both states carry the same number; ringing followed by idle is what marks a call as
		// finished.
		for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE})
			app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
					.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(SmartSpMsgService.class.getName(), start.getComponent().getClassName());
		SmartSpMsgService service = Robolectric.buildService(SmartSpMsgService.class, start).create().startCommand(0, 1).get();
		StandIn.await(() -> shadowOf(service).isStoppedBySelf());
		// The service must not start the popup itself; it is reached only through the
		// notification.
		assertNull(shadowOf(app).getNextStartedActivity());
		Notification n = shadowOf(notifications).getNotification(0);
		if (n == null)
			return null;
		// Cancelling before sending lets the next call find a fresh notification at id 0, or null
		// when none was posted.
		notifications.cancel(0);
		n.fullScreenIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		return Robolectric.buildActivity(PopupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void afterACallThePopupSendsTheSmartMessageOrTurnsItOff() throws Exception {
		StandIn.signIn(app);
		// The intro runs first and its started services are cleared, so the next started service
		// comes from call().
		Robolectric.buildActivity(IntroActivity.class).setup();
		StandIn.await(() -> shadowOf(app).getNextStartedActivity() != null);
		shadowOf(app).clearStartedServices();
		// Registers an activity for ACTION_SENDTO with the mms scheme so the OK button's compose
		// intent has a target.
		ComponentName mms = new ComponentName("com.example.mms", "com.example.mms.Compose");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("mms");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mms);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mms, filter);

		// This popup is left untouched so the test can check at the end that disabling closes it
		// too.
		PopupActivity untouched = call("01023456789");
		PopupActivity ok = call("01034567890");
		ok.findViewById(R.id.btn_smart_ok).performClick();
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals("mms:01034567890", sms.getDataString());
		String site = String.format(standIn.server.site(), StandIn.PHONE);
		String token = AbSetting.getString(app, "encrypt_userid");
		// The signup token stored for the user is expected to be exactly 64 characters.
		assertEquals(64, token.length());
		assertEquals("[홍길동]님의 모바일 명함입니다.\n" + site + "/page/business.php\n아래 링크에서 가입하실 수 있습니다.\n"
				+ site + "/page/signup.php?id=" + token + "&appname=kor6271692444", sms.getStringExtra("sms_body"));
		assertTrue(ok.isFinishing());

		PopupActivity off = call("01045678901");
		// Disabling finishes this popup; the next call then posts no notification, and the earlier
		// popup finishes as well.
		off.findViewById(R.id.chk_disable).performClick();
		StandIn.await(off::isFinishing);
		assertNull(call("01056789012"));
		StandIn.await(untouched::isFinishing);
	}
}
