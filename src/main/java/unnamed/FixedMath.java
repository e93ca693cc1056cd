/*
 * Fixed-point arithmetic on ints in 16.16 format, where 65536 stands for 1.0, with multiply and
 * divide done through long intermediates. It provides conversions, a table-seeded square root, a
 * polynomial cosine that sin shifts by 102944, and a ratio-to-angle routine that atan2 folds into
 * quadrants. It also has vector normalisation, interpolation and a side test for polygons. The
 * only state is the lookup tables and one static scratch array that polygonSide reuses on every
 * call.
 */
package unnamed;

public abstract class FixedMath {
    /**
     * Reused by every polygonSide call to hold the current vertex's offset from the point, instead
     * of allocating.
     */
    private static int[] scratch = new int[2];
    private static final int[] negativeTable = { 205525, 205375, 205260, 205163, 205077 };
    private static final int[] positiveTable = { 270, 512, 627, 724, 809 };
    private static final int[] sqrtTable = { 0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 
            991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448, 
            1471, 1493, 1515, 1536, 1557, 1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755 };
    /**
     * 48 entries; sqrtTableLimit takes the last value, 1755, which sqrt uses both as a scaling
     * threshold and as the lower search bound.
     */
    private static final int sqrtTableSize = sqrtTable.length;
    private static final int sqrtTableLimit = sqrtTable[sqrtTableSize - 1];

