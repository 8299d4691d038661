import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Image helpers.
public final class ImageUtil {

  // Draws the source region scaled into the destination rect (nearest neighbour); nothing when a size is <= 0.
  public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
    if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) {
      return;
    }
    int[] src = new int[sw * sh];
    img.getRGB(src, 0, sw, sx, sy, sw, sh);
    int[] dst = new int[dw * dh];
    for (int y = 0; y < dh; y++) {
      int row = (y * sh / dh) * sw;
      for (int x = 0; x < dw; x++) {
        dst[y * dw + x] = src[row + x * sw / dw];
      }
    }
    // An RGB image keeps alpha; microemu's drawRGB paints it black.
    g.drawImage(Image.createRGBImage(dst, dw, dh, true), dx, dy, Graphics.TOP | Graphics.LEFT);
  }
}
