/*
 * Base full-screen MIDP canvas for a game, built on the Nokia FullCanvas, that turns raw key
 * events into per-frame key states, loads packed resources and wraps text. keyPressed and
 * keyReleased hold the canvas lock while they record raw marks in keyDown and keyUp. updateFrame,
 * called once per frame, turns those marks into just-pressed, held, just-released and auto-repeat
 * flags for 19 slots, and it also ages five one-frame pulse flags. Resources live in pak files:
 * imageTable maps a resource id to a pak index, an offset and a length, loadPak fills the shared
 * pakData buffer and caches each pak, and readStrings and loadImage decode from that buffer.
 * initResources must run before any loading, because it allocates pakData and fills the CRC table
 * that palette recoloring uses.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract, so a subclass supplies paint. All input, cache and text state is static and shared by
 * every instance.
 */
abstract class GameCanvas extends FullCanvas
{
    public static int stateA;
    public static int stateB;
    /**
     * Last origin passed to setOrigin. These values are only recorded; the Graphics translation is
     * what takes effect.
     */
    private static int offsetX = 0;
    private static int offsetY = 0;
    public static Random random = new Random();
    /**
     * Output of wrapText, one wrapped line per element, replaced with a new Vector on every call.
     */
    public static Vector textLines;
    /**
     * Reset to zero by wrapText and not advanced anywhere in this class.
     */
    public static int lineCount;
    /**
     * Font used by wrapText to measure widths, so it must be set before wrapText is called.
     */
    public static Font font;
    public static int pageIndex;
    public static long startTime;
    public static long pauseTime;
    public static long elapsedTime;
    /**
     * Pulse flags are set true elsewhere. Each stays true through one updateFrame tick and is
     * cleared by the next; the matching On flag records that the first tick has passed.
     */
    public static boolean pulseA;
    public static boolean pulseB;
    public static boolean pulseC;
    public static boolean pulseD;
    public static boolean pulseE;
    public static boolean pulseAOn;
    public static boolean pulseBOn;
    public static boolean pulseCOn;
    public static boolean pulseDOn;
    public static boolean pulseEOn;
    /**
     * Raw press and release marks, 19 slots, written by the key handlers and cleared by
     * updateKeyState once a frame has consumed them.
     */
    public static boolean[] keyDown;
    /**
     * Set by keyReleased when a press has not yet been consumed, so updateFrame issues the release
     * only after that press is seen.
     */
    private boolean releasePending;
    public static boolean[] keyUp;
    /**
     * True only in the frame that consumes a press.
     */
    public static boolean[] keyJustDown;
    /**
     * True from the frame that consumes a press until the frame that consumes a release.
     */
    public static boolean[] keyHeld;
    /**
     * True only in the frame that consumes a release.
     */
    public static boolean[] keyJustUp;
    /**
     * True on the press frame and on each auto-repeat frame while the key is held.
     */
    public static boolean[] keyTriggered;
    /**
     * Whether the longer first repeat delay has already elapsed for the slot.
     */
    public static boolean[] repeatStarted;
    /**
     * Frames counted since the last trigger while the slot is held.
     */
    public static int[] holdCounter;
    public static String[] strings;
    /**
     * Shared scratch buffer that holds the most recently loaded pak. Any loadPak call overwrites
     * it, so offsets into it stay valid only until the next load.
     */
    public static byte[] pakData;
    /**
     * Appended diagnostic text. Because it starts as null, the first append puts the text null in
     * front, and keyPressed replaces the whole log with the latest key code.
     */
    public static String errorLog;
    /**
     * Maps a pak index to its own copy of that pak's bytes. Entries are added on first load and
     * never removed here.
     */
    public static Hashtable pakCache;
    /**
     * Decoded images, keyed by resource id, or by id plus a color offset for recolored copies.
     */
    public static Hashtable imageCache;
    public static int loadCount;
    /**
     * Filled by initCrcTable. crc32 reads it, so it stays all zero until initResources runs.
     */
    int[] crcTable = new int[256];
    private static int stringSetIndex;
    /**
     * Key code sequence checked in keyPressed. Its length must equal the length of cheatMatch,
     * because completion is tested on the last cheatMatch flag.
     */
    public static final int[] cheatCode;
    /**
     * One flag for each sequence position matched so far.
     */
    private int[] cheatMatch = { 0, 0, 0, 0, 0, 0 };
    /**
     * Position in cheatCode of the next expected key.
     */
    private int cheatIndex = 0;
    /**
     * Triples of pak index, byte offset within the pak and byte length, read at index id times
     * three.
     */
    public static final int[] imageTable;
    /**
     * Byte size of each pak, read by pak index. The first entry is the largest, and initResources
     * allocates pakData at that size.
     */
    public static final int[] pakSizes;
    
    /**
     * Remembers the set number and loads resource 178 + n as the current strings. Setting strings
     * to null first drops the reference to the old array before the new one is read.
     */
    public final void loadStringSet(final int n) {
        GameCanvas.stringSetIndex = n;
        GameCanvas.strings = null;
        GameCanvas.strings = this.readStrings(178 + GameCanvas.stringSetIndex);
    }
    
    /**
     * Allocates the shared buffer at the largest pak size, loads string resource 178 + 5 times
     * stringSetIndex, then fills the CRC table. It must come before any loadPak, readStrings or
     * loadImage call.
     */
    public final void initResources() {
        GameCanvas.pakData = new byte[90919];
        GameCanvas.strings = this.readStrings(178 + 5 * GameCanvas.stringSetIndex);
        this.initCrcTable();
    }
    
