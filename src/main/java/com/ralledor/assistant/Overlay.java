/*
 * Builds and drives a voice-assistant overlay made of two windows added through WindowManager: a
 * full-screen, untouchable edge-glow view and a bottom-anchored dock that holds an answer card
 * stacked above a status pill. The entry points may be called from any thread, and each one posts
 * its work to a main-looper Handler, so the view fields are only touched on the UI thread. showUi
 * must run first, because it creates the views that stateUi and textUi update, and both of those
 * return early while shown is false. Session state strings pass through label() into the pill
 * text, the wave's visibility and speed, the pill's busy flag and the glow's target level, while
 * answer text fills and reveals the card. Each custom view runs its own repeating ValueAnimator
 * and cancels it when the view leaves its window.
 */
package com.ralledor.assistant;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The activation overlay shown while NOVA is active.
 *
 * Two borderless windows:
 *   - a living EDGE GLOW along the screen edges,
 *   - a bottom dock with a floating GLASS PILL with a rotating light-beam rim
 *     and the answer CARD that rises as text arrives.
 *
 * The edge glow is an ambient FULL-SCREEN window but it is click-through —
 * FLAG_NOT_TOUCHABLE lets every tap fall to the app underneath.
 */
public class Overlay {

    /** Brand gradient stops used for edge glow, wave bars and chrome. */
    private static final int VIOLET = 0xFF7C5CFF; // deep violet
    private static final int CYAN   = 0xFF22D3EE; // electric cyan
    private static final int PINK   = 0xFFF472B6; // warm pink
    private static final int AMBER  = 0xFFFBBF24; // amber

    private final Context ctx;
    private final WindowManager wm;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread the caller
     * is on.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Run only from the close button, before the overlay hides itself, and it may be null.
     */
    private final Runnable onClose;

    private FrameLayout root;   // the bottom dock (pill + card)
    private EdgeGlow edge;      // full-screen edge glow
    private LinearLayout card;
    private ScrollView cardScroll;
    private TextView answer, status, chip;
    private Pill pill;
    /**
     * Guards against a double show and a double hide, and also gates stateUi and textUi, so
     * callbacks that arrive after hiding do nothing.
     */
    private boolean shown = false;
    /**
     * Set by stateUi when a web_search or weather tool state arrives and reset on each show, so
     * textUi shows the web chip only for the current session.
     */
    private boolean usedWeb = false;
    private String mode = "listening"; // last state; tool calls collapse to "working"

    Overlay(Context ctx, Runnable onClose) {
        this.ctx = ctx;
        this.wm = ctx.getSystemService(WindowManager.class);
        this.onClose = onClose;
    }

    /**
     * Windows of TYPE_APPLICATION_OVERLAY need the draw-over-apps permission, so showUi checks it
     * on every show and quietly does nothing without it.
     */
    static boolean allowed(Context ctx) { return Settings.canDrawOverlays(ctx); }

    /**
     * Truncates to whole pixels; for example, 14 dp at a density of 2.0 gives 28 px.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Human-readable status for a session state, or "" when the pill
     * should show nothing. A tool call is a state of its own: the pill names
     * what Nova is doing ("Checking the weather").
     */
    static String label(String s) {
        // A null state maps to an empty label, which stateUi treats as a signal to keep the
        // current status text.
        if (s == null) return "";
        // Strips the five-character "tool:" prefix, so "tool:weather" looks up "weather"; tool
        // names not listed fall back to a generic label.
        if (s.startsWith("tool:")) {
            switch (s.substring(5)) {
                case "call_contact": return "Calling";
                case "send_whatsapp": return "Opening WhatsApp";
                case "set_alarm": return "Setting the alarm";
                case "set_timer": return "Starting the timer";
                case "open_app": return "Opening the app";
                case "open_url": return "Opening the website";
                case "flashlight": return "Flashlight";
                case "scroll": return "Scrolling";
                case "tap": return "Tapping";
                case "type_text": return "Typing";
                case "go_back": return "Going back";
                case "go_home": return "Going home";
                case "read_screen": return "Looking at the screen";
                case "web_search": return "Searching the web";
                case "weather": return "Checking the weather";
                case "navigate": return "Starting directions";
                default: return "Working on it";
            }
        }
        // Any other unprefixed state, such as "ended" or an unknown name, yields an empty label.
        switch (s) {
            case "connecting": return "Connecting";
            case "listening":  return "Listening";
            case "thinking":   return "Thinking";
            case "speaking":   return "";        // the wave says it
            default:
                // Errors carry their message after the "error:" prefix.
                return s.startsWith("error:") ? s.substring("error:".length()) : "";
        }
    }

