/*
 * Handles screen changes, per-screen image memory, the map screen's update and the scrolling
 * camera for the game canvas. changeState is the one way to switch screens: it runs the old
 * screen's leave step, drops and loads image groups chosen through stateFlags, then sets up the
 * new screen and its menu labels. updateMap runs each frame on the map screen: it reacts to
 * selection keys, records best results, then calls centerCamera and after it updateCamera. Nearly
 * all data sits in static fields shared with the rest of the game, so the order of these calls
 * decides what each step sees.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Extends ResourceCanvas for image loading, string display and key state; almost every field is
 * static, so screen state is shared by all code that reads it.
 */
final class GameScreen extends ResourceCanvas
{
    /**
     * Switches to screen state next. The order matters: the old state's leave step runs first,
     * then images the next state does not need are dropped before new ones load, then the new
     * state is set up, and only at the end does screenState become next. Any exception inside is
     * swallowed, so later setup steps are skipped but cursor is still reset.
     */
    public final void changeState(int next)
    {
        // Clears per-slot offsets and direction flags so values from the previous screen do not
        // carry over.
        for (int i = 0; i < itemOffsets.length; i++)
        {
            itemOffsets[i] = 0;
            slotFlags[i] = false;
        }
        footerOffset = 0;
        footerForward = false;
        for (int i = 0; i < headerOffsets.length; i++)
        {
            headerOffsets[i] = 0;
            headerForward[i] = false;
        }
        try
        {
            ResourceCanvas.resetFlags();
            // State 15 returns here, before any image change or label setup, so it keeps the
            // current images and labels and also skips the cursor reset after the try block.
            if (next == 15)
            {
                screenState = next;
                return;
            }
            alphaLevel = 85;
            // Entering 0, 9, 11 or 12 stops the current track; state 9 starts its own track
            // further down.
            if (next == 0 || next == 9 || next == 11 || next == 12)
                AudioPlayer.setTrack(-1);
            // -1 marks both slots inactive; updateCamera treats any other deathState value as a
            // reason to mark the camera dirty and to block panning.
            deathState[0] = -1;
            deathState[1] = -1;
            dragY[0] = -1;
            dragY[1] = -1;
            // previousScreen keeps the old state for the leave step and for stateFlags; meanwhile
            // screenState holds 20, which stateFlags maps to no image group.
            int previousScreen = screenState;
            screenState = 20;
            // Leave step: each case decides from next whether the old screen's data survives.
            // Moves between linked states, such as 9 and 10 or 17 and 18, or into 27 to 29, keep
            // it; any other target drops it.
            switch (previousScreen)
            {
                case 0:
                case 1:
                case 2:
                case 8:
                    // Inside the group 0, 1, 2, 8 the layout is kept when going to 1, 2 or 8;
                    // going to 0 or out of the group calls initLayout(false).
                    if (!(next == 1 || next == 2 || next == 8))
                        initLayout(false);
                    break;
                case 4:
                    AudioPlayer.setTrack(-1);
                    HostGame.cleanup();
                    break;
                case 9:
                    // Leaving 9 stores the first entity's column and row and saves them before
                    // hasCellTable may be cleared.
                    musicTrack = entityCol[0];
                    maxLevel2 = entityRow[0];
                    saveGame(false);
                    if (next != 10 && next != 27 && next != 28 && next != 29)
                        hasCellTable = false;
                    break;
                case 10:
                    if (next != 9 && next != 19 && next != 27 && next != 28 && next != 29)
                        hasCellTable = false;
                    break;
                case 17:
                    if (next != 18 && next != 27 && next != 28 && next != 29)
                    {
                        hasBonusLevel = false;
                        releaseImages();
                    }
                    break;
                case 18:
                    if (next != 17 && next != 19 && next != 27 && next != 28 && next != 29)
                    {
                        hasBonusLevel = false;
                        releaseImages();
                    }
                    break;
            }
            HostGame.cleanup();
            if (!isActionState(screenState) && isActionState(next))
                alphaLevel = 50;
            // unloadImages runs before loadImages, with HostGame.cleanup between, so references to
            // images the next state does not need are dropped before new ones are requested.
            unloadImages(previousScreen, next);
            HostGame.cleanup();
            loadImages(previousScreen, next);
            switch (next)
            {
                // Entering 0 sets soundOn2, so stateFlags(19) falls back to group 4 when nothing
                // more specific is set, and the level for currentZone and currentWorld is rebuilt
                // and laid out fresh.
                case 0:
                    overlayVisible = false;
                    soundOn2 = true;
                    resetLevel(currentZone, currentWorld);
                    initLayout(true);
                    cursorState = 0;
                    enemyDelays[0] = 21;
                    setupItem(2, 0);
                    setMenuLabels(1, 0);
                    break;

                case 1:
                    initLayout(true);
                    setMenuLabels(1, 0);
                    break;

                case 2:
                    setupItem(3, 0);
                    setMenuLabels(2, -1);
                    break;

                case 4:
                    if (screenState != 15)
                        setBackgroundState(2);
                    setMenuLabels(2, -1);
                    break;

                case 5:
                    // Entering 5 clears soundOn2, so a later state 19 no longer falls back to
                    // group 4.
                    soundOn2 = false;
                    AudioPlayer.setTrack(-1);
                    setMenuLabels(2, 6);
                    break;

                case 6:
                    setMenuLabels(2, 3);
                    break;

                case 7:
                    setMenuLabels(2, 3);
                    break;

                case 8:
                case 10:
                case 18:
                    AudioPlayer.setTrack(-1);
                    setMenuLabels(2, -1);
                    break;

                case 9:
                    // soundOn acts once: the first entry copies bestScore into currentWorld and
                    // clears the flag, so later entries keep the world set on the map.
                    if (soundOn)
                    {
                        currentWorld = bestScore;
                        soundOn = false;
                    }
                    hasCellTable = true;
                    // A world's map zone is 70 plus its index, so world 2 uses zone 72; zones
                    // picked from cells in updateMap start at 74.
                    currentZone = 70 + currentWorld;
                    resetLevel(currentZone, currentWorld);
                    initLayout(true);
                    cursorState = 0;
                    audio.play(0 + currentWorld, true);
                    // Labels depend on whether the first entity already stands on a cell or on a
                    // cellTripleTable row; both finders return -1 when nothing matches.
                    if (findTripleIndexAlt(currentWorld, entityCol[0], entityRow[0]) == -1 && findCellIndex(currentWorld, entityCol[0], entityRow[0]) == -1)
                        setMenuLabels(-1, 0);
                    else
                        setMenuLabels(2, 0);
                    // Coming from 9 itself, the position is saved again after resetLevel and
                    // initLayout have run, since the leave step saved the position from before
                    // them.
                    if (previousScreen == 9)
                    {
                        musicTrack = entityCol[0];
                        maxLevel2 = entityRow[0];
                        saveGame(false);
                    }
                    cameraDirty = true;
                    break;

                case 11:
                    ((ResourceCanvas)this).showStrings(124 + lastCursor, ResourceCanvas.counterA - 8);
                    setMenuLabels(-1, 3);
                    break;

                case 12:
                    ((ResourceCanvas)this).showStrings(110 + lastCursor, ResourceCanvas.counterA - 8);
                    wrapText((new StringBuffer()).append("\nVersion ").append(HostGame.version).toString());
                    setMenuLabels(-1, 3);
                    break;

                case 13:
                    ((ResourceCanvas)this).showStrings(110 + lastCursor, ResourceCanvas.counterA - 8);
                    wrapText((new StringBuffer()).append("\nVersion ").append(HostGame.version).toString());
                    // State 13 shares the text of 12 but also sets lineCount to the negative of
                    // counterB.
                    ResourceCanvas.lineCount = -ResourceCanvas.counterB + 0;
                    setMenuLabels(-1, -1);
                    break;

                case 14:
                    setMenuLabels(2, -1);
                    break;

                case 16:
                    setMenuLabels(2, 3);
                    break;

                case 17:
                    // This reads AnimObj.trailSpacing before it is reassigned below, so it uses
                    // the value left by the previous scene.
                    currentLevel = AnimObj.trailSpacing / maxLevel;
                    hasBonusLevel = true;
                    // Returning from 18 with compactLayout set replays the current track with its
                    // current looping flag.
                    if (previousScreen == 18 && compactLayout)
                        audio.play(AudioPlayer.currentTrack(), AudioPlayer.isLooping());
                    // Without compactLayout the scene uses the five images of the current world,
                    // from 31 + 5 * currentWorld on. For world 2 the base is 41, whose height and
                    // width give doorHeight and baseX, and bgLayers gets 44, 43 and 42 in that
                    // order.
                    if (!compactLayout)
                    {
                        doorHeight = images[31 + 5 * currentWorld].getHeight();
                        baseX = images[31 + 5 * currentWorld].getWidth();
                        // baseY places the base image so its bottom meets counterB minus scratchB.
                        baseY = ResourceCanvas.counterB - doorHeight - ResourceCanvas.scratchB;
                        bgLayers = new Image[3];
                        bgLayers[0] = images[34 + 5 * currentWorld];
                        bgLayers[1] = images[33 + 5 * currentWorld];
                        bgLayers[2] = images[32 + 5 * currentWorld];
                        // barValues keeps each layer's width in the same order as bgLayers.
                        barValues = new int[3];
                        barValues[0] = bgLayers[0].getWidth();
                        barValues[1] = bgLayers[1].getWidth();
                        barValues[2] = bgLayers[2].getWidth();
                        AnimObj.blinkImage = ((ResourceCanvas)this).getImage(64);
                        AnimObj.swayImage = ((ResourceCanvas)this).getImage(63);
                        AnimObj.splashImage = ((ResourceCanvas)this).getImage(54);
                        // sparkImage is set to a quarter of the splash image height and spareT to
                        // an eleventh of the trail image height.
                        AnimObj.sparkImage = AnimObj.splashImage.getHeight() / 4;
                        AnimObj.trailImage = ((ResourceCanvas)this).getImage(53);
                        AnimObj.spareT = AnimObj.trailImage.getHeight() / 11;
                        // shadowY is one eleventh of the trail image height above the top of the
                        // world's base image, measured up from counterB minus scratchB.
                        AnimObj.shadowY = ResourceCanvas.counterB - ResourceCanvas.scratchB - images[31 + 5 * currentWorld].getHeight() - AnimObj.trailImage.getHeight() / 11;
                        AnimObj.worldImage = ((ResourceCanvas)this).getImage(59 + currentWorld);
                        effects = new Vector();
                        animTick = 0;
                        AnimObj.spareI = -1;
                        AnimObj.trailSpacing = labelSpacing * 3 / 2;
                        AnimObj.gapOffset = 0;
                        // Only rows of stageData[animIndex] whose first entry is -1 make effects.
                        // Entries 1 and 3 go to the constructor, entry 2 becomes objState, and
                        // entries 3 to 5 become posX, posY and velX.
                        for (int i = 0; i < stageData[animIndex].length; i++)
                            if (stageData[animIndex][i][0] == -1)
                            {
                                effects.addElement(new AnimObj(stageData[animIndex][i][1], stageData[animIndex][i][3]));
                                AnimObj t = (AnimObj)effects.lastElement();
                                t.objState = stageData[animIndex][i][2];
                                switch (t.objType)
                                {
                                    case 0:
                                        // Type 0 entries only set shared values and skip the position setup below
                                        switch (stageData[animIndex][i][2])
                                        {
                                            case 0:
                                                AnimObj.leftNeighbor = findFirstSprite(stageData[animIndex][i][3]);
                                                AnimObj.rightNeighbor = null;
                                                continue;

                                            case 1:
                                                AnimObj.leftNeighbor = findFirstSprite(stageData[animIndex][i][3]);
                                                // -1 in entry 4 means there is no right neighbour.
                                                if (stageData[animIndex][i][4] == -1)
                                                    AnimObj.rightNeighbor = null;
                                                else
                                                    AnimObj.rightNeighbor = findFirstSprite(stageData[animIndex][i][4]);
                                                continue;

                                            // With entry 3 at -1, cameraX is derived: for
                                            // sumRowPlaced 3, trailSpacing 30, counterA 240 and
                                            // entry 4 of 10 it is 1000 - 90 - 240 + 10 = 680. Any
                                            // other entry 3 is used as cameraX directly.
                                            case 2:
                                                if (stageData[animIndex][i][3] == -1)
                                                    AnimObj.cameraX = 1000 - sumRowPlaced(currentWorld) * AnimObj.trailSpacing - ResourceCanvas.counterA + stageData[animIndex][i][4];
                                                else
                                                    AnimObj.cameraX = stageData[animIndex][i][3];
                                                continue;

                                            default:
                                                continue;
                                        }

                                    case 1:
                                        // The trail count comes from sumRowPlaced only in scene 0;
                                        // a type 1 object in state 0 starts at frame 2.
                                        if (animIndex == 0)
                                            AnimObj.trailCount = sumRowPlaced(currentWorld);
                                        else
                                            AnimObj.trailCount = 0;
                                        if (t.objState == 0)
                                            t.frame = 2;
                                        break;
                                }
                                t.posX = stageData[animIndex][i][3];
                                t.posY = stageData[animIndex][i][4];
                                t.velX = stageData[animIndex][i][5];
                            }
                    }
                    // Track and labels per scene: scene 1 plays track 9; scene 0 plays 5 or 4 by
                    // branchChoice, but keeps the running track when coming back from 18; any
                    // other scene plays 4. isPaused changes the labels only for branch 1.
                    if (animIndex == 1)
                    {
                        audio.play(9, true);
                        setMenuLabels(-1, 4);
                    } else
                    if (animIndex == 0)
                    {
                        if (branchChoice == 1)
                        {
                            if (previousScreen != 18)
                                audio.play(5, true);
                            if (isPaused)
                                setMenuLabels(5, 0);
                            else
                                setMenuLabels(1, 0);
                        } else
                        {
                            if (previousScreen != 18)
                                audio.play(4, true);
                            setMenuLabels(-1, 0);
                        }
                    } else
                    {
                        audio.play(4, true);
                        setMenuLabels(-1, -1);
                    }
                    break;

                case 19:
                    setMenuLabels(2, 3);
                    break;

                case 24:
                    setMenuLabels(2, -1);
                    break;

                case 25:
                    setMenuLabels(2, 3);
                    break;

                case 26:
                    setMenuLabels(2, -1);
                    break;

                case 27:
                case 28:
                case 29:
                    // States 27 to 29 store the screen they were opened from in activeSlot.
                    activeSlot = previousScreen;
                    setMenuLabels(2, -1);
                    break;
            }
            // screenState becomes next only here, after all setup; lastFrameTime restarts timing
            // from now and key state is reset.
            paused = true;
            screenState = next;
            animTick2 = 0;
            lastFrameTime = System.currentTimeMillis();
            ((ResourceCanvas)this).resetAllKeys();
        }
        catch (Exception e) { }
        // Runs after the try block, also after a swallowed exception, but not after the early
        // return for state 15.
        cursor = 0;
    }

