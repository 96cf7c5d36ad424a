/*
 * HTTP API of the stand-in server (see StandInServer), for the app's network task classes
 * (chat.NetworkTasks and friends). Every answer comes from the state StandInServer holds.
 *
 * Conventions
 *  - Parameters come from the query string; a form-encoded POST body is read too (except for
 *    /api/upload and /api/avatar, whose body is the file). Text is UTF-8.
 *  - "Caller" means: token=name|hash (the name part picks the user), or token=<password hash> with ac,
 *    or just ac=<account or mobile>.
 *  - JSON replies: {"ResponseCode":"<code>","ResponseData":"<data>"} (all values strings), code "0" = ok,
 *    "-1" = error, with "ResponseMsg" giving the reason. XML errors: HTTP 4xx with <error code="-1" reason=".."/>.
 *  - <user .../> = <user id account realname usertype icon sign mail mobile isreal sex surname givename status/>
 *    (status "1" while the user's chat link is online, else ""; surname/givename = last word / the rest of a realname with a space, else first char / rest).
 *  - <team .../> = <team id adminid time type name icon sign notice joinstatus members memberscount/>
 *    (joinstatus 1 if the caller is a member, members = uid CSV).
 *
 * Endpoint          Caller                               Params                          Reply
 * /api/msgquery     MessageQueryTask (ChatService)       tid,type,id,time,ac,sb          JSON code "0" (stored, data=server id) | "-2" (not stored: resend). Never anything else.
 * /api/teamquery    MessageQueryTask (TeamChatService)   teamid,id,type,time,ac,sb       JSON code "0" | "-2", as above, for team messages
 * /api/msgack       MessageAckTask (TTReceiver)          id, teamid, uid (=uniqueId)     JSON code "0", data=id (recorded in acks())
 * /api/upload       UploadTask                           POST raw file body; token, name JSON data = "files/<n>/<name>" (relative to httpBase(), i.e. AppConfig.chatUploadUrl)
 * /files/<n>/<name> GET of uploaded files                -                               the bytes; "<base>s.<ext>" and "<base>64.<ext>" fall back to the file "<base>.*"
 * /api/avatar       User/TeamAvatarUploadTask            POST base64 (or raw) image; uid | teamid
 *                                                                                        <Data><Head><RETCODE>0000</RETCODE></Head><Body><URL>{absolute url .png}</URL></Body></Data>; sets the icon
 * /api/userdetail   UserDetailTask (ChatService)         token [,ac]                     <user/> of the caller
 * /api/friendinfo   FriendInfoTask (MessageStore, Views) uid, token, teamid              <user/> of uid
 * /api/userdata     RequestSender                        op=get|edit|delete, ac, uid     get: <user/>; edit: JSON code "0", befriends when type (the relation,
 *                                                        [,type]                         a ContactRelation code) is 1 (friend) or absent, else unfriends; delete (unfriend): JSON code "0"
 * /api/friends      ContactsSyncTask                     caller                          <users><user/>...</users> of the caller's friends
 * /api/usersearch   AddFriendsSearchActivity.searchFriend  caller, number (account or mobile)  <users> with the user found, or none
 * /api/teamlist     TeamFetchTask (TeamChatService)      caller                          <teams><team/>...</teams> the caller belongs to
 * /api/teaminfo     TeamInfoTask, TeamSyncTask, ApplyTeamTask   teamid [,caller]         <team/> | 404 (no such team / dissolved)
 * /api/teammembers  TeamMembersTask, UserFetchTask       teamid                          <users><user/>...</users>
 * /api/teamop       TeamOperationTask                    ac, teamid, action, value       JSON code "0", data=value. action: modname, modintro (sets sign),
 *                                                                                        modicon, nodisturb (1/0, per caller), adduser (uid CSV), removeuser
 *                                                                                        (uid CSV; admin, or self), setadmin (admin only), dissolved (admin only);
 *                                                                                        create (teamid 0, value = uid CSV): a team 群聊 owned by the caller, data = its id
 * /api/teamoffline  TeamFetchTask (what=7000 path)       caller                          JSON array [{"tmessages":{...}}] of queued team messages; clears them
 * /api/poll         PollTask (MessageStore)              caller, type=official|chat      official (default): <msgs><msg id fid tid title url msgtype msggroup posttime msglevel>
 *                                                                                        <content>..</content></msg></msgs> newer than the caller's last poll;
 *                                                                                        chat: <messages> of queued 1:1 messages (as on DOWNLOAD) not polled before;
 *                                                                                        they stay queued for the chat link's DOWNLOAD (the app doesn't store polled ones)
 * /api/officials    SyncThread (OfficalActivity)         caller                          <officals><offical id type title icon url hidden="0"/>...</officals>
 * /api/chatsync     ChatSyncTask (ChatOfficalActivity)   caller, group                   JSON code "0", data=group
 * /api/regid        RegistrationIdTask (TTReceiver)      caller, regid [,version]        JSON code "0", data=regid (kept in registrationIds(); version ignored)
 * /api/appversion   LoginActivity (before signing in)    -                               JSON code "0", data=the app's current version, MustUpdate "1"|"0" (setAppVersion)
 * /download/tt.apk  UpdateManager (AppConfig.apkDownloadUrl)  -                          the APK that setAppVersion stored | 404
 * /api/rpcreate     the red-packet send page (web)       caller, typ (1 person, 2 average, 3 luck), title, amt (yuan, 2 decimals),
 *                                                        count, touserid (the user, typ 1 | the team) JSON code "0", data=packet id (the chat message's dealid)
 * /api/rpgrab       GrabRedPacketThread (chat adapters)  id, caller                      <Data><Head><RETCODE/></Head><Body><FPHM/><AMT/></Body></Data>: 0000 grabbed now
 *                                                                                        (AMT = share), 1001 grabbed before (AMT = that share), 1002 none left,
 *                                                                                        1003 not for the caller (1:1 packet to another user / not in the team), 9999 no such packet.
 *                                                                                        Average packets split evenly, luck packets at random (>= 0.01 each)
 * /api/rpdetail     RedPacketDetailThread                id                              <Data><Head><RETCODE>0000|9999</RETCODE></Head><Body><FPHM/><TITLE/><AMT/> (total)
 *                                                                                        <USERID/> (sender) <TYP/><COUNT/><YCSL/> (shares taken) <WCAMT/> (amount left)
 *                                                                                        <list><row><USERID/><DATE/><AMT/><ISTOP/> (1: the biggest share, once all are taken)
 *                                                                                        </row>...</list></Body></Data>
 * /api/bankcard     NetworkRequestThread (MyUserInfo)    caller, type                    JSON code "0", data = number of cards bound ("0" = none; seeded in data.txt)
 * /webapp/version   WebBrowserActivity.VersionCheckThread  -                             text "a.b.c.d": the web-app bundle's version (stubs/server/webapp/version.txt)
 * /webapp/webapp.zip WebBrowserActivity.downloadZip      -                               zip of the folder stubs/server/webapp (the web-app bundle)
 */
