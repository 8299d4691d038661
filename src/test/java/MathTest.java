/*
 * Checks the fixed-point helpers against double arithmetic: FixedMath parsing, formatting,
 * multiply, divide, square root and trig; Angles for screen directions and for segment length,
 * intersection and reflection; and ShapeSweep for when a moving circle first touches an edge, how
 * it bounces, and how far an overlapping circle is pushed out. fx turns a decimal into the same
 * 16.16 scale as FixedMath.ONE, so each delta is a count of 1/65536 units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** 16.16 arithmetic, angles and the swept-circle collisions the throws rest on. */
public class MathTest {

  private static final long ONE = FixedMath.ONE;

  private static long fx(double d) {
    // Rounds to the nearest unit: fx(0.1) is 6554, since 0.1 × 65536 = 6553.6.
    return Math.round(d * ONE);
  }

  @Test
  public void fixedMathParsesFormatsAndComputes() {
    // parse ignores surrounding spaces and a trailing unit such as px, and rounds the fraction, so
    // "0.1" gives 6554 and not the truncated 6553.
    assertEquals(fx(1.5), FixedMath.parse(" 1.5 "));
    assertEquals(-fx(0.25), FixedMath.parse("-0.25"));
    assertEquals(12 * ONE, FixedMath.parse("12px"));
    assertEquals(fx(0.94354838), FixedMath.parse("0.94354838"));
    assertEquals("rounded", fx(0.1), FixedMath.parse("0.1"));
    // toString prints four rounded decimals: ONE − 1 is 0.99998 and prints 1.0000, while −1 raw is
    // about −0.0000153 and prints 0.0000 with no minus sign.
    assertEquals("-0.2500", FixedMath.toString(-fx(0.25)));
    assertEquals("1.0000", FixedMath.toString(ONE - 1)); // rounds up into the integer
    assertEquals("0.0000", FixedMath.toString(-1));
    assertEquals(-3 * ONE, FixedMath.mul(fx(1.5), -2 * ONE));
    // Division by zero gives 0 instead of throwing, and the square root of a negative gives 0 as
    // well.
    assertEquals(0, FixedMath.div(ONE, 0));
    assertEquals(fx(2.5), FixedMath.div(5 * ONE, 2 * ONE));
    assertEquals(2 * ONE, FixedMath.sqrt(4 * ONE));
    assertEquals(fx(Math.sqrt(2)), FixedMath.sqrt(2 * ONE), 1);
    assertEquals(0, FixedMath.sqrt(-ONE));
    // 2^40 in fixed point needs far more than 32 bits; its root is 2^20, so a delta of 256 units
    // is a small relative error.
    assertEquals(fx(Math.sqrt(1L << 40)), FixedMath.sqrt((1L << 40) * ONE), 1 << 8);
    // Sweeps from −7 to 7 radians in steps of 0.05, beyond ±2π, so angles outside one turn are
    // covered too.
    for (double a = -7; a <= 7; a += 0.05) {
      assertEquals("sin " + a, Math.sin(a), FixedMath.sin(fx(a)) / (double) ONE, 1e-4);
      assertEquals("cos " + a, Math.cos(a), FixedMath.cos(fx(a)) / (double) ONE, 1e-4);
    }
  }

  @Test
  public void anglesOfScreenDirections() {
    // 0 is up, counter-clockwise on screen
    int[][] to = {{0, -10, 0}, {-10, -10, 45}, {-10, 0, 90}, {-10, 10, 135}, {0, 10, 180}, {10, 10, 225}, {10, 0, 270},
        {10, -10, 315}, {-10, -20, 27}};
    // Each row is dx, dy and the expected degrees; screen y grows downward, so (−10, −10) is
    // up-left and gives 45. The last row, left 10 and up 20, expects atan2(10, 20) ≈ 26.57
    // degrees; the 27 only marks that row.
    for (int[] t : to) {
      double deg = t[2] == 27 ? Math.toDegrees(Math.atan2(10, 20)) : t[2];
      assertEquals(deg, Angles.angleOf(0, 0, t[0] * ONE, t[1] * ONE) / (double) ONE, 0.01);
    }
    // Two equal points give 0 rather than an undefined angle.
    assertEquals(0, Angles.angleOf(5, 5, 5, 5));
    assertEquals(Math.PI, Angles.toRadians(180 * ONE) / (double) ONE, 1e-3);
  }

