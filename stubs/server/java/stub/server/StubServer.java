// Stand-in for the book service the app talks to (app.ebook.example, app.novel.example, app.reader.example,
// apptest1.reader.example, static.reader.example): accounts, shelves, book info, catalogue/chapter/zip files, reports,
// fonts, update check, covers and pages, computed from the request and the stored state. JDK only; http on port 80
// and https on 443 of 127.0.0.1 (keystore from build/keystore.sh). Start: StubServer.start() / main; stop: stop().
package stub.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every request through one handler, over http and, when the keystore file exists, over
 * https, with both servers sharing one daemon thread pool. route dispatches on the raw path to the
 * JSON APIs, to the files and images built by Out, to the HTML pages, or else to a 404, and handle
 * turns any exception into a 500 reply. user_api.php hands out a token and an SID cookie, and
 * later calls send both back to Store.user. start keeps one instance in current. It also stores a
 * stopper Runnable in the system properties, so a start from another class loader first closes the
 * server that holds the ports.
 */
public final class StubServer implements HttpHandler {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    /** Holds a Runnable that stops the running server, seen by every class loader (Robolectric sandboxes). */
    private static final String STOPPER = "stub.server.stopper";
    /** File URLs: an optional signature segment pair <md5>/<orderId>/ (not checked), then the file path. */
    private static final String SIG = "^/(?:[0-9a-fA-F]{32}/[0-9a-fA-F]+/)?files/article/";
    private static final Pattern TAR = Pattern.compile(SIG + "txt/(\\d+)/(\\d+)/bookfile\\.tar$");
    private static final Pattern TXT = Pattern.compile(SIG + "txt/(\\d+)/(\\d+)/(\\d+)\\.txt$");
    private static final Pattern ZIP = Pattern.compile(SIG + "zip/(\\d+)/(\\d+)\\.zip$");
    private static final Pattern COVER = Pattern.compile("^/cover/(\\d+)\\.png$");
    private static final Pattern FONT = Pattern.compile("^/fonts/([^/]+)$");
    private static final String[] ERROR_TYPES = {"2", "更新太慢", "3", "排版错误", "4", "章节重复", "5", "章节缺失", "6", "错别字"};
    private static StubServer current;
    private static boolean log = System.getProperty("stub.server.log") != null;

    private final File dataDir, stateDir;
    private final Store store;
    private final Map<String, File> fonts;
    private final ExecutorService pool;
    private HttpServer http;
    private HttpsServer https;

    /** Starts the server (state dir: prop stub.server.state, else stub-server-state beside the keystore), or returns the running one. */
    public static StubServer start() {
        return start(null);
    }

    /** Starts the server keeping its state (accounts.txt, reports.txt, suggest.txt) in stateDir, or returns the running one. */
    public static synchronized StubServer start(File stateDir) {
        if (current != null) return current;
        Object other = System.getProperties().get(STOPPER);
        if (other instanceof Runnable) ((Runnable) other).run();
        try {
            current = new StubServer(stateDir);
        } catch (IOException e) {
            throw new IllegalStateException("stub server: " + e, e);
        }
        final StubServer me = current;
        System.getProperties().put(STOPPER, new Runnable() {
            public void run() {
                me.close();
            }
        });
        return me;
    }

    /** Stops the running server, if any. */
    public static synchronized void stop() {
        if (current != null) current.close();
    }

    public static synchronized StubServer running() {
        return current;
    }

    public File stateDir() {
        return stateDir;
    }

    public File dataDir() {
        return dataDir;
    }

    public static void main(String[] args) throws Exception {
        log = true;
        StubServer s = start(args.length > 0 ? new File(args[0]) : null);
        System.err.println("stub book server on 127.0.0.1: http " + s.http.getAddress().getPort()
                + (s.https != null ? ", https " + s.https.getAddress().getPort() : ", no https")
                + "; books " + s.dataDir + "; state " + s.stateDir);
        Thread.sleep(Long.MAX_VALUE);
    }

