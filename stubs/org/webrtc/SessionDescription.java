/* Stand-in for the Android WebRTC class of this name, handing on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

public class SessionDescription {
  /** Named as webrtc-java names them, so each maps by name. */
  public enum Type { OFFER, PR_ANSWER, ANSWER, ROLLBACK }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) { this.type = type; this.description = description; }

  static SessionDescription of(RTCSessionDescription d) {
    return d == null ? null : new SessionDescription(Type.valueOf(d.sdpType.name()), d.sdp);
  }

  RTCSessionDescription rtc() { return new RTCSessionDescription(RTCSdpType.valueOf(type.name()), description); }
}
