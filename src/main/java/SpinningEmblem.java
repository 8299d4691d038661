import javax.microedition.lcdui.Graphics;

/**
 * Rotating emblem drawn with filled triangles. Its points are rotated by a
 * swinging phase, offset and scaled, then drawn relative to the owner scene.
 */
public final class SpinningEmblem extends Node {

  private GameScene               owner;

  private long                    offsetX;
  private long                    offsetY;
  private long                    scale;

  private long baseWidth;
  private long baseHeight;
  private long topWidth;
  private long sideHeight;
  private long inset;
  /**
   * phase and phaseLimit are package-visible fixed-point values.
   */
  long           phase;
  long           phaseLimit;
  private long                    delta;
  private long[]                  ptFrontLeft;
  private long[]                  ptFrontRight;
  private long[]                  ptBackLeft;
  private long[]                  ptBackRight;
  private long[]                  ptTopLeft;
  private long[]                  ptTopRight;
  private long[]                  peak;
  private long[]                  tri1;
  private long[]                  tri2;
  private long[]                  tri3;
  private long[]                  tri4;
  private long[]                  tri5;
  private long[]                  tri6;
  private long[]                  tri7;
  private long[]                  tri8;
  private long[]                  tri9;
  private long[]                  tri10;
  private long[]                  tri13;
  private long[]                  tri14;
  private long[]                  tri11;
  private long[]                  tri12;
  private boolean                 autoOffset;
  private int                     offStep;
  // RGB color arrays
  private static final int[]      colA        = {255, 241, 0};
  private static final int[]      colB        = {240, 90, 40};

  /**
   * Construct a spinning emblem.
   * 
   * @param owner
   *            the parent GameScene used for coordinate offsets
   * @param id
   *            not used
   * @param width
   *            not used
   * @param height
   *            not used
   */
  public SpinningEmblem(GameScene owner, int id, int width, int height) {
    baseWidth = FixedMath.toFixed(50L);
    baseHeight = FixedMath.toFixed(150L);
    topWidth = FixedMath.toFixed(120L);
    sideHeight = FixedMath.toFixed(100L);
    inset = FixedMath.toFixed(10L);
    phase = 0;
    phaseLimit = FixedMath.toFixed(45L);
    delta = FixedMath.toFixed(2L);
    ptFrontLeft = new long[2];
    ptFrontRight = new long[2];
    ptBackLeft = new long[2];
    ptBackRight = new long[2];
    ptTopLeft = new long[2];
    ptTopRight = new long[2];
    peak = new long[2];
    tri1 = new long[2];
    tri2 = new long[2];
    tri3 = new long[2];
    tri4 = new long[2];
    tri5 = new long[2];
    tri6 = new long[2];
    tri7 = new long[2];
    tri8 = new long[2];
    tri9 = new long[2];
    tri10 = new long[2];
    tri13 = new long[2];
    tri14 = new long[2];
    tri11 = new long[2];
    tri12 = new long[2];
    autoOffset = true;
    offStep = 0;
    this.owner = owner;
    offsetX = FixedMath.toFixed(0L);
    offsetY = FixedMath.toFixed(0L);
    // Model coordinates have y pointing up from the base. The base runs from 0 to baseHeight and
    // the peak sits at baseHeight + sideHeight (250). projectPoint flips y for the screen.
    ptFrontLeft = new long[]{0 - baseWidth / 2, 0};
    ptFrontRight = new long[]{baseWidth / 2, 0};
    ptBackLeft = new long[]{0 - baseWidth / 2, baseHeight + FixedMath.toFixed(5L)};
    ptBackRight = new long[]{baseWidth / 2, baseHeight + FixedMath.toFixed(5L)};
    ptTopLeft = new long[]{0 - topWidth / 2, baseHeight};
    ptTopRight = new long[]{topWidth / 2, baseHeight};
    peak = new long[]{0, baseHeight + sideHeight};
    tri1 = new long[]{ptTopLeft[0] - inset / 2, ptTopLeft[1] - inset};
    tri2 = new long[]{ptTopRight[0] + inset / 2, ptTopRight[1] - inset};
    tri3 = new long[]{peak[0], peak[1] + inset};
    tri4 = new long[]{peak[0], ptBackLeft[1] + sideHeight / 2};
    tri5 = new long[]{ptTopLeft[0] - inset, ptTopLeft[1]};
    tri6 = new long[]{ptTopRight[0] + inset, ptTopRight[1]};
    tri7 = new long[]{peak[0] - inset / 2, peak[1] + inset};
    tri8 = new long[]{peak[0] + inset / 2, peak[1] + inset};
    tri9 = new long[]{ptFrontLeft[0], ptFrontLeft[1] - inset};
    tri10 = new long[]{ptFrontRight[0], ptFrontRight[1] - inset};
    tri11 = new long[]{ptFrontLeft[0] - inset, ptFrontLeft[1]};
    tri12 = new long[]{ptFrontRight[0] + inset, ptFrontRight[1]};
    tri13 = new long[]{ptFrontLeft[0] - inset, tri4[1]};
    tri14 = new long[]{ptFrontRight[0] + inset, tri4[1]};
    long size = FixedMath.toFixed(Constants.screenHeight);
    // The emblem is scaled so its 250-unit model height covers a sixth of the screen height. With
    // a 320-pixel screen this is about 53.3 / 250 ≈ 0.21, giving roughly 53 pixels.
    scale = FixedMath.div(FixedMath.div(size, FixedMath.toFixed(6L)), (baseHeight + sideHeight));
  }

