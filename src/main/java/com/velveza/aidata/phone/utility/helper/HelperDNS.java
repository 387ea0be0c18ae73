/*
 * Discovers NAS devices on the local Wi-Fi network with multicast DNS through JmDNS. The
 * constructor takes a Wi-Fi multicast lock, and setNASService starts JmDNS on the phone's Wi-Fi
 * address and listens for one service type. The built-in listener keeps the last added service for
 * getEvent. release shuts JmDNS down and gives back the lock.
 */
package com.velveza.aidata.phone.utility.helper;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class HelperDNS {

    private static String TAG = "HelperDNS";

    public static String SELF_SERVER_KEY                    = "sd4890cokjx";
    public static String DNS_HTTP_TYPE                      = "_http._tcp.local.";
    public static String DNS_AIDATA_TYPE                    = "_VELVEZA_ADM._tcp.local.";

    private JmDNS mJmDNS;
    private WifiManager mWifi;
    private MulticastLock mLock;

    public HelperDNS(Context context) {
        mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Android filters incoming multicast packets unless such a lock is held, so mDNS replies
        // would not arrive without it.
        mLock = mWifi.createMulticastLock("AiDataLock");
        // The lock is reference-counted and taken once here, so release should be called exactly
        // once per instance.
        mLock.setReferenceCounted(true);
        mLock.acquire();
    }

    public JmDNS getDns()
    {
        return mJmDNS;
    }
    public ServiceEvent getEvent()
    {
        return mEvent;
    }

    private ServiceEvent mEvent = null;
    public HelperDNS setNASService(String type, ServiceListener listener) {
        if (mWifi != null) {
            WifiInfo wifiinfo = mWifi.getConnectionInfo();
            // For example, 0x0101A8C0 splits into the bytes C0, A8, 01, 01, which gives
            // 192.168.1.1.
            int intaddr = wifiinfo.getIpAddress();
            // the Wi-Fi address is little-endian
            byte[] byteaddr = new byte[]{(byte) (intaddr & 0xff),
                    (byte) (intaddr >> 8 & 0xff),
                    (byte) (intaddr >> 16 & 0xff),
                    (byte) (intaddr >> 24 & 0xff)};
            InetAddress addr = null;
            try {
                addr = InetAddress.getByAddress(byteaddr);
                // A failure here is not reported, and getDns stays null unless an earlier call
                // succeeded.
                mJmDNS = JmDNS.create(addr);
                mJmDNS.addServiceListener(type, listener);
                Log.i("AiData", addr.toString());

            } catch (UnknownHostException e) {
            } catch (IOException e) {
            }
        }

        return this;
    }

    public HelperDNS setNASService()
    {
        return setNASService(DNS_AIDATA_TYPE, mLisDnsService);
    }


    private ServiceListener mLisDnsService = new ServiceListener(){

        @Override
        public void serviceRemoved(ServiceEvent ev) {

        }


        @Override
        public void serviceAdded(ServiceEvent event) {
            // Asks JmDNS to resolve the new service with a 1 ms timeout, then keeps the event so
            // getEvent returns the most recently added service.
            mJmDNS.requestServiceInfo(event.getType(), event.getName(), 1);
            mEvent = event;
        }

        @Override
        public void serviceResolved(ServiceEvent ev) {

        }

    };


    public void release()
    {

        if ( mJmDNS != null)
        {
            if (mLisDnsService != null)
            {
                mJmDNS.removeServiceListener(DNS_HTTP_TYPE, mLisDnsService );
                mLisDnsService = null;
            }

            mJmDNS.unregisterAllServices();
            try {
                mJmDNS.close();
            }catch (IOException e)
            {

            }
            mJmDNS = null;
        }

        this.mLock.release();
    }


}
