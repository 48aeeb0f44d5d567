/*
 * Turns incoming push data maps into chat database updates, system notifications and broadcast
 * intents, and sends server requests one at a time. handle checks the sender id, tag and thread
 * id, then either changes the local talk database at once (read receipts, exits, leader changes,
 * removals, notices) or queues a Client request. Replies come back through submitListener, which
 * stores the result and may queue a follow-up request, such as fetching a new thread's join users
 * after its first talk. submit reads client, so init must run first; handle calls init itself when
 * client is null.
 */
package so1.sp.smartportal13;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

import so1.sp.smartportal13.talk.TalkActivity;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;

/**
 * One shared instance comes from getInstance; mContext, client, userId and userName stay null
 * until init runs.
 */
public class ClientManager {

    private static final String TAG = "ClientManager";
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first callers get the same
     * object.
     */
    private static ClientManager instance;

    private Context mContext;
    private Client client;
    /**
     * Compared with the sender id of a push or a reply user to tell the own account from others.
     */
    String userId;
    String userName;

    /**
     * Tag values compared in handle; PUSH_DIALOG is never compared directly, so a dialog push, an
     * event push without an image and any unknown tag all reach the final plain-notification
     * branch.
     */
    public static final String PUSH_DIALOG = "00001"; // 푸시 다이얼로그
    public static final String PUSH_EVENT = "00002"; // 푸시 이벤트
    public static final String PUSH_REQ_TALK = "00003"; // 톡 요청 발송
    public static final String PUSH_TALK_READ = "read";  // 알림 메시지 읽음
    public static final String PUSH_TALK_NOTICE = "notice";     // 공지
    public static final String PUSH_TALK_EXIT = "exit";
    public static final String PUSH_TALK_INVITE = "invite";
    public static final String PUSH_TALK_SET_LEADER = "set_leader";     // 방장 설정.
    public static final String PUSH_TALK_REMOVE_TALK = "remove";    // 톡 삭제됨.

    /**
     * Requests wait here and are started one at a time: submit starts the oldest one when no
     * request is in flight, and each reply starts the next.
     */
    private Queue<Client.Req> reqQue = new LinkedList<>();
    /**
     * Bound to the main looper so the Toasts in handle are shown on the main thread, whichever
     * thread calls handle.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private ClientManager() {

    }

    /**
     * synchronized so two threads racing on the first call cannot create two instances.
     */
    public static synchronized ClientManager getInstance() {
        if (instance == null) {
            instance = new ClientManager();
        }
        return instance;
    }

    /**
     * Stores the given context and reads the user id and name. MainActivity runs it again when it
     * stores a new user id.
     */
    public void init(Context context) {
        mContext = context;
        // A new Client replaces any earlier one on every call, and submit checks the task field of
        // whichever client is current.
        client = new Client(mContext);
        client.setOnSubmitListener(submitListener);
        userId = AbSetting.getUserId(context);
        userName = AbSetting.getUserName(context);
    }

    /**
     * The reply arrives in submitListener and is rebroadcast with the action AUTH and a res extra.
     */
    public void submitReqAuth(String hp, String regId) {
        Client.ReqAuth auth = new Client.ReqAuth();
        auth.hp = hp;
        auth.regId = regId;
        submit(auth);
    }

