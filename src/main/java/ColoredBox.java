/*
 * Draws a rectangle in an RGB colour, filled or outlined, at its bounds shifted by the caller's
 * offset. A box made without bounds draws nothing until setBounds is called.
 */
import javax.microedition.lcdui.Graphics;

public class ColoredBox implements Arc {

  public int[] bounds;
  protected int[] color = Platform.defaultColor;
  public boolean filled = true;
  /**
   * Only true after a constructor with sizes or setBounds. While false, paint draws nothing.
   */
  boolean hasBounds;

  public ColoredBox(int x, int y, int width, int height) {
    this.bounds = Platform.makeRect(x, y, width, height);
    this.hasBounds = true;
  }

  public ColoredBox() {
    this(0, 0, 0, 0);
    this.hasBounds = false;
  }

  // Fills the box, or only outlines it when not filled.
  public boolean paint(Graphics g, int offsetX, int offsetY) {
    // A null colour also skips drawing. Every path returns true.
    if (this.hasBounds && this.color != null) {
      g.setColor(this.color[0], this.color[1], this.color[2]);
      if (this.filled) {
        g.fillRect(this.bounds[0] + offsetX, this.bounds[1] + offsetY, this.bounds[2], this.bounds[3]);
        return true;
      } else {
        g.drawRect(this.bounds[0] + offsetX, this.bounds[1] + offsetY, this.bounds[2], this.bounds[3]);
        return true;
      }
    } else {
      return true;
    }
  }

  public final void setBounds(int x, int y, int width, int height) {
    this.bounds[0] = x;
    this.bounds[1] = y;
    this.bounds[2] = width;
    this.bounds[3] = height;
    this.hasBounds = true;
  }

  public int[] getBounds() {
    // Falls back to a shared empty rectangle when bounds is null.
    return this.bounds != null ? this.bounds : Group.emptyBounds;
  }

  public final void setColor(int[] color) {
    this.color = color;
  }
}
