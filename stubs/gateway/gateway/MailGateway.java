/*
 * STAND-IN: this is not the real mail gateway. It is a small local stand-in for the HTTP mail
 * gateway that the MIDlet (ellarel.MainMIDlet, package unnamed) talks to, which cannot be had.
 * It speaks the protocol as the client code speaks it: it keeps users, sessions and mailboxes
 * in memory, loads .eml files at start, and computes every reply from what was sent and what is
 * stored.
 *
 * start.sh builds it and starts it on port 8480 with the sample mail of stubs/gateway/mail (see the
 * README). Log in with any e-mail and password (the first login creates the user), and open an
 * account named demo@example.com to see the samples.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MailGateway {
    /** Reply delimiters: sections, lines, tokens. Request arguments are split on ARG. */
    static final char SD = 25, LD = 21, PD = 24, ARG = 21;
    static final int HEADER_PAGE = 5, ENTRY_PAGE = 10;

    public volatile int chunkSize = 1024;
    public volatile String notice = null;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final jakarta.mail.Session mail = jakarta.mail.Session.getInstance(new Properties());
    private final SecureRandom random = new SecureRandom();

    // all state below is guarded by this
    private final Map<String, String> users = new HashMap<>();      // login e-mail (lower) -> password
    private final Map<String, Box> boxes = new HashMap<>();         // account e-mail (lower) -> mailbox
    private final Map<String, Login> sessions = new HashMap<>();    // id in the session URL -> session
    private final List<String> requests = new ArrayList<>();
    private long nextId = 1;

    private record Stored(long id, MimeMessage message, long time, int size) {}

    private static final class Box {
        String password;                                  // null until the first OS of this mailbox
        final List<Stored> mails = new ArrayList<>();     // newest first
    }

    private static final class Upload {
        String to, cc, subject, body, name;
        long size;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private static final class Login {
        final String url;
        String email, status;   // status == null: not logged in
        Box box;
        String boxName;
        int listPage;           // remembered QEP page, 0 = none
        Long newSince;          // remembered Q_NEW id
        long readId;            // remembered QMP
        int readPage;
        Upload upload;

        Login(String url) { this.url = url; }
    }

    private record Reply(String text, byte[] raw) {}

    public MailGateway(int port, File emlFolder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(executor);
        if (emlFolder != null) load(emlFolder);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<MimeMessage> mailbox(String account) {
        List<MimeMessage> out = new ArrayList<>();
        Box box = boxes.get(key(account));
        if (box != null) for (Stored s : box.mails) out.add(s.message);
        return out;
    }

    /** Delivers a copy to the mailbox of every To, Cc and Bcc address, creating mailboxes. */
    public synchronized void deliver(MimeMessage m) throws Exception {
        Map<String, String> to = new LinkedHashMap<>();
        for (Message.RecipientType t : new Message.RecipientType[] {
                Message.RecipientType.TO, Message.RecipientType.CC, Message.RecipientType.BCC}) {
            jakarta.mail.Address[] list = m.getRecipients(t);
            if (list == null) continue;
            for (jakarta.mail.Address a : list) {
                if (a instanceof InternetAddress ia && ia.getAddress() != null) to.put(key(ia.getAddress()), "");
            }
        }
        if (to.isEmpty()) throw new MessagingException("the message has no recipient");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        m.writeTo(bytes);
        long time = m.getSentDate() != null ? m.getSentDate().getTime() : System.currentTimeMillis();
        for (String address : to.keySet()) {
            MimeMessage copy = new MimeMessage(mail, new ByteArrayInputStream(bytes.toByteArray()));
            boxes.computeIfAbsent(address, a -> new Box()).mails
                    .add(0, new Stored(nextId++, copy, time, bytes.size()));
        }
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public static void main(String[] args) throws Exception {
        int port = 8480;
        File dir = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--mail")) dir = new File(args[i + 1]);
            else throw new IllegalArgumentException("usage: [--port N] [--mail DIR]");
        }
        MailGateway g = new MailGateway(port, dir);
        System.out.println(g.port());
        System.err.println("mail gateway stand-in on http://127.0.0.1:" + g.port() + "/j2me/qauth21");
    }

    // ---- loading ----

    private void load(File dir) throws IOException {
        File[] files = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".eml"));
        if (files == null) throw new IOException("not a folder: " + dir);
        List<MimeMessage> list = new ArrayList<>();
        Arrays.sort(files);
        for (File f : files) {
            try (InputStream in = new FileInputStream(f)) {
                list.add(new MimeMessage(mail, in));
            } catch (MessagingException e) {
                System.err.println("skipped " + f + ": " + e);
            }
        }
        list.sort(Comparator.comparingLong(MailGateway::sent)); // oldest first, so ids grow with dates
        for (MimeMessage m : list) {
            try {
                deliver(m);
            } catch (Exception e) {
                System.err.println("not delivered: " + e);
            }
        }
    }

    private static long sent(MimeMessage m) {
        try {
            return m.getSentDate() == null ? 0 : m.getSentDate().getTime();
        } catch (MessagingException e) {
            return 0;
        }
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            Reply reply;
            if (path.equals("/j2me/qauth21")) {
                String host = ex.getRequestHeaders().getFirst("X-Online-Host");
                if (host == null) host = ex.getRequestHeaders().getFirst("Host");
                if (host == null) host = "127.0.0.1:" + port();
                reply = new Reply(newSession(host), null);
            } else if (path.startsWith("/j2me/s/") && in.length >= 2) {
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(in));
                String query = data.readUTF();
                byte[] raw = data.readAllBytes();
                reply = handle(path.substring("/j2me/s/".length()), query, raw);
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeUTF(reply.text);
            if (reply.raw != null) dos.write(reply.raw);
            dos.flush();
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, out.size());
            ex.getResponseBody().write(out.toByteArray());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private synchronized String newSession(String host) {
        String id = token(8);
        String url = "http://" + host + "/j2me/s/" + id;
        sessions.put(id, new Login(url));
        return url;
    }

    // ---- the protocol ----

    private synchronized Reply handle(String sessionKey, String query, byte[] raw) {
        requests.add(query);
        Login s = sessions.get(sessionKey);
        String command = query.indexOf(PD) < 0 ? query.trim() : query.substring(0, query.indexOf(PD));
        try {
            if (command.equals("LOGIN")) {
                return text(s == null ? line("HAS_LOGIN", "unknown session, connect again")
                        : login(s, split(query, PD)));
            }
            String[] parts = split(query, ARG);
            String[] head = split(parts[0], PD);
            String[] a = Arrays.copyOfRange(parts, 1, parts.length);
            if (s == null || s.status == null || head.length < 3 || !head[2].equals(s.status)
                    || !head[1].equalsIgnoreCase(s.email)) {
                return text(line("HAS_LOGIN", "not logged in or session ended, log in again"));
            }
            switch (command) {
                case "LOGOUT": sessions.remove(sessionKey); return text(line("LOGOUTOK", "ok"));
                case "OS": return text(open(s, a));
                case "QEP": return text(listQuery(s, a));
                case "POOLQEP": return text(listPage(s));
                case "Q_NEW": return text(newQuery(s, a));
                case "P_NEW": return text(newPage(s));
                case "QMP": return text(readQuery(s, a));
                case "POOLQMP": return text(readPage(s));
                case "MD": return text(delete(s, a));
                case "MR": return text(send(s, a));
                case "UF": return text(upload(s, a, raw, true));
                case "UFD": return text(upload(s, a, raw, false));
                case "OAP": return text(folder(s, a));
                case "QATT": return attachment(s, a);
                case "P_QATT": return text(line("P_QATTERR", "no attachment is being prepared"));
                default: return text(line("PUBERR", "unknown command " + clean(command)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return text(line("PUBERR", "gateway error: " + e));
        }
    }

    private String login(Login s, String[] t) {
        if (t.length < 3 || t[1].isBlank()) return line("LOGINFAIL", "e-mail and password needed");
        String known = users.putIfAbsent(key(t[1]), t[2]);
        if (known != null && !known.equals(t[2])) return line("LOGINFAIL", "wrong password for " + clean(t[1]));
        s.email = t[1].trim();
        s.status = token(4);
        s.box = null;
        s.upload = null;
        String host = s.url.substring("http://".length(), s.url.indexOf('/', "http://".length()));
        StringBuilder r = new StringBuilder(line("LOGINOK", "ok", s.status));
        for (Object v : new Object[] {clean(s.email), "", host, "0", "", "", 0, 0, chunkSize, 0, s.url}) {
            r.append(LD).append(v);
        }
        String n = notice;
        if (n != null && !n.isEmpty()) r.append(LD).append(clean(n));
        return r.toString();
    }

    private String open(Login s, String[] a) {
        if (a.length < 2 || !isAddress(a[0])) return line("OSERR", "the account name must be an e-mail address");
        Box box = boxes.computeIfAbsent(key(a[0]), k -> new Box());
        if (box.password == null) box.password = a[1];
        else if (!box.password.equals(a[1])) return line("OSERR", "wrong password for " + clean(a[0]));
        s.box = box;
        s.boxName = a[0].trim();
        s.listPage = 0;
        s.newSince = null;
        s.readId = 0;
        return line("OFOK", "ok");
    }

    private String listQuery(Login s, String[] a) {
        if (s.box == null || a.length < 1 || !a[0].trim().equalsIgnoreCase(s.boxName)) {
            return line("QEPERR", "mailbox " + clean(arg(a, 0)) + " is not open");
        }
        int page = number(arg(a, 1), 1);
        s.listPage = Math.max(page, 1);
        return line("POOLQEPOK", "ok") + LD + "Fetching page " + s.listPage + " of " + clean(s.boxName);
    }

    private String listPage(Login s) throws Exception {
        if (s.listPage == 0 || s.box == null) return line("POOLQEPERR", "no message list was asked for");
        List<Stored> mails = s.box.mails;
        int count = Math.max(1, (mails.size() + HEADER_PAGE - 1) / HEADER_PAGE);
        int page = Math.min(s.listPage, count);
        int offset = (page - 1) * HEADER_PAGE;
        StringBuilder r = new StringBuilder(line("QEPOK", "ok", page, count, offset, HEADER_PAGE, mails.size()));
        for (int i = offset; i < Math.min(offset + HEADER_PAGE, mails.size()); i++) {
            r.append(SD).append(header(mails.get(i), i + 1));
        }
        return r.toString();
    }

    private String newQuery(Login s, String[] a) {
        if (s.box == null) return line("Q_NEWERR", "no mailbox is open");
        s.newSince = (long) number(arg(a, 0), 0);
        return line("P_NEWOK", "ok") + LD + "Checking for new mail";
    }

    private String newPage(Login s) throws Exception {
        if (s.newSince == null || s.box == null) return line("P_NEWERR", "no new-mail check was asked for");
        List<Stored> mails = s.box.mails;
        int count = Math.max(1, (mails.size() + HEADER_PAGE - 1) / HEADER_PAGE);
        StringBuilder r = new StringBuilder(line("Q_NEWOK", "ok", 0, count, 0, HEADER_PAGE, mails.size()));
        for (int i = 0; i < mails.size() && mails.get(i).id > s.newSince; i++) {
            r.append(SD).append(header(mails.get(i), i + 1));
        }
        return r.toString();
    }

    private String header(Stored m, int serial) throws MessagingException {
        String from = "";
        if (m.message.getFrom() != null && m.message.getFrom().length > 0) {
            from = m.message.getFrom()[0] instanceof InternetAddress ia ? ia.getAddress() : m.message.getFrom()[0].toString();
        }
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(m.time));
        return line("H", "0", m.id) + LD + serial + LD + clean(m.message.getSubject()) + LD + clean(from)
                + LD + date + LD + (m.time / 1000) + LD + MailParts.sizeText(m.size);
    }

    private String readQuery(Login s, String[] a) {
        Stored m = find(s, arg(a, 0));
        if (m == null) return line("QMPERR", "no message " + clean(arg(a, 0)));
        s.readId = m.id;
        s.readPage = Math.max(1, number(arg(a, 1), 1));
        return line("POOLQMPOK", "ok") + LD + "Fetching message";
    }

    private String readPage(Login s) throws Exception {
        Stored m = s.readId == 0 ? null : find(s, Long.toString(s.readId));
        if (m == null) return line("POOLQMPERR", "no message was asked for");
        List<String> pages = MailParts.pages(MailParts.bodyText(m.message));
        int page = Math.min(s.readPage, pages.size());
        return line("QMPOK", "ok", page, pages.size()) + SD + pages.get(page - 1);
    }

    private String delete(Login s, String[] a) {
        Stored m = find(s, arg(a, 0));
        if (m == null) return line("MDERR", "no message " + clean(arg(a, 0)));
        s.box.mails.remove(m);
        return line("MDOK", "ok");
    }

    private String send(Login s, String[] a) throws Exception {
        if (a.length < 4) return line("MRERR", "to, cc, subject and body are needed");
        try {
            if (recipients(a[0], a[1]).isEmpty()) return line("MRERR", "no recipient");
        } catch (AddressException e) {
            return line("MRERR", "bad address: " + clean(e.getRef()));
        }
        if (!arg(a, 4).isBlank()) {
            Upload u = new Upload();
            u.to = a[0];
            u.cc = a[1];
            u.subject = a[2];
            u.body = a[3];
            u.size = number(a[4], -1);
            if (u.size < 0) return line("MRERR", "bad attachment size " + clean(a[4]));
            s.upload = u;
            return line("MROK", "ok");
        }
        deliver(compose(s, a[0], a[1], a[2], a[3], null, null));
        return line("MROK", "ok");
    }

    /** UF (first chunk: name, total size, length) and UFD (length; -1 = end) with raw bytes. */
    private String upload(Login s, String[] a, byte[] raw, boolean first) throws Exception {
        Upload u = s.upload;
        int length = number(arg(a, first ? 2 : 0), -2);
        if (!first && length == -1) {
            if (u == null) return line("UFD", "ok");
            s.upload = null;
            return u.data.size() == u.size ? finish(s, u)
                    : line("UFERR", "upload ended after " + u.data.size() + " of " + u.size + " bytes");
        }
        if (u == null || (first ? u.name != null : u.name == null)) {
            s.upload = null;
            return line("UFERR", first ? "no photo mail was started" : "no upload in progress");
        }
        if (first) {
            if (number(arg(a, 1), -1) != u.size) {
                s.upload = null;
                return line("UFERR", "size " + clean(arg(a, 1)) + " differs from " + u.size);
            }
            u.name = a[0].isBlank() ? "photo.jpg" : a[0].trim();
        }
        if (length != raw.length) {
            s.upload = null;
            return line("UFERR", "chunk length " + length + " but " + raw.length + " bytes came");
        }
        u.data.write(raw);
        if (u.data.size() > u.size) {
            s.upload = null;
            return line("UFERR", "more than " + u.size + " bytes came");
        }
        if (u.data.size() == u.size) {
            s.upload = null;
            return finish(s, u);
        }
        return line("UFD", "ok");
    }

    private String finish(Login s, Upload u) throws Exception {
        deliver(compose(s, u.to, u.cc, u.subject, u.body, u.name, u.data.toByteArray()));
        return line("UFD", "ok");
    }

    private MimeMessage compose(Login s, String to, String cc, String subject, String body,
                                String fileName, byte[] photo) throws Exception {
        MimeMessage m = new MimeMessage(mail);
        m.setFrom(new InternetAddress(s.box != null ? s.boxName : s.email));
        m.setRecipients(Message.RecipientType.TO, recipients(to, "").toArray(new InternetAddress[0]));
        List<InternetAddress> copies = recipients("", cc);
        if (!copies.isEmpty()) m.setRecipients(Message.RecipientType.CC, copies.toArray(new InternetAddress[0]));
        m.setSubject(subject, "UTF-8");
        m.setSentDate(new Date());
        if (photo == null) {
            m.setText(body, "UTF-8");
        } else {
            MimeBodyPart text = new MimeBodyPart();
            text.setText(body, "UTF-8");
            String n = fileName.toLowerCase(Locale.ROOT);
            String type = n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : "image/jpeg";
            MimeBodyPart image = new MimeBodyPart();
            image.setDataHandler(new jakarta.activation.DataHandler(new jakarta.mail.util.ByteArrayDataSource(photo, type)));
            image.setFileName(fileName);
            image.setDisposition(MimeBodyPart.ATTACHMENT);
            m.setContent(new MimeMultipart(text, image));
        }
        m.saveChanges();
        return m;
    }

    /** Addresses in to and cc, split on ';' and ','. */
    private static List<InternetAddress> recipients(String to, String cc) throws AddressException {
        List<InternetAddress> out = new ArrayList<>();
        for (String a : (to + ";" + cc).split("[;,]")) {
            if (a.isBlank()) continue;
            InternetAddress ia = new InternetAddress(a.trim(), true);
            if (ia.getAddress().indexOf('@') < 1) throw new AddressException("no domain", a.trim());
            out.add(ia);
        }
        return out;
    }

    private static boolean isAddress(String s) {
        try {
            return new InternetAddress(s.trim(), true).getAddress().indexOf('@') > 0;
        } catch (AddressException e) {
            return false;
        }
    }

    // ---- attachments ----

    /** The entries of a folder: the message's attachments ("" or "0"), or a zip's, by path "a.zip|b.zip". */
    private static List<MailParts.Item> entries(Stored m, String folder) throws Exception {
        List<MailParts.Item> items = MailParts.attachments(m.message);
        if (root(folder)) return items;
        for (String name : folder.split("\\|")) {
            MailParts.Item zip = item(items, name);
            if (zip == null || !zip.kind().equals("zdr")) return null;
            items = MailParts.zipEntries(zip.data());
        }
        return items;
    }

    private static boolean root(String folder) {
        return folder.isEmpty() || folder.equals("0");
    }

    private static MailParts.Item item(List<MailParts.Item> items, String name) {
        for (MailParts.Item i : items) if (i.name().equalsIgnoreCase(name.trim())) return i;
        return null;
    }

    private String folder(Login s, String[] a) throws Exception {
        Stored m = find(s, arg(a, 0));
        if (m == null) return line("OAPERR", "no message " + clean(arg(a, 0)));
        List<MailParts.Item> items = entries(m, arg(a, 1));
        if (items == null) return line("OAPERR", "no folder " + clean(arg(a, 1)));
        return listing("OAPOK", items, number(arg(a, 2), 1), null);
    }

    /** page, page count, page size, total entries [, folder id] then one entry per line. */
    private static String listing(String code, List<MailParts.Item> items, int page, String folderId) {
        int count = Math.max(1, (items.size() + ENTRY_PAGE - 1) / ENTRY_PAGE);
        page = Math.max(1, Math.min(page, count));
        StringBuilder r = new StringBuilder(line(code, "ok", page, count, ENTRY_PAGE, items.size()));
        if (folderId != null) r.append(PD).append(folderId);
        for (int i = (page - 1) * ENTRY_PAGE; i < Math.min(page * ENTRY_PAGE, items.size()); i++) {
            MailParts.Item it = items.get(i);
            r.append(i % ENTRY_PAGE == 0 ? SD : LD)
                    .append(line(it.kind(), "0", it.name(), MailParts.sizeText(it.data().length), it.kind().equals("bin") ? 0 : 1, 0));
        }
        return r.toString();
    }

    private Reply attachment(Login s, String[] a) throws Exception {
        if (a.length < 3) return text(line("QATTERR", "message, folder and name are needed"));
        Stored m = find(s, a[0]);
        if (m == null) return text(line("QATTERR", "no message " + clean(a[0])));
        List<MailParts.Item> items = entries(m, a[1]);
        MailParts.Item it = items == null ? null : item(items, a[2]);
        if (it == null) return text(line("QATTERR", "no attachment " + clean(a[2])));
        String folder = root(a[1]) ? "0" : a[1];
        int page = number(arg(a, 3), 1);
        String size = MailParts.sizeText(it.data().length);
        switch (it.kind()) {
            case "og":
                return new Reply(line("QATTOK", "ok", 1, 1, 1, 1, folder) + SD
                        + line("og", "0", it.name(), size, 0, 1), it.data());
            case "ot": {
                List<String> pages = MailParts.pages(it.text());
                page = Math.max(1, Math.min(page, pages.size()));
                return text(line("QATTOK", "ok", page, pages.size(), 1, pages.size(), folder) + SD
                        + line("ot", "0", it.name(), size, 0, 1, pages.get(page - 1)));
            }
            case "zdr": {
                List<MailParts.Item> inner;
                try {
                    inner = MailParts.zipEntries(it.data());
                } catch (IOException e) {
                    return text(line("QATTERR", "cannot read " + it.name()));
                }
                if (inner.isEmpty()) return text(line("QATTERR", it.name() + " is empty"));
                return text(listing("QATTOK", inner, page, root(a[1]) ? it.name() : a[1] + "|" + it.name()));
            }
            default:
                return text(line("QATTERR", it.name() + " cannot be shown on the phone"));
        }
    }

    // ---- small helpers ----

    private static Stored find(Login s, String id) {
        if (s.box == null) return null;
        for (Stored m : s.box.mails) if (Long.toString(m.id).equals(id.trim())) return m;
        return null;
    }

    /** Tokens joined by PD; free text must already be clean. */
    private static String line(Object... tokens) {
        StringBuilder sb = new StringBuilder();
        for (Object t : tokens) sb.append(sb.length() == 0 ? "" : String.valueOf(PD)).append(t);
        return sb.toString();
    }

    /** One line of text without any control char (so no delimiter either). */
    private static String clean(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) sb.append(c < 32 ? ' ' : c);
        return sb.toString().trim();
    }

    /** Splits on c keeping empty fields. */
    static String[] split(String s, char c) {
        return s.split(java.util.regex.Pattern.quote(String.valueOf(c)), -1);
    }

    /** Argument i, or "" when the request has fewer. */
    private static String arg(String[] a, int i) {
        return i < a.length ? a[i] : "";
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static String key(String address) {
        return address.trim().toLowerCase(Locale.ROOT);
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static Reply text(String s) {
        return new Reply(s, null);
    }
}
