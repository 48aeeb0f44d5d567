/*
 * Lists the members of a talk thread who have not read a given message. onCreate checks the
 * threadId, talkId and userid extras, loads the thread and its users from the local database,
 * attaches a still empty adapter and submits a request. onSubmit turns the comma-separated id list
 * in the response into User objects by matching them against the thread's users, then updateView
 * refreshes the list. Tapping a row opens that user's detail screen, and onDestroy clears the
 * photo loading tasks kept in taskMap.
 */
package so1.sp.smartportal13.talk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Client.Req;
import so1.sp.smartportal13.Client.ReqGetNonReadUsers;
import so1.sp.smartportal13.Client.Res;
import so1.sp.smartportal13.Client.ResGetNonReadUsers;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

public class NonReadUsersActivity extends BaseTalkActivity implements View.OnClickListener {

	ListView nonReadUsersList;
	NonReadUsersListAdapter nonReadUsersListAdapter;
	TalkDatabaseHelper dbHelper;
	TalkDatabaseHelper.Thread curThread;
	ArrayList<User> users;
	String sender;
	
	/**
	 * Shared with Utils.load for every row photo, and cleared in onDestroy.
	 */
	HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_non_read_users);

		sender = AbSetting.getUserId(this);

		long threadId = getIntent().getLongExtra("threadId", -1);
		long talkId = getIntent().getLongExtra("talkId", -1);
		String userid = getIntent().getStringExtra("userid");
		// -1 is the default for a missing long extra, so any absent extra or an empty userid
		// closes the screen before the database or network is used.
		if(threadId == -1 || talkId == -1 || userid == null || userid.isEmpty()){
			Toast.makeText(this, getString(R.string.wrong_thread_id), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		//SQLite initiation
        dbHelper = TalkDatabaseHelper.getInstance(this);
        
        curThread = dbHelper.getThreadById(threadId);
        // The full member list is loaded here because onSubmit resolves the server's ids only
        // against curThread.users.
        curThread.users = dbHelper.getUsersByThreadId(threadId, -1);
        
		nonReadUsersList = (ListView) findViewById(R.id.non_read_list);
		nonReadUsersListAdapter = new NonReadUsersListAdapter();
		nonReadUsersList.setAdapter(nonReadUsersListAdapter);
		
		ReqGetNonReadUsers req = new ReqGetNonReadUsers();
		req.sender = sender;
		req.userid = userid;
		req.threadId = threadId;
		req.talkId = talkId;
		startSubmit(req);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		//Image Clear
		Utils.clearImageLoaderTask(taskMap);
	}
	
	@Override
	public void onSubmit(Req req, Res res) {
		super.onSubmit(req, res);
		
		// Any non-zero error code ends the screen, whatever the request type.
		if(res.err != 0){
			Log.e("SmartPortal", "NonReadUsersActivity, submit error:" + res.err);
			Toast.makeText(this, getString(R.string.fail_no_none_read_users), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		if(req instanceof ReqGetNonReadUsers){
			ResGetNonReadUsers subRes = (ResGetNonReadUsers) res;
			if(subRes.users.isEmpty()){
				Toast.makeText(this, getString(R.string.no_none_read_users), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			users = new ArrayList<User>();
			// Example: "a,b,c" where b is not a thread member gives users [a, c] in the server's
			// order; unknown ids are dropped and a repeated id adds the same user twice.
			String[] ids = subRes.users.split(",");
			for(int i=0; i<ids.length; ++i){
				
				for(User user : curThread.users){
					if(user.userid.equals(ids[i])){
						users.add(user);
						break;
					}
				}
			}
			updateView();
		}
	}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.list_item:
			Log.d("SmartPortal", "NonReadUsersActivity, onClick, list_item");
			// getView stores the row's User as the tag, so this is the tapped row's user even in a
			// recycled view.
			User user = (User) view.getTag();
			Intent intent = new Intent(this, DetailUserActivity.class);
			intent.putExtra("user", user);
			// hideChat is added only when isGroup is 0, and userType 1 only for users of the
			// recommended type.
			if(curThread.isGroup == 0)
				intent.putExtra("hideChat", true);
			if(user.type == TalkDatabaseHelper.USER_TYPE_RECOM)
				intent.putExtra("userType", 1);
			startActivity(intent);
			break;

		default:
			break;
		}
		
	}

	@Override
	void updateView() {
		nonReadUsersListAdapter.notifyDataSetChanged();
	}

	@Override
	void updateTalkJoinUser() {
		
	}

	@Override
	void updateViewWithSendReadTalk() {
		
	}
	


	class NonReadUsersListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// users stays null until the server answers, so the list shows no rows before then.
			return (users == null) ? 0 : users.size();
		}

		@Override
		public User getItem(int position) {
			return users.get(position);
		}
		

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// The click listener is set once at inflation; recycled views keep it and take their
			// user from the tag.
			if (view == null) {				
				view = NonReadUsersActivity.this.getLayoutInflater().inflate(R.layout.talk_setting_list_item, parent, false);
				
				view.setOnClickListener(NonReadUsersActivity.this);
			}

			ImageView photo = (ImageView) view.findViewById(R.id.photo);
			TextView name = (TextView) view.findViewById(R.id.name);
			Button btn_set_leader = (Button) view.findViewById(R.id.btn_set_leader);
			Button btn_ban = (Button) view.findViewById(R.id.btn_ban);
			
			User user = getItem(position);
			view.setTag(user);

			//방장 지정, 강퇴 버튼 숨김
			btn_set_leader.setVisibility(View.GONE);
			btn_ban.setVisibility(View.GONE);	
			
			//포토뷰 설정
			photo.setTag(user.userid);
			Utils.load(taskMap, photo, NonReadUsersActivity.this, user.userid);
	        
			//유저 이름 설정
	  		String userName;
	  		// A non-empty customNick wins over the name, but the current user's own row shows the
	  		// "me" text instead of either.
	  		if(user.customNick != null && !user.customNick.isEmpty())
	  			userName = user.customNick;
	  		else
	  			userName = user.name;
	        
	        if(user.userid.equals(sender)){
	        	name.setText(R.string.me_text);
	        }else{
	        	name.setText(userName);
	        }
	        
			return view;
		}
	}
}
