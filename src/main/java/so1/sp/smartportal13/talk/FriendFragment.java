/*
 * Shows the user's friend list, built from the phone's address book and checked against the
 * server. Contacts are copied into the local talk database, and then phone numbers are sent to the
 * server in batches of 100. onSubmit merges each reply into the database and chains the next
 * batch; the last batch saves the refresh time and redraws the list. updateView reloads the
 * grouped friend lists from the database and flattens them into FriendListAdapter rows. Each row's
 * photo request is built when the row is bound and is sent only when scrolling stops. allUsers and
 * listUsers are shared by the fragment and both adapters.
 */
package so1.sp.smartportal13.talk;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import java.util.concurrent.TimeUnit;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.SearchHelper;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

public class FriendFragment extends BaseTalkFragment implements View.OnClickListener {
	static final String TAG = "FriendFragment";
	static final String RECENT_FRIENDS_UPGRADE = "recentFriendsUpgrade";
	ListView userList;
	/**
	 * Friend count last read from the database by setTitleWithCount; also appended to the last
	 * section title in TalkUserListAdapter.
	 */
	int userCount;
	/**
	 * Friend groups from queryUsersAsFriend, indexed by section; a group may be null. Lookups in
	 * onClick and the empty-filter case read this list.
	 */
	ArrayList<ArrayList<User>> allUsers;
	/**
	 * Groups currently shown. After updateView it is the same list object as allUsers;
	 * TalkUserListAdapter.filter replaces it with a filtered copy.
	 */
	ArrayList<ArrayList<User>> listUsers;
	FriendListAdapter friendAdapter;
	SearchHelper searchHelper;

	/**
	 * Image loader tasks keyed by photo path or user id; all of them are cleared in onDestroy.
	 */
	HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();
	/**
	 * Current user's id, read in onCreateView and sent as the sender of each phone-check request.
	 */
	String sender;
	String PkgName;

	@Override
	public void onSubmit(Client.Req req, Client.Res res) {

		// Any error ends the batch chain here: no further batch is requested, and the progress
		// indicator is hidden.
		if (res.err != 0) {
			hideProgress();
			Log.e("SmartPortal", "UserFragment, submit error:" + res.err);
			return;
		}

		if (req instanceof Client.ReqGetUserPhoto) {
			Client.ReqGetUserPhoto rreq = (Client.ReqGetUserPhoto) req;
			Client.ResGetUserPhoto rres = (Client.ResGetUserPhoto) res;

			// obj holds the row position as a string, set in FriendListAdapter.getView; without it
			// the photo cannot be matched to a row.
			if (rreq.obj == null)
				return;
			if (rres.bm == null || rres.profilePhoto == null)
				return;

			String fname = Utils.getPathName(getActivity(), rreq.userid);
			// The adapter row and the database are updated only after the bitmap has been written
			// to the user's photo file.
			if (Utils.save(rres.bm, fname) == true) {
				int position = Integer.parseInt(rreq.obj.toString());
				friendAdapter.updatePhoto(position, fname, rres.profilePhoto);
				dbHelper.updateUserProfilePhotoByUserid(rres.profilePhoto, rreq.userid);
			}
		} else if (req instanceof Client.ReqCheckUsersByPhone) {
			Client.ReqCheckUsersByPhone rreq = (Client.ReqCheckUsersByPhone) req;
			Client.ResCheckUsersByPhone rres = (Client.ResCheckUsersByPhone) res;

			// All users in one reply are merged inside a single transaction, so a batch is
			// committed as a whole.
			dbHelper.beginTransaction();

			for (User e : rres.users) {

				User user = dbHelper.getUserByUserId(e.userid);

				// A row with this server userid already exists. It is marked as an address-book
				// friend, and its phone and installed state are updated.
				if (user != null) {

					// keep the address book name when the user was only known by phone
					if (user.phone == null) {
						// Before the contact-only row for the same phone is deleted, its
						// address-book name is copied onto the server row.
						User nameUser = dbHelper.getUserByPhone(e.phone);
						if (nameUser != null) {
							user.name = nameUser.name;
						}
						dbHelper.deleteUserByPhone(e.phone);
					}
					user.phone = e.phone;
					user.frAddr = 1;
				    user.installed = e.installed;
					dbHelper.updateUser(user, user.id);
				} else {
					// With no row for the userid, the row stored under this phone is rewritten
					// with the server data. The name is set to null, and the type marks whether
					// the row is the device owner.
					if (e.phone.equals(Constant.phoneNumber) == true)
						e.type = TalkDatabaseHelper.USER_TYPE_SELF;
					else
						e.type = TalkDatabaseHelper.USER_TYPE_MEMBER;
					e.name = null;
					dbHelper.updateUserByPhone(e, e.phone);
				}
			}
			dbHelper.setTransactionSuccessful();
			dbHelper.endTransaction();
			// Only the final batch saves the server's last time, redraws the list and hides
			// progress. Earlier batches just request the next one with the same last value.
			if (rreq.more == 0) {
				AbSetting.putLong(getActivity(), "lastRefreshFriend", rres.last);
				updateView();
				hideProgress();
			}

			if (rreq.more == 1)
				makeCheckUsersByPhoneReq(rreq.idx + 100, rreq.last);

		}

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_talk_user, container, false);
		Log.e("chat", "FriendFragment");
		sender = AbSetting.getUserId(getActivity());
		PkgName = rootView.getContext().getPackageName();
		// Lists left from an earlier view are emptied; updateView replaces them later.
		if (allUsers != null) {
			allUsers.clear();
		}

