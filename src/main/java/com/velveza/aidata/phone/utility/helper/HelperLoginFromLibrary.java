/*
 * Starts a login through the library's LoginTool for a stored Member. On success it turns the
 * library's Server into a Velveza Member and saves it in DBMember. initLibraryLogin uses the saved
 * Server whose account and MAC match the member, or builds a Server from the member's own fields,
 * and then starts the login. If no listener is given, a default one handles the result. On success
 * it records the server config in HelperLogin, sets the app's SSL flag and current member, then
 * opens FileIndexActivity and finishes the calling activity. On failure it shows a toast and
 * re-enables the sign-in button. A caller's own listener gets onMemberCheck before the login
 * starts.
 */
package com.velveza.aidata.phone.utility.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import as.arc.tools.des3.Des3;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.cloud.FileIndexActivity;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.helper.db.DBMember;
import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;
import com.velveza.nasdata.R;

import java.util.ArrayList;

public class HelperLoginFromLibrary {

    /**
     * setLoginByAiData replaces this member on a fresh login and edits it in place on a server
     * update; the default listener reads it whenever a callback fires.
     */
    private Member mMember;

    public interface OnLoginListener extends LoginTool.OnLoginListener{
        public void onMemberCheck(Member member);
    }

    public void initLibraryLogin(Context context, Member member){
        initLibraryLogin(context, member, null);
    }

