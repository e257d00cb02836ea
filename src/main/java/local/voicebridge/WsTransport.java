package local.voicebridge;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/** WebSocket link to the relay: JSON commands as text frames, PCM audio as binary frames. */
public final class WsTransport extends WebSocketClient {
    public interface Listener {
        void opened();

        void text(String message);

        void audio(byte[] pcm);

        void closed(String reason);
    }

    private final Listener listener;

    public WsTransport(URI server, Listener listener) {
        super(server);
        this.listener = listener;
    }

    // Nothing is sent while the link is down.
    public void sendJson(JSONObject message) {
        if (isOpen()) send(message.toString());
    }

    public void sendAudio(byte[] pcm) {
        if (isOpen()) send(pcm);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        listener.opened();
    }

    @Override
    public void onMessage(String message) {
        listener.text(message);
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        byte[] pcm = new byte[bytes.remaining()];
        bytes.get(pcm);
        listener.audio(pcm);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        listener.closed(reason);
    }

    @Override
    public void onError(Exception error) {
        Diagnostics.failure("relay.error", error);
    }
}
