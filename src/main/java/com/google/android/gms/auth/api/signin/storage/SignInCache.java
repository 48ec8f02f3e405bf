/*
 * Lazily creates one shared reader over a private SharedPreferences file that holds sign-in data.
 * getDefaultAccount first reads the default account id. It then reads the JSON stored under a key
 * built from that id and parses it into a GoogleSignInAccount. A static lock guards creation of
 * the single instance, and a per-instance lock guards each preference read.
 */
package com.google.android.gms.auth.api.signin.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public final class SignInCache {
    private static SignInCache instance;
    private static final Lock lock = new ReentrantLock();
    private final Lock prefsLock = new ReentrantLock();
    private final SharedPreferences prefs;

    private SignInCache(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static SignInCache getInstance(Context context) {
        Preconditions.checkNotNull(context);
        lock.lock();
        try {
            if (instance == null) {
                // The application context is stored so the singleton does not keep a shorter-lived
                // context such as an Activity alive.
                instance = new SignInCache(context.getApplicationContext());
            }
            SignInCache signInCache = instance;
            return signInCache;
        } finally {
            lock.unlock();
        }
    }

    private static String makeKey(String str, String str2) {
        // For example, "googleSignInAccount" (19 characters) with "abc" (3 characters) gives a
        // capacity of 23 and the key "googleSignInAccount:abc". String.valueOf keeps the length
        // count from failing on null.
        int length = 1 + String.valueOf(str).length() + String.valueOf(str2).length();
        return new StringBuilder(length).append(str).append(":").append(str2).toString();
    }

    private final GoogleSignInAccount loadAccount(String str) {
        // A null or empty id means there is no default account, so no lookup is done.
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        String string = getString(makeKey("googleSignInAccount", str));
        if (string != null) {
            // Stored JSON that fails to parse is treated like a missing entry and yields null.
            try {
                return GoogleSignInAccount.fromJson(string);
            } catch (JSONException e) {
            }
        }

        return null;
    }

    public final GoogleSignInAccount getDefaultAccount() {
        return loadAccount(getString("defaultGoogleSignInAccount"));
    }

    protected final String getString(String str) {
        this.prefsLock.lock();
        try {
            // A null default means a missing key returns null instead of an empty string.
            String string = this.prefs.getString(str, null);
            return string;
        } finally {
            this.prefsLock.unlock();
        }
    }
}