    // Bitmask of the image groups a screen state needs
    private static byte stateFlags(int state)
    {
        // Each state maps to one bit: 4 for 0, 1, 2, 8 and 27 to 29, 16 for 4, 1 for the listed
        // single states, 2 for 9 and 10, 8 for 17 and 18. An image slot belongs to a state when
        // its tileWidths mask shares that bit. Unknown states, including 20 during a change and
        // the starting -1, give 0.
        return switch (state) {
            case 0, 1, 2, 8 -> 4;
            case 4 -> 16;
            case 5, 6, 7, 11, 12, 13, 14, 15, 16, 24, 25, 26 -> 1;
            case 9, 10 -> 2;
            case 17, 18 -> 8;
            // State 19 takes the group of the screen it was opened from: the bonus scene first,
            // then the cell table, then soundOn2, else 1. Since 10 and 18 keep their flags on the
            // way to 19, it keeps their images.
            case 19 -> {
                if (hasBonusLevel)
                    yield 8;
                if (hasCellTable)
                    yield 2;
                if (soundOn2)
                    yield 4;
                yield 1;
            }
            case 27, 28, 29 -> 4;
            default -> 0;
        };
    }

    // Frees every image the next state does not need
    private void unloadImages(int state, int next)
    {
        // Slot i is kept only when its mask shares a bit with the next state's flag. Both branches
        // below clear the slot, so anything the next state does not need is released whether or
        // not the previous state used it. Example: mask 6 going from state 0 (4) to 9 (2) is kept,
        // while mask 4 is cleared.
        byte prev = stateFlags(state);
        byte curr = stateFlags(next);
        for (int i = 0; i < tileWidths.length; i++)
        {
            boolean wasLoaded = (byte)(tileWidths[i] & prev) != 0;
            boolean needNow = (byte)(tileWidths[i] & curr) != 0;
            if (wasLoaded && !needNow)
            {
                // Slots 4 and 18 stand for the whole cursorImages and altImages arrays, not single
                // images.
                if (i == 4)
                {
                    for (int j = 0; j < cursorImages.length; j++)
                        cursorImages[j] = null;
                } else
                if (i == 18)
                {
                    for (int j = 0; j < altImages.length; j++)
                        altImages[j] = null;
                } else
                if (images[i] != null)
                    images[i] = null;
            } else
            if (!wasLoaded && !needNow)
                if (i == 4)
                {
                    for (int j = 0; j < cursorImages.length; j++)
                        cursorImages[j] = null;
                } else
                if (i == 18)
                {
                    for (int j = 0; j < altImages.length; j++)
                        altImages[j] = null;
                } else
                if (images[i] != null)
                    images[i] = null;
        }

        // buttonImages is emptied on every change, whatever the flags.
        if (buttonImages != null)
        {
            for (int i = 0; i < buttonImages.length; i++)
                buttonImages[i] = null;

        }
    }

