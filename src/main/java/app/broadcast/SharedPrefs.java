package app.broadcast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one private preferences file with a single lazily created editor. Puts accumulate in it
 * and are written only when commit is called.
 */
public class SharedPrefs {
    public final SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public SharedPrefs(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, 0);
    }

    /**
     * apply writes asynchronously. Nothing happens when no put has been made.
     */
    public void commit() {
        if (this.editor != null) {
            this.editor.apply();
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return this.prefs.getBoolean(key, defaultValue);
    }

    /**
     * Keys are the decimal text of key, so 7 is stored under "7". The mask then cast round-trips
     * signed bytes: -1 is stored as -1, read back as 255 and cast to -1. A missing key reads as 0.
     */
    public byte getByte(int key) {
        return (byte) (this.prefs.getInt(String.valueOf(key), 0) & 255);
    }

    public String getString(String key) {
        return this.prefs.getString(key, null);
    }

    @SuppressLint("CommitPrefEdits")
    public void putBoolean(String key, boolean value) {
        if (this.editor == null) {
            this.editor = this.prefs.edit();
        }
        this.editor.putBoolean(key, value);
    }

    @SuppressLint("CommitPrefEdits")
    public void putByte(int key, byte value) {
        if (this.editor == null) {
            this.editor = this.prefs.edit();
        }
        this.editor.putInt(String.valueOf(key), value);
    }

    @SuppressLint("CommitPrefEdits")
    public void putString(String key, String value) {
        if (this.editor == null) {
            this.editor = this.prefs.edit();
        }
        this.editor.putString(key, value);
    }

}
