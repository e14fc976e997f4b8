// The extra commands that the JAD offers: option n is on when its property Entry-n is set.
public final class CommandBar {

  public Dialog panel;
  // True from show() until the first update, so that a held key picks nothing at once.
  public boolean busy;

  public boolean checkOption(int n) {
    return Platform.getEntry(n) != null;
  }

  // Opens the panel listing the options 1..5 that are on, labelled by their entry values.
  public void show() {
    panel = new Dialog();
    panel.configure(0, 0, 3);
    for (int n = 1; n <= 5; n++) {
      if (checkOption(n)) {
        panel.addItem(n, 0, Platform.getEntry(n), (javax.microedition.lcdui.Image[]) null, -1);
      }
    }
    panel.setProperty(1, 1);
    panel.setBounds(0, 0, Platform.getWidth(), Platform.getHeight());
    busy = true;
  }

  // 0 while nothing is picked, else the picked option's number, once; the panel then closes. A
  // screen that asks with no panel open (27 after a level over, which no loader prepared) opens it.
  public int update(int ms) {
    if (panel == null) {
      show();
      return 0;
    }
    busy = false;
    if (panel.picked < 0) {
      return 0;
    }
    int picked = panel.picked;
    panel.close();
    panel = null;
    return picked;
  }
}
