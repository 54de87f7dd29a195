/*
 * Stand-in for the shop server's database (replacement for tests and runs): shops, users, accounts,
 * devices, tokens, libraries, shares, notification settings and reading progress, kept in memory and
 * saved to <dataDir>/state.bin after every change.
 */
package shopstub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Store implements Serializable {
	private static final long serialVersionUID = 1L;

	static final class Eshop implements Serializable {
		int id;
		String region, name, nicknameFormat, registration = "app";
		boolean sharing = true;
	}

	static final class Account implements Serializable {
		int id, eshopId, userId;
		String nickname, password;
	}

	static final class Device implements Serializable {
		int id, userId, appId;
		String info, state = "ACTIVE", pnsId = "";
		PublicKey publicKey;
		Map<Integer, Boolean> subscriptions = new TreeMap<>();
	}

	static final class Token implements Serializable {
		String token;
		int userId, deviceId, remoteAppId;
		long expires;
		boolean used;
	}

	/** A library entry of an account: a free title, a sample or a recorded purchase. */
	static final class Entitlement implements Serializable {
		int accountId, contentId;
		boolean sample;
		long orderFrom, updated;
	}

	/** A title that left a user's library, reported as deleted by UpdateList. */
	static final class Removal implements Serializable {
		int userId, contentId;
		long time;
	}

	static final class Share implements Serializable {
		int id, userId, deviceId, contentId, type;
		String contentType, userData;
		long updated;
		boolean deleted;
	}

	static final class Ticket implements Serializable {
		String file;
		long size, expires;
	}

	final Map<Integer, Eshop> eshops = new LinkedHashMap<>();
	final Map<Integer, Account> accounts = new LinkedHashMap<>();
	final Map<Integer, Boolean> userActive = new TreeMap<>();
	final Map<Integer, Integer> aliases = new HashMap<>();
	final Map<Integer, Device> devices = new LinkedHashMap<>();
	final Map<String, Token> tokens = new HashMap<>();
	final Map<String, Integer> webSessions = new HashMap<>();
	final List<Entitlement> entitlements = new ArrayList<>();
	final List<Removal> removals = new ArrayList<>();
	final Map<Integer, Share> shares = new LinkedHashMap<>();
	final Map<String, Ticket> tickets = new HashMap<>();
	/** userId:contentId → merged read intervals [from, to]. */
	final Map<String, List<double[]>> progress = new TreeMap<>();
	final Map<String, String> installs = new HashMap<>();
	int nextUser = 1, nextAccount = 1, nextDevice = 1, nextShare = 1;
	int maxDevices = 3;

	static Store load(File file) throws IOException {
		if (!file.exists()) {
			Store s = new Store();
			// nicknameFormat is the pattern the registration screen matches nicknames with; an "@" in it asks for an e-mail
			s.addEshop(1, "SK", "Stub Shop SK", "[^@ ]+@[^@ ]+");
			s.addEshop(2, "CZ", "Stub Shop CZ", "[^@ ]+@[^@ ]+");
			return s;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (Store) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	void save(File file) throws IOException {
		File tmp = new File(file.getPath() + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
			out.writeObject(this);
		}
		if (!tmp.renameTo(file)) {
			throw new IOException("cannot write " + file);
		}
	}

	Eshop addEshop(int id, String region, String name, String nicknameFormat) {
		Eshop e = new Eshop();
		e.id = id;
		e.region = region;
		e.name = name;
		e.nicknameFormat = nicknameFormat;
		eshops.put(id, e);
		return e;
	}

	/** The surviving user id after merges. */
	int resolve(int userId) {
		Integer to;
		while ((to = aliases.get(userId)) != null) {
			userId = to;
		}
		return userId;
	}

	Account newAccount(int eshopId, String nickname, String password, int userId) {
		Account a = new Account();
		a.id = nextAccount++;
		a.eshopId = eshopId;
		a.nickname = nickname;
		a.password = password;
		a.userId = userId;
		accounts.put(a.id, a);
		return a;
	}

	int newUser() {
		int id = nextUser++;
		userActive.put(id, true);
		return id;
	}

	Account findAccount(int eshopId, String nickname) {
		for (Account a : accounts.values()) {
			if ((eshopId == 0 || a.eshopId == eshopId) && a.nickname.equals(nickname)) {
				return a;
			}
		}
		return null;
	}

	List<Account> accountsOf(int userId) {
		List<Account> list = new ArrayList<>();
		for (Account a : accounts.values()) {
			if (a.userId == userId) {
				list.add(a);
			}
		}
		return list;
	}

	int activeDevices(int userId) {
		int n = 0;
		for (Device d : devices.values()) {
			if (d.userId == userId && "ACTIVE".equals(d.state)) {
				n++;
			}
		}
		return n;
	}

	/** The user's library: the newest entitlement per title over all the user's accounts. */
	Map<Integer, Entitlement> library(int userId) {
		Map<Integer, Entitlement> lib = new TreeMap<>();
		for (Entitlement e : entitlements) {
			Account a = accounts.get(e.accountId);
			if (a != null && a.userId == userId) {
				Entitlement old = lib.get(e.contentId);
				// a full copy wins over a sample
				if (old == null || (old.sample && !e.sample) || (old.sample == e.sample && e.updated > old.updated)) {
					lib.put(e.contentId, e);
				}
			}
		}
		return lib;
	}

	Entitlement entitle(Account account, int contentId, boolean sample) {
		for (Entitlement e : entitlements) {
			if (e.accountId == account.id && e.contentId == contentId && e.sample == sample) {
				return e;
			}
		}
		Entitlement e = new Entitlement();
		e.accountId = account.id;
		e.contentId = contentId;
		e.sample = sample;
		e.orderFrom = e.updated = System.currentTimeMillis();
		entitlements.add(e);
		removals.removeIf(r -> r.userId == account.userId && r.contentId == contentId);
		return e;
	}

	/** Moves an account to another user; titles that leave the old user's library become removals. */
	void moveAccount(Account a, int toUser) {
		int from = a.userId;
		Map<Integer, Entitlement> before = library(from);
		a.userId = toUser;
		long now = System.currentTimeMillis();
		for (Entitlement e : entitlements) {
			if (e.accountId == a.id) {
				e.updated = now;
			}
		}
		Map<Integer, Entitlement> after = library(from);
		for (Integer id : before.keySet()) {
			if (!after.containsKey(id)) {
				Removal r = new Removal();
				r.userId = from;
				r.contentId = id;
				r.time = now;
				removals.add(r);
			}
		}
	}
}
