/*
 * Stand-in for the shop server's catalogue (replacement for tests and runs): the titles on offer, read
 * from <dataDir>/catalogue/index.properties, whose file names point at real small files beside it
 * (EPUB zips, magazine zips in the app's format, MP3 chapters, covers).
 *
 * Index lines, per title id:  <id>.kind=ebook|epress|audio  <id>.title=  <id>.price=free|paid
 *   <id>.lang=  <id>.authors=First Last;First Last  <id>.description=  <id>.file=  <id>.sample=
 *   <id>.cover=  <id>.addon=  <id>.group=  <id>.groupName=  <id>.edition=  <id>.pages=  <id>.periodicity=
 *   <id>.speakers=  <id>.publisher=  <id>.bitrate=  <id>.chapter.<n>=<fileId>;<name>;<seconds>;<file>
 *   <id>.created=<epoch ms> (else the index file's time)  <id>.changed=<epoch ms> (last add, else created).
 *   A paid title with a sample is offered as a sample.
 */
package shopstub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class Catalogue {

	/** One title of the catalogue. File fields are names in the catalogue folder (or paths to copy in). */
	public static final class Item {
		public int id;
		public String kind = "ebook", title, lang = "sk", authors = "", description = "", price = "free";
		public String file, sample, cover, addon;
		public int group, edition = 1, pages = 1;
		public String groupName, periodicity = "weekly", speakers = "", publisher = "", bitrate = "128";
		public final List<Chapter> chapters = new ArrayList<>();
		long created, changed;

		public boolean isFree() {
			return "free".equals(price);
		}
	}

	public static final class Chapter {
		public int fileId;
		public String name, file;
		public int seconds;

		public Chapter(int fileId, String name, int seconds, String file) {
			this.fileId = fileId;
			this.name = name;
			this.seconds = seconds;
			this.file = file;
		}
	}

	final File dir;
	private final File index;
	private long loaded = -1;
	private Map<Integer, Item> items = new TreeMap<>();

	Catalogue(File dir) {
		this.dir = dir;
		this.index = new File(dir, "index.properties");
		dir.mkdirs();
	}

	/** The titles, read again whenever the index file changed. */
	synchronized Map<Integer, Item> items() throws IOException {
		if (index.exists() && index.lastModified() != loaded) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(index)) {
				p.load(in);
			}
			Map<Integer, Item> m = new TreeMap<>();
			for (String key : p.stringPropertyNames()) {
				if (key.endsWith(".kind")) {
					Item it = read(p, key.substring(0, key.length() - 5), index.lastModified());
					m.put(it.id, it);
				}
			}
			items = m;
			loaded = index.lastModified();
		}
		return items;
	}

	synchronized Item item(int id) throws IOException {
		return items().get(id);
	}

	/** The audiobook and chapter a chapter file id belongs to. */
	synchronized Object[] chapter(int fileId) throws IOException {
		for (Item it : items().values()) {
			for (Chapter c : it.chapters) {
				if (c.fileId == fileId) {
					return new Object[] {it, c};
				}
			}
		}
		return null;
	}

	File file(String name) {
		return name == null ? null : new File(dir, name);
	}

	/** Adds or replaces a title: copies files given by outside paths into the folder and rewrites the index. */
	public synchronized void add(Item it) throws IOException {
		it.file = copyIn(it.file);
		it.sample = copyIn(it.sample);
		it.cover = copyIn(it.cover);
		it.addon = copyIn(it.addon);
		for (Chapter c : it.chapters) {
			c.file = copyIn(c.file);
		}
		it.changed = System.currentTimeMillis();
		if (it.created == 0) {
			it.created = it.changed;
		}
		Properties p = new Properties();
		if (index.exists()) {
			try (InputStream in = new FileInputStream(index)) {
				p.load(in);
			}
		}
		String k = it.id + ".";
		p.keySet().removeIf(key -> ((String) key).startsWith(k));
		put(p, k + "kind", it.kind);
		put(p, k + "title", it.title);
		put(p, k + "price", it.price);
		put(p, k + "lang", it.lang);
		put(p, k + "authors", it.authors);
		put(p, k + "description", it.description);
		put(p, k + "file", it.file);
		put(p, k + "sample", it.sample);
		put(p, k + "cover", it.cover);
		put(p, k + "addon", it.addon);
		put(p, k + "created", Long.toString(it.created));
		put(p, k + "changed", Long.toString(it.changed));
		if ("epress".equals(it.kind)) {
			put(p, k + "group", Integer.toString(it.group));
			put(p, k + "groupName", it.groupName);
			put(p, k + "periodicity", it.periodicity);
			put(p, k + "edition", Integer.toString(it.edition));
			put(p, k + "pages", Integer.toString(it.pages));
		}
		if ("audio".equals(it.kind)) {
			put(p, k + "speakers", it.speakers);
			put(p, k + "publisher", it.publisher);
			put(p, k + "bitrate", it.bitrate);
			for (int i = 0; i < it.chapters.size(); i++) {
				Chapter c = it.chapters.get(i);
				put(p, k + "chapter." + i, c.fileId + ";" + c.name + ";" + c.seconds + ";" + c.file);
			}
		}
		try (OutputStream out = new FileOutputStream(index)) {
			p.store(out, "shop stub catalogue");
		}
		loaded = -1;
	}

	private String copyIn(String path) throws IOException {
		if (path == null) {
			return null;
		}
		File f = new File(path);
		if (!f.isAbsolute()) {
			return path;
		}
		Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f.getName();
	}

	private static void put(Properties p, String key, String value) {
		if (value != null) {
			p.setProperty(key, value);
		}
	}

	private static Item read(Properties p, String id, long indexTime) {
		Item it = new Item();
		it.id = Integer.parseInt(id);
		String k = id + ".";
		it.kind = p.getProperty(k + "kind");
		it.title = p.getProperty(k + "title", "Title " + id);
		it.price = p.getProperty(k + "price", "paid");
		it.lang = p.getProperty(k + "lang", "sk");
		it.authors = p.getProperty(k + "authors", "");
		it.description = p.getProperty(k + "description", "");
		it.file = p.getProperty(k + "file");
		it.sample = p.getProperty(k + "sample");
		it.cover = p.getProperty(k + "cover");
		it.addon = p.getProperty(k + "addon");
		it.created = Long.parseLong(p.getProperty(k + "created", Long.toString(indexTime)));
		it.changed = Long.parseLong(p.getProperty(k + "changed", Long.toString(it.created)));
		it.group = Integer.parseInt(p.getProperty(k + "group", "0"));
		it.groupName = p.getProperty(k + "groupName", "Group " + it.group);
		it.periodicity = p.getProperty(k + "periodicity", "weekly");
		it.edition = Integer.parseInt(p.getProperty(k + "edition", "1"));
		it.pages = Integer.parseInt(p.getProperty(k + "pages", "1"));
		it.speakers = p.getProperty(k + "speakers", "");
		it.publisher = p.getProperty(k + "publisher", "");
		it.bitrate = p.getProperty(k + "bitrate", "128");
		for (int i = 0; p.getProperty(k + "chapter." + i) != null; i++) {
			String[] c = p.getProperty(k + "chapter." + i).split(";", 4);
			it.chapters.add(new Chapter(Integer.parseInt(c[0]), c[1], Integer.parseInt(c[2]), c[3]));
		}
		return it;
	}
}
