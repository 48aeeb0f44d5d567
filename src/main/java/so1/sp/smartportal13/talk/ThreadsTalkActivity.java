/*
 * Runs one chat thread screen. It finds the thread from the intent extras (a server threadId, a
 * local clientThreadId, or both), loads the participants, and lists talks from the local database
 * through a cursor-backed adapter. sendTalk first stores each outgoing talk as a pending row and
 * then submits it. Up to ten text sends can be in flight at once, and extra ones wait in a queue;
 * images and videos each go through their own queue, one upload at a time, and onSubmit moves
 * every queue forward. A thread that so far exists only on the device gets its server id from the
 * first successful send or from a receiver-id lookup; its rows, join users and files are then
 * re-keyed. The screen also handles emoticon panels, a paged member picker, read receipts and
 * per-talk actions.
 */
package so1.sp.smartportal13.talk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.Talk;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.TalkColumns;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

/**
 * Registers itself as both the click and the long-click listener for list rows, emoticon cells and
 * buttons, so onClick and onLongClick dispatch on the view id, and list rows carry their Talk in
 * the view tag.
 */
public class ThreadsTalkActivity extends BaseTalkActivity implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "ThreadsTalkActivity";

    /**
     * Number of extra rows asked for each time the user scrolls near the top; listCnt grows by
     * this step.
     */
    public static final long INC_LIST_CNT = 50L;

    EditText inputTalk;
    Button btnSend;

    TextView titleView;
    Button btnDelete;
    ImageButton btnEmo, btnMore, btnSelImg;
    ListView talkList;

    ViewPager emoViewPager;
    EmoSliderAdapter emoViewPagerAdapter;

    GifView emoPreview;
    ImageView emoPngPreview;
    RelativeLayout layoutEmoPreview;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    final int REQ_DELETE = 13234;
    final int REQ_SETTING = 13235;
    final int REQ_PICK_IMAGES = 13236;
    final int REQ_CAMERA = 13237;
    final int REQ_GALLERY = 13238;
    final int REQ_PICK_VIDEO = 13239;

    /**
     * EMO_INDEX is the view id given to the built-in emoticon tab button and a case label in
     * onClick; EMO_ADD_INDEX and EMO_ADD_DEFAULT are tag values that procEmoAddItem compares.
     */
    final int EMO_INDEX = 655325;
    final int EMO_ADD_INDEX = 652325;
    final int EMO_ADD_DEFAULT = 652324;

    /**
     * receiverIds joins the other participants' user ids with '|' and receiverNames joins their
     * names with ','; refreshTalkJoinUserData rebuilds both, and sendTalk splits receiverIds to
     * count unread receivers.
     */
    String userName, userId, receiverIds, receiverNames, commRoomId;

    /**
     * 1 for a group thread, 0 otherwise; a value from the stored thread overrides the intent
     * extra.
     */
    int isGroup = 0;

    /**
     * Set true at the end of onCreate and cleared at the end of onResume, so only the first
     * display after creation scrolls to the newest talk.
     */
    boolean doLastScroll;

    /**
     * Owned by this activity: each replacement closes the previous cursor first, and onDestroy
     * closes the last one.
     */
    Cursor cursor = null;

    LinearLayout layoutEmoBtns, layoutEmoAdd;
    ArrayList<ImageButton> emoBtns = new ArrayList<>();

    /**
     * File created by Utils.takePicture for the camera capture; REQ_CAMERA copies it into the
     * thread directory.
     */
    File tmpPictureFile;

    final int DIALOG_RESEND = 0;
    final int DIALOG_DELETE = 1;

    /**
     * Dialog id used by onFailedTalk and onCreateDialog.
     */
    public static final int DLG_FAILED_SMS = 1;
    public static final int DLG_TALK_POPUP = 2;

    ArrayList<User> users;

    /**
     * Local thread row, null until the thread exists in the database; several branches use null to
     * mean the thread is not stored yet.
     */
    TalkDatabaseHelper.Thread curThread;
    /**
     * Talk most recently built by sendTalk; onSubmit reads its date and body to rebuild the thread
     * summary, and setClientThreadIfNeeds reads its date.
     */
    TalkDatabaseHelper.Talk lastSendTalk;
    /**
     * Text send requests currently in flight; sendTalk raises it up to LIMIT_PARALLEL_TALK, and
     * onSubmit lowers it only when the text queue is empty.
     */
    int parallelTalkCnt;

    long lastTalkId = -1;
    /**
     * Local thread row id, -1 until setClientThreadIfNeeds inserts a row or one is found in the
     * database.
     */
    long clientThreadId = -1;

    /**
     * FIFO queues: for images and videos the head is the request being uploaded and stays in the
     * list until onSubmit removes it; text requests wait here only when the parallel limit is
     * reached.
     */
    ArrayList<Client.Req> reqVideoQue = new ArrayList<>();
    ArrayList<Client.Req> reqImageQue = new ArrayList<>();
    ArrayList<Client.Req> reqTalkQue = new ArrayList<>();

    final int LIMIT_PARALLEL_TALK = 10;

    DeleteThreadTalksActivity.TalkListAdapter talkAdapter = null;

    /**
     * Row limit for the thread-id and client-id talk queries; starts at 50 and grows by
     * INC_LIST_CNT.
     */
    long listCnt = 50;
    /**
     * From the "behind" extra; when true, the input bar and more button are hidden and no read
     * receipts are sent.
     */
    boolean behind = false;
    /**
     * True while the first visible row index is below 3; the scroll listener loads older talks
     * only then.
     */
    boolean doLoadData = false;

    /**
     * Removes talk rows, join-user rows and the thread row for a server thread id, then the
     * thread's files through Utils.delete.
     */
    static public void deleteThread(Context context, TalkDatabaseHelper helper, long threadId) {
        helper.deleteTalksByThreadId(threadId);
        helper.deleteTalkJoinUserByThreadId(threadId);
        helper.deleteThreadById(threadId);
        Utils.delete(context, threadId);
    }

    /**
     * Same clean-up keyed by the local thread id; the files are under the directory for (-1,
     * clientThreadId), where a thread's files live before it has a server id.
     */
    static public void deleteThreadByClientThreadId(Context context, TalkDatabaseHelper helper, long clientThreadId) {
        helper.deleteTalksByClientThreadId(clientThreadId);
        helper.deleteTalkJoinUserByClientThreadId(clientThreadId);
        helper.deleteThreadByClientId(clientThreadId);
        Utils.deleteRecursive(new File(Utils.getNewPathname(context, -1, clientThreadId)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");

        // Result codes are screen-specific: 1 is a custom success or delete signal for the app's
        // own screens, and RESULT_OK is used only for the camera.
        switch (requestCode) {
            // After the delete screen returns, cached images for the removed ids are dropped.
            // There is no break, so control continues into REQ_GALLERY: a result of 1 from either
            // screen deletes the whole thread and closes.
            case REQ_DELETE:
                talkAdapter.removeImgsByIds();
            case REQ_GALLERY:
                if (resultCode == 1) {
                    deleteThread(this, dbHelper, threadId);
                    finishWithCancelPush();
                }
                break;
            // Result 1 means the members changed and are reloaded, 2 exits the room and 3 deletes
            // it. For a group exit the local data is removed first, and the screen closes only
            // when ResExitGroupTalk reaches onSubmit, which finishes on both success and error.
            case REQ_SETTING:
                if (resultCode == 1) {
                    updateTalkJoinUser();
                } else if (resultCode == 2) { // exit
                    deleteThread(this, dbHelper, threadId);
                    if (curThread.isGroup == 1) {
                        Client.ReqExitGroupTalk req = new Client.ReqExitGroupTalk();
                        req.sender = userId;
                        req.userid = userId;
                        req.threadId = threadId;
                        startSubmit(req);
                    } else {
                        finishWithCancelPush();
                    }
                } else if (resultCode == 3) {
                    deleteThread(this, dbHelper, threadId);
                    finishWithCancelPush();
                }
                break;
            case REQ_PICK_IMAGES:
                if (resultCode == 1) {

                    // File list returned by the album screen under "files"; a missing list ends
                    // handling with the panel still open.
                    ArrayList<File> temporaryImages = (ArrayList<File>) intent.getSerializableExtra("files");

                    if (temporaryImages == null) return;

                    // an upload in progress sends the next queued image itself
                    int queued = reqImageQue.size();
                    // Each picked file is copied into the thread directory, and sendTalk runs from
                    // the copy's completion callback, which appends the image to reqImageQue. The
                    // loop waits 100 ms between starting copies.
                    try {
                        for (final File f : temporaryImages) {
                            final String pathname = Utils.getNewPathname(this, threadId, clientThreadId, f.getName());
                            Utils.copyBitmapFileWithCompleteAction(f, new File(pathname), new Runnable() {
                                @Override
                                public void run() {
                                    sendTalk(pathname, -1, Talk.TYPE_IMAGE); // image
                                }
                            });
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    toggleSelImgLayout(false);

                    // The head is started here only when the queue was empty before this batch; if
                    // uploads were already queued, the running one's completion in onSubmit chains
                    // to the new entries.
                    if (queued == 0 && reqImageQue.size() > 0) {
                        startSubmitWithoutProgress(reqImageQue.get(0));
                    }

                    updateView();
                }
                break;
            case REQ_CAMERA:
                // The camera reports RESULT_OK, not the custom 1; on cancel the temporary file
                // reference is dropped.
                if (resultCode == RESULT_OK) {
                    if (tmpPictureFile != null) {
                        final String pathname = Utils.getNewPathname(this, threadId, clientThreadId, tmpPictureFile.getName());
                        final File dstFile = new File(pathname);
                        Utils.copyBitmapFileWithCompleteAction(tmpPictureFile, dstFile, new Runnable() {
                            @Override
                            public void run() {
                                sendTalk(pathname, -1, Talk.TYPE_IMAGE); // image
                            }
                        });
                        toggleSelImgLayout(false);

                        // A size of 1 means this image is the only queued one, so no running
                        // upload would pick it up; larger sizes are left to onSubmit.
                        if (reqImageQue.size() == 1) {
                            startSubmitWithoutProgress(reqImageQue.get(0));
                        }

                        updateView();
                    }
                } else {
                    tmpPictureFile = null;
                }
                break;
            case REQ_PICK_VIDEO:
                // A cancelled picker gives no intent, so there is nothing to read.
                if (intent == null) return;

                Uri selectedImage = intent.getData();
                String selectPath = getPathFromUri(selectedImage);
                File srcFile = new File(selectPath);

                // Videos larger than Constant.POST_MAX_SIZE_IN_BYTES are rejected with an alert
                // before any copy is made.
                if (srcFile.length() > Constant.POST_MAX_SIZE_IN_BYTES) {
                    Utils.alert(this, R.string.sel_img_mov, R.string.file_size_limit);
                    break;
                }

                try {
                    final String pathname = Utils.getNewPathname(this, threadId, clientThreadId, srcFile.getName());
                    // The completion callback queues the video through sendTalk; the head is
                    // started below only if it is the sole entry.
                    Utils.copy(srcFile, new File(pathname), new Runnable() {
                        @Override
                        public void run() {
                            sendTalk(pathname, -1, Talk.TYPE_VIDEO); // video
                        }
                    });
                    Thread.sleep(100);

                    toggleSelImgLayout(false);

                    if (reqVideoQue.size() == 1) {
                        startSubmitWithoutProgress(reqVideoQue.get(0));
                    }

                    updateView();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Computes a cutoff of 14 days ago with HOUR (the 12-hour field), MINUTE and MILLISECOND set
     * to zero and SECOND left unchanged. It then deletes the file at each path in column 0 of the
     * query for older images. Only files are removed here; database rows are not touched.
     */
    void clearHistoryImages() {
        // 14일 이상 되는 이미지 삭제..
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.add(java.util.Calendar.DATE, -14);
        calendar.set(java.util.Calendar.HOUR, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);

        long twoWeekAgoTimeInMillis = calendar.getTimeInMillis();
        Cursor c = dbHelper.queryImagesAtOlder(twoWeekAgoTimeInMillis);
        // An empty result skips the loop; the cursor is closed in either case.
        if (c.moveToFirst() && c.getCount() > 0) {
            do {
                String path = c.getString(0);
                File f = new File(path);
                f.delete();
            } while (c.moveToNext());
        }
        c.close();

    }

    /**
     * Sends content from a share intent. EXTRA_STREAM wins over EXTRA_TEXT. Media is copied into
     * the thread directory first and queued from the copy's completion callback.
     */
    void sendShareTalkIfExist() {
        if (getIntent().hasExtra(Intent.EXTRA_STREAM) == true) {

            Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            final String pathname = Utils.getNewPathname(this, threadId, clientThreadId, uri.getPath());
            File dstFile = new File(pathname);
            File srcFile = new File(uri.getPath());

            // The canonical-path check refuses streams that point into this app's own data
            // directory, so no private file gets copied and sent.
            if (isInsideAppDataDir(srcFile)) {
                Log.e(TAG, "Shared stream points into app data: " + uri);
                return;
            }

            // The MIME type picks the path: png, jpg or jpeg go through a bitmap copy as an image,
            // mp4 is copied raw as a video, and anything else is copied raw and still sent as an
            // image.
            String mimeType = Utils.getMimeType(srcFile.getAbsolutePath());
            if (mimeType.contains("png") || mimeType.contains("jpg") || mimeType.contains("jpeg")) {
                Utils.copyBitmapFileWithCompleteAction(srcFile, dstFile, new Runnable() {
                    @Override
                    public void run() {
                        sendTalk(pathname, -1, Talk.TYPE_IMAGE);
                        // The queue check sits inside the callback because sendTalk only enqueues
                        // after the copy finishes; a size of 1 means no upload is running to chain
                        // from.
                        if (reqImageQue.size() == 1) {
                            startSubmitWithoutProgress(reqImageQue.get(0));
                        }
                    }
                });
            } else if (mimeType.contains("mp4")) {
                Utils.copyFileWithCompleteAction(srcFile, dstFile, new Runnable() {
                    @Override
                    public void run() {
                        sendTalk(pathname, -1, Talk.TYPE_VIDEO);
                        if (reqVideoQue.size() == 1) {
                            startSubmitWithoutProgress(reqVideoQue.get(0));
                        }
                    }
                });
            } else {
                Utils.copyFileWithCompleteAction(srcFile, dstFile, new Runnable() {
                    @Override
                    public void run() {
                        sendTalk(pathname, -1, Talk.TYPE_IMAGE);
                        if (reqImageQue.size() == 1) {
                            startSubmitWithoutProgress(reqImageQue.get(0));
                        }
                    }
                });
            }

            updateView();
        } else if (getIntent().hasExtra(Intent.EXTRA_TEXT) == true) {
            String message = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            // Shared text is sent at once as a text talk with no copy step.
            sendTalk(message, -1, Talk.TYPE_TEXT);
        }
    }

    /**
     * Compares canonical paths so that ".." parts and links resolve first. It matches the data
     * directory itself or anything below it plus a separator: with dataDir /d/app, "/d/app/f" is
     * inside and "/d/app2/f" is not. An IOException returns true, so a path that cannot be
     * resolved is treated as inside and refused.
     */
    private boolean isInsideAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread_talk);

        Intent intent = getIntent();
        // A missing extra gives -1 for either id and 0 for isGroup.
        threadId = intent.getLongExtra("threadId", -1);
        clientThreadId = intent.getLongExtra("clientThreadId", -1);
        commRoomId = intent.getStringExtra("commRoomId");
        isGroup = intent.getIntExtra("isGroup", 0);
        users = (ArrayList<User>) intent.getSerializableExtra("users");

        dbHelper = TalkDatabaseHelper.getInstance(this);

        // When a server id is given, the row is looked up by it and supplies clientThreadId; if
        // that row is missing, the client id is tried. Users come from the intent when present,
        // otherwise from the join table.
        if (threadId != -1) {
            curThread = dbHelper.getThreadById(threadId);
            if (curThread != null) {
                clientThreadId = curThread.clientId;
            } else {
                if (clientThreadId != -1) {
                    curThread = dbHelper.queryThreadByClientId(clientThreadId);
                }
            }
            if (users == null) {
                users = dbHelper.getUsersByThreadId(threadId, -1);
            }
            // Old image files are pruned only when some thread id is known.
            clearHistoryImages();
        } else if (clientThreadId != -1) {
            curThread = dbHelper.queryThreadByClientId(clientThreadId);
            if (users == null) {
                users = dbHelper.queryUsersByClientThreadId(clientThreadId);
            }
            clearHistoryImages();
        }
        // The stored thread's flag replaces the intent's isGroup.
        if (curThread != null)
            isGroup = curThread.isGroup;

        // With no participants the screen closes and onCreate returns before any view setup.
        if (users == null || users.size() == 0) {
            Log.e(TAG, "no user");
            finishWithCancelPush();
            return;
        }
        // A room not yet on the server with more than two people is a group, whichever screen
        // picked them; it must not ask for a 1:1 room below.
        if (threadId == -1 && users.size() > 2)
            isGroup = 1;

        // From here on users is non-empty and isGroup is final for a new room.
        Log.d(TAG, "onCreate() threadId: " + threadId + ", clientThreadId: " + clientThreadId + ", isGroup: " + isGroup + ", users: " + users.size());

        behind = intent.getBooleanExtra("behind", false);

        // Prepares storage for this thread's files keyed by both ids, which may still be -1.
        Utils.create(this, threadId, clientThreadId);

        userId = AbSetting.getUserId(this);

        if (userId != null) {
            User user = dbHelper.getUserByUserId(userId);
            if (user != null) {
                userName = user.name; // 나의 name
            }
        }

        boolean sendShareNow = false;

        // For a new one-to-one room, asks the server for the receiver id of the first user other
        // than the current one. The share is postponed: the ResGetReceiverID branch of onSubmit
        // sets threadId and then calls sendShareTalkIfExist. In every other case the share is sent
        // at the end of onCreate.
        if (threadId == -1 && isGroup == 0) {
            // 두명일 경우 수신자 ID를 얻음
            Client.ReqGetReceiverID req = new Client.ReqGetReceiverID();
            req.sender = userId;

            for (User user : users) {
                if (!user.userid.equals(userId)) {
                    req.siteID = user.siteid;
                    startSubmit(req);
                    break;
                }
            }
        } else {
            sendShareNow = true;
        }

        // A single-entry list gets the current user appended, which makes it two entries. A null
        // lookup result is added as is, and the loops over users skip null entries.
        if (users.size() == 1) {
            User mine = dbHelper.getUserByUserId(userId);
            users.add(mine);
        }

        titleView = (TextView) findViewById(R.id.str_id);
        btnDelete = (Button) findViewById(R.id.btn_delete);
        btnSelImg = (ImageButton) findViewById(R.id.btn_sel_img);
        btnEmo = (ImageButton) findViewById(R.id.btn_emo);
        inputTalk = (EditText) findViewById(R.id.input_talk);
        btnSend = (Button) findViewById(R.id.btn_send);
        btnMore = (ImageButton) findViewById(R.id.btn_more);

        findViewById(R.id.btn_close_preview).setOnClickListener(this);

        emoViewPager = (ViewPager) findViewById(R.id.pager);

        emoViewPagerAdapter = new EmoSliderAdapter();
        emoViewPager.setAdapter(emoViewPagerAdapter);

        // adjust UI

        if (behind) {
            findViewById(R.id.send_talk).setVisibility(View.GONE);
            btnMore.setVisibility(View.GONE);
        }

        // 이모또콘
        layoutEmoBtns = (LinearLayout) findViewById(R.id.emo_btn_layout);

        // The built-in emoticon tab is built in code with id EMO_INDEX, so onClick handles it, and
        // a 40 dp width. It is selected as the first tab and inserted at index 0 of both emoBtns
        // and the layout; toggleSelEmoLayout relies on index 0 meaning the emoticon pager.
        ImageButton emoBtn = new ImageButton(this);
        emoBtn.setImageResource(R.drawable.button_emo);
        emoBtn.setBackgroundColor(Color.TRANSPARENT);
        emoBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int dp = (int) Utils.convertDpToPixel(40, this);
        emoBtn.setLayoutParams(new LinearLayout.LayoutParams(dp, LinearLayout.LayoutParams.MATCH_PARENT));
        emoBtn.setId(EMO_INDEX);
        emoBtn.setOnClickListener(this);

        setLastSelectEmoBtn(emoBtn);

        emoBtns.add(0, emoBtn);

        layoutEmoBtns.addView(emoBtn, 0);

        layoutEmoAdd = (LinearLayout) findViewById(R.id.emo_add_layout);

        // The add-panel label says run when the external emoticon package is installed, and free
        // plus install when it is not.
        String title = getString(R.string.mecon_title);
        String price;
        if (Utils.isInstalledPkg(this, "com.apps.mecon")) {
            price = getString(R.string.run);
        } else {
            price = getString(R.string.free) + " " + getString(R.string.install);
        }

        View emoAddView = View.inflate(this, R.layout.emo_add_item, null);
        // The tag is compared in procEmoAddItem to choose between launching the package and
        // opening its store page.
        emoAddView.setTag(EMO_ADD_INDEX);
        emoAddView.setOnClickListener(this);
        ImageView imgView = (ImageView) emoAddView.findViewById(R.id.emo_add_img);
        TextView textView = (TextView) emoAddView.findViewById(R.id.emo_add_title);
        TextView priceView = (TextView) emoAddView.findViewById(R.id.emo_add_price);

        imgView.setImageResource(R.drawable.mecon_ic);
        textView.setText(title);
        priceView.setText(price);

        layoutEmoAdd.addView(emoAddView);

        emoPreview = (GifView) findViewById(R.id.emo_preview);
        emoPngPreview = (ImageView) findViewById(R.id.emo_png_preview);
        layoutEmoPreview = (RelativeLayout) findViewById(R.id.emo_preview_layout);

        titleView.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnSelImg.setOnClickListener(this);
        btnEmo.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnMore.setOnClickListener(this);


        findViewById(R.id.btn_gallery).setOnClickListener(this);
        findViewById(R.id.btn_camera).setOnClickListener(this);

        findViewById(R.id.btn_mov).setOnClickListener(this);

        findViewById(R.id.btn_add_emo).setOnClickListener(this);

        // The adapter starts with a null cursor; updateViewReal gives it a real one. This activity
        // acts as both its click and long-click listener.
        talkAdapter = new DeleteThreadTalksActivity.TalkListAdapter(this, cursor, this, this, false);

        talkList = (ListView) findViewById(R.id.talk_list);
        // Must run after the adapter exists, because it fills the adapter's photo map; the true
        // argument also syncs each user's type with the database and inserts unknown users.
        refreshTalkJoinUserData(true);
        talkAdapter.setThreadUsers(users);
        talkList.setAdapter(talkAdapter);
        talkList.setDivider(null);
        talkList.setScrollingCacheEnabled(false);

        // Loads older history when scrolling stops near the top, keeping the view on the talk that
        // was at the top.
        talkList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (doLoadData) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        // Asks for listCnt + 50 rows and swaps cursors only if the count changed.
                        // Example: 50 rows shown and the query returns 73, so listCnt becomes 100
                        // and row 23 is selected, which is the old first row. An unchanged count
                        // closes the new cursor and keeps the old one.
                        Cursor newCursor = dbHelper.queryTalksByThreadId(threadId, listCnt + INC_LIST_CNT);
                        int oldCnt = cursor.getCount();
                        int newCnt = newCursor.getCount();
                        if (newCnt != oldCnt) { // 새로운 대화가 있음
                            cursor.close();
                            cursor = newCursor; // swap cursor
                            listCnt += INC_LIST_CNT;
                            talkAdapter.changeCursor(cursor);
                            doLoadData = false;
                            talkList.setSelection(newCnt - oldCnt);
                        } else {
                            newCursor.close();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Any scroll updates the flag, so one stop inside the first three rows is enough
                // to trigger a load.
                doLoadData = (firstVisibleItem < 3); // doLoadData 가 트루면 스크롤업 상태임
            }
        });

        setTitle();

        // Only onTextChanged acts; it shows or hides the send button after each edit.
        inputTalk.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showOrHideSendBtn();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Touching the input closes the image and emoticon panels and the preview, and stops any
        // playing animation. It returns false so the EditText still handles the touch itself.
        inputTalk.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.sel_img_layout).setVisibility(View.GONE);
                    findViewById(R.id.sel_emo_layout).setVisibility(View.GONE);
                    layoutEmoPreview.setVisibility(View.GONE);

                    btnSelImg.setSelected(false);
                    btnEmo.setSelected(false);

                    emoPreview.stop();
                    showOrHideSendBtn();
                }
                return false;
            }
        });

        // The share is sent here only when no receiver-id lookup is pending.
        if (sendShareNow) {
            sendShareTalkIfExist();
        }

        // onResume reads this flag once and then clears it.
        doLastScroll = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        threadId = intent.getLongExtra("threadId", -1);
        updateView();
    }

    /**
     * Clears any notifications for this thread before closing.
     */
    void finishWithCancelPush() {
        Utils.cancelPushByThreadId(this, threadId);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (curThread != null) {
            inputTalk.setText(curThread.recentTalk);
        }
        updateViewWithSendReadTalk();

        doLastScroll = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (curThread != null) {
            String msg = inputTalk.getText().toString().trim();
            if (threadId != -1) {
                if (dbHelper.updateThreadRecentTalk(msg, threadId)) {
                    curThread.recentTalk = msg;
                }
            } else {
                if (dbHelper.updateThreadRecentTalkByClientId(msg, clientThreadId)) {
                    curThread.recentTalk = msg;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        Utils.clearImageLoaderTask(DeleteThreadTalksActivity.taskMap);
        super.onDestroy();
    }

    /**
     * A group shows a colored title with the participant count, which includes the current user; a
     * one-to-one room shows receiverNames.
     */
    void setTitle() {
        if (isGroup == 1) {
            titleView.setText(Utils.getColoredTitle(this,
                    R.string.group_chatting, R.color.color_1,
                    R.string.talk_sub_title, R.color.talk_cnt_color, users.size()));
        } else {
            titleView.setText(receiverNames);
        }
    }

    /**
     * The button shows only for text that is non-empty after trimming: "  " hides it and " hi "
     * shows it.
     */
    void showOrHideSendBtn() {
        if (inputTalk.length() > 0) {
            String s = inputTalk.getText().toString().trim();
            if (s.isEmpty()) {
                btnSend.setVisibility(View.GONE);
            } else {
                btnSend.setVisibility(View.VISIBLE);
            }
        } else {
            btnSend.setVisibility(View.GONE);
        }
    }

    /**
     * Opening the image panel closes the emoticon panel; the two panels are never open together
     * through these toggles.
     */
    void toggleSelImgLayout(boolean open) {
        final LinearLayout selImgLayout = (LinearLayout) findViewById(R.id.sel_img_layout);
        if (open) {
            findViewById(R.id.sel_emo_layout).setVisibility(View.GONE);
            btnEmo.setSelected(false);
            selImgLayout.setVisibility(View.VISIBLE);
            btnSelImg.setSelected(true);
        } else {
            selImgLayout.setVisibility(View.GONE);
            btnSelImg.setSelected(false);
        }
    }

    /**
     * Opening the emoticon panel closes the image panel and shows the content of whichever tab was
     * last selected.
     */
    void toggleSelEmoLayout(boolean open) {
        final LinearLayout selEmoLayout = (LinearLayout) findViewById(R.id.sel_emo_layout);
        if (open) {
            findViewById(R.id.sel_img_layout).setVisibility(View.GONE);
            btnSelImg.setSelected(false);
            selEmoLayout.setVisibility(View.VISIBLE);
            btnEmo.setSelected(true);

            // Index 0 is the built-in tab created in onCreate, which shows the pager; any other
            // selected button shows the add panel.
            int index = emoBtns.indexOf(lastSelectEmoBtn);
            if (index == 0) {
                emoViewPager.setVisibility(View.VISIBLE);
                ((View) layoutEmoAdd.getParent()).setVisibility(View.GONE);
            } else {
                emoViewPager.setVisibility(View.GONE);
                ((View) layoutEmoAdd.getParent()).setVisibility(View.VISIBLE);
            }
        } else {
            selEmoLayout.setVisibility(View.GONE);
            btnEmo.setSelected(false);
        }
    }

    /**
     * The view's tag must be an Integer. EMO_ADD_DEFAULT opens EmoActivity, and EMO_ADD_INDEX
     * launches the external package, or opens its store page when not installed, and then closes
     * the emoticon panel.
     */
    void procEmoAddItem(View view) {
        int id = (int) view.getTag();
        switch (id) {
            case EMO_ADD_DEFAULT:
                startActivity(new Intent(this, EmoActivity.class));
                break;
            case EMO_ADD_INDEX:
                if (Utils.isInstalledPkg(this, "com.apps.mecon")) {
                    Utils.runAppFromPkg(this, "com.apps.mecon", null);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.apps.mecon"));
                    startActivity(intent);
                }

                findViewById(R.id.sel_emo_layout).setVisibility(View.GONE);
                btnEmo.setSelected(false);

                break;
            default:
                break;
        }
    }

    /**
     * Keeps only one emoticon tab selected: the old one is deselected before the new one is
     * selected and stored.
     */
    View lastSelectEmoBtn = null;
    void setLastSelectEmoBtn(View btn) {
        if (lastSelectEmoBtn != null) {
            lastSelectEmoBtn.setSelected(false);
        }
        lastSelectEmoBtn = btn;
        btn.setSelected(true);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.btn_mov:
                SelectVideo();
                break;
            case R.id.btn_more:

                // A thread without a server id opens the member picker; a stored thread opens the
                // settings screen, whose result REQ_SETTING handles.
                if (threadId == -1) {
                    showPickerDialog();
                } else if (curThread != null) {
                    Intent intent = new Intent(this, ThreadTalkSettingActivity.class);
                    intent.putExtra("threadId", threadId);
                    startActivityForResult(intent, REQ_SETTING);
                }
                break;
            case R.id.failed: {
                Talk talk = (Talk) view.getTag();
                onFailedTalk(talk);
            }
            break;
            case R.id.talk_outbox_img_gif:
            case R.id.talk_outbox_img:
            case R.id.talk_inbox_img:
            case R.id.talk_inbox_img_gif: {
                Talk talk = (Talk) view.getTag();
                if (talk.type == Talk.TYPE_IMAGE) {
                    // Paths ending in "emo" only refresh the list. Other images open the slider
                    // with just the file name, and the slider's result 1 deletes the thread
                    // through the REQ_GALLERY branch.
                    if (talk.path.endsWith("emo")) {
                        updateView();
                        break;
                    }
                    Intent intent = new Intent(this, ImageSliderActivity.class);
                    intent.putExtra("threadId", threadId);
                    intent.putExtra("clientThreadId", clientThreadId);
                    intent.putExtra("fileName", talk.path.substring(talk.path.lastIndexOf(File.separator) + 1));
                    startActivityForResult(intent, REQ_GALLERY);
                } else if (talk.type == Talk.TYPE_VIDEO) {
                    String path = Utils.getPathName(this, talk.threadId, talk.path);
                    File file = new File(path);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri fileURI;
                    // From Android M on, the video is passed as a FileProvider content Uri with a
                    // read grant; older versions get a plain file Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        fileURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        fileURI = Uri.fromFile(file);
                    }
                    intent.setDataAndType(fileURI, "video/*");
                    startActivity(intent);
                }
            }
            break;
            case R.id.photo: {
                Intent intent = new Intent(this, DetailUserActivity.class);
                Talk talk = (Talk) view.getTag();
                intent.putExtra("user", dbHelper.getUserByUserId(talk.strId));
                // The detail screen hides its chat option when this room is one-to-one.
                intent.putExtra("hideChat", isGroup == 0);
                startActivity(intent);
            }
            break;

            case R.id.talk_in_nonread:
            case R.id.talk_out_nonread:
                Talk talk = (Talk) view.getTag();
                onNonReadTalk(talk);
                break;
            case R.id.str_id:
                finishWithCancelPush();
                break;
            case R.id.btn_sel_img:
                LinearLayout selImgLayout = (LinearLayout) findViewById(R.id.sel_img_layout);
                if (selImgLayout.getVisibility() == View.GONE) {
                    Utils.hideKeyboard(inputTalk);
                    toggleSelImgLayout(true);
                } else {
                    toggleSelImgLayout(false);
                }
                break;
            case R.id.btn_emo:
                LinearLayout selEmoLayout = (LinearLayout) findViewById(R.id.sel_emo_layout);
                if (selEmoLayout.getVisibility() == View.GONE) {
                    Utils.hideKeyboard(inputTalk);
                    toggleSelEmoLayout(true);
                } else {
                    toggleSelEmoLayout(false);
                }
                break;
            case EMO_INDEX:
                setLastSelectEmoBtn(view);
                emoViewPager.setVisibility(View.VISIBLE);
                ((View) layoutEmoAdd.getParent()).setVisibility(View.GONE);
                break;
            case R.id.btn_add_emo:
                setLastSelectEmoBtn(view);
                emoViewPager.setVisibility(View.GONE);
                ((View) layoutEmoAdd.getParent()).setVisibility(View.VISIBLE);
                break;
            case R.id.emo_add_item:
                procEmoAddItem(view);
                break;
            case R.id.btn_send:
                // With the emoticon preview visible, the button's Integer tag indexes
                // emoViewPagerAdapter.emos. That file is copied into the thread directory and sent
                // as an image, with the progress view shown until the copy callback ends.
                // Otherwise the trimmed input text is sent.
                if (layoutEmoPreview.getVisibility() == View.VISIBLE) {
                    final int selectedEmoPosition = (int) view.getTag();
                    showProgress();
                    final File selectedFile = emoViewPagerAdapter.emos.get(selectedEmoPosition);
                    final String pathname = Utils.getNewPathname(this, threadId, clientThreadId, selectedFile.getName());
                    Utils.copyFileWithCompleteAction(selectedFile, new File(pathname), new Runnable() {
                        @Override
                        public void run() {
                            sendTalk(pathname, -1, Talk.TYPE_IMAGE); // image or gif(emo)
                            if (reqImageQue.size() == 1) {
                                startSubmitWithoutProgress(reqImageQue.get(0));
                            }
                            emoPreview.stop();
                            layoutEmoPreview.setVisibility(View.GONE);
                            showOrHideSendBtn();
                            hideProgress();
                        }
                    });
                } else {
                    String message = inputTalk.getText().toString().trim();
                    sendTalk(message, -1, Talk.TYPE_TEXT); // text or emoji
                }
                break;
            case R.id.btn_delete:

                Intent intent = new Intent(this, DeleteThreadTalksActivity.class);
                intent.putExtra("threadId", threadId);
                startActivityForResult(intent, REQ_DELETE);

                break;
            case R.id.btn_camera:
                // Keeps the capture file so REQ_CAMERA can copy it when the camera returns.
                tmpPictureFile = Utils.takePicture(this, REQ_CAMERA);
                break;
            case R.id.btn_gallery:
                intent = new Intent(this, TalkAlbumActivity.class);
                startActivityForResult(intent, REQ_PICK_IMAGES);
                break;
            case R.id.btn_close_preview:
                emoPreview.stop();
                layoutEmoPreview.setVisibility(View.GONE);
                showOrHideSendBtn();
                break;
            // The cell's tag is its global index in emoticons. The string is inserted at the
            // cursor, and the index is also stored on the send button.
            case R.id.emo_pager_gallery_item:
                // 이모트콘 하나를 선택했을 경우 입력창에 이모트콘을 집어 넣음
                int pos = (int) view.getTag();

                btnSend.setTag(pos);
                btnSend.setVisibility(View.VISIBLE);

                inputTalk.getText().insert(inputTalk.getSelectionStart(), emoViewPagerAdapter.emoticons.get(pos));
                break;
            default:
                break;
        }
    }

    /**
     * Number of checked users while the picker is open; the OK button is enabled only when this is
     * at least 2.
     */
    int count = 0;

    /**
     * The adapter copies each user's checked flag. OK writes the flags back to users, and sendTalk
     * later drops unchecked users while the thread has no server id.
     */
    void showPickerDialog() { // 멤버 선택창 show
        count = 0;
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).checked) {
                count++;
            }
        }

        final PagingArrayAdapter adapter = new PagingArrayAdapter(this, android.R.layout.select_dialog_multichoice, users);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.chat_select_title)
                .setAdapter(adapter, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Runs only up to adapter.getCount(), the rows paged in so far. With 20
                        // users and two pages shown, the first 14 are synced and the rest keep
                        // their previous flag.
                        for (int j = 0; j < adapter.getCount(); ++j) {
                            User u = users.get(j);
                            if (u.checked != adapter.checks[j]) {
                                u.checked = adapter.checks[j];
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        // The neutral button is added only when there are more than PAGE_SIZE users, which is when
        // the adapter starts paged.
        if (adapter.isMore()) {
            builder.setNeutralButton(R.string.ab_tab_more_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        final AlertDialog dialog = builder.create();

        ListView lv = dialog.getListView();

        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The CheckedTextView already shows the toggled state from CHOICE_MODE_MULTIPLE, so its
        // state is copied into checks and count moves by one.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // view is always be CheckedTextView
                boolean checked = ((CheckedTextView) view).isChecked();

                adapter.checks[position] = checked;
                count += checked ? 1 : -1;

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(count >= 2);
            }
        });
        dialog.show();

        // AlertDialog buttons exist only after show(), so the listener is set here; it disables
        // the button once getCount has reset page to 0.
        if (adapter.isMore()) {
            // the neutral button pages in more members without closing the dialog
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.isMore()) {
                        adapter.showMore();
                        if (!adapter.isMore()) {
                            v.setEnabled(false);
                        }
                    }
                }
            });
        }

    }

    /**
     * Opens the system picker on external video media filtered to mp4; the result comes back as
     * REQ_PICK_VIDEO.
     */
    private void SelectVideo() {
        final String VIDEO_TYPE = "video/mp4";
        final Uri ALBUM_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(ALBUM_URI, VIDEO_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQ_PICK_VIDEO);
    }

    /**
     * Reads the DATA column of the first row the resolver returns for the picked Uri and closes
     * the cursor.
     */
    public String getPathFromUri(Uri uri) {
        Cursor c = getContentResolver().query(uri, null, null, null, null);
        c.moveToNext();
        String path = c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA));
        c.close();
        return path;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LinearLayout selImgLayout = (LinearLayout) findViewById(R.id.sel_img_layout);
            LinearLayout selEmoLayout = (LinearLayout) findViewById(R.id.sel_emo_layout);
            if (layoutEmoPreview.getVisibility() == View.VISIBLE) {
                emoPreview.stop();
                layoutEmoPreview.setVisibility(View.GONE);
                showOrHideSendBtn();
                return true;
            } else if (selImgLayout.getVisibility() == View.VISIBLE) {
                toggleSelImgLayout(false);
                return true;
            } else if (selEmoLayout.getVisibility() == View.VISIBLE) {
                toggleSelEmoLayout(false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks the server to cancel a sent talk by its server id; the local row is deleted only when
     * ResRemoveRecentTalk arrives in onSubmit.
     */
    void makeReqRemoveRecentTalk(Talk talk) {
        Client.ReqRemoveRecentTalk req = new Client.ReqRemoveRecentTalk();
        req.sender = userId;
        req.threadId = talk.threadId;
        req.id = talk.serverId;
        startSubmit(req);
    }

    /**
     * After confirmation, deletes the talk's file and row, then rebuilds the thread's date and
     * last text from the newest remaining talk. If no talk remains, the whole thread is deleted
     * and the screen closes.
     */
    void deleteTalk(final Talk target) {
        Utils.confirm(this, R.string.confirm_chat_delete, R.string.confirm_chat_delete_msg, new Runnable() {
            @Override
            public void run() {
                String path = Utils.getPathName(getApplicationContext(), target.threadId, target.path);
                boolean result = Utils.delete(path);
                if (!result) {
                    Log.e(TAG, "Failed to delete " + path);
                }
                dbHelper.deleteTalkById(target.id);
                Talk lastTalk = dbHelper.queryTalkWhichLastInserted(threadId);
                if (lastTalk != null) {
                    TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                    thread.date = lastTalk.date;

                    // When the newest remaining talk has an empty body, the summary label comes
                    // from the deleted talk's type; other types leave last unset.
                    if (lastTalk.body.isEmpty()) {
                        if (target.type == Talk.TYPE_IMAGE) {
                            thread.last = getString(R.string.sel_img_gallery);
                        } else if (target.type == Talk.TYPE_VIDEO) {
                            thread.last = getString(R.string.sel_img_mov);
                        }

                    } else {
                        thread.last = lastTalk.body;
                    }

                    dbHelper.updateThread(thread, threadId);
                    updateView();
                } else {
                    deleteThread(ThreadsTalkActivity.this, dbHelper, threadId);
                    finishWithCancelPush();
                }
            }
        });
    }

    @Override
    public boolean onLongClick(View view) {
        final Talk talk = (Talk) view.getTag();
        Log.d(TAG, "onLongClick "+talk.path);

        final ArrayList<CharSequence> items = new ArrayList<>();
        final ArrayList<Runnable> runs = new ArrayList<>();

        if (talk.type == Talk.TYPE_TEXT) {
            items.add(getString(R.string.copy_talk));
            runs.add(new Runnable() {
                @Override
                public void run() {
                    Utils.copyToClipboardTextWithVib(ThreadsTalkActivity.this, talk.body, 0, 200);
                }
            });
        }

        if (talk.mode == Talk.MODE_OUTBOX) { // 보낸 메시지만 삭제 가능
            items.add(getString(R.string.cancel_talk));
            runs.add(new Runnable() {
                @Override
                public void run() {
                    makeReqRemoveRecentTalk(talk);
                }
            });
        }

        items.add(getString(R.string.share));
        runs.add(new Runnable() {
            @Override
            public void run() {
                if (talk.type == Talk.TYPE_TEXT) {
                    Utils.shareText(ThreadsTalkActivity.this, talk.body);
                } else {

                    Utils.shareFile(ThreadsTalkActivity.this, talk.path, null);
                }
            }
        });

        items.add(getString(R.string.delete));
        runs.add(new Runnable() {
            @Override
            public void run() {
                deleteTalk(talk);
            }
        });

        // The action array keeps the same order as the labels, so the position a user picks runs
        // the matching action.
        Runnable [] actions = new Runnable[runs.size()];
        runs.toArray(actions);

        Utils.select(this, R.string.message, items.toArray(new CharSequence[0]), actions);

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == DLG_FAILED_SMS) {
            final Talk talk = args.getParcelable("talk");
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            View layout = getLayoutInflater().inflate(R.layout.dialog_list, null);
            dialog.setView(layout);
            Utils.removeFrameOfCustomDialog(dialog, layout);

            ((TextView)layout.findViewById(R.id.title)).setText(R.string.select_work);
            String[] items = {
                    getString(R.string.resend_talk),
                    getString(R.string.delete),
            };

            ListView lv = (ListView)layout.findViewById(R.id.list);
            lv.setAdapter(new ArrayAdapter<>(this, R.layout.dialog_item, R.id.text, items));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Row 0 resends the failed talk. Row 1 deletes its file and row and rebuilds
                    // the summary the same way deleteTalk does, storing the newest talk in
                    // lastSendTalk. When the thread becomes empty, it returns before dismiss
                    // because the screen is closing.
                    if (position == 0) {
                        resendTalk(talk);
                    } else if (position == 1) {
                        String path = Utils.getPathName(getApplicationContext(), talk.threadId, talk.path);
                        boolean result = Utils.delete(path);
                        if (!result) {
                            Log.e(TAG, "Failed to delete "+path);
                        }

                        dbHelper.deleteTalkById(talk.id);
                        lastSendTalk = dbHelper.queryTalkWhichLastInserted(threadId);
                        if (lastSendTalk != null) {
                            TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                            thread.date = lastSendTalk.date;

                            if (lastSendTalk.body.isEmpty()) {
                                if (talk.type == Talk.TYPE_IMAGE) {
                                    thread.last = getString(R.string.sel_img_gallery);
                                } else if (talk.type == Talk.TYPE_VIDEO) {
                                    thread.last = getString(R.string.sel_img_mov);
                                }
                            } else {
                                thread.last = lastSendTalk.body;
                            }

                            dbHelper.updateThread(thread, threadId);
                            updateView();
                        } else {
                            deleteThread(ThreadsTalkActivity.this, dbHelper, threadId);
                            finishWithCancelPush();
                            return;
                        }

                    }
                    dialog.dismiss();
                }
            });

            TextView btnCancel = (TextView)layout.findViewById(R.id.btn_cancel);
            btnCancel.setText(R.string.cancel);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });

            return dialog;

        }

        return super.onCreateDialog(id, args);
    }

    /**
     * Opens the list of users who have not read this talk, identified by sender, thread and server
     * id.
     */
    void onNonReadTalk(Talk talk) {
        Intent intent = new Intent(this, NonReadUsersActivity.class);
        intent.putExtra("userid", talk.strId);
        intent.putExtra("threadId", talk.threadId);
        intent.putExtra("talkId", talk.serverId);
        startActivity(intent);
    }

    /**
     * Removing first makes showDialog call onCreateDialog again with the new talk instead of
     * reusing a cached dialog.
     */
    void onFailedTalk(Talk talk) {
        Bundle args = new Bundle();
        args.putParcelable("talk", talk);
        removeDialog(DLG_FAILED_SMS);
        showDialog(DLG_FAILED_SMS, args);
    }

    @Override
    public void onSubmit(Client.Req req, Client.Res res) {

        Log.d(TAG, "onSubmit() "+res.getClass().getSimpleName());

        super.onSubmit(req, res);

        if (res.err != 0) {
            if (res instanceof Client.ResSendTalk) {
                Client.ReqSendTalk _req = (Client.ReqSendTalk)req;
                Talk talk = new Talk();
                talk.status = Talk.STATUS_FAILED;
                dbHelper.updateTalk(talk, _req.clientId);

                if (_req.type == Talk.TYPE_TEXT) {
                    // A finished text request hands its slot to the next queued one, so
                    // parallelTalkCnt stays the same; it drops only when the queue is empty.
                    // Example: 10 in flight and 3 queued: each completion starts one queued
                    // request, and the count stays at 10 until the queue is empty.
                    if (reqTalkQue.size() > 0) {
                        Client.ReqSendTalk nextReq = (Client.ReqSendTalk)reqTalkQue.get(0);
                        nextReq.threadId = threadId;
                        startSubmitParallelWithoutProgress(nextReq);
                        reqTalkQue.remove(0);
                    } else {
                        parallelTalkCnt -= 1;
                    }
                } else if (_req.type == Talk.TYPE_IMAGE) {
                    // The head of the image or video queue is the request that just finished, so
                    // it is removed. The next one gets the current threadId, which may have been
                    // assigned since it was queued.
                    reqImageQue.remove(0);
                    if (reqImageQue.size() > 0) {
                        Client.ReqSendTalk nextReq = (Client.ReqSendTalk)reqImageQue.get(0);
                        nextReq.threadId = threadId;
                        startSubmitWithoutProgress(nextReq);
                    }
                } else if (_req.type == Talk.TYPE_VIDEO) {
                    reqVideoQue.remove(0);
                    if (reqVideoQue.size() > 0) {
                        Client.ReqSendTalk nextReq = (Client.ReqSendTalk)reqVideoQue.get(0);
                        nextReq.threadId = threadId;
                        startSubmitWithoutProgress(nextReq);
                    }
                }
            } else if (res instanceof Client.ResExitGroupTalk) {
                finishWithCancelPush();
            }
            return;
        }

        // The lookup gives the one-to-one room its server id; storage is prepared under it and any
        // postponed share is sent.
        if (res instanceof Client.ResGetReceiverID) {
            threadId = ((Client.ResGetReceiverID)res).threadId;
            curThread = dbHelper.getThreadById(threadId);

            Utils.create(this, threadId, clientThreadId);
            sendShareTalkIfExist();
        } else if (res instanceof Client.ResSendTalk) {

            Client.ReqSendTalk _req = (Client.ReqSendTalk)req;
            Client.ResSendTalk _res = (Client.ResSendTalk)res;
            Talk talk = new Talk();

            // The first successful send of a device-only thread stores the new server id in the
            // thread row, which is found by client id. It then moves the files from the (-1,
            // clientThreadId) directory into the new one, deletes the old directory, and re-keys
            // the join-user and talk rows to the server id.
            if (_req.threadId == -1) { // 처음 보내는 메시지면 쓰레드가 없는 경우임
                TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                thread.id = threadId = lastSendTalk.threadId = _res.threadId;
                thread.clientId = clientThreadId;
                thread.date = lastSendTalk.date;
                if (lastSendTalk.body.isEmpty()) {
                    if (talk.type == Talk.TYPE_IMAGE) {
                        thread.last = getString(R.string.sel_img_gallery);
                    } else if (talk.type == Talk.TYPE_VIDEO) {
                        thread.last = getString(R.string.sel_img_mov);
                    }
                } else {
                    thread.last = lastSendTalk.body;
                }

                thread.isGroup = isGroup;

                curThread = thread;

                dbHelper.updateThreadByClientId(thread, clientThreadId);

                Utils.create(this, threadId, clientThreadId);

                String srcPathName = Utils.getNewPathname(this, -1, clientThreadId);
                File srcFile = new File(srcPathName);
                Utils.moveRecursive(srcFile, Utils.getNewPathname(this, threadId, clientThreadId));
                Utils.deleteRecursive(srcFile);

                talk.threadId = threadId;

                dbHelper.updateTalkJoinUserThreadIdByClientThreadId(threadId, clientThreadId);
                dbHelper.updateTalkThreadIdByClientThreadId(threadId, clientThreadId);
            } else {
                TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                thread.date = lastSendTalk.date;
                if (lastSendTalk.body.isEmpty()) {
                    if (talk.type == Talk.TYPE_IMAGE) {
                        thread.last = getString(R.string.sel_img_gallery);
                    } else if (talk.type == Talk.TYPE_VIDEO) {
                        thread.last = getString(R.string.sel_img_mov);
                    }
                } else {
                    thread.last = lastSendTalk.body;
                }

                thread.isGroup = isGroup;

                // A server thread id with no local row gets a row inserted here and its
                // participants requested from the server; an existing row only has its summary
                // updated.
                TalkDatabaseHelper.Thread tmpThread = dbHelper.getThreadById(threadId);

                if (tmpThread == null) {
                    thread.id = threadId;
                    dbHelper.insertThread(thread);
                    curThread = thread;

                    Utils.create(this, threadId, clientThreadId);

                    // Get Recv Users
                    Client.ReqGetThreadJoinUsers joinUsersReq = new Client.ReqGetThreadJoinUsers();
                    joinUsersReq.sender = _req.sender;
                    joinUsersReq.threadId = threadId;
                    startSubmit(joinUsersReq);
                } else {
                    dbHelper.updateThread(thread, threadId);
                }
            }

            // The sent talk is marked complete with its server id; the row is found through the
            // client id the response echoes back.
            talk.serverId = _res.id;
            talk.status = Talk.STATUS_COMPLETE;

            dbHelper.updateTalk(talk, _res.clientId);

            if (_req.type == Talk.TYPE_TEXT) {
                if (reqTalkQue.size() > 0) {
                    Client.ReqSendTalk nextReq = (Client.ReqSendTalk)reqTalkQue.get(0);
                    nextReq.threadId = threadId;
                    startSubmitParallelWithoutProgress(nextReq);
                    reqTalkQue.remove(0);
                } else {
                    parallelTalkCnt -= 1;
                }
            } else if (_req.type == Talk.TYPE_IMAGE) {
                reqImageQue.remove(0);
                if (reqImageQue.size() > 0) {
                    Client.ReqSendTalk nextReq = (Client.ReqSendTalk)reqImageQue.get(0);
                    nextReq.threadId = threadId;
                    startSubmitWithoutProgress(nextReq);
                }
            } else if (_req.type == Talk.TYPE_VIDEO) {
                reqVideoQue.remove(0);
                if (reqVideoQue.size() > 0) {
                    Client.ReqSendTalk nextReq = (Client.ReqSendTalk)reqVideoQue.get(0);
                    nextReq.threadId = threadId;
                    startSubmitWithoutProgress(nextReq);
                }
            }

            updateView();

        } else if (res instanceof Client.ResGetUserPhoto) {
            Client.ReqGetUserPhoto _req = (Client.ReqGetUserPhoto)req;
            Client.ResGetUserPhoto _res = (Client.ResGetUserPhoto)res;

            if (_res.bm == null || _res.profilePhoto == null) return;

            if (Utils.save(_res.bm, this, _req.userid)) {
                talkAdapter.photos.put(_req.userid, _res.bm);
                dbHelper.updateUserProfilePhotoByUserid(_res.profilePhoto, _req.userid);
                refreshList();
            }
        } else if (res instanceof Client.ResGetThreadJoinUsers) {
            Client.ResGetThreadJoinUsers _res = (Client.ResGetThreadJoinUsers)res;

            if (curThread != null) {
                dbHelper.updateThreadGroup(_res.isGroup, threadId);
                curThread.isGroup = _res.isGroup;
            }

            dbHelper.modifyUsers(_res.users, userId, threadId, clientThreadId);
        } else if (res instanceof Client.ResExitGroupTalk) {
            finishWithCancelPush();
        } else if (res instanceof Client.ResRemoveRecentTalk) {
            Client.ReqRemoveRecentTalk _req = (Client.ReqRemoveRecentTalk) req;
            dbHelper.deleteTalkByServerIdAndThreadId(_req.id, _req.threadId);

            Talk tmpTalk = dbHelper.queryTalkWhichLastInserted(threadId);
            if (tmpTalk != null) {
                TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                thread.date = tmpTalk.date;
                thread.last = tmpTalk.body;
                dbHelper.updateThread(thread, threadId);
            } else {
                deleteThread(this, dbHelper, threadId);
                finishWithCancelPush();
            }

            updateView();
        }
    }

    /**
     * On the first send of a thread not yet stored on the device, marks the request init = 1,
     * inserts a thread row and adds join rows: creator for the current user and normal for each
     * non-null user, which can include the current user again. It reads lastSendTalk.date, so it
     * must run after sendTalk sets the date. lastSendTalk.clientThreadId is set in every case.
     */
    void setClientThreadIfNeeds(Client.ReqSendTalk req) {
        Log.d(TAG, "setClientThreadIfNeeds");
        if (clientThreadId == -1) {
            req.init = 1;
            TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
            thread.isGroup = isGroup;
            thread.last = "";
            thread.date = lastSendTalk.date;
            thread.id = threadId;

            clientThreadId = dbHelper.insertThread(thread);

            curThread = dbHelper.queryThreadByClientId(clientThreadId);

            Log.d(TAG, isGroup + " " + curThread.isGroup);

            Utils.create(this, -1, clientThreadId);

            dbHelper.insertTalkJoinUserWithClientThreadId(userId, TalkDatabaseHelper.TALK_JOIN_TYPE_CREATOR, threadId, clientThreadId);
            for (User u : users) {
                if (u != null) {
                    dbHelper.insertTalkJoinUserWithClientThreadId(u.userid, TalkDatabaseHelper.TALK_JOIN_TYPE_NORMAL, threadId, clientThreadId);
                }
            }
        }

        lastSendTalk.clientThreadId = clientThreadId;
    }

    /**
     * For a new group only, writes an invite system message: the inviter phrase, each name from
     * receiverNames joined with ", ", and a suffix. It is dated one millisecond before the talk.
     * It runs on each send while threadId is still -1.
     */
    void insertSystemMsgIfNeeds() {
        if (threadId == -1 && isGroup == 1) {
            String[] names = receiverNames.split(",");
            StringBuilder buf = new StringBuilder();
            for (String s : names) {
                if (buf.length() > 0) buf.append(", ");
                buf.append(String.format(getString(R.string.system_username_normal), s));
            }
            buf.insert(0, String.format(getString(R.string.system_invite_inviter), userName) + " ");
            buf.append(getString(R.string.system_invite_postfix));
            dbHelper.insertSystemMsg(buf.toString(), threadId, clientThreadId, lastSendTalk.date-1);
        }
    }

    /**
     * @param body message is body if type is text
     */
    void sendTalk(String body, long clientId, int type) {
        // For text, body is the message; for images and videos it is the local file path. A
        // clientId of -1 creates a new pending row, and any other value reuses that row for a
        // resend.
        Client.ReqSendTalk req = new Client.ReqSendTalk();

        req.sender = userId;
        req.id = clientId;
        req.threadId = threadId;

        if (threadId == -1) {
            if (commRoomId != null) {
                req.commRoomId = commRoomId;
            }

            // 멤버 선택 으로 멤버가 줄었는지 확인
            int userSize = users.size();
            // While the room has no server id, users left unchecked in the picker are removed, and
            // the receivers and title are rebuilt if the list shrank.
            Iterator<User> iter = users.iterator();
            while (iter.hasNext()) {
                User user = iter.next();
                if (!user.checked) {
                    iter.remove();
                }
            }
            if (userSize != users.size()) {
                refreshTalkJoinUserData(false);
                setTitle();
            }
        }

        req.receiver = receiverIds;

        if (type == Talk.TYPE_TEXT) {
            req.body = body;
        } else {
            // Media requests carry the localized image or video label as their body, plus the file
            // itself.
            req.body = getString(type == Talk.TYPE_IMAGE ? R.string.sel_img_gallery : R.string.sel_img_mov);
            req.file = new File(body);
        }

        lastSendTalk = new Talk();

        // The unread count starts at the number of receivers: "a|b|c" gives 3.
        String[] parts = receiverIds.split("\\|");
        lastSendTalk.nonReadCnt = parts.length;
        lastSendTalk.body = req.body;
        if (req.file != null) {
            lastSendTalk.path = req.file.getName();
        }
        lastSendTalk.date = System.currentTimeMillis();
        lastSendTalk.status = Talk.STATUS_PENDING;

        lastSendTalk.serverId = -1L;

        // The thread row must exist before the talk is inserted so the talk carries
        // clientThreadId; the system message also needs that id.
        setClientThreadIfNeeds(req);
        insertSystemMsgIfNeeds();

        if (clientId == -1) {
            lastSendTalk.strId = userId;
            lastSendTalk.type = type;
            req.type = type;
            lastSendTalk.mode = Talk.MODE_OUTBOX;
            lastSendTalk.threadId = threadId;
            lastSendTalk.id = dbHelper.insertTalk(lastSendTalk);
            req.clientId = lastSendTalk.id;
        } else {
            lastSendTalk.id = clientId;
            req.type = type;
            req.clientId = clientId;
        }

        // Only rows with a positive id are sent. Text clears the input and draft and is submitted
        // at once, or queued at the limit. Images and videos are only queued, so callers must
        // start the head when it is the sole entry.
        if (lastSendTalk.id > 0) {
            if (type == Talk.TYPE_TEXT) {
                inputTalk.setText("");
                if (curThread != null) {
                    curThread.recentTalk = "";
                }
                dbHelper.updateThreadRecentTalk("", threadId);

                // At LIMIT_PARALLEL_TALK (10) requests in flight, further text waits in reqTalkQue
                // until onSubmit frees a slot.
                if (parallelTalkCnt >= LIMIT_PARALLEL_TALK) {
                    reqTalkQue.add(req);
                } else {
                    parallelTalkCnt += 1;
                    startSubmitParallelWithoutProgress(req);
                }
                updateView();
            } else if (type == Talk.TYPE_IMAGE) {
                reqImageQue.add(req);
            } else if (type == Talk.TYPE_VIDEO) {
                reqVideoQue.add(req);
            }
        }
    }

    /**
     * Resends through sendTalk with the failed row's id so no new row is created; for media the
     * full path is rebuilt, and the queue head is started only if it is the sole entry.
     */
    void resendTalk(Talk talk) {
        if (talk.type == Talk.TYPE_TEXT) {
            sendTalk(talk.body, talk.id, talk.type);
        } else {
            sendTalk(Utils.getPathName(getApplicationContext(), talk.threadId, talk.path), talk.id, talk.type);
            if (talk.type == Talk.TYPE_IMAGE) { // image
                if (reqImageQue.size() == 1) {
                    startSubmitWithoutProgress(reqImageQue.get(0)); // send / resend
                }
            } else { // video
                if (reqVideoQue.size() == 1) {
                    startSubmitWithoutProgress(reqVideoQue.get(0)); // send / resend
                }
            }
        }
    }

    /**
     * Reports to the server that this user has read the server id range from lowTalkId to
     * highTalkId in the thread.
     */
    void readTalk(long lowTalkId, long highTalkId) {
        Log.d(TAG, "readTalk()");
        Client.ReqReadTalk req = new Client.ReqReadTalk();
        req.sender = userId;
        req.lowId = lowTalkId;
        req.highId = highTalkId;
        req.threadId = threadId;
        startSubmitParallelWithoutProgress(req);
    }

    /**
     * Scrolls to the last row, the newest talk.
     */
    void refreshList() {
        talkList.setSelection(talkList.getCount() - 1);
    }

    /**
     * Reopens the cursor using the server id, the client id with listCnt, or, when neither exists,
     * queryTalksByLast. The delete button is hidden for an empty list, and the list scrolls only
     * when it has rows.
     */
    void updateViewReal(boolean lastPos) { // 실제 뷰를 업데이트 함. boolean 값은 스크롤위치를 지정
        Log.d(TAG, "updateViewReal(" + lastPos + ") " + threadId + " " + clientThreadId);
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        if (threadId == -1) {
            if (clientThreadId == -1) {
                // last talk 의 쓰레드아이디로 가져옴..
                cursor = dbHelper.queryTalksByLast();
            } else {
                cursor = dbHelper.queryTalksByClientThreadId(clientThreadId, listCnt);
            }
        } else {
            cursor = dbHelper.queryTalksByThreadId(threadId, listCnt);
        }

        talkAdapter.changeCursor(cursor);

        boolean hasTalk = (cursor.getCount() > 0);
        btnDelete.setVisibility(hasTalk ? View.VISIBLE : View.INVISIBLE);

        // The more button is shown for a new group not stored yet, or for a server thread with a
        // local row.
        boolean more = (threadId == -1 && curThread == null && isGroup == 1); // 새로운 그룹 채팅
        more = more || (threadId != -1 && curThread != null);
        btnMore.setVisibility(more ? View.VISIBLE : View.INVISIBLE);

        if (!hasTalk) return;

        if (lastPos == true) {
            refreshList();
        }
    }

    @Override
    void updateView() {
        updateViewReal(true);
    }

    @Override
    void updateViewWithSendReadTalk() {
        Log.d(TAG, "updateViewWithSendReadTalk()");
        updateViewReal(doLastScroll);

        if (behind) {
            Log.d(TAG, "behind is true");
            return;
        }

        if (cursor == null) {
            Log.d(TAG, "cursor is null");
            return;
        }

        // Thread id -5 is excluded from read receipts.
        if (threadId == -5) {
            Log.d(TAG, "thread id -> admin");
            return;
        }

        boolean success = cursor.moveToLast();

        if (success == false) return;

        String key = String.format("lastTalkId_%d", threadId);
        long talkId = AbSetting.getLong(this, key, -1);

        do {
            int mode = cursor.getInt(TalkColumns.IDX_MODE);

            // Only the first sent talk met on the walk from newest to oldest is kept.
            if (lastSendTalk == null && mode == Talk.MODE_OUTBOX) {
                lastSendTalk = TalkDatabaseHelper.genTalk(cursor);
            }

            long current = cursor.getLong(TalkColumns.IDX_SERVER_ID);

            if (mode == Talk.MODE_INBOX) { // inbox 대화
                if (current > talkId) {
                    dbHelper.decreaseTalkNonReadCnt(talkId+1, current, threadId, userId, true);
                    AbSetting.putLong(this, key, current);
                    readTalk(talkId, current);
                    talkHandler.sendMessage(talkHandler.obtainMessage(MSG_UPDATE_VIEW));
                    break;
                } else {
                    // A received row that is already read ends the walk once lastSendTalk is
                    // known; otherwise the walk goes on to find a sent talk.
                    if (lastSendTalk != null) break;
                }
            }
        } while (cursor.moveToPrevious());
    }

    /**
     * Clears and rebuilds receiverNames and receiverIds from every non-null user except the
     * current one; users A (self), B and C give "B|C". For each listed user it loads the cached
     * photo file into the adapter and requests the photo with the stored path, or an empty path
     * when no local file exists. One fixed user id gets no request.
     */
    void refreshTalkJoinUserData(boolean resetType) {
        Log.d(TAG, "refreshTalkJoinUserData(" + resetType + ")");

        receiverNames = null;
        receiverIds = null;

        for (User user : users) {
            if (user != null) {
                if (resetType) {
                    User tmpUser = dbHelper.getUserByUserId(user.userid);
                    if (tmpUser == null) {
                        user.type = TalkDatabaseHelper.USER_TYPE_TALK; // 새로운 사용자
                        dbHelper.insertUser(user);
                    } else {
                        user.type = tmpUser.type;
                    }
                }

                // name & userid 로 리스팅함.
                if (!user.userid.equals(userId)) { // 나는 리스팅 X
                    String n = user.getName();

                    receiverNames = (receiverNames == null) ? n : receiverNames + "," + n;

                    receiverIds = (receiverIds == null) ? user.userid : receiverIds + "|" + user.userid;

                    if (!user.userid.equals("soco")) {

                        Client.ReqGetUserPhoto req = new Client.ReqGetUserPhoto();
                        req.userid = user.userid;
                        req.path = user.profilePhoto == null ? "" : user.profilePhoto;

                        String fileName = Utils.getPathName(this, user.userid);
                        if (Utils.existFile(fileName)) {
                            talkAdapter.photos.put(user.userid, Utils.readBmFromFile(fileName));
                        } else {
                            req.path = "";
                        }

                        startSubmitParallelWithoutProgress(req);
                    }
                }
            }
        }
    }

    @Override
    void updateTalkJoinUser() {
        Log.d(TAG, "updateTalkJoinUser()");
        users = dbHelper.getUsersByThreadId(threadId, -1);

        if (users.size() == 0) {
            finishWithCancelPush();
        }

        refreshTalkJoinUserData(false);
        setTitle();
    }

    /**
     * Supplies the emoticon pager. It has no page until the background task has filled emoticons,
     * then exactly one page of grid cells. emos and emoThumbs hold image files found on disk.
     */
    class EmoSliderAdapter extends PagerAdapter {
        private final int COLS = 8;
        LayoutInflater layoutInflater;
        private final ArrayList<String> emoticons = new ArrayList<>();

        ArrayList<File> emoThumbs = new ArrayList<>();
        public ArrayList<File> emos = new ArrayList<>();
        ArrayList<Integer> lastPos = new ArrayList<>();

        public EmoSliderAdapter() {
            layoutInflater = (LayoutInflater) ThreadsTalkActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            EmoLoaderTask task = new EmoLoaderTask();
            task.execute();
        }

        @Override
        public int getCount() {
            // The pager has 0 or 1 pages; the grid on that single page shows every emoticon.
            return emoticons.size() == 0 ? 0 : 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page roots must be LinearLayouts, since both this method and destroyItem cast to
            // that type.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = layoutInflater.inflate(R.layout.emo_pager_item, container, false);
            GridView gridView = (GridView) view.findViewById(R.id.grid_emo);

            EmoGridAdapter gridAdapter = new EmoGridAdapter();

            gridAdapter.setPosition(position);
            gridView.setAdapter(gridAdapter);

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild the pages, so the grid appears once
            // loading finishes.
            return POSITION_NONE;
        }

        /**
         * Fills the lists on a background thread; onPostExecute then refreshes the pager on the
         * main thread.
         */
        class EmoLoaderTask extends AsyncTask<Void, Void, Void> {
            protected Void doInBackground(Void... voids) {
                for (int i = 0; i < 80; ++i) {
                    // Adds 80 consecutive code points starting at 0x1F600. Character.toChars turns
                    // each into a two-char surrogate pair, which becomes its own String.
                    emoticons.add(new String(Character.toChars(0x1F600+i)));
                }

                File dir = new File(getCacheDir().getAbsolutePath());
                // In the cache directory, names containing "thumb" become thumbnails and names
                // ending in gif, png or emo become emoticon files.
                for (File file : dir.listFiles()) {
                    String filename = file.getName();
                    if (filename.contains("thumb")) {
                        emoThumbs.add(file);
                    } else if (filename.endsWith("gif") || filename.endsWith("png") || filename.endsWith("emo")) {
                        emos.add(file);
                    }
                }

                // The external package directory is read only if it exists; there, names ending in
                // thumb, png or emo are kept and gif files are not.
                if (Utils.existFile(Constant.MECON_PATH)) {
                    File pkgPath = new File(Constant.MECON_PATH);
                    for (File file : pkgPath.listFiles()) {
                        if (file.getName().endsWith("thumb")) {
                            emoThumbs.add(file);
                        } else if (file.getName().endsWith("png")) {
                            emos.add(file);
                        } else if (file.getName().endsWith("emo")) {
                            emos.add(file);
                        }
                    }
                }

                // Sorting by name keeps the order the same between loads.
                Collections.sort(emoThumbs, new com.quariren.lib.Utils.NameAsc());
                Collections.sort(emos, new com.quariren.lib.Utils.NameAsc());

                return null;
            }

            protected void onPostExecute(Void result) {
                emoViewPagerAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Maps grid positions to emoticons with an offset of page * COLS; page 1, position 3 gives
         * index 11. The pager has only page 0, so the offset is 0 and the grid holds all of them.
         */
        class EmoGridAdapter extends BaseAdapter {

            int pos = 0;

            void setPosition(int pos) {
                this.pos = pos;
            }

            @Override
            public int getCount() {
                return emoticons.size();
            }

            @Override
            public Object getItem(int position) {
                return emoticons.get(position + pos * COLS);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(ThreadsTalkActivity.this, R.layout.emo_pager_gallery_item, null);
                }

                // The global index goes into the tag, which onClick reads for
                // emo_pager_gallery_item.
                convertView.setTag(pos * COLS + position);
                convertView.setOnClickListener(ThreadsTalkActivity.this);

                TextView txtView = (TextView) convertView.findViewById(R.id.photo);
                String item = (String) getItem(position);
                txtView.setText(item);

                return convertView;
            }
        }
    }
    /**
     * Page-change callbacks that take no action.
     */
    class EmoSliderChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }
    }

    /**
     * Pages the member picker. page 0 shows every user; page n of at least 1 shows the first n *
     * PAGE_SIZE. checks keeps selections by position so recycled rows show them correctly.
     */
    class PagingArrayAdapter extends ArrayAdapter<User> {

        public boolean[] checks;
        public int page = 0, resource;
        public static final int PAGE_SIZE = 7;

        public PagingArrayAdapter(Context context, int resource, List<User> objects) {
            super(context, resource, objects);

            this.resource = resource;
            // Snapshot of each user's checked flag at dialog creation; the picker's OK button
            // copies it back.
            checks = new boolean[objects.size()];
            for (int i = 0; i < objects.size(); ++i) {
                User u = objects.get(i);
                checks[i] = u.checked;
            }

            // More than 7 users start on page 1, showing 7 rows; smaller lists show all at once.
            if (objects.size() > PAGE_SIZE) page = 1;
        }

        public boolean isMore() {
            return page > 0;
        }

        public void showMore() {
            page++;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Caps the count at page * PAGE_SIZE, and resets page to 0 once the cap reaches the
            // full size. With 20 users: page 1 shows 7, page 2 shows 14, and page 3 would allow
            // 21, so page becomes 0 and all 20 show, which turns isMore false.
            int cnt = super.getCount();
            if (page > 0) {
                int pageCnt = page * PAGE_SIZE;
                if (cnt > pageCnt) {
                    return pageCnt;
                } else {
                    page = 0;
                }
            }
            return cnt;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : getLayoutInflater().inflate(resource, parent, false);
            CheckedTextView t = (CheckedTextView)view.findViewById(android.R.id.text1);

            User u = getItem(position);
            // The current user's row is greyed out, and isEnabled stops it from being selected.
            view.setEnabled(!u.userid.equals(userId));
            t.setText(u.getName());

            // This is important to make sure checked items stay checked when items are recycled
            ( (ListView) parent ).setItemChecked( position, checks[ position ] );

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // The current user cannot be toggled, so count tracks only other members.
            User u = getItem(position);
            if (u.userid.equals(userId))
                return false;

            return super.isEnabled(position);
        }
    }

}
