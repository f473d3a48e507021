/*
 * Builds the account server's request URLs from RentaDexManager.getServerUrl. It keeps the saved
 * accounts as one JSON array string in private SharedPreferences. saveUserData rewrites the whole
 * array with the new entry first, so getUserDataList reads it newest first, and getUserData
 * searches that list. Passwords are stored Base64-encoded, and HXUserData.GetSrcPassword undoes
 * the encoding.
 */
package com.rentadex.sdk.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import com.rentadex.sdk.R;
import com.rentadex.sdk.RentaDexManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class HXUtil {
    // The server's platformType values.
    public static final String s_account_type_rentadex = "0";
    public static final String s_account_type_facebook = "1";
    public static final String s_account_type_tourist = "2";

    private static final String PREFS = "rentadex_sdk";
    private static final String KEY_USERS = "users";
    /**
     * One shared instance; it holds no state of its own, since everything lives in the
     * preferences.
     */
    private static final HXUtil s_instance = new HXUtil();

    public static HXUtil getInstance() {
        return s_instance;
    }

    /**
     * Shows the empty-field toast and returns false if either field is empty; both arguments must
     * be non-null.
     */
    public static boolean checkNameAndPassword(Context context, String name, String password) {
        if (name.isEmpty() || password.isEmpty()) {
            Toast.makeText(context, R.string.rentadex_loginview_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public static String getLoginUrl(Context context, String name, String password, String accountType) {
        return Uri.parse(RentaDexManager.getServerUrl() + "/login").buildUpon()
                .appendQueryParameter("account", name)
                .appendQueryParameter("password", password)
                .appendQueryParameter("platformType", accountType)
                .build().toString();
    }

    public static String getFastRegisterUrl(Context context) {
        return RentaDexManager.getServerUrl() + "/fastRegister";
    }

    // The saved accounts, newest first.
    public List<HXUserData> getUserDataList(Context context) {
        // A missing key gives "[]" and so an empty list. Malformed JSON is logged, and the entries
        // read so far are returned.
        List<HXUserData> list = new ArrayList<HXUserData>();
        try {
            JSONArray users = new JSONArray(prefs(context).getString(KEY_USERS, "[]"));
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                HXUserData data = new HXUserData();
                data.id = user.getLong("id");
                data.userName = user.getString("userName");
                data.password = user.getString("password");
                data.accountType = user.getString("accountType");
                list.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public HXUserData getUserData(Context context, String name) {
        // The match is exact and case-sensitive. Preferences are read again on each call, and the
        // result is null if no entry matches.
        for (HXUserData data : getUserDataList(context)) {
            if (data.userName.equals(name))
                return data;
        }
        return null;
    }

    public void saveUserData(Context context, String name, String password, String accountType) {
        saveUserData(context, name, password, accountType, false);
    }

    // Saves the account first, in place of one of the same name; with setCurrent it is also the current user.
    public void saveUserData(Context context, String name, String password, String accountType, boolean setCurrent) {
        try {
            // The id is the save time in milliseconds, so a re-saved account gets a new id and
            // moves to the front. For example, saving first into [second, first] gives [first,
            // second].
            JSONArray users = new JSONArray().put(toJson(System.currentTimeMillis(), name,
                    Base64.encodeToString(password.getBytes(), Base64.NO_WRAP), accountType));
            for (HXUserData data : getUserDataList(context)) {
                if (!data.userName.equals(name))
                    users.put(toJson(data.id, data.userName, data.password, data.accountType));
            }
            // apply writes to disk later, but the in-memory preferences change at once, so a read
            // right after sees the new list.
            prefs(context).edit().putString(KEY_USERS, users.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The statics get the plain password, and they are set even if the JSON step failed.
        if (setCurrent) {
            HXUserData.s_curUserName = name;
            HXUserData.s_curPassword = password;
            HXUserData.s_curAccountType = accountType;
        }
    }

    private static JSONObject toJson(long id, String name, String encodedPassword, String accountType) throws JSONException {
        // These keys must match the ones getUserDataList reads.
        return new JSONObject().put("id", id).put("userName", name).put("password", encodedPassword).put("accountType", accountType);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
