/*
 * Runs the side-on stage. Each tick, updateState plays a scripted animation from stageData rows
 * keyed by a tick counter. When an armed position trigger fires, it enters a two-phase timing
 * mini-game. All state is static and shared with the AnimObj objects held in effects, which
 * findSprite looks up by type and order. In the mini-game a marker sweeps a bar and each key press
 * is judged against a randomly placed sweet spot; catches raise the damage dealt in the second
 * phase, hits drain fxCount until a win, and penalty counts down to a timeout. The draw helpers
 * render the countdown panel, the timing bar and the power bar from these same fields.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps every value static, so the static findSprite helpers and the instance methods work on one
 * shared copy of the stage state.
 */
final class GameScreen extends ResourceCanvas {
    public static AudioPlayer audio;
    public static int frameCount;
    public static int scrollY;
    public static int animOffset;
    public static int hitCount;
    public static int fallSpeed2;
    public static int bonus;
    public static int lifeCount;
    public static int tileWidth;
    public static int cursorHeight;
    public static int arenaWidth;
    public static int arenaHeight;
    public static int iconHeight;
    public static int barHalfWidth;
    public static int barHalfHeight;
    public static int animFrame2;
    public static int lastTouchY;
    public static int animCycleLength;
    public static int currentScreen = -1;
    public static long startTime = 0L;
    public static int maxLevel = 7;
    public static int currentLevel = 0;
    public static Image[] bgLayers;
    public static int doorHeight;
    public static int baseX;
    public static int baseY;
    public static int[] barValues;
    public static int animTick;
    /**
     * Live AnimObj instances. updateState calls update on every one each tick, and findSprite
     * picks by objType in insertion order, so the order here decides which object counts as the
     * first of a type.
     */
    public static Vector effects;
    /**
     * Side-on state: 0 animation, 1 skill-stop mini-game, 2 timeout, 3 win.
     **/
    public static int branchChoice = -1;
    public static int parallaxX;
    public static int bgOffsetBase;
    /**
     * Set true on entering the mini-game and false on leaving it through either the timeout or the
     * win path.
     */
    private static boolean compactLayout;
    public static int screenState = -1;
    /**
     * Keeps track of the current world the user is in.
     **/
    public static int currentWorld;
    public static int bestScore;
    public static boolean soundOn;
    public static int cellSize;
    public static int lastAnimKey = -2;
    public static int lastLevel = -1;
    public static boolean hasSave = false;
    /**
     * Only element 0 is read here. A value of -1 lets the mini-game and the end-state handlers
     * run; any other value holds them.
     */
    private static int[] deathState;
    /**
     * Only element 0 is read. A value of -1 lets the scripted animation advance, and the value 6
     * blocks the key-6 exit from animation 0.
     */
    private static int[] dragY;
    /**
     * Element 0 is set to 23 on timeout and 22 on win, just before setupItem(2, 0), so it carries
     * a parameter for that call.
     */
    private static int[] enemyDelays;
    /**
     * Element 0 is set from a script row or to 106 just before setupItem(6, 0) or setupItem(7, 0),
     * so it carries a parameter for those calls.
     */
    private static int[] enemyLinks;
    public static int[] entityCol;
    public static int[] entityRow;
    /**
     * These three are only written in the win path. The mode becomes 0, and the win object's x and
     * its baseY - posY are copied before its posX is cleared to 0.
     */
    private static int cursorMode;
    private static int cursorRow2;
    private static int cursorCol2;
    /**
     * Highest world already won. It starts at -1, so the first win in any world triggers
     * saveGame(false), while a repeat win in a lower or equal world does not.
     */
    private static int goalIndexB = -1;
    /**
     * Four columns per row. The win path reads only column 3, as the next currentWorld, from the
     * row index that findTripleIndexAlt returns.
     */
    private static final int[][] cellTripleTable = {{2, 7, 0, 1}, {10, 13, 1, 0}, {3, 1, 1, 2}, {1, 1, 2, 1}, {21, 12, 2, 3},
            {13, 11, 3, 2}, {13, 18, 3, 4}};
    public static Image bannerImage;
    public static Image barImageOff;
    public static Image barImage;
    /**
     * True during the first mini-game phase; drawTimingBar shows bannerImage over the marker while
     * it holds.
     */
    public static boolean isPaused;
    /**
     * Result of the last press. In the first phase it also decides which catch rule applies to the
     * thrown object.
     */
    public static boolean inSweetSpot;
    public static boolean ballInAir;
    /**
     * True while the type-1 object's jump is under way in the first phase; its landing ends that
     * phase.
     */
    public static boolean isMuted;
    public static boolean isVisible;
    /**
     * Direction of the meter: true means meterValue is rising, false means it is falling.
     */
    public static boolean isLocked;
    /**
     * True while the meter moves and waits for a press of key 4, key 5 or toggleE.
     */
    public static boolean isFlashing;
    /**
     * Marker offset in pixels from the bar's left edge. drawTimingBar writes it and the hit test
     * reads it.
     */
    public static int fxX;
    /**
     * Cooldown ticks in the second phase before the next meter starts; each press sets it to 5.
     */
    public static int fxY;
    /**
     * Remaining strength. It starts at sizeTable[currentWorld], hits subtract from it, and
     * reaching 0 wins.
     */
    public static int fxCount;
    public static int fxTimer;
    /**
     * Damage per hit. It is reset to 0 on entry and raised once per sweet-spot catch and once when
     * the first phase ends.
     */
    public static int fxKind;
    private static int barTileRows;
    private static int barPixelWidth;
    private static int sweetSpotWidth;
    /**
     * Marker position in the range 0 to maxTime - 1, bouncing between the two ends.
     */
    private static int meterValue;
    /**
     * Full scale of meterValue and of the bar: both the marker and the sweet-spot pixels are a
     * value times barPixelWidth divided by this.
     */
    private static int maxTime = 1000;
    /**
     * Amount meterValue moves per tick, so a full sweep from 0 to 999 takes 20 ticks.
     */
    private static int meterStep = 50;
    /**
     * Which slice of the bar is the target. A value of -1 hides it until the first random pick.
     */
    private static int sweetSpotIndex;
    /**
     * Static read through a typed null, so no instance is needed. maxTime is already 1000 here,
     * giving 1000 / 6 = 166, and maxTime / 166 = 6 is the number of slots the sweet spot can take.
     */
    private static int sweetSpotDivisor = ((GameScreen) null).maxTime / 6;
    /**
     * Countdown in ticks. It is set to priceTable[world] / 80, decremented once per mini-game
     * tick, shown as penalty * 80 milliseconds, and at 0 ends the mini-game as a timeout.
     */
    private static int penalty;
    /**
     * Per-world time limit, indexed by currentWorld and divided by 80 into ticks. For example,
     * 85000 gives 1062 ticks, which the result panel shows as 1062 * 80 = 84960 ms, that is 1:24.
     */
    private static final int[] priceTable = {85000, 115000, 110000, 115000};
    /**
     * Per-world starting fxCount and the full scale of the power bar, so the green part starts at
     * full width.
     */
    private static final int[] sizeTable = {144, 300, 250, 320};
    /**
     * Set on the final world's win when sumPlacedValues equals sumTopValues. A script event of
     * kind 12 with sub-kind 0 switches to its target animation only when this is true.
     */
    private static boolean bonusEarned;
    public static int animIndex;

