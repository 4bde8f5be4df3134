import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNYN2 extends MIDlet
{
    public static GloftNYN2 it;
    public static  GameScreen gameScreen = null;
    public static  Display display = null;
    

    public GloftNYN2()
    {
        super();

        System.gc();

        it = this;
    }

    public final void startApp()
    {
        if (display == null)
        {
            display = Display.getDisplay(this);
        }

        if (gameScreen == null)
        {
            gameScreen = new GameScreen();
            GloftNYN2.display.setCurrent(gameScreen);
            GameScreen.startGame();
        } else
        {
            GloftNYN2.display.setCurrent(gameScreen);
            GameScreen.resumeGame();
        }
    }

    public final void pauseApp()
    {
        GameScreen.pauseGame();
    }

    public final void destroyApp(boolean unconditional)
    {
        if (gameScreen != null)
        {
            // Save before exiting when the game state allows it
            if (GameScreen.gameState == 4 && GameScreen.gameFlags[78] == 1 && GameScreen.menuState != null)
            {
                if (GameScreen.menuState[0] != 2 && GameScreen.menuState[0] != 11 && Global.canSave())
                {
                    GameScreen.saveGame(true);
                }
            }
            
            gameScreen = null;
        }
        this.notifyDestroyed();
    }
}
