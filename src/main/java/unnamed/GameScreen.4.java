/*
 * Paints the game's menu, statistics and message screens, and lays out the boxes that appear over
 * play. paintMenu picks what to draw from the static screenState, unless paused2 is set, in which
 * case it draws a pause view instead. Each menu is built by pushing (id, text) pairs and then
 * calling drawMessages; on screens wider than 101 pixels a cursor image is drawn next to row
 * chosenMenuItem. setupItem fills parallel per-slot arrays for one box type (size in cells, top y,
 * offset, counters, pages) for later drawing code to read. Most layout values are static and
 * shared, so sizes such as cellSize, rowHeight, counterA and counterB must be set before either
 * method runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends ResourceCanvas {

    /**
     * Extra x shift for the three statistics lines in state 6 when they are wider than the screen;
     * entry i belongs to the line whose index i is also passed to animateTickB.
     */
    private int[] headerOffsets = new int[3];
    /**
     * Added to the x of the pause title when it is too wide to fit, so changing it moves the
     * clipped text sideways.
     */
    private int idleTicks = 0;
    public static boolean paused2 = false;
    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutRight;
    public static int layoutBottom;
    public static int areaX;
    public static boolean imgCache = false;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static int tileWidth;
    public static int iconHeight;
    public static int barHalfWidth;
    public static int barHalfHeight;
    public static int rowHeight;
    public static int lineHeight;
    public static int pendingState = -1;
    public static int doorHeight;
    public static boolean paused = false;
    private static int chosenMenuItem = 0;
    private static boolean restrictedMode;
    private static boolean hasBonusLevel;
    private static Image logoImage = null;
    /**
     * Selects the paint branch in paintMenu; the starting value -1 matches no case, so nothing is
     * drawn until it is set.
     */
    public static int screenState = -1;
    public static int bestScore;
    public static int levelOffset;
    public static int activeLevel;
    public static boolean needsUpdate;
    public static int fadeStep;
    public static int cellSize;
    /**
     * Passed to setMenuLabels when a type 7 box is set up.
     */
    public static int backupId = -2;
    public static int drawCount;
    /**
     * Parallel per-slot arrays, all indexed by the slot given to setupItem; none is allocated
     * here, so they must exist and be long enough before setupItem runs.
     */
    private static int[] boxProgress;
    private static int[] boxOffset;
    private static int[] boxY;
    /**
     * Level index for box type 1, used in codeValues, bestScores2, frameSums, bestTimes2 and
     * frameCounts, so it must stay within 0..35.
     */
    private static int bonusItem;
    private static int[] boxRows;
    private static int[] boxColumns;
    private static int[] boxStyle;
    private static int[] boxType;
    private static int[] shownCountA;
    private static int[] shownCountB;
    private static int[] countStep;
    private static int[] boxImageIds;
    private static int[] boxTextIds;
    private static int[] linesPerPage;
    private static int[] pageCount;
    private static int[] currentPage;
    private static long[] countTimer;
    private static long textTimer;
    private static String captionA;
    private static String captionB;
    private static String captionC;
    /**
     * Image table; box type 2 reads imageArr[boxImageIds[slot]] and calls getHeight on it, so that
     * entry must already be loaded.
     */
    public static Image[] imageArr = new Image[69];
    private int iconWidth;
    public static long frameStamp;
    /**
     * Seven labels shown as the rows of screen states 24 and 25.
     */
    String[] menuItems;
    public boolean isActive = false;
    public static boolean debugMode = false;
    public static int leftMargin;
    public static int logY;
    public static int menuX;
    /**
     * Only entry 0 is read here: it is compared with half of mapRows to decide whether a box goes
     * at the bottom or the top of the screen.
     */
    public static int[] colOffsets;
    public static int mapRows;
    /**
     * Per-level byte tables with at least 36 entries each; state 6 sums bestTimes2 and frameCounts
     * over levels 0..35.
     */
    public static byte[] bestScores2;
    public static byte[] bestTimes2;
    public static byte[] frameSums;
    public static byte[] frameCounts;
    /**
     * Maps level index 0..35 to the consecutive string indices 52..87, so strings[codeValues[i]]
     * is the name shown for level i.
     */
    private static final int[] codeValues = {52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87};

    /**
     * Draws one frame. clearMessages runs before any branch pushes entries, and any exception
     * thrown while painting is caught at the end, so a failing frame is left partly drawn with no
     * error.
     */
    private void paintMenu(Graphics graphics) {
        try {
            clearMessages();
            int width;
            // When paused2 is set it overrides screenState completely.
            if (paused2) {
                // isActive makes the selection save and the setMenuLabels(2, -1) call happen on
                // the first pause frame only; clearing the flag stops them from repeating on every
                // repaint.
                if (isActive) {
                    saveMenuSelection();
                    setMenuLabels(2, -1);
                    isActive = false;
                }

                resetTranslate(graphics);
                drawMessageByIndex(graphics, 48);
                graphics.setColor(highlightColor(0, 0));
                // Space for the title is counterA - leftMargin. For example, with counterA 176 and
                // leftMargin 30, a title 160 pixels wide is clipped and scrolled, while one 140
                // pixels wide is drawn still at leftMargin.
                if ((width = textWidth(ResourceCanvas.font, strings[41])) > counterA - leftMargin) {
                    int row = 0;
                    int textLeft;
                    // Screens wider than 101 pixels leave room for the cursor image to the left of
                    // the text, and only those screens draw the cursor.
                    if (counterA > 101) {
                        textLeft = 5 + iconWidth;
                    } else {
                        textLeft = 5;
                    }

                    // text too wide: clip it and let it scroll sideways
                    graphics.setClip(textLeft + 5, 0, counterA - textLeft - 10, counterB);
                    // Anchor 20 is TOP|LEFT in MIDP Graphics; idleTicks moves the start point of
                    // the clipped text.
                    drawShadowedText(graphics, strings[41], textLeft + 10 + idleTicks, logY + rowHeight * 0, 20, true);
                    animateSide(textLeft + 10, width, counterA);
                    // Puts back the full-screen clip so that the cursor and status bar drawn next
                    // are not cut by the narrow title clip.
                    graphics.setClip(0, 0, counterA, counterB);
                } else {
                    drawShadowedText(graphics, strings[41], leftMargin, logY + rowHeight * 0, 20, true);
                }

                // While the title scrolls, the text starts further right, so the cursor moves to x
                // 5; otherwise it uses the shared menuX column.
                if (counterA > 101) {
                    if (width > counterA - leftMargin) {
                        drawCursorImage(graphics, 5, logY + rowHeight * 0 - 3 + 0);
                    } else {
                        drawCursorImage(graphics, menuX, logY + rowHeight * 0 - 3 + 0);
                    }
                }

                drawStatusBar(graphics);
            } else {
                switch(screenState) {
                    case 0:
                    case 1:
                    case 2:
                    // These states draw the frame, entries 0 and 1, and the status bar.
                    case 9:
                        drawFrame(graphics);
                        drawEntry(graphics, 0);
                        drawEntry(graphics, 1);
                        drawStatusBar(graphics);
                        break;
                    // States 3, 21, 22 and 23, and any value not listed (default sits here), draw
                    // nothing on this pass.
                    case 3:
                    case 21:
                    case 22:
                    case 23:
                    default:
                        break;
                    case 4:
                    case 15:
                        // Unless paused is set, these states show the loading screen, and the
                        // return skips the status bar.
                        if (!paused) {
                            drawLoadingScreen(graphics);
                            return;
                        }

                        width = 0;
                        drawOverlay(graphics);
                        // State 15 never draws the status bar. In debugMode it draws a centred bar
                        // counterA * fadeStep / 12 wide, scratchA + 4 tall, at the bottom; e.g.
                        // width 176 and fadeStep 6 give an 88-pixel bar starting at x 44.
                        if (screenState == 15) {
                            if (debugMode) {
                                int barWidth = counterA * fadeStep / 12;
                                graphics.setClip(0, 0, counterA, counterB);
                                graphics.setColor(16569637);
                                graphics.fillRect((counterA - barWidth) / 2, counterB - (scratchA + 4 + 0), barWidth, scratchA + 4 + 0);
                            }
                        } else {
                            drawStatusBar(graphics);
                        }
                        break;
                    case 5:
                        // The row ids are fixed, but entry 43 is added only when
                        // HostGame.extraOptionEnabled is set, which moves every later row down by
                        // one.
                        drawMessagePanel(graphics, strings[24], true);
                        pushMessage(0, strings[13]);
                        pushMessage(1, strings[15]);
                        pushMessage(2, strings[22]);
                        if (HostGame.extraOptionEnabled) {
                            pushMessage(43, strings[21]);
                        }

                        pushMessage(3, strings[14]);
                        pushMessage(4, strings[20]);
                        pushMessage(5, strings[23]);
                        drawMessages(graphics);
                        if (counterA > 101) {
                            // The cursor sits 3 pixels above the top of row chosenMenuItem, so
                            // chosenMenuItem must count only the rows actually pushed.
                            drawCursorImage(graphics, menuX, logY + rowHeight * chosenMenuItem - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    case 6:
                        // elapsed time shown as hh:mm
                        long hours = frameStamp / 3600000L;
                        String hoursText;
                        // Under one hour the value would be 0 in any case; this branch writes it
                        // as "00" directly.
                        if (frameStamp < 3600000L) {
                            hoursText = "00";
                        } else if (hours < 10L) {
                            hoursText = "0" + Long.toString(hours);
                        } else {
                            hoursText = Long.toString(hours);
                        }
                        // Takes away the whole hours so that only the minutes within the current
                        // hour remain.
                        long minutes = frameStamp / 60000L - hours * 60L;
                        String minutesText;
                        if (frameStamp < 60000L) {
                            minutesText = "00";
                        } else if (minutes < 10L) {
                            minutesText = "0" + Long.toString(minutes);
                        } else {
                            minutesText = Long.toString(minutes);
                        }
                        // Totals over all 36 levels for the third statistics line, which shows
                        // bestTimes2 total against frameCounts total.
                        int doneSum = 0;
                        int totalSum = 0;

                        for (int level = 0; level < 36; ++level) {
                            doneSum += bestTimes2[level];
                            totalSum += frameCounts[level];
                        }

                        drawMessageByIndex(graphics, 15);
                        graphics.setFont(ResourceCanvas.font);
                        pushMessage(6, strings[19]);
                        drawMessages(graphics);
                        String line = strings[18] + " " + hoursText + ":" + minutesText;
                        width = textWidth(ResourceCanvas.font, line);
                        // The three statistics lines are rows 2, 3 and 4; highlightColor gets the
                        // same row number, and headerOffsets and animateTickB get the matching
                        // index 0, 1 or 2.
                        graphics.setColor(highlightColor(chosenMenuItem, 2));
                        // A line wider than the whole screen is clipped to 5..counterA-5 and drawn
                        // from x 5 plus its scroll offset. A shorter line is centred at counterA /
                        // 2 with anchor 17, TOP|HCENTER.
                        if (width > counterA) {
                            graphics.setClip(5, 0, counterA - 10, counterB);
                            drawShadowedText(graphics, line, 5 + headerOffsets[0], logY + rowHeight * 2 - 0, 20, true);
                            animateTickB(5, width, 0);
                            graphics.setClip(0, 0, counterA, counterB);
                        } else {
                            drawShadowedText(graphics, line, counterA / 2, logY + rowHeight * 2 - 0, 17, true);
                        }

                        // Placed count against the top possible count, taken from sumPlacedValues
                        // and sumTopValues.
                        line = strings[16] + " " + sumPlacedValues() + "/" + sumTopValues();
                        width = textWidth(ResourceCanvas.font, line);
                        graphics.setColor(highlightColor(chosenMenuItem, 3));
                        if (width > counterA) {
                            graphics.setClip(5, 0, counterA - 10, counterB);
                            drawShadowedText(graphics, line, 5 + headerOffsets[1], logY + rowHeight * 3 - 0, 20, true);
                            animateTickB(5, width, 1);
                            graphics.setClip(0, 0, counterA, counterB);
                        } else {
                            drawShadowedText(graphics, line, counterA / 2, logY + rowHeight * 3 - 0, 17, true);
                        }

                        line = strings[17] + " " + doneSum + "/" + totalSum;
                        width = textWidth(ResourceCanvas.font, line);
                        graphics.setColor(highlightColor(chosenMenuItem, 4));
                        if (width > counterA) {
                            graphics.setClip(5, 0, counterA - 10, counterB);
                            drawShadowedText(graphics, line, 5 + headerOffsets[2], logY + rowHeight * 4 - 0, 20, true);
                            animateTickB(5, width, 2);
                            graphics.setClip(0, 0, counterA, counterB);
                        } else {
                            drawShadowedText(graphics, line, counterA / 2, logY + rowHeight * 4 - 0, 17, true);
                        }

                        if (counterA > 101) {
                            drawCursorImage(graphics, menuX, logY + rowHeight * chosenMenuItem - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    case 7:
                        // A title and two fixed rows, ids 21 and 22.
                        drawMessageByIndex(graphics, 27);
                        pushMessage(21, strings[28]);
                        pushMessage(22, strings[29]);
                        drawMessages(graphics);
                        if (counterA > 101) {
                            drawCursorImage(graphics, menuX, logY + rowHeight * chosenMenuItem - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    // States 8, 10 and 18 share one list; restrictedMode removes rows 24 and 26,
                    // so the rows after them move up.
                    case 8:
                    case 10:
                    case 18:
                        drawMessageByIndex(graphics, 30);
                        pushMessage(23, strings[41]);
                        if (!restrictedMode) {
                            pushMessage(24, strings[32]);
                        }

                        if (!restrictedMode) {
                            pushMessage(26, strings[33]);
                        }

                        pushMessage(2, strings[22]);
                        pushMessage(25, strings[23]);
                        drawMessages(graphics);
                        if (counterA > 101) {
                            drawCursorImage(graphics, menuX, logY + rowHeight * chosenMenuItem - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    // State 11 and states 12/13 differ only in the title index; the body is drawn
                    // by paintScrollText.
                    case 11:
                        drawMessageByIndex(graphics, 14);
                        paintScrollText(graphics);
                        drawStatusBar(graphics);
                        break;
                    case 12:
                    case 13:
                        drawMessageByIndex(graphics, 20);
                        paintScrollText(graphics);
                        drawStatusBar(graphics);
                        break;
                    // Clears the whole screen to black and centres strings[102] in white; anchor 3
                    // is HCENTER|VCENTER.
                    case 14:
                        graphics.setColor(0);
                        graphics.setClip(0, 0, counterA, counterB);
                        graphics.fillRect(0, 0, counterA, counterB);
                        graphics.setColor(16777215);
                        graphics.setFont(ResourceCanvas.font);
                        drawPlainText(graphics, strings[102], counterA / 2, counterB / 2, 3);
                        break;
                    case 16:
                        drawMessageByIndex(graphics, 26);
                        pushMessage(19, strings[11]);
                        pushMessage(20, strings[12]);
                        drawMessages(graphics);
                        if (counterA > 101) {
                            drawCursorImage(graphics, menuX, logY + rowHeight * chosenMenuItem - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    case 17:
                        // This state has its own catch, which prints the error and then breaks, so
                        // the outer catch is not reached and the frame still ends normally.
                        try {
                            drawBackground(graphics);
                            drawEntry(graphics, 0);
                            drawStatusBar(graphics);
                        } catch (Exception error) {
                            System.out.println("error " + error);
                            error.printStackTrace();
                        }
                        break;
                    case 19:
                        drawMessageByIndex(graphics, 22);
                        // Row 7 is shown only when imgCache, restrictedMode and hasBonusLevel are
                        // all false.
                        if (!imgCache && !restrictedMode && !hasBonusLevel) {
                            pushMessage(7, strings[47]);
                        }

                        // Row 8 always shows, with one of two texts picked by
                        // MenuScreen.isOptionEnabled().
                        if (MenuScreen.isOptionEnabled()) {
                            pushMessage(8, strings[38]);
                        } else {
                            pushMessage(8, strings[39]);
                        }

                        // Row 9 adds the current MenuScreen.optionValue() after its label on every
                        // frame.
                        pushMessage(9, strings[40] + " - " + MenuScreen.optionValue());
                        drawMessages(graphics);
                        if (counterA > 101) {
                            drawCursorImage(graphics, menuX, logY + rowHeight * chosenMenuItem - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    // Sizes the black fill with getWidth/getHeight rather than counterA/counterB.
                    case 20:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, getWidth(), getHeight());
                        break;
                    // All seven rows come from menuItems, so that array must hold at least seven
                    // entries here.
                    case 24:
                    case 25:
                        drawMessageByIndex(graphics, 47);
                        pushMessage(11, menuItems[0]);
                        pushMessage(12, menuItems[1]);
                        pushMessage(13, menuItems[2]);
                        pushMessage(14, menuItems[3]);
                        pushMessage(15, menuItems[4]);
                        pushMessage(34, menuItems[5]);
                        pushMessage(35, menuItems[6]);
                        drawMessages(graphics);
                        if (counterA > 101) {
                            drawCursorImage(graphics, menuX, logY + rowHeight * chosenMenuItem - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    // Two fixed rows, ids 17 and 18, under title 35.
                    case 26:
                        drawMessageByIndex(graphics, 35);
                        pushMessage(17, strings[36]);
                        pushMessage(18, strings[37]);
                        drawMessages(graphics);
                        if (counterA > 101) {
                            drawCursorImage(graphics, menuX, logY + rowHeight * chosenMenuItem - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    // States 27, 28 and 29 draw the same title and strings; only the ids pushed
                    // differ (30/31, 28/29, 32/33).
                    case 27:
                        drawMessageByIndex(graphics, 25);
                        pushMessage(30, strings[11]);
                        pushMessage(31, strings[12]);
                        drawMessages(graphics);
                        if (counterA > 101) {
                            drawCursorImage(graphics, menuX, logY + rowHeight * chosenMenuItem - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    case 28:
                        drawMessageByIndex(graphics, 25);
                        pushMessage(28, strings[11]);
                        pushMessage(29, strings[12]);
                        drawMessages(graphics);
                        if (counterA > 101) {
                            drawCursorImage(graphics, menuX, logY + rowHeight * chosenMenuItem - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    case 29:
                        drawMessageByIndex(graphics, 25);
                        pushMessage(32, strings[11]);
                        pushMessage(33, strings[12]);
                        drawMessages(graphics);
                        if (counterA > 101) {
                            drawCursorImage(graphics, menuX, logY + rowHeight * chosenMenuItem - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                }

            }
        } catch (Exception ex) {
            return;
        }

    }

    /**
     * repaint only asks for a paint. With flush set, serviceRepaints blocks until the pending
     * paint is done, so the screen is up to date when this method returns.
     */
    private void repaintNow(boolean flush) {
        this.repaint();
        if (flush) {
            this.serviceRepaints();
        }

    }

    // Lays out the box in the given slot for the given box type.
    private void setupItem(int type, int slot) {
        // Every call resets style and progress first; only type 7 sets style 1. Sizes are turned
        // from pixels into whole cells plus a border margin, and boxOffset holds 100 times the
        // box's bottom edge in pixels.
        boxStyle[slot] = 0;
        boxProgress[slot] = 0;
        boxType[slot] = type;
        int firstWidth;
        int secondWidth;
        int thirdWidth;
        int fourthWidth;
        switch(boxType[slot]) {
            case 0:
                // Width comes from the bar plus a widest "999/999" counter. For example,
                // barHalfWidth 20, text 42 and 9 give 71 pixels; with cellSize 8 that is 8 cells,
                // plus 3 makes 11.
                boxColumns[slot] = barHalfWidth + ResourceCanvas.textWidth(ResourceCanvas.font, "999/999") + 9;
                boxColumns[slot] /= cellSize;
                boxColumns[slot] += 3;
                boxRows[slot] = barHalfHeight;
                boxRows[slot] /= cellSize;
                boxRows[slot] += 3;
                // For example, with mapRows 10 the limit is 4: colOffsets[0] of 4 or less puts the
                // box one cell above the scratchB strip at the bottom, while 5 or more puts it one
                // cell from the top.
                if (colOffsets[0] <= (mapRows - 1) / 2) {
                    boxY[slot] = counterB - scratchB - boxRows[slot] * cellSize;
                    boxY[slot] -= cellSize;
                } else {
                    boxY[slot] = cellSize;
                }

                boxOffset[slot] = 100 * (boxY[slot] + boxRows[slot] * cellSize);
                // The larger of the two totals sets the counting speed; e.g. 70 gives a step of
                // 50. If both are 0, this throws ArithmeticException. shownCountA -1 means
                // counting has not started, so the caption starts at "0/total".
                countStep[slot] = 3500 / Math.max(sumPlacedValues(), computeScore(drawCount));
                countTimer[slot] = 0L;
                shownCountA[slot] = -1;
                captionA = "0/" + computeScore(drawCount);
                break;
            case 1:
                // A level caption and two count pairs for bonusItem. The box is as wide as the
                // wider of the title and the bar-plus-counts row, and 2 + (2 * barHalfHeight /
                // cellSize) cells tall.
                captionA = "" + (bonusItem + 1) + ". " + strings[codeValues[bonusItem]];
                captionB = "" + bestScores2[bonusItem] + "/" + frameSums[bonusItem];
                captionC = "" + bestTimes2[bonusItem] + "/" + frameCounts[bonusItem];
                firstWidth = ResourceCanvas.textWidth(ResourceCanvas.font, captionA);
                secondWidth = 15 + barHalfWidth + tileWidth + ResourceCanvas.textWidth(ResourceCanvas.font, captionB) + ResourceCanvas.textWidth(ResourceCanvas.font, captionC);
                boxColumns[slot] = Math.max(firstWidth, secondWidth);
                boxColumns[slot] /= cellSize;
                boxColumns[slot] += 3;
                boxRows[slot] = barHalfHeight * 2;
                boxRows[slot] /= cellSize;
                boxRows[slot] += 2;
                if (colOffsets[0] <= (mapRows - 1) / 2) {
                    boxY[slot] = counterB - scratchB - boxRows[slot] * cellSize;
                    boxY[slot] -= cellSize;
                } else {
                    boxY[slot] = cellSize;
                }

                boxOffset[slot] = 100 * (boxY[slot] + boxRows[slot] * cellSize);
                break;
            case 2:
                // Only the logo height is used: the box is centred vertically in the space above
                // the scratchB strip, and no column count is set.
                logoImage = imageArr[boxImageIds[slot]];
                firstWidth = logoImage.getHeight();
                boxY[slot] = (counterB - firstWidth - scratchB) / 2;
                boxOffset[slot] = 100 * (boxY[slot] + firstWidth);
                break;
            case 3:
                captionA = strings[42];
                // Same layout as type 1, but for level bestScore. Its width allows for a two-digit
                // sample "99/99" rather than the real counts.
                captionB = "" + bestScores2[bestScore] + "/" + frameSums[bestScore];
                captionC = "" + bestTimes2[bestScore] + "/" + frameCounts[bestScore];
                firstWidth = ResourceCanvas.textWidth(ResourceCanvas.font, captionA);
                secondWidth = 9 + barHalfWidth + ResourceCanvas.textWidth(ResourceCanvas.font, "99/99");
                boxColumns[slot] = Math.max(firstWidth, secondWidth);
                boxColumns[slot] /= cellSize;
                boxColumns[slot] += 3;
                boxRows[slot] = scratchA + barHalfHeight + iconHeight + 12;
                boxRows[slot] /= cellSize;
                boxRows[slot] += 3;
                boxY[slot] = (counterB - scratchB - boxRows[slot] * cellSize) / 2;
                boxOffset[slot] = 100 * (boxY[slot] + boxRows[slot] * cellSize);
                // The step divides by frameSums[bestScore], so a 0 there throws
                // ArithmeticException. Both counters start at -1, so Math.max shows both captions
                // as "0/total".
                countStep[slot] = 2000 / frameSums[bestScore];
                countTimer[slot] = 0L;
                shownCountA[slot] = -1;
                shownCountB[slot] = -1;
                captionB = "" + Math.max(shownCountA[slot], 0) + "/" + frameSums[bestScore];
                captionC = "" + Math.max(shownCountB[slot], 0) + "/" + frameCounts[bestScore];
                break;
            case 4:
                // Types 4 and 5 are four rows tall and as wide as the widest of a header and three
                // rows that each take iconWidth + 3 pixels before their text; they are centred
                // above the scratchB strip.
                this.setMenuLabels(2, -1);
                firstWidth = ResourceCanvas.textWidth(ResourceCanvas.font, strings[9]);
                secondWidth = iconWidth + 3 + ResourceCanvas.textWidth(ResourceCanvas.font, strings[10]);
                thirdWidth = iconWidth + 3 + ResourceCanvas.textWidth(ResourceCanvas.font, strings[41]);
                fourthWidth = iconWidth + 3 + ResourceCanvas.textWidth(ResourceCanvas.font, strings[23]);
                boxColumns[slot] = Math.max(Math.max(firstWidth, secondWidth), Math.max(thirdWidth, fourthWidth));
                boxColumns[slot] /= cellSize;
                boxColumns[slot] += 3;
                boxRows[slot] = rowHeight * 4;
                boxRows[slot] /= cellSize;
                boxRows[slot] += 3;
                boxY[slot] = (counterB - scratchB - boxRows[slot] * cellSize) / 2;
                boxOffset[slot] = 100 * (boxY[slot] + boxRows[slot] * cellSize);
                break;
            case 5:
                this.setMenuLabels(2, -1);
                firstWidth = ResourceCanvas.textWidth(ResourceCanvas.font, strings[43]);
                secondWidth = iconWidth + 3 + ResourceCanvas.textWidth(ResourceCanvas.font, strings[45]);
                thirdWidth = iconWidth + 3 + ResourceCanvas.textWidth(ResourceCanvas.font, strings[44]);
                fourthWidth = iconWidth + 3 + ResourceCanvas.textWidth(ResourceCanvas.font, strings[46]);
                boxColumns[slot] = Math.max(Math.max(firstWidth, secondWidth), Math.max(thirdWidth, fourthWidth));
                boxColumns[slot] /= cellSize;
                boxColumns[slot] += 3;
                boxRows[slot] = rowHeight * 4;
                boxRows[slot] /= cellSize;
                boxRows[slot] += 3;
                boxY[slot] = (counterB - scratchB - boxRows[slot] * cellSize) / 2;
                boxOffset[slot] = 100 * (boxY[slot] + boxRows[slot] * cellSize);
                break;
            case 6:
                // Three quarters of the screen in whole cells; e.g. counterA 176 and cellSize 8
                // give 22, times 3 is 66, divided by 4 is 16 columns.
                boxColumns[slot] = counterA / cellSize;
                boxColumns[slot] *= 3;
                boxColumns[slot] /= 4;
                boxRows[slot] = (counterB - scratchB) / cellSize;
                boxRows[slot] *= 3;
                boxRows[slot] /= 4;
                boxY[slot] = (counterB - scratchB - boxRows[slot] * cellSize) / 2;
                boxOffset[slot] = 100 * (boxY[slot] + boxRows[slot] * cellSize);
                // Wraps the text to the width inside the two border cells, and the lines land in
                // ResourceCanvas.textLines.
                ResourceCanvas.wrapText(strings[boxTextIds[slot]], (boxColumns[slot] - 2) * cellSize);
                linesPerPage[slot] = (boxRows[slot] - 2) * cellSize / lineHeight;
                // Page count is rounded up; e.g. 23 lines at 10 per page give 2 + 1 = 3 pages. A
                // linesPerPage of 0 would throw ArithmeticException here.
                pageCount[slot] = ResourceCanvas.textLines.size() / linesPerPage[slot];
                if (ResourceCanvas.textLines.size() % linesPerPage[slot] != 0) {
                    pageCount[slot]++;
                }

                currentPage[slot] = 0;
                break;
            case 7:
                // Full width, doorHeight tall, and set directly above the scratchB strip with an
                // offset of 0.
                boxColumns[slot] = counterA / cellSize;
                boxRows[slot] = doorHeight / cellSize;
                boxY[slot] = counterB - scratchB - boxRows[slot] * cellSize;
                boxOffset[slot] = 0;
                boxStyle[slot] = 1;
                ResourceCanvas.wrapText(strings[boxTextIds[slot]], (boxColumns[slot] - 2) * cellSize);
                linesPerPage[slot] = (boxRows[slot] - 2) * cellSize / lineHeight;
                // At least two lines per page, so the page division below can never divide by zero
                // even for a very short box.
                if (linesPerPage[slot] < 2) {
                    linesPerPage[slot] = 2;
                }

                pageCount[slot] = ResourceCanvas.textLines.size() / linesPerPage[slot];
                if (ResourceCanvas.textLines.size() % linesPerPage[slot] != 0) {
                    pageCount[slot]++;
                }

                currentPage[slot] = 0;
                textTimer = 0L;
                // The current selection is saved before setMenuLabels relabels with backupId, and
                // textTimer restarts for the new text.
                saveBackupSelection();
                this.setMenuLabels(2, backupId);
                break;
            case 8:
                // A small box one cell from the top, sized for a tile and a "99/99" counter. It
                // counts in fixed steps of 100, starting from "0/" plus sumRowTarget(levelOffset).
                boxColumns[slot] = tileWidth + ResourceCanvas.textWidth(ResourceCanvas.font, "99/99") + 9;
                boxColumns[slot] /= cellSize;
                boxColumns[slot] += 3;
                boxRows[slot] = iconHeight;
                boxRows[slot] /= cellSize;
                boxRows[slot] += 3;
                boxY[slot] = cellSize;
                boxOffset[slot] = 100 * (boxY[slot] + boxRows[slot] * cellSize);
                countStep[slot] = 100;
                countTimer[slot] = 0L;
                shownCountA[slot] = -1;
                captionA = "0/" + sumRowTarget(levelOffset);
                break;
            // An unknown type still gets its type, style and progress reset above, but its size
            // and position arrays keep their old values.
            default:
                break;
        }

    }
}
