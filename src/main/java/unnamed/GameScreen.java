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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import com.cyreria.gamestore.common.GameCanvas;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordEnumeration;

final class GameScreen extends ResourceCanvas {

	/**
	 * Both itemOffsets and itemForward have length 8, so one index in 0..7 reaches a matching offset
	 * and flag; an index of 8 or more throws in either array.
	 */
	private int[] itemOffsets = new int[8];

	private boolean[] itemForward = new boolean[8];

	/**
	 * The title has a single offset with its direction flag in titleForward, the one-entry
	 * counterpart of the three-entry statistics-line arrays below.
	 */
	private int titleOffset = 0;

	private boolean titleForward = false;

	/**
	 * statLineOffsets and statLineForward both have length 3, so index 0..2 pairs one offset with one
	 * direction flag.
	 */
	private int[] statLineOffsets = new int[3];

	private boolean[] statLineForward = new boolean[3];

	private int pauseTitleOffset = 0;

	private boolean pauseTitleForward = false;

	public static SoundManager audio;

	public static boolean gamePaused = false;
    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutRight;
    public static int layoutBottom;
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static int pendingState = -1;
    public static int activeLevel;
    public static boolean needsUpdate;
    public static int leftBarWidth;
    public static int rightBarWidth;
    public static int totalWidth;
    public static int totalHeight;
    public static int winDelay;
    public static int childCount;
    public static int multiplier;
	public static int animStep;

	public static int maxScrollX;

	public static int maxScrollY;

	public static int scrollX;

	public static int scrollY;

	public static int focusX;

	public static int focusY;

	public static int panX;

	public static int panY;

	public static int panWeight;

	/**
	 * Private and static, so one dirty flag is shared by all instances, and only this class can
	 * set it.
	 */
	private static boolean cameraDirty;

	public static boolean inLevel = false;

	public static int tileWidth;

	public static int tileHeight;

	public static int sparkleWidth;

	public static int sparkleHeight;

	public static int sparkleOffsetX;

	public static int playerFrameWidth;

	public static int playerFrameHeight;

	public static int followerFrameWidth;

	public static int followerFrameHeight;

	public static int itemFrameWidth;

	public static int itemFrameHeight;

	public static int wildcardFrame;

	public static int wildcardTick;

	public static String errorLog = null;

	public static int rowHeight;

	public static int lineHeight;

	public static int headerHeight;

	public static int wobbleAmplitude;

	public static int frameCounter = 0;

	public static int backgroundState = -1;

	public static long startTime = 0;

	public static int walkerStepDivisor = 7;

	public static int walkerStep = 0;

	public static Image[] bgLayers;

	public static int groundHeight;

	public static int groundWidth;

	public static int groundY;

	public static int[] layerWidths;

	public static int animTick;

	public static Vector sceneObjects;

	public static int sideOnState = -1;

	public static int parallaxX;

	public static int cloudDrift;

	public static boolean loadingScreenDone = false;

	private static int cursor = 0;

	private static int statusBarY;

	/**
	 * Starts at 1, not 0, unlike most counters here; anything that indexes by it begins at the
	 * second entry.
	 */
	private static int savedMapCol = 1;

	private static int savedMapRow = 3;

	private static int panelCursor = 0;

	private static boolean onWorldMap;

	private static boolean inScene;

	private static boolean keepScene;

	public static Display display = null;

	private static Image panelImage = null;

	private static Image backImage = null;

	private static Image overlayImage = null;

	private int overlayImageId = -1;

	public static int stateTicks = 0;

	public static int screenState = -1;

	public static int chosenLevel;

	public static int currentZone;

	public static int currentWorld;

	public static int savedWorld;

	public static boolean savedWorldPending = false;

	public static int loadStep;

	private static long lastFrameTime;

	public static int cellSize;

	public static String leftLabelText;

	public static String rightLabelText;

	/**
	 * These fields start at -2, a value distinct from the -1 used by fields such as savedTrack and
	 * sweepFront, so a stored -1 can never match the startup value.
	 */
	public static int leftLabelId = -2;

	public static int rightLabelId = -2;

	public static int pauseLeftLabelId = -2;

	public static int pauseRightLabelId = -2;

	public static int backupLeftLabelId = -2;

	public static int backupRightLabelId = -2;

	public static int savedTrack = -1;

	public static boolean savedTrackLoops = false;

	public static int sweepFront = -1;

	/**
	 * Fourteen entries, the same count as liftLevels, so both tables accept indices 0..13.
	 */
	public static final int[] tileAnimOdds = { 20, 20, 20, 0, 0, 0, 0, 0, 0,
			0, 0, 20, 7, 20 };

