// Stand-in backend: member profiles and their pictures (uploaded or stock), private messages, the score ranking and
// the HR file (card, position and wage changes; the wage tab's password is handed out as its MD5 hash).
package standin;

import com.google.common.hash.Hashing;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

final class PersonApi {
	private PersonApi() {
	}

	/** Where the profile screens load pictures from (relative paths are put after it). */
	private static final String HOST = "http://www.checkin-service.example/";
	/** The stock pictures: name, colour, width, height. */
	private static final Object[][] STOCK = { { "avatar_1", 0x4A90D9, 100, 100 }, { "avatar_2", 0xE67E22, 100, 100 },
			{ "avatar_3", 0x27AE60, 100, 100 }, { "background_1", 0x34495E, 500, 250 },
			{ "background_1_thumb", 0x34495E, 150, 75 }, { "background_2", 0x8E44AD, 500, 250 },
			{ "background_2_thumb", 0x8E44AD, 150, 75 } };

	static void register(StandIn s) {
		// another member's info (member_id) or, without it, the signed-in member's own; one row carries the keys of both
		// readers (GlobalVar.UserInfo: backgroud; the profile's User_Info: background_images, phone)
		s.on("member/getUserInfo", req -> {
			JSONObject me = req.member(), m = s.row("members", "member_id", req.opt("member_id", me.getString("member_id")));
			if (m == null || !m.optString("company_id").equals(me.optString("company_id")))
				throw new StandIn.Fail(StandIn.NOT_FOUND);
			JSONObject info = new JSONObject(m.toString());
			info.remove("password");
			return StandIn.ok(info.put("background_images", m.optString("backgroud")).put("phone", m.optString("phone")));
		});
		s.on("settings/avatar", req -> picture(s, req, "avatar"));
		s.on("settings/background", req -> picture(s, req, "backgroud"));
		s.on("upload/picture", req -> {
			JSONObject p = s.row("pictures", "picture_id", req.param("id"));
			if (p == null)
				return null;
			byte[] b = Base64.getDecoder().decode(p.getString("data"));
			return new StandIn.Raw(b.length > 1 && b[1] == 'P' ? "image/png" : "image/jpeg", b);
		});
		s.on("settings/defaultAvatar", req -> stock(req, "默认头像", "avatar_"));
		s.on("settings/defaultBackground", req -> stock(req, "默认背景", "background_"));
		for (Object[] p : STOCK)
			s.on("stock/" + p[0] + ".png", req -> new StandIn.Raw("image/png", png((Integer) p[1], (Integer) p[2], (Integer) p[3])));

		// conversations of the signed-in member, the latest first: min_time = older ones, max_time = newer ones
		s.on("pm/mine", req -> {
			String me = req.member().getString("member_id");
			Map<String, JSONObject> last = new LinkedHashMap<>();
			Map<String, Integer> unread = new LinkedHashMap<>();
			for (JSONObject p : pms(s, me, null)) {
				String other = other(p, me);
				last.put(other, p);
				unread.merge(other, me.equals(p.getString("receiver_id")) && p.optInt("read") == 0 ? 1 : 0, Integer::sum);
			}
			long min = Long.parseLong(req.opt("min_time", "" + Long.MAX_VALUE)), max = Long.parseLong(req.opt("max_time", "0"));
			List<JSONObject> out = new ArrayList<>();
			for (Map.Entry<String, JSONObject> e : last.entrySet()) {
				JSONObject p = e.getValue();
				long time = time(p.getString("send_date"));
				if (time < min && time > max)
					out.add(new JSONObject().put("relation_id", relation(me, e.getKey()))
							.put("sender_member_id_info", info(s, p.getString("sender_id")))
							.put("receiver_member_id_info", info(s, p.getString("receiver_id"))).put("content", p.getString("content"))
							.put("unread_total_num", "" + unread.get(e.getKey())).put("last_send_date", p.getString("send_date"))
							.put("last_send_time", "" + time));
			}
			out.sort(Comparator.comparingLong((JSONObject o) -> Long.parseLong(o.optString("last_send_time"))).reversed());
			return StandIn.ok(new JSONArray(out.subList(0, Math.min(out.size(), req.optInt("n", 10)))));
		});
		// hides a conversation from the signed-in member (the other side keeps it)
		s.on("pm/delete_all", req -> {
			String me = req.member().getString("member_id");
			String[] pair = req.param("relation_id").split("_");
			if (pair.length != 2 || !(me.equals(pair[0]) || me.equals(pair[1])))
				throw new StandIn.Fail(StandIn.NO_RIGHT);
			for (JSONObject p : pms(s, me, me.equals(pair[0]) ? pair[1] : pair[0]))
				p.put("hidden", p.optJSONArray("hidden") == null ? new JSONArray().put(me) : p.getJSONArray("hidden").put(me));
			return StandIn.ok(null);
		});
		// one conversation, newest first, a page older than min_id; what the member reads is marked read
		s.on("pm/lists", req -> {
			String me = req.member().getString("member_id"), other = req.param("member_id");
			JSONArray out = new JSONArray();
			for (JSONObject p : s.newest("pms", "pm_id", req.optInt("min_id", 0), req.optInt("n", 10), pms(s, me, other)::contains)) {
				if (me.equals(p.getString("receiver_id")))
					p.put("read", 1);
				out.put(new JSONObject().put("pm_id", p.getString("pm_id")).put("send_date", p.getString("send_date"))
						.put("content", p.getString("content")).put("thumb_img_url", p.optString("thumb_img_url"))
						.put("sender_member_id_info", info(s, p.getString("sender_id"))));
			}
			return StandIn.ok(out);
		});
		// a message to a colleague: stored, and pushed on the receiver's pm channel
		s.on("pm/send", req -> {
			JSONObject me = req.member(), to = s.row("members", "member_id", req.param("to_member_id"));
			if (to == null || !to.optString("company_id").equals(me.optString("company_id")))
				throw new StandIn.Fail(StandIn.NOT_FOUND);
			if (req.param("content").isEmpty())
				throw new StandIn.Fail(StandIn.BAD_PARAM);
			JSONObject p = s.insert("pms", "pm_id", new JSONObject().put("sender_id", me.getString("member_id"))
					.put("receiver_id", to.getString("member_id")).put("content", req.param("content")).put("send_date", StandIn.now())
					.put("read", 0));
			s.push(to.getString("member_id"), "pm_channel", new JSONObject().put("from_member_id", me.getString("member_id"))
					.put("from_member_name", me.getString("member_name")).put("send_date", p.getString("send_date")).put("file_list", ""));
			return StandIn.ok(new JSONObject().put("pm_id", p.getString("pm_id")).put("send_date", p.getString("send_date")));
		});

		// the company's members by score, a page from offset; with the signed-in member's own score and place
		s.on("member/rankingScore", req -> {
			JSONObject me = req.member();
			List<JSONObject> all = s.rows("members", m -> m.optString("company_id").equals(me.optString("company_id")));
			all.sort(Comparator.comparingInt((JSONObject m) -> -m.optInt("score")).thenComparingInt(m -> m.optInt("member_id")));
			int offset = req.optInt("offset", 0), place = all.indexOf(me) + 1;
			JSONArray top = new JSONArray();
			for (int i = offset; i < Math.min(all.size(), offset + req.optInt("perpage", 10)); i++) {
				JSONObject m = all.get(i);
				top.put(StandIn.person(m).put("score", m.optString("score")).put("position", "" + (i + 1)));
			}
			return StandIn.ok(new JSONObject().put("top", top).put("myScore", me.optString("score")).put("myRankingScore", "" + place));
		});

		// the HR file of a member of one's company: the card (with the hash of the company's wage password) and the changes
		s.on("hr/profile", req -> {
			JSONObject file = hrFile(s, req);
			String password = s.row("hr_settings", "company_id", req.member().getString("company_id")).getString("profile_view_password");
			return StandIn.ok(new JSONObject().put("profile", file.getJSONArray("profile")).put("profile_view_password",
					Hashing.md5().hashString(password, StandardCharsets.UTF_8).toString()));
		});
		s.on("hr/position_change_record", req -> StandIn.ok(new JSONObject().put("position_change_record",
				hrFile(s, req).getJSONArray("position_change_record"))));
		s.on("hr/wage_change_record", req -> StandIn.ok(new JSONObject().put("wage_change_record",
				hrFile(s, req).getJSONArray("wage_change_record"))));
	}

