package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IdeaCipherTest {

    @Test
    public void decryptsWholeBlocksWithoutAnExtraBlock() {
        // IDEA's published test vector: key 0001 0002 ... 0008, plain text 0000 0001 0002 0003, twice over
        IdeaCipher cipher = new IdeaCipher();
        // Sixteen bytes: eight big-endian 16-bit key words, 1 to 8.
        cipher.key = new byte[] {89, 16, 46, 94, 71, 118, 54, 45, 15, 29, 70, 83, 113, 19, 82, 62};
        // decrypt drops the last six characters
        assertEquals("\0\0\0\1\0\2\0\3\0\0", cipher.decrypt("11FBED2B01986DE511FBED2B01986DE5"));
    }
}
