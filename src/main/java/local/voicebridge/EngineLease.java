/*
 * Grants an engine to one owner at a time and keeps it held through teardown. acquire claims it,
 * beginDestroy marks teardown, destroyed releases it, and abortBeforeCreation releases a claim
 * that never started teardown. Owners are compared by reference.
 */
package local.voicebridge;

// Tracks engine ownership until the engine reports destruction.
public final class EngineLease {
    private Object owner;
    private boolean destroying;

    public synchronized boolean acquire(Object requester) {
        if (owner != null || destroying) {
            return false;
        }
        owner = requester;
        return true;
    }

    /**
     * Only the current owner may start teardown, and only once until destroyed clears it.
     */
    public synchronized boolean beginDestroy(Object caller) {
        if (owner != caller || destroying) {
            return false;
        }
        destroying = true;
        return true;
    }

    public synchronized void abortBeforeCreation(Object requester) {
        if (owner == requester && !destroying) {
            owner = null;
        }
    }

    public synchronized void destroyed(Object caller) {
        if (owner == caller && destroying) {
            owner = null;
            destroying = false;
        }
    }
}
