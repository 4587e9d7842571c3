/*
 * Forwards info messages to DsLogger with Trigger as the fixed method label.
 */
package app.connect.core.cloud.agent;

import app.log.DsLogger;

public class TriggerLogger {

    public static void info(String tag, String msg) {
        DsLogger.info(tag, "Trigger", msg);
    }
}
