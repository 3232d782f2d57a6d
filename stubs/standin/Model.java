/*
 * A plain stand-in for the realtime voice model, which can't be rebuilt here. It answers the app's
 * SDP offer with a real webrtc-java peer (audio and the "oai-events" data channel) and speaks the
 * events the app reads. What the user says comes from say(): a line that names a tool of the
 * session's tool list followed by JSON arguments becomes that function call, whose output is
 * spoken back after the app's function_call_output and response.create; any other line is
 * answered by speaking back what was heard.
 */
package standin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays the realtime model for the app. answer() accepts the app's SDP offer on a webrtc-java
 * peer, and handle() logs each event from the data channel. handle() also keeps the session's tool
 * names and holds the latest function output until response.create. say() sends one user turn.
 */
public class Model {
  private static PeerConnectionFactory factory;
  private RTCPeerConnection pc;
  private volatile RTCDataChannel dc;
  /** Tool names from the latest session.update. */
  final Set<String> tools = ConcurrentHashMap.newKeySet();
  /** Every event the app sent, in order. */
  public final List<JSONObject> received = new CopyOnWriteArrayList<>();
  private volatile String output;

  private static synchronized PeerConnectionFactory factory() {
    if (factory == null) factory = new PeerConnectionFactory(new HeadlessAudioDeviceModule());
    return factory;
  }

  String answer(String offer) throws Exception {
    CountDownLatch gathered = new CountDownLatch(1);
    pc = factory().createPeerConnection(new RTCConfiguration(), new PeerConnectionObserver() {
      @Override public void onIceCandidate(RTCIceCandidate c) {}
      @Override public void onIceGatheringChange(RTCIceGatheringState s) { if (s == RTCIceGatheringState.COMPLETE) gathered.countDown(); }
      @Override public void onDataChannel(RTCDataChannel d) {
        dc = d;
        d.registerObserver(new RTCDataChannelObserver() {
          @Override public void onBufferedAmountChange(long previous) {}
          @Override public void onStateChange() {}
          @Override public void onMessage(RTCDataChannelBuffer b) {
            byte[] raw = new byte[b.data.remaining()];
            b.data.get(raw);
            try { handle(new JSONObject(new String(raw, StandardCharsets.UTF_8))); }
            catch (Exception e) { throw new IllegalStateException(e); }
          }
        });
      }
    });
    await(l -> pc.setRemoteDescription(new RTCSessionDescription(RTCSdpType.OFFER, offer), set(l)));
    RTCSessionDescription[] answer = new RTCSessionDescription[1];
    await(l -> pc.createAnswer(new RTCAnswerOptions(), new CreateSessionDescriptionObserver() {
      @Override public void onSuccess(RTCSessionDescription d) { answer[0] = d; l.countDown(); }
      @Override public void onFailure(String error) { l.countDown(); }
    }));
    await(l -> pc.setLocalDescription(answer[0], set(l)));
    gathered.await(5, TimeUnit.SECONDS);
    return pc.getLocalDescription().sdp;
  }

  private interface Step { void run(CountDownLatch l); }

  private static void await(Step s) throws InterruptedException {
    CountDownLatch l = new CountDownLatch(1);
    s.run(l);
    l.await(10, TimeUnit.SECONDS);
  }

  private static SetSessionDescriptionObserver set(CountDownLatch l) {
    return new SetSessionDescriptionObserver() {
      @Override public void onSuccess() { l.countDown(); }
      @Override public void onFailure(String error) { l.countDown(); }
    };
  }

  private void handle(JSONObject ev) throws Exception {
    received.add(ev);
    switch (ev.optString("type")) {
      case "session.update": {
        JSONArray t = ev.getJSONObject("session").optJSONArray("tools");
        tools.clear();
        for (int i = 0; t != null && i < t.length(); i++) tools.add(t.getJSONObject(i).getString("name"));
        break;
      }
      case "conversation.item.create":
        output = ev.getJSONObject("item").optString("output");
        break;
      case "response.create": {
        String o = output;
        output = null;
        if (o != null) speak(o);
        send(new JSONObject().put("type", "response.done"));
        break;
      }
    }
  }

  /** One spoken turn of the user's. */
  public void say(String line) throws Exception {
    send(new JSONObject().put("type", "input_audio_buffer.speech_started"));
    send(new JSONObject().put("type", "input_audio_buffer.speech_stopped"));
    send(new JSONObject().put("type", "conversation.item.input_audio_transcription.completed").put("transcript", line));
    String[] call = line.trim().split("\\s+", 2);
    // A tool is called only when the line starts with its name, whereas the real model picks calls
    // from the meaning of what it hears.
    if (tools.contains(call[0]))
      send(new JSONObject().put("type", "response.function_call_arguments.done").put("call_id", "call_" + UUID.randomUUID())
          .put("name", call[0]).put("arguments", call.length > 1 ? call[1] : "{}"));
    else speak(line);
  }

  /**
   * Only the transcript events of a reply are sent, with no audio, since no track is added to the
   * peer; the real model streams its speech on an audio track.
   */
  private void speak(String text) throws Exception {
    send(new JSONObject().put("type", "output_audio_buffer.started"));
    StringBuilder sofar = new StringBuilder();
    for (String w : text.split("(?<= )")) {
      sofar.append(w);
      send(new JSONObject().put("type", "response.output_audio_transcript.delta").put("delta", w));
    }
    send(new JSONObject().put("type", "response.output_audio_transcript.done").put("transcript", sofar.toString()));
    send(new JSONObject().put("type", "output_audio_buffer.stopped"));
  }

  private void send(JSONObject ev) throws Exception {
    RTCDataChannel d = dc;
    if (d != null) d.send(new RTCDataChannelBuffer(ByteBuffer.wrap(ev.toString().getBytes(StandardCharsets.UTF_8)), false));
  }
}
