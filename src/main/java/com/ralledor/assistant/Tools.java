/*
 * Exposes a set of function-calling tools to a realtime agent and executes them on the device.
 * schema() builds the JSON function declarations the model sees. run() sends a tool name and its
 * parsed arguments to an intent launch, a contacts lookup, an HTTP fetch or an accessibility
 * action, and always answers with one text line. Device actions go through launch(), which turns
 * any start failure into false. Screen actions go through NovaAccess.self and return guidance text
 * when it is null. Web helpers share one OkHttpClient, and weather() falls back to search() when
 * its own fetch or parse fails.
 */
package com.ralledor.assistant;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Html;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** The tool (function-calling) execution for the realtime agent: web search, weather, device control. */
public class Tools {
    /**
     * Built from Realtime.http with newBuilder, so it shares that client's connection pool and
     * dispatcher but has its own limits: 15 s per read and 20 s for the whole call. search()
     * builds a slower client from this one.
     */
    static final OkHttpClient web = Realtime.http.newBuilder()
        .readTimeout(15, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).build();
    /**
     * Browser-like User-Agent sent by get() and by the DuckDuckGo form post.
     */
    private static final String UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/130 Mobile Safari/537.36";
    /**
     * Used for starting activities, the package manager, the contacts provider, permission checks
     * and system services.
     */
    private final Context ctx;
    /**
     * Last flashlight state that this class set. It is static, so it outlives any single Tools
     * instance. It is never read back from the camera, so a change made elsewhere is not seen
     * here.
     */
    private static boolean torch;

    Tools(Context c) { ctx = c; }

    /**
     * Each params row is {name, type, description} and becomes one property, and required names
     * the keys the model must supply. For example, fn("x","d",{{"q","string","s"}},"q") gives a
     * function named x whose parameters object holds property q of type string and required ["q"].
     * A row shorter than three elements throws, and p[0] must be a String.
     */
    static JSONObject fn(String name, String desc, Object[][] params, String... required) throws Exception {
        JSONObject props = new JSONObject();
        for (Object[] p : params) props.put((String) p[0], new JSONObject().put("type", p[1]).put("description", p[2]));
        JSONArray req = new JSONArray();
        for (String r : required) req.put(r);
        return new JSONObject().put("type", "function").put("name", name).put("description", desc)
            .put("parameters", new JSONObject().put("type", "object").put("properties", props).put("required", req));
    }

    /**
     * Names declared here must match the case labels in run() and screenTool(); any other name
     * gets "unknown tool".
     */
    static JSONArray schema() {
        JSONArray a = new JSONArray();
        try {
            a.put(fn("web_search",
                "Search the internet for current or factual information (news, prices, weather, sports, people, places, how-to). Returns result snippets.",
                new Object[][]{{"query", "string", "the search query in English"}}, "query"));
            a.put(fn("weather", "Get the current weather and today's forecast for a city.",
                new Object[][]{{"city", "string", "city name, e.g. Lahore"}}, "city"));
            a.put(fn("open_app", "Open an installed app by its name.",
                new Object[][]{{"name", "string", "app name, e.g. WhatsApp, YouTube, Camera"}}, "name"));
            a.put(fn("call_contact", "Phone call a saved contact by name, or a phone number.",
                new Object[][]{{"who", "string", "contact name or phone number"}}, "who"));
            a.put(fn("send_whatsapp", "Open WhatsApp with a message ready to send to a contact or number.",
                new Object[][]{{"who", "string", "contact name or number"}, {"message", "string", "the message text"}}, "who", "message"));
            a.put(fn("set_alarm", "Set an alarm.", new Object[][]{
                {"hour", "integer", "0-23"}, {"minute", "integer", "0-59"}, {"label", "string", "optional label"}}, "hour", "minute"));
            a.put(fn("set_timer", "Start a countdown timer.",
                new Object[][]{{"seconds", "integer", "length in seconds"}, {"label", "string", "optional label"}}, "seconds"));
            a.put(fn("open_url", "Open a website in the browser.",
                new Object[][]{{"url", "string", "full URL"}}, "url"));
            a.put(fn("navigate", "Start Google Maps directions to a place.",
                new Object[][]{{"place", "string", "destination"}}, "place"));
            a.put(fn("flashlight", "Turn the flashlight on or off.",
                new Object[][]{{"on", "boolean", "true to turn on"}}, "on"));
            // ---- Operate any app: read the screen, then click / type / scroll ----
            a.put(fn("read_screen",
                "See what is on the phone screen right now (any app). Returns numbered interactive elements. " +
                "Use it to operate apps step by step: open_app, then read_screen, then tap / type_text / scroll, " +
                "then read_screen again to check, until the task is done.", new Object[][]{}));
            // Neither index nor text is required, so both may be absent; screenTool then passes 0
            // and an empty string.
            a.put(fn("tap",
                "Tap an element on screen, by its number from the latest read_screen, or by its visible text.",
                new Object[][]{{"index", "integer", "element number from read_screen"}, {"text", "string", "visible text or label to tap (if no index)"}}));
            a.put(fn("type_text",
                "Type text into a text field (by number from read_screen, or the focused field).",
                new Object[][]{{"index", "integer", "text field number (optional)"}, {"text", "string", "text to type"},
                    {"submit", "boolean", "press enter/search after typing"}}, "text"));
            a.put(fn("scroll", "Scroll the current screen.",
                new Object[][]{{"direction", "string", "down, up, left or right"}}, "direction"));
            a.put(fn("go_back", "Press the phone Back button.", new Object[][]{}));
            a.put(fn("go_home", "Go to the home screen.", new Object[][]{}));
            a.put(fn("end_conversation", "End the conversation when the user says goodbye or is done.",
                new Object[][]{}));
        } catch (Exception ignored) {}
        return a;
    }

