/*
 * Base AppCompat activity that runs network requests through a Client created on first use and
 * shows a delayed progress dialog while they run. The startSubmit variants create the client and a
 * Handler, cancel any earlier serial request, then post a delayed message that opens a managed
 * dialog. onSubmit is called by the client with the response; it passes the response on to a
 * tagged fragment and removes both the dialog and any pending show message. showProgress and
 * hideProgress do the same for work not tied to a request, and addTab hosts fragments as
 * action-bar tabs under CONTENT_ID.
 */
package so1.sp.smartportal13;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

public class BaseActionBarActivity extends AppCompatActivity implements Client.OnSubmitListener {

	/**
	 * Untitled dialog with a transparent window showing dialog_progress. onCreateDialog builds it,
	 * so showDialog and removeDialog manage it.
	 */
	protected static class ProgressDlg extends Dialog {
		public ProgressDlg(Context context) {
			super(context);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
			setContentView(R.layout.dialog_progress);
		}
	};
	
	public static final int DEFAULT_PROGESS_DELAY_IN_MS = 500;
	/**
	 * Each dialog id equals the message id that shows it: -100 for submit progress and -101 for
	 * general progress.
	 */
	private static final int DLG_SUBMIT_PROGRESS = -100;
	private static final int MSG_SHOW_SUBMIT_PROGRESS = -100;
	private static final int DLG_PROGRESS = -101;
	private static final int MSG_SHOW_PROGRESS = -101;