    // Loads the images the next state needs and the previous one did not
    private void loadImages(int state, int next)
    {
        int flag = 0;
        int flag2 = 0;
        byte prev = stateFlags(state);
        byte curr = stateFlags(next);
        for (int i = 0; i < tileWidths.length; i++)
        {
            boolean wasLoaded = (byte)(tileWidths[i] & prev) != 0;
            boolean needNow = (byte)(tileWidths[i] & curr) != 0;
            // Loads only slots the next state needs and the previous state's bit did not cover;
            // slots 0 to 3 are never loaded here. A mask of 6 going from state 0 to 9 counts as
            // already loaded and is skipped.
            if (!needNow || wasLoaded || i == 0 || i == 1 || i == 2 || i == 3)
                continue;
            if (i == 4)
            {
                loadLeonImages();
                continue;
            }
            if (i == 18)
            {
                loadBabyImages();
            } else
            if (i >= 31 && i <= 50)
            {
                // Only the images of the current world are loaded
                if (currentWorld == 0)
                {
                    // World w owns slots 31 + 5w to 35 + 5w, so world 3 loads 46 to 50 and the
                    // slots of other worlds stay null.
                    if (31 <= i && i <= 35 && images[i] == null)
                        images[i] = ((ResourceCanvas)this).getImage(i);
                } else
                if (currentWorld == 1)
                {
                    if (i >= 36 && i <= 40 && images[i] == null)
                        images[i] = ((ResourceCanvas)this).getImage(i);
                } else
                if (currentWorld == 2)
                {
                    if (i >= 41 && i <= 45 && images[i] == null)
                        images[i] = ((ResourceCanvas)this).getImage(i);
                } else
                if (currentWorld == 3 && i >= 46 && i <= 50 && images[i] == null)
                    images[i] = ((ResourceCanvas)this).getImage(i);
            } else
            if (images[i] == null)
                images[i] = ((ResourceCanvas)this).getImage(i);
        }

    }

