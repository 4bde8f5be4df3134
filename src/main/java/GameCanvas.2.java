/*
 * Runs a full-screen canvas whose thread repaints about every 100 ms until gameState goes
 * negative, sharing static state with Battle, GameData and the screen helpers. saveGameRecord
 * packs progress into a fixed 2384-byte buffer and stores it as the single record of a record
 * store, or reads that record back. The write and read paths must agree on every byte offset. The
 * drawing helpers read keyStates, where a negative entry means pressed, and change gameState,
 * screenCode and cursor fields, which the next frame then acts on. setSelectedItem puts a pointer
 * target and its screen anchor into pendingSkills.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
  static int animFrame;
  private static boolean menuReset;
  private static int lastDialogChoice;
  static int gameState;
  static boolean needsRepaint;
  private static Image background;
  static int cursorIndex;
  static int modeIndex = 0;
  private static int focusIndex;
  private static boolean menuRefresh;
  static boolean isPlayMode;
  private static long nowTime;
  static byte screenCode;
  static boolean backgroundReady;
  private boolean started = false;
  private static boolean paused;
  static int pendingState;
  private static boolean busy;
  private static boolean frameBusy;
  static Sprite[] sprites;
  private static boolean hudVisible;
  public static int lastActionId;
  private static int menuY;
  public static boolean actionLatched;
  private static byte animIndex;
  /**
   * Allocated with 15 entries in the constructor; entries 1 and 2 move a selection, and 13 and 14
   * confirm it.
   */
  private static byte[] keyStates;
  static boolean menuDirty;
  static int queuedStep = 0;
  static Actor[] menuLayers;
  static Actor font;
  private static int dialogResult;
  private static int[] recentTiles;
  static boolean reloadPending;
  /**
   * minValues, maxValues and rangeStep each hold one entry for each of the six stats written by
   * randomizeStats.
   */
  private static int[] minValues;
  private static boolean dirtyFlag;
  static String musicKey;
  private static int[] maxValues;
  static boolean actionHeld;
  private static int[] rangeStep;
  private long frameStart;
  static Actor[][] fontTable;
  private static long lastFrameTime = 0L;
  static GameData[] profiles;
  static Sprite[] spriteSlots;
  /**
   * Slot 0 holds a unit index, 1 a level row below kind 28, 2 any other level row, 3 and 4 the
   * anchor x and y, and 5 and 6 are zeroed; the save layout fits exactly 7 shorts at 2338..2351.
   */
  private static short[] pendingSkills;
  /**
   * Saves when write is set and reload is not, and otherwise loads the first record; returns false
   * on any exception, on a short record or when saveFlag is 0, and true after a full save.
   */
  static boolean saveGameRecord(boolean write, boolean reload, boolean onlyLoad) {
    RecordStore rms = null; RecordEnumeration re = null;
    try {
      // Allocated once and reused, so bytes not rewritten by a save keep earlier contents.
      if (saveBuffer == null) { saveBuffer = new byte[2384]; }
      // The true argument creates the store if it is missing.
      rms = RecordStore.openRecordStore(new StringBuffer().append("NYN2").append(0).toString(), true);
      re = rms.enumerateRecords(null, null, false);
      if (!reload && write) {
        if (saveFlag == 0) {
          saveBuffer[0] = saveFlag;
          // Overwrites the first record if one exists and adds one otherwise, so the store keeps
          // one save; only the flag byte is refreshed here.
          if (re.hasNextElement()) { rms.setRecord(re.nextRecordId(), saveBuffer, 0, saveBuffer.length); }
          else { rms.addRecord(saveBuffer, 0, saveBuffer.length); }
          return false;
        }
        // Full save
        saveBuffer[0] = saveFlag;
        GameData loginUnit = profiles[0];
        
        // One stat of every other unit
        for (int i = 1; i < profiles.length; i++) {
           try {
             // If the unit lookup or the array access throws, the catch skips this byte and it
             // keeps its previous value.
             saveBuffer[2356 + i] = (byte)profiles[Battle.indexOfUnit(i)].running[9];
           } catch(Exception e) {}
        }
        
        saveBuffer[2376] = (byte)(GameData.finished ? 1 : 0);
        saveBuffer[2377] = (byte)(GameData.reverse ? 1 : 0);
        saveBuffer[2378] = (byte)lastActionId;
        saveBuffer[2379] = (byte)(actionLatched ? 1 : 0);
        saveBuffer[2380] = (byte)(Battle.stageFlag ? 1 : 0);

        // First unit's stats
        for(int i=0; i<GameData.paused; i++) { saveBuffer[2 + i] = (byte)loginUnit.running[i]; }
        writeInt(loginUnit.bounds[0], saveBuffer, 27);
        writeInt(loginUnit.bounds[1], saveBuffer, 31);
        writeInt(loginUnit.running[24], saveBuffer, 35);
        saveBuffer[39] = (byte)modeIndex;
        writeLong(Battle.battleSeed, saveBuffer, 40);

        System.arraycopy(Battle.rowCodes, 0, saveBuffer, 48, 2);
        System.arraycopy(GameData.menuSlots, 0, saveBuffer, 50, 4);
        
        for(int i=0; i<4; i++) { saveBuffer[58+i] = GameData.menuItemIds[i] ? (byte)1 : (byte)0; }
        // 16 longs occupy 62..189; for example, i = 15 writes at 62 + 120 = 182.
        for(int i=0; i<16; i++) { writeLong(GameData.cursorImage[i], saveBuffer, 62 + (i << 3)); }
        // Shorts at 190..237 are the only bytes restored on every successful load, including
        // reloads.
        for(int i=0; i<24; i++) { writeShort((short)GameData.fontTable[i], saveBuffer, 190 + (i << 1)); }
        
        System.arraycopy(loginUnit.recentTiles, 0, saveBuffer, 238, loginUnit.recentTiles.length);
        // Up to 64 longs from 278; slots past the table length keep whatever the buffer held.
        for(int i=0; i<64; i++) {
           if (i < Battle.shortTable.length) {
              writeLong(Battle.shortTable[i], saveBuffer, 278 + (i << 3));
           }
        }
        for(int i=0; i<168; i++) { saveBuffer[815+i] = (byte)GameData.menuStates[i]; }
        writeInt(GameData.scrollMax, saveBuffer, 983);
        
        // The name is stored as UTF-8, truncated to 200 bytes at 987..1186 and zero-padded.
        byte[] nk = null;
        if (GameData.nameText != null) {
           nk = GameData.nameText.getBytes("UTF-8");
        }
        for (int i = 0; i < 200; i++) { 
            if (nk != null && i < nk.length) {
               saveBuffer[987 + i] = nk[i];
            } else {
               saveBuffer[987 + i] = 0; 
            }
        }
        
        // The music key takes 20 bytes at 1520, padded with 0x81; a null key throws and the outer
        // catch returns false before anything is written.
        byte[] musicBytes = musicKey.getBytes("UTF-8");
        for (int i = 0; i < 20; i++) {
            if (i < musicBytes.length) {
               saveBuffer[1520 + i] = musicBytes[i];
            } else {
               saveBuffer[1520 + i] = (byte)0x81;
            }
        }

        // Profiles that have a code are packed into consecutive 49-byte blocks from 1540: index
        // byte, 24 running bytes, 21 name bytes and 3 code bytes, so 16 blocks end at 2324.
        int targetIdx = 0;
        for(int i=1; i<profiles.length; i++) {
           GameData u = profiles[i];
           if (u == null) continue;
           int off = 1540 + (targetIdx * 49);
           if (u.code != null) {
              // More than 16 units: the record is not written
              if (targetIdx >= 16) return false;
              
              saveBuffer[off] = (byte)i;
              for(int j=0; j<24; j++) { 
                  saveBuffer[off+1+j] = (byte)u.running[j];
                  if (j == 1) {
                      // Byte arithmetic wraps, so the stored value is running[1] minus 0xdf,
                      // modulo 256.
                      saveBuffer[off+1+j] -= 0xdf;
                  }
              }
              System.arraycopy(u.nameBytes, 0, saveBuffer, off+25, 21);
              for(int j=0; j<3; j++) { saveBuffer[off+46+j] = u.code[j]; }
              targetIdx++;
           }
        }

        // The tail holds queuedStep at 2334, pendingSkills from 2338 and loadStage at 2352.
        writeInt(queuedStep, saveBuffer, 2334);
        for (int i = 0; i < pendingSkills.length; i++) writeShort(pendingSkills[i], saveBuffer, 2338 + (i << 1));
        writeInt(GameData.loadStage, saveBuffer, 2352);
        
        if (re.hasNextElement()) { rms.setRecord(re.nextRecordId(), saveBuffer, 0, saveBuffer.length); }
        else { rms.addRecord(saveBuffer, 0, saveBuffer.length); }
      } else {
        try {
            // An empty store makes nextRecordId throw InvalidRecordIDException, which is handled
            // below.
            byte[] record = rms.getRecord(re.nextRecordId());
            
            // Load
            if (record.length < 2384) {
                // Record too short
                return false;
            }

            // A record longer than the buffer makes arraycopy throw, and the outer catch returns
            // false.
            System.arraycopy(record, 0, saveBuffer, 0, record.length);
            
            // Restored on every load
            int idx = 190;
            if (GameData.fontTable != null) {
               for(int i=0; i<24; i++) { GameData.fontTable[i] = readShort(saveBuffer, idx + (i << 1)); } 
            }

            // A reload only refreshes saveFlag and reports whether a full save exists.
            if (reload) {
                saveFlag = saveBuffer[0];
                if (saveFlag == 0) return false;
                return true;
            }

            // A full load restores only the mode, the queued step, pendingSkills and loadStage,
            // then marks Battle dirty; with onlyLoad set it returns true after restoring the font
            // table alone.
            if (!onlyLoad) {
               modeIndex = saveBuffer[39];
               queuedStep = readInt(saveBuffer, 2334);
               for (int i = 0; i < pendingSkills.length; i++) pendingSkills[i] = (short)readShort(saveBuffer, 2338 + (i << 1));
               GameData.loadStage = readInt(saveBuffer, 2352);
               
               Battle.dirtyFlag = true;
               return true;
            }
        } catch (InvalidRecordIDException e) {
            // Rewinds the enumeration before it is destroyed in the finally block.
            re.reset();
            return false;
        }
      }
    } catch (Exception e) {
      return false; 
    } finally {
      // The enumeration is destroyed before the store is closed, and both run on every return
      // path.
      if (re != null) { re.destroy(); }
      if (rms != null) { try { rms.closeRecordStore(); } catch (RecordStoreException e) {} }
    }
    return true;
  }

  static byte[] saveBuffer;
  static byte saveFlag;
  static Graphics backBuffer;
  /**
   * Draws a two-row confirm panel; lastDialogChoice of -1 forces the whole panel to be redrawn,
   * and the rows are repainted only when dialogResult changes.
   */
  private static void drawMenu(Graphics g, boolean isMenu) {
    hudVisible = false;
    if (menuDirty) { lastDialogChoice = -1; }
    // A reset selects row 1 by default, or row 0 on screen 35.
    if (menuReset || frameBusy) {
      menuReset = false;
      dialogResult = 1;
      if (screenCode == 35) { dialogResult = 0; }
    }
    if (lastDialogChoice == -1) {
      String text = "";
      int textHeight = 17;
      if (GameData.overlayText != null) {
        text = GameData.drawPanelText(GameData.overlayText, 105);
        textHeight += GameData.savedY;
      }
      // With no overlay text, textHeight 17 gives panelHeight 51, panelY = 10 + ((123 - 51) >> 1)
      // = 46, lineY = 56 and menuY = 60.
      int panelHeight = 4 + textHeight + 30;
      int panelY = 10 + (123 - panelHeight >> 1) + 0;
      int lineY = panelY + textHeight - 7;
      GameData.drawPanel(g, 4, panelY, 120, panelHeight, 0x408fcd, 0, 0);
      g.setColor(0x3069b9);
      g.drawLine(16, lineY, 112, lineY);
      font.draw(g, text, 64, panelY + 7, 17, 0);
      menuY = lineY + 4;
    }
    if (dialogResult != lastDialogChoice) {
      for (int row = 0; row < 2; ++row) {
        g.setColor(row == dialogResult ? 0x50b4e0 : 0x408fcd);
        g.fillRect(5, menuY + row * 15, 118, 15);
        // Rows are 15 px tall and show texts 142 and 143.
        font.draw(g, GloftNYN2.getText(142 + row), 64, menuY + row * 15 + 1 + 4 - 2, 17, 0);
      }
      lastDialogChoice = dialogResult;
    }
    if (keyStates[1] < 0 || keyStates[2] < 0) {
      dialogResult = 1 - dialogResult;
    } else if ((actionHeld || keyStates[14] < 0) && 6 != gameState || keyStates[13] < 0 && screenCode == 32) {
      GameData.overlayText = null;
      hudVisible = true;
      menuReset = true;
      lastDialogChoice = -1;
      focusIndex = -1;
      menuDirty = true;
    }
  }

  /**
   * Draws four slots at the x,y pairs in recentTiles (x at 2i, y at 2i+1), using frame 59 when
   * menuSlots is 1 and frame 60 otherwise.
   */
  private static void drawCharacterSelect(Graphics g, Sprite cursor) {
    setSelectedItem(-1, 0, 0, false);
    g.setClip(0, 0, 128, 149);
    g.setColor(0);
    g.fillRect(0, 0, 128, 149);
    g.drawImage(background, 0, 0, 20);

    for (int i = 0; i < 4; ++i) {
      if (GameData.menuSlots[i] == 1) {
        menuLayers[0].draw(g, 59, 0, recentTiles[i << 1], recentTiles[(i << 1) + 1], 0, 0, 0);
      } else {
        menuLayers[0].draw(g, 60, 0, recentTiles[i << 1], recentTiles[(i << 1) + 1], 0, 0, 0);
      }
    }

    // Keys 2 and 1 step cursorIndex down and up, wrapping within 0..3.
    if (keyStates[2] < 0) {
      if (cursorIndex > 0) {
        --cursorIndex;
      } else {
        cursorIndex = 3;
      }
    }

    if (keyStates[1] < 0) {
      if (cursorIndex < 3) {
        ++cursorIndex;
      } else {
        cursorIndex = 0;
      }
    }

    StringBuffer label = new StringBuffer(GloftNYN2.getText(105 + cursorIndex));
    if (GameData.menuSlots[cursorIndex] == 0) {
      // Text sits below the background, a quarter of the way into the remaining height; for
      // example, with a background 100 px tall, y = 100 + 49/4 = 112.
      font.draw(g, new StringBuffer().append("(").append(GloftNYN2.getText(410)).append(")").toString(), 64, background.getHeight() + (149 - background.getHeight()) / 4 + Actor.stepTarget + font.getLineHeight(), 17, 0);
    }

    font.draw(g, label.toString(), 64, background.getHeight() + (149 - background.getHeight()) / 4, 17, 0);
    if (GameData.menuSlots[cursorIndex] == 1) {
      font.draw(g, GloftNYN2.getText(413), 64, background.getHeight() + (149 - background.getHeight()) / 4 + Actor.stepTarget + font.getLineHeight(), 17, 0);
    }

    menuLayers[0].draw(g, 7, 0, recentTiles[cursorIndex << 1] + 8, recentTiles[(cursorIndex << 1) + 1] - 3, 0, 0, 0);
    cursor.x = Sprite.toFixed(recentTiles[cursorIndex << 1]);
    cursor.y = Sprite.toFixed(recentTiles[(cursorIndex << 1) + 1]);
    cursor.draw(g);
    cursor.update();

    int slot;
    // The marker is drawn only when loadStage is between 0 and 3.
    for (slot = 0; slot < 4; ++slot) {
      if (slot == GameData.loadStage) {
        spriteSlots[12].x = Sprite.toFixed(recentTiles[slot << 1] + 5);
        spriteSlots[12].y = Sprite.toFixed(recentTiles[(slot << 1) + 1] - 3);
        spriteSlots[12].draw(g);
        spriteSlots[12].update();
        break;
      }
    }

    // Key 13 alone enters state 8 and keeps modeIndex; confirming with key 14 or actionHeld
    // switches only on a slot whose value is 1, and that slot becomes modeIndex.
    if (!actionHeld && keyStates[14] >= 0) {
      if (keyStates[13] < 0) {
        gameState = 8;
        screenCode = 20;
        isPlayMode = true;
        animFrame = 0;
      }
    } else if (GameData.menuSlots[cursorIndex] == 1) {
      modeIndex = cursorIndex;
      gameState = 8;
      screenCode = 20;
      isPlayMode = true;
      animFrame = 0;
    }

    // The background image is released once the screen leaves state 9.
    if (gameState != 9) {
      background = null;
    }

    drawSoftKeyLabels();
  }

  /**
   * Frame 61 is drawn no higher than y = 37, and the clip is set to the full screen in state 9 or
   * to the 10..133 band otherwise, then restored.
   */
  private static void drawSprite(Graphics g, int x, int y, int frame) {
    dirtyFlag = true;
    if (shouldRender()) {
      if (frame == 61 && y < 37) {
         y = 37;
      }

      if (gameState == 9) {
         g.setClip(0, 0, 128, 149);
      } else {
         g.setClip(0, 10, 128, 123);
      }

      menuLayers[0].draw(g, frame, 0, x, y, 0, 0, 0);
      g.setClip(0, 0, 128, 149);
    }
  }

  /**
   * Returns false when screenCode is nonzero outside state 9, or when busy is unset and nowTime is
   * not negative.
   */
  private static boolean shouldRender() {
    boolean render = true;
    if (screenCode != 0 && gameState != 9) {
      render = false;
    }

    if (!busy && 0L <= nowTime) {
      render = false;
    }

    return render;
  }

  /**
   * An id of -1 only clears the targets; id 9 is latched only when modeIndex equals loadStage.
   */
  static void setSelectedItem(int id, int offsetX, int offsetY, boolean isUnit) {
    if (id != -1 && (id != 9 || modeIndex == GameData.loadStage)) {
      lastActionId = id;
      actionLatched = isUnit;
    }

    GameData.pointerShown = false;
    pendingSkills[0] = -1;
    pendingSkills[1] = -1;
    pendingSkills[2] = -1;
    if (id >= 0) {
      int[] bounds;
      short[] levelRow;
      if (!isUnit) {
        // Row of the level table whose first entry is the id, or -1
        int found = -1;
        // Finds the first level row whose first entry equals id.
        for (int row = 0; row <= (Battle.levelCount - 1); ++row) {
          if (Battle.levelRows[row][0] == id) {
            found = row;
            break;
          }
        }

        int index = found;
        if (((levelRow = Battle.levelRows[index])[0] < 28)) {
          pendingSkills[1] = (short)index;
          Sprite sprite;
          sprite = Battle.levelSprites[index];
          sprite.x = levelRow[1] << 8;
          sprite.y = levelRow[2] << 8;
          bounds = sprite.computeBounds();
          // Takes the midpoint of the fixed-point bounds in pixels: bounds 0x1000 and 0x3000 give
          // 0x4000 >> 9 = 32; y is the top bound >> 8.
          pendingSkills[3] = (short)(bounds[2] + bounds[0] >> 9);
          pendingSkills[4] = (short)(bounds[1] >> 8);
        } else {
          pendingSkills[2] = (short)index;
          pendingSkills[3] = (short)(levelRow[1] + 14);
          pendingSkills[4] = (short)(levelRow[2] - 7 - 12);
        }
      } else {
        pendingSkills[0] = (short)Battle.indexOfUnit(id);
        if (pendingSkills[0] == -1) {
          return;
        }

        GameData unit;
        unit = profiles[pendingSkills[0]];
        bounds = new int[]{0, 0};
        // The anchor for a unit is 49 px above its screen position.
        Battle.toScreen(unit.bounds[0], unit.bounds[1], bounds);
        pendingSkills[3] = (short)bounds[0];
        pendingSkills[4] = (short)(bounds[1] - 49);
      }

      pendingSkills[5] = 0;
      pendingSkills[6] = 0;
      dirtyFlag = true;
    }
  }

  /**
   * Detaches every fontTable entry in the unit's row, then clears slot 7 + 2 × running[0]; for
   * example, running[0] = 2 clears slot 11.
   */
  public static void clearItemSlots(GameData unit, int mode) {
    int id = 7 + (unit.running[0] << 1);
    int row = unit.running[0];
    int[] frameOrder = new int[]{0, 2, 3, 1};
    int[] pairOrder = new int[]{0, 2};

    for (int i = 0; i < fontTable[row].length; ++i) {
      if (fontTable[row][i] != null) {
        fontTable[row][i].owner = null;
      }
    }

    unit.clearSlot(id, true);
  }

  /**
   * The condition holds unless keepFirstTwo is set and i is 0 or 1, so keepFirstTwo preserves
   * running[2] and running[3].
   */
  private static void randomizeStats(GameData unit, boolean keepFirstTwo) {
    long seed = System.currentTimeMillis();

    int pick;
    for (int i = 0; i < 6; ++i) {
      if ((i == 0 || i == 1) && !keepFirstTwo || i != 0 && i != 1 || !keepFirstTwo) {
        Random random;
        // With maxValues 10, minValues 20 and rangeStep 5, steps is 3 and the result is 10, 15 or
        // 20; each pass reseeds a new Random with the value the previous pass produced.
        int steps = (minValues[i] - maxValues[i]) / rangeStep[i] + 1;
        (random = new Random()).setSeed(seed);
        pick = Math.abs(random.nextInt() % steps);
        seed = random.nextInt();
        unit.running[i + 2] = maxValues[i] + rangeStep[i] * pick;
      }
    }
  }

  /**
   * Fills the whole 128×149 area of the back buffer.
   */
  static void clearScreen(int color) {
    backBuffer.setClip(0, 0, 128, 149);
    backBuffer.setColor(color);
    backBuffer.fillRect(0, 0, 128, 149);
  }

  GameCanvas() {
    ((Canvas)this).setFullScreenMode(true);
    keyStates = new byte[15];
    isPlayMode = true;
    gameState = 0;
    // Only the constructor sets pendingState to -1.
    pendingState = -1;
  }

  public final void hideNotify() {
    // While paused, the run loop skips repainting.
    paused = true;
    clearKeys();
    GloftNYN2.onHide();
  }

  /**
   * Forces a full redraw of the menus and resets the frame clock; in state 8 on screen 0 the
   * background is redrawn straight into the back buffer.
   */
  public final void showNotify() {
    clearKeys();
    menuRefresh = true;
    menuDirty = true;
    paused = false;
    frameBusy = true;
    lastFrameTime = System.currentTimeMillis();
    needsRepaint = true;
    reloadPending = true;
    if (gameState == 8 && screenCode == 0) {
      backgroundReady = true;
      Battle.drawBackground(backBuffer);
    }
  }

  /**
   * The first call starts the game; each frame then waits until 100 ms have passed since it began,
   * with no wait if the frame took 1000 ms or more or the clock went backwards; a negative
   * gameState ends the loop and destroys the app.
   */
  public final void run() {
    if (!started) { AppStarter.startGame(GloftNYN2.instance); }
    ((Displayable)this).setCommandListener(null);
    started = true;

    while (gameState >= 0) {
      this.frameStart = System.currentTimeMillis();
      if (!paused) { ((Canvas)this).repaint(); ((Canvas)this).serviceRepaints(); }
      long elapsed;
      if ((elapsed = System.currentTimeMillis() - this.frameStart) < 1000L && elapsed >= 0L) {
        while (System.currentTimeMillis() - this.frameStart < 100L) {
           Thread.yield();
        }
      }
    }
    GloftNYN2.instance.destroyApp(true);
  }
}
