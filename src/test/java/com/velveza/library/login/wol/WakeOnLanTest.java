/*
 * Checks that wake_on_lan sends a magic packet to the Wake-on-LAN address and port saved in the
 * preferences, and that magicPacket gives null for a malformed mac.
 */
package com.velveza.library.login.wol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.velveza.library.login.Define;
import com.velveza.library.login.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/** J7: the magic packet goes to the Wake-on-LAN address setting, here 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WakeOnLanTest {

    @Test
    public void wakesEachMacOfTheSavedServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, and the preferences are then pointed at it.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // receive throws after 10 s instead of blocking the test.
            socket.setSoTimeout(10000);
            context.getSharedPreferences(Define.PREFS, Context.MODE_PRIVATE).edit()
                    .putString(Define.KEY_WOL_ADDRESS, "127.0.0.1")
                    .putString(Define.KEY_WOL_PORT, String.valueOf(socket.getLocalPort())).commit();
            Server server = new Server();
            // The second entry is not a mac; only the first packet is read, and it must be the
            // valid mac's.
            server.setMacArray("02:00:00:00:00:01__,__not-a-mac".split("__,__"));

            WakeOnLan.wake_on_lan(context, server);

            DatagramPacket p = new DatagramPacket(new byte[200], 200);
            socket.receive(p);
            byte[] got = Arrays.copyOf(p.getData(), p.getLength());
            // A magic packet is 6 bytes of 0xFF followed by the mac 16 times: 6 + 16 × 6 = 102.
            assertEquals(102, got.length);
            assertArrayEquals(new byte[]{-1, -1, -1, -1, -1, -1}, Arrays.copyOf(got, 6));
            assertArrayEquals(new byte[]{2, 0, 0, 0, 0, 1}, Arrays.copyOfRange(got, 96, 102));
        }
    }

    @Test
    public void aMalformedMacMakesNoPacket() {
        // Five groups are too few, and G is not a hex digit.
        assertNull(WakeOnLan.magicPacket("02:00:00:00:00"));
        assertNull(WakeOnLan.magicPacket("0G:00:00:00:00:01"));
    }
}
