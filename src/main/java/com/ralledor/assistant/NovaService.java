/*
 * Runs as a foreground microphone service in which one background thread reads 16-bit mono PCM and
 * feeds it to a Vosk recognizer limited to a small phrase list. When a phrase containing "nova" is
 * heard, or a talk intent arrives, it opens a Realtime session. While the session is live, that
 * thread stops the mic and only polls for an inactivity timeout. It resumes recording once onEnded
 * clears rt. Static fields share state, the transcript and the UI listener with the activity, and
 * each Realtime callback is passed on to the overlay, the transcript and that listener.
 */
package com.ralledor.assistant;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * The always-on service: listens with AudioRecord, detects the wake word on-device (Vosk), runs the
 * voice session (Realtime), and shows a floating overlay when backgrounded. The activity is optional UI.
 */
public class NovaService extends Service implements Realtime.Listener {
    public static final String ACTION_STOP = "com.ralledor.STOP", ACTION_TALK = "com.ralledor.TALK";
    private static final String TAG = "Nova";
    /**
     * Sample rate for both AudioRecord and the Recognizer; at 2 bytes per mono sample, 24000
     * samples per second is 48000 bytes per second, which is where the 4800-byte 100 ms buffer and
     * the 48000-byte minimum record buffer come from.
     */
    private static final int SR = 24000;

    /** Set while listening is wanted. */
    static volatile boolean running = false;
    /**
     * Holds "idle", "loading", "off", "error:" followed by a message, or whatever state Realtime
     * reports; volatile so the activity always reads the latest value.
     */
    static volatile String state = "idle";
    static volatile UiListener ui;            // the open activity, if any
    /**
     * Guarded by synchronizing on the list itself, because the mic thread clears it and Realtime
     * callbacks append to it; the activity must lock it the same way before reading.
     */
    static final List<String[]> transcript = new ArrayList<>(); // [who, text] turns for the card

    /**
     * Gates the mic loop and is set only when false, so repeated start intents never spawn a
     * second mic thread; onDestroy clears it to end the loop, and the loop clears it when it ends,
     * so that after an error the next start runs a new one.
     */
    private volatile boolean alive = false;
    private Thread loop;
    private Model model;
    private Overlay overlay;
    private PowerManager.WakeLock cpu;
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
    /**
     * Non-null exactly while a session is live; the mic thread polls it, and onEnded sets it back
     * to null.
     */
    private volatile Realtime rt;
    private ToneGenerator tone;
    /**
     * Set by onStartCommand while no session is live and consumed by the mic thread after its next
     * read, so a button press waits at most about one 100 ms read.
     */
    private volatile boolean talkRequested = false;

    public interface UiListener { void onState(String s); void onUserText(String t); void onNovaText(String t, boolean done); }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * startForegroundNow runs on every non-stop start, since a service launched with
     * startForegroundService must call startForeground promptly; a stop intent returns before that
     * and before any thread starts.
     */
    @Override public int onStartCommand(Intent i, int f, int s) {
        String a = i == null ? null : i.getAction();
        if (ACTION_STOP.equals(a)) { stopSelf(); return START_NOT_STICKY; }
        startForegroundNow();
        if (!alive) { alive = true; running = true; loop = new Thread(this::run, "nova-mic"); loop.start(); }
        if (ACTION_TALK.equals(a) && rt == null) talkRequested = true;
        return START_STICKY;
    }

    private void startForegroundNow() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("nova", "Nova listening", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, NovaService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "nova")
                .setSmallIcon(R.drawable.ic_nova).setContentTitle("Nova is listening")
                .setContentText("Say \"Hey Nova\" anytime")
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Stop", stop).build())
                .setOngoing(true).build();
        // The microphone type lets the service keep recording while the app is in the background;
        // id 7 identifies this notification.
        startForeground(7, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }

    /**
     * Copies ui into a local first, so a concurrent change to null between the check and the call
     * cannot throw.
     */
    private void setState(String s) { state = s; UiListener u = ui; if (u != null) u.onState(s); }

    /**
     * The ".ok" marker is created only after the whole copy succeeds, so an interrupted copy is
     * simply redone on the next start.
     */
    private File unpackModel() throws Exception {
        File dst = new File(getFilesDir(), "vosk"), ok = new File(dst, ".ok");
        if (ok.exists()) return dst;
        copyAssets("vosk", dst);
        ok.createNewFile();
        return dst;
    }

