// Replacement for the NAS (its login, fileExplorer, download, upload, recycle-bin and EzSync CGIs, plus
// the cloud-ID relay) used by this project's tests and start command; not the real NAS firmware.
package stubs.nas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves one folder as a NAS: its top-level folders are the shares. One account and password;
 * a login gives a sid that every other request must carry. Replies are JSON with HTTP 200; a
 * failure is {"success":false,"error_code":N}. Binds 127.0.0.1 only.
 *
 * Start: NasServer --port 8000 [--https-port 8001] --folder DIR --account admin --password secret
 * [--cloud-id myid] [--ezsync-recycle-bin true|false]
 */
public class NasServer {
    public static final String VERSION = "3.5.0";
    static final int ERR_SESSION = 5000, ERR_AUTH = 5001, ERR_PARAM = 5005, ERR_EXISTS = 5008,
            ERR_NOT_FOUND = 5011, ERR_INTO_ITSELF = 5016, ERR_STOPPED = 5019, ERR_ACL = 5025,
            ERR_UNSUPPORTED = 5302, ERR_ARCHIVE = 5602, ERR_ARCHIVE_PASSWORD = 5603;

    static final String LOGIN = "/portal/apis/login.cgi";
    static final String FE = "/portal/apis/fileExplorer/fileExplorer.cgi";
    static final String DL = "/portal/apis/fileExplorer/download.cgi";
    static final String UL = "/portal/apis/fileExplorer/upload.cgi";
    static final String SHARE = "/portal/apis/fileExplorer/share.cgi";
    static final String RECYCLE = "/portal/apis/settings/recyclebin.cgi";
    /** The cloud-ID relay: act=query&id=CLOUDID gives where that NAS is reached. */
    public static final String RELAY = "/relay/query.cgi";

    private final String account;
    private final String password;
    private String cloudId = "mynas";
    private String serverName = "NAS";
    private String mac = "02:00:00:00:00:01";
    private String serial = "NAS0000001";

    final NasFiles files;
    final NasJobs jobs;
    final NasEzSync ezSync;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, SharedLink> links = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private HttpsServer https;

    private static final class SharedLink {
        List<File> files;
        boolean zip;
        String password;
        long expires;
    }

    public NasServer(File folder, String account, String password) {
        this.files = new NasFiles(folder.getAbsoluteFile());
        this.jobs = new NasJobs(files);
        this.ezSync = new NasEzSync(this, files);
        this.account = account;
        this.password = password;
    }

    public NasServer setCloudId(String cloudId) {
        this.cloudId = cloudId;
        return this;
    }

    /** Whether EzSync deletes go to its recycle bin (default) or remove at once. */
    public NasServer setEzSyncRecycleBin(boolean on) {
        ezSync.recycleBin = on;
        return this;
    }

