/*
 * Declares a one-way binder callback that carries sync status, progress and completion as
 * PersistableBundles between processes. Stub.asInterface returns the local object when the binder
 * lives in this process, and otherwise wraps it in Proxy. Proxy writes the interface token, a
 * presence flag and the bundle into a Parcel and sends it with FLAG_ONEWAY, so callers never wait
 * for a reply. When a transaction is not handled, Proxy hands the call to a static default
 * implementation if one is set.
 */
package devicesync.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;

public interface DeviceSyncCallback extends IInterface {
   void onSyncCompleted(PersistableBundle bundle) throws RemoteException;

   void onSyncProgress(PersistableBundle bundle) throws RemoteException;

   void onSyncStatus(PersistableBundle bundle) throws RemoteException;

   public abstract static class Stub extends Binder implements DeviceSyncCallback {
      /**
       * Returns null for a null binder. The local lookup avoids a Proxy and any parcelling when
       * caller and object share a process.
       */
      public static DeviceSyncCallback asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("com.samsung.android.mcfds.lib.IDeviceSyncCallback");
            return localInterface != null && localInterface instanceof DeviceSyncCallback ? (DeviceSyncCallback)localInterface : new DeviceSyncCallback.Stub.Proxy(binder);
         }
      }

      public static DeviceSyncCallback getDefaultImpl() {
         return DeviceSyncCallback.Stub.Proxy.sDefaultImpl;
      }

      public static class Proxy implements DeviceSyncCallback {
         /**
          * Shared by all proxies; while it is null, a call that transact does not handle is
          * dropped.
          */
         public static DeviceSyncCallback sDefaultImpl;
         public IBinder mRemote;

         public Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.mRemote;
         }

         @Override
         public void onSyncCompleted(PersistableBundle bundle) throws RemoteException {
            Parcel parcel = Parcel.obtain();

            try {
               // The token comes first so the receiving side can check that the parcel belongs to
               // this interface.
               parcel.writeInterfaceToken("com.samsung.android.mcfds.lib.IDeviceSyncCallback");
               if (bundle != null) {
                  // The 1 or 0 flag tells the receiver whether a bundle follows, which is how a
                  // null bundle is carried.
                  parcel.writeInt(1);
                  bundle.writeToParcel(parcel, 0);
               } else {
                  parcel.writeInt(0);
               }

               // fall back to the default implementation when the remote side did not handle the call
               if (!this.mRemote.transact(3, parcel, null, IBinder.FLAG_ONEWAY) && DeviceSyncCallback.Stub.getDefaultImpl() != null) {
                  DeviceSyncCallback.Stub.getDefaultImpl().onSyncCompleted(bundle);
               }
            } finally {
               // Recycled in finally so the pooled parcel is returned even when transact throws.
               parcel.recycle();
            }

         }

         @Override
         public void onSyncProgress(PersistableBundle bundle) throws RemoteException {
            Parcel parcel = Parcel.obtain();

            try {
               parcel.writeInterfaceToken("com.samsung.android.mcfds.lib.IDeviceSyncCallback");
               if (bundle != null) {
                  parcel.writeInt(1);
                  bundle.writeToParcel(parcel, 0);
               } else {
                  parcel.writeInt(0);
               }

               // Transaction codes are 1 for status, 2 for progress and 3 for completion, and the
               // receiving side must dispatch on the same numbers.
               if (!this.mRemote.transact(2, parcel, null, IBinder.FLAG_ONEWAY) && DeviceSyncCallback.Stub.getDefaultImpl() != null) {
                  DeviceSyncCallback.Stub.getDefaultImpl().onSyncProgress(bundle);
               }
            } finally {
               parcel.recycle();
            }

         }

         @Override
         public void onSyncStatus(PersistableBundle bundle) throws RemoteException {
            Parcel parcel = Parcel.obtain();

            try {
               parcel.writeInterfaceToken("com.samsung.android.mcfds.lib.IDeviceSyncCallback");
               if (bundle != null) {
                  parcel.writeInt(1);
                  bundle.writeToParcel(parcel, 0);
               } else {
                  parcel.writeInt(0);
               }

               if (!this.mRemote.transact(1, parcel, null, IBinder.FLAG_ONEWAY) && DeviceSyncCallback.Stub.getDefaultImpl() != null) {
                  DeviceSyncCallback.Stub.getDefaultImpl().onSyncStatus(bundle);
               }
            } finally {
               parcel.recycle();
            }

         }
      }
   }
}
