/*
 * A game canvas whose shared static state drives resource loading, screen fades, a centred pop-up
 * menu and persistence of settings. setMenuItems resets the menu count and cursor and sets
 * lastCursor to -1, so the next drawMenuList call lays out the whole menu. Later calls repaint
 * only the rows the cursor left and entered. handleMenuInput reads keyStates and selectPressed,
 * moves menuState[0] and either changes gameState through nextState or hands the choice to Battle.
 * The big-endian byte helpers and the record store code turn options and save data into byte
 * arrays kept on the device.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field is static, so the menu, loading and save helpers share one set of values no matter
 * which instance is running. The drawing helpers clip to a 128 by 149 pixel area.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static boolean active = true;
    static int screenId;
    static int screenParam;
    static int returnState;
    static int stateTimer;
    static int stateStep;
    static boolean paused;
    static boolean exitRequested;
    private static boolean initialized;
    private static boolean loading = false;
    static Sprite[] sprites;
    static Actor[] fontSet;
    static Actor[][] actorGroups;
    static byte[][] frameData;
    static byte[][] levelData;
    static GameData[] profiles;
    static Sprite[] secondaryActors;
    static Actor[] menuLayers;
    static Sprite[] spriteSlots;
    private static byte previousState;
    static byte gameState;
    static byte nextState;
    private static byte lastState = -1;
    static byte selectedIndex;
    static int menuId;
    static int menuLevel;
    /**
     * One entry per menu level, indexed by menuLevel, with -1 meaning nothing chosen yet.
     * handleMenuInput fills the entries, and drawMenuItem combines entry 0 with a row index to
     * decide whether to draw the submenu arrow.
     */
    static byte[] menuSelections = {-1, -1, -1};
    private static int pressedKey = -1;
    private static int releasedKey = -1;
    static int scrollX = 0;
    static int scrollY = 0;
    private static long startTime;
    static int cameraX;
    static int cameraY;
    static Actor font;
    private static Image splashImage;
    private static Image iconImage;
    private static Image itemImage;
    static int[] menuItems = new int[16];
    private static int[] menuItemValues = new int[16];
    private static String[] menuItemTexts = new String[16];
    static String messageText;
    private static String titleText;
    // [0] cursor, [1] item count, [2] title text id
    private static int[] menuState = new int[6];
    static int[] tempValues = null;
    static int loadStep;
    static boolean loadDone;
    static int[] softKeys;
    static String statusText;
    private static byte savedOption;
    static byte optionValue;
    private static boolean keyLocked;
    static int tick;
    static int[] dataValues;
    private static boolean repaintPending;
    private static boolean redrawAll;
    private static int fadeTimer;
    static byte[] startStates;
    private static Image backgroundImage;
    private static int iconX;
    private static int iconY;
    private static boolean showIcon;
    private static boolean iconOnItem;
    /**
     * A value of -1 makes the next drawMenuList call do a full layout. Any other value is the row
     * highlighted on the last frame, which is the only row that gets repainted with the normal
     * background.
     */
    private static int lastCursor;
    /**
     * The geometry in these fields is computed once during the full layout and then reused by
     * every partial redraw and by drawMenuItem. menuWidth holds the inner width, which is the
     * frame width minus 2.
     */
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int titleHeight;
    private static int itemsHeight;
    private static int firstLevelCursor;
    private static int secondLevelCursor;
    private static boolean lockedItem;
    private static boolean inputEnabled;
    static byte saveMode;
    private static byte[] optionRecord;
    static byte[] saveData;
    private static int saveIndex;
    private static int loadedSlot;
    private static boolean dirty;
    private static boolean firstLoad;
    private static int fadeStep;
    static boolean effectsEnabled;
    private static int[] itemTable;
    static boolean menuClosed;
    static int speed;
    private static int counter;
    private static long lastTick;
    private static boolean firstUpdate;
    private static short[] slotValues;
    private static boolean busy;
    public static int selectedSlot;
    public static boolean interrupted;
    private static int[] columnWidths;
    private static int[] columnOffsets;
    private static int[] columnSteps;
    static byte[] soundIds;
    private static byte[] moveModifiers;
    private static int[] textIds;
    static Graphics screenGraphics;
    private long lastFrameTime;
    // negative entry = key pressed: [1] up, [2] down, [13] back, [14] select
    private static byte[] keyStates;
    private static boolean keyPressed;
    private static long keyTime;
    private boolean started = false;
    private static long frameCount;
    static long elapsedTime;
    private static long lastUpdateTime;
    private static boolean hintShown;
    private static boolean helpShown;
    static boolean selectPressed;
    static int[] counters;

    static {
        int[] colors = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
        softKeys = new int[2];
        keyLocked = false;
        fadeTimer = 0;
        startStates = new byte[]{3, 11, 1};
        firstLevelCursor = -1;
        secondLevelCursor = -1;
        lockedItem = false;
        inputEnabled = true;
        saveMode = 1;
        optionRecord = new byte[1];
        saveData = null;
        loadedSlot = -1;
        dirty = false;
        firstLoad = true;
        effectsEnabled = true;
        itemTable = new int[]{59, 24, 50, 100, 63, 62, 48, 54};
        speed = 1;
        counter = 0;
        lastTick = 0L;
        firstUpdate = true;
        slotValues = new short[]{-1, -1, -1, -1, -1, 0, 0};
        busy = false;
        selectedSlot = -2;
        interrupted = false;
        columnWidths = new int[]{2, 15, 2, 15, 2, 15};
        columnOffsets = new int[]{0, 0, 0, 1, 0, 1};
        columnSteps = new int[]{1, 1, 1, 1, 1, 1};
        soundIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 21, 22, 23, 24, 25, 30, 31, 32, 33, 34, 35, 36, 37};
        moveModifiers = new byte[]{3, -1, -1, 3, -1, -1, 3, -1, 0, 3, -1, -1, 3, 3, -3, -1, -1, 3, 3, -3, -1, 3, -1, 0, 3, 3, -1,
                -1, -2, 3, -1, 3, -1, 0, 3, 3, -1, -1, -1, 2, -1, -1, 3, 1, 0, -1, -1, 3, -1, 3, 3, -1, -1, -1, -3, -1,
                3, 0, 0, -1};
        textIds = new int[]{486, 488, 490, 492};
        screenGraphics = null;
        keyPressed = false;
        frameCount = 0L;
        elapsedTime = 0L;
        lastUpdateTime = 0L;
        hintShown = false;
        helpShown = false;
        counters = new int[21];
    }

    /**
     * Loads the resource into a new Actor stored at image[tileW], so tileW is the array slot, not
     * a width. Images are cached only when trans is set. The raw data is released only after that
     * caching, and only when both trans and loaded are true. tileMaps is overwritten only when
     * sizeT is positive.
     */
    static void loadActor(int filename, Actor[] image, int tileW, boolean trans, boolean loaded, int sizeT, boolean hasImage) {
        byte[] tempData = GloftNYN2.loadResource(filename);
        image[tileW] = new Actor();
        image[tileW].load(tempData, 0, sizeT, hasImage);
        if (trans) {
            image[tileW].cacheImages(0, 0, -1, -1, 0, 1);
        }
        if (trans && loaded) {
            image[tileW].releaseData();
        }
        if (sizeT > 0) {
            image[tileW].tileMaps = sizeT;
        }
    }

    /**
     * Clamps progress to 500 and scales it to a width out of 128 pixels. The return value becomes
     * true once progress reaches 500, which lets callers stop stepping the transition.
     */
    private static boolean drawProgressBar(int progress, int direction) {
        screenGraphics.setClip(0, 0, 128, 149);
        screenGraphics.setColor(0);
        if (progress > 500) {
            progress = 500;
        }
        // Example: progress 250 gives scaled = (250 << 8) / 500 = 128, and then 128 << 7 >> 8 = 64
        // pixels, which is half of the 128-pixel width.
        int scaled = (progress << 8) / 500;
        screenGraphics.fillRect(0, 0, scaled << 7 >> 8, 149);
        if (direction == 0) {
            screenGraphics.fillRect(0, 0, scaled << 7 >> 8, 149);
        } else if (direction == 1) {
            // With direction 1 the rectangle starts where the left bar ends. At progress 250 that
            // is x = 64 with a width of 64.
            int width = 128 - (scaled << 7 >> 8);
            screenGraphics.fillRect(128 - width, 0, width, 149);
        }
        if (progress >= 500) {
            return true;
        }
        return false;
    }

    /**
     * The whole area is black while progress is below 1000. Nothing is drawn at exactly 1000.
     * Above 1000 the black band shrinks from the right as progress heads toward 2000.
     */
    private static boolean drawLoadingBar(int progress) {
        screenGraphics.setClip(0, 0, 128, 149);
        screenGraphics.setColor(0);
        if (progress < 1000) {
            screenGraphics.fillRect(0, 0, 128, 149);
        } else if (progress > 1000) {
            // Subtraction binds tighter than the shift, so the expression is (progress - 1000) <<
            // 8. Example: progress 1500 gives 128000 / 1000 = 128, which becomes 64 pixels,
            // leaving a band 128 - 64 = 64 wide. At 2000 the width reaches 0.
            int width = 128 - ((progress - 1000 << 8) / 1000 << 7 >> 8);
            screenGraphics.fillRect(0, 0, width, 149);
        }
        if (progress >= 2000) {
            return true;
        }
        return false;
    }

    /**
     * Every row is set to text id 136 with no value and no text. With battle set, one extra last
     * row is added and shows text id 380. The menu arrays hold 16 entries, so Nmenu plus the
     * battle row must stay at or below 16.
     */
    static void setMenuItems(int Nmenu, int id, boolean battle) {
        if (battle) {
            Nmenu++;
        }
        menuState[1] = Nmenu;
        menuState[0] = 0;
        for (int i = 0; i < Nmenu; i++) {
            menuItems[i] = 136;
            menuItemValues[i] = -1;
            menuItemTexts[i] = null;
        }
        if (battle) {
            menuItems[Nmenu - 1] = 380;
        }
        menuState[4] = -1;
        menuState[5] = -1;
        // Setting lastCursor to -1 forces the next drawMenuList call to redraw the whole frame
        // rather than only the changed rows.
        lastCursor = -1;
    }

    /**
     * Works in one of three modes. If the cursor has not moved, the only possible drawing is a
     * blinking hint row on screen 8. If lastCursor is -1, it measures, centres and draws the whole
     * menu. Otherwise it restores the old highlighted row and highlights the new one. Rows are 11
     * pixels high on a 12-pixel pitch below the title band.
     */
    static void drawMenuList(Graphics g, boolean dir, boolean skip_submenu) {
        if (menuLevel == 0) {
            firstLevelCursor = menuState[0];
        }
        if (menuLevel == 1) {
            secondLevelCursor = menuState[0];
        }
        if (lastCursor == menuState[0]) {
            // cursor unchanged: only blink the highlighted item
            if (Battle.currentProfile != -1 && screenId == 8) {
                // Picks which row should blink from the current battle event code and the profile
                // attribute at index 13. Each later matching rule overrides the choice made by an
                // earlier one.
                int bonus_sel = -1;
                if (Battle.currentEvent != null && Battle.currentEvent[0] == 0) {
                    bonus_sel = menuItems[1] == 24 ? 1 : -1;
                }
                if (Battle.currentEvent != null && Battle.currentEvent[0] == 26
                        && profiles[Battle.currentProfile].attributes[13] == 11 && menuLevel == 0) {
                    bonus_sel = menuItems[3] == 25 ? 3 : bonus_sel;
                }
                if (Battle.currentEvent != null && Battle.currentEvent[0] == 28
                        && profiles[Battle.currentProfile].attributes[13] == GameData.BONUS_RETURN) {
                    int sel = menuItems[2] == 26 ? 2 : bonus_sel;
                    bonus_sel = menuItems[3] == 43 ? 3 : sel;
                }
                if (Battle.currentEvent != null && Battle.currentEvent[0] == 36
                        && profiles[Battle.currentProfile].attributes[13] == GameData.BONUS_DIE
                        && profiles[Battle.findProfileIndex(GameData.BONUS_DIE)].stats[9] >= 35) {
                    int sel = menuItems[2] == 26 ? 2 : bonus_sel;
                    bonus_sel = menuItems[1] == 41 ? 1 : sel;
                }
                // The blink runs on a 10-frame cycle. For frames 0 to 4 of each cycle the row text
                // is drawn, and for frames 5 to 9 its background is painted over it. The blink is
                // skipped while the cursor sits on that row.
                if (bonus_sel != -1 && menuState[0] != bonus_sel) {
                    if (frameCount % 10L < 5L) {
                        drawMenuItem(bonus_sel, dir);
                        return;
                    }
                    g.setColor(4231117);
                    g.fillRect(menuX + 1, menuY + titleHeight + bonus_sel * 12 + 1, menuWidth, 11);
                }
            }
            return;
        }
        g.setClip(0, 10, 128, 149);
        int yGap = 0;
        // Screen 8 uses -26 to cancel the +26 added later, which leaves the menu exactly centred.
        // Other screens, apart from 13, shift up 7 pixels per row beyond four. For example, 6 rows
        // gives yGap -14.
        if (screenId == 8) {
            yGap = -26;
        } else if (screenId != 13 && screenId != 8) {
            yGap = (menuState[1] - 4) * -7;
        }
        int i;
        if (lastCursor == -1) {
            menuWidth = 0;
            if (screenId == 6 || screenId == 16 || gameState == 32 || gameState == 74 || gameState == 35
                    || gameState == 91) {
                // These screens and states force a minimum content width of 64 before the text is
                // measured.
                menuWidth = 64;
            }
            showIcon = savedOption != 1;
            for (i = 0; i < menuState[1]; i++) {
                if (menuItems[i] >= 0) {
                    font.measureString(GloftNYN2.getText(menuItems[i]));
                    if (Actor.size > menuWidth) {
                        // On screens 6 and 16, when the icon is shown, 12 extra pixels are
                        // reserved beside the widest text for the icon.
                        if (screenId != 6 && screenId != 16 || !showIcon) {
                            menuWidth = Actor.size;
                        } else {
                            menuWidth = Actor.size + 12;
                        }
                    }
                }
            }
            titleHeight = 0;
            if (skip_submenu) {
                font.measureString(GloftNYN2.getText(menuState[2]));
                if (Actor.size > menuWidth) {
                    menuWidth = Actor.size;
                }
                titleHeight = 12;
                // Screen 13 reserves 20 more pixels under the title row.
                if (screenId == 13) {
                    titleHeight += 20;
                }
            }
            itemsHeight = menuState[1] * 12;
            menuHeight = titleHeight + itemsHeight + 1;
            // Adds 28 pixels of padding, then caps the total at 126. After the 2-pixel border is
            // removed, a capped menu has an inner width of 124, which drawMenuItem detects.
            menuWidth += 28;
            if (menuWidth > 126) {
                menuWidth = 126;
            }
            menuX = (128 - menuWidth) / 2;
            // Example: 4 rows with a title, not on screen 13, gives a height of 12 + 48 + 1 = 61
            // and menuY = (149 - 61) / 2 = 44. With yGap 0 plus 26, menuY ends at 70.
            menuY = (149 - menuHeight) / 2;
            menuY += yGap + 26;
            GameData.drawFrame(g, menuX, menuY, menuWidth, menuHeight, 4231117, 16777215, 0);
            // All later fills start at menuX + 1, so shrinking the width by 2 keeps them inside
            // the one-pixel frame border.
            menuWidth -= 2;
            if (skip_submenu) {
                g.setColor(1585787);
                g.fillRect(menuX + 1, menuY + 1, menuWidth, titleHeight);
                font.drawString(g, GloftNYN2.getText(menuState[2]), menuX + menuWidth / 2, menuY + 1 + 3, 17, 0);
            }
            for (i = 0; i < menuState[1]; i++) {
                // The selected row is skipped here because it is drawn after its highlight is
                // filled, so the highlight does not cover its text.
                if (i != menuState[0]) {
                    drawMenuItem(i, dir);
                }
            }
        } else {
            // Partial redraw: repaints the previously highlighted row with the normal background,
            // then redraws its text.
            g.setColor(4231117);
            g.fillRect(menuX + 1, menuY + titleHeight + (lastCursor * 12) + 1, menuWidth, 11);
            drawMenuItem(lastCursor, dir);
        }
        g.setColor(5289184);
        g.fillRect(menuX + 1, menuY + titleHeight + (menuState[0] * 12) + 1, menuWidth, 11);
        if (screenId == 13 && menuLayers[3] != null) {
            menuLayers[3].paintFrame(g, 30, 0, menuX + 3, (menuY + titleHeight) + (menuState[0] * 12) + 4, 0, 0, 0);
        }
        drawMenuItem(menuState[0], dir);
        lastCursor = menuState[0];
    }

    /**
     * Draws a single row at y = menuY + titleHeight + i * 12 + 1. Item id 416 shows itemImage
     * instead of text and records where the icon goes. All other items draw their text indented 11
     * pixels on screen 13 and 14 pixels elsewhere.
     */
    private static void drawMenuItem(int i, boolean isVersus) {
        int x = menuX;
        int y = menuY + titleHeight + (i * 12) + 1;
        // Only a width-capped menu has an inner width of 124. In that case rows start 11 pixels
        // further left to make room.
        if (menuWidth == 124 && screenId != 13) {
            x -= 11;
        }
        if (menuItems[i] == 416) {
            screenGraphics.drawImage(itemImage, (x + 1) + 13, y + 2 - 1, 0);
            if (iconImage != null && savedOption != 1) {
                iconX = (128 + menuWidth - 1) / 2 - 1 - 17;
                iconY = y + 2;
                showIcon = true;
                iconOnItem = true;
            }
        } else {
            iconOnItem = false;
            if (screenId == 13) {
                x += 11;
            } else {
                x += 14;
            }
            font.drawString(screenGraphics, GloftNYN2.getText(menuItems[i]), x, y + 1, 20, 0);
        }
        // At menu level 1, under first-level entry 1, rows 0, 1 and 2 are marked locked while
        // profiles[0].stats[24] is below 20, 100 and 50 respectively.
        if (firstLevelCursor == 1 && menuLevel == 1 && (i == 0 && profiles[0].stats[24] < 20
                || i == 1 && profiles[0].stats[24] < 100 || i == 2 && profiles[0].stats[24] < 50)) {
            lockedItem = true;
        } else {
            lockedItem = false;
        }
        if (isVersus && i < menuState[1]) {
            boolean draw = true;
            if (menuLevel == 1) {
                // entries without a further submenu
                int[] leafItems = {32, 48, 1, 17, 33, 2, 18, 34, 50, 3, 19, 35, 51};
                // Packs the first-level choice into the low 4 bits and the row index above them.
                // For example, choice 1 on row 2 gives 1 + 32 = 33, which is in the table, so no
                // ">" is drawn.
                int code = menuSelections[0] + (i << 4);
                for (int k = 0; k < leafItems.length; k++) {
                    if (leafItems[k] == code) {
                        draw = false;
                        break;
                    }
                }
            }
            if (draw) {
                font.drawString(screenGraphics, ">", menuX + 1 + menuWidth - 8, y + 1, 20, 0);
            }
        }
        if (savedOption == 1) {
            showIcon = false;
        }
    }

    /**
     * Adding the count before the modulo wraps -1 around to the last row. For example, with 5 rows
     * and a cursor of -1, (-1 + 5) % 5 = 4. The count in menuState[1] must be non-zero or the
     * modulo throws.
     */
    private static void moveMenuCursor(boolean moveCursor) {
        if (keyStates[1] < 0) {
            menuState[0]--;
        }
        if (keyStates[2] < 0) {
            menuState[0]++;
        }
        menuState[0] = (menuState[0] + menuState[1]) % menuState[1];
    }

    /**
     * When p2 is set, a select moves to state 34, remembering the current state in returnState.
     * The exception is gameState 3 with the cursor on the last row, where the menu closes to state
     * 0. When p2 is not set, the choice is stored for the current level and passed to
     * Battle.commitSelection. In that case the last row in state 3 does nothing.
     */
    private static void handleMenuInput(boolean p2) {
        if (selectPressed || keyStates[14] < 0) {
            boolean p2ed = p2;
            if (menuState[0] == menuState[1] - 1 && gameState == 3) {
                if (p2ed) {
                    nextState = 0;
                    menuClosed = true;
                }
            } else if (p2ed) {
                returnState = gameState;
                nextState = 34;
            } else {
                // At level 2, when the first two choices are both 0, the stored value is the
                // Battle.moveTable entry for the row rather than the row index.
                if (menuLevel == 2 && menuSelections[0] == 0 && menuSelections[1] == 0) {
                    menuSelections[menuLevel] = (byte) Battle.moveTable[selectedIndex];
                } else {
                    menuSelections[menuLevel] = selectedIndex;
                }
                Battle.commitSelection(screenGraphics, false);
            }
        }
        // Back steps up one menu level and reshows the menu. With p2 set, it instead closes the
        // menu in state 3, or moves to state 15 when already at the top level.
        if (keyStates[13] < 0) {
            if (p2) {
                if (gameState == 3) {
                    nextState = 0;
                    menuClosed = true;
                } else if (menuLevel <= 0) {
                    nextState = 15;
                } else {
                    menuLevel--;
                    Battle.showMenu(screenGraphics, 4);
                }
            } else {
                menuLevel--;
                Battle.showMenu(screenGraphics, 4);
            }
        }
        // Up and down wrap around the ends of the list and keep selectedIndex equal to the new
        // cursor.
        if (keyStates[1] < 0) {
            if (menuState[0] > 0) {
                menuState[0]--;
            } else {
                menuState[0] = menuState[1] - 1;
            }
            selectedIndex = (byte) (menuState[0] >= 0 ? menuState[0] : 0);
        }
        if (keyStates[2] < 0) {
            if (menuState[0] < menuState[1] - 1) {
                menuState[0]++;
            } else {
                menuState[0] = 0;
            }
            selectedIndex = (byte) (menuState[0] < menuState[1] - 1 ? menuState[0] : menuState[1] - 1);
        }
    }

    /**
     * Writes the high byte first, which is big-endian order, to match readUnsignedShort.
     */
    private static void writeShort(short s, byte[] b, int offset) {
        b[offset] = (byte) (s >>> 8);
        b[offset + 1] = (byte) s;
    }

    /**
     * Masking each byte stops sign extension, so the result stays in the range 0 to 65535. For
     * example, bytes 0x01 and 0x02 give 258.
     */
    private static int readUnsignedShort(byte[] b, int offset) {
        return ((b[offset] & 255) << 8) | (b[offset + 1] & 255);
    }

    /**
     * The top byte uses an arithmetic shift, but the cast keeps only the low 8 bits, so the stored
     * bytes match an unsigned shift.
     */
    private static void writeInt(int i, byte[] b, int offset) {
        b[offset] = (byte) (i >> 24);
        b[offset + 1] = (byte) (i >>> 16);
        b[offset + 2] = (byte) (i >>> 8);
        b[offset + 3] = (byte) i;
    }

    static int readInt(byte[] buf, int offset) {
        // Each byte is masked with 0xFF before shifting. Without the mask, a byte such as 0xFF
        // would widen to -1 and set every higher bit of the result.
        return (((((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16)) | ((buf[offset + 2] & 0xFF) << 8)) | ((buf[offset + 3] & 0xFF) << 0));
    }

    private static void writeLong(long l, byte[] buf, int offset) {
        for (int i = 0; i < 8; i++) {
            // For i = 0 the shift is 56, which stores the most significant byte first. Each later
            // step shifts 8 bits less, mirroring readLong.
            buf[offset + i] = (byte) (((int) (l >>> (56 - (i << 3)))) & 255);
        }
    }

    static long readLong(byte[] buf, int offset) {
        return ((((long) (buf[offset] & 255) << 56 | (long) (buf[offset + 1] & 255) << 48) | (long) (buf[offset + 2] & 255) << 40) | (long) (buf[offset + 3] & 255) << 32) | (long) (buf[offset + 4] & 255) << 24 | (long) (buf[offset + 5] & 255) << 16 | (long) (buf[offset + 6] & 255) << 8 | (long) (buf[offset + 7] & 255) << 0;
    }

    // Writes the option byte when write && !save, otherwise reads it back.
    private static boolean syncSaveRecord(boolean write, boolean save) {
        // The record store is opened with creation enabled, so a first run finds an empty store
        // rather than an exception.
        RecordStore rms = null;
        RecordEnumeration re = null;
        try {
            rms = RecordStore.openRecordStore(new StringBuffer().append("NYN2").append(1).toString(), true);
            re = rms.enumerateRecords(null, null, false);
            // The write path stores the single option byte in the first enumerated record, or adds
            // a record if the store is empty.
            if (!save && write) {
                optionRecord[0] = savedOption;
                if (re.hasNextElement()) {
                    rms.setRecord(re.nextRecordId(), optionRecord, 0, optionRecord.length);
                } else {
                    rms.addRecord(optionRecord, 0, optionRecord.length);
                }
                return true;
            }
            try {
                // The read path takes the first enumerated record. On an empty store nextRecordId
                // throws InvalidRecordIDException, which makes the method return false. An empty
                // record also returns false and leaves savedOption unchanged.
                byte[] data = rms.getRecord(re.nextRecordId());
                if (data.length < 1) {
                    return false;
                }
                System.arraycopy(data, 0, optionRecord, 0, data.length);
                savedOption = optionRecord[0];
                return true;
            } catch (InvalidRecordIDException e3) {
                re.reset();
                return false;
            }
        } catch (Exception e6) {
            // Any other record store or runtime failure is reported only as false.
            return false;
        } finally {
            // This cleanup runs on every return path. It destroys the enumeration and closes the
            // store, and ignores any error from closing.
            if (re != null) {
                re.destroy();
            }
            if (rms != null) {
                try {
                    rms.closeRecordStore();
                } catch (RecordStoreException e7) {
                }
            }
        }
    }

    /**
     * Allocates a fresh 2384-byte save buffer, sets one marker byte at offset 2378 and switches
     * saveMode to 0 before writing through saveGameRecord. Exceptions are swallowed, so if the
     * write fails, saveData stays allocated and saveMode stays 0.
     */
    private static void initSaveData() {
        try {
            saveData = new byte[2384];
            saveData[2378] = -2;
            saveMode = 0;
            saveGameRecord(true, false, false);
        } catch (Exception e) {
        }
    }

}
