/*
 * Shows MainCanvas, the results screen that the game has no route to. Four of the twelve stats
 * differ from their saved values (two rise, two fall): their cards slide in, count one after
 * another to the saved value, and the summary text appears when all are done. It reuses the
 * game's font (pack /2 entry 0, white in palette 0) and draws the icons from examples/res/results/0.
 * MainCanvas's layout is drawn for a 240 x 320 canvas: run it with the device examples/res/device/results.xml.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class ResultsExample extends MIDlet {
    protected void startApp() {
        MainCanvas canvas = new MainCanvas();
        fill(canvas.getWidth(), canvas.getHeight());
        new Thread(canvas).start();
        Display.getDisplay(this).setCurrent(canvas);
    }

    /** Fills MainCanvas's tables and values for a canvas of width by height pixels. */
    static void fill(int width, int height) {
        MainCanvas.screenWidth = width;
        MainCanvas.screenHeight = height;
        GloftNYN2.openPack("/2");
        MainCanvas.fontSprite = new TextSprite(GloftNYN2.readEntry(0), 0);
        GloftNYN2.openPack("/results");
        MainCanvas.iconSprite = MainCanvas.iconImage = new TextSprite(GloftNYN2.readEntry(0), 0);
        GloftNYN2.closePack();
        MainCanvas.charWidth = MainCanvas.fontSprite.measureWidth("0");
        MainCanvas.fontHeight = MainCanvas.fontSprite.getLineHeight();
        MainCanvas.footer = new MainCanvas.FooterIcon();
        MainCanvas.backgroundColor = 0x203060;
        MainCanvas.colorShadow = 0x000000;
        MainCanvas.colorBar = 0x80a0e0;
        MainCanvas.cardStates = new int[12];
        MainCanvas.cardX = new int[12];
        MainCanvas.cardTimers = new int[12];
        MainCanvas.cardDirs = new int[12];
        MainCanvas.cardSpeeds = new int[12];
        MainCanvas.changeFlags = new int[12];
        MainCanvas.drawnFlags = new int[12];
        MainCanvas.counters = new int[30];
        MainCanvas.saveData = new byte[1806];
        // Saved values at saveData[34 + i], shown values at counters[18 + i]; equal ones stay hidden.
        int[] saved = {47, 25, 30, 25, 25, 62, 25, 25, 25, 15, 25, 25};
        int[] shown = {40, 25, 45, 25, 25, 50, 25, 25, 25, 20, 25, 25};
        for (int i = 0; i < 12; i++) {
            MainCanvas.saveData[34 + i] = (byte) saved[i];
            MainCanvas.counters[18 + i] = shown[i];
        }
        MainCanvas.statNames = bank(0, "Strength\nSpeed\nCharm\nWits\nMood\nStyle\nLuck\nFame\nStress\nCash\nHealth\nRisk");
        MainCanvas.nameTable = bank(0, "Alex");
        MainCanvas.captionTexts = bank(0, "Week one is over.");
        MainCanvas.stringTable = bank(152, "results:\n\n\n\n\n\n\n\n\n\n's\n'");
        MainCanvas.tickerTexts = bank(1, "Your stats are in");
        MainCanvas.prefixTexts = bank(0, "Star\nIdol\nBrain\nAthlete\nCelebrity");
        MainCanvas.summaryTexts = bank(91, "A great week.\nA great week!\nA fine week.\nA fine week!\n"
                + "A busy week.\nA busy week!\nA quiet week.\nA quiet week!\n\n"
                + "Keep training.\nKeep studying.\nKeep smiling.\nCounting...");
    }

    /** A text bank as MainCanvas reads it: UTF-8, one string a line, its lines starting at line first. */
    private static byte[] bank(int first, String lines) {
        StringBuffer text = new StringBuffer();
        while (first-- > 0) {
            text.append('\n');
        }
        try {
            return text.append(lines).toString().getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