		if (listUsers != null) {
			listUsers.clear();
		}

		userList = (ListView) rootView.findViewById(R.id.talk_user_list);

		friendAdapter = new FriendListAdapter(rootView.getContext());
		userList.setAdapter(friendAdapter);
		// Photo and info requests go out only when scrolling settles, for the rows on screen,
		// rather than for every bind.
		userList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					try {
						for (int i = view.getFirstVisiblePosition(); i < view.getLastVisiblePosition(); i++) {
							friendAdapter.updateItem(i);
						}
						friendAdapter.dataChange();
					} catch (Exception e) {
						Log.e(TAG, "" + e);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		EditText edit = (EditText) rootView.findViewById(R.id.input_search);
		edit.setHint(R.string.search_users);
		searchHelper = new SearchHelper(edit, (ImageButton) rootView.findViewById(R.id.search_clear_btn));
		searchHelper.setOnAfterTextChangedListener(new SearchHelper.OnAfterTextChangedListener() {

			@Override
			public void onAfterTextChanged(Editable s) {
				friendAdapter.filter(s.toString());

			}
		});

		Context context = getActivity();

		// older versions force a full friend refresh
		if (AbSetting.getInt(getActivity(), RECENT_FRIENDS_UPGRADE) < 50933) {
			AbSetting.putInt(context, "friends", -1);
		}
		AbSetting.putInt(getActivity(), RECENT_FRIENDS_UPGRADE, Constant.vc);
		AbSetting.putInt(getActivity(), "recentThreadUpgrade", Constant.vc);

		// A count of -1 means no friend count has been stored yet, so contacts are imported from
		// scratch. Otherwise only the title is set.
		if (AbSetting.getInt(context, "friends", -1) == -1) {
			refresh();
		} else {
			setTitleWithCount();
		}


		return rootView;
	}

