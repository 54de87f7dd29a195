/*
 * Stand-in for the shop server's 24 SOAP services (replacement for tests and runs): each answer is computed
 * from the Store, the Catalogue and the request. Licence rules: a serial number (shortSN) is always refused,
 * paid titles are unpaid for everybody unless test code recorded a purchase, free titles and samples work.
 */
package shopstub;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import shopstub.Catalogue.Chapter;
import shopstub.Catalogue.Item;
import shopstub.Soap.Fault;
import shopstub.Soap.Out;
import shopstub.Soap.Req;
import shopstub.Store.Account;
import shopstub.Store.Device;
import shopstub.Store.Entitlement;
import shopstub.Store.Share;
import shopstub.Store.Token;

final class Services {
	static final long TOKEN_TTL = 10 * 60_000L, TICKET_TTL = 60 * 60_000L;
	/** Notification types (the app's push types) with names per langId 1 (cs) and 2 (sk). */
	static final String[][] NOTIFICATIONS = {
		{"1", "Zprávy", "Správy", "General messages"},
		{"2", "Nové knihy", "Nové knihy", "New books in the library"},
		{"3", "Nová vydání časopisů", "Nové vydania časopisov", "New magazine issues"},
		{"4", "Nové audioknihy", "Nové audioknihy", "New audiobooks in the library"},
	};

	private final ShopServer server;
	private final Store s;
	private final Catalogue cat;

	Services(ShopServer server) {
		this.server = server;
		this.s = server.store;
		this.cat = server.catalogue;
	}

	/** Library dates: whole seconds, ".000" (the magazine screens parse that literally), zone +0000. */
	static String date(long t) {
		return exact(t - t % 1000);
	}

