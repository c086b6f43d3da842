package com.lanbelor.wayfserver.actors;

import java.math.BigInteger;

/**
 * Base58 with the Bitcoin alphabet: no 0, O, I or l, so a state can't be misread. Each leading zero
 * byte is written as '1'.
 */
public final class Base58 {
	private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
	private static final BigInteger BASE = BigInteger.valueOf(58);

	private Base58() {
	}

	public static String encode(byte[] input) {
		StringBuilder sb = new StringBuilder();
		BigInteger value = new BigInteger(1, input);
		while (value.signum() > 0) {
			BigInteger[] divRem = value.divideAndRemainder(BASE);
			sb.append(ALPHABET.charAt(divRem[1].intValue()));
			value = divRem[0];
		}
		for (int i = 0; i < input.length && input[i] == 0; i++) {
			sb.append(ALPHABET.charAt(0));
		}
		return sb.reverse().toString();
	}
}
