// Stand-in for the ZEGO Express SDK (not served by any reachable registry): only the members
// that ZegoVoice calls. No cloud behind it: one engine per process, login, publish and play
// succeed at once through the handler's callbacks, custom render gives silence. The handler
// and the last settings stay readable, so a run can play the cloud's side.
package im.zego.zegoexpress;

import im.zego.zegoexpress.callback.IZegoDestroyCompletionCallback;
import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.constants.ZegoAECMode;
import im.zego.zegoexpress.constants.ZegoAudioRoute;
import im.zego.zegoexpress.constants.ZegoPlayerState;
import im.zego.zegoexpress.constants.ZegoPublisherState;
import im.zego.zegoexpress.constants.ZegoRoomStateChangedReason;
import im.zego.zegoexpress.entity.ZegoAudioConfig;
import im.zego.zegoexpress.entity.ZegoAudioFrameParam;
import im.zego.zegoexpress.entity.ZegoCustomAudioConfig;
import im.zego.zegoexpress.entity.ZegoEngineProfile;
import im.zego.zegoexpress.entity.ZegoLogConfig;
import im.zego.zegoexpress.entity.ZegoPlayerConfig;
import im.zego.zegoexpress.entity.ZegoRoomConfig;
import im.zego.zegoexpress.entity.ZegoUser;

import java.nio.ByteBuffer;

public final class ZegoExpressEngine {
    private static ZegoExpressEngine instance;

    public volatile IZegoEventHandler handler;
    public String token;
    public boolean microphoneMuted;
    public boolean playMuted;

    private ZegoExpressEngine(IZegoEventHandler handler) {
        this.handler = handler;
    }

    public static void setLogConfig(ZegoLogConfig config) {
    }

    // Null while an engine already exists.
    public static synchronized ZegoExpressEngine createEngine(ZegoEngineProfile profile, IZegoEventHandler handler) {
        if (instance != null) return null;
        instance = new ZegoExpressEngine(handler);
        return instance;
    }

    public static synchronized ZegoExpressEngine getEngine() {
        return instance;
    }

    public static void destroyEngine(IZegoDestroyCompletionCallback callback) {
        synchronized (ZegoExpressEngine.class) {
            instance = null;
        }
        if (callback != null) callback.onDestroyCompletion();
    }

    public static String getVersion() {
        return "stand-in";
    }

    public void setEventHandler(IZegoEventHandler handler) {
        this.handler = handler;
    }

    public void enableAEC(boolean enable) {
    }

    public void enableHeadphoneAEC(boolean enable) {
    }

    public void setAECMode(ZegoAECMode mode) {
    }

    public void setAudioConfig(ZegoAudioConfig config) {
    }

    public void enableCustomAudioIO(boolean enable, ZegoCustomAudioConfig config) {
    }

    public void setCustomAudioIOAudioRoute(ZegoAudioRoute route) {
    }

    public void setAudioRouteToSpeaker(boolean enable) {
    }

    public void muteMicrophone(boolean mute) {
        microphoneMuted = mute;
    }

    public void startSoundLevelMonitor(int millisecond) {
    }

    /**
     * Login always succeeds at once, without checking the token, and onRoomStateChanged runs on
     * the caller's thread before loginRoom returns, whereas the SDK reports the result later,
     * after reaching its servers.
     */
    public void loginRoom(String roomID, ZegoUser user, ZegoRoomConfig config) {
        token = config.token;
        IZegoEventHandler current = handler;
        if (current != null) current.onRoomStateChanged(roomID, ZegoRoomStateChangedReason.LOGINED, 0, null);
    }

    public void renewToken(String roomID, String token) {
        this.token = token;
    }

    public void logoutRoom(String roomID) {
    }

    public void startPublishingStream(String streamID) {
        IZegoEventHandler current = handler;
        if (current != null) current.onPublisherStateUpdate(streamID, ZegoPublisherState.PUBLISHING, 0, null);
    }

    public void stopPublishingStream() {
    }

    public void startPlayingStream(String streamID, ZegoPlayerConfig config) {
        IZegoEventHandler current = handler;
        if (current != null) current.onPlayerStateUpdate(streamID, ZegoPlayerState.PLAYING, 0, null);
    }

    public void stopPlayingStream(String streamID) {
    }

    public void mutePlayStreamAudio(String streamID, boolean mute) {
        playMuted = mute;
    }

    public void setPlayVolume(String streamID, int volume) {
    }

    /**
     * Captured audio is dropped, where the SDK would send it out on the published stream.
     */
    public void sendCustomAudioCapturePCMData(ByteBuffer data, int dataLength, ZegoAudioFrameParam param) {
    }

    public void fetchCustomAudioRenderPCMData(ByteBuffer data, int dataLength, ZegoAudioFrameParam param) {
        // Writes dataLength zero bytes, silence in PCM, where the SDK gives the audio of the
        // played streams; ByteBuffer.put also moves the buffer's position on by dataLength.
        data.put(new byte[dataLength]);
    }
}
