/*
 * Base canvas that keeps shared game state in static fields: key input, layout, text wrapping and
 * resource loading. Resources live in numbered pak files. indexList maps each resource number to a
 * pak and a byte range, loadPak reads that whole pak into the shared dataByte buffer, and
 * readResource, loadStrings and loadImage cut their resource out of it. dataByte must therefore be
 * allocated by InitResource first, and its contents change on every load. keyPressed and
 * keyReleased only set raw flags under the canvas lock; each update call turns those flags into
 * held, just-pressed, just-released and auto-repeat states. loadImage can recolour a PNG in place
 * before decoding by rewriting its palette and the chunk CRC, and wrapText fills the static
 * textLines vector using the static font.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Left abstract: paint, which Canvas declares abstract, is not implemented here.
 */
abstract class ResourceCanvas extends Canvas
{
	
	// Layout set by the GameScreen constructor: screen width and height, font height and
	// bottom status-bar height.
	public static int canvasWidth, canvasHeight, fontHeight, statusBarHeight;
	public static int aniCounter;
	public static int doorTimer;
	/**
	 * Last offset passed to setOrigin. setOrigin translates relative to the current translation,
	 * so these values equal the absolute origin only if resetTranslate ran first.
	 */
	private static int originX = 0, originY = 0;
	/**
	 * Shared generator behind randomInt; reseeding it through SetSeed makes the randomInt sequence
	 * repeatable.
	 */
	public static Random rand = new Random();
	/**
	 * Lines produced by wrapText, replaced with a new Vector on each call; textScrollY is reset to
	 * 0 at the same time.
	 */
	public static Vector textLines;
	public static int textScrollY;
	/**
	 * Font that wrapText measures with. If it is null, the exception from the first measurement is
	 * caught and logged, and wrapping stops there.
	 */
	public static Font font;
	public static int n;
	public static long last_tic;
	public static long tickTime;
	public static long frameDelta;
	/**
	 * Single-shot direction and fire flags. Once one is set, the next update keeps it and sets its
	 * Swith partner, and the update after that clears both.
	 */
	public static boolean bKeyUp = false;
	public static boolean bKeyDown = false;
	public static boolean bKeyLeft = false;
	public static boolean bKeyRight = false;
	public static boolean bKeyFire = false;
	public static boolean bKeyUpSwith = false;
	public static boolean bKeyDownSwith = false;
	public static boolean bKeyLeftSwith = false;
	public static boolean bKeyRightSwith = false;
	public static boolean bKeyFireSwith = false;
	// keysPressRaw: pressed since the last update
	public static boolean[] keysPressRaw = new boolean[19];
	// keysReleaseRaw: release signalled since the last update
	public static boolean[] keysReleaseRaw = new boolean[19];
	// keysJustReleased: released in this update
	public static boolean[] keysJustReleased = new boolean[19];
	// keysTriggered: pressed or auto-repeated in this update
	public static boolean[] keysTriggered = new boolean[19];
	// keysJustPressed: newly pressed in this update
	public static boolean[] keysJustPressed = new boolean[19];
	// keysHeld: held down
	public static boolean[] keysHeld = new boolean[19];
	// keysRepeating: auto-repeat has started
	public static boolean[] keysRepeating = new boolean[19];
	// updates since the last auto-repeat
	public static int[] keysRepeatTimer = new int[19];
	// A release that came before any update took its press; the next update applies it.
	private boolean releasePending;
	/**
	 * String table loaded from a resource numbered from 117 by InitResource or swithStage. It is
	 * null if loading failed before the count was read.
	 */
	public static String[] strings = null;
	/**
	 * Shared buffer that every loadPak call overwrites from index 0 with a whole pak; 55660 is the
	 * largest entry in fileLength, so any pak fits.
	 */
	public static byte[] dataByte;
	/**
	 * Log that load and wrap failures append to. Because it starts as null, Java string
	 * concatenation makes the first entry begin with the text "null".
	 */
	public static String debugLog = null;

	public static int nSoundEnable = 0;

	// Crc32
	int[] crctab = new int[256];

	/**
	 * Selects the string table: InitResource loads resource 117 + 5 * languageIndex and swithStage
	 * loads 117 + languageIndex.
	 */
	private static int languageIndex = 0;

	// Secret code.
	public static final int[] secretCode = {42, 35, 50, 48, 48, 57};
	/**
	 * Progress flags for the secret sequence: entry k becomes 1 once the k-th code has been
	 * matched in order, and secretListIndex is the next position to match.
	 */
	private int[] secretList = {0, 0, 0, 0, 0, 0};
	private int secretListIndex = 0;

