package com.velveza.library.login;

/** The session of the last sign-in: its sid and the NAS it is on. */
public class User {
    public static String sid;
    static String hostId;
    static String serverName;

    public static String getSid() {
        return sid;
    }

    public static String getHostId() {
        return hostId;
    }

    public static String getServerName() {
        return serverName;
    }
}
