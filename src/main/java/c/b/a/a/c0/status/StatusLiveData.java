/*
 * Lazily created process-wide LiveData holding an integer status. publishStatus creates the
 * instance if needed and posts the value, which observers receive on the main thread.
 */
package c.b.a.a.c0.status;

import androidx.lifecycle.LiveData;

/**
 * 全局状态值的 LiveData 单例
 */
public class StatusLiveData extends LiveData<Integer> {

    public static StatusLiveData instance;

    public static StatusLiveData getInstance() {
        if (instance == null) {
            instance = new StatusLiveData();
        }
        return instance;
    }

    public static void publishStatus(Integer status) {
        if (instance == null) {
            instance = new StatusLiveData();
        }
        instance.postValue(status);
    }
}
