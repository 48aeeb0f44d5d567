/*
 * Shows the signed-in user's contact list as a searchable ListView backed by the local talk
 * database. updateView reloads user sections from dbHelper into allUsers and turns them into
 * TalkUserListAdapter rows, and filter rebuilds those rows whenever the search text changes.
 * Server replies arrive in onSubmit. A full recommendee fetch rewrites the stored list, paged
 * check requests remove and add users, and per-row photo and info requests update single rows. The
 * stored "users" setting also acts as a flag: -1 makes the next onCreateView run a full refresh.
 */
package so1.sp.smartportal13.talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quariren.lib.ImageLoaderTask;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client.Req;
import so1.sp.smartportal13.Client.ReqCheckUsers;
import so1.sp.smartportal13.Client.ReqGetRecommendees;
import so1.sp.smartportal13.Client.ReqGetUserInfo;
import so1.sp.smartportal13.Client.ReqGetUserPhoto;
import so1.sp.smartportal13.Client.Res;
import so1.sp.smartportal13.Client.ResCheckUsers;
import so1.sp.smartportal13.Client.ResGetRecommendees;
import so1.sp.smartportal13.Client.ResGetUserInfo;
import so1.sp.smartportal13.Client.ResGetUserPhoto;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.SearchHelper;
import so1.sp.smartportal13.SearchHelper.OnAfterTextChangedListener;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

public class UserFragment extends BaseTalkFragment implements OnClickListener {

	ListView userList;
	TalkUserListAdapter userAdapter;
	int userCount;
	String sender;
	/**
	 * Sections of users as returned by dbHelper.queryRecommendees, indexed by section constants
	 * such as USER_SEC_RECOM_IDX. A section may be null, so every loop over it skips nulls.
	 */
	ArrayList<ArrayList<User>> allUsers;
	/**
	 * After updateView and an empty filter, this points to the same object as allUsers, not to a
	 * copy.
	 */
	ArrayList<ArrayList<User>> listUsers;

	/**
	 * Image loads started by getView, keyed by file path; they are cleared in onDestroy.
	 */
	HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();
	static final String TAG = "UserFragment";
	public boolean lastItemVisibleFlag = false;
	SearchHelper searchHelper;

	static final String RECENT_USERS_UPGRADE = "recentUsersUpgrade";