    // Entry points — callable from any thread; the work runs on the main thread.
    void show() { ui.post(this::showUi); }

    void hide() { ui.post(this::hideUi); }

    /**
     * The lambda captures s, so each call posts its own state and the states apply in call order.
     */
    void state(String s) { ui.post(() -> stateUi(s)); }

    /**
     * Each call replaces the card's text rather than appending to it.
     */
    void novaText(String s, boolean done) { ui.post(() -> textUi(s)); }

    void userText(String s) {
        ui.post(() -> {
            // Shows the user's words in curly quotes on the pill's status line; it does nothing
            // before the status view exists or when s is empty, and the next state label
            // overwrites it.
            if (status != null && !TextUtils.isEmpty(s)) status.setText("\u201c" + s + "\u201d");
        });
    }

    private void showUi() {
        // Returning early here means repeated show() calls never add a second pair of windows.
        if (shown || !allowed(ctx)) return;
        shown = true; usedWeb = false;

        // Edge glow — full-screen, click-through, below the pill.
        edge = new EdgeGlow(ctx);
        // MATCH_PARENT with LAYOUT_IN_SCREEN and LAYOUT_NO_LIMITS lets the glow cover the whole
        // display, and NOT_FOCUSABLE leaves input focus with the app underneath.
        WindowManager.LayoutParams eg = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT);
        // A failure to add the glow is swallowed and edge is set to null; the dock still appears,
        // and both stateUi and hideUi check edge for null.
        try { wm.addView(edge, eg); } catch (Throwable t) { edge = null; }

        // Root of the dock window; hideUi animates its child at index 0, which is the dock.
        root = new FrameLayout(ctx);

