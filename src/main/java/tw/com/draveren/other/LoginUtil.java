/*
 * Writes the four account fields as separate string keys in one private preferences file, rebuilds
 * the account from them, and wipes them on logout. Reading and writing are static and share only
 * the file name.
 */
package tw.com.draveren.other;

import android.content.Context;
import android.content.SharedPreferences;

import tw.com.draveren.model.UserAccountInfo;

/**
 * Keeps the logged-in account in SharedPreferences.
 */
public class LoginUtil {

    private static final String PREF_NAME = "login";

    public static void storeLoginInfo(Context context, UserAccountInfo info) {
        // apply() writes to disk in the background, but the in-memory values change at once, so a
        // getLoginInfo right after sees them.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("twid", info.getTwid())
                .putString("birthday", info.getBirthday())
                .putString("password", info.getPasswordMd5Hash())
                .putString("email", info.getEmail())
                .apply();
    }

    /**
     * Returns the stored account, or null when nobody is logged in.
     */
    public static UserAccountInfo getLoginInfo(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Only the twid key decides whether a login exists; any other missing key comes back as an
        // empty string.
        if (!pref.contains("twid")) {
            return null;
        }
        return new UserAccountInfo(pref.getString("twid", ""), pref.getString("birthday", ""),
                pref.getString("password", ""), pref.getString("email", ""));
    }

    public static void clearLoginInfo(Context context) {
        // clear() drops every key in the file, so getLoginInfo returns null afterwards.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
