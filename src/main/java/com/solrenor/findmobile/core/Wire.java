package com.solrenor.findmobile.core;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FindMobile v1 wire format.
 */
public final class Wire {
  public static final String SMS_PREFIX = "FM1.";
  public static final String INVITE_LINK = "https://findmobile.example/findmobile#convite=";
  /** Published installation: links to it stay short; everyone else's encode theirs. */
  public static final String PUBLIC_SERVER = "https://findmobile.example";
  public static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"; // Crockford: no I, L, O, U
  public static final int CODE_LENGTH = 20;
  private static final Pattern ADDRESS = Pattern.compile(
      "(https?)://([A-Za-z0-9.-]+|\\[[0-9A-Fa-f:]+\\])(:[0-9]{1,5})?((?:/[A-Za-z0-9._~-]+)*)/*");

  // Packet types and response stages.
  public static final int SIREN = 1;
  public static final int LOCATE = 2;
  public static final int SIREN_LOW = 3;
  public static final int SIREN_MID = 4;
  public static final int SIREN_HIGH = 5;
  public static final int RECEIVED = 17;
  public static final int RINGING = 18;
  public static final int STOPPED = 19;
  public static final int LOCATED = 20;
  public static final int DENIED = 21;
  public static final int FAILED = 22;

  // Siren volume levels, 1 lowest – 4 highest. A missing level means 4.
  public static final int LEVEL_LOW = 1;
  public static final int LEVEL_MID = 2;
  public static final int LEVEL_HIGH = 3;
  public static final int LEVEL_FULL = 4;

  // A BLE frame gets a shorter lifetime than a sealed or SMS command.
  public static final long BLE_TTL_MS = 120000;    // 2 minutes
  public static final long LOCATE_TTL_MS = 600000; // 10 minutes
  public static final long SIREN_TTL_MS = 86400000; // 24 hours
  public static final long FUTURE_MS = 600000;     // what we forgive two unsynced clocks
  private Wire() {}

  // ---- Frame and seal ------------------------------------------------------

  /**
   * Seal an object into a frame for this circle, under the current epoch.
   *
   * @param keys the circle's keyring (owns epoch, circle name and derivations)
   * @param dir  direction label, bound into the associated data
   * @param obj  the payload object
   */
  public static String seal(Keys keys, String dir, JSONObject obj) {
    int epoch = keys.epoch();
    byte[] key = keys.derive(epoch, "fm1 msg");
    if (key == null) throw new IllegalStateException("no circle key");
    // Direction and circle go into the associated data, so a frame opens only under the same
    // direction label and circle name.
    return frame(epoch, key, Crypto.utf8(dir + "|" + keys.circle), Crypto.utf8(obj.toString()));
  }

  /**
   * Open a frame sealed under this circle for the given direction.
   *
   * @throws GeneralSecurityException malformed frame, epoch we don't hold, or
   *         authentication failure.
   */
  public static JSONObject open(Keys keys, String dir, String blob)
      throws GeneralSecurityException {
    byte[] frame = unframe(blob);
    // The epoch is read before authentication. It only chooses which key to try, and the tag check
    // in unseal decides.
    byte[] key = keys.derive(epochOf(frame), "fm1 msg");
    if (key == null) throw new GeneralSecurityException("unknown epoch");
    return json(unseal(frame, key, Crypto.utf8(dir + "|" + keys.circle)));
  }

  /** The epoch a frame claims, or -1 if it isn't a frame at all. */
  public static int epochOf(String blob) {
    try {
      return epochOf(unframe(blob));
    } catch (GeneralSecurityException ignored) {
      return -1;
    }
  }

  private static int epochOf(byte[] frame) {
    return ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
  }

  // ver:1 | epoch:2 | nonce:12 | sealed payload, base64-encoded.
  private static String frame(int epoch, byte[] key, byte[] aad, byte[] payload) {
    byte[] nonce = Crypto.random(12);
    byte[] sealed = Crypto.seal(key, nonce, aad, payload);
    ByteBuffer out = ByteBuffer.allocate(3 + 12 + sealed.length);
    // The epoch is written as two bytes and read back unsigned, so it must lie in 0–65535.
    out.put((byte) 1).putShort((short) epoch).put(nonce).put(sealed);
    return Crypto.b64(out.array());
  }

