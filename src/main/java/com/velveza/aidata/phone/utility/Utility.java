package com.velveza.aidata.phone.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.velveza.aidata.phone.activity.local.AlphanumComparator;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.nasdata.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Small shared helpers: strict mode, sizes in pixels and free space, URL encoding, thumbnail options.
 */
public class Utility {

    /**
     * On, strict mode logs disk and network work on the main thread; off, it allows it (some
     * helpers still reach the server from the main thread).
     */
    public static void setStrictMode(boolean enable) {
        if (enable) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        } else {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        }
    }

    public static int convertDpToPixel(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** Free space in MB of the volume holding path; a folder not made yet counts by its nearest parent. */
    public static long getStorageFreeSize(String path) {
        File dir = new File(path);
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir == null ? 0 : dir.getUsableSpace() / (1024 * 1024);
    }

    /** UTF-8 URL encoding with spaces as %20, so the text fits a query value and a path alike. */
    public static String urlEncoder(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Sorts by name, numbers by value ("2" before "10"), as the file lists sort by name. */
    public static void CompareFile(ArrayList<FileData> files) {
        Collections.sort(files, new AlphanumComparator(0));
    }

    /** Thumbnail options of the local lists: the image icon while loading and on failure. */
    public static DisplayImageOptions getBitmapOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_file_type_image)
                .showImageForEmptyUri(R.drawable.ic_file_type_image)
                .showImageOnFail(R.drawable.ic_file_type_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /** Fades a thumbnail in the first time its image is shown; later showings of it appear at once. */
    public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        private static final Set<String> sShown = Collections.synchronizedSet(new HashSet<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null && view instanceof ImageView && sShown.add(imageUri)) {
                FadeInBitmapDisplayer.animate(view, 500);
            }
        }
    }
}
