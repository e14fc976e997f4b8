import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//J2ME controller class
public final class SnakeGameScreen {
  
  /**
   * Starts true and is reassigned in update whenever the command bar finishes: it becomes true
   * only when the bar's result is 4. getMenuText reads it to show text 18 in place of item 0's
   * text in menu 3.
   */
  private boolean alternateTitle = true;
  private int initialLoadingTime = 3000;
  /**
   * Field initializers run in declaration order, so initialLoadingTime already holds 3000 when
   * this line copies it.
   */
  private int loadingTimer = this.initialLoadingTime;
  
  /**
   * Set by requestRestart and cleared by the next update call, so exactly one update is skipped
   * however many times the request was made.
   */
  private boolean skipNextUpdate;
  
  /**
   * Read once from command-bar option 2 in the constructor. isActionEnabled(44) returns it, and
   * onLoadStage(3, 0) shows the bar only while it is true.
   */
  private boolean commandBarEnabled;
  
  /**
   * Set by resetState and consumed by the next update that gets past skipNextUpdate. It changes
   * the result only if that update is for screen 30; on any other screen it is dropped.
   */
  private boolean pausePending;
  
  /**
   * True when Platform entry 23 existed at construction. It decides whether item 11 of menu 0 and
   * item 8 of menu 65536 are shown, and whether text 48 gets the extra text filled in.
   */
  private boolean extraItemEnabled;
  
  /**
   * Indexed by GameBoard.theme in paintProgressBar, with [1] passed as the first colour and [0] as
   * the second. The array has four rows, so the theme must be 0 to 3 there; only the logo lookup
   * in onScreenChange clamps the theme.
   */
  private static final int[][] loadingGradients = new int[][] { { 7391312, 12253603 }, { 3068381, 12711423 }, { 11067350, 14937843 }, { 15816487, 16630447 } };
  
  
  /**
   * The sound id last started by updateScreenId, or -1. Setting it to -1 makes the next
   * updateScreenId start playback even if the id has not changed.
   */
  private int currentMusicId = -1;
  private boolean skipRequested;
  private ScoreScreen scoreScreen;
	/**
	 * Becomes true on entering menu 30 and false on menus 0, 4, 10, 20, 65536, 65538 and 65539.
	 * While it is false, every update call raises GameState.needsRepaint.
	 */
	private boolean isActive;
  
