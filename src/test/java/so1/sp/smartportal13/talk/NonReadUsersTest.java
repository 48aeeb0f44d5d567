package so1.sp.smartportal13.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import so1.sp.smartportal13.R;
import so1.sp.smartportal13.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NonReadUsersTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void membersWhoHaveNotReadAreListedUntilAllHaveRead() throws Exception {
		Rig.start();
		ThreadsTalkActivity room = Rig.room(Rig.page(1, "1001", Rig.who("kimys", "leesj", "parkmj", "hong"))).get();
		Rig.say(room, "다들 읽었나요?");
		StandIn.await(() -> room.threadId != -1 && Rig.talks("status", room.threadId).contains("1"));
		String t = "" + room.threadId;
		Rig.as("kimys", "readTalk", "thread_id", t, "low_id", "0", "high_id", "1");
		standIn.deliverPushes("hong");
		ListView talks = room.findViewById(R.id.talk_list);
		StandIn.await(() -> ((TextView) Rig.row(talks, 1).findViewById(R.id.talk_out_nonread)).getText().toString().equals("2"));

		Rig.row(talks, 1).findViewById(R.id.talk_out_nonread).performClick();
		NonReadUsersActivity who = Rig.started(NonReadUsersActivity.class).get();
		ListView list = who.findViewById(R.id.non_read_list);
		StandIn.await(() -> list.getCount() == 2);
		assertEquals("이서진", ((TextView) Rig.row(list, 0).findViewById(R.id.name)).getText().toString());
		assertEquals("박민지", ((TextView) Rig.row(list, 1).findViewById(R.id.name)).getText().toString());

		Rig.as("leesj", "readTalk", "thread_id", t, "low_id", "0", "high_id", "1");
		Rig.as("parkmj", "readTalk", "thread_id", t, "low_id", "0", "high_id", "1");
		View count = Rig.row(talks, 1).findViewById(R.id.talk_out_nonread);
		assertEquals(View.VISIBLE, count.getVisibility());
		count.performClick();
		NonReadUsersActivity none = Rig.started(NonReadUsersActivity.class).get();
		StandIn.await(() -> none.isFinishing());
		assertEquals(none.getString(R.string.no_none_read_users), ShadowToast.getTextOfLatestToast());
		assertTrue(Rig.tags(standIn, "hong").contains("read"));
	}
}
