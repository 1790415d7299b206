// Stand-in for lazysodium's MessageEncoder interface (not served), implemented by the project's
// Base64MessageEncoder and HexMessageEncoder.
package com.goterl.lazycode.lazysodium.interfaces;

public interface MessageEncoder {

    String encode(byte[] message);

    byte[] decode(String message);
}
