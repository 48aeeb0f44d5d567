/*
 * Robolectric tests for the screen that deletes talks from a one-to-one room. They cover deleting
 * a selection, select-all including talks loaded by scrolling, and removing the room once no talks
 * are left, whether the user empties it or a remote removal does while the screen is open. open()
 * starts the screen from the room's delete button and pauses the room. back() replays the screen's
 * result and resumes the room, so the room passes through the same pause and resume it would on a
 * device.
 */
package so1.sp.smartportal13.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import so1.sp.smartportal13.R;
import so1.sp.smartportal13.StandIn;

@RunWith(RobolectricTestRunner.class)
public class DeleteTalksTest {
	@Rule
	public StandIn standIn = new StandIn();
	TalkDatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		db = Rig.start();
	}

	/** The delete screen started from the room, with the room paused under it. */
	private static DeleteThreadTalksActivity open(ActivityController<ThreadsTalkActivity> room) {
		room.get().findViewById(R.id.btn_delete).performClick();
		// The pause pairs with room.resume() in back(), so the room's resume runs after the delete
		// screen returns.
		room.pause();
		return Rig.started(DeleteThreadTalksActivity.class).get();
	}

	/** The screen's result handed back to the room, as the framework does when it finishes. */
	private static void back(ActivityController<ThreadsTalkActivity> room, DeleteThreadTalksActivity d) {
		assertTrue(d.isFinishing());
		// Only the result code is handed back; the room gets a null result intent.
		shadowOf(room.get()).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), null);
		room.resume();
	}

	@Test
	public void selectedTalksAreDeletedAndAllOfThemRemoveTheRoom() throws Exception {
		// The four talks alternate between kimys and hong. The waits after each step keep their
		// order fixed, and the last wait ensures the thread's last-talk field is current before
		// anything is deleted.
		long t = Rig.pushed(standIn, "kimys", "hong", "하나");
		ActivityController<ThreadsTalkActivity> room = Rig.oneTalk("kimys");
		Rig.say(room.get(), "둘");
		StandIn.await(() -> Rig.talks("status", t).contains("1"));
		Rig.say("kimys", t, "hong", "셋");
		standIn.deliverPushes("hong");
		StandIn.await(() -> Rig.talks("body", t).size() == 3);
		Rig.say(room.get(), "넷");
		StandIn.await(() -> db.getThreadById(t).last.equals("넷"));

		DeleteThreadTalksActivity d = open(room);
		ListView list = d.findViewById(R.id.talk_list);
		assertEquals(4, list.getCount());
		// Pressing delete with nothing selected is expected to open no new dialog. The latest
		// dialog is still the one captured before the press.
		android.app.Dialog shown = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_delete).performClick();
		assertSame(shown, ShadowDialog.getLatestDialog());
		// Selecting rows 2 and 3, the third and fourth talks, and confirming leaves the first two.
		// The thread's last field falls back from the fourth talk to the second one.
		Rig.row(list, 2).performClick();
		Rig.row(list, 3).performClick();
		assertTrue(d.findViewById(R.id.btn_delete).isEnabled());
		d.findViewById(R.id.btn_delete).performClick();
		Rig.confirm();
		assertEquals(Arrays.asList("하나", "둘"), Rig.talks("body", t));
		assertEquals("둘", db.getThreadById(t).last);
		back(room, d);
		assertFalse(room.get().isFinishing());
		assertEquals(2, ((ListView) room.get().findViewById(R.id.talk_list)).getCount());

		d = open(room);
		// Select-all followed by delete empties the thread. The test then expects the room to
		// finish, the thread record to be gone and the thread's users to be cleared.
		d.findViewById(R.id.chk_sel_all).performClick();
		d.findViewById(R.id.btn_delete).performClick();
		Rig.confirm();
		back(room, d);
		assertTrue(room.get().isFinishing());
		assertNull(db.getThreadById(t));
		assertTrue(Rig.talks("_id", -2).isEmpty());
		assertTrue(db.getUsersByThreadId(t, -1).isEmpty());
	}

	@Test
	public void pagedInTalksCountForSelectAll() throws Exception {
		long t = Rig.pushed(standIn, "kimys", "hong", "0");
		for (int i = 1; i <= 50; i++)
			Rig.say("kimys", t, "hong", "" + i);
		standIn.deliverPushes("hong");
		StandIn.await(() -> Rig.talks("body", t).size() == 51);
		ActivityController<ThreadsTalkActivity> room = Rig.oneTalk("kimys");
		DeleteThreadTalksActivity d = open(room);
		ListView list = d.findViewById(R.id.talk_list);
		assertEquals(50, list.getCount());
		// The scroll calls report the first item visible at index 0 out of 50 and then an idle
		// state (0). The test expects this to page in the remaining talk, so the count becomes 51.
		shadowOf(list).getOnScrollListener().onScroll(list, 0, 3, 50);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
		assertEquals(51, list.getCount());
		// Select-all marks all 51 talks. Row 1 is then unselected, and row 2 is toggled twice so
		// it ends selected. Any unselected row clears the select-all box, and deleting 50 of 51
		// leaves 1.
		d.findViewById(R.id.chk_sel_all).performClick();
		Rig.row(list, 1).performClick();
		Rig.row(list, 2).performClick();
		Rig.row(list, 2).performClick();
		assertFalse(((android.widget.CheckBox) d.findViewById(R.id.chk_sel_all)).isChecked());
		d.findViewById(R.id.btn_delete).performClick();
		Rig.confirm();
		assertEquals(1, Rig.talks("body", t).size());
	}

	@Test
	public void roomEmptiedWhileDeletingIsRemoved() throws Exception {
		long t = Rig.pushed(standIn, "kimys", "hong", "하나");
		ActivityController<ThreadsTalkActivity> room = Rig.oneTalk("kimys");
		DeleteThreadTalksActivity d = open(room);
		// A removal requested through kimys's account and delivered to hong empties the thread
		// while the delete screen is open. That screen is expected to finish on its own, and the
		// room to finish after the result.
		Rig.as("kimys", "removeRecentTalk", "thread_id", "" + t, "id", "1");
		standIn.deliverPushes("hong");
		StandIn.await(() -> d.isFinishing());
		back(room, d);
		assertTrue(room.get().isFinishing());
		assertNull(db.getThreadById(t));
	}
}
