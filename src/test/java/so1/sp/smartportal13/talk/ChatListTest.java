/*
 * Exercises the room list in TalkActivity using rooms created by talks pushed from the server. It
 * covers row contents, search filtering, the long-press menu (notify toggle, read later, leave)
 * and opening a room. Rig.start gives the talk database, and Rig helpers push talks, find rows and
 * dialogs, and read each user's server-side tags and memberships. Assertions therefore span both
 * local rows and the server. The last test covers rooms made while offline.
 */
package so1.sp.smartportal13.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import so1.sp.smartportal13.Link;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.StandIn;
import so1.sp.smartportal13.Utils;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
	@Rule
	public StandIn standIn = new StandIn();
	/**
	 * Database returned by Rig.start in setUp, used to look threads up by id.
	 */
	TalkDatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		db = Rig.start();
	}

	private static ListView home() {
		// Builds a fresh TalkActivity on each call, so every call reads the list from its current
		// data.
		return Robolectric.buildActivity(TalkActivity.class).setup().get().findViewById(R.id.thread_list);
	}

	private static String text(ListView list, int pos, int id) {
		return ((TextView) Rig.row(list, pos).findViewById(id)).getText().toString();
	}

	/** Long-presses the row and takes the item counted from the end of its menu (1 = the last). */
	private static void menu(ListView list, int pos, int fromEnd) {
		Rig.row(list, pos).performLongClick();
		// fromEnd 1 picks index length - 1, the last item; with three items that is index 2, the
		// leave entry.
		Rig.choose(shadowOf(Rig.dialog()).getItems().length - fromEnd);
	}

	@Test
	public void listsRoomsSearchesOpensSetsNotifyReadsLaterAndLeaves() throws Exception {
		long one = Rig.pushed(standIn, "kimys", "hong", "영수입니다");
		// The recipients are '|'-separated, so this room has three members with the sender; its
		// row shows a join count of 3.
		long group = Rig.pushed(standIn, "leesj", "hong|parkmj", "모여요");
		ListView list = home();
		assertEquals(2, list.getCount());
		assertEquals("모여요", text(list, 0, R.id.msg));
		// Accepts both member orders, because the test does not fix the order of names on the row.
		assertTrue(text(list, 0, R.id.name).matches("이서진,박민지|박민지,이서진"));
		assertEquals("3", text(list, 0, R.id.join_cnt));
		assertEquals("1", text(list, 0, R.id.unread));
		assertEquals("김영수", text(list, 1, R.id.name));
		assertEquals("영수입니다", text(list, 1, R.id.msg));
		assertEquals("1", text(list, 1, R.id.unread));
		assertEquals(View.GONE, Rig.row(list, 1).findViewById(R.id.join_cnt).getVisibility());

		EditText search = list.getRootView().findViewById(R.id.input_search);
		// Filtering follows each text change; an unmatched term empties the list and empty text
		// restores both rooms.
		search.setText("민지");
		assertEquals(1, list.getCount());
		search.setText("없는 사람");
		assertEquals(0, list.getCount());
		search.setText("");
		assertEquals(2, list.getCount());

		Rig.row(list, 1).performLongClick();
		String off = list.getContext().getString(R.string.off_text);
		assertEquals(Arrays.asList(list.getContext().getString(R.string.chat_notify_set, off),
				list.getContext().getString(R.string.chat_behind_view), list.getContext().getString(R.string.chat_exit)),
				Arrays.asList(shadowOf(Rig.dialog()).getItems()));
		// The first menu item sets the room's notify to 0, and the label reopened afterwards shows
		// the on text.
		Rig.choose(0);
		StandIn.await(() -> db.getThreadById(one).notify == 0);
		Rig.row(list, 1).performLongClick();
		assertEquals(list.getContext().getString(R.string.chat_notify_set, list.getContext().getString(R.string.on_text)),
				shadowOf(Rig.dialog()).getItems()[0]);

		// Read later opens the room with sending hidden and sends the sender no read tag.
		Rig.choose(1);
		ThreadsTalkActivity later = Rig.started(ThreadsTalkActivity.class).get();
		assertEquals(View.GONE, later.findViewById(R.id.send_talk).getVisibility());
		StandIn.await(() -> true);
		assertTrue(Rig.tags(standIn, "kimys").isEmpty());

		// An ordinary open sends the sender a read tag.
		Rig.row(list, 1).performClick();
		assertEquals(one, Rig.started(ThreadsTalkActivity.class).get().threadId);
		StandIn.await(() -> Rig.tags(standIn, "kimys").contains("read"));

		// Leaving the group removes its thread locally, drops hong from the server's member list
		// and tags the remaining member with exit.
		menu(list, 0, 1);
		Rig.confirm();
		StandIn.await(() -> list.getCount() == 1);
		assertNull(db.getThreadById(group));
		assertEquals("[leesj:1, parkmj:0]", Rig.members(group));
		assertTrue(Rig.tags(standIn, "parkmj").contains("exit"));

		// Leaving the one-to-one room takes effect without waiting: the list is empty right after
		// confirming.
		menu(list, 0, 1);
		Rig.confirm();
		assertEquals(0, list.getCount());
		assertNull(db.getThreadById(one));
		assertEquals("[kimys:1, hong:0]", Rig.members(one));
	}

	@Test
	public void groupOpenedFromTheListStaysAGroupAndIsLeftOnTheServer() throws Exception {
		long group = Rig.pushed(standIn, "leesj", "hong|parkmj", "모여요");
		ListView list = home();
		Rig.row(list, 0).performLongClick();
		Rig.choose(0);
		StandIn.await(() -> db.getThreadById(group).notify == 0);
		// The room stays a group after the notify change and after a talk is sent from it.
		assertEquals(1, (int) db.getThreadById(group).isGroup);

		Rig.row(list, 0).performClick();
		Rig.say(Rig.started(ThreadsTalkActivity.class).get(), "좋아요");
		StandIn.await(() -> Rig.tags(standIn, "parkmj").contains("00003"));
		assertEquals(1, (int) db.getThreadById(group).isGroup);

		menu(list, 0, 1);
		Rig.confirm();
		StandIn.await(() -> list.getCount() == 0);
		assertEquals("[leesj:1, parkmj:0]", Rig.members(group));
		assertTrue(Rig.tags(standIn, "parkmj").contains("exit"));
	}

	@Test
	public void roomsWithoutServerIdKeepTheirOwnMembersAndMedia() throws Exception {
		String root = Link.root;
		// With Link.root set to OFFLINE each send fails and is kept with status 3 under thread -1;
		// the real root is restored before the push below.
		Link.root = Rig.OFFLINE;
		Rig.say(Rig.room(Rig.page(0, null, Rig.who("kimys"))).get(), "안녕");
		Rig.say(Rig.room(Rig.page(0, null, Rig.who("leesj"))).get(), "안녕");
		StandIn.await(() -> Rig.talks("status", -1).equals(Arrays.asList("3", "3")));
		Link.root = root;
		long pushed = Rig.pushed(standIn, "kimys", "hong", "잘 지내?");
		// The pushed room gets server id 1, separate from both offline rooms.
		assertEquals(1, pushed);

		ListView list = home();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(text(list, i, R.id.name));
		// Three rows: the two offline rooms plus the pushed one, so the kimys name appears for two
		// separate rooms.
		assertEquals(Arrays.asList("김영수", "이서진", "김영수"), names);

		File pushedMedia = new File(Utils.getNewPathname(list.getContext(), pushed));
		// Media of the unsent room lives under thread -1 with local id 1, apart from the pushed
		// room's directory.
		File unsentMedia = new File(Utils.getNewPathname(list.getContext(), -1, 1));
		assertTrue(pushedMedia.exists() && unsentMedia.exists());
		// Leaving the offline kimys room in row 2 deletes only its own media directory; the pushed
		// room's directory stays.
		menu(list, 2, 1);
		Rig.confirm();
		assertEquals(2, list.getCount());
		assertTrue(pushedMedia.exists());
		assertFalse(unsentMedia.exists());
	}
}
