/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): Google's cloud
 * service, unreachable here and not served. It keeps only the member the app calls. The app
 * instance id is one this stand-in makes for the install, kept in the app's SharedPreferences.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAnalytics {
    private static final String PREFERENCES_NAME = "firebase_analytics";
    private static final String INSTANCE_ID_KEY = "app_instance_id";

    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics(context.getApplicationContext());
    }

    public Task<String> getAppInstanceId() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String id = preferences.getString(INSTANCE_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(INSTANCE_ID_KEY, id).commit();
        }
        return Tasks.forResult(id);
    }
}
