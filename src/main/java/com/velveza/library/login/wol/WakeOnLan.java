/*
 * Sends Wake-on-LAN magic packets for every MAC of a Server. wake_on_lan reads the target address
 * and port from settings and takes the MAC array on the caller's thread. It then hands sending to
 * a new thread, where send builds a packet per MAC with magicPacket and skips invalid entries.
 */
package com.velveza.library.login.wol;

import android.content.Context;

import com.velveza.library.login.Define;
import com.velveza.library.login.Server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Wake-on-LAN: a magic packet (6 x 0xFF, then the MAC 16 times) for each MAC of the server, sent
 * by UDP to the Wake-on-LAN address setting (default the LAN broadcast, port 9).
 */
public class WakeOnLan {

    public static void wake_on_lan(Context context, Server server) {
        // Looked up in the app preferences, then in system properties, then the default.
        final String address = setting(context, Define.KEY_WOL_ADDRESS, Define.DEFAULT_WOL_ADDRESS);
        int p;
        try {
            // A non-numeric port setting falls back to the default port instead of failing.
            p = Integer.parseInt(setting(context, Define.KEY_WOL_PORT, String.valueOf(Define.DEFAULT_WOL_PORT)));
        } catch (NumberFormatException e) {
            p = Define.DEFAULT_WOL_PORT;
        }
        final int port = p;
        final String[] macs = server.getMacArray();
        // Network I/O runs off the calling thread; Android throws NetworkOnMainThreadException for
        // sockets on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(address, port, macs);
            }
        }, "wake-on-lan").start();
    }

    /** The 102-byte magic packet of a MAC written as 12 hex digits with any separators; null if not a MAC. */
    public static byte[] magicPacket(String mac) {
        if (mac == null) {
            return null;
        }
        String hex = mac.replaceAll("[^0-9a-fA-F]", "");
        // Both tests must pass: exactly 12 hex digits, and no characters besides hex digits and
        // the separators ":", "-", "." and space. For example "00-11-22-33-44-55" gives
        // "001122334455", while "00:11:22:33:44" leaves 10 digits and yields null.
        if (hex.length() != 12 || mac.replaceAll("[0-9a-fA-F:\\-. ]", "").length() > 0) {
            return null;
        }
        byte[] packet = new byte[6 + 16 * 6];
        for (int i = 0; i < 6; i++) {
            packet[i] = (byte) 0xff;
        }
        for (int i = 0; i < 6; i++) {
            byte b = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            for (int r = 0; r < 16; r++) {
                // Byte i of the MAC lands at offset 6 + r*6 + i; for example byte 0 of repeat 1
                // goes to index 12.
                packet[6 + r * 6 + i] = b;
            }
        }
        return packet;
    }

    private static void send(String address, int port, String[] macs) {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Sending to a broadcast address needs SO_BROADCAST set on the socket.
            socket.setBroadcast(true);
            InetAddress target = InetAddress.getByName(address);
            for (String mac : macs) {
                byte[] packet = magicPacket(mac);
                if (packet != null) {
                    socket.send(new DatagramPacket(packet, packet.length, target, port));
                }
            }
        } catch (Exception e) {
            // Any failure is only printed; the caller of wake_on_lan has already returned and
            // learns nothing.
            e.printStackTrace();
        }
    }

    private static String setting(Context context, String key, String def) {
        String value = context.getSharedPreferences(Define.PREFS, Context.MODE_PRIVATE).getString(key, null);
        // An empty stored value counts as unset, just as a missing one does.
        if (value == null || value.isEmpty()) {
            value = System.getProperty(key);
        }
        return value == null || value.isEmpty() ? def : value;
    }
}
