import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Sprite on a small hand-made sheet (one animation of three anim-frames) and on the hero's. */
public class SpriteTest extends PausedGame {

    static TextSprite sheet() {
        TextSprite s = new TextSprite();
        s.animFrameStart = new short[] {0};       // animation 0 starts at anim-frame 0
        s.animFrameLength = new short[] {3};      // and has three
        s.animFrames = new byte[] {               // frame, duration, dx, dy, transform
            0, 2, 0, 0, 0,
            1, 1, 5, 0, 0,
            0, 0, 0, 0, 0};                    // duration 0 counts as 1
        s.frameModuleStart = new short[] {0, 1};  // frame 0: module-entry 0; frame 1: entries 1 and 2
        s.frameModuleLength = new short[] {1, 2};
        s.frameModules = new byte[] {0, 1, 2, 0, 0, 3, 4, 0, 1, -6, 7, 0}; // module, x, y, flags
        s.moduleWidth = new byte[] {4, 0};        // module 1 marks a point
        s.moduleHeight = new byte[] {4, 0};
        return s;
    }

    @Test
    public void animationStepsByDurationsLoopsAndGivesMarkers() {
        Sprite sprite = new Sprite(sheet(), 10, 20, null);
        assertEquals(10 << 8, sprite.x);
        int[] frames = new int[7];
        boolean[] done = new boolean[7];
        for (int i = 0; i < 7; i++) {
            frames[i] = sprite.frame;
            done[i] = sprite.isAnimationDone();
            if (sprite.frame == 1) {
                assertArrayEquals("marker 1 of frame 1, moved by the anim-frame", new int[] {10 + 5 - 6, 20 + 7}, sprite.getMarker(1));
            }
            sprite.nextFrame();
        }
        assertArrayEquals(new int[] {0, 0, 1, 2, 0, 0, 1}, frames);
        assertArrayEquals(new boolean[] {false, false, false, true, false, false, false}, done);

        sprite.setAnimation(-1);
        sprite.nextFrame();
        assertEquals("no animation: nothing moves", 0, sprite.frame);
    }

    /** Columns {left, right} of what sprite paints on a black 40 x 40 image. */
    static int[] columns(Sprite sprite) {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        sprite.paint(g);
        int[] box = TextSpriteTest.bounds(image);
        return new int[] {box[0], box[2]};
    }

    @Test
    public void facingOneDrawsTheSpriteMirroredAboutItsX() {
        GloftNYN2.openPack("/2");
        TextSprite body = new TextSprite(GloftNYN2.readEntry(7), 0);
        GloftNYN2.closePack();
        body.cacheImages(0, 0, -1, -1, 0, 0);
        Sprite sprite = new Sprite(body, 20, 30, null);
        int[] right = columns(sprite);
        sprite.facing = 1;
        int[] left = columns(sprite);
        assertNotEquals("the hero's look is not symmetric", right[0], 39 - right[1]);
        assertArrayEquals(new int[] {39 - right[1], 39 - right[0]}, left);
    }
}
