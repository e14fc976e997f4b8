/*
 * Runs the game as a table of states: go looks an id up in FLOW, resolves condition rows through
 * the controller, reloads the stage when it differs and builds a Dialog for menu rows. The UI
 * thread only queues key codes; the run thread calls tick with a 40 ms sleep between calls,
 * handling keys, then load steps, then the controller's update. tick and paint are synchronized on
 * the canvas, so a paint never sees a half-done transition.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The engine: a full-screen canvas whose thread ticks the flow of menus and screens.
public final class GameState extends Canvas implements Runnable {

  public static boolean needsRepaint;
  public static GameState app;
  public boolean exitRequested;

  private static final int MENU = 0, SCREEN = 1, LOADER = 2, CONDITION = 3;
  private static final int TEXT_OFF = 23, TEXT_ON = 24, TEXT_SELECT = 28, TEXT_BACK = 21;

  // A row a state: id, kind, stage, next (a condition's yes), back target (a condition's no), title
  // text, title image, menu type, then for a menu five numbers an item: id, kind (0 item, 1 label,
  // 2 choice, 3 range), text, command, target.
  private static final int[][] FLOW = {
    { 22, SCREEN, 4, 3, -1 },
    { 3, MENU, 4, -1, -1, -1, 0, 0, 0, 1, 1, 0, -1, 1, 0, 2, 29, 23, 2, 0, 3, 32, 23 },
    { 23, SCREEN, 4, 44, -1 },
    { 44, CONDITION, -1, 32, 0 },
    { 32, SCREEN, 3, 0, -1 },
    { 0, MENU, 0, -1, -1, 27, 720919, 0, 0, 0, 44, 0, -1, 2, 0, 4, 4, 39, 3, 0, 5, 3, 24, 6, 0, 6, 10, 55,
        7, 0, 7, 0, 42, 10, 0, 8, 0, 10, 11, 0, 48, 0, -1, 12, 0, 9, 0, 38 },
    { 55, CONDITION, -1, 30, 0 },
    { 39, SCREEN, 0, -1, -1 },
    { 24, LOADER, 0, 52, -1 },
    { 52, CONDITION, -1, 41, 47 },
    { 41, SCREEN, 0, 47, -1 },
    { 47, CONDITION, -1, 27, 30 },
    { 27, SCREEN, 0, 30, -1 },
    { 30, SCREEN, 2, 42, -1 },
    { 6, MENU, 0, -1, -1, 25, 0, 0, 1, 0, 6, 18, 30, 2, 0, 17, 0, 20, 3, 0, 10, 15, 42 },
    { 20, MENU, 0, -1, 6, 17, 0, 0, 4, 3, 17, 12, -1, 3, 0, 21, 0, 6 },
    { 9, MENU, 0, -1, -1, 26, 0, 0, 1, 0, 6, 16, 53, 2, 0, 11, 0, 39, 3, 0, 12, 17, 42 },
    { 53, CONDITION, -1, 41, 47 },
    { 8, MENU, 0, -1, -1, -1, 0, 4, 0, 1, 13, 0, -1, 1, 0, 14, 0, 42 },
    { 42, SCREEN, 0, 0, -1 },
    { 10, MENU, 0, -1, 0, 8, 0, 0, 1, 0, 15, 0, 14, 2, 0, 16, 0, 40, 4, 3, 17, 20, -1, 5, 2, 19, 21, -1,
        7, 0, 21, 0, 0 },
    { 14, MENU, 0, -1, 10, -1, 0, 0, 0, 1, 22, 0, -1, 1, 0, 2, 14, 10, 2, 0, 3, 0, 10 },
    { 40, SCREEN, 0, 10, -1 },
    { 38, SCREEN, 0, -1, -1 },
  };

  final DCSnake midlet;
  final SnakeGameScreen controller;
  /**
   * Filled on the UI thread and drained by tick on the game thread; Vector's synchronized methods
   * keep the two apart.
   */
  final Vector keys = new Vector();
  int state = -1;
  private int[] row;
  /**
   * go unloads and reloads stage resources only when the new row's stage differs from this.
   */
  private int stage = -1;
  Dialog menu;
  private final int[] history = { -1, -1, -1, -1, -1, -1, -1, -1 };
  /**
   * While step is below steps the state is loading: tick runs load steps instead of update and
   * paint shows a progress bar.
   */
  private int step, steps;

  public GameState(DCSnake midlet) {
    app = this;
    this.midlet = midlet;
    setFullScreenMode(true);
    TextLabel style1 = null, style2 = null;
    try {
      style1 = new TextLabel(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffffff, 0);
      style2 = new TextLabel(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffff00, -1);
    } catch (IOException e) {
    }
    // Set before any Dialog is built, since Dialog copies them into its fields at creation.
    Dialog.titleStyle = style1;
    Dialog.itemStyle = style2;
    controller = new SnakeGameScreen(midlet, style1, style2);
  }

  private static int[] find(int id) {
    for (int i = 0; i < FLOW.length; i++) {
      if (FLOW[i][0] == id) {
        return FLOW[i];
      }
    }
    return null;
  }

  /**
   * 0 is the current state, 1 the previous one; n outside 0..7 gives -1.
   */
  int getStackScreen(int n) {
    return n >= 0 && n < history.length ? history[n] : -1;
  }

  /**
   * Each condition row is replaced by column 3 when isActionEnabled(id) is true, else column 4,
   * e.g. 44 becomes 32 or 0, so no condition becomes current. The old stage is unloaded only once
   * a state exists, then the new one loads in three parts.
   */
  void go(int id) {
    int[] next = find(id);
    while (next[1] == CONDITION) {
      id = controller.isActionEnabled(id) ? next[3] : next[4];
      next = find(id);
    }
    int old = state;
    controller.onScreenChange(old, id);
    if (next[2] != stage) {
      if (old >= 0) {
        controller.onUnloadStage(stage);
      }
      stage = next[2];
      for (int part = 0; part < 3; part++) {
        controller.onLoadStage(stage, part);
      }
    }
    System.arraycopy(history, 0, history, 1, history.length - 1);
    history[0] = id;
    state = id;
    row = next;
    menu = next[1] == MENU ? buildMenu(id, next) : null;
    controller.onStateChange(old, id, menu);
    // Resetting step to 0 puts the new state into loading until its steps are done.
    steps = controller.getLoadSteps(id);
    step = 0;
    needsRepaint = true;
  }

  /**
   * Column 5 is the title text (-1 none), 6 a title image (0 none), 7 the menu type; rows start at
   * column 8 in groups of five.
   */
  private Dialog buildMenu(int id, int[] row) {
    Dialog d = new Dialog();
    SnakeGameScreen.configureMenu(d, id, row[7], 1);
    if (row[5] >= 0) {
      String title = controller.getMenuText(id, row[5], -1);
      if (row[6] > 0) {
        SnakeGameScreen.setImageTitle(d, title, Platform.loadImage(row[6]), 1);
      } else {
        SnakeGameScreen.setTitle(d, title, null, 1);
      }
    }
    for (int i = 8; i < row.length; i += 5) {
      int item = row[i];
      String text = controller.getMenuText(id, row[i + 2], item);
      if (row[i + 1] == 2) {
        // Choices are the two texts TEXT_OFF and TEXT_ON starting at index 0; ranges run 0..5 from
        // 0.
        String[] choices = { controller.getMenuText(id, TEXT_OFF, item), controller.getMenuText(id, TEXT_ON, item) };
        controller.addChoiceItem(id, d, item, text, null, null, choices, null, null, 0);
      } else if (row[i + 1] == 3) {
        controller.addRangeItem(id, d, item, text, null, null, 0, 5, 0);
      } else {
        controller.addItem(id, d, item, row[i + 1], text, null, null, -1);
      }
    }
    SnakeGameScreen.setMenuStyle(d, 0);
    SnakeGameScreen.setMenuProperty(d, 1, 1);
    // Called after all rows exist, so the controller sees the finished list.
    for (int phase = 0; phase < 3; phase++) {
      controller.populateMenu(id, d, phase);
    }
    controller.populateScreen(id, d);
    return d;
  }

  /**
   * Soft keys -6 and -7 count as type 3. The controller sees every key before the menu. A menu -2
   * goes to column 4 if set and canGoBack allows; a row id runs its command (0 none), then goes to
   * its target (-1 none). Choice and range changes also return ids, so their command runs on each
   * step.
   */
  private void dispatch(int keyCode) {
    int type = (keyCode == -6 || keyCode == -7) ? 3 : 0;
    controller.keyPressed(state, keyCode, type);
    if (menu != null) {
      int item = menu.keyPressed(keyCode, type);
      if (item == -2) {
        if (row[4] >= 0 && SnakeGameScreen.canGoBack(state)) {
          go(row[4]);
        }
      } else if (item >= 0) {
        for (int i = 8; i < row.length; i += 5) {
          if (row[i] == item) {
            if (row[i + 3] != 0) {
              controller.handleCommand(row[i + 3]);
            }
            if (row[i + 4] != -1) {
              go(row[i + 4]);
            }
            break;
          }
        }
      }
    }
    needsRepaint = true;
  }

  /**
   * Keys go first, even while loading. At most five load steps run a tick, so the bar repaints
   * between batches; a finished LOADER row moves to column 3, other rows reach update on the next
   * tick, where -2 means column 3 and a state id means go there.
   */
  synchronized void tick(int ms) {
    while (!keys.isEmpty()) {
      int keyCode = ((Integer) keys.elementAt(0)).intValue();
      keys.removeElementAt(0);
      dispatch(keyCode);
    }
    if (step < steps) {
      for (int i = 0; i < 5 && step < steps; i++) {
        controller.loadStep(state, step++);
      }
      if (step == steps && row[1] == LOADER) {
        go(row[3]);
      }
      return;
    }
    int next = controller.update(state, ms);
    if (next == -2) {
      go(row[3]);
    } else if (next >= 0) {
      go(next);
    }
  }

  public void run() {
    go(22);
    long last = System.currentTimeMillis();
    while (!exitRequested) {
      long now = System.currentTimeMillis();
      tick((int) (now - last));
      last = now;
      if (needsRepaint || step < steps) {
        repaint();
        serviceRepaints();
      }
      try {
        Thread.sleep(40);
      } catch (InterruptedException e) {
      }
    }
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }

  protected synchronized void paint(Graphics g) {
    needsRepaint = false;
    if (state < 0) {
      return;
    }
    if (step < steps) {
      // Percent done, e.g. 3 of 8 steps draws 37.
      controller.paintProgressBar(g, step * 100 / steps);
    } else if (menu != null) {
      controller.paintWithDialog(state, g, menu);
      if (SnakeGameScreen.showsSoftKeys(state)) {
        int height = Platform.getSoftKeyHeight();
        int top = getHeight() - height;
        g.setColor(0);
        g.fillRect(0, top, getWidth(), height);
        g.setColor(0xffffff);
        g.setFont(Font.getDefaultFont());
        g.drawString(Platform.getText(TEXT_SELECT), 2, top + 1, Graphics.TOP | Graphics.LEFT);
        if (row[4] >= 0) {
          g.drawString(Platform.getText(TEXT_BACK), getWidth() - 2, top + 1, Graphics.TOP | Graphics.RIGHT);
        }
      }
    } else {
      controller.paintScreen(state, g);
    }
  }

  protected void keyPressed(int keyCode) {
    // Keys are only queued here; tick handles them on the game thread.
    keys.addElement(new Integer(keyCode));
  }

  protected void keyRepeated(int keyCode) {
    // Repeats queue as fresh presses, so a held key keeps acting.
    keyPressed(keyCode);
  }

  protected void hideNotify() {
    controller.setPaused(true);
  }

  protected void showNotify() {
    controller.setPaused(false);
  }

  public void resumeGame() {
    controller.resetState();
    needsRepaint = true;
  }
}
