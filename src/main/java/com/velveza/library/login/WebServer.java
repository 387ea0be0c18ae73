package com.velveza.library.login;

/** Where the last sign-in reached the NAS: "http://host:port" or "https://host:port". */
public class WebServer {
    static String ipUrl = "";

    public static String getIpUrl() {
        return ipUrl;
    }
}
