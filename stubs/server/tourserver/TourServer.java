// Stand-in for the app's tour web site, used by the tests and the start command; not part of the app.
// It answers the JSON API the app's screens read; every answer is computed from tours.json
// (a class-path resource) and the request.
package tourserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A tiny HTTP/1.1 server on 127.0.0.1 (GET only, one request per connection). It reads requests
 * from a plain ServerSocket rather than com.sun.net.httpserver.HttpServer because the app sends
 * raw '|' in query strings (OkHttp leaves it unescaped) and HttpServer rejects those with 400.
 */
public final class TourServer {
    private final JSONObject data;
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "tourserver");
        t.setDaemon(true);
        return t;
    });
    private final String base;

    /** Loads /tourserver/tours.json and starts serving on a free port of 127.0.0.1. */
    public static TourServer start() {
        try (InputStream in = TourServer.class.getResourceAsStream("/tourserver/tours.json")) {
            if (in == null) throw new IllegalStateException("/tourserver/tours.json is not on the class path");
            return new TourServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("TourServer could not start", e);
        }
    }

    private TourServer(JSONObject data) throws IOException {
        this.data = data;
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + socket.getLocalPort();
        pool.execute(this::acceptLoop);
    }

    public int port() { return socket.getLocalPort(); }

    public void stop() {
        try { socket.close(); } catch (IOException ignored) { }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (Exception e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            client.setSoTimeout(10_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) return;
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) { } // skip headers
            String[] parts = requestLine.split(" ");
            String[] reply; // {status, content type, body}
            try {
                reply = parts.length < 2 ? new String[] {"400 Bad Request", "text/plain", "bad request"} : route(parts[1]);
            } catch (Exception e) {
                reply = new String[] {"500 Internal Server Error", "text/plain", String.valueOf(e)};
            }
            byte[] body = reply[2].getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + reply[0] + "\r\nContent-Type: " + reply[1] + "; charset=utf-8\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n";
            OutputStream out = client.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException ignored) {
            // the client went away
        }
    }

    // ---- routing ----

    private String[] route(String target) throws Exception {
        if (target.startsWith("http://")) target = target.substring(target.indexOf('/', 7)); // absolute form
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> p = query(q < 0 ? "" : target.substring(q + 1));
        if (path.endsWith("/config.json")) return json(config());
        if (path.startsWith("/page/")) return page(path, q < 0 ? "" : target.substring(q + 1));
        switch (path) {
            case "/categories": return json(categories());
            case "/private": return json(privateGroups(p.getOrDefault("id", "")));
            case "/sg": return json(smallGroups());
            case "/search": return json(search(p));
            case "/favorite": return json(favorites(p.getOrDefault("code", "")));
            case "/faq": return json(new JSONObject().put("FQA", data.getJSONArray("faq")));
            case "/reviews": return json(reviewPage(p.getOrDefault("page", "")));
            case "/review": return json(review(p.getOrDefault("id", "")));
            case "/inquiry/private": case "/inquiry/sg": case "/inquiry/oneday": case "/inquiry/tailor":
                return new String[] {"200 OK", "text/plain", String.valueOf(inquiryOk(path.substring(9), p))};
            default: return new String[] {"404 Not Found", "text/plain", "not found: " + path};
        }
    }

    /** Splits a query string; both "%7C" and a raw '|' come out as '|', and '+' as a space. */
    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) { // a stray '%'
            return s;
        }
    }

    private static String[] json(Object body) { return new String[] {"200 OK", "application/json", body.toString()}; }

    private static String[] page(String path, String query) {
        String what = (path.substring(6) + (query.isEmpty() ? "" : "?" + decode(query)))
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return new String[] {"200 OK", "text/html", "<!DOCTYPE html><html><body><h1>Stand-in page</h1><p>" + what + "</p></body></html>"};
    }

    // ---- responses ----

    private JSONObject config() throws Exception {
        JSONArray adv = new JSONArray();
        for (int i = 0; i < data.getJSONArray("adv").length(); i++) adv.put(img(data.getJSONArray("adv").getString(i)));
        JSONArray cities = new JSONArray(data.getJSONArray("searchCities").toString());
        if (cities.length() == 0 || !"Any".equals(cities.getString(cities.length() - 1))) cities.put("Any");
        JSONObject api = new JSONObject()
                .put("adv", adv)
                .put("faq", base + "/faq")
                .put("oneDayTour", new JSONObject().put("inquiry", base + "/inquiry/oneday"))
                .put("aboutus", base + "/page/aboutus")
                .put("service", base + "/page/service")
                .put("tailor", new JSONObject().put("China", data.getJSONArray("tailorChina"))
                        .put("OtherAsiaCountries", data.getJSONArray("otherCountries")).put("inquiry", base + "/inquiry/tailor"))
                .put("myFavorite2", base + "/favorite?code=")
                .put("discount", new JSONObject().put("pic", img("discount.png")).put("page", base + "/page/discount"))
                .put("reviews", new JSONObject().put("list", base + "/reviews?page=").put("detail", base + "/review?id="))
                .put("tourSearch", new JSONObject().put("city", cities).put("query2", base + "/search"))
                .put("tour_private", new JSONObject().put("list", base + "/private?id=")
                        .put("inquiry", base + "/inquiry/private").put("detail", base + "/page/detail?u="))
                .put("tour_sg", new JSONObject().put("list", base + "/sg").put("inquiry", base + "/inquiry/sg"));
        JSONObject index = new JSONObject()
                .put("sg", new JSONObject().put("img", img("banner.png")).put("list2", base + "/page/sg"))
                .put("private", new JSONObject().put("list2", base + "/categories").put("detail2", base + "/page/detail?u="));
        return new JSONObject().put("api", api).put("index", index).put("paypalFee", data.getString("paypalFee"));
    }

    private JSONArray categories() throws Exception {
        JSONArray out = new JSONArray();
        JSONArray cats = data.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            out.put(new JSONObject().put("title", c.getString("title")).put("pic", img(c.getString("pic"))).put("url", c.getString("id")));
        }
        return out;
    }

    private JSONArray privateGroups(String id) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray cats = data.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) {
            if (!cats.getJSONObject(i).getString("id").equals(id)) continue;
            JSONArray groups = cats.getJSONObject(i).getJSONArray("groups");
            for (int g = 0; g < groups.length(); g++) {
                JSONObject group = groups.getJSONObject(g);
                JSONArray items = new JSONArray();
                JSONArray codes = group.getJSONArray("tours");
                for (int k = 0; k < codes.length(); k++) {
                    JSONObject t = tour(codes.getString(k));
                    if (t == null) continue;
                    String price = t.has("price") ? String.format(Locale.US, "$%,d", t.getInt("price")) : "";
                    items.put(new JSONObject().put("title", t.getString("title")).put("price", price)
                            .put("intro", t.getString("intro")).put("desp", t.getString("desp")).put("code", t.getString("code"))
                            .put("isSG", t.getInt("isSG")).put("url", t.getString("url")).put("tp", t.getString("tp")));
                }
                out.put(new JSONObject().put("pic", img(group.getString("pic"))).put("code", group.getString("code"))
                        .put("groupName", group.getString("groupName")).put("title", group.getString("title")).put("items", items));
            }
        }
        return out;
    }

    private JSONArray smallGroups() throws Exception {
        JSONArray out = new JSONArray();
        JSONArray tours = data.getJSONArray("tours");
        for (int i = 0; i < tours.length(); i++) {
            JSONObject t = tours.getJSONObject(i);
            if (t.getInt("isSG") != 1) continue;
            out.put(new JSONObject().put("name", t.getString("code")).put("title", t.getString("title")).put("pic", img(t.getString("pic")))
                    .put("intro", t.getString("intro")).put("price", digits(t)).put("isHot", t.getInt("isHot")).put("url", t.getString("url")));
        }
        return out;
    }

    /** sg=0|1, city=A|B (spaces and case ignored, empty = any), day=1|3 (bands of 5 days, 4 = over 15, empty = any). */
    private JSONArray search(Map<String, String> p) throws Exception {
        String sg = p.getOrDefault("sg", "").trim();
        String[] cities = p.getOrDefault("city", "").split("[|,]");
        String[] bands = p.getOrDefault("day", "").split("[|,]");
        JSONArray out = new JSONArray();
        JSONArray tours = data.getJSONArray("tours");
        for (int i = 0; i < tours.length(); i++) {
            JSONObject t = tours.getJSONObject(i);
            if (!sg.isEmpty() && !sg.equals(String.valueOf(t.getInt("isSG")))) continue;
            if (!anyCity(t.getJSONArray("cities"), cities) || !anyBand(t.getInt("days"), bands)) continue;
            out.put(card(t).put("days", t.getInt("days")).put("isHot", t.getInt("isHot")));
        }
        return out;
    }

    private static boolean anyCity(JSONArray tourCities, String[] wanted) throws Exception {
        boolean filtered = false;
        for (String w : wanted) {
            String want = w.replace(" ", "").toLowerCase(Locale.ROOT);
            if (want.isEmpty()) continue;
            if (want.equals("any")) return true;
            filtered = true;
            for (int i = 0; i < tourCities.length(); i++) {
                if (tourCities.getString(i).replace(" ", "").toLowerCase(Locale.ROOT).equals(want)) return true;
            }
        }
        return !filtered;
    }

    private static boolean anyBand(int days, String[] bands) {
        boolean filtered = false;
        for (String b : bands) {
            if (b.trim().isEmpty()) continue;
            filtered = true;
            int band = days <= 5 ? 1 : days <= 10 ? 2 : days <= 15 ? 3 : 4;
            if (b.trim().equals(String.valueOf(band))) return true;
        }
        return !filtered;
    }

    private JSONArray favorites(String codes) throws Exception {
        JSONArray out = new JSONArray();
        for (String code : codes.split("[|]")) {
            JSONObject t = tour(code.trim());
            if (t != null) out.put(card(t));
        }
        return out;
    }

    private JSONArray reviewPage(String page) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray reviews = data.getJSONArray("reviews");
        int n;
        try { n = Integer.parseInt(page.trim()); } catch (NumberFormatException e) { return out; }
        if (n < 1 || n > reviews.length()) return out;
        for (int i = (n - 1) * 2; i < Math.min(n * 2, reviews.length()); i++) {
            JSONObject r = reviews.getJSONObject(i);
            out.put(new JSONObject().put("id", r.getString("id")).put("content", r.getString("content"))
                    .put("date", r.getString("date")).put("photo", imgOrEmpty(r.optString("photo", ""))));
        }
        return out;
    }

    private JSONArray review(String id) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray reviews = data.getJSONArray("reviews");
        for (int i = 0; i < reviews.length(); i++) {
            JSONObject r = reviews.getJSONObject(i);
            if (!r.getString("id").equals(id.trim())) continue;
            out.put(new JSONObject().put("guest", r.getString("guest")).put("country", r.getString("country"))
                    .put("email", r.optString("email", "")).put("photo", imgOrEmpty(r.optString("photo", "")))
                    .put("itinerary", r.getString("itinerary")).put("date", r.getString("date")).put("content", r.getString("content")));
        }
        return out;
    }

    /** kind is private, sg, oneday or tailor; true when the fields that form needs are filled in. */
    private boolean inquiryOk(String kind, Map<String, String> p) {
        for (String key : new String[] {"adults", "Nationality", "Email", "phone"}) if (blank(p.get(key))) return false;
        if (kind.equals("tailor")) {
            return !blank(p.get("choice")) && !(blank(p.get("chinaDes")) && blank(p.get("otheraiaDes")));
        }
        if (kind.equals("sg") && blank(p.get("data"))) return false;
        return !blank(p.get("Tourcode")) && tour(p.get("Tourcode").trim()) != null;
    }

    // ---- helpers ----

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    private JSONObject tour(String code) {
        JSONArray tours = data.optJSONArray("tours");
        for (int i = 0; tours != null && i < tours.length(); i++) {
            JSONObject t = tours.optJSONObject(i);
            if (t != null && t.optString("code").equals(code)) return t;
        }
        return null;
    }

    /** The fields search and favorites share. */
    private JSONObject card(JSONObject t) throws Exception {
        return new JSONObject().put("code", t.getString("code")).put("title", t.getString("title")).put("pic", img(t.getString("pic")))
                .put("intro", t.getString("intro")).put("price", digits(t)).put("isSG", t.getInt("isSG")).put("url", t.getString("url"));
    }

    private static String digits(JSONObject t) throws Exception { return t.has("price") ? String.valueOf(t.getInt("price")) : ""; }

    private String img(String name) { return base + "/img/" + name; }

    private String imgOrEmpty(String name) { return name.isEmpty() ? "" : img(name); }
}