    /**
     * Converts milliseconds to m:ss, padding seconds below 10. For example, 65000 gives 65 s,
     * which is 1 minute with 5 left, so "1:05". Minutes are not capped.
     */
    private static String formatTime(int ms) {
        int seconds;
        int minutes = (seconds = ms / 1000) / 60;
        int rest;
        if ((rest = seconds - minutes * 60) < 10)
            return new StringBuffer().append("").append(minutes).append(":0").append(rest).toString();
        return new StringBuffer().append("").append(minutes).append(":").append(rest).toString();
    }

    /**
     * Sizes a tile box wide enough for the image plus the widest time text, using "8:00" as the
     * width template, plus border tiles. The box is centred across counterA and centred vertically
     * in the doorHeight band that ends scratchB above the bottom of counterB.
     */
    private void drawResultPanel(Graphics graphics) {
        int boxTiles = 3 + (ResourceCanvas.textWidth(ResourceCanvas.font, "8:00") + barImage.getWidth() + 3) / cellSize;
        int boxRows = 2 + Math.max(ResourceCanvas.scratchA, barImage.getHeight()) / cellSize;
        int boxX = (ResourceCanvas.counterA - boxTiles * cellSize) / 2;
        int boxY = ResourceCanvas.counterB - ResourceCanvas.scratchB - doorHeight + (doorHeight - boxRows * cellSize) / 2;
        drawTileGrid(graphics, boxX, boxY, boxTiles, boxRows);
        // Widens the clip to the whole counterA by counterB area before the contents are drawn.
        graphics.setClip(0, 0, ResourceCanvas.counterA, ResourceCanvas.counterB);
        // Anchor 6 is LEFT | VCENTER, so the image sits one tile in from the left edge, centred on
        // the box's mid-line.
        graphics.drawImage(barImage, boxX + cellSize, boxY + boxRows * cellSize / 2, 6);
        graphics.setColor(255, 255, 255);
        // Shows the remaining countdown as penalty * 80 milliseconds, placed right of the image
        // with a 3-pixel gap.
        drawShadowedText(graphics, formatTime(penalty * 80), boxX + cellSize + barImage.getWidth() + 3, boxY + boxRows * cellSize / 2 + 0, 6, true);
    }

