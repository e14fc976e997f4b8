// One tile of a frame: where it lies in the image and where it is drawn from.
public final class TileInfo {
  public int x, y, width, height, offsetX, offsetY;
}
