/*
 * Drives the whole game end to end in a headless emulator that is started once, by sending key
 * codes and polling the app's state number. All tests share that one app, its records and the
 * static game data. They run in name order, so each test first returns home or enters a state
 * directly, and several restore the sound level or theme they changed. Helpers wait for the game
 * thread, and the tests change the board while holding the app's lock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Starts the real MIDlet once in the headless emulator and plays it through its keys.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

  /**
   * FIRE and the arrows are the MIDP key codes of the digits 5, 2, 8, 4 and 6.
   */
  static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static GameState app;

  @BeforeClass
  public static void startMidlet() throws Exception {
    // Records are kept in memory for this run, and the 240 by 320 screen matches the image that
    // pixel paints into.
    org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
        "--resizableDevice", "240", "320", "DCSnake", "--propertiesjad", "src/main/jad/DCSnake.jad" });
    // Waits up to 200 × 50 ms, ten seconds, for the MIDlet to publish its GameState.
    for (int i = 0; i < 200 && GameState.app == null; i++) {
      Thread.sleep(50);
    }
    app = GameState.app;
    // Sound starts off, and tests that change it set it back to 0.
    Platform.setSoundLevel(0);
  }

  static void keys(int... codes) throws InterruptedException {
    for (int code : codes) {
      app.keyPressed(code);
      Thread.sleep(80);
      // A slow tick must not leave the key queued when the test looks at the menu.
      for (int i = 0; i < 100 && !app.keys.isEmpty(); i++) {
        Thread.sleep(10);
      }
      // Entering and at once leaving the app's monitor waits for any code that still holds that
      // lock.
      synchronized (app) {
      }
    }
  }

  static void await(int state) throws InterruptedException {
    // Polls for up to 200 × 25 ms, five seconds, then asserts, so a state that is never reached
    // fails showing both numbers; the final sleep lets the new screen settle.
    for (int i = 0; i < 200 && app.state != state; i++) {
      Thread.sleep(25);
    }
    assertEquals(state, app.state);
    Thread.sleep(100);
  }

  static void enter(int state) throws InterruptedException {
    // Switching under the app's lock keeps the change from interleaving with other code that locks
    // the app.
    synchronized (app) {
      app.go(state);
    }
    Thread.sleep(100);
  }

  static Object field(String name) throws Exception {
    // Reads a private controller field by reflection, which gives tests the board and screens
    // without accessors.
    java.lang.reflect.Field field = SnakeGameScreen.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(app.controller);
  }

  static GameBoard board() throws Exception {
    return (GameBoard) field("gameBoard");
  }

  static Vector texts(Dialog menu) {
    Vector texts = new Vector();
    for (int i = 0; i < menu.items.size(); i++) {
      texts.addElement(((Dialog.Item) menu.items.elementAt(i)).text);
    }
    return texts;
  }

  // Moves the selection to the menu item with this id and activates it.
  static void pick(int id) throws InterruptedException {
    // At most ten DOWN presses; if no item has the id, FIRE activates whichever item is selected
    // by then.
    for (int i = 0; i < 10 && ((Dialog.Item) app.menu.items.elementAt(app.menu.getSelectedIndex())).id != id; i++) {
      keys(DOWN);
    }
    keys(FIRE);
  }

  // Back to the main menu, as after the MIDlet is paused and started again.
  static void home() throws InterruptedException {
    app.midlet.startApp();
    await(0);
  }

  static int pixel(int x, int y) {
    // Paints a fresh frame off-screen on each call and masks off the alpha byte, so separate calls
    // compare as plain RGB.
    Image image = Image.createImage(240, 320);
    app.paint(image.getGraphics());
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  // Plays from the main menu into a level, through the level select and the command bar.
  static void playLevel(int level) throws Exception {
    home();
    pick(2);
    await(39);
    ((MenuScreen) field("levelSelect")).selectLevel(level);
    keys(FIRE);
    // Levels pair up per theme, so level 2 needs theme 1; a theme change adds one screen, which
    // SOFT_RIGHT passes.
    if (level / 2 != GameBoard.theme) {
      await(41);
      keys(SOFT_RIGHT);
    }
    await(27);
    keys(FIRE);
    await(30);
  }

  // Puts the food in front of the head and waits for the snake to eat it.
  static void feed() throws Exception {
    GameBoard board = board();
    int length = board.length;
    synchronized (app) {
      // Both fields are written under the lock, so a tick never sees one change without the other.
      board.food = board.body[0] + 1;
      board.nextDirection = 1;
    }
    // Stops once the length changes, the state leaves 30, or about one second passes.
    for (int i = 0; i < 40 && board.length == length && app.state == 30; i++) {
      Thread.sleep(25);
    }
  }

  @Test
  public void startGoesThroughSplashSoundQuestionTitleAndCommandBar() throws Exception {
    enter(22);
    for (int i = 0; i < 4 && app.state == 22; i++) {
      keys(FIRE);
    }
    await(3);
    pick(2);
    await(23);
    assertEquals(0, Platform.getSoundLevel());
    keys(FIRE);
    await(32);
    assertEquals("[Play now, Ready, Go]", texts(Platform.getCommandBar().panel).toString());
    keys(FIRE);
    await(0);
  }

  @Test
  public void commandBarResultChoosesTheSoundQuestionText() throws Exception {
    String[] asked = new String[2];
    for (int option = 0; option < 2; option++) {
      enter(32);
      keys(option == 0 ? UP : DOWN, FIRE);
      await(0);
      enter(3);
      asked[option] = (String) texts(app.menu).elementAt(0);
    }
    assertEquals("[Enable sound?, Sound on?]", java.util.Arrays.toString(asked));
    home();
  }

  @Test
  public void mainMenuListsItsItemsWithTheExtraText() throws Exception {
    home();
    assertEquals("[Play, Arcade, Continue, High scores, Options, More: Extras, Exit]", texts(app.menu).toString());
  }

  @Test
  public void soundQuestionYesTurnsSoundOn() throws Exception {
    Platform.setSoundLevel(0);
    enter(3);
    pick(1);
    await(23);
    assertEquals(3, Platform.getSoundLevel());
    Platform.setSoundLevel(0);
    home();
  }

  @Test
  public void cheatCodeUnlocksAllLevelsAndShowsThePopupForTwoSeconds() throws Exception {
    GameBoard.resetProgress();
    home();
    // Samples one pixel before the key sequence, while the popup shows, and after 2.2 seconds,
    // when it must match the menu again.
    int menu = pixel(35, 260);
    keys(55, 56, 54, 51, 50, 50, 52, 51, 50, 56);
    assertEquals(GameBoard.levelCount, GameBoard.unlocked);
    assertTrue(menu != pixel(35, 260));
    Thread.sleep(2200);
    assertEquals(menu, pixel(35, 260));
  }

  @Test
  public void optionsSaveSoundAndVibrationAndARestartReadsThem() throws Exception {
    home();
    pick(10);
    await(10);
    pick(4);
    // Two RIGHT presses from sound level 0 give level 2, which the settings record holds in byte
    // 1.
    keys(RIGHT, RIGHT);
    pick(5);
    keys(SOFT_RIGHT);
    await(0);
    byte[] record = Platform.loadRecord("settings");
    assertEquals(2, record[1]);
    assertEquals(0, record[2]);
    Platform.setSoundLevel(0);
    Platform.setVibrationEnabled(true);
    new SnakeGameScreen(app.midlet, null, null);
    assertEquals(2, Platform.getSoundLevel());
    assertEquals(false, Platform.isVibrationEnabled());
    Platform.setSoundLevel(0);
  }

  @Test
  public void resetProgressAfterConfirmationClearsLevelsAndScores() throws Exception {
    board().endGame(false);
    GameBoard.unlockAllLevels();
    ((ScoreScreen) field("scoreScreen")).addScore(500);
    home();
    pick(10);
    await(10);
    pick(1);
    await(14);
    pick(1);
    await(10);
    assertEquals(1, GameBoard.unlocked);
    assertEquals(1, Platform.loadRecord("levels")[0]);
    assertEquals(0, Platform.loadRecord("scores")[3]);
  }

  @Test
  public void themesChooseOnlyUnlockedThemes() throws Exception {
    GameBoard.resetProgress();
    home();
    pick(10);
    await(10);
    ((OptionsScreen) field("optionsScreen")).setSelection((byte) 0);
    pick(2);
    await(40);
    // DOWN then FIRE stays on this screen while only level 1 is unlocked; after unlockAllLevels
    // the same FIRE succeeds and sets theme 1.
    keys(DOWN, FIRE);
    assertEquals(40, app.state);
    GameBoard.unlockAllLevels();
    keys(FIRE);
    await(10);
    assertEquals(1, GameBoard.theme);
    GameBoard.theme = 0;
  }

  @Test
  public void playChoosesAnUnlockedLevelAndLoadsTheGame() throws Exception {
    GameBoard.resetProgress();
    home();
    pick(2);
    await(39);
    // The second level is still locked, so FIRE there leaves the state unchanged.
    keys(DOWN, FIRE);
    assertEquals(39, app.state);
    keys(UP, FIRE);
    await(24);
    await(27);
    keys(FIRE);
    await(30);
    assertEquals(0, GameBoard.currentLevel);
    assertEquals(4, board().length);
  }

  @Test
  public void theSnakeTurnsButNeverBackEatsGrowsAndScores() throws Exception {
    playLevel(0);
    GameBoard board = board();
    keys(LEFT);
    // The asserted 1 after LEFT shows that the reverse turn was refused.
    assertEquals(1, board.nextDirection);
    keys(DOWN);
    Thread.sleep(300);
    assertEquals(2, board.direction);
    feed();
    // One food adds one segment, taking the length from 4 to 5, and scores 10 points.
    assertEquals(5, board.length);
    assertEquals(10, board.score);
  }

  @Test
  public void hittingItselfOrAWallFailsTheLevel() throws Exception {
    playLevel(0);
    GameBoard board = board();
    synchronized (app) {
      // The head at row 5, column 6 is boxed in by a ring of four segments, and nextDirection 1
      // moves it onto head + 1, which is part of the body.
      int c = board.columns, head = 5 * c + 6;
      board.body = new int[] { head, head + c, head + c + 1, head + 1, head - c + 1, 0 };
      board.length = 5;
      board.nextDirection = 1;
    }
    await(9);
    assertEquals("[Continue, Select level, Main menu]", texts(app.menu).toString());
    pick(1);
    await(27);
    keys(FIRE);
    await(30);
    keys(UP);
    await(9);
    assertEquals(0, GameBoard.currentLevel);
  }

  @Test
  public void aCompletedLevelUnlocksTheNextAndItsThemeAndContinues() throws Exception {
    GameBoard.resetProgress();
    GameBoard.unlockAllLevels();
    playLevel(1);
    // With eaten at 9, one more food completes level 1, which must raise unlocked from 2 to 3.
    GameBoard.unlocked = 2;
    board().eaten = 9;
    feed();
    await(9);
    assertEquals(3, GameBoard.unlocked);
    pick(1);
    // Level 2 has theme 2 / 2 = 1, so the theme screen appears before play.
    await(41);
    keys(FIRE);
    await(27);
    keys(FIRE);
    await(30);
    assertEquals(1, GameBoard.theme);
    assertEquals(2, GameBoard.currentLevel);
    app.hideNotify();
    app.showNotify();
    await(6);
    GameBoard.theme = 0;
  }

  @Test
  public void levelOverMainMenuEndsTheGameIntoTheHighScores() throws Exception {
    playLevel(0);
    keys(UP);
    await(9);
    pick(3);
    await(42);
    assertEquals(false, board().hasSavedGame());
    keys(FIRE);
    await(0);
  }

  @Test
  public void theLastLevelEndsInAllLevelsComplete() throws Exception {
    GameBoard.unlockAllLevels();
    playLevel(GameBoard.levelCount - 1);
    board().eaten = 9;
    feed();
    await(8);
    assertEquals(4, app.menu.getType());
    keys(FIRE);
    await(42);
    assertEquals(0, GameBoard.currentLevel);
  }

  @Test
  public void arcadeGameOverKeepsTheScoreInTheHighScores() throws Exception {
    ((ScoreScreen) field("scoreScreen")).reset();
    home();
    pick(3);
    await(27);
    keys(FIRE);
    await(30);
    assertTrue(GameBoard.bonusMode);
    feed();
    keys(UP);
    await(42);
    // The cleared table makes the 10 points from one food the top score, held in the record's byte
    // 3.
    assertEquals(10, Platform.loadRecord("scores")[3]);
    keys(FIRE);
    await(0);
  }

  @Test
  public void pauseMenuContinuesChangesSoundAndEndsTheGame() throws Exception {
    playLevel(0);
    keys(SOFT_LEFT);
    await(6);
    pick(1);
    await(30);
    keys(SOFT_RIGHT);
    await(6);
    pick(2);
    await(20);
    keys(RIGHT);
    assertEquals(1, Platform.getSoundLevel());
    keys(SOFT_RIGHT);
    await(6);
    pick(3);
    await(42);
    assertEquals(false, board().hasSavedGame());
    Platform.setSoundLevel(0);
  }

  @Test
  public void continueResumesAGameLeftByAnInterruption() throws Exception {
    playLevel(0);
    home();
    // pick(6) continues only while a saved game exists; after endGame(false), the same pick stays
    // on the main menu.
    pick(6);
    await(30);
    board().endGame(false);
    home();
    pick(6);
    await(0);
  }

  @Test
  public void highScoresKeepTheTopTenHighestFirst() throws Exception {
    ScoreScreen scores = (ScoreScreen) field("scoreScreen");
    scores.reset();
    // Twelve distinct scores from 1 to 12 in mixed order; only 12 down to 3 survive, and each fits
    // in the low byte checked below.
    int[] added = { 5, 12, 1, 9, 3, 11, 7, 2, 10, 4, 8, 6 };
    for (int i = 0; i < added.length; i++) {
      scores.addScore(added[i]);
    }
    byte[] record = Platform.loadRecord("scores");
    for (int i = 0; i < 10; i++) {
      assertEquals(12 - i, record[4 * i + 3]);
    }
  }

  @Test
  public void zExitEndsTheMidlet() throws Exception {
    home();
    pick(12);
    await(38);
    assertTrue(app.exitRequested);
  }
}
