/*
 * Fixed-size bit filter in which each added value sets k positions, kept in both a byte array and
 * a BitSet. HashIterator produces the positions: it hashes a copy of the value with SHA-256, adds
 * the digest's signed bytes to a running sum and takes the absolute value modulo the bit count,
 * bumping the copy's first byte between rounds. It is its own Iterable and Iterator, so reset must
 * come before each pass.
 */
package app.communication.account;

import app.broadcast.ByteUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;

public class BitFilter {
    public byte[] bytes;
    public BitSet bitSet;
    public HashIterator hashIterator;

    public BitFilter(int size, int k){
        bytes = new byte[size];
        int bitCount = size * 8;
        bitSet = new BitSet(bitCount);
        hashIterator = new HashIterator(bitCount, k);
    }

    public void addHashes(byte[] data){
        hashIterator.reset(data);
        for(HashIterator it : hashIterator){
            bitSet.set(it.index);
            ByteUtils.setBit(bytes, it.index);
        }
    }

    public byte[] getBytes(){
        return bytes;
    }

    public void clear(){
        bitSet.clear();
        Arrays.fill(bytes, (byte)0);
    }

    /**
     * iterator() rewinds this one shared object, so only one pass can be in progress at a time.
     */
    public static class HashIterator implements Iterable<HashIterator>, Iterator {
        public byte[] seed;
        public int index;
        public int sum;
        public int position;
        public int count;
        public int size;

        public HashIterator(int size, int iteration){
            position = 0;
            this.size = size;
            count = iteration;
        }

        public void reset(byte[] seed){
            this.seed = seed.clone();
            sum = 0;
        }

        public HashIterator nextIndex(){
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(seed);

                for(byte b: md.digest()){
                    sum += b;
                }
                // sum runs across all rounds for one seed; with 9 digests of 32 bytes it stays
                // within ±36864, so abs cannot overflow.
                index = Math.abs(sum) % size;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // Changing the copy's first byte makes the next digest differ while the caller's array
            // stays untouched.
            seed[0] += 1;
            position ++;
            return this;
        }

        @Override
        public boolean hasNext() {
            return position < count;
        }

        @Override
        public Iterator<HashIterator> iterator() {
            position = 0;
            return this;
        }

        @Override
        public Object next() {
            return nextIndex();
        }
    }
}
