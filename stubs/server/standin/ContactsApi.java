// Stand-in backend: external contacts (table "out_contacts": owner_id asked member_id, status 0 waiting | 1 added), the
// uploaded phone book ("phone_contacts": member_id, name, mobile), and the picker's departments and groups ("groups":
// company_id, group_name, member_ids "1,3"). The company's members (member/search) are served by ScheduleApi.
package standin;

import static standin.StandIn.person;

import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;

final class ContactsApi {
	private ContactsApi() {
	}

	static void register(StandIn s) {
		// type 0: my contacts (added either way); 1: new friends (requests to or from me, type 1, and members of other
		// companies found in my uploaded phone book, type 2, with the name I keep them under)
		s.on("out_contact/get_contacts", req -> {
			String me = req.member().getString("member_id"), company = req.member().getString("company_id");
			JSONArray out = new JSONArray();
			java.util.Set<String> known = new java.util.HashSet<>(Arrays.asList(me));
			for (JSONObject r : s.rows("out_contacts", r -> me.equals(r.optString("owner_id")) || me.equals(r.optString("member_id")))) {
				String other = me.equals(r.optString("owner_id")) ? r.optString("member_id") : r.optString("owner_id");
				known.add(other);
				if (req.optInt("type", 0) == 1 || r.optInt("status") == 1)
					out.put(contact(s, other, 1, r, ""));
			}
			if (req.optInt("type", 0) == 1)
				for (JSONObject p : s.rows("phone_contacts", p -> me.equals(p.optString("member_id"))))
					for (JSONObject m : s.rows("members", m -> !m.optString("mobile").isEmpty() && digits(p).endsWith(m.optString("mobile"))
							&& !company.equals(m.optString("company_id")) && !known.contains(m.optString("member_id"))))
						out.put(contact(s, m.getString("member_id"), 2, null, p.optString("name")));
			return StandIn.ok(out);
		});
		// the request member_id made to me: type 0 agree, 1 refuse
		s.on("out_contact/operate", req -> {
			String me = req.member().getString("member_id"), from = req.param("member_id");
			JSONObject r = relation(s, me, from);
			if (r == null || !from.equals(r.optString("owner_id")) || r.optInt("status") != 0)
				throw new StandIn.Fail(StandIn.NOT_FOUND);
			if (req.optInt("type", 0) == 1)
				s.delete("out_contacts", o -> o == r);
			else
				r.put("status", 1);
			return StandIn.ok(null);
		});
		// asks member_id (of company_id) to become my contact: waiting until they agree
		s.on("out_contact/add_to_mycontact", req -> {
			String me = req.member().getString("member_id"), id = req.param("member_id");
			JSONObject m = s.row("members", "member_id", id);
			if (m == null || !m.optString("company_id").equals(req.param("company_id")) || me.equals(id))
				throw new StandIn.Fail(StandIn.NOT_FOUND);
			if (relation(s, me, id) == null)
				s.insert("out_contacts", null, new JSONObject().put("owner_id", me).put("member_id", id).put("status", 0));
			return StandIn.ok(null);
		});
		// contacts: JSON [{name, mobile}], the whole phone book (replaces the last one)
		s.on("out_contact/upload_contacts", req -> {
			String me = req.member().getString("member_id");
			JSONArray book = new JSONArray(req.param("contacts"));
			s.delete("phone_contacts", p -> me.equals(p.optString("member_id")));
			for (int i = 0; i < book.length(); i++)
				s.insert("phone_contacts", null, new JSONObject().put("member_id", me).put("name", book.getJSONObject(i).optString("name"))
						.put("mobile", book.getJSONObject(i).optString("mobile")));
			return StandIn.ok(new JSONObject().put("count", book.length()));
		});
		// the company's departments as a tree from the top ones, each with its own members
		s.on("department/search", req -> StandIn.ok(departments(s, req.member().getString("company_id"), "0", 1)));
		// the groups I am in, with their members
		s.on("group/search", req -> {
			String me = req.member().getString("member_id"), company = req.member().getString("company_id");
			JSONArray out = new JSONArray();
			for (JSONObject g : s.rows("groups", g -> company.equals(g.optString("company_id"))
					&& Arrays.asList(g.optString("member_ids").split(",")).contains(me))) {
				JSONArray members = new JSONArray();
				for (String id : g.getString("member_ids").split(","))
					members.put(person(s.row("members", "member_id", id)));
				out.put(new JSONObject().put("group_id", g.optInt("group_id")).put("group_name", g.getString("group_name")).put("members", members));
			}
			return StandIn.ok(out);
		});
	}

	/** The relation between two members, whoever asked, or null. */
	private static JSONObject relation(StandIn s, String a, String b) throws Exception {
		java.util.List<JSONObject> r = s.rows("out_contacts", o -> a.equals(o.optString("owner_id")) && b.equals(o.optString("member_id"))
				|| b.equals(o.optString("owner_id")) && a.equals(o.optString("member_id")));
		return r.isEmpty() ? null : r.get(0);
	}

	private static String digits(JSONObject phone) {
		return phone.optString("mobile").replaceAll("\\D", "");
	}

	/** A contact row in the shape NewContact reads. */
	private static JSONObject contact(StandIn s, String id, int type, JSONObject r, String localName) throws Exception {
		JSONObject m = s.row("members", "member_id", id), c = s.row("companies", "company_id", m.optString("company_id"));
		return person(m).put("company_id", m.getInt("company_id")).put("company_name", c == null ? "" : c.optString("company_name"))
				.put("mobile", m.optString("mobile")).put("local_name", localName).put("type", type)
				.put("owner_id", r == null ? 0 : r.getInt("owner_id")).put("status", r == null ? 0 : r.getInt("status"));
	}

	private static JSONArray departments(StandIn s, String company, String parent, int level) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject d : s.rows("departments", d -> company.equals(d.optString("company_id")) && parent.equals(d.optString("parent_id")))) {
			String id = d.getString("department_id");
			JSONArray members = new JSONArray();
			for (JSONObject m : s.rows("members", m -> id.equals(m.optString("department_id"))))
				members.put(person(m));
			out.put(new JSONObject().put("department_id", d.getInt("department_id")).put("department_pid", d.getInt("parent_id"))
					.put("department_name", d.getString("department_name")).put("deep_level", level).put("members", members)
					.put("childs", departments(s, company, id, level + 1)));
		}
		return out;
	}
}
