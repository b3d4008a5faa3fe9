// Stand-in backend: the outwork (field staff) module: messages and work orders sent to the member, the member's
// reports, the position track and the company's track setting.
package standin;

import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

final class OutworkApi {
	private OutworkApi() {
	}

	static void register(StandIn s) {
		// messages sent to or by the member, newest first; min_message_id: the ones older than that
		s.on("outwork/message/mine", req -> {
			String me = req.member().getString("member_id");
			JSONArray out = new JSONArray();
			for (JSONObject m : s.newest("outwork_messages", "message_id", req.optInt("min_message_id", 0), 10, r -> me.equals(
					r.optString("member_id")) || Arrays.asList(r.optString("to_member_ids").split(",")).contains(me))) {
				StringBuilder names = new StringBuilder();
				for (String id : m.getString("to_member_ids").split(","))
					names.append(names.length() == 0 ? "" : "、").append(s.row("members", "member_id", id).getString("member_name"));
				out.put(new JSONObject().put("message_id", m.getInt("message_id")).put("content", m.getString("content"))
						.put("add_date", m.getString("add_date")).put("to_member_names", names).put("reply_total", m.optInt("reply_total")));
			}
			return list("array_message", out);
		});
		// work orders dispatched to the member, with the dispatcher's name
		s.on("outwork/ticket/mine", req -> {
			String me = req.member().getString("member_id");
			JSONArray out = new JSONArray();
			for (JSONObject t : s.newest("outwork_tickets", "ticket_id", req.optInt("min_ticket_id", 0), 10,
					r -> me.equals(r.optString("to_member_id"))))
				out.put(new JSONObject().put("ticket_id", t.getInt("ticket_id")).put("content", t.getString("content")).put("add_date",
						t.getString("add_date")).put("member_name", s.row("members", "member_id", t.getString("member_id")).getString("member_name")));
			return list("array_ticket", out);
		});
		s.on("outwork/report/mine", req -> {
			String me = req.member().getString("member_id");
			JSONArray out = new JSONArray();
			for (JSONObject r : s.newest("outwork_reports", "report_id", req.optInt("min_report_id", 0), 10,
					r -> me.equals(r.optString("member_id"))))
				out.put(new JSONObject().put("report_id", r.getInt("report_id")).put("content", r.getString("content"))
						.put("address", r.getString("address")).put("add_date", r.getString("add_date")));
			return list("array_report", out);
		});
		// multipart: content, address, longitude, latitude and the photos File1…File4 (one at least)
		s.on("outwork/report/report_do", req -> {
			JSONObject me = req.member();
			String content = req.param("content").trim(), address = req.param("address").trim();
			int photos = 0;
			for (int i = 1; i <= 4; i++)
				photos += req.files.containsKey("File" + i) && req.files.get("File" + i).length > 0 ? 1 : 0;
			if (content.isEmpty() || address.isEmpty() || photos == 0)
				throw new StandIn.Fail(StandIn.BAD_PARAM, "请填写汇报内容、位置和照片");
			JSONObject r = s.insert("outwork_reports", "report_id", new JSONObject().put("member_id", me.getString("member_id"))
					.put("content", content).put("address", address).put("longitude", Double.parseDouble(req.param("longitude")))
					.put("latitude", Double.parseDouble(req.param("latitude"))).put("photos", photos).put("add_date", StandIn.now()));
			return StandIn.ok(new JSONObject().put("report_id", r.getString("report_id")));
		});
		// the member's positions of that day ("yyyy-MM-dd"), in the order they were taken
		s.on("outwork/point/track", req -> {
			String me = req.member().getString("member_id"), day = req.param("date");
			List<JSONObject> rows = s.rows("outwork_points", p -> me.equals(p.optString("member_id")) && p.optString("add_date").startsWith(day));
			rows.sort((a, b) -> a.optString("add_date").compareTo(b.optString("add_date")));
			return list("member_track", new JSONArray(rows));
		});
		s.on("outwork/point/add_do", req -> {
			JSONObject me = req.member();
			s.insert("outwork_points", "point_id", new JSONObject().put("member_id", me.getString("member_id"))
					.put("add_type", req.optInt("add_type", 1)).put("address", req.opt("address", ""))
					.put("longitude", Double.parseDouble(req.param("longitude"))).put("latitude", Double.parseDouble(req.param("latitude")))
					.put("add_date", StandIn.now()));
			return StandIn.ok(null);
		});
		// the company's track setting: is_track 1 = upload the position every interval minutes
		s.on("outwork/point/setting", req -> {
			JSONObject set = s.row("outwork_settings", "company_id", req.member().getString("company_id"));
			return StandIn.ok(new JSONObject().put("is_track", set == null ? 0 : set.optInt("is_track"))
					.put("interval", set == null ? 0 : set.optInt("interval")));
		});
	}

	/** These lists come at the top level of the answer, beside the code. */
	private static JSONObject list(String key, JSONArray rows) throws Exception {
		return new JSONObject().put("code", 0).put("msg", "").put(key, rows);
	}
}
