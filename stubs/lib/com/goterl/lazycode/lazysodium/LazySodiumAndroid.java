// Stand-in for lazysodium's LazySodiumAndroid (not served): the constructor the app calls; the
// members are LazySodium's.
package com.goterl.lazycode.lazysodium;

public class LazySodiumAndroid extends LazySodium {

    private final SodiumAndroid sodium;

    public LazySodiumAndroid(SodiumAndroid sodium) {
        this.sodium = sodium;
    }
}
