/*
 * StandInServer: a stand-in for the servers the app talks to (the 1:1 IM chat server, the team chat
 * server with its TCP receive link and UDP send port, and the HTTP API). The real servers can't be
 * had here, so this one exists for tests and local runs only. It is NOT a product server: all state
 * is in memory, seeded from a small text file, and the only check on a login is the seeded password.
 *
 * Wire format, as the app's own code writes and parses it (ChatService, TeamChatService,
 * MessageStore, FixedHeader, ChatRecord, GroupRecord, CompositePacket):
 *  - ints are 4 bytes little-endian; client packets have no length prefix or terminator.
 *  - FixedHeader = prefix[8] id[4] host[50] path[50] = 112 bytes (host = account, path = the password's MD5 hex
 *    or auth token "name|hash"; strings zero-padded).
 *  - ChatRecord  = msgId[4] rank[4] groupId[4] readable[1] isRead[1] isEncrypted[1] content[1024]
 *    extra[309] timestamp[4] = 1352 bytes; extra (FixedRecord) = dealFlag[4] dealId[50] dealUrl[255].
 *  - GroupRecord = type[4] uid[4] sequence[4] flag[4] visible[1] enabled[1] title[1024] level[4]
 *    count[4] note[255] = 1305 bytes.
 *  - Server replies on TCP are GB2312 text (or a 112-byte header echo), each sent in ONE write
 *    whose last byte is 0x03.
 * The HTTP endpoints are documented in HttpApi.
 */
package stubserver;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;

public final class StandInServer {
    // ---- wire constants; the app side (AppConfig, Utils.ByteUtils, FixedRecord) uses the same ----
    public static final ByteOrder INT_ORDER = ByteOrder.LITTLE_ENDIAN;      // ByteUtils.intToBytes
    public static final int BUFFER_SIZE = 1024;                              // AppConfig.bufferSize
    public static final String MSG_PREFIX = "TTMSG";                         // AppConfig.msgPrefix
    public static final String HEARTBEAT_PREFIX = "TTBEAT";                  // AppConfig.heartbeatPrefix
    public static final String TEAM_PREFIX = "TTTEAM";                       // AppConfig.teamMsgPrefix
    public static final int PREFIX_LEN = 8, HOST_LEN = 50, PATH_LEN = 50;
    public static final int HEADER_LEN = PREFIX_LEN + 4 + HOST_LEN + PATH_LEN;            // 112
    public static final int DEAL_ID_LEN = 50, DEAL_URL_LEN = 255, NOTE_LEN = 255;
    public static final int EXTRA_LEN = 4 + DEAL_ID_LEN + DEAL_URL_LEN;                    // 309
    public static final int CHAT_RECORD_LEN = 4 + 4 + 4 + 1 + 1 + 1 + BUFFER_SIZE + EXTRA_LEN + 4; // 1352
    public static final int GROUP_RECORD_LEN = 4 * 4 + 1 + 1 + BUFFER_SIZE + 4 + 4 + NOTE_LEN;     // 1305
    public static final int ID_DOWNLOAD = 102, ID_SEND = 200, ID_READ = 201;
    public static final int ID_TEAM_MSG = 400, ID_TEAM_READ = 401, ID_HEARTBEAT = 999;
    public static final byte FRAME_END = 0x03;
    public static final Charset TEXT = Charset.forName("GB2312");
    /** Header strings are written with the platform charset, which is UTF-8 on Android. */
    public static final Charset HEADER_TEXT = StandardCharsets.UTF_8;
    /** The team link client does not split frames, so frames on it are spaced out by this much. */
    public static final long TEAM_FRAME_GAP_MS = 150;
    /** A link kicked by a second login of the same account is closed after this grace period. */
    public static final long SUPERSEDED_CLOSE_MS = 5000;
    /** A TCP link with no packet for this long is dropped (clients heartbeat every 10 s). */
    public static final int IDLE_TIMEOUT_MS = 60000;

    static volatile boolean verbose = Boolean.getBoolean("stubserver.verbose");

