package com.velveza.aidata.phone.enumeration;

import java.util.Locale;

public class EnumFile {
    /**
     * What a file is. getKey(String) and getFileType(String) take a MIME type ("image/png", or Google
     * Drive's folder type), a NAS type ("dir" for a folder, else the extension) or an extension ("mp3");
     * what they don't know is Other.
     */
    public enum Kind {
        Folder(0), Other(1), Image(2), Music(3), Video(4), Text(5), Graph(6), Document(7), VCard(8), APK(9),
        Audio(10), Compress(11);

        private final int mValue;

        Kind(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static Kind getKey(int value) {
            for (Kind kind : values()) {
                if (kind.mValue == value) return kind;
            }
            return Other;
        }

        public static Kind getKey(String type) {
            return getFileType(type);
        }

        public static Kind getFileType(String type) {
            if (type == null) return Other;
            String t = type.trim().toLowerCase(Locale.US);
            if (t.equals("dir") || t.equals("folder") || t.equals("application/vnd.google-apps.folder")) return Folder;
            int slash = t.indexOf('/');
            if (slash > 0) {
                String main = t.substring(0, slash);
                String sub = t.substring(slash + 1);
                if (main.equals("image")) return Image;
                if (main.equals("audio")) return Music;
                if (main.equals("video")) return Video;
                if (sub.contains("vcard")) return VCard;
                if (main.equals("text")) return Text;
                if (sub.equals("vnd.android.package-archive")) return APK;
                if (sub.matches(".*(zip|rar|7z|tar|gzip|bzip).*")) return Compress;
                if (sub.matches(".*(pdf|msword|officedocument|ms-excel|ms-powerpoint|rtf).*")) return Document;
                return Other;
            }
            if (t.startsWith(".")) t = t.substring(1);
            if (t.matches("jpe?g|png|gif|bmp|webp")) return Image;
            if (t.matches("mp3|wav|aac|m4a|ogg|flac|wma|amr|mid")) return Music;
            if (t.matches("mp4|m4v|3gp|avi|mkv|mov|wmv|flv|mpe?g|ts|webm")) return Video;
            if (t.matches("txt|log|xml|csv|ini")) return Text;
            if (t.matches("pdf|docx?|xlsx?|pptx?|rtf|odt")) return Document;
            if (t.equals("vcf")) return VCard;
            if (t.equals("apk")) return APK;
            if (t.matches("zip|rar|7z|tar|gz|tgz|bz2|tar\\.gz")) return Compress;
            return Other;
        }

        public static Kind getFileTypeByFileName(String fileName) {
            if (fileName == null || fileName.lastIndexOf('.') < 0) return Other;
            return getFileType(fileName.substring(fileName.lastIndexOf('.') + 1));
        }
    }

    public enum Actions {
        Copy(0), Move(1), Path(2), Gallery(3), Favorite(4);

        private final int mValue;

        Actions(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static Actions getKey(int value) {
            for (Actions action : values()) {
                if (action.mValue == value) return action;
            }
            return null;
        }
    }

    /** The favourites folder's size limit; the value is its position in the list, toString its label. */
    public enum FavroiteSize {
        Infinity(0, "Unlimited"), MB100(1, "100 MB"), MB500(2, "500 MB"), GB1(3, "1 GB"), GB2(4, "2 GB");

        private final int mValue;
        private final String mLabel;

        FavroiteSize(int value, String label) {
            mValue = value;
            mLabel = label;
        }

        public int getValue() {
            return mValue;
        }

        public static FavroiteSize getKey(int value) {
            for (FavroiteSize size : values()) {
                if (size.mValue == value) return size;
            }
            return Infinity;
        }

        @Override
        public String toString() {
            return mLabel;
        }
    }

    /** Where the favourites folder lives. */
    public enum PathFrom {
        Internal(0), External(1);

        private final int mValue;

        PathFrom(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static PathFrom getKey(int value) {
            return value == External.mValue ? External : Internal;
        }
    }
}
