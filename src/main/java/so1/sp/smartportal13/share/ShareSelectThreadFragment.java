/*
 * Lets the user pick one existing chat thread to share into, from threads read out of
 * TalkDatabaseHelper for the current user and shown with a radio button per row. selectIdx is the
 * single selection shared by the row click handler, the adapter, which redraws radio state from
 * it, and the options menu, whose OK item stays disabled until a row is picked. OK starts
 * TalkActivity with the incoming intent's extras plus the chosen thread's ids and finishes the
 * host activity.
 */
package so1.sp.smartportal13.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quariren.lib.ImageLoaderTask;

import java.util.ArrayList;
import java.util.HashMap;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkActivity;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;

public class ShareSelectThreadFragment extends Fragment implements View.OnClickListener {
    TalkDatabaseHelper dbHelper;
    ListView threadList;
    ThreadListAdapter threadAdapter;
    ArrayList<TalkDatabaseHelper.Thread> threads;
    String sender;
    /**
     * Image loader tasks started by Utils.load for row icons; onDestroy hands this map to
     * Utils.clearImageLoaderTask.
     */
    HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();
    MenuItem okMenuItem;
    /**
     * Adapter position of the chosen thread, or -1 when none is chosen yet.
     */
    int selectIdx = -1;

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
        View rootView = inflater.inflate(R.layout.fragment_threads, container, false);

        sender = AbSetting.getUserId(getActivity());
        dbHelper = TalkDatabaseHelper.getInstance(getActivity());
        // Threads are queried each time the view is built, keyed by the current user id.
        threads = dbHelper.queryThreadsWithoutAdmin(sender);

        threadAdapter = new ThreadListAdapter();
        threadList = (ListView) rootView.findViewById(R.id.thread_list);
        threadList.setAdapter(threadAdapter);
        threadList.setSelector(android.R.color.transparent);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.setActionBarTitle(getActivity(), R.string.chat_select_title, -1, 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d("SmartPortal", "ShareSelectThreadFragment, onCreateOptionsMenu");
        // The menu is cleared and inflated again whenever it is rebuilt, so the OK state is
        // derived from selectIdx rather than kept.
        menu.clear();
        inflater.inflate(R.menu.option_menu_share, menu);
        okMenuItem = menu.findItem(R.id.ok);
        if(selectIdx != -1)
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

                // Reachable only with OK enabled, which happens once a row has set selectIdx.
                TalkDatabaseHelper.Thread thread = threads.get(selectIdx);
                intent.putExtra("clientThreadId", thread.clientId);
                intent.putExtra("threadId", thread.id);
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
            if(selectIdx != -1) {
                // getChildAt counts visible children, so the position is taken relative to the
                // first visible row; a row scrolled out is re-synced from selectIdx by getView.
                View oldRow = threadList.getChildAt(selectIdx - threadList.getFirstVisiblePosition());
                if(oldRow != null) {
                    oldRow.findViewById(R.id.btn_rdo).setSelected(false);
                }
            }
            v.findViewById(R.id.btn_rdo).setSelected(true);
            // The tag is the adapter position written by getView, so a recycled row still reports
            // the thread it currently shows.
            selectIdx = (Integer) v.getTag();
            okMenuItem.setEnabled(true);
        }
    }

    class ThreadListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return threads == null ? 0 : threads.size();
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public TalkDatabaseHelper.Thread getItem(int i) {
            return threads.get(i);
        }

        @Override
        public View getView(int i, View rowView, ViewGroup viewGroup) {
            // Recycled rows keep their click listener; only new rows need it.
            if (rowView == null) {
                rowView = getActivity().getLayoutInflater().inflate(R.layout.thread_list_item, viewGroup, false);
                rowView.setOnClickListener(ShareSelectThreadFragment.this);
            }

            TalkDatabaseHelper.Thread t = getItem(i);

            rowView.setTag(i);
            ImageView icon = (ImageView) rowView.findViewById(R.id.photo);
            TextView name = (TextView) rowView.findViewById(R.id.name);
            TextView lastMsg = (TextView) rowView.findViewById(R.id.msg);
            TextView count = (TextView) rowView.findViewById(R.id.join_cnt);

            RadioButton rdBtn = (RadioButton)rowView.findViewById(R.id.btn_rdo);

            // Tries the thread's users in order, skipping the current user, until Utils.load
            // reports a load. With users [me, A, B], A is tried first and B only if A's load
            // returns false.
            boolean tryToLoadIcon = false;
            for (int idx = 0; idx < t.users.size() && !tryToLoadIcon; idx++) {
                TalkDatabaseHelper.User user = t.users.get(idx);

                if (user.userid.equals(sender)) continue;

                icon.setTag(user.userid);
                tryToLoadIcon = Utils.load(taskMap, icon, getActivity(), user.userid);
            }
            count.setVisibility(View.GONE);
            // Only group threads show a member count, which is the size of the whole users list;
            // the GONE above resets recycled rows.
            if (t.isGroup == 1) {
                count.setVisibility(View.VISIBLE);
                count.setText(t.users.size() + "");
            }
            name.setText(t.names);
            lastMsg.setText(t.last);

            // Hides the adding info view and shows the radio button used for selection here.
            rowView.findViewById(R.id.adding_info).setVisibility(View.GONE);
            rdBtn.setVisibility(View.VISIBLE);
            // Set in both directions because a recycled row may still carry another position's
            // selection.
            if(i == selectIdx) {
                rdBtn.setSelected(true);
            } else {
                rdBtn.setSelected(false);
            }
            return rowView;
        }

    }
}
