/* Stand-in for the Android WebRTC class of this name, handing on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.media.audio.AudioOptions;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
  private final dev.onvoid.webrtc.PeerConnectionFactory f;

  private PeerConnectionFactory(JavaAudioDeviceModule adm) {
    f = new dev.onvoid.webrtc.PeerConnectionFactory(adm.module);
  }

  /** webrtc-java loads its natives when its factory class loads, so there is nothing to do here. */
  public static void initialize(InitializationOptions o) {}

  public static Builder builder() { return new Builder(); }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration cfg, PeerConnection.Observer o) {
    dev.onvoid.webrtc.RTCConfiguration c = new dev.onvoid.webrtc.RTCConfiguration();
    // Only each server's uri is copied; Android also passes on the username, the password and the
    // other configuration fields.
    for (PeerConnection.IceServer s : cfg.iceServers) {
      RTCIceServer r = new RTCIceServer();
      r.urls.add(s.uri);
      c.iceServers.add(r);
    }
    return new PeerConnection(f, c, o);
  }

  /**
   * The constraints are ignored here, whereas Android applies them.
   */
  public AudioSource createAudioSource(MediaConstraints c) { return new AudioSource(f.createAudioSource(new AudioOptions())); }

  public AudioTrack createAudioTrack(String id, AudioSource s) { return new AudioTrack(f.createAudioTrack(id, s.source)); }

  public static class InitializationOptions {
    public static Builder builder(Context c) { return new Builder(); }

    public static class Builder {
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }

  public static class Builder {
    private JavaAudioDeviceModule adm;

    public Builder setAudioDeviceModule(JavaAudioDeviceModule adm) { this.adm = adm; return this; }

    public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(adm); }
  }
}
