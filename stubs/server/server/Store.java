// Part of the API server stand-in (stands in for the app's real HTTP API server): the in-memory data
// and the logic of every endpoint the app calls.
package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Store {

    static final String HOST = "http://api.service.example";

    // Message types: the indices of the app's model.MessageType.
    static final int T_FANS = 1, T_MENTION = 2, T_USER = 3, T_TOPIC = 4, T_REPLY = 5, T_PRAISE = 6,
            T_SYSTEM = 7, T_ALLREPLY = 8;

    /** A non-200 answer: a refusal, or 100 "not registered" with its data. */
    static final class Refusal extends RuntimeException {
        final int code;
        final Object data;

        Refusal(int code, String message) {
            this(code, message, null);
        }

        Refusal(int code, String message, Object data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    /** A success: message and data. */
    static final class Answer {
        final String message;
        final Object data;

        Answer(String message, Object data) {
            this.message = message;
            this.data = data;
        }
    }

    static final class User {
        int id, level = 1, exp, praised;
        String nickname, avatar, sex = "0", mobile = "", email = "", verified = "0", verifiedReason = "";
        String weibo, wechat, wechatGuest, weiboToken;
        boolean man;
        final Map<Integer, Long> following = new LinkedHashMap<>(), followers = new LinkedHashMap<>();
        final Set<Integer> favorites = new HashSet<>(), owned = new LinkedHashSet<>();
        final List<Integer> shown = new ArrayList<>();
    }

    static final class Topic {
        int id, owner;
        boolean anon;
        String content, image = "", more = "", userIds = "";
        long time;
    }

    static final class Reply {
        int id, topic, owner, parent, top, oo, xx;   // parent/top 0: a reply to the topic itself
        boolean anon;
        String content, userIds = "";
        long time;
        final Map<Integer, String> votes = new HashMap<>();
    }

    static final class Badge {
        int id, target;
        String name, image, rule, description;
    }

    static final class Album {
        int id;
        String title, image, description;
        final List<Integer> topics = new ArrayList<>();
    }

    static final class Msg {
        int id, user, type, topic, reply, mine, actor;
        String subType = "", title, value;
        long time;
    }

    final Map<Integer, User> users = new TreeMap<>();
    final Map<Integer, Topic> topics = new TreeMap<>();
    final Map<Integer, Reply> replies = new TreeMap<>();
    final Map<Integer, Badge> badges = new TreeMap<>();
    final Map<Integer, Album> albums = new TreeMap<>();
    final List<Msg> messages = new ArrayList<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Set<String> guests = new HashSet<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, String> wechatPending = new HashMap<>();   // guest token -> WeChat code
    final Map<String, Integer> newMarks = new HashMap<>();       // user token -> newest topic handed out as new
    final Map<String, Set<Integer>> postedNew = new HashMap<>(); // user token -> topics it posted, handed out with the answer
    final Map<String, byte[]> files = new HashMap<>();
    final List<Map<String, Object>> complaints = new ArrayList<>(), crashLogs = new ArrayList<>();
    String[] version = {"0", "", ""};
    String anonName = "匿名用户", anonAvatar = "";
    private int nextUser = 1, nextTopic = 1, nextReply = 1, nextMsg = 1, nextFile = 1;
    private final Random random = new Random();

    // ------------------------------------------------------------------ dispatch

    Answer handle(String path, Map<String, String> p, Map<String, byte[]> f) {
        switch (path) {
            case "/api/guest/login": return guestLogin();
            case "/api/common/version": return new Answer("ok", Json.obj("build_number", version[0],
                    "update_remind", version[2], "update_url", version[1], "channel_id", p.get("channel_id")));
            case "/api/sms/send": return smsSend(p);
            case "/api/user/mobilelogin": return mobileLogin(p);
            case "/api/user/mobilereg": return mobileReg(p, f);
            case "/api/user/oauthlogin": return oauthLogin(p);
            case "/api/user/oauthreg": return oauthReg(p, f);
            case "/api/user/logout": need(p); tokens.remove(p.get("user_token")); return new Answer("已退出登录", "");
            case "/api/user/myinfo": return new Answer("ok", self(need(p), p.get("user_token")));
            case "/api/user/update": return update(p, f);
            case "/api/user/followers": return people(p, true);
            case "/api/user/followings": return people(p, false);
            case "/api/user/followers_count": return new Answer("ok", target(p).followers.size());
            case "/api/user/followings_count": return new Answer("ok", target(p).following.size());
            case "/api/user/recommends": return recommends(p);
            case "/api/follow/follow": return follow(p, true);
            case "/api/follow/unfollow": return follow(p, false);
            case "/api/favorite/add": return favorite(p, true);
            case "/api/favorite/cancel": return favorite(p, false);
            case "/api/favorite/topic_list": {
                User me = need(p);
                return topicPage(p, me, t -> me.favorites.contains(t.id));
            }
            case "/api/crash/log":
                crashLogs.add(Json.obj("key", p.get("key"), "data", p.get("data"), "time", now()));
                System.out.println("crash log " + p.get("key") + ": " + p.get("data"));
                return new Answer("ok", "");
            case "/api/complaint/upload": return complaint(p);
            case "/api/badge/my_badges": {
                User u = target(p);
                return new Answer("ok", Json.obj("all_badges", allBadges(u), "show_badges", shownBadges(u)));
            }
            case "/api/badge/show_badges": return new Answer("ok", Json.obj("show_box", shownBadges(target(p))));
            case "/api/badge/set_show_badges": return setShown(p);
            case "/api/message/list": return messageList(p);
            case "/api/topic/create": return createTopic(p, f);
            case "/api/topic/topic": return new Answer("ok", getTopic(topic(p.get("topic_id")), viewer(p)));
            case "/api/topic/timeline_2_new": return timelineNew(p);
            case "/api/topic/timeline_2": return topicPage(p, viewer(p), t -> true);
            case "/api/topic/mytopics": {
                User u = target(p), v = viewer(p);
                return topicPage(p, v, t -> t.owner == u.id && (!t.anon || v == u));
            }
            case "/api/topic/mytopicreplys": return myTopicReplys(p);
            case "/api/topic/topic_album_list": return albumList(p);
            case "/api/topic/album_topics": {
                Album a = albums.get(num(p.get("topic_album_id"), -1));
                if (a == null) {
                    throw new Refusal(2, "专辑不存在");
                }
                return topicPage(p, viewer(p), t -> a.topics.contains(t.id));
            }
            case "/api/topic/replylist": return replyList(p);
            case "/api/topic/own_reply_list": return ownReplyList(p);
            case "/api/topic/reply": return replyThread(p);
            case "/api/topic/discuss": return discuss(p);
            case "/api/topic/praise": return praise(p);
            default: throw new Refusal(404, "接口不存在: " + path);
        }
    }

    // ------------------------------------------------------------------ sign in

    private Answer guestLogin() {
        String token = "g" + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + guests.size();
        guests.add(token);
        return new Answer("ok", Json.obj("guest_token", token));
    }

    private Answer smsSend(Map<String, String> p) {
        String mobile = checkMobile(p.get("mobile"));
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": code " + code);
        return new Answer("验证码已发送", "");
    }

    private String checkMobile(String mobile) {
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            throw new Refusal(2, "手机号格式不正确");
        }
        return mobile;
    }

    private void checkCode(Map<String, String> p) {
        String code = smsCodes.get(checkMobile(p.get("mobile")));
        if (code == null || !code.equals(p.get("code"))) {
            throw new Refusal(0, "验证码错误");
        }
    }

    private Answer mobileLogin(Map<String, String> p) {
        checkCode(p);
        User u = find(x -> x.mobile.equals(p.get("mobile")));
        if (u == null) {
            throw new Refusal(100, "该手机号还未注册", "");
        }
        smsCodes.remove(u.mobile);
        return login(u);
    }

    private Answer mobileReg(Map<String, String> p, Map<String, byte[]> f) {
        checkCode(p);
        if (find(x -> x.mobile.equals(p.get("mobile"))) != null) {
            throw new Refusal(2, "该手机号已注册");
        }
        User u = register(p, f);
        u.mobile = p.get("mobile");
        smsCodes.remove(u.mobile);
        return login(u);
    }

    private Answer oauthLogin(Map<String, String> p) {
        User u;
        String hint;
        if ("weixin".equals(p.get("type"))) {
            String code = p.get("weixin_code"), guest = p.get("guest_token");
            if (code == null || code.isEmpty()) {
                throw new Refusal(2, "微信授权失败");
            }
            u = find(x -> code.equals(x.wechat) || (guest != null && guest.equals(x.wechatGuest)));
            if (u == null && guest != null) {
                wechatPending.put(guest, code);
            }
            hint = "微信用户" + tail(code);
        } else {
            String openid = p.get("openid");
            if (openid == null || openid.isEmpty()) {
                throw new Refusal(2, "微博授权失败");
            }
            u = find(x -> openid.equals(x.weibo));
            hint = "微博用户" + tail(openid);
        }
        if (u == null) {
            // The third party's profile, offered to the registration form.
            int h = hint.hashCode();
            String name = "oauth" + Integer.toHexString(h) + ".png";
            files.computeIfAbsent(name, k -> png(h & 0xFF, h >> 8 & 0xFF, h >> 16 & 0xFF));
            throw new Refusal(100, "还未注册", Json.obj("nickname", hint, "avatar", HOST + "/files/" + name));
        }
        if (p.get("access_token") != null) {
            u.weiboToken = p.get("access_token");
        }
        return login(u);
    }

    private Answer oauthReg(Map<String, String> p, Map<String, byte[]> f) {
        if ("weixin".equals(p.get("type"))) {
            String guest = p.get("guest_token");
            String code = guest == null ? null : wechatPending.remove(guest);
            if (code == null) {
                throw new Refusal(2, "请先通过微信授权");
            }
            User u = register(p, f);
            u.wechat = code;
            u.wechatGuest = guest;
            return login(u);
        }
        String openid = p.get("openid");
        if (openid == null || openid.isEmpty()) {
            throw new Refusal(2, "请先通过微博授权");
        }
        if (find(x -> openid.equals(x.weibo)) != null) {
            throw new Refusal(2, "该微博账号已注册");
        }
        User u = register(p, f);
        u.weibo = openid;
        u.weiboToken = p.get("access_token");
        return login(u);
    }

    private User register(Map<String, String> p, Map<String, byte[]> f) {
        String nickname = p.get("nickname");
        if (nickname == null || nickname.trim().isEmpty()) {
            throw new Refusal(2, "昵称不能为空");
        }
        User u = addUser(0, nickname.trim(), null);
        u.man = "man".equals(p.get("man"));
        byte[] avatar = f.get("avatar");
        u.avatar = saveFile(avatar != null && avatar.length > 0 ? avatar : png(0x90, 0x90, 0x90));
        return u;
    }

    private Answer login(User u) {
        String token = "u" + u.id + "-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        tokens.put(token, u.id);
        return new Answer("登录成功", self(u, token));
    }

    private Answer update(Map<String, String> p, Map<String, byte[]> f) {
        User u = need(p);
        String nickname = p.get("nickname");
        if (nickname == null || nickname.trim().isEmpty()) {
            throw new Refusal(2, "昵称不能为空");
        }
        u.nickname = nickname.trim();
        if (p.get("sex") != null) {
            u.sex = p.get("sex");
        }
        if (f.get("avatar") != null && f.get("avatar").length > 0) {
            u.avatar = saveFile(f.get("avatar"));
        }
        return new Answer("修改成功", self(u, p.get("user_token")));
    }

    // ------------------------------------------------------------------ people

    private Answer people(Map<String, String> p, boolean followers) {
        User u = target(p), v = viewer(p);
        List<Integer> ids = new ArrayList<>((followers ? u.followers : u.following).keySet());
        Collections.reverse(ids); // newest follow first
        List<Object> out = new ArrayList<>();
        for (int id : window(ids, num(p.get("offset"), 0), num(p.get("limit"), 20))) {
            out.add(userView(users.get(id), v));
        }
        return new Answer("ok", out);
    }

    private Answer recommends(Map<String, String> p) {
        User v = viewer(p);
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (v == null || (u != v && !v.following.containsKey(u.id))) {
                list.add(u);
            }
        }
        list.sort(Comparator.comparingInt((User u) -> -activity(u)).thenComparingInt(u -> u.id));
        List<Object> out = new ArrayList<>();
        for (User u : window(list, num(p.get("offset"), 0), num(p.get("limit"), 20))) {
            out.add(userView(u, v));
        }
        return new Answer("ok", out);
    }

    private int activity(User u) {
        int n = 0;
        for (Topic t : topics.values()) {
            n += t.owner == u.id ? 1 : 0;
        }
        for (Reply r : replies.values()) {
            n += r.owner == u.id ? 1 : 0;
        }
        return n;
    }

    private Answer follow(Map<String, String> p, boolean on) {
        User me = need(p);
        User other = users.get(num(p.get("follow_user_id"), -1));
        if (other == null) {
            throw new Refusal(2, "用户不存在");
        }
        if (other == me) {
            throw new Refusal(2, "不能关注自己");
        }
        if (on == me.following.containsKey(other.id)) {
            throw new Refusal(2, on ? "已经关注过了" : "还没有关注");
        }
        if (on) {
            long t = now();
            me.following.put(other.id, t);
            other.followers.put(me.id, t);
            award(other, t);
            return new Answer("关注成功", "");
        }
        me.following.remove(other.id);
        other.followers.remove(me.id);
        return new Answer("已取消关注", "");
    }

    // ------------------------------------------------------------------ badges, levels, messages

    private int progress(User u, Badge b) {
        if (u.owned.contains(b.id)) {
            return 100;
        }
        int value;
        switch (b.rule) {
            case "level": value = u.level; break;
            case "topics": value = (int) topics.values().stream().filter(t -> t.owner == u.id).count(); break;
            case "replies": value = (int) replies.values().stream().filter(r -> r.owner == u.id).count(); break;
            case "praised": value = u.praised; break;
            case "followers": value = u.followers.size(); break;
            default: value = 0;
        }
        return Math.min(100, value * 100 / Math.max(1, b.target));
    }

    /** Awards every badge whose goal the user has reached, with a growth message each. */
    private void award(User u, long time) {
        for (Badge b : badges.values()) {
            if (!u.owned.contains(b.id) && progress(u, b) >= 100) {
                u.owned.add(b.id);
                Msg m = message(u.id, T_USER, "恭喜你获得了「" + b.name + "」勋章", time);
                m.subType = "32";
                m.value = b.image;
            }
        }
    }

    private void gain(User u, int exp, long time) {
        u.exp += exp;
        while (u.exp >= 20 * u.level) {
            u.exp -= 20 * u.level;
            u.level++;
            Msg m = message(u.id, T_USER, "恭喜你升到了Lv" + u.level, time);
            m.subType = "31";
            m.value = String.valueOf(u.level);
        }
        award(u, time);
    }

    private Msg message(int user, int type, String title, long time) {
        Msg m = new Msg();
        m.id = nextMsg++;
        m.user = user;
        m.type = type;
        m.title = title;
        m.time = time;
        messages.add(m);
        return m;
    }

    private List<Object> allBadges(User u) {
        List<Object> out = new ArrayList<>();
        for (Badge b : badges.values()) {
            out.add(badgeView(u, b));
        }
        return out;
    }

    private List<Object> shownBadges(User u) {
        List<Object> out = new ArrayList<>();
        for (int id : u.shown) {
            out.add(badgeView(u, badges.get(id)));
        }
        return out;
    }

    private Answer setShown(Map<String, String> p) {
        User u = need(p);
        List<Integer> ids = new ArrayList<>();
        for (String s : p.getOrDefault("badge_ids", "").split(",")) {
            if (!s.trim().isEmpty()) {
                int id = num(s.trim(), -1);
                if (!u.owned.contains(id)) {
                    throw new Refusal(2, "还没有获得这个勋章");
                }
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        if (ids.size() > 3) {
            throw new Refusal(2, "最多显示3个勋章");
        }
        u.shown.clear();
        u.shown.addAll(ids);
        return new Answer("设置成功", "");
    }

    private Answer messageList(Map<String, String> p) {
        User me = need(p);
        int type = num(p.get("type"), -1);
        int since = num(p.get("since_id"), Integer.MAX_VALUE);
        int limit = num(p.get("limit"), 20);
        List<Object> out = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && out.size() < limit; i--) {
            Msg m = messages.get(i);
            boolean kind = type == T_ALLREPLY ? m.type == T_TOPIC || m.type == T_REPLY : m.type == type;
            if (kind && m.id < since && (m.user == me.id || m.user == 0)) {
                out.add(messageView(m, me));
            }
        }
        return new Answer("ok", out);
    }

    private Map<String, Object> messageView(Msg m, User me) {
        Object data = null;
        Reply r = replies.get(m.reply), mine = replies.get(m.mine);
        Object topic = m.topic > 0 ? getTopic(topics.get(m.topic), me) : null;
        if (m.type == T_TOPIC) {
            data = Json.obj("topic", topic, "reply", replyView(r, me, false, false));
        } else if (m.type == T_REPLY) {
            data = Json.obj("topic", topic, "reply_reply", replyView(r, me, false, false),
                    "my_reply", replyView(mine, me, false, false));
        } else if (m.type == T_PRAISE) {
            data = Json.obj("topic", topic, "user", userView(users.get(m.actor), me),
                    "reply", replyView(mine, me, false, false));
        } else if ("32".equals(m.subType)) {
            data = Json.obj("image", m.value);
        } else if (m.value != null) {
            data = m.value;
        }
        return Json.obj("id", String.valueOf(m.id), "type", m.type, "sub_type", m.subType,
                "title", m.title, "time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(m.time)),
                "data", data);
    }

    // ------------------------------------------------------------------ topics

    private Answer createTopic(Map<String, String> p, Map<String, byte[]> f) {
        User me = need(p);
        String title = p.get("title") == null ? "" : p.get("title").trim();
        if (title.isEmpty()) {
            throw new Refusal(2, "内容不能为空");
        }
        if (title.length() > 150) {
            throw new Refusal(2, "内容不能超过150字");
        }
        byte[] image = f.get("image");
        Topic t = addTopic(0, me, "1".equals(p.get("anonymous")), title,
                image != null && image.length > 0 ? saveFile(image) : "", p.get("user_ids"), now());
        t.more = p.getOrDefault("more", "");
        postedNew.computeIfAbsent(p.get("user_token"), k -> new HashSet<>()).add(t.id);
        return new Answer("发布成功", getTopic(t, me));
    }

    Topic addTopic(int id, User owner, boolean anon, String content, String image, String userIds, long time) {
        Topic t = new Topic();
        t.id = id > 0 ? id : nextTopic;
        nextTopic = Math.max(nextTopic, t.id + 1);
        t.owner = owner.id;
        t.anon = anon;
        t.content = content;
        t.image = image;
        t.userIds = userIds == null ? "" : userIds;
        t.time = time;
        topics.put(t.id, t);
        gain(owner, 5, time);
        return t;
    }

    private Answer timelineNew(Map<String, String> p) {
        User v = viewer(p);
        String token = v == null ? null : p.get("user_token");
        int mark = token == null ? 0 : newMarks.getOrDefault(token, 0);
        int limit = num(p.get("limit"), 10);
        List<Object> out = new ArrayList<>();
        for (Topic t : newestFirst(topics)) {
            if (t.id > mark && out.size() < limit && !postedNew.getOrDefault(token, Collections.emptySet()).contains(t.id)) {
                out.add(getTopic(t, v));
                if (token != null) {
                    newMarks.put(token, Math.max(t.id, newMarks.getOrDefault(token, 0)));
                }
            }
        }
        return new Answer("ok", out);
    }

    /** Newest first, older than since_id, at most limit. */
    private Answer topicPage(Map<String, String> p, User v, Predicate<Topic> which) {
        int since = since(p.get("since_id"));
        int limit = num(p.get("limit"), 20);
        List<Object> out = new ArrayList<>();
        for (Topic t : newestFirst(topics)) {
            if (t.id < since && which.test(t) && out.size() < limit) {
                out.add(getTopic(t, v));
            }
        }
        return new Answer("ok", out);
    }

    private Answer myTopicReplys(Map<String, String> p) {
        User u = target(p), v = viewer(p);
        int since = since(p.get("since_id"));
        int limit = num(p.get("limit"), 20);
        List<Object> out = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (Reply r : newestFirst(replies)) {
            // one row per topic answered: the user's newest reply in it
            if (r.owner != u.id || (r.anon && v != u) || !seen.add(r.topic)) {
                continue;
            }
            if (r.id < since && out.size() < limit) {
                Map<String, Object> row = getTopic(topics.get(r.topic), v);
                row.put("replys", Collections.singletonList(replyView(r, v, false, false)));
                out.add(row);
            }
        }
        return new Answer("ok", out);
    }

    private Answer albumList(Map<String, String> p) {
        List<Object> out = new ArrayList<>();
        for (Album a : window(new ArrayList<>(albums.values()), num(p.get("offset"), 0), num(p.get("limit"), 20))) {
            out.add(Json.obj("id", String.valueOf(a.id), "title", a.title, "image", a.image,
                    "description", a.description, "topic_count", a.topics.size()));
        }
        return new Answer("ok", out);
    }

    private Answer favorite(Map<String, String> p, boolean on) {
        User me = need(p);
        Topic t = topic(p.get("topic_id"));
        if (on == me.favorites.contains(t.id)) {
            throw new Refusal(2, on ? "已经收藏过了" : "还没有收藏");
        }
        if (on) {
            me.favorites.add(t.id);
            return new Answer("收藏成功", "");
        }
        me.favorites.remove(t.id);
        return new Answer("已取消收藏", "");
    }

    private Answer complaint(Map<String, String> p) {
        User me = viewer(p);
        String object = p.getOrDefault("object", "");
        boolean exists = object.equals("topic") ? topics.containsKey(num(p.get("object_id"), -1))
                : (object.equals("reply") || object.equals("comment")) && replies.containsKey(num(p.get("object_id"), -1));
        if (!exists) {
            throw new Refusal(2, "举报的内容不存在");
        }
        complaints.add(Json.obj("object", object, "object_id", p.get("object_id"), "reason", p.get("reason"),
                "user_id", me == null ? "" : String.valueOf(me.id), "time", now()));
        return new Answer("举报成功，我们会尽快处理", "");
    }

    // ------------------------------------------------------------------ replies

    private Answer replyList(Map<String, String> p) {
        User v = viewer(p);
        int limit = num(p.get("limit"), 20);
        String since = p.getOrDefault("since_id", "");
        List<Object> list = new ArrayList<>();
        List<Object> tops = new ArrayList<>();
        String replyId = p.getOrDefault("reply_id", "");
        if (!replyId.isEmpty()) {
            // a reply's sub-replies, oldest first, after since_id
            Reply floor = floor(reply(replyId));
            int after = since.isEmpty() ? 0 : num(since, 0);
            for (Reply r : replies.values()) {
                if (r.top == floor.id && r.id > after && list.size() < limit) {
                    list.add(replyView(r, v, false, false));
                }
            }
        } else {
            Topic t = topic(p.get("topic_id"));
            boolean asc = "ASC".equalsIgnoreCase(p.get("rank"));
            List<Reply> floors = new ArrayList<>();
            for (Reply r : replies.values()) {
                if (r.topic == t.id && r.top == 0) {
                    floors.add(r);
                }
            }
            if (!asc) {
                Collections.reverse(floors);
            }
            int cursor = num(since, asc ? 0 : Integer.MAX_VALUE);
            for (Reply r : floors) {
                if ((since.isEmpty() || (asc ? r.id > cursor : r.id < cursor)) && list.size() < limit) {
                    list.add(replyView(r, v, true, false));
                }
            }
            if (since.isEmpty()) {
                // the most praised replies, on the first page only
                floors.sort(Comparator.comparingInt((Reply r) -> -r.oo).thenComparingInt(r -> -r.id));
                for (Reply r : floors) {
                    if (r.oo > 0 && tops.size() < 3) {
                        tops.add(replyView(r, v, true, false));
                    }
                }
            }
        }
        return new Answer("ok", Json.obj("is_tops", tops.isEmpty() ? 0 : 1, "tops", tops, "replys", list));
    }

    private Answer ownReplyList(Map<String, String> p) {
        User v = viewer(p);
        Topic t = topic(p.get("topic_id"));
        String ownerId = p.getOrDefault("owner_user_id", "");
        // "-1" is how an anonymous topic names its owner: that owner's anonymous replies
        boolean anon = ownerId.equals("-1");
        int owner = anon ? t.owner : num(ownerId, -2);
        int since = since(p.get("since_id"));
        int limit = num(p.get("limit"), 20);
        List<Object> out = new ArrayList<>();
        for (Reply r : newestFirst(replies)) {
            if (r.topic == t.id && r.top == 0 && r.owner == owner && r.anon == anon && r.id < since
                    && out.size() < limit) {
                out.add(replyView(r, v, true, false));
            }
        }
        return new Answer("ok", out);
    }

    private Answer replyThread(Map<String, String> p) {
        User v = viewer(p);
        Reply floor = floor(reply(p.get("reply_id")));
        List<Object> subs = new ArrayList<>();
        for (Reply r : replies.values()) {
            if (r.top == floor.id && subs.size() < 20) {
                subs.add(replyView(r, v, false, true));
            }
        }
        return new Answer("ok", Json.obj("reply", replyView(floor, v, true, false), "reply_replys", subs));
    }

    private Answer discuss(Map<String, String> p) {
        User me = need(p);
        String content = p.get("content") == null ? "" : p.get("content").trim();
        if (content.isEmpty()) {
            throw new Refusal(2, "回复内容不能为空");
        }
        String comment = p.getOrDefault("comment_id", "");
        if (comment.isEmpty()) {
            comment = p.getOrDefault("top_reply_id", "");
        }
        Reply target = comment.isEmpty() ? null : reply(comment);
        Topic t = target != null ? topics.get(target.topic) : topic(p.get("topic_id"));
        Reply r = addReply(0, me, "1".equals(p.get("anonymous")), t, target, content, now());
        r.userIds = p.getOrDefault("user_ids", "");
        return new Answer("回复成功", replyView(r, me, target == null, true));
    }

    Reply addReply(int id, User me, boolean anon, Topic t, Reply target, String content, long time) {
        Reply r = new Reply();
        r.id = id > 0 ? id : nextReply;
        nextReply = Math.max(nextReply, r.id + 1);
        r.topic = t.id;
        r.owner = me.id;
        r.anon = anon;
        r.content = content;
        r.time = time;
        if (target != null) {
            r.parent = target.id;
            r.top = target.top == 0 ? target.id : target.top;
        }
        replies.put(r.id, r);
        gain(me, 2, time);
        int to = target == null ? t.owner : target.owner;
        if (to != me.id) {
            Msg m = message(to, target == null ? T_TOPIC : T_REPLY,
                    (anon ? anonName : me.nickname) + (target == null ? " 回答了你的问题" : " 评论了你的回复"), time);
            m.topic = t.id;
            m.reply = r.id;
            m.mine = target == null ? 0 : target.id;
        }
        return r;
    }

    private Answer praise(Map<String, String> p) {
        User me = need(p);
        Reply r = reply(p.get("comment_id"));
        String action = p.get("action_type");
        if (!"oo".equals(action) && !"xx".equals(action)) {
            throw new Refusal(2, "未知的操作");
        }
        vote(me, r, action, now());
        return new Answer("oo".equals(action) ? "赞成功" : "踩成功", "");
    }

    void vote(User me, Reply r, String action, long time) {
        if (r.votes.containsKey(me.id)) {
            throw new Refusal(2, "你已经评价过这条回复了");
        }
        r.votes.put(me.id, action);
        if ("xx".equals(action)) {
            r.xx++;
            return;
        }
        r.oo++;
        User owner = users.get(r.owner);
        if (owner != me) {
            owner.praised++;
            Msg m = message(owner.id, T_PRAISE, me.nickname + " 赞了你的回复", time);
            m.topic = r.topic;
            m.mine = r.id;
            m.actor = me.id;
            gain(owner, 1, time);
        }
    }

    // ------------------------------------------------------------------ views

    Map<String, Object> self(User u, String token) {
        return Json.obj("user_token", token, "user_name", u.mobile.isEmpty() ? u.nickname : u.mobile,
                "id", String.valueOf(u.id), "phone_number", u.mobile, "email", u.email,
                "level", String.valueOf(u.level), "level_exp", String.valueOf(u.exp),
                "next_level_exp", String.valueOf(20 * u.level), "avatar", u.avatar, "nickname", u.nickname,
                "verified", u.verified, "verified_reason", u.verifiedReason, "sex", u.sex);
    }

    private Map<String, Object> userView(User u, User v) {
        return Json.obj("id", String.valueOf(u.id), "nickname", u.nickname, "avatar", u.avatar,
                "level", String.valueOf(u.level), "verified", u.verified, "verified_reason", u.verifiedReason,
                "is_my_follow", v != null && v.following.containsKey(u.id), "badges", shownBadges(u));
    }

    /** The owner as a viewer sees it: anonymous owners are "-1", and "我" to themselves. */
    private Map<String, Object> ownerView(int owner, boolean anon, User v) {
        if (!anon) {
            return userView(users.get(owner), v);
        }
        return Json.obj("id", "-1", "nickname", v != null && v.id == owner ? "我" : anonName, "avatar", anonAvatar,
                "level", "0", "verified", "0", "verified_reason", "", "is_my_follow", false,
                "badges", new ArrayList<>());
    }

    private Map<String, Object> badgeView(User u, Badge b) {
        return Json.obj("id", String.valueOf(b.id), "name", b.name, "image", b.image, "description", b.description,
                "percent", progress(u, b), "is_show", u.shown.contains(b.id));
    }

    Map<String, Object> getTopic(Topic t, User v) {
        int oo = 0, xx = 0, count = 0;
        List<Object> users = new ArrayList<>(), floors = new ArrayList<>();
        Set<String> repliers = new HashSet<>();
        for (Reply r : newestFirst(replies)) {
            if (r.topic != t.id) {
                continue;
            }
            count++;
            oo += r.oo;
            xx += r.xx;
            if (users.size() < 3 && repliers.add(r.anon ? "a" + r.owner : "u" + r.owner)) {
                users.add(ownerView(r.owner, r.anon, v));
            }
            if (r.top == 0 && floors.size() < 3) {
                floors.add(replyView(r, v, false, false));
            }
        }
        Map<String, Object> topic = Json.obj("id", String.valueOf(t.id), "content", t.content, "image", t.image,
                "created_time", time(t.time), "share_url", HOST + "/share/topic/" + t.id, "oo", oo, "xx", xx,
                "user_ids", t.userIds, "badge", t.anon ? new ArrayList<>() : shownBadges(this.users.get(t.owner)));
        return Json.obj("topic", topic, "owner", ownerView(t.owner, t.anon, v), "reply_count", count,
                "is_favorite", v != null && v.favorites.contains(t.id), "users", users, "replys", floors);
    }

    /**
     * A reply; floors carry their newest sub-replies. replied_user names the author of the
     * sub-reply answered; a comment straight on a floor names nobody, as an empty user when
     * emptyReplied (the thread's first page reads it unconditionally) and absent otherwise.
     */
    private Map<String, Object> replyView(Reply r, User v, boolean withSubs, boolean emptyReplied) {
        if (r == null) {
            return null;
        }
        List<Object> subs = new ArrayList<>();
        int subCount = 0;
        if (r.top == 0) {
            for (Reply s : newestFirst(replies)) {
                if (s.top == r.id) {
                    subCount++;
                    if (withSubs && subs.size() < 3) {
                        subs.add(replyView(s, v, false, false));
                    }
                }
            }
        }
        Object replied = null;
        if (r.top != 0) {
            Reply answered = replies.get(r.parent);
            if (answered.top != 0) {
                Map<String, Object> who = ownerView(answered.owner, answered.anon, v);
                replied = Json.obj("id", who.get("id"), "nickname", who.get("nickname"));
            } else if (emptyReplied) {
                replied = Json.obj("id", "", "nickname", "");
            }
        }
        String vote = v == null ? null : r.votes.get(v.id);
        return Json.obj("id", String.valueOf(r.id), "topic_id", String.valueOf(r.topic),
                "reply_id", r.parent == 0 ? "" : String.valueOf(r.parent),
                "top_reply_id", r.top == 0 ? "" : String.valueOf(r.top),
                "content", r.content, "created_time", time(r.time), "oo", r.oo, "xx", r.xx,
                "is_oo", "oo".equals(vote), "is_xx", "xx".equals(vote), "subreply_count", subCount,
                "subreplys", subs, "owner", ownerView(r.owner, r.anon, v), "replied_user", replied,
                "user_ids", r.userIds);
    }

    String sharePage(int id) {
        Topic t = topics.get(id);
        if (t == null) {
            return null;
        }
        return "<html><head><meta charset=\"utf-8\"><title>High！</title></head><body><p>"
                + t.content.replace("&", "&amp;").replace("<", "&lt;") + "</p>"
                + (t.image.isEmpty() ? "" : "<img src=\"" + t.image + "\">") + "</body></html>";
    }

    // ------------------------------------------------------------------ lookups and helpers

    /** The caller from user_token: null when none is sent, 401 when it no longer works. */
    User viewer(Map<String, String> p) {
        String token = p.get("user_token");
        if (token == null || token.isEmpty()) {
            return null;
        }
        Integer id = tokens.get(token);
        if (id == null) {
            throw new Refusal(401, "登录已失效，请重新登录");
        }
        return users.get(id);
    }

    private User need(Map<String, String> p) {
        User u = viewer(p);
        if (u == null) {
            throw new Refusal(401, "请先登录");
        }
        return u;
    }

    /** The user named by user_id, else the caller. */
    private User target(Map<String, String> p) {
        String id = p.get("user_id");
        if (id == null || id.isEmpty()) {
            return need(p);
        }
        User u = users.get(num(id, -1));
        if (u == null) {
            throw new Refusal(2, "用户不存在");
        }
        return u;
    }

    private Topic topic(String id) {
        Topic t = topics.get(num(id, -1));
        if (t == null) {
            throw new Refusal(2, "树洞不存在");
        }
        return t;
    }

    private Reply reply(String id) {
        Reply r = replies.get(num(id, -1));
        if (r == null) {
            throw new Refusal(2, "回复不存在");
        }
        return r;
    }

    private Reply floor(Reply r) {
        return r.top == 0 ? r : replies.get(r.top);
    }

    private User find(Predicate<User> which) {
        for (User u : users.values()) {
            if (which.test(u)) {
                return u;
            }
        }
        return null;
    }

    User addUser(int id, String nickname, String avatar) {
        User u = new User();
        u.id = id > 0 ? id : nextUser;
        nextUser = Math.max(nextUser, u.id + 1);
        u.nickname = nickname;
        u.avatar = avatar;
        users.put(u.id, u);
        return u;
    }

    private static <T> List<T> newestFirst(Map<Integer, T> map) {
        List<T> list = new ArrayList<>(map.values());
        Collections.reverse(list);
        return list;
    }

    private static <T> List<T> window(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(0, offset), list.size());
        return list.subList(from, Math.min(list.size(), from + Math.max(0, limit)));
    }

    /** since_id: "" (or "0") means from the newest. */
    private static int since(String s) {
        int n = num(s, 0);
        return n <= 0 ? Integer.MAX_VALUE : n;
    }

    static int num(String s, int def) {
        try {
            return s == null || s.trim().isEmpty() ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String tail(String s) {
        return s.length() <= 4 ? s : s.substring(s.length() - 4);
    }

    private static String time(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /** Keeps a picture and answers its URL under the API host. */
    String saveFile(byte[] bytes) {
        String ext = bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' ? ".png"
                : bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8 ? ".jpg" : ".img";
        String name = "f" + (nextFile++) + ext;
        files.put(name, bytes);
        return HOST + "/files/" + name;
    }

    /** A 64x64 PNG of one colour. */
    static byte[] png(int r, int g, int b) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < 64; y++) {
                raw.write(0);
                for (int x = 0; x < 64; x++) {
                    raw.write(r);
                    raw.write(g);
                    raw.write(b);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            byte[] buf = new byte[65536];
            byte[] idat = Arrays.copyOf(buf, deflater.deflate(buf));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", new byte[] {0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", idat);
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, data.length);
        out.write(t);
        out.write(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ------------------------------------------------------------------ seed

    /**
     * One seed line, '|'-separated (see seed.txt). Topics, replies, praise and follows go through
     * the same logic as the app's calls, so levels, badges and messages follow from them.
     */
    void seed(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] a = line.split("\\|", -1);
        switch (a[0]) {
            case "image": {
                int rgb = Integer.parseInt(a[2], 16);
                files.put(a[1] + ".png", png(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF));
                break;
            }
            case "anonymous": anonName = a[1]; anonAvatar = file(a[2]); break;
            case "version": version = new String[] {a[1], a[2], a[3]}; break;
            case "badge": {
                Badge b = new Badge();
                b.id = num(a[1], 0);
                b.name = a[2];
                b.image = file(a[3]);
                b.rule = a[4];
                b.target = num(a[5], 1);
                b.description = a[6];
                badges.put(b.id, b);
                break;
            }
            case "user": {
                User u = addUser(num(a[1], 0), a[2], file(a[3]));
                u.sex = a[4];
                u.mobile = a[5];
                u.verified = a[6];
                u.verifiedReason = a[7];
                break;
            }
            case "follow": {
                User me = users.get(num(a[1], 0)), other = users.get(num(a[2], 0));
                me.following.put(other.id, ago(a[3]));
                other.followers.put(me.id, ago(a[3]));
                award(other, ago(a[3]));
                break;
            }
            case "topic":
                addTopic(num(a[1], 0), users.get(num(a[2], 0)), a[3].equals("1"), a[6],
                        a[5].isEmpty() ? "" : file(a[5]), "", ago(a[4]));
                break;
            case "reply": {
                Topic t = topics.get(num(a[5], 0));
                Reply target = a[6].isEmpty() ? null : replies.get(num(a[6], 0));
                addReply(num(a[1], 0), users.get(num(a[2], 0)), a[3].equals("1"), t, target, a[7], ago(a[4]));
                break;
            }
            case "praise": vote(users.get(num(a[1], 0)), replies.get(num(a[2], 0)), a[3], ago(a[4])); break;
            case "favorite": users.get(num(a[1], 0)).favorites.add(num(a[2], 0)); break;
            case "show": {
                User u = users.get(num(a[1], 0));
                for (String id : a[2].split(",")) {
                    if (u.owned.contains(num(id, 0)) && u.shown.size() < 3) {
                        u.shown.add(num(id, 0));
                    }
                }
                break;
            }
            case "album": {
                Album al = new Album();
                al.id = num(a[1], 0);
                al.title = a[2];
                al.image = file(a[3]);
                al.description = a[4];
                for (String id : a[5].split(",")) {
                    al.topics.add(num(id, 0));
                }
                albums.put(al.id, al);
                break;
            }
            case "system": message(0, T_SYSTEM, a[2], ago(a[1])); break;
            default: throw new IllegalArgumentException("unknown seed line: " + line);
        }
    }

    /** After the seed: messages numbered in time order, so since_id paging follows time. */
    void settle() {
        messages.sort(Comparator.comparingLong(m -> m.time));
        nextMsg = 1;
        for (Msg m : messages) {
            m.id = nextMsg++;
        }
    }

    private static String file(String image) {
        return HOST + "/files/" + image + ".png";
    }

    private static long ago(String minutes) {
        return now() - num(minutes, 0) * 60000L;
    }
}
