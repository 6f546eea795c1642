// Stands in for the device's primary audio output: under Robolectric AudioSystem has no audio
// hardware, so AudioManager.getProperty(PROPERTY_OUTPUT_SAMPLE_RATE / FRAMES_PER_BUFFER) gives
// null. This shadow reports a 48000 Hz output with 192-frame buffers. It extends Robolectric's own
// AudioSystem shadow so that shadow's behaviour stays in force.
package com.bravofen.beatstation.shadows;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowAudioSystem extends org.robolectric.shadows.ShadowAudioSystem {
    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        // These are fixed values, whereas a device reports its own output's rate and buffer size.
        return 48000;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return 192;
    }
}
