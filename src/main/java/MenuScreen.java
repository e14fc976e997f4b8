/*
 * Level select: open clamps the cursor to the unlocked levels, keys move it over all levels with
 * wraparound, and choosing an unlocked level sets GameBoard.currentLevel and makes update report
 * 1. The chosen level's theme is left in a static for takePendingSelection to take once. names is
 * built one level per load step and must be complete before paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The level select: unlocked levels can be chosen, locked ones are shown dimmed.
public final class MenuScreen {

  /**
   * Shared by all instances; -1 means no theme change is due.
   */
  private static int pendingTheme = -1;

  // Set when a level is started here.
  public boolean levelPending;
  private final TextLabel label;
  private int selected;
  private int result = -1;
  private String[] names;

  public MenuScreen(TextLabel label, SnakeGameScreen controller) {
    this.label = label;
  }

  public void selectLevel(int level) {
    selected = level;
  }

  public void open() {
    result = -1;
    // Cursor 5 with 3 levels unlocked becomes 2.
    selected = Math.min(selected, GameBoard.unlocked - 1);
  }

  // -1 browsing, 1 a level is chosen, 0 back.
  public int update(int ms) {
    // result is not cleared here, so the same answer repeats until open.
    return result;
  }

  public void keyPressed(int keyCode, int type) {
    int action = Platform.getKeyAction(keyCode);
    int number = Platform.getKeyNumber(keyCode);
    // Action -1 is the back soft key; the other soft key chooses like fire.
    if (type == 3 && action == -1) {
      result = 0;
    } else if (action == Canvas.FIRE || number == Canvas.KEY_NUM5 || type == 3) {
      if (selected < GameBoard.unlocked) {
        GameBoard.currentLevel = selected;
        levelPending = true;
        // Levels go to themes in pairs: choosing level 5 on theme 0 leaves theme 2 pending.
        pendingTheme = selected / 2 != GameBoard.theme ? selected / 2 : -1;
        result = 1;
      }
    } else if (action == Canvas.UP || action == Canvas.LEFT || number == Canvas.KEY_NUM2 || number == Canvas.KEY_NUM4) {
      // Locked levels can still be browsed; from 0 this wraps to 7.
      selected = (selected + GameBoard.levelCount - 1) % GameBoard.levelCount;
    } else if (action == Canvas.DOWN || action == Canvas.RIGHT || number == Canvas.KEY_NUM8 || number == Canvas.KEY_NUM6) {
      selected = (selected + 1) % GameBoard.levelCount;
    }
  }

  // The chosen level's theme when it is not the current theme, once; else -1.
  public static int takePendingSelection() {
    int t = pendingTheme;
    pendingTheme = -1;
    return t;
  }

  public int getLoadSteps() {
    return GameBoard.levelCount;
  }

  /**
   * Step 0 creates the array, so steps must start there.
   */
  public void loadStep(int step) {
    if (step == 0) {
      names = new String[GameBoard.levelCount];
    }
    names[step] = Platform.formatText(Platform.getText(29), new String[] { "" + (step + 1) });
  }

  public void unload() {
    names = null;
  }

  public void reset() {
    selected = 0;
    levelPending = false;
  }

  public void paint(Graphics g) {
    int width = Platform.getWidth();
    g.setColor(GameBoard.COLORS[GameBoard.theme][0]);
    g.fillRect(0, 0, width, Platform.getHeight());
    label.drawString(g, Platform.getText(11), width / 2, 8, Graphics.TOP | Graphics.HCENTER);
    for (int i = 0; i < GameBoard.levelCount; i++) {
      int y = 40 + i * (label.getHeight() + 10);
      g.setColor(i == selected ? 0xffffff : i < GameBoard.unlocked ? GameBoard.COLORS[GameBoard.theme][1] : 0x404040);
      g.fillRect(width / 4, y, width / 2, label.getHeight() + 6);
      String name = i < GameBoard.unlocked ? names[i] : names[i] + " - " + Platform.getText(31);
      label.drawString(g, name, width / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
    }
  }
}
