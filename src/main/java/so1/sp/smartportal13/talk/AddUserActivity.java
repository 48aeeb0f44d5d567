/*
 * Lets the user search for other users and add them to the local talk database. The trimmed search
 * text is sent as a ReqSearchUser, and a non-empty result list becomes the data of
 * SearchedUserListAdapter. Each row shows a photo, the name with the last four phone digits, and a
 * URL. Rows for users not yet in TalkDatabaseHelper also show an add button. Tapping a row opens
 * DetailUserActivity, and the list is redrawn when that screen returns, because each row's button
 * state is read from the database at bind time. Photo responses that arrive in onSubmit are saved
 * and applied only to an ImageView still tagged with the same userid.
 */
package so1.sp.smartportal13.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quariren.lib.ImageLoaderTask;

import java.util.ArrayList;
import java.util.HashMap;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.BaseActivity;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.SearchHelper;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

public class AddUserActivity extends BaseActivity implements OnClickListener {
	TextView strId;

	EditText inputSearch;
	SearchHelper searchHelper;
	/**
	 * Request code for DetailUserActivity. onActivityResult refreshes only for this code and
	 * ignores resultCode.
	 */
	static final int REQ_ADD_USER = 3012;

	ListView searchedList;
	SearchedUserListAdapter searchedAdapter;

	/**
	 * Null until the first non-empty search result. The adapter treats null as an empty list.
	 */
	ArrayList<User> searchedUser;
	/**
	 * Image loading tasks keyed per activity. They are handed to Utils.load and cleared in
	 * onDestroy.
	 */
	HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();

