/*
 * Part of the stand-in for the app's portal server (see PortalServer). Reads what the app sends
 * (query strings, urlencoded forms, multipart bodies, cookies) and writes the replies (JSON by
 * hand, raw bytes).
 */
package so1.sp.smartportal13.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds one Request per exchange through read, which adds the URI query pairs first and then the
 * body: as multipart parts when the Content-Type starts with multipart/ and names a boundary,
 * otherwise as urlencoded pairs. Repeated names keep every value, and get returns the last one
 * added, so a body value wins over a query value of the same name. Each reply goes through send,
 * which writes the status, the Content-Type and the bytes, then closes the response body, so each
 * exchange takes one reply.
 */
final class Wire {

    private Wire() {
    }

    /** A file part of a multipart body. */
    static final class Part {
        String name;
        String fileName;
        byte[] data;
    }

    /** One request: its path, its parameters from the query and the body, and its file parts. */
    static final class Request {
        final HttpExchange ex;
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        final List<Part> files = new ArrayList<Part>();

        Request(HttpExchange ex) {
            this.ex = ex;
            this.path = ex.getRequestURI().getPath();
        }

        /** The last value sent under the name, or null. */
        String get(String name) {
            List<String> v = params.get(name);
            return v == null ? null : v.get(v.size() - 1);
        }

        Part file(String name) {
            for (Part p : files)
                if (p.name.equals(name))
                    return p;
            return null;
        }

        String cookie(String name) {
            List<String> headers = ex.getRequestHeaders().get("Cookie");
            if (headers == null)
                return null;
            for (String h : headers)
                for (String c : h.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0 && c.substring(0, eq).trim().equals(name))
                        return c.substring(eq + 1).trim();
                }
            return null;
        }

        void add(String name, String value) {
            List<String> v = params.get(name);
            if (v == null)
                params.put(name, v = new ArrayList<String>());
            v.add(value);
        }
    }

    static Request read(HttpExchange ex) throws IOException {
        Request r = new Request(ex);
        parseQuery(ex.getRequestURI().getRawQuery(), r);
        byte[] body = readAll(ex.getRequestBody());
        if (body.length == 0)
            return r;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find())
                parseMultipart(body, m.group(1).trim(), r);
        } else
            parseQuery(new String(body, StandardCharsets.UTF_8), r);
        return r;
    }

    static void parseQuery(String raw, Request r) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty())
            return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            r.add(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i)(?:^|;)\\s*filename=\"([^\"]*)\"");

    static void parseMultipart(byte[] body, String boundary, Request r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')
                break;
            int start = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (start < 0)
                break;
            start += 2;
            int he = indexOf(body, headEnd, start - 2);
            if (he < 0)
                break;
            String headers = new String(body, start, Math.max(0, he - start), StandardCharsets.UTF_8);
            int dataStart = he + headEnd.length;
            int end = indexOf(body, next, dataStart);
            if (end < 0)
                break;
            String disposition = null;
            for (String line : headers.split("\r\n"))
                if (line.toLowerCase().startsWith("content-disposition:"))
                    disposition = line.substring(line.indexOf(':') + 1);
            if (disposition != null) {
                Matcher n = NAME.matcher(disposition);
                Matcher f = FILE_NAME.matcher(disposition);
                if (n.find()) {
                    byte[] data = new byte[end - dataStart];
                    System.arraycopy(body, dataStart, data, 0, data.length);
                    if (f.find()) {
                        Part p = new Part();
                        p.name = n.group(1);
                        p.fileName = baseName(f.group(1));
                        p.data = data;
                        r.files.add(p);
                    } else
                        r.add(n.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = end + 2;
        }
    }

    /** The last segment of a path sent as a file name. */
    static String baseName(String name) {
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(cut + 1);
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++)
                if (a[i + j] != b[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A resource beside the classes, or null. */
    static byte[] resource(String name) throws IOException {
        InputStream in = Wire.class.getClassLoader().getResourceAsStream(name);
        if (in == null)
            return null;
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static void sendJson(HttpExchange ex, Map<String, Object> reply) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json(reply).getBytes(StandardCharsets.UTF_8));
    }

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png"))
            return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
            return "image/jpeg";
        if (n.endsWith(".gif"))
            return "image/gif";
        if (n.endsWith(".mp4"))
            return "video/mp4";
        return "application/octet-stream";
    }

    /** Maps, lists, strings, numbers, booleans and null as JSON. */
    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        json(o, sb);
        return sb.toString();
    }

    private static void json(Object o, StringBuilder sb) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first)
                    sb.append(',');
                first = false;
                string(String.valueOf(e.getKey()), sb);
                sb.append(':');
                json(e.getValue(), sb);
            }
            sb.append('}');
        } else if (o instanceof Iterable) {
            sb.append('[');
            boolean first = true;
            for (Object v : (Iterable<?>) o) {
                if (!first)
                    sb.append(',');
                first = false;
                json(v, sb);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            string(o.toString(), sb);
        }
    }

    private static void string(String s, StringBuilder sb) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20)
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        sb.append('"');
    }
}
