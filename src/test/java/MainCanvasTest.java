/*
 * Fills the results screen with ResultsExample.fill, resets the cards as run() would, then paints
 * a MainCanvas frame by frame until allDone, noting the frame on which each card first reaches
 * state 4. It then checks that every counter ends at its saved value, that only cards whose value
 * did not change end in state -2, and that cards 0, 2, 5 and 9 finish in that order.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The results screen, set up as examples/ResultsExample.java does, painted frame by frame. */
public class MainCanvasTest extends PausedGame {

    @Test
    public void cardsCountToTheirSavedValuesOneAfterAnother() throws Exception {
        MainCanvas canvas = new MainCanvas();
        ResultsExample.fill(240, 320);
        // Both snapshots are taken before resetCards and painting, so the later comparison sees
        // the values as filled.
        int[] saved = new int[12];
        int[] shown = new int[12];
        for (int i = 0; i < 12; i++) {
            saved[i] = MainCanvas.saveData[34 + i];
            shown[i] = MainCanvas.counters[18 + i];
        }
        Method reset = MainCanvas.class.getDeclaredMethod("resetCards"); // what run() does first
        reset.setAccessible(true);
        reset.invoke(null);

        Graphics g = Image.createImage(240, 320).getGraphics();
        int[] doneAt = new int[12];
        // Frames count from 1 so that 0 in doneAt means the card has not finished yet.
        for (int frame = 1; frame < 2000 && !MainCanvas.allDone; frame++) {
            // Set before every paint so each frame counts as 40 ms of play.
            MainCanvas.frameDeltaMs = 40;
            canvas.paint(g);
            for (int i = 0; i < 12; i++) {
                if (doneAt[i] == 0 && MainCanvas.cardStates[i] == 4) {
                    doneAt[i] = frame;
                }
            }
        }
        assertTrue("all cards done", MainCanvas.allDone);
        for (int i = 0; i < 12; i++) {
            assertEquals("card " + i, saved[i], MainCanvas.counters[18 + i]);
            // A card whose saved and shown values match ends in -2; one that had to count, say
            // from 5 to 7, does not.
            assertEquals("only changed cards show", saved[i] == shown[i], MainCanvas.cardStates[i] == -2);
        }
        assertTrue("one after another", doneAt[0] < doneAt[2] && doneAt[2] < doneAt[5] && doneAt[5] < doneAt[9]);
    }
}
