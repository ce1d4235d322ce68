/*
 * Turns a record's integer primary key into the string id used in JSON, and turns that string back
 * into the key. Every public call goes through the single codec held in ACTIVE_CODEC. The encode
 * overloads reduce a record or key to its class and int id. decode wraps any codec failure in
 * IllegalArgumentException naming the type and id, and isValid and decodeAsKey both build on
 * decode. The other codecs implement the same private interface and can be put in that field.
 */
package net.mivivel.sql.data;

public class JsonPublicIdCodec {
	/**
	 * Only this instance is consulted, so changing it changes every id written and every id
	 * accepted; strings made by one codec need not decode under another.
	 */
	private static final Codec ACTIVE_CODEC = new RawCodec();

	public static <T extends Record<T>> String encode(T item) {
		return encode(item.getKey());
	}

	public static <T extends Record<T>> String encode(Key<T> key) {
		return encode(key.type, key.id);
	}

	public static <T extends Record<T>> String encode(Class<T> type, int pk) {
		return ACTIVE_CODEC.encode(type, pk);
	}

	/**
	 * Any codec exception is rethrown with the type and raw id; with the raw codec, "abc" fails in
	 * Integer.parseInt and surfaces here as IllegalArgumentException.
	 */
	public static <T extends Record<T>> int decode(Class<T> type, String id) {
		try {
			return ACTIVE_CODEC.decode(type, id);
		} catch (Exception exc) {
			throw new IllegalArgumentException("failed to decode key: [" + type.getSimpleName() + "][" + id + "]", exc);
		}
	}

	/**
	 * An id that decodes to 0 yields null, because Key.create returns null for id 0, so callers
	 * must handle a null key.
	 */
	public static <T extends Record<T>> Key<T> decodeAsKey(Class<T> type, String id) {
		return Key.create(type, decode(type, id));
	}

	/**
	 * Decodes and discards the result; the catch covers the wrapped IllegalArgumentException, so
	 * any string the active codec rejects gives false.
	 */
	public static <T extends Record<T>> boolean isValid(Class<T> type, String id) {
		try {
			decode(type, id);
			return true;
		} catch (Exception exc) {
			return false;
		}
	}

	private interface Codec {
		<T extends Record<T>> String encode(Class<T> type, int pk);

		<T extends Record<T>> int decode(Class<T> type, String id);
	}

	private static class RawCodec implements Codec {
		@Override
		public <T extends Record<T>> String encode(Class<T> type, int pk) {
			// Plain decimal, so pk 42 becomes "42"; the type plays no part.
			return String.valueOf(pk);
		}

		@Override
		public <T extends Record<T>> int decode(Class<T> type, String id) {
			return Integer.parseInt(id);
		}
	}

	@SuppressWarnings("unused")
	private static class DebugCodec implements Codec {
		private static final RawCodec RAW_CODEC = new RawCodec();

		@Override
		public <T extends Record<T>> String encode(Class<T> type, int pk) {
			// Prefixes the simple class name, so pk 42 of a class named User gives "User#42".
			return getPrefix(type).concat(RAW_CODEC.encode(type, pk));
		}

		@Override
		public <T extends Record<T>> int decode(Class<T> type, String id) {
			final String prefix = getPrefix(type);

			// Rejects ids made for another type before any number is parsed; "Order#42" decoded as
			// User throws here.
			if (!id.startsWith(prefix)) {
				throw new IllegalStateException("type mismatch! expected: '" + prefix + "' ID-prefix for requested type: " + type.getSimpleName()
						+ ", id='" + id + "'");
			}

			id = id.substring(prefix.length());

			return RAW_CODEC.decode(type, id);
		}

		private static String getPrefix(Class<?> type) {
			return type.getSimpleName() + "#";
		}
	}

	@SuppressWarnings("unused")
	private static class HexObfuscationCodec implements Codec {
		private static final int REVOLUTIONS = 137;
		private static final long ADD_VALUE = 2753201950343901272L;
		private static final long XOR_VALUE = 2546371445028782648L;

