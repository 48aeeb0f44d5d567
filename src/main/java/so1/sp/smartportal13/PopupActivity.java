/*
 * Shows one of several dialog-style popups, chosen by int extras on the launching intent: a text
 * popup, an image popup, or a message popup that offers to send a promotional text by MMS.
 * onCreate picks the layout and the branch, and wires click handlers that mostly just finish the
 * activity. The message popup can also submit a request whose result comes back through onSubmit.
 * The static isPopupListDlg flag must be set to true before the message popup is launched;
 * onCreate reads and clears it, so each setting admits one popup. The download receiver passes a
 * finished download id to the openDownloadedAttachment overloads, which look up the file and hand
 * it to a viewer.
 */
package so1.sp.smartportal13;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quariren.lib.WeakRefHandler;

import java.io.File;

public class PopupActivity extends BaseActivity implements View.OnClickListener, WeakRefHandler.IOnHandlerMessage {

    private static String TAG = PopupActivity.class.getSimpleName();
    /**
     * mContext is set to this activity in onCreate and is used for AbSetting lookups inside the
     * click handlers; mCon holds the base context.
     */
    Context mContext, mCon;
    AlertDialog confirmDlg, popupMsgDlg;

    static final int MSG_SEND_MMS = 1;
    static final int MSG_FINISH = 2;
    /**
     * Preference key under which the check box stores its skip timestamp; it is read from the
     * "skipKey" extra.
     */
    String skipKey;
    /**
     * These fields are passed to sendSMS by the btn_smart_ok case in onClick; when null, sendSMS
     * uses a bare "mms:" URI.
     */
    String numberData = null;
    String msgData = null;

