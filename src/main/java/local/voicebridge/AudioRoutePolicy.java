package local.voicebridge;

import android.media.AudioDeviceInfo;

/** 严格模式下，只有输入和输出都是外接设备时才放行。 */
public final class AudioRoutePolicy {
  private final boolean strict;
  private final int expectedInput;
  private final int expectedOutput;
  private boolean verified;
  private boolean failed;

  public AudioRoutePolicy(String role, int expectedInput, int expectedOutput) {
    // Only the role "audio" is strict; any other role, including null, passes every check.
    this.strict = "audio".equals(role);
    this.expectedInput = expectedInput;
    this.expectedOutput = expectedOutput;
  }

  /**
   * Returns false for every type while initialPhase is false.
   */
  public static boolean externalInput(int source, boolean initialPhase) {
    return initialPhase && (source == AudioDeviceInfo.TYPE_WIRED_HEADSET
        || source == AudioDeviceInfo.TYPE_LINE_ANALOG
        || source == AudioDeviceInfo.TYPE_LINE_DIGITAL
        || source == AudioDeviceInfo.TYPE_USB_DEVICE
        || source == AudioDeviceInfo.TYPE_USB_ACCESSORY
        || source == AudioDeviceInfo.TYPE_USB_HEADSET);
  }

  public static boolean externalOutput(int destination, boolean initialPhase) {
    // Accepts wired headphones plus every type accepted as an input.
    return initialPhase
        && (destination == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            || externalInput(destination, true));
  }

  /** @return true only when the current route matches the expected external devices. */
  public synchronized boolean check(
      int actualInput, int requestedInput, int actualOutput, int requestedOutput) {
    if (!strict) {
      return true;
    }
    if (failed) {
      return false;
    }
    // A negative expected type means no device is configured, so a strict policy then never
    // passes.
    boolean expected = expectedInput >= 0
        && expectedOutput >= 0
        && requestedInput == expectedInput
        && requestedOutput == expectedOutput
        && externalInput(actualInput, true)
        && externalOutput(actualOutput, true);
    if (expected) {
      verified = true;
    } else if (verified) {
      // A mismatch before the first success only returns false; failure latches only once the
      // route has been verified.
      failed = true; // 已验证的外接路由一旦失效，就永久判定失败。
    }
    return expected;
  }

  public synchronized boolean failed() {
    return failed;
  }
}
