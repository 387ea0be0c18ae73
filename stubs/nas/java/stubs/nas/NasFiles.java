// Replacement NAS server (stubs/nas) used by this project's tests and start command; not the real NAS firmware.
package stubs.nas;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The NAS's volume: each top-level folder of the served folder is a share; "/share/a/b" names
 * a file inside it. Deleting moves an item to "/share/#Recycle/a/b", keeping its place in the
 * share, so restoring moves it back.
 */
final class NasFiles {
    static final String RECYCLE = "#Recycle";
    static final int TYPE_FILE = 0, TYPE_FOLDER = 1, TYPE_RECYCLED_FILE = 2, TYPE_RECYCLED_FOLDER = 4,
            TYPE_RECYCLE_BIN = 8, TYPE_SHARE = 0x100;
    /** The client's access-right bits: all 13, read, and write with add (file, folder) and delete (child, self). */
    static final int ACL_ALL = 8191, ACL_READ = 1, ACL_WRITE = 2 | 4 | 64 | 512;

    final File root;

    NasFiles(File root) {
        this.root = root;
    }

    /** Thrown with the error_code the reply carries. */
    static final class NasError extends Exception {
        final int code;

        NasError(int code) {
            super("error " + code);
            this.code = code;
        }
    }

    /** "/share/a" to the file under the served folder; a path leaving it is refused (5025). */
    File resolve(String path) throws NasError {
        if (path == null) throw new NasError(NasServer.ERR_PARAM);
        String p = path.replace('\\', '/');
        for (String part : p.split("/")) {
            if (part.equals("..")) throw new NasError(NasServer.ERR_ACL);
        }
        while (p.startsWith("/")) p = p.substring(1);
        return p.isEmpty() ? root : new File(root, p);
    }

    String pathOf(File f) {
        String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return "/" + rel;
    }

    static String join(String dir, String name) {
        if (name.startsWith("/")) return name;
        return (dir.endsWith("/") ? dir : dir + "/") + name;
    }

    File existing(String path) throws NasError {
        File f = resolve(path);
        if (!f.exists()) throw new NasError(NasServer.ERR_NOT_FOUND);
        return f;
    }

    int itemType(File f) {
        String p = pathOf(f);
        if (f.getParentFile().equals(root)) return TYPE_SHARE;
        if (f.getName().equals(RECYCLE) && f.getParentFile().getParentFile().equals(root)) return TYPE_RECYCLE_BIN;
        if (p.contains("/" + RECYCLE + "/")) return f.isDirectory() ? TYPE_RECYCLED_FOLDER : TYPE_RECYCLED_FILE;
        return f.isDirectory() ? TYPE_FOLDER : TYPE_FILE;
    }

    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Modify time as Unix seconds. */
    static String time(long millis) {
        return String.valueOf(millis / 1000);
    }

    /** One list entry with the keys the client's list models read. */
    Map<String, Object> entry(File f, boolean withItemType) {
        int acl = acl(f);
        Map<String, Object> m = Json.obj(
                "path", pathOf(f),
                "name", f.getName(),
                "type", f.isDirectory() ? "dir" : extension(f.getName()),
                "size", f.isDirectory() ? 0L : f.length(),
                "modify_time", time(f.lastModified()),
                "acl_enable", acl != ACL_ALL,
                "permission_acl", String.valueOf(acl));
        if (withItemType) m.put("item_type", itemType(f));
        return m;
    }

    /**
     * Rights from the owner's permission bits (so they do not hang on the user the server runs as):
     * without owner write no write, add or delete; without owner read no read.
     */
    static int acl(File f) {
        Set<PosixFilePermission> p;
        try {
            p = Files.getPosixFilePermissions(f.toPath());
        } catch (IOException | UnsupportedOperationException e) {
            return ACL_ALL;
        }
        return ACL_ALL & ~(p.contains(PosixFilePermission.OWNER_WRITE) ? 0 : ACL_WRITE)
                & ~(p.contains(PosixFilePermission.OWNER_READ) ? 0 : ACL_READ);
    }

    /** Refuses (5025) a change to f, or to the nearest folder holding it when f is not there yet, without write. */
    static void writable(File f) throws NasError {
        while (!f.exists() && f.getParentFile() != null) f = f.getParentFile();
        if ((acl(f) & ACL_WRITE) != ACL_WRITE) throw new NasError(NasServer.ERR_ACL);
    }

