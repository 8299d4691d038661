// Text style: colour, line gap, anchor and wrap width.
public final class FontSpec {

  public int color;
  public int lineSpacing;
  public int anchor;
  // Wrap width in pixels; Integer.MAX_VALUE means no wrap.
  public int width;

  public FontSpec(int color, int lineSpacing, int anchor, int width) {
    this.color = color;
    this.lineSpacing = lineSpacing;
    this.anchor = anchor;
    this.width = width;
  }

  // 0 left, 1 right, 2 centre.
  public final int getHAlign() {
    return this.anchor & 3;
  }

  // 0 y is the baseline, 16 the bottom, 32 the top, 48 the middle.
  public final int getBaseline() {
    return this.anchor & 48;
  }

  // 4 block bottom at the anchor, 8 block centred on it.
  public final int getVAlign() {
    return this.anchor & 12;
  }
}