		@Override
		public <T extends Record<T>> String encode(Class<T> type, int pk) {
			// Mixing in the class-name hash makes the same pk encode differently for each record
			// type, so decode must be given the same type to reverse it.
			final long hash = type.getName().hashCode();
			long key = pk;

			for (int i = 0; i < REVOLUTIONS; i++) {
				key -= hash;
				// The & binds after the arithmetic and keeps the rotation in 0..63 even when the
				// sum is negative; for i = 1 it is (13 + 1 - 37) & 63 = 41 here and (13 + 1 + 37)
				// & 63 = 51 below.
				key = leftBarrelShift(key, 13 + i * i - i * 37 & 63);
				key ^= XOR_VALUE;
				key = rightBarrelShift(key, 13 + i * i + i * 37 & 63);
				key += ADD_VALUE;
			}

			return toHex(key);
		}

		@Override
		public <T extends Record<T>> int decode(Class<T> type, String id) {
			final long hash = type.getName().hashCode();
			long key = fromHex(id);

			// reverses the rounds of encode()
			for (int i = REVOLUTIONS - 1; i >= 0; i--) {
				// Each step undoes its encode counterpart in reverse order: a left rotation by the
				// amount encode rotated right, then the XOR, then a right rotation by encode's
				// left amount, so round i must use the same i.
				key -= ADD_VALUE;
				key = leftBarrelShift(key, 13 + i * i + i * 37 & 63);
				key ^= XOR_VALUE;
				key = rightBarrelShift(key, 13 + i * i - i * 37 & 63);
				key += hash;
			}

			// encode sign-extended pk to 64 bits, so keeping the low 32 bits and casting restores
			// negative keys as well.
			return (int) (key & 0xffffffffl);
		}

		private static long rightBarrelShift(long v, int n) {
			// Rotates right by n, moving the low n bits to the top; n = 0 leaves v unchanged
			// because Java reduces a shift count of 64 to 0.
			return (v & ~(0xffffffffffffffffL << n)) << 64 - n | (v & 0xffffffffffffffffL << n) >>> n;
		}

		private static long leftBarrelShift(long v, int n) {
			return (v & ~(0xffffffffffffffffL << 64 - n)) << n | (v & 0xffffffffffffffffL << 64 - n) >>> 64 - n;
		}

		/** lookup table for hex conversion */
		private static final char[] HEX_LOOKUP_TABLE = "0123456789abcdef".toCharArray();

		private static String toHex(long data) {
			// Always emits exactly 16 lowercase digits, most significant nibble first, so leading
			// zeros are kept.
			final char[] hex = new char[16];
			int pos = 0;

			int shift = 64;

			for (int i = 0; i < 8; ++i) {
				hex[pos++] = HEX_LOOKUP_TABLE[(int) (data >>> (shift -= 4)) & 0xf];
				hex[pos++] = HEX_LOOKUP_TABLE[(int) (data >>> (shift -= 4)) & 0xf];
			}

			return new String(hex);
		}

		private static long fromHex(String hex) {
			if (hex.isEmpty()) {
				throw new IllegalStateException("empty hex");
			}
			if (hex.length() % 2 != 0) {
				throw new IllegalStateException("odd hex length");
			}
			long raw = 0l;
			for (int i = 0; i < hex.length(); i++) {

				final char c = hex.charAt(i);

				int v = 0;

				if (c >= '0' && c <= '9') {
					v = c - '0';
				} else if (c >= 'a' && c <= 'f') {
					v = (c - 'a') + 10;
				} else if (c >= 'A' && c <= 'F') {
					v = (c - 'A') + 10;
				} else {
					throw new IllegalStateException("invalid char: " + c);
				}

				// Each digit shifts in 4 bits, so a 16-digit string fills the long and any earlier
				// digits in a longer string are pushed out the top.
				raw <<= 4;
				raw |= v;

			}
			return raw;
		}
	}
}
