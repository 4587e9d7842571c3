/*
 * Notified by AccountHelper.resetState each time the account hash is marked for rebuild.
 */
package app.communication.account;

public interface ExpiryListener {

    void onExpired();
}
