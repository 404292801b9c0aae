// Stand-in: replaces Pusher (with the service's server and the directions service in StubServer) for running the app here.
package stubserver;

import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.Selector;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A WebSocket server on 127.0.0.1 speaking the part of the Pusher protocol that pusher-java-client
 * 1.8.2 uses: connection_established on open, subscribe/unsubscribe, ping/pong, and
 * {"event","channel","data"} frames (data is JSON text) pushed to the sockets subscribed to a channel.
 */
class PusherServer extends WebSocketServer {

    private final Map<WebSocket, Set<String>> channels = new ConcurrentHashMap<>();
    private volatile Exception failure;
    private int sockets;

    PusherServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    /** Starts the server thread and waits until the port accepts connections. */
    void begin() throws IOException {
        start();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && failure == null) {
            if (getPort() > 0) {
                try (Socket probe = new Socket("127.0.0.1", getPort())) {
                    return;
                } catch (IOException notYet) {
                    // not bound yet
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        throw new IOException("The Pusher stand-in did not start", failure);
    }

    /**
     * Stops the server. This version of the library closes its listening channel but never its
     * selector, which keeps the port bound; closing the selector releases it.
     */
    void end() throws IOException, InterruptedException {
        stop();
        try {
            Field field = WebSocketServer.class.getDeclaredField("selector");
            field.setAccessible(true);
            Selector selector = (Selector) field.get(this);
            if (selector != null) {
                selector.close();
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        channels.put(conn, ConcurrentHashMap.newKeySet());
        String socketId;
        synchronized (this) {
            socketId = "1000." + (++sockets);
        }
        conn.send(frame("pusher:connection_established", null, "{\"socket_id\":\"" + socketId + "\",\"activity_timeout\":120}"));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject frame = new JSONObject(message);
            String event = frame.optString("event");
            Object data = frame.opt("data");
            JSONObject dataJson = data instanceof JSONObject ? (JSONObject) data : new JSONObject(data == null ? "{}" : data.toString());
            Set<String> subscribed = channels.get(conn);
            if (event.equals("pusher:ping")) {
                conn.send(frame("pusher:pong", null, "{}"));
            } else if (event.equals("pusher:subscribe") && subscribed != null) {
                String channel = dataJson.getString("channel");
                subscribed.add(channel);
                conn.send(frame("pusher_internal:subscription_succeeded", channel, "{}"));
            } else if (event.equals("pusher:unsubscribe") && subscribed != null) {
                subscribed.remove(dataJson.optString("channel"));
            }
        } catch (JSONException e) {
            System.err.println("Pusher stand-in: unreadable frame " + message);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        channels.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
        }
    }

    /** True when some open socket is subscribed to the channel. */
    boolean hasSubscriber(String channel) {
        for (Set<String> subscribed : channels.values()) {
            if (subscribed.contains(channel)) {
                return true;
            }
        }
        return false;
    }

    /** Sends the event, with data as JSON text, to every socket subscribed to the channel. */
    void push(String channel, String event, String data) {
        String text = frame(event, channel, data);
        for (Map.Entry<WebSocket, Set<String>> entry : channels.entrySet()) {
            if (entry.getValue().contains(channel)) {
                try {
                    entry.getKey().send(text);
                } catch (RuntimeException closed) {
                    channels.remove(entry.getKey());
                }
            }
        }
    }

    private static String frame(String event, String channel, String data) {
        try {
            JSONObject frame = new JSONObject().put("event", event);
            if (channel != null) {
                frame.put("channel", channel);
            }
            return frame.put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
