/*
 * Runs as an accessibility service that stores itself in the static self while connected, and on()
 * reports whether it is set. screen() walks the active window into a numbered text listing and
 * keeps the numbered interactive nodes. tap() and type() resolve numbers through get() against the
 * latest listing. tap() falls back to text search and then a synthetic tap gesture. scroll()
 * swipes through gesture(), and global() forwards a system action. The nodes list is guarded by
 * this instance's monitor.
 */
package com.ralledor.assistant;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the current screen as text -- UI text, buttons, fields -- from the
 * accessibility tree, and performs taps, scrolls, typing and global actions
 * for Nova.
 */
public class NovaAccess extends AccessibilityService {

    /**
     * volatile makes the value set by the service visible to other threads calling on().
     */
    static volatile NovaAccess self;

    /** Interactive elements from the most recent read, so "tap 7" can find its
     *  node without walking the whole tree again. */
    private final List<AccessibilityNodeInfo> nodes = new ArrayList<>();

    @Override protected void onServiceConnected() { self = this; }
    /**
     * Events are ignored; the tree is read only when screen() is called.
     */
    @Override public void onAccessibilityEvent(AccessibilityEvent e) { /* on demand only */ }
    @Override public void onInterrupt() {}
    /**
     * Clearing self on unbind and destroy makes on() return false once the service is gone.
     */
    @Override public boolean onUnbind(Intent i) { self = null; return super.onUnbind(i); }
    @Override public void onDestroy() { self = null; super.onDestroy(); }

    static boolean on() { return self != null; }

    /** Read the screen as a numbered list of its elements. */
    synchronized String screen() {
        // Numbers from an earlier listing now refer to this read's nodes. If there is no root
        // window, the list stays empty and every get() fails until a read succeeds.
        nodes.clear();
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return "Screen not readable right now.";
        StringBuilder out = new StringBuilder();
        out.append("App: ").append(root.getPackageName()).append('\n');
        walk(root, out, 0);
        if (nodes.isEmpty()) out.append("(nothing interactive visible)");
        String s = out.toString();
        // Only the text is cut to 6000 characters. nodes keeps every item, so elements past the
        // cut can still be tapped by number.
        if (s.length() > 6000) s = s.substring(0, 6000) + "\n…";
        return s;
    }

    private void walk(AccessibilityNodeInfo n, StringBuilder out, int depth) {
        // Stops below depth 40. After 120 interactive nodes, everything else is skipped, including
        // label-only lines.
        if (n == null || depth > 40 || nodes.size() >= 120) return;
        // An invisible node hides its whole subtree.
        if (!n.isVisibleToUser()) return;

        String label = label(n);
        boolean interactive = n.isClickable() || n.isEditable() || n.isScrollable()
                || n.isCheckable() || n.isLongClickable();

        if (interactive || !label.isEmpty()) {
            // Numbers are 1-based positions in nodes, matching get(). Labelled nodes that are not
            // interactive are indented and get no number.
            if (interactive) { nodes.add(n); out.append('[').append(nodes.size()).append("] "); }
            else out.append("    ");
            String cls = n.getClassName() == null ? "" : n.getClassName().toString();
            // Keeps the short class name, so "android.widget.Button" becomes "Button". A name with
            // no dot stays whole, because lastIndexOf gives -1 and the substring starts at 0.
            out.append(cls.substring(cls.lastIndexOf('.') + 1));
            if (!label.isEmpty()) out.append(" \"").append(label).append('"');
            if (n.isEditable()) out.append(" (text field)");
            if (n.isScrollable()) out.append(" (scrollable)");
            if (n.isCheckable()) out.append(n.isChecked() ? " (on)" : " (off)");
            out.append('\n');
        }
        for (int i = 0; i < n.getChildCount(); i++) walk(n.getChild(i), out, depth + 1);
    }

    private static String label(AccessibilityNodeInfo n) {
        String t = n.getText() == null ? "" : n.getText().toString();
        String d = n.getContentDescription() == null ? "" : n.getContentDescription().toString();
        // Uses the text alone, the description alone, or "text / desc" when both exist and differ;
        // text "Send" with description "Send message" gives "Send / Send message".
        String s = t.isEmpty() ? d : (d.isEmpty() || d.equals(t) ? t : t + " / " + d);
        s = s.replace('\n', ' ').trim();
        // The label is capped at 80 characters plus an ellipsis.
        return s.length() > 80 ? s.substring(0, 80) + "…" : s;
    }

