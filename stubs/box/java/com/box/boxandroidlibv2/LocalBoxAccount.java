// Part of the replacement for the Box SDK used by this project; not Box's SDK and not a class of it.
// This is the store the replacement works on: a local folder stands for the Box account.
package com.box.boxandroidlibv2;

import android.content.Context;

import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.dao.BoxItem;
import com.box.boxjavalibv2.dao.BoxSharedLink;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.interfaces.IFileTransferListener;
import com.box.restclientv2.exceptions.BoxRestException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * The Box account kept in one local folder. The folder's tree is the account's tree; item ids
 * (root "0"), shared links and the issued tokens are kept in an index file in that folder, so ids
 * stay the same across renames and moves. Files put into the folder by other means get ids when
 * first seen.
 * <p>
 * Settings (system properties): {@value #ROOT_PROPERTY} is the folder (default
 * {@code <app files dir>/box}); {@value #LINK_BASE_PROPERTY} is the start of shared links (default
 * {@value #DEFAULT_LINK_BASE}).
 */
public class LocalBoxAccount {
    public static final String ROOT_PROPERTY = "box.local.root";
    public static final String LINK_BASE_PROPERTY = "box.local.linkbase";
    public static final String DEFAULT_LINK_BASE = "box-local://shared";
    public static final String ROOT_ID = "0";
    private static final String INDEX_NAME = ".box-index.properties";
    private static final Map<String, LocalBoxAccount> ACCOUNTS = new HashMap<String, LocalBoxAccount>();

    private final File mRoot;
    private final File mIndexFile;
    private final Properties mIndex = new Properties();
    private final Map<String, String> mIdByPath = new HashMap<String, String>();

    public static synchronized LocalBoxAccount get(Context context) {
        String path = System.getProperty(ROOT_PROPERTY);
        File root = (path != null && !path.isEmpty()) ? new File(path)
                : new File(context.getFilesDir(), "box");
        String key = root.getAbsolutePath();
        LocalBoxAccount account = ACCOUNTS.get(key);
        if (account == null) {
            account = new LocalBoxAccount(root);
            ACCOUNTS.put(key, account);
        }
        return account;
    }

    private LocalBoxAccount(File root) {
        mRoot = root.getAbsoluteFile();
        mIndexFile = new File(mRoot, INDEX_NAME);
    }

    public File getRoot() {
        return mRoot;
    }

    // ---- tokens -------------------------------------------------------------------------------

    /** Issues a new token pair for the account; earlier tokens stop working. */
    public synchronized BoxAndroidOAuthData issueTokens() throws BoxRestException {
        load();
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        mIndex.setProperty("token", access);
        mIndex.setProperty("refresh", refresh);
        save();
        return new BoxAndroidOAuthData(access, refresh);
    }

    /**
     * Here a token stays valid, with no time limit, until the next issueTokens replaces it; Box
     * access tokens instead expire after about an hour and are renewed with the refresh token.
     */
    public synchronized boolean isValidToken(String accessToken) {
        try {
            load();
        } catch (BoxRestException e) {
            return false;
        }
        return accessToken != null && accessToken.equals(mIndex.getProperty("token"));
    }

    // ---- reading ------------------------------------------------------------------------------

    public synchronized BoxItem getItem(String id, boolean folder) throws BoxServerException, BoxRestException {
        load();
        BoxItem item = toItem(fileOf(id, folder));
        save();
        return item;
    }

    public synchronized BoxAndroidCollection getFolderItems(String folderId)
            throws BoxServerException, BoxRestException {
        load();
        File dir = fileOf(folderId, true);
        List<BoxItem> items = new ArrayList<BoxItem>();
        for (File child : children(dir)) {
            items.add(toItem(child));
        }
        save();
        return new BoxAndroidCollection(items);
    }

    /** Every item of the account whose name holds the query, ignoring case; folders before files. */
    public synchronized BoxAndroidCollection search(String query) throws BoxServerException, BoxRestException {
        if (query == null || query.trim().isEmpty()) {
            throw new BoxServerException("search needs a query", 400);
        }
        load();
        List<File> hits = new ArrayList<File>();
        collect(mRoot, query.trim().toLowerCase(Locale.ROOT), hits);
        List<BoxItem> items = new ArrayList<BoxItem>();
        for (File hit : hits) {
            items.add(toItem(hit));
        }
        save();
        return new BoxAndroidCollection(items);
    }

    /** Copies the file's bytes to the stream, telling the listener the bytes moved so far. */
    public synchronized long download(String fileId, OutputStream out, IFileTransferListener listener)
            throws BoxServerException, BoxRestException, IOException {
        load();
        File file = fileOf(fileId, false);
        long done = 0;
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null)
                    listener.onProgress(done);
            }
        } catch (IOException e) {
            if (listener != null)
                listener.onIOException(e);
            throw e;
        } finally {
            in.close();
        }
        if (listener != null)
            listener.onComplete("downloaded");
        return done;
    }

    // ---- changing -----------------------------------------------------------------------------

    public synchronized BoxFolder createFolder(String parentId, String name) throws BoxServerException, BoxRestException {
        load();
        File dir = fileOf(parentId, true);
        File target = new File(dir, checkName(name));
        if (target.exists()) {
            throw new BoxServerException("item_name_in_use: " + name, 409);
        }
        if (!target.mkdir()) {
            throw new BoxRestException("cannot create " + target);
        }
        BoxFolder folder = (BoxFolder) toItem(target);
        save();
        return folder;
    }

    /** Writes a new file; a name already in use in the folder is refused (409). */
    public synchronized BoxFile upload(String parentId, String name, InputStream in, IFileTransferListener listener)
            throws BoxServerException, BoxRestException {
        load();
        File dir = fileOf(parentId, true);
        File target = new File(dir, checkName(name));
        if (target.exists()) {
            throw new BoxServerException("item_name_in_use: " + name, 409);
        }
        File part = new File(dir, ".box-upload-" + UUID.randomUUID());
        long done = 0;
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (listener != null)
                        listener.onProgress(done);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(target)) {
                throw new IOException("cannot store " + target);
            }
        } catch (IOException e) {
            part.delete();
            if (listener != null)
                listener.onIOException(e);
            throw new BoxRestException("upload failed: " + e.getMessage(), e);
        }
        BoxFile file = (BoxFile) toItem(target);
        save();
        if (listener != null)
            listener.onComplete("uploaded");
        return file;
    }

    public synchronized BoxItem rename(String id, boolean folder, String name) throws BoxServerException, BoxRestException {
        load();
        File from = fileOf(id, folder);
        if (from.equals(mRoot)) {
            throw new BoxServerException("the root cannot be renamed", 400);
        }
        File to = new File(from.getParentFile(), checkName(name));
        return relocate(id, from, to);
    }

    public synchronized BoxItem move(String id, boolean folder, String parentId) throws BoxServerException, BoxRestException {
        load();
        File from = fileOf(id, folder);
        File dir = fileOf(parentId, true);
        checkTarget(from, dir);
        File to = new File(dir, from.getName());
        if (to.equals(from)) {
            return toItem(from);
        }
        return relocate(id, from, to);
    }

    /** Copies the item (a folder with everything in it) into the folder; the copy gets new ids. */
    public synchronized BoxItem copy(String id, boolean folder, String parentId) throws BoxServerException, BoxRestException {
        load();
        File from = fileOf(id, folder);
        File dir = fileOf(parentId, true);
        checkTarget(from, dir);
        File to = new File(dir, from.getName());
        if (to.exists()) {
            throw new BoxServerException("item_name_in_use: " + from.getName(), 409);
        }
        try {
            copyTree(from, to);
        } catch (IOException e) {
            throw new BoxRestException("copy failed: " + e.getMessage(), e);
        }
        BoxItem item = toItem(to);
        save();
        return item;
    }

    /** Deletes a file, or a folder (when recursive is false, only an empty one). */
    public synchronized void delete(String id, boolean folder, boolean recursive) throws BoxServerException, BoxRestException {
        load();
        File file = fileOf(id, folder);
        if (file.equals(mRoot)) {
            throw new BoxServerException("the root cannot be deleted", 400);
        }
        if (folder && !recursive && !children(file).isEmpty()) {
            throw new BoxServerException("folder_not_empty", 400);
        }
        if (!deleteTree(file)) {
            throw new BoxRestException("cannot delete " + file);
        }
        String rel = relative(file);
        for (String key : new ArrayList<String>(mIndex.stringPropertyNames())) {
            if (key.startsWith("path.")) {
                String path = mIndex.getProperty(key);
                if (path.equals(rel) || path.startsWith(rel + "/")) {
                    String gone = key.substring("path.".length());
                    mIndex.remove(key);
                    mIndex.remove("link." + gone);
                }
            }
        }
        save();
    }

    /** Gives the item a shared link, keeping the one it already has. */
    public synchronized BoxItem share(String id, boolean folder) throws BoxServerException, BoxRestException {
        load();
        File file = fileOf(id, folder);
        String realId = idOf(file);
        if (mIndex.getProperty("link." + realId) == null) {
            mIndex.setProperty("link." + realId, UUID.randomUUID().toString().replace("-", ""));
        }
        BoxItem item = toItem(file);
        save();
        return item;
    }

    // ---- inside -------------------------------------------------------------------------------

    private BoxItem relocate(String id, File from, File to) throws BoxServerException, BoxRestException {
        if (to.exists()) {
            throw new BoxServerException("item_name_in_use: " + to.getName(), 409);
        }
        String oldRel = relative(from);
        String realId = idOf(from);
        if (!from.renameTo(to)) {
            throw new BoxRestException("cannot move " + from + " to " + to);
        }
        String newRel = relative(to);
        for (String key : mIndex.stringPropertyNames()) {
            if (key.startsWith("path.")) {
                String path = mIndex.getProperty(key);
                if (path.equals(oldRel)) {
                    mIndex.setProperty(key, newRel);
                } else if (path.startsWith(oldRel + "/")) {
                    mIndex.setProperty(key, newRel + path.substring(oldRel.length()));
                }
            }
        }
        mIndex.setProperty("path." + realId, newRel);
        rebuildReverse();
        BoxItem item = toItem(to);
        save();
        return item;
    }

    private void checkTarget(File item, File dir) throws BoxServerException {
        String itemPath = item.getAbsolutePath() + File.separator;
        if ((dir.getAbsolutePath() + File.separator).startsWith(itemPath)) {
            throw new BoxServerException("a folder cannot go into itself", 400);
        }
    }

    private String checkName(String name) throws BoxServerException {
        if (name == null || name.trim().isEmpty() || name.contains("/") || name.contains("\\")
                || name.equals(".") || name.equals("..") || name.startsWith(".box-")) {
            throw new BoxServerException("bad name: " + name, 400);
        }
        return name;
    }

    /** The file of an id; 404 when the id is unknown, gone, or names the other kind of item. */
    private File fileOf(String id, boolean folder) throws BoxServerException, BoxRestException {
        File file = null;
        if (ROOT_ID.equals(id)) {
            if (!mRoot.isDirectory() && !mRoot.mkdirs()) {
                throw new BoxRestException("cannot create the account folder " + mRoot);
            }
            file = mRoot;
        } else if (id != null) {
            String rel = mIndex.getProperty("path." + id);
            if (rel != null)
                file = new File(mRoot, rel);
        }
        if (file == null || !file.exists() || file.isDirectory() != folder) {
            throw new BoxServerException("not_found: " + (folder ? "folder " : "file ") + id, 404);
        }
        return file;
    }

    private String idOf(File file) {
        String rel = relative(file);
        if (rel.isEmpty())
            return ROOT_ID;
        String id = mIdByPath.get(rel);
        if (id == null) {
            long next = Long.parseLong(mIndex.getProperty("next", "1"));
            id = String.valueOf(next);
            mIndex.setProperty("next", String.valueOf(next + 1));
            mIndex.setProperty("path." + id, rel);
            mIdByPath.put(rel, id);
        }
        return id;
    }

    private String relative(File file) {
        String root = mRoot.getAbsolutePath();
        String path = file.getAbsolutePath();
        if (path.equals(root))
            return "";
        return path.substring(root.length() + 1).replace(File.separatorChar, '/');
    }

    private BoxItem toItem(File file) {
        String id = idOf(file);
        String name = file.equals(mRoot) ? "All Files" : file.getName();
        Date modified = new Date(file.lastModified());
        BoxAndroidCollection path = new BoxAndroidCollection(ancestors(file));
        String token = mIndex.getProperty("link." + id);
        BoxSharedLink link = token == null ? null
                : new BoxSharedLink(System.getProperty(LINK_BASE_PROPERTY, DEFAULT_LINK_BASE) + "/s/" + token);
        if (file.isDirectory()) {
            return new BoxFolder(id, name, (double) sizeOf(file), modified, path, link);
        }
        return new BoxFile(id, name, (double) file.length(), modified, path, link);
    }

    private List<BoxItem> ancestors(File file) {
        List<BoxItem> list = new ArrayList<BoxItem>();
        if (file.equals(mRoot))
            return list;
        for (File dir = file.getParentFile(); dir != null; dir = dir.getParentFile()) {
            String name = dir.equals(mRoot) ? "All Files" : dir.getName();
            list.add(0, new BoxFolder(idOf(dir), name, null, new Date(dir.lastModified()), null, null));
            if (dir.equals(mRoot))
                break;
        }
        return list;
    }

    private long sizeOf(File file) {
        if (!file.isDirectory())
            return file.length();
        long sum = 0;
        for (File child : children(file))
            sum += sizeOf(child);
        return sum;
    }

    /** A folder's items without the account's own files: folders first, then by name. */
    private List<File> children(File dir) {
        List<File> list = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().startsWith(".box-"))
                    list.add(f);
            }
        }
        Collections.sort(list, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        return list;
    }

    private void collect(File dir, String query, List<File> hits) {
        List<File> files = new ArrayList<File>();
        for (File child : children(dir)) {
            if (child.getName().toLowerCase(Locale.ROOT).contains(query))
                (child.isDirectory() ? hits : files).add(child);
            if (child.isDirectory())
                collect(child, query, hits);
        }
        hits.addAll(files);
    }

    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.mkdir())
                throw new IOException("cannot create " + to);
            File[] files = from.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!f.getName().startsWith(".box-"))
                        copyTree(f, new File(to, f.getName()));
                }
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    private static boolean deleteTree(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files)
                deleteTree(f);
        }
        return file.delete();
    }

    private void load() throws BoxRestException {
        mIndex.clear();
        if (mIndexFile.isFile()) {
            try {
                InputStream in = new FileInputStream(mIndexFile);
                try {
                    mIndex.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new BoxRestException("cannot read " + mIndexFile, e);
            }
        }
        rebuildReverse();
    }

    private void rebuildReverse() {
        mIdByPath.clear();
        for (String key : mIndex.stringPropertyNames()) {
            if (key.startsWith("path."))
                mIdByPath.put(mIndex.getProperty(key), key.substring("path.".length()));
        }
    }

    private void save() throws BoxRestException {
        if (!mRoot.isDirectory() && !mRoot.mkdirs()) {
            throw new BoxRestException("cannot create the account folder " + mRoot);
        }
        try {
            OutputStream out = new FileOutputStream(mIndexFile);
            try {
                mIndex.store(out, "Local Box account: item ids, shared links, tokens");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new BoxRestException("cannot write " + mIndexFile, e);
        }
    }
}
