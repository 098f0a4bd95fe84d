/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): Google's cloud
 * service, unreachable here. It keeps only the members the app calls. The push token is one this
 * stand-in makes for the install: random, kept in the app's SharedPreferences so it stays the same
 * across launches, until deleteToken removes it and the next getToken makes a new one.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import co.telvoria.daftarche.App;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final String PREFERENCES_NAME = "firebase_messaging";
    private static final String TOKEN_KEY = "token";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private volatile boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }

    public synchronized Task<String> getToken() {
        SharedPreferences preferences = preferences();
        String token = preferences.getString(TOKEN_KEY, null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            preferences.edit().putString(TOKEN_KEY, token).commit();
        }
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> deleteToken() {
        preferences().edit().remove(TOKEN_KEY).commit();
        return Tasks.forResult(null);
    }

    private static SharedPreferences preferences() {
        return App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