    private AccessibilityNodeInfo get(int index) {
        // index is 1-based; zero, negative or out-of-range values return null.
        synchronized (this) { return index >= 1 && index <= nodes.size() ? nodes.get(index - 1) : null; }
    }

    /** Tap by element number, or by visible text if no number was given. */
    String tap(int index, String text) {
        // A positive index uses the last listing; otherwise the node is looked up by its visible
        // text.
        AccessibilityNodeInfo n = index > 0 ? get(index) : find(text);
        if (n == null) return "Element not found. Call read_screen again.";
        // Clicking the node itself often does nothing; walk up to the nearest
        // clickable ancestor, which is what a real tap would land on.
        AccessibilityNodeInfo target = n;
        while (target != null && !target.isClickable()) target = target.getParent();
        // A click that finds no clickable ancestor, or one that returns false, falls through to
        // the gesture. The message always names the original node's label.
        if (target != null && target.performAction(AccessibilityNodeInfo.ACTION_CLICK))
            return "Tapped \"" + label(n) + "\"";

        // Last resort: a real gesture at its centre, so even views that fake a
        // click by intercepting raw touches are still reachable.
        Rect r = new Rect();
        n.getBoundsInScreen(r);
        // A 60 ms stroke that starts and ends at the same point acts as a tap. It is dispatched
        // without a callback, so the reply does not wait for the result.
        gesture(r.centerX(), r.centerY(), r.centerX(), r.centerY(), 60);
        return "Tapped \"" + label(n) + "\"";
    }

    private AccessibilityNodeInfo find(String text) {
        if (text == null || text.isEmpty()) return null;
        // Searching re-reads the screen, which renumbers the listing that earlier indices referred
        // to.
        screen(); // (re)build the list
        String q = text.toLowerCase(Locale.ROOT);
        synchronized (this) {
            // Tries an exact case-insensitive label match first, then a substring match. After
            // that it tries the platform's text search over the whole window, which can return
            // nodes that were never numbered.
            for (AccessibilityNodeInfo n : nodes)
                if (label(n).toLowerCase(Locale.ROOT).equals(q)) return n;
            for (AccessibilityNodeInfo n : nodes)
                if (label(n).toLowerCase(Locale.ROOT).contains(q)) return n;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return null;
        List<AccessibilityNodeInfo> hits = root.findAccessibilityNodeInfosByText(text);
        return hits.isEmpty() ? null : hits.get(0);
    }

    /** Put text into a field as a whole, not as keystrokes. */
    String type(int index, String text, boolean pressEnter) {
        AccessibilityNodeInfo n = index > 0 ? get(index) : null;
        // A missing, unknown or non-editable index falls back to whichever node holds input focus.
        if (n == null || !n.isEditable()) {
            AccessibilityNodeInfo root = getRootInActiveWindow();
            n = root == null ? null : root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        }
        if (n == null) return "No text field found. Tap the search box first.";

        n.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        // The text replaces the field's contents in one action, and ok reflects only this set-text
        // result.
        boolean ok = n.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
        // The enter action is sent only on API 30 and above, where ACTION_IME_ENTER exists.
        if (pressEnter && Build.VERSION.SDK_INT >= 30)
            n.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.getId());
        return ok ? "Typed \"" + text + "\"" + (pressEnter ? " and pressed enter" : "")
                  : "Could not type there";
    }

    /** Scroll the screen with a swipe gesture. */
    String scroll(String dir) {
        DisplayMetrics m = getResources().getDisplayMetrics();
        int w = m.widthPixels, h = m.heightPixels;
        // Swipe points are fractions of the screen. Any direction other than up, left or right
        // swipes from 70% to 30% of the height; on a 2400 px screen that is 1680 to 720.
        switch (dir) {
            case "up":    gesture(w/2, h*3/10, w/2, h*7/10, 350); break; // finger down => content up
            case "left":  gesture(w*8/10, h/2, w*2/10, h/2, 300); break;
            case "right": gesture(w*2/10, h/2, w*8/10, h/2, 300); break;
            default:      gesture(w/2, h*7/10, w/2, h*3/10, 350);
        }
        return "Scrolled " + dir;
    }

    String global(int action, String name) {
        // On success the action name itself is the reply.
        return performGlobalAction(action) ? name : "Could not " + name;
    }

    private void gesture(int x1, int y1, int x2, int y2, long ms) {
        Path p = new Path();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        GestureDescription g = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, ms)).build();
        // No callback or handler is passed, so gesture completion or cancellation is never
        // reported.
        dispatchGesture(g, null, null);
    }
}
