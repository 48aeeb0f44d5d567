/*
 * Checks PopupActivity as Utils.showPopup launches it from a plain host activity: a text popup
 * with title, message and icon, a popup closed by its button, an image popup, and an intent
 * without popup data. opened turns the host's next started intent into a running PopupActivity, so
 * each showPopup call must come just before the opened call that checks it.
 */
package so1.sp.smartportal13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
	private final Activity host = Robolectric.setupActivity(Activity.class);

	private PopupActivity opened() {
		Intent intent = shadowOf(host).getNextStartedActivity();
		// The started intent is removed from the host's list, so each call gets the popup that was
		// just requested.
		return Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
	}

	@Test
	public void textAndImagePopupsCloseAndRememberDontShowAgain() {
		Utils.showPopup(host, "알림", R.mipmap.ic_launcher, R.string.no_network_state, R.string.web_popup_skip, "notice_skip", false, 0);
		PopupActivity text = opened();
		assertEquals("알림", ((TextView) text.findViewById(R.id.title)).getText().toString());
		assertEquals(text.getString(R.string.no_network_state), ((TextView) text.findViewById(R.id.msg)).getText().toString());
		assertEquals(View.VISIBLE, text.findViewById(R.id.icon).getVisibility());
		text.findViewById(R.id.chk).performClick();
		// Tapping the don't-show-again box stores a positive value under the key given to
		// showPopup and closes the popup.
		assertTrue(AbSetting.getLong(host, "notice_skip") > 0);
		assertTrue(text.isFinishing());

		// With -1 for the box text and a null key, the popup is closed through its OK button.
		Utils.showPopup(host, "알림", R.mipmap.ic_launcher, R.string.no_network_state, -1, null, false, 0);
		PopupActivity close = opened();
		close.findViewById(R.id.btn_ok).performClick();
		assertTrue(close.isFinishing());

		Utils.showPopup(host, R.drawable.ic_web_event, R.string.web_popup_skip, "event_skip", true, 5);
		PopupActivity image = opened();
		assertEquals(View.VISIBLE, image.findViewById(R.id.popup_img).getVisibility());
		assertEquals(View.GONE, image.findViewById(R.id.popup_text).getVisibility());
		image.findViewById(R.id.popup_img).performClick();
		assertTrue(image.isFinishing());
		// Tapping the image closes the popup without storing the event key, which reads 0.
		assertEquals(0, AbSetting.getLong(host, "event_skip"));

		// An intent with no popup extras makes PopupActivity finish at once.
		PopupActivity empty = Robolectric.buildActivity(PopupActivity.class, new Intent(host, PopupActivity.class)).setup().get();
		assertTrue(empty.isFinishing());
	}
}
