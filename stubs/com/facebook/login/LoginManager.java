/*
 * Stand-in for the unavailable Facebook SDK's LoginManager (signing in through Facebook needs the
 * maker's Facebook app id). It keeps only the members the app calls: getInstance and logOut. No
 * Facebook session can exist here, so logOut only writes to the Android log under the tag
 * "LoginManager"; the app clears its own sign-in state in its preferences.
 */
package com.facebook.login;

import android.util.Log;

public class LoginManager {

    private static LoginManager instance;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        Log.i("LoginManager", "logged out of Facebook");
    }
}
