import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Starts the real MIDlet once in the headless emulator and plays it through its keys.
public class GameTest {

  static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  @BeforeClass
  public static void startMidlet() throws Exception {
    org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
        "--resizableDevice", "240", "320", "DCSnake", "--propertiesjad", "src/main/jad/DCSnake.jad" });
    for (int i = 0; i < 100 && GameState.app == null; i++) {
      Thread.sleep(50);
    }
  }

  static void keys(int... codes) throws InterruptedException {
    for (int code : codes) {
      GameState.app.keyPressed(code);
      Thread.sleep(60);
    }
  }

  static void await(int state) throws InterruptedException {
    for (int i = 0; i < 200 && GameState.app.state != state; i++) {
      Thread.sleep(25);
    }
    assertEquals(state, GameState.app.state);
    Thread.sleep(100);
  }

  @Test
  public void startReachesTheMainMenu() throws Exception {
    await(22);
    keys(FIRE, FIRE);
    await(3);
    keys(FIRE);
    await(23);
    keys(FIRE);
    await(32);
    keys(FIRE);
    await(0);
  }
}
