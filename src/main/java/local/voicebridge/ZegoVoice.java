/*
 * Runs one voice call's media over the ZEGO Express engine. The constructor validates the call
 * config, and start() takes a process-wide engine lease (retrying until it is free), then creates
 * and configures the engine and logs into the room. Engine callbacks are moved onto the main
 * looper. Once login succeeds they start publishing one stream and playing the other, while a 100
 * ms polling task decides when media is ready and tells the Listener. In the "audio" role, PCM
 * flows through the AudioBridge via custom audio IO guarded by ioGate; in the "operator" role the
 * engine drives the device directly. Every failure goes through fail(), which stops first and then
 * reports; stop() tears down the streams, room and engine and hands the lease back.
 */
package local.voicebridge;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.constants.ZegoAECMode;
import im.zego.zegoexpress.constants.ZegoAudioChannel;
import im.zego.zegoexpress.constants.ZegoAudioConfigPreset;
import im.zego.zegoexpress.constants.ZegoAudioRoute;
import im.zego.zegoexpress.constants.ZegoAudioSampleRate;
import im.zego.zegoexpress.constants.ZegoAudioSourceType;
import im.zego.zegoexpress.constants.ZegoDeviceExceptionType;
import im.zego.zegoexpress.constants.ZegoDeviceType;
import im.zego.zegoexpress.constants.ZegoPlayerState;
import im.zego.zegoexpress.constants.ZegoPublisherState;
import im.zego.zegoexpress.constants.ZegoRoomStateChangedReason;
import im.zego.zegoexpress.constants.ZegoScenario;
import im.zego.zegoexpress.constants.ZegoStreamResourceMode;
import im.zego.zegoexpress.entity.ZegoAudioConfig;
import im.zego.zegoexpress.entity.ZegoAudioFrameParam;
import im.zego.zegoexpress.entity.ZegoCustomAudioConfig;
import im.zego.zegoexpress.entity.ZegoEngineProfile;
import im.zego.zegoexpress.entity.ZegoLogConfig;
import im.zego.zegoexpress.entity.ZegoPlayStreamQuality;
import im.zego.zegoexpress.entity.ZegoPlayerConfig;
import im.zego.zegoexpress.entity.ZegoPublishStreamQuality;
import im.zego.zegoexpress.entity.ZegoRoomConfig;
import im.zego.zegoexpress.entity.ZegoUser;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.json.JSONObject;

public final class ZegoVoice {
    /**
     * Callbacks, all invoked on the main thread: ready when media first counts as up, renew when
     * the room token is about to expire, failed with a human-readable reason after the session has
     * already been stopped.
     */
    public interface Listener {
        void ready();
        void renew();
        void failed(String reason);
    }

    /**
     * Shared by every instance, so only one session can own the engine at a time; a new call waits
     * in acquireEngine until the previous one's destroy completes.
     */
    private static final EngineLease ENGINE = new EngineLease();

    private final Context context;
    private final AudioBridge bridge;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MediaSessionState state;
    private final String callId;
    private final String generation;
    private final String roomId;
    private final String userId;
    private final String publishId;
    private final String playId;
    private final long appId;
    private final boolean external;
    /**
     * PCM format for both capture and render, set to 16 kHz mono in the constructor.
     */
    private final ZegoAudioFrameParam pcm = new ZegoAudioFrameParam();
    /**
     * Serialises bridge PCM callbacks against stop(), so send or render never uses an engine that
     * is being torn down.
     */
    private final Object ioGate = new Object();
    /**
     * Each captured chunk must fit in 4096 bytes; ByteBuffer.put throws BufferOverflowException on
     * a longer array.
     */
    private final ByteBuffer capture = ByteBuffer.allocateDirect(4096);
    private final ByteBuffer render = ByteBuffer.allocateDirect(640);
    /**
     * Start of both 12 s budgets (engine acquisition and readiness), taken at construction rather
     * than at start().
     */
    private final long started = SystemClock.elapsedRealtime();
    private String initialToken;
    /**
     * Set before engine creation so stop() knows the lease must be released even if creation
     * failed.
     */
    private boolean acquired;
    private boolean readyReported;
    private boolean sendMuted;
    private boolean playMuted;
    private boolean speaker;
    private boolean roomHealthy = true;
    /**
     * Guards stream start so a RECONNECTED event does not start publishing and playing a second
     * time.
     */
    private boolean publishingStarted;
    private boolean stoppedSummary;
    /**
     * Volatile because the PCM endpoint reads it from the bridge's threads while the main thread
     * sets and clears it.
     */
    private volatile ZegoExpressEngine engine;

