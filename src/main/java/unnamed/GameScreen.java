/*
 * Holds the state of a ResourceCanvas subclass: a few per-instance fields for menu, header and
 * footer animation, plus many static fields and constant tables that every instance shares.
 * Because nearly all fields are static, any change to them is seen by every GameScreen and lasts
 * as long as the class stays loaded. Several static initializers read fields declared above them,
 * so those values are fixed once at class load, in declaration order, and do not follow later
 * changes. Many tables have matching lengths, such as 69 image slots with 69 widths, 36 positions
 * with 36 code values, and several four-entry tables.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameScreen extends ResourceCanvas {

	/**
	 * Both itemOffsets and slotFlags have length 8, so one index in 0..7 reaches a matching offset
	 * and flag; an index of 8 or more throws in either array.
	 */
	private int[] itemOffsets = new int[8];

	private boolean[] slotFlags = new boolean[8];

	/**
	 * The footer has a single offset with its direction flag in footerForward, the one-entry
	 * counterpart of the three-entry header arrays below.
	 */
	private int footerOffset = 0;

	private boolean footerForward = false;

	/**
	 * headerOffsets and headerForward both have length 3, so index 0..2 pairs one offset with one
	 * direction flag.
	 */
	private int[] headerOffsets = new int[3];

	private boolean[] headerForward = new boolean[3];

	private int idleTicks = 0;

	private boolean needsRedraw = false;

	public static AudioPlayer audio;

	public static boolean paused2 = false;

	public static int levelIndex;

	public static int frameCount;

	public static int scrollX;

	public static int scrollY;

	public static int animOffset;

	public static int hitCount;

	public static int fallSpeed2;

	public static int bonus;

	public static int lifeCount;

	/**
	 * Private and static, so one dirty flag is shared by all instances, and only this class can
	 * set it.
	 */
	private static boolean cameraDirty;

	public static boolean soundOn2 = false;

	public static int tileWidth;

	public static int tileHeight;

	public static int cursorWidth;

	public static int cursorHeight;

	public static int arenaWidth;

	public static int arenaHeight;

	public static int animFrames;

	public static int labelSpacing;

	public static int iconHeight;

	public static int barHalfWidth;

	public static int barHalfHeight;

	public static int animFrame2;

	public static int animPhase2;

	public static String errorLog = null;

	public static int rowHeight;

	public static int bannerY;

	public static int lastTouchY;

	public static int animCycleLength;

	public static int frameCounter = 0;

	public static int currentScreen = -1;

	public static long startTime = 0;

	public static int maxLevel = 7;

	public static int currentLevel = 0;

	public static Image[] bgLayers;

	public static int doorHeight;

	public static int baseX;

	public static int baseY;

	public static int[] barValues;

	public static int animTick;

	public static Vector effects;

	public static int branchChoice = -1;

	public static int branchSlot;

	public static int bgOffsetBase;

	public static boolean paused = false;

	private static int cursor = 0;

	private static int lineCount2;

	/**
	 * Starts at 1, not 0, unlike most counters here; anything that indexes by it begins at the
	 * second entry.
	 */
	private static int musicTrack = 1;

	private static int maxLevel2 = 3;

	private static int cursorState = 0;

	private static boolean hasCellTable;

	private static boolean hasBonusLevel;

	private static boolean compactLayout;

	public static Display display = null;

	private static Image logoImage = null;

	private static Image backImage = null;

	private static Image extraImage = null;

	private int lastDir = -1;

	public static int animTick2 = 0;

	public static int screenState = -1;

	public static int coinCount;

	public static int currentZone;

	public static int currentWorld;

	public static int bestScore;

	public static boolean soundOn = false;

	public static int fadeStep;

	private static long lastFrameTime;

	public static int cellSize;

	public static String headerText;

	public static String footerText;

	/**
	 * These fields start at -2, a value distinct from the -1 used by fields such as lastLevel and
	 * lastSlot, so a stored -1 can never match the startup value.
	 */
	public static int lastAnimKey = -2;

	public static int menuIdB = -2;

	public static int prevState = -2;

	public static int prevKey = -2;

	public static int backupIdA = -2;

	public static int backupIdB = -2;

	public static int lastLevel = -1;

	public static boolean hasSave = false;

	public static int lastSlot = -1;

	/**
	 * Fourteen entries, the same count as stepTable, so both tables accept indices 0..13.
	 */
	public static final int[] levelIconIds = { 20, 20, 20, 0, 0, 0, 0, 0, 0,
			0, 0, 20, 7, 20 };

	/**
	 * Four groups of fifteen byte rows each. Rows are jagged, from three bytes, as in {-1, 1, 0},
	 * up to twenty-six, so a loop over a row has to stop at that row's own length. Because the
	 * elements are signed bytes, entries such as -1 read back as -1, not 255.
	 */
	private static byte[][][] tileMaps = {
			{ { 1, 20, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 4, 4, 2, 2, 1, 1,
					0 }, { 2, 7, 0, 1, 1, 2, 2, 1, 1, 0 },
					{ 2, 24, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 5, 5, 3, 3,
							4, 4, 2, 2, 1, 1, 0 }, { -1, 1, 0 },
					{ -1, 1, 0 }, { -1, 1, 0 }, { -1, 1, 0 }, { -1, 1, 0 },
					{ -1, 1, 0 }, { 5, 7, 0, 1, 2, 3, 4, 5, 0 },
					{ 5, 7, 0, 1, 2, 3, 4, 5, 0 }, { 3, 5, 0, 1, 2, 3, 4 },
					{ 2, 11, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 0 },
					{ 2, 13, 0, 1, 1, 2, 2, 3, 3, 4, 4, 4, 4, 4, 4, 0 }, { -1, 7, 0 } },
			{ { 1, 15, 0, 1, 2, 3, 4, 5, 6, 6, 6, 5, 4, 3, 2, 1, 0 },
					{ 0, 8, 0, 1, 2, 3, 4, 3, 2, 1 },
					{ 0, 10, 0, 1, 2, 3, 4, 5, 4, 3, 2, 1 }, { -1, 1, 0 },
					{ -1, 1, 0 }, { -1, 1, 0 }, { -1, 1, 0 }, { -1, 1, 0 },
					{ -1, 1, 0 }, { 0, 7, 0, 1, 2, 3, 4, 5, 6 },
					{ 0, 7, 0, 1, 2, 3, 4, 5, 6 },
					{ 2, 14, 0, 1, 2, 3, 4, 5, 4, 5, 4, 5, 4, 3, 2, 1, 0 },
					{ 2, 13, 0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1, 0 },
					{ 2, 13, 0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1, 0 },
					{ -1, 6, 0 } },
			{ { 0, 7, 0, 1, 2, 3, 4, 5, 6 }, { 0, 7, 0, 1, 2, 3, 4, 5, 6 },
					{ 0, 7, 0, 1, 2, 3, 4, 5, 6 }, { -1, 1, 0 }, { -1, 1, 0 },
					{ -1, 1, 0 }, { -1, 1, 0 }, { -1, 1, 0 }, { -1, 1, 0 },
					{ 4, 10, -1, 0, 1, 2, 3, 4, 5, 6, -1, -1 },
					{ 0, 7, 0, 1, 2, 3, 4, 5, 6 }, { 0, 7, 0, 1, 2, 3, 4, 5, 0 },
					{ 2, 7, 0, 1, 2, 3, 4, 5, 0 },
					{ 2, 12, 0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1, 0 },
					{ -1, 7, 0 } },
			{ { 1, 16, 0, 1, 2, 3, 4, 4, 5, 6, 6, 5, 4, 4, 3, 2, 1, 0 },
					{ -1, 1, 0 }, { -1, 1, 0 }, { -1, 1, 0 }, { -1, 1, 0 },
					{ -1, 1, 0 }, { -1, 1, 0 }, { -1, 1, 0 }, { -1, 1, 0 },
					{ 0, 7, 0, 1, 2, 3, 4, 5, 6 }, { 0, 7, 0, 1, 2, 3, 4, 5, 6 },
					{ 2, 8, 0, 1, 2, 3, 4, 5, 6, 0 },
					{ 2, 11, 0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0 },
					{ 2, 7, 0, 1, 2, 3, 4, 5, 0 }, { -1, 7, 0 } } };

	public static boolean stateFlag = false;

	/**
	 * Null until a store is opened, and static, so all instances share one handle.
	 */
	private static RecordStore recordStore = null;

	/**
	 * A fixed nine-byte sequence; final fixes only the array reference, so its contents can still
	 * be overwritten at run time.
	 */
	private static final byte[] recordKeyBytes = { 83, 89, 89, 50, 32, 86, 61,
			48, 50 };

	public static int drawCount;

	/**
	 * These per-enemy arrays start null; each must be allocated before it is indexed, or the
	 * access throws NullPointerException.
	 */
	private static int[] enemyXs;

	private static int[] enemyYs;

	private static int[] baseYs;

	private static int bonusItem;

	private static int[] enemyHp;

	private static int[] colSpans;

	private static int[] deathState;

	private static int[] dragY;

	private static int[] enemyTypes;

	private static int[] enemyStates;

	private static int[] enemyAnims;

	private static int[] enemyDelays;

	private static int[] enemyLinks;

	private static int[] enemyScores;

	private static int[] enemyCols;

	private static int[] enemyRows;

	private static long[] blinkTimes;

	private static long idleTimer;

	private static String captionA;

	private static String captionB;

	private static String captionC;

	/**
	 * Seven ids: five consecutive (11 to 15) and then two more (34, 35), so they can't be produced
	 * as a base plus an offset.
	 */
	public static final int[] itemIds = { 11, 12, 13, 14, 15, 34, 35 };

	private int lastCursor;

	private boolean cursorMoved = false;

	private boolean inputHeld = false;

	/**
	 * Has 69 entries, the same as images, so any index valid for one is valid for the other. Zero
	 * entries sit at the start, in a block in the middle and across the tail.
	 */
	private static final byte[] tileWidths = { 0, 0, 0, 0, 6, 4, 6, 6, 6, 2, 2,
			6, 15, 15, 2, 2, 6, 14, 6, 14, 31, 4, 12, 8, 0, 0, 0, 0, 0, 0, 0,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * All 69 slots start null; a slot must be filled before its image is drawn or measured.
	 */
	public static Image[] images = new Image[69];

	private int iconWidth;

	private static int[][] drawOrderTable;

	private static boolean[] drawnFlags;

	public static long frameStamp;

	public static boolean fullScreen = false;

	String[] menuItems;

	int gridRight = 0;

	private int gridWidth = 0;

	private int contentX = 0;

	private boolean inBackgroundPass = false;

	/**
	 * Entry i holds i + 1 dots, so dotFrames[frame % 4] cycles through one to four dots.
	 */
	public static final String[] dotFrames = { ".", "..", "...", "....", };

	public Image clockIcon = null;

	public boolean animating = true;

	public int animFrame = 0;

	public boolean isActive = false;
	public static boolean debugMode = false;
	/**
	 * maxLog is declared before logIds and logTexts, so both arrays get length 9 at class load;
	 * changing maxLog later does not resize them.
	 */
	private static int maxLog = 9;
	private static int logGrowth = 1;
	private static int[] logIds = new int[maxLog];
	private static String[] logTexts = new String[maxLog];
	private static int lastMenuIndex = -1;

	public static int activeSlot = -1;
	public boolean confirmPending = false;

	public static int iconSpacing;

	public static int leftMargin;

	public static int logY;

	public static int menuX;

	/**
	 * Four slots, the same count as cursorImages, altImages, colorPalettes and priceTable.
	 */
	private static Image[] buttonImages = new Image[4];

	private static int buttonCount;

	public static int[] entityCol;

	public static int[] entityRow;

	public static int[] colIds;

	public static int[] colOffsets;

	public static int[] bestScores;

	public static int[] bestTimes;

	public static int[] entityTarget;

	public static int[] costs;

	public static int[] colorA;

	public static int[] actionState;

	public static int[] alphaA;

	public static int[] alphaB;

	public static int[] bombSlots;

	public static int[] entityActive;

	public static int[] doorXs;

	public static int[] doorYs;

	public static int cursorRow;

	public static int cursorCol;

	public static int brushSize;

	public static int queueHead;

	public static int bounceHeight;

	public static int bounceStep;

	public static int hintLevel;

	public static int energy;

	public static int homeX;

	public static int homeY;

	public static int ammo;

	private static long startStamp;

	private static int enemyCount;

	private static int savedAnchorB;

	private static int defaultDepth = 1;

	private static boolean wrapMode;

	private static int startLives;

	private static int slideTarget;

	private static int baseY2;

	private static int ghostSlide;

	private static boolean tileVisible;

	private static int tileStepA;

	private static int tileStepB;

	public static int facing;

	/**
	 * Lists direction indices into DIRS. Down (2) appears twice and Left (3) never appears.
	 */
	public static int[] dirOrder = new int[] { 0, 2, 1, 2 };

	/**
	 * Read from dirOrder at class load, so it is 4; reassigning dirOrder later leaves dirCount
	 * unchanged.
	 */
	public static int dirCount = dirOrder.length;

	public static int pieceWidth;

	public static int pieceHeight;

	private static int blinkTimer = 0;

	private static int blinkCount = 0;

	private static boolean blinkOn = false;

	/**
	 * Each pair is a step in x and y, where y grows downward. Opposite directions are two indices
	 * apart, so (d + 2) % 4 reverses d; for example, Right (1) becomes Left (3).
	 */
	public static final int[][] DIRS = { { 0, -1 }, // 0 = Up
			{ 1, 0 }, // 1 = Right
			{ 0, 1 }, // 2 = Down
			{ -1, 0 } // 3 = Left
	};

	public static int fallSpeed;

	public static int bounce;

	private static int exitCode;

	private static int exitFlag;

	public static int mapColumns;

	public static int mapRows;

	public static int lastSelectedA = -1;

	public static int bestLevel = -1;

	public static int currentLevel2 = -1;

	public static int tapCount;

	public static int moveProgress = 1;

	/**
	 * Three slots, matching the three-entry header arrays.
	 */
	public static int[] rowMetrics = new int[3];

	private static int alphaLevel = 85;

	/**
	 * Fourteen entries, in parallel with levelIconIds; nonzero values sit only at indices 3 to 8.
	 */
	public static int[] stepTable = new int[] { 0, 0, 0, 2, 2, 1, 1, 1, 1, 0,
			0, 0, 0, 0 };

	/**
	 * Both image arrays have four slots, and both start with every slot null.
	 */
	public static Image[] cursorImages = new Image[4];

	public static Image[] altImages = new Image[4];

	/**
	 * Four palettes of three triples each, with every component within 0..0xFF. In each palette
	 * the triples run from light to dark; the first palette, for example, goes 0xFF, then 0xDE,
	 * then 0x8C in its first component.
	 */
	public static final int[][][] colorPalettes = {
			{ { 0xFF, 0x5A, 0x63 }, { 0xDE, 0x00, 0x08 }, { 0x8C, 0x00, 0x00 } },
			{ { 0xFF, 0xCE, 0x00 }, { 0xEF, 0x94, 0x00 }, { 0xBD, 0x73, 0x00 } },
			{ { 0x63, 0xFF, 0x42 }, { 0x21, 0xC6, 0x00 }, { 0x10, 0x7B, 0x00 } },
			{ { 0x42, 0x8C, 0xFF }, { 0x00, 0x5A, 0xEF }, { 0x00, 0x39, 0xA5 } } };

	public static int collectedCount = 0;

	public static int lastTime = 0;

	public static Image iconSheet;

	private static int cursorMode;

	private static int cursorRow2;

	private static int cursorCol2;

	public static int animTick8;

	private static int animCounter = 0;

	public static byte[] bestScores2;

	public static byte[] bestTimes2;

	public static byte[] frameSums;

	public static byte[] frameCounts;

	public static boolean initialized = false;

	public static byte[][] cellTypes;

	public static byte[][] cellOverlays;

	public static byte[][] mapRowsC;

	public static byte[][] cellState;

	public static byte[][] cellTimers;

	public static byte animPhase = 0;
	/**
	 * Private and static, so there is one running value for every instance.
	 */
	private static int elapsedTime = 0;

	public static boolean exitRequested;

	/**
	 * Evaluated once at class load, when tileWidth and barHalfWidth still hold their default 0, so
	 * the result is (0 - 0) / 2 = 0. Later assignments to either field do not update it.
	 */
	public static int boardOffsetX = (tileWidth - barHalfWidth) / 2;

	public static Image backBuffer;

	/**
	 * Thirty-six two-value entries, the same count as codeValues, so index i in 0..35 reaches both
	 * tables. Some pairs repeat, such as {14, 1} and {8, 12}.
	 */
	private static final int[][] positionsA = { { 5, 2 }, { 7, 2 }, { 9, 2 },
			{ 14, 1 }, { 16, 3 }, { 18, 5 }, { 14, 11 }, { 8, 11 }, { 13, 8 },
			{ 8, 12 }, { 11, 14 }, { 7, 17 }, { 3, 13 }, { 1, 9 }, { 2, 6 },
			{ 9, 8 }, { 8, 5 }, { 9, 3 }, { 0, 7 }, { 3, 3 }, { 9, 0 },
			{ 1, 11 }, { 11, 7 }, { 14, 1 }, { 19, 5 }, { 16, 10 }, { 8, 12 },
			{ 9, 4 }, { 13, 2 }, { 17, 4 }, { 4, 15 }, { 2, 11 }, { 4, 7 },
			{ 22, 7 }, { 24, 11 }, { 22, 15 }, };

	/**
	 * In every row, the first two values and the last two values match in one position and differ
	 * by exactly one in the other, for example {10, 3, 11, 3}.
	 */
	private static final int[][] wallSegments = { { 10, 3, 11, 3 },
			{ 17, 7, 17, 8 }, { 2, 11, 2, 10 }, { 6, 13, 5, 13 },
			{ 4, 8, 5, 8 }, { 6, 2, 6, 1 }, { 6, 5, 6, 6 }, { 21, 0, 21, 1 },
			{ 21, 7, 21, 8 }, { 11, 11, 10, 11 }, { 15, 11, 16, 11 },
			{ 13, 13, 13, 14 } };

	/**
	 * Both start at -1, outside every valid array index, until they are assigned.
	 */
	private static int goalIndexA = -1;

	private static int goalIndexB = -1;

	/**
	 * In every row, the third and fourth values differ by exactly one, and they chain from 0,1
	 * through to 3,4 across the seven rows.
	 */
	private static final int[][] cellTripleTable = { { 2, 7, 0, 1 },
			{ 10, 13, 1, 0 }, { 3, 1, 1, 2 }, { 1, 1, 2, 1 }, { 21, 12, 2, 3 },
			{ 13, 11, 3, 2 }, { 13, 18, 3, 4 } };

	/**
	 * Seventeen rows whose first value never decreases, running from 70 to 101; the last value
	 * lies between 89 and 101.
	 */
	private static final int[][] itemSpots = { { 70, 2, 3, 89 },
			{ 70, 4, 2, 91 }, { 70, 9, 4, 92 }, { 70, 3, 8, 93 },
			{ 71, 8, 14, 101 }, { 72, 2, 0, 101 }, { 73, 14, 10, 101 },
			{ 74, 7, 5, 94 }, { 74, 4, 5, 95 }, { 75, 3, 0, 96 },
			{ 76, 3, 13, 90 }, { 77, 7, 6, 97 }, { 78, 3, 6, 98 },
			{ 79, 1, 7, 99 }, { 83, 2, 3, 100 }, { 92, 6, 4, 100 },
			{ 101, 1, 3, 100 } };

	/**
	 * Consecutive from 52 to 87, so codeValues[i] == 52 + i; for example, index 35 gives 87.
	 */
	private static final int[] codeValues = { 52, 53, 54, 55, 56, 57, 58, 59,
			60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
			77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87 };

	public static Image bannerImage;

	public static Image barImageOff;

	public static Image barImage;

	public static boolean isPaused;

	public static boolean inSweetSpot;

	public static boolean ballInAir;

	public static boolean isMuted;

	public static boolean isVisible;

	public static boolean isLocked;

	public static boolean isFlashing;

	public static int fxX;

	public static int fxY;

	public static int fxCount;

	public static int fxTimer;

	public static int fxKind;

	/**
	 * Four rows of fifteen values, read as five three-value groups per row.
	 */
	public static int[][] colorPalettes2 = {
			{ 0x89, 0xE3, 0xFF, 0xA1, 0xEA, 0xFF, 0xB6, 0xF0, 0xFF, 0xCC, 0xF7,
					0xFF, 0xE2, 0xFD, 0xFF },
			{ 0xF7, 0x4B, 0x6B, 0xF7, 0x65, 0x6C, 0xF7, 0x82, 0x6C, 0xF7, 0xA5,
					0x6D, 0xF7, 0xC7, 0x6E, },
			{ 0x0F, 0x81, 0xEB, 0x21, 0x8D, 0xF1, 0x2D, 0x99, 0xFD, 0x41, 0x9E,
					0xFD, 0x59, 0xA6, 0xFE },
			{ 0x8E, 0x5F, 0x61, 0xA4, 0x4D, 0x58, 0xAE, 0x43, 0x58, 0xBD, 0x30,
					0x52, 0xCD, 0x26, 0x54 }, };

	private static int barTileRows;

	private static int barPixelWidth;

	private static int sweetSpotWidth;

	private static int meterValue;

	/**
	 * With maxTime 1000 and meterStep 50, the range covers 1000 / 50 = 20 steps.
	 */
	private static int maxTime = 1000;

	private static int meterStep = 50;

	private static int sweetSpotIndex;

	/**
	 * Computed once at class load as 1000 / 6 using integer division, which gives 166; changing
	 * maxTime later leaves it at 166.
	 */
	private static int sweetSpotDivisor = maxTime / 6;

	private static int penalty;

	/**
	 * priceTable and sizeTable each have four entries, so index i in 0..3 pairs one price with one
	 * size.
	 */
	private static final int[] priceTable = { 85000, 115000, 110000, 115000 };

	private static final int[] sizeTable = { 144, 300, 250, 320 };

	private static boolean bonusEarned;

	public static int animIndex;

	/**
	 * Four groups of six-value rows with different row counts. The leading rows of the first three
	 * groups start with -1, while the fourth group starts directly at 600.
	 */
	private static int[][][] stageData = {
			{
					{ -1, 5, 0, -4000, 0, 0 }, { -1, 2, 0, -4000, 0, 0 },
					{ -1, 1, 1, 1035, 0, 2 }, { -1, 3, 1, 1300, 0, 2 },
					{ -1, 2, 0, -4000, 0, 0 }, { -1, 0, 2, -1, 0, 0 },
					{ 1, 0, 1, 1, -1, 0 }, { 20, 9, 0, 0, 0, 0 },
					{ 50, 0, 1, 3, -1, 0 }, { 120, 3, 0, 6, 0, 0 },
					{ 130, 3, 4, 0, 0, 0 }, { 130, 0, 1, 5, -1, 0 },
					{ 140, 3, 0, 6, 0, 0 }, { 150, 0, 1, 5, 1, 0 },
					{ 150, 3, 1, 0, 0, 3 }, { 150, 10, 1, 5, -100, 1 } },
			{
					{ -1, 6, 0, 1000, 0, 0 }, { -1, 4, 0, 0, 0, 0 },
					{ -1, 1, 0, 1480, 0, 0 }, { -1, 3, 0, 2000, 0, 0 },
					{ -1, 0, 2, 980, 0, 0 },
					{ 1, 0, 1, 1, -1, 0 }, { 60, 0, 2, -1, -1, 0 },
					{ 60, 8, 107, -1, -1, 0 }, { 69, 8, 108, -1, -1, 0 },
					{ 70, 1, 1, 0, 0, -3 }, { 140, 1, 0, 2, 0, 0 },
					{ 90, 3, 1, 0, 0, -3 }, { 90, 0, 1, 3, -1, 0 },
					{ 160, 3, 0, 6, 0, 0 }, { 169, 8, 109, -1, -1, 0 },
					{ 170, 3, 1, 0, 0, -3 }, { 230, 3, 0, 6, 0, 0 },
					{ 239, 8, 110, -1, -1, 0 }, { 240, 0, 1, 3, -1, -70 },
					{ 260, 3, 6, 0, 0, 0 }, { 330, 3, 0, 6, 0, 0 },
					{ 340, 3, 7, 0, 0, 0 }, { 360, 3, 0, 6, 0, 0 },
					{ 379, 8, 111, -1, -1, 0 }, { 380, 0, 2, -1, -1, 0 },
					{ 380, 3, 1, 0, 0, 3 }, { 380, 1, 1, 0, 0, 3 },
					{ 385, 0, 1, 1, -1, 0 }, { 450, 1, 0, 2, 0, 0 },
					{ 459, 8, 112, -1, -1, 0 }, { 460, 1, 1, 0, 0, 7 },
					{ 460, 4, 10, 1730, -1, 0 }, { 490, 1, 0, 2, 0, 0 },
					{ 490, 0, 2, -1, -1, 0 }, { 491, 8, 113, -1, -1, 0 },
					{ 492, 1, 1, 0, 0, 7 }, { 492, 0, 1, 4, -1, 0 },
					{ 540, 11, 4, 0, 0, 0 } },
			{
					{ -1, 1, 1, 1000, 0, 4 }, { -1, 2, 0, 0, 0, 0 },
					{ -1, 2, 0, 0, 0, 0 }, { -1, 2, 0, 0, 0, 0 },
					{ -1, 3, 0, 1550, 0, 0 }, { -1, 0, 0, 1, 0, 0 },
					{ 37, 1, 0, 2, 0, 0 }, { 38, 8, 114, -1, -1, 0 },
					{ 39, 1, 1, 0, 0, 4 }, { 39, 3, 1, 0, 0, 4 },
					{ 40, 0, 1, 3, -1, 0 }, { 140, 3, 8, 0, 0, 0 },
					{ 160, 3, 1, 0, 0, 3 }, { 200, 3, 8, 0, 0, 0 },
					{ 220, 3, 1, 0, 0, 2 }, { 260, 1, 0, 2, 0, 0 },
					{ 260, 3, 8, 0, 0, 0 }, { 260, 0, 1, 3, 1, 0 },
					{ 270, 3, 0, 6, 0, 0 }, { 280, 8, 115, -1, -1, 0 },
					{ 290, 8, 116, -1, -1, 0 }, { 300, 8, 117, -1, -1, 0 },
					{ 310, 8, 118, -1, -1, 0 }, { 320, 8, 119, -1, -1, 0 },
					{ 330, 8, 120, -1, -1, 0 }, { 340, 1, 9, -1, -1, 0 },
					{ 340, 3, 0, 7, -1, 0 }, { 420, 3, 7, 0, -1, 0 },
					{ 440, 3, 0, 6, 0, 0 }, { 460, 3, 0, 7, 0, 0 },
					{ 470, 3, 9, 0, -1, 0 }, { 490, 3, 9, 1, -1, 0 },
					{ 510, 3, 9, 2, -1, 0 }, { 520, 3, 0, 6, 0, 0 },
					{ 540, 8, 121, -1, -1, 0 }, { 550, 8, 122, -1, -1, 0 },
					{ 560, 2, 0, 7, 0, 0 }, { 563, 2, 0, 7, 1, 0 },
					{ 566, 2, 0, 7, 2, 0 }, { 567, 12, 3, 0, 0, 0 },
					{ 600, 1, 0, 4, -1, 0 }, { 640, 1, 0, 2, -1, 0 },
					{ 650, 8, 123, -1, -1, 0 }, { 660, 2, 3, 8, 0, 0 },
					{ 661, 2, 3, 8, 1, 0 }, { 662, 2, 3, 8, 2, 0 },
					{ 750, 11, 9, 0, 0, 0 } },
			{
					{ 600, 1, 9, 4, -1, 0 }, { 650, 2, 0, 6, 0, 0 },
					{ 651, 2, 0, 6, 1, 0 }, { 652, 2, 0, 6, 2, 0 },
					{ 660, 2, 2, 6, 0, 0 }, { 661, 2, 2, 6, 1, 0 },
					{ 662, 2, 2, 6, 2, 0 }, { 680, 2, 2, 6, 0, 0 },
					{ 681, 2, 2, 6, 1, 0 }, { 682, 2, 2, 6, 2, 0 },
					{ 700, 8, 124, -1, -1, 0 }, { 710, 2, 0, 0, 2, 0 },
					{ 711, 2, 0, 0, 1, 0 }, { 712, 2, 0, 0, 0, 0 },
					{ 720, 8, 125, -1, -1, 0 }, { 730, 1, 1, 0, 0, -3 },
					{ 730, 2, 2, 6, 0, -4 }, { 731, 2, 2, 6, 1, -4 },
					{ 732, 2, 2, 6, 2, -4 }, { 730, 0, 1, 3, -1, 0 },
					{ 750, 2, 2, 6, 0, -4 }, { 751, 2, 2, 6, 1, -4 },
					{ 752, 2, 2, 6, 2, -4 }, { 770, 2, 2, 6, 0, -4 },
					{ 771, 2, 2, 6, 1, -4 }, { 772, 2, 2, 6, 2, -4 },
					{ 780, 8, 126, -1, -1, 0 }, { 790, 2, 2, 6, 0, -4 },
					{ 791, 2, 2, 6, 1, -4 }, { 792, 2, 2, 6, 2, -4 },
					{ 790, 3, 7, 0, -1, 0 }, { 810, 3, 0, 6, 0, 0 },
					{ 830, 11, 13, 0, 0, 0 } } };

}
