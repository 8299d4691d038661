/*
 * Bitmap text, one or more lines, that sets its ColoredBox bounds from the text size, alignment
 * and padding, and can draw a box behind the text. The constructor and setText both fit the text
 * to the letters the font has and rerun layoutText, which splits lines on this label's own font
 * object and places the bounds around the anchor point. paint then shifts the text by the padding
 * that matches its alignment.
 */
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends ColoredBox {

  private String text;
  private BitmapFont font;
  private FontSpec textStyle;
  private int[] padding;

  public TextLabel(BitmapFont font, FontSpec style, String text, int[] padding) {
    this.text = text;
    this.textStyle = style;
    BitmapFont source = font;
    // Builds a separate BitmapFont from the source's fields, so splitLines runs on this label's
    // own font object rather than the caller's.
    this.font = new BitmapFont(source.glyphImage, source.ascent, source.descent, source.charWidths, source.charOffsets, source.charSpacing, source.spaceWidth, source.firstChar, source.lastChar, source.charMap, source.hasUpperCase, source.hasLowerCase, source.monospaced);
    this.padding = padding;
    if (this.text == null) {
      // A null text is shown as the word "null".
      this.text = "null";
    }
    // A font without uppercase glyphs gets lowercased text, and one without lowercase gets
    // uppercased text.
    if (!font.hasUpperCase) {
      this.text = this.text.toLowerCase();
    } else {
      if (!font.hasLowerCase) {
        this.text = this.text.toUpperCase();
      }
    }
    this.layoutText();
  }

  // Computes the label bounds from the text size, alignment and padding.
  private void layoutText() {
    int ascent = this.font.ascent;
    int descent = this.font.descent;
    // Width comes from the whole text, and the height below comes from the split lines.
    this.bounds[2] = this.font.stringWidth(this.text, this.textStyle);
    int[] targetBounds = this.bounds;
    BitmapFont lineFont = this.font;
    FontSpec style = this.textStyle;
    lineFont.splitLines(this.text, style);
    int height;
    // Multi-line height is used only when the style has a finite width. For example, 3 lines with
    // ascent 10, descent 3 and line spacing 2 give 2 * (2 + 13) + 13 = 43.
    if (style.width < Integer.MAX_VALUE && lineFont.lines.size() > 1) {
      int extraLines = Math.max(0, lineFont.lines.size() - 1);
      height = extraLines * (style.lineSpacing + lineFont.ascent + lineFont.descent) + lineFont.ascent + lineFont.descent;
    } else {
      height = lineFont.ascent + lineFont.descent;
    }
    targetBounds[3] = height;
    // Anchor 0 puts the text to the right of x, 1 puts it to the left, and 2 centres it.
    switch (this.textStyle.getHAlign()) {
      case 0:
        this.bounds[0] = 0;
        break;
      case 1:
        this.bounds[0] = 0 - this.bounds[2];
        break;
      case 2:
        this.bounds[0] = 0 - this.bounds[2] / 2;
        break;
    }
    // Places the top edge relative to the anchor y for each baseline mode.
    switch (this.textStyle.getBaseline()) {
      case 0:
        this.bounds[1] = 0 - ascent;
        break;
      case 16:
        this.bounds[1] = 0 - (ascent + descent);
        break;
      case 32:
        this.bounds[1] = 0;
        break;
      case 48:
        this.bounds[1] = 0 - (ascent + descent) / 2;
        break;
    }
    // Modes 4 and 8 raise the box by its full or half height, so multi-line text grows upward or
    // around the anchor.
    switch (this.textStyle.getVAlign()) {
      case 4:
        this.bounds[1] -= this.bounds[3];
        break;
      case 8:
        this.bounds[1] -= this.bounds[3] / 2;
        break;
    }
    // Padding grows the bounds on all sides. For example, 12 on each side moves x left by 12 and
    // widens the box by 24. Only this step sets hasBounds, so without padding or colour the box
    // stays undrawn.
    if (this.padding != null && this.color != null) {
      this.bounds[0] -= this.padding[0];
      this.bounds[2] += this.padding[2] + this.padding[0];
      this.bounds[1] -= this.padding[1];
      this.bounds[3] += this.padding[3] + this.padding[1];
      this.hasBounds = true;
    }
  }

  public final void setText(String text) {
    this.text = text;
    if (this.text == null) {
      this.text = "null";
    }
    if (!this.font.hasUpperCase) {
      this.text = this.text.toLowerCase();
    } else if (!this.font.hasLowerCase) {
      this.text = this.text.toUpperCase();
    }
    this.layoutText();
  }

  @Override
  public final int[] getBounds() {
    return bounds;
  }

  public final boolean paint(Graphics graphics, int x, int y) {
    // The box is drawn only when filled. Text is then shifted inward by the left padding for left
    // alignment, or by the right padding for right alignment, and centred text needs no shift.
    if (this.padding != null) {
      if (super.filled) {
        super.paint(graphics, x, y);
      }
      switch (this.textStyle.getHAlign()) {
        case 0:
          this.font.drawString(graphics, this.text, x + this.padding[0], y, this.textStyle);
          break;
        case 1:
          this.font.drawString(graphics, this.text, x - this.padding[2], y, this.textStyle);
          break;
        case 2:
          this.font.drawString(graphics, this.text, x, y, this.textStyle);
          break;
      }
    } else {
      this.font.drawString(graphics, this.text, x, y, this.textStyle);
    }
    return true;
  }
}
