/*
 * Holds one serializable account or connection record: credentials, host and port, the cloud type,
 * and network identifiers. Both constructors store the type as an int and then call init, which
 * sets the display name from the type and resets the connection fields to empty values. getPort
 * and getFixPort turn the stored port string and the SSL flag into a number. find looks a record
 * up by id in a list.
 */
package com.velveza.aidata.phone.module;

import com.velveza.aidata.phone.enumeration.EnumMember;

import java.io.Serializable;
import java.util.ArrayList;

public class Member implements Serializable {
    /**
     * A fixed serialVersionUID keeps earlier serialized Member objects readable. Changing it makes
     * their deserialization fail with InvalidClassException.
     */
    private static final long serialVersionUID = 6623580866567238108L;

    private Long mId;
    private String mAcct;
    private String mPassword;
    private String mName;
    private String mSid;
    private String mUrl;
    private String mPort;
    private Integer mEncry;
    private Integer mType;
    /**
     * These fields start as "" instead of null, so their getters return "" until set. getPort
     * calls getSSLOnly().equalsIgnoreCase, which needs mSSLOnly to be non-null.
     */
    private String mCloudId = "";
    private String mDDNS = "";
    private String mWanIp = "";
    private String mMacArray = "";
    private String mIpArray = "";
    private String mLoginType = "";
    private String mHostId = "";
    private String mServerName = "";
    private String mDescription = "";
    private String mSSLOnly = "";
    private String mAutoSignin = "";
    private String mShowPort = "";
    /**
     * These three fields have no default and stay null until set, unlike getPw, which maps a null
     * password to "".
     */
    private String serial;
    private String wow_username;
    private String wow_password;

    /**
     * mType has to be set before init runs, because init switches on the type.
     */
    public Member(int type) {
        mType = type;
        init();
    }

    public Member(EnumMember.Type type) {
        mType = type.getValue();
        init();
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getWowUsername() {
        return wow_username;
    }

    public void setWowUsername(String wow_username) {
        this.wow_username = wow_username;
    }

    public String getWowPassword() {
        return wow_password;
    }

    public void setWowPassword(String wow_password) {
        this.wow_password = wow_password;
    }


    public void setId(Long value) {
        mId = value;
    }

    public Long getId() {
        return mId;
    }

    public void setAcct(String value) {
        mAcct = value;
    }

    public String getAcct() {
        return mAcct;
    }

    public void setPw(String value) {
        mPassword = value;
    }

    /**
     * A null password is reported as "", so callers can concatenate or compare it without a null
     * check.
     */
    public String getPw() {
        return (mPassword == null) ? "" : mPassword;
    }

    public void setUserName(String value) {
        mName = value;
    }

    public String getUserName() {
        return mName;
    }

    public void setSid(String value) {
        mSid = value;
    }

    public String getSid() {
        return mSid;
    }

    public void setHost(String value) {
        mUrl = value;
    }

    public String getHost() {
        return mUrl;
    }

    public void setPort(String value) {
        mPort = value;
    }

    public String getPortCode() {
        return mPort;
    }

    public void setEncry(int encry) {
        mEncry = encry;
    }

    /**
     * This unboxes mEncry; init sets it to 0, so a constructed Member never fails here unless the
     * field is nulled in some other way.
     */
    public int getEncry() {
        return mEncry;
    }

    public void setShowPort(String value) {
        mShowPort = value;
    }

    public String getShowPort() {
        return mShowPort;
    }

    /**
     * Returns the same mUrl as getHost.
     */
    public String getFixHost() {
        return mUrl;
    }

    /**
     * Requires mPort to be non-null; init sets it to "". With mPort "" and SSLOnly "True", the
     * case-insensitive match gives 8001, and any other flag gives 8000. A value of "9443" parses
     * to 9443, while "abc" fails to parse and leaves the starting 8000, whatever the SSL flag.
     */
    public int getFixPort() {
        int port = 8000;
        if (mPort.equals("")) {
            if (getSSLOnly().equalsIgnoreCase("true"))
                port = 8001;
            else
                port = 8000;
        } else {
            try {
                port = Integer.parseInt(mPort);
            } catch (NumberFormatException e) {
            } catch (Throwable e) {
            }
        }
        return port;
    }

    /**
     * Uses the same steps as getFixPort, so both return the same port for the same state. A change
     * to one has to be repeated in the other to keep them in step.
     */
    public int getPort() {
        int port = 8000;
        if (mPort.equals("")) {
            if (getSSLOnly().equalsIgnoreCase("true"))
                port = 8001;
            else
                port = 8000;
        } else {
            try {
                port = Integer.parseInt(mPort);
            } catch (NumberFormatException e) {
            } catch (Throwable e) {
            }
        }
        return port;
    }

    public void setType(EnumMember.Type value) {
        mType = value.getValue();
    }

    public void setType(int value) {
        mType = value;
    }

    public int getType() {
        return mType;
    }

    /**
     * Converts the stored int back to the enum through EnumMember.Type.getKey.
     */
    public EnumMember.Type getMemType() {
        return EnumMember.Type.getKey(mType);
    }

    public void setCloudId(String value) {
        mCloudId = value;
    }

    public String getCloudId() {
        return mCloudId;
    }

    public void setDDNS(String value) {
        mDDNS = value;
    }

    public String getDDNS() {
        return mDDNS;
    }

    public void setWanIp(String value) {
        mWanIp = value;
    }

    public String getWanIp() {
        return mWanIp;
    }

    public void setMacArray(String value) {
        mMacArray = value;
    }

    public String getMacArray() {
        return mMacArray;
    }

    public void setIpArray(String value) {
        mIpArray = value;
    }

    public String getIpArray() {
        return mIpArray;
    }

    public void setLoginType(String value) {
        mLoginType = value;
    }

    public String getLoginType() {
        return mLoginType;
    }

    public void setHostId(String value) {
        mHostId = value;
    }

    public String getHostId() {
        return mHostId;
    }

    public void setServerName(String value) {
        mServerName = value;
    }

    public String getServerName() {
        return mServerName;
    }

    public void setDescription(String value) {
        mDescription = value;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setSSLOnly(String value) {
        mSSLOnly = value;
    }

    public String getSSLOnly() {
        return mSSLOnly;
    }

    public void setAutoSignin(String value) {
        mAutoSignin = value;
    }

    public String getAutoSignin() {
        return mAutoSignin;
    }

    /**
     * The display name is "Dropbox", "Google Drive" or "Box.Net" for those three types and "" for
     * any other type. Account, sid, host and port become "" and encry becomes 0, while mPassword
     * is left null.
     */
    private void init() {
        switch (EnumMember.Type.getKey(mType)) {
            case Dropbox:
                mName = "Dropbox";
                break;
            case GoogleDrive:
                mName = "Google Drive";
                break;
            case BoxNet:
                mName = "Box.Net";
                break;
            default:
                mName = "";
                break;
        }
        mAcct = "";
        mSid = "";
        mUrl = "";
        mPort = "";
        mEncry = 0;
    }

    /**
     * A fresh Dropbox member prints as "Dropbox". After setUserName(null), this returns null.
     */
    @Override
    public String toString() {
        return getUserName();
    }

    /**
     * Scans in list order and returns the first match, so with duplicate ids the earliest one
     * wins, and it returns null when nothing matches. getId() returns a Long that is unboxed for
     * the comparison, so a member with a null id throws NullPointerException once the scan reaches
     * it.
     */
    public static Member find(ArrayList<Member> data, long memId) {
        for (Member m : data) {
            if (m.getId() == memId) {
                return m;
            }
        }
        return null;
    }

}
