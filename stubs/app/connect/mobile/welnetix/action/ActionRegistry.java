// Stands in for the Welnetix agent's action registry (app.connect.mobile.welnetix.action.ActionRegistry).
package app.connect.mobile.welnetix.action;

import android.content.Context;
import android.os.Bundle;

import app.callback.RegistrationTask;
import app.callback.ResultCallback;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps action name → task. The host part plays the agent: it runs a registered action by name
 * and receives the task's result through its callback.
 */
public class ActionRegistry {
    private static volatile ActionRegistry instance;
    private static volatile Context context;

    private final ConcurrentHashMap<String, RegistrationTask> tasks = new ConcurrentHashMap<>();

    private ActionRegistry() {
    }

    public static void init(Context ctx) {
        synchronized (ActionRegistry.class) {
            context = ctx;
            if (instance == null) {
                instance = new ActionRegistry();
            }
        }
    }

    /**
     * null until init has run.
     */
    public static ActionRegistry getInstance() {
        return instance;
    }

    public void register(String action, RegistrationTask task) {
        tasks.put(action, task);
    }

    public void unregisterAll() {
        tasks.clear();
    }

    // Host side.

    public Set<String> getActions() {
        return new TreeSet<>(tasks.keySet());
    }

    /**
     * Runs the task registered for action with the context given to init. Returns false, without
     * calling back, when nothing is registered under that name.
     */
    public boolean run(String action, Bundle extras, ResultCallback callback) {
        return run(context, action, extras, callback);
    }

    public boolean run(Context ctx, String action, Bundle extras, ResultCallback callback) {
        RegistrationTask task = tasks.get(action);
        if (task == null) {
            return false;
        }
        task.execute(ctx, action, extras, callback);
        return true;
    }
}
