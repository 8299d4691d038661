import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game fonts, built from the system font since no font art exists.
public final class Fonts {

  public static BitmapFont system;
  // Big digits for the countdown.
  public static BitmapFont large;
  // HUD text: left aligned, y is the middle, no wrap.
  public static FontSpec bodyBold = new FontSpec(-1, 0, 48, Integer.MAX_VALUE);

  public static void init() {
    system = build(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    large = build(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
  }

  // Renders ' '..'~' in one row, white text with a dark 1-px outline.
  private static BitmapFont build(Font font) {
    char first = ' ';
    char last = '~';
    int n = last - first + 1;
    int[] widths = new int[n];
    int[] offsets = new int[n];
    int w = 0;
    for (int i = 0; i < n; i++) {
      offsets[i] = w;
      widths[i] = font.charWidth((char) (first + i)) + 2;
      w += widths[i];
    }
    int h = font.getHeight() + 2;
    Image canvas = Image.createImage(w, h);
    Graphics g = canvas.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    g.setColor(0xFFFFFF);
    g.setFont(font);
    for (int i = 0; i < n; i++) {
      g.drawChar((char) (first + i), offsets[i] + 1, 1, Graphics.TOP | Graphics.LEFT);
    }
    int[] rgb = new int[w * h];
    canvas.getRGB(rgb, 0, w, 0, 0, w, h);
    int[] argb = new int[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (isInk(rgb, w, h, x, y)) {
          argb[y * w + x] = 0xFFFFFFFF;
        } else if (isInk(rgb, w, h, x - 1, y) || isInk(rgb, w, h, x + 1, y) || isInk(rgb, w, h, x, y - 1) || isInk(rgb, w, h, x, y + 1)
            || isInk(rgb, w, h, x - 1, y - 1) || isInk(rgb, w, h, x + 1, y - 1) || isInk(rgb, w, h, x - 1, y + 1) || isInk(rgb, w, h, x + 1, y + 1)) {
          argb[y * w + x] = 0xFF000000;
        }
      }
    }
    Image glyphs = Image.createRGBImage(argb, w, h, true);
    int ascent = font.getBaselinePosition() + 1;
    // Cells overlap by one column so outlines share it.
    return new BitmapFont(glyphs, ascent, h - ascent, widths, offsets, -1, font.charWidth(' '), first, last, null, true, true, false);
  }

  // True for a text pixel (bright green channel) inside the image.
  private static boolean isInk(int[] rgb, int w, int h, int x, int y) {
    if (x < 0 || y < 0 || x >= w || y >= h) {
      return false;
    }
    return ((rgb[y * w + x] >> 8) & 0xFF) >= 0x80;
  }
}
