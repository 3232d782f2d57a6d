/* Stand-in for the Android WebRTC class of this name, handing on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc.audio;

import android.content.Context;

import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

/** Without a sound device here, webrtc-java's headless module stands in for the phone's audio. */
public class JavaAudioDeviceModule {
  public final AudioDeviceModuleBase module = new HeadlessAudioDeviceModule();

  public static Builder builder(Context c) { return new Builder(); }

  public static class Builder {
    public Builder setUseHardwareAcousticEchoCanceler(boolean on) { return this; }

    public Builder setUseHardwareNoiseSuppressor(boolean on) { return this; }

    public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
  }
}
