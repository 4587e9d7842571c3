/*
 * Provides EC key pairs, X.509 public key parsing, ECDH shared secrets, SHA-256 hashing, and
 * encryption under the current user's key with a 12-byte nonce in front. Instance methods need the
 * lazily created singleton, whose constructor throws when the EC provider is missing; the static
 * helpers need no instance. Most failures are logged and turned into null results rather than
 * thrown, so callers must check what they get back.
 */
package app.messaging;

import app.keystore.KeyStoreContract;
import app.connect.core.cloud.keystore.error.KeyStoreException;
import app.log.DsLogger;
import app.session.holder.DomainHolder;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

public class SecurityHelper {

    private static final String TAG = "SecurityHelper";
    private static final String KEY_FACTORY = "EC";
    private static final String KEY_AGREEMENT = "ECDH";
    private static final String HASH_SHA256 = "SHA-256";
    private static final int ECDH_KEY_SIZE = 256;
    /**
     * Length of the nonce stored at the start of every user-key payload; decryption splits the
     * payload at this offset.
     */
    private static final int GCM_NONCE_LENGTH = 12;

    /**
     * Set only by getInstance, under the class lock.
     */
    public static SecurityHelper instance;

    public KeyFactory keyFactory;
    public KeyPairGenerator keyPairGenerator;

    /**
     * One shared generator supplies the nonces for encryptWithUserKey.
     */
    public static final SecureRandom random = new SecureRandom();

    /**
     * Single-phase two-party agreement, so doPhase is marked last; returns the raw secret without
     * hashing, or null when the algorithm is missing or the key is rejected.
     */
    public static byte[] ecdhSecret(PrivateKey privateKey, PublicKey publicKey) {
        try {
            KeyAgreement keyAgreement = KeyAgreement.getInstance(KEY_AGREEMENT);
            keyAgreement.init(privateKey);
            keyAgreement.doPhase(publicKey, true);
            return keyAgreement.generateSecret();
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            DsLogger.error(TAG, "ecdh", e.getMessage());
            return null;
        }
    }

    /**
     * Synchronized so concurrent first calls build a single helper.
     */
    public static synchronized SecurityHelper getInstance() {
        if (instance == null) {
            instance = new SecurityHelper();
        }
        return instance;
    }

    /**
     * Hashes the whole array in one update; the result is 32 bytes when SHA-256 is available.
     */
    public static byte[] sha256(byte[] data) {
        byte[] hashedData = {0};
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_SHA256);
            digest.update(data);
            hashedData = digest.digest();
        }
        catch (NoSuchAlgorithmException e) {
            DsLogger.error(TAG, "hashSHA256", e.getMessage());
        }
        return hashedData;
    }

    // decrypt payload with user key; the payload starts with the nonce it was encrypted with
    public static byte[] decryptWithUserKey(byte[] payload) {
        byte[] userKeyPayload = null;

        if(DomainHolder.getUserInfo().userKeyClient != null && payload != null && payload.length > GCM_NONCE_LENGTH) {
            try {
                userKeyPayload = DomainHolder.getUserInfo().userKeyClient.decryptBytes(
                        Arrays.copyOfRange(payload, GCM_NONCE_LENGTH, payload.length),
                        Arrays.copyOf(payload, GCM_NONCE_LENGTH), KeyStoreContract.CipherAlgorithm.AES256);
            } catch (KeyStoreException e) {
                DsLogger.debug(TAG, "userKeyDecrypt", e.getMessage());
            }
        }
        return userKeyPayload;
    }
    // encrypt payload with user key under a fresh nonce, which goes in front of the result
    public static byte[] encryptWithUserKey(byte[] payload) {
        byte[] userKeyPayload = null;

        if(DomainHolder.getUserInfo().userKeyClient != null && payload != null) {
            try {
                byte[] nonce = new byte[GCM_NONCE_LENGTH];
                random.nextBytes(nonce);
                byte[] encrypted = DomainHolder.getUserInfo().userKeyClient.encryptBytes(payload, nonce, KeyStoreContract.CipherAlgorithm.AES256);
                if (encrypted != null) {
                    // copyOf makes the array full length with the nonce in front and zeros after,
                    // which arraycopy then fills with the ciphertext.
                    userKeyPayload = Arrays.copyOf(nonce, GCM_NONCE_LENGTH + encrypted.length);
                    System.arraycopy(encrypted, 0, userKeyPayload, GCM_NONCE_LENGTH, encrypted.length);
                }
            } catch (KeyStoreException e) {
                DsLogger.debug(TAG, "userKeyEncrypt", e.getMessage());
            }
        }
        return userKeyPayload;
    }

    /**
     * The RuntimeException escapes getInstance, so no instance is stored and the next call tries
     * again.
     */
    public SecurityHelper() {
        try {
            keyFactory = KeyFactory.getInstance(KEY_FACTORY);
            keyPairGenerator = KeyPairGenerator.getInstance(KEY_FACTORY);
        } catch (NoSuchAlgorithmException e) {
            final String message = "This device does NOT support " + KEY_FACTORY + ", so cannot perform SecurityHelper functions at all.";
            DsLogger.error(TAG, "SecurityHelper", message);
            throw new RuntimeException(e);
        }
    }

    /**
     * Re-initializes the shared generator to a 256-bit key size on every call before generating.
     */
    public KeyPair generateKeyPair() {
        keyPairGenerator.initialize(ECDH_KEY_SIZE);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        return keyPair;
    }

    /**
     * Expects an X.509 SubjectPublicKeyInfo encoding; the key returned can be passed to
     * ecdhSecret, and null or invalid input gives null.
     */
    public PublicKey parsePublicKey(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(data);
            PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
            return publicKey;
        } catch (InvalidKeySpecException e) {
            DsLogger.error(TAG, "generatePublicKey", e.getMessage());
        }
        return null;
    }
}
