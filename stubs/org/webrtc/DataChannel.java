/* Stand-in for the Android WebRTC class of this name, handing on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc;

import java.nio.ByteBuffer;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCDataChannelObserver;

public class DataChannel {
  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  /**
   * This Init carries no settings, so every channel gets webrtc-java's default init, unlike
   * Android's Init, whose public fields such as ordered and maxRetransmits can be set.
   */
  public static class Init {
    final RTCDataChannelInit rtc = new RTCDataChannelInit();
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) { this.data = data; this.binary = binary; }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  private final RTCDataChannel dc;

  DataChannel(RTCDataChannel dc) { this.dc = dc; }

  public void registerObserver(Observer o) {
    dc.registerObserver(new RTCDataChannelObserver() {
      @Override public void onBufferedAmountChange(long previous) { o.onBufferedAmountChange(previous); }
      @Override public void onStateChange() { o.onStateChange(); }
      @Override public void onMessage(RTCDataChannelBuffer b) { o.onMessage(new Buffer(b.data, b.binary)); }
    });
  }

  public void unregisterObserver() { dc.unregisterObserver(); }

  public State state() { return State.valueOf(dc.getState().name()); }

  public boolean send(Buffer b) {
    try { dc.send(new RTCDataChannelBuffer(b.data, b.binary)); return true; }
    catch (Exception e) { return false; }
  }

  public void close() { dc.close(); }

  public void dispose() { dc.dispose(); }
}