    /**
     * The default listener casts context to Activity, so when no listener is passed the context
     * must be an activity.
     */
    public void initLibraryLogin(final Context context, final Member member, OnLoginListener onLoginListener){


        final LoginTool loginTool = new LoginTool(context);
        final Context applicationContext = context.getApplicationContext();
        this.mMember = member;

        if(onLoginListener == null){
            loginTool.setOnLoginListener(new LoginTool.OnLoginListener() {

                @Override
                public void onLogon(Server server) {
                    // This runs before the intent is built, so the intent carries the new member
                    // made from the server, including its database id if it was stored.
                    setLoginByAiData(context, server);
                    Log.d("HelperLoginFromLibrary", "webserver ip url = " + WebServer.getIpUrl());
                    ((AiDataApp) context.getApplicationContext()).useSSLConnection = WebServer.getIpUrl().startsWith("https");
                    AiDataApp.setCurrentMember(mMember);
                    Log.e("HelperLoginFromLibrary", "login member info : " + mMember.getHost());

                    // Starting the activity is posted to the main looper, so it runs on the UI
                    // thread whichever thread calls back.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(context, FileIndexActivity.class);
                            i.putExtra("cloud_type", EnumAct.CloudFromVelveza.getValue());
                            i.putExtra("member", mMember);
                            context.startActivity(i);
                            ((Activity) context).finish();
                        }
                    });
                }

                @Override
                public void onFailed() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.msg_login_error, Toast.LENGTH_LONG).show();
                            View signIn = ((Activity) context).findViewById(R.id.btn_sign_in);
                            if (signIn != null) signIn.setClickable(true);
                        }
                    });
                }

                @Override
                public void onServerUpdate(String mac, final String account) {

                    // Finds the saved server for the updated account and MAC, ignoring case. If
                    // several rows match, the last one wins; if none match, an empty Server is
                    // used.
                    ArrayList<Server> databaseServerList = loginTool.readAllServerTable();

                    Server server = new Server();
                    for(Server item : databaseServerList)
                        if(item.getAccount().equalsIgnoreCase(account) && item.getMac().equalsIgnoreCase(mac))
                            server = item;

                    // With update set to true, the current mMember is kept and its fields are
                    // overwritten instead of a new member being made.
                    setLoginByAiData(applicationContext, server, true);
                }
            });
        } else {
            loginTool.setOnLoginListener(onLoginListener);
            onLoginListener.onMemberCheck(member);
        }

        ArrayList<Server> databaseServerList = loginTool.readAllServerTable();

        Server server = null;
        // A saved row takes precedence over the member's own fields, and the last matching row in
        // the table is used.
        for(Server item : databaseServerList)
            if(item.getAccount().equalsIgnoreCase(member.getAcct()) && item.getMac().equalsIgnoreCase(member.getHostId()))
                server = item;
        if(server == null){
            server = new Server();
            server.setCloudId(member.getCloudId());
            server.setAccount(member.getAcct());
            // The member's password is stored encoded, so it is decoded before it goes into the
            // Server.
            server.setPassword(DECODE_PW(member.getPw()));
            server.setForceSSL(member.getSSLOnly());
            server.setIpArray(LoginTool.convertStringToArray(member.getIpArray()));
            server.setMac(member.getHostId());
            server.setSerial(member.getSerial());
            server.setShow(member.getHost());
            server.setName(member.getUserName());
            server.setDescri(member.getDescription());
            server.setPort(member.getShowPort());
            // Boolean.parseBoolean ignores case, so "TRUE" gives "1"; null or any other value
            // gives "0".
            server.setNotifySwitch((Boolean.parseBoolean(member.getAutoSignin())) ? "1" : "0");
            server.setLoginType(member.getLoginType());
        }

        // A server without a serial goes through runLoginTask with GENERAL; any other goes through
        // parallelLogin.
        if(server.getSerial() == null)
            loginTool.runLoginTask(context, Define.loginAct.GENERAL, null, server, true, FileIndexActivity.class, "", "0");
        else
            loginTool.parallelLogin(context, server, FileIndexActivity.class, "", "");
    }

    //////////////////////////
    //Helper functions
    //////////////////////////

    public String ENCODE_PW(String pw) {
        try {
            pw = Des3.encode(pw);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pw;
    }

    public String DECODE_PW(String pw) {
        Des3.createSecretKey();
        try {
            pw = Des3.decode(pw);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pw;
    }

    private void setLoginByAiData(Context context, Server server){
        setLoginByAiData(context, server, false);
    }

    private void setLoginByAiData(Context context, Server server, boolean update)
    {
        HelperLogin.buildUpNASConfig(server);
        HelperLogin.setVersion(server.getVersion());

        if(!update)
            mMember = new Member(EnumMember.Type.Velveza);
        mMember.setAcct(server.getAccount());
        if(server.getServerName() == null)
            mMember.setUserName("default server");
        else
            mMember.setUserName(server.getServerName());

        String host = WebServer.getIpUrl().replace("http://", "").replace("https://", "");
        mMember.setPw(ENCODE_PW(server.getPassword()));
        mMember.setSid(User.getSid());
        mMember.setHost(host);
        mMember.setCloudId(server.getCloudId());
        mMember.setDDNS(server.getDDNS());
        mMember.setWanIp(server.getWanIp());
        mMember.setIpArray(LoginTool.convertArrayToString(server.getIpArray()));
        mMember.setMacArray(LoginTool.convertArrayToString(server.getMacArray()));
        mMember.setDescription(server.getDescri());
        mMember.setHostId(User.getHostId());
        mMember.setServerName(User.getServerName());
        mMember.setSSLOnly(WebServer.getIpUrl().startsWith("https") ? "true" : "false");
        mMember.setPort(server.getPort());
        mMember.setAutoSignin(server.getNotifySwitch().equalsIgnoreCase("1") ? "true" : "false");
        mMember.setShowPort(server.getPort());
        mMember.setWowUsername(server.getWowUsername());
        mMember.setWowPassword(server.getWowPwd());
        mMember.setSerial(server.getSerial());

        // Without a host id, mMember is filled in but not stored, gets no id, and no auto sign-in
        // entry is written.
        if(mMember.getHostId() == null || mMember.getHostId().equalsIgnoreCase("")) return;

        DBMember dbMember = new DBMember(context);
        long id = dbMember.add(mMember);
        mMember.setId(id);
        // A notify switch of "1" becomes auto sign-in, and the cloud type, host id and account are
        // saved under AUTO_SIGNIN_PREF.
        if (mMember.getAutoSignin().equalsIgnoreCase("true"))
            context.getSharedPreferences("AUTO_SIGNIN_PREF", Context.MODE_PRIVATE).edit().putString("cloud", EnumMember.Type.Velveza.name())
                    .putString("hostId", mMember.getHostId()).putString("account", mMember.getAcct()).apply();
    }
}