    /**
     * Turns one slot's raw marks into this frame's edge, held and repeat flags, then clears the
     * raw marks. The release is handled before the press, so a slot that has both marks set ends
     * the frame held. keyPressed leaves the pressed key in exactly that state after calling
     * resetKeyStates.
     */
    private static void updateKeyState(final int n) {
        // A consumed release gives a one-frame keyJustUp and ends the hold.
        if (GameCanvas.keyUp[n]) {
            GameCanvas.keyJustUp[n] = true;
            GameCanvas.keyHeld[n] = false;
        }
        else {
            GameCanvas.keyJustUp[n] = false;
        }
        if (GameCanvas.keyDown[n]) {
            GameCanvas.keyJustDown[n] = true;
            GameCanvas.keyHeld[n] = true;
        }
        else {
            GameCanvas.keyJustDown[n] = false;
        }
        // Trace for a press consumed in frame 0: frame 0 triggers and the counter restarts at 0,
        // frames 1 to 5 count up without triggering, frame 6 triggers and starts repeating, and
        // frames 9, 12 and so on trigger again.
        if (GameCanvas.keyHeld[n]) {
            ++GameCanvas.holdCounter[n];
            // first repeat after 6 frames, then every 3 frames
            if (!GameCanvas.repeatStarted[n]) {
                if (GameCanvas.holdCounter[n] >= 6) {
                    GameCanvas.keyTriggered[n] = true;
                    GameCanvas.holdCounter[n] = 0;
                    GameCanvas.repeatStarted[n] = true;
                }
                else {
                    GameCanvas.keyTriggered[n] = false;
                }
            }
            else if (GameCanvas.holdCounter[n] >= 3) {
                GameCanvas.keyTriggered[n] = true;
                GameCanvas.holdCounter[n] = 0;
            }
            else {
                GameCanvas.keyTriggered[n] = false;
            }
        }
        else {
            // Not held, so the repeat timing is cleared and the next press starts fresh.
            GameCanvas.keyTriggered[n] = false;
            GameCanvas.holdCounter[n] = 0;
            GameCanvas.repeatStarted[n] = false;
        }
        // The press frame always triggers and restarts the first delay, overriding whatever the
        // counting above decided.
        if (GameCanvas.keyJustDown[n]) {
            GameCanvas.keyTriggered[n] = true;
            GameCanvas.holdCounter[n] = 0;
            GameCanvas.repeatStarted[n] = false;
        }
        // Clearing the raw marks means each press or release is seen in exactly one frame.
        GameCanvas.keyDown[n] = false;
        GameCanvas.keyUp[n] = false;
    }
    
    /**
     * Wipes raw and derived state for one slot, so nothing fires for it until a new press arrives.
     */
    public static void clearKeyState(final int n) {
        GameCanvas.keyDown[n] = false;
        GameCanvas.keyUp[n] = false;
        GameCanvas.keyJustDown[n] = false;
        GameCanvas.keyHeld[n] = false;
        GameCanvas.keyJustUp[n] = false;
        GameCanvas.keyTriggered[n] = false;
        GameCanvas.repeatStarted[n] = false;
        GameCanvas.holdCounter[n] = 0;
    }
    
    /**
     * Clears all 19 slots, dropping held keys and any presses not yet consumed.
     */
    public final void clearAllKeyStates() {
        for (int i = 0; i < 19; ++i) {
            clearKeyState(i);
        }
    }
    
    /**
     * Per-frame tick, to be called once per game frame before input is read. The key pass runs
     * under the same lock as the key handlers, so a press cannot land halfway through the 19-slot
     * loop.
     */
    protected final void updateFrame() {
        synchronized (this) {
            for (int i = 0; i < 19; ++i) {
                updateKeyState(i);
            }
            // A release deferred by keyReleased is issued now, after the pending press was
            // consumed above. resetKeyStates marks every slot released, and the next tick turns
            // that into keyJustUp.
            if (this.releasePending) {
                this.releasePending = false;
                resetKeyStates();
            }
        }
        // Each pulse lasts two ticks: the first tick sets its On flag and the second clears both.
        // A pulse set between two ticks is still true after the next tick and is gone after the
        // one that follows.
        if (GameCanvas.pulseE) {
            if (GameCanvas.pulseEOn) {
                GameCanvas.pulseE = false;
                GameCanvas.pulseEOn = false;
            }
            else {
                GameCanvas.pulseEOn = true;
            }
        }
        if (GameCanvas.pulseC) {
            if (GameCanvas.pulseCOn) {
                GameCanvas.pulseC = false;
                GameCanvas.pulseCOn = false;
            }
            else {
                GameCanvas.pulseCOn = true;
            }
        }
        if (GameCanvas.pulseD) {
            if (GameCanvas.pulseDOn) {
                GameCanvas.pulseD = false;
                GameCanvas.pulseDOn = false;
            }
            else {
                GameCanvas.pulseDOn = true;
            }
        }
        if (GameCanvas.pulseA) {
            if (GameCanvas.pulseAOn) {
                GameCanvas.pulseA = false;
                GameCanvas.pulseAOn = false;
            }
            else {
                GameCanvas.pulseAOn = true;
            }
        }
        if (GameCanvas.pulseB) {
            if (GameCanvas.pulseBOn) {
                GameCanvas.pulseB = false;
                GameCanvas.pulseBOn = false;
            }
            else {
                GameCanvas.pulseBOn = true;
            }
        }
    }
    
