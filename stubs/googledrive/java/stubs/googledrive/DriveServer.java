// Replacement Drive v2 server used by this project's tests and start command; not Google's server.
// Serves the Drive v2 REST calls the app makes (about, files list/get/insert/update/patch/copy/delete,
// permissions, media download, resumable and multipart upload) over a local folder, for one bearer token.
// Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.googledrive.DriveServer
//        -Dexec.args="PORT FOLDER TOKEN"
package stubs.googledrive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Each request goes through handle(), which turns thrown exceptions into Drive-style error JSON,
 * and then route(), which matches the path after drive/v2 or upload/drive/v2 and passes file work
 * to DriveStore. Replies are built by file() and cut down by fields(). A resumable upload keeps
 * its state in the uploads map from its start request to its last chunk, and that map is locked on
 * each use because four pool threads serve requests.
 */
public final class DriveServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final DriveStore store;
    private final String token;
    private final Map<String, Upload> uploads = new HashMap<>();

    /** A resumable upload between its start and its last chunk. */
    private static final class Upload {
        Map<String, Object> meta;
        Path part;
        long received;
    }

    private DriveServer(int port, Path folder, String token) throws IOException {
        this.store = new DriveStore(folder);
        this.token = token;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) serving folder, accepting "Bearer token". */
    public static DriveServer start(int port, Path folder, String token) throws IOException {
        DriveServer s = new DriveServer(port, folder, token);
        s.http.start();
        return s;
    }

    /** The root URL to give Drive.Builder, ending in "/". */
    public String rootUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: DriveServer PORT FOLDER TOKEN");
            System.exit(2);
        }
        DriveServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
        System.out.println("Drive v2 replacement at " + s.rootUrl() + " serving " + s.store.root());
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (DriveStore.DriveException e) {
            error(ex, e.status, e.reason, e.getMessage());
        } catch (IllegalArgumentException e) {
            error(ex, 400, "invalid", e.getMessage());
        } catch (Exception e) {
            error(ex, 500, "backendError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i);
                String v = i < 0 ? "" : kv.substring(i + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        return q;
    }

    private static InputStream body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        return enc != null && enc.equalsIgnoreCase("gzip") ? new GZIPInputStream(in) : in;
    }

    private static byte[] bytes(HttpExchange ex) throws IOException {
        try (InputStream in = body(ex)) {
            return in.readAllBytes();
        }
    }

    private static Map<String, Object> jsonBody(HttpExchange ex) throws IOException {
        return Json.object(new String(bytes(ex), StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        byte[] b = Json.write(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static void error(HttpExchange ex, int status, String reason, String message) throws IOException {
        Map<String, Object> one = new LinkedHashMap<>();
        one.put("domain", "global");
        one.put("reason", reason);
        one.put("message", message);
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("errors", Arrays.asList(one));
        err.put("code", status);
        err.put("message", message);
        Map<String, Object> top = new LinkedHashMap<>();
        top.put("error", err);
        send(ex, status, top);
    }

    private boolean authorized(HttpExchange ex) {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        return a != null && a.equals("Bearer " + token);
    }

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort()) + "/";
    }

    // ---- routes ----

    private void route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null && method.equals("POST"))
            method = override.toUpperCase();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        String[] seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);

        // Share links: a file shared with "anyone" opens without the token.
        if (seg.length == 4 && seg[0].equals("file") && seg[1].equals("d") && seg[3].equals("view")
                && method.equals("GET") && (store.sharedWithAnyone(seg[2]) || authorized(ex))) {
            // Unlike Drive, where this link opens a web viewer page, this sends the file's raw
            // bytes with its MIME type.
            media(ex, seg[2]);
            return;
        }
        if (!authorized(ex)) {
            error(ex, 401, "authError", "Invalid Credentials");
            return;
        }
        boolean upload = seg.length >= 1 && seg[0].equals("upload");
        int o = upload ? 1 : 0;
        if (seg.length < o + 3 || !seg[o].equals("drive") || !seg[o + 1].equals("v2")) {
            error(ex, 404, "notFound", "Not found: " + path);
            return;
        }
        String[] r = Arrays.copyOfRange(seg, o + 2, seg.length);
        String b = base(ex);

        if (upload) {
            if (r.length == 1 && r[0].equals("files") && method.equals("POST")) {
                startUpload(ex, q, b);
                return;
            }
            if (r.length == 1 && r[0].equals("files") && method.equals("PUT") && q.containsKey("upload_id")) {
                chunk(ex, q.get("upload_id"), q, b);
                return;
            }
        } else if (r.length == 1 && r[0].equals("about") && method.equals("GET")) {
            Map<String, Object> about = new LinkedHashMap<>();
            about.put("kind", "drive#about");
            about.put("name", "Replacement Drive");
            about.put("rootFolderId", DriveStore.ROOT_ID);
            about.put("quotaBytesTotal", String.valueOf(store.root().toFile().getTotalSpace()));
            // Used space is always reported as 0 here, whereas Drive reports the account's real
            // usage.
            about.put("quotaBytesUsed", "0");
            send(ex, 200, fields(about, q));
            return;
        } else if (r.length == 1 && r[0].equals("files")) {
            if (method.equals("GET")) {
                // As Drive, a page holds maxResults items (100 unless asked) and names the next.
                List<Path> found = store.list(Query.parse(q.get("q"), DriveStore.ROOT_ID));
                // The page token here is a plain decimal offset into the result list, unlike
                // Drive's opaque tokens. For example, 250 results with maxResults 100 give the
                // tokens "100" and then "200", and the third page holds 50 items with no
                // nextPageToken.
                int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
                int to = Math.min(found.size(), from + Integer.parseInt(q.getOrDefault("maxResults", "100")));
                List<Object> items = new ArrayList<>();
                for (Path p : found.subList(Math.min(from, to), to))
                    items.add(file(p, b));
                Map<String, Object> list = new LinkedHashMap<>();
                list.put("kind", "drive#fileList");
                list.put("selfLink", b + "drive/v2/files");
                if (to < found.size())
                    list.put("nextPageToken", String.valueOf(to));
                list.put("items", items);
                send(ex, 200, fields(list, q));
                return;
            }
            if (method.equals("POST")) {
                Map<String, Object> meta = jsonBody(ex);
                Path p = insert(meta, new ByteArrayInputStream(new byte[0]));
                send(ex, 200, fields(file(p, b), q));
                return;
            }
        } else if (r.length == 2 && r[0].equals("files")) {
            String id = r[1];
            switch (method) {
            case "GET":
                if ("media".equals(q.get("alt")))
                    media(ex, id);
                else
                    send(ex, 200, fields(file(store.path(id), b), q));
                return;
            case "PUT":
            case "PATCH": {
                Map<String, Object> meta = jsonBody(ex);
                String parent = q.containsKey("addParents") ? q.get("addParents") : firstParent(meta);
                // Only the title, the parent (from addParents, or else the first listed parent)
                // and, when asked, modifiedDate are applied; other metadata such as labels or
                // description is ignored, unlike Drive.
                Path p = store.relocate(id, (String) meta.get("title"), parent);
                if (meta.get("modifiedDate") != null && "true".equals(q.get("setModifiedDate")))
                    Files.setLastModifiedTime(p, java.nio.file.attribute.FileTime.from(Instant.parse((String) meta.get("modifiedDate"))));
                send(ex, 200, fields(file(p, b), q));
                return;
            }
            case "DELETE":
                store.delete(id);
                ex.sendResponseHeaders(204, -1);
                return;
            default:
            }
        } else if (r.length == 3 && r[0].equals("files") && r[2].equals("copy") && method.equals("POST")) {
            Map<String, Object> meta = jsonBody(ex);
            Path p = store.copy(r[1], (String) meta.get("title"), firstParent(meta));
            send(ex, 200, fields(file(p, b), q));
            return;
        } else if (r.length == 3 && r[0].equals("files") && r[2].equals("trash") && method.equals("POST")) {
            // files.trash, as Drive's other clients use it (the app deletes for good).
            store.trash(r[1]);
            send(ex, 200, fields(file(store.path(r[1]), b), q));
            return;
        } else if (r.length == 3 && r[0].equals("files") && r[2].equals("permissions")) {
            if (method.equals("POST")) {
                Map<String, Object> perm = store.addPermission(r[1], jsonBody(ex));
                perm.put("selfLink", b + "drive/v2/files/" + r[1] + "/permissions/" + perm.get("id"));
                send(ex, 200, fields(perm, q));
                return;
            }
            if (method.equals("GET")) {
                Map<String, Object> list = new LinkedHashMap<>();
                list.put("kind", "drive#permissionList");
                list.put("items", store.permissions(r[1]));
                send(ex, 200, fields(list, q));
                return;
            }
        }
        error(ex, 404, "notFound", "Not supported by this replacement: " + method + " " + path);
    }

    /**
     * Only the first parent reference counts and later entries are ignored, whereas Drive v2 lets
     * a file list several parents.
     */
    private static String firstParent(Map<String, Object> meta) {
        Object ps = meta.get("parents");
        if (ps instanceof List && !((List<?>) ps).isEmpty()) {
            Object first = ((List<?>) ps).get(0);
            if (first instanceof Map) {
                Object id = ((Map<?, ?>) first).get("id");
                if (id != null)
                    return id.toString();
                if (Boolean.TRUE.equals(((Map<?, ?>) first).get("isRoot")))
                    return DriveStore.ROOT_ID;
            }
        }
        return null;
    }

    private Path insert(Map<String, Object> meta, InputStream content) throws Exception {
        String parent = firstParent(meta);
        if (parent == null)
            parent = DriveStore.ROOT_ID;
        String title = meta.get("title") == null ? "Untitled" : meta.get("title").toString();
        if (DriveStore.FOLDER_MIME.equals(meta.get("mimeType")))
            return store.createFolder(parent, title);
        Long modified = meta.get("modifiedDate") == null ? null
                : Instant.parse(meta.get("modifiedDate").toString()).toEpochMilli();
        return store.createFile(parent, title, content, modified);
    }

    private void media(HttpExchange ex, String id) throws Exception {
        Path p = store.path(id);
        if (Files.isDirectory(p))
            throw new DriveStore.DriveException(400, "invalid", "A folder has no content");
        ex.getResponseHeaders().set("Content-Type", store.mimeType(p));
        ex.sendResponseHeaders(200, Files.size(p) == 0 ? -1 : Files.size(p));
        try (OutputStream o = ex.getResponseBody()) {
            Files.copy(p, o);
        }
    }

    private void startUpload(HttpExchange ex, Map<String, String> q, String b) throws Exception {
        String type = q.getOrDefault("uploadType", "media");
        if (type.equals("resumable")) {
            Upload u = new Upload();
            u.meta = jsonBody(ex);
            u.part = Files.createTempFile("drive-upload", ".part");
            String uid = UUID.randomUUID().toString();
            synchronized (uploads) {
                uploads.put(uid, u);
            }
            ex.getResponseHeaders().set("Location", b + "upload/drive/v2/files?uploadType=resumable&upload_id=" + uid);
            ex.sendResponseHeaders(200, -1);
            return;
        }
        if (type.equals("multipart")) {
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            List<byte[]> parts = multipart(bytes(ex), ct);
            if (parts.size() != 2)
                throw new IllegalArgumentException("multipart upload needs metadata and media parts");
            Map<String, Object> meta = Json.object(new String(partBody(parts.get(0)), StandardCharsets.UTF_8));
            send(ex, 200, fields(file(insert(meta, new ByteArrayInputStream(partBody(parts.get(1)))), b), q));
            return;
        }
        try (InputStream in = body(ex)) {
            send(ex, 200, fields(file(insert(new HashMap<>(), in), b), q));
        }
    }

    /** One chunk of a resumable upload: "Content-Range: bytes a-b/total" (total may be "*"), or "bytes * /total". */
    private void chunk(HttpExchange ex, String uid, Map<String, String> q, String b) throws Exception {
        Upload u;
        synchronized (uploads) {
            u = uploads.get(uid);
        }
        if (u == null)
            throw new DriveStore.DriveException(404, "notFound", "No such upload session");
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        long total = -1;
        long start = u.received;
        if (range != null) {
            String spec = range.trim().replaceFirst("^bytes\\s+", "");
            String[] sp = spec.split("/");
            if (!sp[1].equals("*"))
                total = Long.parseLong(sp[1]);
            if (!sp[0].equals("*"))
                start = Long.parseLong(sp[0].split("-")[0]);
        }
        byte[] data = bytes(ex);
        if (start != u.received) {
            // The client is out of step: tell it what this end holds.
            incomplete(ex, u);
            return;
        }
        Files.write(u.part, data, StandardOpenOption.APPEND);
        u.received += data.length;
        if (range == null)
            total = u.received;
        if (total >= 0 && u.received >= total) {
            synchronized (uploads) {
                uploads.remove(uid);
            }
            try (InputStream in = Files.newInputStream(u.part)) {
                send(ex, 200, fields(file(insert(u.meta, in), b), q));
            } finally {
                Files.deleteIfExists(u.part);
            }
            return;
        }
        incomplete(ex, u);
    }

    private static void incomplete(HttpExchange ex, Upload u) throws IOException {
        if (u.received > 0)
            ex.getResponseHeaders().set("Range", "bytes=0-" + (u.received - 1));
        ex.sendResponseHeaders(308, -1);
    }

    private static List<byte[]> multipart(byte[] body, String contentType) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.startsWith("boundary="))
                boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null)
            throw new IllegalArgumentException("multipart boundary missing");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int from = at + delim.length;
            if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-')
                break;
            int next = indexOf(body, delim, from);
            if (next < 0)
                break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
                end -= 2;
            if (from + 1 < body.length && body[from] == '\r' && body[from + 1] == '\n')
                from += 2;
            parts.add(Arrays.copyOfRange(body, from, end));
            at = next;
        }
        return parts;
    }

    /** A part without its headers. */
    private static byte[] partBody(byte[] part) {
        int i = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        return i < 0 ? part : Arrays.copyOfRange(part, i + 4, part.length);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** Keeps only the top-level keys named in "fields" (nested selections are not narrowed). */
    private static Map<String, Object> fields(Map<String, Object> m, Map<String, String> q) {
        String f = q.get("fields");
        if (f == null || f.trim().isEmpty() || f.trim().equals("*"))
            return m;
        List<String> keep = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : (f + ",").toCharArray()) {
            if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (depth == 0 && c == ',') {
                keep.add(cur.toString().trim().split("/")[0]);
                cur.setLength(0);
            } else if (depth == 0)
                cur.append(c);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet())
            if (keep.contains(e.getKey()))
                out.put(e.getKey(), e.getValue());
        return out;
    }

    private Map<String, Object> file(Path p, String b) throws IOException {
        String id = store.id(p);
        boolean folder = store.isFolder(p);
        long modified = Files.getLastModifiedTime(p).toMillis();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", "drive#file");
        m.put("id", id);
        m.put("etag", "\"" + DriveStore.sha1(id + modified).substring(0, 16) + "\"");
        m.put("selfLink", b + "drive/v2/files/" + id);
        m.put("alternateLink", folder ? b + "drive/folders/" + id : b + "file/d/" + id + "/view");
        m.put("title", p.equals(store.root()) ? "My Drive" : p.getFileName().toString());
        m.put("mimeType", store.mimeType(p));
        Map<String, Object> labels = new LinkedHashMap<>();
        // starred, hidden and restricted are always false and viewed is always true here, whatever
        // the client set, unlike Drive, which keeps these labels per file.
        labels.put("starred", false);
        labels.put("hidden", false);
        labels.put("trashed", store.isTrashed(p));
        labels.put("restricted", false);
        labels.put("viewed", true);
        m.put("labels", labels);
        String time = Instant.ofEpochMilli(modified).toString();
        // createdDate repeats the last-modified time, whereas Drive keeps the real creation time.
        m.put("createdDate", time);
        m.put("modifiedDate", time);
        m.put("modifiedByMeDate", time);
        List<Object> parents = new ArrayList<>();
        String parentId = store.parentId(p);
        if (parentId != null) {
            Map<String, Object> pr = new LinkedHashMap<>();
            pr.put("kind", "drive#parentReference");
            pr.put("id", parentId);
            pr.put("selfLink", b + "drive/v2/files/" + id + "/parents/" + parentId);
            pr.put("parentLink", b + "drive/v2/files/" + parentId);
            pr.put("isRoot", parentId.equals(DriveStore.ROOT_ID));
            parents.add(pr);
        }
        m.put("parents", parents);
        Map<String, Object> me = new LinkedHashMap<>();
        me.put("kind", "drive#permission");
        me.put("id", "me");
        me.put("selfLink", b + "drive/v2/files/" + id + "/permissions/me");
        // Every caller is reported as the owner with edit rights, and no per-user permission check
        // is made as Drive does.
        me.put("role", "owner");
        me.put("type", "user");
        m.put("userPermission", me);
        m.put("editable", true);
        m.put("copyable", !folder);
        m.put("shared", store.sharedWithAnyone(id));
        if (!folder) {
            String name = p.getFileName().toString();
            m.put("downloadUrl", b + "drive/v2/files/" + id + "?alt=media");
            m.put("originalFilename", name);
            int dot = name.lastIndexOf('.');
            if (dot > 0)
                m.put("fileExtension", name.substring(dot + 1));
            m.put("fileSize", String.valueOf(Files.size(p)));
        }
        return m;
    }
}
