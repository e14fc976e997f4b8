import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The snake game: levels whose walls grow and whose snake speeds up, and the endless Arcade board.
public final class GameBoard {

  public static final int levelCount = 8;
  public static int currentLevel;
  // The colour theme, 0..3: the board's colours, its music and the loading art follow it.
  public static int theme;
  // The Arcade mode: one endless board outside the levels.
  public static boolean bonusMode;
  // Levels below this are unlocked; kept in the record "levels".
  static int unlocked = 1;
  private static int pendingTheme = -1;
  private static boolean prepared = true;

  // A theme's background, wall, snake and food colours.
  static final int[][] COLORS = { { 0x0b2a0b, 0x70c950, 0xbaf7a3, 0xff3030 }, { 0x0a1a3a, 0x2ed1dd, 0xc1f5ff, 0xffd000 },
      { 0x10302c, 0xa8dfd6, 0xe3eff3, 0xff6090 }, { 0x301008, 0xf15727, 0xfdc3af, 0x40ff40 } };
  private static final int CELL = 8, TOP = 16, FOOD_PER_LEVEL = 10;
  // Directions: up, right, down, left.
  private static final int[] DX = { 0, 1, 0, -1 }, DY = { -1, 0, 1, 0 };

  private final TextLabel label;
  private final ScoreScreen scores;
  private final Random random = new Random();
  int columns, rows;
  private boolean[] walls;
  int[] body;
  int length, food, direction, nextDirection, score, eaten, timer;
  boolean inGame, won, pauseAsked;
  private Image background;

  public GameBoard(TextLabel title, TextLabel label, TextLabel caption, ScoreScreen scores, SnakeGameScreen controller) {
    this.label = label;
    this.scores = scores;
    byte[] data = Platform.loadRecord("levels");
    if (data != null) {
      unlocked = data[0];
    }
  }

  public static void setMode(boolean bonus) {
    bonusMode = bonus;
  }

  public static boolean isRestricted() {
    return bonusMode;
  }

  public static void prepareLevel() {
    prepared = true;
  }

  private static void unlock(int count) {
    unlocked = count;
    Platform.saveRecord("levels", new byte[] { (byte) count }, 1);
  }

  public static void unlockAllLevels() {
    unlock(levelCount);
  }

  public static void resetProgress() {
    unlock(1);
    currentLevel = 0;
    theme = 0;
    pendingTheme = -1;
  }

  // The theme that the last completed level unlocked, once; else -1.
  public static int takePendingSelection() {
    int t = pendingTheme;
    pendingTheme = -1;
    return t;
  }

  public static int getLoadSteps() {
    return 2;
  }

  public void start() {
    score = 0;
    inGame = true;
    prepared = true;
  }

  public void loadStep(int step) {
    if (step == 0) {
      columns = Platform.getWidth() / CELL;
      rows = (Platform.getHeight() - TOP) / CELL;
      walls = new boolean[columns * rows];
      for (int i = 0; i < walls.length; i++) {
        walls[i] = i < columns || i >= walls.length - columns || i % columns == 0 || i % columns == columns - 1;
      }
      int level = bonusMode ? 0 : currentLevel;
      for (int k = 1; k <= level; k++) {
        for (int x = columns / 4; x < columns * 3 / 4; x++) {
          walls[k * rows / (level + 1) * columns + x] = true;
        }
      }
      if (prepared) {
        prepared = false;
        body = new int[walls.length];
        length = 4;
        for (int i = 0; i < length; i++) {
          body[i] = 2 * columns + 6 - i;
        }
        direction = nextDirection = 1;
        eaten = 0;
        timer = 0;
        placeFood();
      }
    } else {
      background = Image.createImage(columns * CELL, rows * CELL);
      Graphics g = background.getGraphics();
      g.setColor(COLORS[theme][0]);
      g.fillRect(0, 0, columns * CELL, rows * CELL);
      g.setColor(COLORS[theme][1]);
      for (int i = 0; i < walls.length; i++) {
        if (walls[i]) {
          g.fillRect(i % columns * CELL, i / columns * CELL, CELL, CELL);
        }
      }
    }
  }

  private void placeFood() {
    do {
      food = (random.nextInt() >>> 1) % walls.length;
    } while (walls[food] || occupied(food, length));
  }

