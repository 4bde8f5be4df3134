import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts the MIDlet in MicroEmulator, headless, once per JVM (records in memory), and plays it as a
 * player does: keys go to the canvas's keyPressed/keyReleased, the game thread paints about every
 * 100 ms. The tests run in name order; the last one leaves through the quit dialog.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    static final int UP = -1, DOWN = -6, RIGHT = -5, FIRE = -20, BACK = -21, SELECT = -22;

    private static boolean started;

    /** The canvas the MIDlet shows (destroyApp drops GloftNYN2.gameScreen). */
    static GameCanvas canvas;

    /** Starts the game and waits for the sound prompt; every test class calls it first. */
    @BeforeClass
    public static void start() throws Exception {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GloftNYN2"});
            waitFor("the sound prompt", () -> GameCanvas.gameState == 3);
            canvas = GloftNYN2.gameScreen;
        }
    }

    interface Check { boolean ok(); }

    static void waitFor(String what, Check check) throws InterruptedException {
        for (int i = 0; i < 300 && !check.ok(); i++) {
            Thread.sleep(50);
        }
        assertTrue("waited for " + what, check.ok());
    }

    /** A short press: down for two to three frames, then up. */
    static void tap(int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(250);
        canvas.keyReleased(key);
        Thread.sleep(60);
    }

    /** A private static field of the program, where no other way shows the state. */
    static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Back to a freshly built main menu the way the editor's back key goes: loading (4) outside play mode. */
    static void toMainMenu() throws Exception {
        GameCanvas.pauseGame();
        Thread.sleep(150);
        GameData.dialogText = null;
        GameCanvas.isPlayMode = false;
        GameCanvas.screenCode = -1;
        GameCanvas.stageIndex = 0;
        GameCanvas.gameState = 4;
        GameCanvas.reloadPending = true;
        GameCanvas.resumeGame();
        waitFor("the main menu", () -> GameCanvas.gameState == 6 && GameCanvas.stageIndex == 0);
        Thread.sleep(150);
    }

    /** Index of string id among the main menu's entries (Exit, 422, is the last). */
    static int entry(int id) {
        for (int i = 0; i < 16; i++) {
            if (GameCanvas.menuItemIds[i] == id) {
                return i;
            }
            if (GameCanvas.menuItemIds[i] == 422) {
                break;
            }
        }
        return -1;
    }

    /** From a fresh main menu, moves down to the entry of string id and selects it. */
    static void choose(int id) throws Exception {
        int at = entry(415) >= 0 ? 1 : 0;
        assertTrue("menu entry " + id, entry(id) >= 0);
        for (int i = at; i < entry(id); i++) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** The phone's screen as the game last painted it. */
    static int[] screen(int w, int h) {
        Image shown = ((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice()
                .getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[w * h];
        shown.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    @Test
    public void a_soundPromptThenPressAKeyOpensTheMenu() throws Exception {
        assertEquals(GloftNYN2.getString(412), GameData.dialogText);
        waitFor("the prompt to take keys", () -> GameCanvas.stageIndex == 1);
        tap(FIRE);
        waitFor("press-a-key (5)", () -> GameCanvas.gameState == 5);
        assertFalse("the preset answer is no", GloftNYN2.soundEnabled);
        assertNull("playSound(0) plays nothing with sound off", field(GloftNYN2.class, "player"));
        tap(FIRE);
        waitFor("the main menu (6)", () -> GameCanvas.gameState == 6);
    }

    @Test
    public void c_menuCursorMovesAndWraps() throws Exception {
        toMainMenu();
        choose(420);
        waitFor("help pages (15)", () -> GameCanvas.gameState == 15);
        toMainMenu();
        tap(UP); // from the first entry up wraps to the last, Exit
        tap(FIRE);
        waitFor("the quit dialog (16)", () -> GameCanvas.gameState == 16);
        assertEquals(GloftNYN2.getString(435), GameData.dialogText);
        tap(FIRE); // the preset answer is no
        waitFor("the main menu again", () -> GameCanvas.gameState == 6);
    }

    @Test
    public void d_soundEntryTurnsSoundOnAndOff() throws Exception {
        toMainMenu();
        choose(423);
        waitFor("sound on", () -> GloftNYN2.soundEnabled);
        assertEquals(419, GameCanvas.menuItemIds[entry(419)]);
        tap(FIRE);
        waitFor("sound off", () -> !GloftNYN2.soundEnabled);
        assertTrue(entry(423) >= 0);
        assertNull(field(GloftNYN2.class, "player"));
    }

    @Test
    public void e_moreGamesOpensTheStandInAndBackReturns() throws Exception {
        toMainMenu();
        choose(416);
        waitFor("the more-games screen (20)", () -> GameCanvas.gameState == 20 && GameCanvas.screenCode == 71);
        assertEquals(GloftNYN2.getString(312), AppStarter.title);
        tap(BACK);
        waitFor("the main menu again", () -> GameCanvas.gameState == 6 && GameCanvas.stageIndex == 0);
    }

    @Test
    public void f_newGameReachesTheEditorAndASaveComesBack() throws Exception {
        toMainMenu();
        choose(414);
        waitFor("the appearance editor (11)", () -> GameCanvas.gameState == 11 && GameCanvas.stageIndex == 0);
        GameCanvas.pauseGame();
        Thread.sleep(150);
        try {
            GameData hero = GameCanvas.profiles[0];
            GameCanvas.currentZone = 2;
            GameCanvas.chapter = 3;
            Battle.progress[0] = 21;
            hero.stats[24] = 1234;
            hero.stats[9] = 7;
            GameCanvas.targetId = 12;
            GameCanvas.targetIsCharacter = true;
            GameData.goalZone = 3;
            GameCanvas.saveGame(true);
            GameCanvas.currentZone = 0;
            GameCanvas.chapter = 0;
            hero.stats[24] = 0;
            hero.stats[9] = 0;
            GameCanvas.targetId = -2;
            GameCanvas.targetIsCharacter = false;
            GameData.goalZone = 0;
            Battle.progress[0] = 0;
            assertTrue("the record reads back", GameCanvas.saveGameRecord(false, false, false));
            assertEquals(2, GameCanvas.currentZone);
            assertEquals(3, GameCanvas.chapter);
            assertEquals(3, GameData.goalZone);
            assertTrue(Battle.resumeGame);
            Battle.loadStep = 0; // as sub-screen 20 starts the zone's load, whose step 0 reads the rest
            Battle.loadZone(Image.createImage(128, 149).getGraphics(), 2);
            assertEquals(21, Battle.progress[0]);
            assertEquals(1234, hero.stats[24]);
            assertEquals(7, hero.stats[9]);
            assertEquals(12, GameCanvas.targetId);
            assertTrue(GameCanvas.targetIsCharacter);
        } finally {
            Battle.resumeGame = false;
            GameCanvas.resumeGame();
        }
    }

    @Test
    public void fb_anEditorChangeShowsOnTheFrameItIsMade() throws Exception {
        for (int i = 0; i < 10 && GameCanvas.stageIndex != 6; i++) {
            tap(DOWN); // to row 6, the top's colour
        }
        assertEquals(6, GameCanvas.stageIndex);
        Thread.sleep(200);
        int top = screen(128, 149)[36 * 128 + 39];
        tap(RIGHT);
        waitFor("the hero's top in its new colour", () -> screen(128, 149)[36 * 128 + 39] != top);
    }

    @Test
    public void g_questionnaireMenuWidthFollowsItsLongestEntry() throws Exception {
        assertEquals("continues in the editor", 11, GameCanvas.gameState);
        tap(SELECT);
        waitFor("the editor's confirmation", () -> GameData.dialogText != null);
        tap(UP);
        tap(FIRE);
        waitFor("the intro (12)", () -> GameCanvas.gameState == 12);
        tap(FIRE);
        waitFor("the first question (13)", () -> GameCanvas.gameState == 13 && GameCanvas.menuItemIds[0] == 465);
        Thread.sleep(200);
        int widest = 0;
        for (int id = 464; id <= 467; id++) {
            widest = Math.max(widest, GameCanvas.font.measureWidth(GloftNYN2.getString(id)));
        }
        int[] rgb = screen(128, 149);
        int left = 128, right = -1;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == 0x408fcd) { // the menu's fill, inside its one-pixel border
                left = Math.min(left, i % 128);
                right = Math.max(right, i % 128);
            }
        }
        assertEquals("28 pixels wider than the widest text", Math.min(126, widest + 28) - 2, right - left + 1);
    }

    @Test
    public void h_playTalksAndWalksWithTheCamera() throws Exception {
        for (int i = 0; i < 20 && GameCanvas.gameState != 8; i++) {
            tap(FIRE); // four answers, three result pages, the page screen
        }
        waitFor("play (8) walking (0)", () -> GameCanvas.gameState == 8 && GameCanvas.screenCode == 0);

        GameData.say(602, 3);
        GameData.say(607, -1);
        waitFor("the message box (17)", () -> GameCanvas.screenCode == 17);
        assertEquals(3, GameData.speakers[0]);
        tap(FIRE);
        waitFor("the second line", () -> GameData.messages.size() == 1);
        assertEquals(-1, GameData.speakers[0]);
        tap(FIRE);
        waitFor("walking again", () -> GameCanvas.screenCode == 0 && GameData.messages.isEmpty());

        GameData hero = GameCanvas.profiles[0];
        int[] from = hero.pos.clone();
        int cameraX = Battle.cameraX, cameraY = Battle.cameraY;
        canvas.keyPressed(RIGHT);
        Thread.sleep(3000);
        canvas.keyReleased(RIGHT);
        assertFalse("the hero walked", java.util.Arrays.equals(from, hero.pos));
        for (int i = 0; i < Battle.levelCount; i++) { // a step into another room, as a door puts him there
            short[] room = Battle.objects[i];
            if (room[0] == -1 && !Battle.isInArea((room[3] + room[5] / 2) << 12, (room[4] + room[6] / 2) << 12)) {
                hero.pos = new int[] {(room[3] + room[5] / 2) << 12, (room[4] + room[6] / 2) << 12};
                break;
            }
        }
        waitFor("the camera to follow the hero", () -> cameraX != Battle.cameraX || cameraY != Battle.cameraY);
    }

    /** Money an action code costs (stat 24 of its type's cost record), MIN_VALUE past the last code. */
    static int cost(int code) {
        try {
            int slot = Battle.lookup(Battle.fieldOf(code, 5), -1);
            return Battle.applyCost(GameCanvas.profiles[0], Battle.costData, Battle.actionCosts[slot] + 5, false, true);
        } catch (RuntimeException e) {
            return Integer.MIN_VALUE;
        }
    }

    @Test
    public void i_storyStepsMoveAndAnActionCostsMoneyAndTime() throws Exception {
        waitFor("play (8) walking (0)", () -> GameCanvas.gameState == 8 && GameCanvas.screenCode == 0);
        // zone 1's timed scene: 5 s after eventTime, step 43 moves on to 45
        assertEquals(1, GameCanvas.currentZone);
        GameData.eventTime = 0L;
        Battle.progress[0] = 43;
        waitFor("step 45", () -> Battle.progress[0] == 45);

        GameData hero = GameCanvas.profiles[0];
        int code = 0;
        while (cost(code) <= 0) {
            assertTrue("an action that costs money", cost(code) != Integer.MIN_VALUE);
            code++;
        }
        hero.stats[24] = 5000;
        long clock = Battle.clock;
        Battle.actionCodes = new int[] {code};
        GameCanvas.selectedIndex = 0;
        GameCanvas.savedPosition = hero.pos.clone(); // as the action panel keeps it
        GameCanvas.nextState = 2; // sub-screen 2 runs the chosen action code, from the next frame
        waitFor("the action loop (5)", () -> GameCanvas.screenCode == 5);
        waitFor("the action's end", () -> GameCanvas.screenCode != 5);
        assertEquals(5000 - cost(code), hero.stats[24]);
        assertTrue("the clock reached the action's end", Battle.clock >= Battle.clockLimit && Battle.clockLimit > clock);
    }

    @Test
    public void j_anArrowAtTheLeftEdgePointsToACharacterTargetOffThatSide() throws Exception {
        waitFor("walking", () -> GameCanvas.gameState == 8 && GameCanvas.screenCode == 0);
        GameCanvas.profiles[0].pos = new int[] {24 << 8, 24 << 8}; // the zone's first room
        waitFor("the camera on the first room", () -> Battle.cameraX == -64 && Battle.cameraY == -54);
        int[] at = new int[2];
        GameData vendor = GameCanvas.profiles[Battle.indexOf(GameData.vendorId)];
        Battle.toScreen(vendor.pos[0], vendor.pos[1], at);
        assertTrue("the vendor is off the view's left side", at[0] < 0);
        GameData.goalZone = GameCanvas.currentZone; // the story's target is shown in its zone
        GameCanvas.targetIsCharacter = true;
        GameCanvas.targetId = GameData.vendorId;
        GameData.targetShown = false;
        waitFor("arrow 63, 6 pixels wide, at x 1", () -> {
            int[] rgb = screen(128, 149);
            for (int y = 19; y < 125; y++) {
                String row = "";
                for (int x = 0; x < 8; x++) {
                    row += (rgb[y * 128 + x] & 0xffffff) == 0xe04020 ? 'a' : '.';
                }
                if (row.equals(".aaaaaa.")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void k_aStoryLineChangesTheCharactersOwnObject() throws Exception {
        GameData vendor = GameCanvas.profiles[Battle.indexOf(GameData.vendorId)];
        GameCanvas.profiles[0].stats[24] = 300;
        Battle.progress[0] = 13;
        Thread.sleep(300); // step 13 puts him at his spot
        GameCanvas.profiles[0].pos = new int[] {vendor.pos[0], vendor.pos[1] + (16 << 8)}; // on the floor below him
        waitFor("the vendor selected", () -> Battle.selectedCharacter == Battle.indexOf(GameData.vendorId));
        tap(FIRE);
        waitFor("step 15", () -> Battle.progress[0] == 15);
        short[] own = Battle.objects[vendor.data[14] & 0xff];
        assertEquals("an object of his own", 10, own[0]);
        assertEquals(3, own[8]);
    }

    @Test
    public void z_leavingThroughTheQuitDialogEndsTheMidlet() throws Exception {
        toMainMenu();
        choose(422);
        waitFor("the quit dialog (16)", () -> GameCanvas.gameState == 16);
        tap(DOWN); // answer yes
        tap(FIRE);
        waitFor("destroyApp", () -> GloftNYN2.gameScreen == null);
        assertNotSame(GloftNYN2.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