    /**
     * Recursive copy: a path whose list has no children is treated as a file and streamed in 64
     * KiB chunks; otherwise its directory is created and each child is copied.
     */
    private void copyAssets(String path, File dst) throws Exception {
        String[] kids = getAssets().list(path);
        if (kids == null || kids.length == 0) {          // it's a file
            dst.getParentFile().mkdirs();
            try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(dst)) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
            }
            return;
        }
        dst.mkdirs();
        for (String k : kids) copyAssets(path + "/" + k, new File(dst, k));
    }

    private void run() {
        cpu = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nova:mic");
        cpu.acquire();
        try { tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 70); } catch (Throwable ignored) { }
        AudioRecord mic = null;
        Recognizer rec = null;
        AcousticEchoCanceler aec = null;
        NoiseSuppressor ns = null;
        try {
            setState("loading");
            // If loading fails, model stays null and rec is never created, but the loop still runs
            // so talk requests keep working.
            model = new Model(unpackModel().getAbsolutePath());
        } catch (Throwable e) { Log.e(TAG, "vosk", e); setState("error:Wake word model failed to load"); }
        int min = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        byte[] buf = new byte[4800];   // 100 ms
        long lastReset = System.currentTimeMillis();
        try {
            mic = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SR,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 48000));
            if (AcousticEchoCanceler.isAvailable()) {      // cancel Nova's own voice so it can't self-trigger
                aec = AcousticEchoCanceler.create(mic.getAudioSessionId());
                if (aec != null) aec.setEnabled(true);
            }
            if (NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(mic.getAudioSessionId());
                if (ns != null) ns.setEnabled(true);
            }
            mic.startRecording();
            if (model != null) rec = new Recognizer(model, SR,
                    "[\"hey nova\", \"nova\", \"okay nova\", \"[unk]\"]");
            setState("idle");
            while (alive) {
                int n = mic.read(buf, 0, buf.length);
                if (n <= 0) continue;
                // The chunk just read is dropped, the recorder is stopped for the whole session,
                // and on return the recognizer is reset so no speech from before the session
                // remains.
                if (rt != null) {            // live session: pause the mic so the wake-word recognizer hears nothing
                    mic.stop();
                    while (alive && rt != null) { // live session: no wake-word processing; enforce the inactivity timeout
                        Realtime r = rt;
                        // Closes an open session once no audio is playing and lastActivity is over
                        // 15000 ms old; with 200 ms sleeps, the close lands within about 200 ms of
                        // the limit.
                        if (r != null && r.isOpen() && !r.audioPlaying() && System.currentTimeMillis() - r.lastActivity > 15000) r.close();
                        Thread.sleep(200);
                    }
                    if (alive) mic.startRecording();
                    if (rec != null) rec.reset();     // never carry speech across the session boundary
                    continue;
                }
                if (talkRequested) { talkRequested = false; startConversation(false); continue; }
                if (rec == null) continue;        // no wake word available: only the button can talk
                boolean trig;
                // acceptWaveForm returns true when an utterance is final, with text under "text";
                // otherwise the partial text is under "partial". For example, a partial of "okay
                // nova" triggers before the speaker pauses.
                if (rec.acceptWaveForm(buf, n)) trig = hasWake(rec.getResult(), "text");
                else trig = hasWake(rec.getPartialResult(), "partial");
                if (trig) { rec.reset(); startConversation(true); continue; }
                // reset periodically so speech can't accumulate and later false-trigger
                if (System.currentTimeMillis() - lastReset > 30000L) {
                    lastReset = System.currentTimeMillis();
                    rec.reset();
                }
            }
        } catch (Throwable e) { Log.e(TAG, "mic loop", e); setState("error:Microphone is not available"); }
        finally {
            // Cleanup runs whether the loop ended by alive turning false or by an exception; stop
            // may throw if recording never started, so it is wrapped before release.
            if (mic != null) {
                try { mic.stop(); } catch (Throwable ignored) { }
                mic.release();
            }
            if (rec != null) rec.close();
            if (aec != null) aec.release();
            if (ns != null) ns.release();
            if (cpu != null && cpu.isHeld()) cpu.release();
            alive = false;                   // last, after this thread's wake lock is released
        }
    }

    /**
     * Any JSON parse failure, or a missing key, counts as no wake word.
     */
    private static boolean hasWake(String json, String k) {
        try { return new JSONObject(json).optString(k, "").contains("nova"); }
        catch (Exception e) { return false; }
    }

    /** Opens a new voice session, showing the overlay or the card. */
    private void startConversation(boolean wake) {
        Log.i(TAG, "wake " + wake);
        if (tone != null) tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 150);
        // Each session starts with an empty transcript, so the card shows only this conversation.
        synchronized (transcript) { transcript.clear(); }
        speakerOn(true);
        KeyguardManager km = getSystemService(KeyguardManager.class);
        boolean lockedScreen = km != null && km.isKeyguardLocked();
        // The overlay is used only when no activity is attached, the screen is unlocked and the
        // overlay is allowed; otherwise the card path wakes the screen and opens the activity.
        if (ui == null && !lockedScreen && Overlay.allowed(this)) {
            // The overlay's close action reads rt at click time, so it ends whichever session is
            // current.
            if (overlay == null) overlay = new Overlay(this, () -> { Realtime r = rt; if (r != null) r.close(); });
            overlay.show();
        } else showCard();                  // card wakes the screen and opens the activity
        // The service is both the context and the listener, so every session event comes back
        // through the callbacks below.
        rt = new Realtime(this, this);
        rt.start();
    }

    /** Show the response card: wakes a dark screen and opens the activity with the card extra. */
    private void showCard() {
        try {
            PowerManager pm = getSystemService(PowerManager.class);
            // The screen wake lock is acquired with a 5000 ms timeout, so it releases itself
            // without an explicit release.
            if (!pm.isInteractive())
                pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "nova:screen").acquire(5000);
            if (ui == null && Settings.canDrawOverlays(this))
                startActivity(new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("card", true));
        } catch (Throwable e) { Log.w(TAG, "card", e); }
    }

    /** Routes audio for the session (headset, else loudspeaker) while Nova is active,
     *  and restores normal routing when done. */
    private void speakerOn(boolean on) {
        AudioManager am = getSystemService(AudioManager.class);
        try {
            if (on) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // API 31 and later route through communication devices; earlier versions only
                // toggle the speakerphone.
                if (Build.VERSION.SDK_INT >= 31) {
                    // prefer a Bluetooth or wired headset, else the built-in loudspeaker
                    for (AudioDeviceInfo d : am.getAvailableCommunicationDevices())
                        if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                                || d.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                            am.setCommunicationDevice(d); return;
                        }
                    for (AudioDeviceInfo d : am.getAvailableCommunicationDevices())
                        if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) { am.setCommunicationDevice(d); return; }
                } else am.setSpeakerphoneOn(true);
            } else {
                if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
                else am.setSpeakerphoneOn(false);
                am.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Throwable ignored) { }
    }

    // ===== Realtime.Listener =====
    @Override public void onState(String s) {
        setState(s);
        // Any state other than "ended" while a session is live and no activity is attached brings
        // up the overlay, so closing the activity mid-session moves the conversation there.
        if (rt != null && ui == null && Overlay.allowed(this) && !s.equals("ended")) {
            if (overlay == null) overlay = new Overlay(this, () -> { Realtime r = rt; if (r != null) r.close(); });
            overlay.show();
        }
        // Reads overlay into a local, as the other callbacks do, since these callbacks may run off
        // the thread that sets it.
        Overlay o = overlay; if (o != null) o.state(s);
    }
    @Override public void onUserText(String t) {
        if (t.isEmpty()) return;
        Overlay o = overlay; if (o != null) o.userText(t);
        synchronized (transcript) { transcript.add(new String[]{"you", t}); }
        UiListener u = ui; if (u != null) u.onUserText(t);
    }
    @Override public void onNovaText(String t, boolean done) {
        Overlay o = overlay; if (o != null) o.novaText(t, done);
        // Only finished Nova replies are stored, while partial text still streams to the overlay
        // and the activity.
        if (done) { synchronized (transcript) { transcript.add(new String[]{"nova", t}); } }
        UiListener u = ui; if (u != null) u.onNovaText(t, done);
    }
    @Override public void onEnded() {
        // Clearing rt lets the mic loop's inner wait exit, restart recording and resume wake-word
        // detection.
        rt = null;                           // the next wake word may open a fresh session
        Overlay o = overlay; if (o != null) o.hide();
        synchronized (pending) { pending.clear(); }
        speakerOn(false);                    // restore normal routing
        if (tone != null) tone.startTone(ToneGenerator.TONE_PROP_ACK, 120); // "done" chime
        setState("idle");
    }

    @Override public void onDestroy() {
        alive = false;
        running = false;
        // Closing the session lets the mic thread leave its session wait, so the bounded 1500 ms
        // join can return sooner.
        Realtime r = rt;                           // close first so the mic thread returns promptly
        if (r != null) r.close();
        try { if (loop != null) loop.join(1500); } catch (InterruptedException ignored) { }
        if (model != null) model.close();
        if (tone != null) tone.release();
        setState("off");
        super.onDestroy();
    }

    /**
     * Entry point for callers; talk=true adds ACTION_TALK so a session starts without a wake word.
     */
    static void start(Context c, boolean talk) {
        Intent i = new Intent(c, NovaService.class);
        if (talk) i.setAction(ACTION_TALK);
        c.startForegroundService(i);
    }
}
