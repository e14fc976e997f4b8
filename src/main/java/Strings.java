/*
 * Returns a numbered resource's bytes, or null when loading throws.
 */
import java.io.IOException;

// Data resources by number.
public final class Strings {

  public static byte[] getResource(int id) {
    try {
      return Platform.loadResource(id);
    } catch (IOException e) {
      return null;
    }
  }
}
