/*
 * Checked exception that carries a numeric code next to the message. The code is set once and only
 * read back.
 */
package app.connect.core.cloud.keystore.error;

public class KeyStoreException extends Exception {

    private final long code;

    public KeyStoreException(String message, long code) {
        super(message);
        this.code = code;
    }

    public long getCode() {
        return code;
    }
}
