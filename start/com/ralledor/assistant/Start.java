/*
 * The start: runs Nova in Robolectric, which is its host here. It starts the stand-in servers,
 * builds MainActivity from the real manifest and resources, and does the host's part: it runs the
 * main looper, starts the services that the app asks for, and puts up what a phone would have
 * (a few launcher apps, contacts, a torch, a screen for the accessibility service). It prints the
 * screen after each step and reads commands from standard input (see help below).
 */
package com.ralledor.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import standin.Servers;

/**
 * The runner lets run() execute inside Robolectric's Android environment; main starts it through
 * JUnitCore and exits with 0 on success or 1 after printing the failure traces.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  static final String HELP = "commands: tap TEXT | orb | grant | deny | say LINE | overlay on|off | access on|off | home | open"
      + " | server HOST on|off | wait [SECONDS] | quit";
  /**
   * Name and number pairs that the Contacts provider serves; the phone tools in NovaTest assert
   * against these numbers.
   */
  static final String[][] CONTACTS = {{"Ali Khan", "0300 1234567"}, {"Sara Malik", "+44 20 7946 0958"}};

  public static void main(String[] args) {
    // Only Start's test methods run here, so the session lasts until quit or the end of standard
    // input.
    org.junit.runner.Result r = new JUnitCore().run(Start.class);
    r.getFailures().forEach(f -> System.out.println(f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  ActivityController<MainActivity> main;
  ServiceController<NovaService> nova;
  ServiceController<NovaAccess> access;
  final List<String> said = new ArrayList<>();
  boolean away; // the user pressed Home: MainActivity is stopped and only the overlay windows show

  @Test public void run() throws Exception {
    // The servers and phone fixtures come first, so the activity sees the apps, contacts and
    // camera from its very first lifecycle step.
    Servers.start();
    phone();
    main = Robolectric.buildActivity(MainActivity.class).setup();
    System.out.println(HELP);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // One second of pumping lets the setup work and the first permission request finish before the
    // screen is printed.
    pump(1);
    print();
    for (String line; (line = in.readLine()) != null; ) {
      // Splits at the first run of whitespace, with a limit of 2 so that the rest of the line
      // stays whole: "say hello there" gives "say" and "hello there".
      String[] c = line.trim().split("\\s+", 2);
      String arg = c.length > 1 ? c[1] : "";
      switch (c[0]) {
        // Returning ends the test normally, so main exits with 0.
        case "quit": return;
        case "tap": if (!tap(arg)) System.out.println("no control: " + arg); break;
        case "orb": tap("(orb)"); break;
        // Home and open only act when the state would change, so the controller never gets pause
        // or restart twice in a row.
        case "home": if (!away) { main.pause().stop(); away = true; } break;
        case "open": if (away) { main.restart().resume(); away = false; } break;
        case "grant": case "deny": permissions(c[0].equals("grant")); break;
        case "say": if (Servers.model == null) System.out.println("no conversation"); else Servers.model.say(arg); break;
        // refresh lets MainActivity redraw its cards for the new overlay permission.
        case "overlay": ShadowSettings.setCanDrawOverlays(arg.equals("on")); main.get().refresh(); break;
        case "access": access(arg.equals("on")); break;
        // Only "server HOST off" switches a host off; "on", any other word or no second word
        // switches it on.
        case "server": { String[] h = arg.split("\\s+"); Servers.off(h[0], h.length > 1 && h[1].equals("off")); break; }
        // Waits 3 s when no number is given; a non-numeric argument throws NumberFormatException
        // out of run, which ends the session as a failure.
        case "wait": pump(arg.isEmpty() ? 3 : Double.parseDouble(arg)); break;
        case "": break;
        default: System.out.println(HELP);
      }
      // Every command, even an empty line, is followed by 2 s of pumping and a fresh print.
      pump(2);
      print();
    }
  }

  /** What a phone has: launcher apps, contacts, a torch, and an app screen for screen control. */
  static void phone() throws Exception {
    // Each app becomes com.example.<lower-case name>/com.example.Main, labelled with its name,
    // under a MAIN/LAUNCHER filter: YouTube gives com.example.youtube.
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    for (String app : new String[]{"YouTube", "Camera", "WhatsApp"}) {
      ComponentName cn = new ComponentName("com.example." + app.toLowerCase(), "com.example.Main");
      ActivityInfo ai = shadowOf(pm).addActivityIfNotPresent(cn);
      ai.nonLocalizedLabel = app;
      IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
      f.addCategory(Intent.CATEGORY_LAUNCHER);
      shadowOf(pm).addIntentFilterForActivity(cn, f);
    }
    // Queries to the ContactsContract authority now reach the Contacts class below.
    Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    // Camera "0" gives the flashlight tool a torch to switch; print reads its mode.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class))
        .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
  }

  /** The phone's contacts, matched by the app's own LIKE selection on the display name. */
  public static class Contacts extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * The uri, the selection and the order are ignored. args[0] loses its % signs and is
     * lower-cased, then matched by contains: "%sara%" becomes "sara" and matches "Sara Malik".
     * Every row has two values, so the projection must have exactly two columns or addRow throws.
     */
    @Override public Cursor query(Uri u, String[] projection, String sel, String[] args, String order) {
      MatrixCursor c = new MatrixCursor(projection);
      String q = args[0].replace("%", "").toLowerCase();
      for (String[] p : CONTACTS) if (p[0].toLowerCase().contains(q)) c.addRow(new Object[]{p[0], p[1]});
      return c;
    }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  /** Taps in the app's window while it is open, else (or when it has no such control) in the overlay windows. */
  boolean tap(String text) {
    // The app window is searched first unless the user has gone home, then each overlay window.
    View app = main.get().getWindow().getDecorView();
    if (!away && tap(app, text)) return true;
    // The activity's decor view is skipped here because windows() lists it as well.
    for (View o : windows()) if (o != app && tap(o, text)) return true;
    return false;
  }

  /**
   * Every view added through the WindowManager, which includes the activity's decor view.
   */
  static List<View> windows() {
    return ((ShadowWindowManagerImpl) Shadow.extract(
        RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews();
  }

  /**
   * Searches depth-first and skips views that are not visible, together with their children. The
   * orb matches only "(orb)". A TextView matches by case-sensitive prefix, and an empty text never
   * matches. The click goes to the nearest view with a click listener; if no ancestor has one, the
   * search goes on into the children.
   */
  boolean tap(View v, String text) {
    if (v.getVisibility() != View.VISIBLE) return false;
    boolean hit = v instanceof MainActivity.Orb ? text.equals("(orb)")
        : v instanceof TextView && !text.isEmpty() && ((TextView) v).getText().toString().startsWith(text);
    if (hit) {
      View t = v;
      while (t != null && !t.hasOnClickListeners()) t = t.getParent() instanceof View ? (View) t.getParent() : null;
      if (t != null) { t.performClick(); return true; }
    }
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
    return false;
  }

  /**
   * Answers the activity's last permission request. On grant the results stay 0, which is
   * PERMISSION_GRANTED, and the permissions are also granted in the shadow application so later
   * checks agree. On deny every result is PERMISSION_DENIED, but nothing granted earlier is
   * revoked.
   */
  void permissions(boolean grant) {
    Activity a = main.get();
    ShadowActivityRequest r = new ShadowActivityRequest(shadowOf(a).getLastRequestedPermission());
    if (r.perms == null) { System.out.println("no permission request"); return; }
    int[] res = new int[r.perms.length];
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.perms);
    else java.util.Arrays.fill(res, PackageManager.PERMISSION_DENIED);
    a.onRequestPermissionsResult(r.code, r.perms, res);
  }

  /**
   * Copies the request's permissions and code, or null and 0 when no request has been made.
   */
  static class ShadowActivityRequest {
    final String[] perms; final int code;
    ShadowActivityRequest(org.robolectric.shadows.ShadowActivity.PermissionsRequest p) {
      perms = p == null ? null : p.requestedPermissions; code = p == null ? 0 : p.requestCode;
    }
  }

  /** Turns the accessibility service on, over a small notes app screen, or off. */
  void access(boolean on) {
    // Switching off unbinds and destroys the service and then forgets it, so a second "off", like
    // a second "on", does nothing.
    if (!on) { if (access != null) { access.get().onUnbind(null); access.destroy(); access = null; } return; }
    if (access != null) return;
    access = Robolectric.buildService(NovaAccess.class).create();
    // The root carries the package com.example.notes, and its four children are listed in this
    // order: title, editable search field, clickable button and scrollable list.
    AccessibilityNodeInfo root = node("android.widget.FrameLayout", null, false);
    root.setPackageName("com.example.notes");
    ShadowAccessibilityNodeInfo s = shadowOf(root);
    s.addChild(node("android.widget.TextView", "My notes", false));
    AccessibilityNodeInfo search = node("android.widget.EditText", "Search notes", true);
    search.setEditable(true);
    s.addChild(search);
    s.addChild(node("android.widget.Button", "New note", true));
    AccessibilityNodeInfo list = node("android.widget.ListView", null, false);
    list.setScrollable(true);
    s.addChild(list);
    // A phone hands the service sealed nodes only, and findFocus and the text search require it.
    for (int i = 0; i < root.getChildCount(); i++) root.getChild(i).setSealed(true);
    root.setSealed(true);
    ((ShadowAccessibilityService) Shadow.extract(access.get())).setRootInActiveWindow(root);
    // The root is set before this call; onServiceConnected is protected, so it is called through
    // reflection.
    ReflectionHelpers.callInstanceMethod(access.get(), "onServiceConnected");
  }

  static AccessibilityNodeInfo node(String cls, String text, boolean clickable) {
    // Every node is marked visible to the user, and only the caller chooses whether it is
    // clickable.
    AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
    n.setClassName(cls); n.setText(text); n.setClickable(clickable); n.setVisibleToUser(true);
    return n;
  }

  /** Runs the main looper and starts what the app asked for, for the given seconds. */
  void pump(double seconds) throws Exception {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent i; (i = app.getNextStartedService()) != null; ) {
        // The service is created for the first intent only; later intents go to the same instance
        // as new start commands.
        if (nova == null) nova = Robolectric.buildService(NovaService.class, i).create();
        nova.withIntent(i).startCommand(0, 1);
        // Once the service has stopped itself it is destroyed and forgotten, so the next intent
        // builds a new one. Otherwise the title of its foreground notification is reported.
        if (shadowOf(nova.get()).isStoppedBySelf()) { nova.destroy(); nova = null; say("NovaService stopped"); }
        else say("NovaService running, notification 7: "
            + shadowOf(nova.get()).getLastForegroundNotification().extras.getString("android.title"));
      }
      for (Intent i; (i = app.getNextStartedActivity()) != null; )
        if (!"org.robolectric.permissioncontroller".equals(i.getPackage())) say("started " + i.toUri(0));
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }

  void say(String s) { System.out.println("  > " + s); }

  void print() {
    // While away, the app's own window is left out and only the overlay windows are listed.
    StringBuilder out = new StringBuilder(away ? "---- home screen (Nova in the background) ----\n" : "---- screen ----\n");
    if (!away) text(main.get().getWindow().getDecorView(), out);
    for (View o : windows()) if (o != main.get().getWindow().getDecorView()) { out.append("---- overlay window ----\n"); text(o, out); }
    if (access != null) {
      ShadowAccessibilityService a = Shadow.extract(access.get());
      // Shows how many global actions and gestures the accessibility service has performed so far.
      out.append("screen control: global actions ").append(a.getGlobalActionsPerformed())
          .append(", gestures ").append(a.getGesturesDispatched().size()).append('\n');
    }
    CameraManager cm = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
    boolean torch;
    // A NullPointerException from getTorchMode is shown as the torch being off.
    try { torch = shadowOf(cm).getTorchMode("0"); } catch (NullPointerException neverSet) { torch = false; }
    out.append("torch: ").append(torch ? "on" : "off").append('\n');
    System.out.print(out);
  }

  static void text(View v, StringBuilder out) {
    if (v.getVisibility() != View.VISIBLE) return;
    // Button is tested before TextView because a Button is a TextView; text views with empty text
    // print nothing, but their children are still visited.
    if (v instanceof MainActivity.Orb) out.append("(orb)\n");
    else if (v instanceof Button) out.append("[").append(((Button) v).getText()).append("]")
        .append(v.isEnabled() ? "" : " (disabled)").append('\n');
    else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
      out.append(((TextView) v).getText()).append('\n');
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text(((ViewGroup) v).getChildAt(i), out);
  }
}
