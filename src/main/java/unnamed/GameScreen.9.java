/*
 * Runs the board screen of a tile game: it loads a level's tile sheet, advances per-cell tile
 * animations on a fixed time step, draws the visible tiles, and draws each entity sprite with an
 * optional aim line. Almost all state lives in static fields. Per-cell arrays are indexed
 * [col][row], and per-entity arrays by entity index, with the player at 0. init must run before
 * any drawing, because it loads the sheet that sets tileWidth, tileHeight and backBuffer.
 * floodReachable fills mapRowsC, which anyProbeReachesExit then reads, so updateSolvable always
 * runs them in that order.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas {
    public static int leftBarWidth;
    public static int scrollX;
    public static int scrollY;
    public static int rightBarWidth;
    public static int tileWidth;
    public static int tileHeight;
    public static int totalWidth;
    public static int clipWidth;
    public static int clipHeight;
    public static int markerWidth;
    public static int markerHeight;
    public static int barHalfWidth;
    public static int totalHeight;
    public static int winDelay;
    public static String errorLog = null;
    public static int childCount;
    public static int multiplier;
    public static Vector effects;
    public static int screenState = -1;
    public static int iconHeight;
    public static int labelSpacing;
    public static boolean paused = false;
    public static Display display = null;
    public static int frameCount = 0;
    public static int facing = -1;
    public static int nextSlotId = -1;
    /**
     * Indexed by tile type and used as the 1-in-N odds for starting a random tile animation.
     */
    public static final int[] levelIconIds = {20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0, 20, 7, 20};
    public static Image[] images = new Image[69];
    /**
     * Each of the four rows holds an entity index in column 0 and that entity's current y in
     * column 1.
     */
    private static int[][] drawOrderTable;
    /**
     * Scratch array that drawEntity refills with either the player's or the shared sprite set
     * before each draw.
     */
    private static Image[] buttonImages = new Image[4];
    public static int[] entityCol;
    public static int[] entityRow;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] entityState;
    public static int[] bodyFrame;
    public static int[] overlayFrame;
    public static int[] frameTimer;
    public static int[] overlayOffset;
    public static int[] entityDir;
    public static int[] linkedEntities;
    public static int[] aimState;
    public static int[] entityLift;
    private static int idleTimer;
    private static int aimLength;
    private static int aimShrink;
    public static int walkStep;
    /**
     * Maps walkStep to the sprite column drawn while walking.
     */
    public static int[] ghostDirs = {0, 2, 1, 2};
    private static boolean raisePlayer = false;
    /**
     * Unit steps for directions 0 to 3: up, right, down, left, with screen y growing downward.
     */
    public static final int[][] dirVectors = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    /**
     * Kept in hundredths of a pixel, so cameraY / 100 gives pixels.
     */
    public static int cameraY;
    public static int cameraVelocity;
    private static int exitCode;
    public static int mapColumns;
    public static int mapRows;
    /**
     * Level whose sheet is currently loaded; the initial -1 matches no level, so the first
     * loadLevelImage call always loads.
     */
    public static int lastSelectedA = -1;
    public static int currentLevel2 = -1;
    public static int tapCount;
    /**
     * Fractions of tileHeight, filled in loadLevelImage: a quarter, a half, and the mean of those
     * two.
     */
    public static int[] rowMetrics = new int[3];
    public static Image[] cursorImages = new Image[4];
    public static Image[] altImages = new Image[4];
    public static Image iconSheet;
    public static int animTick8;
    public static byte[] bestScores2;
    public static byte[] bestTimes2;
    public static byte[] frameSums;
    public static byte[] frameCounts;
    public static boolean initialized = false;
    /**
     * This and the following cell arrays are indexed [col][row]; cellState holds the current
     * animation frame and cellTimers its limit or countdown.
     */
    public static byte[][] cellTypes;
    public static byte[][] cellOverlays;
    public static byte[][] mapRowsC;
    public static byte[][] cellState;
    public static byte[][] cellTimers;
    /**
     * Shared wave phase for level 2, advanced once per animation step and wrapped at that level's
     * frame count for tile 10.
     */
    public static byte animPhase = 0;
    /**
     * Accumulates BaseCanvas.timestampC until the animation interval is reached.
     */
    private static int elapsedTime = 0;
    /**
     * Set by updateSolvable: true only when neither the flood fill nor any probe reaches a goal.
     */
    public static boolean exitFLAG;
    public static int boardOffsetX = (tileWidth - barHalfWidth) / 2;
    public static Image backBuffer;

    /**
     * Applies checkCell to the player's current cell.
     */
    private static boolean checkPlayerCell() {
        if(checkCell(entityCol[0], entityRow[0])) {
            return true;
        }
        return false;
    }

    /**
     * Draws nothing when aimState is 0. State 2 draws a line shortened by aimShrink, and any other
     * nonzero state draws the full aimLength.
     */
    private static void drawAimLine(Graphics graphics, int index, int x, int y, int dx, int dy) {
        if(aimState[index] != 0) {
            int length = aimLength;
            if(aimState[index] == 2) {
                length -= aimShrink;
            }
            drawAimInDirection(graphics, x + dx, y + dy, entityDir[index], length);
        }
    }

    /**
     * Any draw-order slot whose column 0 holds this entity gets its column 1 updated to the new y,
     * so the table never holds a stale y.
     */
    private static void setEntityPosition(int index, int x, int y) {
        entityX[index] = x;
        entityY[index] = y;
        for(int slot = 0; slot < 4; slot++) {
            if(index == drawOrderTable[slot][0]) {
                drawOrderTable[slot][1] = y;
            }
        }
    }

    private static void drawEntity(Graphics graphics, int index) {
        // Skips non-player entities in state -1, and any entity in state 1 or 3. The player is
        // still drawn in state -1.
        if(entityState[index] == -1 && index >= 1 || entityState[index] == 3 || entityState[index] == 1) {
            return;
        }
        // the player uses its own sprite set, all others share one
        if(index == 0) {
            for(int k = 0; k < cursorImages.length; k++) {
                buttonImages[k] = cursorImages[k];
            }
        } else {
            for(int k = 0; k < altImages.length; k++) {
                buttonImages[k] = altImages[k];
            }
        }
        // The walk column is chosen in priority order: 3 while aiming, otherwise
        // ghostDirs[walkStep]; it is then forced to 2 when idle with no direction key down or hit,
        // or whenever entityState is 0.
        int walkFrame;
        if(aimState[index] != 0) {
            walkFrame = 3;
        } else {
            walkFrame = ghostDirs[walkStep];
        }
        if(aimState[index] == 0 && idleTimer <= 0 && !BaseCanvas.keyDown[0] && !BaseCanvas.keyHit[0] && !BaseCanvas.keyDown[2]
                && !BaseCanvas.keyHit[2] && !BaseCanvas.keyDown[3] && !BaseCanvas.keyHit[3] && !BaseCanvas.keyDown[1]
                && !BaseCanvas.keyHit[1]) {
            walkFrame = 2;
        }
        if(entityState[index] == 0) {
            walkFrame = 2;
        }
        // frame 4 means the sprite cycles through frames using the timer
        int body;
        // Frame value 4 means animate: frameTimer runs 0 to 7, so dividing by 2 gives sheet 0 to
        // 3; for example a timer of 5 selects image 2.
        if(bodyFrame[index] == 4) {
            body = frameTimer[index] / 2;
        } else {
            body = bodyFrame[index];
        }
        int overlay;
        if(overlayFrame[index] == 4) {
            overlay = frameTimer[index] / 2;
        } else {
            overlay = overlayFrame[index];
        }
        // The timer advances once per draw only for animated sprites, and wraps after 8 draws.
        if(bodyFrame[index] == 4 || overlayFrame[index] == 4) {
            frameTimer[index]++;
            if(frameTimer[index] >= 8) {
                frameTimer[index] = 0;
            }
        }
        // Sprite sheets hold a 4 by 4 grid of frames. The sprite is centred horizontally in its
        // tile, bottom-aligned to the tile, and raised by entityLift.
        int frameWidth = buttonImages[2].getWidth() / 4;
        int frameHeight = buttonImages[2].getHeight() / 4;
        int offsetX = (tileWidth - frameWidth) / 2;
        int offsetY = tileHeight - frameHeight;
        int x = entityX[index] + offsetX;
        int y = entityY[index] + offsetY - entityLift[index];
        // For every direction except down, the aim line is drawn before the sprite so the sprite
        // covers its start; when facing down it is drawn afterwards, below.
        if(entityDir[index] != 2) {
            drawAimLine(graphics, index, x, y, frameWidth / 2, frameHeight * 4 / 7);
        }
        // A one-shot lift by the camera position in pixels; the flag clears after a single player
        // draw.
        if(raisePlayer && index == 0) {
            y -= cameraY / 100;
            raisePlayer = false;
        }
        graphics.setClip(0, scrollY, mapColumns * tileWidth, BaseCanvas.counterB - BaseCanvas.scratchB);
        BaseCanvas.drawTile(graphics, x, y, 4, 4, entityDir[index], walkFrame, buttonImages[body]);
        // The overlay clip starts overlayOffset pixels below the sprite top, so the revealed part
        // moves down one pixel per draw. Once the offset reaches clipHeight, the overlay ends and
        // is handed on.
        if(overlayFrame[index] != -1) {
            overlayOffset[index]++;
            if(overlayOffset[index] >= clipHeight) {
                overlayFrame[index] = -1;
                int linked;
                // Passes the frame along: the entity linked to this one starts its own overlay
                // showing its old body, and takes this entity's body frame.
                if((linked = findLinkedIndex(index)) != -1) {
                    overlayOffset[linked] = 0;
                    overlayFrame[linked] = bodyFrame[linked];
                    bodyFrame[linked] = bodyFrame[index];
                }
            } else {
                graphics.setClip(x, y + overlayOffset[index], clipWidth, clipHeight);
                BaseCanvas.drawTilePart(graphics, x, y, 4, 4, entityDir[index], walkFrame, buttonImages[overlay]);
            }
        }
        if(entityDir[index] == 2) {
            drawAimLine(graphics, index, x, y, frameWidth / 2, frameHeight / 2);
        }
    }

    /**
     * Returns the first of the four slots whose linkedEntities entry equals index, or -1 when none
     * does.
     */
    private static int findLinkedIndex(int index) {
        for(int slot = 0; slot < 4; slot++) {
            if(linkedEntities[slot] == index) {
                return slot;
            }
        }
        return -1;
    }

    private static void drawAimSegment(Graphics graphics, int fromX, int fromY, int toX, int toY) {
        // The clip uses BaseCanvas.counterA as width and counterB minus scratchB as height,
        // starting at the scroll position.
        graphics.setClip(scrollX, scrollY, BaseCanvas.counterA, BaseCanvas.counterB - BaseCanvas.scratchB);
        graphics.setColor(255, 0, 0);
        // three parallel lines give a thick stroke
        if(Math.abs(toX - fromX) > Math.abs(toY - fromY)) {
            for(int k = 0; k < 3; k++) {
                graphics.drawLine(fromX, fromY - 1 + k, toX, toY - 1 + k);
            }
        } else {
            for(int k = 0; k < 3; k++) {
                graphics.drawLine(fromX - 1 + k, fromY, toX - 1 + k, toY);
            }
        }
        // Anchor 3 is HCENTER | VCENTER, so the tip image is centred on the end point.
        graphics.drawImage(images[5], toX, toY, 3);
        // Each entity in state 1 adds a marker centred on the tip, using image 2 when its body
        // frame is animated (value 4).
        for(int k = 0; k < entityState.length; k++) {
            if(entityState[k] == 1) {
                if(bodyFrame[k] == 4) {
                    BaseCanvas.drawTile(graphics, toX - markerWidth / 2, toY - markerHeight / 2, 4, 4, 2, 2, altImages[2]);
                } else {
                    BaseCanvas.drawTile(graphics, toX - markerWidth / 2, toY - markerHeight / 2, 4, 4, 2, 2, altImages[bodyFrame[k]]);
                }
            }
        }
    }

    private static void drawAimInDirection(Graphics graphics, int x, int y, int dir, int length) {
        // Scales the direction's unit vector by length; for example direction 1 with length 40
        // ends 40 pixels to the right.
        drawAimSegment(graphics, x, y, x + dirVectors[dir][0] * length, y + dirVectors[dir][1] * length);
    }

    private static void resetCamera() {
        // Starts the camera two rows below the player, in hundredths of a pixel; row 3 with
        // 16-pixel tiles gives (3 + 2) * 16 * 100 = 8000.
        cameraY = (entityRow[0] + 2) * tileHeight * 100;
        // A map shorter than counterB adds half the spare height, so the board is centred.
        if(mapRows * tileHeight < BaseCanvas.counterB) {
            cameraY += (BaseCanvas.counterB - mapRows * tileHeight) * 100 / 2;
        }
        cameraVelocity = -500;
    }

    private void init() {
        if(!initialized) {
            bestScores2 = new byte[72];
            bestTimes2 = new byte[72];
            frameSums = new byte[72];
            frameCounts = new byte[72];

            // Level data stores width and height in bytes 0 and 1, then two bytes per cell in
            // row-major order, and the second byte is decoded. For width 10, cell col 3, row 2
            // reads index 2 + (10 * 2 + 3) * 2 + 1 = 49.
            for(int level = 0; level < 36; ++level) {
                byte[] data = this.readResource(74 + level);
                byte width = data[0];
                byte height = data[1];
                frameSums[level] = 0;
                frameCounts[level] = 0;

                for(int col = 0; col < width; ++col) {
                    for(int row = 0; row < height; ++row) {
                        byte tile = decodeTile(data[2 + (width * row + col) * 2 + 1]);
                        frameSums[level] += tileValue(tile);
                        // Counts the cells of tile type 27 in each level, alongside the summed
                        // tileValue.
                        if(tile == 27) {
                            ++frameCounts[level];
                        }
                    }
                }
            }

            animTick8 = 0;

            // Failure to load the first sheet is only printed; initialized is still set, so init
            // never retries.
            try {
                currentLevel2 = 0;
                loadLevelImage();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            initialized = true;
        }

    }

    private void loadLevelImage() {
        // Skips reloading when the requested level's sheet is already loaded.
        if(lastSelectedA != currentLevel2) {
            // The old sheet reference is dropped before HostGame.freeMemory and the new load, so
            // both sheets need not be held together.
            iconSheet = null;
            HostGame.freeMemory();
            tapCount = 7;
            iconSheet = this.getImage(0 + currentLevel2);

            // The sheet is 15 tile rows high, so a 240-pixel sheet gives 16-pixel square tiles.
            tileWidth = tileHeight = iconSheet.getHeight() / 15;
            rowMetrics[0] = tileHeight >> 2;
            rowMetrics[2] = tileHeight >> 1;
            // Addition binds before the shift, so this is (half + quarter) / 2; with 16-pixel
            // tiles the metrics are 4, 6 and 8.
            rowMetrics[1] = rowMetrics[2] + rowMetrics[0] >> 1;
            byte sheetColumns = tileIcons[currentLevel2][14][1];
            // Copies sheet row 14, as wide as that level's sheetColumns entry, into a
            // one-tile-high strip used for the board background.
            backBuffer = Image.createImage(tileWidth * sheetColumns, tileHeight);
            Graphics graphics;
            (graphics = backBuffer.getGraphics()).setClip(0, 0, tileWidth * sheetColumns, BaseCanvas.counterB);
            graphics.drawImage(iconSheet, 0, -tileHeight * 14, 20);
            lastSelectedA = currentLevel2;
        }

        // Recomputed on every call, even when no reload happens.
        boardOffsetX = (tileWidth - barHalfWidth) / 2;
    }

    /**
     * Relies on mapRowsC bit 2 as left by floodReachable. From every visited cell it probes all
     * four directions and reports success as soon as probeDirection sets exitCode to 2 or 3.
     */
    private static boolean anyProbeReachesExit() {
        for(int row = 0; row < mapRows; ++row) {
            for(int col = 0; col < mapColumns; ++col) {
                if((mapRowsC[col][row] & 2) != 0) {
                    for(int dir = 0; dir < 4; ++dir) {
                        probeDirection(col, row, dir, CountK());
                        if(exitCode == 2 || exitCode == 3) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // flood fill from the player: bit 1 marks cells still to expand, bit 2 cells already visited
    private static boolean floodReachable() {
        // The outer loop repeats full scans until one finds no cell still marked to expand.
        boolean done = false;

        for(int row = 0; row < mapRows; ++row) {
            for(int col = 0; col < mapColumns; ++col) {
                mapRowsC[col][row] = 0;
            }
        }

        mapRowsC[entityCol[0]][entityRow[0]] |= 1;
        while(!done) {
            done = true;

            for(int row = 0; row < mapRows; ++row) {
                for(int col = 0; col < mapColumns; ++col) {
                    if((mapRowsC[col][row] & 1) != 0) {
                        done = false;
                        mapRowsC[col][row] &= ~1;
                        mapRowsC[col][row] |= 2;
                        byte tile;
                        // Succeeds as soon as an expanded cell satisfies fullCheck or holds tile
                        // 19 or 27; the remaining marks are then left as they are.
                        if(fullCheck(tile = tileAt(col, row), CountK()) || tile == 19 || tile == 27) {
                            return true;
                        }

                        if(row - 1 >= 0) {
                            markReachable(mapRowsC, col, row, col, row - 1);
                        }

                        if(row + 1 < mapRows) {
                            markReachable(mapRowsC, col, row, col, row + 1);
                        }

                        if(col - 1 >= 0) {
                            markReachable(mapRowsC, col, row, col - 1, row);
                        }

                        if(col + 1 < mapColumns) {
                            markReachable(mapRowsC, col, row, col + 1, row);
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * A neighbour is queued only if it passes fullCheck or is tile 0 or 19, canStep allows the
     * move from the source cell, and it has not been visited. Queuing a cell that is already
     * pending just sets bit 1 again.
     */
    private static void markReachable(byte[][] marks, int fromCol, int fromRow, int col, int row) {
        byte tile = tileAt(col, row);
        if((fullCheck(tile, CountK()) || tile == 0 || tile == 19) && canStep(col, row, fromCol, fromRow) && (marks[col][row] & 2) == 0) {
            marks[col][row] |= 1;
        }

    }

    /**
     * The probe search runs only when the flood fill fails, since it needs the fill's visited
     * marks.
     */
    private static void updateSolvable() {
        if(floodReachable()) {
            exitFLAG = false;
        } else if(anyProbeReachesExit()) {
            exitFLAG = false;
        } else {
            exitFLAG = true;
        }
    }

    /**
     * Ordinary tiles come in runs of four per group: tile 7 gives group (7 - 1) / 4 = 1. Tiles 24,
     * 25, 26, 17 and 19 are mapped to fixed groups.
     */
    private static byte tileGroup(int tile) {
        if(tile == 24) {
            return 0;
        } else if(tile == 25) {
            return 2;
        } else if(tile == 26) {
            return 1;
        } else if(tile == 19) {
            return -1;
        } else {
            return tile == 17 ? 4 : (byte) ((tile - 1) / 4);
        }
    }

    /**
     * Pairs with tileGroup: tile 7 gives variant (7 - 1) % 4 = 2. Tiles 24, 25, 26 and 17 are
     * fixed, and tile 17 gives 4 here as well.
     */
    private static byte tileVariant(int tile) {
        if(tile == 24) {
            return 1;
        } else if(tile == 25) {
            return 0;
        } else if(tile == 26) {
            return 2;
        } else {
            return tile == 17 ? 4 : (byte) ((tile - 1) % 4);
        }
    }

    /**
     * Resets every overlay value from 20 to 23 to 0 and leaves all other overlays unchanged.
     */
    private static void clearMarkers() {
        for(int col = 0; col < mapColumns; ++col) {
            for(int row = 0; row < mapRows; ++row) {
                byte overlay;
                if((overlay = cellOverlays[col][row]) >= 20 && overlay <= 23) {
                    cellOverlays[col][row] = 0;
                }
            }
        }

    }

    private static void updateAndDrawBoard(Graphics graphics) {
        elapsedTime = (int) (elapsedTime + BaseCanvas.timestampC);
        byte sheetRows = 15;
        int interval = 180;
        // Level 0 animates twice as often, every 90 accumulated time units instead of 180.
        if(currentLevel2 == 0) {
            interval = 90;
        }

        if(elapsedTime >= interval) {
            if(currentLevel2 == 0) {
                // On level 0, nextSlotId stays at -1 until a 1-in-20 roll starts it. It then
                // advances once per step until it passes mapColumns + 1 and goes back to -1.
                if(nextSlotId == -1) {
                    if(BaseCanvas.randomInt(20) == 0) {
                        ++nextSlotId;
                    }
                } else {
                    ++nextSlotId;
                    if(nextSlotId > mapColumns + 1) {
                        nextSlotId = -1;
                    }
                }
            }

            if(currentLevel2 == 2) {
                ++animPhase;
                if(animPhase >= tileIcons[currentLevel2][10][1]) {
                    animPhase = 0;
                }
            }

            elapsedTime = 0;

            for(int col = 0; col < mapColumns; ++col) {
                for(int row = 0; row < mapRows; ++row) {
                    byte tile = cellTypes[col][row];
                    // Column 0 of a tile's icon row selects its animation mode; -1 means static,
                    // so the frame is held at 0.
                    if(tileIcons[currentLevel2][tile][0] == -1) {
                        cellState[col][row] = 0;
                    } else {
                        // Mode 4 advances to its cellTimers limit and then holds, with a 1-in-100
                        // chance of restarting. A frame whose phase entry is non-negative waits
                        // until (animPhase + col + row) matches it, so cells play in step with the
                        // diagonal wave.
                        if(tileIcons[currentLevel2][tile][0] == 4) {
                            ++cellState[col][row];
                            if(cellState[col][row] >= cellTimers[col][row]) {
                                if(BaseCanvas.randomInt(100) == 0) {
                                    cellState[col][row] = 0;
                                } else {
                                    --cellState[col][row];
                                }
                            }

                            byte phase;
                            if((phase = tileIcons[currentLevel2][tile][cellState[col][row] + 2]) >= 0 && (animPhase + col + row) % tileIcons[currentLevel2][10][1] != phase) {
                                --cellState[col][row];
                            }
                        } else if(tileIcons[currentLevel2][tile][0] == 3) {
                            --cellTimers[col][row];
                            if(cellTimers[col][row] <= 0) {
                                ++cellState[col][row];
                                cellTimers[col][row] = (byte) (10 + BaseCanvas.randomInt(20));
                                if(cellState[col][row] >= tileIcons[currentLevel2][tile][1]) {
                                    cellState[col][row] = 0;
                                }
                            }
                        } else if(tileIcons[currentLevel2][tile][0] == 1) {
                            if(cellState[col][row] == 0) {
                                if(BaseCanvas.randomInt(levelIconIds[tile]) == 0 && Math.abs(entityCol[0] - col) + Math.abs(entityRow[0] - row) >= 3) {
                                    ++cellState[col][row];
                                }
                            } else {
                                ++cellState[col][row];
                                if(cellState[col][row] >= cellTimers[col][row]) {
                                    cellState[col][row] = 0;
                                }
                            }
                        } else if(tileIcons[currentLevel2][tile][0] == 5) {
                            // Mode 5 follows the level 0 sweep along diagonals: with nextSlotId 5,
                            // cell (2, 1) shows frame 2. Values below 0 or past the frame count
                            // show frame 0.
                            cellState[col][row] = (byte) (nextSlotId - col - row);
                            if(cellState[col][row] < 0) {
                                cellState[col][row] = 0;
                            } else if(cellState[col][row] >= tileIcons[currentLevel2][tile][1]) {
                                cellState[col][row] = 0;
                            }
                        } else if(cellState[col][row] < cellTimers[col][row]) {
                            ++cellState[col][row];
                        } else if(tileIcons[currentLevel2][tile][0] == 0) {
                            cellState[col][row] = 0;
                        } else if(cellState[col][row] > 0) {
                            cellState[col][row] = 0;
                            cellTimers[col][row] = 0;
                        }

                        // An idle cell with no timer may, at 1-in-levelIconIds[tile] odds, get a
                        // limit of frame count minus 1, which starts its next play.
                        if(cellState[col][row] == 0 && cellTimers[col][row] == 0 && BaseCanvas.randomInt(levelIconIds[tile]) == 0) {
                            cellTimers[col][row] = (byte) (tileIcons[currentLevel2][tile][1] - 1);
                        }
                    }
                }
            }
        }

        graphics.setClip(0, scrollY, mapColumns * tileWidth, BaseCanvas.counterB - BaseCanvas.scratchB);
        int width = backBuffer.getWidth();

        // Repeats the background strip across the whole board width.
        for(int x = 0; x < mapColumns * tileWidth; x += width) {
            graphics.drawImage(backBuffer, x, -tileHeight, 20);
        }

        for(int col = 0; col < mapColumns; ++col) {
            for(int row = 0; row < mapRows; ++row) {
                // only cells inside the visible area are drawn
                if(col * tileWidth >= scrollX - tileWidth && col * tileWidth < scrollX + BaseCanvas.counterA && row * tileHeight >= scrollY - tileHeight && row * tileHeight < scrollY + BaseCanvas.counterB) {
                    try {
                        // On level 2 every visible cell first gets the tile 10 wave frame for its
                        // diagonal phase. Tile 10 is then not drawn again, and tile 9 is skipped
                        // while its state is -1.
                        if(currentLevel2 == 2) {
                            BaseCanvas.drawTile(graphics, col * tileWidth, row * tileHeight, tapCount, sheetRows, (animPhase + col + row) % tileIcons[currentLevel2][10][1], 10, iconSheet);
                        }

                        byte tile = cellTypes[col][row];
                        byte state = cellState[col][row];

                        if(currentLevel2 == 2 && tile == 9) {
                            if(state != -1) {
                                BaseCanvas.drawTile(graphics, col * tileWidth, row * tileHeight, tapCount, sheetRows, tileIcons[currentLevel2][tile][state + 2], tile, iconSheet);
                            }
                        } else if(currentLevel2 != 2 || tile != 10) {
                            // The sheet column comes from the cell's state offset by 2 in its icon
                            // row, and the sheet row is the tile type.
                            BaseCanvas.drawTile(graphics, col * tileWidth, row * tileHeight, tapCount, sheetRows, tileIcons[currentLevel2][tile][state + 2], tile, iconSheet);
                        }
                    } catch (Exception ex) {
                        // A failed cell is printed with its coordinates, and the remaining cells
                        // are still drawn.
                        System.out.println(new StringBuffer().append("whoops ").append(col).append(" and ").append(row).append(" ").append(ex).toString());
                    }
                }
            }
        }

    }
}
