/*
 * Stand-in for the "more games" ad service, which promotes other titles and opens their web
 * address. It shows one entry and opens no address (pendingUrl stays null).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class AppStarter {

    /** Whether the service is there; startGame enables it and the menus then offer it. */
    static boolean enabled;

    /** The promoted titles; the stand-in has one. */
    static String[] entries;

    /** The entry in view; the screen sets it to entries[0] on entry, a move to the selected one. */
    static String current;

    /** Heading, set by the screen on entry. */
    static String title;

    /** Display mode, page, scroll and timing; the screen resets them on entry and the stand-in keeps them. */
    static int mode;
    static int page;
    static int scrollY;
    static int offsetX;
    static int ticks;
    static int frame;

    /** Highlighted entry, -1 for none. */
    static int selection;

    /** Ids of the shown items; the screen gives a fresh list on entry. */
    static int[] itemIds;

    /** Address to open, handed to platformRequest by the screen; the stand-in leaves none. */
    static String pendingUrl;

    /** Starts the service for midlet: the stand-in is enabled with its one entry. */
    static void startGame(MIDlet midlet) {
        entries = new String[] {"More games"};
        enabled = true;
    }

    /** Key codes of state 20: 21 moves up, 32 down; back (26) or select (25) is done (true). */
    static boolean handleKey(int key) {
        if (key == 21 && selection > 0) {
            current = entries[--selection];
        } else if (key == 32 && selection < entries.length - 1) {
            current = entries[++selection];
        }
        return key == 25 || key == 26;
    }

    /** Draws the title and the entries on black over the 128x149 screen, the selection in yellow. */
    static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        g.setColor(0xffffff);
        g.drawString(title, 64, 4, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < entries.length; i++) {
            g.setColor(i == selection ? 0xffff00 : 0xffffff);
            g.drawString(entries[i], 64, 30 + i * 16, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
