package gateway;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * What MailGateway shows of a message: its body text, its attachments (and the entries of zip
 * attachments), the entry type the MIDlet expects for each, and text cut into pages.
 */
final class MailParts {
    static final int TEXT_PAGE = 400;

    /** One attachment or zip entry: its name, type token (og, ot, zdr, bin), bytes and charset. */
    record Item(String name, String kind, byte[] data, Charset charset) {
        String text() {
            return new String(data, charset);
        }
    }

    private MailParts() {}

    /** The text/plain body, else the first other text part (HTML loses its tags), else "". */
    static String bodyText(Part message) throws MessagingException, IOException {
        Part body = body(leaves(message));
        if (body == null) return "";
        String text = new String(body.getInputStream().readAllBytes(), charset(body.getContentType()));
        return body.isMimeType("text/html") ? stripHtml(text) : text;
    }

    /** The attachments at the root of a message, with unique, clean names. */
    static List<Item> attachments(Part message) throws MessagingException, IOException {
        List<Part> leaves = leaves(message);
        Part body = body(leaves);
        List<Item> items = new ArrayList<>();
        Set<String> names = new HashSet<>();
        int n = 0;
        for (Part p : leaves) {
            n++;
            if (p == body) continue;
            String file = p.getFileName();
            boolean attached = Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition());
            if (file == null && !attached && p.isMimeType("text/*")) continue; // an alternative body
            String type = baseType(p.getContentType());
            String name = file != null ? cleanName(file) : "part" + n + "." + extension(type);
            name = unique(name, names);
            items.add(new Item(name, kind(name, type), p.getInputStream().readAllBytes(),
                    charset(p.getContentType())));
        }
        return items;
    }

    /** The files in a zip (folders left out), typed by their names. */
    static List<Item> zipEntries(byte[] zip) throws IOException {
        List<Item> items = new ArrayList<>();
        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                String name = unique(cleanName(e.getName()), names);
                items.add(new Item(name, kind(name, ""), in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return items;
    }

    /** og = image, ot = text, zdr = zip (a folder: ends in "dr"), bin = anything else. */
    static String kind(String name, String type) {
        String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (type.startsWith("image/") || Set.of("png", "jpg", "jpeg", "gif", "bmp").contains(ext)) return "og";
        if (type.contains("zip") || ext.equals("zip")) return "zdr";
        if (type.startsWith("text/") || Set.of("txt", "text", "log", "csv", "md").contains(ext)) return "ot";
        return "bin";
    }

    /** Text in pages of about TEXT_PAGE chars, cut at a line end or space; lines end in \r\n. */
    static List<String> pages(String text) {
        String t = text.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder sb = new StringBuilder();
        for (char c : t.toCharArray()) sb.append(c == '\n' ? c : c < 32 ? ' ' : c);
        t = sb.toString().stripTrailing();
        List<String> pages = new ArrayList<>();
        while (t.length() > TEXT_PAGE) {
            int cut = t.lastIndexOf('\n', TEXT_PAGE);
            if (cut < TEXT_PAGE / 2) cut = t.lastIndexOf(' ', TEXT_PAGE);
            if (cut < TEXT_PAGE / 2) cut = Character.isHighSurrogate(t.charAt(TEXT_PAGE - 1)) ? TEXT_PAGE - 1 : TEXT_PAGE;
            else cut++; // the line end or space stays on this page
            pages.add(t.substring(0, cut));
            t = t.substring(cut);
        }
        pages.add(t);
        List<String> out = new ArrayList<>();
        for (String p : pages) out.add(p.isBlank() ? "(empty)" : p.replace("\n", "\r\n"));
        return out;
    }

    /** "532 B", "1.4 KB", "2.0 MB". */
    static String sizeText(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
    }

    private static List<Part> leaves(Part p) throws MessagingException, IOException {
        List<Part> out = new ArrayList<>();
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) out.addAll(leaves(mp.getBodyPart(i)));
        } else {
            out.add(p);
        }
        return out;
    }

    private static Part body(List<Part> leaves) throws MessagingException {
        for (String type : new String[] {"text/plain", "text/*"}) {
            for (Part p : leaves) {
                if (p.isMimeType(type) && p.getFileName() == null
                        && !Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition())) return p;
            }
        }
        return null;
    }

    private static String baseType(String contentType) {
        try {
            return new ContentType(contentType).getBaseType().toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return "application/octet-stream";
        }
    }

    private static Charset charset(String contentType) {
        try {
            return Charset.forName(new ContentType(contentType).getParameter("charset"));
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static String extension(String type) {
        return switch (type) {
            case "image/png" -> "png";
            case "image/jpeg" -> "jpg";
            case "image/gif" -> "gif";
            case "application/zip" -> "zip";
            case "message/rfc822" -> "eml";
            default -> type.startsWith("text/") ? "txt" : "bin";
        };
    }

    /** A name the client can send back: no control chars, no '|' (the zip path separator). */
    private static String cleanName(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) sb.append(c < 32 || c == '|' ? '_' : c);
        String s = sb.toString().trim();
        return s.isEmpty() ? "unnamed" : s;
    }

    private static String unique(String name, Set<String> taken) {
        String n = name;
        for (int i = 2; !taken.add(n.toLowerCase(Locale.ROOT)); i++) n = name + "(" + i + ")";
        return n;
    }

    private static String stripHtml(String html) {
        return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p>", "\n\n")
                .replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
