/*
 * Stand-in for the app's backend and its Amazon S3 store, which can't be had here (stubs/, not the
 * real service). One small program on the JDK's com.sun.net.httpserver: HTTP on 80 and HTTPS on 443
 * for every host name in stubs/hosts. Users, groups, messages and event queues live in memory; S3
 * objects are files under DIR/s3 (all buckets share one namespace). It can't send an SMS: the
 * activation code is printed on the console. It also answers the old web image search
 * (ajax.googleapis.com) with the images in stubs/server/images.
 * Alone: java -Djavax.net.ssl.keyStore=target/server.p12 stubs/server/Server.java [DIR]
 * (the keystore is made by the build; DIR defaults to target/server). Tests call start(dir)/stop().
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes each request in handle by Host and path: hosts starting with "s3." go to the object
 * store, /user/ to registration, /v1/ to signed commands, and the rest to image search or image
 * files. Users, groups, messages and per-user event queues are shared maps guarded by LOCK. push
 * adds an event and wakes every ping stream waiting on that lock, while poll and event_ack read
 * and drain the same queue. start clears all of this state and must run before any request, and
 * stop ends open streams by clearing running and notifying LOCK.
 */
public class Server {
	static final String BUCKET = "prod.users.pingme";
	static final String FB_APP_ID = "1";
	static final int KEEP_ALIVE = 10000;

	static class User {
		int seq;
		String phone, device, auth, key = hex(10), skey = hex(20);
		Map<String, Object> base = new LinkedHashMap<>(), state = new LinkedHashMap<>();
		Set<Integer> contacts = new HashSet<>();
		Set<String> book = new HashSet<>();
		Map<String, Map<String, Object>> events = new LinkedHashMap<>();
	}

	static class Group {
		Set<Integer> members = new LinkedHashSet<>();
		Map<String, Object> info;
		Object avatarBucket;
	}

