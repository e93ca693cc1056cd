/*
 * Builds SMS billing messages from a text resource of "name:value" lines. getSmsCode and
 * getFreeCode read that text, decode the stored codes with decodeCode, pick one entry when a field
 * holds several separated by ';', and splice the caller's ids into the code at its '|' marker.
 * getSmsCode returns the destination, the body, which code set was used, a description and whether
 * the destination began with X; getFreeCode returns the destination and the body. The other
 * helpers parse lines, split strings and write numbers in base 62.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PayCodeUtil {
    public static String[] getFreeCode(String spCode, String smsCode, String orderNo, String date, String price) {
        String decoded;
        String dest;
        try {
            String cfg = readConfigText();
            decoded = decodeCode(findConfigValue(cfg, "DJFreeCode"));
            dest = decodeCode(findConfigValue(cfg, "DJFreeDest"));
            // Only a ';' after the first character starts a list. The choice is the clock modulo
            // the number of codes, and the destination list must have at least that many entries.
            if (decoded.indexOf(';') > 0) {
                String[] codes = splitString(decoded, ";");
                String[] dests = splitString(dest, ";");
                int pick = (int) (System.currentTimeMillis() % codes.length);
                decoded = codes[pick];
                dest = dests[pick];
            }
            // Example: code "AB|CD" with ids "1", "2", "3", "4" and price "5" gives "AB1234CD-5".
            // A code with no '|' throws here.
            int sep = decoded.indexOf('|');
            decoded = new StringBuffer().append(decoded.substring(0, sep)).append(spCode).append(smsCode).append(orderNo).append(date).append(decoded.substring(sep + 1)).append("-").append(price).toString();
        } catch (Exception ex) {
            throw new IllegalArgumentException("未找到免费代码！");
        }
        String[] result = new String[2];
        result[0] = dest;
        result[1] = decoded;
        return result;
    }

    public static String[] getSmsCode(String spCode, String smsCode, String orderNo, String date) {
        String decoded;
        String dest;
        String desc;
        try {
            String cfg = readConfigText();
            String codeA = findConfigValue(cfg, "DJSMSCode1");
            String codeB = findConfigValue(cfg, "DJSMSCode2");
            // A code that is absent or empty counts as missing.
            if ((codeA == null || codeA.length() == 0) && (codeB == null || codeB.length() == 0)) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }
            // The second code is taken about seven times in ten, and always when the first one is missing
            if (codeB != null && codeB.length() > 0 && System.currentTimeMillis() % 10 < 7 || codeA == null || codeA.length() == 0) {
                decoded = decodeCode(codeB);
                dest = decodeCode(findConfigValue(cfg, "DJSMSDest2"));
                desc = findConfigValue(cfg, "DJSMSDesc2");
                String shortFlags = findConfigValue(cfg, "DJSMSShortCode2");
                // With a single code, the one flag value decides. With a list, flags[pick]
                // decides, so the flag list must be at least as long as the code list.
                boolean hasShort = "1".equals(shortFlags);
                if (decoded.indexOf(';') > 0) {
                    String[] codes = splitString(decoded, ";");
                    String[] dests = splitString(dest, ";");
                    String[] descs = splitString(desc, ";");
                    int pick = (int) (System.currentTimeMillis() % codes.length);
                    if (shortFlags != null && shortFlags.length() > 0) {
                        String[] flags = splitString(shortFlags, ";");
                        hasShort = "1".equals(flags[pick]);
                    }
                    decoded = codes[pick];
                    dest = dests[pick];
                    desc = descs[pick];
                }
                // A destination that starts with X in either case sends only the part before '|',
                // and the X is removed from result[0].
                boolean usesX = dest.toUpperCase().startsWith("X");
                int sep = decoded.indexOf('|');
                String payload;
                if (usesX) {
                    payload = decoded.substring(0, sep);
                } else if (hasShort) {
                    // Short mode puts a five-character base-62 code built from spCode, smsCode and
                    // the part after '|' in place of the usual ids; orderNo and date are not used.
                    payload = new StringBuffer().append(decoded.substring(0, sep)).append(buildChannelCode(spCode, smsCode, decoded.substring(sep + 1))).toString();
                } else {
                    payload = new StringBuffer().append(decoded.substring(0, sep)).append(spCode).append(smsCode).append(orderNo).append(date).append(decoded.substring(sep + 1)).toString();
                }
                String[] result = new String[5];
                result[0] = usesX ? dest.substring(1) : dest;
                result[1] = payload;
                result[2] = "2";
                result[3] = desc;
                result[4] = usesX ? "true" : "false";
                return result;
            }
            decoded = decodeCode(codeA);
            dest = decodeCode(findConfigValue(cfg, "DJSMSDest1"));
            desc = findConfigValue(cfg, "DJSMSDesc1");
            String shortFlags = findConfigValue(cfg, "DJSMSShortCode1");
            boolean hasShort = "1".equals(shortFlags);
            if (decoded.indexOf(';') > 0) {
                String[] codes = splitString(decoded, ";");
                String[] dests = splitString(dest, ";");
                String[] descs = splitString(desc, ";");
                int pick = (int) (System.currentTimeMillis() % codes.length);
                if (shortFlags != null && shortFlags.length() > 0) {
                    String[] flags = splitString(shortFlags, ";");
                    hasShort = "1".equals(flags[pick]);
                }
                decoded = codes[pick];
                dest = dests[pick];
                desc = descs[pick];
            }
            boolean usesX = dest.toUpperCase().startsWith("X");
            int sep = decoded.indexOf('|');
            String payload;
            if (usesX) {
                payload = decoded.substring(0, sep);
            } else if (hasShort) {
                payload = new StringBuffer().append(decoded.substring(0, sep)).append(buildChannelCode(spCode, smsCode, decoded.substring(sep + 1))).toString();
            } else {
                payload = new StringBuffer().append(decoded.substring(0, sep)).append(spCode).append(smsCode).append(orderNo).append(date).append(decoded.substring(sep + 1)).toString();
            }
            String[] result = new String[5];
            result[0] = usesX ? dest.substring(1) : dest;
            result[1] = payload;
            result[2] = "1";
            result[3] = desc;
            result[4] = usesX ? "true" : "false";
            return result;
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException("未找到收费代码！");
        }
    }

    /**
     * True only for text that Integer.parseInt accepts, so null, empty text and values outside the
     * int range give false.
     */
    public static boolean isNumeric(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static String readConfigText() throws IOException {
        StringBuffer sb = new StringBuffer();
        InputStream in = null;
        try {
            in = new Object().getClass().getResourceAsStream("/dcn.bin");
            byte[] buf = new byte[512];
            int read = 0;
            while ((read = in.read(buf)) > 0) {
                String chunk = new String(buf, 0, read, "UTF-8");
                sb.append(chunk);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        String text = sb.toString();
        // Carriage returns become spaces, and findConfigValue's trim removes them from line ends.
        return text.replace('\r', ' ');
    }

    private static String findConfigValue(String cfg, String name) {
        int start = 0;
        // Only lines ending in '\n' are checked. The search stops at the first line that starts
        // with a newline, or when no newline is left.
        int end = cfg.indexOf("\n");
        String line = null;
        while (end > 0) {
            line = cfg.substring(start, end).trim();
            // Matching is by prefix and the first match wins. The value is everything after the
            // first colon, or the whole line when there is no colon, since -1 + 1 is 0.
            if (line.startsWith(name)) {
                int colon = line.indexOf(':');
                return line.substring(colon + 1);
            }
            start = end + 1;
            end = cfg.indexOf("\n", start);
        }
        return null;
    }

    /**
     * Keeps empty fields, including a trailing one: "a;;b;" gives "a", "", "b", "". Empty input
     * gives one empty string.
     */
    private static String[] splitString(String input, String delimiter) {
        int start = 0;
        int end = 0;
        Vector parts = new Vector();
        int delimLen = delimiter.length();
        while (true) {
            end = input.indexOf(delimiter, start);
            if (end < start) {
                break;
            }
            if (end == start) {
                parts.addElement("");
            } else {
                parts.addElement(input.substring(start, end));
            }
            start = end + delimLen;
        }
        if (start < input.length()) {
            parts.addElement(input.substring(start));
        } else {
            parts.addElement("");
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // Drops the last character and shifts digits and upper-case letters back to their plain values
    private static String decodeCode(String payload) {
        // Empty input throws here. Digits '0'-'2' become '7'-'9' and '3'-'9' become '0'-'6';
        // letters 'A'-'C' become 'X'-'Z' and 'D'-'Z' become 'A'-'W'. Other bytes, lower case
        // included, are left as they are.
        String trimmed = payload.substring(0, payload.length() - 1);
        byte[] data = trimmed.getBytes();
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; ++i) {
            byte value = data[i];
            if (value >= 48 && value <= 57) {
                int delta = value <= 50 ? 7 : -3;
                value += delta;
            } else if (value >= 65 && value <= 90) {
                int delta = value <= 67 ? 23 : -3;
                value += delta;
            }
            result[i] = value;
        }
        return new String(result);
    }

    // Writes the joined number in base 62, left-padded with zeros to five characters
    private static String buildChannelCode(String spCode, String smsCode, String suffix) {
        // The joined decimal text must fit in an int, or parseInt throws. The limit 916132831 is
        // 62^5 - 1, the largest value five base-62 digits can hold.
        int total = Integer.parseInt(new StringBuffer().append(spCode).append(smsCode).append(suffix).toString());
        if (total > 916132831) {
            throw new IllegalArgumentException(new StringBuffer().append("cpId:").append(spCode).append("gameId:").append(smsCode).append("channelId:").append(suffix).append(", too large! unsupports!@_@").toString());
        }
        byte[] buf = new byte[200];
        int idx = 0;
        while (true) {
            // Remainders 0-9 map to '0'-'9', 10-35 to 'A'-'Z' and 36-61 to 'a'-'z', least
            // significant digit first. Example: 62 writes '0' then '1', which reverse to "10" and
            // pad to "00010".
            int rem = total % 62;
            byte code;
            if (rem >= 10 && rem < 36) {
                code = (byte) (rem - 10 + 65);
            } else if (rem >= 36 && rem < 62) {
                code = (byte) (rem - 36 + 97);
            } else {
                code = (byte) (rem + 48);
            }
            buf[idx++] = code;
            if (total < 62) {
                break;
            }
            total = (total - rem) / 62;
        }
        byte[] trimmed = compactBytes(buf);
        String text = new String(trimmed);
        int padding = 5 - text.length();
        if (padding == 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < padding; ++i) {
            sb.append('0');
        }
        sb.append(text);
        return sb.toString();
    }

    // Reverses the buffer and keeps only as many trailing bytes as there were non-zero ones
    private static byte[] compactBytes(byte[] buf) {
        // Every digit byte is a non-zero ASCII code, so count equals the number of digits written,
        // and reversing moves them to the end of temp.
        byte[] temp = new byte[buf.length];
        int count = 0;
        for (int i = 0; i < buf.length; ++i) {
            byte val = buf[i];
            if (val > 0) {
                ++count;
            }
            temp[buf.length - i - 1] = val;
        }
        byte[] result = new byte[count];
        for (int i = 0; i < count; ++i) {
            result[i] = temp[temp.length - count + i];
        }
        return result;
    }
}
