/*
 * Covers ThreadsTalkActivity: sending text and emoji from a new room, replies and read receipts,
 * group rooms built from picked members, and opening at the newest talk. It also covers failed
 * sends and their resend or delete, media kept when a room gains its server id, text shared into
 * an unsent room, the bubble long-press menu, and drafts kept across restarts. Rooms open through
 * Rig.room with a page or through Rig.oneTalk for a pushed thread. Server effects are read from
 * the tags Rig reports per user, and local state from Rig.talks and the database.
 */
package so1.sp.smartportal13.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import so1.sp.smartportal13.Link;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.StandIn;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.share.ShareActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
	@Rule
	public StandIn standIn = new StandIn();
	/**
	 * Database returned by Rig.start, used to check thread flags, last bodies and members.
	 */
	TalkDatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		db = Rig.start();
	}

	private static View bubble(ListView list, int pos, int id) {
		return Rig.row(list, pos).findViewById(id);
	}

	@Test
	public void newRoomSendsTextAndEmojiReceivesAndReads() throws Exception {
		ThreadsTalkActivity a = Rig.room(Rig.page(0, null, Rig.who("kimys"))).get();
		assertEquals("김영수", ((TextView) a.findViewById(R.id.str_id)).getText().toString());
		((EditText) a.findViewById(R.id.input_talk)).setText("  ");
		assertEquals(View.GONE, a.findViewById(R.id.btn_send).getVisibility());
		Rig.say(a, "안녕하세요");
		a.findViewById(R.id.btn_emo).performClick();
		ViewPager pager = a.findViewById(R.id.pager);
		// The emoji pager fills asynchronously; laying it out at height 400 gives the first page's
		// grid children to tap, and the tapped emoji is then sent.
		StandIn.await(() -> pager.getAdapter().getCount() > 0);
		Rig.row((android.widget.GridView) Rig.laid(pager, 400).getChildAt(0).findViewById(R.id.grid_emo), 0).performClick();
		a.findViewById(R.id.btn_send).performClick();
		// Both talks reach status 1, each sends the recipient one 00003 tag, and the server keeps
		// the emoji unchanged as talk 2.
		StandIn.await(() -> Rig.talks("status", a.threadId).equals(Arrays.asList("1", "1")));
		assertEquals(Arrays.asList("안녕하세요", "\uD83D\uDE00"), Rig.talks("body", a.threadId));
		assertEquals(Arrays.asList("00003", "00003"), Rig.tags(standIn, "kimys"));
		assertEquals("\uD83D\uDE00", Rig.as("kimys", "getTalk", "id", "2").getString("body"));

		// A reply from kimys is delivered to hong and shows as the third, incoming bubble; seeing
		// it sends kimys a read tag.
		Rig.say("kimys", a.threadId, "hong", "반가워요");
		standIn.deliverPushes("hong");
		ListView list = a.findViewById(R.id.talk_list);
		StandIn.await(() -> list.getCount() == 3);
		assertEquals("반가워요", ((TextView) bubble(list, 2, R.id.talk_inbox)).getText().toString());
		StandIn.await(() -> Rig.tags(standIn, "kimys").contains("read"));

		// The second own talk shows 1 unread until kimys reads ids 0 to 2; after that push both
		// outgoing bubbles hide the count.
		assertEquals("1", ((TextView) bubble(list, 1, R.id.talk_out_nonread)).getText().toString());
		Rig.as("kimys", "readTalk", "thread_id", "" + a.threadId, "low_id", "0", "high_id", "2");
		standIn.deliverPushes("hong");
		StandIn.await(() -> bubble(list, 1, R.id.talk_out_nonread).getVisibility() == View.GONE);
		assertEquals(View.GONE, bubble(list, 0, R.id.talk_out_nonread).getVisibility());
	}

	@Test
	public void newGroupRoomSendsToTheCheckedMembers() throws Exception {
		ThreadsTalkActivity a = Rig.room(Rig.page(1, "1001", Rig.who("kimys", "leesj", "parkmj", "hong"))).get();
		a.findViewById(R.id.btn_more).performClick();
		ListView picker = Rig.dialog().getListView();
		View park = Rig.row(picker, 2);
		assertEquals("박민지", ((TextView) park.findViewById(android.R.id.text1)).getText().toString());
		// Clicking parkmj's row leaves him out: he gets no tag, and the room ends with three
		// users, the other two picked members and hong.
		picker.performItemClick(park, 2, 0);
		Rig.confirm();
		Rig.say(a, "모임 공지");
		// threadId stays -1 until the server assigns the room an id, so the wait checks both.
		StandIn.await(() -> a.threadId != -1 && Rig.talks("status", a.threadId).equals(Arrays.asList("1")));
		assertEquals(Arrays.asList("00003"), Rig.tags(standIn, "kimys"));
		assertEquals(Arrays.asList("00003"), Rig.tags(standIn, "leesj"));
		assertTrue(Rig.tags(standIn, "parkmj").isEmpty());
		assertEquals(1, (int) db.getThreadById(a.threadId).isGroup);
		assertEquals(3, db.getUsersByThreadId(a.threadId, -1).size());
	}

	@Test
	public void knownRoomOpensAtTheNewestTalk() throws Exception {
		long t = Rig.pushed(standIn, "kimys", "hong", "메시지 1");
		for (int i = 2; i <= 20; i++) {
			Rig.say("kimys", t, "hong", "메시지 " + i);
			standIn.deliverPushes("hong");
			// The loop counter is copied to a final local so the lambda can use it.
			final int n = i;
			StandIn.await(() -> Rig.talks("_id", t).size() == n);
		}
		ThreadsTalkActivity a = Rig.oneTalk("kimys").get();
		ListView list = Rig.laid((ListView) a.findViewById(R.id.talk_list), 800);
		// Laid out at height 800, the list shows row 19 last, the newest of the 20 talks at
		// positions 0 to 19.
		assertEquals(19, list.getLastVisiblePosition());
		StandIn.await(() -> Rig.tags(standIn, "kimys").contains("read"));
	}

	@Test
	public void failedTalksAreShownAgainResentAndDeleted() throws Exception {
		String root = Link.root;
		// While offline both sends fail with status 3 under thread -1, and the first bubble shows
		// its failed marker.
		Link.root = Rig.OFFLINE;
		ThreadsTalkActivity a = Rig.room(Rig.page(0, null, Rig.who("kimys"))).get();
		Rig.say(a, "첫 인사");
		Rig.say(a, "두 번째");
		StandIn.await(() -> Rig.talks("status", -1).equals(Arrays.asList("3", "3")));
		ListView list = a.findViewById(R.id.talk_list);
		assertEquals(View.VISIBLE, bubble(list, 0, R.id.failed).getVisibility());

		// Reopening the same member's room loads both unsent talks from the database.
		ThreadsTalkActivity again = Rig.room(Rig.page(0, null, Rig.who("kimys"))).get();
		assertEquals(2, ((ListView) again.findViewById(R.id.talk_list)).getCount());

		Link.root = root;
		// Choice 0 resends the first failed talk: statuses become 1 and 3, and kimys gets one
		// 00003 tag.
		Rig.failed(a, bubble(list, 0, R.id.failed), 0);
		StandIn.await(() -> Rig.talks("status", a.threadId).equals(Arrays.asList("1", "3")));
		assertEquals(Arrays.asList("00003"), Rig.tags(standIn, "kimys"));

		// Choice 1 deletes the second failed talk; the thread's last body falls back to the
		// remaining talk and the room stays open.
		Rig.failed(a, bubble(list, 1, R.id.failed), 1);
		assertEquals(Arrays.asList("첫 인사"), Rig.talks("body", a.threadId));
		assertEquals("첫 인사", db.getThreadById(a.threadId).last);
		assertFalse(a.isFinishing());
	}

	@Test
	public void mediaSentBeforeTheRoomHasAServerIdIsKept() throws Exception {
		String root = Link.root;
		Link.root = Rig.OFFLINE;
		ThreadsTalkActivity a = Rig.room(Rig.page(0, null, Rig.who("kimys"))).get();
		Rig.say(a, "사진 보낼게");
		Rig.pick(a);
		StandIn.await(() -> Rig.talks("status", -1).equals(Arrays.asList("3", "3")));

		Link.root = root;
		ListView list = a.findViewById(R.id.talk_list);
		// After the text is resent the room has its server id, and the picked image's file is
		// found in that thread's directory as its only file.
		Rig.failed(a, bubble(list, 0, R.id.failed), 0);
		StandIn.await(() -> Rig.talks("status", a.threadId).equals(Arrays.asList("1", "3")));
		String name = Rig.talks("path", a.threadId).get(1);
		assertTrue(new File(Utils.getPathName(a, a.threadId, name)).exists());
		assertEquals(Arrays.asList(name), Arrays.asList(new File(Utils.getNewPathname(a, a.threadId)).list()));

		// The image is then resent, and the server's copy of talk 2 has a non-empty image field.
		Rig.failed(a, bubble(list, 1, R.id.failed), 0);
		StandIn.await(() -> Rig.talks("status", a.threadId).equals(Arrays.asList("1", "1")));
		assertFalse(Rig.as("kimys", "getTalk", "id", "2").getString("image").isEmpty());
	}

	@Test
	public void textSharedToAMemberGoesIntoTheRoomNotYetOnTheServer() throws Exception {
		String root = Link.root;
		Link.root = Rig.OFFLINE;
		Rig.say(Rig.room(Rig.page(0, null, Rig.who("kimys"))).get(), "안녕");
		StandIn.await(() -> Rig.talks("status", -1).equals(Arrays.asList("3")));
		Link.root = root;
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "이것 좀 봐");
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
		ListView users = share.findViewById(R.id.talk_user_list);
		// Rows without a name view are skipped while scanning for the member to pick.
		int kim = 0;
		while (Rig.row(users, kim).findViewById(R.id.name) == null
				|| !"김영수".equals(((TextView) Rig.row(users, kim).findViewById(R.id.name)).getText().toString()))
			kim++;
		Rig.row(users, kim).performClick();
		shadowOf(share).clickMenuItem(R.id.ok);
		ThreadsTalkActivity a = Rig.room(shadowOf(share).getNextStartedActivity()).get();
		// Sharing to that member opens the unsent room; the pending talk and the shared text both
		// reach the server, and hong still has just one thread.
		StandIn.await(() -> a.threadId != -1 && Rig.talks("status", a.threadId).contains("1"));
		assertEquals(Arrays.asList("안녕", "이것 좀 봐"), Rig.talks("body", a.threadId));
		assertEquals(1, db.queryThreads("hong").size());
	}

	@Test
	public void longPressCopiesSharesRecallsAndDeletes() throws Exception {
		long t = Rig.pushed(standIn, "kimys", "hong", "하나");
		ThreadsTalkActivity a = Rig.oneTalk("kimys").get();
		Rig.say(a, "둘");
		Rig.say(a, "셋");
		// Statuses 4, 1 and 1 are the received talk followed by the two sent ones.
		StandIn.await(() -> Rig.talks("status", t).equals(Arrays.asList("4", "1", "1")));
		ListView list = a.findViewById(R.id.talk_list);

		bubble(list, 2, R.id.talk_outbox).performLongClick();
		// Own bubbles offer four items, with copy at 0, recall at 1, share at 2 and delete at 3.
		assertEquals(Arrays.asList(a.getString(R.string.copy_talk), a.getString(R.string.cancel_talk),
				a.getString(R.string.share), a.getString(R.string.delete)), Arrays.asList(shadowOf(Rig.dialog()).getItems()));
		Rig.choose(0);
		ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("셋", clip.getPrimaryClip().getItemAt(0).getText().toString());
		bubble(list, 2, R.id.talk_outbox).performLongClick();
		Rig.choose(2);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("셋", share.getStringExtra(Intent.EXTRA_TEXT));

		bubble(list, 2, R.id.talk_outbox).performLongClick();
		// Recall removes the talk locally, sends kimys a remove tag, and moves the thread's last
		// body back one talk.
		Rig.choose(1);
		StandIn.await(() -> Rig.talks("body", t).size() == 2);
		assertTrue(Rig.tags(standIn, "kimys").contains("remove"));
		assertEquals("둘", db.getThreadById(t).last);

		bubble(list, 1, R.id.talk_outbox).performLongClick();
		// Delete needs a confirm and then leaves only the received talk as both body and last.
		Rig.choose(3);
		Rig.confirm();
		assertEquals(Arrays.asList("하나"), Rig.talks("body", t));
		assertEquals("하나", db.getThreadById(t).last);

		bubble(list, 0, R.id.talk_inbox).performLongClick();
		// An incoming bubble has three items; deleting the room's only remaining talk removes the
		// thread and finishes the room.
		assertEquals(3, shadowOf(Rig.dialog()).getItems().length);
		Rig.choose(2);
		Rig.confirm();
		assertNull(db.getThreadById(t));
		assertTrue(a.isFinishing());
	}

	@Test
	public void draftIsKeptUntilTheRoomIsOpenedAgain() throws Exception {
		Rig.pushed(standIn, "kimys", "hong", "하나");
		ActivityController<ThreadsTalkActivity> c = Rig.oneTalk("kimys");
		((EditText) c.get().findViewById(R.id.input_talk)).setText("쓰다 만 말");
		// The activity is fully torn down, so the draft seen on reopening must have been stored
		// and restored.
		c.pause().stop().destroy();
		EditText input = Rig.oneTalk("kimys").get().findViewById(R.id.input_talk);
		assertEquals("쓰다 만 말", input.getText().toString());
	}
}