	private static final Object LOCK = new Object();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<Integer, User> users = new LinkedHashMap<>();
	private static final Map<String, String[]> signups = new HashMap<>();
	private static final Map<String, Group> groups = new HashMap<>();
	private static final Map<String, String> messages = new HashMap<>();
	private static final Map<String, Map<String, Object>> videos = new HashMap<>();
	private static int nextSeq, nextEvent;
	private static HttpServer http;
	private static HttpsServer https;
	private static ExecutorService pool;
	private static volatile boolean running;
	private static File dir;
	private static File images = new File("stubs/server/images");

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "target/server"));
		new CountDownLatch(1).await();
	}

	/** Starts both servers with fresh state; waits while another process holds the ports. */
	public static synchronized void start(File dataDir) throws Exception {
		stop();
		dir = dataDir;
		synchronized (LOCK) {
			users.clear(); signups.clear(); groups.clear(); messages.clear(); videos.clear();
			nextSeq = 100;
			nextEvent = 0;
		}
		String store = System.getProperty("javax.net.ssl.keyStore", System.getProperty("javax.net.ssl.trustStore", "target/server.p12"));
		char[] pass = System.getProperty("javax.net.ssl.keyStorePassword", System.getProperty("javax.net.ssl.trustStorePassword", "changeit")).toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File(store), pass), pass);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		// In a test JVM Robolectric puts Conscrypt first, and JSSE's one-time set-up of its named
		// groups fails with it (binary curves): that set-up runs here with the JDK's providers first.
		Provider first = Security.getProviders()[0];
		if (!first.getName().equals("SUN")) Security.removeProvider(first.getName());
		try {
			ssl.createSSLEngine();
		} finally {
			if (!first.getName().equals("SUN")) Security.insertProviderAt(first, 1);
		}
		InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		for (int i = 0; ; i++) {
			try {
				http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
				https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
				break;
			} catch (BindException e) {
				if (http != null) http.stop(0);
				http = null;
				if (i == 600) throw e;
				if (i == 0) System.out.println("server: ports 80/443 busy, waiting");
				Thread.sleep(1000);
			}
		}
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "server");
			t.setDaemon(true);
			return t;
		});
		for (HttpServer s : new HttpServer[] {http, https}) {
			s.createContext("/", Server::handle);
			s.setExecutor(pool);
			s.start();
		}
		running = true;
		System.out.println("server: listening on 127.0.0.1:80 and :443, data in " + dir);
	}

	/** Stops both servers, ends the open event streams and frees the ports. */
	public static synchronized void stop() {
		running = false;
		synchronized (LOCK) {
			LOCK.notifyAll();
		}
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		if (pool != null) pool.shutdownNow();
		http = null;
		https = null;
		pool = null;
	}

	static void handle(HttpExchange ex) {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (host.startsWith("s3.")) {
				s3(ex, body);
			} else if (path.startsWith("/user/")) {
				String reply;
				synchronized (LOCK) {
					reply = json(register(path.substring(6), obj(parse(body))));
				}
				send(ex, 200, "application/json", reply);
			} else if (path.startsWith("/v1/")) {
				command(ex, path.substring(4), body);
			} else if (path.equals("/ajax/services/search/images")) {
				send(ex, 200, "application/json", search(query(ex, "q"), query(ex, "start"), query(ex, "rsz")));
			} else if (path.startsWith("/images/") && new File(images, path.substring(8)).isFile() && !path.contains("..")) {
				send(ex, 200, "image/png", Files.readAllBytes(new File(images, path.substring(8)).toPath()));
			} else if (path.startsWith("/thumbs/") && new File(images, path.substring(8)).isFile() && !path.contains("..")) {
				send(ex, 200, "image/png", thumbnail(new File(images, path.substring(8))));
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (IllegalArgumentException e) {
			trySend(ex, 400, "{\"status\":400}");
		} catch (Exception e) {
			e.printStackTrace();
			trySend(ex, 500, "{\"status\":500}");
		} finally {
			ex.close();
		}
	}

	// install, signup, verify, login
	static Map<String, Object> register(String what, Map<String, Object> req) {
		String device = str(obj(req.get("device")).get("id"));
		if (device == null) return map("status", 400);
		switch (what) {
			case "install":
				return map("status", 200);
			case "signup": {
				String number = digits(str(obj(req.get("phone")).get("number")));
				if (number.isEmpty()) return map("status", 400);
				String code = String.format("%03d", RANDOM.nextInt(1000));
				signups.put(device, new String[] {number, code});
				System.out.println("server: activation code for +" + number + ": " + code);
				return map("status", 200);
			}
			case "verify": {
				String[] signup = signups.get(device);
				if (signup == null) return map("status", 404);
				if (!(req.get("activation_code") instanceof Long) || (Long) req.get("activation_code") != Integer.parseInt(signup[1]))
					return map("status", 200, "verified", false);
				signups.remove(device);
				User u = byPhone(signup[0]);
				if (u == null) {
					u = new User();
					u.seq = nextSeq++;
					u.phone = signup[0];
					users.put(u.seq, u);
					for (User v : users.values())
						if (v != u && v.book.contains(u.phone)) {
							// a contact now, as a scan of that book would find
							v.contacts.add(u.seq);
							push(v, card(u, "proc", "friend_registration", "from", u.seq, "created_at", now()));
						}
				}
				u.device = device;
				return map("status", 200, "verified", true, "seq", u.seq);
			}
			case "login": {
				User u = users.get(num(req.get("from")));
				if (u == null || !device.equals(u.device)) return map("status", 403);
				u.auth = hex(16);
				return map("status", 200, "auth", u.auth, "media", map("key", u.key, "skey", u.skey, "bucket", BUCKET),
						"fb_id", FB_APP_ID, "clock_diff", 0, "timeout", map("pong", 15, "ping", 30, "poll", 15));
			}
			default:
				return map("status", 404);
		}
	}

	// /v1/push, /v1/poll, /v1/pong and the /v1/ping stream
	static void command(HttpExchange ex, String path, byte[] body) throws Exception {
		Map<String, Object> req = obj(parse(body));
		String proc = String.valueOf(req.get("proc"));
		String reply;
		User u;
		synchronized (LOCK) {
			u = signer(body, ex.getRequestHeaders().getFirst("X-R1-Authorization"), req);
			if (u == null && proc.equals("scan_contacts")) {
				// sent from a file without a signature: the device hash must match
				User v = users.get(num(req.get("from")));
				if (v != null && v.device != null && md5(v.device).equals(obj(req.get("auth")).get("dew"))) u = v;
			}
			reply = u == null ? null : path.equals("ping") ? "" : json(proc(u, proc, req));
		}
		if (reply == null) {
			// a refused event stream ends, so the app opens it again instead of waiting out its read timeout
			if (path.equals("ping")) ex.getResponseHeaders().set("Connection", "close");
			send(ex, 401, "application/json", "[{\"status\":401}]");
		} else if (path.equals("ping")) stream(ex, u);
		else send(ex, 200, "application/json", reply);
	}

	/** The user whose auth key signs this body (the sender's "from" is tried first, then all). */
	static User signer(byte[] body, String sig, Map<String, Object> req) {
		if (sig == null || sig.isEmpty()) return null;
		User u = users.get(num(req.get("from")));
		if (u != null && u.auth != null && hmac("HmacSHA1", u.auth, body, true).equals(sig)) return u;
		for (User v : users.values())
			if (v.auth != null && hmac("HmacSHA1", v.auth, body, true).equals(sig)) return v;
		return null;
	}

	static List<Object> proc(User u, String proc, Map<String, Object> req) throws IOException {
		List<Object> out = new ArrayList<>();
		switch (proc) {
			case "poll":
				out.addAll(u.events.values());
				break;
			case "pong":
				break;
			case "event_ack":
				for (Object id : list(req.get("event_id"))) {
					Map<String, Object> ev = u.events.remove(String.valueOf(id));
					User sender = ev == null || !"message".equals(ev.get("proc")) ? null : users.get(num(ev.get("from")));
					if (sender != null) push(sender, map("proc", "message_status", "message_id", ev.get("message_id"), "status", "D"));
				}
				break;
			case "user_set": {
				Map<String, Object> base = obj(req.get("base")), state = obj(req.get("state"));
				u.base.putAll(base);
				u.state.putAll(state);
				for (User v : users.values())
					if (v != u && (v.contacts.contains(u.seq) || shareGroup(u, v)))
						push(v, map("proc", "user_set", "from", u.seq, "updated_at", now(), "base", base, "state", state));
				break;
			}
			case "user_get": {
				User v = req.containsKey("phone") ? byPhone(digits(str(req.get("phone")))) : users.get(num(req.get("user")));
				if (v != null) out.add(card(v, "proc", "user_get", "user", v.seq, "from", u.seq));
				break;
			}
			case "pme_contacts":
				u.contacts.clear();
				for (Object c : list(req.get("contacts"))) u.contacts.add(num(c));
				break;
			case "scan_contacts": {
				List<Object> found = new ArrayList<>();
				for (Object c : list(req.get("contacts"))) {
					for (Object p : list(obj(c).get("phones"))) {
						String number = digits(str(obj(p).get("number")));
						u.book.add(number);
						User v = byPhone(number);
						if (v != null && v != u) {
							u.contacts.add(v.seq);
							found.add(card(v, "id", obj(c).get("id")));
						}
					}
				}
				if (!found.isEmpty()) out.add(map("proc", "scan_contacts", "status", 200, "from", u.seq, "users", found));
				break;
			}
			case "scan_fb_contacts": {
				List<Object> ids = list(req.get("fb_contacts"));
				for (User v : users.values())
					if (v.base.get("fb_id") != null && ids.contains(v.base.get("fb_id"))) out.add(card(v));
				break;
			}
			case "group":
				return group(u, req);
			case "message":
				return message(u, req);
			case "message_status": {
				User to = users.get(num(req.get("to")));
				if (to != null) push(to, map("proc", "message_status", "message_id", req.get("message_id"), "status", req.get("status")));
				break;
			}
			case "get_media": {
				Map<String, Object> c = videos.get(str(obj(req.get("video")).get("id")));
				if (c == null) return new ArrayList<>(List.of(map("status", 404)));
				// converted once, to a copy of its own in the store
				Map<String, Object> video = new LinkedHashMap<>(obj(c.get("video")));
				File original = new File(dir, "s3/" + video.get("creator_id") + "/media/" + video.get("id"));
				video.put("id", video.get("id") + "-converted");
				File converted = new File(dir, "s3/" + video.get("creator_id") + "/media/" + video.get("id"));
				if (original.isFile() && !converted.exists()) Files.copy(original.toPath(), converted.toPath());
				Map<String, Object> reply = map("video", map("id", video.get("id"), "url", s3url(video)));
				if (c.get("preview") != null) reply.put("thumbnail", map("url", s3url(obj(c.get("preview")))));
				out.add(reply);
				break;
			}
			default:
				out.add(map("status", 400));
		}
		return out;
	}

	static List<Object> group(User u, Map<String, Object> req) {
		String id = str(req.get("group_id"));
		Group g = groups.get(id);
		if (id == null || g != null && !g.members.contains(u.seq)) return new ArrayList<>(List.of(map("proc", "group", "status", 403)));
		if (!req.containsKey("to")) return g == null ? new ArrayList<>() : new ArrayList<>(List.of(groupEvent(id, g)));
		Set<Integer> told = new HashSet<>();
		if (g == null) groups.put(id, g = new Group());
		else told.addAll(g.members);
		g.members.clear();
		g.members.add(u.seq);
		for (Object m : list(req.get("to")))
			if (users.containsKey(num(m))) g.members.add(num(m));
		if (req.get("group") instanceof Map) {
			g.info = new LinkedHashMap<>(obj(req.get("group")));
			if (g.info.containsKey("avatar_bucket")) g.avatarBucket = g.info.remove("avatar_bucket");
		}
		told.addAll(g.members);
		for (Integer m : told)
			if (m != u.seq) push(users.get(m), groupEvent(id, g));
		return new ArrayList<>();
	}

	static Map<String, Object> groupEvent(String id, Group g) {
		Map<String, Object> ev = map("proc", "group", "group_id", id, "to", new ArrayList<>(g.members), "updated_at", now());
		if (g.info != null) ev.put("group", g.info);
		if (g.avatarBucket != null) ev.put("avatar_bucket", g.avatarBucket);
		return ev;
	}

	static List<Object> message(User u, Map<String, Object> req) {
		String id = str(req.get("message_id")), groupId = str(req.get("group_id"));
		Group g = groups.get(groupId);
		if (id == null || g == null || !g.members.contains(u.seq) || !(req.get("message") instanceof List))
			return new ArrayList<>(List.of(map("status", 404, "group_id", groupId)));
		String at = messages.get(id);
		if (at == null) {
			messages.put(id, at = now());
			for (Object c : list(req.get("message")))
				if ("video".equals(obj(c).get("type"))) videos.put(str(obj(obj(c).get("video")).get("id")), obj(c));
			for (Integer m : g.members)
				if (m != u.seq) push(users.get(m), map("proc", "message", "message_id", id, "from", u.seq, "group_id", groupId, "created_at", at, "message", req.get("message")));
		}
		return new ArrayList<>(List.of(map("message_id", id, "created_at", at)));
	}

	/** The ping stream: pending and new events of this user, one JSON object a line. */
	static void stream(HttpExchange ex, User u) throws Exception {
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, 0);
		try {
			streamLoop(u, ex.getResponseBody());
		} catch (IOException | InterruptedException e) {
			// the app closed the stream, or the server stops
		}
	}

	static void streamLoop(User u, OutputStream out) throws IOException, InterruptedException {
		Set<String> sent = new HashSet<>();
		long last = System.currentTimeMillis();
		while (running) {
			StringBuilder lines = new StringBuilder();
			synchronized (LOCK) {
				if (sent.containsAll(u.events.keySet())) LOCK.wait(KEEP_ALIVE);
				for (Map.Entry<String, Map<String, Object>> e : u.events.entrySet())
					if (sent.add(e.getKey())) lines.append(json(e.getValue())).append("\r\n");
			}
			if (lines.length() == 0 && System.currentTimeMillis() - last < KEEP_ALIVE) continue;
			out.write((lines.length() == 0 ? "\r\n" : lines.toString()).getBytes(StandardCharsets.US_ASCII));
			out.flush();
			last = System.currentTimeMillis();
		}
	}

	static void push(User to, Map<String, Object> event) {
		String id = "e" + (++nextEvent);
		event.put("event_id", id);
		to.events.put(id, event);
		LOCK.notifyAll();
	}

	// S3: PUT, GET, DELETE of /bucket/key, signed as S3 signs (AWS key:signature)
	static void s3(HttpExchange ex, byte[] body) throws Exception {
		String path = ex.getRequestURI().getPath();
		int slash = path.indexOf('/', 1);
		// The bucket, which is the first path segment, is dropped from the key, so the same key in
		// two buckets is the same file; real S3 keeps each bucket's objects apart.
		String key = slash < 0 ? "" : path.substring(slash + 1);
		// A path with no key, such as a GET on the bucket itself, gets 400 InvalidArgument here,
		// where S3 would list the bucket's objects.
		if (key.isEmpty() || Arrays.asList(key.split("/")).contains("..")) {
			send(ex, 400, "application/xml", s3Error("InvalidArgument"));
			return;
		}
		if (!s3Signed(ex)) {
			send(ex, 403, "application/xml", s3Error("SignatureDoesNotMatch"));
			return;
		}
		File f = new File(dir, "s3/" + key);
		switch (ex.getRequestMethod()) {
			case "PUT":
				f.getParentFile().mkdirs();
				// Content-MD5 is never compared with the body here, while S3 rejects a mismatch
				// with BadDigest.
				Files.write(f.toPath(), body);
				ex.getResponseHeaders().set("ETag", "\"" + toHex(MessageDigest.getInstance("MD5").digest(body)) + "\"");
				send(ex, 200, "application/xml", new byte[0]);
				break;
			case "GET":
				// The Content-Type given on PUT is not stored, so GET always answers
				// application/octet-stream; S3 returns the type that was set at upload.
				if (f.isFile()) send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
				else send(ex, 404, "application/xml", s3Error("NoSuchKey"));
				break;
			case "DELETE":
				f.delete();
				send(ex, 204, "application/xml", new byte[0]);
				break;
			default:
				send(ex, 405, "application/xml", s3Error("MethodNotAllowed"));
		}
	}

	static boolean s3Signed(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("AWS ") || auth.indexOf(':') < 0) return false;
		String secret = null;
		synchronized (LOCK) {
			for (User u : users.values())
				if (u.key.equals(auth.substring(4, auth.lastIndexOf(':')))) secret = u.skey;
		}
		// An access key that matches no user gives 403 SignatureDoesNotMatch here, where S3
		// answers InvalidAccessKeyId.
		if (secret == null) return false;
		TreeMap<String, String> amz = new TreeMap<>();
		for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
			if (h.getKey().toLowerCase(Locale.US).startsWith("x-amz-")) amz.put(h.getKey().toLowerCase(Locale.US), String.join(",", h.getValue()));
		// Neither Date nor x-amz-date is checked against the clock, so a signed request of any age
		// is accepted; S3 refuses one that is too far off with RequestTimeTooSkewed.
		StringBuilder s = new StringBuilder(ex.getRequestMethod()).append('\n');
		for (String h : new String[] {"Content-MD5", "Content-Type", "Date"}) {
			String v = ex.getRequestHeaders().getFirst(h);
			s.append(v == null || h.equals("Date") && amz.containsKey("x-amz-date") ? "" : v).append('\n');
		}
		for (Map.Entry<String, String> h : amz.entrySet()) s.append(h.getKey()).append(':').append(h.getValue()).append('\n');
		// Only the raw path ends the string to sign. S3 also appends subresources from the query
		// string, such as ?acl, so signatures for those requests differ from S3's.
		s.append(ex.getRequestURI().getRawPath());
		return hmac("HmacSHA1", secret, s.toString().getBytes(StandardCharsets.UTF_8), false).equals(auth.substring(auth.lastIndexOf(':') + 1));
	}

	static String s3Error(String code) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code></Error>";
	}

	static String s3url(Map<String, Object> media) {
		return "https://s3.amazonaws.com/" + media.get("bucket") + "/" + media.get("creator_id") + "/media/" + media.get("id");
	}

	// the old web image search: the files in images/ whose names hold the word
	static String search(String q, String start, String rsz) throws IOException {
		List<Object> results = new ArrayList<>();
		String[] names = images.list();
		List<String> hits = new ArrayList<>();
		if (names != null && q != null && !q.trim().isEmpty()) {
			Arrays.sort(names);
			for (String n : names)
				if (n.toLowerCase(Locale.US).contains(q.trim().toLowerCase(Locale.US))) hits.add(n);
		}
		int from = start == null ? 0 : Math.max(0, Integer.parseInt(start)), size = rsz == null ? 8 : Math.max(1, Integer.parseInt(rsz));
		for (int i = from; i < Math.min(hits.size(), from + size); i++) {
			String url = "http://ajax.googleapis.com/images/" + hits.get(i);
			byte[] head = new byte[24];
			try (InputStream in = new FileInputStream(new File(images, hits.get(i)))) {
				in.readNBytes(head, 0, 24);
			}
			results.add(map("url", url, "unescapedUrl", url, "tbUrl", "http://ajax.googleapis.com/thumbs/" + hits.get(i), "width", String.valueOf(int32(head, 16)), "height", String.valueOf(int32(head, 20))));
		}
		return json(map("responseData", map("results", results, "cursor", map("currentPageIndex", from / size, "estimatedResultCount", String.valueOf(hits.size()))), "responseStatus", 200));
	}

	/** A search result's thumbnail: the image at half its size. */
	static byte[] thumbnail(File image) throws IOException {
		BufferedImage full = ImageIO.read(image);
		BufferedImage small = new BufferedImage(Math.max(1, full.getWidth() / 2), Math.max(1, full.getHeight() / 2), BufferedImage.TYPE_INT_RGB);
		small.createGraphics().drawImage(full, 0, 0, small.getWidth(), small.getHeight(), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "png", out);
		return out.toByteArray();
	}

	// helpers
	static User byPhone(String number) {
		if (number == null || number.length() < 7) return null;
		for (User u : users.values())
			if (u.phone.equals(number) || u.phone.endsWith(number) || number.endsWith(u.phone)) return u;
		return null;
	}

	static boolean shareGroup(User a, User b) {
		for (Group g : groups.values())
			if (g.members.contains(a.seq) && g.members.contains(b.seq)) return true;
		return false;
	}

	static Map<String, Object> card(User v, Object... extra) {
		Map<String, Object> m = map(extra);
		m.put("seq", v.seq);
		m.put("base", new LinkedHashMap<>(v.base));
		m.put("phones", List.of(map("number", "+" + v.phone)));
		m.put("state", new LinkedHashMap<>(v.state));
		return m;
	}

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	static String query(HttpExchange ex, String name) {
		String q = ex.getRequestURI().getRawQuery();
		if (q != null)
			for (String p : q.split("&"))
				if (p.startsWith(name + "=")) return URLDecoder.decode(p.substring(name.length() + 1), StandardCharsets.UTF_8);
		return null;
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}

	static void trySend(HttpExchange ex, int code, String body) {
		try {
			send(ex, code, "application/json", body);
		} catch (IOException | RuntimeException e) {
			// headers already sent
		}
	}

	static String hmac(String alg, String key, byte[] data, boolean hex) {
		try {
			Mac mac = Mac.getInstance(alg);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), alg));
			byte[] sig = mac.doFinal(data);
			return hex ? toHex(sig) : Base64.getEncoder().encodeToString(sig);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5(String s) throws Exception {
		return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	static String toHex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return toHex(b);
	}

	static int int32(byte[] b, int at) {
		return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("\\D", "");
	}

	static String str(Object o) {
		return o instanceof String ? (String) o : null;
	}

	static int num(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : -1;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	// JSON: objects are LinkedHashMaps, arrays Lists, integers Longs; output is ASCII
	static Object parse(byte[] body) {
		String s = new String(body, StandardCharsets.UTF_8);
		int[] at = {0};
		try {
			Object v = value(s, at);
			if (skip(s, at) < s.length()) throw new IllegalArgumentException("trailing text");
			return v;
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static int skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
		return at[0];
	}

	static Object value(String s, int[] at) {
		char c = s.charAt(skip(s, at));
		if (c == '{' || c == '[') {
			at[0]++;
			boolean isMap = c == '{';
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			if (s.charAt(skip(s, at)) == (isMap ? '}' : ']')) {
				at[0]++;
				return isMap ? m : l;
			}
			while (true) {
				if (isMap) {
					skip(s, at);
					String k = (String) string(s, at);
					if (s.charAt(skip(s, at)) != ':') throw new IllegalArgumentException("':' expected at " + at[0]);
					at[0]++;
					m.put(k, value(s, at));
				} else {
					l.add(value(s, at));
				}
				char d = s.charAt(skip(s, at));
				at[0]++;
				if (d == (isMap ? '}' : ']')) return isMap ? m : l;
				if (d != ',') throw new IllegalArgumentException("',' expected at " + at[0]);
			}
		}
		if (c == '"') return string(s, at);
		for (Object lit : new Object[] {true, false, null}) {
			if (s.startsWith(String.valueOf(lit), at[0])) {
				at[0] += String.valueOf(lit).length();
				return lit;
			}
		}
		int from = at[0];
		while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
		String n = s.substring(from, at[0]);
		return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : Double.valueOf(n);
	}

	static Object string(String s, int[] at) {
		if (s.charAt(at[0]++) != '"') throw new IllegalArgumentException("string expected at " + at[0]);
		StringBuilder b = new StringBuilder();
		for (char c; (c = s.charAt(at[0]++)) != '"'; ) {
			if (c != '\\') {
				b.append(c);
				continue;
			}
			char e = s.charAt(at[0]++);
			int i = "bfnrt".indexOf(e);
			if (e == 'u') {
				b.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16));
				at[0] += 4;
			} else {
				b.append(i >= 0 ? "\b\f\n\r\t".charAt(i) : e);
			}
		}
		return b.toString();
	}

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	static void write(StringBuilder b, Object o) {
		if (o instanceof Map || o instanceof Collection) {
			boolean isMap = o instanceof Map;
			b.append(isMap ? '{' : '[');
			boolean first = true;
			for (Object e : isMap ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o) {
				if (!first) b.append(',');
				first = false;
				if (isMap) {
					write(b, String.valueOf(((Map.Entry<?, ?>) e).getKey()));
					b.append(':');
					write(b, ((Map.Entry<?, ?>) e).getValue());
				} else {
					write(b, e);
				}
			}
			b.append(isMap ? '}' : ']');
		} else if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 32 || c > 126) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		} else {
			b.append(o);
		}
	}
}