	// Triples of (pak number, offset, length) per resource file
	public static final int[] indexList =
	{
		0, 0, 10565, 0, 10565, 14976, 0, 25541, 14921, 0, 40462, 15198, 1, 0, 1563, 1, 1563,
		140, 2, 0, 5125, 2, 5125, 975, 2, 6100, 928, 2, 7028, 1393, 2, 8421, 1271, 2, 9692, 218, 2, 9910, 184, 2,
		10094, 184, 2, 10278, 707, 2, 10985, 936, 2, 11921, 2771, 2, 14692, 3226, 3, 0, 1035, 4, 0, 456, 4, 456,
		278, 4, 734, 3033, 4, 3767, 3635, 4, 7402, 3402, 5, 0, 1876, 5, 1876, 2860, 6, 0, 8479, 6, 8479, 3593, 6,
		12072, 3682, 6, 15754, 3753, 6, 19507, 3675, 7, 0, 3241, 7, 3241, 2075, 7, 5316, 3905, 7, 9221, 1762, 7,
		10983, 572, 7, 11555, 5281, 7, 16836, 1705, 7, 18541, 3874, 7, 22415, 678, 7, 23093, 584, 8, 0, 8132, 8,
		8132, 1654, 8, 9786, 4238, 8, 14024, 1561, 8, 15585, 339, 8, 15924, 5894, 8, 21818, 1688, 8, 23506, 1612, 8,
		25118, 272, 8, 25390, 562, 8, 25952, 1607, 9, 0, 1421, 9, 1421, 1072, 9, 2493, 2980, 9, 5473, 2576, 9, 8049,
		1883, 9, 9932, 2421, 9, 12353, 3178, 9, 15531, 685, 9, 16216, 580, 9, 16796, 644, 9, 17440, 982, 9, 18422,
		771, 9, 19193, 723, 9, 19916, 3827, 9, 23743, 9649, 9, 33392, 1416, 9, 34808, 1197, 9, 36005, 1354, 10, 0,
		482, 10, 482, 548, 10, 1030, 574, 10, 1604, 1136, 10, 2740, 146, 10, 2886, 146, 10, 3032, 254, 10, 3286,
		146, 10, 3432, 146, 10, 3578, 146, 10, 3724, 146, 10, 3870, 130, 10, 4000, 146, 10, 4146, 164, 10, 4310,
		146, 10, 4456, 146, 10, 4602, 242, 10, 4844, 146, 10, 4990, 272, 10, 5262, 146, 10, 5408, 194, 10, 5602,
		162, 10, 5764, 146, 10, 5910, 146, 10, 6056, 146, 10, 6202, 236, 10, 6438, 146, 10, 6584, 236, 10, 6820,
		146, 10, 6966, 164, 10, 7130, 236, 10, 7366, 164, 10, 7530, 164, 10, 7694, 254, 10, 7948, 202, 10, 8150,
		244, 10, 8394, 244, 10, 8638, 308, 10, 8946, 416, 10, 9362, 274, 11, 0, 353, 11, 353, 416, 11, 769, 398, 11,
		1167, 377, 11, 1544, 399, 11, 1943, 353, 11, 2296, 390, 11, 2686, 3757, 11, 6443, 4570, 11, 11013, 4155, 11,
		15168, 4177, 11, 19345, 4087, 11, 23432, 4012, 11, 27444, 4345, 11, 31789, 954, 11, 32743, 1241, 11, 33984,
		1109, 11, 35093, 1163, 11, 36256, 1133, 11, 37389, 1058, 11, 38447, 1169
	};

	/**
	 * Byte length of each pak file, indexed by the pak number taken from indexList; loadPak reads
	 * exactly this many bytes.
	 */
	public static final int[] fileLength = {55660, 1703, 17918, 1035, 10804, 4736, 23182, 23677, 27559, 37359, 9636, 39616};

	/**
	 * Sets languageIndex and reloads strings from resource 117 + languageIndex. strings is nulled
	 * first so the old table can be collected before the new one is read.
	 */
	public final void swithStage(int nStagePage)
	{
		ResourceCanvas.languageIndex = nStagePage;
		ResourceCanvas.strings = null;
		ResourceCanvas.strings = loadStrings(117 + ResourceCanvas.languageIndex);
	}


