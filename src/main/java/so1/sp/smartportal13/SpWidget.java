/*
 * Drives a home-screen widget that pages through talk boards fetched from the server, shows a
 * rotating FIVE image slot and a roulette slot, and turns every tap into a broadcast that
 * onReceive handles. A refresh submits one posts request. Its result draws the current board, then
 * starts a chain of image requests that download the FIVE board's images one at a time into the
 * cache dir, each saved image being recorded in fiveInfos. When the chain ends, an alarm fires 3
 * seconds later and is re-armed on each tick to advance both slots, carrying the posts and
 * fiveInfos in its intent. The static fields ctx, client, handler, fiveInfos and changeImgIntent
 * hold the state that broadcasts share.
 */
package so1.sp.smartportal13;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

public class SpWidget extends AppWidgetProvider implements Client.OnSubmitListener {
    /**
     * Replaced by each refresh; ACTION_REFRESH_CANCEL stops whichever one is stored here.
     */
    static Client client;
    /**
     * Set at the start of each onReceive; the static view helpers and stopAlarm use it, so they
     * depend on a broadcast having been received in this process.
     */
    static Context ctx;

    /**
     * Positions of each board in the server's contents list. The same values index urls and travel
     * in intents as curIdx.
     */
    static final int SOS_IDX = 0;
    static final int ROULETTE_IDX = 2;
    static final int FIVE_IDX = 1;
    static final int GROUP_IDX = 3;
    static final int AREA_IDX = 4;
    static final int ALLTALK_IDX = 5;
    static final int IDX_MAX = 6;   // 위젯에 나타내는 토크의 갯수

    /**
     * Boards whose page shows the write button; setContentView hides it on FIVE and ROULETTE.
     */
    static final int[] writeAvailable = new int[] { SOS_IDX, GROUP_IDX, AREA_IDX, ALLTALK_IDX  };

    /**
     * Where one FIVE image was cached: the post id, its index in the FIVE post list, and the file
     * path. It is Parcelable so the whole map can travel in the alarm intent's Bundle.
     */
    static class FiveInfo implements Parcelable {
        int id;
        int idx;
        String path;

