/*
 * Runs a screen-side service that answers LAN discovery over UDP port 8788 and a small JSON
 * protocol over HTTP port 8787, plus static client helpers that find screens and send them
 * requests. start() takes a multicast lock and starts two threads: udpLoop answers "MIQAT_FIND"
 * probes with "MIQAT_HERE " plus the info JSON, and httpLoop hands each connection to handle(),
 * which parses it and calls route(). All state lives in the "screen" SharedPreferences: id,
 * pairing code, tokens, config, clock offset and commands. route() is synchronized, so requests
 * change that state one at a time, and changed() notifies the owner after each change.
 */
package ly.mawrid.miqat;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** شاشة مواقيت: HTTP على 8787 (بروتوكول JSON بسيط) + UDP بث على 8788 */
public class ScreenServer {
  /**
   * Shared source for the screen id, tokens, pairing codes and command ids.
   */
  static final SecureRandom RND = new SecureRandom();
  static final int HTTP = 8787, UDP = 8788;
  static ScreenServer inst;

  /**
   * onChange is run by changed() after state-changing requests; may be null.
   */
  final Context ctx; final Runnable onChange;
  /**
   * run gates both loops and is volatile because start()/stop() run on other threads than the
   * loops. fails counts wrong pairing codes in memory only and is touched only inside synchronized
   * route().
   */
  volatile boolean run = false; int fails = 0;
  /**
   * Kept so stop() can close them, which makes the blocked accept()/receive() throw and ends the
   * loops.
   */
  ServerSocket ss; DatagramSocket ds;
  WifiManager.MulticastLock ml;

  ScreenServer(Context c, Runnable r) { ctx = c.getApplicationContext(); onChange = r; }

  SharedPreferences p() { return ctx.getSharedPreferences("screen", Context.MODE_PRIVATE); }
  /**
   * Created lazily from 6 random bytes (12 hex chars) and persisted, so it stays stable across
   * restarts; find() uses it to drop duplicate replies.
   */
  String id() {
    String s = p().getString("id", null);
    if (s == null) { s = hex(6); p().edit().putString("id", s).apply(); }
    return s;
  }
  /**
   * Turns n random bytes into 2n lowercase hex chars, e.g. hex(16) gives a 32-char token.
   */
  static String hex(int n) { byte[] b = new byte[n]; RND.nextBytes(b); StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
  /**
   * Entries look like {t, owner, phone, at}; unparsable storage yields an empty array, which also
   * makes pairingOpen() true.
   */
  JSONArray tokens() { try { return new JSONArray(p().getString("tokens", "[]")); } catch (Exception e) { return new JSONArray(); } }
  /**
   * Six digits in 100000..999999 (100000 + nextInt(900000)); persisted until a pair succeeds, an
   * invite starts, or every fifth wrong guess removes it.
   */
  String code() {
    String c = p().getString("code", null);
    if (c == null) { c = String.valueOf(100000 + RND.nextInt(900000)); p().edit().putString("code", c).apply(); }
    return c;
  }
  /**
   * Open when no device is paired yet (the first one becomes owner) or an invite window has not
   * yet expired.
   */
  boolean pairingOpen() { return tokens().length() == 0 || p().getLong("inviteUntil", 0) > System.currentTimeMillis(); }

  /**
   * Picks the first private IPv4 on a LAN-named interface, else the first private IPv4 on any
   * interface not named like a cellular one; public addresses are skipped, and an empty string
   * comes back when nothing matches or enumeration fails.
   */
  static String ip() {
    // أفضّل عنوان Wi-Fi/نقطة الاتصال (wlan/ap/swlan/eth) على عناوين بيانات الجوال
    String preferred = "", fallback = "";
    try {
      Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
      while (ifs.hasMoreElements()) {
        NetworkInterface ni = ifs.nextElement();
        if (!ni.isUp() || ni.isLoopback()) continue;
        String n = ni.getName() == null ? "" : ni.getName().toLowerCase();
        boolean isCell = n.startsWith("rmnet") || n.startsWith("ccmni");
        boolean isLan = n.startsWith("wlan") || n.startsWith("ap") || n.startsWith("swlan") || n.startsWith("eth") || n.startsWith("softap");
        Enumeration<InetAddress> as = ni.getInetAddresses();
        while (as.hasMoreElements()) {
          InetAddress a = as.nextElement();
          if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
            String h = a.getHostAddress();
            boolean priv = a.isSiteLocalAddress();
            if (priv && isLan) { if (preferred.length() == 0) preferred = h; }
            else if (priv && !isCell) { if (fallback.length() == 0) fallback = h; }
          }
        }
      }
    } catch (Exception e) {}
    return preferred.length() > 0 ? preferred : fallback;
  }
  String info() { return info(true); }
  /**
   * withCode is false for UDP and /info replies, so network requesters never receive the pairing
   * code; only info() includes it.
   */
  private String info(boolean withCode) {
    try {
      JSONObject o = new JSONObject();
      o.put("id", id()); o.put("ip", ip()); o.put("owners", tokens().length());
      boolean op = pairingOpen(); o.put("pairing", op); if (op && withCode) o.put("code", code());
      JSONObject c = cfgObj(); o.put("name", "شاشة ميقات"); o.put("mosque", c.optString("name", "")); o.put("v", "1.8");
      return o.toString();
    } catch (Exception e) { return "{}"; }
  }
  JSONObject cfgObj() { try { return new JSONObject(p().getString("cfg", "{}")); } catch (Exception e) { return new JSONObject(); } }