	/**
	 * dataByte must be allocated before loadStrings runs, because loadPak reads into it. The CRC
	 * table is only needed later, by applyPalette.
	 */
	public final void InitResource()
	{
		dataByte = new byte[55660];
		strings = loadStrings(117 + 5 * languageIndex);
		buildCrcTable();
	}


	/**
	 * Turns one key's raw flags into per-update states. Release is applied before press, so a key
	 * released and pressed within one update ends up held. A held key triggers on its press
	 * update, then after 6 more updates, then every 3: pressed at update 1 and held, it triggers
	 * at updates 1, 7, 10 and 13. The raw flags are consumed at the end.
	 */
	private static void updateKey(int key)
	{
		if (keysReleaseRaw[key])
		{
			keysJustReleased[key] = true;
			keysHeld[key] = false;
		}
		else
		{
			keysJustReleased[key] = false;
		}

		if (keysPressRaw[key])
		{
			keysJustPressed[key] = true;
			keysHeld[key] = true;
		}
		else
		{
			keysJustPressed[key] = false;
		}

		if (keysHeld[key])
		{
			keysRepeatTimer[key]++;
			if (!keysRepeating[key])
			{
				if (keysRepeatTimer[key] >= 6)
				{
					keysTriggered[key] = true;
					keysRepeatTimer[key] = 0;
					keysRepeating[key] = true;
				}
				else
				{
					keysTriggered[key] = false;
				}
			}
			else if (keysRepeatTimer[key] >= 3)
			{
				keysTriggered[key] = true;
				keysRepeatTimer[key] = 0;
			}
			else
			{
				keysTriggered[key] = false;
			}
		}
		else
		{
			keysTriggered[key] = false;
			keysRepeatTimer[key] = 0;
			keysRepeating[key] = false;
		}

		// A fresh press overrides the repeat logic above: it always triggers and restarts the
		// repeat delay.
		if (keysJustPressed[key])
		{
			keysTriggered[key] = true;
			keysRepeatTimer[key] = 0;
			keysRepeating[key] = false;
		}

		keysPressRaw[key] = false;
		keysReleaseRaw[key] = false;
	}


	/**
	 * Clears every state of one key, including raw flags not yet consumed, so a press that arrived
	 * since the last update is dropped.
	 */
	public static void resetKey(int key)
	{
		keysPressRaw[key] = false;
		keysReleaseRaw[key] = false;
		keysJustReleased[key] = false;
		keysHeld[key] = false;
		keysJustPressed[key] = false;
		keysTriggered[key] = false;
		keysRepeating[key] = false;
		keysRepeatTimer[key] = 0;
	}


	public final void resetAllKeys()
	{
		for (int i = 0; i < 19; i++)
		{
			resetKey(i);
		}
	}


	/**
	 * Key arrays are updated under the same lock that keyPressed and keyReleased take, so no event
	 * can land halfway through a pass. A deferred release is applied after the pass, so the press
	 * recorded before it counts as just pressed in this update and as released in the next.
	 */
	protected final void update()
	{
		synchronized (this)
		{
			for (int i = 0; i < 19; i++)
			{
				updateKey(i);
			}
			if (releasePending)
			{
				releasePending = false;
				clearKeys();
			}
		}

		// Each single-shot flag outlives exactly one update: the first call that sees it sets its
		// Swith partner, and the next call clears both.
		if (bKeyFire)
		{
			if (bKeyFireSwith)
			{
				bKeyFire = false;
				bKeyFireSwith = false;
			}
			else
			{
				bKeyFireSwith = true;
			}
		}

		if (bKeyLeft)
		{
			if (bKeyLeftSwith)
			{
				bKeyLeft = false;
				bKeyLeftSwith = false;
			}
			else
			{
				bKeyLeftSwith = true;
			}
		}

		if (bKeyRight)
		{
			if (bKeyRightSwith)
			{
				bKeyRight = false;
				bKeyRightSwith = false;
			}
			else
			{
				bKeyRightSwith = true;
			}
		}

		if (bKeyUp)
		{
			if (bKeyUpSwith)
			{
				bKeyUp = false;
				bKeyUpSwith = false;
			}
			else
			{
				bKeyUpSwith = true;
			}
		}

		if (bKeyDown)
		{
			if (bKeyDownSwith)
			{
				bKeyDown = false;
				bKeyDownSwith = false;
				return;
			}

			bKeyDownSwith = true;
		}
	}


