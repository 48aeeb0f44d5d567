/*
 * Stand-in for the app's portal server. It replaces the portal host that the app's Link class
 * names, in runs and in the app's tests, with a small working server on 127.0.0.1 that keeps its
 * state in memory: members and their sites, talk threads and talks, the home-screen widget's
 * posts, Wi-Fi events, smart-message flags, push states and tokens. It answers the requests that
 * the app sends (Client, ClientManager, UploadQueue and the screens) and keeps the push messages
 * that the real server would send, so that a test can hand them to the app's push service.
 * The seed (seed.txt beside the classes) gives the members, a community room, the widget posts
 * and the Wi-Fi events.
 */
package so1.sp.smartportal13.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PortalServer {

    /** The app's own error codes (Client.ERR_AUTH, Client.ERR_INVAL_ARG). */
    static final int ERR_AUTH = 1;
    static final int ERR_INVAL_ARG = 2;

    /** The widget's lists in the order of SpWidget's indexes; postsIdx names one of them. */
    static final String[] WIDGET_LISTS = {"sos", "five_service", "roulette", "group_talk", "area_talk", "alltalk"};
    /** The lists that SpWidget lets the user write to (SOS, group, area, all). */
    static final int[] WRITABLE_LISTS = {0, 3, 4, 5};

    /** A getTalk reply carries the attachment of an image or video talk up to this size. */
    static final int MAX_INLINE_ATTACHMENT = 1024 * 1024;

    static final class Member {
        String userid, siteid, name, nickname, phone, photo;
        boolean installed;
        long joined;
        List<String> recommends = new ArrayList<String>();
        boolean smartOff;
        int pushState = 1;
    }

    static final class Chat {
        long id;
        /** Members with their roles: 0 normal, 1 creator, 2 leader. */
        Map<String, Integer> roles = new LinkedHashMap<String, Integer>();
        Map<String, Integer> notify = new HashMap<String, Integer>();
        boolean group;
        String roomId;
        Map<String, byte[]> files = new HashMap<String, byte[]>();
    }

    static final class Talk {
        long id, threadId;
        String sender, body, path = "";
        int type;
        Set<String> unread = new LinkedHashSet<String>();
    }

    static final class Room {
        String id;
        List<String> visitors = new ArrayList<String>();
        long threadId = -1;
    }

    static final class Post {
        int id;
        String content, author, groupName, area;
    }

    static final class Event {
        String name, url, msg;
        long delay;
    }

    /** A request that the app's code checks for mistakes: the reply is {"err":code}. */
    static final class Fail extends RuntimeException {
        final int err;
        final String msg;

        Fail(int err, String msg) {
            super(msg, null, false, false);
            this.err = err;
            this.msg = msg;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String root;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Member> members = new LinkedHashMap<String, Member>();
    private final Map<Long, Chat> chats = new LinkedHashMap<Long, Chat>();
    private final Map<Long, Talk> talks = new LinkedHashMap<Long, Talk>();
    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    private final Map<String, List<Post>> posts = new LinkedHashMap<String, List<Post>>();
    private final Map<String, Event> events = new HashMap<String, Event>();
    /** Push tokens by phone number (reg_id of the auth request). */
    private final Map<String, String> tokens = new HashMap<String, String>();
    /** Session cookie value → userid of the member that authenticated ("" for an unknown phone). */
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** Files uploaded to members' sites, by path below root (e.g. "site/<key>/data/upload/<name>"). */
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final List<Map<String, String>> boardPosts = new ArrayList<Map<String, String>>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<String, List<Map<String, String>>>();
    private long chatSeq, talkSeq, uploadSeq;
    private int postSeq;

    private PortalServer(HttpServer http, ExecutorService pool) throws IOException {
        this.http = http;
        this.pool = pool;
        this.root = "http://127.0.0.1:" + http.getAddress().getPort();
        loadSeed();
    }

    /** Starts a server on 127.0.0.1 at the port (0 = a free port). */
    public static PortalServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "portal-server");
                t.setDaemon(true);
                return t;
            }
        });
        final PortalServer server = new PortalServer(http, pool);
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                server.serve(ex);
            }
        });
        http.start();
        return server;
    }

    /** "http://127.0.0.1:<port>", the app's Link root. */
    public String root() {
        return root;
    }

    /** A member's site, the app's Link site pattern; %s stands for a phone number or a user id. */
    public String site() {
        return root + "/site/%s";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        PortalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("root: " + server.root());
        System.out.println("site: " + server.site());
        Thread.currentThread().join();
    }

    /** The push data maps sent to the member since the last call, in order; they are removed. */
    public synchronized List<Map<String, String>> takePushes(String userid) {
        List<Map<String, String>> list = pushes.remove(userid);
        return list == null ? new ArrayList<Map<String, String>>() : list;
    }

    /** The push token that the auth requests last sent for the phone number, or null. */
    public synchronized String pushToken(String phone) {
        return tokens.get(phone);
    }

    /** A notice push (isNoti "1"), on the point channel when point is set. */
    public synchronized void pushNotice(String userid, String title, String body, String url, boolean point) {
        Member m = known(userid);
        if (m.pushState == 0)
            return;
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("isNoti", "1");
        p.put("title", title);
        p.put("body", body);
        p.put("url", url == null ? "" : url);
        if (point)
            p.put("gubun", "point");
        push(m.userid, p);
    }

    /**
     * A notice in a talk thread from a member (tag "notice" to each other member). It is kept as a
     * talk of the thread; an attachment is stored as a talk file of the thread first.
     */
    public synchronized void pushTalkNotice(long threadId, String fromUserid, String message, String url,
                                            String attachmentName, byte[] attachment) {
        Chat c = chats.get(threadId);
        if (c == null)
            throw new IllegalArgumentException("unknown thread " + threadId);
        Member from = known(fromUserid);
        Talk t = new Talk();
        t.id = ++talkSeq;
        t.threadId = c.id;
        t.sender = from.userid;
        t.body = message;
        t.type = 1;
        if (attachmentName != null && attachment != null) {
            c.files.put(attachmentName, attachment);
            t.path = attachmentName;
            t.type = mediaType(attachmentName);
        }
        for (String u : c.roles.keySet())
            if (!u.equals(from.userid))
                t.unread.add(u);
        talks.put(t.id, t);
        for (String u : t.unread) {
            Map<String, String> p = talkPush("notice", c.id, from.userid);
            p.put("id", String.valueOf(t.id));
            p.put("username", from.name);
            p.put("message", message);
            if (url != null)
                p.put("url", url);
            if (attachmentName != null && attachment != null)
                p.put("image_url", attachmentName);
            push(u, p);
        }
    }

    /** An event push to a member (tag "00001" dialog or "00002" event). */
    public synchronized void pushEvent(String userid, String tag, long threadId, String title, String message,
                                       String url, String imageUrl) {
        if (!"00001".equals(tag) && !"00002".equals(tag))
            throw new IllegalArgumentException("event tag " + tag);
        Member m = known(userid);
        if (m.pushState == 0)
            return;
        Map<String, String> p = talkPush(tag, threadId, m.userid);
        if (title != null)
            p.put("title", title);
        if (message != null)
            p.put("message", message);
        if (url != null)
            p.put("url", url);
        if (imageUrl != null)
            p.put("image_url", imageUrl);
        push(m.userid, p);
    }

    private Member known(String userid) {
        Member m = userid == null ? null : members.get(userid);
        if (m == null)
            throw new IllegalArgumentException("unknown member " + userid);
        return m;
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    void serve(HttpExchange ex) throws IOException {
        try {
            Wire.Request r = Wire.read(ex);
            String path = r.path;
            synchronized (this) {
                try {
                    if (path.equals("/talk/req_talk.php"))
                        Wire.sendJson(ex, talk(r));
                    else if (path.equals("/mobile/req.php"))
                        Wire.sendJson(ex, mobile(r));
                    else if (path.equals("/widget/req_widget.php"))
                        Wire.sendJson(ex, widget(r));
                    else if (path.equals("/member/getrecommend.php"))
                        Wire.sendJson(ex, auth(r));
                    else if (path.equals("/member/set_state.php"))
                        Wire.sendJson(ex, setState(r));
                    else if (path.startsWith("/talk/data/"))
                        talkFile(ex, path.substring("/talk/data/".length()));
                    else if (path.startsWith("/widget/img/"))
                        widgetImage(ex, path.substring("/widget/img/".length()));
                    else if (path.startsWith("/site/"))
                        site(r);
                    else
                        Wire.notFound(ex);
                } catch (Fail f) {
                    Map<String, Object> o = reply(f.err);
                    if (f.msg != null)
                        o.put("msg", f.msg);
                    Wire.sendJson(ex, o);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Wire.send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Map<String, Object> reply(int err) {
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("err", err);
        return o;
    }

    private static Fail invalid() {
        return new Fail(ERR_INVAL_ARG, null);
    }

    private static String need(Wire.Request r, String name) {
        String v = r.get(name);
        if (v == null || v.isEmpty())
            throw invalid();
        return v;
    }

    private static long needLong(Wire.Request r, String name) {
        try {
            return Long.parseLong(need(r, name).trim());
        } catch (NumberFormatException e) {
            throw invalid();
        }
    }

    /** The member with that userid. */
    private Member member(String userid) {
        Member m = members.get(userid);
        if (m == null)
            throw invalid();
        return m;
    }

    /** The member with that userid, siteid or phone number, or null. */
    private Member find(String key) {
        if (key == null || key.isEmpty())
            return null;
        Member m = members.get(key);
        if (m != null)
            return m;
        String digits = digits(key);
        for (Member x : members.values())
            if (x.siteid.equals(key) || (!digits.isEmpty() && x.phone.equals(digits)))
                return x;
        return null;
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    private Chat chat(Wire.Request r) {
        Chat c = chats.get(needLong(r, "thread_id"));
        if (c == null)
            throw invalid();
        return c;
    }

    /** The chat that the sender belongs to. */
    private Chat memberChat(Wire.Request r, Member sender) {
        Chat c = chat(r);
        if (!c.roles.containsKey(sender.userid))
            throw new Fail(ERR_AUTH, null);
        return c;
    }

    private Map<String, Object> user(Member m) {
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("userid", m.userid);
        o.put("siteid", m.siteid);
        o.put("name", m.name);
        o.put("nickname", m.nickname);
        o.put("phone", m.phone);
        o.put("photo_path", photoPath(m));
        o.put("installed", m.installed || tokens.containsKey(m.phone) ? 1 : 0);
        return o;
    }

    private static String photoPath(Member m) {
        return m.photo.isEmpty() ? "" : "/data/member/" + m.userid + "/" + m.photo;
    }

    private List<Map<String, Object>> users(Iterable<Member> list) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Member m : list)
            out.add(user(m));
        return out;
    }

    private long lastJoined() {
        long last = 0;
        for (Member m : members.values())
            last = Math.max(last, m.joined);
        return last;
    }

    /**
     * In this stub a push is only queued in memory under the member's userid and is never sent to
     * a device, unlike a server that delivers through Firebase to the app's
     * MyFirebaseMessagingService. The app sees nothing until takePushes hands the list over, as
     * StandIn.deliverPushes does.
     */
    private void push(String userid, Map<String, String> data) {
        List<Map<String, String>> list = pushes.get(userid);
        if (list == null)
            pushes.put(userid, list = new ArrayList<Map<String, String>>());
        list.add(data);
    }

    private static Map<String, String> talkPush(String tag, long threadId, String userid) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("tag", tag);
        p.put("thread_id", String.valueOf(threadId));
        p.put("userid", userid);
        return p;
    }

    private static int mediaType(String fileName) {
        String n = fileName.toLowerCase();
        if (n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".avi") || n.endsWith(".mkv"))
            return 4;
        if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif") || n.endsWith(".bmp"))
            return 3;
        return 1;
    }

    // ------------------------------------------------------------------------------------------
    // /talk/req_talk.php

    private Map<String, Object> talk(Wire.Request r) throws IOException {
        String cmd = need(r, "cmd");
        switch (cmd) {
            case "getReceiverID": return getReceiverID(r);
            case "getThreadJoinUsers": return getThreadJoinUsers(r);
            case "getVisitors": return getVisitors(r);
            case "getUserInfo": return getUserInfo(r);
            case "getUserPhoto": return getUserPhoto(r);
            case "sendTalk": return sendTalk(r);
            case "getTalk": return getTalk(r);
            case "readTalk": return readTalk(r);
            case "getNonReadUsers": return getNonReadUsers(r);
            case "removeRecentTalk": return removeRecentTalk(r);
            case "setNotify": return setNotify(r);
            case "setLeader": return setLeader(r);
            case "exitGroupTalk": return exitGroupTalk(r);
            case "inviteToGroupTalk": return inviteToGroupTalk(r);
            case "searchUser": return searchUser(r);
            case "checkUsers": return checkUsers(r);
            case "checkUsersByPhone": return checkUsersByPhone(r);
            case "getRecommendees": return getRecommendees(r);
            default: throw invalid();
        }
    }

    /** The 1:1 thread of the two members outside any community room, or null. */
    private Chat direct(String a, String b) {
        Chat found = null;
        for (Chat c : chats.values())
            if (!c.group && c.roomId == null && c.roles.size() == 2 && c.roles.containsKey(a) && c.roles.containsKey(b))
                found = c;
        return found;
    }

    private Map<String, Object> getReceiverID(Wire.Request r) {
        Member sender = member(need(r, "sender"));
        Member m = find(need(r, "siteID"));
        if (m == null || m == sender)
            throw invalid();
        Chat c = direct(sender.userid, m.userid);
        Map<String, Object> o = reply(0);
        o.putAll(user(m));
        o.put("chat_type", c == null ? 0 : c.roles.get(m.userid));
        o.put("thread_id", c == null ? -1 : c.id);
        return o;
    }

    private Map<String, Object> getThreadJoinUsers(Wire.Request r) {
        member(need(r, "sender"));
        Chat c = chat(r);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, Integer> e : c.roles.entrySet()) {
            Map<String, Object> u = user(members.get(e.getKey()));
            u.put("chat_type", e.getValue());
            list.add(u);
        }
        Map<String, Object> o = reply(0);
        o.put("is_group", c.group ? 1 : 0);
        o.put("users", list);
        return o;
    }

    private Map<String, Object> getVisitors(Wire.Request r) {
        Member sender = member(need(r, "sender"));
        Room room = rooms.get(need(r, "comm_room_id"));
        if (room == null)
            throw invalid();
        // The sender is visiting the room now.
        if (!room.visitors.contains(sender.userid))
            room.visitors.add(sender.userid);
        List<Member> list = new ArrayList<Member>();
        for (String u : room.visitors)
            list.add(members.get(u));
        Map<String, Object> o = reply(0);
        o.put("visitors", users(list));
        o.put("thread_id", chats.containsKey(room.threadId) ? room.threadId : -1);
        return o;
    }

    private Map<String, Object> getUserInfo(Wire.Request r) {
        Member m = find(r.get("userid"));
        if (m == null)
            m = find(r.get("siteid"));
        if (m == null)
            throw invalid();
        Map<String, Object> o = reply(0);
        o.putAll(user(m));
        return o;
    }

    private Map<String, Object> getUserPhoto(Wire.Request r) throws IOException {
        Member m = member(need(r, "userid"));
        String held = r.get("path") == null ? "" : r.get("path");
        Map<String, Object> o = reply(0);
        String path = photoPath(m);
        o.put("photo_path", path);
        if (!path.isEmpty() && !path.equals(held))
            o.put("image", Base64.getEncoder().encodeToString(Wire.resource("img/" + m.photo)));
        return o;
    }

    private Map<String, Object> sendTalk(Wire.Request r) {
        Member sender = member(need(r, "sender"));
        long threadId = needLong(r, "thread_id");
        long clientId = needLong(r, "client_id");
        int type;
        try {
            type = r.get("type") == null ? 1 : Integer.parseInt(r.get("type").trim());
        } catch (NumberFormatException e) {
            throw invalid();
        }
        Wire.Part file = r.file("file");
        String body = r.get("body");
        if (file == null && (type != 1 || body == null || body.isEmpty()))
            throw invalid();

        Chat c;
        if (threadId == -1) {
            List<String> receivers = new ArrayList<String>();
            for (String u : need(r, "receiver").split("\\|")) {
                u = u.trim();
                if (u.isEmpty() || u.equals(sender.userid) || receivers.contains(u))
                    continue;
                member(u);
                receivers.add(u);
            }
            if (receivers.isEmpty())
                throw invalid();
            String roomId = r.get("comm_room_id");
            Room room = null;
            if (roomId != null && !roomId.isEmpty()) {
                room = rooms.get(roomId);
                if (room == null)
                    throw invalid();
            }
            c = room != null ? chats.get(room.threadId) : receivers.size() == 1 ? direct(sender.userid, receivers.get(0)) : null;
            if (c == null) {
                c = new Chat();
                c.id = ++chatSeq;
                c.roles.put(sender.userid, 1);
                c.group = receivers.size() + 1 > 2 || room != null;
                chats.put(c.id, c);
                if (room != null) {
                    c.roomId = room.id;
                    room.threadId = c.id;
                }
            }
            for (String u : receivers)
                if (!c.roles.containsKey(u))
                    c.roles.put(u, 0);
            if (!c.roles.containsKey(sender.userid))
                c.roles.put(sender.userid, 0);
            if (c.roles.size() > 2)
                c.group = true;
        } else {
            c = chats.get(threadId);
            if (c == null)
                throw invalid();
            if (!c.roles.containsKey(sender.userid)) {
                // A visitor of a community room joins the room's thread by talking in it.
                if (c.roomId == null)
                    throw new Fail(ERR_AUTH, null);
                c.roles.put(sender.userid, 0);
            }
        }

        Talk t = new Talk();
        t.id = ++talkSeq;
        t.threadId = c.id;
        t.sender = sender.userid;
        t.type = type;
        t.body = body == null ? "" : body;
        if (file != null) {
            c.files.put(file.fileName, file.data);
            t.path = file.fileName;
        }
        for (String u : c.roles.keySet())
            if (!u.equals(sender.userid))
                t.unread.add(u);
        talks.put(t.id, t);
        for (String u : t.unread) {
            Map<String, String> p = talkPush("00003", c.id, sender.userid);
            p.put("id", String.valueOf(t.id));
            push(u, p);
        }

        Map<String, Object> o = reply(0);
        o.put("id", t.id);
        o.put("client_id", clientId);
        o.put("thread_id", c.id);
        return o;
    }

    private Talk talkOf(Chat c, long id) {
        Talk t = talks.get(id);
        if (t == null || t.threadId != c.id)
            throw invalid();
        return t;
    }

    private Map<String, Object> getTalk(Wire.Request r) {
        Talk t = talks.get(needLong(r, "id"));
        if (t == null || (r.get("thread_id") != null && needLong(r, "thread_id") != t.threadId))
            throw invalid();
        Member m = members.get(t.sender);
        byte[] file = chats.get(t.threadId).files.get(t.path);
        Map<String, Object> o = reply(0);
        o.put("image", (t.type == 3 || t.type == 4) && file != null && file.length <= MAX_INLINE_ATTACHMENT
                ? Base64.getEncoder().encodeToString(file) : "");
        o.put("str_id", m.userid);
        o.put("name", m.name);
        o.put("nickname", m.nickname);
        o.put("body", t.body);
        o.put("type", t.type);
        o.put("non_read_cnt", t.unread.size());
        o.put("path", t.path);
        o.put("thread_id", t.threadId);
        return o;
    }

    private Map<String, Object> readTalk(Wire.Request r) {
        Member reader = member(need(r, "sender"));
        Chat c = memberChat(r, reader);
        long low = needLong(r, "low_id");
        long high = needLong(r, "high_id");
        // The reader has read the talks after low_id up to high_id.
        Set<String> senders = new LinkedHashSet<String>();
        for (Talk t : talks.values())
            if (t.threadId == c.id && t.id > low && t.id <= high && t.unread.remove(reader.userid))
                senders.add(t.sender);
        for (String s : senders) {
            if (!c.roles.containsKey(s))
                continue;
            Map<String, String> p = talkPush("read", c.id, reader.userid);
            p.put("id", String.valueOf(high));
            p.put("low_id", String.valueOf(low));
            push(s, p);
        }
        return reply(0);
    }

    private Map<String, Object> getNonReadUsers(Wire.Request r) {
        member(need(r, "sender"));
        Chat c = chat(r);
        Talk t = talkOf(c, needLong(r, "talk_id"));
        StringBuilder sb = new StringBuilder();
        for (String u : t.unread) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(u);
        }
        Map<String, Object> o = reply(0);
        o.put("users", sb.toString());
        return o;
    }

    private Map<String, Object> removeRecentTalk(Wire.Request r) {
        Member sender = member(need(r, "sender"));
        Chat c = chat(r);
        Talk t = talkOf(c, needLong(r, "id"));
        if (!t.sender.equals(sender.userid))
            throw new Fail(ERR_AUTH, null);
        talks.remove(t.id);
        for (String u : c.roles.keySet())
            if (!u.equals(sender.userid)) {
                Map<String, String> p = talkPush("remove", c.id, sender.userid);
                p.put("id", String.valueOf(t.id));
                push(u, p);
            }
        return reply(0);
    }

    private Map<String, Object> setNotify(Wire.Request r) {
        Member sender = member(need(r, "sender"));
        Chat c = memberChat(r, sender);
        long set = needLong(r, "set");
        if (set != 0 && set != 1)
            throw invalid();
        c.notify.put(sender.userid, (int) set);
        return reply(0);
    }

    private Map<String, Object> setLeader(Wire.Request r) {
        Member sender = member(need(r, "sender"));
        Chat c = memberChat(r, sender);
        Member m = member(need(r, "userid"));
        long set = needLong(r, "set");
        if (set != 0 && set != 1)
            throw invalid();
        if (c.roles.get(sender.userid) != 1)
            throw new Fail(ERR_AUTH, null);
        if (!c.roles.containsKey(m.userid) || m == sender)
            throw invalid();
        c.roles.put(m.userid, set == 1 ? 2 : 0);
        for (String u : c.roles.keySet())
            if (!u.equals(sender.userid)) {
                Map<String, String> p = talkPush("set_leader", c.id, m.userid);
                p.put("set", String.valueOf(set));
                push(u, p);
            }
        return reply(0);
    }

    private Map<String, Object> exitGroupTalk(Wire.Request r) {
        Member sender = member(need(r, "sender"));
        Chat c = memberChat(r, sender);
        Member leaver = member(need(r, "userid"));
        boolean ban = leaver != sender;
        if (ban) {
            int role = c.roles.get(sender.userid);
            if (role != 1 && role != 2)
                throw new Fail(ERR_AUTH, null);
            if (!c.roles.containsKey(leaver.userid))
                throw invalid();
        }
        // The app counts down the talks above low_id (strictly) and refuses -1, so low_id is the
        // id just below the first talk that the leaver had not read, or the thread's last talk id
        // when it had read them all.
        long firstUnread = -1, last = 0;
        for (Talk t : talks.values())
            if (t.threadId == c.id) {
                last = Math.max(last, t.id);
                if (t.unread.remove(leaver.userid) && (firstUnread == -1 || t.id < firstUnread))
                    firstUnread = t.id;
            }
        long lowId = firstUnread == -1 ? last : firstUnread - 1;
        c.roles.remove(leaver.userid);
        c.notify.remove(leaver.userid);

        List<String> told = new ArrayList<String>(c.roles.keySet());
        told.remove(sender.userid);
        if (ban)
            told.add(leaver.userid);
        for (String u : told) {
            Map<String, String> p = talkPush("exit", c.id, leaver.userid);
            p.put("ban", ban ? "1" : "0");
            p.put("low_id", String.valueOf(lowId));
            push(u, p);
        }
        Map<String, Object> o = reply(0);
        o.put("low_id", lowId);
        return o;
    }

    private Map<String, Object> inviteToGroupTalk(Wire.Request r) {
        Member sender = member(need(r, "sender"));
        Chat c = memberChat(r, sender);
        List<String> added = new ArrayList<String>();
        for (String u : need(r, "userids").split(",")) {
            u = u.trim();
            if (u.isEmpty())
                continue;
            member(u);
            if (!c.roles.containsKey(u) && !added.contains(u))
                added.add(u);
        }
        for (String u : added)
            c.roles.put(u, 0);
        if (c.roles.size() > 2)
            c.group = true;
        StringBuilder sb = new StringBuilder();
        for (String u : added) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(u);
        }
        if (!added.isEmpty())
            for (String u : c.roles.keySet())
                if (!u.equals(sender.userid))
                    push(u, talkPush("invite", c.id, sender.userid));
        Map<String, Object> o = reply(0);
        o.put("users", sb.toString());
        return o;
    }

    private Map<String, Object> searchUser(Wire.Request r) {
        Member sender = member(need(r, "sender"));
        String lookup = need(r, "lookup").trim();
        if (lookup.isEmpty())
            throw invalid();
        List<Member> found = new ArrayList<Member>();
        for (Member m : members.values())
            if (m != sender && (m.name.contains(lookup) || m.phone.contains(lookup) || m.siteid.contains(lookup)))
                found.add(m);
        Map<String, Object> o = reply(0);
        o.put("users", users(found));
        return o;
    }

    private Map<String, Object> checkUsers(Wire.Request r) {
        Member sender = member(need(r, "sender"));
        long last = r.get("last") == null || r.get("last").isEmpty() ? 0 : needLong(r, "last");
        List<String> asked = new ArrayList<String>();
        String ids = r.get("userids");
        if (ids != null)
            for (String u : ids.split(","))
                if (!u.trim().isEmpty())
                    asked.add(u.trim());
        StringBuilder removed = new StringBuilder();
        for (String u : asked)
            if (!members.containsKey(u)) {
                if (removed.length() > 0)
                    removed.append(',');
                removed.append('\'').append(u.replace("'", "''")).append('\'');
            }
        List<Member> fresh = new ArrayList<Member>();
        for (Member m : members.values())
            if (m.joined > last && m != sender && !asked.contains(m.userid))
                fresh.add(m);
        Map<String, Object> o = reply(0);
        o.put("new_users", users(fresh));
        o.put("last", lastJoined());
        o.put("remove_users", removed.toString());
        return o;
    }

    private Map<String, Object> checkUsersByPhone(Wire.Request r) {
        member(need(r, "sender"));
        Set<String> phones = new LinkedHashSet<String>();
        String list = r.get("phones");
        if (list != null)
            for (String p : list.split(","))
                if (!digits(p).isEmpty())
                    phones.add(digits(p));
        List<Member> found = new ArrayList<Member>();
        for (Member m : members.values())
            if (phones.contains(m.phone))
                found.add(m);
        Map<String, Object> o = reply(0);
        o.put("users", users(found));
        o.put("last", lastJoined());
        return o;
    }

    private Map<String, Object> getRecommendees(Wire.Request r) {
        Member sender = member(need(r, "sender"));
        List<Member> list = new ArrayList<Member>();
        for (String u : sender.recommends)
            if (members.containsKey(u))
                list.add(members.get(u));
        Map<String, Object> o = reply(0);
        o.put("users", users(list));
        o.put("last", lastJoined());
        return o;
    }

    // ------------------------------------------------------------------------------------------
    // /mobile/req.php, /widget/req_widget.php, /member/*

    private Map<String, Object> mobile(Wire.Request r) {
        String cmd = need(r, "cmd");
        if (cmd.equals("checkWifiEvent")) {
            String mac = need(r, "mac_addr");
            Event e = events.get(mac.equals("GPS") ? mac : mac.toLowerCase());
            Map<String, Object> o = reply(0);
            o.put("name", e == null ? "" : e.name);
            o.put("url", e == null ? "" : e.url);
            o.put("msg", e == null ? "" : e.msg);
            o.put("delay", e == null ? 0 : e.delay);
            return o;
        } else if (cmd.equals("setSmartMsg")) {
            Member m = member(need(r, "sender"));
            String tag = need(r, "tag");
            if (!tag.equals("add") && !tag.equals("del"))
                throw invalid();
            m.smartOff = tag.equals("del");
            Map<String, Object> o = reply(0);
            o.put("result", 1);
            o.put("mb_id", m.userid);
            o.put("siteID", m.siteid);
            return o;
        }
        throw invalid();
    }

    private Map<String, Object> widget(Wire.Request r) {
        String cmd = need(r, "cmd");
        if (cmd.equals("getWidgetPosts")) {
            Map<String, Object> o = reply(0);
            for (String list : WIDGET_LISTS) {
                List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
                for (Post p : posts.get(list)) {
                    Map<String, Object> item = new LinkedHashMap<String, Object>();
                    item.put("id", p.id);
                    item.put("content", p.content);
                    item.put("author", p.author);
                    if (p.groupName != null)
                        item.put("groupName", p.groupName);
                    if (p.area != null)
                        item.put("area", p.area);
                    items.add(item);
                }
                o.put(list, items);
            }
            return o;
        } else if (cmd.equals("writePost")) {
            long idx = needLong(r, "postsIdx");
            String text = r.get("post") == null ? "" : r.get("post").trim();
            boolean writable = false;
            for (int w : WRITABLE_LISTS)
                writable |= w == idx;
            if (!writable || text.isEmpty())
                throw invalid();
            List<Post> list = posts.get(WIDGET_LISTS[(int) idx]);
            Post p = new Post();
            p.id = ++postSeq;
            p.content = text;
            // The author is the member of the session (the auth cookie), shown by phone number.
            String userid = r.cookie("sid") == null ? null : sessions.get(r.cookie("sid"));
            Member m = userid == null ? null : members.get(userid);
            p.author = m == null ? "" : m.phone;
            if (!list.isEmpty()) {
                p.groupName = list.get(0).groupName;
                p.area = list.get(0).area;
            }
            list.add(0, p);
            return reply(0);
        }
        throw invalid();
    }

    private Map<String, Object> auth(Wire.Request r) {
        String hp = digits(need(r, "hp"));
        if (hp.isEmpty())
            throw invalid();
        Member m = null;
        for (Member x : members.values())
            if (x.phone.equals(hp))
                m = x;
        String regId = r.get("reg_id");
        if (regId != null && !regId.isEmpty())
            tokens.put(hp, regId);

        byte[] b = new byte[16];
        random.nextBytes(b);
        String sid = hex(b);
        sessions.put(sid, m == null ? "" : m.userid);
        r.ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");

        Map<String, Object> o = reply(0);
        if (m != null) {
            o.put("memberyn", 1);
            o.put("id", m.userid);
            o.put("username", m.name);
            o.put("encrypt_userid", token(m.userid));
            o.put("smart_use", m.smartOff ? 0 : 1);
        } else {
            o.put("memberyn", 0);
            o.put("smart_use", 0);
        }
        return o;
    }

    private Map<String, Object> setState(Wire.Request r) {
        Member m = member(need(r, "mb_id"));
        long state = needLong(r, "state");
        if (state != 0 && state != 1)
            throw invalid();
        m.pushState = (int) state;
        return reply(0);
    }

    /** The opaque token the server hands out for a userid: a hex SHA-256 digest of it. */
    private static String token(String userid) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(("member:" + userid).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    // ------------------------------------------------------------------------------------------
    // Files: talk attachments, widget images, members' sites

    private void talkFile(HttpExchange ex, String rest) throws IOException {
        int slash = rest.indexOf('/');
        byte[] data = null;
        String name = "";
        if (slash > 0) {
            name = rest.substring(slash + 1);
            try {
                Chat c = chats.get(Long.parseLong(rest.substring(0, slash)));
                if (c != null)
                    data = c.files.get(name);
            } catch (NumberFormatException e) {
                data = null;
            }
        }
        if (data == null)
            Wire.notFound(ex);
        else
            Wire.send(ex, 200, Wire.contentType(name), data);
    }

    private void widgetImage(HttpExchange ex, String name) throws IOException {
        byte[] data = name.contains("/") || name.contains("..") ? null : Wire.resource("img/" + name);
        if (data == null)
            Wire.notFound(ex);
        else
            Wire.send(ex, 200, Wire.contentType(name), data);
    }

    /** root/site/<key>/...: the image upload, uploaded files and the board's save_url. */
    private void site(Wire.Request r) throws IOException {
        String rest = r.path.substring("/site/".length());
        int slash = rest.indexOf('/');
        Member owner = slash > 0 ? find(rest.substring(0, slash)) : null;
        if (owner == null) {
            Wire.notFound(r.ex);
            return;
        }
        String key = rest.substring(0, slash);
        String page = rest.substring(slash);
        if (page.equals("/upload/image_upload.php")) {
            Wire.Part f = r.file("filename");
            Map<String, Object> o = new LinkedHashMap<String, Object>();
            if (f == null) {
                o.put("SUCCESS", 0);
            } else {
                String name = (++uploadSeq) + "_" + f.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
                uploads.put("site/" + key + "/data/upload/" + name, f.data);
                o.put("SUCCESS", 1);
                o.put("IMGURL", "/data/upload/" + name);
            }
            Wire.sendJson(r.ex, o);
        } else if (page.startsWith("/data/upload/")) {
            byte[] data = uploads.get("site/" + key + page);
            if (data == null)
                Wire.notFound(r.ex);
            else
                Wire.send(r.ex, 200, Wire.contentType(page), data);
        } else if (page.equals("/bbs/write_update.php")) {
            Wire.sendJson(r.ex, writeBoard(r, key));
        } else
            Wire.notFound(r.ex);
    }

    /** A board post sent by WriteBoardActivity to the page's save_url. */
    private Map<String, Object> writeBoard(Wire.Request r, String key) {
        String content = r.get("wr_content");
        if (content == null || content.trim().isEmpty())
            throw new Fail(ERR_INVAL_ARG, "내용을 입력해 주세요.");
        Map<String, String> post = new LinkedHashMap<String, String>();
        for (String name : r.params.keySet())
            post.put(name, r.get(name));
        int files = 0;
        for (Wire.Part p : r.files)
            if (p.name.equals("bf_file[]")) {
                uploads.put("site/" + key + "/data/file/" + (++uploadSeq) + "_"
                        + p.fileName.replaceAll("[^A-Za-z0-9._-]", "_"), p.data);
                files++;
            }
        post.put("files", String.valueOf(files));
        boardPosts.add(post);
        int id = boardPosts.size();
        String table = r.get("bo_table");
        Map<String, Object> o = reply(0);
        o.put("msg", "글이 등록되었습니다.");
        o.put("r_url", root + "/site/" + key + "/bbs/board.php?"
                + (table == null || table.isEmpty() ? "" : "bo_table=" + table + "&") + "wr_id=" + id);
        return o;
    }

    // ------------------------------------------------------------------------------------------
    // Seed

    private void loadSeed() throws IOException {
        for (String list : WIDGET_LISTS)
            posts.put(list, new ArrayList<Post>());
        String text = new String(Wire.resource("seed.txt"), StandardCharsets.UTF_8);
        for (String line : text.split("\r?\n")) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.replace("{root}", root).split("\\|", -1);
            for (int i = 0; i < f.length; i++)
                f[i] = f[i].trim();
            if (f[0].equals("member")) {
                Member m = new Member();
                m.userid = f[1];
                m.siteid = f[2];
                m.name = f[3];
                m.nickname = f[4];
                m.phone = f[5];
                m.photo = f[6];
                m.installed = f[7].equals("1");
                m.joined = Long.parseLong(f[8]);
                for (String u : f[9].split(","))
                    if (!u.trim().isEmpty())
                        m.recommends.add(u.trim());
                members.put(m.userid, m);
            } else if (f[0].equals("room")) {
                Room room = new Room();
                room.id = f[1];
                room.visitors.addAll(Arrays.asList(f[2].split(",")));
                rooms.put(room.id, room);
            } else if (f[0].equals("post")) {
                Post p = new Post();
                p.id = Integer.parseInt(f[2]);
                p.author = f[3];
                if (f[1].equals("group_talk"))
                    p.groupName = f[4];
                else if (f[1].equals("area_talk"))
                    p.area = f[4];
                p.content = f[5];
                posts.get(f[1]).add(p);
                postSeq = Math.max(postSeq, p.id);
            } else if (f[0].equals("wifi")) {
                Event e = new Event();
                e.name = f[2];
                e.url = f[3];
                e.delay = Long.parseLong(f[4]);
                e.msg = f[5];
                events.put(f[1].equals("GPS") ? f[1] : f[1].toLowerCase(), e);
            } else
                throw new IOException("seed: " + line);
        }
    }
}
