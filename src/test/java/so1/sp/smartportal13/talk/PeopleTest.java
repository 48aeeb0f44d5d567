package so1.sp.smartportal13.talk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Link;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.StandIn;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
	@Rule public StandIn standIn = new StandIn();

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<TalkActivity> talk;

	@Before
	public void setUp() {
		StandIn.signIn(app);
	}

	private Fragment tab(int idx, int title) {
		talk = Robolectric.buildActivity(TalkActivity.class).setup();
		View custom = talk.get().getSupportActionBar().getTabAt(idx).getCustomView();
		assertEquals(app.getString(title), ((TextView) custom.findViewById(R.id.ab_text)).getText().toString());
		((View) custom.getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return talk.get().getSupportFragmentManager().findFragmentByTag(
				idx == 1 ? UserFragment.class.getName() : FriendFragment.class.getName());
	}

	private ListView usersTab() throws Exception {
		ListView list = tab(1, R.string.ab_tab_user_title).getView().findViewById(R.id.talk_user_list);
		StandIn.await(() -> list.getAdapter().getCount() == 3);
		return list;
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			TextView name = row.findViewById(R.id.name);
			out.add((name != null ? name : (TextView) row.findViewById(R.id.section)).getText().toString());
		}
		return out;
	}

	private static List<String> search(ListView list, String text) {
		((EditText) list.getRootView().findViewById(R.id.input_search)).setText(text);
		return names(list);
	}

	private Intent next(Class<?> cls) {
		Intent it = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return it;
	}

	private static User user(Intent it) {
		return it.getParcelableExtra("user");
	}

	private static List<String> userids(Intent it) {
		List<String> out = new ArrayList<String>();
		for (Parcelable u : it.getParcelableArrayListExtra("users"))
			out.add(((User) u).userid);
		return out;
	}

	private void photo(String userid, int w, int h) throws Exception {
		File f = new File(Utils.getPathName(app, userid));
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
	}

	private static int width(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : 0;
	}

	@Test
	public void usersTabListsRecommendeesOpensChatAndProfileAndSearches() throws Exception {
		photo("leesj", 7, 5);
		ListView list = usersTab();
		assertEquals(List.of("김영수", "박민지", "이서진"), names(list));
		assertEquals("사용자 3", talk.get().getSupportActionBar().getTitle().toString());

		row(list, 0).performClick();
		Intent chat = next(TalkActivity.class);
		assertEquals(-1, chat.getLongExtra("threadId", 0));
		assertEquals(List.of("kimys"), userids(chat));
		talk.newIntent(chat);
		Intent room = next(ThreadsTalkActivity.class);
		assertEquals(List.of("kimys"), userids(room));

		row(list, 1).findViewById(R.id.photo).performClick();
		Intent profile = next(DetailUserActivity.class);
		assertEquals("parkmj", user(profile).userid);
		assertEquals(1, profile.getIntExtra("userType", 0));
		assertTrue(profile.getBooleanExtra("availChangeName", false));

		assertEquals(List.of("이서진(서진)"), search(list, "이서"));
		ImageView face = row(list, 0).findViewById(R.id.photo);
		StandIn.await(() -> width(face) == 7);
		assertEquals(List.of("박민지(민지)"), search(list, "0104567"));
		assertEquals(List.of("김영수(영수)"), search(list, "kimcafe"));
		assertEquals(List.of(), search(list, "없는사람"));
		assertEquals(3, search(list, "").size());

		// a scroll that stops fetches the photos of the rows in view
		Rig.laid(list, 4000);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
		StandIn.await(() -> new File(Utils.getPathName(app, "parkmj")).exists());
		ImageView park = row(list, 1).findViewById(R.id.photo);
		StandIn.await(() -> width(park) == 16);
	}

	@Test
	public void hourlyCheckDropsGoneUsersAddsNewMembersAndRefreshRestoresTheList() throws Exception {
		ListView list = usersTab();
		User gone = new User();
		gone.userid = "gone";
		gone.name = "탈퇴회원";
		gone.type = 1;
		TalkDatabaseHelper.getInstance(app).insertUser(gone);
		// the last check was made before choiwh joined
		AbSetting.putLong(app, "lastRefreshUser", 1585699200000L);
		talk.pause().resume();
		StandIn.await(() -> names(list).contains("최우현"));
		assertEquals(List.of("김영수", "박민지", "이서진", "최우현"), names(list));

		shadowOf(talk.get()).clickMenuItem(R.id.refresh);
		StandIn.await(() -> names(list).size() == 3);
		assertEquals(List.of("김영수", "박민지", "이서진"), names(list));
	}

	@Test
	public void addUserSearchesTheServerAndAddsAFavourite() throws Exception {
		ListView list = usersTab();
		shadowOf(talk.get()).clickMenuItem(R.id.add_user);
		AddUserActivity add = Robolectric.buildActivity(AddUserActivity.class, next(AddUserActivity.class)).setup().get();
		EditText query = add.findViewById(R.id.input_search);
		ListView found = add.findViewById(R.id.talk_searched_list);
		query.setText("010");
		add.findViewById(R.id.btn_search).performClick();
		StandIn.await(() -> found.getAdapter().getCount() == 4);
		assertEquals(List.of("김영수(6789)", "이서진(7890)", "박민지(8901)", "최우현(9012)"), names(found));
		assertEquals(View.GONE, row(found, 0).findViewById(R.id.btn_add_user).getVisibility());
		View plus = row(found, 3).findViewById(R.id.btn_add_user);
		assertEquals(View.VISIBLE, plus.getVisibility());
		plus.performClick();
		assertEquals(View.GONE, plus.getVisibility());
		assertEquals(1, (int) TalkDatabaseHelper.getInstance(app).getUserByUserId("choiwh").favorite);

		row(found, 0).performClick();
		Intent profile = next(DetailUserActivity.class);
		assertEquals(1, (int) user(profile).type);
		assertFalse(profile.getBooleanExtra("addUser", true));

		query.setText("없는이름");
		query.onEditorAction(EditorInfo.IME_ACTION_DONE);
		StandIn.await(() -> add.findViewById(R.id.not_fonud).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, found.getVisibility());

		talk.pause().resume();
		assertEquals(List.of("최우현", "김영수", "박민지", "이서진"), names(list));
	}

	@Test
	public void profileTogglesFavouriteChatsRenamesAndShowsThePhoto() throws Exception {
		photo("kimys", 640, 480);
		ListView list = usersTab();
		row(list, 0).findViewById(R.id.photo).performClick();
		DetailUserActivity detail = Robolectric.buildActivity(DetailUserActivity.class, next(DetailUserActivity.class)).setup().get();
		TextView name = detail.findViewById(R.id.name);
		assertEquals("김영수", name.getText().toString());
		assertEquals(Link.getURL("01023456789"), ((TextView) detail.findViewById(R.id.url)).getText().toString());
		TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(app);
		View star = detail.findViewById(R.id.btn_favorite);
		star.performClick();
		assertTrue(star.isSelected());
		assertEquals(app.getString(R.string.reg_favorite_user), ShadowToast.getTextOfLatestToast());
		assertEquals(1, (int) db.getUserByUserId("kimys").favorite);
		star.performClick();
		assertFalse(star.isSelected());
		assertEquals(app.getString(R.string.unreg_favorite_user), ShadowToast.getTextOfLatestToast());
		assertEquals(0, (int) db.getUserByUserId("kimys").favorite);

		detail.findViewById(R.id.btn_chat).performClick();
		assertEquals(List.of("kimys"), userids(next(TalkActivity.class)));

		name.performClick();
		Intent rename = next(ChangeUserNameActivity.class);
		ChangeUserNameActivity change = Robolectric.buildActivity(ChangeUserNameActivity.class, rename).setup().get();
		EditText edit = change.findViewById(R.id.change_name);
		TextView count = change.findViewById(R.id.name_cnt);
		View ok = change.findViewById(R.id.btn_ok);
		View clear = change.findViewById(R.id.clear_btn);
		assertEquals("김영수", edit.getText().toString());
		assertEquals("3/20", count.getText().toString());
		clear.performClick();
		assertEquals("0/20", count.getText().toString());
		assertFalse(ok.isEnabled());
		assertEquals(View.GONE, clear.getVisibility());
		edit.setText("카페 사장님");
		assertEquals("6/20", count.getText().toString());
		assertTrue(ok.isEnabled());
		ok.performClick();
		assertTrue(change.isFinishing());
		assertEquals(1, shadowOf(change).getResultCode());
		shadowOf(detail).receiveResult(rename, 1, null);
		assertEquals("카페 사장님", name.getText().toString());

		detail.findViewById(R.id.img_write).performClick();
		change = Robolectric.buildActivity(ChangeUserNameActivity.class, next(ChangeUserNameActivity.class)).setup().get();
		edit = change.findViewById(R.id.change_name);
		edit.setText("카페");
		assertTrue(change.findViewById(R.id.btn_ok).isEnabled());
		edit.setText("카페 사장님");
		assertFalse(change.findViewById(R.id.btn_ok).isEnabled());

		detail.findViewById(R.id.profile_photo).performClick();
		Intent frame = next(PhotoFrameActivity.class);
		assertEquals(Utils.getPathName(app, "kimys"), frame.getStringExtra("photoPath"));

		shadowOf(talk.get()).clickMenuItem(R.id.add_user);
		AddUserActivity add = Robolectric.buildActivity(AddUserActivity.class, next(AddUserActivity.class)).setup().get();
		ListView found = add.findViewById(R.id.talk_searched_list);
		((EditText) add.findViewById(R.id.input_search)).setText("최우");
		add.findViewById(R.id.btn_search).performClick();
		StandIn.await(() -> found.getAdapter().getCount() == 1);
		row(found, 0).performClick();
		detail = Robolectric.buildActivity(DetailUserActivity.class, next(DetailUserActivity.class)).setup().get();
		detail.findViewById(R.id.btn_add_user).performClick();
		star = detail.findViewById(R.id.btn_favorite);
		star.performClick();
		assertTrue(star.isSelected());
		assertEquals(1, (int) db.getUserByUserId("choiwh").favorite);
		star.performClick();
		assertEquals(0, (int) db.getUserByUserId("choiwh").favorite);
	}

	private long clock;

	private void play(Activity a, float[]... frames) {
		long down = clock = Math.max(clock, SystemClock.uptimeMillis()) + 80;
		float[] last = {};
		for (float[] f : frames) {
			int action = f.length == last.length ? MotionEvent.ACTION_MOVE : last.length == 0 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_POINTER_DOWN | (f.length / 2 - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			a.dispatchTouchEvent(touch(down, clock += 10, action, last = f));
		}
		for (int n = last.length / 2; n > 0; n--)
			a.dispatchTouchEvent(touch(down, clock += 10, n == 1 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_POINTER_UP | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT, Arrays.copyOf(last, 2 * n)));
	}

	private static MotionEvent touch(long down, long time, int action, float[] xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	private static float[] matrix(ImageViewTouch v) {
		float[] m = new float[9];
		v.getImageViewMatrix().getValues(m);
		return m;
	}

	@Test
	public void photoFramePinchesDragsAndDoubleTaps() throws Exception {
		photo("kimys", 640, 480);
		Intent it = new Intent(app, PhotoFrameActivity.class).putExtra("photoPath", Utils.getPathName(app, "kimys"));
		ActivityController<PhotoFrameActivity> c = Robolectric.buildActivity(PhotoFrameActivity.class, it).setup();
		PhotoFrameActivity frame = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		ImageViewTouch photo = frame.findViewById(R.id.photo);
		float[] fit = matrix(photo);
		float[] pinch[] = {{160, 135}, {160, 135, 160, 335}, {160, 110, 160, 360}, {160, 60, 160, 410}};
		float[] drag[] = {{160, 235}, {130, 235}, {100, 235}};

		play(frame, drag);
		assertEquals(1, photo.getScale(), 0.001);
		assertArrayEquals(fit, matrix(photo), 0.001f);
		play(frame, pinch);
		assertEquals(1.4, photo.getScale(), 0.001);
		play(frame, new float[] {160, 235});
		play(frame, new float[] {160, 235});
		assertEquals(4, photo.getScale(), 0.001);
		float[] zoomed = matrix(photo);
		play(frame, drag);
		assertEquals(zoomed[2] - 60, matrix(photo)[2], 0.001);
		assertEquals(zoomed[5], matrix(photo)[5], 0.001);
		play(frame, new float[] {160, 235});
		play(frame, new float[] {160, 235});
		assertArrayEquals(fit, matrix(photo), 0.001f);
		play(frame, pinch);
		assertEquals(1.4, photo.getScale(), 0.001);
		c.pause().stop().restart().start().resume();
		play(frame, new float[] {160, 235});
		play(frame, new float[] {160, 235});
		assertEquals(4, photo.getScale(), 0.001);
		frame.findViewById(R.id.btn_close).performClick();
		assertTrue(frame.isFinishing());
	}

	/** The phone's address book: contact id, number and name of each phone row. */
	public static class Contacts extends ContentProvider {
		static final String[][] ROWS = {{"1", "010-2345-6789", "김영수 사장"}, {"2", "010-4567-8901", "박민지"},
				{"3", "02-555-0101", "동네 세탁소"}, {"4", "", "번호 없음"}, {"5", "010-1234-5678", "나"}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			List<String> cols = List.of(Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME);
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] row : ROWS) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					values[i] = row[cols.indexOf(projection[i])];
				c.addRow(values);
			}
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void friendsTabImportsContactsMatchesMembersAndOpensChatOrProfile() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ListView list = tab(2, R.string.ab_tab_friend_title).getView().findViewById(R.id.talk_user_list);
		TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(app);
		StandIn.await(() -> db.getUserByUserId("kimys") != null && list.getAdapter().getCount() == 4);
		assertEquals(List.of("김영수 사장", "나", "동네 세탁소", "박민지"), names(list));
		assertEquals(3, (int) db.getUserByUserId("kimys").type);
		assertEquals(4, (int) db.getUserByUserId("hong").type);
		assertEquals(0, (int) db.getUserByPhone("025550101").type);
		assertEquals("친구 4", talk.get().getSupportActionBar().getTitle().toString());

		// a scroll that stops fetches the photos in view; a reused row drops the last photo
		new File(Utils.getPathName(app, "hong")).getParentFile().mkdirs(); // as the start makes it
		Rig.laid(list, 4000);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
		StandIn.await(() -> new File(Utils.getPathName(app, "hong")).exists());
		View mine = row(list, 1);
		StandIn.await(() -> width(mine.findViewById(R.id.photo)) == 16);
		ImageView reused = list.getAdapter().getView(0, mine, list).findViewById(R.id.photo);
		assertEquals(width(row(list, 0).findViewById(R.id.photo)), width(reused));

		row(list, 0).performClick();
		Intent chat = next(TalkActivity.class);
		assertEquals(List.of("hong", "kimys"), userids(chat).stream().sorted().toList());
		row(list, 2).findViewById(R.id.photo).performClick();
		assertEquals("동네 세탁소", user(next(DetailUserActivity.class)).name);

		assertEquals(List.of("박민지(민지)"), search(list, "박"));
		row(list, 0).performClick();
		assertEquals(List.of("hong", "parkmj"), userids(next(TalkActivity.class)).stream().sorted().toList());
		assertEquals(List.of("김영수 사장(영수)"), search(list, "0102345"));
		assertEquals(List.of(), search(list, "없는사람"));
		assertEquals(4, search(list, "").size());
		row(list, 3).performClick();
		next(TalkActivity.class);

		// the hourly import on resume and a refresh from the menu overlap
		CountDownLatch hold = new CountDownLatch(1), done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
		AbSetting.putLong(app, "lastRefreshFriend", 1585699200000L);
		talk.pause().resume();
		shadowOf(talk.get()).clickMenuItem(R.id.refresh);
		hold.countDown();
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
		StandIn.await(() -> true);
		assertEquals(List.of("김영수 사장", "나", "동네 세탁소", "박민지"), names(list));
	}

	@Test
	public void chatSelectSearchesUsersWithoutPhoneAndPicksAtMostTheLimit() throws Exception {
		TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(app);
		User partner = new User();
		partner.userid = partner.siteid = "kimys";
		partner.name = "김영수";
		partner.type = 2;
		db.insertUser(partner);
		for (int i = 0; i < ChatSelectUserActivity.MAX_SELECT_USERS; i++) {
			User u = new User();
			u.userid = "m" + i;
			u.siteid = "site" + i;
			u.name = String.format("회원%03d", i);
			u.phone = String.format("0109000%04d", i);
			u.type = 3;
			db.insertUser(u);
		}
		ChatSelectUserActivity select = Robolectric.buildActivity(ChatSelectUserActivity.class).setup().get();
		ListView list = select.findViewById(R.id.talk_user_list);
		assertEquals(10, search(list, "회원00").size() - 1);
		String[] sections = app.getResources().getStringArray(R.array.talk_user_chat_sel_user_section);
		assertEquals(List.of(sections[1], "김영수"), search(list, "kimys"));
		assertEquals(List.of(), search(list, "없는사람"));
		assertEquals(103, search(list, "").size());

		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) != null)
				row(list, i).performClick();
		assertEquals(app.getString(R.string.chat_sel_limit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		TextView title = select.findViewById(R.id.str_id);
		assertTrue(title.getText().toString().endsWith(" 100/100"));
		select.findViewById(R.id.btn_ok).performClick();
		Intent chat = next(TalkActivity.class);
		assertEquals(-1, chat.getLongExtra("threadId", 0));
		assertEquals(100, userids(chat).size());
		assertTrue(select.isFinishing());
	}
}