    /** Starts plain HTTP on 127.0.0.1:port (0 = any free port) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return http.getAddress().getPort();
    }

    /** Starts HTTPS on 127.0.0.1:port with a self-signed key made now by keytool; returns the port. */
    public int startHttps(int port) throws Exception {
        File ks = File.createTempFile("nas", ".p12");
        ks.delete();
        char[] pw = "changeit".toCharArray();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "nas", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-validity", "365", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", new String(pw), "-keypass", new String(pw)).redirectErrorStream(true).start();
        Req.readAll(p.getInputStream());
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, pw);
        }
        ks.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        return https.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        jobs.shutdown();
    }

    public static void main(String[] args) throws Exception {
        int port = 8000, httpsPort = -1;
        String folder = null, acct = "admin", pw = null, cloud = null, ezBin = "true";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--https-port": httpsPort = Integer.parseInt(args[i + 1]); break;
                case "--folder": folder = args[i + 1]; break;
                case "--account": acct = args[i + 1]; break;
                case "--password": pw = args[i + 1]; break;
                case "--cloud-id": cloud = args[i + 1]; break;
                case "--ezsync-recycle-bin": ezBin = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (folder == null || pw == null) {
            System.err.println("usage: NasServer --port 8000 [--https-port 8001] --folder DIR --account admin --password secret [--cloud-id ID] [--ezsync-recycle-bin true|false]");
            System.exit(2);
        }
        File dir = new File(folder);
        new File(dir, NasEzSync.AREA).mkdirs();
        NasServer server = new NasServer(dir, acct, pw).setEzSyncRecycleBin(Boolean.parseBoolean(ezBin));
        if (cloud != null) server.setCloudId(cloud);
        System.out.println("NAS replacement on http://127.0.0.1:" + server.start(port) + " serving " + dir.getAbsolutePath());
        if (httpsPort >= 0) System.out.println("NAS replacement on https://127.0.0.1:" + server.startHttps(httpsPort));
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            Object reply;
            switch (r.path) {
                case LOGIN:
                    reply = login(r);
                    if ("revive".equals(r.get("act")) && !withSession(r)) { // a session not held: 401, read as ended
                        send(ex, 401, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    break;
                case RELAY: reply = relay(r, ex); break;
                case FE: reply = withSession(r) ? fileExplorer(r, ex) : fail(ERR_SESSION); break;
                case RECYCLE: reply = withSession(r) ? recycleBin(r) : fail(ERR_SESSION); break;
                case UL: reply = withSession(r) ? upload(r) : fail(ERR_SESSION); break;
                case DL:
                    if (!withSession(r)) {
                        reply = fail(ERR_SESSION);
                    } else if (download(r, ex)) {
                        return;
                    } else {
                        reply = fail(ERR_PARAM);
                    }
                    break;
                case NasEzSync.CGI:
                case NasEzSync.UPLOAD_CGI:
                    reply = ezSync.handle(r, ex);
                    if (reply == null) return;
                    break;
                case SHARE:
                    if (shareLinkGet(r, ex)) return;
                    reply = fail(ERR_NOT_FOUND);
                    break;
                case "/":
                    send(ex, 200, "text/html", "<html><body>NAS</body></html>".getBytes(StandardCharsets.UTF_8));
                    return;
                default:
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
            sendJson(ex, reply);
        } catch (NasFiles.NasError e) {
            sendJson(ex, fail(e.code));
        } catch (Exception e) {
            sendJson(ex, fail(ERR_PARAM));
        } finally {
            ex.close();
        }
    }

    private boolean withSession(Req r) {
        return hasSession(r.get("sid"));
    }

    boolean hasSession(String sid) {
        return sid != null && sessions.containsKey(sid);
    }

    /** The account signed in with sid, or null. */
    String accountOf(String sid) {
        return sid == null ? null : sessions.get(sid);
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = Json.obj(kv);
        m.put("success", true);
        return m;
    }

    static Map<String, Object> fail(int code) {
        return Json.obj("success", false, "error_code", code);
    }

    private void sendJson(HttpExchange ex, Object reply) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String token() {
        return new java.math.BigInteger(80, random).toString(16);
    }

    // ------------------------------------------------------------------ login and relay

    private Object login(Req r) {
        String act = r.get("act", "");
        switch (act) {
            case "login":
                if (!account.equalsIgnoreCase(r.get("account", "")) || !password.equals(r.get("password", ""))) {
                    return fail(ERR_AUTH);
                }
                String sid = token();
                sessions.put(sid, account);
                Map<String, Object> m = ok("sid", sid, "hostid", mac, "account", account, "server_name", serverName,
                        "version", VERSION, "mac", mac, "serial", serial, "model", "NAS-REPLACEMENT",
                        "platform", "x86_64", "osbit", "64", "chassis", "desktop", "haslcm", "0", "hasotbakup", "0",
                        "isadministrators", "1", "isAdminGroup", "1", "lanport", "1", "sataport", "0", "satabay", "2",
                        "isfromlocal", "1", "islocal", "1", "cloud_id", cloudId, "ddns", "", "wan_ip", "",
                        "descri", "", "ip_array", List.of("127.0.0.1"), "mac_array", List.of(mac));
                return m;
            case "revive":
                return withSession(r) ? ok() : fail(ERR_SESSION);
            case "logout":
                if (r.get("sid") != null) sessions.remove(r.get("sid"));
                return ok();
            default:
                return fail(ERR_PARAM);
        }
    }

    private Object relay(Req r, HttpExchange ex) {
        if (!"query".equals(r.get("act")) || !cloudId.equalsIgnoreCase(r.get("id", ""))) return fail(ERR_NOT_FOUND);
        String port = http == null ? "" : String.valueOf(http.getAddress().getPort());
        String sport = https == null ? "" : String.valueOf(https.getAddress().getPort());
        return ok("cloud_id", cloudId, "ip_array", List.of("127.0.0.1"), "port", port, "https_port", sport,
                "mac", mac, "serial", serial, "ddns", "", "wan_ip", "");
    }

    // ------------------------------------------------------------------ fileExplorer.cgi

    private List<File> items(Req r) throws NasFiles.NasError {
        String dir = r.get("path", "/");
        List<File> out = new ArrayList<>();
        for (String name : r.list("file")) out.add(files.existing(NasFiles.join(dir, name)));
        return out;
    }

    private Object fileExplorer(Req r, HttpExchange ex) throws Exception {
        String act = r.get("act", "");
        switch (act) {
            case "get_tree": {
                List<Object> data = new ArrayList<>();
                for (File f : files.shares()) {
                    Map<String, Object> e = files.entry(f, true);
                    if (ezSync.isArea(f)) e.put("type", "ezsync");
                    data.add(e);
                }
                return ok("total", data.size(), "data", data);
            }
            case "get_file_list": {
                File dir = files.existing(r.get("path", "/"));
                if (!dir.isDirectory()) throw new NasFiles.NasError(ERR_PARAM);
                List<File> kids = files.children(dir);
                String filter = r.get("filter");
                if (filter != null && !filter.isEmpty()) {
                    kids.removeIf(f -> !f.getName().toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT)));
                }
                kids.removeIf(f -> f.getName().startsWith(".") );
                NasFiles.sort(kids, r.get("sort"), r.get("order"));
                int start = Math.max(0, r.getInt("start", 0));
                int limit = r.getInt("limit", 100);
                List<Object> data = new ArrayList<>();
                for (int i = start; i < kids.size() && data.size() < limit; i++) data.add(files.entry(kids.get(i), true));
                return ok("total", kids.size(), "start", start, "data", data);
            }
            case "search": {
                String kw = r.get("keyword");
                if (kw == null || kw.isEmpty()) throw new NasFiles.NasError(ERR_PARAM);
                File dir = files.existing(r.get("path", "/"));
                return ok("pid", String.valueOf(jobs.search(dir, kw).pid));
            }
            case "search_status": {
                NasJobs.Job job = job(r);
                List<Object> data = new ArrayList<>();
                synchronized (job.found) {
                    for (File f : job.found) data.add(files.entry(f, false));
                }
                return ok("searchlist", job.done ? String.valueOf(job.pid) : "", "overlimit", job.overlimit ? 1 : 0,
                        "total", data.size(), "data", data);
            }
            case "search_list": {
                NasJobs.Job job = jobs.get(r.get("searchlist", ""));
                if (job == null) throw new NasFiles.NasError(ERR_NOT_FOUND);
                List<File> found;
                synchronized (job.found) {
                    found = new ArrayList<>(job.found);
                }
                found.removeIf(f -> !f.exists());
                NasFiles.sort(found, r.get("sort"), r.get("order"));
                List<Object> data = new ArrayList<>();
                for (File f : found) data.add(files.entry(f, false));
                return ok("total", data.size(), "data", data);
            }
            case "createdir": {
                files.createFolder(r.get("dest_path", "/"), r.get("dest_folder"));
                return ok();
            }
            case "rename":
                files.rename(r.get("path", "/"), r.get("source_name"), r.get("dest_name"));
                return ok();
            case "delete": {
                List<String> names = r.list("file");
                if (names.isEmpty()) throw new NasFiles.NasError(ERR_PARAM);
                for (String name : names) files.delete(NasFiles.join(r.get("path", "/"), name));
                return ok();
            }
            case "restore": {
                List<String> paths = new ArrayList<>();
                for (String name : r.list("file")) paths.add(NasFiles.join(r.get("path", "/"), name));
                if (paths.isEmpty()) throw new NasFiles.NasError(ERR_PARAM);
                files.restore(paths, r.getInt("conflict", 0));
                return ok();
            }
            case "copy":
            case "move": {
                List<File> src = items(r);
                if (src.isEmpty()) throw new NasFiles.NasError(ERR_PARAM);
                File dest = files.existing(r.get("dest_path"));
                NasFiles.writable(dest);
                if (act.equals("move")) for (File f : src) NasFiles.writable(f);
                return ok("pid", jobs.copyMove(src, dest, "1".equals(r.get("overwrite")), act.equals("move")).pid);
            }
            case "copy_progress":
            case "compress_status":
                return status(job(r));
            case "compress": {
                String dirPath = r.get("path", "/");
                File dir = files.existing(dirPath);
                List<File> src = items(r);
                if (src.isEmpty() || r.get("name") == null) throw new NasFiles.NasError(ERR_PARAM);
                String dst = r.get("dest_path", "-1");
                File destDir = dst.equals("-1") ? dir : files.existing(dst);
                String type = r.get("type", "7z").replace(".", "");
                if (!type.equalsIgnoreCase("7z") && !type.equalsIgnoreCase("zip")) throw new NasFiles.NasError(ERR_UNSUPPORTED);
                NasFiles.writable(destDir);
                File archive = new File(destDir, r.get("name"));
                if (archive.exists()) throw new NasFiles.NasError(ERR_EXISTS);
                return ok("pid", jobs.compress(dir, src, archive, type, r.get("password")).pid);
            }
            case "extract": {
                String dirPath = r.get("path", "/");
                File archive = files.existing(NasFiles.join(dirPath, r.get("archive", "")));
                if (!archive.isFile()) throw new NasFiles.NasError(ERR_PARAM);
                String dst = r.get("dest_path");
                File dest = dst == null || dst.equals("-1") ? archive.getParentFile() : files.resolve(dst);
                NasFiles.writable(dest);
                List<String> entries = "1".equals(r.get("partial")) ? r.list("file") : null;
                return ok("pid", jobs.extract(archive, dest, r.get("password"), entries).pid);
            }
            case "list_archive": {
                File archive = files.existing(NasFiles.join(r.get("path", "/"), r.get("archive", "")));
                List<Map<String, Object>> data = NasArchives.list(archive, r.get("password"));
                return ok("total", data.size(), "data", data);
            }
            case "stop_compress": {
                NasJobs.Job job = job(r);
                job.cancelled = true;
                return ok();
            }
            case "get_properties": {
                List<File> src = items(r);
                if (src.isEmpty()) throw new NasFiles.NasError(ERR_PARAM);
                return ok("pid", String.valueOf(jobs.properties(src).pid));
            }
            case "properties_status": {
                NasJobs.Job job = job(r);
                List<Object> sizes = new ArrayList<>();
                long total = 0;
                synchronized (job.sizes) {
                    for (Long s : job.sizes) {
                        sizes.add(Json.obj("file_size", s));
                        total += s;
                    }
                }
                if (job.error >= 0) return fail(job.error);
                return ok("status", job.done ? "done" : "running", "total_size", total, "files", sizes);
            }
            case "share_link":
                return shareLink(r, ex);
            default:
                return fail(ERR_PARAM);
        }
    }

    private NasJobs.Job job(Req r) throws NasFiles.NasError {
        NasJobs.Job job = jobs.get(r.get("pid", ""));
        if (job == null) throw new NasFiles.NasError(ERR_NOT_FOUND);
        return job;
    }

    private static Object status(NasJobs.Job job) {
        if (job.error >= 0) {
            Map<String, Object> m = fail(job.error);
            m.put("state", job.state);
            m.put("percent", job.percent);
            m.put("file", job.file);
            return m;
        }
        return ok("pid", job.pid, "percent", job.done ? 100 : job.percent, "state", job.done ? "ending" : job.state,
                "file", job.file);
    }

    // ------------------------------------------------------------------ recycle bin

    private Object recycleBin(Req r) throws Exception {
        if (!"empty".equals(r.get("act"))) return fail(ERR_PARAM);
        String share = r.get("share", "");
        if (share.isEmpty() || share.contains("/")) throw new NasFiles.NasError(ERR_PARAM);
        files.emptyBin(share);
        return ok();
    }

    // ------------------------------------------------------------------ share links

    private Object shareLink(Req r, HttpExchange ex) throws Exception {
        List<File> src = items(r);
        if (src.isEmpty()) throw new NasFiles.NasError(ERR_PARAM);
        int type = r.getInt("expire_type", 2);
        String end = r.get("expire_time", "");
        long expires = Long.MAX_VALUE;
        Calendar cal = Calendar.getInstance();
        if (type == 0) {
            String[] dh = end.split("-");
            cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(dh[0].trim()));
            if (dh.length > 1) cal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(dh[1].trim()));
            expires = cal.getTimeInMillis();
        } else if (type == 1) {
            expires = new SimpleDateFormat("MM-dd-yyyy-HH-mm", Locale.US).parse(end).getTime();
        }
        String expireDate = "";
        if (expires != Long.MAX_VALUE) {
            SimpleDateFormat out;
            try {
                out = new SimpleDateFormat(r.get("format", "yyyy/MM/dd HH:mm"), Locale.US);
            } catch (IllegalArgumentException e) {
                out = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
            }
            expireDate = out.format(new Date(expires));
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + host + SHARE + "?id=";
        List<Object> data = new ArrayList<>();
        boolean zip = "1".equals(r.get("zip")) && src.size() > 1;
        for (int i = 0; i < (zip ? 1 : src.size()); i++) {
            SharedLink l = new SharedLink();
            l.files = zip ? src : List.of(src.get(i));
            l.zip = zip || src.get(i).isDirectory();
            l.password = r.get("password", "");
            l.expires = expires;
            String id = token();
            links.put(id, l);
            data.add(Json.obj("link", base + id, "file_path", zip ? r.get("path", "/") : files.pathOf(src.get(i))));
        }
        return ok("data", data, "expire_date", expireDate);
    }

    private boolean shareLinkGet(Req r, HttpExchange ex) throws IOException {
        SharedLink l = links.get(r.get("id", ""));
        if (l == null || System.currentTimeMillis() > l.expires) return false;
        if (!l.password.isEmpty() && !l.password.equals(r.get("password", ""))) {
            sendJson(ex, fail(ERR_AUTH));
            return true;
        }
        if (l.zip) sendZip(ex, l.files);
        else sendFile(ex, l.files.get(0), false);
        return true;
    }

    // ------------------------------------------------------------------ download, thumbnail, upload

    private boolean download(Req r, HttpExchange ex) throws Exception {
        String act = r.get("act", "");
        if (act.equals("thumbnail") || act.equals("preview")) {
            String path = act.equals("preview") ? NasFiles.join(r.get("path", "/"), r.get("file", "")) : r.get("path");
            File f = files.existing(path);
            int side = "le512".equals(r.get("preferred_short_side_length")) ? 512 : 256;
            BufferedImage img = ImageIO.read(f);
            if (img == null) throw new NasFiles.NasError(ERR_UNSUPPORTED);
            double scale = Math.min(1.0, side / (double) Math.min(img.getWidth(), img.getHeight()));
            int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
            BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpg", out);
            send(ex, 200, "image/jpeg", out.toByteArray());
            return true;
        }
        if (!act.equals("download")) return false;
        List<File> src = items(r);
        if (src.isEmpty()) throw new NasFiles.NasError(ERR_PARAM);
        if (src.size() > 1 || src.get(0).isDirectory()) {
            sendZip(ex, src);
        } else {
            sendFile(ex, src.get(0), "2".equals(r.get("mod_cntype")));
        }
        return true;
    }

    /** Sends a file with Content-Length; inline with its MIME type and Range support when asked. */
    static void sendFile(HttpExchange ex, File f, boolean inline) throws IOException {
        long len = f.length();
        long from = 0, to = len - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (inline && range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", 2);
            if (!se[0].isEmpty()) from = Long.parseLong(se[0].trim());
            if (se.length > 1 && !se[1].isEmpty()) to = Math.min(to, Long.parseLong(se[1].trim()));
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        String type = inline ? URLConnection.guessContentTypeFromName(f.getName()) : null;
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (!inline) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
        long count = Math.max(0, to - from + 1);
        ex.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.skip(from);
            byte[] buf = new byte[65536];
            long left = count;
            int n;
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    private static void sendZip(HttpExchange ex, List<File> src) throws IOException {
        File tmp = File.createTempFile("nas", ".zip");
        try {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp))) {
                for (File f : src) zipInto(zip, f, f.getName());
            }
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"download.zip\"");
            sendFile(ex, tmp, false);
        } finally {
            tmp.delete();
        }
    }

    private static void zipInto(ZipOutputStream zip, File f, String name) throws IOException {
        if (f.isDirectory()) {
            zip.putNextEntry(new ZipEntry(name + "/"));
            zip.closeEntry();
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) zipInto(zip, k, name + "/" + k.getName());
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        Files.copy(f.toPath(), zip);
        zip.closeEntry();
    }

    private Object upload(Req r) throws Exception {
        if (!"upload".equals(r.get("act")) || r.uploadName == null) return fail(ERR_PARAM);
        File dir = files.existing(r.get("path", "/"));
        if (!dir.isDirectory() || r.uploadName.contains("/")) throw new NasFiles.NasError(ERR_PARAM);
        NasFiles.writable(dir);
        File target = new File(dir, r.uploadName);
        if (target.exists() && !"1".equals(r.get("overwrite"))) return fail(ERR_EXISTS);
        Files.write(target.toPath(), r.uploadBytes);
        return ok();
    }
}