	/**
	 * Drops all single-shot flags and their Swith partners at once, so none of them survives into
	 * the next update.
	 */
	public static void resetFlags()
	{
		bKeyLeft = false;
		bKeyRight = false;
		bKeyUp = false;
		bKeyDown = false;
		bKeyFire = false;
		bKeyLeftSwith = false;
		bKeyRightSwith = false;
		bKeyUpSwith = false;
		bKeyDownSwith = false;
		bKeyFireSwith = false;
	}

	/**
	 * Records a key press for update to process later. Pressing any key first marks every key as
	 * released and cancels any deferred release, so after the next update only the new key's slots
	 * are held.
	 */
	public void keyPressed(int key)
	{
		synchronized (this)
		{
			// Check for the secret code.
			if (GameScreen.screenState == 4 || GameScreen.screenState == 5)
			{
				if (secretListIndex == 0)
				{
					if (key == secretCode[secretListIndex])
					{
						secretList[secretListIndex] = 1;
						secretListIndex++;
					}
				}
				else
				{
					if ((key == secretCode[secretListIndex]) && (secretList[secretListIndex -1] == 1))
					{
						secretList[secretListIndex] = 1;

						if (secretList[secretList.length -1] == 1)
						{
							GameScreen.unlockAll();

							secretListIndex = 0;
							for (int k = 0; k < secretList.length; k++)
							{
								secretList[k] = 0;
							}
						}
						else
						{
							secretListIndex++;
						}
					}
					else
					{
						secretListIndex = 0;
						for (int k = 0; k < secretList.length; k++)
						{
							secretList[k] = 0;
						}
					}
				}
			}

			clearKeys();
			releasePending = false;
			debugLog = "key = " + key;
			// Negative codes set the direction, fire and slot 5 or 6 entries. Digit keys set their
			// own slot; '2', '4', '6' and '8' also set the matching direction, and '1' also sets
			// slot 5. Any other code leaves only the clearKeys effect.
			switch (key)
			{
				case -11:
					keysPressRaw[6] = true;
					break;

				case -7:
					keysPressRaw[6] = true;
					break;

				case -6:
					keysPressRaw[5] = true;
					break;

				// Fire
				case -5:
					// In screen state 12 fire is dropped, though the clearKeys call above has
					// still released all keys.
					if (GameScreen.screenState != 12)
					{
						keysPressRaw[4] = true;
					}
					break;

				// Down
				case -2:
					keysPressRaw[2] = true;
					break;

				// Right
				case -4:
					keysPressRaw[1] = true;
					break;

				// Up
				case -1:
					keysPressRaw[0] = true;
					break;

				// Left
				case -3:
					keysPressRaw[3] = true;
					break;

				case '2':  // '2'
					keysPressRaw[8] = true;
					keysPressRaw[0] = true;

					break;

				case '4':  // '4'
					keysPressRaw[10] = true;
					keysPressRaw[3] = true;

				 break;

				case '6':  // '6'
					keysPressRaw[12] = true;
					keysPressRaw[1] = true;

					break;

				case '8':  // '8'
					keysPressRaw[14] = true;
					keysPressRaw[2] = true;
					break;

				case '0':  // '0'
					keysPressRaw[16] = true;
					break;

				case '5':
					keysPressRaw[11] = true;
					break;

				case '3':
					keysPressRaw[9] = true;
					break;

				case '7':
					keysPressRaw[13] = true;
					break;

				case '9':
					keysPressRaw[15] = true;
					break;

				case '*':  // '*'
					keysPressRaw[17] = true;
					break;

				case '1':
					keysPressRaw[7] = true;
					keysPressRaw[5] = true;
					break;
			}
		}
	}


	/**
	 * Cancels pending presses and flags every key as released, so the next update turns held keys
	 * into just-released ones.
	 */
	public static void clearKeys()
	{
		for (int i = 0; i < 19; i++)
		{
			keysPressRaw[i] = false;
			keysReleaseRaw[i] = true;
		}
	}

	/**
	 * Releasing any key releases all keys. Clearing while a press is still waiting for update
	 * would drop that press, so in that case the release is deferred to the end of the next
	 * update.
	 */
	public void keyReleased(int key)
	{
		synchronized (this)
		{
			if (key == -11)
			{
				keysReleaseRaw[6] = false;
			}
			for (int i = 0; i < 19; i++)
			{
				if (keysPressRaw[i])
				{
					releasePending = true;
					return;
				}
			}
			clearKeys();
		}
	}


