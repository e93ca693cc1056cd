/*
 * Checks FixedMath's 16.16 fixed-point functions against known values, with tolerances in 1/65536
 * units.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {
    private static final int ONE = 65536;
    /**
     * 102944 is π/2 times 65536, rounded from 102943.7.
     */
    private static final int HALF_PI = 102944;

    @Test
    public void trigonometryMatchesTheRealFunctionsInSixteenSixteen() {
        assertEquals(ONE, FixedMath.cos(0), 64);
        // 2·HALF_PI/3 is 68629, about π/3, whose cosine is one half.
        assertEquals(ONE / 2, FixedMath.cos(2 * HALF_PI / 3), 64);
        assertEquals(ONE, FixedMath.sin(HALF_PI), 64);
        assertEquals(-ONE / 2, FixedMath.sin(-HALF_PI / 3), 64);
        assertEquals(HALF_PI / 2, FixedMath.atan2(ONE, ONE), 256);
        // 3π/2 lies past π, so it wraps by 2π to −π/2.
        assertEquals(-HALF_PI, FixedMath.wrapRadians(3 * HALF_PI), 4);
    }

    @Test
    public void arithmeticKeepsSixteenBitsOfFraction() {
        assertEquals(3 * ONE / 2, FixedMath.mul(3 * ONE, ONE / 2));
        assertEquals(6 * ONE, FixedMath.div(3 * ONE, ONE / 2));
        assertEquals(3 * ONE, FixedMath.sqrt(9 * ONE), 64);
        // A 3-4-5 right triangle, so the length of (3, 4) is 5.
        assertEquals(5 * ONE, FixedMath.length2(3 * ONE, 4 * ONE), 64);
        assertEquals(ONE / 2, FixedMath.smoothStep(0, ONE, ONE / 2), 2);
    }
}
