/*
 * Runs RelayService under Robolectric, logged in as the phone role through a local Relay, with
 * Telephony playing the system call side. Commands go from the relay to the service, calls are
 * placed through Telecom and moved along by Telephony.step, and the service's phone reports and
 * errors are awaited on the relay. Setup grants permissions and the dialer role before login, so
 * dials pass those checks unless a test takes them away.
 */
package local.voicebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.List;

import local.voicebridge.host.Device;
import local.voicebridge.host.Telephony;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Remote dial, hangup and keypad tones, from the relay through RelayService to Telecom. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Relay relay;
    private Telephony telephony;
    private ServiceController<RelayService> service;

    @Before
    public void connect() throws Exception {
        relay = new Relay();
        Device.grantPermissions(app);
        Device.holdDialerRole(app);
        telephony = new Telephony(app);
        service = relay.login(app, "phone");
    }

    /**
     * Ends any call and lets the looper run once before the service is destroyed and the relay
     * closed.
     */
    @After
    public void close() throws Exception {
        telephony.hangUp();
        Relay.idle(() -> { });
        service.destroy();
        relay.close();
    }

    /**
     * Counts calls placed through Telecom's shadow, the test of whether a dial really happened.
     */
    private int placed() {
        return shadowOf(app.getSystemService(TelecomManager.class)).getAllOutgoingCalls().size();
    }

    /**
     * Collects states until ACTIVE, then hangs up from the far side and waits for ENDED; every
     * report carries c1 and the ended reason names REMOTE.
     */
    @Test
    public void dialReportsDialingActiveAndEnded() throws Exception {
        relay.send("{\"type\":\"dial\",\"callId\":\"c1\",\"number\":\"10086\"}");
        List<String> states = new ArrayList<>();
        JSONObject report = null;
        // A state reported more than once is listed once, so the list shows the order of first
        // appearance.
        while (!states.contains("ACTIVE")) {
            report = relay.await("phone", telephony::step);
            assertEquals("c1", report.getString("callId"));
            if (!states.contains(report.getString("state"))) states.add(report.getString("state"));
        }
        telephony.hangUp();
        while (!report.getString("state").equals("ENDED")) report = relay.await("phone", telephony::step);
        assertEquals(List.of("DIALING", "ACTIVE"), states);
        assertTrue(report.getString("reason"), report.getString("reason").contains("REMOTE"));
    }

    @Test
    public void refusedDialsReachTheRelayAsErrorsAndPlaceNothing() throws Exception {
        List<String> messages = new ArrayList<>();
        // Four refusals in turn: a number with a semicolon, the switch turned off in settings, the
        // dialer role and default dialer taken away, and a ringing local call; each gets its own
        // error and none places a call.
        relay.send("{\"type\":\"dial\",\"callId\":\"c1\",\"number\":\"10086;1\"}");
        messages.add(relay.await("error").getString("message"));
        // The preference is changed while the service runs, and the next dial already sees it.
        app.getSharedPreferences("voice", 0).edit().putBoolean("remoteEnabled", false).commit();
        relay.send("{\"type\":\"dial\",\"callId\":\"c2\",\"number\":\"10086\"}");
        messages.add(relay.await("error").getString("message"));
        app.getSharedPreferences("voice", 0).edit().putBoolean("remoteEnabled", true).commit();
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage("other");
        shadowOf(app.getSystemService(android.app.role.RoleManager.class))
                .removeHeldRole(android.app.role.RoleManager.ROLE_DIALER);
        relay.send("{\"type\":\"dial\",\"callId\":\"c3\",\"number\":\"10086\"}");
        messages.add(relay.await("error").getString("message"));
        Device.holdDialerRole(app);
        telephony.ring("10010");
        relay.send("{\"type\":\"dial\",\"callId\":\"c4\",\"number\":\"10086\"}");
        // The busy error also names the refused command and its call id.
        JSONObject busy = relay.await("error");
        messages.add(busy.getString("message"));
        assertEquals("dial", busy.getString("command"));
        assertEquals("c4", busy.getString("callId"));
        assertEquals(List.of("电话号码格式不支持", "请在通讯端明确开启“允许远程拨号”",
                "通讯端需要默认电话应用和拨号权限", "通讯手机已有电话，暂不能远程拨号"), messages);
        assertEquals(0, placed());
    }

    @Test
    public void hangupBeforeHandoverDisconnectsWithoutDialing() throws Exception {
        // Hangs up as soon as Telecom shows the call placed; the call then ends with a LOCAL
        // reason and a disconnect request reaches Telephony.
        relay.send("{\"type\":\"dial\",\"callId\":\"c1\",\"number\":\"10086\"}");
        while (placed() == 0) Relay.idle(() -> { });
        relay.send("{\"type\":\"hangup\",\"callId\":\"c1\"}");
        relay.sync();
        JSONObject ended = relay.await("phone", telephony::step);
        assertEquals("ENDED", ended.getString("state"));
        assertTrue(ended.getString("reason").contains("LOCAL"));
        assertTrue(telephony.requests.contains("disconnect"));
    }

    @Test
    public void keypadTonePlaysOnTheActiveCallThenStops() throws Exception {
        // Before any call exists a tone is refused.
        relay.send("{\"type\":\"dtmf\",\"callId\":\"c1\",\"key\":\"5\"}");
        assertEquals("当前没有可接收按键的远程通话", relay.await("error").getString("message"));
        relay.send("{\"type\":\"dial\",\"callId\":\"c1\",\"number\":\"10086\"}");
        while (!relay.await("phone", telephony::step).getString("state").equals("ACTIVE")) {
        }
        relay.send("{\"type\":\"dtmf\",\"callId\":\"c1\",\"key\":\"5\"}");
        // Thirty idle rounds, about 750 ms, cover the tone and its stop; it reaches Telephony as a
        // start and a stop, and no error is sent.
        for (int i = 0; i < 30; i++) Relay.idle(() -> { });
        assertEquals(List.of("tone 5", "tone stop"), telephony.requests);
        assertFalse(relay.texts.stream().anyMatch(m -> m.optString("type").equals("error")));
    }
}
