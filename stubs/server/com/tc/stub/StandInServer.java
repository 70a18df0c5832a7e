/*
 * Stand-in for the outside web services the site guide talks to, which these machines cannot
 * reach: the user service (register, login, position), the rating service (a POI's marks; rating
 * a POI) and the Sina Weibo status API (statuses/update.json, statuses/upload.json with a photo;
 * sign-in is not rebuilt, the one token WEIBO_TOKEN is accepted). It keeps what it is sent in
 * memory while it runs and listens on 127.0.0.1 only. The app finds it through
 * src/main/res/values/services.xml (service_url, weibo_url).
 * It also stands in for the plan-check service (POST /plansvcs/check, the plan file as the multipart
 * part planxml, as PlanUtil.postMyPlan2Check sends it; the app finds it through the system property
 * plan.check.url). It checks the plan it is sent against its own day: five sections (morning 08:00-12:00,
 * lunch 11:30-13:30, afternoon 13:00-18:00, dinner 17:30-19:30, evening 19:00-23:00) and a visit's length
 * by item type. It answers one line per problem, "day section type id level text" (section 0-4, level 1 an
 * error, 2 a warning; the text has no ':'): an item closed for the whole of its section (error), a section
 * holding more visits than its time allows, or an item more than 15 km from the one before it that day
 * (warnings). At most one problem per item, the error first; no problem, an empty answer.
 *
 *   java stubs/server/com/tc/stub/StandInServer.java [port]      (default 8765)
 *
 * Requests are form POSTs; answers are key=value lines (the plan check's as above); a malformed
 * request gets 400. GET /state lists what it holds.
 */
