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

  static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static GameState app;

  @BeforeClass
  public static void startMidlet() throws Exception {
    org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
        "--resizableDevice", "240", "320", "DCSnake", "--propertiesjad", "src/main/jad/DCSnake.jad" });
    for (int i = 0; i < 200 && GameState.app == null; i++) {
      Thread.sleep(50);
    }
    app = GameState.app;
  }

  static void keys(int... codes) throws InterruptedException {
    for (int code : codes) {
      app.keyPressed(code);
      Thread.sleep(80);
    }
  }

  static void await(int state) throws InterruptedException {
    for (int i = 0; i < 200 && app.state != state; i++) {
      Thread.sleep(25);
    }
    assertEquals(state, app.state);
    Thread.sleep(100);
  }

  static Object field(String name) throws Exception {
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
    while (((MenuScreen) field("pauseMenu")).update(0) == -1) {
      keys(level > 0 ? DOWN : UP);
      level--;
      if (level < 0) {
        keys(FIRE);
      }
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
      board.food = board.body[0] + 1;
      board.nextDirection = 1;
    }
    for (int i = 0; i < 40 && board.length == length && app.state == 30; i++) {
      Thread.sleep(25);
    }
  }

  @Test
  public void startGoesThroughSplashSoundQuestionTitleAndCommandBar() throws Exception {
    synchronized (app) {
      app.go(22);
    }
    for (int i = 0; i < 4 && app.state == 22; i++) {
      keys(FIRE);
    }
    await(3);
    assertEquals("Enable sound?", texts(app.menu).elementAt(0));
    pick(2);
    await(23);
    assertEquals(0, Platform.getSoundLevel());
    keys(FIRE);
    await(32);
    assertEquals("[Play now, Ready, Go]", texts(Platform.getCommandBar().panel).toString());
    keys(DOWN, DOWN, FIRE);
    await(0);
  }
}
