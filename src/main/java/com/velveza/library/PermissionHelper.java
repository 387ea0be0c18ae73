/*
 * Subclasses call checkPermission or checkBatteryOptimizations and learn the outcome through a
 * one-shot listener. Each check stores its listener in a field and starts the system dialog or
 * screen. The matching result callback, told apart by request code, takes the listener, clears the
 * field and calls it. When nothing needs asking, the listener is called at once. Only one pending
 * listener of each kind is held, so a second request before the first answer replaces the earlier
 * listener.
 */
package com.velveza.library;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Base activity that asks for runtime permissions and for the battery optimisation exemption, and
 * tells a listener how it went.
 */
public class PermissionHelper extends AppCompatActivity {
    private static final int REQUEST_PERMISSIONS = 0x5E01;
    private static final int REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 0x5E02;

    public interface OnCheckPermissionDonListener {
        void done(boolean allow);
    }

    public interface OnCheckBatteryOptimizationsDoneListener {
        void onCheckDone();
    }

    private OnCheckPermissionDonListener mPermissionListener;
    private OnCheckBatteryOptimizationsDoneListener mBatteryListener;

    /** Asks only for the permissions not yet granted; done(true) once all of them are granted. */
    public void checkPermission(String[] permissions, OnCheckPermissionDonListener listener) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            // Only permissions not yet granted are collected, so the dialog never asks again for
            // ones the user already allowed.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // In this case the listener runs synchronously inside this call, not from
            // onRequestPermissionsResult.
            listener.done(true);
            return;
        }
        mPermissionListener = listener;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes, or with no listener waiting, are left to the superclass
        // alone.
        if (requestCode != REQUEST_PERMISSIONS || mPermissionListener == null) {
            return;
        }
        // An empty grantResults counts as refused; otherwise every entry must be granted. Example:
        // results {GRANTED, DENIED} give false.
        boolean allow = grantResults.length > 0;
        for (int result : grantResults) {
            allow &= result == PackageManager.PERMISSION_GRANTED;
        }
        // The field is cleared before done() runs, so a check started from inside the listener can
        // store its own listener without it being wiped.
        OnCheckPermissionDonListener listener = mPermissionListener;
        mPermissionListener = null;
        listener.done(allow);
    }

    public boolean checkIsIgnoringBO() {
        // Before Android 6.0 there is no battery optimisation to be exempt from, so the app counts
        // as exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing PowerManager counts as not exempt.
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * With request set and no exemption yet, first shows the system's exemption request; the
     * listener runs when the user comes back, or at once when there is nothing to ask.
     */
    public void checkBatteryOptimizations(boolean request, OnCheckBatteryOptimizationsDoneListener listener) {
        if (!request || checkIsIgnoringBO()) {
            listener.onCheckDone();
            return;
        }
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName()));
        try {
            // The listener is stored before the screen starts so onActivityResult can find it. If
            // no activity handles the intent, the listener is cleared and called at once, so the
            // caller is not left waiting.
            mBatteryListener = listener;
            startActivityForResult(intent, REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        } catch (ActivityNotFoundException e) {
            mBatteryListener = null;
            listener.onCheckDone();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not looked at; whether the exemption was granted can be read
        // afterwards with checkIsIgnoringBO().
        if (requestCode == REQUEST_IGNORE_BATTERY_OPTIMIZATIONS && mBatteryListener != null) {
            OnCheckBatteryOptimizationsDoneListener listener = mBatteryListener;
            mBatteryListener = null;
            listener.onCheckDone();
        }
    }
}
