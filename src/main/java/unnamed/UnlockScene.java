/*
 * Runs the in-game store overlay on top of either a menu screen or a gameplay scene. It covers a
 * three-entry store list, a currency purchase, a secret-car offer and a three-slot car upgrade
 * page. `state` picks the top-level mode, while `transitionStep` picks the store sub-page inside
 * state 0. handleInput turns soft keys into `pendingKey`, tick consumes that key and drives a
 * collapse-then-expand transition between sub-pages, and render draws whatever state and step are
 * current. Purchases go through confirmSmsPurchase, which keeps calling tick and repaint until the
 * SMS sender confirms or aborts. On failure, changeState(6) saves state and step so the failure
 * dialog can retry the same claim or cancel back.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class UnlockScene extends BaseScreen {
  // unlock / progression state
  public static boolean[] carUnlocked = new boolean[3];
  /**
   * Set the first time a slot reward is claimed, so a repeat claim does not switch a slot back on
   * after the player toggled it off.
   */
  public static boolean[] carEarned = new boolean[3];
  private static boolean unlockPurchased = false;
  private static boolean panelShown = false;
  /**
   * Raised through incrementPending; markUnlock lowers it by one when the demand type it is given
   * is already recorded.
   */
  private static int pendingCount = 0;
  private static boolean resetRequested = false;
  /**
   * Set once car 7 has been granted; decides whether the secret-car page opens with text 290 or
   * 288.
   */
  private static boolean porscheUnlocked = false;
  private static boolean exitRequested = false;

  private int menuX;
  private int menuY;
  /**
   * Chooses where leaveState sends the menu scene after the store closes, and whether cancelling
   * the currency page returns to the store list (0) or leaves the overlay.
   */
  private static byte resumeMode;
  private GameScreen menuScene;
  private GameScene gameScene;
  private int state;
  /**
   * Store sub-page while state is 0: 0 list, 1 currency offer, 2 secret-car showroom, 3 upgrade
   * slots, 4 dialog 289.
   */
  public static int transitionStep;
  /**
   * Target sub-page stored by beginTransitionOut and applied by tick only after the collapse
   * animation finishes.
   */
  private static int nextState;
  private static boolean busy;
  private static boolean ready;
  /**
   * Two recorded demand types, with -1 marking an empty slot.
   */
  private static byte[] unlockStatus = new byte[]{-1, -1};
  /**
   * Set to 4 when the upgrade page is opened directly through changeState(4), so backing out
   * leaves the overlay instead of returning to the store list; leaveState clears it.
   */
  private static int menuPhase;
  public static boolean unlockPending;
  public static boolean restartRequested;
  public static boolean pendingPurchase;

  public static void setReady(boolean flag) {
    ready = flag;
  }

  public static boolean isReady() {
    return ready;
  }

  public static boolean isBusy() {
    return busy;
  }

  public static void setBusy(boolean flag) {
    busy = flag;
  }

  public static int getUnlockCount() {
    return unlockStatus.length;
  }

  public static byte getUnlockStatus(int index) {
    return unlockStatus[index];
  }

  public static void setUnlockStatus(int index, byte value) {
    unlockStatus[index] = value;
  }

  /**
   * Scans the slots in order and stops at the first match or the first empty slot. From {7,-1},
   * markUnlock(3) gives {7,3}, and a repeat markUnlock(7) only decrements pendingCount. With both
   * slots holding other types, nothing changes.
   */
  public static void markUnlock(byte demandType) {
    for (int i = 0; i < unlockStatus.length; i++) {
      if (unlockStatus[i] == demandType) { pendingCount--; return; }
      if (unlockStatus[i] < 0) { unlockStatus[i] = demandType; return; }
    }
  }

  public static boolean hasUnlock(byte demandType) {
    for (int i = 0; i < unlockStatus.length; i++) {
      if (unlockStatus[i] == demandType) return true;
    }
    return false;
  }

  protected UnlockScene(GameEngine context) {
    super(context);
    sms = new SmsSender(context.app);
  }
  
  public static boolean isUnlockPurchased() {
    return unlockPurchased;
  }

  public static void setUnlockPurchased(boolean withPorsche) {
    unlockPurchased = withPorsche;
  }

  public static boolean isPanelShown() {
    return panelShown;
  }

  public static void setPanelShown(boolean bool) {
    panelShown = bool;
  }

  public static void incrementPending() {
    pendingCount++;
  }

  public static void setPendingCount(int count) {
    pendingCount = count;
  }

  public static int getPendingCount() {
    return pendingCount;
  }

  public static void requestReset() {
    resetRequested = true;
  }

  public static boolean isPorscheUnlocked() {
    return porscheUnlocked;
  }

  public static void setPorscheUnlocked(boolean unlocked) {
    porscheUnlocked = unlocked;
  }

  public static void setResumeMode(byte mode) {
    resumeMode = mode;
  }

  public static void setExitRequested(boolean value) {
    exitRequested = value;
  }

  public static boolean isExitRequested() {
    return exitRequested;
  }

  /**
   * Exactly one of menuScene/gameScene is kept, and the other is cleared, so getScene and the null
   * checks elsewhere tell which host is active.
   */
  public final void setScene(BaseScreen currentScene) {
    this.menuScene = null;
    this.gameScene = null;
    if (currentScene instanceof GameScreen) {
      this.menuScene = (GameScreen)currentScene;
    } else if (currentScene instanceof GameScene) {
      this.gameScene = (GameScene)currentScene;
    } else {
      System.out.println("Error! Scene type unknown! [setCurrentScene()]");
    }
    // The host's soft key codes are saved here because the overlay overwrites them; leaveState
    // puts them back.
    this.savedSoftLeftCode = GameEngine.softLeftCode;
    this.savedSoftRightCode = GameEngine.softRightCode;
  }
  
  public final BaseScreen getScene() {
    if (this.menuScene != null) return this.menuScene;
    if (this.gameScene != null) return this.gameScene;
    System.out.println("Error! No scene found! [restoreScene()]");
    return null;
  }

  public final void changeState(int newState) {
    // State 6 is excluded so its case can still read the previous state and step before saving
    // them.
    if(newState != 6) {
      state = newState;
      transitionStep = 0;
    }
    switch (newState) {
      case 0: // Store screen
        if(menuScene != null) {
          // The store list is built once and reused. Entry 0 opens the tier-1 SMS screen, and
          // entries 1 and 2 transition to sub-pages 2 and 3.
          if(this.saveData == null) {
            short[] slots = GameEngine.newMenuState(3);
            GameEngine.pushItem(slots, 273);
            GameEngine.pushItem(slots, 274);
            GameEngine.pushItem(slots, 275);
            this.saveData = slots;
          }
          GameEngine.setSelected(this.saveData, (short)0);
          menuScene.showPopup(this.saveData);
          Log.addEvent(7, "Game store");
        } else if(gameScene != null) {
          transitionStep = 3;
          beginTransitionOut(3);
          Log.addEvent(7, "In game menu");
        }
        menuX = 30; menuY = 100;
        break;
      case 1:
        resetRequested = false;
        break;
      case 2:
        showPanelWithSound(1, 296, 2);
        break;
      case 3:
        showDialog(1, 297);
        break;
      case 4:
        // Direct entry to the upgrade page from the menu; menuPhase 4 makes its back key leave the
        // overlay.
        menuPhase = 4;        
        state = 0; transitionStep = 3;
        beginTransitionOut(3);
        menuX = 30; menuY = 100;
        break;
      case 5:
        exitRequested = true;
        this.game.saveSettings();
        showDialog(1, 298);
        break;
      case 6:
        // Remember where to return to after the SMS failure dialog
        if (state != 6) {
          savedState = state;
          savedMode = transitionStep;
          state = newState;
          transitionStep = 0;
          showDialog(1, 310);
        }
        break;
    }
    updateSoftKeys();
  }

  /**
   * Hands control back to the host scene. Each state collapses the corner frame and, for the menu,
   * picks the screen to show. After that, the soft keys saved in setScene are restored, a gameplay
   * host gets its flags back unless leaving the exit dialog, and the screen is restored.
   */
  private void leaveState() {
    menuPhase = 0;
    switch (state) {
      case 0: // Store screen
        this.game.collapseCorners(200);
        if (menuScene != null) {
          switch (resumeMode) {
            default:
              menuScene.goToMainMenu();
              break;
            case 1:
              menuScene.changeScreen((byte)20, false);
              menuScene.setTitle(0x72);
              break;
            case 2:
              menuScene.changeScreen((byte)17, false);
              break;
          }
        }
        break;
      case 1:
        // When a reset has been requested, the corner collapse and menu rebuild are skipped.
        if (!resetRequested) {
          this.game.collapseCorners(200);
        }
        break;
      case 2:
        if (!resetRequested) {
          this.game.collapseCorners(200);
          menuScene.changeScreen((byte)6, false);
          menuScene.buildMenu();
        }
        // restartRequested is consumed here, scrolling the menu to the top once.
        if (restartRequested) {
          restartRequested = false;
          menuScene.scrollToTop();
        }
        break;
      default:
        break;
    }
    GameEngine.softLeftCode = this.savedSoftLeftCode;
    GameEngine.softRightCode = this.savedSoftRightCode;
    if (this.gameScene != null && state != 5) {
      this.gameScene.addFlags((1 << 17) | (1 << 18) | this.gameScene.defaultFlags);
    }
    this.game.restoreScreen();
  }

  /**
   * Overlay soft keys are tested first; hitTestUnlock stores the matched code in pendingKey for
   * tick, and the panel closes. After that, input goes to the current state and sub-page.
   */
  public final void handleInput(int x, int y) {
    if (this.overlayShown) {
      if (hitTestUnlock(x, y, GameEngine.softLeftCode)) {
        closePanel();
      } else if (hitTestUnlock(x, y, GameEngine.softRightCode)) {
        closePanel();
        // 256 is 1<<8, the cancel code used throughout tick.
        if (this.pendingKey == 256) {
          Log.addEvent(8, "Confirm no");
        }
      }
    }
    switch (state) {
      case 0: // Store screen
        if(GameEngine.isTransitionDone()) {
          switch (transitionStep) {
            case 0:
              // The 0/68 test is the back action used throughout this class; on the store list it
              // closes the overlay.
              if(checkFlags(x, y, 0, 68)) {
                leaveState();
              } else if(checkFlags(x, y, (1<<13) | (1<<2), 0)) {
                GameEngine.movePrev(this.saveData);
                this.menuScene.showPopup(this.saveData);
              } else if(checkFlags(x, y, (1<<14) | (1<<8), 0)) {
                GameEngine.moveNext(this.saveData);
                this.menuScene.showPopup(this.saveData);
              } else if(checkFlags(x, y, (1<<12) | (1<<5), 1<<4)) {
                // Entry 0 opens the tier-1 SMS screen. Other entries start a transition to
                // sub-page selection+1, so entry 2 leads to the upgrade page.
                if(GameEngine.getSelected(this.saveData) == 0) {
                  this.game.smsCanvas.openUnlockScreen(this.game, 1);
                } else {
                  beginTransitionOut(GameEngine.getSelected(this.saveData) + 1);
                }
              }
              // When the SMS canvas reports not ready while entry 0 is selected, its outcome is
              // handled here. A tier-1 unlock credits 40000 and shows the new total, and setReady
              // then stops this block from repeating.
              if(!this.game.smsCanvas.getReady() && GameEngine.getSelected(this.saveData) == 0) {
                if(SmsUnlockCanvas.isTierUnlocked(1)) {
                  GameEngine.addCash(40000);
                  this.game.saveProgress();
                  this.menuScene.refreshSelection();
                  // The reserved text id holds text 292, the cash total and text 293; it is
                  // released when the currency page is cancelled.
                  pendingSlot = GameEngine.getNextTextId();
                  PackedString gfx = GameEngine.acquireText();
                  GameEngine.appendText(gfx, GameEngine.getText(292));
                  this.game.formatIntInto(gfx, GameEngine.getCash());
                  GameEngine.appendText(gfx, GameEngine.getText(293));
                  showPanelWithSound(1, pendingSlot, 2);
                }
                this.game.smsCanvas.setReady();
              }
            break;
            case 1:
            break;
            case 2:
            break;
            case 3:
              // Keys are ignored until the expand animation is over (phase 1) and no panel is
              // open.
              if(!this.overlayShown && transitionPhase == 1) {
                if(checkFlags(x, y, 0, 68)) {
                  if(this.menuScene != null) {
                    if (menuPhase == 4) {
                      leaveState();
                    } else {
                      beginTransitionOut(0);
                    }                    
                  } else if(this.gameScene != null) {
                    leaveState();
                  }
                } else if(checkFlags(x, y, (1<<14) | (1<<8), 0)) {
                  // Wraps within 0–2: from slot 2, next goes to 0, and the corner frame moves to
                  // the new slot.
                  int carIndex = this.carIndex;
                  if (++carIndex >= 3) {
                      carIndex = 0;
                  }
                  this.carIndex = carIndex;
                  layoutCarSlot(this.carIndex);
                } else if(checkFlags(x, y, (1<<13) | (1<<2), 0)) {
                  int carIndex = this.carIndex;
                  if (--carIndex < 0) {
                      carIndex = 2;
                  }
                  this.carIndex = carIndex;
                  layoutCarSlot(this.carIndex);
                } else if(checkFlags(x, y, (1<<12) | (1<<5), 1<<4)) {
                  // Slot i is bought through tier i+3. Once bought, confirm flips its on/off flag
                  // and shows 286 when switching off or 287 when switching on; otherwise it opens
                  // the SMS screen for that tier.
                  if (SmsUnlockCanvas.isTierUnlocked(this.carIndex + 3)) {
                    if (carUnlocked[this.carIndex]) {
                      showPanelWithSound(1, 286, 2);
                    } else {
                      showPanelWithSound(1, 287, 2);
                    }
                    carUnlocked[this.carIndex] = !carUnlocked[this.carIndex];
                  } else {
                    this.game.smsCanvas.openUnlockScreen(this.game, this.carIndex + 3);
                    if (this.carIndex == 2) {
                      Log.addEvent(8, "Road rage");
                    } else if (this.carIndex == 0) {
                      Log.addEvent(8, "Perfect drift");
                    } else if (this.carIndex == 1) {
                      Log.addEvent(8, "Rapid nitro");
                    }
                  }
                }
                // Marks any pending SMS-canvas result as handled so it is not picked up again.
                if(!this.game.smsCanvas.getReady()) {
                  this.game.smsCanvas.setReady();
                }
              }
            break;
            case 4:
            break;
          }
        }
      break;
      case 1:
      case 2:
      break;
      case 3:
      break;
      case 5:
        // Exit dialog: back leaves and lays out panel text 105; select requests screen 0 with
        // argument 20.
        if(checkFlags(x, y, 0, 68)) {
          leaveState();
          this.game.measureChars(105, 145);
          this.game.layoutPanel(true, 145, GameEngine.getMeasureResult(), 1);
          GameEngine.setSoftKeyCodes((1<<8), 1<<7);
        } else if(checkFlags(x, y, (1<<12) | (1<<5), 1<<4)) {
          GameEngine.requestScreen(0, 20);
        }
        break;
      case 6:
        break;
    }
  }

  /**
   * State 0 draws its sub-page, and every other state paints a black fill. The panel, the
   * selection corners for a gameplay host and the side bars are drawn over that, and finally the
   * soft-key icons while a panel is shown.
   */
  public final void render(Graphics g) {
    switch (state) {
      case 0: // Store screen
        switch (transitionStep) {
          case 0:
            menuScene.paintBackground(g);
            SpriteData.drawFrame(g, 21, 0, 0, 0);
            this.game.drawSlotList(g, this.menuX, this.menuY, this.saveData, true);
            break;
          case 1:
            menuScene.paintBackground(g);
            this.game.drawBackdrop(g, true);
            break;
          case 2:
            menuScene.render3D(g);
            menuScene.paintGauge(g, true, false, false, transitionPhase);
            if (transitionPhase == 1) {
              int chromeX = this.game.getWidth() - 4;
              this.game.drawTextId(64, 1, chromeX, 12, 24);
              this.game.drawTextId(70, 1, chromeX, 12 + GameEngine.lineHeight(3), 24);
            }
            break;
          case 3:
            if (this.overlayShown) {
              SpriteData.setPaletteColor(g, 0);
              g.fillRect(0, 0, this.game.getWidth(), this.game.getHeight());
            } else {
              if(this.menuScene != null) {
                SpriteData.drawFrame(g, 23, 0, 0, 0);
              } else {
                this.gameScene.render(g);
                this.game.drawBackdrop(g, true);
              }
              // Upgrade page layout: three 52-pixel rows separated by itemSpace. For a menu host
              // with height 320 and a 20-pixel soft bar, itemSpace is (320-70-20-156)/4 = 18, so
              // rows start at y 88, 158 and 228.
              int mrgnY = GameEngine.lineHeight(2) + 2;
              int boxWidth = this.game.getWidth() - 8 - 8;
              int itemSpace;
              int boxY;
              if(this.menuScene != null) {
                itemSpace = ((this.game.getHeight() - 70 - GameEngine.getSoftBarHeight()) - 156) / 4;
                boxY = itemSpace + 70;
              } else {
                itemSpace = 13;
                // Subtraction binds tighter than >>, so this centres a 208-pixel box, with its
                // title tab of height mrgnY above it, in the screen height.
                boxY = this.game.getHeight() - 208 - mrgnY >> 1;
                int txtWidth = GameEngine.measureString(275, 3) + 8;
                g.setColor(0x0f5555);
                g.drawRect(4, boxY - mrgnY - 1, txtWidth, mrgnY);
                g.setColor(0x0f3333);
                g.fillRect(5, boxY - mrgnY, txtWidth - 1, mrgnY - 1);
                this.game.drawTextId(275, 3, 8, boxY - 1, 36);
                g.setColor(0x555555);
                g.fillRect(4, boxY, boxWidth + 9, 208);
                boxY += 13;
              }
              for (int i = 0; i < 3; i += 1) {
                g.setColor(0x666666);
                g.fillRect(9, boxY + 1, boxWidth - 2, 50);
                g.setColor(0x000000);
                g.drawRect(8, boxY, boxWidth - 1, 51);
                g.setColor(0x0f5555);
                g.fillRect(9, boxY + 1, 50, 50);
                g.setColor(0x0f3333);
                g.fillRect(11, boxY + 1 + 2, 46, 46);
                // Two frames per slot, on then off, mapped through carSlotOrder; slot 1 switched
                // off gives frame 3, which draws sprite 1.
                int frame = (i << 1) + ((carUnlocked[i]) ? 0 : 1);
                int offX = SpriteData.getFrameWidth(carSlotOrder[frame], 0) >> 1;
                int offY = SpriteData.getFrameHeight(carSlotOrder[frame], 0) >> 1;
                SpriteData.drawFrame(g, carSlotOrder[frame], 0, 33 - offX, boxY + 25 - offY);
                this.game.drawTextId(i + 276, 2, 61, boxY + 2, 20);
                GameEngine.drawBlock(i, 1, 61, boxY + 2 + mrgnY, 20);
                // A bought slot shows its on/off label (284/285), and an unbought slot shows 282.
                if(SmsUnlockCanvas.isTierUnlocked(i + 3)) {
                  this.game.drawTextId((carUnlocked[i]) ? 284 : 285, 0, boxWidth + 8 - 2, boxY + 50, 40);
                } else {
                  this.game.drawTextId(282, 0, boxWidth + 8 - 2, boxY + 50, 40);
                }
                boxY += itemSpace + 52;
              }
            }
            break;
          case 4:
            SpriteData.setPaletteColor(g, 0);
            g.fillRect(0, 0, this.game.getWidth(), this.game.getHeight());
            break;
        }
        break;
      case 1:
      case 2:
      case 3:
      case 5:
      case 6:
        SpriteData.setPaletteColor(g, 0);
        g.fillRect(0, 0, this.game.getWidth(), this.game.getHeight());
        break;
    }
    // With panelOpen set, the panel is a filled box with a border and the cursor animation, and
    // its measured text is anchored top-left (20); otherwise palette colours are used and the text
    // is centred (3).
    if(this.overlayShown ) {
      if(this.panelOpen) {
        g.setColor(0x323232);
        g.fillRect(this.panelLeft, this.panelTop, this.panelWidth, this.panelHeight);
        g.setColor(0x818883);
        g.drawRect(this.panelLeft, this.panelTop, this.panelWidth - 1, this.panelHeight - 1);
        this.cursor.draw(g, this.textX, this.textY);
      } else {
        SpriteData.setPaletteColor(g, 110);
        g.fillRect(this.panelLeft + 1, this.panelTop + 1, this.panelWidth - 2, this.panelHeight - 2);
        SpriteData.setPaletteColor(g, 112);
        g.drawRect(this.panelLeft + 1, this.panelTop + 1, this.panelWidth - 3, this.panelHeight - 3);
      }
      int anchor = 3;
      int labelMode = 0;
      if (this.panelOpen) {
        anchor = 20;
        labelMode = 1;
      }
      GameEngine.drawMeasured(labelMode, this.labelX, this.labelY, anchor);
    }
    if (this.gameScene != null) {
      GameEngine.drawSelectionCorners(g);
    }
    this.game.drawSideBars(g);
    if (!this.overlayShown || state == 5) {
      return;
    }
    // The icons are found by scanning the first 30 image slots for ids 68 and 39, then drawn at
    // the bottom-left (anchor 36) and bottom-right (anchor 40) corners.
    int leftIco = GameEngine.keyToSoftSlot(GameEngine.getSoftLeftCode());
    int rightIco = GameEngine.keyToSoftSlot(GameEngine.getSoftRightCode());
    if(leftIco == 0) {
      for (int p = 0; p < 30; p++) {
        if (ImageIds.IMAGE_IDS[p] == 68) {
          g.drawImage(SpriteData.getImage(p), 0, this.game.getHeight(), 36);
          break;
        }
      }
    }
    if(rightIco == 1) {
      for (int p = 0; p < 30; p++) {
        if (ImageIds.IMAGE_IDS[p] == 39) {
          g.drawImage(SpriteData.getImage(p), this.game.getWidth(), this.game.getHeight(), 40);
          break;
        }
      }
    }
  }

  /**
   * keyMode 0 gives this panel the 1<<8 / 1<<7 soft key pair used for cancel and confirm.
   */
  private void showDialog(int gfxIndex, int textId) {
    openPanel(gfxIndex, true, textId, -1, 0);
  }

  private void showPanelWithSound(int gfxIndex, int textId, int confirmKey) {
    openPanel(gfxIndex, true, textId, -1, confirmKey);
  }

  /**
   * The panel spans the screen width minus 8-pixel margins; on a 240-pixel screen it is 224 wide
   * from x 8. Its height is whichever is larger: frame 42 plus 2, or the wrapped text lines times
   * the line height plus 4. Bit 1 of gfxIndex places it around mid-screen, and bit 32 places it
   * just above the soft bar.
   */
  private void openPanel(int gfxIndex, boolean showLabel, int textId, int animId, int keyMode) {
    this.panelOpen = true;
    int labelW = 8;
    this.panelLeft = labelW;
    this.panelWidth = (this.game.getWidth() - this.panelLeft) - labelW;
    if (this.cursor == null) {
      this.cursor = new FrameAnimation();
    }
    this.cursor.play(42, true);
    this.panelHeight = SpriteData.getFrameHeight(42, 0) + 2;
    this.textX = (this.panelLeft + 1);
    this.labelX = this.textX + SpriteData.getFrameWidth(42, 0) + 2;
    int boxHei = this.game.measureChars(textId, ((this.panelLeft + this.panelWidth) - 2) - this.labelX) * GameEngine.lineHeight(1) + 4;
    if (boxHei > this.panelHeight) {
      this.panelHeight = boxHei;
    }
    if ((gfxIndex & 1) != 0) {
      this.panelTop = (this.game.getHalfHeight()- (this.panelHeight / 2)) - GameEngine.getSoftBarHeight() - 6;
    } else if ((gfxIndex & 32) != 0) {
      this.panelTop = ((this.game.getHeight() - GameEngine.getSoftBarHeight() - 6) - 2) - this.panelHeight;
    }
    this.textY = this.panelTop + 1;
    this.labelY = this.textY + 2;
    this.game.measureChars(textId, ((this.panelLeft + this.panelWidth) - 2) - this.labelX);
    this.overlayShown = true;
    this.pendingKey = 0;
    // The current corner rectangle is saved so closePanel can animate back to it.
    this.savedStartX = GameEngine.getCornersLeft();
    this.savedStartY = GameEngine.getCornersTop();
    this.savedWidth = GameEngine.getCornersWidth();
    this.savedHeight = GameEngine.getCornersHeight();
    GameEngine.animateCornersTo(this.panelLeft, this.panelTop, this.panelLeft + this.panelWidth, this.panelTop + this.panelHeight, 200);
    // keyMode selects the soft key codes: 1 sets 4/0, 0 sets cancel/confirm, 2 sets 0/1<<3 and 3
    // clears both, which leaves the SMS wait panel with no keys.
    if (keyMode == 1) {
      GameEngine.setSoftKeyCodes(4, 0);
    } else if (keyMode == 0) {
      GameEngine.setSoftKeyCodes((1<<8), 1<<7);
    } else if (keyMode == 2) {
      GameEngine.setSoftKeyCodes(0, 1<<3);
    } else if (keyMode == 3) {
      GameEngine.setSoftKeyCodes(0, 0);
    }
  }

  private void closePanel() {
    this.overlayShown = false;
    GameEngine.animateCornersTo(this.savedStartX, this.savedStartY, this.savedStartX + this.savedWidth, this.savedStartY + this.savedHeight, 200);
    updateSoftKeys();
  }

  /**
   * Codes 8 and 16 also accept the (1<<12)|(1<<5) mask, the same one used as select elsewhere, so
   * that input can trigger those soft keys too.
   */
  private boolean hitTestUnlock(int x, int y, int keyCode) {
    int localMask = 0;
    if (keyCode == 8 || keyCode == 16) {
      localMask = ((1<<12) | (1<<5));
    }
    if (checkFlags(x, y, localMask, keyCode)) {
      this.pendingKey = keyCode;
      return true;
    }
    return false;
  }

  private int pendingKey;

  /**
   * Returns the stored key once and clears it, so each press is acted on by one tick only.
   */
  private int consumeEvent() {
    int k = this.pendingKey;
    this.pendingKey = 0;
    return k;
  }

  /**
   * Sets the soft key pair for the current state; states 1 and 4 end up with both codes at 0.
   */
  private void updateSoftKeys() {
    int retainMask = 0;
    int fillMask = 0;
    if (state == 0) { // Store screen
      retainMask = 1<<4;
      fillMask = 1<<2;
    } else if (state == 1) {
    } else if (state == 2) {
      retainMask = 1<<3;
    } else if (state == 3) {
      retainMask = 1<<7;
      fillMask = 1<<8;
    } else if (state == 5) {
      retainMask = 1<<4;
      fillMask = 1<<2;
    } else if (state == 6) {
      retainMask = 1<<7;
      fillMask = 1<<8;
    }
    GameEngine.setSoftKeyCodes(fillMask, retainMask);
  }

  /**
   * Closes the overlay before resuming the host, so the host gets its soft keys and screen back
   * first.
   */
  public final void resume() {
    leaveState();
    getScene().resume();
  }

  public final void pause() {}

  public final void close() {}

  public final void setPhase(int mode) {}

  /**
   * In state 0, the transition runs first: phase 2 waits for the collapse, switches to nextState
   * and opens that sub-page's content, and phase 0 waits for the expansion before allowing input
   * (phase 1). Consumed keys are then handled per sub-page, and other states handle their own
   * dialogs. The engine transition and the cursor animation are stepped at the end.
   */
  public final void tick(int userAction) {
    if (state == 0) {
      int noKey = userAction;
      if(transitionPhase == 2) {
        if(GameEngine.isTransitionDone()) {
          System.out.println("SceneMTX.stateTransitionIn()");
          this.transitionStep = nextState; transitionPhase = 0;
          if (state == 0) {
            int topLeft = this.game.getWidth() >> 1;
            switch (this.transitionStep) {
              case 0:
                this.menuScene.showPopup(this.saveData);
                this.game.collapseCorners(200);
                break;
              case 1:
                showDialog(1, 291);
                Log.addEvent(8, "Virtual currency");
                break;
              case 2:
                this.menuScene.useShowroom(5, true);
                this.menuScene.selectItem(7);
                this.menuScene.loadCar(7);
                this.menuScene.setTitle(274);
                if(porscheUnlocked) {
                  showPanelWithSound(32, 290, 1);
                } else {
                  showDialog(32, 288);
                }
                Log.addEvent(8, "Secret car");
                break;
              case 3:
                int y = 2 + GameEngine.lineHeight(2);
                int y2;
                if(this.menuScene != null) {
                  // Same row geometry as layoutCarSlot; adding 26 puts the point at the middle of
                  // the first 52-pixel row, from which the corners later grow in phase 0.
                  y2 = ((this.game.getHeight() - 70 - GameEngine.getSoftBarHeight()) - (6 * 26)) / 4 + 70;
                } else {
                  y2 = (this.game.getHeight() - 208 - y >> 1) + 13;
                }
                y2 += 26;
                GameEngine.animateCornersTo(topLeft, y2, topLeft, y2, 400);
                this.carIndex = 0;
                // Text width beside the 50-pixel icon: the screen width minus both 8-pixel
                // margins, the icon and three 2-pixel gaps.
                int poprWid = this.game.getWidth() - 8 - 8 - 50 - 2 - 2 - 2;
                for (int i = 0; i < 3; i += 1) {
                  GameEngine.measureBlock(i, 279 + i, 1, poprWid);
                }
                Log.addEvent(8, "Super abilities");
                break;
              case 4:
                showDialog(1, 289);
                break;
              default:
                break;
            }
          }
        }
      } else if (transitionPhase == 0) {
        if (GameEngine.isTransitionDone()) {
          switch (this.transitionStep) {
            case 0:
              this.menuScene.showPopup(this.saveData);
              break;
            case 3:
              this.layoutCarSlot(0);
              break;
          }
          transitionPhase = 1;
        }
      }
      switch (this.transitionStep) {
        case 0:
          break;
        case 1:
          int nxtState;
          if((nxtState = consumeEvent()) == (1<<7)) { // Confirm
            // awaitingSms blocks re-entry, because confirmSmsPurchase calls tick from inside its
            // wait loop.
            if(!awaitingSms) {
              this.claimVirtualCurrency();
            }
          } else if(nxtState == (1<<8) || nxtState == (1<<3)) { // Cancel
            if (resumeMode == 0) {
              beginTransitionOut(0);
            } else {
              leaveState();
            }
            if (this.pendingSlot != -1) {
              GameEngine.releaseText(this.pendingSlot);
              this.pendingSlot = -1;
            }
          }
          break;
        case 2:
          this.menuScene.animate(noKey, true);
          nxtState = consumeEvent();
          // The secret car can also be bought through the SMS canvas; a tier-2 unlock then grants
          // car 7 exactly as claimSecretCar does.
          if(!this.game.smsCanvas.getReady()) {
            if(SmsUnlockCanvas.isTierUnlocked(2)) {
              this.game.ownCar((byte) 7, false);
              markUnlock((byte) 7);
              this.game.setSelectedSlot(7);
              this.game.saveProgress();
              porscheUnlocked = true;
              this.game.saveSettings();
            }
            beginTransitionOut(2);
            this.game.smsCanvas.setReady();
          }
          if(nxtState == (1<<7)) { // Confirm
            if(!SmsUnlockCanvas.isTierUnlocked(2)) {
              this.game.smsCanvas.openUnlockScreen(this.game, 2);
            }
          } else if(nxtState == (1<<8) || nxtState == (1<<2)) { // Cancel
            beginTransitionOut(0);
          }
          break;
        case 3:
          if((nxtState = consumeEvent()) == (1<<7)) { // Confirm
            if(!awaitingSms) {
              this.claimSlotReward();
            }
          }
          break;
        case 4:
          if((nxtState = consumeEvent()) == (1<<7)) { // Confirm
            if(!awaitingSms) {
              this.claimSecretCar();
            }
          } else if(nxtState == (1<<8) || nxtState == (1<<2)) { // Cancel
            beginTransitionOut(2);
          }
          break;
      }
    } else if (state == 1) {
      int nxtState;
      if((nxtState = consumeEvent()) == (1<<7)) { // Confirm
        if(awaitingSms) {
          return;
        }
        claimUnlock();
      } else if(nxtState == (1<<8)) { // Cancel
        leaveState();
        GameEngine.setSoftKeyCodes(4, (1<<4));
      } else if (!this.overlayShown && nxtState == 0) {
        if(this.sms.getMode() == 0) {
          if(pendingPurchase) {
            showDialog(1, 309);
          } else {
            showDialog(1, 294);
          }
        } else if(this.sms.getMode() == 1) {
          showDialog(1, 295);
        }
      }
    } else if (state == 2) {
      int nxtState = consumeEvent();
      if(nxtState == (1<<3)) {
        leaveState();
      }
    } else if (state == 3) {
      int nxtState = consumeEvent();
      // The tier-1 purchase result is handled once, crediting 40000 if it succeeded, before the
      // overlay is left.
      if(!this.game.smsCanvas.getReady()) {
        if(SmsUnlockCanvas.isTierUnlocked(1)) {
          GameEngine.addCash(40000);
          this.game.saveProgress();
          this.menuScene.refreshSelection();
        }
        leaveState();
        this.game.smsCanvas.setReady();
      }
      if(nxtState == (1<<7)) { // Confirm
        this.game.smsCanvas.openUnlockScreen(this.game, 1);
        Log.addEvent(8, "Virtual currency");
      } else if(nxtState == (1<<8)) { // Cancel
        leaveState();
      }
    } else if(state == 6) {
      int nxtState;
      // Confirm restores the saved state and step, then retries the claim that failed.
      if((nxtState = consumeEvent()) == (1<<7)) { // Confirm
        state = savedState;
        transitionStep = savedMode;
        switch (state) {
          case 0:
            switch (transitionStep) {
              case 1:
                this.claimVirtualCurrency();
                break;
              case 3:
                this.claimSlotReward();
                break;
              case 4:
                this.claimSecretCar();
                break;
            }
            break;
          case 1:
            this.claimUnlock();
            break;
        }
      } else if(nxtState == (1<<8)) { // Cancel
        state = savedState;
        transitionStep = savedMode;
        switch (state) {
          case 0:
            switch (transitionStep) {
              case 1:
                if (resumeMode == 0) {
                  beginTransitionOut(0);
                } else {
                  leaveState();
                }
                if (this.pendingSlot != -1) {
                  GameEngine.releaseText(this.pendingSlot);
                  this.pendingSlot = -1;
                }
                break;
              case 3:
                this.layoutCarSlot(this.carIndex);
                updateSoftKeys();
                break;
              case 4:
                beginTransitionOut(2);
                updateSoftKeys();
                break;
            }
            break;
          case 1:
            this.leaveState();
            break;
        }
        GameEngine.setSoftKeyCodes(4, (1<<4));
      }
    }
    // Runs every tick, including each call made from the SMS wait loop, so animations keep moving.
    GameEngine.stepTransition(userAction);
    if (this.overlayShown) {
      if (this.panelOpen) {
        this.cursor.advance(userAction);
      }
    }
  }

  /**
   * Collapses the corner frame and sets phase 2; tick switches to nextState only after
   * isTransitionDone reports the collapse finished.
   */
  private void beginTransitionOut(int nextState) {
    System.out.println("SceneMTX.stateTransitionOut()");
    this.game.collapseCorners(200);
    this.transitionPhase = 2; this.nextState = nextState;
    updateSoftKeys();
  }

  /**
   * -1 before any transition, 2 collapsing, 0 expanding, 1 idle with input accepted.
   */
  private static byte transitionPhase = -1;
  private static int[] carSlotOrder = {2, 3, 0, 1, 4, 5};
  private FrameAnimation cursor;
  private int textX;
  private int textY;
  private boolean panelOpen;
  private int panelLeft;
  private int panelTop;
  private int panelWidth;
  private int panelHeight;
  private int labelX;
  private int labelY;
  private boolean overlayShown;
  private int savedStartX;
  private int savedWidth;
  private int savedStartY;
  private int savedHeight;
  private int carIndex;
  private SmsSender sms;
  private boolean awaitingSms = false;
  /**
   * Indexed by codeIndex: 0 claimUnlock, 1 currency, 2 secret car, 3 slot reward.
   */
  private static String[] smsCodes = new String[]{"01", "06", "03", "10"};
  private static byte[] rewardAmounts = new byte[]{4, 2, 2, 2};
  private int pendingSlot = -1;
  private int savedState;
  private int savedMode;
  private int savedSoftRightCode;
  private int savedSoftLeftCode;
  private short[] saveData;

  /**
   * Animates the corner frame onto row slotIndex using the same geometry as render. For a menu
   * host with height 320 and soft bar 20, slot 2 sits at 88 + 70*2 = 228.
   */
  private void layoutCarSlot(int slotIndex) {
    int mrgnY = 2 + GameEngine.lineHeight(2);
    int boxWidth = this.game.getWidth() - 8 - 8;
    int boxY;
    int itemY;
    if(this.menuScene != null) {
      itemY = ((this.game.getHeight() - 70 - GameEngine.getSoftBarHeight()) - (6 * 26)) / 4;
      boxY = 70 + itemY;
    } else {
      itemY = 13;
      boxY = this.game.getHeight() - 208 - mrgnY >> 1;
      boxY += 13;
    }
    itemY = boxY + (itemY + 52) * slotIndex;
    GameEngine.animateCornersTo(8, itemY, 8 + boxWidth, itemY + 52, 400);
  }

  /**
   * A failed send goes to state 6 rather than returning, so the player can retry or cancel from
   * there.
   */
  private void claimSlotReward() {
    if(confirmSmsPurchase(3)) {
      if(!carEarned[this.carIndex]) {
        carEarned[this.carIndex] = true;
        carUnlocked[this.carIndex] = true;
      }
      if (this.carIndex == 2) {
        Log.addEvent(8, "Got road rage");
      } else if (this.carIndex == 0) {
        Log.addEvent(8, "Got perfect drift");
      } else if (this.carIndex == 1) {
        Log.addEvent(8, "Got rapid nitro");
      }
      layoutCarSlot(this.carIndex);
      updateSoftKeys();
    } else {
      changeState(6);
    }
  }

  private void claimVirtualCurrency() {
    if(confirmSmsPurchase(1)) {
      GameEngine.addCash(40000);
      this.game.saveProgress();
      this.menuScene.refreshSelection();
      Log.addEvent(8, "Got virtual currency");
      this.pendingSlot = GameEngine.getNextTextId();
      PackedString gfx = GameEngine.acquireText();
      GameEngine.appendText(gfx, GameEngine.getText(292));
      this.game.formatIntInto(gfx, GameEngine.getCash());
      GameEngine.appendText(gfx, GameEngine.getText(293));
      showPanelWithSound(1, this.pendingSlot, 2);
    } else {
      changeState(6);
    }
  }

  private void claimSecretCar() {
    if(confirmSmsPurchase(2)) {
      this.game.ownCar((byte) 7, false);
      markUnlock((byte) 7);
      this.game.setSelectedSlot(7);
      this.game.saveProgress();
      porscheUnlocked = true;
      this.game.saveSettings();
      Log.addEvent(8, "Got Porsche 911 turbo");
      beginTransitionOut(2);
    } else {
      changeState(6);
    }
  }

  /**
   * In sender mode 0 the unlock takes two confirmed messages: the first sets pendingPurchase and
   * saves it, and the second grants. Mode 1 grants after one.
   */
  private void claimUnlock() {
    if(confirmSmsPurchase(0)) {
      if(this.sms.getMode() == 0) {
        if(pendingPurchase) {
          changeState(2);
          grantUnlock();
        } else { 
          pendingPurchase = true;
          showDialog(1, 309);
          this.game.saveSettings();
        }
      } else if(this.sms.getMode() == 1) {
        changeState(2);
        grantUnlock();
      }
    } else {
      changeState(6);
    }
  }

  /**
   * Settings are saved as well as progress so that unlockPurchased is kept.
   */
  private void grantUnlock() {
    unlockPurchased = true;
    GameEngine.addCash(5 * 1000);
    this.menuScene.refreshSelection();
    this.game.saveProgress();
    this.game.saveSettings();
    Log.addEvent(8, "Got unlock");
  }

  /**
   * Blocks the calling thread. It shows the non-dismissable wait panel, starts the send, then
   * sleeps 100 ms at a time, ticking and repainting, until the sender sets confirmed or aborted.
   * Only a confirmed send closes the panel and returns true.
   */
  private boolean confirmSmsPurchase(int codeIndex) {
    awaitingSms = true;
    showPanelWithSound(1, 311, 3);
    if(this.sms.getMode() == 0) {
      // Mode 0 passes a two-digit index built from codeIndex+1, so codeIndex 2 gives "03", along
      // with that entry's code.
      sms.startSms(2, "0" + (codeIndex + 1), smsCodes[codeIndex]);
    } else if(this.sms.getMode() == 1) {
      sms.startSms(codeIndex + 1);
    }
    // Keep ticking and repainting until the sender reports a result
    while(!this.sms.confirmed && !SmsSender.aborted) {
      try {
        Thread.sleep(100L);
        tick(100);
        ((Canvas)this.game).repaint();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    awaitingSms = false;
    if(this.sms.confirmed) {
      closePanel();
      Log.addEvent(8, "SMS confirm yes");
      if(this.sms.getMode() == 0) {
        Log.addEvent(10, "2");
      } else if(this.sms.getMode() == 1) {
        // Mode 1 logs the reward amount for the code; mode 0 always logs 2.
        Log.addEvent(10, "" + rewardAmounts[codeIndex]);
      }
      return true;
    } else {
      Log.addEvent(8, "SMS confirm no");
      return false;
    }
  }
}