    // ---- state (guarded by "this") ----
    public static final class User {
        public final int uid; public final String account, password, mobile;
        public String realName, icon = "", sign = "", mail = "";
        public int userType = 1, sex = 0, isReal = 1;
        User(int uid, String account, String password, String mobile, String realName) {
            this.uid = uid; this.account = account; this.password = password; this.mobile = mobile; this.realName = realName;
        }
    }
    public static final class Team {
        public final int id; public int adminId, time, type = 0; public String name, icon = "", sign = "", notice = "";
        public final Set<Integer> members = new LinkedHashSet<>(), noDisturb = new HashSet<>();
        Team(int id, int adminId, String name, int time) { this.id = id; this.adminId = adminId; this.name = name; this.time = time; }
    }
    public static final class Official {
        public final int id, type; public final String title; public String icon = "", url = "";
        Official(int id, int type, String title) { this.id = id; this.type = type; this.title = title; }
    }
    public static final class OfficialMsg {
        public final int id, oid, tid, time; public final String title, content;
        OfficialMsg(int id, int oid, int tid, String title, String content, int time) {
            this.id = id; this.oid = oid; this.tid = tid; this.title = title; this.content = content; this.time = time;
        }
    }
    /** A stored 1:1 message. clientId is the sender's local row id (ChatRecord.timestamp). */
    public static final class ChatMsg {
        public final int id, from, to, type, encrypt, time, clientId, dealFlag;
        public final String content, dealId, dealUrl;
        public volatile boolean delivered, read, polled;
        ChatMsg(int id, int from, int to, int type, int encrypt, String content, int dealFlag, String dealId,
                String dealUrl, int time, int clientId) {
            this.id = id; this.from = from; this.to = to; this.type = type; this.encrypt = encrypt; this.content = content;
            this.dealFlag = dealFlag; this.dealId = dealId; this.dealUrl = dealUrl; this.time = time; this.clientId = clientId;
        }
    }
    /** A red packet: to one user (toUser) or shared in a team; amounts in fen (0.01 yuan). */
    public static final class RedPacket {
        public static final int PERSON = 1, AVERAGE = 2, LUCK = 3;                  // SendType codes
        public final String id, title; public final int from, toUser, team, type, count, time; public final long total;
        public final List<Grab> grabs = new ArrayList<>();
        RedPacket(String id, int from, int toUser, int team, int type, String title, long total, int count, int time) {
            this.id = id; this.from = from; this.toUser = toUser; this.team = team; this.type = type; this.title = title;
            this.total = total; this.count = count; this.time = time;
        }
        public long left() { long l = total; for (Grab g : grabs) l -= g.amount; return l; }
    }
    public static final class Grab {
        public final int uid, time; public final long amount;
        Grab(int uid, long amount, int time) { this.uid = uid; this.amount = amount; this.time = time; }
    }

    /** A stored team message. clientId is the sender's local row id (GroupRecord.level). */
    public static final class TeamMsg {
        public final int id, from, team, type, action, time, clientId; public final String content, value;
        TeamMsg(int id, int from, int team, int type, String content, int action, String value, int time, int clientId) {
            this.id = id; this.from = from; this.team = team; this.type = type; this.content = content;
            this.action = action; this.value = value; this.time = time; this.clientId = clientId;
        }
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Set<Integer>> friends = new HashMap<>();
    final Map<Integer, Team> teams = new LinkedHashMap<>();
    final Map<Integer, Official> officials = new LinkedHashMap<>();
    final List<OfficialMsg> officialMsgs = new ArrayList<>();
    final Map<Integer, Integer> officialSeen = new HashMap<>();          // uid -> last official msg id polled
    final List<ChatMsg> chatMsgs = new ArrayList<>();
    final Map<Integer, Deque<ChatMsg>> chatQueue = new HashMap<>();
    final List<TeamMsg> teamMsgs = new ArrayList<>();
    final Map<Integer, Deque<TeamMsg>> teamQueue = new HashMap<>();
    final List<String> receipts = new ArrayList<>();                     // "chat reader peer time ids" / "team reader tid time from"
    final List<String> acks = new ArrayList<>();                         // "msgid teamid uniqueid"
    final Map<String, String> regIds = new LinkedHashMap<>();            // account -> push registration id
    final Map<String, byte[]> files = new LinkedHashMap<>();             // "files/<n>/<name>" -> bytes
    final Map<String, RedPacket> redPackets = new LinkedHashMap<>();     // packet id -> red packet
    final Map<Integer, List<String>> bankCards = new HashMap<>();        // uid -> bound card numbers
    String appVersion = "1.0";                                          // the app's current version (the manifest's)
    boolean appMustUpdate;                                               // whether that version must be installed
    private final Map<Integer, Link> chatLinks = new HashMap<>(), teamLinks = new HashMap<>();
    private int nextId = 1000;

    // ---- sockets ----
    private final Set<Link> allLinks = ConcurrentHashMap.newKeySet();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-worker"); t.setDaemon(true); return t; });
    private ServerSocket chatServer, teamServer;
    private DatagramSocket udp;
    private com.sun.net.httpserver.HttpServer http;
    private volatile boolean running;

    private StandInServer() {}