	static String exact(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	/** Reads the dates the app echoes: any fraction, zone Z, ±hh:mm or ±hhmm. */
	static long parseDate(String text) {
		try {
			String t = text.trim().replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
			return OffsetDateTime.parse(t).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Answers one request; the caller holds the store's lock. */
	String answer(Req r) throws Fault, Exception {
		String name = r.name();
		Out o = new Out();
		switch (name) {
			case "ListEshopsRequest": listEshops(r, o); break;
			case "RegisterUserRequest": registerUser(r, o); break;
			case "ActivateReaderRequest": activateReader(r, o); break;
			case "AuthorizeReaderRequest": authorizeReader(r, o); break;
			case "DeactivateReaderRequest": deactivateReader(r, o); break;
			case "UpdateApplicationRequest": device(r).appId = r.num("applicationId"); o.leaf("status", 0); break;
			case "UpdateListRequest": updateList(r, o); break;
			case "FreeListRequest": freeList(r, o); break;
			case "DownloadEbookRequest": downloadEbook(r, o); break;
			case "FreeDownloadRequest": freeDownload(r, o); break;
			case "LoginEshopRequest": loginEshop(r, o); break;
			case "CompareIdentityRequest": compareIdentity(r, o); break;
			case "GetAuthTokenRequest": getAuthToken(r, o); break;
			case "MergeUsersRequest": mergeUsers(r, o); break;
			case "SplitUsersRequest": splitUsers(r, o); break;
			case "ListSharingRequest": listSharing(r, o); break;
			case "SharingOptionsRequest": sharingOptions(r, o); break;
			case "GetUserSharesRequest": getUserShares(r, o); break;
			case "SetUserSharesRequest": setUserShares(r, o); break;
			case "StoreReadingProgressRequest": storeReadingProgress(r, o); break;
			case "ReaderListNotificationRequest": listNotification(r, o); break;
			case "ReaderSetNotificationRequest": setNotification(r, o); break;
			case "ReaderSignInNotificationRequest": device(r).pnsId = r.need("pnsId"); o.leaf("status", 0); break;
			case "ReaderSignOutNotificationRequest": device(r).pnsId = ""; o.leaf("status", 0); break;
			default: throw new Fault("ERR_MISSING_PARAM", "unknown request " + name);
		}
		return o.envelope(name.replaceFirst("Request$", "Response"));
	}

	// ---- identity ----
	private static String password(Req r) throws Fault {
		return URLDecoder.decode(r.need("password"), StandardCharsets.UTF_8);
	}

	/** The active device of the request's user (after merges), else ERR_REFUSED. */
	private Device device(Req r) throws Fault {
		int user = s.resolve(r.num("userId"));
		Device d = s.devices.get(r.num("deviceId"));
		if (d == null || d.userId != user || !"ACTIVE".equals(d.state) || !Boolean.TRUE.equals(s.userActive.get(user))) {
			throw new Fault("ERR_REFUSED", "device not active for this user");
		}
		return d;
	}

	private Account login(int eshopId, String nickname, String password) throws Fault {
		Account a = s.findAccount(eshopId, nickname);
		if (a == null || !a.password.equals(password)) {
			throw new Fault("ERR_WRONG_CREDENTIAL", "wrong nickname or password");
		}
		return a;
	}

	private Token redeem(Req r, int appId) throws Fault {
		Token t = s.tokens.get(r.need("token"));
		if (t == null || t.used || t.expires < System.currentTimeMillis() || t.deviceId != r.num("remoteDeviceId")
				|| (appId != 0 && t.remoteAppId != appId)) {
			throw new Fault("ERR_INVALID_TOKEN", "invalid token");
		}
		return t;
	}

	// ---- shops, users, devices ----
	private void listEshops(Req r, Out o) throws Fault {
		r.num("appId");
		if (r.text("shortSN") != null) {
			throw new Fault("ERR_REFUSED", "serial numbers are not accepted");
		}
		o.leaf("status", 0).open("eshopList");
		for (Store.Eshop e : s.eshops.values()) {
			o.open("eshop").leaf("eshopId", e.id).leaf("regionCode", e.region).leaf("eshopName", e.name)
					.leaf("eshopURL", server.tlsUrl + "/shop/" + e.region.toLowerCase()).leaf("nicknameFormat", e.nicknameFormat)
					.leaf("icon", server.tlsUrl + "/static/eshop/" + e.id + ".png").leaf("allovedRegistration", e.registration)
					.close("eshop");
		}
		o.close("eshopList");
	}

	private void registerUser(Req r, Out o) throws Fault {
		r.num("appId");
		register(r.num("eshopId"), r.need("nickname"), password(r));
		o.leaf("status", 0);
	}

	/** Registers a new user with one account in the shop (RegisterUser and the shop's web form). */
	int register(int eshopId, String nickname, String password) throws Fault {
		Store.Eshop e = s.eshops.get(eshopId);
		if (e == null || e.registration.startsWith("web")) {
			throw new Fault("ERR_REFUSED", "registration not offered here");
		}
		if (e.nicknameFormat.contains("@") && !nickname.contains("@")) {
			throw new Fault("ERR_MISSING_PARAM", "nickname must be an e-mail");
		}
		if (s.findAccount(e.id, nickname) != null) {
			throw new Fault("ERR_CONFLICT_OPERATION", "account exists");
		}
		return s.newAccount(e.id, nickname, password, s.newUser()).userId;
	}

	private void activateReader(Req r, Out o) throws Exception {
		int appId = r.num("applicationId");
		String info = r.need("deviceInfo");
		if (r.text("shortSN") != null) {
			throw new Fault("ERR_REFUSED", "serial numbers are not accepted");
		}
		int user;
		String nickname, suffix;
		Token t = null;
		if (r.text("token") != null) {
			t = redeem(r, appId);
			user = s.resolve(t.userId);
			nickname = s.accountsOf(user).get(0).nickname;
			suffix = "SALT_PLACEHOLDER";
		} else {
			nickname = r.need("nickname");
			user = login(r.num("eshopId", 0), nickname, password(r)).userId;
			suffix = "wookyReaderv1.0";
		}
		if (!Boolean.TRUE.equals(s.userActive.get(user))) {
			throw new Fault("ERR_REFUSED", "user refused");
		}
		if (s.activeDevices(user) >= s.maxDevices) {
			throw new Fault("ERR_MAX_DEVICES", "too many devices");
		}
		if (t != null) {
			t.used = true;
		}
		Device d = new Device();
		d.id = s.nextDevice++;
		d.userId = user;
		d.appId = appId;
		d.info = info;
		KeyPair kp = Crypto.rsaKeyPair();
		KeyStore.PrivateKeyEntry ca = server.serverKey();
		X509Certificate caCert = (X509Certificate) ca.getCertificate();
		X509Certificate cert = Crypto.certificate("device-" + d.id, kp.getPublic(), "127.0.0.1", ca.getPrivateKey(), false, false);
		d.publicKey = kp.getPublic();
		String pass = Crypto.sha1Hex(appId + "+" + info + "+" + nickname + "+" + user + "+" + d.id + "+" + suffix);
		byte[] p12 = Crypto.pkcs12(kp.getPrivate(), new X509Certificate[] {cert, caCert}, pass);
		s.devices.put(d.id, d);
		o.leaf("status", 0).leaf("userId", user).leaf("deviceId", d.id).leaf("nickname", nickname)
				.leaf("cert", Crypto.pem("CERTIFICATE", cert.getEncoded()) + Crypto.pem("RSA PRIVATE KEY", kp.getPrivate().getEncoded()))
				.leaf("p12", Base64.getEncoder().encodeToString(p12));
	}

	private void authorizeReader(Req r, Out o) throws Fault {
		Device d = s.devices.get(r.num("deviceId"));
		String nickname = r.need("nickname");
		String password = password(r);
		if (d == null || "DEACTIVATED".equals(d.state)) {
			o.leaf("status", "deactivated");
			return;
		}
		for (Account a : s.accountsOf(d.userId)) {
			if (a.nickname.equals(nickname) && a.password.equals(password)) {
				d.state = "ACTIVE";
				o.leaf("status", "active");
				return;
			}
		}
		throw new Fault("ERR_WRONG_CREDENTIAL", "wrong nickname or password");
	}

	private void deactivateReader(Req r, Out o) throws Fault {
		Device d = s.devices.get(r.num("deviceId"));
		if (d == null || "DEACTIVATED".equals(d.state)) {
			throw new Fault("ERR_REFUSED", "device not active");
		}
		if (r.text("userId") != null) {
			if (s.resolve(r.num("userId")) != d.userId) {
				throw new Fault("ERR_REFUSED", "not this user's device");
			}
		} else {
			String nickname = r.need("nickname");
			String password = password(r);
			if (s.accountsOf(d.userId).stream().noneMatch(a -> a.nickname.equals(nickname) && a.password.equals(password))) {
				throw new Fault("ERR_WRONG_CREDENTIAL", "wrong nickname or password");
			}
		}
		d.state = "DEACTIVATED";
		d.pnsId = "";
		o.leaf("status", 0);
	}

	// ---- catalogue and library ----
	private String cover(Item it) {
		return server.tlsUrl + "/cover/" + it.id + "/{0}";
	}

	private static String[] names(String list) {
		return list == null || list.isBlank() ? new String[0] : list.split("\\s*;\\s*");
	}

	private static String sortName(String full) {
		int i = full.lastIndexOf(' ');
		return i < 0 ? full : full.substring(i + 1) + " " + full.substring(0, i);
	}

	private static void person(Out o, String tag, String full) {
		int i = full.lastIndexOf(' ');
		o.open(tag).leaf("firstname", i < 0 ? "" : full.substring(0, i)).leaf("surname", full.substring(i + 1)).close(tag);
	}

	private static String sortString(String list) {
		StringBuilder sb = new StringBuilder();
		for (String n : names(list)) {
			sb.append(sb.length() == 0 ? "" : ", ").append(sortName(n));
		}
		return sb.toString();
	}

	private long fileSize(String name) {
		File f = cat.file(name);
		return f == null ? 0 : f.length();
	}

	private void updateList(Req r, Out o) throws Fault, IOException {
		Device d = device(r);
		long since = parseDate(r.need("LastUpdateDate"));
		long now = System.currentTimeMillis();
		Map<Item, String[]> ebooks = new java.util.LinkedHashMap<>(), epress = new java.util.LinkedHashMap<>(),
				audio = new java.util.LinkedHashMap<>();
		for (Entitlement e : s.library(d.userId).values()) {
			Item it = cat.item(e.contentId);
			// a title whose entitlement or content (e.g. a new addon package) changed since the last sync
			if (it != null && Math.max(e.updated, it.changed) >= since) {
				add(ebooks, epress, audio, it, new String[] {"active", e.sample ? "yes" : "no", date(e.orderFrom)});
			}
		}
		for (Store.Removal rm : s.removals) {
			Item it = cat.item(rm.contentId);
			if (rm.userId == d.userId && rm.time >= since && it != null) {
				add(ebooks, epress, audio, it, new String[] {"deleted", "no", date(rm.time)});
			}
		}
		o.leaf("status", 0).leaf("lastUpdateDate", exact(now)).open("eBooks");
		for (Map.Entry<Item, String[]> en : ebooks.entrySet()) {
			Item it = en.getKey();
			String[] st = en.getValue();
			o.open("eBook").leaf("id", it.id).leaf("bookName", it.title).leaf("language", it.lang);
			for (String a : names(it.authors)) {
				person(o, "author", a);
			}
			o.leaf("authorSortString", sortString(it.authors)).open("description").leaf("lang", it.lang)
					.leaf("desc", it.description).close("description").leaf("orderFrom", st[2]).leaf("orderTo", "2099-12-31T23:59:59.000+0000")
					.leaf("generalURL", cover(it)).leaf("previewURLhq", server.tlsUrl + "/cover/" + it.id + "/hq")
					.leaf("detailURL", server.tlsUrl + "/shop/book/" + it.id).leaf("isSample", st[1]).leaf("status", st[0])
					.leaf("fileFormat", 2).close("eBook");
		}
		o.close("eBooks");
		groups(o, epress.keySet(), true);
		o.open("ePressList");
		for (Map.Entry<Item, String[]> en : epress.entrySet()) {
			Item it = en.getKey();
			String[] st = en.getValue();
			o.open("ePress").leaf("id", it.id).leaf("ePressGroupId", it.group).leaf("name", it.title).leaf("editionNo", it.edition)
					.leaf("pageCount", it.pages).leaf("created", date(it.created)).leaf("validFrom", date(it.created))
					.leaf("validTo", "2099-12-31T23:59:59.000+0000").leaf("generalURL", cover(it))
					.leaf("detailURL", server.tlsUrl + "/shop/book/" + it.id).leaf("isSample", st[1]).leaf("status", st[0])
					.leaf("version", it.addon != null ? 1 : 0).leaf("filesize", fileSize(it.file)).leaf("fileFormat", 6).close("ePress");
		}
		o.close("ePressList").open("eAudiobooksList");
		for (Map.Entry<Item, String[]> en : audio.entrySet()) {
			Item it = en.getKey();
			String[] st = en.getValue();
			o.open("eAudiobook").leaf("id", it.id).leaf("audiobookName", it.title).leaf("language", it.lang);
			for (String a : names(it.authors)) {
				person(o, "author", a);
			}
			for (String a : names(it.speakers)) {
				person(o, "speaker", a);
			}
			o.leaf("speakerSortString", sortString(it.speakers)).leaf("authorSortString", sortString(it.authors))
					.open("description").leaf("lang", it.lang).leaf("desc", it.description).leaf("longDesc", it.description)
					.close("description").leaf("orderFrom", st[2]).leaf("orderTo", "2099-12-31T23:59:59.000+0000")
					.leaf("previewURL", server.tlsUrl + "/cover/" + it.id + "/200").leaf("generalURL", cover(it))
					.leaf("detailURL", server.tlsUrl + "/shop/book/" + it.id).leaf("isSample", st[1]).leaf("status", st[0])
					.leaf("fileFormat", 11).leaf("bitrate", it.bitrate).leaf("duration", duration(it)).leaf("publisher", it.publisher);
			chapters(o, it, "fileSize");
			o.close("eAudiobook");
		}
		o.close("eAudiobooksList");
	}

	private static void add(Map<Item, String[]> ebooks, Map<Item, String[]> epress, Map<Item, String[]> audio, Item it, String[] st) {
		("epress".equals(it.kind) ? epress : "audio".equals(it.kind) ? audio : ebooks).put(it, st);
	}

	private static int duration(Item it) {
		return it.chapters.stream().mapToInt(c -> c.seconds).sum();
	}

	private void chapters(Out o, Item it, String sizeTag) {
		for (int i = 0; i < it.chapters.size(); i++) {
			Chapter c = it.chapters.get(i);
			o.open("chapter").leaf("id", i + 1).leaf("idFile", c.fileId).leaf("name", c.name).leaf("order", i + 1).leaf("visible", 1)
					.leaf("duration", c.seconds).leaf(sizeTag, fileSize(c.file)).close("chapter");
		}
	}

	private void groups(Out o, Iterable<Item> issues, boolean full) {
		Map<Integer, Item> g = new TreeMap<>();
		for (Item it : issues) {
			g.putIfAbsent(it.group, it);
		}
		o.open("ePressGroupList");
		for (Item it : g.values()) {
			o.open("ePressGroup").leaf("groupId", it.group).leaf("groupName", it.groupName).leaf("language", it.lang);
			if (full) {
				o.leaf("orderFrom", date(it.created)).leaf("orderTo", "2099-12-31T23:59:59.000+0000")
						.leaf("nextEdition", date(it.created + 7 * 86_400_000L)).leaf("releases", 52);
			}
			o.open("periodicity").leaf("text", it.periodicity).close("periodicity").close("ePressGroup");
		}
		o.close("ePressGroupList");
	}

	private void freeList(Req r, Out o) throws Fault, IOException {
		r.num("appId");
		s.installs.put(r.need("udid"), r.need("appId"));
		List<Item> ebooks = new ArrayList<>(), epress = new ArrayList<>(), audio = new ArrayList<>();
		for (Item it : cat.items().values()) {
			if (it.isFree() || it.sample != null) {
				("epress".equals(it.kind) ? epress : "audio".equals(it.kind) ? audio : ebooks).add(it);
			}
		}
		o.leaf("status", 0).open("eBooks");
		for (Item it : ebooks) {
			o.open("eBook").leaf("id", it.id).leaf("title", it.title).leaf("langcode", it.lang);
			for (String a : names(it.authors)) {
				o.leaf("authors", a);
			}
			o.leaf("authorsSortstring", sortString(it.authors)).open("description").leaf("lang", it.lang).leaf("desc", it.description)
					.close("description").leaf("previewURL", server.tlsUrl + "/cover/" + it.id + "/hq").leaf("generalURL", cover(it))
					.leaf("isSample", it.isFree() ? "no" : "yes").leaf("fileFormat", 2).close("eBook");
		}
		o.close("eBooks");
		groups(o, epress, false);
		o.open("ePressList");
		for (Item it : epress) {
			o.open("ePress").leaf("id", it.id).leaf("ePressGroupId", it.group).leaf("title", it.title).leaf("editionNo", it.edition)
					.leaf("pageCount", it.pages).leaf("created", date(it.created)).leaf("generalURL", cover(it))
					.leaf("detailURL", server.tlsUrl + "/shop/book/" + it.id).leaf("isSample", it.isFree() ? "no" : "yes")
					.leaf("filesize", fileSize(it.isFree() ? it.file : it.sample)).leaf("fileFormat", 6).close("ePress");
		}
		o.close("ePressList").open("eAudiobooksList");
		for (Item it : audio) {
			o.open("eAudiobook").leaf("id", it.id).leaf("title", it.title).leaf("langcode", it.lang);
			for (String a : names(it.authors)) {
				o.leaf("authors", a);
			}
			for (String a : names(it.speakers)) {
				o.leaf("speakers", a);
			}
			o.leaf("speakerSortString", sortString(it.speakers)).leaf("authorSortString", sortString(it.authors))
					.leaf("previewURL", server.tlsUrl + "/cover/" + it.id + "/200").leaf("generalURL", cover(it))
					.leaf("detailURL", server.tlsUrl + "/shop/book/" + it.id).leaf("isSample", it.isFree() ? "no" : "yes")
					.leaf("fileFormat", 11).leaf("duration", duration(it)).leaf("bitrate", it.bitrate).leaf("publisher", it.publisher)
					.open("description").leaf("lang", it.lang).leaf("desc", it.description).leaf("longDesc", it.description)
					.close("description");
			chapters(o, it, "filesize");
			o.close("eAudiobook");
		}
		o.close("eAudiobooksList");
	}

	// ---- downloads ----
	private void ticket(Out o, File file, boolean preview) throws IOException {
		String id = Crypto.randomToken(16);
		Store.Ticket t = new Store.Ticket();
		t.file = file.getAbsolutePath();
		t.size = file.length();
		t.expires = System.currentTimeMillis() + TICKET_TTL;
		s.tickets.put(id, t);
		// expired tickets go, with the encrypted copies made for them
		s.tickets.values().removeIf(x -> {
			if (x.expires >= System.currentTimeMillis()) {
				return false;
			}
			if (x.file.startsWith(server.downloads.getAbsolutePath())) {
				new File(x.file).delete();
			}
			return true;
		});
		o.leaf("status", 0).leaf("downloadURL", server.tlsUrl + "/dl/" + id + (preview ? "/preview" : "")).leaf("filesize", t.size)
				.leaf("delay", 0);
	}

	private File encrypted(byte[] data) throws IOException {
		File f = new File(server.downloads, Crypto.randomToken(12));
		Files.write(f.toPath(), data);
		return f;
	}

	private void downloadEbook(Req r, Out o) throws Exception {
		Device d = device(r);
		int id = r.num("ebookId");
		String type = r.need("contentType");
		Item it;
		Chapter chapter = null;
		if ("audio".equals(type)) {
			Object[] c = cat.chapter(id);
			it = c == null ? null : (Item) c[0];
			chapter = c == null ? null : (Chapter) c[1];
		} else {
			it = cat.item(id);
		}
		Entitlement e = it == null ? null : s.library(d.userId).get(it.id);
		if (e == null) {
			throw new Fault("ERR_REFUSED", "not in the library (unpaid)");
		}
		String name = e.sample ? it.sample : it.file;
		switch (type) {
			case "ebook":
				if (!"ebook".equals(it.kind)) {
					throw new Fault("ERR_MISSING_PARAM", "not an e-book");
				}
				ticket(o, e.sample ? cat.file(name) : encrypted(Crypto.encryptBlock(Files.readAllBytes(cat.file(name).toPath()),
						d.publicKey)), e.sample);
				break;
			case "epress":
			case "addonPkg":
				if (!"epress".equals(it.kind) || ("addonPkg".equals(type) && (it.addon == null || e.sample))) {
					throw new Fault("ERR_MISSING_PARAM", "no such magazine package");
				}
				ticket(o, encrypted(Crypto.encryptZipEntries(cat.file("addonPkg".equals(type) ? it.addon : name), d.publicKey)),
						e.sample && "epress".equals(type));
				break;
			case "audio":
				ticket(o, cat.file(e.sample ? it.sample : chapter.file), e.sample);
				break;
			default:
				throw new Fault("ERR_MISSING_PARAM", "unknown contentType " + type);
		}
	}

	private void freeDownload(Req r, Out o) throws Exception {
		r.num("appId");
		r.need("udid");
		int id = r.num("contentId");
		String type = r.need("contentType");
		Object[] c = "audio".equals(type) ? cat.chapter(id) : null;
		Item it = "audio".equals(type) ? (c == null ? null : (Item) c[0]) : cat.item(id);
		if (it == null || !(it.isFree() || it.sample != null) || !type.equals(it.kind)) {
			throw new Fault("ERR_REFUSED", "not free");
		}
		String name = !it.isFree() ? it.sample : "audio".equals(type) ? ((Chapter) c[1]).file : it.file;
		ticket(o, cat.file(name), !it.isFree());
	}

	// ---- shop web session and one-time tokens ----
	private void loginEshop(Req r, Out o) throws Fault {
		Device d = device(r);
		String sid = Crypto.randomToken(16);
		s.webSessions.put(sid, d.userId);
		o.leaf("status", "active").leaf("token", "sid=" + sid);
	}

	private void compareIdentity(Req r, Out o) throws Fault {
		Device d = device(r);
		String token = r.need("token").replaceFirst("^\\??sid=", "");
		Integer other = s.webSessions.get(token);
		if (other == null && s.tokens.containsKey(token)) {
			other = s.tokens.get(token).userId;
		}
		if (other == null) {
			throw new Fault("ERR_INVALID_TOKEN", "unknown token");
		}
		o.leaf("status", s.resolve(other) == d.userId ? "SUCCESS" : "DIFFERENT");
	}

	private void getAuthToken(Req r, Out o) throws Fault {
		Device d = device(r);
		Token t = new Token();
		t.token = Crypto.randomToken(20);
		t.userId = d.userId;
		t.deviceId = d.id;
		t.remoteAppId = r.num("remoteAppId");
		t.expires = System.currentTimeMillis() + TOKEN_TTL;
		s.tokens.put(t.token, t);
		o.leaf("status", 0).leaf("token", t.token);
	}

	// ---- account sharing ----
	private void mergeUsers(Req r, Out o) throws Fault {
		Device d = device(r);
		int other;
		if (r.text("token") != null) {
			Token t = redeem(r, 0);
			t.used = true;
			other = s.resolve(t.userId);
		} else {
			Account a = login(r.num("eshopId"), r.need("nickname"), password(r));
			if (!s.eshops.get(a.eshopId).sharing) {
				throw new Fault("ERR_REJECTED_OPERATION", "shop does not share accounts");
			}
			other = a.userId;
		}
		if (other == d.userId) {
			throw new Fault("ERR_UNREASONABLE_REQUEST", "already merged");
		}
		for (Account a : s.accountsOf(other)) {
			s.moveAccount(a, d.userId);
		}
		for (Device x : s.devices.values()) {
			if (x.userId == other) {
				x.userId = d.userId;
			}
		}
		s.aliases.put(other, d.userId);
		s.userActive.remove(other);
		o.leaf("status", 0);
	}

	private void splitUsers(Req r, Out o) throws Fault {
		Device d = device(r);
		List<Account> mine = s.accountsOf(d.userId);
		Account a = s.findAccount(r.num("eshopId"), r.need("nickname"));
		if (a == null || a.userId != d.userId) {
			throw new Fault("ERR_MISSING_PARAM", "no such account of this user");
		}
		if (mine.get(0) == a) {
			throw new Fault("ERR_UNREASONABLE_REQUEST", "the primary account stays");
		}
		s.moveAccount(a, s.newUser());
		o.leaf("status", 0);
	}

	private void listSharing(Req r, Out o) throws Fault {
		Device d = device(r);
		o.leaf("status", 0).open("sharingList");
		for (Account a : s.accountsOf(d.userId)) {
			Store.Eshop e = s.eshops.get(a.eshopId);
			o.open("eshop").leaf("eshopId", e.id).leaf("nickname", a.nickname).leaf("regionCode", e.region).leaf("eshopName", e.name)
					.leaf("eshopURL", server.tlsUrl + "/shop/" + e.region.toLowerCase()).close("eshop");
		}
		o.close("sharingList");
	}

	private void sharingOptions(Req r, Out o) throws Fault {
		device(r);
		o.leaf("status", 0).open("eshopList");
		for (Store.Eshop e : s.eshops.values()) {
			if (e.sharing) {
				o.leaf("eshopId", e.id);
			}
		}
		o.close("eshopList");
	}

	// ---- shares, progress, notifications ----
	private void getUserShares(Req r, Out o) throws Fault {
		Device d = device(r);
		int content = r.num("contentId");
		String type = r.need("contentType");
		o.leaf("status", 0).open("shareList");
		for (Share sh : s.shares.values()) {
			if (!sh.deleted && s.resolve(sh.userId) == d.userId && sh.contentId == content && type.equals(sh.contentType)) {
				o.open("share").leaf("shareId", sh.id).leaf("contentId", sh.contentId).leaf("shareType", sh.type)
						.leaf("userData", sh.userData).leaf("deviceId", sh.deviceId).leaf("updated", exact(sh.updated))
						.leaf("contentType", sh.contentType).close("share");
			}
		}
		o.close("shareList");
	}

	private void setUserShares(Req r, Out o) throws Fault {
		Device d = device(r);
		o.leaf("status", 0).open("shareList");
		for (Req q : r.list("shareList", "share")) {
			String op = q.need("operation");
			int id = q.num("shareId", 0);
			Share sh = s.shares.get(id);
			boolean mine = sh != null && s.resolve(sh.userId) == d.userId;
			int status = 0;
			if ("unset".equals(op)) {
				if (mine) {
					sh.deleted = true;
					sh.updated = System.currentTimeMillis();
				} else {
					status = 1;
				}
			} else if ("set".equals(op)) {
				if (!mine) {
					sh = new Share();
					sh.id = id = s.nextShare++;
					sh.userId = d.userId;
					sh.contentId = q.num("contentId");
					sh.contentType = q.need("contentType");
					sh.type = q.num("shareType", 1);
					s.shares.put(id, sh);
				}
				if (sh.type == 1) {
					// one live last position per title
					for (Share old : s.shares.values()) {
						if (old != sh && old.type == 1 && !old.deleted && s.resolve(old.userId) == d.userId
								&& old.contentId == sh.contentId && old.contentType.equals(sh.contentType)) {
							old.deleted = true;
						}
					}
				}
				sh.userData = q.text("userData");
				sh.deviceId = d.id;
				sh.deleted = false;
				sh.updated = System.currentTimeMillis();
			} else {
				status = 1;
			}
			o.open("share").leaf("operation", op).leaf("shareId", id).leaf("status", status).close("share");
		}
		o.close("shareList");
	}

	private void storeReadingProgress(Req r, Out o) throws Fault {
		int user = s.resolve(r.num("userId"));
		if (!Boolean.TRUE.equals(s.userActive.get(user))) {
			throw new Fault("ERR_REFUSED", "unknown user");
		}
		List<double[]> list = s.progress.computeIfAbsent(user + ":" + r.num("contentId"), k -> new ArrayList<>());
		try {
			for (Req q : r.list("intervalList", "interval")) {
				list.add(new double[] {Double.parseDouble(q.need("readFrom")), Double.parseDouble(q.need("readTo"))});
			}
		} catch (NumberFormatException e) {
			throw new Fault("ERR_MISSING_PARAM", "interval not a number");
		}
		// keep the union of the read intervals
		list.sort((a, b) -> Double.compare(a[0], b[0]));
		for (int i = 1; i < list.size(); ) {
			if (list.get(i)[0] <= list.get(i - 1)[1]) {
				list.get(i - 1)[1] = Math.max(list.get(i - 1)[1], list.get(i)[1]);
				list.remove(i);
			} else {
				i++;
			}
		}
		o.leaf("status", 0);
	}

	private void listNotification(Req r, Out o) throws Fault {
		Device d = device(r);
		int lang = r.num("langId", 1) == 2 ? 2 : 1;
		o.leaf("status", 0).open("notificationList");
		for (String[] n : NOTIFICATIONS) {
			o.open("notification").leaf("type", n[0]).leaf("name", n[lang]).leaf("description", n[3])
					.leaf("status", d.subscriptions.getOrDefault(Integer.valueOf(n[0]), true) ? 1 : 0).close("notification");
		}
		o.close("notificationList");
	}

	private void setNotification(Req r, Out o) throws Fault {
		Device d = device(r);
		d.pnsId = r.text("pnsId") == null ? d.pnsId : r.text("pnsId");
		for (Req q : r.list("notificationList", "notification")) {
			d.subscriptions.put(q.num("notificationType"), "set".equals(q.need("operation")));
		}
		o.leaf("status", 0);
	}
}
