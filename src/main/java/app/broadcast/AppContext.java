/*
 * Holds one static Context that other helpers read through getContext; it stays null until
 * setContext is called.
 */
package app.broadcast;

import android.annotation.SuppressLint;
import android.content.Context;

public class AppContext {

    @SuppressLint("StaticFieldLeak")
    public static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AppContext.context = context;
    }
}
