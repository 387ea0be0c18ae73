package com.velveza.aidata.phone.enumeration;

/**
 * Kinds of saved accounts. A value is also written as the "cloud_type" extra, read back as
 * EnumAct.CloudFromX (same ints), and used as a request code.
 */
public class EnumMember {
    public enum Type {
        Velveza(10), Dropbox(11), GoogleDrive(12), BoxNet(13), FTP(14), EZSYNC(15), Other(16);

        private final int mValue;

        Type(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static Type getKey(int value) {
            for (Type type : values()) {
                if (type.mValue == value) return type;
            }
            return null;
        }
    }
}