        // Dock — holds the card stacked on the pill.
        LinearLayout dock = new LinearLayout(ctx);
        dock.setOrientation(LinearLayout.VERTICAL);
        dock.setPadding(dp(14), 0, dp(14), dp(18));
        root.addView(dock, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Card (answer) — translucent glass, hidden until first text.
        card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(22), dp(14), dp(22), dp(14));
        GradientDrawable cb = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{0xF2161427, 0xF20E1220});
        cb.setCornerRadius(dp(28));
        cb.setStroke(dp(1), 0x337C5CFF);
        card.setBackground(cb);
        card.setElevation(dp(10));

        // drag handle
        View grabber = new View(ctx);
        GradientDrawable gd = new GradientDrawable(); gd.setColor(0x44FFFFFF); gd.setCornerRadius(dp(2));
        grabber.setBackground(gd);
        LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(dp(36), dp(4));
        gl.gravity = Gravity.CENTER_HORIZONTAL; gl.bottomMargin = dp(10);
        card.addView(grabber, gl);

        cardScroll = new ScrollView(ctx);
        cardScroll.setVerticalScrollBarEnabled(false);
        answer = new TextView(ctx);
        answer.setTextColor(0xFFF1F0FA); answer.setTextSize(17); answer.setLineSpacing(dp(3), 1f);
        answer.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        cardScroll.addView(answer);
        // textUi later swaps the scroll view's height for a capped pixel value when the text is
        // long.
        card.addView(cardScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout meta = new LinearLayout(ctx); meta.setGravity(Gravity.CENTER_VERTICAL);
        meta.setPadding(0, dp(12), 0, 0);
        chip = new TextView(ctx); chip.setText("✨  Searched the web");
        chip.setTextSize(12); chip.setTextColor(0xFFB9AEFF);
        chip.setPadding(dp(12), dp(5), dp(12), dp(5));
        GradientDrawable cd = new GradientDrawable(); cd.setColor(0x267C5CFF); cd.setCornerRadius(dp(20));
        chip.setBackground(cd); chip.setVisibility(View.GONE);
        meta.addView(chip);
        // A zero-width spacer with weight 1 pushes the copy button to the right end of the meta
        // row.
        meta.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        meta.addView(iconBtn("⧉", v -> {
            // Copies the current answer under the clip label "Nova" and confirms in the pill;
            // status is assigned further down, but it exists before any click can happen.
            ClipboardManager cm = ctx.getSystemService(ClipboardManager.class);
            cm.setPrimaryClip(ClipData.newPlainText("Nova", answer.getText()));
            status.setText("Copied");
        }));
        card.addView(meta);
        // The card starts hidden; textUi reveals it with its own entrance animation when the first
        // text arrives.
        card.setVisibility(View.GONE);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.bottomMargin = dp(10);
        dock.addView(card, cardLp);

        // Pill — custom glass + rotating light-beam border.
        pill = new Pill(ctx);
        pill.setPadding(dp(18), 0, dp(10), 0); pill.setGravity(Gravity.CENTER_VERTICAL);
        Orb orb = new Orb(ctx);
        pill.addView(orb, new LinearLayout.LayoutParams(dp(30), dp(30)));

        status = new TextView(ctx); status.setTextColor(0xFFEDEBFF); status.setTextSize(16);
        status.setSingleLine(true); status.setEllipsize(TextUtils.TruncateAt.END);
        status.setPadding(dp(14), 0, dp(8), 0);
        status.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Zero width with weight 1 lets the status take the space between the orb and the wave,
        // and long text is ellipsized at the end.
        pill.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Stored on the pill so stateUi can reach it to toggle its visibility and set its speed.
        pill.wave = new Wave(ctx);
        pill.addView(pill.wave, new LinearLayout.LayoutParams(dp(64), dp(30)));

        pill.addView(iconBtn("✕", v -> {          // close = end session
            // The click already runs on the UI thread, so this calls hideUi directly instead of
            // posting.
            if (onClose != null) onClose.run();
            hideUi();
        }));
        dock.addView(pill, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(66)));

        // The dock window is only as tall as its content and sits at the bottom; NOT_FOCUSABLE
        // keeps keyboard input in the app beneath while the dock's buttons stay tappable, and
        // SHOW_WHEN_LOCKED lets it appear over the lock screen.
        WindowManager.LayoutParams wp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
            PixelFormat.TRANSLUCENT);
        wp.gravity = Gravity.BOTTOM;
        // If the dock cannot be added, shown is rolled back so that a later show() can try again.
        try { wm.addView(root, wp); } catch (Throwable t) { root = null; shown = false; return; }

        // Physical entrance: slide up + fade (the edge glow fades in on its own).
        dock.setTranslationY(dp(120)); dock.setAlpha(0f);
        dock.animate().translationY(0f).alpha(1f).setDuration(420)
            .setInterpolator(new OvershootInterpolator(1.1f)).start();

        // Starts in the connecting phase, so the pill reads "Connecting…" and its rim spins fast
        // until the first real state arrives.
        stateUi("connecting");
    }

    /**
     * Builds a 44 dp round glyph button with a faint oval fill; the layout params set here apply
     * whenever it is added without explicit params.
     */
    private TextView iconBtn(String g, View.OnClickListener click) {
        TextView v = new TextView(ctx); v.setText(g); v.setTextSize(16); v.setTextColor(0xFFCFCBEA); v.setGravity(Gravity.CENTER);
        GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(0x1FFFFFFF);
        v.setBackground(d); v.setOnClickListener(click);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44))); return v;
    }

    private void hideUi() {
        if (!shown) return; shown = false;
        // The references move to locals and the fields are cleared before animating, so a show()
        // during the exit animation builds fresh windows while these removals still target the old
        // views.
        final FrameLayout r = root; final EdgeGlow e = edge; root = null; edge = null;
        // The window is removed only when the animation ends, and errors are swallowed in case the
        // view is already detached.
        if (r != null) r.getChildAt(0).animate().translationY(dp(140)).alpha(0f).setDuration(260)
            .withEndAction(() -> { try { wm.removeView(r); } catch (Throwable ignored) {} }).start();
        if (e != null) e.animate().alpha(0f).setDuration(260)
            .withEndAction(() -> { try { wm.removeView(e); } catch (Throwable ignored) {} }).start();
    }

    private void stateUi(String s) {
        // Ignored while hidden; "ended" and "idle" leave the pill as it is rather than blanking
        // it.
        if (!shown || status == null || s.equals("ended") || s.equals("idle")) return;
        boolean isTool = s.startsWith("tool:");
        // Web-backed tools mark the session, so the answer card shows the "Searched the web" chip.
        if (s.equals("tool:web_search") || s.equals("tool:weather")) usedWeb = true;
        mode = isTool ? "working" : s;
        String text = label(s);
        // While speaking, the status text is cleared and the wave alone signals activity.
        if (s.equals("speaking")) { status.setText(""); pill.wave.setVisibility(View.VISIBLE); }
        else {
            // The wave shows only while listening or speaking and is hidden for every other state.
            pill.wave.setVisibility(s.equals("listening") ? View.VISIBLE : View.GONE);
            // Once an answer is visible, listening means a follow-up turn, so the pill prompts for
            // one.
            if (s.equals("listening") && card.getVisibility() == View.VISIBLE) text = "Ask a follow-up";
            // A trailing ellipsis on busy phases ("Thinking…", "Searching the
            // web…") keeps the pill visibly alive.
            if (!text.isEmpty()) status.setText(text
                + (s.startsWith("tool:") || s.equals("thinking") || s.equals("connecting") ? "…" : ""));
        }
        // Speed scales the phase step of each frame: 0.6 gives 0.072 per frame while listening and
        // 1.6 gives 0.192 while speaking; other states keep whichever speed was set last.
        if (s.equals("listening")) pill.wave.speed = 0.6f;
        if (s.equals("speaking")) pill.wave.speed = 1.6f;
        // A busy pill spins its rim 2.2 times faster and raises the halo alpha from 150 to 230.
        pill.busy = s.startsWith("tool:") || s.equals("thinking") || s.equals("connecting");
        // Edge glow brightens while working (tool call or thinking).
        if (edge != null) edge.pulse(s.startsWith("tool:") || s.equals("thinking"));
    }

    private void textUi(String t) {
        // Ignored while hidden, before the card exists, or for null or empty text.
        if (!shown || card == null || TextUtils.isEmpty(t)) return;
        // Set first, then measure.
        answer.setText(t.trim());
        chip.setVisibility(usedWeb ? View.VISIBLE : View.GONE);
        // The scroll viewport is only as tall as the text it shows, capped at
        // 42% of the display; longer answers scroll inside it.
        int maxH = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.42f);
        // This is an estimate from line count times line height; for example, on a 2400 px display
        // maxH is 1008, so 40 lines of 30 px (1200 px) pin the viewport at 1008 px and the rest
        // scrolls.
        int need = answer.getLineCount() * answer.getLineHeight();
        cardScroll.getLayoutParams().height = need > maxH ? maxH : ViewGroup.LayoutParams.WRAP_CONTENT;
        cardScroll.requestLayout();
        // Posted so the scroll runs after the relayout, which keeps the newest text in view.
        cardScroll.post(() -> cardScroll.fullScroll(View.FOCUS_DOWN));
        // The entrance animation runs only on the first text of a session, because the card stays
        // visible after that.
        if (card.getVisibility() != View.VISIBLE) {
            card.setVisibility(View.VISIBLE);
            card.setAlpha(0); card.setTranslationY(dp(30)); card.setScaleX(0.96f); card.setScaleY(0.96f);
            card.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f).setDuration(320).setInterpolator(new DecelerateInterpolator()).start();
        }

    }

    /** Soundwave — 9 gradient capsule bars, double-frequency irregular rhythm. */
    private class Wave extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float ph = 0, speed = 0.6f; final ValueAnimator a;
        Wave(Context c) { super(c); p.setStrokeCap(Paint.Cap.ROUND);
            a = ValueAnimator.ofFloat(0, 1); a.setDuration(1000); a.setRepeatCount(ValueAnimator.INFINITE);
            // The animator's value is ignored; each update advances ph by speed × 0.12, so the
            // frame rate, not the duration, sets how fast the bars move.
            a.addUpdateListener(v -> { ph += speed * 0.12f; invalidate(); }); a.start(); }
        /**
         * Cancelling here stops the animator from invalidating a view that is no longer attached.
         */
        @Override protected void onDetachedFromWindow() { a.cancel(); super.onDetachedFromWindow(); }
        @Override protected void onDraw(Canvas c) {
            int n = 9; float w = getWidth(), h = getHeight(), slot = w / n; p.setStrokeWidth(slot * 0.42f);
            // One gradient spanning the whole wave, so the colors flow
            // across the bars (cyan → violet), not flat-per-bar.
            p.setShader(new LinearGradient(0, 0, w, 0,
                CYAN, VIOLET, Shader.TileMode.CLAMP));
            for (int i = 0; i < n; i++) {
                // The envelope peaks in the middle: bar 4 gets sin(4.5π/9) = 1, while bars 0 and 8
                // get sin(0.5π/9) ≈ 0.17.
                float center = (float) Math.sin((i + 0.5f) * Math.PI / n);
                // The product of a sine and a cosine is folded by abs into 0–1, so irr always
                // stays between 0.25 and 1.
                float irr = 0.25f + 0.75f * Math.abs((float) Math.sin(ph + i * 0.7f) * (float) Math.cos(ph * 0.6f + i));
                // A floor of 45% of the slot width keeps quiet bars visible as round dots.
                float hh = Math.max(slot * 0.45f, h * 0.9f * center * irr);
                float x = slot * (i + 0.5f);
                c.drawLine(x, h / 2f - hh / 2f, x, h / 2f + hh / 2f, p);
            }
        }
    }

    /** Pill drawn with a rotating gradient stroke — the animated light-beam edge. */
    private class Pill extends LinearLayout {
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), ring = new Paint(Paint.ANTI_ALIAS_FLAG),
                    halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF r = new RectF(); final Matrix m = new Matrix(); float rot = 0, last = 0; Wave wave;
        boolean busy = false;
        final ValueAnimator a;
        /**
         * The software layer is needed because BlurMaskFilter, used on the halo, is not drawn
         * under hardware acceleration.
         */
        Pill(Context c) { super(c); setWillNotDraw(false); setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            fill.setColor(0xF0101018); ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(dp(2));
            halo.setStyle(Paint.Style.STROKE); halo.setStrokeWidth(dp(7));
            halo.setMaskFilter(new BlurMaskFilter(dp(10), BlurMaskFilter.Blur.NORMAL));
            a = ValueAnimator.ofFloat(0, 360); a.setDuration(4200);
            a.setRepeatCount(ValueAnimator.INFINITE); a.setInterpolator(null);
            // Each frame turns the rim on by the angle's step, 2.2 times that when busy, so one 4.2 s
            // busy cycle turns it 792° instead of 360° with no jump at a repeat or a busy change.
            a.addUpdateListener(v -> { float f = (float) v.getAnimatedValue();
                rot = (rot + (f - last + 360) % 360 * (busy ? 2.2f : 1f)) % 360; last = f; invalidate(); }); a.start(); }
        @Override protected void onDetachedFromWindow() { a.cancel(); super.onDetachedFromWindow(); }
        @Override protected void dispatchDraw(Canvas c) {
            // The 5 dp inset leaves room inside the view for the halo's stroke and blur, and a
            // corner radius of half the height makes the ends fully round.
            float s = dp(5); r.set(s, s, getWidth() - s, getHeight() - s); float rr = r.height() / 2f;
            // Rim colors come from the brand palette:
            // violet → cyan → pink → amber, wrapping with the sweep.
            SweepGradient g = new SweepGradient(getWidth() / 2f, getHeight() / 2f,
                new int[]{VIOLET, CYAN, PINK, AMBER, VIOLET}, null);
            m.setRotate(rot, getWidth() / 2f, getHeight() / 2f); g.setLocalMatrix(m);
            halo.setShader(g); halo.setAlpha(busy ? 230 : 150); ring.setShader(g);
            // Draw order matters: the blurred halo goes first, the glass fill covers its inner
            // half, the thin ring goes on top, and the children are drawn last.
            c.drawRoundRect(r, rr, rr, halo); c.drawRoundRect(r, rr, rr, fill);
            c.drawRoundRect(r, rr, rr, ring); super.dispatchDraw(c);
        }
    }

    /** Optical twirl — pulsing radial gradient. */
    private class Orb extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); float t = 0; final ValueAnimator a;
        Orb(Context c) { super(c); a = ValueAnimator.ofFloat(0, 1); a.setDuration(1600);
            a.setRepeatCount(ValueAnimator.INFINITE); a.setRepeatMode(ValueAnimator.REVERSE);
            a.addUpdateListener(v -> { t = (float) v.getAnimatedValue(); invalidate(); }); a.start(); }
        @Override protected void onDetachedFromWindow() { a.cancel(); super.onDetachedFromWindow(); }
        @Override protected void onDraw(Canvas c) {
            // t ping-pongs between 0 and 1 over 3.2 s, so the radius breathes between 78% and 96%
            // of half the view's smaller side.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * (0.78f + 0.18f * t);
            // The gradient centre is shifted up and left by 0.3 r with a radius of 1.4 r, which
            // puts a white highlight off-centre like a lit sphere.
            p.setShader(new RadialGradient(cx - r * .3f, cy - r * .3f, r * 1.4f,
                new int[]{0xFFFFFFFF, CYAN, VIOLET, 0xFF3B1E8F}, new float[]{0f, .25f, .65f, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, r, p);
        }
    }

    /**
     * Full-screen ambient edge glow: a blurred, stroked rounded rect along the
     * screen edges, filled with the brand gradient and gently sweeping. The
     * centre stays transparent so it never blocks the screen beneath.
     */
    private class EdgeGlow extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float lvl = 0f, target = 1f;          // current / target glow level
        float ph = 0f;
        final ValueAnimator a;
        EdgeGlow(Context c) {
            super(c); setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            p.setStyle(Paint.Style.STROKE);
            a = ValueAnimator.ofFloat(0, 1); a.setDuration(1000);
            a.setRepeatCount(ValueAnimator.INFINITE);
            // Each frame closes 6% of the remaining gap; rising from 0 toward 1, lvl is 0.06 after
            // one frame and about 0.46 after ten.
            a.addUpdateListener(v -> { ph += 0.02f; lvl += (target - lvl) * 0.06f; invalidate(); }); a.start();
            // Settle to a gentler ambient level a moment after launch.
            postDelayed(() -> target = 0.35f, 900);
        }
        @Override protected void onDetachedFromWindow() { a.cancel(); super.onDetachedFromWindow(); }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // breathe swings between 0.7 and 1.0, three times faster than the colour drift.
            float band = dp(26), breathe = 0.85f + 0.15f * (float) Math.sin(ph * 3f);
            p.setStrokeWidth(band); p.setMaskFilter(new BlurMaskFilter(dp(22), BlurMaskFilter.Blur.NORMAL));
            // One mirrored gradient (brand colors), drifted by the phase so
            // colors slide along the edges.
            LinearGradient g = new LinearGradient(0, h, w, 0,
                new int[]{CYAN, VIOLET, PINK, AMBER}, null, Shader.TileMode.MIRROR);
            Matrix m = new Matrix();
            m.setTranslate((float) Math.sin(ph) * w * 0.5f, 0);
            g.setLocalMatrix(m);
            // For example, at the ambient level of 0.35 with breathe at 1.0, alpha is 255 × 0.35 ≈
            // 89; min caps the factor at 1.
            p.setShader(g); p.setAlpha((int) (255 * Math.min(1f, lvl * breathe)));
            float rr = dp(36);
            // The stroke is centred on the view's edge, so about half of the 26 dp band falls off
            // screen and the rest, blurred, glows inward.
            c.drawRoundRect(0, 0, w, h, rr, rr, p);
        }
        /**
         * This only sets the target; the easing in the update listener makes the change gradual.
         */
        void pulse(boolean bright) { target = bright ? 0.9f : 0.35f; }
    }

}