	/**
	 * Four groups of fifteen byte rows each. Rows are jagged, from three bytes, as in {-1, 1, 0},
	 * up to twenty-six, so a loop over a row has to stop at that row's own length. Because the
	 * elements are signed bytes, entries such as -1 read back as -1, not 255.
	 */
	private static byte[][][] tileAnims = {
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

	public static boolean autoPauseEnabled = false;

	/**
	 * Null until a store is opened, and static, so all instances share one handle.
	 */
	private static RecordStore recordStore = null;

	/**
	 * A fixed nine-byte sequence; final fixes only the array reference, so its contents can still
	 * be overwritten at run time.
	 */
	private static final byte[] recordHeader = { 83, 89, 89, 50, 32, 86, 61,
			48, 50 };

	public static int reachedWall;

	/**
	 * These per-panel arrays start null; each must be allocated before it is indexed, or the
	 * access throws NullPointerException.
	 */
	private static int[] panelVelocity;

	private static int[] panelTop;

	private static int[] panelOffset;

	private static int infoLevel;

	private static int[] panelRows;

	private static int[] panelColumns;

	private static int[] panelState;

	private static int[] panelKind;

	private static int[] panelCount;

	private static int[] panelSecondCount;

	private static int[] panelInterval;

	private static int[] panelImageId;

	private static int[] boxTextIds;

	private static int[] panelLinesPerPage;

	private static int[] panelPageCount;

	private static int[] panelPage;

	private static long[] panelTimer;

	private static long pageTimer;

	private static String captionA;

	private static String captionB;

	private static String captionC;

	/**
	 * Seven ids: five consecutive (11 to 15) and then two more (34, 35), so they can't be produced
	 * as a base plus an offset.
	 */
	public static final int[] languageIds = { 11, 12, 13, 14, 15, 34, 35 };

	private int selectedLanguage;

	private boolean languageChanged = false;

	private boolean inputHeld = false;

	/**
	 * Has 69 entries, the same as images, so any index valid for one is valid for the other. Zero
	 * entries sit at the start, in a block in the middle and across the tail.
	 */
	private static final byte[] imageGroups = { 0, 0, 0, 0, 6, 4, 6, 6, 6, 2, 2,
			6, 15, 15, 2, 2, 6, 14, 6, 14, 31, 4, 12, 8, 0, 0, 0, 0, 0, 0, 0,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * All 69 slots start null; a slot must be filled before its image is drawn or measured.
	 */
	public static Image[] images = new Image[69];

	private int cursorIconWidth;

	private static int[][] drawOrderTable;

	private static boolean[] drawnFlags;

	public static long playTime;

	public static boolean dropStarted = false;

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

	public boolean showClock = true;

	public int paintCount = 0;

	public boolean pauseJustStarted = false;
	public static boolean showLoadBar = false;
	/**
	 * menuRowStep is declared before menuRowIds and menuRowTexts, so both arrays get length 9 at class load;
	 * changing menuRowStep later does not resize them.
	 */
	private static int menuRowStep = 9;
	private static int menuRowGrowth = 1;
	private static int[] menuRowIds = new int[menuRowStep];
	private static String[] menuRowTexts = new String[menuRowStep];
	private static int lastMenuIndex = -1;

	public static int returnState = -1;
	public boolean pauseSuppressed = false;

	public static int scrollTextTop;

	public static int leftMargin;

	public static int menuTop;

	public static int menuCursorX;

	/**
	 * Four slots, the same count as playerImages, followerImages, colorPalettes and timeLimits.
	 */
	private static Image[] entitySheets = new Image[4];

	private static int turnDelay;

	public static int[] entityCol;

	public static int[] entityRow;

	public static int[] targetCol;

	public static int[] targetRow;

	public static int[] entityX;

	public static int[] entityY;

	public static int[] entityRole;

	public static int[] entityColor;

	public static int[] oldColor;

	public static int[] colorAnimTick;

	public static int[] revealOffset;

	public static int[] entityDir;

	public static int[] followsSlot;

	public static int[] motionState;

	public static int[] targetLift;

	public static int[] shownLift;

	public static int followMode;

	public static int followerCount;

	public static int lastFollower;

	public static int firstFollower;

	public static int bouncerCount;

	public static int bounceStep;

	public static int scanFromCol;

	public static int scanFromRow;

	public static int launchCol;

	public static int launchRow;

	public static int reachCells;

	private static long bounceTimer;

	private static int stepPixelsLeft;

	private static int stepLengthFixed;

	private static int stepElapsed = 1;

	private static boolean stoppedShort;

	private static int reachRange;

	private static int slideTarget;

	private static int aimLength;

	private static int slideOffset;

	private static boolean aimExtending;

	private static int scanCells;

	private static int stepPixels;

	public static int walkStep;

	/**
	 * Lists direction indices into DIRS. Down (2) appears twice and Left (3) never appears.
	 */
	public static int[] walkRows = new int[] { 0, 2, 1, 2 };

	/**
	 * Read from walkRows at class load, so it is 4; reassigning walkRows later leaves walkStepCount
	 * unchanged.
	 */
	public static int walkStepCount = walkRows.length;

	public static int starWidth;

	public static int starHeight;

	private static int probeCol = 0;

	private static int probeRow = 0;

	private static boolean dropLiftPending = false;

	/**
	 * Each pair is a step in x and y, where y grows downward. Opposite directions are two indices
	 * apart, so (d + 2) % 4 reverses d; for example, Right (1) becomes Left (3).
	 */
	public static final int[][] DIRS = { { 0, -1 }, // 0 = Up
			{ 1, 0 }, // 1 = Right
			{ 0, 1 }, // 2 = Down
			{ -1, 0 } // 3 = Left
	};

	public static int dropHeight;

	public static int dropVelocity;

	private static int scanResult;

	private static int scanFollowMode;

	public static int mapColumns;

	public static int mapRows;

	public static int loadedSheetWorld = -1;

	public static int lastBoardWorld = -1;

	public static int boardWorld = -1;

	public static int sheetColumnCount;

	public static int moveProgress = 1;

	/**
	 * Three slots, matching the three-entry header arrays.
	 */
	public static int[] liftPixels = new int[3];

	private static int framePeriod = 85;

	/**
	 * Fourteen entries, in parallel with tileAnimOdds; nonzero values sit only at indices 3 to 8.
	 */
	public static int[] liftLevels = new int[] { 0, 0, 0, 2, 2, 1, 1, 1, 1, 0,
			0, 0, 0, 0 };

	/**
	 * Both image arrays have four slots, and both start with every slot null.
	 */
	public static Image[] playerImages = new Image[4];

	public static Image[] followerImages = new Image[4];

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

	public static int rescuedCount = 0;

	public static Image tileSheet;

	private static int blastTick = -1;

	private static int blastX;

	private static int blastY;

	public static int sparkleFrame;

	private static int wobbleTick = 0;

	public static byte[] bestItems;

	public static byte[] bestFollowers;

	public static byte[] levelItemTotals;

	public static byte[] levelFollowerTotals;

	public static boolean initialized = false;

	public static byte[][] cellTypes;

	public static byte[][] cellOverlays;

	public static byte[][] floodMarks;

	public static byte[][] cellFrame;

	public static byte[][] cellTimers;

	public static byte animPhase = 0;
	/**
	 * Private and static, so there is one running value for every instance.
	 */
	private static int elapsedTime = 0;

	public static boolean boardStuck;

	/**
	 * Evaluated once at class load, when tileWidth and itemFrameWidth still hold their default 0, so
	 * the result is (0 - 0) / 2 = 0. Later assignments to either field do not update it.
	 */
	public static int itemInsetX = (tileWidth - itemFrameWidth) / 2;

	public static Image backdropStrip;

	/**
	 * Thirty-six two-value entries, the same count as levelNameIds, so index i in 0..35 reaches both
	 * tables. Some pairs repeat, such as {14, 1} and {8, 12}.
	 */
	private static final int[][] levelCells = { { 5, 2 }, { 7, 2 }, { 9, 2 },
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
	private static final int[][] keySpots = { { 10, 3, 11, 3 },
			{ 17, 7, 17, 8 }, { 2, 11, 2, 10 }, { 6, 13, 5, 13 },
			{ 4, 8, 5, 8 }, { 6, 2, 6, 1 }, { 6, 5, 6, 6 }, { 21, 0, 21, 1 },
			{ 21, 7, 21, 8 }, { 11, 11, 10, 11 }, { 15, 11, 16, 11 },
			{ 13, 13, 13, 14 } };

	/**
	 * Both start at -1, outside every valid array index, until they are assigned.
	 */
	private static int highestKey = -1;

	private static int highestWorldWon = -1;

	/**
	 * In every row, the third and fourth values differ by exactly one, and they chain from 0,1
	 * through to 3,4 across the seven rows.
	 */
	private static final int[][] worldExits = { { 2, 7, 0, 1 },
			{ 10, 13, 1, 0 }, { 3, 1, 1, 2 }, { 1, 1, 2, 1 }, { 21, 12, 2, 3 },
			{ 13, 11, 3, 2 }, { 13, 18, 3, 4 } };

	/**
	 * Seventeen rows whose first value never decreases, running from 70 to 101; the last value
	 * lies between 89 and 101.
	 */
	private static final int[][] signSpots = { { 70, 2, 3, 89 },
			{ 70, 4, 2, 91 }, { 70, 9, 4, 92 }, { 70, 3, 8, 93 },
			{ 71, 8, 14, 101 }, { 72, 2, 0, 101 }, { 73, 14, 10, 101 },
			{ 74, 7, 5, 94 }, { 74, 4, 5, 95 }, { 75, 3, 0, 96 },
			{ 76, 3, 13, 90 }, { 77, 7, 6, 97 }, { 78, 3, 6, 98 },
			{ 79, 1, 7, 99 }, { 83, 2, 3, 100 }, { 92, 6, 4, 100 },
			{ 101, 1, 3, 100 } };

	/**
	 * Consecutive from 52 to 87, so levelNameIds[i] == 52 + i; for example, index 35 gives 87.
	 */
	private static final int[] levelNameIds = { 52, 53, 54, 55, 56, 57, 58, 59,
			60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
			77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87 };

	public static Image throwMarkerImage;

	public static Image hitMarkerImage;

	public static Image countdownIcon;

	public static boolean inThrowPhase;

	public static boolean inSweetSpot;

	public static boolean babyInFlight;

	public static boolean heroJumping;

	public static boolean showThrowPose;

	public static boolean meterRising;

	public static boolean meterRunning;

	public static int markerX;

	public static int meterCooldown;

	public static int fruitHealth;

	public static int fruitShake;

	public static int hitDamage;

	/**
	 * Four rows of fifteen values, read as five three-value groups per row.
	 */
	public static int[][] skyColors = {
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
	 * With meterRange 1000 and meterStep 50, the range covers 1000 / 50 = 20 steps.
	 */
	private static int meterRange = 1000;

	private static int meterStep = 50;

	private static int sweetSpotIndex;

	/**
	 * Computed once at class load as 1000 / 6 using integer division, which gives 166; changing
	 * meterRange later leaves it at 166.
	 */
	private static int sweetSpotSpan = meterRange / 6;

	private static int ticksLeft;

	/**
	 * timeLimits and fruitStartHealth each have four entries, so index i in 0..3 pairs one time limit with one
	 * starting health.
	 */
	private static final int[] timeLimits = { 85000, 115000, 110000, 115000 };

	private static final int[] fruitStartHealth = { 144, 300, 250, 320 };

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


	/*
	 * Sets up a fixed-height game canvas, runs a loading sequence one step per call, and draws the
	 * shared screen pieces: a tiled grid frame, a bottom status bar, a header message panel and the
	 * loading screen. The constructor loads the language strings and derives every layout size from
	 * the width and font before any step runs. Each runStep call does the work for the current
	 * loadStep and then advances it, so steps that load images must come before steps that measure
	 * them. Drawing reads the static sizes and images the steps fill in; cellSize, for example, stays
	 * 0 until step 19, and drawTileGrid divides by it.
	 */
	// Game canvas: screen layout setup, the timesliced loading sequence and drawing helpers.


    public GameScreen() {
        showClock = true;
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
        AnimObj.setGame(this);
        // Math.max(28, 36) is always 36, so the table always has 36 rows of five ints.
        AnimObj.particles = new int[Math.max(28, 36)][5];
        lastFrameTime = System.currentTimeMillis();
        System.currentTimeMillis();
        allocateArrays();
        // init() reads level data through readResource, which needs the pak buffer that
        // InitResource allocates.
        InitResource();
        //init application
        init();
        //make the screen full size
        setFullScreenMode(true);
        //find out how big it is
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        //setup the font
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // progress bar sizes depend on the screen size
        if (canvasWidth >= 250) {
            if (canvasHeight <= 240) {
                barTileRows = 4;
                barPixelWidth = 96;
            } else {
                if (canvasWidth == 360 && canvasHeight == 640) {
                    barTileRows = 6;
                    barPixelWidth = 100;
                } else {
                    barTileRows = 6;
                    barPixelWidth = 160;
                }
            }
        } else if (canvasWidth >= 200) {
            barTileRows = 4;
            barPixelWidth = 96;
        } else if (canvasWidth >= 150) {
            barTileRows = 3;
            barPixelWidth = 72;
        } else {
            barTileRows = 3;
            barPixelWidth = 48;
        }
        barTileRows++;
        barPixelWidth -= 10;
        //get the height based on the font size
        fontHeight = font.getHeight();
        headerHeight = fontHeight + 2;
        rowHeight = fontHeight + 2 + 0;
        scrollTextTop = headerHeight * 3 / 2;
        lineHeight = fontHeight + 0;
        statusBarHeight = fontHeight + 2;
        statusBarY = canvasHeight - statusBarHeight;
        // Left edge that centres the label "Restart Level"; step 1 later places menuCursorX to the left
        // of it.
        leftMargin = (canvasWidth - textWidth(font, "Restart Level")) / 2;
        menuTop = canvasHeight / 6;
        if (canvasWidth >= 176) {
            wobbleAmplitude = 4;
        } else {
            wobbleAmplitude = 2;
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
    private static byte[] readAllBytes(InputStream inputStream, int chunkSize) throws IOException {
        int length;
        byte[] result = null;
        if (inputStream == null) {
            result = null;
        } else {
            if (chunkSize < 0x10) {
                length = 0x10;
            } else if (chunkSize > 0x800) {
                length = 0x800;
            } else {
                length = chunkSize;
            }
            byte[] data = new byte[length];
            int count = 0;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            while ((count = inputStream.read(data)) != -1) {
                buffer.write(data, 0, count);
            }
            inputStream.close();
            result = buffer.toByteArray();
        }
        return result;
    }

    public static void setMenuCursor(int row) {
        cursor = row;
    }

    public static void restartLoading() {
        loadStep = 0;
    }

    /**
     * Keeps the current images when the requested background is already shown. Otherwise it drops
     * both images, resets the host, loads image 24, 25 or 26 for states 0, 1 and 2, and restarts
     * the startTime clock that the wait steps use.
     */
    private void setBackgroundState(int nextBackgroundState) {
        //no reason to redo texture.
        if (backgroundState == nextBackgroundState) {
            return;
        }
        backImage = null;
        overlayImage = null;
        HostGame.resetHost();
        backgroundState = nextBackgroundState;
        switch (backgroundState) {
            case 0:
                backImage = getImage(24);
                break;
            case 1:
                backImage = getImage(25);
                break;
            case 2:
                backImage = getImage(26);
                if (overlayImageId > 0) {
                    overlayImage = getImage(overlayImageId);
                }
                break;
            default:
                break;
        }
        startTime = System.currentTimeMillis();
    }

    /**
     * Runs one loading step per call. Steps without a case, such as 0, 4 or 5, only advance
     * loadStep and so take one call each. Steps 7 and 9 return before the increment until 2800 ms
     * have passed since the last background change, which holds the sequence on that step. Any
     * exception skips the increment, so the same step is retried on the next call.
     */
    private void runStep() {
        boolean animationScreen = false;
        // runs one loading step per call
        try {
            switch (loadStep) {
                case 1:
                    autoPauseEnabled = true;
                    InitResource();
                    images[20] = getImage(20);
                    cursorIconWidth = images[20].getWidth();
                    images[20].getHeight();
                    // The menu icon sits four thirds of its width left of the centred label; for
                    // example, a 12-pixel icon gives menuCursorX = leftMargin - 16.
                    menuCursorX = leftMargin - (cursorIconWidth * 4) / 3 + 0;
                    leftMargin = leftMargin + 0;
                    menuTop = menuTop + 0;
                    // When loadGame(false) reports failure, the game switches to state 24 and
                    // playTime is cleared before the level setup continues.
                    if (!loadGame(false)) {
                        changeState(24);
                        playTime = 0;
                    }
                    languageChanged = true;
                    swithStage(selectedLanguage);
                    // This must follow swithStage and come before background 2 is chosen, because
                    // setBackgroundState reads overlayImageId to pick the extra image.
                    overlayImageId = languageOverlayId(languageIds[selectedLanguage]);
                    HostGame.midlet.language = languageCode(languageIds[selectedLanguage]);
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
                    loadingScreenDone = true;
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
                    showClock = false;
                    break;
                case 9:
                    current = System.currentTimeMillis();
                    if (current - startTime < 2800L) {
                        return;
                    }
                    break;
                case 12:
                    audio = new SoundManager();
                    break;
                case 14:
                    // Loads the base images that the steps below measure, so steps 16 and 17 rely
                    // on this step having run first.
                    loadBaseImages();
                    // Each size is a quarter of the sheet's width or height, one cell of a
                    // four-by-four layout.
                    playerFrameWidth = playerImages[2].getWidth() / 4;
                    playerFrameHeight = playerImages[2].getHeight() / 4;
                    break;
                case 16:
                    followerFrameWidth = followerImages[2].getWidth() / 4;
                    followerFrameHeight = followerImages[2].getHeight() / 4;
                    break;
                case 17:
                    itemFrameWidth = images[6].getWidth() / 4;
                    itemFrameHeight = images[6].getHeight() / 4;
                    starWidth = images[9].getWidth();
                    // The height of images[9] is divided by 3, so each piece is one of three
                    // frames stacked vertically.
                    starHeight = images[9].getHeight() / 3;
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
            loadStep = loadStep + 1;
            if (animationScreen) {
                switchWorld(0);
                animIndex = 1;
                sideOnState = 0;
                changeState(17);
            }
        } catch (Exception e) {
            // A failed step adds its exception text to the log and leaves loadStep unchanged.
            errorLog += e.toString();
        }
    }

    /**
     * Maps item ids 12 to 15 onto image indices 27 to 30; 11, 34, 35 and any other value give -1,
     * meaning no extra image.
     */
    private static int languageOverlayId(int languageId) {
        int result = -1;
        switch (languageId) {
            case LANG_EN:
            case LANG_NL:
            case LANG_PT:
                result = -1;
                break;
            case LANG_FR:
                result = 27;
                break;
            case LANG_IT:
                result = 28;
                break;
            case LANG_DE:
                result = 29;
                break;
            case LANG_ES:
                result = 30;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Keeps the outgoing world in savedWorld and raises savedWorldPending so the change can be
     * noticed later.
     */
    private static void switchWorld(int nextWorld) {
        savedWorld = currentWorld;
        currentWorld = nextWorld;
        savedWorldPending = true;
    }

    /**
     * Draws a frame of columns by rows tiles from images[19], a vertical strip of nine cells, and
     * fills the inside with a solid rectangle. By default it adds 20 / cellSize tiles and shifts
     * left by 10 pixels; with 8-pixel cells that is 2 extra tiles. When the total reaches the
     * screen width it is cut to canvasWidth / cellSize tiles and centred: on a 176-pixel screen with
     * 8-pixel cells and 20 columns, 22 tiles fit and overhang becomes (22 - 20) * 8 / 2 = 8.
     */
    private void drawTileGrid(Graphics g, int leftPos, int topPos, int columns, int rows) {
        int curX = g.getTranslateX();
        int curY = g.getTranslateY();
        int tilesAcross = columns + (20 / cellSize);
        int overhang = 10;
        if (keepScene && inBackgroundPass) {
            tilesAcross = columns;
            overhang = 0;
        }
        if (tilesAcross >= (canvasWidth / cellSize)) {
            tilesAcross = canvasWidth / cellSize;
            overhang = ((tilesAcross - columns) * cellSize) / 2;
            gridRight = (tilesAcross - 1) * cellSize;
        }
        gridRight = leftPos + cellSize - overhang + ((columns - 2) * cellSize) + (2 * overhang);
        g.setColor(0xF9476B);
        // The clip is given relative to the current translation, so -curX and -curY make it cover
        // the whole screen whatever the origin.
        g.setClip(-curX, -curY, canvasWidth, canvasHeight);
        g.fillRect(leftPos + cellSize - overhang,
                topPos + cellSize,
                ((columns - 2) * cellSize) + (2 * overhang),
                ((rows - 2) * cellSize));
        gridWidth = ((columns - 2) * cellSize) + (2 * overhang);
        contentX = leftPos + cellSize - overhang;
        for (int rowCounter = 0; rowCounter < rows; rowCounter++) {
            int index;
            int topY = topPos + (rowCounter * cellSize);
            // Clipping to one tile row lets the full strip be drawn shifted up, so only the chosen
            // cell shows.
            g.setClip(-curX, topY, canvasWidth, cellSize);
            for (int colCounter = 0; colCounter < tilesAcross; colCounter++) {
                int leftX = leftPos + (colCounter * cellSize) - overhang;
                // border tile in a 3x3 strip: top/middle/bottom row, then left/middle/right column
                if (rowCounter == 0) {
                    index = 0;
                } else if (rowCounter == rows - 1) {
                    index = 6;
                } else {
                    index = 3;
                }
                if (colCounter != 0) {
                    if (colCounter == (tilesAcross - 1)) {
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
     * Draws the bar at statusBarY as nested filled rectangles in three colours, then the left
     * label left-aligned at x 5 and the right label right-aligned at canvasWidth - 5, both centred in
     * the bar's height.
     */
    private static void drawStatusBar(Graphics g) {
        resetTranslate(g);
        int middleY = statusBarHeight / 2;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0xEF9400);
        g.fillRect(0, statusBarY, canvasWidth, statusBarHeight);
        g.setColor(0xF5B413);
        g.fillRect(1, statusBarY + 1, canvasWidth - 2, statusBarHeight - 2);
        g.setColor(0xFCD525);
        g.fillRect(2, statusBarY + 1, canvasWidth / 2, statusBarHeight - 2);
        g.fillRect((canvasWidth / 2) + 2, statusBarY + 1, (canvasWidth / 2) - 4, statusBarHeight - 2);
        g.setColor(255, 255, 255);
        g.setFont(font);
        if (leftLabelText != null) {
            drawShadowedText(g,
                    leftLabelText,
                    5,
                    statusBarY + middleY,
                    Graphics.VCENTER | Graphics.LEFT,
                    true);
        }
        if (rightLabelText != null) {
            drawShadowedText(g,
                    rightLabelText,
                    canvasWidth - 5 + 0,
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
     * lineWidth + offset + leftX, is within 5 pixels of rightEdge, then turns again.
     * Example: 200-pixel text, margin 5 and edge 176 turn back once the offset is at most -34.
     */
    private void stepItemScroll(int leftX, int lineWidth, int index, int rightEdge) {
        if (itemForward[index]) {
            itemOffsets[index]++;
            if (itemOffsets[index] >= 5) {
                itemForward[index] = false;
            }
        } else {
            itemOffsets[index]--;
            if ((lineWidth + itemOffsets[index] + leftX) <= (rightEdge - 5)) {
                itemForward[index] = true;
            }
        }
    }

    /**
     * Same movement as stepItemScroll, but it stops at the screen width rather than at a given right
     * edge.
     */
    private void stepStatLineScroll(int leftX, int lineWidth, int index) {
        if (statLineForward[index]) {
            statLineOffsets[index]++;
            if (statLineOffsets[index] >= 5) {
                statLineForward[index] = false;
            }
        } else {
            statLineOffsets[index]--;
            if ((lineWidth + statLineOffsets[index] + leftX) <= (canvasWidth - 5)) {
                statLineForward[index] = true;
            }
        }
    }

    /**
     * Moves the title offset for drawMessagePanel and the panel titles, turning at +5 and where the text's
     * end fits 5 pixels inside rightEdge.
     */
    private void stepTitleScroll(int leftX, int lineWidth, int rightEdge) {
        if (titleForward) {
            titleOffset++;
            if (titleOffset >= 5) {
                titleForward = false;
            }
        } else {
            titleOffset--;
            if ((leftX + titleOffset + lineWidth) <= (rightEdge - 5)) {
                titleForward = true;
            }
        }
    }

    /**
     * Same back-and-forth as the other tick methods, driven through pauseTitleOffset and pauseTitleForward.
     */
    private void stepPauseTitleScroll(int leftX, int lineWidth, int rightEdge) {
        if (pauseTitleForward) {
            pauseTitleOffset++;
            if (pauseTitleOffset >= 5) {
                pauseTitleForward = false;
            }
        } else {
            pauseTitleOffset--;
            if ((lineWidth + pauseTitleOffset + leftX) <= (rightEdge - 5)) {
                pauseTitleForward = true;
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
            textY -= fontHeight / 2;
        }
        textY += 2;
        g.drawString(text, textX, textY, alignmentPoint);
    }

    /**
     * Fills everything above the status bar. When withTitleBand is set it also draws a header
     * band with the text in it. Text wider than the screen is clipped to 5 pixels in from each
     * side and scrolled, one tick per call; narrower text is centred.
     */
    private void drawMessagePanel(Graphics g, String text, boolean withTitleBand) {
        g.setColor(0xF9476B);
        g.setClip(0, 0, canvasWidth, canvasHeight - statusBarHeight);
        g.fillRect(0, 0, canvasWidth, canvasHeight - statusBarHeight);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (withTitleBand) {
            g.setColor(0xEF9400);
            g.fillRect(0, 0, canvasWidth, headerHeight);
            g.setColor(0xFCD525);
            g.fillRect(2, 1, canvasWidth - 4, headerHeight - 2);
            g.setFont(font);
            g.setColor(255, 255, 255);
            int textWidth;
            if ((textWidth = textWidth(font, text)) > canvasWidth) {
                // text too wide: scroll it back and forth
                g.setClip(5, 0, canvasWidth - 10, canvasHeight);
                drawShadowedText(g, text, 5 + titleOffset, 0 + (headerHeight / 2), Graphics.VCENTER | Graphics.LEFT, true);
                stepTitleScroll(5, textWidth, canvasWidth);
                g.setClip(0, 0, canvasWidth, canvasHeight);
            } else {
                drawShadowedText(g, text, canvasWidth / 2, 0 + (headerHeight / 2) + 0, Graphics.VCENTER | Graphics.HCENTER, true);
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
        return dotFrames[count % 4];
    }

    /**
     * Clears the screen to black, then shows either the centred clock icon or the loading text
     * from strings[8] followed by dots. The clock is loaded again if it is missing while
     * animating.
     */
    private void drawLoadingScreen(Graphics g) {
        int screenWidth = canvasWidth;
        int screenHeight = canvasHeight;
        int textX;
        int textY;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.setFont(font);
        frameCounter++;
        if (canvasWidth != 0) {
            // Loading screen
            if (showClock) {
                // Draw clock icon
                if (clockIcon == null) {
                    try {
                        clockIcon = Image.createImage("IconClock.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                textX = canvasWidth / 2;
                textY = canvasHeight / 2;
                g.drawImage(clockIcon, textX, textY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                textX = 0;
                textY = 0;
                // The text's left edge is set from the label plus two dots, so it stays still
                // while the dots grow and shrink to its right.
                int labelWidth = textWidth(font, strings[8] + "..");
                textX = (canvasWidth - labelWidth) / 2;
                drawTextAligned(g,
                        strings[8] +
                                "" +
                                loadingDots(frameCounter),
                        textX + 0,
                        (canvasHeight / 2) + 0,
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
            if ((isBoardState(screenState) && (!isMenuState(screenState)))) {
                g.setColor(0);
                g.setClip(0, 0, canvasWidth, canvasHeight - statusBarHeight);
                g.fillRect(0, 0, canvasWidth, canvasHeight - statusBarHeight);
                setOrigin(g, -scrollX, -scrollY);
            }
            try {
                drawAll(g);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            errorLog += "error drawing " + e;
        }
        // The counter counts up to 6 and then resets, so pauseSuppressed is cleared once every
        // seven paints.
        if (paintCount++ > 5) {
            pauseSuppressed = false;
            paintCount = 0;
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
     * Draws images[20] through drawTile at the given pixel position.
     */
    private static void drawCursorImage(Graphics g, int x, int y) {
        drawTile(g, x, y, 1, 1, 0, 0, images[20]);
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
     * Searches only the block of nine rows that belongs to world; for example, world 2
     * checks rows 18 to 26 of levelCells for the row and column pair.
     */
    private static int findLevelIndex(int world, int col, int row) {
        for (int i = world * 9; i < ((world + 1) * 9); i++) {
            if ((levelCells[i][0] == col) && (levelCells[i][1] == row)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches the block of three rows that belongs to world in keySpots, and returns -1
     * at once while onWorldMap is false.
     */
    private static int findWallIndex(int world, int col, int row) {
        if (!onWorldMap) {
            return -1;
        }
        for (int i = world * 3; i < ((world + 1) * 3); i++) {
            if ((keySpots[i][0] == col) && (keySpots[i][1] == row)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans all of signSpots for a row matching all three ids, and returns -1 when none matches.
     */
    private static int findSignIndex(int zone, int col, int row) {
        for (int i = 0; i < signSpots.length; i++) {
            if ((signSpots[i][0] == zone) && (signSpots[i][1] == col) && (signSpots[i][2] == row)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For example, reference 3 with values 13 and 11 matches row 5, {13, 11, 3, 2}, while 3 with
     * 13 and 18 matches row 6.
     */
    private static int findTransitionIndex(int world, int col, int row) {
        for (int i = 0; i < worldExits.length; i++) {
            if ((worldExits[i][2] == world) && (worldExits[i][0] == col) && (worldExits[i][1] == row)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the first 3 * (wall + 1) bytes of levelItemTotals, then keeps 80 percent with integer
     * division, multiplying before dividing. For example, wall 0 with bytes summing to 25 gives
     * 25 * 8 / 10 = 20.
     */
    private static int unlockThreshold(int wall) {
        int sum = 0;
        for (int n = 0; n < 3 * (wall + 1); n++) {
            sum += levelItemTotals[n];
        }
        sum = sum * 8 / 10;
        return sum;
    }


	/*
	 * Draws game panels and full-screen overlays onto a MIDP Graphics context, all reading state held
	 * in static fields and inherited canvas fields. drawEntry picks one of nine layouts from
	 * panelKind[index]. It centres a tile-grid frame horizontally and places it vertically from panelTop
	 * and panelOffset. It then draws captions, icons, a three-item menu, or one page of wrapped text inside
	 * that frame. Text wider than the panel is clipped to a strip and drawn at a per-line horizontal
	 * offset, so long titles and menu items can scroll independently. drawOverlay covers the screen
	 * for a pending backgroundState value and then calls setBackgroundState(-1).
	 */


    /**
     * Draws entry index in the layout named by panelKind[index]; any value outside 0 to 8 draws
     * nothing beyond resetting the translation and setting font and colour.
     */
    private void drawEntry(Graphics graphics, int index) {
        // Each layout translates the context, so the translation must be cleared first or offsets
        // would pile up across successive calls.
        resetTranslate(graphics);
        graphics.setFont(font);
        // 16777215 is 0xFFFFFF, white; rows that use highlightColor override it.
        graphics.setColor(16777215);
        switch (panelKind[index]) {
            case 0: {
                // Centres the frame horizontally, with canvasWidth used as the width: with canvasWidth
                // 176, panelColumns 10 and cellSize 16, offsetX is (176 - 160) / 2 = 8.
                int offsetX = (canvasWidth - panelColumns[index] * cellSize) / 2;
                // panelOffset holds hundredths, so panelTop 40 and panelOffset 1550 give offsetY 40 - 15 =
                // 25.
                int offsetY = panelTop[index] - panelOffset[index] / 100;
                graphics.translate(offsetX, offsetY);
                // The frame spans panelColumns cells across and panelRows cells down, starting at the
                // translated origin.
                drawTileGrid(graphics, 0, 0, panelColumns[index], panelRows[index]);
                int iconX = cellSize + 3;
                // Vertically centres the single row in the frame: panelRows 4 and cellSize 16 give
                // textY 32.
                int textY = panelRows[index] * cellSize / 2;
                drawTile(graphics, iconX, textY - itemFrameHeight / 2, 4, 4, 0, 2, images[6]);
                // Text is centred inside a slot sized to hold "999/999", so values of differing
                // width stay in the same column.
                int textX = iconX + (itemFrameWidth + 3 + textWidth(font, "999/999") / 2);
                // Clip coordinates are relative to the translation, so the negative offsets bring
                // the clip back to the screen's top-left, covering the full width and canvasHeight
                // minus statusBarHeight in height.
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                drawShadowedText(graphics, captionA, textX, textY, 3, true);
                // The blinking marker is drawn only when this panel's count equals
                // sumBestItems().
                if (panelCount[index] == sumBestItems()) {
                    // Example: 450 / 300 = 1, odd, so the marker shows; 700 / 300 = 2, even, so it
                    // is hidden this frame.
                    long blinkPhase = panelTimer[index] / 300L;
                    if (blinkPhase % 2L == 1L) {
                        // The marker image depends on whether the panel's count reaches
                        // unlockThreshold(reachedWall): images[14] if it does, otherwise images[15].
                        if (panelCount[index] >= unlockThreshold(reachedWall)) {
                            drawTile(graphics, textX - images[14].getWidth() / 2, textY - itemFrameHeight / 2, 1, 1, 0, 0, images[14]);
                        } else {
                            drawTile(graphics, textX - images[15].getWidth() / 2, textY - itemFrameHeight / 2, 1, 1, 0, 0, images[15]);
                        }
                    }
                }

                return;
            }
            case 1: {
                int offsetX = (canvasWidth - panelColumns[index] * cellSize) / 2;
                int offsetY = panelTop[index] - panelOffset[index] / 100;
                graphics.translate(offsetX, offsetY);
                drawTileGrid(graphics, 0, 0, panelColumns[index], panelRows[index]);
                int centerX = panelColumns[index] * cellSize / 2;
                // The title sits a quarter of the way through the frame's inner rows and the
                // detail row three quarters through: with panelRows 6 and cellSize 8, titleY is 8 +
                // 8 = 16 and rowY (below) is 8 + 24 - 2 = 30.
                int titleY = cellSize + (panelRows[index] - 2) * cellSize * 1 / 4;
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                int titleWidth;
                // Titles wider than the panel are clipped and scrolled.
                if ((titleWidth = textWidth(font, captionA)) > gridWidth) {
                    int scrollLeft = contentX;
                    // Narrows the clip to the content strip, 2 px in from each edge, so the
                    // shifted title cannot spill over the frame border.
                    graphics.setClip(scrollLeft + 2, 0, gridWidth - 2 * 2, canvasHeight);
                    drawShadowedText(graphics, captionA, scrollLeft + titleOffset, titleY, 6, true);
                    // Hands the strip's left edge, the title width and the strip's right edge to
                    // stepTitleScroll, which is what titleOffset is measured against.
                    stepTitleScroll(scrollLeft, titleWidth, gridWidth + scrollLeft);
                    // The wide clip must be restored before the next drawing, or later rows would
                    // be cut to the title strip.
                    graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                } else {
                    drawShadowedText(graphics, captionA, centerX, titleY, 3, true);
                }

                int left = contentX;
                int rowY = cellSize + (panelRows[index] - 2) * cellSize * 3 / 4 - 2;
                drawTile(graphics, left, rowY - itemFrameHeight / 2 + 0, 4, 4, 0, 2, images[6]);
                // The row runs left to right: bar icon, captionB, followerImages[2] placed after
                // captionB's width plus a 3 px gap, then captionC after followerFrameWidth plus 3.
                int textX = left + (itemFrameWidth + 3);
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                drawShadowedText(graphics, captionB, textX, rowY + 0, 6, true);
                textX += textWidth(font, captionB) + 3;
                drawTile(graphics, textX + 0, rowY - followerFrameHeight / 2 + 0, 4, 4, 1, 2, followerImages[2]);
                textX += followerFrameWidth + 3;
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                drawShadowedText(graphics, captionC, textX + 0, rowY + 0, 6, true);
                return;
            }
            case 2: {
                // Only the logo is drawn here, centred horizontally by its own width; anchor 20
                // (TOP | LEFT) puts its top-left at the translated origin.
                int offsetX = (canvasWidth - panelImage.getWidth()) / 2;
                int offsetY = panelTop[index] - panelOffset[index] / 100;
                graphics.translate(offsetX, offsetY);
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                graphics.drawImage(panelImage, 0, 0, 20);
                return;
            }
            case 3: {
                int offsetX = (canvasWidth - panelColumns[index] * cellSize) / 2;
                int offsetY = panelTop[index] - panelOffset[index] / 100;
                graphics.translate(offsetX, offsetY);
                drawTileGrid(graphics, 0, 0, panelColumns[index], panelRows[index]);
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                int centerX = panelColumns[index] * cellSize / 2;
                // Top-anchored title one cell plus 3 px down; the two value rows stack beneath it.
                int titleY = cellSize + 3;
                int titleWidth;
                if ((titleWidth = textWidth(font, captionA)) > gridWidth) {
                    int scrollLeft = contentX;
                    graphics.setClip(scrollLeft + 2, 0, gridWidth - 2 * 2, canvasHeight);
                    drawShadowedText(graphics, captionA, scrollLeft + titleOffset, titleY, 20, true);
                    stepTitleScroll(scrollLeft, titleWidth, gridWidth + scrollLeft);
                    graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                } else {
                    drawShadowedText(graphics, captionA, centerX, titleY, 17, true);
                }

                int iconX = contentX + 3;
                // Places the first row's centre half a bar below the title line plus a 3 px gap,
                // so the bar icon's top aligns with that gap.
                int rowY = titleY + (fontHeight + 3 + itemFrameHeight / 2);
                drawTile(graphics, iconX, rowY - itemFrameHeight / 2, 4, 4, 0, 2, images[6]);
                // Values are centred in a slot as wide as "99/99", keeping both rows' numbers in
                // one column.
                int textX = iconX + (itemFrameWidth + 3 + textWidth(font, "99/99") / 2);
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                drawShadowedText(graphics, captionB, textX, rowY, 3, true);
                iconX = contentX + 3;
                // Moves down by half the bar plus 3 px plus half the second icon, so the two rows'
                // icons sit 3 px apart edge to edge.
                rowY += itemFrameHeight / 2 + 3 + followerFrameHeight / 2;
                drawTile(graphics, iconX, rowY - followerFrameHeight / 2, 4, 4, 1, 2, followerImages[2]);
                textX = iconX + (itemFrameWidth + 3 + textWidth(font, "99/99") / 2);
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                drawShadowedText(graphics, captionC, textX, rowY, 3, true);
                return;
            }
            case 4: {
                int offsetX = (canvasWidth - panelColumns[index] * cellSize) / 2;
                int offsetY = panelTop[index] - panelOffset[index] / 100;
                graphics.translate(offsetX, offsetY);
                drawTileGrid(graphics, 0, 0, panelColumns[index], panelRows[index]);
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                int centerX = panelColumns[index] * cellSize / 2;
                int titleY = cellSize;
                int textLength;
                // Menu title: scrolls through itemOffsets[0] when wider than gridWidth, otherwise
                // centred with value 17.
                if ((textLength = textWidth(font, strings[9])) > gridWidth) {
                    int scrollLeft = contentX;
                    graphics.setClip(scrollLeft + 2, 0, gridWidth - 2 * 2, canvasHeight);
                    drawShadowedText(graphics, strings[9], scrollLeft + itemOffsets[0], titleY, 20, true);
                    stepItemScroll(scrollLeft, textLength, 0, scrollLeft + gridWidth);
                    graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                } else {
                    drawShadowedText(graphics, strings[9], centerX, titleY, 17, true);
                }

                // Menu entries are indented by the cursor icon.
                int itemX = contentX + cursorIconWidth + 3;
                // Menu rows are narrowed by the icon width so their clip and scroll test leave
                // room for the cursor at contentX.
                gridWidth -= cursorIconWidth;
                int itemY = titleY + rowHeight;
                // Each row's colour comes from highlightColor, given the cursor state and the
                // row's own number 0 to 2.
                graphics.setColor(highlightColor(panelCursor, 0));
                if ((textLength = textWidth(font, strings[10])) > gridWidth) {
                    // Item strips are clipped 3 px in from each side rather than the title's 2 px.
                    graphics.setClip(itemX + 2, 0, gridWidth - 2 * 3, canvasHeight);
                    drawShadowedText(graphics, strings[10], itemX + itemOffsets[1], itemY, 20, true);
                    stepItemScroll(itemX, textLength, 1, itemX + gridWidth);
                    graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                } else {
                    drawShadowedText(graphics, strings[10], itemX, itemY, 20, true);
                }

                itemY += rowHeight;
                graphics.setColor(highlightColor(panelCursor, 1));
                if ((textLength = textWidth(font, strings[41])) > gridWidth) {
                    graphics.setClip(itemX + 2, 0, gridWidth - 2 * 3, canvasHeight);
                    drawShadowedText(graphics, strings[41], itemX + itemOffsets[2], itemY, 20, true);
                    stepItemScroll(itemX, textLength, 2, itemX + gridWidth);
                    graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                } else {
                    drawShadowedText(graphics, strings[41], itemX, itemY, 20, true);
                }

                itemY += rowHeight;
                graphics.setColor(highlightColor(panelCursor, 2));
                if ((textLength = textWidth(font, strings[23])) > gridWidth) {
                    graphics.setClip(itemX + 2, 0, gridWidth - 2 * 3, canvasHeight);
                    drawShadowedText(graphics, strings[23], itemX + itemOffsets[3], itemY, 20, true);
                    stepItemScroll(itemX, textLength, 3, itemX + gridWidth);
                    graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                } else {
                    drawShadowedText(graphics, strings[23], itemX, itemY, 20, true);
                }

                // The first item's top is cellSize + rowHeight, so this puts the cursor 3 px above
                // item panelCursor: cellSize 8, rowHeight 14 and panelCursor 2 give 8 + 14 + 28 -
                // 3 = 47 against item 2 at 50.
                drawCursorImage(graphics, contentX, cellSize + rowHeight + rowHeight * panelCursor - 3 + 0);
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                return;
            }
            case 5: {
                int offsetX = (canvasWidth - panelColumns[index] * cellSize) / 2;
                int offsetY = panelTop[index] - panelOffset[index] / 100;
                graphics.translate(offsetX, offsetY);
                drawTileGrid(graphics, 0, 0, panelColumns[index], panelRows[index]);
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                int centerX = panelColumns[index] * cellSize / 2;
                int titleY = cellSize;
                int textLength;
                if ((textLength = textWidth(font, strings[43])) > gridWidth) {
                    int scrollLeft = contentX;
                    graphics.setClip(scrollLeft + 2, 0, gridWidth - 2 * 2, canvasHeight);
                    drawShadowedText(graphics, strings[43], scrollLeft + itemOffsets[0], titleY, 20, true);
                    stepItemScroll(scrollLeft, textLength, 0, scrollLeft + gridWidth);
                    graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                } else {
                    drawShadowedText(graphics, strings[43], centerX, titleY, 17, true);
                }

                int itemX = contentX + cursorIconWidth + 3;
                gridWidth -= cursorIconWidth;
                int itemY = titleY + rowHeight;
                graphics.setColor(highlightColor(panelCursor, 0));
                if ((textLength = textWidth(font, strings[45])) > gridWidth) {
                    graphics.setClip(itemX + 2, 0, gridWidth - 2 * 3, canvasHeight);
                    drawShadowedText(graphics, strings[45], itemX + itemOffsets[1], itemY, 20, true);
                    stepItemScroll(itemX, textLength, 1, itemX + gridWidth);
                    graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                } else {
                    drawShadowedText(graphics, strings[45], itemX, itemY, 20, true);
                }

                // Looks up the table row for the current world and the first entity's column and
                // row; the middle menu item depends on that row.
                int transitionIndex = findTransitionIndex(currentWorld, entityCol[0], entityRow[0]);
                itemY += rowHeight;
                graphics.setColor(highlightColor(panelCursor, 1));
                // Column 3 at 4 or more shows strings[102]; below 4 shows strings[88] with the
                // value plus one, so row {13, 11, 3, 2} gives strings[88] followed by " 3".
                if (worldExits[transitionIndex][3] >= 4) {
                    if ((textLength = textWidth(font, strings[102])) > gridWidth) {
                        graphics.setClip(itemX + 2, 0, gridWidth - 2 * 3, canvasHeight);
                        drawShadowedText(graphics, strings[102], itemX + itemOffsets[2], itemY, 20, true);
                        stepItemScroll(itemX, textLength, 2, itemX + gridWidth);
                        graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                    } else {
                        drawShadowedText(graphics, strings[102], itemX, itemY, 20, true);
                    }
                } else {
                    String levelText = strings[88] + " " + (worldExits[transitionIndex][3] + 1);
                    if ((textLength = textWidth(font, levelText)) > gridWidth) {
                        graphics.setClip(itemX + 2, 0, gridWidth - 2 * 3, canvasHeight);
                        drawShadowedText(graphics, levelText, itemX + itemOffsets[2], itemY, 20, true);
                        stepItemScroll(itemX, textLength, 2, gridWidth + itemX);
                        graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                    } else {
                        drawShadowedText(graphics, levelText, itemX, itemY, 20, true);
                    }
                }

                itemY += rowHeight;
                graphics.setColor(highlightColor(panelCursor, 2));
                if ((textLength = textWidth(font, strings[46])) > gridWidth) {
                    graphics.setClip(itemX + 2, 0, gridWidth - 2 * 3, canvasHeight);
                    drawShadowedText(graphics, strings[46], itemX + itemOffsets[3], itemY, 20, true);
                    stepItemScroll(itemX, textLength, 3, gridWidth + itemX);
                    graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                } else {
                    drawShadowedText(graphics, strings[46], itemX, itemY, 20, true);
                }

                // Same cursor placement as the previous menu, keyed to the same panelCursor.
                drawCursorImage(graphics, contentX, cellSize + rowHeight + rowHeight * panelCursor - 3 + 0);
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                return;
            }
            case 6: {
                int offsetX = (canvasWidth - panelColumns[index] * cellSize) / 2;
                int offsetY = panelTop[index] - panelOffset[index] / 100;
                graphics.translate(offsetX, offsetY);
                drawTileGrid(graphics, 0, 0, panelColumns[index], panelRows[index]);
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);

                // Draws one page of text lines.
                for (int line = 0; line < panelLinesPerPage[index]; line++) {
                    int lineIndex;
                    if ((lineIndex = panelPage[index] * panelLinesPerPage[index] + line) < textLines.size()) {
                        drawShadowedText(graphics, textLines.elementAt(lineIndex).toString(), cellSize + 0, cellSize + line * lineHeight, 20,
                                true);
                    }
                }

                // Blinking prompt image anchored with 40 (BOTTOM | RIGHT) at gridRight and the top
                // of the frame's last cell row.
                if (panelTimer[index] / 300L % 2L == 1L) {
                    graphics.drawImage(images[12], gridRight, (panelRows[index] - 1) * cellSize, 40);
                    return;
                }

                return;
            }
            case 7: {
                int offsetX = (canvasWidth - panelColumns[index] * cellSize) / 2;
                int offsetY = panelTop[index] - panelOffset[index] / 100;
                graphics.translate(offsetX, offsetY);
                drawTileGrid(graphics, 0, 0, panelColumns[index], panelRows[index]);
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);

                // Same paging as layout 6: line index is page times lines per page plus line.
                for (int line = 0; line < panelLinesPerPage[index]; line++) {
                    int lineIndex;
                    if ((lineIndex = panelPage[index] * panelLinesPerPage[index] + line) < textLines.size()) {
                        drawShadowedText(graphics, textLines.elementAt(lineIndex).toString(), cellSize, cellSize + line * lineHeight + 0, 20,
                                true);
                    }
                }

                // Blinks the same images[12] prompt, visible when the 300-unit phase is odd.
                if (panelTimer[index] / 300L % 2L == 1L) {
                    graphics.drawImage(images[12], gridRight, (panelRows[index] - 1) * cellSize, 40);
                }

                return;
            }
            case 8: {
                int offsetX = (canvasWidth - panelColumns[index] * cellSize) / 2;
                int offsetY = panelTop[index] - panelOffset[index] / 100;
                graphics.translate(offsetX, offsetY);
                drawTileGrid(graphics, 0, 0, panelColumns[index], panelRows[index]);
                // Single-row layout like layout 0, but the icon is AnimObj.babyImage, centred
                // on textY and raised 1 px.
                int iconX = cellSize + 3;
                int textY = panelRows[index] * cellSize / 2;
                if (keepScene) {
                }

                drawTile(graphics, iconX + 0, textY - AnimObj.babyFrameHeight / 2 - 1, 1, 4 + 7, 0, 0, AnimObj.babyImage);
                // The caption is centred in a "99/99"-wide slot that begins followerFrameWidth plus 3 px
                // after the icon.
                int textX = iconX + (followerFrameWidth + 3 + textWidth(font, "99/99") / 2);
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight - statusBarHeight);
                String caption = captionA;
                if (keepScene) {
                }

                drawShadowedText(graphics, caption, textX + 0, textY, 3, true);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Paints a full-screen overlay only while backgroundState is not -1, then calls
     * setBackgroundState(-1) whichever branch ran.
     */
    private void drawOverlay(Graphics graphics) {
        if (backgroundState != -1) {
            switch (backgroundState) {
                case 0:
                    // Screen 0 also sets showLoadBar before drawing the same overlay as screen 1.
                    showLoadBar = true;
                    graphics.setColor(255, 255, 255);
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    // Clip set to the whole canvasWidth-by-canvasHeight area first, so the white fill and
                    // the centred image (anchor 3, HCENTER | VCENTER) reach every pixel regardless
                    // of earlier clipping.
                    graphics.drawImage(backImage, canvasWidth / 2, canvasHeight / 2, 3);
                    break;
                case 1:
                    graphics.setColor(255, 255, 255);
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    graphics.drawImage(backImage, canvasWidth / 2, canvasHeight / 2, 3);
                    break;
                default:
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                    // This branch sets no colour, so the fill uses whatever colour the context
                    // last had.
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    // Anchor 17 (TOP | HCENTER) pins backImage to the top edge, centred
                    // horizontally.
                    graphics.drawImage(backImage, canvasWidth / 2, 0, 17);
                    if (overlayImageId > 0) {
                        // overlayImage is added at the top-left corner only when overlayImageId is
                        // positive.
                        graphics.drawImage(overlayImage, 0, 0, 20);
                    }
                    break;
            }

            setBackgroundState(-1);
        }

    }


	/*
	 * Paints the game's menu, statistics and message screens, and lays out the boxes that appear over
	 * play. paintMenu picks what to draw from the static screenState, unless gamePaused is set, in which
	 * case it draws a pause view instead. Each menu is built by pushing (id, text) pairs and then
	 * calling drawMenuRows; on screens wider than 101 pixels a cursor image is drawn next to row
	 * cursor. openPanel fills parallel per-slot arrays for one box type (size in cells, top y,
	 * offset, counters, pages) for later drawing code to read. Most layout values are static and
	 * shared, so sizes such as cellSize, rowHeight, canvasWidth and canvasHeight must be set before either
	 * method runs.
	 */


    /**
     * Draws one frame. clearMenuRows runs before any branch pushes entries, and any exception
     * thrown while painting is caught at the end, so a failing frame is left partly drawn and the
     * exception is added to errorLog.
     */
    private void paintMenu(Graphics graphics) {
        try {
            clearMenuRows();
            int width;
            // When gamePaused is set it overrides screenState completely.
            if (gamePaused) {
                // pauseJustStarted makes the selection save and the setMenuLabels(2, -1) call happen on
                // the first pause frame only; clearing the flag stops them from repeating on every
                // repaint.
                if (pauseJustStarted) {
                    savePauseLabels();
                    setMenuLabels(2, -1);
                    pauseJustStarted = false;
                }

                resetTranslate(graphics);
                drawMessageByIndex(graphics, 48);
                graphics.setColor(highlightColor(0, 0));
                // Space for the title is canvasWidth - leftMargin. For example, with canvasWidth 176 and
                // leftMargin 30, a title 160 pixels wide is clipped and scrolled, while one 140
                // pixels wide is drawn still at leftMargin.
                if ((width = textWidth(ResourceCanvas.font, strings[41])) > canvasWidth - leftMargin) {
                    int textLeft;
                    // Screens wider than 101 pixels leave room for the cursor image to the left of
                    // the text, and only those screens draw the cursor.
                    if (canvasWidth > 101) {
                        textLeft = 5 + cursorIconWidth;
                    } else {
                        textLeft = 5;
                    }

                    // text too wide: clip it and let it scroll sideways
                    graphics.setClip(textLeft + 5, 0, canvasWidth - textLeft - 10, canvasHeight);
                    // Anchor 20 is TOP|LEFT in MIDP Graphics; pauseTitleOffset moves the start point of
                    // the clipped text.
                    drawShadowedText(graphics, strings[41], textLeft + 10 + pauseTitleOffset, menuTop + rowHeight * 0, 20, true);
                    stepPauseTitleScroll(textLeft + 10, width, canvasWidth);
                    // Puts back the full-screen clip so that the cursor and status bar drawn next
                    // are not cut by the narrow title clip.
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                } else {
                    drawShadowedText(graphics, strings[41], leftMargin, menuTop + rowHeight * 0, 20, true);
                }

                // While the title scrolls, the text starts further right, so the cursor moves to x
                // 5; otherwise it uses the shared menuCursorX column.
                if (canvasWidth > 101) {
                    if (width > canvasWidth - leftMargin) {
                        drawCursorImage(graphics, 5, menuTop + rowHeight * 0 - 3 + 0);
                    } else {
                        drawCursorImage(graphics, menuCursorX, menuTop + rowHeight * 0 - 3 + 0);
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
                        // Unless loadingScreenDone is set, these states show the loading screen, and the
                        // return skips the status bar.
                        if (!loadingScreenDone) {
                            drawLoadingScreen(graphics);
                            return;
                        }

                        width = 0;
                        drawOverlay(graphics);
                        // State 15 never draws the status bar. In showLoadBar it draws a centred bar
                        // canvasWidth * loadStep / 12 wide, fontHeight + 4 tall, at the bottom; e.g.
                        // width 176 and loadStep 6 give an 88-pixel bar starting at x 44.
                        if (screenState == 15) {
                            if (showLoadBar) {
                                int barWidth = canvasWidth * loadStep / 12;
                                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                                graphics.setColor(16569637);
                                graphics.fillRect((canvasWidth - barWidth) / 2, canvasHeight - (fontHeight + 4 + 0), barWidth, fontHeight + 4 + 0);
                            }
                        } else {
                            drawStatusBar(graphics);
                        }
                        break;
                    case 5:
                        // The row ids are fixed, but entry 43 is added only when
                        // HostGame.moreGamesEnabled is set, which moves every later row down by
                        // one.
                        drawMessagePanel(graphics, strings[24], true);
                        addMenuRow(0, strings[13]);
                        addMenuRow(1, strings[15]);
                        addMenuRow(2, strings[22]);
                        if (HostGame.moreGamesEnabled) {
                            addMenuRow(43, strings[21]);
                        }

                        addMenuRow(3, strings[14]);
                        addMenuRow(4, strings[20]);
                        addMenuRow(5, strings[23]);
                        drawMenuRows(graphics);
                        if (canvasWidth > 101) {
                            // The cursor sits 3 pixels above the top of row cursor, so
                            // cursor must count only the rows actually pushed.
                            drawCursorImage(graphics, menuCursorX, menuTop + rowHeight * cursor - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    case 6:
                        // elapsed time shown as hh:mm
                        long hours = playTime / 3600000L;
                        String hoursText;
                        // Under one hour the value would be 0 in any case; this branch writes it
                        // as "00" directly.
                        if (playTime < 3600000L) {
                            hoursText = "00";
                        } else if (hours < 10L) {
                            hoursText = "0" + Long.toString(hours);
                        } else {
                            hoursText = Long.toString(hours);
                        }
                        // Takes away the whole hours so that only the minutes within the current
                        // hour remain.
                        long minutes = playTime / 60000L - hours * 60L;
                        String minutesText;
                        if (playTime < 60000L) {
                            minutesText = "00";
                        } else if (minutes < 10L) {
                            minutesText = "0" + Long.toString(minutes);
                        } else {
                            minutesText = Long.toString(minutes);
                        }
                        // Totals over all 36 levels for the third statistics line, which shows
                        // bestFollowers total against levelFollowerTotals total.
                        int doneSum = 0;
                        int totalSum = 0;

                        for (int level = 0; level < 36; ++level) {
                            doneSum += bestFollowers[level];
                            totalSum += levelFollowerTotals[level];
                        }

                        drawMessageByIndex(graphics, 15);
                        graphics.setFont(ResourceCanvas.font);
                        addMenuRow(6, strings[19]);
                        drawMenuRows(graphics);
                        String line = strings[18] + " " + hoursText + ":" + minutesText;
                        width = textWidth(ResourceCanvas.font, line);
                        // The three statistics lines are rows 2, 3 and 4; highlightColor gets the
                        // same row number, and statLineOffsets and stepStatLineScroll get the matching
                        // index 0, 1 or 2.
                        graphics.setColor(highlightColor(cursor, 2));
                        // A line wider than the whole screen is clipped to 5..canvasWidth-5 and drawn
                        // from x 5 plus its scroll offset. A shorter line is centred at canvasWidth /
                        // 2 with anchor 17, TOP|HCENTER.
                        if (width > canvasWidth) {
                            graphics.setClip(5, 0, canvasWidth - 10, canvasHeight);
                            drawShadowedText(graphics, line, 5 + statLineOffsets[0], menuTop + rowHeight * 2 - 0, 20, true);
                            stepStatLineScroll(5, width, 0);
                            graphics.setClip(0, 0, canvasWidth, canvasHeight);
                        } else {
                            drawShadowedText(graphics, line, canvasWidth / 2, menuTop + rowHeight * 2 - 0, 17, true);
                        }

                        // Placed count against the top possible count, taken from sumBestItems
                        // and sumItemTotals.
                        line = strings[16] + " " + sumBestItems() + "/" + sumItemTotals();
                        width = textWidth(ResourceCanvas.font, line);
                        graphics.setColor(highlightColor(cursor, 3));
                        if (width > canvasWidth) {
                            graphics.setClip(5, 0, canvasWidth - 10, canvasHeight);
                            drawShadowedText(graphics, line, 5 + statLineOffsets[1], menuTop + rowHeight * 3 - 0, 20, true);
                            stepStatLineScroll(5, width, 1);
                            graphics.setClip(0, 0, canvasWidth, canvasHeight);
                        } else {
                            drawShadowedText(graphics, line, canvasWidth / 2, menuTop + rowHeight * 3 - 0, 17, true);
                        }

                        line = strings[17] + " " + doneSum + "/" + totalSum;
                        width = textWidth(ResourceCanvas.font, line);
                        graphics.setColor(highlightColor(cursor, 4));
                        if (width > canvasWidth) {
                            graphics.setClip(5, 0, canvasWidth - 10, canvasHeight);
                            drawShadowedText(graphics, line, 5 + statLineOffsets[2], menuTop + rowHeight * 4 - 0, 20, true);
                            stepStatLineScroll(5, width, 2);
                            graphics.setClip(0, 0, canvasWidth, canvasHeight);
                        } else {
                            drawShadowedText(graphics, line, canvasWidth / 2, menuTop + rowHeight * 4 - 0, 17, true);
                        }

                        if (canvasWidth > 101) {
                            drawCursorImage(graphics, menuCursorX, menuTop + rowHeight * cursor - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    case 7:
                        // A title and two fixed rows, ids 21 and 22.
                        drawMessageByIndex(graphics, 27);
                        addMenuRow(21, strings[28]);
                        addMenuRow(22, strings[29]);
                        drawMenuRows(graphics);
                        if (canvasWidth > 101) {
                            drawCursorImage(graphics, menuCursorX, menuTop + rowHeight * cursor - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    // States 8, 10 and 18 share one list; onWorldMap removes rows 24 and 26,
                    // so the rows after them move up.
                    case 8:
                    case 10:
                    case 18:
                        drawMessageByIndex(graphics, 30);
                        addMenuRow(23, strings[41]);
                        if (!onWorldMap) {
                            addMenuRow(24, strings[32]);
                        }

                        if (!onWorldMap) {
                            addMenuRow(26, strings[33]);
                        }

                        addMenuRow(2, strings[22]);
                        addMenuRow(25, strings[23]);
                        drawMenuRows(graphics);
                        if (canvasWidth > 101) {
                            drawCursorImage(graphics, menuCursorX, menuTop + rowHeight * cursor - 3);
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
                        graphics.setClip(0, 0, canvasWidth, canvasHeight);
                        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                        graphics.setColor(16777215);
                        graphics.setFont(ResourceCanvas.font);
                        drawTextAligned(graphics, strings[102], canvasWidth / 2, canvasHeight / 2, 3);
                        break;
                    case 16:
                        drawMessageByIndex(graphics, 26);
                        addMenuRow(19, strings[11]);
                        addMenuRow(20, strings[12]);
                        drawMenuRows(graphics);
                        if (canvasWidth > 101) {
                            drawCursorImage(graphics, menuCursorX, menuTop + rowHeight * cursor - 3);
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
                        // Row 7 is shown only when inLevel, onWorldMap and inScene are
                        // all false.
                        if (!inLevel && !onWorldMap && !inScene) {
                            addMenuRow(7, strings[47]);
                        }

                        // Row 8 always shows, with one of two texts picked by
                        // SoundManager.isEnabled().
                        if (SoundManager.isEnabled()) {
                            addMenuRow(8, strings[38]);
                        } else {
                            addMenuRow(8, strings[39]);
                        }

                        // Row 9 adds the current SoundManager.getVolume() after its label on every
                        // frame.
                        addMenuRow(9, strings[40] + " - " + SoundManager.getVolume());
                        drawMenuRows(graphics);
                        if (canvasWidth > 101) {
                            drawCursorImage(graphics, menuCursorX, menuTop + rowHeight * cursor - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    // Sizes the black fill with getWidth/getHeight rather than canvasWidth/canvasHeight.
                    case 20:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, getWidth(), getHeight());
                        break;
                    // All seven rows come from menuItems, so that array must hold at least seven
                    // entries here.
                    case 24:
                    case 25:
                        drawMessageByIndex(graphics, 47);
                        addMenuRow(11, menuItems[0]);
                        addMenuRow(12, menuItems[1]);
                        addMenuRow(13, menuItems[2]);
                        addMenuRow(14, menuItems[3]);
                        addMenuRow(15, menuItems[4]);
                        addMenuRow(34, menuItems[5]);
                        addMenuRow(35, menuItems[6]);
                        drawMenuRows(graphics);
                        if (canvasWidth > 101) {
                            drawCursorImage(graphics, menuCursorX, menuTop + rowHeight * cursor - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    // Two fixed rows, ids 17 and 18, under title 35.
                    case 26:
                        drawMessageByIndex(graphics, 35);
                        addMenuRow(17, strings[36]);
                        addMenuRow(18, strings[37]);
                        drawMenuRows(graphics);
                        if (canvasWidth > 101) {
                            drawCursorImage(graphics, menuCursorX, menuTop + rowHeight * cursor - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    // States 27, 28 and 29 draw the same title and strings; only the ids pushed
                    // differ (30/31, 28/29, 32/33).
                    case 27:
                        drawMessageByIndex(graphics, 25);
                        addMenuRow(30, strings[11]);
                        addMenuRow(31, strings[12]);
                        drawMenuRows(graphics);
                        if (canvasWidth > 101) {
                            drawCursorImage(graphics, menuCursorX, menuTop + rowHeight * cursor - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    case 28:
                        drawMessageByIndex(graphics, 25);
                        addMenuRow(28, strings[11]);
                        addMenuRow(29, strings[12]);
                        drawMenuRows(graphics);
                        if (canvasWidth > 101) {
                            drawCursorImage(graphics, menuCursorX, menuTop + rowHeight * cursor - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                    case 29:
                        drawMessageByIndex(graphics, 25);
                        addMenuRow(32, strings[11]);
                        addMenuRow(33, strings[12]);
                        drawMenuRows(graphics);
                        if (canvasWidth > 101) {
                            drawCursorImage(graphics, menuCursorX, menuTop + rowHeight * cursor - 3);
                        }

                        drawStatusBar(graphics);
                        break;
                }

            }
        } catch (Exception ex) {
            errorLog += "error drawing " + ex;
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
    private void openPanel(int type, int slot) {
        // Every call resets state and progress first; only type 7 sets state 1. Sizes are turned
        // from pixels into whole cells plus a border margin, and panelOffset holds 100 times the
        // box's bottom edge in pixels.
        panelState[slot] = 0;
        panelVelocity[slot] = 0;
        panelKind[slot] = type;
        int firstWidth;
        int secondWidth;
        int thirdWidth;
        int fourthWidth;
        switch(panelKind[slot]) {
            case 0:
                // Width comes from the bar plus a widest "999/999" counter. For example,
                // itemFrameWidth 20, text 42 and 9 give 71 pixels; with cellSize 8 that is 8 cells,
                // plus 3 makes 11.
                panelColumns[slot] = itemFrameWidth + ResourceCanvas.textWidth(ResourceCanvas.font, "999/999") + 9;
                panelColumns[slot] /= cellSize;
                panelColumns[slot] += 3;
                panelRows[slot] = itemFrameHeight;
                panelRows[slot] /= cellSize;
                panelRows[slot] += 3;
                // For example, with mapRows 10 the limit is 4: targetRow[0] of 4 or less puts the
                // box one cell above the statusBarHeight strip at the bottom, while 5 or more puts it one
                // cell from the top.
                if (targetRow[0] <= (mapRows - 1) / 2) {
                    panelTop[slot] = canvasHeight - statusBarHeight - panelRows[slot] * cellSize;
                    panelTop[slot] -= cellSize;
                } else {
                    panelTop[slot] = cellSize;
                }

                panelOffset[slot] = 100 * (panelTop[slot] + panelRows[slot] * cellSize);
                // The larger of the two totals sets the counting speed; e.g. 70 gives a step of
                // 50. If both are 0, this throws ArithmeticException. panelCount -1 means
                // counting has not started, so the caption starts at "0/total".
                panelInterval[slot] = 3500 / Math.max(sumBestItems(), unlockThreshold(reachedWall));
                panelTimer[slot] = 0L;
                panelCount[slot] = -1;
                captionA = "0/" + unlockThreshold(reachedWall);
                break;
            case 1:
                // A level caption and two count pairs for infoLevel. The box is as wide as the
                // wider of the title and the bar-plus-counts row, and 2 + (2 * itemFrameHeight /
                // cellSize) cells tall.
                captionA = "" + (infoLevel + 1) + ". " + strings[levelNameIds[infoLevel]];
                captionB = "" + bestItems[infoLevel] + "/" + levelItemTotals[infoLevel];
                captionC = "" + bestFollowers[infoLevel] + "/" + levelFollowerTotals[infoLevel];
                firstWidth = ResourceCanvas.textWidth(ResourceCanvas.font, captionA);
                secondWidth = 15 + itemFrameWidth + followerFrameWidth + ResourceCanvas.textWidth(ResourceCanvas.font, captionB) + ResourceCanvas.textWidth(ResourceCanvas.font, captionC);
                panelColumns[slot] = Math.max(firstWidth, secondWidth);
                panelColumns[slot] /= cellSize;
                panelColumns[slot] += 3;
                panelRows[slot] = itemFrameHeight * 2;
                panelRows[slot] /= cellSize;
                panelRows[slot] += 2;
                if (targetRow[0] <= (mapRows - 1) / 2) {
                    panelTop[slot] = canvasHeight - statusBarHeight - panelRows[slot] * cellSize;
                    panelTop[slot] -= cellSize;
                } else {
                    panelTop[slot] = cellSize;
                }

                panelOffset[slot] = 100 * (panelTop[slot] + panelRows[slot] * cellSize);
                break;
            case 2:
                // Only the logo height is used: the box is centred vertically in the space above
                // the statusBarHeight strip, and no column count is set.
                panelImage = images[panelImageId[slot]];
                firstWidth = panelImage.getHeight();
                panelTop[slot] = (canvasHeight - firstWidth - statusBarHeight) / 2;
                panelOffset[slot] = 100 * (panelTop[slot] + firstWidth);
                break;
            case 3:
                captionA = strings[42];
                // Same layout as type 1, but for level chosenLevel. Its width allows for a two-digit
                // sample "99/99" rather than the real counts.
                captionB = "" + bestItems[chosenLevel] + "/" + levelItemTotals[chosenLevel];
                captionC = "" + bestFollowers[chosenLevel] + "/" + levelFollowerTotals[chosenLevel];
                firstWidth = ResourceCanvas.textWidth(ResourceCanvas.font, captionA);
                secondWidth = 9 + itemFrameWidth + ResourceCanvas.textWidth(ResourceCanvas.font, "99/99");
                panelColumns[slot] = Math.max(firstWidth, secondWidth);
                panelColumns[slot] /= cellSize;
                panelColumns[slot] += 3;
                panelRows[slot] = fontHeight + itemFrameHeight + followerFrameHeight + 12;
                panelRows[slot] /= cellSize;
                panelRows[slot] += 3;
                panelTop[slot] = (canvasHeight - statusBarHeight - panelRows[slot] * cellSize) / 2;
                panelOffset[slot] = 100 * (panelTop[slot] + panelRows[slot] * cellSize);
                // The step divides by levelItemTotals[chosenLevel], so a 0 there throws
                // ArithmeticException. Both counters start at -1, so Math.max shows both captions
                // as "0/total".
                panelInterval[slot] = 2000 / levelItemTotals[chosenLevel];
                panelTimer[slot] = 0L;
                panelCount[slot] = -1;
                panelSecondCount[slot] = -1;
                captionB = "" + Math.max(panelCount[slot], 0) + "/" + levelItemTotals[chosenLevel];
                captionC = "" + Math.max(panelSecondCount[slot], 0) + "/" + levelFollowerTotals[chosenLevel];
                break;
            case 4:
                // Types 4 and 5 are four rows tall and as wide as the widest of a header and three
                // rows that each take cursorIconWidth + 3 pixels before their text; they are centred
                // above the statusBarHeight strip.
                this.setMenuLabels(2, -1);
                firstWidth = ResourceCanvas.textWidth(ResourceCanvas.font, strings[9]);
                secondWidth = cursorIconWidth + 3 + ResourceCanvas.textWidth(ResourceCanvas.font, strings[10]);
                thirdWidth = cursorIconWidth + 3 + ResourceCanvas.textWidth(ResourceCanvas.font, strings[41]);
                fourthWidth = cursorIconWidth + 3 + ResourceCanvas.textWidth(ResourceCanvas.font, strings[23]);
                panelColumns[slot] = Math.max(Math.max(firstWidth, secondWidth), Math.max(thirdWidth, fourthWidth));
                panelColumns[slot] /= cellSize;
                panelColumns[slot] += 3;
                panelRows[slot] = rowHeight * 4;
                panelRows[slot] /= cellSize;
                panelRows[slot] += 3;
                panelTop[slot] = (canvasHeight - statusBarHeight - panelRows[slot] * cellSize) / 2;
                panelOffset[slot] = 100 * (panelTop[slot] + panelRows[slot] * cellSize);
                break;
            case 5:
                this.setMenuLabels(2, -1);
                firstWidth = ResourceCanvas.textWidth(ResourceCanvas.font, strings[43]);
                secondWidth = cursorIconWidth + 3 + ResourceCanvas.textWidth(ResourceCanvas.font, strings[45]);
                thirdWidth = cursorIconWidth + 3 + ResourceCanvas.textWidth(ResourceCanvas.font, strings[44]);
                fourthWidth = cursorIconWidth + 3 + ResourceCanvas.textWidth(ResourceCanvas.font, strings[46]);
                panelColumns[slot] = Math.max(Math.max(firstWidth, secondWidth), Math.max(thirdWidth, fourthWidth));
                panelColumns[slot] /= cellSize;
                panelColumns[slot] += 3;
                panelRows[slot] = rowHeight * 4;
                panelRows[slot] /= cellSize;
                panelRows[slot] += 3;
                panelTop[slot] = (canvasHeight - statusBarHeight - panelRows[slot] * cellSize) / 2;
                panelOffset[slot] = 100 * (panelTop[slot] + panelRows[slot] * cellSize);
                break;
            case 6:
                // Three quarters of the screen in whole cells; e.g. canvasWidth 176 and cellSize 8
                // give 22, times 3 is 66, divided by 4 is 16 columns.
                panelColumns[slot] = canvasWidth / cellSize;
                panelColumns[slot] *= 3;
                panelColumns[slot] /= 4;
                panelRows[slot] = (canvasHeight - statusBarHeight) / cellSize;
                panelRows[slot] *= 3;
                panelRows[slot] /= 4;
                panelTop[slot] = (canvasHeight - statusBarHeight - panelRows[slot] * cellSize) / 2;
                panelOffset[slot] = 100 * (panelTop[slot] + panelRows[slot] * cellSize);
                // Wraps the text to the width inside the two border cells, and the lines land in
                // ResourceCanvas.textLines.
                ResourceCanvas.wrapText(strings[boxTextIds[slot]], (panelColumns[slot] - 2) * cellSize);
                panelLinesPerPage[slot] = (panelRows[slot] - 2) * cellSize / lineHeight;
                // Page count is rounded up; e.g. 23 lines at 10 per page give 2 + 1 = 3 pages. A
                // panelLinesPerPage of 0 would throw ArithmeticException here.
                panelPageCount[slot] = ResourceCanvas.textLines.size() / panelLinesPerPage[slot];
                if (ResourceCanvas.textLines.size() % panelLinesPerPage[slot] != 0) {
                    panelPageCount[slot]++;
                }

                panelPage[slot] = 0;
                break;
            case 7:
                // Full width, groundHeight tall, and set directly above the statusBarHeight strip with an
                // offset of 0.
                panelColumns[slot] = canvasWidth / cellSize;
                panelRows[slot] = groundHeight / cellSize;
                panelTop[slot] = canvasHeight - statusBarHeight - panelRows[slot] * cellSize;
                panelOffset[slot] = 0;
                panelState[slot] = 1;
                ResourceCanvas.wrapText(strings[boxTextIds[slot]], (panelColumns[slot] - 2) * cellSize);
                panelLinesPerPage[slot] = (panelRows[slot] - 2) * cellSize / lineHeight;
                // At least two lines per page, so the page division below can never divide by zero
                // even for a very short box.
                if (panelLinesPerPage[slot] < 2) {
                    panelLinesPerPage[slot] = 2;
                }

                panelPageCount[slot] = ResourceCanvas.textLines.size() / panelLinesPerPage[slot];
                if (ResourceCanvas.textLines.size() % panelLinesPerPage[slot] != 0) {
                    panelPageCount[slot]++;
                }

                panelPage[slot] = 0;
                pageTimer = 0L;
                // The current selection is saved before setMenuLabels relabels with backupRightLabelId, and
                // pageTimer restarts for the new text.
                saveBackupLabels();
                this.setMenuLabels(2, backupRightLabelId);
                break;
            case 8:
                // A small box one cell from the top, sized for a tile and a "99/99" counter. It
                // counts in fixed steps of 100, starting from "0/" plus sumWorldFollowers(currentWorld).
                panelColumns[slot] = followerFrameWidth + ResourceCanvas.textWidth(ResourceCanvas.font, "99/99") + 9;
                panelColumns[slot] /= cellSize;
                panelColumns[slot] += 3;
                panelRows[slot] = followerFrameHeight;
                panelRows[slot] /= cellSize;
                panelRows[slot] += 3;
                panelTop[slot] = cellSize;
                panelOffset[slot] = 100 * (panelTop[slot] + panelRows[slot] * cellSize);
                panelInterval[slot] = 100;
                panelTimer[slot] = 0L;
                panelCount[slot] = -1;
                captionA = "0/" + sumWorldFollowers(currentWorld);
                break;
            // An unknown type still gets its type, state and progress reset above, but its size
            // and position arrays keep their old values.
            default:
                break;
        }

    }


	/*
	 * Drives a game canvas whose tick() measures the frame delta, runs update(), then either handles
	 * the pause overlay or dispatches input by screenState. At the end of each tick it paces frames to
	 * framePeriod ms and repaints only if the screen state did not change during the tick. Two panel
	 * slots (0 and 1) are advanced by updateSlot in two stages. First the panel's kind, stored in
	 * panelKind, runs its counters, choices or pages. Then panelState moves the panel through its life: 0
	 * bounces in, 1 is interactive, 2 slides out, and -1 is closed, where the closing action for the
	 * kind runs once. Menu header and footer labels are cached by id, with save and restore pairs, and
	 * a growable message log is drawn as rows.
	 */


    // Advances the panel in the given slot (counters, menu choice, pages), then its slide motion
    private void updateSlot(int slot) {
      // The first stage depends on the panel kind; only the interactive state 1 reacts, except
      // kinds 6 and 7, which always accumulate panelTimer.
      switch (panelKind[slot]) {
      case 0:
        if (panelState[slot] == 1) {
          // Kind 0 counts panelCount up to sumBestItems(). The while loop catches up several
          // steps in a long frame: with interval 50 and an accumulated timer of 130, it takes two
          // steps and keeps 30.
          if (panelCount[slot] < sumBestItems()) {
            panelTimer[slot] += ResourceCanvas.frameDelta;
            while (panelTimer[slot] > panelInterval[slot] && panelCount[slot] < sumBestItems()) {
              panelTimer[slot] -= panelInterval[slot];
              panelCount[slot]++;
              // The count rises by exactly one per step, so this equality marks the level done
              // once, as the count passes the threshold.
              if (panelCount[slot] == unlockThreshold(reachedWall)) {
                revealTile(reachedWall, true);
              }
            }
            // On reaching the total, the timer restarts and the interval becomes a 3000 ms hold;
            // after the hold the else branch below sets state 2 to slide out.
            if (panelCount[slot] == sumBestItems()) {
              panelTimer[slot] = 0L;
              panelInterval[slot] = 3000;
            }
          } else {
            panelTimer[slot] += ResourceCanvas.frameDelta;
            if (panelTimer[slot] > panelInterval[slot]) {
              panelState[slot] = 2;
            }
          }
          // Produces text such as "3/10". Math.max shows 0 while the count is still negative.
          captionA = "" + Math.max(panelCount[slot], 0) + "/" + unlockThreshold(reachedWall);
        }
        break;
      case 2:
        if (panelState[slot] == 1) {
          // Kind 2 with content 21 closes at once; any other content waits for a confirm key (edge
          // 4 or 5, or bKeyFire).
          if (panelImageId[slot] == 21) {
            panelState[slot] = 2;
            break;
          }
          if (!keysJustPressed[4] && !keysJustPressed[5] && !bKeyFire) {
            break;
          }
          panelState[slot] = 2;
        }
        break;
      case 3:
        if (panelState[slot] == 1) {
          // Kind 3 counts panelCount to collectedCount and then panelSecondCount to rescuedCount.
          // Confirm during counting jumps both counters to their targets; confirm afterwards
          // closes both slots.
          if (panelCount[slot] >= collectedCount && panelSecondCount[slot] >= rescuedCount) {
            if (keysJustPressed[5] || keysJustPressed[4] || bKeyFire) {
              panelState[0] = 2;
              panelState[1] = 2;
            }
          } else if (keysJustPressed[5] || keysJustPressed[4] || bKeyFire) {
            // skip the count-up
            panelCount[slot] = collectedCount;
            panelSecondCount[slot] = rescuedCount;
          }
          if (panelCount[slot] < collectedCount) {
            panelTimer[slot] += ResourceCanvas.frameDelta;
            if (panelTimer[slot] > panelInterval[slot]) {
              panelTimer[slot] = 0L;
              panelCount[slot]++;
            }
            // When the first count finishes and the coin entry is positive, the second counter
            // steps every 400 ms.
            if (panelCount[slot] == collectedCount && levelFollowerTotals[chosenLevel] > 0) {
              panelTimer[slot] = 0L;
              panelInterval[slot] = 400;
            }
          } else if (panelSecondCount[slot] < rescuedCount) {
            panelTimer[slot] += ResourceCanvas.frameDelta;
            if (panelTimer[slot] > panelInterval[slot]) {
              panelTimer[slot] = 0L;
              panelSecondCount[slot]++;
            }
          }
          // When slot 1 is closed and both counts match the coin entries, slot 1 reopens as
          // content 22 and track 8 plays unless it is already current.
          if (panelState[1] == -1 && panelCount[slot] == levelItemTotals[chosenLevel] && panelSecondCount[slot] == levelFollowerTotals[chosenLevel]) {
            panelImageId[1] = 22;
            openPanel(2, 1);
            if (SoundManager.currentSoundId != 8) {
              audio.playSound(8, false);
            }
          }
          captionB = "" + Math.max(panelCount[slot], 0) + "/" + levelItemTotals[chosenLevel];
          captionC = "" + Math.max(panelSecondCount[slot], 0) + "/" + levelFollowerTotals[chosenLevel];
        }
        break;
      case 4:
        if (panelState[slot] == 1) {
          // Kinds 4 and 5 share this input handling. Up lowers and down raises panelCursor within
          // 0..2, and confirm starts the slide out.
          if ((keysTriggered[0] || bKeyUp) && panelCursor > 0) {
            panelCursor--;
          }
          if ((keysTriggered[2] || bKeyDown) && panelCursor < 2) {
            panelCursor++;
          }
          if (!keysJustPressed[4] && !keysJustPressed[5] && !bKeyFire) {
            break;
          }
          panelState[slot] = 2;
        }
        break;
      case 5:
        if (panelState[slot] == 1) {
          if ((keysTriggered[0] || bKeyUp) && panelCursor > 0) {
            panelCursor--;
          }
          if ((keysTriggered[2] || bKeyDown) && panelCursor < 2) {
            panelCursor++;
          }
          if (!keysJustPressed[4] && !keysJustPressed[5] && !bKeyFire) {
            break;
          }
          panelState[slot] = 2;
        }
        break;
      case 6:
        panelTimer[slot] += ResourceCanvas.frameDelta;
        if (panelState[slot] == 1 && (keysJustPressed[5] || keysJustPressed[4] || keysJustPressed[2] || bKeyFire || bKeyDown)) {
          // Kind 6 turns pages on confirm or down. After the last page it slides out and reapplies
          // the labels saved when it settled.
          if (panelPage[slot] < panelPageCount[slot] - 1) {
            panelPage[slot]++;
            break;
          }
          panelState[slot] = 2;
          restoreBackupLabels();
        }
        break;
      case 7:
        panelTimer[slot] += ResourceCanvas.frameDelta;
        if (panelState[slot] == 1) {
          pageTimer += ResourceCanvas.frameDelta;
          // Kind 7 advances on a confirm key, bKeyFire or bKeyDown, or after 3300 ms when animIndex
          // is 1.
          if (!keysJustPressed[5] && !keysJustPressed[4] && (pageTimer < 3300L || animIndex != 1) && !bKeyFire && !bKeyDown) {
            break;
          }
          pageTimer = 0L;
          if (panelPage[slot] < panelPageCount[slot] - 1) {
            panelPage[slot]++;
            break;
          }
          // After the last page, kind 7 closes instantly with no slide out. Because panelKind is
          // cleared here as well, the closed-state handler below finds kind -1 and does nothing.
          panelState[slot] = -1;
          panelKind[slot] = -1;
          restoreBackupLabels();
        }
        break;
      case 8:
        if (panelState[slot] == 1) {
          // Kind 8 works like kind 0 but targets sumWorldBestFollowers(currentWorld) and takes at most one
          // step per frame. Its label shows sumWorldFollowers(currentWorld) as the denominator.
          if (panelCount[slot] < sumWorldBestFollowers(currentWorld)) {
            panelTimer[slot] += ResourceCanvas.frameDelta;
            if (panelTimer[slot] > panelInterval[slot]) {
              panelTimer[slot] = 0L;
              panelCount[slot]++;
            }
            if (panelCount[slot] == sumWorldBestFollowers(currentWorld)) {
              panelTimer[slot] = 0L;
              panelInterval[slot] = 3000;
            }
          } else {
            panelTimer[slot] += ResourceCanvas.frameDelta;
            if (panelTimer[slot] > panelInterval[slot]) {
              panelState[slot] = 2;
            }
          }
          captionA = "" + Math.max(panelCount[slot], 0) + "/" + sumWorldFollowers(currentWorld);
        }
        break;
      default:
        break;
      }
      // The second stage moves the panel by its lifecycle state; the label lets inner choice cases
      // leave it.
      slotMotion: switch (panelState[slot]) {
      case -1: {
        // The kind is read and then cleared, so the closing action runs in only one frame.
        int kind = panelKind[slot];
        panelKind[slot] = -1;
        switch (kind) {
        case 3:
          changeState(9);
          return;
        case 4:
          // Kind 4 choices: 0 goes to state 0 with dropStarted off, 1 clears boardStuck and goes
          // to state 1, and 2 goes to state 9.
          switch (panelCursor) {
          case 0:
            changeState(0);
            dropStarted = false;
            break slotMotion;
          case 1:
            boardStuck = false;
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
          // Kind 5 choices: 0 goes to the end screen 17 with animIndex 0, 1 leaves the current
          // world, and 2 only resets the labels.
          switch (panelCursor) {
          case 0:
            animIndex = 0;
            sideOnState = 0;
            changeState(17);
            return;
          case 1: {
            // World 3 is handled as final: the bonus is cleared and checked again, the world
            // is saved, and animIndex 2 leads to state 17.
            if (currentWorld == 3) {
              clearBonus();
              System.out.println(sumBestItems());
              System.out.println(sumItemTotals());
              if (sumBestItems() == sumItemTotals()) {
                bonusEarned = true;
              }
              saveWorld(3);
              animIndex = 2;
              sideOnState = 0;
              changeState(17);
              return;
            }
            // Other worlds look up the transition row for entity 0's column and row, and the next
            // world comes from column 3 of that row.
            int row = findTransitionIndex(currentWorld, entityCol[0], entityRow[0]);
            currentWorld = worldExits[row][3];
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
        if (panelOffset[slot] != 0 || panelVelocity[slot] != 0) {
          // Example: offset 500 and velocity -1200 give offset -700 and velocity -2000. The bounce
          // then makes the velocity 400 at offset 0, which settles the panel into state 1.
          panelOffset[slot] += panelVelocity[slot];
          panelVelocity[slot] -= 800;
        }
        if (panelOffset[slot] < 0) {
          panelVelocity[slot] = -panelVelocity[slot] * 20 / 100;
          panelOffset[slot] = 0;
        }
        if (panelOffset[slot] == 0 && panelVelocity[slot] >= 0 && panelVelocity[slot] < 800) {
          panelVelocity[slot] = 0;
          panelOffset[slot] = 0;
          panelState[slot] = 1;
          // A kind 6 panel in slot 0 saves the current labels as the backup and shows its own
          // until it closes.
          if (panelKind[0] == 6) {
            saveBackupLabels();
            setMenuLabels(2, -1);
            return;
          }
        }
        break;
      case 1:
        return;
      case 2:
        // slide out until off screen
        panelOffset[slot] += panelVelocity[slot];
        panelVelocity[slot] -= 800;
        // Offset turns more negative as the panel falls, pushing its screen y down. The panel
        // becomes closed once y passes the top of the bottom bar, and the closing action runs on
        // the next update.
        if (panelTop[slot] - panelOffset[slot] / 100 > ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight) {
          panelState[slot] = -1;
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
        ResourceCanvas.last_tic = ResourceCanvas.tickTime;
        ResourceCanvas.tickTime = System.currentTimeMillis();
        ResourceCanvas.frameDelta = ResourceCanvas.tickTime - ResourceCanvas.last_tic;

        // The delta is clamped so a stall of more than 100 ms does not make timers and counters
        // jump.
        if (ResourceCanvas.frameDelta > 100) {
          ResourceCanvas.frameDelta = 100;
        }

        playTime += ResourceCanvas.frameDelta;
        stateTicks++;

        update();

        // While paused, labels are forced and audio is stopped every frame. Confirm resumes,
        // restores the saved labels, re-enters state 4 if needed, and replays the last track for
        // the listed screens.
        if (gamePaused) {
          setMenuLabels(2, -1);

          if (audio != null) {
            SoundManager.stopSound(-1);
          }

          if (keysJustPressed[5] || keysJustPressed[4] || bKeyFire) {
            gamePaused = false;
            restorePauseLabels();
            if (screenState == 4) {
              changeState(4);
            }
            if (screenState == 14 || screenState == 9 || screenState == 17 || screenState == 4 || screenState == 13) {
              SoundManager.setVolume(SoundManager.getVolume());
              audio.playSound(SoundManager.getCurrentSoundId(), SoundManager.isLooping());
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
              if (keysJustPressed[6] && panelKind[0] != 5 && panelKind[0] != 4 && panelKind[0] != 6) {
                changeState(10);
                return;
              }
            } else if (screenState != 2 && keysJustPressed[6] && panelKind[0] != 5 && panelKind[0] != 4 && panelKind[0] != 6) {
              changeState(8);
              return;
            }
            int state;
            if ((state = screenState) == 0) {
              updateLevelStart();
            } else if (state == 1 || state == 9) {
              // While such a panel is up, map input is frozen and only the camera is recentered.
              if (panelKind[0] != 6 && panelKind[0] != 4 && panelKind[0] != 5) {
                updatePlay();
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
            if (keysJustPressed[4] || keysJustPressed[5] || bKeyFire) {
              changeState(5);
            }
            break;
          case 5:
            handleInput();
            if (keysJustPressed[6]) {
              changeState(16);
            }
            break;
          case 6:
            handleInput();
            if (keysJustPressed[6]) {
              saveGame(false);
              changeState(5);
            }
            break;
          case 7:
            handleInput();
            if (keysJustPressed[6]) {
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
            if (keysJustPressed[6]) {
              changeState(5);
            }
            // Each press scrolls by one row of lineHeight pixels. Scrolling stops once the end of the
            // text is within half a screen height.
            if ((keysJustPressed[2] || keysHeld[2] || bKeyDown) && textScrollY < textLines.size() * lineHeight - canvasHeight / 2) {
              textScrollY += lineHeight;
            }
            if ((keysJustPressed[0] || keysHeld[0] || bKeyUp) && textScrollY > 0) {
              textScrollY -= lineHeight;
            }
            break;
          case 13:
            // Screen 13 scrolls by 1 per frame, by 3 with down or confirm held, and back by 2
            // while up is held. It moves to screen 14 after the last line.
            if (keysHeld[0]) {
              if (textScrollY > 0) {
                textScrollY -= 2;
              }
            } else {
              textScrollY++;
              if (keysHeld[2] || keysHeld[4] || bKeyDown || bKeyFire) {
                textScrollY += 2;
              }
            }
            if (textScrollY >= textLines.size() * lineHeight) {
              changeState(14);
            }
            break;
          case 14:
            if (keysJustPressed[4] || keysJustPressed[5] || bKeyFire) {
              changeState(4);
              audio.playSound(9, true);
            }
            break;
          case 15:
            runStep();
            break;
          case 16:
            handleInput();
            if (keysJustPressed[6]) {
              changeState(5);
            }
            break;
          case 17:
            updateSideOnScene();
            updateSlot(0);
            break;
          case 19:
            handleInput();
            if (keysJustPressed[6]) {
              saveGame(false);

              if (onWorldMap) {
                changeState(10);
                return;
              }
              if (inScene) {
                changeState(18);
                return;
              }
              if (inLevel) {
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
            if (keysJustPressed[6] && screenState != 24) {
              if (inLevel) {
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
          long now;
          // Example: with lastFrameTime 1000 and ct 1030, the loop sleeps 55 ms, so frames start
          // about 85 ms apart. Slower frames skip the sleep entirely.
          if ((now = System.currentTimeMillis()) > lastFrameTime + framePeriod) {
            lastFrameTime = now;
          } else {
            Thread.sleep((int)(framePeriod - (now - lastFrameTime)));
            lastFrameTime = System.currentTimeMillis();
          }

          repaintNow(true);
        }
      }
      catch (Exception e) {
        errorLog += "error in frame " + e;
      }
    }

    /**
     * Appends a row id and text to the menu rows. When full, it grows by another menuRowStep entries and
     * copies the old entries across.
     */
    private static void addMenuRow(int rowId, String text) {
      lastMenuIndex++;

      if (lastMenuIndex >= menuRowIds.length) {
        menuRowGrowth++;

        int[] newIds = new int[menuRowGrowth * menuRowStep];
        String[] newTexts = new String[menuRowGrowth * menuRowStep];

        System.arraycopy(menuRowIds, 0, newIds, 0, menuRowIds.length);
        System.arraycopy(menuRowTexts, 0, newTexts, 0, menuRowTexts.length);

        menuRowIds = newIds;
        menuRowTexts = newTexts;
      }

      menuRowIds[lastMenuIndex] = rowId;
      menuRowTexts[lastMenuIndex] = text;
    }

    /**
     * Only resets the count; the arrays are kept and overwritten by later pushes.
     */
    private static void clearMenuRows() {
      lastMenuIndex = -1;
    }

    /**
     * Draws one row per menu row at menuTop + rowHeight * i, colored by highlightColor(cursor, i).
     * Too-wide rows are clipped 10 px short of the right edge, and the full-screen clip is
     * restored after each such row.
     */
    private void drawMenuRows(Graphics graphics) {
      for (int i = 0; i <= lastMenuIndex; i++) {
        graphics.setColor(highlightColor(cursor, i));

        int textW;

        if ((textW = ResourceCanvas.textWidth(ResourceCanvas.font, menuRowTexts[i])) > ResourceCanvas.canvasWidth - leftMargin) {
          // too wide: clip and scroll the text
          graphics.setClip(leftMargin, 0, ResourceCanvas.canvasWidth - leftMargin - 10, ResourceCanvas.canvasHeight);
          drawShadowedText(graphics, menuRowTexts[i], leftMargin + itemOffsets[i], menuTop + rowHeight * i, 20, true);

          stepItemScroll(leftMargin, textW, i, ResourceCanvas.canvasWidth);

          graphics.setClip(0, 0, ResourceCanvas.canvasWidth, ResourceCanvas.canvasHeight);
        } else {
          drawShadowedText(graphics, menuRowTexts[i], leftMargin, menuTop + rowHeight * i, 20, true);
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
     * Recomputes labels only when an id changes, after a language change, or while paused, and records
     * the ids for later save and restore.
     */
    private void setMenuLabels(int leftId, int rightId) {
      if (languageChanged || gamePaused || leftLabelId != leftId || rightLabelId != rightId) {
        leftLabelText = labelText(leftId);
        rightLabelText = labelText(rightId);

        leftLabelId = leftId;
        rightLabelId = rightId;
        languageChanged = false;
      }
    }

    /**
     * This pair is reapplied by restorePauseLabels when the pause ends.
     */
    private static void savePauseLabels() {
      pauseLeftLabelId = leftLabelId;
      pauseRightLabelId = rightLabelId;
    }

    /**
     * This pair is taken when a kind 6 panel settles and is reapplied when a kind 6 or 7 panel
     * finishes.
     */
    private static void saveBackupLabels() {
      backupLeftLabelId = leftLabelId;
      backupRightLabelId = rightLabelId;
    }

    private void restorePauseLabels() {
      setMenuLabels(pauseLeftLabelId, pauseRightLabelId);
    }

    private void restoreBackupLabels() {
      setMenuLabels(backupLeftLabelId, backupRightLabelId);
    }

    private static void initLayout(boolean withImages) {
      {
        if (withImages && images[19] != null && images[16] != null) {
          ((sparkleWidth)) = images[16].getWidth();
          sparkleHeight = images[16].getHeight() / 8;

          // Left inset that centers a cursor of width sparkleWidth in a tile: a 40 px tile and a 24
          // px cursor give 8.
          sparkleOffsetX = (tileWidth - sparkleWidth) / 2;
        }
      }
      // Called on every path, with or without images.
      HostGame.notifyReady();
    }

    /**
     * True only for the listed states, most of which tick handles by calling handleInput.
     */
    private static boolean isMenuState(int state) {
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
    private static boolean isBoardState(int state) {
      if (state != 9 && state != 0 && state != 1 && state != 2 && state != 8) {
        return false;
      }
      return true;
    }


	/*
	 * Handles screen changes, per-screen image memory, the map screen's update and the scrolling
	 * camera for the game canvas. changeState is the one way to switch screens: it runs the old
	 * screen's leave step, drops and loads image groups chosen through stateFlags, then sets up the
	 * new screen and its menu labels. updatePlay runs each frame on the map screen: it reacts to
	 * selection keys, records best results, then calls centerCamera and after it updateCamera. Nearly
	 * all data sits in static fields shared with the rest of the game, so the order of these calls
	 * decides what each step sees.
	 */
	/**
	 * Extends ResourceCanvas for image loading, string display and key state; almost every field is
	 * static, so screen state is shared by all code that reads it.
	 */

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
            itemForward[i] = false;
        }
        titleOffset = 0;
        titleForward = false;
        for (int i = 0; i < statLineOffsets.length; i++)
        {
            statLineOffsets[i] = 0;
            statLineForward[i] = false;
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
            framePeriod = 85;
            // Entering 0, 9, 11 or 12 stops the current track; state 9 starts its own track
            // further down.
            if (next == 0 || next == 9 || next == 11 || next == 12)
                audio.playSound(-1, false);
            // -1 marks both slots inactive; updateCamera treats any other panelState value as a
            // reason to mark the camera dirty and to block panning.
            panelState[0] = -1;
            panelState[1] = -1;
            panelKind[0] = -1;
            panelKind[1] = -1;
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
                    audio.playSound(-1, false);
                    HostGame.cleanup();
                    break;
                case 9:
                    // Leaving 9 stores the first entity's column and row and saves them before
                    // onWorldMap may be cleared.
                    savedMapCol = entityCol[0];
                    savedMapRow = entityRow[0];
                    saveGame(false);
                    if (next != 10 && next != 27 && next != 28 && next != 29)
                        onWorldMap = false;
                    break;
                case 10:
                    if (next != 9 && next != 19 && next != 27 && next != 28 && next != 29)
                        onWorldMap = false;
                    break;
                case 17:
                    if (next != 18 && next != 27 && next != 28 && next != 29)
                    {
                        inScene = false;
                        releaseImages();
                    }
                    break;
                case 18:
                    if (next != 17 && next != 19 && next != 27 && next != 28 && next != 29)
                    {
                        inScene = false;
                        releaseImages();
                    }
                    break;
            }
            HostGame.cleanup();
            if (!isMenuState(screenState) && isMenuState(next))
                framePeriod = 50;
            // unloadImages runs before loadImages, with HostGame.cleanup between, so references to
            // images the next state does not need are dropped before new ones are requested.
            unloadImages(previousScreen, next);
            HostGame.cleanup();
            loadImages(previousScreen, next);
            switch (next)
            {
                // Entering 0 sets inLevel, so stateFlags(19) falls back to group 4 when nothing
                // more specific is set, and the level for currentZone and currentWorld is rebuilt
                // and laid out fresh.
                case 0:
                    dropStarted = false;
                    inLevel = true;
                    resetLevel(currentZone, currentWorld);
                    initLayout(true);
                    panelCursor = 0;
                    panelImageId[0] = 21;
                    openPanel(2, 0);
                    setMenuLabels(1, 0);
                    break;

                case 1:
                    initLayout(true);
                    setMenuLabels(1, 0);
                    break;

                case 2:
                    openPanel(3, 0);
                    setMenuLabels(2, -1);
                    break;

                case 4:
                    if (previousScreen != 15)
                        setBackgroundState(2);
                    setMenuLabels(2, -1);
                    break;

                case 5:
                    // Entering 5 clears inLevel, so a later state 19 no longer falls back to
                    // group 4.
                    inLevel = false;
                    audio.playSound(-1, false);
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
                    audio.playSound(-1, false);
                    setMenuLabels(2, -1);
                    break;

                case 9:
                    // savedWorldPending acts once: the first entry copies savedWorld into currentWorld and
                    // clears the flag, so later entries keep the world set on the map.
                    if (savedWorldPending)
                    {
                        currentWorld = savedWorld;
                        savedWorldPending = false;
                    }
                    onWorldMap = true;
                    // A world's map zone is 70 plus its index, so world 2 uses zone 72; zones
                    // picked from cells in updatePlay start at 74.
                    currentZone = 70 + currentWorld;
                    resetLevel(currentZone, currentWorld);
                    initLayout(true);
                    panelCursor = 0;
                    audio.playSound(0 + currentWorld, true);
                    // Labels depend on whether the first entity already stands on a cell or on a
                    // worldExits row; both finders return -1 when nothing matches.
                    if (findTransitionIndex(currentWorld, entityCol[0], entityRow[0]) == -1 && findLevelIndex(currentWorld, entityCol[0], entityRow[0]) == -1)
                        setMenuLabels(-1, 0);
                    else
                        setMenuLabels(2, 0);
                    // Coming from 9 itself, the position is saved again after resetLevel and
                    // initLayout have run, since the leave step saved the position from before
                    // them.
                    if (previousScreen == 9)
                    {
                        savedMapCol = entityCol[0];
                        savedMapRow = entityRow[0];
                        saveGame(false);
                    }
                    cameraDirty = true;
                    break;

                case 11:
                    showStrings(124 + selectedLanguage, ResourceCanvas.canvasWidth - 8);
                    setMenuLabels(-1, 3);
                    break;

                case 12:
                    showStrings(110 + selectedLanguage, ResourceCanvas.canvasWidth - 8);
                    wrapText((new StringBuffer()).append("\nVersion ").append(HostGame.version).toString());
                    setMenuLabels(-1, 3);
                    break;

                case 13:
                    showStrings(110 + selectedLanguage, ResourceCanvas.canvasWidth - 8);
                    wrapText((new StringBuffer()).append("\nVersion ").append(HostGame.version).toString());
                    // State 13 shares the text of 12 but also sets textScrollY to the negative of
                    // canvasHeight.
                    ResourceCanvas.textScrollY = -ResourceCanvas.canvasHeight + 0;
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
                    walkerStep = AnimObj.trailSpacing / walkerStepDivisor;
                    inScene = true;
                    // Returning from 18 with keepScene set replays the current track with its
                    // current looping flag.
                    if (previousScreen == 18 && keepScene)
                        audio.playSound(SoundManager.getCurrentSoundId(), SoundManager.isLooping());
                    // Without keepScene the scene uses the five images of the current world,
                    // from 31 + 5 * currentWorld on. For world 2 the base is 41, whose height and
                    // width give groundHeight and groundWidth, and bgLayers gets 44, 43 and 42 in that
                    // order.
                    if (!keepScene)
                    {
                        groundHeight = images[31 + 5 * currentWorld].getHeight();
                        groundWidth = images[31 + 5 * currentWorld].getWidth();
                        // groundY places the base image so its bottom meets canvasHeight minus statusBarHeight.
                        groundY = ResourceCanvas.canvasHeight - groundHeight - ResourceCanvas.statusBarHeight;
                        bgLayers = new Image[3];
                        bgLayers[0] = images[34 + 5 * currentWorld];
                        bgLayers[1] = images[33 + 5 * currentWorld];
                        bgLayers[2] = images[32 + 5 * currentWorld];
                        // layerWidths keeps each layer's width in the same order as bgLayers.
                        layerWidths = new int[3];
                        layerWidths[0] = bgLayers[0].getWidth();
                        layerWidths[1] = bgLayers[1].getWidth();
                        layerWidths[2] = bgLayers[2].getWidth();
                        AnimObj.blinkImage = getImage(64);
                        AnimObj.swayImage = getImage(63);
                        AnimObj.sparkImage = getImage(54);
                        // sparkFrameHeight is set to a quarter of the spark image height and babyFrameHeight to
                        // an eleventh of the trail image height.
                        AnimObj.sparkFrameHeight = AnimObj.sparkImage.getHeight() / 4;
                        AnimObj.babyImage = getImage(53);
                        AnimObj.babyFrameHeight = AnimObj.babyImage.getHeight() / 11;
                        // trailY is one eleventh of the trail image height above the top of the
                        // world's base image, measured up from canvasHeight minus statusBarHeight.
                        AnimObj.trailY = ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight - images[31 + 5 * currentWorld].getHeight() - AnimObj.babyImage.getHeight() / 11;
                        AnimObj.splashImage = getImage(59 + currentWorld);
                        sceneObjects = new Vector();
                        animTick = 0;
                        AnimObj.triggerState = -1;
                        AnimObj.trailSpacing = followerFrameWidth * 3 / 2;
                        AnimObj.cameraOffset = 0;
                        // Only rows of stageData[animIndex] whose first entry is -1 make sceneObjects.
                        // Entries 1 and 3 go to the constructor, entry 2 becomes objState, and
                        // entries 3 to 5 become posX, posY and velX.
                        for (int i = 0; i < stageData[animIndex].length; i++)
                            if (stageData[animIndex][i][0] == -1)
                            {
                                sceneObjects.addElement(new AnimObj(stageData[animIndex][i][1], stageData[animIndex][i][3]));
                                AnimObj t = (AnimObj)sceneObjects.lastElement();
                                t.objState = stageData[animIndex][i][2];
                                switch (t.objType)
                                {
                                    case 0:
                                        // Type 0 entries only set shared values and skip the position setup below
                                        switch (stageData[animIndex][i][2])
                                        {
                                            case 0:
                                                AnimObj.primaryFocus = findFirstSprite(stageData[animIndex][i][3]);
                                                AnimObj.secondaryFocus = null;
                                                continue;

                                            case 1:
                                                AnimObj.primaryFocus = findFirstSprite(stageData[animIndex][i][3]);
                                                // -1 in entry 4 means there is no secondaryFocus.
                                                if (stageData[animIndex][i][4] == -1)
                                                    AnimObj.secondaryFocus = null;
                                                else
                                                    AnimObj.secondaryFocus = findFirstSprite(stageData[animIndex][i][4]);
                                                continue;

                                            // With entry 3 at -1, cameraX is derived: for
                                            // sumWorldBestFollowers 3, trailSpacing 30, canvasWidth 240 and
                                            // entry 4 of 10 it is 1000 - 90 - 240 + 10 = 680. Any
                                            // other entry 3 is used as cameraX directly.
                                            case 2:
                                                if (stageData[animIndex][i][3] == -1)
                                                    AnimObj.cameraX = 1000 - sumWorldBestFollowers(currentWorld) * AnimObj.trailSpacing - ResourceCanvas.canvasWidth + stageData[animIndex][i][4];
                                                else
                                                    AnimObj.cameraX = stageData[animIndex][i][3];
                                                continue;

                                            default:
                                                continue;
                                        }

                                    case 1:
                                        // The trail count comes from sumWorldBestFollowers only in scene 0;
                                        // a type 1 object in state 0 starts at frame 2.
                                        if (animIndex == 0)
                                            AnimObj.trailCount = sumWorldBestFollowers(currentWorld);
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
                    // sideOnState, but keeps the running track when coming back from 18; any
                    // other scene plays 4. inThrowPhase changes the labels only for branch 1.
                    if (animIndex == 1)
                    {
                        audio.playSound(9, true);
                        setMenuLabels(-1, 4);
                    } else
                    if (animIndex == 0)
                    {
                        if (sideOnState == 1)
                        {
                            if (previousScreen != 18)
                                audio.playSound(5, true);
                            if (inThrowPhase)
                                setMenuLabels(5, 0);
                            else
                                setMenuLabels(1, 0);
                        } else
                        {
                            if (previousScreen != 18)
                                audio.playSound(4, true);
                            setMenuLabels(-1, 0);
                        }
                    } else
                    {
                        audio.playSound(4, true);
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
                    // States 27 to 29 store the screen they were opened from in returnState.
                    returnState = previousScreen;
                    setMenuLabels(2, -1);
                    break;
            }
            // screenState becomes next only here, after all setup; lastFrameTime restarts timing
            // from now and key state is reset.
            loadingScreenDone = true;
            screenState = next;
            stateTicks = 0;
            lastFrameTime = System.currentTimeMillis();
            resetAllKeys();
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
        // its imageGroups mask shares that bit. Unknown states, including 20 during a change and
        // the starting -1, give 0.
        switch (state)
        {
            case 0: case 1: case 2: case 8:
                return 4;
            case 4:
                return 16;
            case 5: case 6: case 7: case 11: case 12: case 13: case 14: case 15: case 16: case 24: case 25: case 26:
                return 1;
            case 9: case 10:
                return 2;
            case 17: case 18:
                return 8;
            // State 19 takes the group of the screen it was opened from: the bonus scene first,
            // then the cell table, then inLevel, else 1. Since 10 and 18 keep their flags on the
            // way to 19, it keeps their images.
            case 19:
                if (inScene)
                    return 8;
                if (onWorldMap)
                    return 2;
                if (inLevel)
                    return 4;
                return 1;
            case 27: case 28: case 29:
                return 4;
            default:
                return 0;
        }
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
        for (int i = 0; i < imageGroups.length; i++)
        {
            boolean wasLoaded = (byte)(imageGroups[i] & prev) != 0;
            boolean needNow = (byte)(imageGroups[i] & curr) != 0;
            if (wasLoaded && !needNow)
            {
                // Slots 4 and 18 stand for the whole playerImages and followerImages arrays, not single
                // images.
                if (i == 4)
                {
                    for (int j = 0; j < playerImages.length; j++)
                        playerImages[j] = null;
                } else
                if (i == 18)
                {
                    for (int j = 0; j < followerImages.length; j++)
                        followerImages[j] = null;
                } else
                if (images[i] != null)
                    images[i] = null;
            } else
            if (!wasLoaded && !needNow)
                if (i == 4)
                {
                    for (int j = 0; j < playerImages.length; j++)
                        playerImages[j] = null;
                } else
                if (i == 18)
                {
                    for (int j = 0; j < followerImages.length; j++)
                        followerImages[j] = null;
                } else
                if (images[i] != null)
                    images[i] = null;
        }

        // entitySheets is emptied on every change, whatever the flags.
        if (entitySheets != null)
        {
            for (int i = 0; i < entitySheets.length; i++)
                entitySheets[i] = null;

        }
    }

    // Loads the images the next state needs and the previous one did not
    private void loadImages(int state, int next)
    {
        byte prev = stateFlags(state);
        byte curr = stateFlags(next);
        for (int i = 0; i < imageGroups.length; i++)
        {
            boolean wasLoaded = (byte)(imageGroups[i] & prev) != 0;
            boolean needNow = (byte)(imageGroups[i] & curr) != 0;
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
                        images[i] = getImage(i);
                } else
                if (currentWorld == 1)
                {
                    if (i >= 36 && i <= 40 && images[i] == null)
                        images[i] = getImage(i);
                } else
                if (currentWorld == 2)
                {
                    if (i >= 41 && i <= 45 && images[i] == null)
                        images[i] = getImage(i);
                } else
                if (currentWorld == 3 && i >= 46 && i <= 50 && images[i] == null)
                    images[i] = getImage(i);
            } else
            if (images[i] == null)
                images[i] = getImage(i);
        }

    }

    /**
     * Loads slots 12, 6, 19 and 9 and both variant arrays directly, without stateFlags.
     */
    private void loadBaseImages()
    {
        images[12] = getImage(12);
        images[6] = getImage(6);
        loadLeonImages();
        loadBabyImages();
        images[19] = getImage(19);
        images[9] = getImage(9);
    }

    /**
     * Fills the missing entries of playerImages from resource 4. Entry 2 is loaded with no buffer;
     * every other entry gets a buffer built from colorPalettes. Entries already present are kept.
     */
    private void loadLeonImages()
    {
        System.out.println("Loading Leon Image");
        for (int i = 0; i < playerImages.length; i++)
            if (playerImages[i] == null)
                if (i == 2)
                {
                    playerImages[i] = loadImage(4, null);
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

                        playerImages[i] = loadImage(4, buf);
                    }
                    catch (Exception exception)
                    {
                        // A failure leaves that entry null, so a later call tries it again.
                        System.out.println((new StringBuffer()).append("Error ").append(exception).toString());
                    }
                }

    }

    /**
     * Does the same as loadLeonImages but for followerImages from resource 18; entry 2 again loads with
     * no buffer.
     */
    private void loadBabyImages()
    {
        System.out.println("Loading Baby Image");
        for (int i = 0; i < followerImages.length; i++)
            if (followerImages[i] == null)
                if (i == 2)
                {
                    followerImages[i] = loadImage(18, null);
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

                        followerImages[i] = loadImage(18, buf);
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
    private void updateLevelStart()
    {
        updateDropIn();
        centerCamera();
    }

    private void updatePlay()
    {
        // Selection keys, edges 4 or 5 or bKeyFire, act only while onWorldMap is set.
        if (onWorldMap && (ResourceCanvas.keysJustPressed[5] || ResourceCanvas.keysJustPressed[4] || ResourceCanvas.bKeyFire))
        {
            int level;
            // Standing on a cell picks zone 74 plus its index and stores the index in chosenLevel,
            // which later indexes bestItems and bestFollowers. The switch to state 0 ends this
            // frame, so the triple lookup below does not run on the new level's start cell.
            if ((level = findLevelIndex(currentWorld, entityCol[0], entityRow[0])) != -1)
            {
                chosenLevel = level;
                currentZone = level + 74;
                changeState(0);
                dropStarted = false;
                return;
            }
            int worldExit;
            // Entry 3 of the matched worldExits row is a world index. If it is above
            // currentWorld, the move goes forward: when highestWorldWon is below currentWorld, scene 0
            // of state 17 plays with sideOnState 0, otherwise openPanel(5, 0) runs. If not,
            // currentWorld becomes that world and state 9 is entered again, so row {10, 13, 1, 0}
            // from world 1 switches to world 0.
            if ((worldExit = findTransitionIndex(currentWorld, entityCol[0], entityRow[0])) != -1)
                if (currentWorld < worldExits[worldExit][3])
                {
                    if (highestWorldWon < currentWorld)
                    {
                        animIndex = 0;
                        sideOnState = 0;
                        changeState(17);
                    } else
                    {
                        openPanel(5, 0);
                    }
                } else
                {
                    currentWorld = worldExits[worldExit][3];
                    changeState(9);
                }
        }
        updateGame();
        if (isPlayerOnExit())
        {
            // A result replaces the stored one when collectedCount is higher, or equal with a
            // higher rescuedCount: stored 5 and 10 gives way to 5 and 12 but not to 4 and 20. Both are
            // stored as bytes.
            rescuedCount = countChain() - 1;
            if (collectedCount > bestItems[chosenLevel] || collectedCount == bestItems[chosenLevel] && rescuedCount > bestFollowers[chosenLevel])
            {
                bestItems[chosenLevel] = (byte)collectedCount;
                bestFollowers[chosenLevel] = (byte)rescuedCount;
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
        if (boardStuck)
        {
            audio.playSound(10, false);
            openPanel(4, 0);
        }
    }

    /**
     * Opens the cell at row keySpots[idx][2] and column keySpots[idx][3]: it becomes type
     * 1 with state and timer cleared, and highestKey keeps the largest idx seen. With alt set, the
     * cursor moves there in mode 0.
     */
    private static void revealTile(int keyIndex, boolean withBlast)
    {
        int col = keySpots[keyIndex][2];
        int row = keySpots[keyIndex][3];
        highestKey = Math.max(highestKey, keyIndex);
        cellTypes[col][row] = 1;
        cellFrame[col][row] = 0;
        cellTimers[col][row] = 0;
        if (withBlast)
        {
            blastTick = 0;
            blastX = col;
            blastY = row;
        }
        // The cell one column to the right, if below mapRows and of type 10, becomes type 9 with
        // its timer from tileAnims[boardWorld][9][2].
        row++;
        if (row < mapRows && cellTypes[col][row] == 10)
        {
            cellTypes[col][row] = 9;
            cellTimers[col][row] = tileAnims[boardWorld][9][2];
        }
    }

    /**
     * Centres the view on entityX[0] plus half playerFrameWidth across and entityY[0] plus half
     * playerFrameHeight down. maxScrollX and maxScrollY are the largest scrollX and scrollY; when one is
     * negative, the view is centred on that axis instead, so maxScrollX -40 gives scrollX -20.
     */
    private static void centerCamera()
    {
        focusX = entityX[0] + playerFrameWidth / 2;
        focusY = entityY[0] + playerFrameHeight / 2;
        if (maxScrollX < 0)
        {
            scrollX = maxScrollX / 2;
        } else
        {
            // Example: focusX 500 with canvasWidth 240 gives 380, kept if maxScrollX is at least
            // 380; focusX 100 gives -20, clamped to 0.
            scrollX = focusX - ResourceCanvas.canvasWidth / 2;
            if (scrollX < 0)
                scrollX = 0;
            if (scrollX > maxScrollX)
                scrollX = maxScrollX;
        }
        if (maxScrollY + tileHeight < 0)
        {
            scrollY = (maxScrollY - tileHeight) / 2;
        } else
        {
            // Vertically the range is -tileHeight to maxScrollY, and canvasHeight minus statusBarHeight is
            // halved for the centre.
            scrollY = focusY - (ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight) / 2;
            if (scrollY < -tileHeight)
                scrollY = -tileHeight;
            if (scrollY > maxScrollY)
                scrollY = maxScrollY;
        }
    }

    /**
     * Adds a manual pan offset, panX across and panY down, to the scroll set by
     * centerCamera, and fades it out once the camera is dirty.
     */
    private static void updateCamera()
    {
        // Movement of the first entity, compared with targetCol[0] and targetRow[0], or an active
        // panelState marks the camera dirty and so starts the fade.
        if (entityCol[0] != targetCol[0] || entityRow[0] != targetRow[0] || panelState[0] != -1 || panelState[1] != -1)
            cameraDirty = true;
        int oldPanX = panX;
        int oldPanY = panY;
        // Keys 13 and 15 pan across and 11 and 16 pan down or up, by at most 4 per call and never
        // past the scroll limits. Panning is blocked while panelState[0] is active, and on an axis
        // that is centred. Example: panX 0 and scrollX 2 with key 13 gives -min(4, 2) = -2,
        // stopping the view at 0.
        if (scrollX >= 0)
        {
            if (ResourceCanvas.keysHeld[13] && panelState[0] == -1)
                panX -= Math.min(4, panX + scrollX);
            if (ResourceCanvas.keysHeld[15] && panelState[0] == -1)
                panX += Math.min(4, maxScrollX - panX - scrollX);
        }
        if (scrollY + tileHeight >= 0)
        {
            if (ResourceCanvas.keysHeld[11] && panelState[0] == -1)
                panY -= Math.min(4, panY + scrollY + tileHeight);
            if (ResourceCanvas.keysHeld[16] && panelState[0] == -1)
                panY += Math.min(4, maxScrollY - panY - scrollY);
        }
        // The offset is weighted by panWeight / 12 and clamped again: panX -8 moves the view
        // by -8 at 12, -4 at 6 and -2 at 3.
        if (panWeight > 0)
        {
            if (scrollX >= 0)
            {
                scrollX = scrollX + (panX * panWeight) / 12;
                if (scrollX < 0)
                    scrollX = 0;
                if (scrollX > maxScrollX)
                    scrollX = maxScrollX;
            }
            if (scrollY >= -tileHeight)
            {
                scrollY = scrollY + (panY * panWeight) / 12;
                if (scrollY < -tileHeight)
                    scrollY = -tileHeight;
                if (scrollY > maxScrollY)
                    scrollY = maxScrollY;
            }
        }
        // Any pan in this call restores the full weight of 12 and clears cameraDirty, so the
        // offset holds while keys are in use.
        if (oldPanX != panX || oldPanY != panY)
        {
            panWeight = 12;
            cameraDirty = false;
        }
        // Once dirty, panWeight drops by one per call; at 0 both offsets are cleared, so a pan
        // fades over 12 calls.
        if (cameraDirty && panWeight > 0)
        {
            panWeight--;
            if (panWeight == 0)
            {
                panX = 0;
                panY = 0;
                cameraDirty = false;
            }
        }
    }

    /**
     * Drops any manual pan at once.
     */
    private static void resetCamera()
    {
        panWeight = 0;
        panX = 0;
        panY = 0;
    }

    public static int cursorImageHeight;
    public static int cursorImageSpacing;


	/*
	 * Runs the game's menu screen, its frame pacing and its saved progress. handleInput turns cursor
	 * moves and fire presses on the menuRowIds rows into state changes, sound and volume changes and
	 * language choices. saveGame and loadGame keep progress in one RMS record, going through
	 * openStore, writeRecord or readRecord, serialize or deserialize, and closeStore. runLoop calls
	 * tick about every 40 ms, but only while the canvas is shown, and showNotify/hideNotify
	 * pause play through pauseGame. allocateArrays must run before resetDefaults or resetProgress,
	 * because those write into entityDir and motionState.
	 */
	/**
	 * Most state is static, so the menu, the save code and the loop share one copy whatever canvas
	 * instance calls them.
	 */


	public static int currentStage;
	public static int currentSubStage;
	public static int pendingMusic;
	public static int screenW;
	public static String messageText = null;
	public static int screenH;
	public static int panelY;
	public static int levelIdx = 0;
	public static int competitiveMode = -1;
	public static long touchSerial = 0L;
	public static int levelCount = 7;
	public static int scrollPos = 0;
	public static Image[] animLayers;
	private static int targetSlot;
	private static int round = 1;
	private static int lives;
	private static boolean roundFinished;
	public static int bossSpawnGate = 1;

	private static final int ENTITY_SLOTS = 4;
	/**
	 * Sets the length of every panel array.
	 */
	private static final int PANEL_SLOTS = 2;

	// -- Language menu row ids --
	private static final int LANG_EN = 11;
	private static final int LANG_FR = 12;
	private static final int LANG_IT = 13;
	private static final int LANG_DE = 14;
	private static final int LANG_ES = 15;
	private static final int LANG_NL = 34;
	private static final int LANG_PT = 35;

	// Menu input: moves the cursor, adjusts the sound settings with left/right
	// and runs the action of the selected row on fire.
	private void handleInput()
	{
		// Move cursor down
		if (keysJustPressed[2] || bKeyDown)
		{
			// Wraps around: with lastMenuIndex 3, pressing down on row 3 moves the cursor to 0.
			cursor++;
			if (cursor > lastMenuIndex)
			{
				cursor = 0;
			}
		}

		// Move cursor up
		if (keysJustPressed[0] || bKeyUp)
		{
			// Pressing up on row 0 moves the cursor to lastMenuIndex.
			cursor--;
			if (cursor < 0)
			{
				cursor = lastMenuIndex;
			}
		}

		// Left/right: adjust sound toggle or volume
		if ((keysJustPressed[3] || keysJustPressed[1]))
		{
			// Edge 3 is left and edge 1 is right; row 8 toggles sound whichever way is pressed.
			switch (menuRowIds[cursor])
			{
				case 8:
					SoundManager.toggleEnabled();
					audio.play(12);
					break;
				case 9:
					// Volume stays within 1..5, so pressing left at 1 or right at 5 changes
					// nothing and plays no sound.
					int vol = SoundManager.getVolume();
					if (keysJustPressed[3])
					{
						if (vol > 1)
						{
							SoundManager.setVolume(vol - 1);
							audio.play(12);
						}
					}
					if (keysJustPressed[1])
					{
						if (vol < 5)
						{
							SoundManager.setVolume(vol + 1);
							audio.play(12);
						}
					}
					break;
			}
		}

		// Fire: activate selected menu row
		if (keysJustPressed[4] || keysJustPressed[5])
		{
			// Either fire edge (4 or 5) runs the row under the cursor; most cases return at once,
			// so no other input is handled this frame.
			switch (menuRowIds[cursor])
			{
				case 0:
					changeState(9);
					return;
				case 1:
					changeState(6);
					return;
				case 2:
					changeState(19);
					return;
				case 3:
					changeState(11);
					return;
				case 4:
					changeState(12);
					return;
				case 5:
					changeState(16);
					return;
				case 6:
					changeState(7);
					return;
				case 7:
					changeState(25);
					// The state changes first and the save follows, with saveGame(true) passing
					// the fromDefaults payload choice.
					saveGame(true);
					return;
				case 8:
					SoundManager.toggleEnabled();
					audio.play(12);
					return;
				case 9:   // Volume cycles 1..5
					int volume = SoundManager.getVolume();
					// Wraps around on fire: 5 becomes 1, while 3 becomes 4.
					if (volume == 5)
					{
						SoundManager.setVolume(1);
						audio.play(12);
						return;
					}
					SoundManager.setVolume(volume + 1);
					audio.play(12);
					return;
				case LANG_EN:
				case LANG_FR:
				case LANG_IT:
				case LANG_DE:
				case LANG_ES:
				case LANG_NL:
				case LANG_PT:
					// selectedLanguage is the cursor position, so the languageIds lookup only
					// works while that position is below 7; picking the language already in use
					// skips the reload.
					if (selectedLanguage != cursor)
					{
						selectedLanguage = cursor;
						languageChanged = true;
						swithStage(selectedLanguage);
						overlayImageId = languageOverlayId(languageIds[selectedLanguage]);
						// Uses the row id, not the cursor position, to pick the language code.
						HostGame.midlet.language = languageCode(menuRowIds[cursor]);
					}
					// Coming from state 24 leads to 15, any other state leads to 19; both paths
					// save with the live fields, so selectedLanguage is stored.
					if (screenState == 24)
					{
						changeState(15);
						saveGame(false);
						return;
					}
					changeState(19);
					saveGame(false);
					return;
				case 17:
					SoundManager.enable();
					changeState(15);
					return;
				case 18:
					SoundManager.disable();
					changeState(15);
					return;
				case 19:  // Exit game
					exitApp(true);
					return;
				case 20:
					changeState(5);
					return;
				case 21:  // Confirm reset
					// The order matters: the store is deleted and the fields cleared first, then
					// saveGame(false) creates a new record from the cleared values.
					resetProgress();
					saveGame(false);
					changeState(4);
					SoundManager.currentSoundId = -1;
					return;
				case 22:
					changeState(6);
					return;
				case 23:
					// Priority order: a pending cell table wins, then a bonus level, and otherwise
					// state 1.
					if (onWorldMap)
					{
						changeState(9);
						return;
					}
					if (inScene)
					{
						// Resuming replays the track and loop flag kept in savedTrack and savedTrackLoops.
						keepScene = true;
						changeState(17);
						audio.playSound(savedTrack, savedTrackLoops);
						return;
					}
					changeState(1);
					return;
				case 24:
					changeState(28);
					return;
				case 25:
					changeState(27);
					return;
				case 26:
					changeState(29);
					return;
				case 27:
					inLevel = true;
					changeState(19);
					return;
				case 28:
					if (inScene)
					{
						// Starts the bonus level fresh: level and stage set to 0, Level flags and
						// score cleared, and track 4 played in a loop.
						animIndex = 0;
						sideOnState = 0;
						keepScene = false;
						audio.playSound(4, true);
						Level.cleared = false;
						Level.failed = false;
						Level.score = 0;
						changeState(17);
						return;
					}
					changeState(0);
					return;
				case 29:
					changeState(returnState);
					return;
				case 30:
					// Clears every progress flag and the level, stage and score before going to
					// state 5.
					onWorldMap = false;
					inLevel = false;
					inScene = false;
					animIndex = 0;
					sideOnState = 0;
					keepScene = false;
					Level.cleared = false;
					Level.failed = false;
					Level.score = 0;
					changeState(5);
					return;
				case 31:
					// Setting onWorldMap here means a later row 23 goes straight to state 9.
					if (returnState == 10)
						onWorldMap = true;
					changeState(returnState);
					return;
				case 32:
					// Uses -1 rather than 0 for level and stage, unlike rows 28 and 30.
					animIndex = -1;
					sideOnState = -1;
					Level.cleared = false;
					Level.failed = false;
					Level.score = 0;
					keepScene = false;
					inScene = false;
					changeState(9);
					return;
				case 33:
					changeState(returnState);
					// Uses break, but no code follows the switch, so the effect matches a return.
					break;
				case 43:
					// pauseSuppressed makes showNotify and hideNotify skip the auto-pause while the
					// GameCanvas screen is in front.
					paintCount = 0;
					pauseSuppressed = true;
					GameCanvas.mode = 10;
					GameCanvas.subMode = 0;
					GameCanvas.instance.showScreen(0, null);
					return;
			}
		}
	}

	/**
	 * Maps a language menu row id to its language code.
	 *
	 * @param code Language menu row id (e.g., LANG_EN)
	 * @return Language code ("en", "fr", "it", "de", "es", "nl" or "pt"), "en" for any other id
	 */
	private static String languageCode(int code)
	{
		// Starts at "en", so row ids outside the seven language cases still get a code.
		String letter = "en";
		switch (code)
		{
			case LANG_EN:
				letter = "en";
				break;
			case LANG_FR:
				letter = "fr";
				break;
			case LANG_IT:
				letter = "it";
				break;
			case LANG_DE:
				letter = "de";
				break;
			case LANG_ES:
				letter = "es";
				break;
			case LANG_NL:
				letter = "nl";
				break;
			case LANG_PT:
				letter = "pt";
				break;
		}
		return letter;
	}

	// Allocates all entity and panel arrays and resets input state.
	private void allocateArrays()
	{
		int i;

		// Key state is cleared before any array is replaced.
		resetAllKeys();

		entityCol   = new int[ENTITY_SLOTS];
		entityRow   = new int[ENTITY_SLOTS];
		targetCol      = new int[ENTITY_SLOTS];
		targetRow  = new int[ENTITY_SLOTS];
		entityX  = new int[ENTITY_SLOTS];
		entityY   = new int[ENTITY_SLOTS];
		entityRole= new int[ENTITY_SLOTS];
		entityColor       = new int[ENTITY_SLOTS];
		oldColor      = new int[ENTITY_SLOTS];
		colorAnimTick = new int[ENTITY_SLOTS];
		revealOffset      = new int[ENTITY_SLOTS];
		entityDir      = new int[ENTITY_SLOTS];
		followsSlot   = new int[ENTITY_SLOTS];
		motionState= new int[ENTITY_SLOTS];
		targetLift      = new int[ENTITY_SLOTS];
		shownLift      = new int[ENTITY_SLOTS];

		drawnFlags  = new boolean[ENTITY_SLOTS];
		// Holds two ints for each player slot.
		drawOrderTable = new int[ENTITY_SLOTS][2];
		currentZone = 0;

		panelVelocity     = new int[PANEL_SLOTS];
		panelTop     = new int[PANEL_SLOTS];
		panelOffset      = new int[PANEL_SLOTS];
		panelRows     = new int[PANEL_SLOTS];
		panelColumns    = new int[PANEL_SLOTS];
		panelState  = new int[PANEL_SLOTS];
		panelKind     = new int[PANEL_SLOTS];
		panelCount  = new int[PANEL_SLOTS];
		panelSecondCount = new int[PANEL_SLOTS];
		panelInterval  = new int[PANEL_SLOTS];
		panelImageId = new int[PANEL_SLOTS];
		boxTextIds  = new int[PANEL_SLOTS];
		panelLinesPerPage = new int[PANEL_SLOTS];
		panelPageCount   = new int[PANEL_SLOTS];
		panelPage   = new int[PANEL_SLOTS];
		panelTimer  = new long[PANEL_SLOTS];

		// panelState and panelKind start at -1, while the other arrays keep Java's default of 0.
		for(i = 0; i < PANEL_SLOTS; i++)
		{
			panelState[i] = -1;
			panelKind[i] = -1;
		}
	}

	// Enters the paused state once: stops sound, resets the pause counters,
	// clears input and records the time of the pause.
	public final void pauseGame()
	{
		// Calling it again while gamePaused is true does nothing, so lastFrameTime keeps the time of
		// the first pause.
		if (gamePaused)
			return;
		if (audio != null)
			SoundManager.stopSound(-1);
		gamePaused = true;
		pauseTitleOffset = 0;
		pauseTitleForward = false;
		pauseJustStarted = true;
		clearKeys();
		// Records when the pause began.
		lastFrameTime = System.currentTimeMillis();
	}

	// Forwards app-lifecycle exit to HostGame.
	private static void exitApp(boolean unconditional)
	{
		HostGame.midlet.destroyApp(unconditional);
	}

	// Fires when the canvas is shown: pauses the game unless in state 15 or 24
	// or while the store confirmation is pending.
	protected final synchronized void showNotify()
	{
		if (screenState == 15)
			return;
		if (screenState == 24)
			return;
		if (pauseSuppressed)
			return;

		// Pauses only when autoPauseEnabled has been set; otherwise showing the canvas changes
		// nothing.
		if (autoPauseEnabled)
		{
			pauseGame();
		}
	}

	// Fires when the canvas is hidden (e.g. phone call): pauses the game
	// unless in state 15 or 24 or while the store confirmation is pending.
	protected final synchronized void hideNotify()
	{
		if (screenState == 15)
			return;
		if (screenState == 24)
			return;
		if (pauseSuppressed)
			return;

		// Uses the same gate as showNotify, so a pause triggered while hidden is not started
		// twice; pauseGame ignores repeat calls.
		if (autoPauseEnabled)
		{
			pauseGame();
		}
	}

	// Loads progress from RMS. Returns false when no record store is available.
	private boolean loadGame(boolean unused)
	{
		// create=false, so a missing store is not created; the flag is passed on but openStore
		// ignores it.
		openStore(false, unused);

		if (recordStore != null)
		{
			// Returns true whenever the store opened, even if no record was found or the header
			// did not match.
			readRecord();
			closeStore();
			return true;
		}

		return false;
	}

	// Persists progress to the RMS slot. The boolean selects the payload:
	// true writes loadDefaultData(), false the serialized live save fields.
	private void saveGame(boolean fromDefaults)
	{
		// create=true, so the first save makes the store.
		openStore(true, fromDefaults);

		if (recordStore != null)
		{
			writeRecord(fromDefaults);
			closeStore();
		}
	}

	// Opens the RMS record store for reading or writing.
	// Returns false when it can't be opened.
	private boolean openStore(boolean create, boolean unused)
	{
		try
		{
			// Any failure is caught here and the method returns false instead of throwing.
			recordStore = RecordStore.openRecordStore(getStoreName(), create);
			return true;
		}
		catch(Exception e)
		{
			recordStore = null;
			return false;
		}
	}

	// Closes the RMS record store.
	private static void closeStore()
	{
		try
		{
			recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
			return;
		}
	}

	// Resets all player progress: deletes the record store and clears scores and levels.
	private static void resetProgress()
	{
		try
		{
			// Deletes the store by the same name getStoreName returns; an exception from a missing
			// store is ignored.
			RecordStore.deleteRecordStore("SYY2_Score");
		}
		catch(Exception e) {}

		// Clears the same 36 score and time pairs that serialize writes.
		for(int i = 0; i < 36; i++)
		{
			bestItems[i] = (byte)0;
			bestFollowers[i] = (byte)0;
		}

		highestKey = -1;
		highestWorldWon = -1;
		playTime = 0L;
		savedMapCol = 1;
		savedMapRow = 3;
		lastBoardWorld = -1;
		// Needs entityDir and motionState, which allocateArrays creates.
		resetDefaults();
		currentWorld = 0;
		savedWorld = 0;
	}

	private static boolean isSelectPressed()
	{
		// True on either fire edge or while bKeyFire is set.
		if ((keysJustPressed[5] || keysJustPressed[4]) || bKeyFire)
		{
			return true;
		}

		return false;
	}

	// Returns the pressed direction (0..3) or -1 when none is pressed.
	private static int getPressedKey()
	{
		int key = -1;

		// Checked in order 0, 1, 2, 3, so holding up and down together gives 0; held keys and new
		// presses both count.
		if ((keysTriggered[0] || keysHeld[0]) || (keysJustPressed[0] || bKeyUp))
		{
			key = 0;
		}  else if ((keysTriggered[1] || keysHeld[1]) || (keysJustPressed[1] || bKeyRight))
		{
			key = 1;
		}  else if ((keysTriggered[2] || keysHeld[2]) || (keysJustPressed[2] || bKeyDown))
		{
			key = 2;
		}  else if ((keysTriggered[3] || keysHeld[3]) || (keysJustPressed[3] || bKeyLeft))
		{
			key = 3;
		}

		return key;
	}

	// Static game-loop entry point. Ticks at ~25fps: when the canvas is showing
	// it runs one frame, otherwise it stops sound and waits.
	public static void runLoop()
	{
		long frameStart;

		while(true)
		{
			frameStart = System.currentTimeMillis();

			try
			{
				// While resuming, the loop only waits in 150 ms steps until the canvas is shown
				// again, and processes no frame in that pass.
				if(HostGame.resuming)
				{
					Thread.sleep(150L);

					if(HostGame.canvas.isShown())
					{
						HostGame.resuming = false;
					}
				}
				else if(!HostGame.canvas.isShown())
				{
					// Stops sound on every pass while the canvas is hidden.
					if(audio != null)
					{
						SoundManager.stopSound(-1);
					}

					Thread.sleep(150L);
				}
				else
				{
					HostGame.canvas.tick();  // Process one frame
				}
			}
			catch(Exception e) {}

			// Example: a frame taking 12 ms leaves 28 ms to sleep, while one taking 55 ms gives
			// -15, which becomes 5 ms.
			long sleepWindow = (frameStart + 40L) - System.currentTimeMillis();  // Target: 25 FPS (40ms per frame)

			if(sleepWindow < 0L)
			{
				sleepWindow = 5L;  // Too slow - minimal sleep
			}

			try
			{
				Thread.sleep(sleepWindow);
			}
			catch(Exception e) {}
		}
	}

	// Word wrap: splits text into lines that fit the screen width (canvasWidth).
	private static void wrapText(String text)
	{
		// textScrollY is the pixel scroll offset used by paintScrollText, so new text starts
		// scrolled to the top; textLines is appended to, not cleared.
		StringBuffer buf = new StringBuffer();
		textScrollY = 0;

		try
		{
			for (int i = 0; i < text.length(); i++)
			{
				int c;
				// Carriage returns (13) are dropped; line feeds (10) force a break.
				if ((c = text.charAt(i)) != 13)
				{
					// A break happens once the buffer reaches canvasWidth - 14 pixels wide, or at a
					// line feed.
					if (textWidth(font, buf.toString()) >= canvasWidth - 14 || c == 10)
					{
						buf.append((char)c);

						int k;
						for (k = buf.length() - 1; k > 0 && buf.charAt(k) != ' ' && buf.charAt(k) != 10; k--) {}

						// A space or line feed was found after position 0: the line is the text
						// before it, and the break character itself is removed with it.
						if (k > 0)
						{
							char[] ch = new char[k];
							buf.getChars(0, k, ch, 0);
							textLines.addElement(new String(ch, 0, k));
							buf.delete(0, k + 1);
						}
						else
						{
							// With no break point the line is cut hard, keeping the last two
							// characters: "abcdefg" gives the line "abcde" and leaves "fg"; k is
							// at least 1.
							if ((k = buf.length() - 2) < 1)
							{
								k = 1;
							}

							char[] ch = new char[k];
							buf.getChars(0, k, ch, 0);

							// A line feed at the end of a hard cut is shown as a space.
							if (ch[k - 1] == 10)
							{
								ch[k - 1] = ' ';
							}

							textLines.addElement(new String(ch, 0, k));
							buf.delete(0, k);
						}
					}
					else
					{
						buf.append((char)c);
					}
				}
			}

			int k;
			// Whatever remains becomes the last line; empty input adds a single " " line, so the
			// list is never empty.
			if ((k = buf.length()) > 0)
			{
				char[] ch = new char[k];
				buf.getChars(0, k, ch, 0);
				textLines.addElement(new String(ch, 0, k));
				buf.delete(0, k);
			}
			else
			{
				textLines.addElement(" ");
			}
		}
		catch(Exception e) {}
	}

	// Draws the scrolling text list with its scroll bar.
	private static void paintScrollText(Graphics g)
	{
		// statusBarY - 1 is the visible height, and lineHeight is the line height: 101 and 20 give 5
		// whole lines.
		int numVisible = statusBarY - 1;
		int visibleLines = numVisible / lineHeight + 0;
		// First line reaching the top: with headerHeight 40, textScrollY 30, scrollTextTop 50 and
		// lineHeight 20, this gives (40+30-50)/20 = 1.
		int startLine = (headerHeight + textScrollY - scrollTextTop) / lineHeight;

		if (0 > startLine)
		{
			startLine = 0;
		}

		// One extra line is drawn to cover a part line at the bottom, and the end is capped at the
		// list size.
		int endLine = startLine + visibleLines + 1;
		if (textLines.size() < endLine)
		{
			endLine = textLines.size();
		}

		g.setFont(font);
		g.setColor(255, 255, 255);
		// The clip runs from headerHeight down to canvasHeight minus statusBarHeight, so scrolled text doesn't
		// spill over the areas above or below.
		int clipHeight = canvasHeight - headerHeight;
		clipHeight -= statusBarHeight;
		g.setClip(0, headerHeight + 0, canvasWidth, clipHeight - 0);

		for(int i = startLine; i < endLine; i++)
		{
			// Anchor 17 is HCENTER|TOP, so each line is centred, and it moves up as textScrollY
			// grows.
			drawShadowedText(g, textLines.elementAt(i).toString(), canvasWidth / 2, scrollTextTop + lineHeight * i - textScrollY + 0, 17, true);
		}

		// The clip is set back to the whole canvas before the bar is drawn outside the text area.
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setColor(0);
		clipHeight = canvasHeight - headerHeight - 2;
		clipHeight -= statusBarHeight;
		g.fillRect(canvasWidth - 4, headerHeight + 1, 3, clipHeight);
		// Thumb height and position scale with the visible share: clipHeight 100, visibleLines 5 and
		// 20 lines give 100*6/22 = 27 px high, and startLine 1 gives 100/22 = 4 px down.
		int barHeight = clipHeight * (visibleLines + 1) / (textLines.size() + visibleLines / 2);
		int barY = clipHeight * startLine / (textLines.size() + visibleLines / 2);
		g.setColor(16777215);
		g.fillRect(canvasWidth - 4, headerHeight + 1 + barY, 3, barHeight);
	}

	// Stops sound playback.
	public static void exitGame()
	{
		SoundManager.stopSound(-1);
	}

	// Reads the first record from the RMS and feeds it to deserialize().
	private void readRecord()
	{
		try
		{
			// Only the first record the enumeration returns is read, into the shared dataByte
			// buffer at offset 0; any RMS error is ignored.
			if(recordStore.getNumRecords() > 0)
			{
				RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

				if(records.hasNextElement())
				{
					int recordId = records.nextRecordId();
					recordStore.getRecord(recordId, dataByte, 0);
					// The true/false result is not checked; a rejected header simply leaves the
					// fields unchanged.
					deserialize(dataByte);
				}
			}
		}
		catch(Exception e) {}
	}

	// Writes the save payload to the first RMS record (or creates one).
	// The fromDefaults boolean picks the payload: true uses loadDefaultData(),
	// false the serialize() output (live save fields).
	private void writeRecord(boolean fromDefaults)
	{
		byte[] data;

		if (fromDefaults)
		{
			data = loadDefaultData();
		}
		else
		{
			data = serialize();
		}

		try
		{
			// Overwrites the first record if one exists and otherwise adds one, so the store keeps
			// a single save record.
			if (recordStore.getNumRecords() > 0)
			{
				RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

				if (records.hasNextElement())
				{
					int recordId = records.nextRecordId();
					recordStore.setRecord(recordId, data, 0, data.length);
				}
			}
			else
			{
				recordStore.addRecord(data, 0, data.length);
			}
		}
		catch(Exception e) {}
	}

	// Encodes live save state into a byte[] for RMS storage.
	// Returns null when serialization fails.
	private byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Layout: 9-byte header, sound flag, volume byte, 36 score/time byte pairs, 3 bytes, 3
			// ints and a long, 106 bytes in all.
			dos.write(recordHeader, 0, recordHeader.length);  // Write version header (9 bytes)
			dos.writeBoolean(SoundManager.isEnabled());
			dos.writeByte(SoundManager.getVolume());

			for (int i = 0; i < 36; i++)
			{
				dos.writeByte(bestItems[i]);
				dos.writeByte(bestFollowers[i]);
			}

			// writeByte keeps only the low 8 bits, and readByte sign-extends, so values above 127
			// load as negatives.
			dos.writeByte(savedMapCol);
			dos.writeByte(savedMapRow);
			// Until the first map entry restores it, the saved world waits in savedWorld.
			dos.writeByte(savedWorldPending ? savedWorld : currentWorld);
			dos.writeInt(highestKey);
			dos.writeInt(selectedLanguage);
			dos.writeInt(highestWorldWon);
			dos.writeLong(playTime);

			return baos.toByteArray();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	// Payload for writeRecord(true). Always null, so nothing gets written.
	private static byte[] loadDefaultData()
	{
		return null;
	}

	// Decodes serialized save state. No version migration: data whose
	// header doesn't exactly match recordHeader is rejected outright.
	private synchronized boolean deserialize(byte[] data)
	{
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			byte[] header = new byte[recordHeader.length];
			// Reads exactly the header's length, then compares it byte by byte.
			dis.read(header, 0, recordHeader.length);

			for(int i = 0; i < recordHeader.length; i++)
			{
				if(recordHeader[i] != header[i])
				{
					// A mismatch returns before any field is assigned, so state stays as it was.
					return false;
				}
			}

			// Fields are read in the same order serialize writes them; a change to one method must
			// be mirrored in the other. If the data runs out partway, the fields already read keep
			// their new values and the method returns false.
			SoundManager.setEnabled(dis.readBoolean());
			SoundManager.setVolume(dis.readByte());

			for (int i = 0; i < 36; i++)
			{
				bestItems[i] = dis.readByte();
				bestFollowers[i] = dis.readByte();
			}

			savedMapCol = dis.readByte();
			savedMapRow = dis.readByte();
			currentWorld = dis.readByte();
			System.out.println(currentWorld);
			highestKey = dis.readInt();
			selectedLanguage = dis.readInt();
			highestWorldWon = dis.readInt();
			playTime = dis.readLong();

			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	// Name of the RMS record store holding the save.
	private static String getStoreName()
	{
		// Must match the name resetProgress deletes.
		return "SYY2_Score";
	}

	// Resets lives, round and entity slots to their starting values.
	private static void resetDefaults()
	{
		lives = 3;
		// Only slot 0 of entityDir is set; the other slots keep their values.
		entityDir[0] = 1;
		returnState = -1;
		targetSlot = -1;
		round = 1;
		roundFinished = false;
		bossSpawnGate = 1;
		// Marks every player slot inactive.
		for (int i = 0; i < ENTITY_SLOTS; i++)
		{
			motionState[i] = 0;
		}
	}


	/*
	 * Runs one grid level: resetLevel builds the entity state from the loaded map, and updateGame,
	 * called once per tick, advances timers, slides entities, finishes steps and then reads input.
	 * Slot 0 is the input-driven player and slots 1 to 3 are followers; their cell, target cell,
	 * facing, height and state live in parallel static arrays shared by every method. A select press
	 * makes scanDirection cast a ray, and startMove turns its result into a slide that updateMovement
	 * animates. Grabbed followers form a chain through followsSlot that ends at slot 0, and
	 * startStep and countChain walk that chain.
	 */


	public static int stateCounter;

	/**
	 * Rebuilds all per-level state; the map must be loaded before the scan reads itemAt and
	 * heightAt, and the followers copy the player's group only after the scan has set it.
	 */
	private void resetLevel(int zone, int world) {
		int slot;
		int i;
		int j;
		collectedCount = 0;
		wildcardFrame = 0;
        wildcardTick = 0;
		boardStuck = false;
		boardWorld = world;
		loadTileSheet();
		loadLevel(zone);
		initTileFrames();
		// Slots 0 to 3 start with no role, no link and no motion.
		for (slot = 0; slot < ENTITY_SLOTS; slot++) {
			entityRole[slot] = -1;
			followsSlot[slot] = -1;
			oldColor[slot] = -1;
			colorAnimTick[slot] = 0;
			motionState[slot] = 0;
		}
		lastFollower = 0;
		followerCount = 0;
		followMode = 0;
		firstFollower = -1;
		bouncerCount = -1;
		bounceTimer = -1L;
		reachedWall = -1;
		scanFollowMode = 0;
		blastTick = -1;
		// Scan every cell: tiles 20 to 23 place the player, whose group entityColor[0] is the tile minus
		// 20, and each tile 27 places the next follower.
		for (j = 0; j < mapRows; j++) {
			for (i = 0; i < mapColumns; i++) {
				byte tile = itemAt(i, j); 
				// On maps with a cell table the overlay of every entity or item tile is emptied
				// first.
				if (onWorldMap && ((tile >= 24 && tile <= 26) || (tile >= 20 && tile <= 23) || tile == 27 || tile == 19 || (tile > 0 && tile <= 17))) {
					cellOverlays[i][j] = 0;
				}
				if (tile >= 20 && tile <= 23) {
					targetCol[0] = i;
					entityCol[0] = i;
					targetRow[0] = j;
					entityRow[0] = j;
					entityColor[0] = tile - 20;
					setEntityPosition(0, entityCol[0] * tileWidth, entityRow[0] * tileHeight);
					centerCamera();
					resetCamera();
				}
				if (tile == 27) {
					// followerCount serves as the follower counter here, so the first tile 27 fills
					// slot 1; it keeps the count after the scan.
					slot = 1 + followerCount;
					entityRole[slot] = 0;
					targetCol[slot] = i;
					entityCol[slot] = i;
					targetRow[slot] = j;
					entityRow[slot] = j;
					setEntityPosition(slot, entityCol[slot] * tileWidth, entityRow[slot] * tileHeight);
					targetLift[slot] = shownLift[slot] = heightAt(i, j);
					// Followers on the left half of the map face right (1), the others left (3).
					if (entityCol[slot] < mapColumns / 2) {
						entityDir[slot] = 1;
					} else {
						entityDir[slot] = 3;
					}
					followerCount++;
				}
			}
		}
		for (slot = 1; slot < entityRole.length; slot++) {
			entityColor[slot] = entityColor[0];
		}
		// With a cell table the player's group is forced to 2 and its start cell comes from
		// worldExits instead of the map.
		if (onWorldMap) {
			entityColor[0] = 2;
			if (boardWorld != lastBoardWorld && lastBoardWorld != -1) {
				int exitIndex = 0;
				// The last row matching the previous level and current world wins, and row 0 is
				// used when none matches; e.g. arriving in world 1 from level 2 picks row 2, cell
				// {3, 1}.
				for (i = 0; i < worldExits.length; i++) {
					if (worldExits[i][3] == lastBoardWorld && worldExits[i][2] == currentWorld) {
						exitIndex = i;
					}
				}
				targetCol[0] = worldExits[exitIndex][0];
				entityCol[0] = worldExits[exitIndex][0];
				targetRow[0] = worldExits[exitIndex][1];
				entityRow[0] = worldExits[exitIndex][1];
			} else {
				// On first entry, or when re-entering the same level, the fixed cell at column
				// savedMapCol and row savedMapRow is used.
				targetCol[0] = savedMapCol;
				entityCol[0] = savedMapCol;
				targetRow[0] = savedMapRow;
				entityRow[0] = savedMapRow;
			}
			setEntityPosition(0, entityCol[0] * tileWidth,	entityRow[0] * tileHeight);
			centerCamera();
			resetCamera();

			// Each world owns three consecutive indexes, e.g. world 1 covers 3 to 5; those not
			// past highestKey are revealed.
			for (slot = currentWorld * 3; slot < (currentWorld + 1) * 3; slot++) {
				if (slot <= highestKey) {
					revealTile(slot, false);
				}
			}
		}
		clearMarkers();
		startDropIn();
		// Without a cell table the player faces right when starting in columns 0 to 3, else left.
		if (!onWorldMap) {
			if (entityCol[0] < 4) {
				entityDir[0] = 1;
			} else {
				entityDir[0] = 3;
			}
		}
		reachRange = worldReachRange();
		aimExtending = false;
		motionState[0] = 0;
		turnDelay = 0;
		targetLift[0] = shownLift[0] = heightAt(entityCol[0], entityRow[0]);
		// Remember this level so the next resetLevel can pick the matching entry cell.
		lastBoardWorld = boardWorld;
		for (slot = 0; slot < 4; slot++) {
			drawOrderTable[slot][0] = slot;
			drawOrderTable[slot][1] = entityY[slot];
		}
		resetCamera();
	}

	private void advanceStep(int slot) {
		// Unused and free followers are skipped; the player passes while its role is -1.
		if (entityRole[slot] == -1 && slot > 0 || entityRole[slot] == 0) {
			return;
		}
		
		// ease the displayed height towards the target height
		if (targetLift[slot] > shownLift[slot]) {
			shownLift[slot] += 2;
			if (shownLift[slot] > targetLift[slot]) {
				shownLift[slot] = targetLift[slot];
			}
		} else if (targetLift[slot] < shownLift[slot]) {
			shownLift[slot] -= 2;
			if (shownLift[slot] < targetLift[slot]) {
				shownLift[slot] = targetLift[slot];
			}
		}
		
		if (motionState[slot] != 0) {
			return;
		}
		
		// During a step, covered is the pixels already covered, so the sprite sits covered pixels from the old
		// cell toward the target; the cell difference is -1, 0 or 1.
		if (stepPixelsLeft > 0) {
			int covered = stepPixels - stepPixelsLeft;
			setEntityPosition(slot, entityCol[slot] * tileWidth	+ (targetCol[slot] - entityCol[slot]) * covered,
					entityRow[slot] * tileHeight + (targetRow[slot] - entityRow[slot]) * covered);
			return;
		}
		
		// Step finished: commit the target cell, clear the step timers and fire the triggers tied
		// to the player's target cell.
		if (entityCol[slot] != targetCol[slot] || entityRow[slot] != targetRow[slot]) {
			int keyIndex;
			int signIndex;
			if (onWorldMap && (keyIndex = findWallIndex(currentWorld,
					targetCol[0], targetRow[0])) != -1) {
				// reachedWall keeps the pair index of the cell reached; an index past highestKey
				// runs openPanel(0, 0).
				reachedWall = keyIndex;
				if (reachedWall > highestKey) {
					openPanel(0, 0);
				}
			}
			stepPixelsLeft = -1;
			stepLengthFixed = -1;
			stepElapsed = 1;
			entityCol[slot] = targetCol[slot];
			entityRow[slot] = targetRow[slot];
			setEntityPosition(slot, entityCol[slot] * tileWidth,
					entityRow[slot] * tileHeight);
			if ((signIndex = findSignIndex(currentZone, targetCol[0],
					targetRow[0])) != -1) {
				boxTextIds[0] = signSpots[signIndex][3];
				openPanel(6, 0);
			}
			if (onWorldMap
					&& (findTransitionIndex(currentWorld, entityCol[0],
							entityRow[0]) != -1 || findLevelIndex(currentWorld,
							entityCol[0], entityRow[0]) != -1)) {
				setMenuLabels(2, 0);
			}
		}
	}

	
	/**
	 * Distance is fixed point with 10 fraction bits: (moveProgress << 10) / period * (reachRange *
	 * tileWidth) >> 10, so one cell takes period / reachRange time units. E.g. reachRange 2,
	 * tileWidth 16, period 250 and moveProgress 250 give 1024 * 32 >> 10 = 32 pixels, two cells.
	 */
	private void updateMovement() {
		if (allIdle()) {
			return;
		}
		int slot = 0;
		int period = 0;
		
		// The highest-numbered active slot drives the animation, or slot 0 if no other is active.
		for (period = 0; period < ENTITY_SLOTS; period++) {
			if (motionState[period] != 0) {
				slot = period;
			}
		}
		
		// Base period per cell: 125 for the player, 100 for a follower, times reachRange.
		if (slot == 0) {
			period = 125 * reachRange;
		} else {
			period = 100 * reachRange;
		}
		
		// Outward phase: aimLength grows up to slideTarget, and on arrival the outcome depends on the
		// motion state.
		if(aimExtending) {
			int extendedFixed; 
			moveProgress = (int) (moveProgress + ResourceCanvas.frameDelta); 
			extendedFixed = (moveProgress << 10) / period * (reachRange * tileWidth);
			aimLength = extendedFixed >> 10;
			if (aimLength >= slideTarget) {
				aimLength = slideTarget;
				aimExtending = false;
				moveProgress = 1;
				// State 2: for a follower, the slot returned by findLinkedIndex is sent toward home.
				if (motionState[slot] == 2) {
					int linked;
					if (slot >= 1 && (linked = findLinkedIndex(slot)) != -1) {
						startStep(linked, launchCol, launchRow);
					}
					if (slot != 0) {
						return;
					}
				} else if (motionState[0] == 3) {
					cellOverlays[probeCol][probeRow] = 0;
					for (int hitSlot = 1; hitSlot < entityRole.length; hitSlot++) {
						if (entityCol[hitSlot] == probeCol && entityRow[hitSlot] == probeRow) {
							entityRole[hitSlot] = 1;
							audio.playSound(13 + ResourceCanvas.randomInt(1), false);
							return;
						}
					}
					return;
				} else if (stoppedShort) {
					audio.playSound(11, false);
					return;
				} 
				audio.playSound(-1, false);
				return;
			}
		} else {
			
			// Inward phase of state 2: the slot itself slides along its facing at half speed (250
			// or 200 per cell).
			if (motionState[slot] == 2) {
				int slidePeriod;
				if (slot == 0) {
					slidePeriod = 250 * reachRange;
				} else {
					slidePeriod = 200 * reachRange;
				}
				moveProgress = (int) (moveProgress + ResourceCanvas.frameDelta);
				slideOffset = ((moveProgress << 10) / slidePeriod * (reachRange * tileWidth)) >> 10;
				setEntityPosition(slot, entityCol[slot] * tileWidth + DIRS[entityDir[slot]][0] * slideOffset, entityRow[slot] * tileHeight + DIRS[entityDir[slot]][1] * slideOffset);
				// Arrival commits the cell. In bounce mode each arrival adds one, and reaching
				// countChain() starts the 1700 countdown; otherwise the player collects the item
				// under it and free followers take over its group.
				if (slideOffset >= slideTarget) {
					slideOffset = 0;
					motionState[slot] = 0;
					entityCol[slot] = targetCol[slot];
					entityRow[slot] = targetRow[slot];
					if (bouncerCount != -1) {
						bouncerCount++;
						entityRole[slot] = 3;
						if (bouncerCount == countChain()) {
							bounceTimer = 1700L;
						}
					} else {
						revealOffset[slot] = 0;
						oldColor[slot] = entityColor[slot];
						if (slot == 0) {
							entityColor[0] = tileVariant(itemAt(entityCol[0], entityRow[0]));
							collectItemAt(entityCol[0], entityRow[0]);
							
							if (collectedCount < currentItemTotal()) {
								audio.playSound(15 + ResourceCanvas.randomInt(8), false);
							} else {
								audio.playSound(14 + ResourceCanvas.randomInt(1), false);
							}
							for (int freeSlot = 1; freeSlot < entityRole.length; freeSlot++) {
								if (entityRole[freeSlot] == 0) {
									revealOffset[freeSlot] = 0;
									oldColor[freeSlot] = entityColor[freeSlot];
									entityColor[freeSlot] = entityColor[0];
								}
							}
						} else if (findLinkedIndex(slot) == -1) {
							followMode = 0;
						}
						if (findLinkedIndex(slot) == -1 || followMode != 2) {
							updateSolvable();
						}
					}
					setEntityPosition(slot, entityCol[slot] * tileWidth,	entityRow[slot] * tileHeight);
				}
				return;
			} else {
				// While a role 1 follower is being dragged, retraction uses the slower 250 or 200
				// period.
				for (int draggedSlot = 1; draggedSlot < entityRole.length; draggedSlot++) {
					if (entityRole[draggedSlot] == 1) {
						if (slot == 0) {
							period = 250 * reachRange;
						} else {
							period = 200 * reachRange;
						}
					}
				}
				moveProgress = (int) (moveProgress + ResourceCanvas.frameDelta);
				int retractedFixed = (moveProgress << 10) / period * (reachRange * tileWidth);
				aimLength = slideTarget - (retractedFixed >> 10);
				// Retraction done: the first role 1 follower is placed on the player's cell and
				// becomes the chain front, so lastFollower points to it and its link to the previous
				// front.
				if (aimLength < 0 && motionState[0] != 0) {
					motionState[0] = 0;
					for (int pulledSlot = 1; pulledSlot < entityRole.length; pulledSlot++) {
						if (entityRole[pulledSlot] != 1) {
							continue;
						}
						entityRole[pulledSlot] = 2;
						targetCol[pulledSlot] = entityCol[pulledSlot] = entityCol[0];
						targetRow[pulledSlot] = entityRow[pulledSlot] = entityRow[0];
						setEntityPosition(pulledSlot, entityCol[pulledSlot] * tileWidth, entityRow[pulledSlot] * tileHeight);
						targetLift[pulledSlot] = shownLift[pulledSlot] = heightAt(entityCol[pulledSlot], entityRow[pulledSlot]);
						followsSlot[pulledSlot] = lastFollower;
						if (lastFollower == 0) {
							firstFollower = pulledSlot;
						}
						lastFollower = pulledSlot;
						revealOffset[pulledSlot] = 0;
						oldColor[pulledSlot] = entityColor[pulledSlot];
						entityColor[pulledSlot] = entityColor[0];
						break;
					}
					updateSolvable();
				}
			}
		}
	}

	/**
	 * Counts chain members plus the player by walking links from lastFollower to 0; e.g. followers 1
	 * then 2 attached give lastFollower 2, followsSlot[2] 1, followsSlot[1] 0, so the result is 3.
	 */
	private static int countChain() {
		int count = 1;
		for (int slot = lastFollower; slot != 0; slot = followsSlot[slot]) {
			count++;
		}
		return count;
	}

	/**
	 * Chain size an overlay needs: 2, 3 or 4 for tiles 24, 25 and 26, else 1.
	 */
	private static int requiredChain(int item) {
		switch (item) {
		case 26: // '\032'
			return 4;

		case 25: // '\031'
			return 3;

		case 24: // '\030'
			return 2;
		}
		return 1;
	}

	/**
	 * An overlay can be taken if it is not 0 or 19, its group matches the player's entityColor[0] (group
	 * 4 on either side acts as a wildcard), and chainLength, the chain size, meets requiredChain; e.g.
	 * tile 25 needs the player plus two followers.
	 */
	private static boolean canTake(int item, int chainLength) {
		if (item == 19 || item == 0) {
			return false;
		}
		if (tileGroup(item) != entityColor[0] && tileGroup(item) != 4 && entityColor[0] != 4) {
			return false;
		}
		if (chainLength >= requiredChain(item)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Casts a ray from cell (col, row) in direction dir for up to reachRange cells and leaves the
	 * outcome in scanCells, scanResult, scanFollowMode, scanFromCol and scanFromRow instead of returning it;
	 * raised tracks whether the ray runs on the upper level.
	 */
	private static void scanDirection(int col, int row, int dir, int chainSize) {
		byte raised = 0;
		byte startTile;
		// Ramp tiles 5 to 8 face direction tile minus 5; starting on one counts as raised only
		// when leaving in its facing.
		if (isRampType(startTile = tileAt(col, row))) {
			if (startTile == 5) {
				if (dir == 0) {
					raised = 1;
				} else {
					raised = 0;
				}
			}
			if (startTile == 7) {
				if (dir == 2) {
					raised = 1;
				} else {
					raised = 0;
				}
			}
			if (startTile == 6) {
				if (dir == 1) {
					raised = 1;
				} else {
					raised = 0;
				}
			}
			if (startTile == 8) {
				if (dir == 3) {
					raised = 1;
				} else {
					raised = 0;
				}
			}
		} else {
			raised = isBlockTile(startTile);
		}
		for (int step = 0; step < reachRange; step++) {
			// Probe the cell step + 1 steps out; leaving the map stops after step cells.
			int cellX = col + (step + 1) * DIRS[dir][0];
			int cellY = row + (step + 1) * DIRS[dir][1];
			probeCol = cellX;
			probeRow = cellY;
			if (probeCol < 0 || probeRow < 0 || probeCol >= mapColumns
					|| probeRow >= mapRows) {
				scanCells = step;
				scanResult = 1;
				scanFollowMode = 0;
				return;
			}
			byte tile = tileAt(probeCol, probeRow);
			int entered = 0;
			if (isRampType(tile)) {
				// A ramp facing the travel direction lifts a low ray (entered marks that cell),
				// and one facing the opposite way drops a high ray; e.g. tile 5 (up) gives
				// opposite (0 + 2) % 4 = 2 (down).
				int opposite = (tile - 5 + 2) % 4;
				if (raised == 0 && dir == tile - 5) {
					raised = 1;
					entered = 1;
				} else if (raised == 1 && dir == opposite) {
					raised = 0;
				}
			} else if (raised == 0
					&& (isBlockTile(tile) == 1 || tile == 11 || tile == 12 || tile == 13)) {
				// Reached when the ray is low and meets a block tile or tile 11 to 13: it stops
				// before that cell.
				scanCells = step;
				scanResult = 1;
				scanFollowMode = 0;
				return;
			}
			byte overlay;
			// Overlays count only on the ray's current level, or on the cell just climbed onto.
			if ((overlay = cellOverlays[probeCol][probeRow]) != 0 && overlay != 19
					&& (raised == isBlockTile(tile) || entered == 1)) {
				if (overlay == 27) {
					scanCells = step + 1;
					scanResult = 3;
					scanFollowMode = 0;
					return;
				}
				if (canTake(overlay, chainSize)) {
					scanCells = step + 1;
					scanResult = 2;
					scanFromCol = col;
					scanFromRow = row;
					// With followers attached, a large overlay starts bounce mode (scanFollowMode 2); a
					// plain one gets scanFollowMode 1 only if every step from the start cell along the
					// player's facing up to the hit cell is steppable, else scanFollowMode 2.
					if (lastFollower != 0) {
						if (requiredChain(overlay) > 1) {
							bouncerCount = 0;
						} else {
							bouncerCount = -1;
							int px = scanFromCol;
							int py = scanFromRow;
							int nx;
							int ny;
							boolean clear;
							// walk towards the target cell while every step stays open
							do {
								nx = px + DIRS[entityDir[0]][0];
								ny = py + DIRS[entityDir[0]][1];
								clear = canStepBetween(nx, ny, px, py);
								px = nx;
								py = ny;
							} while ((nx != probeCol || ny != probeRow) && clear);
							if (clear) {
								scanFollowMode = 1;
								return;
							}
						}
						scanFollowMode = 2;
					}
					return;
				}
				scanCells = step;
				scanResult = 1;
				scanFollowMode = 0;
				return;
			}
		}

		// Nothing hit within range: the ray travels the full reachRange cells as a stop.
		scanCells = reachRange;
		scanResult = 1;
		scanFollowMode = 0;
	}
	
    /**
     * Bounce physics while panelState[0] is -1: dropHeight is the height and dropVelocity the velocity,
     * lowered by 350 each call. On the ground the velocity flips and keeps 35 percent; a rebound
     * below 525 ends with changeState(1), e.g. landing at -1000 gives 350, which settles.
     */
    private void updateDropIn() {
        dropLiftPending = true;
        if (panelState[0] == -1) {
            if (dropHeight > 0)
                dropStarted = true;
            if (dropHeight != 0 || dropVelocity != 0) {
                dropHeight += dropVelocity;
                dropVelocity -= 350;
            }
            if (dropHeight <= 0) {
                dropVelocity = -dropVelocity;
                dropVelocity = dropVelocity * 35 / 100;
                dropHeight = 0;
                if (dropVelocity > 0 && dropVelocity < 525) {
                    dropVelocity = 0;
                    changeState(1);
                }
            }
        }
    }
	
	/**
	 * Starts a one-cell step of the slot to (col, row): sets its target height and facing and
	 * arms the step countdown with the tile width for horizontal moves or the tile height
	 * otherwise.
	 */
	private void startStep(int slot, int col, int row) {
		targetCol[slot] = col;
		targetRow[slot] = row;
		targetLift[slot] = heightAt(targetCol[slot], targetRow[slot]);
		entityDir[slot] = directionTo(entityCol[slot], entityRow[slot], targetCol[slot], targetRow[slot]);
		if (targetCol[slot] != entityCol[slot]) {
			stepPixelsLeft = tileWidth;
		}
		else {
			stepPixelsLeft = tileHeight;
		}
		stepPixels = stepPixelsLeft;
		stepLengthFixed = stepPixelsLeft << 10;
		stepElapsed = 1;
		// followers in the chain step onto the cell of the one ahead of them
		for (int follower = lastFollower; follower != slot; follower = followsSlot[follower]) {
			if (manhattan(entityCol[follower], entityRow[follower],
					entityCol[followsSlot[follower]], entityRow[followsSlot[follower]]) > 1) {
				continue;
			}
			targetCol[follower] = entityCol[followsSlot[follower]];
			targetRow[follower] = entityRow[followsSlot[follower]];
			targetLift[follower] = heightAt(targetCol[follower], targetRow[follower]);
			entityDir[follower] = directionTo(entityCol[follower], entityRow[follower],
					targetCol[follower], targetRow[follower]);
		}

		// Player steps also fire cell-table triggers for the cells left and entered; leaving a
		// cell-index or pair cell for one without sets panelState[0] to 2.
		if (slot == 0) {
			targetLift[0] = heightAt(col, row);
			if (onWorldMap) {
				if (findTransitionIndex(currentWorld, entityCol[0], entityRow[0]) != -1
						|| findLevelIndex(currentWorld, entityCol[0], entityRow[0]) != -1) {
					setMenuLabels(-1, 0);
				}
				if (findLevelIndex(currentWorld, col, row) != -1) {
					infoLevel = findLevelIndex(currentWorld, col, row);
					openPanel(1, 0);
				}
				if (findLevelIndex(currentWorld, col, row) == -1 && findLevelIndex(currentWorld, entityCol[0], entityRow[0]) != -1) {
					panelState[0] = 2;
				}
				int fromPair = findWallIndex(currentWorld, entityCol[0], entityRow[0]);
				int toPair = findWallIndex(currentWorld, targetCol[0], targetRow[0]);
				if (fromPair != -1 && toPair == -1) {
					panelState[0] = 2;
				}
			}
		}
	}
	
	
	/**
	 * Per-tick driver: timers first, then updateMovement and advanceStep, then chain or input
	 * handling, which runs only when no step is counting down and panelKind[0] is not 6.
	 */
	private void updateGame() {
		// bounceTimer counts down the 1700 bounce pause; at zero the player collects its cell item,
		// bouncing followers return to role 2 and chain mode resets.
		if (bounceTimer > 0L) {
			bounceTimer -= ResourceCanvas.frameDelta;
			if (bounceTimer <= 0L) {
				blastTick = 0;
				blastX = entityCol[0];
				blastY = entityRow[0];
				revealOffset[0] = 0;
				oldColor[0] = entityColor[0];
				entityColor[0] = tileVariant(itemAt(entityCol[0], entityRow[0]));
				collectItemAt(entityCol[0], entityRow[0]);
				entityRole[0] = -1;
				for (int k = 1; k < 4; k++) {
					if (entityRole[k] == 3) {
						entityRole[k] = 2;
					}
				}
				followMode = 0;
				updateSolvable();
				audio.playSound( 23 + ResourceCanvas.randomInt(1), false);
			}
		}
		// Step countdown: after stepElapsed time units the pixels left are stepPixels scaled by 1
		// - stepElapsed/350, e.g. width 16 at 175 gives (16384 - 8192) >> 10 = 8.
		if (stepPixelsLeft > 0) {
			stepElapsed = (int) (stepElapsed + ResourceCanvas.frameDelta);
			int coveredFixed = (stepElapsed << 10) / 350 * stepLengthFixed;
			stepPixelsLeft = stepLengthFixed - (coveredFixed >> 10);
			stepPixelsLeft >>= 10;
		}
		// walkStep cycles through 0 to walkStepCount - 1, one step per tick.
		walkStep++;
		if (walkStep >= walkStepCount) {
			walkStep = 0;
		}
		
		updateMovement();
		
		for (int k = 0; k < ENTITY_SLOTS; k++) {
			advanceStep(k);
		}
		if (stepPixelsLeft <= 0 && panelKind[0] != 6) {
			// followMode 1: the first follower walks one cell at a time toward the player's target
			// until adjacent, or heads to home when it shares neither row nor column with it.
			if (followMode == 1) {
				if (manhattan(entityCol[firstFollower], entityRow[firstFollower], targetCol[0], targetRow[0]) <= 1) {
					followMode = 0;
					return;
				}
				if (!aimExtending) {
					if (entityCol[firstFollower] != targetCol[0] && entityRow[firstFollower] != targetRow[0]) {
						startStep(firstFollower, launchCol, launchRow);
						return;
					}
					int dir = directionTo(entityCol[firstFollower], entityRow[firstFollower], targetCol[0], targetRow[0]);
					startStep(firstFollower, entityCol[firstFollower] + DIRS[dir][0], entityRow[firstFollower] + DIRS[dir][1]);
					return;
				}
			} else if (followMode == 2) {
				if ((entityCol[firstFollower] != launchCol || entityRow[firstFollower] != launchRow) && (entityCol[firstFollower] != targetCol[0] || entityRow[firstFollower] != targetRow[0]) && !aimExtending) {
					startStep(firstFollower, launchCol, launchRow);
				}
				if (allIdle()) {
					int follower = firstFollower;
					do {
						if (entityCol[follower] == launchCol && entityRow[follower] == launchRow) {
							entityDir[follower] = directionTo(entityCol[follower], entityRow[follower], targetCol[0], targetRow[0]);
							motionState[follower] = 2;
							startMove(follower, reachCells);
							return;
						}
					} while ((follower = findLinkedIndex(follower)) != -1);
					return;
				}
 			} else if (allIdle()) {
				// Select casts from the player's cell along its facing with the chain size and
				// starts the resulting reach or slide.
				if (isSelectPressed() && !onWorldMap) {
				    scanDirection(entityCol[0], entityRow[0], entityDir[0], countChain());
					launchCol = scanFromCol;
					launchRow = scanFromRow;
					reachCells = scanCells;
					motionState[0] = scanResult;
					followMode = scanFollowMode;
					startMove(0, reachCells);
					return;
				}
				int dirSel;
 				if ((dirSel = getPressedKey()) == -1) {
					turnDelay = 0;
					return;
				}
				// Pressing the facing direction steps one cell onto an empty or tile 19 cell; any
				// other direction only turns the player.
				if (dirSel == entityDir[0]) {
					if (turnDelay <= 0) {
						int nx = entityCol[0] + DIRS[dirSel][0];
						int ny = entityRow[0] + DIRS[dirSel][1];
						byte tile = itemAt(nx, ny);
						if (canStepBetween(nx, ny, entityCol[0], entityRow[0]) && (tile == 0 || tile == 19)) {
							startStep(0, nx, ny);
							return;
						}
						return;
					}
					turnDelay--;
					return;
				}
				entityDir[0] = dirSel;
				turnDelay = 0;
			}
		}
	}

	private static boolean allIdle() {
		for (int slot = 0; slot < ENTITY_SLOTS; slot++) {
			if (motionState[slot] != 0) {
				return false;
			}
		}

		return true;
	}

	private static int manhattan(int col1, int row1, int col2, int row2) {
		return Math.abs(col1 - col2) + Math.abs(row1 - row2);
	}

	/**
	 * Direction from the first cell to the second, preferring the horizontal axis; the same cell
	 * gives 2 (down).
	 */
	private static int directionTo(int fromCol, int fromRow, int toCol, int toRow) {
		if (fromCol > toCol) {
			return 3;
		}
		if (fromCol < toCol) {
			return 1;
		}
		if (fromRow > toRow) {
			return 0;
		}
		return 2;
	}

	/**
	 * Converts a cell count into slideTarget along the slot's facing and starts the outward phase
	 * with progress reset.
	 */
	private static void startMove(int slot, int cells) {
		switch (entityDir[slot]) {
		case 3: // '\003'
		case 1: // '\001'
			slideTarget = cells * tileWidth;
			break;

		case 0: // '\0'
		case 2: // '\002'
			slideTarget = cells * tileHeight;
			break;
		}
		aimExtending = true;
		moveProgress = 1;
		aimLength = 0;
		// State 2 slides the player to the last scanned cell and a follower to the player's cell.
		if (motionState[slot] == 2) {
			if (slot == 0) {
				targetCol[slot] = probeCol;
				targetRow[slot] = probeRow;
			} else {
				targetCol[slot] = entityCol[0];
				targetRow[slot] = entityRow[0];
			}
			targetLift[slot] = heightAt(targetCol[slot], targetRow[slot]);
			slideOffset = 0;
			return;
		}
		
		if (motionState[slot] == 3) {
			targetLift[slot] = heightAt(targetCol[slot], targetRow[slot]);
			slideOffset = 0;
			return;
		} 

		// A stop short of full range adds half a tile and sets stoppedShort, which picks sound 11 when
		// the reach ends.
		if (motionState[slot] == 1) {
			if (cells < reachRange) {
				slideTarget += tileHeight / 2;
				stoppedShort = true;
				return;
			}
			stoppedShort = false;
		}
	}


	/*
	 * Runs the board screen of a tile game: it loads a level's tile sheet, advances per-cell tile
	 * animations on a fixed time step, draws the visible tiles, and draws each entity sprite with an
	 * optional aim line. Almost all state lives in static fields. Per-cell arrays are indexed
	 * [col][row], and per-entity arrays by entity index, with the player at 0. init must run before
	 * any drawing, because it loads the sheet that sets tileWidth, tileHeight and backdropStrip.
	 * floodReachable fills floodMarks, which anyScanFindsTarget then reads, so updateSolvable always
	 * runs them in that order.
	 */


    /**
     * Applies isExitAt to the player's current cell.
     */
    private static boolean isPlayerOnExit() {
        if(isExitAt(entityCol[0], entityRow[0])) {
            return true;
        }
        return false;
    }

    /**
     * Draws nothing when motionState is 0. State 2 draws a line shortened by slideOffset, and any
     * other nonzero state draws the full aimLength.
     */
    private static void drawAimLine(Graphics graphics, int index, int x, int y, int dx, int dy) {
        if(motionState[index] != 0) {
            int length = aimLength;
            if(motionState[index] == 2) {
                length -= slideOffset;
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
        if(entityRole[index] == -1 && index >= 1 || entityRole[index] == 3 || entityRole[index] == 1) {
            return;
        }
        // the player uses its own sprite set, all others share one
        if(index == 0) {
            for(int k = 0; k < playerImages.length; k++) {
                entitySheets[k] = playerImages[k];
            }
        } else {
            for(int k = 0; k < followerImages.length; k++) {
                entitySheets[k] = followerImages[k];
            }
        }
        // The walk column is chosen in priority order: 3 while aiming, otherwise
        // walkRows[walkStep]; it is then forced to 2 when idle with no direction key down or hit,
        // or whenever entityRole is 0.
        int walkFrame;
        if(motionState[index] != 0) {
            walkFrame = 3;
        } else {
            walkFrame = walkRows[walkStep];
        }
        if(motionState[index] == 0 && stepPixelsLeft <= 0 && !ResourceCanvas.keysHeld[0] && !ResourceCanvas.keysJustPressed[0] && !ResourceCanvas.keysHeld[2]
                && !ResourceCanvas.keysJustPressed[2] && !ResourceCanvas.keysHeld[3] && !ResourceCanvas.keysJustPressed[3] && !ResourceCanvas.keysHeld[1]
                && !ResourceCanvas.keysJustPressed[1]) {
            walkFrame = 2;
        }
        if(entityRole[index] == 0) {
            walkFrame = 2;
        }
        // frame 4 means the sprite cycles through frames using the timer
        int body;
        // Frame value 4 means animate: colorAnimTick runs 0 to 7, so dividing by 2 gives sheet 0 to
        // 3; for example a timer of 5 selects image 2.
        if(entityColor[index] == 4) {
            body = colorAnimTick[index] / 2;
        } else {
            body = entityColor[index];
        }
        int overlay;
        if(oldColor[index] == 4) {
            overlay = colorAnimTick[index] / 2;
        } else {
            overlay = oldColor[index];
        }
        // The timer advances once per draw only for animated sprites, and wraps after 8 draws.
        if(entityColor[index] == 4 || oldColor[index] == 4) {
            colorAnimTick[index]++;
            if(colorAnimTick[index] >= 8) {
                colorAnimTick[index] = 0;
            }
        }
        // Sprite sheets hold a 4 by 4 grid of frames. The sprite is centred horizontally in its
        // tile, bottom-aligned to the tile, and raised by shownLift.
        int frameWidth = entitySheets[2].getWidth() / 4;
        int frameHeight = entitySheets[2].getHeight() / 4;
        int offsetX = (tileWidth - frameWidth) / 2;
        int offsetY = tileHeight - frameHeight;
        int x = entityX[index] + offsetX;
        int y = entityY[index] + offsetY - shownLift[index];
        // For every direction except down, the aim line is drawn before the sprite so the sprite
        // covers its start; when facing down it is drawn afterwards, below.
        if(entityDir[index] != 2) {
            drawAimLine(graphics, index, x, y, frameWidth / 2, frameHeight * 4 / 7);
        }
        // A one-shot lift by the camera position in pixels; the flag clears after a single player
        // draw.
        if(dropLiftPending && index == 0) {
            y -= dropHeight / 100;
            dropLiftPending = false;
        }
        graphics.setClip(0, scrollY, mapColumns * tileWidth, ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight);
        ResourceCanvas.drawTile(graphics, x, y, 4, 4, entityDir[index], walkFrame, entitySheets[body]);
        // The overlay clip starts revealOffset pixels below the sprite top, so the revealed part
        // moves down one pixel per draw. Once the offset reaches playerFrameHeight, the overlay ends and
        // is handed on.
        if(oldColor[index] != -1) {
            revealOffset[index]++;
            if(revealOffset[index] >= playerFrameHeight) {
                oldColor[index] = -1;
                int linked;
                // Passes the frame along: the entity linked to this one starts its own overlay
                // showing its old body, and takes this entity's body frame.
                if((linked = findLinkedIndex(index)) != -1) {
                    revealOffset[linked] = 0;
                    oldColor[linked] = entityColor[linked];
                    entityColor[linked] = entityColor[index];
                }
            } else {
                graphics.setClip(x, y + revealOffset[index], playerFrameWidth, playerFrameHeight);
                ResourceCanvas.drawFrame(graphics, x, y, 4, 4, entityDir[index], walkFrame, entitySheets[overlay]);
            }
        }
        if(entityDir[index] == 2) {
            drawAimLine(graphics, index, x, y, frameWidth / 2, frameHeight / 2);
        }
    }

    /**
     * Returns the first of the four slots whose followsSlot entry equals index, or -1 when none
     * does.
     */
    private static int findLinkedIndex(int index) {
        for(int slot = 0; slot < ENTITY_SLOTS; slot++) {
            if(followsSlot[slot] == index) {
                return slot;
            }
        }
        return -1;
    }

    private static void drawAimSegment(Graphics graphics, int fromX, int fromY, int toX, int toY) {
        // The clip uses ResourceCanvas.canvasWidth as width and canvasHeight minus statusBarHeight as height,
        // starting at the scroll position.
        graphics.setClip(scrollX, scrollY, ResourceCanvas.canvasWidth, ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight);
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
        for(int k = 0; k < entityRole.length; k++) {
            if(entityRole[k] == 1) {
                if(entityColor[k] == 4) {
                    ResourceCanvas.drawTile(graphics, toX - followerFrameWidth / 2, toY - followerFrameHeight / 2, 4, 4, 2, 2, followerImages[2]);
                } else {
                    ResourceCanvas.drawTile(graphics, toX - followerFrameWidth / 2, toY - followerFrameHeight / 2, 4, 4, 2, 2, followerImages[entityColor[k]]);
                }
            }
        }
    }

    private static void drawAimInDirection(Graphics graphics, int x, int y, int dir, int length) {
        // Scales the direction's unit vector by length; for example direction 1 with length 40
        // ends 40 pixels to the right.
        drawAimSegment(graphics, x, y, x + DIRS[dir][0] * length, y + DIRS[dir][1] * length);
    }

    private static void startDropIn() {
        // Starts the camera two rows below the player, in hundredths of a pixel; row 3 with
        // 16-pixel tiles gives (3 + 2) * 16 * 100 = 8000.
        dropHeight = (entityRow[0] + 2) * tileHeight * 100;
        // A map shorter than canvasHeight adds half the spare height, so the board is centred.
        if(mapRows * tileHeight < ResourceCanvas.canvasHeight) {
            dropHeight += (ResourceCanvas.canvasHeight - mapRows * tileHeight) * 100 / 2;
        }
        dropVelocity = -500;
    }

    private void init() {
        if(!initialized) {
            bestItems = new byte[72];
            bestFollowers = new byte[72];
            levelItemTotals = new byte[72];
            levelFollowerTotals = new byte[72];

            // Level data stores width and height in bytes 0 and 1, then two bytes per cell in
            // row-major order, and the second byte is decoded. For width 10, cell col 3, row 2
            // reads index 2 + (10 * 2 + 3) * 2 + 1 = 49.
            for(int level = 0; level < 36; ++level) {
                byte[] data = this.readResource(74 + level);
                byte width = data[0];
                byte height = data[1];
                levelItemTotals[level] = 0;
                levelFollowerTotals[level] = 0;

                for(int col = 0; col < width; ++col) {
                    for(int row = 0; row < height; ++row) {
                        byte tile = remapTileCode(data[2 + (width * row + col) * 2 + 1]);
                        levelItemTotals[level] += itemValue(tile);
                        // Counts the cells of tile type 27 in each level, alongside the summed
                        // itemValue.
                        if(tile == 27) {
                            ++levelFollowerTotals[level];
                        }
                    }
                }
            }

            sparkleFrame = 0;

            // Failure to load the first sheet is only printed; initialized is still set, so init
            // never retries.
            try {
                boardWorld = 0;
                loadTileSheet();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            initialized = true;
        }

    }

    private void loadTileSheet() {
        // Skips reloading when the requested level's sheet is already loaded.
        if(loadedSheetWorld != boardWorld) {
            // The old sheet reference is dropped before HostGame.freeMemory and the new load, so
            // both sheets need not be held together.
            tileSheet = null;
            HostGame.freeMemory();
            sheetColumnCount = 7;
            tileSheet = this.getImage(0 + boardWorld);

            // The sheet is 15 tile rows high, so a 240-pixel sheet gives 16-pixel square tiles.
            tileWidth = tileHeight = tileSheet.getHeight() / 15;
            liftPixels[0] = tileHeight >> 2;
            liftPixels[2] = tileHeight >> 1;
            // Addition binds before the shift, so this is (half + quarter) / 2; with 16-pixel
            // tiles the metrics are 4, 6 and 8.
            liftPixels[1] = liftPixels[2] + liftPixels[0] >> 1;
            byte backdropTiles = tileAnims[boardWorld][14][1];
            // Copies sheet row 14, as wide as that level's backdropTiles entry, into a
            // one-tile-high strip used for the board background.
            backdropStrip = Image.createImage(tileWidth * backdropTiles, tileHeight);
            Graphics graphics;
            (graphics = backdropStrip.getGraphics()).setClip(0, 0, tileWidth * backdropTiles, ResourceCanvas.canvasHeight);
            graphics.drawImage(tileSheet, 0, -tileHeight * 14, 20);
            loadedSheetWorld = boardWorld;
        }

        // Recomputed on every call, even when no reload happens.
        itemInsetX = (tileWidth - itemFrameWidth) / 2;
    }

    /**
     * Relies on floodMarks bit 2 as left by floodReachable. From every visited cell it probes all
     * four directions and reports success as soon as scanDirection sets scanResult to 2 or 3.
     */
    private static boolean anyScanFindsTarget() {
        for(int row = 0; row < mapRows; ++row) {
            for(int col = 0; col < mapColumns; ++col) {
                if((floodMarks[col][row] & 2) != 0) {
                    for(int dir = 0; dir < 4; ++dir) {
                        scanDirection(col, row, dir, countChain());
                        if(scanResult == 2 || scanResult == 3) {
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
                floodMarks[col][row] = 0;
            }
        }

        floodMarks[entityCol[0]][entityRow[0]] |= 1;
        while(!done) {
            done = true;

            for(int row = 0; row < mapRows; ++row) {
                for(int col = 0; col < mapColumns; ++col) {
                    if((floodMarks[col][row] & 1) != 0) {
                        done = false;
                        floodMarks[col][row] &= ~1;
                        floodMarks[col][row] |= 2;
                        byte tile;
                        // Succeeds as soon as an expanded cell satisfies canTake or holds tile
                        // 19 or 27; the remaining marks are then left as they are.
                        if(canTake(tile = itemAt(col, row), countChain()) || tile == 19 || tile == 27) {
                            return true;
                        }

                        if(row - 1 >= 0) {
                            markReachable(floodMarks, col, row, col, row - 1);
                        }

                        if(row + 1 < mapRows) {
                            markReachable(floodMarks, col, row, col, row + 1);
                        }

                        if(col - 1 >= 0) {
                            markReachable(floodMarks, col, row, col - 1, row);
                        }

                        if(col + 1 < mapColumns) {
                            markReachable(floodMarks, col, row, col + 1, row);
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * A neighbour is queued only if it passes canTake or is tile 0 or 19, canStepBetween allows the
     * move from the source cell, and it has not been visited. Queuing a cell that is already
     * pending just sets bit 1 again.
     */
    private static void markReachable(byte[][] marks, int fromCol, int fromRow, int col, int row) {
        byte tile = itemAt(col, row);
        if((canTake(tile, countChain()) || tile == 0 || tile == 19) && canStepBetween(col, row, fromCol, fromRow) && (marks[col][row] & 2) == 0) {
            marks[col][row] |= 1;
        }

    }

    /**
     * The probe search runs only when the flood fill fails, since it needs the fill's visited
     * marks.
     */
    private static void updateSolvable() {
        if(floodReachable()) {
            boardStuck = false;
        } else if(anyScanFindsTarget()) {
            boardStuck = false;
        } else {
            boardStuck = true;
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
        elapsedTime = (int) (elapsedTime + ResourceCanvas.frameDelta);
        byte sheetRows = 15;
        int interval = 180;
        // Level 0 animates twice as often, every 90 accumulated time units instead of 180.
        if(boardWorld == 0) {
            interval = 90;
        }

        if(elapsedTime >= interval) {
            if(boardWorld == 0) {
                // On level 0, sweepFront stays at -1 until a 1-in-20 roll starts it. It then
                // advances once per step until it passes mapColumns + 1 and goes back to -1.
                if(sweepFront == -1) {
                    if(ResourceCanvas.randomInt(20) == 0) {
                        ++sweepFront;
                    }
                } else {
                    ++sweepFront;
                    if(sweepFront > mapColumns + 1) {
                        sweepFront = -1;
                    }
                }
            }

            if(boardWorld == 2) {
                ++animPhase;
                if(animPhase >= tileAnims[boardWorld][10][1]) {
                    animPhase = 0;
                }
            }

            elapsedTime = 0;

            for(int col = 0; col < mapColumns; ++col) {
                for(int row = 0; row < mapRows; ++row) {
                    byte tile = cellTypes[col][row];
                    // Column 0 of a tile's icon row selects its animation mode; -1 means static,
                    // so the frame is held at 0.
                    if(tileAnims[boardWorld][tile][0] == -1) {
                        cellFrame[col][row] = 0;
                    } else {
                        // Mode 4 advances to its cellTimers limit and then holds, with a 1-in-100
                        // chance of restarting. A frame whose phase entry is non-negative waits
                        // until (animPhase + col + row) matches it, so cells play in step with the
                        // diagonal wave.
                        if(tileAnims[boardWorld][tile][0] == 4) {
                            ++cellFrame[col][row];
                            if(cellFrame[col][row] >= cellTimers[col][row]) {
                                if(ResourceCanvas.randomInt(100) == 0) {
                                    cellFrame[col][row] = 0;
                                } else {
                                    --cellFrame[col][row];
                                }
                            }

                            byte phase;
                            if((phase = tileAnims[boardWorld][tile][cellFrame[col][row] + 2]) >= 0 && (animPhase + col + row) % tileAnims[boardWorld][10][1] != phase) {
                                --cellFrame[col][row];
                            }
                        } else if(tileAnims[boardWorld][tile][0] == 3) {
                            --cellTimers[col][row];
                            if(cellTimers[col][row] <= 0) {
                                ++cellFrame[col][row];
                                cellTimers[col][row] = (byte) (10 + ResourceCanvas.randomInt(20));
                                if(cellFrame[col][row] >= tileAnims[boardWorld][tile][1]) {
                                    cellFrame[col][row] = 0;
                                }
                            }
                        } else if(tileAnims[boardWorld][tile][0] == 1) {
                            if(cellFrame[col][row] == 0) {
                                if(ResourceCanvas.randomInt(tileAnimOdds[tile]) == 0 && Math.abs(entityCol[0] - col) + Math.abs(entityRow[0] - row) >= 3) {
                                    ++cellFrame[col][row];
                                }
                            } else {
                                ++cellFrame[col][row];
                                if(cellFrame[col][row] >= cellTimers[col][row]) {
                                    cellFrame[col][row] = 0;
                                }
                            }
                        } else if(tileAnims[boardWorld][tile][0] == 5) {
                            // Mode 5 follows the level 0 sweep along diagonals: with sweepFront 5,
                            // cell (2, 1) shows frame 2. Values below 0 or past the frame count
                            // show frame 0.
                            cellFrame[col][row] = (byte) (sweepFront - col - row);
                            if(cellFrame[col][row] < 0) {
                                cellFrame[col][row] = 0;
                            } else if(cellFrame[col][row] >= tileAnims[boardWorld][tile][1]) {
                                cellFrame[col][row] = 0;
                            }
                        } else if(cellFrame[col][row] < cellTimers[col][row]) {
                            ++cellFrame[col][row];
                        } else if(tileAnims[boardWorld][tile][0] == 0) {
                            cellFrame[col][row] = 0;
                        } else if(cellFrame[col][row] > 0) {
                            cellFrame[col][row] = 0;
                            cellTimers[col][row] = 0;
                        }

                        // An idle cell with no timer may, at 1-in-tileAnimOdds[tile] odds, get a
                        // limit of frame count minus 1, which starts its next play.
                        if(cellFrame[col][row] == 0 && cellTimers[col][row] == 0 && ResourceCanvas.randomInt(tileAnimOdds[tile]) == 0) {
                            cellTimers[col][row] = (byte) (tileAnims[boardWorld][tile][1] - 1);
                        }
                    }
                }
            }
        }

        graphics.setClip(0, scrollY, mapColumns * tileWidth, ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight);
        int width = backdropStrip.getWidth();

        // Repeats the background strip across the whole board width.
        for(int x = 0; x < mapColumns * tileWidth; x += width) {
            graphics.drawImage(backdropStrip, x, -tileHeight, 20);
        }

        for(int col = 0; col < mapColumns; ++col) {
            for(int row = 0; row < mapRows; ++row) {
                // only cells inside the visible area are drawn
                if(col * tileWidth >= scrollX - tileWidth && col * tileWidth < scrollX + ResourceCanvas.canvasWidth && row * tileHeight >= scrollY - tileHeight && row * tileHeight < scrollY + ResourceCanvas.canvasHeight) {
                    try {
                        // On level 2 every visible cell first gets the tile 10 wave frame for its
                        // diagonal phase. Tile 10 is then not drawn again, and tile 9 is skipped
                        // while its state is -1.
                        if(boardWorld == 2) {
                            ResourceCanvas.drawTile(graphics, col * tileWidth, row * tileHeight, sheetColumnCount, sheetRows, (animPhase + col + row) % tileAnims[boardWorld][10][1], 10, tileSheet);
                        }

                        byte tile = cellTypes[col][row];
                        byte state = cellFrame[col][row];

                        if(boardWorld == 2 && tile == 9) {
                            if(state != -1) {
                                ResourceCanvas.drawTile(graphics, col * tileWidth, row * tileHeight, sheetColumnCount, sheetRows, tileAnims[boardWorld][tile][state + 2], tile, tileSheet);
                            }
                        } else if(boardWorld != 2 || tile != 10) {
                            // The sheet column comes from the cell's state offset by 2 in its icon
                            // row, and the sheet row is the tile type.
                            ResourceCanvas.drawTile(graphics, col * tileWidth, row * tileHeight, sheetColumnCount, sheetRows, tileAnims[boardWorld][tile][state + 2], tile, tileSheet);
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


	/*
	 * Renders and queries a tile board. A level's resource bytes are loaded into per-cell type and
	 * overlay grids, and the lookup helpers read those grids with bounds checks that return 0 or false
	 * off the map. Each frame, drawFrame runs updateAndDrawBoard and then drawBoard. drawBoard walks
	 * the rows top to bottom and interleaves up to four entities, ordered by sortDrawOrder, with
	 * items, markers, signs and a blast animation, so lower rows overdraw higher ones. drawBackground
	 * paints sky bands, parallax strips, ground, clouds and effects. Almost all state is static and
	 * shared, so loadLevel must allocate the grids before any drawing or initTileFrames runs.
	 */


	private static void drawBoard(Graphics graphics)
	{
		// The bonus-item sheet stacks three frames vertically, so one item is a third of the image
		// height.
		int itemHeight = images[8].getHeight() / 3;
		// bounceStep alternates 0,1, so the item under entity 0 rises by bouncerCount on every
		// other frame.
		bounceStep++;
		if (bounceStep > 1)
		{
			bounceStep = 0;
		}
		// Cycles 0..7 to pick one of the eight sparkle frames in images[16].
		sparkleFrame = (sparkleFrame + 1) % 8;
		sortDrawOrder();
		for (int row = 0; row < mapRows; row++)
		{
			// Bottom edge of this row in screen space. For example, row 2 with tileHeight 16 and
			// sparkleHeight 10 gives 3*16-10 = 38.
			int rowY = (row + 1) * tileHeight - sparkleHeight;
			// entities that belong to this row (moving ones by their target, resting ones by their pixel position)
			for (int slot = 0; slot < 4; slot++)
			{
				// An active entity is drawn early in its target row when moving down. It is also
				// drawn early when it rests on its target in state 2 and this row lies reachCells
				// rows above or below it. An inactive entity is drawn when its sort key falls
				// strictly inside the previous row's pixel span (never on row 0), and only if it
				// is entity 0 or has a target.
				if (motionState[drawOrderTable[slot][0]] != 0
						? targetRow[drawOrderTable[slot][0]] > entityRow[drawOrderTable[slot][0]] && targetRow[drawOrderTable[slot][0]] == row
						|| (reachCells + entityRow[drawOrderTable[slot][0]] == row || entityRow[drawOrderTable[slot][0]] - reachCells == row)
						&& entityCol[drawOrderTable[slot][0]] == targetCol[drawOrderTable[slot][0]]
						&& entityRow[drawOrderTable[slot][0]] == targetRow[drawOrderTable[slot][0]]
						&& entityDir[drawOrderTable[slot][0]] == 2
						: drawOrderTable[slot][1] > (row - 1) * tileHeight && drawOrderTable[slot][1] < row * tileHeight && row != 0
						&& (drawOrderTable[slot][0] == 0 || entityRole[drawOrderTable[slot][0]] != -1))
				{
					drawEntity(graphics, drawOrderTable[slot][0]);
					drawnFlags[drawOrderTable[slot][0]] = true;
				}
			}
			for (int col = 0; col < mapColumns; col++)
			{
				int x = col * tileWidth;
				byte item = cellOverlays[col][row];
				int wobble = 0;
				// Sprites on raised tiles are shifted up by the tile's step height so they sit on
				// its surface.
				int height = heightAt(col, row);
				if (item == 19)
				{
					// Clips to the board width and to the screen height minus the statusBarHeight strip,
					// which the same clip is used for in every board draw.
					graphics.setClip(0, scrollY, mapColumns * tileWidth, ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight);
					ResourceCanvas.drawTile(graphics, x + sparkleOffsetX, rowY - height, 1, 8, 0, sparkleFrame, images[16]);
				}
				else if (item > 0 && item < 18 || item >= 24 && item <= 26)
				{
					if (isItemWobbling(item))
					{
						// triangle wave between -wobbleAmplitude and 0
						int phase = (wobbleTick + col + row) % (wobbleAmplitude * 2);
						if (phase > wobbleAmplitude)
						{
							phase = wobbleAmplitude * 2 - phase;
						}
						wobble = phase - wobbleAmplitude;
					}
					if (item >= 24 && item <= 26)
					{
						int drawY = (row + 1) * tileHeight - itemHeight - height;
						// Only the bonus item that entity 0 stands on bounces.
						if (entityCol[0] == col && entityRow[0] == row)
						{
							drawY -= bouncerCount * bounceStep * 1;
						}
						graphics.setClip(0, scrollY, mapColumns * tileWidth, ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight);
						ResourceCanvas.drawTile(graphics, x + itemInsetX + wobble, drawY, 1, 3, 0, item - 24, images[8]);
					}
					else if (item == 17)
					{
						// Item 17 uses a three-frame strip advanced by advanceFrame.
						ResourceCanvas.drawFrame(graphics, x + itemInsetX + wobble, rowY - height, 3, 1, wildcardFrame, 0, images[7]);
					}
					else
					{
						// Items 1..16 sit in a 4x4 sheet. For example, item 6 gives frameCol 1 and
						// frameRow 1.
						int frameCol = (item - 1) % 4;
						int frameRow = (item - 1 - frameCol) / 4;
						graphics.setClip(0, scrollY, mapColumns * tileWidth, ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight);
						ResourceCanvas.drawTile(graphics, x + itemInsetX + wobble, rowY - height, 4, 4, frameRow, frameCol, images[6]);
					}
				}
				// col serves only as a counter, so each of the world's nine stars (index col +
				// currentWorld*9) is tested once per row.
				if (col < 9 && onWorldMap && levelCells[col + currentWorld * 9][1] == row)
				{
					int starFrame;
					// Frame 0 shows nothing recorded, 2 shows both best values equal to levelItemTotals
					// and levelFollowerTotals, and 1 shows partial progress.
					if (bestItems[col + currentWorld * 9] == 0 && bestFollowers[col + currentWorld * 9] == 0)
					{
						starFrame = 0;
					}
					else if (bestItems[col + currentWorld * 9] == levelItemTotals[col + currentWorld * 9]
							&& bestFollowers[col + currentWorld * 9] == levelFollowerTotals[col + currentWorld * 9])
					{
						starFrame = 2;
					}
					else
					{
						starFrame = 1;
					}
					graphics.setClip(0, scrollY, mapColumns * tileWidth, ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight);
					ResourceCanvas.drawTile(graphics, levelCells[col + currentWorld * 9][0] * tileWidth + (tileWidth - starWidth) / 2,
							levelCells[col + currentWorld * 9][1] * tileHeight + (tileHeight - starHeight) / 2
							- heightAt(levelCells[col + currentWorld * 9][0], levelCells[col + currentWorld * 9][1]), 1, 3, 0, starFrame,
							images[9]);
				}
				// Three keys per world. A key shows frame 1 once highestKey has reached its index.
				if (col < 3 && onWorldMap && keySpots[col + currentWorld * 3][1] == row)
				{
					int keyFrame;
					if (highestKey >= col + currentWorld * 3)
					{
						keyFrame = 1;
					}
					else
					{
						keyFrame = 0;
					}
					graphics.setClip(0, scrollY, mapColumns * tileWidth, ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight);
					ResourceCanvas.drawTile(graphics, keySpots[col + currentWorld * 3][0] * tileWidth + (tileWidth - images[10].getWidth()) / 2,
							keySpots[col + currentWorld * 3][1] * tileHeight + (tileHeight - images[10].getHeight() / 2) / 2
							- heightAt(keySpots[col + currentWorld * 3][0], keySpots[col + currentWorld * 3][1]), 1, 2, 0, keyFrame, images[10]);
				}
				if (col < worldExits.length && onWorldMap && worldExits[col][2] == currentWorld && worldExits[col][1] == row)
				{
					graphics.setClip(0, scrollY, mapColumns * tileWidth, ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight);
					ResourceCanvas.drawTile(graphics, worldExits[col][0] * tileWidth + sparkleOffsetX,
							worldExits[col][1] * tileHeight - heightAt(worldExits[col][0], worldExits[col][1]), 1, 8, 0, sparkleFrame, images[16]);
				}
			}
			// Any exception thrown below is swallowed and only ends the rest of this row's late
			// pass. Later rows are still drawn.
			try
			{
				for (int sign = 0; sign < signSpots.length; sign++)
				{
					if (signSpots[sign][0] == currentZone && signSpots[sign][2] == row)
					{
						graphics.setClip(0, scrollY, mapColumns * tileWidth, ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight);
						graphics.drawImage(images[11], signSpots[sign][1] * tileWidth,
								signSpots[sign][2] * tileHeight - heightAt(signSpots[sign][1], signSpots[sign][2]), 20);
					}
				}
				// entities not yet drawn in this frame
				for (int slot = 0; slot < 4; slot++)
				{
					// In screenState 0, entity 0 is drawn in this late pass only when dropStarted
					// is set. Other entities fall through to the general rule.
					if (screenState == 0 && drawOrderTable[slot][0] == 0)
					{
						if (dropStarted && !drawnFlags[drawOrderTable[slot][0]])
						{
							// When the target cell holds item 19, the entity is drawn in its
							// target row. Otherwise it is drawn in its current row.
							if (cellOverlays[targetCol[drawOrderTable[slot][0]]][targetRow[drawOrderTable[slot][0]]] == 19
									&& row == targetRow[drawOrderTable[slot][0]])
							{
								drawEntity(graphics, drawOrderTable[slot][0]);
								drawnFlags[drawOrderTable[slot][0]] = true;
							}
							else if (row == entityRow[drawOrderTable[slot][0]])
							{
								drawEntity(graphics, drawOrderTable[slot][0]);
								drawnFlags[drawOrderTable[slot][0]] = true;
							}
						}
					}
					else if ((drawOrderTable[slot][0] == 0 || entityRole[drawOrderTable[slot][0]] != -1) && !drawnFlags[drawOrderTable[slot][0]])
					{
						if (cellOverlays[targetCol[drawOrderTable[slot][0]]][targetRow[drawOrderTable[slot][0]]] == 19
								&& row == targetRow[drawOrderTable[slot][0]])
						{
							drawEntity(graphics, drawOrderTable[slot][0]);
							drawnFlags[drawOrderTable[slot][0]] = true;
						}
						else if (row == entityRow[drawOrderTable[slot][0]])
						{
							drawEntity(graphics, drawOrderTable[slot][0]);
							drawnFlags[drawOrderTable[slot][0]] = true;
						}
					}
				}
				// The blast advances one tick each time its row is drawn. drawBackground also
				// advances the same counter when it plays the blast.
				if (row == blastY && blastTick != -1)
				{
					ResourceCanvas.drawFrame(graphics, blastX * tileWidth + (tileWidth - images[17].getWidth()) / 2,
							blastY * tileHeight + (tileHeight - images[17].getHeight() / 7) / 2 - heightAt(blastX, blastY), 1, 7, 0, blastTick / 7, images[17]);
					blastTick++;
					if (blastTick >= 35)
					{
						blastTick = -1;
					}
				}
			}
			catch (Exception ex)
			{
			}
		}
		// Slots 0..3 double as entity numbers here, because drawnFlags is indexed by entity.
		for (int slot = 0; slot < ENTITY_SLOTS; slot++)
		{
			drawnFlags[slot] = false;
		}
	}

	// bubble sort of the draw order by vertical position, then layer, then the player first
	private static void sortDrawOrder()
	{
		// Three swaps apply: a larger sort key moves later; at the same pixel position a lower
		// layer moves later; and entity 0 moves after another entity at the same position, so it
		// is painted over it. Another pass runs while any comparison of the last pass swapped.
		int swapped = 1;
		while (swapped == 1)
		{
			swapped = 0;
			for (int slot = 0; slot < 3; slot++)
			{
				if (drawOrderTable[slot][1] > drawOrderTable[slot + 1][1])
				{
					int entity = drawOrderTable[slot][0];
					int posY = drawOrderTable[slot][1];
					drawOrderTable[slot][0] = drawOrderTable[slot + 1][0];
					drawOrderTable[slot][1] = drawOrderTable[slot + 1][1];
					drawOrderTable[slot + 1][0] = entity;
					drawOrderTable[slot + 1][1] = posY;
					swapped = 1;
				}
				else if (entityY[drawOrderTable[slot][0]] == entityY[drawOrderTable[slot + 1][0]]
						&& entityX[drawOrderTable[slot][0]] == entityX[drawOrderTable[slot + 1][0]]
						&& followsSlot[drawOrderTable[slot][0]] < followsSlot[drawOrderTable[slot + 1][0]])
				{
					int entity = drawOrderTable[slot][0];
					int posY = drawOrderTable[slot][1];
					drawOrderTable[slot][0] = drawOrderTable[slot + 1][0];
					drawOrderTable[slot][1] = drawOrderTable[slot + 1][1];
					drawOrderTable[slot + 1][0] = entity;
					drawOrderTable[slot + 1][1] = posY;
					swapped = 1;
				}
				else if (entityY[drawOrderTable[slot][0]] == entityY[drawOrderTable[slot + 1][0]]
						&& entityX[drawOrderTable[slot][0]] == entityX[drawOrderTable[slot + 1][0]]
						&& drawOrderTable[slot][0] < drawOrderTable[slot + 1][0] && drawOrderTable[slot][0] == 0)
				{
					int entity = drawOrderTable[slot][0];
					int posY = drawOrderTable[slot][1];
					drawOrderTable[slot][0] = drawOrderTable[slot + 1][0];
					drawOrderTable[slot][1] = drawOrderTable[slot + 1][1];
					drawOrderTable[slot + 1][0] = entity;
					drawOrderTable[slot + 1][1] = posY;
					swapped = 1;
				}
			}
		}
	}

	private static void drawFrame(Graphics graphics)
	{
		// State is updated before the board is painted, so drawBoard sees this frame's positions.
		updateAndDrawBoard(graphics);
		drawBoard(graphics);
	}

	/**
	 * Returns 0 for any cell off the map.
	 */
	private static byte tileAt(int col, int row)
	{
		if (col < mapColumns && col >= 0 && row >= 0 && row < mapRows)
		{
			return cellTypes[col][row];
		}
		else
			return 0;
	}

	/**
	 * Returns a byte flag rather than a boolean because canStepBetween compares the flags of two
	 * cells for equality.
	 */
	private static byte isBlockTile(byte type)
	{
		if(type == 3 || type == 4)
			return 1;
		else
			return 0;
	}

	private static byte blockFlagAt(int col, int row)
	{
		if (col < mapColumns && col >= 0 && row >= 0 && row < mapRows)
		{
			return isBlockTile(tileAt(col, row));
		}
		else
			return 0;
	}

	private static int heightAt(int col, int row)
	{
		if (col < mapColumns && col >= 0 && row >= 0 && row < mapRows)
		{
			byte tile = tileAt(col, row);
			// For example, type 3 gives liftPixels[2]. Cells off the map have no height.
			return liftPixels[liftLevels[tile]];
		}
		else
			return 0;
	}

	/**
	 * Tests a move from (fromCol,fromRow) to (toCol,toRow). A move is refused when the cells are the same, the
	 * destination is off the map, or the destination type is 9 to 13.
	 */
	private static boolean canStepBetween(int toCol, int toRow, int fromCol, int fromRow)
	{
		byte fromTile = tileAt(fromCol, fromRow);
		byte toTile = tileAt(toCol, toRow);
		byte fromFlag = blockFlagAt(fromCol, fromRow);
		byte toFlag = blockFlagAt(toCol, toRow);
		int dir = directionTo(fromCol, fromRow, toCol, toRow);
		if (toCol == fromCol && toRow == fromRow) return false;
		if (toCol < mapColumns && toCol >= 0 && toRow >= 0 && toRow < mapRows)
		{
			if (toTile == 9 || toTile == 10) return false;
			if (toTile == 11 || toTile == 12 || toTile == 13) return false;
			// From a type-3/4 cell onto a type 5..8 cell, the move is allowed only along one
			// direction, (toTile-3)%4. For example, type 7 allows only direction 0.
			if (fromFlag == 1 && isRampAt(toCol, toRow))
			{
				if ((toTile - 5 + 2) % 4 == dir) return true;
				return false;
			}
			// From a type 5..8 cell onto a type-3/4 cell, the move is allowed only in direction
			// fromTile-5.
			if (toFlag == 1 && isRampAt(fromCol, fromRow))
			{
				if (fromTile - 5 == dir) return true;
				return false;
			}
			// Otherwise the two cells must have the same flag.
			if (fromFlag == toFlag) return true;
			return false;
		}
		else
			return false;
	}

	private static byte itemAt(int col, int row)
	{
		if (col < mapColumns && col >= 0 && row >= 0 && row < mapRows)
		{
			return cellOverlays[col][row];
		}
		else
			return 0;
	}

	/**
	 * No bounds check is made, so the caller must pass a cell on the map. Items 1..17 add 1 to
	 * collectedCount, and bonus items 24..26 add 2..4. For example, 25 adds 3.
	 */
	private static void collectItemAt(int col, int row)
	{
		byte cell;
		if ((cell = cellOverlays[col][row]) > 0 && cell < 18)
		{
			collectedCount++;
			cellOverlays[col][row] = 0;
			return;
		}
		if (cell >= 24 && cell <= 26)
		{
			collectedCount += 2 + cell - 24;
			cellOverlays[col][row] = 0;
		}
	}

	private static byte currentItemTotal()
	{
		// Indexed by chosenLevel, which must lie inside levelItemTotals.
		return levelItemTotals[chosenLevel];
	}

	private static boolean isExitAt(int col, int row)
	{
		if (col < mapColumns && col >= 0 && row >= 0 && row < mapRows)
		{
			if (cellOverlays[col][row] == 19)
				return true;
			else
				return false;
		}
		else
			return false;
	}

	private static boolean isRampType(int type)
	{
		if (type == 5 || type == 7 || type == 6 || type == 8)
			return true;
		else
			return false;
	}

	private static boolean isRampAt(int col, int row)
	{
		if (col < mapColumns && col >= 0 && row >= 0 && row < mapRows)
		{
			return isRampType(cellTypes[col][row]);
		}
		else
			return false;
	}

	/**
	 * Byte 0 is the column count and byte 1 is the row count. Then each cell takes two bytes, row
	 * by row: its type and a raw overlay code. For example, with 10 columns, cell (3,2) starts at
	 * 2+(2*10+3)*2 = 48. All grids are reallocated, so earlier cell state is discarded.
	 */
	private void loadLevel(int level)
	{
		byte[] data;
		data = readResource(level);
		mapColumns = data[0];
		mapRows = data[1];
		// Board pixel size minus the visible screen extent, in each axis.
		maxScrollX = tileWidth * mapColumns - ResourceCanvas.canvasWidth;
		maxScrollY = tileHeight * mapRows - (ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight);
		cellTypes = new byte[mapColumns][mapRows];
		cellOverlays = new byte[mapColumns][mapRows];
		floodMarks = new byte[mapColumns][mapRows];
		cellFrame = new byte[mapColumns][mapRows];
		cellTimers = new byte[mapColumns][mapRows];
		for (int x = 0; x < mapColumns; x++)
		{
			for (int y = 0; y < mapRows; y++)
			{
				int idx = 2 + (mapColumns * y + x) * 2;
				cellTypes[x][y] = data[idx];
				cellOverlays[x][y] = remapTileCode(data[idx + 1]);
			}
		}
	}

	/**
	 * Requires boardWorld to be set, since it starts at -1. For animated types whose tileAnims
	 * entry starts with 0, the start frame is staggered by (x+y) % frames. For example, 4 frames
	 * at (2,3) give frame 1, and the timer starts at frames-1.
	 */
	private static void initTileFrames()
	{
		for (int x = 0; x < mapColumns; x++)
		{
			for (int y = 0; y < mapRows; y++)
			{
				byte tile = cellTypes[x][y];
				if (tileAnims[boardWorld][tile][0] == 0)
				{
					byte frames = tileAnims[boardWorld][tile][1];
					cellFrame[x][y] = (byte)((x + y) % frames);
					cellTimers[x][y] = (byte)(frames - 1);
				}
			}
		}
	}

	private static int itemValue(int item)
	{
		// Collapses an overlay code to 1 for plain items, 2..4 for the bonus items 24..26, and 0
		// otherwise.
		if (item > 0 && item <= 17) return 1;
		if (item == 24) return 2;
		if (item == 25) return 3;
		if (item == 26) return 4;
		return 0;
	}

	private static int sumItemTotals()
	{
		int s = 0;
		// The 36 entries cover the same index range as the stars, col + currentWorld*9.
		for (int i = 0; i < 36; i++) s += levelItemTotals[i];
		return s;
	}

	private static int sumBestItems()
	{
		int s = 0;
		for (int i = 0; i < 36; i++) s += bestItems[i];
		return s;
	}

	public static void unlockAll()
	{
		for (int i = 0; i < 36; i++)
		{
			// Copies the targets into the recorded values, so every star afterwards compares equal
			// and shows frame 2.
			bestItems[i] = levelItemTotals[i];
			bestFollowers[i] = levelFollowerTotals[i];
		}
		highestWorldWon = 4;
	}

	private static int worldReachRange()
	{
		// Worlds 0..2 give 2..4, and any other world gives 5.
		if (currentWorld == 0) return 2;
		if (currentWorld == 1) return 3;
		if (currentWorld == 2) return 4;
		return 5;
	}

	private static void advanceWobble()
	{
		wobbleTick++;
		if (wobbleTick >= wobbleAmplitude * 2) wobbleTick = 0;
	}

	private static boolean isItemWobbling(int item)
	{
		// Item 17 always animates. Other items animate when entityColor[0] matches their tileGroup or
		// when entityColor[0] is 4.
		if (item != 17 && entityColor[0] != tileGroup(item) && entityColor[0] != 4)
			return false;
		return true;
	}

	private static void advanceFrame()
	{
		advanceWobble();
		// wildcardFrame advances on every second call, cycling 0,1,2.
		wildcardTick++;
		if (wildcardTick >= 2)
		{
			wildcardTick = 0;
			wildcardFrame++;
			if (wildcardFrame >= 3) wildcardFrame = 0;
		}
	}

	/**
	 * Returns null when the resource is missing or the lookup throws.
	 */
	public final InputStream openResource(String name)
	{
		InputStream stream = null;
		try 
		{
			stream = getClass().getResourceAsStream(name);
		} 
		catch (Exception ex) 
		{
		}
		return stream;
	}

	private static byte remapTileCode(byte code)
	{
		byte res = 0;
		// Raw codes are offset by 14. Codes below 14 become negative and fall to the default of 0,
		// meaning an empty overlay.
		byte b = (byte)(code - 14);
		if (b >= 0 && b <= 15 )
		{
			// codes 0..15 map to tiles 1..16
			res = (byte)(b + 1);
		}
		else
		{
			switch (b)
			{
				// For example, raw 34 gives b 20, which becomes overlay 19, the sparkle cell.
				case 16: res = 24; break;
				case 17: res = 25; break;
				case 18: res = 26; break;
				case 19: res = 17; break;
				case 20: res = 19; break;
				case 21: res = 27; break;
				case 22: res = 20; break;
				case 23: res = 21; break;
				case 24: res = 22; break;
				case 25: res = 23; break;
				default: res = 0; break;
			}
		}
		return res;
	}

	private static int sumWorldBestFollowers(int world)
	{
		int sum = 0;
		// Sums one world's nine entries. For example, world 1 covers indexes 9..17.
		for (int i = world * 9; i < (world+1) * 9; i++)
		{
			sum += bestFollowers[i];
		}
		return sum;
	}

	private static int sumWorldFollowers(int world)
	{
		int sum = 0;
		for (int i = world * 9; i < (world+1) * 9; i++)
		{
			sum += levelFollowerTotals[i];
		}
		return sum;
	}

	/**
	 * sceneObjects is cleared here, but drawBackground iterates it, so it must be rebuilt before the
	 * next background draw.
	 */
	private static void releaseImages()
	{
		AnimObj.blinkImage = null;
		AnimObj.swayImage = null;
		AnimObj.sparkImage = null;
		AnimObj.babyImage = null;
		AnimObj.splashImage = null;
		throwMarkerImage = null;
		hitMarkerImage = null;
		countdownIcon = null;
		AnimObj.primaryFocus = null;
		AnimObj.secondaryFocus = null;
		sceneObjects = null;
		System.out.println("animation resources cleared");
	}

	private void drawBackground(Graphics graphics)
	{
		// The sky above the first parallax strip is split into five equal bands, one colour triple
		// each from skyColors for the world.
		int bandHeight = (groundY - bgLayers[0].getHeight()) / 5;
		graphics.setClip(0, 0, ResourceCanvas.canvasWidth, ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight);
		// sky gradient bands
		for (int band = 0; band < 5; band++)
		{
			graphics.setColor(skyColors[currentWorld][band * 3 + 0], skyColors[currentWorld][band * 3 + 1], skyColors[currentWorld][band * 3 + 2]);
			graphics.fillRect(0, band * bandHeight, ResourceCanvas.canvasWidth, (band + 1) * bandHeight);
		}
		// parallax layers, each scrolling at half the speed of the next
		for (int layer = 0; layer < 3; layer++)
		{
			int startX;
			// The shift binds as parallaxX >> (3 - layer). For example, parallaxX -80 gives -10, -20
			// and -40 for layers 0..2. A positive remainder is moved one width left, so tiling
			// starts at or before x = 0. For example, 20 with width 64 gives -44.
			if ((startX = (parallaxX >> 3 - layer) % layerWidths[layer]) > 0)
			{
				startX -= layerWidths[layer];
			}
			for (int x = startX; x < ResourceCanvas.canvasWidth; x += layerWidths[layer])
			{
				// Anchor 36 is BOTTOM|LEFT, so every strip hangs upward from groundY.
				graphics.drawImage(bgLayers[layer], x, groundY, 36);
			}
		}
		int groundStart;
		// The ground scrolls at full speed, one tile per world starting at image 31.
		if ((groundStart = parallaxX % groundWidth) > 0)
		{
			groundStart -= groundWidth;
		}
		for (int x = groundStart; x < ResourceCanvas.canvasWidth; x += groundWidth)
		{
			graphics.drawImage(images[31 + 5 * currentWorld], x, groundY, 20);
		}
		// Four clouds repeat every two screen widths, a quarter period apart, at fixed fifths of
		// the sky height. Anchor 6 is VCENTER|LEFT.
		int cloudPeriod = ResourceCanvas.canvasWidth * 2;
		int skyHeight = groundY - bgLayers[0].getHeight();
		int cloudStepX = cloudPeriod / 4;
		int cloudStepY = skyHeight / 5;
		int cloudStart;
		if ((cloudStart = (cloudDrift + parallaxX) % cloudPeriod) > 0)
		{
			cloudStart -= cloudPeriod;
		}
		for (int x = cloudStart; x < ResourceCanvas.canvasWidth; x += cloudPeriod)
		{
			graphics.drawImage(images[35 + 5 * currentWorld], x + 0 * cloudStepX, 3 * cloudStepY, 6);
			graphics.drawImage(images[35 + 5 * currentWorld], x + 1 * cloudStepX, 1 * cloudStepY, 6);
			graphics.drawImage(images[35 + 5 * currentWorld], x + 2 * cloudStepX, 4 * cloudStepY, 6);
			graphics.drawImage(images[35 + 5 * currentWorld], x + 3 * cloudStepX, 2 * cloudStepY, 6);
		}
		// World 3 adds a top strip scrolling at a quarter speed, tiled on layer 1's width.
		if (currentWorld == 3)
		{
			int topStart;
			if ((topStart = (parallaxX >> 2) % layerWidths[1]) > 0)
			{
				topStart -= layerWidths[1];
			}
			for (int x = topStart; x < ResourceCanvas.canvasWidth; x += layerWidths[1])
			{
				graphics.drawImage(images[51], x, 0, 20);
			}
		}
		for (int i = 0; i < sceneObjects.size(); i++)
		{
			((AnimObj) sceneObjects.elementAt(i)).draw(graphics);
		}
		// 0 ends the pass after the effects. For 1..3, a blast that is playing is drawn as a 3x3
		// grid over the cells of effect 5's sheet, and the HUD and panels are painted unless
		// panelState[0] is 6.
		switch (sideOnState)
		{
			case 0:
				return;
			case 1:
			case 2:
			case 3:
				if (blastTick != -1)
				{
					AnimObj fruit;
					int cellW = (fruit = findFirstSprite(5)).sprite.getWidth() / 3;
					int cellH = fruit.sprite.getHeight() / 3;
					int offsetX = (cellW - images[17].getWidth()) / 2;
					int offsetY = (cellH - images[17].getHeight() / 7) / 2;
					for (int gx = 0; gx < 3; gx++)
					{
						for (int gy = 0; gy < 3; gy++)
						{
							ResourceCanvas.drawFrame(graphics, blastX + offsetX + gx * cellW - AnimObj.cameraX, blastY + offsetY + gy * cellH, 1, 7, 0, blastTick / 7, images[17]);
						}
					}
					blastTick++;
					if (blastTick >= 35)
					{
						blastTick = -1;
					}
				}
				if (panelState[0] != 6)
				{
					graphics.setClip(0, 0, ResourceCanvas.canvasWidth, ResourceCanvas.canvasHeight);
					inBackgroundPass = true;
					drawCountdownPanel(graphics);
					// Both panels receive the throw marker height minus cellSize as their offset.
					drawTimingBar(graphics, throwMarkerImage.getHeight() - cellSize);
					drawHealthBar(graphics, throwMarkerImage.getHeight() - cellSize);
					inBackgroundPass = false;
				}
				break;
			default:
				break;
		}
	}


	/*
	 * Runs the side-on stage. Each tick, updateSideOnScene plays a scripted animation from stageData rows
	 * keyed by a tick counter. When an armed position trigger fires, it enters a two-phase timing
	 * mini-game. All state is static and shared with the AnimObj objects held in sceneObjects, which
	 * findSprite looks up by type and order. In the mini-game a marker sweeps a bar and each key press
	 * is judged against a randomly placed sweet spot; catches raise the damage dealt in the second
	 * phase, hits drain fruitHealth until a win, and ticksLeft counts down to a timeout. The draw helpers
	 * render the countdown panel, the timing bar and the health bar from these same fields.
	 */
	/**
	 * Keeps every value static, so the static findSprite helpers and the instance methods work on one
	 * shared copy of the stage state.
	 */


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
     * width template, plus border tiles. The box is centred across canvasWidth and centred vertically
     * in the groundHeight band that ends statusBarHeight above the bottom of canvasHeight.
     */
    private void drawCountdownPanel(Graphics graphics) {
        int boxTiles = 3 + (ResourceCanvas.textWidth(ResourceCanvas.font, "8:00") + countdownIcon.getWidth() + 3) / cellSize;
        int boxRows = 2 + Math.max(ResourceCanvas.fontHeight, countdownIcon.getHeight()) / cellSize;
        int boxX = (ResourceCanvas.canvasWidth - boxTiles * cellSize) / 2;
        int boxY = ResourceCanvas.canvasHeight - ResourceCanvas.statusBarHeight - groundHeight + (groundHeight - boxRows * cellSize) / 2;
        drawTileGrid(graphics, boxX, boxY, boxTiles, boxRows);
        // Widens the clip to the whole canvasWidth by canvasHeight area before the contents are drawn.
        graphics.setClip(0, 0, ResourceCanvas.canvasWidth, ResourceCanvas.canvasHeight);
        // Anchor 6 is LEFT | VCENTER, so the image sits one tile in from the left edge, centred on
        // the box's mid-line.
        graphics.drawImage(countdownIcon, boxX + cellSize, boxY + boxRows * cellSize / 2, 6);
        graphics.setColor(255, 255, 255);
        // Shows the remaining countdown as ticksLeft * 80 milliseconds, placed right of the image
        // with a 3-pixel gap.
        drawShadowedText(graphics, formatTime(ticksLeft * 80), boxX + cellSize + countdownIcon.getWidth() + 3, boxY + boxRows * cellSize / 2 + 0, 6, true);
    }

    /**
     * Draws the left of two panels: the bar fill, the current sweet-spot slice and a marker at
     * markerX, with throwMarkerImage above the marker while inThrowPhase and hitMarkerImage otherwise. It also
     * recomputes sweetSpotWidth and markerX, which the hit test in updateSideOnScene reads, so a press is
     * judged against the last drawn frame.
     */
    private void drawTimingBar(Graphics graphics, int y) {
        int tilesWide = barPixelWidth / cellSize + 2;
        System.out.println(new StringBuffer().append("messBoxTileSize=").append(cellSize).toString());
        System.out.println(new StringBuffer().append("nMiniGameBarW=").append(barPixelWidth).toString());
        Image markerImage;
        if (inThrowPhase) {
            markerImage = throwMarkerImage;
        } else {
            markerImage = hitMarkerImage;
        }
        // Splits the leftover width into three gaps for two panels. For example, canvasWidth 240,
        // tilesWide 8 and cellSize 10 give (240 - 160) / 3 = 26.
        int barX = (ResourceCanvas.canvasWidth - 2 * tilesWide * cellSize) / 3;
        int barY = y;
        // The frame starts 4 px left of barX and is one tile wider than the layout width.
        drawTileGrid(graphics, barX - 4, barY, tilesWide + 1, barTileRows);
        graphics.setClip(0, 0, ResourceCanvas.canvasWidth, ResourceCanvas.canvasHeight);
        // Centres the barPixelWidth fill inside the tile box and starts it one tile down, leaving
        // a tile of frame around it.
        int fillX = barX + (tilesWide * cellSize - barPixelWidth) / 2;
        int fillY = barY + cellSize;
        graphics.setColor(0, 0, 0);
        graphics.drawRect(fillX - 1, fillY - 1, barPixelWidth + 1, (barTileRows - 2) * cellSize + 1);
        graphics.setColor(16336747);
        graphics.fillRect(fillX, fillY, barPixelWidth, (barTileRows - 2) * cellSize);
        // Slice width in pixels. With barPixelWidth 120, this is 120 * 166 / 1000 = 19.
        sweetSpotWidth = barPixelWidth * sweetSpotSpan / meterRange;
        // Marker offset: meterValue 500 on a 120-px bar gives 60.
        markerX = barPixelWidth * meterValue / meterRange;
        // An index of -1 means no slice has been chosen yet, so nothing is highlighted.
        if (sweetSpotIndex != -1) {
            graphics.setColor(16569637);
            graphics.fillRect(fillX + sweetSpotWidth * sweetSpotIndex, fillY, sweetSpotWidth, (barTileRows - 2) * cellSize);
        }
        graphics.setColor(0, 0, 0);
        // Two lines two pixels apart straddle the marker x, leaving a 1-pixel gap at its centre.
        graphics.drawLine(fillX + markerX - 1, fillY + 1, fillX + markerX - 1, fillY + 1 + (barTileRows - 2) * cellSize - 3);
        graphics.drawLine(fillX + markerX + 1, fillY + 1, fillX + markerX + 1, fillY + 1 + (barTileRows - 2) * cellSize - 3);
        // Anchor 20 is TOP | LEFT. With the offsets, the image is centred on the marker and sits
        // just above the bar.
        graphics.drawImage(markerImage, fillX + markerX - markerImage.getWidth() / 2, fillY - markerImage.getHeight(), 20);
    }

    /**
     * Draws the right panel, placed after two gaps and one panel width, as a red bar whose green
     * part is fruitHealth as a share of fruitStartHealth[currentWorld], with the number centred on it. For
     * example, an inner width of 40 px with fruitHealth 72 of 144 fills 20 px green.
     */
    private void drawHealthBar(Graphics graphics, int y) {
        int tilesWide = barPixelWidth / cellSize + 3;
        int gap;
        int boxX = (gap = (ResourceCanvas.canvasWidth - 2 * tilesWide * cellSize) / 3) + (gap + tilesWide * cellSize);
        drawTileGrid(graphics, boxX, y, tilesWide, barTileRows);
        graphics.setClip(0, 0, ResourceCanvas.canvasWidth, ResourceCanvas.canvasHeight);
        int innerX = boxX + cellSize;
        int innerY = y + cellSize;
        graphics.setColor(0, 0, 0);
        graphics.drawRect(innerX - 1, innerY - 1, (tilesWide - 2) * cellSize + 1, (barTileRows - 2) * cellSize + 1);
        graphics.setColor(224, 0, 0);
        graphics.fillRect(innerX, innerY, (tilesWide - 2) * cellSize, (barTileRows - 2) * cellSize);
        graphics.setColor(0, 224, 0);
        graphics.fillRect(innerX, innerY, (tilesWide - 2) * cellSize * fruitHealth / fruitStartHealth[currentWorld], (barTileRows - 2) * cellSize);
        graphics.setColor(255, 255, 255);
        // Anchor 3 is HCENTER | VCENTER; the text is raised 3 px from the bar's centre.
        drawShadowedText(graphics, new StringBuffer().append("").append(fruitHealth).toString(), innerX + (tilesWide - 2) * cellSize / 2,
                innerY + (barTileRows - 2) * cellSize / 2 - 3, 3, true);
    }

    /**
     * Advances one tick. It handles the key-6 shortcuts, runs the branch selected by sideOnState,
     * then updates every effect and scrolls the background. The fields set here are what the draw
     * helpers show on the next frame.
     */
    private void updateSideOnScene() {
        // A key-6 press edge leaves animation 1 for state 4. In animation 0 it opens state 18 and
        // reloads the last level and save flag, but only during the script or the mini-game, and
        // not when panelKind[0] is 6.
        if (animIndex == 1) {
            if (ResourceCanvas.keysJustPressed[6]) {
                changeState(4);
                return;
            }
        } else if (animIndex == 0 && (sideOnState == 1 || sideOnState == 0) && panelKind[0] != 6 && ResourceCanvas.keysJustPressed[6]) {
            changeState(18);
            savedTrack = SoundManager.getCurrentSoundId();
            savedTrackLoops = SoundManager.isLooping();
        }
        switch (sideOnState) {
            case 0:
                try {
                    // The script moves only while panelKind[0] is -1; otherwise animTick stays put and
                    // no events fire.
                    if (panelKind[0] == -1) {
                        animTick++;
                        // Each stageData row is one event: column 0 is the tick it fires on and
                        // column 1 its kind or target object type. Every row whose tick equals
                        // animTick fires, so several can fire on one tick.
                        for (int ev = 0; ev < stageData[animIndex].length; ev++) {
                            if (stageData[animIndex][ev][0] == animTick) {
                                System.out.println(new StringBuffer().append("Animation event triggered... ").append(ev)
                                        .toString());
                                // Kinds 7 to 12 are control events. Kinds 7 and 8 pass column 2
                                // through boxTextIds[0] into openPanel 6 or 7, 9 calls
                                // openPanel(8, 0), 10 arms a position trigger from columns 2 to 5,
                                // 11 changes state, and 12 with sub-kind 0 jumps to the animation
                                // in column 2 if the bonus was earned.
                                if (stageData[animIndex][ev][1] == 7) {
                                    boxTextIds[0] = stageData[animIndex][ev][2];
                                    openPanel(6, 0);
                                } else if (stageData[animIndex][ev][1] == 8) {
                                    System.out.println("chat");
                                    boxTextIds[0] = stageData[animIndex][ev][2];
                                    openPanel(7, 0);
                                } else if (stageData[animIndex][ev][1] == 9) {
                                    openPanel(8, 0);
                                } else if (stageData[animIndex][ev][1] == 10) {
                                    AnimObj.triggerMoverType = stageData[animIndex][ev][2];
                                    AnimObj.triggerAnchorType = stageData[animIndex][ev][3];
                                    AnimObj.triggerOffset = stageData[animIndex][ev][4];
                                    AnimObj.triggerState = stageData[animIndex][ev][5];
                                } else if (stageData[animIndex][ev][1] == 11) {
                                    changeState(stageData[animIndex][ev][2]);
                                    return;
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
                                                        AnimObj.primaryFocus = findFirstSprite(stageData[animIndex][ev][3]);
                                                        if (stageData[animIndex][ev][4] == -1) {
                                                            AnimObj.secondaryFocus = null;
                                                        } else {
                                                            AnimObj.secondaryFocus = findFirstSprite(stageData[animIndex][ev][4]);
                                                        }
                                                        if (stageData[animIndex][ev][5] != -1) {
                                                            AnimObj.cameraOffset = stageData[animIndex][ev][5];
                                                        }
                                                        continue;
                                                    case 2:
                                                        AnimObj.primaryFocus = null;
                                                        AnimObj.secondaryFocus = null;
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
                                                    AnimObj fruit = findFirstSprite(5);
                                                    AnimObj eater = findFirstSprite(3);
                                                    fruit.objState = 2;
                                                    fruit.velX = -2;
                                                    fruit.velY = 10;
                                                    fruit.posX = eater.posX - fruit.sprite.getWidth() / 2;
                                                } else if (obj.objState == 6) {
                                                    AnimObj.fillProgress = 0;
                                                    // State 6 aims all 36 particles at a point derived
                                                    // from the object's position, the target size and
                                                    // itemFrameWidth and itemFrameHeight. Each speed is the
                                                    // summed x and y distance divided by 10; for
                                                    // example, distances 50 and 30 give 8.
                                                    int targetX = obj.posX + (AnimObj.eaterWidth - itemFrameWidth) / 2;
                                                    int targetY = obj.baseY - obj.posY + (AnimObj.eaterHeight - itemFrameHeight) * 2 / 3;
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
                                                    AnimObj launchedBaby;
                                                    (launchedBaby = findSprite(2, stageData[animIndex][ev][3])).posX = obj.posX;
                                                    launchedBaby.posY = obj.posY;
                                                    launchedBaby.velX = stageData[animIndex][ev][3] - 4;
                                                    launchedBaby.velY = 10;
                                                    launchedBaby.frame = 10;
                                                    launchedBaby.objState = 2;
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
                        // Armed trigger: once the first object of type triggerMoverType reaches triggerOffset
                        // pixels past the first object of type triggerAnchorType, sideOnState becomes
                        // triggerState. Setting triggerState back to -1 disarms the trigger, so it fires once.
                        if (AnimObj.triggerState != -1 && findFirstSprite(AnimObj.triggerMoverType).posX >= findFirstSprite(AnimObj.triggerAnchorType).posX + AnimObj.triggerOffset) {
                            sideOnState = AnimObj.triggerState;
                            AnimObj.triggerState = -1;
                            // Only entering state 1 has setup work; any other target is logged and
                            // simply kept as the new sideOnState.
                            switch (sideOnState) {
                                case 1:
                                    // Enter the SOSTATE_SKILLSTOP state.
                                    // Load any needed resources.
                                    System.out.println("Entering SOSTATE_SKILLSTOP... loading images...");
                                    throwMarkerImage = getImage(69);
                                    hitMarkerImage = getImage(68);
                                    countdownIcon = getImage(67);
                                    AnimObj obj;
                                    (obj = findFirstSprite(1)).velX = 0;
                                    obj.objState = 0;
                                    // Converts the time limit to ticks; for example, 115000 / 80 =
                                    // 1437 for world 1.
                                    ticksLeft = timeLimits[currentWorld] / 80;
                                    fruitHealth = fruitStartHealth[currentWorld];
                                    // Starts the first phase with no sweet spot, the marker at 0,
                                    // damage 0 and nothing in flight.
                                    inThrowPhase = true;
                                    sweetSpotIndex = -1;
                                    markerX = 0;
                                    hitDamage = 0;
                                    meterRunning = false;
                                    babyInFlight = false;
                                    heroJumping = false;
                                    AnimObj.trailCatchingUp = false;
                                    AnimObj.showWalker = false;
                                    keepScene = true;
                                    // World 0 also calls openPanel(6, 0) with boxTextIds[0] set to
                                    // 106.
                                    if (currentWorld == 0) {
                                        boxTextIds[0] = 106;
                                        openPanel(6, 0);
                                    }
                                    audio.playSound(5, true);
                                    break;
                                default:
                                    System.out.println(new StringBuffer()
                                            .append("ERROR: Nothing defined for entering the state nSideOnState = ")
                                            .append(sideOnState).toString());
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
                // The mini-game and its countdown run only while panelState[0] is -1.
                if (panelState[0] == -1) {
                    System.out.println(new StringBuffer().append("nMiniGameTime = ").append(ticksLeft).toString());
                    // Reaching 0 switches to the timeout state and pins ticksLeft at 0; the
                    // decrement runs only while time is left.
                    if (ticksLeft <= 0) {
                        System.out.println("nSideOnState = SOSTATE_TIMEOUT");
                        ticksLeft = 0;
                        sideOnState = 2;
                        panelImageId[0] = 23;
                        openPanel(2, 0);
                        audio.playSound(6, false);
                    } else {
                        ticksLeft--;
                    }
                    // First phase while inThrowPhase. Its block ends with a break, so the second-phase
                    // code after it runs only once inThrowPhase is false.
                    if (inThrowPhase) {
                        if (screenState == 17) {
                            setMenuLabels(5, 0);
                        }
                        // While the meter runs and keys 4 and 5 and bKeyFire are all idle,
                        // meterValue bounces between 0 and 999. For example, rising from 950 by 50
                        // reaches 1000, is clamped to 999, and turns to fall.
                        if (meterRunning) {
                            if (!ResourceCanvas.keysJustPressed[4] && !ResourceCanvas.keysJustPressed[5] && !ResourceCanvas.bKeyFire) {
                                int limit = meterRange - 1;
                                if (meterRising) {
                                    meterValue += meterStep;
                                    if (meterValue >= limit) {
                                        meterValue = limit;
                                        meterRising = false;
                                    }
                                } else {
                                    meterValue -= meterStep;
                                    if (meterValue <= 0) {
                                        meterValue = 0;
                                        meterRising = true;
                                    }
                                }
                            } else {
                                // A press stops the meter and throws the first type-2 object: from
                                // inside the sweet spot it flies with velX 4 and velY 12, and from
                                // outside with 3 and 26.
                                meterRunning = false;
                                showThrowPose = true;
                                babyInFlight = true;
                                AnimObj baby;
                                (baby = findFirstSprite(2)).objState = 2;
                                AnimObj.showWalker = false;
                                // The hit test uses markerX and sweetSpotWidth from the last drawn
                                // bar; for example, width 19 and index 2 accept offsets 38 to 56.
                                if (markerX >= sweetSpotIndex * sweetSpotWidth && markerX < (sweetSpotIndex + 1) * sweetSpotWidth) {
                                    inSweetSpot = true;
                                    baby.velX = 4;
                                    baby.velY = 12;
                                } else {
                                    inSweetSpot = false;
                                    baby.velX = 3;
                                    baby.velY = 26;
                                }
                            }
                        } else {
                            // Update the movement behavior of the mini-game.
                            AnimObj hero = findFirstSprite(1);
                            AnimObj baby = findFirstSprite(2);
                            // A sweet-spot throw is caught when it is falling and below half the
                            // type-5 sprite's height, and the catch raises hitDamage. A miss ends
                            // only when groundY - posY + followerFrameHeight drops below 0.
                            if (babyInFlight) {
                                if (inSweetSpot) {
                                    if (baby.velY < 0 && baby.posY < findFirstSprite(5).sprite.getHeight() >> 1) {
                                        babyInFlight = false;
                                        baby.objState = 0;
                                        baby.posX = 0;
                                        baby.posY = 0;
                                        baby.velX = 0;
                                        baby.velY = 0;
                                        hitDamage++;
                                    }
                                } else if (baby.baseY - baby.posY + followerFrameHeight < 0) {
                                    babyInFlight = false;
                                    baby.objState = 0;
                                    baby.posX = 0;
                                    baby.posY = 0;
                                    baby.velX = 0;
                                    baby.velY = 0;
                                }
                            } else if (heroJumping && hero.velY < 0 && hero.posY < 30) {
                                heroJumping = false;
                                hero.objState = 0;
                                hero.posX = 0;
                                hero.posY = 0;
                                hero.velX = 0;
                                hero.velY = 0;
                                inThrowPhase = false;
                                meterCooldown = 0;
                                hitDamage++;
                                setMenuLabels(1, 0);
                            }
                            // With no trail motion active, the code starts another trail sequence
                            // while trailCount lasts. Otherwise, when nothing is in the air, it
                            // launches the type-1 jump and puts the first type-0 object into state
                            // 2.
                            if (!AnimObj.trailCatchingUp && !AnimObj.showWalker) {
                                if (AnimObj.trailCount > 0) {
                                    AnimObj.trailCount--;
                                    AnimObj.trailLag = AnimObj.trailSpacing / 2;
                                    AnimObj.walkerOffset = -AnimObj.trailSpacing;
                                    AnimObj.showWalker = true;
                                    AnimObj.trailCatchingUp = true;
                                } else {
                                    if (!babyInFlight && !heroJumping) {
                                        hero.objState = 2;
                                        hero.velX = 4;
                                        hero.velY = 15;
                                        heroJumping = true;
                                        findFirstSprite(0).objState = 2;
                                    }
                                }
                            }
                        }
                        // trailLag counts down to 0 and then clears trailCatchingUp.
                        if (AnimObj.trailCatchingUp) {
                            AnimObj.trailLag--;
                            if (AnimObj.trailLag <= 0) {
                                AnimObj.trailLag = 0;
                                AnimObj.trailCatchingUp = false;
                            }
                        }
                        // walkerOffset climbs by walkerStep each tick from -trailSpacing to
                        // trailSpacing, so it advances only when walkerStep is positive.
                        if (AnimObj.showWalker) {
                            if (AnimObj.walkerOffset < AnimObj.trailSpacing) {
                                AnimObj.walkerOffset += walkerStep;
                                if (AnimObj.walkerOffset >= AnimObj.trailSpacing) {
                                    AnimObj.walkerOffset = AnimObj.trailSpacing;
                                }
                                break;
                            } else {
                                // At full offset the round waits until nothing is flying and the
                                // meter is stopped. It then rests the type-2 object trailSpacing
                                // ahead of the type-1 object and starts a new meter with a fresh
                                // slice.
                                if (babyInFlight || meterRunning) {
                                    break;
                                }
                                AnimObj.showWalker = false;
                                AnimObj hero = findFirstSprite(1);
                                AnimObj baby;
                                (baby = findFirstSprite(2)).objState = 0;
                                baby.posX = hero.posX + AnimObj.trailSpacing;
                                baby.posY = 0;
                                baby.velX = 0;
                                baby.frame = 0;
                                int prevIndex = sweetSpotIndex;
                                // Repeats until the slice differs from the previous one, so the
                                // target moves between rounds.
                                do {
                                    sweetSpotIndex = ResourceCanvas.randomInt(meterRange / sweetSpotSpan);
                                } while (sweetSpotIndex == prevIndex);
                                meterRunning = true;
                                break;
                            }
                        }
                        break;
                    }
                    // Second phase: the same meter runs, but a press now scores against fruitHealth
                    // and starts a 5-tick cooldown in meterCooldown.
                    if (meterRunning) {
                        if (!ResourceCanvas.keysJustPressed[4] && !ResourceCanvas.keysJustPressed[5] && !ResourceCanvas.bKeyFire) {
                            int limit = meterRange - 1;
                            if (meterRising) {
                                meterValue += meterStep;
                                if (meterValue >= limit) {
                                    meterValue = limit;
                                    meterRising = false;
                                }
                                break;
                            } else {
                                meterValue -= meterStep;
                                if (meterValue <= 0) {
                                    meterValue = 0;
                                    meterRising = true;
                                }
                                break;
                            }
                        } else {
                            meterRunning = false;
                            meterCooldown = 5;
                            // A hit subtracts hitDamage, which is the number of catches plus one, so
                            // 2 catches take 3 from fruitHealth per hit.
                            if (markerX >= sweetSpotIndex * sweetSpotWidth && markerX < (sweetSpotIndex + 1) * sweetSpotWidth) {
                                inSweetSpot = true;
                                fruitHealth -= hitDamage;
                                // Win: clamps fruitHealth to 0 and stores the type-5 object's position
                                // in blastX and blastY. It then gathers the type-1 object
                                // and both type-2 objects around that object's centre, resets
                                // their state and frame, and clears its posX.
                                if (fruitHealth <= 0) {
                                    System.out.println("You win!");
                                    fruitHealth = 0;
                                    sideOnState = 3;
                                    blastTick = 0;
                                    AnimObj fruit;
                                    blastX = (fruit = findFirstSprite(5)).posX;
                                    blastY = fruit.baseY - fruit.posY;
                                    int half = fruit.sprite.getWidth() / 2;
                                    AnimObj hero = findFirstSprite(1);
                                    AnimObj baby = findSprite(2, 0);
                                    AnimObj otherBaby = findSprite(2, 1);
                                    hero.posX = fruit.posX + half - 12;
                                    baby.posX = fruit.posX + half + 8;
                                    otherBaby.posX = fruit.posX + half - 22;
                                    baby.objState = 0;
                                    otherBaby.objState = 0;
                                    baby.frame = 0;
                                    otherBaby.frame = 0;
                                    fruit.posX = 0;
                                    panelImageId[0] = 22;
                                    openPanel(2, 0);
                                    audio.playSound(7, false);
                                    break;
                                } else {
                                    // Otherwise the type-5 object bounces, and hitDamage particles
                                    // start from its centre with random speeds.
                                    AnimObj hit;
                                    (hit = findFirstSprite(5)).objState = 2;
                                    hit.velY = 5;
                                    AnimObj hitSrc = findFirstSprite(5);
                                    AnimObj.particleCount = hitDamage;
                                    for (int p = 0; p < AnimObj.particleCount; p++) {
                                        AnimObj.particles[p][0] = hitSrc.posX + hitSrc.sprite.getWidth() / 2;
                                        AnimObj.particles[p][1] = hitSrc.posY - hitSrc.sprite.getHeight() / 2;
                                        AnimObj.particles[p][2] = -4 + ResourceCanvas.randomInt(9);
                                        AnimObj.particles[p][3] = -5 + ResourceCanvas.randomInt(16);
                                    }
                                    break;
                                }
                            } else {
                                // A miss only sets fruitShake to 5 and leaves fruitHealth untouched.
                                inSweetSpot = false;
                                fruitShake = 5;
                                break;
                            }
                        }
                    } else {
                        // The meter is stopped
                        meterCooldown--;
                        if (meterCooldown <= 0) {
                            meterRunning = true;
                            int prevIndex = sweetSpotIndex;
                            do {
                                sweetSpotIndex = ResourceCanvas.randomInt(meterRange / sweetSpotSpan);
                            } while (sweetSpotIndex == prevIndex);
                        }
                    }
                }
                break;
            case 2:
                // Timeout waits for panelState[0] to return to -1, then leaves the side-on view
                // for state 9.
                setMenuLabels(2, -1);
                if (panelState[0] == -1) {
                    keepScene = false;
                    changeState(9);
                    return;
                }
                break;
            case 3:
                setMenuLabels(2, -1);
                if (panelState[0] == -1) {
                    // Saves only when this world is higher than any won before.
                    if (highestWorldWon < currentWorld) {
                        highestWorldWon = currentWorld;
                        saveGame(false);
                    }
                    // World 3 is final. It shows state 20 for 600 ms, then restarts the script at
                    // animation 2 with the bonus decided by comparing the placed and top sums, and
                    // enters state 17.
                    if (currentWorld == 3) {
                        keepScene = false;
                        changeState(20);
                        repaintNow(true);
                        try {
                            Thread.sleep(600L);
                        } catch (Exception ex) {
                            System.out.println(new StringBuffer().append("exception: ").append(ex).toString());
                        }
                        animIndex = 2;
                        sideOnState = 0;
                        bonusEarned = false;
                        if (sumBestItems() == sumItemTotals()) {
                            bonusEarned = true;
                        }
                        changeState(17);
                        break;
                    } else {
                        // Any other world looks up its row from the first entity's column and row,
                        // then moves to the world in column 3.
                        int exitRow = findTransitionIndex(currentWorld, entityCol[0], entityRow[0]);
                        if (currentWorld != 3) {
                            currentWorld = worldExits[exitRow][3];
                        }
                        System.out.println(new StringBuffer().append("<*><*><*><*> nWorld = ").append(currentWorld).toString());
                        keepScene = false;
                        changeState(9);
                        return;
                    }
                }
                break;
            default:
                break;
        }
        // Each effect updates in turn. An exception is logged and the loop moves to the next
        // object, so one failing object cannot stop the rest.
        for (int i = 0; i < sceneObjects.size(); i++) {
            try {
                ((AnimObj) sceneObjects.elementAt(i)).update();
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("Exception 48941136: ").append(ex.toString()).toString());
            }
        }
        // The background parallax follows the camera inversely, while cloudDrift drifts by 2
        // every tick whatever the state.
        parallaxX = -AnimObj.cameraX;
        cloudDrift -= 2;
    }

    /**
     * Shorthand for the first object of a type, or null if none exists.
     */
    public static AnimObj findFirstSprite(int type) {
        return findSprite(type, 0);
    }

    /**
     * Counts objects of the given type in sceneObjects order and returns the one at position which,
     * counting from 0. It returns null when fewer than which + 1 match; for example, which 1 with
     * only one match gives null.
     */
    public static AnimObj findSprite(int type, int which) {
        int count = 0;
        for (int idx = 0; idx < sceneObjects.size(); idx++) {
            AnimObj sprite;
            if ((sprite = (AnimObj) sceneObjects.elementAt(idx)).objType == type) {
                if (count == which)
                    return sprite;
                count++;
            }
        }
        return null;
    }

	// Clears the bonus before the totals are compared again, as the scene's world-3 exit does.
	private void clearBonus()
	{
		bonusEarned = false;
	}

	// Records world w as won, and saves, when it is higher than any won before.
	private void saveWorld(int world)
	{
		if (highestWorldWon < world)
		{
			highestWorldWon = world;
			saveGame(false);
		}
	}
}
