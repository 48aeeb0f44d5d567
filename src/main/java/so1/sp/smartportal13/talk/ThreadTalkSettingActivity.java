/*
 * Shows the settings screen for one chat thread: its notification switch, a paged list of joined
 * users, and actions to invite, remove, promote or leave. Clicks in onClick build request objects
 * and pass them to startSubmit, and the server answer comes back through onSubmit. onSubmit
 * updates the TalkDatabaseHelper tables, shows a toast and often finishes with a result code of 1,
 * 2 or 3 for the caller. The users list and senderChatType are reloaded together by
 * updateTalkJoinUser and read by the inner adapter when it draws rows. onCreate must find a valid
 * threadId and its stored thread before any of this runs.
 */
package so1.sp.smartportal13.talk;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quariren.lib.ImageLoaderTask;

import java.util.ArrayList;
import java.util.HashMap;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client.Req;
import so1.sp.smartportal13.Client.ReqExitGroupTalk;
import so1.sp.smartportal13.Client.ReqInviteToGroupTalk;
import so1.sp.smartportal13.Client.ReqSetLeader;
import so1.sp.smartportal13.Client.ReqSetNotify;
import so1.sp.smartportal13.Client.Res;
import so1.sp.smartportal13.Client.ResExitGroupTalk;
import so1.sp.smartportal13.Client.ResInviteToGroupTalk;
import so1.sp.smartportal13.Client.ResSetLeader;
import so1.sp.smartportal13.Client.ResSetNotify;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

public class ThreadTalkSettingActivity extends BaseTalkActivity implements OnClickListener{
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	final static int REQ_INVITE_USER = 1;
	final static int REQ_GALLERY = 2;
	private final static String TAG = "ThreadTalkSettingAct...";
	ArrayList<User> users;
	TalkDatabaseHelper dbHelper;
	ListView joinedList;
	JoinedUserListAdapter joindUserAdapter;
	TalkDatabaseHelper.Thread curThread;
	String userId;
	/**
	 * The current user's join type in this thread, found by updateTalkJoinUser; getView uses it to
	 * decide whether leader and ban buttons appear on each row.
	 */
	int senderChatType;
	TextView btnNotify;

