/*
 * Drives the main menu of one MIDlet booted once for the class. Name order runs the cursor test
 * first, which leaves the cursor back on row 0, then the rows test, which ends the MIDlet and so
 * must come last. Each row's screen is reached by awaiting its screen state, and its pushed row
 * ids are read through MenuBootTest.rows.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRowsTest
{
	@BeforeClass
	public static void boot()
	{
		Phone.toMainMenu();
	}

	/** Up on the first row goes to the last one, down on the last row back to the first. */
	@Test
	public void cursorWrapsAtBothEnds()
	{
		assertEquals(0, cursor());
		Phone.press(Phone.UP);
		// The menu has seven rows (0, 1, 2, 43, 3, 4, 5 with the store on), so up from index 0
		// wraps to index 6.
		assertEquals(6, cursor());
		Phone.press(Phone.DOWN);
		assertEquals(0, cursor());
		// Eight downs from 0 pass all seven rows once and one more: 8 mod 7 gives index 1.
		Phone.press(Phone.DOWN, 8);
		assertEquals(1, cursor());
		Phone.press(Phone.UP);
		assertEquals(0, cursor());
		// A tap released before the next frame still moves once, and is not left held.
		HostGame.canvas.keyPressed(Phone.DOWN);
		// The release follows the press with no sleep between; the 800 ms sleep lets several
		// frames run, and the cursor stopping on 1 shows the key was not left held.
		HostGame.canvas.keyReleased(Phone.DOWN);
		Phone.sleep(800);
		assertEquals(1, cursor());
		// Puts the cursor back on index 0, where the next test's presses start.
		Phone.press(Phone.UP);
	}

	/** Statistics with its reset confirm, Help, About with the version, and Exit with its confirm. */
	@Test
	public void rowsOpenTheirScreensAndExitEndsTheMidlet() throws Exception
	{
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await(6);
		assertArrayEquals(new int[] {6}, MenuBootTest.rows());
		Phone.press(Phone.FIRE);
		Phone.await(7);
		assertArrayEquals(new int[] {21, 22}, MenuBootTest.rows());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await(6);
		// Set after the first confirm was declined, so only the accepted reset below can clear it.
		GameScreen.bestItems[0] = 3;
		Phone.press(Phone.FIRE);
		Phone.await(7);
		Phone.press(Phone.FIRE);
		Phone.await(4);
		assertEquals(0, GameScreen.bestItems[0]);
		// Offset 11 follows the nine header bytes and the sound and volume bytes that OptionsTest
		// reads, so the reset must also reach the saved record.
		RecordStore store = RecordStore.openRecordStore("SYY2_Score", false);
		byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		assertEquals(106, record.length);
		assertEquals(0, record[11]);
		Phone.press(Phone.FIRE);
		Phone.await(5);

		Phone.press(Phone.DOWN, 4);
		Phone.press(Phone.FIRE);
		Phone.await(11);
		assertTrue(GameScreen.textLines.size() > 10);
		Phone.press(Phone.DOWN);
		assertTrue(GameScreen.textScrollY > 0);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await(5);

		Phone.press(Phone.DOWN, 5);
		Phone.press(Phone.FIRE);
		Phone.await(12);
		assertTrue(GameScreen.textLines.contains("Version 1.0.0"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await(5);

		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.await(16);
		assertArrayEquals(new int[] {19, 20}, MenuBootTest.rows());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await(5);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.await(16);
		// Still current while the Exit confirm is shown; only the Yes below ends it.
		assertSame(HostGame.midlet, MIDletBridge.getCurrentMIDlet());
		Phone.press(Phone.FIRE);
		Phone.sleep(500);
		assertNotSame(HostGame.midlet, MIDletBridge.getCurrentMIDlet());
	}

	private static int cursor()
	{
		return ((Integer) Phone.get("cursor")).intValue();
	}
}
