/*
 * Plain-Activity version of BaseActionBarActivity. Requests go through a Client created on first
 * use, and a progress dialog is posted after DEFAULT_PROGESS_DELAY_IN_MS and withdrawn in
 * onSubmit. The Handler, client and managed dialogs follow the same order of calls, but responses
 * are not passed to fragments, and exceptions while showing a dialog are logged instead of thrown.
 * The permission callback and shouldInterceptRequest do nothing and are there for subclasses to
 * override.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

public class BaseActivity extends Activity implements Client.OnSubmitListener {

    /**
     * Dialog ids equal the message ids that show them, and that is how handleMessage picks the
     * dialog.
     */
    static final int DEFAULT_PROGESS_DELAY_IN_MS = 500;
    private static final int DLG_SUBMIT_PROGRESS = -100;
    private static final int MSG_SHOW_SUBMIT_PROGRESS = -100;
    private static final int DLG_PROGRESS = -101;
    private static final int MSG_SHOW_PROGRESS = -101;
    static final String TAG = "BaseActivity";
    private Client client;
    private Handler handler;

    /**
     * Untitled progress dialog on a transparent window. As a non-static inner class, it holds a
     * reference to the activity.
     */
    protected class ProgressDlg extends Dialog {

        @Override
        protected void onCreate(Bundle savedInstanceState) {

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            setContentView(R.layout.dialog_progress);
        }

        public ProgressDlg(Context context) {
            super(context);
        }
    } // end class ProgressDlg extends Dialog

    @Override
    protected Dialog onCreateDialog(int id) {
        // Cancelling submit progress stops the serial request. Cancelling general progress calls
        // the onCanceled hook.
        if (id == DLG_SUBMIT_PROGRESS) {
            Dialog dlg = new ProgressDlg(this);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    stopSubmit();
                }

            });
            return dlg;
        } else if (id == DLG_PROGRESS) {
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
        if (handler != null) {
            return;
        }
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Any exception from showDialog is logged and swallowed, so it does not propagate
                // out of the Handler.
                try {
                    if (msg.what == MSG_SHOW_SUBMIT_PROGRESS) {
                        showDialog(DLG_SUBMIT_PROGRESS);
                    } else if (msg.what == MSG_SHOW_PROGRESS) {
                        showDialog(DLG_PROGRESS);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "baseAct Exception  e   " + e);
                }
            }

        };
    }

    private void initClientIfRequired() {
        if (client != null) {
            return;
        }
        // Built with the application context, so the client holds no reference to this activity.
        client = new Client(getApplicationContext());
        client.setOnSubmitListener(this);
        initHandlerIfRequired();
    }

    void startSubmit(Client.Req req, int delay, boolean isParallel) {
        initClientIfRequired();
        // A serial submit replaces the previous serial request. Parallel submits run alongside
        // other requests.
        if (!isParallel) {
            stopSubmit();
        }

        // With no connection a toast appears and nothing is sent, but a previous serial request
        // has already been stopped.
        if (!Utils.isInternetConnected(this)) {
            Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (isParallel) {
            client.startSubmitParallel(req);
        } else {
            client.startSubmit(req);
        }
        // Any delay other than -1 shows the dialog after the fixed default delay.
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

    /**
     * Expects a client to exist. startSubmit creates one before it calls here.
     */
    public void stopSubmit() {
        client.stopSubmit();
    }

    public void stopSubmitParallel() {
        if (client != null) {
            client.stopSubmitParallel();
        }
    }

    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
        // The client calls this for each response. Removing the dialog also discards it, so the
        // next show creates it again.
        removeDialog(DLG_SUBMIT_PROGRESS);
        // 응답이 왔지만 아직 handler 가 동작하지 않은 경우 메시지 큐에서 pending 된 메시지가 동작하지 않도록
        handler.removeMessages(MSG_SHOW_SUBMIT_PROGRESS);
    }

    protected void onCanceled() {

    }

    public void showProgress() {
        initHandlerIfRequired();
        // If hideProgress runs within the delay, the dialog never appears.
        handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, DEFAULT_PROGESS_DELAY_IN_MS);
    }

    public void hideProgress() {
        removeDialog(DLG_PROGRESS);
        // 응답이 왔지만 아직 handler 가 동작하지 않은 경우 메시지 큐에서 pending 된 메시지가 동작하지 않도록
        handler.removeMessages(MSG_SHOW_PROGRESS);
    }

    /**
     * Shows progress, runs action off the UI thread, then runs postAction, or hides the progress
     * when there is none.
     */
    public class RefreshTask extends AsyncTask<Void, Void, Void> {

        Runnable action, postAction;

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
            if (postAction != null) {
                postAction.run();
            } else {
                hideProgress();
            }
        }
    } // end public class RefreshTask extends AsyncTask<Void, Void, Void> {

    /**
     * Ignores every permission result. Subclasses override it to react.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Returns null for every request. Activity has no such callback, so this runs only when called
     * directly.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return null;
    }

}
