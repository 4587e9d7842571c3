/*
 * Pins FrozenMap's contract. While the map is mutable it rejects null values, and it takes none of
 * a putAll that contains one. After freeze every write throws UnsupportedOperationException while
 * reads still work. Equality and hash code compare byte[] values by content and ignore insertion
 * order.
 */
package util.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** FrozenMap: the map the messaging area carries from the protobuf runtime. */
public class FrozenMapTest {

    @Test
    public void mutableUntilFrozenAndMergesWithoutNulls() {
        FrozenMap<String, Integer> map = new FrozenMap<>();
        map.put("a", 1);
        assertThrows(NullPointerException.class, () -> map.put("b", null));
        Map<String, Integer> other = new HashMap<>();
        other.put("b", 2);
        other.put("c", null);
        assertThrows(NullPointerException.class, () -> map.putAll(other));
        // Still 1: b→2 was not taken either, so putAll rejects the whole map before adding any
        // entry.
        assertEquals(1, map.size());
        other.remove("c");
        map.putAll(other);
        // Map.of's equals judges this, so FrozenMap must answer as a plain Map with the same
        // entries.
        assertEquals(Map.of("a", 1, "b", 2), map);

        map.freeze();
        assertFalse(map.isMutable());
        assertThrows(UnsupportedOperationException.class, () -> map.put("d", 4));
        // Throws even though b→2 is already present: a frozen map refuses writes that would change
        // nothing.
        assertThrows(UnsupportedOperationException.class, () -> map.putAll(other));
        assertThrows(UnsupportedOperationException.class, () -> map.remove("a"));
        assertThrows(UnsupportedOperationException.class, map::clear);
        assertEquals(2, map.size());
        assertThrows(UnsupportedOperationException.class, () -> FrozenMap.EMPTY.put("a", 1));
        assertTrue(FrozenMap.EMPTY.entrySet().isEmpty());
    }

    @Test
    public void byteValuesCompareAndHashByContent() {
        FrozenMap<String, byte[]> one = new FrozenMap<>();
        FrozenMap<String, byte[]> two = new FrozenMap<>();
        one.put("k", new byte[] {1, 2});
        two.put("k", new byte[] {1, 2});
        // The arrays are distinct but hold equal bytes; a HashMap would compare them by identity
        // and find them unequal.
        assertEquals(one, two);
        assertEquals(one.hashCode(), two.hashCode());
        two.put("k", new byte[] {1, 3});
        assertNotEquals(one, two);

        FrozenMap<String, Integer> ab = new FrozenMap<>();
        ab.put("a", 1);
        ab.put("b", 2);
        FrozenMap<String, Integer> ba = new FrozenMap<>();
        ba.put("b", 2);
        ba.put("a", 1);
        assertEquals(ab, ba);
        assertEquals(ab.hashCode(), ba.hashCode());
        ba.put("a", 3);
        assertNotEquals(ab, ba);
        ba.remove("a");
        // The values 1 and 2 are the same, but they sit under different keys, so the maps still
        // differ.
        ba.put("c", 1);
        assertNotEquals(ab, ba);
    }
}
