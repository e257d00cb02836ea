/*
 * Runs a two-way 16 kHz mono 16-bit PCM voice session. start() sets the AudioManager mode and
 * routing, builds an AudioRecord and an AudioTrack, and starts a capture thread that sends reads
 * to a PcmEndpoint and a play thread that writes frames either rendered by the endpoint or queued
 * by receive(). Each start and stop increments a generation counter, and threads and route
 * listeners compare it with the value they captured so work from an ended session stops. The
 * "audio" role is held to external devices, checked through an AudioRoutePolicy around every read
 * and write, and route or stream failures are reported through RelayService.audioError with the
 * session generation.
 */
package local.voicebridge;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioRouting;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class AudioBridge {
    /**
     * Hands frames from receive() to the play thread; with 640-byte frames its 8 slots hold 160 ms
     * of audio.
     */
    private final BlockingQueue<byte[]> playback = new ArrayBlockingQueue<>(8);
    private final AudioControls controls = new AudioControls();
    /**
     * sendGate and playGate serialise mute changes against the capture send and the playback
     * write, so a mute lands between frames, not during one.
     */
    private final Object sendGate = new Object();
    private final Object playGate = new Object();
    /**
     * Role of the current session; "operator" enables speaker routing and "audio" requires
     * external devices.
     */
    private String activeRole = "";
    private volatile boolean running;
    /**
     * Threads and listeners compare this with the generation they were started with to learn that
     * their session has ended.
     */
    private volatile int generation;
    /**
     * Set by the capture thread once the first frame of an external session passes the capture
     * gate; cleared by start and stop.
     */
    private volatile boolean externalCaptureReady;
    private AudioManager manager;
    private AudioRecord recorder;
    private AudioTrack player;
    private AcousticEchoCanceler aec;
    private Thread captureThread;
    private Thread playThread;
    private AudioRouting.OnRoutingChangedListener routeListener;
    /**
     * Requested loudspeaker state; applyOperatorRoute forces it to false while a wired or USB
     * output is attached.
     */
    private boolean operatorSpeaker;
    /**
     * Restored by stop only when audioModeChanged shows that start really switched to
     * communication mode.
     */
    private int previousMode;
    private boolean audioModeChanged;
    /**
     * Byte totals for the current session, reset by start; dropped counts frames, not bytes.
     */
    private final AtomicLong captured = new AtomicLong();
    private final AtomicLong received = new AtomicLong();
    private final AtomicLong played = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final AudioLevelMeter captureLevels = new AudioLevelMeter();
    private final AudioLevelMeter receivedLevels = new AudioLevelMeter();
    private final AudioLevelMeter playedLevels = new AudioLevelMeter();

    public void muteSend(boolean muted) {
        synchronized (sendGate) {
            controls.setSendMuted(muted);
        }
    }

    /**
     * Clears queued frames and flushes audio already buffered in the track, so muting silences
     * output at once instead of after the queue and hardware buffer drain. setPlayMuted also bumps
     * the revision, so a frame the play thread fetched before this call is refused by
     * allowPlayback. Holding playGate keeps the flush from interleaving with a write.
     */
    public synchronized void mutePlay(boolean muted) {
        synchronized (playGate) {
            controls.setPlayMuted(muted);
            playback.clear();
            if (player != null) {
                // AudioTrack.flush only discards data while the track is paused or stopped, hence
                // the pause first; play resumes at gain 0 or 1 from the new mute state.
                player.pause();
                player.flush();
                player.setVolume(controls.playGain());
                player.play();
                Diagnostics.event("audio.playback_buffer_cleared", "muted", muted);
            }
        }
    }

    /**
     * Stores the request and reapplies routing only during an operator session; the result can be
     * false after asking for true, because a wired or USB output overrides the loudspeaker.
     */
    public synchronized boolean speaker(boolean enabled) {
        operatorSpeaker = enabled;
        if (manager != null && "operator".equals(activeRole)) applyOperatorRoute();
        return operatorSpeaker;
    }

    /**
     * Requires manager to be set. On Android 12 and later it picks the communication device
     * explicitly, then on every version it sets speakerphone to match operatorSpeaker, unless a
     * headset was chosen, which returns before that.
     */
    private void applyOperatorRoute() {
        AudioDeviceInfo[] outputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo output : outputs) {
            if (output.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || output.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || output.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                    || output.getType() == AudioDeviceInfo.TYPE_USB_DEVICE) {
                // A connected headset or USB output overrides the loudspeaker request.
                operatorSpeaker = false;
                break;
            }
        }
        // Example: with operatorSpeaker true and no headset the built-in speaker is chosen; with
        // false the earpiece is found first, and a wired or USB communication device found below
        // then replaces it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo selected = null;
            for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                if (device.getType() == (operatorSpeaker
                        ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)) {
                    selected = device;
                    break;
                }
            }
            if (selected != null) {
                // Without the loudspeaker, a wired or USB output takes precedence
                // over the earpiece.
                if (!operatorSpeaker) {
                    boolean headsetSelected = false;
                    for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                        if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                                || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                                || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                                || device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE) {
                            manager.setCommunicationDevice(device);
                            headsetSelected = true;
                            break;
                        }
                    }
                    // Returning here skips setSpeakerphoneOn and leaves the headset as the
                    // communication device.
                    if (headsetSelected) return;
                }
                manager.setCommunicationDevice(selected);
            }
        }
        // Also reached before Android 12 and when neither built-in device was listed.
        manager.setSpeakerphoneOn(operatorSpeaker);
    }

    /**
     * True only after the running external session's capture has passed the capture gate at least
     * once.
     */
    public boolean externalReady() { return running && externalCaptureReady; }
    /**
     * Adapts a WsTransport into a PcmEndpoint whose send forwards captured PCM to sendAudio.
     */
    public void start(Context context, WsTransport transport, String role) throws Exception {
        start(context, pcm -> transport.sendAudio(pcm), role);
    }

    /**
     * Returns at once if a session is already running. On any failure it logs, calls stop() to
     * release what was created and restore the audio mode, then rethrows, so no half-started
     * session is left behind.
     */
    public synchronized void start(Context context, PcmEndpoint endpoint, String role) throws Exception {
        Diagnostics.event("audio.start_requested", "alreadyRunning", running,
                "routes", AndroidDiagnostics.routes(context));
        if (running) return;
        activeRole = role;
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        previousMode = manager.getMode();
        // Counters are zeroed and meters drained so statistics cover only this session.
        captured.set(0);
        received.set(0);
        played.set(0);
        dropped.set(0);
        externalCaptureReady = false;
        captureLevels.drain();
        receivedLevels.drain();
        playedLevels.drain();
        // The "audio" role must use external devices and fails instead of falling back to built-in
        // ones.
        boolean externalRequired = "audio".equals(role);
        audioModeChanged = false;
        try {
            AudioDeviceInfo selectedInput = null;
            AudioDeviceInfo selectedOutput = null;
            if (externalRequired) {
                // Takes the first input the policy accepts as external; failing here aborts before
                // the audio mode is changed.
                for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                    if (AudioRoutePolicy.externalInput(device.getType(), device.isSource())) {
                        selectedInput = device; break;
                    }
                }
                if (selectedInput == null) throw new IllegalStateException(
                        "\u58f0\u97f3\u7aef\u672a\u68c0\u6d4b\u5230\u97f3\u9891\u7ebf\u8f93\u5165\uff1b\u4e0d\u4f1a\u4f7f\u7528\u624b\u673a\u5185\u7f6e\u9ea6\u514b\u98ce\u3002\u8bf7\u68c0\u67e5\u97f3\u9891\u7ebf\u6216\u8f6c\u63a5\u8bbe\u5907\u3002");
                // Prefer an output of the input's type; otherwise keep the last external output.
                for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    if (!AudioRoutePolicy.externalOutput(device.getType(), device.isSink())) continue;
                    // Example: input USB, outputs wired then USB picks the USB one; outputs wired
                    // A then wired B picks B, the last accepted.
                    selectedOutput = device;
                    if (device.getType() == selectedInput.getType()) break;
                }
                if (selectedOutput == null) throw new IllegalStateException(
                        "\u58f0\u97f3\u7aef\u672a\u68c0\u6d4b\u5230\u97f3\u9891\u7ebf\u8f93\u51fa\uff0c\u8bf7\u68c0\u67e5\u63a5\u7ebf\u3002");
                Diagnostics.event("audio.external_devices_selected", "inputType",
                        selectedInput.getType(), "inputId", selectedInput.getId(),
                        "outputType", selectedOutput.getType(), "outputId", selectedOutput.getId());
            }
            // audioModeChanged is set only after setMode returns, so stop restores previousMode
            // only when the mode was really changed.
            manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioModeChanged = true;
            manager.setSpeakerphoneOn(false);
            // On Android 12 and later a wired or USB headset, if offered, becomes the
            // communication device, logged with whether the system accepted it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                    if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                        Diagnostics.event("audio.route_selected", "deviceType", device.getType(),
                                "accepted", manager.setCommunicationDevice(device));
                        break;
                    }
                }
            }
            // Every role other than "audio" gets the speaker, earpiece or headset choice; external
            // sessions bind devices per stream below.
            if (!externalRequired) applyOperatorRoute();
            // 16 kHz mono 16-bit is 32000 bytes per second, so the threads' 640-byte frames are 20
            // ms each and the 5120-byte buffer floor holds 160 ms.
            int sampleRate = 16000;
            int min = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            int minOut = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            Diagnostics.event("audio.format", "sampleRate", sampleRate, "channels", 1,
                    "pcmBits", 16, "minInputBuffer", min, "minOutputBuffer", minOut,
                    "previousMode", previousMode);
            // getMinBufferSize returns a negative error code for an unsupported format, so either
            // negative value aborts start.
            if (min < 0 || minOut < 0)
                throw new IllegalStateException("\u8bbe\u5907\u4e0d\u652f\u6301\u6d4b\u8bd5\u97f3\u9891\u683c\u5f0f");
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 5120));
            player = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(Math.max(minOut, 5120))
                    .setTransferMode(AudioTrack.MODE_STREAM).build();
            // The stream constructors can yield an uninitialised object instead of throwing, so
            // the state is checked before use.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED ||
                    player.getState() != AudioTrack.STATE_INITIALIZED)
                throw new IllegalStateException("\u97f3\u9891\u8bbe\u5907\u521d\u59cb\u5316\u5931\u8d25");
            // Both streams must accept the chosen external devices; a false return from either
            // aborts start.
            if (externalRequired && (!recorder.setPreferredDevice(selectedInput)
                    || !player.setPreferredDevice(selectedOutput)))
                throw new IllegalStateException("\u7cfb\u7edf\u672a\u63a5\u53d7\u5916\u63a5\u97f3\u9891\u7ebf\u8def\uff0c\u58f0\u97f3\u7aef\u5df2\u505c\u6b62\u3002");
            // The echo canceller is optional; create can return null, and the session then runs
            // without it.
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                if (aec != null) aec.setEnabled(true);
            }
            Diagnostics.event("audio.effects", "aecAvailable",
                    AcousticEchoCanceler.isAvailable(), "aecCreated", aec != null,
                    "aecEnabled", aec != null && aec.getEnabled());
            recorder.startRecording();
            player.setVolume(controls.playGain());
            player.play();
            // running is set and generation bumped only after both streams have started, so the
            // threads and listener below capture this session's generation.
            running = true;
            int startedGeneration = ++generation;
            // Local copies pin this session's streams; the threads use these, not the fields that
            // stop() sets to null.
            AudioRecord sessionRecorder = recorder;
            AudioTrack sessionPlayer = player;
            // -1 marks no selected device in non-external sessions; the recorder's buffer size in
            // frames sizes the capture gate.
            RouteSession routeSession = new RouteSession(role,
                    selectedInput == null ? -1 : selectedInput.getId(),
                    selectedOutput == null ? -1 : selectedOutput.getId(),
                    recorder.getBufferSizeInFrames());
            if (externalRequired) {
                // Registered on both streams and run on the main looper; a failed or throwing
                // check ends the session through rejectRoute, which reports at most once per
                // session.
                routeListener = routing -> {
                    // Route changes only count once the external route has been verified.
                    if (!running || generation != startedGeneration
                            || !routeSession.verified.get()) return;
                    String reason;
                    try {
                        if (checkRoutes(routeSession, sessionRecorder, sessionPlayer)) return;
                        reason = "\u5916\u63a5\u97f3\u9891\u7ebf\u8def\u5df2\u53d8\u5316\uff0c\u58f0\u97f3\u7aef\u5df2\u505c\u6b62\uff1b\u4e0d\u4f1a\u6539\u7528\u624b\u673a\u5185\u7f6e\u9ea6\u514b\u98ce\u3002";
                    } catch (Exception error) {
                        reason = "\u5916\u63a5\u97f3\u9891\u7ebf\u8def\u4e0d\u53ef\u7528\uff0c\u58f0\u97f3\u7aef\u5df2\u505c\u6b62\u3002";
                    }
                    rejectRoute(routeSession, startedGeneration, reason);
                };
                Handler mainHandler = new Handler(Looper.getMainLooper());
                recorder.addOnRoutingChangedListener(routeListener, mainHandler);
                player.addOnRoutingChangedListener(routeListener, mainHandler);
            }
            Diagnostics.event("audio.started", "generation", startedGeneration,
                    "recordState", recorder.getRecordingState(),
                    "playState", player.getPlayState(),
                    "inputDeviceType", recorder.getRoutedDevice() == null ? -1
                            : recorder.getRoutedDevice().getType(),
                    "outputDeviceType", player.getRoutedDevice() == null ? -1
                            : player.getRoutedDevice().getType());
            // Threads start last, after all setup and listener registration succeeded, and receive
            // the session objects and generation instead of reading the fields.
            captureThread = new Thread(() -> capture(endpoint, sessionRecorder,
                    sessionPlayer, routeSession, startedGeneration),
                    "voice-pcm-capture");
            playThread = new Thread(() -> play(endpoint, sessionRecorder, sessionPlayer,
                    routeSession, startedGeneration), "voice-pcm-play");
            captureThread.start();
            playThread.start();
        } catch (Exception e) {
            Diagnostics.failure("audio.start_failed", e);
            stop();
            throw e;
        }
    }

    /**
     * Never blocks, so the network side is not held up by playback.
     */
    public void receive(byte[] pcm) {
        // Only even-length frames of at most 4096 bytes are queued.
        if (!running || pcm.length > 4096 || pcm.length % 2 != 0) return;
        received.addAndGet(pcm.length);
        // Statistics count every accepted frame, including one evicted later.
        receivedLevels.observe(pcm, pcm.length);
        // When the queue is full, the oldest frame is dropped to make room.
        if (!playback.offer(pcm)) {
            dropped.incrementAndGet();
            playback.poll();
            playback.offer(pcm);
        }
    }

    /**
     * Per-session route state shared by the capture thread, play thread and routing listener:
     * verified flips at the first passing check, captureReady at the first frame past the gate,
     * errorSent limits rejectRoute to one report, and the deadline gives routes 2 seconds from
     * creation to settle.
     */
    private static final class RouteSession {
        final boolean externalOnly;
        final AudioRoutePolicy policy;
        final CaptureRouteGate captureGate;
        final AtomicBoolean verified = new AtomicBoolean();
        final AtomicBoolean captureReady = new AtomicBoolean();
        final AtomicBoolean errorSent = new AtomicBoolean();
        final long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);

        RouteSession(String role, int input, int output, int bufferFrames) {
            externalOnly = "audio".equals(role);
            policy = new AudioRoutePolicy(role, input, output);
            // captureGate is null unless the session is external, and each use sits behind
            // externalOnly.
            captureGate = externalOnly ? new CaptureRouteGate(bufferFrames) : null;
        }
    }

    /**
     * Non-external sessions always pass. Otherwise the routed devices' type and id, or -1 when
     * nothing is routed yet, go to the policy; the first success marks the session verified and is
     * logged once.
     */
    private boolean checkRoutes(RouteSession route, AudioRecord source,
                                AudioTrack sink) {
        if (!route.externalOnly) return true;
        AudioDeviceInfo input = source.getRoutedDevice();
        AudioDeviceInfo output = sink.getRoutedDevice();
        boolean ok = route.policy.check(input == null ? -1 : input.getType(),
                input == null ? -1 : input.getId(),
                output == null ? -1 : output.getType(),
                output == null ? -1 : output.getId());
        if (ok && route.verified.compareAndSet(false, true)) {
            Diagnostics.event("audio.external_route_verified", "inputType", input.getType(),
                    "inputId", input.getId(), "outputType", output.getType(),
                    "outputId", output.getId());
        }
        return ok;
    }

    /**
     * Returns false while the route is unconfirmed within the 2-second window, so callers skip the
     * frame; it throws once the policy reports failure or the deadline passes, ending the calling
     * thread's loop through its catch block.
     */
    private boolean requireRoutes(RouteSession route, AudioRecord source,
                                  AudioTrack sink) {
        if (checkRoutes(route, source, sink)) return true;
        if (route.policy.failed() || System.nanoTime() > route.deadlineNanos) {
            throw new IllegalStateException("\u58f0\u97f3\u7aef\u672a\u80fd\u4f7f\u7528\u6307\u5b9a\u97f3\u9891\u7ebf\u8def\uff0c\u5df2\u505c\u6b62\u4f20\u58f0\uff1b"
                    + "\u7981\u6b62\u56de\u9000\u5230\u624b\u673a\u5185\u7f6e\u9ea6\u514b\u98ce\u3002\u8bf7\u63a5\u597d\u7ebf\u8def\u540e\u5728\u8bbe\u7f6e\u4e2d\u91cd\u65b0\u5f00\u542f\u58f0\u97f3\u3002");
        }
        return false;
    }

    /**
     * Only the first rejection of a session reports; later listener calls return here.
     */
    private void rejectRoute(RouteSession route, int sessionGeneration, String reason) {
        if (!route.errorSent.compareAndSet(false, true)) return;
        Diagnostics.event("audio.route_rejected", "generation", sessionGeneration,
                "message", reason);
        RelayService.audioError(this, sessionGeneration, reason);
    }

    /**
     * Loops until stop or a new start changes generation. Each read is bracketed by route checks
     * before and after, and the capture gate decides from both results and the read size whether
     * the frame may be sent.
     */
    private void capture(PcmEndpoint endpoint, AudioRecord source, AudioTrack sink,
                         RouteSession route, int sessionGeneration) {
        try {
            // 640 bytes are 320 samples, 20 ms at 16 kHz.
            byte[] buffer = new byte[640];
            while (running && generation == sessionGeneration) {
                boolean before = !route.externalOnly || requireRoutes(route, source, sink);
                int read = source.read(buffer, 0, buffer.length);
                // Rechecked after the blocking read, since the session may have ended while it
                // waited.
                if (!running || generation != sessionGeneration) return;
                // A zero or negative read ends the session through the catch below.
                if (read <= 0) throw new IllegalStateException("\u9ea6\u514b\u98ce\u8bfb\u53d6\u5931\u8d25\uff1a" + read);
                if (route.externalOnly) {
                    boolean after = requireRoutes(route, source, sink);
                    if (!route.captureGate.allow(before, after, read)) continue;
                    if (route.captureReady.compareAndSet(false, true)) {
                        externalCaptureReady = true;
                        Diagnostics.event("audio.external_capture_ready",
                                "generation", sessionGeneration,
                                "bufferFrames", source.getBufferSizeInFrames());
                    }
                }
                synchronized (sendGate) {
                    // Conditions are rechecked under sendGate; odd reads, which would split a
                    // sample, are not sent. forSend returns a new array, zeroed when muted, so the
                    // reused buffer never leaves this thread.
                    if (read % 2 == 0 && running && generation == sessionGeneration
                            && !route.policy.failed()) {
                        captured.addAndGet(read);
                        captureLevels.observe(buffer, read);
                        endpoint.send(controls.forSend(buffer, read));
                    }
                }
            }
        } catch (Exception error) {
            // Exceptions after stop or a restart belong to an ended session and are not reported.
            if (running && generation == sessionGeneration) {
                Diagnostics.failure("audio.capture_failed", error,
                        "generation", sessionGeneration);
                RelayService.audioError(this, sessionGeneration,
                        "\u97f3\u9891\u91c7\u96c6\u505c\u6b62\uff1a" + error.getMessage());
            }
        }
    }

    /**
     * Each pass takes one frame, from endpoint.render() when the endpoint renders itself or from
     * the receive queue with a 200 ms wait, so an idle queue still lets the loop recheck running
     * and generation that often.
     */
    private void play(PcmEndpoint endpoint, AudioRecord source, AudioTrack sink,
                      RouteSession route, int sessionGeneration) {
        try {
            byte[] silence = new byte[640];
            if (route.externalOnly && running && generation == sessionGeneration) {
                // Prime the external output with one silent frame.
                sink.write(silence, 0, silence.length);
            }
            while (running && generation == sessionGeneration) {
                boolean allowed = !route.externalOnly || requireRoutes(route, source, sink);
                // Read before fetching: if mutePlay runs meanwhile, allowPlayback sees a newer
                // revision and this frame is skipped instead of being written after the flush.
                int observedRevision = controls.playRevision();
                byte[] pcm = endpoint.customRender() ? endpoint.render()
                        : playback.poll(200, TimeUnit.MILLISECONDS);
                // Rendered frames bypass receive(), so they are counted here.
                if (endpoint.customRender() && pcm != null) {
                    received.addAndGet(pcm.length);
                    receivedLevels.observe(pcm, pcm.length);
                }
                if (pcm == null || !running || generation != sessionGeneration) continue;
                // The route is checked before fetching and again before writing; either failure
                // drops the frame, and with custom rendering a silent frame keeps the track fed.
                if (allowed && (!route.externalOnly || requireRoutes(route, source, sink))) {
                    synchronized (playGate) {
                        if (controls.allowPlayback(observedRevision)
                                && running && generation == sessionGeneration) {
                            int written = sink.write(pcm, 0, pcm.length);
                            // A negative write result is an error code and ends the session.
                            if (written < 0)
                                throw new IllegalStateException("\u58f0\u97f3\u64ad\u653e\u5931\u8d25\uff1a" + written);
                            played.addAndGet(written);
                            playedLevels.observe(pcm, written);
                        }
                    }
                } else {
                    dropped.incrementAndGet();
                    if (endpoint.customRender()) sink.write(silence, 0, silence.length);
                }
            }
        } catch (Exception error) {
            if (running && generation == sessionGeneration) {
                Diagnostics.failure("audio.play_failed", error,
                        "generation", sessionGeneration);
                RelayService.audioError(this, sessionGeneration,
                        "\u58f0\u97f3\u64ad\u653e\u505c\u6b62\uff1a" + error.getMessage());
            }
        }
    }

    /**
     * Reports stats only if a session ran or start got as far as fetching the manager. Bumping
     * generation first makes threads and listeners stand down; the threads are interrupted, not
     * joined. Stream stop calls sit in try blocks because stop throws on a stream that never
     * initialised.
     */
    public synchronized void stop() {
        if (running || manager != null) reportStats("audio.stopped");
        running = false;
        externalCaptureReady = false;
        ++generation;
        if (captureThread != null) captureThread.interrupt();
        if (playThread != null) playThread.interrupt();
        // Listeners are removed before the streams they are registered on are released.
        if (routeListener != null) {
            if (recorder != null) recorder.removeOnRoutingChangedListener(routeListener);
            if (player != null) player.removeOnRoutingChangedListener(routeListener);
            routeListener = null;
        }
        if (recorder != null) {
            try { recorder.stop(); } catch (Exception ignored) {}
            recorder.release();
            recorder = null;
        }
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            player.release();
            player = null;
        }
        if (aec != null) {
            aec.release();
            aec = null;
        }
        playback.clear();
        if (manager != null) {
            // Mode and communication device are restored only if start reached setMode.
            if (audioModeChanged) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    manager.clearCommunicationDevice();
                manager.setMode(previousMode);
            }
            manager = null;
            audioModeChanged = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * True only for the running session's generation, so an error carrying an older generation
     * fails this test.
     */
    public boolean ownsGeneration(int candidate) {
        return running && generation == candidate;
    }

    /**
     * Draining resets the level meters, so each call reports levels since the previous one, while
     * byte counters keep running. Inspection failures are logged, not thrown.
     */
    public synchronized void reportStats(String event) {
        Diagnostics.event(event,
                "running", running,
                "generation", generation,
                "capturedBytes", captured.get(),
                "receivedBytes", received.get(),
                "playedBytes", played.get(),
                "playbackDroppedFrames", dropped.get(),
                "playbackQueued", playback.size());
        level("capture", captureLevels.drain());
        level("network_receive", receivedLevels.drain());
        level("play_write", playedLevels.drain());
        if (manager != null) {
            try {
                Diagnostics.event("audio.route_state",
                        "mode", manager.getMode(),
                        "microphoneMute", manager.isMicrophoneMute(),
                        "speakerphone", manager.isSpeakerphoneOn(),
                        "voiceVolume", manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
                        "voiceVolumeMax", manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                        "inputType", recorder == null || recorder.getRoutedDevice() == null
                                ? -1 : recorder.getRoutedDevice().getType(),
                        "outputType", player == null || player.getRoutedDevice() == null
                                ? -1 : player.getRoutedDevice().getType(),
                        "communicationType",
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                && manager.getCommunicationDevice() != null
                                ? manager.getCommunicationDevice().getType() : -1);
            } catch (Exception error) {
                Diagnostics.failure("audio.route_inspect_failed", error);
            }
        }
        // Needs Android 10; a null configuration is logged as not available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && recorder != null) {
            try {
                AudioRecordingConfiguration config =
                        recorder.getActiveRecordingConfiguration();
                if (config != null) {
                    Diagnostics.event("audio.capture_policy",
                            "clientSilenced", config.isClientSilenced(),
                            "clientSource", config.getClientAudioSource(),
                            "deviceSampleRate", config.getFormat().getSampleRate(),
                            "clientSampleRate", config.getClientFormat().getSampleRate(),
                            "actualInputType", config.getAudioDevice() == null
                                    ? -1 : config.getAudioDevice().getType());
                } else Diagnostics.event("audio.capture_policy", "configuration", "not_available");
            } catch (Exception error) {
                Diagnostics.failure("audio.capture_policy_unavailable", error);
            }
        }
    }

    private void level(String stage, AudioLevelMeter.Stats stats) {
        Diagnostics.event("audio.level", "stage", stage,
                "samples", stats.samples, "zeroSamples", stats.zeroSamples,
                "peak", stats.peak, "rms", stats.rms);
    }

    /**
     * Returns one of two fixed messages depending on whether any wired or USB headset is present;
     * it needs no running session.
     */
    public static String routeDescription(Context context) {
        AudioManager local = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo device : local.getDevices(AudioManager.GET_DEVICES_ALL)) {
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return "\u68c0\u6d4b\u5230\u6709\u7ebf\u8033\u9ea6/USB \u8033\u9ea6\uff0c\u8bf7\u786e\u8ba4\u8f6c\u63a5\u7ebf\u652f\u6301\u9ea6\u514b\u98ce";
            }
        }
        return "\u672a\u68c0\u6d4b\u5230\u6709\u7ebf\u8033\u9ea6\uff1b\u58f0\u97f3\u7aef\u9700\u8fde\u63a5\u652f\u6301\u8f93\u5165\u8f93\u51fa\u7684\u6865\u63a5\u7ebf";
    }
}
