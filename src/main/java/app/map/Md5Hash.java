/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. hash packs
 * the characters into 16-word blocks with MD5 padding, then runs each block through 64 steps.
 * md5RoundF, md5RoundG, md5RoundH and md5RoundI each pick a bitwise mix of three state words and
 * pass it to md5Step, which adds, rotates and adds back through addUnsigned. toHex then writes out
 * the four state words byte by byte. Nothing but the digit table is kept between calls.
 */
package app.map;

public final class Md5Hash {
	private String HEX_DIGITS = "0123456789abcdef";

	/**
	 * Emits the four bytes of value from lowest to highest, each as high nibble then low nibble,
	 * so 0x01234567 becomes "67452301"; the shift parses as value >> ((i << 3) + 4) because +
	 * binds tighter than >>.
	 */
	private String toHex(int value) {
		String hex = "";
		for (int i = 0; i <= 3; i++) {
			hex = new StringBuffer().append(hex)
					.append(HEX_DIGITS.charAt(value >> (i << 3) + 4 & 0xf))
					.append(HEX_DIGITS.charAt(value >> (i << 3) & 0xf))
					.toString();
		}
		return hex;
	}

	/**
	 * Adds the low 31 bits of both values, then XORs in both sign bits, so a carry out of bit 30
	 * and the two top bits combine into bit 31 as in a 32-bit add; e.g. 0x7fffffff plus 1 gives
	 * 0x80000000.
	 */
	private static int addUnsigned(int a, int b) {
		return (a & 0x7fffffff) + (b & 0x7fffffff) ^ a & 0x80000000
				^ b & 0x80000000;
	}

	/**
	 * One step: a plus the mix result, the message word x and the constant ac, rotated left by s
	 * bits and added to b; the caller stores the result back into the word it passed as a.
	 */
	private int md5Step(int func, int a, int b, int x, int s, int ac) {
		a = addUnsigned(a, func);
		a = addUnsigned(a, x);
		a = addUnsigned(a, ac);
		return addUnsigned(a << s | a >>> 32 - s, b);
	}

	/**
	 * First-round mix: for each bit, takes c where b is 1 and d where b is 0.
	 */
	private int md5RoundF(int a, int b, int c, int d, int x, int s, int ac) {
		return md5Step(b & c | ~b & d, a, b, x, s, ac);
	}

	/**
	 * Second-round mix: takes b where d is 1 and c where d is 0.
	 */
	private int md5RoundG(int a, int b, int c, int d, int x, int s, int ac) {
		return md5Step(b & d | c & ~d, a, b, x, s, ac);
	}

	/**
	 * Third-round mix: bitwise parity of b, c and d.
	 */
	private int md5RoundH(int a, int b, int c, int d, int x, int s, int ac) {
		return md5Step(b ^ c ^ d, a, b, x, s, ac);
	}

	/**
	 * Fourth-round mix: c XOR (b OR NOT d).
	 */
	private int md5RoundI(int a, int b, int c, int d, int x, int s, int ac) {
		return md5Step(c ^ (b | ~d), a, b, x, s, ac);
	}

