/*
 * Stand-in for the Raft servlet that the app talks to (no such server can be had here). It serves
 * the app's requests for real from the seed data in data.xml, keeping changes in memory.
 * Run it from the project root: java stubs/server/raft/RaftServer.java [port] [data file]
 */
package raft;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads users, circles and cases from an XML seed file at start, then answers HTTP requests under
 * /raft, picking each by the action query parameter and keeping every change only in in-memory
 * maps. A login request checks the user and password form fields, maps a random session id to the
 * user and sends it back as the RAFTSESSION cookie; a user whose password is empty can never log
 * in. Every action other than login and user-get-thumbnail needs that cookie. Form fields come
 * from a POST body unless raw=true, in which case the body is stored as attachment bytes and the
 * fields come from the query string. Listings and case details are returned as XML, writes return
 * short text such as "no:N" or "id:N", and an unknown action, case, circle or attachment gets a
 * 404. handle is synchronized, so requests run one at a time over the shared maps, and new case
 * numbers continue from the highest seeded one.
 */
public class RaftServer {

    static class User { String id, login, password, name, hospital; byte[] thumbnail; }
    static class Attachment { int id; String legend, mimetype; byte[] bytes; }
    static class Wiki { int id; User user; String date, action, msg; }
    static class Case {
        int no; String circle, patient, birthdate, gender, subject, status; User user;
        List<Attachment> attachments = new ArrayList<>();
        List<Wiki> wiki = new ArrayList<>();
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> circles = new LinkedHashMap<>();
    final Map<String, String> labels = new HashMap<>();
    final Map<Integer, Case> cases = new LinkedHashMap<>();
    final Map<String, User> sessions = new HashMap<>();
    int nextNo = 1, nextAttachment = 1;
    HttpServer http;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        start(port, args.length > 1 ? args[1] : "stubs/server/raft/data.xml");
        System.out.println("Raft stand-in on http://localhost:" + port + "/raft");
    }

    public static synchronized RaftServer start(int port, String dataFile) throws Exception {
        RaftServer s = new RaftServer();
        s.load(new File(dataFile));
        s.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        s.http.createContext("/raft", ex -> {
            try {
                s.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                s.reply(ex, 500, "text/plain", "error");
            }
        });
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    void load(File f) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
        for (Element e : children(root, "user")) {
            User u = new User();
            u.id = e.getAttribute("id");
            u.login = e.getAttribute("login");
            u.password = e.getAttribute("password");
            u.name = e.getAttribute("name");
            u.hospital = e.getAttribute("hospital");
            u.thumbnail = thumbnail(Integer.parseInt(e.getAttribute("color"), 16));
            users.put(u.id, u);
        }
        for (Element e : children(root, "circle")) {
            circles.put(e.getAttribute("id"), e.getAttribute("title"));
            labels.put(e.getAttribute("id"), e.getAttribute("label"));
        }
        for (Element e : children(root, "case")) {
            Case c = new Case();
            c.no = Integer.parseInt(e.getAttribute("no"));
            c.circle = e.getAttribute("circle");
            c.user = users.get(e.getAttribute("user"));
            c.patient = e.getAttribute("patient");
            c.birthdate = e.getAttribute("birthdate");
            c.gender = e.getAttribute("gender");
            c.subject = e.getAttribute("subject");
            c.status = e.getAttribute("status");
            for (Element w : children(e, "wiki"))
                addWiki(c, users.get(w.getAttribute("user")), w.getAttribute("date"), "message", w.getTextContent());
            for (Element a : children(e, "attachment"))
                addAttachment(c, a.getAttribute("legend"), a.getAttribute("mimetype"),
                        a.getTextContent().getBytes(StandardCharsets.UTF_8));
            cases.put(c.no, c);
            nextNo = Math.max(nextNo, c.no + 1);
        }
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> l = new ArrayList<>();
        NodeList nl = parent.getElementsByTagName(tag);
        for (int i = 0; i < nl.getLength(); i++)
            if (nl.item(i).getParentNode() == parent) l.add((Element) nl.item(i));
        return l;
    }

