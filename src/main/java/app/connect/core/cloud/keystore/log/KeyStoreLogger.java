/*
 * Sends info and error messages to DsLogger, always with KeyStore as the method label.
 */
package app.connect.core.cloud.keystore.log;

import app.log.DsLogger;

public class KeyStoreLogger {

    public static void info(String tag, String msg) {
        DsLogger.info(tag, "KeyStore", msg);
    }

    public static void error(String tag, String msg) {
        DsLogger.error(tag, "KeyStore", msg);
    }
}
