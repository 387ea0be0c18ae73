/*
 * Checks CacheManager.trimCache over the internal and external cache directories together. Forced
 * trimming empties both; unforced trimming deletes files oldest first until the total is no longer
 * over MAX_CACHE_BYTES. The file helper makes a file of a given size and modified time, so the age
 * order is fixed.
 */
package com.velveza.cache.management;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setLength sizes the file without writing data, and mkdirs lets a name include subfolders.
     */
    private static File file(File dir, String name, long length, long modified) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(length);
        }
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void forcedTrimEmptiesTheInternalAndExternalCache() throws Exception {
        file(context.getCacheDir(), "opened/report.pdf", 10, 1000);
        file(context.getExternalCacheDir(), "thumb.jpg", 10, 1000);

        CacheManager.trimCache(context, true);

        assertArrayEquals(new String[0], context.getCacheDir().list());
        assertArrayEquals(new String[0], context.getExternalCacheDir().list());
    }

    @Test
    public void unforcedTrimRemovesOldestFilesOnlyUntilTheCacheIsUnderTheLimit() throws Exception {
        // Three files of half the limit each total 1.5 times the limit; deleting only the oldest
        // leaves 2 × part, not over the limit, so the other two must survive. Ages are compared
        // across both directories.
        long part = CacheManager.MAX_CACHE_BYTES / 2;
        File oldest = file(context.getCacheDir(), "a.bin", part, 1_000_000L);
        File middle = file(context.getExternalCacheDir(), "b.bin", part, 2_000_000L);
        File newest = file(context.getCacheDir(), "dir/c.bin", part, 3_000_000L);

        CacheManager.trimCache(context, false);

        assertFalse(oldest.exists());
        assertTrue(middle.exists());
        assertTrue(newest.exists());
        assertEquals(2 * part, middle.length() + newest.length());
    }
}
