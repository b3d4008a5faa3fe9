// Stand-in backend: schedule events (table "calendars": calendar_id, member_id, title, start_time, end_time in epoch
// seconds, all_day 0|1, share_member_ids "3,7"); sharing tells the members (app 0, sub 26) as the backend does.
package standin;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

final class ScheduleApi {
	private ScheduleApi() {
	}

	static void register(StandIn s) {
		// the events of a month (date_time "YYYY-MM") that start in it: the member's own and those shared with the member
		s.on("calendar/index_do", req -> {
			String me = req.member().getString("member_id"), who = req.opt("member_id", "0");
			String owner = "0".equals(who) ? me : who;
			LocalDate first = LocalDate.parse(req.param("date_time") + "-01");
			long from = first.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
			long to = first.plusMonths(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
			JSONArray out = new JSONArray();
			for (JSONObject c : s.rows("calendars", c -> c.optLong("start_time") >= from && c.optLong("start_time") < to
					&& (owner.equals(c.optString("member_id")) || shares(c).contains(owner))))
				out.put(new JSONObject().put("calendar_id", c.get("calendar_id")).put("title", c.get("title"))
						.put("start", c.getLong("start_time")).put("end", c.getLong("end_time"))
						.put("all_day", c.getInt("all_day")).put("member_id", c.get("member_id")));
			return StandIn.ok(out);
		});
		s.on("calendar/calendar_add_do", req -> {
			JSONObject me = req.member(), c = save(s, req, me, null);
			return StandIn.ok(new JSONObject().put("calendar_id", Long.parseLong(c.getString("calendar_id"))));
		});
		s.on("calendar/calendar_edit_do", req -> {
			JSONObject me = req.member(), c = save(s, req, me, own(s, req, me));
			return StandIn.ok(new JSONObject().put("calendar_id", Long.parseLong(c.getString("calendar_id"))));
		});
		s.on("calendar/calendar_delete_do", req -> {
			JSONObject me = req.member(), c = own(s, req, me);
			s.delete("calendars", r -> r == c);
			for (String id : shares(c))
				tell(s, id, 4, me, c);
			return StandIn.ok(null);
		});
		// the company's members (the share-member picker)
		s.on("member/search", req -> {
			String company = req.member().getString("company_id");
			JSONArray out = new JSONArray();
			for (JSONObject m : s.rows("members", m -> company.equals(m.optString("company_id"))))
				out.put(StandIn.person(m).put("department_name", m.optString("department_name"))
						.put("position_name", m.optString("position_name")).put("mobile", m.optString("mobile")));
			return StandIn.ok(out);
		});
	}

	/** The member's own event named by calendar_id. */
	private static JSONObject own(StandIn s, StandIn.Req req, JSONObject me) throws Exception {
		JSONObject c = s.row("calendars", "calendar_id", req.param("calendar_id"));
		if (c == null)
			throw new StandIn.Fail(StandIn.NOT_FOUND);
		if (!me.getString("member_id").equals(c.getString("member_id")))
			throw new StandIn.Fail(StandIn.NO_RIGHT);
		return c;
	}

	/**
	 * Writes the fields of an add (c null: a new row) or edit and tells the members it is now (type 1), no longer (2)
	 * or still (3) shared with.
	 */
	private static JSONObject save(StandIn s, StandIn.Req req, JSONObject me, JSONObject c) throws Exception {
		String title = req.param("title").trim();
		long start = Long.parseLong(req.param("start_time")), end = Long.parseLong(req.param("end_time"));
		if (title.isEmpty() || end < start)
			throw new StandIn.Fail(StandIn.BAD_PARAM, title.isEmpty() ? "日程内容不能为空" : "结束时间不能早于开始时间");
		List<String> before = c == null ? new ArrayList<>() : shares(c);
		if (c == null)
			c = s.insert("calendars", "calendar_id", new JSONObject().put("member_id", me.getString("member_id")));
		List<String> after = new ArrayList<>();
		for (String id : req.opt("share_member_ids", "").split(",")) {
			JSONObject m = s.row("members", "member_id", id.trim()); // members of the same company only
			if (m != null && m.get("company_id").equals(me.get("company_id")) && !after.contains(id.trim()))
				after.add(id.trim());
		}
		c.put("title", title).put("start_time", start).put("end_time", end).put("all_day", req.optInt("all_day", 0))
				.put("share_member_ids", String.join(",", after));
		for (String id : after)
			tell(s, id, before.contains(id) ? 3 : 1, me, c);
		for (String id : before)
			if (!after.contains(id))
				tell(s, id, 2, me, c);
		return c;
	}

	private static List<String> shares(JSONObject c) {
		String ids = c.optString("share_member_ids");
		return ids.isEmpty() ? new ArrayList<>() : Arrays.asList(ids.split(","));
	}

	/** A schedule message (app 0, sub 26) in the keys PushServiceRemote and AppMessageID2Str read. */
	private static void tell(StandIn s, String memberId, int type, JSONObject me, JSONObject c) throws Exception {
		s.notify(memberId, 0, 26, new JSONObject().put("type", type).put("member_name", me.getString("member_name"))
				.put("title", c.optString("title")).put("calendar_id", c.getString("calendar_id")));
	}
}
