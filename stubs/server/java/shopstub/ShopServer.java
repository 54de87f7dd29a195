/*
 * Stand-in for the maker's shop server, which can't be had (replacement for tests and runs): listens on
 * loopback only, over TLS (its own certificate, made at first start, trusted through a trust store given
 * to the JVM) and over plain HTTP; routes SOAP calls on the first element inside the Body; serves
 * downloads, covers, shop icons and a plain shop web page with the "signedin" meta the app looks for.
 *
 * Tests: String base = server.start(0, dataDir) → put base into the app's varServer/varServerName
 * preference; server.catalogue().add(item); server.stop().
 * Standalone: main(port, dataDir) (see README).
 */
package shopstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.imageio.ImageIO;
import shopstub.Catalogue.Item;
import shopstub.Soap.Fault;

public final class ShopServer {
	private static final Logger LOG = Logger.getLogger("shopstub");

	Store store;
	Catalogue catalogue;
	File downloads;
	String tlsUrl, plainUrl;
	private File stateFile;
	private Services services;
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService pool;
	private KeyStore.PrivateKeyEntry serverKey;

	/** The folder of the TLS key and trust store: -Dshopstub.tlsDir, else one per user under java.io.tmpdir. */
	public static File tlsDir() {
		String dir = System.getProperty("shopstub.tlsDir");
		return new File(dir != null ? dir : System.getProperty("java.io.tmpdir") + "/shopstub-tls-" + System.getProperty("user.name"));
	}

	/** The trust store (PKCS12, password "changeit") holding the server's certificate; made if missing. */
	public static File trustStore() throws IOException, GeneralSecurityException {
		tlsDir().mkdirs();
		Crypto.tls(tlsDir());
		return Crypto.trustStoreFile(tlsDir());
	}

