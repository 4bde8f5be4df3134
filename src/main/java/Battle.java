/*
 * The world of play: rooms of the current zone, its objects and exits, the camera, the drawing of
 * the view and its panels, the selection and the actions run on it, the game clock and the story
 * progress. Every member is static, as GameCanvas uses them; the only object is effect.
 *
 * Positions: a character's pos is in world units, 256 per world pixel; a tile is 16 world pixels
 * square (u along x, v along y). The view is isometric: a world pixel point (x, y) lies at
 * pixel (x - y, (x + y) / 2) of the zone picture, so a tile is a 32 by 16 diamond. cameraX and
 * cameraY are the picture point at the top left of the 128 by 123 play area, which starts at
 * screen y 10. tools/make_resources.py writes the pack entries in the layouts read here.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Battle {

    /** Bytes in a room record of cellData. */
    static final int ROOM_BYTES = 90;

    /** Game clock at the start of a new game: 8:00, in milliseconds. */
    private static final long START_TIME = 8L * 3600L * 1000L;

    /**
     * Rooms of pack /7 entry 1 (90 bytes each: zone, width, height, tiles, objects) and their
     * links of entry 3 (room, room, side), read by load step 7.
     */
    static byte[] cellData;

    static byte[] linkData;

    /**
     * Tables of pack /2 entries 1, 2 and 3, read by load step 5: two bytes per tile code (frame,
     * flags with bit 0 blocked), one layer frame per tile code (255 none), and ten bytes per
     * object kind (animation, name id, action count, action record indices).
     */
    static byte[] tileData;

    static byte[] layerData;

    static byte[] objectData;

    /** Tile sheet and object sheet from pack /7 entries 0 and 2, kept until the final picture. */
    static TextSprite tileSheet;

    static TextSprite objectSheet;

    /** Floor of the current zone (tiles and layer), drawn once per zone load. */
    static Image layerCache;

    /** The play area cut from layerCache for the camera, and its Graphics. */
    static Image snapshot;

    static Graphics snapshotGraphics;

    /** Size of snapshot; 0 until resetView. */
    static int viewWidth;

    static int viewHeight;

    /** Allocated by load step 7; the object sheet draws every kind, so nothing fills it. */
    static TextSprite[] objectSprites;

    /**
     * Rows of the current zone: objects and exits first, then one row per room (kind -1). Columns:
     * 0 kind, 1 and 2 picture x and y (top left of an object's 32 by 24 box; a room's camera
     * corner), 3 and 4 tile u and v (a room's first tile), 5 and 6 width and height in tiles, 7
     * room record, 8 state (added to the object's animation), 9 unused.
     */
    static short[][] objects;

    /** Number of rows in objects, and the sprite of each object and exit row (null for rooms). */
    static int levelCount;

    static Sprite[] levelSprites;

    /** Profile slots in use, 0 to characterCount - 1. */
    static int characterCount;

    /** Story progress from pack /7 entry 5: [0] story step, [1] opening flag. */
    static byte[] progress;

    /** Camera, and the camera of the last drawn frame (far off to force a full repaint). */
    static int cameraX;

    static int cameraY;

    static int lastCameraX = -10000;

    static int lastCameraY = -10000;

    /** Set when the camera jumped, so the whole view is cut again. */
    static boolean cameraMoved;

    /** Set when the zone was loaded: the camera goes straight to the hero's room. */
    static boolean scrolling;

    /** Areas {x, y, w, h} of snapshot to cut again from layerCache at the next frame. */
    static Vector dirtyRegions = new Vector();

    /** Set with redraw(g, true, ...): the whole view is cut again. */
    static boolean refreshAll;

    /** Set with redraw(g, ..., true): the next drawPanels draws its plain form. */
    private static boolean panelsDirty;

    /** Row outlined by drawSelection, redrawn with the world; -1 none. */
    static int highlight = -1;

    /** Name shown in the bubble of the selection; the first character is not drawn. */
    static Vector bubbles = new Vector();

    /** Slot, object row or exit row the hero stands at, -1 none; set while walking. */
    static int selectedCharacter = -1;

    static int selectedObject = -1;

    static int selectedExit = -1;

    static boolean selectionChanged;

    /** Room row the hero is in. */
    private static int currentRoom = -1;

    /** Action records of pack /7 entry 4: a count, then 10 bytes each (see fieldOf). */
    private static byte[] actions;

    /**
     * Action types of pack /7 entry 6: a count, then per type 5 bytes (type, minutes, unused,
     * cooldown seconds, unused) and a cost record. actionCosts holds the offset of each type.
     */
    static byte[] costData;

    static int[] actionCosts;

    /** Conversation menu of pack /7 entry 7, and story effects of entry 8. */
    private static byte[] talkMenu;

    private static byte[] storyEffects;

    /** Action codes (action record indices) of the open panel; panel 4 holds row numbers. */
    static int[] actionCodes = new int[0];

    /** Clock value when each action type was last run. */
    static long[] lastUsed = new long[0];

    /** Game clock in ms, the limit it may reach during an action, and its speed in percent. */
    static long clock = START_TIME;

    static long clockLimit;

    static long clockSpeed = 100L;

    /** Action being run, and whether its loop (sub-screen 5) or its talk animation runs. */
    static int currentAction;

    static boolean actionActive;

    /** Runs the story effect of a finished action: start(kind of its target object). */
    static Battle effect = new Battle();

    static int effectId = -1;

    /** Animation loops the action lasts, and the loops seen so far. */
    static int loopTarget;

    static int loopCount;

    /** Frames the running action has lasted. */
    static int waitTicks;

    /**
     * Row of the hero's target object (null for none), and the outcome of the action: values[2i]
     * is stat i after it, values[2i + 1] before it, so 48 and 49 are the money.
     */
    static short[][] targets = new short[1][];

    static int[] values = new int[50];

    /** Object kind that an action looks for (field 9 of its code), -1 for the selected object. */
    static byte targetKind;

    /** Spot the hero is put on for an action. */
    static int[] destination = new int[2];

    /** Conversation action: category and item, and the talk steps run by stepAction. */
    static int actionRow;

    static int actionColumn;

    static boolean actionReady;

    static boolean targetReached;

    /** Picture offset of the hero while his talk animation runs; -1 while he walks up. */
    static int actionX;

    static int actionY;

    /** Set by the main menu's resume: load step 8 enters play and loadZone reads the save back. */
    static boolean resumeGame;

    /** Set by the reward timer: the next talk with character 4 pays. */
    static boolean rewardPending;

    /** Step of loadZone, one per frame. */
    static int loadStep;

    /** Set while a resumed game's zone loads: the hero stays where the record put him. */
    private static boolean keepPosition;

    /** Left and top of layerCache in picture pixels. */
    private static int zoneLeft;

    private static int zoneTop;

    /** First tile u and v of each room record, set by buildMap. */
    private static int[] roomU;

    private static int[] roomV;

    /** Fresh start (loading state 4): no resume pending. */
    static void init() {
        resumeGame = false;
        progress = null;
    }

    /**
     * Places every room from the links (side 0: the second room lies at +u, 1 at +v, 2 at -u, 3
     * at -v), the first room of each zone at tile 0, 0. Pack /7 is open: the action, cost,
     * conversation and story tables are read too, and the clock starts a new game.
     */
    static void buildMap() {
        int rooms = cellData.length / ROOM_BYTES;
        roomU = new int[rooms];
        roomV = new int[rooms];
        boolean[] placed = new boolean[rooms];
        boolean[] zoneStarted = new boolean[4];
        for (int r = 0; r < rooms; r++) {
            int zone = cellData[r * ROOM_BYTES];
            if (!zoneStarted[zone]) {
                zoneStarted[zone] = true;
                placed[r] = true;
            }
        }
        for (int pass = 0; pass < rooms; pass++) {
            for (int i = 0; i + 2 < linkData.length; i += 3) {
                int a = linkData[i];
                int b = linkData[i + 1];
                int side = linkData[i + 2];
                if (placed[b] && !placed[a]) {
                    int t = a;
                    a = b;
                    b = t;
                    side ^= 2;
                }
                if (placed[a] && !placed[b]) {
                    roomU[b] = roomU[a] + (side == 0 ? width(a) : side == 2 ? -width(b) : 0);
                    roomV[b] = roomV[a] + (side == 1 ? height(a) : side == 3 ? -height(b) : 0);
                    placed[b] = true;
                }
            }
        }
        actions = GloftNYN2.readEntry(4);
        costData = GloftNYN2.readEntry(6);
        talkMenu = GloftNYN2.readEntry(7);
        storyEffects = GloftNYN2.readEntry(8);
        int types = GameCanvas.readShort(costData, 0);
        actionCosts = new int[types];
        for (int i = 0, offset = 2; i < types; i++) {
            actionCosts[i] = offset;
            offset += 6 + 3 * costData[offset + 5];
        }
        lastUsed = new long[types];
        clock = START_TIME;
        clockSpeed = 100L;
        rewardPending = false;
    }

    private static int width(int room) {
        return cellData[room * ROOM_BYTES + 1];
    }

    private static int height(int room) {
        return cellData[room * ROOM_BYTES + 2];
    }

    /** Empty view at the end of gameplay loading: the camera and selection start over. */
    static void resetView() {
        viewWidth = 128;
        viewHeight = 123;
        snapshot = null;
        cameraX = 0;
        cameraY = 0;
        cameraMoved = true;
        scrolling = false;
        actionActive = false;
        highlight = -1;
        currentRoom = -1;
        clearSelection();
    }

    private static void clearSelection() {
        selectedCharacter = -1;
        selectedObject = -1;
        selectedExit = -1;
        bubbles.removeAllElements();
    }

    /**
     * One step of loading zone into the view, drawing the progress. 0 reads a resumed game back
     * and forgets the old zone, 1 loads the sheets and builds the rows, then one room per step is
     * drawn into layerCache, and the last step puts the hero in front of the exit (a resumed
     * game keeps his stored place) and asks for the fade in (sub-screen 19).
     */
    static void loadZone(Graphics g, int zone) {
        int steps = 3;
        for (int r = 0; cellData != null && r < cellData.length / ROOM_BYTES; r++) {
            if (cellData[r * ROOM_BYTES] == zone) {
                steps++;
            }
        }
        drawLoading(g, loadStep + 1, steps);
        if (loadStep == 0) {
            byte[] save = GameCanvas.saveData;
            keepPosition = resumeGame && save != null;
            if (keepPosition) {
                clock = GameCanvas.readLong(save, 40);
                progress[0] = save[48];
                progress[1] = save[49];
                for (int i = 0; i < lastUsed.length && i < 64; i++) {
                    lastUsed[i] = GameCanvas.readLong(save, 278 + (i << 3));
                }
                rewardPending = save[2380] == 1;
                // The hero, the areas, the relationships, the hint and target state and the name,
                // as the full save wrote them.
                GameData hero = GameCanvas.profiles[0];
                for (int i = 0; i < GameData.savedStatCount; i++) {
                    hero.stats[i] = save[2 + i];
                }
                hero.pos[0] = GameCanvas.readInt(save, 27);
                hero.pos[1] = GameCanvas.readInt(save, 31);
                hero.stats[24] = GameCanvas.readInt(save, 35);
                System.arraycopy(save, 50, GameData.unlockedAreas, 0, 4);
                System.arraycopy(save, 238, hero.data, 0, hero.data.length);
                for (int i = 1; i < GameCanvas.profiles.length; i++) {
                    int slot = indexOf(i);
                    if (slot >= 0) {
                        GameCanvas.profiles[slot].stats[9] = save[2356 + i];
                    }
                }
                GameData.hintShown = save[2376] == 1;
                GameData.eventTriggered = save[2377] == 1;
                GameCanvas.targetId = save[2378];
                GameCanvas.targetIsCharacter = save[2379] == 1;
                GameData.actionLimit = GameCanvas.readInt(save, 983);
                int nameLength = 0;
                while (nameLength < 20 && save[1520 + nameLength] != (byte) 0x81) {
                    nameLength++;
                }
                GameCanvas.defaultName = new String(save, 1520, nameLength);
            }
            resumeGame = false;
            unloadZone();
        } else if (loadStep == 1) {
            if (tileSheet == null || objectSheet == null) {
                TextSprite[] sheets = new TextSprite[2];
                GloftNYN2.openPack("/7");
                GameCanvas.loadSpriteSet(0, sheets, 0, true, true, 1, false);
                GameCanvas.loadSpriteSet(2, sheets, 1, true, true, 1, false);
                GloftNYN2.closePack();
                tileSheet = sheets[0];
                objectSheet = sheets[1];
            }
            buildRows(zone);
        } else if (loadStep < steps - 1) {
            drawRoom(objects[levelCount - (steps - 3) + loadStep - 2]);
        } else {
            GameData hero = GameCanvas.profiles[0];
            for (int i = 0; !keepPosition && i < levelCount; i++) {
                if (objects[i][0] >= 28) {
                    int[] entry = positionOf(i);
                    hero.pos[0] = entry[0];
                    hero.pos[1] = entry[1];
                    break;
                }
            }
            enterArea(hero.pos[0], hero.pos[1]);
            if (currentRoom >= 0) {
                cameraX = objects[currentRoom][1];
                cameraY = objects[currentRoom][2];
            }
            characterCount = 0;
            for (int i = 0; i < GameCanvas.profiles.length; i++) {
                if (GameCanvas.profiles[i] != null) {
                    characterCount = i + 1;
                }
            }
            cameraMoved = true;
            scrolling = true;
            GameCanvas.fadeTimer = 0;
            GameCanvas.nextState = 19;
        }
        loadStep++;
    }

    /** Rows of the objects and exits of zone, then of its rooms, and an empty floor picture. */
    private static void buildRows(int zone) {
        Vector rows = new Vector();
        Vector rooms = new Vector();
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int r = 0; r < cellData.length / ROOM_BYTES; r++) {
            int at = r * ROOM_BYTES;
            if (cellData[at] != zone) {
                continue;
            }
            int u = roomU[r];
            int v = roomV[r];
            int w = width(r);
            int h = height(r);
            left = Math.min(left, 16 * (u - v - h));
            right = Math.max(right, 16 * (u + w - v));
            top = Math.min(top, 8 * (u + v));
            bottom = Math.max(bottom, 8 * (u + v + w + h));
            // The room's floor is centred across the view, its top corner 54 pixels down.
            rooms.addElement(new short[]{-1, (short) (16 * (u - v - h)), (short) (8 * (u + v) - 54),
                    (short) u, (short) v, (short) w, (short) h, (short) r, 0, 0});
            for (int k = 0; k < cellData[at + 39]; k++) {
                int o = at + 40 + 4 * k;
                int ou = u + cellData[o + 1];
                int ov = v + cellData[o + 2];
                rows.addElement(new short[]{cellData[o], (short) (16 * (ou - ov) - 16), (short) (8 * (ou + ov) - 8),
                        (short) ou, (short) ov, 1, 1, (short) r, cellData[o + 3], 0});
            }
        }
        for (int i = 0; i < rooms.size(); i++) {
            rows.addElement(rooms.elementAt(i));
        }
        levelCount = rows.size();
        objects = new short[levelCount][];
        levelSprites = new Sprite[levelCount];
        for (int i = 0; i < levelCount; i++) {
            short[] row = objects[i] = (short[]) rows.elementAt(i);
            if (row[0] >= 0) {
                levelSprites[i] = new Sprite(objectSheet, 0, 0, null);
                levelSprites[i].setAnimation(objectData[row[0] * 10]);
            }
        }
        zoneLeft = left;
        zoneTop = top;
        layerCache = Image.createImage(right - left, bottom - top);
        Graphics lg = layerCache.getGraphics();
        lg.setColor(0);
        lg.fillRect(0, 0, right - left, bottom - top);
    }

    /** Draws the tiles of a room row and their layer frames into layerCache, back to front. */
    private static void drawRoom(short[] room) {
        Graphics lg = layerCache.getGraphics();
        int at = room[7] * ROOM_BYTES;
        for (int sum = 0; sum <= room[5] + room[6] - 2; sum++) {
            for (int du = 0; du < room[5]; du++) {
                int dv = sum - du;
                if (dv < 0 || dv >= room[6]) {
                    continue;
                }
                int tile = cellData[at + 3 + dv * room[5] + du] & 0xff;
                int u = room[3] + du;
                int v = room[4] + dv;
                int x = 16 * (u - v) - 16 - zoneLeft;
                int y = 8 * (u + v) - zoneTop;
                if (tile != 1) {
                    tileSheet.drawGroup(lg, tileData[tile * 2] & 0xff, x, y, 0, 0, 0);
                    if ((layerData[tile] & 0xff) != 255) {
                        tileSheet.drawGroup(lg, layerData[tile] & 0xff, x, y, 0, 0, 0);
                    }
                }
            }
        }
    }

    /** Forgets the zone's rows and the selection. */
    static void unloadZone() {
        objects = null;
        levelSprites = null;
        levelCount = 0;
        currentRoom = -1;
        highlight = -1;
        clearSelection();
    }

    /** Lets go of the zone's pictures and sheets; tile and object sheets stay cached. */
    static void releaseResources() {
        snapshot = null;
        snapshotGraphics = null;
        layerCache = null;
        dirtyRegions.removeAllElements();
    }

    /** Room row holding world point x, y (world units), or -1. */
    private static int roomAt(int x, int y) {
        int u = x >> 12;
        int v = y >> 12;
        for (int i = 0; objects != null && i < levelCount; i++) {
            short[] r = objects[i];
            if (r[0] == -1 && u >= r[3] && u < r[3] + r[5] && v >= r[4] && v < r[4] + r[6]) {
                return i;
            }
        }
        return -1;
    }

    /** Makes the room at x, y the hero's room. */
    static void enterArea(int x, int y) {
        currentRoom = roomAt(x, y);
    }

    static boolean isInArea(int x, int y) {
        return roomAt(x, y) == currentRoom;
    }

    /** Tile code at world point x, y; 1 (no floor) outside the rooms. */
    static int tileAt(int x, int y) {
        int room = roomAt(x, y);
        if (room < 0) {
            return 1;
        }
        short[] r = objects[room];
        return cellData[r[7] * ROOM_BYTES + 3 + ((y >> 12) - r[4]) * r[5] + (x >> 12) - r[3]] & 0xff;
    }

    /**
     * True if tile is marked blocked, or with objectsBlock when an object or exit stands on the
     * tile at x, y; a radius above 0 also tests the four points that far around.
     */
    static boolean isBlocked(int tile, int x, int y, int radius, boolean objectsBlock) {
        if (radius > 0) {
            for (int i = 0; i < 4; i++) {
                int px = x + ((i & 1) == 0 ? -radius : radius);
                int py = y + (i < 2 ? -radius : radius);
                if (isBlocked(tileAt(px, py), px, py, 0, objectsBlock)) {
                    return true;
                }
            }
        }
        if ((tileData[tile * 2 + 1] & 1) != 0) {
            return true;
        }
        for (int i = 0; objectsBlock && i < levelCount; i++) {
            if (objects[i][0] >= 0 && objects[i][3] == x >> 12 && objects[i][4] == y >> 12) {
                return true;
            }
        }
        return false;
    }

    /** Moves world point p to the centre of its tile. */
    static void snapToGrid(int[] p) {
        p[0] = (p[0] & ~4095) + 2048;
        p[1] = (p[1] & ~4095) + 2048;
    }

    /** Screen pixel of world point x, y into out. */
    static void toScreen(int x, int y, int[] out) {
        out[0] = ((x - y) >> 8) - cameraX;
        out[1] = ((x + y) >> 9) - cameraY + 10;
    }

    /** Room row under screen point p, or -1. */
    static int objectAt(int[] p) {
        int px = p[0] + cameraX;
        int py = p[1] - 10 + cameraY;
        return roomAt((py + px / 2) << 8, (py - px / 2) << 8);
    }

    /** World spot in front of (one tile below) object row i, where the hero stands to use it. */
    static int[] positionOf(int i) {
        if (i < 0 || objects[i][0] < 0) {
            return null;
        }
        return new int[]{(objects[i][3] * 16 + 8) << 8, (objects[i][4] * 16 + 24) << 8};
    }

    /** Nearest row of kind targetKind to the hero, or -1. */
    static int nearestObject() {
        int[] pos = GameCanvas.profiles[0].pos;
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < levelCount; i++) {
            if (objects[i][0] == targetKind) {
                int d = distance(pos, i);
                if (d < bestDistance) {
                    best = i;
                    bestDistance = d;
                }
            }
        }
        return best;
    }

    /** Squared distance in world pixels from world point pos to the centre of row i's tile. */
    private static int distance(int[] pos, int i) {
        int dx = (pos[0] >> 8) - objects[i][3] * 16 - 8;
        int dy = (pos[1] >> 8) - objects[i][4] * 16 - 8;
        return dx * dx + dy * dy;
    }

    /** Story id of a character from its data[13], -1 for none. */
    static int idOf(int raw) {
        return raw < 0 ? -1 : raw;
    }

    /** Profile slot of the character with story id, -1 for none. */
    static int indexOf(int id) {
        for (int i = 0; id >= 0 && i < GameCanvas.profiles.length; i++) {
            if (GameCanvas.profiles[i] != null && idOf(GameCanvas.profiles[i].data[13]) == id) {
                return i;
            }
        }
        return -1;
    }

    /** Field of action record code: 2 hero animation, 3 loops, 5 type, 9 target kind. */
    static int fieldOf(int code, int field) {
        return actions[2 + code * 10 + field];
    }

    /** Field (0 to 4) of action type's record in costData, or with field -1 its slot. */
    static int lookup(int type, int field) {
        for (int i = 0; i < actionCosts.length; i++) {
            if (costData[actionCosts[i]] == type) {
                return field < 0 ? i : costData[actionCosts[i] + field] & 0xff;
            }
        }
        return -1;
    }

    /**
     * Cost record at data[offset]: a count, then per entry a stat and a signed 16-bit amount that
     * is taken from it (added with gain). Returns the money part; preview changes nothing.
     */
    static int applyCost(GameData who, byte[] data, int offset, boolean gain, boolean preview) {
        int money = 0;
        for (int k = 0; k < data[offset]; k++) {
            int o = offset + 1 + 3 * k;
            int stat = data[o] & 0xff;
            int amount = (short) ((data[o + 1] << 8) | (data[o + 2] & 0xff));
            if (gain) {
                amount = -amount;
            }
            if (stat == 24) {
                money += amount;
            }
            if (!preview) {
                who.stats[stat] -= amount;
            }
        }
        return money;
    }

    /**
     * Starts action code in the action loop (sub-screen 5): the hero plays its animation, the
     * clock runs fast up to the action's minutes, and values gets its outcome.
     */
    static void performAction(int code) {
        GameData hero = GameCanvas.profiles[0];
        int type = fieldOf(code, 5);
        int slot = lookup(type, -1);
        currentAction = code;
        lastUsed[slot] = clock;
        GameData.lastActionTime = clock;
        Sprite sprite = GameCanvas.sprites[hero.data[5]];
        sprite.animation = -1;
        sprite.setAnimation(fieldOf(code, 2));
        loopTarget = fieldOf(code, 3);
        loopCount = 0;
        waitTicks = 0;
        long minutes = lookup(type, 1);
        clockLimit = clock + minutes * 60000L;
        clockSpeed = Math.max(100L, minutes * 3000L);
        int target = targetKind >= 0 ? nearestObject() : selectedObject;
        targets[0] = target >= 0 ? objects[target] : null;
        effectId = target >= 0 ? objects[target][0] : -1;
        int[] after = new int[25];
        System.arraycopy(hero.stats, 0, after, 0, 25);
        int[] before = hero.stats;
        hero.stats = after;
        applyCost(hero, costData, actionCosts[slot] + 5, false, false);
        hero.stats = before;
        for (int i = 0; i < 25; i++) {
            values[2 * i] = after[i];
            values[2 * i + 1] = before[i];
        }
        actionX = 0;
        actionY = 0;
        actionActive = true;
        GameCanvas.nextState = 5;
    }

    /**
     * Ends an action on an object of kind: a story effect (pack /7 entry 8: step, kind, next
     * step, target id (255 the partner), target is a character, line id) whose step and kind
     * match moves the story on, points the marker and says its line.
     */
    void start(int kind) {
        for (int i = 1; i < 1 + storyEffects[0] * 7; i += 7) {
            if (storyEffects[i] == progress[0] && storyEffects[i + 1] == kind) {
                progress[0] = storyEffects[i + 2];
                int target = storyEffects[i + 3] & 0xff;
                GameCanvas.setTarget(target == 255 ? GameData.partnerId : target, 0, 0, storyEffects[i + 4] == 1);
                int line = GameCanvas.readShort(storyEffects, i + 5);
                if (line > 0) {
                    GameData.say(line, -1);
                }
                return;
            }
        }
    }

    /**
     * A talk action (sub-screens 11 and 12). While actionX is -1 the hero walks up to the spot
     * below the character; then his animation plays, drawn actionX, actionY off his spot, until
     * it has looped after at least ten frames (sixty at most).
     */
    static void stepAction() {
        GameData hero = GameCanvas.profiles[0];
        Sprite sprite = GameCanvas.sprites[hero.data[5]];
        if (selectedCharacter < 0) {
            actionReady = true;
            targetReached = true;
            return;
        }
        if (actionX < 0) {
            int[] to = GameCanvas.profiles[selectedCharacter].pos;
            int dx = Math.max(-768, Math.min(768, to[0] - hero.pos[0]));
            int dy = Math.max(-768, Math.min(768, to[1] + 4096 - hero.pos[1]));
            hero.pos[0] += dx;
            hero.pos[1] += dy;
            targetReached = dx == 0 && dy == 0;
            actionReady = targetReached;
            sprite.setAnimation(targetReached ? 0 : 2);
            waitTicks = 0;
            return;
        }
        actionActive = true;
        waitTicks++;
        if (waitTicks > 60 || waitTicks > 10 && (sprite.animation < 0 || sprite.isAnimationDone())) {
            actionActive = false;
            actionReady = true;
            targetReached = true;
        }
    }

    /**
     * Starts (start true) a talk with the selected character, or goes on with the choice just
     * stored at commandQueue[queueDepth], then shows the next conversation panel.
     */
    static void interact(Graphics g, boolean start) {
        if (start) {
            if (selectedCharacter < 0) {
                openPanel(g, 3);
                return;
            }
            GameCanvas.queueDepth = 0;
            GameCanvas.profiles[selectedCharacter].busy = true;
        } else {
            GameCanvas.queueDepth++;
        }
        openPanel(g, 4);
    }

    /**
     * Fills the menu of panel 3 (the selected object's actions and a last row that leaves) or 4
     * (conversation: categories at depth 0 as menu 4, the category's items at depth 1 as menu
     * 16; at depth 2 the talk action of that category and item starts, sub-screen 11).
     */
    static void openPanel(Graphics g, int panel) {
        GameCanvas.selectedIndex = 0;
        if (panel == 3) {
            int at = objects[selectedObject][0] * 10;
            int n = objectData[at + 3];
            actionCodes = new int[n + 1];
            GameCanvas.openMenu(n, 0, true);
            for (int i = 0; i < n; i++) {
                actionCodes[i] = objectData[at + 4 + i];
                GameCanvas.menuItemIds[i] = GameCanvas.readShort(actions, 2 + actionCodes[i] * 10);
            }
            actionCodes[n] = n > 0 ? actionCodes[0] : 0;
            GameCanvas.actionCount = n + 1;
            GameCanvas.nextState = 3;
            return;
        }
        int depth = GameCanvas.queueDepth;
        for (int i = depth; i < 3; i++) {
            GameCanvas.commandQueue[i] = -1;
        }
        if (depth >= 2) {
            actionRow = GameCanvas.commandQueue[0];
            actionColumn = GameCanvas.commandQueue[1];
            actionX = -1;
            actionY = -1;
            actionReady = false;
            targetReached = false;
            actionActive = false;
            GameCanvas.nextState = 11;
            return;
        }
        int at = talkList(depth == 0 ? -1 : GameCanvas.commandQueue[0]);
        int n = talkMenu[at];
        actionCodes = new int[n];
        GameCanvas.openMenu(n, 0, false);
        for (int i = 0; i < n; i++) {
            actionCodes[i] = i;
            GameCanvas.menuItemIds[i] = GameCanvas.readShort(talkMenu, at + 1 + 2 * i);
        }
        GameCanvas.actionCount = n;
        GameCanvas.nextState = (byte) (depth == 0 ? 4 : 16);
    }

    /** Offset in talkMenu of the category list (-1) or of the items of category c. */
    private static int talkList(int c) {
        int at = 0;
        for (int i = -1; i < c; i++) {
            at += 1 + 2 * talkMenu[at];
        }
        return at;
    }

    /** Picks what the hero stands at, in his room: a character, else an object, else an exit. */
    private static void select() {
        GameData hero = GameCanvas.profiles[0];
        int character = -1;
        int object = -1;
        int exit = -1;
        for (int i = 1; i < GameCanvas.profiles.length; i++) {
            GameData c = GameCanvas.profiles[i];
            if (c != null && c.data[0] == GameCanvas.currentZone) {
                int dx = (c.pos[0] - hero.pos[0]) >> 8;
                int dy = (c.pos[1] - hero.pos[1]) >> 8;
                if (dx * dx + dy * dy <= 400) {
                    character = i;
                    break;
                }
            }
        }
        for (int i = 0; character < 0 && currentRoom >= 0 && i < levelCount; i++) {
            short[] r = objects[i];
            if (r[0] >= 0 && r[7] == objects[currentRoom][7] && distance(hero.pos, i) <= 576) {
                if (r[0] < 28 && object < 0) {
                    object = i;
                } else if (r[0] >= 28 && exit < 0) {
                    exit = i;
                }
            }
        }
        if (object >= 0) {
            exit = -1;
        }
        if (character != selectedCharacter || object != selectedObject || exit != selectedExit) {
            selectedCharacter = character;
            selectedObject = object;
            selectedExit = exit;
            selectionChanged = true;
            highlight = -1;
        }
    }

    /** Keeps the bubble on the name of the selected object or exit. */
    static void updateBubbles() {
        int row = selectedObject >= 0 ? selectedObject : selectedExit;
        String text = row < 0 ? null
                : " " + GloftNYN2.getString(GameCanvas.readShort(objectData, objects[row][0] * 10 + 1));
        if (text == null || bubbles.size() == 0 || !text.equals(bubbles.elementAt(0))) {
            bubbles.removeAllElements();
            if (text != null) {
                bubbles.addElement(text);
            }
        }
    }

    /**
     * Asks for a repaint: full cuts the whole view again, panels draws the plain panel. In the
     * appearance editor (state 11) it draws the hero where the intro shows him.
     */
    static void redraw(Graphics g, boolean full, boolean panels) {
        if (full) {
            refreshAll = true;
        }
        if (panels) {
            panelsDirty = true;
        }
        if (GameCanvas.gameState == 11) {
            drawEditorHero(g);
        }
    }

    /** The editor's hero at 39, 50, over the editor's fill in the open corner of its panel. */
    static void drawEditorHero(Graphics g) {
        g.setClip(0, 0, 128, 149);
        g.setColor(2182534);
        g.fillRect(4, 8, 46, 48);
        GameCanvas.sprites[0].sheet.drawFrame(g, 0, 0, 39, 50, 0, 0, 0);
    }

    /**
     * Starts a frame of the world: a moved camera (or a full repaint) cuts the whole view again,
     * and while walking the selection follows the hero.
     */
    static void beginFrame() {
        if (cameraMoved || refreshAll || cameraX != lastCameraX || cameraY != lastCameraY) {
            dirtyRegions.removeAllElements();
            dirtyRegions.addElement(new int[]{0, 0, viewWidth, viewHeight});
        }
        if (objects != null && GameCanvas.gameState == 8 && GameCanvas.screenCode == 0) {
            select();
        }
    }

    static void endFrame() {
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        cameraMoved = false;
        refreshAll = false;
    }

    /**
     * Draws the play area: the view cut from layerCache, then objects, exits and the characters
     * of the zone from back to front, each character's sprite moving on one frame.
     */
    static void drawWorld(Graphics g) {
        if (objects == null || layerCache == null) {
            return;
        }
        if (snapshot == null) {
            snapshot = Image.createImage(viewWidth, viewHeight);
            snapshotGraphics = snapshot.getGraphics();
            dirtyRegions.addElement(new int[]{0, 0, viewWidth, viewHeight});
        }
        for (int i = 0; i < dirtyRegions.size(); i++) {
            int[] r = (int[]) dirtyRegions.elementAt(i);
            snapshotGraphics.setClip(r[0], r[1], r[2], r[3]);
            snapshotGraphics.setColor(0);
            snapshotGraphics.fillRect(r[0], r[1], r[2], r[3]);
            snapshotGraphics.drawImage(layerCache, zoneLeft - cameraX, zoneTop - cameraY, 20);
        }
        dirtyRegions.removeAllElements();
        g.setClip(0, 10, 128, 123);
        g.drawImage(snapshot, 0, 10, 20);

        GameData[] profiles = GameCanvas.profiles;
        int count = levelCount + profiles.length;
        int[] order = new int[count];
        int[] depth = new int[count];
        int n = 0;
        int[] screen = new int[2];
        for (int i = 0; i < count; i++) {
            int foot;
            if (i < levelCount) {
                if (objects[i][0] < 0) {
                    continue;
                }
                foot = objects[i][2] + 24;
            } else {
                GameData c = profiles[i - levelCount];
                if (c == null || (i > levelCount && c.data[0] != GameCanvas.currentZone)) {
                    continue;
                }
                foot = (c.pos[0] + c.pos[1]) >> 9;
            }
            int k = n++;
            while (k > 0 && depth[k - 1] > foot) {
                order[k] = order[k - 1];
                depth[k] = depth[k - 1];
                k--;
            }
            order[k] = i;
            depth[k] = foot;
        }
        for (int k = 0; k < n; k++) {
            int i = order[k];
            if (i < levelCount) {
                Sprite s = levelSprites[i];
                int anim = objectData[objects[i][0] * 10] + objects[i][8];
                s.setAnimation(anim < s.sheet.animFrameStart.length ? anim : objectData[objects[i][0] * 10]);
                s.x = (objects[i][1] - cameraX) << 8;
                s.y = (objects[i][2] - cameraY + 10) << 8;
                s.paint(g);
            } else {
                GameData c = profiles[i - levelCount];
                Sprite s = GameCanvas.sprites[c.data[5]];
                if (s == null) {
                    continue;
                }
                toScreen(c.pos[0], c.pos[1], screen);
                if (i == levelCount && actionActive && actionX >= 0) {
                    screen[0] += (byte) actionX;
                    screen[1] += (byte) actionY;
                }
                s.x = screen[0] << 8;
                s.y = screen[1] << 8;
                s.paint(g);
                s.nextFrame();
            }
        }
        if (highlight >= 0) {
            outline(g, highlight);
        }
        g.setClip(0, 0, 128, 149);
    }

    /** A yellow frame around the box of row i. */
    private static void outline(Graphics g, int i) {
        g.setClip(0, 10, 128, 123);
        g.setColor(16776960);
        g.drawRect(objects[i][1] - cameraX, objects[i][2] - cameraY + 10, 31, 23);
        g.setClip(0, 0, 128, 149);
    }

    /** Outlines the selected exit or object (show), or forgets the outline. */
    static void drawSelection(Graphics g, boolean show) {
        int row = selectedExit >= 0 ? selectedExit : selectedObject;
        highlight = show ? row : -1;
        if (highlight >= 0 && objects != null) {
            outline(g, highlight);
        }
    }

    /** The bars above and below the play area. */
    static void drawOverlay(Graphics g) {
        g.setClip(0, 0, 128, 149);
        g.setColor(1585787);
        g.fillRect(0, 0, 128, 10);
        g.fillRect(0, 133, 128, 16);
        g.setColor(4231117);
        g.drawLine(0, 9, 127, 9);
        g.drawLine(0, 133, 127, 133);
    }

    /** Money at the left and the time of day at the right of the top bar; full clears it first. */
    static void drawStatusBar(Graphics g, boolean full) {
        g.setClip(0, 0, 128, 9);
        if (full) {
            g.setColor(1585787);
            g.fillRect(0, 0, 128, 9);
        }
        if (GameCanvas.profiles != null && GameCanvas.profiles[0] != null) {
            GameCanvas.font.drawString(g, formatMoney(GameCanvas.profiles[0].stats[24]) + "$", 2, 1, 20, 0);
        }
        GameCanvas.font.drawString(g, formatTime(clock / 1000L, true), 126, 1, 24, 0);
        g.setClip(0, 0, 128, 149);
    }

    /**
     * The panel at the bottom right of the play area: what confirm acts on (blue a character,
     * green an object, red an exit), blinking five frames in ten in its blinking form; while an
     * action runs it fills up with the action's frames.
     */
    static void drawPanels(Graphics g, boolean blink) {
        int color = selectedCharacter >= 0 ? 3381759 : selectedObject >= 0 ? 3394611 : selectedExit >= 0 ? 16724787 : -1;
        if (color < 0 && !actionActive) {
            return;
        }
        g.setClip(0, 0, 128, 149);
        if (!blink || panelsDirty) {
            GameData.fillBox(g, 113, 119, 14, 13, 1585787, 16777215, 0);
            panelsDirty = false;
        }
        if (actionActive) {
            g.setColor(16776960);
            g.fillRect(115, 121, Math.min(10, waitTicks / 2 + 1), 9);
            return;
        }
        g.setColor(blink && GameCanvas.subTimer % 10 >= 5 ? 1585787 : color);
        g.fillRect(116, 122, 8, 7);
    }

    /**
     * Menu 7, after an action: its name, the minutes it took and the money it made or cost.
     * Confirm goes back to the object's actions, or after a talk to the end of the talk (15).
     */
    static void drawActionMenu(Graphics g) {
        boolean talk = selectedCharacter >= 0;
        int label = talk ? GameCanvas.readShort(talkMenu, talkList(actionRow) + 1 + 2 * actionColumn)
                : GameCanvas.readShort(actions, 2 + currentAction * 10);
        g.setClip(0, 10, 128, 123);
        GameData.fillBox(g, 8, 44, 112, talk ? 18 : 40, 4231117, 16777215, 0);
        GameCanvas.font.drawString(g, GloftNYN2.getString(label), 64, 48, 17, 0);
        if (!talk) {
            int change = values[48] - values[49];
            GameCanvas.font.drawString(g, formatTime(lookup(fieldOf(currentAction, 5), 1) * 60L, false), 64, 60, 17, 0);
            GameCanvas.font.drawString(g, (change >= 0 ? "+" : "-") + formatMoney(Math.abs(change)) + "$", 64, 72, 17, 0);
        }
        g.setClip(0, 0, 128, 149);
        if (GameCanvas.actionHeld && GameCanvas.subTimer > 0) {
            if (talk) {
                GameCanvas.nextState = 15;
            } else {
                openPanel(g, 3);
            }
        }
    }

    /** Loading progress: a red bar of step out of total along the bottom. */
    static void drawLoading(Graphics g, int step, int total) {
        g.setClip(0, 0, 128, 149);
        g.setColor(0);
        g.fillRect(0, 139, 128, 3);
        g.setColor(16711680);
        g.fillRect(0, 139, 128 * Math.min(step, total) / total, 3);
    }

    /** Seconds as a time of day "HH:MM" (clockFace), or as a duration "H:MM". */
    static String formatTime(long seconds, boolean clockFace) {
        if (clockFace) {
            seconds %= 86400L;
        }
        long hours = seconds / 3600L;
        long minutes = seconds / 60L % 60L;
        return (clockFace && hours < 10L ? "0" : "") + hours + (minutes < 10L ? ":0" : ":") + minutes;
    }

    /** Amount with a comma every three digits, as "12,345". */
    static String formatMoney(int amount) {
        String digits = Integer.toString(Math.abs(amount));
        StringBuffer out = new StringBuffer(amount < 0 ? "-" : "");
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(',');
            }
            out.append(digits.charAt(i));
        }
        return out.toString();
    }
}
