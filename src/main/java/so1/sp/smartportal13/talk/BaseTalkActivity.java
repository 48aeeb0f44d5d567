/*
 * Base for talk screens. While resumed, it listens for three talk broadcasts and turns each into a
 * Handler message that calls one of the abstract update methods. The receiver is registered in
 * onResume and unregistered in onPause, so broadcasts sent while paused are not seen. In
 * ThreadsTalkActivity, new-talk and read broadcasts are filtered by threadId, and a new-talk
 * broadcast also cancels the notification whose id is stored under "pushID". Join-user changes
 * reach only three subclass types, and only for their own thread.
 */
package so1.sp.smartportal13.talk;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.BaseActivity;

public abstract class BaseTalkActivity extends BaseActivity {
	public static final String ACTION_NEW_TALK_SAVED = "so1.sp.smartportal13.action.NEW_TALK_SAVED";
	public static final String ACTION_CHANGE_TALK_JOIN_USER = "so1.sp.smartportal13.action.CHANGE_TALK_JOIN_USER";
	public static final String ACTION_TALK_READ = "so1.sp.smartportal13.action.TALK_READ";

	static final int MSG_UPDATE_VIEW = 3000;
	static final int MSG_UPDATE_VIEW_FOR_READ = 3001;
	static final int MSG_UPDATE_TALK_JOIN_USER = 3002;

	TalkDatabaseHelper dbHelper;

	/**
	 * -1 until a subclass sets it. A broadcast missing the "threadId" extra also reads -1 and
	 * therefore matches an unset thread.
	 */
	long threadId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = TalkDatabaseHelper.getInstance(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_NEW_TALK_SAVED);
		filter.addAction(ACTION_TALK_READ);
		filter.addAction(ACTION_CHANGE_TALK_JOIN_USER);
		registerReceiver(talkReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(talkReceiver);
	}

	/**
	 * Created with the activity on the main thread, so the update methods run on the UI thread.
	 */
	Handler talkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_UPDATE_VIEW :
				// ThreadsTalkActivity gets updateViewWithSendReadTalk. Every other subclass gets
				// updateView.
				if(BaseTalkActivity.this instanceof ThreadsTalkActivity) {
					updateViewWithSendReadTalk();
				}
				else {
					updateView();
				}
				break;

			case MSG_UPDATE_VIEW_FOR_READ :
				updateView();
				break;

			case MSG_UPDATE_TALK_JOIN_USER :
				updateTalkJoinUser();
				break;
			}
		}
	};


	BroadcastReceiver talkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Assumes the broadcast carries an action, since equals is called on it.
			if(action.equals(ACTION_NEW_TALK_SAVED)) {
				long savedThreadId = intent.getLongExtra("threadId", -1);
				if(BaseTalkActivity.this instanceof ThreadsTalkActivity) {
					// A thread screen ignores talks saved to other threads.
					if(threadId != savedThreadId) {
						return;
					}
					int pushId = AbSetting.getInt(BaseTalkActivity.this, "pushID");
					NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					// Cancels the notification whose id was stored under "pushID", since the new
					// talk is now visible on this screen.
					nm.cancel(pushId);
				}
				// Subclasses other than ThreadsTalkActivity refresh for a talk saved to any
				// thread.
				talkHandler.sendMessage(talkHandler.obtainMessage(MSG_UPDATE_VIEW));
			}
			else if(action.equals(ACTION_TALK_READ)) {
				long savedThreadId = intent.getLongExtra("threadId", -1);
				if(BaseTalkActivity.this instanceof ThreadsTalkActivity) {
					if(threadId != savedThreadId) {
						return;
					}
				}
				talkHandler.sendMessage(talkHandler.obtainMessage(MSG_UPDATE_VIEW_FOR_READ));
			}
			else if(action.equals(ACTION_CHANGE_TALK_JOIN_USER)) {
				long change_threadId = intent.getLongExtra("threadId", -1);
				// All other subclasses ignore join-user changes entirely.
				if(BaseTalkActivity.this instanceof ThreadsTalkActivity
						|| BaseTalkActivity.this instanceof ThreadTalkSettingActivity
						|| BaseTalkActivity.this instanceof DeleteThreadTalksActivity) {
					if(threadId != change_threadId)
						return;

					talkHandler.sendMessage(talkHandler.obtainMessage(MSG_UPDATE_TALK_JOIN_USER));
				}
			}
		}
	};

	/**
	 * The hooks are called from talkHandler, one per message type.
	 */
	abstract void updateViewWithSendReadTalk();
	abstract void updateView();
	abstract void updateTalkJoinUser();
}
