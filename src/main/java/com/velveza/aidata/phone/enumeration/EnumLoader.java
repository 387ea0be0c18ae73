package com.velveza.aidata.phone.enumeration;

public class EnumLoader {
    public enum LoaderType {
        Download(0), Upload(1), CrossUpload(2);

        private final int mValue;

        LoaderType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static LoaderType getKey(int value) {
            for (LoaderType type : values()) {
                if (type.mValue == value) return type;
            }
            return null;
        }
    }

    public enum LoaderResult {
        Waitting(0), Loading(1), Success(2), Error(3), FileNotFound(4);

        private final int mValue;

        LoaderResult(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static LoaderResult getKey(int value) {
            for (LoaderResult result : values()) {
                if (result.mValue == value) return result;
            }
            return null;
        }
    }
}
