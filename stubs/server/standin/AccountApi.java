// Stand-in backend: sign-in, sign-out and the forgotten-password flow (codes go to the SMS device, StandIn.sms).
package standin;

import java.util.List;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONObject;

final class AccountApi {
	private AccountApi() {
	}

	static void register(StandIn s) {
		// email + password (+ company_id once the person has chosen): a token, or the companies to choose from
		s.on("account/login", req -> {
			String email = req.param("email"), password = req.param("password"), company = req.opt("company_id", "");
			List<JSONObject> accounts = s.rows("members", m -> email.equalsIgnoreCase(m.optString("email")));
			if (accounts.isEmpty())
				throw new StandIn.Fail(StandIn.WRONG_PASSWORD, "用户名或密码错误");
			accounts.removeIf(m -> !password.equals(m.optString("password")));
			if (accounts.isEmpty())
				throw new StandIn.Fail(StandIn.WRONG_PASSWORD, "用户名或密码错误");
			if (!company.isEmpty())
				accounts.removeIf(m -> !company.equals(m.optString("company_id")));
			if (accounts.isEmpty())
				throw new StandIn.Fail(StandIn.BAD_PARAM, "公司不存在");
			if (accounts.size() > 1) {
				JSONObject companies = new JSONObject();
				for (JSONObject m : accounts)
					companies.put(m.getString("company_id"), s.row("companies", "company_id", m.get("company_id"))
							.getString("company_name"));
				return new JSONObject().put("code", StandIn.CHOOSE_COMPANY).put("msg", "请选择公司")
						.put("data", new JSONObject().put("company_info", companies));
			}
			return StandIn.ok(new JSONObject().put("token", s.newToken(accounts.get(0).getString("member_id"))));
		});
		s.on("account/logout", req -> {
			s.sessions.remove(req.param("token"));
			return StandIn.ok(null);
		});
		// a code for the phone number, sent as a text (StandIn.sms) and kept until it is checked
		s.on("findpassword/send_code_do", req -> {
			String mobile = req.param("mobile");
			if (s.rows("members", m -> mobile.equals(m.optString("mobile"))).isEmpty())
				throw new StandIn.Fail(StandIn.NO_MOBILE, "该手机号未注册");
			String code = String.format("%06d", new Random().nextInt(1000000));
			s.delete("sms_codes", c -> mobile.equals(c.optString("mobile")));
			s.insert("sms_codes", null, new JSONObject().put("mobile", mobile).put("code", code));
			s.sms.add(mobile + ": " + code);
			System.out.println("[stand-in SMS to " + mobile + "] 验证码 " + code);
			return StandIn.ok(null);
		});
		// the code checked: a pass for the reset and the phone's accounts, one per company
		s.on("findpassword/check_mobile_do", req -> {
			String mobile = req.param("mobile");
			JSONObject sent = s.row("sms_codes", "mobile", mobile);
			if (sent == null || !sent.getString("code").equals(req.param("code")))
				throw new StandIn.Fail(StandIn.WRONG_CODE, "验证码错误");
			String pass = java.util.UUID.randomUUID().toString();
			sent.put("pass", pass);
			JSONArray companies = new JSONArray();
			for (JSONObject m : s.rows("members", m -> mobile.equals(m.optString("mobile"))))
				companies.put(new JSONObject().put("member_id", m.getString("member_id")).put("company_name",
						s.row("companies", "company_id", m.get("company_id")).getString("company_name")));
			return StandIn.ok(new JSONObject().put("pass", pass).put("company_list", companies));
		});
		s.on("findpassword/reset_do", req -> {
			String password = req.param("password");
			JSONObject member = s.row("members", "member_id", req.param("member_ids"));
			JSONObject sent = member == null ? null : s.row("sms_codes", "mobile", member.optString("mobile"));
			if (sent == null || !req.param("pass").equals(sent.optString("pass")))
				throw new StandIn.Fail(StandIn.WRONG_CODE, "验证已失效，请重新获取验证码");
			if (password.isEmpty() || !password.equals(req.param("confirm_password")))
				throw new StandIn.Fail(StandIn.BAD_PARAM, "两次密码不一致");
			// one password per sign-in name, whichever company the person chose
			for (JSONObject m : s.rows("members", m -> member.optString("email").equals(m.optString("email"))))
				m.put("password", password);
			s.delete("sms_codes", c -> c == sent);
			return StandIn.ok(null);
		});
	}
}
