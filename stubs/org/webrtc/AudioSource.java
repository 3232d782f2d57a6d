/* Stand-in for the Android WebRTC class of this name, handing on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc;

import dev.onvoid.webrtc.media.audio.AudioTrackSource;

public class AudioSource {
  final AudioTrackSource source;

  AudioSource(AudioTrackSource source) { this.source = source; }

  public void dispose() {}
}
