/* Stand-in for the Android WebRTC class of this name, handing on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sd);

  void onCreateFailure(String error);

  void onSetSuccess();

  void onSetFailure(String error);
}
