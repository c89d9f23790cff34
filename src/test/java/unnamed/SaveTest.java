package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saved progress across launches. A phone starts each launch of a MIDlet in a fresh VM and keeps
 * its record stores in flash, so the first launch runs in a JVM of its own with MicroEmulator's
 * file record store in a temporary home folder; this JVM is the second launch on the same folder.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
	@Test
	public void secondLaunchSkipsTheLanguageQuestionAndRestoresProgress() throws Exception
	{
		String home = Files.createTempDirectory("phone").toFile().getPath();
		launch(home, "first");

		Phone.startKeepingStore(home);
		boolean askedLanguage = false;
		long end = System.currentTimeMillis() + 20000;
		while (GameScreen.screenState != 26 && System.currentTimeMillis() < end)
		{
			askedLanguage |= GameScreen.screenState == 24;
			Phone.sleep(20);
		}
		assertFalse(askedLanguage);
		assertEquals(26, GameScreen.screenState);
		assertEquals("fr", HostGame.midlet.language);
		assertEquals(1, ((Integer) Phone.get("selectedLanguage")).intValue());
		assertEquals(3, SoundManager.getVolume());
		// Sound is on until a record says otherwise; the sound question is asked on every launch.
		assertFalse(SoundManager.isEnabled());
		for (int i = 0; i < 36; i++)
		{
			assertEquals(GameScreen.levelItemTotals[i], GameScreen.bestItems[i]);
		}
		assertEquals(4, ((Integer) Phone.get("highestWorldWon")).intValue());
		// The first launch played about ten seconds before its last save; this boot adds well under one.
		assertTrue(GameScreen.playTime > 8000);
	}

	/** World 1 saved on the map; the next launch leaves Options before the map (a save); the launch after it plays on world 1. */
	@Test
	public void aSaveFromTheMenusBeforeTheMapKeepsTheSavedWorld() throws Exception
	{
		String home = Files.createTempDirectory("phone").toFile().getPath();
		launch(home, "world");
		launch(home, "options");
		launch(home, "play");
	}

	/** Runs one launch (main's steps) in a JVM of its own on the record store kept under home. */
	private static void launch(String home, String steps) throws Exception
	{
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process launch = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Dgame.jad=" + System.getProperty("game.jad", "target/game.jad"),
				"-cp", cp, SaveTest.class.getName(), home, steps).inheritIO().start();
		assertEquals(steps + " launch", 0, launch.waitFor());
	}

	/** saveGame writes one 106-byte record that loadGame reads back; a record with another header changes nothing. */
	@Test
	public void theRecordRoundTripsAndOneWithAnotherHeaderIsIgnored() throws Exception
	{
		SoundManager.setVolume(2);
		GameScreen.bestItems[7] = 5;
		GameScreen.currentWorld = 2;
		Phone.call("saveGame", Boolean.FALSE);
		SoundManager.setVolume(5);
		GameScreen.bestItems[7] = 0;
		GameScreen.currentWorld = 0;
		Phone.call("loadGame", Boolean.FALSE);
		assertEquals(2, SoundManager.getVolume());
		assertEquals(5, GameScreen.bestItems[7]);
		assertEquals(2, GameScreen.currentWorld);

		RecordStore store = RecordStore.openRecordStore("SYY2_Score", false);
		int id = store.enumerateRecords(null, null, false).nextRecordId();
		byte[] record = store.getRecord(id);
		assertEquals(106, record.length);
		assertEquals("SYY2 V=02", new String(record, 0, 9, "US-ASCII"));
		record[8] = '1';
		store.setRecord(id, record, 0, record.length);
		store.closeRecordStore();
		SoundManager.setVolume(4);
		GameScreen.bestItems[7] = 1;
		Phone.call("loadGame", Boolean.FALSE);
		assertEquals(4, SoundManager.getVolume());
		assertEquals(1, GameScreen.bestItems[7]);
	}

	/**
	 * One launch by its step. first: French, sound off, the code on the title, volume 3 in Options,
	 * then Exit. world: the same first launch, then Play, world 0's gate (2,7) to world 1, Quit from
	 * the map. options: Options left with Back from the main menu. play: Play shows world 1 at its
	 * gate's cell.
	 */
	public static void main(String[] args)
	{
		Phone.startKeepingStore(args[0]);
		String step = args[1];
		boolean first = step.equals("first") || step.equals("world");
		try
		{
			if (first)
			{
				Phone.await(24);
				Phone.press(Phone.DOWN);
				Phone.press(Phone.FIRE);
			}
			Phone.await(26);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			Phone.await(17);
			Phone.press(Phone.SOFT_RIGHT);
			Phone.await(4);
			Phone.type(first ? "*#2009" : "");
			Phone.press(Phone.FIRE);
			Phone.await(5);
			if (step.equals("first") || step.equals("options"))
			{
				Phone.press(Phone.DOWN, 2);
				Phone.press(Phone.FIRE);
				Phone.await(19);
				if (first)
				{
					Phone.press(Phone.DOWN, 2);
					Phone.press(Phone.LEFT);
				}
				Phone.press(Phone.SOFT_RIGHT);
				Phone.await(5);
				if (first)
				{
					Phone.press(Phone.UP);
					Phone.press(Phone.FIRE);
					Phone.await(16);
					Phone.press(Phone.FIRE);
				}
				System.exit(0);
			}
			Phone.press(Phone.FIRE);
			Phone.await(9);
			if (first)
			{
				Phone.walk(Phone.DOWN, 4);
				Phone.walk(Phone.RIGHT);
				MapTest.assertCell(2, 7);
				Phone.press(Phone.FIRE);
				for (int i = 0; i < 30 && ((int[]) Phone.get("panelState"))[0] != 1; i++)
				{
					Phone.sleep(100);
				}
				Phone.press(Phone.DOWN);
				Phone.press(Phone.FIRE);
				for (int i = 0; i < 30 && GameScreen.currentZone != 71; i++)
				{
					Phone.sleep(200);
				}
				MapTest.assertCell(10, 13);
				Phone.quitMap();
				System.exit(0);
			}
			MapTest.assertCell(10, 13);
			assertEquals(1, GameScreen.currentWorld);
			assertEquals(71, GameScreen.currentZone);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}
}
