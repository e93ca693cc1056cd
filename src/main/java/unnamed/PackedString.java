/*
 * Compact string held in a byte array, either as one byte per char mapped through CharTable or as
 * two big-endian bytes per char. Read-only instances come from a String. Writable buffers, marked
 * by the high encoding bit, come from a capacity and are filled by append, appendString and
 * setChar. substitute builds a new instance with backslash placeholders replaced by argument
 * strings. copyChars moves chars between arrays of differing layouts for append, substitute and
 * copy.
 */
package unnamed;

public final class PackedString {
    // High bit: writable buffer; low 7 bits: 0 = two bytes per char (big-endian), otherwise one byte per char
    byte encoding;
    byte[] data;
    /**
     * Byte index in data where char 0 starts.
     */
    int offset;
    /**
     * Char count, not bytes; as a short it holds at most 32767.
     */
    short length;

    // Copies chars between buffers, widening single-byte chars when the target uses two bytes per char; returns bytes written
    private static int copyChars(byte[] src, int srcOff, byte[] dst, int dstOff, short charCount, int srcEnc, int dstEnc) {
        // The returned byte count follows the target layout: 3 chars into a two-byte target use 6
        // bytes.
        int bytesUsed = dstEnc == 0 ? charCount << 1 : charCount;
        // Converts when layouts differ, except that a source of 1 going into another one-byte
        // layout is copied raw.
        if (srcEnc != dstEnc && (srcEnc != 1 || dstEnc == 0)) {
            int di = dstOff;
            for (int si = srcOff; si < srcOff + charCount; si++) {
                short ch = (short)(src[si] & 0xFF);
                // Map single-byte code to its char value
                if (ch > 127) {
                    // Bytes up to 127 pass through as their own value.
                    ch = CharTable.decode(ch);
                }
                dst[di++] = (byte)(ch >> 8);
                dst[di++] = (byte)ch;
            }
        } else {
            System.arraycopy(src, srcOff, dst, dstOff, bytesUsed);
        }
        return bytesUsed;
    }

    public PackedString() {
    }

