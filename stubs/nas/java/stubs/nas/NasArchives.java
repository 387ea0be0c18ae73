// Replacement NAS server (stubs/nas) used by this project's tests and start command; not the real NAS firmware.
package stubs.nas;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.PasswordRequiredException;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Makes, lists and unpacks .zip (zip4j, AES with a password) and .7z (commons-compress) archives. */
final class NasArchives {
    private NasArchives() {
    }

    static boolean is7z(File f) {
        return f.getName().toLowerCase(Locale.ROOT).endsWith(".7z");
    }

    /** The password a request carries, or null for none (absent, empty or "-1"). */
    private static char[] password(String password) {
        return password == null || password.equals("-1") || password.isEmpty() ? null : password.toCharArray();
    }

    static void compress(List<File> items, File archive, String type, String password, NasJobs.Job job) throws Exception {
        char[] pw = password(password);
        if (pw != null && "7z".equalsIgnoreCase(type)) {
            // The 7z writer here cannot encrypt: refuse rather than store the data in clear.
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
                ZipParameters params = new ZipParameters();
                params.setEncryptFiles(pw != null);
                params.setEncryptionMethod(EncryptionMethod.AES);
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(part), pw)) {
                    for (File f : items) addZip(out, f, f.getName(), params, done, total, job);
                }
            }
            NasJobs.check(job);
            if (!part.renameTo(archive)) throw new IOException("rename");
        } finally {
            part.delete();
        }
    }

    private static void addZip(ZipOutputStream out, File f, String name, ZipParameters params, long[] done, long total, NasJobs.Job job) throws IOException {
        NasJobs.check(job);
        ZipParameters e = new ZipParameters(params);
        e.setLastModifiedFileTime(f.lastModified());
        if (f.isDirectory()) {
            e.setFileNameInZip(name + "/");
            out.putNextEntry(e);
            out.closeEntry();
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) addZip(out, k, name + "/" + k.getName(), params, done, total, job);
            return;
        }
        job.file = name;
        e.setFileNameInZip(name);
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
            char[] pw = password(password);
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
        try (net.lingala.zip4j.ZipFile zip = new net.lingala.zip4j.ZipFile(archive, password(password))) {
            long size = 1;
            for (FileHeader e : zip.getFileHeaders()) size += e.getUncompressedSize();
            for (FileHeader e : zip.getFileHeaders()) {
                NasJobs.check(job);
                if (!chosen(e.getFileName(), entries)) continue;
                File t = target(dest, e.getFileName());
                job.file = e.getFileName();
                if (e.isDirectory()) {
                    t.mkdirs();
                    continue;
                }
                // opened first: a missing or wrong password leaves no empty file behind
                InputStream in = zip.getInputStream(e);
                t.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(t)) {
                    copy(in, out, done, size, job);
                }
            }
        } catch (ZipException e) {
            throw new NasFiles.NasError(e.getType() == ZipException.Type.WRONG_PASSWORD
                    ? NasServer.ERR_ARCHIVE_PASSWORD : NasServer.ERR_ARCHIVE);
        }
    }

    /** The entries of an archive with the fields the client's archive-list model reads. */
    static List<Map<String, Object>> list(File archive, String password) throws Exception {
        List<Map<String, Object>> out = new ArrayList<>();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (is7z(archive)) {
            char[] pw = password(password);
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
        char[] pw = password(password);
        try (net.lingala.zip4j.ZipFile zip = new net.lingala.zip4j.ZipFile(archive, pw)) {
            boolean tried = pw == null;
            for (FileHeader e : zip.getFileHeaders()) {
                if (!tried && e.isEncrypted()) {
                    // a password given is tried on the first encrypted entry, so a wrong one is told
                    zip.getInputStream(e).close();
                    tried = true;
                }
                String name = e.isDirectory() ? e.getFileName().substring(0, e.getFileName().length() - 1) : e.getFileName();
                out.add(row(name, e.isDirectory(), e.getUncompressedSize(), e.getCompressedSize(),
                        fmt.format(new Date(e.getLastModifiedTimeEpoch())),
                        e.getCompressionMethod() == CompressionMethod.STORE ? "Store" : "Deflate", e.isEncrypted()));
            }
        } catch (ZipException e) {
            throw new NasFiles.NasError(e.getType() == ZipException.Type.WRONG_PASSWORD
                    ? NasServer.ERR_ARCHIVE_PASSWORD : NasServer.ERR_ARCHIVE);
        }
        return out;
    }

    private static Map<String, Object> row(String name, boolean dir, long size, long packed, String date, String method, boolean encrypted) {
        return Json.obj("filename", name, "size", String.valueOf(Math.max(size, 0)),
                "packedsize", String.valueOf(Math.max(packed, 0)), "date", date, "method", method,
                "attributes", dir ? "D" : "A", "encrypted", encrypted ? "+" : "-", "text", "");
    }
}