    /**
     * Events that change state are posted so they run on the main thread and are dropped once the
     * session is stopped; quality and level callbacks only log, and run directly on the calling
     * thread.
     */
    private final IZegoEventHandler events = new IZegoEventHandler() {
        @Override
        public void onRoomStateChanged(String roomID, ZegoRoomStateChangedReason reason, int errorCode, JSONObject extra) {
            post(() -> {
                if (!roomId.equals(roomID)) return;
                Diagnostics.event("zego.room_state", "callId", callId, "state", reason, "errorCode", errorCode);
                if (reason == ZegoRoomStateChangedReason.LOGINED
                    || reason == ZegoRoomStateChangedReason.RECONNECTED) {
                    roomHealthy = true;
                    // Streams start only after the room is logged in. playMuted is applied right
                    // after play starts so a mute requested earlier also covers the new stream.
                    if (!publishingStarted) {
                        publishingStarted = true;
                        engine.startPublishingStream(publishId);
                        ZegoPlayerConfig playerConfig = new ZegoPlayerConfig();
                        playerConfig.roomID = roomId;
                        playerConfig.resourceMode = ZegoStreamResourceMode.ONLY_RTC;
                        engine.startPlayingStream(playId, playerConfig);
                        engine.mutePlayStreamAudio(playId, playMuted);
                    }
                } else if (reason == ZegoRoomStateChangedReason.LOGIN_FAILED
                    || reason == ZegoRoomStateChangedReason.RECONNECT_FAILED
                    || reason == ZegoRoomStateChangedReason.KICK_OUT) {
                    // Login failure, failed reconnect and being kicked out are all fatal; only
                    // RECONNECTING is treated as recoverable.
                    fail("ZEGO 房间连接失败，错误码 " + errorCode);
                } else if (reason == ZegoRoomStateChangedReason.RECONNECTING) {
                    // Marks the room unhealthy so checkReady stops counting it healthy and the
                    // recovery clock is fed a fault.
                    roomHealthy = false;
                    faultDeadline();
                }
            });
        }

        @Override
        public void onPublisherStateUpdate(String streamID, ZegoPublisherState state, int errorCode, JSONObject extra) {
            post(() -> {
                if (!publishId.equals(streamID)) return;
                Diagnostics.event("zego.publish_state", "callId", callId, "state", state, "errorCode", errorCode);
                ZegoVoice.this.state.published(state == ZegoPublisherState.PUBLISHING);
                // Before ready, stream state changes are only recorded; after ready, any
                // non-PUBLISHING state feeds the recovery clock.
                if (state != ZegoPublisherState.PUBLISHING && readyReported) faultDeadline();
            });
        }

        @Override
        public void onPlayerStateUpdate(String streamID, ZegoPlayerState state, int errorCode, JSONObject extra) {
            post(() -> {
                if (!playId.equals(streamID)) return;
                Diagnostics.event("zego.play_state", "callId", callId, "state", state, "errorCode", errorCode);
                ZegoVoice.this.state.playing(state == ZegoPlayerState.PLAYING);
                if (state != ZegoPlayerState.PLAYING && readyReported) faultDeadline();
            });
        }

        @Override
        public void onRoomTokenWillExpire(String roomID, int remainTimeInSecond) {
            post(() -> {
                if (!roomId.equals(roomID)) return;
                Diagnostics.event("zego.renew_requested", "remainingSeconds", remainTimeInSecond);
                listener.renew();
            });
        }

        @Override
        public void onPublisherQualityUpdate(String streamID, ZegoPublishStreamQuality quality) {
            if (state.alive() && publishId.equals(streamID)) {
                Diagnostics.event(
                    "zego.publish_quality",
                    "callId", callId,
                    "rttMs", quality.rtt,
                    "packetLostRate", quality.packetLostRate,
                    "audioKbps", quality.audioKBPS,
                    "captureFPS", quality.audioCaptureFPS,
                    "sendFPS", quality.audioSendFPS,
                    "audioBytes", quality.audioSendBytes,
                    "level", quality.level
                );
            }
        }

        @Override
        public void onPlayerQualityUpdate(String streamID, ZegoPlayStreamQuality quality) {
            if (state.alive() && playId.equals(streamID)) {
                Diagnostics.event(
                    "zego.play_quality",
                    "callId", callId,
                    "rttMs", quality.rtt,
                    "packetLostRate", quality.packetLostRate,
                    "peerDelayMs", quality.peerToPeerDelay,
                    "jitterDelayMs", quality.delay,
                    "audioKbps", quality.audioKBPS,
                    "recvFPS", quality.audioRecvFPS,
                    "decodeFPS", quality.audioDecodeFPS,
                    "renderFPS", quality.audioRenderFPS,
                    "audioBytes", quality.audioRecvBytes,
                    "breakCount", quality.audioCumulativeBreakCount,
                    "breakTimeMs", quality.audioCumulativeBreakTime,
                    "level", quality.level
                );
            }
        }

        @Override
        public void onCapturedSoundLevelUpdate(float soundLevel) {
            if (state.alive()) {
                Diagnostics.limited("zego.capture_level", "zego.capture_level", "callId", callId, "sdkLevel", soundLevel);
            }
        }

        @Override
        public void onRemoteSoundLevelUpdate(HashMap<String, Float> soundLevels) {
            if (state.alive() && soundLevels.containsKey(playId)) {
                Diagnostics.limited("zego.remote_level", "zego.remote_level", "callId", callId, "sdkLevel", soundLevels.get(playId));
            }
        }

        // Any local device exception ends the call; the device path is not used.
        @Override
        public void onLocalDeviceExceptionOccurred(ZegoDeviceExceptionType type, ZegoDeviceType device, String path) {
            post(() -> {
                Diagnostics.event("zego.device_exception", "type", type, "device", device);
                fail("ZEGO 音频设备异常：" + type);
            });
        }
    };