    /** Starts everything on 127.0.0.1; a port of 0 picks a free one. dataFile may be null (empty state). */
    public static StandInServer start(int chatPort, int teamTcpPort, int teamUdpPort, int httpPort, Path dataFile)
            throws IOException {
        StandInServer s = new StandInServer();
        if (dataFile != null) s.load(dataFile);
        InetAddress lo = InetAddress.getLoopbackAddress();
        s.running = true;
        s.chatServer = new ServerSocket(chatPort, 50, lo);
        s.teamServer = new ServerSocket(teamTcpPort, 50, lo);
        s.udp = new DatagramSocket(new InetSocketAddress(lo, teamUdpPort));
        s.http = HttpApi.start(s, new InetSocketAddress(lo, httpPort));
        s.daemon("chat-accept", () -> s.acceptLoop(s.chatServer, false));
        s.daemon("team-accept", () -> s.acceptLoop(s.teamServer, true));
        s.daemon("team-udp", s::udpLoop);
        log("listening chat=" + s.chatPort() + " teamTcp=" + s.teamTcpPort() + " teamUdp=" + s.teamUdpPort() + " http=" + s.httpPort());
        return s;
    }

    public void stop() {
        running = false;
        closeQuietly(chatServer); closeQuietly(teamServer);
        if (udp != null) udp.close();
        if (http != null) http.stop(0);
        for (Link l : allLinks) l.close();
        workers.shutdownNow();
    }

    public int chatPort() { return chatServer.getLocalPort(); }
    public int teamTcpPort() { return teamServer.getLocalPort(); }
    public int teamUdpPort() { return udp.getLocalPort(); }
    public int httpPort() { return http.getAddress().getPort(); }
    /** Base URL of the HTTP API and of uploaded files (the app's AppConfig.chatUploadUrl). */
    public String httpBase() { return "http://127.0.0.1:" + httpPort() + "/"; }

    // ---- accessors for tests ----
    public synchronized List<ChatMsg> chatMessages() { return new ArrayList<>(chatMsgs); }
    public synchronized List<TeamMsg> teamMessages() { return new ArrayList<>(teamMsgs); }
    public synchronized List<ChatMsg> pendingChat(int uid) { return new ArrayList<>(chatQueue.getOrDefault(uid, new ArrayDeque<>())); }
    public synchronized List<TeamMsg> pendingTeam(int uid) { return new ArrayList<>(teamQueue.getOrDefault(uid, new ArrayDeque<>())); }
    public synchronized Map<String, String> registrationIds() { return new LinkedHashMap<>(regIds); }
    public synchronized List<String> receipts() { return new ArrayList<>(receipts); }
    public synchronized List<String> acks() { return new ArrayList<>(acks); }
    public synchronized Map<String, byte[]> files() { return new LinkedHashMap<>(files); }
    public synchronized boolean chatOnline(int uid) { Link l = chatLinks.get(uid); return l != null && l.ready; }
    public synchronized boolean teamOnline(int uid) { return teamLinks.containsKey(uid); }
    public synchronized User user(String accountOrMobile) { return findUser(accountOrMobile); }
    public synchronized User user(int uid) { return users.get(uid); }
    public synchronized Set<Integer> friends(int uid) { return new HashSet<>(friends.getOrDefault(uid, Set.of())); }
    public synchronized Team team(int id) { return teams.get(id); }

    /** Server-side injection: stores a 1:1 message from one user to another and delivers it (as if sent by a client). */
    public ChatMsg postChat(int from, int to, int type, String content) {
        ChatMsg m;
        synchronized (this) { m = new ChatMsg(++nextId, from, to, type, 0, content, 0, "", "", now(), nextId); chatMsgs.add(m); }  // clientid: unique, as a client's local row id is
        deliverChat(m);
        return m;
    }
    /** Server-side injection: an official-account message for one user (tid) or everyone (tid 0). */
    public synchronized OfficialMsg postOfficial(int oid, int tid, String title, String content) {
        OfficialMsg m = new OfficialMsg(++nextId, oid, tid, title, content, now());
        officialMsgs.add(m);
        return m;
    }

    /** The app's current version (seeded: the manifest's 1.0), whether it must be installed, and the APK served at download/tt.apk (kept when null). */
    public synchronized void setAppVersion(String version, boolean mustUpdate, byte[] apk) {
        appVersion = version;
        appMustUpdate = mustUpdate;
        if (apk != null) files.put("download/tt.apk", apk);
    }

    /** Drops a user's 1:1 chat link abruptly (a connection reset), as a failing network would. */
    public void dropChat(int uid) {
        Link l;
        synchronized (this) { l = chatLinks.get(uid); }
        if (l == null) return;
        try { l.socket.setSoLinger(true, 0); } catch (IOException ignored) { }
        l.close();
    }

    /** Ends a user's 1:1 chat and team links normally (the client reads end of stream), as a server that closes them does. */
    public void closeLinks(int uid) {
        List<Link> ls = new ArrayList<>();
        synchronized (this) { ls.add(chatLinks.remove(uid)); ls.add(teamLinks.remove(uid)); }
        for (Link l : ls) if (l != null) try { l.socket.shutdownOutput(); } catch (IOException ignored) { }
    }

