package com.velveza.autoscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.velveza.nasdata.R;

import javax.jmdns.JmDNS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.nas.NasAnnouncer;

@RunWith(RobolectricTestRunner.class)
public class AutoScanTest {

    @Test
    public void findsTheNasAnnouncedOnLoopbackAndHandsItsAddressAndPortsToTheTarget() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(AutoScan.PREFS, Context.MODE_PRIVATE).edit()
                .putString(AutoScan.KEY_BIND_ADDRESS, "127.0.0.1").commit();
        JmDNS nas = NasAnnouncer.announce("ScanNAS", 18000, 18001);
        Intent start = new Intent(app, AutoScan.class).putExtra("mScanType", NasAnnouncer.TYPE)
                .putExtra("mTargetClass", Activity.class);
        ActivityController<AutoScan> controller = Robolectric.buildActivity(AutoScan.class, start).setup();
        try {
            ListView list = controller.get().findViewById(R.id.lsv_scan_list);
            for (int i = 0; i < 200 && list.getCount() == 0; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, list.getCount());
            assertTrue(list.getAdapter().getItem(0).toString().startsWith("ScanNAS"));

            list.performItemClick(null, 0, 0);
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals("127.0.0.1", next.getStringExtra("ip"));
            assertEquals("18000", next.getStringExtra("port"));
            assertEquals("Yes", next.getStringExtra("httpenabled"));
            assertEquals("18000", next.getStringExtra("httpport"));
            assertEquals("Yes", next.getStringExtra("httpsenabled"));
            assertEquals("18001", next.getStringExtra("httpsport"));
            assertTrue(controller.get().isFinishing());
        } finally {
            controller.destroy();
            nas.close();
        }
    }
}
