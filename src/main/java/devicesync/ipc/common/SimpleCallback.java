/*
 * Declares a one-way binder callback that hands a single Message back to a caller.
 * Stub.asInterface returns the local object when it lives in this process, and otherwise a Proxy.
 * The Proxy writes the interface token, a presence flag and the Message into a Parcel, then sends
 * transaction 1 without waiting for a reply.
 */
package devicesync.ipc.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

public interface SimpleCallback extends IInterface {
   void onResult(Message message) throws RemoteException;

   public abstract static class Stub extends Binder implements SimpleCallback {
      /**
       * A null binder gives null; a binder whose local interface is missing or of another type is
       * wrapped in a new Proxy.
       */
      public static SimpleCallback asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("com.samsung.android.mcfds.lib.common.ISimpleCallback");
            return localInterface != null && localInterface instanceof SimpleCallback ? (SimpleCallback)localInterface : new SimpleCallback.Stub.Proxy(binder);
         }
      }

      public static SimpleCallback getDefaultImpl() {
         return SimpleCallback.Stub.Proxy.sDefaultImpl;
      }

      public static class Proxy implements SimpleCallback {
         /**
          * Consulted only when transact returns false; while it is null, such a call is dropped.
          */
         public static SimpleCallback sDefaultImpl;
         public IBinder mRemote;

         public Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.mRemote;
         }

         @Override
         public void onResult(Message message) throws RemoteException {
            Parcel parcel = Parcel.obtain();

            try {
               parcel.writeInterfaceToken("com.samsung.android.mcfds.lib.common.ISimpleCallback");
               // A flag of 1 comes before a written Message, and 0 stands for null.
               if (message != null) {
                  parcel.writeInt(1);
                  message.writeToParcel(parcel, 0);
               } else {
                  parcel.writeInt(0);
               }

               // fall back to the default implementation when the remote side did not handle the call
               if (!this.mRemote.transact(1, parcel, null, IBinder.FLAG_ONEWAY) && SimpleCallback.Stub.getDefaultImpl() != null) {
                  SimpleCallback.Stub.getDefaultImpl().onResult(message);
               }
            } finally {
               // Always recycled, even when transact throws RemoteException.
               parcel.recycle();
            }

         }
      }
   }
}
