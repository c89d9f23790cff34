/*
 * Hosts the store's screens on one full-screen canvas, draws text with either the device font or
 * bitmap fonts, and reads objects from bundled resource files. The key callbacks run on the UI
 * thread: they map each key to an internal code and set a flag. A background thread, started when
 * the sole instance is built, polls those flags in frames of at least 100 ms, updates the current
 * screen, passes it the key and asks for a repaint. showScreen and removeScreen cache screens by
 * id and switch the host display between this canvas and whatever was shown before. Fonts sit in
 * tables indexed by font id, with id 0 for the device font; drawText, stringWidth and wrapText
 * read them through findGlyphIndex.
 */
package com.cyreria.gamestore.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.cyreria.gamestore.hiscores.HiScoresScreen;
import com.cyreria.gamestore.moregames.MoreGamesMenu;
import com.cyreria.gamestore.smssender.SmsSenderScreen;
import unnamed.HostGame;

/**
 * Full screen canvas hosting the store screens, the bitmap fonts and the
 * access to the bundled resource files.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	public static int textOffsetX = 0;
	public static int textOffsetY = 0;

	// Set by the game when it opens the store; nothing in the store reads them.
	public static int mode, subMode;

	public static String locale;
	public static String resourceBase;
	public static String resourceExtension;

	/**
	 * True only while removeScreen forces a synchronous repaint, so paintScreen can fill the
	 * canvas black when no screen is current.
	 */
	private boolean blankScreen = false;

	/**
	 * The displayable that was current before the canvas took the display; removeScreen returns to
	 * it, or finishes the host when it is null.
	 */
	private Displayable previousDisplayable;
	/**
	 * Set by showScreen to this canvas or to previousDisplayable; removeCommand acts only once it
	 * is non-null.
	 */
	private Displayable commandDisplay;

	/**
	 * Set by the key callbacks on the UI thread and cleared by run on the game thread. A second
	 * event before the next tick overwrites keyCode, so only the latest key is delivered.
	 */
	private boolean keyPending = false;
	private boolean repeatPending = false;
	private boolean keyHeld = false;

	private boolean pointerPressPending;
	private boolean pointerDragPending;

	private int keyCode;
	private int pointerX;
	private int pointerY;

	/**
	 * Time of the last keyPressed; keyRepeated ignores repeats that arrive within 200 ms of it.
	 */
	private long lastKeyTime = 0;

	public HostGame host;

	/**
	 * Sole instance, built when the class loads; building it also starts the game thread.
	 */
	public static final GameCanvas instance = new GameCanvas();

	/**
	 * Screens keyed by the decimal string of their id, so getScreen returns the same object for an
	 * id until that id is removed.
	 */
	private final Hashtable screens = new Hashtable();

	private GameScreen currentScreen;
	public int currentScreenId = -1;

	public int width;
	public int height;

	private Font font;
	public int fontHeights[];
	public int fontBaselines[];

	/**
	 * Indexed by font id and then by color id: each font has one image per color, and drawText
	 * picks images[fontId][colorId].
	 */
	private Image images[][];
	private Image altImages[][];
	/**
	 * One long per glyph, sorted ascending by character for findGlyph's binary search: bits 48-63
	 * hold the character, 40-47 and 32-39 its x and y in the image, 24-31 width, 16-23 height,
	 * 8-15 a signed extra advance and 0-7 a signed vertical shift.
	 */
	private long glyphMetrics[][];
	private long altGlyphMetrics[][];
	/**
	 * Points at glyphMetrics or altGlyphMetrics, whichever table the last findGlyphIndex call
	 * found the glyph in; it must be read right after that call.
	 */
	private long activeGlyphMetrics[][];
	/**
	 * Next id handed out by loadFixedFont; id 0 is the device font and the tables hold ten ids.
	 */
	private byte nextFontId = 1;

	public boolean running = true;
	public boolean suspended = false;

	private GameCanvas()
	{
		// Splits the name at its last dot: resourceBase becomes "/gs_resources" and
		// resourceExtension "bin". readResourceEntry joins them back, with an underscore and the
		// locale between them for locale files.
		int dotIndex = "/gs_resources.bin".lastIndexOf('.');
		resourceBase = "/gs_resources.bin".substring(0, dotIndex);
		resourceExtension = "/gs_resources.bin".substring(dotIndex + 1, "/gs_resources.bin".length());

		setFullScreenMode(true);

		// font images / metrics
		images = new Image[10][];
		altImages = new Image[10][];
		glyphMetrics = new long[10][];
		altGlyphMetrics = new long[10][];

		// Slot 0 of the height and baseline tables holds the device font, so drawText's alignment
		// math also works for id 0.
		font = Font.getDefaultFont();
		fontHeights = new int[10];
		fontHeights[0] = font.getHeight();
		fontBaselines = new int[10];
		fontBaselines[0] = font.getBaselinePosition();

		// game thread
		(new Thread(this)).start();
	}

	public final void run()
	{
		while (running)
		{
			// An exception in a tick is swallowed so the loop keeps running; only clearing running
			// ends it.
			try
			{
				long startTime = System.currentTimeMillis();

				// Size is read each tick in case the canvas size changes.
				width = getWidth();
				height = getHeight();

				// Order within a tick: update, then a pending press, then a pending repeat, then
				// the repaint request.
				if (currentScreen != null)
				{
					currentScreen.update();
				}

				if (keyPending)
				{
					keyPending = false;
					if (currentScreen != null)
					{
						currentScreen.keyPressed(keyCode);
					}
				}

				if (repeatPending)
				{
					repeatPending = false;
					if (currentScreen != null)
					{
						currentScreen.keyRepeated(keyCode);
					}
				}

				if (pointerPressPending)
				{
					pointerPressPending = false;
				}

				if (pointerDragPending)
				{
					pointerDragPending = false;
				}

				if (running)
				{
					if (isShown())
					{
						repaint();
					}

					long endTime = System.currentTimeMillis();
					try
					{
						// Sleeps for what is left of a 100 ms frame: a tick that took 30 ms sleeps
						// 70 ms, and one that took 100 ms or more only yields.
						if (endTime - startTime < 100)
						{
							Thread.sleep(100 - (endTime - startTime));
						}
						else
						{
							Thread.yield();
						}
					}
					catch (InterruptedException e)
					{
					}
				}
				else
				{
					return;
				}
			}
			catch (Exception t)
			{
			}

		}
	}

	/**
	 * Tests whether value is an item of a comma-separated list with no spaces, as the whole list
	 * or its first, middle or last item. For list "-4,54" and value "54", the last test holds
	 * because indexOf(",54") is 2, which equals 5 - 2 - 1. A null or blank list gives false.
	 */
	public static boolean listContains(String list, String value)
	{
		return list != null && !list.trim().equals("") && (list.equals(value) || list.indexOf(value + ",") == 0 || list.indexOf("," + value + ",") != -1 || list.length() > value.length() && list.indexOf("," + value) == list.length() - value.length() - 1);
	}

	/**
	 * Repeats within 200 ms of the press are dropped; later ones set repeatPending, and run
	 * delivers them through the screen's keyRepeated.
	 */
	public final void keyRepeated(int rawKeyCode)
	{
		if (System.currentTimeMillis() - lastKeyTime > 200)
		{
			keyCode = mapKeyCode(rawKeyCode);
			repeatPending = true;
		}
	}

	/**
	 * Result codes: 1 for -6, -5 and 53; 2 for -7, -11 and 27; 3 for -4 and 54; 4 for -3 and 52; 5
	 * for -1 and 50; 6 for -2 and 56. Any other code, 48 included, comes back unchanged.
	 */
	private static int mapKeyCode(int keyCode)
	{
		// device specific soft and navigation keys are folded onto the internal key codes
		String code = keyCode + "";
		if (listContains("-7", code))
		{
			keyCode = 2;
		}
		else if (listContains("-6", code))
		{
			keyCode = 1;
		}
		else if (listContains("-4,54", code))
		{
			keyCode = 3;
		}
		else if (listContains("-3,52", code))
		{
			keyCode = 4;
		}
		else if (listContains("-1,50", code))
		{
			keyCode = 5;
		}
		else if (listContains("-2,56", code))
		{
			keyCode = 6;
		}
		else if (listContains("-5,53", code))
		{
			keyCode = 1;
		}
		else if (listContains("-11", code))
		{
			keyCode = 2;
		}
		else if (listContains("48", code))
		{
			keyCode = Canvas.KEY_NUM0;
		}

		switch (keyCode)
		{
			// 27 is in none of the lists above, so it is mapped here, to 2.
			case 27:
				keyCode = 2;
				break;
			case KEY_NUM2:
				keyCode = 5;
				break;
			case KEY_NUM4:
				keyCode = 4;
				break;
			case KEY_NUM5:
				keyCode = 1;
				break;
			case KEY_NUM6:
				keyCode = 3;
				break;
			case KEY_NUM8:
				keyCode = 6;
				break;
		}

		return keyCode;
	}

	/**
	 * Stores the mapped code and stamps the time that keyRepeated measures from.
	 */
	public final void keyPressed(int keyCode)
	{
		lastKeyTime = System.currentTimeMillis();
		this.keyCode = mapKeyCode(keyCode);
		keyPending = true;
		keyHeld = false;
	}

	/**
	 * Code 27 is acted on at release, as a press through keyPressed. Any other release queues its
	 * key only while keyHeld is set, and keyPressed clears keyHeld.
	 */
	public final void keyReleased(int keyCode)
	{
		if (keyCode == 27)
		{
			keyPressed(keyCode);
			return;
		}

		if (keyHeld)
		{
			this.keyCode = mapKeyCode(keyCode);
			keyPending = true;
			keyHeld = true;
		}
	}

	/**
	 * Returns false with no change when the id has no screen. With removeCurrent, the current
	 * screen is dropped from the cache and stopped before the new one becomes current. Without it,
	 * the new screen is started while the old one stays the one updated and painted.
	 */
	public final boolean showScreen(int screenId, Object[] args, boolean removeCurrent)
	{
		GameScreen newScreen;

		if ((newScreen = getScreen(screenId)) == null)
		{
			return false;
		}
		if (currentScreen != null && removeCurrent)
		{
			screens.remove("" + currentScreenId);
			currentScreen.stop();
		}
		if (removeCurrent)
		{
			currentScreen = newScreen;
			currentScreenId = screenId;
		}

		// Put back even when screenId equals the id just removed, so showing the current id again
		// gives the same instance a fresh start.
		screens.put("" + screenId, newScreen);
		boolean started = newScreen.start(args);
		if (started)
		{
			if (newScreen.usesCanvas())
			{
				commandDisplay = this;
				// Checked so that showing a second canvas screen does not save this canvas as the
				// previous displayable, which would leave removeScreen nothing to return to.
				if (host.getDisplay().getCurrent() != this)
				{
					previousDisplayable = host.getDisplay().getCurrent();
				}
				host.getDisplay().setCurrent(this);
			}
			else
			{
				commandDisplay = previousDisplayable;
			}
		}
		return started;
	}

	public final boolean showScreen(int screenId, Object[] args)
	{
		return showScreen(screenId, args, true);
	}

	public final void paint(Graphics defaultGraphics)
	{
		try
		{
			// Nothing is drawn while suspended, and exceptions are swallowed so a failing screen
			// cannot break the paint callback.
			if (suspended)
			{
				return;
			}
			paintScreen(defaultGraphics);
		}
		catch (Exception t)
		{

		}
	}

	private void paintScreen(Graphics g)
	{
		width = getWidth();
		height = getHeight();
		try
		{
			if (currentScreen != null)
			{
				currentScreen.paint(g);
			}
			else if (blankScreen)
			{
				g.setColor(0x000000);
				g.setClip(0, 0, 176, 208);
				g.fillRect(0, 0, 176, 208);
			}
		}
		catch (Exception t)
		{
		}
	}

	/**
	 * Data layout: a height byte, a baseline byte, an unsigned glyph count, then that many longs
	 * of glyph metrics. An IOException leaves the tables partly filled, since the images and, for
	 * main fonts, the height and baseline may already be stored.
	 */
	private void loadFontData(Image[] fontImages, byte[] fontData, byte fontId, boolean mainFont)
	{
		DataInputStream fontStream = null;
		try
		{
			fontStream = new DataInputStream(new ByteArrayInputStream(fontData));
			// The mainFont argument selects which table is filled; loadLocaleFont passes false and
			// loadFixedFont passes true.
			if (mainFont)
			{
				images[fontId] = fontImages;

				fontHeights[fontId] = fontStream.readByte();
				fontBaselines[fontId] = fontStream.readByte();

				// Read unsigned, so a font holds at most 255 glyphs.
				int glyphsCount = fontStream.readUnsignedByte();
				glyphMetrics[fontId] = new long[glyphsCount];
				for (int i = 0; i < glyphsCount; i++)
				{
					glyphMetrics[fontId][i] = fontStream.readLong();
				}
			}
			else
			{
				altImages[fontId] = fontImages;

				fontStream.readByte(); // not stored for alt fonts
				fontStream.readByte();

				int glyphsCount = fontStream.readUnsignedByte();
				altGlyphMetrics[fontId] = new long[glyphsCount];
				for (int i = 0; i < glyphsCount; i++)
				{
					altGlyphMetrics[fontId][i] = fontStream.readLong();
				}
			}

		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				if (fontStream != null)
				{
					fontStream.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Reads images and data from the locale file into the alt tables at an id the caller supplies;
	 * findGlyphIndex consults those tables before the fixed ones. A missing data entry leaves the
	 * tables as they were, and a missing image entry becomes a null slot.
	 */
	public final void loadLocaleFont(int[] fontImageId, int fontDataId, byte fontId)
	{
		Image[] fontImages = new Image[fontImageId.length];
		// load font images into ram
		for (int i = 0; i < fontImageId.length; i++)
		{
			fontImages[i] = (Image)readResourceEntry(fontImageId[i], false);
		}

		byte[] fontData = (byte[])readResourceEntry(fontDataId, false);
		if (fontData == null)
		{
			return;
		}

		loadFontData(fontImages, fontData, fontId, false);
	}

	/**
	 * Reads from the file without a locale suffix, stores the font under the next free id and
	 * returns that id.
	 */
	public final byte loadFixedFont(int[] fontImageId, int fontDataId)
	{
		byte fontId = nextFontId;
		Image[] fontImages = new Image[fontImageId.length];
		// load font images into ram
		for (int i = 0; i < fontImageId.length; i++)
		{
			fontImages[i] = (Image)readResourceEntry(fontImageId[i], true);
		}

		byte[] fontData = (byte[])readResourceEntry(fontDataId, true);
		loadFontData(fontImages, fontData, fontId, true);

		nextFontId++;

		return fontId;
	}

	/**
	 * Binary search on the character in the top 16 bits, returning the index or -1. With
	 * characters A, B, D and E (max 3), searching D starts at index 1: B is below D, so min
	 * becomes 1, and index 2 then finds D. Searching C goes index 1, then index 2 (D is above C,
	 * so max becomes 2); min and max are now adjacent and neither holds C, so the result is -1.
	 */
	private static int findGlyph(char c, byte fontId, long[][] glyphMetrics)
	{
		if (glyphMetrics[fontId] == null)
		{
			return -1; // font is not loaded
		}

		int min = 0;
		int max = glyphMetrics[fontId].length - 1;
		int index = max / 2;
		char firstChar = (char)(glyphMetrics[fontId][0] >> 48);
		char lastChar = (char)(glyphMetrics[fontId][max] >> 48);
		if (c < firstChar || c > lastChar)
		{
			return -1;
		}
		// Handled up front because (min + max) / 2 rounds down and never reaches max, so the loop
		// alone would not find the last glyph.
		if (lastChar == c)
		{
			return max;
		}
		// binary search on the character stored in the top 16 bits
		while (((char)(glyphMetrics[fontId][index] >> 48)) != c)
		{
			if (((char)(glyphMetrics[fontId][index] >> 48)) > c)
			{
				max = index;
			}
			else
			{
				min = index;
			}
			index = (min + max) / 2;
			if (max - min <= 1 && ((char)(glyphMetrics[fontId][max] >> 48)) != c && ((char)(glyphMetrics[fontId][min] >> 48)) != c)
			{
				return -1;
			}
		}
		return index;
	}

	/**
	 * Turns the anchor in align into a top-left position, then draws with the device font or glyph
	 * by glyph. Each glyph is clipped to its box, and the font image is shifted so the glyph lands
	 * at the pen position. The clip is set to the given rectangle at the end.
	 */
	public final void drawText(final Graphics g,
			final byte fontId,
			final byte colorId,
			final String text,
			int x,
			int y,
			final int align,
			final int clipX,
			final int clipY,
			final int clipW,
			final int clipH)
	{
		if ((align & Graphics.BOTTOM) != 0)
		{
			y -= fontHeights[fontId];
		}
		else if ((align & Graphics.BASELINE) != 0)
		{
			y -= fontBaselines[fontId];
		}
		else if ((align & Graphics.VCENTER) != 0)
		{
			y -= fontHeights[fontId] / 2;
		}

		if ((align & Graphics.RIGHT) != 0)
		{
			x -= stringWidth(text, fontId);
		}
		else if ((align & Graphics.HCENTER) != 0)
		{
			x -= stringWidth(text, fontId) / 2;
		}

		// The device font draws the whole string at once; alignment is already applied, hence LEFT
		// | TOP.
		if (fontId == 0)
		{
			g.setClip(clipX, clipY, clipW, clipH);
			g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
			return;
		}

		int len = text.length();
		int drawnWidth = 0;
		for (int i = 0; i < len; i++)
		{
			int drawX = x + drawnWidth;
			int glyphId;
			// Characters with no glyph in either table are skipped and add no width.
			if ((glyphId = findGlyphIndex(text.charAt(i), fontId)) == -1)
			{
				continue;
			}
			long m;
			int charW = (int)(((m = activeGlyphMetrics[fontId][glyphId]) >> 24) & 0xFF);
			int charH = (int)((m >> 16) & 0xFF);
			// Places the glyph's bottom at y + 2 × baseline - height + shift. Example: height 12,
			// baseline 10, glyph height 8 and shift 0 give drawY = y - 8 + 10 - 2 = y.
			int drawY = y - charH + ((byte)(m & 0xFF)) + fontBaselines[fontId] - (fontHeights[fontId] - fontBaselines[fontId]);
			g.setClip(drawX, drawY, charW, charH);
			// activeGlyphMetrics was set by the findGlyphIndex call above and tells which image
			// set this glyph's offsets refer to.
			if (activeGlyphMetrics == glyphMetrics)
			{
				g.drawImage(images[fontId][colorId], drawX - (int)((m >> 40) & 0xFF), drawY - (int)((m >> 32) & 0xFF), Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				g.drawImage(altImages[fontId][colorId], drawX - (int)((m >> 40) & 0xFF), drawY - (int)((m >> 32) & 0xFF), Graphics.LEFT | Graphics.TOP);
			}
			// Advance is the width plus the signed extra byte, the same sum charWidth uses, so
			// alignment by stringWidth matches what is drawn.
			drawnWidth += charW + (byte)((m >> 8) & 0xFF) + (0);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public final int stringWidth(String s, byte fontId)
	{
		if (fontId == 0)
		{
			return font.stringWidth(s);
		}
		int len = s.length();
		int drawnWidth = 0;
		for (int i = 0; i < len; i++)
		{
			drawnWidth += charWidth(s.charAt(i), fontId);
		}
		return drawnWidth;
	}

	/**
	 * Looks in the alt table first and then in the fixed table. For any character from 'a' upward,
	 * it retries both tables 32 code points lower, so 'a' becomes 'A'. When nothing matches,
	 * activeGlyphMetrics is left at glyphMetrics.
	 */
	private int findGlyphIndex(char c, byte fontId)
	{
		int glyphId;
		activeGlyphMetrics = glyphMetrics;
		// try the original character
		if ((glyphId = findGlyph(c, fontId, altGlyphMetrics)) == -1)
		{
			if ((glyphId = findGlyph(c, fontId, glyphMetrics)) == -1 && c >= 'a')
			{
				// try uppercase
				c -= (char)32;
				if ((glyphId = findGlyph(c, fontId, altGlyphMetrics)) == -1)
				{
					glyphId = findGlyph(c, fontId, glyphMetrics);
				}
				else
				{
					activeGlyphMetrics = altGlyphMetrics;
				}
			}
		}
		else
		{
			activeGlyphMetrics = altGlyphMetrics;
		}
		return glyphId;
	}

	private int charWidth(char c, byte fontId)
	{
		if (fontId == 0)
		{
			return font.charWidth(c);
		}

		int glyphId;
		if ((glyphId = findGlyphIndex(c, fontId)) == -1)
		{
			return 0;
		}
		long m;
		int charW = (int)(((m = activeGlyphMetrics[fontId][glyphId]) >> 24) & 0xFF);
		return charW + (byte)((m >> 8) & 0xFF) + (0);
	}

	/**
	 * Splits at newlines, then replaces each line wider than width with lines built word by word
	 * at spaces, cutting words that cannot fit alone. Example: width 50, a space of 5 and three
	 * words of width 20. The first two bring lineWidth to 25 and then 50; the third tests 50 + 5 +
	 * 20 > 50, so the first two words become a line and the third starts the next.
	 */
	public final String[] wrapText(String text, int width, byte fontId)
	{
		Vector stringVector = splitString(text, '\n');
		int spaceWidth = charWidth(' ', fontId);
		int lineIdx = 0;
		while (lineIdx < stringVector.size())
		{
			String line = (String)(stringVector.elementAt(lineIdx));
			if (stringWidth(line, fontId) <= width)
			{
				lineIdx++;
				continue;
			}
			stringVector.removeElementAt(lineIdx);
			// The line being built is the text from pendingStart to lastWordEnd; lineWidth counts
			// each accepted word plus one space.
			int pendingStart = 0;
			int lastWordEnd = 0;
			int lineWidth = 0;
			int strlen = line.length();
			int index;
			for (int wordStart = 0; wordStart < strlen; wordStart = index + 1)
			{
				index = line.indexOf(' ', wordStart);
				if (index == -1)
				{
					index = line.length();
				}
				int wordWidth = stringWidth(line.substring(wordStart, index), fontId);
				if (lineWidth + spaceWidth + wordWidth > width)
				{
					// False when the first word already overflows, so no empty line is emitted.
					if (lastWordEnd > pendingStart)
					{
						stringVector.insertElementAt(line.substring(pendingStart, lastWordEnd), lineIdx++);
					}
					lineWidth = wordWidth;
					pendingStart = wordStart;
					lastWordEnd = index;
					if (wordWidth > width)
					{
						// the word alone is too wide: cut it where it still fits
						for (index = wordStart + 1; index < lastWordEnd - 1 && stringWidth(line.substring(wordStart, index), fontId) <= width; index++)
						{
						}
						// Steps back from where the loop stopped, so the piece ends before the
						// character that made it too wide.
						index--;
						stringVector.insertElementAt(line.substring(wordStart, index), lineIdx++);
						// The rest of the word is read again as a word of its own, so a word wider
						// than two lines is cut again.
						pendingStart = lastWordEnd = index--;
						// Because of the index-- above, the loop's index + 1 step lands exactly on
						// the cut, and lineWidth 0 makes the remainder start a fresh line.
						lineWidth = 0;
					}
				}
				else
				{
					lastWordEnd = index;
					lineWidth += wordWidth + spaceWidth;
				}
			}

			// Emits the last line being built, ending at the last accepted word.
			if (pendingStart < strlen)
			{
				stringVector.insertElementAt(line.substring(pendingStart, lastWordEnd), lineIdx++);
			}
		}

		// vectorToArray also empties the vector.
		return vectorToArray(stringVector);
	}

	/**
	 * Runs a garbage collection and waits a second before asking the host to start the target. The
	 * host is finished whether or not starting threw, and the exception is rethrown to the caller.
	 */
	public final void launchGame(String targetUrl)
			throws Throwable
	{
		String path = targetUrl;
		System.gc();
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException x)
		{
		}
		try
		{
			host.startGame(path);
		}
		catch (Throwable t)
		{
			throw t;
		}
		finally
		{
			host.finish();
		}
	}

	protected final void pointerPressed(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		pointerPressPending = true;
	}

	protected final void pointerDragged(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		pointerDragPending = true;
	}

	public final void addCommand(Command cmd)
	{
		super.addCommand(cmd);
	}

	/**
	 * Commands are removed only once showScreen has set commandDisplay.
	 */
	public final void removeCommand(Command cmd)
	{
		if (commandDisplay != null)
		{
			super.removeCommand(cmd);
		}
	}

	/**
	 * Stops the screen whether or not it is destroyed; only destroy drops it from the cache, so a
	 * later getScreen returns the same stopped instance. The display then goes back to the saved
	 * displayable, or the host finishes when none was saved, even if no screen had the id.
	 */
	public final void removeScreen(int screenId, boolean destroy)
	{
		GameScreen gameScreen;
		// the screen is removed from the list only when destroyed
		if (destroy)
		{
			gameScreen = (GameScreen)screens.remove("" + screenId);
		}
		else
		{
			gameScreen = (GameScreen)screens.get("" + screenId);
		}
		if (gameScreen != null)
		{
			if (currentScreen == gameScreen)
			{
				currentScreen = null;
			}

			gameScreen.stop();

			// blank the canvas if the screen was drawn on it
			if (gameScreen.usesCanvas())
			{
				// serviceRepaints paints at once, while the flag is still set; the black fill
				// shows only if no screen is current.
				blankScreen = true;
				repaint();
				serviceRepaints();
				blankScreen = false;
			}
		}

		if (previousDisplayable != null)
		{
			host.getDisplay().setCurrent(previousDisplayable);
		}
		else
		{
			host.finish();
		}
	}

	public final void setDisplay(Displayable display)
	{
		if (display == this)
		{
			// Full screen mode is applied again whenever the canvas is shown through here.
			setFullScreenMode(true);
		}
		host.getDisplay().setCurrent(display);
	}

	public final void commandAction(Command c, Displayable s)
	{
		// Commands go to the current screen only; the source displayable is not used.
		if (currentScreen != null)
		{
			currentScreen.commandAction(c);
		}
	}


	/**
	 * Returns the cached screen, or creates and caches one for ids 0 to 2; any other id gives
	 * null.
	 */
	public final GameScreen getScreen(int screenId)
	{
		GameScreen newScreenInstance = (GameScreen)screens.get("" + screenId);
		if (newScreenInstance != null)
		{
			return newScreenInstance;
		}
		switch (screenId)
		{
			case 0:
				newScreenInstance = new MoreGamesMenu();
				break;
			case 1:
				newScreenInstance = new HiScoresScreen();
				break;
			case 2:
				newScreenInstance = new SmsSenderScreen();
				break;
			default:
				newScreenInstance = null;
		}
		if (newScreenInstance != null)
		{
			screens.put("" + screenId, newScreenInstance);
			return newScreenInstance;
		}
		return null;
	}

	/**
	 * Each section is a type-tagged string name and then an int length of its body. In the body,
	 * an int comes first, then entries, each an int id followed by an object in readObject's
	 * format; the two skips jump over the type byte and then the data length. Returns null when
	 * reading ends in an IOException, which includes running past the end without a match.
	 */
	public static Object readResource(int objectId, String path, String section)
	{
		InputStream resourceStream = GameCanvas.class.getResourceAsStream(path);
		DataInputStream resourceInputStream = new DataInputStream(resourceStream);

		try
		{
			// The file is a list of sections, each a section name string followed by its byte length;
			// sections are skipped until the requested section.
			String value = (String)readObject(resourceInputStream);
			while (true)
			{
				if (value.equals(section))
				{
					break;
				}
				resourceInputStream.skipBytes(resourceInputStream.readInt());
				value = (String)readObject(resourceInputStream);
			}
			// Discards the matched section's length.
			resourceInputStream.readInt();
			int id = resourceInputStream.readInt();
			while (true)
			{
				if (id == objectId)
				{
					break;
				}
				resourceInputStream.skipBytes(1);
				resourceInputStream.skipBytes(resourceInputStream.readInt());
				id = resourceInputStream.readInt();
			}

			return readObject(resourceInputStream);
		}
		catch (IOException e)
		{

		}
		finally
		{
			try
			{
				if (resourceStream != null)
				{
					resourceStream.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		return null;
	}

	/**
	 * Same entry scan as readResource, over a whole file with no sections. fixed selects
	 * "/gs_resources.bin"; otherwise the locale is inserted, so "de" gives "/gs_resources_de.bin",
	 * and a null locale uses "en". Returns null when the file is missing or the id is not found
	 * before the end.
	 */
	public static Object readResourceEntry(int entryId, boolean fixed)
	{
		InputStream resourceStream;
		if ((resourceStream = GameCanvas.class.getResourceAsStream(resourceBase + (fixed ? "" : "_" + (locale != null ? locale : "en")) + "." + resourceExtension)) == null)
		{
			return null;
		}

		DataInputStream resourceInputStream = new DataInputStream(resourceStream);
		try
		{
			int id = resourceInputStream.readInt();
			while (true)
			{
				if (id == entryId)
				{
					break;
				}
				resourceInputStream.skipBytes(1);
				resourceInputStream.skipBytes(resourceInputStream.readInt());
				id = resourceInputStream.readInt();
			}
			return readObject(resourceInputStream);
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				if (resourceStream != null)
				{
					resourceStream.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		return null;
	}

	public static Object readObject(DataInputStream resourceInputStream)
			throws IOException
	{
		try
		{
			// 0: string, 1: image, 2: raw bytes, 3: array of objects
			byte objectType = resourceInputStream.readByte();
			int length = resourceInputStream.readInt();
			byte[] data;

			if (objectType == 0 || objectType == 1 || objectType == 2)
			{
				data = new byte[length];
				resourceInputStream.readFully(data);
				if (objectType == 0)
				{
					return new String(data, 0, length, "UTF-8");
				}
				if (objectType == 1)
				{
					Image image = null;
					try
					{
						image = Image.createImage(data, 0, length);
						return image;
					}
					catch (Exception t)
					{
						if (data.length > 1)
						{
							t.printStackTrace();
						}
					}
					return image;
				}
				if (objectType == 2)
				{
					return data;
				}

			}
			else if (objectType == 3)
			{
				int count;
				Object[] elements = new Object[count = resourceInputStream.readInt()];
				for (int i = 0; i < count; i++)
				{
					elements[i] = readObject(resourceInputStream);
				}
				return elements;
			}
		}
		catch (Error e)
		{
			e.printStackTrace();
		}
		System.out.println("readObject(), return null");
		return null;
	}

	/**
	 * Splits at each separator; only the last piece is trimmed, and an empty last piece is not
	 * added, so "a\nb\n" gives "a" and "b". A null source gives an empty vector.
	 */
	public static Vector splitString(String source, char separator)
	{
		Vector stringVector = new Vector();
		if (source == null)
		{
			return stringVector;
		}
		int i = 0;
		int index;
		while ((index = source.indexOf(separator, i)) >= 0)
		{
			stringVector.addElement(source.substring(i, index));
			i = index + 1;
		}
		if (i < source.length())
		{
			stringVector.addElement(source.substring(i).trim());
		}
		return stringVector;
	}

	/**
	 * Copies into a new array and then empties the vector passed in.
	 */
	public static String[] vectorToArray(Vector v)
	{
		String[] array = new String[v.size()];
		v.copyInto(array);
		v.removeAllElements();
		return array;
	}

	/**
	 * Drops every loaded font and restarts ids at 1. fontHeights and fontBaselines are not
	 * cleared, so slot 0 keeps the device font values.
	 */
	public final void clearFontCache()
	{
		if (images != null)
		{
			for (int i = 0; i < images.length; i++)
			{
				images[i] = null;
			}
		}
		if (altImages != null)
		{
			for (int i = 0; i < altImages.length; i++)
			{
				altImages[i] = null;
			}
		}
		if (glyphMetrics != null)
		{
			for (int i = 0; i < glyphMetrics.length; i++)
			{
				glyphMetrics[i] = null;
			}
		}
		if (altGlyphMetrics != null)
		{
			for (int i = 0; i < altGlyphMetrics.length; i++)
			{
				altGlyphMetrics[i] = null;
			}
		}
		nextFontId = 1;
	}

	/**
	 * Casts the key to String, so any other type throws ClassCastException. A null or empty key,
	 * or a host text that is missing or empty, gives null.
	 */
	public final String translate(Object rawKey)
	{
		String key = (String)rawKey;
		if (key != null && key.length() > 0)
		{
			String text;
			if ((text = host.getText(key)) != null && text.length() > 0)
			{
				return text;
			}
			return null;
		}
		return null;
	}
}
