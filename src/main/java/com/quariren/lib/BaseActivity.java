/*
 * Runs server requests through an AbClient and shows a progress dialog only if the work is still
 * pending after a delay. Each public startSubmit variant funnels into the package-private
 * startSubmit. That method lazily creates the client and the handler, checks connectivity, starts
 * the request and posts a delayed message that the handler turns into showDialog. onSubmit removes
 * both the dialog and any pending message. WorkerTask and RefreshTask wrap a background Runnable
 * with showProgress and hideProgress, which use a second dialog id. Cancelling a dialog calls
 * stopSubmit or the onCanceled hook, depending on which dialog it is.
 */
package com.quariren.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

public class BaseActivity extends Activity implements AbClient.OnSubmitListener {

	final String TAG = Constant.TAG;

	static final int DEFAULT_PROGESS_DELAY_IN_MS = 500;

	private static final int DLG_SUBMIT_PROGRESS = -100;
	private static final int MSG_SHOW_SUBMIT_PROGRESS = -100;

	private static final int DLG_PROGRESS = -101;
	private static final int MSG_SHOW_PROGRESS = -101;

	private AbClient client;
	private Handler handler;

	@Override
	protected Dialog onCreateDialog(int id) {

		// Cancelling the submit dialog stops the single running request, while cancelling the
		// general progress dialog only calls the overridable onCanceled hook.
		if (id == DLG_SUBMIT_PROGRESS) {
			Dialog dlg = new ProgressDlg(BaseActivity.this);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					stopSubmit();
				}

			});
			return dlg;
		} else if (id == DLG_PROGRESS) {
			Dialog dlg = new ProgressDlg(BaseActivity.this);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					onCanceled();
				}

			});
			return dlg;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The no-argument Handler binds to the looper of the calling thread, so the first call must
	 * happen on the UI thread for showDialog to run there.
	 */
	private void initHandlerIfRequired() {

		if (handler != null)
			return;

		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				if (msg.what == MSG_SHOW_SUBMIT_PROGRESS) {
					showDialog(DLG_SUBMIT_PROGRESS);
				} else if (msg.what == MSG_SHOW_PROGRESS) {
					showDialog(DLG_PROGRESS);
				}
			}
		};
	}

	private void initClientIfRequired() {

		if (client != null)
			return;

		// The application context is used, so the client does not hold this activity.
		client = new AbClient(getApplicationContext());
		client.setOnSubmitListener(this);
		initHandlerIfRequired();
	}

	protected void setClient(AbClient client) {

		if (this.client != null) {
			this.client = null;
		}

		this.client = client;
		this.client.setOnSubmitListener(this);
		initHandlerIfRequired();
	}

	void startSubmit(AbClient.Req req, int showDialogDelayInMs, boolean multipleCall) {

		this.initClientIfRequired();

		// For a single request, any running one is stopped first so that only one is in flight,
		// while parallel calls leave running requests alone.
		if (!multipleCall)
			stopSubmit();

		// When offline, the user gets a toast and nothing is sent, and no progress message is
		// posted either.
		if (!Utils.isInternetConnected(this)) {
			Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (multipleCall) {
			client.startSubmitParallel(req);
		} else {
			client.startSubmit(req);
		}

		// A value of -1 is the marker used by the WithoutProgress variants to skip the dialog
		// entirely.
		if (showDialogDelayInMs != -1)
			handler.sendEmptyMessageDelayed(MSG_SHOW_SUBMIT_PROGRESS,
					DEFAULT_PROGESS_DELAY_IN_MS);
	}

	public void startSubmit(AbClient.Req req) {
		this.startSubmit(req, DEFAULT_PROGESS_DELAY_IN_MS, false);
	}

	public void startSubmitWithoutProgress(AbClient.Req req) {
		this.startSubmit(req, -1, false);
	}

	public void startSubmitParallel(AbClient.Req req) {
		this.startSubmit(req, DEFAULT_PROGESS_DELAY_IN_MS, true);
	}

	public void startSubmitParallelWithoutProgress(AbClient.Req req) {
		this.startSubmit(req, -1, true);
	}

	public void stopSubmit() {
		client.stopSubmit();
	}

	public void stopSubmitParallel() {
		if (client != null) {
			client.stopSubmitParallel();
		}
	}

	@Override
	public void onSubmit(AbClient.Req req, AbClient.Res res) {
		// Removing the pending message as well as the dialog covers both timings: a response
		// inside the delay means the dialog never appears, and a later one dismisses it.
		removeDialog(DLG_SUBMIT_PROGRESS);
		handler.removeMessages(MSG_SHOW_SUBMIT_PROGRESS);
	}

	/**
	 * Because a non-null postAction runs instead of hideProgress, that postAction must call
	 * hideProgress itself if the dialog should go away. The action runs on the background thread.
	 */
	public class WorkerTask extends AsyncTask<Void, Void, Void> {

		Runnable action = null;
		Runnable postAction = null;

		public WorkerTask(Runnable action, Runnable postAction) {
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

		// This is called in UI thread.
		@Override
		protected void onPostExecute(Void arg) {

			if (postAction != null)
				postAction.run();
			else
				hideProgress();
		}

	}

	public class RefreshTask extends AsyncTask<Void, Void, Void> {

		Runnable action = null;
		Runnable postAction = null;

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

		// This is called in UI thread.
		@Override
		protected void onPostExecute(Void arg) {

			if (postAction != null)
				postAction.run();
			else
				hideProgress();
		}

	}

	/**
	 * Only a delayed message is posted here, so work that finishes within the delay never flashes
	 * a dialog.
	 */
	public void showProgress() {

		initHandlerIfRequired();
		handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS,
				DEFAULT_PROGESS_DELAY_IN_MS);
	}

	public void hideProgress() {
		removeDialog(DLG_PROGRESS);
		handler.removeMessages(MSG_SHOW_PROGRESS);
	}

	/**
	 * Empty by default; subclasses override it to react when the user cancels the general progress
	 * dialog.
	 */
	protected void onCanceled() {

	}

	/**
	 * Returning true from onTouchEvent consumes touches that reach the dialog, so a tap outside it
	 * does not cancel it. The back key can still cancel it and fire the cancel listeners.
	 */
	protected static class ProgressDlg extends Dialog {

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}

		public ProgressDlg(Context context) {
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {

			// The window feature must be requested before setContentView. With no title and a
			// transparent background, only the layout's content is visible.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			setContentView(R.layout.dialog_progress);
		}
	}

}
