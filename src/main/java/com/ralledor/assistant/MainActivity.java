/*
 * Builds the whole screen in code at startup: a header, an animated orb, two status lines, a
 * scrolling chat, a list of setup cards and two buttons. While resumed it registers itself as
 * NovaService.ui and replays NovaService.transcript into chat bubbles. State strings from the
 * service are turned into status text, orb mode and button visibility. Callbacks post their view
 * work through the main-thread Handler h. refresh() rebuilds the setup cards from live permission
 * and settings checks, and it reruns after permission results and after the power button.
 */
package com.ralledor.assistant;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements NovaService.UiListener {

    /**
     * Colours are packed ARGB ints, and the leading 0xFF byte makes each one opaque.
     */
    static final int BG = 0xFF0B0B14, CARD = 0xFF161625, LINE = 0xFF26263A, TEXT = 0xFFF2F2F7, MUTED = 0xFF9A9AB0;
    static final int VIOLET = 0xFF7C5CFF, CYAN = 0xFF3EE0FF, GREEN = 0xFF34D399;

    private Orb orb; private TextView status, hint; private Button talk, power;
    private LinearLayout chat, setup; private ScrollView chatScroll;
    /**
     * Every service callback and the delayed refresh go through this main-looper handler, so views
     * are only touched on the UI thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Cleared when a reply finishes, a user line arrives, state turns idle or the chat is rebuilt,
     * so the next Nova text opens a new bubble.
     */
    private TextView novaLive; // the live bubble that fills in as she speaks

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // build() must run first, because a permission result calls refresh(), which uses power,
        // setup and the status views.
        build();
        askBasics();
    }

    /**
     * Converts dp to whole pixels for the current density, truncating the result; for example 10dp
     * at density 2.75 gives 27.
     */
    int dp(float v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    TextView tv(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        return t;
    }

    GradientDrawable round(int fill, int r, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill); g.setCornerRadius(dp(r));
        // A stroke colour of 0 means no outline, so a fully transparent stroke cannot be
        // requested.
        if (stroke != 0) g.setStroke(dp(1), stroke);
        return g;
    }

    Button btn(String s, int fill, int fg) {
        Button b = new Button(this); b.setText(s); b.setAllCaps(false); b.setTextSize(15);
        b.setTextColor(fg);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        // A 999dp corner radius is larger than half of any button height, so the background draws
        // as a pill. Clearing the state list animator drops the default press elevation.
        b.setBackground(round(fill, 999, 0));
        b.setStateListAnimator(null);
        b.setPadding(dp(18), dp(12), dp(18), dp(12));
        return b;
    }

    void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(36), dp(20), dp(20)); root.setBackgroundColor(BG);

        // header
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 gives the title all spare width and pushes the chip to the right
        // edge.
        head.addView(tv("Nova", 26, TEXT, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView chip = tv("ChatGPT voice", 12, CYAN, true);
        chip.setBackground(round(0x223EE0FF, 999, 0)); chip.setPadding(dp(10), dp(5), dp(10), dp(5));
        head.addView(chip);
        root.addView(head);

        // the orb - the face
        orb = new Orb(this);
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(230));
        op.topMargin = dp(8); root.addView(orb, op);
        // Starts the service the same way the talk button does, but without the microphone check.
        orb.setOnClickListener(v -> NovaService.start(this, true));

        status = tv("", 17, TEXT, true); status.setGravity(Gravity.CENTER);
        root.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        hint = tv("", 14, MUTED, false); hint.setGravity(Gravity.CENTER);
        root.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        // conversation
        chat = new LinearLayout(this); chat.setOrientation(LinearLayout.VERTICAL);
        chatScroll = new ScrollView(this); chatScroll.addView(chat);
        // Zero height with weight 1 lets the chat take all vertical space left by the fixed views,
        // which keeps the button row at the bottom.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        cp.topMargin = dp(10); root.addView(chatScroll, cp);

        // setup fixes list
        setup = new LinearLayout(this); setup.setOrientation(LinearLayout.VERTICAL);
        root.addView(setup);

        // big buttons
        LinearLayout row = new LinearLayout(this);
        talk = btn("Talk now", VIOLET, 0xFFFFFFFF);
        power = btn("", CARD, TEXT);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp1.setMargins(0, dp(10), dp(6), 0);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp2.setMargins(dp(6), dp(10), 0, 0);
        row.addView(talk, lp1); row.addView(power, lp2);
        root.addView(row);

        // Without microphone permission, a tap only asks for permissions again.
        talk.setOnClickListener(v -> { if (!has(Manifest.permission.RECORD_AUDIO)) { askBasics(); return; } NovaService.start(this, true); });
        power.setOnClickListener(v -> {
            // Sends the STOP action when running. Otherwise it starts without a talk request if the
            // microphone is granted, or asks for permissions. The 400 ms delayed refresh redraws
            // the label and cards after the request.
            if (NovaService.running) startService(new Intent(this, NovaService.class).setAction(NovaService.ACTION_STOP));
            else if (has(Manifest.permission.RECORD_AUDIO)) NovaService.start(this, false); else askBasics();
            h.postDelayed(this::refresh, 400);
        });

        setContentView(root);
    }

    /* ---- permissions ---- */
    boolean has(String p) { return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED; }

    /**
     * Only ungranted permissions are requested, together under request code 3. When all four are
     * already granted nothing is requested and no result callback follows.
     */
    void askBasics() {
        List<String> need = new ArrayList<>();
        for (String p : new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE})
            if (!has(p)) need.add(p);
        if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), 3);
    }

    @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) {
        // The request code and result arrays are ignored. It rechecks the microphone grant
        // directly and starts the service only if that grant is present and the service is not
        // already running.
        if (has(Manifest.permission.RECORD_AUDIO) && !NovaService.running) NovaService.start(this, false);
        refresh();
    }

    /**
     * Clears and rebuilds the cards each time, adding one for each missing battery-optimisation
     * exemption, overlay right or microphone grant. When all three are in place, the setup list
     * stays empty.
     */
    void refresh() {
        power.setText(NovaService.running ? "Turn off" : "Turn on");
        setup.removeAllViews();
        if (!getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName()))
            setup.addView(fix("Let Nova run in the background", "Needed so the phone does not stop Nova when the screen is off.",
                () -> startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())))));
        if (!Settings.canDrawOverlays(this))
            setup.addView(fix("Show answers on the lock screen", "Allow \"Display over other apps\" so Nova can pop up when you call her.",
                () -> startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())))));
        if (!has(Manifest.permission.RECORD_AUDIO))
            setup.addView(fix("Allow the microphone", "Nova needs it to hear \"Hey Nova\".", this::askBasics));
        // Resyncs status, hint, orb and buttons with the service's current state. Because onState
        // posts to h, this lands after refresh returns.
        onState(NovaService.state);
    }

    /**
     * Tapping a card runs go, which opens the matching settings screen or the permission request.
     * Layout params are set on the card here so a plain setup.addView keeps the top margin.
     */
    View fix(String title, String body, Runnable go) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(round(CARD, 16, LINE)); card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.addView(tv(title + "  ›", 14, TEXT, true));
        card.addView(tv(body, 12, MUTED, false));
        card.setOnClickListener(v -> go.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        card.setLayoutParams(lp); return card;
    }

    /* ---- chat ---- */
    void bubble(boolean you, String text) {
        TextView t = tv(text, 15, TEXT, false); t.setLineSpacing(0, 1.2f); t.setPadding(dp(14), dp(10), dp(14), dp(10));
        // User bubbles get a violet fill with no outline, and Nova bubbles get the card colour
        // with a LINE outline.
        t.setBackground(round(you ? 0xFF2A2350 : CARD, 18, you ? 0 : LINE));
        // Caps the bubble width at 80% of the screen; a 1080 px wide screen gives 864 px.
        t.setMaxWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        lp.gravity = you ? Gravity.END : Gravity.START;
        chat.addView(t, lp);
        // The scroll is posted so it runs after the new bubble is laid out. Scrolling straight
        // away would stop short of it.
        chatScroll.post(() -> chatScroll.fullScroll(View.FOCUS_DOWN));
    }

    /* ---- lifecycle ---- */
    @Override protected void onResume() {
        super.onResume(); NovaService.ui = this;
        // The chat is rebuilt from the service transcript on every resume. Each entry is {speaker,
        // text}, and "you" marks user lines.
        chat.removeAllViews(); novaLive = null;
        // The loop holds the transcript's lock, so code that changes the list under the same lock
        // cannot alter it mid-iteration.
        synchronized (NovaService.transcript) {
            for (String[] m : NovaService.transcript) bubble(m[0].equals("you"), m[1]);
        }
        refresh();
    }
    /**
     * ui is cleared only if it still points here, so a newer instance that already registered is
     * not unhooked.
     */
    @Override protected void onPause() { if (NovaService.ui == this) NovaService.ui = null; super.onPause(); }

    /* ---- service callbacks ---- */
    @Override public void onState(String state) {
        // Orb mode is 0 for idle-like states, 1 for listening, 2 for thinking, connecting and tool
        // work, and 3 for speaking. An "error:" state shows the text after its six-character
        // prefix, so "error:No network" becomes "No network". Unknown states are shown as they
        // are.
        h.post(() -> {
            String s; int mode = 0;
            switch (state) {
                case "idle": s = NovaService.running ? "Say \"Hey Nova\"" : "Nova is off"; break;
                case "listening": s = "Listening…"; mode = 1; break;
                case "speaking": s = "Speaking"; mode = 3; break;
                case "thinking": s = "Thinking…"; mode = 2; break;
                case "connecting": s = "Connecting…"; mode = 2; break;
                case "loading": s = "Getting ready…"; break;
                case "off": s = "Nova is off"; break;
                default:
                    if (state.startsWith("tool:")) { s = Overlay.label(state) + "…"; mode = 2; }
                    else s = state.startsWith("error:") ? state.substring(6) : state;
            }
            status.setText(s);
            // The hint line appears only when idle and the service is running.
            hint.setText(state.equals("idle") && NovaService.running ? "or tap the orb · works with the screen off" : "");
            orb.mode = mode;
            power.setText(NovaService.running ? "Turn off" : "Turn on");
            // The talk button shows only in mode 0, so loading, off and error states keep it
            // visible.
            talk.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
            if (state.equals("idle")) novaLive = null;
        });
    }

    @Override public void onUserText(String text) {
        // A user line always opens its own bubble and closes any open Nova bubble.
        h.post(() -> { bubble(true, text); novaLive = null; });
    }

    @Override public void onNovaText(String text, boolean d) {
        h.post(() -> {
            // The first text of a reply makes a new bubble, which is chat's last child because
            // bubble() appends. Later calls replace its whole text, so text must carry the reply
            // so far.
            if (novaLive == null) { bubble(false, text); novaLive = (TextView) chat.getChildAt(chat.getChildCount() - 1); }
            else novaLive.setText(text);
            // When d is true the reply is finished. A first call with d true makes a bubble and
            // closes it at once.
            if (d) novaLive = null;
            chatScroll.post(() -> chatScroll.fullScroll(View.FOCUS_DOWN));
        });
    }

    /* ---- the orb ---- */
    static class Orb extends View {
        int mode = 0; // 0 idle,1 listening,2 thinking,3 speaking
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final ValueAnimator a = ValueAnimator.ofFloat(0, 1);
        float phase = 0;
        Orb(Context c) {
            super(c);
            a.setDuration(100000); a.setRepeatCount(ValueAnimator.INFINITE);
            // Over the 100 s run, phase climbs from 0 to 100, about 1 per second. Each update
            // invalidates the view, so it redraws every animation frame.
            a.addUpdateListener(an -> { phase = (float) an.getAnimatedValue() * 100f; invalidate(); });
            a.start();
        }
        /** Cancelling here stops the animator from redrawing, and holding, an orb whose activity is gone. */
        @Override protected void onDetachedFromWindow() { a.cancel(); super.onDetachedFromWindow(); }
        @Override protected void onDraw(Canvas c) {
            // The base radius is 62% of the smaller half-dimension, so the 230dp height usually
            // sets it on a wider screen.
            float cx = getWidth()/2f, cy = getHeight()/2f, base = Math.min(cx, cy) * 0.62f;
            float speed = mode==3 ? 9f : mode==2 ? 5f : mode==1 ? 3f : 1.2f;
            float amp = mode==3 ? 0.12f : mode==1 ? 0.06f : mode==2 ? 0.05f : 0.025f;
            // The radius pulses by sin(phase*speed). When speaking (amp 0.12, speed 9) it swings
            // between 0.88 and 1.12 of base with a period of about 0.7 s.
            float r = base * (1f + amp * (float)Math.sin(phase*speed));
            // outer glow
            p.setShader(new RadialGradient(cx, cy, r*1.9f,
                new int[]{0x557C5CFF, 0x00000000}, null, Shader.TileMode.CLAMP));
            // The glow disc is 1.9 times the radius and fades from translucent violet at the
            // centre to transparent.
            c.drawCircle(cx, cy, r*1.9f, p);
            // body
            float off = (float)Math.cos(phase*speed*0.7) * r*0.25f;
            float off2 = (float)Math.sin(phase*speed*0.7) * r*0.25f;
            p.setShader(new RadialGradient(cx+off, cy+off2, r*1.1f,
                new int[]{CYAN, VIOLET, 0xFF2B1A7A}, new float[]{0,0.55f,1}, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, r, p);
            p.setShader(null); p.setColor(0x33FFFFFF);
            // A small translucent white dot up and to the left of centre acts as a highlight.
            c.drawCircle(cx - r*0.3f, cy - r*0.35f, r*0.18f, p);
        }
    }
}
