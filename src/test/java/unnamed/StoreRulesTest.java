/*
 * Checks, inside the started emulator and against the store's bundled resources, the helpers the
 * store rests on: resource lookup by locale, glyph widths and line wrapping in a fixed font,
 * comma-list matching, key-code mapping, and how MoreGamesMenu merges a catalogue update with its
 * built-in games. boot runs once before every test, so the font handle it loads is shared by the
 * width and wrap tests. Tests that read resources set the static GameCanvas.locale first, since it
 * stays as the last test left it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyreria.gamestore.common.GameCanvas;
import com.cyreria.gamestore.moregames.MoreGamesMenu;

/** The rules the store's jobs rest on, on the store's own resources in the running MIDlet. */
public class StoreRulesTest
{
	/**
	 * Font handle from loadFixedFont; it is only valid after boot has run.
	 */
	private static byte big;

	@BeforeClass
	public static void boot()
	{
		// GameCanvas.instance is read on the next line, so the MIDlet must be running first.
		Phone.start();
		// The store's big font: 6 pixels a character.
		big = GameCanvas.instance.loadFixedFont(new int[] {23, 16}, 11);
	}

	@Test
	public void resourceEntriesAndSections() throws Exception
	{
		GameCanvas.locale = null;
		assertEquals("Choose your language", GameCanvas.readResourceEntry(30, true));
		assertEquals("Message sent.", GameCanvas.readResourceEntry(22, false));
		assertNull(GameCanvas.readResourceEntry(40, true));
		Object[] games = (Object[])GameCanvas.readResource(1, "/gs_moregames.bin", "common");
		assertEquals("GAME1", ((Object[])games[0])[0]);
		Object[] groups = (Object[])GameCanvas.readResource(2, "/gs_moregames.bin", "pt");
		assertEquals("[ACT, Action games, All action games, MoreGames-Target-ACT]", Arrays.asList((Object[])groups[1]).toString());
		assertNull(GameCanvas.readResource(1, "/gs_moregames.bin", "xx"));
		// An entry whose bytes come in two reads is read whole.
		assertEquals("abcd", GameCanvas.readObject(new DataInputStream(new SequenceInputStream(
				new ByteArrayInputStream(new byte[] {0, 0, 0, 0, 4, 'a', 'b'}), new ByteArrayInputStream("cd".getBytes())))));
	}

	@Test
	public void glyphSearchAndStringWidth()
	{
		// First, middle and last glyphs of the table; a missing small letter is retried 32 lower, and
		// takes no space when that is missing too.
		assertEquals(6, GameCanvas.instance.stringWidth(" ", big));
		// Three glyphs at 6 pixels each: 3 × 6 = 18.
		assertEquals(18, GameCanvas.instance.stringWidth("Mg~", big));
		assertEquals(12, GameCanvas.instance.stringWidth("\u00ff\u00e7", big));
		assertEquals(6, GameCanvas.instance.stringWidth("\u0100", big));
		// Three characters measure only 6, so just one of them gets a glyph's width.
		assertEquals(6, GameCanvas.instance.stringWidth("\u2022a\u001f", big));
	}

	@Test
	public void wrapText()
	{
		// At 60 pixels a line holds 10 characters of 6, so "ABCDEFGHIJ" fills the first line and
		// the break falls at the space.
		assertArrayEquals(new String[] {"ABCDEFGHIJ", "klm nop"}, GameCanvas.instance.wrapText("ABCDEFGHIJ klm nop", 60, big));
		// A word with no space in it is cut every 10 characters.
		assertArrayEquals(new String[] {"abcdefghij", "klmnopqrst", "uvwxyz", "end"},
				GameCanvas.instance.wrapText("abcdefghijklmnopqrstuvwxyz end", 60, big));
		// Each "\n" ends a line, so two in a row leave an empty line between.
		assertArrayEquals(new String[] {"one two", "", "three"}, GameCanvas.instance.wrapText("one two\n\nthree", 60, big));
	}