    /**
     * Loads slots 12, 6, 19 and 9 and both variant arrays directly, without stateFlags.
     */
    private void loadBaseImages()
    {
        images[12] = ((ResourceCanvas)this).getImage(12);
        images[6] = ((ResourceCanvas)this).getImage(6);
        loadLeonImages();
        loadBabyImages();
        images[19] = ((ResourceCanvas)this).getImage(19);
        images[9] = ((ResourceCanvas)this).getImage(9);
    }

    /**
     * Fills the missing entries of cursorImages from resource 4. Entry 2 is loaded with no buffer;
     * every other entry gets a buffer built from colorPalettes. Entries already present are kept.
     */
    private void loadLeonImages()
    {
        System.out.println("Loading Leon Image");
        for (int i = 0; i < cursorImages.length; i++)
            if (cursorImages[i] == null)
                if (i == 2)
                {
                    cursorImages[i] = ((ResourceCanvas)this).loadImage(4, null);
                } else
                {
                    try
                    {
                        // Pairs each color of palette 2 with the matching color of palette i
                        int j = 0;
                        // The buffer holds twice the row count times the row length of palette 2,
                        // so 2 * 3 * 3 = 18 ints. Rows are interleaved: row 0 of palette 2, row 0
                        // of palette i, then row 1 of each, and so on. This needs palette i to
                        // have the same shape as palette 2.
                        int buf[] = new int[2 * colorPalettes[2].length * colorPalettes[2][0].length];
                        for (int y = 0; y < colorPalettes[2].length; y++)
                        {
                            System.arraycopy(colorPalettes[2][y], 0, buf, j, colorPalettes[2][y].length);
                            j += colorPalettes[2][y].length;
                            System.arraycopy(colorPalettes[i][y], 0, buf, j, colorPalettes[i][y].length);
                            j += colorPalettes[i][y].length;
                        }

                        cursorImages[i] = ((ResourceCanvas)this).loadImage(4, buf);
                    }
                    catch (Exception exception)
                    {
                        // A failure leaves that entry null, so a later call tries it again.
                        System.out.println((new StringBuffer()).append("Error ").append(exception).toString());
                    }
                }

    }

