package nl.milavel.rme.common.util;

import java.security.SecureRandom;
import java.util.Arrays;

public class SysUtils {

    public static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException exc) {
            return false;
        }
    }

    /**
     * @return the joined bytes 'a' and 'b', enlarged respecting 'a' and 'b'.
     */
	public static byte[] join(byte[] a,byte[] b) {
		// Result length is a.length+b.length, with a's bytes first.
		byte[] join = new byte[a.length+b.length];
		System.arraycopy(a, 0, join, 0, a.length);
		System.arraycopy(b, 0, join, a.length, b.length);
		return join;
	}

    public static byte[][] split(byte[] join,int index) {
        // index must lie in 0..join.length. For {1,2,3} and index 1 this gives {1} and {2,3}.
        byte[] a = Arrays.copyOf(join,index);
        byte[] b = Arrays.copyOfRange(join,index,join.length);
        return new byte[][] {a,b};
    }

    /**
     * Like String.indexOf(), but for byte[] objects.
     */
    public static int indexOf(byte[] data,byte[] find) {
        // An empty find matches at 0. A find longer than data makes the bound negative, giving -1.
        search:
        for (int io=0; io<=data.length-find.length; io++) {
            // does data[io ...] contain 'find'?
            for (int k=0; k<find.length; k++) {
                if (data[io+k] != find[k]) {
                    continue search;
                }
            }
            return io;
        }
        return -1;
    }

    /**
     * @return simple #bits random bits
     * @see SecureRandom 
     */
    public static byte[] randomBits(int bits) {
        // Rounds up to whole bytes, for example 12 bits gives 2 bytes. The extra bits are random
        // too.
        byte[] data = new byte[(bits+7)/8];
        new SecureRandom().nextBytes(data);
        return data;
    }
}
