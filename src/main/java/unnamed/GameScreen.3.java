/*
 * Draws game panels and full-screen overlays onto a MIDP Graphics context, all reading state held
 * in static fields and inherited canvas fields. drawEntry picks one of nine layouts from
 * dragY[index]. It centres a tile-grid frame horizontally and places it vertically from enemyYs
 * and baseYs. It then draws captions, icons, a three-item menu, or one page of wrapped text inside
 * that frame. Text wider than the panel is clipped to a strip and drawn at a per-line horizontal
 * offset, so long titles and menu items can scroll independently. drawOverlay covers the screen
 * for a pending currentScreen value and then calls setBackgroundState(-1).
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas {
    /**
     * Horizontal shift for each scrolling line in the menu layouts: slot 0 is the title and slots
     * 1 to 3 are the menu items, passed by slot number to animateTickA.
     */
    private int[] itemOffsets = new int[8];
    /**
     * Horizontal shift applied to the scrolling title in layouts 1 and 3; animateFooter receives
     * that title's bounds.
     */
    private int footerOffset = 0;
    public static int frameCount;
    public static int animOffset;
    public static int lifeCount;
    public static int cursorWidth;
    public static int labelSpacing;
    public static int iconHeight;
    public static int barHalfWidth;
    public static int barHalfHeight;
    public static int rowHeight;
    public static int bannerY;
    public static int currentScreen = -1;
    private static int cursorState = 0;
    private static boolean compactLayout;
    private static Image logoImage = null;
    private static Image backImage = null;
    private static Image extraImage = null;
    private int lastDir = -1;
    public static int currentWorld;
    public static boolean soundOn;
    public static int cellSize;
    public static int drawCount;
    /**
     * Parallel per-entry arrays, all indexed by the entry number given to drawEntry: baseYs is
     * divided by 100 before use, colSpans and enemyHp give the frame size in cells, and dragY
     * selects the layout.
     */
    private static int[] baseYs;
    private static int[] enemyYs;
    private static int[] enemyHp;
    private static int[] colSpans;
    private static int[] dragY;
    private static int[] enemyTypes;
    private static int[] enemyScores;
    private static int[] enemyRows;
    /**
     * Per-entry time values; dividing by 300 and testing odd/even makes icons blink, visible in
     * every other 300-unit window.
     */
    private static long[] blinkTimes;
    private static String captionA;
    private static String captionB;
    private static String captionC;
    public static Image[] images = new Image[69];
    private int iconWidth;
    int gridRight = 0;
    private int gridWidth = 0;
    private int contentX = 0;
    public static boolean debugMode = false;
    public static int[] entityCol;
    public static int[] entityRow;
    public static Image[] altImages = new Image[4];
    /**
     * Rows of four ints; layout 5 reads only column 3 of the row chosen by findTripleIndexAlt, so
     * that call must return 0 to 6.
     */
    private static final int[][] cellTripleTable = {{2, 7, 0, 1}, {10, 13, 1, 0}, {3, 1, 1, 2}, {1, 1, 2, 1}, {21, 12, 2, 3},
            {13, 11, 3, 2}, {13, 18, 3, 4}};

    /**
     * Draws entry index in the layout named by dragY[index]; any value outside 0 to 8 draws
     * nothing beyond resetting the translation and setting font and colour.
     */
    private void drawEntry(Graphics graphics, int index) {
        // Each layout translates the context, so the translation must be cleared first or offsets
        // would pile up across successive calls.
        resetTranslate(graphics);
        graphics.setFont(font);
        // 16777215 is 0xFFFFFF, white; rows that use highlightColor override it.
        graphics.setColor(16777215);
        switch (dragY[index]) {
            case 0: {
                // Centres the frame horizontally, with counterA used as the width: with counterA
                // 176, colSpans 10 and cellSize 16, offsetX is (176 - 160) / 2 = 8.
                int offsetX = (counterA - colSpans[index] * cellSize) / 2;
                // baseYs holds hundredths, so enemyYs 40 and baseYs 1550 give offsetY 40 - 15 =
                // 25.
                int offsetY = enemyYs[index] - baseYs[index] / 100;
                graphics.translate(offsetX, offsetY);
                // The frame spans colSpans cells across and enemyHp cells down, starting at the
                // translated origin.
                drawTileGrid(graphics, 0, 0, colSpans[index], enemyHp[index]);
                int iconX = cellSize + 3;
                // Vertically centres the single row in the frame: enemyHp 4 and cellSize 16 give
                // textY 32.
                int textY = enemyHp[index] * cellSize / 2;
                drawTile(graphics, iconX, textY - barHalfHeight / 2, 4, 4, 0, 2, images[6]);
                // Text is centred inside a slot sized to hold "999/999", so values of differing
                // width stay in the same column.
                int textX = iconX + (barHalfWidth + 3 + textWidth(font, "999/999") / 2);
                // Clip coordinates are relative to the translation, so the negative offsets bring
                // the clip back to the screen's top-left, covering the full width and counterB
                // minus scratchB in height.
                graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                drawShadowedText(graphics, captionA, textX, textY, 3, true);
                // The blinking marker is drawn only when this entry's type equals
                // sumPlacedValues().
                if (enemyTypes[index] == sumPlacedValues()) {
                    // Example: 450 / 300 = 1, odd, so the marker shows; 700 / 300 = 2, even, so it
                    // is hidden this frame.
                    long blinkPhase = blinkTimes[index] / 300L;
                    if (blinkPhase % 2L == 1L) {
                        // The marker image depends on whether the entry's type reaches
                        // computeScore(drawCount): images[14] if it does, otherwise images[15].
                        if (enemyTypes[index] >= computeScore(drawCount)) {
                            drawTile(graphics, textX - images[14].getWidth() / 2, textY - barHalfHeight / 2, 1, 1, 0, 0, images[14]);
                        } else {
                            drawTile(graphics, textX - images[15].getWidth() / 2, textY - barHalfHeight / 2, 1, 1, 0, 0, images[15]);
                        }
                    }
                }

                return;
            }
            case 1: {
                int offsetX = (counterA - colSpans[index] * cellSize) / 2;
                int offsetY = enemyYs[index] - baseYs[index] / 100;
                graphics.translate(offsetX, offsetY);
                drawTileGrid(graphics, 0, 0, colSpans[index], enemyHp[index]);
                int centerX = colSpans[index] * cellSize / 2;
                // The title sits a quarter of the way through the frame's inner rows and the
                // detail row three quarters through: with enemyHp 6 and cellSize 8, titleY is 8 +
                // 8 = 16 and rowY (below) is 8 + 24 - 2 = 30.
                int titleY = cellSize + (enemyHp[index] - 2) * cellSize * 1 / 4;
                graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                int titleWidth;
                // Titles wider than the panel are clipped and scrolled.
                if ((titleWidth = textWidth(font, captionA)) > gridWidth) {
                    int scrollLeft = contentX;
                    // Narrows the clip to the content strip, 2 px in from each edge, so the
                    // shifted title cannot spill over the frame border.
                    graphics.setClip(scrollLeft + 2, 0, gridWidth - 2 * 2, counterB);
                    drawShadowedText(graphics, captionA, scrollLeft + footerOffset, titleY, 6, true);
                    // Hands the strip's left edge, the title width and the strip's right edge to
                    // animateFooter, which is what footerOffset is measured against.
                    animateFooter(scrollLeft, titleWidth, gridWidth + scrollLeft);
                    // The wide clip must be restored before the next drawing, or later rows would
                    // be cut to the title strip.
                    graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                } else {
                    drawShadowedText(graphics, captionA, centerX, titleY, 3, true);
                }

                int left = contentX;
                int rowY = cellSize + (enemyHp[index] - 2) * cellSize * 3 / 4 - 2;
                drawTile(graphics, left, rowY - barHalfHeight / 2 + 0, 4, 4, 0, 2, images[6]);
                // The row runs left to right: bar icon, captionB, altImages[2] placed after
                // captionB's width plus a 3 px gap, then captionC after labelSpacing plus 3.
                int textX = left + (barHalfWidth + 3);
                graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                drawShadowedText(graphics, captionB, textX, rowY + 0, 6, true);
                textX += textWidth(font, captionB) + 3;
                drawTile(graphics, textX + 0, rowY - iconHeight / 2 + 0, 4, 4, 1, 2, altImages[2]);
                textX += labelSpacing + 3;
                graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                drawShadowedText(graphics, captionC, textX + 0, rowY + 0, 6, true);
                return;
            }
            case 2: {
                // Only the logo is drawn here, centred horizontally by its own width; anchor 20
                // (TOP | LEFT) puts its top-left at the translated origin.
                int offsetX = (counterA - logoImage.getWidth()) / 2;
                int offsetY = enemyYs[index] - baseYs[index] / 100;
                graphics.translate(offsetX, offsetY);
                graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                graphics.drawImage(logoImage, 0, 0, 20);
                return;
            }
            case 3: {
                int offsetX = (counterA - colSpans[index] * cellSize) / 2;
                int offsetY = enemyYs[index] - baseYs[index] / 100;
                graphics.translate(offsetX, offsetY);
                drawTileGrid(graphics, 0, 0, colSpans[index], enemyHp[index]);
                graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                int centerX = colSpans[index] * cellSize / 2;
                // Top-anchored title one cell plus 3 px down; the two value rows stack beneath it.
                int titleY = cellSize + 3;
                int titleWidth;
                if ((titleWidth = textWidth(font, captionA)) > gridWidth) {
                    int scrollLeft = contentX;
                    graphics.setClip(scrollLeft + 2, 0, gridWidth - 2 * 2, counterB);
                    drawShadowedText(graphics, captionA, scrollLeft + footerOffset, titleY, 20, true);
                    animateFooter(scrollLeft, titleWidth, gridWidth + scrollLeft);
                    graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                } else {
                    drawShadowedText(graphics, captionA, centerX, titleY, 17, true);
                }

                int iconX = contentX + 3;
                // Places the first row's centre half a bar below the title line plus a 3 px gap,
                // so the bar icon's top aligns with that gap.
                int rowY = titleY + (fontHeight + 3 + barHalfHeight / 2);
                drawTile(graphics, iconX, rowY - barHalfHeight / 2, 4, 4, 0, 2, images[6]);
                // Values are centred in a slot as wide as "99/99", keeping both rows' numbers in
                // one column.
                int textX = iconX + (barHalfWidth + 3 + textWidth(font, "99/99") / 2);
                graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                drawShadowedText(graphics, captionB, textX, rowY, 3, true);
                iconX = contentX + 3;
                // Moves down by half the bar plus 3 px plus half the second icon, so the two rows'
                // icons sit 3 px apart edge to edge.
                rowY += barHalfHeight / 2 + 3 + iconHeight / 2;
                drawTile(graphics, iconX, rowY - iconHeight / 2, 4, 4, 1, 2, altImages[2]);
                textX = iconX + (barHalfWidth + 3 + textWidth(font, "99/99") / 2);
                graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                drawShadowedText(graphics, captionC, textX, rowY, 3, true);
                return;
            }
            case 4: {
                int offsetX = (counterA - colSpans[index] * cellSize) / 2;
                int offsetY = enemyYs[index] - baseYs[index] / 100;
                graphics.translate(offsetX, offsetY);
                drawTileGrid(graphics, 0, 0, colSpans[index], enemyHp[index]);
                graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                int centerX = colSpans[index] * cellSize / 2;
                int titleY = cellSize;
                int textLength;
                // Menu title: scrolls through itemOffsets[0] when wider than gridWidth, otherwise
                // centred with value 17.
                if ((textLength = textWidth(font, strings[9])) > gridWidth) {
                    int scrollLeft = contentX;
                    graphics.setClip(scrollLeft + 2, 0, gridWidth - 2 * 2, counterB);
                    drawShadowedText(graphics, strings[9], scrollLeft + itemOffsets[0], titleY, 20, true);
                    animateTickA(scrollLeft, textLength, 0, scrollLeft + gridWidth);
                    graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                } else {
                    drawShadowedText(graphics, strings[9], centerX, titleY, 17, true);
                }

                // Menu entries are indented by the cursor icon.
                int itemX = contentX + iconWidth + 3;
                // Menu rows are narrowed by the icon width so their clip and scroll test leave
                // room for the cursor at contentX.
                gridWidth -= iconWidth;
                int itemY = titleY + rowHeight;
                // Each row's colour comes from highlightColor, given the cursor state and the
                // row's own number 0 to 2.
                graphics.setColor(highlightColor(cursorState, 0));
                if ((textLength = textWidth(font, strings[10])) > gridWidth) {
                    // Item strips are clipped 3 px in from each side rather than the title's 2 px.
                    graphics.setClip(itemX + 2, 0, gridWidth - 2 * 3, counterB);
                    drawShadowedText(graphics, strings[10], itemX + itemOffsets[1], itemY, 20, true);
                    animateTickA(itemX, textLength, 1, itemX + gridWidth);
                    graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                } else {
                    drawShadowedText(graphics, strings[10], itemX, itemY, 20, true);
                }

                itemY += rowHeight;
                graphics.setColor(highlightColor(cursorState, 1));
                if ((textLength = textWidth(font, strings[41])) > gridWidth) {
                    graphics.setClip(itemX + 2, 0, gridWidth - 2 * 3, counterB);
                    drawShadowedText(graphics, strings[41], itemX + itemOffsets[2], itemY, 20, true);
                    animateTickA(itemX, textLength, 2, itemX + gridWidth);
                    graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                } else {
                    drawShadowedText(graphics, strings[41], itemX, itemY, 20, true);
                }

                itemY += rowHeight;
                graphics.setColor(highlightColor(cursorState, 2));
                if ((textLength = textWidth(font, strings[23])) > gridWidth) {
                    graphics.setClip(itemX + 2, 0, gridWidth - 2 * 3, counterB);
                    drawShadowedText(graphics, strings[23], itemX + itemOffsets[3], itemY, 20, true);
                    animateTickA(itemX, textLength, 3, itemX + gridWidth);
                    graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                } else {
                    drawShadowedText(graphics, strings[23], itemX, itemY, 20, true);
                }

                // The first item's top is cellSize + rowHeight, so this puts the cursor 3 px above
                // item cursorState: cellSize 8, rowHeight 14 and cursorState 2 give 8 + 14 + 28 -
                // 3 = 47 against item 2 at 50.
                drawCursorImage(graphics, contentX, cellSize + rowHeight + rowHeight * cursorState - 3 + 0);
                graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                return;
            }
            case 5: {
                int offsetX = (counterA - colSpans[index] * cellSize) / 2;
                int offsetY = enemyYs[index] - baseYs[index] / 100;
                graphics.translate(offsetX, offsetY);
                drawTileGrid(graphics, 0, 0, colSpans[index], enemyHp[index]);
                graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                int centerX = colSpans[index] * cellSize / 2;
                int titleY = cellSize;
                int textLength;
                if ((textLength = textWidth(font, strings[43])) > gridWidth) {
                    int scrollLeft = contentX;
                    graphics.setClip(scrollLeft + 2, 0, gridWidth - 2 * 2, counterB);
                    drawShadowedText(graphics, strings[43], scrollLeft + itemOffsets[0], titleY, 20, true);
                    animateTickA(scrollLeft, textLength, 0, scrollLeft + gridWidth);
                    graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                } else {
                    drawShadowedText(graphics, strings[43], centerX, titleY, 17, true);
                }

                int itemX = contentX + iconWidth + 3;
                gridWidth -= iconWidth;
                int itemY = titleY + rowHeight;
                graphics.setColor(highlightColor(cursorState, 0));
                if ((textLength = textWidth(font, strings[45])) > gridWidth) {
                    graphics.setClip(itemX + 2, 0, gridWidth - 2 * 3, counterB);
                    drawShadowedText(graphics, strings[45], itemX + itemOffsets[1], itemY, 20, true);
                    animateTickA(itemX, textLength, 1, itemX + gridWidth);
                    graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                } else {
                    drawShadowedText(graphics, strings[45], itemX, itemY, 20, true);
                }

                // Looks up the table row for the current world and the first entity's column and
                // row; the middle menu item depends on that row.
                int tripleIndex = findTripleIndexAlt(currentWorld, entityCol[0], entityRow[0]);
                itemY += rowHeight;
                graphics.setColor(highlightColor(cursorState, 1));
                // Column 3 at 4 or more shows strings[102]; below 4 shows strings[88] with the
                // value plus one, so row {13, 11, 3, 2} gives strings[88] followed by " 3".
                if (cellTripleTable[tripleIndex][3] >= 4) {
                    if ((textLength = textWidth(font, strings[102])) > gridWidth) {
                        graphics.setClip(itemX + 2, 0, gridWidth - 2 * 3, counterB);
                        drawShadowedText(graphics, strings[102], itemX + itemOffsets[2], itemY, 20, true);
                        animateTickA(itemX, textLength, 2, itemX + gridWidth);
                        graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                    } else {
                        drawShadowedText(graphics, strings[102], itemX, itemY, 20, true);
                    }
                } else {
                    String levelText = strings[88] + " " + (cellTripleTable[tripleIndex][3] + 1);
                    if ((textLength = textWidth(font, levelText)) > gridWidth) {
                        graphics.setClip(itemX + 2, 0, gridWidth - 2 * 3, counterB);
                        drawShadowedText(graphics, levelText, itemX + itemOffsets[2], itemY, 20, true);
                        animateTickA(itemX, textLength, 2, gridWidth + itemX);
                        graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                    } else {
                        drawShadowedText(graphics, levelText, itemX, itemY, 20, true);
                    }
                }

                itemY += rowHeight;
                graphics.setColor(highlightColor(cursorState, 2));
                if ((textLength = textWidth(font, strings[46])) > gridWidth) {
                    graphics.setClip(itemX + 2, 0, gridWidth - 2 * 3, counterB);
                    drawShadowedText(graphics, strings[46], itemX + itemOffsets[3], itemY, 20, true);
                    animateTickA(itemX, textLength, 3, gridWidth + itemX);
                    graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                } else {
                    drawShadowedText(graphics, strings[46], itemX, itemY, 20, true);
                }

                // Same cursor placement as the previous menu, keyed to the same cursorState.
                drawCursorImage(graphics, contentX, cellSize + rowHeight + rowHeight * cursorState - 3 + 0);
                graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                return;
            }
            case 6: {
                int offsetX = (counterA - colSpans[index] * cellSize) / 2;
                int offsetY = enemyYs[index] - baseYs[index] / 100;
                graphics.translate(offsetX, offsetY);
                drawTileGrid(graphics, 0, 0, colSpans[index], enemyHp[index]);
                graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);

                // Draws one page of text lines.
                for (int line = 0; line < enemyScores[index]; line++) {
                    int lineIndex;
                    if ((lineIndex = enemyRows[index] * enemyScores[index] + line) < textLines.size()) {
                        drawShadowedText(graphics, textLines.elementAt(lineIndex).toString(), cellSize + 0, cellSize + line * bannerY, 20,
                                true);
                    }
                }

                // Blinking prompt image anchored with 40 (BOTTOM | RIGHT) at gridRight and the top
                // of the frame's last cell row.
                if (blinkTimes[index] / 300L % 2L == 1L) {
                    graphics.drawImage(images[12], gridRight, (enemyHp[index] - 1) * cellSize, 40);
                    return;
                }

                return;
            }
            case 7: {
                int offsetX = (counterA - colSpans[index] * cellSize) / 2;
                int offsetY = enemyYs[index] - baseYs[index] / 100;
                graphics.translate(offsetX, offsetY);
                drawTileGrid(graphics, 0, 0, colSpans[index], enemyHp[index]);
                graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);

                // Same paging as layout 6: line index is page times lines per page plus line.
                for (int line = 0; line < enemyScores[index]; line++) {
                    int lineIndex;
                    if ((lineIndex = enemyRows[index] * enemyScores[index] + line) < textLines.size()) {
                        drawShadowedText(graphics, textLines.elementAt(lineIndex).toString(), cellSize, cellSize + line * bannerY + 0, 20,
                                true);
                    }
                }

                // Blinks the same images[12] prompt, visible when the 300-unit phase is odd.
                if (blinkTimes[index] / 300L % 2L == 1L) {
                    graphics.drawImage(images[12], gridRight, (enemyHp[index] - 1) * cellSize, 40);
                }

                return;
            }
            case 8: {
                int offsetX = (counterA - colSpans[index] * cellSize) / 2;
                int offsetY = enemyYs[index] - baseYs[index] / 100;
                graphics.translate(offsetX, offsetY);
                drawTileGrid(graphics, 0, 0, colSpans[index], enemyHp[index]);
                // Single-row layout like layout 0, but the icon is GameData.markerImage, centred
                // on textY and raised 1 px.
                int iconX = cellSize + 3;
                int textY = enemyHp[index] * cellSize / 2;
                if (compactLayout) {
                }

                drawTile(graphics, iconX + 0, textY - GameData.markerSize / 2 - 1, 1, 4 + 7, 0, 0, GameData.markerImage);
                // The caption is centred in a "99/99"-wide slot that begins labelSpacing plus 3 px
                // after the icon.
                int textX = iconX + (labelSpacing + 3 + textWidth(font, "99/99") / 2);
                graphics.setClip(-offsetX, -offsetY, counterA, counterB - scratchB);
                String caption = captionA;
                if (compactLayout) {
                }

                drawShadowedText(graphics, caption, textX + 0, textY, 3, true);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Paints a full-screen overlay only while currentScreen is not -1, then calls
     * setBackgroundState(-1) whichever branch ran.
     */
    private void drawOverlay(Graphics graphics) {
        if (currentScreen != -1) {
            switch (currentScreen) {
                case 0:
                    // Screen 0 also sets debugMode before drawing the same overlay as screen 1.
                    debugMode = true;
                    graphics.setColor(255, 255, 255);
                    graphics.setClip(0, 0, counterA, counterB);
                    graphics.fillRect(0, 0, counterA, counterB);
                    // Clip set to the whole counterA-by-counterB area first, so the white fill and
                    // the centred image (anchor 3, HCENTER | VCENTER) reach every pixel regardless
                    // of earlier clipping.
                    graphics.drawImage(backImage, counterA / 2, counterB / 2, 3);
                    break;
                case 1:
                    graphics.setColor(255, 255, 255);
                    graphics.setClip(0, 0, counterA, counterB);
                    graphics.fillRect(0, 0, counterA, counterB);
                    graphics.drawImage(backImage, counterA / 2, counterB / 2, 3);
                    break;
                default:
                    graphics.setClip(0, 0, counterA, counterB);
                    // This branch sets no colour, so the fill uses whatever colour the context
                    // last had.
                    graphics.fillRect(0, 0, counterA, counterB);
                    // Anchor 17 (TOP | HCENTER) pins backImage to the top edge, centred
                    // horizontally.
                    graphics.drawImage(backImage, counterA / 2, 0, 17);
                    if (lastDir > 0) {
                        // extraImage is added at the top-left corner only when lastDir is
                        // positive.
                        graphics.drawImage(extraImage, 0, 0, 20);
                    }
                    break;
            }

            setBackgroundState(-1);
        }

    }

}
