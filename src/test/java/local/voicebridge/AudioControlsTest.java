package local.voicebridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioControlsTest {
    @Test
    public void sendMuteZeroesACopy() {
        AudioControls controls = new AudioControls();
        byte[] pcm = {1, 2, 3, 4};
        byte[] sent = controls.forSend(pcm, 2);
        assertArrayEquals(new byte[] {1, 2}, sent);
        assertNotSame(pcm, sent);
        controls.setSendMuted(true);
        assertArrayEquals(new byte[] {0, 0}, controls.forSend(pcm, 2));
    }

    @Test
    public void anyPlayMuteChangeRejectsFramesFetchedBeforeIt() {
        AudioControls controls = new AudioControls();
        int revision = controls.playRevision();
        assertTrue(controls.allowPlayback(revision));
        controls.setPlayMuted(false);
        assertFalse(controls.allowPlayback(revision));
        controls.setPlayMuted(true);
        assertFalse(controls.allowPlayback(controls.playRevision()));
        assertEquals(0f, controls.playGain(), 0f);
    }
}
