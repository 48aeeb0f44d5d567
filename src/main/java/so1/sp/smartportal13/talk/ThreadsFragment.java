/*
 * Shows the user's chat threads from the local talk database, lets the user search them by member
 * name, and opens, mutes or leaves a thread on tap or long press. updateView reloads from the
 * database into both allThreads (the full set) and listThreads (what the adapter shows), and
 * filter swaps listThreads between the two. Server requests are sent through the inherited
 * startSubmit variants, and their replies come back to onSubmit, which picks a branch by response
 * type to update the database, the rows or the ad button. A threadCnt counter tracks pending
 * join-user requests so the progress indicator is hidden and the view refreshed once the last one
 * answers. A chain of ReqGetUserInfo requests walks the users field one index at a time before the
 * optional join-user check starts.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quariren.lib.ImageLoaderTask;
import com.quariren.lib.WeakRefHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Link;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.SearchHelper;
import so1.sp.smartportal13.Utils;

public class ThreadsFragment extends BaseTalkFragment implements View.OnClickListener, View.OnLongClickListener, WeakRefHandler.IOnHandlerMessage {
    private static final String TAG = "ThreadsFragment";
    /**
     * Request code matched in onActivityResult for the invite-users result; RECENT_THREAD_UPGRADE
     * is the settings key whose stored int onSubmit compares against a threshold before pruning
     * users.
     */
    private static final int REQ_INVITE_USER = 1;
    public static final String RECENT_THREAD_UPGRADE = "recentThreadUpgrade";

    ListView threadList;
    ThreadListAdapter threadAdapter;
    TalkDatabaseHelper dbHelper;
    /**
     * Thread objects shown by the adapter; right after updateView this is the same list object as
     * allThreads, and filter points it at a new filtered list holding the same Thread objects.
     */
    ArrayList<TalkDatabaseHelper.Thread> listThreads;
    ArrayList<TalkDatabaseHelper.Thread> allThreads;
    /**
     * Handed to Utils.load for every row photo and released in onDestroy.
     */
    HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();
    String userId;
    ImageView btnGotoAd;
    /**
     * Count of outstanding requests: each ReqGetThreadJoinUsers sent adds one and each reply
     * subtracts one, and each ReqGetUserInfo reply also subtracts one.
     */
    int threadCnt;
    /**
     * After the ReqGetUserInfo chain ends, the join-user consistency scan runs only when this is
     * above 50930.
     */
    int lastUpgrade = 0;
    SearchHelper searchHelper;
    ArrayList<TalkDatabaseHelper.User> users = null;

    void startTalkActivityIfNeeded(Intent intent) {
        // -2 is the default for a missing extra, so it means the intent names no thread to open.
        long id = intent.getLongExtra("threadId", -2);
        Log.d(TAG, "startTalkActivityIfNeeded() threadId: " + id);

        if (id == -2)
            return;

        Intent i = new Intent(getActivity(), ThreadsTalkActivity.class);
        // All extras are copied, so the chat activity gets any other keys the launching intent
        // carried along with threadId.
        i.putExtras(intent);
        startActivity(i);
        // Removing the extra afterwards stops a later call with the same intent, such as
        // onCreateView re-running on the activity's intent, from opening the chat a second time.
        intent.removeExtra("threadId");
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        startTalkActivityIfNeeded(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // Runs before the layout is built, so a launch that names a thread goes straight to that
        // chat.
        startTalkActivityIfNeeded(getActivity().getIntent());

        View v = inflater.inflate(R.layout.fragment_threads, container, false);
        dbHelper = TalkDatabaseHelper.getInstance(getActivity());
        userId = AbSetting.getUserId(getActivity());
        listThreads = dbHelper.queryThreads(userId);

        // Drop threads whose names hold more than one '|'-separated entry
        for (TalkDatabaseHelper.Thread t : listThreads) {
            // A names value of "a|b" splits into 2 pieces and its thread is deleted, while "a" or
            // "a|" gives 1 piece (Java drops trailing empty pieces) and is kept.
            if (t.names.split("\\|").length > 1)
                dbHelper.deleteThreadById(t.id);
        }
        // The list starts empty here; onResume calls updateView, which fills it from the database
        // after the deletions above.
        listThreads.clear();

        threadAdapter = new ThreadListAdapter();
        threadList = (ListView) v.findViewById(R.id.thread_list);
        threadList.setAdapter(threadAdapter);
        threadList.setSelector(android.R.color.transparent);

        EditText inputSearch = (EditText)v.findViewById(R.id.input_search);
        inputSearch.setHint(R.string.search_threads);
        ImageButton btnClose = (ImageButton)v.findViewById(R.id.search_clear_btn);
        searchHelper = new SearchHelper(inputSearch, btnClose);
        // Every text change re-runs the adapter filter against allThreads.
        searchHelper.setOnAfterTextChangedListener(new SearchHelper.OnAfterTextChangedListener() {
            @Override
            public void onAfterTextChanged(Editable s) {
                threadAdapter.filter(s.toString());
            }
        });

        return v;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first means only this fragment's thread menu is shown, without items left by
        // other handlers.
        menu.clear();
        inflater.inflate(R.menu.option_menu_talk_thread, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (TalkActivity.talkTitle.isEmpty())
            Utils.setActionBarTitle(getActivity(), R.string.ab_tab_thread_title, -1, 0);
        // Reloading on every resume picks up threads that were changed or deleted while another
        // screen was in front.
        updateView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the image loader tasks kept in taskMap and stops parallel submissions this
        // fragment started.
        Utils.clearImageLoaderTask(taskMap);
        stopSubmitParallel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQ_INVITE_USER && resultCode == Activity.RESULT_OK) {
            @SuppressWarnings("unchecked")
            ArrayList<TalkDatabaseHelper.User> users = (ArrayList<TalkDatabaseHelper.User>) intent.getSerializableExtra("users");
            Client.ReqInviteToGroupTalk submit = new Client.ReqInviteToGroupTalk();
            submit.sender = userId;
            // The invite is sent with thread id -1 and the selected ids joined by commas, e.g.
            // users "a" and "b" give "a,b".
            submit.threadId = -1L;

            StringBuilder sb = new StringBuilder();
            for (TalkDatabaseHelper.User user : users) {
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(user.userid);
            }
            submit.userids = sb.toString();
            startSubmit(submit);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.list_item) {
            // getView stores the row's Thread in the view tag, so this is the thread that was
            // tapped.
            TalkDatabaseHelper.Thread t = (TalkDatabaseHelper.Thread) v.getTag();

            TalkDatabaseHelper.Talk talk = new TalkDatabaseHelper.Talk();
            talk.nonReadCnt = 0;
            // A Talk holding only nonReadCnt = 0 is used as the update values, which resets the
            // inbox unread count for this thread before the chat opens.
            dbHelper.updateInboxTalkWithThreadId(talk, t.clientId, TalkDatabaseHelper.Talk.MODE_INBOX);
            Intent i = new Intent(getActivity(), ThreadsTalkActivity.class);
            i.putExtra("clientThreadId", t.clientId);
            i.putExtra("threadId", t.id);
            startActivity(i);
        }
    }

    /**
     * Asks for confirmation, then either sends a group-exit request or deletes the thread locally
     * right away.
     */
    void exitChat(final TalkDatabaseHelper.Thread t) {
        Utils.confirm(
                getActivity(),
                R.string.confirm_chat_exit,
                R.string.confirm_chat_exit_msg,
                new Runnable() {
                    @Override
                    public void run() {
                        // Only a group thread that has a server id (id not -1) is left through the
                        // server; the local delete for it happens later, when ResExitGroupTalk
                        // arrives in onSubmit.
                        if (t.id != -1 && t.isGroup != 0) {
                            Client.ReqExitGroupTalk submit = new Client.ReqExitGroupTalk();
                            submit.sender = userId;
                            submit.userid = userId;
                            submit.threadId = t.id;
                            startSubmit(submit);
                        } else {
                            ThreadsTalkActivity.deleteThreadByClientThreadId(ThreadsFragment.this.getActivity(),
                                                                             dbHelper, t.clientId);
                            updateView();
                        }
                    }
                }
        );
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.list_item) {
            final TalkDatabaseHelper.Thread t = (TalkDatabaseHelper.Thread) v.getTag();
            // caption and actions are filled in step so that the item at index i runs the action
            // at index i, giving 2 menu items, or 3 when there are unread messages.
            ArrayList<CharSequence> caption = new ArrayList<CharSequence>();
            ArrayList<Runnable> actions = new ArrayList<Runnable>();

            // The caption names the state the toggle will switch to: if notify is 1 the text
            // offers "off".
            caption.add(String.format(getString(R.string.chat_notify_set), getString(t.notify == 1 ? R.string.off_text : R.string.on_text)));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    Client.ReqSetNotify submit = new Client.ReqSetNotify();
                    submit.sender = userId;
                    submit.threadId = t.id;
                    // Flips the flag: 1 becomes 0 and any other value becomes 1.
                    submit.set = t.notify == 1 ? 0 : 1;
                    startSubmitWithoutProgress(submit);
                }
            });

            if (t.nonReadCnt > 0) {
                caption.add(getString(R.string.chat_behind_view));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(getActivity(), ThreadsTalkActivity.class);
                        i.putExtra("clientThreadId", t.clientId);
                        i.putExtra("threadId", t.id);
                        i.putExtra("behind", true);
                        startActivity(i);
                    }
                });
            }

            caption.add(getString(R.string.chat_exit));
            actions.add(new Runnable() {
              @Override
              public void run() {
                    exitChat(t);
                }
            });

            Runnable[] runnables = (actions.toArray(new Runnable[0]));
            CharSequence[] items = caption.toArray(new CharSequence[0]);
            Utils.select(getActivity(), R.string.chatting, items, runnables);
            // Returning true consumes the long press, so the row's click handler does not also
            // fire.
            return true;
        }

        return false;
    }

    @Override
    public void onSubmit(Client.Req submit, Client.Res response) {
        Log.d(TAG, "onSubmit() " + response.getClass().getSimpleName());

        if (response.err != 0) {
            Log.e(TAG, "submit error:" + response.err);
            // Of the failed requests, only join-user requests count down threadCnt, so a failing
            // last request still hides the progress indicator and refreshes the view.
            if (submit instanceof Client.ReqGetThreadJoinUsers && --threadCnt == 0) {
                hideProgress();
                updateView();
            }
            return;
        }

        if (response instanceof Client.ResGetThreadJoinUsers) {
            final Client.ReqGetThreadJoinUsers req = (Client.ReqGetThreadJoinUsers) submit;
            final Client.ResGetThreadJoinUsers res = (Client.ResGetThreadJoinUsers) response;

            // The server lists no members for the thread, so the local copy is removed.
            if(res.users == null || res.users.size() <= 0) {
                ThreadsTalkActivity.deleteThread(getActivity(), dbHelper, req.threadId);
            } else {
                // The group flag, the missing users and the join rows are written in one
                // transaction that is committed only after the loop finishes.
                dbHelper.beginTransaction();
                dbHelper.updateThreadGroup(res.isGroup, req.threadId);

                StringBuilder userids = new StringBuilder();
                for (TalkDatabaseHelper.User user : res.users) {
                    TalkDatabaseHelper.User u = dbHelper.getUserByUserId(user.userid);
                    if (u == null) {
                        // A user not yet stored gets the SELF type when it is the signed-in user
                        // and the TALK type otherwise.
                        if(user.userid.equals(userId))
                            user.type = TalkDatabaseHelper.USER_TYPE_SELF;
                        else
                            user.type = TalkDatabaseHelper.USER_TYPE_TALK;
                        dbHelper.insertUser(user);
                    }
                    // Updates the existing join row and inserts one only when there was nothing to
                    // update.
                    if (!dbHelper.updateTalkJoinUserWithType(user.chatType, user.userid, req.threadId))
                        Log.d(TAG, "ThreadFragment, insert TalkJoinUser :" + dbHelper.insertTalkJoinUser(user.userid, user.chatType, req.threadId));

                    if (userids.length() > 0)
                        userids.append(",");
                    // sqlEscapeString wraps each id in single quotes and doubles any inner quote,
                    // e.g. ids a and b give 'a','b', a list ready for a NOT IN style clause.
                    userids.append(DatabaseUtils.sqlEscapeString(user.userid));
                }
                dbHelper.setTransactionSuccessful();
                dbHelper.endTransaction();
                // After the commit, join rows for this thread whose user is not in the server's
                // list are removed.
                dbHelper.deleteTalkJoinUserByUseridNotIncluded(req.threadId, userids.toString());
                // Only while the stored upgrade value is below 50933, talk-type users missing from
                // this list are pruned as well.
                if(AbSetting.getInt(getActivity(), RECENT_THREAD_UPGRADE) < 50933)
                    dbHelper.deleteUserTypeTalkByUseridNotIncluded(userids.toString());
            }
            // threadCnt counts outstanding join-user requests, and the view is refreshed only when
            // the last one answers. A request that returns an error is counted down above.
            if (--threadCnt == 0) {
                hideProgress();
                updateView();
            }

        }  else if (response instanceof Client.ResGetUserPhoto) {
            Client.ReqGetUserPhoto req = (Client.ReqGetUserPhoto) submit;
            final Client.ResGetUserPhoto res = (Client.ResGetUserPhoto) response;

            // The reply is used only for an ImageView request that came back with both a bitmap
            // and a profile photo value.
            if (!(req.obj instanceof ImageView) || res.bm == null || res.profilePhoto == null)
                return;

            ImageView iv = (ImageView) req.obj;
            String tag = (String) iv.getTag();
            // getView tags the photo view with the userid it is loading; a recycled row may now
            // show someone else, so a reply for a different userid is dropped.
            if (tag == null || !tag.equals(req.userid))
                return;

            // The view and the stored profile photo are updated only when saving the bitmap
            // succeeds.
            if (Utils.save(res.bm, getActivity(), req.userid)) {
                iv.setImageBitmap(res.bm);
                dbHelper.updateUserProfilePhotoByUserid(res.profilePhoto, req.userid);
            }
        } else if (response instanceof Client.ResGetAd) {
            Client.ResGetAd res = (Client.ResGetAd) response;

            if (res.bm != null) {
                btnGotoAd.setVisibility(View.VISIBLE);
                btnGotoAd.setImageBitmap(res.bm);
                // The ad URL is kept in a static field on Link for later use.
                Link.SOVC_AD_URL = res.url;
            } else {
                btnGotoAd.setVisibility(View.GONE);
            }
        } else if (response instanceof Client.ResGetUserInfo) {
            final Client.ReqGetUserInfo req = (Client.ReqGetUserInfo) submit;
            final Client.ResGetUserInfo res = (Client.ResGetUserInfo) response;

            if(response.err == 0) {
                TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();

                user.siteid = res.user.siteid;
                user.phone = res.user.phone;
                user.profilePhoto = res.user.profilePhoto;

                dbHelper.updateUserByUserid(user, req.userid);
            }

            threadCnt--;

            // Requests go out one at a time: with 3 users the replies for idx 0 and 1 start idx 1
            // and 2, and the reply for idx 2 falls through to the branches below.
            if (req.idx + 1 < users.size()) {
                Client.ReqGetUserInfo nextReq = new Client.ReqGetUserInfo();
                nextReq.idx = req.idx + 1;
                nextReq.sender = userId;
                nextReq.userid = users.get(nextReq.idx).userid;
                startSubmitWithoutProgress(nextReq);
            } else if(lastUpgrade > 50930) {
                ArrayList<Long> listTId = dbHelper.queryThreadIds();
                // The progress indicator is shown only when no other request is pending and there
                // is at least one thread to check.
                if(threadCnt == 0 && listTId.size() > 0)
                    showProgress();
                for(Long t_id : listTId) {
                    String joined_userid = dbHelper.queryJoinedUserid(t_id);
                    // A thread with fewer than two '|'-separated joined ids is re-fetched, e.g.
                    // "a" gives 1 piece and is re-fetched, while "a|b" passes on to the name
                    // check.
                    if(joined_userid == null || joined_userid.split("\\|").length < 2) {
                        Client.ReqGetThreadJoinUsers request = new Client.ReqGetThreadJoinUsers();
                        request.sender = userId;
                        request.threadId = t_id;

                        startSubmitParallelWithoutProgress(request);
                        threadCnt++;
                        continue;
                    }

                    // Re-fetch join users when the stored names don't match the joined user ids
                    String joined_name = dbHelper.queryJoinedName(t_id, userId);
                    // Names are counted by commas and ids by '|', e.g. names "x,y" against ids
                    // "a|b|c" give 2 and 3, so the thread is re-fetched.
                    if(joined_name == null || joined_name.isEmpty() ||
                            (joined_name.split(",").length != joined_userid.split("\\|").length)) {
                        Client.ReqGetThreadJoinUsers request = new Client.ReqGetThreadJoinUsers();
                        request.sender = userId;
                        request.threadId = t_id;

                        startSubmitParallelWithoutProgress(request);
                        threadCnt++;
                        continue;
                    }
                }
            } else{
                hideProgress();
                updateView();
            }
        } else if (submit instanceof Client.ReqSetNotify) {
            Client.ReqSetNotify req = (Client.ReqSetNotify) submit;
            // A Thread holding only notify is used as the update values for this thread id.
            TalkDatabaseHelper.Thread t = new TalkDatabaseHelper.Thread();
            t.notify = req.set;
            dbHelper.updateThread(t, req.threadId);

            // Only the in-memory copy is patched, with no database reload; because a filtered list
            // holds the same Thread objects, the change is also seen through allThreads.
            for (TalkDatabaseHelper.Thread ti : listThreads) {
                if (ti.id.longValue() == req.threadId) {
                    ti.notify = req.set;
                    threadAdapter.notifyDataSetChanged();
                    break;
                }
            }
        } else if (response instanceof Client.ResExitGroupTalk) {
            Client.ReqExitGroupTalk req = (Client.ReqExitGroupTalk) submit;
            // The server has confirmed the exit, so the local thread is deleted and the list
            // reloaded.
            ThreadsTalkActivity.deleteThread(getActivity(), dbHelper, req.threadId);
            updateView();
        }
    }

    @Override
    void updateView() {
        if(allThreads != null && allThreads.size() > 0)
            allThreads.clear();
        if(listThreads != null && listThreads.size() > 0)
            listThreads.clear();

        allThreads = listThreads = dbHelper.queryThreads(userId);
        threadAdapter.notifyDataSetChanged();
    }

    class ThreadListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return listThreads == null ? 0 : listThreads.size();
        }

        @Override
        public TalkDatabaseHelper.Thread getItem(int position) {
            return listThreads.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are identified by the Thread kept in the view tag
            // instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Click listeners are attached only when a row is first inflated, because recycled
            // rows keep theirs.
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.thread_list_item, parent, false);
                v.setOnClickListener(ThreadsFragment.this);
                v.setOnLongClickListener(ThreadsFragment.this);
            }

            TalkDatabaseHelper.Thread t = getItem(position);
            v.setTag(t);

            ImageView photo = (ImageView) v.findViewById(R.id.photo);
            TextView name = (TextView) v.findViewById(R.id.name);
            TextView msg = (TextView) v.findViewById(R.id.msg);
            TextView unread = (TextView) v.findViewById(R.id.unread);
            TextView date = (TextView) v.findViewById(R.id.date);
            TextView joinCnt = (TextView) v.findViewById(R.id.join_cnt);

            // Show the first member photo that can be loaded
            boolean loaded = false;
            // Tries members in list order and stops at the first one Utils.load reports as loaded,
            // so the photo tag ends up on the last userid tried, which the photo reply in onSubmit
            // checks against.
            for (int i = 0; i < t.users.size() && !loaded; i++) {
                TalkDatabaseHelper.User user = t.users.get(i);
                photo.setTag(user.userid);
                loaded = Utils.load(taskMap, photo, getActivity(), user.userid);
            }
            int cntJoin = t.users.size();
            // The member count badge appears only for more than two members, e.g. 3 members show
            // "3" and 2 members hide it.
            if (cntJoin > 2) {
                if(joinCnt.getVisibility() != View.VISIBLE)
                    joinCnt.setVisibility(View.VISIBLE);
                joinCnt.setText(Utils.getString(cntJoin));
            } else if (joinCnt.getVisibility() != View.GONE)
                joinCnt.setVisibility(View.GONE);

            name.setText(t.names);
            msg.setText(t.last);
            Date d = new Date(t.date);
            date.setText(Utils.formatDayOrTime(getActivity(), d));

            if (t.nonReadCnt > 0) {
                unread.setVisibility(View.VISIBLE);
                unread.setText(Utils.getString(t.nonReadCnt));
            } else {
                unread.setVisibility(View.GONE);
            }

            return v;
        }


        void filter(String s) {
            // A null or empty query restores the full list; otherwise a thread is kept when any
            // member name contains the query, matching case exactly, and the break stops it being
            // added twice.
            if(s != null && !s.isEmpty()) {
                ArrayList<TalkDatabaseHelper.Thread> filterTalks = new ArrayList<>();
                for (TalkDatabaseHelper.Thread thread : allThreads) {
                    for(TalkDatabaseHelper.User u : thread.users) {
                        if(u.getName().contains(s)) {
                            filterTalks.add(thread);
                            break;
                        }
                    }
                }

                listThreads = filterTalks;
            } else {
                listThreads = allThreads;
            }

            notifyDataSetChanged();
        }
    }
}