	@Override
	public void onSubmit(Req req, Res res) {
		try {
			// Any server error hides the progress. A failed full fetch also stores -1 under
			// "users", so the next onCreateView calls refresh again.
			if(res.err != 0) {
				hideProgress();
				Log.e("SmartPortal", TAG + ", submit error:" + res.err);
				if(req instanceof ReqGetRecommendees) {
					AbSetting.putInt(getActivity(), "users", -1);
					setTitleWithCount();
					updateView();
				}
				return;
			}
			if(req instanceof ReqGetRecommendees) {
				hideProgress();
				ResGetRecommendees recommendees = (ResGetRecommendees)res;
				dbHelper.beginTransaction();
				// The recommendee rows are deleted first, so the reply replaces the whole stored
				// list inside one transaction.
				dbHelper.deleteUsersByType(TalkDatabaseHelper.USER_TYPE_RECOM, 0);
				for(User u : recommendees.users) {
					// keep the locally stored name for existing users; only new users get the server name
					String name = u.name;
					u.name = null;
					if(!dbHelper.updateUserByUserid(u, u.userid)) {
						u.name = name;
						dbHelper.insertUser(u);
					}
				}
				dbHelper.setTransactionSuccessful();
				dbHelper.endTransaction();
				// The count of users in the reply is stored as "users", which replaces the -1
				// flag. The server's "last" value is stored as the starting point for later check
				// requests.
				userCount = recommendees.users.size();
				AbSetting.putInt(getActivity(), "users", userCount);
				AbSetting.putLong(getActivity(), "lastRefreshUser", recommendees.last);
				if(TalkActivity.talkTitle.isEmpty())
					Utils.setActionBarTitle(getActivity(), R.string.ab_tab_user_title, R.string.talk_sub_title, userCount);
				updateView();
			} else if(res instanceof ResGetUserPhoto) {
				ReqGetUserPhoto photoReq = (ReqGetUserPhoto)req;
				ResGetUserPhoto photoRes = (ResGetUserPhoto)res;
				// photoReq.obj is the row position as a string, set in getView. The bitmap is
				// saved to its per-user file before the adapter and the database are changed, so a
				// failed save leaves both as they were.
				if(photoReq.obj == null || photoRes.bm == null || photoRes.profilePhoto == null)
					return;
				String pathName = Utils.getPathName(getActivity(), photoReq.userid);
				if(!Utils.save(photoRes.bm, pathName))
					return;
				userAdapter.updatePhoto(Integer.parseInt(photoReq.obj.toString()), pathName, photoRes.profilePhoto);
				dbHelper.updateUserProfilePhotoByUserid(photoRes.profilePhoto, photoReq.userid);
			} else if(req instanceof ReqCheckUsers) {
				ReqCheckUsers checkReq = (ReqCheckUsers)req;
				ResCheckUsers checkRes = (ResCheckUsers)res;

				// Users that were removed are deleted on every page. New users are inserted only
				// when the last page replies (more == 0).
				dbHelper.deleteUserByUserids(checkRes.removeUsers);

				if(checkReq.more == 0) {
					dbHelper.beginTransaction();
					for(User u : checkRes.newUsers) {
						u.type = TalkDatabaseHelper.USER_TYPE_RECOM;
						dbHelper.insertUser(u);
					}
					dbHelper.setTransactionSuccessful();
					dbHelper.endTransaction();

					AbSetting.putLong(getActivity(), "lastRefreshUser", checkRes.last);
					updateView();
				} else 
					makeCheckUsersReq(checkReq.idx + 100, checkReq.last);
			} else if(req instanceof ReqGetUserInfo) {
				ReqGetUserInfo infoReq = (ReqGetUserInfo)req;
				ResGetUserInfo infoRes = (ResGetUserInfo)res;
				TextView tv = (TextView)infoReq.obj;
				// The TextView may have been recycled for another row while the request was
				// pending. The tag, set to the row's userid in getView, makes sure only the
				// matching row is updated.
				if(tv.getTag().equals(infoReq.userid)) {
					tv.setText(infoRes.user.getURL());
					// The User sent to updateUserByUserid holds only siteid, phone and
					// profilePhoto.
					User u = new User();
					u.siteid = infoRes.user.siteid;
					u.phone = infoRes.user.phone;
					u.profilePhoto = infoRes.user.profilePhoto;
					dbHelper.updateUserByUserid(u, infoReq.userid);
				}
			}
		} catch(Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_talk_user, container, false);
		Log.e("chat", "UserFragment");
		sender = AbSetting.getUserId(getActivity());

		// The lists may still hold data from an earlier view of this fragment instance, so they
		// are emptied before the new adapter is made.
		if(allUsers != null)
			allUsers.clear();
		if(listUsers != null)
			listUsers.clear();
		userList = (ListView)view.findViewById(R.id.talk_user_list);
		userAdapter = new TalkUserListAdapter(view.getContext());
		userList.setAdapter(userAdapter);
		userList.setOnScrollListener(new OnScrollListener() {		
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Photo and info requests are sent only once scrolling stops, and only for rows
				// that are currently on screen.
				if(scrollState == SCROLL_STATE_IDLE){
					try {
						for(int i=view.getFirstVisiblePosition(); i < view.getLastVisiblePosition(); i++)
							userAdapter.updateItem(i);
						userAdapter.dataChange();
					} catch (Exception e) {
						Log.e(TAG,"" + e);
					}

				}
			}
			@Override
			public void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {}
		});
		EditText searchEdit = (EditText)view.findViewById(R.id.input_search);
		searchEdit.setHint(R.string.search_users);
		searchHelper = new SearchHelper(searchEdit, (ImageButton)view.findViewById(R.id.search_clear_btn));		
		searchHelper.setOnAfterTextChangedListener(new OnAfterTextChangedListener() {
			@Override
			public void onAfterTextChanged(Editable s) {
				userAdapter.filter(s.toString());
			}
		});		
		FragmentActivity activity = getActivity();
		// Compares the stored value with a fixed threshold. After the check, the current
		// Constant.vc is stored, so the forced refresh happens once per install that was below the
		// threshold.
		if(AbSetting.getInt(getActivity(), RECENT_USERS_UPGRADE) < 50933) {
			AbSetting.putInt(activity, "users", -1); // make refresh code below running
		}
		AbSetting.putInt(getActivity(), RECENT_USERS_UPGRADE, Constant.vc);
		if(AbSetting.getInt(activity, "users", -1) == -1)
			refresh();
		else
			setTitleWithCount();
		return view;
	}

	/**
	 * Counts adapter rows, so while a search filter is active the title shows the filtered count.
	 */
	void setTitleWithCount() {
		if(userAdapter == null)
			return;
		userCount = userAdapter.getCount();
		Utils.setActionBarTitle(getActivity(), R.string.ab_tab_user_title, R.string.talk_sub_title, userCount);
	}

	/**
	 * Sends up to 100 userids from the recommendee section as one comma-separated string, starting
	 * at idx. Example with 250 users: idx 100 gives left 150 and size 100, so it sends users 100
	 * to 199 with more = 1; idx 200 gives size 50 and more = 0, which ends the paging in onSubmit.
	 */
	void makeCheckUsersReq(int idx, long last) {
		ArrayList<User> list = allUsers.get(TalkDatabaseHelper.USER_SEC_RECOM_IDX);
		ReqCheckUsers req = new ReqCheckUsers();
		req.sender = sender;
		if(list != null) {
			int maxSize = list.size();
			int left = maxSize - idx;
			int limit = 100;
			int size = Math.min(left, limit);
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < size; ++i) {
				User u = list.get(i + idx);
				if(i > 0)
					sb.append(",");
				sb.append(u.userid);
			}
			req.userids = sb.toString();
			req.more = list.size() == 100 || size < 100 ? 0 : 1;
		} else req.more = 0;
		req.last = last;
		req.idx = idx;
		startSubmitWithoutProgress(req);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateView();
		setTitleWithCount();
		// When "users" is -1, a full refresh is either running or still pending, so no check
		// request is sent.
		if(AbSetting.getInt(getActivity(), "users", -1) != -1) {
			long now = System.currentTimeMillis() / 1000 / 3600;
			long last = 0;
			try {
				last = AbSetting.getLong(getActivity(), "lastRefreshUser") / 1000 / 3600;
			} catch (Exception e) {
			}
			// A check runs only when more than an hour has passed since the stored refresh time;
			// otherwise only recent searches are refreshed.
			if(now - last > 1)
				makeCheckUsersReq(0, AbSetting.getLong(getActivity(), "lastRefreshUser"));
			else
				searchHelper.recentChanged();
		} else
			searchHelper.recentChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.clearImageLoaderTask(taskMap);
		stopSubmitParallel();
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		inflater.inflate(R.menu.option_menu_talk_user, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.add_user:
			Intent intent = new Intent(getActivity(), AddUserActivity.class);
			startActivity(intent);
			return true;
		case R.id.refresh:
			refresh();
			return true;			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) { 
		switch(v.getId()) {
		case R.id.list_item:
			// A row's tag is its ViewHolder, and the photo's tag is the userid string; both are
			// set in getView.
			ViewHolder holder = (ViewHolder)v.getTag();
			TalkActivity.startOneTalk(getActivity(), dbHelper, sender, holder.userid);
			break;
		case R.id.photo:
			String userid = (String)v.getTag();
			User user = null;
			// Looks through every non-null section for the tapped userid. If no user is found,
			// nothing is opened.
			for(ArrayList<User> aul : this.allUsers) {
				if(aul == null)
					continue;
				for(User u : aul) {
					if(u.userid.equals(userid)) {
						user = u;
						break;
					}
				}
			}
			if(user == null)
				return;
			Intent intent = new Intent(getActivity(), DetailUserActivity.class);
			intent.putExtra("user", user);
			intent.putExtra("availChangeName", true);
			// Only recommended users get the extra userType value 1.
			if(user.type == TalkDatabaseHelper.USER_TYPE_RECOM)
				intent.putExtra("userType", 1);
			startActivity(intent);
			break;
		}		
	}

	void refresh() {
		// The progress is shown here, and the request is sent without its own progress. onSubmit
		// hides the progress when either the reply or an error arrives.
		showProgress();
		setTitleWithCount();
		ReqGetRecommendees req = new ReqGetRecommendees();
		req.sender = sender;
		startSubmitWithoutProgress(req);
	}

	/**
	 * Adds the users of listUsers to the adapter section by section, in stored order. Each row's
	 * photo path is the per-user file path from Utils.getPathName.
	 */
	void getUserListView(){
		for(ArrayList<User> lur : listUsers) {
			if(lur == null)
				continue;
			for(User u : lur){
				String imgFull = Utils.getPathName(getActivity(),u.userid);				
				String name = u.getName(); 
				String url = u.getURL();
				userAdapter.addItem(name, url, u.profileText, u.id, u.userid, imgFull, u.profilePhoto, u.type);
			}
		}
	}

	@Override
	void updateView() {
		if(allUsers != null && allUsers.size() > 0)
			allUsers.clear();
		if(listUsers != null && listUsers.size() > 0)
			listUsers.clear();
		// Reads the list again from the database and makes listUsers point to the same object. An
		// active search filter is not applied again here.
		allUsers = dbHelper.queryRecommendees();
		listUsers = allUsers;
		userAdapter.clearAll();
		getUserListView();
	}

	/**
	 * One row of the user list. req and reqInfo are the row's photo and URL requests, made in
	 * getView, that updateItem sends for the row.
	 */
	public static class ListData
	{	
		public Drawable photo;
		public String photoPath;
		public String profilePhoto;
		public String name;
		public String url;
		public String profileText;
		public long    id;
		public String userid;
		public int     type;
		ReqGetUserPhoto req = null;//for (userphoto)request
		ReqGetUserInfo reqInfo = null; //for (url string)request
		public static final Comparator<ListData> ALPHA_COMPARATOR = new Comparator<ListData>() {
			// Sorts by name with the default locale's Collator, not by plain string order.
			private final Collator sCollator = Collator.getInstance();
			@Override
			public int compare(ListData lhs, ListData rhs) {
				return sCollator.compare(lhs.name, rhs.name);
			}
		};
	}

	/**
	 * Holds a row's views so getView can reuse them. userid is read by onClick to open a talk.
	 */
	private class ViewHolder
	{
		public ImageView photo;
		public TextView name;
		public TextView url;
		public TextView profileText;
		public String userid;
	}

	class TalkUserListAdapter extends BaseAdapter {
		private Context mContext = null;
		private ArrayList<ListData> mListData = new ArrayList<ListData>();

		public TalkUserListAdapter(Context mContext) {
			super();
			this.mContext = mContext;
		}

		public void addItem(String name, String url, String profileText, long id, String userid, String photoPath, String profilePhoto, int type) {
			ListData addInfo = new ListData();
			addInfo.name = name;
			addInfo.url = url;
			addInfo.profileText = profileText;
			addInfo.id = id;
			addInfo.userid = userid;
			addInfo.photoPath = photoPath;
			addInfo.profilePhoto = profilePhoto;
			addInfo.type = type;
			mListData.add(addInfo);
		}

		public void remove(int position){
			mListData.remove(position);
			dataChange();
		}

		public void clearAll(){
			mListData.clear();
			dataChange();
		}

		public void sort(){
			Collections.sort(mListData, ListData.ALPHA_COMPARATOR);
			dataChange();
		}

		/**
		 * Notifies through the fragment's userAdapter field, so it assumes that field points to
		 * this adapter.
		 */
		public void dataChange(){
			userAdapter.notifyDataSetChanged();	
		}
		
		/**
		 * Rows get their requests only in getView, so a row that was never shown sends nothing.
		 * Users of type USER_TYPE_NONE get no photo request.
		 */
		public void updateItem(int position){
			if(mListData.get(position).req != null&&mListData.get(position).type!=TalkDatabaseHelper.USER_TYPE_NONE)
				startSubmitParallelWithoutProgress(mListData.get(position).req);
			if(mListData.get(position).reqInfo != null)
				startSubmitParallelWithoutProgress(mListData.get(position).reqInfo);
		}

		public void updatePhoto(int position, String photoPath, String profilePhoto) {
			mListData.get(position).photoPath = photoPath;
			mListData.get(position).profilePhoto = profilePhoto;
			dataChange();
		}

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they change after filter or sort.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				final ViewHolder holder;

				// New rows are inflated only when there is no recycled view to reuse; a recycled
				// view brings its ViewHolder in the tag.
				if (convertView == null){
					holder = new ViewHolder();
					LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
					convertView = inflater.inflate(R.layout.talk_user_list_item, null);

					holder.photo =  (ImageView) convertView.findViewById(R.id.photo);
					holder.name = (TextView)convertView.findViewById(R.id.name);
					holder.url = (TextView)convertView.findViewById(R.id.url);
					holder.profileText = (TextView)convertView.findViewById(R.id.profile_text);
					convertView.setTag(holder);
				}else{
					holder = (ViewHolder)convertView.getTag();
				}

				final ListData ld = mListData.get(position);
				holder.userid = ld.userid;
				holder.url.setTag(ld.userid);
				holder.photo.setTag(ld.userid);
				holder.photo.setOnClickListener(UserFragment.this);
				convertView.setOnClickListener(UserFragment.this);
				try {
					String path = ld.photoPath;
					boolean exist = Utils.existFile(path);
					ld.req = new ReqGetUserPhoto();
					ld.req.userid = ld.userid;
					// Sends the known profilePhoto only when a local file exists. Otherwise path
					// is empty.
					ld.req.path = ld.profilePhoto == null || !exist ? "" : ld.profilePhoto;
					ld.req.obj = "" + position;
					ld.reqInfo = new ReqGetUserInfo();
					ld.reqInfo.userid = ld.userid;
					ld.reqInfo.obj = holder.url;
					// The image loads from disk only when the saved file exists. If it does not,
					// the row keeps whatever image its recycled view last showed until a photo
					// request updates it.
					if(exist) {
						ImageLoaderTask task = new ImageLoaderTask(path, holder.photo);
						Utils.addImageLoaderTaskAndExec(taskMap, path, task);
					}
				} catch (Exception e) {
					Log.e(TAG,"" + e);
				}
				holder.name.setText(ld.name);
				holder.url.setText(ld.url);
				holder.profileText.setText(ld.profileText);
			} catch(Exception e) {
				Log.e(TAG,"" + e);
			}
			return convertView;
		}

		void filter(String s) {
			// Matching is case-sensitive (indexOf) on the shown name (customNick if set, else
			// name), phone or siteid. Example: customNick "Alpha" with nickname "al" matches "Alp"
			// and is shown as "Alpha(al)".
			if(s != null && !s.isEmpty()) {
				mListData.clear();
				for(ArrayList<User> aul : listUsers) {
					if(aul == null)
						continue;
					for(int i = 0; i < aul.size(); ++i) {
						User u = aul.get(i);
						String name = u.customNick != null && !u.customNick.isEmpty() ? u.customNick : u.name;
						if(name.indexOf(s) >= 0 || u.phone != null && u.phone.indexOf(s) >= 0 || u.siteid != null && u.siteid.indexOf(s) >= 0) {
							String imgFull = Utils.getPathName(getActivity(),u.userid);				
							String shownName = u.customNick != null && !u.customNick.isEmpty() ? u.customNick : u.name;	
							if(u.nickname != null && !u.nickname.isEmpty()) // force showing nickname when exists in common list view
								shownName += "(" + u.nickname + ")";
							String url = u.siteid != null && !u.siteid.isEmpty() ? u.getURL() : ""; // showing only SITEID(custom URL), not phone number in user list view
							ListData addInfo = new ListData();
							addInfo.name = shownName;
							addInfo.url = url;
							addInfo.profileText = u.profileText;
							addInfo.id = u.id;
							addInfo.userid = u.userid;
							addInfo.photoPath = imgFull;
							addInfo.profilePhoto = u.profilePhoto;
							addInfo.type = u.type;
							mListData.add(addInfo);
						}
					}
				}
			} else {
				// An empty or null search resets listUsers to allUsers and lists every user again.
				listUsers = allUsers;
				mListData.clear();
				for(ArrayList<User> aul : listUsers) {
					if(aul == null)
						continue;
					for(int i = 0; i < aul.size(); ++i) {
						User u = aul.get(i);
						String imgFull = Utils.getPathName(getActivity(),u.userid);				
						String name = u.customNick != null && !u.customNick.isEmpty() ? u.customNick : u.name;	
						if(u.nickname != null && !u.nickname.isEmpty()) // force showing nickname when exists in common list view
							name += "(" + u.nickname + ")";
						String url = u.siteid != null && !u.siteid.isEmpty() ? u.getURL() : ""; // showing only SITEID(custom URL), not phone number in user list view
						ListData addInfo = new ListData();
						addInfo.name = name;
						addInfo.url = url;
						addInfo.profileText = u.profileText;
						addInfo.id = u.id;
						addInfo.userid = u.userid;
						addInfo.photoPath = imgFull;
						addInfo.profilePhoto = u.profilePhoto;
						addInfo.type = u.type;
						mListData.add(addInfo);
					}
				}
			}
			dataChange();
		}
	}
}
