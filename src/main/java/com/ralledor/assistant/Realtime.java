/*
 * Runs one voice session with a realtime speech model over WebRTC. start fetches a client secret
 * and model name, builds a peer connection with a microphone track and an events data channel, and
 * trades an SDP offer for an answer over HTTP. When the channel opens, onOpen configures the
 * session and asks for a greeting. Server events then arrive as JSON in handle, which drives
 * Listener callbacks and passes function calls to Tools through handleTool. Setup and tool work
 * share one single-thread executor, so they run in submission order, and close tears everything
 * down exactly once.
 */
package com.ralledor.assistant;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * OpenAI Realtime API client over WebRTC (audio + data channel).
 * Audio goes over the mic track; control/events go over the oai-events data channel.
 * onEnded is called when the session is closed.
 */
public class Realtime {
  /**
   * Posted with an empty JSON body in start; the reply must carry a non-empty client_secret and
   * may carry a model name that replaces the default.
   */
  public static final String KEY_URL =
      "https://api.example/book/api/realtime/public-key";

  /**
   * Callbacks can arrive on the thread that calls start, the worker executor, WebRTC observer
   * threads or the thread fail starts, so a listener cannot assume any particular thread.
   */
  public interface Listener {
    void onState(String s);          // connecting/listening/thinking/speaking/tool:x/ended/error:..
    void onUserText(String text);    // what user said
    void onNovaText(String text, boolean done); // Nova's words so far
    void onEnded();
  }

  private static final String TAG = "NovaRT";
  private final Context ctx;
  private final Listener cb;
  private final Tools tools;
  /**
   * A single thread, so connection setup and every tool call run one at a time, in the order they
   * were submitted.
   */
  private final ExecutorService work = Executors.newSingleThreadExecutor();

  /**
   * Static and created lazily under the class lock, so WebRTC initialization and the audio device
   * module happen once per process; close never disposes them.
   */
  private static PeerConnectionFactory factory;
  private static JavaAudioDeviceModule adm;
  private PeerConnection pc;
  private DataChannel dc;
  private AudioTrack mic;
  private AudioSource micSrc;
  /**
   * open makes onOpen run at most once, and closed makes close idempotent and stops send. Both are
   * volatile because WebRTC callback threads read them.
   */
  private volatile boolean open = false, closed = false;
  /**
   * Collects transcript deltas for the reply in progress and is cleared when that reply's done
   * event arrives.
   */
  private final StringBuilder novaText = new StringBuilder();

  /**
   * The 30 second read timeout bounds both the key request and the SDP exchange.
   */
  static final OkHttpClient http = new OkHttpClient.Builder()
      .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

  public Realtime(Context ctx, Listener cb) {
    // Keeps the application context so the session does not hold on to an activity, but Tools
    // receives the context exactly as it was passed in.
    this.ctx = ctx.getApplicationContext();
    this.cb = cb;
    this.tools = new Tools(ctx);
  }

  private static synchronized PeerConnectionFactory factory(Context ctx) {
    if (factory == null) {
      PeerConnectionFactory.initialize(
          PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions());
      adm = JavaAudioDeviceModule.builder(ctx)
          .setUseHardwareAcousticEchoCanceler(true)
          .setUseHardwareNoiseSuppressor(true)
          .createAudioDeviceModule();
      factory = PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory();
    }
    return factory;
  }

