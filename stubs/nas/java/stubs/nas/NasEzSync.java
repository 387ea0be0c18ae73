// Replacement NAS server (stubs/nas) used by this project's tests and start command; not the real NAS firmware.
package stubs.nas;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * EzSync on the NAS: backupRestore/ezsync.cgi and ezsync_upload.cgi over the folder "EzSync" of the
 * served folder (made on first use). Every item has a uid (the folder itself is "0") and a version
 * that grows when an upload replaces the file; they are kept in "EzSync/.ezsync". Deleting moves an
 * item to the EzSync recycle bin "EzSync/.recycle/UID/NAME", from where it is restored to the folder
 * it came from. A device signs in with the NAS sid (act=device_login) and gets a client_id; every
 * other act names that client_id and its user (download also takes a sid, as the download queue
 * sends it). get_tree marks the folder with type "ezsync" so the app opens it as EzSync.
 */
final class NasEzSync {
    static final String CGI = "/portal/apis/backupRestore/ezsync.cgi";
    static final String UPLOAD_CGI = "/portal/apis/backupRestore/ezsync_upload.cgi";
    static final String AREA = "EzSync";
    static final String ROOT_UID = "0";
    private static final String BIN = ".recycle";
    private static final String INDEX = ".ezsync";

    private final NasServer server;
    private final NasFiles files;
    private final File area;
    private final File bin;
    /** Relative path in the area ("Docs/a.txt", ".recycle/7/a.txt") to its item. */
    private final Map<String, Item> byPath = new TreeMap<>();
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private int nextUid = 1;
    volatile boolean recycleBin = true;

    private static final class Item {
        String uid;
        int version = 1;
        /** For an item at the top of the bin: the uid of the folder it was deleted from. */
        String from = "";
    }

    NasEzSync(NasServer server, NasFiles files) {
        this.server = server;
        this.files = files;
        this.area = new File(files.root, AREA);
        this.bin = new File(area, BIN);
        load();
    }

    boolean isArea(File f) {
        return f.equals(area);
    }

    // ------------------------------------------------------------------ index

    private String rel(File f) {
        return area.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    private void load() {
        File index = new File(area, INDEX);
        if (!index.isFile()) return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(index)) {
            p.load(in);
        } catch (IOException e) {
            return;
        }
        for (String uid : p.stringPropertyNames()) {
            String[] v = p.getProperty(uid).split("\\|", 3);
            if (v.length < 3) continue;
            Item item = new Item();
            item.uid = uid;
            item.version = Integer.parseInt(v[0]);
            item.from = v[1];
            byPath.put(v[2], item);
            nextUid = Math.max(nextUid, Integer.parseInt(uid) + 1);
        }
    }