	/**
	 * Reads a big-endian int count followed by that many readUTF strings, each a length-prefixed
	 * modified UTF-8 string, and turns no-break spaces ('\240', code 160) into plain spaces. On
	 * any failure it prints the error and returns the array filled so far, or null if the count
	 * was never read.
	 */
	public final String[] loadStrings(int i)
	{
		DataInputStream dis = null;
		String entry = null;
		String ret[] = null;
		try
		{
			ByteArrayInputStream src = new ByteArrayInputStream(readResource(i));
			dis = new DataInputStream(src);
			int count = dis.readInt();
			ret = new String[count];
			int index = 0;
			// readUTF never returns null, so the loop ends either at the count or through an
			// exception at the end of the data.
			while (index < count && (entry = dis.readUTF()) != null)
			{
				ret[index] = entry.replace('\240', ' ');
				index++;
			}
			dis.close();
			src.close();
		}
		catch (IOException ioe)
		{
			System.out.println("IO during ReadUTFStrings: " + ioe.toString());
		}
		catch (Exception ex)
		{
			System.out.println("Exception during ReadUTFStrings: " + ex.toString());
		}

		return ret;
	}


	public final Image getImage(int i)
	{
		return loadImage(i, null);
	}


	/**
	 * Loads the pak, optionally recolours the PNG bytes in dataByte, then decodes the range given
	 * by indexList. loadPak rereads the pak on every call, so a recolouring never carries over to
	 * the next load. palette holds groups of six ints (old red, green, blue, then new red, green,
	 * blue); a length not divisible by 6 is ignored. Returns null on failure after logging it.
	 */
	public final Image loadImage(int i, int[] palette)
	{
		Image ret = null;
		int tableIndex = i * 3;
		int pngOffset = indexList[tableIndex + 1];
		int pngLength = indexList[tableIndex + 2];

		try
		{
			loadPak(i);
			if (palette != null)
			{
				if (palette.length % 6 == 0)
				{
					try
					{
						applyPalette(pngOffset, pngLength, palette, dataByte);
					}
					catch (Exception ex)
					{
						System.out.println("Error in pallette change " + ex);
					}
				}
			}

			ret = Image.createImage(dataByte, indexList[i * 3 + 1], indexList[i * 3 + 2]);
		}
		catch (IllegalArgumentException arg0)
		{
			ResourceCanvas.debugLog = ResourceCanvas.debugLog + "<E> nFile=" + i + "imageData is malformatted or otherwise cannot be decoded." + arg0.toString();
			System.out.println("LoadImage : " + arg0.toString()); //not formated picture
		}
		catch (ArrayIndexOutOfBoundsException arg0)
		{
			//image offset not valid
			ResourceCanvas.debugLog = ResourceCanvas.debugLog + "<E> nFile=" + i + "imageOffset and imageLength specify an invalid range." + arg0.toString();
			System.out.println("LoadImage : " + arg0.toString());
		}
		catch (Exception exc)
		{
			System.out.println("<E1115>" + i + ": " + exc.toString());
			ResourceCanvas.debugLog = ResourceCanvas.debugLog + "<E1115>" + i + ": " + exc.toString();
			System.out.println("LoadImage : " + exc.toString());
		}

		if (ret == null)
		{
			System.out.println("Image not loaded : " + i);
			ResourceCanvas.debugLog = ResourceCanvas.debugLog + "image not loaded " + i;
		}
		return ret;
	}


