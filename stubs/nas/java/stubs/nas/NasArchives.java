// Replacement NAS server (stubs/nas) used by this project's tests and start command; not the real NAS firmware.
package stubs.nas;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.PasswordRequiredException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Makes, lists and unpacks .zip (JDK) and .7z (commons-compress) archives. */
final class NasArchives {
    private NasArchives() {
    }

    static boolean is7z(File f) {
        return f.getName().toLowerCase(Locale.ROOT).endsWith(".7z");
    }

    static void compress(List<File> items, File archive, String type, String password, NasJobs.Job job) throws Exception {
        if (password != null && !password.isEmpty() && !password.equals("-1")) {
            // Neither archive writer here can encrypt: refuse rather than store the data in clear.
            throw new NasFiles.NasError(NasServer.ERR_UNSUPPORTED);
        }
        if (archive.exists()) throw new NasFiles.NasError(NasServer.ERR_EXISTS);
        long total = 1;
        for (File f : items) total += NasFiles.sizeOf(f);
        long[] done = {0};
        File part = new File(archive.getParentFile(), "." + archive.getName() + ".part");
        try {
            if ("7z".equalsIgnoreCase(type)) {
                try (SevenZOutputFile out = new SevenZOutputFile(part)) {
                    for (File f : items) add7z(out, f, f.getName(), done, total, job);
                }
            } else {
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(part))) {
                    for (File f : items) addZip(out, f, f.getName(), done, total, job);
                }
            }
            NasJobs.check(job);
            if (!part.renameTo(archive)) throw new IOException("rename");
        } finally {
            part.delete();
        }
    }

    private static void addZip(ZipOutputStream out, File f, String name, long[] done, long total, NasJobs.Job job) throws IOException {
        NasJobs.check(job);
        if (f.isDirectory()) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) addZip(out, k, name + "/" + k.getName(), done, total, job);
            return;
        }
        job.file = name;
        ZipEntry e = new ZipEntry(name);
        e.setTime(f.lastModified());
        out.putNextEntry(e);
        copy(new FileInputStream(f), out, done, total, job);
        out.closeEntry();
    }

    private static void add7z(SevenZOutputFile out, File f, String name, long[] done, long total, NasJobs.Job job) throws IOException {
        NasJobs.check(job);
        SevenZArchiveEntry e = out.createArchiveEntry(f, name);
        out.putArchiveEntry(e);
        if (f.isDirectory()) {
            out.closeArchiveEntry();
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) add7z(out, k, name + "/" + k.getName(), done, total, job);
            return;
        }
        job.file = name;
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                NasJobs.check(job);
                out.write(buf, 0, n);
                done[0] += n;
                job.percent = (int) Math.min(99, done[0] * 100 / total);
            }
        }
        out.closeArchiveEntry();
    }

    private static void copy(InputStream in, OutputStream out, long[] done, long total, NasJobs.Job job) throws IOException {
        try (InputStream src = in) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = src.read(buf)) > 0) {
                NasJobs.check(job);
                out.write(buf, 0, n);
                done[0] += n;
                if (total > 0) job.percent = (int) Math.min(99, done[0] * 100 / total);
            }
        }
    }

    /** True when entry is one of the chosen names or lies under a chosen folder. */
    private static boolean chosen(String entry, List<String> entries) {
        if (entries == null || entries.isEmpty()) return true;
        String e = entry.endsWith("/") ? entry.substring(0, entry.length() - 1) : entry;
        for (String c : entries) {
            String cc = c.endsWith("/") ? c.substring(0, c.length() - 1) : c;
            if (e.equals(cc) || e.startsWith(cc + "/")) return true;
        }
        return false;
    }

    private static File target(File dest, String name) throws IOException {
        File t = new File(dest, name);
        if (!t.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)) throw new IOException("entry outside");
        return t;
    }

    static void extract(File archive, File dest, String password, List<String> entries, NasJobs.Job job) throws Exception {
        long total = Math.max(1, archive.length());
        long[] done = {0};
        if (is7z(archive)) {
            char[] pw = password == null || password.equals("-1") || password.isEmpty() ? null : password.toCharArray();
            try (SevenZFile in = pw == null ? new SevenZFile(archive) : new SevenZFile(archive, pw)) {
                SevenZArchiveEntry e;
                while ((e = in.getNextEntry()) != null) {
                    NasJobs.check(job);
                    if (!chosen(e.getName(), entries)) continue;
                    File t = target(dest, e.getName());
                    job.file = e.getName();
                    if (e.isDirectory()) {
                        t.mkdirs();
                        continue;
                    }
                    t.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(t)) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    }
                    done[0] += e.getSize();
                    job.percent = (int) Math.min(99, done[0] * 100 / Math.max(1, total));
                }
            } catch (PasswordRequiredException e) {
                throw new NasFiles.NasError(NasServer.ERR_ARCHIVE_PASSWORD);
            } catch (IOException e) {
                if (job.cancelled) throw e;
                throw new NasFiles.NasError(pw == null ? NasServer.ERR_ARCHIVE : NasServer.ERR_ARCHIVE_PASSWORD);
            }
            return;
        }
        try (ZipFile zip = new ZipFile(archive)) {
            long size = 1;
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) size += en.nextElement().getSize();
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                NasJobs.check(job);
                if (!chosen(e.getName(), entries)) continue;
                File t = target(dest, e.getName());
                job.file = e.getName();
                if (e.isDirectory()) {
                    t.mkdirs();
                    continue;
                }
                t.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(t)) {
                    copy(zip.getInputStream(e), out, done, size, job);
                }
            }
        } catch (ZipException e) {
            throw new NasFiles.NasError(e.getMessage() != null && e.getMessage().contains("encrypted")
                    ? NasServer.ERR_ARCHIVE_PASSWORD : NasServer.ERR_ARCHIVE);
        }
    }

    /** The entries of an archive with the fields the client's archive-list model reads. */
    static List<Map<String, Object>> list(File archive, String password) throws Exception {
        List<Map<String, Object>> out = new ArrayList<>();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (is7z(archive)) {
            char[] pw = password == null || password.equals("-1") || password.isEmpty() ? null : password.toCharArray();
            try (SevenZFile in = pw == null ? new SevenZFile(archive) : new SevenZFile(archive, pw)) {
                for (SevenZArchiveEntry e : in.getEntries()) {
                    out.add(row(e.getName(), e.isDirectory(), e.getSize(), e.getSize(),
                            e.getHasLastModifiedDate() ? fmt.format(e.getLastModifiedDate()) : "",
                            e.isDirectory() ? "" : "LZMA2", false));
                }
            } catch (PasswordRequiredException e) {
                throw new NasFiles.NasError(NasServer.ERR_ARCHIVE_PASSWORD);
            } catch (IOException e) {
                throw new NasFiles.NasError(NasServer.ERR_ARCHIVE);
            }
            return out;
        }
        try (ZipFile zip = new ZipFile(archive)) {
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                String name = e.isDirectory() ? e.getName().substring(0, e.getName().length() - 1) : e.getName();
                out.add(row(name, e.isDirectory(), e.getSize(), e.getCompressedSize(), fmt.format(new Date(e.getTime())),
                        e.getMethod() == ZipEntry.STORED ? "Store" : "Deflate", false));
            }
        } catch (ZipException e) {
            throw new NasFiles.NasError(NasServer.ERR_ARCHIVE);
        }
        return out;
    }

    private static Map<String, Object> row(String name, boolean dir, long size, long packed, String date, String method, boolean encrypted) {
        return Json.obj("filename", name, "size", String.valueOf(Math.max(size, 0)),
                "packedsize", String.valueOf(Math.max(packed, 0)), "date", date, "method", method,
                "attributes", dir ? "D" : "A", "encrypted", encrypted ? "+" : "-", "text", "");
    }
}
