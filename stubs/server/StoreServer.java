/*
 * Stand-in: a small replacement of the store backend the app talks to (store.example/api4int,
 * ebcp.store.example, ad-rating-staging.example), written from the app's callers. It runs as its
 * own JVM on this machine and serves everything from a data folder:
 *   catalog.json        the contents list (paged, filtered by format and content id; next volume)
 *   magazine_sets.json  the magazine sets
 *   ads.json            the ad JSON by spot name ("s"), "default" otherwise
 *   feed.rss            the news feed
 *   www/                static files (covers, previews, books, ad images, pages)
 * The reader's font archives (/native/appfont/) are made on request from the machine's fonts.
 * Sync data (shelves, bookmarks, magazine shelf) and view counts are kept in memory and echoed
 * back. Sessions are opened by sign-in; the per-account calls answer "110" (session timeout)
 * without one. Sign-in keeps each account (EMAIL, USERID or ACCOUNTID) with the password (PIN) it
 * first came with and refuses another one ("100", password mismatch); the other account calls get
 * a plain stand-in that accepts; billing answers unpaid
 * (nothing owned, checkouts fail); the licence check (user_contents/check, look_inside) always
 * refuses.
 *
 * Usage: java stubs/server/StoreServer.java <datadir> <keystore.p12> [httpsPort [httpPort]]
 * (keystore password "changeit"; ports 443 and 80 by default). With -Dstore.server.idleMinutes=N
 * it stops after N minutes without a request.
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

public class StoreServer implements HttpHandler {
    static final String PASS = "changeit";
    static final String[] STATIC_URL_KEYS = {"contact_url", "copyright_url", "help_url",
        "open_source_license_url", "privacy_policy_url", "term_of_service_url",
        "user_regist_term_of_service_url"};

    final Path data;
    final Map<String, Object> store = new HashMap<>();     // sync data by kind + account
    final Map<String, Integer> viewCounts = new HashMap<>();
    final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
    final Map<String, String> passwords = Collections.synchronizedMap(new HashMap<>()); // by account
    volatile long lastRequest = System.currentTimeMillis();

    StoreServer(Path data) { this.data = data; }

    public static void main(String[] args) throws Exception {
        StoreServer h = new StoreServer(Paths.get(args[0]));
        int https = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        int http = args.length > 3 ? Integer.parseInt(args[3]) : 80;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", https), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", h);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        try {
            HttpServer p = HttpServer.create(new InetSocketAddress("127.0.0.1", http), 50);
            p.createContext("/", h);
            p.setExecutor(Executors.newCachedThreadPool());
            p.start();
        } catch (IOException e) {
            System.err.println("StoreServer: http port " + http + " not served: " + e);
        }
        System.out.println("StoreServer ready on 127.0.0.1:" + https);
        long idle = Long.getLong("store.server.idleMinutes", 0) * 60000;
        while (idle > 0) {
            Thread.sleep(10000);
            if (System.currentTimeMillis() - h.lastRequest > idle) System.exit(0);
        }
    }

    // ---- replies ----

    static class Reply {
        int status = 200; String code = "000"; String type = "application/json; charset=utf-8";
        byte[] body = new byte[0]; Map<String, String> headers = new LinkedHashMap<>();
        Reply(String code) { this.code = code; }
        Reply json(Object o) { body = Json.write(o).getBytes(StandardCharsets.UTF_8); return this; }
        Reply text(String t, String type) { body = t.getBytes(StandardCharsets.UTF_8); this.type = type; return this; }
    }

    public void handle(HttpExchange ex) throws IOException {
        lastRequest = System.currentTimeMillis();
        Reply r;
        String sid = session(ex);
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
            if (path.startsWith("/api4int/")) {
                String ep = path.substring("/api4int/".length());
                if (ep.equals("user_sessions/create") || ep.equals("users/create")) {
                    sessions.add(sid);
                } else if (ep.equals("user_contents/list") || ep.startsWith("account_")) {
                    if (!sessions.contains(sid)) ep = "session_timeout";
                }
                r = api(ep, q, ims);
            } else if (path.equals("/ads")) {
                r = ad(q);
            } else if (FONT_ARCHIVES.containsKey(path)) {
                r = fontArchive(FONT_ARCHIVES.get(path));
            } else {
                r = file(data.resolve("www").resolve(path.substring(1)).normalize(), ims);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply("400"); r.status = 500;
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + r.status + " " + r.code);
        Headers h = ex.getResponseHeaders();
        h.set("x-mgv-response", r.code);
        h.set("Content-Type", r.type);
        r.headers.forEach(h::set);
        if ("POST".equals(ex.getRequestMethod())) {
            h.set("Set-Cookie", "_store_session=" + sid + "; path=/");
        }
        boolean empty = r.status == 304 || r.body.length == 0;
        ex.sendResponseHeaders(r.status, empty ? -1 : r.body.length);
        if (!empty) try (OutputStream o = ex.getResponseBody()) { o.write(r.body); }
        ex.close();
    }

    /** The request's session id, or a new one for the reply's cookie. */
    static String session(HttpExchange ex) {
        String c = ex.getRequestHeaders().getFirst("Cookie");
        if (c != null) for (String p : c.split(";\\s*")) {
            if (p.startsWith("_store_session=")) return p.substring(15);
        }
        return UUID.randomUUID().toString().replace("-", "");
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String p : s.split("&")) {
            int i = p.indexOf('=');
            String k = i < 0 ? p : p.substring(0, i), v = i < 0 ? "" : p.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return f.format(new Date());
    }

    static String httpDate(long t) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(t / 1000 * 1000));
    }

    Reply file(Path p, String ims) throws IOException {
        if (!p.startsWith(data.resolve("www")) || !Files.isRegularFile(p)) {
            Reply r = new Reply("400"); r.status = 404; return r;
        }
        long mod = Files.getLastModifiedTime(p).toMillis() / 1000 * 1000;
        Reply r = new Reply("000");
        r.headers.put("Last-Modified", httpDate(mod));
        if (ims != null) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                if (f.parse(ims).getTime() >= mod) { r.status = 304; r.code = "200"; return r; }
            } catch (java.text.ParseException e) { /* send the file */ }
        }
        String n = p.getFileName().toString();
        r.type = n.endsWith(".png") ? "image/png" : n.endsWith(".html") ? "text/html; charset=utf-8"
            : n.endsWith(".rss") ? "application/rss+xml; charset=utf-8"
            : n.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
        r.body = Files.readAllBytes(p);
        return r;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> catalog() throws IOException {
        return (Map<String, Object>) Json.read(Files.readString(data.resolve("catalog.json")));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> items(Map<String, Object> cat) {
        return (List<Map<String, Object>>) (List<?>) cat.get("contents");
    }

    /** The list reply: an array whose element 0 holds the header and the given items. */
    static List<Object> listReply(Map<String, Object> cat, List<Map<String, Object>> items) {
        Map<String, Object> head = new LinkedHashMap<>();
        head.put("version", cat.get("version"));
        head.put("last_update", cat.get("last_update"));
        head.put("resolutions", cat.get("resolutions"));
        head.put("contents", items);
        return new ArrayList<>(List.of(head));
    }

    static String account(Map<String, String> q) {
        for (String k : new String[] {"EMAIL", "USERID", "ACCOUNTID", "DID"}) {
            String v = q.get(k);
            if (v != null && !v.isEmpty()) return k + ":" + v;
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    Reply api(String ep, Map<String, String> q, String ims) throws IOException {
        switch (ep) {
        case "system/get_static_url": {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : STATIC_URL_KEYS) m.put(k, "https://store.example/static/info.html#" + k);
            m.put("help_url", "http://ebcp.store.example/native/help/android/index.html");
            return new Reply("000").json(m);
        }
        case "contents/list.json": return contentsList(q);
        case "contents/list_by_cid":
        case "contents/magazine_list_by_cid": {
            Map<String, Object> cat = catalog();
            List<Map<String, Object>> out = new ArrayList<>();
            for (String cid : q.getOrDefault("CID", "").trim().split("[ ,]+")) {
                for (Map<String, Object> it : items(cat)) if (cid.equals(it.get("content_id"))) out.add(it);
            }
            return new Reply("000").json(listReply(cat, out));
        }
        case "contents/next": {
            List<Map<String, Object>> all = items(catalog());
            Map<String, Object> cur = null;
            for (Map<String, Object> it : all) if (it.get("content_id").equals(q.get("CID"))) cur = it;
            if (cur == null || cur.get("content_series") == null) return new Reply("400");
            Map<String, Object> next = null;
            int vol = Integer.parseInt((String) cur.getOrDefault("content_volume", "0"));
            for (Map<String, Object> it : all) {
                if (!cur.get("content_series").equals(it.get("content_series"))) continue;
                int v = Integer.parseInt((String) it.getOrDefault("content_volume", "0"));
                if (v > vol && (next == null
                        || v < Integer.parseInt((String) next.get("content_volume")))) next = it;
            }
            return next == null ? new Reply("301")
                : new Reply("000").text((String) next.get("content_id"), "text/plain; charset=utf-8");
        }
        case "v1/magazine_set/list":
            return new Reply("000").text(Files.readString(data.resolve("magazine_sets.json")),
                "application/json; charset=utf-8");
        case "v1/account_magazine/set_view_history": {
            Map<String, Object> m = (Map<String, Object>) Json.read(q.getOrDefault("JSON", "{}"));
            synchronized (viewCounts) {
                m.forEach((cid, n) -> viewCounts.merge(cid, Integer.parseInt(String.valueOf(n)), Integer::sum));
            }
            return new Reply("000");
        }
        case "account_shelf_info/push":
        case "account_magazine_shelf_info/push":
        case "account_bookmark_info/push": return push(ep.substring(0, ep.indexOf('/')), q);
        case "account_shelf_info/pull":
        case "account_magazine_shelf_info/pull":
        case "account_bookmark_info/pull": {
            String kind = ep.substring(0, ep.indexOf('/'));
            Object saved;
            synchronized (store) { saved = store.get(kind + "|" + account(q)); }
            if (saved == null) saved = emptySync(kind, now());
            return new Reply("000").json(saved);
        }
        // sign-in: a known account with another password is refused; other account stand-ins accept
        case "user_sessions/create":
        case "users/create":
        case "accounts/register": {
            String acc = account(q), pin = q.getOrDefault("PIN", "");
            if (!acc.isEmpty() && !acc.startsWith("DID:") && !pin.equals(passwords.computeIfAbsent(acc, k -> pin))) {
                return new Reply("100");
            }
            return new Reply("000").json(Map.of("account_id",
                Integer.toHexString(acc.hashCode() & 0x7fffffff)));
        }
        case "accounts/create":
            return new Reply("true".equals(q.get("sendmail")) ? "001" : "100");
        case "accounts/list_devices": {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("device_id", q.getOrDefault("DID", ""));
            d.put("device_model", q.getOrDefault("DMODEL", ""));
            d.put("created_at", now());
            return new Reply("000").json(List.of(d));
        }
        case "accounts/destroy": case "password_resets/create": case "v1/email_reset/create":
        case "accounts/device_registered": case "accounts/unregister": case "accounts/update":
            return new Reply("000");
        // billing: unpaid
        case "user_contents/list": return new Reply("000").json(List.of());
        case "android_checkouts/create": case "android_checkouts/verify": return new Reply("399");
        case "checkouts/pnew2":
            return new Reply("000").text("<html><body><p>Purchases are not available.</p></body></html>",
                "text/html; charset=utf-8");
        // licence: always refused
        case "user_contents/check": case "user_contents/look_inside": return new Reply("301");
        case "articles/feed.rss": return file(data.resolve("www/feed.rss"), ims);
        case "session_timeout": return new Reply("110");
        default:
            if (ep.startsWith("activate/")) return new Reply("000");
            Reply r = new Reply("400"); r.status = 404; return r;
        }
    }

    static Map<String, Object> emptySync(String kind, String time) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("timestamp", time);
        if (kind.equals("account_bookmark_info")) {
            m.put("contents", new LinkedHashMap<>());
        } else {
            m.put("sync_interval", 600);
            m.put("shelves", new ArrayList<>());
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    Reply push(String kind, Map<String, String> q) {
        Map<String, Object> in = (Map<String, Object>) Json.read(q.getOrDefault("json", "{}"));
        String key = kind + "|" + account(q);
        synchronized (store) {
            Map<String, Object> saved = (Map<String, Object>) store.get(key);
            if (saved == null) saved = emptySync(kind, now());
            if (kind.equals("account_bookmark_info")) {
                // per-book entries are merged; a changed book replaces the stored one, an unchanged
                // one ("changed": 0) comes without its data and leaves the stored one as it is
                Object c = in.get("contents");
                Map<String, Object> books = (Map<String, Object>) saved.get("contents");
                if (c instanceof Map) ((Map<String, Object>) c).forEach((cid, book) -> {
                    if (!Long.valueOf(0).equals(((Map<String, Object>) book).get("changed"))) books.put(cid, book);
                });
            } else {
                if (in.get("shelves") != null) saved.put("shelves", in.get("shelves"));
                if (in.get("sync_interval") != null) saved.put("sync_interval", in.get("sync_interval"));
            }
            saved.put("timestamp", now());
            store.put(key, saved);
        }
        return new Reply("000");
    }

    Reply contentsList(Map<String, String> q) throws IOException {
        Map<String, Object> cat = catalog();
        String lastup = q.getOrDefault("LASTUP", "");
        if (!lastup.matches("0*") && lastup.compareTo((String) cat.get("last_update")) >= 0) {
            return new Reply("200");
        }
        List<String> formats = q.containsKey("FORMATS")
            ? Arrays.asList(q.get("FORMATS").split(",")) : null;
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> it : items(cat)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> v = (Map<String, Object>) it.get("latest_versions");
            if (formats == null || !Collections.disjoint(formats, v.keySet())) all.add(it);
        }
        int per = Integer.parseInt(q.getOrDefault("per_page", "0"));
        int page = Integer.parseInt(q.getOrDefault("page", "0"));
        int pages = 1;
        List<Map<String, Object>> part = all;
        if (per > 0 && page > 0) {
            pages = Math.max(1, (all.size() + per - 1) / per);
            part = all.subList(Math.min(all.size(), (page - 1) * per), Math.min(all.size(), page * per));
        }
        List<Object> body = listReply(cat, part);
        if ("2".equals(q.get("lite"))) {
            @SuppressWarnings("unchecked")
            Map<String, Object> head = (Map<String, Object>) body.get(0);
            List<Object> ids = new ArrayList<>();
            for (Map<String, Object> it : part) ids.add(it.get("content_id"));
            head.remove("contents");
            head.put("content_ids", ids);
        }
        Reply r = new Reply("000").json(body);
        r.headers.put("x-mgv-TotalPages", String.valueOf(pages));
        return r;
    }

    @SuppressWarnings("unchecked")
    Reply ad(Map<String, String> q) throws IOException {
        Map<String, Object> ads = (Map<String, Object>) Json.read(Files.readString(data.resolve("ads.json")));
        Object ad = ads.get(q.getOrDefault("s", ""));
        return new Reply("000").json(ad != null ? ad : ads.get("default"));
    }

    // ---- the reader's font archives ----

    /** The machine's fonts (Debian's fonts-dejavu-core), of which the served fonts are copies. */
    static final Path FONTS = Paths.get("/usr/share/fonts/truetype/dejavu");

    /**
     * The font archives that the reader's DownloadFont fetches, by path: the archive's length, then
     * for each entry its name, the machine's font it copies and its length. These are the lengths
     * the client checks.
     */
    static final Map<String, Object[]> FONT_ARCHIVES = Map.of(
        "/native/appfont/access_20110330.zip", new Object[] {5248855,
            "rr_access_20110330.wgl", "DejaVuSerif.ttf", 3643677,
            "sgr_access_20110330.wgl", "DejaVuSans.ttf", 1603309},
        "/native/appfont/epub_gothic_20130412.zip", new Object[] {6659659,
            "libMOTOGothic2.so", "DejaVuSans.ttf", 6657492});

    /**
     * A font archive in the form the client expects: each entry the font followed by zero bytes up
     * to its length, stored as it is, and the archive's own length met with its comment.
     */
    static Reply fontArchive(Object[] spec) throws IOException {
        byte[] plain = fontZip(spec, "");
        Reply r = new Reply("000");
        r.type = "application/zip";
        r.body = fontZip(spec, " ".repeat((int) spec[0] - plain.length));
        return r;
    }

    static byte[] fontZip(Object[] spec, String comment) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            for (int i = 1; i < spec.length; i += 3) {
                byte[] font = Arrays.copyOf(Files.readAllBytes(FONTS.resolve((String) spec[i + 1])), (int) spec[i + 2]);
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                crc.update(font);
                java.util.zip.ZipEntry e = new java.util.zip.ZipEntry((String) spec[i]);
                e.setMethod(java.util.zip.ZipEntry.STORED);
                e.setSize(font.length);
                e.setCrc(crc.getValue());
                zip.putNextEntry(e);
                zip.write(font);
            }
            zip.setComment(comment);
        }
        return out.toByteArray();
    }

    /** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long/Double. */
    static class Json {
        final String s; int i;
        Json(String s) { this.s = s; }

        static Object read(String s) { Json j = new Json(s); Object o = j.value(); return o; }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>(); i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws(); String k = (String) value(); ws(); i++; // ':'
                    m.put(k, value()); ws();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>(); i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value()); ws();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder(); i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        switch (c) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(c);
                        }
                    } else b.append(c);
                }
                return b.toString();
            }
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        static String write(Object o) {
            if (o == null) return "null";
            if (o instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                return b.append('"').toString();
            }
            if (o instanceof Map) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                ((Map<?, ?>) o).forEach((k, v) -> j.add(write(String.valueOf(k)) + ":" + write(v)));
                return j.toString();
            }
            if (o instanceof Collection) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                for (Object v : (Collection<?>) o) j.add(write(v));
                return j.toString();
            }
            return String.valueOf(o);
        }
    }
}