    /**
     * Polls every 100 ms from login until failure or stop. Before ready it enforces a 12 s startup
     * limit; after ready it asks MediaSessionState whether the current health still allows
     * recovery.
     */
    private final Runnable checkReady = new Runnable() {
        @Override
        public void run() {
            if (!state.alive()) return;
            // In the audio role, readiness also needs the bridge's own audio path to report ready.
            if (external && bridge.externalReady()) state.externalReady();
            // readyReported switches the loop from the startup timeout to the recovery check
            // below.
            if (roomHealthy && state.readyOnce()) {
                readyReported = true;
                Diagnostics.event(
                    "zego.media_ready",
                    "callId", callId,
                    "elapsedMs", SystemClock.elapsedRealtime() - started
                );
                listener.ready();
            }
            // Each tick passes combined room and stream health with the current time; the state
            // decides when an outage has lasted too long.
            if (readyReported && !state.recoveryAllowed(roomHealthy && state.healthy(), SystemClock.elapsedRealtime())) {
                fail("ZEGO 语音连接中断超过8秒");
                return;
            }
            // Example: constructed at 0 ms, engine lease obtained at 3,000 ms, still not ready at
            // the tick at 12,050 ms, so the call fails even though login began only 9 s earlier.
            if (!readyReported && SystemClock.elapsedRealtime() - started >= 12_000) {
                fail("ZEGO 语音准备超时，请上传日志检查房间、推流与拉流状态");
                return;
            }
            main.postDelayed(this, 100);
        }
    };

    /**
     * JSONObject.getString and getLong throw on missing keys, so a partial config fails here
     * before any engine work.
     */
    public ZegoVoice(Context context, AudioBridge bridge, String role, JSONObject config, Listener listener) throws Exception {
        this.context = context.getApplicationContext();
        this.bridge = bridge;
        this.listener = listener;
        external = "audio".equals(role);
        callId = config.getString("callId");
        generation = config.getString("generation");
        roomId = config.getString("roomId");
        userId = config.getString("userId");
        publishId = config.getString("publishStreamId");
        playId = config.getString("playStreamId");
        appId = config.getLong("appId");
        initialToken = config.getString("token");
        // Rejects an unknown role, a call that would play its own published stream, and an empty
        // token.
        if ((!external && !"operator".equals(role)) || publishId.equals(playId) || initialToken.isEmpty()) {
            throw new IllegalArgumentException("无效的语音配置");
        }
        state = new MediaSessionState(callId, generation, external);
        pcm.sampleRate = ZegoAudioSampleRate.ZEGO_AUDIO_SAMPLE_RATE_16K;
        pcm.channel = ZegoAudioChannel.MONO;
    }

    public boolean owns(String candidateCallId, String candidateGeneration) {
        return state.owns(candidateCallId, candidateGeneration);
    }

    public boolean running() {
        return state.alive();
    }

    public void start() {
        acquireEngine();
    }

