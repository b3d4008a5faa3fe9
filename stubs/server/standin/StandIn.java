// Stand-in for the company's backend, which can't be had: plain HTTP on 127.0.0.1:80, HTTPS on :443 and socket.io 0.9
// on :3000, answering every endpoint the app calls from in-memory state seeded from stubs/server/seed.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandIn {

	/** An endpoint: what it answers to one request. */
	public interface Handler {
		Object handle(Req req) throws Exception;
	}

	/** An answer that is not the usual {"code":…,"data":…} JSON: raw bytes of a type. */
	public static final class Raw {
		final String type;
		final byte[] body;

		public Raw(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	/** Ends a request with an error code (and the message the server gives with it). */
	public static final class Fail extends RuntimeException {
		final int code;

		public Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}

		/** With the usual text of NOT_FOUND, NO_RIGHT or BAD_PARAM. */
		public Fail(int code) {
			this(code, code == NOT_FOUND ? "数据不存在或已被删除" : code == NO_RIGHT ? "没有操作权限" : "参数错误");
		}
	}

	/** Error codes this server answers with (the app turns them into text with ShowServiceMessage). */
	public static final int BAD_PARAM = 10001, TOKEN_INVALID = 10002, WRONG_PASSWORD = 10003, NO_MOBILE = 10005,
			WRONG_CODE = 10006, CHOOSE_COMPANY = 10007, NO_RIGHT = 10008, NOT_FOUND = 10009;

	/** One request as the server saw it. */
	public final class Req {
		public final String method, path;
		public final Map<String, String> params = new LinkedHashMap<>();
		public final Map<String, byte[]> files = new LinkedHashMap<>();

		Req(String method, String path) {
			this.method = method;
			this.path = path;
		}

		public String param(String name) {
			String v = params.get(name);
			if (v == null)
				throw new Fail(BAD_PARAM, "缺少参数 " + name);
			return v;
		}

		public String opt(String name, String def) {
			String v = params.get(name);
			return v == null || v.isEmpty() ? def : v;
		}

		public int optInt(String name, int def) {
			String v = params.get(name);
			return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
		}

		/** The signed-in member that the request's token belongs to. */
		public JSONObject member() throws JSONException {
			String token = params.get("token");
			String id = token == null ? null : sessions.get(token);
			if (id == null)
				throw new Fail(TOKEN_INVALID, "登录已失效，请重新登录");
			return row("members", "member_id", id);
		}

		@Override
		public String toString() {
			return method + " " + path + " " + params + (files.isEmpty() ? "" : " files=" + files.keySet());
		}
	}

	private static StandIn instance;

	/** Everything the server was asked, in order (tests look here). */
	public final List<Req> seen = new CopyOnWriteArrayList<>();
	/** Texts sent to phones (the SMS device): "mobile: text". */
	public final List<String> sms = new CopyOnWriteArrayList<>();
	/** token -> member_id */
	public final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Map<String, Handler> routes = new ConcurrentHashMap<>();
	private JSONObject data;
	private int nextId = 1000;
	public SocketIo socketIo;

	private StandIn() {
		AccountApi.register(this);
		PersonApi.register(this);
		PushApi.register(this);
		NoticeApi.register(this);
		ApplicationApi.register(this);
		AttendanceApi.register(this);
		ScheduleApi.register(this);
		MainApi.register(this);
		OutworkApi.register(this);
		GalleryApi.register(this);
		ContactsApi.register(this);
	}

	/** Starts the stand-in once per JVM and answers it; later calls answer the running one. */
	public static synchronized StandIn start() throws Exception {
		if (instance != null)
			return instance;
		StandIn s = new StandIn();
		s.reset();
		InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(serverTls()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", s::serve);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		s.socketIo = new SocketIo(s, 3000);
		instance = s;
		return s;
	}

	/** Back to the seed: data, sessions, texts and the request log. */
	public synchronized void reset() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.seed",
				"stubs/server/seed.json"))), StandardCharsets.UTF_8));
		sessions.clear();
		sms.clear();
		seen.clear();
	}

	/** Registers an endpoint by its path after "/api/" ("account/login"). */
	/** Serves path with handler from now on; gives the handler it had. */
	public Handler on(String path, Handler handler) {
		return routes.put(path, handler);
	}

	// ---- state ----

	private synchronized JSONArray table(String name) throws JSONException {
		JSONArray t = data.optJSONArray(name);
		if (t == null) {
			t = new JSONArray();
			data.put(name, t);
		}
		return t;
	}

	public synchronized List<JSONObject> rows(String table, Predicate<JSONObject> which) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		JSONArray t = table(table);
		for (int i = 0; i < t.length(); i++)
			if (which.test(t.optJSONObject(i)))
				out.add(t.optJSONObject(i));
		return out;
	}

	/** The n rows with the highest idKey below min (min <= 0: from the highest), highest first. */
	List<JSONObject> newest(String table, String idKey, long min, int n, Predicate<JSONObject> which) throws JSONException {
		List<JSONObject> out = rows(table, r -> which.test(r) && (min <= 0 || r.optLong(idKey) < min));
		out.sort(Comparator.comparingLong((JSONObject r) -> r.optLong(idKey)).reversed());
		return out.subList(0, Math.min(n, out.size()));
	}

	/** The row whose key has this value (compared as text), or null. */
	public JSONObject row(String table, String key, Object value) throws JSONException {
		List<JSONObject> r = rows(table, o -> String.valueOf(value).equals(o.opt(key) == null ? null : String.valueOf(o.opt(key))));
		return r.isEmpty() ? null : r.get(0);
	}

	/** Adds a row, giving it a new id under idKey when idKey is not null; answers the row. */
	public synchronized JSONObject insert(String table, String idKey, JSONObject row) throws JSONException {
		if (idKey != null)
			row.put(idKey, String.valueOf(nextId++));
		table(table).put(row);
		return row;
	}

	public synchronized void delete(String table, Predicate<JSONObject> which) throws JSONException {
		JSONArray t = table(table);
		for (int i = t.length() - 1; i >= 0; i--)
			if (which.test(t.optJSONObject(i)))
				t.remove(i);
	}

	public synchronized String newToken(String memberId) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, memberId);
		return token;
	}

	/** Emits a push on one of the member's channels ("message_channel" or "pm_channel") when the member is connected. */
	public void push(String memberId, String channelKey, JSONObject payload) throws JSONException {
		socketIo.emit(memberId, channelKey, payload);
	}

	// notify kinds, "app/sub: content keys" as PushServiceRemote (push) and AppMessageID2Str (home list) read them:
	// notice published 0/15: announce_id, title, add_date, send_member_name; group join 0/16: member_name, group_name,
	// add_date; schedule 0/26: type (1 shared, 2 unshared, 3 edited, 4 deleted, 5 all shared, 6 all unshared, 7 your
	// event edited, 8 deleted, 9 added), member_name, title; pay slip 9/20: wage_id (not 0), member_name, content (its
	// name); attendance v1 3/10 leave, 3/11 extra work, 3/12 make-up (+ checking_unusual_apply_date "yyyy-MM-dd" opens
	// that day): type (1 finally approved, 2 rejected, 3 in review, 4 approved, 5 to approve), leave_name,
	// leave_member_name (the approver); 3/14 to approve: type 5, leave_name, leave_member_name (the applicant);
	// attendance v2 23/75 leave, 23/76 extra work, 23/77 make-up, 23/79 outwork: as v1; 23/80 to approve: leave_name,
	// leave_member_name; outwork 18/45 message, 18/46 work order: member_name, add_date.
	// A private message is push(receiver, "pm_channel", {from_member_id, from_member_name, send_date}), no home message.
	/**
	 * Tells a member of something as the backend does: a home message (table "messages", read by message/message_list)
	 * and a push {app_id, sub_id, message: content} on the member's message channel.
	 */
	public synchronized JSONObject notify(String memberId, int appId, int subId, JSONObject content) throws JSONException {
		JSONObject message = insert("messages", "message_id", new JSONObject().put("app_id", appId).put("type_id", subId)
				.put("member_id", memberId).put("company_id", row("members", "member_id", memberId).optString("company_id"))
				.put("status", 0).put("send_time", now()).put("content", content.toString()));
		push(memberId, "message_channel", new JSONObject().put("app_id", appId).put("sub_id", subId).put("message", content));
		return message;
	}

	/** The server's time as the app's JSON carries it: "yyyy-MM-dd HH:mm:ss". */
	public static String now() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}

	/** A member as lists show one: {member_id, member_name, avatar}. */
	static JSONObject person(JSONObject m) throws JSONException {
		return new JSONObject().put("member_id", m.getInt("member_id")).put("member_name", m.getString("member_name"))
				.put("avatar", m.optString("avatar"));
	}

	public static JSONObject ok(Object data) throws JSONException {
		return new JSONObject().put("code", 0).put("msg", "").put("data", data == null ? "" : data);
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) {
		try (HttpExchange e = ex) {
			// the raw target: a path like "//api/…" would otherwise be read as a host
			String path = ex.getRequestURI().toString().replaceFirst("^\\w+://[^/]*", "").replaceFirst("[?#].*", "")
					.replaceAll("/+", "/");
			Req req = new Req(ex.getRequestMethod(), path);
			parseForm(ex.getRequestURI().getRawQuery(), req.params);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), req);
			else
				parseForm(new String(body, StandardCharsets.UTF_8), req.params);
			seen.add(req);
			Object out;
			Handler h = routes.get(path.startsWith("/api/") ? path.substring(5) : path.substring(1));
			try {
				out = h == null ? null : h.handle(req);
			} catch (Fail f) {
				out = new JSONObject().put("code", f.code).put("msg", f.getMessage()).put("data", "");
			} catch (NumberFormatException | DateTimeException bad) { // a number or date parameter that does not parse
				out = new JSONObject().put("code", BAD_PARAM).put("msg", "参数错误").put("data", "");
			}
			if (out == null) {
				System.out.println("[stand-in] no endpoint for " + req);
				ex.sendResponseHeaders(404, -1);
				return;
			}
			Raw raw = out instanceof Raw ? (Raw) out
					: new Raw("application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
			ex.getResponseHeaders().set("Content-Type", raw.type);
			ex.sendResponseHeaders(200, raw.body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(raw.body);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Req req) {
		String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0)
				continue;
			String head = part.substring(0, headEnd);
			String name = between(head, "name=\"", "\"");
			String value = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2));
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			if (head.contains("filename="))
				req.files.put(name, bytes);
			else
				req.params.put(name, new String(bytes, StandardCharsets.UTF_8));
		}
	}

	private static String between(String s, String from, String to) {
		int a = s.indexOf(from);
		return a < 0 ? null : s.substring(a + from.length(), s.indexOf(to, a + from.length()));
	}

	/**
	 * Server TLS on the JDK's SunJSSE. Robolectric puts Conscrypt first among the providers, which breaks SunJSSE's
	 * static set-up; so it is set up once with Conscrypt taken out of the list for a moment.
	 */
	private static SSLContext serverTls() throws Exception {
		char[] pass = System.getProperty("standin.storepass", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		synchronized (Security.class) {
			Provider conscrypt = Security.getProvider("Conscrypt");
			if (conscrypt != null)
				Security.removeProvider("Conscrypt");
			try {
				ctx.createSSLEngine();
			} finally {
				if (conscrypt != null)
					Security.insertProviderAt(conscrypt, 1);
			}
		}
		return ctx;
	}
}
