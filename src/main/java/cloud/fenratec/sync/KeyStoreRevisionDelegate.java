package cloud.fenratec.sync;

import android.os.SystemClock;

import androidx.lifecycle.Observer;

import app.log.DsLogger;
import c.b.a.a.c0.status.StatusLiveData;

/**
 * Reloads devices on revision notifications and throttles the reloads.
 */
public class KeyStoreRevisionDelegate extends CloudInfoDelegate {
   public long lastNotifyTime;
   public Observer<Integer> revisionObserver;

   public KeyStoreRevisionDelegate() {
      this.revisionObserver = (revision) -> {
         this.onKeyStoreRevision(revision);
      };
      // Registered at construction and again by setListener. detach and disconnect unregister
      // this same observer instance.
      KeyStoreListeners.registerRevisionListener(this.revisionObserver);
   }

   @Override
   public void setListener(Listener listener) {
      super.setListener(listener);
      // observeForever ignores an observer that is already added.
      KeyStoreListeners.registerRevisionListener(this.revisionObserver);
   }

   @Override
   public void detach() {
      super.detach();
      KeyStoreListeners.unregisterRevisionListener(this.revisionObserver);
   }

   @Override
   public void disconnect() {
      super.disconnect();
      KeyStoreListeners.unregisterRevisionListener(this.revisionObserver);
   }

   public void onKeyStoreRevision(int revision) {
      StringBuilder message = new StringBuilder();
      message.append("old : ");
      message.append(this.keyStoreRevision);
      message.append(", new : ");
      message.append(revision);
      DsLogger.info("CloudInfoDelegate", "onSyncKeyStoreRevision", message.toString());
      // -1 always passes; other values must exceed the last synced revision. Only syncDevices
      // updates keyStoreRevision, so repeats arriving before a sync finishes still pass.
      if (revision != -1 && revision <= this.keyStoreRevision) {
         return;
      } else {
         // reload at most once every 3 seconds
         long now = SystemClock.elapsedRealtime();
         // Example: after a reload at 10000 ms, a notice at 12500 is dropped and not retried,
         // while one at 13001 proceeds.
         if (now > this.lastNotifyTime + 3000L) {
            this.lastNotifyTime = now;
            this.onKeyStoreChanged();
         }

      }
   }

   @Override
   public void onRevisionChanged() {
      // Publishes the local revision for the watch. -1 is kept back, since this delegate's own
      // observer lets -1 through and would reload again.
      if (this.keyStoreRevision != -1) {
         StatusLiveData.publishStatus(this.keyStoreRevision);
      }
   }
}
