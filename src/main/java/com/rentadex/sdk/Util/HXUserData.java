/*
 * One stored account as read back from preferences, plus statics for the current user, which hold
 * the plain password.
 */
package com.rentadex.sdk.Util;

import android.util.Base64;

// A saved account; the statics hold the current user.
public class HXUserData {
    public static String s_curUserName = null;
    public static String s_curPassword = null;
    public static String s_curAccountType = null;
    public static String s_curUserId = null;

    public long id;
    public String userName;
    public String password;     // Base64 of the plain password
    public String accountType;

    public String GetSrcPassword() {
        // Decodes with the default charset, which matches the getBytes() call in saveUserData.
        return new String(Base64.decode(password, Base64.NO_WRAP));
    }
}
