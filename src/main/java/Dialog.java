/*
 * Holds a menu's rows in insertion order, moves a highlight over them by key, steps choice and
 * range values in place and paints the list centred in its bounds. Callers fill it through
 * configure and the add methods, feed keys to keyPressed, then read its return value or picked;
 * close empties it. Image and tile arguments are accepted but dropped, so every row draws as text.
 * The text styles are copied from the two statics when a Dialog is created, so those must be set
 * first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A menu panel: a title and a column of items (0 selectable, 1 a plain text line, 2 a choice,
// 3 a range). Item art is not shipped, so items show their texts.
public final class Dialog {

  // The engine's two text styles: titles and the selection use the first, items the second.
  static TextLabel titleStyle, itemStyle;

  /**
   * One row; kind 1 rows are never selected, and value, min and max only matter for kinds 2 and 3.
   */
  static final class Item {
    int id, kind, value, min, max;
    String text;
    String[] choices;
  }

  private int type, anchor;
  private int x, y, width, height;
  private String title;
  private Image titleImage;
  final Vector items = new Vector();
  /**
   * Index of the highlighted row, -1 until the first row that is not kind 1 is added.
   */
  private int selected = -1;
  private boolean showSelection;
  private int style;
  private TextLabel titleLabel = titleStyle, itemLabel = itemStyle, selectedLabel = titleStyle;
  // The id of the item activated last, -1 before any.
  int picked = -1;

  public void configure(int id, int type, int anchor) {
    this.type = type;
    this.anchor = anchor;
  }

  public int getType() {
    return type;
  }

  public void setBounds(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getWidth() {
    return width;
  }

  public void setTitle(String text, Tiles tiles, int anchor) {
    setTitle(text, (Image) null, anchor);
  }

  public void setTitle(String text, Image image, int anchor) {
    title = text;
    titleImage = image;
  }

  private Item add(int id, int kind, String text) {
    Item item = new Item();
    item.id = id;
    item.kind = kind;
    item.text = text == null ? "" : text;
    if (selected < 0 && kind != 1) {
      selected = items.size();
    }
    items.addElement(item);
    return item;
  }

  public void addItem(int id, int kind, String text, Image[] images, int frame) {
    add(id, kind, text);
  }

  public void addItem(int id, int kind, String text, Tiles tiles, int frame) {
    add(id, kind, text);
  }

  public void addChoiceItem(int id, String text, Tiles tiles, String[] choices, Tiles choiceTiles, int value) {
    addChoiceItem(id, text, (Image[]) null, choices, (Image[]) null, value);
  }

  /**
   * A choice's value indexes choices, so min stays 0 and max is the last index: two choices give
   * 0..1.
   */
  public void addChoiceItem(int id, String text, Image[] images, String[] choices, Image[] choiceImages, int value) {
    Item item = add(id, 2, text);
    item.choices = choices;
    item.max = choices.length - 1;
    item.value = value;
  }

  public void addRangeItem(int id, String text, Tiles tiles, int min, int max, int value) {
    addRangeItem(id, text, (Image[]) null, min, max, value);
  }

  public void addRangeItem(int id, String text, Image[] images, int min, int max, int value) {
    Item item = add(id, 3, text);
    item.min = min;
    item.max = max;
    item.value = value;
  }

  private Item find(int id) {
    for (int i = 0; i < items.size(); i++) {
      if (((Item) items.elementAt(i)).id == id) {
        return (Item) items.elementAt(i);
      }
    }
    return null;
  }

  public int getItemValue(int id) {
    return find(id).value;
  }

  public void setItemValue(int id, int value) {
    Item item = find(id);
    if (item != null) {
      item.value = value;
    }
  }

  public int getSelectedIndex() {
    return selected;
  }

  public void setSelectedIndex(int index) {
    selected = index;
  }

  /**
   * Only key 1 is read: nonzero turns the highlight on in paint.
   */
  public void setProperty(int key, int value) {
    if (key == 1) {
      showSelection = value != 0;
    }
  }

  public void setStyle(int style) {
    this.style = style;
  }

  public void setLabels(TextLabel title, TextLabel item, TextLabel selected) {
    titleLabel = title == null ? titleLabel : title;
    itemLabel = item == null ? itemLabel : item;
    selectedLabel = selected == null ? selectedLabel : selected;
  }

  /**
   * Returns -2 for a soft key whose action is -1, the id of a row whose value changed or that was
   * activated, else -1. Up, down, 2 and 8 move the highlight; left, right, 4 and 6 step a value;
   * fire, 5 or any soft key activates.
   */
  public int keyPressed(int keyCode, int type) {
    int action = Platform.getKeyAction(keyCode);
    int number = Platform.getKeyNumber(keyCode);
    if (type == 3 && action == -1) {
      return -2;
    }
    if (selected < 0) {
      return -1;
    }
    if (action == Canvas.UP || action == Canvas.DOWN || number == Canvas.KEY_NUM2 || number == Canvas.KEY_NUM8) {
      // Up adds size minus one, a step back with no negative remainder: with 4 rows, up from 0
      // gives 3.
      int step = (action == Canvas.UP || number == Canvas.KEY_NUM2) ? items.size() - 1 : 1;
      // Stops on returning to the start, so with one selectable row the highlight stays put.
      for (int i = (selected + step) % items.size(); i != selected; i = (i + step) % items.size()) {
        if (((Item) items.elementAt(i)).kind != 1) {
          selected = i;
          break;
        }
      }
      return -1;
    }
    Item item = (Item) items.elementAt(selected);
    boolean activate = action == Canvas.FIRE || number == Canvas.KEY_NUM5 || type == 3;
    // Activating a choice also counts as a forward step.
    int change = (action == Canvas.LEFT || number == Canvas.KEY_NUM4) ? -1
        : (action == Canvas.RIGHT || number == Canvas.KEY_NUM6 || (activate && item.kind == 2)) ? 1 : 0;
    if (item.kind >= 2 && change != 0) {
      item.value += change;
      if (item.kind == 2) {
        item.value = (item.value + item.choices.length) % item.choices.length;
      }
      // Choices wrap above, so for them this clamp changes nothing; ranges stop at their ends,
      // e.g. 0..5 at 5 stepped up stays 5.
      item.value = Math.max(item.min, Math.min(item.max, item.value));
      // Returns without setting picked, so fire on a choice only cycles it.
      return item.id;
    }
    if (activate) {
      picked = item.id;
      return item.id;
    }
    return -1;
  }

  private void box(Graphics g, int bx, int by, int bw, int bh, int color) {
    if (GameState.app.controller.getKeyCategory(0) == 0) {
      GameState.app.controller.paintFrame(g, bx, by, bw, bh);
    } else {
      g.setColor(color);
      g.fillRect(bx, by, bw, bh);
    }
  }

  /**
   * Each row is one item line plus 6 pixels. With VCENTER in the anchor the block is centred:
   * height 320, title 20 and five rows of 20 give top = y + 100; otherwise it starts 12 pixels
   * down.
   */
  public void paint(Graphics g) {
    if (style == 4) {
      box(g, x, y, width, height, 0x203060);
    }
    int row = itemLabel.getHeight() + 6;
    int titleHeight = titleImage != null ? titleImage.getHeight() + 6 : title != null ? titleLabel.getHeight() + 6 : 0;
    int top = y + 12;
    if ((anchor & Graphics.VCENTER) != 0) {
      top = y + (height - titleHeight - row * items.size()) / 2;
    }
    int center = x + width / 2;
    if (titleImage != null) {
      g.drawImage(titleImage, center, top, Graphics.TOP | Graphics.HCENTER);
    } else if (title != null) {
      titleLabel.drawString(g, title, center, top, Graphics.TOP | Graphics.HCENTER);
    }
    top += titleHeight;
    for (int i = 0; i < items.size(); i++, top += row) {
      Item item = (Item) items.elementAt(i);
      // A range shows value/max, e.g. 3 of 5 draws the text plus ': 3/5'.
      String text = item.kind == 2 ? item.text + ": " + item.choices[item.value]
          : item.kind == 3 ? item.text + ": " + item.value + "/" + item.max : item.text;
      boolean isSelected = showSelection && i == selected;
      if (isSelected) {
        box(g, x + 12, top, width - 24, row - 2, 0x2050a0);
      }
      (isSelected ? selectedLabel : itemLabel).drawString(g, text, center, top + 2, Graphics.TOP | Graphics.HCENTER);
    }
  }

  public void paint(Graphics g, int dx, int dy) {
    g.translate(dx, dy);
    paint(g);
    g.translate(-dx, -dy);
  }

  /**
   * With no rows and no highlight keyPressed returns -1 for all but the back key; picked is kept.
   */
  public void close() {
    items.removeAllElements();
    selected = -1;
  }

  /**
   * Draws one 1-pixel line per step, mixing each colour byte as (from*(steps-i) + to*i)/steps:
   * from 0x00 to 0xff over 4 steps gives 0, 63, 127, 191, so the last line stops short of toColor.
   * Zero steps draws nothing.
   */
  public static void fillGradient(Graphics g, int x, int y, int w, int h, int fromColor, int toColor, int vertical) {
    int steps = vertical != 0 ? h : w;
    for (int i = 0; i < steps; i++) {
      int color = 0;
      for (int shift = 0; shift < 24; shift += 8) {
        color |= ((fromColor >> shift & 255) * (steps - i) + (toColor >> shift & 255) * i) / steps << shift;
      }
      g.setColor(color);
      if (vertical != 0) {
        g.fillRect(x, y + i, w, 1);
      } else {
        g.fillRect(x + i, y, 1, h);
      }
    }
  }
}
