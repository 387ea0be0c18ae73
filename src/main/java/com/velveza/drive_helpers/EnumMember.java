package com.velveza.drive_helpers;

/**
 * The transfer helpers' account kinds, matched by name() against the names the app's
 * com.velveza.aidata.phone.enumeration.EnumMember.Type writes into a task's cloud type.
 */
public class EnumMember {
    public enum Type {
        Velveza, Dropbox, GoogleDrive, BoxNet, FTP, EZSYNC, Other
    }
}