	/**
	 * Shared with Utils.load for each row photo, and handed to Utils.clearImageLoaderTask in
	 * onDestroy.
	 */
	HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thread_talk_setting);
		// -1 means the extra was not supplied; without a thread the screen has nothing to show, so
		// it closes at once.
		threadId = getIntent().getLongExtra("threadId", -1);
		Log.d(TAG, "onCreate() " + threadId);
		if(threadId == -1){
			finish();
			return;
		}
		dbHelper = TalkDatabaseHelper.getInstance(this);
		curThread = dbHelper.getThreadById(threadId);
		if(curThread == null){
			Log.e(TAG, "curThread is null");
			finish();
			return;
		}
		userId = AbSetting.getUserId(this);
		((TextView)findViewById(R.id.str_id)).setText(R.string.chat_setting);
		findViewById(R.id.str_id).setOnClickListener(this);
		btnNotify = ((TextView)findViewById(R.id.btn_notify));
		findViewById(R.id.btn_exit).setOnClickListener(this);
		btnNotify.setOnClickListener(this);
		findViewById(R.id.btn_gallery).setOnClickListener(this);
		// notify is stored as an int, where 1 is on.
		toggleBtnNotify(curThread.notify == 1);
		joinedList = (ListView)findViewById(R.id.thread_joined_list);
		joindUserAdapter = new JoinedUserListAdapter();
		joinedList.setAdapter(joindUserAdapter);
		// This first load fills users and senderChatType before the adapter draws any row.
		updateTalkJoinUser();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.clearImageLoaderTask(taskMap);
	}
	/**
	 * The selected state doubles as the current notify value, which onClick reads to decide what
	 * to request next.
	 */
	void toggleBtnNotify(boolean isOn){
		btnNotify.setText(isOn ? R.string.on_text : R.string.off_text);
		btnNotify.setSelected(isOn);
	}
	@Override
	public void onSubmit(Req req, Res res) {
		Log.d(TAG, "onSubmit() " + res.getClass().getSimpleName());
		super.onSubmit(req, res);
		// On a failed request, only invite, exit and leader failures get a message; a failed exit
		// by the user themself still closes with result 2.
		if(res.err != 0){
			Log.e(TAG, "" + res.err);
			String retry = getString(R.string.retry_later);
			if(res instanceof ResInviteToGroupTalk){
				ReqInviteToGroupTalk _req = (ReqInviteToGroupTalk) req;
				// userids was joined with commas in onActivityResult, so "a,b" yields two names
				// shown as "nameA, nameB".
				String[] userIdList = _req.userids.split(",");
				StringBuilder sb = new StringBuilder();
				for(String id : userIdList){
					if(sb.length() > 0)
						sb.append(", ");
					sb.append(dbHelper.getUserByUserId(id).getName());
				}
				Toast.makeText(this, String.format(getString(R.string.invite_user_fail),sb.toString(), retry), Toast.LENGTH_SHORT).show();
			}else if(res instanceof ResExitGroupTalk){
				ReqExitGroupTalk _req = (ReqExitGroupTalk) req;
				// sender differing from userid means another member was being removed, not the
				// current user leaving.
				if(!_req.userid.equals(_req.sender)){
					String userName = dbHelper.getUserByUserId(_req.userid).getName();
					Toast.makeText(this, 
							String.format(getString(R.string.ban_user_fail), userName, retry), Toast.LENGTH_SHORT).show();
				}else{
					setResult(2);
					finish();
				}
			}else if(res instanceof ResSetLeader){
				ReqSetLeader _req = (ReqSetLeader) req;
				String userName = dbHelper.getUserByUserId(_req.userid).getName();
				Toast.makeText(this, 
						String.format(getString((_req.set == 1) ? R.string.set_leader_fail : R.string.unset_leader_fail),userName, retry), Toast.LENGTH_SHORT).show();
			}
			return;
		}else if(res instanceof ResInviteToGroupTalk){
			ReqInviteToGroupTalk _req = (ReqInviteToGroupTalk) req;
			String[] userIdList = _req.userids.split(",");
			String username = dbHelper.getUserByUserId(userId).name;
			StringBuilder sb = new StringBuilder();
			// The transaction wraps the new join rows and the system message so they are committed
			// together.
			dbHelper.beginTransaction();
			// This loop variable hides the userId field, so inside the loop userId is each invited
			// id, not the current user.
			for(String userId : userIdList){
				dbHelper.insertTalkJoinUser(userId, TalkDatabaseHelper.TALK_JOIN_TYPE_NORMAL, _req.threadId);
				if(sb.length() > 0)
					sb.append(", ");
				User tmpUser = dbHelper.getUserByUserId(userId);
				sb.append(String.format(getString(R.string.system_username_normal), tmpUser.getName()));
			}
			// The inviter phrase is prepended after the loop, so the ", " separators fall only
			// between invited names.
			sb.insert(0, String.format(getString(R.string.system_invite_inviter), username) + " " );
			sb.append(getString(R.string.system_invite_postfix));
			dbHelper.insertSystemMsg(sb.toString(), threadId, -1, System.currentTimeMillis());
			dbHelper.setTransactionSuccessful();
			dbHelper.endTransaction();
			setResult(1);
			finish();
		}else if(res instanceof ResExitGroupTalk){
			ReqExitGroupTalk _req = (ReqExitGroupTalk) req;
			ResExitGroupTalk _res = (ResExitGroupTalk) res;
			// The current user left the thread, so the caller gets result 3.
			if(_req.userid.equals(_req.sender)){
				setResult(3);
				finish();
			}else{
				String userName = dbHelper.getUserByUserId(_req.userid).getName();
				Toast.makeText(this, String.format(getString(R.string.ban_user), userName),Toast.LENGTH_SHORT).show();
				String systemMsg = String.format(getString(R.string.system_exit_postfix), userName);
				dbHelper.insertSystemMsg(systemMsg, threadId, -1, System.currentTimeMillis());
				// With two entries, removing the other member leaves only the current user, so the
				// screen closes with result 2 instead of refreshing the list.
				if(users.size() == 2){
					setResult(2);
					finish();
				}else{
					// The unread count is adjusted with lowId from the response before the join
					// row is deleted and the list reloaded.
					dbHelper.decreaseTalkNonReadCntOverLowId(_res.lowId, threadId);
					dbHelper.deleteTalkJoinUserByUserid(threadId, _req.userid);
					users = dbHelper.getUsersByThreadId(threadId, -1);
					joindUserAdapter.notifyDataSetChanged();
				}
			}
		}else if(res instanceof ResSetLeader){
			ReqSetLeader _req = (ReqSetLeader) req;
			User tmpUser = dbHelper.getUserByUserId(_req.userid);
			// getType turns the request's set flag into the join type written to the database.
			tmpUser.chatType = TalkDatabaseHelper.getType(_req.set);
			dbHelper.updateTalkJoinUserWithType(tmpUser.chatType, tmpUser.userid, _req.threadId);
			Toast.makeText(this, String.format(getString((_req.set == 1) ? R.string.set_leader_user : R.string.unset_leader_user),tmpUser.getName()),Toast.LENGTH_SHORT).show();
			joindUserAdapter.notifyDataSetChanged();
			finish();
		}
		else if(res instanceof ResSetNotify){
			ReqSetNotify _req = (ReqSetNotify) req;
			curThread.notify = _req.set;
			dbHelper.updateThread(curThread, threadId);
			// The button flips only after the server accepts the change, so it shows the committed
			// state.
			toggleBtnNotify(!btnNotify.isSelected());
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQ_INVITE_USER){
			// resultCode 1 means the picker returned a serializable "users" list to invite.
			if(resultCode == 1){
				@SuppressWarnings("unchecked")
				ArrayList<User> inviteUsers = (ArrayList<User>) data.getSerializableExtra("users");
				ReqInviteToGroupTalk req = new ReqInviteToGroupTalk();
				req.sender = userId;
				req.threadId = threadId;
				StringBuilder sb = new StringBuilder();
				for(User user : inviteUsers){
					if(sb.length() > 0)
						sb.append(",");
					sb.append(user.userid);
				}
				req.userids = sb.toString();
				startSubmit(req);
			}
		}else if(requestCode == REQ_GALLERY){
			// A result of 1 from the gallery closes this screen with result 3, the same code used
			// when the user leaves.
			if(resultCode == 1){
				setResult(3);
				finish();
			}
		}
	}
	void sendReqExitGroupTalk(final String userId){
		ReqExitGroupTalk req = new ReqExitGroupTalk();
		req.sender = this.userId;
		req.userid = userId;
		req.threadId = threadId;
		startSubmit(req);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.str_id:
			finish();
			break;
		case R.id.btn_notify:
			ReqSetNotify req = new ReqSetNotify();
			req.sender = userId;
			req.threadId = threadId;
			// Asks for the opposite of the state the button currently shows.
			req.set = (btnNotify.isSelected()) ? 0 : 1;
			startSubmitWithoutProgress(req);
			break;
		case R.id.btn_gallery:
			Intent intent = new Intent(this, ImageSliderActivity.class);
			intent.putExtra("threadId", threadId);
			startActivityForResult(intent, REQ_GALLERY);
			break;
		case R.id.btn_exit:
			Utils.confirm(this, R.string.confirm_chat_exit, R.string.confirm_chat_exit_msg, new Runnable() {
				@Override
				public void run() {
					sendReqExitGroupTalk(userId);
				}
			});
			break;
		case R.id.btn_set_leader:
			final User _user = (User) view.getTag();
			ReqSetLeader reqLeader = new ReqSetLeader();
			reqLeader.sender = userId;
			reqLeader.userid = _user.userid;
			reqLeader.threadId = threadId;
			reqLeader.set = _user.chatType == TalkDatabaseHelper.TALK_JOIN_TYPE_NORMAL ? 1 : 0; // 1: set leader, 0: unset leader
			startSubmit(reqLeader);
			break;
		case R.id.btn_ban:
			final User user = (User) view.getTag();
			// Removing the only other member ends the thread (see the size check in onSubmit), so
			// this case asks for confirmation first.
			if(users.size() == 2){
				Utils.confirm(this, R.string.confirm_remove, R.string.confirm_last_ban_msg, new Runnable() {
					@Override
					public void run() {
						sendReqExitGroupTalk(user.userid);
					}
				});
			}else{
				sendReqExitGroupTalk(user.userid);
			}
			break;
		case R.id.list_item:
			// The tag set in getView tells rows apart: null is the invite row, a String is the
			// "more" row, and a User is a member row.
			Object tag = view.getTag();
			if(tag == null){
				Intent i = new Intent(this, ChatSelectUserActivity.class);
				i.putExtra("threadId", threadId);
				startActivityForResult(i, REQ_INVITE_USER);
			}else if(tag instanceof String){
				joindUserAdapter.showMore();
			}else {
				User u = (User) tag;
				Intent i = new Intent(this, DetailUserActivity.class);
				i.putExtra("user", u);
				// The chat option is hidden when viewing yourself or when the thread is not a
				// group.
				if(u.userid.equals(userId) || !isGroup()){
					i.putExtra("hideChat", true);
				}
				if(u.type == TalkDatabaseHelper.USER_TYPE_RECOM) i.putExtra("userType", 1);
				startActivity(i);
			}
			break;

		default:
			break;
		}
	}
	@Override
	void updateTalkJoinUser() {
		users = dbHelper.getUsersByThreadId(threadId, -1);
		// No members left means the thread is gone, so the caller gets result 2.
		if(users.size() == 0){
			setResult(2);
			finish();
			return;
		}
		// Sets result 1 as the default, so a plain close reports 1 once members are loaded.
		setResult(1);
		for(User user : users){
			if(user.userid.equals(userId)){
				senderChatType = user.chatType;
			}
		}
		joindUserAdapter.notifyDataSetChanged();
	}
	private boolean isGroup() {
		return (curThread.isGroup == 1);
	}
	@Override
	void updateView() {
	}
	@Override
	void updateViewWithSendReadTalk() {
	}
	/**
	 * Shows users a page of PAGE_SIZE at a time. In a group thread, position 0 is the invite row,
	 * and a "more" row follows the last visible user when more users remain.
	 */
	class JoinedUserListAdapter extends BaseAdapter{
		public static final int PAGE_SIZE = 7;
		public int page = 0;
		public int more = -1;
		public void showMore(){
			page++;
			notifyDataSetChanged();
		}
		public int preMore = -1;
		@Override
		public int getCount() {
			// 그룹톡방은 초대 버튼이 있기 때문에 +1 한다.
			int cnt = (users != null) ? users.size() : 0;
			// page starts at 0; once users exist it becomes 1, so the first PAGE_SIZE users show.
			if(cnt > 0 && page == 0){
				page = 1;
			}
			int pageSize = page * PAGE_SIZE;
			if(cnt > pageSize){
				cnt = pageSize;
				// Example: group thread, 10 users, page 1 gives cnt 7 and more 8; getCount returns
				// 1 + 7 + 1 = 9, with position 0 invite, 1–7 users and 8 the "more" row.
				more = cnt + curThread.isGroup;
			}else
				more = -1;
			return (curThread.isGroup + cnt + ((more != -1) ? 1 : 0));
		}

		@Override
		public User getItem(int position) {
			// Indexes users directly; getView subtracts the invite row before calling this.
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.talk_setting_list_item, parent, false);
				convertView.setOnClickListener(ThreadTalkSettingActivity.this);
			}
			ImageView photo = (ImageView) convertView.findViewById(R.id.photo);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			Button btnSetLeader = (Button) convertView.findViewById(R.id.btn_set_leader);
			Button btnBan = (Button) convertView.findViewById(R.id.btn_ban);
			name.setTextColor(Color.rgb(0, 0, 0));
			// In a one-to-one thread, position 0 falls through and is drawn as the first user.
			if(position == 0){
				if(isGroup()){
					name.setText(R.string.talk_invite);
					name.setTextColor(getResources().getColor(R.color.mint));
					photo.setImageResource(R.drawable.talk_invite);
					convertView.setTag(null);
					return convertView;
				}
			}else if(position == more){
				name.setText(R.string.ab_tab_more_title);
				photo.setImageResource(R.drawable.ic_more);
				convertView.setTag("more");
				preMore = position;
				return convertView;
			}else if(position == preMore){
				photo.setImageResource(R.drawable.user_profile_default);
			}
			// In a group, position 0 is the invite row, so user positions are shifted down by one.
			User user = getItem(isGroup() ? position - 1 : position);

			convertView.setTag(user);
			// Both buttons are hidden first because recycled views may still show them from
			// another row.
			btnSetLeader.setVisibility(View.GONE);
			btnBan.setVisibility(View.GONE);
			if(isGroup() && !user.userid.equals(userId)){
				if(senderChatType == TalkDatabaseHelper.TALK_JOIN_TYPE_CREATOR){
					btnSetLeader.setVisibility(View.VISIBLE);
					btnSetLeader.setSelected(user.chatType == TalkDatabaseHelper.TALK_JOIN_TYPE_LEADER);
					btnSetLeader.setOnClickListener(ThreadTalkSettingActivity.this);
					btnSetLeader.setTag(user);
				}
				// && binds tighter than ||, so the creator can remove anyone, while a leader can
				// remove only normal members.
				if(senderChatType == TalkDatabaseHelper.TALK_JOIN_TYPE_CREATOR 
						|| senderChatType == TalkDatabaseHelper.TALK_JOIN_TYPE_LEADER && user.chatType == TalkDatabaseHelper.TALK_JOIN_TYPE_NORMAL){
					btnBan.setVisibility(View.VISIBLE);
					btnBan.setOnClickListener(ThreadTalkSettingActivity.this);
					btnBan.setTag(user);
				}
			}
			// The photo is tagged with the user id before Utils.load starts loading it into that
			// view.
			photo.setTag(user.userid);
			Utils.load(taskMap, photo, getApplicationContext(), user.userid);
			String nameText = user.getName();
			String auth = "";
			// The label joins "me" and the leader text with a space, and is colored separately
			// from the name when present.
			if(user.userid.equals(userId)) auth += getString(R.string.me_text);
			if(user.chatType == TalkDatabaseHelper.TALK_JOIN_TYPE_CREATOR || user.chatType == TalkDatabaseHelper.TALK_JOIN_TYPE_LEADER){
				if(!auth.isEmpty())
					auth += " ";
				auth += getString(R.string.chat_leader);
			}
			if(auth.isEmpty()){
				name.setText(nameText);
			}else{
				name.setText(Utils.getColoredText(getApplicationContext(), nameText, R.color.color_1, auth, R.color.color_5));
			}
			return convertView;
		}
	}
}
