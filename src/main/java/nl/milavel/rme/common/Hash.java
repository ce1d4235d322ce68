package nl.milavel.rme.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import nl.milavel.rme.common.util.Text;

/**
 * Hashing Utils.
 */
public class Hash {
	/**
	 * Do sha1.
	 * @param data Data
	 * @return Hashed data
	 */
	public static byte[] sha1(byte[] data) {
		return sha1(data, 0, data.length);
	}

	/**
	 * Do sha1.
	 * @param data Data
	 * @param off Offset
	 * @param len Length
	 * @return Hashed data
	 */
	public static byte[] sha1(byte[] data, int off, int len) {
		return hash(data, off, len, "SHA-1");
	}

	/**
	 * UTF-8 hex sha1.
	 * @param txt Text
	 * @return Hash
	 */
	public static String utf8sha1hex(String txt) {
		return Text.toHex(sha1(Text.utf8(txt)));
	}

	/**
	 * Do sha256.
	 * @param data Data
	 * @return Hashed data
	 */
	public static byte[] sha256(byte[] data) {
		return sha256(data, 0, data.length);
	}

	/**
	 * Do sha256.
	 * @param data Data
	 * @param off Offset
	 * @param len Length
	 * @return Hashed data
	 */
	public static byte[] sha256(byte[] data, int off, int len) {
		return hash(data, off, len, "SHA-256");
	}

	/**
	 * UTF-8 hex sha256.
	 * @param txt Text
	 * @return Hash
	 */
	public static String utf8sha256hex(String txt) {
		return Text.toHex(sha256(Text.utf8(txt)));
	}

	/**
	 * UTF-8 key sha256.
	 * @param key1 Key 1
	 * @param key2 Key 2
	 * @return Hash
	 */
	public static String utf8sha256hex(String key1, String key2) {
		// not a protocol, just merge hashes of parts
		return utf8sha256hex(utf8sha256hex(key1) + ":" + utf8sha256hex(key2));
	}

	/**
	 * Hash data.
	 * @param data Data
	 * @param off Offset
	 * @param len Length
	 * @param algorithm Hash algorithm
	 * @return Hashed data
	 */
	public static byte[] hash(byte[] data, int off, int len, String algorithm) {
		try {
			// An unknown algorithm name surfaces as IllegalStateException rather than a checked
			// exception.
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Bytes flow through the digest into baos; closing before digest() ensures everything
			// written has been fed to it.
			DigestOutputStream dos = new DigestOutputStream(baos, digest);
			dos.write(data, off, len);
			dos.close();
			// A fresh MessageDigest per call means no digest state is shared between calls or
			// threads.
			return digest.digest();
		}
		catch (IOException | NoSuchAlgorithmException e) {
			// should not be
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hash a stream.
	 * @param in Input stream
	 * @param algorithm Hash algorithm
	 * @return Hashed data
	 */
	public static byte[] hash(InputStream in, String algorithm) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DigestOutputStream dos = new DigestOutputStream(baos, digest);
			// Reads until end of stream; the caller still owns in and must close it.
			copy(in, dos);
			dos.close();
			return digest.digest();
		}
		catch (IOException | NoSuchAlgorithmException e) {
			// should not be
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copy.
	 * @param src Source stream
	 * @param dst Destination stream
	 * @return Length
	 * @throws IOException Cannot be read or written to
	 */
	public static long copy(InputStream src, OutputStream dst) throws IOException {
		// Neither stream is closed here; the caller owns both.
		byte[] buf = new byte[4096];
		// A long, so totals past 2 GiB are counted without overflow.
		long sum = 0;
		int got;
		// read returns -1 only at end of stream; a zero-byte read simply loops again.
		while ((got = src.read(buf)) != -1) {
			dst.write(buf, 0, got);
			sum = sum + got;
		}
		return sum;
	}
}
