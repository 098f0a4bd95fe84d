package app.core.main.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.buildinfo.BuildInfo;

import co.telvoria.daftarche.App;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default uncaught-exception handler. It stores the crash in the app preferences, under the keys
 * MainActivity sends to the server on the next launch, then hands the exception on to the handler
 * that was the default before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Context context) {
        this.context = context.getApplicationContext();
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            SharedPreferences preferences = context.getSharedPreferences(App.preferencesName, Context.MODE_PRIVATE);
            // commit, not apply: the process is about to die.
            preferences.edit()
                    .putString(App.lockKey, BuildInfo.VERSION_NAME + " (" + BuildInfo.VERSION_CODE + ") " + thread.getName() + ": " + throwable)
                    .putString("log", trace.toString())
                    .commit();
        } catch (Throwable t) {
            Log.e("CrashHandler", "could not store the crash", t);
        }

        if (previousHandler != null)
            previousHandler.uncaughtException(thread, throwable);
    }
}