  private static byte[] unframe(String blob) throws GeneralSecurityException {
    final byte[] frame;
    try {
      frame = Crypto.unb64(blob == null ? "" : blob);
    } catch (IllegalArgumentException e) {
      throw new GeneralSecurityException("base64");
    }
    // The smallest frame is version 1 + epoch 2 + nonce 12 + a 16-byte tag = 31 bytes. Checking
    // this first lets epochOf and unseal index without bounds errors.
    if (frame.length < 3 + 12 + 16 || frame[0] != 1) throw new GeneralSecurityException("frame");
    return frame;
  }

  private static byte[] unseal(byte[] frame, byte[] key, byte[] aad)
      throws GeneralSecurityException {
    byte[] nonce = Arrays.copyOfRange(frame, 3, 15);
    byte[] ciphertext = Arrays.copyOfRange(frame, 15, frame.length);
    return Crypto.open(key, nonce, aad, ciphertext);
  }

  private static JSONObject json(byte[] cleartext) throws GeneralSecurityException {
    try {
      return new JSONObject(Crypto.utf8(cleartext));
    } catch (JSONException e) {
      throw new GeneralSecurityException("json");
    }
  }

  // ---- The convite code ----------------------------------------------------

  /** A new convite code: 20 random symbols from {@link #ALPHABET}. */
  public static String newCode() {
    // 20 symbols from 32 give 32^20 = 2^100 possible codes.
    StringBuilder sb = new StringBuilder(CODE_LENGTH);
    for (int i = 0; i < CODE_LENGTH; i++) {
      sb.append(ALPHABET.charAt(Crypto.randomInt(ALPHABET.length())));
    }
    return sb.toString();
  }