	TalkDatabaseHelper dbHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talk_add_user);
		Log.e("chat", "addUser\tOncreate\t");

		strId = (TextView) findViewById(R.id.str_id);
		strId.setText(R.string.user_invite);
		strId.setOnClickListener(this);

		inputSearch = (EditText) findViewById(R.id.input_search);
		inputSearch.setHint(R.string.search_users);

		searchHelper = new SearchHelper(inputSearch, (ImageButton)findViewById(R.id.search_clear_btn));
		searchHelper.setOnTextChangedListener(new SearchHelper.OnTextChangedListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Enables the search button for any non-empty text, including text that is only
				// whitespace, which searchUser later trims to "".
				findViewById(R.id.btn_search).setEnabled(s.length() > 0);
			}
		});

		searchHelper.setOnEditorActionListener(new SearchHelper.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The IME Done key also searches. Returning true consumes the action.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					searchUser();
					return true;
				}
				return false;
			}});

		findViewById(R.id.btn_search).setOnClickListener(this);

		searchedList = (ListView) findViewById(R.id.talk_searched_list);
		searchedAdapter = new SearchedUserListAdapter();
		searchedList.setAdapter(searchedAdapter);

		dbHelper = TalkDatabaseHelper.getInstance(this);
	}


	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_search:
			searchUser();
			break;
		case R.id.str_id:
			finish();
			break;

		// The row's root view carries the User set as its tag in getView. The database copy is
		// passed when one exists, and "addUser" is true only when the user is not stored yet.
		case R.id.list_item:
			Intent intent = new Intent(this, DetailUserActivity.class);
			User user = (User) v.getTag();
			User dbUser = dbHelper.getUserByUserId(user.userid);
			intent.putExtra("user", (dbUser != null) ? dbUser : user);
			intent.putExtra("addUser", (dbUser != null) ? false : true);
			startActivityForResult(intent, REQ_ADD_USER);
			break;
		// Marks the searched user as favorite 1 before inserting it. The button is hidden only
		// when insertUser returns a positive value.
		case R.id.btn_add_user:
			User addedUser = (User) v.getTag();
			addedUser.favorite = 1;
			if(dbHelper.insertUser(addedUser) > 0) {
				v.setVisibility(View.GONE);
			}
			break;
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.clearImageLoaderTask(taskMap);
		stopSubmitParallel();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case REQ_ADD_USER:
				// Any return from the detail screen redraws the list, so each getView checks the
				// database again for add-button visibility.
				searchedAdapter.notifyDataSetChanged();
				break;
		}
	}

	class SearchedUserListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return (searchedUser == null) ? 0 : searchedUser.size();
		}

		@Override
		public User getItem(int position) {
			return searchedUser.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The click listener is attached once, when the row is inflated. Recycled rows keep
			// it, and only the tag is updated on each bind.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.talk_searched_list_item, parent, false);
				convertView.setOnClickListener(AddUserActivity.this);
			}

			User user = getItem(position);
			convertView.setTag(user);

			ImageView photo = (ImageView) convertView.findViewById(R.id.photo);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView url = (TextView) convertView.findViewById(R.id.url);

			ImageButton btn_add_user = (ImageButton) convertView.findViewById(R.id.btn_add_user);
			// Reset to hidden first, because a recycled row may still show the button from a
			// different user.
			btn_add_user.setVisibility(View.GONE);

			if(dbHelper.getUserByUserId(user.userid) == null) {
				btn_add_user.setVisibility(View.VISIBLE);
				btn_add_user.setOnClickListener(AddUserActivity.this);
				btn_add_user.setTag(user);
			}
			// The userid tag lets onSubmit check that a late photo response still belongs to the
			// user this view now shows.
			photo.setTag(user.userid);
			Utils.load(taskMap, photo, getApplicationContext(), user.userid);

			// Show only the last four digits of the phone number
			String userPhone = user.phone;
			// Requires a non-null phone of at least four characters. For example, "01012345678"
			// becomes "5678".
			userPhone = userPhone.substring(userPhone.length()-4, userPhone.length());
			name.setText(user.name + "(" + userPhone + ")");
			url.setText(user.getURL());

			return convertView;
		}

	}

	@Override
	public void onSubmit(Client.Req req, Client.Res res) {
		super.onSubmit(req, res);

		// Any error code is logged and ignored, leaving the current list as it was.
		if (res.err != 0) {
			Log.e("SmartPortal", "AddUserActivity, submit error:" + res.err);
			return;
		}

		if (req instanceof Client.ReqSearchUser) {
			Client.ResSearchUser reSearchUser = (Client.ResSearchUser) res;
			Log.e("chat", "res userData\t\t" + reSearchUser.users);
			// Only a non-empty result replaces searchedUser. A null or empty result hides the list
			// and shows the not-found view but keeps the old data.
			if (reSearchUser.users != null && reSearchUser.users.size() > 0) {
				searchedUser = reSearchUser.users;
				searchedList.setVisibility(View.VISIBLE);
				findViewById(R.id.not_fonud).setVisibility(View.GONE);
				searchedAdapter.notifyDataSetChanged();
			}
			else {
				searchedList.setVisibility(View.GONE);
				findViewById(R.id.not_fonud).setVisibility(View.VISIBLE);
			}
		}
		else if (res instanceof Client.ResGetUserPhoto) {
			// The branch is chosen by response type, and the request cast assumes the matching
			// ReqGetUserPhoto.
			Client.ReqGetUserPhoto mreq = (Client.ReqGetUserPhoto) req;
			Client.ResGetUserPhoto mres = (Client.ResGetUserPhoto) res;

			// Nothing is applied unless the request object is an ImageView and both the bitmap and
			// the profilePhoto value are present.
			if (!(mreq.obj instanceof ImageView) || mres.bm == null || mres.profilePhoto == null)
				return;

			ImageView photo = (ImageView) (mreq.obj);
			String userid = (String) photo.getTag();
			// The view may have been recycled to another user since the request was sent, so the
			// tag must still equal the requested userid.
			if (userid != null && userid.equals(mreq.userid)) {
				// The database photo value is updated only after the bitmap is saved successfully.
				if (Utils.save(mres.bm, this, mreq.userid)) {
					photo.setImageBitmap(mres.bm);
					dbHelper.updateUserProfilePhotoByUserid(mres.profilePhoto, mreq.userid);
				}
			}
		}

	}

	void searchUser() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		Client.ReqSearchUser req = new Client.ReqSearchUser();
		req.sender = AbSetting.getUserId(this);
		// sender is this user's own id, and lookup is the trimmed query text.
		req.lookup = inputSearch.getText().toString().trim();
		Log.e("chat", "addUser\tsearchUser\t");
		startSubmit(req);
	}


}
