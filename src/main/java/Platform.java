/*
 * Static helpers over the MIDP and MMAPI services. Screen size, the MIDlet and key mapping are
 * reached through GameState.app, so these need the canvas built first. Texts come from the
 * resource /texts, parsed into a table on first use; loadRecord reads record 1 of a named store;
 * and one MIDI player at a time plays at the current sound level.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// The phone's services: screen, resources, texts, records, sound, vibration and keys.
public final class Platform {

  private static Hashtable texts;
  private static CommandBar commandBar;
  private static Player player;
  /**
   * Times 20 gives the player volume, so 3 plays at 60; 0 or below makes playSound do nothing.
   */
  private static int soundLevel = 3;
  private static boolean vibration = true;

  public static int getWidth() {
    return GameState.app.getWidth();
  }

  public static int getHeight() {
    return GameState.app.getHeight();
  }

  public static Image loadImage(int id) {
    try {
      return Image.createImage("/" + id + ".png");
    } catch (IOException e) {
      return null;
    }
  }

  public static byte[] loadResource(int id) throws IOException {
    return read("/" + id);
  }

  /**
   * Reads the whole resource in 1 KB pieces; a missing one throws IOException with its name.
   */
  private static byte[] read(String name) throws IOException {
    InputStream in = Platform.class.getResourceAsStream(name);
    if (in == null) {
      throw new IOException(name);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    for (int n; (n = in.read(buffer)) > 0;) {
      out.write(buffer, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  /**
   * Each line of /texts is an id, a space and the text: '7 abc' maps 7 to 'abc'. Lines with no
   * space after their first character are skipped. If /texts cannot be read the table stays empty,
   * every id then gives null, and it is never read again.
   */
  public static String getText(int id) {
    if (texts == null) {
      texts = new Hashtable();
      try {
        String table = new String(read("/texts"), "UTF-8");
        for (int start = 0, end; start < table.length(); start = end + 1) {
          end = table.indexOf('\n', start);
          if (end < 0) {
            end = table.length();
          }
          int space = table.indexOf(' ', start);
          if (space > start && space < end) {
            texts.put(Integer.valueOf(table.substring(start, space)), table.substring(space + 1, end));
          }
        }
      } catch (IOException e) {
      }
    }
    return (String) texts.get(new Integer(id));
  }

  /**
   * Replaces the first %i with argument i: ('%0 of %1', {'3','8'}) gives '3 of 8'; a placeholder
   * missing from the text is skipped.
   */
  public static String formatText(String text, String[] args) {
    for (int i = 0; i < args.length; i++) {
      int at = text.indexOf("%" + i);
      if (at >= 0) {
        text = text.substring(0, at) + args[i] + text.substring(at + 2);
      }
    }
    return text;
  }

  public static String getEntry(int n) {
    return GameState.app.midlet.getAppProperty("Entry-" + n);
  }

  public static String getExtraText() {
    return getEntry(23);
  }

  public static CommandBar getCommandBar() {
    if (commandBar == null) {
      commandBar = new CommandBar();
    }
    return commandBar;
  }

  public static byte[] loadRecord(String name) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Adds a record while the store has fewer than recordId records, else overwrites that one;
   * failures are swallowed.
   */
  public static void saveRecord(String name, byte[] data, int recordId) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() < recordId) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(recordId, data, 0, data.length);
      }
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  public static int getSoundLevel() {
    return soundLevel;
  }

  public static void setSoundLevel(int level) {
    soundLevel = level;
  }

  public static boolean isVibrationEnabled() {
    return vibration;
  }

  public static void setVibrationEnabled(boolean enabled) {
    vibration = enabled;
  }

  /**
   * Any playing sound is closed first, so one player exists at a time; loops goes to setLoopCount,
   * where -1 repeats forever.
   */
  public static void playSound(int id, int loops) {
    if (soundLevel <= 0) {
      return;
    }
    stopSound();
    try {
      player = Manager.createPlayer(Platform.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
      player.setLoopCount(loops);
      player.realize();
      VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
      if (volume != null) {
        volume.setLevel(soundLevel * 20);
      }
      player.start();
    } catch (Exception e) {
      // A phone without sound stays silent.
    }
  }

  public static void stopSound() {
    if (player != null) {
      player.close();
      player = null;
    }
  }

  public static void vibrate(int ms) {
    if (vibration) {
      Display.getDisplay(GameState.app.midlet).vibrate(ms);
    }
  }

  /**
   * The KEY_NUM constants are the digit character codes, so digits come back unchanged and other
   * keys give 0.
   */
  public static int getKeyNumber(int keyCode) {
    return (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) ? keyCode : 0;
  }

  /**
   * -6 maps to 0 and -7 to -1, which no game action uses, so callers test -1 for the back key;
   * codes with no game action also give 0.
   */
  public static int getKeyAction(int keyCode) {
    if (keyCode == -6) {
      return 0;
    }
    if (keyCode == -7) {
      return -1;
    }
    try {
      return GameState.app.getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      return 0;
    }
  }

  public static int getStackScreen(int n) {
    return GameState.app.getStackScreen(n);
  }

  public static void resetInput() {
    GameState.app.keys.removeAllElements();
  }

  /**
   * Height of the soft-key bar GameState paints: one default-font line plus 2 pixels.
   */
  public static int getSoftKeyHeight() {
    return Font.getDefaultFont().getHeight() + 2;
  }
}
