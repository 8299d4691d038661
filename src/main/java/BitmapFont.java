import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Font drawn from one row of glyphs in an image.
public final class BitmapFont {

  public Image glyphImage;
  public int ascent;
  public int descent;
  // Glyph cell width and x in glyphImage, per char from firstChar.
  public int[] charWidths;
  public int[] charOffsets;
  // Added to a cell width to get the advance.
  public int charSpacing;
  public int spaceWidth;
  public char firstChar;
  public char lastChar;
  // Optional: (c - firstChar) -> glyph index, -1 if missing.
  public int[] charMap;
  public boolean hasUpperCase;
  public boolean hasLowerCase;
  // Every char advances by spaceWidth.
  public boolean monospaced;
  // Lines of the last splitLines call.
  public Vector lines = new Vector();

  public BitmapFont(Image glyphImage, int ascent, int descent, int[] charWidths, int[] charOffsets, int charSpacing, int spaceWidth, char firstChar, char lastChar, int[] charMap, boolean hasUpperCase, boolean hasLowerCase, boolean monospaced) {
    this.glyphImage = glyphImage;
    this.ascent = ascent;
    this.descent = descent;
    this.charWidths = charWidths;
    this.charOffsets = charOffsets;
    this.charSpacing = charSpacing;
    this.spaceWidth = spaceWidth;
    this.firstChar = firstChar;
    this.lastChar = lastChar;
    this.charMap = charMap;
    this.hasUpperCase = hasUpperCase;
    this.hasLowerCase = hasLowerCase;
    this.monospaced = monospaced;
  }

  // Glyph index of c, or -1 (drawn as a space).
  private int glyphIndex(char c) {
    if (c == ' ' || c < this.firstChar || c > this.lastChar) {
      return -1;
    }
    int i = c - this.firstChar;
    if (this.charMap != null) {
      return i < this.charMap.length ? this.charMap[i] : -1;
    }
    return i < this.charWidths.length ? i : -1;
  }

  // Pen advance after c.
  private int advance(char c) {
    int i = this.glyphIndex(c);
    if (this.monospaced || i < 0) {
      return this.spaceWidth;
    }
    return this.charWidths[i] + this.charSpacing;
  }

  // Width of one line: advances, but the last glyph counts whole.
  private int lineWidth(String s) {
    int n = s.length();
    if (n == 0) {
      return 0;
    }
    int w = 0;
    for (int k = 0; k < n - 1; k++) {
      w += this.advance(s.charAt(k));
    }
    int i = this.glyphIndex(s.charAt(n - 1));
    return w + (i < 0 || this.monospaced ? this.spaceWidth : this.charWidths[i]);
  }

  // Fills lines: split on '\n', then word-wrap to spec.width.
  public final void splitLines(String s, FontSpec spec) {
    this.lines.removeAllElements();
    int max = spec.width;
    int start = 0;
    while (true) {
      int end = s.indexOf('\n', start);
      String para = end < 0 ? s.substring(start) : s.substring(start, end);
      if (max == Integer.MAX_VALUE || this.lineWidth(para) <= max) {
        this.lines.addElement(para);
      } else {
        this.wrap(para, max);
      }
      if (end < 0) {
        break;
      }
      start = end + 1;
    }
  }

  // Greedy word wrap; a word wider than max stays on its own line.
  private void wrap(String para, int max) {
    String line = "";
    int pos = 0;
    int n = para.length();
    while (pos < n) {
      int sp = para.indexOf(' ', pos);
      if (sp < 0) {
        sp = n;
      }
      String word = para.substring(pos, sp);
      pos = sp + 1;
      if (line.length() == 0) {
        line = word;
      } else if (this.lineWidth(line + " " + word) <= max) {
        line = line + " " + word;
      } else {
        this.lines.addElement(line);
        line = word;
      }
    }
    this.lines.addElement(line);
  }

  // Width of the widest line.
  public final int stringWidth(String s, FontSpec spec) {
    this.splitLines(s, spec);
    int w = 0;
    for (int k = 0; k < this.lines.size(); k++) {
      w = Math.max(w, this.lineWidth((String) this.lines.elementAt(k)));
    }
    return w;
  }

  // Draws s anchored at x,y as TextLabel computes its bounds.
  public final void drawString(Graphics g, String s, int x, int y, FontSpec spec) {
    this.splitLines(s, spec);
    int lineH = this.ascent + this.descent;
    int count = this.lines.size();
    int blockH = lineH;
    if (spec.width < Integer.MAX_VALUE && count > 1) {
      blockH = (count - 1) * (spec.lineSpacing + lineH) + lineH;
    }
    int top = y;
    switch (spec.getBaseline()) {
      case 0:
        top = y - this.ascent;
        break;
      case 16:
        top = y - lineH;
        break;
      case 48:
        top = y - lineH / 2;
        break;
    }
    switch (spec.getVAlign()) {
      case 4:
        top -= blockH;
        break;
      case 8:
        top -= blockH / 2;
        break;
    }
    int h = this.glyphImage.getHeight();
    for (int k = 0; k < count; k++) {
      String line = (String) this.lines.elementAt(k);
      int pen = x;
      switch (spec.getHAlign()) {
        case 1:
          pen = x - this.lineWidth(line);
          break;
        case 2:
          pen = x - this.lineWidth(line) / 2;
          break;
      }
      for (int c = 0; c < line.length(); c++) {
        char ch = line.charAt(c);
        int i = this.glyphIndex(ch);
        if (i >= 0 && this.charWidths[i] > 0) {
          g.drawRegion(this.glyphImage, this.charOffsets[i], 0, this.charWidths[i], h, 0, pen, top, Graphics.TOP | Graphics.LEFT);
        }
        pen += this.advance(ch);
      }
      top += lineH + spec.lineSpacing;
    }
  }
}