    private void acquireEngine() {
        if (!state.alive()) return;
        // Another session still holds the engine, so retry in 100 ms, sharing the same 12 s budget
        // as readiness.
        if (!ENGINE.acquire(this)) {
            if (SystemClock.elapsedRealtime() - started >= 12_000) {
                fail("上一次语音引擎尚未释放");
                return;
            }
            main.postDelayed(this::acquireEngine, 100);
            return;
        }
        acquired = true;
        try {
            // Log settings are static and are applied before the engine is created: at most 2
            // files of 1 MiB each under the app's files directory.
            ZegoLogConfig logConfig = new ZegoLogConfig();
            logConfig.logPath = new File(context.getFilesDir(), "zego-sdk").getAbsolutePath();
            logConfig.logSize = 1_048_576L;
            logConfig.logCount = 2;
            ZegoExpressEngine.setLogConfig(logConfig);
            ZegoEngineProfile profile = new ZegoEngineProfile();
            profile.appID = appId;
            profile.scenario = ZegoScenario.STANDARD_VOICE_CALL;
            // The cast needs the application context stored in the constructor; a
            // ClassCastException here is caught below and reported through fail().
            profile.application = (Application) context;
            engine = ZegoExpressEngine.createEngine(profile, events);
            if (engine == null) throw new IllegalStateException("ZEGO 引擎创建失败");
            Diagnostics.event("zego.engine_started", "sdkVersion", ZegoExpressEngine.getVersion(), "callId", callId, "customIO", external);
            engine.enableAEC(true);
            engine.enableHeadphoneAEC(true);
            engine.setAECMode(ZegoAECMode.MEDIUM);
            ZegoAudioConfig audioConfig = new ZegoAudioConfig(ZegoAudioConfigPreset.STANDARD_QUALITY);
            audioConfig.channel = ZegoAudioChannel.MONO;
            engine.setAudioConfig(audioConfig);
            // Audio role: the engine neither records nor plays itself; the bridge feeds captured
            // PCM in and pulls rendered PCM out.
            if (external) {
                ZegoCustomAudioConfig customAudioConfig = new ZegoCustomAudioConfig();
                customAudioConfig.sourceType = ZegoAudioSourceType.CUSTOM;
                engine.enableCustomAudioIO(true, customAudioConfig);
                engine.setCustomAudioIOAudioRoute(ZegoAudioRoute.HEADPHONE);
                bridge.start(context, new PcmEndpoint() {
                    @Override
                    public boolean customRender() {
                        return true;
                    }

                    @Override
                    public void send(byte[] data) {
                        // The engine is read into a local inside the lock, so one call sees either
                        // a live engine or none.
                        synchronized (ioGate) {
                            ZegoExpressEngine current = engine;
                            if (!state.alive() || current == null) return;
                            // clear, put and flip leave the buffer at position 0 with limit equal
                            // to the chunk length, which is exactly what is handed to the engine.
                            capture.clear();
                            capture.put(data);
                            capture.flip();
                            current.sendCustomAudioCapturePCMData(capture, data.length, pcm);
                        }
                    }

                    @Override
                    public byte[] render() {
                        // A fresh 640-byte array per call; when stopped it is returned all zeros,
                        // so the bridge plays silence.
                        byte[] data = new byte[640];
                        synchronized (ioGate) {
                            ZegoExpressEngine current = engine;
                            if (!state.alive() || current == null) return data;
                            render.clear();
                            current.fetchCustomAudioRenderPCMData(render, 640, pcm);
                            // Reads from the start of the direct buffer whatever position the
                            // fetch left behind.
                            render.position(0);
                            render.get(data);
                        }
                        return data;
                    }
                }, "audio");
            } else {
                // Operator role: applies speaker and microphone choices made before the engine
                // existed.
                engine.setAudioRouteToSpeaker(speaker);
                engine.muteMicrophone(sendMuted);
            }
            engine.startSoundLevelMonitor(1000);
            ZegoRoomConfig roomConfig = new ZegoRoomConfig();
            roomConfig.token = initialToken;
            // The token is kept only until the first login; later tokens arrive through renew().
            initialToken = "";
            roomConfig.isUserStatusNotify = false;
            engine.loginRoom(roomId, new ZegoUser(userId), roomConfig);
            main.post(checkReady);
        } catch (Exception | LinkageError failure) {
            Diagnostics.failure("zego.start_failed", failure, "callId", callId);
            String message = failure.getMessage();
            // Without a message, the exception's class name is shown; otherwise the message is
            // passed through DiagnosticLog.clean first.
            fail("ZEGO 启动失败：" + (message == null ? failure.getClass().getSimpleName() : DiagnosticLog.clean("message", message)));
        }
    }

    /**
     * Drops the action if the session stopped between the callback and its turn on the main
     * thread.
     */
    private void post(Runnable action) {
        main.post(() -> {
            if (state.alive()) action.run();
        });
    }

