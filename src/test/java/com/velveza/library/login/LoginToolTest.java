/*
 * Checks the login library against a NasServer started for each case on the port it reports, with
 * account admin, password secret and cloud id mynas. The login helper registers a listener that
 * records the outcome and releases a latch, starts either runLoginTask or parallelLogin, and waits
 * at most 20 s, so each case reads its result only after onLogon or onFailed has run. Cases then
 * check the global state a logon leaves: WebServer's address, User's host id and session id, and
 * the saved server table. The last two cases test static helpers without any login.
 */
package com.velveza.library.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velveza.aidata.phone.module.api.login.params.ParamAiDataLogin;

import biz.mosil.webtools.WebTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.nas.NasServer;

/** J2, J3 and J8: the login library and the session requests against the NAS replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginToolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private NasServer nas;
    private int port;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // The cloud id set here is the one the cloud-id case signs in with.
        nas = new NasServer(folder.getRoot(), "admin", "secret").setCloudId("mynas");
        port = nas.start(0);
    }

    @After
    public void stop() {
        nas.stop();
    }

    /**
     * Builds a host-IP login as admin on this case's port without forced SSL; cases change the
     * type, port or SSL setting on the result before signing in.
     */
    private Server server(String show, String password) {
        Server s = new Server();
        s.setShow(show);
        s.setAccount("admin");
        s.setPassword(password);
        s.setPort(String.valueOf(port));
        s.setForceSSL("false");
        s.setLoginType(Server.LOGINTYPE.HOSTIP.name());
        return s;
    }

    /** Runs a login and returns "logon" or "failed". */
    private String login(Server s, boolean parallel) throws Exception {
        // An array so the listener can write to it; "none" would only remain if no callback ran,
        // and then the wait below fails first.
        final String[] outcome = {"none"};
        final CountDownLatch done = new CountDownLatch(1);
        LoginTool tool = new LoginTool(context);
        tool.setOnLoginListener(new LoginTool.OnLoginListener() {
            public void onLogon(Server server) {
                outcome[0] = "logon";
                done.countDown();
            }

            public void onFailed() {
                outcome[0] = "failed";
                done.countDown();
            }

            public void onServerUpdate(String mac, String account) {
            }
        });
        if (parallel) tool.parallelLogin(context, s, null, "", "");
        else tool.runLoginTask(context, Define.loginAct.GENERAL, null, s, true, null, "", "0");
        // Fails the case instead of hanging when neither callback comes within 20 s.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return outcome[0];
    }

    @Test
    public void signsInByHostAndKeepsTheServer() throws Exception {
        Server s = server("127.0.0.1", "secret");
        assertEquals("logon", login(s, false));

        // Without forced SSL, the address kept after logon is plain http with the host and the
        // server's port.
        assertEquals("http://127.0.0.1:" + port, WebServer.getIpUrl());
        // The login fills the Server it was given with the server's version and with a mac equal
        // to User's host id.
        assertEquals(NasServer.VERSION, s.getVersion());
        assertEquals(User.getHostId(), s.getMac());
        // A new LoginTool reads the table, so the row must have been stored, not only kept in the
        // first tool.
        Server saved = find(new LoginTool(context).readAllServerTable(), s.getMac());
        assertEquals("secret", saved.getPassword());
    }

    private static Server find(java.util.List<Server> servers, String mac) {
        for (Server s : servers) if (s.getMac().equals(mac) && s.getAccount().equals("admin")) return s;
        throw new AssertionError("not saved");
    }

    @Test
    public void aWrongPasswordFails() throws Exception {
        assertEquals("failed", login(server("127.0.0.1", "wrong"), false));
    }

    @Test
    public void signsInByCloudIdThroughTheRelaySetting() throws Exception {
        // commit writes the relay address synchronously, before the login reads it.
        context.getSharedPreferences(Define.PREFS, Context.MODE_PRIVATE).edit()
                .putString(Define.KEY_RELAY_URL, "http://127.0.0.1:" + port).commit();
        Server s = server("mynas", "secret");
        s.setLoginType(Server.LOGINTYPE.CLOUD.name());
        // Port 8000 is not the server's port, yet the expected address carries the real one, so
        // the cloud login must take its address from the relay's answer.
        s.setPort("8000");

        assertEquals("logon", login(s, false));
        assertEquals("http://127.0.0.1:" + port, WebServer.getIpUrl());
        assertEquals("mynas", s.getCloudId());
    }

    @Test
    public void parallelLoginTakesTheAddressThatAnswers() throws Exception {
        // The shown address points at port 1 while the address list holds a bare host; the
        // expected URL shows the logon goes through the list entry with the Server's port.
        Server s = server("127.0.0.1:1", "secret");
        s.setIpArray(new String[]{"127.0.0.1"});
        assertEquals("logon", login(s, true));
        assertEquals("http://127.0.0.1:" + port, WebServer.getIpUrl());
    }

    @Test
    public void signsInOverHttpsWithTheNasOwnCertificate() throws Exception {
        int httpsPort = nas.startHttps(0);
        Server s = server("127.0.0.1", "secret");
        s.setForceSSL("true");
        s.setPort(String.valueOf(httpsPort));
        assertEquals("logon", login(s, false));
        assertEquals("https://127.0.0.1:" + httpsPort, WebServer.getIpUrl());
    }

    @Test
    public void reviveKeepsTheSessionUntilLogout() throws Exception {
        assertEquals("logon", login(server("127.0.0.1", "secret"), false));
        String host = "127.0.0.1:" + port;
        WebTools web = new WebTools(context, 5000);
        web.setUrl(host, "/portal/apis/login.cgi").actHttp("", ParamAiDataLogin.getAiCloudReviveParam(User.getSid()));
        assertTrue(web.getResponse().contains("\"success\":true"));

        web.setUrl(host, "/portal/apis/login.cgi").actGet(ParamAiDataLogin.getAiCloudLogoutParam(User.getSid()));
        // The same session id, after logout, is answered with error_code 5000 instead of success.
        web.setUrl(host, "/portal/apis/login.cgi").actHttp("", ParamAiDataLogin.getAiCloudReviveParam(User.getSid()));
        assertTrue(web.getResponse().contains("\"error_code\":5000"));
    }

    @Test
    public void arraysRoundTripThroughTheSavedText() {
        // The empty middle entry checks that empty items keep their place through the saved text.
        String[] ips = {"127.0.0.1", "", "nas.local"};
        assertArrayEquals(ips, LoginTool.convertStringToArray(LoginTool.convertArrayToString(ips)));
        // Empty or null text gives no entries, not one empty entry.
        assertEquals(0, LoginTool.convertStringToArray("").length);
        assertEquals(0, LoginTool.convertStringToArray(null).length);
    }

    @Test
    public void cloudIdPartsAreCountedByDots() {
        assertEquals(1, ParamAiDataLogin.countSplitIdPart("mynas"));
        // The empty part between the two dots counts, so "a..b" has three parts; an empty id has
        // none.
        assertEquals(3, ParamAiDataLogin.countSplitIdPart("a..b"));
        assertEquals(0, ParamAiDataLogin.countSplitIdPart(""));
    }
}
