/*
 * Parses the frame table once, in the constructor. It then steps the current frame by elapsed time
 * and draws that frame's region of the image relative to a point; width, height and paint all
 * follow the current frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames of tiles cut from one image. The data is plain text: "imageId msPerFrame", then one line a
// frame "x y width height offsetX offsetY".
public final class Tiles {

  private Image image;
  private final int msPerFrame;
  private final TileInfo[] frames;
  private final boolean loop;
  private int frame;
  private int time;
  private boolean finished;

  public Tiles(byte[] data) {
    this(data, true);
  }

  public Tiles(byte[] data, boolean loop) {
    // Each number needs at least one digit plus a separator, so data.length / 2 + 1 slots are
    // enough.
    int[] values = new int[data.length / 2 + 1];
    int count = 0;
    for (int i = 0; i < data.length; i++) {
      // Only runs of decimal digits are read; every other byte separates them.
      if (data[i] >= '0' && data[i] <= '9') {
        int value = 0;
        for (; i < data.length && data[i] >= '0' && data[i] <= '9'; i++) {
          value = value * 10 + data[i] - '0';
        }
        values[count++] = value;
      }
    }
    image = Platform.loadImage(values[0]);
    msPerFrame = values[1];
    // Six numbers per frame after the first two; an incomplete last group is dropped, so 14
    // numbers give 2 frames.
    frames = new TileInfo[(count - 2) / 6];
    for (int f = 0; f < frames.length; f++) {
      TileInfo tile = frames[f] = new TileInfo();
      int at = 2 + f * 6;
      tile.x = values[at];
      tile.y = values[at + 1];
      tile.width = values[at + 2];
      tile.height = values[at + 3];
      tile.offsetX = values[at + 4];
      tile.offsetY = values[at + 5];
    }
    this.loop = loop;
  }

  public void setFrame(int n) {
    frame = n;
  }

  public TileInfo getTile(int i) {
    return frames[frame];
  }

  public int getWidth() {
    return frames[frame].width;
  }

  public int getHeight() {
    return frames[frame].height;
  }

  // The tile's right edge lands at x + offsetX and its bottom at y + offsetY.
  public void paint(Graphics g, int x, int y) {
    TileInfo tile = frames[frame];
    // After release the image is gone, and paint draws nothing.
    if (image != null) {
      g.drawRegion(image, tile.x, tile.y, tile.width, tile.height, 0, x + tile.offsetX - tile.width,
          y + tile.offsetY - tile.height, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void update(int ms) {
    // Advances one frame per whole msPerFrame and keeps the remainder: at 100 ms per frame,
    // update(250) moves two frames and leaves 50 ms.
    for (time += ms; time >= msPerFrame && !finished; time -= msPerFrame) {
      if (frame + 1 < frames.length) {
        frame++;
      } else if (loop) {
        frame = 0;
      } else {
        // A non-looping sequence stays on its last frame; setFrame does not clear this flag.
        finished = true;
      }
    }
  }

  public boolean isFinished() {
    return finished;
  }

  public void release() {
    image = null;
  }
}
