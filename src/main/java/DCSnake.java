/*
 * The first startApp builds the canvas, shows it and starts its game thread; a later startApp asks
 * the controller to restart, and destroyApp stops the sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet that the phone starts.
public final class DCSnake extends MIDlet {

  private GameState game;

  protected void startApp() {
    if (game == null) {
      game = new GameState(this);
      Display.getDisplay(this).setCurrent(game);
      new Thread(game).start();
    } else {
      GameState.app.controller.requestRestart();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    Platform.stopSound();
  }
}
