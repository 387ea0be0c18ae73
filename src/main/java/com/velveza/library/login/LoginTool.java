/*
 * Signs in to a NAS. It builds a list of "host:port" addresses and posts login.cgi to them, one by
 * one or all at once, taking the first reply that reports success. That reply fills the static
 * User, WebServer and mNasAppVersion values and the Server's fields. With saving on, the server is
 * written to a local SQLite table keyed by account and MAC, and the listener is then called from
 * the background thread. The same table is read back into Server objects, with passwords passed
 * through Des3 and address lists joined with SPLIT.
 */
package com.velveza.library.login;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import as.arc.tools.des3.Des3;
import biz.mosil.webtools.WebTools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Signs in to a NAS: finds where it is reached (the typed host, saved addresses, or for a cloud
 * ID the relay's answer), sends login.cgi act=login with account and password, and on success
 * sets User, WebServer and the Server's NAS facts, keeps the server in the library's own table
 * and tells the listener (from the background thread).
 */
public class LoginTool {

    /**
     * These callbacks run on the LoginTask background thread, so any UI work in them has to be
     * moved to the main thread.
     */
    public interface OnLoginListener {
        void onLogon(Server server);

        void onFailed();

        /**
         * Called after onLogon only when a saved row already existed and its addresses, name or
         * version now differ.
         */
        void onServerUpdate(String mac, String account);
    }

    /**
     * Joins and splits string arrays stored in single text columns; an element that itself
     * contains this sequence would come back split apart.
     */
    public static final String SPLIT = "__,__";
    /** The version the NAS gave at the last sign-in. */
    public static String mNasAppVersion = "";

    private final Context mContext;
    private OnLoginListener mListener;

    public LoginTool(Context context) {
        // The application context is kept so the tool can outlive the calling activity; it serves
        // settings, web requests and the database.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setOnLoginListener(OnLoginListener listener) {
        mListener = listener;
    }

    /**
     * A split limit of -1 keeps trailing empty entries, so {"a", ""} round-trips as two elements.
     * Null or empty text gives an empty array rather than {""}.
     */
    public static String[] convertStringToArray(String value) {
        if (value == null || value.isEmpty()) {
            return new String[0];
        }
        return value.split(SPLIT, -1);
    }

    /**
     * Null gives "", which convertStringToArray turns back into an empty array; an empty array
     * gives "" as well.
     */
    public static String convertArrayToString(String[] values) {
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(SPLIT);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /** A setting: the library's SharedPreferences value, else the system property, else def. */
    static String setting(Context context, String key, String def) {
        SharedPreferences prefs = context.getSharedPreferences(Define.PREFS, Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        // Empty strings count as unset at both levels, so an empty preference falls through to the
        // system property and then to def.
        if (value == null || value.isEmpty()) {
            value = System.getProperty(key);
        }
        return value == null || value.isEmpty() ? def : value;
    }

    /**
     * Signs in with the given server trying its addresses one after another. save keeps the
     * server in the library's table. The remaining arguments are the caller's context for the
     * screens that follow; the listener is told the outcome.
     */
    public void runLoginTask(Context context, Define.loginAct act, Object extra, Server server, boolean save,
                             Class<?> next, String arg1, String arg2) {
        // The task runs on the shared AsyncTask thread pool, so several sign-ins can run side by
        // side, each calling the listener on its own thread.
        new LoginTask(server, false, save).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Signs in to a saved server, asking all its known addresses at once; the first to answer wins. */
    public void parallelLogin(Context context, Server server, Class<?> next, String arg1, String arg2) {
        // A successful parallel sign-in is always saved to the table.
        new LoginTask(server, true, true).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoginTask extends AbstractAsyncTask<Void, Void, Void> {
        private final Server mServer;
        private final boolean mParallel;
        private final boolean mSave;

        LoginTask(Server server, boolean parallel, boolean save) {
            mServer = server;
            mParallel = parallel;
            mSave = save;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            boolean ok = false;
            // Any exception from the address lookup or the requests is printed and handled as a
            // failed sign-in.
            try {
                ok = login(mServer, mParallel);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Read once, so the listener set at the time the task finishes is the one called.
            OnLoginListener listener = mListener;
            if (!ok) {
                if (listener != null) {
                    listener.onFailed();
                }
                return null;
            }
            // Saving runs before onLogon, so the table already holds the new values when the
            // listener runs. With mSave false, no row is touched and changed stays false.
            boolean changed = mSave && saveServer(mServer);
            if (listener != null) {
                listener.onLogon(mServer);
                if (changed) {
                    listener.onServerUpdate(mServer.getMac(), mServer.getAccount());
                }
            }
            return null;
        }
    }

    /** The "host:port" addresses to try, in order. */
    List<String> candidates(Server server) throws Exception {
        List<String> out = new ArrayList<>();
        // Only the text "true", in any letter case, turns on HTTPS. Without a stored port, the
        // default is 8001 for HTTPS and 8000 for HTTP.
        boolean ssl = "true".equalsIgnoreCase(server.getForceSSL());
        String port = server.getPort() == null || server.getPort().isEmpty() ? (ssl ? "8001" : "8000") : server.getPort();
        // For a cloud login, the cloud ID is sent to the relay, or the shown host when no ID is
        // stored. The relay's port (https_port or port) replaces the default, and its ip_array
        // entries are tried first.
        if (Server.LOGINTYPE.CLOUD.name().equalsIgnoreCase(server.getLoginType())) {
            String id = server.getCloudId() != null && !server.getCloudId().isEmpty() ? server.getCloudId() : server.getShow();
            JSONObject relay = askRelay(id);
            if (relay != null) {
                // The ID is kept on the server only when the relay knows it.
                server.setCloudId(id);
                String relayPort = relay.optString(ssl ? "https_port" : "port", "");
                if (!relayPort.isEmpty()) {
                    port = relayPort;
                }
                JSONArray ips = relay.optJSONArray("ip_array");
                for (int i = 0; ips != null && i < ips.length(); i++) {
                    add(out, ips.getString(i), port);
                }
            }
        } else if (server.getShow() != null) {
            add(out, server.getShow(), port);
        }
        for (String ip : server.getIpArray()) {
            add(out, ip, port);
        }
        return out;
    }

    private static void add(List<String> out, String host, String port) {
        if (host == null || host.trim().isEmpty()) {
            return;
        }
        String h = host.trim();
        // A host that already contains a colon is kept as it is, so an explicit port wins over the
        // default.
        String address = h.contains(":") ? h : h + ":" + port;
        if (!out.contains(address)) {
            out.add(address);
        }
    }

    /** The relay's answer for a cloud ID, or null when it does not know it or cannot be reached. */
    private JSONObject askRelay(String cloudId) throws Exception {
        String base = setting(mContext, Define.KEY_RELAY_URL, Define.DEFAULT_RELAY_URL);
        // An https base sends the query with actHttps as its second argument; any other base sends
        // it as a GET.
        boolean https = base.startsWith("https://");
        WebTools web = new WebTools(mContext);
        web.setUrl(base, Define.RELAY_PATH);
        String params = "act=query&id=" + encode(cloudId);
        if (https) {
            web.actHttps("", params);
        } else {
            web.actGet(params);
        }
        if (web.getResponseStatus() != HttpURLConnection.HTTP_OK || web.getResponse() == null) {
            return null;
        }
        JSONObject json = new JSONObject(web.getResponse());
        // A reply without success true is treated like no answer, so the sign-in falls back to the
        // stored addresses only.
        return json.optBoolean("success") ? json : null;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // Null becomes empty, and the '+' URLEncoder emits for spaces becomes %20. Example: "a
        // b&c" encodes to "a%20b%26c".
        return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
    }

    /** One login.cgi request; the reply when it reports success, else null. */
    private JSONObject loginAt(Server server, String address) throws Exception {
        boolean ssl = "true".equalsIgnoreCase(server.getForceSSL());
        WebTools web = new WebTools(mContext);
        web.setUrl(address, Define.LOGIN_CGI);
        String post = "act=login&account=" + encode(server.getAccount()) + "&password=" + encode(server.getPassword());
        // The scheme follows the server's forceSSL flag, not anything in the address.
        if (ssl) {
            web.actHttps(post, "");
        } else {
            web.actHttp(post, "");
        }
        if (web.getResponseStatus() != HttpURLConnection.HTTP_OK || web.getResponse() == null) {
            return null;
        }
        JSONObject json = new JSONObject(web.getResponse());
        // A 200 reply whose JSON lacks success true counts as a failed attempt; text that is not
        // JSON throws instead.
        return json.optBoolean("success") ? json : null;
    }

    private boolean login(final Server server, boolean parallel) throws Exception {
        List<String> addresses = candidates(server);
        if (addresses.isEmpty()) {
            return false;
        }
        String reached = null;
        JSONObject reply = null;
        // With sequential mode or a single address, addresses are tried in order and the first
        // success stops the loop. An exception at one address ends the whole attempt rather than
        // moving on.
        if (!parallel || addresses.size() == 1) {
            for (String address : addresses) {
                reply = loginAt(server, address);
                if (reply != null) {
                    reached = address;
                    break;
                }
            }
        } else {
            // One thread per address, so all requests run at once; the completion service hands
            // results back in the order they finish.
            ExecutorService pool = Executors.newFixedThreadPool(addresses.size());
            try {
                ExecutorCompletionService<Object[]> done = new ExecutorCompletionService<>(pool);
                for (final String address : addresses) {
                    // Each task returns its address along with the reply, so the winner's address
                    // is known when its result arrives.
                    done.submit(() -> new Object[]{address, loginAt(server, address)});
                }
                // Takes at most one result per submitted task and stops at the first success; a
                // task that threw is skipped.
                for (int i = 0; i < addresses.size() && reply == null; i++) {
                    try {
                        Object[] r = done.take().get();
                        if (r[1] != null) {
                            reached = (String) r[0];
                            reply = (JSONObject) r[1];
                        }
                    } catch (Exception e) {
                        // that address failed; wait for the others
                    }
                }
            } finally {
                // Once a winner is found, shutdownNow interrupts the requests still running, and
                // waiting at most one second keeps the sign-in from hanging on them.
                pool.shutdownNow();
                pool.awaitTermination(1, TimeUnit.SECONDS);
            }
        }
        if (reply == null) {
            return false;
        }
        boolean ssl = "true".equalsIgnoreCase(server.getForceSSL());
        // The base URL takes its scheme from the forceSSL flag and its host and port from the
        // address that answered.
        WebServer.ipUrl = (ssl ? "https://" : "http://") + reached;
        User.sid = reply.optString("sid");
        User.hostId = reply.optString("hostid");
        User.serverName = reply.optString("server_name");
        mNasAppVersion = reply.optString("version");
        // Runs after the static values are set, and rewrites the server's port and address list
        // from the address reached.
        apply(server, reply, reached);
        return true;
    }

    /** Copies the NAS facts of a login reply into the server. */
    private static void apply(Server server, JSONObject r, String reached) {
        // optString turns fields missing from the reply into empty strings, except the server
        // name, which keeps its old value.
        server.setServerName(r.optString("server_name", server.getServerName()));
        server.setVersion(r.optString("version"));
        // Without a mac field the host ID is used as the MAC, and the MAC is part of the key of
        // the saved row.
        server.setMac(r.optString("mac", r.optString("hostid")));
        server.setSerial(r.optString("serial"));
        server.setModel(r.optString("model"));
        server.setPlatform(r.optString("platform"));
        server.setOsbit(r.optString("osbit"));
        server.setChassis(r.optString("chassis"));
        server.setHaslcm(r.optString("haslcm"));
        server.setHasotbakup(r.optString("hasotbakup"));
        server.setIsadministrators(r.optString("isadministrators"));
        server.setIsAdminGroup(r.optString("isAdminGroup"));
        server.setLanport(r.optString("lanport"));
        server.setSataport(r.optString("sataport"));
        server.setSatabay(r.optString("satabay"));
        server.setIsfromlocal(r.optString("isfromlocal"));
        server.setIslocal(r.optString("islocal"));
        server.setDDNS(r.optString("ddns"));
        server.setWanIp(r.optString("wan_ip"));
        // A cloud ID already set, for instance from the relay, is kept; otherwise the reply's one
        // is taken.
        if (server.getCloudId() == null || server.getCloudId().isEmpty()) {
            server.setCloudId(r.optString("cloud_id"));
        }
        server.setPort(reached.substring(reached.lastIndexOf(':') + 1)); // the port reached (a cloud ID's is the relay's)
        List<String> ips = new ArrayList<>();
        // The address that answered goes first, followed by the reply's ip_array without
        // duplicates, so the next sign-in tries the working one first.
        ips.add(reached.substring(0, reached.lastIndexOf(':')));
        JSONArray a = r.optJSONArray("ip_array");
        for (int i = 0; a != null && i < a.length(); i++) {
            if (!ips.contains(a.optString(i))) {
                ips.add(a.optString(i));
            }
        }
        server.setIpArray(ips.toArray(new String[0]));
        JSONArray m = r.optJSONArray("mac_array");
        List<String> macs = new ArrayList<>();
        for (int i = 0; m != null && i < m.length(); i++) {
            macs.add(m.optString(i));
        }
        // Without a mac_array, the single MAC becomes a one-element list.
        if (macs.isEmpty() && !server.getMac().isEmpty()) {
            macs.add(server.getMac());
        }
        server.setMacArray(macs.toArray(new String[0]));
        // A server without a notify switch gets "0"; an existing value is kept.
        if (server.getNotifySwitch() == null) {
            server.setNotifySwitch("0");
        }
    }

    // ------------------------------------------------------------------ the library's server table

    private static final String TABLE = "server";
    /**
     * This order must match values() and the indexes used in readAllServerTable and saveServer (9
     * ip_array, 11 server_name, 12 version).
     */
    private static final String[] COLUMNS = {"account", "mac", "password", "serial", "cloud_id", "show_host", "port",
            "force_ssl", "login_type", "ip_array", "mac_array", "server_name", "version", "descri", "notify_switch",
            "wow_username", "wow_pwd", "name"};

    private static class Db extends SQLiteOpenHelper {
        Db(Context context) {
            super(context, "velveza_login.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column is TEXT after an autoincrement _id, and that _id gives
            // readAllServerTable the order in which rows were first inserted.
            StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (String c : COLUMNS) {
                sql.append(", ").append(c).append(" TEXT");
            }
            db.execSQL(sql.append(")").toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static String[] values(Server s) {
        String pw;
        try {
            // The key is prepared before each encode. A failure stores an empty password rather
            // than stopping the save.
            Des3.createSecretKey();
            pw = s.getPassword() == null ? "" : Des3.encode(s.getPassword());
        } catch (Exception e) {
            pw = "";
        }
        return new String[]{s.getAccount(), s.getMac(), pw, s.getSerial(), s.getCloudId(), s.getShow(), s.getPort(),
                s.getForceSSL(), s.getLoginType(), convertArrayToString(s.getIpArray()),
                convertArrayToString(s.getMacArray()), s.getServerName(), s.getVersion(), s.getDescri(),
                s.getNotifySwitch(), s.getWowUsername(), s.getWowPwd(), s.getName()};
    }

    /**
     * Keeps the server (one row per MAC and account). True when a row was there before and the
     * NAS now tells other addresses, name or version.
     */
    synchronized boolean saveServer(Server server) {
        String[] v = values(server);
        ContentValues cv = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            cv.put(COLUMNS[i], v[i]);
        }
        SQLiteDatabase db = new Db(mContext).getWritableDatabase();
        try {
            // Account and MAC match regardless of letter case, so "Admin" and "admin" on the same
            // NAS share one row.
            String where = "account = ? COLLATE NOCASE AND mac = ? COLLATE NOCASE";
            String[] args = {server.getAccount(), server.getMac()};
            Cursor c = db.query(TABLE, new String[]{"ip_array", "server_name", "version"}, where, args, null, null, null);
            boolean existed = c.moveToFirst();
            // v[9], v[11] and v[12] are the joined ip_array, server_name and version.
            // String.valueOf turns a null name or version into "null", so the equals call does not
            // throw.
            boolean changed = existed && (!v[9].equals(c.getString(0)) || !String.valueOf(v[11]).equals(c.getString(1))
                    || !String.valueOf(v[12]).equals(c.getString(2)));
            c.close();
            if (existed) {
                // The update rewrites every column of the row, the password included.
                db.update(TABLE, cv, where, args);
            } else {
                db.insert(TABLE, null, cv);
            }
            return changed;
        } finally {
            // The database is opened and closed on each call; the method is synchronized on this
            // tool, so its own concurrent saves cannot both insert the same server.
            db.close();
        }
    }

    public ArrayList<Server> readAllServerTable() {
        ArrayList<Server> out = new ArrayList<>();
        SQLiteDatabase db = new Db(mContext).getReadableDatabase();
        try {
            // Ordered by _id, so servers come back in the order they were first saved.
            Cursor c = db.query(TABLE, COLUMNS, null, null, null, null, "_id");
            while (c.moveToNext()) {
                Server s = new Server();
                s.setAccount(c.getString(0));
                s.setMac(c.getString(1));
                try {
                    Des3.createSecretKey();
                    // A row whose password cannot be decoded gets an empty password instead of
                    // failing the whole read.
                    s.setPassword(Des3.decode(c.getString(2)));
                } catch (Exception e) {
                    s.setPassword("");
                }
                s.setSerial(c.getString(3));
                s.setCloudId(c.getString(4));
                s.setShow(c.getString(5));
                s.setPort(c.getString(6));
                s.setForceSSL(c.getString(7));
                s.setLoginType(c.getString(8));
                s.setIpArray(convertStringToArray(c.getString(9)));
                s.setMacArray(convertStringToArray(c.getString(10)));
                s.setServerName(c.getString(11));
                s.setVersion(c.getString(12));
                s.setDescri(c.getString(13));
                s.setNotifySwitch(c.getString(14));
                s.setWowUsername(c.getString(15));
                s.setWowPwd(c.getString(16));
                s.setName(c.getString(17));
                out.add(s);
            }
            c.close();
        } finally {
            db.close();
        }
        return out;
    }
}
