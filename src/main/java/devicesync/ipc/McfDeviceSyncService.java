/*
 * Declares the service side of a binder interface that takes a Message and returns an int. Stub
 * attaches itself under its descriptor and unpacks transaction code 1 into processMessage. It
 * unpacks code 2 into processMessageWithData, then writes back the int and, for code 2, the Bundle
 * that the implementation filled.
 */
package devicesync.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface McfDeviceSyncService extends IInterface {
   int processMessage(Message message);

   int processMessageWithData(Message message, Bundle extras);

   public abstract static class Stub extends Binder implements McfDeviceSyncService {
      public Stub() {
         // attachInterface lets queryLocalInterface on this binder return the object itself for
         // the same descriptor.
         this.attachInterface(this, "com.samsung.android.mcfds.lib.IMcfDeviceSyncService");
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         Message dataMessage = null;
         Message message = null;
         // The reply to INTERFACE_TRANSACTION carries only the descriptor string.
         if (code != INTERFACE_TRANSACTION) {
            switch (code) {
               case 1:
                  data.enforceInterface("com.samsung.android.mcfds.lib.IMcfDeviceSyncService");
                  // A 0 flag means the caller sent no Message, so processMessage receives null.
                  if (data.readInt() != 0) {
                     message = Message.CREATOR.createFromParcel(data);
                  }

                  int result = this.processMessage(message);
                  // The no-exception header must precede the result so the caller reads the reply
                  // in the expected order.
                  reply.writeNoException();
                  reply.writeInt(result);
                  return true;
               case 2:
                  data.enforceInterface("com.samsung.android.mcfds.lib.IMcfDeviceSyncService");
                  if (data.readInt() != 0) {
                     dataMessage = Message.CREATOR.createFromParcel(data);
                  }

                  // An empty Bundle is handed in to be filled and is always sent back after a
                  // presence flag of 1.
                  Bundle extras = new Bundle();
                  int dataResult = this.processMessageWithData(dataMessage, extras);
                  reply.writeNoException();
                  reply.writeInt(dataResult);
                  reply.writeInt(1);
                  extras.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                  return true;
               default:
                  // Unknown codes go to Binder's own handling, which returns false for codes it
                  // does not recognise.
                  return super.onTransact(code, data, reply, flags);
            }
         } else {
            reply.writeString("com.samsung.android.mcfds.lib.IMcfDeviceSyncService");
            return true;
         }
      }
   }
}
