/*
 * Fills part of an ellipse inside the node's box in the box colour. paint moves the box by the
 * drawing offset and passes the stored start and sweep angles in degrees to fillArc. Nothing is
 * drawn while color is null, yet paint still returns true.
 */
import javax.microedition.lcdui.Graphics;

// Filled arc (an ellipse for 0..360) over the box bounds.
public final class ArcShape extends ColoredBox {

  private int startAngle;
  private int arcAngle;

  public ArcShape(int x, int y, int w, int h, int startAngle, int arcAngle) {
    super(x, y, w, h);
    this.startAngle = startAngle;
    this.arcAngle = arcAngle;
  }

  public final boolean paint(Graphics g, int offsetX, int offsetY) {
    if (this.color != null) {
      g.setColor(this.color[0], this.color[1], this.color[2]);
      g.fillArc(this.bounds[0] + offsetX, this.bounds[1] + offsetY, this.bounds[2], this.bounds[3], this.startAngle, this.arcAngle);
    }
    return true;
  }
}
