/*
 * Runs the game's menu screen, its frame pacing and its saved progress. handleInput turns cursor
 * moves and fire presses on the menuIds rows into state changes, sound and volume changes and
 * language choices. saveGame and loadGame keep progress in one RMS record, going through
 * openStore, writeRecord or readRecord, serialize or deserialize, and closeStore. runLoop calls
 * processFrame about every 40 ms, but only while the canvas is shown, and showNotify/hideNotify
 * pause play through startGame. allocateArrays must run before resetDefaults or resetProgress,
 * because those write into alphaB and entityActive.
 */
package unnamed;

import com.cyreria.gamestore.common.GameCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static, so the menu, the save code and the loop share one copy whatever canvas
 * instance calls them.
 */
final class GameScreen extends BaseCanvas
{

	/**
	 * Set back to 0 by startGame each time play pauses.
	 */
	private int idleSeconds = 0;
	private boolean goalDirty = false;
	public static MenuScreen audio;
	/**
	 * Set only by startGame, and it keeps later calls from starting the pause again.
	 */
	public static boolean paused2 = false;
	public static int currentStage;
	public static int currentSubStage;
	public static int pendingMusic;
	public static boolean pendingEnding = false;
	public static int screenW;
	public static String messageText = null;
	public static int screenH;
	public static int bannerY;
	public static int lastTouchY;
	public static int panelY;
	public static int levelIdx = 0;
	public static int competitiveMode = -1;
	public static long touchSerial = 0L;
	public static int levelCount = 7;
	public static int scrollPos = 0;
	public static Image[] animLayers;
	public static int stageIndex = -1;
	/**
	 * Cursor position in menuIds, kept between 0 and menuItemMax by the wrap logic in handleInput.
	 */
	private static int menuItem = 0;
	private static int lineCount2;
	/**
	 * Reset to 1 by resetProgress and saved as a single byte.
	 */
	private static int musicTrack = 1;
	/**
	 * Reset to 3 by resetProgress and saved as a single byte.
	 */
	private static int maxLevel2 = 3;
	private static boolean hasCellTable;
	private static boolean hasBonusLevel;
	/**
	 * True only when row 23 resumes a bonus level, and false when row 28 starts one fresh.
	 */
	private static boolean bonusResumed;
	private int languageTextId = -1;
	public static int screenState = -1;
	public static int currentZone;
	public static int currentWorld;
	public static int bestScore;
	private static long lastFrameTime;
	public static int musicId = -1;
	public static boolean musicLoop = false;
	public static boolean canAutoPause = false;
	/**
	 * Filled in by openStore, and read by every save and load step that follows.
	 */
	private static RecordStore recordStore = null;

	// -- Combat/enemy arrays --
	private static int[] enemyXs;
	private static int[] enemyYs;
	private static int[] baseYs;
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

	// Menu row ids of the selectable languages
	public static final int[] LANGUAGE_ITEMS = {11, 12, 13, 14, 15, 34, 35};
	/**
	 * Holds the cursor position of the chosen language row, not its row id, and is saved as an
	 * int.
	 */
	private int languageIndex;
	private boolean languageChanged = false;
	private static int[][] drawOrderTable;
	private static boolean[] animBuffer;
	public static long refTimer;
	public int animFrame = 0;
	public boolean touchActive = false;

	// -- Menu system --
	private static int[] menuIds = new int[maxMenuItems];
	/**
	 * Last valid cursor index; -1 means no rows have been set up.
	 */
	private static int menuItemMax = -1;
	/**
	 * Target state for rows 29, 31 and 33.
	 */
	public static int returnState = -1;
	public boolean confirmPending = false;
	public static int iconSpacing;

	// -- Item/pickup arrays --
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
	private static int activeSlot;
	private static int targetSlot;
	private static int round = 1;
	private static int lives;
	private static boolean roundFinished;
	public static int bestLevel = -1;
	public static int bossSpawnGate = 1;
	public static byte[] bestScores2;
	public static byte[] bestTimes2;
	private static int entityTime = -1;
	private static int competitiveTimer = -1;
	public static int currentLevel;

