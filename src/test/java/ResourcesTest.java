/*
 * Checks GloftNYN2's pack reading and the entries the loading steps use. Counted reads must agree
 * with whole-entry reads, and a missing entry or a closed pack gives null. Strings must come back
 * with escaped breaks turned into real ones. Every listed entry must open as an image, as a
 * TextSprite sheet with modules and frames or animations, or as non-empty data.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The packs, strings and entries that the loading steps and Battle read. */
public class ResourcesTest extends PausedGame {

    /**
     * Opens, reads and closes, so each call leaves no pack selected, and fails the test when the
     * entry is null.
     */
    static byte[] entry(String pack, int i) {
        GloftNYN2.openPack(pack);
        byte[] data = GloftNYN2.readEntry(i);
        GloftNYN2.closePack();
        assertNotNull(pack + "/" + i, data);
        return data;
    }

    @Test
    public void packsReadEntriesWholeOrCounted() throws IOException {
        // readCount takes the count, then readBytes fills buf from index 1 on. Since the whole
        // entry holds 2 + links * 3 bytes, the count spans two bytes and buf[1] must equal byte 2
        // of the whole entry.
        GloftNYN2.openPackAt("/7", 3);
        int links = GloftNYN2.readCount();
        byte[] buf = new byte[links * 3 + 1];
        GloftNYN2.readBytes(buf, 1, links * 3);
        // Moves to entry 1 within the pack that is still open, without reopening it.
        GloftNYN2.seekEntry(1);
        int rooms = GloftNYN2.readCount();
        // For example, 4 links give 2 + 12 = 14 bytes.
        assertEquals("a count, then 3 bytes a link", 2 + links * 3, entry("/7", 3).length);
        assertEquals(entry("/7", 3)[2], buf[1]);
        assertEquals("a count, then 90 bytes a room", 2 + rooms * 90, entry("/7", 1).length);
        GloftNYN2.closePack();
        assertNull("no pack selected", GloftNYN2.readEntry(1));
        GloftNYN2.openPack("/7");
        assertNull("a missing entry", GloftNYN2.readEntry(999));
        GloftNYN2.closePack();
    }

    @Test
    public void stringsAreLinesWithEscapedBreaks() {
        assertEquals("New game", GloftNYN2.getString(414));
        assertTrue(GloftNYN2.getString(440).indexOf('\n') > 0);
        assertEquals(-1, GloftNYN2.getString(440).indexOf('\\'));
        assertNull("past the last line", GloftNYN2.getString(100000));
    }

    @Test
    public void everyEntryTheLoadStepsReadExistsAndParses() {
        // Each array names a pack with a leading "/" and then entry numbers within it; pack
        // carries over from one loop to the next.
        String[] images = {"/0", "0", "1", "2", "3", "/9", "5"};
        String[] sheets = {"/2", "0", "7", "9", "11", "/9", "0", "1", "3", "/7", "0", "2"};
        String[] animated = {"/2", "7", "9", "11", "/9", "0", "3"};
        String[] data = {"/2", "1", "2", "3", "4", "5", "8", "10", "/7", "4", "5", "6", "7", "8"};
        String pack = null;
        for (String s : images) {
            if (s.startsWith("/")) pack = s; else {
                byte[] b = entry(pack, Integer.parseInt(s));
                assertTrue(pack + "/" + s, Image.createImage(b, 0, b.length).getWidth() > 0);
            }
        }
        for (String s : sheets) {
            if (s.startsWith("/")) pack = s; else {
                TextSprite sheet = new TextSprite(entry(pack, Integer.parseInt(s)), 0);
                assertTrue(pack + "/" + s + " modules and frames", sheet.moduleCount > 0 && sheet.frameModuleStart.length > 0);
            }
        }
        for (String s : animated) {
            if (s.startsWith("/")) pack = s; else {
                assertTrue(pack + "/" + s + " animations", new TextSprite(entry(pack, Integer.parseInt(s)), 0).animFrameStart.length > 0);
            }
        }
        for (String s : data) {
            if (s.startsWith("/")) pack = s; else {
                assertTrue(pack + "/" + s, entry(pack, Integer.parseInt(s)).length > 0);
            }
        }
        // load step 6: every body part that entry 8 or 10 uses has its sheet, 12 + 4 * set + part
        for (int set = 0; set < 2; set++) {
            // Each byte of entry 8 or 10 names a body part, and a negative byte means none. Set 1
            // and part 2 give sheet entry 12 + 4 + 2 = 18.
            for (byte part : entry("/2", 8 + 2 * set)) {
                if (part >= 0) {
                    assertTrue(new TextSprite(entry("/2", 12 + 4 * set + part), 0).moduleCount > 0);
                }
            }
        }
        assertEquals("story step and its flag", 2, entry("/7", 5).length);
    }
}
