/*
 * Picks users for a talk, either to start a new one or to add members to the existing thread given
 * by the threadId extra. onCreate loads every user grouped into sections and removes anyone
 * already in the thread. It shows the rest through TalkUserListAdapter, whose flat positions put a
 * header row before each non-empty group. Row clicks toggle a checkbox and keep selectedUserids in
 * step, with new picks plus current members held under MAX_SELECT_USERS. The search box swaps
 * listUsers for a filtered copy. OK either hands the picks back to the caller for a group thread
 * or opens TalkActivity with the chosen users.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quariren.lib.ImageLoaderTask;

import java.util.ArrayList;
import java.util.HashMap;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.SearchHelper;
import so1.sp.smartportal13.Utils;

public class ChatSelectUserActivity extends Activity implements View.OnClickListener {

    private final static String TAG = "ChatSelectUserActivity";

    /**
     * The cap counts both the current thread members and the new picks.
     */
    public final static int MAX_SELECT_USERS = 100;

    ListView userList;
    TalkUserListAdapter userAdapter;
    /**
     * Passed to Utils.load for every row photo, so it is shared across all rows.
     */
    HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();
    TalkDatabaseHelper dbHelper;

    // Stays empty when no existing thread is given
    ArrayList<TalkDatabaseHelper.User> threadUsers = new ArrayList<TalkDatabaseHelper.User>();

    /**
     * Userids of the checked users, in pick order. Each row's checkbox tag holds the userid that
     * links it to this list.
     */
    ArrayList<String> selectedUserids;
    
    /**
     * allUsers holds the database groups, and a group may be null or empty. listUsers is what the
     * adapter shows: either allUsers itself or a filtered copy.
     */
    ArrayList<ArrayList<TalkDatabaseHelper.User>> allUsers, listUsers;

    TextView titleView;

    /**
     * -1 means no existing thread. onClick also resets it to -1 when a one-to-one thread grows
     * into a new talk.
     */
    long threadId;
    SearchHelper searchHelper;
    TalkDatabaseHelper.Thread curThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_chat_select_user);
        titleView = (TextView)findViewById(R.id.str_id);

        findViewById(R.id.str_id).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);


        userList = (ListView)findViewById(R.id.talk_user_list);
        userAdapter = new TalkUserListAdapter();
        userList.setAdapter(userAdapter);


        EditText editSearch = (EditText)findViewById(R.id.input_search);
        editSearch.setHint(R.string.search_users);
        searchHelper = new SearchHelper(editSearch, (ImageButton)findViewById(R.id.search_clear_btn));
        searchHelper.setOnAfterTextChangedListener(new SearchHelper.OnAfterTextChangedListener() {
            @Override
            public void onAfterTextChanged(Editable text) {
                userAdapter.filter(text.toString());
            }
		});

        selectedUserids = new ArrayList<String>();

        dbHelper = TalkDatabaseHelper.getInstance(this);
        allUsers = dbHelper.queryAllUsers();
        threadId = getIntent().getLongExtra("threadId", -1);
        if( threadId!=-1 ) {
            // The -1 argument is passed through to the helper unchanged.
            threadUsers = dbHelper.getUsersByThreadId(threadId, -1);
            curThread = dbHelper.getThreadById(threadId);
            // Users already in the thread are not offered again
            for( TalkDatabaseHelper.User threadUser : threadUsers ) {
                for( ArrayList<TalkDatabaseHelper.User> users : allUsers ) {
                    if( users==null )
                        continue;
                    for( int i=0; i<users.size(); i++ ) {
                        TalkDatabaseHelper.User user = users.get(i);
                        if( threadUser.userid.equals(user.userid) ) {
                            // Removing by object and then stepping i back keeps the loop from
                            // skipping the element that shifts into index i.
                            users.remove(user);
                            --i;
                        }
                    }
                }
            }
        }
        
		// The title starts at zero selected, with a limit already reduced by the current member
		// count.
		titleView.setText(getColoredTitle(0));
        
        // listUsers is the same object as allUsers, so the removals above appear in the list.
        listUsers = allUsers;
        userAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ) {
        case R.id.str_id:
            finish();
            break;
        case R.id.btn_ok:
            Intent intent = new Intent(this, TalkActivity.class);
            // Copies every incoming extra first. users, threadId and clientThreadId are then
            // overwritten below.
            intent.putExtras(getIntent());
            long clientThreadId = -1;
            if( threadId!=-1 ) {
                ArrayList<TalkDatabaseHelper.User> users = dbHelper.queryUsersByUserids(selectedUserids);
                // For a group thread, the picked users go back to the caller through setResult(1),
                // and no new activity starts.
                if( curThread.isGroup==1 ) {
                    intent.putExtra("users", users);
                    setResult(1, intent);
                    finish();
                    return;
                } else {
                    // Adding users to a one-to-one thread opens a talk holding the old members
                    // plus the picks, so no existing thread id is passed on.
                    threadId = -1;
                    users.addAll(threadUsers);
                    intent.putExtra("users", users);
                }
            } else {
                String userid = AbSetting.getUserId(ChatSelectUserActivity.this);
                // With exactly one pick, the thread ids stored for that user are looked up and
                // passed on. Otherwise both stay -1.
                if( selectedUserids.size()==1 ) {
                    threadId = dbHelper.queryThreadIdByUserid(selectedUserids.get(0));
                    clientThreadId = dbHelper.queryClientThreadIdByUserid(selectedUserids.get(0));
                }
                // The current user's own id joins the list, so the new talk includes them.
                selectedUserids.add(userid);
                intent.putExtra("users", dbHelper.queryUsersByUserids(selectedUserids));
            }
            intent.putExtra("threadId", threadId);
            intent.putExtra("clientThreadId", clientThreadId);
            // CLEAR_TOP means an existing TalkActivity in the task is brought forward, not stacked
            // again.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            break;
        case R.id.list_item:
            // Only item rows get this activity as click listener, so v is always an item row here.
            CheckBox chk = (CheckBox)v.findViewById(R.id.chk);
            if( chk.isChecked() ) {
                chk.setChecked(false);
                // The cast selects remove(Object) rather than remove(int index).
                selectedUserids.remove((String)chk.getTag());
                if( selectedUserids.size()==0 )
                	findViewById(R.id.btn_ok).setEnabled(false);
            } else {
            	// The test runs before adding, so a pick that would pass MAX_SELECT_USERS is
            	// refused. OK is enabled while any user is selected.
            	if( selectedUserids.size()+threadUsers.size()>=MAX_SELECT_USERS ) {
                    // E.g. with 3 members and 97 picks, 97+3 >= 100 refuses the 98th pick and
                    // leaves the row unchecked.
                    Utils.alert(this, R.string.chat_select_title, R.string.chat_sel_limit);
            	} else {
                    chk.setChecked(true);
                    selectedUserids.add((String)chk.getTag());
            	}
            	findViewById(R.id.btn_ok).setEnabled(selectedUserids.size() > 0);
            }

            titleView.setText(getColoredTitle(selectedUserids.size()));
            break;
        }
    }

    /**
     * Shows cnt selected against the room left, MAX_SELECT_USERS minus current members, e.g. 100-3
     * = 97.
     */
    Spanned getColoredTitle(int cnt) {
	    return Utils.getColoredTitle(this, R.string.chat_select_title, R.color.color_6,
	                R.string.talk_sub_title, R.color.talk_cnt_color, cnt, MAX_SELECT_USERS-threadUsers.size());
	}

    class TalkUserListAdapter extends BaseAdapter {

        /**
         * Labels are indexed by each group's place in the full group list, including places of
         * empty or null groups.
         */
        String[] sections;

        public TalkUserListAdapter() {
            sections = getResources().getStringArray(R.array.talk_user_chat_sel_user_section);
        }

        @Override
        public int getCount() {
            return getCount(listUsers);
        }

        // Each non-empty group adds one section header row
        int getCount(ArrayList<ArrayList<TalkDatabaseHelper.User>> userList) {
            if( userList==null )
                return 0;
            // E.g. groups of 2 and 3 users with an empty group between give 3+0+4 = 7 rows.
            int cnt = 0;
            for( ArrayList<TalkDatabaseHelper.User> users : userList ) {
            	if( users!=null && users.size()>0 )
            		cnt += users.size()+1;
            }
            return cnt;
        }

        @Override
        public TalkDatabaseHelper.User getItem(int position) {
            // Walks the non-empty groups, subtracting each one's row count. Offset 0 inside a
            // group is its header and yields null. E.g. with groups [2,3], position 3 is the
            // second header and position 4 its first user.
            for( ArrayList<TalkDatabaseHelper.User> users : listUsers ) {
            	if( users==null || users.size()==0 )
            		continue;
                int sz = users.size()+1;
                if( position==0 )
                    return null;
                if( position<sz )
                    return users.get(position-1);
                position -= sz;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used; every row reports 0.
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Same walk as getItem: header rows are disabled, user rows enabled, and positions
            // past the end disabled.
            for( ArrayList<TalkDatabaseHelper.User> users : listUsers ) {
            	if( users==null || users.size()==0 )
                    continue;
                int sz = users.size()+1;
                if( position==0 )
                    return false;
                if( position<sz )
                    return true;
                position -= sz;
            }
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // After the loop, pos is the offset inside the matching group. secPos is that group's
            // index, counting skipped groups so it lines up with sections.
            int cnt = 0, pos = position, secPos = 0;
            boolean sec = false;
            for( ArrayList<TalkDatabaseHelper.User> users : listUsers ) {
            	if( users==null || users.size()==0 ) {
            		++secPos;
                    continue;
            	}
                cnt = users.size()+1;
                if( pos==0 ) {
                    sec = true;
                    break;
                }
                if( pos<cnt )
                    break;
                pos -= cnt;
                ++secPos;
            }
            if( sec ) {
                // convertView is ignored and a new row is inflated each call, so a header view is
                // never reused as an item row, or the reverse.
                convertView = getLayoutInflater().inflate(R.layout.talk_user_list_section, parent, false);
                convertView.setOnClickListener(null);
            } else {
                convertView = getLayoutInflater().inflate(R.layout.talk_user_list_item, parent, false);
                convertView.setOnClickListener(ChatSelectUserActivity.this);
            }

            if( sec ) {
                TextView section = (TextView)convertView.findViewById(R.id.section);
                section.setText(sections[secPos]);
            } else {
                // Passes the original position, since getItem repeats the group walk on its own.
                TalkDatabaseHelper.User user = getItem(position);
                convertView.setTag(user);
                ImageView img = (ImageView)convertView.findViewById(R.id.photo);
                TextView name = (TextView)convertView.findViewById(R.id.name);
                TextView url = (TextView)convertView.findViewById(R.id.url);
                CheckBox chk = (CheckBox)convertView.findViewById(R.id.chk);
                // onClick reads this tag to add the userid to or remove it from selectedUserids.
                chk.setTag(user.userid);
                chk.setVisibility(View.VISIBLE);
                // The checked state is rebuilt from selectedUserids, so picks survive scrolling
                // and filtering.
                chk.setChecked(selectedUserids.contains(user.userid));
                Utils.load(taskMap, img, getApplicationContext(), user.userid);
                name.setText(user.getName());
                url.setText(user.getURL());
            }

            return convertView;
        }

        void filter(String keyword) {
            if( keyword==null || keyword.isEmpty() ) {
                // An empty keyword restores the full grouped list.
                listUsers = allUsers;
                notifyDataSetChanged();
                return;
            }
            ArrayList<ArrayList<TalkDatabaseHelper.User>> filtered = new ArrayList<ArrayList<TalkDatabaseHelper.User>>();
            for( ArrayList<TalkDatabaseHelper.User> users : allUsers ) {
            	if( users==null ) {
            		// Null placeholders keep each filtered group at its index in allUsers, so
            		// section labels still match.
            		filtered.add(null);
            		continue;
            	}
                ArrayList<TalkDatabaseHelper.User> list = new ArrayList<TalkDatabaseHelper.User>();
                for( TalkDatabaseHelper.User user : users ) {
                    // A case-sensitive substring match on name, phone or siteid. A null phone or
                    // siteid is skipped.
                    if( user.getName().contains(keyword) || user.phone!=null && user.phone.contains(keyword) ||
                        user.siteid!=null && user.siteid.contains(keyword) )
                        list.add(user);
                }
                // A group with no matches becomes null, and the adapter then shows no header for
                // it.
                if( list.size()==0 )
                	filtered.add(null);
                else
                	filtered.add(list);
            }
            listUsers = filtered;
            notifyDataSetChanged();
        }
    }
}