	// -- Battle entity arrays --
	private static final int MAX_PLAYERS = 4;
	/**
	 * Sets the length of every combat array.
	 */
	private static final int MAX_ENEMIES = 2;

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
		if (keyPressEdge[2] || toggleD)
		{
			// Wraps around: with menuItemMax 3, pressing down on row 3 moves the cursor to 0.
			menuItem++;
			if (menuItem > menuItemMax)
			{
				menuItem = 0;
			}
		}

		// Move cursor up
		if (keyPressEdge[0] || toggleC)
		{
			// Pressing up on row 0 moves the cursor to menuItemMax.
			menuItem--;
			if (menuItem < 0)
			{
				menuItem = menuItemMax;
			}
		}

		// Left/right: adjust sound toggle or volume
		if ((keyPressEdge[3] || keyPressEdge[1]))
		{
			// Edge 3 is left and edge 1 is right; row 8 toggles sound whichever way is pressed.
			switch (menuIds[menuItem])
			{
				case 8:
					MenuScreen.toggleSound();
					audio.playSound(12);
					break;
				case 9:
					// Volume stays within 1..5, so pressing left at 1 or right at 5 changes
					// nothing and plays no sound.
					int vol = MenuScreen.getVolume();
					if (keyPressEdge[3])
					{
						if (vol > 1)
						{
							MenuScreen.setVolume(vol - 1);
							audio.playSound(12);
						}
					}
					if (keyPressEdge[1])
					{
						if (vol < 5)
						{
							MenuScreen.setVolume(vol + 1);
							audio.playSound(12);
						}
					}
					break;
			}
		}

