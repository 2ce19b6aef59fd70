/*
 * Stand-in for the unavailable Facebook SDK (signing in through Facebook needs the maker's
 * Facebook app id). It keeps only the member the app calls, sdkInitialize, which does nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
    }
}
