package com.velveza.aidata.phone.module.api.login.params;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Query strings for login.cgi. */
public class ParamAiDataLogin {

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static String getAiCloudReviveParam(String sid) {
        return "act=revive&sid=" + encode(sid);
    }

    public static String getAiCloudLogoutParam(String sid) {
        return "act=logout&sid=" + encode(sid);
    }

    /**
     * The number of dot-separated labels of a Cloud ID or host: "mynas" 1, "mynas.example" 2,
     * "a.b.c" 3. Empty labels count too ("a..b" is 3); an empty text has none.
     */
    public static int countSplitIdPart(String id) {
        if (id == null || id.isEmpty()) {
            return 0;
        }
        return id.split("\\.", -1).length;
    }
}
