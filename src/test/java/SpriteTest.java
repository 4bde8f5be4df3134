import static org.junit.Assert.*;

import org.junit.Test;

/** Sprite on a small hand-made sheet: one animation of three anim-frames. */
public class SpriteTest {

    static TextSprite sheet() {
        TextSprite s = new TextSprite();
        s.colorRef = new short[] {0};          // animation 0 starts at anim-frame 0
        s.colorOffset = new short[] {3};       // and has three
        s.pieceData = new byte[] {             // frame, duration, dx, dy, transform
            0, 2, 0, 0, 0,
            1, 1, 5, 0, 0,
            0, 0, 0, 0, 0};                    // duration 0 counts as 1
        s.glyphOffset = new short[] {0, 1};    // frame 0: module-entry 0; frame 1: entries 1 and 2
        s.glyphIndex = new short[] {1, 2};
        s.tileData = new byte[] {0, 1, 2, 0, 0, 3, 4, 0, 1, -6, 7, 0}; // module, x, y, flags
        s.frameWidth = new byte[] {4, 0};      // module 1 marks a point
        s.frameHeight = new byte[] {4, 0};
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
}