	private static JSONObject picture(StandIn s, StandIn.Req req, String key) throws Exception {
		JSONObject me = req.member();
		byte[] file = req.files.get("imageData");
		String url = file == null ? req.param("imageUrl") : HOST + "upload/picture?id=" + s.insert("pictures", "picture_id",
				new JSONObject().put("data", Base64.getEncoder().encodeToString(file))).getString("picture_id");
		if (!url.startsWith("http"))
			throw new StandIn.Fail(StandIn.BAD_PARAM);
		me.put(key, url);
		return StandIn.ok(new JSONObject().put("url", url));
	}

	private static JSONObject stock(StandIn.Req req, String type, String prefix) throws Exception {
		req.member();
		JSONArray list = new JSONArray();
		for (Object[] p : STOCK)
			if (((String) p[0]).startsWith(prefix) && !((String) p[0]).endsWith("_thumb"))
				list.put(new JSONObject().put("img_uri", "stock/" + p[0] + ".png")
						.put("thumb", "stock/" + p[0] + (prefix.startsWith("back") ? "_thumb" : "") + ".png"));
		return StandIn.ok(new JSONArray().put(new JSONObject().put("type", type).put("list", list)));
	}

	static byte[] png(int rgb, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The member's messages (with other, when not null) that the member has not deleted, oldest first. */
	private static List<JSONObject> pms(StandIn s, String me, String other) throws Exception {
		List<JSONObject> out = s.rows("pms", p -> {
			String o = me.equals(p.optString("sender_id")) ? p.optString("receiver_id")
					: me.equals(p.optString("receiver_id")) ? p.optString("sender_id") : null;
			return o != null && (other == null || other.equals(o)) && !String.valueOf(p.optJSONArray("hidden")).contains("\"" + me + "\"");
		});
		out.sort(Comparator.comparingLong(p -> Long.parseLong(p.optString("pm_id"))));
		return out;
	}

	private static String other(JSONObject p, String me) {
		return me.equals(p.optString("sender_id")) ? p.optString("receiver_id") : p.optString("sender_id");
	}

	/** A conversation's id: the two member ids, the lower first. */
	private static String relation(String a, String b) {
		return Integer.parseInt(a) < Integer.parseInt(b) ? a + "_" + b : b + "_" + a;
	}

	/** A member as messages and notices show one: {member_id, member_name, avatar, mobile}. */
	static JSONObject info(StandIn s, String id) throws Exception {
		JSONObject m = s.row("members", "member_id", id);
		return StandIn.person(m).put("mobile", m.optString("mobile"));
	}

	private static long time(String date) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime() / 1000;
	}

	private static JSONObject hrFile(StandIn s, StandIn.Req req) throws Exception {
		JSONObject me = req.member(), m = s.row("members", "member_id", req.param("view_member_id"));
		if (m == null || !m.optString("company_id").equals(me.optString("company_id")))
			throw new StandIn.Fail(StandIn.NO_RIGHT);
		JSONObject file = s.row("hr_files", "member_id", m.getString("member_id"));
		return file != null ? file : new JSONObject().put("profile", new JSONArray()).put("position_change_record", new JSONArray())
				.put("wage_change_record", new JSONArray());
	}
}