	// phones are checked on the server in batches of 100
	void makeCheckUsersByPhoneReq(int idx, long last) {
		ArrayList<User> listFriend = allUsers.get(TalkDatabaseHelper.USER_SEC_FRIEND_IDX);
		StringBuilder builder;
		Client.ReqCheckUsersByPhone req = new Client.ReqCheckUsersByPhone();
		req.sender = sender;
		if (listFriend != null) {
			int size = Math.min(listFriend.size() - idx, 100);
			builder = new StringBuilder();
			for (int k = 0; k < size; k++) {
				User friend = listFriend.get(k + idx);
				if (k > 0)
					builder.append(",");
				builder.append(friend.phone);
			}
			req.phones = builder.toString();
			// more tells onSubmit whether to request the next batch at idx + 100.
			if (listFriend.size() == 100 || size < 100) {
				req.more = 0;
			} else {
				req.more = 1;
			}
		} else
			req.more = 0;

		req.last = last;
		req.idx = idx;
		this.startSubmitWithoutProgress(req);
	}

	void setTitleWithCount() {
		// When TalkActivity shows its own title, nothing is done, and the stored friend count is
		// not updated either.
		if (!TalkActivity.talkTitle.isEmpty())
			return;
		userCount = dbHelper.queryUserCountByFriends();
		// Storing the count (never -1) tells later onCreateView and onResume calls that a full
		// import has already happened.
		AbSetting.putInt(getActivity(), "friends", userCount);
		Utils.setActionBarTitle(getActivity(), R.string.ab_tab_friend_title, R.string.talk_sub_title, userCount);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (TalkActivity.talkTitle.isEmpty() == true)
			Utils.setActionBarTitle(getActivity(), R.string.ab_tab_friend_title, R.string.talk_sub_title, userCount);
		updateView();
		// The hourly incremental import runs only after a full import has stored a friend count.
		if (AbSetting.getInt(getActivity(), "friends", -1) != -1) {
			// times in hours
			long now = System.currentTimeMillis() / 1000 / 3600;
			long last = 0;
			try {
				// lastRefreshFriend is treated as milliseconds and cut down to whole hours. If
				// reading it fails, last stays 0, so the refresh runs.
				last = AbSetting.getLong(getActivity(), "lastRefreshFriend") / 1000 / 3600;
			} catch (Exception e) {

			}
			// Hour numbers are compared, so the stored time must be at least two hour steps back.
			// A stamp at 10:59 refreshes at 12:00 but not at 11:30.
			if (now - last > 1) {
				// The first runnable imports contacts; the second updates the title, list and
				// server check once RefreshTask runs it.
				RefreshTask refresh = new RefreshTask(new Runnable() {
					public void run() {
						String[] projection = new String[]{
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
						};
						Uri uriPhone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

						Cursor contactCursor = getActivity().getContentResolver().query(uriPhone, projection, null, null, null);
						// moveToFirst already places the cursor on the first contact, so that row
						// is handled here and the loop below starts at the second row. The
						// transaction opens only when there are rows.
						if (contactCursor.moveToFirst()) {
							dbHelper.beginTransaction();
							// Dashes are removed so the number matches the phone stored by the
							// server check.
							String mobileNumber = contactCursor.getString(1).replace("-", "");
							String fullName = contactCursor.getString(2);
							if (mobileNumber.isEmpty() == false) {
								User other = dbHelper.getUserByPhone(mobileNumber);
								// This pass only adds contacts not yet stored by phone; existing
								// rows keep their names, unlike refresh().
								if (other == null) {
									other = new User();
									// A contact unknown to the server gets a made-up userid of
									// phone and name joined by a bar, until a server reply
									// rewrites its row by phone.
									other.userid = mobileNumber + "|" + fullName;
									other.phone = mobileNumber;
									other.name = fullName;
									other.frAddr = 1;
									dbHelper.insertUser(other);

								}
							}
							while (contactCursor.moveToNext()) {
								mobileNumber = contactCursor.getString(1).replace("-", "");
								fullName = contactCursor.getString(2);
								if (mobileNumber.isEmpty())
									continue;
								User other = dbHelper.getUserByPhone(mobileNumber);
								if (other == null) {
									other = new User();
									other.userid = mobileNumber + "|" + fullName;
									other.phone = mobileNumber;
									other.name = fullName;
									other.frAddr = 1;
									dbHelper.insertUser(other);

								}
								try {
									TimeUnit.MICROSECONDS.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							dbHelper.setTransactionSuccessful();
							dbHelper.endTransaction();
						}
						// Each task reads and closes its own cursor, so a manual refresh that
						// overlaps this one never touches it.
						contactCursor.close();
					}

				}, new Runnable() {

					@Override
					public void run() {
						setTitleWithCount();
						// The server check resumes from the last saved refresh time.
						updateView();
						makeCheckUsersByPhoneReq(0, AbSetting.getLong(getActivity(), "lastRefreshFriend"));

					}

				});
				refresh.execute();

			} else {
				searchHelper.recentChanged();
			}

		} else {
			searchHelper.recentChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.clearImageLoaderTask(taskMap);
		// Pending parallel photo and info requests are stopped along with the image loaders.
		stopSubmitParallel();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		inflater.inflate(R.menu.option_menu_talk_friend, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.refresh:
				refresh();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.list_item: {
				ViewHolder holder = (ViewHolder) v.getTag();
				String infoUrl = holder.url.getText().toString();
				// The url text comes from the user's URL set at bind time. A row with a URL opens
				// a one-to-one talk; otherwise the user's detail screen opens.
				if (infoUrl != null && infoUrl.isEmpty() == false) {
					TalkActivity.startOneTalk(getActivity(), dbHelper, sender, holder.userid);
				} else {
					User user = null;
					// The break leaves only the inner loop, so later groups are still scanned, and
					// a later match with the same userid replaces an earlier one.
					for (ArrayList<User> el : allUsers) {
						if (el == null) {
							continue;
						}
						for (User u : el) {
							if (u.userid.equals(holder.userid)) {
								user = u;
								break;
							}
						}
					}
					// If the userid is no longer in allUsers, for example after a reload, the
					// click does nothing.
					if (user == null)
						return;
					Intent intent = new Intent(getActivity(), DetailUserActivity.class);
					intent.putExtra("user", user);
					intent.putExtra("availChangeName", true);
					startActivity(intent);
				}
			}

			break;
			case R.id.photo: {

				// The photo's tag holds the userid, set in FriendListAdapter.getView.
				String userid = (String) v.getTag();
				User user = null;
				for (ArrayList<User> el : allUsers) {
					if (el == null) {
						continue;
					}
					for (User u : el) {
						if (u.userid.equals(userid)) {
							user = u;
							break;
						}
					}
				}
				if (user == null)
					return;
				Intent intent = new Intent(getActivity(),
						DetailUserActivity.class);
				intent.putExtra("user", user);
				intent.putExtra("availChangeName", true);
				startActivity(intent);
			}
		}
	}

	/**
	 * Full rebuild: every friend row is deleted first, then each contact with a number is re-added
	 * or refreshed. Each stored user found by phone takes the address-book name and is marked as a
	 * friend.
	 */
	void refresh() {
		RefreshTask refresh = new RefreshTask(new Runnable() {
			public void run() {
				dbHelper.deleteUsersAsFriend();
				String[] projection = new String[]{
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
				};
				Uri uriPhone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

				Cursor contactCursor = getActivity().getContentResolver().query(uriPhone, projection, null, null, null);
				if (contactCursor.moveToFirst()) {
					dbHelper.beginTransaction();
					String mobileNumber = contactCursor.getString(1).replace("-", "");
					String fullName = contactCursor.getString(2);
					if (mobileNumber.isEmpty() == false) {
						User other = dbHelper.getUserByPhone(mobileNumber);
						if (other != null) {
							other.frAddr = 1;
							other.name = fullName;
							dbHelper.updateUser(other, other.id);
						} else {
							other = new User();
							other.userid = mobileNumber + "|" + fullName;
							other.phone = mobileNumber;
							other.name = fullName;
							other.frAddr = 1;
							dbHelper.insertUser(other);

						}
					}
					while (contactCursor.moveToNext()) {
						mobileNumber = contactCursor.getString(1).replace("-", "");
						fullName = contactCursor.getString(2);
						if (mobileNumber.isEmpty())
							continue;
						User other = dbHelper.getUserByPhone(mobileNumber);
						if (other != null) {
							other.frAddr = 1;
							other.name = fullName;
							dbHelper.updateUser(other, other.id);
						} else {
							other = new User();
							other.userid = mobileNumber + "|" + fullName;
							other.phone = mobileNumber;
							other.name = fullName;
							other.frAddr = 1;
							dbHelper.insertUser(other);

						}
					}
					dbHelper.setTransactionSuccessful();
					dbHelper.endTransaction();
				}
				contactCursor.close();
			}

		}, new Runnable() {

			@Override
			public void run() {
				setTitleWithCount();
				updateView();
				// last 0 starts the server check with no earlier refresh time.
				makeCheckUsersByPhoneReq(0, 0);

			}

		});
		refresh.execute();
	}


	@Override
	void updateView() {
		if (allUsers != null && allUsers.size() > 0) {
			allUsers.clear();
		}
		if (listUsers != null && listUsers.size() > 0) {
			listUsers.clear();
		}
		// Both fields point to the same fresh list, so a filter set earlier in FriendListAdapter
		// is dropped. The adapter rows are rebuilt in full, with no filter applied.
		listUsers = allUsers = dbHelper.queryUsersAsFriend();

		friendAdapter.clearAll();
		getFriendListView();
	}

	/**
	 * Flattens the groups into one list in which every non-null group adds a section row followed
	 * by its users.
	 */
	class TalkUserListAdapter extends BaseAdapter {
		String[] sections;

		public TalkUserListAdapter() {
			sections = getActivity().getResources().getStringArray(R.array.talk_user_friend_section);
		}

		@Override
		public int getCount() {

			// Example: groups [A with 2 users, null, B with 1 user] count as (2+1) + (1+1) = 5
			// rows.
			if (listUsers == null)
				return 0;

			int count = 0;
			for (ArrayList<User> o : listUsers) {
				if (o != null)
					count += o.size() + 1;
			}
			return count;
		}

		// each non-null group takes one section row followed by its users
		@Override
		public User getItem(int position) {

			// For the example above, position 4 passes A (4 - 3 = 1), skips null, and lands on B
			// with 1 < 2, which returns B.get(0). Section rows return null.
			for (ArrayList<User> o : listUsers) {
				if (o == null) {
					continue;
				}

				int s = o.size() + 1;
				if (position == 0)
					return null;
				if (position < s)
					return o.get(position - 1);

				position -= s;
			}

			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View ret = null;
			boolean bSection = false;

			// k counts null groups too, so sections[k] stays aligned with the group index and the
			// section titles.
			int k = 0;
			int i = position;
			for (ArrayList<User> o : listUsers) {
				if (o == null) {
					k++;
					continue;
				}
				int s = o.size() + 1;
				if (i == 0) {
					ret = getActivity().getLayoutInflater()
							.inflate(R.layout.talk_user_list_section,
									parent, false);
					ret.setOnClickListener(null);
					bSection = true;
					break;
				}
				if (i >= s) {
					i -= s;
					k++;
					continue;
				}
				ret = getActivity().getLayoutInflater()
						.inflate(R.layout.talk_user_list_item,
								parent, false);
				ret.setOnClickListener(FriendFragment.this);
				break;
			}
			if (ret == null) {
				ret = getActivity().getLayoutInflater().inflate(R.layout.talk_user_list_item, parent, false);
				ret.setOnClickListener(FriendFragment.this);
			}

			if (bSection) {
				TextView section = (TextView) ret
						.findViewById(R.id.section);

				String s = sections[k];
				// Only the last section title carries the friend count.
				if (k == sections.length - 1) {
					s += String.format(getString(R.string.talk_section_sub_title), userCount);
				}
				section.setText(s);
			} else {
				// getItem skips null groups exactly as this loop does, so position resolves to the
				// same user.
				User user = getItem(position);
				ret.setTag(user);

				ImageView photo = (ImageView) ret
						.findViewById(R.id.photo);
				TextView name = (TextView) ret.findViewById(R.id.name);
				TextView url = (TextView) ret.findViewById(R.id.url);
				TextView profile_text = (TextView) ret
						.findViewById(R.id.profile_text);
				ImageButton invite = (ImageButton) ret
						.findViewById(R.id.btn_invite);
				photo.setTag(user.userid);
				photo.setOnClickListener(FriendFragment.this);

				Utils.load(taskMap, photo, getActivity(), user.userid);
				invite.setVisibility(View.GONE);
				invite.setOnClickListener(FriendFragment.this);
				invite.setTag(user);
				String customNick = null;
				// The display name is the custom nick if one is set, otherwise the name, with the
				// nickname in brackets, e.g. Alpha(al).
				if (user.customNick != null && !user.customNick.isEmpty())
					customNick = user.customNick;
				else
					customNick = user.name;
				if (user.nickname != null && !user.nickname.isEmpty())
					customNick += "(" + user.nickname + ")";
				name.setText(customNick);
				url.setText("");

				if (user.invited == 0) {
					invite.setImageResource(R.drawable.button_friend_invite_no);
				}
				invite.setVisibility(View.VISIBLE);

				profile_text.setText(user.profileText);
			}

			return ret;
		}

		@Override
		public boolean isEnabled(int position) {
			for (ArrayList<User> o : listUsers) {
				if (o == null) {
					continue;
				}
				int s = o.size() + 1;
				if (position == 0)
					return false;
				if (position < s) {
					return true;
				}
				position -= s;
			}
			return false;
		}

		void filter(String text) {
			// Null groups are kept as placeholders, and groups with no match become null, so group
			// indexes still match the section titles.
			if (text == null || text.isEmpty()) {
				listUsers = allUsers;
			} else {
				ArrayList<ArrayList<User>> results = new ArrayList<ArrayList<User>>();
				for (ArrayList<User> o : allUsers) {
					if (o == null) {
						results.add(null);
						continue;
					}
					ArrayList<User> recents = new ArrayList<User>();
					for (User u : o) {
						String name = (u.customNick != null && !u.customNick.isEmpty()) ? u.customNick : u.name;
						// The match is a case-sensitive substring test on the display name, phone
						// or site id; any one hit keeps the user.
						if (name.indexOf(text) < 0
								&& (u.phone == null || u.phone.indexOf(text) < 0)
								&& (u.siteid == null || u.siteid.indexOf(text) < 0)) {
							continue;
						}
						recents.add(u);
					}
					if (recents.size() == 0) {
						results.add(null);
						continue;
					}
					results.add(recents);
				}
				listUsers = results;
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Adds one FriendListAdapter row per user in group order with no section rows, so adapter
	 * positions index users directly.
	 */
	void getFriendListView() {
		for (ArrayList<User> o : listUsers) {
			if (o == null)
				continue;
			for (int i = 0; i < o.size(); i++) {
				User u = o.get(i);

				String fname = Utils.getPathName(getActivity(), u.userid);
				String name = u.getName();
				String infoUrl = u.getURL();
				friendAdapter.addItem(name, infoUrl,
						u.invited, u.phone,
						u.profileText, u.id, u.userid, fname, u.profilePhoto, u.type);
			}
		}
	}

	/**
	 * Cached row views; userid is reset on every bind, so onClick finds the user of the reused
	 * row.
	 */
	private class ViewHolder {
		public ImageView photo;
		public TextView name;
		public TextView url;
		public TextView profileText;
		public ImageButton invite;
		public String userid;
	}

	/**
	 * Row data for FriendListAdapter. req is rebuilt on each bind and later sent by updateItem.
	 */
	public static class ListData {
		public Drawable photo;
		public int invited;
		public String name;
		public String url;
		public String phone;
		public String profileText;
		public String photoPath;
		public String profilePhoto;
		public long id;
		public String userid;
		public int type;

		Client.ReqGetUserPhoto req = null;
		Client.ReqGetUserInfo reqInfo = null;

		/**
		 * Sorts rows by name with the default-locale collator.
		 */
		public final static Comparator<ListData> ALPHA_COMPARATOR = new Comparator<ListData>() {
			private final Collator sCollator = Collator.getInstance();

			@Override
			public int compare(ListData object1, ListData object2) {
				return sCollator.compare(object1.name, object2.name);
			}
		};
	}

	class FriendListAdapter extends BaseAdapter {
		private Context mContext = null;
		private ArrayList<ListData> mListData = new ArrayList<ListData>();

		public FriendListAdapter(Context mContext) {
			super();
			this.mContext = mContext;
		}

		public void addItem(String name, String url, int invited, String phone,
		                    String profile_text, long id, String userid, String photoPath, String profile_photo, int type) {
			ListData addInfo = null;
			addInfo = new ListData();
			addInfo.name = name;
			addInfo.url = url;
			addInfo.phone = phone;

			addInfo.invited = invited;
			addInfo.profileText = profile_text;
			addInfo.id = id;
			addInfo.userid = userid;
			addInfo.photoPath = photoPath;
			addInfo.profilePhoto = profile_photo;
			addInfo.type = type;

			mListData.add(addInfo);
		}

		public void remove(int position) {
			mListData.remove(position);
			dataChange();
		}


		public void clearAll() {
			mListData.clear();
			dataChange();
		}

		public void sort() {
			Collections.sort(mListData, ListData.ALPHA_COMPARATOR);
			dataChange();
		}

		public void dataChange() {
			friendAdapter.notifyDataSetChanged();
		}

		/**
		 * Rows not yet bound have no req, so nothing is sent for them.
		 */
		public void updateItem(int position) {
			// A photo request is only sent for rows whose type is non-zero. getView makes the
			// photo request; reqInfo stays null, as no reply of it is handled here.
			if (mListData.get(position).req != null && mListData.get(position).type != TalkDatabaseHelper.USER_TYPE_NONE) {
				startSubmitParallelWithoutProgress(mListData.get(position).req);
			}
			if (mListData.get(position).reqInfo != null) {
				startSubmitParallelWithoutProgress(mListData.get(position).reqInfo);
			}
		}

		/**
		 * position is the row index parsed from the photo request's obj in onSubmit.
		 */
		public void updatePhoto(int position, String file, String profilePhoto) {
			mListData.get(position).photoPath = file;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;

				// New views get a ViewHolder stored as their tag; reused views take the holder
				// back instead of looking up the child views again.
				if (convertView == null) {
					holder = new ViewHolder();

					LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					Log.e(TAG, "getView");
					convertView = inflater.inflate(R.layout.talk_user_list_item, null);
					holder.photo = (ImageView) convertView.findViewById(R.id.photo);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.url = (TextView) convertView.findViewById(R.id.url);
					holder.profileText = (TextView) convertView.findViewById(R.id.profile_text);
					holder.invite = (ImageButton) convertView.findViewById(R.id.btn_invite);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				ListData mData = mListData.get(position);
				holder.userid = mData.userid;
				holder.photo.setTag(mData.userid);
				holder.photo.setOnClickListener(FriendFragment.this);

				convertView.setOnClickListener(FriendFragment.this);

				boolean isExist = false;
				try {
					// A saved photo file is loaded through the shared taskMap; otherwise the
					// default image is shown until a photo arrives.
					isExist = Utils.existFile(mData.photoPath);
					if (isExist == true) {
						Utils.addImageLoaderTaskAndExec(taskMap, mData.photoPath, new ImageLoaderTask(mData.photoPath, holder.photo));
					} else {
						holder.photo.setImageResource(R.drawable.user_profile_default);
					}
				} catch (Exception e) {
				}
				mData.req = new Client.ReqGetUserPhoto();
				mData.req.userid = mData.userid;
				// The request carries the known profile photo name only when the local file
				// exists, otherwise an empty path.
				mData.req.path = isExist && mData.profilePhoto != null ? mData.profilePhoto : "";
				// The position goes out with the request so onSubmit can update this row.
				mData.req.obj = "" + position;
				holder.name.setText(mData.name);

				holder.url.setText(mData.url);
				holder.profileText.setText(mData.profileText);
				holder.invite.setVisibility(View.GONE);
				holder.invite.setOnClickListener(FriendFragment.this);
				// The invite button's tag holds the phone number.
				holder.invite.setTag(mData.phone);

				if (mData.invited == 0) {
					holder.invite.setImageResource(R.drawable.button_friend_invite_no);
				} else {
					holder.invite.setImageResource(R.drawable.ic_talk_invited);
				}
				holder.invite.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
			return convertView;
		}

		void filter(String text) {
			// An empty query restores the full list and rebuilds every row with the same display
			// name rule as TalkUserListAdapter.
			if (text == null || text.isEmpty()) {
				listUsers = allUsers;
				mListData.clear();
				for (ArrayList<User> o : listUsers) {
					if (o == null)
						continue;
					for (int i = 0; i < o.size(); i++) {
						User u = o.get(i);

						String fname = Utils.getPathName(getActivity(), u.userid);
						String customNick = null;
						if (u.customNick != null && !u.customNick.isEmpty())
							customNick = u.customNick;
						else
							customNick = u.name;
						if (u.nickname != null && !u.nickname.isEmpty())
							customNick += "(" + u.nickname + ")";
						ListData addInfo = null;
						addInfo = new ListData();
						addInfo.name = customNick;
						addInfo.url = u.getURL();
						addInfo.profileText = u.profileText;
						addInfo.invited = u.invited;
						addInfo.phone = u.phone;
						addInfo.id = u.id;
						addInfo.userid = u.userid;
						addInfo.photoPath = fname;
						addInfo.profilePhoto = u.profilePhoto;
						addInfo.type = u.type;

						mListData.add(addInfo);
					}
				}
			} else {
				// A non-empty query keeps users whose display name, phone or site id contains the
				// text, using the same test as TalkUserListAdapter.filter.
				mListData.clear();
				for (ArrayList<User> o : listUsers) {
					if (o == null)
						continue;
					for (int i = 0; i < o.size(); i++) {
						User u = o.get(i);
						String name = (u.customNick != null && !u.customNick.isEmpty()) ? u.customNick : u.name;
						if (name.indexOf(text) < 0
								&& (u.phone == null || u.phone.indexOf(text) < 0)
								&& (u.siteid == null || u.siteid.indexOf(text) < 0)) {
							continue;
						}
						String fname = Utils.getPathName(getActivity(), u.userid);
						String customNick = null;
						if (u.customNick != null && !u.customNick.isEmpty())
							customNick = u.customNick;
						else
							customNick = u.name;
						if (u.nickname != null && !u.nickname.isEmpty())
							customNick += "(" + u.nickname + ")";
						ListData addInfo = null;
						addInfo = new ListData();
						addInfo.name = customNick;
						addInfo.url = u.getURL();
						addInfo.profileText = u.profileText;
						addInfo.invited = u.invited;
						addInfo.phone = u.phone;
						addInfo.id = u.id;
						addInfo.userid = u.userid;
						addInfo.photoPath = fname;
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