    /** Folders first, then by sort key name|type|size|date, ascending or descending. */
    static void sort(List<File> files, String sort, String order) {
        Comparator<File> c;
        switch (sort == null ? "name" : sort) {
            case "type":
                c = Comparator.comparing((File f) -> extension(f.getName())).thenComparing(f -> f.getName().toLowerCase(Locale.ROOT));
                break;
            case "size":
                c = Comparator.comparingLong(File::length);
                break;
            case "date":
                c = Comparator.comparingLong(File::lastModified);
                break;
            default:
                c = Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT));
        }
        if ("desc".equalsIgnoreCase(order)) c = c.reversed();
        Comparator<File> foldersFirst = Comparator.comparing(f -> !f.isDirectory());
        files.sort(foldersFirst.thenComparing(c));
    }

    List<File> children(File dir) {
        File[] kids = dir.listFiles();
        return kids == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(kids));
    }

    List<File> shares() {
        List<File> out = new ArrayList<>();
        for (File f : children(root)) {
            if (f.isDirectory() && !f.getName().startsWith(".")) out.add(f);
        }
        sort(out, "name", "asc");
        return out;
    }

    File createFolder(String parent, String name) throws NasError {
        File dir = existing(parent);
        writable(dir);
        if (name == null || name.isEmpty() || name.contains("/")) throw new NasError(NasServer.ERR_PARAM);
        File f = new File(dir, name);
        if (f.exists()) throw new NasError(NasServer.ERR_EXISTS);
        if (!f.mkdir()) throw new NasError(NasServer.ERR_PARAM);
        return f;
    }

    void rename(String dir, String from, String to) throws NasError {
        File src = existing(join(dir, from));
        writable(src);
        writable(src.getParentFile());
        if (to == null || to.isEmpty() || to.contains("/")) throw new NasError(NasServer.ERR_PARAM);
        File dst = new File(src.getParentFile(), to);
        if (dst.exists()) throw new NasError(NasServer.ERR_EXISTS);
        if (!src.renameTo(dst)) throw new NasError(NasServer.ERR_PARAM);
    }

    /** Share name of a path: "/Public/a" gives "Public". */
    static String shareOf(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        int slash = p.indexOf('/');
        return slash < 0 ? p : p.substring(0, slash);
    }

    /** Moves an item into its share's recycle bin; an item already in the bin is removed for good. */
    void delete(String path) throws NasError, IOException {
        File f = existing(path);
        String p = pathOf(f);
        String share = shareOf(p);
        if (f.getParentFile().equals(root)) throw new NasError(NasServer.ERR_ACL);
        writable(f);
        writable(f.getParentFile());
        String inShare = p.substring(share.length() + 1);
        if (inShare.equals("/" + RECYCLE) || inShare.startsWith("/" + RECYCLE + "/")) {
            removeTree(f);
            return;
        }
        File target = resolve("/" + share + "/" + RECYCLE + inShare);
        if (target.exists()) removeTree(target);
        target.getParentFile().mkdirs();
        Files.move(f.toPath(), target.toPath());
    }

    /**
     * Moves items of a recycle bin back to their place. mode 0 refuses any clash (5008),
     * 1 skips clashing items, 2 overwrites them, 4 keeps both by renaming the restored one.
     */
    void restore(List<String> paths, int mode) throws NasError, IOException {
        List<File[]> moves = new ArrayList<>();
        for (String path : paths) {
            File f = existing(path);
            String p = pathOf(f);
            String share = shareOf(p);
            String marker = "/" + share + "/" + RECYCLE + "/";
            if (!p.startsWith(marker)) throw new NasError(NasServer.ERR_PARAM);
            File target = resolve("/" + share + "/" + p.substring(marker.length()));
            writable(f);
            writable(target);
            if (target.exists() && mode == 0) throw new NasError(NasServer.ERR_EXISTS);
            moves.add(new File[]{f, target});
        }
        for (File[] m : moves) {
            File target = m[1];
            if (target.exists()) {
                if (mode == 1) continue;
                if (mode == 2) removeTree(target);
                if (mode == 4) target = freeName(target);
            }
            target.getParentFile().mkdirs();
            Files.move(m[0].toPath(), target.toPath());
        }
    }

    void emptyBin(String share) throws NasError, IOException {
        File share_dir = existing("/" + share);
        File bin = new File(share_dir, RECYCLE);
        if (bin.exists()) {
            writable(bin);
            for (File f : children(bin)) removeTree(f);
        }
    }

    /** "a.txt" to "a (1).txt", "a (2).txt", ... the first that does not exist. */
    static File freeName(File f) {
        String name = f.getName();
        int dot = f.isDirectory() ? -1 : name.lastIndexOf('.');
        String base = dot <= 0 ? name : name.substring(0, dot);
        String ext = dot <= 0 ? "" : name.substring(dot);
        for (int i = 1; ; i++) {
            File c = new File(f.getParentFile(), base + " (" + i + ")" + ext);
            if (!c.exists()) return c;
        }
    }

    static void removeTree(File f) throws IOException {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) removeTree(k);
        }
        Files.deleteIfExists(f.toPath());
    }

    static long sizeOf(File f) {
        if (!f.isDirectory()) return f.length();
        long n = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) n += sizeOf(k);
        return n;
    }

    /** Copies a file or folder tree, counting copied bytes into progress[0]. */
    static void copyTree(File src, File dst, long[] progress, NasJobs.Job job) throws IOException {
        if (job != null && job.cancelled) return;
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] kids = src.listFiles();
            if (kids != null) for (File k : kids) copyTree(k, new File(dst, k.getName()), progress, job);
        } else {
            if (job != null) job.file = src.getName();
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            progress[0] += src.length();
        }
    }
}