		// Fire: activate selected menu row
		if (keyPressEdge[4] || keyPressEdge[5])
		{
			// Either fire edge (4 or 5) runs the row under the cursor; most cases return at once,
			// so no other input is handled this frame.
			switch (menuIds[menuItem])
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
					MenuScreen.toggleSound();
					audio.playSound(12);
					return;
				case 9:   // Volume cycles 1..5
					int volume = MenuScreen.getVolume();
					// Wraps around on fire: 5 becomes 1, while 3 becomes 4.
					if (volume == 5)
					{
						MenuScreen.setVolume(1);
						audio.playSound(12);
						return;
					}
					MenuScreen.setVolume(volume + 1);
					audio.playSound(12);
					return;
				case LANG_EN:
				case LANG_FR:
				case LANG_IT:
				case LANG_DE:
				case LANG_ES:
				case LANG_NL:
				case LANG_PT:
					// languageIndex is the cursor position, so the LANGUAGE_ITEMS lookup only
					// works while that position is below 7; picking the language already in use
					// skips the reload.
					if (languageIndex != menuItem)
					{
						languageIndex = menuItem;
						languageChanged = true;
						selectLanguage(languageIndex);
						languageTextId = textIdFor(LANGUAGE_ITEMS[languageIndex]);
						// Uses the row id, not the cursor position, to pick the language code.
						HostGame.midlet.language = languageCode(menuIds[menuItem]);
					}
					// Coming from state 24 leads to 15, any other state leads to 19; both paths
					// save with the live fields, so languageIndex is stored.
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
					MenuScreen.enableSound();
					changeState(15);
					return;
				case 18:
					MenuScreen.disableSound();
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
					MenuScreen.lastTrack = -1;
					return;
				case 22:
					changeState(6);
					return;
				case 23:
					// Priority order: a pending cell table wins, then a bonus level, and otherwise
					// state 1.
					if (hasCellTable)
					{
						changeState(9);
						return;
					}
					if (hasBonusLevel)
					{
						// Resuming replays the track and loop flag kept in musicId and musicLoop.
						bonusResumed = true;
						changeState(17);
						audio.playMusic(musicId, musicLoop);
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
					pendingEnding = true;
					changeState(19);
					return;
				case 28:
					if (hasBonusLevel)
					{
						// Starts the bonus level fresh: level and stage set to 0, Level flags and
						// score cleared, and track 4 played in a loop.
						currentLevel = 0;
						stageIndex = 0;
						bonusResumed = false;
						audio.playMusic(4, true);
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
					hasCellTable = false;
					pendingEnding = false;
					hasBonusLevel = false;
					currentLevel = 0;
					stageIndex = 0;
					bonusResumed = false;
					Level.cleared = false;
					Level.failed = false;
					Level.score = 0;
					changeState(5);
					return;
				case 31:
					// Setting hasCellTable here means a later row 23 goes straight to state 9.
					if (returnState == 10)
						hasCellTable = true;
					changeState(returnState);
					return;
				case 32:
					// Uses -1 rather than 0 for level and stage, unlike rows 28 and 30.
					currentLevel = -1;
					stageIndex = -1;
					Level.cleared = false;
					Level.failed = false;
					Level.score = 0;
					bonusResumed = false;
					hasBonusLevel = false;
					changeState(9);
					return;
				case 33:
					changeState(returnState);
					// Uses break, but no code follows the switch, so the effect matches a return.
					break;
				case 43:
					// confirmPending makes showNotify and hideNotify skip the auto-pause while the
					// GameCanvas screen is in front.
					animFrame = 0;
					confirmPending = true;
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

	// -- Version identifier (used in save record) --
	private static final byte[] RECORD_HEADER = {
		(byte)83, (byte)89, (byte)89,                           // "SYY"
		(byte)50, (byte)32, (byte)86, (byte)61, (byte)48, (byte)50  // "2 V=02"
	};

	// Allocates all entity and battle arrays and resets input state.
	private void allocateArrays()
	{
		int i;

		// Key state is cleared before any array is replaced.
		resetAllKeys();

		// Item/pickup arrays
		entityCol   = new int[MAX_PLAYERS];
		entityRow   = new int[MAX_PLAYERS];
		colIds      = new int[MAX_PLAYERS];
		colOffsets  = new int[MAX_PLAYERS];
		bestScores  = new int[MAX_PLAYERS];
		bestTimes   = new int[MAX_PLAYERS];
		entityTarget= new int[MAX_PLAYERS];
		costs       = new int[MAX_PLAYERS];
		colorA      = new int[MAX_PLAYERS];
		actionState = new int[MAX_PLAYERS];
		alphaA      = new int[MAX_PLAYERS];
		alphaB      = new int[MAX_PLAYERS];
		bombSlots   = new int[MAX_PLAYERS];
		entityActive= new int[MAX_PLAYERS];
		doorXs      = new int[MAX_PLAYERS];
		doorYs      = new int[MAX_PLAYERS];

		// Battle slot tracking
		animBuffer  = new boolean[MAX_PLAYERS];
		// Holds two ints for each player slot.
		drawOrderTable = new int[MAX_PLAYERS][2];
		currentZone = 0;

		// Combat/enemy arrays
		enemyXs     = new int[MAX_ENEMIES];
		enemyYs     = new int[MAX_ENEMIES];
		baseYs      = new int[MAX_ENEMIES];
		enemyHp     = new int[MAX_ENEMIES];
		colSpans    = new int[MAX_ENEMIES];
		deathState  = new int[MAX_ENEMIES];
		dragY     = new int[MAX_ENEMIES];
		enemyTypes  = new int[MAX_ENEMIES];
		enemyStates = new int[MAX_ENEMIES];
		enemyAnims  = new int[MAX_ENEMIES];
		enemyDelays = new int[MAX_ENEMIES];
		enemyLinks  = new int[MAX_ENEMIES];
		enemyScores = new int[MAX_ENEMIES];
		enemyCols   = new int[MAX_ENEMIES];
		enemyRows   = new int[MAX_ENEMIES];
		blinkTimes  = new long[MAX_ENEMIES];

		// deathState and dragY start at -1, while the other arrays keep Java's default of 0.
		for(i = 0; i < MAX_ENEMIES; i++)
		{
			deathState[i] = -1;
			dragY[i] = -1;
		}
	}

	// Enters the paused state once: stops sound, resets the pause counters,
	// clears input and records the time of the pause.
	public final void startGame()
	{
		// Calling it again while paused2 is true does nothing, so lastFrameTime keeps the time of
		// the first pause.
		if (paused2)
			return;
		if (audio != null)
			MenuScreen.stopSound(-1);
		paused2 = true;
		idleSeconds = 0;
		goalDirty = false;
		touchActive = true;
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
		if (confirmPending)
			return;

		// Pauses only when canAutoPause has been set; otherwise showing the canvas changes
		// nothing.
		if (canAutoPause)
		{
			startGame();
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
		if (confirmPending)
			return;

		// Uses the same gate as showNotify, so a pause triggered while hidden is not started
		// twice; startGame ignores repeat calls.
		if (canAutoPause)
		{
			startGame();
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
			bestScores2[i] = (byte)0;
			bestTimes2[i] = (byte)0;
		}

		entityTime = -1;
		competitiveTimer = -1;
		refTimer = 0L;
		musicTrack = 1;
		maxLevel2 = 3;
		bestLevel = -1;
		// Needs alphaB and entityActive, which allocateArrays creates.
		resetDefaults();
		currentWorld = 0;
		bestScore = 0;
	}

	private static boolean isSelectPressed()
	{
		// True on either fire edge or while toggleE is set.
		if ((keyPressEdge[5] || keyPressEdge[4]) || toggleE)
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
		if ((keyFire[0] || keyDownState[0]) || (keyPressEdge[0] || toggleC))
		{
			key = 0;
		}  else if ((keyFire[1] || keyDownState[1]) || (keyPressEdge[1] || toggleB))
		{
			key = 1;
		}  else if ((keyFire[2] || keyDownState[2]) || (keyPressEdge[2] || toggleD))
		{
			key = 2;
		}  else if ((keyFire[3] || keyDownState[3]) || (keyPressEdge[3] || toggleA))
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

					if(((Displayable)HostGame.canvas).isShown())
					{
						HostGame.resuming = false;
					}
				}
				else if(!((Displayable)HostGame.canvas).isShown())
				{
					// Stops sound on every pass while the canvas is hidden.
					if(audio != null)
					{
						MenuScreen.stopSound(-1);
					}

					Thread.sleep(150L);
				}
				else
				{
					HostGame.canvas.processFrame();  // Process one frame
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

	// Word wrap: splits text into lines that fit the screen width (counterA).
	private static void wrapText(String text)
	{
		// lineCount is the pixel scroll offset used by paintScrollText, so new text starts
		// scrolled to the top; textLines is appended to, not cleared.
		StringBuffer buf = new StringBuffer();
		lineCount = 0;

		try
		{
			for (int i = 0; i < text.length(); i++)
			{
				int nl;
				// Carriage returns (13) are dropped; line feeds (10) force a break.
				if ((nl = text.charAt(i)) != 13)
				{
					// A break happens once the buffer reaches counterA - 14 pixels wide, or at a
					// line feed.
					if (textWidth(font, buf.toString()) >= counterA - 14 || nl == 10)
					{
						buf.append((char)nl);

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
						buf.append((char)nl);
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
		// lineCount2 - 1 is the visible height, and bannerY is the line height: 101 and 20 give 5
		// whole lines.
		int numVisible = lineCount2 - 1;
		int firstLine = numVisible / bannerY + 0;
		// First line reaching the top: with lastTouchY 40, lineCount 30, iconSpacing 50 and
		// bannerY 20, this gives (40+30-50)/20 = 1.
		int startLine = (lastTouchY + lineCount - iconSpacing) / bannerY;

		if (0 > startLine)
		{
			startLine = 0;
		}

		// One extra line is drawn to cover a part line at the bottom, and the end is capped at the
		// list size.
		int endLine = startLine + firstLine + 1;
		if (textLines.size() < endLine)
		{
			endLine = textLines.size();
		}

		g.setFont(font);
		g.setColor(255, 255, 255);
		// The clip runs from lastTouchY down to counterB minus scratchB, so scrolled text doesn't
		// spill over the areas above or below.
		int clipHeight = counterB - lastTouchY;
		clipHeight -= scratchB;
		g.setClip(0, lastTouchY + 0, counterA, clipHeight - 0);

		for(int i = startLine; i < endLine; i++)
		{
			// Anchor 17 is HCENTER|TOP, so each line is centred, and it moves up as lineCount
			// grows.
			drawShadowedText(g, textLines.elementAt(i).toString(), counterA / 2, iconSpacing + bannerY * i - lineCount + 0, 17, true);
		}

		// The clip is set back to the whole canvas before the bar is drawn outside the text area.
		g.setClip(0, 0, counterA, counterB);
		g.setColor(0);
		clipHeight = counterB - lastTouchY - 2;
		clipHeight -= scratchB;
		g.fillRect(counterA - 4, lastTouchY + 1, 3, clipHeight);
		// Thumb height and position scale with the visible share: clipHeight 100, firstLine 5 and
		// 20 lines give 100*6/22 = 27 px high, and startLine 1 gives 100/22 = 4 px down.
		int barHeight = clipHeight * (firstLine + 1) / (textLines.size() + firstLine / 2);
		int barY = clipHeight * startLine / (textLines.size() + firstLine / 2);
		g.setColor(16777215);
		g.fillRect(counterA - 4, lastTouchY + 1 + barY, 3, barHeight);
	}

	// Stops sound playback.
	public static void exitGame()
	{
		MenuScreen.stopSound(-1);
	}

	// Reads the first record from the RMS and feeds it to deserialize().
	private void readRecord()
	{
		try
		{
			// Only the first record the enumeration returns is read, into the shared resourceData
			// buffer at offset 0; any RMS error is ignored.
			if(recordStore.getNumRecords() > 0)
			{
				RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

				if(records.hasNextElement())
				{
					int recordId = records.nextRecordId();
					recordStore.getRecord(recordId, resourceData, 0);
					// The true/false result is not checked; a rejected header simply leaves the
					// fields unchanged.
					deserialize(resourceData);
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
			dos.write(RECORD_HEADER, 0, RECORD_HEADER.length);  // Write version header (9 bytes)
			dos.writeBoolean(MenuScreen.isSoundOn());
			dos.writeByte(MenuScreen.getVolume());

			for (int i = 0; i < 36; i++)
			{
				dos.writeByte(bestScores2[i]);
				dos.writeByte(bestTimes2[i]);
			}

			// writeByte keeps only the low 8 bits, and readByte sign-extends, so values above 127
			// load as negatives.
			dos.writeByte(musicTrack);
			dos.writeByte(maxLevel2);
			dos.writeByte(currentWorld);
			dos.writeInt(entityTime);
			dos.writeInt(languageIndex);
			dos.writeInt(competitiveTimer);
			dos.writeLong(refTimer);

			byte[] saveData = baos.toByteArray();
			return saveData;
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
	// header doesn't exactly match RECORD_HEADER is rejected outright.
	private synchronized boolean deserialize(byte[] data)
	{
		try
		{
			ByteArrayInputStream bais2 = new ByteArrayInputStream(data);
			DataInputStream dis2 = new DataInputStream(bais2);
			byte[] header = new byte[RECORD_HEADER.length];
			// Reads exactly the header's length, then compares it byte by byte.
			dis2.read(header, 0, RECORD_HEADER.length);

			for(int i = 0; i < RECORD_HEADER.length; i++)
			{
				if(RECORD_HEADER[i] != header[i])
				{
					// A mismatch returns before any field is assigned, so state stays as it was.
					return false;
				}
			}

			// Fields are read in the same order serialize writes them; a change to one method must
			// be mirrored in the other. If the data runs out partway, the fields already read keep
			// their new values and the method returns false.
			MenuScreen.setSoundOn(dis2.readBoolean());
			MenuScreen.setVolume(dis2.readByte());

			for (int i = 0; i < 36; i++)
			{
				bestScores2[i] = dis2.readByte();
				bestTimes2[i] = dis2.readByte();
			}

			musicTrack = dis2.readByte();
			maxLevel2 = dis2.readByte();
			currentWorld = dis2.readByte();
			System.out.println(currentWorld);
			entityTime = dis2.readInt();
			languageIndex = dis2.readInt();
			competitiveTimer = dis2.readInt();
			refTimer = dis2.readLong();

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
		// Only slot 0 of alphaB is set; the other slots keep their values.
		alphaB[0] = 1;
		activeSlot = -1;
		targetSlot = -1;
		round = 1;
		roundFinished = false;
		bossSpawnGate = 1;
		// Marks every player slot inactive.
		for (int i = 0; i < MAX_PLAYERS; i++)
		{
			entityActive[i] = 0;
		}
	}

}
