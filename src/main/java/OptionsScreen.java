/*
 * Theme picker: keys move a cursor over the four themes with wraparound, fire on an unlocked theme
 * sets GameBoard.theme, and update then reports 0 once. Theme t counts as unlocked when more than
 * 2t levels are, e.g. theme 2 needs 5. Names load one per step and must all be loaded before
 * paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The themes: theme t is unlocked with level 2t; fire on an unlocked theme chooses it.
public final class OptionsScreen {

  private static final int THEMES = 4, TEXT_THEME = 32;

  private final TextLabel label, title;
  private int selected;
  private boolean done;
  private String[] names;

  public OptionsScreen(TextLabel label, TextLabel title) {
    this.label = label;
    this.title = title;
  }

  public void setSelection(byte theme) {
    selected = theme;
  }

  // -1 open, 0 done (once).
  public int update(int ms) {
    // Cleared as it is read, so 0 is returned once per finish.
    if (done) {
      done = false;
      return 0;
    }
    return -1;
  }

  public void keyPressed(int keyCode, int type) {
    int action = Platform.getKeyAction(keyCode);
    int number = Platform.getKeyNumber(keyCode);
    // Action -1 is the back soft key; it finishes without changing the theme.
    if (type == 3 && action == -1) {
      done = true;
    } else if (action == Canvas.FIRE || number == Canvas.KEY_NUM5 || type == 3) {
      // A locked theme ignores fire and the screen stays open.
      if (GameBoard.unlocked > 2 * selected) {
        GameBoard.theme = selected;
        done = true;
      }
    } else if (action == Canvas.UP || action == Canvas.LEFT || number == Canvas.KEY_NUM2 || number == Canvas.KEY_NUM4) {
      selected = (selected + THEMES - 1) % THEMES;
    } else if (action == Canvas.DOWN || action == Canvas.RIGHT || number == Canvas.KEY_NUM8 || number == Canvas.KEY_NUM6) {
      selected = (selected + 1) % THEMES;
    }
  }

  public int getLoadSteps() {
    return THEMES;
  }

  public void loadStep(int step) {
    if (step == 0) {
      names = new String[THEMES];
    }
    // Theme names are the consecutive texts from TEXT_THEME.
    names[step] = Platform.getText(TEXT_THEME + step);
  }

  public void unload() {
    names = null;
  }

  public void paint(Graphics g) {
    int width = Platform.getWidth();
    g.setColor(0x101010);
    g.fillRect(0, 0, width, Platform.getHeight());
    title.drawString(g, Platform.getText(16), width / 2, 8, Graphics.TOP | Graphics.HCENTER);
    for (int t = 0; t < THEMES; t++) {
      int y = 50 + t * 50;
      // The same unlock test as keyPressed, so what is drawn as locked cannot be chosen.
      boolean open = GameBoard.unlocked > 2 * t;
      g.setColor(t == selected ? 0xffffff : 0x606060);
      g.fillRect(width / 4 - 3, y - 3, width / 2 + 6, 42);
      g.setColor(open ? GameBoard.COLORS[t][1] : 0x303030);
      g.fillRect(width / 4, y, width / 2, 36);
      String name = open ? names[t] : names[t] + " - " + Platform.getText(31);
      label.drawString(g, name, width / 2, y + 18, Graphics.VCENTER | Graphics.HCENTER);
    }
  }
}
