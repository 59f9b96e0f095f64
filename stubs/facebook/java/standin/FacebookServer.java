/*
 * Stand-in for Facebook (Graph API, GraphQL, mbasic/m pages) and Google Play's store page, used by
 * the tests and the start command. It serves HTTPS on 127.0.0.1:443; the host names point there
 * through stubs/facebook/hosts (-Djdk.net.hosts.file). The account it serves is a JSON state file
 * (see stubs/facebook/account.json) that requests change in place.
 *
 * stubs/facebook/facebook.p12 is both its key store and the JVM's trust store. It was made once with:
 *   keytool -genkeypair -keystore stubs/facebook/facebook.p12 -storetype PKCS12 -storepass standin
 *     -keypass standin -alias standin -keyalg EC -groupname secp256r1 -dname CN=facebook.com
 *     -ext SAN=dns:facebook.com,dns:*.facebook.com,dns:play.google.com
 *     -startdate "2020/01/01 00:00:00" -validity 36500
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookServer {
    private static final String JSON = "application/json";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String TOKEN_ERROR =
            "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}";
    private static final String LOGIN = "<html><body><form method=\"post\" action=\"/login/\">"
            + "<input type=\"text\" name=\"email\"><input type=\"password\" name=\"pass\">"
            + "<input type=\"submit\" name=\"login\" value=\"Log In\"></form></body></html>";
    private static final DateTimeFormatter GRAPH_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+0000'").withZone(ZoneOffset.UTC);
    private static final Pattern POST_PAGE = Pattern.compile("/([^/]+)/posts/([^/]+)/?");
    private static final Pattern MESSAGE_TO = Pattern.compile("ids\\[(.+)]");

    private static FacebookServer instance;
    private JSONObject state;

    private FacebookServer() {
    }

    /** Starts the server on the first call; every call reloads the state from stateFile. */
    public static synchronized FacebookServer start(String stateFile) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(stateFile)), UTF_8);
            if (instance == null) {
                FacebookServer s = new FacebookServer();
                char[] password = "standin".toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream("stubs/facebook/facebook.p12")) {
                    keys.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.setExecutor(Executors.newFixedThreadPool(4));
                server.createContext("/", s::handle);
                server.start();
                instance = s;
            }
            synchronized (instance) {
                instance.state = new JSONObject(text);
            }
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("Facebook stand-in could not start", e);
        }
    }

    /** The live state; requests change it in place. */
    public synchronized JSONObject state() {
        return state;
    }

    // ---- plumbing ----

    /** A refusal: HTTP status and a short body. */
    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refused(int status, String body) {
            super(body, null, false, false);
            this.status = status;
        }
    }

    private static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;
        final Map<String, String> cookies = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = decode(ex.getRequestURI().getRawQuery());
            form = decode(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }

        String q(String name) {
            return query.getOrDefault(name, "");
        }

        private static Map<String, String> decode(String s) {
            Map<String, String> m = new HashMap<>();
            if (s == null || s.isEmpty()) return m;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                if (!k.isEmpty()) m.putIfAbsent(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
            }
            return m;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"))
                .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        int status = 200;
        String body;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                switch (host) {
                    case "graph.facebook.com": body = graph(r); break;
                    case "www.facebook.com": body = www(r); break;
                    case "mbasic.facebook.com": body = mbasic(r); break;
                    case "m.facebook.com": body = m(r); break;
                    case "play.google.com": body = play(r); break;
                    default: throw notFound();
                }
            }
        } catch (Refused e) {
            status = e.status;
            body = e.getMessage();
        } catch (Exception e) {
            status = 400;
            body = "Bad request: " + e.getMessage();
        }
        byte[] out = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", host.equals("graph.facebook.com") ? JSON : HTML);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Refused notFound() {
        return new Refused(404, "Not found");
    }

    private String me() {
        return state.optJSONObject("account").optString("c_user");
    }

    private String account(String key) {
        return state.optJSONObject("account").optString(key);
    }

    private boolean session(Req r) {
        return me().equals(r.cookies.get("c_user")) && account("xs").equals(r.cookies.get("xs"));
    }

    /** Session and fb_dtsg checks for a form post. */
    private void checkForm(Req r) {
        if (!session(r)) throw new Refused(401, "Not logged in");
        if (!account("fb_dtsg").equals(r.form.get("fb_dtsg"))) throw new Refused(400, "Invalid fb_dtsg");
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static int indexOf(JSONArray a, String id) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).optString("id").equals(id)) return i;
        }
        return -1;
    }

    /** Removes the entry with that id from state[key]; an unknown id is refused with 400. */
    private JSONObject remove(String key, String id) throws JSONException {
        JSONArray a = state.getJSONArray(key);
        int i = indexOf(a, id);
        if (i < 0) throw new Refused(400, "Unknown id " + id);
        return (JSONObject) a.remove(i);
    }

    private static int number(String s, int otherwise) {
        return s.isEmpty() ? otherwise : Integer.parseInt(s);
    }

    private static String page(String inner) {
        return "<html><body>" + inner + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- graph.facebook.com ----

    private String graph(Req r) throws JSONException {
        if (!account("token").equals(r.query.get("access_token"))) throw new Refused(400, TOKEN_ERROR);
        String[] p = r.path.replaceFirst("^/v\\d+\\.\\d+/", "/").split("/");
        if (r.method.equals("GET") && p.length == 3 && (p[1].equals("me") || p[1].equals(me()))) {
            switch (p[2]) {
                case "likes": return edge(r, "likes", "pages", true);
                case "groups": return edge(r, "groups", "groups", true);
                case "friends": return edge(r, "friends", "friends", false);
                case "feed": return feed(r);
                default: break;
            }
        }
        throw new Refused(404, "{\"error\":{\"message\":\"Unknown path components\",\"type\":\"OAuthException\",\"code\":2500}}");
    }

    /** A list edge paged by index: after=K gives items K..K+limit-1. */
    private String edge(Req r, String edge, String key, boolean pictures) throws JSONException {
        JSONArray all = state.getJSONArray(key);
        // In this stub the after cursor is read as a plain item index, and the cursors returned
        // are index numbers. The real Graph API hands out opaque encoded cursor strings, which
        // Integer.parseInt here would reject, turning the request into a 400 Bad request.
        int limit = Math.max(1, number(r.q("limit"), 25)), from = number(r.q("after"), 0);
        int end = Math.min(all.length(), from + limit);
        JSONArray data = new JSONArray();
        for (int i = from; i < end; i++) {
            JSONObject x = all.getJSONObject(i);
            JSONObject o = new JSONObject().put("id", x.optString("id")).put("name", x.optString("name"));
            if (pictures) {
                o.put("picture", new JSONObject().put("data", new JSONObject().put("url", x.optString("picture"))));
            }
            data.put(o);
        }
        JSONObject paging = new JSONObject().put("cursors",
                new JSONObject().put("before", String.valueOf(from)).put("after", String.valueOf(from + limit)));
        if (end < all.length()) {
            paging.put("next", "https://graph.facebook.com/v3.0/me/" + edge + "?fields=" + r.q("fields")
                    + "&limit=" + limit + "&access_token=" + r.q("access_token") + "&after=" + (from + limit));
        }
        return new JSONObject().put("data", data).put("paging", paging).toString();
    }

    private boolean tagged(JSONObject post) {
        JSONArray tags = post.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            if (tags.optString(i).equals(me())) return true;
        }
        return false;
    }

    /** Posts by or tagging the account, newest first, before until (seconds), at most 100. */
    private String feed(Req r) throws JSONException {
        long until = r.q("until").isEmpty() ? Long.MAX_VALUE : Long.parseLong(r.q("until"));
        int limit = Math.max(1, number(r.q("limit"), 25)), n = Math.min(limit, 100);
        List<JSONObject> match = new ArrayList<>();
        for (JSONObject post : list(state.getJSONArray("posts"))) {
            if ((post.optString("owner").equals(me()) || tagged(post)) && post.getLong("created_time") < until) {
                match.add(post);
            }
        }
        match.sort(Comparator.comparingLong((JSONObject post) -> post.optLong("created_time")).reversed());
        List<JSONObject> shown = match.subList(0, Math.min(n, match.size()));
        JSONArray data = new JSONArray();
        for (JSONObject post : shown) {
            String owner = post.optString("owner"), id = post.optString("id");
            JSONObject o = new JSONObject().put("id", owner + "_" + id)
                    .put("created_time", GRAPH_TIME.format(Instant.ofEpochSecond(post.getLong("created_time"))));
            for (String k : new String[] {"message", "name", "type", "status_type", "picture"}) {
                if (post.has(k)) o.put(k, post.get(k));
            }
            o.put("privacy", new JSONObject().put("description", post.optString("privacy")));
            o.put("actions", new JSONArray().put(new JSONObject().put("name", "Comment")
                    .put("link", "https://www.facebook.com/" + owner + "/posts/" + id)));
            data.put(o);
        }
        JSONObject paging = new JSONObject();
        if (!shown.isEmpty()) {
            long oldest = shown.get(shown.size() - 1).getLong("created_time");
            if (match.get(match.size() - 1).getLong("created_time") < oldest) {
                paging.put("next", "https://graph.facebook.com/v3.0/" + me() + "/feed?fields=" + r.q("fields")
                        + "&limit=" + limit + "&access_token=" + r.q("access_token") + "&until=" + oldest
                        + "&__paging_token=enc_" + oldest);
            }
        }
        return new JSONObject().put("data", data).put("paging", paging).toString();
    }

    // ---- www.facebook.com ----

    private String www(Req r) throws JSONException {
        switch (r.method + " " + r.path) {
            case "POST /api/graphql/": return graphql(r);
            case "POST /ajax/mercury/delete_thread.php": {
                checkForm(r);
                JSONArray deleted = new JSONArray(), threads = state.getJSONArray("conversations");
                for (int i = 0; r.form.containsKey("ids[" + i + "]"); i++) {
                    String id = r.form.get("ids[" + i + "]");
                    int at = indexOf(threads, id);
                    if (at >= 0) {
                        threads.remove(at);
                        deleted.put(id);
                    }
                }
                return "for (;;);" + new JSONObject().put("__ar", 1)
                        .put("payload", new JSONObject().put("deleted", deleted));
            }
            default: throw notFound();
        }
    }

    private static String data(String field, String key, String id) throws JSONException {
        return new JSONObject().put("data", new JSONObject().put(field,
                new JSONObject().put(key, new JSONObject().put("id", id)))).toString();
    }

    private static String viewer(String field, JSONArray items, String itemsKey, JSONObject pageInfo)
            throws JSONException {
        return new JSONObject().put("data", new JSONObject().put("viewer", new JSONObject().put(field,
                new JSONObject().put(itemsKey, items).put("page_info", pageInfo)))).toString();
    }

    /** A friend-request node: name, id, gender (when known), picture, mutual friends. */
    private static JSONObject person(JSONObject x) throws JSONException {
        String id = x.optString("id");
        JSONObject node = new JSONObject().put("name", x.optString("name")).put("id", id);
        if (x.has("gender")) node.put("gender", x.optString("gender"));
        return node.put("profile_picture", new JSONObject().put("uri", "https://graph.facebook.com/" + id + "/picture"))
                .put("social_context", new JSONObject().put("text", x.optInt("mutual") + " mutual friends"));
    }

    private String graphql(Req r) throws JSONException {
        checkForm(r);
        if (r.form.containsKey("av") && !me().equals(r.form.get("av"))) throw new Refused(400, "Invalid av");
        JSONObject v = new JSONObject(r.form.getOrDefault("variables", "{}"));
        JSONObject in = v.has("input") ? v.getJSONObject("input") : new JSONObject();
        String cursor = v.isNull("cursor") ? "" : v.optString("cursor");
        int count = Math.max(1, v.optInt("count", 10));
        switch (r.form.getOrDefault("doc_id", "")) {
            case "3510627399024993":
                return data("page_unlike", "page", remove("pages", in.optString("page_id")).optString("id"));
            case "2018579381571489":
                return data("group_leave", "group", remove("groups", in.optString("group_id")).optString("id"));
            case "3226051994092510": {
                String id = remove("outgoing", in.optString("cancelled_friend_requestee_id")).optString("id");
                return data("friend_request_cancel", "cancelled_friend_requestee", id);
            }
            case "4037584816286780": {
                String id = remove("incoming", in.optString("friend_requester_id")).optString("id");
                return data("friend_request_delete", "friend_requester", id);
            }
            case "3734958129951117": {
                JSONObject x = remove("incoming", in.optString("friend_requester_id"));
                state.getJSONArray("friends").put(new JSONObject().put("id", x.optString("id")).put("name", x.optString("name")));
                return data("friend_request_accept", "friend_requester", x.optString("id"));
            }
            case "4197414966995373":
            case "3032982086830073": {
                JSONArray out = state.getJSONArray("outgoing"), edges = new JSONArray();
                int from = cursor.isEmpty() ? 0 : indexOf(out, cursor) + 1;
                if (from == 0 && !cursor.isEmpty()) throw new Refused(400, "Unknown cursor " + cursor);
                int end = Math.min(out.length(), from + count);
                for (int i = from; i < end; i++) edges.put(new JSONObject().put("node", person(out.getJSONObject(i))));
                return viewer("outgoing_friend_requests_connection", edges, "edges",
                        new JSONObject().put("has_next_page", end < out.length()));
            }
            case "4054077271329889": {
                JSONArray incoming = state.getJSONArray("incoming"), edges = new JSONArray();
                int from = number(cursor, 0), end = Math.min(incoming.length(), from + count);
                for (int i = from; i < end; i++) {
                    JSONObject x = incoming.getJSONObject(i);
                    edges.put(new JSONObject().put("time", x.optLong("time")).put("node", person(x)));
                }
                return viewer("friending_possibilities", edges, "edges", new JSONObject()
                        .put("has_next_page", end < incoming.length()).put("end_cursor", String.valueOf(end)));
            }
            case "3336396659757871": {
                // the cursor is the last thread's updated_time_precise (ms): the page holds older ones
                long before = v.isNull("cursor") ? Long.MAX_VALUE : v.getLong("cursor");
                List<JSONObject> threads = new ArrayList<>();
                for (JSONObject t : list(state.getJSONArray("conversations"))) {
                    if (t.optLong("updated_time") * 1000 < before) threads.add(t);
                }
                threads.sort(Comparator.comparingLong((JSONObject t) -> t.optLong("updated_time")).reversed());
                int limit = Math.max(1, v.optInt("count", 20));
                JSONArray nodes = new JSONArray();
                for (JSONObject t : threads.subList(0, Math.min(limit, threads.size()))) {
                    nodes.put(new JSONObject()
                            .put("thread_key", new JSONObject().put("other_user_id", t.optString("id")))
                            .put("name", t.optString("name"))
                            .put("messages_count", t.optInt("message_count"))
                            .put("updated_time_precise", String.valueOf(t.optLong("updated_time") * 1000)));
                }
                return viewer("message_threads", nodes, "nodes",
                        new JSONObject().put("has_next_page", threads.size() > limit));
            }
            default: throw new Refused(400, "Unknown doc_id");
        }
    }

    // ---- mbasic.facebook.com ----

    private JSONObject post(String id) throws JSONException {
        JSONArray posts = state.getJSONArray("posts");
        int i = indexOf(posts, id);
        return i < 0 ? null : posts.getJSONObject(i);
    }

    /** A post owned by the account, else 404. */
    private JSONObject ownPost(Req r) throws JSONException {
        JSONObject post = post(r.q("story_fbid"));
        if (post == null || !post.optString("owner").equals(me())) throw notFound();
        return post;
    }

    /** A post the account is tagged in, else 404. */
    private JSONObject taggedPost(Req r) throws JSONException {
        JSONObject post = post(r.q("story_fbid"));
        if (post == null || !tagged(post)) throw notFound();
        return post;
    }

    private void untag(JSONObject post) throws JSONException {
        JSONArray tags = post.getJSONArray("tags");
        for (int i = tags.length() - 1; i >= 0; i--) {
            if (tags.optString(i).equals(me())) tags.remove(i);
        }
    }

    private boolean friend(String id) throws JSONException {
        return indexOf(state.getJSONArray("friends"), id) >= 0;
    }

    private String mbasic(Req r) throws JSONException {
        String key = r.method + " " + r.path, id = r.q("story_fbid");
        if (key.equals("GET /")) {
            if (!session(r)) return LOGIN;
            return page("<form method=\"post\" action=\"/composer/mbasic/?av=" + me() + "\">"
                    + "<input type=\"hidden\" name=\"fb_dtsg\" value=\"" + escape(account("fb_dtsg")) + "\">"
                    + "<textarea name=\"xc_message\"></textarea>"
                    + "<input type=\"submit\" name=\"view_post\" value=\"Post\"></form>");
        }
        if (!session(r)) throw new Refused(401, "Not logged in");
        switch (key) {
            case "GET /story.php":
                ownPost(r);
                return page("<a href=\"/privacyx/selector/?story_fbid=" + id + "&amp;px=1\">Edit privacy</a> "
                        + "<a href=\"/delete.php?story_fbid=" + id + "&amp;id=" + me() + "\">Delete</a>");
            case "GET /delete.php":
                ownPost(r);
                return page("<div>Delete this post?</div>"
                        + "<a href=\"/a/delete.php?story_fbid=" + id + "&amp;id=" + me() + "\">Delete</a>");
            case "POST /a/delete.php":
                checkForm(r);
                ownPost(r);
                remove("posts", id);
                return page("<div>Post deleted</div>");
            case "GET /privacyx/selector/": {
                ownPost(r);
                StringBuilder links = new StringBuilder();
                String[][] options = {{"Public", "public"}, {"Friends", "friends"}, {"Only me", "only_me"}};
                for (String[] o : options) {
                    links.append("<a aria-label=\"").append(o[0]).append("\" href=\"/a/privacy/?story_fbid=").append(id)
                            .append("&amp;privacyx=").append(o[1]).append("\">").append(o[0]).append("</a>");
                }
                return page(links.toString());
            }
            case "GET /a/privacy/": {
                JSONObject post = ownPost(r);
                String privacy;
                switch (r.q("privacyx")) {
                    case "public": privacy = "Public"; break;
                    case "friends": privacy = "Your friends"; break;
                    case "only_me": privacy = "Only me"; break;
                    default: throw new Refused(400, "Unknown privacy");
                }
                post.put("privacy", privacy);
                return page("<div>Privacy: " + privacy + "</div>");
            }
            case "GET /nfx/basic/question/":
                untag(taggedPost(r));
                return page("<div>Tag removed</div>");
            case "GET /nfx/basic/direct_actions/":
                taggedPost(r);
                return page("<form method=\"post\" action=\"/nfx/basic/handle_action/?story_fbid=" + id + "&amp;x=1\">"
                        + "<input type=\"radio\" name=\"action_key\" value=\"UNTAG\">Remove tag"
                        + "<input type=\"submit\" name=\"submit\" value=\"Submit\"></form>");
            case "POST /nfx/basic/handle_action/":
                checkForm(r);
                if (!"UNTAG".equals(r.form.get("action_key"))) throw new Refused(400, "Unknown action");
                untag(taggedPost(r));
                return page("<div>Tag removed</div>");
            case "POST /messages/send/":
                checkForm(r);
                return send(r);
            case "POST /composer/mbasic/": {
                checkForm(r);
                if (r.query.containsKey("av") && !r.q("av").equals(me())) throw new Refused(400, "Invalid av");
                String target = r.form.getOrDefault("target", "");
                if (!friend(target)) throw new Refused(400, "Not a friend");
                state.getJSONArray("timeline_posts").put(new JSONObject().put("target", target)
                        .put("message", r.form.getOrDefault("xc_message", ""))
                        .put("time", System.currentTimeMillis() / 1000));
                return page("<div>Posted</div>");
            }
            default: {
                Matcher m = POST_PAGE.matcher(r.path);
                if (!r.method.equals("GET") || !m.matches()) throw notFound();
                JSONObject post = post(m.group(2));
                if (post == null || !post.optString("owner").equals(m.group(1))) throw notFound();
                String links = "";
                if (tagged(post) && post.optString("untag").equals("form")) {
                    links = "<a href=\"/nfx/basic/direct_actions/?story_fbid=" + m.group(2) + "&amp;x=1\">More options</a>";
                } else if (tagged(post)) {
                    links = "<a href=\"/nfx/basic/question/?story_fbid=" + m.group(2) + "&amp;action=untag\">Remove Tag</a>";
                }
                return page("<div>Post</div>" + links);
            }
        }
    }

    /** Appends a message to the conversation with the friend in ids[...]; makes it when new. */
    private String send(Req r) throws JSONException {
        String to = "";
        for (String k : r.form.keySet()) {
            Matcher m = MESSAGE_TO.matcher(k);
            if (m.matches()) to = m.group(1);
        }
        if (!friend(to)) throw new Refused(400, "Not a friend");
        JSONArray threads = state.getJSONArray("conversations"), friends = state.getJSONArray("friends");
        int i = indexOf(threads, to);
        JSONObject thread = i >= 0 ? threads.getJSONObject(i) : new JSONObject().put("id", to)
                .put("name", friends.getJSONObject(indexOf(friends, to)).optString("name"))
                .put("message_count", 0).put("messages", new JSONArray());
        if (i < 0) threads.put(thread);
        long now = System.currentTimeMillis() / 1000;
        thread.getJSONArray("messages").put(new JSONObject().put("from", me())
                .put("text", r.form.getOrDefault("body", "")).put("time", now));
        thread.put("message_count", thread.optInt("message_count") + 1).put("updated_time", now);
        return page("<div>Message sent</div>");
    }

    // ---- m.facebook.com and play.google.com ----

    private String m(Req r) throws JSONException {
        // This stub serves one m.facebook.com path and gives 404 for every other, unlike the real
        // mobile site, which serves many pages.
        if (!(r.method + " " + r.path).equals("GET /composer/ocelot/async_loader/")) throw notFound();
        if (!session(r)) return LOGIN;
        return page("<script>require(\"ComposerInit\").init("
                + new JSONObject().put("accessToken", account("token")).put("actorID", me()) + ");</script>");
    }

    private String play(Req r) throws JSONException {
        // Only the store page for this one app id is served. Any other app or store path gives 404
        // in this stub, unlike Google Play.
        if (!r.method.equals("GET") || !r.path.equals("/store/apps/details") || !r.q("id").equals("com.telnevex.toolbox")) {
            throw notFound();
        }
        return page("<div class=\"hAyfc\"><div class=\"BgcNfc\">Current Version</div><span class=\"htlgb\">"
                + "<div class=\"IQ1z0d\"><span class=\"htlgb\">" + escape(state.optString("store_version"))
                + "</span></div></span></div>");
    }
}