    /**
     * One-shot gate for the message popup: onCreate finishes at once unless this is true, and sets
     * it back to false after reading it.
     */
    public static boolean isPopupListDlg = false;
    //이벤트 수신용 리시버
    //다운로드가 끝나면 다운된 파일을 연다.
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                //download id 값이 전달됨
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                //다운된 파일 열기
                openDownloadedAttachment(context, downloadId);
            }
        }
    };


    @Override
    public void handleMessage(Message msg) {
        // MSG_SEND_MMS dismisses confirmDlg, shows a notice that MMS is unsupported and closes;
        // MSG_FINISH only closes.
        switch (msg.what) {
            case MSG_SEND_MMS:
                confirmDlg.dismiss();
                Toast.makeText(getBaseContext(), "MMS 지원안함.", Toast.LENGTH_SHORT).show();

                finish();
                break;
            case MSG_FINISH:
                finish();
                break;
        }
    }

    /**
     * Opens the messaging app with ACTION_SENDTO on an "mms:" URI and the body in "sms_body"; for
     * example, number "123" gives "mms:123", and null gives "mms:" so the user picks a recipient.
     */
    private void sendSMS(String number, String msg) {



        Intent mmsIntent = new Intent(Intent.ACTION_SENDTO);
        if (number == null)
            mmsIntent.setData(Uri.parse("mms:"));
        else
            mmsIntent.setData(Uri.parse("mms:" + number));

        mmsIntent.putExtra("sms_body", msg);

        // Starts the intent only when some app can handle it; otherwise nothing happens and no
        // exception is thrown.
        if (mmsIntent.resolveActivity(getPackageManager()) != null) {

            startActivity(mmsIntent);
        }



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Activity 만들어질 때 넘어온 데이터 처리
        super.onCreate(savedInstanceState);
        mCon = getBaseContext();
        // Each extra defaults to -1, meaning absent; popupText and popupImg carry resource ids.
        int intentTextId = getIntent().getIntExtra("popupText", -1);
        int intentImgId = getIntent().getIntExtra("popupImg", -1);
        int intentShowListDlg = getIntent().getIntExtra("popupListDlg", -1);
        int intentShowMsgDlg = getIntent().getIntExtra("popupMsgDlg", -1);


        // finish() only schedules the close, so the setup below still runs for this call.
        if (intentTextId == -1 && intentImgId == -1 && intentShowListDlg == -1 && intentShowMsgDlg == -1) {
            finish();
        }

        // The message popup has its own layout; the text and image popups share activity_popup.
        if (intentShowMsgDlg != -1)
            setContentView(R.layout.activity_popup_new);
        else
            setContentView(R.layout.activity_popup);
        mContext = this;

        // Dims the content behind the popup window to half.
        getWindow().setDimAmount(0.5f);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);


        // The branches are exclusive, in the order text, image, message; if both popupText and
        // popupImg are set, only the text popup is shown.
        if (intentTextId != -1) {
            findViewById(R.id.popup_text).setVisibility(View.VISIBLE);
            ImageView iconView = (ImageView) findViewById(R.id.icon);
            TextView titleView = (TextView) findViewById(R.id.title);
            TextView msgView = (TextView) findViewById(R.id.msg);



            TextView okBtn = (TextView) findViewById(R.id.btn_ok);
            okBtn.setVisibility(View.VISIBLE);
            okBtn.setText(R.string.close);
            okBtn.setOnClickListener(this);


            int iconId = getIntent().getIntExtra("icon", -1);
            String title = getIntent().getStringExtra("title");
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(iconId);
            titleView.setTextColor(getResources().getColor(R.color.top_background));
            titleView.setText(title);
            // intentTextId is a string resource id, so setText(int) resolves it to text.
            msgView.setText(intentTextId);
        }
        else if (intentImgId != -1) {
            ImageView imgView = (ImageView) findViewById(R.id.popup_img);

            imgView.setOnClickListener(this);

            imgView.setImageResource(intentImgId);
            imgView.setVisibility(View.VISIBLE);
        }
        else if (intentShowMsgDlg != -1) {
            // Without the flag set by the caller, the message popup closes before anything is
            // shown.
            if (isPopupListDlg == false) {
                finish();
                return;
            }

            // Cleared here so that a later launch, such as a recreation, does not pass the gate
            // unless the caller sets the flag again.
            isPopupListDlg = false;

            final CheckBox chkDisable = (CheckBox) findViewById(R.id.chk_disable);
            chkDisable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends "del" when the box is checked and "add" when it is unchecked, for the
                    // current user id; on success onSubmit finishes the activity.
                    final Client.ReqSetSmartMsg req = new Client.ReqSetSmartMsg();
                    req.sender = AbSetting.getUserId(mContext);
                    req.tag = (chkDisable.isChecked()) ? "del" : "add";


                    startSubmit(req);
                }
            });




            findViewById(R.id.btn_close).setOnClickListener(this);

            ((ImageButton) findViewById(R.id.btn_smart_ok)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.e("pop","send sms ====> " + AbSetting.getString(mContext,"encrypt_userid"));
                    // The body is the user name in brackets, the business_msg text, and then a URL
                    // built from the user's phone number and business_url.
                    String msg = "[" + AbSetting.getUserName(mContext) + "]"
                            + getResources().getString(R.string.business_msg) + "\n"
                            + Link.getURL(AbSetting.getPhoneNumber(mContext),Link.business_url);


                    // Keeps only the last package segment; for example "a.b.c" becomes "c", while
                    // a name with no dot, or a dot only at index 0, is kept whole.
                    String appName = getPackageName();
                    int loc = appName.lastIndexOf(".");
                    if(loc > 0)
                        appName = appName.substring(loc+1);


                    // The encrypted user id and the app name are appended as a query string to the
                    // signup page link in the second part of the message.
                    String postData = "id=" + AbSetting.getString(mContext,"encrypt_userid") +"&appname="+appName;
                    String infoMsg = getResources().getString(R.string.login_msg) + "\n"
                            + Link.getURL(Constant.phoneNumber,"/page/signup.php?" + postData);

                    // The recipient comes from the "phone" extra; if it is null, sendSMS opens the
                    // composer without a recipient.
                    String number = getIntent().getStringExtra("phone");
                    sendSMS(number, msg + "\n" + infoMsg);
                    finish();
                }
            });

            ((ImageButton) findViewById(R.id.btn_smart_no)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            //finish popup when there is no action for 10 sec
            Thread popupThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(10000);

                        finish();

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            popupThread.start();
            // Returning here skips the check box setup below, so the message popup never gets
            // skipKey handling.
            return;
        }

        // The check box only works with a text or image popup; its handler writes under the
        // skipKey extra.
        int chkTextId = getIntent().getIntExtra("chkText", -1);
        // Any value other than -1 enables the check box; the value is not otherwise used here.
        if (chkTextId != -1) {
            skipKey = getIntent().getStringExtra("skipKey");
            CheckBox chkBox = (CheckBox) findViewById(R.id.chk);
            chkBox.setOnClickListener(this);
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //remove Download Broad cast receiver
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that exception is caught and logged here.
            unregisterReceiver(attachmentDownloadCompleteReceive);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }






    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
        super.onSubmit(req, res);

        // Any error code shows a no-network popup whose action closes the activity; it is kept in
        // popupMsgDlg so that onStop can cancel it.
        if (res.err != Client.ERR_SUCCESS) {
            Log.e("SmartPortal", "PopupActivity, submit error:" + res.err);
            popupMsgDlg = Utils.showPopupMsgWithAction(this, R.mipmap.ic_launcher, R.string.app_name, R.string.no_network_state, android.R.color.black, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            popupMsgDlg.show();
            return;
        }

        // On success only ReqSetSmartMsg closes the popup; other request types leave it open.
        if (req instanceof Client.ReqSetSmartMsg) {
            finish();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chk:
                CheckBox chkBox = (CheckBox) findViewById(R.id.chk);
                // Checking stores the current time in milliseconds under skipKey, and unchecking
                // stores 0; the popup closes either way.
                if (chkBox.isChecked())
                    AbSetting.putLong(this, skipKey, System.currentTimeMillis());
                else
                    AbSetting.putLong(this, skipKey, 0);
                finish();
                break;

            case R.id.btn_ok:
            case R.id.btn_close:
            case R.id.popup_img:
                finish();
                break;

            case R.id.btn_smart_ok:
                sendSMS(numberData, msgData);
                break;
        }

    }



    @Override
    protected void onStop() {
        super.onStop();
        // Open dialogs are cancelled when the activity stops and their references cleared, so
        // onStop does not act on them twice.
        if (popupMsgDlg != null && popupMsgDlg.isShowing()) {
            popupMsgDlg.cancel();
            popupMsgDlg = null;
        }

        if (confirmDlg != null && confirmDlg.isShowing()) {
            confirmDlg.cancel();
            confirmDlg = null;
        }
    }

    /**
     * Looks up the download by id, then opens the file only when the status is successful and the
     * local URI is non-null; the cursor is closed in every case.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        if (downloadManager != null) {

            DownloadManager.Query query = new DownloadManager.Query();

            query.setFilterById(downloadId);

            Cursor cursor = downloadManager.query(query);

            // moveToFirst returns false when no row matches the id, and then nothing is opened.
            if (cursor.moveToFirst()) {

                int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

                if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {

                    openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);

                }
            }
            cursor.close();
        }
    }

    /**
     * Below Android M the path is wrapped in a file URI typed as an APK, whatever MIME type was
     * reported. From M on, only file-scheme URIs are opened, converted through FileProvider with
     * the reported MIME type. If no app can handle the intent, a toast shows the exception.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        //파일의 경로를 알고 있을 때 처리
        if (attachmentUri != null) {
            Log.d(TAG, "-------------------------- openDownloadedAttachment ");
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                    Log.d(TAG, "android M 보다 작음 ");
                    Uri apkURI = Uri.fromFile(new File(attachmentUri.getPath()));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                    startActivity(intent);
                    Log.d(TAG, "android M 보다 작음 ");


                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.d(TAG, "android  " + attachmentUri);
                    Log.d(TAG, "android  " + attachmentMimeType);
                    // Any other scheme, for example content, falls through without opening
                    // anything.
                    if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {

                        File file = new File(attachmentUri.getPath());
                        Log.d(TAG, "file  " + file);

                        Uri contentUri = FileProvider.getUriForFile(context, "so1.sp.smartportal13.kor6271692444fileprovider", file);
                        Log.d(TAG, "0000000000000  Uri " + contentUri);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Log.d(TAG, "111111111111111111111111111111" + attachmentMimeType);
                        intent.setDataAndType(contentUri, attachmentMimeType);
                        Log.d(TAG, "222222222222222222222222222 ");

                        // setFlags replaces any earlier flags, leaving only the read grant, so the
                        // viewer app can read the content URI.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Log.d(TAG, "3333333333333333333333333333333 ");

                        context.startActivity(intent);
                        Log.d(TAG, "a----------------------");
                    }
                }

            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "Eception   " + e, Toast.LENGTH_LONG).show();
            }
        }
    }

}
