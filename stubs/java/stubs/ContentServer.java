// A stand-in for the content server api.comicshop.example, for tests and the start (shared/server-protocol.md).
// It serves the client's /interface/*.php calls over HTTP (port 80) and HTTPS (port 443), and GET of placeholder
// images. Replies are computed from the request, from the catalogue <stub.dir>/catalogue.xml and from what earlier
// calls stored in memory (accounts, logins, ratings). Images are read from <stub.dir>/images/.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ContentServer {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static boolean started;
    private static Path dir;
    private static final Map<String, Element> comics = new LinkedHashMap<>();
    private static final Map<String, Element> contents = new LinkedHashMap<>();
    private static final List<Element> banners = new ArrayList<>();
    private static final Map<String, Account> accounts = new HashMap<>();
    /** content id → user id → {rating, comment}, in the order first rated. */
    private static final Map<String, Map<String, String[]>> ratings = new HashMap<>();

    private static final class Account {
        String password, email, token;
        long loginAt;
    }

    /** An error reply: the canonical result document with this code and message. */
    private static final class Fail extends RuntimeException {
        final String code;
        Fail(String code, String msg) { super(msg, null, false, false); this.code = code; }
    }

    private ContentServer() { }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("content server stand-in up on ports 80 and 443 (stub.dir=" + dir + ")");
        Thread.currentThread().join();
    }

    /** Loads the catalogue and binds ports 80 and 443, once per JVM; a port already bound counts as running. */
    public static synchronized void start() {
        if (started) return;
        dir = Paths.get(System.getProperty("stub.dir", "stubs"));
        try {
            load(dir.resolve("catalogue.xml"));
            serve(HttpServer.create(), 80);
            String ks = System.getProperty("stub.keystore");
            if (ks == null) {
                System.err.println("ContentServer: no stub.keystore, HTTPS not started");
            } else {
                HttpsServer https = HttpsServer.create();
                https.setHttpsConfigurator(new HttpsConfigurator(tls(ks, System.getProperty("stub.storepass", ""))));
                serve(https, 443);
            }
        } catch (Exception e) {
            throw new IllegalStateException("content server stand-in failed to start", e);
        }
        started = true;
    }

    private static void serve(HttpServer s, int port) throws IOException, InterruptedException {
        try {
            s.bind(new InetSocketAddress(port), 0);
        } catch (BindException e) {
            return; // already served by another process
        }
        s.createContext("/", ContentServer::image);
        s.createContext("/interface/", ContentServer::api);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server-" + port);
            t.setDaemon(true);
            return t;
        }));
        Thread t = new Thread(s::start); // the dispatcher thread inherits daemon status: the JVM may exit
        t.setDaemon(true);
        t.start();
        t.join();
    }

    private static SSLContext tls(String keystore, String pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void load(Path file) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
        for (Element m : children(root, "comic")) {
            comics.put(m.getAttribute("comic_id"), m);
            for (Element c : children(m, "content")) contents.put(c.getAttribute("content_id"), c);
        }
        banners.addAll(children(root, "banner"));
    }

    private static List<Element> children(Element e, String tag) {
        List<Element> l = new ArrayList<>();
        NodeList n = e.getElementsByTagName(tag);
        for (int i = 0; i < n.getLength(); i++) l.add((Element) n.item(i));
        return l;
    }

    // ---- HTTP ----

    private static void image(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath();
        Path f = dir.resolve("images").resolve(p.substring(p.lastIndexOf('/') + 1));
        if (!p.matches("/images/[\\w-]+\\.png") || !Files.isRegularFile(f)) {
            x.sendResponseHeaders(404, -1);
        } else {
            x.getResponseHeaders().set("Content-Type", "image/png");
            send(x, Files.readAllBytes(f));
        }
        x.close();
    }

    private static void api(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
        String name = x.getRequestURI().getPath().replaceFirst("^/interface/(\\w+)\\.php$", "$1");
        String xml;
        synchronized (ContentServer.class) {
            xml = reply(name, body);
        }
        if (xml == null) {
            x.sendResponseHeaders(404, -1);
        } else {
            x.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            send(x, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(UTF_8));
        }
        x.close();
    }

    private static void send(HttpExchange x, byte[] b) throws IOException {
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
    }

    private static String reply(String name, String body) {
        try {
            return switch (name) {
                case "SignUp" -> signUp(params(body, "user_id", "password", "email", "news_letter_flag", "target", "locale"));
                case "CheckUserId" -> checkUserId(params(body, "user_id"));
                case "SignIn" -> signIn(params(body, "user_id", "password"));
                case "SignOff" -> signOff(params(body, "user_id", "password"));
                case "ResetPasswd" -> resetPasswd(params(body, "user_id"));
                case "FeaturedList" -> list(params(body, "last_update_date", "locale", "target"), "0", "0", "0",
                        c -> c.getAttribute("featured").equals("1"));
                case "HotNowList" -> list(params(body, "last_update_date", "locale", "target"), "1", "0", "1", c -> true);
                case "FreeList" -> list(params(body, "last_update_date", "locale", "target"), "2", "0", "0",
                        c -> c.getAttribute("price").equals("0.00"));
                case "GenreList" -> genreList(params(body, "last_update_date", "locale", "target", "genre", "order"));
                case "GetBanners" -> banners(params(body, "last_update_date", "locale", "target"));
                case "GetComic" -> comic(params(body, "locale", "comic_id", "target", "content_include"));
                case "GetContent" -> content(params(body, "locale", "content_id", "target"));
                case "GetContentStory" -> story(params(body, "locale", "content_id", "target"));
                case "GetContentRatingStat" -> ratingStat(params(body, "content_id"));
                case "SetRating" -> setRating(params(body, "user_id", "content_id", "rating", "comment", "token"));
                case "GetRating" -> getRating(params(body, "user_id", "content_id", "token"));
                case "GetRatingComments" -> comments(params(body, "content_id"));
                default -> null;
            };
        } catch (Fail f) {
            return result(f.code, f.getMessage());
        }
    }

    /** Reads the form body: keys in the order the client sends them, each value URL-decoded. */
    private static Map<String, String> params(String body, String... keys) {
        String[] pairs = body.split("&", keys.length);
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            if (i >= pairs.length || !pairs[i].startsWith(keys[i] + "=")) throw new Fail("9020", "wrong parameter: " + keys[i]);
            m.put(keys[i], URLDecoder.decode(pairs[i].substring(keys[i].length() + 1), UTF_8));
        }
        return m;
    }

    // ---- accounts ----

    private static String signUp(Map<String, String> q) {
        String id = checkId(q.get("user_id"));
        locale(q);
        if (q.get("password").length() < 6 || !q.get("email").contains("@"))
            throw new Fail("9000", "password needs 6 characters and e-mail an @");
        Account a = new Account();
        a.password = q.get("password");
        a.email = q.get("email");
        accounts.put(id, a);
        return result("0000", "signed up");
    }

    private static String checkUserId(Map<String, String> q) {
        checkId(q.get("user_id"));
        return result("0000", "user id is free");
    }

    private static String checkId(String id) {
        if (!id.matches("[a-zA-Z][a-zA-Z0-9]{5,}")) throw new Fail("9000", "user id needs 6 letters or digits");
        if (accounts.containsKey(id)) throw new Fail("9001", "user id already taken");
        return id;
    }

    private static Account account(Map<String, String> q, boolean password) {
        Account a = accounts.get(q.get("user_id"));
        if (a == null) throw new Fail("9019", "unknown user");
        if (password && !a.password.equals(q.get("password"))) throw new Fail("9002", "wrong password");
        return a;
    }

    private static boolean loggedIn(Account a) {
        return a.token != null && System.currentTimeMillis() < a.loginAt + DAY;
    }

    private static String signIn(Map<String, String> q) {
        Account a = account(q, true);
        if (loggedIn(a)) throw new Fail("9026", "already signed in");
        a.token = UUID.randomUUID().toString().replace("-", "");
        a.loginAt = System.currentTimeMillis();
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        return "<signin_result>" + leaf("login_time", time) + leaf("login_token", a.token) + "</signin_result>";
    }

    private static String signOff(Map<String, String> q) {
        Account a = account(q, true);
        if (a.token == null) throw new Fail("9027", "not signed in");
        a.token = null;
        return result("0000", "signed off");
    }

    private static String resetPasswd(Map<String, String> q) {
        Account a = accounts.get(q.get("user_id"));
        if (a == null) throw new Fail("9030", "unknown user id");
        return result("0000", "password mail sent to " + a.email);
    }

    /** token must be base64(sha1(login token + user id)) of a login younger than a day. */
    private static String auth(Map<String, String> q) {
        String id = q.get("user_id");
        Account a = account(q, false);
        if (a.token == null) throw new Fail("9025", "signed off");
        if (!hash("SHA-1", a.token + id).equals(q.get("token"))) throw new Fail("9019", "wrong token");
        if (!loggedIn(a)) throw new Fail("9025", "login expired");
        return id;
    }

    // ---- ratings ----

    private static Map<String, String[]> ratingsOf(String contentId) {
        if (!contents.containsKey(contentId)) throw new Fail("9020", "unknown content " + contentId);
        return ratings.computeIfAbsent(contentId, k -> new LinkedHashMap<>());
    }

    private static String setRating(Map<String, String> q) {
        String id = auth(q);
        Map<String, String[]> r = ratingsOf(q.get("content_id"));
        if (!q.get("rating").matches("[0-5]")) throw new Fail("9020", "rating must be 0..5");
        r.put(id, new String[] {q.get("rating"), q.get("comment")});
        return result("0000", "rating stored");
    }

    private static String getRating(Map<String, String> q) {
        String id = auth(q);
        String[] r = ratingsOf(q.get("content_id")).get(id);
        if (r == null) throw new Fail("9014", "not rated yet");
        return "<get_rating_result>" + leaf("rating", r[0]) + leaf("comment", r[1])
                + leaf("checksum", hash("SHA-256", id + r[0])) + "</get_rating_result>";
    }

    private static String comments(Map<String, String> q) {
        Map<String, String[]> r = ratingsOf(q.get("content_id"));
        StringBuilder b = new StringBuilder("<rating_comments content_id=\"" + esc(q.get("content_id"))
                + "\" cnt=\"" + r.size() + "\">");
        r.forEach((u, v) -> b.append("<rating_comment user_id=\"").append(esc(u)).append("\">")
                .append(leaf("rating", v[0])).append(leaf("comment", v[1])).append("</rating_comment>"));
        return b + "</rating_comments>";
    }

    /** rating_count and average rating (one decimal) from the stored ratings. */
    private static String stat(String contentId) {
        Map<String, String[]> r = ratingsOf(contentId);
        double avg = r.values().stream().mapToInt(v -> Integer.parseInt(v[0])).average().orElse(0);
        return leaf("rating_count", String.valueOf(r.size())) + leaf("rating", String.format(Locale.ROOT, "%.1f", avg));
    }

    private static String ratingStat(Map<String, String> q) {
        return "<content_rating>" + stat(q.get("content_id")) + "</content_rating>";
    }

    // ---- catalogue ----

    private static String locale(Map<String, String> q) {
        String l = q.get("locale");
        if (!l.equals("0") && !l.equals("1")) throw new Fail("9020", "unknown locale " + l);
        return l;
    }

    private static Element content(String id, String code) {
        Element c = contents.get(id);
        if (c == null) throw new Fail(code, "unknown content " + id);
        return c;
    }

    private static String genre(Element content) {
        return ((Element) content.getParentNode()).getAttribute("genre");
    }

    /** Contents passing f and updated after last_update_date, newest first (order 0) or most downloaded (1). */
    private static String list(Map<String, String> q, String type, String genre, String order, Predicate<Element> f) {
        String lang = locale(q);
        String since = q.get("last_update_date").matches("\\d{14}") ? q.get("last_update_date") : "";
        Comparator<Element> by = order.equals("1")
                ? Comparator.comparingInt(c -> -Integer.parseInt(c.getAttribute("download_cnt")))
                : Comparator.comparing((Element c) -> c.getAttribute("update_date")).reversed();
        List<Element> l = contents.values().stream().filter(f)
                .filter(c -> c.getAttribute("update_date").compareTo(since) > 0).sorted(by).toList();
        StringBuilder b = new StringBuilder("<service_lists>" + leaf("language", lang) + "<service_list type=\"" + type
                + "\" genre=\"" + genre + "\" order=\"" + order + "\" cnt=\"" + l.size() + "\">");
        for (int i = 0; i < l.size(); i++)
            b.append("<content_id idx=\"").append(i).append("\">").append(l.get(i).getAttribute("content_id")).append("</content_id>");
        return b + "</service_list></service_lists>";
    }

    private static String genreList(Map<String, String> q) {
        String g = q.get("genre"), o = q.get("order");
        if (!g.matches("[0-4]") || !o.matches("[01]")) throw new Fail("9020", "genre 0..4 and order 0/1");
        return list(q, "3", g, o, c -> g.equals("0") || genre(c).equals(g));
    }

    private static String banners(Map<String, String> q) {
        StringBuilder b = new StringBuilder("<banner_list>" + leaf("language", locale(q)));
        for (Element e : banners)
            b.append("<banner id=\"").append(e.getAttribute("id")).append("\">").append(leaf("comic_id", e.getAttribute("comic_id")))
                    .append(leaf("phone_img", e.getAttribute("phone_img"))).append("</banner>");
        return b + "</banner_list>";
    }

    private static String comic(Map<String, String> q) {
        String lang = locale(q), id = q.get("comic_id");
        Element m = comics.get(id);
        if (m == null) throw new Fail("9020", "unknown comic " + id);
        StringBuilder b = new StringBuilder("<comic>" + leaf("language", lang) + leaf("comic_id", id)
                + leaf("genre", m.getAttribute("genre")) + leaf("comic_nm", m.getAttribute("comic_nm")));
        for (String tag : new String[] {"story_author", "pic_author"}) {
            Element a = children(m, tag).get(0);
            b.append('<').append(tag).append(" author_nm=\"").append(esc(a.getAttribute("author_nm"))).append("\">")
                    .append(leaf("profile", a.getAttribute("profile"))).append(leaf("major_comics", a.getAttribute("major_comics")))
                    .append("</").append(tag).append('>');
        }
        b.append(leaf("comic_rate", m.getAttribute("comic_rate")));
        if (!q.get("content_include").equals("0")) {
            b.append("<contents>");
            for (Element c : children(m, "content")) b.append(contentXml(c, lang, q.get("target")));
            b.append("</contents>");
        }
        return b + "</comic>";
    }

    private static String content(Map<String, String> q) {
        String lang = locale(q);
        return contentXml(content(q.get("content_id"), "9016"), lang, q.get("target"));
    }

    private static String contentXml(Element c, String lang, String target) {
        StringBuilder b = new StringBuilder("<content>" + leaf("language", lang)
                + leaf("comic_id", ((Element) c.getParentNode()).getAttribute("comic_id")));
        for (String k : new String[] {"content_id", "unit_no", "publish_date", "price", "view_type"})
            b.append(leaf(k, c.getAttribute(k)));
        b.append(leaf("target", target));
        for (String k : new String[] {"content_nm", "desc", "synopsis", "publisher", "phone_thumb", "banner_thumb"})
            b.append(leaf(k, c.getAttribute(k)));
        b.append(stories(c)).append("<previews>");
        List<Element> p = children(c, "preview");
        for (int i = 0; i < p.size(); i++)
            b.append("<preview idx=\"").append(i).append("\" type=\"").append(p.get(i).getAttribute("type"))
                    .append("\" target=\"0\">").append(esc(p.get(i).getTextContent())).append("</preview>");
        b.append("</previews>").append(leaf("package_nm", c.getAttribute("package_nm")))
                .append(leaf("android_title", c.getAttribute("android_title")))
                .append("<content_rating>").append(stat(c.getAttribute("content_id"))).append("</content_rating>")
                .append(leaf("update_date", c.getAttribute("update_date")))
                .append(leaf("download_cnt", c.getAttribute("download_cnt")));
        return b + "</content>";
    }

    private static String stories(Element c) {
        StringBuilder b = new StringBuilder("<stories>");
        for (Element s : children(c, "story"))
            b.append("<story no=\"").append(s.getAttribute("no")).append("\">").append(leaf("story_title", s.getAttribute("story_title")))
                    .append(leaf("story_img", s.getAttribute("story_img"))).append("</story>");
        return b + "</stories>";
    }

    private static String story(Map<String, String> q) {
        String lang = locale(q);
        Element c = content(q.get("content_id"), "9017");
        return "<content_story>" + leaf("language", lang)
                + leaf("comic_id", ((Element) c.getParentNode()).getAttribute("comic_id"))
                + leaf("content_id", c.getAttribute("content_id")) + leaf("unit_no", c.getAttribute("unit_no"))
                + stories(c) + "</content_story>";
    }

    // ---- XML and hashes ----

    private static String result(String code, String msg) {
        return "<result>" + leaf("result_code", code) + leaf("result_msg", msg) + "</result>";
    }

    private static String leaf(String tag, String text) {
        return "<" + tag + ">" + esc(text) + "</" + tag + ">";
    }

    /** Escapes markup, keeps a carriage return as &#13; and drops characters XML 1.0 can't carry. */
    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\r", "&#13;").replaceAll("[^\\t\\n\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "");
    }

    private static String hash(String algorithm, String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(text.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