    static byte[] thumbnail(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    Wiki addWiki(Case c, User u, String date, String action, String msg) {
        Wiki w = new Wiki();
        w.id = c.wiki.size();
        w.user = u;
        w.date = date;
        w.action = action;
        w.msg = msg;
        c.wiki.add(w);
        return w;
    }

    Attachment addAttachment(Case c, String legend, String mimetype, byte[] bytes) {
        Attachment a = new Attachment();
        a.id = nextAttachment++;
        a.legend = legend;
        a.mimetype = mimetype;
        a.bytes = bytes;
        c.attachments.add(a);
        return a;
    }

    static Map<String, String> params(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) m.put(URLDecoder.decode(pair, "UTF-8"), "");
            else m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    User session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String c : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("RAFTSESSION")) return sessions.get(kv[1]);
        }
        return null;
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String action = String.valueOf(q.get("action"));
        if (action.equals("login")) {
            Map<String, String> f = params(new String(body, StandardCharsets.UTF_8));
            for (User u : users.values()) {
                if (u.login.equals(f.get("user")) && !u.password.isEmpty() && u.password.equals(f.get("password"))) {
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, u);
                    ex.getResponseHeaders().add("Set-Cookie", "RAFTSESSION=" + id + "; Path=/");
                    reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><user><id>" + u.id
                            + "</id><name>" + esc(u.name) + "</name></user>");
                    return;
                }
            }
            reply(ex, 403, "text/plain", "login refused");
            return;
        }
        if (action.equals("user-get-thumbnail")) {
            User u = users.get(q.get("id"));
            if (u == null) reply(ex, 404, "text/plain", "unknown user");
            else reply(ex, 200, "image/png", u.thumbnail);
            return;
        }
        User user = session(ex);
        if (user == null) {
            reply(ex, 403, "text/plain", "no session");
            return;
        }
        Map<String, String> f = "POST".equals(ex.getRequestMethod()) && !"true".equals(q.get("raw"))
                ? params(new String(body, StandardCharsets.UTF_8)) : q;
        Case c = f.get("no") == null ? null : cases.get(toInt(f.get("no")));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        switch (action) {
            case "circles-list":
                sb.append("<circles>");
                for (String id : circles.keySet())
                    sb.append("<circle><id>").append(id).append("</id><title>").append(esc(circles.get(id)))
                            .append("</title><label>").append(esc(labels.get(id))).append("</label></circle>");
                reply(ex, 200, "text/xml", sb.append("</circles>").toString());
                return;
            case "circles-toc":
                sb.append("<toc>");
                for (Case k : cases.values()) {
                    if (!k.circle.equals(q.get("circleid"))) continue;
                    Wiki first = k.wiki.get(0), last = k.wiki.get(k.wiki.size() - 1);
                    sb.append("<case><no>").append(k.no).append("</no><userid>").append(k.user.id)
                            .append("</userid><author>").append(esc(k.user.name)).append("</author><date>").append(first.date)
                            .append("</date><patient>").append(esc(k.patient)).append("</patient><hospital>").append(esc(k.user.hospital))
                            .append("</hospital><subject>").append(esc(k.subject)).append("</subject><abstract>").append(esc(first.msg))
                            .append("</abstract><status>").append(k.status).append("</status><lauthor>").append(esc(last.user.name))
                            .append("</lauthor><ldate>").append(last.date).append("</ldate></case>");
                }
                reply(ex, 200, "text/xml", sb.append("</toc>").toString());
                return;
            case "case-get":
                if (c == null) break;
                sb.append("<case no=\"").append(c.no).append("\" version=\"3\"><subject>").append(esc(c.subject))
                        .append("</subject><patient>").append(esc(c.patient)).append("</patient><hospital>").append(esc(c.user.hospital))
                        .append("</hospital><birthdate>").append(c.birthdate).append("</birthdate><gender>").append(c.gender)
                        .append("</gender><status>").append(c.status).append("</status>");
                for (Attachment a : c.attachments)
                    sb.append("<attachment><id>").append(a.id).append("</id><ref>att").append(a.id).append("</ref><legend>")
                            .append(esc(a.legend)).append("</legend><mimetype>").append(esc(a.mimetype)).append("</mimetype><nbytes>")
                            .append(a.bytes.length).append("</nbytes><nfiles>1</nfiles></attachment>");
                for (Wiki w : c.wiki)
                    sb.append("<wiki><id>").append(w.id).append("</id><userid>").append(w.user.id).append("</userid><author>")
                            .append(esc(w.user.name)).append("</author><date>").append(w.date).append("</date><action>")
                            .append(w.action).append("</action><msg>").append(esc(w.msg)).append("</msg></wiki>");
                reply(ex, 200, "text/xml", sb.append("</case>").toString());
                return;
            case "case-new":
                if (!circles.containsKey(f.get("circleid"))) break;
                Case k = new Case();
                k.no = nextNo++;
                k.circle = f.get("circleid");
                k.user = user;
                k.patient = f.get("patient");
                k.birthdate = f.get("birthdate");
                k.gender = f.get("gender");
                k.subject = f.get("subject");
                k.status = "Open";
                addWiki(k, user, now(), "message", f.get("message"));
                cases.put(k.no, k);
                reply(ex, 200, "text/plain", "no:" + k.no);
                return;
            case "case-answer":
                if (c == null) break;
                addWiki(c, user, now(), "message", f.get("message"));
                if (user != c.user) c.status = "Replied";
                reply(ex, 200, "text/plain", "ok");
                return;
            case "case-attach-upload-add":
                if (c == null) break;
                Attachment a = addAttachment(c, q.get("filename"), q.get("mimetype"), body);
                addWiki(c, user, now(), "attachments", a.legend + "." + a.mimetype);
                reply(ex, 200, "text/plain", "id:" + a.id);
                return;
            case "case-get-attachment":
                if (c == null) break;
                for (Attachment att : c.attachments) {
                    if (String.valueOf(att.id).equals(q.get("id"))) {
                        reply(ex, 200, "application/octet-stream", att.bytes);
                        return;
                    }
                }
                break;
        }
        reply(ex, 404, "text/plain", "not found");
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
