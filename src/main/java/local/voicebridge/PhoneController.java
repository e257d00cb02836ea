/*
 * Bridges remote dial requests to Android Telecom. dial checks role, permission and the
 * remoteEnabled preference, records the request in a RemoteCallGuard and places the call. add,
 * update and remove follow each call passed to add, match the first outgoing call whose number
 * fits the pending request as remoteCall, and report its states through RelayService. hangupRemote
 * cancels and disconnects that call, keypadTone queues DTMF keys on it, and the local methods act
 * on all tracked calls. All state is static; most mutators synchronize on the class, and queued
 * DTMF tasks run on the main looper under the same lock.
 */
package local.voicebridge;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import java.util.concurrent.CopyOnWriteArrayList;

public final class PhoneController {
    /**
     * The tracked call matched to the pending remote request. It is null until update matches one
     * and is cleared again when that call ends or is removed.
     */
    private static volatile Call remoteCall;
    /**
     * Calls seen by add and not yet removed. CopyOnWriteArrayList lets the unsynchronized local
     * methods iterate while callbacks add or remove entries.
     */
    private static final CopyOnWriteArrayList<Call> calls = new CopyOnWriteArrayList<>();
    private static final RemoteCallGuard pending = new RemoteCallGuard();
    /**
     * DTMF queue bound to the current remote call. keypadTone creates it lazily, and it is
     * discarded whenever that call leaves ACTIVE, is hung up or removed.
     */
    private static DtmfQueue tones;

    /**
     * Status text for local display. update writes it, and remove resets it when no calls remain;
     * volatile makes the latest write visible to readers on other threads.
     */
    public static volatile String localStatus = "本机没有进行中的电话";

    private PhoneController() {
    }

    /**
     * Drops queued tones and the queue itself, so the next keypadTone builds a fresh queue bound
     * to whatever call is then remote.
     */
    private static void clearTones() {
        if (tones != null) {
            tones.clear();
            tones = null;
        }
    }