    /**
     * Does the same as loadLeonImages but for altImages from resource 18; entry 2 again loads with
     * no buffer.
     */
    private void loadBabyImages()
    {
        System.out.println("Loading Baby Image");
        for (int i = 0; i < altImages.length; i++)
            if (altImages[i] == null)
                if (i == 2)
                {
                    altImages[i] = ((ResourceCanvas)this).loadImage(18, null);
                } else
                {
                    try
                    {
                        // Pairs each color of palette 2 with the matching color of palette i
                        int j = 0;
                        int buf[] = new int[2 * colorPalettes[2].length * colorPalettes[2][0].length];
                        for (int y = 0; y < colorPalettes[2].length; y++)
                        {
                            System.arraycopy(colorPalettes[2][y], 0, buf, j, colorPalettes[2][y].length);
                            j += colorPalettes[2][y].length;
                            System.arraycopy(colorPalettes[i][y], 0, buf, j, colorPalettes[i][y].length);
                            j += colorPalettes[i][y].length;
                        }

                        altImages[i] = ((ResourceCanvas)this).loadImage(18, buf);
                    }
                    catch (Exception exception)
                    {
                        System.out.println((new StringBuffer()).append("Error ").append(exception).toString());
                    }
                }

    }

    /**
     * Per-frame update with no manual panning: death handling, then recentring.
     */
    private void updateLayout()
    {
        updateDeath();
        centerCamera();
    }

