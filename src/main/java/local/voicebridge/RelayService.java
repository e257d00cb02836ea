package local.voicebridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground link to the relay, started after login. Runs the relay's commands on the main thread
 * and reports back; the static methods send through the running instance, or do nothing.
 */
public final class RelayService extends Service implements WsTransport.Listener {
    private static volatile RelayService running;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioBridge bridge = new AudioBridge();
    private WsTransport transport;
    private ZegoVoice voice;
    private String role;
    private String account;
    private volatile boolean connected;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (transport != null) return START_NOT_STICKY;
        SharedPreferences prefs = getSharedPreferences("voice", MODE_PRIVATE);
        role = prefs.getString("role", "phone");
        account = prefs.getString("account", "");
        Diagnostics.context(role, account);
        foreground();
        running = this;
        try {
            transport = new WsTransport(new URI(prefs.getString("server", "")), this);
            transport.connect();
        } catch (Exception e) {
            Diagnostics.failure("relay.connect_failed", e);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void foreground() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("relay",
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "relay")
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.relay_running))
                .setOngoing(true).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(1, notification,
                "phone".equals(role) ? ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else startForeground(1, notification);
    }

    @Override
    public void onDestroy() {
        running = null;
        if (voice != null) voice.stop();
        bridge.stop();
        if (transport != null) transport.close();
        super.onDestroy();
    }

    public static boolean connected() {
        RelayService service = running;
        return service != null && service.connected;
    }

    @Override
    public void opened() {
        connected = true;
        Diagnostics.event("relay.connected");
        send("hello", "role", role, "account", account, "version", Diagnostics.VERSION);
    }

    @Override
    public void closed(String reason) {
        connected = false;
        Diagnostics.event("relay.closed", "reason", reason);
    }

    @Override
    public void audio(byte[] pcm) {
        bridge.receive(pcm);
    }

    @Override
    public void text(String message) {
        main.post(() -> handle(message));
    }

    private void handle(String message) {
        String type = null;
        String callId = null;
        try {
            JSONObject command = new JSONObject(message);
            type = command.getString("type");
            callId = command.optString("callId", null);
            switch (type) {
                case "dial":
                    PhoneController.dial(this, command.getString("callId"),
                            command.getString("number"));
                    break;
                case "hangup":
                    PhoneController.hangupRemote(callId, "relay");
                    break;
                case "dtmf":
                    PhoneController.keypadTone(callId, command.getString("key").charAt(0));
                    break;
                case "audio":
                    if ("start".equals(command.getString("action"))) bridge.start(this, transport, role);
                    else bridge.stop();
                    break;
                case "voice":
                    ZegoVoice next = new ZegoVoice(this, bridge, role, command, listener(command));
                    if (voice != null) voice.stop();
                    voice = next;
                    voice.start();
                    break;
                case "renew":
                    if (voice != null) voice.renew(command);
                    break;
                case "voice_stop":
                    if (voice != null && voice.owns(callId, command.optString("generation"))) voice.stop();
                    break;
                default:
                    Diagnostics.event("relay.unknown_command", "command", type);
            }
        } catch (Exception e) {
            Diagnostics.failure("relay.command_failed", e, "command", type, "callId", callId);
            send("error", "command", type, "callId", callId, "message", e.getMessage());
        }
    }

    private ZegoVoice.Listener listener(JSONObject command) {
        String callId = command.optString("callId");
        String generation = command.optString("generation");
        return new ZegoVoice.Listener() {
            public void ready() {
                send("voice_ready", "callId", callId, "generation", generation);
            }

            public void renew() {
                send("voice_renew", "callId", callId, "generation", generation);
            }

            public void failed(String reason) {
                send("voice_failed", "callId", callId, "generation", generation, "reason", reason);
            }
        };
    }

    private static void send(String type, Object... fields) {
        RelayService service = running;
        if (service == null || service.transport == null) return;
        try {
            JSONObject message = new JSONObject().put("type", type);
            for (int i = 0; i + 1 < fields.length; i += 2) message.put((String) fields[i], fields[i + 1]);
            service.transport.sendJson(message);
        } catch (JSONException ignored) {
        }
    }

    public static void reportPhone(String callId, String state, String reason) {
        send("phone", "callId", callId, "state", state, "reason", reason);
    }

    public static void log(String message) {
        send("log", "message", message);
    }

    // Acts only for the bridge's current session: stops it and tells the relay why.
    public static void audioError(AudioBridge bridge, int generation, String reason) {
        synchronized (bridge) {
            if (!bridge.ownsGeneration(generation)) return;
            bridge.stop();
        }
        send("audio_error", "message", reason);
    }

    private static ZegoVoice voice() {
        RelayService service = running;
        return service != null && service.voice != null && service.voice.running() ? service.voice : null;
    }

    private static AudioBridge bridge() {
        RelayService service = running;
        return service == null ? null : service.bridge;
    }

    // The call panel's controls go to the running voice, else to the bridge.
    public static void muteSend(boolean muted) {
        ZegoVoice voice = voice();
        if (voice != null) voice.muteSend(muted);
        else if (bridge() != null) bridge().muteSend(muted);
    }

    public static void mutePlay(boolean muted) {
        ZegoVoice voice = voice();
        if (voice != null) voice.mutePlay(muted);
        else if (bridge() != null) bridge().mutePlay(muted);
    }

    // Returns the route in effect: false when the speaker is refused or nothing runs.
    public static boolean speaker(boolean enabled) {
        ZegoVoice voice = voice();
        if (voice != null) return voice.speaker(enabled);
        return bridge() != null && bridge().speaker(enabled);
    }

    // The log upload: the running voice or bridge reports its stats, then the export is sent.
    public static void uploadDiagnostics() {
        ZegoVoice voice = voice();
        AudioBridge bridge = bridge();
        if (voice != null) voice.report();
        else if (bridge != null && bridge.isRunning()) bridge.reportStats("audio.stats");
        new Thread(() -> send("diagnostics", "text", Diagnostics.export()), "voice-log-upload").start();
    }
}