    /**
     * Clears all five pulses and their On flags at once, cancelling any pulse partway through.
     */
    public static void resetFlags() {
        GameCanvas.pulseC = false;
        GameCanvas.pulseD = false;
        GameCanvas.pulseA = false;
        GameCanvas.pulseB = false;
        GameCanvas.pulseE = false;
        GameCanvas.pulseCOn = false;
        GameCanvas.pulseDOn = false;
        GameCanvas.pulseAOn = false;
        GameCanvas.pulseBOn = false;
        GameCanvas.pulseEOn = false;
    }
    
    /**
     * Event-thread handler that records a press as raw marks for updateFrame to consume. Holding
     * the canvas lock keeps it from interleaving with updateFrame or keyReleased.
     */
    public void keyPressed(final int n) {
        synchronized (this) {
            // typing the cheat key sequence in state 4 or 5 enables the cheat
            if (Log.gameState == 4 || Log.gameState == 5) {
                // The first key of the sequence must match cheatCode[0]; any other key leaves
                // progress at zero.
                if (this.cheatIndex == 0) {
                    if (n == GameCanvas.cheatCode[this.cheatIndex]) {
                        this.cheatMatch[this.cheatIndex] = 1;
                        ++this.cheatIndex;
                    }
                }
                else if (n == GameCanvas.cheatCode[this.cheatIndex] && this.cheatMatch[this.cheatIndex - 1] == 1) {
                    this.cheatMatch[this.cheatIndex] = 1;
                    // Completion is tested on the last flag, so enableCheat runs once for each
                    // full sequence and progress then starts over.
                    if (this.cheatMatch[this.cheatMatch.length - 1] == 1) {
                        Log.enableCheat();
                        this.cheatIndex = 0;
                        for (int i = 0; i < this.cheatMatch.length; ++i) {
                            this.cheatMatch[i] = 0;
                        }
                    }
                    else {
                        ++this.cheatIndex;
                    }
                }
                else {
                    // A wrong key drops all progress, and that key is not checked again as a
                    // possible first key.
                    this.cheatIndex = 0;
                    for (int j = 0; j < this.cheatMatch.length; ++j) {
                        this.cheatMatch[j] = 0;
                    }
                }
            }
            int gameAction = 0;
            // Only one key is tracked at a time. Every slot is marked released, then the new key's
            // press mark is set, and because updateKeyState handles release before press, only
            // this slot stays held.
            resetKeyStates();
            // A new press cancels any release deferred for the previous key, since resetKeyStates
            // above has already released every slot.
            this.releasePending = false;
            GameCanvas.errorLog = new StringBuffer().append("key = ").append(n).toString();
            // Fixed negative codes and the standard MIDP number-pad codes map to fixed slots (48
            // to 57 for digits 0 to 9, 42 for star, 35 for pound). Keys 2, 4, 6 and 8 also set
            // direction slots 0, 3, 1 and 2, and key 1 also sets slot 4, matching the game-action
            // mapping below.
            switch (n) {
                case -5: {
                    GameCanvas.keyDown[4] = true;
                    break;
                }
                // This code is accepted but sets no slot.
                case -10: {
                    break;
                }
                case -6: {
                    GameCanvas.keyDown[5] = true;
                    break;
                }
                case -7: {
                    GameCanvas.keyDown[6] = true;
                    break;
                }
                case 42: {
                    GameCanvas.keyDown[17] = true;
                    break;
                }
                case 48: {
                    GameCanvas.keyDown[16] = true;
                    break;
                }
                case 49: {
                    GameCanvas.keyDown[7] = true;
                    GameCanvas.keyDown[4] = true;
                    break;
                }
                case 50: {
                    GameCanvas.keyDown[8] = true;
                    GameCanvas.keyDown[0] = true;
                    break;
                }
                case 52: {
                    GameCanvas.keyDown[10] = true;
                    GameCanvas.keyDown[3] = true;
                    break;
                }
                case 53: {
                    GameCanvas.keyDown[11] = true;
                    break;
                }
                case 54: {
                    GameCanvas.keyDown[12] = true;
                    GameCanvas.keyDown[1] = true;
                    break;
                }
                case 51: {
                    GameCanvas.keyDown[9] = true;
                    break;
                }
                case 35: {
                    GameCanvas.keyDown[18] = true;
                    break;
                }
                case 55: {
                    GameCanvas.keyDown[13] = true;
                    break;
                }
                case 56: {
                    GameCanvas.keyDown[14] = true;
                    GameCanvas.keyDown[2] = true;
                    break;
                }
                case 57: {
                    GameCanvas.keyDown[15] = true;
                    break;
                }
                default: {
                    // If getGameAction throws, gameAction stays 0, which matches no case, so the
                    // key records nothing.
                    try {
                        gameAction = this.getGameAction(n);
                    }
                    catch (Exception ex) {}
                    // MIDP game actions UP, RIGHT, DOWN, LEFT and FIRE map to slots 0, 1, 2, 3 and
                    // 4.
                    switch (gameAction) {
                        case 1: {
                            GameCanvas.keyDown[0] = true;
                            break;
                        }
                        case 8: {
                            GameCanvas.keyDown[4] = true;
                            break;
                        }
                        case 6: {
                            GameCanvas.keyDown[2] = true;
                            break;
                        }
                        case 5: {
                            GameCanvas.keyDown[1] = true;
                            break;
                        }
                        case 2: {
                            GameCanvas.keyDown[3] = true;
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Drops presses not yet consumed and marks every slot released. The next updateKeyState pass
     * turns that into keyJustUp and ends any hold.
     */
    public static void resetKeyStates() {
        for (int i = 0; i < 19; ++i) {
            GameCanvas.keyDown[i] = false;
            GameCanvas.keyUp[i] = true;
        }
    }
    
    /**
     * Releases are global: no slot is looked up from the code, so any key release ends every hold.
     */
    public void keyReleased(final int n) {
        synchronized (this) {
            if (n == -11) {
                GameCanvas.keyUp[6] = false;
            }
            // a press that no frame has taken yet keeps its release for the next frame
            for (int i = 0; i < 19; ++i) {
                if (GameCanvas.keyDown[i]) {
                    this.releasePending = true;
                    return;
                }
            }
            resetKeyStates();
        }
    }
    
    /**
     * Decodes a string table resource, which is a big-endian int count followed by that many
     * modified UTF-8 strings as written by DataOutput. Non-breaking spaces become plain spaces.
     * After a read error the message is printed and the array is returned as filled so far, with
     * null entries after the failure point, or null if the count itself could not be read.
     */
    public final String[] readStrings(final int n) {
        String[] result = null;
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.readPakBytes(n)));
            final int count = dataInputStream.readInt();
            result = new String[count];
            for (int i = 0; i < count; ++i) {
                final String utf = dataInputStream.readUTF();
                if (utf == null) {
                    break;
                }
                result[i] = utf.replace('\u00a0', ' ');
            }
            dataInputStream.close();
        }
        catch (IOException ex) {
            System.out.println(new StringBuffer().append("IO during ReadUTFStrings: ").append(ex.toString()).toString());
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("Exception during ReadUTFStrings: ").append(ex.toString()).toString());
        }
        return result;
    }
    
    /**
     * Image without recoloring, cached by resource id.
     */
    public final Image getImage(final int n) {
        return this.loadImage(n, null);
    }
    
    /**
     * Returns a cached image or decodes one from its pak slice. With a colorMap the slice is
     * copied and its palette is rewritten in the copy, so pakData and the plain cached image are
     * left untouched.
     */
    public final Image loadImage(final int n, final int[] colorMap) {
        byte[] imageBytes = null;
        int cacheOffset = 0;
        final int tableIndex = n * 3;
        final int offset = GameCanvas.imageTable[tableIndex + 1];
        final int length = GameCanvas.imageTable[tableIndex + 2];
        Image image;
        if (colorMap != null) {
            // Recolored copies are cached under id plus the first group's target red plus its
            // target green. For example, id 20 with a first target of red 255 and green 0 is
            // cached under 275.
            cacheOffset = colorMap[3] + colorMap[4];
            image = (Image) GameCanvas.imageCache.get(new Integer(n + cacheOffset));
            imageBytes = new byte[length];
        }
        else {
            image = (Image) GameCanvas.imageCache.get(new Integer(n));
        }
        if (image == null) {
            try {
                // loadPak must run before the offsets are used, because it fills pakData with this
                // resource's pak.
                this.loadPak(n);
                // The palette is rewritten only when colorMap holds whole groups of six values.
                if (colorMap != null && colorMap.length % 6 == 0) {
                    System.arraycopy(GameCanvas.pakData, offset, imageBytes, 0, length);
                    this.recolorPalette(0, length, colorMap, imageBytes);
                }
                if (colorMap != null) {
                    image = Image.createImage(imageBytes, 0, imageBytes.length);
                }
                else {
                    // An image without recoloring decodes straight from the shared buffer at its
                    // table offset.
                    image = Image.createImage(GameCanvas.pakData, GameCanvas.imageTable[n * 3 + 1], GameCanvas.imageTable[n * 3 + 2]);
                }
            }
            catch (IllegalArgumentException ex) {
                GameCanvas.errorLog = new StringBuffer().append(GameCanvas.errorLog).append("<E> nFile=").append(n).append("imageData is malformatted or otherwise cannot be decoded.").append(ex.toString()).toString();
                System.out.println(new StringBuffer().append("LoadImage : ").append(ex.toString()).toString());
            }
            catch (ArrayIndexOutOfBoundsException ex) {
                GameCanvas.errorLog = new StringBuffer().append(GameCanvas.errorLog).append("<E> nFile=").append(n).append("imageOffset and imageLength specify an invalid range.").append(ex.toString()).toString();
                System.out.println(new StringBuffer().append("LoadImage : ").append(ex.toString()).toString());
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("<E1115>").append(n).append(": ").append(ex.toString()).toString());
                GameCanvas.errorLog = new StringBuffer().append(GameCanvas.errorLog).append("<E1115>").append(n).append(": ").append(ex.toString()).toString();
                System.out.println(new StringBuffer().append("LoadImage : ").append(ex.toString()).toString());
            }
            // Only successful decodes are cached, so a failed id is tried again on its next
            // request.
            if (image != null) {
                GameCanvas.imageCache.put(new Integer(n + cacheOffset), image);
            }
        }
        if (image == null) {
            System.out.println(new StringBuffer().append("Image not loaded : ").append(n).toString());
            GameCanvas.errorLog = new StringBuffer().append(GameCanvas.errorLog).append("image not loaded ").append(n).toString();
        }
        return image;
    }
    
    // Replaces colors in the PNG palette (colorMap holds from-RGB/to-RGB groups of six) and rewrites the PLTE chunk CRC.
    private void recolorPalette(final int start, final int length, final int[] colorMap, final byte[] data) {
        int pos;
        int chunkLength = 0;
        // pos points at a chunk's type field; the first 12 bytes are the 8-byte PNG signature plus
        // the first length field. Each pass reads the 4 bytes before pos as a big-endian length
        // and skips that length plus 12 more bytes (type, CRC and the next length field). Example:
        // an IHDR of length 13 moves pos from 12 to 37.
        for (pos = 12 + start; pos + 4 < start + length && (data[pos] != 80 || data[pos + 1] != 76 || data[pos + 2] != 84 || data[pos + 3] != 69); pos += 12 + chunkLength) {
            chunkLength = 0;
            for (int i = 3; i >= 0; --i) {
                chunkLength |= (data[pos - i - 1] & 0xFF) << i * 8;
            }
        }
        // When the walk runs past the slice, the data is left unchanged.
        if (pos >= start + length) {
            return;
        }
        // lengthPos is the palette chunk's length field. That length counts palette bytes, three
        // per entry.
        final int lengthPos = pos - 4;
        final int paletteLength = ((data[lengthPos] & 0xFF) << 24) + ((data[lengthPos + 1] & 0xFF) << 16) + ((data[lengthPos + 2] & 0xFF) << 8) + ((data[lengthPos + 3] & 0xFF) << 0);
        // Steps past the type tag to the first RGB entry.
        pos += 4;
        // Entries are scanned three bytes at a time until the tag tested here, which must follow
        // the palette chunk. The checks below move pos onto that tag when it sits one or two bytes
        // ahead instead of a full entry away.
        while (data[pos] != 116 || data[pos + 1] != 82 || data[pos + 2] != 78 || data[pos + 3] != 83) {
            boolean matched = false;
            // Groups are tried in order, so a color changed by one group can be changed again by a
            // later group whose source color matches the new value.
            for (int j = 0; j < colorMap.length; j += 6) {
                if (data[pos] == (byte)colorMap[j] && data[pos + 1] == (byte)colorMap[j + 1] && data[pos + 2] == (byte)colorMap[j + 2]) {
                    data[pos] = (byte)colorMap[j + 3];
                    data[pos + 1] = (byte)colorMap[j + 4];
                    data[pos + 2] = (byte)colorMap[j + 5];
                }
            }
            if (data[pos + 1] == 116 && data[pos + 2] == 82 && data[pos + 3] == 78 && data[pos + 4] == 83) {
                ++pos;
                matched = true;
            }
            if (data[pos + 2] == 116 && data[pos + 3] == 82 && data[pos + 4] == 78 && data[pos + 5] == 83) {
                pos += 2;
                matched = true;
            }
            if (!matched) {
                pos += 3;
            }
        }
        // The CRC covers the type tag plus the palette data, 4 + paletteLength bytes starting at
        // lengthPos + 4. It is written big-endian right after the data so that a PNG decoder's
        // chunk check passes for the edited palette.
        final int crc = this.crc32(data, lengthPos + 4, 4 + paletteLength, -1);
        data[lengthPos + 4 + paletteLength + 4] = (byte)(crc >> 24 & 0xFF);
        data[lengthPos + 4 + paletteLength + 4 + 1] = (byte)(crc >> 16 & 0xFF);
        data[lengthPos + 4 + paletteLength + 4 + 2] = (byte)(crc >> 8 & 0xFF);
        data[lengthPos + 4 + paletteLength + 4 + 3] = (byte)(crc >> 0 & 0xFF);
    }
    
    /**
     * Builds the 256-entry table for the reflected CRC-32 that PNG chunk checksums use. Each byte
     * value is shifted eight times, and the polynomial constant is folded in whenever the low bit
     * is set.
     */
    private void initCrcTable() {
        for (int i = 0; i < 256; ++i) {
            int c = i;
            int j = 8;
            while (--j >= 0) {
                if ((c & 0x1) != 0x0) {
                    c = (-306674912 ^ c >>> 1);
                }
                else {
                    c >>>= 1;
                }
            }
            this.crcTable[i] = c;
        }
    }
    
    /**
     * Table-driven CRC-32 over length bytes starting at offset. A seed of -1 starts a fresh
     * checksum; any other seed is taken as an earlier result and inverted back into the running
     * register, so a buffer can be summed in pieces. The register is inverted again on return.
     */
    public final int crc32(final byte[] data, final int offset, int length, final int seed) {
        int pos = offset;
        int crc = seed;
        if (crc != -1) {
            crc ^= -1;
        }
        while (length-- != 0) {
            // Masking with 0xFF turns the signed byte into a table index from 0 to 255.
            crc = (crc >>> 8 ^ this.crcTable[(crc ^ data[pos++]) & 0xFF]);
        }
        return ~crc;
    }
    
    /**
     * Returns a separate copy of one resource's bytes, which stays valid after later loadPak calls
     * overwrite pakData.
     */
    public final byte[] readPakBytes(final int n) {
        final byte[] array = new byte[GameCanvas.imageTable[n * 3 + 2]];
        this.loadPak(n);
        System.arraycopy(GameCanvas.pakData, GameCanvas.imageTable[n * 3 + 1], array, 0, GameCanvas.imageTable[n * 3 + 2]);
        return array;
    }
    
    /**
     * Draws cell (column, row) of a sprite sheet split into columns by rows equal cells at (x, y),
     * clipped to both the cell and the current clip, then restores the old clip. Example: a 64 by
     * 32 sheet with 4 columns and 2 rows has 16 by 16 cells, and cell (2, 1) is drawn by placing
     * the whole image at (x - 32, y - 16).
     */
    public static void drawFrame(final Graphics graphics, final int x, final int y, final int columns, final int rows, final int column, final int row, final Image image) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int frameWidth = image.getWidth() / columns;
        final int frameHeight = image.getHeight() / rows;
        int drawX = x;
        int drawWidth = frameWidth;
        int drawY = y;
        int drawHeight = frameHeight;
        // Intersects the cell with the existing clip on each side. A cell entirely outside the
        // clip ends with a width or height of zero or less, and then nothing is drawn.
        if (drawX < clipX) {
            drawWidth -= clipX - drawX;
            drawX = clipX;
        }
        final int overflowX;
        if ((overflowX = drawX + drawWidth - (clipX + clipWidth)) > 0) {
            drawWidth -= overflowX;
        }
        if (drawY < clipY) {
            drawHeight -= clipY - drawY;
            drawY = clipY;
        }
        final int overflowY;
        if ((overflowY = drawY + drawHeight - (clipY + clipHeight)) > 0) {
            drawHeight -= overflowY;
        }
        if (drawWidth > 0 && drawHeight > 0) {
            graphics.setClip(drawX, drawY, drawWidth, drawHeight);
            // Anchor 20 is TOP plus LEFT.
            graphics.drawImage(image, x - column * frameWidth, y - row * frameHeight, 20);
            // The old clip is restored so that later draws are not confined to this cell.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    /**
     * Places the cell the same way as drawFrame, but replaces the caller's clip with the cell
     * rectangle and leaves it set, so later draws stay confined to the cell until the clip is
     * reset.
     */
    public static void drawSprite(final Graphics graphics, final int x, final int y, final int columns, final int rows, final int column, final int row, final Image image) {
        final int frameWidth = image.getWidth() / columns;
        final int frameHeight = image.getHeight() / rows;
        graphics.setClip(x, y, frameWidth, frameHeight);
        graphics.drawImage(image, x - column * frameWidth, y - row * frameHeight, 20);
    }
    
    /**
     * Measured width plus 11 pixels of margin, used by wrapTextInto for its fit test.
     */
    public static int textWidth(final Font font, final String s) {
        return font.stringWidth(s) + 11;
    }
    
    /**
     * Makes pakData hold the pak that contains resource n. The first request reads /pak<index>.dat
     * from the application resources into pakData and stores a copy in pakCache; later requests
     * copy the cached bytes back. Read errors are appended to errorLog and are not thrown.
     */
    public final void loadPak(final int n) {
        byte[] cached = null;
        final int pakIndex = GameCanvas.imageTable[n * 3];
        final int pakSize = GameCanvas.pakSizes[pakIndex];
        // The cache key is the pak index, so all resources in one pak share a single entry.
        if ((cached = (byte[]) GameCanvas.pakCache.get(new Integer(pakIndex))) == null) {
            final String path = new StringBuffer().append("/pak").append(pakIndex).append(".dat").toString();
            try {
                final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
                try {
                    dataInputStream.readFully(GameCanvas.pakData, 0, pakSize);
                }
                catch (Exception ex) {
                    GameCanvas.errorLog = new StringBuffer().append(GameCanvas.errorLog).append("<E>readFully(); ").append(ex.toString()).toString();
                }
                dataInputStream.close();
            }
            catch (Exception ex) {
                GameCanvas.errorLog = new StringBuffer().append(GameCanvas.errorLog).append("<E>").append(ex.toString()).toString();
            }
            try {
                // The cache gets its own copy, since pakData is reused by the next load of a
                // different pak.
                final byte[] copy = new byte[pakSize];
                System.arraycopy(GameCanvas.pakData, 0, copy, 0, pakSize);
                GameCanvas.pakCache.put(new Integer(pakIndex), copy);
            }
            catch (Exception ex) {
                GameCanvas.errorLog = new StringBuffer().append(GameCanvas.errorLog).append("<<E>arraycopy1>").append(ex.toString()).toString();
            }
            return;
        }
        try {
            // Only this pak's size is copied, so bytes past it keep whatever an earlier, larger
            // pak left there.
            System.arraycopy(cached, 0, GameCanvas.pakData, 0, pakSize);
        }
        catch (Exception ex) {
            GameCanvas.errorLog = new StringBuffer().append(GameCanvas.errorLog).append("<<E>arraycopy2>").append(ex.toString()).toString();
        }
    }
    
    /**
     * Picks a value from 0 to max - 1. It draws |nextInt| mod (max + 1), retries on 0, and shifts
     * results 1 to max down by one. If the first nine draws give 0, it returns 0 without using the
     * tenth. Example: max 4 and a draw of 17 give 17 % 5 = 2, returned as 1. With max 0 every draw
     * is 0, so it returns 0; max -1 divides by zero.
     */
    public static int nextRandom(int max) {
        int attempts = 0;
        int result = 0;
        while (result == 0 && attempts < 10) {
            int value;
            if ((value = GameCanvas.random.nextInt()) < 0) {
                value = -value;
            }
            result = value % (max + 1);
            ++attempts;
            if (attempts == 10) {
                return 0;
            }
        }
        return result - 1;
    }
    
    /**
     * Reseeding the shared generator makes later nextRandom sequences repeatable.
     */
    public static void setSeed(final long seed) {
        GameCanvas.random.setSeed(seed);
    }
    
    /**
     * Loads string table id and wraps it with one line break after each entry.
     */
    public final void showString(final int id, final int width) {
        this.showStringSet(id, width, true);
    }
    
    /**
     * Joins the entries of string table id, each ending in a newline when addNewlines is set and
     * otherwise run together, and wraps the result to width pixels into textLines.
     */
    public final void showStringSet(final int id, final int width, final boolean addNewlines) {
        final String[] lines = this.readStrings(id);
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            if (addNewlines) {
                sb.append(new StringBuffer().append(lines[i]).append("\n").toString());
            }
            else {
                sb.append(lines[i]);
            }
        }
        wrapText(sb.toString(), width);
    }
    
    /**
     * Replaces textLines with the wrapped lines of s, measured with the shared font, and resets
     * lineCount.
     */
    public static void wrapText(final String s, final int width) {
        GameCanvas.textLines = new Vector();
        GameCanvas.lineCount = 0;
        wrapTextInto(s, width, GameCanvas.textLines, GameCanvas.font);
    }
    
    /**
     * Greedy word wrap into vector. Carriage returns are ignored, and a newline ends a line; an
     * empty line is stored as a single space so blank lines keep their place. Characters build up
     * until the padded width reaches width, and any exception is appended to errorLog.
     */
    public static void wrapTextInto(final String s, final int width, final Vector vector, final Font font) {
        StringBuffer sb = new StringBuffer();
        final int length = s.length();
        int i = 0;
        final char[] charArray = s.toCharArray();
        try {
            while (i < length) {
                final char c;
                if ((c = charArray[i]) != '\r') {
                    if (c == '\n') {
                        if (sb.length() > 0) {
                            vector.addElement(sb.toString());
                            sb = new StringBuffer();
                        }
                        else {
                            vector.addElement(new String(" "));
                        }
                    }
                    else {
                        final int bufferLength;
                        // leading spaces of a line are skipped
                        if ((bufferLength = sb.length()) != 0 || c != ' ') {
                            sb.append(c);
                            // Width is tested only when the buffer already held 6 characters
                            // before this append, so a line of 6 or fewer characters is never
                            // broken.
                            if (bufferLength >= 6) {
                                final String line = sb.toString();
                                if (textWidth(font, line) >= width) {
                                    int breakAt;
                                    // The line breaks at the last space: the text before it
                                    // becomes a line and the space is dropped. With no usable
                                    // space, the whole buffer, overflow included, becomes one
                                    // line. Index 0 cannot be a space because leading spaces are
                                    // skipped. Example: a too-wide buffer "jump over the" gives
                                    // the line "jump over" and keeps "the".
                                    if ((breakAt = line.lastIndexOf(32)) > 0) {
                                        vector.addElement(line.substring(0, breakAt));
                                        ++breakAt;
                                    }
                                    else {
                                        breakAt = sb.length();
                                        vector.addElement(line);
                                    }
                                    sb.delete(0, breakAt);
                                }
                            }
                        }
                    }
                }
                ++i;
            }
            // Flushes the last partial line, so text that does not end in a newline is kept.
            if (sb.length() > 0) {
                vector.addElement(sb.toString());
            }
        }
        catch (Exception ex) {
            GameCanvas.errorLog = new StringBuffer().append(GameCanvas.errorLog).append("<Exception: ").append(ex.toString()).append(">").toString();
        }
    }
    
    /**
     * Undoes every translation, putting the origin back at the canvas corner.
     */
    public static void resetOrigin(final Graphics graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }
    
    /**
     * Graphics.translate adds to the current translation, so this sets an absolute origin only
     * when called after resetOrigin.
     */
    public static void setOrigin(final Graphics graphics, final int x, final int y) {
        GameCanvas.offsetX = x;
        GameCanvas.offsetY = y;
        graphics.translate(GameCanvas.offsetX, GameCanvas.offsetY);
    }
    
    static {
        GameCanvas.stateA = 0;
        GameCanvas.stateB = 0;
        GameCanvas.pulseA = false;
        GameCanvas.pulseB = false;
        GameCanvas.pulseC = false;
        GameCanvas.pulseD = false;
        GameCanvas.pulseE = false;
        GameCanvas.pulseAOn = false;
        GameCanvas.pulseBOn = false;
        GameCanvas.pulseCOn = false;
        GameCanvas.pulseDOn = false;
        GameCanvas.pulseEOn = false;
        // Nineteen key slots, matching the loop bounds in the key methods.
        GameCanvas.keyDown = new boolean[19];
        GameCanvas.keyUp = new boolean[19];
        GameCanvas.keyJustDown = new boolean[19];
        GameCanvas.keyHeld = new boolean[19];
        GameCanvas.keyJustUp = new boolean[19];
        GameCanvas.keyTriggered = new boolean[19];
        GameCanvas.repeatStarted = new boolean[19];
        GameCanvas.holdCounter = new int[19];
        GameCanvas.strings = null;
        GameCanvas.pakData = null;
        GameCanvas.errorLog = null;
        // Both caches start empty and only grow in this class.
        GameCanvas.pakCache = new Hashtable();
        GameCanvas.imageCache = new Hashtable();
        GameCanvas.loadCount = 0;
        GameCanvas.stringSetIndex = 0;
        // Six codes, one for each cheatMatch flag.
        cheatCode = new int[] { 42, 35, 50, 48, 48, 57 };
        // Resource k uses indices 3k to 3k + 2. Within one pak, each slice starts where the
        // previous one ends, and the last slice ends at that pak's size; pak 0's slices end at
        // 66434 + 24485 = 90919.
        imageTable = new int[] { 0, 0, 15843, 0, 15843, 24392, 0, 40235, 26199, 0, 66434, 24485, 1, 0, 2529, 1, 2529, 148, 2, 0, 6275, 2, 6275, 1347, 2, 7622, 3728, 2, 11350, 1317, 2, 12667, 1155, 2, 13822, 504, 2, 14326, 190, 2, 14516, 191, 2, 14707, 633, 2, 15340, 868, 2, 16208, 3311, 2, 19519, 2950, 3, 0, 1426, 4, 0, 456, 4, 456, 278, 4, 734, 3033, 4, 3767, 3635, 4, 7402, 3402, 5, 0, 3204, 5, 3204, 3974, 6, 0, 11452, 6, 11452, 4205, 6, 15657, 4191, 6, 19848, 4442, 6, 24290, 4475, 7, 0, 2559, 7, 2559, 2075, 7, 4634, 3905, 7, 8539, 1762, 7, 10301, 572, 7, 10873, 5653, 7, 16526, 1705, 7, 18231, 3874, 7, 22105, 678, 7, 22783, 584, 8, 0, 4676, 8, 4676, 1654, 8, 6330, 4238, 8, 10568, 1561, 8, 12129, 339, 8, 12468, 5336, 8, 17804, 1688, 8, 19492, 1612, 8, 21104, 272, 8, 21376, 562, 8, 21938, 1607, 9, 0, 1421, 9, 1421, 1072, 9, 2493, 2980, 9, 5473, 2576, 9, 8049, 1883, 9, 9932, 2421, 9, 12353, 3178, 9, 15531, 685, 9, 16216, 580, 9, 16796, 644, 9, 17440, 982, 9, 18422, 771, 9, 19193, 723, 9, 19916, 3827, 9, 23743, 9649, 9, 33392, 1416, 9, 34808, 1197, 9, 36005, 1354, 10, 0, 1245, 11, 0, 482, 11, 482, 548, 11, 1030, 574, 11, 1604, 1136, 11, 2740, 146, 11, 2886, 146, 11, 3032, 254, 11, 3286, 146, 11, 3432, 146, 11, 3578, 146, 11, 3724, 146, 11, 3870, 130, 11, 4000, 146, 11, 4146, 164, 11, 4310, 146, 11, 4456, 146, 11, 4602, 242, 11, 4844, 146, 11, 4990, 272, 11, 5262, 146, 11, 5408, 194, 11, 5602, 162, 11, 5764, 146, 11, 5910, 146, 11, 6056, 146, 11, 6202, 236, 11, 6438, 146, 11, 6584, 236, 11, 6820, 146, 11, 6966, 164, 11, 7130, 236, 11, 7366, 164, 11, 7530, 164, 11, 7694, 254, 11, 7948, 202, 11, 8150, 244, 11, 8394, 244, 11, 8638, 308, 11, 8946, 416, 11, 9362, 274, 12, 0, 902, 12, 902, 2342, 12, 3244, 1478, 12, 4722, 870, 12, 5592, 870, 12, 6462, 1126, 12, 7588, 1318, 13, 0, 1158, 13, 1158, 1158, 13, 2316, 1254, 13, 3570, 838, 13, 4408, 1350, 13, 5758, 1158, 13, 6916, 774, 14, 0, 1702, 14, 1702, 966, 14, 2668, 1286, 14, 3954, 1094, 14, 5048, 1030, 14, 6078, 966, 14, 7044, 1798, 14, 8842, 1158, 14, 10000, 902, 14, 10902, 1190, 14, 12092, 1478, 15, 0, 1446, 15, 1446, 1414, 15, 2860, 1286, 15, 4146, 1254, 15, 5400, 2182, 15, 7582, 2342, 15, 9924, 2278, 15, 12202, 2342, 16, 0, 1798, 16, 1798, 1862, 16, 3660, 2534, 16, 6194, 2278, 17, 0, 2950, 17, 2950, 3334, 17, 6284, 3014, 18, 0, 2438, 18, 2438, 3814, 18, 6252, 2310, 18, 8562, 2502, 19, 0, 10530, 19, 10530, 21234, 19, 31764, 11946, 19, 43710, 12416, 20, 0, 648, 20, 648, 53622, 20, 54270, 10691, 20, 64961, 8101, 20, 73062, 654, 20, 73716, 577, 21, 0, 1254, 21, 1254, 1446, 21, 2700, 1382, 21, 4082, 1382, 21, 5464, 870, 21, 6334, 214, 22, 0, 353, 22, 353, 416, 22, 769, 398, 22, 1167, 377, 22, 1544, 399, 22, 1943, 353, 22, 2296, 390, 22, 2686, 3757, 22, 6443, 4570, 22, 11013, 4155, 22, 15168, 4177, 22, 19345, 4087, 22, 23432, 4012, 22, 27444, 4345, 22, 31789, 954, 22, 32743, 1241, 22, 33984, 1109, 22, 35093, 1163, 22, 36256, 1133, 22, 37389, 1058, 22, 38447, 1169 };
        pakSizes = new int[] { 90919, 2677, 22469, 1426, 10804, 7178, 28765, 23367, 23545, 37359, 1245, 9636, 8906, 7690, 13570, 14544, 8472, 9298, 11064, 56126, 74293, 6548, 39616 };
    }
}