	/**
	 * Edits a PNG held in dataArr between pngOffset and pngOffset + pngLength. pos starts 12 bytes
	 * in, past the 8-byte signature and the first chunk's 4-byte length, so it points at the first
	 * chunk type. Each step reads the big-endian length stored just before the type and jumps 12 +
	 * length bytes: type, data, CRC and the next chunk's length. A 13-byte first chunk moves pos
	 * from pngOffset + 12 to pngOffset + 37.
	 */
	private void applyPalette(int pngOffset, int pngLength, int[] new_palette, byte[] dataArr)
	{
		int pos = pngOffset + 12;
		//12 is size of header
		int plte_length = 0;
		int chunkLength = 0;
		for (; pos + 4 < pngLength + pngOffset && (dataArr[pos] != 80 || dataArr[pos + 1] != 76 || dataArr[pos + 2] != 84 || dataArr[pos + 3] != 69); pos += 12 + chunkLength)
		{
			plte_length = 0;
			for (int j = 3; j >= 0; j--)
			{
				// Builds the big-endian chunk length from the four bytes preceding the type field
				// at pos.
				plte_length |= (dataArr[(pos - j) - 1] & 0xff) << j * 8;
			}

			chunkLength = plte_length;
		}

		if (pos >= pngLength + pngOffset)
		{
			// no PLTE
			return;
		}

		// offset of the PLTE length field
		int plteLengthPos = pos - 4;
		plte_length = ((dataArr[plteLengthPos] & 0xff) << 24) + ((dataArr[plteLengthPos + 1] & 0xff) << 16) + ((dataArr[plteLengthPos + 2] & 0xff) << 8) + ((dataArr[plteLengthPos + 3] & 0xff) << 0);

		// Skips the type field, so pos points at the first palette byte.
		pos += 4;

		// Steps three bytes (one RGB entry) at a time and rewrites entries that match an old
		// colour. The scan does not stop at the chunk end; it runs on until pos reaches a fixed
		// four-byte marker, and the +1 and +2 checks land pos on the marker when the marker is not
		// a multiple of three bytes ahead.
		while (dataArr[pos] != 116 || dataArr[pos + 1] != 82 || dataArr[pos + 2] != 78 || dataArr[pos + 3] != 83)
		{
			boolean wasModified = false;

			for (int k = 0; k < new_palette.length; k += 6)
			{
				if (dataArr[pos] == (byte)(new_palette[k]) && dataArr[pos + 1] == (byte)(new_palette[k+1]) && dataArr[pos + 2] == (byte)(new_palette[k+2]))
				{
					dataArr[pos] = (byte)(new_palette[k+3]);
					dataArr[pos+1] = (byte)(new_palette[k+4]);
					dataArr[pos+2] = (byte)(new_palette[k+5]);
				}
			}
			if (dataArr[pos + 1] == 116 && dataArr[pos + 2] == 82 && dataArr[pos + 3] == 78 && dataArr[pos + 4] == 83)
			{
				pos++;
				wasModified = true;
			}
			if (dataArr[pos + 2] == 116 && dataArr[pos + 3] == 82 && dataArr[pos + 4] == 78 && dataArr[pos + 5] == 83)
			{
				pos += 2;
				wasModified = true;
			}
			if (!wasModified)
			{
				pos += 3;
			}
		}



		// Following the PNG chunk layout, the CRC covers the four type bytes plus plte_length data
		// bytes and is written big-endian directly after the data.
		int crc = crc32(dataArr, plteLengthPos + 4, plte_length + 4, -1);
		dataArr[plteLengthPos + 4 + plte_length + 4] = (byte)(crc >> 24 & 0xff);
		dataArr[plteLengthPos + 4 + plte_length + 4 + 1] = (byte)(crc >> 16 & 0xff);
		dataArr[plteLengthPos + 4 + plte_length + 4 + 2] = (byte)(crc >> 8 & 0xff);
		dataArr[plteLengthPos + 4 + plte_length + 4 + 3] = (byte)(crc >> 0 & 0xff);

		return;
	}





	/**
	 * Fills crctab with the byte table for the reflected CRC-32 polynomial 0xedb88320, the one PNG
	 * uses. crc32 reads this table, so this method must run first, as InitResource does.
	 */
	private void buildCrcTable()
	{
		for (int i = 0; i < 256; i++)
		{
			int c = i;
			for (int k = 8; --k >= 0;)
			{
				if ((c & 1) != 0)
				{
					c = 0xedb88320 ^ (c >>> 1);
				}
				else
				{
					c = c >>> 1;
				}
			}
			crctab[i] = c;
		}
	}


	/**
	 * Table-driven CRC-32 over len bytes starting at off. Passing -1 starts a new checksum; any
	 * other crc is taken as a previous result and un-inverted here, so the run continues across
	 * calls. The final inversion matches the standard.
	 */
	public final int crc32(byte buf[], int off, int len, int crc)
	{
		int offset = off;
		int c = crc;
		if (crc != -1)
		{
			c = crc ^ 0xffffffff;
		}
		while (len-- != 0)
		{
			// The byte is sign-extended when xored, but the & 0xff mask keeps the table index
			// within 0..255.
			c = crctab[(c ^ buf[offset++]) & 0xff] ^ (c >>> 8);
		}
		return ~c;
	}


	/**
	 * Copies the resource's range out of dataByte into a new array, so the result stays valid
	 * after later loads overwrite the buffer.
	 */
	public final byte[] readResource(int i)
	{
		byte[] bytes = new byte[indexList[i * 3 + 2]];
		loadPak(i);
		System.arraycopy(dataByte, indexList[i * 3 + 1], bytes, 0, indexList[i * 3 + 2]);
		return bytes;
	}