  /**
   * titleText and titleLabel must be built before GameBoard and MenuScreen receive them. If
   * loading throws IOException, the exception is swallowed and they are passed on as null.
   */
  public SnakeGameScreen(DCSnake midlet, TextLabel titleStyle, TextLabel itemStyle) {
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    try {
		    titleText = new TextLabel(Platform.loadImage(917504), Platform.loadResource(917505), font, 15596765, 6894605);
		    titleLabel = new TextLabel(Platform.loadImage(851971), Platform.loadResource(851972), font, 16772608, 10048938);
	} catch (IOException e) {
	}
	scoreScreen = new ScoreScreen(this);
	
    gameBoard = new GameBoard(titleText, titleStyle, titleLabel, scoreScreen, this);
    levelSelect = new MenuScreen(titleText, this);
    // Puts the level select on the last level index, levelCount - 1, until update resyncs it to
    // the current level.
    levelSelect.selectLevel(GameBoard.levelCount - 1);
    
    optionsScreen = new OptionsScreen(itemStyle, titleText);
    // Uses the first loading image until onScreenChange replaces it with one chosen by theme.
    logoImage = Platform.loadImage(loadingImageIds[0]);
    
    this.extraItemEnabled = (Platform.getEntry(23) != null);
    
    commandBar = Platform.getCommandBar();
    alternateTitle = true;
    commandBarEnabled = commandBar.checkOption(2);
    try
    {
    	// A label with no images or text. populateMenu sets it as the second and third labels of
    	// menus 7 and 8.
    	blankLabel = new TextLabel(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
    }
    catch (IOException e)
    {
    }
    
    currentMusicId = -1;
    tileMap = new Tiles(Strings.getResource(983076));
    // The settings record holds the sound level in byte 1 and the vibration flag in byte 2, where
    // 1 means on. saveSettings writes the same layout. If there is no record, the platform's
    // current values are kept.
    byte[] data = Platform.loadRecord("settings");
    if(data!=null)
    {
    	Platform.setSoundLevel(data[1]);
    	Platform.setVibrationEnabled(data[2] == 1);
    }
  }
  
  /**
   * Clearing the music id makes the next updateScreenId start its sound again. If the screen stack
   * holds 9 at depth 1 or 3, the next update on screen 30 returns 6.
   */
  public final void resetState() {
    currentMusicId = -1;
    if ((Platform.getStackScreen(1) == 9) || (Platform.getStackScreen(3) == 9)) {
      pausePending = true;
    }
  }
  
  private TextLabel titleText;
  private TextLabel titleLabel;
  private Image logoImage;
  private GameBoard gameBoard;
  private MenuScreen levelSelect;
  private OptionsScreen optionsScreen;
  private Tiles splashSprite;
  private boolean splashShown = false;
  private Image splashImage;
  private static long splashStartTime;
  
  private Image backgroundImage;
  
  private Dialog popupDialog;
  
  private int popupTimeout;
  
  private CommandBar commandBar;
  
  private TextLabel blankLabel;
  private boolean frameImagesLoaded;
  private int savedSelection = -1;
  
  private Tiles tileMap;
  
  /**
   * The checks run in a fixed order: the repaint flag, then the one-shot skip, then the pending
   * pause, then the per-screen logic. Any case that returns early also skips the popup countdown
   * at the end. -1 is the result when nothing finished.
   */
  public final int update(int screenId, int ms)
  {
    if (!isActive) {
      GameState.needsRepaint = true;
    }
    if (skipNextUpdate) {
      skipNextUpdate = false;
      return 0;
    }
    if (pausePending) {
      pausePending = false;
      if (screenId == 30) {
        return 6;
      }
    }
    int i;
    switch (screenId) {
    case 22: 
      // While the static splash image is up, a skip or a finished sprite only clears
      // skipRequested. -2 is returned once splashShown is false.
      if ((skipRequested) || (splashSprite.isFinished())) {
        skipRequested = false;
        if (!splashShown) {
          return -2;
        }
      }
      if (!splashShown) {
        // The sprite only advances after paintScreen or keyPressed has ended the static image.
        splashSprite.update(ms);
      }
      break;
    case 23: 
      if (skipRequested) {
        return -2;
      }
      // loadingTimer starts at 3000 and is reset to 5000 each time screen 23 is entered. ms is
      // subtracted on each call, and the screen ends once the timer drops below zero.
      loadingTimer -= ms;
      if (loadingTimer < 0) {
        return -2;
      }
      break;
    case 27: 
    case 28: 
    case 29: 
    case 32: 
    case 33: 
      // A non-zero result from the command bar ends these screens. Screen 29 returns -3, the rest
      // return -2.
      i = commandBar.update(ms);
      if (i != 0) {
        alternateTitle = (i == 4);
        if (screenId == 29) {
          return -3;
        }
        return -2;
      }
      break;
    case 30: 
      // Maps the board's result: 1 gives 6, 5 gives 8, 3 or 4 gives 9, and 2 gives -2. Any other
      // value falls through to the popup countdown.
      i = gameBoard.update(ms);
      if (i == 1)
        return 6;
      if (i == 5)
        return 8;
      if ((i == 3) || (i == 4)) {
        // levelPending makes the level select resync to the current level once before it opens; the
        // flag is then cleared.
        if (levelSelect.levelPending)
        {
          levelSelect.selectLevel(GameBoard.currentLevel);
  
          levelSelect.levelPending = false;
        }
        return 9;
      }
      if (i == 2)
      {
        return -2;
      }
      break;
    case 39: 
      i = levelSelect.update(ms);
      if (i == 1) {
        // Result 1 prepares the chosen level before returning 24, and result 0 returns 23.
        GameBoard.prepareLevel();
        return 24;
      }
      if (i == 0) {
        return 23;
      }
      break;
    case 40: 
    case 41: 
      i = optionsScreen.update(ms);
      if (i == 0)
        return -2;
      break;
    case 42: 
      // The score screen's own result is returned as it is, so the popup countdown does not run on
      // this screen.
      return scoreScreen.update(ms);
    }
    // Counted down only on frames that reach this point. With a 2000 ms timeout and 50 ms frames,
    // the popup closes on the 40th such frame.
    if (popupTimeout > 0)
    {
      popupTimeout -= ms;
      if ((popupTimeout <= 0) && 
        (popupDialog != null))
      {
        popupDialog.close();
        popupDialog = null;
      }
    }
    return -1;
  }
  
  /**
   * Each screen id chooses what is drawn. Screens 24 to 26, 31 and 34 to 38 are only filled with
   * colour 0.
   */
  public final void paintScreen(int paramInt, Graphics paramGraphics)
  {
    switch (paramInt)
    {
    case 22: 
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
      // splashStartTime is static and nothing here sets it back to 0, so the timed image can start
      // only once per class load.
      if (splashStartTime == 0L)
      {
        splashStartTime = System.currentTimeMillis();
        splashShown = true;
      }
      // The image stays centred for 5000 ms after the first paint. After that splashShown is
      // cleared, which lets update start advancing the sprite.
      if ((splashShown) && (System.currentTimeMillis() - splashStartTime < 5000L))
      {
        paramGraphics.drawImage(splashImage, Platform.getWidth() >> 1, Platform.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        
        return;
      }
      if (splashShown) {
        splashShown = false;
      }
      splashSprite.paint(paramGraphics, Platform.getWidth() >> 1, Platform.getHeight() >> 1); break;
    case 23: 
      paramGraphics.setColor(33430);
      paramGraphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
      paramGraphics.drawImage(backgroundImage, Platform.getWidth() >> 1, Platform.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER); break;
    case 30: 
      gameBoard.paint(paramGraphics); break;
    case 27: 
    case 28: 
    case 29: 
    case 32: 
    case 33: 
      // currentMenu is null before the first onStateChange, and paintTiledBackground then spans
      // the full width.
      paintTiledBackground(paramGraphics, currentMenu);
      
      if (commandBar.panel != null) {
        commandBar.panel.paint(paramGraphics, 0, 0);
      }
      break;
    case 39: 
      levelSelect.paint(paramGraphics); break;
    case 40: 
    case 41: 
      optionsScreen.paint(paramGraphics); break;
    case 42: 
      scoreScreen.paint(paramGraphics); break;
    case 24: 
    case 25: 
    case 26: 
    case 31: 
    case 34: 
    case 35: 
    case 36: 
    case 37: 
    case 38: 
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
    }
  }
  
  private Dialog currentMenu;
  private static int lastMenuType;
  
  /**
   * Sets per-menu flags and then saves settings if the state being left is one of the settings
   * menus 4, 10, 20, 65538 or 65539. It then starts or stops music for the new menu and records
   * the menu. For menus 0 and 65536, the index saved by handleCommand before a game started is
   * restored and then reset to -1.
   */
  public final void onStateChange(int prevState, int menuId, Dialog menu)
  {
    switch (menuId)
    {
    case 30: 
    	isActive=true;
      break;
    case 38: 
      GameState.app.exitRequested = true;
      break;
    case 23: 
      // Each entry to screen 23 gives the loading countdown 5000 ms.
      loadingTimer = 5000;
      break;
    case 39: 
      levelSelect.open(); 
      break;
    case 42: 
      scoreScreen.open(); 
      break;
    case 65536: 
    case 0: 
      isActive = false;
      if (savedSelection != -1)
      {
        menu.setSelectedIndex(savedSelection); savedSelection = -1;
      }
      break;
    case 4: 
    case 10: 
    case 20: 
    case 65538: 
    case 65539: 
      isActive = false;
    }
    if ((prevState == 4) || (prevState == 65539) || (prevState == 10) || (prevState == 20) || (prevState == 65538))
      saveSettings();
    // Runs before currentMenu is replaced. updateScreenId depends only on menuId.
    updateScreenId(menuId);
    
    currentMenu = menu;
    lastMenuType = menuId;
  }
  
  /**
   * A ring buffer of recent key numbers, created on first use with cheatCode's length.
   * keyHistoryIndex counts the key presses stored, and the newest press goes to slot index %
   * length.
   */
  private int[] keyHistory;
  private int keyHistoryIndex;
  /**
   * The sequence is compared, oldest first, with the key numbers returned by
   * Platform.getKeyNumber.
   */
  private static final int[] cheatCode = {55, 56, 54, 51, 50, 50, 52, 51, 50, 56};
  
  public final void keyPressed(int menuId, int keyCode, int keyType)
  {
    // Music is resynced to the menu on every key press as well as on every state change.
    updateScreenId(menuId);
    int keyNumber = Platform.getKeyNumber(keyCode);
    boolean confirm = (keyType == 0 && keyNumber == Canvas.KEY_NUM5) || (keyType == 3 && Platform.getKeyAction(keyCode) == 0);
    
    boolean mismatch;
    int m;
    switch (menuId)
    {
    case 65536: 
    case 0: 
      // Recording only happens for key type 0 and only when Platform entry 16 exists.
      if ((keyType == 0) && (Platform.getEntry(16) != null)) {
        if (keyHistory == null) {
          keyHistory = new int[cheatCode.length];
        }
        // The new key is written before the comparison, so it counts as the last element of the
        // sequence.
        keyHistory[(keyHistoryIndex % cheatCode.length)] = keyNumber;
        mismatch = false;
        // Compares the ring from oldest to newest against cheatCode[0..]. The first mismatch ends
        // the loop. With length 10 and keyHistoryIndex 11, the new key lands in slot 1, and slots
        // 2..9, 0, 1 are checked in that order.
        for (m = 0; (m < cheatCode.length) && !mismatch; m++) {
          if (keyHistory[((keyHistoryIndex + m + 1) % cheatCode.length)] != cheatCode[m]) {
            mismatch = true;
          }
        }
        if (!mismatch)
        {
          // Once the sequence matches, all levels are unlocked and a timed popup showing text 20
          // is built.
          GameBoard.unlockAllLevels();
          
          // The popup is three quarters of the screen width and three quarters of the height above
          // the soft keys, centred. With width 240, width = 180 and x = 30. With height 320 and 20
          // px soft keys, height = 220 and y = 50.
          int width = Platform.getWidth() - (Platform.getWidth() >> 2);
          int height = Platform.getHeight() - (Platform.getHeight() >> 2) - Platform.getSoftKeyHeight();
          
          int x = Platform.getWidth() - width >> 1;
          int y = Platform.getHeight() - height >> 1;
          // The popup lasts 2000 ms, counted down in update. It is
          // painted only over menus 0 and 65536.
          this.popupTimeout = 2000;
          this.popupDialog = new Dialog();
          this.popupDialog.configure(1, 1, 3);
          this.popupDialog.addItem(0, 1, Platform.getText(20), (Image[])null, -1);
          this.popupDialog.setProperty(1, 0);
          
          this.popupDialog.setStyle(4);
          this.popupDialog.setBounds(x, y, width, height);
        }
        // The index advances even after a match, so a repeat of the whole sequence is needed to
        // trigger it again.
        keyHistoryIndex++;
      }
      break;
    case 22: 
    case 23: 
      // confirm is a press of the 5 key on key type 0, or a type 3 key whose action is 0.
      // The first confirm while the static image is up only ends that image; the next one requests
      // the skip.
      if (confirm) {
        skipRequested = true;
        if (splashShown) {
          splashShown = false;
          skipRequested = false;
        }
      }
      break;
    case 24: 
    case 25: 
    case 26: 
    case 30: 
    case 31: 
    case 34: 
    case 35: 
    case 36: 
    case 37: 
      // Gameplay screens receive the raw key code and key type unchanged.
      this.gameBoard.keyPressed(keyCode, keyType);
      break;
    case 8: 
    case 27: 
    case 28: 
    case 29: 
    case 32: 
    case 33: 
      // Keys go to the panel only while the command bar is not busy and has a panel.
      if (!this.commandBar.busy && this.commandBar.panel != null) {
        this.commandBar.panel.keyPressed(keyCode, keyType);
      }
      break;
    case 39: 
      this.levelSelect.keyPressed(keyCode, keyType);
      break;
    case 40: 
    case 41: 
      this.optionsScreen.keyPressed(keyCode, keyType);
      break;
    case 42: 
      this.scoreScreen.keyPressed(keyCode, keyType);
    }
  }
  
  /**
   * Any id not listed returns false. For 52 and 53 the query also has a side effect: a pending
   * selection above -1 is pushed into optionsScreen as a byte.
   */
  public final boolean isActionEnabled(int actionId)
  {
    switch (actionId)
    {
    case 45: 
      return true;
    case 51: 
      // True only between handleCommand saving highlighted index 2 and onStateChange restoring it
      // on menu 0 or 65536.
      if (savedSelection == 2) return true; return false;
    case 52: 
      int selectedIndex;
      if ((selectedIndex = MenuScreen.takePendingSelection()) > -1)
      {
        optionsScreen.setSelection((byte)selectedIndex);
        return true;
      }
      return false;
    case 53: 
      int unlockedTheme;
      if ((unlockedTheme = GameBoard.takePendingSelection()) > -1)
      {
        optionsScreen.setSelection((byte)unlockedTheme);
        return true;
      }
      return false;
    case 47: 
      return this.commandBar.checkOption(3);
    case 48: 
      return this.commandBar.checkOption(5);
    case 44: 
      return this.commandBarEnabled;
    case 54: 
    	return true;
    case 50: 
    case 43: 
    case 46: 
    case 49: 
    	return false;
    case 55: 
      // The continue action needs an unrestricted game and a saved game. isKeyAllowed shows the
      // new-game item only when there is no saved game.
      if ((!GameBoard.isRestricted()) && (gameBoard.hasSavedGame())) {
        return true;
      }
      return false;
    }
    return false;
  }
  
  public final void paintWithDialog(int menuId, Graphics paramGraphics, Dialog menu)
  {
    // Menu types 4 and 5 get a plain full-screen fill in place of the tiled background.
    boolean isHighScoreSplash = (menu.getType() == 4 || menu.getType() == 5);
        
    if(isHighScoreSplash)
    {
    	paramGraphics.setColor(16777215);
    	paramGraphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
    }
    else
    {
    	paintTiledBackground(paramGraphics, menu);
    }
    
    menu.paint(paramGraphics);
    // The popup is painted last so it covers the menu.
    if (((menuId == 0) || (menuId == 65536)) && 
      (this.popupDialog != null)) {
      this.popupDialog.paint(paramGraphics);
    }
  }
  
  /**
   * The screen is filled first, then the panel's frame is drawn from tileMap frames. The bottom
   * row is drawn at the screen's bottom edge with frame 6 on the left, frame 4 on the right and
   * frame 5 repeated between. The top row at panelY uses frames 0, 2 and 1. Frame 3 is tiled
   * across the space between the two rows.
   */
  public final void paintTiledBackground(Graphics paramGraphics, Dialog menu)
  {
    int panelX;
    int panelY;
    int panelW;
    if (menu == null)
    {
      panelX = 0;
      panelY = 0;
      panelW = Platform.getWidth();
    }
    else
    {
      panelX = menu.getX();
      panelY = menu.getY();
      panelW = menu.getWidth();
    }
    int x = Platform.getWidth();
    int y = Platform.getHeight();
    
    paramGraphics.setColor(9430775);
    paramGraphics.fillRect(0, 0, x, y);
    
    // bottom edge
    int i = panelX;
    this.tileMap.setFrame(6);
    this.tileMap.paint(paramGraphics, i, y);
    
    TileInfo localTileInfo2 = this.tileMap.getTile(0);
    i += localTileInfo2.width;
    // bottom is where the lowest row of frame 4 begins. It stops the body fill so the body does
    // not cover that row.
    int bottom = y - this.tileMap.getHeight();
    
    this.tileMap.setFrame(4);
    this.tileMap.paint(paramGraphics, panelX + panelW, y);
    // j is the right end of the repeated span. With panelX 12, panelW 216 and a right-corner width
    // of 10, j is 218.
    int j = panelX + panelW - this.tileMap.getTile(0).width;
    
    // The clip at j keeps the last repeated piece from drawing over the right corner.
    paramGraphics.setClip(0, 0, j, y);
    this.tileMap.setFrame(5);
    while (i < j)
    {
      this.tileMap.paint(paramGraphics, i, y);
      
      i += this.tileMap.getWidth();
    }
    paramGraphics.setClip(0, 0, x, y);
    // top edge
    i = panelX;
    this.tileMap.setFrame(0);
    this.tileMap.paint(paramGraphics, panelX, panelY);
    i += this.tileMap.getWidth();
    
    this.tileMap.setFrame(2);
    this.tileMap.paint(paramGraphics, panelX + panelW, panelY);
    
    j = panelX + panelW - this.tileMap.getWidth();
    paramGraphics.setClip(0, 0, j, y);
    
    this.tileMap.setFrame(1);
    while (i < j)
    {
      this.tileMap.paint(paramGraphics, i, panelY);
      
      i += this.tileMap.getWidth();
    }
    paramGraphics.setClip(0, 0, x, y);
    // body between the edges
    int h = panelY + this.tileMap.getHeight();
    
    this.tileMap.setFrame(3);
    // The clip limits the body to the panel's columns and to the rows above bottom, so partial
    // tiles on the right and at the bottom are cut off.
    paramGraphics.setClip(panelX, 0, panelW, bottom);
    while (h < bottom)
    {
      for (int m = panelX; m < panelX + panelW; m += this.tileMap.getWidth()) {
        this.tileMap.paint(paramGraphics, m, h);
      }
      h += this.tileMap.getHeight();
    }
    // The clip is reset to the whole screen because later drawing in the same frame expects it.
    paramGraphics.setClip(0, 0, x, y);
  }
  
  /**
   * Odd-indexed images are the edges: 1 on top, 3 on the right, 5 at the bottom and 7 on the left.
   * Each edge is tiled under a clip just outside the rectangle, and the centre image fills the
   * inside. Even-indexed images are the corners, drawn last without a clip. onLoadStage(0, 0) must
   * have loaded the images first.
   */
  public final void paintFrame(Graphics g, int frameX, int frameY, int frameW, int frameH)
  {
    // The rectangle grows by one pixel above and one below. A frame at y 40 with height 100
    // becomes y 39 with height 102.
    frameY--;
    frameH += 2;
  
    int k = this.borderImages[1].getWidth();
    int i2 = this.borderImages[1].getHeight();
    g.setClip(frameX, frameY - i2, frameW, i2);
    // Each loop runs one tile past the length so the end is always covered, and the clip trims the
    // overflow. With frameW 100 and a 16-pixel tile, m runs 0 to 112 and draws 8 tiles.
    for (int m = 0; m < frameW + k; m += k) {
      g.drawImage(this.borderImages[1], frameX + m, frameY, Graphics.BOTTOM | Graphics.LEFT);
    }
    k = this.borderImages[3].getWidth();
    i2 = this.borderImages[3].getHeight();
    g.setClip(frameX + frameW, frameY, k, frameH);
    for (int m = 0; m < frameH + i2; m += i2) {
      g.drawImage(this.borderImages[3], frameX + frameW, frameY + m, Graphics.TOP | Graphics.LEFT);
    }
    k = this.borderImages[5].getWidth();
    g.setClip(frameX, frameY + frameH, frameW, this.borderImages[5].getHeight());
    for (int m = 0; m < frameW + k; m += k) {
      g.drawImage(this.borderImages[5], frameX + m, frameY + frameH, Graphics.TOP | Graphics.LEFT);
    }
    k = this.borderImages[7].getWidth();
    i2 = this.borderImages[7].getHeight();
    g.setClip(frameX - k, frameY, k, frameH);
    for (int m = 0; m < frameH + i2; m += i2) {
      g.drawImage(this.borderImages[7], frameX, frameY + m, Graphics.TOP | Graphics.RIGHT);
    }
    k = this.borderCenterImage.getWidth();
    i2 = this.borderCenterImage.getHeight();
    g.setClip(frameX, frameY, frameW, frameH);
    for (int j = 0; j < frameW + k; j += k) {
      for (int n = 0; n < frameH + i2; n += i2) {
        g.drawImage(this.borderCenterImage, frameX + j, frameY + n, Graphics.TOP | Graphics.LEFT);
      }
    }
    // The corners lie outside the rectangle, so the clip must be back to full screen before they
    // are drawn.
    g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
    g.drawImage(this.borderImages[0], frameX, frameY, Graphics.BOTTOM | Graphics.RIGHT);
    g.drawImage(this.borderImages[2], frameX + frameW, frameY, Graphics.BOTTOM | Graphics.LEFT);
    g.drawImage(this.borderImages[4], frameX + frameW, frameY + frameH, Graphics.TOP | Graphics.LEFT);
    g.drawImage(this.borderImages[6], frameX, frameY + frameH, Graphics.TOP | Graphics.RIGHT);
  }
  
  /**
   * Maps command ids to actions. The two start commands save the highlighted menu index so
   * onStateChange can restore it on return. They then set the board mode to false or true before
   * starting.
   */
  public final void handleCommand(int command)
  {
    int i;
    switch (command)
    {
    case 10: 
    case 18: 
      gameBoard.continueGame();
      break;
    case -271: 
    case 4: 
      savedSelection = currentMenu.getSelectedIndex(); /*highlighted button*/
      GameBoard.setMode(false);
      gameBoard.start();
      break;
    case -270: 
    case 3: 
      savedSelection = currentMenu.getSelectedIndex(); /*highlighted button*/
      GameBoard.setMode(true);
      gameBoard.start();
      break;
    case 14: 
    case 22: 
    case 28: 
    case 30: 
    case -264: 
    case -268: 
      // Progress is cleared on the board, the level select and the score screen together, so the
      // three stay consistent.
      GameBoard.resetProgress();
      levelSelect.reset();
      scoreScreen.reset();
      break;
    case 29: 
    case 31: 
    case 33: 
      setSoundMode(true);
      break;
    case 32: 
      setSoundMode(false);
      break;
    case 19: 
    case 25: 
    case 11: 
    case -261: 
    case -262: 
    case -265: 
    case -266: 
      i = (command == 26) ? 1 : 3;
      // The sound level comes from the current menu's item value, is applied, is confirmed with a
      // sample sound when above 0, and is saved at once.
      int i2 = currentMenu.getItemValue(i);
      Platform.setSoundLevel(i2);
      if (i2 > 0) {
        Platform.playSound(917508, 1);
      }
      saveSettings();
      break;
    case 20: 
    case 26: 
    case 12: 
      i = command == 26 ? 1 : 4;
      int i1 = currentMenu.getItemValue(i);
      Platform.setSoundLevel(i1);
      if (i1 >= 1) {
        Platform.playSound(917508, 1);
      }
      saveSettings();
      break;
    case 27: 
    case 21: 
    case 13: 
      i = command == 27 ? 2 : 5;
      int i3 = currentMenu.getItemValue(i);
      // A non-zero item value turns vibration on. The 200 ms vibration follows saveSettings as
      // feedback.
      Platform.setVibrationEnabled(i3 != 0);
      saveSettings();
      Platform.vibrate(200);
      break;
    case -263: 
    case -267: 
      i = command == 27 ? 2 : 4;
      int i4 = currentMenu.getItemValue(i);
      Platform.setVibrationEnabled(i4 != 0);
      saveSettings();
      Platform.vibrate(200);
      break;
    case 15: 
      gameBoard.endGame(false);
      break;
    case 17: 
      gameBoard.cancel();
      break;
    case 16: 
      gameBoard.confirm();
    }
  }
  
  /**
   * Text ids are first substituted per menu and then looked up. Menus 0 and 65536 return text 44
   * for item 0 directly, the same condition isKeyAllowed uses to show that item.
   */
  public final String getMenuText(int menuId, int textId, int itemId)
  {
    String s;
    
    if (menuId == 3)
    {
      if ((itemId == 0) && (alternateTitle)) {
        textId = 18;
      }
    }
    else if (menuId == 11)
    {
      // A restricted game swaps text 41 for text 86 in menu 11.
      if ((textId == 41) && (GameBoard.isRestricted())) {
        textId = 86;
      }
    }
    else if (menuId == 65536)
    {
      if (itemId == 0) return Platform.getText(44);
    }
    else if (menuId == 0)
    {
      if (itemId == 0) return Platform.getText(44);
    }
    if ((textId != -2) || (((menuId != 4) || (itemId != 3)) && ((menuId != 65539) || (itemId != 5)) && ((menuId != 10) || (itemId != 6)) && ((menuId != 65538) || (itemId != 5)) && ((menuId != 20) || (itemId != 6))))
    {
      // Reached for any menuId unless textId is -2 on one of the listed settings-menu items.
      // Text 48 then gets the extra text filled in.
      if ((textId == 48) && (extraItemEnabled)) return Platform.formatText(Platform.getText(textId), new String[] { Platform.getExtraText() });
    }
    // An empty looked-up string becomes null, and a missing one stays null.
    if ((s = Platform.getText(textId)) != null) {
      if (s.length() == 0) return null;
    }
    return s;
  }
  
  /**
   * Phase 2 writes the current sound level and vibration flag (0 or 1) into the item indexes that
   * isKeyAllowed shows for each settings menu: 1 and 2 for menu 4, 4 and 5 for menus 10 and 20, 3
   * and 4 for menus 65538 and 65539.
   */
  public final void populateMenu(int menuId, Dialog menu, int phaseIndex)
  {
    if (phaseIndex == 1) {
      switch (menuId)
      {
      case 7: 
      case 8: 
        menu.setLabels(null, blankLabel, blankLabel);
        break;
      }
    }
    if (phaseIndex == 2)
    {
      int i = Platform.getSoundLevel();
      switch (menuId)
      {
      case 4: 
        menu.setItemValue(1, i);
        menu.setItemValue(2, Platform.isVibrationEnabled() ? 1 : 0);
        break;
      case 20: 
      case 10: 
        menu.setItemValue(4, i);
        menu.setItemValue(5, Platform.isVibrationEnabled() ? 1 : 0);
        break;
      case 65538: 
      case 65539: 
        menu.setItemValue(3, i);
        menu.setItemValue(4, Platform.isVibrationEnabled() ? 1 : 0);
      }
    }
  }
  
  /**
   * Menu 9 never allows going back. Menu 19 allows it only when the game is not restricted.
   */
  public static boolean canGoBack(int menuId)
  {
    if (menuId == 9) {
      return false;
    }
    if (menuId == 19) {
      return (!GameBoard.isRestricted());
    }
    return true;
  }
  
  /**
   * True when param is 1 or 6, or when keyCode is 1.
   */
  public static boolean isConfirmKey(int keyCode, int param)
  {
    if ((param == 1) || (keyCode == 1)) {
      return true;
    }
    if (param == 6) {
      return true;
    }
    return false;
  }
  
  public final int getKeyCategory(int keyCode)
  {
    switch (keyCode)
    {
    case 0: 
      // Key 0 maps to 0 once the border images are loaded and to 1 before that.
      if (frameImagesLoaded) return 0; return 1;
    case 2: 
      return 1;
    case 3: 
      return 3;
    case 4: 
      return 20;
    }
    return 0;
  }
  
  private Image[] borderImages = new Image[8];
  private Image borderCenterImage;
  /**
   * Entry i is loaded into borderImages[i], so this order sets which image paintFrame uses as each
   * edge and corner.
   */
  private static final int[] borderImageIds = { 720910, 720914, 720911, 720915, 720913, 720916, 720912, 720917 };
  
  /**
   * Resources are loaded per stage and menu: stage 4 loads the splash assets (menu 0) or the
   * loading background (menu 1), stage 3 shows the command bar, and stage 0 loads the frame
   * images. onUnloadStage releases them by stage.
   */
  public final void onLoadStage(int stage, int menuId)
  {
    int i;
    switch (stage)
    {
    case 4: 
      if (menuId == 0)
      {
    	splashSprite  = new Tiles(Strings.getResource(983077), false);
        splashImage = Platform.loadImage(196611);
      }
      
      else if (menuId == 1)
      {
    	  backgroundImage = Platform.loadImage(196608);
      }
      else if (menuId == 2)
      {
        return;
      }
      break;
    case 3: 
      if (menuId == 0)
      {
        if (commandBarEnabled) {
          commandBar.show();
        }
      }
      else if (menuId == 2)
      {
        return;
      }
      break;
    case 0: 
      if (menuId == 0)
      {
        for (i = 0; i < this.borderImages.length; i++) {
          borderImages[i] = Platform.loadImage(borderImageIds[i]);
        }
        borderCenterImage = Platform.loadImage(720918);
        
        frameImagesLoaded = true;
      }
      break;
    }
  }
  
  /**
   * Stage 4 calls release on splashSprite without checking for null, so onLoadStage(4, 0) must
   * have run first. Stage 0 only clears the flag and keeps the image references.
   */
  public final void onUnloadStage(int stage)
  {
    switch (stage)
    {
    case 0: 
      frameImagesLoaded = false;
      break;
    case 2: 
      gameBoard.unload();
      break;
    case 4: 
      splashSprite.release();
      splashSprite = null;
      splashImage = null;
      backgroundImage = null;
      break;
    }
  }
  
  /**
   * Screens not listed report 0 load steps.
   */
  public final int getLoadSteps(int screenId)
  {
    switch (screenId)
    {
    case 30: 
      return GameBoard.getLoadSteps();
    case 24: 
    case 25: 
    case 26: 
    case 29: 
    case 37: 
      return 100;
    case 40: 
    case 41: 
      return optionsScreen.getLoadSteps();
    case 39: 
      return levelSelect.getLoadSteps();
    case 42: 
      return 10;
    }
    return 0;
  }
  
  /**
   * Input is reset in both directions. Pausing clears the music id so that, after the resume, the
   * next updateScreenId starts the track again.
   */
  public final void setPaused(boolean paused)
  {
    Platform.resetInput();
    if (paused)
    {
      Platform.stopSound();
      currentMusicId = -1;
    }
    else
    {
      GameState.app.resumeGame();
    }
  }
  
  public final void loadStep(int screenId, int step)
  {
    switch (screenId)
    {
    case 24: 
    case 25: 
    case 26: 
    case 29: 
      if (step == 1)
      {
        // The result of option 4 is discarded here. The bar is shown on step 1 only.
        commandBar.checkOption(4);
        commandBar.show();
      }
      break;
    case 30: 
    case 37: 
      gameBoard.loadStep(step);
      break;
    case 39: 
      levelSelect.loadStep(step);
      break;
    case 40: 
    case 41: 
      optionsScreen.loadStep(step);
      break;
    case 42: 
      scoreScreen.loadStep(step);
    }
  }
  
  /**
   * Nothing happens when the screen does not change. Otherwise the logo is reloaded for the
   * current theme, the screen being left is unloaded, and input is reset.
   */
  public final void onScreenChange(int screenId, int nextScreenId)
  {
    if (screenId == nextScreenId) {
      return;
    }
    // The theme is clamped so it stays inside the four-entry image array: a theme of 5 uses index
    // 3.
    int min = Math.min(GameBoard.theme, 3);
    logoImage = Platform.loadImage(loadingImageIds[min]);
    switch (screenId)
    {
    case 39: 
      levelSelect.unload();
      break;
    case 40: 
    case 41: 
      optionsScreen.unload();
      break;
    case 42: 
      scoreScreen.unload();
    }
    Platform.resetInput();
  }
  
  public static void configureMenu(Dialog menu, int menuId, int type, int anchor)
  {
    menu.configure(menuId, type, anchor);
  }
  
  public static void setTitle(Dialog paramDialog, String paramString, Tiles paramTileSet, int paramInt)
  {
    // The text is passed only when there is no tile set, so a tiled title shows no text.
    paramDialog.setTitle(paramTileSet == null ? paramString : null, paramTileSet, paramInt);
  }
  
  public static void setImageTitle(Dialog paramDialog, String paramString, Image paramImage, int paramInt)
  {
    paramDialog.setTitle(paramImage == null ? paramString : null, paramImage, paramInt);
  }
  
  public static void setMenuProperty(Dialog menu, int key, int value)
  {
    menu.setProperty(key, value);
  }
  
  public final void addItem(int menuId, Dialog paramDialog, int paramInt1, int paramInt2, String paramString, Tiles paramTileSet, Image[] paramArrayOfImage, int paramInt3)
  {
    // Items rejected by isKeyAllowed are never added. A tile set, when given, is used in place of
    // the image array.
    if (isKeyAllowed(menuId, paramInt1)) {
      if (paramTileSet != null) {
        paramDialog.addItem(paramInt1, paramInt2, paramString, paramTileSet, paramInt3);
      } else {
        paramDialog.addItem(paramInt1, paramInt2, paramString, paramArrayOfImage, paramInt3);
      }
    }
  }
  
  public final void addChoiceItem(int menuId, Dialog paramDialog, int paramInt1, String paramString1, Tiles paramTileSet1, Image[] paramArrayOfImage1, String[] paramArrayOfString, Tiles paramTileSet2, Image[] paramArrayOfImage2, int paramInt2)
  {
    if (isKeyAllowed(menuId, paramInt1)) {
      // A tile set in either position selects the tile variant of addChoiceItem.
      if ((paramTileSet1 != null) || (paramTileSet2 != null)) {
        paramDialog.addChoiceItem(paramInt1, paramString1, paramTileSet1, paramArrayOfString, paramTileSet2, paramInt2);
      } else {
        paramDialog.addChoiceItem(paramInt1, paramString1, paramArrayOfImage1, paramArrayOfString, paramArrayOfImage2, paramInt2);
      }
    }
  }
  
  public final void addRangeItem(int menuId, Dialog menu, int id, String text, Tiles tiles, Image[] images, int min, int max, int value)
  {
    if (isKeyAllowed(menuId, id)) {
      if (tiles != null) {
        menu.addRangeItem(id, text, tiles, min, max, value);
      } else {
        menu.addRangeItem(id, text, images, min, max, value);
      }
    }
  }
  
  public static void setMenuStyle(Dialog menu, int style)
  {
    menu.setStyle(style);
  }
  
  public final void populateScreen(int menuId, Dialog menu)
  {
    boolean bool1;
    switch (menuId)
    {
    case 0: 
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    case 6: 
    case 9: 
    case 10: 
    case 11: 
    case 14: 
    case 15: 
    case 16: 
    case 20: 
    case 21: 
    case 42: 
    case 65536: 
    case 65537: 
    case 65538: 
    case 65539: 
      bool1 = true;
      break;
    default: 
      bool1 = false;
    }
    // Listed menus get the framed panel layout, and all other menus fill the whole screen.
    if (bool1)
    {
      layoutPanel(menu);
    }
    else
    {
      menu.setBounds(0, 0, Platform.getWidth(), Platform.getHeight());
    }
  }
  
  /**
   * The panel is 90 percent of the width and centred. Its height leaves, above and below, the
   * bottom frame's height minus tile 0's offsetY. With 240 by 320, a frame height of 20 and an
   * offset of 4, the bounds are x 12, width 216, y 16, height 288.
   */
  public final void layoutPanel(Dialog paramDialog)
  {
    int i = Platform.getWidth();
    int j = Platform.getHeight();
    
    int i3 = i * 9 / 10;
    int i4 = i - i3 >> 1;
    
    tileMap.setFrame(6);
    TileInfo localTileInfo = this.tileMap.getTile(0);
    int i8 = j - (this.tileMap.getHeight() - localTileInfo.offsetY << 1);
    
    paramDialog.setBounds(i4, j - i8 >> 1, i3, i8);
  }
  
  /**
   * Menus 7, 8, 22 and 23 hide the soft keys, and every other menu shows them.
   */
  public static boolean showsSoftKeys(int menuId)
  {
    switch (menuId)
    {
    case 22: 
    case 23: 
    case 7: 
    case 8: 
      return false;
    }
    return true;
  }
  
  private static final int[] loadingImageIds = { 720919, 786432, 786433, 786434 };
  
  /**
   * The bar track is half the screen width, centred at 75 percent of the height, and one pixel
   * larger than the fill on each side. With 240 by 320, the track starts at x 59, y 240. A
   * progress of 50 fills 60 of its 120 pixels; progress is expected in 0..100.
   */
  public final void paintProgressBar(Graphics g, int progress)
  {
    int xu = Platform.getWidth();
    int yu = Platform.getHeight();
    int w = xu >> 1;
    int x = xu - w >> 1;
    
    Dialog.fillGradient(g, 0, 0, xu, yu, loadingGradients[GameBoard.theme][1], loadingGradients[GameBoard.theme][0], 1);
    
    g.drawImage(logoImage, xu >> 1, yu >> 1, Graphics.HCENTER | Graphics.VCENTER);
    
    g.setColor(16777215);
    g.fillRect(x - 1, yu * 75 / 100, w + 2, 5);
    
    g.setColor(16511747);

    g.fillRect(x, (yu * 75 / 100) + 1, w * progress / 100, 3);
  }
  
  /**
   * Maps a menu to a looping sound id. Unlisted menus, and a theme outside 0..3 on screen 30
   * without bonusMode, give -1, which stops sound. The same id as before is not restarted.
   */
  private void updateScreenId(int menuId)
  {
    int newId = -1;
    switch (menuId)
    {
    case 65536: 
    case 0: 
    case 1: 
    case 2: 
    case 3: 
    case 5: 
    case 16: 
    case 21: 
    case 42: 
    case 40: 
    case 41: 
    case 65537: 
    case 15: 
      newId = 983042;
      break;
    case 30: 
      if (GameBoard.bonusMode)
      {
        newId = 917509;
       
        break;
      }
      switch (GameBoard.theme)
      {
      case 0: 
        newId = 917509;
        break;
      case 1: 
        newId = 917510;
        break;
      case 2: 
        newId = 983041;
        break;
      case 3: 
        newId = 983040;
      }
      break;
    case 39: 
    	newId = 983043;
    	break;

    case 23: 
      newId = 983042;
      break;
    case 17: 
      newId = 983042;
    }
    if (newId == -1) {
      Platform.stopSound();
    } else if (newId != currentMusicId) {
      Platform.playSound(newId, -1);
    }
    currentMusicId = newId;
  }
  
  /**
   * Enabling keeps any non-zero level and turns level 0 into 3. Disabling sets level 0.
   */
  private static void setSoundMode(boolean enable)
  {
    int soundModeId = Platform.getSoundLevel();
    if (enable)
    {
      if (soundModeId == 0) soundModeId = 3;
    }
    else soundModeId = 0;
    Platform.setSoundLevel(soundModeId);
  }
  
  private static void saveSettings()
  {
    // Bytes 0 and 3 stay 0. The layout matches the read in the constructor.
    byte[] data = new byte[4];
    data[1] = (byte)Platform.getSoundLevel();
    data[2] = Platform.isVibrationEnabled() ? (byte)1 : (byte)0;
    Platform.saveRecord("settings", data, 1);
  }
  
  public static int getLastMenuType()
  {
    return lastMenuType;
  }
  /**
   * isKeyAllowed returns true if the menu item keyCode at menuId should be displayed
   * 
   * @param menuId
   * @param keyCode
   */
  private boolean isKeyAllowed(int menuId, int keyCode)
  {
	    // A menu or key not covered here falls through to true. Menu 20 hides key 1 and then
	    // shares menu 65539's checks.
	    switch (menuId)
      {
      case 0:
        if (keyCode == 9)
        { 
        	return false;
        }
        else if(keyCode == 1)
        {
        	return false;
        }
        else if(keyCode == 8)
        {
        	return false;
        }
        else if(keyCode == 4)
        {
        	return false;
        }
        else if(keyCode == 0)
        {
        	return Platform.getText(44) != null;
        }
        else if(keyCode == 13)
        {
        	return false;
        }
        else if(keyCode == 5)
        {
        	return false;
        }
        else if(keyCode == 11)
        {
        	return extraItemEnabled;
        }
        else if(keyCode == 6)
        {
        	return true;
        }
        break;
      case 4:
        if (keyCode == 0)
        {
        	return false;
        }
        else if(keyCode == 1)
        {
        	return true;
        }
        else if(keyCode == 2)
        {
        	return true;
        }
        else if(keyCode == 4)
        {
        	return false;
        }
        else if(keyCode == 3)
        {
        	return false;
        }
        break;
      case 10:
    	  if (keyCode == 3)
          { 
          	return false;
          }
          else if(keyCode == 4)
          {
        	  return true;
          }
          else if(keyCode == 5)
          {
        	  return true;
          }
          else if(keyCode == 6) 
          {
        	  return false;
          }
          else if(keyCode == 1)
          {
        	  // Key 1 in menu 10 is shown only when the game is unrestricted and has no saved
        	  // game.
        	  if (!GameBoard.isRestricted()&&!gameBoard.hasSavedGame())
              { 
              	return true;
              }
              return false;
          }
          else if(keyCode == 2)
          {
        	  if (!GameBoard.isRestricted())
              { 
              	return true;
              }
              return false;
          }
          else if(keyCode == 7)
          {
        	  return true;
          }
          break;
      case 20:
    	  if(keyCode == 1)
    	  {
    		  return false;
    	  }
    	  // falls through to the shared settings checks
      case 65539:
    	  if(keyCode == 2)
    	   {
    		    return false;
    	   }
    	   else if(keyCode == 3)
    	   {
    	   	  return true;
    	   }
    	   else if(keyCode == 4)
    	   {
    	   	  return true;
    	   }
    	   else if(keyCode == 5)
    	   {
    	   		return false; 
    	   }
    	   else if(keyCode == 0)
    	   {
    		    if (!GameBoard.isRestricted()&&!gameBoard.hasSavedGame())
                { 
                	return true;
                }
                return false;
    	   }
    	   else if(keyCode == 1)
    	   {
    		    if (!GameBoard.isRestricted())
                { 
                	return true;
                }
                return false;
    	   }
    	   break;
      case 65536:
        if (keyCode == 5)
        { 
        	return false;
        }
        else if(keyCode == 1)
        {
        	return false;
        }
        else if(keyCode == 4)
        {
        	return false;
        }
        else if(keyCode == 0)
        {
        	return Platform.getText(44) != null;
        }
        else if(keyCode == 6)
        {
        	return false;
        }
        else if(keyCode == 8)
        {
        	return extraItemEnabled;
        }
        break;
      case 65537:
    	  if (keyCode == 6)
    	  {
    		  return true;
    	  }
    	  break;
      case 65538:
    	  if (keyCode == 0) 
    	  { 
    		 return false;
    	  } 
    	  break;
      
      }
    return true;
  }
  
  /**
   * Makes the next update call return 0 without doing anything else.
   */
  public void requestRestart()
  {
    skipNextUpdate = true;
  }
}
