/*
 * Base for fragments hosted by BaseActionBarActivity: progress, submit and activity-start calls go
 * to the host. Each submit is tagged with the fragment's class name, so the host's onSubmit can
 * find this fragment and call its onSubmit. Every delegating method casts getActivity(), so it
 * needs an attached host of that type.
 */
package so1.sp.smartportal13;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
	
	@Override
	public void startActivity(Intent intent) {
		getActivity().startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Starting from the activity sends the result to the activity's onActivityResult, not the
		// fragment's.
		getActivity().startActivityForResult(intent, requestCode);
	}
	
	public void showProgress() {
		((BaseActionBarActivity)getActivity()).showProgress();
	}
	
	public void hideProgress() {
		((BaseActionBarActivity)getActivity()).hideProgress();
	}
	
	/**
	 * The class name matches the tag addTab gives this fragment, which is how the response gets
	 * back to it.
	 */
	public void startSubmit(Client.Req req, int delay) {
		((BaseActionBarActivity) getActivity()).
			startSubmitForFrag(getClass().getName(), req, delay);
	}
	
	public void startSubmitParallel(Client.Req req, int delay) {
		((BaseActionBarActivity) getActivity()).
			startSubmitParallelForFrag(getClass().getName(), req, delay);
	}
	
	public void startSubmit(Client.Req req) {
		startSubmit(req, BaseActionBarActivity.DEFAULT_PROGESS_DELAY_IN_MS);		
	}
	
	public void startSubmitParallel(Client.Req req) {
		startSubmitParallel(req, BaseActionBarActivity.DEFAULT_PROGESS_DELAY_IN_MS);		
	}
	
	public void startSubmitWithoutProgress(Client.Req req) {
		((BaseActionBarActivity) getActivity()).
			startSubmitWithoutProgressForFrag(getClass().getName(), req);
	}
	
	public void startSubmitParallelWithoutProgress(Client.Req req) {
		((BaseActionBarActivity) getActivity()).
			startSubmitParallelWithoutProgressForFrag(getClass().getName(), req);
	}
	
	
	public void stopSubmit() {
		((BaseActionBarActivity) getActivity()).stopSubmit();
	}
	
	public void stopSubmitParallel() {
		((BaseActionBarActivity) getActivity()).stopSubmitParallel();
	}
	
	/**
	 * Hook for responses to requests this fragment started. It does nothing by default.
	 */
	public void onSubmit(Client.Req req, Client.Res res) {

	}
	
	/**
	 * Uses the host's showProgress and hideProgress, so the fragment and the activity share one
	 * progress dialog.
	 */
	public class RefreshTask extends AsyncTask<Void, Void, Void> {

		Runnable action, postAction;
		
		public RefreshTask(Runnable action, Runnable postAction) {
			this.action   = action;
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
			if (postAction != null) {
				postAction.run();
			} else {
				hideProgress();
			}
		}
	}
}