    private void updateMap()
    {
        // Selection keys, edges 4 or 5 or toggleE, act only while hasCellTable is set.
        if (hasCellTable && (ResourceCanvas.keyPressEdge[5] || ResourceCanvas.keyPressEdge[4] || ResourceCanvas.toggleE))
        {
            int j;
            // Standing on a cell picks zone 74 plus its index and stores the index in coinCount,
            // which later indexes bestScores2 and bestTimes2. The triple lookup below still runs
            // in the same frame after this switch to state 0.
            if ((j = findCellIndex(currentWorld, entityCol[0], entityRow[0])) != -1)
            {
                coinCount = j;
                currentZone = j + 74;
                changeState(0);
                overlayVisible = false;
            }
            int k;
            // Entry 3 of the matched cellTripleTable row is a world index. If it is above
            // currentWorld, the move goes forward: when goalIndexB is below currentWorld, scene 0
            // of state 17 plays with branchChoice 0, otherwise setupItem(5, 0) runs. If not,
            // currentWorld becomes that world and state 9 is entered again, so row {10, 13, 1, 0}
            // from world 1 switches to world 0.
            if ((k = findTripleIndexAlt(currentWorld, entityCol[0], entityRow[0])) != -1)
                if (currentWorld < cellTripleTable[k][3])
                {
                    if (goalIndexB < currentWorld)
                    {
                        animIndex = 0;
                        branchChoice = 0;
                        changeState(17);
                    } else
                    {
                        setupItem(5, 0);
                    }
                } else
                {
                    currentWorld = cellTripleTable[k][3];
                    changeState(9);
                }
        }
        updateGame();
        if (isTargetReached())
        {
            // A result replaces the stored one when collectedCount is higher, or equal with a
            // higher lastTime: stored 5 and 10 gives way to 5 and 12 but not to 4 and 20. Both are
            // stored as bytes.
            lastTime = countGhosts() - 1;
            if (collectedCount > bestScores2[coinCount] || collectedCount == bestScores2[coinCount] && lastTime > bestTimes2[coinCount])
            {
                bestScores2[coinCount] = (byte)collectedCount;
                bestTimes2[coinCount] = (byte)lastTime;
                // A failed save is ignored; the new record stays in memory.
                try
                {
                    saveGame(false);
                }
                catch (Exception exception) { }
            }
            // The switch to state 2 happens whether or not a record was set.
            changeState(2);
        }
        // centerCamera must run before updateCamera, which adds the pan offset on top of the
        // centred scroll.
        centerCamera();
        updateCamera();
        if (exitRequested)
        {
            audio.play(10, false);
            setupItem(4, 0);
        }
    }

    /**
     * Opens the cell at row wallSegments[idx][2] and column wallSegments[idx][3]: it becomes type
     * 1 with state and timer cleared, and goalIndexA keeps the largest idx seen. With alt set, the
     * cursor moves there in mode 0.
     */
    private static void revealTile(int idx, boolean alt)
    {
        int br = wallSegments[idx][2];
        int bc = wallSegments[idx][3];
        goalIndexA = Math.max(goalIndexA, idx);
        cellTypes[br][bc] = 1;
        cellState[br][bc] = 0;
        cellTimers[br][bc] = 0;
        if (alt)
        {
            cursorMode = 0;
            cursorRow2 = br;
            cursorCol2 = bc;
        }
        // The cell one column to the right, if below mapRows and of type 10, becomes type 9 with
        // its timer from tileMaps[currentLevel2][9][2].
        bc++;
        if (bc < mapRows && cellTypes[br][bc] == 10)
        {
            cellTypes[br][bc] = 9;
            cellTimers[br][bc] = tileMaps[currentLevel2][9][2];
        }
    }

