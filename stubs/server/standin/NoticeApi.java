// Stand-in backend: the company's notices (list, content, publishing) and the member's pay slips (list, detail, delete).
package standin;

import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

final class NoticeApi {
	private NoticeApi() {
	}

	static void register(StandIn s) {
		// newest first, n a page; min_id: the ones older than that notice
		s.on("announce/lists", req -> {
			String company = req.member().getString("company_id");
			JSONArray out = new JSONArray();
			for (JSONObject a : s.newest("announces", "announce_id", req.optInt("min_id", 0), req.optInt("n", 10),
					a -> company.equals(a.optString("company_id"))))
				out.put(new JSONObject().put("announce_id", a.getString("announce_id")).put("title", a.getString("title"))
						.put("create_date", a.getString("create_date"))
						.put("member_id_info", PersonApi.info(s, a.getString("member_id"))));
			return StandIn.ok(out);
		});
		s.on("announce/get_content", req -> StandIn.ok(new JSONObject().put("content",
				announce(s, req.member(), req.param("announce_id")).getString("content"))));
		// members allowed to publish only; every other member of the company is told (home message and push)
		s.on("announce/create", req -> {
			JSONObject me = req.member();
			String title = req.param("title"), content = req.param("content");
			if (me.optInt("announce_create") != 1)
				throw new StandIn.Fail(StandIn.NO_RIGHT);
			if (title.trim().isEmpty() || content.trim().isEmpty())
				throw new StandIn.Fail(StandIn.BAD_PARAM, "请填写公告信息");
			JSONObject a = s.insert("announces", "announce_id", new JSONObject().put("company_id", me.getString("company_id"))
					.put("member_id", me.getString("member_id")).put("title", title).put("content", content)
					.put("create_date", StandIn.now()));
			for (JSONObject m : s.rows("members", m -> me.optString("company_id").equals(m.optString("company_id"))
					&& !me.optString("member_id").equals(m.optString("member_id"))))
				s.notify(m.getString("member_id"), 0, 15, new JSONObject().put("title", title)
						.put("send_member_name", me.getString("member_name")).put("announce_id", a.getString("announce_id"))
						.put("add_date", a.getString("create_date")));
			return StandIn.ok(new JSONObject().put("announce_id", a.getString("announce_id")));
		});
		// the member's pay slips, newest first, 10 a page from offset
		s.on("wage/index", req -> {
			String me = req.member().getString("member_id");
			List<JSONObject> rows = s.rows("wages", w -> me.equals(w.optString("member_id")));
			rows.sort((a, b) -> Long.compare(b.optLong("wage_list_id"), a.optLong("wage_list_id")));
			int from = Math.min(rows.size(), req.optInt("offset", 0));
			return StandIn.ok(new JSONArray(rows.subList(from, Math.min(rows.size(), from + 10))));
		});
		// wage_id: the pay run; answers the member's slip of it
		s.on("wage/detail", req -> StandIn.ok(wage(s, req.member(), "wage_id", req.param("wage_id"))));
		// wage_id here is the slip's wage_list_id
		s.on("wage/delete", req -> {
			JSONObject w = wage(s, req.member(), "wage_list_id", req.param("wage_id"));
			s.delete("wages", r -> r == w);
			return StandIn.ok(null);
		});
	}

	private static JSONObject announce(StandIn s, JSONObject me, String id) throws Exception {
		JSONObject a = s.row("announces", "announce_id", id);
		if (a == null || !me.getString("company_id").equals(a.optString("company_id")))
			throw new StandIn.Fail(StandIn.NOT_FOUND);
		return a;
	}

	private static JSONObject wage(StandIn s, JSONObject me, String key, String id) throws Exception {
		List<JSONObject> w = s.rows("wages", r -> id.equals(r.optString(key)) && me.optString("member_id").equals(r.optString("member_id")));
		if (w.isEmpty())
			throw new StandIn.Fail(StandIn.NOT_FOUND);
		return w.get(0);
	}
}
