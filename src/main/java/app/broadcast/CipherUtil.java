/*
 * Encrypts and decrypts byte arrays with AES in CBC mode under a caller-supplied session key. On
 * encryption the cipher picks a random IV, which is returned prepended to the ciphertext.
 * Decryption reads the IV back from the front of its input, so sessionKeyEncrypt output is exactly
 * what sessionKeyDecrypt expects. Both return null on bad input or any caught cryptographic
 * failure.
 */
package app.broadcast;

import app.log.DsLogger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

    /**
     * The key must have a valid AES length; other non-empty lengths end in InvalidKeyException and
     * null. Example: 20 data bytes pad to 32 bytes of ciphertext, so the result is 16 IV bytes
     * plus 32, 48 in all.
     */
    public static byte[] sessionKeyEncrypt(byte[] data, byte[] sessionKey) {
        if (data == null || sessionKey == null || sessionKey.length == 0) {
            DsLogger.error("CipherUtil", "sessionKeyEncrypt", "invalid input");
            return null;
        }

        try {
            String mAes = "AES/CBC/PKCS5Padding";
            Cipher cipher = Cipher.getInstance(mAes);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"));
            // The IV is only known after init, so it is read from the cipher's parameters rather
            // than supplied.
            byte[] mIv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
            byte[] encDataBytes = cipher.doFinal(data);
            byte[] ivWithEncBytes = new byte[mIv.length + encDataBytes.length];
            System.arraycopy(mIv, 0, ivWithEncBytes, 0, mIv.length);
            System.arraycopy(encDataBytes, 0, ivWithEncBytes, mIv.length, encDataBytes.length);
            return ivWithEncBytes;
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException |
                BadPaddingException | InvalidParameterSpecException | IllegalBlockSizeException e) {
            DsLogger.error("CipherUtil", "sessionKeyEncrypt", e.getMessage());
        }
        return null;
    }

    public static byte[] sessionKeyDecrypt(byte[] encData, byte[] sessionKey) {
        if (encData == null || sessionKey == null || sessionKey.length == 0) {
            DsLogger.error("CipherUtil", "sessionKeyDecrypt", "invalid input");
            return null;
        }

        try {
            String mAes = "AES/CBC/PKCS5Padding";
            Cipher cipher = Cipher.getInstance(mAes);
            ByteBuffer byteBuffer = ByteBuffer.wrap(encData);
            // The IV length equals the AES block size of 16 bytes; everything after it is treated
            // as ciphertext.
            byte[] mIv = new byte[cipher.getBlockSize()];
            // Input shorter than the IV throws BufferUnderflowException, which returns null below.
            byteBuffer.get(mIv, 0, mIv.length);
            // capacity equals encData.length because the buffer wraps the whole array, so this is
            // the byte count left after the IV.
            byte[] encDataBytes = new byte[byteBuffer.capacity() - mIv.length];
            byteBuffer.get(encDataBytes);
            cipher.init(Cipher.DECRYPT_MODE,  new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(mIv));
            return cipher.doFinal(encDataBytes);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException |
                InvalidKeyException | BadPaddingException | IllegalBlockSizeException | BufferUnderflowException e) {
            DsLogger.error("CipherUtil", "sessionKeyDecrypt", e.getMessage());
        }
        return null;
    }
}
