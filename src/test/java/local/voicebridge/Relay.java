/*
 * Plays the relay server for tests on a loopback port the system picks. It keeps the app's single
 * connection, queues each text message as JSON and each binary message as bytes, and lets a test
 * send commands and wait for replies. Waiting runs the main looper in small steps, since under
 * Robolectric the app's work only moves when the test idles it.
 */
package local.voicebridge;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Plays the relay in tests: keeps what the app sends and sends it commands. */
final class Relay extends WebSocketServer {
    /**
     * Work run before each looper step, such as stepping a host helper; it may throw.
     */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Filled on the server's threads and read on the test thread, hence blocking queues.
     */
    final LinkedBlockingQueue<JSONObject> texts = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    /**
     * The latest connection opened; it is null until the app connects, so send cannot be used
     * before then.
     */
    private volatile WebSocket app;

    Relay() throws InterruptedException {
        // Port 0 lets the system choose a free port; the wait below returns only once getPort
        // reports it, so callers can build a server address at once.
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        start();
        while (getPort() == 0) Thread.sleep(10);
    }

    /** Logs in with the role as the settings would, starts RelayService and awaits its hello. */
    ServiceController<RelayService> login(Application app, String role) throws Exception {
        // commit writes the settings synchronously before the service is created; remote dialing
        // is switched on.
        app.getSharedPreferences("voice", 0).edit().putString("server", "ws://127.0.0.1:" + getPort())
                .putString("role", role).putString("account", "13800138000")
                .putBoolean("remoteEnabled", true).commit();
        // Runs onStartCommand with no flags and start id 1.
        ServiceController<RelayService> service =
                Robolectric.buildService(RelayService.class).create().startCommand(0, 1);
        await("hello");
        return service;
    }

    /** Whether a frame of silence comes among the next 500 frames (those sent earlier may be queued). */
    boolean silenceArrives() throws InterruptedException {
        // Reads up to 500 frames, two seconds each at most; a frame whose first byte is zero
        // counts as silence, and earlier non-silent frames may still be queued ahead of it.
        for (int i = 0; i < 500; i++) {
            byte[] frame = frames.poll(2, TimeUnit.SECONDS);
            if (frame == null) return false;
            if (frame[0] == 0) return true;
        }
        return false;
    }

    /** Returns once the app has handled every command sent before: a refused tone answers. */
    void sync() throws Exception {
        // A tone for a call that does not exist is refused; since the app handles commands in
        // order, that error means all earlier ones are done.
        send("{\"type\":\"dtmf\",\"callId\":\"sync\",\"key\":\"1\"}");
        await("error");
    }

    void send(String json) {
        app.send(json);
    }

    void sendFrame(byte[] pcm) {
        app.send(pcm);
    }

    /** Runs the main looper (and the step) until the app has sent a message of the type. */
    JSONObject await(String type, Step step) throws Exception {
        // Up to 1000 rounds of about 25 ms; a matching message is removed so a later await does
        // not see it again, while messages of other types stay queued.
        for (int i = 0; i < 1000; i++) {
            for (Iterator<JSONObject> it = texts.iterator(); it.hasNext(); ) {
                JSONObject message = it.next();
                if (message.getString("type").equals(type)) {
                    it.remove();
                    return message;
                }
            }
            idle(step);
        }
        // The failure lists every message still queued, showing what arrived instead.
        fail("no " + type + " from the app; got " + texts);
        return null;
    }

    JSONObject await(String type) throws Exception {
        return await(type, () -> { });
    }

    static void idle(Step step) throws Exception {
        step.run();
        // Twenty milliseconds of main looper time, then a short real sleep so the socket threads
        // can deliver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(5);
    }

    void close() throws InterruptedException {
        stop(1000);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        app = conn;
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            texts.add(new JSONObject(message));
        } catch (Exception e) {
            // A message that is not JSON is never queued and surfaces as an unchecked exception on
            // the server thread.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] pcm = new byte[message.remaining()];
        message.get(pcm);
        frames.add(pcm);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