	public final String hash(String input) {
		// Number of 64-byte blocks; the 8 leaves room for the padding byte and the length word, so
		// 55 characters fit one block ((63 >> 6) + 1 = 1) while 56 need two.
		int blocks = (input.length() + 8 >> 6) + 1;
		int[] x = new int[blocks << 4];
		for (int i = 0; i < blocks << 4; i++)
			x[i] = 0;
		int length;
		for (length = 0; length < input.length(); length++)
			x[length >> 2] |= input.charAt(length) << (length % 4 << 3);
		// Appends the 0x80 padding marker right after the last character, in the byte slot the
		// next character would have used.
		x[length >> 2] |= 128 << (length % 4 << 3);
		// The message length in bits goes into the second-to-last word of the final block.
		x[(blocks << 4) - 2] = input.length() << 3;

		// Starting chaining values; each block updates them and the state after the last block is
		// the digest.
		int a = 1732584193;
		int b = -271733879;
		int c = -1732584194;
		int d = 271733878;

		// Each 16-word block is mixed in four rounds of 16 steps, which rotate the roles of a, b,
		// c and d and visit the words in a round-specific order.
		for (int i = 0; i < x.length; i += 16) {
			int prevA = a;
			int prevB = b;
			int prevC = c;
			int prevD = d;
			a = md5RoundF(a, b, c, d, x[i + 0], 7, -680876936);
			d = md5RoundF(d, a, b, c, x[i + 1], 12, -389564586);
			c = md5RoundF(c, d, a, b, x[i + 2], 17, 606105819);
			b = md5RoundF(b, c, d, a, x[i + 3], 22, -1044525330);
			a = md5RoundF(a, b, c, d, x[i + 4], 7, -176418897);
			d = md5RoundF(d, a, b, c, x[i + 5], 12, 1200080426);
			c = md5RoundF(c, d, a, b, x[i + 6], 17, -1473231341);
			b = md5RoundF(b, c, d, a, x[i + 7], 22, -45705983);
			a = md5RoundF(a, b, c, d, x[i + 8], 7, 1770035416);
			d = md5RoundF(d, a, b, c, x[i + 9], 12, -1958414417);
			c = md5RoundF(c, d, a, b, x[i + 10], 17, -42063);
			b = md5RoundF(b, c, d, a, x[i + 11], 22, -1990404162);
			a = md5RoundF(a, b, c, d, x[i + 12], 7, 1804603682);
			d = md5RoundF(d, a, b, c, x[i + 13], 12, -40341101);
			c = md5RoundF(c, d, a, b, x[i + 14], 17, -1502002290);
			b = md5RoundF(b, c, d, a, x[i + 15], 22, 1236535329);
			a = md5RoundG(a, b, c, d, x[i + 1], 5, -165796510);
			d = md5RoundG(d, a, b, c, x[i + 6], 9, -1069501632);
			c = md5RoundG(c, d, a, b, x[i + 11], 14, 643717713);
			b = md5RoundG(b, c, d, a, x[i + 0], 20, -373897302);
			a = md5RoundG(a, b, c, d, x[i + 5], 5, -701558691);
			d = md5RoundG(d, a, b, c, x[i + 10], 9, 38016083);
			c = md5RoundG(c, d, a, b, x[i + 15], 14, -660478335);
			b = md5RoundG(b, c, d, a, x[i + 4], 20, -405537848);
			a = md5RoundG(a, b, c, d, x[i + 9], 5, 568446438);
			d = md5RoundG(d, a, b, c, x[i + 14], 9, -1019803690);
			c = md5RoundG(c, d, a, b, x[i + 3], 14, -187363961);
			b = md5RoundG(b, c, d, a, x[i + 8], 20, 1163531501);
			a = md5RoundG(a, b, c, d, x[i + 13], 5, -1444681467);
			d = md5RoundG(d, a, b, c, x[i + 2], 9, -51403784);
			c = md5RoundG(c, d, a, b, x[i + 7], 14, 1735328473);
			b = md5RoundG(b, c, d, a, x[i + 12], 20, -1926607734);
			a = md5RoundH(a, b, c, d, x[i + 5], 4, -378558);
			d = md5RoundH(d, a, b, c, x[i + 8], 11, -2022574463);
			c = md5RoundH(c, d, a, b, x[i + 11], 16, 1839030562);
			b = md5RoundH(b, c, d, a, x[i + 14], 23, -35309556);
			a = md5RoundH(a, b, c, d, x[i + 1], 4, -1530992060);
			d = md5RoundH(d, a, b, c, x[i + 4], 11, 1272893353);
			c = md5RoundH(c, d, a, b, x[i + 7], 16, -155497632);
			b = md5RoundH(b, c, d, a, x[i + 10], 23, -1094730640);
			a = md5RoundH(a, b, c, d, x[i + 13], 4, 681279174);
			d = md5RoundH(d, a, b, c, x[i + 0], 11, -358537222);
			c = md5RoundH(c, d, a, b, x[i + 3], 16, -722521979);
			b = md5RoundH(b, c, d, a, x[i + 6], 23, 76029189);
			a = md5RoundH(a, b, c, d, x[i + 9], 4, -640364487);
			d = md5RoundH(d, a, b, c, x[i + 12], 11, -421815835);
			c = md5RoundH(c, d, a, b, x[i + 15], 16, 530742520);
			b = md5RoundH(b, c, d, a, x[i + 2], 23, -995338651);
			a = md5RoundI(a, b, c, d, x[i + 0], 6, -198630844);
			d = md5RoundI(d, a, b, c, x[i + 7], 10, 1126891415);
			c = md5RoundI(c, d, a, b, x[i + 14], 15, -1416354905);
			b = md5RoundI(b, c, d, a, x[i + 5], 21, -57434055);
			a = md5RoundI(a, b, c, d, x[i + 12], 6, 1700485571);
			d = md5RoundI(d, a, b, c, x[i + 3], 10, -1894986606);
			c = md5RoundI(c, d, a, b, x[i + 10], 15, -1051523);
			b = md5RoundI(b, c, d, a, x[i + 1], 21, -2054922799);
			a = md5RoundI(a, b, c, d, x[i + 8], 6, 1873313359);
			d = md5RoundI(d, a, b, c, x[i + 15], 10, -30611744);
			c = md5RoundI(c, d, a, b, x[i + 6], 15, -1560198380);
			b = md5RoundI(b, c, d, a, x[i + 13], 21, 1309151649);
			a = md5RoundI(a, b, c, d, x[i + 4], 6, -145523070);
			d = md5RoundI(d, a, b, c, x[i + 11], 10, -1120210379);
			c = md5RoundI(c, d, a, b, x[i + 2], 15, 718787259);
			b = md5RoundI(b, c, d, a, x[i + 9], 21, -343485551);

			// Adding the values saved before the block chains this block's result to all earlier
			// ones.
			a = addUnsigned(a, prevA);
			b = addUnsigned(b, prevB);
			c = addUnsigned(c, prevC);
			d = addUnsigned(d, prevD);
		}

		// The digest is a, b, c and d in that order, each written in little-endian byte order.
		return new StringBuffer().append(toHex(a)).append(toHex(b))
				.append(toHex(c)).append(toHex(d)).toString();
	}
}
