/*
 * Drives the Options screen of one MIDlet booted once for the class. Both tests reach it from the
 * main menu with toOptions, which assumes the cursor is on the first row. The first test's save on
 * leaving is read back from the record store, and name order runs it before the volume-bounds
 * test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest
{
	@BeforeClass
	public static void boot()
	{
		Phone.toMainMenu();
	}

	/** Language, sound and volume are changed in Options and written to the store when leaving. */
	@Test
	public void optionsChangeLanguageSoundAndVolumeAndSaveOnLeaving() throws Exception
	{
		toOptions();
		assertArrayEquals(new int[] {7, 8, 9}, MenuBootTest.rows());
		Phone.press(Phone.FIRE);
		Phone.await(25);
		// Three downs in the language list pick its fourth entry, which must load German.
		Phone.press(Phone.DOWN, 3);
		Phone.press(Phone.FIRE);
		Phone.await(19);
		assertEquals("de", HostGame.midlet.language);
		// Sound is still off from the boot path, which answered the sound question with its second
		// row.
		assertFalse(SoundManager.isEnabled());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertTrue(SoundManager.isEnabled());
		Phone.press(Phone.DOWN);
		assertEquals(4, SoundManager.getVolume());
		Phone.press(Phone.LEFT);
		assertEquals(3, SoundManager.getVolume());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await(5);

		RecordStore store = RecordStore.openRecordStore("SYY2_Score", false);
		byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		// The nine skipped bytes are the record's header; the sound flag and the volume follow,
		// and the int read after 79 more bytes starts at offset 90.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, 9, record.length - 9));
		assertTrue(in.readBoolean());
		assertEquals(3, in.readByte());
		in.skipBytes(72 + 3 + 4);
		assertEquals(3, in.readInt());
	}

	/** Left stops at 1, right stops at 5, fire on 5 starts again at 1. */
	@Test
	public void volumeStaysWithinOneToFive()
	{
		toOptions();
		Phone.press(Phone.DOWN, 2);
		// Set directly so the test starts on the upper bound.
		SoundManager.setVolume(5);
		Phone.press(Phone.RIGHT);
		assertEquals(5, SoundManager.getVolume());
		Phone.press(Phone.FIRE);
		assertEquals(1, SoundManager.getVolume());
		Phone.press(Phone.LEFT);
		assertEquals(1, SoundManager.getVolume());
		Phone.press(Phone.RIGHT);
		assertEquals(2, SoundManager.getVolume());
	}

	private static void toOptions()
	{
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		Phone.await(19);
	}
}
