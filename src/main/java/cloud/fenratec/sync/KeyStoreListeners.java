package cloud.fenratec.sync;

import b.i.m;

import c.b.a.a.c0.status.StatusLiveData;

/**
 * Thin static wrapper around the StatusLiveData singleton.
 */
public class KeyStoreListeners {
   public static void registerRevisionListener(m<Integer> observer) {
      StatusLiveData.getInstance().g(observer);
   }

   public static void unregisterRevisionListener(m<Integer> observer) {
      StatusLiveData.getInstance().k(observer);
   }
}
