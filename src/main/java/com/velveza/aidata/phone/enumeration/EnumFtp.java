package com.velveza.aidata.phone.enumeration;

/**
 * FTP choices shown in LoginByFTPActivity's lists: the value is the list position and toString
 * the label. Cancel closes the list.
 */
public class EnumFtp {
    public enum Encryption {
        Normal("Normal"), ExplicitTLS("Explicit TLS"), ImplicitTLS("Implicit TLS"), Cancel("Cancel");

        private final String mLabel;

        Encryption(String label) {
            mLabel = label;
        }

        public int getValue() {
            return ordinal();
        }

        public static Encryption getKey(int value) {
            return value >= 0 && value < values().length ? values()[value] : Normal;
        }

        @Override
        public String toString() {
            return mLabel;
        }
    }

    public enum TransferMode {
        Passive("Passive"), Active("Active"), Cancel("Cancel");

        private final String mLabel;

        TransferMode(String label) {
            mLabel = label;
        }

        public int getValue() {
            return ordinal();
        }

        public static TransferMode getKey(int value) {
            return value >= 0 && value < values().length ? values()[value] : Passive;
        }

        @Override
        public String toString() {
            return mLabel;
        }
    }
}