    // ---- seed data ----
    /*
     * data.txt, one record a line, '#' starts a comment, fields split on whitespace, the last field
     * takes the rest of the line:
     *   user <uid> <account> <password> <mobile> <realname...>
     *   friend <uid> <uid>
     *   team <teamid> <adminUid> <uid,uid,...> <name...>
     *   official <oid> <type> <title...>[|<url>]
     *   omsg <oid> <tid, 0 = everyone> <title>|<content>
     *   bankcard <uid> <card number>
     */
    private synchronized void load(Path file) throws IOException {
        int lineNo = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+", 6);
            try {
                switch (f[0]) {
                    case "user": {
                        String[] u = line.split("\\s+", 6);
                        User user = new User(Integer.parseInt(u[1]), u[2], u[3], u[4], u.length > 5 ? u[5] : u[2]);
                        users.put(user.uid, user);
                        break;
                    }
                    case "friend":
                        befriend(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
                        break;
                    case "team": {
                        String[] t = line.split("\\s+", 5);
                        Team team = new Team(Integer.parseInt(t[1]), Integer.parseInt(t[2]), t[4], now());
                        for (String m : t[3].split(",")) team.members.add(Integer.parseInt(m.trim()));
                        team.members.add(team.adminId);
                        teams.put(team.id, team);
                        break;
                    }
                    case "official": {
                        String[] o = line.split("\\s+", 4);
                        String[] tu = o[3].split("\\|", 2);
                        Official official = new Official(Integer.parseInt(o[1]), Integer.parseInt(o[2]), tu[0]);
                        if (tu.length > 1) official.url = tu[1];
                        officials.put(official.id, official);
                        break;
                    }
                    case "bankcard":
                        bankCards.computeIfAbsent(Integer.parseInt(f[1]), k -> new ArrayList<>()).add(f[2]);
                        break;
                    case "omsg": {
                        String[] o = line.split("\\s+", 4);
                        String[] tc = o[3].split("\\|", 2);
                        postOfficial(Integer.parseInt(o[1]), Integer.parseInt(o[2]), tc[0], tc.length > 1 ? tc[1] : tc[0]);
                        break;
                    }
                    default: throw new IllegalArgumentException("unknown record " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": bad line: " + raw, e);
            }
        }
    }

    synchronized void befriend(int a, int b) {
        friends.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
        friends.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
    }
    synchronized void unfriend(int a, int b) {
        friends.getOrDefault(a, new HashSet<>()).remove(b);
        friends.getOrDefault(b, new HashSet<>()).remove(a);
    }

    synchronized User findUser(String accountOrMobile) {
        if (accountOrMobile == null || accountOrMobile.isEmpty()) return null;
        for (User u : users.values())
            if (u.account.equalsIgnoreCase(accountOrMobile) || u.mobile.equals(accountOrMobile)) return u;
        return null;
    }

    /** host = account (or mobile); path = the password's MD5 in hex (UserInfo.title), or an auth token "name|..." whose name is the account. */
    synchronized User authenticate(String host, String path) {
        User u = findUser(host);
        if (u == null || path == null) return null;
        if (path.equalsIgnoreCase(md5(u.password))) return u;
        int bar = path.indexOf('|');
        if (bar > 0 && path.substring(0, bar).equalsIgnoreCase(u.account)) return u;
        return null;
    }

    // ---- 1:1 chat TCP link ----
    private void serveChat(Link link) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(link.socket.getInputStream()));
        byte[] h = new byte[HEADER_LEN];
        while (true) {
            in.readFully(h);
            String prefix = str(h, 0, PREFIX_LEN, HEADER_TEXT);
            int id = int32(h, PREFIX_LEN);
            if (prefix.equals(HEARTBEAT_PREFIX)) { link.send(h); continue; }       // echo the 112 bytes
            if (!prefix.equals(MSG_PREFIX)) { log("chat: bad prefix '" + prefix + "', dropping link"); return; }
            byte[] body = null;
            if (id == ID_SEND || id == ID_READ) { body = new byte[CHAT_RECORD_LEN]; in.readFully(body); }
            if (id != ID_SEND && id != ID_READ && id != ID_DOWNLOAD) {             // VERIFY: id = user version
                if (!verify(link, str(h, PREFIX_LEN + 4, HOST_LEN, HEADER_TEXT), str(h, PREFIX_LEN + 4 + HOST_LEN, PATH_LEN, HEADER_TEXT)))
                    return;
                continue;
            }
            if (link.user == null) { link.send(bytes("FAIL not verified")); return; }
            if (id == ID_DOWNLOAD) download(link);
            else if (id == ID_SEND) send(link, body);
            else readReceipt(link, body);
        }
    }