    /**
     * Feeds an unhealthy sample at the current time and ignores the verdict; checkReady acts on
     * the next answer.
     */
    private void faultDeadline() {
        state.recoveryAllowed(false, SystemClock.elapsedRealtime());
    }

    public void renew(JSONObject command) {
        // Commands for another call or an older generation are ignored.
        if (!owns(command.optString("callId"), command.optString("generation"))) return;
        try {
            // A missing token makes getString throw, which fails the whole call.
            if (engine != null) engine.renewToken(roomId, command.getString("token"));
            Diagnostics.event("zego.renew_submitted", "callId", callId);
        } catch (Exception failure) {
            fail("ZEGO 语音凭据续期失败");
        }
    }

    /**
     * The value is stored so an engine created later applies it in the operator role.
     */
    public void muteSend(boolean muted) {
        sendMuted = muted;
        if (external) bridge.muteSend(muted);
        else if (engine != null) engine.muteMicrophone(muted);
    }

    public void mutePlay(boolean muted) {
        playMuted = muted;
        if (engine != null) {
            engine.mutePlayStreamAudio(playId, muted);
            // Both mutes the stream and sets its volume to 0, restoring 100 on unmute.
            engine.setPlayVolume(playId, muted ? 0 : 100);
        }
        if (external) bridge.mutePlay(muted);
    }

    /**
     * Returns the route actually chosen: always false in the audio role, and forced to false
     * whenever AudioRoutePolicy reports any external output device.
     */
    public boolean speaker(boolean requested) {
        if (external) return false;
        speaker = requested;
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (AudioRoutePolicy.externalOutput(device.getType(), device.isSink())) {
                speaker = false;
                break;
            }
        }
        if (engine != null) engine.setAudioRouteToSpeaker(speaker);
        return speaker;
    }

    /**
     * Logs a snapshot only while running, plus the bridge's own stats in the audio role.
     */
    public void report() {
        if (state.alive()) {
            Diagnostics.event(
                "zego.media_stats",
                "callId", callId,
                "ready", readyReported,
                "healthy", state.healthy(),
                "roomHealthy", roomHealthy,
                "customIO", external,
                "elapsedMs", SystemClock.elapsedRealtime() - started
            );
            if (external) bridge.reportStats("audio.stats");
        }
    }

    /**
     * Stopping first means failed is reported at most once; a second fail sees the session dead
     * and returns.
     */
    private void fail(String reason) {
        if (!state.alive()) return;
        stop();
        listener.failed(reason);
    }

    public void stop() {
        if (!state.alive()) return;
        // Marks the session dead first, so queued events, the poll and PCM callbacks all stop
        // acting.
        state.stop();
        // Drops a pending checkReady tick or acquireEngine retry.
        main.removeCallbacksAndMessages(null);
        if (external) bridge.stop();
        ZegoExpressEngine current;
        synchronized (ioGate) {
            current = engine;
            // Creation may have thrown after the engine was built; getEngine recovers it so it
            // still gets torn down.
            if (current == null && acquired) {
                try {
                    current = ZegoExpressEngine.getEngine();
                } catch (Exception | LinkageError ignored) {
                }
            }
            engine = null;
            if (current != null) {
                try {
                    // The handler is detached before teardown so no more events arrive; errors are
                    // swallowed so the lease is still released below.
                    current.setEventHandler(null);
                    current.stopPublishingStream();
                    current.stopPlayingStream(playId);
                    current.logoutRoom(roomId);
                } catch (Exception ignored) {
                }
            }
        }
        // The summary line is written once per session.
        if (!stoppedSummary) {
            stoppedSummary = true;
            Diagnostics.event(
                "zego.media_stopped",
                "callId", callId,
                "ready", readyReported,
                "elapsedMs", SystemClock.elapsedRealtime() - started
            );
        }
        // The lease was taken but no engine exists, so it is released directly with nothing to
        // destroy.
        if (acquired && current == null) {
            ENGINE.abortBeforeCreation(this);
            Diagnostics.event("zego.creation_aborted", "callId", callId);
        } else if (acquired && ENGINE.beginDestroy(this)) {
            try {
                ZegoExpressEngine.destroyEngine(() -> {
                    ENGINE.destroyed(this);
                    Diagnostics.event("zego.engine_destroyed", "callId", callId);
                });
            } catch (Exception | LinkageError failure) {
                Diagnostics.event("zego.destroy_failed", "errorClass", failure.getClass().getSimpleName());
            }
        }
    }
}
