/*
 * Holds one NAS account as plain string properties, each with a getter and setter that store and
 * return the value unchanged. The two array properties are the exception: their setters replace
 * null with an empty array, so they never hold null. WakeOnLan.wake_on_lan reads getMacArray from
 * this object to build its magic packets. The class is Serializable, and every field is a String
 * or a String array, so a whole instance can go through Java serialization.
 */
package com.velveza.library.login;

import java.io.Serializable;

/**
 * One NAS account as the login library knows it: what the user gave (show = host or cloud ID as
 * typed, port, account, password, loginType, forceSSL "true"/"false") and what the NAS told at
 * sign-in (name, version, MAC, serial, addresses and its hardware facts).
 */
public class Server implements Serializable {
    /**
     * Fixed stream version for Java serialization; changing it makes instances written with the
     * old value fail to read back with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The two ways of reaching the NAS, by host address or by cloud ID; note that loginType below
     * holds a String, not a value of this enum.
     */
    public enum LOGINTYPE {
        HOSTIP, CLOUD
    }
    private String account;
    private String password;
    private String serverName;
    private String cloudId;
    private String ddns;
    private String wanIp;
    private String descri;
    private String port;
    private String notifySwitch;
    private String wowUsername;
    private String wowPwd;
    private String serial;
    private String version;
    /**
     * Flags such as this one and isadministrators, haslcm, hasotbakup, isfromlocal, islocal and
     * notifySwitch are kept as the text that was set; nothing here parses them, so null, empty or
     * differently cased values pass through unchanged to whoever compares them.
     */
    private String isadministrators;
    private String isAdminGroup;
    private String osbit;
    private String chassis;
    private String haslcm;
    private String hasotbakup;
    private String model;
    private String mac;
    private String platform;
    private String lanport;
    private String sataport;
    private String satabay;
    private String isfromlocal;
    private String islocal;
    private String show;
    private String name;
    private String forceSSL;
    private String loginType;
    /**
     * Starts as an empty array, not null, so a new Server can be looped over without a check; Java
     * serialization writes and restores the array itself rather than rerunning this initializer,
     * so a deserialized instance keeps the array it had.
     */
    private String[] ipArray = new String[0];
    /**
     * Same empty start as ipArray; WakeOnLan.send loops straight over this array, and an empty one
     * means no packet is sent.
     */
    private String[] macArray = new String[0];

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getDDNS() {
        return ddns;
    }

    public void setDDNS(String ddns) {
        this.ddns = ddns;
    }

    public String getWanIp() {
        return wanIp;
    }

    public void setWanIp(String wanIp) {
        this.wanIp = wanIp;
    }

    public String getDescri() {
        return descri;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getNotifySwitch() {
        return notifySwitch;
    }

    public void setNotifySwitch(String notifySwitch) {
        this.notifySwitch = notifySwitch;
    }

    public String getWowUsername() {
        return wowUsername;
    }

    public void setWowUsername(String wowUsername) {
        this.wowUsername = wowUsername;
    }

    public String getWowPwd() {
        return wowPwd;
    }

    public void setWowPwd(String wowPwd) {
        this.wowPwd = wowPwd;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIsadministrators() {
        return isadministrators;
    }

    public void setIsadministrators(String isadministrators) {
        this.isadministrators = isadministrators;
    }

    public String getIsAdminGroup() {
        return isAdminGroup;
    }

    public void setIsAdminGroup(String isAdminGroup) {
        this.isAdminGroup = isAdminGroup;
    }

    public String getOsbit() {
        return osbit;
    }

    public void setOsbit(String osbit) {
        this.osbit = osbit;
    }

    public String getChassis() {
        return chassis;
    }

    public void setChassis(String chassis) {
        this.chassis = chassis;
    }

    public String getHaslcm() {
        return haslcm;
    }

    public void setHaslcm(String haslcm) {
        this.haslcm = haslcm;
    }

    public String getHasotbakup() {
        return hasotbakup;
    }

    public void setHasotbakup(String hasotbakup) {
        this.hasotbakup = hasotbakup;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getLanport() {
        return lanport;
    }

    public void setLanport(String lanport) {
        this.lanport = lanport;
    }

    public String getSataport() {
        return sataport;
    }

    public void setSataport(String sataport) {
        this.sataport = sataport;
    }

    public String getSatabay() {
        return satabay;
    }

    public void setSatabay(String satabay) {
        this.satabay = satabay;
    }

    public String getIsfromlocal() {
        return isfromlocal;
    }

    public void setIsfromlocal(String isfromlocal) {
        this.isfromlocal = isfromlocal;
    }

    public String getIslocal() {
        return islocal;
    }

    public void setIslocal(String islocal) {
        this.islocal = islocal;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getForceSSL() {
        return forceSSL;
    }

    public void setForceSSL(String forceSSL) {
        this.forceSSL = forceSSL;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this Server.
     */
    public String[] getIpArray() {
        return ipArray;
    }

    public void setIpArray(String[] ipArray) {
        // Null becomes an empty array, keeping the never-null rule; for example setIpArray(null)
        // then getIpArray().length gives 0. A non-null array is kept as the same reference, so
        // later writes by the caller show through here.
        this.ipArray = ipArray == null ? new String[0] : ipArray;
    }

    public String[] getMacArray() {
        return macArray;
    }

    public void setMacArray(String[] macArray) {
        // Same null rule as setIpArray; each element later goes to WakeOnLan.magicPacket, which
        // drops null and non-MAC entries, so bad values are skipped rather than thrown.
        this.macArray = macArray == null ? new String[0] : macArray;
    }
}
