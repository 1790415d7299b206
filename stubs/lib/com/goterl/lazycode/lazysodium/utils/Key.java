// Stand-in for lazysodium's Key (not served): raw key bytes, as the app makes and reads them.
package com.goterl.lazycode.lazysodium.utils;

import java.util.Arrays;

public class Key {

    private final byte[] key;

    private Key(byte[] key) {
        this.key = key;
    }

    public static Key fromBytes(byte[] bytes) {
        return new Key(bytes);
    }

    public byte[] getAsBytes() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key && Arrays.equals(((Key) o).key, key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }
}
