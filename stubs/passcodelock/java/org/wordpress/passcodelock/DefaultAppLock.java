// Replacement for the passcode lock library this app was written against (no served version has the
// members it calls). Written for this project from its callers; not the library's own code.
package org.wordpress.passcodelock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The lock: while a passcode is set, an activity that comes to the front more than the time-out
 * after the app left the front (or at the app's start) is covered by PasscodeUnlockActivity.
 * Disabled activities are named by simple or full class name.
 */
public class DefaultAppLock implements Application.ActivityLifecycleCallbacks {
    private static final String PREFS = "passcode_lock";
    private static final String KEY_PASSWORD = "password_hash";

    private final SharedPreferences mPrefs;
    private String[] mDisabledActivities = new String[0];
    private int mTimeoutSeconds = 2;
    private long mLostFocusAt;

    DefaultAppLock(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setDisabledActivities(String[] activities) {
        mDisabledActivities = activities;
    }

    public void setDefaultTimeout(int seconds) {
        mTimeoutSeconds = seconds;
    }

    public boolean isPasswordLocked() {
        return mPrefs.contains(KEY_PASSWORD);
    }

    /** A null passcode turns the lock off. */
    public void setPassword(String passcode) {
        if (passcode == null) {
            mPrefs.edit().remove(KEY_PASSWORD).apply();
        } else {
            mPrefs.edit().putString(KEY_PASSWORD, hash(passcode)).apply();
            unlocked();
        }
    }

    public boolean verifyPassword(String passcode) {
        return hash(passcode).equals(mPrefs.getString(KEY_PASSWORD, null));
    }

    void unlocked() {
        mLostFocusAt = System.currentTimeMillis();
    }

    private boolean isExempt(Activity activity) {
        if (activity instanceof PasscodeUnlockActivity) return true;
        for (String name : mDisabledActivities) {
            if (name.equals(activity.getClass().getName()) || name.equals(activity.getClass().getSimpleName())) return true;
        }
        return false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isExempt(activity) || !isPasswordLocked()) return;
        if (mLostFocusAt == 0 || System.currentTimeMillis() - mLostFocusAt > mTimeoutSeconds * 1000L) {
            PasscodeUnlockActivity.verified = false;
            activity.startActivity(new Intent(activity, PasscodeUnlockActivity.class));
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!isExempt(activity) && mLostFocusAt != 0) mLostFocusAt = System.currentTimeMillis();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private static String hash(String passcode) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(passcode.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
