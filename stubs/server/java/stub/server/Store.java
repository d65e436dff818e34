// Stand-in for the book service's database (stub book server): the books read from stubs/server/data/books,
// the accounts with their shelves (kept in <stateDir>/accounts.txt), sessions and tokens (in memory), and the
// chapter-error reports and feedback (appended to <stateDir>/reports.txt and suggest.txt).
package stub.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads each .txt file under dataDir/books into a Book. The key=value lines before the first "## "
 * heading fill the book's fields, and each heading starts a Chapter. A chapter's id is the book id
 * plus a two-digit index, and its non-blank lines are joined by CRLF. Accounts come from
 * stateDir/accounts.txt when that file exists, else from dataDir/accounts.txt with the passwords
 * MD5-hashed, and every change rewrites the whole file. Tokens and sessions live only in memory,
 * so a restart ends every login. An account's uid is its list index plus one, which user() relies
 * on to look the account up.
 */
final class Store {
    static final String INFO_PAGE = "http://apptest1.reader.example/info.php?aid=";
    static final String COVER_BASE = "http://static.reader.example/cover/";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** Lifetime of a login, in seconds; the reply's exptime is the Unix time it ends. */
    static final long LOGIN_SECONDS = 7 * 24 * 3600;

    static final class Chapter {
        final String id, title, text;

        Chapter(String id, String title, String text) {
            this.id = id;
            this.title = title;
            this.text = text;
        }
    }

    static final class Book {
        String id, name = "", author = "", intro = "", fullflag = "0", volume = "", color = "808080";
        long updated;
        List<String> sources = new ArrayList<String>();
        final List<Chapter> chapters = new ArrayList<Chapter>();

        String cover() {
            return COVER_BASE + id + ".png";
        }

        Chapter chapter(String cid) {
            for (Chapter c : chapters) if (c.id.equals(cid)) return c;
            return null;
        }

        int size() {
            int n = 0;
            for (Chapter c : chapters) n += c.text.length();
            return n;
        }
    }

    static final class Account {
        int uid;
        String name, pass, udid;
        boolean guest;
        final List<String> shelf = new ArrayList<String>();
    }

    final Map<String, Book> books = new LinkedHashMap<String, Book>();
    private final List<Account> accounts = new ArrayList<Account>();
    private final Map<String, Integer> tokens = new HashMap<String, Integer>();
    /** Session id to uid; 0 is a session with no account (a failed login). */
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final File stateDir;
    private final SecureRandom random = new SecureRandom();

    Store(File dataDir, File stateDir) throws IOException {
        this.stateDir = stateDir;
        File[] files = new File(dataDir, "books").listFiles();
        if (files == null) throw new IOException("no books in " + dataDir);
        Arrays.sort(files);
        for (File f : files) if (f.getName().endsWith(".txt")) loadBook(f);
        stateDir.mkdirs();
        File saved = new File(stateDir, "accounts.txt");
        for (String line : lines(saved.exists() ? saved : new File(dataDir, "accounts.txt"))) {
            String[] f = line.split("\t", -1);
            Account a = new Account();
            if (saved.exists()) {
                a.uid = Integer.parseInt(f[0]);
                a.name = f[1];
                a.pass = f[2];
                a.udid = f[3];
                a.guest = "1".equals(f[4]);
                shelf(a, f[5]);
            } else {
                a.uid = accounts.size() + 1;
                a.name = f[0];
                a.pass = md5(f[1]);
                a.udid = "";
                shelf(a, f.length > 2 ? f[2] : "");
            }
            accounts.add(a);
        }
        save();
    }

    private void shelf(Account a, String ids) {
        for (String id : ids.split(",")) if (books.containsKey(id.trim())) a.shelf.add(id.trim());
    }

    private void loadBook(File f) throws IOException {
        Book b = new Book();
        String title = null;
        StringBuilder text = new StringBuilder();
        List<String> ls = lines(f);
        ls.add("## ");
        for (String line : ls) {
            if (line.startsWith("## ")) {
                if (title != null) b.chapters.add(new Chapter(b.id + String.format("%02d", b.chapters.size() + 1), title, text.toString()));
                title = line.substring(3).trim();
                text.setLength(0);
            } else if (title != null) {
                if (line.trim().isEmpty()) continue;
                if (text.length() > 0) text.append("\r\n");
                text.append(line);
            } else {
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim();
                if (k.equals("id")) b.id = v;
                else if (k.equals("name")) b.name = v;
                else if (k.equals("author")) b.author = v;
                else if (k.equals("intro")) b.intro = v;
                else if (k.equals("fullflag")) b.fullflag = v;
                else if (k.equals("volume")) b.volume = v;
                else if (k.equals("color")) b.color = v;
                else if (k.equals("updated")) b.updated = Long.parseLong(v);
                else if (k.equals("sources")) b.sources = Arrays.asList(v.split("\\|"));
            }
        }
        if (b.id == null || !b.id.matches("\\d+")) throw new IOException(f + ": numeric id= required");
        books.put(b.id, b);
    }