    /** Run one tool; the returned string is fed back to the LLM as the function output. */
    String run(String name, JSONObject args) throws Exception {
        // Arguments are read with opt getters, so a missing key becomes "" or 0 instead of
        // throwing. For example, a set_alarm call with no minute sets the alarm for minute 0.
        switch (name) {
            case "web_search": return search(args.optString("query"));
            case "weather": return weather(args.optString("city"));
            case "open_app": return openApp(args.optString("name"));
            case "call_contact": return call(args.optString("who"));
            case "send_whatsapp": return whatsapp(args.optString("who"), args.optString("message"));
            case "set_alarm": {
                // EXTRA_SKIP_UI asks the clock app to set the alarm without showing its own
                // screen.
                Intent i = new Intent(AlarmClock.ACTION_SET_ALARM)
                    .putExtra(AlarmClock.EXTRA_HOUR, args.optInt("hour"))
                    .putExtra(AlarmClock.EXTRA_MINUTES, args.optInt("minute"))
                    .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
                if (args.has("label")) i.putExtra(AlarmClock.EXTRA_MESSAGE, args.optString("label"));
                // Two-digit formatting turns hour 7, minute 5 into "Alarm set for 07:05";
                // Locale.US keeps the digits ASCII.
                return launch(i) ? "Alarm set for " + String.format(Locale.US, "%02d:%02d",
                    args.optInt("hour"), args.optInt("minute")) : "No clock app found";
            }
            case "set_timer": {
                // EXTRA_LENGTH is in seconds; a missing seconds argument starts a 0-second timer
                // request.
                Intent i = new Intent(AlarmClock.ACTION_SET_TIMER)
                    .putExtra(AlarmClock.EXTRA_LENGTH, args.optInt("seconds"))
                    .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
                if (args.has("label")) i.putExtra(AlarmClock.EXTRA_MESSAGE, args.optString("label"));
                return launch(i) ? "Timer started" : "No clock app found";
            }
            case "open_url": {
                String url = args.optString("url");
                if (!url.startsWith("http")) url = "https://" + url;
                return launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url))) ? "Opened" : "Could not open";
            }
            case "navigate": {
                String place = Uri.encode(args.optString("place"));
                // The || short-circuits, so the geo query is tried only when launching the
                // navigation URI fails. Its 0,0 coordinates with q= make it a search for the place
                // rather than a fixed point.
                boolean ok = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + place)))
                    || launch(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + place)));
                return ok ? "Directions started" : "No maps app";
            }
            case "flashlight": {
                CameraManager cm = ctx.getSystemService(CameraManager.class);
                // The default is the negation of the stored state, so a call without "on" toggles
                // the torch.
                torch = args.optBoolean("on", !torch);
                // Always uses the first camera id. Exceptions from the camera service are not
                // caught here and propagate out of run().
                cm.setTorchMode(cm.getCameraIdList()[0], torch);
                return torch ? "Flashlight on" : "Flashlight off";
            }
            case "read_screen": case "tap": case "type_text": case "scroll": case "go_back": case "go_home":
                return screenTool(name, args);
        }
        // Reached for any name no case matches, including misspelled tool names from the model.
        return "unknown tool";
    }

    /** Accessibility-powered screen operation. All actions return one result line; the model must call
     *  read_screen to actually see the screen after navigating. */
    private String screenTool(String name, JSONObject a) throws Exception {
        // A null instance means the accessibility service is not running. The settings screen is
        // opened and the reply tells the model to guide the user to enable it.
        NovaAccess s = NovaAccess.self;
        if (s == null) {
            launch(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            return "Screen control is OFF. Tell the user: open Accessibility settings (now opened), " +
                "tap Nova, and turn it on once. Then try again.";
        }
        String result;
        switch (name) {
            // read_screen returns at once, skipping both the pause and the suffix that the other
            // actions get.
            case "read_screen": return s.screen();
            case "tap": result = s.tap(a.optInt("index", 0), a.optString("text", "")); break;
            case "type_text": result = s.type(a.optInt("index", 0), a.optString("text"), a.optBoolean("submit", false)); break;
            case "scroll": result = s.scroll(a.optString("direction", "down")); break;
            case "go_back": result = s.global(AccessibilityService.GLOBAL_ACTION_BACK, "Went back"); break;
            default: result = s.global(AccessibilityService.GLOBAL_ACTION_HOME, "Went home"); break;
        }
        // Sleeping blocks the calling thread for 900 ms. Like the OkHttp execute() calls below,
        // this means run() has to be called off the main thread.
        Thread.sleep(900); // wait before returning the result
        return result + ". Call read_screen to see the result.";
    }

    /**
     * NEW_TASK is needed because ctx may not be an Activity. Catching Throwable turns a missing
     * handler or a denied start into false, which each caller maps to its own failure text.
     */
    private boolean launch(Intent i) {
        try { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i); return true; }
        catch (Throwable e) { return false; }
    }

    private String openApp(String name) {
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // The query is lowercased and trimmed once; each label is lowercased inside the loop for
        // the comparison.
        ResolveInfo best = null; int bestScore = 0; String q = name.toLowerCase(Locale.ROOT).trim();
        for (ResolveInfo r : apps) {
            String label = r.loadLabel(pm).toString().toLowerCase(Locale.ROOT);
            // Exact label scores 3, prefix scores 2, and containment either way scores 1. For
            // query "camera", the labels "camera", "camera go" and "my camera app" score 3, 2 and
            // 1. Only a strictly higher score replaces best, so the first app wins ties. An empty
            // query scores 2 against every non-empty label, which picks the first launcher entry.
            int score = label.equals(q) ? 3 : label.startsWith(q) ? 2 : (label.contains(q) || q.contains(label)) ? 1 : 0;
            if (score > bestScore) { bestScore = score; best = r; }
        }
        if (best == null) return "No app named " + name + " is installed";
        // Starts the package's default launch intent, which may differ from the matched activity;
        // a null intent reports "Could not open".
        Intent launch = pm.getLaunchIntentForPackage(best.activityInfo.packageName);
        return (launch != null && launch(launch)) ? "Opened " + best.loadLabel(pm) : "Could not open " + name;
    }

    private String number(String query) {
        // Input counts as a literal number when it has at least five digits or plus signs and no
        // Latin letters. For example, "0300-123 4567" becomes "03001234567", while "123" goes to
        // the contact search.
        if (query.replaceAll("[^0-9+]", "").length() >= 5 && !query.matches(".*[a-zA-Z].*"))
            return query.replaceAll("[^0-9+]", "");
        // Contacts are matched by display-name substring, with the query passed as a bound
        // selection argument. Only the first row is used.
        try (Cursor c = ctx.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?",
                new String[]{"%" + query + "%"}, null)) {
            // Column 1 is NUMBER, following the projection order above.
            if (c != null && c.moveToFirst()) return c.getString(1);
        } catch (SecurityException ignored) {}
        return null;
    }

    private String call(String who) {
        String number = number(who);
        if (number == null) return "No contact named " + who + " found";
        // With CALL_PHONE granted, ACTION_CALL places the call directly; otherwise ACTION_DIAL
        // opens the dialer with the number filled in. The reply says "Calling" in both cases.
        boolean ok = ctx.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
            ? launch(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)))
            : launch(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        return ok ? "Calling " + who : "Could not call";
    }

    private String whatsapp(String who, String message) {
        String number = number(who);
        if (number == null) return "No contact named " + who + " found";
        // Keeps digits only, so a leading plus is dropped. A number that starts with 0 has that 0
        // replaced by "92", so "03001234567" becomes "923001234567"; other numbers pass through
        // unchanged.
        String e164 = number.replaceAll("[^0-9]", "");
        if (e164.startsWith("0")) e164 = "92" + e164.substring(1);
        // The message goes URI-encoded into the link's text parameter; nothing is sent
        // automatically.
        Intent i = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://wa.me/" + e164 + "?text=" + Uri.encode(message)));
        return launch(i) ? "WhatsApp opened with the message; the user needs to tap send" : "WhatsApp is not installed";
    }

    // ---------- web ----------
    static String get(String url) throws Exception {
        // Accept-Language asks for English content.
        Request r = new Request.Builder().url(url).header("User-Agent", UA).header("Accept-Language", "en").build();
        try (Response resp = web.newCall(r).execute()) {
            // The body is returned whatever the HTTP status, so an error page reaches callers.
            // Their JSON parsing then throws, which sends them to their catch blocks.
            return resp.body() != null ? resp.body().string() : "";
        }
    }

    static String strip(String s) {
        // fromHtml drops tags and decodes entities. Runs of whitespace, including newlines, then
        // collapse to single spaces.
        return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("\\s+", " ").trim();
    }

    /** Web search through the search server, with a DuckDuckGo + Wikipedia fallback
     *  if the server gives no answer. */
    String search(String query) {
        // The server's answer is used only when its JSON has ok true and non-empty text. Any
        // failure, such as a null body, non-JSON or a timeout, falls through silently to the
        // fallbacks. This request uses a client with 40 s read and 45 s call limits.
        try { // 1) search server
            RequestBody body = RequestBody.create(
                new JSONObject().put("key", "YOUR_SEARCH_KEY").put("query", query).toString(),
                MediaType.get("application/json"));
            Request r = new Request.Builder().url("https://search.example/assistant/api/websearch").post(body).build();
            OkHttpClient c = web.newBuilder().readTimeout(40, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS).build();
            try (Response resp = c.newCall(r).execute()) {
                JSONObject o = new JSONObject(resp.body().string());
                String text = o.optBoolean("ok") ? o.optString("text") : "";
                if (!text.isEmpty()) return "ChatGPT web search result: " + text;
            }
        } catch (Throwable ignored) {}

        // 2) fallback: raw search snippets
        StringBuilder out = new StringBuilder();
        try { // 2a) DuckDuckGo HTML results
            Request r = new Request.Builder().url("https://html.duckduckgo.com/html/").header("User-Agent", UA)
                .post(new FormBody.Builder().add("q", query).add("kl", "wt-wt").build()).build();
            String html; try (Response resp = web.newCall(r).execute()) { html = resp.body().string(); }
            // The title and snippet matchers advance independently. The nth title is paired with
            // the nth snippet found, and once snippets run out the snippet is empty. At most six
            // lines are added.
            Matcher t = Pattern.compile("class=\"result__a\"[^>]*>(.*?)</a>", Pattern.DOTALL).matcher(html);
            Matcher s = Pattern.compile("class=\"result__snippet\"[^>]*>(.*?)</a>", Pattern.DOTALL).matcher(html);
            int n = 0;
            while (n < 6 && t.find()) {
                String title = strip(t.group(1));
                String snippet = s.find() ? strip(s.group(1)) : "";
                out.append("- ").append(title).append(": ").append(snippet).append("\n");
                n++;
            }
        } catch (Throwable ignored) {}
        try { // 2b) Wikipedia summary for the top article on the query
            // Two requests: a search limited to one page, then that page's summary looked up by
            // its key. The Wikipedia line is appended after any DuckDuckGo lines, so both can
            // appear.
            JSONArray hit = new JSONObject(get("https://en.wikipedia.org/w/rest.php/v1/search/page?limit=1&q="
                + URLEncoder.encode(query, "UTF-8"))).optJSONArray("pages");
            if (hit != null && hit.length() > 0) {
                String key = hit.getJSONObject(0).optString("key");
                JSONObject summary = new JSONObject(get("https://en.wikipedia.org/api/rest_v1/page/summary/"
                    + URLEncoder.encode(key, "UTF-8")));
                String extract = summary.optString("extract");
                if (!extract.isEmpty()) out.append("Wikipedia (").append(summary.optString("title"))
                    .append("): ").append(extract).append("\n");
            }
            } catch (Throwable ignored) {}
        // Reached only when both fallbacks added nothing.
        if (out.length() == 0) {
            return "Search failed or returned nothing. Tell the user you could not find it online right now.";
        }
        String result = out.toString();
        // Output is capped at 3500 characters, and the cut may fall in the middle of a line.
        return result.length() > 3500 ? result.substring(0, 3500) : result;
    }

    String weather(String city) {
        try {
            // Requests the j1 JSON format and reads the first current_condition entry and the
            // first weather day.
            JSONObject data = new JSONObject(get("https://wttr.in/" + Uri.encode(city) + "?format=j1"));
            JSONObject cur = data.getJSONArray("current_condition").getJSONObject(0);
            JSONObject today = data.getJSONArray("weather").getJSONObject(0);
            // Missing scalar fields print as empty strings. A missing weatherDesc array throws
            // instead, which leads to the fallback.
            return city + ": now " + cur.optString("temp_C") + "°C, feels like " + cur.optString("FeelsLikeC")
                + "°C, " + cur.getJSONArray("weatherDesc").getJSONObject(0).optString("value")
                + ", humidity " + cur.optString("humidity") + "%. Today min " + today.optString("mintempC")
                + "°C, max " + today.optString("maxtempC") + "°C.";
        } catch (Throwable e) {
            // Any failure, such as network, non-JSON or a missing array, turns into a web search.
            // The answer may then be search snippets rather than this fixed sentence.
            return search("weather today " + city);
        }
    }
}
