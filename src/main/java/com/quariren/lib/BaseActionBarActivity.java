/*
 * Base activity that wires an AbClient to delayed progress dialogs and fragment tabs. Each submit
 * call records an optional fragment tag, starts a serial or parallel request, and may post a
 * delayed message that shows a cancellable progress dialog. onSubmit receives every result,
 * forwards it to the tagged fragment and removes the dialog and any pending show message.
 * Cancelling the submit dialog stops the serial request, while the separate dialog used by
 * showProgress and RefreshTask calls the onCanceled hook. Tabs map to fragment classes that are
 * created once, then detached and reattached.
 */
package com.quariren.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

/**
 * <p>
 * Every actionbar activity should extend this class.
 * </p>
 *
 * <p>
 * Use startSubmit(Req) to start submit task.
 * If a task is started then overwritten when task is running, error is delivered to listener and started newly.
 * By default, a progress dialog is shown during submit.
 * </p>
 *
 * <p>
 * startSubmitParallel(Req) is called to start parallel submit task.
 * parallel submit task is cancelled only when stopSubmitParallel is called.
 * </p>
 */
public class BaseActionBarActivity extends AppCompatActivity implements AbClient.OnSubmitListener {
    public static final int DEFAULT_PROGESS_DELAY_IN_MS = 500;
    /**
     * Before HONEYCOMB the content container is this library's own layout id.
     */
    final static int CONTENT_ID = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
            android.R.id.content : R.id.action_bar_activity_content);
    /**
     * Dialog ids and message codes share values but live apart: one set goes to showDialog, the
     * other is Handler what codes.
     */
    private static final int DLG_PROGRESS = -101;
    private static final int MSG_SHOW_PROGRESS = -101;
    private static  final int DLG_SUBMIT_PROGRESS = -100;
    private static  final int MSG_SHOW_SUBMIT_PROGRESS = -100;

    final String TAG = Constant.TAG;
    private AbClient client;
    private Handler handler;
    String startSubmitFragmentTag;

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // The four-argument Activity method exists only from HONEYCOMB on; older platforms use the
        // three-argument one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                super.onCreateView(parent, name, context, attrs) :
                super.onCreateView(name, context, attrs);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DLG_SUBMIT_PROGRESS) {
            Dialog dlg = new ProgressDlg(this);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // stopSubmit sends ERR_CANCEL back through onSubmit, which removes this
                    // dialog.
                    stopSubmit();
                }
            });

            return dlg;
        }

        if (id == DLG_PROGRESS) {
            Dialog dlg = new ProgressDlg(this);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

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
        if (handler != null)
            return;

        // Bound to the looper of the creating thread; delaying messages here lets a dialog appear
        // only when work outlasts the delay.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_SHOW_SUBMIT_PROGRESS)
                    showDialog(DLG_SUBMIT_PROGRESS);
                else if (msg.what == MSG_SHOW_PROGRESS)
                    showDialog(DLG_PROGRESS);
            }
        };
    }

    private void initClientIfRequired() {
        if (client != null)
            return;

        // The application context is what the static AbClient context then holds.
        client = new AbClient(getApplicationContext());
        client.setOnSubmitListener(this);
        initHandlerIfRequired();
    }

    /**
     * An earlier client is replaced without stopping its tasks, and its listener still points
     * here.
     */
    protected void setClient(AbClient client) {
        if (this.client != null)
            this.client = null;

        this.client = client;
        this.client.setOnSubmitListener(this);
        initHandlerIfRequired();
    }

    void startSubmit(AbClient.Req req, int delay, boolean parallel) {
        initClientIfRequired();

        if (!parallel) {
            // The previous serial request is cancelled before the connectivity check, so its
            // ERR_CANCEL reaches onSubmit even if the new request is not sent, routed by the tag
            // the caller has just set.
            stopSubmit();
        }

        if (!Utils.isInternetConnected(this)) {
            // With no connection only a toast is shown; onSubmit is not called and no progress is
            // scheduled.
            Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (parallel) {
            client.startSubmitParallel(req);
        } else {
            client.startSubmit(req);
        }

        // Any delay other than -1 shows the progress dialog after that delay.
        if (delay != -1)
            handler.sendEmptyMessageDelayed(MSG_SHOW_SUBMIT_PROGRESS, delay);
    }

    /**
     * With the 500 ms default delay, a reply that arrives sooner never shows the dialog.
     */
    public void startSubmit(AbClient.Req req) {
        startSubmitFragmentTag = null;
        startSubmit(req, DEFAULT_PROGESS_DELAY_IN_MS, false);
    }

    public void startSubmitWithoutProgress(AbClient.Req req) {
        startSubmitFragmentTag = null;
        startSubmit(req, -1, false);
    }

    public void startSubmitParallel(AbClient.Req req) {
        startSubmitFragmentTag = null;
        startSubmit(req, DEFAULT_PROGESS_DELAY_IN_MS, true);
    }

    public void startSubmitParallelWithoutProgress(AbClient.Req req) {
        startSubmitFragmentTag = null;
        startSubmit(req, -1, true);
    }

    // Variants that also deliver the result to the fragment with the given tag

    public void startSubmitWithoutProgressForFrag(String tag, AbClient.Req req) {
        // The tag names a BaseFragment looked up through the support fragment manager when the
        // reply arrives.
        startSubmitFragmentTag = tag;
        startSubmit(req, -1, false);
    }

    public void startSubmitForFrag(String tag, AbClient.Req req, int delay) {
        startSubmitFragmentTag = tag;
        startSubmit(req, delay, false);
    }

    public void startSubmitParallelWithoutProgressForFrag(String tag, AbClient.Req req) {
        startSubmitFragmentTag = tag;
        startSubmit(req, -1, true);
    }

    public void startSubmitParallelForFrag(String tag, AbClient.Req req, int delay) {
        startSubmitFragmentTag = tag;
        startSubmit(req, delay, true);
    }

    public void stopSubmit() {
        if (client != null)
            client.stopSubmit();
    }

    public void stopSubmitParallel() {
        if (client != null)
            client.stopSubmitParallel();
    }

    /**
     * Runs on the UI thread, both for finished requests and for cancel results from the stop
     * methods.
     */
    public void onSubmit(AbClient.Req req, AbClient.Res res) {
        // The tag of the last submit; plain submits clear it, so their replies reach no fragment.
        if (startSubmitFragmentTag != null) {
            // A tag with no fragment simply skips forwarding.
            BaseFragment currF = (BaseFragment) getSupportFragmentManager().findFragmentByTag(startSubmitFragmentTag);
            if (currF != null)
                currF.onSubmit(req, res);
        }

        // Serial and parallel submits share this dialog and message, so the first result to arrive
        // removes progress for all of them.
        removeDialog(DLG_SUBMIT_PROGRESS);
        handler.removeMessages(MSG_SHOW_SUBMIT_PROGRESS);
    }

    public void showProgress() {
        initHandlerIfRequired();
        // The dialog appears after the default delay unless hideProgress runs first.
        handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, DEFAULT_PROGESS_DELAY_IN_MS);
    }

    public void hideProgress() {
        // Removes a shown dialog and cancels a pending show, so an early hide keeps the dialog
        // from ever appearing.
        removeDialog(DLG_PROGRESS);
        handler.removeMessages(MSG_SHOW_PROGRESS);
    }

    protected static class ProgressDlg extends Dialog {
        public ProgressDlg(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Window features must be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(R.layout.dialog_progress);
        }
    }

    /**
     * Override to give tabs a different layout; addTab fills its icon and label through Utils.
     */
    protected int getTabResId() {
        return R.layout.actionbar_tab;
    }

    public void addTab(Class<?> fragment, int labelId, int iconId, boolean selected) {

        ActionBar bar = getSupportActionBar();
        // The first tab added switches the action bar into tab mode.
        if (bar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS)
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.Tab tab = bar.newTab();
        tab.setCustomView(getTabResId());
        View view = tab.getCustomView();
        // -1 leaves that icon or label of the layout untouched.
        if (iconId != -1)
            Utils.setLayoutIcon(view, iconId);
        if (labelId != -1)
            Utils.setLayoutText(view, labelId);
        // The class name serves both as the fragment tag and as the class to instantiate.
        tab.setTag(fragment.getName());

        tab.setTabListener(new ActionBar.TabListener() {
            // The fragment this tab last showed, detached again when the tab is unselected.
            Fragment frag;

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                String name = (String) tab.getTag();

                Fragment f = getSupportFragmentManager().findFragmentByTag(name);
                // First selection creates the fragment and replaces the content with it; later
                // selections reattach the kept instance, so its state survives tab switches.
                if (f == null) {
                    frag = Fragment.instantiate(BaseActionBarActivity.this, name);
                    ft.replace(CONTENT_ID, frag, name);
                } else {
                    frag = f;
                    if (f.isDetached())
                        ft.attach(frag);
                }
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Detaching keeps the fragment in the manager, so findFragmentByTag finds it on
                // the next selection.
                if (frag != null)
                    ft.detach(frag);
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

            }
        });

        // selected true makes this tab current, which runs onTabSelected.
        bar.addTab(tab, selected);
    }

    /**
     * Called when the user cancels the DLG_PROGRESS dialog; does nothing unless overridden.
     */
    protected void onCanceled() {
    }

    /**
     * Runs action in the background while the progress is shown.
     * A given postAction runs afterwards instead of hiding the progress.
     */
    public class RefreshTask extends AsyncTask<Void, Void, Void> {
        /**
         * Runs on a background thread, so it must not touch views.
         */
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
        protected Void doInBackground(Void... unused) {
            action.run();
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // onPostExecute runs on the UI thread, so postAction may update views.
            if (postAction != null) {
                postAction.run();
            } else {
                hideProgress();
            }
        }
    }
}