    /** The lines of a UTF-8 file but its comments (lines starting with one #). */
    static List<String> lines(File f) throws IOException {
        List<String> out = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), UTF8));
        try {
            for (String l; (l = r.readLine()) != null; ) if (!l.startsWith("#") || l.startsWith("##")) out.add(l);
        } finally {
            r.close();
        }
        return out;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    synchronized Account byName(String name) {
        for (Account a : accounts) if (!a.guest && a.name.equalsIgnoreCase(name)) return a;
        return null;
    }

    synchronized Account guest(String udid) {
        for (Account a : accounts) if (a.guest && a.udid.equals(udid)) return a;
        Account a = new Account();
        a.uid = accounts.size() + 1;
        a.name = "guest_" + udid;
        a.pass = "";
        a.udid = udid;
        a.guest = true;
        accounts.add(a);
        save();
        return a;
    }

    synchronized Account register(String name, String pass, String udid) {
        Account a = new Account();
        a.uid = accounts.size() + 1;
        a.name = name;
        a.pass = pass;
        a.udid = udid;
        accounts.add(a);
        save();
        return a;
    }

    /** Turns a guest account into a named one, keeping its shelf. */
    synchronized void bind(Account a, String name, String pass) {
        a.guest = false;
        a.name = name;
        a.pass = pass;
        save();
    }

    synchronized String newToken(Account a) {
        String t = newId(16);
        tokens.put(t, a.uid);
        return t;
    }

    synchronized String newSession(Account a) {
        String s = newId(13);
        sessions.put(s, a == null ? 0 : a.uid);
        return s;
    }

    /**
     * The account of a token, or null when the token is unknown, or when the request carries a session id that this
     * server did not give out or gave to another account.
     */
    synchronized Account user(String token, String session) {
        Integer uid = tokens.get(token);
        if (uid == null) return null;
        if (session != null) {
            Integer s = sessions.get(session);
            if (s == null || (s != 0 && !s.equals(uid))) return null;
        }
        return accounts.get(uid - 1);
    }

    synchronized List<String> shelfOf(Account a) {
        return new ArrayList<String>(a.shelf);
    }

    synchronized void addToShelf(Account a, String aid) {
        if (!a.shelf.contains(aid)) {
            a.shelf.add(0, aid);
            save();
        }
    }

    synchronized void removeFromShelf(Account a, String aid) {
        if (a.shelf.remove(aid)) save();
    }

    /** How many shelves hold the book. */
    synchronized int readers(String aid) {
        int n = 0;
        for (Account a : accounts) if (a.shelf.contains(aid)) n++;
        return n;
    }

    private void save() {
        StringBuilder b = new StringBuilder("# uid\tname\tMD5 of password\tudid\tguest\tshelf (stub book server state)\n");
        for (Account a : accounts) {
            StringBuilder shelf = new StringBuilder();
            for (String id : a.shelf) shelf.append(shelf.length() > 0 ? "," : "").append(id);
            b.append(a.uid).append('\t').append(a.name).append('\t').append(a.pass).append('\t').append(a.udid)
                    .append('\t').append(a.guest ? "1" : "0").append('\t').append(shelf).append('\n');
        }
        write("accounts.txt", b.toString(), false);
    }

    /** Appends one tab-separated record to a state file and returns how many records it now holds. */
    synchronized int append(String file, String... fields) {
        StringBuilder b = new StringBuilder(String.valueOf(System.currentTimeMillis() / 1000));
        for (String f : fields) b.append('\t').append(f.replace('\t', ' ').replace('\r', ' ').replace('\n', ' '));
        write(file, b.append('\n').toString(), true);
        try {
            return lines(new File(stateDir, file)).size();
        } catch (IOException e) {
            return 0;
        }
    }

    private void write(String file, String text, boolean append) {
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(new File(stateDir, file), append), UTF8);
            try {
                w.write(text);
            } finally {
                w.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("stub server: cannot write " + file + " in " + stateDir, e);
        }
    }
}
