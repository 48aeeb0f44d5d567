/*
 * Checks how talk pushes from the portal server reach the talk database, the open chat list, an
 * open room and the notification. Other members' requests go through the app's own Client with the
 * sender field set, and the server queues the resulting pushes per member. deliverPushes then
 * feeds those pushes to MyFirebaseMessagingService. The service's work completes on later looper
 * turns, so checks poll with StandIn.await rather than asserting at once. The talks helper reads
 * the talk table directly, which lets the room's list be compared with the stored rows, system
 * messages included. signIn runs before each test, storing the seeded user and taking the talk
 * database singleton that the rule has just reset.
 */
package so1.sp.smartportal13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import so1.sp.smartportal13.talk.TalkActivity;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;
import so1.sp.smartportal13.talk.ThreadsTalkActivity;

@RunWith(RobolectricTestRunner.class)
public class TalkPushTest {
	@Rule
	public StandIn standIn = new StandIn();

	private final Application app = RuntimeEnvironment.getApplication();
	private TalkDatabaseHelper db;

	@Before
	public void signIn() {
		StandIn.signIn(app);
		db = TalkDatabaseHelper.getInstance(app);
	}

	@Test
	public void newTalksReachTheOpenChatList() throws Exception {
		// The chat list is opened before the push arrives, so its adapter has to pick up the new
		// thread while already showing.
		ListView list = Robolectric.buildActivity(TalkActivity.class).setup().get().findViewById(R.id.thread_list);
		long tid = send("kimys", "hong", -1, "안녕하세요", null).threadId;
		assertEquals(1, standIn.deliverPushes("hong"));
		StandIn.await(() -> list.getAdapter().getCount() == 1);
		assertEquals("김영수", row(list, R.id.name));
		assertEquals("안녕하세요", row(list, R.id.msg));
		// Two user rows are expected: the sender and the receiver.
		assertEquals(2, db.getUsersByThreadId(tid, -1).size());
		assertEquals("안녕하세요", text());

		// This push is built here with tag 00003 for the thread and handed straight to the
		// service, not queued by the server; the photo talk sent afterwards must still arrive.
		push("tag", "00003", "userid", "kimys", "thread_id", String.valueOf(tid));
		File photo = new File(app.getCacheDir(), "photo.png");
		Files.write(photo.toPath(), new byte[] {1, 2, 3, 4});
		// An empty receiver with an existing threadId posts into that room, and send sets type 3
		// because a file is attached.
		send("kimys", "", tid, null, photo);
		standIn.deliverPushes("hong");
		StandIn.await(() -> "사진".equals(row(list, R.id.msg)));
		assertEquals("[안녕하세요, 사진]", talks(tid).toString());
		// The 4-byte attachment is stored under files/talk/<threadId>/ with its own name.
		assertEquals(4, new File(app.getFilesDir(), "talk/" + tid + "/photo.png").length());
	}

