/*
 * Keeps ten scores in descending order, read lazily from a record and written back after each
 * change as four big-endian bytes per score. loadStep turns them into display lines for paint, and
 * any key ends the screen.
 */
import javax.microedition.lcdui.Graphics;

// The high scores: the top 10, highest first, kept in the record "scores".
public final class ScoreScreen {

  private static final int COUNT = 10;

  private int[] scores;
  private String[] lines;
  private boolean done;

  public ScoreScreen(SnakeGameScreen controller) {
  }

  private int[] scores() {
    if (scores == null) {
      scores = new int[COUNT];
      byte[] data = Platform.loadRecord("scores");
      for (int i = 0; data != null && i < COUNT; i++) {
        // Rebuilds each int from four big-endian bytes; the & 255 stops the signed bytes from
        // sign-extending.
        scores[i] = (data[4 * i] & 255) << 24 | (data[4 * i + 1] & 255) << 16 | (data[4 * i + 2] & 255) << 8 | data[4 * i + 3] & 255;
      }
    }
    return scores;
  }

  private void save() {
    byte[] data = new byte[4 * COUNT];
    for (int i = 0; i < COUNT; i++) {
      for (int b = 0; b < 4; b++) {
        data[4 * i + b] = (byte) (scores[i] >> (24 - 8 * b));
      }
    }
    Platform.saveRecord("scores", data, 1);
  }

  public void addScore(int score) {
    int[] table = scores();
    int at = COUNT;
    // Walks up past every lower score, so a tie lands after the equal one: with 10, 8, 5 and the
    // rest 0, adding 8 stops at index 2.
    while (at > 0 && table[at - 1] < score) {
      at--;
    }
    // A score no higher than the tenth entry leaves the position at COUNT, so nothing changes or
    // is saved.
    if (at < COUNT) {
      // Shifts the lower entries down one place, dropping the tenth.
      System.arraycopy(table, at, table, at + 1, COUNT - at - 1);
      table[at] = score;
      save();
    }
  }

  public void open() {
    done = false;
  }

  // -1 while shown, -2 after a key.
  public int update(int ms) {
    return done ? -2 : -1;
  }

  public void keyPressed(int keyCode, int type) {
    done = true;
  }

  /**
   * Steps must start at 0, which creates the array, and reach COUNT - 1 before paint reads every
   * line.
   */
  public void loadStep(int step) {
    if (step == 0) {
      lines = new String[COUNT];
    }
    lines[step] = (step + 1) + ".  " + scores()[step];
  }

  public void unload() {
    lines = null;
  }

  public void reset() {
    scores = new int[COUNT];
    save();
  }

  public void paint(Graphics g) {
    int width = Platform.getWidth();
    g.setColor(0x102040);
    g.fillRect(0, 0, width, Platform.getHeight());
    g.setColor(0xffffff);
    g.drawString(Platform.getText(7), width / 2, 8, Graphics.TOP | Graphics.HCENTER);
    for (int i = 0; i < COUNT; i++) {
      g.drawString(lines[i], width / 3, 40 + i * 24, Graphics.TOP | Graphics.LEFT);
    }
  }
}
