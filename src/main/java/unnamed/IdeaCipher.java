/*
 * Decrypts hex strings with the IDEA block cipher under the public key field. decrypt turns the
 * hex into bytes, and processBlocks builds the 52 encryption subkeys, inverts them into a
 * decryption schedule and runs each 8-byte block through eight rounds and an output step.
 * mulModular and inverseModular supply the arithmetic modulo 65537. Any failure is printed, and
 * the result is then an empty string.
 */
package unnamed;

public final class IdeaCipher {
    /**
     * Must be set before decrypt. Only its first 16 bytes are used, and a shorter key is filled
     * out by padBlock. A null key ends in an empty result.
     */
    public byte[] key;

    public final String decrypt(String hexText) {
        String result = "";
        try {
            byte[] encrypted = hexToBytes(hexText.getBytes());
            byte[] decrypted = processBlocks(this.key, encrypted, false);
            String text = new String(decrypted);
            // The last six characters of the plain text are dropped; text shorter than six throws,
            // and the result stays empty.
            result = text.substring(0, text.length() - 6);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private static int readWord(byte[] src, int idx) {
        // Big-endian 16-bit word; the masks undo Java's sign extension, so bytes 0x12 and 0xF0
        // give 0x12F0.
        return (src[idx] << 8 & 0xFF00) + (src[idx + 1] & 0xFF);
    }

    private static void writeWord(int value, byte[] dst, int idx) {
        dst[idx] = (byte) (value >>> 8);
        dst[idx + 1] = (byte) value;
    }

    // Multiplication modulo 65537, with 0 standing for 65536
    private static int mulModular(int a, int b) {
        int result;
        if (a == 0) {
            // A zero operand stands for 65536, which is -1 modulo 65537, so the product is -b,
            // that is 65537 - b. When both are 0 this gives 65537, which masks to 1, and 65536
            // squared is indeed 1.
            result = 65537 - b;
        } else if (b == 0) {
            result = 65537 - a;
        } else {
            int product = a * b;
            int lo = product & 0xFFFF;
            int hi = product >>> 16;
            // Since 65536 is -1 modulo 65537, hi*65536 + lo reduces to lo - hi, plus 1 when that
            // would go negative. Example: 256*256 gives lo 0 and hi 1, so the result is 0, which
            // stands for 65536 or -1.
            result = lo - hi + (lo < hi ? 1 : 0);
        }
        return result &= 0xFFFF;
    }

    // Multiplicative inverse modulo 65537
    private static int inverseModular(int value) {
        // 0 (standing for 65536, that is -1) and 1 are their own inverses.
        if (value < 2) {
            return value;
        }
        int t0 = 1;
        int t1 = 65537 / value;
        int r0 = 65537 % value;
        // Extended Euclid that takes turns between the two remainders, with the first division of
        // 65537 done before the loop. Example: for 2, t1 is 32768 and r0 is 1, so the loop is
        // skipped and the result is 1 - 32768 masked, which is 32769; 2*32769 = 65538 ≡ 1.
        while (r0 != 1) {
            int q = value / r0;
            value %= r0;
            t0 = t0 + t1 * q & 0xFFFF;
            if (value == 1) {
                return t0;
            }
            q = r0 / value;
            r0 %= value;
            t1 = t1 + t0 * q & 0xFFFF;
        }
        return 1 - t1 & 0xFFFF;
    }

    private static byte[] padBlock(byte[] src, int blockSize) {
        int length = src.length;
        // n runs from 1 to blockSize, so input that is already aligned still gains a full block of
        // value blockSize; a 16-byte key becomes 32 bytes, of which only the first 16 are read.
        int n = blockSize - length % blockSize;
        byte[] result = new byte[length + n];
        System.arraycopy(src, 0, result, 0, length);
        for (int i = length; i < result.length; ++i) {
            result[i] = (byte) n;
        }
        return result;
    }

    // Runs each 8-byte block through IDEA with the decryption key schedule built from the first 16 key bytes
    private byte[] processBlocks(byte[] keyBytes, byte[] data, boolean flag) {
        keyBytes = IdeaCipher.padBlock(keyBytes, 16);
        if (data.length % 8 != 0) {
            data = IdeaCipher.padBlock(data, 8);
        }
        int blockCount = data.length / 8;
        byte[] result = new byte[data.length];
        int block = 0;
        while (block < blockCount) {
            int lo;
            int hi;
            byte[] ks = new byte[16];
            byte[] block8 = new byte[8];
            System.arraycopy(keyBytes, 0, ks, 0, 16);
            System.arraycopy(data, block * 8, block8, 0, 8);
            int idx = 0;
            byte[] output = new byte[8];
            byte[] key2 = ks;
            byte[] tmp = null;
            int[] ek = new int[52];
            if (key2.length < 16) {
                tmp = new byte[16];
                System.arraycopy(key2, 0, tmp, tmp.length - key2.length, key2.length);
                key2 = tmp;
            }
            // The first eight subkeys are the key's eight big-endian words.
            for (idx = 0; idx < 8; ++idx) {
                ek[idx] = IdeaCipher.readWord(key2, idx << 1);
            }
            // Later subkeys come from the key rotated left 25 bits per group of eight: each takes
            // the low 7 bits of one earlier word and the top 9 bits of the next. The offsets pick
            // that neighbour pair at the group's wrap-around, so ek[8] is ek[1]'s low 7 bits
            // followed by ek[2]'s top 9 bits.
            for (idx = 8; idx < 52; ++idx) {
                int val;
                if ((idx & 7) < 6) {
                    int hi2 = ek[idx - 7] & 0x7F;
                    int lo2 = ek[idx - 6] >> 7;
                    val = hi2 << 9 | lo2;
                    ek[idx] = val & 0xFFFF;
                    continue;
                }
                if ((idx & 7) == 6) {
                    int hi2 = ek[idx - 7] & 0x7F;
                    int lo2 = ek[idx - 14] >> 7;
                    val = hi2 << 9 | lo2;
                    ek[idx] = val & 0xFFFF;
                    continue;
                }
                int hi2 = ek[idx - 15] & 0x7F;
                int lo2 = ek[idx - 14] >> 7;
                val = hi2 << 9 | lo2;
                ek[idx] = val & 0xFFFF;
            }
            // The decryption schedule is filled from the end. The first encryption round's
            // multiplicative keys are inverted and its additive keys negated, and they land in the
            // last four slots.
            idx = 52;
            int src = 0;
            int[] keys = new int[52];
            lo = IdeaCipher.inverseModular(ek[src++]);
            hi = 0 - ek[src++] & 0xFFFF;
            int inv1 = 0 - ek[src++] & 0xFFFF;
            int inv0 = IdeaCipher.inverseModular(ek[src++]);
            keys[--idx] = inv0;
            keys[--idx] = inv1;
            keys[--idx] = hi;
            keys[--idx] = lo;
            // For the middle rounds the two mixing keys are copied as they are, and the two
            // negated additive keys are stored swapped (t3 before t2) to match the swap of the
            // middle words between rounds.
            for (int r = 1; r < 8; ++r) {
                int t5a = ek[src++];
                int t5b = ek[src++];
                keys[--idx] = t5b;
                keys[--idx] = t5a;
                int t4 = IdeaCipher.inverseModular(ek[src++]);
                int t3 = 0 - ek[src++] & 0xFFFF;
                int t2 = 0 - ek[src++] & 0xFFFF;
                int t1 = IdeaCipher.inverseModular(ek[src++]);
                keys[--idx] = t1;
                keys[--idx] = t3;
                keys[--idx] = t2;
                keys[--idx] = t4;
            }
            int t5a = ek[src++];
            int t5b = ek[src++];
            keys[--idx] = t5b;
            keys[--idx] = t5a;
            lo = IdeaCipher.inverseModular(ek[src++]);
            hi = 0 - ek[src++] & 0xFFFF;
            inv1 = 0 - ek[src++] & 0xFFFF;
            inv0 = IdeaCipher.inverseModular(ek[src]);
            keys[--idx] = inv0;
            keys[--idx] = inv1;
            keys[--idx] = hi;
            keys[--idx] = lo;
            // Eight rounds use six keys each (k 0 to 47), and the output step uses keys 48 to 51.
            int k = 0;
            int word0 = IdeaCipher.readWord(block8, 0);
            int word1 = IdeaCipher.readWord(block8, 2);
            int word2 = IdeaCipher.readWord(block8, 4);
            int word3 = IdeaCipher.readWord(block8, 6);
            for (int round = 0; round < 8; ++round) {
                int o0 = IdeaCipher.mulModular(word0, keys[k++]);
                int o1 = word1 + keys[k++] & 0xFFFF;
                int o2 = word2 + keys[k++] & 0xFFFF;
                int o3 = IdeaCipher.mulModular(word3, keys[k++]);
                int t0 = o0 ^ o2;
                int t1 = o1 ^ o3;
                t0 = IdeaCipher.mulModular(t0, keys[k++]);
                int hiT = IdeaCipher.mulModular(t1 + t0 & 0xFFFF, keys[k++]);
                int loT = t0 + hiT & 0xFFFF;
                word0 = o0 ^ hiT;
                word3 = o3 ^ loT;
                word1 = hiT ^ o2;
                word2 = loT ^ o1;
            }
            // The output step pairs word2 and word1 the other way round, which undoes the last
            // round's swap. The sums are not masked here because writeWord keeps only the low 16
            // bits.
            word0 = IdeaCipher.mulModular(word0, keys[k++]);
            word2 += keys[k++];
            word1 += keys[k++];
            word3 = IdeaCipher.mulModular(word3, keys[k]);
            IdeaCipher.writeWord(word0, output, 0);
            IdeaCipher.writeWord(word2, output, 2);
            IdeaCipher.writeWord(word1, output, 4);
            IdeaCipher.writeWord(word3, output, 6);
            System.arraycopy(output, 0, result, block * 8, 8);
            ++block;
        }
        return result;
    }

    /**
     * Each pair of ASCII hex characters becomes one byte. An odd length or a non-hex pair throws,
     * and decrypt catches it.
     */
    private static byte[] hexToBytes(byte[] hex) {
        int i;
        if (hex.length % 2 != 0) {
            throw new IllegalArgumentException("Length Not Double Num");
        }
        byte[] bytes = new byte[hex.length / 2];
        for (i = 0; i < hex.length; i += 2) {
            String pair = new String(hex, i, 2);
            bytes[i / 2] = (byte) Integer.parseInt(pair, 16);
        }
        return bytes;
    }
}