  private boolean occupied(int cell, int count) {
    for (int i = 0; i < count; i++) {
      if (body[i] == cell) {
        return true;
      }
    }
    return false;
  }

  public void unload() {
    background = null;
  }

  // 0 playing, 1 pause asked, 2 Arcade game over, 3 level complete, 4 level failed, 5 the last level
  // complete.
  public int update(int ms) {
    if (pauseAsked) {
      pauseAsked = false;
      return 1;
    }
    int speed = bonusMode ? 120 : 200 - 15 * currentLevel;
    for (timer += ms; timer >= speed; timer -= speed) {
      int result = move();
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }

  private int move() {
    direction = nextDirection;
    int x = body[0] % columns + DX[direction];
    int y = body[0] / columns + DY[direction];
    int cell = y * columns + x;
    boolean grow = cell == food;
    GameState.needsRepaint = true;
    // The walls close the board, so x and y stay inside it.
    if (walls[cell] || occupied(cell, grow ? length : length - 1)) {
      prepared = true;
      won = false;
      if (bonusMode) {
        endGame(false);
        return 2;
      }
      return 4;
    }
    System.arraycopy(body, 0, body, 1, length);
    body[0] = cell;
    if (grow) {
      length++;
      eaten++;
      score += bonusMode ? 10 : 10 * (currentLevel + 1);
      if (!bonusMode && eaten == FOOD_PER_LEVEL) {
        prepared = true;
        won = true;
        if (currentLevel == levelCount - 1) {
          endGame(true);
          return 5;
        }
        if (currentLevel + 2 > unlocked) {
          unlock(currentLevel + 2);
          if ((currentLevel + 1) % 2 == 0) {
            pendingTheme = (currentLevel + 1) / 2;
          }
        }
        return 3;
      }
      placeFood();
    }
    return 0;
  }

  public void paint(Graphics g) {
    int[] colors = COLORS[theme];
    g.setColor(0);
    g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
    if (background != null) {
      g.drawImage(background, 0, TOP, Graphics.TOP | Graphics.LEFT);
    }
    g.setColor(colors[3]);
    g.fillRect(food % columns * CELL + 1, TOP + food / columns * CELL + 1, CELL - 2, CELL - 2);
    g.setColor(colors[2]);
    for (int i = 0; i < length; i++) {
      g.fillRect(body[i] % columns * CELL, TOP + body[i] / columns * CELL, CELL - 1, CELL - 1);
    }
    label.drawString(g, Platform.formatText(Platform.getText(30), new String[] { "" + score }), 2, 1, Graphics.TOP | Graphics.LEFT);
    String level = bonusMode ? Platform.getText(5) : Platform.formatText(Platform.getText(29), new String[] { "" + (currentLevel + 1) });
    label.drawString(g, level, Platform.getWidth() - 2, 1, Graphics.TOP | Graphics.RIGHT);
  }

  // A soft key asks for the pause; game actions and 2 4 6 8 turn, but never straight back.
  public void keyPressed(int keyCode, int type) {
    if (type == 3) {
      pauseAsked = true;
      return;
    }
    int action = Platform.getKeyAction(keyCode);
    int number = Platform.getKeyNumber(keyCode);
    int turn = (action == Canvas.UP || number == Canvas.KEY_NUM2) ? 0
        : (action == Canvas.RIGHT || number == Canvas.KEY_NUM6) ? 1
        : (action == Canvas.DOWN || number == Canvas.KEY_NUM8) ? 2
        : (action == Canvas.LEFT || number == Canvas.KEY_NUM4) ? 3 : -1;
    if (turn >= 0 && turn != (direction + 2) % 4) {
      nextDirection = turn;
    }
  }

  // A levels game in progress.
  public boolean hasSavedGame() {
    return inGame && !bonusMode;
  }

  public void continueGame() {
    pauseAsked = false;
    timer = 0;
  }

  // Ends the game and puts its score in the score table; after a completed campaign the next game
  // starts at level 1.
  public void endGame(boolean completed) {
    inGame = false;
    scores.addScore(score);
    if (completed) {
      currentLevel = 0;
    }
  }

  // After a level: the next level if it was won, the same level if it was failed.
  public void confirm() {
    if (won) {
      currentLevel++;
    }
    prepared = true;
  }

  public void cancel() {
    endGame(false);
  }
}
