/*
 * Drives MainActivity under Robolectric against a local Relay WebSocket server and the Services
 * and Telephony host helpers, so screen actions can be checked against what reaches the relay and
 * Telecom. Background work only moves when idle is called, which steps both helpers and then the
 * main looper. login fills the form and clicks; loggedIn first grants permissions and the dialer
 * role and waits for the hello; status idles before reading the status line.
 */
package local.voicebridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.telecom.TelecomManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import local.voicebridge.host.Device;
import local.voicebridge.host.Services;
import local.voicebridge.host.Telephony;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The app's start as its user meets it: login guide, status line, switch, call panel, log upload. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Permissions and roles granted through Device apply to this shared application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Relay relay;
    private Services services;
    private Telephony telephony;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @Before
    public void open() throws Exception {
        relay = new Relay();
        services = new Services(app);
        telephony = new Telephony(app);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
    }

    /**
     * Ends any call and gives the services time to see it before stopping them and closing the
     * relay, so no test leaves a live call or socket behind.
     */
    @After
    public void close() throws Exception {
        telephony.hangUp();
        idle(100);
        services.stop();
        relay.close();
    }

    /**
     * Each round is one step of each helper followed by twenty milliseconds of main looper time
     * through Relay.idle.
     */
    private void idle(int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) Relay.idle(() -> {
            services.step();
            telephony.step();
        });
    }

    /**
     * Points the form at the local relay with a fixed account and the given role; what the click
     * leads to depends on what the device has granted.
     */
    private void login(int role) {
        ((EditText) activity.findViewById(R.id.server)).setText("ws://127.0.0.1:" + relay.getPort());
        ((EditText) activity.findViewById(R.id.account)).setText("13800138000");
        ((RadioGroup) activity.findViewById(R.id.role)).check(role);
        activity.findViewById(R.id.login).performClick();
    }

    private JSONObject loggedIn(int role) throws Exception {
        // Granting everything first sends the click straight to the relay link instead of to a
        // permission or role request.
        Device.grantPermissions(app);
        Device.holdDialerRole(app);
        login(role);
        return relay.await("hello", services::step);
    }

    private String status() throws Exception {
        // Sixty rounds give service and call state time to reach the screen.
        idle(60);
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Renders the icon into a 48 by 48 bitmap and reads one pixel near the lower right; a drawn
     * pixel there is taken as the crossed-out form of the icon.
     */
    private static boolean crossed(ImageButton button) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Drawable icon = button.getDrawable();
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(bitmap));
        return Color.alpha(bitmap.getPixel(38, 38)) != 0;
    }

    @Test
    public void loginGuideAsksForWhatIsMissingThenStartsTheRelayLink() throws Exception {
        login(R.id.role_phone);
        // Without the dialer role the first click asks for it and starts no service.
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(shadowOf(app).getNextStartedService() == null);

        Device.holdDialerRole(app);
        Device.grantPermissions(app);
        // Pausing and resuming lets the activity notice the new grants and carry on to the relay
        // link.
        screen.pause().resume();
        JSONObject hello = relay.await("hello", services::step);
        assertEquals("phone", hello.getString("role"));
        assertEquals("13800138000", hello.getString("account"));
        assertEquals(Diagnostics.VERSION, hello.getString("version"));

        // With only microphone access denied, choosing the audio role asks for RECORD_AUDIO alone.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        login(R.id.role_audio);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void localCallsAreShownAnsweredAndEnded() throws Exception {
        Device.grantPermissions(app);
        Device.holdDialerRole(app);
        // A local incoming call shows on the status line, and the answer and end buttons reach
        // Telephony as requests.
        telephony.ring("10010");
        assertTrue(status(), status().contains("本机来电 · 10010"));
        activity.findViewById(R.id.answer).performClick();
        assertTrue(status(), status().contains("本机通话中"));
        activity.findViewById(R.id.end).performClick();
        idle(20);
        assertTrue(telephony.requests.contains("answer"));
        assertTrue(telephony.requests.contains("disconnect"));
        assertFalse(PhoneController.hasLocalCalls());
    }

    @Test
    public void remoteDialingSwitchGatesRemoteDials() throws Exception {
        loggedIn(R.id.role_phone);
        // With the switch off, a relay dial is answered with an error; after one click on the
        // switch the same command gives DIALING and exactly one outgoing call.
        relay.send("{\"type\":\"dial\",\"callId\":\"c1\",\"number\":\"10086\"}");
        assertEquals("请在通讯端明确开启“允许远程拨号”", relay.await("error").getString("message"));
        activity.findViewById(R.id.remote).performClick();
        relay.send("{\"type\":\"dial\",\"callId\":\"c2\",\"number\":\"10086\"}");
        assertEquals("DIALING", relay.await("phone", telephony::step).getString("state"));
        assertEquals(1, shadowOf(app.getSystemService(TelecomManager.class)).getAllOutgoingCalls().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void callPanelTogglesTheBridgeAndItsIcons() throws Exception {
        Device.pacedMicrophone();
        loggedIn(R.id.role_operator);
        relay.send("{\"type\":\"audio\",\"action\":\"start\"}");
        // Waits until the audio start has been handled before the icons are read.
        relay.sync();
        ImageButton mic = activity.findViewById(R.id.mic);
        ImageButton ear = activity.findViewById(R.id.ear);
        ImageButton speaker = activity.findViewById(R.id.speaker);
        // At start the microphone and earpiece icons are plain and the speaker icon is crossed.
        assertFalse(crossed(mic));
        assertFalse(crossed(ear));
        assertTrue(crossed(speaker));

        mic.performClick();
        // Muting the microphone brings a frame starting with a zero byte to the relay and crosses
        // its icon.
        assertTrue(relay.silenceArrives());
        assertTrue(crossed(mic));
        ear.performClick();
        assertTrue(crossed(ear));
        // The speaker button turns the AudioManager speakerphone on and clears the cross on its
        // icon.
        speaker.performClick();
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        assertFalse(crossed(speaker));
    }

    @Test
    public void audioEndStatusShowsTheCableRoute() throws Exception {
        loggedIn(R.id.role_audio);
        // The audio role's status reports whether a wired or USB headset is present and changes
        // once Device adds one.
        assertTrue(status(), status().contains("未检测到有线耳麦"));
        Device.usbHeadset(app);
        assertTrue(status(), status().contains("检测到有线耳麦/USB 耳麦"));
    }

    @Test
    public void logUploadSendsTheMaskedExportWithMediaStats() throws Exception {
        loggedIn(R.id.role_operator);
        // A voice command carrying a token brings the media session up; after voice_ready, the
        // upload button sends the export to the relay.
        relay.send("{\"type\":\"voice\",\"callId\":\"v1\",\"generation\":\"1\",\"roomId\":\"room\","
                + "\"userId\":\"u\",\"publishStreamId\":\"up\",\"playStreamId\":\"down\",\"appId\":1,"
                + "\"token\":\"secret-token\"}");
        relay.await("voice_ready");
        activity.findViewById(R.id.upload).performClick();
        String text = relay.await("diagnostics").getString("text");
        assertTrue(text, text.startsWith("声桥诊断日志 V" + Diagnostics.VERSION));
        // The export holds media statistics, and the account number appears only masked.
        assertTrue(text, text.contains("event=zego.media_stats"));
        assertTrue(text, text.contains("138****8000"));
        assertFalse(text, text.contains("13800138000"));
    }
}
