/*
 * Supplies the MD5 step functions and a little-endian hex formatter for 32-bit words. The four
 * round methods differ only in their Boolean function and share rotateRound, which adds the
 * function value, message word and constant to the accumulator, rotates, and adds b. Message
 * padding and the block loop are not here, so callers must keep the four state words and call the
 * steps in order.
 */
package unnamed;

public final class Md5Digest {
    private String hexDigits = "0123456789abcdef";

    /**
     * Bytes come out low byte first, high nibble before low nibble within each byte, so 0x12345678
     * gives "78563412".
     */
    public final String toHex(int value) {
        String result = "";
        for (int i = 0; i <= 3; ++i) {
            int hi = value >> (i << 3) + 4 & 0xF;
            int lo = value >> (i << 3) & 0xF;
            result = new StringBuffer(String.valueOf(result)).append(this.hexDigits.charAt(hi)).append(this.hexDigits.charAt(lo)).toString();
        }
        return result;
    }

    // Adds two ints modulo 2^32, handling the sign bits separately
    public static int addUnsigned(int x, int y) {
        return (x & Integer.MAX_VALUE) + (y & Integer.MAX_VALUE) ^ (x & Integer.MIN_VALUE) ^ (y & Integer.MIN_VALUE);
    }

    private int rotateRound(int f, int acc, int b, int x, int s, int t) {
        int result = Md5Digest.addUnsigned(acc, f);
        result = Md5Digest.addUnsigned(result, x);
        result = Md5Digest.addUnsigned(result, t);
        // Rotates left by s bits; MD5 uses shift counts from 4 to 23, so both shifts stay in
        // range.
        result = result << s | result >>> 32 - s;
        result = Md5Digest.addUnsigned(result, b);
        return result;
    }

    public final int roundF(int acc, int b, int c, int d, int x, int s, int t) {
        int f = b & c | ~b & d;
        return this.rotateRound(f, acc, b, x, s, t);
    }

    public final int roundG(int acc, int b, int c, int d, int x, int s, int t) {
        int g = b & d | c & ~d;
        return this.rotateRound(g, acc, b, x, s, t);
    }

    public final int roundH(int acc, int b, int c, int d, int x, int s, int t) {
        int h = b ^ c ^ d;
        return this.rotateRound(h, acc, b, x, s, t);
    }

    public final int roundI(int acc, int b, int c, int d, int x, int s, int t) {
        int i = c ^ (b | ~d);
        return this.rotateRound(i, acc, b, x, s, t);
    }
}
