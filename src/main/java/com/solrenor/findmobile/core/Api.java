/*
 * Sends JSON requests to the server under origin plus "/_/fm/". Every connection comes from open,
 * which sets timeouts, headers and, when an id was given, the bearer credential. call writes the
 * body, reads either the normal or the error stream, and returns a parsed object only for a 2xx
 * reply; everything else becomes a Failure. stream hands back an unread connection for the
 * long-held route, and bridgeCode folds server codes into a smaller set.
 */
package com.solrenor.findmobile.core;

import org.json.JSONObject;

/**
 * Cliente HTTP do servidor. Toda chamada leva as credenciais do token;
 * erros viram Failure(code).
 */
public final class Api {
  public static final String AGENT = "FindMobile (Android)";

  /** Folga para a rota de leitura prolongada, que segura a conexão aberta. */
  private static final int STREAM_READ_MS = 80_000;

  /** Falha com código de erro e status HTTP. */
  public static final class Failure extends Exception {
    /**
     * Taken from the server's "error" field or a local fallback such as "offline", "unauthorized"
     * or "server".
     */
    public final String code;
    /**
     * 0 when the failure was raised without an HTTP reply being read.
     */
    public final int status;

    public Failure(String code,int status) {
      super(code);
      this.code = code;
      this.status = status;
    }
  }

  private final String base;
  private final String auth;

  public Api(String origin,String id,String secret) {
    String url = origin == null ? "" : origin.trim();
    while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
    this.base = url + "/_/fm/";
    // With no id, requests go out without an Authorization header.
    this.auth = id == null || id.isEmpty() ? null : "Bearer " + id + "." + secret;
  }

  public JSONObject get(String rota) throws Failure {
    return call("GET", rota, null);
  }

  public JSONObject post(String rota,JSONObject corpo) throws Failure {
    return call("POST", rota, corpo == null ? new JSONObject() : corpo);
  }

  private JSONObject call(String method,String rota,JSONObject corpo) throws Failure {
    java.net.HttpURLConnection con = null;
    try {
      con = open(rota, 20_000);
      con.setRequestMethod(method);
      if (corpo != null) {
        byte[] bytes = Crypto.utf8(corpo.toString());
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        // A fixed length sends the body with a Content-Length header instead of chunked encoding.
        con.setFixedLengthStreamingMode(bytes.length);
        try (java.io.OutputStream os = con.getOutputStream()) { os.write(bytes); }
      }
      int status = con.getResponseCode();
      // Statuses of 400 and above carry their body on the error stream, which may be null; read
      // turns null into "".
      String body = read(status < 400 ? con.getInputStream() : con.getErrorStream());
      JSONObject json = J.parse(body);
      if (status >= 200 && status < 300 && json != null) return json;
      // Failure is a checked Exception, so the throw below is not caught by the
      // IOException/RuntimeException clause. For example, a 401 with no JSON gives
      // Failure("unauthorized", 401), a 404 with {"error":"not_found"} gives Failure("not_found",
      // 404), and a 200 with an unparseable body gives "server".
      String code = json == null ? "" : json.optString("error", "");
      if (code.isEmpty()) code = status == 401 ? "unauthorized" : "server";
      throw new Failure(code, status);
    } catch (java.io.IOException | RuntimeException e) {
      throw new Failure("offline", 0);
    } finally {
      if (con != null) con.disconnect();
    }
  }

  /** Conexão aberta da rota de leitura prolongada; o chamador lê. */
  public java.net.HttpURLConnection stream(long after) throws java.io.IOException {
    // Unlike call, I/O errors here propagate as IOException, and the caller must read from the
    // connection and disconnect it.
    java.net.HttpURLConnection con = open("stream?after=" + after, STREAM_READ_MS);
    con.setRequestMethod("GET");
    return con;
  }

  private java.net.HttpURLConnection open(String rota,int readMs) throws java.io.IOException {
    java.net.HttpURLConnection con
      = (java.net.HttpURLConnection) new java.net.URL(base + rota).openConnection();
    con.setConnectTimeout(12_000);
    con.setReadTimeout(readMs);
    con.setUseCaches(false);
    con.setRequestProperty("Accept", "application/json");
    con.setRequestProperty("User-Agent", AGENT);
    if (auth != null) con.setRequestProperty("Authorization", auth);
    return con;
  }

  private static String read(java.io.InputStream in) throws java.io.IOException {
    if (in == null) return "";
    try (java.io.InputStream is = in) {
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      // Reading stops once about 4,000,000 bytes are collected; the last chunk can push the total
      // up to 8,191 bytes past that.
      for (int n; (n = is.read(buf)) > 0 && out.size() < 4_000_000; ) out.write(buf, 0, n);
      return Crypto.utf8(out.toByteArray());
    }
  }

  /** Tradução `code` -> códigos canônicos de ponte (offline invalid gone
      permission forbidden full busy server unsupported). */
  public static String bridgeCode(String code) {
    // Null becomes "" and, like any unknown code, maps to "server".
    switch (code == null ? "" : code) {
      case "offline": return "offline";
      case "bad_request":
      case "invalid":
      case "too_large":
      case "exists": return "invalid";
      case "not_found":
      case "gone": return "gone";
      case "forbidden":
      case "unauthorized": return "forbidden";
      case "full": return "full";
      case "rate_limited": return "busy";
      case "permission": return "permission";
      case "unsupported": return "unsupported";
      default: return "server";
    }
  }
}
