/**
 * 16.16 fixed point arithmetic kept in a long (48 integer bits, 16 fraction bits).
 */
public final class FixedMath {

    public static final long ONE = 65536;

    // pi and friends in 16.16
    private static final long PI = 205887;
    private static final long HALF_PI = 102944;
    private static final long TWO_PI = 411775;

    private FixedMath() {
    }

    public static long toFixed(long n) {
        // No range check: values above 2^47 lose their top bits.
        return n << 16;
    }

    // callers cast the result to int themselves
    public static long toInt(long f) {
        return f >> 16;
    }

    public static long mul(long a, long b) {
        // The raw product must fit a long. Operands near 2^31 and above need Angles.mulWide.
        return (a * b) >> 16;
    }

    // division by zero gives 0
    public static long div(long a, long b) {
        if (b == 0) {
            return 0;
        }
        // Needs |a| below about 2^47, or a << 16 overflows.
        return (a << 16) / b;
    }

    /**
     * Parses "[+-]digits[.digits]" with integer arithmetic only. Parsing
     * stops at the first character that does not fit.
     */
    public static long parse(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
        int len = s.length();
        int i = 0;
        boolean negative = false;
        if (i < len && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
            negative = s.charAt(i) == '-';
            ++i;
        }
        long whole = 0;
        while (i < len) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                break;
            }
            whole = whole * 10 + (c - '0');
            ++i;
        }
        long frac = 0;
        long scale = 1;
        if (i < len && s.charAt(i) == '.') {
            ++i;
            while (i < len) {
                char c = s.charAt(i);
                if (c < '0' || c > '9') {
                    break;
                }
                // digits past the ninth are below 16.16 precision
                if (scale < 1000000000L) {
                    frac = frac * 10 + (c - '0');
                    scale *= 10;
                }
                ++i;
            }
        }
        // Rounded to nearest: "1.5" gives (5 * 65536 + 5) / 10 = 32768, and 65536 + 32768 = 98304.
        long result = (whole << 16) + ((frac << 16) + scale / 2) / scale;
        return negative ? -result : result;
    }

    /**
     * Formats as "[-]i.dddd": four zero padded decimals, rounded.
     */
    public static String toString(long f) {
        boolean negative = f < 0;
        if (negative) {
            f = -f;
        }
        long whole = f >> 16;
        // Four decimals, rounded. A fraction of 0xFFFF rounds to 10000, which carries into the
        // whole part below.
        long frac = ((f & 0xFFFF) * 10000 + 32768) >> 16;
        if (frac >= 10000) {
            ++whole;
            frac -= 10000;
        }
        StringBuffer sb = new StringBuffer();
        // Values that round to zero print without a minus sign.
        if (negative && (whole != 0 || frac != 0)) {
            sb.append('-');
        }
        sb.append(whole);
        sb.append('.');
        if (frac < 1000) {
            sb.append('0');
        }
        if (frac < 100) {
            sb.append('0');
        }
        if (frac < 10) {
            sb.append('0');
        }
        sb.append(frac);
        return sb.toString();
    }

    /**
     * Square root of a fixed value: isqrt(f << 16). 0 for f <= 0.
     */
    public static long sqrt(long f) {
        if (f <= 0) {
            return 0;
        }
        // f << 16 would overflow: lose the lowest bits instead
        if (f > (Long.MAX_VALUE >> 16)) {
            // sqrt(f * 2^16) = sqrt(f) * 2^8.
            return isqrt(f) << 8;
        }
        return isqrt(f << 16);
    }

    /**
     * Integer square root (floor) of a non-negative long, bit by bit.
     */
    static long isqrt(long n) {
        if (n <= 0) {
            return 0;
        }
        long root = 0;
        // Starts at the largest power of four not above n.
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * Sine of fixed radians, fixed result (Taylor series to x^9 on [-pi/2,pi/2]).
     */
    public static long sin(long rad) {
        // % keeps the sign of rad, so x lies in (-2pi, 2pi) before the wrap below.
        long x = rad % TWO_PI;
        if (x > PI) {
            x -= TWO_PI;
        } else if (x < -PI) {
            x += TWO_PI;
        }
        // fold into [-pi/2, pi/2]: sin(pi - x) = sin(x)
        if (x > HALF_PI) {
            x = PI - x;
        } else if (x < -HALF_PI) {
            x = -PI - x;
        }
        long x2 = mul(x, x);
        // Taylor series in nested form: x(1 - x2/6(1 - x2/20(1 - x2/42(1 - x2/72)))).
        long r = ONE - x2 / 72;
        r = ONE - mul(x2, r) / 42;
        r = ONE - mul(x2, r) / 20;
        r = ONE - mul(x2, r) / 6;
        return mul(x, r);
    }

    public static long cos(long rad) {
        // Reducing first keeps the sum inside the range sin reduces again.
        return sin(rad % TWO_PI + HALF_PI);
    }
}