  /** Group a code in fives with hyphens for reading aloud. */
  public static String groupCode(String code) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < code.length(); i++) {
      // A hyphen goes before every fifth symbol, so 20 symbols become 23 characters, the upper
      // bound of AFTER_LINK.
      if (i > 0 && i % 5 == 0) sb.append('-');
      sb.append(code.charAt(i));
    }
    return sb.toString();
  }

  /**
   * Normalize a published address to scheme, host, port and path, or null when
   * it is not a valid address. Plain http is only accepted for loopback hosts.
   */
  public static String cleanServer(String input) {
    String value = input == null ? "" : input.trim();
    if (value.isEmpty()) return null;
    if (!value.contains("://")) value = "https://" + value;
    Matcher m = ADDRESS.matcher(value);
    // matches() needs the whole string, so anything after the path, such as a query or fragment,
    // makes the address invalid.
    if (!m.matches()) return null;
    String scheme = m.group(1);
    String host = m.group(2);
    // Only these exact host strings may use plain http.
    boolean loopback = "localhost".equals(host) || "127.0.0.1".equals(host) || "10.0.2.2".equals(host);
    if (!"https".equals(scheme) && !loopback) return null;
    return scheme + "://" + host
        + (m.group(3) == null ? "" : m.group(3))
        + (m.group(4) != null ? m.group(4) : "");
  }

  private static final Pattern SERVER_IN_LINK =
      Pattern.compile("servidor=([^&\\s#]{1,200})");


  /** The server address carried in a link, normalized, or null. */
  public static String findServer(String link) {
    if (link == null) return null;
    Matcher m = SERVER_IN_LINK.matcher(link);
    return m.find() ? cleanServer(m.group(1)) : null;
  }

  /** The "chave=" value in a link. */
  private static final Pattern KEY_IN_LINK =
      Pattern.compile("chave=([0-9A-Za-z-]{8,64})(?![0-9A-Za-z-])");

  public static String findCreateKey(String link) {
    if (link == null) return null;
    Matcher m = KEY_IN_LINK.matcher(link);
    return m.find() ? m.group(1) : null;
  }

  public static boolean isSetupLink(String link) {
    // Only the fragment form "#servidor=" counts. A convite link carries "&servidor=" and is not a
    // setup link.
    return link != null && link.contains("#servidor=");
  }

  public static String inviteLink(String code, String server) {
    String base = cleanServer(server);
    if (base == null || base.equals(PUBLIC_SERVER)) return INVITE_LINK + code;
    return PUBLIC_SERVER + "/findmobile#convite=" + code + "&servidor="
        + (base.startsWith("https://") ? base.substring("https://".length()) : base);
  }

  /**
   * Find a convite code inside whatever was typed into the join box: the bare
   * code, a grouped code, a convite link, or free text with the link in it.
   * Case, separators and the Crockford confusions (O→0, I/L→1) are folded.
   *
   * @return the 20-symbol code, or null if there isn't one.
   */
  public static String findCode(String entered) {
    if (entered == null) return null;
    String direct = clean(entered.trim());
    // The whole entry is tried first, then links, grouped codes and bare runs in that order. The
    // first candidate that cleans to 20 symbols wins.
    if (direct != null) return direct;
    for (Pattern p : new Pattern[] {AFTER_LINK, GROUPED, PLAIN}) {
      Matcher m = p.matcher(entered);
      while (m.find()) {
        String c = clean(p == AFTER_LINK ? m.group(1) : m.group());
        if (c != null) return c;
      }
    }
    return null;
  }

  private static String clean(String s) {
    StringBuilder sb = new StringBuilder();
    for (char c : s.toUpperCase(Locale.ROOT).toCharArray()) {
      if (c == '-' || c == ' ') continue;
      if (c == 'O') c = '0';
      else if (c == 'I' || c == 'L') c = '1';
      // After folding, any symbol outside the alphabet, U included, rejects the whole candidate
      // rather than being skipped.
      if (ALPHABET.indexOf(c) < 0) return null;
      sb.append(c);
    }
    // Length is counted after separators are removed, so a grouped code and its bare form give the
    // same result.
    return sb.length() == CODE_LENGTH ? sb.toString() : null;
  }

  private static final Pattern AFTER_LINK = Pattern.compile("convite=([0-9A-Za-z-]{20,23})");
  // four groups of five, joined by hyphens
  private static final Pattern GROUPED = Pattern.compile(
      "(?<![0-9A-Za-z-])[0-9A-Za-z]{5}(?:-[0-9A-Za-z]{5}){3}(?![0-9A-Za-z-])");
  private static final Pattern PLAIN = Pattern.compile("(?<![0-9A-Za-z])[0-9A-Za-z]{20}(?![0-9A-Za-z])");

  // ---- The keyless convite -------------------------------------------------

  /** The id of a convite, derived from its code. */
  public static String inviteId(String code) {
    // This uses the same code and salt as inviteKey but a different info label, so the id and the
    // key are separate outputs.
    return Crypto.hex(Crypto.hkdf(Crypto.utf8(code), Crypto.utf8("fm1 invite"), Crypto.utf8("id"), 16));
  }

  private static byte[] inviteKey(String code) {
    return Crypto.hkdf(Crypto.utf8(code), Crypto.utf8("fm1 invite"), Crypto.utf8("key"), 32);
  }

  /** Seal a convite under a key derived from its code, at epoch 0. */
  public static String sealInvite(String code, JSONObject invite) {
    return frame(0, inviteKey(code), Crypto.utf8("invite"), Crypto.utf8(invite.toString()));
  }

  /** Open a convite.
   *
   * @throws GeneralSecurityException malformed frame or wrong code.
   */
  public static JSONObject openInvite(String code, String blob)
      throws GeneralSecurityException {
    // The frame's epoch is ignored, because convites are always sealed at 0 under a key from the
    // code alone. A wrong code fails authentication.
    return json(unseal(unframe(blob), inviteKey(code), Crypto.utf8("invite")));
  }

  // ---- The key handoff -----------------------------------------------------

  // ECDH shared secret, salted with the code.
  private static byte[] rekeyKey(String code, byte[] myPrivate, byte[] theirPublic)
      throws GeneralSecurityException {
    // Each side passes its own private key and the other's public key, and the ECDH result is the
    // same both ways. Salting with the code means the code is also needed to reach the key.
    return Crypto.hkdf(Crypto.ecdh(myPrivate, theirPublic), Crypto.utf8(code), Crypto.utf8("fm1 rekey"), 32);
  }

  /**
   * Seal a circle secret for another device. The inner epoch must match the
   * frame's; {@link #openRekey} refuses it otherwise.
   */
  public static String sealRekey(String code, byte[] myPrivate, byte[] theirPublic,
      int epoch, byte[] secret) throws GeneralSecurityException {
    try {
      JSONObject inner = new JSONObject().put("secret", Crypto.b64(secret)).put("epoch", epoch);
      return frame(epoch, rekeyKey(code, myPrivate, theirPublic),
          Crypto.utf8("rekey|" + code), Crypto.utf8(inner.toString()));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Open a key delivery with our half of the ECDH. */
  public static Rekey openRekey(String code, byte[] myPrivate, byte[] theirPublic, String blob)
      throws GeneralSecurityException {
    byte[] frame = unframe(blob);
    JSONObject inner = json(unseal(frame, rekeyKey(code, myPrivate, theirPublic),
        Crypto.utf8("rekey|" + code)));
    try {
      byte[] secret = Crypto.unb64(inner.optString("secret"));
      // The header epoch is not in the associated data, so the inner epoch inside the sealed JSON
      // binds it. A missing "epoch" reads as 0, and a missing "secret" decodes to zero bytes and
      // fails the 32-byte check.
      if (secret.length != 32 || inner.optInt("epoch") != epochOf(frame)) {
        throw new GeneralSecurityException("rekey");
      }
      return new Rekey(inner.optInt("epoch"), secret);
    } catch (IllegalArgumentException e) {
      throw new GeneralSecurityException("rekey");
    }
  }

  public static final class Rekey {
    public final int epoch;
    public final byte[] secret;
    Rekey(int epoch, byte[] secret) { this.epoch = epoch; this.secret = secret; }
  }

  // ---- Short identity ------------------------------------------------------

  /** SHA-256(text)[0:4], the identity id carried in packets. */
  public static byte[] shortId(String text) {
    byte[] digest = Crypto.sha256(Crypto.utf8(text));
    return Arrays.copyOf(digest, 4);
  }

  // Integer type ↔ name: sealed objects speak names, packets speak numbers.
  public static String kindOf(int type) {
    if (type == SIREN || type == SIREN_LOW || type == SIREN_MID || type == SIREN_HIGH) return "siren";
    if (type == LOCATE) return "locate";
    // Any other type, e.g. a response, is not a command.
    return null;
  }

  public static int typeOfKind(String kind) {
    if ("siren".equals(kind)) return SIREN;
    if ("locate".equals(kind)) return LOCATE;
    return 0;
  }

  /** Packet type for a kind and level; a full-volume siren uses the plain siren type. */
  public static int typeOf(String kind, int vol) {
    if (!"siren".equals(kind)) return typeOfKind(kind);
    // Levels 1–3 pick a leveled type, and level 4 or anything out of range gives SIREN. A kind
    // other than siren or locate gives 0.
    switch (level(vol)) {
      case LEVEL_LOW: return SIREN_LOW;
      case LEVEL_MID: return SIREN_MID;
      case LEVEL_HIGH: return SIREN_HIGH;
      default: return SIREN;
    }
  }

  /** The level a sealed object asks for, with a missing one meaning full. */
  public static int levelOf(JSONObject obj) {
    return level(obj.optInt("vol", LEVEL_FULL));
  }

  public static int level(int vol) {
    // Out-of-range values are replaced by full, not clamped, so level(0) and level(7) both give 4.
    return vol >= LEVEL_LOW && vol <= LEVEL_FULL ? vol : LEVEL_FULL;
  }

  /** The level a packet type asks for; anything but a leveled siren means full. */
  public static int levelOf(int type) {
    if (type == SIREN_LOW) return LEVEL_LOW;
    if (type == SIREN_MID) return LEVEL_MID;
    if (type == SIREN_HIGH) return LEVEL_HIGH;
    return LEVEL_FULL;
  }

  /** Does an app of this version understand siren levels (1.1 or later)? */
  public static boolean knowsLevels(String version) {
    if (version == null) return false;
    // The match is anchored at the start: "1.1" and "2.0" qualify, while "1.0.9" and "v1.2" do
    // not. At most four digits per part keep parseInt in range.
    Matcher m = Pattern.compile("^(\\d{1,4})\\.(\\d{1,4})").matcher(version.trim());
    if (!m.find()) return false;
    int major = Integer.parseInt(m.group(1));
    return major > 1 || (major == 1 && Integer.parseInt(m.group(2)) >= 1);
  }

  public static String stageOf(int type) {
    switch (type) {
      case RECEIVED: return "received";
      case RINGING: return "ringing";
      case STOPPED: return "stopped";
      case LOCATED: return "located";
      case DENIED: return "denied";
      case FAILED: return "failed";
      default: return null;
    }
  }

  public static int typeOfStage(String stage) {
    if (stage == null) return 0;
    switch (stage) {
      case "received": return RECEIVED;
      case "ringing": return RINGING;
      case "stopped": return STOPPED;
      case "located": return LOCATED;
      case "denied": return DENIED;
      case "failed": return FAILED;
      default: return 0;
    }
  }

  // ---- SMS packets ---------------------------------------------------------

  /** A decoded SMS or BLE packet. */
  public static final class Packet {
    public int type;           // packet type
    public byte[] cmd;         // 8 bytes by SMS, 4 by BLE
    public byte[] from;        // 4 bytes
    public byte[] to;          // 4 bytes
    public long time;          // unix seconds, uint32
    public boolean hasLoc;
    public double lat, lon;
    public int acc, batt;

    public String cmdHex() { return Crypto.hex(cmd); }
  }

  /**
   * The text sent by SMS: "FindMobile: FM1.<base64>", with optional text
   * appended after a space. The position is rounded to microdegrees.
   */
  public static String smsText(Keys keys, Packet packet, String suffix) {
    int epoch = keys.epoch();
    byte[] key = keys.derive(epoch, "fm1 sms");
    if (key == null) throw new IllegalStateException("no circle key");
    // The plain payload is type 1 + cmd 8 + from 4 + to 4 + time 4 = 21 bytes, and a position adds
    // lat 4 + lon 4 + acc 2 + batt 1 for 32. cmd must hold at least 8 bytes, and from and to at
    // least 4.
    ByteBuffer plain = ByteBuffer.allocate(packet.hasLoc ? 32 : 21);
    plain.put((byte) packet.type).put(packet.cmd, 0, 8).put(packet.from, 0, 4)
        .put(packet.to, 0, 4).putInt((int) packet.time);
    if (packet.hasLoc) {
      // Microdegrees fit an int, since 180 degrees is 180,000,000, under 2^31. For example,
      // 51.5073509 is sent as 51507351.
      plain.putInt((int) Math.round(packet.lat * 1e6)).putInt((int) Math.round(packet.lon * 1e6));
      // acc and batt are clamped to their unsigned field ranges, 0–65535 and 0–255, rather than
      // wrapped.
      plain.putShort((short) Math.max(0, Math.min(0xffff, packet.acc)))
          .put((byte) Math.max(0, Math.min(0xff, packet.batt)));
    }
    byte[] nonce = Crypto.random(12);
    byte[] sealed = Crypto.seal(key, nonce, Crypto.utf8("sms|" + keys.circle), plain.array());
    ByteBuffer frame = ByteBuffer.allocate(2 + 12 + sealed.length);
    // epoch:2 | nonce:12 | sealed payload; no version byte.
    frame.putShort((short) epoch).put(nonce).put(sealed);
    String text = "FindMobile: " + SMS_PREFIX + Crypto.b64(frame.array());
    return suffix == null || suffix.isEmpty() ? text : text + " " + suffix;
  }

  /**
   * Find and open a packet anywhere inside a text body.
   *
   * @return the packet, or null: not ours, malformed, or unknown epoch.
   */
  public static Packet parseSms(Keys keys, String text) {
    if (text == null || keys == null) return null;
    int at = text.indexOf(SMS_PREFIX);
    if (at < 0) return null;
    int i = at + SMS_PREFIX.length();
    int start = i;
    while (i < text.length() && isBase64Url(text.charAt(i))) i++;
    byte[] frame;
    try {
      frame = Crypto.unb64(text.substring(start, i));
    } catch (IllegalArgumentException e) {
      return null;
    }
    // epoch + nonce + sealed payload (21 or 32 bytes) + tag
    if (frame.length != 2 + 12 + 21 + 16 && frame.length != 2 + 12 + 32 + 16) return null;
    int epoch = ((frame[0] & 0xff) << 8) | (frame[1] & 0xff);
    byte[] key = keys.derive(epoch, "fm1 sms");
    if (key == null) return null; // unknown epoch
    byte[] nonce = Arrays.copyOfRange(frame, 2, 14);
    byte[] sealed = Arrays.copyOfRange(frame, 14, frame.length);
    final byte[] plain;
    try {
      plain = Crypto.open(key, nonce, Crypto.utf8("sms|" + keys.circle), sealed);
    } catch (IllegalArgumentException | GeneralSecurityException e) {
      return null;
    }
    ByteBuffer buf = ByteBuffer.wrap(plain);
    Packet packet = new Packet();
    packet.type = buf.get() & 0xff;
    packet.cmd = new byte[8];
    packet.from = new byte[4];
    packet.to = new byte[4];
    buf.get(packet.cmd).get(packet.from).get(packet.to);
    // Masking reads the four time bytes back as unsigned, undoing the int cast in smsText.
    packet.time = buf.getInt() & 0xffffffffL;
    if (plain.length == 32) {
      packet.hasLoc = true;
      packet.lat = buf.getInt() / 1e6;
      packet.lon = buf.getInt() / 1e6;
      packet.acc = buf.getShort() & 0xffff;
      packet.batt = buf.get() & 0xff;
    }
    return packet;
  }

  // ---- BLE advertisement ---------------------------------------------------

  public static final int BLE_COMPANY = 0xFFFF;
  public static final int BLE_LENGTH = 24;
  public static final int BLE_MAGIC = 0x46; // 'F'
  private static final int BLE_TAG = 6;

  /**
   * A 24-byte advertised frame, tag included: magic:1 type:1 toShort:4
   * fromShort:4 cmdPrefix:4 time:4 tag:6. Only the tag is keyed; the rest
   * is in the clear.
   */
  public static byte[] bleFrame(Keys keys, int type, byte[] to, byte[] from, byte[] cmdPrefix,
      long timeSeconds) {
    // Frames are always tagged under the current epoch, while parseBle tries every epoch it holds.
    byte[] key = keys.derive(keys.epoch(), "fm1 ble");
    if (key == null) throw new IllegalStateException("no circle key");
    ByteBuffer buf = ByteBuffer.allocate(BLE_LENGTH);
    buf.put((byte) BLE_MAGIC).put((byte) type).put(to, 0, 4).put(from, 0, 4)
        .put(cmdPrefix, 0, 4).putInt((int) timeSeconds);
    // The tag covers the first 18 bytes, magic through time, and only its first 6 bytes are sent:
    // 18 + 6 = BLE_LENGTH.
    byte[] body = Arrays.copyOf(buf.array(), 18);
    byte[] tag = Crypto.hmac(key, body);
    buf.put(tag, 0, BLE_TAG);
    return buf.array();
  }

  /**
   * Verify and open a 24-byte BLE frame under any key the circle holds. A
   * frame that fails verification is normal: other circles produce the same
   * length.
   *
   * @return the packet, or null.
   */
  public static Packet parseBle(Keys keys, byte[] raw) {
    if (keys == null || raw == null || raw.length != BLE_LENGTH) return null;
    if ((raw[0] & 0xff) != BLE_MAGIC) return null;
    byte[] body = Arrays.copyOf(raw, 18);
    byte[] tag = Arrays.copyOfRange(raw, 18, 24);
    // Try every key this machine still holds, newest first.
    for (int epoch : keys.newestFirst()) {
      byte[] key = keys.derive(epoch, "fm1 ble");
      if (key == null) continue;
      if (!Crypto.same(Arrays.copyOf(Crypto.hmac(key, body), BLE_TAG), tag)) continue;
      // This starts after the magic byte and stops at 18, so the tag is never read as a field.
      // Here "to" comes before "from", unlike the SMS layout.
      ByteBuffer buf = ByteBuffer.wrap(raw, 1, 17);
      Packet packet = new Packet();
      packet.type = buf.get() & 0xff;
      packet.to = new byte[4];
      packet.from = new byte[4];
      packet.cmd = new byte[4];
      buf.get(packet.to).get(packet.from).get(packet.cmd);
      packet.time = buf.getInt() & 0xffffffffL;
      return packet;
    }
    return null;
  }

  /** Scan filter data: the magic byte and a 4-byte short id in the "to" position. */
  public static byte[] bleFilterData(byte[] shortId) {
    // Byte 1, the packet type, stays zero and is ignored by the mask. Bytes 2–5 line up with the
    // "to" field of bleFrame.
    byte[] data = new byte[6];
    data[0] = BLE_MAGIC;
    System.arraycopy(shortId, 0, data, 2, 4);
    return data;
  }

  /** Scan filter mask for {@link #bleFilterData}: any packet type matches. */
  public static byte[] bleFilterMask() {
    // -1 is 0xff, so the magic byte and the four id bytes must match exactly while the type byte
    // is free.
    return new byte[] {-1, 0, -1, -1, -1, -1};
  }

  /** Verdict on an incoming sealed object; null = accept, else the reason for discarding it. */
  public static String refuse(JSONObject loaded, String myself, long nowMillis) {
    String kind = loaded.optString("k");
    if (typeOfKind(kind) == 0) return "kind";
    if (myself == null || !myself.equals(loaded.optString("to"))) return "target";
    if (loaded.optString("id").length() != 16) return "id";
    // A missing "at" reads as 0 and is refused as expired.
    long at = loaded.optLong("at", 0);
    return refuseTime(at, nowMillis, ttlMs(kind, false), LOCATE_TTL_MS);
  }

  /** Verdict on a decoded SMS or BLE packet. */
  public static String refuse(Packet packet, String myself, long nowMillis, boolean ble) {
    String kind = kindOf(packet.type);
    if (kind == null) return "kind"; // a type that is not a command
    if (myself == null || !Arrays.equals(packet.to, shortId(myself))) return "target";
    // Packet time is in seconds, so ×1000 matches nowMillis. The future allowance is 2 minutes for
    // BLE and 10 minutes for SMS.
    return refuseTime(packet.time * 1000, nowMillis, ttlMs(kind, ble), ble ? BLE_TTL_MS : LOCATE_TTL_MS);
  }

  private static String refuseTime(long at, long now, long ttl, long future) {
    // Both bounds are inclusive: a siren sent at 0 is still accepted at 86,400,000 ms and expired
    // one millisecond later.
    if (at > now + future) return "future";
    if (now > at + ttl) return "expired";
    return null;
  }

  public static long ttlMs(String kind, boolean ble) {
    if (ble) return BLE_TTL_MS;
    return "siren".equals(kind) ? SIREN_TTL_MS : LOCATE_TTL_MS;
  }

  /** Is this character valid URL-safe base64? (Word boundary for SMS parsing.) */
  private static boolean isBase64Url(char c) {
    return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '-' || c == '_';
  }

  // ---- Circle keyring ------------------------------------------------------

  /** A circle's secrets by epoch; the highest epoch is the current one. */
  public static final class Keys {
    private final TreeMap<Integer, byte[]> secrets = new TreeMap<>();
    public final String circle;

    public Keys(String circle) { this.circle = circle; }

    public synchronized Keys put(int epoch, byte[] secret) {
      // The secret is copied in here and copied out by secret(), so callers never hold the stored
      // array. A second put at the same epoch replaces it.
      secrets.put(epoch, secret.clone());
      return this;
    }

    public synchronized int epoch() {
      // An empty keyring reports epoch 0, for which derive returns null, so seal, smsText and
      // bleFrame throw.
      return secrets.isEmpty() ? 0 : secrets.lastKey();
    }

    public synchronized boolean has(int epoch) {
      return secrets.containsKey(epoch);
    }

    public synchronized byte[] secret(int epoch) {
      byte[] secret = secrets.get(epoch);
      return secret == null ? null : secret.clone();
    }

    synchronized List<Integer> newestFirst() {
      // This returns a copy, so parseBle can iterate while another thread adds keys.
      return new ArrayList<>(secrets.descendingKeySet());
    }

    byte[] derive(int epoch, String label) {
      // derive is not synchronized itself, but the lookup goes through the synchronized secret().
      byte[] secret = secret(epoch);
      if (secret == null) return null;
      return Crypto.hkdf(secret, Crypto.utf8(circle), Crypto.utf8(label), 32);
    }

    public synchronized JSONObject toJson() {
      try {
        JSONObject stored = new JSONObject();
        for (Map.Entry<Integer, byte[]> entry : secrets.entrySet()) {
          stored.put(String.valueOf(entry.getKey()), Crypto.b64(entry.getValue()));
        }
        return new JSONObject().put("circle", circle).put("secrets", stored);
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }

    public static Keys fromJson(JSONObject obj) {
      // Without a circle name there is nothing to derive under, so no keyring is returned.
      if (obj == null || obj.optString("circle", "").isEmpty()) return null;
      Keys keys = new Keys(obj.optString("circle"));
      JSONObject stored = obj.optJSONObject("secrets");
      if (stored != null) {
        Iterator<String> names = stored.keys();
        while (names.hasNext()) {
          String name = names.next();
          try {
            keys.put(Integer.parseInt(name), Crypto.unb64(stored.optString(name)));
          } catch (IllegalArgumentException ignored) {
            // skip an entry that is not an epoch number with a base64 secret
          }
        }
      }
      return keys;
    }
  }
}
