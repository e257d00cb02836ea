/*
 * Checks RemoteCallGuard, which holds one pending remote dial by call id and number, so the call
 * it places can be recognised and tied to that id until finish or cancel.
 */
package local.voicebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RemoteCallGuardTest {
    @Test
    public void matchesThePendingNumberUntilItsOwnFinish() {
        RemoteCallGuard guard = new RemoteCallGuard();
        assertFalse(guard.matches("10086"));
        guard.begin("c1", "10086");
        // A number written with a dash still matches the pending one; another number does not.
        assertTrue(guard.matches("100-86"));
        assertFalse(guard.matches("10010"));
        // finish with a different id leaves the pending call in place.
        guard.finish("c2");
        assertEquals("c1", guard.id());
        guard.finish("c1");
        assertNull(guard.id());
        assertFalse(guard.hasPending());
    }

    @Test
    public void cancelTakesTheSameIdOrNone() {
        RemoteCallGuard guard = new RemoteCallGuard();
        guard.begin("c1", "10086");
        guard.cancel("c2");
        assertFalse(guard.isCancelled());
        // A null id cancels whatever is pending while a different id cancels nothing, and a new
        // begin clears the cancelled mark.
        guard.cancel(null);
        assertTrue(guard.isCancelled());
        guard.begin("c3", "10086");
        assertFalse(guard.isCancelled());
    }
}