package stubserver;


import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stubserver.StandInServer.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;

final class HttpApi {
    private final StandInServer s;
    private int uploadSeq = 0;

    private HttpApi(StandInServer s) { this.s = s; }

    static HttpServer start(StandInServer s, InetSocketAddress addr) throws IOException {
        HttpApi api = new HttpApi(s);
        HttpServer http = HttpServer.create(addr, 50);
        http.createContext("/", api::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; }));
        http.start();
        return http;
    }

    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }
    static Reply xmlOk(String x) { return new Reply(200, "text/xml; charset=UTF-8", x.getBytes(StandardCharsets.UTF_8)); }
    static Reply xmlErr(int status, String reason) {
        return new Reply(status, "text/xml; charset=UTF-8", ("<error code=\"-1\" reason=\"" + StandInServer.xml(reason) + "\"/>").getBytes(StandardCharsets.UTF_8));
    }
    static Reply json(String code, Object data) {
        return new Reply(200, "application/json; charset=UTF-8", StandInServer.json("ResponseCode", code, "ResponseData", data).getBytes(StandardCharsets.UTF_8));
    }
    static Reply jsonErr(int status, String reason) {
        return new Reply(status, "application/json; charset=UTF-8",
                StandInServer.json("ResponseCode", "-1", "ResponseData", "", "ResponseMsg", reason).getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ctype.startsWith("application/x-www-form-urlencoded") && !path.equals("/api/upload") && !path.equals("/api/avatar"))
                params(new String(body, StandardCharsets.UTF_8)).forEach(p::putIfAbsent);
            StandInServer.log("http " + ex.getRequestMethod() + " " + ex.getRequestURI());
            r = path.startsWith("/files/") ? file(path.substring(1)) : route(path, p, body);
        } catch (RuntimeException e) {
            r = jsonErr(400, "bad request: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(r.body); }
    }

    private Reply route(String path, Map<String, String> p, byte[] body) {
        User me = caller(p);
        switch (path) {
            case "/webapp/version":
            case "/webapp/webapp.zip":
                return webapp(path);
            case "/api/msgquery": {
                int tid = num(p, "tid"), type = num(p, "type"), id = num(p, "id");
                User ac = s.user(p.get("ac"));
                for (ChatMsg m : s.chatMessages())
                    if (ac != null && m.from == ac.uid && m.to == tid && m.clientId == id && m.type == type) return json("0", m.id);
                return json("-2", 0);
            }
            case "/api/teamquery": {
                int tid = num(p, "teamid"), type = num(p, "type"), id = num(p, "id");
                User ac = s.user(p.get("ac"));
                for (TeamMsg m : s.teamMessages())
                    if (ac != null && m.from == ac.uid && m.team == tid && m.clientId == id && m.type == type) return json("0", m.id);
                return json("-2", 0);
            }
            case "/api/msgack":
                synchronized (s) { s.acks.add(num(p, "id") + " " + num(p, "teamid") + " " + p.getOrDefault("uid", "")); }
                return json("0", num(p, "id"));
            case "/api/upload": {
                if (me == null) return jsonErr(403, "unknown caller");
                if (body.length == 0) return jsonErr(400, "empty file");
                return json("0", store(p.getOrDefault("name", "file.bin"), body));
            }
            case "/api/avatar": {
                byte[] img;
                String text = new String(body, StandardCharsets.ISO_8859_1).trim();
                try { img = Base64.getMimeDecoder().decode(text.replaceFirst("^data:[^,]*,", "")); } catch (IllegalArgumentException e) { img = body; }
                if (img.length == 0) return xmlOk(retcode("9999", ""));
                synchronized (s) {
                    if (p.containsKey("teamid")) {
                        Team t = s.teams.get(num(p, "teamid"));
                        if (t == null) return xmlOk(retcode("9999", ""));
                        t.icon = s.httpBase() + store("team" + t.id + ".png", img);
                        return xmlOk(retcode("0000", t.icon));
                    }
                    User u = p.containsKey("uid") ? s.users.get(num(p, "uid")) : me;
                    if (u == null) return xmlOk(retcode("9999", ""));
                    u.icon = s.httpBase() + store("user" + u.uid + ".png", img);
                    return xmlOk(retcode("0000", u.icon));
                }
            }
            case "/api/userdetail":
                return me == null ? xmlErr(403, "unknown caller") : xmlOk(userXml(me));
            case "/api/friendinfo": {
                User u = s.user(num(p, "uid"));
                return u == null ? xmlErr(404, "no such user") : xmlOk(userXml(u));
            }
            case "/api/userdata": {
                User u = s.user(num(p, "uid"));
                if (u == null) return "get".equals(p.get("op")) ? xmlErr(404, "no such user") : jsonErr(404, "no such user");
                switch (p.getOrDefault("op", "get")) {
                    case "get": return xmlOk(userXml(u));
                    case "edit":
                        if (me == null) return jsonErr(403, "unknown caller");
                        if (num(p.containsKey("type") ? p : Map.of("type", "1"), "type") == 1) s.befriend(me.uid, u.uid); else s.unfriend(me.uid, u.uid);
                        return json("0", u.uid);
                    case "delete": if (me == null) return jsonErr(403, "unknown caller"); s.unfriend(me.uid, u.uid); return json("0", u.uid);
                    default: return jsonErr(400, "unknown op");
                }
            }
            case "/api/friends": {
                if (me == null) return xmlErr(403, "unknown caller");
                StringBuilder sb = new StringBuilder("<users>");
                synchronized (s) { for (int f : s.friends.getOrDefault(me.uid, Set.of())) if (s.users.containsKey(f)) sb.append(userXml(s.users.get(f))); }
                return xmlOk(sb.append("</users>").toString());
            }
            case "/api/usersearch": {
                if (me == null) return xmlErr(403, "unknown caller");
                User found = s.user(p.getOrDefault("number", ""));
                return xmlOk("<users>" + (found == null ? "" : userXml(found)) + "</users>");
            }
            case "/api/teamlist": {
                if (me == null) return xmlErr(403, "unknown caller");
                StringBuilder sb = new StringBuilder("<teams>");
                synchronized (s) { for (Team t : s.teams.values()) if (t.members.contains(me.uid)) sb.append(teamXml(t, me)); }
                return xmlOk(sb.append("</teams>").toString());
            }
            case "/api/teaminfo": {
                synchronized (s) {
                    Team t = s.teams.get(num(p, "teamid"));
                    return t == null ? xmlErr(404, "no such team") : xmlOk(teamXml(t, me));
                }
            }
            case "/api/teammembers": {
                synchronized (s) {
                    Team t = s.teams.get(num(p, "teamid"));
                    if (t == null) return xmlErr(404, "no such team");
                    StringBuilder sb = new StringBuilder("<users>");
                    for (int m : t.members) if (s.users.containsKey(m)) sb.append(userXml(s.users.get(m)));
                    return xmlOk(sb.append("</users>").toString());
                }
            }
            case "/api/teamop":
                return teamOp(me, num(p, "teamid"), p.getOrDefault("action", ""), p.getOrDefault("value", ""));
            case "/api/teamoffline":
                return me == null ? jsonErr(403, "unknown caller")
                        : new Reply(200, "application/json; charset=UTF-8", s.drainTeamJson(me.uid).getBytes(StandardCharsets.UTF_8));
            case "/api/poll": {
                if (me == null) return xmlErr(403, "unknown caller");
                if ("chat".equals(p.get("type"))) return xmlOk(s.unpolledChatXml(me.uid));
                StringBuilder sb = new StringBuilder("<msgs>");
                synchronized (s) {
                    int seen = s.officialSeen.getOrDefault(me.uid, 0);
                    for (OfficialMsg m : s.officialMsgs) {
                        if (m.id <= seen || (m.tid != 0 && m.tid != me.uid)) continue;
                        Official o = s.officials.get(m.oid);
                        sb.append("<msg id=\"").append(m.id).append("\" fid=\"").append(m.oid).append("\" tid=\"").append(m.tid)
                          .append("\" title=\"").append(StandInServer.xml(m.title)).append("\" url=\"").append(o == null ? "" : StandInServer.xml(o.url))
                          .append("\" msgtype=\"").append(o == null ? 0 : o.type).append("\" msggroup=\"").append(m.oid)
                          .append("\" posttime=\"").append(m.time).append("\" msglevel=\"0\"><content>")
                          .append(StandInServer.xml(m.content.isEmpty() ? m.title : m.content)).append("</content></msg>");
                        seen = Math.max(seen, m.id);
                    }
                    s.officialSeen.put(me.uid, seen);
                }
                return xmlOk(sb.append("</msgs>").toString());
            }
            case "/api/officials": {
                StringBuilder sb = new StringBuilder("<officals>");
                synchronized (s) {
                    for (Official o : s.officials.values())
                        sb.append("<offical id=\"").append(o.id).append("\" type=\"").append(o.type).append("\" title=\"").append(StandInServer.xml(o.title))
                          .append("\" icon=\"").append(StandInServer.xml(o.icon)).append("\" url=\"").append(StandInServer.xml(o.url)).append("\" hidden=\"0\"/>");
                }
                return xmlOk(sb.append("</officals>").toString());
            }
            case "/api/chatsync":
                if (me == null) return jsonErr(403, "unknown caller");
                return json("0", num(p, "group"));
            case "/api/regid":
                if (me == null) return jsonErr(403, "unknown caller");
                if (p.getOrDefault("regid", "").isEmpty()) return jsonErr(400, "no regid");
                synchronized (s) { s.regIds.put(me.account, p.get("regid")); }
                return json("0", p.get("regid"));
            case "/api/appversion":
                synchronized (s) {
                    return new Reply(200, "application/json; charset=UTF-8", StandInServer.json("ResponseCode", "0", "ResponseData", s.appVersion,
                            "MustUpdate", s.appMustUpdate ? "1" : "0").getBytes(StandardCharsets.UTF_8));
                }
            case "/download/tt.apk":
                return file("download/tt.apk");
            case "/api/rpcreate": {
                if (me == null) return jsonErr(403, "unknown caller");
                long total;
                try { total = new java.math.BigDecimal(p.getOrDefault("amt", "").trim()).movePointRight(2).longValueExact(); }
                catch (ArithmeticException | NumberFormatException e) { return jsonErr(400, "bad amount"); }
                try {
                    RedPacket rp = s.createRedPacket(me, num(p, "typ"), p.getOrDefault("title", ""), total, num(p, "count"),
                            num(p, "touserid"), num(p, "touserid"));
                    return json("0", rp.id);
                } catch (IllegalArgumentException e) {
                    return jsonErr(400, e.getMessage());
                }
            }
            case "/api/rpgrab": {
                String id = p.getOrDefault("id", "");
                synchronized (s) {
                    String code = s.grabRedPacket(id, me);
                    String amt = "";
                    RedPacket rp = s.redPackets.get(id);
                    if (rp != null && me != null) for (Grab g : rp.grabs) if (g.uid == me.uid) amt = yuan(g.amount);
                    return xmlOk("<Data><Head><RETCODE>" + code + "</RETCODE></Head><Body><FPHM>" + x(id) + "</FPHM><AMT>" + amt
                            + "</AMT></Body></Data>");
                }
            }
            case "/api/rpdetail": {
                synchronized (s) {
                    RedPacket rp = s.redPackets.get(p.getOrDefault("id", ""));
                    if (rp == null) return xmlOk("<Data><Head><RETCODE>9999</RETCODE></Head><Body></Body></Data>");
                    Grab top = null;
                    if (rp.grabs.size() == rp.count && rp.count > 1)
                        for (Grab g : rp.grabs) if (top == null || g.amount > top.amount) top = g;
                    StringBuilder sb = new StringBuilder("<Data><Head><RETCODE>0000</RETCODE></Head><Body>");
                    sb.append("<FPHM>").append(x(rp.id)).append("</FPHM><TITLE>").append(x(rp.title)).append("</TITLE><AMT>")
                      .append(yuan(rp.total)).append("</AMT><USERID>").append(rp.from).append("</USERID><TYP>").append(rp.type)
                      .append("</TYP><COUNT>").append(rp.count).append("</COUNT><YCSL>").append(rp.grabs.size())
                      .append("</YCSL><WCAMT>").append(yuan(rp.left())).append("</WCAMT><list>");
                    java.text.SimpleDateFormat date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    for (Grab g : rp.grabs)
                        sb.append("<row><USERID>").append(g.uid).append("</USERID><DATE>").append(date.format(new Date(g.time * 1000L)))
                          .append("</DATE><AMT>").append(yuan(g.amount)).append("</AMT><ISTOP>").append(g == top ? 1 : 0).append("</ISTOP></row>");
                    return xmlOk(sb.append("</list></Body></Data>").toString());
                }
            }
            case "/api/bankcard": {
                if (me == null) return jsonErr(403, "unknown caller");
                synchronized (s) { return json("0", s.bankCards.getOrDefault(me.uid, List.of()).size()); }
            }
            default:
                return jsonErr(404, "no such endpoint " + path);
        }
    }

    /** The web-app bundle, from the folder beside data.txt (the server runs from the project folder). */
    private static final java.nio.file.Path WEBAPP = java.nio.file.Path.of("stubs/server/webapp");

    private static Reply webapp(String path) {
        try {
            if (path.endsWith("version"))
                return new Reply(200, "text/plain; charset=UTF-8", java.nio.file.Files.readString(WEBAPP.resolve("version.txt")).trim().getBytes(StandardCharsets.UTF_8));
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
                 java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(WEBAPP)) {
                for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files.filter(java.nio.file.Files::isRegularFile)::iterator) {
                    zip.putNextEntry(new java.util.zip.ZipEntry(WEBAPP.relativize(f).toString().replace('\\', '/')));
                    zip.write(java.nio.file.Files.readAllBytes(f));
                    zip.closeEntry();
                }
            }
            return new Reply(200, "application/zip", bytes.toByteArray());
        } catch (IOException e) {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** fen as yuan with two decimals */
    private static String yuan(long fen) { return String.format(Locale.ROOT, "%d.%02d", fen / 100, fen % 100); }

    private Reply teamOp(User me, int teamId, String action, String value) {
        if (me == null) return jsonErr(403, "unknown caller");
        if ("create".equals(action)) return createTeam(me, value);
        synchronized (s) {
            Team t = s.teams.get(teamId);
            if (t == null) return jsonErr(404, "no such team");
            boolean admin = t.adminId == me.uid;
            switch (action) {
                case "modname": t.name = value; break;
                case "modintro": t.sign = value; break;
                case "modicon": t.icon = value; break;
                case "nodisturb": if ("1".equals(value)) t.noDisturb.add(me.uid); else t.noDisturb.remove(me.uid); break;
                case "adduser": for (int u : csv(value)) if (s.users.containsKey(u)) t.members.add(u); break;
                case "removeuser": {
                    List<Integer> us = csv(value);
                    if (!admin && !us.equals(List.of(me.uid))) return jsonErr(403, "only the admin removes others");
                    t.members.removeAll(us);
                    break;
                }
                case "setadmin": {
                    if (!admin) return jsonErr(403, "not the admin");
                    int u = Integer.parseInt(value.trim());
                    if (!t.members.contains(u)) return jsonErr(400, "not a member");
                    t.adminId = u;
                    break;
                }
                case "dissolved":
                    if (!admin) return jsonErr(403, "not the admin");
                    s.teams.remove(teamId);
                    break;
                default: return jsonErr(400, "unknown action " + action);
            }
        }
        return json("0", value);
    }

    /** A new team 群聊 owned by the caller, with the caller and the users of value (uid CSV). */
    private Reply createTeam(User me, String value) {
        synchronized (s) {
            int id = 5001;
            for (int k : s.teams.keySet()) id = Math.max(id, k + 1);
            Team t = new Team(id, me.uid, "群聊", StandInServer.now());
            t.members.add(me.uid);
            for (int u : csv(value)) if (s.users.containsKey(u)) t.members.add(u);
            s.teams.put(id, t);
            return json("0", id);
        }
    }

    /** Stores bytes as files/<n>/<name>, returns that relative path. */
    private String store(String name, byte[] data) {
        String clean = name.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        if (clean.isEmpty() || clean.startsWith(".")) clean = "file" + clean;
        synchronized (s) {
            String rel = "files/" + (++uploadSeq) + "/" + clean;
            s.files.put(rel, data);
            return rel;
        }
    }

    private Reply file(String rel) {
        synchronized (s) {
            byte[] b = s.files.get(rel);
            if (b == null) {      // thumbnail "<base>s.ext" / avatar "<base>64.png": serve the original
                int slash = rel.lastIndexOf('/'), dot = rel.lastIndexOf('.');
                if (dot > slash) {
                    String dir = rel.substring(0, slash + 1), base = rel.substring(slash + 1, dot);
                    base = base.endsWith("64") ? base.substring(0, base.length() - 2) : base.endsWith("s") ? base.substring(0, base.length() - 1) : null;
                    if (base != null)
                        for (Map.Entry<String, byte[]> e : s.files.entrySet())
                            if (e.getKey().startsWith(dir) && e.getKey().substring(dir.length()).replaceFirst("\\.[^.]*$", "").equals(base)) b = e.getValue();
                }
            }
            return b == null ? new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)) : new Reply(200, "application/octet-stream", b);
        }
    }

    /** token=name|hash, or token=<password hash> with ac, or ac alone. */
    private User caller(Map<String, String> p) {
        String token = p.get("token"), ac = p.get("ac");
        if (token != null && !token.isEmpty()) {
            int bar = token.indexOf('|');
            if (bar > 0) return s.user(token.substring(0, bar));
            return s.authenticate(ac, token);
        }
        return s.user(ac);
    }

    private String userXml(User u) {
        String rn = u.realName;    // "Given Family", or a Chinese name: family name = first character
        int sp = rn.lastIndexOf(' ');
        String surname = sp > 0 ? rn.substring(sp + 1) : rn.isEmpty() ? "" : rn.substring(0, 1);
        String givename = sp > 0 ? rn.substring(0, sp) : rn.isEmpty() ? "" : rn.substring(1);
        return "<user id=\"" + u.uid + "\" account=\"" + x(u.account) + "\" realname=\"" + x(rn) + "\" usertype=\"" + u.userType
                + "\" icon=\"" + x(u.icon) + "\" sign=\"" + x(u.sign) + "\" mail=\"" + x(u.mail) + "\" mobile=\"" + x(u.mobile)
                + "\" isreal=\"" + u.isReal + "\" sex=\"" + u.sex + "\" surname=\"" + x(surname)
                + "\" givename=\"" + x(givename) + "\" status=\"" + (s.chatOnline(u.uid) ? "1" : "") + "\"/>";
    }

    private String teamXml(Team t, User me) {
        StringJoiner members = new StringJoiner(",");
        for (int m : t.members) members.add(String.valueOf(m));
        return "<team id=\"" + t.id + "\" adminid=\"" + t.adminId + "\" time=\"" + t.time + "\" type=\"" + t.type + "\" name=\"" + x(t.name)
                + "\" icon=\"" + x(t.icon) + "\" sign=\"" + x(t.sign) + "\" notice=\"" + x(t.notice) + "\" joinstatus=\""
                + (me != null && t.members.contains(me.uid) ? 1 : 0) + "\" members=\"" + members + "\" memberscount=\"" + t.members.size() + "\"/>";
    }

    private static String retcode(String code, String url) {
        return "<Data><Head><RETCODE>" + code + "</RETCODE></Head><Body><URL>" + StandInServer.xml(url) + "</URL></Body></Data>";
    }
    private static String x(String v) { return StandInServer.xml(v); }
    private static int num(Map<String, String> p, String k) {
        try { return Integer.parseInt(p.getOrDefault(k, "0").trim()); } catch (NumberFormatException e) { return 0; }
    }
    private static List<Integer> csv(String v) {
        List<Integer> out = new ArrayList<>();
        for (String part : v.split(",")) if (!part.isBlank()) out.add(Integer.parseInt(part.trim()));
        return out;
    }
    private static Map<String, String> params(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