    private boolean verify(Link link, String host, String path) throws IOException {
        User u = authenticate(host, path);
        if (u == null) {
            log("chat: login refused for '" + host + "'");
            link.send(bytes("FAIL bad account or password"));
            return false;
        }
        Link old;
        synchronized (this) { link.user = u; link.ready = false; old = chatLinks.put(u.uid, link); }
        link.send(bytes("OK"));
        log("chat: " + u.account + " verified");
        if (old != null && old != link) {                   // second login: tell the old link, then drop it
            try { old.send(bytes("<online userid=\"" + u.uid + "\" onlinestatus=\"1\"/>")); } catch (IOException ignored) { }
            workers.execute(() -> { sleep(SUPERSEDED_CLOSE_MS); old.close(); });
        }
        return true;
    }

    private void download(Link link) throws IOException {
        List<ChatMsg> batch;
        synchronized (this) {
            link.ready = chatLinks.get(link.user.uid) == link;   // live pushes only after DOWNLOAD
            Deque<ChatMsg> q = chatQueue.computeIfAbsent(link.user.uid, k -> new ArrayDeque<>());
            batch = new ArrayList<>(link.ready ? q : List.of());  // a link kicked by a newer login gets nothing
            if (link.ready) q.clear();
        }
        try {
            link.send(bytes(messagesXml(batch)));
            for (ChatMsg m : batch) m.delivered = true;
        } catch (IOException e) {
            requeue(batch);
            throw e;
        }
    }

    private void send(Link link, byte[] b) throws IOException {
        int peer = int32(b, 0), type = int32(b, 8), encrypt = b[14];
        String content = str(b, 15, BUFFER_SIZE, TEXT);
        int x = 15 + BUFFER_SIZE;
        int dealFlag = int32(b, x);
        String dealId = str(b, x + 4, DEAL_ID_LEN, TEXT), dealUrl = str(b, x + 4 + DEAL_ID_LEN, DEAL_URL_LEN, TEXT);
        int clientId = int32(b, x + EXTRA_LEN);
        User me = link.user;
        ChatMsg m = null; boolean isNew = false;
        synchronized (this) {
            if (users.containsKey(peer)) {
                for (ChatMsg c : chatMsgs)          // a resend of a message already stored
                    if (c.from == me.uid && c.to == peer && c.clientId == clientId && c.type == type && c.content.equals(content)) m = c;
                if (m == null) {
                    m = new ChatMsg(++nextId, me.uid, peer, type, encrypt, content, dealFlag, dealId, dealUrl, now(), clientId);
                    chatMsgs.add(m);
                    isNew = true;
                }
            }
        }
        if (m == null) {     // every send gets an answer, so an unknown peer gets one too
            link.send(bytes("<msgfail id=\"" + peer + "\" clientid=\"" + clientId + "\" reason=\"unknown user\"/>"));
            return;
        }
        // Queue or push before acking, so the state is settled when the sender sees <msgok>; a message
        // to oneself is pushed after its ack.
        if (isNew && peer != me.uid) deliverChat(m);
        link.send(bytes("<msgok id=\"" + peer + "\"><msg id=\"" + m.id + "\" fid=\"" + me.uid + "\" encryptflag=\"" + m.encrypt
                + "\" msgtype=\"" + m.type + "\" posttime=\"" + m.time + "\" clientid=\"" + m.clientId + "\"/></msgok>"));
        log("chat: " + me.account + " -> " + peer + " #" + m.id + (isNew ? "" : " (resend)"));
        if (isNew && peer == me.uid) deliverChat(m);
    }

    /** Pushes to the recipient's link if it is online (after its DOWNLOAD), else queues for its next DOWNLOAD. */
    void deliverChat(ChatMsg m) {
        Link to;
        synchronized (this) {
            to = chatLinks.get(m.to);
            if (to == null || !to.ready) { chatQueue.computeIfAbsent(m.to, k -> new ArrayDeque<>()).add(m); return; }
        }
        try { to.send(bytes(messagesXml(List.of(m)))); m.delivered = true; }
        catch (IOException e) { requeue(List.of(m)); }
    }

    private synchronized void requeue(List<ChatMsg> ms) {
        for (int i = ms.size() - 1; i >= 0; i--) chatQueue.computeIfAbsent(ms.get(i).to, k -> new ArrayDeque<>()).addFirst(ms.get(i));
    }

    private void readReceipt(Link link, byte[] b) {
        int peer = int32(b, 0), time = int32(b, 4);
        String ids = str(b, 15, BUFFER_SIZE, TEXT);
        synchronized (this) {
            receipts.add("chat " + link.user.uid + " " + peer + " " + time + " " + ids);
            Set<String> set = new HashSet<>(Arrays.asList(ids.split(",")));
            for (ChatMsg m : chatMsgs)
                if (m.to == link.user.uid && m.from == peer && set.contains(String.valueOf(m.id))) m.read = true;
        }
        // no reply: the client expects none for packet 201
    }

