/*
 * Drives a game canvas whose tick() measures the frame delta, runs update(), then either handles
 * the pause overlay or dispatches input by screenState. At the end of each tick it paces frames to
 * alphaLevel ms and repaints only if the screen state did not change during the tick. Two panel
 * slots (0 and 1) are advanced by updateSlot in two stages. First the panel's kind, stored in
 * dragY, runs its counters, choices or pages. Then slotState moves the panel through its life: 0
 * bounces in, 1 is interactive, 2 slides out, and -1 is closed, where the closing action for the
 * kind runs once. Menu header and footer labels are cached by id, with save and restore pairs, and
 * a growable message log is drawn as rows.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends ResourceCanvas {
    /**
     * Extra x offset for each log row i, used only when that row's text is too wide and is drawn
     * clipped and scrolled.
     */
    private int[] itemOffsets  = new int[8];
    public static AudioPlayer audio;
    public static boolean paused2 = false;
    public static int frameCount;
    public static int animOffset;
    public static int lifeCount;
    public static boolean soundOn2 = false;
    public static int tileWidth;
    public static int tileHeight;
    public static int cursorWidth;
    public static int cursorHeight;
    public static int arenaWidth;
    public static int arenaHeight;
    public static int animFrames;
    public static int iconHeight;
    public static int barHalfWidth;
    public static int barHalfHeight;
    public static int animFrame2;
    public static String errorLog = null;
    public static int rowHeight;
    public static int bannerY;
    public static int frameCounter = 0;
    public static int currentScreen = -1, branchChoice = -1;
    private static int cursor = 0;
    /**
     * Choice index in panels of kind 4 and 5, kept within 0..2 by updateSlot and acted on when the
     * panel closes.
     */
    private static int cursorState = 0;
    /**
     * When screen 19 is left with key 6, these flags pick the next state in order: hasCellTable,
     * then hasBonusLevel, then soundOn2.
     */
    private static boolean hasCellTable , hasBonusLevel ;
    public static int animTick2 = 0;
    public static int screenState = -1;
    public static int coinCount;
    public static int currentWorld;
    public static int bestScore;
    public static boolean soundOn = false;

    /**
     * Time of the last paced frame in ms, compared against alphaLevel in tick.
     */
    private static long lastFrameTime;
    public static String headerText, footerText;
    /**
     * The current header and footer label ids. The start value -2 matches no real id, so the first
     * setMenuLabels call always takes effect.
     */
    public static int lastAnimKey = -2;
    public static int menuIdB = -2;
    /**
     * Label ids saved by saveMenuSelection and reapplied when the pause overlay is dismissed.
     */
    public static int prevState = -2;
    public static int prevKey = -2;
    public static int backupIdA = -2;
    public static int backupIdB = -2; // used to save and restore menu texts
    public static int levelIndex;

    /**
     * Per-slot arrays indexed by slot 0 or 1. slotOffset is in hundredths of a pixel above the
     * slot's resting y, and slotVelocity is added to it each frame.
     */
    private static int[] slotVelocity;
    private static int[] slotOffset;
    private static int[] slotY;
    /**
     * Slot lifecycle: 0 entering, 1 interactive, 2 leaving, -1 closed.
     */
    private static int[] slotState;
    /**
     * Holds the panel kind for each slot, not a drag position. The value -1 means no panel.
     */
    private static int[] dragY;
    private static int[] slotCount;
    private static int[] slotSecondCount;
    /**
     * Milliseconds per count step for the counters; slotTimer accumulates elapsed ms against it.
     */
    private static int[] slotInterval;
    private static int[] slotContent;
    private static int[] slotPages;
    private static int[] slotPage;
    private static long[] slotTimer;
    /**
     * Ms since a kind 7 panel last turned a page. After 3300 ms with endMode 1 it turns the page
     * without input.
     */
    private static long advanceTimer;
    private static String lifeText;
    private static String questionText2;
    private static String secondProgressText;
    private boolean cursorMoved = false;

    public static Image[] images = new Image[69];
    public static long frameStamp;
    public static boolean fullScreen = false;

    /**
     * Log capacity grows in chunks of maxLog: 9, then 18, then 27. logGrowth is the current chunk
     * multiplier.
     */
    private static int maxLog = 9;
    private static int logGrowth = 1;
    private static int[] logIds = new int[maxLog];
    private static String[] logTexts = new String[maxLog];
    /**
     * Index of the last log entry; -1 means the log is empty.
     */
    private static int lastMenuIndex = -1;
    public static int leftMargin;
    public static int logY;
    public static int[] entityCol;
    public static int[] entityRow;

    /**
     * Minimum frame duration in ms used by the pacing in tick, so at most about 11 frames per
     * second.
     */
    private static int alphaLevel = 85;
    public static int collectedCount = 0;
    public static int lastTime = 0;
    public static byte[] frameSums;
    public static byte[] frameCounts;
    public static boolean exitRequested;
    /**
     * Rows are selected by findTransition; column 3 of the chosen row becomes the next
     * currentWorld.
     */
    private static final int[][] cellTripleTable = {
      {2, 7, 0, 1},
      {10, 13, 1, 0},
      {3, 1, 1, 2},
      {1, 1, 2, 1},
      {21, 12, 2, 3},
      {13, 11, 3, 2},
      {13, 18, 3, 4}
    };

    /**
     * Set when leaving world 3 with collectedTotal() equal to maxTotal().
     */
    private static boolean bonusEarned;
    /**
     * Set to 0 or 2 by the kind 5 panel choices. The value 1 lets kind 7 panels turn pages on a
     * timer.
     */
    public static int endMode;

    // Advances the panel in the given slot (counters, menu choice, pages), then its slide motion
    private void updateSlot(int slot) {
      // The first stage depends on the panel kind; only the interactive state 1 reacts, except
      // kinds 6 and 7, which always accumulate slotTimer.
      switch (dragY[slot]) {
      case 0:
        if (slotState[slot] == 1) {
          // Kind 0 counts slotCount up to collectedTotal(). The while loop catches up several
          // steps in a long frame: with interval 50 and an accumulated timer of 130, it takes two
          // steps and keeps 30.
          if (slotCount[slot] < collectedTotal()) {
            slotTimer[slot] += ResourceCanvas.timestampC;
            while (slotTimer[slot] > slotInterval[slot] && slotCount[slot] < collectedTotal()) {
              slotTimer[slot] -= slotInterval[slot];
              slotCount[slot]++;
              // The count rises by exactly one per step, so this equality marks the level done
              // once, as the count passes the threshold.
              if (slotCount[slot] == unlockThreshold(levelIndex)) {
                setLevelDone(levelIndex, true);
              }
            }
            // On reaching the total, the timer restarts and the interval becomes a 3000 ms hold;
            // after the hold the else branch below sets state 2 to slide out.
            if (slotCount[slot] == collectedTotal()) {
              slotTimer[slot] = 0L;
              slotInterval[slot] = 3000;
            }
          } else {
            slotTimer[slot] += ResourceCanvas.timestampC;
            if (slotTimer[slot] > slotInterval[slot]) {
              slotState[slot] = 2;
            }
          }
          // Produces text such as "3/10". Math.max shows 0 while the count is still negative.
          lifeText = "" + Math.max(slotCount[slot], 0) + "/" + unlockThreshold(levelIndex);
        }
        break;
      case 2:
        if (slotState[slot] == 1) {
          // Kind 2 with content 21 closes at once; any other content waits for a confirm key (edge
          // 4 or 5, or toggleE).
          if (slotContent[slot] == 21) {
            slotState[slot] = 2;
            break;
          }
          if (!keyPressEdge[4] && !keyPressEdge[5] && !toggleE) {
            break;
          }
          slotState[slot] = 2;
        }
        break;
      case 3:
        if (slotState[slot] == 1) {
          // Kind 3 counts slotCount to collectedCount and then slotSecondCount to lastTime.
          // Confirm during counting jumps both counters to their targets; confirm afterwards
          // closes both slots.
          if (slotCount[slot] >= collectedCount && slotSecondCount[slot] >= lastTime) {
            if (keyPressEdge[5] || keyPressEdge[4] || toggleE) {
              slotState[0] = 2;
              slotState[1] = 2;
            }
          } else if (keyPressEdge[5] || keyPressEdge[4] || toggleE) {
            // skip the count-up
            slotCount[slot] = collectedCount;
            slotSecondCount[slot] = lastTime;
          }
          if (slotCount[slot] < collectedCount) {
            slotTimer[slot] += ResourceCanvas.timestampC;
            if (slotTimer[slot] > slotInterval[slot]) {
              slotTimer[slot] = 0L;
              slotCount[slot]++;
            }
            // When the first count finishes and the coin entry is positive, the second counter
            // steps every 400 ms.
            if (slotCount[slot] == collectedCount && frameCounts[coinCount] > 0) {
              slotTimer[slot] = 0L;
              slotInterval[slot] = 400;
            }
          } else if (slotSecondCount[slot] < lastTime) {
            slotTimer[slot] += ResourceCanvas.timestampC;
            if (slotTimer[slot] > slotInterval[slot]) {
              slotTimer[slot] = 0L;
              slotSecondCount[slot]++;
            }
          }
          // When slot 1 is closed and both counts match the coin entries, slot 1 reopens as
          // content 22 and track 8 plays unless it is already current.
          if (slotState[1] == -1 && slotCount[slot] == frameSums[coinCount] && slotSecondCount[slot] == frameCounts[coinCount]) {
            slotContent[1] = 22;
            openSlot(2, 1);
            if (AudioPlayer.currentTrack != 8) {
              audio.play(8, false);
            }
          }
          questionText2 = "" + Math.max(slotCount[slot], 0) + "/" + frameSums[coinCount];
          secondProgressText = "" + Math.max(slotSecondCount[slot], 0) + "/" + frameCounts[coinCount];
        }
        break;
      case 4:
        if (slotState[slot] == 1) {
          // Kinds 4 and 5 share this input handling. Up lowers and down raises cursorState within
          // 0..2, and confirm starts the slide out.
          if ((keyRepeat[0] || toggleC) && cursorState > 0) {
            cursorState--;
          }
          if ((keyRepeat[2] || toggleD) && cursorState < 2) {
            cursorState++;
          }
          if (!keyPressEdge[4] && !keyPressEdge[5] && !toggleE) {
            break;
          }
          slotState[slot] = 2;
        }
        break;
      case 5:
        if (slotState[slot] == 1) {
          if ((keyRepeat[0] || toggleC) && cursorState > 0) {
            cursorState--;
          }
          if ((keyRepeat[2] || toggleD) && cursorState < 2) {
            cursorState++;
          }
          if (!keyPressEdge[4] && !keyPressEdge[5] && !toggleE) {
            break;
          }
          slotState[slot] = 2;
        }
        break;
      case 6:
        slotTimer[slot] += ResourceCanvas.timestampC;
        if (slotState[slot] == 1 && (keyPressEdge[5] || keyPressEdge[4] || keyPressEdge[2] || toggleE || toggleD)) {
          // Kind 6 turns pages on confirm or down. After the last page it slides out and reapplies
          // the labels saved when it settled.
          if (slotPage[slot] < slotPages[slot] - 1) {
            slotPage[slot]++;
            break;
          }
          slotState[slot] = 2;
          restoreBackupSelection();
        }
        break;
      case 7:
        slotTimer[slot] += ResourceCanvas.timestampC;
        if (slotState[slot] == 1) {
          advanceTimer += ResourceCanvas.timestampC;
          // Kind 7 advances on a confirm key, toggleE or toggleD, or after 3300 ms when endMode is
          // 1.
          if (!keyPressEdge[5] && !keyPressEdge[4] && (advanceTimer < 3300L || endMode != 1) && !toggleE && !toggleD) {
            break;
          }
          advanceTimer = 0L;
          if (slotPage[slot] < slotPages[slot] - 1) {
            slotPage[slot]++;
            break;
          }
          // After the last page, kind 7 closes instantly with no slide out. Because dragY is
          // cleared here as well, the closed-state handler below finds kind -1 and does nothing.
          slotState[slot] = -1;
          dragY[slot] = -1;
          restoreBackupSelection();
        }
        break;
      case 8:
        if (slotState[slot] == 1) {
          // Kind 8 works like kind 0 but targets worldProgress(currentWorld) and takes at most one
          // step per frame. Its label shows worldGoal(currentWorld) as the denominator.
          if (slotCount[slot] < worldProgress(currentWorld)) {
            slotTimer[slot] += ResourceCanvas.timestampC;
            if (slotTimer[slot] > slotInterval[slot]) {
              slotTimer[slot] = 0L;
              slotCount[slot]++;
            }
            if (slotCount[slot] == worldProgress(currentWorld)) {
              slotTimer[slot] = 0L;
              slotInterval[slot] = 3000;
            }
          } else {
            slotTimer[slot] += ResourceCanvas.timestampC;
            if (slotTimer[slot] > slotInterval[slot]) {
              slotState[slot] = 2;
            }
          }
          lifeText = "" + Math.max(slotCount[slot], 0) + "/" + worldGoal(currentWorld);
        }
        break;
      default:
        break;
      }
      // The second stage moves the panel by its lifecycle state; the label lets inner choice cases
      // leave it.
      slotMotion: switch (slotState[slot]) {
      case -1: {
        // The kind is read and then cleared, so the closing action runs in only one frame.
        int kind = dragY[slot];
        dragY[slot] = -1;
        switch (kind) {
        case 3:
          changeState(9);
          return;
        case 4:
          // Kind 4 choices: 0 goes to state 0 with fullScreen off, 1 clears exitRequested and goes
          // to state 1, and 2 goes to state 9.
          switch (cursorState) {
          case 0:
            changeState(0);
            fullScreen = false;
            break slotMotion;
          case 1:
            exitRequested = false;
            changeState(1);
            break slotMotion;
          case 2:
            changeState(9);
            break;
          default:
            break;
          }
          return;
        case 5:
          // Kind 5 choices: 0 goes to the end screen 17 with endMode 0, 1 leaves the current
          // world, and 2 only resets the labels.
          switch (cursorState) {
          case 0:
            endMode = 0;
            branchChoice = 0;
            changeState(17);
            return;
          case 1: {
            // World 3 is handled as final: totals are recounted, the bonus is checked, the world
            // is saved, and endMode 2 leads to state 17.
            if (currentWorld == 3) {
              recountTotals();
              System.out.println(collectedTotal());
              System.out.println(maxTotal());
              if (collectedTotal() == maxTotal()) {
                bonusEarned = true;
              }
              saveWorld(3);
              endMode = 2;
              branchChoice = 0;
              changeState(17);
              return;
            }
            // Other worlds look up the transition row for entity 0's column and row, and the next
            // world comes from column 3 of that row.
            int row = findTransition(currentWorld, entityCol[0], entityRow[0]);
            currentWorld = cellTripleTable[row][3];
            changeState(9);
            return;
          }
          case 2:
            setMenuLabels(2, 0);
            break;
          default:
            break;
          }
          break;
        default:
          break;
        }
        break;
      }
      case 0:
        // drop in with a bounce
        if (slotOffset[slot] != 0 || slotVelocity[slot] != 0) {
          // Example: offset 500 and velocity -1200 give offset -700 and velocity -2000. The bounce
          // then makes the velocity 400 at offset 0, which settles the panel into state 1.
          slotOffset[slot] += slotVelocity[slot];
          slotVelocity[slot] -= 800;
        }
        if (slotOffset[slot] < 0) {
          slotVelocity[slot] = -slotVelocity[slot] * 20 / 100;
          slotOffset[slot] = 0;
        }
        if (slotOffset[slot] == 0 && slotVelocity[slot] >= 0 && slotVelocity[slot] < 800) {
          slotVelocity[slot] = 0;
          slotOffset[slot] = 0;
          slotState[slot] = 1;
          // A kind 6 panel in slot 0 saves the current labels as the backup and shows its own
          // until it closes.
          if (dragY[0] == 6) {
            saveBackupSelection();
            setMenuLabels(2, -1);
            return;
          }
        }
        break;
      case 1:
        return;
      case 2:
        // slide out until off screen
        slotOffset[slot] += slotVelocity[slot];
        slotVelocity[slot] -= 800;
        // Offset turns more negative as the panel falls, pushing its screen y down. The panel
        // becomes closed once y passes the top of the bottom bar, and the closing action runs on
        // the next update.
        if (slotY[slot] - slotOffset[slot] / 100 > ResourceCanvas.counterB - ResourceCanvas.bottomBarHeight) {
          slotState[slot] = -1;
          return;
        }
        break;
      default:
        break;
      }
    }

    // Game loop step: timing, input per screen state, frame pacing
    private void tick() {
      // Remembered so that a frame which changes the screen state is neither paced nor repainted.
      int startScreen = screenState;
      try {
        ResourceCanvas.timestampA = ResourceCanvas.timestampB;
        ResourceCanvas.timestampB = System.currentTimeMillis();
        ResourceCanvas.timestampC = ResourceCanvas.timestampB - ResourceCanvas.timestampA;

        // The delta is clamped so a stall of more than 100 ms does not make timers and counters
        // jump.
        if (ResourceCanvas.timestampC > 100) {
          ResourceCanvas.timestampC = 100;
        }

        frameStamp += ResourceCanvas.timestampC;
        animTick2++;

        update();

        // While paused, labels are forced and audio is stopped every frame. Confirm resumes,
        // restores the saved labels, re-enters state 4 if needed, and replays the last track for
        // the listed screens.
        if (paused2) {
          setMenuLabels(2, -1);

          if (audio != null) {
            AudioPlayer.stop(-1);
          }

          if (keyPressEdge[5] || keyPressEdge[4] || toggleE) {
            paused2 = false;
            restoreMenuSelection();
            if (screenState == 4) {
              changeState(4);
            }
            if (screenState == 14 || screenState == 9 || screenState == 17 || screenState == 4 || screenState == 13) {
              AudioPlayer.setVolume(AudioPlayer.getVolume());
              audio.play(AudioPlayer.lastTrack(), AudioPlayer.lastLoop());
            }
          }
        } else {
          switch (screenState) {
          case 0:
          case 1:
          case 2:
          case 9: {
            if (screenState == 9) {
              // Key 6 opens state 10 from screen 9 and state 8 from screens 0 and 1, but not while
              // slot 0 shows a panel of kind 4, 5 or 6; screen 2 ignores it.
              if (keyPressEdge[6] && dragY[0] != 5 && dragY[0] != 4 && dragY[0] != 6) {
                changeState(10);
                return;
              }
            } else if (screenState != 2 && keyPressEdge[6] && dragY[0] != 5 && dragY[0] != 4 && dragY[0] != 6) {
              changeState(8);
              return;
            }
            int state;
            if ((state = screenState) == 0) {
              updateLayout();
            } else if (state == 1 || state == 9) {
              // While such a panel is up, map input is frozen and only the camera is recentered.
              if (dragY[0] != 6 && dragY[0] != 4 && dragY[0] != 5) {
                updateMap();
              } else {
                centerCamera();
                updateCamera();
              }
            }

            // Slot 0 updates first, because a kind 3 panel in slot 0 can open slot 1.
            updateSlot(0);
            updateSlot(1);

            advanceFrame();
            break;
          }
          case 4:
            if (keyPressEdge[4] || keyPressEdge[5] || toggleE) {
              changeState(5);
            }
            break;
          case 5:
            handleInput();
            if (keyPressEdge[6]) {
              changeState(16);
            }
            break;
          case 6:
            handleInput();
            if (keyPressEdge[6]) {
              saveGame(false);
              changeState(5);
            }
            break;
          case 7:
            handleInput();
            if (keyPressEdge[6]) {
              changeState(6);
            }
            break;
          case 8:
          case 10:
          case 18:
            handleInput();
            break;
          case 11:
          case 12:
            if (keyPressEdge[6]) {
              changeState(5);
            }
            // Each press scrolls by one row of bannerY pixels. Scrolling stops once the end of the
            // text is within half a screen height.
            if ((keyPressEdge[2] || keyDownState[2] || toggleD) && lineCount < textLines.size() * bannerY - counterB / 2) {
              lineCount += bannerY;
            }
            if ((keyPressEdge[0] || keyDownState[0] || toggleC) && lineCount > 0) {
              lineCount -= bannerY;
            }
            break;
          case 13:
            // Screen 13 scrolls by 1 per frame, by 3 with down or confirm held, and back by 2
            // while up is held. It moves to screen 14 after the last line.
            if (keyDownState[0]) {
              if (lineCount > 0) {
                lineCount -= 2;
              }
            } else {
              lineCount++;
              if (keyDownState[2] || keyDownState[4] || toggleD || toggleE) {
                lineCount += 2;
              }
            }
            if (lineCount >= textLines.size() * bannerY) {
              changeState(14);
            }
            break;
          case 14:
            if (keyPressEdge[4] || keyPressEdge[5] || toggleE) {
              changeState(4);
              audio.play(9, true);
            }
            break;
          case 15:
            runStep();
            break;
          case 16:
            handleInput();
            if (keyPressEdge[6]) {
              changeState(5);
            }
            break;
          case 17:
            updateState();
            updateSlot(0);
            break;
          case 19:
            handleInput();
            if (keyPressEdge[6]) {
              saveGame(false);

              if (hasCellTable) {
                changeState(10);
                return;
              }
              if (hasBonusLevel) {
                changeState(18);
                return;
              }
              if (soundOn2) {
                changeState(8);
                return;
              }
              changeState(5);
              return;
            }
            break;
          case 24:
          case 25:
            handleInput();
            // Screen 24 shares the input handling but ignores key 6.
            if (keyPressEdge[6] && screenState != 24) {
              if (soundOn2) {
                changeState(8);
                break;
              }
              changeState(19);
            }
            break;
          case 26:
            handleInput();
            break;
          case 27:
          case 28:
          case 29:
            handleInput();
            break;
          default:
            break;
          }
        }
        if (startScreen == screenState) {
          long ct;
          // Example: with lastFrameTime 1000 and ct 1030, the loop sleeps 55 ms, so frames start
          // about 85 ms apart. Slower frames skip the sleep entirely.
          if ((ct = System.currentTimeMillis()) > lastFrameTime + alphaLevel) {
            lastFrameTime = ct;
          } else {
            Thread.sleep((int)(alphaLevel - (ct - lastFrameTime)));
            lastFrameTime = System.currentTimeMillis();
          }

          repaintNow(true);
        }
      }
      catch (Exception e) {}
    }

    /**
     * Appends a slot id and text to the log. When full, it grows by another maxLog entries and
     * copies the old entries across.
     */
    private static void pushMessage(int slot, String text) {
      lastMenuIndex++;

      if (lastMenuIndex >= logIds.length) {
        logGrowth++;

        int[] newIds = new int[logGrowth * maxLog];
        String[] newTexts = new String[logGrowth * maxLog];

        System.arraycopy(logIds, 0, newIds, 0, logIds.length);
        System.arraycopy(logTexts, 0, newTexts, 0, logTexts.length);

        logIds = newIds;
        logTexts = newTexts;
      }

      logIds[lastMenuIndex] = slot;
      logTexts[lastMenuIndex] = text;
    }

    /**
     * Only resets the count; the arrays are kept and overwritten by later pushes.
     */
    private static void clearMessages() {
      lastMenuIndex = -1;
    }

    /**
     * Draws one row per log entry at logY + rowHeight * i, colored by highlightColor(cursor, i).
     * Too-wide rows are clipped 10 px short of the right edge, and the full-screen clip is
     * restored after each such row.
     */
    private void drawMessages(Graphics graphics) {
      for (int i = 0; i <= lastMenuIndex; i++) {
        graphics.setColor(highlightColor(cursor, i));

        int textW;

        if ((textW = ResourceCanvas.textWidth(ResourceCanvas.font, logTexts[i])) > ResourceCanvas.counterA - leftMargin) {
          // too wide: clip and scroll the text
          graphics.setClip(leftMargin, 0, ResourceCanvas.counterA - leftMargin - 10, ResourceCanvas.counterB);
          drawShadowedText(graphics, logTexts[i], leftMargin + itemOffsets[i], logY + rowHeight * i, 20, true);

          animateTickA(leftMargin, textW, i, ResourceCanvas.counterA);

          graphics.setClip(0, 0, ResourceCanvas.counterA, ResourceCanvas.counterB);
        } else {
          drawShadowedText(graphics, logTexts[i], leftMargin, logY + rowHeight * i, 20, true);
        }
      }
    }

  /**
   * Maps label ids 0..6 to fixed string indexes. Any other id, such as the -1 used for no footer,
   * or a missing string table yields null.
   */
  private static String labelText(int index) {
    if (ResourceCanvas.strings != null && index >= 0 && index < ResourceCanvas.strings.length) {
      switch (index) {
      case 0: { return ResourceCanvas.strings[5]; }
      case 1: { return ResourceCanvas.strings[3]; }
      case 2: { return ResourceCanvas.strings[1]; }
      case 3: { return ResourceCanvas.strings[0]; }
      case 4: { return ResourceCanvas.strings[44]; }
      case 5: { return ResourceCanvas.strings[4]; }
      case 6: { return ResourceCanvas.strings[7]; }
      }
      return null;
    }
    return null;
  }

    /**
     * Recomputes labels only when an id changes, after a cursor move, or while paused, and records
     * the ids for later save and restore.
     */
    private void setMenuLabels(int idA, int idB) {
      if (cursorMoved || paused2 || lastAnimKey != idA || menuIdB != idB) {
        headerText = labelText(idA);
        footerText = labelText(idB);

        lastAnimKey = idA;
        menuIdB = idB;
        cursorMoved = false;
      }
    }

    /**
     * This pair is reapplied by restoreMenuSelection when the pause ends.
     */
    private static void saveMenuSelection() {
      prevState = lastAnimKey;
      prevKey = menuIdB;
    }

    /**
     * This pair is taken when a kind 6 panel settles and is reapplied when a kind 6 or 7 panel
     * finishes.
     */
    private static void saveBackupSelection() {
      backupIdA = lastAnimKey;
      backupIdB = menuIdB;
    }

    private void restoreMenuSelection() {
      setMenuLabels(prevState, prevKey);
    }

    private void restoreBackupSelection() {
      setMenuLabels(backupIdA, backupIdB);
    }

    private static void initLayout(boolean withImages) {
      {
        if (withImages && (images[19] == null || images[16] == null)) {
          ((cursorWidth)) = images[16].getWidth();
          cursorHeight = images[16].getHeight() / 8;

          // Left inset that centers a cursor of width cursorWidth in a tile: a 40 px tile and a 24
          // px cursor give 8.
          arenaWidth = (tileWidth - cursorWidth) / 2;
        }
      }
      // Called on every path, with or without images.
      HostGame.notifyReady();
    }

    /**
     * True only for the listed states, most of which tick handles by calling handleInput.
     */
    private static boolean isActionState(int state) {
      if (state != 5 && state != 8 && state != 10 && state != 7 && state != 12 && state != 13 && state != 11 &&
              state != 25 && state != 24 && state != 26 && state != 16 && state != 19 && state != 99 &&
              state != 28 && state != 27 && state != 29) {
        return false;
      }
      return true;
    }

    /**
     * True for the map and layout screens 0, 1, 2 and 9, and for state 8.
     */
    private static boolean isSpecialState(int state) {
      if (state != 9 && state != 0 && state != 1 && state != 2 && state != 8) {
        return false;
      }
      return true;
    }
}
