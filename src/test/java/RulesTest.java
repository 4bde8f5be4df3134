/*
 * Calls GameCanvas's private updateKeys and waitDone through reflection on the paused game. The
 * first test follows keyStates: a press sets 1, a menu screen turns it into -2 and then 0 over two
 * updates, a press and release between updates still sets actionHeld, and while walking a held
 * direction keeps counting. The second runs waitDone on a white image and checks where its black
 * band begins.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The key counters that every screen reads, and the fade band after a zone load, on the paused game. */
public class RulesTest extends PausedGame {

    /**
     * Read anew on every call. The asserts use slot 2 for down, 4 for right and 5 for fire.
     */
    static byte[] keys() throws Exception {
        return (byte[]) GameTest.field(GameCanvas.class, "keyStates");
    }

    static void updateKeys() throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("updateKeys");
        m.setAccessible(true);
        m.invoke(null);
    }

    @Test
    public void aTapLastsTwoUpdatesAndNegativeMeansReleased() throws Exception {
        // Saved here and restored in finally, along with releasing right and one more update, so
        // the paused game resumes in the state it had.
        int state = GameCanvas.gameState;
        byte screen = GameCanvas.screenCode;
        GameCanvas.gameState = 6;
        try {
            GameTest.canvas.keyPressed(GameTest.DOWN);
            assertEquals(1, keys()[2]);
            updateKeys();
            assertEquals("seen as released by the screens", -2, keys()[2]);
            updateKeys();
            assertEquals(0, keys()[2]);

            GameTest.canvas.keyPressed(GameTest.FIRE);
            GameTest.canvas.keyPressed(53); // digit 5 is fire too; a new press clears the old
            GameTest.canvas.keyReleased(53);
            // A release before any update turns 1 into -1.
            assertEquals(-1, keys()[5]);
            updateKeys();
            assertTrue("a quick tap still fires", GameCanvas.actionHeld);
            assertEquals(0, keys()[5]);

            GameCanvas.gameState = 8; // walking keeps held directions counting
            GameCanvas.screenCode = 0;
            GameTest.canvas.keyPressed(GameTest.RIGHT);
            updateKeys();
            updateKeys();
            // The press sets 1, and each of the two updates adds 1, giving 3.
            assertEquals(3, keys()[4]);
            GameTest.canvas.keyReleased(GameTest.RIGHT);
            // Releasing negates the count, so 3 becomes -3.
            assertEquals(-3, keys()[4]);
        } finally {
            GameCanvas.gameState = state;
            GameCanvas.screenCode = screen;
            GameTest.canvas.keyReleased(GameTest.RIGHT);
            updateKeys();
        }
    }

    @Test
    public void halfwayThroughAFadeInTheLeftHalfIsUncovered() throws Exception {
        Image image = Image.createImage(128, 149);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 128, 149);
        // waitDone draws on the static backBuffer, so the test image is swapped in and the old
        // buffer is put back in finally.
        Graphics shown = GameCanvas.backBuffer;
        GameCanvas.backBuffer = g;
        try {
            Method m = GameCanvas.class.getDeclaredMethod("waitDone", int.class, int.class);
            m.setAccessible(true);
            // With these arguments waitDone reports not finished, returning false, and leaves its
            // band drawn.
            assertEquals(false, m.invoke(null, 250, 1));
        } finally {
            GameCanvas.backBuffer = shown;
        }
        int[] row = new int[128];
        // Row 70 of the 128-wide image should split at its middle: columns 0 to 63 still white,
        // columns 64 to 127 black.
        image.getRGB(row, 0, 128, 0, 70, 128, 1);
        assertEquals("x 63 still shows the screen", 0xffffff, row[63] & 0xffffff);
        assertEquals("x 64 on is black", 0, row[64] & 0xffffff);
    }
}
