package com.velveza.library.login;

/** Constants of the login library. */
public class Define {

    public enum loginAct {
        GENERAL
    }

    /** Which recycle-bin action an error text is for. */
    public enum actErrorType {
        recycle_empty, recycle_restore
    }

    /** SharedPreferences of the library's settings. */
    public static final String PREFS = "velveza_login";
    /**
     * Setting: base URL of the cloud-ID relay (the service that tells where a NAS with a given
     * cloud ID is reached). Also read from the system property of the same name.
     */
    public static final String KEY_RELAY_URL = "velveza.relay.url";
    public static final String DEFAULT_RELAY_URL = "https://relay.nasddns.example";
    public static final String RELAY_PATH = "/relay/query.cgi";
    /** Setting: where Wake-on-LAN packets go (address and UDP port); also system properties. */
    public static final String KEY_WOL_ADDRESS = "velveza.wol.address";
    public static final String DEFAULT_WOL_ADDRESS = "255.255.255.255";
    public static final String KEY_WOL_PORT = "velveza.wol.port";
    public static final int DEFAULT_WOL_PORT = 9;

    public static final String LOGIN_CGI = "/portal/apis/login.cgi";
}
