/*
 * Keeps a local record of the user's own mobile devices in step with a cloud key store, and tells
 * a listener when the account or the device list changes. setListener registers an account-update
 * listener and a content observer on the key store URI. Account changes compare the previous
 * account with the current one and call onInvalidate. Key store changes run syncDevices on a
 * background executor, then call onRefresh on the UI thread. syncDevices raises keyStoreRevision,
 * calls the subclass's onRevisionChanged and merges each remote device into DomainHolder through
 * addDevice.
 */
package cloud.fenratec.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import app.session.holder.DomainHolder;
import app.session.holder.DomainConfig;
import c.b.a.a.c0.device.DeviceInfo;
import app.broadcast.AccountUtil;
import app.broadcast.AppContext;
import app.broadcast.BluetoothUtil;
import app.broadcast.ByteUtils;
import app.broadcast.ExecutorUtil;
import app.log.DsLogger;
import app.keystore.DeviceDetails;
import app.keystore.DeviceDetailsResult;
import app.keystore.KeyStoreContract;
import app.keystore.KeyStoreSession;
import app.connect.core.cloud.keystore.error.KeyStoreException;

import java.util.function.Consumer;

public abstract class CloudInfoDelegate {
   /**
    * Last account seen by syncAccount or the accounts listener; null tells the listener that an
    * account has appeared rather than changed.
    */
   public Account account;
   /**
    * Runs on every account update, and once right away at registration because it is added with
    * updateImmediately true. It calls onInvalidate when an account appears where none was known,
    * when the account list becomes empty, or when the current account differs from the old one. It
    * reads listener without a null check, so a listener must be set while this is registered.
    */
   public final OnAccountsUpdateListener accountsListener = (accounts) -> {
      DsLogger.info("CloudInfoDelegate", "onAccountsUpdated", "accounts:" + accounts.length);
      Account oldAccount = this.account;
      this.account = AccountUtil.getAccount();
      if (oldAccount == null) {
         if (this.account != null) {
            DsLogger.info("CloudInfoDelegate", "onAccountsUpdated", "account was not set before : added");
            this.listener.onInvalidate();
         }

      } else if (accounts.length == 0) {
         DsLogger.info("CloudInfoDelegate", "onAccountsUpdated", "account-sign out : removed");
         this.listener.onInvalidate();
      } else if (this.account != null && !this.account.equals(oldAccount)) {
         StringBuilder message = new StringBuilder();
         message.append("oldAccount: ");
         message.append(oldAccount.name);
         message.append(" , newAccount :");
         message.append(this.account);
         DsLogger.debug("CloudInfoDelegate", "onAccountsUpdated ", message.toString());
         this.listener.onInvalidate();
      } else {
         DsLogger.info("CloudInfoDelegate", "onAccountsUpdated ", "no change - ignore");
      }
   };
   /**
    * The handler uses the main looper, so onChange arrives on the main thread; onKeyStoreChanged
    * moves the work to a background executor.
    */
   public ContentObserver contentObserver;
   /**
    * Highest key store revision taken from a sync; it starts at 0.
    */
   public int keyStoreRevision;
   public Listener listener;
   public final KeyStoreSession keyStore;
   /**
    * Set before the AccountManager check, so it stays true even when no manager was found.
    */
   public boolean receiverRegistered;

