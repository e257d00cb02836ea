/*
 * Holds the send and play mute flags read by the audio threads: muted sending yields zeroed copies
 * of captured PCM, muted playback gets gain 0, and a revision counter lets a reader detect a
 * play-mute change after it looked.
 */
package local.voicebridge;

import java.util.Arrays;

public final class AudioControls {
    private volatile boolean sendMuted;
    private volatile boolean playMuted;
    private volatile int playRevision;

    public void setSendMuted(boolean muted) {
        sendMuted = muted;
    }

    public void setPlayMuted(boolean muted) {
        playMuted = muted;
        ++playRevision;
    }

    public int playRevision() {
        return playRevision;
    }

    public boolean allowPlayback(int observedRevision) {
        return observedRevision == playRevision && !playMuted;
    }

    public byte[] forSend(byte[] pcm, int size) {
        return sendMuted ? new byte[size] : Arrays.copyOf(pcm, size);
    }

    public float playGain() {
        return playMuted ? 0f : 1f;
    }
}
