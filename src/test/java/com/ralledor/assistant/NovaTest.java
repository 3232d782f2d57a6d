/*
 * Robolectric tests that drive the Nova assistant through MainActivity, NovaService, Realtime and
 * Tools, against the servers in Servers, which start once before all tests. Robolectric only
 * records the services and activities the app starts, so tests take those intents from the shadow
 * application and run them by hand or assert on them. Asynchronous work is awaited with until(),
 * which keeps running the main looper. The static NovaService.ui listener and the hosts switched
 * off through Servers.off are shared by every test, so each test resets them when it finishes.
 */
package com.ralledor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class NovaTest {
  /**
   * Runs once for the class, before any test; later tests switch single hosts off and on with
   * Servers.off rather than restarting the servers.
   */
  @BeforeClass public static void servers() throws Exception { Servers.start(); }

  /** Runs the main looper until done holds or 20 s pass, and returns done's last answer. */
  static boolean until(BooleanSupplier done) throws InterruptedException {
    // Each pass runs every due main-looper task, then checks done, then sleeps 50 ms so that
    // background threads can move on. Callers that ignore the false result carry on, and their
    // later asserts fail instead.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return true;
    }
    // One last check after the deadline, so a condition met during the final sleep still counts.
    return done.getAsBoolean();
  }

  @Test public void mainScreenAsksPermissionsAndCardsOpenSettings() {
    // setup() takes the activity through create, start and resume; the idle then runs whatever
    // those steps posted.
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    MainActivity a = c.get();
    // Only the most recent request is kept, so all four permissions must be asked for in a single
    // request.
    List<String> asked = java.util.Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions);
    assertTrue(asked.containsAll(java.util.Arrays.asList(Manifest.permission.RECORD_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE)));
    // The asserts depend on MainActivity's view order: child 1 of the root is the orb, child 2 the
    // status text and child 5 the row of three setup cards.
    LinearLayout root = (LinearLayout) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("Nova is off", ((TextView) root.getChildAt(2)).getText().toString());
    LinearLayout setup = (LinearLayout) root.getChildAt(5);
    assertEquals(3, setup.getChildCount());
    // The second card opens the overlay-permission screen; getNextStartedActivity also removes
    // that intent from the queue.
    setup.getChildAt(1).performClick();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
    MainActivity.Orb orb = (MainActivity.Orb) root.getChildAt(1);
    // Robolectric plays an infinite animator once and then ends it; run it again, frames held.
    ShadowChoreographer.setPaused(true);
    // Once the activity is destroyed the animator must no longer be running, which isStarted
    // checks after frames are let through again.
    orb.a.start();
    c.pause().stop().destroy();
    ShadowChoreographer.setPaused(false);
    assertFalse(orb.a.isStarted());
  }

  @Test public void powerStartsForegroundServiceWhoseWakeWordFailsAndStopEndsIt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // getAndSet makes only the first read throw; every read after that succeeds.
    AtomicBoolean held = new AtomicBoolean(true); // the microphone fails the first read, as when another app holds it
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
        if (held.getAndSet(false)) throw new IllegalStateException("held");
        // Reports a full read of n bytes and leaves b unchanged.
        return n;
      }
    });
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Answering request code 3 with empty arrays makes the activity start NovaService; the intent
    // is taken from the shadow application and run through a ServiceController.
    a.onRequestPermissionsResult(3, new String[0], new int[0]);
    Intent start = shadowOf(app).getNextStartedService();
    ServiceController<NovaService> s = Robolectric.buildService(NovaService.class, start).create().startCommand(0, 1);
    // Notification id 7 and channel "nova" are the values that NovaService passes to its
    // foreground notification.
    assertEquals(7, shadowOf(s.get()).getLastForegroundNotificationId());
    assertEquals("nova", shadowOf(s.get()).getLastForegroundNotification().getChannelId());
    List<String> states = new CopyOnWriteArrayList<>();
    // The listener is static and is set after the service starts, so it only collects states that
    // are published later.
    NovaService.ui = new NovaService.UiListener() {
      public void onState(String st) { states.add(st); }
      public void onUserText(String t) {}
      public void onNovaText(String t, boolean d) {}
    };
    until(() -> states.contains("error:Microphone is not available"));
    // Waits up to 5 s for the service's private "loop" thread, which is read by its field name, so
    // that the wake-word error is in before the assert. Renaming the field breaks this test.
    ReflectionHelpers.<Thread>getField(s.get(), "loop").join(5000);
    assertTrue(states.contains("error:Wake word model failed to load"));
    // Both failures leave the service running, and ACTION_TALK still brings it to "listening".
    assertTrue(NovaService.running);
    s.withIntent(new Intent(NovaService.ACTION_TALK)).startCommand(0, 2);
    assertTrue(until(() -> states.contains("listening")));
    s.withIntent(new Intent(NovaService.ACTION_STOP)).startCommand(0, 2);
    // ACTION_STOP makes the service stop itself. The controller still has to be destroyed, and ui
    // is cleared so that later tests send nothing into this list.
    assertTrue(shadowOf(s.get()).isStoppedBySelf());
    s.destroy();
    NovaService.ui = null;
  }

  @Test public void talkNowOpensOverlayOrCardAndSilenceEndsIt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    // Start.tap clicks the nearest clickable ancestor of a TextView whose text starts with "Talk
    // now".
    assertTrue(new Start().tap(c.get().getWindow().getDecorView(), "Talk now"));
    List<Intent> started = shadowOf(app).getAllStartedServices();
    Intent talk = started.get(started.size() - 1);
    assertEquals(NovaService.ACTION_TALK, talk.getAction());
    // With the activity paused and overlays allowed, the talk intent should put up overlay windows
    // rather than bring back the activity.
    c.pause();
    ShadowSettings.setCanDrawOverlays(true);
    // The count already includes the activity's own decor view, so the check that follows looks
    // for exactly two more windows.
    int before = Start.windows().size();
    ServiceController<NovaService> s = Robolectric.buildService(NovaService.class, talk).create().startCommand(0, 1);
    java.lang.reflect.Field rt = NovaService.class.getDeclaredField("rt");
    rt.setAccessible(true);
    try {
      until(() -> NovaService.state.equals("listening") && Start.windows().size() > before);
      // Moving lastActivity 15 s into the past imitates silence; the service then returns to idle,
      // removes both windows and clears rt.
      assertEquals(before + 2, Start.windows().size());
      ((Realtime) rt.get(s.get())).lastActivity -= 15000;
      until(() -> NovaService.state.equals("idle") && Start.windows().size() == before);
      assertEquals(null, rt.get(s.get()));
      // While the keyguard is locked, the same talk intent starts an activity with the "card"
      // extra, and the service still goes on to listening.
      shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
      shadowOf(app).clearNextStartedActivities();
      s.withIntent(talk).startCommand(0, 2);
      until(() -> shadowOf(app).peekNextStartedActivity() != null);
      assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("card", false));
      until(() -> NovaService.state.equals("listening"));
    } finally { s.destroy(); }
  }

  /**
   * Records Realtime callbacks as plain strings: user text as "you:", finished Nova text as
   * "nova:", and partial Nova text not at all.
   */
  static class Log implements Realtime.Listener {
    final List<String> events = new CopyOnWriteArrayList<>();
    public void onState(String s) { events.add(s); }
    public void onUserText(String t) { events.add("you:" + t); }
    public void onNovaText(String t, boolean d) { if (d) events.add("nova:" + t); }
    public void onEnded() { events.add("onEnded"); }
  }

  @Test public void conversationRunsToolCallsAndEnds() throws Exception {
    Log log = new Log();
    Realtime rt = new Realtime(RuntimeEnvironment.getApplication(), log);
    rt.start();
    // The first message the model receives holds the session, whose tool list must be as long as
    // Tools.schema().
    until(rt::isOpen);
    standin.Model m = Servers.model;
    until(() -> m.received.size() >= 2);
    assertEquals(Tools.schema().length(), m.received.get(0).getJSONObject("session").getJSONArray("tools").length());
    // The resulting weather call is answered with a conversation.item.create whose output begins
    // with the Paris report.
    m.say("weather {\"city\":\"Paris\"}");
    until(() -> log.events.stream().anyMatch(e -> e.startsWith("nova:Paris")));
    JSONObject out = m.received.stream().filter(e -> e.optString("type").equals("conversation.item.create")).findFirst().get();
    assertTrue(out.getJSONObject("item").getString("output").startsWith("Paris: now 14°C"));
    assertTrue(log.events.contains("you:weather {\"city\":\"Paris\"}"));
    // Cut-off JSON arguments must still produce a Nova reply, one that starts with "error: ".
    m.say("weather {\"city\":");
    assertTrue(until(() -> log.events.stream().anyMatch(e -> e.startsWith("nova:error: "))));
    // end_conversation first gives the "ended" state and then onEnded.
    m.say("end_conversation");
    until(() -> log.events.contains("onEnded"));
    assertTrue(log.events.contains("ended"));
    Log closed = new Log();
    Realtime early = new Realtime(RuntimeEnvironment.getApplication(), closed);
    early.start();
    // A close right after start must give exactly connecting, ended and onEnded. The test waits
    // for the work executor to end, plus one second, so that any late event would be caught.
    early.close();
    ReflectionHelpers.<java.util.concurrent.ExecutorService>getField(early, "work")
        .awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS);
    Thread.sleep(1000);
    assertEquals(java.util.Arrays.asList("connecting", "ended", "onEnded"), closed.events);
  }

  @Test public void refusedKeyOrCallEndsWithError() throws Exception {
    // With either host switched off, start must end with the same connect error; finally switches
    // the host back on for later tests.
    for (String host : new String[]{"api.example", "api.openai.com"}) {
      Servers.off(host, true);
      Log log = new Log();
      try {
        new Realtime(RuntimeEnvironment.getApplication(), log).start();
        until(() -> log.events.contains("onEnded"));
      } finally { Servers.off(host, false); }
      assertTrue(host, log.events.contains("error:Could not connect. Check the internet."));
    }
  }

  @Test public void searchAndWeatherFallBack() throws Exception {
    Tools t = new Tools(RuntimeEnvironment.getApplication());
    // While both hosts are up, search gives the web-search answer. With them off, search and
    // weather fall back to Wikipedia-style text, and an unknown query gives "Search failed".
    assertTrue(t.search("Eiffel tower").startsWith("ChatGPT web search result: Eiffel Tower"));
    Servers.off("search.example", true);
    Servers.off("wttr.in", true);
    try {
      String r = t.search("Eiffel tower");
      assertTrue(r.startsWith("- Eiffel Tower: The Eiffel Tower is"));
      assertTrue(r.contains("Wikipedia (Eiffel Tower)"));
      assertTrue(t.weather("Lahore").contains("Lahore: Lahore is the capital"));
      assertTrue(t.search("zzzz qqqq").startsWith("Search failed"));
    } finally { Servers.off("search.example", false); Servers.off("wttr.in", false); }
    // Once wttr.in is back on, weather gives the live report again.
    assertTrue(t.weather("Paris").startsWith("Paris: now 14°C"));
  }

  @Test public void phoneTools() throws Exception {
    // Installs the YouTube, Camera and WhatsApp launcher apps, the two contacts and camera "0".
    Start.phone();
    Application app = RuntimeEnvironment.getApplication();
    Tools t = new Tools(app);
    assertEquals("Opened YouTube", t.run("open_app", new JSONObject("{\"name\":\"youtube\"}")));
    // Spotify is not installed, so the lookup fails.
    assertTrue(t.run("open_app", new JSONObject("{\"name\":\"Spotify\"}")).startsWith("No app named"));
    shadowOf(app).clearNextStartedActivities();
    // "Sara" matches "Sara Malik", and the number is dialled as stored, spaces included.
    assertEquals("Calling Sara", t.run("call_contact", new JSONObject("{\"who\":\"Sara\"}")));
    assertEquals("tel:+44 20 7946 0958", shadowOf(app).getNextStartedActivity().getDataString());
    assertEquals("No contact named Bob found", t.run("call_contact", new JSONObject("{\"who\":\"Bob\"}")));
    t.run("send_whatsapp", new JSONObject("{\"who\":\"Ali\",\"message\":\"hi there\"}"));
    // Ali's number "0300 1234567" becomes 923001234567, and the space in the message is encoded as
    // %20.
    assertEquals("https://wa.me/923001234567?text=hi%20there", shadowOf(app).getNextStartedActivity().getDataString());
    assertEquals("Alarm set for 07:05", t.run("set_alarm", new JSONObject("{\"hour\":7,\"minute\":5}")));
    assertEquals("Flashlight on", t.run("flashlight", new JSONObject("{\"on\":true}")));
    shadowOf(app).clearNextStartedActivities();
    assertEquals("Timer started", t.run("set_timer", new JSONObject("{\"seconds\":90}")));
    // The 90 seconds pass through unchanged as AlarmClock.EXTRA_LENGTH.
    assertEquals(90, shadowOf(app).getNextStartedActivity().getIntExtra(android.provider.AlarmClock.EXTRA_LENGTH, 0));
    t.run("open_url", new JSONObject("{\"url\":\"example.com\"}"));
    assertEquals("https://example.com", shadowOf(app).getNextStartedActivity().getDataString());
    assertEquals("Directions started", t.run("navigate", new JSONObject("{\"place\":\"Eiffel Tower\"}")));
    assertEquals("google.navigation:q=Eiffel%20Tower", shadowOf(app).getNextStartedActivity().getDataString());
    assertEquals("unknown tool", t.run("fly", new JSONObject()));
  }

  @Test public void screenControlNeedsTheAccessibilityService() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Tools t = new Tools(app);
    // With the service off, read_screen only reports it and opens the accessibility settings.
    assertTrue(t.run("read_screen", new JSONObject()).startsWith("Screen control is OFF"));
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    Start s = new Start();
    // Start.access puts the notes screen under the service: a title, a search field, a "New note"
    // button and a list.
    s.access(true);
    try {
      String screen = t.run("read_screen", new JSONObject());
      assertTrue(screen, screen.contains("[2] Button \"New note\""));
      // The lower-case "new note" still matches the "New note" button.
      assertTrue(t.run("tap", new JSONObject("{\"text\":\"new note\"}")).startsWith("Tapped \"New note\""));
      assertTrue(t.run("go_home", new JSONObject()).startsWith("Went home"));
    } finally { s.access(false); }
  }
}