  /** Swings the phase back and forth between -phaseLimit and phaseLimit. */
  public final boolean update() {
    // Starting from 0 and stepping by 2, the phase reaches 46 before the test turns it. The swing
    // therefore spans -46 to 46, slightly past phaseLimit.
    if (autoOffset) {
      if (delta > 0) {
        phase += delta;
        if (phase >= phaseLimit) {
          delta = 0 - delta;
        }
      }
      else {
        phase += delta;
        if (phase <= -phaseLimit) {
          delta = 0 - delta;
        }
      }
    }
    return true;
  }

  /**
   * Returns the current position of the emblem's peak, rotated by the phase
   * and moved by the offset.
   * 
   * @return a two-element array with X and Y values
   */
  final long[] currentOffset() {
    // This uses the phase itself, while paintAt rotates by twice the phase. Neither scale nor the
    // y flip is applied, so the result is in model units.
    long angle = Angles.toRadians(phase);
    long sin1 = FixedMath.sin(angle),
    cos1 = FixedMath.cos(angle);
    long worldX = FixedMath.mul(cos1, peak[0]) - FixedMath.mul(sin1, peak[1]);
    long worldY = FixedMath.mul(sin1, peak[0]) + FixedMath.mul(cos1, peak[1]);
    long outX = worldX + offsetX;
    long outY = worldY + offsetY;
    return new long[]{outX, outY};
  }

