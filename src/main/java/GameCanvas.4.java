/*
 * Turns device key events into per-slot press counters that a per-frame update ages and clears,
 * and draws the soft-key labels and the splash screen for the current game state. keyPressed and
 * keyReleased write into the shared keyStates array, and updateKeys advances those counters each
 * time it runs and derives firePressed from slot 5. drawSoftKeys reads gameState, subState,
 * dialogType and selectedIndex to pick the label strings shown in the bottom corners. The splash
 * image is decoded from a resource pack on first use and kept afterwards.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int gameState;
    static int subState;
    static int stateStep;
    static Sprite[] sprites;
    static Actor[] actors;
    static Actor[][] actorGroups;
    private static byte status;
    static byte dialogType;
    static Actor font;
    private static Image splashImage;
    static int selectedIndex;
    static Graphics graphics;
    /**
     * One signed counter per action slot, 0 to 14 as returned by mapKey: zero is idle, a positive
     * value counts updates while held, and a negative value marks a release that the next
     * updateKeys clears.
     */
    private static byte[] keyStates;
    /**
     * Set only by updateKeys, and true only when slot 5 holds 1 or -1 at that moment, which is the
     * first update after a press.
     */
    static boolean firePressed;

    /**
     * Every slot is cleared first, so a new press drops any other key still held, and the pressed
     * slot always ends at 1 for updateKeys to see as fresh.
     */
    protected final void keyPressed(int keyCode) {
        GameCanvas.clearKeys();
        byte b = GameCanvas.mapKey(keyCode);
        if (keyStates[b] > (byte) 0) {
            return;
        } else if (keyStates[b] < (byte) 0) {
            keyStates[b] = (byte) 0;
        }
        if (keyStates[b] < (byte) 126) {
            keyStates[b]++;
        }
    }

    protected final void keyReleased(int keyCode) {
        byte b = GameCanvas.mapKey(keyCode);
        // a negative value marks a key that has been released
        if (keyStates[b] > (byte) 0) {
            keyStates[b] = (byte) (-keyStates[b]);
        }
    }

    // Maps a device key code to an action slot in keyStates.
    private static byte mapKey(int i) {
        if (i == -22) {
            return (byte) 14;
        }
        if (i == -21) {
            return (byte) 13;
        }
        if (i == -1) {
            return (byte) 1;
        }
        if (i == -2) {
            return (byte) 3;
        }
        if (i == -5) {
            return (byte) 4;
        }
        if (i == -6) {
            return (byte) 2;
        }
        if (i == -20) {
            return (byte) 5;
        }
        if (i == 35) {
            return (byte) 12;
        }
        if (i == 42) {
            return (byte) 11;
        }
        if (i == 48) {
            return (byte) 6;
        }
        if (i == 49) {
            return (byte) 7;
        }
        if (i == 50) {
            return (byte) 1;
        }
        if (i == 51) {
            return (byte) 8;
        }
        if (i == 52) {
            return (byte) 3;
        }
        if (i == 53) {
            return (byte) 5;
        }
        if (i == 54) {
            return (byte) 4;
        }
        if (i == 55) {
            return (byte) 9;
        }
        if (i == 56) {
            return (byte) 2;
        }
        if (i == 57) {
            return (byte) 10;
        }
        // Any code not listed above lands in slot 0. Several codes share a slot, for example both
        // 50 and -1 return 1, so either key drives the same action.
        return (byte) 0;
    }

    /**
     * A press at 1 becomes 2 and is then negated to -2, so the next call zeroes it and a tap lasts
     * two updates. In state 8 with dialogType 0, slots below 13 are not negated and keep counting
     * while held.
     */
    private static void updateKeys() {
        int i;
        for (i = 0; i < 15; i++) {
            if (i == 5) {
                GameCanvas.firePressed = false;
                // A value of -1 means the key was pressed and released before this update ran, so
                // it still counts as a fresh fire press.
                if ((keyStates[i] == (byte) 1) || (keyStates[i] == (byte) (-1))) {
                    GameCanvas.firePressed = true;
                }
            }
            if (keyStates[i] != (byte) 0) {
                if (keyStates[i] < (byte) 0) {
                    keyStates[i] = (byte) 0;
                } else if (keyStates[i] < (byte) 126) {
                    // The 126 limit keeps the byte counter from passing 127 while a key is held.
                    keyStates[i]++;
                    if ((GameCanvas.gameState == 8) && (GameCanvas.dialogType == 0)) {
                        // only the soft keys are released automatically in this state
                        if (i >= 13) {
                            keyStates[i] = (byte) (-keyStates[i]);
                        }
                    } else {
                        keyStates[i] = (byte) (-keyStates[i]);
                    }
                }
            }
        }
    }

    private static void clearKeys() {
        for (int i = 0; i < 15; i++) {
            keyStates[i] = 0;
        }
    }

    // Draws the labels of the left and right soft keys for the current state.
    static void drawSoftKeys() {
        // Labels start as a single space. Some branches set an empty string instead, and in states
        // 8 and 10 several paths leave the default untouched.
        String leftLabel = " ";
        if (gameState != 3 && gameState != 16 && gameState != 17
                && (gameState != 11 || GameData.currentObject == null && dialogType <= 0)) {
            if (gameState != 14 && gameState != 15) {
                if (dialogType != 74 && dialogType != 17 && (gameState != 10 || subState != 13)) {
                    if (gameState == 10 && subState != 13
                            || gameState == 11 && GameData.currentObject == null && dialogType != 90
                            || dialogType == 32 || dialogType == 3 || dialogType == 4 || dialogType == 34
                            || dialogType == 16 || gameState == 9 && dialogType == 31) {
                        leftLabel = GloftNYN2.getString(380);
                    } else if (gameState == 6) {
                        leftLabel = " ";
                    } else if (gameState == 8 && dialogType != 0) {
                        leftLabel = " ";
                    } else if (gameState != 5 && gameState != 21) {
                        if (gameState != 8) {
                            leftLabel = "";
                        }
                    } else {
                        leftLabel = " ";
                    }
                } else {
                    leftLabel = " ";
                }
            } else {
                leftLabel = GloftNYN2.getString(436);
            }
        } else {
            leftLabel = " ";
        }
        String rightLabel = " ";
        // String 438 is shown on the right in states 16, 17 and 3, in state 11 while
        // GameData.currentObject is set, in state 10 with subState 13, and outside state 9 when
        // dialogType is 91.
        if (gameState != 16 && gameState != 17 && (gameState != 11 || GameData.currentObject == null)
                && (gameState != 10 || subState != 13) && gameState != 3
                && (gameState == 9 || dialogType != 91)) {
            if (gameState != 14 && gameState != 5 && gameState != 21) {
                if (dialogType == 74) {
                    rightLabel = GloftNYN2.getString(382);
                } else if (gameState != 15 && dialogType != 17) {
                    if (gameState == 11 && GameData.currentObject == null) {
                        if (dialogType <= 0) {
                            rightLabel = GloftNYN2.getString(323);
                        }
                        if (dialogType == 90) {
                            rightLabel = GloftNYN2.getString(438);
                        }
                    } else if (dialogType != 3 && dialogType != 4 && dialogType != 34 && dialogType != 16
                            && dialogType != 32 && (dialogType != 35 || GameData.currentObject == null)
                            && gameState != 6 && (gameState != 13 || stateStep >= 4)) {
                        if (gameState == 6) {
                            rightLabel = GloftNYN2.getString(425);
                        } else if (gameState == 8 && dialogType != 0) {
                            rightLabel = " ";
                        } else if (gameState == 9 && GameData.states[selectedIndex] == 1 && dialogType == 31) {
                            rightLabel = GloftNYN2.getString(382);
                        } else if (gameState != 10 && gameState != 8) {
                            rightLabel = "";
                        }
                    } else {
                        rightLabel = GloftNYN2.getString(382);
                    }
                } else {
                    rightLabel = GloftNYN2.getString(381);
                }
            } else {
                rightLabel = " ";
            }
        } else {
            rightLabel = GloftNYN2.getString(438);
        }
        // Both labels are drawn at y 147, the right one at x 126 and the left one at x 2, each
        // with its own anchor value.
        font.drawString(GameCanvas.graphics, rightLabel, 126, 147, 40, 0);
        font.drawString(GameCanvas.graphics, leftLabel, 2, 147, 36, 0);
    }

    private static int drawSplash(Graphics g) {
        // The image is decoded once and cached in splashImage. The pack is closed right after
        // entry 1 is read, before the image is built from those bytes.
        if (splashImage == null) {
            GloftNYN2.openPack("/0");
            byte[] data = GloftNYN2.readEntry(1);
            GloftNYN2.closePack();
            splashImage = Image.createImage(data, 0, data.length);
        }
        GameCanvas.clearScreen(0);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at the
        // origin of the cleared screen.
        g.drawImage(splashImage, 0, 0, 20);
        return 1;
    }
}