package com.tc.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInServer {

    public static final int DEFAULT_PORT = 8765;
    /** The Weibo access token the stand-in accepts (the app's R.string.weibo_token). */
    public static final String WEIBO_TOKEN = "standin-weibo-token";

    /** A request: its form fields (text) and uploaded files (multipart). */
    public static class Request {
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final String method;

        Request(String method) {
            this.method = method;
        }

        /** A field that must be there and not be empty. */
        public String need(String name) {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new IllegalArgumentException("missing " + name);
            }
            return value;
        }

        public int needInt(String name, int min, int max) {
            int value;
            try {
                value = Integer.parseInt(need(name));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad " + name);
            }
            if (value < min || value > max) {
                throw new IllegalArgumentException("bad " + name);
            }
            return value;
        }
    }

    /** Answers a request with key=value lines; IllegalArgumentException means 400. */
    private interface Handler {
        String answer(Request request);
    }

    /** A posted Weibo status, with its photo or null. */
    public static class Status {
        public final String text;
        public final byte[] photo;

        Status(String text, byte[] photo) {
            this.text = text;
            this.photo = photo;
        }
    }

    // What it holds (guarded by the class lock).
    /** "application user", one per registered user */
    public static final Set<String> users = new LinkedHashSet<>();
    /** "application user", one per login */
    public static final List<String> logins = new ArrayList<>();
    /** "application user lat lon", one per position sent */
    public static final List<String> positions = new ArrayList<>();
    /** "application type poi" -> every mark (0-10) given */
    public static final Map<String, List<Integer>> ratings = new LinkedHashMap<>();
    public static final List<Status> statuses = new ArrayList<>();

    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("stand-in services on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handle("/register", StandInServer::register);
        handle("/login", StandInServer::login);
        handle("/position", StandInServer::position);
        handle("/mark", StandInServer::mark);
        handle("/comment", StandInServer::comment);
        handle("/2/statuses/update.json", StandInServer::weibo);
        handle("/2/statuses/upload.json", StandInServer::weibo);
        handle("/plansvcs/check", StandInServer::planCheck);
        handle("/state", request -> state());
        server.start();
    }

    /** Stops it; what it held is forgotten. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        users.clear();
        logins.clear();
        positions.clear();
        ratings.clear();
        statuses.clear();
    }

    private static void handle(String path, Handler handler) {
        server.createContext(path, exchange -> {
            int code = 200;
            String body;
            try {
                Request request = read(exchange);
                synchronized (StandInServer.class) {
                    body = handler.answer(request);
                }
            } catch (IllegalArgumentException e) {
                code = 400;
                body = "status=ERROR\nmessage=" + e.getMessage() + "\n";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    // ---- the user service

    static String register(Request r) {
        users.add(r.need("application") + " " + r.need("user"));
        return "status=OK\n";
    }

    static String login(Request r) {
        String who = r.need("application") + " " + r.need("user");
        if (!users.contains(who)) {
            throw new IllegalArgumentException("not registered");
        }
        logins.add(who);
        return "status=OK\n";
    }

    static String position(Request r) {
        String who = r.need("application") + " " + r.need("user");
        double lat = number(r.need("lat"), 90);
        double lon = number(r.need("lon"), 180);
        positions.add(who + " " + lat + " " + lon);
        return "status=OK\n";
    }

    // ---- the rating service

    static String mark(Request r) {
        return marks(ratings.getOrDefault(key(r), new ArrayList<>()));
    }

    static String comment(Request r) {
        String key = key(r);
        int mark = r.needInt("mark", 0, 10);
        ratings.computeIfAbsent(key, k -> new ArrayList<>()).add(mark);
        return "status=OK\n" + marks(ratings.get(key));
    }

    private static String key(Request r) {
        return r.need("application") + " " + r.need("type") + " " + r.needInt("poi", 0, Integer.MAX_VALUE);
    }

    private static String marks(List<Integer> marks) {
        double sum = 0;
        for (int m : marks) {
            sum += m;
        }
        return "markCount=" + marks.size() + "\navgerageMark="
                + String.format(Locale.ROOT, "%.2f", marks.isEmpty() ? 0 : sum / marks.size()) + "\n";
    }

    // ---- Sina Weibo

    static String weibo(Request r) {
        if (!"POST".equals(r.method) || !WEIBO_TOKEN.equals(r.params.get("access_token"))) {
            throw new IllegalArgumentException("bad access_token");
        }
        statuses.add(new Status(r.need("status"), r.files.get("pic")));
        return "id=" + statuses.size() + "\n";
    }

    // ---- the plan check

    /** A day's five sections (the app's R.array.plan_section), in minutes of the day: from, to. */
    private static final int[][] SECTIONS = { { 480, 720 }, { 690, 810 }, { 780, 1080 }, { 1050, 1170 }, { 1140, 1380 } };
    /** Minutes a visit takes, by item type: favourite, site, restaurant, hotel (the night), shopping, fun. */
    private static final int[] STAY = { 60, 150, 60, 0, 90, 120 };
    private static final double TOO_FAR_KM = 15;

    static String planCheck(Request r) {
        byte[] xml = r.files.get("planxml");
        if (xml == null) {
            throw new IllegalArgumentException("missing planxml");
        }
        Document plan;
        try {
            plan = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IllegalArgumentException("bad planxml");
        }
        StringBuilder answer = new StringBuilder();
        NodeList days = plan.getElementsByTagName("day");
        for (int d = 0; d < days.getLength(); d++) {
            Element day = (Element) days.item(d);
            NodeList sections = day.getElementsByTagName("section");
            if (sections.getLength() > SECTIONS.length) {
                throw new IllegalArgumentException("bad day");
            }
            Element before = null;
            for (int s = 0; s < sections.getLength(); s++) {
                int used = 0;
                NodeList items = ((Element) sections.item(s)).getElementsByTagName("item");
                for (int i = 0; i < items.getLength(); i++) {
                    Element item = (Element) items.item(i);
                    int type = Integer.parseInt(item.getAttribute("type"));
                    if (type < 0 || type >= STAY.length) {
                        throw new IllegalArgumentException("bad type");
                    }
                    used += STAY[type];
                    String problem = null;
                    if (closed(item.getAttribute("times"), SECTIONS[s])) {
                        problem = "1 此时段未开放";
                    } else if (used > SECTIONS[s][1] - SECTIONS[s][0]) {
                        problem = "2 此时段安排过满";
                    } else if (before != null && km(before, item) > TOO_FAR_KM) {
                        problem = "2 离上一处太远";
                    }
                    if (problem != null) {
                        answer.append(Integer.parseInt(day.getAttribute("no"))).append(' ').append(s).append(' ')
                                .append(type).append(' ').append(Integer.parseInt(item.getAttribute("id")))
                                .append(' ').append(problem).append('\n');
                    }
                    before = item;
                }
            }
        }
        return answer.toString();
    }

    /** Opening times "HH:MM-HH:MM" (closing after midnight allowed; "" unknown) miss the section entirely. */
    private static boolean closed(String times, int[] section) {
        if (times.isEmpty()) {
            return false;
        }
        Matcher m = Pattern.compile("(\\d\\d?):(\\d\\d)-(\\d\\d?):(\\d\\d)").matcher(times);
        if (!m.matches()) {
            throw new IllegalArgumentException("bad times " + times);
        }
        int open = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
        int close = Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4));
        if (close <= open) {
            close += 1440;
        }
        return Math.min(close, section[1]) <= Math.max(open, section[0])
                && Math.min(close - 1440, section[1]) <= Math.max(open - 1440, section[0]);
    }

    /** Great-circle distance of two items (their lat, lon attributes). */
    private static double km(Element a, Element b) {
        double lat1 = Math.toRadians(Double.parseDouble(a.getAttribute("lat")));
        double lat2 = Math.toRadians(Double.parseDouble(b.getAttribute("lat")));
        double dLon = Math.toRadians(Double.parseDouble(b.getAttribute("lon")) - Double.parseDouble(a.getAttribute("lon")));
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    // ---- what it holds

    public static synchronized String state() {
        StringBuilder s = new StringBuilder();
        users.forEach(who -> s.append("user ").append(who).append('\n'));
        logins.forEach(who -> s.append("login ").append(who).append('\n'));
        positions.forEach(p -> s.append("position ").append(p).append('\n'));
        ratings.forEach((key, marks) -> s.append("rating ").append(key).append(' ').append(marks).append('\n'));
        for (Status st : statuses) {
            s.append("weibo ").append(st.text.replace('\n', ' '))
                    .append(st.photo == null ? "" : " [photo " + st.photo.length + " bytes]").append('\n');
        }
        return s.toString();
    }

    // ---- reading requests

    private static double number(String value, double limit) {
        try {
            double d = Double.parseDouble(value);
            if (Math.abs(d) <= limit) {
                return d;
            }
        } catch (NumberFormatException e) {
            // falls through
        }
        throw new IllegalArgumentException("bad number " + value);
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null) {
            type = "";
        }
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && boundary.find()) {
            multipart(body, boundary.group(1), request);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.US_ASCII), request.params);
        }
        return request;
    }

    private static void form(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body; bytes are kept one char each (ISO-8859-1). */
    private static void multipart(byte[] body, String boundary, Request request) {
        String all = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = all.split(Pattern.quote("\r\n--" + boundary));
        for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++) {
            int headerEnd = parts[i].indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                throw new IllegalArgumentException("bad multipart");
            }
            String headers = parts[i].substring(0, headerEnd);
            byte[] content = parts[i].substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                throw new IllegalArgumentException("bad multipart");
            }
            if (headers.contains("filename=")) {
                request.files.put(name.group(1), content);
            } else {
                request.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
    }
}
