/*
 * Process-wide singleton over one private preferences file. It stores a boolean service flag and
 * caller-keyed string entries, and it reports whether an entry's two pipe-separated halves match.
 * The constructor is private, so callers must go through getInstance. The Context passed on the
 * first call picks the backing file, and every later call returns that same instance whatever
 * Context it passes.
 */
package com.teltetix.teltetix.prefrences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SharedPrefs {
    private static SharedPrefs instance = null;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Context context;
    private final static String InstagramPrefsName = "InstaDownloadsQueu";

    public static SharedPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPrefs(context);
        }
        return instance;
    }
    /**
     * Stored under "ServiceState"; getServiceSavedState reads false until this has been called
     * once.
     */
    public void SaveServiceStatus(boolean serviceStarted){
        editor = preferences.edit();
        editor.putBoolean("ServiceState",serviceStarted);
        editor.apply();
    }
    public boolean getServiceSavedState(){
      return preferences.getBoolean("ServiceState",false);
    }
    private SharedPrefs(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences(InstagramPrefsName, Context.MODE_PRIVATE);
    }

    public void saveInstaQeueState(String key, String saveQ) {
        editor = preferences.edit();
        editor.putString(key, saveQ);
        editor.apply();
    }

    /**
     * The value is split at its first pipe and the two sides are compared, so "4|4" gives true and
     * "2|5" gives false; a missing key or a value with no pipe gives false.
     */
    public boolean isDownloaded(String key) {
        String ActualValue = preferences.getString(key, null);
        if (ActualValue == null || !ActualValue.contains("|"))
            return false;
        String compareText = ActualValue.substring(0,ActualValue.indexOf("|"));
        Log.i("PREFS",ActualValue.substring(ActualValue.indexOf("|")) + "  "+compareText);
        return ActualValue.substring(ActualValue.indexOf("|") + 1).equals(compareText);
    }
}
