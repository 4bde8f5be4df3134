/*
 * Checks the game font and a sprite sheet by drawing onto offscreen images and reading pixels
 * back. loadFont builds one shared TextSprite from entry 0 of pack /2 before any test runs. box
 * paints a string onto a black 100x60 image, and bounds returns the rectangle of non-black pixels,
 * so tests compare where text lands under different anchors and line breaks. The width and
 * wrapping tests call the font's measure and wrap methods directly. The last test builds its own
 * sheet from pack /9 and reads back one pixel of a cached module.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game font (pack /2 entry 0) drawn onto an image: anchors, line breaks, widths and wrapping; a sheet kept as pixels. */
public class TextSpriteTest extends PausedGame {

    static TextSprite font;

    @BeforeClass
    public static void loadFont() {
        GloftNYN2.openPack("/2");
        // readEntry sits between openPack and closePack, so it reads from the pack that was just
        // opened.
        font = new TextSprite(GloftNYN2.readEntry(0), 0);
        GloftNYN2.closePack();
    }

    /** Box {left, top, right, bottom} of what s drawn at x, y with anchor sets on a black image. */
    static int[] box(String s, int x, int y, int anchor) {
        Image image = Image.createImage(100, 60);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 60);
        font.drawString(g, s, x, y, anchor, 0);
        return bounds(image);
    }

    /** Box {left, top, right, bottom} of the pixels of image that are not black. */
    static int[] bounds(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // The box starts inverted, so an all-black image comes back with right and bottom still at
        // -1.
        int[] box = {w, h, -1, -1};
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off, so only the colour decides whether a pixel counts as drawn.
            if ((rgb[i] & 0xffffff) != 0) {
                box[0] = Math.min(box[0], i % w);
                box[1] = Math.min(box[1], i / w);
                box[2] = Math.max(box[2], i % w);
                box[3] = Math.max(box[3], i / w);
            }
        }
        return box;
    }

    @Test
    public void anchorsPlaceTheText() {
        int w = font.measureWidth("AB");
        int h = font.getLineHeight();
        int[] topLeft = box("AB", 10, 20, Graphics.TOP | Graphics.LEFT);
        assertTrue("below y, within one line", topLeft[1] >= 20 && topLeft[3] < 20 + h);
        assertTrue("right of x, within the width", topLeft[0] >= 10 && topLeft[2] < 10 + w);
        // A bottom anchor at y + h must give the same box as a top anchor at y, so the anchor
        // shifts the text up by exactly one line height.
        assertArrayEquals("bottom", topLeft, box("AB", 10, 20 + h, Graphics.BOTTOM | Graphics.LEFT));
        assertArrayEquals("centred", topLeft, box("AB", 10 + w / 2, 20, Graphics.TOP | Graphics.HCENTER));
        assertArrayEquals("right", topLeft, box("AB", 10 + w, 20, Graphics.TOP | Graphics.RIGHT));
    }

    @Test
    public void newlineBreaksLinesAndWidthIsTheLongestLine() {
        // The tests take the advance from one line to the next as the line height plus metrics[0].
        int h = font.getLineHeight() + font.metrics[0];
        assertTrue(font.measureWidth("AB") > font.measureWidth("A"));
        assertEquals(font.measureWidth("AB"), font.measureWidth("A\nAB"));
        font.measureString("A\nAB");
        assertEquals("measureString's width", font.measureWidth("AB"), TextSprite.size);
        int[] one = box("AB", 10, 20, Graphics.TOP | Graphics.LEFT);
        int[] two = box("A\nAB", 10, 20, Graphics.TOP | Graphics.LEFT);
        assertEquals("second line one line height lower", one[3] + h, two[3]);
        assertEquals(one[2], two[2]);
    }

    @Test
    public void wrapBreaksAtSpacesAndKeepsAWordWiderThanTheLimitWhole() {
        int limit = font.measureWidth("ABCDE");
        // The expected string joins lines with '|'. ABCDEFGH is wider than the limit but stays on
        // a line of its own instead of being split.
        assertEquals("AB CD|ABCDEFGH|AB", font.wrapText("AB CD ABCDEFGH AB", limit));
    }

    @Test
    public void modulesKeptAsPixelsKeepTheirOwn() {
        GloftNYN2.openPack("/9");
        TextSprite sheet = new TextSprite(GloftNYN2.readEntry(1), 0); // module i is colour 1 + i
        GloftNYN2.closePack();
        sheet.mode = 2;
        sheet.drawAlpha = 0xff; // opaque
        sheet.cacheImages(0, 0, -1, -1, 0, 0);
        Image image = Image.createImage(20, 20);
        sheet.drawModule(image.getGraphics(), 0, 0, 0, 0);
        int[] rgb = new int[1];
        // Reads the single pixel at (10, 10), which module 0 drawn at the origin must cover.
        image.getRGB(rgb, 0, 1, 10, 10, 1, 1);
        assertEquals("module 0's white, not the last module's grey", 0xffffff, rgb[0] & 0xffffff);
    }
}