	/**
	 * Starts the server on loopback: TLS on port (0 = a free one), plain HTTP on a free port. Keeps its state in
	 * dataDir (state.bin, catalogue/, dl/). When the JVM has no trust store set, points it at the server's.
	 * @return the base URL (https://127.0.0.1:port) for the app's varServerName preference
	 */
	public synchronized String start(int port, File dataDir) throws IOException, GeneralSecurityException {
		System.setProperty("java.awt.headless", "true");
		dataDir.mkdirs();
		stateFile = new File(dataDir, "state.bin");
		store = Store.load(stateFile);
		catalogue = new Catalogue(new File(dataDir, "catalogue"));
		downloads = new File(dataDir, "dl");
		downloads.mkdirs();
		File trust = trustStore();
		if (System.getProperty("javax.net.ssl.trustStore") == null) {
			System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", Crypto.TRUST_PASS);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		}
		serverKey = Crypto.serverKey(tlsDir());
		InetAddress lo = InetAddress.getLoopbackAddress();
		pool = Executors.newCachedThreadPool();
		https = HttpsServer.create(new InetSocketAddress(lo, port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(Crypto.tls(tlsDir())));
		http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
		for (HttpServer s : new HttpServer[] {https, http}) {
			s.createContext("/", this::handle);
			s.setExecutor(pool);
			s.start();
		}
		tlsUrl = "https://127.0.0.1:" + https.getAddress().getPort();
		plainUrl = "http://127.0.0.1:" + http.getAddress().getPort();
		services = new Services(this);
		LOG.info("shop stub at " + tlsUrl + " and " + plainUrl + ", data in " + dataDir);
		return tlsUrl;
	}

	public synchronized void stop() {
		if (https != null) {
			https.stop(0);
			http.stop(0);
			pool.shutdownNow();
			https = null;
		}
	}

	/** The same service over plain HTTP (the app asks for https; files and covers are always offered on TLS). */
	public String plainUrl() {
		return plainUrl;
	}

	public Catalogue catalogue() {
		return catalogue;
	}

	KeyStore.PrivateKeyEntry serverKey() {
		return serverKey;
	}

	/** Registers a user with one account, as RegisterUser does; returns the userId. */
	public int addUser(int eshopId, String nickname, String password) throws IOException {
		synchronized (store) {
			try {
				int id = services.register(eshopId, nickname, password);
				store.save(stateFile);
				return id;
			} catch (Fault f) {
				throw new IllegalArgumentException(f.code + ": " + f.getMessage());
			}
		}
	}

	public void setMaxDevices(int max) throws IOException {
		synchronized (store) {
			store.maxDevices = max;
			store.save(stateFile);
		}
	}

	/** Puts a free title, or the sample of any title, into the account's library (the shop page's buttons). */
	public void getFree(String nickname, int contentId, boolean sample) throws IOException {
		Item it = catalogue.item(contentId);
		if (it == null || (sample ? it.sample == null : !it.isFree())) {
			throw new IllegalArgumentException("title " + contentId + (sample ? " has no sample" : " is not free"));
		}
		entitle(nickname, contentId, sample);
	}

	/** Records a purchase of a paid title. Only tests (src/test) call this; nothing else pays. */
	public void recordPurchase(String nickname, int contentId) throws IOException {
		entitle(nickname, contentId, false);
	}

	/** The push token (pnsId) the device signed in with; "" when signed out. For tests to read the state. */
	public String pushToken(int deviceId) {
		synchronized (store) {
			Store.Device d = store.devices.get(deviceId);
			return d == null ? null : d.pnsId;
		}
	}

	/** The user's merged read intervals of a title, as [from, to] pairs. For tests to read the state. */
	public double[][] readingProgress(int userId, int contentId) {
		synchronized (store) {
			return store.progress.getOrDefault(store.resolve(userId) + ":" + contentId, new java.util.ArrayList<>()).toArray(new double[0][]);
		}
	}

	/** Takes a title out of the account's library (a refund); the next UpdateList reports it deleted. */
	public void revoke(String nickname, int contentId) throws IOException {
		synchronized (store) {
			Store.Account a = store.findAccount(0, nickname);
			store.entitlements.removeIf(e -> e.accountId == a.id && e.contentId == contentId);
			Store.Removal r = new Store.Removal();
			r.userId = a.userId;
			r.contentId = contentId;
			r.time = System.currentTimeMillis();
			store.removals.add(r);
			store.save(stateFile);
		}
	}

	private void entitle(String nickname, int contentId, boolean sample) throws IOException {
		synchronized (store) {
			Store.Account a = store.findAccount(0, nickname);
			if (a == null) {
				throw new IllegalArgumentException("no account " + nickname);
			}
			store.entitle(a, contentId, sample);
			store.save(stateFile);
		}
	}

	// ---- HTTP ----
	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if ("POST".equals(ex.getRequestMethod()) && !path.startsWith("/shop")) {
				soap(ex);
			} else if (path.startsWith("/dl/")) {
				download(ex, path.split("/")[2]);
			} else if (path.startsWith("/cover/")) {
				String[] p = path.split("/");
				Item it = catalogue.item(Integer.parseInt(p[2]));
				File f = it == null ? null : catalogue.file(it.cover);
				if (f != null && f.exists()) {
					send(ex, 200, f.getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
				} else if (it != null) {
					String digits = p.length > 3 ? p[3].replaceAll("\\D", "") : "";
					int w = Math.max(16, Math.min(1200, digits.isEmpty() ? 400 : Integer.parseInt(digits)));
					send(ex, 200, "image/png", png(w, w * 4 / 3, it.id * 0.137f, it.title));
				} else {
					send(ex, 404, "text/plain", "no such title".getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.startsWith("/static/eshop/")) {
				int id = Integer.parseInt(path.replaceAll("\\D", ""));
				Store.Eshop e = store.eshops.get(id);
				send(ex, 200, "image/png", png(64, 64, id * 0.29f, e == null ? "?" : e.region));
			} else if (path.startsWith("/shop")) {
				shop(ex, path);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			LOG.log(Level.WARNING, path, e);
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void soap(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String xml, what;
		synchronized (store) {
			try {
				Soap.Req r = Soap.parse(body);
				what = r.name();
				try {
					xml = services.answer(r);
				} catch (Fault f) {
					xml = Soap.fault(f);
					what += " -> " + f.code;
				}
			} catch (Fault f) {
				xml = Soap.fault(f);
				what = f.code;
			} catch (Exception e) {
				LOG.log(Level.WARNING, "shop stub failure", e);
				xml = Soap.fault(new Fault("ERR_DB_FAILURE", String.valueOf(e)));
				what = "ERR_DB_FAILURE";
			}
			store.save(stateFile);
		}
		LOG.info(ex.getRequestURI().getPath() + ": " + what);
		send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private void download(HttpExchange ex, String id) throws IOException {
		Store.Ticket t;
		synchronized (store) {
			t = store.tickets.get(id);
		}
		File f = t == null ? null : new File(t.file);
		if (f == null || t.expires < System.currentTimeMillis() || !f.exists()) {
			send(ex, 404, "text/plain", "no such download".getBytes(StandardCharsets.UTF_8));
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, f.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(f.toPath(), out);
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A placeholder image: one solid colour picked by hue, with the text in white. */
	private static byte[] png(int w, int h, float hue, String text) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(hue % 1f, 0.6f, 0.55f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, w / 8)));
		g.drawString(text == null ? "" : text, w / 16, h / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- the shop web page ----
	private static Map<String, String> form(String query) {
		Map<String, String> m = new HashMap<>();
		if (query != null) {
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return m;
	}

	private void shop(HttpExchange ex, String path) throws IOException {
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		String sid = q.get("sid");
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (sid == null && cookie != null && cookie.matches(".*\\bsid=\\w+.*")) {
			sid = cookie.replaceAll(".*\\bsid=(\\w+).*", "$1");
		}
		Integer user;
		synchronized (store) {
			user = sid == null ? null : store.webSessions.get(sid);
		}
		if (user != null) {
			ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/shop; Secure; HttpOnly");
		}
		StringBuilder b = new StringBuilder();
		String[] p = path.split("/");
		if (path.startsWith("/shop/index_mobile/")) {
			Item it = catalogue.item(Integer.parseInt(q.getOrDefault("save_sample", "0")));
			if (it == null || it.sample == null) {
				send(ex, 404, "text/plain", "no sample".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "audio/mpeg", Files.readAllBytes(catalogue.file(it.sample).toPath()));
			}
			return;
		} else if (path.startsWith("/shop/register")) {
			b.append("<h1>Registration</h1>");
			if ("POST".equals(ex.getRequestMethod())) {
				try {
					synchronized (store) {
						services.register(Integer.parseInt(q.getOrDefault("eshopId", "0")), q.getOrDefault("nickname", ""),
								q.getOrDefault("password", ""));
						store.save(stateFile);
					}
					b.append("<p>Registered. Log in with the app.</p>");
				} catch (Fault | NumberFormatException f) {
					b.append("<p>Refused: ").append(f instanceof Fault ? ((Fault) f).code : "ERR_MISSING_PARAM").append("</p>");
				}
			}
			b.append("<form method='post' action='/shop/register'><select name='eshopId'>");
			for (Store.Eshop e : store.eshops.values()) {
				b.append("<option value='").append(e.id).append("'>").append(Soap.esc(e.name)).append("</option>");
			}
			b.append("</select><input name='nickname'><input name='password' type='password'><button>Register</button></form>");
		} else if (path.equals("/shop/get") && "POST".equals(ex.getRequestMethod())) {
			Item it = catalogue.item(Integer.parseInt(q.getOrDefault("id", "0")));
			String what = q.getOrDefault("what", "");
			if (user == null || it == null) {
				b.append("<p>Sign in first.</p>");
			} else if ("buy".equals(what)) {
				b.append("<p>Payment is not available: ").append(Soap.esc(it.title)).append(" stays unpaid.</p>");
			} else {
				try {
					synchronized (store) {
						getFree(store.accountsOf(user).get(0).nickname, it.id, "sample".equals(what));
					}
					b.append("<p>").append(Soap.esc(it.title)).append(" is in your library.</p>");
				} catch (IllegalArgumentException e) {
					b.append("<p>Not available: ").append(Soap.esc(e.getMessage())).append("</p>");
				}
			}
		} else if (path.startsWith("/shop/book/") && p.length > 3) {
			Item it = catalogue.item(Integer.parseInt(p[3]));
			if (it == null) {
				send(ex, 404, "text/plain", "no such title".getBytes(StandardCharsets.UTF_8));
				return;
			}
			b.append("<h1>").append(Soap.esc(it.title)).append("</h1><p>").append(Soap.esc(it.authors)).append("</p><p>")
					.append(Soap.esc(it.description)).append("</p><p>").append(it.isFree() ? "Free" : "Paid").append("</p>");
			if (user != null) {
				for (String what : new String[] {it.isFree() ? "free" : "buy", it.sample != null ? "sample" : null}) {
					if (what != null) {
						b.append("<form method='post' action='/shop/get'><input type='hidden' name='id' value='").append(it.id)
								.append("'><input type='hidden' name='what' value='").append(what).append("'><button>").append(what)
								.append("</button></form>");
					}
				}
			}
			if ("audio".equals(it.kind) && it.sample != null) {
				b.append("<a href='").append(tlsUrl).append("/shop/index_mobile/sample?save_sample=").append(it.id).append("'>Listen</a>");
			}
		} else {
			b.append("<h1>Shop ").append(Soap.esc(p.length > 2 ? p[2] : "")).append("</h1><ul>");
			for (Item it : catalogue.items().values()) {
				b.append("<li><a href='").append(tlsUrl).append("/shop/book/").append(it.id).append("'>").append(Soap.esc(it.title))
						.append("</a> (").append(it.kind).append(", ").append(it.isFree() ? "free" : "paid").append(")</li>");
			}
			b.append("</ul>");
		}
		String page = "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='signedin' content='" + (user != null ? 1 : 0)
				+ "'><title>Shop</title></head><body>" + b + "</body></html>";
		send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}

	/** Standalone: [port (default 8443)] [data folder (default target/shopstub-data)]. */
	public static void main(String[] args) throws Exception {
		ShopServer s = new ShopServer();
		String url = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, new File(args.length > 1 ? args[1] : "target/shopstub-data"));
		System.out.println("Shop stub: " + url + " (plain HTTP: " + s.plainUrl() + ")");
		System.out.println("Point the app at it: shared preference varServer/varServerName = " + url);
		System.out.println("JVM flags to trust it: -Djavax.net.ssl.trustStore=" + trustStore().getAbsolutePath()
				+ " -Djavax.net.ssl.trustStorePassword=" + Crypto.TRUST_PASS + " -Djavax.net.ssl.trustStoreType=PKCS12");
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		new CountDownLatch(1).await();
	}
}
