/*
 * Mutable pair of a fingerprint and a key client, both null until assigned.
 */
package app.session.holder;

import app.keystore.UserKeyClient;

public class DomainConfig {

    public byte[] fingerprint;
    public UserKeyClient userKeyClient;

    public DomainConfig() {
    }
}