    private StubServer(File state) throws IOException {
        File keystore = new File(prop("stub.server.keystore", prop("javax.net.ssl.trustStore", "target/stub-server.jks")));
        File buildDir = keystore.getAbsoluteFile().getParentFile();
        stateDir = state != null ? state : new File(prop("stub.server.state", new File(buildDir, "stub-server-state").getPath()));
        dataDir = findData();
        store = new Store(dataDir, stateDir);
        fonts = findFonts();
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        String host = prop("stub.server.host", "127.0.0.1");
        try {
            http = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(prop("stub.server.httpPort", "80"))), 50);
            http.createContext("/", this);
            http.setExecutor(pool);
            http.start();
            if (keystore.isFile()) {
                https = HttpsServer.create(new InetSocketAddress(host, Integer.parseInt(prop("stub.server.httpsPort", "443"))), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl(keystore, prop("stub.server.keystorePassword", "changeit"))));
                https.createContext("/", this);
                https.setExecutor(pool);
                https.start();
            } else {
                System.err.println("stub server: no keystore at " + keystore + " (run build/keystore.sh <buildDir>); https is off");
            }
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    private void close() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        pool.shutdownNow();
        synchronized (StubServer.class) {
            if (current == this) current = null;
        }
    }

    private static String prop(String key, String def) {
        String v = System.getProperty(key);
        return v == null || v.isEmpty() ? def : v;
    }

    /** The books: prop stub.server.books, else stubs/server/data found upwards from the working dir or the classes. */
    private static File findData() throws IOException {
        String p = System.getProperty("stub.server.books");
        if (p != null) return new File(p);
        List<File> starts = new ArrayList<File>();
        starts.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
        try {
            starts.add(new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
        }
        for (File f : starts)
            for (; f != null; f = f.getParentFile())
                if (new File(f, "stubs/server/data/books").isDirectory()) return new File(f, "stubs/server/data");
        throw new IOException("stubs/server/data not found; set -Dstub.server.books=<dir>");
    }

    private static SSLContext ssl(File keystore, String password) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = new FileInputStream(keystore);
            try {
                ks.load(in, password.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), null, null);
            return c;
        } catch (Exception e) {
            throw new IOException("keystore " + keystore + ": " + e, e);
        }
    }

    /** Fonts the machine has (prop stub.server.fonts, a path list; else /usr/share/fonts): up to 6 .ttf, one dot in the name. */
    private Map<String, File> findFonts() {
        List<File> found = new ArrayList<File>();
        for (String d : prop("stub.server.fonts", "/usr/share/fonts").split(File.pathSeparator)) scanFonts(new File(d), found, 0);
        Collections.sort(found, new Comparator<File>() {
            public int compare(File a, File b) {
                int ra = a.getName().contains("-") ? 1 : 0, rb = b.getName().contains("-") ? 1 : 0;
                return ra != rb ? ra - rb : a.getName().compareTo(b.getName());
            }
        });
        Map<String, File> out = new LinkedHashMap<String, File>();
        for (File f : found) if (out.size() < 6 && !out.containsKey(f.getName())) out.put(f.getName(), f);
        return out;
    }

    private static void scanFonts(File dir, List<File> found, int depth) {
        File[] files = dir.listFiles();
        if (files == null || depth > 4) return;
        for (File f : files) {
            String n = f.getName();
            if (f.isDirectory()) scanFonts(f, found, depth + 1);
            else if (n.endsWith(".ttf") && n.indexOf('.') == n.length() - 4 && f.length() > 0) found.add(f);
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            if (log) System.err.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI());
            route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", ("stub server error: " + e).getBytes(UTF8));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> p = params(ex);
        Matcher m;
        if (path.equals("/app/user_api.php")) json(ex, user(ex, p));
        else if (path.equals("/app/book_api.php")) json(ex, bookApi(ex, p));
        else if (path.equals("/app/bookcase.php")) json(ex, bookcase(ex, p));
        else if (path.equals("/app/checkver.php")) json(ex, checkver(p));
        else if ((m = TAR.matcher(path)).find() && book(m) != null) send(ex, 200, "application/octet-stream", Out.catalogFile(book(m)));
        else if ((m = TXT.matcher(path)).find() && book(m) != null && book(m).chapter(m.group(3)) != null)
            send(ex, 200, "text/plain; charset=GB2312", Out.chapterText(book(m).chapter(m.group(3))));
        else if ((m = ZIP.matcher(path)).find() && book(m) != null) send(ex, 200, "application/zip", Out.bookZip(book(m)));
        else if ((m = COVER.matcher(path)).find() && store.books.containsKey(m.group(1)))
            send(ex, 200, "image/png", Out.png(120, 160, Integer.parseInt(store.books.get(m.group(1)).color, 16)));
        else if (path.equals("/images/startup.jpg")) send(ex, 200, "image/png", Out.png(360, 640, 0x1E3A5F));
        else if ((m = FONT.matcher(path)).find() && fonts.containsKey(m.group(1)))
            send(ex, 200, "application/x-font-ttf", read(new FileInputStream(fonts.get(m.group(1)))));
        else if (path.equals("/info.php") && store.books.containsKey(Out.get(p, "aid"))) html(ex, infoPage(store.books.get(p.get("aid"))));
        else if (path.equals("/about.php")) html(ex, aboutPage());
        else if (path.equals("/mianze.html")) html(ex, Out.page("免责声明", "<p>本服务中的书籍均为示例作品，仅供应用测试与演示。"
                + "共 " + store.books.size() + " 本，作者保留全部权利。</p>"));
        else send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(UTF8));
    }

    /** The book of a file URL whose folder is bookId / 1000, as the app builds it. */
    private Store.Book book(Matcher m) {
        Store.Book b = store.books.get(m.group(2));
        return b != null && Long.parseLong(m.group(1)) == Long.parseLong(b.id) / 1000 ? b : null;
    }

    // ---- user_api.php: guest, login, register, accbind ----

    private String user(HttpExchange ex, Map<String, String> p) {
        String act = Out.get(p, "act");
        String reply;
        if (act.equals("guest")) {
            String udid = Out.get(p, "udid");
            reply = udid.isEmpty() ? fail("2", "缺少设备标识") : login(ex, store.guest(udid), "exptime");
        } else if (act.equals("login")) {
            Store.Account a = store.byName(Out.get(p, "chname"));
            boolean ok = a != null && !a.pass.isEmpty() && a.pass.equalsIgnoreCase(Out.get(p, "chpass"));
            reply = ok ? login(ex, a, "exptime") : fail("2", "用户名或密码错误");
        } else if (act.equals("register")) {
            String name = Out.get(p, "uname").trim(), pass = Out.get(p, "upass");
            if (name.isEmpty() || pass.isEmpty()) reply = fail("3", "用户名和密码不能为空");
            else if (store.byName(name) != null || name.startsWith("guest_")) reply = fail("2", "用户名已存在");
            else reply = login(ex, store.register(name, pass, Out.get(p, "uuid")), null);
        } else if (act.equals("accbind")) {
            Store.Account a = store.user(Out.get(p, "token"), session(ex));
            String name = Out.get(p, "uname").trim(), pass = Out.get(p, "upass");
            if (a == null) reply = fail("1", "登录已失效，请重新登录");
            else if (!a.guest) reply = fail("3", "该账号已绑定");
            else if (name.isEmpty() || pass.isEmpty()) reply = fail("2", "用户名和密码不能为空");
            else if (store.byName(name) != null || name.startsWith("guest_")) reply = fail("5", "用户名已存在");
            else {
                store.bind(a, name, pass);
                reply = login(ex, a, "uname");
            }
        } else {
            reply = fail("9", "未知操作: " + act);
        }
        // The app cuts the session out of Set-Cookie on every reply; a failed one gets a session with no account.
        if (!ex.getResponseHeaders().containsKey("Set-cookie")) cookie(ex, store.newSession(null));
        return reply;
    }

    /**
     * A new token and session for the account, and the one more field the act's reader takes: "exptime" (guest and
     * login, manager/login: the Unix time the login ends, kept in hex for file URLs), "uname" (accbind,
     * HttpTouristBind) or none (register, HttpRegister).
     */
    private String login(HttpExchange ex, Store.Account a, String extra) {
        cookie(ex, store.newSession(a));
        String token = store.newToken(a);
        if ("exptime".equals(extra))
            return Out.obj("err", "0", "errmsg", "", "token", token, "exptime", System.currentTimeMillis() / 1000 + Store.LOGIN_SECONDS);
        if ("uname".equals(extra)) return Out.obj("err", "0", "errmsg", "", "token", token, "uname", a.name);
        return Out.obj("err", "0", "errmsg", "", "token", token);
    }

    /** No Set-Cookie at all while prop stub.server.nocookie is set (a server that keeps no sessions). */
    private static void cookie(HttpExchange ex, String sid) {
        if (System.getProperty("stub.server.nocookie") == null) ex.getResponseHeaders().set("Set-Cookie", "SID=" + sid + "; path=/");
    }

    private static String fail(String err, String msg) {
        return Out.obj("err", err, "errmsg", msg);
    }

    /** SID from the request's cookie header, or null when it has none. */
    private static String session(HttpExchange ex) {
        String c = ex.getRequestHeaders().getFirst("Cookie");
        if (c == null) return null;
        for (String part : c.split(";")) {
            part = part.trim();
            if (part.startsWith("SID=")) return part.substring(4);
        }
        return null;
    }

    private Store.Account auth(HttpExchange ex, Map<String, String> p) {
        return store.user(Out.get(p, "token"), session(ex));
    }

    // ---- bookcase.php and book_api.php ----

    private String bookcase(HttpExchange ex, Map<String, String> p) {
        Store.Account a = auth(ex, p);
        if (a == null) return fail("1", "登录已失效，请重新登录");
        List<Out.Raw> items = new ArrayList<Out.Raw>();
        for (String id : store.shelfOf(a)) {
            Store.Book b = store.books.get(id);
            items.add(Out.item("bookid", b.id, "bookname", b.name, "coverpicurl", b.cover(), "author", b.author,
                    "chaptercount", String.valueOf(b.chapters.size()), "firstchapterid", b.chapters.get(0).id,
                    "firstchaptername", b.chapters.get(0).title, "fullflag", b.fullflag, "lastupdate", String.valueOf(b.updated)));
        }
        return Out.obj("err", "0", "errmsg", "", "total", String.valueOf(items.size()), "books", items);
    }

    private String bookApi(HttpExchange ex, Map<String, String> p) {
        String act = Out.get(p, "act"), aid = Out.get(p, "aid");
        Store.Book b = store.books.get(aid);
        if (act.equals("recommend")) return recommend();
        if (act.equals("fontlist")) return fontList(ex);
        if (act.equals("suggest")) return suggest(p);
        if (act.equals("bookcase_del") || act.equals("addbookcase")) {
            boolean add = act.equals("addbookcase");
            Store.Account a = auth(ex, p);
            // addbookcase is read with getInt("err"), bookcase_del with getString: numbers serve both.
            if (a == null) return Out.obj("err", 1, "errmsg", "登录已失效，请重新登录");
            if (b == null && add) return Out.obj("err", 2, "errmsg", "书籍不存在");
            if (add) store.addToShelf(a, aid);
            else store.removeFromShelf(a, aid);
            return Out.obj("err", add ? 0 : "0", "errmsg", "");
        }
        if (!act.equals("book") && !act.equals("submiterr") && !act.equals("sourcelist")) return fail("9", "未知操作: " + act);
        if (b == null) return fail("2", "书籍不存在");
        if (act.equals("book"))
            return Out.obj("err", "0", "errmsg", "", "bookid", b.id, "bookname", b.name, "coverpicurl", b.cover(),
                    "author", b.author, "chaptercount", String.valueOf(b.chapters.size()), "size", String.valueOf(b.size()));
        if (act.equals("sourcelist")) {
            List<Out.Raw> list = new ArrayList<Out.Raw>();
            String last = b.chapters.get(b.chapters.size() - 1).title;
            for (String s : b.sources) list.add(Out.item("sourcename", s, "lastchapter", last));
            return Out.obj("err", "0", "errmsg", "", "list", list);
        }
        Store.Chapter c = b.chapter(Out.get(p, "cid"));
        String type = Out.get(p, "type"), typeName = null;
        for (int i = 0; i < ERROR_TYPES.length; i += 2) if (ERROR_TYPES[i].equals(type)) typeName = ERROR_TYPES[i + 1];
        if (c == null) return fail("3", "章节不存在");
        if (typeName == null) return fail("4", "错误类型无效");
        store.append("reports.txt", b.id, c.id, type, typeName);
        return Out.obj("err", "0", "errmsg", "", "msg", "已收到《" + b.name + "》" + c.title + "的“" + typeName + "”报告，感谢反馈");
    }

    /** Every book, those on the most shelves first, then the newest. */
    private String recommend() {
        List<Store.Book> books = new ArrayList<Store.Book>(store.books.values());
        final Map<String, Integer> readers = new HashMap<String, Integer>();
        for (Store.Book b : books) readers.put(b.id, store.readers(b.id));
        Collections.sort(books, new Comparator<Store.Book>() {
            public int compare(Store.Book x, Store.Book y) {
                int r = readers.get(y.id) - readers.get(x.id);
                return r != 0 ? r : Long.valueOf(y.updated).compareTo(x.updated);
            }
        });
        List<Out.Raw> items = new ArrayList<Out.Raw>();
        for (Store.Book b : books)
            items.add(Out.item("bookid", b.id, "bookname", b.name, "coverpicurl", b.cover(), "author", b.author,
                    "introduction", b.intro, "firstchapterid", b.chapters.get(0).id, "firstchaptername", b.chapters.get(0).title,
                    "fullflag", b.fullflag, "toptime", String.valueOf(b.updated)));
        return Out.obj("err", "0", "errmsg", "", "books", items);
    }

    private String suggest(Map<String, String> p) {
        String content = Out.get(p, "content").trim(), contact = Out.get(p, "contact").trim();
        if (content.isEmpty()) return Out.obj("err", "1", "errmsg", "反馈内容为空", "msg", "请填写反馈内容");
        int n = store.append("suggest.txt", content, contact, Out.get(p, "device"), Out.get(p, "version"),
                Out.get(p, "platform"), Out.get(p, "package"));
        return Out.obj("err", "0", "errmsg", "", "msg", contact.isEmpty() ? "感谢您的反馈（第" + n + "条）"
                : "感谢您的反馈（第" + n + "条），我们会通过 " + contact + " 与您联系");
    }

    private String fontList(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        List<Out.Raw> list = new ArrayList<Out.Raw>();
        for (Map.Entry<String, File> f : fonts.entrySet()) {
            String name = f.getKey();
            list.add(Out.item("postscript", name, "fullname", name.substring(0, name.length() - 4).replace('-', ' '),
                    "downurl", "http://" + (host == null ? "static.reader.example" : host) + "/fonts/" + name,
                    "size", f.getValue().length()));
        }
        return Out.obj("err", "0", "errmsg", "", "list", list);
    }

    /** checkver.php: the release in data/release.txt, each value URL-encoded (the app URL-decodes them). */
    private String checkver(Map<String, String> p) throws IOException {
        Map<String, String> r = new HashMap<String, String>();
        for (String line : Store.lines(new File(dataDir, "release.txt"))) {
            int eq = line.indexOf('=');
            if (eq > 0) r.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        String[] keys = {"version", "title", "isforceupdate", "content", "downurl"};
        Object[] kv = new Object[keys.length * 2];
        for (int i = 0; i < keys.length; i++) {
            kv[2 * i] = keys[i];
            kv[2 * i + 1] = Out.enc(Out.get(r, keys[i]));
        }
        return Out.obj(kv);
    }

    private String infoPage(Store.Book b) {
        StringBuilder s = new StringBuilder("<p>作者：" + Out.html(b.author) + "　" + ("1".equals(b.fullflag) ? "完结" : "连载")
                + "　" + b.chapters.size() + "章　" + store.readers(b.id) + "人收藏</p><p>" + Out.html(b.intro) + "</p><ol>");
        for (Store.Chapter c : b.chapters) s.append("<li>").append(Out.html(c.title)).append("</li>");
        return Out.page(b.name, s.append("</ol>").toString());
    }

    private String aboutPage() {
        StringBuilder s = new StringBuilder("<p>书库共 " + store.books.size() + " 本书：</p><ul>");
        for (Store.Book b : store.books.values())
            s.append("<li><a href=\"").append(Store.INFO_PAGE).append(b.id).append("\">").append(Out.html(b.name))
                    .append("</a> ").append(Out.html(b.author)).append("</li>");
        return Out.page("关于", s.append("</ul>").toString());
    }

    // ---- plumbing ----

    /** The query, then the form body (application/x-www-form-urlencoded, UTF-8); body values win. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        form(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = read(ex.getRequestBody());
        if (body.length > 0 && (type == null || type.contains("form-urlencoded"))) form(new String(body, UTF8), p);
        return p;
    }

    private static void form(String s, Map<String, String> p) throws IOException {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8"));
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, JSON, body.getBytes(UTF8));
    }

    private static void html(HttpExchange ex, String body) throws IOException {
        send(ex, 200, HTML, body.getBytes(UTF8));
    }

    /** Every reply has Content-Length and Cache-Control: no-cache (the app's Volley GETs would cache otherwise). */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream o = ex.getResponseBody();
            o.write(body);
            o.close();
        }
    }
}
