import javax.microedition.lcdui.Graphics;

/**
 * Anything that can be drawn as a frame of a sprite.
 */
public interface Arc {
  boolean paint(Graphics g, int x, int y);
  int[] getBounds();
}
