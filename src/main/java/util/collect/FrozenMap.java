/*
 * Provides a LinkedHashMap that rejects null keys and values and can be frozen, after which put,
 * putAll, remove and clear throw UnsupportedOperationException. Its equality and hash compare
 * byte-array values by content rather than identity, so maps holding equal byte arrays are equal
 * and hash alike. EMPTY is a shared instance frozen when the class loads.
 */
package util.collect;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class FrozenMap<K,V> extends LinkedHashMap<K,V> {

    public static final FrozenMap EMPTY = new FrozenMap<>();

    static {
        EMPTY.freeze();
    }

    /**
     * Sums key-hash XOR value-hash over all entries, so the result does not depend on iteration
     * order.
     */
    public static <K,V> int mapHashCode(Map<K,V> map) {
        int h = 0;
        for (Map.Entry<K,V> entry : map.entrySet()) {
            h += hashOf(entry.getKey()) ^
                 hashOf(entry.getValue());
        }
        return h;
    }

    /**
     * A byte[] hashes by content. A null argument throws NullPointerException from hashCode.
     */
    public static int hashOf(Object obj) {
        if (obj instanceof byte[]) {
            return NullChecks.hashBytes((byte[])obj);
        } else if (obj instanceof NullChecks.UnmodifiableWrapper) {
            throw new UnsupportedOperationException();
        } else {
            return obj.hashCode();
        }
    }

    public static void requireNonNulls(Map<?, ?> map) {
        for (Object key : map.keySet()) {
            NullChecks.requireNonNull(key);
            NullChecks.requireNonNull(map.get(key));
        }
    }

    public static boolean valueEquals(Object v1, Object v2) {
        // Byte arrays compare by content only when both sides are arrays; v1 must not be null.
        return (v1 instanceof byte[] && v2 instanceof byte[])
                ? Arrays.equals((byte[])v1, (byte[])v2)
                : v1.equals(v2);
    }

    public static <K,V> boolean mapEquals(Map<K,V> m1, Map<K,V> m2) {
        // Identity and size are checked first. Every entry of m1 must then exist in m2 with an
        // equal value, which together with equal sizes means the key sets match.
        if (m1 == m2) return true;
        if (m1.size() != m2.size()) return false;

        for (Map.Entry<K,V> entry : m1.entrySet()) {
            if (!m2.containsKey(entry.getKey())) {
                return false;
            }

            if (!valueEquals(entry.getValue(), m2.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Cleared by freeze and never set back by any method here.
     */
    public boolean mutable = true;

    public final void checkMutable() {
        if (!isMutable()) {
            throw new UnsupportedOperationException();
        }
    }

    public boolean isMutable() {
        return mutable;
    }

    public void freeze() {
        mutable = false;
    }

    @Override
    public V put(K key, V value) {
        checkMutable();
        NullChecks.requireNonNull(key);
        NullChecks.requireNonNull(value);

        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        checkMutable();
        requireNonNulls(m);

        super.putAll(m);
    }

    @Override
    public V remove(Object key) {
        checkMutable();
        return super.remove(key);
    }

    @Override
    public void clear() {
        checkMutable();
        super.clear();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // An empty map returns the immutable empty set instead of a live view.
        return isEmpty() ? Collections.emptySet() : super.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Map && mapEquals(this, (Map)o);
    }

    @Override
    public int hashCode() {
        return mapHashCode(this);
    }
}
