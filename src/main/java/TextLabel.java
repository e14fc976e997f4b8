/*
 * Measures and draws strings one character at a time, each cut from the glyph image or drawn in
 * the font, so width, height and anchoring combine both sources.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A text style: characters held by the glyph image are cut from it, in equal cells; all others
// are drawn in the font and colour, with a one-pixel outline unless outline is -1.
public final class TextLabel {

  private final Image glyphs;
  private final String chars;
  private final Font font;
  private final int color;
  private final int outline;

  public TextLabel(Image glyphs, byte[] chars, Font font, int color, int outline) throws IOException {
    this.chars = chars == null ? "" : new String(chars, "UTF-8");
    // The image is dropped when there are no glyph characters, because cellWidth divides by their
    // count and every glyph path checks glyphs for null first.
    this.glyphs = this.chars.length() > 0 ? glyphs : null;
    this.font = font;
    this.color = color;
    this.outline = outline;
  }

  private int cellWidth() {
    // Integer division: a 205-pixel image holding 10 characters gives 20-pixel cells, and the
    // character at index 3 is cut from x = 60.
    return glyphs.getWidth() / chars.length();
  }

  private int charWidth(char c) {
    return glyphs != null && chars.indexOf(c) >= 0 ? cellWidth() : font.charWidth(c);
  }

  public int stringWidth(String s) {
    int width = 0;
    for (int i = 0; i < s.length(); i++) {
      width += charWidth(s.charAt(i));
    }
    return width;
  }

  public int getHeight() {
    // The two extra pixels leave room for the outline around font characters.
    return Math.max(glyphs == null ? 0 : glyphs.getHeight(), font.getHeight()) + 2;
  }

  public void drawString(Graphics g, String s, int x, int y, int anchor) {
    // Only HCENTER, RIGHT, VCENTER and BOTTOM move the point; any other anchor treats x, y as the
    // top-left corner.
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= stringWidth(s) / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= stringWidth(s);
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= getHeight() / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= getHeight();
    }
    g.setFont(font);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int index = glyphs == null ? -1 : chars.indexOf(c);
      if (index >= 0) {
        // Glyphs are lowered one pixel to line up with font characters, which are drawn at y + 1.
        g.drawRegion(glyphs, index * cellWidth(), 0, cellWidth(), glyphs.getHeight(), 0, x, y + 1,
            Graphics.TOP | Graphics.LEFT);
      } else {
        if (outline != -1) {
          g.setColor(outline);
          // Four copies offset diagonally by two pixels surround the main character, which is
          // drawn one pixel in, and together they form the outline.
          g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
          g.drawChar(c, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
          g.drawChar(c, x + 2, y, Graphics.TOP | Graphics.LEFT);
          g.drawChar(c, x, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawChar(c, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
      }
      x += charWidth(c);
    }
  }
}