	/**
	 * Draws cell (nFrameX, nFrameY) of an image split into an nHorzNum by nVertNum grid, with the
	 * cell's top-left at (nX, nY). The clip is narrowed to the cell intersected with the current
	 * clip, and the whole image is drawn shifted so only that cell shows; the caller's clip is
	 * then restored. For a 64x32 image in a 4x2 grid the cells are 16x16, so cell (2, 1) placed at
	 * (100, 50) draws the image at (68, 34).
	 */
	public static void drawFrame(Graphics g, int nX, int nY, int nHorzNum, int nVertNum, int nFrameX, int nFrameY, Image image)
	{
		int iClipX = g.getClipX();
		int iClipY = g.getClipY();
		int iClipWidth = g.getClipWidth();
		int iClipHeight = g.getClipHeight();
		int iFrameWidth = image.getWidth() / nHorzNum;
		int iFrameHeight = image.getHeight() / nVertNum;

		int x = nX;
		int y = nY;
		int w = iFrameWidth;
		int h = iFrameHeight;
		if (x < iClipX)
		{
			w = iFrameWidth - (iClipX - x); // decrement clip's width by the amount
			x = iClipX;
		}

		int xDiff = (x + w) - (iClipX + iClipWidth); // determine if clip's right is outside of panel's right
		if (xDiff > 0)
			w = w - xDiff; // decrement clip's width by the amount

		if (y < iClipY)
		{
			h = iFrameHeight - (iClipY - y); // decrement clip's height by the amount
			y = iClipY;
		}

		int yDiff = (y + h) - (iClipY + iClipHeight); // determine if clip's bottom is outside of panel's bottom
		if (yDiff > 0)
			h = h - yDiff; // decrement clip's height by the amount


		if (w > 0 && h > 0)
		{
			// shrink clip by the intersection
			g.setClip(x, y, w, h);
			g.drawImage(image, nX - nFrameX * iFrameWidth, nY - nFrameY * iFrameHeight, Graphics.TOP | Graphics.LEFT);

			// reset clip to the original values
			g.setClip(iClipX, iClipY, iClipWidth, iClipHeight);
		}
	}


