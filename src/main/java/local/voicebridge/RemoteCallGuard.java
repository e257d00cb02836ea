package local.voicebridge;

/** The one remote dial request that waits for its Telecom call to be placed and to end. */
public final class RemoteCallGuard {
    private String callId;
    private String number;
    private boolean cancelled;

    // Null when nothing is pending.
    public synchronized String id() {
        return callId;
    }

    public synchronized boolean hasPending() {
        return callId != null;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized void begin(String callId, String number) {
        this.callId = callId;
        this.number = digits(number);
        cancelled = false;
    }

    // Compares digits only, since Telecom may format the handle of the placed call.
    public synchronized boolean matches(String candidate) {
        return callId != null && candidate != null && number.equals(digits(candidate));
    }

    // A null id cancels whatever is pending.
    public synchronized void cancel(String id) {
        if (callId != null && (id == null || callId.equals(id))) cancelled = true;
    }

    public synchronized void finish(String id) {
        if (callId != null && callId.equals(id)) {
            callId = null;
            number = null;
            cancelled = false;
        }
    }

    private static String digits(String value) {
        return value.replaceAll("[^0-9+]", "");
    }
}
