/*
 * Runs a results screen that animates twelve stat cards from their displayed values toward saved
 * ones, and draws a scrolling ticker, a scrolling caption and a summary box. resetCards seeds each
 * card's state, direction and off-screen x by comparing counters[18+i] with saveData[34+i].
 * drawCardList then runs once per frame, advancing every card's state machine by frameDeltaMs and
 * stepping the active card's counter. advanceSelection hands the active slot from card to card.
 * initSectionFlags turns the primaryMask and secondaryMask bitmasks into flag arrays, and updatePhase
 * watches keyState for a key sequence.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    /**
     * Holds the wrapped summary text pre-rendered over its box background; it is reused while
     * cacheValid is 1.
     */
    public static Image cacheImage;
    /**
     * A value of 1 means cacheImage matches the current summary text; drawCardList sets it to 0
     * when every card finishes, which forces one rebuild.
     */
    public static int cacheValid;

    /**
     * One timer shared by every sliding card, so a card's step in a frame depends on what earlier
     * cards in that loop left in it.
     */
    public static int animTimer;

    /**
     * Per-card state: -2 hidden, 0 sliding in from the right, 1 arrived and waiting, 2 active and
     * counting, 3 holding after a step, 4 finished, 5 sliding right.
     */
    public static int[] cardStates;
    public static int[] cardX;
    public static int[] cardTimers;
    /**
     * +1 when the shown value must rise, -1 when it must fall, 0 for hidden cards.
     */
    public static int[] cardDirs;
    /**
     * Set by resetCards from the size of the gap: 1 below 10, 2 from 10 to 19, 8 from 20 up.
     */
    public static int[] cardSpeeds;
    /**
     * Becomes true once every non-hidden card reaches state 4, and stays true until resetCards.
     */
    public static boolean allDone;
    /**
     * When set, the next drawCardList jumps every card in states 0 to 2 straight to its final
     * value and position, then clears the flag.
     */
    public static boolean skipAnimations;
    /**
     * Index of the card currently counting; -1 makes advanceSelection start its search at card 0.
     */
    public static int activeSlot;
    /**
     * Raised by advanceSelection so that the next drawCardList plays one sound for the newly
     * active card.
     */
    public static boolean pendingSelect;
    public static int animKind;
    /**
     * scrollOffset and scrollTimer belong to drawScrollingText; tickerOffset and tickerTimer
     * belong to drawTicker. Each timer gathers elapsed ms and each offset counts pixels scrolled.
     */
    public static int scrollOffset;
    public static int scrollTimer;
    public static int tickerOffset;
    public static int tickerTimer;
    /**
     * Eight entries each, filled with 0 or 1 by initSectionFlags from primaryMask and secondaryMask.
     */
    static int[] primaryFlags;
    static int[] secondaryFlags;
    static int keyDirection;
    public static Graphics screenGraphics;
    /**
     * Elapsed milliseconds for the current frame; every timer in the shown code advances by it.
     */
    public static long frameDeltaMs;

    public static int screenWidth;
    public static int screenHeight;

    public static int fontHeight;
    public static int charWidth;

    public static TextSprite fontSprite;
    public static TextSprite iconSprite;
    public static TextSprite iconImage;
    public static FooterIcon footer = null;

    public static int screenId;

    /**
     * primaryMask and secondaryMask are read as bitmasks by initSectionFlags.
     */
    public static int primaryMask;
    public static int secondaryMask;
    /**
     * Progress through the key sequence in updatePhase, from 0 (none) to 4 (complete).
     */
    public static int sequenceStep;
    public static boolean sequenceDone;
    public static int keyState;
    public static int colorShadow;
    public static int colorBar;
    public static int backgroundColor;
    public static int cardColor;
    public static int cardAltColor;
    public static int animFrame;

    /**
     * Indexed by stat index 0 to 11 to choose the icon passed to drawIcon for each card.
     */
    public static int[] iconIds =
    {290, 291, 288, 287, 293, 292, 294, 295, 296, 297, 256, 169};
    public static byte[] byteTable;
    public static byte[] extraData;
    public static byte[] stringTable;
    public static byte[] miscData;
    public static byte[] nameTable;
    public static byte[] gameData;
    public static byte[] statNames;
    public static byte[] summaryTexts;
    public static byte[] tickerTexts;
    public static byte[] prefixTexts;
    public static byte[] animData;
    public static byte[] animBytes;
    public static byte[] resourceData;
    public static byte[] captionTexts;
    public static byte[] saveData;
    /**
     * Entries 18 to 29 hold the value currently shown on each card, and they move toward
     * saveData[34] to saveData[45].
     */
    public static int[] counters;
    /**
     * Set to 1 by drawCardList when a card's shown value changes; resetCards reads 1 or 2 to
     * animate a card even when its values already match.
     */
    public static int[] changeFlags;
    /**
     * Set to 1 for cards 0 to 3 once drawCardList has drawn them.
     */
    public static int[] drawnFlags;

    /**
     * Rebuilds both arrays from zero on every call, so flags from an earlier call never carry
     * over.
     */
    private static void initSectionFlags() {
        primaryFlags = null;
        primaryFlags = new int[8];
        secondaryFlags = null;
        secondaryFlags = new int[8];
        // Entry 7 is always set, whatever the masks hold.
        primaryFlags[7] = 1;
        secondaryFlags[7] = 1;
        // Bit-to-entry mapping, the same for both masks: 32 sets entry 0, 1 or 128 sets 1, 4 or
        // 256 sets 2, 16 sets 3, 2 sets 4, 8 or 1024 sets 5, 64 sets 6. For example primaryMask 129
        // sets only entry 1, plus entry 7.
        if ((primaryMask & 32) != 0) {
            primaryFlags[0] = 1;
        }
        if ((primaryMask & 1) != 0 || (primaryMask & 128) != 0) {
            primaryFlags[1] = 1;
        }
        if ((primaryMask & 4) != 0 || (primaryMask & 256) != 0) {
            primaryFlags[2] = 1;
        }
        if ((primaryMask & 16) != 0) {
            primaryFlags[3] = 1;
        }
        if ((primaryMask & 64) != 0) {
            primaryFlags[6] = 1;
        }
        if ((primaryMask & 8) != 0 || (primaryMask & 1024) != 0) {
            primaryFlags[5] = 1;
        }
        if ((primaryMask & 2) != 0) {
            primaryFlags[4] = 1;
        }
        if ((secondaryMask & 32) != 0) {
            secondaryFlags[0] = 1;
        }
        if ((secondaryMask & 1) != 0 || (secondaryMask & 128) != 0) {
            secondaryFlags[1] = 1;
        }
        if ((secondaryMask & 4) != 0 || (secondaryMask & 256) != 0) {
            secondaryFlags[2] = 1;
        }
        if ((secondaryMask & 16) != 0) {
            secondaryFlags[3] = 1;
        }
        if ((secondaryMask & 64) != 0) {
            secondaryFlags[6] = 1;
        }
        if ((secondaryMask & 8) != 0 || (secondaryMask & 1024) != 0) {
            secondaryFlags[5] = 1;
        }
        if ((secondaryMask & 2) != 0) {
            secondaryFlags[4] = 1;
        }
        keyDirection = mapKeyToDirection(screenId);
        // The cast to byte wraps values above 127 to negative numbers, and those then take the
        // first branch below.
        animBytes[7] = (byte) keyDirection;
        // Values 0 to 3 copy into animBytes[2] with animBytes[5] = 0. The remainder keeps its
        // sign, so -1 stays -1. Value 4 gives 0/1, value 5 gives 2/1, and anything from 6 up gives
        // 0/2.
        if (animBytes[7] < 4) {
            animBytes[2] = (byte) (animBytes[7] % 4);
            animBytes[5] = 0;
            return;
        }
        if (animBytes[7] == 4) {
            animBytes[2] = 0;
            animBytes[5] = 1;
            return;
        }
        if (animBytes[7] == 5) {
            animBytes[2] = 2;
            animBytes[5] = 1;
            return;
        } else {
            animBytes[2] = 0;
            animBytes[5] = 2;
            return;
        }
    }

    // Follows a fixed four-key sequence; completing it sets sequenceDone.
    private static void updatePhase() {
        // The bits are tested in the order 128, 2, 512, 8, and only the first one set counts. Bit
        // 128 always restarts progress at 1, any expected bit out of turn resets to 0, and a
        // keyState with none of these bits leaves progress unchanged.
        if ((keyState & 128) > 0) {
            sequenceStep = 1;
            return;
        }
        if ((keyState & 2) > 0) {
            if (sequenceStep == 1) {
                sequenceStep = 2;
                return;
            } else {
                sequenceStep = 0;
                return;
            }
        }
        if ((keyState & 512) > 0) {
            if (sequenceStep == 2) {
                sequenceStep = 3;
                return;
            } else {
                sequenceStep = 0;
                return;
            }
        }
        if ((keyState & 8) > 0) {
            if (sequenceStep == 3) {
                sequenceStep = 4;
                sequenceDone = true;
                return;
            } else {
                sequenceStep = 0;
                return;
            }
        } else {
            return;
        }
    }

    private static void drawTicker() {
        // Text starts at three quarters of the width, the right edge of the ticker box, and moves
        // left as tickerOffset grows.
        int startX = (screenWidth >> 1) + (screenWidth >> 2);
        String prefix = "";
        // Three ticker entries per saveData[109] value; the text shown is the one at entryBase + 1.
        int entryBase = saveData[109] * 3;
        int hasPrefix = 1;
        // Only the first matching condition picks a prefix, in priority order. If none matches,
        // hasPrefix becomes 0 and the ticker shows just the ticker text.
        if (saveData[1805] > 5) {
            prefix = readString(prefixTexts, 4) + "...";
        } else if (saveData[35] >= 80) {
            prefix = readString(prefixTexts, 1) + "... ";
        } else if (saveData[37] >= 70) {
            prefix = readString(prefixTexts, 3) + "... ";
        } else if (saveData[34] >= 70) {
            prefix = readString(prefixTexts, 0) + "... ";
        } else if (saveData[36] >= 70) {
            prefix = readString(prefixTexts, 2) + "... ";
        } else {
            hasPrefix = 0;
        }
        // The prefix width plus 4 pixels places the second icon just after the prefix.
        int prefixWidth = fontSprite.measureWidth(prefix);
        prefixWidth += 4;
        String text = prefix + "     " + readString(tickerTexts, entryBase + 1) + "...";
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRoundRect(screenWidth >> 2, 2, screenWidth >> 1, 18, 9, 9);
        screenGraphics.setColor(0);
        screenGraphics.drawRoundRect(screenWidth >> 2, 2, screenWidth >> 1, 18, 9, 9);
        // Scrolls one pixel for each whole 30 ms. For example, 70 ms gives 2 pixels, and the
        // remaining 10 ms are dropped when the timer resets.
        tickerTimer += frameDeltaMs;
        if (tickerTimer >= 30) {
            tickerOffset += tickerTimer / 30;
            // The wrap point uses character count times charWidth plus 150, not the measured
            // string width.
            if (tickerOffset > text.length() * charWidth + 150) {
                tickerOffset = 0;
            }
            tickerTimer = 0;
        }
        int x = startX - tickerOffset;
        // The clip keeps the scrolling text inside the rounded box; it is restored to the full
        // screen afterwards.
        screenGraphics.setClip((screenWidth >> 2) + 1, 0, (screenWidth >> 1) - 1, screenHeight);
        if (hasPrefix != 0) {
            if (saveData[1805] > 5) {
                iconSprite.drawGroup(screenGraphics, 368, x - 17, 10, 0, 0, 0);
            } else {
                iconSprite.drawGroup(screenGraphics, 370, x - 17, 4, 0, 0, 0);
            }
            iconSprite.drawGroup(screenGraphics, 371, x + prefixWidth, 4, 0, 0, 0);
        } else {
            iconSprite.drawGroup(screenGraphics, 371, x, 4, 0, 0, 0);
        }
        fontSprite.drawText(screenGraphics, text, x, 8, 4);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawScrollingText(int nameId, int textId) {
        int startX = (screenWidth >> 1) + (screenWidth >> 2);
        int y = screenHeight - (fontHeight + 4);
        // The name must not be empty, because charAt(length - 1) on an empty string throws
        // StringIndexOutOfBoundsException.
        String name = "" + readString(nameTable, nameId);
        String possessive;
        // A name ending in 's' or 'S' gets the stringTable 163 suffix; any other name gets 162.
        if (name.charAt(name.length() - 1) == 'S' || name.charAt(name.length() - 1) == 's') {
            possessive = name + readString(stringTable, 163);
        } else {
            possessive = name + readString(stringTable, 162);
        }
        String heading = possessive + " " + readString(stringTable, 152) + " ";
        String caption = heading + readString(captionTexts, textId);
        // Uses the same 30 ms per pixel step and wrap rule as drawTicker, but with its own timer
        // and offset.
        scrollTimer += frameDeltaMs;
        if (scrollTimer >= 30) {
            scrollOffset += scrollTimer / 30;
            if (scrollOffset > caption.length() * charWidth + 150) {
                scrollOffset = 0;
            }
            scrollTimer = 0;
        }
        int x = startX - scrollOffset;
        screenGraphics.setClip(screenWidth >> 2, 0, screenWidth >> 1, screenHeight);
        fontSprite.drawText(screenGraphics, caption, x, y, 4);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Mode 0 or 1 picks the fill colour; any other mode keeps the current colour. The fill is
     * skipped while counters[0] is 11.
     */
    private static void drawCardSummary(Graphics graphics, int x, int y, int statIndex, int mode) {
        if (mode == 0) {
            graphics.setColor(cardColor);
        } else if (mode == 1) {
            graphics.setColor(cardAltColor);
        }
        if (counters[0] != 11) {
            graphics.fillRect(x, y, 128, 44);
        }
        fontSprite.setPaletteIndex(0);
        fontSprite.drawText(graphics, readString(statNames, statIndex), x + 10, y + 10, 4);
        int value = saveData[34 + statIndex];
        // Every 20 points fills one 14 px segment with a 1 px gap, and the remainder becomes a
        // partial segment. For value 47: two full segments, partialPercent 35, partialWidth 4 px.
        int fullSegments = value / 20;
        int partialPercent = value % 20 * 5;
        int partialWidth = (14 * partialPercent) / 100;
        fontSprite.drawText(graphics, Integer.toString(value), x + 17 + 75, y + 10, 8);
        iconImage.drawGroup(graphics, 0, x + 10, y + 16 + 5, 0, 0, 0);
        graphics.setColor(0xffb400);
        for (int n = 0; n < fullSegments; n++) {
            graphics.fillRoundRect(x + 11 + n * 14 + n, y + 22, 14, 6, 3, 3);
        }
        if (partialPercent > 0) {
            graphics.setColor(0xff8040);
            graphics.fillRoundRect(x + 11 + fullSegments * 14 + fullSegments, y + 22, partialWidth, 6, 3, 3);
        }
        graphics.setColor(0xffffff);
        for (int n = 0; n < fullSegments; n++) {
            graphics.fillRect(x + 11 + n * 14 + n + 2, y + 23, 10, 2);
        }
        // The partial segment gets a highlight only above 20 percent, sized
        // 10 * partialPercent / 100 - 2. For 35 percent that is 1 px.
        if (partialPercent > 20) {
            graphics.fillRect(x + 11 + fullSegments * 14 + fullSegments + 2, y + 23, (10 * partialPercent) / 100 - 2, 2);
        }
        // The green bar is 4 px per point of value % 20. For 47 it is 28 px; at 19 it would be 76,
        // so it is trimmed to 73.
        int barPoints = value % 20;
        int barWidth = barPoints * 4;
        if (barPoints == 19) {
            barWidth -= 3;
        }
        graphics.setColor(0xa000);
        graphics.fillRect(x + 11, y + 16 + 10 + 3, barWidth, 3);
        graphics.setColor(0xff00);
        graphics.fillRect(x + 11, y + 16 + 10 + 3, barWidth, 2);
        drawIcon(graphics, iconIds[statIndex], x + 92, y + 12, false);
    }

    /**
     * Draws from counters[18+statIndex], the value being animated, rather than from saveData.
     * direction 1 or -1 adds a moving arrow, and 0 adds none.
     */
    private static void drawCardRow(Graphics graphics, int x, int y, int statIndex, int direction) {
        drawFramedBox(graphics, x - 10, y, 133, 40, colorShadow, backgroundColor, colorBar, backgroundColor, false);
        fontSprite.setPaletteIndex(0);
        fontSprite.drawText(graphics, readString(statNames, statIndex), x, y + 10, 4);
        fontSprite.drawText(graphics, Integer.toString(counters[18 + statIndex]), x + 116 - 48, y + 10, 4);
        int value = counters[18 + statIndex];
        // The segment math matches drawCardSummary. For a shown value of 47 it gives two full
        // segments and a 4 px partial segment.
        int fullSegments = value / 20;
        int partialPercent = value % 20 * 5;
        int partialWidth = (14 * partialPercent) / 100;
        iconImage.drawGroup(graphics, 0, x - 1, y + 16 + 5, 0, 0, 0);
        graphics.setColor(0xffb400);
        for (int n = 0; n < fullSegments; n++) {
            graphics.fillRoundRect(x + n * 14 + n, y + 22, 14, 6, 3, 3);
        }
        if (partialPercent > 0) {
            graphics.setColor(0xff8040);
            graphics.fillRoundRect(x + fullSegments * 14 + fullSegments, y + 22, partialWidth, 6, 3, 3);
        }
        graphics.setColor(0xffffff);
        for (int n = 0; n < fullSegments; n++) {
            graphics.fillRect(x + n * 14 + n + 2, y + 23, 10, 2);
        }
        if (partialPercent > 20) {
            graphics.fillRect(x + fullSegments * 14 + fullSegments + 2, y + 23, (10 * partialPercent) / 100 - 2, 2);
        }
        // This bar uses the value mod 10 at 8 px per point. For 47 it is 56 px; at 9 it would be
        // 72, so it is trimmed to 69.
        int barUnits = value % 10 * 2;
        int barWidth = barUnits * 4;
        if (barUnits > 17) {
            barWidth -= 3;
        }
        graphics.setColor(0xa000);
        graphics.fillRect(x, y + 16 + 10 + 3, barWidth, 3);
        graphics.setColor(0xff00);
        graphics.fillRect(x, y + 16 + 10 + 3, barWidth, 2);
        drawIcon(graphics, iconIds[statIndex], x + 83 + 7, y + 8, false);
        // The arrow steps 3 px per animFrame over 5 positions. Rising arrows move up from y+30 and
        // falling arrows move down from y+15. Stats 0 to 3, 8 and 11 show red when rising and
        // green when falling; all other stats show the reverse.
        if (direction == 1) {
            if (statIndex <= 3 || statIndex == 8 || statIndex == 11) {
                drawArrowHead(graphics, x + 84, y + 30 - animFrame % 5 * 3, 9, 0xffffff, 0);
                drawArrowHead(graphics, x + 84, y + 30 - animFrame % 5 * 3, 7, 0xff0000, 0);
            } else {
                drawArrowHead(graphics, x + 84, y + 30 - animFrame % 5 * 3, 9, 0xffffff, 0);
                drawArrowHead(graphics, x + 84, y + 30 - animFrame % 5 * 3, 7, 65280, 0);
            }
        } else if (direction == -1) {
            if (statIndex <= 3 || statIndex == 8 || statIndex == 11) {
                drawArrowHead(graphics, x + 84, y + 15 + animFrame % 5 * 3, 9, 0xffffff, 2);
                drawArrowHead(graphics, x + 84, y + 15 + animFrame % 5 * 3, 7, 65280, 2);
            } else {
                drawArrowHead(graphics, x + 84, y + 15 + animFrame % 5 * 3, 9, 0xffffff, 2);
                drawArrowHead(graphics, x + 84, y + 15 + animFrame % 5 * 3, 7, 0xff0000, 2);
            }
        }
    }

    /**
     * Call resetCards first so the states, positions and timers start from a known layout. Rows
     * are stacked 44 px apart starting just above a quarter of the height.
     */
    private static void drawCardList(Graphics graphics) {
        int rowY = (screenHeight >> 2) - 6;
        int steps = 0;
        int soundKind = -1;
        if (skipAnimations) {
            skipAnimations = false;
            for (int i = 0; i < 12; i++) {
                // Only cards still sliding or counting are forced; finished or hidden cards keep
                // their state.
                if (cardStates[i] >= 0 && cardStates[i] < 3) {
                    cardStates[i] = 3;
                    cardX[i] = (screenWidth >> 1) - 10;
                    cardTimers[i] = 0;
                    counters[18 + i] = saveData[34 + i];
                }
            }

        }
        for (int i = 0; i < 12; i++) {
            // Hidden cards are neither drawn nor given vertical space.
            if (cardStates[i] <= -2) {
                continue;
            }
            switch (cardStates[i]) {
                case 0:
                    animKind = 3;
                    animTimer += frameDeltaMs;
                    // Slides 2 px left for each whole 12 ms. The card stops at half the width
                    // minus 10 and enters state 1, where no case runs until advanceSelection
                    // promotes it.
                    if (animTimer > 12) {
                        cardX[i] -= 2 * (animTimer / 12);
                        animTimer = 0;
                    }
                    if (cardX[i] < (screenWidth >> 1) - 10) {
                        cardX[i] = (screenWidth >> 1) - 10;
                        cardStates[i] = 1;
                        animTimer = 0;
                    }
                    break;

                case 2:
                    animKind = -1;
                    cardTimers[i] += frameDeltaMs;
                    // After more than 20 ms, steps gains one per 20 ms and the card moves to
                    // state 3. The block below puts it back in state 2 while its value still
                    // differs, so the counter climbs about one unit every 20 ms.
                    if (cardTimers[i] > 20) {
                        steps += cardTimers[i] / 20;
                        cardTimers[i] = 0;
                        cardStates[i] = 3;
                    }
                    break;

                case 3:
                    animKind = -1;
                    cardTimers[i] += frameDeltaMs;
                    // After the shown value matches, the card holds in state 3 for 600 ms, then
                    // finishes and passes the turn to the next waiting card.
                    if (cardTimers[i] > 600) {
                        cardStates[i] = 4;
                        advanceSelection();
                    }
                    break;

                case 5:
                    animKind = 4;
                    animTimer += frameDeltaMs;
                    if (animTimer > 12) {
                        cardX[i] += 2 * (animTimer / 12);
                        animTimer = 0;
                    }
                    break;
            }
            // Only the active card steps, by steps times its direction, and it is clamped so it never
            // passes the saved value. For example, shown 45, saved 47, steps = 3 gives 48, which is
            // clamped to 47.
            if (cardStates[i] != 0 && saveData[34 + i] != counters[18 + i] && activeSlot == i) {
                changeFlags[i] = 1;
                counters[18 + i] += steps * cardDirs[i];
                if (counters[18 + i] > saveData[34 + i] && cardDirs[i] == 1
                        || counters[18 + i] < saveData[34 + i] && cardDirs[i] == -1) {
                    counters[18 + i] = saveData[34 + i];
                }
                cardStates[i] = 2;
            }
            int direction;
            if (cardStates[i] == 2) {
                direction = cardDirs[i];
            } else {
                direction = 0;
            }
            drawCardRow(graphics, cardX[i], rowY, i, direction);
            rowY += 44;
            if (i < 4) {
                drawnFlags[i] = 1;
            }
        }

        // Finds the first card in state 2 and chooses its sound with the same stat grouping that
        // sets the arrow colours in drawCardRow. If its direction is 0, soundKind stays -1 and no sound
        // plays.
        if (pendingSelect) {
            pendingSelect = false;
            int i = 0;
            do {
                if (i >= 12) {
                    break;
                }
                if (cardStates[i] == 2) {
                    if (cardDirs[i] == -1) {
                        if (i > 3 && i != 8 && i != 11) {
                            soundKind = 1;
                        } else {
                            soundKind = 0;
                        }
                    } else if (cardDirs[i] == 1) {
                        if (i > 3 && i != 8 && i != 11) {
                            soundKind = 0;
                        } else {
                            soundKind = 1;
                        }
                    }
                    if (cardStates[i] == 2) {
                        animKind = soundKind;
                    }
                    switch (animKind) {
                        case 0:
                            playSound(24);
                            break;

                        case 1:
                            playSound(23);
                            break;

                        case 2:
                            playSound(25);
                            break;
                    }
                    break;
                }
                i++;
            } while (true);
        }
        // When every visible card is waiting in state 1, the first one is activated. Once a card
        // is counting, this check no longer passes.
        boolean allWaiting = true;
        for (int i = 0; i < 12; i++) {
            if (cardStates[i] > -2 && cardStates[i] != 1) {
                allWaiting = false;
            }
        }

        if (allWaiting) {
            advanceSelection();
        }
        if (!allDone) {
            allDone = true;
            // Completion counts only non-hidden cards, so a screen with every card hidden finishes
            // at once. Clearing cacheValid forces the summary image to be rebuilt with the final
            // text.
            for (int i = 0; i < 12; i++) {
                if (cardStates[i] > -2 && cardStates[i] != 4) {
                    allDone = false;
                }
            }

            if (allDone) {
                cacheValid = 0;
            }
        }
        boolean stat8High = false;
        boolean stat9High = false;
        String summary = "";
        String wrapped;
        if (allDone || skipAnimations) {
            // The two thresholds pick one of four texts, and saveData[0] being 0 or not picks the
            // variant within each pair.
            if (saveData[42] >= 5) {
                stat8High = true;
            }
            if (saveData[43] >= 4) {
                stat9High = true;
            }
            if (stat8High == true && stat9High == true) {
                if (saveData[0] == 0) {
                    summary = summary + readString(summaryTexts, 91);
                } else {
                    summary = summary + readString(summaryTexts, 92);
                }
            }
            if (stat8High == false && stat9High == true) {
                if (saveData[0] == 0) {
                    summary = summary + readString(summaryTexts, 93);
                } else {
                    summary = summary + readString(summaryTexts, 94);
                }
            }
            if (stat8High == true && stat9High == false) {
                if (saveData[0] == 0) {
                    summary = summary + readString(summaryTexts, 95);
                } else {
                    summary = summary + readString(summaryTexts, 96);
                }
            }
            if (stat8High == false && stat9High == false) {
                if (saveData[0] == 0) {
                    summary = summary + readString(summaryTexts, 97);
                } else {
                    summary = summary + readString(summaryTexts, 98);
                }
            }
            summary = summary + " |";
            readString(summaryTexts, 99);
            byte largest = 0;
            // Picks the largest of saveData[38], [39] and [40], with ties going to the lower
            // index. For 5, 5, 3 it picks 1 (text 100); for 2, 5, 5 it picks 2 (text 101).
            if (saveData[38] >= saveData[39]) {
                if (saveData[38] >= saveData[40]) {
                    largest = 1;
                } else {
                    largest = 3;
                }
            } else if (saveData[39] >= saveData[40]) {
                largest = 2;
            } else {
                largest = 3;
            }
            switch (largest) {
                case 1:
                    summary = summary + readString(summaryTexts, 100);
                    break;

                case 3:
                    summary = summary + readString(summaryTexts, 102);
                    break;

                case 2:
                    summary = summary + readString(summaryTexts, 101);
                    break;
            }
        } else {
            // While cards are still animating, only text 103 is shown.
            summary = readString(summaryTexts, 103);
        }
        splitText(summary);
        wrapped = fontSprite.wrapText(summary, screenWidth - 48);
        // Counts the separators in the wrapped text to get the line count, raised to at least 2
        // and then increased by one. That sizes the box at rowCount rows of fontHeight + 5 px plus half
        // a row, around a centre near y = 40.
        int rowCount = countSeparators(wrapped);
        if (rowCount < 2) {
            rowCount++;
        }
        rowCount++;
        drawFramedBox(graphics, 8, 30 - ((rowCount * (fontHeight + 4 + 1)) >> 1) + 10, screenWidth - 16 - 1,
                (rowCount * (fontHeight + 4 + 1)) + ((fontHeight + 4 + 1) >> 1),
                colorShadow, backgroundColor, colorBar, backgroundColor, false);
        // Reuses the cached image unless a rebuild was requested. Otherwise it renders the box
        // background and text into a new image sized screenWidth - 48 by rowCount * fontHeight.
        if (cacheValid == 1) {
            graphics.drawImage(cacheImage, 24, 30 - ((rowCount * (fontHeight + 4 + 1)) >> 1) + 7 + 16, 20);
        } else {
            int imageWidth = screenWidth - 48;
            int imageHeight = rowCount * fontHeight;
            try {
                cacheImage = Image.createImage(imageWidth, imageHeight);
                Graphics imageGraphics = cacheImage.getGraphics();
                // Offsetting by -8 lines the image's copy of the box up with the box drawn on
                // screen, so the text sits on the same background.
                drawFramedBox(imageGraphics, -8, -8, screenWidth - 24 - 1, (rowCount * (fontHeight + 4 + 1)) + ((fontHeight + 4 + 1) >> 1) - 2, colorShadow, backgroundColor, colorBar, backgroundColor, false);
                fontSprite.setPaletteIndex(0);
                fontSprite.drawWrappedText(imageGraphics, wrapped, 0, 3, 20);
                cacheValid = 1;
                graphics.drawImage(cacheImage, 24, 30 - ((rowCount * (fontHeight + 4 + 1)) >> 1) + 7 + 16, 20);
            } catch (Exception exception) {
            }
        }
        // The footer appears below the box only after all cards are done.
        if (allDone || skipAnimations) {
            footer.draw(graphics, screenWidth - 8, 30 + ((rowCount * (fontHeight + 4 + 1)) >> 1) + ((fontHeight + 4 + 1) >> 1) + 10, 0, 0, 0);
        }
        return;
    }

    /**
     * Prepares all twelve cards to slide in from x = screenWidth with zeroed timers. The arrays
     * need at least 12 entries, saveData at least 46 and counters at least 30.
     */
    private static void resetCards() {
        skipAnimations = false;
        allDone = false;
        pendingSelect = false;
        activeSlot = -1;
        for (int i = 0; i < 12; i++) {
            // A gap between the shown and saved values gives the direction from its sign. Equal
            // values still animate when changeFlags marks the card, and stay hidden otherwise.
            if (saveData[34 + i] != counters[18 + i]) {
                cardStates[i] = 0;
                if (counters[18 + i] > saveData[34 + i]) {
                    cardDirs[i] = -1;
                } else if (counters[18 + i] < saveData[34 + i]) {
                    cardDirs[i] = 1;
                }
                int diff;
                if ((diff = Math.abs(saveData[34 + i] - counters[18 + i])) < 10) {
                    cardSpeeds[i] = 1;
                } else if (diff >= 10 && diff < 20) {
                    cardSpeeds[i] = 2;
                } else {
                    cardSpeeds[i] = 8;
                }
            } else if (changeFlags[i] == 1) {
                cardStates[i] = 0;
                cardDirs[i] = 1;
            } else if (changeFlags[i] == 2) {
                cardStates[i] = 0;
                cardDirs[i] = -1;
            } else {
                cardStates[i] = -2;
                cardDirs[i] = 0;
            }
            cardX[i] = screenWidth;
            cardTimers[i] = 0;
        }
    }

    /**
     * Scans forward from the current slot for the next card waiting in state 1, makes it active
     * and asks for its sound. If none is waiting, nothing changes; drawCardList calls this when
     * all visible cards have arrived and again each time a card ends its 600 ms hold.
     */
    private static void advanceSelection() {
        if (activeSlot + 1 < 12) {
            for (int i = activeSlot + 1; i < 12; i++) {
                if (cardStates[i] == 1) {
                    cardStates[i] = 2;
                    activeSlot = i;
                    pendingSelect = true;
                    return;
                }
            }

        }
    }

    /**
     * Draws one frame on the backgroundColor screen: the ticker, the scrolling caption (name
     * saveData[0], text screenId) and the card list with its summary box, all timed by
     * frameDeltaMs.
     */
    protected void paint(Graphics g) {
        screenGraphics = g;
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawTicker();
        drawScrollingText(saveData[0], screenId);
        drawCardList(g);
    }

    /**
     * The frame loop: seeds the cards with resetCards, then paints a frame about every 40 ms,
     * with frameDeltaMs the time since the previous one and animFrame counting frames.
     */
    public void run() {
        resetCards();
        long last = System.currentTimeMillis();
        for (;;) {
            long now = System.currentTimeMillis();
            frameDeltaMs = now - last;
            last = now;
            animFrame++;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * A digit key sets keyState to its bit, 1 << digit, and moves updatePhase on; other keys
     * leave the sequence as it is.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            keyState = 1 << (keyCode - KEY_NUM0);
            updatePhase();
        }
    }

    protected void keyReleased(int keyCode) {
        keyState = 0;
    }

    /**
     * Returns string id of a text bank: UTF-8 text with one string per line, the line number
     * being the id.
     */
    private static String readString(byte[] text, int id) {
        int start = 0;
        for (; id > 0; id--) {
            while (text[start++] != '\n') {
            }
        }
        int end = start;
        while (end < text.length && text[end] != '\n') {
            end++;
        }
        try {
            return new String(text, start, end - start, "UTF-8");
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Fills an arrow head size px wide and high centred on (x, y), pointing up for direction 0
     * and down for direction 2.
     */
    private static void drawArrowHead(Graphics g, int x, int y, int size, int color, int direction) {
        int h = size >> 1;
        int tip = direction == 0 ? y - h : y + h;
        int base = direction == 0 ? y + h : y - h;
        g.setColor(color);
        g.fillTriangle(x, tip, x - h, base, x + h, base);
    }

    /**
     * Draws a box with a shadow 2 px down and right, an outer body, a frame line 2 px inside its
     * edge and an inner body within that line; rounded gives it round corners.
     */
    private static void drawFramedBox(Graphics g, int x, int y, int w, int h, int shadowColor, int outerColor,
            int frameColor, int innerColor, boolean rounded) {
        int arc = rounded ? 8 : 0;
        g.setColor(shadowColor);
        g.fillRoundRect(x + 2, y + 2, w, h, arc, arc);
        g.setColor(outerColor);
        g.fillRoundRect(x, y, w, h, arc, arc);
        g.setColor(frameColor);
        g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, arc, arc);
        g.setColor(innerColor);
        g.fillRoundRect(x + 3, y + 3, w - 5, h - 5, arc, arc);
    }

    /** Draws icon id of iconSprite at (x, y), mirrored when flip is set. */
    private static void drawIcon(Graphics g, int id, int x, int y, boolean flip) {
        iconSprite.drawGroup(g, id, x, y, flip ? 1 : 0, 0, 0);
    }

    /** Plays sound id through the game's player, GloftNYN2.playSound. */
    private static void playSound(int id) {
        GloftNYN2.playSound(id);
    }

    /** Splits s at its '|' line breaks. */
    private static String[] splitText(String s) {
        String[] parts = new String[countSeparators(s) + 1];
        int start = 0;
        for (int n = 0; n < parts.length; n++) {
            int end = s.indexOf('|', start);
            if (end < 0) {
                end = s.length();
            }
            parts[n] = s.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    /** Counts the '|' line breaks in s. */
    private static int countSeparators(String s) {
        int n = 0;
        for (int i = s.indexOf('|'); i >= 0; i = s.indexOf('|', i + 1)) {
            n++;
        }
        return n;
    }

    /**
     * Maps a key code to a direction: 0 up, 1 right, 2 down, 3 left, or -1 for any other key.
     */
    private static int mapKeyToDirection(int keyCode) {
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                return 0;
            case -5:
            case KEY_NUM6:
                return 1;
            case -6:
            case KEY_NUM8:
                return 2;
            case -2:
            case KEY_NUM4:
                return 3;
        }
        return -1;
    }

    /**
     * The mark under the summary box once every card is done: a down arrow whose right edge is
     * at x. The last three arguments are not used.
     */
    static final class FooterIcon {
        void draw(Graphics g, int x, int y, int trans, int type, int blend) {
            drawArrowHead(g, x - 4, y, 9, 0xffffff, 2);
            drawArrowHead(g, x - 4, y, 7, colorBar, 2);
        }
    }
}