    /**
     * Draws the left of two panels: the bar fill, the current sweet-spot slice and a marker at
     * fxX, with bannerImage above the marker while isPaused and barImageOff otherwise. It also
     * recomputes sweetSpotWidth and fxX, which the hit test in updateState reads, so a press is
     * judged against the last drawn frame.
     */
    private void drawTimingBar(Graphics graphics, int y) {
        int tilesWide = barPixelWidth / cellSize + 2;
        System.out.println(new StringBuffer().append("messBoxTileSize=").append(cellSize).toString());
        System.out.println(new StringBuffer().append("nMiniGameBarW=").append(barPixelWidth).toString());
        Image barImg;
        if (isPaused) {
            barImg = bannerImage;
        } else {
            barImg = barImageOff;
        }
        // Splits the leftover width into three gaps for two panels. For example, counterA 240,
        // tilesWide 8 and cellSize 10 give (240 - 160) / 3 = 26.
        int barX = (ResourceCanvas.counterA - 2 * tilesWide * cellSize) / 3;
        int barY = y;
        // The frame starts 4 px left of barX and is one tile wider than the layout width.
        drawTileGrid(graphics, barX - 4, barY, tilesWide + 1, barTileRows);
        graphics.setClip(0, 0, ResourceCanvas.counterA, ResourceCanvas.counterB);
        // Centres the barPixelWidth fill inside the tile box and starts it one tile down, leaving
        // a tile of frame around it.
        int fillX = barX + (tilesWide * cellSize - barPixelWidth) / 2;
        int fillY = barY + cellSize;
        graphics.setColor(0, 0, 0);
        graphics.drawRect(fillX - 1, fillY - 1, barPixelWidth + 3, (barTileRows - 2) * cellSize + 1);
        graphics.setColor(16336747);
        graphics.fillRect(fillX, fillY, barPixelWidth, (barTileRows - 2) * cellSize);
        // Slice width in pixels. With barPixelWidth 120, this is 120 * 166 / 1000 = 19.
        sweetSpotWidth = barPixelWidth * sweetSpotDivisor / maxTime;
        // Marker offset: meterValue 500 on a 120-px bar gives 60.
        fxX = barPixelWidth * meterValue / maxTime;
        // An index of -1 means no slice has been chosen yet, so nothing is highlighted.
        if (sweetSpotIndex != -1) {
            graphics.setColor(16569637);
            graphics.fillRect(fillX + sweetSpotWidth * sweetSpotIndex, fillY, sweetSpotWidth, (barTileRows - 2) * cellSize);
        }
        graphics.setColor(0, 0, 0);
        // Two lines two pixels apart straddle the marker x, leaving a 1-pixel gap at its centre.
        graphics.drawLine(fillX + fxX - 1, fillY + 1, fillX + fxX - 1, fillY + 1 + (barTileRows - 2) * cellSize - 3);
        graphics.drawLine(fillX + fxX + 1, fillY + 1, fillX + fxX + 1, fillY + 1 + (barTileRows - 2) * cellSize - 3);
        // Anchor 20 is TOP | LEFT. With the offsets, the image is centred on the marker and sits
        // just above the bar.
        graphics.drawImage(barImg, fillX + fxX - barImg.getWidth() / 2, fillY - barImg.getHeight(), 20);
    }

    /**
     * Draws the right panel, placed after two gaps and one panel width, as a red bar whose green
     * part is fxCount as a share of sizeTable[currentWorld], with the number centred on it. For
     * example, an inner width of 40 px with fxCount 72 of 144 fills 20 px green.
     */
    private void drawPowerBar(Graphics graphics, int y) {
        int tilesWide = barPixelWidth / cellSize + 3;
        int gap;
        int boxX = (gap = (ResourceCanvas.counterA - 2 * tilesWide * cellSize) / 3) + (gap + tilesWide * cellSize);
        drawTileGrid(graphics, boxX, y, tilesWide, barTileRows);
        graphics.setClip(0, 0, ResourceCanvas.counterA, ResourceCanvas.counterB);
        int innerX = boxX + cellSize;
        int innerY = y + cellSize;
        graphics.setColor(0, 0, 0);
        graphics.drawRect(innerX - 1, innerY - 1, (tilesWide - 2) * cellSize + 1, (barTileRows - 2) * cellSize + 1);
        graphics.setColor(224, 0, 0);
        graphics.fillRect(innerX, innerY, (tilesWide - 2) * cellSize, (barTileRows - 2) * cellSize);
        graphics.setColor(0, 224, 0);
        graphics.fillRect(innerX, innerY, (tilesWide - 2) * cellSize * fxCount / sizeTable[currentWorld], (barTileRows - 2) * cellSize);
        graphics.setColor(255, 255, 255);
        // Anchor 3 is HCENTER | VCENTER; the text is raised 3 px from the bar's centre.
        drawShadowedText(graphics, new StringBuffer().append("").append(fxCount).toString(), innerX + (tilesWide - 2) * cellSize / 2,
                innerY + (barTileRows - 2) * cellSize / 2 - 3, 3, true);
    }

