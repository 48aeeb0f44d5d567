/*
 * Lets the user pick one or more people to share with from a sectioned, searchable list. Users
 * come from TalkDatabaseHelper as groups; the adapter flattens them into rows where each non-empty
 * group contributes a header followed by its users. The search box swaps listUsers for a filtered
 * copy of allUsers. Row taps toggle checkboxes and maintain selectedUserids, which drives the OK
 * item and the title's count. OK starts TalkActivity with the chosen users plus the current user,
 * reuses existing thread ids only when exactly one person was picked, and finishes the host
 * activity.
 */
package so1.sp.smartportal13.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import so1.sp.smartportal13.talk.ChatSelectUserActivity;
import so1.sp.smartportal13.talk.TalkActivity;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;

/**
 * 사용자 선택을 위한 화면.
 */
public class ShareSelectUserFragment extends Fragment implements View.OnClickListener {

    TalkDatabaseHelper dbHelper;
    TalkUserListAdapter userAdapter;
    ListView userList;

    SearchHelper searchHelper;
    /**
     * Grouped users as returned by queryAllUsers; listUsers is either this same object or a
     * filtered copy built by filter, with null for groups that have no match.
     */
    ArrayList<ArrayList<TalkDatabaseHelper.User>> allUsers;
    ArrayList<ArrayList<TalkDatabaseHelper.User>> listUsers;

    /**
     * Ids of the checked users, in the order they were checked; as a fragment field it outlives
     * rebuilt views, and the adapter re-checks rows from it.
     */
    ArrayList<String> selectedUserids = new ArrayList<String>();
    MenuItem okMenuItem;

    HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = TalkDatabaseHelper.getInstance(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.clearImageLoaderTask(taskMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_talk_user, container, false);

        // Empties the lists from a previous view before they are replaced by a fresh query below.
        if(allUsers != null)
            allUsers.clear();
        if(listUsers != null)
            listUsers.clear();

        userList = (ListView) rootView.findViewById(R.id.talk_user_list);
        userAdapter = new TalkUserListAdapter();
        userList.setAdapter(userAdapter);

        EditText srchText = (EditText) rootView.findViewById(R.id.input_search);
        srchText.setHint(R.string.search_users);
        ImageButton btnClr = (ImageButton) rootView.findViewById(R.id.search_clear_btn);
        searchHelper = new SearchHelper(srchText, btnClr);
        searchHelper.setOnAfterTextChangedListener(new SearchHelper.OnAfterTextChangedListener() {
            @Override
            public void onAfterTextChanged(Editable text) {
                userAdapter.filter(text.toString());
            }
        });
        // Both fields start out pointing at the same grouped list, which is the unfiltered state
        // that filter returns to on empty text.
        listUsers = allUsers = dbHelper.queryAllUsers();
        userAdapter.notifyDataSetChanged();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subtitle shows how many users are selected.
        Utils.setActionBarTitle(getActivity(), R.string.chat_select_title, R.string.talk_sub_title, selectedUserids.size());
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.option_menu_share, menu);
        okMenuItem = menu.findItem(R.id.ok);
        // Rebuilt menus derive the OK state from the current selection.
        if(selectedUserids.size() > 0)
            okMenuItem.setEnabled(true);
        else
            okMenuItem.setEnabled(false);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item ){
        switch(item.getItemId()){
            case R.id.ok:
                Intent intent = new Intent(getActivity(), TalkActivity.class);
                intent.putExtras(getActivity().getIntent());

                String userid = AbSetting.getUserId(getActivity());
                long threadId = -1;
                long clientThreadId = -1;
                // Existing thread ids are looked up only for a one-to-one chat; with several users
                // both stay -1.
                if(selectedUserids.size() == 1) {
                    threadId = dbHelper.queryThreadIdByUserid(selectedUserids.get(0));
                    clientThreadId = dbHelper.queryClientThreadIdByUserid(selectedUserids.get(0));
                }
                // The current user's id is appended, so the users extra holds the chosen people
                // plus the current user; selectedUserids keeps this extra id afterwards.
                selectedUserids.add(userid);
                ArrayList<TalkDatabaseHelper.User> users = dbHelper.queryUsersByUserids(selectedUserids);

                intent.putExtra("users", users);
                intent.putExtra("threadId", threadId);
                intent.putExtra("clientThreadId", clientThreadId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.list_item) {
            CheckBox chk = (CheckBox) v.findViewById(R.id.chk);
            // The checkbox tag holds the row's user id, set in getView, so it identifies which id
            // to remove or add.
            if (chk.isChecked()) {
                chk.setChecked(false);
                selectedUserids.remove((String)chk.getTag());
                if(selectedUserids.size() == 0)
                    okMenuItem.setEnabled(false);
            } else {
                // At the limit an alert is shown and the box stays unchecked; OK is enabled after
                // either branch.
                if (selectedUserids.size() == ChatSelectUserActivity.MAX_SELECT_USERS) {
                    Utils.alert(getActivity(), R.string.chat_select_title, R.string.chat_sel_limit);
                } else {
                    chk.setChecked(true);
                    selectedUserids.add((String) chk.getTag());
                }
                okMenuItem.setEnabled(true);
            }

            Utils.setActionBarTitle(getActivity(), R.string.chat_select_title, R.string.talk_sub_title, selectedUserids.size());
        }
    }


    class TalkUserListAdapter extends BaseAdapter {

        /**
         * Section titles, indexed by a group's position in listUsers; read when the adapter is
         * created in onCreateView.
         */
        String[] sections = getResources().getStringArray(R.array.talk_user_chat_sel_user_section);

        @Override
        public int getCount() {
            return getCount(listUsers);
        }

        /**
         * Each non-empty group counts as its size plus one header row; null and empty groups add
         * nothing. For groups of sizes 2, null and 3 this gives 3 + 0 + 4 = 7 rows.
         */
        int getCount(ArrayList<ArrayList<TalkDatabaseHelper.User>> list) {
            if (list == null) {
                return 0;
            }

            int count = 0;
            for (ArrayList<TalkDatabaseHelper.User> l : list) {
                if (l != null && l.size() > 0) {
                    count += l.size() + 1;
                }
            }

            return count;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Walks the groups, subtracting each group's row count until the position falls inside
         * one; position 0 of a group is its header and yields null. With sizes 2, null and 3,
         * position 4 passes the first group (3 rows, leaving 1), skips the null one, and returns
         * the first user of the third.
         */
        @Override
        public TalkDatabaseHelper.User getItem(int i) {
            for (ArrayList<TalkDatabaseHelper.User> l : listUsers) {
                if (l == null || l.size() == 0) continue;

                int cnt = l.size() + 1;
                if (i == 0) return null; // section
                if (i < cnt) return l.get(i - 1);
                i -= cnt;
            }

            return null;
        }

        @Override
        public View getView(int i, View rowView, ViewGroup viewGroup) {
            // rows are always inflated fresh, the recycled view is not reused
            rowView = null;
            // Same walk as getItem, but idx keeps counting skipped null or empty groups, so it is
            // the group's index in listUsers and picks the matching sections entry.
            int idxRemain = i;
            boolean isHeader = false;
            int idx;
            for (idx = 0;; idx++) {
                if (idx >= listUsers.size()) break;
                ArrayList<TalkDatabaseHelper.User> list = listUsers.get(idx);

                if (list == null || list.size() == 0) continue;

                int cnt = list.size() + 1;
                if (idxRemain == 0) {
                    rowView = getActivity().getLayoutInflater().inflate(R.layout.talk_user_list_section, viewGroup, false);
                    rowView.setOnClickListener(null);
                    isHeader = true;
                    break;
                }
                if (idxRemain < cnt) {
                    rowView = getActivity().getLayoutInflater().inflate(R.layout.talk_user_list_item, viewGroup, false);
                    rowView.setOnClickListener(ShareSelectUserFragment.this);
                    break;
                }
                idxRemain -= cnt;
            }

            // A position past every group falls back to a plain user row.
            if (rowView == null) {
                rowView = getActivity().getLayoutInflater().inflate(R.layout.talk_user_list_item, viewGroup, false);
                rowView.setOnClickListener(ShareSelectUserFragment.this);
            }
            if (isHeader) {
                TextView headerName = (TextView) rowView.findViewById(R.id.section);
                headerName.setText(sections[idx]);
                return rowView;
            }

            TalkDatabaseHelper.User user = getItem(i);
            rowView.setTag(user);

            ImageView icon = (ImageView) rowView.findViewById(R.id.photo);
            TextView name = (TextView) rowView.findViewById(R.id.name);
            TextView url = (TextView) rowView.findViewById(R.id.url);
            CheckBox chkBox = (CheckBox) rowView.findViewById(R.id.chk);

            chkBox.setTag(user.userid);
            chkBox.setVisibility(View.VISIBLE);
            // Check state comes from selectedUserids rather than the view, so it survives
            // scrolling, filtering and fresh inflation.
            chkBox.setChecked(selectedUserids.contains(user.userid));

            Utils.load(taskMap, icon, getActivity(), user.userid);
            name.setText(user.getName());
            url.setText(user.getURL());

            return rowView;
        }

        /**
         * Mirrors getItem's walk: header rows and positions beyond the groups are disabled, so
         * only user rows can be tapped.
         */
        @Override
        public boolean isEnabled(int i) {
            for (ArrayList<TalkDatabaseHelper.User> l : listUsers) {
                if (l == null || l.size() == 0) continue;

                int cnt = l.size() + 1;
                if (i == 0) return false; // header cell
                if (i < cnt) return true;
                i -= cnt;
            }

            return false;
        }
        void filter (final String txt) {
            // Null or empty text shows the unfiltered groups again.
            if (txt == null || txt.isEmpty()) {
                listUsers = allUsers;
            }
            else {
                ArrayList<ArrayList<TalkDatabaseHelper.User>> newListUsers = new ArrayList<ArrayList<TalkDatabaseHelper.User>>();
                for (ArrayList<TalkDatabaseHelper.User> list : allUsers) {
                    if (list == null) {
                        // Groups that are null or end up with no match stay in place as null,
                        // keeping every later group at the same index so the section titles still
                        // line up.
                        newListUsers.add(null);
                        continue;
                    }

                    ArrayList<TalkDatabaseHelper.User> newList = new ArrayList<TalkDatabaseHelper.User>();
                    for (TalkDatabaseHelper.User user : list) {
                        // Match is case-sensitive substring on name, phone or siteid; a user
                        // may have no phone or siteid.
                        if (user.getName().contains(txt) ||
                                (user.phone != null && user.phone.contains(txt)) ||
                                (user.siteid != null && user.siteid.contains(txt)))
                        {
                            newList.add(user);
                        }
                    }

                    if (newList.size() == 0) {
                        newListUsers.add(null);
                        continue;
                    }

                    newListUsers.add(newList);
                }

                listUsers = newListUsers;
            }

            notifyDataSetChanged();
        }
    }
}
