/*
 * Holds a device's id, name, type and subtype, and converts them into a PersistableBundle. equals
 * and hashCode rely on deviceId alone.
 */
package devicesync.ipc.common;

import android.os.PersistableBundle;

public class DeviceInfo {
   public String deviceId;
   public String deviceName;
   public int deviceSubType = 11;
   public int deviceType = 1;

   public DeviceInfo(String deviceId, String deviceName, int deviceType, int deviceSubType) {
      this.deviceId = deviceId;
      this.deviceName = deviceName;
      this.deviceType = deviceType;
      this.deviceSubType = deviceSubType;
   }

   /**
    * Returns null without an id. DeviceName is omitted when null, while DeviceType and
    * DeviceSubType are always written.
    */
   public PersistableBundle toBundle() {
      PersistableBundle bundle = new PersistableBundle();
      if (this.deviceId == null) {
         return null;
      } else {
         bundle.putString("DeviceId", this.deviceId);
         if (this.deviceName != null) {
            bundle.putString("DeviceName", this.deviceName);
         }

         bundle.putInt("DeviceType", this.deviceType);
         bundle.putInt("DeviceSubType", this.deviceSubType);
         return bundle;
      }
   }

   public String getDeviceId() {
      return this.deviceId;
   }

   @Override
   public boolean equals(Object other) {
      boolean result = false;
      // Requires the exact class, so an instance of a subclass never compares equal; a null id
      // never matches.
      if (other != null && other.getClass() == DeviceInfo.class) {
         String id = this.deviceId;
         if (id != null) {
            result = id.equals(((DeviceInfo)other).getDeviceId());
         }
      }

      return result;
   }

   @Override
   public int hashCode() {
      String id = this.deviceId;
      // Uses the identity hash when the id is null, which fits equals never matching in that case.
      return id != null ? id.hashCode() : super.hashCode();
   }

   @Override
   public String toString() {
      return this.deviceName + "|" + this.deviceId;
   }
}
