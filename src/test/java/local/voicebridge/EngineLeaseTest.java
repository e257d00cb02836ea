/*
 * Checks EngineLease, a single-owner hold on an engine. An owner acquires it and calls
 * beginDestroy, and only its destroyed report lets another owner in; an owner that aborts before
 * creating anything releases it straight away.
 */
package local.voicebridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EngineLeaseTest {
    private final EngineLease lease = new EngineLease();
    private final Object first = new Object();
    private final Object second = new Object();

    @Test
    public void heldUntilTheOwnersDestroyIsReported() {
        assertTrue(lease.acquire(first));
        assertFalse(lease.acquire(second));
        assertFalse(lease.beginDestroy(second));
        assertTrue(lease.beginDestroy(first));
        // Once destruction has begun, the owner's abort no longer releases; only destroyed does.
        lease.abortBeforeCreation(first);
        assertFalse(lease.acquire(second));
        lease.destroyed(first);
        assertTrue(lease.acquire(second));
    }

    @Test
    public void abortBeforeCreationReleasesAtOnce() {
        lease.acquire(first);
        // An abort from a non-owner changes nothing.
        lease.abortBeforeCreation(second);
        assertFalse(lease.acquire(second));
        lease.abortBeforeCreation(first);
        assertTrue(lease.acquire(second));
    }
}
