/*
 * Wraps Android SharedPreferences so settings can be read and written either by string key or by a
 * string resource id, which is first resolved to its text through the context. Each nested
 * subclass only chooses which preferences file the shared field points at; all get and put logic
 * lives in the base class. Every write opens an editor and commits it at once, so the value is
 * stored when the call returns; only putString reports whether that commit succeeded. Dates are
 * kept as their millisecond time in a long entry.
 */
package com.garroro.aimsmobile.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.garroro.aimsmobile.R;

import java.util.Date;

public abstract class SharedPreferencesAccessor {
    /**
     * Assigned by each subclass constructor after the base constructor runs; the base class never
     * sets it, so every accessor method depends on a subclass having done so.
     */
    SharedPreferences preferences;
    Context context;

    public SharedPreferencesAccessor(Context context) {
        this.context = context;
    }

    public static class SettingPreferencesAccessor extends SharedPreferencesAccessor {
        public SettingPreferencesAccessor(Context context) {
            super(context);
            preferences = context.getSharedPreferences(context.getString(R.string.setting_filename), Context.MODE_PRIVATE);
        }
    }

    public static class LoginPreferencesAccessor extends SharedPreferencesAccessor {
        public LoginPreferencesAccessor(Context context) {
            super(context);
            preferences = context.getSharedPreferences(context.getString(R.string.login_filename), Context.MODE_PRIVATE);
        }
    }

    /**
     * Unlike the other subclasses, this file name is a fixed literal rather than a string
     * resource.
     */
    public static class CameraPreferencesAccessor extends SharedPreferencesAccessor {
        public CameraPreferencesAccessor(Context context) {
            super(context);
            preferences = context.getSharedPreferences("camera_preferences", Context.MODE_PRIVATE);
        }
    }

    public static class IssueTowPreferencesAccessor extends SharedPreferencesAccessor {
        public IssueTowPreferencesAccessor(Context context) {
            super(context);
            preferences = context.getSharedPreferences(context.getString(R.string.issue_tow_preferences_filename), Context.MODE_PRIVATE);
        }
    }

    /**
     * Opens the same file as SettingPreferencesAccessor, so a key written through either accessor
     * is visible through the other.
     */
    public static class IssueTicketPreferencesAccessor extends SharedPreferencesAccessor {
        public IssueTicketPreferencesAccessor(Context context) {
            super(context);
            preferences = context.getSharedPreferences(context.getString(R.string.setting_filename), Context.MODE_PRIVATE);
        }
    }

    public static class RealtimePreferencesAccessor extends SharedPreferencesAccessor {
        public RealtimePreferencesAccessor(Context context) {
            super(context);
            preferences = context.getSharedPreferences(context.getString(R.string.realtime_preferences_filename), Context.MODE_PRIVATE);
        }
    }

    public void putBoolean(int id, boolean b) {
        putBoolean(context.getString(id), b);
    }

    public void putBoolean(String id, boolean b) {
        // commit writes synchronously and returns whether it succeeded; that result is dropped
        // here.
        preferences.edit().putBoolean(id, b).commit();
    }

    public boolean getBoolean(int id, boolean defaultValue) {
        return getBoolean(context.getString(id), defaultValue);
    }

    public boolean getBoolean(String id, boolean defaultValue) {
        return preferences.getBoolean(id, defaultValue);
    }

    /**
     * Returns the commit result, which is false when the write did not reach storage.
     */
    public boolean putString(int id, String value) {
        return putString(context.getString(id), value);
    }

    public boolean putString(String id, String value) {
        return preferences.edit().putString(id, value).commit();
    }

    public String getString(int id, String defaultValue) {
        return getString(context.getString(id), defaultValue);
    }

    public String getString(String id, String defaultValue) {
        return preferences.getString(id, defaultValue);
    }

    public void putInt(int id, int value) {
        putInt(context.getString(id), value);
    }

    public void putInt(String id, int value) {
        preferences.edit().putInt(id, value).commit();
    }

    /**
     * The resource id is resolved to its key text, so the int and string overloads reach the same
     * entry.
     */
    public int getInt(int id, int defaultValue) {
        return preferences.getInt(context.getString(id), defaultValue);
    }

    public void putLong(int id, long value) {
        preferences.edit().putLong(context.getString(id), value).commit();
    }

    public long getLong(int id, long defaultValue) {
        return preferences.getLong(context.getString(id), defaultValue);
    }

    /**
     * Stores value.getTime(), so a null value throws before anything is written.
     */
    public void putDate(int id, Date value) {
        putLong(id, value.getTime());
    }

    public Date getDate(int id, Date defaultValue) {
        // -1 marks an absent entry: a missing key, or a stored date of exactly -1 ms, yields
        // defaultValue, while any other stored long becomes a Date.
        long v = getLong(id, -1L);
        return v != -1L ? new Date(v) : defaultValue;
    }

    public void removeSetting(int id) {
        removeSetting(context.getString(id));
    }

    public void removeSetting(String id) {
        preferences.edit().remove(id).commit();
    }

    public boolean settingExist(int id) {
        return settingExist(context.getString(id));
    }

    /**
     * True whenever the key is present, whatever type its stored value has.
     */
    public boolean settingExist(String id) {
        return preferences.contains(id);
    }
}
