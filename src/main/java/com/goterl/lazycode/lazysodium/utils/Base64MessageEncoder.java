/*
 * Converts between byte arrays and standard Base64 text through the JDK's encoder and decoder.
 */
package com.goterl.lazycode.lazysodium.utils;

import com.goterl.lazycode.lazysodium.interfaces.MessageEncoder;

import java.util.Base64;

/**
 * Base64 implementation for message encoding.
 */
public class Base64MessageEncoder implements MessageEncoder {

	@Override
	public byte[] decode(String message) {
		// Throws IllegalArgumentException when the text is not valid Base64.
		return Base64.getDecoder().decode(message);
	}

	@Override
	public String encode(byte[] message) {
		return Base64.getEncoder().encodeToString(message);
	}
}
