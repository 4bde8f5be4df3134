/*
 * A character record (GameCanvas.profiles[i]) and the shared story, dialog and message state.
 * Records are built from the cast table (pack /2 entry 4): slot 0 is the hero from row 7, and
 * every row with a profile slot is a cast member. Story ids are kept in data[13].
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameData {

    /** Values 0 to 24: 0 body set, 2 to 7 looks, 9 relationship, 24 money. */
    int[] stats;

    /**
     * 16 bytes from the cast table: 0 zone the character stands in (-1 none), 1 profile slot, 2
     * kind, 3 sprite sheet (GameCanvas.spriteSets), 5 sprite slot (GameCanvas.sprites), 7 facing
     * stored for a talk (-1 none), 13 story id, 14 Battle.objects row, 15 palette.
     */
    byte[] data;

    /** World position, in the units of Battle.toScreen. */
    int[] pos;

    /** Name and code of a generated character; code is null for the cast, which is not stored. */
    byte[] nameBytes;

    byte[] code;

    /** Set while the character is in a conversation; it does not walk then. */
    boolean busy;

    /** Cast table row this record was built from. */
    private int set;

    /** Spot the character walks to, or null. */
    private int[] dest;

    /** Stat of each part's variant as the editor's rows set it, the next one its colour; part 1 has none. */
    private static final int[] PART_STATS = {4, -1, 6, 2};

    /** Cast table: zone and spot counts, spots (two ints each), row count, rows of 49 bytes. */
    private static byte[] cast;

    /** False until the hero's look is built from stats[0]; update builds it then. */
    private static boolean loaded;

    /** Zone of the last updateAll; the cast goes home when the hero changes zone. */
    private static int shownZone = -1;

    /** Story ids of the four named characters; partner and rival follow the hero's body set. */
    static int mentorId = 1;

    static int vendorId = 2;

    static int partnerId = 9;

    static int rivalId = 8;

    /** Action records: byte 0 columns, byte 1 rows, then 16 bytes per record. */
    static byte[] actionTable;

    /** -1, or 0 to 2: only the action types of that limit may run. */
    static int actionLimit = -1;

    /** Zone the story sends the hero to. */
    static int goalZone;

    /** One byte per zone, 1 when the travel map may go there. */
    static byte[] unlockedAreas = new byte[4];

    /** Start of the current timed scene, System.currentTimeMillis. */
    static long eventTime;

    static boolean eventTriggered;

    static boolean hintShown;

    static boolean hintsDisabled;

    static boolean targetShown;

    static boolean bonusActive = true;

    static boolean handled;

    /** Cool-downs counted down once per play frame; timer 13 pays the next reward. */
    static long[] timers = new long[25];

    static long idleTime;

    static long lastActionTime;

    static int flags;

    /** Most messages the queue holds; set by load step 0. */
    static int capacity = 10;

    static byte[] keyBuffer;

    static String inputText;

    /** Queued message texts, and the story id speaking each (-1 for the plain box). */
    static Vector messages = new Vector();

    static int[] speakers = new int[10];

    static String currentMessage;

    static boolean messageDirty;

    /** Reset by play when a message is shown; nothing counts it. */
    static long dialogTime;

    /** Text of the open confirm dialog, or null. */
    static String dialogText;

    /** Height of the text last wrapped by wrapText, and the height of one line. */
    static int textHeight;

    static int lineHeight = 10;

    static String pendingChoice;

    static GameData listener;

    static int talkingTo = -1;

    static int effectTarget = -1;

    static int hoverIndex = -1;

    /** Number of hero stats stored one byte each by saveGameRecord. */
    static int savedStatCount = 25;

    /** Further saved state that the game keeps as it was. */
    static boolean[] savedFlags = new boolean[4];

    static long[] savedLongs = new long[16];

    static int[] savedShorts = new int[24];

    static byte[] savedBytes = new byte[168];

    /**
     * Builds the record of cast table row castRow at x, y. Its sprite goes to the sprite slot in
     * data[5]; coded gives it a code, so saveGameRecord stores it.
     */
    GameData(int castRow, int x, int y, boolean busy, boolean coded) {
        this.set = castRow;
        int row = rowOffset(castRow);
        data = new byte[16];
        System.arraycopy(cast, row, data, 0, 16);
        stats = new int[25];
        for (int i = 0; i < 25; i++) {
            stats[i] = cast[row + 16 + i];
        }
        pos = new int[]{x, y};
        this.busy = busy;
        nameBytes = new byte[21];
        if (coded) {
            code = new byte[3];
        }
        GameCanvas.sprites[data[5]] = new Sprite(GameCanvas.spriteSets[data[3]], 0, 0, null);
    }

    /** Offset of cast table row castRow: after the spots and the row count byte. */
    private static int rowOffset(int castRow) {
        return 3 + cast[0] * cast[1] * 8 + castRow * 49;
    }

    /** Opens pack /2 (the loader reads its other entries next) and reads the cast table. */
    static void initTables() {
        GloftNYN2.openPack("/2");
        cast = GloftNYN2.readEntry(4);
        speakers = new int[capacity];
        for (int i = 0; i < capacity; i++) {
            speakers[i] = -1;
        }
        messages.removeAllElements();
    }

    /**
     * Marks whether the hero's look is built. Every cast row gets its record in its profile slot
     * if the slot is empty, so the cast is there from load step 6 on.
     */
    static void setLoaded(boolean isLoaded) {
        loaded = isLoaded;
        int rows = cast[2 + cast[0] * cast[1] * 8];
        for (int r = 0; r < rows; r++) {
            int row = rowOffset(r);
            int slot = cast[row + 1];
            if (slot > 0 && GameCanvas.profiles[slot] == null) {
                GameCanvas.profiles[slot] = new GameData(r, GameCanvas.readInt(cast, row + 41),
                        GameCanvas.readInt(cast, row + 45), false, false);
            }
        }
    }

    /** Clears the story state for a new game: only area 1 is open. */
    static void resetProgress() {
        unlockedAreas = new byte[]{0, 1, 0, 0};
        timers = new long[25];
        eventTime = 0L;
        eventTriggered = false;
        hintShown = false;
        targetShown = false;
        bonusActive = true;
        actionLimit = -1;
        flags = 0;
        idleTime = 0L;
        messages.removeAllElements();
        endConversation();
        currentMessage = null;
    }

    /** Record offset of the action at row, column in actionTable. */
    static int actionOffset(int row, int column) {
        return 2 + (row * (actionTable[0] & 0xff) + column) * 16;
    }

    /** The hero's frame update: partner and rival by body set, look, and sprite placement. */
    void update() {
        partnerId = stats[0] == 0 ? 9 : 8;
        rivalId = stats[0] == 0 ? 8 : 9;
        if (!loaded) {
            loadOutfit(7 + (stats[0] << 1), false);
            loaded = true;
        }
        place();
    }

    /** Puts the sprite on the screen position of pos, in 1/256 pixels. */
    private void place() {
        int[] screen = new int[2];
        Battle.toScreen(pos[0], pos[1], screen);
        Sprite sprite = GameCanvas.sprites[data[5]];
        sprite.x = screen[0] << 8;
        sprite.y = screen[1] << 8;
    }

    /**
     * Counts the timers down and moves every other character one step to its spot, then places
     * the sprites. Timer 13 running out sets the next reward. In a new zone the cast first goes
     * home, so a story spot holds only while the story keeps it.
     */
    static void updateAll(boolean instant) {
        if (shownZone != GameCanvas.currentZone) {
            shownZone = GameCanvas.currentZone;
            resetPositions();
        }
        for (int i = 0; i < timers.length; i++) {
            if (timers[i] > 0L && --timers[i] == 0L && i == 13) {
                Battle.rewardPending = true;
                timers[13] = 720L;
            }
        }
        for (int i = 1; i < GameCanvas.profiles.length; i++) {
            GameData character = GameCanvas.profiles[i];
            if (character == null) {
                continue;
            }
            int[] to = character.dest;
            if (to != null && !character.busy) {
                character.pos[0] += Math.max(-512, Math.min(512, to[0] - character.pos[0]));
                character.pos[1] += Math.max(-512, Math.min(512, to[1] - character.pos[1]));
                if (character.pos[0] == to[0] && character.pos[1] == to[1]) {
                    character.dest = null;
                    character.setAnimation(0, 0, -1);
                } else {
                    character.setAnimation(2, 0, to[0] < character.pos[0] ? 1 : 0);
                }
            }
            character.place();
        }
    }

    /** Position of spot in zone from the cast table. */
    private static int[] spotAt(int zone, int spot) {
        int offset = 2 + (zone * cast[1] + spot) * 8;
        return new int[]{GameCanvas.readInt(cast, offset), GameCanvas.readInt(cast, offset + 4)};
    }

    /** Sends the character with story id to spot in the current zone; instant puts it there. */
    static void scheduleAt(int id, int spot, boolean instant) {
        int slot = Battle.indexOf(id);
        if (slot < 0) {
            return;
        }
        GameData character = GameCanvas.profiles[slot];
        character.data[0] = (byte) GameCanvas.currentZone;
        character.dest = spotAt(GameCanvas.currentZone, spot);
        if (instant) {
            character.pos[0] = character.dest[0];
            character.pos[1] = character.dest[1];
        }
    }

    /** Puts the character with story id on spot in the current zone at once. */
    static void placeAt(int id, int spot) {
        scheduleAt(id, spot, true);
        int slot = Battle.indexOf(id);
        if (slot >= 0) {
            GameCanvas.profiles[slot].dest = null;
            GameCanvas.profiles[slot].place();
        }
    }

    /** Puts every cast member back in its home zone and position. */
    static void resetPositions() {
        for (int i = 1; i < GameCanvas.profiles.length; i++) {
            GameData character = GameCanvas.profiles[i];
            if (character != null) {
                int row = rowOffset(character.set);
                character.data[0] = cast[row];
                character.pos = new int[]{GameCanvas.readInt(cast, row + 41), GameCanvas.readInt(cast, row + 45)};
                character.dest = null;
            }
        }
    }

    /**
     * Moves by dx, dy unless the tile there is 1 or blocked, playing walk animation anim with
     * facing. Walking ends idling.
     */
    void walk(int dx, int dy, int anim, int facing) {
        Sprite sprite = GameCanvas.sprites[data[5]];
        sprite.setAnimation(anim);
        sprite.facing = facing;
        idleTime = 0L;
        int x = pos[0] + dx;
        int y = pos[1] + dy;
        int tile = Battle.tileAt(x, y);
        if (tile == 1 || Battle.isBlocked(tile, x, y, 0, true)) {
            return;
        }
        pos[0] = x;
        pos[1] = y;
        place();
    }

    /**
     * Plays anim from frame on the character's sprite; the same animation is left running, so a
     * call every frame holds it. facing -1 keeps the facing.
     */
    void setAnimation(int anim, int frame, int facing) {
        Sprite sprite = GameCanvas.sprites[data[5]];
        if (sprite.animation != anim) {
            sprite.setAnimation(anim);
            sprite.frame = frame;
        }
        if (facing != -1) {
            sprite.facing = facing;
        }
    }

    /**
     * Puts the sprite on the body sheet of outfit id (7 + 2 * set) and builds the look in its
     * palette data[15]: the k-th module that frameData gives to part p shows module variant *
     * partCounts + k of partSets[set][p], in the colour's palette. rebuild restarts its frame. In
     * the editor the new look is drawn at once.
     */
    void loadOutfit(int id, boolean rebuild) {
        int set = (id - 7) / 2;
        data[3] = (byte) set;
        TextSprite body = GameCanvas.spriteSets[set];
        Sprite sprite = GameCanvas.sprites[data[5]];
        sprite.sheet = body;
        body.cacheImages(data[15], 0, -1, -1, 0, 0);
        int[] used = new int[4];
        for (int m = 0; m < GameCanvas.frameData[set].length; m++) {
            int part = GameCanvas.frameData[set][m];
            if (part < 0 || PART_STATS[part] < 0) {
                continue;
            }
            TextSprite sheet = GameCanvas.partSets[set][part];
            int colour = stats[PART_STATS[part] + 1];
            if (sheet.imageCache == null || sheet.imageCache[colour] == null) {
                sheet.cacheImages(colour, 0, -1, -1, 0, 0);
            }
            // A variant past the sheet's last (a second purchase) wraps round to its first ones.
            int module = (stats[PART_STATS[part]] * GameCanvas.partCounts[set][part] + used[part]++) % sheet.moduleCount;
            body.imageCache[data[15]][m] = sheet.imageCache[colour][module];
        }
        if (rebuild) {
            sprite.animation = -1;
            sprite.setAnimation(0);
        }
        if (GameCanvas.gameState == 11) {
            Battle.drawEditorHero(GameCanvas.backBuffer);
        }
    }

    /** Adds amount to stat, kept within -100 to 100. */
    void applyEffect(int stat, int amount) {
        stats[stat] = Math.max(-100, Math.min(100, stats[stat] + amount));
    }

    /** Ends this character's talk: it is free again and takes back its stored facing. */
    void endTalk() {
        busy = false;
        if (data[7] != -1) {
            GameCanvas.sprites[data[5]].facing = data[7];
            data[7] = -1;
        }
    }

    /** Queues string textId, spoken by story id speaker (-1 for the plain box). */
    static void say(int textId, int speaker) {
        sayText(GloftNYN2.getString(textId), speaker);
    }

    static void sayText(String text, int speaker) {
        if (messages.size() < capacity) {
            speakers[messages.size()] = speaker;
            messages.addElement(text);
            messageDirty = true;
        }
    }

    /** Moves the speakers on after the head message was removed. */
    static void nextMessage() {
        System.arraycopy(speakers, 1, speakers, 0, speakers.length - 1);
        speakers[speakers.length - 1] = -1;
    }

    /** Forgets the speakers and who is being talked to. */
    static void endConversation() {
        for (int i = 0; i < speakers.length; i++) {
            speakers[i] = -1;
        }
        talkingTo = -1;
        listener = null;
        pendingChoice = null;
    }

    /**
     * Draws the dialog of Battle.selectedCharacter: unless textOnly, a bubble over the speaker's
     * head; then, with a current message, the text box at the top of the view.
     */
    static void drawDialog(Graphics g, boolean textOnly) {
        int slot = Battle.selectedCharacter;
        if (slot < 0 || GameCanvas.profiles[slot] == null) {
            return;
        }
        if (!textOnly) {
            GameData speaker = GameCanvas.profiles[slot];
            int[] screen = new int[2];
            Battle.toScreen(speaker.pos[0], speaker.pos[1], screen);
            // The bubble's tail ends 49 pixels above the feet, where the head is.
            fillBox(g, screen[0] - 7, screen[1] - 62, 14, 9, 16777215, 0, 0);
            g.setColor(16777215);
            g.drawLine(screen[0], screen[1] - 53, screen[0], screen[1] - 49);
        }
        if (currentMessage != null) {
            String text = wrapText(currentMessage, 113);
            fillBox(g, 1, 24, 126, textHeight + 6, 4231117, 16777215, 0);
            GameCanvas.font.drawString(g, text, 64, 27, 17, 0);
        }
    }

    /** A filled box with a one-pixel border; its four corner pixels take the corner colour. */
    static void fillBox(Graphics g, int x, int y, int w, int h, int fill, int border, int corner) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(corner);
        g.fillRect(x, y, 1, 1);
        g.fillRect(x + w - 1, y, 1, 1);
        g.fillRect(x, y + h - 1, 1, 1);
        g.fillRect(x + w - 1, y + h - 1, 1, 1);
    }

    /** Breaks text with the game font's wrapText; textHeight becomes the lines times lineHeight. */
    static String wrapText(String text, int width) {
        String wrapped = GameCanvas.font.wrapText(text, width);
        int lines = 1;
        for (int i = 0; i < wrapped.length(); i++) {
            if (wrapped.charAt(i) == '|' || wrapped.charAt(i) == '\n') {
                lines++;
            }
        }
        textHeight = lines * lineHeight;
        return wrapped;
    }

    /**
     * Dims the view for an action's effect: on draws a dark line over every 100 / percent rows of
     * the play area; off asks for a full repaint, which clears it.
     */
    static void fade(boolean on, int percent) {
        if (!on) {
            Battle.redraw(GameCanvas.backBuffer, true, false);
            return;
        }
        Graphics g = GameCanvas.backBuffer;
        g.setClip(0, 10, 128, 123);
        g.setColor(0);
        for (int y = 10; y < 133; y += 100 / percent) {
            g.drawLine(0, y, 127, y);
        }
    }

    /** Ends the action view: the fade is cleared, the hero's sprite stands at pos again and walking resumes. */
    static void restoreView() {
        effectTarget = -1;
        fade(false, 0);
        GameCanvas.profiles[0].place();
        GameCanvas.nextState = 0;
    }
}
