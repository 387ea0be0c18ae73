// Replacement Drive v2 server used by this project's tests and start command; not Google's server.
// Keeps the "drive" as a plain local folder: every file or folder under it is a Drive item whose id
// is made from its path when first seen and kept (in memory) across renames and moves.
package stubs.googledrive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class DriveStore {
    static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    /**
     * The root id is fixed here, whereas Drive gives each account its own root id; both accept
     * "root" as an alias for it.
     */
    static final String ROOT_ID = "0AReplacementRoot";

    /** An error that maps to an HTTP status and a Drive-style reason. */
    static final class DriveException extends Exception {
        final int status;
        final String reason;

        DriveException(int status, String reason, String message) {
            super(message);
            this.status = status;
            this.reason = reason;
        }
    }

    private final Path root;
    private final Map<String, Path> paths = new HashMap<>();
    private final Map<Path, String> ids = new HashMap<>();
    /** Permissions added through permissions.insert, by file id. */
    private final Map<String, List<Map<String, Object>>> permissions = new HashMap<>();
    /** Items put in the trash through files.trash, by id; what is under one is in the trash too. */
    private final Set<String> trashed = new HashSet<>();

    DriveStore(Path folder) throws IOException {
        root = folder.toAbsolutePath().normalize();
        Files.createDirectories(root);
    }

    Path root() {
        return root;
    }

    synchronized String id(Path p) {
        p = p.toAbsolutePath().normalize();
        if (p.equals(root))
            return ROOT_ID;
        String id = ids.get(p);
        if (id == null) {
            id = "f" + sha1(root.relativize(p).toString()).substring(0, 24);
            while (paths.containsKey(id))
                id += "x";
            ids.put(p, id);
            paths.put(id, p);
        }
        return id;
    }

    synchronized Path path(String id) throws DriveException {
        if ("root".equals(id) || ROOT_ID.equals(id))
            return root;
        Path p = paths.get(id);
        if (p == null) {
            // Not seen yet: walking the tree gives every item its id.
            all();
            p = paths.get(id);
        }
        if (p == null || !Files.exists(p))
            throw new DriveException(404, "notFound", "File not found: " + id);
        return p;
    }

    boolean isFolder(Path p) {
        return Files.isDirectory(p);
    }

    String mimeType(Path p) {
        if (Files.isDirectory(p))
            return FOLDER_MIME;
        String m = java.net.URLConnection.guessContentTypeFromName(p.getFileName().toString());
        return m == null ? "application/octet-stream" : m;
    }

    String parentId(Path p) {
        // Each item has exactly one parent here, the folder that holds it on disk, while Drive v2
        // lets an item have several parents.
        return p.equals(root) ? null : id(p.getParent());
    }

    /** Every item under the root (the root itself excluded). */
    List<Path> all() {
        try (Stream<Path> s = Files.walk(root)) {
            List<Path> l = s.filter(x -> !x.equals(root)).sorted().collect(Collectors.toList());
            for (Path x : l)
                id(x);
            return l;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    List<Path> list(Predicate<Query.Item> test) {
        List<Path> out = new ArrayList<>();
        for (Path p : all()) {
            Query.Item it = new Query.Item() {
                public String title() { return p.getFileName().toString(); }
                public String mimeType() { return DriveStore.this.mimeType(p); }
                public String parentId() { return DriveStore.this.parentId(p); }
                public boolean trashed() { return isTrashed(p); }
            };
            if (test.test(it))
                out.add(p);
        }
        return out;
    }

    private static String checkTitle(String title) throws DriveException {
        // Drive accepts titles with slashes and other characters that this check rejects with 400,
        // because here a title becomes a file name on disk.
        if (title == null || title.isEmpty() || title.equals(".") || title.equals("..")
                || title.contains("/") || title.contains("\\") || title.indexOf('\0') >= 0)
            throw new DriveException(400, "invalid", "This replacement cannot store the title: " + title);
        return title;
    }

    /** A free name in dir: the title itself, else "name (n).ext", as the disk cannot hold two equal names. */
    private static Path freeName(Path dir, String title) {
        Path p = dir.resolve(title);
        int dot = title.lastIndexOf('.');
        String base = dot > 0 ? title.substring(0, dot) : title;
        String ext = dot > 0 ? title.substring(dot) : "";
        for (int n = 1; Files.exists(p); n++)
            p = dir.resolve(base + " (" + n + ")" + ext);
        return p;
    }

    private Path folder(String id) throws DriveException {
        Path p = path(id);
        if (!Files.isDirectory(p))
            throw new DriveException(400, "invalidParent", "Parent is not a folder: " + id);
        return p;
    }

    synchronized Path createFolder(String parentId, String title) throws DriveException, IOException {
        Path p = freeName(folder(parentId), checkTitle(title));
        Files.createDirectory(p);
        id(p);
        return p;
    }

    /** Writes a new file from the stream; the stream is read to its end. */
    Path createFile(String parentId, String title, InputStream content, Long modified) throws DriveException, IOException {
        Path dir = folder(parentId);
        checkTitle(title);
        Path tmp = Files.createTempFile(dir, ".upload", ".part");
        try {
            Files.copy(content, tmp, StandardCopyOption.REPLACE_EXISTING);
            Path p;
            synchronized (this) {
                p = freeName(dir, title);
                Files.move(tmp, p);
                id(p);
            }
            if (modified != null)
                Files.setLastModifiedTime(p, FileTime.fromMillis(modified));
            return p;
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /** Renames and/or moves; a null title or parent keeps the current one. */
    synchronized Path relocate(String id, String title, String newParentId) throws DriveException, IOException {
        Path p = path(id);
        if (p.equals(root))
            throw new DriveException(403, "forbidden", "The root folder cannot be changed");
        Path dir = newParentId == null ? p.getParent() : folder(newParentId);
        String name = title == null ? p.getFileName().toString() : checkTitle(title);
        if (dir.startsWith(p))
            throw new DriveException(400, "invalidParent", "A folder cannot go into itself");
        Path target = dir.resolve(name);
        if (target.equals(p))
            return p;
        if (Files.exists(target))
            target = freeName(dir, name);
        try {
            Files.move(p, target);
        } catch (FileAlreadyExistsException e) {
            throw new DriveException(409, "conflict", "Name taken: " + name);
        }
        Map<Path, String> moved = new HashMap<>();
        for (Map.Entry<Path, String> e : ids.entrySet())
            if (e.getKey().startsWith(p))
                moved.put(target.resolve(p.relativize(e.getKey())), e.getValue());
        ids.keySet().removeIf(k -> k.startsWith(p));
        for (Map.Entry<Path, String> e : moved.entrySet()) {
            ids.put(e.getKey(), e.getValue());
            paths.put(e.getValue(), e.getKey());
        }
        return target;
    }

    Path copy(String id, String title, String parentId) throws DriveException, IOException {
        Path src = path(id);
        if (Files.isDirectory(src))
            throw new DriveException(400, "invalid", "Folders cannot be copied");
        try (InputStream in = Files.newInputStream(src)) {
            Path p = createFile(parentId == null ? parentId(src) : parentId,
                    title == null ? src.getFileName().toString() : title, in, null);
            Files.setLastModifiedTime(p, Files.getLastModifiedTime(src));
            return p;
        }
    }

    synchronized void delete(String id) throws DriveException, IOException {
        Path p = path(id);
        if (p.equals(root))
            throw new DriveException(403, "forbidden", "The root folder cannot be deleted");
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
                Files.delete(x);
        }
        ids.keySet().removeIf(k -> k.startsWith(p));
        paths.values().removeIf(k -> k.startsWith(p));
        permissions.remove(id);
    }

    synchronized void trash(String id) throws DriveException {
        if (path(id).equals(root))
            throw new DriveException(403, "forbidden", "The root folder cannot be trashed");
        trashed.add(id);
    }

    synchronized boolean isTrashed(Path p) {
        for (Path x = p; x != null && !x.equals(root); x = x.getParent())
            if (trashed.contains(id(x)))
                return true;
        return false;
    }

    synchronized Map<String, Object> addPermission(String id, Map<String, Object> body) throws DriveException {
        path(id);
        String type = String.valueOf(body.getOrDefault("type", ""));
        String role = String.valueOf(body.getOrDefault("role", ""));
        if (!type.matches("user|group|domain|anyone") || !role.matches("owner|organizer|fileOrganizer|writer|commenter|reader"))
            throw new DriveException(400, "invalid", "Invalid permission type or role");
        Map<String, Object> perm = new LinkedHashMap<>();
        perm.put("kind", "drive#permission");
        List<Map<String, Object>> list = permissions.computeIfAbsent(id, k -> new ArrayList<>());
        perm.put("id", "anyone".equals(type) ? "anyoneWithLink" : "perm" + (list.size() + 1));
        perm.put("type", type);
        perm.put("role", role);
        if (body.get("value") != null)
            perm.put("value", body.get("value"));
        perm.put("withLink", Boolean.TRUE);
        list.removeIf(x -> x.get("id").equals(perm.get("id")));
        list.add(perm);
        return perm;
    }

    synchronized List<Map<String, Object>> permissions(String id) throws DriveException {
        path(id);
        // Only permissions added through addPermission are listed, while Drive also lists the
        // owner's own permission on the file.
        return new ArrayList<>(permissions.getOrDefault(id, new ArrayList<>()));
    }

    synchronized boolean sharedWithAnyone(String id) {
        for (Map<String, Object> m : permissions.getOrDefault(id, new ArrayList<>()))
            if ("anyone".equals(m.get("type")))
                return true;
        return false;
    }

    static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d)
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