  /**
   * Returns right after reporting connecting. All network and WebRTC setup runs on the worker
   * thread, and any throwable there becomes fail with a generic message, which closes the session.
   */
  public void start() {
    cb.onState("connecting");
    work.execute(() -> {
      try {
        PeerConnectionFactory f = factory(ctx);

        // key + model from server
        String clientSecret; String model = "gpt-realtime";
        // This blocking call is allowed because it runs on the worker. Try-with-resources closes
        // the response even if parsing throws.
        try (Response r = http.newCall(new Request.Builder().url(KEY_URL)
            .post(RequestBody.create("{}", MediaType.get("application/json"))).build()).execute()) {
          JSONObject j = new JSONObject(r.body().string());
          clientSecret = j.optString("client_secret", "");
          if (j.has("model")) model = j.getString("model");
        }
        // Without a secret the SDP request cannot be authorised, so setup stops here.
        if (clientSecret.isEmpty()) throw new Exception("no voice key");

        // onIceCandidate does nothing, so candidates reach the server only inside the offer SDP.
        // This latch lets setup wait for gathering to finish before the SDP is read.
        final CountDownLatch gathered = new CountDownLatch(1);
        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(
            Collections.singletonList(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()));
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // Built under close's lock, and not at all once close has run, so a close during the key
        // request leaves no connection, mic track or channel behind.
        synchronized (Realtime.this) {
          if (closed) return;
          pc = f.createPeerConnection(cfg, new PeerConnection.Observer() {
            @Override public void onIceCandidate(IceCandidate c) {}
            @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
            @Override public void onAddStream(MediaStream s) {}
            @Override public void onRemoveStream(MediaStream s) {}
            @Override public void onDataChannel(DataChannel d) {}
            @Override public void onRenegotiationNeeded() {}
            @Override public void onIceConnectionReceivingChange(boolean b) {}
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
            @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
            @Override public void onAddTrack(RtpReceiver r, MediaStream[] s) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
              if (s == PeerConnection.IceGatheringState.COMPLETE) gathered.countDown();
            }
            @Override public void onConnectionChange(PeerConnection.PeerConnectionState s) {
              Log.i(TAG, "pc " + s);
              // Either state ends the session with an error, unless close has already run.
              if (s == PeerConnection.PeerConnectionState.FAILED || s == PeerConnection.PeerConnectionState.DISCONNECTED) {
                if (!closed) fail("Connection lost.");
              }
            }
          });

          micSrc = f.createAudioSource(new MediaConstraints());
          mic = f.createAudioTrack("mic", micSrc);
          // The mic track must be added before the offer is created so that the offer contains an
          // audio section; onAddTrack ignores the remote track.
          pc.addTrack(mic, Collections.singletonList("nova"));

          // The channel is created before the offer for the same reason, and every JSON event in
          // both directions travels over it.
          dc = pc.createDataChannel("oai-events", new DataChannel.Init());
          dc.registerObserver(new DataChannel.Observer() {
            @Override public void onStateChange() {
              // onStateChange can fire several times, and the open flag makes the first OPEN the
              // only one that triggers session setup.
              if (dc != null && dc.state() == DataChannel.State.OPEN && !open) { open = true; onOpen(); }
            }
            @Override public void onMessage(DataChannel.Buffer buffer) {
              // Copies the remaining bytes out of the buffer and decodes them as UTF-8 text before
              // parsing.
              ByteBuffer bb = buffer.data; byte[] b = new byte[bb.remaining()]; bb.get(b);
              handle(new String(b, StandardCharsets.UTF_8));
            }
            @Override public void onBufferedAmountChange(long previousAmount) {}
          });
        }

        // Creates the offer and then applies it locally, which starts ICE gathering. The wait is
        // capped at 3 seconds; after that the description is read with whatever candidates it
        // holds by then.
        SessionDescription offer = sdp(true, null);
        sdp(false, offer);
        gathered.await(3, TimeUnit.SECONDS);
        String sdp = pc.getLocalDescription().description;

        String answerSdp;
        // The model chosen by the key endpoint goes into the query. On success the body is the
        // answer SDP; otherwise its text goes into the exception message.
        try (Response r = http.newCall(new Request.Builder()
            .url("https://api.openai.com/v1/realtime/calls?model=" + model)
            .header("Authorization", "Bearer " + clientSecret)
            .post(RequestBody.create(sdp, MediaType.get("application/sdp"))).build()).execute()) {
          answerSdp = r.body().string();
          if (!r.isSuccessful()) throw new Exception("calls " + r.code() + " " + answerSdp);
        }
        // Once the answer is applied, the connection completes asynchronously, and onOpen runs
        // later from the data channel observer.
        setRemote(new SessionDescription(SessionDescription.Type.ANSWER, answerSdp));
      } catch (Throwable e) {
        Log.e(TAG, "start", e);
        // A close during setup disposes what the later steps use; that is no connection error.
        if (!closed) fail("Could not connect. Check the internet.");
      }
    });
  }

  /**
   * Turns the callback-style WebRTC call into a blocking one. With create true it returns the new
   * offer; with create false it applies localOffer and returns null. It waits up to 10 seconds,
   * and an error from either failure callback is rethrown.
   */
  private SessionDescription sdp(boolean create, SessionDescription localOffer) throws Exception {
    // One-element arrays let the anonymous observer store results that the waiting thread reads
    // after the latch is released.
    final SessionDescription[] out = new SessionDescription[1];
    final String[] err = new String[1];
    final CountDownLatch l = new CountDownLatch(1);
    SdpObserver o = new SdpObserver() {
      @Override public void onCreateSuccess(SessionDescription sd) { out[0] = sd; l.countDown(); }
      @Override public void onCreateFailure(String s) { err[0] = s; l.countDown(); }
      @Override public void onSetSuccess() { l.countDown(); }
      @Override public void onSetFailure(String s) { err[0] = s; l.countDown(); }
    };
    if (create) pc.createOffer(o, new MediaConstraints());
    else pc.setLocalDescription(o, localOffer);
    l.await(10, TimeUnit.SECONDS);
    if (err[0] != null) throw new Exception(err[0]);
    return out[0];
  }

  /**
   * Uses the same blocking pattern as sdp to apply the remote answer.
   */
  private void setRemote(SessionDescription answer) throws Exception {
    final String[] err = new String[1];
    final CountDownLatch l = new CountDownLatch(1);
    pc.setRemoteDescription(new SdpObserver() {
      @Override public void onCreateSuccess(SessionDescription sd) {}
      @Override public void onCreateFailure(String s) { err[0] = s; l.countDown(); }
      @Override public void onSetSuccess() { l.countDown(); }
      @Override public void onSetFailure(String s) { err[0] = s; l.countDown(); }
    }, answer);
    l.await(10, TimeUnit.SECONDS);
    if (err[0] != null) throw new Exception(err[0]);
  }

  /**
   * Built fresh on each session start, so the prompt carries the device's local date and time,
   * written in English as weekday, day, month name, year and 12-hour time.
   */
  private String instructions() {
    SimpleDateFormat f = new SimpleDateFormat("EEEE, d MMMM yyyy, h:mm a", Locale.ENGLISH);
    return "You are Nova, a smart, warm voice assistant on the user's Android phone, like Siri or Google Assistant. "
        + "Current local date and time: " + f.format(new Date()) + ". "
        + "Speak naturally and briefly (1-3 short sentences) unless the user asks for detail. "
        + "Reply in the language the user speaks: English, or Urdu/Hindi in a natural Roman-Urdu style mix if they speak that. "
        + "For any question about current events, news, prices, weather, scores, people, places or facts you are not sure of, "
        + "ALWAYS call web_search first, then answer from the results and mention the source briefly. "
        + "You can act on the phone with tools: open_app, call_contact, set_alarm, set_timer, open_url, navigate, send_whatsapp, flashlight. "
        + "You CAN operate any app on the phone like a human: use open_app, then read_screen to see it, then tap, type_text, scroll, go_back, and read_screen again after each step, until the task is fully done (for example: open YouTube and go to Downloads; search something inside an app; open a chat). "
        + "Never say you cannot navigate inside apps. While doing multi-step tasks, do not talk between steps; speak only a short line when done. "
        + "Confirm briefly after doing an action. Never invent results. "
        + "When the user says bye, stop, thanks that's all, or similar, say a short goodbye and call end_conversation.";
  }

  /**
   * Runs once, from the data channel observer. It sends session.update and then response.create,
   * in that order, so that the greeting is requested after the new settings.
   */
  private void onOpen() {
    try {
      JSONObject session = new JSONObject()
          .put("type", "realtime")
          .put("instructions", instructions())
          .put("audio", new JSONObject()
              .put("input", new JSONObject()
                  .put("transcription", new JSONObject().put("model", "gpt-4o-mini-transcribe"))
                  .put("noise_reduction", new JSONObject().put("type", "near_field"))
                  .put("turn_detection", new JSONObject()
                      .put("type", "server_vad").put("threshold", 0.6).put("prefix_padding_ms", 300)
                      .put("silence_duration_ms", 600).put("create_response", true).put("interrupt_response", true)))
              .put("output", new JSONObject().put("voice", "marin")))
          .put("tools", Tools.schema())
          .put("tool_choice", "auto");
      send(new JSONObject().put("type", "session.update").put("session", session));
      // Greet immediately.
      send(new JSONObject().put("type", "response.create").put("response",
          new JSONObject().put("instructions",
              "Greet the user in one very short sentence and ask how you can help.")));
    } catch (Exception e) { Log.e(TAG, "session", e); }
    // Reported even when building the session JSON fails, because the channel is open either way.
    cb.onState("listening");
  }

  private void send(JSONObject ev) {
    // Reads the field into a local once, so a concurrent close that nulls it cannot slip in
    // between the check and the send. After close, events are dropped.
    DataChannel dc = this.dc;
    if (dc == null || closed) return;
    // false marks the buffer as text rather than binary.
    dc.send(new DataChannel.Buffer(
        ByteBuffer.wrap(ev.toString().getBytes(StandardCharsets.UTF_8)), false));
  }

  /**
   * Maps each server event type to listener states and transcript callbacks and refreshes
   * lastActivity for speech, transcript and response events. Unknown types are ignored, and parse
   * errors are only logged.
   */
  private void handle(String raw) {
    try {
      JSONObject ev = new JSONObject(raw);
      switch (ev.optString("type")) {
        case "output_audio_buffer.started":
          // The speaking flag feeds audioPlaying and the goodbye wait in handleTool.
          speaking = true; lastActivity = System.currentTimeMillis(); cb.onState("speaking"); break;
        case "output_audio_buffer.stopped":
        case "output_audio_buffer.cleared":
          speaking = false;
          lastActivity = System.currentTimeMillis();
          cb.onState("listening");
          break;
        case "input_audio_buffer.speech_started":
          lastActivity = System.currentTimeMillis();
          cb.onState("listening"); break;
        case "input_audio_buffer.speech_stopped":
          lastActivity = System.currentTimeMillis();
          cb.onState("thinking"); break;
        case "conversation.item.input_audio_transcription.completed":
          cb.onUserText(ev.optString("transcript").trim()); break;
        // Both event names for transcript deltas are accepted and handled the same way.
        case "response.output_audio_transcript.delta":
        case "response.audio_transcript.delta":
          novaText.append(ev.optString("delta"));
          cb.onNovaText(novaText.toString(), false);
          lastActivity = System.currentTimeMillis();
          break;
        case "response.output_audio_transcript.done":
        case "response.audio_transcript.done":
          // Prefers the server's full transcript and falls back to the accumulated deltas when
          // that field is missing. The reset afterwards starts the next reply empty.
          cb.onNovaText(ev.optString("transcript", novaText.toString()), true);
          novaText.setLength(0); break;
        case "response.function_call_arguments.done":
          // Missing arguments default to an empty object.
          handleTool(ev.optString("call_id"), ev.optString("name"), ev.optString("arguments", "{}"));
          break;
        case "response.done":
          lastActivity = System.currentTimeMillis();
          break;
        case "error":
          Log.e(TAG, "server error: " + raw); break;
      }
    } catch (Exception e) { Log.e(TAG, "msg", e); }
  }

  /**
   * Time in milliseconds of the latest speech, transcript, response or tool event.
   */
  volatile long lastActivity = System.currentTimeMillis();
  volatile boolean speaking = false;
  public boolean audioPlaying() { return speaking; }
  public boolean isOpen() { return open && !closed; }
  // Audio goes over the WebRTC mic track, so this is a no-op.
  public void sendAudio(byte[] frame, int bytes) {}

  /**
   * Reports tool:name at once, then on the worker runs the tool, sends its output as a
   * function_call_output item and asks for a new response so the model can speak about it.
   * end_conversation is answered here instead of by Tools and gets no follow-up response.
   */
  private void handleTool(String callId, String name, String argsStr) {
    cb.onState("tool:" + name);
    work.execute(() -> {
      String result;
      boolean end = false;
      try {
        JSONObject args = new JSONObject(argsStr.isEmpty() ? "{}" : argsStr);
        if (name.equals("end_conversation")) { end = true; result = "ok"; }
        else result = tools.run(name, args);
      } catch (Throwable t) { result = "error: " + t.getMessage(); }
      // Only the first 200 characters are logged, so a 500-character result logs 200.
      Log.i(TAG, "tool " + name + " -> " + (result.length() > 200 ? result.substring(0, 200) : result));

      try {
        send(new JSONObject().put("type", "conversation.item.create").put("item",
            new JSONObject().put("type", "function_call_output").put("call_id", callId).put("output", result)));
        if (!end) {
          send(new JSONObject().put("type", "response.create"));
        }
      } catch (Exception ignore) {}
      lastActivity = System.currentTimeMillis();
      if (end) {
        // Let pending assistant audio finish, then end the session.
        try { Thread.sleep(800); long t0 = System.currentTimeMillis();
          while (speaking && System.currentTimeMillis() - t0 < 15000) Thread.sleep(100);
        } catch (InterruptedException ignore) {}
        close();
      }
    });
  }

  /**
   * close runs on a separate thread so the connection is not torn down from inside its own
   * observer callback.
   */
  private void fail(String msg) { cb.onState("error:" + msg); new Thread(this::close).start(); }

  /**
   * Synchronized together with the closed check, so concurrent calls from fail, a tool or the user
   * release resources only once. Each disposal sits in its own guard so that one failure does not
   * skip the rest.
   */
  public synchronized void close() {
    if (closed) return;
    closed = true;
    try { if (dc != null) { dc.unregisterObserver(); dc.close(); dc.dispose(); } } catch (Throwable ignore) {}
    try { if (pc != null) { pc.close(); pc.dispose(); } } catch (Throwable ignore) {}
    try { if (micSrc != null) micSrc.dispose(); } catch (Throwable ignore) {}
    // Nulling these makes send and the data channel observer treat the session as gone.
    dc = null; pc = null; mic = null; micSrc = null;
    speaking = false;
    cb.onState("ended");
    cb.onEnded();
    // Tasks already queued still finish, but the executor starts no new work after this.
    work.shutdown();
  }
}
