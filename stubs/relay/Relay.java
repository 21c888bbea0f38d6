// Stand-in for the FindMobile server: an in-memory relay for development and tests, not the real server.
package relay;

import com.solrenor.findmobile.core.J;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps circles, members, tokens, sealed blobs, tags and per-device event queues in memory and
 * serves them under /_/fm/ on 127.0.0.1. Blobs are stored and handed back as they came, never opened.
 */
public final class Relay {
  private static final long DAY = 86_400_000L;
  private static final long INVITE_MS = DAY;
  private static final long BEAT_MS = 20_000;
  private static final int MAX_EVENTS = 500;
  private static final int MAX_POINTS = 5000;

  /** A refusal: HTTP status and the error code. */
  private static final class No extends Exception {
    final int status;

    No(int status, String code) {
      super(code, null, false, false);
      this.status = status;
    }
  }

  private static final class Circle {
    final String id;
    final long createdAt = System.currentTimeMillis();
    int epoch = 1;
    int retentionDays = 7;
    final Map<String, Member> members = new LinkedHashMap<>();
    final Map<String, JSONObject> tags = new LinkedHashMap<>();

    Circle(String id) { this.id = id; }
  }

  private static final class Member {
    final String id, token;
    final Circle circle;
    final long joinedAt = System.currentTimeMillis();
    String role, profile, loc, push;
    long seenAt = joinedAt, seq;
    JSONObject rekey;
    final Deque<JSONObject> events = new ArrayDeque<>();
    final Deque<JSONObject> points = new ArrayDeque<>();
    /** One line queue per open stream; "" ends it. */
    final List<BlockingQueue<String>> streams = new ArrayList<>();

    Member(Circle circle, String id, String token, String role) {
      this.circle = circle;
      this.id = id;
      this.token = token;
      this.role = role;
    }
  }

  private static final class Invite {
    final String circle, blob;
    final long expiresAt;

    Invite(String circle, String blob, long expiresAt) {
      this.circle = circle;
      this.blob = blob;
      this.expiresAt = expiresAt;
    }
  }

