// Stand-in for lazysodium's SodiumAndroid (not served): the native binding's handle. Nothing is
// loaded: LazySodium does its X25519 on the platform's KeyAgreement.
package com.goterl.lazycode.lazysodium;

public class SodiumAndroid {

    public SodiumAndroid() {
    }
}
