package com.velveza.aidata.phone.enumeration;

public class EnumAiData {
    /** The NAS upload's overwrite flag; the value is sent as is. */
    public enum Overwrite {
        Skip(0), Overwrite(1);

        private final int mValue;

        Overwrite(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
