import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The results screen, set up as examples/ResultsExample.java does, painted frame by frame. */
public class MainCanvasTest extends PausedGame {

    static byte[] bank(String lines) throws Exception {
        return lines.getBytes("UTF-8");
    }

    @Test
    public void cardsCountToTheirSavedValuesOneAfterAnother() throws Exception {
        MainCanvas canvas = new MainCanvas();
        MainCanvas.screenWidth = 240;
        MainCanvas.screenHeight = 320;
        GloftNYN2.openPack("/2");
        MainCanvas.fontSprite = new TextSprite(GloftNYN2.readEntry(0), 0);
        GloftNYN2.closePack();
        MainCanvas.iconSprite = MainCanvas.iconImage =
                new TextSprite(Files.readAllBytes(Paths.get("examples/res/results/0")), 0);
        MainCanvas.charWidth = MainCanvas.fontSprite.measureWidth("0");
        MainCanvas.fontHeight = MainCanvas.fontSprite.getLineHeight();
        MainCanvas.footer = new MainCanvas.FooterIcon();
        MainCanvas.cardStates = new int[12];
        MainCanvas.cardX = new int[12];
        MainCanvas.cardTimers = new int[12];
        MainCanvas.cardDirs = new int[12];
        MainCanvas.cardSpeeds = new int[12];
        MainCanvas.changeFlags = new int[12];
        MainCanvas.drawnFlags = new int[12];
        MainCanvas.counters = new int[30];
        MainCanvas.saveData = new byte[1806];
        int[] saved = {47, 25, 30, 25, 25, 62, 25, 25, 25, 15, 25, 25};
        int[] shown = {40, 25, 45, 25, 25, 50, 25, 25, 25, 20, 25, 25};
        for (int i = 0; i < 12; i++) {
            MainCanvas.saveData[34 + i] = (byte) saved[i];
            MainCanvas.counters[18 + i] = shown[i];
        }
        MainCanvas.statNames = bank("S0\nS1\nS2\nS3\nS4\nS5\nS6\nS7\nS8\nS9\nS10\nS11");
        MainCanvas.nameTable = bank("Alex");
        MainCanvas.soundData = bank("Week one");
        MainCanvas.stringTable = bank(new String(new char[152]).replace('\0', '\n') + "results:\n\n\n\n\n\n\n\n\n\n's\n'");
        MainCanvas.tickerTexts = bank("\nStats");
        MainCanvas.paletteData = bank("Star\nIdol\nBrain\nAthlete\nCelebrity");
        MainCanvas.creditData = bank(new String(new char[91]).replace('\0', '\n') + "A\nB\nC\nD\nE\nF\nG\nH\n\nI\nJ\nK\nCounting");
        Method reset = MainCanvas.class.getDeclaredMethod("resetCards"); // what run() does first
        reset.setAccessible(true);
        reset.invoke(null);

        Graphics g = Image.createImage(240, 320).getGraphics();
        int[] doneAt = new int[12];
        for (int frame = 1; frame < 2000 && !MainCanvas.allDone; frame++) {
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
            assertEquals("only changed cards show", saved[i] == shown[i], MainCanvas.cardStates[i] == -2);
        }
        assertTrue("one after another", doneAt[0] < doneAt[2] && doneAt[2] < doneAt[5] && doneAt[5] < doneAt[9]);
    }
}
