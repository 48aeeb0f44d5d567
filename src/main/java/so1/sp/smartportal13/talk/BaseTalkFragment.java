/*
 * Base for talk screens shown as fragments: it turns talk broadcasts into redraws and passes
 * progress, submit and navigation calls on to the host activity. While the fragment is resumed,
 * talkReceiver checks each broadcast action against the subclass type and posts MSG_UPDATE_VIEW to
 * talkHandler. handleMessage then calls the subclass's updateView. RefreshTask runs one piece of
 * work off the main thread between showProgress and either a follow-up action or hideProgress. The
 * progress and submit methods cast getActivity() to BaseActionBarActivity, so the fragment must be
 * attached to such an activity when they run.
 */
package so1.sp.smartportal13.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;

import com.quariren.lib.WeakRefHandler;

import so1.sp.smartportal13.BaseActionBarActivity;
import so1.sp.smartportal13.BaseFragment;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.R;

public abstract class BaseTalkFragment extends BaseFragment implements WeakRefHandler.IOnHandlerMessage {

    /**
     * Routes messages back to handleMessage on this fragment. The receiver posts here instead of
     * calling updateView directly.
     */
    WeakRefHandler talkHandler = new WeakRefHandler(this);

    /**
     * Set in onCreate and null before then.
     */
    TalkDatabaseHelper dbHelper;

    @Override
	public void handleMessage(Message msg) {
	    // Only MSG_UPDATE_VIEW is acted on; any other message code is ignored.
	    if( msg.what==BaseTalkActivity.MSG_UPDATE_VIEW ) {
	        updateView();
	    }
	}

    abstract void updateView();

    /**
     * Shows progress on the UI thread, runs action on a background thread, then runs postAction or
     * hideProgress back on the UI thread.
     */
    public class RefreshTask extends AsyncTask<Void, Void, Void> {
        Runnable action, postAction;

        public RefreshTask(Runnable _action, Runnable _postAction) {
            action = _action;
            postAction = _postAction;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // action must not be null. It runs off the UI thread, so it must not touch views.
            action.run();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A given postAction replaces hideProgress, so that action has to hide the progress
            // indicator itself if it should go away.
            if( postAction!=null )
                postAction.run();
            else
                hideProgress();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared helper that the subclasses use for database access.
        dbHelper = TalkDatabaseHelper.getInstance(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch( item.getItemId() ) {
        // return_home finishes the whole host activity, not just this fragment.
        case R.id.return_home:
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    BroadcastReceiver talkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A saved talk refreshes a ThreadsFragment only when the broadcast carries a threadId,
            // and refreshes a UserFragment in every case. Other subclasses are not refreshed.
            if( action.equals("so1.sp.smartportal13.action.NEW_TALK_SAVED") ) {
                if( (BaseTalkFragment.this instanceof ThreadsFragment && intent.hasExtra("threadId")) ||
                    (BaseTalkFragment.this instanceof UserFragment) ) {
                    talkHandler.sendMessage(talkHandler.obtainMessage(BaseTalkActivity.MSG_UPDATE_VIEW));
                }
            } else if( action.equals("so1.sp.smartportal13.action.CHANGE_TALK_JOIN_USER") ) {
                // A join-user change refreshes only a ThreadsFragment, and only when a threadId
                // extra is present.
                if( BaseTalkFragment.this instanceof ThreadsFragment && intent.hasExtra("threadId") ) {
                    talkHandler.sendMessage(talkHandler.obtainMessage(BaseTalkActivity.MSG_UPDATE_VIEW));
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("so1.sp.smartportal13.action.NEW_TALK_SAVED");
        filter.addAction("so1.sp.smartportal13.action.CHANGE_TALK_JOIN_USER");
        // Registered here and unregistered in onPause, so broadcasts are handled only while
        // resumed. The two calls must stay paired, because unregistering a receiver that is not
        // registered throws.
        getActivity().registerReceiver(talkReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(talkReceiver);
    }

	@Override
	public void startActivity(Intent intent) {
		// Starts through the activity, so a result from startActivityForResult reaches the
		// activity's onActivityResult, not this fragment's.
		getActivity().startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		getActivity().startActivityForResult(intent, requestCode);
	}

	@Override
	public void showProgress() {
		((BaseActionBarActivity)getActivity()).showProgress();
	}

	@Override
	public void hideProgress() {
		((BaseActionBarActivity)getActivity()).hideProgress();
	}

	@Override
	public void startSubmit(Client.Req req, int timeout) {
		((BaseActionBarActivity)getActivity()).startSubmitForFrag(getClass().getName(), req, timeout);
	}

	@Override
	public void startSubmitParallel(Client.Req req, int timeout) {
		((BaseActionBarActivity)getActivity()).startSubmitParallelForFrag(getClass().getName(), req, timeout);
	}

	@Override
	public void startSubmit(Client.Req req) {
		// The activity's default progress delay is passed as the timeout argument.
		startSubmit(req, BaseActionBarActivity.DEFAULT_PROGESS_DELAY_IN_MS);
	}

	@Override
	public void startSubmitParallel(Client.Req req) {
		startSubmitParallel(req, BaseActionBarActivity.DEFAULT_PROGESS_DELAY_IN_MS);
	}

	@Override
	public void startSubmitWithoutProgress(Client.Req req) {
		((BaseActionBarActivity)getActivity()).startSubmitWithoutProgressForFrag(getClass().getName(), req);
	}

	@Override
	public void startSubmitParallelWithoutProgress(Client.Req req) {
		((BaseActionBarActivity)getActivity()).startSubmitParallelWithoutProgressForFrag(getClass().getName(), req);
	}

	@Override
	public void stopSubmit() {
		((BaseActionBarActivity)getActivity()).stopSubmit();
	}

	@Override
	public void stopSubmitParallel() {
		((BaseActionBarActivity)getActivity()).stopSubmitParallel();
	}

}
