/*
 * A game canvas whose shared static state drives resource loading, screen fades, a centred pop-up
 * menu and persistence of settings. openMenu resets the menu count and cursor and sets
 * focusIndex to -1, so the next drawMenuList call lays out the whole menu. Later calls repaint
 * only the rows the cursor left and entered. advance reads keyStates and actionHeld,
 * moves menuSlots[0] and either changes screenCode through nextState or hands the choice to Battle.
 * The big-endian byte helpers and the record store code turn options and save data into byte
 * arrays kept on the device.
 *
 * Runs a full-screen canvas whose thread repaints about every 100 ms until gameState goes
 * negative, sharing static state with Battle, GameData and the screen helpers. saveGameRecord
 * packs progress into a fixed 2384-byte buffer and stores it as the single record of a record
 * store, or reads that record back. The write and read paths must agree on every byte offset. The
 * drawing helpers read keyStates, where a negative entry means pressed, and change gameState,
 * screenCode and cursor fields, which the next frame then acts on. setTarget puts a pointer
 * target and its screen anchor into targetInfo.
 *
 * Runs the whole game one frame per Canvas.paint call. Each frame measures the time since the
 * previous one, runs one step of the screen chosen by gameState, then refreshes keys and turns a
 * pending reload into dirtyFlag for the next frame. stageIndex counts steps inside a screen. In
 * play (state 8), screenCode picks a sub-screen that normally changes only through nextState at
 * frame end, which also zeroes subTimer. Every field is static and shared with GloftNYN2,
 * GameData, Battle and AppStarter, which load packs, hold story progress and draw the world.
 *
 * Turns device key events into per-slot press counters that a per-frame update ages and clears,
 * and draws the soft-key labels and the splash screen for the current game state. keyPressed and
 * keyReleased write into the shared keyStates array, and updateKeys advances those counters each
 * time it runs and derives actionHeld from slot 5. drawSoftKeyLabels reads gameState, pendingState,
 * screenCode and originZone to pick the label strings shown in the bottom corners. The splash
 * image is decoded from a resource pack on first use and kept afterwards.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Main game canvas: frame timing and the per-state screen logic.
/**
 * Every field is static, so the menu, loading and save helpers share one set of values no matter
 * which instance is running. The drawing helpers clip to a 128 by 149 pixel area.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Cleared at the last story steps (48 and 49) so walking, actions and the in-game menu key are
     * ignored. Sub-screens 86 and 87 set it again once their fade has finished.
     */
    static boolean inputEnabled = true;

    /**
     * Top-level screen number switched on in paint. 0 only hands over to 4 and 21 only to 6. A
     * change usually comes with a stageIndex marker and reloadPending, so the new screen does its
     * own setup on the next frame.
     */
    static int gameState;

    /**
     * Screen to come back to, -1 for none. The in-game menu stores 8 here before opening the help
     * pages, so those pages return to play. The questionnaire stores 13, which puts the page
     * screen into its questionnaire mode (blinking counter, confirm leads into play).
     */
    static int pendingState;

    /**
     * Step counter inside the current gameState, reused per screen: load step in states 4 and 7,
     * row in the editor (11), question number in 13, scroll distance in 14, help page in 15, frame
     * count in 18. -1 and -2 act as "set up first" markers and are often chosen so that the
     * increment at the end of a case lands on the value wanted next frame.
     */
    static int stageIndex;

    /**
     * Holds the type (field 5 of the action code) of the last action run through sub-screen 2.
     */
    static int lastActionType;

    /**
     * Reset when the questionnaire hands over to the page screen, then counted up on each frame
     * tab 25 is drawn while pendingState is 13.
     */
    static int blinkCounter;

    /**
     * True for the one frame after reloadPending was raised. The end of paint clears it and sets
     * it again only when reloadPending is set, so screens read it as "repaint everything now". A
     * screen that sets it directly affects only the rest of the current frame.
     */
    static boolean dirtyFlag;

    /**
     * Request for a full repaint on the next frame. The end of paint consumes it, setting
     * dirtyFlag and resetting focusIndex to -1.
     */
    static boolean reloadPending;

    private static boolean justShown;

    /**
     * Boolean result of the saveGameRecord call made while the main menu is built. When true the
     * menu gets its extra second entry, which starts highlighted, and the first entry asks for
     * confirmation (state 17) before starting over.
     */
    private static boolean hasSavedGame = false;

    /**
     * Character sprites, 20 slots from load step 2. Slot 0 is the player, and a profile's data[5]
     * gives the index of its sprite here.
     */
    static Sprite[] sprites;

    /**
     * Three sprite sheets. Slots 0 and 1 are filled in load step 6 and chosen by the hero's
     * stats[0] in the editor. Slot 2 comes from pack entry 11.
     */
    static TextSprite[] spriteSets;

    /**
     * Part sheets indexed [set][part]. The editor divides a part's moduleCount by the matching
     * partCounts entry to get its number of variants, and clears imageCache so that loadOutfit
     * rebuilds the look.
     */
    static TextSprite[][] partSets;

    /**
     * One byte array per body set, read from the pack entry that follows each sprite set. Every
     * non-negative byte names a part and is counted into partCounts.
     */
    static byte[][] frameData;

    /**
     * Four counters per body set: how many frameData bytes name part 0, 1, 2 and 3. The editor
     * divides by these, so a part that never occurs yields a zero divisor.
     */
    static byte[][] partCounts;

    /**
     * Character records, 20 slots from load step 2. Slot 0 is the hero, and Battle.indexOf turns a
     * story id into a slot. Null slots are skipped whenever stats are changed for all characters.
     */
    static GameData[] profiles;

    static Sprite[] skillItems;

    /**
     * UI sheets loaded from pack /9 in load step 8 into slots 0, 1 and 3. If only slot 1 has been
     * dropped on a later load, it alone is reloaded.
     */
    static TextSprite[] panels;

    /**
     * 21 UI sprites built on the panels sheets. Slot 7 is shared by the page screen, the message
     * box and the speech bubble. Slot 8 draws the tabs, and slots 17, 18 and 11 start with no
     * animation (-1).
     */
    static Sprite[] uiSprites;

    /**
     * Effect byte taken from offset 8 of the action's record in sub-screen 14 and handed to the
     * listener's applyEffect.
     */
    private static byte effectCode;

    /**
     * Sub-screen inside gameState 8, 10 and 20; state 14 uses it as a page counter. In play it
     * mostly changes through nextState, so the frame-end commit can reset subTimer. Some menu
     * exits assign it directly.
     */
    static byte screenCode;

    /**
     * Requested next screenCode, -1 for none. States 8 and 10 copy it into screenCode at the end
     * of the frame and zero subTimer. A request made while drawing therefore takes effect only on
     * the next frame, and the last request of a frame wins.
     */
    static byte nextState;

    /**
     * Sub-screen to resume after the camera jump in sub-screen 1. -1 means return to walking (0).
     * It is reset to -1 once used.
     */
    private static byte savedNextState = -1;

    /**
     * Index into Battle.actionCodes of the action picked in the panel. Outside validation it is
     * pushed into commandQueue as one conversation step.
     */
    static byte selectedIndex;

    /**
     * Used after an action's effect is applied to move selectedIndex to the last action
     * (actionCount - 1).
     */
    static int actionCount;

    /**
     * Number of filled commandQueue entries, 0 to 3. It is reset to 0 when the player starts an
     * interaction and when a conversation ends in sub-screen 15.
     */
    static int queueDepth;

    /**
     * Up to three conversation choices in the order picked, -1 meaning empty. Sub-screen 15
     * matches their pattern against story steps, and sub-screen 11 checks the first two entries
     * for money requirements.
     * One entry per menu level, indexed by queueDepth, with -1 meaning nothing chosen yet.
     * advance fills the entries, and drawMenuItem combines entry 0 with a row index to
     * decide whether to draw the submenu arrow.
     */
    static byte[] commandQueue = {-1, -1, -1};

    /**
     * Corner of the room the camera last jumped to, -1 before the first jump. A room whose corner
     * equals this pair is not jumped to again, so standing still near an edge does not retrigger
     * the jump.
     */
    private static int savedX = -1;

    private static int savedY = -1;

    /**
     * Zone the hero is in. The story checks use 0 to 3, and a new game starts in zone 1.
     */
    static int currentZone = 0;

    /**
     * Story chapter, advanced at key story steps together with GameData.goalZone.
     */
    static int chapter = 0;

    /**
     * Time the intro image went up. Load step 5 in play mode repeats until 4000 ms have passed
     * since then.
     */
    private static long sceneStartTime;

    /**
     * Frame counter of the current sub-screen. The frame-end commit zeroes it on every screenCode
     * change, so subTimer == 0 means "first frame here". State 14 reuses it as the pixel height of
     * the text page being scrolled.
     */
    static int subTimer;

    /**
     * Milliseconds collected by fade and wait sub-screens. In sub-screen 20 it is a two-step flag
     * (0, then 1), and in state 14 it is the time a page has been held in the middle.
     */
    static int fadeTimer;

    /**
     * Bitmap font used for every text on screen. Its metrics[0] byte, read unsigned, is the extra
     * spacing added to getLineHeight.
     */
    static TextSprite font;

    /**
     * Menu background, cursor and banner images from pack /0 entries 1, 2 and 3. They are created
     * in load step 2 and dropped when gameplay loading begins, freeing their memory.
     */
    private static Image background;

    private static Image cursorImage;

    private static Image bannerImage;

    /**
     * String ids of the entries of the open menu, filled before drawConfirm or drawMenuList shows them.
     * Both the main and in-game menus patch single entries in place when sound is toggled.
     */
    static int[] menuItemIds = new int[16];

    private static int[] menuStates = new int[16];

    private static String[] menuItemTexts = new String[16];

    static String statusText;

    /**
     * Wrapped text of the page scrolling in state 14. It is set to null when that screen is left.
     */
    private static String overlayText;

    /**
     * Menu bookkeeping shared with openMenu. Slot 0 is the highlighted entry, and slot 1 the entry
     * count, which the sound-entry arithmetic relies on. Slots 2 and 3 hold string ids, and slot 5
     * is set to -1 or 0 depending on the menu.
     * [0] cursor, [1] item count, [2] title text id
     */
    private static int[] menuSlots = new int[6];

    static int[] scratchBuffer = null;

    /**
     * Set to 1 when gameplay loading starts, 0 when it ends in load step 8, and 2 for a new game.
     * While it is 1, message sub-screen 17 continues into sub-screen 5 instead of walking.
     */
    static int loadStage;

    /**
     * When true, state 4 shows introImage instead of the progress bar, waits at least 4000 ms and
     * ends in the prompt of state 3; when false it goes straight on to the main menu. Sub-screen
     * 82 reads it to choose between loading again and closing the MIDlet.
     */
    static boolean isPlayMode;

    /**
     * Hero position saved just before an action moves him onto its target. The action loop
     * (sub-screen 5) puts him back when it ends.
     */
    static int[] savedPosition;

    /**
     * Name offered in the editor. When the body set flips, it switches between strings 239 and
     * 223, but only while it still equals the other default.
     */
    static String defaultName;

    private static byte appStarterOpened;

    /**
     * Page shown on tab 24, kept between 0 and pageCount - 1 by the up and down keys.
     */
    static byte pageIndex;

    /**
     * Makes tab 24 repaint its page after an up or down key press.
     */
    private static boolean pageDirty;

    static int pageCount;

    static int[] levelOrder;

    /**
     * Stat override toggled with key 12 during play once cheatsUnlocked is set. On, it sets stat 9
     * of every character to 100 and the hero's stats 14 and 24 to 100 and 99999. Off, it sets them
     * back to 0.
     */
    private static boolean cheatOn;

    /**
     * Set by the key sequence on the main menu. While it is set, every play frame also opens areas
     * 0, 2 and 3.
     */
    private static boolean cheatsUnlocked;

    /**
     * Key index the sequence waits for: 6, then 12, then 11. It starts at 0, and any other pressed
     * key sends it back to 6.
     */
    private static int cheatStep;

    static byte[] startStates;

    /**
     * Image decoded from pack /0 entry 0 and shown during the play-mode loading wait. It is
     * dropped when state 3 starts.
     */
    private static Image introImage;

    /**
     * Position of the blinking cursor on the main menu. Together with cursorVisible and
     * cursorHighlight it is drawn only when the AppStarter entry exists.
     */
    private static int cursorX;

    private static int cursorY;

    private static boolean cursorVisible;

    private static boolean cursorHighlight;

    /**
     * Reset to -1 on each reload and set to 0 when sound is toggled from either menu.
     * A value of -1 makes the next drawMenuList call do a full layout. Any other value is the row
     * highlighted on the last frame, which is the only row that gets repainted with the normal
     * background.
     */
    private static int focusIndex;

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

    /**
     * Row y of the two answer rows of the drawConfirm panel.
     */
    private static int dialogRowY;

    private static int topMenuRow;

    private static int subMenuRow;

    private static boolean cannotAfford;

    /**
     * Enables the time and price box drawn over action menu 3.
     */
    private static boolean showActionCost;

    /**
     * Set to 1 right before every saveGameRecord call that stores the game.
     */
    static byte saveFlag;

    private static byte[] stateBuffer;

    /**
     * When null, the main menu calls saveGameRecord with its third flag true instead of false.
     */
    static byte[] saveData;

    /**
     * Answer of the open yes/no dialog as the screens read it: 1 backs out and 0 goes ahead. Each
     * dialog screen presets it when it puts up its text. State 3 also maps it to soundEnabled.
     */
    private static int dialogResult;

    /**
     * Help page last drawn, so state 15 repaints only when the page changes. It is set to -1 when
     * the pages are left, which forces a repaint next time.
     */
    private static int shownHelpPage;

    /**
     * When false, play frames stop after the target marker and edge arrow. This skips the message
     * box, bubble, panels and the frame-end commit of nextState for that frame.
     */
    private static boolean hudVisible;

    private static boolean menuReset;

    private static int lastDialogChoice;

    private static int fadeStep;

    /**
     * Repaint request that stays set until a screen clears it. The questionnaire uses it to
     * repaint after each answer, and the page screen sets it when returning to play.
     */
    static boolean needsRepaint;

    private static int[] zoneMapPoints;

    static boolean hudDirty;

    /**
     * Zone the hero was in when he took an exit to the travel map.
     */
    static int originZone;

    private static int counter;

    private static long lastTick;

    private static boolean introShown;

    /**
     * Marker data created in load step 1. Entries 0, 1 and 2 are the target character, object and
     * exit (-1 for none), 3 and 4 the target's world x and y, and 5 and 6 a pixel offset for the
     * marker over an exit.
     * Slot 0 holds a unit index, 1 a level row below kind 28, 2 any other level row, 3 and 4 the
     * anchor x and y, and 5 and 6 are zeroed; the save layout fits exactly 7 shorts at 2338..2351.
     */
    private static short[] targetInfo;

    /**
     * Reset to false every frame. When set before the drawing step, the off-screen arrow is
     * skipped for that frame.
     */
    private static boolean arrowHidden;

    /**
     * Story target the marker follows, passed to setTarget with targetIsCharacter. -2 means none
     * yet, which keeps the re-show check in play from touching the marker.
     */
    public static int targetId;

    public static boolean targetIsCharacter;

    private static byte animIndex;

    /**
     * With minValues and valueSteps: per editor row, the highest value of stats[row + 2], its
     * lowest value and the amount one left or right press changes it.
     * maxValues, minValues and valueSteps each hold one entry for each of the six stats written by
     * confirmOutfit.
     */
    private static int[] maxValues;

    private static int[] minValues;

    private static int[] valueSteps;

    static byte[] soundIds;

    /**
     * Questionnaire effects: 15 bytes per question and 5 per answer. They are added in order to
     * stats 16, 15, 14, 23 and 12.
     */
    private static byte[] bonusTable;

    /**
     * Four base string ids chosen by two low-stat tests at the end of the questionnaire. The
     * hero's stats[0] (0 or 1) is added to pick the variant.
     */
    private static int[] endingTexts;

    /**
     * Graphics of the paint call in progress, kept so that the helpers draw on the same surface.
     */
    static Graphics backBuffer;

    private long frameStart;

    /**
     * Per-key state, refreshed by updateKeys after every frame. Screens treat a negative entry as
     * a fresh press and a positive one as a held key. Menus and the editor test == 1 instead.
     * negative entry = key pressed: [1] up, [2] down, [13] back, [14] select
     * Allocated with 15 entries in the constructor; entries 1 and 2 move a selection, and 13 and 14
     * confirm it.
     * One signed counter per action slot, 0 to 14 as returned by mapKey: zero is idle, a positive
     * value counts updates while held, and a negative value marks a release that the next
     * updateKeys clears.
     */
    private static byte[] keyStates;

    /**
     * While true, paint returns without work, so the frame counter and clock stand still.
     */
    private static boolean paused;

    private static long nowTime;

    /**
     * paint does nothing until this is set.
     */
    private boolean started = false;

    /**
     * Frames painted so far. Blinking texts switch style with frameCount % 10 < 5, five frames
     * each way.
     */
    private static long frameCount;

    /**
     * Milliseconds between this frame and the previous painted one. It drives Battle.clock, idle
     * time and the fade timers.
     */
    static long frameDelta;

    private static long lastFrameTime;

    /**
     * Extra request for the editor to repaint its panel on the next frame.
     */
    private static boolean menuRefresh;

    /**
     * Set at frame end when GameData.timers[17] has reached 0 in play, and cleared whenever
     * screenCode is not 0. While it is clear, each walking frame sets timer 17 to 1. The hint over
     * the hero is drawn only while it is set.
     */
    private static boolean hintArmed;

    /**
     * Confirm flag read by every screen. State 3 clears it together with the key states when its
     * prompt begins, so the press that ended loading does not also answer the prompt.
     * Set by updateKeys, and true only when slot 5 holds 1 or -1 at that moment, which is the
     * first update after a press.
     */
    static boolean actionHeld;

    /**
     * Two ints shared by screens. The editor stores the variant count and part there, and tab 25
     * uses slot 0 as its scroll position (0 or 5).
     */
    static int[] scrollInfo;

    /**
     * The canvas the constructor made; startGame runs it as the game thread.
     */
    private static GameCanvas instance;

    /** Flags that destroyApp reads: flag 78 at 1 asks for a save on exit. */
    static byte[] gameFlags = new byte[79];

    /** Menu state that destroyApp reads (entry 0), null while there is none. */
    static int[] menuState;

    // GameCanvas members that TextSprite reads (composite character parts and text codes).
    // Nothing in the program sets them: those features get no route.

    /** Palette shared by part sheets drawn with palette type 0x200; TextSprite.setPaletteColors sets it. */
    static int[] sharedPalette;

    /** True while TextSprite draws a character from part sheets (partSheets) instead of its own modules. */
    static boolean compositeMode;

    /** Part choices of the composite character: [0] body set, [1] skin row, then part and colour pairs. */
    static int[] partIndices;

    /** Custom colours per row, handed to TextSprite.setPaletteColors when useCustomColors is set. */
    static int[][] primaryColors;

    static int[][] secondaryColors;

    static boolean useCustomColors;

    /** Sheet offsets per style, two entries per style, for the two body sets. */
    static int[] styleTable;

    static int[] altStyleTable;

    /** Part sheets drawn in composite mode, indexed 60 and up (not GameCanvas.sprites, which are Sprites). */
    static TextSprite[] partSheets;

    /** Story variables that the text codes read. */
    static byte[] gameVars;

    /** Character records, 194 bytes each; byte 0 is the name id, byte 1 a kind. */
    static byte[] recordData;

    /** Text banks the text codes take names and words from. */
    static String[] textBank;

    static String[] menuTextBank;

    /** Draws shadows: setPaletteColors then builds an all-black sharedPalette. */
    static boolean shadowMode;

    /** Character whose data[12] names the record that text code '<' shows. */
    static GameData currentActor;

    static {
        savedPosition = new int[2];
        pageDirty = false;
        cheatStep = 0;
        startStates = new byte[]{3, 11, 1};
        topMenuRow = -1;
        subMenuRow = -1;
        cannotAfford = false;
        showActionCost = true;
        saveFlag = 1;
        stateBuffer = new byte[1];
        saveData = null;
        shownHelpPage = -1;
        hudVisible = false;
        menuReset = true;
        needsRepaint = true;
        zoneMapPoints = new int[]{59, 24, 50, 100, 63, 62, 48, 54};
        originZone = 1;
        counter = 0;
        lastTick = 0L;
        introShown = true;
        targetInfo = new short[]{-1, -1, -1, -1, -1, 0, 0};
        arrowHidden = false;
        targetId = -2;
        targetIsCharacter = false;
        maxValues = new int[]{2, 15, 2, 15, 2, 15};
        minValues = new int[]{0, 0, 0, 1, 0, 1};
        valueSteps = new int[]{1, 1, 1, 1, 1, 1};
        soundIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 21, 22, 23, 24, 25, 30, 31, 32, 33, 34, 35, 36, 37};
        bonusTable = new byte[]{3, -1, -1, 3, -1, -1, 3, -1, 0, 3, -1, -1, 3, 3, -3, -1, -1, 3, 3, -3, -1, 3, -1, 0, 3, 3, -1,
                -1, -2, 3, -1, 3, -1, 0, 3, 3, -1, -1, -1, 2, -1, -1, 3, 1, 0, -1, -1, 3, -1, 3, 3, -1, -1, -1, -3, -1,
                3, 0, 0, -1};
        endingTexts = new int[]{486, 488, 490, 492};
        backBuffer = null;
        paused = false;
        frameCount = 0L;
        frameDelta = 0L;
        lastFrameTime = 0L;
        menuRefresh = false;
        hintArmed = false;
        scrollInfo = new int[21];
    }

    /**
     * One frame. Loading is spread over frames, one stageIndex step per call, so no single call
     * blocks for long. An exception from any screen is printed, and the key update and reload
     * bookkeeping after the switch still run.
     */
    public final void paint(Graphics graphics) {
        if (started) {
            if (!paused) {
                // frameDelta is real time since the last painted frame, so clock, idle and fade
                // values keep pace even when frames come slowly.
                nowTime = System.currentTimeMillis();
                frameDelta = nowTime - lastFrameTime;
                lastFrameTime = nowTime;
                frameCount++;
                try {
                    backBuffer = graphics;
                    graphics.translate(0, 0);

                    // The label lets deeply nested branches end the whole screen step at once with
                    // break screen.
                    screen: switch (gameState) {
                        case 0:
                            // The loading screen starts on the next frame with stageIndex at its
                            // default.
                            gameState = 4;
                            break;

                        case 3:
                            // Prompt shown after play-mode loading. The intro image is released
                            // because the prompt draws over a cleared screen.
                            introImage = null;
                            if (dirtyFlag) {
                                clearScreen(0);
                            }
                            if (stageIndex == 0) {
                                // Runs once on entry (stageIndex 0): the first 15 key states are
                                // zeroed so no old press answers the prompt, then stageIndex 1
                                // keeps it showing.
                                for (int i = 0; i < 15; i++) {
                                    keyStates[i] = 0;
                                    actionHeld = false;
                                }
                                stageIndex = 1;
                            }
                            if (stageIndex == 1) {
                                drawConfirm(backBuffer, false);
                                drawSoftKeyLabels();
                                // Once GameData.dialogText is null again the prompt is over.
                                // soundEnabled becomes true when the answer was 0, and the
                                // press-a-key screen (5) starts with a reload and sound 0.
                                if (GameData.dialogText == null) {
                                    GloftNYN2.soundEnabled = dialogResult == 0;
                                    stageIndex = 0;
                                    gameState = 5;
                                    reloadPending = true;
                                    GloftNYN2.playSound(0);
                                }
                            }
                            break;

                        // Loading in steps, one per frame. Step 0 drops the old gameplay data and
                        // opens pack /0, 1 resets subTimer, 2 decodes the three menu images and
                        // closes the pack, 3 has no work, 4 prepares Battle in play mode, and 5
                        // loads sounds and chooses the next screen. The increment at the end of
                        // the case moves on.
                        case 4:
                            if (stageIndex < 0) {
                                stageIndex = 0;
                            }
                            // Without play mode, a text, a percentage and a bar show the progress.
                            // Text is drawn only up to step 5.
                            if (!isPlayMode) {
                                clearScreen(0);
                                if (stageIndex <= 5) {
                                    font.drawString(backBuffer, GloftNYN2.getString(312), 64, 74, 17, 0);
                                }
                                // Percentage is stageIndex * 20: step 3 shows "60%" and step 5
                                // shows "100%".
                                font.drawString(backBuffer, "" + stageIndex * 20 + "%", 64, 90, 17, 0);

                                backBuffer.setColor(16711680);
                                // Bar width maps steps 0 to 5 onto 0 to 127 pixels, e.g. step 3
                                // gives 127 * 3 / 5 = 76.
                                backBuffer.fillRect(0, 139, (127 * stageIndex) / 5, 1);
                            }
                            switch (stageIndex) {
                                // Clears every gameplay reference so the memory can be reclaimed
                                // before new data arrives. In play mode the font reference is
                                // cleared too.
                                case 0: {
                                    profiles = null;
                                    spriteSets = null;
                                    sprites = null;
                                    partSets = null;
                                    if (isPlayMode) {
                                        font = null;
                                    }
                                    skillItems = null;
                                    GameData.capacity = 10;

                                    spriteSets = new TextSprite[3];
                                    sprites = new Sprite[2];
                                    sprites = null;
                                    GloftNYN2.openPack("/0");

                                    if (isPlayMode) {
                                        byte[] data;
                                        // The image is decoded directly from the pack entry bytes.
                                        // sceneStartTime starts the minimum display time tested at
                                        // step 5.
                                        introImage = Image.createImage(data = GloftNYN2.readEntry(0), 0, data.length);
                                        sceneStartTime = System.currentTimeMillis();
                                    }
                                    break;
                                }

                                case 1:
                                    subTimer = 0;
                                    break;

                                case 2: {
                                    byte[] backgroundData;
                                    background = Image.createImage(backgroundData = GloftNYN2.readEntry(1), 0,
                                            backgroundData.length);
                                    byte[] cursorData;
                                    cursorImage = Image.createImage(cursorData = GloftNYN2.readEntry(2), 0,
                                            cursorData.length);
                                    byte[] bannerData;
                                    bannerImage = Image.createImage(bannerData = GloftNYN2.readEntry(3), 0,
                                            bannerData.length);
                                    // Pack /0 stays open from step 0 until all three images are
                                    // decoded.
                                    GloftNYN2.closePack();
                                    break;
                                }

                                case 4:
                                    if (isPlayMode) {
                                        Battle.init();
                                        GloftNYN2.openPackAt("/2", 0);
                                        // Entry 0 is the font, cached in its two palettes (0 light, 1 dark).
                                        font = new TextSprite();
                                        font.load(GloftNYN2.readEntry(0), 0, -1, false);
                                        font.cacheImages(0, 0, -1, -1, 0, 1);
                                        font.cacheImages(1, 0, -1, -1, 0, 1);
                                        GloftNYN2.closePack();
                                    }
                                    // Two bytes that the editor (state 11) clears every frame.
                                    GameData.keyBuffer = new byte[2];
                                    break;

                                case 5:
                                    GloftNYN2.loadSounds();
                                    // Layout line height is the font's line height plus its
                                    // spacing byte metrics[0], read unsigned.
                                    GameData.lineHeight = font.getLineHeight() + (font.metrics[0] & 0xff);
                                    if (isPlayMode) {
                                        // Play mode holds this step until 4000 ms have passed:
                                        // stageIndex-- cancels the increment below, so step 5
                                        // repeats every frame. When the time is up, stageIndex -1
                                        // becomes 0 after the increment, which is the entry step
                                        // of state 3, with dialogResult 1 preset.
                                        if (System.currentTimeMillis() - sceneStartTime > 4000L) {
                                            gameState = 3;
                                            GameData.dialogText = GloftNYN2.getString(412);
                                            dialogResult = 1;
                                            stageIndex = -1;
                                            reloadPending = true;
                                        } else {
                                            stageIndex--;
                                        }
                                    } else {
                                        // stageIndex -2 becomes -1 after the increment, the marker
                                        // that makes the main menu build its entries.
                                        GloftNYN2.playSound(0);
                                        gameState = 6;
                                        stageIndex = -2;
                                        reloadPending = true;
                                    }
                                    break;

                                default:
                                    break;
                            }
                            // In play mode the intro image stands in for the progress display and
                            // is redrawn only on reload frames.
                            if (isPlayMode && dirtyFlag) {
                                clearScreen(0);
                                backBuffer.drawImage(introImage, 64, 74, 3);
                            }
                            stageIndex++;
                            break;

                        case 5: {
                            // Press-a-key screen: it waits for confirm, then opens the main menu
                            // with stageIndex -1 so the entries are built first.
                            if (stageIndex == 0) {
                                stageIndex = 1;
                            }
                            background.getHeight();
                            if (dirtyFlag) {
                                drawBackground(backBuffer);
                                dirtyFlag = false;
                                drawSoftKeyLabels();
                            }
                            // Prompt style alternates every five frames: frames 0 to 4 of each ten
                            // use style 0, frames 5 to 9 style 1.
                            font.drawString(backBuffer, GloftNYN2.getString(413), 64, 120, 17,
                                    ((frameCount % 10L) < 5L) ? 0 : 1);
                            if (actionHeld) {
                                stageIndex = -1;
                                gameState = 6;
                                reloadPending = true;
                            }
                            break;
                        }

                        // Main menu. While a dialog is open only that dialog is handled. Otherwise
                        // the entries are built once (stageIndex -1), applyInput moves the
                        // highlight, and confirm or key 14 acts on the highlighted entry.
                        case 6: {
                            if (GameData.dialogText != null) {
                                if (dirtyFlag) {
                                    drawMenuList(backBuffer, false, true);
                                }
                                drawConfirm(backBuffer, false);
                                if (actionHeld) {
                                    // Answer 1 closes the dialog with a reload back to the menu.
                                    // Answer 0 replaces it with string 435 and goes to state 16.
                                    if (dialogResult == 1) {
                                        reloadPending = true;
                                        break;
                                    }
                                    if (dialogResult == 0) {
                                        GameData.dialogText = GloftNYN2.getString(435);
                                        gameState = 16;
                                    }
                                }
                                break;
                            }

                            // Build step: clears the return state and screen code and blacks out
                            // the soft key bar before the entries are chosen.
                            if (stageIndex == -1) {
                                pendingState = -1;
                                screenCode = -1;
                                backBuffer.setColor(0);
                                backBuffer.setClip(0, 135, 128, 14);
                                backBuffer.fillRect(0, 135, 128, 14);
                                drawSoftKeyLabels();
                                // The boolean result of saveGameRecord is kept as hasSavedGame and
                                // decides whether the extra entry exists.
                                if (saveData == null) {
                                    hasSavedGame = saveGameRecord(false, true, true);
                                } else {
                                    hasSavedGame = saveGameRecord(false, true, false);
                                }
                                // The entry count starts at 7 and loses one for each hidden
                                // optional entry. With no stored game and no AppStarter, 5 entries
                                // remain.
                                stageIndex = 7;

                                if (!AppStarter.enabled) {
                                    stageIndex--;
                                }
                                if (!hasSavedGame) {
                                    stageIndex--;
                                }
                                openMenu(stageIndex, 0, false);
                                syncOptionRecord(false, true);
                                int itemCount = 0;
                                // Ids in display order: 414 always, 415 only with a stored game,
                                // 416 only with AppStarter, 417 and 418 never, 419 to 422 always,
                                // with 419 shown as 423 while sound is off. This gives exactly the
                                // count computed above.
                                for (int id = 414; id <= 422; id++) {
                                    if ((hasSavedGame && id == 415) || id >= 419 || id == 414
                                            || (AppStarter.enabled && id == 416)) {
                                        if (id == 419 && !GloftNYN2.soundEnabled) {
                                            menuItemIds[itemCount] = 423;
                                        } else {
                                            menuItemIds[itemCount] = id;
                                        }
                                        itemCount++;
                                    }
                                }
                                // Slots 2 and 3 take the menu's string ids. With a stored game,
                                // the highlight starts on entry 1.
                                menuSlots[2] = 424;
                                menuSlots[3] = 425;
                                menuSlots[5] = -1;
                                if (hasSavedGame) {
                                    menuSlots[0] = 1;
                                }
                                stageIndex = 0;
                            }

                            // applyInput updates menuSlots[0] from the keys before it is read
                            // below.
                            applyInput(false);
                            if (dirtyFlag) {
                                drawBackground(backBuffer);
                                backBuffer.setColor(0);
                                backBuffer.setClip(0, 135, 128, 14);
                                backBuffer.fillRect(0, 135, 128, 14);
                                drawSoftKeyLabels();
                            }
                            drawMenuList(backBuffer, false, true);
                            if (actionHeld || keyStates[14] < 0) {
                                int option;

                                // menu slots skip the items that are hidden
                                if ((option = menuSlots[0]) > 0) {
                                    // Turns the visible index into the full list 0 to 6. Without a
                                    // stored game every index above 0 moves up one, then without
                                    // AppStarter every index above 1 moves again. Example: neither
                                    // present, visible 1 becomes 2, then 3, the sound entry.
                                    if (!hasSavedGame) {
                                        option++;
                                    }
                                    if (!AppStarter.enabled && option > 1) {
                                        option++;
                                    }
                                }
                                // Full list: 0 starts over, 1 resumes, 2 opens AppStarter, 3
                                // toggles sound, 4 shows help pages (15), 5 scrolling text (14), 6
                                // the quit dialog (16).
                                switch (option) {
                                    case 0:
                                        // Starting over clears the action limit, story target and
                                        // event flags. With a stored game it first asks in state
                                        // 17. Otherwise loading (7) starts at its stageIndex -1
                                        // step.
                                        GameData.actionLimit = -1;
                                        targetId = -2;
                                        GameData.hintShown = false;
                                        GameData.eventTriggered = false;
                                        targetIsCharacter = false;
                                        subTimer = 0;
                                        if (hasSavedGame) {
                                            gameState = 17;
                                            reloadPending = true;
                                            break;
                                        }
                                        gameState = 7;
                                        stageIndex = -1;
                                        break;

                                    case 1:
                                        // resumeGame makes load step 8 go straight into play and
                                        // read the stored record instead of opening the editor.
                                        Battle.resumeGame = true;
                                        gameState = 7;
                                        stageIndex = -1;
                                        break;

                                    case 2: {
                                        // Opens AppStarter through state 20 at screen 69, with
                                        // sound stopped.
                                        appStarterOpened = 1;
                                        syncOptionRecord(true, false);
                                        stageIndex = 0;
                                        screenCode = 69;
                                        gameState = 20;
                                        GloftNYN2.stopSound();
                                        break;
                                    }

                                    case 3: {
                                        focusIndex = 0;
                                        GloftNYN2.soundEnabled = !GloftNYN2.soundEnabled;
                                        GloftNYN2.stopSound();
                                        GloftNYN2.playSound(0);

                                        // The sound entry is index 3 of the full list and moves
                                        // down one for each hidden entry before it. 7 -
                                        // menuSlots[1] is the number hidden, so with 5 entries it
                                        // sits at index 1.
                                        int item = 3 - (7 - menuSlots[1]);
                                        if (GloftNYN2.soundEnabled) {
                                            menuItemIds[item] = 419;
                                            break;
                                        }
                                        menuItemIds[item] = 423;
                                        GloftNYN2.stopSound();
                                        break;
                                    }

                                    case 4:
                                        gameState = 15;
                                        stageIndex = -1;
                                        break;

                                    case 5:
                                        gameState = 14;
                                        stageIndex = -1;
                                        break;

                                    case 6:
                                        GameData.dialogText = GloftNYN2.getString(435);
                                        dialogResult = 0;
                                        gameState = 16;
                                        reloadPending = true;
                                        break;

                                    default:
                                        break;
                                }
                            }

                            // Blinks the cursor: five frames of cursorImage, then five frames of a
                            // filled 17 by 7 box whose colour depends on cursorHighlight.
                            if (cursorVisible && AppStarter.enabled) {
                                if (((frameCount % 10L) < 5L)) {
                                    backBuffer.drawImage(cursorImage, cursorX, cursorY, 0);
                                } else if (cursorHighlight) {
                                    backBuffer.setColor(5289184);
                                    backBuffer.fillRect(cursorX, cursorY, 17, 7);
                                } else {
                                    backBuffer.setColor(4231117);
                                    backBuffer.fillRect(cursorX, cursorY, 17, 7);
                                }
                            }
                            // secret key sequence that unlocks the stat toggle
                            if (!cheatsUnlocked) {
                                // Only a press of the awaited key moves on: 6 leads to 12, 12
                                // leads to 11, and 11 unlocks and rearms at 6. break screen ends
                                // the frame here, so the reset loop below does not see that same
                                // press.
                                if (keyStates[cheatStep] < 0) {
                                    switch (cheatStep) {
                                        case 6:
                                            cheatStep = 12;
                                            break screen;
                                        case 11:
                                            cheatStep = 6;
                                            cheatsUnlocked = true;
                                            break screen;
                                        case 12:
                                            cheatStep = 11;
                                            break screen;
                                        default:
                                            break screen;
                                    }
                                }
                                // Any other pressed key restarts the sequence at 6, so the three
                                // keys must come one after another. From the initial value 0, the
                                // first press of any key other than key 0 also sets 6.
                                for (int i = 0; i < keyStates.length; i++) {
                                    if (keyStates[i] < 0) {
                                        cheatStep = 6;
                                        break;
                                    }
                                }
                            }
                            break;
                        }

                        // Gameplay loading, one step per frame from -1 to 8, each step guarded by
                        // its own if. An exception in a step is swallowed by the catch below, and
                        // stageIndex still advances. Step 8 leaves for play (8) when resuming, or
                        // for the editor (11).
                        case 7:
                            if (dirtyFlag) {
                                clearScreen(0);
                            }

                            try {
                                backBuffer.setClip(0, 0, 128, 149);
                                if (stageIndex == -1) {
                                    GloftNYN2.stopSound();
                                    drawSoftKeyLabels();
                                }

                                if (stageIndex == 0) {
                                    // Menu images are released before the gameplay tables arrive,
                                    // freeing their memory.
                                    background = null;
                                    cursorImage = null;
                                    bannerImage = null;
                                    loadStage = 1;
                                    clearScreen(0);
                                }
                                if (stageIndex == 1) {
                                    // Marker data starts with no target character, object or exit,
                                    // and zero offsets.
                                    targetInfo = new short[]{-1, -1, -1, -1, -1, 0, 0};
                                }
                                if (stageIndex == 2) {
                                    Battle.viewWidth = 0;
                                    // Twenty sprite and profile slots; everything that walks the
                                    // characters uses this size.
                                    sprites = new Sprite[20];
                                    skillItems = new Sprite[1];
                                    profiles = new GameData[20];
                                }
                                if (stageIndex == 3) {
                                    // A new Random is seeded from the clock for this game.
                                    GloftNYN2.random = new Random(System.currentTimeMillis());
                                }
                                // Tile, layer and object tables come from entries 1, 2 and 3, and
                                // the action table from entry 5. initTables runs first.
                                if (stageIndex == 5) {
                                    GameData.initTables();
                                    Battle.tileData = GloftNYN2.readEntry(1);
                                    Battle.layerData = GloftNYN2.readEntry(2);
                                    Battle.objectData = GloftNYN2.readEntry(3);
                                    GameData.actionTable = GloftNYN2.readEntry(5);

                                    GloftNYN2.readEntry(6);
                                }
                                if (stageIndex == 6) {
                                    frameData = new byte[2][];
                                    partCounts = new byte[2][];
                                    partSets = new TextSprite[2][4];

                                    // Two passes: entry 7 fills set 0 and reads entry 8, entry 9
                                    // fills set 1 and reads entry 10.
                                    for (int entry = 7; entry <= 9; entry += 2) {
                                        int set = (entry - 7) / 2;
                                        loadSpriteSet(entry, spriteSets, set, false, false, -1, false);
                                        frameData[set] = GloftNYN2.readEntry(entry + 1);

                                        // count how many frames use each part
                                        partCounts[set] = new byte[4];
                                        // Negative bytes are skipped. The others must be 0 to 3 to
                                        // fit the four counters. Example: bytes 0, 2, -1, 2 give
                                        // counts 1, 0, 2, 0.
                                        for (int i = 0; i < frameData[set].length; i++) {
                                            byte part;
                                            if ((part = frameData[set][i]) >= 0) {
                                                byte[] counts = partCounts[set];
                                                counts[part] = (byte) (counts[part] + 1);
                                            }
                                        }
                                        // every part that occurs has its sheet in entry 12 + 4 * set + part
                                        for (int part = 0; part < 4; part++) {
                                            if (partCounts[set][part] > 0) {
                                                loadSpriteSet(12 + (set << 2) + part, partSets[set], part, false, false, -1,
                                                        false);
                                            }
                                        }
                                    }
                                    loadSpriteSet(11, spriteSets, 2, false, false, -1, false);
                                    GloftNYN2.closePack();
                                    GameData.setLoaded(false);
                                    // Slot 0 becomes the hero record built from data set 7. The
                                    // other slots hold the cast that setLoaded has placed.
                                    profiles[0] = new GameData(7, 0, 0, false, false);
                                    GloftNYN2.closePack();
                                }
                                // Room data from pack /7. Entry 1 holds a cell count and 90 bytes
                                // per cell, entry 3 a link count and 3 bytes per link. buildMap
                                // then works from both.
                                if (stageIndex == 7) {
                                    Battle.objectSprites = new TextSprite[38];
                                    try {
                                        GloftNYN2.openPack("/7");
                                        GloftNYN2.seekEntry(1);
                                        int cellBytes;
                                        GloftNYN2.readBytes(Battle.cellData = new byte[cellBytes = GloftNYN2
                                                .readCount() * Battle.ROOM_BYTES], 0, cellBytes);

                                        GloftNYN2.seekEntry(3);
                                        GloftNYN2.readBytes(Battle.linkData = new byte[GloftNYN2.readCount() * 3],
                                                0, Battle.linkData.length);

                                        // A failure anywhere in this block is ignored, and entry 5
                                        // is still read as the story progress.
                                        Battle.buildMap();
                                    } catch (Exception ignored) {
                                    }
                                    Battle.progress = GloftNYN2.readEntry(5);

                                    GloftNYN2.closePack();
                                }
                                if (stageIndex == 8) {
                                    loadStage = 0;
                                    Battle.resetView();

                                    // UI sprites are built once. On later loads, only panels[1] is
                                    // reloaded, and only if it has been dropped.
                                    if (panels == null || uiSprites == null) {
                                        panels = new TextSprite[5];
                                        uiSprites = new Sprite[21];
                                        GloftNYN2.openPack("/9");
                                        loadSpriteSet(3, panels, 3, true, true, 1, true);
                                        loadSpriteSet(0, panels, 0, true, true, 1, false);
                                        loadSpriteSet(1, panels, 1, true, true, 1, false);
                                        GloftNYN2.closePack();

                                        uiSprites[7] = new Sprite(panels[3], 0, 0, null);
                                        uiSprites[1] = new Sprite(panels[0], 0, 0, null);

                                        uiSprites[17] = new Sprite(panels[0], 0, 0, null);
                                        uiSprites[17].animation = -1;

                                        uiSprites[11] = new Sprite(panels[0], 0, 0, null);
                                        uiSprites[11].animation = -1;

                                        uiSprites[18] = new Sprite(panels[0], 0, 0, null);
                                        uiSprites[18].animation = -1;

                                        uiSprites[19] = new Sprite(panels[0], 0, 0, null);

                                        uiSprites[9] = new Sprite(panels[3], 0, 0, null);

                                        uiSprites[10] = new Sprite(panels[3], 0, 0, null);

                                        uiSprites[8] = new Sprite(panels[3], 64, 74, null);
                                        uiSprites[8].setAnimation(3);

                                        uiSprites[12] = new Sprite(panels[0], 0, 0, null);

                                        uiSprites[20] = new Sprite(panels[0], 0, 0, null);
                                    } else if (panels[1] == null) {
                                        GloftNYN2.openPack("/9");
                                        loadSpriteSet(1, panels, 1, true, true, 1, false);
                                        GloftNYN2.closePack();
                                    }
                                    // Resuming enters play on screenCode 20, which loads the zone
                                    // over the next frames, after saveGameRecord has run.
                                    // Otherwise the editor starts with stageIndex -2, which the
                                    // increment below turns into its setup marker -1.
                                    if (Battle.resumeGame) {
                                        gameState = 8;
                                        saveGameRecord(false, false, false);
                                        screenCode = 20;
                                        fadeTimer = 0;
                                        nextState = -1;
                                    } else {
                                        gameState = 11;
                                        stageIndex = -2;
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                            // Progress is drawn for steps -1 to 8 (values 1 to 10). The last
                            // argument is 36 on the resume path and 9 otherwise.
                            if (stageIndex > -2) {
                                if (Battle.resumeGame) {
                                    Battle.drawLoading(backBuffer, stageIndex + 2, 36);
                                } else {
                                    Battle.drawLoading(backBuffer, stageIndex + 2, 9);
                                }
                            }
                            stageIndex++;
                            break;

                        // Play. Each frame runs the optional stat toggle, then time and story
                        // checks while walking or acting, then the sub-screen logic. After that
                        // come camera follow, world redraw, overlays, HUD, message box and bubble,
                        // and finally the nextState commit.
                        case 8: {
                            Sprite player = sprites[0];
                            GameData hero = profiles[0];

                            // While unlocked, areas 0, 2 and 3 stay open, and key 12 flips the
                            // stat overrides. The status bar is redrawn right away to show them.
                            if (cheatsUnlocked) {
                                GameData.unlockedAreas[2] = 1;
                                GameData.unlockedAreas[0] = 1;
                                GameData.unlockedAreas[3] = 1;
                                if (keyStates[12] < 0) {
                                    if (cheatOn = !cheatOn) {
                                        for (int i = 0; i < profiles.length; i++) {
                                            if (profiles[i] != null) {
                                                profiles[i].stats[9] = 100;
                                            }
                                        }
                                        profiles[0].stats[14] = 100;
                                        profiles[0].stats[24] = 99999;
                                    } else {
                                        for (int i = 0; i < profiles.length; i++) {
                                            if (profiles[i] != null) {
                                                profiles[i].stats[9] = 0;
                                            }
                                        }
                                        profiles[0].stats[14] = 0;
                                        profiles[0].stats[24] = 0;
                                    }
                                    Battle.drawStatusBar(backBuffer, true);
                                }
                            }

                            // Story logic runs only while walking (0) or in the action loop (5).
                            // Menus and dialogs freeze the clock and story.
                            if (screenCode == 0 || screenCode == 5) {
                                // progress[1] == -1 is set for a new game. The first play frame
                                // switches to sound 1 and clears it to 0.
                                if (Battle.progress[1] == -1) {
                                    GloftNYN2.stopSound();
                                    GloftNYN2.playSound(1);
                                    Battle.progress[1] = 0;
                                }

                                // Game time advances by frameDelta scaled by clockSpeed percent: a
                                // 50 ms frame adds 50 at speed 100 and 150 at speed 300.
                                Battle.clock += frameDelta * Battle.clockSpeed / 100L;

                                // During the action loop, the clock may not pass clockLimit.
                                // Sub-screen 5 moves it up to the limit when the action ends.
                                if (screenCode == 5 && Battle.clock > Battle.clockLimit) {
                                    Battle.clock = Battle.clockLimit;
                                }

                                hero.update();
                                // After hero and character updates, the zone blocks below keep
                                // story characters placed (scheduleAt, then placeAt) for ranges of
                                // progress[0]. They point the marker at whoever the step needs.
                                // setTarget is called only when targetId or targetIsCharacter
                                // differ, so the marker is not reset every frame.
                                GameData.updateAll(false);

                                // story progression checks per zone
                                if (currentZone == 2 && ((Battle.progress[0] == 5) || (Battle.progress[0] == 6))) {
                                    GameData.scheduleAt(3, 0, false);
                                    GameData.placeAt(3, 0);
                                    GameData.scheduleAt(GameData.partnerId, 2, false);
                                    GameData.placeAt(GameData.partnerId, 2);
                                    if (targetId != 3 || !targetIsCharacter) {
                                        setTarget(3, 0, 0, true);
                                    }
                                }

                                // Zone 1 covers the vendor and character 14 at steps 12 to 14, the
                                // mentor at 12 and 29, character 27 at 31, and the rival and
                                // partner scenes from 38 to 45.
                                if (currentZone == 1) {
                                    if ((Battle.progress[0] >= 12) && (Battle.progress[0] <= 14)) {
                                        GameData.scheduleAt(GameData.vendorId, 1, false);
                                        GameData.placeAt(GameData.vendorId, 1);
                                        GameData.scheduleAt(14, 0, false);
                                        GameData.placeAt(14, 0);
                                        if (Battle.progress[0] == 12
                                                && (targetId != GameData.mentorId || !targetIsCharacter)) {
                                            profiles[Battle.indexOf(GameData.mentorId)].setAnimation(5, 0, -1);
                                            setTarget(GameData.mentorId, 0, 0, true);
                                        }
                                    }
                                    if (Battle.progress[0] == 29
                                            && (targetId != GameData.mentorId || !targetIsCharacter)) {
                                        setTarget(GameData.mentorId, 0, 0, true);
                                    }
                                    if (Battle.progress[0] == 31 && (targetId != 27 || targetIsCharacter)) {
                                        setTarget(27, 0, 0, false);
                                    }

                                    if (Battle.progress[0] >= 38 && Battle.progress[0] <= 41) {
                                        GameData.scheduleAt(GameData.rivalId, 1, false);
                                        GameData.placeAt(GameData.rivalId, 1);
                                        GameData.scheduleAt(GameData.partnerId, 2, false);
                                        GameData.placeAt(GameData.partnerId, 2);
                                        if ((targetId != GameData.rivalId || !targetIsCharacter)
                                                && Battle.progress[0] == 38) {
                                            setTarget(GameData.rivalId, 0, 0, true);
                                        }
                                    }

                                    if ((Battle.progress[0] == 43) || (Battle.progress[0] == 45)) {
                                        GameData.scheduleAt(GameData.partnerId, 2, false);
                                        GameData.placeAt(GameData.partnerId, 2);
                                        if ((targetId != GameData.partnerId || !targetIsCharacter)
                                                && Battle.progress[0] == 43) {
                                            setTarget(GameData.partnerId, 0, 0, true);
                                        }
                                    }

                                    if ((Battle.progress[0] == 42) || (Battle.progress[0] == 44)) {
                                        GameData.scheduleAt(GameData.rivalId, 1, false);
                                        GameData.placeAt(GameData.rivalId, 1);
                                        if ((targetId != GameData.rivalId || !targetIsCharacter)
                                                && Battle.progress[0] == 42) {
                                            setTarget(GameData.rivalId, 0, 0, true);
                                        }
                                    }
                                    // Steps 43 and 42 are timed scenes. 5000 ms after eventTime
                                    // they reset positions, send the mentor and the other
                                    // character to spot 4, and move on to 45 or 44. There, talking
                                    // to the partner or the rival continues the story.
                                    if (System.currentTimeMillis() - GameData.eventTime > 5000L
                                            && Battle.progress[0] == 43) {
                                        GameData.eventTime = 0L;
                                        GameData.resetPositions();
                                        setTarget(GameData.partnerId, 0, 0, true);
                                        Battle.progress[0] = 45;
                                        GameData.scheduleAt(GameData.mentorId, 4, false);
                                        GameData.scheduleAt(GameData.rivalId, 4, false);
                                    }
                                    if (System.currentTimeMillis() - GameData.eventTime > 5000L
                                            && Battle.progress[0] == 42) {
                                        GameData.eventTime = 0L;
                                        GameData.resetPositions();
                                        setTarget(GameData.rivalId, 0, 0, true);
                                        Battle.progress[0] = 44;
                                        GameData.scheduleAt(GameData.mentorId, 4, false);
                                        GameData.scheduleAt(GameData.partnerId, 4, false);
                                    }
                                }

                                // Zone 2 keeps the partner placed during steps 15 to 22 and 35 to
                                // 37, with character 4 targeted at step 15.
                                if (currentZone == 2) {
                                    if ((Battle.progress[0] >= 15) && (Battle.progress[0] <= 22)) {
                                        GameData.scheduleAt(GameData.partnerId, 2, false);
                                        GameData.placeAt(GameData.partnerId, 2);
                                        if ((targetId != 4 || !targetIsCharacter) && Battle.progress[0] == 15) {
                                            setTarget(4, 0, 0, true);
                                        }
                                    }
                                    if ((Battle.progress[0] == 37) || (Battle.progress[0] == 36)
                                            || (Battle.progress[0] == 35)) {
                                        GameData.scheduleAt(GameData.partnerId, 2, false);
                                        GameData.placeAt(GameData.partnerId, 2);
                                        if (targetId != GameData.partnerId || !targetIsCharacter) {
                                            setTarget(GameData.partnerId, 0, 0, true);
                                        }
                                    }
                                    // eventTriggered is raised by menus 3, 4 or 16 when the needed
                                    // character's stat 9 reaches its threshold. Consuming it here
                                    // moves step 6 to 7. At step 21 it moves to 22, opens area 0
                                    // and sets chapter 2 with goal zone 0.
                                    if ((Battle.progress[0] == 6) && GameData.eventTriggered) {
                                        GameData.eventTriggered = false;
                                        Battle.progress[0] = 7;
                                        GameData.say(602, 3);
                                        setTarget(4, 0, 0, true);
                                    }
                                    if ((Battle.progress[0] == 21) && GameData.eventTriggered) {
                                        GameData.eventTriggered = false;
                                        Battle.progress[0] = 22;
                                        GameData.say(606, GameData.partnerId);
                                        GameData.say(607, -1);
                                        GameData.say(624, -1);
                                        GameData.sayText(GloftNYN2.getString(607), -1);
                                        setTarget(9, 0, 0, false);
                                        GameData.unlockedAreas[0] = 1;
                                        chapter = 2;
                                        GameData.goalZone = 0;
                                    }
                                }

                                // Zone 0: character 10 is the target at steps 22 and 23, the
                                // partner and character 11 follow, then the rival and partner
                                // scenes from 46 to 49.
                                if (currentZone == 0) {
                                    if (Battle.progress[0] >= 22 && Battle.progress[0] <= 24
                                            && (targetId != 10 || !targetIsCharacter)
                                            && (Battle.progress[0] == 22 || Battle.progress[0] == 23)) {
                                        setTarget(10, 0, 0, true);
                                    }
                                    // The partner appears only 10000 ms after step 24 began, since
                                    // eventTime is set when 23 becomes 24. The hint line below is
                                    // queued once, after 2000 ms.
                                    if ((Battle.progress[0] >= 24) && (Battle.progress[0] <= 27)) {
                                        if (Battle.progress[0] == 24
                                                && System.currentTimeMillis() - GameData.eventTime > 10000L) {
                                            GameData.scheduleAt(GameData.partnerId, 1, false);
                                            GameData.placeAt(GameData.partnerId, 1);
                                        }
                                        if ((targetId != GameData.partnerId || !targetIsCharacter)
                                                && Battle.progress[0] == 24
                                                && System.currentTimeMillis() - GameData.eventTime > 10000L) {
                                            setTarget(GameData.partnerId, 0, 0, true);
                                        }
                                    }
                                    if (Battle.progress[0] == 24
                                            && System.currentTimeMillis() - GameData.eventTime > 2000L
                                            && !GameData.hintShown) {
                                        GameData.sayText(GloftNYN2.getString(621), GameData.partnerId);
                                        GameData.hintShown = true;
                                    }

                                    if ((Battle.progress[0] == 25) || (Battle.progress[0] == 26)) {
                                        GameData.scheduleAt(11, 2, false);
                                        GameData.placeAt(11, 2);
                                        GameData.scheduleAt(GameData.rivalId, 3, false);
                                        GameData.placeAt(GameData.rivalId, 3);
                                        if (targetId != 11 || !targetIsCharacter) {
                                            setTarget(11, 0, 0, true);
                                        }
                                    }
                                    // At step 27 the rival plays animation 8 and at 28 animation
                                    // 18, set again each frame while the step lasts.
                                    if ((Battle.progress[0] == 27) || (Battle.progress[0] == 28)) {
                                        GameData.scheduleAt(GameData.rivalId, 3, false);
                                        GameData.placeAt(GameData.rivalId, 3);
                                        if (Battle.progress[0] == 28) {
                                            profiles[Battle.indexOf(GameData.rivalId)].setAnimation(18, 0, -1);
                                        }
                                        if (Battle.progress[0] == 27) {
                                            profiles[Battle.indexOf(GameData.rivalId)].setAnimation(8, 0, -1);
                                        }
                                        if (targetId != GameData.rivalId || !targetIsCharacter) {
                                            setTarget(GameData.rivalId, 0, 0, true);
                                        }
                                    }

                                    if ((Battle.progress[0] == 46) || (Battle.progress[0] == 48)) {
                                        GameData.scheduleAt(GameData.rivalId, 1, false);
                                        GameData.placeAt(GameData.rivalId, 1);
                                        profiles[Battle.indexOf(GameData.rivalId)].setAnimation(18, 0, -1);
                                        if ((targetId != GameData.rivalId || !targetIsCharacter)
                                                && (Battle.progress[0] == 46)) {
                                            setTarget(GameData.rivalId, 0, 0, true);
                                        }
                                    }
                                    if ((Battle.progress[0] == 47) || (Battle.progress[0] == 49)) {
                                        GameData.scheduleAt(GameData.partnerId, 1, false);
                                        GameData.placeAt(GameData.partnerId, 1);
                                        if ((targetId != GameData.partnerId || !targetIsCharacter)
                                                && (Battle.progress[0] == 47)) {
                                            setTarget(GameData.partnerId, 0, 0, true);
                                        }
                                    }
                                    // Step 23 waits for character 10's stat 9 event. It then moves
                                    // to 24, targets 22 and starts eventTime for the timed checks
                                    // above.
                                    if (Battle.progress[0] == 23 && GameData.eventTriggered) {
                                        GameData.eventTriggered = false;
                                        Battle.progress[0] = 24;
                                        GameData.say(610, 10);
                                        setTarget(22, 0, 0, false);
                                        GameData.eventTime = System.currentTimeMillis();
                                    }
                                }

                                // Zone 3: character 12 is the target at 30 and 32, the rival at
                                // 34, and character 12 stays placed from step 33 on.
                                if (currentZone == 3) {
                                    if ((Battle.progress[0] == 30) && (targetId != 12 || !targetIsCharacter)) {
                                        setTarget(12, 0, 0, true);
                                    }

                                    // At step 34 the rival's stat 9 event (75 or more) moves the
                                    // story to 35 with chapter 3 and goal zone 2. Until then the
                                    // marker stays on the rival.
                                    if (Battle.progress[0] == 32) {
                                        if (targetId != 12 || !targetIsCharacter) {
                                            setTarget(12, 0, 0, true);
                                        }
                                    } else if (Battle.progress[0] == 34) {
                                        if (GameData.eventTriggered) {
                                            GameData.eventTriggered = false;
                                            Battle.progress[0] = 35;
                                            GameData.say(607, GameData.rivalId);
                                            setTarget(9, 0, 0, false);
                                            chapter = 3;
                                            GameData.goalZone = 2;
                                        }
                                        if (targetId != GameData.rivalId || !targetIsCharacter) {
                                            setTarget(GameData.rivalId, 0, 0, true);
                                        }
                                    }

                                    if (Battle.progress[0] >= 33) {
                                        GameData.scheduleAt(12, 0, false);
                                        GameData.placeAt(12, 0);
                                    }
                                }

                                // At the last two steps, confirm in zone 0 leaves for the final
                                // picture (state 18) with a reload.
                                if (currentZone == 0 && ((Battle.progress[0] == 48) || (Battle.progress[0] == 49))
                                        && actionHeld) {
                                    gameState = 18;
                                    reloadPending = true;
                                    stageIndex = -1;
                                }

                                // While GameData.targetShown is false, the marker is reapplied
                                // once: outside goalZone it points at 9, inside it at the story
                                // target. Step 41 is left alone, and targetId -2 skips it.
                                if (!GameData.targetShown && targetId != -2 && Battle.progress[0] != 41) {
                                    if (currentZone != GameData.goalZone) {
                                        setTarget(9, 0, 0, false);
                                    } else {
                                        setTarget(targetId, 0, 0, targetIsCharacter);
                                    }
                                    GameData.targetShown = true;
                                }

                                // At the last two steps the marker is cleared every frame.
                                if (Battle.progress[0] == 48 || Battle.progress[0] == 49) {
                                    setTarget(-1, 0, 0, false);
                                }
                            }
                            // Sub-screen logic. Each case asks for its follow-up through
                            // nextState, which takes effect at the end of the frame.
                            switch (screenCode) {
                                case 0: {
                                    // Until the hint is armed, walking holds timer 17 at 1. Idle
                                    // time grows with each frame's duration.
                                    if (!hintArmed) {
                                        GameData.timers[17] = 1L;
                                    }
                                    GameData.idleTime += frameDelta;
                                    // Keys 1 to 4 are read as held directions, and keys 7 to 10 as
                                    // single diagonal keys. A diagonal moves along one world axis
                                    // only. A lone left or right moves along both axes with
                                    // opposite signs, and a lone up or down along both with the
                                    // same sign. The third walk argument is 3 for moves that
                                    // include up and 2 otherwise.
                                    boolean left = keyStates[3] > 0;
                                    boolean right = keyStates[4] > 0;
                                    boolean up = keyStates[1] > 0;
                                    boolean down = keyStates[2] > 0;
                                    if ((up && right) || keyStates[8] > 0) {
                                        if (inputEnabled) {
                                            hero.walk(0, -721, 3, 0);
                                        }
                                    } else if ((up && left) || keyStates[7] > 0) {
                                        if (inputEnabled) {
                                            hero.walk(-721, 0, 3, 1);
                                        }
                                    } else if ((down && right) || keyStates[10] > 0) {
                                        if (inputEnabled) {
                                            hero.walk(721, 0, 2, 0);
                                        }
                                    } else if ((down && left) || keyStates[9] > 0) {
                                        if (inputEnabled) {
                                            hero.walk(0, 721, 2, 1);
                                        }
                                    } else if (right) {
                                        if (inputEnabled) {
                                            hero.walk(512, -512, 2, 0);
                                        }
                                    } else if (left) {
                                        if (inputEnabled) {
                                            hero.walk(-512, 512, 2, 1);
                                        }
                                    } else if (up) {
                                        if (inputEnabled) {
                                            hero.walk(-768, -768, 3, player.facing);
                                        }
                                    } else if (down) {
                                        if (inputEnabled) {
                                            hero.walk(768, 768, 2, player.facing);
                                        }
                                    }

                                    // Confirm acts on what Battle has selected, checked in this
                                    // order: a character, an object, an exit.
                                    if (actionHeld && inputEnabled) {
                                        queueDepth = 0;

                                        if (Battle.selectedCharacter >= 0) {
                                            GameData selected;
                                            // data[7] of -1 means no stored facing. It takes the
                                            // character sprite's current facing before the talk.
                                            if ((selected = profiles[Battle.selectedCharacter]).data[7] == -1) {
                                                selected.data[7] = (byte) sprites[selected.data[5]].facing;
                                            }
                                            // storyId is read from the character's data[13]. The
                                            // chain below compares it with fixed ids and with
                                            // GameData's mentor, vendor, partner and rival ids.
                                            int storyId = Battle.idOf(selected.data[13]);
                                            // handled starts true. Every branch that uses the
                                            // press leaves with break interaction. Falling off the
                                            // end sets it false, so Battle.interact opens the
                                            // normal conversation.
                                            GameData.handled = true;

                                            // talking to a character advances the story
                                            interaction: {
                                                // Characters without a story id: kinds 57 and 53 in
                                                // data[2] count as handled, so no conversation opens
                                                // for them.
                                                if (storyId == -1) {
                                                    if (selected.data[2] == 57 || selected.data[2] == 53) {
                                                        break interaction;
                                                    }
                                                    if (selected.data[2] == 60) {
                                                    }
                                                } else if (storyId == GameData.mentorId) {
                                                    // progress[1] == 1 marks the opening talk with the
                                                    // mentor. It queues three lines and resets both
                                                    // progress entries to 0.
                                                    if (Battle.progress[1] == 1) {
                                                        setTarget(GameData.mentorId, 0, 0, true);
                                                        GameData.say(604, GameData.mentorId);
                                                        GameData.sayText(GloftNYN2.getString(605), -1);
                                                        GameData.say(605, -1);
                                                        Battle.progress[0] = 0;
                                                        Battle.progress[1] = 0;
                                                        break interaction;
                                                    }
                                                    // Step 4 with the mentor opens area 2, sets chapter
                                                    // 1 and goal zone 2, and moves to step 5.
                                                    if (Battle.progress[0] == 4) {
                                                        setTarget(9, 0, 0, false);
                                                        GameData.say(611, GameData.mentorId);
                                                        GameData.say(613, GameData.mentorId);
                                                        GameData.say(612, -1);
                                                        GameData.say(615, -1);
                                                        GameData.sayText(GloftNYN2.getString(612), -1);
                                                        GameData.unlockedAreas[2] = 1;
                                                        chapter = 1;
                                                        GameData.goalZone = 2;
                                                        Battle.progress[0] = 5;
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 12) {
                                                        Battle.progress[0] = 13;
                                                        GameData.say(608, GameData.mentorId);
                                                        GameData.say(609, GameData.mentorId);
                                                        setTarget(GameData.vendorId, 0, 0, true);
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 29) {
                                                        Battle.progress[0] = 30;
                                                        GameData.say(600, GameData.mentorId);
                                                        GameData.say(601, GameData.mentorId);
                                                        GameData.say(611, GameData.mentorId);
                                                        GameData.sayText(GloftNYN2.getString(610), GameData.rivalId);
                                                        setTarget(9, 0, 0, false);
                                                        GameData.hintShown = false;
                                                        GameData.unlockedAreas[3] = 1;
                                                        chapter = 3;
                                                        GameData.goalZone = 3;
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 40) {
                                                        Battle.progress[0] = 41;
                                                        GameData.say(602, GameData.mentorId);
                                                        GameData.say(603, GameData.mentorId);
                                                        GameData.say(611, -1);
                                                        GameData.sayText(GloftNYN2.getString(611), -1);
                                                        setTarget(-1, 0, 0, false);
                                                        break interaction;
                                                    }
                                                } else if (storyId == GameData.vendorId) {
                                                    // Step 13 needs 250 in the hero's stats[24] and
                                                    // takes it. The vendor's object entry (index from
                                                    // data[14], read unsigned) gets field 8 set to 3,
                                                    // the vendor plays animation 52, and the story moves
                                                    // to 15.
                                                    if (Battle.progress[0] == 13 && profiles[0].stats[24] >= 250) {
                                                        GameData.say(613, GameData.vendorId);
                                                        GameData.say(610, GameData.vendorId);
                                                        GameData.say(611, -1);
                                                        GameData.sayText(GloftNYN2.getString(611), -1);
                                                        Battle.objects[profiles[Battle.indexOf(GameData.vendorId)].data[14]
                                                                & 0xff][8] = 3;
                                                        profiles[Battle.indexOf(GameData.vendorId)].setAnimation(52, 0, -1);
                                                        profiles[0].stats[24] -= 250;
                                                        chapter = 2;
                                                        GameData.goalZone = 2;
                                                        Battle.progress[0] = 15;
                                                        setTarget(9, 0, 0, false);
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 13) {
                                                        GameData.say(614, -1);
                                                        break interaction;
                                                    }
                                                } else if (storyId == 12) {
                                                    if (Battle.progress[0] == 30) {
                                                        if (!GameData.hintShown) {
                                                            GameData.hintShown = true;
                                                            GameData.say(602, 12);
                                                            GameData.say(612, 12);
                                                        }
                                                        if (profiles[0].stats[24] >= 500) {
                                                            GameData.hintShown = false;
                                                            Battle.progress[0] = 31;
                                                            GameData.say(603, -1);
                                                            GameData.sayText(GloftNYN2.getString(603), -1);
                                                            setTarget(9, 0, 0, false);
                                                            profiles[0].stats[24] -= 500;
                                                            chapter = 3;
                                                            GameData.goalZone = 1;
                                                            break interaction;
                                                        }
                                                        GameData.say(613, 12);
                                                        setTarget(12, 0, 0, true);
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 32) {
                                                        // Step 32 passes only with one of two exact triples
                                                        // of the hero's stats 0, 4 and 6: (0, 5, 3) or (1,
                                                        // 4, 4). && binds tighter than ||, so each triple is
                                                        // tested as a whole.
                                                        if (profiles[Battle.indexOf(0)].stats[0] == 0
                                                                && profiles[Battle.indexOf(0)].stats[4] == 5
                                                                && profiles[Battle.indexOf(0)].stats[6] == 3
                                                                || profiles[Battle.indexOf(0)].stats[0] == 1
                                                                && profiles[Battle.indexOf(0)].stats[4] == 4
                                                                && profiles[Battle.indexOf(0)].stats[6] == 4) {
                                                            Battle.progress[0] = 33;
                                                            GameData.say(604, 12);
                                                            setTarget(GameData.rivalId, 0, 0, true);
                                                            Battle.objects[profiles[Battle.indexOf(12)].data[14] & 0xff][8] = 0;
                                                            profiles[Battle.indexOf(12)].setAnimation(52, 0, -1);
                                                            break interaction;
                                                        }
                                                        GameData.say(614, 12);
                                                        setTarget(12, 0, 0, true);
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 31 && (profiles[Battle.indexOf(0)].stats[0] != 0
                                                            || profiles[Battle.indexOf(0)].stats[4] != 5
                                                            || profiles[Battle.indexOf(0)].stats[6] != 3)
                                                            && (profiles[Battle.indexOf(0)].stats[0] != 1
                                                            || profiles[Battle.indexOf(0)].stats[4] != 4
                                                            || profiles[Battle.indexOf(0)].stats[6] != 4)) {
                                                        GameData.say(614, 12);
                                                        break interaction;
                                                    }
                                                } else if (storyId == 3) {
                                                    if (Battle.progress[0] == 5) {
                                                        Battle.progress[0] = 6;
                                                        GameData.say(600, 3);
                                                        GameData.say(601, -1);
                                                        setTarget(3, 0, 0, true);
                                                        break interaction;
                                                    }
                                                } else if (storyId == 4) {
                                                    // Character 4 drives steps 7, 9, 11 and 15. Each
                                                    // talk queues lines and points the marker at the
                                                    // next place (23, 7 or 9).
                                                    if (Battle.progress[0] == 7) {
                                                        Battle.progress[0] = 8;
                                                        GameData.say(603, 4);
                                                        GameData.say(604, 4);
                                                        setTarget(23, 0, 0, false);
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 9) {
                                                        Battle.progress[0] = 10;
                                                        GameData.say(605, 4);
                                                        setTarget(7, 0, 0, false);
                                                        break interaction;
                                                    }
                                                    // Step 11 pays 400 into stats[24], clears
                                                    // rewardPending, sets timer 13 to 720, chapter 1 and
                                                    // goal zone 1, and moves to step 12.
                                                    if (Battle.progress[0] == 11) {
                                                        setTarget(9, 0, 0, false);
                                                        GameData.say(501, 4);
                                                        GameData.say(606, 4);
                                                        GameData.sayText(GloftNYN2.getString(607), GameData.mentorId);
                                                        profiles[0].stats[24] += 400;
                                                        Battle.rewardPending = false;
                                                        GameData.timers[13] = 720L;
                                                        chapter = 1;
                                                        GameData.goalZone = 1;
                                                        Battle.progress[0] = 12;
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 15) {
                                                        Battle.progress[0] = 16;
                                                        GameData.say(600, 4);
                                                        setTarget(7, 0, 0, false);
                                                        break interaction;
                                                    }
                                                    // From step 11 on, each time rewardPending is set
                                                    // again, the next talk with character 4 pays another
                                                    // 400.
                                                    if (Battle.rewardPending && Battle.progress[0] >= 11) {
                                                        GameData.say(501, 4);
                                                        profiles[0].stats[24] += 400;
                                                        Battle.rewardPending = false;
                                                        break interaction;
                                                    }
                                                } else if (storyId == GameData.partnerId) {
                                                    if (Battle.progress[0] == 17) {
                                                        Battle.progress[0] = 18;
                                                        GameData.say(601, GameData.partnerId);
                                                        GameData.say(602, GameData.partnerId);
                                                        setTarget(7, 0, 0, false);
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 19) {
                                                        // Step 19 with the partner goes straight to 21 when
                                                        // the partner's stat 9 is 35 or more. Otherwise it
                                                        // goes to 20, which needs one more talk.
                                                        if (profiles[Battle.indexOf(GameData.partnerId)].stats[9] >= 35) {
                                                            Battle.progress[0] = 21;
                                                        } else {
                                                            Battle.progress[0] = 20;
                                                        }
                                                        GameData.say(603, GameData.partnerId);
                                                        GameData.say(604, -1);
                                                        GameData.sayText(GloftNYN2.getString(604), -1);
                                                        setTarget(GameData.partnerId, 0, 0, true);
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 20) {
                                                        Battle.progress[0] = 21;
                                                        GameData.say(605, GameData.partnerId);
                                                        setTarget(GameData.partnerId, 0, 0, true);
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 24) {
                                                        GameData.hintShown = false;
                                                        Battle.progress[0] = 25;
                                                        GameData.say(611, GameData.partnerId);
                                                        GameData.scheduleAt(11, 2, false);
                                                        GameData.placeAt(11, 2);
                                                        GameData.scheduleAt(GameData.rivalId, 3, false);
                                                        GameData.placeAt(GameData.rivalId, 3);
                                                        setTarget(11, 0, 0, true);
                                                        Battle.objects[profiles[Battle.indexOf(GameData.partnerId)].data[14]
                                                                & 0xff][8] = 4;
                                                        profiles[Battle.indexOf(GameData.partnerId)].setAnimation(52, 0, -1);
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 35) {
                                                        Battle.progress[0] = 36;
                                                        GameData.say(608, GameData.partnerId);
                                                        GameData.say(615, -1);
                                                        GameData.sayText(GloftNYN2.getString(615), -1);
                                                        setTarget(GameData.partnerId, 0, 0, true);
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 37) {
                                                        GameData.bonusActive = false;
                                                        Battle.progress[0] = 38;
                                                        GameData.say(609, GameData.partnerId);
                                                        setTarget(9, 0, 0, false);
                                                        chapter = 4;
                                                        GameData.goalZone = 1;
                                                        break interaction;
                                                    }
                                                    // Step 41 moves to 43 and starts eventTime for the
                                                    // 5000 ms timed scene in zone 1.
                                                    if (Battle.progress[0] == 41) {
                                                        Battle.progress[0] = 43;
                                                        GameData.eventTime = System.currentTimeMillis();
                                                        GameData.say(607, GameData.partnerId);
                                                        GameData.say(608, GameData.partnerId);
                                                        GameData.say(609, GameData.partnerId);
                                                        GameData.say(612, GameData.rivalId);
                                                        setTarget(-1, 0, 0, false);
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 45) {
                                                        Battle.progress[0] = 47;
                                                        GameData.say(610, GameData.partnerId);
                                                        setTarget(9, 0, 0, false);
                                                        Battle.objects[profiles[Battle.indexOf(GameData.partnerId)].data[14]
                                                                & 0xff][8] = 3;
                                                        profiles[Battle.indexOf(GameData.partnerId)].setAnimation(52, 0, -1);
                                                        chapter = 5;
                                                        GameData.goalZone = 0;
                                                        break interaction;
                                                    }
                                                    // Step 47 in zone 0 ends the partner route at 49.
                                                    // Input is turned off, HUD sprite 17 switches to
                                                    // animation 49, and eventTime starts the 2000 ms
                                                    // delay of the final prompt.
                                                    if (Battle.progress[0] == 47 && currentZone == 0) {
                                                        Battle.progress[0] = 49;
                                                        GameData.say(603, GameData.partnerId);
                                                        GameData.say(604, GameData.partnerId);
                                                        GameData.say(605, GameData.partnerId);
                                                        GameData.eventTime = System.currentTimeMillis();
                                                        uiSprites[17].animation = 49;
                                                        hudDirty = true;
                                                        inputEnabled = false;
                                                        break interaction;
                                                    }
                                                } else if (storyId == 10) {
                                                    if (Battle.progress[0] == 22) {
                                                        Battle.progress[0] = 23;
                                                        GameData.say(608, 10);
                                                        GameData.say(609, 10);
                                                        setTarget(10, 0, 0, true);
                                                        break interaction;
                                                    }
                                                } else if (storyId == 11) {
                                                    if (Battle.progress[0] == 25) {
                                                        if (!GameData.hintShown) {
                                                            GameData.say(612, 11);
                                                            GameData.say(613, GameData.rivalId);
                                                            GameData.say(614, 11);
                                                            GameData.hintShown = true;
                                                        }
                                                        if (profiles[0].stats[14] < 60) {
                                                            GameData.say(618, 11);
                                                            break interaction;
                                                        }
                                                        GameData.hintShown = false;
                                                        GameData.say(615, -1);
                                                        GameData.sayText(GloftNYN2.getString(615), -1);
                                                        Battle.progress[0] = 26;
                                                        setTarget(11, 0, 0, true);
                                                        break interaction;
                                                    }
                                                } else if (storyId == GameData.rivalId) {
                                                    if (Battle.progress[0] == 27) {
                                                        GameData.say(616, GameData.rivalId);
                                                        GameData.say(617, GameData.rivalId);
                                                        // Raises the rival's stat 9 by 40 and clamps the
                                                        // result to 40..100. From 70 it becomes 100. From
                                                        // -10 it becomes 30 and is then raised to 40.
                                                        profiles[Battle.indexOf(GameData.rivalId)].stats[9] += 40;
                                                        if (profiles[Battle.indexOf(GameData.rivalId)].stats[9] > 100) {
                                                            profiles[Battle.indexOf(GameData.rivalId)].stats[9] = 100;
                                                        } else if (profiles[Battle.indexOf(GameData.rivalId)].stats[9] < 40) {
                                                            profiles[Battle.indexOf(GameData.rivalId)].stats[9] = 40;
                                                        }
                                                        Battle.progress[0] = 28;
                                                        setTarget(GameData.rivalId, 0, 0, true);
                                                        profiles[Battle.indexOf(GameData.rivalId)].setAnimation(18, 0, -1);
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 33) {
                                                        Battle.progress[0] = 34;
                                                        GameData.say(605, GameData.rivalId);
                                                        if (profiles[Battle.indexOf(GameData.rivalId)].stats[9] <= 55) {
                                                            GameData.say(606, GameData.rivalId);
                                                        }
                                                        setTarget(GameData.rivalId, 0, 0, true);
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 38 && currentZone == 1) {
                                                        Battle.progress[0] = 40;
                                                        GameData.say(600, GameData.rivalId);
                                                        GameData.say(601, GameData.partnerId);
                                                        setTarget(GameData.mentorId, 0, 0, true);
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 41 && currentZone == 1) {
                                                        Battle.progress[0] = 42;
                                                        GameData.eventTime = System.currentTimeMillis();
                                                        GameData.say(604, GameData.rivalId);
                                                        GameData.say(605, GameData.rivalId);
                                                        GameData.say(606, GameData.rivalId);
                                                        GameData.say(613, GameData.partnerId);
                                                        setTarget(-1, 0, 0, false);
                                                        break interaction;
                                                    }
                                                    if (Battle.progress[0] == 44 && currentZone == 1) {
                                                        Battle.progress[0] = 46;
                                                        GameData.say(610, GameData.rivalId);
                                                        Battle.objects[profiles[Battle.indexOf(GameData.rivalId)].data[14]
                                                                & 0xff][8] = 3;
                                                        profiles[Battle.indexOf(GameData.rivalId)].setAnimation(52, 0, -1);
                                                        setTarget(9, 0, 0, false);
                                                        chapter = 5;
                                                        GameData.goalZone = 0;
                                                        break interaction;
                                                    }
                                                    // Step 46 in zone 0 ends the rival route at 48, the
                                                    // same way as the partner's step 47.
                                                    if (Battle.progress[0] == 46 && currentZone == 0) {
                                                        Battle.progress[0] = 48;
                                                        GameData.say(600, GameData.rivalId);
                                                        GameData.say(601, GameData.rivalId);
                                                        GameData.say(602, GameData.rivalId);
                                                        GameData.eventTime = System.currentTimeMillis();
                                                        uiSprites[17].animation = 49;
                                                        hudDirty = true;
                                                        inputEnabled = false;
                                                        break interaction;
                                                    }
                                                }
                                                GameData.handled = false;
                                            }

                                            // An unhandled press opens Battle's normal
                                            // interaction. A handled one drops the character
                                            // selection.
                                            if (!GameData.handled) {
                                                Battle.interact(backBuffer, true);
                                            } else if (GameData.handled) {
                                                Battle.selectedCharacter = -1;
                                            }
                                        } else if (Battle.selectedObject >= 0) {
                                            if (Battle.objects[Battle.selectedObject][0] == 22) {
                                                if (Battle.progress[0] >= 24) {
                                                    Battle.openPanel(backBuffer, 3);
                                                } else {
                                                    GameData.say(623, -1);
                                                }
                                            } else {
                                                Battle.openPanel(backBuffer, 3);
                                            }
                                        } else if (Battle.selectedExit >= 0) {
                                            // Exits are blocked at step 3: the press moves the
                                            // story to 4 and sends the hero to the mentor instead.
                                            // Otherwise the zone is recorded, the game stored with
                                            // saveFlag 1 and the travel map (state 9) opened. The
                                            // break skips the rest of this sub-screen.
                                            if (Battle.progress[0] != 3) {
                                                stageIndex = -1;
                                                originZone = currentZone;
                                                gameState = 9;
                                                saveFlag = 1;
                                                saveGameRecord(true, false, false);
                                                break;
                                            }
                                            Battle.progress[0] = 4;
                                            setTarget(GameData.mentorId, 0, 0, true);
                                            GameData.say(614, GameData.mentorId);
                                        }
                                    }
                                    // && binds before ||. Play stays here when key 13 is not
                                    // pressed and either flag 0x100 is clear or fewer than 1500
                                    // clock units have passed since the last action. It also stays
                                    // whenever input is off or confirm is held. Otherwise sound
                                    // stops and the page screen opens on tab 24, page 0, with the
                                    // flag cleared.
                                    if (keyStates[13] >= 0 && ((GameData.flags & 0x100) != 256
                                            || Battle.clock - GameData.lastActionTime < 1500L) || !inputEnabled || actionHeld) {
                                        // Key 14 or a reload opens the in-game menu. Both -2 and
                                        // -1 make sub-screen 32 rebuild its entries.
                                        if ((keyStates[14] < 0 || dirtyFlag) && inputEnabled) {
                                            screenCode = 32;
                                            if (dirtyFlag) {
                                                stageIndex = -2;
                                            } else {
                                                stageIndex = -1;
                                            }
                                        }

                                        // For the first 6000 ms of idling, the player keeps a
                                        // still animation chosen by the parity of the current one:
                                        // odd gives 1, even gives 0. After that, a finished
                                        // animation falls back to 0.
                                        if (GameData.idleTime > 0L) {
                                            if (GameData.idleTime < 6000L) {
                                                if ((player.animation & 1) == 1) {
                                                    player.setAnimation(1);
                                                } else {
                                                    player.setAnimation(0);
                                                }
                                            } else if (player.isAnimationDone()) {
                                                player.setAnimation(0);
                                            }
                                        }
                                        // Moving out of the current area runs Battle.enterArea for
                                        // the new spot, but not while another sub-screen is
                                        // already requested.
                                        if (nextState == -1 && !Battle.isInArea(hero.pos[0], hero.pos[1]) && inputEnabled) {
                                            Battle.enterArea(hero.pos[0], hero.pos[1]);
                                        }
                                        // Queued messages take over once this sub-screen has run a
                                        // frame and the camera is not scrolling.
                                        if (subTimer > 0 && !Battle.scrolling && GameData.messages.size() > 0) {
                                            nextState = 17;
                                        }
                                        break;
                                    }
                                    GloftNYN2.stopSound();
                                    gameState = 10;
                                    screenCode = 24;
                                    reloadPending = true;
                                    pageIndex = 0;
                                    GameData.flags &= ~0x100;
                                    subTimer = 0;
                                    break;
                                }

                                case 2: {
                                    if (subTimer == 0) {
                                        Battle.redraw(backBuffer, false, true);
                                    }
                                    // Field 5 of the action code is the action type. Its cost is
                                    // previewed (last argument true) against stats[24], and an
                                    // action that costs more drops back to walking.
                                    int actionType = Battle.fieldOf(Battle.actionCodes[selectedIndex], 5);
                                    int costIndex = Battle.actionCosts[Battle.lookup(actionType, -1)];
                                    if (Battle.applyCost(profiles[0], Battle.costData, costIndex + 5, false,
                                            true) > hero.stats[24]) {
                                        nextState = 0;
                                        break;
                                    }
                                    int code;
                                    int type;
                                    int slot = Battle.lookup(type = Battle.fieldOf(code = Battle.actionCodes[selectedIndex], 5), -1);
                                    lastActionType = type;
                                    int duration = Battle.lookup(type, 3);
                                    long lastUse;
                                    // readyAt adds duration whole seconds after the last use:
                                    // duration * 60 * 1000 / 60 equals duration * 1000, so 3 gives
                                    // 3000 clock units.
                                    long readyAt = (lastUse = Battle.lastUsed[slot]) + duration * 60L * 1000L / 60L;
                                    if (lastUse != 0L && Battle.clock < readyAt) {
                                        Battle.performAction(code);
                                        break;
                                    }
                                    Battle.performAction(code);
                                    break;
                                }

                                case 3:
                                case 4:
                                case 16:
                                    // Action menus 3, 4 and 16 watch for a story character's stat
                                    // 9 to reach its threshold: 35, or 75 for the rival at step
                                    // 34. When it does, the menu is left for walking and
                                    // eventTriggered goes to the next frame's story checks.
                                    if (Battle.progress[0] == 6 && currentZone == 2) {
                                        if (profiles[Battle.indexOf(3)].stats[9] >= 35) {
                                            GameData.eventTriggered = true;
                                            GameData.handled = true;
                                            screenCode = 0;
                                        }
                                    } else if (Battle.progress[0] == 21 && currentZone == 2) {
                                        if (profiles[Battle.indexOf(GameData.partnerId)].stats[9] >= 35) {
                                            GameData.eventTriggered = true;
                                            GameData.handled = true;
                                            screenCode = 0;
                                        }
                                    } else if (Battle.progress[0] == 23 && currentZone == 0) {
                                        if (profiles[Battle.indexOf(10)].stats[9] >= 35) {
                                            GameData.eventTriggered = true;
                                            GameData.handled = true;
                                            screenCode = 0;
                                        }
                                    } else if (Battle.progress[0] == 34 && currentZone == 3
                                            && profiles[Battle.indexOf(GameData.rivalId)].stats[9] >= 75) {
                                        GameData.eventTriggered = true;
                                        GameData.handled = true;
                                        screenCode = 0;
                                    }

                                    // screenCode may have just been set to 0 above, so after an
                                    // event advance gets true. Menu 16 passes false only while it
                                    // stays open.
                                    if (screenCode == 16) {
                                        advance(false);
                                    } else {
                                        advance(true);
                                    }

                                    if (subTimer == 0) {
                                        Battle.drawWorld(backBuffer);
                                        Battle.redraw(backBuffer, false, true);
                                    }

                                    // Idle time restarts, so the bubble and the idle animation
                                    // wait again.
                                    GameData.idleTime = 0L;
                                    break;

                                case 5: {
                                    if (subTimer == 0) {
                                        Battle.redraw(backBuffer, false, true);
                                    }
                                    Sprite actor = sprites[0];
                                    boolean loopDone = false;

                                    // loopTarget 1 to 126 asks for that many completed animation
                                    // loops, counted on each frame the player's animation reports
                                    // done. Any other value finishes at once. Example: target 3
                                    // ends on the frame the third completion is seen.
                                    if (Battle.loopTarget > 0 && Battle.loopTarget < 127) {
                                        if (actor.isAnimationDone()) {
                                            Battle.loopCount++;
                                        }
                                        if (Battle.loopCount == Battle.loopTarget) {
                                            loopDone = true;
                                        }
                                    } else {
                                        loopDone = true;
                                    }

                                    if (loopDone) {
                                        int actionType = Battle.fieldOf(Battle.currentAction, 5);
                                        Battle.effect.start(Battle.effectId);
                                        Battle.actionActive = false;
                                        int costIndex = Battle.actionCosts[Battle.lookup(actionType, -1)];

                                        // The clock jumps up to clockLimit if it has not reached
                                        // it, and normal speed (100) returns.
                                        if (Battle.clock < Battle.clockLimit) {
                                            Battle.clock = Battle.clockLimit;
                                        }
                                        Battle.clockSpeed = 100L;
                                        // The same cost call as in sub-screen 2, now with false as
                                        // the last argument, where sub-screen 2 only previews the
                                        // amount.
                                        Battle.applyCost(profiles[0], Battle.costData, costIndex + 5, false, false);

                                        actor.setAnimation(0);
                                        profiles[0].pos[0] = savedPosition[0];
                                        profiles[0].pos[1] = savedPosition[1];

                                        // With no target the view is restored and a full repaint
                                        // follows. Otherwise values[48] and values[49] are
                                        // compared: on a mismatch stats[24] takes values[48] and
                                        // sub-screen 6 follows, otherwise 7.
                                        if (Battle.targets[0] == null) {
                                            GameData.restoreView();
                                            dirtyFlag = true;
                                            break;
                                        }
                                        int earned = Battle.values[48];
                                        if (Battle.values[49] != earned) {
                                            profiles[0].stats[24] = earned;
                                            nextState = 6;
                                            break;
                                        }
                                        nextState = 7;
                                        break;
                                    }
                                    Battle.waitTicks++;
                                    break;
                                }

                                case 11: {
                                    // Checks, in order, whether the action may run. An exit
                                    // request or an action limit shows a line and goes to messages
                                    // (17). The mentor with pending mode 3, or character 8 or 9
                                    // before step 27 depending on the hero's stats[0], refuses
                                    // with a line and returns to walking.
                                    if (cannotAfford) {
                                        GameData.say(502, -1);
                                        screenCode = 17;
                                        break;
                                    }
                                    if (GameData.actionLimit != -1) {
                                        GameData.say(497 + GameData.actionLimit, -1);
                                        screenCode = 17;
                                        break;
                                    }
                                    if (Battle.selectedCharacter == Battle.indexOf(GameData.mentorId) && topMenuRow == 3
                                            && subMenuRow != -1) {
                                        GameData.say(495, GameData.mentorId);
                                        subMenuRow = -1;
                                        nextState = 0;
                                        break;
                                    }
                                    if (Battle.progress[0] < 27 && (Battle.selectedCharacter == Battle.indexOf(8)
                                            && profiles[0].stats[0] == 0
                                            || Battle.selectedCharacter == Battle.indexOf(9) && profiles[0].stats[0] == 1)) {
                                        GameData.say(504, -1);
                                        nextState = 0;
                                        break;
                                    }
                                    if (subTimer == 0) {
                                        Battle.redraw(backBuffer, false, true);
                                    }
                                    // row is the action's record offset in actionTable. Offsets 5
                                    // to 8 hold the animation, x, y and effect byte, and offset 10
                                    // the cost data used in sub-screen 14.
                                    int row = GameData.actionOffset(Battle.actionRow, Battle.actionColumn);
                                    byte effect = GameData.actionTable[row + 8];
                                    // First choice 1 with a second choice of 0, 1 or 2 needs at
                                    // least 20, 100 or 50 in stats[24]. With less, the player
                                    // returns to walking and the HUD is refreshed.
                                    if (commandQueue[0] == 1 && commandQueue[1] == 0 && profiles[0].stats[24] < 20) {
                                        nextState = 0;
                                        hudDirty = true;
                                        break;
                                    }
                                    if (commandQueue[0] == 1 && commandQueue[1] == 1 && profiles[0].stats[24] < 100) {
                                        nextState = 0;
                                        hudDirty = true;
                                        break;
                                    }
                                    if (commandQueue[0] == 1 && commandQueue[1] == 2 && profiles[0].stats[24] < 50) {
                                        nextState = 0;
                                        hudDirty = true;
                                        break;
                                    }
                                    // stepAction moves toward the spot each frame. Once ready and
                                    // reached, the animation starts at the record's x and y,
                                    // effects above 0 start a fade in, and sub-screen 12 waits for
                                    // the action to finish.
                                    if (Battle.actionReady && Battle.targetReached) {
                                        Battle.actionX = GameData.actionTable[row + 6] & 0xff;
                                        Battle.actionY = GameData.actionTable[row + 7] & 0xff;
                                        player.animation = -1;
                                        player.setAnimation(GameData.actionTable[row + 5] & 0xff);
                                        Battle.actionReady = false;
                                        Battle.targetReached = false;
                                        Battle.stepAction();
                                        if (effect > 0) {
                                            GameData.effectTarget = -1;
                                            GameData.fade(true, 50);
                                        }
                                        nextState = 12;
                                        break;
                                    }
                                    Battle.stepAction();
                                    break;
                                }

                                case 12:
                                    if (subTimer == 0) {
                                        Battle.redraw(backBuffer, false, true);
                                    }
                                    if (Battle.actionReady && Battle.targetReached) {
                                        GameData.fade(false, 50);
                                        nextState = 14;
                                    } else {
                                        Battle.stepAction();
                                    }
                                    // Each frame here adds a fixed 100 to the game clock, so a
                                    // 20-frame action passes 2000 clock units whatever the real
                                    // frame time.
                                    Battle.clock += 100L;
                                    break;

                                case 13:
                                    if (actionHeld) {
                                        // With more than one message queued, the second becomes
                                        // current and the list is cleared. Otherwise confirm moves
                                        // on to sub-screen 14.
                                        if (GameData.messages.size() > 1) {
                                            GameData.currentMessage = (String) GameData.messages.elementAt(1);
                                            GameData.messages.removeAllElements();
                                            GameData.endConversation();
                                            break;
                                        }
                                        nextState = 14;
                                        GameData.currentMessage = null;
                                    }
                                    break;

                                case 14: {
                                    // Applies the finished action: the cost at record offset 10 to
                                    // the hero, and the effect byte at offset 8 to the listener's
                                    // value 9. The selection then moves to the last action and
                                    // menu 7 is shown.
                                    GameData.pendingChoice = null;
                                    GameData.listener = profiles[Battle.selectedCharacter];
                                    int row = GameData.actionOffset(Battle.actionRow, Battle.actionColumn);
                                    Battle.applyCost(hero, GameData.actionTable, row + 10, false, false);
                                    effectCode = GameData.actionTable[row + 8];
                                    GameData.listener.applyEffect(9, effectCode);
                                    selectedIndex = (byte) (actionCount - 1);
                                    nextState = 7;
                                    break;
                                }

                                case 15: {
                                    // Ends a conversation. The queue entries 0, 1 and 2 are read as
                                    // a pattern (first, second, third), and a match at the right
                                    // story step advances it. Queued messages are shown first (17).
                                    // A handled match ends the talk, and anything else reopens
                                    // panel 4.
                                    GameData character = profiles[Battle.selectedCharacter];
                                    GameData.talkingTo = Battle.selectedCharacter;
                                    player.setAnimation(0);
                                    Battle.updateBubbles();
                                    GameData.pendingChoice = null;
                                    uiSprites[18].animation = -1;
                                    character.busy = false;
                                    if (queueDepth <= 0) {
                                        queueDepth = 0;
                                        nextState = 0;
                                        dirtyFlag = true;
                                        character.endTalk();
                                        break;
                                    }
                                    byte first = commandQueue[0];
                                    byte second = commandQueue[1];
                                    byte third = commandQueue[2];
                                    int storyId = Battle.idOf(character.data[13]);
                                    // Pattern 1, any choice, empty, with the mentor at step 0:
                                    // target 27 and step 1.
                                    if (first == 1 && second != -1 && third == -1) {
                                        if (Battle.progress[0] == 0 && storyId == GameData.mentorId) {
                                            setTarget(27, 0, 0, false);
                                            GameData.say(606, GameData.mentorId);
                                            GameData.say(608, GameData.mentorId);
                                            Battle.progress[0] = 1;
                                            GameData.handled = true;
                                        }
                                    } else if (first == 2 && second == 3) {
                                        // Pattern 2, 3 with the rival at step 28 and its stat 9 at
                                        // 35 or more moves to 29, chapter 3 and goal zone 1.
                                        if (Battle.progress[0] == 28 && storyId == GameData.rivalId
                                                && profiles[Battle.indexOf(GameData.rivalId)].stats[9] >= 35) {
                                            setTarget(9, 0, 0, false);
                                            Battle.progress[0] = 29;
                                            GameData.sayText(GloftNYN2.getString(620), GameData.mentorId);
                                            profiles[Battle.indexOf(GameData.rivalId)].setAnimation(18, 0, -1);
                                            chapter = 3;
                                            GameData.goalZone = 1;
                                            GameData.handled = true;
                                        }
                                    } else if (first == 2 && second == 1) {
                                        // Pattern 2, 1 with the partner at step 36 and stat 9 at
                                        // 35 or more moves to 37.
                                        if (Battle.progress[0] == 36 && storyId == GameData.partnerId
                                                && profiles[Battle.indexOf(GameData.partnerId)].stats[9] >= 35) {
                                            Battle.progress[0] = 37;
                                            setTarget(GameData.partnerId, 0, 0, true);
                                            GameData.handled = true;
                                        }
                                    } else if (first == 3 && Battle.progress[0] == 26 && storyId == 11) {
                                        GameData.say(619, 11);
                                        setTarget(GameData.rivalId, 0, 0, true);
                                        Battle.progress[0] = 27;
                                        Battle.objects[profiles[Battle.indexOf(11)].data[14] & 0xff][8] = 5;
                                        profiles[Battle.indexOf(11)].setAnimation(52, 0, -1);
                                        profiles[Battle.indexOf(GameData.rivalId)].setAnimation(8, 0, -1);
                                        GameData.handled = true;
                                    }
                                    queueDepth = 0;
                                    if (GameData.messages.size() > 0) {
                                        nextState = 17;
                                        break;
                                    }
                                    if (GameData.handled) {
                                        character.endTalk();
                                        nextState = 0;
                                        dirtyFlag = true;
                                        Battle.selectedCharacter = -1;
                                        GameData.handled = false;
                                        break;
                                    }
                                    Battle.openPanel(backBuffer, 4);
                                    break;
                                }

                                case 17: {
                                    int size = GameData.messages.size();
                                    // During the first four frames a press is not acted on but
                                    // remembered as stageIndex 255. From frame 4 on, the head
                                    // message is removed when a press happens or one was
                                    // remembered, so a quick press is not lost.
                                    if (subTimer < 4 && size > 0) {
                                        if (!actionHeld && keyStates[14] >= 0) {
                                            break;
                                        }
                                        stageIndex = 255;
                                        break;
                                    }
                                    if (size > 0 && !actionHeld && keyStates[14] >= 0 && stageIndex != 255) {
                                        break;
                                    }
                                    stageIndex = 0;
                                    GameData.currentMessage = null;
                                    if (size > 0) {
                                        GameData.messages.removeElementAt(0);
                                        GameData.nextMessage();
                                        GameData.messageDirty = true;
                                    }
                                    // While loadStage is 1, the action loop (5) follows instead of
                                    // walking.
                                    if (loadStage == 1) {
                                        nextState = 5;
                                        break;
                                    }
                                    nextState = 0;
                                    // More messages keep this sub-screen. The last one ends the
                                    // conversation and clears handled.
                                    if (GameData.messages.size() > 0) {
                                        nextState = 17;
                                    } else {
                                        GameData.endConversation();
                                        GameData.handled = false;
                                    }
                                    hudDirty = true;
                                    if (nextState == 0) {
                                        Battle.redraw(backBuffer, false, true);
                                    }
                                    break;
                                }

                                case 32: {
                                    // In-game menu, built on its first frame (stageIndex below 0)
                                    // with 7 entries: 224, 294, sound (374 or 375), 221, 407, 296
                                    // and 297 in positions 0 to 6.
                                    if (stageIndex < 0) {
                                        GloftNYN2.stopSound();
                                        openMenu(7, 0, false);
                                        menuSlots[2] = 292;
                                        menuSlots[5] = 0;
                                        menuItemIds[0] = 224;
                                        menuItemIds[1] = 294;
                                        if (GloftNYN2.soundEnabled) {
                                            menuItemIds[2] = 374;
                                        } else {
                                            menuItemIds[2] = 375;
                                        }
                                        menuItemIds[5] = 296;
                                        menuItemIds[6] = 297;
                                        menuItemIds[4] = 407;
                                        menuItemIds[3] = 221;
                                        stageIndex = 0;
                                        Battle.redraw(backBuffer, false, true);
                                    }
                                    if (GameData.dialogText != null) {
                                        drawConfirm(backBuffer, false);
                                        break;
                                    }
                                    applyInput(false);
                                    int option = -1;
                                    if (dirtyFlag) {
                                        stageIndex = -2;
                                    } else if (actionHeld || keyStates[14] < 0) {
                                        // Entry 2 toggles sound in place and plays sound 3. 1 goes
                                        // to the save dialog (35) and 3 to the map dialog (91). 4
                                        // shows the help pages and returns to play. 5 and 6 go to
                                        // the dialog at 74 with isPlayMode set or cleared for
                                        // sub-screen 82.
                                        if ((option = menuSlots[0]) == 2) {
                                            focusIndex = 0;
                                            GloftNYN2.soundEnabled = !GloftNYN2.soundEnabled;
                                            GloftNYN2.stopSound();
                                            GloftNYN2.playSound(3);
                                            if (GloftNYN2.soundEnabled) {
                                                menuItemIds[2] = 374;
                                            } else {
                                                menuItemIds[2] = 375;
                                            }
                                        } else if (option == 1) {
                                            nextState = 35;
                                        } else if (option == 5) {
                                            isPlayMode = true;
                                            nextState = 74;
                                            GameData.targetShown = true;
                                        } else if (option == 6) {
                                            isPlayMode = false;
                                            nextState = 74;
                                        } else if (option == 4) {
                                            pendingState = gameState;
                                            gameState = 15;
                                            stageIndex = -1;
                                        } else if (option == 3) {
                                            nextState = 91;
                                        }
                                    }
                                    // Entry 0 or key 13 resumes walking with a full redraw. Every
                                    // other outcome keeps the menu open this frame.
                                    if (keyStates[13] >= 0 && option != 0) {
                                        break;
                                    }
                                    dirtyFlag = true;
                                    Battle.refreshAll = true;
                                    screenCode = 0;
                                    GameData.hoverIndex = -1;
                                    Battle.redraw(backBuffer, true, true);
                                    break;
                                }

                                default:
                                    break;
                            }

                            // Camera follow, skipped while the zone loads (20), in action menus 11
                            // to 16 and in menu 7.
                            if (gameState == 8) {
                                if (screenCode != 20 && (screenCode < 11 || screenCode > 16) && screenCode != 7) {
                                    int[] screenPos = new int[2];
                                    Battle.toScreen(hero.pos[0], hero.pos[1], screenPos);
                                    short[] room = null;
                                    // Sub-screen 1 applies the pending camera jump, then returns
                                    // to the sub-screen saved when the jump was asked for.
                                    if (screenCode == 1) {
                                        Battle.cameraX = savedX;
                                        Battle.cameraY = savedY;
                                        if (savedNextState == -1) {
                                            nextState = 0;
                                        } else {
                                            nextState = savedNextState;
                                        }
                                        savedNextState = -1;
                                        Battle.cameraMoved = true;
                                        Battle.dirtyRegions.removeAllElements();
                                    } else if (screenCode != 20 && screenCode != 67) {
                                        // which screen edge the hero is near, if any
                                        int edge = screenPos[0] < 8 ? 0
                                                : screenPos[0] > 120 ? 1 : screenPos[1] - 49 < 7 ? 2 : screenPos[1] > 116 ? 3 : -1;
                                        // edge is 0 for screen x under 8, 1 for x over 120, 2 for
                                        // y under 56 and 3 for y over 116, else -1; e.g. (125, 80)
                                        // gives 1. Near an edge or while scrolling, the room under
                                        // the hero is looked up. If it differs from the saved
                                        // corner, that corner and the current or requested
                                        // sub-screen are saved and 1 is requested.
                                        if (Battle.scrolling || edge != -1) {
                                            int objectIndex;
                                            if ((objectIndex = Battle.objectAt(screenPos)) != -1
                                                    && ((room = Battle.objects[objectIndex])[1] != savedX || room[2] != savedY)) {
                                                savedX = room[1];
                                                savedY = room[2];
                                                savedNextState = screenCode;
                                                if (nextState != -1) {
                                                    savedNextState = nextState;
                                                }
                                                nextState = 1;
                                            }
                                            // While scrolling, the last camera position is pushed
                                            // far away so the next redraw repaints everything, and
                                            // the camera moves straight to the room.
                                            if (Battle.scrolling) {
                                                Battle.lastCameraX = -10000;
                                                Battle.lastCameraY = -10000;
                                                if (room != null) {
                                                    savedX = room[1];
                                                    savedY = room[2];
                                                    Battle.cameraX = savedX;
                                                    Battle.cameraY = savedY;
                                                }
                                                if (screenCode == 0) {
                                                    Battle.redraw(backBuffer, true, true);
                                                }
                                            }
                                        }
                                    }
                                }

                                // Redraw rules: overlay screens (35 and 91 after a reload frame,
                                // and 20) and menus 3, 4, 15 and 16 never redraw the world here.
                                // 7, 13, 17, 32, 34 and 74 redraw only on their first frame, and
                                // the rest every frame. Messages chained into 17 redraw, and 74
                                // redraws only on a reload.
                                boolean firstTick = subTimer == 0;
                                boolean redraw = false;
                                boolean overlayScreen = screenCode == 35 && !dirtyFlag || screenCode == 91 && !dirtyFlag
                                        || screenCode == 20;

                                if (!overlayScreen && screenCode != 15
                                        && screenCode != 3
                                        && screenCode != 4
                                        && screenCode != 16
                                        && (firstTick || ((screenCode != 7)
                                        && (screenCode != 13) && (screenCode != 17)
                                        && (screenCode != 34) && (screenCode != 32)
                                        && (screenCode != 74)))) {
                                    redraw = true;
                                }

                                if (screenCode == 17 && nextState == 17) {
                                    redraw = true;
                                }

                                if (!dirtyFlag && screenCode == 74) {
                                    redraw = false;
                                }

                                // A reload first repaints panels, status bar and overlay. The
                                // world is then drawn between beginFrame and endFrame.
                                if (redraw || (dirtyFlag && !overlayScreen)) {
                                    if (dirtyFlag) {
                                        Battle.drawPanels(backBuffer, false);
                                        Battle.drawStatusBar(backBuffer, true);
                                        Battle.drawOverlay(backBuffer);
                                    }
                                    Battle.beginFrame();
                                    if (screenCode == 17) {
                                        GameData.messageDirty = true;
                                    }
                                    Battle.drawWorld(backBuffer);
                                    Battle.endFrame();
                                }
                                switch (screenCode) {
                                    case 0:
                                        // While walking, a selected exit is highlighted.
                                        if (Battle.selectedExit >= 0) {
                                            Battle.drawSelection(backBuffer, true);
                                        }
                                        break;

                                    case 3:
                                    case 4:
                                        // Menus 3 and 4 draw their list only while no change is
                                        // requested. Menu 4 passes true as the second drawMenuList
                                        // argument.
                                        if (nextState < 0) {
                                            drawMenuList(backBuffer, screenCode != 3, false);
                                        }
                                        break;

                                    case 6:
                                        // Sub-screen 6 lasts eleven frames, then shows menu 7.
                                        if (subTimer > 10) {
                                            GameData.hoverIndex = -1;
                                            nextState = 7;
                                        }
                                        break;

                                    case 7:
                                        Battle.drawActionMenu(backBuffer);
                                        break;

                                    case 16:
                                        if (nextState < 0) {
                                            drawMenuList(backBuffer, false, false);
                                        }
                                        break;

                                    case 32:
                                        if (stageIndex >= 0) {
                                            if (subTimer == 0) {
                                                Battle.redraw(backBuffer, false, true);
                                            }
                                            drawMenuList(backBuffer, false, true);
                                        }
                                        break;

                                    case 34:
                                        backBuffer.setClip(0, 10, 128, 123);
                                        // Validates the chosen action when stageIndex is 3;
                                        // otherwise the choice is queued as a conversation step.
                                        // Each failure shows a line and returns to walking. Limit
                                        // 2 allows only types 4 and 15, limit 1 types 2 and 6,
                                        // limit 0 types 0, 7 and 12. Type 20 is always allowed.
                                        if (stageIndex == 3) {
                                            if (Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) != 20) {
                                                if (GameData.actionLimit == 2
                                                        && Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) != 4
                                                        && Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) != 15) {
                                                    GameData.say(499, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                                if (GameData.actionLimit == 1
                                                        && Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) != 2
                                                        && Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) != 6) {
                                                    GameData.say(498, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                                if (GameData.actionLimit == 0
                                                        && Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) != 0
                                                        && Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) != 7
                                                        && Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) != 12) {
                                                    GameData.say(497, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                            }

                                            // Type 3 needs the hero's stats 4 and 5 at exactly 4
                                            // and 2.
                                            if (Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) == 3
                                                    && (profiles[0].stats[4] != 4 || profiles[0].stats[5] != 2)) {
                                                GameData.say(503, -1);
                                                nextState = 0;
                                                break;
                                            }
                                            // Types 2, 21 and 22 need 5 in stats[24], and type 8
                                            // needs 25.
                                            if (((Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) == 2
                                                    || Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) == 21
                                                    || Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) == 22)
                                                    && profiles[0].stats[24] < 5)
                                                    || (Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) == 8
                                                    && profiles[0].stats[24] < 25)) {
                                                GameData.say(502, -1);
                                                nextState = 0;
                                                break;
                                            }
                                            // actions with a cooldown timer
                                            if (Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) == 14) {
                                                if (GameData.timers[15] > 0L) {
                                                    GameData.say(494, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                                GameData.timers[15] = 360L;
                                            } else if (Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) == 5) {
                                                if (GameData.timers[9] > 0L) {
                                                    GameData.say(494, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                                GameData.timers[9] = 360L;
                                            } else if (Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) == 16
                                                    && GameData.bonusActive) {
                                                if (GameData.timers[16] > 0L) {
                                                    GameData.say(494, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                                GameData.timers[16] = 360L;
                                            } else if (Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) == 21) {
                                                if (GameData.timers[22] > 0L) {
                                                    GameData.say(494, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                                GameData.timers[22] = 360L;
                                            } else if (Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) == 18
                                                    && Battle.progress[0] != 7) {
                                                if (GameData.timers[24] > 0L) {
                                                    GameData.say(494, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                                GameData.timers[24] = 360L;
                                            } else if (Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) == 19) {
                                                if (GameData.timers[14] > 0L) {
                                                    GameData.say(494, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                                GameData.timers[14] = 180L;
                                            } else if (Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) == 22) {
                                                if (GameData.timers[19] > 0L) {
                                                    GameData.say(494, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                                GameData.timers[19] = 360L;
                                            }

                                            GameData actor = profiles[0];
                                            // The hero's spot is saved so that sub-screen 5 can
                                            // put him back after the action.
                                            savedPosition[0] = profiles[0].pos[0];
                                            savedPosition[1] = profiles[0].pos[1];
                                            int[] target;
                                            // Field 9 of the action code picks the target: 0 or
                                            // more means the nearest object, negative means the
                                            // selected one. The target is snapped to the grid.
                                            if ((Battle.targetKind = (byte) Battle.fieldOf(Battle.actionCodes[selectedIndex],
                                                    9)) >= 0) {
                                                target = Battle.positionOf(Battle.nearestObject());
                                            } else {
                                                target = Battle.positionOf(Battle.selectedObject);
                                            }
                                            // A missing target, tile 1 or a blocked tile keeps the
                                            // hero where he stands. Otherwise he is placed
                                            // straight on the target.
                                            if (target != null) {
                                                Battle.snapToGrid(target);
                                                int tile;
                                                if ((tile = Battle.tileAt(target[0], target[1])) == 1
                                                        || Battle.isBlocked(tile, target[0], target[1], 0, true)) {
                                                    Battle.destination[0] = actor.pos[0];
                                                    Battle.destination[1] = actor.pos[1];
                                                } else {
                                                    Battle.destination[0] = target[0];
                                                    Battle.destination[1] = target[1];
                                                }
                                            } else {
                                                Battle.destination[0] = actor.pos[0];
                                                Battle.destination[1] = actor.pos[1];
                                            }
                                            actor.pos[0] = Battle.destination[0];
                                            actor.pos[1] = Battle.destination[1];

                                            // Type 13 opens the appearance editor (state 11,
                                            // screen 90). After confirming there, play resumes at
                                            // sub-screen 2, which runs the action.
                                            if (Battle.fieldOf(Battle.actionCodes[selectedIndex], 5) == 13) {
                                                gameState = 11;
                                                nextState = 90;
                                                stageIndex = -1;
                                                break;
                                            }
                                            nextState = 2;
                                            break;
                                        }
                                        // Outside step 3 the choice becomes a conversation step,
                                        // at most three, and panel 4 reopens. A fourth choice is
                                        // not stored.
                                        if (queueDepth < 3) {
                                            commandQueue[queueDepth++] = selectedIndex;
                                            Battle.openPanel(backBuffer, 4);
                                        }
                                        break;

                                    case 35:
                                        // Save dialog. Stages 0 and 1 show dialog 346: answer 1
                                        // returns to the menu, 0 moves to stage 2. Stage 2 shows
                                        // text 317 on frame 0, stores the game on frame 1 and
                                        // returns to menu 32 on the next frame.
                                        if (dirtyFlag) {
                                            if (stageIndex < 2) {
                                                drawMenuList(backBuffer, false, true);
                                                subTimer = 0;
                                            }
                                            if (stageIndex >= 2) {
                                                nextState = 32;
                                                dirtyFlag = true;
                                            }
                                        }

                                        if (subTimer == 0) {
                                            GameData.dialogText = GloftNYN2.getString(346);
                                        }
                                        if (stageIndex < 2) {
                                            drawConfirm(backBuffer, false);
                                            if (actionHeld || keyStates[14] < 0) {
                                                if (dialogResult == 1) {
                                                    stageIndex = 0;
                                                    nextState = 32;
                                                    dirtyFlag = true;
                                                } else if (dialogResult == 0) {
                                                    stageIndex = 2;
                                                    subTimer = 0;
                                                }
                                            }
                                        }
                                        if (stageIndex >= 2) {
                                            if (subTimer == 0) {
                                                backBuffer.setClip(0, 0, 128, 149);
                                                backBuffer.setColor(0);
                                                backBuffer.fillRect(0, 73, 128, TextSprite.fontHeight + 5);
                                                font.drawString(backBuffer, GloftNYN2.getString(317), 64, 74, 17, 0);
                                                break;
                                            }
                                            if (subTimer == 1) {
                                                saveFlag = 1;
                                                saveGameRecord(true, false, false);
                                                break;
                                            }
                                            stageIndex = 0;
                                            nextState = 32;
                                            dirtyFlag = true;
                                        }
                                        break;

                                    case 74:
                                        // Dialog for menu entries 5 and 6. A reload presets answer
                                        // 1, and the text is set once.
                                        if (dirtyFlag) {
                                            drawMenuList(backBuffer, false, true);
                                            dialogResult = 1;
                                        }

                                        if (GameData.dialogText == null) {
                                            GameData.dialogText = GloftNYN2.getString(346);
                                            dialogResult = 1;
                                        }

                                        drawConfirm(backBuffer, false);

                                        if (!actionHeld && keyStates[14] >= 0) {
                                            break;
                                        }
                                        // Answer 1 backs out to the menu and clears isPlayMode.
                                        // Answer 0 goes to 83, which stores the game.
                                        if (dialogResult == 1) {
                                            nextState = 32;
                                            isPlayMode = false;
                                            break;
                                        }
                                        if (dialogResult == 0) {
                                            nextState = 83;
                                        }
                                        break;

                                    case 82: {
                                        // After storing: without isPlayMode the MIDlet is
                                        // destroyed. With it, zone data are released and loading
                                        // (4) runs again with isPlayMode cleared, which leads back
                                        // to the main menu.
                                        if (!isPlayMode) {
                                            GloftNYN2.instance.destroyApp(true);
                                            break;
                                        }
                                        gameState = 4;
                                        isPlayMode = false;
                                        Battle.loadStep = 0;
                                        Battle.loadZone(backBuffer, currentZone);
                                        Battle.unloadZone();
                                        Battle.releaseResources();
                                        hudDirty = true;
                                        stageIndex = 0;
                                        screenCode = -1;
                                        pendingState = -1;
                                        break;
                                    }

                                    case 83:
                                        // Shows text 317, stores the game on frame 1 and moves to
                                        // 82 from frame 2. The notice is therefore on screen
                                        // before the store starts.
                                        backBuffer.setClip(0, 0, 128, 149);
                                        backBuffer.setColor(0);
                                        backBuffer.fillRect(0, 73, 128, TextSprite.fontHeight + 5);
                                        font.drawString(backBuffer, GloftNYN2.getString(317), 64, 74, 17, 0);

                                        if (subTimer == 1) {
                                            saveFlag = 1;
                                            saveGameRecord(true, false, false);
                                        }
                                        if (subTimer > 1) {
                                            nextState = 82;
                                        }
                                        break;

                                    case 85: {
                                        // Waits for the last frame of the player's current
                                        // animation, then walks on with animation 22.
                                        if (player.frame == player.sheet.getAnimLength(player.animation) - 1) {
                                            nextState = 0;
                                            sprites[0].setAnimation(22);
                                        }
                                        break;
                                    }

                                    case 91:
                                        // Map dialog (434). A reload presets answer 1.
                                        if (dirtyFlag) {
                                            drawMenuList(backBuffer, false, true);
                                            dialogResult = 1;
                                        }

                                        if (GameData.dialogText == null) {
                                            GameData.dialogText = GloftNYN2.getString(434);
                                            dialogResult = 1;
                                        }

                                        drawConfirm(backBuffer, false);

                                        if (!actionHeld && keyStates[14] >= 0) {
                                            break;
                                        }
                                        if (dialogResult == 1) {
                                            stageIndex = 0;
                                            nextState = 32;
                                            dirtyFlag = true;
                                            break;
                                        }
                                        // Answer 0 stores the game and opens the travel map (state
                                        // 9). pendingState records play.
                                        if (dialogResult == 0) {
                                            reloadPending = true;
                                            pendingState = gameState;
                                            gameState = 9;
                                            stageIndex = -1;
                                            saveFlag = 1;
                                            saveGameRecord(true, false, false);
                                        }
                                        break;

                                    default:
                                        break;
                                }
                                if (screenCode != -1) {
                                    // While the camera scrolls, the play area is blacked out.
                                    // Scrolling ends on the first frame with no pending
                                    // sub-screen.
                                    if (Battle.scrolling && screenCode != 20) {
                                        backBuffer.setClip(0, 10, 128, 123);
                                        backBuffer.setColor(0);
                                        backBuffer.fillRect(0, 10, 128, 123);
                                        if (nextState == -1) {
                                            Battle.scrolling = false;
                                        }
                                    } else if (screenCode == 18) {
                                        // Sub-screen 18 collects frame time until waitDone accepts
                                        // it or a reload comes, then requests zone loading (20).
                                        if (!waitDone(fadeTimer, 0) && !dirtyFlag) {
                                            fadeTimer += (int) frameDelta;
                                        } else {
                                            fadeTimer = 0;
                                            nextState = 20;
                                        }
                                    } else if (screenCode == 20) {
                                        // Sub-screen 20 resets the zone loader on its first frame
                                        // and calls loadZone on every later frame.
                                        if (fadeTimer == 0) {
                                            Battle.loadStep = 0;
                                            fadeTimer = 1;
                                        } else if (fadeTimer == 1) {
                                            Battle.loadZone(backBuffer, currentZone);
                                        }
                                    } else if (screenCode == 19) {
                                        // Sub-screen 19 fades in until waitDone accepts the time,
                                        // then returns to walking with a full redraw.
                                        if (nextState == -1) {
                                            if (!waitDone(fadeTimer, 1) && !dirtyFlag) {
                                                fadeTimer += (int) frameDelta;
                                            } else {
                                                nextState = 0;
                                                Battle.redraw(backBuffer, true, true);
                                            }
                                        }
                                    } else {
                                        Graphics barGraphics = backBuffer;
                                        // Screens that draw their own lists clear the bottom 16
                                        // pixels for soft key labels. Others draw the overlay and
                                        // status bar and clear needsRepaint.
                                        if (screenCode != 3 && screenCode != 4 && screenCode != 34 && screenCode != 16
                                                && screenCode != 32 && screenCode != 74 && screenCode != 83
                                                && screenCode != 35 && screenCode != 91 && screenCode != 17) {
                                            Battle.drawOverlay(barGraphics);
                                            Battle.drawStatusBar(barGraphics, true);
                                            needsRepaint = false;
                                        } else {
                                            barGraphics.setClip(0, 0, 128, 149);
                                            barGraphics.setColor(0);
                                            barGraphics.fillRect(0, 133, 128, 16);
                                            drawSoftKeyLabels();
                                            Battle.drawStatusBar(barGraphics, true);
                                        }

                                        // marker above the current target
                                        Graphics markerGraphics = backBuffer;
                                        // targetInfo[2] is an exit object. The marker sits 14
                                        // pixels right of and 7 above its corner, shifted by the
                                        // camera and the 10-pixel top bar, and is drawn only
                                        // within x 1..127, y 38..132. Example: object (100, 80),
                                        // camera (40, 20) gives (74, 63), plus targetInfo[5] and
                                        // [6].
                                        if (targetInfo[2] >= 0) {
                                            short target = targetInfo[2];
                                            int[] markerPos;
                                            (markerPos = new int[2])[0] = Battle.objects[target][1] + 14 - Battle.cameraX;
                                            markerPos[1] = Battle.objects[target][2] - 7 - Battle.cameraY + 10;
                                            if (markerPos[0] > 0 && markerPos[0] < 128 && markerPos[1] > 37 && markerPos[1] < 133) {
                                                int markerX = markerPos[0] + targetInfo[5];
                                                int markerY = markerPos[1] - 12 + targetInfo[6];
                                                drawArrow(markerGraphics, markerX, markerY, 56);
                                            }
                                        }

                                        // edge arrow pointing to an off-screen target
                                        Graphics arrowGraphics = backBuffer;
                                        // The edge arrow appears while walking when a target
                                        // exists, is not the current selection and arrowVisible
                                        // agrees.
                                        if (screenCode == 0 && (!arrowHidden
                                                && (targetInfo[0] >= 0 || targetInfo[1] >= 0 || targetInfo[2] >= 0)
                                                && (targetInfo[0] < 0 || targetInfo[0] != Battle.selectedCharacter)
                                                && (targetInfo[1] < 0 || targetInfo[1] != Battle.selectedObject)
                                                && (targetInfo[2] < 0 || targetInfo[2] != Battle.selectedExit)
                                                && arrowVisible())) {
                                            short x = targetInfo[3];
                                            short y = targetInfo[4];
                                            int arrow = 56;
                                            int arrowY;
                                            // Vertically, a target above the view puts the arrow
                                            // at y 11 with arrow 62, one below at 131, and one
                                            // inside at its screen y plus 17. Horizontally, left
                                            // gives x 1 and arrow 63, right x 126 and arrow 64. A
                                            // side arrow overrides the top one.
                                            if (y < Battle.cameraY) {
                                                arrowY = 11;
                                                arrow = 62;
                                            } else if (y > Battle.cameraY + 123) {
                                                arrowY = 131;
                                            } else {
                                                arrowY = y - Battle.cameraY + 10 + 7;
                                            }
                                            int arrowX;
                                            if (x < Battle.cameraX) {
                                                arrowX = 1;
                                                arrow = 63;
                                            } else if (x > Battle.cameraX + 128) {
                                                arrowX = 126;
                                                arrow = 64;
                                            } else {
                                                arrowX = x - Battle.cameraX;
                                            }

                                            // Side arrows are kept within y 22..121, the others
                                            // within x 11..117. Example: a target at x 300 with
                                            // cameraX 100 lies past 228, so x 126 and arrow 64,
                                            // and a screen y of 140 becomes 121.
                                            if (arrow == 63 || arrow == 64) {
                                                if (arrowY < 22) {
                                                    arrowY = 22;
                                                } else if (arrowY > 121) {
                                                    arrowY = 121;
                                                }
                                            } else if (arrowX < 11) {
                                                arrowX = 11;
                                            } else if (arrowX > 117) {
                                                arrowX = 117;
                                            }
                                            drawArrow(arrowGraphics, arrowX, arrowY, arrow);
                                        }
                                        // At the last two steps, with no messages left and 2000 ms
                                        // after eventTime, string 413 is drawn in the soft key
                                        // bar.
                                        if (GameData.messages.size() == 0
                                                && System.currentTimeMillis() - GameData.eventTime > 2000L
                                                && (Battle.progress[0] == 49 || Battle.progress[0] == 48)) {
                                            backBuffer.setClip(0, 0, 128, 149);
                                            backBuffer.fillRect(0, 133, 128, 16);
                                            font.drawString(backBuffer, GloftNYN2.getString(413), 64, 141, 3, 0);
                                        }
                                        // Everything below needs hudVisible. This break leaves
                                        // state 8 for the frame, skipping the nextState commit
                                        // too.
                                        if (!hudVisible) {
                                            break;
                                        }
                                        // Message box, repainted only when messageDirty is set.
                                        if (screenCode == 17) {
                                            if (subTimer == 0) {
                                                Battle.redraw(backBuffer, false, true);
                                            }
                                            Graphics boxGraphics = backBuffer;
                                            if (GameData.messageDirty) {
                                                boxGraphics.setClip(0, 10, 128, 123);
                                                if (GameData.messages.size() > 0) {
                                                    String text = (String) GameData.messages.elementAt(0);
                                                    // Speaker -1 gives a plain box: a 10-pixel header
                                                    // and a body of height (length / 20 + 2) * 10 + 10,
                                                    // so 45 characters give 50. Text is centred in the
                                                    // body when it fits. A frame of uiSprites[7] marks
                                                    // that more messages follow.
                                                    if (GameData.speakers[0] == -1) {
                                                        int color = 11632793;
                                                        int boxHeight = (text.length() / 20 + 2) * 10 + 10;
                                                        GameData.fillBox(boxGraphics, 1, 24, 126, 10, color, 0, 0);
                                                        GameData.fillBox(boxGraphics, 1, 33, 126, boxHeight, 4231117, 0, 0);
                                                        String wrapped = GameData.wrapText(text, 113);
                                                        font.drawString(boxGraphics, wrapped, 64,
                                                                34 + (GameData.textHeight < boxHeight - 3
                                                                ? (boxHeight - GameData.textHeight) / 2 - 1 : 0), 17, 0);
                                                        if (GameData.messages.size() > 1) {
                                                            uiSprites[7].sheet.drawFrame(boxGraphics, 18, 0, 121,
                                                                    33 + boxHeight - 3 - 1, 0, 0, 0);
                                                        }
                                                    } else {
                                                        // For a speaker, selectedCharacter is switched to
                                                        // the speaker's slot so drawDialog draws at that
                                                        // character, then put back.
                                                        int backup = Battle.selectedCharacter;
                                                        int speakerIndex;
                                                        if ((speakerIndex = Battle.indexOf(GameData.speakers[0] != -1
                                                                ? GameData.speakers[0] : -1)) != -1) {
                                                            Battle.selectedCharacter = speakerIndex;
                                                        }
                                                        boxGraphics.setClip(0, 0, 128, 149);
                                                        GameData.drawDialog(boxGraphics, false);
                                                        GameData.currentMessage = GameData.wrapText(text, 113);
                                                        GameData.drawDialog(boxGraphics, true);
                                                        Battle.selectedCharacter = backup;
                                                    }
                                                }
                                                GameData.messageDirty = false;
                                            }
                                        }

                                        if (screenCode != 32) {
                                            // blink cycles 0..29 with subTimer and picks the panel
                                            // drawing mode below.
                                            int blink = subTimer % 30;
                                            if (dirtyFlag) {
                                                Battle.redraw(backBuffer, true, true);
                                            }
                                            Graphics bubbleGraphics = backBuffer;
                                            // A reload shows the bubble at once by setting idle
                                            // time past its 700 ms threshold.
                                            if (Battle.bubbles != null && Battle.bubbles.size() > 0) {
                                                if (dirtyFlag) {
                                                    GameData.idleTime = 1000L;
                                                }
                                                bubbleGraphics.setClip(0, 0, 128, 149);
                                                Sprite bubble;
                                                (bubble = uiSprites[7]).x = 16384;
                                                bubble.y = 14592;
                                                String text = (String) Battle.bubbles.elementAt(0);
                                                // Bubble animation follows the selection: 16 for an
                                                // exit, 17 for an object, 15 otherwise. The first
                                                // character of the bubble text is not drawn.
                                                if (gameState != 8 || (text != null && GameData.idleTime >= 700L)) {
                                                    if (Battle.selectedExit != -1) {
                                                        bubble.setAnimation(16);
                                                        bubble.paint(bubbleGraphics);
                                                    } else if (Battle.selectedObject != -1) {
                                                        bubble.setAnimation(17);
                                                        bubble.paint(bubbleGraphics);
                                                    } else {
                                                        bubble.setAnimation(15);
                                                        bubble.paint(bubbleGraphics);
                                                    }
                                                    int[] anchor = bubble.getMarker(1);
                                                    font.drawString(bubbleGraphics, text.substring(1), anchor[0], anchor[1], 17, 1);
                                                    bubble.getMarker(3);
                                                }
                                                bubble.x = 16384;
                                                bubble.y = 18944;
                                            } else {
                                                uiSprites[7].x = 16384;
                                                uiSprites[7].y = 18944;
                                            }
                                            // updateBubbles runs every frame, whether or not a
                                            // bubble was shown.
                                            Battle.updateBubbles();

                                            // Panels take the blinking form on 29 of 30 frames,
                                            // and the plain form on frame 0, in the action loop or
                                            // on a reload, when no change is pending.
                                            if (screenCode != 1) {
                                                if (blink != 0 && screenCode != 5 && !dirtyFlag) {
                                                    Battle.drawPanels(backBuffer, true);
                                                } else if (nextState < 0) {
                                                    Battle.drawPanels(backBuffer, false);
                                                }
                                            }
                                            // The dialog stays for 13, the talk screens 11, 12 and
                                            // 14, menu 7 with a character, and idle selection
                                            // outside 16 and 17. Menus 32, 33, 35, 74 and 91 reset
                                            // dialogTime instead.
                                            if (screenCode == 13) {
                                                GameData.drawDialog(backBuffer, false);
                                                GameData.dialogTime = 0L;
                                            } else if (screenCode == 11
                                                    || screenCode == 12
                                                    || screenCode == 14
                                                    || (screenCode == 7 && Battle.selectedCharacter != -1)
                                                    || (GameData.idleTime != 0L
                                                    && Battle.selectedCharacter != -1
                                                    && screenCode != 16 && screenCode != 17)) {
                                                if (screenCode != 0
                                                        && (screenCode == 32
                                                        || screenCode == 91
                                                        || screenCode == 33
                                                        || screenCode == 35 || screenCode == 74)) {
                                                    GameData.dialogTime = 0L;
                                                } else {
                                                    GameData.drawDialog(backBuffer, false);
                                                    if (Battle.selectionChanged) {
                                                        Battle.drawSelection(backBuffer, true);
                                                        Battle.selectionChanged = false;
                                                    }
                                                }
                                            }
                                            // duration and price of the highlighted action
                                            if (Battle.selectedObject != -1 && screenCode == 3 && showActionCost) {
                                                // Shows the highlighted action's minutes (lookup
                                                // field 1, formatted from seconds) and its previewed
                                                // cost. The last entry shows 0 and a blank price.
                                                backBuffer.setClip(0, 10, 128, 123);
                                                drawMenuList(backBuffer, false, false);
                                                int code;
                                                int actionType = Battle.fieldOf(code = Battle.actionCodes[selectedIndex], 5);
                                                int minutes = Battle.lookup(Battle.fieldOf(code, 5), 1);
                                                int costIndex = Battle.actionCosts[Battle.lookup(actionType, -1)];
                                                int cost = Battle.applyCost(profiles[0], Battle.costData, costIndex + 5, false, true);

                                                if (menuSlots[0] == menuSlots[1] - 1) {
                                                    minutes = 0;
                                                }

                                                GameData.fillBox(backBuffer, 0, 11, 64, 11, 4231117, 16777215, 0);
                                                font.drawString(backBuffer, Battle.formatTime(minutes * 60L, false), 3, 13, 20, 0);
                                                GameData.fillBox(backBuffer, 69, 11, 57, 11, 15773840, 16777215, 0);

                                                if (menuSlots[0] != menuSlots[1] - 1) {
                                                    if (cost > 0) {
                                                        font.drawString(backBuffer, "-" + Battle.formatMoney(cost) + "$",
                                                                125, 13, 24, 0);
                                                    } else {
                                                        font.drawString(backBuffer, "     ", 125, 13, 24, 0);
                                                    }
                                                } else {
                                                    font.drawString(backBuffer, "     ", 125, 13, 24, 0);
                                                }
                                            }
                                        }
                                    }

                                    // Frame-end commit: subTimer counts frames, and a pending
                                    // nextState replaces screenCode and zeroes subTimer, so every
                                    // sub-screen sees subTimer 0 on its first frame.
                                    if (gameState == 8) {
                                        subTimer++;
                                        if (nextState >= 0) {
                                            screenCode = nextState;
                                            nextState = -1;
                                            subTimer = 0;
                                        }
                                    }
                                    // Sub-screens 86 and 87 end a fade. Once fadeDone accepts
                                    // fadeTimer, input returns, HUD and camera are refreshed and
                                    // walking resumes; until then fadeTimer collects frame time.
                                    // 86 also redraws the overlay.
                                    if (screenCode == 86) {
                                        if (fadeDone(fadeTimer)) {
                                            inputEnabled = true;
                                            hudDirty = true;
                                            Battle.drawOverlay(backBuffer);
                                            needsRepaint = true;
                                            fadeTimer = 0;
                                            nextState = 0;
                                            Battle.cameraMoved = true;
                                            Battle.dirtyRegions.removeAllElements();
                                        } else {
                                            fadeTimer += (int) frameDelta;
                                        }
                                    }
                                    if (screenCode == 87) {
                                        if (fadeDone(fadeTimer)) {
                                            inputEnabled = true;
                                            hudDirty = true;
                                            needsRepaint = true;
                                            fadeTimer = 0;
                                            nextState = 0;
                                            Battle.cameraMoved = true;
                                            Battle.dirtyRegions.removeAllElements();
                                            break;
                                        }
                                        fadeTimer += (int) frameDelta;
                                    }
                                }
                            }
                            break;
                        }

                        case 9: {
                            // Travel map. Frame -1 drops the snapshot and blanks the screen. Frame
                            // -2 frees zone resources, decodes the map image from pack /9 entry 5
                            // and sets stageIndex to the current zone. Later frames call
                            // drawTravelMap.
                            Sprite mapSprite = uiSprites[20];
                            if (stageIndex == -1) {
                                Battle.snapshot = null;
                                backBuffer.setClip(0, 0, 128, 149);
                                clearScreen(0);
                                stageIndex = -2;
                                screenCode = 31;
                                Battle.redraw(backBuffer, false, true);
                            }
                            if (stageIndex == -2) {
                                Battle.releaseResources();
                                GloftNYN2.openPack("/9");
                                byte[] mapData = GloftNYN2.readEntry(5);
                                GloftNYN2.closePack();
                                background = Image.createImage(mapData, 0, mapData.length);
                                stageIndex = currentZone;
                                mapSprite.animation = -1;
                                mapSprite.setAnimation(58);
                                uiSprites[12].setAnimation(67);
                            } else {
                                drawTravelMap(backBuffer, mapSprite);
                            }
                            subTimer++;
                            break;
                        }

                        case 10: {
                            // Page screen: tab 24, tab 25, or -1 to return to play. uiSprites[7]
                            // draws the page.
                            Sprite page = uiSprites[7];
                            switch (screenCode) {
                                // Return to play: walking with a full redraw and the bubble shown
                                // at once.
                                case -1:
                                    gameState = 8;
                                    screenCode = 0;
                                    Battle.redraw(backBuffer, true, true);
                                    GameData.idleTime = 1000L;
                                    subTimer = 0;
                                    break;

                                // Tab 24 repaints its page on its first frame, on a reload or
                                // after a page key.
                                case 24:
                                    if (subTimer == 0 || dirtyFlag || pageDirty) {
                                        if (dirtyFlag) {
                                            backBuffer.setClip(0, 0, 128, 149);
                                            backBuffer.fillRect(0, 0, 128, 149);
                                            backBuffer.setColor(0);
                                            dirtyFlag = false;
                                        }
                                        page.x = 16384;
                                        page.y = 17664;
                                        page.setAnimation(8);
                                        page.paint(backBuffer);
                                        pageDirty = false;
                                    }
                                    // Key 13 leaves, while keys 1 and 2 move between pages within
                                    // 0 to pageCount - 1.
                                    if (keyStates[13] < 0) {
                                        screenCode = -1;
                                        needsRepaint = true;
                                    } else if (keyStates[1] < 0) {
                                        if (pageIndex > 0) {
                                            pageIndex--;
                                        }
                                        pageDirty = true;
                                    } else if (keyStates[2] < 0) {
                                        if (pageIndex < pageCount - 1) {
                                            pageIndex++;
                                        }
                                        pageDirty = true;
                                    }
                                    // From page 2 on, an extra animated sprite is drawn over the
                                    // page.
                                    if (pageIndex > 1) {
                                        backBuffer.setClip(0, 0, 128, 149);
                                        Sprite scrollArrow;
                                        (scrollArrow = uiSprites[9]).setAnimation(9);
                                        scrollArrow.x = 16384;
                                        scrollArrow.y = 17664;
                                        scrollArrow.paint(backBuffer);
                                        scrollArrow.nextFrame();
                                    }
                                    break;

                                // Tab 25 starts scrolled to position 0 and is drawn every frame.
                                case 25: {
                                    if (subTimer == 0) {
                                        scrollInfo[0] = 0;
                                    }
                                    if (dirtyFlag) {
                                        backBuffer.setClip(0, 0, 128, 149);
                                        backBuffer.fillRect(0, 0, 128, 149);
                                        backBuffer.setColor(0);
                                        dirtyFlag = false;
                                    }
                                    page.x = 16384;
                                    page.y = 17664;
                                    page.setAnimation(10);
                                    if (pendingState == 13) {
                                        blinkCounter++;
                                    }
                                    page.paint(backBuffer);
                                    backBuffer.setClip(0, 0, 128, 149);
                                    Sprite scrollArrow;
                                    (scrollArrow = uiSprites[9]).setAnimation(11);
                                    scrollArrow.x = 16384;
                                    scrollArrow.y = 17664;
                                    scrollArrow.paint(backBuffer);
                                    scrollArrow.nextFrame();

                                    backBuffer.setColor(12434932);
                                    // Bar y follows the arrow sprite: its pixel y (>> 8) minus 35,
                                    // plus 9 per scroll step. Position 0 or 5 moves it 45 pixels,
                                    // so with y 69 the bar sits at 34 or 79.
                                    backBuffer.fillRect(120, (scrollArrow.y >> 8) - 35 + scrollInfo[0] * 9, 5, 44);
                                    if (subTimer > 0) {
                                        // Up or down toggles between the two scroll positions, 0
                                        // and 5.
                                        if (keyStates[2] < 0 || keyStates[1] < 0) {
                                            if (scrollInfo[0] == 5) {
                                                scrollInfo[0] = 0;
                                            } else {
                                                scrollInfo[0] = 5;
                                            }
                                        }
                                        // Reached from the questionnaire (pendingState 13), only
                                        // confirm leaves, into play through zone loading (20).
                                        if (pendingState == 13) {
                                            if (keyStates[14] >= 0 && !actionHeld) {
                                                break;
                                            }
                                            needsRepaint = true;
                                            gameState = 8;
                                            screenCode = 20;
                                            pendingState = -1;
                                            break;
                                        }
                                        if (keyStates[13] < 0) {
                                            needsRepaint = true;
                                            screenCode = -1;
                                        }
                                    }
                                    break;
                                }

                                default:
                                    break;
                            }
                            backBuffer.setClip(0, 0, 128, 149);
                            // On entry or reload the world is redrawn behind the page.
                            // uiSprites[7]'s position and animation are saved and put back, since
                            // the page shares that sprite with the message box.
                            if (gameState != 8 && (subTimer == 0 || dirtyFlag)) {
                                Battle.redraw(backBuffer, true, false);
                                Sprite bubble;
                                int savedSpriteX = (bubble = uiSprites[7]).x;
                                int savedSpriteY = bubble.y;
                                int savedAnimation = bubble.animation;
                                bubble.x = 16384;
                                bubble.y = 18944;
                                Battle.highlight = -1;
                                bubble.x = savedSpriteX;
                                bubble.y = savedSpriteY;
                                bubble.animation = savedAnimation;
                                drawSoftKeyLabels();
                            }
                            drawSoftKeyLabels();
                            // In questionnaire mode only the frame counter advances, with no tabs.
                            if (pendingState == 13) {
                                subTimer++;
                                break;
                            }
                            // Tab animation is 3 + 3 * (screenCode - 24): 3 for tab 24, 6 for tab
                            // 25.
                            if (gameState != 8 && screenCode >= 0) {
                                if (screenCode > 0) {
                                    int tabAnimation = 3 + 3 * (screenCode - 24);
                                    uiSprites[8].setAnimation(tabAnimation);
                                    uiSprites[8].x = 16384;
                                    uiSprites[8].y = 17664;
                                    uiSprites[8].sheet.drawFrame(backBuffer, uiSprites[8].animation - 1, 0, 64, 69, 0, 0, 0);
                                    uiSprites[8].paint(backBuffer);
                                    uiSprites[8].nextFrame();
                                }
                                // Left and right switch tabs with wrap-around unless flag 0x200 is
                                // set or a dialog is open. Example: left on 24 gives 23, below 24,
                                // so 25.
                                if ((GameData.flags & 0x200) == 0 && GameData.dialogText == null) {
                                    if (keyStates[3] == 1 && (nextState = (byte) (screenCode - 1)) < 24) {
                                        nextState = 25;
                                    }
                                    if (keyStates[4] == 1 && (nextState = (byte) (screenCode + 1)) > 25) {
                                        nextState = 24;
                                    }
                                }
                                // Tab changes take effect at once and restart subTimer.
                                if (nextState >= 0) {
                                    screenCode = nextState;
                                    nextState = -1;
                                    subTimer = 0;
                                    break;
                                }
                                subTimer++;
                            }
                            break;
                        }

                        case 11: {
                            // Appearance editor, for a new game or for action type 13 (screen 90).
                            // A requested screen is applied first.
                            if (nextState != -1) {
                                screenCode = nextState;
                                nextState = -1;
                            }
                            GameData hero = profiles[0];
                            Sprite player = sprites[0];
                            Sprite panel = uiSprites[7];
                            Sprite highlight = uiSprites[8];
                            backBuffer.setClip(0, 0, 128, 149);
                            GameData.keyBuffer[0] = 0;
                            GameData.keyBuffer[1] = 0;
                            int gender = profiles[0].stats[0];
                            int fillColor = 2182534;
                            // Setup frame. Editing jumps straight to row 2. A new game resets
                            // stats 2 to 7 to the defaults of body set stats[0], builds the outfit
                            // and sets the default name.
                            if (stageIndex == -1) {
                                background = null;
                                GameData.setLoaded(false);
                                if (screenCode == 90) {
                                    stageIndex = 2;
                                } else {
                                    for (int i = 2; i <= 6; i += 2) {
                                        hero.stats[i] = 0;
                                        hero.stats[i + 1] = 0;
                                    }
                                    if (gender == 0) {
                                        hero.stats[2] = 0;
                                        hero.stats[3] = 7;
                                        hero.stats[4] = 0;
                                        hero.stats[5] = 15;
                                        hero.stats[6] = 0;
                                        hero.stats[7] = 12;
                                    } else {
                                        hero.stats[2] = 1;
                                        hero.stats[3] = 7;
                                        hero.stats[4] = 1;
                                        hero.stats[5] = 13;
                                        hero.stats[6] = 2;
                                        hero.stats[7] = 15;
                                    }
                                    hero.loadOutfit(7 + (hero.stats[0] << 1), false);
                                    if (defaultName == null) {
                                        defaultName = GloftNYN2.getString(239);
                                    }
                                    stageIndex = 0;
                                }
                                clearScreen(fillColor);
                                panel.paintAt(backBuffer, 16384, 18944, 19);
                                Battle.redraw(backBuffer, false, true);
                                break;
                            }
                            // With the confirmation open, answer 1 returns to editing. Answer 0
                            // ends it: screen 90 resumes play at sub-screen 2; a new game sets
                            // zone 1, chapter 0 and story reset, and the intro (12) follows with
                            // zone loading queued as screen 20.
                            if (GameData.dialogText != null) {
                                if (dirtyFlag) {
                                    fillColor = 2182534;
                                    clearScreen(fillColor);
                                    panel.paintAt(backBuffer, 16384, 18944, 19);
                                    panel.setAnimation(20);
                                    panel.paintAt(backBuffer, 16384, 18944, 20);
                                    Battle.redraw(backBuffer, true, true);
                                }
                                drawConfirm(backBuffer, false);
                                if (!actionHeld && keyStates[14] >= 0) {
                                    break;
                                }
                                if (dialogResult == 1) {
                                    clearScreen(fillColor);
                                    panel.paintAt(backBuffer, 16384, 18944, 19);
                                    Battle.redraw(backBuffer, false, true);
                                    break;
                                }
                                if (screenCode == 90) {
                                    GameData.setLoaded(true);
                                    gameState = 8;
                                    stageIndex = 0;
                                    Battle.drawStatusBar(backBuffer, true);
                                    Battle.drawPanels(backBuffer, false);
                                    screenCode = 2;
                                    break;
                                }
                                GameData.setLoaded(true);
                                currentZone = 1;
                                chapter = 0;
                                GameData.goalZone = 1;
                                loadStage = 2;
                                GameData.resetProgress();
                                targetId = -2;
                                Battle.progress[1] = -1;
                                GameData.inputText = "";
                                gameState = 12;
                                fadeTimer = 0;
                                isPlayMode = true;
                                screenCode = 20;
                                nextState = -1;
                                reloadPending = true;
                                break;
                            }
                            int outfit = 7 + (hero.stats[0] << 1);
                            int set = hero.stats[0];
                            boolean left = keyStates[3] == 1;
                            boolean right = keyStates[4] == 1;
                            boolean up = keyStates[1] == 1;
                            boolean down = keyStates[2] == 1;
                            boolean confirm = keyStates[5] == 1 || keyStates[5] == 1;
                            // Up and down move over 9 rows with wrap-around, and row 1 is always
                            // skipped. When editing (90), rows 0, 1, 3 and 4 are skipped, and rows
                            // 6 and 8 too when stats[4] is 4 or more. Example: down from 8 wraps
                            // to 0 and, in the editor, lands on 2.
                            if (stageIndex != 63) {
                                if (up) {
                                    stageIndex = ((stageIndex - 1) + 9) % 9;
                                }
                                if (down) {
                                    stageIndex = (stageIndex + 1) % 9;
                                }
                                if (stageIndex == 1) {
                                    stageIndex = up ? 0 : 2;
                                }
                                if (screenCode == 90) {
                                    if (stageIndex < 2) {
                                        stageIndex = up ? 8 : 2;
                                    }
                                    if (stageIndex > 2 && stageIndex < 5) {
                                        stageIndex = up ? 2 : 5;
                                    }
                                    if (stageIndex == 6 && hero.stats[4] >= 4) {
                                        stageIndex = up ? 5 : 7;
                                    }
                                    if (stageIndex == 8 && hero.stats[4] >= 4) {
                                        stageIndex = up ? 7 : 2;
                                    }
                                }
                            }
                            boolean changed = false;
                            panel.x = 16384;
                            panel.y = 18944;
                            panel.animation = -1;
                            panel.setAnimation(19);
                            int part = -1;
                            // Rows 3 and 4 show part 3, rows 5 and 6 part 0, rows 7 and 8 part 2.
                            if (stageIndex == 3 || stageIndex == 4) {
                                part = 3;
                            } else if (stageIndex == 5 || stageIndex == 6) {
                                part = 0;
                            } else if (stageIndex == 7 || stageIndex == 8) {
                                part = 2;
                            }
                            if (part != -1) {
                                // variants = the part's modules divided by how many frames use it;
                                // e.g. 12 modules over 4 frames give 3.
                                int variants = partSets[set][part].moduleCount / partCounts[set][part];
                                scrollInfo[0] = variants;
                                scrollInfo[1] = part;
                            }
                            int labelAnimation;
                            int[] marker;
                            if (stageIndex == 0) {
                                labelAnimation = 22;
                                marker = panel.getMarker(40);
                                // Left or right on row 0 flips stats[0] between 0 and 1 (+1, then
                                // & 1). It swaps the default name only if the old default is still
                                // in place, switches the player's sheet and restores the default
                                // appearance values.
                                if (left || right) {
                                    if (hero.stats[0] == 1 && defaultName.compareTo(GloftNYN2.getString(239)) == 0) {
                                        defaultName = GloftNYN2.getString(223);
                                    } else if (hero.stats[0] == 0 && defaultName.compareTo(GloftNYN2.getString(223)) == 0) {
                                        defaultName = GloftNYN2.getString(239);
                                    }
                                    hero.stats[0] = hero.stats[0] + 1 & 1;
                                    set = ((outfit = 7 + (hero.stats[0] << 1)) - 7) / 2;
                                    player.sheet = spriteSets[set];
                                    for (int i = 2; i <= 6; i += 2) {
                                        hero.stats[i] = 0;
                                        hero.stats[i + 1] = 0;
                                    }
                                    if (hero.stats[0] == 0) {
                                        hero.stats[2] = 0;
                                        hero.stats[3] = 7;
                                        hero.stats[4] = 0;
                                        hero.stats[5] = 15;
                                        hero.stats[6] = 0;
                                        hero.stats[7] = 12;
                                    } else {
                                        hero.stats[2] = 1;
                                        hero.stats[3] = 7;
                                        hero.stats[4] = 1;
                                        hero.stats[5] = 13;
                                        hero.stats[6] = 2;
                                        hero.stats[7] = 15;
                                    }
                                    changed = true;
                                    fillColor = 2182534;
                                }
                            } else if (stageIndex == 1) {
                                labelAnimation = 24;
                                marker = panel.getMarker(41);
                            } else if (stageIndex == 1) {
                                labelAnimation = 24;
                                marker = panel.getMarker(41);
                            } else {
                                if (stageIndex == 2) {
                                    labelAnimation = 25;
                                    marker = panel.getMarker(43);
                                    // Row 2 confirms the look with confirmOutfit, passing true
                                    // when editing.
                                    if (confirm) {
                                        if (screenCode == 90) {
                                            confirmOutfit(hero, true);
                                        } else {
                                            confirmOutfit(hero, false);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    int row;
                                    // Rows 3 to 8 edit stats[row + 2] with row = stageIndex - 3,
                                    // i.e. stats 2 to 7. Even rows use label 26 and odd rows 28.
                                    // The marker drops 22 pixels per row pair plus 13.
                                    labelAnimation = ((row = stageIndex - 3) & 1) == 0 ? 26 : 28;
                                    marker = panel.getMarker(42);
                                    marker[1] += 22 * (row / 2) + 13;
                                    if (left) {
                                        hero.stats[row + 2] -= valueSteps[row];
                                    } else if (right) {
                                        hero.stats[row + 2] += valueSteps[row];
                                    }
                                    // values wrap around at both ends
                                    if (left || right) {
                                        // Example: at the minimum, left subtracts the step and the
                                        // value wraps to the maximum, and likewise past the
                                        // maximum to the minimum.
                                        if (hero.stats[row + 2] < minValues[row]) {
                                            hero.stats[row + 2] = maxValues[row];
                                        }
                                        if (hero.stats[row + 2] > maxValues[row]) {
                                            hero.stats[row + 2] = minValues[row];
                                        }
                                    }
                                    changed = left || right;
                                }
                            }

                            // Any move or change repaints the panel, after a full clear when a
                            // reload is pending.
                            if (stageIndex != 63 && (up || down || changed || menuRefresh)) {
                                menuRefresh = false;
                                if (dirtyFlag) {
                                    clearScreen(fillColor);
                                    Battle.redraw(backBuffer, false, true);
                                }
                                panel.paintAt(backBuffer, 16384, 18944, 19);
                            }
                            if (!menuRefresh) {
                                menuRefresh = false;
                                if (marker != null) {
                                    backBuffer.setClip(0, 0, 128, 149);
                                    panel.x = marker[0] << 8;
                                    panel.y = marker[1] << 8;
                                    panel.animation = -1;
                                    panel.paintAt(backBuffer, marker[0] << 8, marker[1] << 8, labelAnimation);
                                    if (labelAnimation != 24 && labelAnimation != 25) {
                                        backBuffer.setClip(0, 0, 128, 149);
                                        highlight.paintAt(backBuffer, panel.x, panel.y, labelAnimation + 1);
                                        highlight.nextFrame();
                                    }
                                }

                                backBuffer.setClip(0, 0, 128, 149);
                                // A change rebuilds the hero's look: refreshOutfit when editing,
                                // otherwise the part's image cache is cleared and loadOutfit
                                // rebuilds it.
                                if (changed) {
                                    if (screenCode == 90) {
                                        refreshOutfit(hero, 0);
                                    } else {
                                        int[] partForRow = {3, 0, 2, 2};
                                        if (stageIndex > 1 && partSets[set][partForRow[stageIndex / 2 - 1]] != null) {
                                            partSets[set][partForRow[stageIndex / 2 - 1]].imageCache = null;
                                        }
                                        hero.loadOutfit(outfit, false);
                                    }
                                }

                                panel.x = 16384;
                                panel.y = 18944;
                                if (labelAnimation == 26) {
                                    panel.setAnimation(26);
                                } else {
                                    panel.setAnimation(20);
                                }
                                panel.paintAt(backBuffer, 16384, 18944, 20);
                            }

                            // Key 14 opens the confirmation (346). Key 13 outside editing returns
                            // to loading (4), which leads back to the main menu.
                            if (stageIndex != 63 && keyStates[14] < 0) {
                                GameData.dialogText = GloftNYN2.getString(346);
                                stageIndex = 0;
                                reloadPending = true;
                            }
                            if (keyStates[13] < 0 && screenCode != 90) {
                                reloadPending = true;
                                gameState = 4;
                                isPlayMode = false;
                                stageIndex = 0;
                                screenCode = -1;
                            }
                            break;
                        }

                        // Intro after a new game. It is drawn once on the reload, then only the
                        // blinking prompt. Confirm starts the questionnaire (13) with answer 0
                        // highlighted.
                        case 12:
                            if (dirtyFlag) {
                                clearScreen(2182534);
                                dirtyFlag = false;
                                panels[1].drawFrame(backBuffer, 0, 0, 54, 60, 0, 0, 0);
                                sprites[0].sheet.drawFrame(backBuffer, 0, 0, 39, 50, 0, 0, 0);

                                backBuffer.setColor(16491797);
                                backBuffer.fillRect(0, 68, 128, 55);
                                backBuffer.setColor(16645506);
                                backBuffer.fillRect(2, 70, 124, 51);

                                font.drawString(backBuffer, GloftNYN2.getString(480), 64, 75, 17, 1);
                            }

                            backBuffer.setColor(2182534);
                            backBuffer.setClip(0, 136, 128, 15);
                            backBuffer.fillRect(0, 136, 128, 15);
                            font.drawString(backBuffer, GloftNYN2.getString(413), 64, 136, 17,
                                    ((frameCount % 10L) < 5L) ? 0 : 1);

                            if (actionHeld) {
                                gameState = 13;
                                reloadPending = true;
                                menuSlots[0] = 0;
                            }
                            break;

                        case 13:
                            // Questionnaire. Stages 0 to 3 ask one question each, 4 to 6 show
                            // result pages, and 7 hands over to the page screen.
                            if (dirtyFlag || needsRepaint) {
                                dirtyFlag = false;
                                clearScreen(2182534);
                                panels[1].drawFrame(backBuffer, 0, 0, 54, 60, 0, 0, 0);
                                sprites[0].sheet.drawFrame(backBuffer, 0, 0, 39, 50, 0, 0, 0);

                                if (stageIndex < 4) {
                                    // Question ids are 464 + 4 * stage for the title and the next
                                    // three ids for the answers.
                                    menuSlots[2] = 464 + (stageIndex << 2);
                                    focusIndex = -1;
                                    menuSlots[1] = 3;

                                    menuItemIds[0] = menuSlots[2] + 1;
                                    menuItemIds[1] = menuSlots[2] + 2;
                                    menuItemIds[2] = menuSlots[2] + 3;
                                } else if (stageIndex < 7) {
                                    backBuffer.setColor(16491797);
                                    backBuffer.fillRect(0, 68, 128, 50);
                                    backBuffer.setColor(16645506);
                                    backBuffer.fillRect(2, 70, 124, 46);

                                    if (stageIndex == 6) {
                                        // text for the highest of the three stats
                                        int statText = 483;
                                        // The best of stats 16, 15 and 14 picks text 483, 484 or
                                        // 485, and ties keep the earlier stat. Example: 30, 40, 35
                                        // gives 484.
                                        int best;
                                        if ((best = profiles[0].stats[16]) < profiles[0].stats[15]) {
                                            best = profiles[0].stats[15];
                                            statText = 484;
                                        }
                                        if (best < profiles[0].stats[14]) {
                                            statText = 485;
                                        }
                                        // Ending index gets +1 when stats[23] is under 10 and +2
                                        // when stats[12] is under 10, so 0 to 3. The text id then
                                        // adds stats[0].
                                        int ending = 0;
                                        if (profiles[0].stats[23] < 10) {
                                            ending = 1;
                                        }
                                        if (profiles[0].stats[12] < 10) {
                                            ending += 2;
                                        }
                                        int endingText = endingTexts[ending] + profiles[0].stats[0];

                                        font.drawString(backBuffer, GloftNYN2.getString(statText), 20, 90, 20, 1);
                                        font.drawString(backBuffer, GloftNYN2.getString(endingText), 20, 80, 20, 1);
                                    } else {
                                        font.drawString(backBuffer, GloftNYN2.getString(481 + stageIndex - 4), 64, 75, 17, 1);
                                    }
                                }
                                drawSoftKeyLabels();
                                needsRepaint = false;
                            }

                            if (stageIndex < 4) {
                                drawMenuList(backBuffer, false, true);
                                applyInput(false);

                                if (!actionHeld && keyStates[14] >= 0) {
                                    break;
                                }
                                // Each answer adds 5 bytes from bonusTable. Question 2, answer 1
                                // starts at 2 * 15 + 1 * 5 = 35 and uses bytes 35 to 39.
                                int bonus = (stageIndex * 15) + (menuSlots[0] * 5);

                                profiles[0].stats[16] += bonusTable[bonus];
                                profiles[0].stats[15] += bonusTable[bonus + 1];
                                profiles[0].stats[14] += bonusTable[bonus + 2];
                                profiles[0].stats[23] += bonusTable[bonus + 3];
                                profiles[0].stats[12] += bonusTable[bonus + 4];

                                needsRepaint = true;
                                menuSlots[0] = 0;
                                stageIndex++;
                                break;
                            }
                            // Result pages advance on confirm, with a faster blink (every 3
                            // frames).
                            if (stageIndex >= 4 && stageIndex <= 6) {
                                backBuffer.setColor(2182534);
                                backBuffer.setClip(0, 136, 128, 15);
                                backBuffer.fillRect(0, 136, 128, 15);
                                font.drawString(backBuffer, GloftNYN2.getString(413), 64, 136, 17,
                                        ((frameCount % 6L) < 3L) ? 0 : 1);

                                if (actionHeld) {
                                    stageIndex++;
                                    needsRepaint = true;
                                }
                                break;
                            }
                            // After the last page, the page screen opens on tab 25 in
                            // questionnaire mode (pendingState 13).
                            if (stageIndex >= 7) {
                                gameState = 10;
                                screenCode = 25;
                                reloadPending = true;
                                pendingState = 13;
                                blinkCounter = 0;
                            }
                            break;

                        case 14: {
                            // Scrolling text. stageIndex is the scroll distance, so text is drawn
                            // at y 149 - stageIndex, and subTimer is the page height. The start
                            // value 298 is already past 149 + 0, so the first page loads on the
                            // first frame.
                            if (stageIndex == -1) {
                                stageIndex = 298;
                                screenCode = -1;
                                fadeTimer = 0;
                                subTimer = 0;
                                drawSoftKeyLabels();
                            }

                            clearScreen(0);
                            // A page is done once it has scrolled its full height past the top.
                            // screenCode counts pages from string 445 up to 463, and 127 marks the
                            // end.
                            if (stageIndex >= (149 + subTimer)) {
                                fadeTimer = 0;
                                stageIndex = 0;
                                screenCode++;

                                if (445 + screenCode > 463) {
                                    screenCode = 127;
                                }

                                String pageText;
                                if ((pageText = GloftNYN2.getString(445 + screenCode)) == null) {
                                    screenCode = 127;
                                    break;
                                }
                                overlayText = GameData.wrapText(pageText, 126);

                                // Page height is the spacing byte once, plus line height and
                                // spacing for every newline and once more for the last line.
                                // Example: two newlines with height 8 and spacing 2 give 2 + 3 *
                                // 10 = 32.
                                subTimer = font.metrics[0] & 0xff;

                                int len = pageText.length();
                                for (int i = 0; i < len; i++) {
                                    if ('\n' == pageText.charAt(i)) {
                                        subTimer += font.getLineHeight() + (font.metrics[0] & 0xff);
                                    }
                                }

                                subTimer += font.getLineHeight() + (font.metrics[0] & 0xff);
                            }

                            // hold each page centred for a while before scrolling on
                            boolean holding = false;
                            // When the page's middle reaches y 74 it is pinned there while
                            // fadeTimer gains 83 per frame up to 2500, about 31 frames. It then
                            // scrolls on at 5 pixels per frame.
                            if (fadeTimer < 2500 && 149 - stageIndex + subTimer / 2 <= 74) {
                                fadeTimer += 83;
                                stageIndex = 149 + subTimer / 2 - 74;
                                holding = true;
                            }

                            drawSoftKeyLabels();

                            backBuffer.setClip(0, 0, 128, 138);
                            font.drawString(backBuffer, overlayText, 64, 149 - stageIndex, 17, 0);

                            if (!holding) {
                                stageIndex += 5;
                            }

                            // Key 13 or the end returns to the main menu with its entries rebuilt.
                            if (keyStates[13] >= 0 && screenCode != 127) {
                                break;
                            }
                            overlayText = null;
                            reloadPending = true;
                            stageIndex = -1;
                            screenCode = -1;
                            fadeTimer = -1;
                            gameState = 6;
                            break;
                        }

                        case 15: {
                            // Three help pages, strings 404 to 406, wrapped to 102 pixels with a
                            // page number on top.
                            short[] helpTexts = {404, 405, 406};
                            if (stageIndex == -1) {
                                stageIndex = 0;
                                drawSoftKeyLabels();
                            }
                            if (dirtyFlag || shownHelpPage != stageIndex) {
                                shownHelpPage = stageIndex;
                                clearScreen(0);
                                font.drawString(backBuffer, GameData.wrapText(GloftNYN2.getString(helpTexts[stageIndex]), 102),
                                        64, 74, 3, 0);
                                font.drawString(backBuffer, stageIndex + 1 + " /3", 64, 16, 3, 0);
                            }
                            drawSoftKeyLabels();
                            // Key 14 or key 4 goes forward and key 3 goes back, both wrapping
                            // among pages 0 to 2.
                            if (keyStates[14] >= 0 && keyStates[4] >= 0) {
                                if (keyStates[3] < 0 && --stageIndex < 0) {
                                    stageIndex = 2;
                                }
                            } else if (++stageIndex > 2) {
                                stageIndex = 0;
                            }
                            // Key 13 leaves: back to play when opened from the in-game menu,
                            // otherwise to the main menu.
                            if (keyStates[13] < 0) {
                                shownHelpPage = -1;
                                reloadPending = true;
                                if (8 == pendingState) {
                                    Battle.lastCameraX = -128;
                                    needsRepaint = true;
                                    pendingState = gameState;
                                    gameState = 8;
                                    break;
                                }
                                gameState = 6;
                                reloadPending = true;
                                stageIndex = -1;
                                screenCode = -1;
                                fadeTimer = -1;
                            }
                            break;
                        }

                        // Quit dialog (432), with answer 0 preset. Answer 1 returns to the main
                        // menu, any other answer destroys the MIDlet.
                        case 16:
                            if (dirtyFlag) {
                                drawBackground(backBuffer);
                                drawMenuList(backBuffer, false, true);
                                backBuffer.setColor(0);
                                backBuffer.fillRect(0, 135, 128, 14);
                                drawSoftKeyLabels();
                            }

                            if (GameData.dialogText == null) {
                                GameData.dialogText = GloftNYN2.getString(432);
                                dialogResult = 0;
                            }

                            drawConfirm(backBuffer, false);

                            if (!actionHeld && keyStates[14] >= 0) {
                                break;
                            }
                            if (dialogResult == 1) {
                                gameState = 6;
                                reloadPending = true;
                                dialogResult = -1;
                                break;
                            }
                            GloftNYN2.instance.destroyApp(true);
                            break;

                        // Start-over dialog (440), with answer 0 preset. Answer 1 returns to the
                        // main menu, any other answer resets the game and starts loading.
                        case 17:
                            if (dirtyFlag) {
                                drawBackground(backBuffer);
                                drawMenuList(backBuffer, false, true);
                                drawSoftKeyLabels();
                            }

                            if (GameData.dialogText == null) {
                                GameData.dialogText = GloftNYN2.getString(440);
                                dialogResult = 0;
                            }

                            drawConfirm(backBuffer, false);

                            if (!actionHeld && keyStates[14] >= 0) {
                                break;
                            }
                            if (dialogResult == 1) {
                                gameState = 6;
                                reloadPending = true;
                                dialogResult = -1;
                                break;
                            }
                            initSaveData();
                            gameState = 7;
                            stageIndex = -1;
                            break;

                        case 18:
                            // Final picture, drawn once into Battle.snapshot: string 496, then
                            // each character's sprite in a row with its palette from data[15].
                            if (stageIndex == -1) {
                                if (Battle.snapshot == null) {
                                    Battle.snapshotGraphics = (Battle.snapshot = Image.createImage(Battle.viewWidth,
                                            Battle.viewHeight)).getGraphics();
                                }

                                Graphics snapshotGraphics;
                                (snapshotGraphics = Battle.snapshotGraphics).setClip(0, 0, 128, 149);
                                snapshotGraphics.setColor(0);
                                snapshotGraphics.fillRect(0, 0, 128, 149);

                                font.drawString(snapshotGraphics, GloftNYN2.getString(496), 64, 29, 1, 0);

                                // line up every character for the final picture
                                for (int i = 0; i < Battle.characterCount; i++) {
                                    GameData character;
                                    if ((character = profiles[i]) != null) {
                                        Sprite spr;
                                        TextSprite sheet = (spr = sprites[character.data[5]]).sheet;
                                        sheet.palette = character.data[15];
                                        // (25 + i * 20) << 8 in 1/256 pixels, so slot 2 stands at
                                        // x 65.
                                        spr.paintAt(snapshotGraphics, 25 + i * 20 << 8, 28416, 0);
                                    }
                                }

                                drawSoftKeyLabels();
                            }
                            // Reload frames copy the prepared picture to the screen.
                            if (dirtyFlag) {
                                clearScreen(0);
                                backBuffer.drawImage(Battle.snapshot, 0, 0, 0);
                            }
                            // Frame 2 frees zone data and caches. The picture stays until frame 40
                            // or a confirm, then AppStarter (19) or the main menu (6) follows.
                            if (stageIndex == 2) {
                                Battle.unloadZone();
                                Battle.releaseResources();
                                initSaveData();
                                Battle.tileSheet = null;
                                Battle.objectSheet = null;
                                Battle.layerCache = null;
                                hintArmed = false;
                            } else if (stageIndex > 40 || actionHeld) {
                                Battle.snapshot = null;
                                stageIndex = -2;
                                screenCode = -1;
                                if (AppStarter.enabled) {
                                    gameState = 19;
                                } else {
                                    gameState = 6;
                                    stageIndex = -2;
                                    drawBackground(backBuffer);
                                    GloftNYN2.playSound(0);
                                }
                            }
                            stageIndex++;
                            break;

                        case 19:
                            // Notice before AppStarter, with a blinking prompt.
                            backBuffer.fillRect(0, 0, 128, 149);
                            font.drawString(backBuffer, GloftNYN2.getString(409), 64, 74, 3, 0);
                            font.drawString(backBuffer, GloftNYN2.getString(413), 64, 120, 17,
                                    ((frameCount % 10L) < 5L) ? 0 : 1);
                            if (actionHeld) {
                                // Confirm opens AppStarter through state 20 at screen 69, with
                                // sound stopped.
                                appStarterOpened = 1;
                                syncOptionRecord(true, false);
                                stageIndex = -1;
                                screenCode = 69;
                                gameState = 20;
                                GloftNYN2.stopSound();
                            }
                            break;

                        case 20:
                            backBuffer.setClip(0, 0, 128, 149);
                            switch (screenCode) {
                                // Resets AppStarter's scroll, selection, page and timing, and
                                // gives it title 312 and a fresh 10-entry id list.
                                case 69: {
                                    background = null;
                                    String title = GloftNYN2.getString(312);
                                    AppStarter.scrollY = 0;
                                    AppStarter.title = title;
                                    AppStarter.selection = -1;
                                    AppStarter.mode = 0;
                                    AppStarter.page = 0;
                                    AppStarter.current = AppStarter.entries[0];
                                    AppStarter.offsetX = 0;
                                    AppStarter.ticks = 0;
                                    AppStarter.frame = 0;
                                    AppStarter.itemIds = new int[10];
                                    screenCode = 71;
                                    break screen;
                                }

                                // Back from AppStarter: menu images are reloaded from pack /0 and
                                // the main menu returns with its entries rebuilt.
                                case 70: {
                                    background = null;
                                    spriteSets[0] = null;
                                    GloftNYN2.openPack("/0");
                                    byte[] backgroundData;
                                    background = Image.createImage(backgroundData = GloftNYN2.readEntry(1), 0,
                                            backgroundData.length);
                                    if (bannerImage == null) {
                                        byte[] bannerData;
                                        bannerImage = Image.createImage(bannerData = GloftNYN2.readEntry(3), 0,
                                                bannerData.length);
                                    }
                                    GloftNYN2.closePack();
                                    gameState = 6;
                                    GloftNYN2.playSound(0);
                                    reloadPending = true;
                                    stageIndex = -1;
                                    break screen;
                                }

                                case 71: {
                                    // Maps the pressed key to AppStarter's key code. The first
                                    // match in this order wins, and 0 means no key.
                                    int key = 0;

                                    if (keyStates[1] < 0) {
                                        key = 21;
                                    } else if (keyStates[2] < 0) {
                                        key = 32;
                                    } else if (keyStates[3] < 0) {
                                        key = 23;
                                    } else if (keyStates[4] < 0) {
                                        key = 24;
                                    } else if (keyStates[14] < 0) {
                                        key = 25;
                                    } else if (keyStates[5] < 0) {
                                        key = 25;
                                    } else if (keyStates[13] < 0) {
                                        key = 26;
                                    } else if (keyStates[6] < 0) {
                                        key = 1;
                                    } else if (keyStates[7] < 0) {
                                        key = 2;
                                    } else if (keyStates[1] < 0) {
                                        key = 3;
                                    } else if (keyStates[8] < 0) {
                                        key = 4;
                                    } else if (keyStates[3] < 0) {
                                        key = 5;
                                    } else if (keyStates[5] < 0) {
                                        key = 6;
                                    } else if (keyStates[4] < 0) {
                                        key = 7;
                                    } else if (keyStates[9] < 0) {
                                        key = 8;
                                    } else if (keyStates[2] < 0) {
                                        key = 9;
                                    } else if (keyStates[10] < 0) {
                                        key = 10;
                                    } else if (keyStates[12] < 0) {
                                        key = 11;
                                    }

                                    // AppStarter may leave a URL. platformRequest hands it to the
                                    // device, failures are ignored, and the URL is cleared. done
                                    // returns to the menu.
                                    boolean done = AppStarter.handleKey(key);
                                    if (AppStarter.pendingUrl != null) {
                                        try {
                                            GloftNYN2.instance.platformRequest(AppStarter.pendingUrl);
                                        } catch (Exception ignored) {
                                        }
                                        AppStarter.pendingUrl = null;
                                    }
                                    if (done) {
                                        screenCode = 70;
                                    }
                                    AppStarter.paint(backBuffer);
                                    break screen;
                                }

                                default:
                                    break screen;
                            }

                        case 21:
                            gameState = 6;
                            break;

                        default:
                            break;
                    }
                } catch (Exception ex) {
                    // Any screen failure is printed, and the rest of the frame still runs.
                    ex.printStackTrace();
                }

                // updateKeys moves the key states on, after every screen has read them.
                updateKeys();
                dirtyFlag = false;
                // A pending reload turns into dirtyFlag for the next frame, and the focus is
                // reset.
                if (reloadPending) {
                    dirtyFlag = true;
                    focusIndex = -1;
                    reloadPending = false;
                }
                justShown = false;
                arrowHidden = false;
                // Timer 17 at 0 in play arms the hint, and any sub-screen other than walking
                // disarms it.
                if (gameState == 8 && GameData.timers[17] == 0L) {
                    hintArmed = true;
                }

                if (screenCode != 0) {
                    hintArmed = false;
                }
                // The hint over the player shows while walking under an action limit, once armed,
                // unless hints are off.
                if (gameState == 8 && screenCode == 0
                        && GameData.actionLimit != -1 && hintArmed
                        && !GameData.hintsDisabled) {
                    backBuffer.setClip(0, 10, 149, 128);
                    Sprite hint;
                    (hint = uiSprites[11]).sheet.drawFrame(backBuffer, 3, 0, sprites[0].x + 1200 >> 8,
                            -8000 + sprites[0].y >> 8, 0, 0, 0);
                    // The hint floats above and to the right of the player, in 1/256-pixel sprite
                    // units.
                    hint.x = sprites[0].x + 2400;
                    hint.y = -11700 + sprites[0].y;
                    hint.paint(backBuffer);
                    hint.nextFrame();
                }
            }
        }
    }

    /**
     * Loads the pack entry into a new TextSprite stored at sheets[slot]. Images are cached only when
     * cache is set. The raw data is released only after that caching, and only when both cache and
     * release are true. The sheet's tileMaps is overwritten only when tileMaps is positive.
     */
    static void loadSpriteSet(int entry, TextSprite[] sheets, int slot, boolean cache, boolean release, int tileMaps, boolean hasImage) {
        byte[] tempData = GloftNYN2.readEntry(entry);
        sheets[slot] = new TextSprite();
        sheets[slot].load(tempData, 0, tileMaps, hasImage);
        if (cache) {
            sheets[slot].cacheImages(0, 0, -1, -1, 0, 1);
        }
        if (cache && release) {
            sheets[slot].releaseData();
        }
        if (tileMaps > 0) {
            sheets[slot].tileMaps = tileMaps;
        }
    }

    /**
     * Clamps progress to 500 and scales it to a width out of 128 pixels. The return value becomes
     * true once progress reaches 500, which lets callers stop stepping the transition.
     */
    private static boolean waitDone(int progress, int direction) {
        backBuffer.setClip(0, 0, 128, 149);
        backBuffer.setColor(0);
        if (progress > 500) {
            progress = 500;
        }
        // Example: progress 250 gives scaled = (250 << 8) / 500 = 128, and then 128 << 7 >> 8 = 64
        // pixels, which is half of the 128-pixel width.
        int scaled = (progress << 8) / 500;
        if (direction == 0) {
            backBuffer.fillRect(0, 0, scaled << 7 >> 8, 149);
        } else if (direction == 1) {
            // With direction 1 only the rest is filled, from where direction 0's bar ends. At
            // progress 250 that is x = 64 with a width of 64.
            int width = 128 - (scaled << 7 >> 8);
            backBuffer.fillRect(128 - width, 0, width, 149);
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
    private static boolean fadeDone(int progress) {
        backBuffer.setClip(0, 0, 128, 149);
        backBuffer.setColor(0);
        if (progress < 1000) {
            backBuffer.fillRect(0, 0, 128, 149);
        } else if (progress > 1000) {
            // Subtraction binds tighter than the shift, so the expression is (progress - 1000) <<
            // 8. Example: progress 1500 gives 128000 / 1000 = 128, which becomes 64 pixels,
            // leaving a band 128 - 64 = 64 wide. At 2000 the width reaches 0.
            int width = 128 - ((progress - 1000 << 8) / 1000 << 7 >> 8);
            backBuffer.fillRect(0, 0, width, 149);
        }
        if (progress >= 2000) {
            return true;
        }
        return false;
    }

    /**
     * Every row is set to text id 136 with no value and no text. With withBack set, one extra last
     * row is added and shows text id 380. The menu arrays hold 16 entries, so rowCount plus the
     * back row must stay at or below 16.
     */
    static void openMenu(int rowCount, int id, boolean withBack) {
        if (withBack) {
            rowCount++;
        }
        menuSlots[1] = rowCount;
        menuSlots[0] = 0;
        for (int i = 0; i < rowCount; i++) {
            menuItemIds[i] = 136;
            menuStates[i] = -1;
            menuItemTexts[i] = null;
        }
        if (withBack) {
            menuItemIds[rowCount - 1] = 380;
        }
        menuSlots[4] = -1;
        menuSlots[5] = -1;
        // Setting focusIndex to -1 forces the next drawMenuList call to redraw the whole frame
        // rather than only the changed rows.
        focusIndex = -1;
    }

    /**
     * Works in one of three modes. If the cursor has not moved, the only possible drawing is a
     * blinking hint row on screen 8. If focusIndex is -1, it measures, centres and draws the whole
     * menu. Otherwise it restores the old highlighted row and highlights the new one. Rows are 11
     * pixels high on a 12-pixel pitch below the title band.
     */
    static void drawMenuList(Graphics g, boolean showArrows, boolean drawTitle) {
        if (queueDepth == 0) {
            topMenuRow = menuSlots[0];
        }
        if (queueDepth == 1) {
            subMenuRow = menuSlots[0];
        }
        if (focusIndex == menuSlots[0]) {
            // cursor unchanged: only blink the highlighted item
            if (Battle.selectedCharacter != -1 && gameState == 8) {
                // Picks which row should blink from the current battle event code and the profile
                // attribute at index 13. Each later matching rule overrides the choice made by an
                // earlier one.
                int blinkRow = -1;
                if (Battle.progress != null && Battle.progress[0] == 0) {
                    blinkRow = menuItemIds[1] == 24 ? 1 : -1;
                }
                if (Battle.progress != null && Battle.progress[0] == 26
                        && profiles[Battle.selectedCharacter].data[13] == 11 && queueDepth == 0) {
                    blinkRow = menuItemIds[3] == 25 ? 3 : blinkRow;
                }
                if (Battle.progress != null && Battle.progress[0] == 28
                        && profiles[Battle.selectedCharacter].data[13] == GameData.rivalId) {
                    int sel = menuItemIds[2] == 26 ? 2 : blinkRow;
                    blinkRow = menuItemIds[3] == 43 ? 3 : sel;
                }
                if (Battle.progress != null && Battle.progress[0] == 36
                        && profiles[Battle.selectedCharacter].data[13] == GameData.partnerId
                        && profiles[Battle.indexOf(GameData.partnerId)].stats[9] >= 35) {
                    int sel = menuItemIds[2] == 26 ? 2 : blinkRow;
                    blinkRow = menuItemIds[1] == 41 ? 1 : sel;
                }
                // The blink runs on a 10-frame cycle. For frames 0 to 4 of each cycle the row text
                // is drawn, and for frames 5 to 9 its background is painted over it. The blink is
                // skipped while the cursor sits on that row.
                if (blinkRow != -1 && menuSlots[0] != blinkRow) {
                    if (frameCount % 10L < 5L) {
                        drawMenuItem(blinkRow, showArrows);
                        return;
                    }
                    g.setColor(4231117);
                    g.fillRect(menuX + 1, menuY + titleHeight + blinkRow * 12 + 1, menuWidth, 11);
                }
            }
            return;
        }
        g.setClip(0, 10, 128, 149);
        int yGap = 0;
        // Screen 8 uses -26 to cancel the +26 added later, which leaves the menu exactly centred.
        // Other screens, apart from 13, shift up 7 pixels per row beyond four. For example, 6 rows
        // gives yGap -14.
        if (gameState == 8) {
            yGap = -26;
        } else if (gameState != 13 && gameState != 8) {
            yGap = (menuSlots[1] - 4) * -7;
        }
        int i;
        if (focusIndex == -1) {
            menuWidth = 0;
            if (gameState == 6 || gameState == 16 || screenCode == 32 || screenCode == 74 || screenCode == 35
                    || screenCode == 91) {
                // These screens and states force a minimum content width of 64 before the text is
                // measured.
                menuWidth = 64;
            }
            cursorVisible = appStarterOpened != 1;
            for (i = 0; i < menuSlots[1]; i++) {
                if (menuItemIds[i] >= 0) {
                    font.measureString(GloftNYN2.getString(menuItemIds[i]));
                    if (TextSprite.size > menuWidth) {
                        // On screens 6 and 16, when the icon is shown, 12 extra pixels are
                        // reserved beside the widest text for the icon.
                        if (gameState != 6 && gameState != 16 || !cursorVisible) {
                            menuWidth = TextSprite.size;
                        } else {
                            menuWidth = TextSprite.size + 12;
                        }
                    }
                }
            }
            titleHeight = 0;
            if (drawTitle) {
                font.measureString(GloftNYN2.getString(menuSlots[2]));
                if (TextSprite.size > menuWidth) {
                    menuWidth = TextSprite.size;
                }
                titleHeight = 12;
                // Screen 13 reserves 20 more pixels under the title row.
                if (gameState == 13) {
                    titleHeight += 20;
                }
            }
            itemsHeight = menuSlots[1] * 12;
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
            GameData.fillBox(g, menuX, menuY, menuWidth, menuHeight, 4231117, 16777215, 0);
            // All later fills start at menuX + 1, so shrinking the width by 2 keeps them inside
            // the one-pixel frame border.
            menuWidth -= 2;
            if (drawTitle) {
                g.setColor(1585787);
                g.fillRect(menuX + 1, menuY + 1, menuWidth, titleHeight);
                font.drawString(g, GloftNYN2.getString(menuSlots[2]), menuX + menuWidth / 2, menuY + 1 + 3, 17, 0);
            }
            for (i = 0; i < menuSlots[1]; i++) {
                // The selected row is skipped here because it is drawn after its highlight is
                // filled, so the highlight does not cover its text.
                if (i != menuSlots[0]) {
                    drawMenuItem(i, showArrows);
                }
            }
        } else {
            // Partial redraw: repaints the previously highlighted row with the normal background,
            // then redraws its text.
            g.setColor(4231117);
            g.fillRect(menuX + 1, menuY + titleHeight + (focusIndex * 12) + 1, menuWidth, 11);
            drawMenuItem(focusIndex, showArrows);
        }
        g.setColor(5289184);
        g.fillRect(menuX + 1, menuY + titleHeight + (menuSlots[0] * 12) + 1, menuWidth, 11);
        if (gameState == 13 && panels[3] != null) {
            panels[3].drawFrame(g, 30, 0, menuX + 3, (menuY + titleHeight) + (menuSlots[0] * 12) + 4, 0, 0, 0);
        }
        drawMenuItem(menuSlots[0], showArrows);
        focusIndex = menuSlots[0];
    }

    /**
     * Draws a single row at y = menuY + titleHeight + i * 12 + 1. Item id 416 shows bannerImage
     * instead of text and records where the icon goes. All other items draw their text indented 11
     * pixels on screen 13 and 14 pixels elsewhere.
     */
    private static void drawMenuItem(int i, boolean showArrows) {
        int x = menuX;
        int y = menuY + titleHeight + (i * 12) + 1;
        // Only a width-capped menu has an inner width of 124. In that case rows start 11 pixels
        // further left to make room.
        if (menuWidth == 124 && gameState != 13) {
            x -= 11;
        }
        if (menuItemIds[i] == 416) {
            backBuffer.drawImage(bannerImage, (x + 1) + 13, y + 2 - 1, 0);
            if (cursorImage != null && appStarterOpened != 1) {
                cursorX = (128 + menuWidth - 1) / 2 - 1 - 17;
                cursorY = y + 2;
                cursorVisible = true;
                cursorHighlight = true;
            }
        } else {
            cursorHighlight = false;
            if (gameState == 13) {
                x += 11;
            } else {
                x += 14;
            }
            font.drawString(backBuffer, GloftNYN2.getString(menuItemIds[i]), x, y + 1, 20, 0);
        }
        // At menu level 1, under first-level entry 1, rows 0, 1 and 2 are marked locked while
        // profiles[0].stats[24] is below 20, 100 and 50 respectively.
        if (topMenuRow == 1 && queueDepth == 1 && (i == 0 && profiles[0].stats[24] < 20
                || i == 1 && profiles[0].stats[24] < 100 || i == 2 && profiles[0].stats[24] < 50)) {
            cannotAfford = true;
        } else {
            cannotAfford = false;
        }
        if (showArrows && i < menuSlots[1]) {
            boolean draw = true;
            if (queueDepth == 1) {
                // entries without a further submenu
                int[] leafItems = {32, 48, 1, 17, 33, 2, 18, 34, 50, 3, 19, 35, 51};
                // Packs the first-level choice into the low 4 bits and the row index above them.
                // For example, choice 1 on row 2 gives 1 + 32 = 33, which is in the table, so no
                // ">" is drawn.
                int code = commandQueue[0] + (i << 4);
                for (int k = 0; k < leafItems.length; k++) {
                    if (leafItems[k] == code) {
                        draw = false;
                        break;
                    }
                }
            }
            if (draw) {
                font.drawString(backBuffer, ">", menuX + 1 + menuWidth - 8, y + 1, 20, 0);
            }
        }
        if (appStarterOpened == 1) {
            cursorVisible = false;
        }
    }

    /**
     * Adding the count before the modulo wraps -1 around to the last row. For example, with 5 rows
     * and a cursor of -1, (-1 + 5) % 5 = 4. The count in menuSlots[1] must be non-zero or the
     * modulo throws.
     */
    private static void applyInput(boolean moveCursor) {
        if (keyStates[1] < 0) {
            menuSlots[0]--;
        }
        if (keyStates[2] < 0) {
            menuSlots[0]++;
        }
        menuSlots[0] = (menuSlots[0] + menuSlots[1]) % menuSlots[1];
    }

    /**
     * When topMenu is set, a select moves to state 34, remembering the current state in stageIndex.
     * The exception is screenCode 3 with the cursor on the last row, where the menu closes to state
     * 0. When topMenu is not set, the choice is stored for the current level and passed to
     * Battle.interact. In that case the last row in state 3 does nothing.
     */
    private static void advance(boolean topMenu) {
        if (actionHeld || keyStates[14] < 0) {
            if (menuSlots[0] == menuSlots[1] - 1 && screenCode == 3) {
                if (topMenu) {
                    nextState = 0;
                    hudDirty = true;
                }
            } else if (topMenu) {
                stageIndex = screenCode;
                nextState = 34;
            } else {
                // At level 2, when the first two choices are both 0, the stored value is the
                // Battle.actionCodes entry for the row rather than the row index.
                if (queueDepth == 2 && commandQueue[0] == 0 && commandQueue[1] == 0) {
                    commandQueue[queueDepth] = (byte) Battle.actionCodes[selectedIndex];
                } else {
                    commandQueue[queueDepth] = selectedIndex;
                }
                Battle.interact(backBuffer, false);
            }
        }
        // Back steps up one menu level and reshows the menu. With topMenu set, it instead closes the
        // menu in state 3, or moves to state 15 when already at the top level.
        if (keyStates[13] < 0) {
            if (topMenu) {
                if (screenCode == 3) {
                    nextState = 0;
                    hudDirty = true;
                } else if (queueDepth <= 0) {
                    nextState = 15;
                } else {
                    queueDepth--;
                    Battle.openPanel(backBuffer, 4);
                }
            } else {
                queueDepth--;
                Battle.openPanel(backBuffer, 4);
            }
        }
        // Up and down wrap around the ends of the list and keep selectedIndex equal to the new
        // cursor.
        if (keyStates[1] < 0) {
            if (menuSlots[0] > 0) {
                menuSlots[0]--;
            } else {
                menuSlots[0] = menuSlots[1] - 1;
            }
            selectedIndex = (byte) (menuSlots[0] >= 0 ? menuSlots[0] : 0);
        }
        if (keyStates[2] < 0) {
            if (menuSlots[0] < menuSlots[1] - 1) {
                menuSlots[0]++;
            } else {
                menuSlots[0] = 0;
            }
            selectedIndex = (byte) (menuSlots[0] < menuSlots[1] - 1 ? menuSlots[0] : menuSlots[1] - 1);
        }
    }

    /**
     * Writes the high byte first, which is big-endian order, to match readShort.
     */
    private static void writeShort(short s, byte[] b, int offset) {
        b[offset] = (byte) (s >>> 8);
        b[offset + 1] = (byte) s;
    }

    /**
     * Masking each byte stops sign extension, so the result stays in the range 0 to 65535. For
     * example, bytes 0x01 and 0x02 give 258.
     */
    static int readShort(byte[] b, int offset) {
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
        return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16) | ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
    }

    private static void writeLong(long l, byte[] buf, int offset) {
        for (int i = 0; i < 8; i++) {
            // For i = 0 the shift is 56, which stores the most significant byte first. Each later
            // step shifts 8 bits less, mirroring readLong.
            buf[offset + i] = (byte) (l >>> (56 - (i << 3)));
        }
    }

    static long readLong(byte[] buf, int offset) {
        return (long) (buf[offset] & 255) << 56 | (long) (buf[offset + 1] & 255) << 48 | (long) (buf[offset + 2] & 255) << 40 | (long) (buf[offset + 3] & 255) << 32 | (long) (buf[offset + 4] & 255) << 24 | (long) (buf[offset + 5] & 255) << 16 | (long) (buf[offset + 6] & 255) << 8 | (long) (buf[offset + 7] & 255);
    }

    // Writes the option byte when write && !readOnly, otherwise reads it back.
    private static boolean syncOptionRecord(boolean write, boolean readOnly) {
        // The record store is opened with creation enabled, so a first run finds an empty store
        // rather than an exception.
        RecordStore rms = null;
        RecordEnumeration re = null;
        try {
            rms = RecordStore.openRecordStore("NYN2" + 1, true);
            re = rms.enumerateRecords(null, null, false);
            // The write path stores the single option byte in the first enumerated record, or adds
            // a record if the store is empty.
            if (!readOnly && write) {
                stateBuffer[0] = appStarterOpened;
                if (re.hasNextElement()) {
                    rms.setRecord(re.nextRecordId(), stateBuffer, 0, stateBuffer.length);
                } else {
                    rms.addRecord(stateBuffer, 0, stateBuffer.length);
                }
                return true;
            }
            try {
                // The read path takes the first enumerated record. On an empty store nextRecordId
                // throws InvalidRecordIDException, which makes the method return false. An empty
                // record also returns false and leaves appStarterOpened unchanged.
                byte[] data = rms.getRecord(re.nextRecordId());
                if (data.length < 1) {
                    return false;
                }
                System.arraycopy(data, 0, stateBuffer, 0, data.length);
                appStarterOpened = stateBuffer[0];
                return true;
            } catch (InvalidRecordIDException e) {
                re.reset();
                return false;
            }
        } catch (Exception e) {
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
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Allocates a fresh 2384-byte save buffer, sets one marker byte at offset 2378 and switches
     * saveFlag to 0 before writing through saveGameRecord. Exceptions are swallowed, so if the
     * write fails, saveData stays allocated and saveFlag stays 0.
     */
    private static void initSaveData() {
        try {
            saveData = new byte[2384];
            saveData[2378] = -2;
            saveFlag = 0;
            saveGameRecord(true, false, false);
        } catch (Exception e) {
        }
    }

  /**
   * Saves when write is set and reload is not, and otherwise loads the first record; returns false
   * on any exception, on a short record or when saveFlag is 0, and true after a full save.
   */
  static boolean saveGameRecord(boolean write, boolean reload, boolean onlyLoad) {
    RecordStore rms = null; RecordEnumeration re = null;
    try {
      // Allocated once and reused, so bytes not rewritten by a save keep earlier contents.
      if (saveData == null) { saveData = new byte[2384]; }
      // The true argument creates the store if it is missing.
      rms = RecordStore.openRecordStore("NYN2" + 0, true);
      re = rms.enumerateRecords(null, null, false);
      if (!reload && write) {
        if (saveFlag == 0) {
          saveData[0] = saveFlag;
          // Overwrites the first record if one exists and adds one otherwise, so the store keeps
          // one save; only the flag byte is refreshed here.
          if (re.hasNextElement()) { rms.setRecord(re.nextRecordId(), saveData, 0, saveData.length); }
          else { rms.addRecord(saveData, 0, saveData.length); }
          return false;
        }
        // Full save
        saveData[0] = saveFlag;
        GameData hero = profiles[0];
        
        // One stat of every other unit
        for (int i = 1; i < profiles.length; i++) {
           try {
             // If the unit lookup or the array access throws, the catch skips this byte and it
             // keeps its previous value.
             saveData[2356 + i] = (byte)profiles[Battle.indexOf(i)].stats[9];
           } catch(Exception e) {}
        }
        
        saveData[2376] = (byte)(GameData.hintShown ? 1 : 0);
        saveData[2377] = (byte)(GameData.eventTriggered ? 1 : 0);
        saveData[2378] = (byte)targetId;
        saveData[2379] = (byte)(targetIsCharacter ? 1 : 0);
        saveData[2380] = (byte)(Battle.rewardPending ? 1 : 0);

        // First unit's stats
        for(int i=0; i<GameData.savedStatCount; i++) { saveData[2 + i] = (byte)hero.stats[i]; }
        writeInt(hero.pos[0], saveData, 27);
        writeInt(hero.pos[1], saveData, 31);
        writeInt(hero.stats[24], saveData, 35);
        saveData[39] = (byte)currentZone;
        writeLong(Battle.clock, saveData, 40);

        System.arraycopy(Battle.progress, 0, saveData, 48, 2);
        System.arraycopy(GameData.unlockedAreas, 0, saveData, 50, 4);
        
        for(int i=0; i<4; i++) { saveData[58+i] = GameData.savedFlags[i] ? (byte)1 : (byte)0; }
        // 16 longs occupy 62..189; for example, i = 15 writes at 62 + 120 = 182.
        for(int i=0; i<16; i++) { writeLong(GameData.savedLongs[i], saveData, 62 + (i << 3)); }
        // Shorts at 190..237 are the only bytes restored on every successful load, including
        // reloads.
        for(int i=0; i<24; i++) { writeShort((short)GameData.savedShorts[i], saveData, 190 + (i << 1)); }
        
        System.arraycopy(hero.data, 0, saveData, 238, hero.data.length);
        // Up to 64 longs from 278; slots past the table length keep whatever the buffer held.
        for(int i=0; i<64; i++) {
           if (i < Battle.lastUsed.length) {
              writeLong(Battle.lastUsed[i], saveData, 278 + (i << 3));
           }
        }
        for(int i=0; i<168; i++) { saveData[815+i] = (byte)GameData.savedBytes[i]; }
        writeInt(GameData.actionLimit, saveData, 983);
        
        // The name is stored as UTF-8, truncated to 200 bytes at 987..1186 and zero-padded.
        byte[] inputBytes = null;
        if (GameData.inputText != null) {
           inputBytes = GameData.inputText.getBytes("UTF-8");
        }
        for (int i = 0; i < 200; i++) { 
            if (inputBytes != null && i < inputBytes.length) {
               saveData[987 + i] = inputBytes[i];
            } else {
               saveData[987 + i] = 0; 
            }
        }
        
        // The hero name takes 20 bytes at 1520, padded with 0x81; a null name throws and the outer
        // catch returns false before anything is written.
        byte[] heroNameBytes = defaultName.getBytes("UTF-8");
        for (int i = 0; i < 20; i++) {
            if (i < heroNameBytes.length) {
               saveData[1520 + i] = heroNameBytes[i];
            } else {
               saveData[1520 + i] = (byte)0x81;
            }
        }

        // Profiles that have a code are packed into consecutive 49-byte blocks from 1540: index
        // byte, 24 stats bytes, 21 name bytes and 3 code bytes, so 16 blocks end at 2324.
        int block = 0;
        for(int i=1; i<profiles.length; i++) {
           GameData u = profiles[i];
           if (u == null) continue;
           int off = 1540 + (block * 49);
           if (u.code != null) {
              // More than 16 units: the record is not written
              if (block >= 16) return false;
              
              saveData[off] = (byte)i;
              for(int j=0; j<24; j++) { 
                  saveData[off+1+j] = (byte)u.stats[j];
                  if (j == 1) {
                      // Byte arithmetic wraps, so the stored value is stats[1] minus 0xdf,
                      // modulo 256.
                      saveData[off+1+j] -= 0xdf;
                  }
              }
              System.arraycopy(u.nameBytes, 0, saveData, off+25, 21);
              for(int j=0; j<3; j++) { saveData[off+46+j] = u.code[j]; }
              block++;
           }
        }

        // The tail holds chapter at 2334, targetInfo from 2338 and GameData.goalZone at 2352.
        writeInt(chapter, saveData, 2334);
        for (int i = 0; i < targetInfo.length; i++) writeShort(targetInfo[i], saveData, 2338 + (i << 1));
        writeInt(GameData.goalZone, saveData, 2352);
        
        if (re.hasNextElement()) { rms.setRecord(re.nextRecordId(), saveData, 0, saveData.length); }
        else { rms.addRecord(saveData, 0, saveData.length); }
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
            System.arraycopy(record, 0, saveData, 0, record.length);
            
            // Restored on every load
            int idx = 190;
            if (GameData.savedShorts != null) {
               for(int i=0; i<24; i++) { GameData.savedShorts[i] = readShort(saveData, idx + (i << 1)); } 
            }

            // A reload only refreshes saveFlag and reports whether a full save exists.
            if (reload) {
                saveFlag = saveData[0];
                if (saveFlag == 0) return false;
                return true;
            }

            // A full load restores only the zone, the queued step, targetInfo and goalZone,
            // then marks Battle dirty; with onlyLoad set it returns true after restoring the font
            // table alone.
            if (!onlyLoad) {
               currentZone = saveData[39];
               chapter = readInt(saveData, 2334);
               for (int i = 0; i < targetInfo.length; i++) targetInfo[i] = (short)readShort(saveData, 2338 + (i << 1));
               GameData.goalZone = readInt(saveData, 2352);
               
               Battle.resumeGame = true;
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

  /**
   * Draws a two-row confirm panel; lastDialogChoice of -1 forces the whole panel to be redrawn,
   * and the rows are repainted only when dialogResult changes.
   */
  private static void drawConfirm(Graphics g, boolean isMenu) {
    hudVisible = false;
    if (dirtyFlag) { lastDialogChoice = -1; }
    // A reset selects row 1 by default, or row 0 on screen 35.
    if (menuReset || justShown) {
      menuReset = false;
      dialogResult = 1;
      if (screenCode == 35) { dialogResult = 0; }
    }
    if (lastDialogChoice == -1) {
      String text = "";
      int textHeight = 17;
      if (GameData.dialogText != null) {
        text = GameData.wrapText(GameData.dialogText, 105);
        textHeight += GameData.textHeight;
      }
      // With no overlay text, textHeight 17 gives panelHeight 51, panelY = 10 + ((123 - 51) >> 1)
      // = 46, lineY = 56 and dialogRowY = 60.
      int panelHeight = 4 + textHeight + 30;
      int panelY = 10 + (123 - panelHeight >> 1);
      int lineY = panelY + textHeight - 7;
      GameData.fillBox(g, 4, panelY, 120, panelHeight, 0x408fcd, 0, 0);
      g.setColor(0x3069b9);
      g.drawLine(16, lineY, 112, lineY);
      font.drawString(g, text, 64, panelY + 7, 17, 0);
      dialogRowY = lineY + 4;
    }
    if (dialogResult != lastDialogChoice) {
      for (int row = 0; row < 2; ++row) {
        g.setColor(row == dialogResult ? 0x50b4e0 : 0x408fcd);
        g.fillRect(5, dialogRowY + row * 15, 118, 15);
        // Rows are 15 px tall and show texts 142 and 143.
        font.drawString(g, GloftNYN2.getString(142 + row), 64, dialogRowY + row * 15 + 1 + 4 - 2, 17, 0);
      }
      lastDialogChoice = dialogResult;
    }
    if (keyStates[1] < 0 || keyStates[2] < 0) {
      dialogResult = 1 - dialogResult;
    } else if ((actionHeld || keyStates[14] < 0) && 6 != gameState || keyStates[13] < 0 && screenCode == 32) {
      GameData.dialogText = null;
      hudVisible = true;
      menuReset = true;
      lastDialogChoice = -1;
      focusIndex = -1;
      dirtyFlag = true;
    }
  }

  /**
   * Draws four slots at the x,y pairs in zoneMapPoints (x at 2i, y at 2i+1), using frame 59 when
   * GameData.unlockedAreas is 1 and frame 60 otherwise.
   */
  private static void drawTravelMap(Graphics g, Sprite cursor) {
    setTarget(-1, 0, 0, false);
    g.setClip(0, 0, 128, 149);
    g.setColor(0);
    g.fillRect(0, 0, 128, 149);
    g.drawImage(background, 0, 0, 20);

    for (int i = 0; i < 4; ++i) {
      if (GameData.unlockedAreas[i] == 1) {
        panels[0].drawFrame(g, 59, 0, zoneMapPoints[i << 1], zoneMapPoints[(i << 1) + 1], 0, 0, 0);
      } else {
        panels[0].drawFrame(g, 60, 0, zoneMapPoints[i << 1], zoneMapPoints[(i << 1) + 1], 0, 0, 0);
      }
    }

    // Keys 2 and 1 step originZone down and up, wrapping within 0..3.
    if (keyStates[2] < 0) {
      if (originZone > 0) {
        --originZone;
      } else {
        originZone = 3;
      }
    }

    if (keyStates[1] < 0) {
      if (originZone < 3) {
        ++originZone;
      } else {
        originZone = 0;
      }
    }

    StringBuffer label = new StringBuffer(GloftNYN2.getString(105 + originZone));
    if (GameData.unlockedAreas[originZone] == 0) {
      // Text sits below the background, a quarter of the way into the remaining height; for
      // example, with a background 100 px tall, y = 100 + 49/4 = 112.
      font.drawString(g, "(" + GloftNYN2.getString(410) + ")", 64, background.getHeight() + (149 - background.getHeight()) / 4 + TextSprite.fontHeight + font.getLineHeight(), 17, 0);
    }

    font.drawString(g, label.toString(), 64, background.getHeight() + (149 - background.getHeight()) / 4, 17, 0);
    if (GameData.unlockedAreas[originZone] == 1) {
      font.drawString(g, GloftNYN2.getString(413), 64, background.getHeight() + (149 - background.getHeight()) / 4 + TextSprite.fontHeight + font.getLineHeight(), 17, 0);
    }

    panels[0].drawFrame(g, 7, 0, zoneMapPoints[originZone << 1] + 8, zoneMapPoints[(originZone << 1) + 1] - 3, 0, 0, 0);
    cursor.x = Sprite.toFixed(zoneMapPoints[originZone << 1]);
    cursor.y = Sprite.toFixed(zoneMapPoints[(originZone << 1) + 1]);
    cursor.paint(g);
    cursor.nextFrame();

    int slot;
    // The marker is drawn only when GameData.goalZone is between 0 and 3.
    for (slot = 0; slot < 4; ++slot) {
      if (slot == GameData.goalZone) {
        uiSprites[12].x = Sprite.toFixed(zoneMapPoints[slot << 1] + 5);
        uiSprites[12].y = Sprite.toFixed(zoneMapPoints[(slot << 1) + 1] - 3);
        uiSprites[12].paint(g);
        uiSprites[12].nextFrame();
        break;
      }
    }

    // Key 13 alone enters state 8 and keeps currentZone; confirming with key 14 or actionHeld
    // switches only on a slot whose value is 1, and that slot becomes currentZone.
    if (!actionHeld && keyStates[14] >= 0) {
      if (keyStates[13] < 0) {
        gameState = 8;
        screenCode = 20;
        isPlayMode = true;
        fadeTimer = 0;
      }
    } else if (GameData.unlockedAreas[originZone] == 1) {
      currentZone = originZone;
      gameState = 8;
      screenCode = 20;
      isPlayMode = true;
      fadeTimer = 0;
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
  private static void drawArrow(Graphics g, int x, int y, int frame) {
    arrowHidden = true;
    if (arrowVisible()) {
      if (frame == 61 && y < 37) {
         y = 37;
      }

      if (gameState == 9) {
         g.setClip(0, 0, 128, 149);
      } else {
         g.setClip(0, 10, 128, 123);
      }

      panels[0].drawFrame(g, frame, 0, x, y, 0, 0, 0);
      g.setClip(0, 0, 128, 149);
    }
  }

  /**
   * Returns false when screenCode is nonzero outside state 9, or when introShown is unset and nowTime is
   * not negative.
   */
  private static boolean arrowVisible() {
    boolean render = true;
    if (screenCode != 0 && gameState != 9) {
      render = false;
    }

    if (!introShown && 0L <= nowTime) {
      render = false;
    }

    return render;
  }

  /**
   * An id of -1 only clears the targets; id 9 is latched only when currentZone equals GameData.goalZone.
   */
  static void setTarget(int id, int offsetX, int offsetY, boolean isUnit) {
    if (id != -1 && (id != 9 || currentZone == GameData.goalZone)) {
      targetId = id;
      targetIsCharacter = isUnit;
    }

    GameData.targetShown = false;
    targetInfo[0] = -1;
    targetInfo[1] = -1;
    targetInfo[2] = -1;
    if (id >= 0) {
      int[] bounds;
      short[] levelRow;
      if (!isUnit) {
        // Row of the level table whose first entry is the id, or -1
        int index = -1;
        // Finds the first level row whose first entry equals id.
        for (int row = 0; row <= (Battle.levelCount - 1); ++row) {
          if (Battle.objects[row][0] == id) {
            index = row;
            break;
          }
        }

        if (((levelRow = Battle.objects[index])[0] < 28)) {
          targetInfo[1] = (short)index;
          Sprite sprite;
          sprite = Battle.levelSprites[index];
          sprite.x = levelRow[1] << 8;
          sprite.y = levelRow[2] << 8;
          bounds = sprite.computeBounds();
          // Takes the midpoint of the fixed-point bounds in pixels: bounds 0x1000 and 0x3000 give
          // 0x4000 >> 9 = 32; y is the top bound >> 8.
          targetInfo[3] = (short)(bounds[2] + bounds[0] >> 9);
          targetInfo[4] = (short)(bounds[1] >> 8);
        } else {
          targetInfo[2] = (short)index;
          targetInfo[3] = (short)(levelRow[1] + 14);
          targetInfo[4] = (short)(levelRow[2] - 7 - 12);
        }
      } else {
        targetInfo[0] = (short)Battle.indexOf(id);
        if (targetInfo[0] == -1) {
          return;
        }

        GameData unit;
        unit = profiles[targetInfo[0]];
        bounds = new int[]{0, 0};
        // The anchor for a unit is 49 px above its picture position: its screen position with the
        // camera added back and the 10-pixel top bar taken off.
        Battle.toScreen(unit.pos[0], unit.pos[1], bounds);
        targetInfo[3] = (short)(bounds[0] + Battle.cameraX);
        targetInfo[4] = (short)(bounds[1] + Battle.cameraY - 10 - 49);
      }

      targetInfo[5] = 0;
      targetInfo[6] = 0;
      arrowHidden = true;
    }
  }

  /**
   * Detaches every partSets entry in the unit's row, then clears slot 7 + 2 × stats[0]; for
   * example, stats[0] = 2 clears slot 11.
   */
  public static void refreshOutfit(GameData unit, int mode) {
    int id = 7 + (unit.stats[0] << 1);
    int row = unit.stats[0];

    for (int i = 0; i < partSets[row].length; ++i) {
      if (partSets[row][i] != null) {
        partSets[row][i].imageCache = null;
      }
    }

    unit.loadOutfit(id, true);
  }

  /**
   * The condition holds unless keepFirstTwo is set and i is 0 or 1, so keepFirstTwo preserves
   * stats[2] and stats[3].
   */
  private static void confirmOutfit(GameData unit, boolean keepFirstTwo) {
    long seed = System.currentTimeMillis();

    int pick;
    for (int i = 0; i < 6; ++i) {
      if ((i == 0 || i == 1) && !keepFirstTwo || i != 0 && i != 1 || !keepFirstTwo) {
        Random random;
        // With minValues 10, maxValues 20 and valueSteps 5, steps is 3 and the result is 10, 15 or
        // 20; each pass reseeds a new Random with the value the previous pass produced.
        int steps = (maxValues[i] - minValues[i]) / valueSteps[i] + 1;
        (random = new Random()).setSeed(seed);
        pick = Math.abs(random.nextInt() % steps);
        seed = random.nextInt();
        unit.stats[i + 2] = minValues[i] + valueSteps[i] * pick;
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
    setFullScreenMode(true);
    keyStates = new byte[15];
    isPlayMode = true;
    gameState = 0;
    // Only the constructor sets pendingState to -1.
    pendingState = -1;
    instance = this;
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
    dirtyFlag = true;
    paused = false;
    justShown = true;
    lastFrameTime = System.currentTimeMillis();
    needsRepaint = true;
    reloadPending = true;
    if (gameState == 8 && screenCode == 0) {
      hudDirty = true;
      Battle.drawOverlay(backBuffer);
    }
  }

  /**
   * The first call starts the game; each frame then waits until 100 ms have passed since it began,
   * with no wait if the frame took 1000 ms or more or the clock went backwards; a negative
   * gameState ends the loop and destroys the app.
   */
  public final void run() {
    if (!started) { AppStarter.startGame(GloftNYN2.instance); }
    setCommandListener(null);
    started = true;

    while (gameState >= 0) {
      this.frameStart = System.currentTimeMillis();
      if (!paused) { repaint(); serviceRepaints(); }
      long elapsed;
      if ((elapsed = System.currentTimeMillis() - this.frameStart) < 1000L && elapsed >= 0L) {
        while (System.currentTimeMillis() - this.frameStart < 100L) {
           Thread.yield();
        }
      }
    }
    GloftNYN2.instance.destroyApp(true);
  }

    /**
     * Every slot is cleared first, so a new press drops any other key still held, and the pressed
     * slot always ends at 1 for updateKeys to see as fresh.
     */
    protected final void keyPressed(int keyCode) {
        GameCanvas.clearKeys();
        byte slot = GameCanvas.mapKey(keyCode);
        if (keyStates[slot] > 0) {
            return;
        } else if (keyStates[slot] < 0) {
            keyStates[slot] = 0;
        }
        if (keyStates[slot] < 126) {
            keyStates[slot]++;
        }
    }

    protected final void keyReleased(int keyCode) {
        byte slot = GameCanvas.mapKey(keyCode);
        // a negative value marks a key that has been released
        if (keyStates[slot] > 0) {
            keyStates[slot] = (byte) (-keyStates[slot]);
        }
    }

    // Maps a device key code to an action slot in keyStates.
    private static byte mapKey(int keyCode) {
        if (keyCode == -22) {
            return 14;
        }
        if (keyCode == -21) {
            return 13;
        }
        if (keyCode == -1) {
            return 1;
        }
        if (keyCode == -2) {
            return 3;
        }
        if (keyCode == -5) {
            return 4;
        }
        if (keyCode == -6) {
            return 2;
        }
        if (keyCode == -20) {
            return 5;
        }
        if (keyCode == 35) {
            return 12;
        }
        if (keyCode == 42) {
            return 11;
        }
        if (keyCode == 48) {
            return 6;
        }
        if (keyCode == 49) {
            return 7;
        }
        if (keyCode == 50) {
            return 1;
        }
        if (keyCode == 51) {
            return 8;
        }
        if (keyCode == 52) {
            return 3;
        }
        if (keyCode == 53) {
            return 5;
        }
        if (keyCode == 54) {
            return 4;
        }
        if (keyCode == 55) {
            return 9;
        }
        if (keyCode == 56) {
            return 2;
        }
        if (keyCode == 57) {
            return 10;
        }
        // Any code not listed above lands in slot 0. Several codes share a slot, for example both
        // 50 and -1 return 1, so either key drives the same action.
        return 0;
    }

    /**
     * A press at 1 becomes 2 and is then negated to -2, so the next call zeroes it and a tap lasts
     * two updates. In state 8 with screenCode 0, slots below 13 are not negated and keep counting
     * while held.
     */
    private static void updateKeys() {
        int i;
        for (i = 0; i < 15; i++) {
            if (i == 5) {
                GameCanvas.actionHeld = false;
                // A value of -1 means the key was pressed and released before this update ran, so
                // it still counts as a fresh fire press.
                if (keyStates[i] == 1 || keyStates[i] == -1) {
                    GameCanvas.actionHeld = true;
                }
            }
            if (keyStates[i] != 0) {
                if (keyStates[i] < 0) {
                    keyStates[i] = 0;
                } else if (keyStates[i] < 126) {
                    // The 126 limit keeps the byte counter from passing 127 while a key is held.
                    keyStates[i]++;
                    if ((GameCanvas.gameState == 8) && (GameCanvas.screenCode == 0)) {
                        // only the soft keys are released automatically in this state
                        if (i >= 13) {
                            keyStates[i] = (byte) (-keyStates[i]);
                        }
                    } else {
                        keyStates[i] = (byte) (-keyStates[i]);
                    }
                }
            }
        }
    }

    private static void clearKeys() {
        for (int i = 0; i < 15; i++) {
            keyStates[i] = 0;
        }
    }

    // Draws the labels of the left and right soft keys for the current state.
    static void drawSoftKeyLabels() {
        // Labels start as a single space. Some branches set an empty string instead, and in states
        // 8 and 10 several paths leave the default untouched.
        String leftLabel = " ";
        if (gameState != 3 && gameState != 16 && gameState != 17
                && (gameState != 11 || GameData.dialogText == null && screenCode <= 0)) {
            if (gameState != 14 && gameState != 15) {
                if (screenCode != 74 && screenCode != 17 && (gameState != 10 || pendingState != 13)) {
                    if (gameState == 10 && pendingState != 13
                            || gameState == 11 && GameData.dialogText == null && screenCode != 90
                            || screenCode == 32 || screenCode == 3 || screenCode == 4 || screenCode == 34
                            || screenCode == 16 || gameState == 9 && screenCode == 31) {
                        leftLabel = GloftNYN2.getString(380);
                    } else if (gameState == 6) {
                        leftLabel = " ";
                    } else if (gameState == 8 && screenCode != 0) {
                        leftLabel = " ";
                    } else if (gameState != 5 && gameState != 21) {
                        if (gameState != 8) {
                            leftLabel = "";
                        }
                    } else {
                        leftLabel = " ";
                    }
                } else {
                    leftLabel = " ";
                }
            } else {
                leftLabel = GloftNYN2.getString(436);
            }
        } else {
            leftLabel = " ";
        }
        String rightLabel = " ";
        // String 438 is shown on the right in states 16, 17 and 3, in state 11 while
        // GameData.dialogText is set, in state 10 with pendingState 13, and outside state 9 when
        // screenCode is 91.
        if (gameState != 16 && gameState != 17 && (gameState != 11 || GameData.dialogText == null)
                && (gameState != 10 || pendingState != 13) && gameState != 3
                && (gameState == 9 || screenCode != 91)) {
            if (gameState != 14 && gameState != 5 && gameState != 21) {
                if (screenCode == 74) {
                    rightLabel = GloftNYN2.getString(382);
                } else if (gameState != 15 && screenCode != 17) {
                    if (gameState == 11 && GameData.dialogText == null) {
                        if (screenCode <= 0) {
                            rightLabel = GloftNYN2.getString(323);
                        }
                        if (screenCode == 90) {
                            rightLabel = GloftNYN2.getString(438);
                        }
                    } else if (screenCode != 3 && screenCode != 4 && screenCode != 34 && screenCode != 16
                            && screenCode != 32 && (screenCode != 35 || GameData.dialogText == null)
                            && gameState != 6 && (gameState != 13 || stageIndex >= 4)) {
                        if (gameState == 6) {
                            rightLabel = GloftNYN2.getString(425);
                        } else if (gameState == 8 && screenCode != 0) {
                            rightLabel = " ";
                        } else if (gameState == 9 && GameData.unlockedAreas[originZone] == 1 && screenCode == 31) {
                            rightLabel = GloftNYN2.getString(382);
                        } else if (gameState != 10 && gameState != 8) {
                            rightLabel = "";
                        }
                    } else {
                        rightLabel = GloftNYN2.getString(382);
                    }
                } else {
                    rightLabel = GloftNYN2.getString(381);
                }
            } else {
                rightLabel = " ";
            }
        } else {
            rightLabel = GloftNYN2.getString(438);
        }
        // Both labels are drawn at y 147, the right one at x 126 and the left one at x 2, each
        // with its own anchor value.
        font.drawString(GameCanvas.backBuffer, rightLabel, 126, 147, 40, 0);
        font.drawString(GameCanvas.backBuffer, leftLabel, 2, 147, 36, 0);
    }

    private static int drawBackground(Graphics g) {
        // The image is decoded once and cached in background. The pack is closed right after
        // entry 1 is read, before the image is built from those bytes.
        if (background == null) {
            GloftNYN2.openPack("/0");
            byte[] data = GloftNYN2.readEntry(1);
            GloftNYN2.closePack();
            background = Image.createImage(data, 0, data.length);
        }
        GameCanvas.clearScreen(0);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at the
        // origin of the cleared screen.
        g.drawImage(background, 0, 0, 20);
        return 1;
    }

    /**
     * Starts the thread that run() is, on the canvas the MIDlet has just made and shown.
     */
    static void startGame() {
        new Thread(instance).start();
    }

    /** pauseApp: pauses as hideNotify does. */
    static void pauseGame() {
        instance.hideNotify();
    }

    /** A second startApp: resumes as showNotify does. */
    static void resumeGame() {
        instance.showNotify();
    }

    /** Stores the game as the screens do: saveFlag 1, then saveGameRecord(write, false, false). */
    static void saveGame(boolean write) {
        saveFlag = 1;
        saveGameRecord(write, false, false);
    }

    /** Whether there is a game to store: a full save reads the hero record profiles[0]. */
    static boolean canSave() {
        return profiles != null && profiles[0] != null;
    }

    /** Name i of a text bank. */
    static String getNameText(String[] bank, int i) {
        return bank[i];
    }

    /** Text i of a text bank. */
    static String getText(String[] bank, int i) {
        return bank[i];
    }
}
