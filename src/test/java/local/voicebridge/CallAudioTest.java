package local.voicebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioManager;
import android.media.AudioSystem;

import im.zego.zegoexpress.ZegoExpressEngine;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import local.voicebridge.host.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

/** Call audio through the relay (AudioBridge) and the voice room (ZegoVoice), via RelayService. */
@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {
    private static final String VOICE = "{\"type\":\"voice\",\"callId\":\"%s\",\"generation\":\"%s\","
            + "\"roomId\":\"room\",\"userId\":\"operator\",\"publishStreamId\":\"up\","
            + "\"playStreamId\":\"%s\",\"appId\":1,\"token\":\"t1\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    private AtomicInteger microphones;
    private Relay relay;
    private ServiceController<RelayService> service;

    @Before
    public void setUp() throws Exception {
        relay = new Relay();
        Device.grantPermissions(app);
        microphones = Device.pacedMicrophone();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
    }

    @After
    public void close() throws Exception {
        service.destroy();
        relay.close();
    }

    private byte[] frame() throws Exception {
        byte[] frame = null;
        for (int i = 0; i < 200 && frame == null; i++) {
            Relay.idle(() -> { });
            frame = relay.frames.poll(20, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no audio frame " + relay.texts, frame);
        return frame;
    }

    private boolean heard(byte value) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            for (byte[] data : written) if (data.length > 0 && data[0] == value) return true;
            Thread.sleep(20);
        }
        return false;
    }

    private static byte[] filled(byte value) {
        byte[] pcm = new byte[640];
        Arrays.fill(pcm, value);
        return pcm;
    }

    @Test
    public void audioOverTheRelayStartsAndStops() throws Exception {
        service = relay.login(app, "operator");
        relay.send("{\"type\":\"audio\",\"action\":\"start\"}");
        byte[] captured = frame();
        assertEquals(640, captured.length);
        assertEquals((byte) 0xe8, captured[0]);
        relay.sendFrame(filled((byte) 7));
        assertTrue(heard((byte) 7));

        relay.send("{\"type\":\"audio\",\"action\":\"stop\"}");
        relay.sync();
        Thread.sleep(100);
        relay.frames.clear();
        written.clear();
        relay.sendFrame(filled((byte) 9));
        Thread.sleep(300);
        assertTrue(relay.frames.isEmpty());
        assertFalse(heard((byte) 9));
    }

    @Test
    public void audioRoleWithoutCableRefusesAndNeverOpensTheMicrophone() throws Exception {
        service = relay.login(app, "audio");
        relay.send("{\"type\":\"audio\",\"action\":\"start\"}");
        JSONObject error = relay.await("error");
        assertEquals("audio", error.getString("command"));
        assertTrue(error.getString("message"), error.getString("message").startsWith("声音端未检测到音频线输入"));
        assertEquals(0, microphones.get());
    }

    @Test
    public void voiceRoomReadyRenewStopAndStartAgain() throws Exception {
        service = relay.login(app, "operator");
        relay.send(String.format(VOICE, "v1", "1", "down"));
        JSONObject ready = relay.await("voice_ready");
        assertEquals("v1", ready.getString("callId"));
        assertEquals("1", ready.getString("generation"));
        ZegoExpressEngine engine = ZegoExpressEngine.getEngine();
        assertEquals("t1", engine.token);

        engine.handler.onRoomTokenWillExpire("room", 30);
        assertEquals("v1", relay.await("voice_renew").getString("callId"));
        relay.send("{\"type\":\"renew\",\"callId\":\"v1\",\"generation\":\"1\",\"token\":\"t2\"}");
        relay.sync();
        assertEquals("t2", engine.token);

        relay.send("{\"type\":\"voice_stop\",\"callId\":\"v1\",\"generation\":\"1\"}");
        relay.sync();
        assertNull(ZegoExpressEngine.getEngine());
        relay.send(String.format(VOICE, "v2", "2", "down"));
        assertEquals("v2", relay.await("voice_ready").getString("callId"));

        relay.send(String.format(VOICE, "v3", "3", "up"));
        JSONObject refused = relay.await("error");
        assertEquals("voice", refused.getString("command"));
        assertEquals("无效的语音配置", refused.getString("message"));
    }

    @Test
    public void controlsMuteAndRouteTheBridgeThenTheVoice() throws Exception {
        service = relay.login(app, "operator");
        relay.send("{\"type\":\"audio\",\"action\":\"start\"}");
        frame();
        RelayService.muteSend(true);
        assertTrue(relay.silenceArrives());

        RelayService.mutePlay(true);
        written.clear();
        relay.sendFrame(filled((byte) 7));
        assertFalse(heard((byte) 7));
        RelayService.mutePlay(false);
        Thread.sleep(300); // a frame awaited across the toggle is dropped on purpose
        relay.sendFrame(filled((byte) 8));
        assertTrue(heard((byte) 8));

        assertTrue(RelayService.speaker(true));
        Device.usbHeadset(app);
        assertFalse(RelayService.speaker(true));
        AudioManager audio = app.getSystemService(AudioManager.class);
        AudioDeviceInfo earpiece = new AudioDeviceInfo(AudioDevicePort.createForTesting(
                AudioSystem.DEVICE_OUT_EARPIECE, "earpiece", ""));
        AudioDeviceInfo headphones = new AudioDeviceInfo(AudioDevicePort.createForTesting(
                AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, "headphones", ""));
        shadowOf(audio).setOutputDevices(List.of(headphones));
        shadowOf(audio).setAvailableCommunicationDevices(List.of(earpiece, headphones));
        assertFalse(RelayService.speaker(true));
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, audio.getCommunicationDevice().getType());

        relay.send(String.format(VOICE, "v1", "1", "down"));
        relay.await("voice_ready");
        RelayService.muteSend(true);
        RelayService.mutePlay(true);
        ZegoExpressEngine engine = ZegoExpressEngine.getEngine();
        assertTrue(engine.microphoneMuted);
        assertTrue(engine.playMuted);
        assertFalse(RelayService.speaker(true));
    }
}
