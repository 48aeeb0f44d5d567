/*
 * Shows the talks of one chat thread with a checkbox on each row so the user can pick talks to
 * delete, then removes them from the database and their attachment files from storage. onCreate
 * loads the thread, builds the adapter and calls updateView, which queries up to listCnt talks,
 * caches sender photos, sets the title and scrolls to the bottom; scrolling near the top pulls in
 * 50 more rows. The selection lives in the static set mSelectIds, which onClick fills and clears
 * and which the adapter reads when it binds each row's checkbox. Result code 1 is set when the
 * thread is left with no talks or no users, or when every row was selected, in which case nothing
 * is deleted here. The nested adapter draws each row as a system message or as an incoming or
 * outgoing bubble holding text, a GIF, a still image or a video thumbnail.
 */
package so1.sp.smartportal13.talk;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.provider.MediaStore;
import android.support.v4.util.LongSparseArray;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quariren.lib.ImageLoaderTask;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.Talk;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.TalkColumns;

/**
 * Row clicks, the select-all checkbox and both buttons all reach onClick, because the adapter is
 * handed this activity as its click listener.
 */
public class DeleteThreadTalksActivity extends BaseTalkActivity implements
		View.OnClickListener {
	ListView talkList;
	TextView strId;
	/**
	 * The cursor the adapter is showing now. Each replacement closes the previous cursor first,
	 * and onDestroy closes the last one.
	 */
	Cursor cursor = null;
	TalkListAdapter talkAdapter = null;
	TalkDatabaseHelper dbHelper;
	TalkDatabaseHelper.Thread curThread;
	String userId;
	/**
	 * Counts the rows in the loaded cursor, not in the whole thread. onClick compares the
	 * selection size against it to decide when every row is selected.
	 */
	int talkCount;
	/**
	 * True while select-all is on. If the user confirms with this set, the screen returns result 1
	 * and deletes nothing itself.
	 */
	boolean mAllSelect = false;
	/**
	 * Ids of the checked talks. The field is static so the static adapter can read it in bindView.
	 * onCreate replaces it with a new empty set each time the screen is created.
	 */
	public static HashSet<Long> mSelectIds;

	/**
	 * Row limit passed to queryTalksByThreadId. It grows by 50 each time scrolling near the top
	 * loads more rows.
	 */
	long listCnt = 50;
	/**
	 * Set by onScroll while one of the first three rows is visible, and read when scrolling stops.
	 */
	boolean doLoadData = false;
	private static final String TAG = "DeleteThreadTalksAct...";
	/**
	 * Static map of image loader tasks, cleared through Utils.clearImageLoaderTask in onDestroy.
	 */
	public static HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_delete_thread_talks);
		// threadId comes from the intent and is -1 when the extra is absent. If getThreadById
		// finds no thread, the screen closes before any list is set up.
		threadId = getIntent().getLongExtra("threadId", -1);
		mSelectIds = new HashSet<Long>();
		strId = (TextView) findViewById(R.id.str_id);
		findViewById(R.id.chk_sel_all).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		dbHelper = TalkDatabaseHelper.getInstance(this);

		curThread = dbHelper
				.getThreadById(threadId);
		if (curThread == null) {
			Log.e(TAG, "curThread is null");
			finish();
			return;
		}
		userId = AbSetting.getUserId(this);

		// The adapter starts with the still-null cursor, and updateView at the end of onCreate
		// supplies the first real one. The final true makes each row show its checkbox.
		talkAdapter = new TalkListAdapter(this, cursor, this, null, true);
		talkAdapter.setThreadUsers(dbHelper.getUsersByThreadId(curThread.id,
				curThread.clientId));

		talkList = (ListView) findViewById(R.id.talk_list);
		talkList.setAdapter(talkAdapter);
		talkList.setDivider(null);
		talkList.setScrollingCacheEnabled(false);

		talkList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling settles near the top, the limit is raised by 50 and the query
				// runs again. An unchanged row count means every talk is already loaded, so the
				// new cursor is dropped. Otherwise the old cursor is closed before the swap and
				// the selection moves to newCnt - oldCnt. For example, going from 50 to 100 rows
				// selects row 50, which is where the old first row lands if the added rows come
				// before it.
				if (doLoadData && scrollState == SCROLL_STATE_IDLE) {
					Cursor tmpCursor = dbHelper.queryTalksByThreadId(threadId,
							listCnt + 50);
					int oldCnt = cursor.getCount();
					int newCnt = tmpCursor.getCount();
					if (newCnt != oldCnt) {
						cursor.close();
						cursor = tmpCursor;
						talkCount = newCnt;
						listCnt += 50;
						talkAdapter.changeCursor(cursor);
						// Cleared so that a later idle event does not load again until onScroll
						// sees the top rows.
						doLoadData = false;
						talkList.setSelection(newCnt - oldCnt);
					} else {
						tmpCursor.close();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem < 3)
					doLoadData = true;
				else
					doLoadData = false;
			}
		});

		updateView();
	}

	@Override
	protected void onDestroy() {
		if (cursor != null)
			cursor.close();
		Utils.clearImageLoaderTask(taskMap);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_delete:
			// With an empty selection the delete button does nothing. After the user confirms, the
			// runnable does the work and then finishes the screen.
			if (mSelectIds.size() > 0) {
				Utils.confirm(this, R.string.confirm_chat_delete, R.string.confirm_chat_delete_msg, new Runnable() {

					@Override
					public void run() {
						// With everything selected, the deletion is left to the caller through
						// result 1.
						if (mAllSelect)
							setResult(1);
						else {
							// The rows are removed from the database first. The screen's cursor,
							// queried before that call, is then walked to find each deleted talk's
							// attachment file by thread id and path. A file that cannot be removed
							// is only logged.
							dbHelper.deleteTalksByIds(mSelectIds);
							if (cursor.moveToFirst()) {
								do {
									long id = cursor.getLong(TalkColumns.IDX_ID);
									if (mSelectIds.contains(id)) {
										Talk delTalk = TalkDatabaseHelper
												.genTalk(cursor);
										if (delTalk != null) {
											String path = Utils.getPathName(
													getApplicationContext(),
													delTalk.threadId, delTalk.path);
											if (!Utils.delete(path))
												Log.e(TAG, "Failed to delete "
														+ path);
										}
									}
								} while (cursor.moveToNext());
							}
							// The thread's date and last-message text are reset from the newest
							// remaining talk. If no talk remains, result 1 tells the caller
							// instead.
							Talk lastTalk = dbHelper
									.queryTalkWhichLastInserted(threadId);
							if (lastTalk != null) {
								TalkDatabaseHelper.Thread th = new TalkDatabaseHelper.Thread();
								th.date = lastTalk.date;
								th.last = lastTalk.body;
								dbHelper.updateThread(th, threadId);
							} else
								setResult(1);
						}

						finish();
					}
				});
			}
			break;
		case R.id.chk_sel_all:
			// Select-all covers only the rows loaded so far, at most listCnt, walking the cursor
			// from the first row. Turning it off clears every selection, including rows picked one
			// at a time.
			mAllSelect = !mAllSelect;
			if (mAllSelect && cursor.moveToFirst()) {
				mSelectIds.add(cursor.getLong(TalkColumns.IDX_ID));
				while (cursor.moveToNext())
					mSelectIds.add(cursor.getLong(TalkColumns.IDX_ID));

				findViewById(R.id.btn_delete).setEnabled(true);
			} else {
				mSelectIds.clear();
				findViewById(R.id.btn_delete).setEnabled(false);
			}

			// Invalidating rebinds the visible rows, so each checkbox reads mSelectIds again.
			talkAdapter.notifyDataSetInvalidated();
			break;
		// Handles row clicks; the checkbox tag holds the talk id set in bindView. Unchecking any
		// row turns select-all off. Checking a row that brings the count up to talkCount turns
		// select-all on. The delete button stays enabled while at least one id is selected.
		case R.id.list_item:
			CheckBox chk = (CheckBox)v.findViewById(R.id.chk);
			if (chk.isChecked()) {
				chk.setChecked(false);
				mSelectIds.remove((Long)chk.getTag());
				mAllSelect = false;
				((CheckBox)findViewById(R.id.chk_sel_all)).setChecked(mAllSelect);
				
				if (mSelectIds.size() == 0)
					findViewById(R.id.btn_delete).setEnabled(false);
			} else {
				chk.setChecked(true);
				mSelectIds.add((Long)chk.getTag());
				if (mSelectIds.size() == talkCount) {
					mAllSelect = true;
					((CheckBox)findViewById(R.id.chk_sel_all)).setChecked(mAllSelect);
				}
				findViewById(R.id.btn_delete).setEnabled(true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	void updateView() {
		Log.d(TAG, "updateView");
		// 쓰레드를 Query 해서 Talk 정보가 있다면..
		if (cursor != null)
			cursor.close();
		// Queries again with the current listCnt, so rows fetched by scrolling stay loaded.
		cursor = dbHelper.queryTalksByThreadId(threadId, listCnt);
		talkAdapter.changeCursor(cursor);
		talkCount = cursor.getCount();
		// A thread with no talks is deleted outright and the screen closes with result 1, so the
		// caller removes the rest of the thread; nothing below ever runs on an empty cursor.
		if (talkCount == 0) {
			dbHelper.deleteThreadById(threadId);
			setResult(1);
			finish(); // 현재 Activity 종료.
			return;
		}
		// For each talk whose sender file, named from strId, exists, the bitmap is read into the
		// adapter's photos map under that strId for use as the incoming avatar.
		while (cursor.moveToNext()) {
			Talk t = TalkDatabaseHelper.genTalk(cursor);
			String path = Utils.getPathName(this, t.strId);
			if (Utils.exists(path))
				talkAdapter.photos.put(t.strId, Utils.readBmFromFile(path));
		}
		// The joined names come back separated by commas. The title uses the group-chat form when
		// the thread is flagged as a group or has more than two names, with names.length + 1 as
		// its count. For example, "a,b,c" gives three names and a count of 4. Otherwise the joined
		// names are shown as they are.
		String joinedName = dbHelper.queryJoinedName(threadId, userId);
		String[] names = joinedName.split(",");
		if ((curThread.isGroup != null && curThread.isGroup == 1)
				|| names.length > 2) {
			strId.setText(Utils.getColoredTitle(this, R.string.group_chatting,
					R.color.color_1, R.string.talk_sub_title,
					R.color.talk_cnt_color, names.length + 1));
		} else
			strId.setText(joinedName);

		// Scrolls to the last row.
		talkList.setSelection(talkList.getCount() - 1);
	}

	/**
	 * Nothing on this screen needs refreshing for this event.
	 */
	@Override
	void updateViewWithSendReadTalk() {
	}

	@Override
	void updateTalkJoinUser() {
		// If the thread has no users left, the screen closes with result 1.
		long cnt = dbHelper.getUsersByThreadId(threadId, -1).size();
		if (cnt == 0) {
			setResult(1);
			finish();
		}
	}

	/**
	 * Binds one talk row for each cursor position. Decoded attachment bitmaps are cached in
	 * talkImgs by talk id, and sender photos in photos by strId. Both caches belong to the adapter
	 * object, so they persist across cursor swaps.
	 */
	public static class TalkListAdapter extends CursorAdapter implements
			ImageLoaderTask.OnLoaderTaskPostListener,
			LinkEnabledTextView.TextLinkClickListener {
		static String TAG = "DeleteThreadTalksActivity.TalkListAdapter";
		public HashMap<String, Bitmap> photos;
		public LongSparseArray<Bitmap> talkImgs;
		/**
		 * Talk ids in the order onPostExecute stored their bitmaps.
		 */
		ArrayList<Long> imgLastPos = new ArrayList<Long>();
		/**
		 * Number of times each GifView is told to play.
		 */
		int gifPlayCount = 5;
		/**
		 * The tallest an image may be drawn: half the screen height held in Constant.
		 */
		final int MAX_IMG_HEIGHT = (int) (Constant.screenHeight * 0.5f);
		ArrayList<TalkDatabaseHelper.User> threadUsers;
		boolean isShowChkBox;
		Context ctx;
		View.OnClickListener clickListener;
		View.OnLongClickListener longClickListener;

		public void setThreadUsers(
				ArrayList<TalkDatabaseHelper.User> threadUsers) {
			this.threadUsers = threadUsers;
		}

		public TalkListAdapter(Context context, Cursor c) {
			super(context, c);
			ctx = context;
			photos = new HashMap<String, Bitmap>();
			talkImgs = new LongSparseArray<Bitmap>();
		}

		public TalkListAdapter(Context context, Cursor c,
				View.OnClickListener clickListener,
				View.OnLongClickListener longClickListener, boolean isShowChkBox) {
			this(context, c);
			this.isShowChkBox = isShowChkBox;
			this.clickListener = clickListener;
			this.longClickListener = longClickListener;
		}

		/**
		 * Called with a loaded bitmap for an ImageView whose tag is the Talk. Once more than 10
		 * bitmaps are held, the entry whose id is at the head of imgLastPos is removed before the
		 * new bitmap is stored.
		 */
		@Override
		public void onPostExecute(ImageView v, Bitmap bm) {
			Talk t = (Talk) v.getTag();

			if (talkImgs.size() > 10) {
				talkImgs.remove(imgLastPos.get(0));
			}
			talkImgs.put(t.id, bm);
			imgLastPos.add(t.id);
		}
		
		/**
		 * Removes and recycles the cached bitmap of every selected id. Ids with no cached bitmap
		 * are skipped.
		 */
		public void removeImgsByIds() {
			Bitmap b;
			for (long id:mSelectIds) {
				b = talkImgs.get(id);
				talkImgs.remove(id);
				if (b!=null)
					b.recycle();
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Every row uses the same layout; bindView shows and hides its parts according to mode
			// and type.
			return View.inflate(context, R.layout.talk_list_item, null);
		}

		@Override
		public void onTextLinkClick(View textView, String clickedString) {
			// Opens the tapped link with a view intent for its URI, tagging the request with this
			// app's package name.
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(clickedString));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.putExtra(Browser.EXTRA_APPLICATION_ID,
					ctx.getPackageName());
			ctx.startActivity(intent);
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			// Any exception during binding is logged, and the row is left as far as binding got.
			try {
				// Row clicks go to the shared listener, and the row's Talk is stored in its tag.
				view.setOnClickListener(clickListener);

				Talk t = TalkDatabaseHelper.genTalk(cursor);
				Log.d(TAG, t.mode + " " + t.type);

				view.setTag(t);
				// talk_list_item.xml 에서 정보를 받음.
				LinearLayout inBoxLayout = (LinearLayout) view
						.findViewById(R.id.inbox_layout);
				LinearLayout outBoxLayout = (LinearLayout) view
						.findViewById(R.id.outbox_layout);

				TextView date = (TextView) view.findViewById(R.id.date);
				ImageView photo = (ImageView) view.findViewById(R.id.photo);
				TextView in_time = (TextView) view.findViewById(R.id.intime);
				TextView in_name = (TextView) view.findViewById(R.id.talk_name);
				LinkEnabledTextView inbox = (LinkEnabledTextView) view
						.findViewById(R.id.talk_inbox);
				ImageView inbox_img = (ImageView) view
						.findViewById(R.id.talk_inbox_img);
				GifView inbox_img_gif = (GifView) view
						.findViewById(R.id.talk_inbox_img_gif);

				TextView out_time = (TextView) view.findViewById(R.id.outtime);
				LinkEnabledTextView outbox = (LinkEnabledTextView) view
						.findViewById(R.id.talk_outbox);
				ImageView outbox_img = (ImageView) view
						.findViewById(R.id.talk_outbox_img);
				GifView outbox_img_gif = (GifView) view
						.findViewById(R.id.talk_outbox_img_gif);
				TextView inboxNonread = (TextView) view
						.findViewById(R.id.talk_in_nonread);
				TextView outboxNonread = (TextView) view
						.findViewById(R.id.talk_out_nonread);
				CheckBox box = (CheckBox)view.findViewById(R.id.chk);
				// Views are reused, so the checkbox state is taken from mSelectIds on every bind
				// rather than kept in the view.
				if (isShowChkBox) {
					box.setVisibility(View.VISIBLE);
					box.setTag(t.id);
					box.setChecked(mSelectIds.contains(t.id));
				}
				// 현재 Talk uuid 값 이용해서 List 에서 현재 talk를 기준으로 전 단어가 있으면
				// 해당 단어를 가져온다.
				Date curDate = new Date(t.date);
				String sTime = Utils.formatTime(context, curDate);

				// Neighbouring rows are read by moving the cursor to curPos - 1 and curPos + 1.
				// Where a neighbour is missing, its time stays 0 and its mode equals this row's.
				// Checks on mode alone still pass in that case, while the time checks fail.
				int curPos = cursor.getPosition();

				long prevTime = 0L;
				long nextTime = 0L;

				int prevMode = t.mode;
				int nextMode = t.mode;

				String prevuuid = "";
				if (cursor.moveToPosition(curPos - 1)) {
					prevTime = cursor.getLong(TalkColumns.IDX_DATE);
					prevMode = cursor.getInt(TalkColumns.IDX_MODE);
					prevuuid = cursor.getString(TalkColumns.IDX_STR_ID);
				}
				if (cursor.moveToPosition(curPos + 1)) {
					nextTime = cursor.getLong(TalkColumns.IDX_DATE);
					nextMode = cursor.getInt(TalkColumns.IDX_MODE);
				}
				Date prevDate = new Date(prevTime);
				Date nextDate = new Date(nextTime);

				// A date header opens the first row and every row whose day differs from the
				// previous row's.
				if (curPos == 0 || !Utils.isEqualDay(curDate, prevDate)) {
					view.findViewById(R.id.date_layout).setVisibility(View.VISIBLE);
					date.setText(Utils.formatDayWithToday(context, curDate));
				} else
					view.findViewById(R.id.date_layout).setVisibility(View.GONE);

				if (t.mode == Talk.MODE_SYSTEM) {
					view.findViewById(R.id.main_layout).setVisibility(View.GONE);
					view.findViewById(R.id.system_msg_layout).setVisibility(View.VISIBLE);
					TextView sysMsg = (TextView) view.findViewById(R.id.system_msg);
					// Every space becomes a no-break space (U+00A0), so the message does not wrap
					// at its spaces.
					sysMsg.setText(t.body.replace(" ", "\u00A0"));
				} else {
					view.findViewById(R.id.system_msg_layout).setVisibility(View.GONE);
					view.findViewById(R.id.main_layout).setVisibility(View.VISIBLE);

					if (t.mode == Talk.MODE_INBOX) {
						// Inbox 일 경우.
						ImageView inbox_gif_img = (ImageView) view.findViewById(R.id.talk_inbox_gif_indicator);

						inBoxLayout.setVisibility(View.VISIBLE);
						outBoxLayout.setVisibility(View.GONE);

						outbox_img_gif.stop();

						inboxNonread.setOnClickListener(clickListener);
						inboxNonread.setTag(t);
						in_name.setText(t.name);

						// photo setImageBitmap
						if (photos.containsKey(t.strId))
							photo.setImageBitmap(photos.get(t.strId));
						else {
							if (t.strId.equals("soco"))
								photo.setImageResource(R.mipmap.ic_launcher);
							else
								photo.setImageResource(R.drawable.user_profile_default);
						}
						// The height is reset to 38dp on every bind, because a reused view may
						// have had it set to 0.
						photo.getLayoutParams().height = (int) Utils.convertDpToPixel(38, context);
						// When consecutive messages share the sender, the mode and the minute, the
						// avatar and name are hidden. The avatar height drops to 0 because an
						// INVISIBLE view still takes up its full space.
						if (t.strId.equals(prevuuid) && t.mode == prevMode) {
							if (Utils.isEqualMinute(curDate, prevDate)) {
								photo.setVisibility(View.INVISIBLE);
								in_name.setVisibility(View.GONE);
								photo.getLayoutParams().height = 0;
							} else {
								photo.setVisibility(View.VISIBLE);
								in_name.setVisibility(View.VISIBLE);
							}
						} else {
							photo.setVisibility(View.VISIBLE);
							in_name.setVisibility(View.VISIBLE);
						}
						photo.requestLayout();
						photo.setOnClickListener(clickListener);
						photo.setTag(t);
						// Only the last message of a same-minute run shows the time: it is hidden
						// when the next row has the same mode and minute.
						if (Utils.isEqualMinute(curDate, nextDate)
								&& t.mode == nextMode)
							in_time.setVisibility(View.GONE);
						else {
							in_time.setText(sTime);
							in_time.setVisibility(View.VISIBLE);
						}
						// inbox 내용.
						inbox_gif_img.setVisibility(View.GONE);
						Bitmap path_bitmap;
						// For image talks, a path containing "gif" plays in the GifView with the
						// GIF indicator shown. A path containing "emo" plays there with the
						// indicator invisible but still taking space. Any other path goes straight
						// to the still image.
						if (t.type == Talk.TYPE_IMAGE) {
							inbox.setVisibility(View.GONE);
							if (t.path.contains("gif")) {
								inbox_img_gif.stop();
								inbox_img_gif.setVisibility(View.VISIBLE);
								inbox_img.setVisibility(View.GONE);
								try {
									inbox_img_gif.setPlayCount(gifPlayCount);
									String pathName = Utils.getPathName(
											context, t.threadId, t.path);
									inbox_img_gif
											.setInputStream(new FileInputStream(
													pathName));
									inbox_img_gif.setOnClickListener(clickListener);
									inbox_img_gif
											.setOnLongClickListener(longClickListener);
									inbox_img_gif.setTag(t);

								} catch (FileNotFoundException e) {
									// A missing file is only printed; the isPlaying check below
									// then decides which view is shown.
									e.printStackTrace();
								}
								inbox_gif_img.setVisibility(View.VISIBLE);
							} else if (t.path.contains("emo")) {
								inbox_img_gif.stop();
								inbox_img_gif.setVisibility(View.VISIBLE);
								inbox_img.setVisibility(View.GONE);
								try {
									inbox_img_gif.setPlayCount(gifPlayCount);
									String pathName = Utils.getPathName(
											context, t.threadId, t.path);
									inbox_img_gif
											.setInputStream(new FileInputStream(
													pathName));
									inbox_img_gif.setOnClickListener(clickListener);
									inbox_img_gif
											.setOnLongClickListener(longClickListener);
									inbox_img_gif.setTag(t);

								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
								inbox_gif_img.setVisibility(View.INVISIBLE);
							} else
								inbox_img_gif.stop();

							// When the GifView is not playing, the still image takes its place.
							// Its bitmap comes from talkImgs by talk id, or else is decoded from
							// the attachment file and cached. When the file is missing, the
							// placeholder stays.
							if (!inbox_img_gif.isPlaying()) {
								inbox_img_gif.stop();
								inbox_img_gif.setVisibility(View.GONE);
								inbox_img.setVisibility(View.VISIBLE);

								inbox_img.setOnClickListener(clickListener);
								inbox_img.setOnLongClickListener(longClickListener);
								inbox_img.setTag(t);
								if (talkImgs.indexOfKey(t.id) > -1) {
									path_bitmap = talkImgs.get(t.id);
									inbox_img.setImageBitmap(path_bitmap);
								} else {
									path_bitmap = null;
									inbox_img.setImageResource(R.drawable.no_img);
									String path = Utils.getPathName(context,
											t.threadId, t.path);
									if (Utils.exists(path)) {
										path_bitmap = Utils.smallBitmap(path, 2, 200);
										inbox_img.setImageBitmap(path_bitmap);

										talkImgs.put(t.id, path_bitmap);
									}
									inbox_gif_img.setVisibility(View.GONE);
								}
								// The image is drawn at 45% of the screen width, with its height
								// taken from the aspect ratio and capped at MAX_IMG_HEIGHT,
								// shrinking the width to match. For a 1080x1920 screen and a
								// 400x1000 bitmap, the width is 486 and the height 1215. That
								// exceeds the cap of 960, so the width becomes 960*486/1215 = 384
								// and the height 960. Without a bitmap, the view is a square 30%
								// of the screen width.
								RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) inbox_img.getLayoutParams();
								if (path_bitmap != null) {
									rl.width = (int) (Constant.screenWidth * 0.45f);
									rl.height = (int) (rl.width * ((float) path_bitmap.getHeight() / path_bitmap.getWidth()));
									if (rl.height > MAX_IMG_HEIGHT) {
										rl.width = (int) ((float)MAX_IMG_HEIGHT* rl.width / rl.height);
										rl.height = MAX_IMG_HEIGHT;
									}
								} else {
									rl.width = rl.height = (int) (Constant.screenWidth * 0.3f);
									inbox_gif_img.setVisibility(View.GONE);
								}
								inbox_img.setLayoutParams(rl);
							}

						} else if (t.type == Talk.TYPE_VIDEO) {

							// Video talks show a thumbnail of the file with the play mark drawn
							// over it. The row is sized from the raw thumbnail, and falls back to
							// the square when no thumbnail was made.
							Bitmap bm_play = BitmapFactory.decodeResource(
									context.getResources(),
									R.drawable.sel_img_mov);
							String path = Utils.getPathName(context, t.threadId, t.path);

							Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
							Bitmap bm = Utils.overlayMark(bitmap, bm_play);
							inbox.setVisibility(View.GONE);
							inbox_img.setVisibility(View.VISIBLE);

							inbox_img.setOnClickListener(clickListener);
							inbox_img.setOnLongClickListener(longClickListener);
							inbox_img.setTag(t);
							inbox_img.setImageBitmap(bm);

							RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) inbox_img.getLayoutParams();

							if (bitmap != null) {
								rl.width = (int) (Constant.screenWidth * 0.45f);
								rl.height = (int) (rl.width * ((float) bitmap.getHeight() / bitmap.getWidth()));
								if (rl.height > MAX_IMG_HEIGHT) {
									rl.width = (int) ((float)MAX_IMG_HEIGHT* rl.width / rl.height);
									rl.height = MAX_IMG_HEIGHT;
								}
							} else {
								rl.width = rl.height = (int) (Constant.screenWidth * 0.3f);
								inbox_gif_img.setVisibility(View.GONE);
							}
							inbox_img.setLayoutParams(rl);

						} else {
							// Text talks go through gatherLinksForText, and taps on the links it
							// finds come back to onTextLinkClick.
							inbox.setVisibility(View.VISIBLE);
							inbox_img.setVisibility(View.GONE);
							inbox_img_gif.stop();
							inbox_img_gif.setVisibility(View.GONE);

							inbox.setOnClickListener(clickListener);
							inbox.setOnLongClickListener(longClickListener);
							inbox.setTag(t);

							inbox.setOnTextLinkClickListener(this);

							inbox.gatherLinksForText(t.body.replace(" ", "\u00A0"));
							inbox.setLinkTextColor(Color.BLUE);

							// LinkMovementMethod is set once per view, only when links are
							// clickable and it is not already in place.
							if (!(inbox.getMovementMethod() instanceof LinkMovementMethod) &&
									inbox.getLinksClickable())
								inbox.setMovementMethod(LinkMovementMethod.getInstance());
						}

					} else if (t.mode == Talk.MODE_OUTBOX) {
						// Outbox 일 경우.

						ImageView outbox_gif_img = (ImageView) view
								.findViewById(R.id.talk_outbox_gif_indicator);

						// Outgoing rows have no avatar or name. The incoming GifView is stopped
						// because the reused view may have been an incoming row before.
						inBoxLayout.setVisibility(View.GONE);
						outBoxLayout.setVisibility(View.VISIBLE);

						inbox_img_gif.stop();
						photo.setVisibility(View.GONE);

						outboxNonread.setOnClickListener(clickListener);
						outboxNonread.setTag(t);

						ImageView failed = (ImageView) view
								.findViewById(R.id.failed);

						// The failure icon carries the Talk and reports taps to the shared
						// listener.
						failed.setOnClickListener(clickListener);
						failed.setTag(t);

						// The same rule as for incoming times: only the last message of a
						// same-minute run shows the time.
						if (Utils.isEqualMinute(curDate, nextDate)
								&& t.mode == nextMode)
							out_time.setVisibility(View.GONE);
						else {
							out_time.setText(sTime);
							out_time.setVisibility(View.VISIBLE);
						}
						// outbox 내용.
						outbox_gif_img.setVisibility(View.GONE);
						Bitmap path_bitmap;
						if (t.type == Talk.TYPE_IMAGE) {
							outbox.setVisibility(View.GONE);
							if (t.path.contains("gif")) {
								outbox_img_gif.stop();
								outbox_img_gif.setVisibility(View.VISIBLE);
								outbox_img.setVisibility(View.GONE);

								try {
									outbox_img_gif.setPlayCount(gifPlayCount);
									String pathName = Utils.getPathName(
											context, t.threadId, t.path);
									outbox_img_gif
											.setInputStream(new FileInputStream(
													pathName));
									outbox_img_gif.setOnClickListener(clickListener);
									outbox_img_gif
											.setOnLongClickListener(longClickListener);
									outbox_img_gif.setTag(t);

								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
								outbox_gif_img.setVisibility(View.VISIBLE);
							} else if (t.path.contains("emo")) {
								outbox_img_gif.stop();
								outbox_img_gif.setVisibility(View.VISIBLE);
								outbox_img.setVisibility(View.GONE);
								try {
									outbox_img_gif.setPlayCount(gifPlayCount);
									String pathName = Utils.getPathName(
											context, t.threadId, t.path);
									outbox_img_gif
											.setInputStream(new FileInputStream(
													pathName));
									outbox_img_gif.setOnClickListener(clickListener);
									outbox_img_gif
											.setOnLongClickListener(longClickListener);
									outbox_img_gif.setTag(t);

								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
								outbox_gif_img.setVisibility(View.INVISIBLE);
							} else
								outbox_img_gif.stop();

							if (!outbox_img_gif.isPlaying()) {
								outbox_img_gif.stop();
								outbox_img_gif.setVisibility(View.GONE);
								outbox_img.setVisibility(View.VISIBLE);

								outbox_img.setOnClickListener(clickListener);
								outbox_img.setOnLongClickListener(longClickListener);
								outbox_img.setTag(t);
								// The same cache lookup as for incoming images: talkImgs first,
								// then the file, then the placeholder.
								if (talkImgs.indexOfKey(t.id) > -1) {
									path_bitmap = talkImgs.get(t.id);
									outbox_img.setImageBitmap(path_bitmap);
								} else {
									outbox_img.setImageResource(R.drawable.no_img);
									String path = Utils.getPathName(context, t.threadId, t.path);
									if (Utils.exists(path)) {
										path_bitmap = Utils.smallBitmap(path, 2, 200);
										outbox_img.setImageBitmap(path_bitmap);

										talkImgs.put(t.id, path_bitmap);
									} else {
										path_bitmap = null;
										outbox_gif_img.setVisibility(View.GONE);
									}
								}
								RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) outbox_img.getLayoutParams();
								if (path_bitmap != null) {
									rl.width = (int) (Constant.screenWidth * 0.45f);
									rl.height = (int) (rl.width * ((float) path_bitmap.getHeight() / path_bitmap.getWidth()));
									if (rl.height > MAX_IMG_HEIGHT) {
										rl.width = (int) ((float)MAX_IMG_HEIGHT* rl.width / rl.height);
										rl.height = MAX_IMG_HEIGHT;
									}
								} else {
									rl.width = rl.height = (int) (Constant.screenWidth * 0.3f);
									outbox_gif_img.setVisibility(View.GONE);
								}
								outbox_img.setLayoutParams(rl);
							}

						} else if (t.type == Talk.TYPE_VIDEO) {
							// Here the size is taken from the overlaid bitmap bm rather than from
							// the raw thumbnail.
							Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(Utils.getPathName(context, t.threadId, t.path),
									MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

							Bitmap bm_play = BitmapFactory.decodeResource(
									context.getResources(),
									R.drawable.sel_img_mov);

							Bitmap bm = Utils.overlayMark(bitmap, bm_play);
							outbox.setVisibility(View.GONE);
							outbox_img_gif.setVisibility(View.GONE);
							outbox_img.setVisibility(View.VISIBLE);

							outbox_img.setOnClickListener(clickListener);
							outbox_img.setOnLongClickListener(longClickListener);
							outbox_img.setTag(t);
							outbox_img.setImageBitmap(bm);

							RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) outbox_img.getLayoutParams();
							if (bm != null) {
								rl.width = (int) (Constant.screenWidth * 0.45f);
								rl.height = (int) (rl.width * ((float) bm.getHeight() / bm.getWidth()));
								if (rl.height > MAX_IMG_HEIGHT) {
									rl.width = (int) ((float)MAX_IMG_HEIGHT* rl.width / rl.height);
									rl.height = MAX_IMG_HEIGHT;
								}
							} else {
								rl.width = rl.height = (int) (Constant.screenWidth * 0.3f);
								outbox_gif_img.setVisibility(View.GONE);
							}
							outbox_img.setLayoutParams(rl);

						} else {
							outbox.setVisibility(View.VISIBLE);
							outbox_img.setVisibility(View.GONE);
							outbox_img_gif.stop();
							outbox_img_gif.setVisibility(View.GONE);

							outbox.setOnClickListener(clickListener);
							outbox.setOnLongClickListener(longClickListener);
							outbox.setTag(t);

							// 텍스트 타입일 경우 링크.
							outbox.setOnTextLinkClickListener(this);

							outbox.gatherLinksForText(t.body.replace(" ",
									"\u00A0"));
							outbox.setLinkTextColor(Color.BLUE);

							if (!(outbox.getMovementMethod() instanceof LinkMovementMethod) &&
									outbox.getLinksClickable())
								outbox.setMovementMethod(LinkMovementMethod.getInstance());
						}

						// status 1: sent; any other status shows the failure icon
						failed.setVisibility(t.status == Talk.STATUS_COMPLETE ? View.GONE : View.VISIBLE);
						// The unread count is shown only for a completed send that has at least
						// one unread reader.
						outboxNonread.setText(t.nonReadCnt + "");
						outboxNonread.setVisibility(t.status == Talk.STATUS_COMPLETE && t.nonReadCnt > 0 ? View.VISIBLE : View.GONE);
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, ex + "");
			}
		}
	}
}
