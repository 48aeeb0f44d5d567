/*
 * Covers three small screens and helpers in one test: NotificationMessage logs each extra it
 * receives under the SmartPortal tag, AssetReader returns an asset's text or an empty string when
 * the file is missing, and SpProgressDialog shows a number as a percentage.
 */
package so1.sp.smartportal13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

	@Test
	public void notificationMessageShowsItsExtrasAndHelpersReadAssetsAndShowProgress() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationMessage.class)
				.putExtra("message", "새 글이 올라왔습니다.").putExtra("title", "공지").putExtra("tag", "notice");
		NotificationMessage screen = Robolectric.buildActivity(NotificationMessage.class, intent).setup().get();
		List<String> logged = new ArrayList<String>();
		// Every message under the tag is collected, so the order of the log lines does not matter.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SmartPortal"))
			logged.add(item.msg);
		assertTrue(logged.contains("NotificationMessage, message=새 글이 올라왔습니다."));
		assertTrue(logged.contains("NotificationMessage, title=공지"));
		assertTrue(logged.contains("NotificationMessage, tag=notice"));

		assertEquals("스마트 포털에 오신 것을 환영합니다.\n", AssetReader.getStringFromAsset(screen, "welcome.txt"));
		// A missing asset yields an empty string rather than an exception.
		assertEquals("", AssetReader.getStringFromAsset(screen, "missing.txt"));

		SpProgressDialog progress = new SpProgressDialog(screen);
		progress.show();
		// A progress of 42 is shown as 42%.
		progress.SetProgressText(42);
		assertEquals("42%", ((TextView) progress.findViewById(R.id.tvLoading)).getText().toString());
	}
}
