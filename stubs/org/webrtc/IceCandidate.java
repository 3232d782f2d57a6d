/* Stand-in for the Android WebRTC class of this name, handing on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc;

public class IceCandidate {}
