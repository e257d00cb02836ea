// Relay server stand-in: listens on 127.0.0.1 at the port given on the command line, prints each
// text message an app sends, sends each JSON line typed on standard input to every connected app,
// and forwards binary (audio) frames from one app to the others. Ends at the end of its input.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class Relay extends WebSocketServer {
    private long frames;

    Relay(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        Relay relay = new Relay(Integer.parseInt(args[0]));
        relay.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            relay.broadcast(line.trim());
            System.out.println("sent to " + relay.getConnections().size() + " app(s): " + line.trim());
        }
        relay.stop(1000);
    }

    @Override
    public void onStart() {
        System.out.println("relay listening on ws://127.0.0.1:" + getPort());
    }

    @Override
    public void onOpen(WebSocket app, ClientHandshake handshake) {
        System.out.println(app.getRemoteSocketAddress() + " connected");
    }

    @Override
    public void onClose(WebSocket app, int code, String reason, boolean remote) {
        System.out.println(app.getRemoteSocketAddress() + " closed " + code + " " + reason);
    }

    @Override
    public void onMessage(WebSocket app, String message) {
        System.out.println(app.getRemoteSocketAddress() + " " + message);
    }

    @Override
    public synchronized void onMessage(WebSocket app, ByteBuffer frame) {
        for (WebSocket other : getConnections()) if (other != app) other.send(frame.duplicate());
        if (++frames % 250 == 1) System.out.println("audio frames received: " + frames);
    }

    @Override
    public void onError(WebSocket app, Exception error) {
        System.out.println("error: " + error);
    }
}