  /**
   * Repeated calls do nothing while running. The lock is not reference-counted, so the single
   * release in stop() frees it; failure to get it is ignored.
   */
  synchronized void start() {
    if (run) return; run = true;
    try { WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE); ml = wm.createMulticastLock("miqat"); ml.setReferenceCounted(false); ml.acquire(); } catch (Exception e) {}
    new Thread(new Runnable() { public void run() { httpLoop(); } }).start();
    new Thread(new Runnable() { public void run() { udpLoop(); } }).start();
  }
  /**
   * After run is cleared, closing the sockets makes the pending receive/accept throw, and each
   * loop then sees run false and exits.
   */
  synchronized void stop() {
    run = false;
    try { if (ss != null) ss.close(); } catch (Exception e) {}
    try { if (ds != null) ds.close(); } catch (Exception e) {}
    try { if (ml != null) ml.release(); } catch (Exception e) {}
  }

  void udpLoop() {
    DatagramSocket d = null;
    try {
      // Built unbound so SO_REUSEADDR can be set before binding. The local d makes finally close
      // this socket even if ds is later replaced by another start().
      d = ds = new DatagramSocket(null); ds.setReuseAddress(true); ds.bind(new InetSocketAddress(UDP));
      byte[] buf = new byte[512];
      // Errors on a single datagram are swallowed so the loop keeps serving.
      while (run) try {
        DatagramPacket p = new DatagramPacket(buf, buf.length); ds.receive(p);
        String msg = new String(p.getData(), 0, p.getLength(), "UTF-8");
        if (msg.startsWith("MIQAT_FIND")) {
          byte[] out = ("MIQAT_HERE " + info(false)).getBytes("UTF-8");
          // Replies to the sender's own address and port, where find() is waiting on its socket.
          ds.send(new DatagramPacket(out, out.length, p.getAddress(), p.getPort()));
        }
      } catch (Exception e) {}
    } catch (Exception e) {} finally { if (d != null) d.close(); }
  }

  void httpLoop() {
    ServerSocket l = null;
    try {
      l = ss = new ServerSocket(HTTP);
      while (run) {
        // Each connection gets its own thread; accept() throws once stop() closes ss, ending the
        // loop.
        final Socket s = ss.accept();
        new Thread(new Runnable() { public void run() { handle(s); } }).start();
      }
    } catch (Exception e) {} finally { try { if (l != null) l.close(); } catch (Exception e) {} }
  }

  /**
   * Tokens shorter than 8 chars are rejected before the lookup; issued tokens are 32 chars.
   */
  boolean auth(String t) { if (t == null || t.length() < 8) return false; JSONArray a = tokens(); for (int i = 0; i < a.length(); i++) if (t.equals(a.optJSONObject(i).optString("t"))) return true; return false; }
  /**
   * Returns the owner flag of the first matching entry, false for null or unknown tokens.
   */
  boolean isOwner(String t) { JSONArray a = tokens(); for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (t != null && t.equals(o.optString("t"))) return o.optBoolean("owner"); } return false; }

  void handle(Socket s) {
    try {
      s.setSoTimeout(8000);
      InputStream in = s.getInputStream();
      // اقرأ رؤوس الطلب
      ByteArrayOutputStream hb = new ByteArrayOutputStream();
      // crlf counts consecutive CR/LF bytes; four in a row is the "\r\n\r\n" that ends the
      // headers. Reading also stops past 16000 bytes.
      int b, crlf = 0;
      while ((b = in.read()) >= 0) {
        hb.write(b);
        if (b == '\r' || b == '\n') { crlf++; } else crlf = 0;
        if (crlf >= 4) break;
        if (hb.size() > 16000) break;
      }
      String head = hb.toString("UTF-8");
      String[] lines = head.split("\r\n");
      // An empty request line closes the connection with no reply.
      if (lines.length == 0 || lines[0].length() == 0) { s.close(); return; }
      String[] req = lines[0].split(" ");
      String method = req[0], path = req.length > 1 ? req[1] : "/";
      int len = 0; String token = null;
      for (int i = 1; i < lines.length; i++) {
        String l = lines[i]; int c = l.indexOf(':'); if (c < 0) continue;
        String k = l.substring(0, c).trim().toLowerCase(), v = l.substring(c + 1).trim();
        // The body is capped at 400000 bytes; a non-numeric value throws and the catch just closes
        // the socket.
        if (k.equals("content-length")) len = Math.min(Integer.parseInt(v), 400000);
        else if (k.equals("x-token")) token = v;
      }
      byte[] body = new byte[len];
      // Reads until len bytes or end of stream; a short body is decoded as far as it arrived.
      int got = 0; while (got < len) { int r = in.read(body, got, len - got); if (r < 0) break; got += r; }
      String bs = new String(body, 0, got, "UTF-8");
      // An empty body becomes {}; invalid JSON throws and the connection closes with no response.
      JSONObject j = bs.trim().length() > 0 ? new JSONObject(bs) : new JSONObject();
      // Every routed result, errors included, goes out as 200, so clients must check "ok" and
      // "err".
      String resp = route(method, path, j, token).toString();
      byte[] out = resp.getBytes("UTF-8");
      OutputStream os = s.getOutputStream();
      String h = "HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n";
      os.write(h.getBytes("UTF-8")); os.write(out); os.flush();
      s.close();
    } catch (Exception e) { try { s.close(); } catch (Exception x) {} }
  }

  synchronized JSONObject route(String m, String path, JSONObject j, String token) throws Exception {
    JSONObject r = new JSONObject(); r.put("ok", false);
    // Answers any method and needs no token.
    if (path.equals("/info")) { r = new JSONObject(info(false)); r.put("ok", true); return r; }
    if (path.equals("/pair") && m.equals("POST")) {
      if (!pairingOpen()) { r.put("err", "closed"); return r; }
      // pairWait holds off all attempts for the minute after a lockout.
      if (p().getLong("pairWait", 0) > System.currentTimeMillis()) { r.put("err", "wait"); return r; }
      // كل خمس محاولات خاطئة: رمز جديد ودقيقة انتظار
      if (!code().equals(j.optString("code"))) { if (++fails % 5 == 0) { p().edit().remove("code").putLong("pairWait", System.currentTimeMillis() + 60000).apply(); changed(); } r.put("err", "code"); return r; }
      JSONArray a = tokens();
      // At most three devices can be paired.
      if (a.length() >= 3) { r.put("err", "full"); return r; }
      String tok = hex(16); boolean owner = a.length() == 0;
      JSONObject o = new JSONObject(); o.put("t", tok); o.put("owner", owner); o.put("phone", j.optString("phone", "")); o.put("at", System.currentTimeMillis());
      a.put(o);
      // Closing the invite window and removing the code makes each code usable for one pairing
      // only.
      p().edit().putString("tokens", a.toString()).putLong("inviteUntil", 0).remove("code").apply();
      r.put("ok", true); r.put("token", tok); r.put("owner", owner); r.put("id", id()); r.put("name", "شاشة ميقات"); r.put("mosque", cfgObj().optString("name", "")); changed(); return r;
    }
    // Every path below requires a token that is already paired.
    if (!auth(token)) { r.put("err", "auth"); return r; }
    if (path.equals("/cfg") && m.equals("GET")) { r.put("ok", true); r.put("cfg", cfgObj()); return r; }
    // Any non-GET to /cfg replaces the whole config with the body's "cfg" object, or with {} when
    // it is missing.
    if (path.equals("/cfg")) { p().edit().putString("cfg", j.optJSONObject("cfg") != null ? j.getJSONObject("cfg").toString() : "{}").apply(); r.put("ok", true); changed(); return r; }
    if (path.equals("/time")) {
      long clock = j.optLong("now", 0);
      // Stores the difference between the sender's clock and this device's; values at or below the
      // threshold are ignored, yet the reply is still ok.
      if (clock > 1700000000000L) p().edit().putLong("toff", clock - System.currentTimeMillis()).putLong("tset", System.currentTimeMillis()).apply();
      r.put("ok", true); changed(); return r;
    }
    if (path.equals("/cmd")) {
      JSONArray a; try { a = new JSONArray(p().getString("cmds", "[]")); } catch (Exception e) { a = new JSONArray(); }
      // now is device time corrected by the stored offset, so ts and until share the sender's
      // clock.
      long now = System.currentTimeMillis() + p().getLong("toff", 0); JSONArray keep = new JSONArray();
      // {"c":"clear"} leaves keep empty and wipes all commands; otherwise expired ones are pruned
      // and the request body itself is stored as a new command.
      if (!"clear".equals(j.optString("c"))) {
        for (int i = 0; i < a.length(); i++) { JSONObject o = a.getJSONObject(i); if (live(o, now)) keep.put(o); }
        j.put("ts", now);
        int dur = j.optInt("dur", 0);
        // dur is in minutes, e.g. dur 30 gives until = now + 1800000; zero or negative leaves
        // until 0, so live() falls back to the 14-hour rule.
        j.put("until", dur > 0 ? now + dur * 60000L : 0);
        j.put("id", hex(4)); keep.put(j);
      }
      p().edit().putString("cmds", keep.toString()).apply();
      r.put("ok", true); changed(); return r;
    }
    if (path.equals("/invite")) {
      // Only an owner token can open an invite.
      if (!isOwner(token)) { r.put("err", "owner"); return r; }
      // Opens a 180000 ms (three-minute) window and discards the old code.
      p().edit().remove("code").putLong("inviteUntil", System.currentTimeMillis() + 180000).apply();
      // Creates and persists the new code at once so info() can show it.
      code(); r.put("ok", true); changed(); return r;
    }
    if (path.equals("/unpair")) {
      JSONArray a = tokens(), keep = new JSONArray();
      // Drops every entry holding the caller's token.
      for (int i = 0; i < a.length(); i++) if (!token.equals(a.getJSONObject(i).optString("t"))) keep.put(a.get(i));
      // When an owner leaves and others remain, the first remaining entry becomes owner.
      if (keep.length() > 0 && isOwner(token)) keep.getJSONObject(0).put("owner", true);
      p().edit().putString("tokens", keep.toString()).apply();
      r.put("ok", true); changed(); return r;
    }
    r.put("err", "path"); return r;
  }

  /** A command stands until its "until", or 14 hours from "ts" when it has none. */
  static boolean live(JSONObject o, long now) { long u = o.optLong("until", 0); return (u == 0 && now - o.optLong("ts") < 14 * 3600000L) || u > now; }

  /**
   * Writes the same preference as POST /cfg but without a server instance, so changed() is not
   * called.
   */
  static void setCfg(Context c, String s) { c.getSharedPreferences("screen", Context.MODE_PRIVATE).edit().putString("cfg", s).apply(); }
  /**
   * Like /invite but creates no code; the next code() call generates one.
   */
  static void invite(Context c) { c.getSharedPreferences("screen", Context.MODE_PRIVATE).edit().remove("code").putLong("inviteUntil", System.currentTimeMillis() + 180000).apply(); }
  void changed() { if (onChange != null) onChange.run(); }

  static JSONArray find(Context c) {
    JSONArray out = new JSONArray();
    WifiManager.MulticastLock ml = null;
    try { WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE); ml = wm.createMulticastLock("miqatf"); ml.acquire(); } catch (Exception e) {}
    DatagramSocket s = null;
    try {
      // The 400 ms receive timeout bounds each loop pass, so probes repeat about every 1.2 s when
      // no replies come.
      s = new DatagramSocket(); s.setBroadcast(true); s.setSoTimeout(400);
      byte[] msg = "MIQAT_FIND".getBytes("UTF-8"); HashSet<String> seen = new HashSet<String>();
      // عناوين البث لكل الواجهات النشطة
      ArrayList<InetAddress> bcasts = new ArrayList<InetAddress>();
      bcasts.add(InetAddress.getByName("255.255.255.255"));
      Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
      while (ifs.hasMoreElements()) {
        NetworkInterface ni = ifs.nextElement();
        if (!ni.isUp() || ni.isLoopback()) continue;
        for (InterfaceAddress ia : ni.getInterfaceAddresses()) if (ia.getBroadcast() != null) bcasts.add(ia.getBroadcast());
      }
      long until = System.currentTimeMillis() + 2500; int tries = 0;
      while (System.currentTimeMillis() < until) {
        // أرسل للجميع كل ثالث محاولة
        if ((tries++) % 3 == 0) for (InetAddress ba : bcasts) { try { s.send(new DatagramPacket(msg, msg.length, ba, UDP)); } catch (Exception e) {} }
        try {
          byte[] buf = new byte[1024]; DatagramPacket p = new DatagramPacket(buf, buf.length); s.receive(p);
          String m = new String(p.getData(), 0, p.getLength(), "UTF-8");
          if (!m.startsWith("MIQAT_HERE ")) continue;
          // 11 is the length of "MIQAT_HERE "; ip is replaced by the packet's source, which the
          // client can actually reach.
          JSONObject o = new JSONObject(m.substring(11)); o.put("ip", p.getAddress().getHostAddress());
          if (seen.add(o.optString("id"))) out.put(o);
        } catch (Exception e) {}
      }
    } catch (Exception e) {} finally { try { if (s != null) s.close(); } catch (Exception e) {} try { if (ml != null) ml.release(); } catch (Exception e) {} }
    return out;
  }

  /**
   * Accepts only a 7–15 char digits-and-dots ip and a path of "/" plus lowercase letters. Any
   * failure, including the exception getInputStream raises on HTTP error codes, returns
   * {"ok":false,"err":"net"} in the same shape as server errors.
   */
  static String req(String ip, String method, String path, String body, String token) {
    HttpURLConnection c = null;
    try {
      if (!ip.matches("[0-9.]{7,15}") || !path.matches("/[a-z]+")) throw new Exception("bad");
      URL u = new URL("http://" + ip + ":" + HTTP + path);
      c = (HttpURLConnection) u.openConnection();
      c.setConnectTimeout(4000); c.setReadTimeout(6000); c.setRequestMethod(method);
      if (token != null && token.length() > 0) c.setRequestProperty("X-Token", token);
      // A body is sent only when non-empty, with its byte length fixed up front.
      if (body != null && body.length() > 0) { c.setDoOutput(true); byte[] b = body.getBytes("UTF-8"); c.setRequestProperty("Content-Type", "application/json"); c.setFixedLengthStreamingMode(b.length); c.getOutputStream().write(b); }
      InputStream in = c.getInputStream(); ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192]; int n;
      while ((n = in.read(chunk)) > 0) bo.write(chunk, 0, n);
      in.close();
      return bo.toString("UTF-8");
    } catch (Exception e) { return "{\"ok\":false,\"err\":\"net\"}"; } finally { if (c != null) c.disconnect(); }
  }
}
