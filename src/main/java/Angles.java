/**
 * A 2D segment in 16.16 fixed point: start S and vector V (end = S + V).
 * Also holds the angle helpers.
 */
public final class Angles {

    // one time step / sweep limit
    public static final long FULL = FixedMath.ONE;
    public static final long halfTurn = FixedMath.toFixed(180);
    public static final long fullTurn = FixedMath.toFixed(360);

    // atan(r) in fixed degrees for r in [0,1]: odd polynomial, error ~1e-3 deg
    private static final long ATAN1 = 3754433;
    private static final long ATAN3 = -1240254;
    private static final long ATAN5 = 676418;
    private static final long ATAN7 = -319669;
    private static final long ATAN9 = 78234;

    // products of two operands below this fit a long directly
    private static final long SAFE = 1L << 31;

    /**
     * Both arrays are handed out live by getStart and getVector, so callers' writes move this
     * segment.
     */
    private long[] start = new long[2];
    private long[] vector = new long[2];

    public Angles() {
    }

    public Angles(long vx, long vy) {
        vector[0] = vx;
        vector[1] = vy;
    }

    public Angles(long x1, long y1, long x2, long y2) {
        start[0] = x1;
        start[1] = y1;
        vector[0] = x2 - x1;
        vector[1] = y2 - y1;
    }

    // fixed degrees to fixed radians (1144 = pi/180 in 16.16)
    public static long toRadians(long deg) {
        // For example, 90 degrees is 5898240, and 5898240 * 1144 >> 16 = 102960, close to pi/2 =
        // 102944.
        return FixedMath.mul(deg, 1144);
    }

    /**
     * Direction of p1->p2 in fixed degrees [0,360). 0 is screen up, angles grow
     * counter-clockwise on screen: up-left is 45, left 90, up-right 315.
     */
    public static long angleOf(long x1, long y1, long x2, long y2) {
        // rotate so that "up" lies on the +x axis of a y-up frame
        long ax = y1 - y2;
        // ax is how far p2 lies above p1 (screen y grows down) and ay how far it lies left. So
        // up-left gives ax = ay > 0 and an angle of 45.
        long ay = x1 - x2;
        long a = ax < 0 ? -ax : ax;
        long b = ay < 0 ? -ay : ay;
        if (a == 0 && b == 0) {
            return 0;
        }
        // keep a << 16 inside a long
        while (a > (1L << 46) || b > (1L << 46)) {
            // Halving both keeps their ratio, so only the lowest bits of the angle change.
            a >>= 1;
            b >>= 1;
        }
        long base;
        // Dividing the smaller by the larger keeps the ratio in [0,1], the range atanDeg covers.
        // Steeper directions use atan(x) = 90 - atan(1/x).
        if (b <= a) {
            base = atanDeg(FixedMath.div(b, a));
        } else {
            base = FixedMath.toFixed(90) - atanDeg(FixedMath.div(a, b));
        }
        long angle;
        // Quadrants: ay < 0 (right of p1) mirrors the angle to 360 - base, so up-right at 45 gives
        // 315. ax < 0 (below p1) reflects about 180.
        if (ax >= 0) {
            angle = ay >= 0 ? base : fullTurn - base;
        } else {
            angle = ay >= 0 ? halfTurn - base : halfTurn + base;
        }
        // A ratio tiny enough to round base to 0 makes 360 - 0. Wrapping keeps the result below
        // 360.
        if (angle >= fullTurn) {
            angle -= fullTurn;
        }
        return angle;
    }

    // atan of a fixed ratio in [0,1], fixed degrees
    private static long atanDeg(long r) {
        // Horner form in r squared: r(A1 + r2(A3 + r2(A5 + r2(A7 + r2 A9)))).
        long r2 = FixedMath.mul(r, r);
        long p = ATAN7 + FixedMath.mul(r2, ATAN9);
        p = ATAN5 + FixedMath.mul(r2, p);
        p = ATAN3 + FixedMath.mul(r2, p);
        p = ATAN1 + FixedMath.mul(r2, p);
        return FixedMath.mul(r, p);
    }

    // inclusive box test
    public static boolean boxesOverlap(long aMinX, long aMinY, long aMaxX, long aMaxY,
            long bMinX, long bMinY, long bMaxX, long bMaxY) {
        return aMinX <= bMaxX && bMinX <= aMaxX && aMinY <= bMaxY && bMinY <= aMaxY;
    }

    // fixed multiply that survives operands above 2^31 (ground edges are 2^31 long)
    private static long mulWide(long a, long b) {
        // Both operands are below 2^31, so their product is below 2^62 and fits.
        if (a < SAFE && a > -SAFE && b < SAFE && b > -SAFE) {
            return (a * b) >> 16;
        }
        // a splits into (a >> 16) * 2^16 + (a & 0xFFFF). The high part times b needs no shift, and
        // the low 16 bits are never negative, so a negative a splits exactly too.
        return (a >> 16) * b + (((a & 0xFFFF) * b) >> 16);
    }

    // fixed divide that survives a large dividend; 0 for b == 0
    private static long divWide(long a, long b) {
        if (b == 0) {
            return 0;
        }
        // a << 16 fits a long only while |a| stays below about 2^47.
        if (a < (1L << 46) && a > -(1L << 46)) {
            return (a << 16) / b;
        }
        long q = a / b;
        // Long division: the whole quotient first, then the remainder. The remainder is smaller
        // than |b|, so shifting it is safe for any b below 2^47.
        return (q << 16) + ((a - q * b) << 16) / b;
    }

