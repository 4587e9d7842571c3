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

    public SharedPrefs(Context context, String str) {
        this.prefs = context.getSharedPreferences(str, 0);
    }

    /**
     * apply writes asynchronously. Nothing happens when no put has been made.
     */
    public void commit() {
        if (this.editor != null) {
            this.editor.apply();
        }
    }

    public boolean getBoolean(String str, boolean z) {
        return this.prefs.getBoolean(str, z);
    }

    /**
     * Keys are the decimal text of i, so 7 is stored under "7". The mask then cast round-trips
     * signed bytes: -1 is stored as -1, read back as 255 and cast to -1. A missing key reads as 0.
     */
    public byte getByte(int i) {
        return (byte) (this.prefs.getInt(String.valueOf(i), 0) & 255);
    }

    public String getString(String str) {
        return this.prefs.getString(str, null);
    }

    @SuppressLint("CommitPrefEdits")
    public void putBoolean(String str, boolean z) {
        if (this.editor == null) {
            this.editor = this.prefs.edit();
        }
        this.editor.putBoolean(str, z);
    }

    @SuppressLint("CommitPrefEdits")
    public void putByte(int i, byte b) {
        if (this.editor == null) {
            this.editor = this.prefs.edit();
        }
        this.editor.putInt(String.valueOf(i), b);
    }

    @SuppressLint("CommitPrefEdits")
    public void putString(String str, String str2) {
        if (this.editor == null) {
            this.editor = this.prefs.edit();
        }
        this.editor.putString(str, str2);
    }

}