    /**
     * Centres the view on bestScores[0] plus half arenaHeight across and bestTimes[0] plus half
     * animFrames down. levelIndex and frameCount are the largest scrollX and scrollY; when one is
     * negative, the view is centred on that axis instead, so levelIndex -40 gives scrollX -20.
     */
    private static void centerCamera()
    {
        animOffset = bestScores[0] + arenaHeight / 2;
        hitCount = bestTimes[0] + animFrames / 2;
        if (levelIndex < 0)
        {
            scrollX = levelIndex / 2;
        } else
        {
            // Example: animOffset 500 with counterA 240 gives 380, kept if levelIndex is at least
            // 380; animOffset 100 gives -20, clamped to 0.
            scrollX = animOffset - ResourceCanvas.counterA / 2;
            if (scrollX < 0)
                scrollX = 0;
            if (scrollX > levelIndex)
                scrollX = levelIndex;
        }
        if (frameCount + tileHeight < 0)
        {
            scrollY = (frameCount - tileHeight) / 2;
        } else
        {
            // Vertically the range is -tileHeight to frameCount, and counterB minus scratchB is
            // halved for the centre.
            scrollY = hitCount - (ResourceCanvas.counterB - ResourceCanvas.scratchB) / 2;
            if (scrollY < -tileHeight)
                scrollY = -tileHeight;
            if (scrollY > frameCount)
                scrollY = frameCount;
        }
    }

    /**
     * Adds a manual pan offset, fallSpeed2 across and bonus down, to the scroll set by
     * centerCamera, and fades it out once the camera is dirty.
     */
    private static void updateCamera()
    {
        // Movement of the first entity, compared with colIds[0] and colOffsets[0], or an active
        // deathState marks the camera dirty and so starts the fade.
        if (entityCol[0] != colIds[0] || entityRow[0] != colOffsets[0] || deathState[0] != -1 || deathState[1] != -1)
            cameraDirty = true;
        int oldScrollX = fallSpeed2;
        int oldScrollY = bonus;
        // Keys 13 and 15 pan across and 11 and 16 pan down or up, by at most 4 per call and never
        // past the scroll limits. Panning is blocked while deathState[0] is active, and on an axis
        // that is centred. Example: fallSpeed2 0 and scrollX 2 with key 13 gives -min(4, 2) = -2,
        // stopping the view at 0.
        if (scrollX >= 0)
        {
            if (ResourceCanvas.keyDownState[13] && deathState[0] == -1)
                fallSpeed2 -= Math.min(4, fallSpeed2 + scrollX);
            if (ResourceCanvas.keyDownState[15] && deathState[0] == -1)
                fallSpeed2 += Math.min(4, levelIndex - fallSpeed2 - scrollX);
        }
        if (scrollY + tileHeight >= 0)
        {
            if (ResourceCanvas.keyDownState[11] && deathState[0] == -1)
                bonus -= Math.min(4, bonus + scrollY + tileHeight);
            if (ResourceCanvas.keyDownState[16] && deathState[0] == -1)
                bonus += Math.min(4, frameCount - bonus - scrollY);
        }
        // The offset is weighted by lifeCount / 12 and clamped again: fallSpeed2 -8 moves the view
        // by -8 at 12, -4 at 6 and -2 at 3.
        if (lifeCount > 0)
        {
            if (scrollX >= 0)
            {
                scrollX = scrollX + (fallSpeed2 * lifeCount) / 12;
                if (scrollX < 0)
                    scrollX = 0;
                if (scrollX > levelIndex)
                    scrollX = levelIndex;
            }
            if (scrollY >= -tileHeight)
            {
                scrollY = scrollY + (bonus * lifeCount) / 12;
                if (scrollY < -tileHeight)
                    scrollY = -tileHeight;
                if (scrollY > frameCount)
                    scrollY = frameCount;
            }
        }
        // Any pan in this call restores the full weight of 12 and clears cameraDirty, so the
        // offset holds while keys are in use.
        if (oldScrollX != fallSpeed2 || oldScrollY != bonus)
        {
            lifeCount = 12;
            cameraDirty = false;
        }
        // Once dirty, lifeCount drops by one per call; at 0 both offsets are cleared, so a pan
        // fades over 12 calls.
        if (cameraDirty && lifeCount > 0)
        {
            lifeCount--;
            if (lifeCount == 0)
            {
                fallSpeed2 = 0;
                bonus = 0;
                cameraDirty = false;
            }
        }
    }

    /**
     * Drops any manual pan at once.
     */
    private static void resetCamera()
    {
        lifeCount = 0;
        fallSpeed2 = 0;
        bonus = 0;
    }

