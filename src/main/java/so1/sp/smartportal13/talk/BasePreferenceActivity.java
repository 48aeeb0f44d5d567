/*
 * Gives preference screens request submission through a Client that is created lazily, plus
 * delayed progress dialogs. Every startSubmit variant goes through one method. That method can
 * cancel the current request, checks connectivity, submits the request serially or in parallel,
 * and posts a delayed message that shows a cancelable progress dialog. onSubmit removes that
 * dialog and any pending show message. A second pair, showProgress and hideProgress, drives
 * another dialog whose cancel calls onCanceled, and RefreshTask wraps a background action between
 * the two.
 */
package so1.sp.smartportal13.talk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.view.Window;
import android.widget.Toast;

import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Client.OnSubmitListener;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;

public class BasePreferenceActivity extends PreferenceActivity implements OnSubmitListener {
	final String TAG = "SmartPortal";
	/**
	 * The dialog appears only if no response arrives within this time, so fast requests never show
	 * it.
	 */
	static final int DEFAULT_PROGESS_DELAY_IN_MS = 500;

	/**
	 * Dialog ids and Handler message codes share the same values, but showDialog ids and
	 * Message.what are separate namespaces.
	 */
	private static final int DLG_SUBMIT_PROGRESS = -100;
	private static final int DLG_PROGRESS = -101;
	private static final int MSG_SHOW_SUBMIT_PROGRESS = -100;
	private static final int MSG_SHOW_PROGRESS = -101;

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DLG_SUBMIT_PROGRESS) {
			Dialog d = new ProgressDlg(this);
			d.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the submit dialog stops only the serial request, not parallel
					// ones.
					stopSubmit();
				}

					});

			return d;
		} else if (id == DLG_PROGRESS) {
			Dialog d = new ProgressDlg(this);
			d.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					BasePreferenceActivity.this.onCanceled();
				}
			});

			return d;
		} else
			return super.onCreateDialog(id);
	}

	private Handler handler;
	private void initHandlerIfRequired() {
		if (handler != null) return;

		// Handler() binds to the Looper of the calling thread, so the first call must come from
		// the UI thread for showDialog to run there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_SHOW_SUBMIT_PROGRESS) {
					showDialog(DLG_SUBMIT_PROGRESS);
				}
				else if (msg.what == MSG_SHOW_PROGRESS) {
					showDialog(DLG_PROGRESS);
				}
			}
		};
	}

	private Client client;

	private void initClientIfRequired() {
		if (client != null) return;

		client = new Client(getApplicationContext());
		client.setOnSubmitListener(this);

		initHandlerIfRequired();
	}

	void startSubmit(Client.Req req, int progressDelayInMs, boolean isParallel) {
		initClientIfRequired();

		// A serial submit cancels the running serial request first. This happens before the
		// connectivity check, so an offline attempt still cancels it.
		if (!isParallel)
			stopSubmit();

		// When offline, a toast is shown and the method returns without submitting or scheduling
		// progress.
		if (!Utils.isInternetConnected(this)) {
			Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
			return;
		}

		if (isParallel)
			client.startSubmitParallel(req);
		else
			client.startSubmit(req);

		// -1 suppresses the progress message. Any other value posts it after
		// DEFAULT_PROGESS_DELAY_IN_MS.
		if (progressDelayInMs != -1)
			handler.sendEmptyMessageDelayed(MSG_SHOW_SUBMIT_PROGRESS, DEFAULT_PROGESS_DELAY_IN_MS);
	}

	public void startSubmit(Client.Req req) {
		startSubmit(req, DEFAULT_PROGESS_DELAY_IN_MS, false);
	}

	public void startSubmitWithoutProgress(Client.Req req) {
		startSubmit(req, -1, false);
	}

	public void startSubmitParallel(Client.Req req) {
		startSubmit(req, DEFAULT_PROGESS_DELAY_IN_MS, true);
	}

	public void startSubmitParallelWithoutProgress(Client.Req req) {
		startSubmit(req, -1, true);
	}

	/**
	 * Needs client to exist, and client is created only in startSubmit. The submit dialog that
	 * calls this appears only after such a call.
	 */
	public void stopSubmit() {
		client.stopSubmit();
	}

	public void stopSubmitParallel() {
		if (client != null)
			client.stopSubmitParallel();
	}

	@Override
	public void onSubmit(Client.Req req, Client.Res res) {
		// Subclasses that override this must call super, or a dialog that was shown, or is about
		// to be shown, stays on screen.
		removeDialog(DLG_SUBMIT_PROGRESS);
		handler.removeMessages(MSG_SHOW_SUBMIT_PROGRESS);
	}

	public void showProgress() {
		// showProgress can run before any submit, so it creates the Handler itself.
		initHandlerIfRequired();
		handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, DEFAULT_PROGESS_DELAY_IN_MS);
	}

	public void hideProgress() {
		removeDialog(DLG_PROGRESS);
		handler.removeMessages(MSG_SHOW_PROGRESS);
	}

	/**
	 * Hook for subclasses. It runs when the DLG_PROGRESS dialog is cancelled.
	 */
	protected void onCanceled() {

	}

	/**
	 * onPreExecute schedules the progress dialog on the UI thread and action runs on a worker
	 * thread. A non-null postAction replaces hideProgress, so it must hide the progress itself.
	 */
	public class RefreshTask extends AsyncTask<Void, Void, Void> {
		Runnable action;
		Runnable postAction;

		public RefreshTask(Runnable action, Runnable postAction) {
			this.action = action;
			this.postAction = postAction;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected Void doInBackground(Void... params) {
			action.run();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (postAction != null)
				postAction.run();
			else
				hideProgress();
		}
	}

	protected static class ProgressDlg extends Dialog {
		public ProgressDlg(Context context) {
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// A dialog with no title and a transparent window, showing only the progress layout.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			setContentView(R.layout.dialog_progress);
		}

	}
}
