package biz.mosil.webtools;

/** Settings shared by WebTools and the app's own HTTP connections. */
public class WebConf {
    /** Connect and read timeout, in ms. */
    public static int CONNECT_TIME = 15000;
    /** Accept header of file loads. */
    public static String HEADER_ACCEPT_LOAD = "*/*";
    public static String CHARSET = "UTF-8";
}
