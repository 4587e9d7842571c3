/*
 * Adds and removes observers on the shared StatusLiveData; observeForever keeps an observer active
 * regardless of lifecycle until it is removed here.
 */
package cloud.fenratec.sync;

import androidx.lifecycle.Observer;

import c.b.a.a.c0.status.StatusLiveData;

public class KeyStoreListeners {
   public static void registerRevisionListener(Observer<Integer> observer) {
      StatusLiveData.getInstance().observeForever(observer);
   }

   public static void unregisterRevisionListener(Observer<Integer> observer) {
      StatusLiveData.getInstance().removeObserver(observer);
   }
}