	@Test
	public void groupPushesReachTheOpenRoom() throws Exception {
		// Receivers joined with '|' open one group room, so the thread holds three members.
		long tid = send("kimys", "hong|leesj", -1, "모두 안녕하세요", null).threadId;
		standIn.deliverPushes("hong");
		// Waiting for all three members before opening the room means the room starts with its
		// full member list.
		StandIn.await(() -> db.getUsersByThreadId(tid, -1).size() == 3);
		ThreadsTalkActivity room = Robolectric.buildActivity(ThreadsTalkActivity.class,
				new Intent(app, ThreadsTalkActivity.class).putExtra("threadId", tid)).setup().get();
		ListView shown = room.findViewById(R.id.talk_list);
		TextView title = room.findViewById(R.id.str_id);
		((EditText) room.findViewById(R.id.input_talk)).setText("반가워요");
		room.findViewById(R.id.btn_send).performClick();
		// Sending from the room goes through the server, which queues a push tagged 00003 for
		// kimys; takePushes drains that queue while polling.
		StandIn.await(() -> standIn.server.takePushes("kimys").stream().anyMatch(p -> "00003".equals(p.get("tag"))));

		// kimys marks talks 1 to 2 as read, and the resulting push lowers the unread count on the
		// room's own message from 2 to 1.
		Client.ReqReadTalk read = new Client.ReqReadTalk();
		read.threadId = tid;
		read.lowId = 1;
		read.highId = 2;
		call("kimys", read);
		standIn.deliverPushes("hong");
		StandIn.await(() -> shown(shown, "반가워요").nonReadCnt == 1);

		// After the leader push leesj's chatType becomes 2, as the members check below shows;
		// members lists userid:chatType in the database's order.
		Client.ReqSetLeader leader = new Client.ReqSetLeader();
		leader.threadId = tid;
		leader.userid = "leesj";
		leader.set = 1;
		call("kimys", leader);
		Client.ReqInviteToGroupTalk invite = new Client.ReqInviteToGroupTalk();
		invite.threadId = tid;
		invite.userids = "parkmj";
		call("kimys", invite);
		// Exactly two pushes, the leader change and the invite, are queued for the signed-in user.
		assertEquals(2, standIn.deliverPushes("hong"));
		// The title is the group_chatting string followed by the member count, which becomes 4
		// once parkmj joins.
		StandIn.await(() -> title.getText().toString().equals(app.getString(R.string.group_chatting) + " 4"));
		assertEquals("[leesj:2, kimys:1, parkmj:0, hong:0]", members(tid));
		// Invites are stored as system talks, so they appear among the bodies, ordered by date and
		// then _id.
		assertEquals("[김영수님이 홍길동님, 이서진님을 초대했습니다., 모두 안녕하세요, 반가워요, 김영수님이 박민지님을 초대했습니다.]",
				talks(tid).toString());
		StandIn.await(() -> bodies(shown).equals(talks(tid)));

		// The id of the sent talk is what the removal request targets.
		long wrong = send("kimys", "", tid, "잘못 보냈어요", null).id;
		standIn.deliverPushes("hong");
		StandIn.await(() -> shown(shown, "잘못 보냈어요") != null);
		Client.ReqRemoveRecentTalk remove = new Client.ReqRemoveRecentTalk();
		remove.threadId = tid;
		remove.id = wrong;
		call("kimys", remove);
		standIn.deliverPushes("hong");
		StandIn.await(() -> shown(shown, "잘못 보냈어요") == null);

		// A notice carrying a file is shown as type 3 and its 3 bytes are saved under the room's
		// folder; no notification with id 13579 has been posted while the room is open.
		standIn.server.pushTalkNotice(tid, "kimys", "모임 사진입니다", null, "notice.png", new byte[] {1, 2, 3});
		standIn.deliverPushes("hong");
		StandIn.await(() -> shown(shown, "모임 사진입니다") != null);
		assertEquals(3, (int) shown(shown, "모임 사진입니다").type);
		assertEquals(3, new File(app.getFilesDir(), "talk/" + tid + "/notice.png").length());
		assertNull(notification());

		// One request object is reused: leesj exits on her own, then kimys removes parkmj, giving
		// two pushes.
		Client.ReqExitGroupTalk exit = new Client.ReqExitGroupTalk();
		exit.threadId = tid;
		exit.userid = "leesj";
		call("leesj", exit);
		exit.userid = "parkmj";
		call("kimys", exit);
		assertEquals(2, standIn.deliverPushes("hong"));
		StandIn.await(() -> title.getText().toString().equals(app.getString(R.string.group_chatting) + " 3"));
		assertEquals("[leesj:2, kimys:1, hong:0]", members(tid));
		assertEquals("박민지님이 나갔습니다.", talks(tid).get(talks(tid).size() - 1));
		StandIn.await(() -> bodies(shown).equals(talks(tid)));

		// When the signed-in user is removed, the open room finishes, the thread row is deleted
		// and a toast starting with the fixed text is shown.
		exit.userid = "hong";
		call("kimys", exit);
		standIn.deliverPushes("hong");
		StandIn.await(room::isFinishing);
		assertNull(db.getThreadById(tid));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("대화방에서 내보내졌습니다."));
	}

	@Test
	public void pushesArrivingTogetherAreAllHandled() throws Exception {
		long tid = send("kimys", "hong", -1, "하나", null).threadId;
		standIn.deliverPushes("hong");
		StandIn.await(() -> text() != null);
		send("kimys", "", tid, "둘", null);
		send("kimys", "", tid, "셋", null);
		standIn.server.pushTalkNotice(tid, "parkmj", "공지입니다", null, null, null);
		standIn.server.pushEvent("hong", "00002", tid, "이벤트", "쿠폰을 드립니다", "/event.php", Link.root + "/widget/img/red.png");
		// Four pushes are queued together: two talks, a notice from a non-member and an event with
		// an image URL.
		assertEquals(4, standIn.deliverPushes("hong"));
		// The event's image arrives later than its text, so the wait is on the big-picture extra.
		StandIn.await(() -> notification().extras.get(Notification.EXTRA_PICTURE) != null);
		assertEquals("[하나, 공지입니다, 둘, 셋]", talks(tid).toString());
		// The notice from a non-member also stores that member's user row, with the phone number.
		assertEquals("01045678901", db.getUserByUserId("parkmj").phone);

		// An event for thread 0 leaves the notification text unchanged, while the same event for
		// the thread replaces it and, having no image, drops the picture.
		standIn.server.pushEvent("hong", "00001", 0, "안내", "점검 안내", null, null);
		standIn.deliverPushes("hong");
		assertEquals("쿠폰을 드립니다", text());
		standIn.server.pushEvent("hong", "00001", tid, "안내", "점검 안내", null, null);
		standIn.deliverPushes("hong");
		assertEquals("점검 안내", text());
		assertFalse(notification().extras.containsKey(Notification.EXTRA_PICTURE));
	}

	/**
	 * Every notification check in this class reads id 13579.
	 */
	private Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(13579);
	}

	private String text() {
		Notification n = notification();
		return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
	}

	/**
	 * Arguments come in key and value pairs; an odd count throws ArrayIndexOutOfBoundsException on
	 * the last key.
	 */
	private void push(String... data) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < data.length; i += 2)
			bundle.putString(data[i], data[i + 1]);
		Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
	}

	/**
	 * Builds a fresh view for position 0 through the adapter, so the text reflects the adapter's
	 * current cursor.
	 */
	private static String row(ListView list, int id) {
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}

	/** The talk with that body that the room's list shows, or null. */
	private static TalkDatabaseHelper.Talk shown(ListView list, String body) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TalkDatabaseHelper.Talk t = TalkDatabaseHelper.genTalk((Cursor) list.getAdapter().getItem(i));
			if (body.equals(t.body))
				return t;
		}
		return null;
	}

	private static List<String> bodies(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(TalkDatabaseHelper.genTalk((Cursor) list.getAdapter().getItem(i)).body);
		return out;
	}

	private String members(long tid) {
		List<String> out = new ArrayList<>();
		for (TalkDatabaseHelper.User u : db.getUsersByThreadId(tid, -1))
			out.add(u.userid + ":" + u.chatType);
		return out.toString();
	}

	/** The bodies of the thread's talks, system messages included. */
	private List<String> talks(long tid) {
		List<String> out = new ArrayList<>();
		Cursor c = db.getReadableDatabase().rawQuery("SELECT body FROM talk WHERE thread_id = ? ORDER BY date, _id",
				new String[] {String.valueOf(tid)});
		while (c.moveToNext())
			out.add(c.getString(0));
		c.close();
		return out;
	}

	/** Another member's talk, sent to the stand-in as that member's app sends it. */
	static Client.ResSendTalk send(String sender, String receiver, long threadId, String body, File file) throws Exception {
		Client.ReqSendTalk req = new Client.ReqSendTalk();
		req.receiver = receiver;
		req.threadId = threadId;
		req.body = body;
		req.file = file;
		req.type = file == null ? 1 : 3;
		req.clientId = 1;
		return call(sender, req);
	}

	/** Another member's request, sent as that member. */
	@SuppressWarnings("unchecked")
	private static <T extends Client.Res> T call(String sender, Client.TalkReq req) throws Exception {
		req.sender = sender;
		Client client = new Client(RuntimeEnvironment.getApplication());
		Client.Res[] res = new Client.Res[1];
		client.setOnSubmitListener((q, r) -> res[0] = r);
		client.startSubmitParallel(req);
		StandIn.await(() -> res[0] != null);
		assertEquals(0, res[0].err);
		return (T) res[0];
	}
}