   public CloudInfoDelegate() {
      this.contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
         @Override
         public void onChange(boolean selfChange) {
            CloudInfoDelegate.this.onKeyStoreChanged();
         }
      };
      this.receiverRegistered = false;
      this.keyStore = new KeyStoreSession(AppContext.getContext(), "YOUR_APP_ID", KeyStoreContract.KeyChainType.TYPE_01);
   }

   /**
    * Merges one remote device into DomainHolder by Bluetooth address. A set type other than phone,
    * tablet or watch is skipped; a null type passes, since isMobileCategory returns 1 for it. A
    * new address creates a DeviceInfo with its first IRK, and a known address gets an extra
    * profile entry.
    */
   public static void addDevice(DeviceDetails details) {
      if (isMobileCategory(details.deviceType) == 0) {
         StringBuilder message = new StringBuilder();
         message.append("skip - ");
         message.append(details.deviceType);
         message.append(" is not mobile category");
         DsLogger.debug("CloudInfoDelegate", "addMyDevice", message.toString());
      } else {
         DeviceInfo device = DomainHolder.getMobile(details.bluetoothInfo.macAddress);
         if (device != null) {
            if (details.deviceType != null) {
               // Entries stored while the device had no model came from untyped records, so they
               // are dropped before the first typed record is added.
               if (device.model == null) {
                  StringBuilder message = new StringBuilder();
                  message.append(DsLogger.maskMac(device.address));
                  message.append(", clear out-dated IRKs ");
                  message.append(device.entries.size());
                  message.append("before adding ");
                  message.append(ByteUtils.bytesToHex(details.bluetoothInfo.irk));
                  DsLogger.debug("CloudInfoDelegate", "addMyDevice", message.toString());
                  device.entries.clear();
               }

               device.formFactor = getDeviceType(details.deviceType);
               device.model = details.deviceType;
            } else if (device.model != null) {
               // Once the device has a model, a record without a type counts as out of date and
               // its IRK is not stored.
               StringBuilder message = new StringBuilder();
               message.append(DsLogger.maskMac(device.address));
               message.append(", skip - out-dated IRK ");
               message.append(ByteUtils.bytesToHex(details.bluetoothInfo.irk));
               DsLogger.debug("CloudInfoDelegate", "addMyDevice", message.toString());
               return;
            }

            // Reached for a typed record, or for an untyped one while the device still has no
            // model.
            device.addEntry(new DeviceInfo.ProfileEntry(details.bluetoothInfo.irk, details.deviceModel, details.deviceName));
         } else {
            DeviceInfo newDevice = new DeviceInfo(details.bluetoothInfo.macAddress, details.deviceModel, details.deviceName, details.deviceType, getDeviceType(details.deviceType), details.bluetoothInfo.irk);
            DomainHolder.putMobile(newDevice.address, newDevice);
         }

      }
   }

   /**
    * Example: "tablet" gives 102 and "watch" gives 103, while anything else, including "phone" and
    * null, gives 101.
    */
   public static int getDeviceType(String deviceType) {
      if ("tablet".equals(deviceType)) {
         return 102;
      } else {
         return "watch".equals(deviceType) ? 103 : 101;
      }
   }

   /**
    * Returns 0 for any non-null string other than these three; addDevice treats 0 as not mobile.
    */
   public static int isMobileCategory(String deviceType) {
      if (deviceType == null) {
         return 1;
      } else {
         return !"phone".equals(deviceType) && !"tablet".equals(deviceType) && !"watch".equals(deviceType) ? 0 : 1;
      }
   }

   public static boolean hasMyMobileDevices() {
      int count = DomainHolder.getMobiles().size();
      boolean hasDevices;
      if (count > 0) {
         hasDevices = true;
      } else {
         hasDevices = false;
      }

      DsLogger.info("CloudInfoDelegate", "hasMyMobileDevices", "ret:" + hasDevices + ", numOfDevices=" + count);
      return hasDevices;
   }

   /**
    * A KeyStoreException ends the task after logging, so no onRefresh is sent for that change.
    */
   public void onKeyStoreChanged() {
      ExecutorUtil.executeOnComputation(() -> {
         try {
            DsLogger.info("CloudInfoDelegate", "onKeyStoreChanged", "syncDevices");
            this.syncDevices();
         } catch (KeyStoreException e) {
            DsLogger.error("CloudInfoDelegate", "onKeyStoreChanged", e.getMessage());
            return;
         }

         ExecutorUtil.runOnUiThread(() -> {
            DsLogger.info("CloudInfoDelegate", "", DomainHolder.dumpDevices());
            // Read once into a local so the null check and the call see the same value.
            Listener currentListener = this.listener;
            if (currentListener != null) {
               currentListener.onRefresh();
            }
         });
      });
   }

   /**
    * The account type depends on whether this runs on a watch. A failure to register the content
    * observer is logged, and the flag stays set.
    */
   public final void registerAccountReceiver() {
      if (!this.receiverRegistered) {
         this.receiverRegistered = true;
         AccountManager manager = AccountManager.get(AppContext.getContext());
         if (manager != null) {
            DsLogger.debug("CloudInfoDelegate", "registerAccountReceiver", "");
            String accountType;
            if (ByteUtils.isWatch()) {
               accountType = "com.samsung.android.wearable.samsungaccount";
            } else {
               accountType = "com.osp.app.signin";
            }

            manager.addOnAccountsUpdatedListener(this.accountsListener, null, true, new String[]{accountType});
         }

         try {
            AppContext.getContext().getContentResolver().registerContentObserver(KeyStoreSession.getUri(), false, this.contentObserver);
         } catch (Exception e) {
            DsLogger.warnWithThrowable("CloudInfoDelegate", "registerAccountReceiver", "Exception : ", e);
         }

      }
   }

   /**
    * If either step throws, the exception propagates before the assignment and account keeps its
    * old value. With no account, account is set to null.
    */
   public final void syncAccount() throws KeyStoreException {
      Account current = AccountUtil.getAccount();
      if (current != null) {
         this.saveDeviceInfo();
         this.syncDevices();
      }

      this.account = current;
   }

   public final void saveDeviceInfo() throws KeyStoreException {
      DomainConfig userInfo = new DomainConfig();
      userInfo.fingerprint = this.keyStore.userClient.getFingerPrint();
      userInfo.userKeyClient = this.keyStore.userClient;
      DomainHolder.setUserInfo(userInfo);
   }

   /**
    * Does nothing when the local Bluetooth address or the device list is missing. Example: with
    * keyStoreRevision 5, a revision of 7 stores 7 and notifies, 5 or 3 change nothing, and -1 is
    * always stored and notified.
    */
   public final void syncDevices() throws KeyStoreException {
      String localAddress = BluetoothUtil.getBluetoothAddress();
      if (localAddress != null) {
         DeviceDetailsResult result = this.keyStore.deviceClient.getDeviceDetailsInfo();
         DeviceDetails[] devices = result == null ? null : result.devices;
         if (devices != null) {
            int revision = result.revision;
            if (revision == -1 || revision > this.keyStoreRevision) {
               this.keyStoreRevision = result.revision;
               this.onRevisionChanged();
            }

            // skip entries without address or IRK, and the local device itself
            for (DeviceDetails details : devices) {
               DeviceDetails.BluetoothInfo info = details.bluetoothInfo;
               if (info != null && info.macAddress != null && info.irk != null && !localAddress.equals(info.macAddress)) {
                  addDevice(details);
               }
            }

         }
      }
   }

   /**
    * removeOnAccountsUpdatedListener throws IllegalStateException for a listener it does not hold;
    * that exception is logged here.
    */
   public final void unregisterAccountReceiver() {
      if (this.receiverRegistered) {
         this.receiverRegistered = false;
         AccountManager manager = AccountManager.get(AppContext.getContext());
         if (manager != null) {
            DsLogger.debug("CloudInfoDelegate", "unregisterAccountReceiver", "");

            try {
               manager.removeOnAccountsUpdatedListener(this.accountsListener);
            } catch (IllegalStateException e) {
               DsLogger.warnWithThrowable("CloudInfoDelegate", "unregisterAccountReceiver", "IllegalStateException : ", e);
            }
         } else {
            DsLogger.warn("CloudInfoDelegate", "unregisterAccountReceiver", "AccountManager or listener is null");
         }

         try {
            AppContext.getContext().getContentResolver().unregisterContentObserver(this.contentObserver);
         } catch (Exception e) {
            DsLogger.warnWithThrowable("CloudInfoDelegate", "unregisterAccountReceiver", "Exception : ", e);
         }

      }
   }

   /**
    * Unregisters before clearing the listener, because the accounts listener dereferences it.
    */
   public void detach() {
      this.unregisterAccountReceiver();
      this.listener = null;
   }

   public void disconnect() {
      this.unregisterAccountReceiver();
      this.listener = null;
   }

   /**
    * Called from syncDevices, on whatever thread ran it, after keyStoreRevision has been updated.
    */
   public abstract void onRevisionChanged();

   /**
    * The listener is set first because registration triggers an immediate account callback that
    * uses it.
    */
   public void setListener(Listener listener) {
      this.listener = listener;
      this.registerAccountReceiver();
   }

   // result codes: 1 devices found, -2 no devices, -3 key store error, -1 no account
   public void updateDeviceAndUserInfo(Consumer<Integer> consumer) {
      // Exactly one code reaches the consumer, on the UI thread.
      ExecutorUtil.executeOnComputation(() -> {
         int result;
         if (AccountUtil.hasAccount()) {
            try {
               this.syncAccount();
               result = hasMyMobileDevices() ? 1 : -2;
            } catch (KeyStoreException e) {
               DsLogger.warn("CloudInfoDelegate", "updateDeviceAndUserInfo", e.toString());
               result = -3;
            }
         } else {
            result = -1;
         }

         final int finalResult = result;
         ExecutorUtil.runOnUiThread(() -> {
            consumer.accept(finalResult);
         });
      });
   }

   /**
    * onInvalidate reports an account that was added, removed or switched; onRefresh follows a key
    * store change sync that succeeded.
    */
   public interface Listener {
      void onInvalidate();

      void onRefresh();
   }
}
