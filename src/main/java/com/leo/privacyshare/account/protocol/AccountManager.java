package com.leo.privacyshare.account.protocol;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.leo.privacyshare.App;

/**
 * Keeps the signed-in account (with its session) in the app's preferences.
 */
public class AccountManager {
    private static final String KEY_ACCOUNT = "account";
    private static AccountManager instance;
    private final SharedPreferences prefs;
    private AccountBean account;

    private AccountManager() {
        prefs = App.getInstance().getSharedPreferences("account", Context.MODE_PRIVATE);
        account = new Gson().fromJson(prefs.getString(KEY_ACCOUNT, null), AccountBean.class);
    }

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * Stores the account that signing in or up returned, session included.
     */
    public void setAccount(AccountBean account) {
        this.account = account;
        prefs.edit().putString(KEY_ACCOUNT, new Gson().toJson(account)).apply();
    }

    public boolean isLoggedIn() {
        return account != null;
    }

    /** The signed-in account; an empty one when signed out, so callers can read it either way. */
    public AccountBean getAccountInfo() {
        return account == null ? new AccountBean() : account;
    }

    public String getUserId() {
        return account == null ? null : account.getUserId();
    }

    public String getNickName() {
        return account == null ? null : account.getNickName();
    }

    public String getAvatar() {
        return account == null ? null : account.getAvatar();
    }

    public void clearSession() {
        account = null;
        prefs.edit().remove(KEY_ACCOUNT).apply();
    }
}
