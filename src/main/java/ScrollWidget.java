/*
 * Draws a node that follows the owning scene's scroll: paintAt keeps the caller's offset from the
 * node's coordinates and adds the scene's screen position for those coordinates at this widget's
 * scale.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollWidget extends Node {
  long scale;
  private GameScene owner;

  public ScrollWidget(GameScene owner, long x, long y, long scale, Sprite frame) {
    super((int)FixedMath.toInt(x),(int)FixedMath.toInt(y),frame);
    this.scale=scale;
    this.owner=owner;
  }
    public final boolean paintAt(int x,int y,Graphics g) {
        int relX=x-coords[0];
        int relY=y-coords[1];
        return super.paintAt(relX + owner.toScreenX(FixedMath.toFixed(coords[0]),scale),
                             relY + owner.toScreenY(FixedMath.toFixed(coords[1]),scale),g);
    }
}