  /**
   * Paint the emblem into the provided Graphics context.
   * 
   * @param x
   *            not used
   * @param y
   *            not used
   * @param g
   *            graphics context used for rendering filled triangles
   * @return true on success
   */
  public final boolean paintAt(int x, int y, Graphics g) {
    // The shift doubles the phase, so the drawn rotation swings twice as far as currentOffset's. A
    // phase of 46 is drawn at 92.
    long angle = Angles.toRadians(phase << 1), sin2 = FixedMath.sin(angle),
    cos2 = FixedMath.cos(angle);
    int[] p0 = projectPoint(ptFrontLeft, sin2, cos2);
    int[] p1 = projectPoint(ptFrontRight, sin2, cos2);
    int[] p2 = projectPoint(ptBackLeft, sin2, cos2);
    int[] p3 = projectPoint(ptBackRight, sin2, cos2);
    int[] p5 = projectPoint(ptTopLeft, sin2, cos2);
    int[] p6 = projectPoint(ptTopRight, sin2, cos2);
    int[] pPeak = projectPoint(peak, sin2, cos2);
    // Draw order matters: these colB triangles are filled first, and the colA shapes drawn
    // afterwards cover them.
    g.setColor(colB[0], colB[1], colB[2]);
    int[] tm1 = projectPoint(tri1, sin2, cos2);
    int[] tm2 = projectPoint(tri2, sin2, cos2);
    int[] tm3 = projectPoint(tri3, sin2, cos2);
    int[] t4 = projectPoint(tri4, sin2, cos2);
    g.fillTriangle(tm1[0], tm1[1], tm3[0], tm3[1], tm2[0], tm2[1]);
    int[] t5 = projectPoint(tri5, sin2, cos2);
    int[] t6 = projectPoint(tri6, sin2, cos2);
    int[] t7 = projectPoint(tri7, sin2, cos2);
    int[] t8 = projectPoint(tri8, sin2, cos2);
    g.fillTriangle(t5[0], t5[1], t7[0], t7[1], t6[0], t6[1]);
    g.fillTriangle(t5[0], t5[1], t8[0], t8[1], t6[0], t6[1]);
    g.fillTriangle(t7[0], t7[1], t8[0], t8[1], t4[0], t4[1]);
    g.fillTriangle(tm1[0], tm1[1], t5[0], t5[1], t4[0], t4[1]);
    g.fillTriangle(tm2[0], tm2[1], t6[0], t6[1], t4[0], t4[1]);
    int[] t9 = projectPoint(tri9, sin2, cos2);
    int[] t10 = projectPoint(tri10, sin2, cos2);
    int[] t11 = projectPoint(tri11, sin2, cos2);
    int[] t12 = projectPoint(tri12, sin2, cos2);
    int[] t13 = projectPoint(tri13, sin2, cos2);
    int[] t14 = projectPoint(tri14, sin2, cos2);
    g.fillTriangle(t11[0], t11[1], t12[0], t12[1], t13[0], t13[1]);
    g.fillTriangle(t11[0], t11[1], t12[0], t12[1], t14[0], t14[1]);
    g.fillTriangle(t9[0], t9[1], t10[0], t10[1], pPeak[0], pPeak[1]);
    g.fillTriangle(t9[0], t9[1], t11[0], t11[1], t12[0], t12[1]);
    g.fillTriangle(t10[0], t10[1], t12[0], t12[1], t11[0], t11[1]);
    g.setColor(colA[0], colA[1], colA[2]);
    g.fillTriangle(p0[0], p0[1], p2[0], p2[1], p1[0], p1[1]);
    g.fillTriangle(p1[0], p1[1], p3[0], p3[1], p2[0], p2[1]);
    g.fillTriangle(p5[0], p5[1], p6[0], p6[1], pPeak[0], pPeak[1]);
    return true;
  }

  /**
   * Rotates a point, applies the emblem offset and scale and maps it to
   * screen coordinates relative to this node and the owner.
   * 
   * @param worldPt
   *            2-component point
   * @param sinA
   *            sine of rotation angle
   * @param cosA
   *            cosine of rotation angle
   * @return 2-element int screen coordinates [x,y]
   */
  private int[] projectPoint(long[] worldPt, long sinA, long cosA) {
    // local rotation then translate
    long rx = FixedMath.mul(cosA, worldPt[0]) - FixedMath.mul(sinA, worldPt[1]);
    long ry = FixedMath.mul(sinA, worldPt[0]) + FixedMath.mul(cosA, worldPt[1]);
    rx = rx + offsetX;
    // The offset is added before scaling, so it is in model units. The y value is negated because
    // screen y grows downward.
    ry = 0 - (ry + offsetY);
    rx = FixedMath.mul(scale, rx);
    ry = FixedMath.mul(scale, ry);
    // The final pixel is relative to both this node's coords and the owner's bounds.
    int sx = (int)FixedMath.toInt(rx) + this.coords[0] + owner.getBounds()[0];
    int sy = (int)FixedMath.toInt(ry) + this.coords[1] + owner.getBounds()[1];
    return new int[]{sx, sy};
  }

}