    /**
     * Queued messages of a user not polled before, as a <messages> document (HTTP poll type=chat).
     * They stay queued: the app only shows polled messages, it stores them when the chat link's
     * DOWNLOAD brings them.
     */
    synchronized String unpolledChatXml(int uid) {
        List<ChatMsg> batch = new ArrayList<>();
        for (ChatMsg m : chatQueue.getOrDefault(uid, new ArrayDeque<>()))
            if (!m.polled) { m.polled = true; batch.add(m); }
        return messagesXml(batch);
    }

    // ---- red packets ----
    /** Creates a red packet from a user, or throws IllegalArgumentException saying why not. */
    synchronized RedPacket createRedPacket(User from, int type, String title, long total, int count, int toUser, int team) {
        if (total <= 0 || count < 1 || total < count) throw new IllegalArgumentException("bad amount or count");
        if (type == RedPacket.PERSON) {
            if (count != 1 || !users.containsKey(toUser)) throw new IllegalArgumentException("bad receiver");
            team = 0;
        } else if (type == RedPacket.AVERAGE || type == RedPacket.LUCK) {
            Team t = teams.get(team);
            if (t == null || !t.members.contains(from.uid)) throw new IllegalArgumentException("not a member of the team");
            toUser = 0;
        } else {
            throw new IllegalArgumentException("bad type");
        }
        RedPacket p = new RedPacket("RP" + (++nextId), from.uid, toUser, team, type, title, total, count, now());
        redPackets.put(p.id, p);
        return p;
    }

    /** A user opens a red packet: "0000" with the share, or 1001 grabbed before, 1002 none left, 1003 not theirs, 9999 no such packet. */
    synchronized String grabRedPacket(String id, User u) {
        RedPacket p = redPackets.get(id);
        if (p == null || u == null) return "9999";
        for (Grab g : p.grabs) if (g.uid == u.uid) return "1001";
        boolean allowed = p.type == RedPacket.PERSON ? p.toUser == u.uid
                : teams.containsKey(p.team) && teams.get(p.team).members.contains(u.uid);
        if (!allowed) return "1003";
        int n = p.count - p.grabs.size();
        if (n <= 0) return "1002";
        long left = p.left(), share;
        if (n == 1) share = left;
        else if (p.type == RedPacket.AVERAGE) share = p.total / p.count;
        else share = 1 + (long) (random.nextDouble() * Math.max(0, Math.min(left - n, 2 * left / n - 1)));
        p.grabs.add(new Grab(u.uid, share, now()));
        return "0000";
    }
    private final Random random = new Random();

    static String messagesXml(List<ChatMsg> ms) {
        StringBuilder sb = new StringBuilder("<messages>");
        for (ChatMsg m : ms)
            sb.append("<msg id=\"").append(m.id).append("\" fid=\"").append(m.from).append("\" encryptflag=\"").append(m.encrypt)
              .append("\" msgtype=\"").append(m.type).append("\" posttime=\"").append(m.time).append("\" clientid=\"").append(m.clientId)
              .append("\" dealflag=\"").append(m.dealFlag).append("\" recvflag=\"1\" readed=\"0\"><content>").append(xml(m.content))
              .append("</content><dealid>").append(xml(m.dealId)).append("</dealid><dealurl>").append(xml(m.dealUrl))
              .append("</dealurl></msg>");
        return sb.append("</messages>").toString();
    }

