/*
 * Stand-in servers for the app's network endpoints, started on this machine. One https server on
 * 127.0.0.1:443 answers for every host name (stubs/hosts points them here through
 * -Djdk.net.hosts.file) with a certificate made at start that the JVM is told to trust:
 * - api.example: the key endpoint, minting a fresh client secret per call;
 * - api.openai.com: the realtime calls endpoint, handed to Model (a stand-in for the voice model);
 * - search.example, html.duckduckgo.com, en.wikipedia.org, wttr.in: search and weather, each
 *   answering from stubs/standin/data.tsv by the query.
 * off(host) makes a host answer 503, so the app's fallbacks and failure paths can be run.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

public class Servers {
  public static final String MODEL = "gpt-realtime";
  static final Set<String> secrets = ConcurrentHashMap.newKeySet();
  static final Set<String> off = ConcurrentHashMap.newKeySet();
  /** The voice model of the latest call, to which the start hands what the user says. */
  public static volatile Model model;
  private static HttpsServer server;

  public static void off(String host, boolean isOff) { if (isOff) off.add(host); else off.remove(host); }

  /** Starts once; must run before the app builds its first https client. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    HeldCertificate cert = new HeldCertificate.Builder().rsa2048().commonName("localhost")
        .addSubjectAlternativeName("api.example").addSubjectAlternativeName("api.openai.com")
        .addSubjectAlternativeName("search.example").addSubjectAlternativeName("html.duckduckgo.com")
        .addSubjectAlternativeName("en.wikipedia.org").addSubjectAlternativeName("wttr.in").build();
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("standin", cert.certificate());
    File f = File.createTempFile("standin", ".p12");
    f.deleteOnExit();
    try (FileOutputStream out = new FileOutputStream(f)) { trust.store(out, "standin".toCharArray()); }
    System.setProperty("javax.net.ssl.trustStore", f.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "standin");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
    javax.net.ssl.SSLContext tls = new HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext();
    // Sets up the JDK's TLS classes now: under Robolectric, once Conscrypt leads the security
    // providers, their first setup on a server thread fails.
    tls.createSSLEngine();
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", Servers::serve);
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    server.start();
  }

  private static void serve(HttpExchange x) {
    try {
      String host = x.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
      String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
      String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (off.contains(host)) { reply(x, 503, "text/plain", host + " is off"); return; }
      switch (host + path) {
        case "api.example/book/api/realtime/public-key": {
          String secret = "ek_" + UUID.randomUUID();
          secrets.add(secret);
          reply(x, 200, "application/json", new JSONObject().put("client_secret", secret).put("model", MODEL).toString());
          return;
        }
        case "api.openai.com/v1/realtime/calls": {
          String auth = x.getRequestHeaders().getFirst("Authorization");
          if (auth == null || !secrets.contains(auth.replace("Bearer ", ""))) { reply(x, 401, "text/plain", "bad secret"); return; }
          if (!("model=" + MODEL).equals(query)) { reply(x, 400, "text/plain", "unknown model"); return; }
          Model m = new Model();
          reply(x, 201, "application/sdp", m.answer(body));
          model = m;
          return;
        }
        case "search.example/assistant/api/websearch": {
          List<String[]> hits = find(new JSONObject(body).optString("query"), "article");
          StringBuilder text = new StringBuilder();
          for (String[] h : hits) text.append(h[1]).append(": ").append(h[2]).append(' ');
          reply(x, 200, "application/json", new JSONObject().put("ok", !hits.isEmpty()).put("text", text.toString().trim()).toString());
          return;
        }
        case "html.duckduckgo.com/html/": {
          StringBuilder html = new StringBuilder("<html><body>");
          for (String[] h : find(param(body, "q"), "article"))
            html.append("<div class=\"result\"><a class=\"result__a\" href=\"https://en.wikipedia.org/wiki/")
                .append(h[1].replace(' ', '_')).append("\">").append(h[1]).append("</a>")
                .append("<a class=\"result__snippet\" href=\"#\">").append(h[2]).append("</a></div>");
          reply(x, 200, "text/html", html.append("</body></html>").toString());
          return;
        }
        case "en.wikipedia.org/w/rest.php/v1/search/page": {
          JSONArray pages = new JSONArray();
          for (String[] h : find(param(query, "q"), "article"))
            pages.put(new JSONObject().put("key", h[1].replace(' ', '_')).put("title", h[1]));
          reply(x, 200, "application/json", new JSONObject().put("pages", pages).toString());
          return;
        }
      }
      if (host.equals("en.wikipedia.org") && path.startsWith("/api/rest_v1/page/summary/")) {
        String title = path.substring("/api/rest_v1/page/summary/".length()).replace('_', ' ');
        for (String[] r : rows("article"))
          if (r[1].equals(title)) { reply(x, 200, "application/json", new JSONObject().put("title", r[1]).put("extract", r[2]).toString()); return; }
      } else if (host.equals("wttr.in") && "format=j1".equals(query)) {
        String city = path.substring(1);
        for (String[] r : rows("place"))
          if (r[1].equalsIgnoreCase(city)) {
            JSONObject cur = new JSONObject().put("temp_C", r[2]).put("FeelsLikeC", r[3]).put("humidity", r[4])
                .put("weatherDesc", new JSONArray().put(new JSONObject().put("value", r[5])));
            JSONObject day = new JSONObject().put("mintempC", r[6]).put("maxtempC", r[7]);
            reply(x, 200, "application/json", new JSONObject().put("current_condition", new JSONArray().put(cur))
                .put("weather", new JSONArray().put(day)).toString());
            return;
          }
      }
      reply(x, 404, "text/plain", "Not found: " + host + path);
    } catch (Exception e) {
      try { reply(x, 500, "text/plain", String.valueOf(e)); } catch (Exception ignored) {}
    }
  }

  private static void reply(HttpExchange x, int code, String type, String body) throws Exception {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, b.length);
    x.getResponseBody().write(b);
    x.close();
  }

  private static String param(String form, String name) {
    if (form != null) for (String kv : form.split("&"))
      if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), StandardCharsets.UTF_8);
    return "";
  }

  static List<String[]> rows(String kind) throws Exception {
    List<String[]> out = new ArrayList<>();
    for (String line : Files.readAllLines(Path.of("stubs/standin/data.tsv")))
      if (line.startsWith(kind + "\t")) out.add(line.split("\t"));
    return out;
  }

  /** Rows whose title or text holds a word of four letters or more from the query. */
  static List<String[]> find(String query, String kind) throws Exception {
    List<String[]> out = new ArrayList<>();
    for (String[] r : rows(kind)) {
      String hay = (r[1] + " " + r[2]).toLowerCase(Locale.ROOT);
      for (String w : query.toLowerCase(Locale.ROOT).split("\\W+"))
        if (w.length() >= 4 && hay.contains(w)) { out.add(r); break; }
    }
    return out;
  }
}
