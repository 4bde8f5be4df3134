import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GloftNYN2 extends MIDlet
{
    public static GloftNYN2 instance;
    public static  GameCanvas gameScreen = null;
    public static  Display display = null;
    
    /** Random numbers for the game; loading (state 7, step 3) replaces it with one seeded from the clock. */
    static Random random = new Random();

    /** Name of the selected pack, "/N" for the resource folder N, or null. */
    private static String pack;

    /** Entry of the selected pack opened by seekEntry, or null. */
    private static DataInputStream entry;

    /** The strings (UTF-8): line n, from 0, is id n; backslash-n in a line stands for a line break. */
    private static final String STRINGS = "/strings.txt";

    /** The strings by id, read from STRINGS on the first getString. */
    private static String[] strings;

    /** Whether sounds play; the sound question at the start and the sound menu entries set it. */
    static boolean soundEnabled;

    /** Bytes of the WAV resources "/s<id>.wav" by id (0 to 3; 2 is never played and has none). */
    private static byte[][] sounds;

    /** Player of the sound playing now, or null. */
    private static Player player;

    public GloftNYN2()
    {
        super();

        System.gc();

        instance = this;
    }

    public final void startApp()
    {
        if (display == null)
        {
            display = Display.getDisplay(this);
        }

        if (gameScreen == null)
        {
            gameScreen = new GameCanvas();
            GloftNYN2.display.setCurrent(gameScreen);
            GameCanvas.startGame();
        } else
        {
            // Showing the canvas that is already shown makes MicroEmulator send hideNotify after
            // showNotify, which would leave the game paused.
            if (display.getCurrent() != gameScreen)
            {
                GloftNYN2.display.setCurrent(gameScreen);
            }
            GameCanvas.resumeGame();
        }
    }

    public final void pauseApp()
    {
        GameCanvas.pauseGame();
    }

    public final void destroyApp(boolean unconditional)
    {
        if (gameScreen != null)
        {
            // Save before exiting when the game state allows it
            if (GameCanvas.gameState == 4 && GameCanvas.gameFlags[78] == 1 && GameCanvas.menuState != null)
            {
                if (GameCanvas.menuState[0] != 2 && GameCanvas.menuState[0] != 11 && GameCanvas.canSave())
                {
                    GameCanvas.saveGame(true);
                }
            }
            
            gameScreen = null;
        }
        this.notifyDestroyed();
    }

    /** Selects pack name ("/N"): its entry i is the resource "/N/i". */
    static void openPack(String name)
    {
        closePack();
        pack = name;
    }

    /** Selects pack name and opens its entry i, as openPack and seekEntry. */
    static void openPackAt(String name, int i) throws IOException
    {
        openPack(name);
        seekEntry(i);
    }

    /** Closes the open entry and lets go of the selected pack. */
    static void closePack()
    {
        if (entry != null)
        {
            try
            {
                entry.close();
            } catch (IOException ignored)
            {
            }
            entry = null;
        }
        pack = null;
    }

    /** Bytes of entry i of the selected pack, or null when it is missing or unreadable. */
    static byte[] readEntry(int i)
    {
        return readResource(pack + "/" + i);
    }

    /** Opens entry i of the selected pack for readCount and readBytes (null entry when missing). */
    static void seekEntry(int i) throws IOException
    {
        if (entry != null)
        {
            entry.close();
        }
        InputStream in = GloftNYN2.class.getResourceAsStream(pack + "/" + i);
        entry = in == null ? null : new DataInputStream(in);
    }

    /** Reads an unsigned 16-bit big-endian count from the open entry. */
    static int readCount() throws IOException
    {
        return entry.readUnsignedShort();
    }

    /** Reads exactly len bytes of the open entry into buf at off. */
    static void readBytes(byte[] buf, int off, int len) throws IOException
    {
        entry.readFully(buf, off, len);
    }

    /** Bytes of resource name, or null when it is missing or unreadable. */
    private static byte[] readResource(String name)
    {
        InputStream in = GloftNYN2.class.getResourceAsStream(name);
        if (in == null)
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; )
            {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e)
        {
            return null;
        }
    }

    /** String id, or null past the last line of STRINGS (the scrolling text ends on null). */
    static String getString(int id)
    {
        if (strings == null)
        {
            String text = "";
            byte[] data = readResource(STRINGS);
            try
            {
                text = new String(data, "UTF-8");
            } catch (Exception ignored)
            {
            }
            Vector lines = new Vector();
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                if (c == '\n')
                {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n')
                {
                    line.append('\n');
                    i++;
                } else
                {
                    line.append(c);
                }
            }
            if (line.length() > 0)
            {
                lines.addElement(line.toString());
            }
            strings = new String[lines.size()];
            lines.copyInto(strings);
        }
        return id < strings.length ? strings[id] : null;
    }

    /** Reads the sounds once; loading step 5 calls it on every frame it repeats. */
    static void loadSounds()
    {
        if (sounds == null)
        {
            sounds = new byte[4][];
            for (int id = 0; id < sounds.length; id++)
            {
                sounds[id] = readResource("/s" + id + ".wav");
            }
        }
    }

    /**
     * Stops the playing sound and, while soundEnabled, plays sound id: 0 (menus) and 1 (play) loop
     * as music, 3 (the in-game sound toggle) plays once. A missing file or player plays nothing.
     */
    static void playSound(int id)
    {
        stopSound();
        if (soundEnabled)
        {
            try
            {
                player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
                player.realize();
                player.prefetch();
                if (id != 3)
                {
                    player.setLoopCount(-1);
                }
                player.start();
            } catch (Exception ignored)
            {
            }
        }
    }

    /** Stops and releases the playing sound. */
    static void stopSound()
    {
        if (player != null)
        {
            try
            {
                player.stop();
                player.close();
            } catch (Exception ignored)
            {
            }
            player = null;
        }
    }

    /** The canvas is hidden: the sound stops. */
    static void onHide()
    {
        stopSound();
    }
}
