/*
 * Holds the flags of one playback session keyed by call id and generation. Callers check owns
 * before acting, so callbacks from an older session are ignored. They then update published,
 * playing and route readiness and poll healthy or readyOnce. Every method synchronizes on the
 * instance, and after stop, owns, healthy and readyOnce return false.
 */
package local.voicebridge;

// Owns one playback session and prevents stale callbacks from touching its state.
public final class MediaSessionState {
    private final String callId;
    private final String generation;
    private final boolean external;
    private boolean alive = true;
    private boolean published;
    private boolean playing;
    private boolean routeReady;
    private boolean reported;
    /**
     * Start of the current unrecovered stretch, or -1 while none is open.
     */
    private long recoverySince = -1;

    public MediaSessionState(String callId, String generation, boolean external) {
        this.callId = callId;
        this.generation = generation;
        this.external = external;
    }

    public synchronized boolean owns(String ownerCallId, String ownerGeneration) {
        return alive && callId.equals(ownerCallId) && generation.equals(ownerGeneration);
    }

    public synchronized boolean alive() {
        return alive;
    }

    public synchronized void published(boolean state) {
        published = state;
    }

    public synchronized void playing(boolean state) {
        playing = state;
    }

    public synchronized void externalReady() {
        routeReady = true;
    }

    /**
     * An external session also needs externalReady before it counts as healthy.
     */
    public synchronized boolean healthy() {
        return alive && published && playing && (!external || routeReady);
    }

    public synchronized boolean readyOnce() {
        if (reported || !healthy()) {
            return false;
        }
        reported = true;
        return true;
    }

    public synchronized boolean recoveryAllowed(boolean recovered, long now) {
        if (recovered) {
            recoverySince = -1;
            return true;
        }
        if (recoverySince < 0) {
            recoverySince = now;
        }
        // Recovery is allowed for 8000 units of now after the first failure. For example, a first
        // failure at 1000 allows calls up to now 8999, and a recovered call resets the window.
        return now - recoverySince < 8000L;
    }

    public synchronized void stop() {
        alive = false;
    }
}
