// Stand-in backend: the main screen's calls: home messages, installed apps, calendar rights, the version check and the
// weather (member/getUserInfo is PersonApi's: one handler serves the signed-in member and other members).
package standin;

import java.time.LocalDate;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

final class MainApi {
	private MainApi() {
	}

	/** The weathers the forecast picks from: text, picture name, colour of the picture. */
	private static final Object[][] WEATHERS = { { "晴", "qing", 0xF5B041 }, { "多云", "duoyun", 0xAEB6BF },
			{ "阴", "yin", 0x707B7C }, { "小雨", "xiaoyu", 0x5DADE2 } };

	static void register(StandIn s) {
		// the member's home messages, the newest first, paged by offset; app_id "" = every app
		s.on("message/message_list", req -> {
			String me = req.member().getString("member_id"), app = req.opt("app_id", "");
			List<JSONObject> mine = s.rows("messages", m -> me.equals(m.optString("member_id"))
					&& (app.isEmpty() || app.equals(m.optString("app_id"))));
			mine.sort((a, b) -> a.optString("send_time").equals(b.optString("send_time"))
					? Long.compare(b.optLong("message_id"), a.optLong("message_id"))
					: b.optString("send_time").compareTo(a.optString("send_time")));
			int offset = req.optInt("offset", 0), n = req.optInt("per_page", 10);
			JSONArray page = new JSONArray();
			for (int i = offset; i < Math.min(offset + n, mine.size()); i++)
				page.put(mine.get(i));
			return StandIn.ok(page);
		});
		// marks one of the member's messages read
		s.on("message/message_delete", req -> {
			JSONObject m = s.row("messages", "message_id", req.param("message_id"));
			if (m == null || !m.optString("member_id").equals(req.member().getString("member_id")))
				throw new StandIn.Fail(StandIn.NOT_FOUND);
			m.put("status", 1);
			return StandIn.ok(new JSONObject().put("status", 1));
		});
		// the apps the member's company has installed; app 20 with its admins
		s.on("app/installed", req -> {
			String company = req.member().getString("company_id");
			JSONArray apps = new JSONArray();
			for (JSONObject a : s.rows("installed_apps", a -> company.equals(a.optString("company_id")))) {
				JSONObject app = new JSONObject(a.toString());
				app.remove("company_id");
				apps.put(app);
			}
			return StandIn.ok(apps);
		});
		// the members whose calendars the signed-in member may see
		s.on("calendar/calendar_auth_member_do", req -> {
			String me = req.member().getString("member_id");
			JSONArray list = new JSONArray();
			for (JSONObject a : s.rows("calendar_auth", a -> me.equals(a.optString("to_member_id"))))
				list.put(PersonApi.info(s, a.getString("member_id")));
			return StandIn.ok(list);
		});
		// the newest published version of the app (code 1, as the app checks)
		s.on("version/getVerInfo", req -> {
			String app = req.opt("app", "android");
			JSONObject newest = null;
			for (JSONObject v : s.rows("app_versions", v -> app.equals(v.optString("app"))))
				if (newest == null || v.getInt("version_number") > newest.getInt("version_number"))
					newest = v;
			if (newest == null)
				throw new StandIn.Fail(StandIn.NOT_FOUND);
			return new JSONObject().put("code", 1).put("msg", "").put("data", newest);
		});
		// today's weather at "lng,lat": warmer towards the equator and in summer, the sky from the place and the day
		s.on("weather/index", req -> {
			req.member();
			String[] at = req.param("location").split(",", -1);
			double lng = Double.parseDouble(at[0]), lat = Double.parseDouble(at.length > 1 ? at[1] : "");
			LocalDate today = LocalDate.now();
			double season = Math.cos(2 * Math.PI * (today.getMonthValue() - 7) / 12) * (lat >= 0 ? 1 : -1);
			long temperature = Math.round(28 - 0.4 * Math.abs(lat) + 0.3 * Math.abs(lat) * season);
			Object[] w = WEATHERS[Math.floorMod(Math.round(lng * 100) + Math.round(lat * 100) + today.getDayOfYear(), WEATHERS.length)];
			return StandIn.ok(new JSONObject().put("day_pic", "weather/day/" + w[1] + ".png")
					.put("temperature", temperature + "℃").put("weather", w[0]));
		});
		for (Object[] w : WEATHERS)
			s.on("weather/day/" + w[1] + ".png", req -> new StandIn.Raw("image/png", PersonApi.png((Integer) w[2], 48, 48)));
	}
}
