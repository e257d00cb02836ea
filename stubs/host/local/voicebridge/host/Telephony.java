// Host stand-in (Robolectric plays the device): the phone network and Telecom's in-call side.
// Each call the app places with TelecomManager.placeCall reaches the app's CallService as a Call:
// dialing, then active after a while, then disconnected when the app or the far end hangs up.
// Keypad tones the app plays are printed.
package local.voicebridge.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.telecom.TelecomManager;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import local.voicebridge.CallService;

import org.robolectric.Robolectric;

public final class Telephony extends IInCallAdapter.Default {
    private static final class Line {
        final String number;
        final int direction;
        final long since = SystemClock.uptimeMillis();
        int state;

        Line(String number, int direction, int state) {
            this.number = number;
            this.direction = direction;
            this.state = state;
        }
    }

    /** What the app asked of the network, in order: "tone 5", "tone stop", "answer", "disconnect". */
    public final List<String> requests = new ArrayList<>();
    private final Map<String, Line> lines = new LinkedHashMap<>();
    private final TelecomManager telecom;
    private final IInCallService service;
    private int placed;
    private int nextId;

    public Telephony(Context context) throws RemoteException {
        telecom = context.getSystemService(TelecomManager.class);
        service = IInCallService.Stub.asInterface(Robolectric.setupService(CallService.class)
                .onBind(new Intent(InCallService.SERVICE_INTERFACE)));
        service.setInCallAdapter(this);
    }

    /** Hands over newly placed calls as dialing; a call dialing for 2 s is answered by the far end. */
    public void step() throws RemoteException {
        List<?> outgoing = shadowOf(telecom).getAllOutgoingCalls();
        while (placed < outgoing.size()) {
            Uri address = shadowOf(telecom).getAllOutgoingCalls().get(placed++).address;
            add(new Line(address.getSchemeSpecificPart(), Call.Details.DIRECTION_OUTGOING,
                    Call.STATE_DIALING));
        }
        for (Map.Entry<String, Line> entry : new ArrayList<>(lines.entrySet())) {
            // The far end always answers exactly 2 s after the call was handed over; a real
            // network answers only when someone picks up, or never.
            if (entry.getValue().state == Call.STATE_DIALING
                    && SystemClock.uptimeMillis() - entry.getValue().since >= 2000)
                set(entry.getKey(), Call.STATE_ACTIVE, DisconnectCause.UNKNOWN);
        }
    }

    /** An incoming call from the number starts ringing. */
    public void ring(String number) throws RemoteException {
        add(new Line(number, Call.Details.DIRECTION_INCOMING, Call.STATE_RINGING));
    }

    /** The far end hangs up every call. */
    public void hangUp() throws RemoteException {
        for (String id : new ArrayList<>(lines.keySet())) set(id, Call.STATE_DISCONNECTED, DisconnectCause.REMOTE);
    }

    private void add(Line line) throws RemoteException {
        String id = "call" + ++nextId;
        lines.put(id, line);
        service.addCall(parcel(id, line, DisconnectCause.UNKNOWN));
    }

    private void set(String id, int state, int cause) throws RemoteException {
        Line line = lines.get(id);
        if (line == null) return;
        line.state = state;
        if (state == Call.STATE_DISCONNECTED) lines.remove(id);
        service.updateCall(parcel(id, line, cause));
    }

    private static ParcelableCall parcel(String id, Line line, int cause) {
        return new ParcelableCall.ParcelableCallBuilder().setId(id).setState(line.state)
                .setHandle(Uri.fromParts("tel", line.number, null))
                .setCallDirection(line.direction).setDisconnectCause(new DisconnectCause(cause))
                .setCannedSmsResponses(Collections.emptyList()).setChildCallIds(Collections.emptyList())
                .setConferenceableCallIds(Collections.emptyList())
                .setExtras(new Bundle()).setIntentExtras(new Bundle()).createParcelableCall();
    }

    @Override
    public void answerCall(String callId, int videoState) throws RemoteException {
        requests.add("answer");
        set(callId, Call.STATE_ACTIVE, DisconnectCause.UNKNOWN);
    }

    @Override
    public void disconnectCall(String callId) throws RemoteException {
        requests.add("disconnect");
        set(callId, Call.STATE_DISCONNECTED, DisconnectCause.LOCAL);
    }

    @Override
    public void playDtmfTone(String callId, char digit) {
        // No tone is generated; the digit is only recorded and printed, and stopDtmfTone likewise
        // only records.
        requests.add("tone " + digit);
        System.out.println("host: keypad tone " + digit);
    }

    @Override
    public void stopDtmfTone(String callId) {
        requests.add("tone stop");
    }
}