    private static long dot(long ax, long ay, long bx, long by) {
        return mulWide(ax, bx) + mulWide(ay, by);
    }

    // 2D cross product ax*by - ay*bx
    private static long perp(long ax, long ay, long bx, long by) {
        return mulWide(ax, by) - mulWide(ay, bx);
    }

    public final void set(long vx, long vy) {
        vector[0] = vx;
        vector[1] = vy;
    }

    // the live vector array: writes change this segment
    public final long[] getVector() {
        return vector;
    }

    // new array V/|V|; {0,0} for the zero vector
    public final long[] unit() {
        long len = length();
        if (len == 0) {
            return new long[2];
        }
        return new long[] { divWide(vector[0], len), divWide(vector[1], len) };
    }

    public final long length() {
        long x = vector[0] < 0 ? -vector[0] : vector[0];
        long y = vector[1] < 0 ? -vector[1] : vector[1];
        // pre-shift so x*x + y*y stays inside a long
        int shift = 0;
        // After the loop x and y are below 2^30, so x*x + y*y stays below 2^61.
        while (x >= (1L << 30) || y >= (1L << 30)) {
            x >>= 1;
            y >>= 1;
            ++shift;
        }
        // The root of raw squared parts is already the raw 16.16 length. Shifting back loses the
        // low bits dropped above.
        return FixedMath.isqrt(x * x + y * y) << shift;
    }

    // V = unit * max
    public final void clamp(long max) {
        long[] u = unit();
        // A zero vector stays zero, because unit() then gives {0,0}.
        vector[0] = FixedMath.mul(u[0], max);
        vector[1] = FixedMath.mul(u[1], max);
    }

    /**
     * Dot product V.Vo; callers only test its sign (before start / past end /
     * ahead of the motion).
     */
    public final long dot(Angles o) {
        return dot(vector[0], vector[1], o.vector[0], o.vector[1]);
    }

    // new (V.Uo)Uo, the part of V along o
    public final long[] project(Angles o) {
        long[] u = o.unit();
        long d = dot(vector[0], vector[1], u[0], u[1]);
        return new long[] { FixedMath.mul(d, u[0]), FixedMath.mul(d, u[1]) };
    }

    // new V - project(o), the part of V perpendicular to o
    public final long[] offsetTo(Angles o) {
        long[] p = project(o);
        p[0] = vector[0] - p[0];
        p[1] = vector[1] - p[1];
        return p;
    }

    // new (-Vy, Vx)
    public final long[] normal() {
        return new long[] { -vector[1], vector[0] };
    }

    // out = 2(V.T)T - V: V mirrored about the line along t
    public final void reflect(long[] out, Angles t) {
        long[] u = t.unit();
        long d = dot(vector[0], vector[1], u[0], u[1]);
        long rx = 2 * FixedMath.mul(d, u[0]) - vector[0];
        long ry = 2 * FixedMath.mul(d, u[1]) - vector[1];
        out[0] = rx;
        out[1] = ry;
    }

    /**
     * Fraction t in [0,limit] of V at which S + tV meets segment e, or -1
     * when parallel or missing. The hit point goes to out.
     */
    public final long intersect(long[] out, Angles e, long limit) {
        // Cross product V x Ve; 0 means parallel lines or a zero-length vector.
        long denom = perp(vector[0], vector[1], e.vector[0], e.vector[1]);
        if (denom == 0) {
            return -1;
        }
        long wx = e.start[0] - start[0];
        long wy = e.start[1] - start[1];
        // Solving S + tV = Se + sVe gives t = (W x Ve) / (V x Ve) and s = (W x V) / (V x Ve), with
        // W = Se - S.
        long tNum = perp(wx, wy, e.vector[0], e.vector[1]);
        long sNum = perp(wx, wy, vector[0], vector[1]);
        // With a positive denominator, the range tests below compare numerators without dividing.
        if (denom < 0) {
            denom = -denom;
            tNum = -tNum;
            sNum = -sNum;
        }
        // range checks before dividing
        if (tNum < 0 || sNum < 0 || sNum > denom || tNum > mulWide(denom, limit)) {
            return -1;
        }
        long t = divWide(tNum, denom);
        // Truncation in mulWide and divWide can leave t just past limit.
        if (t > limit) {
            t = limit;
        }
        out[0] = start[0] + mulWide(vector[0], t);
        out[1] = start[1] + mulWide(vector[1], t);
        return t;
    }

    // S = (x, y), V kept
    public final void moveTo(long x, long y) {
        start[0] = x;
        start[1] = y;
    }

    // moves the start, the end stays
    public final void setStart(long x, long y) {
        // The end is taken before start is overwritten.
        long ex = start[0] + vector[0];
        long ey = start[1] + vector[1];
        start[0] = x;
        start[1] = y;
        vector[0] = ex - x;
        vector[1] = ey - y;
    }

    // moves the end, the start stays
    public final void setEnd(long x, long y) {
        vector[0] = x - start[0];
        vector[1] = y - start[1];
    }

    // the live start array
    public final long[] getStart() {
        return start;
    }

    public final long[] getEnd() {
        return new long[] { start[0] + vector[0], start[1] + vector[1] };
    }

    public final String toString() {
        // StringBuffer: CLDC has no StringBuilder for '+' to compile into
        StringBuffer sb = new StringBuffer("Angles(");
        sb.append(FixedMath.toString(start[0])).append(',').append(FixedMath.toString(start[1]));
        sb.append(")->(").append(FixedMath.toString(start[0] + vector[0])).append(',');
        sb.append(FixedMath.toString(start[1] + vector[1])).append(')');
        return sb.toString();
    }
}
