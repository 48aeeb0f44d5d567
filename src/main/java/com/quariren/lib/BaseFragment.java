/*
 * Forwards navigation, progress and request calls from a fragment to its host activity, which must
 * be a BaseActionBarActivity because every forwarding method casts to it. Each submit is tagged
 * with the fragment's class name. onSubmit is an empty hook for subclasses. Calling any of these
 * while detached fails, because getActivity returns null then.
 */
package com.quariren.lib;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {

	public void startActivity(Intent intent) {

		getActivity().startActivity(intent);
	}

	/**
	 * The request is started from the activity, so the result goes to the activity's
	 * onActivityResult rather than this fragment's.
	 */
	public void startActivityForResult(Intent intent, int requestCode) {

		getActivity().startActivityForResult(intent, requestCode);
	}

	/**
	 * RefreshTask mirrors the activity's RefreshTask, but showProgress and hideProgress here route
	 * to the host activity's dialog.
	 */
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

	public void showProgress() {
		((BaseActionBarActivity) getActivity()).showProgress();
	}

	public void hideProgress() {
		((BaseActionBarActivity) getActivity()).hideProgress();
	}

	public void onSubmit(AbClient.Req req, AbClient.Res res) {

	}

	public void startSubmit(AbClient.Req req, int delayForProgressInMs) {

		((BaseActionBarActivity) getActivity()).startSubmitForFrag(getClass()
				.getName(), req, delayForProgressInMs);
	}

	public void startSubmitParallel(AbClient.Req req, int delayForProgressInMs) {

		((BaseActionBarActivity) getActivity())
				.startSubmitParallelForFrag(getClass().getName(), req,
						delayForProgressInMs);
	}

	/**
	 * With no delay given, the default is BaseActivity's 500 ms.
	 */
	public void startSubmit(AbClient.Req req) {

		startSubmit(req, BaseActivity.DEFAULT_PROGESS_DELAY_IN_MS);
	}

	public void startSubmitParallel(AbClient.Req req) {

		startSubmitParallel(req, BaseActivity.DEFAULT_PROGESS_DELAY_IN_MS);
	}

	public void startSubmitWithoutProgress(AbClient.Req req) {

		((BaseActionBarActivity) getActivity())
				.startSubmitWithoutProgressForFrag(getClass().getName(), req);
	}

	public void startSubmitParallelWithoutProgress(AbClient.Req req) {

		((BaseActionBarActivity) getActivity())
				.startSubmitParallelWithoutProgressForFrag(getClass().getName(),
						req);
	}

	public void stopSubmit() {

		((BaseActionBarActivity) getActivity()).stopSubmit();
	}

	public void stopSubmitParallel() {

		((BaseActionBarActivity) getActivity()).stopSubmitParallel();
	}

}
