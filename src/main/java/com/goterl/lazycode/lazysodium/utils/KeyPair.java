/*
 * Holds a public and a secret Key together as a value whose equality and hash code depend on both
 * keys.
 */
package com.goterl.lazycode.lazysodium.utils;

import java.util.Objects;

/**
 * Keypair class to hold our {@link Key}s.
 */
public class KeyPair {

    private Key publicKey;
    private Key secretKey;

    public KeyPair(Key publicKey, Key secretKey) {
        this.publicKey = publicKey;
        this.secretKey = secretKey;
    }


    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof KeyPair)) { return false; }
        KeyPair otherKeyPair = (KeyPair) o;
        return otherKeyPair.getSecretKey().equals(getSecretKey()) &&
                otherKeyPair.getPublicKey().equals(getPublicKey());
    }

    @Override
    public int hashCode() {
        // Hashes the same two keys that equals compares, so equal pairs get equal hash codes.
        return Objects.hash(getSecretKey(), getPublicKey());
    }

    public Key getPublicKey() {
        return publicKey;
    }

    public Key getSecretKey() {
        return secretKey;
    }
}