    // ---- team TCP receive link: heartbeats only; the first good one names the user ----
    private void serveTeam(Link link) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(link.socket.getInputStream()));
        byte[] h = new byte[HEADER_LEN];
        while (true) {
            in.readFully(h);
            if (!str(h, 0, PREFIX_LEN, HEADER_TEXT).equals(HEARTBEAT_PREFIX)) { log("team: not a heartbeat, dropping link"); return; }
            if (link.user == null) {
                User u = authenticate(str(h, PREFIX_LEN + 4, HOST_LEN, HEADER_TEXT), str(h, PREFIX_LEN + 4 + HOST_LEN, PATH_LEN, HEADER_TEXT));
                if (u == null) { log("team: heartbeat with bad account/password, dropping link"); return; }
                synchronized (this) { link.user = u; teamLinks.put(u.uid, link); }
                log("team: " + u.account + " linked");
                link.send(h);
                flushTeam(link);
            } else {
                link.send(h);
            }
        }
    }

    private void flushTeam(Link link) {
        List<TeamMsg> batch;
        synchronized (this) {
            Deque<TeamMsg> q = teamQueue.computeIfAbsent(link.user.uid, k -> new ArrayDeque<>());
            if (q.isEmpty()) return;
            batch = new ArrayList<>(q);
            q.clear();
        }
        try { link.send(bytes(teamJsonArray(batch))); }
        catch (IOException e) { requeueTeam(link.user.uid, batch); }
    }

    private synchronized void requeueTeam(int uid, List<TeamMsg> ms) {
        Deque<TeamMsg> q = teamQueue.computeIfAbsent(uid, k -> new ArrayDeque<>());
        for (int i = ms.size() - 1; i >= 0; i--) q.addFirst(ms.get(i));
    }

    /** Pending team messages of a user as a JSON array, and clears them (HTTP teamoffline). */
    synchronized String drainTeamJson(int uid) {
        Deque<TeamMsg> q = teamQueue.computeIfAbsent(uid, k -> new ArrayDeque<>());
        List<TeamMsg> batch = new ArrayList<>(q);
        q.clear();
        return teamJsonArray(batch);
    }

    static String teamJsonArray(List<TeamMsg> ms) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (TeamMsg m : ms)
            j.add("{\"tmessages\":" + json("id", m.id, "uid", m.from, "tid", m.team, "recv", 1, "read", 0, "time", m.time,
                    "client", m.clientId, "content", m.content, "type", m.type, "action", m.action, "value", m.value) + "}");
        return j.toString();
    }

    // ---- team UDP: header(TTTEAM, 400|401) + GroupRecord; every datagram gets a tmsgok reply ----
    private void udpLoop() {
        byte[] buf = new byte[65536];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try { udp.receive(p); } catch (IOException e) { if (running) log("udp: " + e); continue; }
            String reply;
            try { reply = handleTeamDatagram(Arrays.copyOf(p.getData(), p.getLength())); }
            catch (RuntimeException e) { reply = tmsgok(0, 0, 0, 0, 0, 0, 0, ""); }
            byte[] out = reply.getBytes(TEXT);
            try { udp.send(new DatagramPacket(out, out.length, p.getSocketAddress())); } catch (IOException e) { log("udp send: " + e); }
        }
    }

    private String handleTeamDatagram(byte[] d) {
        byte[] b = Arrays.copyOf(d, HEADER_LEN + GROUP_RECORD_LEN);     // a short datagram reads as zeros
        String prefix = str(b, 0, PREFIX_LEN, HEADER_TEXT);
        int id = int32(b, PREFIX_LEN);
        User u = authenticate(str(b, PREFIX_LEN + 4, HOST_LEN, HEADER_TEXT), str(b, PREFIX_LEN + 4 + HOST_LEN, PATH_LEN, HEADER_TEXT));
        int o = HEADER_LEN;
        int tid = int32(b, o), seq = int32(b, o + 8), type = int32(b, o + 12);
        String title = str(b, o + 18, BUFFER_SIZE, TEXT);
        int level = int32(b, o + 18 + BUFFER_SIZE), action = int32(b, o + 22 + BUFFER_SIZE);
        String note = str(b, o + 26 + BUFFER_SIZE, NOTE_LEN, TEXT);
        if (!prefix.equals(TEAM_PREFIX) || u == null)
            return tmsgok(0, u == null ? 0 : u.uid, tid, now(), 0, type, action, note);
        if (id == ID_TEAM_READ) {
            synchronized (this) { receipts.add("team " + u.uid + " " + tid + " " + seq + " " + title); }
            return tmsgok(0, u.uid, tid, now(), 0, type, action, note);
        }
        if (id != ID_TEAM_MSG) return tmsgok(0, u.uid, tid, now(), 0, type, action, note);
        TeamMsg m = null; boolean isNew = false; List<Integer> targets = new ArrayList<>();
        synchronized (this) {
            Team t = teams.get(tid);
            if (t == null || !t.members.contains(u.uid))
                return tmsgok(0, u.uid, tid, now(), 0, type, action, note);
            for (TeamMsg c : teamMsgs)
                if (c.from == u.uid && c.team == tid && c.clientId == level && c.type == type && c.content.equals(title)) m = c;
            if (m == null) {
                m = new TeamMsg(++nextId, u.uid, tid, type, title, action, note, now(), level);
                teamMsgs.add(m);
                isNew = true;
                for (int member : t.members) {        // queue for offline members now; push to online ones below
                    if (member == u.uid) continue;
                    if (teamLinks.containsKey(member)) targets.add(member);
                    else teamQueue.computeIfAbsent(member, k -> new ArrayDeque<>()).add(m);
                }
            }
        }
        log("team: " + u.account + " -> team " + tid + " #" + m.id + (isNew ? "" : " (resend)"));
        final TeamMsg fm = m;     // pushed off the UDP thread: team link writes are spaced out
        for (int member : targets) workers.execute(() -> deliverTeam(member, fm));
        return tmsgok(m.id, u.uid, tid, m.time, level, type, action, note);
    }

    private void deliverTeam(int uid, TeamMsg m) {
        Link l;
        synchronized (this) {
            l = teamLinks.get(uid);
            if (l == null) { teamQueue.computeIfAbsent(uid, k -> new ArrayDeque<>()).add(m); return; }
        }
        try { l.send(bytes(teamJsonArray(List.of(m)))); } catch (IOException e) { requeueTeam(uid, List.of(m)); }
    }

    /** id 0: nothing stored (a read receipt, or a datagram refused: bad login, prefix, packet id or team). */
    static String tmsgok(int id, int uid, int tid, int time, int client, int type, int action, String value) {
        return "{\"tmsgok\":" + json("id", id, "uid", uid, "tid", tid, "time", time, "client", client, "type", type, "action", action, "value", value) + "}";
    }

    // ---- links ----
    final class Link {
        final Socket socket; final OutputStream out; final boolean team;
        volatile User user; volatile boolean ready; private long lastWrite;
        Link(Socket s, boolean team) throws IOException { socket = s; out = s.getOutputStream(); this.team = team; }

        /** One write of payload + 0x03. */
        synchronized void send(byte[] payload) throws IOException {
            if (team) {
                long wait = lastWrite + TEAM_FRAME_GAP_MS - System.currentTimeMillis();
                if (wait > 0) sleep(wait);
            }
            byte[] frame = Arrays.copyOf(payload, payload.length + 1);
            frame[payload.length] = FRAME_END;
            out.write(frame);
            out.flush();
            lastWrite = System.currentTimeMillis();
        }
        void close() { closeQuietly(socket); }
    }

    private void acceptLoop(ServerSocket ss, boolean team) {
        while (running) {
            Socket s;
            try { s = ss.accept(); } catch (IOException e) { if (running) log("accept: " + e); continue; }
            workers.execute(() -> {
                Link link = null;
                try {
                    s.setSoTimeout(IDLE_TIMEOUT_MS);
                    link = new Link(s, team);
                    allLinks.add(link);
                    if (team) serveTeam(link); else serveChat(link);
                } catch (IOException e) {
                    // EOF, idle timeout or reset: the client reconnects on its own
                } finally {
                    if (link != null) {
                        synchronized (this) {
                            if (link.user != null) (team ? teamLinks : chatLinks).remove(link.user.uid, link);
                        }
                        allLinks.remove(link);
                        link.close();
                        if (link.user != null) log((team ? "team" : "chat") + ": " + link.user.account + " link closed");
                    }
                }
            });
        }
    }

    // ---- helpers ----
    static int now() { return (int) (System.currentTimeMillis() / 1000); }
    static int int32(byte[] b, int off) { return ByteBuffer.wrap(b, off, 4).order(INT_ORDER).getInt(); }
    static byte[] int32(int v) { return ByteBuffer.allocate(4).order(INT_ORDER).putInt(v).array(); }
    /** A zero-padded string field. */
    static String str(byte[] b, int off, int len, Charset cs) {
        int end = off;
        while (end < off + len && b[end] != 0) end++;
        return new String(b, off, end - off, cs);
    }
    static byte[] bytes(String s) { return s.getBytes(TEXT); }

    /** XML text/attribute escape; characters GB2312 can't carry become numeric references. */
    static String xml(String s) {
        if (s == null) return "";
        CharsetEncoder enc = TEXT.newEncoder();
        StringBuilder sb = new StringBuilder();
        s.codePoints().forEach(c -> {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') break;     // not allowed in XML
                    String ch = new String(Character.toChars(c));
                    if (c < 0x80 || enc.canEncode(ch)) sb.append(ch); else sb.append("&#").append(c).append(';');
            }
        });
        return sb.toString();
    }

    /** {"k":"v",...}; every value is written as a JSON string, non-ASCII as \\uXXXX. */
    static String json(Object... kv) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2) j.add(jstr(String.valueOf(kv[i])) + ":" + jstr(kv[i + 1] == null ? "" : String.valueOf(kv[i + 1])));
        return j.toString();
    }
    static String jstr(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private void daemon(String name, Runnable r) { Thread t = new Thread(r, name); t.setDaemon(true); t.start(); }
    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
    static void closeQuietly(Closeable c) { try { if (c != null) c.close(); } catch (IOException ignored) { } }
    static void log(String s) { if (verbose) System.err.println("[stubserver] " + s); }

    /** Usage: StandInServer [chatPort teamTcpPort teamUdpPort httpPort [dataFile]] (defaults 9001 9002 9003 9080 stubs/server/data.txt). */
    public static void main(String[] args) throws Exception {
        verbose = true;
        int[] ports = {9001, 9002, 9003, 9080};
        for (int i = 0; i < 4 && i < args.length; i++) ports[i] = Integer.parseInt(args[i]);
        Path data = args.length > 4 ? Path.of(args[4]) : Path.of("stubs/server/data.txt");
        if (!Files.exists(data)) data = Path.of("data.txt");
        StandInServer s = start(ports[0], ports[1], ports[2], ports[3], Files.exists(data) ? data : null);
        System.out.println("StandInServer on 127.0.0.1: chat=" + s.chatPort() + " teamTcp=" + s.teamTcpPort()
                + " teamUdp=" + s.teamUdpPort() + " http=" + s.httpBase() + " data=" + (Files.exists(data) ? data : "(none)"));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        new CountDownLatch(1).await();
    }
}
