// Stand-in backend: where the app's push service connects (the socket.io 0.9 server on :3000, SocketIo) and the
// event names of the signed-in member's two channels.
package standin;

import org.json.JSONObject;

final class PushApi {
	private PushApi() {
	}

	static void register(StandIn s) {
		s.on("socket/message_config", req -> {
			String id = req.member().getString("member_id");
			return StandIn.ok(new JSONObject().put("host", "http://www.attendance.example").put("port", "3000")
					.put("message_channel", SocketIo.channel(id, "message_channel"))
					.put("pm_channel", SocketIo.channel(id, "pm_channel")));
		});
	}
}
