package so1.sp.smartportal13.talk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import so1.sp.smartportal13.Link;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.StandIn;
import so1.sp.smartportal13.StartTest;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

/** The talk screens as the program opens them, and the other members' side through the stand-in. */
final class Rig {
	static final String OFFLINE = "http://127.0.0.1:1";
	static Application app;
	static TalkDatabaseHelper db;

	private Rig() {
	}

	/** A member's start up to the portal page, which stores the own user in the talk database. */
	static TalkDatabaseHelper start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StandIn.signIn(app);
		// The user opens the screens by touch.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		db = TalkDatabaseHelper.getInstance(app);
		StartTest.start(new Intent());
		StandIn.await(() -> db.getUserByUserId(StandIn.USERID) != null);
		return db;
	}

	/** Members of the seed as the server's replies give them. */
	static User[] who(String... userids) {
		User[] out = new User[userids.length];
		for (int i = 0; i < userids.length; i++) {
			int k = Arrays.asList("hong", "kimys", "leesj", "parkmj").indexOf(userids[i]);
			out[i] = new User();
			out[i].userid = userids[i];
			out[i].siteid = new String[] {"hongshop", "kimcafe", "leeflower", "parkbakery"}[k];
			out[i].name = new String[] {"홍길동", "김영수", "이서진", "박민지"}[k];
			out[i].chatType = 0;
		}
		return out;
	}

	/** TalkActivity with the extras the web page gives for a room the server does not know yet. */
	static Intent page(int isGroup, String commRoomId, User... users) {
		Intent i = new Intent(app, TalkActivity.class).putExtra("isGroup", isGroup)
				.putExtra("users", new ArrayList<User>(Arrays.asList(users))).putExtra("threadId", -1L);
		return commRoomId == null ? i : i.putExtra("commRoomId", commRoomId);
	}

	/** TalkActivity started with the intent; its threads tab forwards it to the room screen. */
	static ActivityController<ThreadsTalkActivity> room(Intent talk) throws Exception {
		Robolectric.buildActivity(TalkActivity.class, talk).setup();
		ActivityController<ThreadsTalkActivity> c = started(ThreadsTalkActivity.class);
		StandIn.await(() -> true);
		return c;
	}

	/** The known 1:1 room with the member, opened as a profile's chat button does. */
	static ActivityController<ThreadsTalkActivity> oneTalk(String userid) throws Exception {
		TalkActivity.startOneTalk(app, db, "hong", userid);
		return room(shadowOf(app).getNextStartedActivity());
	}

	/** The activity that the app started last, built from its intent. */
	static <T extends Activity> ActivityController<T> started(Class<T> cls) {
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup();
	}

	static void say(ThreadsTalkActivity a, String text) {
		((android.widget.EditText) a.findViewById(R.id.input_talk)).setText(text);
		a.findViewById(R.id.btn_send).performClick();
	}

	/** A picture picked in the room's gallery, as the device's album hands it back. */
	static void pick(ThreadsTalkActivity a) throws Exception {
		a.findViewById(R.id.btn_sel_img).performClick();
		a.findViewById(R.id.btn_gallery).performClick();
		Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
		File picked = new File(a.getFilesDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(a).receiveResult(album, 1, new Intent().putExtra("files", new ArrayList<File>(Arrays.asList(picked))));
	}

	/** The view laid out in a frame of the size, as a screen shows it. */
	static <V extends View> V laid(V v, int height) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, height);
		return v;
	}

	/** The list's row at the position, as the list holds it. */
	static View row(ViewGroup list, int pos) {
		laid(list, 4000);
		return list.getChildAt(pos - ((android.widget.AdapterView<?>) list).getFirstVisiblePosition());
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps the item of the latest select dialog. */
	static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static void confirm() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Taps the failed mark of a talk and the item of the dialog it shows. Robolectric's showDialog
	 * calls only onCreateDialog(int), so the framework's call with the arguments is made here.
	 */
	static void failed(ThreadsTalkActivity a, View mark, int item) {
		mark.performClick();
		Bundle args = new Bundle();
		args.putParcelable("talk", (TalkDatabaseHelper.Talk) mark.getTag());
		Dialog d = a.onCreateDialog(ThreadsTalkActivity.DLG_FAILED_SMS, args);
		d.show();
		ListView lv = (ListView) d.findViewById(R.id.list);
		lv.performItemClick(row(lv, item), item, 0);
	}

	/** One column of the talks of the room (all rooms for -2), oldest first. */
	static List<String> talks(String column, long threadId) {
		Cursor c = db.getReadableDatabase().rawQuery("select " + column + " from talk where mode <> 3"
				+ (threadId == -2 ? "" : " and thread_id = " + threadId) + " order by _id", null);
		List<String> out = new ArrayList<String>();
		while (c.moveToNext())
			out.add(c.getString(0));
		c.close();
		return out;
	}

	/** The tags of the pushes the stand-in kept for the member since the last look. */
	static List<String> tags(StandIn standIn, String userid) {
		List<String> out = new ArrayList<String>();
		for (Map<String, String> p : standIn.server.takePushes(userid))
			out.add(p.get("tag"));
		return out;
	}

	/** The member says body in the thread (-1: a new thread with the receivers); the thread id. */
	static long say(String sender, long threadId, String receiver, String body) throws Exception {
		return as(sender, "sendTalk", "thread_id", "" + threadId, "receiver", receiver, "client_id", "1",
				"type", "1", "body", body).getLong("thread_id");
	}

	/** A pushed room: the member's talk handed to the app, which stores the room and its members. */
	static long pushed(StandIn standIn, String sender, String receivers, String body) throws Exception {
		final long t = say(sender, -1, receivers, body);
		standIn.deliverPushes("hong");
		StandIn.await(() -> db.getUsersByThreadId(t, -1).size() > 1);
		return t;
	}

	/** Another member's request to the stand-in. */
	static JSONObject as(String sender, String cmd, String... kv) throws Exception {
		StringBuilder sb = new StringBuilder("cmd=" + cmd + "&sender=" + sender);
		for (int i = 0; i < kv.length; i += 2)
			sb.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(Link.root + "/talk/req_talk.php").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(sb.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; )
				b.write(buf, 0, n);
		}
		return new JSONObject(b.toString("UTF-8"));
	}

	/** The userids of the thread's members on the server. */
	static String members(long threadId) throws Exception {
		org.json.JSONArray a = as("kimys", "getThreadJoinUsers", "thread_id", "" + threadId).getJSONArray("users");
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++)
			out.add(a.getJSONObject(i).getString("userid") + ":" + a.getJSONObject(i).getInt("chat_type"));
		return out.toString();
	}
}
