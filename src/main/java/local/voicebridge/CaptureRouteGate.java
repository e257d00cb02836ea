package local.voicebridge;

/**
 * Holds back captured audio until an external input and an external output have both been present
 * for a quarantine byte count; any other route resets the quarantine.
 */
public final class CaptureRouteGate {

  private final long quarantineBytes;
  private long remaining;

  public CaptureRouteGate(int bufferBytes) {
    if (bufferBytes <= 0) {
      throw new IllegalArgumentException("无法确定外接录音缓冲区大小");
    }
    // Four buffers, at least 640 bytes: a 3840-byte buffer holds back 15360 bytes.
    quarantineBytes = Math.max(640L, 4L * bufferBytes);
    remaining = quarantineBytes;
  }

  /** @return whether this chunk may be used */
  public boolean allow(boolean externalInput, boolean externalOutput, int bytesRead) {
    // A zero or negative read, or any non-external route, restarts the full quarantine.
    if (!externalInput || !externalOutput || bytesRead <= 0) {
      remaining = quarantineBytes;
      return false;
    }
    if (remaining > 0) {
      // The chunk that brings the count to zero is still held back; only the next one passes.
      remaining = Math.max(0, remaining - bytesRead);
      return false;
    }
    return true;
  }
}
