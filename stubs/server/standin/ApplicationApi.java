// Stand-in backend: attendance applications (1 leave, 2 overtime, 3 make-up check-in, 4 trip, 5 outwork), filed in both
// families (/api/attendence/… v1, /api/kaoqin/… v2); their lists and approval, today's absences and the types (v1
// only).
// Table "applications": action_id, member_id, company_id, member_name, action_type_id, type_id, type_name,
// action_start_time/action_end_time (epoch s), start_date "YYYY-MM-DD", action_run_time (h), leave_unit, add_date,
// content, checkin_point, active (0 pending, 1 passed, 2 rejected), leader_id/leader (who decides now), pass_leader
// (who passed it), action_content (reject reason), audited (ids of the members who decided on it).
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ApplicationApi {
	private ApplicationApi() {
	}

	/** Message sub ids per action type for the applicant (v1 app 3, v2 app 23), and "needs my approval". */
	private static final int[] V1_SUB = { 0, 10, 11, 12, 13, 0 }, V2_SUB = { 0, 75, 76, 77, 78, 79 };
	private static final int V1_AUDIT = 14, V2_AUDIT = 80;

	static void register(StandIn s) {
		for (String f : new String[] { "attendence/", "kaoqin/" })
			s.on(f + "leave/create_do", req -> create(s, req));
		// {action_type_id, member_id?} → {"2015": [apply…]} newest first
		s.on("attendence/leave/get_my_list", req -> {
			String who = viewed(s, req).getString("member_id");
			int type = req.optInt("action_type_id", 0);
			JSONObject years = new JSONObject();
			for (JSONObject a : newestFirst(s.rows("applications", a -> who.equals(a.optString("member_id"))
					&& (type == 0 || a.optInt("action_type_id") == type)))) {
				String year = day(a.getLong("action_start_time")).substring(0, 4);
				if (!years.has(year))
					years.put(year, new JSONArray());
				years.getJSONArray(year).put(view(a));
			}
			return StandIn.ok(years);
		});
		s.on("attendence/leave/get_wait_audit_list", req -> {
			String me = req.member().getString("member_id");
			return StandIn.ok(views(s.rows("applications", a -> a.optInt("active") == 0 && me.equals(a.optString("leader_id")))));
		});
		s.on("attendence/leave/get_audited_list", req -> {
			String me = req.member().getString("member_id");
			return StandIn.ok(views(s.rows("applications", a -> a.optJSONArray("audited").toString().contains("\"" + me + "\""))));
		});
		s.on("attendence/leave/audit_do", req -> audit(s, req));
		// approved leave that covers some of today, in the member's company
		s.on("attendence/leave/get_now_leave_list", req -> {
			JSONObject me = req.member();
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			long from = c.getTimeInMillis() / 1000, to = from + 86400;
			JSONArray list = new JSONArray();
			for (JSONObject a : s.rows("applications", a -> a.optInt("action_type_id") == 1 && a.optInt("active") == 1
					&& me.optString("company_id").equals(a.optString("company_id"))
					&& a.optLong("action_start_time") < to && a.optLong("action_end_time") >= from)) {
				JSONObject m = s.row("members", "member_id", a.getString("member_id"));
				list.put(StandIn.person(m).put("leave_type_name", a.getString("type_name"))
						.put("action_start_date", minute(a.getLong("action_start_time")))
						.put("action_end_date", minute(a.getLong("action_end_time"))));
			}
			return StandIn.ok(new JSONObject().put("today_leave_list", list));
		});
		s.on("attendence/options/get_type_list", req -> {
			req.member();
			int type = req.optInt("action_type_id", 0);
			JSONArray list = new JSONArray();
			for (JSONObject t : s.rows("application_types", t -> t.optInt("action_type_id") == type))
				list.put(new JSONObject().put("type_id", t.getString("type_id")).put("type_name", t.getString("type_name")));
			return StandIn.ok(list);
		});
	}

	/**
	 * {action_type_id, type_id (not 5), start_time, end_time "YYYY-MM-DD hh:mm" (make-up: start_time "YYYY-MM-DD" and
	 * checkin_point), content}: stored pending with the applicant's approver, who is told.
	 */
	private static JSONObject create(StandIn s, StandIn.Req req) throws Exception {
		JSONObject me = req.member();
		int type = req.optInt("action_type_id", 0);
		if (type < 1 || type > 5)
			throw new StandIn.Fail(StandIn.BAD_PARAM, "申请类型错误");
		String typeId = req.opt("type_id", "");
		List<JSONObject> types = s.rows("application_types", t -> t.optInt("action_type_id") == type
				&& typeId.equals(t.optString("type_id")));
		if (types.isEmpty() && type != 3 && type != 5)
			throw new StandIn.Fail(StandIn.BAD_PARAM, "请选择类型");
		long start = seconds(req.opt("start_time", ""), "请选择开始时间");
		long end = type == 3 ? start : seconds(req.opt("end_time", ""), "请选择结束时间");
		if (type != 3 && end <= start)
			throw new StandIn.Fail(StandIn.BAD_PARAM, "结束时间必须晚于开始时间");
		if (req.opt("content", "").trim().isEmpty())
			throw new StandIn.Fail(StandIn.BAD_PARAM, "请填写申请理由");
		JSONObject t = types.isEmpty() ? null : types.get(0);
		List<JSONObject> chain = chain(s, me);
		JSONObject boss = chain.isEmpty() ? null : chain.get(0);
		JSONObject a = s.insert("applications", "action_id", new JSONObject().put("member_id", me.getString("member_id"))
				.put("company_id", me.getString("company_id")).put("member_name", me.getString("member_name"))
				.put("action_type_id", type).put("type_id", typeId)
				.put("type_name", t != null ? t.getString("type_name") : type == 3 ? "补卡" : "外勤")
				.put("leave_unit", t != null ? t.optInt("leave_unit", 1) : 1).put("action_start_time", start)
				.put("action_end_time", end).put("start_date", day(start)).put("action_run_time", type == 3 ? 0 : hours(start, end))
				.put("add_date", StandIn.now()).put("content", req.param("content"))
				.put("checkin_point", req.opt("checkin_point", "")).put("pass_leader", "").put("action_content", "")
				.put("audited", new JSONArray()));
		if (boss == null) {
			// nobody above the applicant (the head of the top department): passed at once
			a.put("active", 1).put("leader_id", "").put("leader", me.getString("member_name"))
					.put("pass_leader", me.getString("member_name"));
		} else {
			a.put("active", 0).put("leader_id", boss.getString("member_id")).put("leader", boss.getString("member_name"));
			tellApprover(s, boss, a);
		}
		return StandIn.ok(new JSONObject().put("action_id", a.getString("action_id")));
	}

	/** {action_id, status 1 agree | 2 pass up to the approver's own approver | 3 reject, action_content = reason}. */
	private static JSONObject audit(StandIn s, StandIn.Req req) throws Exception {
		JSONObject me = req.member();
		JSONObject a = s.row("applications", "action_id", req.param("action_id"));
		if (a == null)
			throw new StandIn.Fail(StandIn.NOT_FOUND);
		if (a.optInt("active") != 0 || !me.getString("member_id").equals(a.optString("leader_id")))
			throw new StandIn.Fail(StandIn.NO_RIGHT);
		int status = req.optInt("status", 0), told;
		JSONObject applicant = s.row("members", "member_id", a.getString("member_id"));
		if (status == 1) {
			a.put("active", 1).put("pass_leader", me.getString("member_name"));
			told = 1;
		} else if (status == 2) {
			List<JSONObject> up = chain(s, me);
			if (up.isEmpty())
				throw new StandIn.Fail(StandIn.NO_RIGHT, "没有上级审批人");
			a.put("pass_leader", me.getString("member_name")).put("leader_id", up.get(0).getString("member_id"))
					.put("leader", up.get(0).getString("member_name"));
			tellApprover(s, up.get(0), a);
			told = 4;
		} else if (status == 3) {
			String reason = req.opt("action_content", "").trim();
			if (reason.isEmpty())
				throw new StandIn.Fail(StandIn.BAD_PARAM, "请输入拒绝理由");
			a.put("active", 2).put("action_content", reason);
			told = 2;
		} else
			throw new StandIn.Fail(StandIn.BAD_PARAM, "审批状态错误");
		a.getJSONArray("audited").put(me.getString("member_id"));
		int type = a.getInt("action_type_id"), sub = v1(applicant) ? V1_SUB[type] : V2_SUB[type];
		if (sub != 0) {
			JSONObject content = new JSONObject().put("type", told).put("leave_member_name", me.getString("member_name"))
					.put("leave_name", a.getString("type_name")).put("action_id", a.getString("action_id"));
			if (type == 3)
				content.put("checking_unusual_apply_date", a.getString("start_date"));
			s.notify(applicant.getString("member_id"), v1(applicant) ? 3 : 23, sub, content);
		}
		return StandIn.ok(null);
	}

	private static void tellApprover(StandIn s, JSONObject boss, JSONObject a) throws JSONException {
		s.notify(boss.getString("member_id"), v1(boss) ? 3 : 23, v1(boss) ? V1_AUDIT : V2_AUDIT, new JSONObject()
				.put("type", 5).put("leave_member_name", a.getString("member_name")).put("leave_name", a.getString("type_name"))
				.put("action_id", a.getString("action_id")));
	}

	private static boolean v1(JSONObject member) {
		return member.optInt("kaoqin_version") == 1;
	}

	/**
	 * The member's approvers, nearest first: in the member's department and then each parent department, the other
	 * members who have juniors (junior 1).
	 */
	static List<JSONObject> chain(StandIn s, JSONObject member) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		String id = member.getString("member_id");
		JSONObject dept = s.row("departments", "department_id", member.optString("department_id"));
		while (dept != null) {
			String d = dept.getString("department_id");
			for (JSONObject m : s.rows("members", m -> d.equals(m.optString("department_id")) && m.optInt("junior") == 1
					&& !id.equals(m.optString("member_id")) && !out.contains(m)))
				out.add(m);
			dept = s.row("departments", "department_id", dept.optString("parent_id"));
		}
		return out;
	}

	/** The member asked for (member_id, else the signed-in one): oneself or a member one approves for. */
	static JSONObject viewed(StandIn s, StandIn.Req req) throws JSONException {
		JSONObject me = req.member(), who = s.row("members", "member_id", req.opt("member_id", me.getString("member_id")));
		if (who == null)
			throw new StandIn.Fail(StandIn.NOT_FOUND);
		if (who != me && !chain(s, who).contains(me))
			throw new StandIn.Fail(StandIn.NO_RIGHT);
		return who;
	}

	private static List<JSONObject> newestFirst(List<JSONObject> rows) {
		rows.sort((x, y) -> Long.compare(y.optLong("action_start_time"), x.optLong("action_start_time")));
		return rows;
	}

	private static JSONArray views(List<JSONObject> rows) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject a : newestFirst(rows))
			out.put(view(a));
		return out;
	}

	/** A row as ClockingApply reads it; action_active is the state the approver sees. */
	private static JSONObject view(JSONObject a) throws JSONException {
		JSONObject v = new JSONObject().put("action_id", a.getInt("action_id")).put("action_active", a.getInt("active"));
		for (String k : new String[] { "action_type_id", "type_name", "action_start_time", "action_end_time",
				"action_run_time", "leave_unit", "add_date", "active", "leader", "pass_leader", "action_content", "content",
				"member_name" })
			v.put(k, a.get(k));
		return v;
	}

	/** "YYYY-MM-DD hh:mm" or "YYYY-MM-DD" in epoch seconds. */
	private static long seconds(String text, String missing) {
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			f.setLenient(false);
			try {
				if (text.length() == pattern.length())
					return f.parse(text).getTime() / 1000;
			} catch (ParseException e) {
				break;
			}
		}
		throw new StandIn.Fail(StandIn.BAD_PARAM, missing);
	}

	/** Working hours: each day's part of the period, 8 at most a day. */
	private static int hours(long start, long end) {
		Calendar c = Calendar.getInstance();
		int total = 0;
		for (long from = start; from < end;) {
			c.setTimeInMillis(from * 1000);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.add(Calendar.DAY_OF_MONTH, 1);
			long to = Math.min(end, c.getTimeInMillis() / 1000);
			total += Math.min(8, (int) Math.ceil((to - from) / 3600.0));
			from = to;
		}
		return total;
	}

	private static String day(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
	}

	private static String minute(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
	}
}