        public FiveInfo() { }
        /**
         * Reads the fields in the same order writeToParcel writes them; changing one order without
         * the other breaks the restore in ACTION_CHANGE_IMG.
         */
        public FiveInfo(Parcel in) {
            id =  in.readInt();
            idx =  in.readInt();
            path = in.readString();
        }

        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeInt(idx);
            dest.writeString(path);
        }
        public static final Parcelable.Creator<FiveInfo> CREATOR = new Parcelable.Creator<FiveInfo>() {
            public FiveInfo createFromParcel(Parcel in) {
                return new FiveInfo(in);
            }
            public FiveInfo[] newArray(int size) {
                return new FiveInfo[size];
            }
        };
    };

    /**
     * Keyed by index in the FIVE post list, with entries only for images that saved.
     * ACTION_CHANGE_IMG reloads it from the alarm intent when it is empty.
     */
    static SparseArray<FiveInfo> fiveInfos = new SparseArray<FiveInfo>();

    /**
     * Wires up the static buttons for every widget instance before the first data arrives. This is
     * the only full update; every later one is partial and changes only the parts it names.
     */
    private void init() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, this.getClass()));
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.sp_widget);

        Intent intentApply = new Intent("so1.sp.smartportal13.ACTION_GOTO_APPLY");
        Intent intentRefresh = new Intent("so1.sp.smartportal13.ACTION_REFRESH");
        Intent intentRefreshCancel = new Intent("so1.sp.smartportal13.ACTION_REFRESH_CANCEL");
        // Each of the three intents has its own action, so request code 0 still yields three
        // distinct PendingIntents.
        PendingIntent pendingApply = PendingIntent.getBroadcast(ctx, 0, intentApply, 0);
        PendingIntent pendingRefresh = PendingIntent.getBroadcast(ctx, 0, intentRefresh, 0);
        PendingIntent pendingRefreshCancel = PendingIntent.getBroadcast(ctx, 0, intentRefreshCancel, 0);
        views.setOnClickPendingIntent(R.id.btn_apply, pendingApply);
        views.setOnClickPendingIntent(R.id.btn_refresh, pendingRefresh);
        // Tapping the spinner cancels the running refresh.
        views.setOnClickPendingIntent(R.id.prog_refresh, pendingRefreshCancel);

        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * An idx whose image failed to save has no entry in fiveInfos; it sets the title alone and
     * leaves the image and its link as they were.
     */
    static void setFiveserviceView(RemoteViews views, Client.ResGetWidgetPosts.Posts posts, int idx) {
        FiveInfo info = fiveInfos.get(idx);
        views.setTextViewText(R.id.fiveservice_title, posts.talkName);
        if (info == null)
            return;
        // The bitmap is read back from the cached file on each redraw.
        views.setImageViewBitmap(R.id.img_fiveservice, Utils.readBmFromFile(info.path));
        Intent intentGoto = new Intent("so1.sp.smartportal13.ACTION_GOTO_FIVE");
        intentGoto.putExtra("id", info.id);
        intentGoto.putExtra("curIdx", info.idx);
        // PendingIntents with the same action and request code are matched as one, so a fixed code
        // would let FLAG_UPDATE_CURRENT overwrite earlier extras. Taking the code from the
        // intent's hashCode keeps them apart.
        PendingIntent pendingGoto =
                PendingIntent.getBroadcast(ctx, intentGoto.hashCode(), intentGoto, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.img_fiveservice, pendingGoto);
    }

    /**
     * Shows the roulette post at idx. Post id -1 marks a placeholder: it shows the fixed drawable,
     * and a tap opens the url stored in the intent. Any other post shows one of three images, and
     * a tap opens the roulette page at that id.
     */
    static void setRouletteView(RemoteViews views, Client.ResGetWidgetPosts.Posts posts, int idx) {
        Client.ResGetWidgetPosts.Post post = posts.posts.get(idx);
        views.setTextViewText(R.id.roulette_title, post.content);
        Intent intentGoto = new Intent("so1.sp.smartportal13.ACTION_GOTO_ROULETTE");
        intentGoto.putExtra("id", post.id);
        if (post.id == -1) {
            intentGoto.putExtra("url", "https://youtu.be/9DOX41g3sY4");
            views.setImageViewResource(R.id.img_roulette, R.drawable.widget_roulette);
        } else {
            intentGoto.putExtra("curIdx", idx);
            // Picks one of the three images at random on each redraw, so imgIdx is in the range 0..2.
            Random rnd = new Random();
            int imgIdx = rnd.nextInt(3);
            int imgs[] = new int[] { R.drawable.widget_roulette1, R.drawable.widget_roulette2, R.drawable.widget_roulette3 };
            views.setImageViewResource(R.id.img_roulette, imgs[imgIdx]);
        }
        PendingIntent pendingGoto =
                PendingIntent.getBroadcast(ctx, intentGoto.hashCode(), intentGoto, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.img_roulette, pendingGoto);
    }

    /**
     * Draws board curIdx and saves it as "widgetCurIdx" so the next refresh resumes there. It then
     * pushes a partial update to every widget and returns the views so callers can add more.
     * Example: from ALLTALK (5) with six boards, ACTION_NEXT passes 6, which wraps to 0. From SOS
     * (0) it passes 1, which is FIVE and becomes GROUP (3).
     */
    RemoteViews setContentView(ArrayList<Client.ResGetWidgetPosts.Posts> contents, int curIdx) {
        // A saved or advanced index past the end of the list restarts at the first board.
        if (curIdx >= contents.size())
            curIdx = 0;
        if (curIdx == FIVE_IDX)
            curIdx = GROUP_IDX;  // 1 해당하는 FIVE 화면은 단독으로 사용되므로 건너뜀
        AbSetting.putInt(ctx, "widgetCurIdx", curIdx);
        Client.ResGetWidgetPosts.Posts posts = contents.get(curIdx);

        RemoteViews views =  new RemoteViews( ctx.getPackageName(), R.layout.sp_widget);
        views.setTextViewText(R.id.title, posts.talkName);
        Intent intentTalk = new Intent("so1.sp.smartportal13.ACTION_GOTO_TALK");
        intentTalk.putExtra("curIdx", curIdx);
        // Per row: the text view, the author view, and the clickable row container, which is
        // hidden when the board has fewer than two posts.
        final int[][] vids = new int[][] {
                {R.id.item_content1, R.id.item_author1, R.id.content1 },
                {R.id.item_content2, R.id.item_author2, R.id.content2 },
        };
        for (int idx = 0 ; idx < 2 ; ++idx) {
            Intent intentPost = new Intent("so1.sp.smartportal13.ACTION_SHOW_POST");
            intentPost.putExtra("curIdx", curIdx);
            if (idx < posts.posts.size()) {
                Client.ResGetWidgetPosts.Post post = posts.posts.get(idx);
                views.setTextViewText(vids[idx][0], post.content);
                // An all-digit author longer than 4 chars that starts with "01" is shortened to
                // its last 4 digits, e.g. "0155512" becomes "5512". Any other author is shown
                // whole.
                if (post.author.length() > 4 && TextUtils.isDigitsOnly(post.author) && post.author.startsWith(   "01"))
                    views.setTextViewText(vids[idx][1], post.author.substring(post.author.length()-4));
                else
                    views.setTextViewText(vids[idx][1], post.author );
                intentPost.putExtra("id", post.id);
                // The group name is only stored when it is non-empty. If both posts lack one, the
                // GROUP page's talk intent has no groupName and onReceive uses empty names.
                if (post.groupName.length() > 0) {
                    intentPost.putExtra("groupName", post.groupName);
                    intentTalk.putExtra("groupName", post.groupName);
                }
                views.setViewVisibility(vids[idx][2], View.VISIBLE);
            } else {
                views.setViewVisibility(vids[idx][2], View.INVISIBLE);
            }
            // The two rows share one action, so distinct hashCode request codes keep each row's
            // post id from overwriting the other's.
            PendingIntent pendingPost =
                    PendingIntent.getBroadcast(ctx, intentPost.hashCode(), intentPost, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(vids[idx][2], pendingPost);
        }

        PendingIntent pendingTalk =
                PendingIntent.getBroadcast(ctx, intentTalk.hashCode(), intentTalk, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.title, pendingTalk);

        Intent intentNext = new Intent("so1.sp.smartportal13.ACTION_NEXT");
        intentNext.putExtra("curIdx", curIdx);
        // The whole contents list travels with Next and Write, so those taps work without
        // refetching. Request code 0 with FLAG_UPDATE_CURRENT lets each redraw refresh the extras
        // of the single Next button.
        intentNext.putExtra("contents", contents);
        PendingIntent pendingNext = PendingIntent.getBroadcast(ctx, 0, intentNext, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_next, pendingNext);

        // Hidden first, then shown only when curIdx is one of writeAvailable.
        views.setViewVisibility(R.id.btn_write, View.GONE);
        for (int idx : writeAvailable) {
            if (curIdx == idx) {
                views.setViewVisibility(R.id.btn_write, View.VISIBLE);
                Intent intentWrite = new Intent("so1.sp.smartportal13.ACTION_WRITE");
                intentWrite.putExtra("curIdx", curIdx);
                intentWrite.putExtra("contents", contents);
                PendingIntent pendingWrite = PendingIntent.getBroadcast(ctx, 0, intentWrite, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.btn_write, pendingWrite);
                break;
            }
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, getClass()));
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }
        return views;
    }

    /**
     * Sent 500 ms after a refresh starts. Both result paths remove it first, so the spinner only
     * appears when the response takes longer than that.
     */
    final static int MSG_REFRESH_PROGRESS = -100;
    private static Handler handler;
    /**
     * Created lazily on the first refresh; onSubmit uses it, so it expects refresh to have run in
     * this process.
     */
    private void initHandlerIfRequired() {
        if (handler != null)
            return;
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == MSG_REFRESH_PROGRESS) {
                    showAndGoneRefresh(R.id.prog_refresh, R.id.btn_refresh, 0);
                }
            }
        };
    }

    /**
     * Makes a partial update that sets the visibility of up to three views, where an id of 0 skips
     * that slot. It is used to swap the refresh button and its spinner.
     */
    void showAndGoneRefresh(int showViewId, int invisibleViewId, int goneViewId) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.sp_widget);
        if (showViewId != 0)
            views.setViewVisibility(showViewId, View.VISIBLE);
        if (invisibleViewId != 0)
            views.setViewVisibility(invisibleViewId, View.INVISIBLE);
        if (goneViewId != 0)
            views.setViewVisibility(goneViewId, View.GONE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, getClass()));
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }
    }
    @Override
    public void onSubmit(Client.Req request, Client.Res result) {
        if (result.err != Client.ERR_SUCCESS) {
            handler.removeMessages(MSG_REFRESH_PROGRESS);
            showAndGoneRefresh(R.id.btn_refresh, 0, R.id.prog_refresh);
            Log.e("SmartPortal", "widget error:" + result.err);
            Toast.makeText(ctx, String.format(ctx.getString(R.string.widget_fail_refresh), result.err),
                    Toast.LENGTH_LONG).show();
            return ;
        }
        if (request instanceof Client.ReqGetWidgetPosts) {
            Client.ResGetWidgetPosts res = (Client.ResGetWidgetPosts) result;

            // Resumes the board that was shown last, defaulting to the first.
            int curIdx = AbSetting.getInt(ctx, "widgetCurIdx", 0);
            RemoteViews views = setContentView(res.contents, curIdx);

            // Starts the image chain at the first FIVE post, whose content is the image URL.
            Client.ReqGetFiveImage imageReq = new Client.ReqGetFiveImage();
            imageReq.contents = res.contents;
            imageReq.idx = 0;
            imageReq.url = imageReq.contents.get(FIVE_IDX).posts.get(imageReq.idx).content;
            client.startSubmit(imageReq);

            // The roulette slot starts at its first post and is pushed along with the board drawn
            // above.
            setRouletteView(views, res.contents.get(ROULETTE_IDX), 0);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, getClass()));
            for (int appWidgetId : appWidgetIds) {
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
            }
        } else if (request instanceof Client.ReqGetFiveImage) {
            Client.ReqGetFiveImage req = (Client.ReqGetFiveImage) request;
            Client.ResGetFiveImage res = (Client.ResGetFiveImage) result;

            // Names the cache file after the URL's last path segment, e.g. ".../img/a.jpg" gives
            // the cache dir plus "/a.jpg".
            String cacheFile = ctx.getCacheDir().getAbsolutePath() + req.url.substring(req.url.lastIndexOf("/"));
            // A failed save leaves no entry for this idx, but the chain still goes on.
            if (Utils.save(res.bm, cacheFile)) {
                Client.ResGetWidgetPosts.Post post = req.contents.get(FIVE_IDX).posts.get(req.idx);
                FiveInfo info = new FiveInfo();
                info.id = post.id;
                info.idx = req.idx;
                info.path = cacheFile;
                fiveInfos.put(req.idx, info);
            }
            // Requests run one after another, and the next is submitted only when this one
            // answers. Example: with 3 FIVE posts, idx 0 and 1 each submit the next, and idx 2
            // ends the chain.
            if (req.idx < req.contents.get(FIVE_IDX).posts.size()-1) {
                Client.ReqGetFiveImage nextReq = new Client.ReqGetFiveImage();
                nextReq.contents = req.contents;
                nextReq.idx = req.idx +1;
                nextReq.url = nextReq.contents.get(FIVE_IDX).posts.get(nextReq.idx).content;
                client.startSubmit(nextReq);
            } else {
                // After the last image, the slot first shows that last post, and the alarm starts
                // from it.
                RemoteViews views = new RemoteViews( ctx.getPackageName(), R.layout.sp_widget);
                setFiveserviceView(views, req.contents.get(FIVE_IDX), req.idx);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, getClass()));
                for (int appWidgetId : appWidgetIds) {
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
                }

                handler.removeMessages(MSG_REFRESH_PROGRESS);
                showAndGoneRefresh(R.id.btn_refresh, 0, R.id.prog_refresh);

                // Runs only after every image has been tried, so fiveInfos is complete when it is
                // copied into the alarm intent.
                startAlarm(req);

                ctx.startService(new Intent(ctx.getApplicationContext(), ScreenOnService.class));
            }
        }
    }

    /**
     * Builds the ACTION_CHANGE_IMG broadcast. It holds the indexes now shown, the posts list and a
     * snapshot of fiveInfos, so the next tick can redraw even if the static map is empty by then.
     */
    Intent setAlarmIntent(int fiveIdx, int rouletteIdx, ArrayList<Client.ResGetWidgetPosts.Posts> contents) {
        Intent intent = new Intent("so1.sp.smartportal13.ACTION_CHANGE_IMG");
        Bundle bundle = new Bundle();
        bundle.putSparseParcelableArray("infos", fiveInfos);

        intent.putExtra("fiveIdx", fiveIdx);
        intent.putExtra("rouletteIdx", rouletteIdx);
        intent.putExtra("contents", contents);
        intent.putExtra("infos", bundle);

        return intent;
    }

    /**
     * The pending alarm, kept so stopAlarm can cancel it before a new one is set.
     */
    static PendingIntent changeImgIntent = null;
    void startAlarm(Client.ReqGetFiveImage req) {
        stopAlarm();
        // The FIVE slot starts from the last image index and roulette from 0, matching what
        // onSubmit just drew; each tick advances both by one.
        Intent intent = setAlarmIntent(req.idx, 0, req.contents);
        changeImgIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        long interval = 0;  // interval를 0으로 하면 반복안됨. off & set 반복 필요
        // Fires 3 s from now; the ACTION_CHANGE_IMG branch arms the next one.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, interval, changeImgIntent);
    }

    public static void stopAlarm() {
        // Does nothing until an alarm has been set in this process.
        if (changeImgIntent == null)
            return;

        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(changeImgIntent);
    }

    void refresh() {
        // Starts a fetch with a fresh Client whose results come back to onSubmit; the spinner
        // message is queued after the submit.
        initHandlerIfRequired();
        client = new Client(ctx);
        client.setOnSubmitListener(this);
        Client.ReqGetWidgetPosts req = new Client.ReqGetWidgetPosts();
        client.startSubmit(req);
        handler.sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, 500);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        stopAlarm();
        context.stopService(new Intent(context.getApplicationContext(), ScreenOnService.class));
    }

    /**
     * Board page templates indexed by the board constants. The first %s is the phone number from
     * AbSetting, and the GROUP entry takes two more for the group name and its part after "_".
     */
    String[] urls = new String[] {
        "http://%s.portal-service.example/stalk_list.php?bn=requestsos",
        "http://%s.portal-service.example/mobile_sp_service_apply.php",
        "http://%s.portal-service.example/fad_list2.php?bn=business&c1=ad&c2=freead_011&roulette=1&localad=dong",
        "http://%s.portal-service.example/stalk_group_list.php?bn=inotice&c1=%s&group_name=%s",
        "http://%s.portal-service.example/stalk_dong_list.php?bn=stalksi&c1=&localad=dong",
        "http://%s.portal-service.example/stalk_list.php?bn=alltalk1" };

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        ctx = context;

        String action = intent.getAction();
        // A system update resets everything: the old alarm is cancelled, the buttons are rewired
        // and a new fetch starts.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            stopAlarm();
            init();
            refresh();
            return ;
        }
        String numberSo = AbSetting.getPhoneNumber(ctx);
        if (action.equals("so1.sp.smartportal13.ACTION_NEXT")) {
            int curIdx = intent.getIntExtra("curIdx", -1);
            // Missing contents leaves the widget unchanged; the default curIdx of -1 would advance
            // to board 0.
            ArrayList<Client.ResGetWidgetPosts.Posts> contents = (ArrayList<Client.ResGetWidgetPosts.Posts>) intent.getSerializableExtra("contents");
            if (contents != null)
                setContentView(contents, curIdx+1);
            return ;
        }
        if (action.equals("so1.sp.smartportal13.ACTION_WRITE")) {
            int curIdx = intent.getIntExtra("curIdx", -1);
            Intent activityIntent = new Intent(ctx, SpWidgetWriteActivity.class);
            ArrayList<Client.ResGetWidgetPosts.Posts> contents = (ArrayList<Client.ResGetWidgetPosts.Posts>) intent.getSerializableExtra("contents");
            activityIntent.putExtra("curIdx", curIdx);
            // The write screen receives only the board index and its title; the text is posted
            // from there.
            activityIntent.putExtra("talkName", contents.get(curIdx).talkName);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(activityIntent);
            return ;
        }
        if (action.equals("so1.sp.smartportal13.ACTION_REFRESH")) {
            stopAlarm();
            refresh();
            return ;
        }
        if (action.equals("so1.sp.smartportal13.ACTION_REFRESH_CANCEL")) {
            // client is static, so this is the one stored by the last refresh in this process.
            if (client != null) {
                client.stopSubmit();
            } else {
                if (handler != null)
                    handler.removeMessages(MSG_REFRESH_PROGRESS);
                showAndGoneRefresh(R.id.btn_refresh, 0, R.id.prog_refresh);
            }
            return ;
        }
        if (action.equals("so1.sp.smartportal13.ACTION_SHOW_POST")) {
            int curIdx = intent.getIntExtra("curIdx", -1);
            int id = intent.getIntExtra("id", -1);
            // Drops taps whose intent lacks the board or post id, or that name a board beyond
            // urls.
            if (curIdx == -1 || id == -1)
                return ;

            if (curIdx >= IDX_MAX)
                return ;
            Intent activityIntent = new Intent(ctx, WebPageActivity.class);
            if (curIdx == GROUP_IDX) {
                String groupName = intent.getStringExtra("groupName");
                // For the GROUP page the URL needs the group name and the part after its first
                // "_". A missing name is empty, and a name without "_" is used whole.
                if (groupName == null)
                    groupName = "";
                String[] names = groupName.split("_");
                // Example: groupName "a_b" gives c1=a_b and group_name=b, while "ab" gives ab for
                // both.
                activityIntent.putExtra("url", String.format(urls[curIdx], numberSo,
                    groupName, names.length > 1 ? names[1] : groupName) + "#" + id);
            }
            else if (curIdx == FIVE_IDX) {
                // The FIVE page takes the id as a query parameter, and the other boards jump to it
                // as a fragment.
                activityIntent.putExtra("url", String.format(urls[curIdx], numberSo) + "?id=" + id);
            } else {
                activityIntent.putExtra("url", String.format(urls[curIdx], numberSo) + "#" + id);
            }
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(activityIntent);
            return ;
        }
        if (action.equals("so1.sp.smartportal13.ACTION_GOTO_TALK")) {
            int curIdx = intent.getIntExtra("curIdx", -1);
            if (curIdx == -1)
                return ;

            if (curIdx >= IDX_MAX)
                return ;

            String recommender = Utils.getRecommender(ctx);
            // These two templates are replaced for the title tap. FIVE gets a link built from the
            // phone number and recommender. ROULETTE gets a relative path with no %s, so
            // String.format ignores the number passed to it.
            urls[FIVE_IDX] = Link.getURL(numberSo, recommender);
            urls[ROULETTE_IDX] = "/sovc_template/sovc_mobile_000/life_list.php?localad=dong";

            Intent activityIntent = new Intent(ctx, WebPageActivity.class);
            if (curIdx == GROUP_IDX) {
                String groupName = intent.getStringExtra("groupName");
                if (groupName == null)
                    groupName = "";
                String[] names = groupName.split("_");
                activityIntent.putExtra("url", String.format(urls[curIdx], numberSo,
                        groupName, names.length > 1 ? names[1] : groupName));
            }
            else {
                activityIntent.putExtra("url", String.format(urls[curIdx], numberSo));
            }
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(activityIntent);
            return ;
        }
        if (action.equals("so1.sp.smartportal13.ACTION_GOTO_FIVE")) {
            int id = intent.getIntExtra("id", -1);
            Intent activityIntent = new Intent(ctx, WebPageActivity.class);
            // Uses the FIVE template from urls with the post id as a query parameter, and the id
            // defaults to -1 when missing.
            activityIntent.putExtra("url", String.format(urls[FIVE_IDX], numberSo) + "?id=" + id);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(activityIntent);
            return ;
        }
        if (action.equals("so1.sp.smartportal13.ACTION_GOTO_ROULETTE")) {
            int id = intent.getIntExtra("id", -1);
            String url = intent.getStringExtra("url");
            Intent activityIntent = new Intent(ctx, WebPageActivity.class);
            // Id -1 is the placeholder post, whose intent carries its own url.
            if (id == -1)
                activityIntent.putExtra("url", url);
            else
                activityIntent.putExtra("url", String.format(urls[ROULETTE_IDX], numberSo) + "#" + id);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(activityIntent);
            return ;
        }
        if (action.equals("so1.sp.smartportal13.ACTION_GOTO_APPLY")) {
            Intent activityIntent = new Intent(ctx, WebPageActivity.class);
            activityIntent.putExtra("url", "/roulette/rouletteapplication_form.php");
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(activityIntent);
            return ;
        }
        if (action.equals("so1.sp.smartportal13.ACTION_CHANGE_IMG")) {
            // When the static map is empty in this process, the snapshot carried by the alarm
            // intent fills it.
            if (fiveInfos.size() == 0) {
                Bundle bundle = intent.getBundleExtra("infos");
                fiveInfos = bundle.getSparseParcelableArray("infos");
            }
            int fiveIdx = intent.getIntExtra("fiveIdx", 0);
            int rouletteIdx = intent.getIntExtra("rouletteIdx", 0);
            ArrayList<Client.ResGetWidgetPosts.Posts> contents = (ArrayList<Client.ResGetWidgetPosts.Posts>) intent.getSerializableExtra("contents");

            RemoteViews views = new RemoteViews( ctx.getPackageName(), R.layout.sp_widget);
            Client.ResGetWidgetPosts.Posts posts = contents.get(FIVE_IDX);
            // Both slots advance one step and wrap. Example: FIVE with 3 posts, shown at 2, moves
            // to 0; roulette at 0 with 4 posts moves to 1.
            fiveIdx++;
            if (fiveIdx >= posts.posts.size())
                fiveIdx = 0;
            setFiveserviceView(views, posts, fiveIdx);
            Client.ResGetWidgetPosts.Posts roulettePosts = contents.get(ROULETTE_IDX);
            rouletteIdx++;
            if (rouletteIdx >= roulettePosts.posts.size())
                rouletteIdx = 0;
            setRouletteView(views, roulettePosts, rouletteIdx);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, SpWidget.class));
            for (int appWidgetId : appWidgetIds) {
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
            }

            // Re-arms the alarm with the new indexes and replaces changeImgIntent, so stopAlarm
            // cancels the latest one.
            Intent alarmIntent = setAlarmIntent(fiveIdx, rouletteIdx, contents);
            changeImgIntent = PendingIntent.getBroadcast(ctx, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
            long interval = 0;  // interval를 0으로 하면 반복안됨. off & set 반복 필요
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, interval, changeImgIntent);
        }
    }
}
