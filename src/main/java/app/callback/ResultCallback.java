/*
 * Single-method callback that receives a task's string result.
 */
package app.callback;

public interface ResultCallback {
    void onResult(String result);
}
