package unnamed;

// Chars of one-byte-per-char strings above 127: code n is char n (Latin-1), the mapping that
// PackedString's one-byte storage uses; other chars become '?'.
public final class CharTable {

    public static short decode(short code) {
        return code;
    }

    public static short encode(short ch) {
        // The mask reads ch as unsigned, so anything above 0xFF, including values with the top bit
        // set, becomes '?'.
        if ((ch & 0xFFFF) > 0xFF) {
            return '?';
        }
        return ch;
    }
}
