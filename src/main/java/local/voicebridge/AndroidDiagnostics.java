package local.voicebridge;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.List;
import java.util.TimeZone;

/** Reports device, telecom, call and audio state as diagnostic events. */
public final class AndroidDiagnostics {
  private AndroidDiagnostics() {}

  /**
   * Any failure while collecting becomes a device.inspect_failed event; nothing is thrown to the
   * caller.
   */
  public static void device(Context context, String event) {
    try {
      Diagnostics.event(event,
          "brand", Build.MANUFACTURER, "model", Build.MODEL,
          "android", Build.VERSION.RELEASE, "sdk", Build.VERSION.SDK_INT,
          "timezone", TimeZone.getDefault().getID(),
          "defaultPhone", PhoneController.isDefault(context),
          "callPermission", granted(context, Manifest.permission.CALL_PHONE),
          "micPermission", granted(context, Manifest.permission.RECORD_AUDIO),
          "phoneStatePermission", granted(context, Manifest.permission.READ_PHONE_STATE),
          "telephony", context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
    } catch (Exception exception) { Diagnostics.failure("device.inspect_failed", exception); }
  }

  private static boolean granted(Context context, String permission) {
    return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  public static void telecom(Context context) {
    try {
      TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
      // The "available" field is boolean false here but a string when permission is missing, so
      // readers must accept both types.
      if (telecom == null) { Diagnostics.event("phone.accounts", "available", false); return; }
      // Listing phone accounts needs READ_PHONE_STATE; without it, report the accounts as unreadable.
      if (!granted(context, Manifest.permission.READ_PHONE_STATE)) {
        Diagnostics.event("phone.accounts", "available", "not_readable_without_phone_state_permission");
        return;
      }
      List<PhoneAccountHandle> accounts = telecom.getCallCapablePhoneAccounts();
      // No default outgoing account for the "tel" scheme gives null, logged as absent with a null
      // component.
      PhoneAccountHandle outgoing = telecom.getDefaultOutgoingPhoneAccount("tel");
      Diagnostics.event("phone.accounts",
          "capableCount", accounts.size(),
          "defaultOutgoingPresent", outgoing != null,
          "defaultComponent", outgoing == null ? null : outgoing.getComponentName().flattenToShortString());
    } catch (Exception exception) { Diagnostics.failure("phone.accounts_unavailable", exception); }
  }

  public static void phone(Call call, String event, String traceId, boolean matchesPending) {
    try {
      Call.Details details = call.getDetails();
      DisconnectCause cause = details == null ? null : details.getDisconnectCause();
      PhoneAccountHandle account = details == null ? null : details.getAccountHandle();
      Diagnostics.event(event,
          "callId", traceId,
          "state", call.getState(),
          "stateName", PhoneController.stateName(call.getState()),
          "number", details == null || details.getHandle() == null
              ? null : details.getHandle().getSchemeSpecificPart(),
          "numberMatchesPending", matchesPending,
          "direction", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && details != null
              ? details.getCallDirection() : -1,
          "accountPresent", account != null,
          "accountComponent", account == null ? null : account.getComponentName().flattenToShortString(),
          "disconnectCode", cause == null ? -1 : cause.getCode(),
          "disconnectName", cause == null ? "UNKNOWN" : CallDiagnostics.causeName(cause.getCode()));
      // The detailed cause event is emitted only for a call already in STATE_DISCONNECTED with a
      // cause present, so earlier states log just the summary fields.
      if (cause != null && call.getState() == Call.STATE_DISCONNECTED) {
        Diagnostics.event("phone.disconnect_cause",
            "callId", traceId, "code", cause.getCode(), "name", CallDiagnostics.causeName(cause.getCode()),
            "label", cause.getLabel(), "description", cause.getDescription(),
            "reason", cause.getReason(), "tone", cause.getTone());
      }
    } catch (Exception exception) { Diagnostics.failure("phone.inspect_failed", exception, "callId", traceId); }
  }

  /**
   * Never throws: returns a fixed message with code=-1 when no cause is available, and another
   * fixed message if reading the cause fails.
   */
  public static String endedReason(Call call) {
    try {
      DisconnectCause cause = call.getDetails() == null ? null : call.getDetails().getDisconnectCause();
      return cause == null
          ? "电话已结束 code=-1 UNKNOWN (系统未提供原因)"
          : CallDiagnostics.endedReason(
              cause.getCode(), cause.getLabel(), cause.getDescription(), cause.getReason());
    } catch (Exception exception) { Diagnostics.failure("phone.cause_unavailable", exception); }
    // Reached only when the try block threw, after the failure has been recorded.
    return "电话已结束，系统断开原因不可读取";
  }

  public static void systemAudio(Context context) {
    try {
      AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      // A missing audio service fails here and is reported as telecom.audio_manager_unavailable.
      Diagnostics.event("telecom.audio_manager",
          "mode", audio.getMode(),
          "microphoneMute", audio.isMicrophoneMute(),
          "speakerphone", audio.isSpeakerphoneOn(),
          "voiceVolume", audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
          "voiceVolumeMax", audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
          "communicationType", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
              && audio.getCommunicationDevice() != null
              ? audio.getCommunicationDevice().getType() : -1,
          "availableDevices", routes(context));
    } catch (Exception exception) { Diagnostics.failure("telecom.audio_manager_unavailable", exception); }
  }

  public static String audioType(int type) {
    switch (type) {
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "BLUETOOTH_SCO";
      case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "BLUETOOTH_A2DP";
      case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "BUILTIN_MIC";
      case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "EARPIECE";
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "SPEAKER";
      case AudioDeviceInfo.TYPE_USB_HEADSET: return "USB_HEADSET";
      case AudioDeviceInfo.TYPE_USB_DEVICE: return "USB_DEVICE";
      case AudioDeviceInfo.TYPE_USB_ACCESSORY: return "USB_ACCESSORY";
      case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "WIRED_HEADSET";
      case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "WIRED_HEADPHONES_OUTPUT_ONLY";
      // Unlisted types keep their number, e.g. 99 becomes "TYPE_99".
      default: return "TYPE_" + type;
    }
  }

  /**
   * Returns an "unavailable:" string with the exception class name instead of throwing, so it can
   * sit inside another event.
   */
  public static String routes(Context context) {
    try {
      AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      StringBuilder builder = new StringBuilder();
      for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_INPUTS
          | AudioManager.GET_DEVICES_OUTPUTS)) {
        // A separator is added only between entries, giving e.g.
        // "type=SPEAKER,source=false,sink=true;type=BUILTIN_MIC,source=true,sink=false"; no
        // devices gives an empty string.
        if (builder.length() != 0) builder.append(';');
        builder.append("type=").append(audioType(device.getType()))
            .append(",source=").append(device.isSource()).append(",sink=").append(device.isSink());
      }
      return builder.toString();
    } catch (Exception exception) { return "unavailable:" + exception.getClass().getSimpleName(); }
  }
}
