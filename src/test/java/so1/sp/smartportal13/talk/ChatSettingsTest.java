/*
 * Robolectric tests that drive a group room's settings screen and check both the screen and the
 * stored data after each step. The steps are listing members, turning notifications off, handing
 * over the leader role, banning, inviting, leaving, and opening the room's gallery. setUp builds a
 * four-member room and waits for its first talk. Each test then reaches the settings screen
 * through settings(). back() hands a finished screen's result to the screen that started it,
 * because the tests build those screens by hand. Rig.members(t) reports membership as bracketed
 * user:number pairs, which the assertions compare as whole strings.
 */
package so1.sp.smartportal13.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import so1.sp.smartportal13.R;
import so1.sp.smartportal13.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {
	@Rule
	public StandIn standIn = new StandIn();
	TalkDatabaseHelper db;
	ActivityController<ThreadsTalkActivity> room;
	/**
	 * Thread id of the room built in setUp, copied only after the wait below confirms it is no
	 * longer -1.
	 */
	long t;

	/** hong's group room of the community page's visitors, after its first talk. */
	@Before
	public void setUp() throws Exception {
		db = Rig.start();
		room = Rig.room(Rig.page(1, "1001", Rig.who("kimys", "leesj", "parkmj", "hong")));
		Rig.say(room.get(), "모임방입니다");
		// The thread id stays -1 until the first talk has been stored. The wait also requires a
		// "1" among the thread's statuses, so t is never read from a room that has no thread yet.
		StandIn.await(() -> room.get().threadId != -1 && Rig.talks("status", room.get().threadId).contains("1"));
		t = room.get().threadId;
	}

	private ThreadTalkSettingActivity settings() {
		// The settings screen is reached only through the room's more button. Rig.started then
		// returns the activity that the click launched, so each call yields a fresh settings
		// screen.
		room.get().findViewById(R.id.btn_more).performClick();
		return Rig.started(ThreadTalkSettingActivity.class).get();
	}

	/** The screen's result handed back to the one that started it, as the framework does. */
	private static void back(Activity to, Activity from) {
		// Replaying a result from a screen that has not finished would hand the starter a result
		// the real framework would not deliver yet, so the test fails early instead.
		assertTrue(from.isFinishing());
		// from.getIntent() is the intent the starter launched for a result, so the shadow can
		// match it to the request code that the starter used.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static String name(ListView list, int pos) {
		return ((TextView) Rig.row(list, pos).findViewById(R.id.name)).getText().toString();
	}

	@Test
	public void membersNotifyLeaderBanInviteAndLeave() throws Exception {
		ThreadTalkSettingActivity s = settings();
		ListView list = s.findViewById(R.id.thread_joined_list);
		// Row 0 is the invite entry, row 1 is hong marked as leader, and the remaining members
		// follow in the order shown.
		assertEquals(Arrays.asList(s.getString(R.string.talk_invite), "홍길동 나 방장", "김영수", "박민지", "이서진"),
				Arrays.asList(name(list, 0), name(list, 1), name(list, 2), name(list, 3), name(list, 4)));
		TextView notify = s.findViewById(R.id.btn_notify);
		notify.performClick();
		StandIn.await(() -> notify.getText().toString().equals(s.getString(R.string.off_text)));
		// Turning notifications off is expected to be written to the thread record as 0, not only
		// shown as the off label.
		assertEquals(0, (int) db.getThreadById(t).notify);

		// Handing the leader role to row 2 closes the settings screen and shows a toast. In the
		// member string kimys changes to 2 while hong keeps 1.
		Rig.row(list, 2).findViewById(R.id.btn_set_leader).performClick();
		StandIn.await(() -> s.isFinishing());
		assertEquals(s.getString(R.string.set_leader_user, "김영수"), ShadowToast.getTextOfLatestToast());
		assertEquals("[hong:1, kimys:2, leesj:0, parkmj:0]", Rig.members(t));

		ThreadTalkSettingActivity s2 = settings();
		ListView list2 = s2.findViewById(R.id.thread_joined_list);
		// The reopened screen lists the new leader in row 1, directly after the invite row.
		assertEquals("김영수 방장", name(list2, 1));
		// Unlike the leader change, a ban keeps the screen open. Only one row disappears, so the
		// list shrinks from 5 to 4, and the banned account receives an "exit" tag.
		Rig.row(list2, 3).findViewById(R.id.btn_ban).performClick();
		StandIn.await(() -> list2.getCount() == 4);
		assertEquals(s2.getString(R.string.ban_user, "박민지"), ShadowToast.getTextOfLatestToast());
		assertEquals("[hong:1, kimys:2, leesj:0]", Rig.members(t));
		assertTrue(Rig.tags(standIn, "parkmj").contains("exit"));

		// Row 0 opens the user picker with two candidates, and OK stays disabled until one is
		// chosen. Choosing row 1 brings parkmj back with 0, and the settings screen closes after
		// the invite.
		Rig.row(list2, 0).performClick();
		ChatSelectUserActivity pick = Rig.started(ChatSelectUserActivity.class).get();
		ListView users = pick.findViewById(R.id.talk_user_list);
		assertEquals(2, users.getCount());
		assertFalse(pick.findViewById(R.id.btn_ok).isEnabled());
		Rig.row(users, 1).performClick();
		pick.findViewById(R.id.btn_ok).performClick();
		back(s2, pick);
		StandIn.await(() -> s2.isFinishing());
		assertEquals("[hong:1, kimys:2, leesj:0, parkmj:0]", Rig.members(t));
		// Only after the settings result reaches the room does the local database list all 4 users
		// of the thread again.
		back(room.get(), s2);
		assertEquals(4, db.getUsersByThreadId(t, -1).size());

		ThreadTalkSettingActivity s3 = settings();
		// Leaving needs a confirmation. It closes the settings screen and then the room, deletes
		// the local thread record, and drops hong from the member string while the others keep
		// their numbers.
		s3.findViewById(R.id.btn_exit).performClick();
		Rig.confirm();
		StandIn.await(() -> s3.isFinishing());
		back(room.get(), s3);
		assertTrue(room.get().isFinishing());
		assertNull(db.getThreadById(t));
		assertEquals("[kimys:2, leesj:0, parkmj:0]", Rig.members(t));
	}

	@Test
	public void galleryShowsTheRoomsPicturesAndBanningTheLastMemberLeavesTheRoom() throws Exception {
		// Rig.pick adds a picture talk. The wait for statuses "1","1" makes sure both the first
		// talk and the picture are stored before the gallery is counted, and the gallery is
		// expected to show exactly 1 page.
		Rig.pick(room.get());
		StandIn.await(() -> Rig.talks("status", t).equals(Arrays.asList("1", "1")));

		ThreadTalkSettingActivity s = settings();
		s.findViewById(R.id.btn_gallery).performClick();
		ImageSliderActivity slider = Rig.started(ImageSliderActivity.class).get();
		assertFalse(slider.isFinishing());
		assertEquals(1, ((ViewPager) slider.findViewById(R.id.pager)).getAdapter().getCount());

		ListView list = s.findViewById(R.id.thread_joined_list);
		// Rows are banned from the bottom up, so the rows above keep their positions. The first
		// two bans need no confirmation and cut the list from 5 to 4 and then to 3.
		Rig.row(list, 4).findViewById(R.id.btn_ban).performClick();
		StandIn.await(() -> list.getCount() == 4);
		Rig.row(list, 3).findViewById(R.id.btn_ban).performClick();
		StandIn.await(() -> list.getCount() == 3);
		// Banning the last remaining member asks for confirmation. It closes settings and the
		// room, deletes the thread record, and leaves an empty member string.
		Rig.row(list, 2).findViewById(R.id.btn_ban).performClick();
		Rig.confirm();
		StandIn.await(() -> s.isFinishing());
		back(room.get(), s);
		StandIn.await(() -> room.get().isFinishing());
		assertNull(db.getThreadById(t));
		assertEquals("[]", Rig.members(t));
	}
}
