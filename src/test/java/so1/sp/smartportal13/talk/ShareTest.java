/*
 * Robolectric tests of sharing an image or text from another app into talks. Each test builds an
 * ACTION_SEND intent and lets the package manager choose the activity that handles it. The test
 * then picks receivers, either users found through the search field or one room on the second tab,
 * and presses the OK menu item. Finally it checks the thread, talks, member roles and pushes that
 * result. OK stays disabled until something is picked, and `room` asserts that before it clicks.
 */
package so1.sp.smartportal13.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import so1.sp.smartportal13.MediaHost;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.StandIn;
import so1.sp.smartportal13.share.ShareActivity;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Rule
	public StandIn standIn = new StandIn();
	TalkDatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		db = Rig.start();
	}

	/** The share started as Android starts the activity whose intent filter takes it. */
	private static ShareActivity share(Intent send) {
		// resolveActivity matches the action and MIME type against the manifest's intent filters.
		// It returns null when none match, and this line then throws NullPointerException.
		String cls = Rig.app.getPackageManager().resolveActivity(send, 0).activityInfo.name;
		send.setClassName(Rig.app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// setup() drives the activity through create, start, postCreate, resume and visible. The
		// options menu that `ok` reads therefore exists when this returns.
		return Robolectric.buildActivity(ShareActivity.class, send).setup().get();
	}

	private static MenuItem ok(ShareActivity s) {
		return shadowOf(s).getOptionsMenu().findItem(R.id.ok);
	}

	private static List<String> search(ListView users, String text) {
		((EditText) users.getRootView().findViewById(R.id.input_search)).setText(text);
		// Only rows that the layout has turned into child views are read, so a match that is not
		// laid out is not counted.
		Rig.laid(users, 4000);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < users.getChildCount(); i++) {
			TextView name = users.getChildAt(i).findViewById(R.id.name);
			// Children without a name view add nothing, so the result can be shorter than
			// getChildCount().
			if (name != null)
				out.add(name.getText().toString());
		}
		return out;
	}

	/** The list, a few rows high, scrolled to the row. */
	private static ListView scroll(ListView list, int pos) {
		// After setSelection the list is laid out again so that the selected row is among its
		// children. Callers index children relative to getFirstVisiblePosition().
		Rig.laid(list, 150).setSelection(pos);
		return Rig.laid(list, 150);
	}

	private static ThreadsTalkActivity room(ShareActivity s) throws Exception {
		assertTrue(ok(s).isEnabled());
		shadowOf(s).clickMenuItem(R.id.ok);
		// The intent that ShareActivity started when OK was clicked is the one used to build the
		// talk screen.
		return Rig.room(shadowOf(s).getNextStartedActivity()).get();
	}

	@Test
	public void imageSharedToUsersFoundBySearch() throws Exception {
		for (User u : Rig.who("kimys", "leesj", "parkmj")) {
			u.type = 2;
			db.insertUser(u);
		}
		long alone = Rig.pushed(standIn, "leesj", "hong", "안녕");
		File png = new File(Environment.getExternalStorageDirectory(), "DCIM/blue.png");
		MediaHost.write(png, "blue.png");
		ShareActivity s = share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)));
		ListView users = s.findViewById(R.id.talk_user_list);
		// Nothing is picked yet, so OK is disabled.
		assertFalse(ok(s).isEnabled());
		assertTrue(search(users, "없는 사람").isEmpty());
		// The search text need not appear in the shown name: "flower" yields only 이서진.
		assertEquals(Arrays.asList("이서진"), search(users, "flower"));
		users.getChildAt(1).performClick();
		assertEquals(Arrays.asList("박민지"), search(users, "박"));
		users.getChildAt(1).performClick();
		assertEquals(Arrays.asList("김영수", "박민지", "이서진"), search(users, ""));
		ThreadsTalkActivity a = room(s);
		StandIn.await(() -> a.threadId != -1 && Rig.talks("status", a.threadId).equals(Arrays.asList("1")));
		assertTrue(a.threadId != alone);
		assertEquals(Arrays.asList("3"), Rig.talks("type", a.threadId));
		assertEquals("[hong:1, leesj:0, parkmj:0]", Rig.members(a.threadId));
		// Each receiver got exactly one push, tagged "00003".
		assertEquals(Arrays.asList("00003"), Rig.tags(standIn, "leesj"));
		assertEquals(Arrays.asList("00003"), Rig.tags(standIn, "parkmj"));
		assertFalse(Rig.as("parkmj", "getTalk", "id", "2").getString("image").isEmpty());
	}

	@Test
	public void textSharedToTheRoomPickedLast() throws Exception {
		Rig.pushed(standIn, "kimys", "hong", "하나");
		long l = Rig.pushed(standIn, "leesj", "hong", "둘");
		Rig.pushed(standIn, "parkmj", "hong|kimys", "셋");
		ShareActivity s = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "같이 봐요"));
		((View) s.getSupportActionBar().getTabAt(1).getCustomView().getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rooms = s.findViewById(R.id.thread_list);
		// There is one row for each of the three threads pushed above.
		assertEquals(3, rooms.getCount());
		assertFalse(ok(s).isEnabled());
		scroll(rooms, 1);
		rooms.getChildAt(1).performClick();
		// Picking a second row unselects the first one, so only the room picked last receives the
		// text.
		rooms.getChildAt(0).performClick();
		assertFalse(rooms.getChildAt(1).findViewById(R.id.btn_rdo).isSelected());
		room(s);
		// The thread now holds the earlier talk and the shared one, in that order.
		StandIn.await(() -> Rig.talks("status", l).equals(Arrays.asList("4", "1")));
		assertEquals(Arrays.asList("둘", "같이 봐요"), Rig.talks("body", l));
		assertTrue(Rig.tags(standIn, "leesj").contains("00003"));
		assertEquals("같이 봐요", Rig.as("leesj", "getTalk", "id", "4").getString("body"));
	}

	@Test
	public void aHundredUsersAtMost() throws Exception {
		for (int i = 0; i < 101; i++) {
			User u = new User();
			u.userid = u.siteid = "m" + i;
			u.name = "회원" + i;
			u.type = 2;
			db.insertUser(u);
		}
		ShareActivity s = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "모두에게"));
		ListView users = s.findViewById(R.id.talk_user_list);
		for (int i = 1; i <= 101; i++)
			scroll(users, i).getChildAt(i - users.getFirstVisiblePosition()).performClick();
		assertEquals(s.getString(R.string.chat_sel_limit), shadowOf(Rig.dialog()).getMessage().toString());
		shadowOf(s).clickMenuItem(R.id.ok);
		assertEquals(101, shadowOf(s).getNextStartedActivity().getParcelableArrayListExtra("users").size());
	}
}