    public PackedString(String s) {
        // Not writable, so append, appendString, setChar and setLength leave it unchanged.
        encoding = 1;
        offset = 0;
        length = (short) s.length();
        data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Every char goes through CharTable.encode, not only those above 127 as in setChar.
            data[i] = (byte) CharTable.encode((short) s.charAt(i));
        }
    }

    public PackedString(int size) {
        // Writable two-byte buffer with room for size chars; nothing grows data, so callers must
        // keep the total length within size.
        encoding = (byte) 0x80;
        data = new byte[size << 1];
        offset = 0;
        length = 0;
    }

    private boolean isWritable() {
        // encoding is a signed byte, so 0x80 reads as -128 and the mask keeps that bit.
        return (encoding & ~0x7F) != 0;
    }

    public final PackedString append(PackedString other) {
        if (!isWritable()) return this;
        byte selfEnc = (byte) (encoding & 0x7F);
        byte otherEnc = (byte) (other.encoding & 0x7F);
        // Accepts the same layout, a source of 1, or any source into a two-byte buffer; any other
        // mix is ignored.
        if (otherEnc != selfEnc && otherEnc != 1 && selfEnc != 0) {
            return this;
        }
        int base = this.offset;
        // Writes after the current chars, e.g. a two-byte buffer with offset 0 and length 3
        // appends at byte 6.
        int writePos = base + (selfEnc == 0 ? length << 1 : length);
        copyChars(other.data, other.offset, this.data, writePos, other.length, otherEnc, selfEnc);
        length += other.length;
        return this;
    }

    public final PackedString appendString(String s) {
        if (!isWritable()) return this;
        short start = length;
        // Length grows first; setChar writes by index whatever the length is.
        length += s.length();
        for (int i = 0; i < s.length(); i++) {
            setChar(start + i, s.charAt(i));
        }
        return this;
    }

    public final void setChar(int index, char c) {
        if (!isWritable()) return;
        byte enc = (byte) (encoding & 0x7F);
        short val = (short) c;
        // Two-byte layouts store the char code unchanged, and one-byte layouts map codes above
        // 127.
        if (c > 127) {
            if (enc != 0) {
                val = CharTable.encode(val); // map to single-byte code
            }
        }
        // E.g. 'A' at index 2 in a two-byte buffer with offset 0 writes 0 and 65 to bytes 4 and 5.
        int pos = offset + (enc == 0 ? index << 1 : index);
        if (enc == 0) {
            data[pos++] = (byte)(val >> 8);
        }
        data[pos] = (byte)val;
    }

    public final char charAt(int index) {
        short val = getRaw(index);
        // Values in two-byte layouts are returned as stored.
        if (val > 127) {
            byte enc = (byte)(encoding & 0x7F);
            if (enc != 0) {
                return (char) CharTable.decode(val); // decode
            }
        }
        return (char) val;
    }

    /**
     * Raw stored code with no CharTable mapping; one-byte values come back as 0 to 255.
     */
    final short getRaw(int index) {
        if ((encoding & 0x7F) == 0) {
            int pos = offset + (index << 1);
            return (short)((data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF));
        } else {
            return (short)(data[offset + index] & 0xFF);
        }
    }

    // A new string: this one with each backslash followed by the char '0' + n replaced by args[n], and each
    // doubled backslash made single
    private PackedString substitute(PackedString[] args) {
        byte selfEnc = (byte)(encoding & 0x7F);
        PackedString result = new PackedString();
        // The result drops the writable bit.
        result.encoding = selfEnc;
        result.offset = 0;
        // Compute total char count for all args (each minus the two-char placeholder it replaces)
        int totalChars = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null) {
                totalChars += args[i].length - 2;
                byte argEnc = (byte)(args[i].encoding & 0x7F);
                // An argument whose layout differs from this one's and is not 1 forces the result
                // to two bytes per char.
                if (argEnc != result.encoding) {
                    if (argEnc != 1) {
                        result.encoding = 0; // mismatch -> two bytes per char
                    }
                }
            }
        }
        boolean wide = result.encoding == 0;
        // The estimate only sizes the first buffer, which is grown as needed below and trimmed at
        // the end.
        if (totalChars < 0) totalChars = 0;
        // Addition binds before the shift, so this is (totalChars + length) chars in the result
        // layout.
        result.data = new byte[(totalChars + length << (wide ? 1 : 0))];
        int totalUsed = 0;
        int selfShift = (selfEnc == 0) ? 1 : 0;
        // Walk this string, finding escape sequences (backslash followed by a placeholder char)
        int segStart = 0;
        for (int p = 0; p < length; p++) {
            // Read char at position p
            int bytePos = offset + (p << selfShift);
            int charVal;
            if (selfEnc != 0) {
                charVal = (short)(data[offset + p] & 0xFF);
            } else {
                charVal = (short)((data[bytePos] & 0xFF) << 8 | (data[bytePos + 1] & 0xFF));
            }
            // The raw code is compared, so in one-byte layouts only a stored byte of 92 counts.
            if (charVal != 92) continue; // not backslash

            // Copy literal chars from segStart to p
            short segLen = (short)(p - segStart);
            if (totalUsed + (segLen << (wide ? 1 : 0)) > result.data.length) {
                byte[] bigger = new byte[totalUsed + (segLen << (wide ? 1 : 0))];
                System.arraycopy(result.data, 0, bigger, 0, totalUsed);
                result.data = bigger;
            }
            totalUsed += copyChars(data, offset + (segStart << selfShift), result.data,
                                   totalUsed, segLen, selfEnc, result.encoding);
            // segStart stays on the backslash unless a case below moves it, so an unknown escape
            // or a trailing backslash is kept as literal text.
            segStart = p;
            p++; // advance past backslash to check next char

            if (p < length) {
                int nextBytePos = bytePos + (1 << selfShift);
                int nextChar;
                if (selfEnc != 0) {
                    nextChar = (short)(data[nextBytePos] & 0xFF);
                } else {
                    nextChar = (short)((data[nextBytePos] & 0xFF) << 8 | (data[nextBytePos + 1] & 0xFF));
                }

                if (nextChar == 92) {
                    // The second backslash opens the next literal segment, so the pair yields a
                    // single backslash.
                    segStart = p; // escaped backslash \\ -- skip one
                } else if (nextChar >= 48 && nextChar <= 90 && nextChar - 48 < args.length) {
                    int argIdx = nextChar - 48; // argument index from char code minus '0'
                    // Append the argument string
                    if (totalUsed + (args[argIdx].length << (wide ? 1 : 0)) > result.data.length) {
                        byte[] bigger = new byte[totalUsed + (args[argIdx].length << (wide ? 1 : 0))];
                        System.arraycopy(result.data, 0, bigger, 0, totalUsed);
                        result.data = bigger;
                    }
                    totalUsed += copyChars(args[argIdx].data, args[argIdx].offset,
                                           result.data, totalUsed, args[argIdx].length,
                                           (byte)(args[argIdx].encoding & 0x7F), result.encoding);
                    // Example: "a\0b" with argument "xy" copies "a", then "xy", then "b", giving
                    // "axyb" of length 4; the first buffer of 3 chars grows to 4 for the final
                    // "b".
                    segStart = p + 1; // skip both backslash and placeholder char
                }
            }
        }

        // Copy remaining literal chars
        short remaining = (short)(length - segStart);
        if (totalUsed + (remaining << (wide ? 1 : 0)) > result.data.length) {
            byte[] bigger = new byte[totalUsed + (remaining << (wide ? 1 : 0))];
            System.arraycopy(result.data, 0, bigger, 0, totalUsed);
            result.data = bigger;
        }
        totalUsed += copyChars(data, offset + (segStart << selfShift), result.data,
                               totalUsed, remaining, selfEnc, result.encoding);

        // Trim excess
        if (totalUsed < result.data.length) {
            byte[] trimmed = new byte[totalUsed];
            System.arraycopy(result.data, 0, trimmed, 0, totalUsed);
            result.data = trimmed;
        }

        // The char count follows from the byte count by the result layout.
        result.length = (short)(totalUsed >> (wide ? 1 : 0));
        return result;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            // Goes through charAt, so one-byte codes above 127 are decoded.
            sb.append(charAt(i));
        }
        return sb.toString();
    }

    // Plain copy: this string joined with an empty one, without escape processing
    public final PackedString copy() {
        PackedString empty = new PackedString("");
        byte selfEnc = (byte) (encoding & 0x7F);
        byte emptyEnc = (byte) (empty.encoding & 0x7F);
        PackedString result = new PackedString();
        result.length = (short) (length + empty.length);
        result.offset = 0;
        // The empty string always has layout 1, so the result keeps this one's layout, without the
        // writable bit.
        if (selfEnc != emptyEnc && emptyEnc != 1) {
            result.encoding = 0;
        } else {
            result.encoding = selfEnc;
        }
        result.data = new byte[result.encoding == 0 ? result.length << 1 : result.length];
        int written = copyChars(data, offset, result.data, 0, length, selfEnc, result.encoding);
        copyChars(empty.data, empty.offset, result.data, written, empty.length, emptyEnc, result.encoding);
        return result;
    }

    public final int getLength() {
        return length;
    }

    public final int getEncodingType() {
        return encoding & 0x7F;
    }

    public final PackedString substituteInt(int n) {
        // n becomes the \0 argument in decimal, e.g. "\0 pts" with 25 gives "25 pts".
        return substitute(new PackedString[]{new PackedString(n + "")});
    }

    public final PackedString substituteString(String s) {
        return substitute(new PackedString[]{new PackedString(s)});
    }

    public final void setLength(int len) {
        if (!isWritable()) return; // only writable buffers
        // Shrinks or extends the logical length only; bytes beyond the old length are not cleared.
        length = (short) len;
    }
}
