import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Base of the tests that call the program's parts directly: the game is started (for the display,
 * packs and font) and paused as pauseApp pauses it, so its thread shares no state with the test.
 */
public abstract class PausedGame {

    @BeforeClass
    public static void pause() throws Exception {
        GameTest.start();
        GameCanvas.pauseGame();
        Thread.sleep(150);
    }

    @AfterClass
    public static void resume() {
        GameCanvas.resumeGame();
    }
}