	@Test
	public void listContainsWholeEntriesOnly()
	{
		assertTrue(GameCanvas.listContains("PUZ", "PUZ"));
		assertTrue(GameCanvas.listContains("PUZ,ACT,TOP", "PUZ"));
		assertTrue(GameCanvas.listContains("PUZ,ACT,TOP", "ACT"));
		assertTrue(GameCanvas.listContains("PUZ,ACT,TOP", "TOP"));
		// Entries are matched whole, so a longer entry that starts with the key ("PUZZLE") does
		// not count.
		assertFalse(GameCanvas.listContains("PUZZLE,ACT", "PUZ"));
		// An entry that ends with the key ("TACT") does not count either.
		assertFalse(GameCanvas.listContains("PUZ,TACT", "ACT"));
		// A null or blank list holds nothing.
		assertFalse(GameCanvas.listContains(null, "PUZ"));
		assertFalse(GameCanvas.listContains(" ", "PUZ"));
	}

	@Test
	public void keyMapping() throws Exception
	{
		Method map = GameCanvas.class.getDeclaredMethod("mapKeyCode", int.class);
		map.setAccessible(true);
		// Pairs of {device code, mapped key}; 48 passes through unchanged, while the others fold
		// onto keys 1 to 6.
		int[][] codes = {{-6, 1}, {-5, 1}, {53, 1}, {-7, 2}, {-11, 2}, {27, 2}, {-4, 3}, {54, 3}, {-3, 4}, {52, 4},
				{-1, 5}, {50, 5}, {-2, 6}, {56, 6}, {48, 48}};
		for (int i = 0; i < codes.length; i++)
		{
			// The target is null because mapKeyCode is static; the code is boxed for the
			// reflective call.
			assertEquals("device code " + codes[i][0], codes[i][1], ((Integer)map.invoke(null, new Integer(codes[i][0]))).intValue());
		}
	}

	@Test
	public void mergeGamesKeepsBuiltInGamesAndTheGroupShown() throws Exception
	{
		GameCanvas.locale = "en";
		MoreGamesMenu menu = new MoreGamesMenu();
		Field group = MoreGamesMenu.class.getDeclaredField("group");
		group.setAccessible(true);
		// The menu acts as if group 1 were on screen before the merge.
		group.setInt(menu, 1);
		Object[] newGame = {"GAME6", "Tile Quest", "Pairs", "", "", "", "0", "0"};
		Object[] changedBuiltIn = {"GAME1", "Other", "Other", "", "", "", "0", "0"};
		menu.mergeGames(new Object[] {newGame, changedBuiltIn}, null, "ACT,PUZ", new Object[] {"PUZ,GAME6,GAME3", "ACT,GAME4"});
		Field field = MoreGamesMenu.class.getDeclaredField("menuList");
		field.setAccessible(true);
		String[][] list = (String[][])field.get(menu);
		// The built-in games of the old groups stay, after the update's own.
		assertEquals("[ACT, GAME4, GAME5]", Arrays.asList(list[0]).toString());
		assertEquals("[PUZ, GAME6, GAME3, GAME1, GAME2]", Arrays.asList(list[1]).toString());
		// The built-in GAME1 keeps its own name, not the update's "Other".
		assertEquals("Block Drop", ((Object[])menu.gameTable.get("GAME1"))[1]);
		// An empty field in the update reads back as null.
		assertNull(((Object[])menu.gameTable.get("GAME6"))[3]);
		// The group shown (ACT) is followed to its new place.
		assertEquals(0, group.getInt(menu));
		assertEquals(2, menu.returnState);
		// The group shown dropped by the next update, or no group shown: the update's list is taken.
		menu.mergeGames(null, null, "PUZ", new Object[] {"PUZ,GAME6"});
		assertEquals("[[PUZ, GAME6, GAME1, GAME2]]", Arrays.deepToString((String[][])field.get(menu)));
		assertEquals(0, group.getInt(menu));
		// -1 stands for no group shown.
		group.setInt(menu, -1);
		menu.mergeGames(null, null, "ACT", new Object[] {"ACT,GAME4"});
		assertEquals("[[ACT, GAME4]]", Arrays.deepToString((String[][])field.get(menu)));
	}
}
