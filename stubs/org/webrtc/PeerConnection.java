/* Stand-in for the Android WebRTC class of this name, handing on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc;

import java.util.List;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

public class PeerConnection {
  /** Each enum is named as webrtc-java names it, so states map by name. */
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED }
  /** webrtc-java only speaks unified plan. */
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public static class IceServer {
    final String uri;

    private IceServer(String uri) { this.uri = uri; }

    public static Builder builder(String uri) { return new Builder(uri); }

    public static class Builder {
      private final String uri;

      Builder(String uri) { this.uri = uri; }

      public IceServer createIceServer() { return new IceServer(uri); }
    }
  }

  public static class RTCConfiguration {
    final List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  public interface Observer {
    void onSignalingChange(SignalingState s);
    void onIceConnectionChange(IceConnectionState s);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState s);
    void onIceCandidate(IceCandidate c);
    void onIceCandidatesRemoved(IceCandidate[] c);
    void onAddStream(MediaStream s);
    void onRemoveStream(MediaStream s);
    void onDataChannel(DataChannel d);
    void onRenegotiationNeeded();
    void onAddTrack(RtpReceiver r, MediaStream[] s);
    void onConnectionChange(PeerConnectionState s);
  }

  private final RTCPeerConnection pc;

  PeerConnection(dev.onvoid.webrtc.PeerConnectionFactory f, dev.onvoid.webrtc.RTCConfiguration cfg, Observer o) {
    // The adapter forwards no onIceCandidatesRemoved, onAddStream or onRemoveStream calls, which
    // Android's PeerConnection does deliver to its Observer.
    pc = f.createPeerConnection(cfg, new PeerConnectionObserver() {
      @Override public void onSignalingChange(RTCSignalingState s) { o.onSignalingChange(SignalingState.valueOf(s.name())); }
      @Override public void onConnectionChange(RTCPeerConnectionState s) { o.onConnectionChange(PeerConnectionState.valueOf(s.name())); }
      @Override public void onIceConnectionChange(RTCIceConnectionState s) { o.onIceConnectionChange(IceConnectionState.valueOf(s.name())); }
      @Override public void onIceConnectionReceivingChange(boolean b) { o.onIceConnectionReceivingChange(b); }
      @Override public void onIceGatheringChange(RTCIceGatheringState s) { o.onIceGatheringChange(IceGatheringState.valueOf(s.name())); }
      // Each candidate arrives as an empty IceCandidate, unlike Android, whose candidates carry
      // sdpMid, sdpMLineIndex and sdp.
      @Override public void onIceCandidate(RTCIceCandidate c) { o.onIceCandidate(new IceCandidate()); }
      @Override public void onDataChannel(dev.onvoid.webrtc.RTCDataChannel d) { o.onDataChannel(new DataChannel(d)); }
      @Override public void onRenegotiationNeeded() { o.onRenegotiationNeeded(); }
      @Override public void onAddTrack(RTCRtpReceiver r, dev.onvoid.webrtc.media.MediaStream[] s) {
        // The receiver is a new RtpReceiver and the stream array holds only nulls, unlike Android,
        // which passes the real receiver and streams.
        o.onAddTrack(new RtpReceiver(), new MediaStream[s.length]);
      }
    });
  }

  public void addTrack(AudioTrack t, List<String> streamIds) { pc.addTrack(t.track, streamIds); }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    return new DataChannel(pc.createDataChannel(label, init.rtc));
  }

  /**
   * The MediaConstraints are ignored and the offer always uses default RTCOfferOptions, unlike
   * Android, which applies the constraints to the offer.
   */
  public void createOffer(SdpObserver o, MediaConstraints c) {
    pc.createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
      @Override public void onSuccess(RTCSessionDescription d) { o.onCreateSuccess(SessionDescription.of(d)); }
      @Override public void onFailure(String error) { o.onCreateFailure(error); }
    });
  }

  public void setLocalDescription(SdpObserver o, SessionDescription d) { pc.setLocalDescription(d.rtc(), set(o)); }

  public void setRemoteDescription(SdpObserver o, SessionDescription d) { pc.setRemoteDescription(d.rtc(), set(o)); }

  private static SetSessionDescriptionObserver set(SdpObserver o) {
    return new SetSessionDescriptionObserver() {
      @Override public void onSuccess() { o.onSetSuccess(); }
      @Override public void onFailure(String error) { o.onSetFailure(error); }
    };
  }

  public SessionDescription getLocalDescription() { return SessionDescription.of(pc.getLocalDescription()); }

  public void close() { pc.close(); }

  /** webrtc-java frees the connection in close. */
  public void dispose() {}
}
