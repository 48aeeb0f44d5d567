package so1.sp.smartportal13;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command of the README, not a test: it starts the stand-in server, launches the
 * manifest's launcher activity and prints each screen that the app reaches, until the page.
 * -Dstart.phone=<number> stores a phone number first; without it the start is a first start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String phone = System.getProperty("start.phone", "");
		if (!phone.isEmpty())
			AbSetting.putPhoneNumber(app, phone);
		System.out.println("stand-in server " + standIn.server.root() + ", stored phone number: " + (phone.isEmpty() ? "none" : phone));
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (next != null) {
			Activity a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			System.out.println("[" + a.getClass().getSimpleName() + "] " + a.getTitle());
			print(a.findViewById(android.R.id.content));
			StandIn.await(() -> a.isFinishing() || a instanceof WebPageActivity);
			next = shadowOf(app).getNextStartedActivity();
		}
	}

	private static void print(View v) {
		if (!v.isShown())
			return;
		if (v instanceof WebView)
			System.out.println("  url: " + shadowOf((WebView) v).getLastLoadedUrl());
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  text: " + ((TextView) v).getText());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