  private final String createKey;
  private final Path feed;
  private final HttpServer server;
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "relay");
    t.setDaemon(true);
    return t;
  });
  private final Map<String, Circle> circles = new HashMap<>();
  private final Map<String, Member> devices = new HashMap<>();
  private final Map<String, Invite> invites = new HashMap<>();

  private Relay(int port, String createKey, Path feed) throws IOException {
    this.createKey = createKey == null || createKey.isEmpty() ? null : createKey;
    this.feed = feed;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/_/fm/", this::api);
    server.createContext("/apps/findmobile/version.json", this::feed);
    server.setExecutor(pool);
    server.start();
  }

  /** Starts a relay on 127.0.0.1 (port 0 = a free port); createKey null or empty = none needed. */
  public static Relay start(int port, String createKey, Path feed) throws IOException {
    return new Relay(port, createKey, feed);
  }

  public int port() { return server.getAddress().getPort(); }

  public String url() { return "http://127.0.0.1:" + port(); }

  /** The push token a device registered with POST push, or null. */
  public synchronized String pushToken(String device) {
    Member m = devices.get(device);
    return m == null ? null : m.push;
  }

  public void stop() {
    synchronized (this) {
      for (Member m : devices.values()) for (BlockingQueue<String> q : m.streams) q.offer("");
    }
    server.stop(0);
    pool.shutdownNow();
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.err.println("usage: relay.Relay PORT [CREATE_KEY|-] [FEED_FILE]");
      System.exit(2);
    }
    Relay r = start(Integer.parseInt(args[0]), args.length > 1 && !"-".equals(args[1]) ? args[1] : null,
        args.length > 2 ? Path.of(args[2]) : null);
    System.out.println("relay listening on " + r.url());
  }

  // -------------------------------------------------------------- http

  private void feed(HttpExchange x) throws IOException {
    if (feed == null || !Files.isRegularFile(feed)
        || !x.getRequestURI().getPath().equals("/apps/findmobile/version.json")) {
      send(x, 404, J.obj("error", "not_found"));
      return;
    }
    byte[] body = Files.readAllBytes(feed);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(200, body.length);
    try (OutputStream out = x.getResponseBody()) { out.write(body); }
  }

  private void api(HttpExchange x) throws IOException {
    try {
      String route = x.getRequestURI().getPath().substring("/_/fm/".length());
      String method = x.getRequestMethod();
      Map<String, String> q = query(x.getRequestURI().getRawQuery());
      String auth = x.getRequestHeaders().getFirst("Authorization");
      if ("GET".equals(method) && "stream".equals(route)) {
        stream(x, auth, num(q, "after"));
        return;
      }
      JSONObject body = null;
      if ("POST".equals(method)) {
        body = J.parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (body == null) throw new No(400, "invalid");
      }
      JSONObject out;
      synchronized (this) { out = answer(method + " " + route, body, q, auth); }
      send(x, 200, out);
    } catch (No n) {
      send(x, n.status, J.obj("error", n.getMessage()));
    } catch (RuntimeException e) {
      send(x, 500, J.obj("error", "server"));
    } finally {
      x.close();
    }
  }

  private static void send(HttpExchange x, int status, JSONObject o) throws IOException {
    byte[] body = o.toString().getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(status, body.length);
    try (OutputStream out = x.getResponseBody()) { out.write(body); }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) q.put(pair.substring(0, eq),
          URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  private static long num(Map<String, String> q, String key) throws No {
    try { return q.containsKey(key) ? Long.parseLong(q.get(key)) : 0; }
    catch (NumberFormatException e) { throw new No(400, "invalid"); }
  }

  /** A text field that must be present and not empty. */
  private static String need(JSONObject b, String key) throws No {
    String v = J.str(b, key);
    if (v.isEmpty()) throw new No(400, "invalid");
    return v;
  }

  // -------------------------------------------------------------- stream

  /** Held open: hello, the events after `after`, then each new line, a heartbeat when idle. */
  private void stream(HttpExchange x, String auth, long after) throws IOException, No {
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Member m;
    synchronized (this) {
      m = auth(auth);
      lines.add(J.obj("t", "hello").toString());
      for (JSONObject e : m.events) if (e.optLong("seq") > after) lines.add(e.toString());
      m.streams.add(lines);
    }
    x.getResponseHeaders().set("Content-Type", "application/x-ndjson");
    x.sendResponseHeaders(200, 0);
    try (OutputStream out = x.getResponseBody()) {
      while (true) {
        String line = lines.poll(BEAT_MS, TimeUnit.MILLISECONDS);
        if (line == null) line = J.obj("t", "p").toString();
        else if (line.isEmpty()) break;
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
      }
    } catch (IOException | InterruptedException ignored) {
      // The client went away or the relay stopped.
    } finally {
      synchronized (this) { m.streams.remove(lines); }
    }
  }

  // -------------------------------------------------------------- state

  private Member auth(String header) throws No {
    String v = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    int dot = v.indexOf('.');
    Member m = dot < 0 ? null : devices.get(v.substring(0, dot));
    if (m == null || !m.token.equals(v.substring(dot + 1))) throw new No(401, "unauthorized");
    m.seenAt = System.currentTimeMillis();
    return m;
  }

  /** A device about to enter a circle: its token must match if known, and it must be in none. */
  private void fresh(String device, String token) throws No {
    Member m = devices.get(device);
    if (m != null) throw m.token.equals(token) ? new No(409, "exists") : new No(401, "unauthorized");
  }

  private Member add(Circle c, String device, String token, String role) {
    Member m = new Member(c, device, token, role);
    c.members.put(device, m);
    devices.put(device, m);
    return m;
  }

  /** Takes a member out: its credentials go, its streams end, an empty circle goes too. */
  private void drop(Member m) {
    m.circle.members.remove(m.id);
    devices.remove(m.id);
    for (BlockingQueue<String> q : m.streams) q.offer("");
    if (m.circle.members.isEmpty()) {
      circles.remove(m.circle.id);
      invites.values().removeIf(i -> i.circle.equals(m.circle.id));
    }
  }

  /** Tells the open streams of every member but `except` that the circle changed. */
  private void hint(Circle c, String except) {
    String line = J.obj("t", "hint").toString();
    for (Member m : c.members.values())
      if (!m.id.equals(except)) for (BlockingQueue<String> q : m.streams) q.offer(line);
  }

  private void event(Member to, JSONObject e) {
    J.put(e, "seq", ++to.seq);
    to.events.add(e);
    while (to.events.size() > MAX_EVENTS) to.events.removeFirst();
    for (BlockingQueue<String> q : to.streams) q.offer(e.toString());
  }

  /** Moves the circle to a newer epoch and hands each named member its sealed new key. */
  private void newEpoch(Member by, JSONObject b) throws No {
    int epoch = b.optInt("epoch", 0);
    JSONObject keys = b.optJSONObject("keys");
    if (epoch <= by.circle.epoch || keys == null) throw new No(400, "invalid");
    by.circle.epoch = epoch;
    for (java.util.Iterator<String> it = keys.keys(); it.hasNext(); ) {
      String id = it.next();
      Member m = by.circle.members.get(id);
      if (m != null) m.rekey = J.obj("from", by.id, "epoch", epoch, "blob", keys.optString(id));
    }
  }

  private Member member(Circle c, String id) throws No {
    Member m = c.members.get(id);
    if (m == null) throw new No(404, "not_found");
    return m;
  }

  private static void prune(Member m, long now) {
    long oldest = now - m.circle.retentionDays * DAY;
    while (!m.points.isEmpty()
        && (m.points.size() > MAX_POINTS || m.points.peekFirst().optLong("at") < oldest))
      m.points.removeFirst();
  }

  private JSONObject answer(String call, JSONObject b, Map<String, String> q, String auth) throws No {
    long now = System.currentTimeMillis();
    switch (call) {
      case "POST circle": {
        if (createKey != null && !createKey.equals(J.str(b, "createKey"))) throw new No(403, "forbidden");
        String id = need(b, "circle"), device = need(b, "device"), token = need(b, "token");
        if (circles.containsKey(id)) throw new No(409, "exists");
        fresh(device, token);
        Circle c = new Circle(id);
        circles.put(id, c);
        add(c, device, token, "admin").profile = J.str(b, "profile");
        return new JSONObject();
      }
      case "POST join": {
        String id = need(b, "invite"), device = need(b, "device"), token = need(b, "token");
        Invite i = invites.get(id);
        Circle c = i == null ? null : circles.get(i.circle);
        if (c == null) throw new No(404, "not_found");
        if (i.expiresAt <= now) throw new No(410, "gone");
        fresh(device, token);
        add(c, device, token, "member");
        hint(c, device);
        return J.obj("circle", c.id, "blob", i.blob);
      }
      default:
    }
    Member me = auth(auth);
    Circle c = me.circle;
    switch (call) {
      case "POST invite": {
        String id = need(b, "invite"), blob = need(b, "blob");
        invites.values().removeIf(i -> i.expiresAt <= now);
        if (invites.containsKey(id)) throw new No(409, "exists");
        invites.put(id, new Invite(c.id, blob, now + INVITE_MS));
        return J.obj("expiresAt", now + INVITE_MS);
      }
      case "POST leave":
        drop(me);
        hint(c, me.id);
        return new JSONObject();
      case "POST remove": {
        if (!"admin".equals(me.role)) throw new No(403, "forbidden");
        Member gone = member(c, J.str(b, "member"));
        if (gone == me) throw new No(400, "invalid");
        newEpoch(me, b);
        drop(gone);
        hint(c, me.id);
        return new JSONObject();
      }
      case "POST rekey":
        newEpoch(me, b);
        hint(c, me.id);
        return new JSONObject();
      case "POST retention": {
        int days = b.optInt("days", 0);
        if (days < 1) throw new No(400, "invalid");
        c.retentionDays = days;
        hint(c, me.id);
        return new JSONObject();
      }
      case "POST profile":
        me.profile = need(b, "blob");
        hint(c, me.id);
        return new JSONObject();
      case "POST loc":
        me.loc = need(b, "blob");
        me.points.add(J.obj("at", now, "blob", me.loc));
        prune(me, now);
        hint(c, me.id);
        return new JSONObject();
      case "POST tag": {
        String id = need(b, "id");
        c.tags.put(id, J.obj("id", id, "blob", need(b, "blob"), "by", me.id, "at", now,
            "sight", null, "sightBy", null));
        hint(c, me.id);
        return new JSONObject();
      }
      case "POST tag/delete":
        if (c.tags.remove(need(b, "id")) == null) throw new No(404, "not_found");
        hint(c, me.id);
        return new JSONObject();
      case "POST sight": {
        JSONObject tag = c.tags.get(need(b, "id"));
        if (tag == null) throw new No(404, "not_found");
        J.put(tag, "sight", need(b, "blob"));
        J.put(tag, "sightBy", me.id);
        hint(c, me.id);
        return new JSONObject();
      }
      case "POST push":
        me.push = need(b, "token");
        return new JSONObject();
      case "POST cmd": {
        String id = need(b, "id");
        Member to = member(c, need(b, "to"));
        event(to, J.obj("t", "cmd", "id", id, "from", me.id, "blob", need(b, "blob")));
        return new JSONObject();
      }
      case "POST ack": {
        String cmd = need(b, "cmd");
        Member to = member(c, need(b, "to"));
        event(to, J.obj("t", "ack", "cmd", cmd, "blob", need(b, "blob")));
        return new JSONObject();
      }
      case "GET state": {
        JSONArray members = new JSONArray();
        for (Member m : c.members.values())
          members.put(J.obj("id", m.id, "role", m.role, "joinedAt", m.joinedAt, "seenAt", m.seenAt,
              "online", !m.streams.isEmpty(), "profile", m.profile, "loc", m.loc));
        JSONArray tags = new JSONArray();
        for (JSONObject t : c.tags.values()) tags.put(t);
        return J.obj("circle", J.obj("epoch", c.epoch, "retentionDays", c.retentionDays,
                "createdAt", c.createdAt),
            "me", J.obj("role", me.role), "members", members, "tags", tags, "rekey", me.rekey);
      }
      case "GET history": {
        Member m = member(c, q.get("member"));
        long since = num(q, "since");
        prune(m, now);
        JSONArray points = new JSONArray();
        for (JSONObject p : m.points) if (p.optLong("at") >= since) points.put(J.obj("blob", p.optString("blob")));
        return J.obj("points", points);
      }
      case "GET poll": {
        long after = num(q, "after");
        JSONArray events = new JSONArray();
        for (JSONObject e : me.events) if (e.optLong("seq") > after) events.put(e);
        return J.obj("events", events);
      }
      default:
        throw new No(404, "not_found");
    }
  }
}
