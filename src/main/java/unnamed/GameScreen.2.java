/*
 * Sets up a fixed-height game canvas, runs a loading sequence one step per call, and draws the
 * shared screen pieces: a tiled grid frame, a bottom status bar, a header message panel and the
 * loading screen. The constructor loads the language strings and derives every layout size from
 * the width and font before any step runs. Each runStep call does the work for the current
 * fadeStep and then advances it, so steps that load images must come before steps that measure
 * them. Drawing reads the static sizes and images the steps fill in; cellSize, for example, stays
 * 0 until step 19, and drawTileGrid divides by it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: screen layout setup, the timesliced loading sequence and drawing helpers.
final class GameScreen extends BaseCanvas {
    /**
     * Per-slot scroll offset and direction for animateTickA; an entry bounces between +5 and the
     * point where the text's right end fits.
     */
    private int[] itemOffsets = new int[8];
    private boolean[] slotFlags = new boolean[8];
    /**
     * Scroll offset and direction of an over-wide header message, advanced once per
     * drawMessagePanel call through animateFooter.
     */
    private int footerOffset = 0;
    private boolean footerForward = false;
    /**
     * Offset and direction pairs for animateTickB, which uses the screen width as its right edge.
     */
    private int[] headerOffsets = new int[3];
    private boolean[] headerForward = new boolean[3];
    /**
     * animateSide uses idleTicks as its scroll offset and needsRedraw as its direction flag, in
     * the same back-and-forth pattern as the other tick methods.
     */
    private int idleTicks = 0;
    private boolean needsRedraw = false;
    public static AudioPlayer audio;
    public static int frameCount;
    public static int scrollX;
    public static int scrollY;
    public static int animOffset;
    public static int lifeCount;
    public static boolean soundOn2 = false;
    public static int tileWidth;
    public static int tileHeight;
    public static int cursorWidth;
    public static int arenaHeight;
    public static int animFrames;
    public static int labelSpacing;
    public static int iconHeight;
    public static int barHalfWidth;
    public static int barHalfHeight;
    public static int animFrame2;
    public static String errorLog = null;
    public static int rowHeight;
    public static int bannerY;
    public static int headerHeight;
    public static int menuSpacing;
    public static int frameCounter = 0;
    /**
     * Background currently loaded, -1 when none.
     */
    public static int currentScreen = -1;
    /**
     * Set whenever setBackgroundState changes the background; loading steps 7 and 9 measure their
     * 2800 ms wait from it.
     */
    public static long startTime = 0;
    public static Image[] bgLayers;
    public static int branchChoice = -1;
    public static int layoutPass;
    public static boolean paused = false;
    private static int cursor = 0;
    /**
     * Top of the status bar, counterB minus the bar height, so the bar sits flush with the bottom
     * of the fixed 208-pixel screen.
     */
    private static int statusBarY;
    /**
     * While false, findPairIndex returns -1 without searching.
     */
    private static boolean hasCellTable;
    /**
     * When set together with inBackgroundPass, drawTileGrid drops the extra margin tiles and the
     * 10-pixel left shift.
     */
    private static boolean compactLayout;
    /**
     * Both images are dropped and rechosen by setBackgroundState on every real change of
     * background.
     */
    private static Image backImage = null;
    private static Image extraImage = null;
    /**
     * Image index from mapLevelIndex for the selected item, or -1 when that item has no extra
     * image; background 2 only loads extraImage when this is positive.
     */
    private int lastDir = -1;
    public static int screenState = -1;
    public static int activeScreen;
    public static int previousScreen;
    public static boolean screenChanged;
    /**
     * Index of the next loading step; restartLoading puts it back to 0, and runStep advances it
     * only after a step finishes without throwing.
     */
    public static int fadeStep;
    private static long lastFrameTime;
    /**
     * Width of images[19], used as the side of one grid tile; it is 0 until loading step 19 runs.
     */
    public static int cellSize;
    public static String headerText;
    public static String footerText;
    public static boolean canAutoPause = false;
    /**
     * Item ids indexed by lastCursor; mapLevelIndex turns 12 to 15 into image indices and gives -1
     * for the rest.
     */
    public static final int[] itemIds = {11, 12, 13, 14, 15, 34, 35};
    private int lastCursor;
    private boolean cursorMoved = false;
    private boolean inputHeld = false;
    public static Image[] images = new Image[69];
    private int iconWidth;
    public static long frameStamp;
    String[] menuItems;
    /**
     * value of the right hand side of the grid background.
     */
    int gridRight = 0;
    /**
     * Width and left edge of the filled centre rectangle drawn by drawTileGrid; gridRight equals
     * their sum.
     */
    private int gridWidth = 0;
    private int contentX = 0;
    private boolean inBackgroundPass = false;
    /**
     * Animation frames for the loading text, picked by loadingDots with the frame counter modulo
     * 4.
     */
    public static final String[] dotFrames = {".", "..", "...", "...."};

    // Loading screen utilities
    public Image clockIcon = null;
    /**
     * While true, the loading screen shows the clock icon; step 8 clears it so the text with
     * moving dots is shown instead.
     */
    public boolean animating = true;
    /**
     * paint counts frames here and clears confirmPending on every seventh paint.
     */
    public int animFrame = 0;
    public boolean confirmPending = false;
    public static int iconSpacing;
    public static int leftMargin;
    public static int logY;
    public static int menuX;
    public static int pieceWidth;
    public static int pieceHeight;
    public static Image[] cursorImages = new Image[4];
    public static Image[] altImages = new Image[4];
    public static byte[] frameSums;
    /**
     * Searched only by findTripleIndexAlt, which matches column 2, then column 0, then column 1;
     * the fourth column is not read here.
     */
    private static final int[][] cellTripleTable = {
        {2, 7, 0, 1},
        {10, 13, 1, 0},
        {3, 1, 1, 2},
        {1, 1, 2, 1},
        {21, 12, 2, 3},
        {13, 11, 3, 2},
        {13, 18, 3, 4},
    };
    /**
     * Progress bar rows and pixel width picked from the screen width in the constructor.
     */
    private static int barTileRows;
    private static int barPixelWidth;
    public static int animIndex;

    public GameScreen() {
        animating = true;
        // Loading screen utilities
        if (clockIcon == null) {
            try {
                clockIcon = Image.createImage("IconClock.png");
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Strings must be loaded first, because setMenuLabels at the end of the constructor runs
        // after them.
        loadStrings("/Language.dat");
        GameData.attach(this);
        // Math.max(28, 36) is always 36, so the table always has 36 rows of five ints.
        GameData.x = new int[Math.max(28, 36)][5];
        lastFrameTime = System.currentTimeMillis();
        System.currentTimeMillis();
        allocateArrays();
        //init application
        init();
        //make the screen full size
        setFullScreenMode(true);
        //find out how big it is
        counterA = getWidth();
        counterB = getHeight();
        //setup the font
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // progress bar sizes depend on the screen size
        if (counterA >= 250) {
            if (counterB <= 240) {
                barTileRows = 4;
                barPixelWidth = 96;
            } else {
                if (counterA == 360 && counterB == 640) {
                    barTileRows = 6;
                    barPixelWidth = 100;
                } else {
                    barTileRows = 6;
                    barPixelWidth = 160;
                }
            }
        } else if (counterA >= 200) {
            barTileRows = 4;
            barPixelWidth = 96;
        } else if (counterA >= 150) {
            barTileRows = 3;
            barPixelWidth = 72;
        } else {
            barTileRows = 3;
            barPixelWidth = 48;
        }
        barTileRows++;
        barPixelWidth -= 10;
        //get the height based on the font size
        scratchA = font.getHeight();
        headerHeight = scratchA + 2;
        rowHeight = scratchA + 2 + 0;
        iconSpacing = headerHeight * 3 / 2;
        bannerY = scratchA + 0;
        scratchB = scratchA + 2;
        statusBarY = counterB - scratchB;
        // Left edge that centres the label "Restart Level"; step 1 later places menuX to the left
        // of it.
        leftMargin = (counterA - textWidth(font, "Restart Level")) / 2;
        logY = counterB / 6;
        if (counterA >= 176) {
            menuSpacing = 4;
        } else {
            menuSpacing = 2;
        }
        setMenuLabels(-1, -1);
    }

    /**
     * The resource holds an int count followed by that many modified-UTF strings read with
     * readUTF. If the data ends early, the IOException is printed and later menuItems entries stay
     * null.
     */
    private void loadStrings(String resource) {
        try {
            ByteArrayInputStream byteArrayInputStream =
                    new ByteArrayInputStream(readAllBytes(this.getClass().getResourceAsStream(resource), 16));
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            String currentString;

            int totalStrings = dataInputStream.readInt();

            menuItems = new String[totalStrings];
            for (int i = 0; i < totalStrings && (currentString = dataInputStream.readUTF()) != null; i++) {
                // replace non-breaking spaces with plain spaces.
                currentString = currentString.replace((char) 160, (char) 32);
                menuItems[i] = currentString;
            }

            dataInputStream.close();
            byteArrayInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole stream into memory. The chunk size is clamped to between 16 and 2048 bytes,
     * so the value 16 passed from loadStrings reads in 16-byte chunks. A null stream gives a null
     * result.
     */
    private static byte[] readAllBytes(InputStream inputStream, int previous) throws IOException {
        int length;
        byte[] result = null;
        if (inputStream == null) {
            result = null;
        } else {
            if (previous < 0x10) {
                length = 0x10;
            } else if (previous > 0x800) {
                length = 0x800;
            } else {
                length = previous;
            }
            byte[] data = new byte[length];
            int count = 0;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            while ((count = inputStream.read(data)) != -1) {
                buffer.write(data, 0, count);
            }
            result = buffer.toByteArray();
        }
        return result;
    }

    public static void updateKey(int newValue) {
        cursor = newValue;
    }

    public static void restartLoading() {
        fadeStep = 0;
    }

    /**
     * Keeps the current images when the requested background is already shown. Otherwise it drops
     * both images, resets the host, loads image 24, 25 or 26 for states 0, 1 and 2, and restarts
     * the startTime clock that the wait steps use.
     */
    private void setBackgroundState(int nextBackgroundState) {
        //no reason to redo texture.
        if (currentScreen == nextBackgroundState) {
            return;
        }
        backImage = null;
        extraImage = null;
        HostGame.resetHost();
        currentScreen = nextBackgroundState;
        switch (currentScreen) {
            case 0:
                backImage = getImage(24);
                break;
            case 1:
                backImage = getImage(25);
                break;
            case 2:
                backImage = getImage(26);
                if (lastDir > 0) {
                    extraImage = getImage(lastDir);
                }
                break;
            default:
                break;
        }
        startTime = System.currentTimeMillis();
    }

    /**
     * Runs one loading step per call. Steps without a case, such as 0, 4 or 5, only advance
     * fadeStep and so take one call each. Steps 7 and 9 return before the increment until 2800 ms
     * have passed since the last background change, which holds the sequence on that step. Any
     * exception skips the increment, so the same step is retried on the next call.
     */
    private void runStep() {
        boolean animationScreen = false;
        // runs one loading step per call
        try {
            switch (fadeStep) {
                case 1:
                    canAutoPause = true;
                    resetLayout();
                    images[20] = getImage(20);
                    iconWidth = images[20].getWidth();
                    images[20].getHeight();
                    // The menu icon sits four thirds of its width left of the centred label; for
                    // example, a 12-pixel icon gives menuX = leftMargin - 16.
                    menuX = leftMargin - (iconWidth * 4) / 3 + 0;
                    leftMargin = leftMargin + 0;
                    logY = logY + 0;
                    // When loadGame(false) reports failure, the game switches to state 24 and
                    // frameStamp is cleared before the level setup continues.
                    if (!loadGame(false)) {
                        changeState(24);
                        frameStamp = 0;
                    }
                    cursorMoved = true;
                    setStage(lastCursor);
                    // This must follow setStage and come before background 2 is chosen, because
                    // setBackgroundState reads lastDir to pick the extra image.
                    lastDir = mapLevelIndex(itemIds[lastCursor]);
                    HostGame.current.label = itemLabel(itemIds[lastCursor]);
                    break;
                case 2:
                    changeState(26);
                    break;
                case 3:
                    if (inputHeld) {
                        saveGame(false);
                    }
                    setMenuLabels(-1, -1);
                    break;
                case 6:
                    setBackgroundState(0);
                    paused = true;
                    break;
                case 7:
                    // Waits until background 0, shown at step 6, has been up for 2.8 seconds.
                    long current = System.currentTimeMillis();
                    if (current - startTime < 2800L) {
                        return;
                    }
                    break;
                case 8:
                    setBackgroundState(1);
                    //hide icon
                    clockIcon = null;
                    animating = false;
                    break;
                case 9:
                    current = System.currentTimeMillis();
                    if (current - startTime < 2800L) {
                        return;
                    }
                    break;
                case 12:
                    audio = new AudioPlayer();
                    break;
                case 14:
                    // Loads the base images that the steps below measure, so steps 16 and 17 rely
                    // on this step having run first.
                    loadBaseImages();
                    // Each size is a quarter of the sheet's width or height, one cell of a
                    // four-by-four layout.
                    arenaHeight = cursorImages[2].getWidth() / 4;
                    animFrames = cursorImages[2].getHeight() / 4;
                    break;
                case 16:
                    labelSpacing = altImages[2].getWidth() / 4;
                    iconHeight = altImages[2].getHeight() / 4;
                    break;
                case 17:
                    barHalfWidth = images[6].getWidth() / 4;
                    barHalfHeight = images[6].getHeight() / 4;
                    pieceWidth = images[9].getWidth();
                    // The height of images[9] is divided by 3, so each piece is one of three
                    // frames stacked vertically.
                    pieceHeight = images[9].getHeight() / 3;
                    break;
                case 18:
                    resetDefaults();
                    break;
                case 19:
                    // From here on drawTileGrid can run; before this step cellSize is 0 and its
                    // divisions would throw.
                    cellSize = images[19].getWidth();
                    break;
                case 20:
                    animationScreen = true;
                    break;
                default:
                    break;
            }
            // The switch to the first screen happens only after the step counter has moved past
            // 20, so a later call does not repeat it.
            fadeStep = fadeStep + 1;
            if (animationScreen) {
                setScreen(0);
                animIndex = 1;
                branchChoice = 0;
                changeState(17);
            }
        } catch (Exception e) {
            // A failed step adds its exception text to the log and leaves fadeStep unchanged.
            errorLog += e.toString();
        }
    }

    /**
     * Maps item ids 12 to 15 onto image indices 27 to 30; 11, 34, 35 and any other value give -1,
     * meaning no extra image.
     */
    private static int mapLevelIndex(int menuIndex) {
        int result = -1;
        switch (menuIndex) {
            case 11:
            case 34:
            case 35:
                result = -1;
                break;
            case 12:
                result = 27;
                break;
            case 13:
                result = 28;
                break;
            case 14:
                result = 29;
                break;
            case 15:
                result = 30;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Keeps the outgoing screen in previousScreen and raises screenChanged so the change can be
     * noticed later.
     */
    private static void setScreen(int nextScreen) {
        previousScreen = activeScreen;
        activeScreen = nextScreen;
        screenChanged = true;
    }

    /**
     * Draws a frame of columns by rows tiles from images[19], a vertical strip of nine cells, and
     * fills the inside with a solid rectangle. By default it adds 20 / cellSize tiles and shifts
     * left by 10 pixels; with 8-pixel cells that is 2 extra tiles. When the total reaches the
     * screen width it is cut to counterA / cellSize tiles and centred: on a 176-pixel screen with
     * 8-pixel cells and 20 columns, 22 tiles fit and tempLeft becomes (22 - 20) * 8 / 2 = 8.
     */
    private void drawTileGrid(Graphics g, int leftPos, int topPos, int columns, int rows) {
        int curX = g.getTranslateX();
        int curY = g.getTranslateY();
        int extraTiles = columns + (20 / cellSize);
        int tempLeft = 10;
        if (compactLayout && inBackgroundPass) {
            extraTiles = columns;
            tempLeft = 0;
        }
        if (extraTiles >= (counterA / cellSize)) {
            extraTiles = counterA / cellSize;
            tempLeft = ((extraTiles - columns) * cellSize) / 2;
            gridRight = (extraTiles - 1) * cellSize;
        }
        gridRight = leftPos + cellSize - tempLeft + ((columns - 2) * cellSize) + (2 * tempLeft);
        g.setColor(0xF9476B);
        // The clip is given relative to the current translation, so -curX and -curY make it cover
        // the whole screen whatever the origin.
        g.setClip(-curX, -curY, counterA, counterB);
        g.fillRect(leftPos + cellSize - tempLeft,
                topPos + cellSize,
                ((columns - 2) * cellSize) + (2 * tempLeft),
                ((rows - 2) * cellSize));
        gridWidth = ((columns - 2) * cellSize) + (2 * tempLeft);
        contentX = leftPos + cellSize - tempLeft;
        for (int rowCounter = 0; rowCounter < rows; rowCounter++) {
            int index;
            int topY = topPos + (rowCounter * cellSize);
            // Clipping to one tile row lets the full strip be drawn shifted up, so only the chosen
            // cell shows.
            g.setClip(-curX, topY, counterA, cellSize);
            for (int colCounter = 0; colCounter < extraTiles; colCounter++) {
                int leftX = leftPos + (colCounter * cellSize) - tempLeft;
                // border tile in a 3x3 strip: top/middle/bottom row, then left/middle/right column
                if (rowCounter == 0) {
                    index = 0;
                } else if (rowCounter == rows - 1) {
                    index = 6;
                } else {
                    index = 3;
                }
                if (colCounter != 0) {
                    if (colCounter == (extraTiles - 1)) {
                        index = index + 2;
                    } else {
                        index = index + 1;
                    }
                }
                // the centre tile is covered by the filled rectangle
                if (index != 4) {
                    g.drawImage(images[19],
                            leftX,
                            topY - (index * cellSize),
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setColor(255, 255, 255);
    }

    /**
     * Draws the bar at statusBarY as nested filled rectangles in three colours, then the header
     * text left-aligned at x 5 and the footer text right-aligned at counterA - 5, both centred in
     * the bar's height.
     */
    private static void drawStatusBar(Graphics g) {
        resetTranslate(g);
        int middleY = scratchB / 2;
        g.setClip(0, 0, counterA, counterB);
        g.setColor(0xEF9400);
        g.fillRect(0, statusBarY, counterA, scratchB);
        g.setColor(0xF5B413);
        g.fillRect(1, statusBarY + 1, counterA - 2, scratchB - 2);
        g.setColor(0xFCD525);
        g.fillRect(2, statusBarY + 1, counterA / 2, scratchB - 2);
        g.fillRect((counterA / 2) + 2, statusBarY + 1, (counterA / 2) - 4, scratchB - 2);
        g.setColor(255, 255, 255);
        g.setFont(font);
        if (headerText != null) {
            drawShadowedText(g,
                    headerText,
                    5,
                    statusBarY + middleY,
                    Graphics.VCENTER | Graphics.LEFT,
                    true);
        }
        if (footerText != null) {
            drawShadowedText(g,
                    footerText,
                    counterA - 5 + 0,
                    statusBarY + middleY,
                    Graphics.VCENTER | Graphics.RIGHT,
                    true);
        }
    }

    /**
     * The shadow is a black copy one pixel down and to the right, drawn first so the main text
     * covers it; the caller's colour is restored before the main text is drawn.
     */
    private static void drawShadowedText(Graphics g, String str, int x, int y, int anchor, boolean shadowed) {
        if (shadowed) {
            int originalColor = g.getColor();
            g.setColor(0, 0, 0);
            drawTextAligned(g, str, x + 1, y + 1, anchor);
            g.setColor(originalColor);
        }
        drawTextAligned(g, str, x, y, anchor);
    }

    /**
     * Moves an offset back and forth: it rises to 5, then falls until the text's right end,
     * leftMargin + offset + textLength, is within 5 pixels of rightEdge, then turns again.
     * Example: 200-pixel text, margin 5 and edge 176 turn back once the offset is at most -34.
     */
    private void animateTickA(int textLength, int leftMargin, int index, int rightEdge) {
        if (slotFlags[index]) {
            itemOffsets[index]++;
            if (itemOffsets[index] >= 5) {
                slotFlags[index] = false;
            }
        } else {
            itemOffsets[index]--;
            if ((leftMargin + itemOffsets[index] + textLength) <= (rightEdge - 5)) {
                slotFlags[index] = true;
            }
        }
    }

    /**
     * Same movement as animateTickA, but it stops at the screen width rather than at a given right
     * edge.
     */
    private void animateTickB(int textLength, int leftMargin, int index) {
        if (headerForward[index]) {
            headerOffsets[index]++;
            if (headerOffsets[index] >= 5) {
                headerForward[index] = false;
            }
        } else {
            headerOffsets[index]--;
            if ((leftMargin + headerOffsets[index] + textLength) <= (counterA - 5)) {
                headerForward[index] = true;
            }
        }
    }

    /**
     * Moves the header message's offset for drawMessagePanel, turning at +5 and where the text's
     * end fits 5 pixels inside rightEdge.
     */
    private void animateFooter(int leftMargin, int textLength, int rightEdge) {
        if (footerForward) {
            footerOffset++;
            if (footerOffset >= 5) {
                footerForward = false;
            }
        } else {
            footerOffset--;
            if ((leftMargin + footerOffset + textLength) <= (rightEdge - 5)) {
                footerForward = true;
            }
        }
    }

    /**
     * Same back-and-forth as the other tick methods, driven through idleTicks and needsRedraw.
     */
    private void animateSide(int textLength, int leftMargin, int rightEdge) {
        if (needsRedraw) {
            idleTicks++;
            if (idleTicks >= 5) {
                needsRedraw = false;
            }
        } else {
            idleTicks--;
            if ((leftMargin + idleTicks + textLength) <= (rightEdge - 5)) {
                needsRedraw = true;
            }
        }
    }

    /**
     * Graphics.drawString does not accept VCENTER for text, so it is swapped for TOP and the y
     * value is raised by half the font height. Every string is then drawn 2 pixels lower.
     */
    private static void drawTextAligned(Graphics g, String text, int textX, int textY, int alignmentPoint) {
        // vertical centring is emulated with a top anchor shifted by half the font height
        if ((alignmentPoint & Graphics.VCENTER) != 0) {
            alignmentPoint = (alignmentPoint ^ Graphics.VCENTER) | Graphics.TOP;
            textY -= scratchA / 2;
        }
        textY += 2;
        g.drawString(text, textX, textY, alignmentPoint);
    }

    /**
     * Fills everything above the status bar. When drawBackground is set it also draws a header
     * band with the text in it. Text wider than the screen is clipped to 5 pixels in from each
     * side and scrolled, one tick per call; narrower text is centred.
     */
    private void drawMessagePanel(Graphics g, String text, boolean drawBackground) {
        g.setColor(0xF9476B);
        g.setClip(0, 0, counterA, counterB - scratchB);
        g.fillRect(0, 0, counterA, counterB - scratchB);
        g.setClip(0, 0, counterA, counterB);
        if (drawBackground) {
            g.setColor(0xEF9400);
            g.fillRect(0, 0, counterA, headerHeight);
            g.setColor(0xFCD525);
            g.fillRect(2, 1, counterA - 4, headerHeight - 2);
            g.setFont(font);
            g.setColor(255, 255, 255);
            int textWidth;
            if ((textWidth = textWidth(font, text)) > counterA) {
                // text too wide: scroll it back and forth
                g.setClip(5, 0, counterA - 10, counterB);
                drawShadowedText(g, text, 5 + footerOffset, 0 + (headerHeight / 2), Graphics.VCENTER | Graphics.LEFT, true);
                animateFooter(5, textWidth, counterA);
                g.setClip(0, 0, counterA, counterB);
            } else {
                drawShadowedText(g, text, counterA / 2, 0 + (headerHeight / 2) + 0, Graphics.VCENTER | Graphics.HCENTER, true);
            }
        }
    }

    /**
     * Looks up the text by index in strings and draws it with the header band.
     */
    private void drawMessageByIndex(Graphics g, int index) {
        drawMessagePanel(g, strings[index], true);
    }

    /**
     * Cycles one to four dots; for example, a count of 6 gives "...".
     */
    private static String loadingDots(int count) {
        int r = count % 4;
        return dotFrames[r];
    }

    /**
     * Clears the screen to black, then shows either the centred clock icon or the loading text
     * from strings[8] followed by dots. The clock is loaded again if it is missing while
     * animating.
     */
    private void drawLoadingScreen(Graphics g) {
        int clipX = 0;
        int clipY = 0;
        int screenWidth = counterA;
        int screenHeight = counterB;
        int textX;
        int textY;
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.setFont(font);
        frameCounter++;
        if (counterA != 0) {
            // Loading screen
            if (animating) {
                // Draw clock icon
                if (clockIcon == null) {
                    try {
                        clockIcon = Image.createImage("IconClock.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                textX = counterA / 2;
                textY = counterB / 2;
                g.drawImage(clockIcon, textX, textY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                textX = 0;
                textY = 0;
                // The text's left edge is set from the label plus two dots, so it stays still
                // while the dots grow and shrink to its right.
                int labelWidth = textWidth(font, strings[8] + "..");
                textX = (counterA - labelWidth) / 2;
                drawTextAligned(g,
                        strings[8] +
                                "" +
                                loadingDots(frameCounter),
                        textX + 0,
                        (counterB / 2) + 0,
                        Graphics.VCENTER | Graphics.LEFT);
            }
        }
    }

    /**
     * Synchronized, so two paints never run paintMenu at the same time on this object.
     */
    private synchronized void drawAll(Graphics g) {
        paintMenu(g);
    }

    public final void paint(Graphics g) {
        try {
            resetTranslate(g);
            // For states that are special but not action states, the play area above the status
            // bar is cleared and the origin is shifted by the scroll position before the menu is
            // drawn.
            if ((isSpecialState(screenState) && (!isActionState(screenState)))) {
                g.setColor(0);
                g.setClip(0, 0, counterA, counterB - scratchB);
                g.fillRect(0, 0, counterA, counterB - scratchB);
                setOrigin(g, -scrollX, -scrollY);
            }
            try {
                drawAll(g);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            errorLog += "error drawing " + e;
        }
        // The counter counts up to 6 and then resets, so confirmPending is cleared once every
        // seven paints.
        if (animFrame++ > 5) {
            confirmPending = false;
            animFrame = 0;
        }
        g.setColor(0);
    }

    /**
     * Always returns 208, whatever the device's height, so every vertical layout value is worked
     * out for a 208-pixel screen.
     */
    public final int getHeight() {
        return 208;
    }

    /**
     * Draws images[20] through drawTile at the given tile position.
     */
    private static void drawCursorImage(Graphics g, int tilesX, int tilesY) {
        drawTile(g, tilesX, tilesY, 1, 1, 0, 0, images[20]);
    }

    /**
     * Gives yellow for the selected entry and white for all others.
     */
    private static int highlightColor(int currentValue, int selectedValue) {
        if (currentValue == selectedValue) {
            return 0xffff00;
        }
        return 0xffffff;
    }

    /**
     * Searches only the block of nine rows that belongs to startOffset; for example, startOffset 2
     * checks rows 18 to 26 of positionsA for the row and column pair.
     */
    private static int findCellIndex(int startOffset, int rowIndex, int colIndex) {
        for (int i = startOffset * 9; i < ((startOffset + 1) * 9); i++) {
            if ((positionsA[i][0] == rowIndex) && (positionsA[i][1] == colIndex)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches the block of three rows that belongs to startOffset in wallSegments, and returns -1
     * at once while hasCellTable is false.
     */
    private static int findPairIndex(int startOffset, int wallIndex, int tileIndex) {
        if (!hasCellTable) {
            return -1;
        }
        for (int i = startOffset * 3; i < ((startOffset + 1) * 3); i++) {
            if ((wallSegments[i][0] == wallIndex) && (wallSegments[i][1] == tileIndex)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans all of itemSpots for a row matching all three ids, and returns -1 when none matches.
     */
    private static int findTripleIndex(int detailId, int entryId, int categoryId) {
        for (int i = 0; i < itemSpots.length; i++) {
            if ((itemSpots[i][0] == detailId) && (itemSpots[i][1] == entryId) && (itemSpots[i][2] == categoryId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For example, reference 3 with values 13 and 11 matches row 5, {13, 11, 3, 2}, while 3 with
     * 13 and 18 matches row 6.
     */
    private static int findTripleIndexAlt(int referenceId, int startValue, int endValue) {
        for (int i = 0; i < cellTripleTable.length; i++) {
            if ((cellTripleTable[i][2] == referenceId) && (cellTripleTable[i][0] == startValue) && (cellTripleTable[i][1] == endValue)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the first 3 * (level + 1) bytes of frameSums, then keeps 80 percent with integer
     * division, multiplying before dividing. For example, level 0 with bytes summing to 25 gives
     * 25 * 8 / 10 = 20.
     */
    private static int computeScore(int level) {
        int sum = 0;
        for (int n = 0; n < 3 * (level + 1); n++) {
            sum += frameSums[n];
        }
        sum = sum * 8 / 10;
        return sum;
    }
}