    public static int doorHeight;
    public static int baseX;
    public static int baseY;
    public static Image bgLayers[];
    public static int barValues[];
    public static Vector effects;
    public static int animTick;
    /**
     * Starts at -1; the state 17 setup treats 1 apart and any other value the same.
     */
    public static int branchChoice = -1;
    private static boolean compactLayout;
    public static boolean paused = false;
    private static int cursor = 0;
    /**
     * Hold the first entity's column and row as saved when leaving or re-entering state 9.
     */
    private static int musicTrack = 1;
    private static int maxLevel2 = 3;
    private static int cursorState = 0;
    /**
     * Persist across changes between linked states and decide what stateFlags(19) returns.
     */
    private static boolean hasCellTable;
    private static boolean hasBonusLevel;
    public static String footerText;
    private static long lastFrameTime;
    /**
     * Two-slot arrays set to -1 on every change.
     */
    private static int deathState[];
    private static int dragY[];
    private static int enemyDelays[];
    private int lastCursor;
    private int itemOffsets[] = new int[8];
    private boolean slotFlags[] = new boolean[8];
    private int footerOffset = 0;
    private boolean footerForward = false;
    private int headerOffsets[] = new int[3];
    private boolean headerForward[] = new boolean[3];
    /**
     * Indexed by resource id: slot i is loaded with getImage(i).
     */
    public static Image images[] = new Image[69];
    public static boolean overlayVisible = false;
    public static int activeSlot = -1;
    private static Image buttonImages[] = new Image[4];
    public static int entityCol[];
    public static int entityRow[];
    public static int colIds[];
    public static int colOffsets[];
    public static int bestScores[];
    public static int bestTimes[];
    public static int mapRows;
    public static int currentLevel2 = -1;
    private static int alphaLevel = 85;
    /**
     * Four variants each; entry 2 loads without a buffer, and the others pair palette 2 with
     * palette i.
     */
    public static Image cursorImages[] = new Image[4];
    public static Image altImages[] = new Image[4];
    /**
     * Four palettes of three rows of three values; palette 2 begins every buffer.
     */
    public static final int colorPalettes[][][] = {
        {
            {
                255, 90, 99
            }, {
                222, 0, 8
            }, {
                140, 0, 0
            }
        }, {
            {
                255, 206, 0
            }, {
                239, 148, 0
            }, {
                189, 115, 0
            }
        }, {
            {
                99, 255, 66
            }, {
                33, 198, 0
            }, {
                16, 123, 0
            }
        }, {
            {
                66, 140, 255
            }, {
                0, 90, 239
            }, {
                0, 57, 165
            }
        }
    };
    public static boolean soundOn2 = false;
    public static String errorLog = null;
    public static int tileWidth;
    public static int tileHeight;
    public static int arenaHeight;
    public static int animFrames;
    public static int labelSpacing;
    public static int iconHeight;
    public static int barHalfWidth;
    public static int barHalfHeight;
    public static int animFrame2;
    public static int animPhase2;
    public static int collectedCount = 0;
    public static int lastTime = 0;
    private static int cursorMode;
    private static int cursorRow2;
    private static int cursorCol2;
    public static byte bestScores2[];
    public static byte bestTimes2[];
    public static byte cellTypes[][];
    public static byte cellState[][];
    public static byte cellTimers[][];
    public static boolean exitRequested;
    private static int goalIndexA = -1;
    private static int goalIndexB = -1;
    /**
     * Rows of four entries; updateMap uses entry 3 as the target world.
     */
    private static final int cellTripleTable[][] = {
        {
            2, 7, 0, 1
        }, {
            10, 13, 1, 0
        }, {
            3, 1, 1, 2
        }, {
            1, 1, 2, 1
        }, {
            21, 12, 2, 3
        }, {
            13, 11, 3, 2
        }, {
            13, 18, 3, 4
        }
    };
    /**
     * Set when the pan should start fading; any pan clears it.
     */
    private static boolean cameraDirty;
    public static int cursorImageHeight;
    public static int cursorImageSpacing;
    public static AudioPlayer audio;
    /**
     * Largest scrollX and scrollY; negative values centre the view on that axis.
     */
    public static int levelIndex;
    public static int frameCount;
    public static int scrollX;
    public static int scrollY;
    public static int animOffset;

    public static int hitCount;
    /**
     * Manual pan offsets and their fade weight, from 0 to 12.
     */
    public static int fallSpeed2;
    public static int bonus;
    public static int lifeCount;
    public static int animTick2 = 0;
    /**
     * -1 before the first change, so stateFlags gives 0 and the first changeState loads every
     * group the new state needs; 20 while a change is under way.
     */
    public static int screenState = -1;
    public static boolean isPaused;
    public static int frameCounter = 0;
    public static int maxLevel = 7;
    public static int currentLevel = 0;
    public static int coinCount;
    public static int currentZone;
    public static int currentWorld;
    public static int bestScore;
    public static boolean soundOn;
    public static int animIndex;

}
