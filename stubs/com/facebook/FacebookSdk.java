/*
 * Stand-in for the unavailable Facebook SDK (signing in through Facebook needs the maker's
 * Facebook app id). It keeps only the member the app calls: sdkInitialize remembers the
 * application context and marks the SDK as initialized.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;
    private static boolean initialized = false;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        initialized = true;
    }
}
