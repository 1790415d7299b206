/*
 * Converts between byte arrays and hexadecimal text by passing both directions to LazySodium's
 * static conversion helpers.
 */
package com.goterl.lazycode.lazysodium.utils;

import com.goterl.lazycode.lazysodium.LazySodium;
import com.goterl.lazycode.lazysodium.interfaces.MessageEncoder;

/**
 * HEX implementation for message encoding.
 */
public class HexMessageEncoder implements MessageEncoder {

	@Override
	public byte[] decode(String message) {
		return LazySodium.toBin(message);
	}

	@Override
	public String encode(byte[] message) {
		return LazySodium.toHex(message);
	}
}
