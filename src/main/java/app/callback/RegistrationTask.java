/*
 * Abstract action runner that reports its string outcome through a ResultCallback.
 */
package app.callback;

import android.content.Context;
import android.os.Bundle;

public abstract class RegistrationTask {
    public abstract void execute(Context context, String action, Bundle bundle, ResultCallback callback);
}
