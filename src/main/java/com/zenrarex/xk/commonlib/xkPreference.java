/*
 * Wraps one SharedPreferences file, either the context's default one or a named private one, in
 * typed Set and Get overloads. Each call locks the prefs object. Set commits synchronously and
 * returns whether the write reached storage, and Get returns the given default when the key is
 * absent. Overload choice follows the Java type of the value argument, so a key must be read back
 * with the same type it was written with.
 */
package com.zenrarex.xk.commonlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class xkPreference {
    /**
     * Public, so callers may read or edit the file directly, bypassing the lock the methods here
     * take.
     */
    public SharedPreferences prefs = null;

    public xkPreference(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Opens the file with this name in private mode, so only this app can access it.
     */
    public xkPreference(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Removes every key in this file, not only those written through this class.
     */
    public void DeletePreference() {
        // All methods lock this same prefs object, so calls on one instance never interleave their
        // edits.
        synchronized(prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            edit.commit();
        }
    }

    /**
     * Stored under the key xkDeviceID.
     */
    public boolean SetDeviceID(String val) {
        return Set("xkDeviceID", val);
    }

    public String GetDeviceID() {
        // Returns an empty string when no device ID has been stored yet.
        return Get("xkDeviceID", "");
    }

    public boolean Set(String key, final String val) {
        boolean result;
        synchronized (prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(key, val);
            // commit writes to storage before returning and gives false if the write failed.
            result = edit.commit();
        }
        return result;
    }

    public boolean Set(String key, final boolean val) {
        boolean result;
        synchronized (prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(key, val);
            result = edit.commit();
        }
        return result;
    }
    
    
    /**
     * An int literal picks this overload: Set("n", 5) stores an int, so Get("n", 5L) then throws
     * ClassCastException, while Get("n", 0) works.
     */
    public boolean Set(String key, final int val) {
        boolean result;
        synchronized (prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(key, val);
            result = edit.commit();
        }
        return result;
    }

    public boolean Set(String key, final long val) {
        boolean result;
        synchronized (prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(key, val);
            result = edit.commit();
        }
        return result;
    }

    public boolean Set(String key, final float val) {
        boolean result;
        synchronized (prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putFloat(key, val);
            result = edit.commit();
        }
        return result;
    }

    /**
     * Returns val when the key is absent; a key stored under another type, as after Set("k",
     * true), makes getString throw ClassCastException.
     */
    public String Get(String key, final String val) {
        String result;
        synchronized (prefs) {
            result  =prefs.getString(key, val);
        }
        return result;
    }

    public boolean Get(String key, final boolean val) {
        boolean result;
        synchronized (prefs) {
            result  =prefs.getBoolean(key, val);
        }
        return result;
    }

    public int Get(String key, final int val) {
        int result;
        synchronized (prefs) {
            result  =prefs.getInt(key, val);
        }
        return result;
    }

    public long Get(String key, final long val) {
        long result;
        synchronized (prefs) {
            result  = prefs.getLong(key, val);
        }
        return result;
    }

    public float Get(String key, final float val) {
        float result;
        synchronized (prefs) {
            result = prefs.getFloat(key, val);
        }
        return result;
    }


}
