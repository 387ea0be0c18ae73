package com.velveza.aidata.phone.ezsync.model;

import java.io.Serializable;

/**
 * This device as the NAS's EzSync knows it after device_login: the client_id and user that every
 * other ezsync.cgi request names. Both are null until a sign-in succeeds.
 */
public class DeviceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mClientID;
    private final String mUser;

    public DeviceInfo(String clientID, String user) {
        mClientID = clientID;
        mUser = user;
    }

    public String getClientID() {
        return mClientID;
    }

    public String getUser() {
        return mUser;
    }
}
