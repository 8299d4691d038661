/*
 * Abstract scene that sizes its layout and a perspective projection to Game.unitSize, paints a
 * framed top bar and pop-up text panels in a palette tied to a background index, and leaves ball
 * and bin outcomes to subclasses through abstract callbacks. The static block fixes layout metrics
 * once at class load, and the constructor picks projection parameters the same way before choosing
 * the background index and palette. Ground points go through toScreenX, toScreenY and projectX,
 * which all divide by depth plus distance and multiply by scale. A panel from buildPanel is tagged
 * 1024, so onEvent marks it shown and onAction dismisses it through dismissPanel. With debugCamera
 * set, moveCamera edits the projection fields from held keys and keyPressed prints them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScene extends Game implements Arc {

  /**
   * Picks both the background image file and the palette.
   */
  private int backgroundIndex;
  public static boolean useFrameBackground = false;
  public static boolean showGrid = true;
  /**
   * -1 until loadThemeSetting reads the stored setting.
   */
  private static int theme = -1;
  public static int previousSelection = -1;
  public static int currentSelection = -1;
  public static int nextSelection = -1;
  public static int pendingSelection = -1;
  public static long half = FixedMath.parse("0.5");
  static final long cameraScaleDefault = FixedMath.ONE;
  int score;
  public static int largeWidth;
  public static int largeHeight;
  public static int largeSpacing;
  public static int largeMargin;
  public static int mediumWidth;
  public static int mediumHeight;
  public static int mediumSpacing;
  public static int mediumMargin;
  public static int smallWidth;
  public static int smallHeight;
  public static int smallSpacing;
  public static int smallMargin;
  public static int largeIconX;
  public static int largeIconY;
  public static int largeIconWidth;
  public static int largeIconHeight;
  public static int mediumIconX;
  public static int mediumIconY;
  public static int mediumIconWidth;
  public static int mediumIconHeight;
  public static int smallIconX;
  public static int smallIconY;
  public static int smallIconWidth;
  public static int smallIconHeight;
  public static int largeGap;
  public static int mediumGap;
  public static int smallGap;
  public static int labelShift;
  public static int labelOffsetX;
  public static int labelOffsetY;
  int[] startPoint = new int[2];
  int[] endPoint = new int[2];
  private Image barImage;
  private Graphics barGraphics;
  private int[] barBounds;
  public static boolean debugCamera;
  /**
   * Projection parameters in fixed point. Distance is added to every depth before dividing, and
   * scale multiplies the result.
   */
  private long distance;
  private long scale;
  private long cameraX;
  private long cameraY;
  /**
   * Screen-space offsets added after projection. horizontalShift starts at half the screen width.
   */
  private long horizontalShift;
  private long verticalShift;
  long elapsedTime = 0L;
  long wind;
  /**
   * Holds groundSweep, added in the constructor.
   */
  private Vector shapes = new Vector();
  Vector listeners = new Vector();
  Vector overlays = new Vector();
  ShapeSweep groundSweep;
  private Node panel;
  private Image panelImage;
  /**
   * Current palette, set by applyPalette and read by drawFrame.
   */
  private int[] lightColor;
  private int[] darkColor;
  private int[] borderColor;
  int[] accentColor;
  /**
   * Intermediate shades, recomputed on every drawFrame call.
   */
  private int[] lightShade = new int[3];
  private int[] midShade = new int[3];
  private int[] darkShade = new int[3];

  // Layout metrics for each supported tile size.
  static {
    // Spacing always equals width. Any unit size other than 8, 12, 24, 36 or 48 takes the default
    // set. A static block runs once, so a later change to Game.unitSize does not update these
    // values.
    switch (Game.unitSize) {
      case 8:
        largeWidth = 25;
        largeHeight = 35;
        largeSpacing = largeWidth;
        largeMargin = 8;
        mediumWidth = 17;
        mediumHeight = 24;
        mediumSpacing = mediumWidth;
        mediumMargin = 4;
        smallWidth = 13;
        smallHeight = 17;
        smallSpacing = smallWidth;
        smallMargin = 1;
        largeGap = 6;
        mediumGap = 4;
        smallGap = 3;
        largeIconX = 0;
        largeIconY = 0;
        largeIconWidth = 22;
        largeIconHeight = 27;
        mediumIconX = 0;
        mediumIconY = 0;
        mediumIconWidth = 16;
        mediumIconHeight = 18;
        smallIconX = 0;
        smallIconY = 0;
        smallIconWidth = 9;
        smallIconHeight = 12;
        labelShift = 0;
        labelOffsetX = 3;
        labelOffsetY = 4;
        break;
      case 12:
        largeWidth = 39;
        largeHeight = 55;
        largeSpacing = largeWidth;
        largeMargin = 12;
        mediumWidth = 26;
        mediumHeight = 35;
        mediumSpacing = mediumWidth;
        mediumMargin = 6;
        smallWidth = 20;
        smallHeight = 26;
        smallSpacing = smallWidth;
        smallMargin = 3;
        largeGap = 10;
        mediumGap = 6;
        smallGap = 5;
        largeIconX = 0;
        largeIconY = 0;
        largeIconWidth = 22;
        largeIconHeight = 27;
        mediumIconX = 0;
        mediumIconY = 0;
        mediumIconWidth = 16;
        mediumIconHeight = 18;
        smallIconX = 0;
        smallIconY = 0;
        smallIconWidth = 12;
        smallIconHeight = 12;
        labelShift = 0;
        labelOffsetX = 3;
        labelOffsetY = 4;
        break;
      case 24:
        largeWidth = 77;
        largeHeight = 110;
        largeSpacing = largeWidth;
        largeMargin = 24;
        mediumWidth = 51;
        mediumHeight = 70;
        mediumSpacing = mediumWidth;
        mediumMargin = 12;
        smallWidth = 39;
        smallHeight = 51;
        smallSpacing = smallWidth;
        smallMargin = 5;
        largeGap = 20;
        mediumGap = 12;
        smallGap = 10;
        largeIconX = 0;
        largeIconY = 0;
        largeIconWidth = 45;
        largeIconHeight = 54;
        mediumIconX = 0;
        mediumIconY = 0;
        mediumIconWidth = 31;
        mediumIconHeight = 36;
        smallIconX = 0;
        smallIconY = 0;
        smallIconWidth = 21;
        smallIconHeight = 25;
        labelShift = -1;
        labelOffsetX = 6;
        labelOffsetY = 8;
        break;
      case 36:
        largeWidth = 114;
        largeHeight = 166;
        largeSpacing = largeWidth;
        largeMargin = 36;
        mediumWidth = 74;
        mediumHeight = 100;
        mediumSpacing = mediumWidth;
        mediumMargin = 16;
        smallWidth = 54;
        smallHeight = 70;
        smallSpacing = smallWidth;
        smallMargin = 6;
        largeGap = 30;
        mediumGap = 18;
        smallGap = 14;
        largeIconX = 0;
        largeIconY = 0;
        largeIconWidth = 68;
        largeIconHeight = 69;
        mediumIconX = 0;
        mediumIconY = 0;
        mediumIconWidth = 44;
        mediumIconHeight = 52;
        smallIconX = 0;
        smallIconY = 0;
        smallIconWidth = 30;
        smallIconHeight = 34;
        labelShift = 0;
        labelOffsetX = 6;
        labelOffsetY = 6;
        break;
      case 48:
        largeWidth = 154;
        largeHeight = 220;
        largeSpacing = largeWidth;
        largeMargin = 49;
        mediumWidth = 102;
        mediumHeight = 138;
        mediumSpacing = mediumWidth;
        mediumMargin = 23;
        smallWidth = 78;
        smallHeight = 101;
        smallSpacing = smallWidth;
        smallMargin = 9;
        largeGap = 39;
        mediumGap = 24;
        smallGap = 20;
        largeIconX = 0;
        largeIconY = 0;
        largeIconWidth = 90;
        largeIconHeight = 105;
        mediumIconX = 0;
        mediumIconY = 0;
        mediumIconWidth = 62;
        mediumIconHeight = 72;
        smallIconX = 0;
        smallIconY = 0;
        smallIconWidth = 42;
        smallIconHeight = 48;
        labelShift = -3;
        labelOffsetX = 12;
        labelOffsetY = 16;
        break;
      default:
        largeWidth = 57;
        largeHeight = 83;
        largeSpacing = largeWidth;
        largeMargin = 18;
        mediumWidth = 37;
        mediumHeight = 50;
        mediumSpacing = mediumWidth;
        mediumMargin = 8;
        smallWidth = 27;
        smallHeight = 35;
        smallSpacing = smallWidth;
        smallMargin = 3;
        largeGap = 15;
        mediumGap = 9;
        smallGap = 7;
        largeIconX = 0;
        largeIconY = 0;
        largeIconWidth = 34;
        largeIconHeight = 34;
        mediumIconX = 0;
        mediumIconY = 0;
        mediumIconWidth = 22;
        mediumIconHeight = 26;
        smallIconX = 0;
        smallIconY = 0;
        smallIconWidth = 15;
        smallIconHeight = 17;
        labelShift = 0;
        labelOffsetX = 3;
        labelOffsetY = 3;
        break;
    }
    // Turns on the tuning keys in moveCamera and the dump in keyPressed.
    debugCamera = true;
  }

  public GameScene(Constants constants) {
    super(constants);
    // Every case uses distance 500 and cameraY -1731 and centres horizontally. Scale and
    // verticalShift are the only values that vary with tile size.
    switch (Game.unitSize) {
      case 8:
        this.distance = FixedMath.toFixed(500L);
        this.scale = FixedMath.parse("203.5");
        this.cameraX = 0L;
        this.cameraY = FixedMath.toFixed(-1731L);
        this.horizontalShift = FixedMath.toFixed(Constants.screenWidth / 2);
        this.verticalShift = FixedMath.toFixed(-8L);
        break;
      case 12:
        this.distance = FixedMath.toFixed(500L);
        // Dividing a fixed-point value by a plain 4 gives 305.25. The 24 case halves 1221 to
        // 610.5, and 48 uses the full 1221.
        this.scale = FixedMath.toFixed(1221L) / 4L;
        this.cameraX = 0L;
        this.cameraY = FixedMath.toFixed(-1731L);
        this.horizontalShift = FixedMath.toFixed(Constants.screenWidth / 2);
        this.verticalShift = FixedMath.toFixed(-8L);
        break;
      case 24:
        this.distance = FixedMath.toFixed(500L);
        this.scale = FixedMath.toFixed(1221L) / 2L;
        this.cameraX = 0L;
        this.cameraY = FixedMath.toFixed(-1731L);
        this.horizontalShift = FixedMath.toFixed(Constants.screenWidth / 2);
        this.verticalShift = FixedMath.toFixed(24L);
        break;
      case 36:
        this.distance = FixedMath.toFixed(500L);
        // The shift doubles the fixed-point value, so scale becomes 916, twice the default 458.
        this.scale = FixedMath.toFixed(458L) << 1;
        this.cameraX = 0L;
        this.cameraY = FixedMath.toFixed(-1731L);
        this.horizontalShift = FixedMath.toFixed(Constants.screenWidth / 2);
        this.verticalShift = FixedMath.toFixed(24L);
        break;
      case 48:
        this.distance = FixedMath.toFixed(500L);
        this.scale = FixedMath.toFixed(1221L);
        this.cameraX = 0L;
        this.cameraY = FixedMath.toFixed(-1731L);
        this.horizontalShift = FixedMath.toFixed(Constants.screenWidth / 2);
        this.verticalShift = FixedMath.toFixed(96L);
        break;
      default:
        this.distance = FixedMath.toFixed(500L);
        this.scale = FixedMath.toFixed(458L);
        this.cameraX = 0L;
        this.cameraY = FixedMath.toFixed(-1731L);
        this.horizontalShift = FixedMath.toFixed(Constants.screenWidth / 2);
        this.verticalShift = FixedMath.toFixed(0L);
        break;
    }
    this.groundSweep = new ShapeSweep(new Angles(FixedMath.toFixed(-16384), Racer.trackLength, FixedMath.toFixed(16384), Racer.trackLength));
    this.shapes.addElement(this.groundSweep);
    // The same index later picks the image file in createBackground, which re-applies this
    // palette.
    this.backgroundIndex = Platform.randomInt(6);
    this.applyPalette(this.backgroundIndex);
  }

  public void initSurface() {
    // A quarter tile, for example 6 pixels when unitSize is 24.
    this.paddingX = Game.unitSize / 4;
    this.paddingY = Game.unitSize / 4;
    this.barImage = Platform.createImage(Constants.screenWidth, Game.barHeight, 0);
    this.barGraphics = this.barImage.getGraphics();
    this.backdrop = new Sprite(this.barImage);
    // The green fill goes first and drawFrame then paints over the bar's whole width and height.
    this.barGraphics.setColor(0, 255, 0);
    this.barGraphics.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
    this.barBounds = new int[]{0, 0, Constants.screenWidth, Game.barHeight};
    this.drawFrame(this.barGraphics, this.barBounds);
    // Runs last, after the backdrop sprite exists.
    this.refreshLayout();
  }

  // Perspective projection of a ground point onto the screen.
  public final int toScreenX(long fromScreenX, long fromScreenY) {
    // Computes horizontalShift + x / (z + distance) * scale and ignores cameraX. With distance 500
    // and scale 458, x = 500 at z = 0 lands 458 pixels right of the shift, and at z = 500 it lands
    // 229 pixels right. Depth must not equal -distance.
    return (int) FixedMath.toInt(this.horizontalShift + FixedMath.mul(FixedMath.div(fromScreenX, fromScreenY + this.distance), this.scale));
  }

  public final int toScreenY(long fromScreenX, long fromScreenY) {
    // The first argument is the height, offset by cameraY before the same divide. With cameraY
    // -1731, distance 500 and scale 458, height 0 at depth 0 lands about 1585 pixels below
    // verticalShift.
    return (int) FixedMath.toInt(this.verticalShift + FixedMath.mul(FixedMath.div(fromScreenX - this.cameraY, fromScreenY + this.distance), this.scale));
  }

  public final int toScreenYRaw(long len, long z) {
    // Projects a length at depth z with no shift or camera offset, which gives its on-screen size
    // in pixels.
    return (int) FixedMath.toInt(FixedMath.mul(FixedMath.div(len, z + this.distance), this.scale));
  }

  public final int projectX(long fromScreenX, long fromScreenY) {
    // Same as toScreenX but relative to cameraX, so moving the camera shifts every point sideways.
    return (int) FixedMath.toInt(this.horizontalShift + FixedMath.mul(FixedMath.div(fromScreenX - this.cameraX, fromScreenY + this.distance), this.scale));
  }

  public final long projectXFixed(long fromScreenX, long fromScreenY) {
    // Fixed-point form of projectX without horizontalShift, for callers that keep sub-pixel
    // precision or add their own offset.
    return FixedMath.mul(FixedMath.div(fromScreenX - this.cameraX, fromScreenY + this.distance), this.scale);
  }

  // Draws a debug grid of the ground plane.
  public final boolean paint(Graphics g, int offsetX, int offsetY) {
    g.setColor(255, 0, 0);
    // Draws 20 lines at x = -5000 up to 4500 in steps of 500, each from depth 12000 to depth 0.
    for (int i = -5000; i < 5000; i += 500) {
      int fromScreenX = this.toScreenX(FixedMath.toFixed(i), FixedMath.toFixed(12000));
      int toScreenX = this.toScreenX(FixedMath.toFixed(i), 0L);
      g.drawLine(fromScreenX + offsetX, this.toScreenY(0L, FixedMath.toFixed(12000)) + offsetY, toScreenX + offsetX, this.toScreenY(0L, 0L) + offsetY);
    }
    // Draws 24 cross lines at depths 12000 down to 500. Depth 0 gets no cross line.
    for (int ii = 12000; ii > 0; ii -= 500) {
      int fromScreenX1 = this.toScreenX(FixedMath.toFixed(-5000L), FixedMath.toFixed(ii));
      int toScreenX1 = this.toScreenX(FixedMath.toFixed(5000L), FixedMath.toFixed(ii));
      int toScreenY = this.toScreenY(0L, FixedMath.toFixed(ii));
      g.drawLine(fromScreenX1 + offsetX, toScreenY + offsetY, toScreenX1 + offsetX, toScreenY + offsetY);
    }
    return true;
  }

  public final Sprite createBackground(boolean small) {
    Image image = null;
    // Tries the small image first. Any exception is swallowed, and a null image also triggers the
    // full-size fallback.
    if (small) {
      try {
        image = Platform.createImage(new StringBuffer().append("bg").append(this.backgroundIndex).append("s.png").toString());
      } catch (Exception error) {
      }
    }
    if (image == null) {
      image = Platform.createImage(new StringBuffer().append("bg").append(this.backgroundIndex).append(".png").toString());
    }
    // Re-applies the palette so Panel colours match the chosen background.
    this.applyPalette(this.backgroundIndex);
    return new Sprite(image);
  }

  /**
   * Outcome hooks each concrete scene must implement. binWrapped and binLanded below default to
   * doing nothing.
   */
  public abstract void ballScored(Racer ball, Racer2 bin);

  public abstract void ballHitGround(Racer ball);

  public abstract void ballFinished(Racer ball);

  public abstract void ballMissed(Racer ball);

  public abstract void ballTouched(Racer ball, Racer2 bin);

  public void binWrapped(Racer2 bin) {}

  public void binLanded(Racer2 bin) {}

  protected final Node buildPanel(String text, int[] tileX, short kind) {
    // Limits text width to the screen minus two tiles. The one-tile padding on every side becomes
    // part of the label bounds.
    FontSpec style = new FontSpec(-1, 3, 58, Constants.screenWidth - (Game.unitSize << 1));
    TextLabel label = new TextLabel(this.app.getFont(), style, text, new int[]{Game.unitSize, Game.unitSize, Game.unitSize, Game.unitSize});
    // With filled off, TextLabel.paint skips its box, so only the text lands on the framed image.
    label.filled = false;
    Node textNode = new Node(new Sprite(label));
    int[] frameBounds = null;
    if (frameBounds == null) {
      // The frame always takes the padded text bounds.
      frameBounds = textNode.getBounds();
    }
    // Sizing the image to those bounds makes drawFrame cover exactly the text area.
    this.panelImage = Platform.createImage(frameBounds[2], frameBounds[3], 0);
    Graphics graphics = this.panelImage.getGraphics();
    // Centres the text horizontally in the image.
    textNode.coords[0] = this.panelImage.getWidth() / 2;
    textNode.setY(0);
    textNode.getBounds();
    // The frame is drawn before the text so the text sits on top.
    this.drawFrame(graphics, frameBounds);
    textNode.paintAt(textNode.coords[0], textNode.coords[1], graphics);
    Node frameNode = new Node(new Sprite(this.panelImage));
    this.panel = new Group();
    ((Group) this.panel).add(frameNode);
    ((Group) this.panel).pack();
    // Centres the panel horizontally on screen.
    this.panel.coords[0] = Constants.screenWidth / 2;
    Effect animation;
    (animation = new Animator(this.panel)).setProp(21100213, Platform.toFixed(Constants.screenHeight / 2 - frameBounds[3] / 2));
    // Timing values pass through scaleDimension, so they grow and shrink with tile size.
    animation.setProp(21100211, scaleDimension(Platform.frameDuration * 3));
    animation.setProp(21100212, scaleDimension(animation.getProp(21100212)));
    animation.setProp(21100210, scaleDimension(animation.getProp(21100210)));
    animation.setProp(21100214, 4);
    this.panel.addBehaviour(animation);
    // The clip's top is Integer.MIN_VALUE, so nothing above the screen is cut while the panel
    // moves. The bottom reaches half a frame plus two tiles past the screen edge.
    this.panel.setClip(0, Integer.MIN_VALUE, Constants.screenWidth, Constants.screenHeight + frameBounds[3] / 2 + (Game.unitSize << 1));
    this.panel.setFlags((byte) 19);
    // Clearing 512 lets dismissPanel act once the panel is shown.
    this.panel.setFlag(512, false);
    this.addNode(this.panel);
    Node result = this.panel;
    // Tag 1024 routes this node's events to the panel branches of onEvent and onAction.
    result.tags[2] = (short) 1024;
    return result;
  }

  // Scales a value designed for an 18 pixel tile to the current tile size.
  private static int scaleDimension(int base) {
    // Multiplies base by the fixed-point ratio unitSize / 18. With unitSize 36 the ratio is 2, so
    // 10 becomes 20. With unitSize 18 the value is unchanged.
    return Platform.mul(base, Platform.div(Platform.toFixed(Game.unitSize), Platform.toFixed(18)));
  }

  protected final void dismissPanel() {
    ((Platform) this.app).clearKeys();
    // Returns while a dismissal is already running (flag 512), or before onEvent has marked the
    // panel shown (flag 32768).
    if (this.panel.hasFlag(512) || !this.panel.hasFlag(32768)) {
      return;
    }
    Effect animation;
    (animation = new Animator(this.panel)).setProp(3, 0 - Game.unitSize / 3);
    animation.setProp(21100212, scaleDimension(animation.getProp(21100212)));
    animation.setProp(21100210, scaleDimension(animation.getProp(21100210)));
    this.panel.addBehaviour(animation);
    this.panel.setTimer(0, (byte) 0);
    // Setting 512 makes any later call return early.
    this.panel.setFlag(512, true);
  }

  private void applyPalette(int index) {
    // Index 1 and any index outside 0 to 5 share one palette.
    switch (index) {
      case 0:
        this.lightColor = new int[]{240, 225, 166};
        this.darkColor = new int[]{232, 195, 127};
        this.borderColor = new int[]{172, 145, 108};
        this.accentColor = new int[]{210, 177, 115};
        break;
      case 1:
      default:
        this.lightColor = new int[]{188, 248, 128};
        this.darkColor = new int[]{110, 195, 45};
        this.borderColor = new int[]{72, 128, 29};
        this.accentColor = new int[]{166, 174, 39};
        break;
      case 2:
        this.lightColor = new int[]{216, 255, 255};
        this.darkColor = new int[]{212, 220, 230};
        this.borderColor = new int[]{129, 100, 92};
        this.accentColor = new int[]{170, 222, 232};
        break;
      case 3:
        this.lightColor = new int[]{227, 184, 170};
        this.darkColor = new int[]{193, 141, 125};
        this.borderColor = new int[]{136, 57, 33};
        this.accentColor = new int[]{128, 129, 133};
        break;
      case 4:
        this.lightColor = new int[]{245, 183, 93};
        this.darkColor = new int[]{237, 157, 38};
        this.borderColor = new int[]{186, 128, 52};
        this.accentColor = new int[]{179, 106, 6};
        break;
      case 5:
        this.lightColor = new int[]{235, 231, 120};
        this.darkColor = new int[]{186, 182, 95};
        this.borderColor = new int[]{129, 100, 92};
        this.accentColor = new int[]{141, 139, 72};
        break;
    }
    // Pushes the palette to Panel's shared colours, with the accent used for both fill and line.
    Panel.setLightColor(this.lightColor);
    Panel.setDarkColor(this.darkColor);
    Panel.setFillColor(this.accentColor);
    Panel.setLineColor(this.accentColor);
  }

  // Draws a bevelled, striped frame filling the given bounds.
  private void drawFrame(Graphics g, int[] b) {
    int width = b[2];
    int height = b[3];
    int i = 0;
    // Per channel, computes shades a quarter, half and three quarters of the way from lightColor
    // to darkColor in fixed point. For example, light 240 and dark 232 give a step of -2 and
    // shades 238, 236 and 234.
    do {
      if (i < 3) {
        int step = (Platform.toFixed(this.darkColor[i] - this.lightColor[i]) / 4);
        this.lightShade[i] = Platform.toInt(Platform.toFixed(this.lightColor[i]) + step);
        this.midShade[i] = Platform.toInt(Platform.toFixed(this.lightColor[i]) + (step << 1));
        this.darkShade[i] = Platform.toInt(Platform.toFixed(this.lightColor[i]) + step * 3);
        i++;
        continue;
      }
      break;
    } while (true);
    // Tile size 48 draws two-pixel bevels and stripes inset by four pixels. Every other size uses
    // one-pixel bevels.
    switch (Game.unitSize) {
      case 48:
        g.setColor(this.midShade[0], this.midShade[1], this.midShade[2]);
        // Light top and left edges against dark bottom and right edges give the raised look. The
        // border rectangle is drawn last over the bevel corners.
        g.fillRect(0, 0, width, height);
        g.setColor(this.lightColor[0], this.lightColor[1], this.lightColor[2]);
        g.drawLine(2, 1, width - 3, 1);
        g.drawLine(3, 2, width - 4, 2);
        g.setColor(this.lightShade[0], this.lightShade[1], this.lightShade[2]);
        g.drawLine(1, 2, 1, height - 3);
        g.drawLine(2, 3, 2, height - 4);
        g.setColor(this.darkColor[0], this.darkColor[1], this.darkColor[2]);
        g.drawLine(2, height - 2, width - 3, height - 2);
        g.drawLine(3, height - 3, width - 4, height - 3);
        g.setColor(this.darkShade[0], this.darkShade[1], this.darkShade[2]);
        g.drawLine(width - 2, 2, width - 2, height - 3);
        g.drawLine(width - 3, 3, width - 3, height - 4);
        g.setColor(this.borderColor[0], this.borderColor[1], this.borderColor[2]);
        g.drawRect(0, 0, width - 1, height - 1);
        g.setColor(this.lightShade[0], this.lightShade[1], this.lightShade[2]);
        // Stripes every second row from y = 5, stopping short of the lower bevel.
        for (int y = 5; y < height - 7; y += 2) {
          g.drawLine(4, y, width - 5, y);
        }
        return;
      default:
        g.setColor(this.midShade[0], this.midShade[1], this.midShade[2]);
        g.fillRect(0, 0, width, height);
        g.setColor(this.lightColor[0], this.lightColor[1], this.lightColor[2]);
        g.drawLine(2, 1, width - 3, 1);
        g.setColor(this.lightShade[0], this.lightShade[1], this.lightShade[2]);
        g.drawLine(1, 2, 1, height - 3);
        g.setColor(this.darkColor[0], this.darkColor[1], this.darkColor[2]);
        g.drawLine(2, height - 2, width - 3, height - 2);
        g.setColor(this.darkShade[0], this.darkShade[1], this.darkShade[2]);
        g.drawLine(width - 2, 2, width - 2, height - 3);
        g.setColor(this.borderColor[0], this.borderColor[1], this.borderColor[2]);
        g.drawRect(0, 0, width - 1, height - 1);
        g.setColor(this.lightShade[0], this.lightShade[1], this.lightShade[2]);
        // Stripes every second row from y = 3, inside the one-pixel bevel.
        for (int y = 3; y < height - 2; y += 2) {
          g.drawLine(2, y, width - 3, y);
        }
        break;
    }
  }

  public final boolean onEvent(Node node, int axis, int code) {
    // For the panel, code 9 starts a timer and sets flag 32768, which dismissPanel requires before
    // it will run. Every event returns true.
    switch (node.tags[2]) {
      case 1024:
        switch (code) {
          case 9:
            node.setTimer(128, (byte) 100);
            node.setFlag(32768, true);
            break;
        }
        break;
    }
    return true;
  }

  public void onAction(Node node, int id) {
    // Any action on the panel starts its dismissal.
    switch (node.tags[2]) {
      case 1024:
        this.dismissPanel();
        break;
    }
  }

  public final void onVisibilityChanged(boolean visible) {
    super.onVisibilityChanged(visible);
    // The theme is played only when visibility turns off, after the base class has handled the
    // change.
    if (!visible) {
      this.playTheme();
    }
  }

  public final void playTheme() {
    // Skipped in that state. Otherwise plays whatever theme loadThemeSetting stored, or -1 if it
    // was never called.
    if (this.state == 23010805) {
      return;
    }
    Constants.playSound(theme, 0);
  }

  public final void loadThemeSetting() {
    theme = this.app.getSetting("theme");
  }

  public final void ensureRunning() {
    if (!this.isRunning()) {
      this.start();
    }
  }

  // Debug controls for tuning the projection parameters.
  public boolean moveCamera() {
    if (debugCamera) {
      // Step of one unit, or five while key 42 is held.
      long offset = FixedMath.toFixed(1L);
      if (((Platform) this.app).isKeyDown(42)) {
        offset = FixedMath.toFixed(5L);
      }
      // Key 8 held edits distance and scale, key 35 held edits cameraX and cameraY, and with
      // neither the screen shifts change. Keys 2 and 5 decrease and increase the first value, keys
      // 1 and 6 the second. Always returns true.
      if (((Platform) this.app).isKeyDown(8)) {
        if (((Platform) this.app).isKeyDown(2)) {
          this.distance -= offset;
        } else if (((Platform) this.app).isKeyDown(5)) {
          this.distance += offset;
        }
        if (((Platform) this.app).isKeyDown(1)) {
          this.scale -= offset;
        } else if (((Platform) this.app).isKeyDown(6)) {
          this.scale += offset;
        }
      } else if (((Platform) this.app).isKeyDown(35)) {
        if (((Platform) this.app).isKeyDown(2)) {
          this.cameraX -= offset;
        } else if (((Platform) this.app).isKeyDown(5)) {
          this.cameraX += offset;
        }
        if (((Platform) this.app).isKeyDown(1)) {
          this.cameraY -= offset;
        } else if (((Platform) this.app).isKeyDown(6)) {
          this.cameraY += offset;
        }
      } else {
        if (((Platform) this.app).isKeyDown(2)) {
          this.horizontalShift -= offset;
        } else if (((Platform) this.app).isKeyDown(5)) {
          this.horizontalShift += offset;
        }
        if (((Platform) this.app).isKeyDown(1)) {
          this.verticalShift -= offset;
        } else if (((Platform) this.app).isKeyDown(6)) {
          this.verticalShift += offset;
        }
      }
    }
    return true;
  }

  public void keyPressed(int keyCode) {
    int gameAction = ((Platform) this.app).getGameAction(keyCode);
    // Prints the six projection fields in FixedMath text form so values set with moveCamera can be
    // read off.
    if (debugCamera && gameAction == 15) {
      System.out.println(new StringBuffer().append("distance: ").append(FixedMath.toString(this.distance)).toString());
      System.out.println(new StringBuffer().append("scale: ").append(FixedMath.toString(this.scale)).toString());
      System.out.println(new StringBuffer().append("camera x: ").append(FixedMath.toString(this.cameraX)).toString());
      System.out.println(new StringBuffer().append("camera y: ").append(FixedMath.toString(this.cameraY)).toString());
      System.out.println(new StringBuffer().append("h shift: ").append(FixedMath.toString(this.horizontalShift)).toString());
      System.out.println(new StringBuffer().append("v shift: ").append(FixedMath.toString(this.verticalShift)).toString());
    }
  }

  public void keyReleased(int keyCode) {
    ((Platform) this.app).getGameAction(keyCode);
  }

  public int getDepth() {
    // Reports score as the depth. resetState sets it back to zero.
    return this.score;
  }

  public final boolean updateTimers() {
    // Advances through tick and always returns false.
    this.tick();
    return false;
  }

  public final void resetState() {
    // Score is cleared before the base reset runs.
    this.score = 0;
    super.resetState();
  }

  public final Arc createHitArea() {
    // The area starts barHeight above this scene's top edge and spans the full screen width, with
    // height screenHeight + barHeight, so it takes in the bar strip.
    int x = getBounds()[0];
    return new Panel(x, getBounds()[1] - Game.barHeight, Constants.screenWidth, Constants.screenHeight + Game.barHeight);
  }
}
