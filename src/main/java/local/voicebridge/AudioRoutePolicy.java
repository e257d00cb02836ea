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
   * Returns false for every type while isSource is false.
   */
  public static boolean externalInput(int type, boolean isSource) {
    return isSource && (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
        || type == AudioDeviceInfo.TYPE_LINE_ANALOG
        || type == AudioDeviceInfo.TYPE_LINE_DIGITAL
        || type == AudioDeviceInfo.TYPE_USB_DEVICE
        || type == AudioDeviceInfo.TYPE_USB_ACCESSORY
        || type == AudioDeviceInfo.TYPE_USB_HEADSET);
  }

  public static boolean externalOutput(int type, boolean isSink) {
    // Accepts wired headphones plus every type accepted as an input.
    return isSink
        && (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            || externalInput(type, true));
  }

  /** @return true only when the current route matches the expected external devices. */
  public synchronized boolean check(int inputType, int inputId, int outputType, int outputId) {
    if (!strict) {
      return true;
    }
    if (failed) {
      return false;
    }
    // A negative expected id means no device is configured, so a strict policy then never
    // passes.
    boolean expected = expectedInput >= 0
        && expectedOutput >= 0
        && inputId == expectedInput
        && outputId == expectedOutput
        && externalInput(inputType, true)
        && externalOutput(outputType, true);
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
