/*
 * Provides a null check that throws a bare NullPointerException and otherwise returns its
 * argument, and a content hash of a byte array that is 0 for null.
 */
package util.collect;

import java.util.Arrays;

public class NullChecks {

    public interface UnmodifiableWrapper {
    }

    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    public static int hashBytes(byte[] bytes) {
        return Arrays.hashCode(bytes);
    }
}
