// Replacement for the passcode lock library this app was written against (no served version has the
// members it calls). Written for this project from its callers; not the library's own code.
package org.wordpress.passcodelock;

import android.app.Application;

/** Holds the app's one lock. */
public class AppLockManager {
    private static AppLockManager sInstance;
    private DefaultAppLock mCurrentAppLock;

    public static synchronized AppLockManager getInstance() {
        if (sInstance == null) sInstance = new AppLockManager();
        return sInstance;
    }

    /** Starts watching the app's activities, so that a set passcode is asked for at start and on return. */
    public void enableDefaultAppLockIfAvailable(Application app) {
        if (mCurrentAppLock != null) app.unregisterActivityLifecycleCallbacks(mCurrentAppLock);
        mCurrentAppLock = new DefaultAppLock(app);
        app.registerActivityLifecycleCallbacks(mCurrentAppLock);
    }

    public DefaultAppLock getCurrentAppLock() {
        return mCurrentAppLock;
    }
}