    // Checks whether this app currently holds the default dialer role.
    public static boolean isDefault(Context ctx) {
        // On Q and later the role check comes first. Any failure or a negative result falls
        // through to comparing the Telecom default dialer package, which also covers older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                RoleManager manager = (RoleManager) ctx.getSystemService(Context.ROLE_SERVICE);
                if (manager != null && manager.isRoleHeld(RoleManager.ROLE_DIALER)) return true;
            } catch (RuntimeException ignored) {
            }
        }
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            return tm != null && ctx.getPackageName().equals(tm.getDefaultDialerPackage());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A repeated request with the already pending callId returns without placing a second call. A
     * different pending request, or any tracked call not yet disconnected, rejects the new one.
     */
    public static synchronized void dial(Context ctx, String callId, String number) throws Exception {
        Diagnostics.event("phone.dial_request", "callId", callId, "number", number,
                "pendingCallId", pending.id(), "pendingCancelled", pending.isCancelled(),
                "trackedCalls", calls.size());
        AndroidDiagnostics.device(ctx, "phone.prerequisites");
        AndroidDiagnostics.telecom(ctx);
        if (!Protocol.validNumber(number)) throw new IllegalArgumentException("电话号码格式不支持");
        if (!isDefault(ctx) || ctx.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("通讯端需要默认电话应用和拨号权限");
        SharedPreferences prefs = ctx.getSharedPreferences("voice", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("remoteEnabled", false))
            throw new SecurityException("请在通讯端明确开启“允许远程拨号”");
        if (callId.equals(pending.id())) return;
        if (pending.hasPending())
            throw new IllegalStateException("前一个拨号请求尚未由系统结束，请先确认本机电话状态");
        for (Call call : calls) if (call.getState() != Call.STATE_DISCONNECTED)
            throw new IllegalStateException("通讯手机已有电话，暂不能远程拨号");
        // The request is recorded before placeCall so that Telecom callbacks arriving during
        // placement can match against its number.
        pending.begin(callId, number);
        // Clear an old object before Telecom can deliver asynchronous callbacks.
        remoteCall = null;
        try {
            Diagnostics.event("phone.place_call.begin", "callId", callId);
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            tm.placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null), new Bundle());
            Diagnostics.event("phone.place_call.returned", "callId", callId);
        } catch (Exception e) {
            Diagnostics.failure("phone.place_call.failed", e, "callId", callId);
            pending.finish(callId);
            throw e;
        }
    }

    /**
     * Callbacks are registered before the first update, so every later state or detail change goes
     * through update; the immediate update covers the state the call already has.
     */
    public static synchronized void add(Call call) {
        Diagnostics.event("phone.on_call_added", "pendingCallId", pending.id(),
                "trackedCalls", calls.size());
        calls.add(call);
        call.registerCallback(new Call.Callback() {
            @Override
            public void onStateChanged(Call changed, int state) {
                Diagnostics.event("phone.on_state_changed", "callId", pending.id(),
                        "state", state);
                update(changed);
            }

            @Override
            public void onDetailsChanged(Call changed, Call.Details details) {
                Diagnostics.event("phone.on_details_changed", "callId", pending.id());
                update(changed);
            }
        });
        update(call);
    }

    public static synchronized void update(Call call) {
        // The number is the handle's scheme-specific part, or empty when details or the handle are
        // missing.
        String number = call.getDetails() != null && call.getDetails().getHandle() != null
                ? call.getDetails().getHandle().getSchemeSpecificPart() : "";
        int state = call.getState();
        localStatus = stateName(state) + (number.isEmpty() ? "" : " · " + number);
        // Before Q, direction is guessed from state, and any non-ringing call counts as outgoing;
        // on Q and later the reported direction replaces the guess.
        boolean outgoing = state != Call.STATE_RINGING;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && call.getDetails() != null)
            outgoing = call.getDetails().getCallDirection() == Call.Details.DIRECTION_OUTGOING;
        AndroidDiagnostics.phone(call, "phone.observed", pending.id(),
                pending.matches(number));
        // Only an outgoing call matching the pending number becomes the remote call.
        if (remoteCall == null && outgoing && pending.matches(number)) {
            remoteCall = call;
            Diagnostics.event("phone.matched", "callId", pending.id());
        }
        // Calls other than the matched remote call, and any call once no request is pending, only
        // update localStatus.
        if (call != remoteCall || !pending.hasPending()) return;
        // Tones may play only while ACTIVE, so any other state discards the queue.
        if (state != Call.STATE_ACTIVE) clearTones();
        String id = pending.id();
        // A cancel can arrive before the Telecom call finishes publishing its
        // handle. Disconnect at the first matched state, without reporting the
        // temporary state to the server.
        if (pending.isCancelled() && state != Call.STATE_DISCONNECTED) {
            Diagnostics.event("phone.disconnect_requested", "callId", id,
                    "source", "previous_cancel_received_before_call_match",
                    "state", state);
            call.disconnect();
        } else if (state == Call.STATE_ACTIVE) {
            // Detail changes also reach here, so ACTIVE can be reported more than once for one
            // call.
            RelayService.reportPhone(id, "ACTIVE", "");
        } else if (state == Call.STATE_DIALING || state == Call.STATE_CONNECTING) {
            RelayService.reportPhone(id, "DIALING", "");
        } else if (state == Call.STATE_DISCONNECTED) {
            // The ended reason goes to the server first, then the request and the match are
            // cleared so the next dial can proceed.
            RelayService.reportPhone(id, "ENDED", AndroidDiagnostics.endedReason(call));
            pending.finish(id);
            remoteCall = null;
            Diagnostics.event("phone.pending_cleared", "callId", id,
                    "source", "system_disconnected");
        }
    }

    /**
     * If the remote call disappears before a DISCONNECTED update has cleared it, ENDED is reported
     * here with a fixed reason. Otherwise the request is already finished and nothing is sent.
     */
    public static synchronized void remove(Call call) {
        AndroidDiagnostics.phone(call, "phone.on_call_removed", pending.id(),
                call == remoteCall);
        if (call == remoteCall && pending.hasPending()) {
            clearTones();
            String id = pending.id();
            RelayService.reportPhone(id, "ENDED", "电话已移除");
            pending.finish(id);
            remoteCall = null;
        }
        calls.remove(call);
        if (calls.isEmpty()) localStatus = "本机没有进行中的电话";
    }

    public static synchronized void hangupRemote(String callId) {
        // The source only labels diagnostics.
        hangupRemote(callId, "unspecified");
    }

    public static synchronized void hangupRemote(String callId, String source) {
        Diagnostics.event("phone.hangup_received", "callId", callId,
                "pendingCallId", pending.id(), "source", source,
                "remoteCallPresent", remoteCall != null);
        // A null callId cancels whatever request is pending, and a mismatched id is ignored. If no
        // call is matched yet, update disconnects it once it matches.
        if (pending.hasPending() && (callId == null || pending.id().equals(callId))) {
            pending.cancel(callId);
            clearTones();
            if (remoteCall != null) {
                try {
                    Diagnostics.event("phone.disconnect_requested", "callId", pending.id(),
                            "source", source, "state", remoteCall.getState());
                    remoteCall.disconnect();
                } catch (Exception e) {
                    Diagnostics.failure("phone.disconnect_failed", e,
                            "callId", pending.id(), "source", source);
                    RelayService.log("本机挂断失败：" + e.getMessage());
                }
            }
        }
    }

    public static void answerLocal() {
        // Answers only the first ringing call found, as audio only.
        for (Call call : calls) if (call.getState() == Call.STATE_RINGING) {
            Diagnostics.event("phone.answer_requested", "callId", pending.id(),
                    "source", "local_user");
            call.answer(VideoProfile.STATE_AUDIO_ONLY);
            return;
        }
    }

    public static void endLocal() {
        // Disconnects every call that is not yet disconnected, not only the remote one.
        for (Call call : calls) if (call.getState() != Call.STATE_DISCONNECTED) {
            Diagnostics.event("phone.disconnect_requested", "callId", pending.id(),
                    "source", "local_user", "state", call.getState());
            call.disconnect();
        }
    }

    public static boolean hasLocalCalls() {
        for (Call call : calls) if (call.getState() != Call.STATE_DISCONNECTED) return true;
        return false;
    }

    public static synchronized void keypadTone(String callId, char key) {
        // Invalid keys, and any call that is not the active, uncancelled remote call for this
        // callId, are rejected with the same message.
        if (!Protocol.validDtmf(key)) throw new IllegalStateException("当前没有可接收按键的远程通话");
        final Call call = remoteCall;
        if (call == null || !pending.hasPending() || pending.isCancelled()
                || !pending.id().equals(callId) || call.getState() != Call.STATE_ACTIVE)
            throw new IllegalStateException("当前没有可接收按键的远程通话");
        // active repeats those checks at play time, because the call may end or be cancelled
        // between queuing and playback. The scheduler posts each task to the main looper and runs
        // it under the class lock, so it sees the same state as update.
        if (tones == null) tones = new DtmfQueue(new DtmfQueue.Output() {
            public boolean active() {
                return remoteCall == call && pending.hasPending() && !pending.isCancelled()
                        && pending.id().equals(callId)
                        && call.getState() == Call.STATE_ACTIVE;
            }

            public void play(char value) {
                call.playDtmfTone(value);
            }

            public void stop() {
                call.stopDtmfTone();
            }
        }, (task, delay) -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            synchronized (PhoneController.class) {
                task.run();
            }
        }, delay));
        // A refused offer surfaces to the caller as a too-fast error, and the key is not queued.
        if (!tones.offer(key)) throw new IllegalStateException("按键过快，请稍后再试");
        Diagnostics.limited("phone.dtmf", "phone.dtmf_queued", "callId", callId);
    }

    public static String stateName(int state) {
        // Dialing and connecting share one label, and unknown states fall back to showing the raw
        // number.
        switch (state) {
            case Call.STATE_RINGING:
                return "本机来电";
            case Call.STATE_DIALING:
            case Call.STATE_CONNECTING:
                return "本机拨号中";
            case Call.STATE_ACTIVE:
                return "本机通话中";
            case Call.STATE_HOLDING:
                return "本机电话保持中";
            case Call.STATE_DISCONNECTED:
                return "本机电话已结束";
            default:
                return "本机电话状态：" + state;
        }
    }
}
