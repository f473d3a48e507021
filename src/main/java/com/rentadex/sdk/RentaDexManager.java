/*
 * Keeps the server address and the game's listener in statics for the whole process. login stores
 * both and starts the login screen, HXUtil builds its request URLs from getServerUrl, and
 * loginCallback passes the result on.
 */
package com.rentadex.sdk;

import android.app.Activity;
import android.content.Intent;

// The game's entry into the SDK: opens the login screen and hands its result to the game's listener.
public class RentaDexManager {
    public interface LoginListener {
        void onLoginResult(int code, String msg, LoginCallBackData data);
    }

    private static boolean s_sdkDebug = false;
    private static boolean s_debug = false;
    private static String s_serverUrl = null;
    private static LoginListener s_listener = null;

    // serverUrl: the account server's address, e.g. "http://host:port"
    public static void login(Activity activity, String serverUrl, LoginListener listener) {
        // Both are stored before the start so the screen can see them. A second login replaces
        // both, so only the latest listener hears results.
        s_serverUrl = serverUrl;
        s_listener = listener;
        activity.startActivity(new Intent(activity, RentaDexActivity.class));
    }

    public static void setDebug(boolean sdkDebug, boolean debug) {
        s_sdkDebug = sdkDebug;
        s_debug = debug;
    }

    public static boolean isSdkDebug() {
        return s_sdkDebug;
    }

    public static boolean isDebug() {
        return s_debug;
    }

    public static String getServerUrl() {
        return s_serverUrl;
    }

    public static void loginCallback(int code, String msg, LoginCallBackData data) {
        // A result that arrives before any login call is dropped.
        if (s_listener != null)
            s_listener.onLoginResult(code, msg, data);
    }
}
