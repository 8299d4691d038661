/*
 * Draws a raised box in four colours shared by every Panel. paint fills the box, then draws light
 * top and left lines, dark bottom and right lines one pixel in, and finally a one-pixel outline on
 * the outer edge. The static setters change these colours for all panels.
 */
import javax.microedition.lcdui.Graphics;

// Bevelled box in a shared palette.
public final class Panel extends ColoredBox {

  /**
   * Static, so one palette serves all panels, and each setter keeps the caller's array itself, so
   * later writes to that array show on every panel.
   */
  private static int[] lightColor = {255, 255, 255};
  private static int[] darkColor = {128, 128, 128};
  private static int[] fillColor = {192, 192, 192};
  private static int[] lineColor = {0, 0, 0};

  public Panel(int x, int y, int w, int h) {
    super(x, y, w, h);
  }

  public static void setLightColor(int[] rgb) {
    lightColor = rgb;
  }

  public static void setDarkColor(int[] rgb) {
    darkColor = rgb;
  }

  public static void setFillColor(int[] rgb) {
    fillColor = rgb;
  }

  public static void setLineColor(int[] rgb) {
    lineColor = rgb;
  }

  // Fill, light top/left edge, dark bottom/right edge, outline.
  public final boolean paint(Graphics g, int offsetX, int offsetY) {
    int x = this.bounds[0] + offsetX;
    int y = this.bounds[1] + offsetY;
    int w = this.bounds[2];
    int h = this.bounds[3];
    // An empty or negative box would give lines with reversed ends, so nothing is painted.
    if (w <= 0 || h <= 0) {
      return true;
    }
    g.setColor(fillColor[0], fillColor[1], fillColor[2]);
    g.fillRect(x, y, w, h);
    g.setColor(lightColor[0], lightColor[1], lightColor[2]);
    g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
    g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
    g.setColor(darkColor[0], darkColor[1], darkColor[2]);
    g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
    g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
    g.setColor(lineColor[0], lineColor[1], lineColor[2]);
    // Width and height minus one because drawRect covers w+1 by h+1 pixels; drawn last, the
    // outline lies over the fill's outer pixels.
    g.drawRect(x, y, w - 1, h - 1);
    return true;
  }
}
