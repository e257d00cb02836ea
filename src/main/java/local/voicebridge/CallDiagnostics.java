/*
 * Turns telecom disconnect codes into fixed names and builds a one-line summary of an ended call;
 * its free-text parts pass through DiagnosticLog.clean before they are joined.
 */
package local.voicebridge;

import android.telecom.DisconnectCause;

/** Stable names for disconnect metadata. */
public final class CallDiagnostics {

  private CallDiagnostics() {}

  /**
   * Each listed DisconnectCause constant maps to its own name; any other code falls to the default
   * branch and gives "UNKNOWN".
   */
  public static String causeName(int code) {
    switch (code) {
      case DisconnectCause.ERROR:
        return "ERROR";
      case DisconnectCause.LOCAL:
        return "LOCAL";
      case DisconnectCause.REMOTE:
        return "REMOTE";
      case DisconnectCause.CANCELED:
        return "CANCELED";
      case DisconnectCause.MISSED:
        return "MISSED";
      case DisconnectCause.REJECTED:
        return "REJECTED";
      case DisconnectCause.BUSY:
        return "BUSY";
      case DisconnectCause.RESTRICTED:
        return "RESTRICTED";
      case DisconnectCause.OTHER:
        return "OTHER";
      case DisconnectCause.CONNECTION_MANAGER_NOT_SUPPORTED:
        return "CONNECTION_MANAGER_NOT_SUPPORTED";
      case DisconnectCause.ANSWERED_ELSEWHERE:
        return "ANSWERED_ELSEWHERE";
      case DisconnectCause.CALL_PULLED:
        return "CALL_PULLED";
      default:
        return "UNKNOWN";
    }
  }

  /** Redacted one-line summary, capped at 200 characters. */
  public static String endedReason(
      int code, CharSequence label, CharSequence description, String reasonCode) {
    // None of the keys "label", "description" or "reason" matches clean's secret or number-key
    // rules, so these values are filtered only by content patterns: inline secrets, Bearer tokens
    // and digit runs.
    String value = "电话已结束"
        + " code=" + code
        + ' ' + causeName(code)
        + " label=" + DiagnosticLog.clean("label", label)
        + " description=" + DiagnosticLog.clean("description", description)
        + " reason=" + DiagnosticLog.clean("reason", reasonCode);
    // The 200-character cut is applied after cleaning, so it can end partway through a masked
    // field.
    return value.length() > 200 ? value.substring(0, 200) : value;
  }
}
