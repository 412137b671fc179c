/*
 * StubServer: a small local replacement for the servers that the WLAN client talks to. It replaces
 * - the WLAN portal that the client finds through "GET http://www.baidu.com" (AuthenPortal: guide
 *   page, portal page, login, logout, online check);
 * - the services named in res/xml/url_config.xml: wlanservice, pkg_update, feedback, bj, gd (with
 *   the APK download), hotspot, hotspot_sync, gd_hotspot, gd_hotspot_sync, tagpost, trackrecomend,
 *   onexpose, onclick, hotspot_upload;
 * - the trace server of cmcc.ueprob.agent (key trace, /TRACEProbeService/accept);
 * - the config server (key track_config) and the ad-event report URLs (/admonitor...) of
 *   com.cmcc.mandroid.
 * It answers from what it receives and from the data files in stubs/stubserver/data (each file
 * states its format at its top); uploads are kept in memory and can be read with received(key).
 * Only the JDK is used. Run: java -cp target/classes stubserver.StubServer [port] [dataDir]
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StubServer {

	public static final int DEFAULT_PORT = 18080;
	public static final String DATA_DIR_PROPERTY = "stubserver.data";
	public static final String DEFAULT_DATA_DIR = "stubs/stubserver/data";

	private static final String GB2312 = "GB2312";
	private static final String GUIDE_HOST = "www.baidu.com";

	private final ServerSocket serverSocket;
	private final ExecutorService pool;
	private final Thread acceptor;
	private final File dataDir;
	private final String base;
	private final Map<String, List<String>> store = new HashMap<String, List<String>>();
	private volatile boolean verbose;

	// Portal session: one state for the whole server (every client comes from 127.0.0.1).
	private String onlineAccount;
	private String logoutKey;

	private StubServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		base = "http://127.0.0.1:" + serverSocket.getLocalPort();
		pool = Executors.newFixedThreadPool(8, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			}
		});
		acceptor = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "stubserver-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Starts on 127.0.0.1:port with the data directory of the system property stubserver.data, else stubs/stubserver/data. */
	public static StubServer start(int port) throws IOException {
		return start(port, new File(System.getProperty(DATA_DIR_PROPERTY, DEFAULT_DATA_DIR)));
	}

	public static StubServer start(int port, File dataDir) throws IOException {
		return new StubServer(port, dataDir);
	}

	public void stop() {
		release();
		try {
			serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
		pool.shutdownNow();
		try {
			// the port is free once the accepting thread has left accept()
			acceptor.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** What was stored under key: trace, feedback, tagpost, trackrecomend, onexpose, onclick, hotspot_upload, ad, track_config. */
	public List<String> received(String key) {
		synchronized (store) {
			List<String> list = store.get(key);
			return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
		}
	}

	/** The account logged in at the portal, or null while the client is offline. */
	public synchronized String onlineAccount() {
		return onlineAccount;
	}

	private volatile java.util.concurrent.CountDownLatch held;

	/** Holds every answer until release(), as a slow network does. */
	public void hold() {
		held = new java.util.concurrent.CountDownLatch(1);
	}

	public void release() {
		java.util.concurrent.CountDownLatch h = held;
		held = null;
		if (h != null) {
			h.countDown();
		}
	}

	/** Ends the portal session on the server's side, as a portal does on a timeout. */
	public synchronized void endSession() {
		onlineAccount = null;
		logoutKey = null;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File dir = new File(args.length > 1 ? args[1] : System.getProperty(DATA_DIR_PROPERTY, DEFAULT_DATA_DIR));
		StubServer server = start(port, dir);
		server.verbose = true;
		System.out.println("StubServer on " + server.base + ", data " + dir.getAbsolutePath()
				+ " (use it as HTTP proxy for http://www.baidu.com)");
		Thread.currentThread().join();
	}

	private void store(String key, String value) {
		synchronized (store) {
			List<String> list = store.get(key);
			if (list == null) {
				list = new ArrayList<String>();
				store.put(key, list);
			}
			list.add(value);
		}
		if (verbose) {
			System.out.println("  stored " + key + ": " + value);
		}
	}

	// ---------------------------------------------------------------- HTTP

	static class Request {
		String method, host = "", path, query = "", remote;
		Map<String, String> headers = new HashMap<String, String>();
		byte[] body = new byte[0];

		String header(String name) {
			return headers.get(name.toLowerCase(Locale.ROOT));
		}

		String text(String charset) {
			return new String(body, java.nio.charset.Charset.forName(charset));
		}
	}

	static class Response {
		int status;
		String type;
		byte[] body;
		Map<String, String> headers = new LinkedHashMap<String, String>();

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	private static Response text(int status, String body) {
		return new Response(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static Response xml(String body) {
		return new Response(200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static Response html(String body) {
		return new Response(200, "text/html; charset=gb2312", body.getBytes(java.nio.charset.Charset.forName(GB2312)));
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				pool.execute(new Runnable() {
					public void run() {
						handle(socket);
					}
				});
			} catch (Exception e) {
				// closed by stop(), or the pool is shut down
			}
		}
	}

	private void handle(Socket socket) {
		try {
			socket.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			Request req = read(in, out);
			if (req == null) {
				return;
			}
			req.remote = socket.getInetAddress().getHostAddress();
			java.util.concurrent.CountDownLatch gate = held;
			if (gate != null) {
				gate.await();
			}
			Response resp;
			try {
				resp = route(req);
			} catch (RuntimeException e) {
				resp = text(400, "bad request: " + e);
			}
			if (verbose) {
				System.out.println(req.method + " " + req.host + req.path + " -> " + resp.status);
			}
			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n");
			if (resp.type != null) {
				head.append("Content-Type: ").append(resp.type).append("\r\n");
			}
			for (Map.Entry<String, String> h : resp.headers.entrySet()) {
				head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			}
			// Every answer sends Connection: close and the socket is closed in finally. No
			// connection is kept alive, unlike an HTTP/1.1 server, which keeps connections open by
			// default, so each client request needs a new connection.
			head.append("Content-Length: ").append(resp.body.length).append("\r\nConnection: close\r\n\r\n");
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (!"HEAD".equals(req.method)) {
				out.write(resp.body);
			}
			out.flush();
		} catch (IOException | InterruptedException e) {
			// client went away, or the server stopped
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Statuses not listed here, such as the 500 from trackConfig, get the reason phrase Status
	 * instead of the standard one (Internal Server Error for 500). The status code itself is still
	 * sent as given.
	 */
	private static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 206: return "Partial Content";
		case 302: return "Found";
		case 400: return "Bad Request";
		case 404: return "Not Found";
		case 416: return "Range Not Satisfiable";
		default: return "Status";
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				b.write(c);
			}
		}
		if (c == -1 && b.size() == 0) {
			return null;
		}
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/** Reads the request line (origin or absolute form), the headers and a Content-Length or chunked body. */
	private static Request read(InputStream in, OutputStream out) throws IOException {
		String first = line(in);
		if (first == null || first.trim().isEmpty()) {
			return null;
		}
		String[] parts = first.trim().split(" ");
		Request req = new Request();
		req.method = parts[0].toUpperCase(Locale.ROOT);
		String target = parts.length > 1 ? parts[1] : "/";
		String l;
		while ((l = line(in)) != null && !l.isEmpty()) {
			int colon = l.indexOf(':');
			if (colon > 0) {
				req.headers.put(l.substring(0, colon).trim().toLowerCase(Locale.ROOT), l.substring(colon + 1).trim());
			}
		}
		String lower = target.toLowerCase(Locale.ROOT);
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			String rest = target.substring(target.indexOf("//") + 2);
			int slash = rest.indexOf('/');
			int mark = rest.indexOf('?');
			int cut = slash < 0 ? mark : (mark < 0 ? slash : Math.min(slash, mark));
			req.host = cut < 0 ? rest : rest.substring(0, cut);
			target = cut < 0 ? "/" : (rest.charAt(cut) == '?' ? "/" + rest.substring(cut) : rest.substring(cut));
		} else if (req.header("Host") != null) {
			req.host = req.header("Host");
		}
		int q = target.indexOf('?');
		req.path = q < 0 ? target : target.substring(0, q);
		req.query = q < 0 ? "" : target.substring(q + 1);
		if ("100-continue".equalsIgnoreCase(req.header("Expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(req.header("Transfer-Encoding"))) {
			int size;
			while ((size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0) {
				copy(in, body, size);
				line(in);
			}
			while ((l = line(in)) != null && !l.isEmpty()) {
				// trailers
			}
		} else if (req.header("Content-Length") != null) {
			copy(in, body, Integer.parseInt(req.header("Content-Length")));
		}
		req.body = body.toByteArray();
		return req;
	}

	private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
		byte[] buf = new byte[4096];
		while (n > 0) {
			int r = in.read(buf, 0, Math.min(buf.length, n));
			if (r < 0) {
				throw new IOException("body cut short");
			}
			out.write(buf, 0, r);
			n -= r;
		}
	}

	private Response route(Request req) throws IOException {
		String host = req.host.toLowerCase(Locale.ROOT);
		if (host.startsWith(GUIDE_HOST)) {
			return guide(req);
		}
		if (!host.isEmpty() && !host.startsWith("127.0.0.1") && !host.startsWith("localhost")) {
			return text(404, "unknown host " + req.host);
		}
		String p = req.path;
		boolean post = "POST".equals(req.method);
		if (p.equals("/portal")) return portalPage(req);
		if (p.equals("/portal/login") && post) return login(req);
		if (p.equals("/portal/logout") && post) return logout(req);
		if (p.equals("/wlanservice") && post) return wlanService(req);
		if (p.equals("/pkg_update") && post) return pkgUpdate(req);
		if (p.equals("/feedback") && post) return feedback(req);
		if (p.equals("/bj") && post) return updateBj(req);
		if (p.equals("/gd")) return updateGd(req);
		if (p.startsWith("/apk/")) return apk(req);
		if (p.equals("/hotspot") || p.equals("/hotspot_sync")) return hotspots(req, true);
		if (p.equals("/gd_hotspot") || p.equals("/gd_hotspot_sync")) return hotspots(req, false);
		if (p.equals("/tagpost") && post) return tagPost(req);
		if ((p.equals("/trackrecomend") || p.equals("/onexpose") || p.equals("/onclick")) && post) return tagEvent(req, p.substring(1));
		if (p.equals("/hotspot_upload") && post) return hotspotUpload(req);
		if (p.equals("/TRACEProbeService/accept") && post) return trace(req);
		if (p.equals("/track_config")) return trackConfig(req);
		if (p.startsWith("/admonitor")) return adEvent(req);
		return text(404, "no route " + req.method + " " + p);
	}

	// ---------------------------------------------------------------- portal

	private synchronized Response guide(Request req) {
		if (onlineAccount == null) {
			return new Response(302, "text/html", new byte[0]).header("Location",
					base + "/portal?wlanacname=stub-ac&wlanuserip=" + req.remote);
		}
		return html("<html><head><title>www.baidu.com</title></head><body>Online as " + esc(onlineAccount)
				+ ": this is www.baidu.com</body></html>");
	}

	private Response portalPage(Request req) {
		Map<String, String> q = form(req.query, true);
		String acName = value(q, "wlanacname", "stub-ac");
		String userIp = value(q, "wlanuserip", req.remote);
		return html("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\">"
				+ "<title>WLAN登录</title></head><body>\n"
				+ "<!--cmcccs|login_req|0|请登录|||" + base + "/wlanservice|-->\n"
				+ "<form name=\"loginform\" action=\"" + base + "/portal/login\" method=\"post\">\n"
				+ "<input type=\"text\" name=\"USER\" value=\"\">\n"
				+ "<input type=\"password\" name=\"PWD\" value=\"\">\n"
				+ "<input type=\"hidden\" name=\"wlanacname\" value=\"" + esc(acName) + "\">\n"
				+ "<input type=\"hidden\" name=\"wlanuserip\" value=\"" + esc(userIp) + "\">\n"
				+ "<input type=\"hidden\" name=\"actiontype\" value=\"\">\n"
				+ "<input type=\"submit\" value=\"登录\">\n</form></body></html>");
	}

	private Response login(Request req) throws IOException {
		// The client posts k=v&k=v, URL-encoded.
		Map<String, String> f = form(req.text("UTF-8"), true);
		String user = value(f, "USER", "");
		String pwd = value(f, "PWD", "");
		String[] account = null;
		for (String[] a : rows("accounts.txt", 4)) {
			if (a[0].equals(user)) {
				account = a;
			}
		}
		int code;
		String desc;
		if (!"LOGIN".equals(f.get("actiontype"))) {
			code = 1;
			desc = "请求类型错误";
		} else if (account == null || !account[1].equals(pwd)) {
			code = 3;
			desc = "用户名或密码错误";
		} else if ("changepwd".equals(account[2])) {
			code = 108;
			desc = "请修改初始密码";
		} else {
			code = 0;
			desc = "认证成功";
		}
		String setDesc = code == 0 ? account[3] : "";
		StringBuilder b = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\">"
				+ "<title>WLAN</title></head><body>\n<!--cmcccs|login_res|" + code + "|" + desc + "|" + setDesc + "||"
				+ base + "/wlanservice|-->\n<p>" + desc + "</p>\n");
		if (code == 0) {
			String key = UUID.randomUUID().toString().replace("-", "");
			synchronized (this) {
				onlineAccount = user;
				logoutKey = key;
			}
			b.append("<form name=\"loginform\" action=\"").append(base).append("/portal/logout\" method=\"post\">\n")
					.append("<input type=\"hidden\" name=\"USER\" value=\"").append(esc(user)).append("\">\n")
					.append("<input type=\"hidden\" name=\"wlanacname\" value=\"").append(esc(value(f, "wlanacname", ""))).append("\">\n")
					.append("<input type=\"hidden\" name=\"wlanuserip\" value=\"").append(esc(value(f, "wlanuserip", ""))).append("\">\n")
					.append("<input type=\"hidden\" name=\"logoutkey\" value=\"").append(key).append("\">\n")
					.append("<input type=\"hidden\" name=\"actiontype\" value=\"\">\n")
					.append("<input type=\"submit\" value=\"下线\">\n</form>");
		}
		return html(b.append("</body></html>").toString());
	}

	private Response logout(Request req) {
		Map<String, String> f = form(req.text("UTF-8"), true);
		int code;
		String desc;
		synchronized (this) {
			if ("LOGOUT".equals(f.get("actiontype")) && logoutKey != null && logoutKey.equals(f.get("logoutkey"))
					&& onlineAccount != null && onlineAccount.equals(f.get("USER"))) {
				onlineAccount = null;
				logoutKey = null;
				code = 0;
				desc = "下线成功";
			} else {
				code = 1;
				desc = "下线参数错误";
			}
		}
		return html("<html><head><title>WLAN</title></head><body>\n<!--cmcccs|offline_res|" + code + "|" + desc
				+ "-->\n<p>" + desc + "</p></body></html>");
	}

	// ---------------------------------------------------------------- wlanservice

	private Response wlanService(Request req) throws IOException {
		Element root = parseXml(req.text("UTF-8"));
		String name = root.getTagName();
		String account = child(root, "Account");
		String[] acc = null;
		for (String[] a : rows("accounts.txt", 4)) {
			if (a[0].equals(account)) {
				acc = a;
			}
		}
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		// No message is sent here. The answer only reports the password as sent by SMS when the
		// account is listed in accounts.txt, unlike a service that actually sends it.
		if ("WlanGetPasswordReq".equals(name)) {
			b.append("<WlanGetPasswordRsp>").append(result(acc == null ? "1" : "0",
					acc == null ? "账号不存在" : "密码已通过短信发送")).append("</WlanGetPasswordRsp>");
		} else if ("WlanGetAllPackageReq".equals(name)) {
			b.append("<WlanGetAllPackageRsp>");
			if (acc == null) {
				b.append(result("1", "账号不存在"));
			} else if (!acc[1].equals(child(root, "Password"))) {
				b.append(result("9", "密码错误"));
			} else {
				b.append(result("0", "成功"));
				String[] sections = { "CurTimePkg", "CurFlowPkg", "CurAddFlowPkg", "NextTimePkg", "NextFlowPkg" };
				String[] tags = { "EffDate", "ExpDate", "PkgType", "PkgCode", "PkgName", "PkgDesc", "PkgPrice", "PkgFlow",
						"PkgTimelong", "PkgUnit", "PkgFreeRes", "PkgSMSOrder" };
				List<String[]> pkgs = rows("user_packages.txt", 14);
				for (String section : sections) {
					b.append('<').append(section).append('>');
					for (String[] p : pkgs) {
						if (p[0].equals(account) && p[1].equals(section)) {
							b.append("<PackageInfo>");
							for (int i = 0; i < tags.length; i++) {
								b.append(el(tags[i], p[i + 2]));
							}
							b.append("</PackageInfo>");
						}
					}
					b.append("</").append(section).append('>');
				}
			}
			b.append("</WlanGetAllPackageRsp>");
		} else {
			return text(400, "unknown request " + name);
		}
		return xml(b.toString());
	}

	private static String result(String code, String desc) {
		return el("ResultCode", code) + el("ResultDesc", desc);
	}

	// ---------------------------------------------------------------- package catalogue

	private Response pkgUpdate(Request req) throws IOException {
		Element root = parseXml(req.text("UTF-8"));
		if (!"g3quay".equals(root.getTagName())) {
			return text(400, "root must be g3quay");
		}
		String since = child(root, "last_down_time");
		List<String[]> all = rows("packages.txt", 12);
		boolean changed = since.isEmpty();
		for (String[] p : all) {
			changed |= p[11].compareTo(since) > 0;
		}
		List<String[]> out = changed ? slice(all, child(root, "startIndex"), child(root, "endIndex")) : new ArrayList<String[]>();
		String[] tags = { "id", "name", "summary", "price", "unit", "ktcommend", "qxcommend", "ktport", "qxport", "status", "type" };
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><g3quay><header>")
				.append(el("returnCode", "0")).append(el("errorMessage", "")).append("</header><body>")
				.append(el("total", String.valueOf(all.size()))).append(el("curtTotal", String.valueOf(out.size())))
				.append(el("request_time", now())).append("<packageinfoList>");
		for (String[] p : out) {
			b.append("<packageinfo>");
			for (int i = 0; i < tags.length; i++) {
				b.append(el(tags[i], p[i]));
			}
			b.append("</packageinfo>");
		}
		return xml(b.append("</packageinfoList></body></g3quay>").toString());
	}

	/** Items start..end-1 of the list; an end not above start means to the end. */
	private static <T> List<T> slice(List<T> list, String start, String end) {
		int s = start.isEmpty() ? 0 : Math.max(0, Integer.parseInt(start.trim()));
		int e = end.isEmpty() ? 0 : Integer.parseInt(end.trim());
		if (e <= s || e > list.size()) {
			e = list.size();
		}
		return s >= e ? new ArrayList<T>() : new ArrayList<T>(list.subList(s, e));
	}

	// ---------------------------------------------------------------- feedback, tags, uploads

	private Response feedback(Request req) {
		Object doc = Json.parse(req.text("UTF-8"));
		Object items = doc instanceof Map ? ((Map<?, ?>) doc).get("ewalk") : null;
		if (!(items instanceof Json.Arr) || ((Json.Arr) items).isEmpty()) {
			return text(400, "expected {\"ewalk\":[...]}");
		}
		Json.Arr arr = (Json.Arr) items;
		for (Object item : arr) {
			if (!(item instanceof Map) || !((Map<?, ?>) item).containsKey("content") || !((Map<?, ?>) item).containsKey("feedbackType")) {
				return text(400, "item without content or feedbackType");
			}
		}
		for (String raw : arr.raw) {
			store("feedback", raw);
		}
		return text(200, "success");
	}

	private Response tagPost(Request req) {
		String body = req.text("UTF-8");
		Json.parse(body);
		store("tagpost", body);
		return text(200, "success");
	}

	private Response tagEvent(Request req, String event) {
		String body = req.text("UTF-8").trim();
		String[] f = body.split("@tag@", -1);
		if (f.length != 5 || !f[0].equals(event) || !f[4].matches("\\d+")) {
			return text(400, "expected " + event + "@tag@imei@tag@os@tag@mac@tag@millis");
		}
		store(event, body);
		return text(200, "success");
	}

	private Response hotspotUpload(Request req) {
		String body = req.text("UTF-8");
		if (body.trim().isEmpty()) {
			return text(400, "empty upload");
		}
		store("hotspot_upload", body);
		return text(200, "success");
	}

	// ---------------------------------------------------------------- update

	private Properties update() throws IOException {
		Properties p = new Properties();
		try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File(dataDir, "update.properties")), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	private Response updateBj(Request req) throws IOException {
		Map<String, String> f = form(req.text("UTF-8"), true);
		String client = value(f, "clientversion", value(req.headers, "version", ""));
		if (!"android".equals(f.get("os")) || !client.matches("\\d+")) {
			return text(400, "need os=android and a numeric clientversion");
		}
		Properties u = update();
		Response r = text(200, u.getProperty("notes", ""));
		r.header("version", u.getProperty("versionCode")).header("update-link", base + "/apk/" + u.getProperty("fileName"))
				.header("action-type", u.getProperty("actionType", "false"));
		return r;
	}

	private Response updateGd(Request req) throws IOException {
		Map<String, String> q = form(req.query, true);
		Properties u = update();
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><g3quay>");
		if ("g3wlan".equals(q.get("app_name")) && "android".equals(q.get("platform"))
				&& compareVersions(value(q, "version", "0"), u.getProperty("versionName")) < 0) {
			b.append("<row>").append(el("version", u.getProperty("versionCode"))).append(el("version_id", u.getProperty("versionId")))
					.append(el("version_info", u.getProperty("notes", ""))).append(el("download_url", base + "/apk/" + u.getProperty("fileName")))
					.append(el("max_id", u.getProperty("maxId"))).append(el("file_name", u.getProperty("fileName"))).append("</row>");
		}
		return xml(b.append("</g3quay>").toString());
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
			int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	/** The offered APK: a generated byte file of apkSize bytes; honours Range: bytes=N- and bytes=N-M. */
	private Response apk(Request req) throws IOException {
		Properties u = update();
		if (!req.path.equals("/apk/" + u.getProperty("fileName"))) {
			return text(404, "no such file");
		}
		int size = Integer.parseInt(u.getProperty("apkSize", "65536").trim());
		int from = 0, to = size - 1;
		String range = req.header("Range");
		boolean partial = range != null && range.startsWith("bytes=");
		if (partial) {
			String[] r = range.substring(6).split("-", -1);
			from = Integer.parseInt(r[0].trim());
			if (r.length > 1 && !r[1].trim().isEmpty()) {
				to = Math.min(to, Integer.parseInt(r[1].trim()));
			}
			if (from >= size || from > to) {
				return new Response(416, null, new byte[0]).header("Content-Range", "bytes */" + size);
			}
		}
		byte[] data = new byte[to - from + 1];
		for (int i = 0; i < data.length; i++) {
			int n = from + i;
			data[i] = (byte) (n * 31 + (n >> 8));
		}
		Response r = new Response(partial ? 206 : 200, "application/vnd.android.package-archive", data).header("Accept-Ranges", "bytes");
		return partial ? r.header("Content-Range", "bytes " + from + "-" + to + "/" + size) : r;
	}

	// ---------------------------------------------------------------- hotspots

	/** hotspot/hotspot_sync take and give Base64 XML; gd_hotspot/gd_hotspot_sync plain XML. */
	private Response hotspots(Request req, boolean base64) throws IOException {
		String body = req.text("UTF-8").trim();
		if (base64) {
			body = new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8);
		}
		Element root = parseXml(body);
		List<String[]> found = new ArrayList<String[]>();
		final Map<String[], Double> distance = new HashMap<String[], Double>();
		boolean byPoint = !child(root, "longitude").isEmpty();
		if (byPoint) {
			double lon = Double.parseDouble(child(root, "longitude"));
			double lat = Double.parseDouble(child(root, "latitude"));
			double radius = Double.parseDouble(child(root, "radius"));
			for (String[] h : rows("hotspots.txt", 13)) {
				double d = metres(lat, lon, Double.parseDouble(h[6]), Double.parseDouble(h[5]));
				if (d <= radius) {
					found.add(h);
					distance.put(h, d);
				}
			}
			Collections.sort(found, new Comparator<String[]>() {
				public int compare(String[] a, String[] b) {
					return Double.compare(distance.get(a), distance.get(b));
				}
			});
		} else {
			String province = strip(child(root, "province"), "省"), city = strip(child(root, "city"), "市");
			String key = child(root, "key").trim();
			for (String[] h : rows("hotspots.txt", 13)) {
				boolean place = city.isEmpty() ? strip(h[3], "省").equals(province) : strip(h[4], "市").equals(city);
				if (place && (key.isEmpty() || h[1].contains(key) || h[2].contains(key))) {
					found.add(h);
				}
			}
		}
		found = slice(found, child(root, "startIndex"), child(root, "endIndex"));
		String[] tags = { "id", "hotname", "address", "province", "city", "longitude", "latitude", "hottype", "nasid",
				"status", "sort", "isdefault", "coverarea" };
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><g3quay>")
				.append(el("returnCode", found.isEmpty() ? "1" : "0"));
		for (String[] h : found) {
			b.append("<hotpoint>");
			for (int i = 0; i < tags.length; i++) {
				b.append(el(tags[i], h[i]));
			}
			if (byPoint) {
				b.append(el("distince", String.valueOf(Math.round(distance.get(h)))));
			}
			b.append("</hotpoint>");
		}
		String out = b.append("</g3quay>").toString();
		return text(200, base64 ? Base64.getEncoder().encodeToString(out.getBytes(StandardCharsets.UTF_8)) : out);
	}

	private static String strip(String s, String suffix) {
		s = s.trim();
		return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
	}

	private static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---------------------------------------------------------------- analytics libraries

	/** cmcc.ueprob.agent: form field "content" = Base64 of a JSON object with "header" and "body". */
	private Response trace(Request req) {
		String content = form(req.text("UTF-8"), true).get("content");
		if (content == null) {
			return text(400, "no content field");
		}
		String json = new String(Base64.getMimeDecoder().decode(content.trim()), StandardCharsets.UTF_8);
		Object doc = Json.parse(json);
		if (!(doc instanceof Map) || !((Map<?, ?>) doc).containsKey("header") || !((Map<?, ?>) doc).containsKey("body")) {
			return text(400, "expected a JSON object with header and body");
		}
		store("trace", json);
		return text(200, "ok");
	}

	/** com.cmcc.mandroid config: the XML of data/track_config.xml. */
	private Response trackConfig(Request req) throws IOException {
		String cfg = new String(Files.readAllBytes(new File(dataDir, "track_config.xml").toPath()), StandardCharsets.UTF_8);
		if (!cfg.contains("<timeout>")) {
			return text(500, "track_config.xml has no <timeout>");
		}
		store("track_config", req.path + (req.query.isEmpty() ? "" : "?" + req.query));
		return xml(cfg);
	}

	/** com.cmcc.mandroid report: GET adUrl?os=..&ts=..&token=..; the body 0 means accepted. */
	private Response adEvent(Request req) {
		Map<String, String> q = form(req.query, false);
		if (!q.containsKey("os") || !q.containsKey("ts") || !q.containsKey("token") || !q.containsKey("sdkvs")) {
			return text(200, "1");
		}
		store("ad", req.path + "?" + req.query);
		return text(200, "0");
	}

	// ---------------------------------------------------------------- helpers

	/** Data rows of a '|'-separated UTF-8 file; lines that are blank or start with # are skipped. */
	private List<String[]> rows(String file, int columns) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String l : Files.readAllLines(new File(dataDir, file).toPath(), StandardCharsets.UTF_8)) {
			if (!l.trim().isEmpty() && !l.startsWith("#")) {
				String[] f = l.split("\\|", -1);
				if (f.length >= columns) {
					for (int i = 0; i < f.length; i++) {
						f[i] = f[i].trim();
					}
					rows.add(f);
				}
			}
		}
		return rows;
	}

	private static Map<String, String> form(String s, boolean decode) {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : s.trim().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String k = pair.substring(0, eq), v = pair.substring(eq + 1);
				if (decode) {
					try {
						k = URLDecoder.decode(k, "UTF-8");
						v = URLDecoder.decode(v, "UTF-8");
					} catch (Exception e) {
						// keep the raw text
					}
				}
				m.put(k, v);
			}
		}
		return m;
	}

	private static String value(Map<String, String> m, String key, String def) {
		String v = m.get(key);
		return v == null || v.isEmpty() ? def : v;
	}

	private static Element parseXml(String text) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.trim().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("not XML: " + e.getMessage());
		}
	}

	/** Text of the first element of that name under root, or "". */
	private static String child(Element root, String name) {
		NodeList l = root.getElementsByTagName(name);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent();
	}

	private static String el(String tag, String value) {
		return "<" + tag + ">" + esc(value) + "</" + tag + ">";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}
}
