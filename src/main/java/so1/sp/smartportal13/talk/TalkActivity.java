/*
 * Hosts the talk screen (threads, users and friends tabs) and gives other code a static way to open
 * a one-to-one conversation. startOneTalk looks up or prepares the conversation's users and thread
 * id and sends them to this activity as intent extras. While the activity is resumed, a broadcast
 * of ACTION_NEW_TALK makes the threads fragment refresh. The static title and URL fields are
 * shared by every instance and decide whether TalkWebActivity is opened, both on create and on
 * each new intent. Later intents go to the fragment directly, or are merged into this activity's
 * own intent when the fragment does not exist yet.
 */
package so1.sp.smartportal13.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;

import so1.sp.smartportal13.BaseActionBarActivity;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.TalkWebActivity;
import so1.sp.smartportal13.Utils;

public class TalkActivity extends BaseActionBarActivity {
	public static final String ACTION_NEW_TALK = "so1.sp.smartportal13.action.ACTION_NEW_TALK";
    public static String TAG = "TalkActivity";
    static final int TALK_TAB_IDX = 0;
    TalkDatabaseHelper dbHelper;
    public static String talkTitle = "";
    public static String talkTitleUrl = "";
    public static String talkNewTitle = "";
    public static String talkNewTitleUrl = "";


    /**
     * Registered in onResume and unregistered in onPause, so refreshes happen only while the
     * screen is in the foreground; null or other actions are ignored.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals(ACTION_NEW_TALK)) {
                updateTalkThreadsFragment();
            }
        }
    };

    /**
     * The activity always receives a threadId; -1 means no thread exists for otherUserId yet, and
     * the users are then fetched by id with the other user first and the own user second.
     */
    public static void startOneTalk(Context context, TalkDatabaseHelper dbHelper, String ownUserId, String otherUserId) {
        Log.d(TAG, "startOneTalk() " + ownUserId + "," + otherUserId);
        long threadId = dbHelper.queryThreadIdByUserid(otherUserId);
        ArrayList<TalkDatabaseHelper.User> users;
        if (threadId == -1) {
            ArrayList<String> userids = new ArrayList<>();
            userids.add(otherUserId);
            userids.add(ownUserId);
            users = dbHelper.queryUsersByUserids(userids);
        } else {
            users = dbHelper.getUsersByThreadId(threadId, -1);
        }
        Intent intent = new Intent(context, TalkActivity.class);
        intent.putExtra("users", users);
        intent.putExtra("threadId", threadId);
        context.startActivity(intent);
    }


	@Override 
    protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		final ActionBar aBar = getSupportActionBar();
		if (aBar != null) aBar.setDisplayShowCustomEnabled(true);

		try {
			// Stores the version code in the shared Constant.vc; if the package lookup fails, the
			// previous value is kept and only the stack trace is printed.
			Constant.vc = getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Runs before the database is opened, so it depends only on the static title fields.
		setTalkTitleWithClick();

		dbHelper = TalkDatabaseHelper.getInstance(this); // db 오픈

		// 현재 화면 설정.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			Display display = wm.getDefaultDisplay();

			// The display size is stored in shared Constant fields for use elsewhere; if the
			// window service is missing, they keep their old values.
			Constant.screenWidth = display.getWidth();
			Constant.screenHeight = display.getHeight();
		}

		// The threads tab is added first, so it sits at index 0, which TALK_TAB_IDX relies on.
		addTab(ThreadsFragment.class, R.string.ab_tab_thread_title, R.drawable.tab_btn_threads, true);
		addTab(UserFragment.class, R.string.ab_tab_user_title, R.drawable.tab_btn_user, false);
		addTab(FriendFragment.class, R.string.ab_tab_friend_title, R.drawable.tab_btn_friend, false);
	}

	/**
	 * Does nothing unless some title is set and talkNewTitleUrl is non-empty; the action bar
	 * always shows talkNewTitle. Example: current URL "a" and new URL "b" copy the new title and
	 * URL into the current fields and add NEW_TASK|CLEAR_TOP, while equal URLs open the page
	 * without flags. Any exception is logged and swallowed.
	 */
	void setTalkTitleWithClick() {
		try {
			if(!talkNewTitle.isEmpty() || !talkTitle.isEmpty()) {
				if(!talkNewTitleUrl.isEmpty()) {
					Utils.setActionBarTitle(this, talkNewTitle, null, 0);
					Intent intent = new Intent(this, TalkWebActivity.class);
					if(!talkTitleUrl.equals(talkNewTitleUrl)) {
						talkTitle = talkNewTitle;
						talkTitleUrl = talkNewTitleUrl;
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					Log.d(TAG, "setTalkTitleWithClick, title:" + talkTitle + ", url:" + talkTitleUrl);
					intent.putExtra("url", talkTitleUrl);
					startActivity(intent);
				}
			}
		} catch(Exception e) {
			Log.d(TAG, "" + e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_NEW_TALK);
		registerReceiver(broadcastReceiver, filter);
	}

	private void updateTalkThreadsFragment() {
		final ActionBar aBar = getSupportActionBar();
		if (aBar != null) {
			ActionBar.Tab tab = aBar.getTabAt(TALK_TAB_IDX);

			// The tab tag is the fragment tag used by FragmentManager to find the threads
			// fragment.
			String fragmentTag = (String) tab.getTag();
			FragmentManager fm = getSupportFragmentManager();
			Fragment threadsFragment = fm.findFragmentByTag(fragmentTag);
			if (threadsFragment instanceof ThreadsFragment) {
				((ThreadsFragment) threadsFragment).updateView();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		setTalkTitleWithClick();
        final ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            ActionBar.Tab tab = aBar.getTabAt(TALK_TAB_IDX);

            String fragmentTag = (String) tab.getTag();
            FragmentManager fm = getSupportFragmentManager();
            Fragment threadsFragment = fm.findFragmentByTag(fragmentTag);
            // If the tab's fragment has not been created yet, the new extras are merged into this
            // activity's intent so the fragment can read them once selecting the tab creates it.
            if (threadsFragment == null) {
                getIntent().putExtras(intent);
                aBar.selectTab(tab);
            } else {
                ((ThreadsFragment) threadsFragment).onNewIntent(intent);
            }
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
	}
}