    /**
     * Dispatches each reply by type: the event-image case is picked by the request class, every
     * other case by the response class.
     */
    private Client.OnSubmitListener submitListener = new Client.OnSubmitListener() {
        @Override
        public void onSubmit(final Client.Req req, final Client.Res res) {
            Log.d(TAG, "onSubmit() " + res.getClass().getSimpleName());
            // Runs first so the next queued request can start if client.task is already null, even
            // when this reply is then dropped by one of the early returns below.
            submit(null);
            if (mContext == null) {
                Log.e(TAG, "mContext is null");
                return;
            }
            // A failed reply is only logged; nothing is retried.
            if(res.err != Client.ERR_SUCCESS) {
                Log.e(TAG, "GCMIntentService write error:" + res.err);
                return;
            }
            if (req instanceof Client.ReqGetEventImage) {
                /* 이벤트 푸시 */
                Client.ReqGetEventImage request = (Client.ReqGetEventImage) req;
                Client.ResGetEventImage result = (Client.ResGetEventImage) res;
                // Calls the bitmap overload directly with thread id -1, so the per-thread notify
                // flag is not checked, though the push setting still must be at least 1.
                generateNotification(mContext, request.tag, request.msg, request.url, request.title, -1, result.bm);
            } else if (res instanceof Client.ResGetTalk) {
                Client.ReqGetTalk request = (Client.ReqGetTalk) req;
                Client.ResGetTalk result = (Client.ResGetTalk) res;

                // The talk's date is the local receipt time, not a value from the server; the
                // server index becomes serverId.
                TalkDatabaseHelper.Talk talk = new TalkDatabaseHelper.Talk();
                talk.serverId = request.id;
                talk.strId = result.strId;
                talk.name = result.name;
                talk.nickname = result.nickname;
                talk.body = result.body;
                talk.date = System.currentTimeMillis();
                talk.nonReadCnt = result.nonReadCnt;
                talk.type = result.type;
                talk.mode = TalkDatabaseHelper.Talk.MODE_INBOX;
                talk.threadId = result.threadId;
                if(result.path != null) talk.path = result.path;

                // The local path for image or video bytes depends on both the thread id and the
                // talk's path.
                String filename = Utils.getPathName(mContext, talk.threadId, talk.path);

                TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                thread.id = talk.threadId;
                thread.date = talk.date;
                thread.last = talk.body;

                TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(mContext);
                // Thread unknown locally: thread and talk are stored and the join-user list is
                // requested; notification and refresh wait for that reply, whose request carries
                // this talk.
                if(db.getThreadById(talk.threadId) == null) {
                    talk.clientThreadId = db.insertThread(thread);
                    db.insertTalk(talk);
                    Utils.create(mContext, thread.id, 0);
                    /* 이곳에서 처음 채팅이 시작되니 push를 켭니다. */
                    AbSetting.putInt(mContext, "push", 1);

                    // Image and video talks both write the reply's image bytes to the computed
                    // file.
                    if (talk.type == TalkDatabaseHelper.Talk.TYPE_IMAGE) {
                        Utils.writeByteArryToFile(result.image, filename);
                    } else if (talk.type == TalkDatabaseHelper.Talk.TYPE_VIDEO) {
                        Utils.writeByteArryToFile(result.image, filename);
                    }

                    /* 방장 정보 가져옴. */
                    Client.ReqGetThreadJoinUsers joinUsersReq = new Client.ReqGetThreadJoinUsers();
                    joinUsersReq.talk = talk;
                    joinUsersReq.sender = userId;
                    joinUsersReq.threadId = talk.threadId;
                    submit(joinUsersReq);
                } else {
                    if (talk.type == TalkDatabaseHelper.Talk.TYPE_IMAGE) {
                        Utils.writeByteArryToFile(result.image, filename);
                    } else if (talk.type == TalkDatabaseHelper.Talk.TYPE_VIDEO) {
                        Utils.writeByteArryToFile(result.image, filename);
                    }

                    // Existing thread: its date and last text are replaced with this talk's values
                    // before the talk row is added.
                    db.updateThread(thread, talk.threadId);

                    /* 큰 의미 없이 id를 얻어오기 위해 다시 thread를 얻음.*/
                    TalkDatabaseHelper.Thread storedThread = db.getThreadById(talk.threadId);
                    TalkDatabaseHelper.Talk lastTalk;

                    /* 쓰래드에 이전 tock 받은 톡보다 한 톡 큰 톡이 들어가도록 함. */
                    lastTalk = db.queryLastTalkByThreadIdAndServerId(talk.threadId, talk.serverId);
                    // When a matching stored talk exists, the new date is its date plus one,
                    // whatever the clock says: a found date of 5000 gives 5001.
                    if(lastTalk != null) talk.date = lastTalk.date + 1;

                    // storedThread cannot be null here, since the thread was found just above; its
                    // clientId links the talk row to the local thread row.
                    talk.clientThreadId = storedThread.clientId;
                    db.insertTalk(talk);
                    final String title = talk.name;
                    // A real thread id is passed, so the thread's own notify flag can suppress
                    // this notification.
                    generateNotification(mContext, PUSH_REQ_TALK, talk.body, null, title, talk.threadId);
                    // serverId -1 makes refreshTalk broadcast NEW_TALK_SAVED without touching
                    // unread counts.
                    refreshTalk(mContext, -1, -1, talk.threadId, talk.strId);
                }

            } else if (res instanceof Client.ResGetThreadJoinUsers) {
                Client.ReqGetThreadJoinUsers request = (Client.ReqGetThreadJoinUsers) req;
                Client.ResGetThreadJoinUsers result = (Client.ResGetThreadJoinUsers) res;

                TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(mContext);
                // Stores whether the server marks the thread as a group.
                db.updateThreadGroup(result.isGroup, request.threadId);

                ArrayList<TalkDatabaseHelper.User> receivedUsers = result.users;
                if (receivedUsers != null && receivedUsers.size() > 0) {
                    StringBuilder systemStr = new StringBuilder();
                    StringBuilder autoInviteStr = new StringBuilder();
                    // Invite text for a first talk is built only in a group thread; the
                    // auto-invite text only when the request came from an invite push, which sets
                    // inviter.
                    boolean sendInviteInfo = request.talk != null && result.isGroup == 1;
                    boolean sendAutoInviteInfo = request.inviter != null && !request.inviter.isEmpty();
                    String inviterName = null;
                    String joinerName = null;
                    String tempName = null;

                    // User inserts, room membership changes and both system messages commit
                    // together at setTransactionSuccessful.
                    db.beginTransaction();
                    for (TalkDatabaseHelper.User receivedUser : receivedUsers) {
                        TalkDatabaseHelper.User user = db.getUserByUserId(receivedUser.userid);
                        // Unknown users are stored, typed as self when their id equals the own
                        // userId and as a talk user otherwise.
                        if (user == null) {
                            if (receivedUser.userid.equals(userId)) {
                                receivedUser.type = TalkDatabaseHelper.USER_TYPE_SELF;
                            } else {
                                receivedUser.type = TalkDatabaseHelper.USER_TYPE_TALK;
                            }
                            db.insertUser(receivedUser);
                        }
                        // Membership is written for every user in the reply, with client thread id
                        // -1 and the reply's chat type.
                        db.modifyRoomUser(request.threadId, -1, receivedUser.userid, receivedUser.chatType);
                        if(sendInviteInfo) {
                            if (systemStr.length() > 0) systemStr.append(", ");
                            // The creator is named in the message prefix rather than in the
                            // joined-user list; names prefer the stored user's over the reply's.
                            if(receivedUser.chatType == TalkDatabaseHelper.TALK_JOIN_TYPE_CREATOR) {
                                joinerName = receivedUser.name;
                            } else {
                                if(user != null) tempName = user.getName();
                                else tempName = receivedUser.getName();
                                systemStr.append(String.format(mContext.getString(R.string.system_username_normal), tempName));
                            }
                        }
                        if(sendAutoInviteInfo) {
                            boolean found = false;
                            // Lists only users who were not in the thread before the push
                            // (request.users, snapshotted in handle) and who are not the inviter. A
                            // null request.users would throw here.
                            if(!receivedUser.userid.equals(request.inviter)) {
                                for (TalkDatabaseHelper.User joinedUser : request.users) {
                                    if (joinedUser.userid.equals(receivedUser.userid)) {
                                        found = true;
                                        break;
                                    }
                                }
                                // Example: before the push the thread held A and B, inviter is A,
                                // reply lists A, B, C, D; the text lists C and D, and inviterName
                                // is A's name.
                                if(!found) {
                                    if (autoInviteStr.length() > 0) autoInviteStr.append(", ");
                                    if(user != null) tempName = user.getName();
                                    else tempName = receivedUser.getName();
                                    autoInviteStr.append(String.format(mContext.getString(R.string.system_username_normal), tempName));
                                }
                            } else {
                                inviterName = receivedUser.name;
                            }
                        }
                    }
                    if(sendInviteInfo) {
                        // The final text is the formatted inviter prefix, a space, the
                        // comma-joined names, then the postfix; joinerName stays null when no
                        // creator was in the reply.
                        systemStr.insert(0, String.format(mContext.getString(R.string.system_invite_inviter), joinerName) + " ");
                        systemStr.append(mContext.getString(R.string.system_invite_postfix));
                        // Dated one millisecond before the first talk, so it carries an earlier
                        // date than that talk.
                        db.insertSystemMsg(systemStr.toString(), request.threadId, request.talk.clientThreadId, request.talk.date - 1);  // -1 : 일단락 지어 줌.
                    }
                    if(sendAutoInviteInfo) {
                        autoInviteStr.insert(0, String.format(mContext.getString(R.string.system_invite_inviter), inviterName) + " ");
                        autoInviteStr.append(mContext.getString(R.string.system_invite_postfix));
                        // The auto-invite message has no client thread id (-1) and uses the
                        // current time.
                        db.insertSystemMsg(autoInviteStr.toString(), request.threadId, -1, System.currentTimeMillis());  // -1 : 일단락 지어 줌.
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();

                    // The follow-up to a first talk: with the users now stored, it gives the
                    // notification and refresh that onSubmit's first-talk branch held back.
                    if(request.talk != null) {
                        String title = request.talk.name;
                        generateNotification(mContext, PUSH_REQ_TALK, request.talk.body, null, title, request.threadId);
                        refreshTalk(mContext, -1, -1, request.threadId, null);
                    } else {
                        refreshTalkJoinUser(mContext, request.threadId);
                        if(sendAutoInviteInfo) {
                            refreshTalk(mContext, -1, -1, request.threadId, null);
                        }
                    }
                }
            } else if (res instanceof Client.ResAuth) {
                Client.ResAuth result = (Client.ResAuth) res;
                // The result entity is forwarded unchanged as the res extra.
                Intent i = new Intent("so1.sp.smartportal13.action.AUTH");
                i.putExtra("res", result.resEntity);
                mContext.sendBroadcast(i);
            } else if (res instanceof Client.ResGetUserInfo) {
                Client.ResGetUserInfo result = (Client.ResGetUserInfo) res;
                TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(mContext);
                // Upserts by userid: inserts when absent, otherwise overwrites the stored row with
                // the reply's user.
                TalkDatabaseHelper.User user = db.getUserByUserId(result.user.userid);
                if (user == null) {
                    db.insertUser(result.user);
                } else {
                    db.updateUser(result.user, user.id);
                }
            }
        }
    };

    /**
     * Processes one push map; init runs on first use, and any exception in the body is caught and
     * printed.
     */
    public void handle(Context context, Map<String, String> data) {
        Log.d(TAG, "handle() " + new JSONObject(data));
        if (client == null) {
            init(context);
        }
        if (client == null) {
            Log.e(TAG, "client is null");
            return;
        }
        try {
            String title, url, message, tag, image_url;
            String id = data.get("userid");     // 보낸 사람 id
            // Every tag needs a non-empty sender id; without it the push is dropped.
            if(id == null || id.isEmpty()) {
                Log.e(TAG, "nothing in push data.");
                return;
            }
            message = data.get("message");      // 푸시 메시지
            url = data.get("url");              // 상세 url
            image_url = data.get("image_url");  // 푸시 이미지
            title = data.get("title");          // 푸시 타이틀 (지정 안할시 앱이름)
            // An absent title falls back to the app name.
            if (title == null) {
                title = context.getResources().getString(R.string.app_name);
            }
            tag = data.get("tag");             // 태그. Client에서 구분하기 위함.
            if(tag == null || tag.isEmpty()) {
                Log.e(TAG, "Invalid tag (" + tag + ")");
                return;
            }
            String username = data.get("username");
            String threadIdText = data.get("thread_id");
            long threadId = -1;
            // Every tag, including event and dialog pushes, needs a positive thread_id; a
            // non-numeric value throws NumberFormatException, which the catch below handles.
            if(threadIdText != null) threadId = Long.parseLong(threadIdText);
            if(threadId <= 0) {
                Log.e(TAG, "Invalid thread id (" + threadId + ")");
                return;
            }
            String serverIdText = data.get("id");   // 서버 톡의 index.
            long serverId = -1;
            // The server id is optional; only the talk, read and remove tags require it to be
            // positive.
            if(serverIdText != null) serverId = Long.parseLong(serverIdText);
            if(tag.equals(PUSH_REQ_TALK)) {
                if(serverId <= 0) {
                    return;
                }
                Log.d(TAG, "id:" + serverId);
                Client.ReqGetTalk req = new Client.ReqGetTalk();
                req.id = serverId;
                req.threadId = threadId;
                // Only queues the fetch; the talk is stored when the reply reaches submitListener.
                submit(req);
            } else if(tag.equals(PUSH_TALK_READ)) { // 상대방이 메시지 읽음.
                // Parsed before the serverId check; a missing low_id makes Long.valueOf throw, and
                // the push ends in the catch.
                long low_id = Long.valueOf(data.get("low_id"));
                if(serverId <= 0) {
                    return;
                }
                // A positive serverId makes refreshTalk lower unread counts: low_id 10 and
                // serverId 15 pass 11 and 15 to the database.
                refreshTalk(context, low_id, serverId, threadId, id);
            } else if(tag.equals(PUSH_TALK_INVITE)) {   // 자동 초대.
                Client.ReqGetThreadJoinUsers req = new Client.ReqGetThreadJoinUsers();
                req.sender = userId;
                req.threadId = threadId;
                req.inviter = id;      /* inviter가 null이냐, 아니냐로 invite 여부 판단. 아닌 경우(자동 초대) inviter를 함께 보냄. */
                // Snapshot of members before the invite, compared with the reply in submitListener
                // to find who was added.
                req.users = TalkDatabaseHelper.getInstance(context).getUsersByThreadId(threadId, -1);
                submit(req);
            } else if(tag.equals(PUSH_TALK_EXIT)) { // 퇴장
                // low_id goes through Integer.valueOf and is widened to long; only ban equal to 1
                // is handled, any other value returns before refreshTalkJoinUser.
                int ban = Integer.valueOf(data.get("ban"));
                long low_id = Integer.valueOf(data.get("low_id"));
                if(ban != 1) return;

                TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(context);
                // The sender id equals the own id, so the own account was removed and the whole
                // thread is deleted locally.
                if(userId.equals(id)) {  // 내가 강퇴 당함. Thread 지움.
                    ArrayList<TalkDatabaseHelper.User> users = db.getUsersByThreadId(threadId, -1);
                    if(users.size() == 0) {
                        return;
                    }
                    StringBuilder str = new StringBuilder();
                    int cnt = 0;
                    for(TalkDatabaseHelper.User user: users) {
                        if(user.userid.equals(id)) continue;
                        if(cnt < 2) {
                            if(str.length() > 0) str.append(",");
                            str.append(user.getName());
                        }
                        ++cnt;
                    }
                    // Up to two other names go in the text; the count drops by two only above two.
                    // Four others A–D give "A,B" and 2; three give 1; two give 2; one gives 1.
                    final int finalCnt = cnt > 2 ? cnt - 2: cnt;
                    final StringBuilder finalStr = str;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, String.format(context.getString(R.string.banned_from_chat), finalStr.toString(), finalCnt), Toast.LENGTH_LONG).show();
                        }
                    });
                    // The toast text was built before the users and thread are deleted.
                    deleteThread(db, threadId);
                } else {
                    ArrayList<TalkDatabaseHelper.User> users = db.getUsersByThreadId(threadId, -1);
                    // A member list of one or two, read before the leaving user is removed, means
                    // no one else stays, so the thread is deleted.
                    if(users.size() > 0 && users.size() <= 2) { // 나와 상대방밖에 없음. // 마지막 상대방이 나감.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.no_chat_user, Toast.LENGTH_LONG).show();
                            }
                        });
                        deleteThread(db, threadId);
                    } else {    // 다른 사람이 퇴장함.
                        // getUserByUserId returns null for a user not stored here; the message then
                        // names the userid.
                        TalkDatabaseHelper.User user = db.getUserByUserId(id);
                        // The leaving user is removed, an exit system message is added, and unread
                        // counts above low_id are lowered before the refresh.
                        db.deleteTalkJoinUserByUserid(threadId, id);
                        String update = String.format(context.getString(R.string.system_exit_postfix), user != null ? user.getName() : id);
                        db.insertSystemMsg(update, threadId, -1, System.currentTimeMillis());
                        db.decreaseTalkNonReadCntOverLowId(low_id, threadId);
                        refreshTalk(context, -1, -1, threadId, null);
                    }
                }
                // Runs after both ban branches, but not after the early return for an empty member
                // list.
                refreshTalkJoinUser(context, threadId);
            } else if(tag.equals(PUSH_TALK_SET_LEADER)) {  // 방장 설정
                // Only 0 and 1 pass; getType maps the value to a join-user type stored for the
                // sender.
                int set = Integer.valueOf(data.get("set"));
                if(set > 1 || set < 0) {
                    return;
                }
                TalkDatabaseHelper.getInstance(context).updateTalkJoinUserWithType(TalkDatabaseHelper.getType(set), id, threadId);
                refreshTalkJoinUser(context, threadId);
            } else if(tag.equals(PUSH_TALK_REMOVE_TALK)) {
                if(serverId <= 0) {
                    return;
                }
                TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(context);
                // After removing the talk, the thread takes the date and text of its latest
                // remaining talk, or is deleted when none remain; the thread's notification is
                // cancelled either way.
                db.deleteTalkByServerIdAndThreadId(serverId, threadId);
                TalkDatabaseHelper.Talk lastTalk = db.queryTalkWhichLastInserted(threadId);
                if(lastTalk != null) {
                    TalkDatabaseHelper.Thread updatedThread = new TalkDatabaseHelper.Thread();
                    updatedThread.date = lastTalk.date;
                    updatedThread.last = lastTalk.body;
                    db.updateThread(updatedThread, threadId);
                } else {
                    deleteThread(db, threadId);
                }
                Utils.cancelPushByThreadId(context, threadId);
                refreshTalk(context, -1, -1, threadId, null);
            } else if (tag.equals(PUSH_TALK_NOTICE)) {   // 공지사항.
                TalkDatabaseHelper.Talk talk = new TalkDatabaseHelper.Talk();
                talk.serverId = serverId;
                talk.strId = id;
                talk.name = username;
                talk.nickname = username;
                // A url without an http or https prefix is replaced inside the message by the link
                // built from Constant.phoneNumber and that url; a full url stays as it is.
                talk.body = (url != null && !url.isEmpty())
                        ? message.replace(url, !url.startsWith("http://") && !url.startsWith("https://")
                                                ? Link.getURL(Constant.phoneNumber, url)
                                                : url)
                        : message;
                talk.date = System.currentTimeMillis();
                talk.nonReadCnt = 1;
                // When image_url is neither a supported image nor a video, type is not set here;
                // path is null when the download fails.
                if (image_url == null) {
                    talk.type = TalkDatabaseHelper.Talk.TYPE_TEXT;
                } else {
                    if (Utils.isSupportedImage(image_url)) {
                        talk.type = TalkDatabaseHelper.Talk.TYPE_IMAGE;
                        talk.path = download(context, threadId, image_url);
                    } else if (Utils.isSupportedVideo(image_url)) {
                        talk.type = TalkDatabaseHelper.Talk.TYPE_VIDEO;
                        talk.path = download(context, threadId, image_url);
                    }
                }
                talk.mode = TalkDatabaseHelper.Talk.MODE_INBOX;
                talk.threadId = threadId;

                TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(context);

                // An unknown sender gets a placeholder user named from the push, then a user-info
                // request whose reply overwrites it.
                if (db.getUserByUserId(id) == null) {
                    TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
                    user.name = talk.name;
                    user.siteid = id;
                    user.userid = id;
                    user.type = TalkDatabaseHelper.USER_TYPE_TALK;
                    db.insertUser(user);
                    submitReqGetUserInfo(id);
                }
                if (db.getUserByUserId(userId) == null) {
                    submitReqGetUserInfo(userId);
                }

                TalkDatabaseHelper.Thread thread = db.getThreadById(talk.threadId);
                // New thread: the talk is stored and join users are requested; that reply then
                // also notifies and refreshes through the request.talk branch.
                if (thread == null) {
                    thread = new TalkDatabaseHelper.Thread();
                    thread.id = talk.threadId;
                    thread.date = talk.date;
                    thread.last = talk.body;
                    talk.clientThreadId = db.insertThread(thread);
                    Client.ReqGetThreadJoinUsers req = new Client.ReqGetThreadJoinUsers();
                    req.talk = talk;
                    req.sender = userId;
                    req.threadId = talk.threadId;
                    submit(req);
                } else {
                    thread.last = talk.body;
                    db.updateThread(thread, talk.threadId);      // 리스트 뷰 업데이트용.
                    // The stored thread's clientId links the new talk to the existing local
                    // thread.
                    talk.clientThreadId = thread.clientId;        // 메시지를 저장하기 위해서.
                }
                db.insertTalk(talk);
                // Both the sender and the own account are recorded as members with chat type -1.
                db.modifyRoomUser(threadId, talk.clientThreadId, id, -1);
                db.modifyRoomUser(threadId, talk.clientThreadId, userId, -1);
                Thread.sleep(100);
                generateNotification(context, PUSH_REQ_TALK, talk.body, null, talk.name, talk.threadId);
                refreshTalk(context, -1, -1, talk.threadId, talk.strId);
            } else {    // 푸시 이벤트 발생시.
                String event_image_url = data.get("image_url");
                // A PUSH_EVENT with an image fetches the bitmap first and notifies from onSubmit.
                if (tag.equals(PUSH_EVENT) && event_image_url != null && !event_image_url.isEmpty()) {
                    Client.ReqGetEventImage req = new Client.ReqGetEventImage();
                    req.tag = tag;
                    req.msg = message;
                    req.url = url;
                    req.title = title;
                    req.imgUrl = event_image_url;
                    submit(req);
                } else {
                    generateNotification(context, tag, message, url, title, -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when the try body finishes or an exception is caught, but not after the early
        // returns inside the try.
        submit(null);
    }

    /**
     * Adds req, if not null, then starts the oldest queued request unless one is in flight.
     * Calling it with null only starts the next one.
     */
    void submit(Client.Req req) {
        // client must already be set by init; client.task being null means no request is in
        // flight.
        if (req != null) {
            reqQue.add(req);
        }
        if (reqQue.size() > 0 && client.task == null) {
            client.startSubmit(reqQue.remove());
        }
    }

    void submitReqGetUserInfo(String userid) {
        Log.d(TAG, "submitReqGetUserInfo() " + userid);
        Client.ReqGetUserInfo req = new Client.ReqGetUserInfo();
        // siteid is filled with the same value as userid.
        req.sender = userId;
        req.userid = userid;
        req.siteid = userid;
        submit(req);
    }

    /**
     * Returns when the push setting is exactly 0, then delegates without a bitmap; the overload
     * below also rejects values under 1.
     */
    private static void generateNotification(Context context, String tag, String msg, String url, String title, long threadId) {
        Log.d(TAG, "generateNotification 1");
        int is_push = AbSetting.getInt(context, "push");
        if (is_push == 0) {/**< 푸시가 OFF (푸시 뿐만 아니라 알림도 안지우고 보관하는거에 포함된다.)*/
            return;
        }
        generateNotification(context, tag, msg, url, title, threadId, null);
    }

    private static void generateNotification(Context context, String tag, String msg, String url, String title, long threadId, Bitmap bm) {
        Log.d(TAG, "generateNotification 2");
        // Thread notifications obey the thread's notify flag; thread id -1 skips this check.
        if(threadId != -1) {
            TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(context);
            TalkDatabaseHelper.Thread updatedThread = db.getThreadById(threadId);
            if (updatedThread.notify == 0) return;
        }

        // A notification needs push of at least 1; the first talk of a new thread sets it to 1 in
        // submitListener.
        int is_push = AbSetting.getInt(context, "push");
        if (is_push < 1) {/**< 푸시가 전혀 등록 안돼있는 상태(이벤트랑 다이얼로거는 등록이 된경우)*/
            Log.d(TAG, "push key < 1");
            return;
        }

        Intent intent = new Intent(context, TalkActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("message", msg);
        intent.putExtra("title", title);
        intent.putExtra("tag", tag);
        intent.putExtra("threadId", threadId);
        // The intent's hash code is the request code; FLAG_ONE_SHOT lets the pending intent fire
        // only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, intent.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 13579 is stored along with the thread id, so a later cancellation can match
        // by thread.
        AbSetting.putInt(context, "pushID", 13579); // 한가지만 쓰기에 고정 ID를 부여함.
        AbSetting.putLong(context, "pushThreadId", threadId); // 나중에 푸시 제거시 쓰레드 아이디로 제거.

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(R.mipmap.ic_stat_notify)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher)) // 푸시 왼쪽에 나오는 아이콘 입니다.
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // From API 26 the channel decides sound; earlier versions set the default notification
        // sound here.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(MainActivity.PUBLIC_CHANNEL_ID);
        } else {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        // With a bitmap the expanded view shows the picture; otherwise it shows the full message
        // text with BigTextStyle.
        if (bm != null) {
            //Notify image
            NotificationCompat.BigPictureStyle notification = new NotificationCompat.BigPictureStyle();
            notification.setBigContentTitle(title).bigPicture(bm).setSummaryText(null);

            notificationBuilder.setStyle(notification)
                    .setSubText(Utils.getColoredText(context, context.getString(R.string.push_bigstyle_subtext), R.color.talk_ab_background));
        } else {
            if(msg.length() > 20) {
                NotificationCompat.BigTextStyle notification = new NotificationCompat.BigTextStyle();     // NotificationCompat.InboxStyle 자른 메시지의 마지막에 ...을 붙이지 않음.
                notification.bigText(msg).setBigContentTitle(title).setSummaryText(null);
                notificationBuilder.setStyle(notification)
                        .setSubText(Utils.getColoredText(context, context.getString(R.string.push_bigstyle_subtext), R.color.talk_ab_background));
            } else {
                NotificationCompat.BigTextStyle notification = new NotificationCompat.BigTextStyle();     // NotificationCompat.InboxStyle 자른 메시지의 마지막에 ...을 붙이지 않음.
                notification.bigText(msg).setBigContentTitle(title).setSummaryText(null);
                notificationBuilder.setStyle(notification)
                        .setSubText(Utils.getColoredText(context, context.getString(R.string.push_bigstyle_subtext), R.color.talk_ab_background));
            }
        }
        // Every notification uses id 13579, so each new one replaces the previous.
        notificationManager.notify(13579, notificationBuilder.build());
    }

    /**
     * serverId above -1 marks a read receipt: unread counts from low_id + 1 through serverId are
     * lowered and TALK_READ is sent; otherwise NEW_TALK_SAVED. ACTION_NEW_TALK is always sent as
     * well.
     */
    void refreshTalk(Context context, long low_id, long serverId, long threadId, String clientId) {
        Log.d(TAG, "refreshTalk() " + low_id + " " + serverId + " " + threadId + " " + clientId);
        // 새로운 메시지 화면에 반영
        TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(context);
        Intent i;
        if(serverId > -1) {
            db.decreaseTalkNonReadCnt_new(low_id + 1, serverId, threadId, clientId, false);
            i = new Intent("so1.sp.smartportal13.action.TALK_READ");
        } else {
            i = new Intent("so1.sp.smartportal13.action.NEW_TALK_SAVED");
        }
        i.putExtra("threadId", threadId);
        context.sendBroadcast(i);
        context.sendBroadcast(new Intent("so1.sp.smartportal13.action.ACTION_NEW_TALK"));
    }

    /**
     * Tells listeners that a thread's membership changed.
     */
    private void refreshTalkJoinUser(Context context, long threadId) {
        Intent i = new Intent("so1.sp.smartportal13.action.CHANGE_TALK_JOIN_USER");
        i.putExtra("threadId", threadId);
        context.sendBroadcast(i);
    }

    /* 해당 Thread의 데이터를 삭제함. */
    private void deleteThread(TalkDatabaseHelper db, long threadId) {
        // Talks and join-user rows are deleted before the thread row itself.
        db.deleteTalksByThreadId(threadId);
        db.deleteTalkJoinUserByThreadId(threadId);
        db.deleteThreadById(threadId);
    }

    /* 파일 다운로드. */
    public static String download(Context context, long threadId, String body) {
        int len = 0;
        byte[] buf = new byte[4096];

        // A name with a ".." segment is refused before any network access.
        if (hasParentSegment(body)) {
            Log.e(TAG, "Invalid file name (" + body + ")");
            return null;
        }

        try {
            URL url = new URL(Link.getNonTextURL(threadId, body));
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");

            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream ins = connection.getInputStream();
                String filename = Utils.getPathName(context, threadId, body);
                File file = new File(filename);
                // Parent folders are made only when the file is new; an existing file is
                // overwritten by the stream.
                if(!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                FileOutputStream outs = new FileOutputStream(file);
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                while ((len = ins.read(buf)) > 0) {
                    outs.write(buf, 0, len);
                }
                outs.flush();
                outs.close();

                return body;
            }
        } catch (IOException e) {
            Log.e(TAG, "" + e);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }

        return null;
    }

    /* 상위 폴더(..)를 가리키는 경로 요소가 있는지 확인. */
    private static boolean hasParentSegment(String name) {
        // Splits on both slash kinds: "a/../b" and "a\..\b" give true, "a..b" gives false, null
        // gives false.
        if (name == null) return false;
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) return true;
        }
        return false;
    }
}
