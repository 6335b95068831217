// Stand-in for the speaker: Robolectric's AudioTrack shadow writes no shorts, so a static track
// never gets its data and play() fails. This shadow takes the shorts that MainActivity writes,
// answers their count as the device would, and keeps them so that a test can hear what was played.
package com.norderex.audiocode;

import android.media.AudioTrack;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {

    private static short[] played = new short[0];

    /** Every short written since the last reset, in order. */
    public static synchronized short[] played() {
        return played.clone();
    }

    /**
     * Always answers the full count and ignores format and isBlocking.
     */
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
                                     int format, boolean isBlocking) {
        synchronized (ShadowSpeaker.class) {
            int n = played.length;
            played = Arrays.copyOf(played, n + sizeInShorts);
            System.arraycopy(audioData, offsetInShorts, played, n, sizeInShorts);
        }
        return sizeInShorts;
    }

    public static synchronized void reset() {
        played = new short[0];
    }
}
