package com.velveza.cache.management;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Keeps the app's cache folders (internal and external) in check: files opened from a server and
 * thumbnails are downloaded there.
 */
public class CacheManager {
	/** Above this total a trim that is not forced removes files, oldest first. */
	static final long MAX_CACHE_BYTES = 50L * 1024 * 1024;

	/**
	 * force: empties both cache folders. Otherwise removes the least recently modified files until
	 * what stays is at most MAX_CACHE_BYTES. The folders themselves are kept.
	 */
	public static void trimCache(Context context, boolean force) {
		ArrayList<File> files = new ArrayList<File>();
		collect(context.getCacheDir(), files);
		collect(context.getExternalCacheDir(), files);

		long total = 0;
		for (File file : files) {
			total += file.length();
		}
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (File file : files) {
			if (!force && total <= MAX_CACHE_BYTES) {
				break;
			}
			long length = file.length();
			if (file.delete()) {
				total -= length;
			}
		}
		if (force) {
			removeEmptyFolders(context.getCacheDir());
			removeEmptyFolders(context.getExternalCacheDir());
		}
	}

	private static void collect(File dir, ArrayList<File> out) {
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collect(child, out);
			} else {
				out.add(child);
			}
		}
	}

	private static void removeEmptyFolders(File dir) {
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				removeEmptyFolders(child);
				child.delete();
			}
		}
	}
}