	/**
	 * Uses the same cell arithmetic as drawFrame, but replaces the clip with the cell rectangle
	 * and leaves it set, so later drawing stays confined to the cell until the caller sets a new
	 * clip.
	 */
	public static void drawTile(Graphics g, int nX, int nY, int nHorzNum, int nVertNum, int nFrameX, int nFrameY, Image image)
	{
		int iFrameWidth = image.getWidth() / nHorzNum;
		int iFrameHeight = image.getHeight() / nVertNum;
		g.setClip(nX, nY, iFrameWidth, iFrameHeight);
		g.drawImage(image, nX - nFrameX * iFrameWidth, nY - nFrameY * iFrameHeight, Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * Width that wrapTextInto compares against its limit: the font's string width plus a fixed 11
	 * pixels.
	 */
	public static int textWidth(Font fnt, String sText)
	{
		return 11 + fnt.stringWidth(sText);
	}

	/**
	 * Reads the entire pak into dataByte from offset 0; dataByte must be at least as large as the
	 * largest pak (55660 bytes). Errors are only appended to debugLog.
	 */
	public final void loadPak(int nFileNumber)
	{
		// The first value of each indexList triple picks the pak; the whole pak is read even when
		// only one resource from it is needed.
		int pakNumber = indexList[nFileNumber * 3];
		int pakLength = fileLength[pakNumber];
		String pakPath = "/pak" + pakNumber + ".dat";
		InputStream pakStream;
		DataInputStream pakInputStream;

		try
		{
			pakStream = getClass().getResourceAsStream(pakPath);
			pakInputStream = new DataInputStream(pakStream);

			try
			{
				pakInputStream.readFully(dataByte, 0, pakLength);
			}
			catch (Exception e)
			{
				ResourceCanvas.debugLog = ResourceCanvas.debugLog + "<E>readFully(); " + e.toString();
			}

			pakInputStream.close();
		}
		catch (Exception e)
		{
			ResourceCanvas.debugLog = ResourceCanvas.debugLog + "<E>" + e.toString();
		}
	}

	/**
	 * Returns a value from 0 to nrnd - 1 for nrnd >= 1. The absolute value of a random int is
	 * reduced modulo nrnd + 1, and a zero remainder is redrawn; for nrnd = 4 the remainders 1..4
	 * give results 0..3. The tenth draw returns 0 whatever it yields, which makes 0 slightly more
	 * likely.
	 */
	public static int randomInt(int nrnd)
	{
		int i = 0;
		int nRet = 0;

		while (nRet == 0 && i < 10)
		{
			// absolute value
			int ia = rand.nextInt();
			if (ia < 0)
				ia = -ia;

			nRet = ia % (nrnd + 1);
			if (++i == 10)
			{
				// too many attempts
				return 0;
			}
		}
		return nRet - 1;
	}


	public static void SetSeed(long lSeed)
	{
		rand.setSeed(lSeed);
	}


	/**
	 * Ends each string with a newline, so every table entry starts a new line.
	 */
	public final void showStrings(int nFileID, int nTxtWidth)
	{
		showTextTable(nFileID, nTxtWidth, true);
	}


	/**
	 * Joins every string of the table, optionally ending each with a newline, and wraps the result
	 * into textLines at wrapWidth pixels.
	 */
	public final void showTextTable(int nFileID, int wrapWidth, boolean addNewline)
	{
		int stringIndex = 0;
		StringBuffer strBuff;
		String strTest;
		String str[];
		str = loadStrings(nFileID);
		strBuff = new StringBuffer();

		for(stringIndex = 0; stringIndex < str.length; stringIndex++)
		{
			if(addNewline)
			{
				strTest = str[stringIndex] + "\n";
				strBuff.append(strTest);
			}
			else
			{
				strBuff.append(str[stringIndex]);
			}
		}
		wrapText(strBuff.toString(), wrapWidth);
	}


	public static void wrapText(String sText, int wrapWidth)
	{
		textLines = new Vector();
		textScrollY = 0;
		wrapTextInto(sText, wrapWidth, textLines, font);
	}


	/**
	 * Breaks text into lines appended to strList. '\r' is dropped, '\n' ends a line, an empty line
	 * is stored as a single space, and leading spaces of a line are skipped. Width is checked only
	 * once the buffer held at least 6 characters before the current one. When the width reaches
	 * the limit, the line is cut at the last space after index 0 and the space is dropped; with no
	 * such space the whole buffer is stored, splitting the word.
	 */
	public static void wrapTextInto(String text, int nTTotalWidth, Vector strList, Font fnt)
	{
		StringBuffer cstr = new StringBuffer();
		int len = 0;

		int i = 0;
		int currentSz = 0;

		len = text.length();
		try
		{
			if (len > 0)
			{
				char chars[] = text.toCharArray();
				for (i = 0; i < len;)
				{
					int c = chars[i];
					currentSz = cstr.length();
					switch (c)
					{
						case 13: // '\r'
							// strip off
							break;

						case 10: // '\n'
							if (cstr.length() > 0)
							{
								// Add the String to the strings Vector
								strList.addElement(cstr.toString());
								cstr = new StringBuffer();
							}
							else
							{
								strList.addElement(new String(" "));
							}
							break;

						default:
							if (currentSz == 0 && (char)c == ' ')
								break;

							cstr.append((char)c);
							if (currentSz >= 6)
							{
								String str = cstr.toString();
								if (textWidth(fnt, str) >= nTTotalWidth)
								{
									// a line is full
									int nPos = str.lastIndexOf(' ');
									if (nPos > 0)
									{
										strList.addElement(str.substring(0, nPos));
										nPos++;
									}
									else
									{
										nPos = cstr.length();
										strList.addElement(str);
									}
									// Keeps the text after the break, the word still being built,
									// as the start of the next line; with no space the buffer
									// empties.
									cstr.delete(0, nPos);
								}
							}
							break;
					}
					i++;
				}

				// there may be some text in the buffer
				if (cstr.length() > 0)
				{
					strList.addElement(cstr.toString());
				}
			}
		}
		catch (Exception e)
		{
			ResourceCanvas.debugLog = ResourceCanvas.debugLog + "<Exception: " + e.toString() + ">";
		}
	}


	/**
	 * Undoes every translation on g, moving the origin back to the top-left of the drawing
	 * surface.
	 */
	public static void resetTranslate(Graphics g)
	{
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}


	/**
	 * g.translate adds to the current translation, so the origin lands at (x, y) only after
	 * resetTranslate. originX and originY keep the values passed, not the resulting origin.
	 */
	public static void setOrigin(Graphics g, int x, int y)
	{
		originX = x;
		originY = y;
		g.translate(originX, originY);
	}
}
