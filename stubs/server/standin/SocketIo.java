// Stand-in for the backend's push server: socket.io 0.9 (protocol 1) on 127.0.0.1:3000, on AndroidAsync's own server.
// POST /socket.io/1/ answers "sid:heartbeat:close:transports"; the websocket /socket.io/1/websocket/{sid} speaks
// "1::" (connect), "2::" (heartbeat) and "5:::{json}" (event). The handshake's "token" header tells whose socket it is.
package standin;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SocketIo {
	private final AsyncServer reactor = new AsyncServer("stand-in socket.io");
	/** sid -> member_id, from the handshake */
	private final Map<String, String> handshakes = new ConcurrentHashMap<>();
	/** member_id -> open sockets */
	private final Map<String, List<WebSocket>> sockets = new ConcurrentHashMap<>();

	SocketIo(StandIn server, int port) throws Exception {
		AsyncHttpServer http = new AsyncHttpServer();
		http.post("/socket.io/1/", (req, res) -> {
			String member = server.sessions.get(String.valueOf(req.getHeaders().get("token")));
			if (member == null) {
				res.code(401);
				res.end();
				return;
			}
			String sid = UUID.randomUUID().toString();
			handshakes.put(sid, member);
			// The transports field names only websocket, where a socket.io 0.9 server by default
			// also offers htmlfile, xhr-polling and jsonp-polling.
			res.send("text/plain", sid + ":60:60:websocket");
		});
		http.websocket("/socket.io/1/websocket/.*", (ws, req) -> {
			String path = req.getPath();
			String member = handshakes.remove(path.substring(path.lastIndexOf('/') + 1));
			if (member == null) {
				ws.close();
				return;
			}
			List<WebSocket> open = sockets.computeIfAbsent(member, k -> new CopyOnWriteArrayList<>());
			ws.setClosedCallback(ex -> open.remove(ws));
			ws.setStringCallback(frame -> {
				// This stub only echoes the client's heartbeats and never sends its own, unlike
				// socket.io 0.9, which sends them on an interval and drops a socket that stops
				// answering.
				if (frame.startsWith("2::"))
					ws.send("2::");
				else if (frame.startsWith("0::"))
					open.remove(ws);
			});
			// AndroidAsync's client can miss a frame that comes in with the upgrade answer, before it listens: so the
			// connect frame waits a moment, and the member counts as connected (gets events) from then on
			reactor.postDelayed(() -> {
				if (ws.isOpen()) {
					open.add(ws);
					ws.send("1::");
				}
			}, 100);
		});
		reactor.listen(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), port, http.getListenCallback());
	}

	/** The event name of a member's channel: channelKey "message_channel" or "pm_channel". */
	public static String channel(String memberId, String channelKey) {
		return ("pm_channel".equals(channelKey) ? "pm_" : "message_") + memberId;
	}

	/** Whether the member has a socket open now. */
	public boolean connected(String memberId) {
		List<WebSocket> open = sockets.get(memberId);
		return open != null && !open.isEmpty();
	}

	void emit(String memberId, String channelKey, JSONObject payload) throws JSONException {
		String frame = "5:::" + new JSONObject().put("name", channel(memberId, channelKey))
				.put("args", new JSONArray().put(payload));
		List<WebSocket> open = sockets.get(memberId);
		if (open != null)
			for (WebSocket ws : open)
				reactor.post(() -> ws.send(frame));
	}
}
