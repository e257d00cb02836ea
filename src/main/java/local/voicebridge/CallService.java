package local.voicebridge;

import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;

/** The dialer's in-call service: hands Telecom's calls to PhoneController. */
public final class CallService extends InCallService {
    @Override
    public void onCallAdded(Call call) {
        PhoneController.add(call);
    }

    @Override
    public void onCallRemoved(Call call) {
        PhoneController.remove(call);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        AndroidDiagnostics.systemAudio(this);
    }
}
