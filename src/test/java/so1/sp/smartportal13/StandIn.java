package so1.sp.smartportal13;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import so1.sp.smartportal13.event.EventDatabaseHelper;
import so1.sp.smartportal13.stub.PortalServer;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;

/**
 * Test rule: the portal stand-in on loopback with Link pointed at it, and fresh app singletons for
 * each test. It also waits for the app's replies and hands the server's pushes to the app.
 */
public class StandIn extends ExternalResource {
	/** The app's user in the stand-in's seed. */
	public static final String PHONE = "01012345678";
	public static final String USERID = "hong";

	public PortalServer server;

	@Override
	protected void before() throws Throwable {
		server = PortalServer.start(0);
		Link.root = server.root();
		Link.site = server.site();
		clear(TalkDatabaseHelper.class, "sSingleton");
		clear(EventDatabaseHelper.class, "sSingleton");
		clear(ClientManager.class, "instance");
		// The library keeps folder paths of an earlier test's files folder.
		Field f = com.quariren.lib.Utils.class.getDeclaredField("mPathMap");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
	}

	@Override
	protected void after() {
		server.stop();
	}

	private static void clear(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The app's user, signed in as the start leaves them. */
	public static void signIn(Context context) {
		AbSetting.putPhoneNumber(context, PHONE);
		AbSetting.putUserId(context, USERID);
		Constant.phoneNumber = PHONE;
	}

	/** Runs the main looper until the condition holds, while the app's requests go on. */
	public static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Hands the pushes that the server keeps for a member to the app's push service. */
	public int deliverPushes(String userid) {
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		int n = 0;
		for (Map<String, String> data : server.takePushes(userid)) {
			Bundle bundle = new Bundle();
			for (Map.Entry<String, String> e : data.entrySet())
				bundle.putString(e.getKey(), e.getValue());
			service.onMessageReceived(new RemoteMessage(bundle));
			n++;
		}
		return n;
	}
}