	final String TAG = Constant.TAG;
	private Client client;
	private Handler handler;
	/**
	 * Fragment container used by addTab: android.R.id.content from Honeycomb on, otherwise the
	 * app's action_bar_activity_content view.
	 */
	static final int CONTENT_ID = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? 
			android.R.id.content : R.id.action_bar_activity_content;
	
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// The four-argument onCreateView exists only from Honeycomb, so older platforms fall back
		// to the three-argument form.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? 
				super.onCreateView(parent, name, context, attrs) :
					super.onCreateView(name, context, attrs);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Cancelling the submit dialog aborts the serial request. Cancelling the general dialog
		// only calls the onCanceled hook.
		if (id == DLG_SUBMIT_PROGRESS) {
			Dialog dlg = new ProgressDlg(this);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener () {
				@Override
				public void onCancel(DialogInterface dialog) {
					stopSubmit();
				}
			});
			return dlg;
		} else if (id == DLG_PROGRESS) {
			Dialog dlg = new ProgressDlg(this);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener () {
				@Override
				public void onCancel(DialogInterface dialog) {
					onCanceled();
				}
			});
			return dlg;
		}
		return super.onCreateDialog(id);
	}
	
	private void initHandlerIfRequired() {
		if (handler != null) {
			return;
		}
		// Built without a Looper argument, so it handles messages on the thread that first calls
		// this method, and showDialog runs there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_SHOW_SUBMIT_PROGRESS) {
					showDialog(DLG_SUBMIT_PROGRESS);
				} else if ( msg.what == MSG_SHOW_PROGRESS) {
					showDialog(DLG_PROGRESS);
				}
			}
		};
	}
	
	private void initClientIfRequired() {
		if (client != null) {
			return;
		}
		client = new Client(getApplicationContext());
		client.setOnSubmitListener(this);
		initHandlerIfRequired();
	}
	
	/**
	 * Puts in a client built elsewhere and registers this activity as its listener, so its
	 * responses reach onSubmit.
	 */
	protected void setClient(Client client) {
		if ( this.client != null ) {
			this.client = null;
		}
		this.client = client;
		this.client.setOnSubmitListener(this);
		
		initHandlerIfRequired();
	}
	
	/**
	 * Tag of the fragment that should get responses. Only the ForFrag variants assign it, and
	 * onSubmit reads it.
	 */
	String startSubmitFragmentTag;
	void startSubmit(Client.Req req, int delay, boolean isParallel) {
		initClientIfRequired();
		// A serial submit first stops the previous serial request. A parallel submit leaves
		// running requests alone.
		if (!isParallel) {
			stopSubmit();
		}
		
		// This check comes after stopSubmit, so with no connection the previous serial request is
		// still cancelled and nothing new starts.
		if (Utils.isInternetConnected(this) == false) {
			Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (isParallel) {
			client.startSubmitParallel(req);
		} else {
			client.startSubmit(req);
		}
		// delay works only as a switch. -1 means no dialog, and any other value shows it after
		// DEFAULT_PROGESS_DELAY_IN_MS: startSubmitForFrag(tag, req, 2000) still waits 500 ms.
		if (delay != -1) {
			handler.sendEmptyMessageDelayed(MSG_SHOW_SUBMIT_PROGRESS, DEFAULT_PROGESS_DELAY_IN_MS);
		}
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
	
	public void startSubmitWithoutProgressForFrag(String tag, Client.Req req) {
		startSubmitFragmentTag = tag;
		startSubmit(req, -1, false);
	}
	
	public void startSubmitForFrag(String tag, Client.Req req, int delay) {
		startSubmitFragmentTag = tag;
		startSubmit(req, delay, false);
	}
	
	public void startSubmitParallelWithoutProgressForFrag(String tag, Client.Req req) {
		startSubmitFragmentTag = tag;
		startSubmit(req, -1, true);
	}
	
	public void startSubmitParallelForFrag(String tag, Client.Req req, int delay) {
		startSubmitFragmentTag = tag;
		startSubmit(req, delay, true);
	}
	
	/**
	 * Expects client to exist, which holds after any startSubmit or setClient call.
	 */
	public void stopSubmit() {
		client.stopSubmit();
	}

	public void stopSubmitParallel() {
		if ( client != null ) {
			client.stopSubmitParallel();
		}
	}
	
	@Override
	public void onSubmit(Client.Req req, Client.Res res) {
		// BaseFragment passes its class name as the tag, and addTab uses that same name as the tab
		// fragment's tag, so the lookup finds the tab's fragment.
		if (startSubmitFragmentTag != null) {
			FragmentManager fm = getSupportFragmentManager();
			BaseFragment frag = (BaseFragment) fm.findFragmentByTag(startSubmitFragmentTag);
			if (frag != null) {
				frag.onSubmit(req, res);
			}
		}
		
		// removeDialog also discards the dialog instance, so the next showDialog builds a fresh
		// one through onCreateDialog.
		removeDialog(DLG_SUBMIT_PROGRESS);
		// 응답이 왔지만 아직 handler 가 동작하지 않은 경우 메시지 큐에서 pending 된 메시지가 동작하지 않도록
		handler.removeMessages(MSG_SHOW_SUBMIT_PROGRESS);
	}
	
	protected void onCanceled() {
		
	}
	
	/**
	 * The dialog appears only if hideProgress has not run within DEFAULT_PROGESS_DELAY_IN_MS, so
	 * short tasks never flash it.
	 */
	public void showProgress() {
		initHandlerIfRequired();
		handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, DEFAULT_PROGESS_DELAY_IN_MS);
	}
	
	public void hideProgress() {
		removeDialog(DLG_PROGRESS);
		// 응답이 왔지만 아직 handler 가 동작하지 않은 경우 메시지 큐에서 pending 된 메시지가 동작하지 않도록
		handler.removeMessages(MSG_SHOW_PROGRESS);
	}
	
	/**
	 * Runs action on a background thread, between showProgress and either postAction or
	 * hideProgress on the UI thread.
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
			// A supplied postAction replaces hideProgress, so postAction must hide the progress
			// itself if that is wanted.
			if (postAction != null) {
				postAction.run();
			} else {
				hideProgress();
			}
		}
	}

	protected int getTabResId() {
		return R.layout.actionbar_tab;
	}
	
	public void addTab(Class<?> cls, int titleId, int iconId, boolean selected) {
		ActionBar ab = getSupportActionBar();
		 
		// Enable tabs in action bar
		if (ab.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
		ActionBar.Tab tab = ab.newTab();
		
		// Passing -1 as iconId or titleId leaves that part of the custom tab view as the layout
		// defines it.
		tab.setCustomView(getTabResId());
		View customView = tab.getCustomView();
		if ( iconId != -1 ) {
			Utils.setLayoutIcon(customView, iconId);
		}
		if ( titleId != -1 ) {
			Utils.setLayoutText(customView, titleId);
		}
		// The class name also serves as the fragment tag, so each class gets one fragment that is
		// reused across selections.
		tab.setTag(cls.getName());
		tab.setTabListener(new ActionBar.TabListener() {
			// This tab's own fragment, kept so onTabUnselected can detach it.
			Fragment frag;
			
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ftrans) {
				if (frag != null) {
					// Detaching keeps the fragment and its state in the manager, so selecting the
					// tab again reattaches it instead of rebuilding it.
					ftrans.detach(frag);
				}
			}
			
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ftrans) {
				String tag = (String) tab.getTag();
				// The tag lookup comes first so that a fragment the manager already holds is
				// reused.
				frag = getSupportFragmentManager().findFragmentByTag(tag);
				if (frag == null) {
					frag = Fragment.instantiate(BaseActionBarActivity.this, tag);
					// 프래그먼트를 CONTENT_ID에 붙이고 그 프래그먼트의 태그를 tag로 지정한다
					ftrans.replace(CONTENT_ID, frag, tag);
				} else {
					if (frag.isDetached()) {
						ftrans.attach(frag);
					}
				}
			}
			
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ftrans) {
			}
		});
		// With selected true the tab is selected at once, which fires onTabSelected and adds its
		// fragment.
		ab.addTab(tab, selected);
	}
}
