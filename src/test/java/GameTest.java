import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the MIDlet in MicroEmulator, headless, and plays it through GameCanvas's own frame loop. */
public class GameTest {

    @BeforeClass
    public static void start() throws Exception {
        if (GloftNYN2.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GloftNYN2"});
        }
        waitFor("the sound prompt", () -> GameCanvas.gameState == 3);
    }

    interface Check { boolean ok(); }

    static void waitFor(String what, Check check) throws InterruptedException {
        for (int i = 0; i < 300 && !check.ok(); i++) {
            Thread.sleep(50);
        }
        assertTrue("waited for " + what, check.ok());
    }

    @Test
    public void startsAtTheSoundPrompt() {
        assertEquals(3, GameCanvas.gameState);
        assertNotNull(GameData.dialogText);
    }
}
