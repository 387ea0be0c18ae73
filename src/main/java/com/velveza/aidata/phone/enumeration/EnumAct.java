package com.velveza.aidata.phone.enumeration;

/**
 * Screens and actions. CloudFromX and EZSYNC share their ints with EnumMember.Type.X; the values
 * are used as result and request codes, so none is 0, 1 or -1.
 */
public enum EnumAct {
    CloudFromVelveza(10), CloudFromDropbox(11), CloudFromGoogleDrive(12), CloudFromBoxNet(13), CloudFromFTP(14),
    EZSYNC(15), Cloud(20), CloudFromHostIp(21), Favorite(22), Setting(23),
    ActionsCreateFolder(24), ActionsRename(25), ActionsUpload(26), ActionsCopyOrMove(27);

    private final int mValue;

    EnumAct(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static EnumAct getKey(int value) {
        for (EnumAct act : values()) {
            if (act.mValue == value) return act;
        }
        return null;
    }
}
