/*
 * Holds the receive and transmit session keys as raw bytes, converting from and to hex text
 * through LazySodium in the string constructor and string getters.
 */
package com.goterl.lazycode.lazysodium.utils;

import com.goterl.lazycode.lazysodium.LazySodium;

/**
 * Holds the rx and tx session keys.
 */
public class SessionPair {

    private byte[] rx;
    private byte[] tx;

    public SessionPair(byte[] rx, byte[] tx) {
        this.rx = rx;
        this.tx = tx;
    }

    /**
     * Decodes both hex strings once here, while the String getters re-encode on every call.
     */
    public SessionPair(String rx, String tx) {
        this.rx = LazySodium.toBin(rx);
        this.tx = LazySodium.toBin(tx);
    }

    public byte[] getRx() {
        return this.rx;
    }

    public String getRxString() {
        return LazySodium.toHex(this.rx);
    }

    public byte[] getTx() {
        return this.tx;
    }

    public String getTxString() {
        return LazySodium.toHex(this.tx);
    }



}
