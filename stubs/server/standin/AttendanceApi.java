// Stand-in backend: check-ins and what follows from them: in both families (/api/attendence/… v1, /api/kaoqin/… v2) the
// company's check-in places, phone and outwork check-ins and the month's record; a day's check-in points (make-up) and
// the work plan (v2 only); the yearly overview and the members whose records one may look at (v1 only).
// Table "kaoqin_rules" (one per company): checkin_distance (m), need_take_photo 0|1, annual_leave (days), work_days
// ("12345", 1 Monday), checkin_point [{title, type "1" sign-in | "2" sign-out, time (s from midnight)}]; a member with
// rows in "work_plans" (see plans()) follows those shifts instead. Table "checkin_places": checkin_place_id, company_id,
// address, latitude, longitude. Table "checkins": checkin_id, member_id, company_id, checkin_time
// "yyyy-MM-dd HH:mm:ss" (the server's), outwork 0|1, checkin_place_id, longitude, latitude, address, sn, photo (base64).
// A member's attendance starts on the day of the first check-in: earlier days have no points.
package standin;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AttendanceApi {
	private AttendanceApi() {
	}

	static void register(StandIn s) {
		for (String f : new String[] { "attendence/", "kaoqin/" }) {
			s.on(f + "mobile_checkin/checkin_place", req -> {
				JSONObject me = req.member(), rule = rule(s, me);
				JSONArray places = new JSONArray();
				for (JSONObject p : s.rows("checkin_places", p -> me.optString("company_id").equals(p.optString("company_id"))))
					places.put(new JSONObject().put("checkin_place_id", p.getString("checkin_place_id"))
							.put("longitude", p.getDouble("longitude")).put("latitude", p.getDouble("latitude"))
							.put("address", p.getString("address")));
				return StandIn.ok(new JSONObject().put("place_list", places).put("checkin_distance", rule.getInt("checkin_distance"))
						.put("need_take_photo", rule.getInt("need_take_photo")));
			});
			s.on(f + "mobile_checkin", req -> checkIn(s, req, false));
			s.on(f + "outwork_checkin", req -> checkIn(s, req, true));
			// GET {year, month, member_id?} → {"YYYY-MM-DD": {is_highlight, action:{active}, checkin_point_data:[Point]}}
			// for each day of the month up to today
			s.on(f + "statistics/checkin_record", req -> {
				JSONObject who = ApplicationApi.viewed(s, req);
				YearMonth month = YearMonth.of(req.optInt("year", 0), req.optInt("month", 0));
				String start = start(s, who);
				JSONObject days = new JSONObject();
				for (LocalDate d = month.atDay(1); !d.isAfter(month.atEndOfMonth()) && !d.isAfter(LocalDate.now()); d = d.plusDays(1)) {
					String day = d.toString();
					JSONObject makeup = null;
					for (JSONObject a : s.rows("applications", a -> who.optString("member_id").equals(a.optString("member_id"))
							&& a.optInt("action_type_id") == 3 && day.equals(a.optString("start_date"))))
						makeup = a;
					days.put(day, new JSONObject().put("is_highlight", checkins(s, who, day).isEmpty() ? 0 : 1)
							.put("action", new JSONObject().put("active", makeup == null ? -1 : makeup.optInt("active")))
							.put("checkin_point_data", new JSONArray(points(s, who, d, start))));
				}
				return StandIn.ok(days);
			});
		}
		// {day "YYYY-MM-DD"} → {checkin_point: "[{title, type, time}…]"}: the signed-in member's points that day
		s.on("kaoqin/options/get_checkin_point", req -> {
			JSONObject me = req.member();
			LocalDate day = LocalDate.parse(req.param("day"));
			return StandIn.ok(new JSONObject().put("checkin_point", new JSONArray(schedule(s, me, day)).toString()));
		});
		// GET {year, month}: the member's work plan laid over each day of the month → {"YYYY-MM-DD": [{title, type, time}]},
		// days without a shift left out
		s.on("kaoqin/statistics/work_plan", req -> {
			JSONObject me = req.member();
			YearMonth month = YearMonth.of(req.optInt("year", 0), req.optInt("month", 0));
			JSONObject days = new JSONObject();
			for (LocalDate d = month.atDay(1); !d.isAfter(month.atEndOfMonth()); d = d.plusDays(1)) {
				List<JSONObject> shifts = plans(s, me, d.getDayOfWeek().getValue());
				if (!shifts.isEmpty())
					days.put(d.toString(), new JSONArray(shifts));
			}
			return StandIn.ok(days);
		});
		// {member_id?} → {"YYYY": Overview} for each year since attendance began; durations "days/hours", 8 h a day
		s.on("attendence/statistics/overview", req -> {
			JSONObject who = ApplicationApi.viewed(s, req);
			String start = start(s, who);
			JSONObject years = new JSONObject();
			if (start != null)
				for (int y = Integer.parseInt(start.substring(0, 4)); y <= LocalDate.now().getYear(); y++)
					years.put(String.valueOf(y), overview(s, who, y, start));
			return StandIn.ok(years);
		});
		// the members whose records I may look at: those I approve for
		s.on("attendence/options/get_member_list", req -> {
			JSONObject me = req.member();
			JSONArray list = new JSONArray();
			for (JSONObject m : s.rows("members", m -> m != me && me.optString("company_id").equals(m.optString("company_id"))))
				if (ApplicationApi.chain(s, m).contains(me))
					list.put(StandIn.person(m));
			return StandIn.ok(list);
		});
	}

	/** {checkin_place_id (phone; "0" none), longitude, latitude, sn, address (outwork), imgFile?} → {checkin_time}. */
	private static JSONObject checkIn(StandIn s, StandIn.Req req, boolean outwork) throws Exception {
		JSONObject me = req.member(), rule = rule(s, me);
		String company = me.getString("company_id"), place = outwork ? "0" : req.opt("checkin_place_id", "0");
		if (!"0".equals(place) && s.rows("checkin_places", p -> place.equals(p.optString("checkin_place_id"))
				&& company.equals(p.optString("company_id"))).isEmpty())
			throw new StandIn.Fail(StandIn.NOT_FOUND, "打卡地点不存在");
		double lng = Double.parseDouble(req.param("longitude")), lat = Double.parseDouble(req.param("latitude"));
		byte[] photo = req.files.get("imgFile");
		if (rule.optInt("need_take_photo") == 1 && (photo == null || photo.length == 0))
			throw new StandIn.Fail(StandIn.BAD_PARAM, "请拍照后再打卡");
		String time = StandIn.now();
		s.insert("checkins", "checkin_id", new JSONObject().put("member_id", me.getString("member_id")).put("company_id", company)
				.put("checkin_time", time).put("outwork", outwork ? 1 : 0).put("checkin_place_id", place).put("longitude", lng)
				.put("latitude", lat).put("address", req.opt("address", "")).put("sn", req.opt("sn", ""))
				.put("photo", photo == null ? "" : Base64.getEncoder().encodeToString(photo)));
		return StandIn.ok(new JSONObject().put("checkin_time", time));
	}

	private static JSONObject rule(StandIn s, JSONObject member) throws JSONException {
		JSONObject rule = s.row("kaoqin_rules", "company_id", member.optString("company_id"));
		if (rule == null)
			throw new StandIn.Fail(StandIn.NOT_FOUND, "尚未设置考勤规则");
		return rule;
	}

	/** The member's check-ins of a day ("YYYY-MM-DD"; "" all), in time order. */
	private static List<JSONObject> checkins(StandIn s, JSONObject who, String day) throws JSONException {
		List<JSONObject> rows = s.rows("checkins", c -> who.optString("member_id").equals(c.optString("member_id"))
				&& c.optString("checkin_time").startsWith(day));
		rows.sort(Comparator.comparing(c -> c.optString("checkin_time")));
		return rows;
	}

	/** The day of the member's first check-in, or null. */
	private static String start(StandIn s, JSONObject who) throws JSONException {
		List<JSONObject> all = checkins(s, who, "");
		return all.isEmpty() ? null : all.get(0).getString("checkin_time").substring(0, 10);
	}

	/** The member's check-in points of a day in time order: the shifts of the work plan, else the company's work days. */
	private static List<JSONObject> schedule(StandIn s, JSONObject who, LocalDate d) throws JSONException {
		int weekday = d.getDayOfWeek().getValue();
		List<JSONObject> out = plans(s, who, weekday);
		if (s.row("work_plans", "member_id", who.optString("member_id")) == null) {
			JSONObject rule = rule(s, who);
			JSONArray points = rule.getJSONArray("checkin_point"); // each {title, type, time} already
			for (int i = 0; rule.optString("work_days").contains(String.valueOf(weekday)) && i < points.length(); i++)
				out.add(points.getJSONObject(i));
		}
		out.sort(Comparator.comparingInt(p -> p.optInt("time")));
		return out;
	}

	/** The member's shifts of a weekday in "work_plans" (member_id, weekday 1 Monday … 7, title, type, time), as {title, type, time}. */
	private static List<JSONObject> plans(StandIn s, JSONObject who, int weekday) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject p : s.rows("work_plans", p -> who.optString("member_id").equals(p.optString("member_id"))
				&& p.optInt("weekday") == weekday))
			out.add(new JSONObject().put("title", p.getString("title")).put("type", p.getString("type")).put("time", p.getInt("time")));
		return out;
	}

	/**
	 * The day's points that are due, each with real_time (s from midnight, "0" none) and result (0 no check-in, 1 normal,
	 * 2 late, 3 early, 4 leave, 5 made up, 6 trip, 7 outwork). A check-in counts for the nearest point; a sign-in
	 * takes the earliest such, a sign-out the latest. Points of today still ahead and without a check-in are left out.
	 */
	private static List<JSONObject> points(StandIn s, JSONObject who, LocalDate d, String start) throws JSONException {
		List<JSONObject> plan = start == null || d.toString().compareTo(start) < 0 ? new ArrayList<>() : schedule(s, who, d);
		JSONObject[] got = new JSONObject[plan.size()];
		for (JSONObject c : checkins(s, who, d.toString())) {
			int t = seconds(c), best = 0;
			for (int i = 1; i < plan.size(); i++)
				if (Math.abs(t - plan.get(i).getInt("time")) < Math.abs(t - plan.get(best).getInt("time")))
					best = i;
			if (!plan.isEmpty() && (got[best] == null || !"1".equals(plan.get(best).getString("type"))))
				got[best] = c;
		}
		List<JSONObject> approved = s.rows("applications", a -> who.optString("member_id").equals(a.optString("member_id"))
				&& a.optInt("active") == 1);
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < plan.size(); i++) {
			JSONObject p = plan.get(i), c = got[i];
			int time = p.getInt("time"), result = 0;
			boolean signIn = "1".equals(p.getString("type"));
			if (c == null && d.equals(LocalDate.now()) && time > LocalTime.now().toSecondOfDay())
				continue;
			long at = d.atTime(LocalTime.ofSecondOfDay(time)).atZone(ZoneId.systemDefault()).toEpochSecond();
			for (JSONObject a : approved) {
				int type = a.optInt("action_type_id");
				if (type == 3 && d.toString().equals(a.optString("start_date")) && names(a.optString("checkin_point"), p))
					result = 5;
				else if (c == null && result == 0 && (type == 1 || type == 4) && a.optLong("action_start_time") <= at
						&& at <= a.optLong("action_end_time"))
					result = type == 1 ? 4 : 6;
			}
			if (c != null && result != 5)
				result = c.optInt("outwork") == 1 ? 7 : signIn ? (seconds(c) <= time ? 1 : 2) : (seconds(c) >= time ? 1 : 3);
			out.add(new JSONObject(p.toString()).put("real_time", String.valueOf(c == null ? 0 : seconds(c)))
					.put("result", String.valueOf(result)));
		}
		return out;
	}

	/** Whether a make-up's checkin_point (lines of titles, or of "title[签到]：9:00"; empty: the whole day) names p. */
	private static boolean names(String lines, JSONObject p) throws JSONException {
		for (String line : lines.split("\n"))
			if (lines.isEmpty() || line.equals(p.getString("title")) || line.startsWith(p.getString("title") + "["))
				return true;
		return false;
	}

	private static int seconds(JSONObject checkin) {
		return LocalTime.parse(checkin.optString("checkin_time").substring(11)).toSecondOfDay();
	}

	/** A year's figures from its days up to today and the approved applications starting in it. */
	private static JSONObject overview(StandIn s, JSONObject who, int year, String start) throws JSONException {
		int work = 0, hours = 0, late = 0, early = 0, missed = 0, unexcused = 0;
		for (LocalDate d = LocalDate.of(year, 1, 1); d.getYear() == year && !d.isAfter(LocalDate.now()); d = d.plusDays(1)) {
			List<JSONObject> points = points(s, who, d, start);
			int present = 0;
			for (JSONObject p : points) {
				int r = Integer.parseInt(p.getString("result"));
				present += r == 1 || r == 2 || r == 3 || r == 5 || r == 7 ? 1 : 0;
				late += r == 2 ? 1 : 0;
				early += r == 3 ? 1 : 0;
				missed += "0".equals(p.getString("real_time")) ? 1 : 0;
				unexcused += r == 0 ? 1 : 0;
			}
			work += points.isEmpty() ? 0 : 1;
			hours += points.isEmpty() ? 0 : 8 * present / points.size();
		}
		int leave = 0, annual = 0, extra = 0;
		for (JSONObject a : s.rows("applications", a -> who.optString("member_id").equals(a.optString("member_id"))
				&& a.optInt("active") == 1 && a.optString("start_date").startsWith(year + "-"))) {
			int type = a.optInt("action_type_id"), h = a.optInt("action_run_time");
			leave += type == 1 ? h : 0;
			annual += type == 1 && "年假".equals(a.optString("type_name")) ? h : 0;
			extra += type == 2 ? h : 0;
		}
		// no leave type takes overtime back as time off, so all of it remains
		return new JSONObject().put("work_day", String.valueOf(work)).put("actual_work_day", days(hours))
				.put("extra_work_time_total", days(extra)).put("leave_time_total", days(leave))
				.put("remain_exchange_worktime", days(extra))
				.put("remain_annual_leave", days(Math.max(0, rule(s, who).optInt("annual_leave") * 8 - annual)))
				.put("late_num", String.valueOf(late)).put("early_num", String.valueOf(early))
				.put("real_no_checking_num", String.valueOf(unexcused)).put("no_checking_num", String.valueOf(missed));
	}

	private static String days(int hours) {
		return hours / 8 + "/" + hours % 8;
	}
}