    public static final int signum(final int x) {
        if (x > 0) {
            return 1;
        } else if (x < 0) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * The cast truncates toward zero, so 1.5f gives 98304 and -0.00001f gives 0; floats beyond
     * about ±32768 saturate at the int limits.
     */
    public static int toFixed(final float f) {
        return (int)(f * 65536.0f);
    }

    public static float toFloat(final int a) {
        // Multiplies by 1.5258789E-5, the reciprocal of 65536, so toFloat(98304) is 1.5.
        return a * 1.5258789E-5f;
    }

    /**
     * The product is formed in 64 bits and then shifted back by 16, so only the final result must
     * fit an int: mul(131072, 98304) = 196608, that is 2.0 × 1.5 = 3.0.
     */
    public static final int mul(final int a, final int b) {
        return (int)((long)a * (long)b >> 16);
    }

    /**
     * Shifts the dividend left by 16 in 64 bits before dividing, so div(65536, 131072) = 32768; b
     * == 0 throws ArithmeticException.
     */
    public static final int div(final int a, final int b) {
        return (int)(((long)a << 16) / b);
    }

    /**
     * Both products and their sum stay in 64 bits until the single shift; only the final cast can
     * truncate a very large result.
     */
    private static int dot2(final int[] v1, final int[] v2) {
        return (int)((long)v1[0] * (long)v2[0] + (long)v1[1] * (long)v2[1] >> 16);
    }

    private static int dot3(final int[] v1, final int[] v2) {
        return (int)((long)v1[0] * (long)v2[0] + (long)v1[1] * (long)v2[1] + (long)v1[2] * (long)v2[2] >> 16);
    }

    public static final int squaredLength2(final int u, final int v) {
        return (int)((long)u * (long)u + (long)v * (long)v >> 16);
    }

    /**
     * Same sum as squaredLength2, passed to sqrt: (196608, 262144) gives about 327680.
     */
    public static final int length2(final int u, final int v) {
        return sqrt((int)((long)u * (long)u + (long)v * (long)v >> 16));
    }

    public static final int squaredLength(final int[] v) {
        return dot3(v, v);
    }

    public static final int degToRad(final int d) {
        return mul(d, 1144);
    }

    public static final int radToDeg(final int r) {
        return mul(r, 3754936);
    }

    /**
     * Subtracts rad / 411775 whole multiples, with Math.max forcing at least one. So 300000
     * becomes 300000 − 411775 = −111775 and 500000 becomes 88225. Negative inputs mirror this.
     */
    public static final int wrapRadians(int rad) {
        if (rad > 205887) {
            rad -= Math.max(1, rad / 411775) * 411775;
        } else if (rad < -205887) {
            rad += Math.max(1, -rad / 411775) * 411775;
        }
        return rad;
    }

    /**
     * Same folding with 11796480 and 23592960: 30000000 loses one multiple and becomes 6407040.
     */
    public static final int wrapDegrees(int deg) {
        if (deg > 11796480) {
            deg -= Math.max(1, deg / 23592960) * 23592960;
        } else if (deg < -11796480) {
            deg += Math.max(1, -deg / 23592960) * 23592960;
        }
        return deg;
    }

    public static int angleDiff(final int a, final int b) {
        return wrapRadians(b - a);
    }

    public static final int cos(final int rad) {
        final int sign = (rad >= 0) ? 1 : -1;
        // sign * rad is the absolute value, so a negative angle gives the same result as its
        // positive counterpart. The shift binds after the multiply and doubles that value before
        // the 20861 scale.
        final int scaled = sign * rad << 1;
        // The mask keeps 18 bits: two quadrant bits above a 16-bit fraction. Anything higher wraps
        // away.
        final int angle = mul(scaled, 20861) & 0x3FFFF;
        
        final int quadrant = angle >> 16 & 0x3;
        int t = angle & 0xFFFF;
        int sc = 1;
        // Odd quadrants mirror the fraction to 65536 − t and flip the sign, and bit 1 flips it
        // again. Quadrants 0 and 3 therefore come out positive, and 1 and 2 negative.
        if ((quadrant & 0x1) != 0x0) {
            sc = -sc;
            t = 65536 - t;
        }
        if ((quadrant & 0x2) != 0x0) {
            sc = -sc;
        }
        // The fraction is scaled by 205887 and halved. Then an even polynomial in t is evaluated
        // at four times the 16.16 scale (262144 as its constant), and the final >> 2 brings the
        // signed result back.
        t = mul(t, 205887) >> 1;
        
        final int squared = mul(t, t);
        final int term2 = squared << 1;
        final int product4 = mul(squared, term2);
        
        final int term4 = mul(product4, 5461);
        final int product6 = mul(squared, term4);
        
        final int term6 = mul(product6, 2185);
        final int product8 = mul(squared, term6);
        
        final int term8 = mul(product8, 1170);
        int result = 262144 - term2 + term4 - term6 + term8;
        
        return result * sc >> 2;
    }

    /**
     * Maps a 16.16 ratio to an angle that falls as a rises: 205887 at or below −65536, 102944 at 0
     * and 0 at or above 65536. The five values nearest each end come from the tables:
     * −65535..−65531 index negativeTable by a + 65535, and 65531..65535 index positiveTable by
     * 65535 − a.
     */
    private static int arcTan(int a) {
        if (a <= -65536) {
            return 205887;
        }
        if (a + 65535 < negativeTable.length) {
            return negativeTable[a + 65535];
        }
        if (a >= 65536) {
            return 0;
        }
        if (65535 - a < positiveTable.length) {
            return positiveTable[65535 - a];
        }
        final long d = (long)a * a;
        if (a > 46661) {
            // 4294967296 is 65536 squared, so this passes sqrt(1 − a²) in 16.16 to the recursive
            // call; the + 32768 rounds before the shift.
            return 102944 - arcTan(sqrt((int)(4294967296L - d + 32768L >> 16)));
        }
        if (a < -46661) {
            return 102944 + arcTan(sqrt((int)(4294967296L - d + 32768L >> 16)));
        }
        // t is a² rounded to 16.16; the result is 102944 minus a and minus three further weighted
        // terms in a·t, a·t² and a·t³.
        final int t = (int)(d + 32768L >> 16);
        return -a - mul(10923, mul(a, t)) - mul(4915, mul(mul(a, t), t)) - mul(2926, mul(mul(mul(a, t), t), t)) + 102944;
    }

    public static final int sin(final int rad) {
        return cos(rad - 102944);
    }

    /**
     * Negative input gives 0, and inputs below 48 read sqrtTable directly. Other inputs below 1755
     * are multiplied by 4 and inputs above 4194304 divided by 4. Because the root of 4·x is twice
     * the root of x, the answer is halved or doubled back at the end.
     */
    public static final int sqrt(final int x) {
        if (x < 0) {
            return 0;
        }
        if (x < sqrtTableSize) {
            return sqrtTable[x];
        }
        int base = x;
        if (x < sqrtTableLimit) {
            base <<= 2;
        } else if (x > 4194304) {
            base >>= 2;
        }
        int t = 0;
        // Inputs near 65536 take the mean of base and 65536 instead of searching.
        if (base > 65200 && base < 65800) {
            t = base + 65536 >> 1;
        } else {
            // Upper bound for the 13-step bisection, capped at 8388608; the lower bound starts at
            // 1755.
            int a = (base >> 3) + 131072;
            if (a > 8388608) {
                a = 8388608;
            }
            int b = sqrtTableLimit;
            t = a + b >> 1;
            for (int i = 0; i < 13; ++i) {
                // a tracks the upper bound and b the lower: a square above base pulls a down to t.
                if (mul(t, t) > base) {
                    a = t;
                } else {
                    b = t;
                }
                t = a + b >> 1;
            }
        }
        if (x < sqrtTableLimit) {
            t >>= 1;
        } else if (x > 4194304) {
            t <<= 1;
        }
        return t;
    }

    /**
     * Scales to length 65536; a zero-length vector gets scale 0, so both components become 0.
     */
    public static final void normalize2(final int[] v) {
        int len = sqrt(dot2(v, v));
        int scale = 0;
        if (len > 0) {
            scale = div(65536, len);
        }
        v[0] = mul(v[0], scale);
        v[1] = mul(v[1], scale);
        // Axis-aligned results are snapped to exactly ±65536 to absorb rounding. Example: (0,
        // 196608) has length near 196608 and scale near 21845, mul gives 65535, and the snap turns
        // it into 65536. A zero vector ends as (0, 65536) because 0 counts as non-negative.
        if (v[0] == 0 && Math.abs(v[1]) != 65536) {
            v[1] = ((v[1] >= 0) ? 65536 : -65536);
        } else if (v[1] == 0 && Math.abs(v[0]) != 65536) {
            v[0] = ((v[0] >= 0) ? 65536 : -65536);
        }
    }

    public static final void normalize3(final int[] v) {
        final int len = sqrt(dot3(v, v));
        int scale = 0;
        if (len > 0) {
            scale = div(65536, len);
        }
        v[0] = mul(v[0], scale);
        v[1] = mul(v[1], scale);
        v[2] = mul(v[2], scale);
        // A zero vector matches this first branch and ends as (0, 0, 65536).
        if (v[0] == 0 && v[1] == 0 && Math.abs(v[2]) != 65536) {
            v[2] = ((v[2] >= 0) ? 65536 : -65536);
        } else if (v[0] == 0 && v[2] == 0 && Math.abs(v[1]) != 65536) {
            v[1] = ((v[1] >= 0) ? 65536 : -65536);
        } else if (v[1] == 0 && v[2] == 0 && Math.abs(v[0]) != 65536) {
            v[0] = ((v[0] >= 0) ? 65536 : -65536);
        }
    }

    public static final int smoothStep(final int e0, final int e1, final int x) {
        if (x < e0) {
            return 0;
        }
        if (x >= e1) {
            return 65536;
        }
        // The guards let the divide run only when e0 ≤ x < e1, so the divisor is positive. The
        // return is 3q² − 2q³: at the midpoint q = 32768, q² = 16384 and q³ = 8192, giving 49152 −
        // 16384 = 32768.
        int q = div(x - e0, e1 - e0);
        final int t = q;
        q = mul(q, q);
        final int t2 = mul(q, t);
        return q * 3 + -2 * t2;
    }

    public static int ratioClamped(final int e0, final int e1, final int x) {
        if (x < e0) {
            return 0;
        }
        if (x >= e1) {
            return 65536;
        }
        // Same guards as smoothStep; e0 = 0, e1 = 10 and x = 5 give 32768.
        return div(x - e0, e1 - e0);
    }

    /**
     * u = 0 is tested first, so (0, 0) returns 0. Otherwise arcTan gets |v| over the length of (u,
     * v), a value in 0..65536 that yields 0..102944. The branches then fold that by sign: both
     * positive keep it, u < 0 with v > 0 negates it, u > 0 with v < 0 takes 205887 − x, and both
     * negative subtract 205887. If length2 rounds to 0, |v| itself is passed.
     */
    public static final int atan2(final int u, final int v) {
        if (u == 0) {
            if (v < 0) {
                return 205887;
            }
            return 0;
        }
        else if (v == 0) {
            if (u < 0) {
                return -102944;
            }
            return 102944;
        }
        else {
            final int h = length2(u, v);
            final int b = (v < 0) ? (-v) : v;
            int x = arcTan((h > 0) ? div(b, h) : b);
            if (u < 0 && v < 0) {
                x -= 205887;
            } else if (u < 0 && v > 0) {
                x = -x;
            } else if (u > 0 && v < 0) {
                x = 205887 - x;
            }
            return x;
        }
    }

    /**
     * cos(ang − 102944) equals sin(ang) as this class defines it. vec therefore becomes the
     * angle-sum pair built from ang and the given cos and sin values.
     */
    public static void rotateVector(int cos, int sin, int[] vec, int ang) {
        vec[0] = mul(cos(ang), cos) - mul(cos(ang - 102944), sin);
        vec[1] = mul(cos(ang - 102944), cos) + mul(cos(ang), sin);
    }

    /**
     * u and v must be different arrays; with the same array, v[1] would read the value just
     * written to index 0.
     */
    public static void perpendicular(int[] u, int[] v) {
        v[0] = -u[1];
        v[1] = u[0];
    }

    /**
     * Tests the sign of n dotted with each vertex minus point, taking vertex indices 0 and 2 as
     * its two coordinates. It returns 0 as soon as both signs have appeared, and 1 if only
     * positives occurred. Otherwise it returns −1, which includes an empty polygon or every dot
     * product being 0.
     */
    public static byte polygonSide(final int[][] poly, final int[] n, final int[] point) {
        int r = 0;
        int l = 0;
        for (int i = 0; i < poly.length; ++i) {
            FixedMath.scratch[0] = poly[i][0] - point[0];
            FixedMath.scratch[1] = poly[i][2] - point[1];
            final int d = dot2(n, FixedMath.scratch);
            if (d > 0) {
                ++r;
            }
            else if (d < 0) {
                ++l;
            }
            if (l > 0 && r > 0) {
                return 0;
            }
        }
        if (r > 0) {
            return 1;
        }
        return -1;
    }
    
    /**
     * t = 32768 gives the midpoint: lerp(0, 131072, 32768) = 65536. A t outside 0..65536
     * extrapolates.
     */
    public static int lerp(int a, int b, int t) {
        return a + mul(b - a, t);
    }
}