    private void save() throws IOException {
        Properties p = new Properties();
        for (Map.Entry<String, Item> e : byPath.entrySet()) {
            Item i = e.getValue();
            p.setProperty(i.uid, i.version + "|" + i.from + "|" + e.getKey());
        }
        area.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(area, INDEX))) {
            p.store(out, "EzSync uids: version|deleted-from|path");
        }
    }

    /** The item of a file in the area, given a uid the first time it is seen. */
    private Item item(File f) {
        String rel = rel(f);
        Item i = byPath.get(rel);
        if (i == null) {
            i = new Item();
            i.uid = String.valueOf(nextUid++);
            byPath.put(rel, i);
        }
        return i;
    }

    private String uidOf(File f) {
        return f.equals(area) ? ROOT_UID : item(f).uid;
    }

    /** The file of a uid; the root is "0" (or no uid). Unknown or gone: 5011. */
    private File fileOf(String uid) throws NasFiles.NasError {
        if (uid == null || uid.isEmpty() || uid.equals(ROOT_UID)) return area;
        for (Map.Entry<String, Item> e : byPath.entrySet()) {
            if (e.getValue().uid.equals(uid)) {
                File f = new File(area, e.getKey());
                if (f.exists()) return f;
            }
        }
        throw new NasFiles.NasError(NasServer.ERR_NOT_FOUND);
    }

    private boolean inBin(File f) {
        String rel = rel(f);
        return rel.equals(BIN) || rel.startsWith(BIN + "/");
    }

    /** A live item (bin = false) or an item in the bin (bin = true). */
    private File fileOf(String uid, boolean inBin) throws NasFiles.NasError {
        File f = fileOf(uid);
        if (inBin != inBin(f) && !f.equals(area)) throw new NasFiles.NasError(NasServer.ERR_NOT_FOUND);
        return f;
    }

    /** Moves a file or folder and keeps the uids of everything in it. */
    private void move(File from, File to) throws IOException {
        String a = rel(from), b = rel(to);
        to.getParentFile().mkdirs();
        Files.move(from.toPath(), to.toPath());
        Map<String, Item> moved = new HashMap<>();
        byPath.entrySet().removeIf(e -> {
            String k = e.getKey();
            if (k.equals(a) || k.startsWith(a + "/")) {
                moved.put(b + k.substring(a.length()), e.getValue());
                return true;
            }
            return false;
        });
        byPath.putAll(moved);
    }

    private void remove(File f) throws IOException {
        String a = rel(f);
        NasFiles.removeTree(f);
        byPath.keySet().removeIf(k -> k.equals(a) || k.startsWith(a + "/"));
    }

    // ------------------------------------------------------------------ requests

    /** Answers one ezsync.cgi or ezsync_upload.cgi request; null when the reply (a file) was sent. */
    Object handle(Req r, HttpExchange ex) throws Exception {
        String act = r.get("act", "");
        if (r.path.equals(UPLOAD_CGI)) {
            if (!act.equals("ui_upload") || r.uploadName == null) return NasServer.fail(NasServer.ERR_PARAM);
            synchronized (this) {
                Object refused = refuse(r);
                return refused != null ? refused : upload(r);
            }
        }
        if (act.equals("download")) {
            File f;
            synchronized (this) {
                if (!server.hasSession(r.get("sid")) && refuse(r) != null) return refuse(r);
                f = fileOf(r.get("uid"), "true".equals(r.get("recycle_bin")));
            }
            if (!f.isFile()) return NasServer.fail(NasServer.ERR_PARAM);
            NasServer.sendFile(ex, f, !"true".equals(r.get("download")));
            return null;
        }
        synchronized (this) {
            if (act.equals("device_login")) return deviceLogin(r);
            Object refused = refuse(r);
            if (refused != null) return refused;
            Object reply = act(act, r);
            save();
            return reply;
        }
    }

    /** null when client_id is one this NAS gave and user is its user; else the refusal. */
    private Object refuse(Req r) {
        String user = clients.get(r.get("client_id", ""));
        if (user == null) return NasServer.fail(NasServer.ERR_SESSION);
        if (!user.equalsIgnoreCase(r.get("user", ""))) return NasServer.fail(NasServer.ERR_AUTH);
        return null;
    }

    private Object deviceLogin(Req r) {
        String account = server.accountOf(r.get("sid"));
        if (account == null) return NasServer.fail(NasServer.ERR_SESSION);
        String clientId = UUID.randomUUID().toString();
        clients.put(clientId, account);
        area.mkdirs();
        return NasServer.ok("client_id", clientId, "user", account, "device_name", r.get("device_name", ""),
                "device_type", r.get("device_type", ""));
    }

    private Object act(String act, Req r) throws Exception {
        switch (act) {
            case "device_logout":
                clients.remove(r.get("client_id"));
                return NasServer.ok();
            case "get_setting":
                return NasServer.ok("recycle_bin", recycleBin, "user", clients.get(r.get("client_id")));
            case "list_folder":
                return list(r, false);
            case "list_recycle_bin_folder":
                return list(r, true);
            case "list_parent":
                return parents(fileOf(r.get("uid"), false));
            case "list_recycle_bin_parent":
                return parents(fileOf(r.get("uid"), true));
            case "create_folder": {
                File parent = fileOf(r.get("parent"), false);
                String name = r.get("name", "");
                if (!parent.isDirectory() || !validName(name)) throw new NasFiles.NasError(NasServer.ERR_PARAM);
                File f = new File(parent, name);
                if (f.exists()) throw new NasFiles.NasError(NasServer.ERR_EXISTS);
                if (!f.mkdir()) throw new NasFiles.NasError(NasServer.ERR_PARAM);
                return NasServer.ok("uid", uidOf(f));
            }
            case "update_matadata":
                return update(r);
            case "delete": {
                File f = fileOf(r.get("uid"), false);
                if (f.equals(area)) throw new NasFiles.NasError(NasServer.ERR_ACL);
                if ("true".equals(r.get("real_delete")) || !recycleBin) {
                    remove(f);
                } else {
                    Item i = item(f);
                    i.from = uidOf(f.getParentFile());
                    move(f, new File(new File(bin, i.uid), f.getName()));
                }
                return NasServer.ok();
            }
            case "restore_file_from_recycle_bin":
                return restore(fileOf(r.get("uid"), true), r.get("conflict_act", ""));
            case "remove_file_from_recycle_bin": {
                File f = fileOf(r.get("uid"), true);
                if (f.equals(area)) throw new NasFiles.NasError(NasServer.ERR_PARAM);
                File wrapper = f.getParentFile();
                remove(f);
                if (wrapper.getParentFile().equals(bin)) NasFiles.removeTree(wrapper);
                return NasServer.ok();
            }
            case "remove_all_file_from_recycle_bin":
                if (bin.exists()) remove(bin);
                return NasServer.ok();
            default:
                return NasServer.fail(NasServer.ERR_PARAM);
        }
    }

    private static boolean validName(String name) {
        return !name.isEmpty() && !name.startsWith(".") && !name.contains("/") && !name.contains("\\");
    }

    /** One list entry: what the app's EzSyncFile reads. */
    private Map<String, Object> entry(File f, String parentUid) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        Item i = f.equals(area) ? null : item(f);
        return Json.obj("uid", i == null ? ROOT_UID : i.uid, "parent", parentUid, "name", f.equals(area) ? AREA : name,
                "type", f.isDirectory() ? "folder" : "file",
                "extension", f.isDirectory() || dot <= 0 ? "" : name.substring(dot),
                "size", f.isDirectory() ? 0L : f.length(), "version", i == null ? 1 : i.version,
                "mtime", NasFiles.time(f.lastModified()), "path", files.pathOf(f));
    }

    /** The items a bin or folder view shows, with the uid they show as parent. */
    private void children(File dir, boolean inBin, List<File> out, boolean recursive) {
        if (inBin && dir.equals(area)) {
            for (File wrapper : files.children(bin)) {
                for (File f : files.children(wrapper)) {
                    out.add(f);
                    if (recursive && f.isDirectory()) children(f, true, out, true);
                }
            }
            return;
        }
        for (File f : files.children(dir)) {
            if (f.getName().startsWith(".")) continue;
            out.add(f);
            if (recursive && f.isDirectory()) children(f, inBin, out, true);
        }
    }

    /** The uid an item shows as its parent: the folder, or "0" at the top of the bin. */
    private String parentUid(File f) {
        File p = f.getParentFile();
        if (p.getParentFile().equals(bin)) return ROOT_UID;
        return uidOf(p);
    }

    private Object list(Req r, boolean inBin) throws NasFiles.NasError {
        String key = r.get("search_key", "");
        String where = r.get("location", r.get("uid"));
        File dir = fileOf(where, inBin);
        if (!dir.isDirectory()) throw new NasFiles.NasError(NasServer.ERR_PARAM);
        List<File> found = new ArrayList<>();
        children(dir, inBin, found, "true".equals(r.get("recursive")) || !key.isEmpty());
        if (!key.isEmpty()) {
            String k = key.toLowerCase(Locale.ROOT);
            found.removeIf(f -> !f.getName().toLowerCase(Locale.ROOT).contains(k));
        }
        String sort = r.get("sort_by", "name").toLowerCase(Locale.ROOT);
        NasFiles.sort(found, sort.equals("mtime") || sort.equals("date") ? "date" : sort, r.get("order_by", "ASC"));
        int start = Math.max(0, r.getInt("start", 0));
        int limit = r.getInt("limit", 100);
        List<Object> data = new ArrayList<>();
        for (int i = start; i < found.size() && data.size() < limit; i++) {
            data.add(entry(found.get(i), parentUid(found.get(i))));
        }
        return NasServer.ok("uid", uidOf(dir), "total", found.size(), "start", start, "data", data);
    }

    /** The folders above an item, nearest first, ending with the root (or the bin's top) as "0". */
    private Object parents(File f) {
        List<Object> data = new ArrayList<>();
        boolean inBin = inBin(f);
        File p = f;
        while (!p.equals(area)) {
            File up = p.getParentFile();
            if (inBin && up.getParentFile().equals(bin)) break;
            p = up;
            if (!p.equals(area)) data.add(entry(p, parentUid(p)));
        }
        Map<String, Object> top = entry(area, "");
        if (inBin) top.put("name", BIN);
        data.add(top);
        return NasServer.ok("total", data.size(), "data", data);
    }

    /** Rename (name) and/or move (parent) of an item; conflict_act rename|overwrite, else 5008 on a clash. */
    private Object update(Req r) throws Exception {
        File f = fileOf(r.get("uid"), false);
        if (f.equals(area)) throw new NasFiles.NasError(NasServer.ERR_ACL);
        String name = r.get("name", f.getName());
        File parent = r.get("parent") == null ? f.getParentFile() : fileOf(r.get("parent"), false);
        if (!validName(name) || !parent.isDirectory()) throw new NasFiles.NasError(NasServer.ERR_PARAM);
        if ((parent.getPath() + File.separator).startsWith(f.getPath() + File.separator)) {
            throw new NasFiles.NasError(NasServer.ERR_INTO_ITSELF);
        }
        File target = clash(new File(parent, name), f, r.get("conflict_act", ""));
        if (target == null) return NasServer.ok("uid", uidOf(f), "name", f.getName());
        move(f, target);
        return NasServer.ok("uid", uidOf(target), "name", target.getName());
    }

    /**
     * Where an item goes when target may be taken: target, a free "name (n)" for rename, target
     * after removing what is there for overwrite, null for skip; any other conflict_act refuses (5008).
     */
    private File clash(File target, File self, String conflict) throws Exception {
        if (!target.exists() || target.equals(self)) return target;
        switch (conflict) {
            case "rename": return NasFiles.freeName(target);
            case "overwrite": remove(target); return target;
            case "skip": return null;
            default: throw new NasFiles.NasError(NasServer.ERR_EXISTS);
        }
    }

    /** Puts an item of the bin back where it was deleted from (the root if that folder is gone). */
    private Object restore(File f, String conflict) throws Exception {
        if (f.equals(area)) throw new NasFiles.NasError(NasServer.ERR_PARAM);
        File wrapper = f;
        while (!wrapper.getParentFile().equals(bin)) wrapper = wrapper.getParentFile();
        File top = files.children(wrapper).get(0);
        File home;
        try {
            home = fileOf(item(top).from, false);
        } catch (NasFiles.NasError gone) {
            home = area;
        }
        if (!home.isDirectory()) home = area;
        String inside = top.toPath().relativize(f.toPath()).toString();
        File target = new File(home, inside.isEmpty() ? top.getName() : top.getName() + File.separator + inside);
        target = clash(target, f, conflict);
        if (target == null) return NasServer.ok();
        move(f, target);
        if (files.children(wrapper).isEmpty()) NasFiles.removeTree(wrapper);
        item(target).from = "";
        return NasServer.ok("uid", uidOf(target), "name", target.getName());
    }

    /** ui_upload: a file into folder "parent"; type "rename" keeps both, else (auto) a new version. */
    private Object upload(Req r) throws Exception {
        File parent = fileOf(r.get("parent"), false);
        String name = r.get("name", r.uploadName);
        if (!parent.isDirectory() || !validName(name)) throw new NasFiles.NasError(NasServer.ERR_PARAM);
        File target = new File(parent, name);
        if (target.isDirectory()) throw new NasFiles.NasError(NasServer.ERR_EXISTS);
        boolean replace = target.exists();
        if (replace && "rename".equals(r.get("type"))) {
            target = NasFiles.freeName(target);
            replace = false;
        }
        Files.write(target.toPath(), r.uploadBytes);
        Item i = item(target);
        if (replace) i.version++;
        save();
        return NasServer.ok("uid", i.uid, "version", i.version);
    }
}
