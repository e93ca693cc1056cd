/*
 * Runs the game's menus as a state machine on the static state. changeScreen sets the title, the
 * menu (a short[] state built with GameEngine's menu helpers), the soft key codes and the
 * selection corners for a new state. handleInput sends keys by state to moving, back, activate or
 * toggleOption, and tick and render advance and draw the current state. The garage shows a
 * spinning 3D car in its own M3G World, with stat gauges worked out once for all cars. The same
 * instance is menuList, the panel that the connect and lottery screens draw through initList,
 * paintList and the amount count-up.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

// Screen 0 of GameEngine: the splash and every menu page. The sub-screen ids 6, 17 and 20-23 are also
// opened from outside: by GameScene after a race (requestScreen(0, id)) and by UnlockScene when the store closes.
public final class GameScreen extends BaseScreen {
  private static final int SPLASH = 0;
  private static final int SHOWROOM = 5;      // the store shows the secret car here
  private static final int MAIN_MENU = 6;
  private static final int QUICK_RACE = 7;
  private static final int OPTIONS = 8;
  private static final int HELP = 9;
  private static final int ABOUT = 10;
  private static final int EXIT = 11;
  private static final int GARAGE = 17;
  private static final int UPGRADE = 18;
  private static final int CAREER = 20;
  private static final int EVENTS = 21;
  private static final int CHAPTER_WON = 22;  // boss race won: the next chapter is open
  private static final int CHAPTER_DONE = 23; // every other event of the chapter won: the boss race is open

  private static final int LIST_X = 30;       // UnlockScene draws the store list at the same place
  private static final int LIST_Y = 100;
  private static final int GRID_X = 12;
  private static final int CHEAT_CASH = 1000000;
  private static final int CAR_COUNT = 8;     // the first rows of id 8; the police and traffic models follow them
  private static final int MENU_MUSIC = 0;    // the one sound id no other code plays
  // text ids of the event types (GameScene modes 0..8)
  private static final short[] MODE_TEXT = {125, 126, 127, 128, 129, 130, 131, 132, 133};

  /**
   * Static, so it outlives the instance; handleInput, render and updateDetail all branch on it,
   * and useShowroom sets it from outside.
   */
  public static int state;
  public static GameScreen instance;
  /**
   * Always the same object as instance; the connect and lottery screens reach the panel methods
   * through it.
   */
  public static GameScreen menuList;
  /**
   * The chosen chapter index; it is kept across screens, read by EVENTS and used to preselect it
   * in the chapter lists.
   */
  private static int chapter;
  /**
   * Per car its four stats, in the order of the upgrade names, built once by loadCar; gaugeMax
   * holds the largest value of each stat over all cars and scales the bars.
   */
  private static int[][] gaugeStats;
  private static int[] gaugeMax;

  /**
   * Panel layout set by initList and read by the connect screen for its text.
   */
  public int listTop;
  public int listLeft;
  private int listIcon;
  private boolean listBusy;
  /**
   * amount is the target value and shownAmount the value drawn, which countUpAmount moves toward
   * it.
   */
  private int amount;
  private int shownAmount;
  private PackedString scoreText = new PackedString(16);

  /**
   * The current menu state, or null on screens without a list, which then show no corners; menu[6]
   * is read as the first visible row.
   */
  private short[] menu;
  /**
   * The last main menu built, so that a rebuild keeps its selected item.
   */
  private short[] mainMenu;
  /**
   * Event index of each shown row of EVENTS; rows and events differ once the boss race is left
   * out.
   */
  private byte[] rows;
  private int title;
  private int splashTime;
  /**
   * While true, tick drives the MoreGamesMenu and handleInput ignores all keys.
   */
  private boolean moreGames;
  private PackedString cashText = new PackedString(16);
  private PackedString detailText = new PackedString(40);
  private PackedString numberText = new PackedString(16);
  private boolean showDetail;
  /**
   * Set by changeScreen and consumed by the next moveCorners call.
   */
  private boolean growCorners;

  private int shownCar;
  private Node[] carNodes;
  private World world;
  /**
   * The showroom car's turn, in 16.16 degrees.
   */
  private int yaw;

  /**
   * Registers itself as instance and menuList; refreshSelection formats the cash text at once.
   */
  public GameScreen(GameEngine game) {
    super(game);
    instance = this;
    menuList = this;
    refreshSelection();
  }

  /**
   * Phase 0 is the splash, a negative phase the main menu, and any other value a screen id; the
   * menu music starts only when the phase lands on the main menu.
   */
  public final void setPhase(int phase) {
    if (phase == SPLASH) {
      state = SPLASH;
      this.splashTime = 0;
      GameEngine.setSoftKeyCodes(0, 0);
      GameEngine.setCornersShown(false);
    } else if (phase < 0) {
      goToMainMenu();
    } else {
      changeScreen((byte) phase, true);
    }
    if (state == MAIN_MENU) {
      this.game.playSound(MENU_MUSIC);
    }
  }

  public final void goToMainMenu() {
    changeScreen((byte) MAIN_MENU, true);
  }

  /**
   * By default the right soft key sends 4 and the left 16, the codes handleInput tests for back
   * and select; each case below overrides them where it needs to.
   */
  public final void changeScreen(byte screen, boolean fromCentre) {
    GameEngine.menuReturn = false;
    GameEngine.pausedByHide = false;
    state = screen;
    this.menu = null;
    this.showDetail = false;
    int right = 4;
    int left = 16;
    switch (screen) {
      case MAIN_MENU:
        this.title = 119;
        buildMenu();
        // The main menu has no back key; back() ignores MAIN_MENU as well.
        right = 0;
        break;
      case QUICK_RACE:
        this.title = 134;
        this.menu = buildChapters(false);
        break;
      case OPTIONS:
        this.title = 22;
        this.menu = GameEngine.newMenuState(2);
        // Item 80 is sound and 81 vibration; toggleOption tells them apart by the item id 80.
        GameEngine.setItem(this.menu, 80, true, this.game.getSoundPlayer().isEnabled());
        GameEngine.setItem(this.menu, 81, true, GameEngine.isVibrateEnabled());
        break;
      case HELP:
        // the paged text box has its own title
        this.title = -1;
        this.game.initPagedList(25, 51);
        left = 0;
        break;
      case ABOUT:
        this.title = -1;
        this.game.initPagedList(24, 50);
        left = 0;
        break;
      case EXIT:
        showMessage(120);
        right = 256;
        left = 128;
        break;
      case GARAGE:
        this.title = 112;
        this.menu = GameEngine.newMenuState(CAR_COUNT);
        // One row per car, so a garage row number is also a car index; owned cars start checked.
        for (int i = 0; i < CAR_COUNT; i++) {
          GameEngine.setItem(this.menu, this.game.getCarName(i), true, GameEngine.hasCar((byte) i));
        }
        GameEngine.setVisibleCount(this.menu, 3);
        useShowroom(GARAGE, true);
        selectItem(this.game.getSelectedSlot());
        loadCar(this.shownCar);
        break;
      case UPGRADE:
        this.title = 113;
        this.menu = GameEngine.newMenuState(GameEngine.getUpgradeNames().length);
        for (int i = 0; i < GameEngine.getUpgradeNames().length; i++) {
          GameEngine.pushItem(this.menu, GameEngine.getUpgradeNames()[i]);
        }
        break;
      case CAREER:
        this.title = 114;
        this.menu = buildChapters(true);
        break;
      case EVENTS:
        this.title = this.game.getChapterName(chapter);
        this.menu = GameEngine.newMenuState(this.game.getEventCount(chapter));
        // Sized for every event; only the first getItemCount entries are filled.
        this.rows = new byte[this.game.getEventCount(chapter)];
        for (int i = 0; i < this.game.getEventCount(chapter); i++) {
          byte code = this.game.getEventMode(chapter, i);
          // the boss race opens when every other event of the chapter is won
          if (code != 7 || this.game.isBossRaceOpen(chapter)) {
            // Indexed by the current item count, so rows[k] is the event shown in row k even when
            // the boss race is skipped.
            this.rows[GameEngine.getItemCount(this.menu)] = (byte) i;
            GameEngine.setItem(this.menu, MODE_TEXT[code], true, GameEngine.isEventWon(chapter, i));
          }
        }
        break;
      case CHAPTER_WON:
        showMessage(123);
        right = 0;
        left = 8;
        break;
      case CHAPTER_DONE:
        showMessage(124);
        right = 0;
        left = 8;
        break;
      default:
        break;
    }
    GameEngine.setSoftKeyCodes(right, left);
    GameEngine.setCornersShown(this.menu != null);
    this.growCorners = fromCentre;
    // The garage uses the grid row corners; any other screen with a list uses the popup corners.
    if (screen == GARAGE) {
      showGridRow();
    } else if (this.menu != null) {
      showPopup(this.menu);
    }
    if (screen == CAREER && UnlockScene.isReady()) {
      // set by GameScene when a career race ends while the store's "busy" flag is up
      UnlockScene.setReady(false);
      this.game.saveSettings();
      if (!UnlockScene.isUnlockPurchased()) {
        this.game.showUnlockScreen(1);
      }
    }
  }

  // the main menu; built again after the full game is bought, which removes its entry
  public final void buildMenu() {
    // Only rebuilt while the main menu is showing; elsewhere the call does nothing.
    if (state != MAIN_MENU) {
      return;
    }
    short[] items = GameEngine.newMenuState(12);
    GameEngine.pushItem(items, 114);
    GameEngine.pushItem(items, 134);
    GameEngine.pushItem(items, 112);
    GameEngine.pushItem(items, 22);
    GameEngine.pushItem(items, 25);
    GameEngine.pushItem(items, 24);
    GameEngine.pushItem(items, 272);
    if (!UnlockScene.isUnlockPurchased()) {
      GameEngine.pushItem(items, 117);
    }
    GameEngine.pushItem(items, 115);
    // the game centre link: its label comes from the JAD, otherwise the built-in advert link
    GameEngine.pushItem(items, this.game.gameCenterId != -1 ? this.game.gameCenterId : 118);
    GameEngine.pushItem(items, 116);
    GameEngine.pushItem(items, 10);
    // Selects by item id, not by row, so removing entry 117 after a purchase keeps the same item
    // selected rather than the item that moved into its row.
    if (this.mainMenu != null) {
      GameEngine.findAndSelect(items, GameEngine.getSelectedItem(this.mainMenu));
    }
    this.menu = items;
    this.mainMenu = items;
    showPopup(items);
  }

  // chapters the player may race in: each one opens when the boss race of the one before is won
  private short[] buildChapters(boolean withStore) {
    // Room for every chapter plus the store entry.
    short[] items = GameEngine.newMenuState(this.game.getChapterCount() + 1);
    // The loop stops at the first locked chapter, so the rows run from chapter 0 without gaps and
    // row n is chapter n, which activate relies on.
    for (int i = 0; i < this.game.getChapterCount() && !this.game.isChapterLocked(i); i++) {
      GameEngine.pushItem(items, this.game.getChapterName(i));
    }
    if (withStore) {
      GameEngine.pushItem(items, 272);
    }
    // Preselects the current chapter by its name.
    GameEngine.findAndSelect(items, this.game.getChapterName(chapter));
    return items;
  }

  private void showMessage(int textId) {
    this.title = -1;
    // Wraps the text at 145 pixels; render draws the measured lines inside the panel laid out
    // here.
    this.game.measureChars(textId, 145);
    this.game.layoutPanel(true, 145, GameEngine.getMeasureResult(), 1);
  }

  // moves the selection corners to the selected row of a list drawn at LIST_X, LIST_Y
  public final void showPopup(short[] items) {
    // Rows are 16 pixels apart from LIST_Y: selected row 2 gives a top of 100 + 32 - 1 = 131 and a
    // bottom of 145.
    int top = LIST_Y + (GameEngine.getSelected(items) << 4) - 1;
    moveCorners(LIST_X - 4, top, LIST_X + GameEngine.getVisibleWidth(3, items) + 5, top + 14);
    updateDetail();
  }

  private void showGridRow() {
    // Counted from the first visible row menu[6]: selected row 5 with row 3 first gives gridY() +
    // 31.
    int top = gridY() + (GameEngine.getSelected(this.menu) - this.menu[6] << 4) - 1;
    moveCorners(GRID_X - 4, top, this.game.getWidth() - GRID_X - 1, top + 14);
  }

  // a new screen's corners grow from the middle of the screen, a new row's corners move from the old row
  private void moveCorners(int left, int top, int right, int bottom) {
    if (this.growCorners) {
      this.growCorners = false;
      int x = this.game.getHalfWidth();
      int y = this.game.getHalfHeight();
      GameEngine.animateCorners(x, y, x, y, left, top, right, bottom, 200);
    } else {
      GameEngine.animateCornersTo(left, top, right, bottom, 200);
    }
  }

  /**
   * The car list sits 52 pixels above the soft key bar.
   */
  private int gridY() {
    return this.game.getHeight() - GameEngine.getSoftBarHeight() - 52;
  }

  // the title shown by paintBackground
  public final void setTitle(int textId) {
    this.title = textId;
  }

  // back to the top of the list
  public final void scrollToTop() {
    if (this.menu != null) {
      GameEngine.setSelected(this.menu, (short) 0);
      GameEngine.setFirst(this.menu, (short) 0);
      showPopup(this.menu);
    }
  }

  // called when the cash or the owned cars have changed
  public final void refreshSelection() {
    this.game.formatMoney(GameEngine.getCash(), this.cashText);
    if (state == GARAGE && this.menu != null) {
      // Garage rows match car indexes, so each owned car's row gets checked.
      for (int i = 0; i < GameEngine.getItemCount(this.menu); i++) {
        if (GameEngine.hasCar((byte) i)) {
          // owned cars get the check mark
          this.menu[2] |= 1 << i;
          GameEngine.setItemChecked(this.menu, i, true);
        }
      }
    }
    updateDetail();
  }

  /**
   * Fills detailText for EVENTS (text 121 and the event's prize) and UPGRADE; every other screen
   * shows no detail line.
   */
  private void updateDetail() {
    this.showDetail = false;
    if (this.menu == null || state == SHOWROOM) {
      return;
    }
    int row = GameEngine.getSelected(this.menu);
    if (state == EVENTS && GameEngine.getItemCount(this.menu) > 0) {
      GameEngine.setTextId(this.detailText, 121);
      this.game.formatMoney(this.game.getEventPrize(chapter, this.rows[row]), this.numberText);
      GameEngine.appendText(this.detailText, this.numberText);
      this.showDetail = true;
    } else if (state == UPGRADE) {
      // the next level's name and price; the last level's name once it is bought
      int car = this.game.getSelectedSlot();
      // level is the number of levels already bought, so it also indexes the next level: with 1
      // bought and 3 names, names[1] and its price are shown; with 3 bought, only names[2].
      int level = GameEngine.getCarUpgrade(car, row);
      short[] names = GameEngine.getUpgradeLevelNames()[row];
      if (level < names.length) {
        GameEngine.setTextId(this.detailText, names[level]);
        GameEngine.appendString(this.detailText, "  ");
        this.game.formatMoney(upgradePrice(car, row, level), this.numberText);
        GameEngine.appendText(this.detailText, this.numberText);
      } else {
        GameEngine.setTextId(this.detailText, names[names.length - 1]);
      }
      this.showDetail = true;
    }
  }

  private int upgradePrice(int car, int stat, int level) {
    // The base price times the car's scale in 16.16, so a scale of 65536 leaves the listed price
    // unchanged.
    return FixedMath.mul(GameEngine.getUpgradePrices()[stat][level], this.game.getUpgradePriceScale(car));
  }

  public final void handleInput(int keys, int event) {
    if (this.moreGames) {
      return;
    }
    switch (state) {
      case SPLASH:
      case SHOWROOM:
        return;
      case HELP:
      case ABOUT:
        this.game.handlePagerKey(keys);
        // Keys go to the pager first; the back code 4 returns to the main menu.
        if (checkFlags(keys, event, 0, 4)) {
          goToMainMenu();
        }
        return;
      case EXIT:
        // 128 is the left "Yes" code set for EXIT; the mask 260 takes either the "No" code 256 or
        // the back code 4.
        if (checkFlags(keys, event, 4128, 128)) {
          // saves and stops the engine; GameThread then ends the MIDlet
          this.game.exitGame();
        } else if (checkFlags(keys, event, 0, 260)) {
          goToMainMenu();
        }
        return;
      case CHAPTER_WON:
        if (checkFlags(keys, event, 4128, 8)) {
          changeScreen((byte) CAREER, true);
        }
        return;
      case CHAPTER_DONE:
        if (checkFlags(keys, event, 4128, 8)) {
          changeScreen((byte) EVENTS, true);
        }
        return;
      default:
        break;
    }
    // Previous, next, back, then the options toggle or activate are tried in this order, and the
    // first match wins.
    if (checkFlags(keys, event, 8196, 0)) {
      GameEngine.movePrev(this.menu);
      moved();
    } else if (checkFlags(keys, event, 16640, 0)) {
      GameEngine.moveNext(this.menu);
      moved();
    } else if (checkFlags(keys, event, 0, 4)) {
      back();
    } else if (state == OPTIONS && checkFlags(keys, event, 102512, 16)) {
      toggleOption(GameEngine.getSelected(this.menu));
    } else if (state != OPTIONS && checkFlags(keys, event, 4128, 16)) {
      activate(GameEngine.getSelectedItem(this.menu), GameEngine.getSelected(this.menu));
    }
  }

  private void moved() {
    // Each move in the garage also loads the newly selected car's 3D model.
    if (state == GARAGE) {
      selectItem(GameEngine.getSelected(this.menu));
      loadCar(this.shownCar);
    } else {
      showPopup(this.menu);
    }
  }

  private void back() {
    switch (state) {
      case EVENTS:
        changeScreen((byte) CAREER, true);
        break;
      case UPGRADE:
        changeScreen((byte) GARAGE, true);
        break;
      case MAIN_MENU:
        break;
      default:
        goToMainMenu();
        break;
    }
  }

  /**
   * The main menu is matched by item id, so entries that are hidden or reordered don't change what
   * a row does.
   */
  private void activate(int item, int row) {
    switch (state) {
      case MAIN_MENU:
        switch (item) {
          case 114:
            changeScreen((byte) CAREER, true);
            return;
          case 134:
            changeScreen((byte) QUICK_RACE, true);
            return;
          case 112:
            changeScreen((byte) GARAGE, true);
            return;
          case 22:
            changeScreen((byte) OPTIONS, true);
            return;
          case 25:
            changeScreen((byte) HELP, true);
            return;
          case 24:
            changeScreen((byte) ABOUT, true);
            return;
          case 272:
            openStore(0);
            return;
          case 117:
            this.game.showUnlockScreen(1);
            return;
          case 115:
            this.game.getMoreGamesMenu().loadConfig();
            this.game.setInMoreGames(true);
            this.moreGames = true;
            return;
          case 116:
            this.game.saveManager.save();
            return;
          case 10:
            changeScreen((byte) EXIT, true);
            return;
          // Any id not listed above: the game centre label from the JAD or the advert item 118.
          default:
            // the game centre / advert link; opening it stops the engine, so the game saves and ends
            if (this.game.openPlatformUrl(this.game.targetUrl)) {
              this.game.exitGame();
            }
            return;
        }
      case QUICK_RACE:
        // The row is a chapter index; a negative event pick falls back to event 0.
        int event = this.game.pickQuickRaceEvent(row);
        startRace(0, row, event < 0 ? 0 : event);
        break;
      case CAREER:
        if (item == 272) {
          openStore(1);
        } else {
          // Valid because buildChapters lists chapters from 0 without gaps; the store entry is
          // caught above.
          chapter = row;
          changeScreen((byte) EVENTS, true);
        }
        break;
      case EVENTS:
        // the tutorial (mode 8) runs outside the career's rules, so its nitro step needs no nitro upgrade
        startRace(this.game.getEventMode(chapter, this.rows[row]) == 8 ? 0 : 3, chapter, this.rows[row]);
        break;
      case GARAGE:
        // Owned car: open its upgrades; car not sold at the dealer: the store; enough cash: buy it
        // and select it; too little cash: the unlock screen with mode 3.
        if (GameEngine.hasCar((byte) row)) {
          this.game.setSelectedSlot(row);
          changeScreen((byte) UPGRADE, true);
        } else if (!this.game.isCarForSale(row)) {
          // not sold at the dealer: the secret car, an SMS item of the store
          openStore(2);
        } else if (GameEngine.getCash() >= this.game.getCarPrice(row)) {
          this.game.ownCar((byte) row, true);
          this.game.setSelectedSlot(row);
          this.game.saveProgress();
          refreshSelection();
        } else {
          this.game.showUnlockScreen(3);
        }
        break;
      case UPGRADE:
        int car = this.game.getSelectedSlot();
        int level = GameEngine.getCarUpgrade(car, row);
        // Levels past the last price are ignored, so a fully upgraded stat does nothing.
        if (level < GameEngine.getUpgradePrices()[row].length) {
          if (GameEngine.getCash() >= upgradePrice(car, row, level)) {
            this.game.setCarUpgrade(car, row, (byte) (level + 1));
            this.game.saveProgress();
            refreshSelection();
          } else {
            this.game.showUnlockScreen(3);
          }
        }
        break;
      default:
        break;
    }
  }

  private void toggleOption(int row) {
    if (GameEngine.getSelectedItem(this.menu) == 80) {
      SoundPlayer sound = this.game.getSoundPlayer();
      sound.setEnabled(!sound.isEnabled());
      GameEngine.setItemChecked(this.menu, row, sound.isEnabled());
    } else {
      GameEngine.setVibrateEnabled(!GameEngine.isVibrateEnabled());
      GameEngine.setItemChecked(this.menu, row, GameEngine.isVibrateEnabled());
      this.game.vibrate(400);
    }
    // Every toggle is saved at once.
    this.game.saveSettings();
  }

  // resumeMode tells the store where to come back to: 0 main menu, 1 career, 2 garage
  private void openStore(int resumeMode) {
    UnlockScene.setResumeMode((byte) resumeMode);
    // The title is set first so the background shows the store title behind it.
    this.title = 272;
    this.game.showUnlockScreen(0);
  }

  private void startRace(int mode, int row, int event) {
    int car = this.game.getSelectedSlot();
    // A selected car that is not owned falls back to getCarSlot(0); a negative slot means no car
    // is owned.
    if (!GameEngine.hasCar((byte) car)) {
      car = GameEngine.getCarSlot((byte) 0);
    }
    if (car < 0) {
      // no car yet: buy one first
      changeScreen((byte) GARAGE, true);
      return;
    }
    this.game.setSelectedSlot(car);
    // The car index is set before setCurrentState, which reads the car's stats, as loadCar also
    // relies on.
    this.game.setCurrentCarIdx(car);
    this.game.setCurrentTrack(this.game.getEventTrack(row, event));
    this.game.setCurrentState(mode, row, event);
    if (mode == 3) {
      GameEngine.startCareer();
    }
    GameEngine.requestRace();
  }

  public final void tick(int dt) {
    // Transitions and slots advance before the early returns, so they keep running during the
    // splash and the more games panel.
    GameEngine.stepTransition(dt);
    GameEngine.tickSlots(dt);
    if (this.moreGames) {
      MoreGamesMenu panel = this.game.getMoreGamesMenu();
      panel.handleInput();
      if (!panel.isActive()) {
        this.game.setInMoreGames(false);
        this.moreGames = false;
      }
      return;
    }
    if (state == SPLASH) {
      this.splashTime += dt;
      // After 2000 of accumulated dt the splash gives way to the main menu.
      if (this.splashTime >= 2000) {
        goToMainMenu();
        this.game.playSound(MENU_MUSIC);
      }
      return;
    }
    if (state == GARAGE) {
      animate(dt, true);
    }
    // the two menu cheats: "EVENTS" wins every event, "MONEY" adds cash
    if (this.game.isCheatEntered(0)) {
      this.game.clearCheatEntered(0);
      for (int i = 0; i < this.game.getChapterCount(); i++) {
        for (int j = 0; j < this.game.getEventCount(i); j++) {
          GameEngine.setEventWon(i, j);
        }
      }
      this.game.saveProgress();
      if (this.menu != null) {
        // Rebuilds the current screen to show the new check marks; false keeps the corners moving
        // from where they are.
        changeScreen((byte) state, false);
      }
    }
    if (this.game.isCheatEntered(1)) {
      this.game.clearCheatEntered(1);
      GameEngine.addCash(CHEAT_CASH);
      this.game.saveProgress();
      refreshSelection();
    }
  }

  public final void render(Graphics g) {
    if (state == SPLASH) {
      // The splash animation step is splashTime / 20.
      this.game.drawSplash(g, this.splashTime / 20);
      return;
    }
    paintBackground(g);
    switch (state) {
      case HELP:
      case ABOUT:
        this.game.drawPagedMenu(g);
        break;
      case EXIT:
      case CHAPTER_WON:
      case CHAPTER_DONE:
        this.game.drawPanel(g, -1, this.game.getHalfWidth(), this.game.getHalfHeight(), 3);
        GameEngine.drawMeasured(1, this.game.getPanelLeft() + 5, this.game.getPanelTextTop(), 20);
        break;
      case GARAGE:
        render3D(g);
        boolean owned = GameEngine.hasCar((byte) this.shownCar);
        paintGauge(g, true, !owned, owned, 1);
        this.game.drawGridList(g, GRID_X, gridY(), 48, this.menu, this.game.getWidth() - GRID_X * 2);
        break;
      default:
        if (this.menu != null) {
          this.game.drawSlotList(g, LIST_X, LIST_Y, this.menu, true);
          if (this.showDetail) {
            // The detail line sits 8 pixels below the last row: with 4 rows, at LIST_Y + 64 + 8.
            GameEngine.drawPackedText(this.detailText, 1, LIST_X, LIST_Y + (GameEngine.getItemCount(this.menu) << 4) + 8, 20);
          }
        }
        break;
    }
    this.game.drawSideBars(g);
  }

  public final void paintBackground(Graphics g) {
    SpriteData.setPaletteColor(g, 0);
    g.fillRect(0, 0, this.game.getWidth(), this.game.getHeight());
    // Anchors follow MIDP Graphics: 17 is HCENTER|TOP, 20 LEFT|TOP, and 24 RIGHT|TOP for the cash
    // text.
    this.game.drawTextId(this.title, 3, this.game.getHalfWidth(), 8, 17);
    if (state == GARAGE || state == UPGRADE) {
      GameEngine.drawPackedText(this.cashText, 1, this.game.getWidth() - 4, 8 + GameEngine.lineHeight(3), 24);
    }
  }

  // the store borrows the showroom: a screen without a list, the 3D car on or off
  public final void useShowroom(int screen, boolean showroom) {
    state = screen;
    if (!showroom) {
      if (this.carNodes != null) {
        GameEngine.detachNode(this.carNodes[0]);
      }
      this.carNodes = null;
    }
    // Each showroom use starts the car facing the same way.
    this.yaw = 0;
  }

  public final void selectItem(int car) {
    this.shownCar = car;
    if (state == GARAGE && this.menu != null) {
      GameEngine.setSelected(this.menu, (short) car);
      // Scrolls just enough to keep the car inside the visible window: with 3 visible rows and row
      // 0 first, car 4 makes row 2 first.
      if (car < this.menu[6]) {
        GameEngine.setFirst(this.menu, (short) car);
      } else if (car >= this.menu[6] + GameEngine.getVisibleCount(this.menu)) {
        GameEngine.setFirst(this.menu, (short) (car - GameEngine.getVisibleCount(this.menu) + 1));
      }
      showGridRow();
    }
  }

  public final void loadCar(int car) {
    if (gaugeStats == null) {
      // every car's top speed, acceleration, handling and nitro, read through setCurrentState (a race sets it again)
      int raced = this.game.getCarIndex();
      gaugeStats = new int[CAR_COUNT][];
      gaugeMax = new int[4];
      for (int i = 0; i < gaugeStats.length; i++) {
        this.game.setCurrentCarIdx(i);
        this.game.setCurrentState(0, 0, 0);
        gaugeStats[i] = new int[] {this.game.getTopSpeedCap(), this.game.getAccel(), this.game.getHandling(), this.game.getNitro()};
        for (int j = 0; j < 4; j++) {
          gaugeMax[j] = Math.max(gaugeMax[j], gaugeStats[i][j]);
        }
      }
      // Only the car index is put back; the state stays that of the last car measured.
      this.game.setCurrentCarIdx(raced);
    }
    ResourceCache cache = this.game.getResources();
    Node body = cache.getNodeById(this.game.getCarBodyModel(car));
    GameEngine.setNodeTexture(body, cache.getImage2D(this.game.getCarTexture(car)));
    Node wheel = cache.getNodeById(this.game.getCarWheelModel(car));
    Node shadow = cache.getNodeById(1548);
    if (this.world == null) {
      this.world = new World();
      Camera camera = new Camera();
      // Vertical field of view of 45 degrees, with the screen's width-to-height aspect ratio in
      // 16.16.
      GameEngine.setPerspectiveFixed(camera, 45 << 16, (this.game.getWidth() << 16) / this.game.getHeight(), 100 << 16);
      Transform view = new Transform();
      // The two points are (0, 1.5, 4) and (0, 0.25, 0) in 16.16 units.
      GameEngine.setLookAt(view, 0, 98304, 262144, 0, 16384, 0);
      camera.setTransform(view);
      this.world.addChild(camera);
      this.world.setActiveCamera(camera);
      Background background = new Background();
      // No colour clear, so the 2D background that render paints first shows behind the car.
      background.setColorClearEnable(false);
      this.world.setBackground(background);
    } else if (this.carNodes != null) {
      // The old car comes out of the world first, so only one car is ever shown.
      GameEngine.detachNode(this.carNodes[0]);
    }
    this.carNodes = this.game.buildCarNodes(car, body, wheel, null, null, null, null, null, shadow, true);
    this.world.addChild(this.carNodes[0]);
    this.shownCar = car;
    // The new car takes the current yaw, so switching rows doesn't reset the spin.
    GameEngine.setOrientationFixed(this.carNodes[0], this.yaw, 0, 65536);
  }

  // turns the showroom car
  public final void animate(int dt, boolean spin) {
    if (spin && this.carNodes != null) {
      // 2949 is about 0.045 degrees per unit of dt in 16.16: dt 50 adds 147450, about 2.25
      // degrees, and the value wraps at 360 degrees.
      this.yaw = (this.yaw + dt * 2949) % (360 << 16);
      GameEngine.setOrientationFixed(this.carNodes[0], this.yaw, 0, 65536);
    }
  }

  public final void render3D(Graphics g) {
    if (this.carNodes == null) {
      return;
    }
    Graphics3D g3d = this.game.getGraphics3D();
    try {
      g3d.bindTarget(g);
      g3d.setViewport(0, 0, this.game.getWidth(), this.game.getHeight());
      g3d.render(this.world);
    } finally {
      // Released in finally, so the Graphics is freed even when rendering throws.
      g3d.releaseTarget();
    }
  }

  // the loaded car's name and, when asked, its four stat bars, its price and whether it is owned
  public final void paintGauge(Graphics g, boolean stats, boolean price, boolean owned, int phase) {
    if (phase != 1) {
      return;
    }
    // gaugeStats must already be built by loadCar before stats are drawn.
    int car = this.shownCar;
    int x = GRID_X;
    int y = this.game.getHalfHeight() - 16;
    int barX = this.game.getHalfWidth() - 10;
    int barWidth = this.game.getWidth() - GRID_X - barX;
    this.game.drawTextId(this.game.getCarName(car), 3, x, y, 20);
    y += GameEngine.lineHeight(3) + 2;
    if (stats) {
      int[] row = gaugeStats[car];
      for (int i = 0; i < 4; i++) {
        this.game.drawTextId(GameEngine.getUpgradeNames()[i], 1, x, y, 20);
        SpriteData.setPaletteColor(g, 96);
        g.drawRect(barX, y + 2, barWidth - 1, 7);
        SpriteData.setPaletteColor(g, 100);
        // The fill is scaled to the best car: with a 100-pixel bar, stat 30 and maximum 60, it is
        // 98 * 30 / 60 = 49 pixels wide.
        g.fillRect(barX + 1, y + 3, gaugeMax[i] > 0 ? (barWidth - 2) * row[i] / gaugeMax[i] : 0, 6);
        y += 12;
      }
    }
    // Cars not sold at the dealer show text 274 instead of a price.
    if (price && !this.game.isCarForSale(car)) {
      this.game.drawTextId(274, 1, x, y, 20);
    } else if (price) {
      this.game.formatMoney(this.game.getCarPrice(car), this.numberText);
      GameEngine.drawPackedText(this.numberText, 1, x, y, 20);
    } else if (owned) {
      this.game.drawTextId(122, 1, x, y, 20);
    }
  }

  // the panel of the network and lottery screens (GameConnectScreen, GameLotteryScreen): text, an icon, an amount
  public final void initList(int textId, int amount, int icon, boolean busy) {
    int side = SpriteData.getFrameWidth(21, 0);
    // The middle of the area right of the side bar: width 240 and side 40 give (240 + 40) >> 1 =
    // 140.
    this.listLeft = this.game.getWidth() + side >> 1;
    this.listTop = this.game.getHeight() >> 2;
    this.game.measureChars(textId, this.game.getWidth() - side - 8 - 8);
    this.listIcon = icon;
    this.listBusy = busy;
    this.amount = amount;
    // The shown value restarts at 0 so the amount counts up again.
    this.shownAmount = 0;
  }

  public final void paintList(Graphics g) {
    paintBackground(g);
    SpriteData.drawFrame(g, 21, 0, 0, 0);
    int side = SpriteData.getFrameWidth(21, 0);
    SpriteData.setPaletteColor(g, 115);
    g.fillRect(side + 4, this.listTop, this.game.getWidth() - side - 8, listBottom() - this.listTop);
    // while busy the icon bobs with the scroll value
    int bob = this.listBusy ? this.shownAmount & 3 : 0;
    SpriteData.drawFrame(g, this.listIcon, 0, this.listLeft, this.listTop + 8 + GameEngine.lineHeight(4) + 8 - bob);
  }

  public final void paintPanel(Graphics g) {
    paintList(g);
  }

  // the amount counts up to its value
  public final void paintScore(Graphics g, int value) {
    if (value > 0) {
      // Never draws more than value, even when the shown amount is larger.
      this.game.formatMoney(Math.min(this.shownAmount, value), this.scoreText);
      GameEngine.drawPackedText(this.scoreText, 4, this.listLeft, this.listTop + 8, 17);
    }
  }

  public final void paintCursor(Graphics g) {
    GameEngine.drawCorners(g, SpriteData.getFrameWidth(21, 0) + 4, this.listTop, this.game.getWidth() - 5, listBottom());
  }

  private int listBottom() {
    return this.game.getHeight() - GameEngine.getSoftBarHeight() - 4;
  }

  public final void setAmount(int value) {
    this.amount = value;
  }

  public final void countUpAmount() {
    if (this.shownAmount < this.amount) {
      // Adds the gap divided by 8, rounded up: from 0 toward 100 it adds 13, then 11, and never
      // passes the target; a lower target is taken at once.
      this.shownAmount += this.amount - this.shownAmount + 7 >> 3;
    } else {
      this.shownAmount = this.amount;
    }
  }

  public final void pause() {}

  public final void resume() {}

  public final void close() {
    // Stops the menu music and drops the 3D world, so the next garage visit builds it again.
    this.game.stopSound(MENU_MUSIC);
    GameEngine.setCornersShown(false);
    if (this.moreGames) {
      this.game.setInMoreGames(false);
      this.moreGames = false;
    }
    this.carNodes = null;
    this.world = null;
  }
}