  @Test
  public void segmentsMeasureIntersectAndReflect() {
    Angles v = new Angles(0, 0, 3 * ONE, 4 * ONE);
    // v runs from the origin to (3, 4), so its length is 5.
    assertEquals(5 * ONE, v.length());
    long[] hit = new long[2];
    Angles wall = new Angles(ONE, -10 * ONE, ONE, 10 * ONE);
    // x goes from 0 to 3 along v, so the wall x = 1 is crossed a third of the way; intersect
    // returns that fraction and writes the crossing point into hit.
    assertEquals(fx(1 / 3.0), v.intersect(hit, wall, ONE), 2);
    assertEquals(ONE, hit[0], 2);
    assertEquals(-1, v.intersect(hit, new Angles(9 * ONE, 0, 9 * ONE, ONE), ONE)); // out of reach
    // At x = 1, v is at y = 4/3, past the wall's upper end at y = 1, so it returns −1, meaning no
    // crossing.
    assertEquals(-1, v.intersect(hit, new Angles(ONE, -5 * ONE, ONE, ONE), ONE)); // passes beyond the wall's end
    // Reflecting (3, 4) across the diagonal y = x swaps its components, giving (4, 3).
    v.reflect(hit, new Angles(0, 0, ONE, ONE));
    assertEquals(4 * ONE, hit[0], 4);
    assertEquals(3 * ONE, hit[1], 4);
  }

  @Test
  public void sweptCircleHitsTheGroundAtTheRightTimeAndBounces() {
    ShapeSweep ground = new ShapeSweep(new Angles(-1000 * ONE, 100 * ONE, 1000 * ONE, 100 * ONE));
    Angles fall = new Angles(30 * ONE, 200 * ONE);
    // radius 10 from y 0: touches at y 90, 0.45 of the way
    assertEquals(fx(0.45), ground.sweepTime(0, 0, 10 * ONE, fall, Angles.FULL), 64);
    // Against flat ground bounce flips only the vertical part: y goes from 200 to −200 while x
    // stays 30.
    ground.bounce(fall);
    assertEquals(30 * ONE, fall.getVector()[0], 4);
    assertEquals(-200 * ONE, fall.getVector()[1], 4);
    // A 50 fall takes the centre to y 50 and the circle's bottom to 60, short of the ground at
    // 100, so there is no hit.
    assertEquals(-1, ground.sweepTime(0, 0, 10 * ONE, new Angles(0, 50 * ONE), Angles.FULL));
    // a circle sunk 5 into the ground is pushed back up by 5
    long[] push = ground.sweep(0, 95 * ONE, 10 * ONE);
    assertEquals(0, push[0], 4);
    assertEquals(-5 * ONE, push[1], 64);
    // The circle's bottom at 60 is clear of the ground, so there is nothing to push out.
    assertNull(ground.sweep(0, 50 * ONE, 10 * ONE));
    // one with its centre on the ground line is pushed up by its radius
    push = ground.sweep(0, 100 * ONE, 10 * ONE);
    assertEquals(0, push[0], 4);
    assertEquals(-10 * ONE, push[1], 64);
  }

  @Test
  public void groupSweepTakesTheNearestEdge() {
    Angles far = new Angles(-100 * ONE, 100 * ONE, 100 * ONE, 100 * ONE);
    Angles near = new Angles(-100 * ONE, 50 * ONE, 100 * ONE, 50 * ONE);
    ShapeSweep bin = new ShapeSweep(new ShapeGroup(new Angles[] {far, near}));
    // Near is at y 50, far at 100; a radius-10 circle falling 200 touches near at centre y 40 (0.2
    // of the way) before far at 90 (0.45), so the earliest edge wins.
    assertEquals(fx(0.2), bin.sweepTime(0, 0, 10 * ONE, new Angles(0, 200 * ONE), Angles.FULL), 64);
    bin.translate(0, 100 * ONE); // both edges move down by 100
    // Near is now at y 150, touched at centre y 140, which is 0.7 of the 200 fall.
    assertEquals(fx(0.7), bin.sweepTime(0, 0, 10 * ONE, new Angles(0, 200 * ONE), Angles.FULL), 64);
  }
}