    /**
     * Advances one tick. It handles the key-6 shortcuts, runs the branch selected by branchChoice,
     * then updates every effect and scrolls the background. The fields set here are what the draw
     * helpers show on the next frame.
     */
    private void updateState() {
        // A key-6 press edge leaves animation 1 for state 4. In animation 0 it opens state 18 and
        // reloads the last level and save flag, but only during the script or the mini-game, and
        // not when dragY[0] is 6.
        if (animIndex == 1) {
            if (ResourceCanvas.keyPressEdge[6]) {
                changeState(4);
            }
        } else if (animIndex == 0 && (branchChoice == 1 || branchChoice == 0) && dragY[0] != 6 && ResourceCanvas.keyPressEdge[6]) {
            changeState(18);
            lastLevel = AudioPlayer.loadLastLevel();
            hasSave = AudioPlayer.loadSaveFlag();
        }
        switch (branchChoice) {
            case 0:
                try {
                    // The script moves only while dragY[0] is -1; otherwise animTick stays put and
                    // no events fire.
                    if (dragY[0] == -1) {
                        animTick++;
                        // Each stageData row is one event: column 0 is the tick it fires on and
                        // column 1 its kind or target object type. Every row whose tick equals
                        // animTick fires, so several can fire on one tick.
                        for (int ev = 0; ev < stageData[animIndex].length; ev++) {
                            if (stageData[animIndex][ev][0] == animTick) {
                                System.out.println(new StringBuffer().append("Animation event triggered... ").append(ev)
                                        .toString());
                                // Kinds 7 to 12 are control events. Kinds 7 and 8 pass column 2
                                // through enemyLinks[0] into setupItem 6 or 7, 9 calls
                                // setupItem(8, 0), 10 arms a position trigger from columns 2 to 5,
                                // 11 changes state, and 12 with sub-kind 0 jumps to the animation
                                // in column 2 if the bonus was earned.
                                if (stageData[animIndex][ev][1] == 7) {
                                    enemyLinks[0] = stageData[animIndex][ev][2];
                                    setupItem(6, 0);
                                } else if (stageData[animIndex][ev][1] == 8) {
                                    System.out.println("chat");
                                    enemyLinks[0] = stageData[animIndex][ev][2];
                                    setupItem(7, 0);
                                } else if (stageData[animIndex][ev][1] == 9) {
                                    setupItem(8, 0);
                                } else if (stageData[animIndex][ev][1] == 10) {
                                    AnimObj.spareF = stageData[animIndex][ev][2];
                                    AnimObj.spareG = stageData[animIndex][ev][3];
                                    AnimObj.spareH = stageData[animIndex][ev][4];
                                    AnimObj.spareI = stageData[animIndex][ev][5];
                                } else if (stageData[animIndex][ev][1] == 11) {
                                    changeState(stageData[animIndex][ev][2]);
                                } else if (stageData[animIndex][ev][1] == 12) {
                                    switch (stageData[animIndex][ev][3]) {
                                        case 0:
                                            if (bonusEarned) {
                                                animIndex = stageData[animIndex][ev][2];
                                                System.out.println(new StringBuffer().append("nAnim = ").append(animIndex)
                                                        .toString());
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The same row is then also applied as an object command. Column 1
                                // is taken as an objType, and for type 2 a column-4 value other
                                // than -1 picks the nth such object.
                                AnimObj obj;
                                if (stageData[animIndex][ev][1] == 2 && stageData[animIndex][ev][4] != -1) {
                                    obj = findSprite(stageData[animIndex][ev][1], stageData[animIndex][ev][4]);
                                } else {
                                    obj = findFirstSprite(stageData[animIndex][ev][1]);
                                }
                                // Rows whose type matches no object do nothing more here.
                                if (obj != null) {
                                    // Generic Action modifiers (apply to all object types)
                                    if (stageData[animIndex][ev][2] == 10) {
                                        if (stageData[animIndex][ev][3] != -1) {
                                            obj.posX = stageData[animIndex][ev][3];
                                        }
                                        if (stageData[animIndex][ev][4] != -1) {
                                            obj.posY = stageData[animIndex][ev][4];
                                        }
                                    } else {
                                        // Object-specific Action modifiers
                                        switch (obj.objType) {
                                            // For type 0, state 1 links the object between the
                                            // first objects of the types in columns 3 and 4 (4 may
                                            // be -1 for none), with an optional gap; state 2
                                            // unlinks it and optionally sets cameraX. Every branch
                                            // ends in continue, so type 0 never falls into the
                                            // type 1 case below and its velX is left alone.
                                            case 0:
                                                obj.objState = stageData[animIndex][ev][2];
                                                switch (obj.objState) {
                                                    case 1:
                                                        AnimObj.leftNeighbor = findFirstSprite(stageData[animIndex][ev][3]);
                                                        if (stageData[animIndex][ev][4] == -1) {
                                                            AnimObj.rightNeighbor = null;
                                                        } else {
                                                            AnimObj.rightNeighbor = findFirstSprite(stageData[animIndex][ev][4]);
                                                        }
                                                        if (stageData[animIndex][ev][5] != -1) {
                                                            AnimObj.gapOffset = stageData[animIndex][ev][5];
                                                        }
                                                        continue;
                                                    case 2:
                                                        AnimObj.leftNeighbor = null;
                                                        AnimObj.rightNeighbor = null;
                                                        if (stageData[animIndex][ev][3] != -1) {
                                                            AnimObj.cameraX = stageData[animIndex][ev][3];
                                                        }
                                                        continue;
                                                    default:
                                                        continue;
                                                }
                                            // For type 1, state 9 clears the swallowed and
                                            // particle counts before the frame and speed are taken
                                            // from columns 3 and 5.
                                            case 1:
                                                obj.objState = stageData[animIndex][ev][2];
                                                if (obj.objState == 9) {
                                                    AnimObj.swallowedCount = 0;
                                                    AnimObj.particleCount = 0;
                                                }
                                                obj.frame = stageData[animIndex][ev][3];
                                                obj.velX = stageData[animIndex][ev][5];
                                                break;
                                            // For type 2, column 3 is a vertical speed in state 2
                                            // and a frame number otherwise.
                                            case 2:
                                                obj.objState = stageData[animIndex][ev][2];
                                                if (obj.objState == 2) {
                                                    obj.velY = stageData[animIndex][ev][3];
                                                } else {
                                                    obj.frame = stageData[animIndex][ev][3];
                                                }
                                                obj.velX = stageData[animIndex][ev][5];
                                                break;
                                            case 3:
                                                obj.objState = stageData[animIndex][ev][2];
                                                // For type 3, state 4 stops the object on frame 7
                                                // and drops the first type-5 object, centred on the
                                                // first type-3 object, with velX -2 and velY 10.
                                                if (obj.objState == 4) {
                                                    obj.frame = 7;
                                                    obj.velX = 0;
                                                    AnimObj spawn = findFirstSprite(5);
                                                    AnimObj anchor = findFirstSprite(3);
                                                    spawn.objState = 2;
                                                    spawn.velX = -2;
                                                    spawn.velY = 10;
                                                    spawn.posX = anchor.posX - spawn.sprite.getWidth() / 2;
                                                } else if (obj.objState == 6) {
                                                    AnimObj.fillProgress = 0;
                                                    // State 6 aims all 36 particles at a point derived
                                                    // from the object's position, the target size and
                                                    // barHalfWidth and barHalfHeight. Each speed is the
                                                    // summed x and y distance divided by 10; for
                                                    // example, distances 50 and 30 give 8.
                                                    int targetX = obj.posX + (AnimObj.targetWidth - barHalfWidth) / 2;
                                                    int targetY = obj.baseY - obj.posY + (AnimObj.targetHeight - barHalfHeight) * 2 / 3;
                                                    for (int pi = 0; pi < 36; pi++) {
                                                        AnimObj.particles[pi][3] =
                                                                (targetX - AnimObj.particles[pi][0] + (targetY - AnimObj.particles[pi][1])) / 10;
                                                        System.out.println(new StringBuffer().append("anParticle[")
                                                                .append(pi).append("][3] = ").append(AnimObj.particles[pi][3])
                                                                .toString());
                                                    }
                                                } else if (obj.objState == 8) {
                                                    obj.frame = 4;
                                                    obj.velX = 0;
                                                } else if (obj.objState == 9) {
                                                    // State 9 launches the type-2 object whose index is
                                                    // in column 3 from this object's position, with an x
                                                    // speed of that index minus 4, so index 0 gives -4
                                                    // and index 1 gives -3.
                                                    AnimObj spawn;
                                                    (spawn = findSprite(2, stageData[animIndex][ev][3])).posX = obj.posX;
                                                    spawn.posY = obj.posY;
                                                    spawn.velX = stageData[animIndex][ev][3] - 4;
                                                    spawn.velY = 10;
                                                    spawn.frame = 10;
                                                    spawn.objState = 2;
                                                } else if (obj.objState == 0) {
                                                    obj.frame = stageData[animIndex][ev][3];
                                                }
                                                // Whatever branch ran, type 3 ends with velX from
                                                // column 5, replacing the 0 set in states 4 and 8.
                                                obj.velX = stageData[animIndex][ev][5];
                                                break;
                                            default:
                                                obj.objState = stageData[animIndex][ev][2];
                                                obj.frame = stageData[animIndex][ev][3];
                                                obj.velX = stageData[animIndex][ev][5];
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                        // Armed trigger: once the first object of type spareF reaches spareH
                        // pixels past the first object of type spareG, branchChoice becomes
                        // spareI. Setting spareI back to -1 disarms the trigger, so it fires once.
                        if (AnimObj.spareI != -1 && findFirstSprite(AnimObj.spareF).posX >= findFirstSprite(AnimObj.spareG).posX + AnimObj.spareH) {
                            branchChoice = AnimObj.spareI;
                            AnimObj.spareI = -1;
                            // Only entering state 1 has setup work; any other target is logged and
                            // simply kept as the new branchChoice.
                            switch (branchChoice) {
                                case 1:
                                    // Enter the SOSTATE_SKILLSTOP state.
                                    // Load any needed resources.
                                    System.out.println("Entering SOSTATE_SKILLSTOP... loading images...");
                                    bannerImage = ((ResourceCanvas) this).getImage(69);
                                    barImageOff = ((ResourceCanvas) this).getImage(68);
                                    barImage = ((ResourceCanvas) this).getImage(67);
                                    AnimObj obj;
                                    (obj = findFirstSprite(1)).velX = 0;
                                    obj.objState = 0;
                                    // Converts the time limit to ticks; for example, 115000 / 80 =
                                    // 1437 for world 1.
                                    penalty = priceTable[currentWorld] / 80;
                                    fxCount = sizeTable[currentWorld];
                                    // Starts the first phase with no sweet spot, the marker at 0,
                                    // damage 0 and nothing in flight.
                                    isPaused = true;
                                    sweetSpotIndex = -1;
                                    fxX = 0;
                                    fxKind = 0;
                                    isFlashing = false;
                                    ballInAir = false;
                                    isMuted = false;
                                    AnimObj.flagD = false;
                                    AnimObj.showTrail = false;
                                    compactLayout = true;
                                    // World 0 also calls setupItem(6, 0) with enemyLinks[0] set to
                                    // 106.
                                    if (currentWorld == 0) {
                                        enemyLinks[0] = 106;
                                        setupItem(6, 0);
                                    }
                                    audio.play(5, true);
                                    break;
                                default:
                                    System.out.println(new StringBuffer()
                                            .append("ERROR: Nothing defined for entering the state nSideOnState = ")
                                            .append(branchChoice).toString());
                                    break;
                            }
                        }
                    }
                    break;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("Error ").append(ex).toString());
                    ex.printStackTrace();
                    break;
                }
            case 1:
                // The mini-game and its countdown run only while deathState[0] is -1.
                if (deathState[0] == -1) {
                    System.out.println(new StringBuffer().append("nMiniGameTime = ").append(penalty).toString());
                    // Reaching 0 switches to the timeout state and pins penalty at 0; the
                    // decrement runs only while time is left.
                    if (penalty <= 0) {
                        System.out.println("nSideOnState = SOSTATE_TIMEOUT");
                        penalty = 0;
                        branchChoice = 2;
                        enemyDelays[0] = 23;
                        setupItem(2, 0);
                        audio.play(6, false);
                    } else {
                        penalty--;
                    }
                    // First phase while isPaused. Its block ends with a break, so the second-phase
                    // code after it runs only once isPaused is false.
                    if (isPaused) {
                        if (screenState == 17) {
                            setMenuLabels(5, 0);
                        }
                        // While the meter runs and keys 4 and 5 and toggleE are all idle,
                        // meterValue bounces between 0 and 999. For example, rising from 950 by 50
                        // reaches 1000, is clamped to 999, and turns to fall.
                        if (isFlashing) {
                            if (!ResourceCanvas.keyPressEdge[4] && !ResourceCanvas.keyPressEdge[5] && !ResourceCanvas.toggleE) {
                                int limit = maxTime - 1;
                                if (isLocked) {
                                    meterValue += meterStep;
                                    if (meterValue >= limit) {
                                        meterValue = limit;
                                        isLocked = false;
                                    }
                                } else {
                                    meterValue -= meterStep;
                                    if (meterValue <= 0) {
                                        meterValue = 0;
                                        isLocked = true;
                                    }
                                }
                            } else {
                                // A press stops the meter and throws the first type-2 object: from
                                // inside the sweet spot it flies with velX 4 and velY 12, and from
                                // outside with 3 and 26.
                                isFlashing = false;
                                isVisible = true;
                                ballInAir = true;
                                AnimObj objB;
                                (objB = findFirstSprite(2)).objState = 2;
                                AnimObj.showTrail = false;
                                // The hit test uses fxX and sweetSpotWidth from the last drawn
                                // bar; for example, width 19 and index 2 accept offsets 38 to 56.
                                if (fxX >= sweetSpotIndex * sweetSpotWidth && fxX < (sweetSpotIndex + 1) * sweetSpotWidth) {
                                    inSweetSpot = true;
                                    objB.velX = 4;
                                    objB.velY = 12;
                                } else {
                                    inSweetSpot = false;
                                    objB.velX = 3;
                                    objB.velY = 26;
                                }
                            }
                        } else {
                            // Update the movement behavior of the mini-game.
                            AnimObj objA = findFirstSprite(1);
                            AnimObj objB = findFirstSprite(2);
                            // A sweet-spot throw is caught when it is falling and below half the
                            // type-5 sprite's height, and the catch raises fxKind. A miss ends
                            // only when baseY - posY + iconHeight drops below 0.
                            if (ballInAir) {
                                if (inSweetSpot) {
                                    if (objB.velY < 0 && objB.posY < findFirstSprite(5).sprite.getHeight() >> 1) {
                                        ballInAir = false;
                                        objB.objState = 0;
                                        objB.posX = 0;
                                        objB.posY = 0;
                                        objB.velX = 0;
                                        objB.velY = 0;
                                        fxKind++;
                                    }
                                } else if (objB.baseY - objB.posY + iconHeight < 0) {
                                    ballInAir = false;
                                    objB.objState = 0;
                                    objB.posX = 0;
                                    objB.posY = 0;
                                    objB.velX = 0;
                                    objB.velY = 0;
                                }
                            } else if (isMuted && objA.velY < 0 && objA.posY < 30) {
                                isMuted = false;
                                objA.objState = 0;
                                objA.posX = 0;
                                objA.posY = 0;
                                objA.velX = 0;
                                objA.velY = 0;
                                isPaused = false;
                                fxY = 0;
                                fxKind++;
                                setMenuLabels(1, 0);
                            }
                            // With no trail motion active, the code starts another trail sequence
                            // while trailCount lasts. Otherwise, when nothing is in the air, it
                            // launches the type-1 jump and puts the first type-0 object into state
                            // 2.
                            if (!AnimObj.flagD && !AnimObj.showTrail) {
                                if (AnimObj.trailCount > 0) {
                                    AnimObj.trailCount--;
                                    AnimObj.trailBase = AnimObj.trailSpacing / 2;
                                    AnimObj.shadowOffset = -AnimObj.trailSpacing;
                                    AnimObj.showTrail = true;
                                    AnimObj.flagD = true;
                                } else {
                                    if (!ballInAir && !isMuted) {
                                        objA.objState = 2;
                                        objA.velX = 4;
                                        objA.velY = 15;
                                        isMuted = true;
                                        AnimObj objC;
                                        (objC = findFirstSprite(0)).objState = 2;
                                    }
                                }
                            }
                        }
                        // trailBase counts down to 0 and then clears flagD.
                        if (AnimObj.flagD) {
                            AnimObj.trailBase--;
                            if (AnimObj.trailBase <= 0) {
                                AnimObj.trailBase = 0;
                                AnimObj.flagD = false;
                            }
                        }
                        // shadowOffset climbs by currentLevel each tick from -trailSpacing to
                        // trailSpacing, so it advances only when currentLevel is positive.
                        if (AnimObj.showTrail) {
                            if (AnimObj.shadowOffset < AnimObj.trailSpacing) {
                                AnimObj.shadowOffset += currentLevel;
                                if (AnimObj.shadowOffset >= AnimObj.trailSpacing) {
                                    AnimObj.shadowOffset = AnimObj.trailSpacing;
                                }
                                break;
                            } else {
                                // At full offset the round waits until nothing is flying and the
                                // meter is stopped. It then rests the type-2 object trailSpacing
                                // ahead of the type-1 object and starts a new meter with a fresh
                                // slice.
                                if (ballInAir || isFlashing) {
                                    break;
                                }
                                AnimObj.showTrail = false;
                                AnimObj objA = findFirstSprite(1);
                                AnimObj objB;
                                (objB = findFirstSprite(2)).objState = 0;
                                objB.posX = objA.posX + AnimObj.trailSpacing;
                                objB.posY = 0;
                                objB.velX = 0;
                                objB.frame = 0;
                                int prevIndex = sweetSpotIndex;
                                // Repeats until the slice differs from the previous one, so the
                                // target moves between rounds.
                                do {
                                    sweetSpotIndex = ResourceCanvas.randomInt(maxTime / sweetSpotDivisor);
                                } while (sweetSpotIndex == prevIndex);
                                isFlashing = true;
                                break;
                            }
                        }
                        break;
                    }
                    // Second phase: the same meter runs, but a press now scores against fxCount
                    // and starts a 5-tick cooldown in fxY.
                    if (isFlashing) {
                        if (!ResourceCanvas.keyPressEdge[4] && !ResourceCanvas.keyPressEdge[5] && !ResourceCanvas.toggleE) {
                            int limit = maxTime - 1;
                            if (isLocked) {
                                meterValue += meterStep;
                                if (meterValue >= limit) {
                                    meterValue = limit;
                                    isLocked = false;
                                }
                                break;
                            } else {
                                meterValue -= meterStep;
                                if (meterValue <= 0) {
                                    meterValue = 0;
                                    isLocked = true;
                                }
                                break;
                            }
                        } else {
                            isFlashing = false;
                            fxY = 5;
                            // A hit subtracts fxKind, which is the number of catches plus one, so
                            // 2 catches take 3 from fxCount per hit.
                            if (fxX >= sweetSpotIndex * sweetSpotWidth && fxX < (sweetSpotIndex + 1) * sweetSpotWidth) {
                                inSweetSpot = true;
                                fxCount -= fxKind;
                                // Win: clamps fxCount to 0 and stores the type-5 object's position
                                // in cursorRow2 and cursorCol2. It then gathers the type-1 object
                                // and both type-2 objects around that object's centre, resets
                                // their state and frame, and clears its posX.
                                if (fxCount <= 0) {
                                    System.out.println("You win!");
                                    fxCount = 0;
                                    branchChoice = 3;
                                    cursorMode = 0;
                                    AnimObj win;
                                    cursorRow2 = (win = findFirstSprite(5)).posX;
                                    cursorCol2 = win.baseY - win.posY;
                                    int half = win.sprite.getWidth() / 2;
                                    AnimObj objA = findFirstSprite(1);
                                    AnimObj objB = findSprite(2, 0);
                                    AnimObj objC = findSprite(2, 1);
                                    objA.posX = win.posX + half - 12;
                                    objB.posX = win.posX + half + 8;
                                    objC.posX = win.posX + half - 22;
                                    objB.objState = 0;
                                    objC.objState = 0;
                                    objB.frame = 0;
                                    objC.frame = 0;
                                    win.posX = 0;
                                    enemyDelays[0] = 22;
                                    setupItem(2, 0);
                                    audio.play(7, false);
                                    break;
                                } else {
                                    // Otherwise the type-5 object bounces, and fxKind particles
                                    // start from its centre with random speeds.
                                    AnimObj hit;
                                    (hit = findFirstSprite(5)).objState = 2;
                                    hit.velY = 5;
                                    AnimObj hitSrc = findFirstSprite(5);
                                    AnimObj.particleCount = fxKind;
                                    for (int p = 0; p < AnimObj.particleCount; p++) {
                                        AnimObj.particles[p][0] = hitSrc.posX + hitSrc.sprite.getWidth() / 2;
                                        AnimObj.particles[p][1] = hitSrc.posY - hitSrc.sprite.getHeight() / 2;
                                        AnimObj.particles[p][2] = -4 + ResourceCanvas.randomInt(9);
                                        AnimObj.particles[p][3] = -5 + ResourceCanvas.randomInt(16);
                                    }
                                    break;
                                }
                            } else {
                                // A miss only sets fxTimer to 5 and leaves fxCount untouched.
                                inSweetSpot = false;
                                fxTimer = 5;
                                break;
                            }
                        }
                    } else {
                        // Isn't flashing
                        fxY--;
                        if (fxY <= 0) {
                            isFlashing = true;
                            int prevIndex = sweetSpotIndex;
                            do {
                                sweetSpotIndex = ResourceCanvas.randomInt(maxTime / sweetSpotDivisor);
                            } while (sweetSpotIndex == prevIndex);
                        }
                    }
                }
                break;
            case 2:
                // Timeout waits for deathState[0] to return to -1, then leaves the side-on view
                // for state 9.
                setMenuLabels(2, -1);
                if (deathState[0] == -1) {
                    compactLayout = false;
                    changeState(9);
                }
                break;
            case 3:
                setMenuLabels(2, -1);
                if (deathState[0] == -1) {
                    // Saves only when this world is higher than any won before.
                    if (goalIndexB < currentWorld) {
                        goalIndexB = currentWorld;
                        saveGame(false);
                    }
                    // World 3 is final. It shows state 20 for 600 ms, then restarts the script at
                    // animation 2 with the bonus decided by comparing the placed and top sums, and
                    // enters state 17.
                    if (currentWorld == 3) {
                        compactLayout = false;
                        changeState(20);
                        repaintNow(true);
                        try {
                            Thread.sleep(600L);
                        } catch (Exception ex) {
                            System.out.println(new StringBuffer().append("exception: ").append(ex).toString());
                        }
                        animIndex = 2;
                        branchChoice = 0;
                        bonusEarned = false;
                        if (sumPlacedValues() == sumTopValues()) {
                            bonusEarned = true;
                        }
                        changeState(17);
                        break;
                    } else {
                        // Any other world looks up its row from the first entity's column and row,
                        // then moves to the world in column 3.
                        int group = findTripleIndexAlt(currentWorld, entityCol[0], entityRow[0]);
                        if (currentWorld != 3) {
                            currentWorld = cellTripleTable[group][3];
                        }
                        System.out.println(new StringBuffer().append("<*><*><*><*> nWorld = ").append(currentWorld).toString());
                        compactLayout = false;
                        changeState(9);
                        break;
                    }
                }
                break;
            default:
                break;
        }
        // Each effect updates in turn. An exception is logged and the loop moves to the next
        // object, so one failing object cannot stop the rest.
        for (int i = 0; i < effects.size(); i++) {
            try {
                ((AnimObj) effects.elementAt(i)).update();
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("Exception 48941136: ").append(ex.toString()).toString());
            }
        }
        // The background parallax follows the camera inversely, while bgOffsetBase drifts by 2
        // every tick whatever the state.
        parallaxX = -AnimObj.cameraX;
        bgOffsetBase -= 2;
    }

    /**
     * Shorthand for the first object of a type, or null if none exists.
     */
    public static AnimObj findFirstSprite(int type) {
        return findSprite(type, 0);
    }

    /**
     * Counts objects of the given type in effects order and returns the one at position which,
     * counting from 0. It returns null when fewer than which + 1 match; for example, which 1 with
     * only one match gives null.
     */
    public static AnimObj findSprite(int type, int which) {
        int count = 0;
        for (int idx = 0; idx < effects.size(); idx++) {
            AnimObj sprite;
            if ((sprite = (AnimObj) effects.elementAt(idx)).objType == type) {
                if (count == which)
                    return sprite;
                count++;
            }
        }
        return null;
    }
}
