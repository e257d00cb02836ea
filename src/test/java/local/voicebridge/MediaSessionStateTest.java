/*
 * Checks MediaSessionState, which tracks one call's media for a call id and generation: a one-time
 * ready signal, a time-bounded recovery window and ownership while alive.
 */
package local.voicebridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MediaSessionStateTest {
    @Test
    public void readyOnceWhenPublishedPlayingAndForExternalRouted() {
        // The third argument marks an external route, so readiness also waits for externalReady.
        MediaSessionState state = new MediaSessionState("c1", "1", true);
        state.published(true);
        state.playing(true);
        assertFalse(state.readyOnce());
        state.externalReady();
        assertTrue(state.readyOnce());
        // readyOnce reports true only the first time.
        assertFalse(state.readyOnce());
    }

    @Test
    public void recoveryWindowIsEightSecondsFromTheFirstFaultAndResets() {
        MediaSessionState state = new MediaSessionState("c1", "1", false);
        // The first fault at 1000 opens an eight-second window: 8999 falls inside, 9000 does not.
        // The true argument at 9001 resets it, so the fault at 16000 opens a new window.
        assertTrue(state.recoveryAllowed(false, 1000));
        assertTrue(state.recoveryAllowed(false, 8999));
        assertFalse(state.recoveryAllowed(false, 9000));
        assertTrue(state.recoveryAllowed(true, 9001));
        assertTrue(state.recoveryAllowed(false, 16000));
    }

    @Test
    public void ownsOnlyItsCallAndGenerationWhileAlive() {
        MediaSessionState state = new MediaSessionState("c1", "1", false);
        assertTrue(state.owns("c1", "1"));
        assertFalse(state.owns("c1", "2"));
        // After stop the state owns nothing, not even its own call and generation.
        state.stop();
        assertFalse(state.owns("c1", "1"));
    }
}
