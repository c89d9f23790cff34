package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The board rules, on small boards laid out while the game waits in the map's pause menu. */
public class LevelRulesTest
{
	@BeforeClass
	public static void pausedOnTheMap()
	{
		Phone.toMainMenu();
		Phone.press(Phone.FIRE);
		Phone.await(9);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await(10);
	}

	/** Lays out a board: . floor, # wall, ~ water, = block, > ramp up to the right; a..p items, 2 big item, F follower, X goal, @ player (colour 0). */
	static void board(String... rows)
	{
		int w = rows[0].length(), h = rows.length;
		GameScreen.mapColumns = w;
		GameScreen.mapRows = h;
		GameScreen.cellTypes = new byte[w][h];
		GameScreen.cellOverlays = new byte[w][h];
		Phone.set("floodMarks", new byte[w][h]);
		for (int x = 0; x < w; x++)
		{
			for (int y = 0; y < h; y++)
			{
				char c = rows[y].charAt(x);
				GameScreen.cellTypes[x][y] = (byte) (c == '#' ? 11 : c == '~' ? 10 : c == '=' ? 3 : c == '>' ? 6 : 0);
				GameScreen.cellOverlays[x][y] = (byte) (c >= 'a' && c <= 'p' ? c - 'a' + 1 : c == '2' ? 24 : c == 'F' ? 27 : c == 'X' ? 19 : 0);
				if (c == '@')
				{
					GameScreen.entityCol[0] = x;
					GameScreen.entityRow[0] = y;
				}
			}
		}
		GameScreen.entityColor[0] = 0;
		GameScreen.followsSlot[1] = -1;
		Phone.set("lastFollower", Integer.valueOf(0));
	}

	static boolean step(int toCol, int toRow, int fromCol, int fromRow)
	{
		return ((Boolean) Phone.call("canStepBetween", toCol, toRow, fromCol, fromRow)).booleanValue();
	}

	/** Scans from the player along a direction with a range; returns {scanResult, cells}. */
	static int[] ray(int dir, int range, int chain)
	{
		Phone.set("reachRange", Integer.valueOf(range));
		Phone.call("scanDirection", GameScreen.entityCol[0], GameScreen.entityRow[0], dir, chain);
		return new int[] {((Number) Phone.get("scanResult")).intValue(), ((Number) Phone.get("scanCells")).intValue()};
	}

	@Test
	public void walkAndBlockRules()
	{
		board(".#~.", "..=.", ">=..");
		assertTrue(step(0, 1, 0, 0));
		assertFalse(step(1, 0, 0, 0));
		assertFalse(step(2, 0, 3, 0));
		assertFalse(step(-1, 0, 0, 0));
		assertFalse(step(0, 3, 0, 2));
		assertFalse(step(0, 0, 0, 0));
		// a block is reached only from a ramp that rises towards it
		assertFalse(step(2, 1, 1, 1));
		assertTrue(step(1, 2, 0, 2));
		assertTrue(step(0, 2, 1, 2));
		assertFalse(step(1, 1, 1, 2));
		assertTrue(step(0, 2, 0, 1));
	}

	@Test
	public void theRayReachesTwoToFiveCellsByWorldAndTakesWhatFits()
	{
		int world = GameScreen.currentWorld;
		for (int w = 0; w < 4; w++)
		{
			GameScreen.currentWorld = w;
			assertEquals(w + 2, ((Integer) Phone.call("worldReachRange")).intValue());
		}
		GameScreen.currentWorld = world;

		board("@..a.e", "......", "..F...");
		assertEquals("1,2", join(ray(1, 2, 1)));
		assertEquals("2,3", join(ray(1, 3, 1)));
		GameScreen.cellOverlays[3][0] = 0;
		// an item of another colour stops the ray in front of it
		assertEquals("1,4", join(ray(1, 5, 1)));
		GameScreen.entityColor[0] = 1;
		assertEquals("2,5", join(ray(1, 5, 1)));
		// a wall stops it
		GameScreen.cellTypes[2][0] = 11;
		assertEquals("1,1", join(ray(1, 5, 1)));
		// a big item needs a chain of two
		GameScreen.cellTypes[2][0] = 0;
		GameScreen.entityColor[0] = 0;
		GameScreen.cellOverlays[2][0] = 24;
		assertEquals("1,1", join(ray(1, 5, 1)));
		assertEquals("2,2", join(ray(1, 5, 2)));
		// a follower is caught
		GameScreen.entityRow[0] = 2;
		assertEquals("3,2", join(ray(1, 3, 1)));
	}

	@Test
	public void followersJoinTheChainThatCounts()
	{
		board("@.");
		assertEquals(1, ((Integer) Phone.call("countChain")).intValue());
		// slot 1 follows the player, slot 2 follows slot 1
		Phone.set("lastFollower", Integer.valueOf(2));
		GameScreen.followsSlot[2] = 1;
		GameScreen.followsSlot[1] = 0;
		assertEquals(3, ((Integer) Phone.call("countChain")).intValue());
		assertEquals(1, ((Integer) Phone.call("findLinkedIndex", 0)).intValue());
		assertEquals(2, ((Integer) Phone.call("findLinkedIndex", 1)).intValue());
		assertEquals(-1, ((Integer) Phone.call("findLinkedIndex", 2)).intValue());
		GameScreen.followsSlot[1] = GameScreen.followsSlot[2] = -1;
		Phone.set("lastFollower", Integer.valueOf(0));
	}

	@Test
	public void theGoalIsThePlayerOnTheSparkle()
	{
		board("@X");
		assertFalse(((Boolean) Phone.call("isPlayerOnExit")).booleanValue());
		GameScreen.entityCol[0] = 1;
		assertTrue(((Boolean) Phone.call("isPlayerOnExit")).booleanValue());
		assertFalse(((Boolean) Phone.call("isExitAt", 2, 0)).booleanValue());
		assertFalse(((Boolean) Phone.call("isExitAt", 1, -1)).booleanValue());
	}

	@Test
	public void stuckIsNoWayToAnItemAFollowerOrTheGoal()
	{
		board("@..#X", "####.");
		Phone.call("updateSolvable");
		assertTrue(GameScreen.boardStuck);
		// an item of another colour in the way is no way through
		board("@.e.X");
		Phone.call("updateSolvable");
		assertTrue(GameScreen.boardStuck);
		board("@.a.X");
		Phone.call("updateSolvable");
		assertFalse(GameScreen.boardStuck);
		// the ray over water still reaches an item
		board("@~a#X");
		Phone.call("updateSolvable");
		assertFalse(GameScreen.boardStuck);
		board("@~F#X");
		Phone.call("updateSolvable");
		assertFalse(GameScreen.boardStuck);
		board("@#F#X");
		Phone.call("updateSolvable");
		assertTrue(GameScreen.boardStuck);
		GameScreen.boardStuck = false;
	}

	@Test
	public void theGridLoaderReadsEachGridWithinItsSize()
	{
		Phone.call("loadLevel", 74);
		assertEquals(9, GameScreen.mapColumns);
		assertEquals(8, GameScreen.mapRows);
		assertEquals(9, GameScreen.cellTypes.length);
		assertEquals(8, GameScreen.cellOverlays[8].length);
		assertEquals(11, GameScreen.cellTypes[8][7]);
		assertEquals(20, GameScreen.cellOverlays[1][1]);
		assertEquals(19, GameScreen.cellOverlays[1][5]);
		assertEquals(0, ((Byte) Phone.call("tileAt", 9, 0)).intValue());
		assertEquals(0, ((Byte) Phone.call("itemAt", 1, 8)).intValue());
		assertEquals(0, ((Byte) Phone.call("itemAt", -1, 1)).intValue());
		Phone.call("loadLevel", 73);
		assertEquals(27, GameScreen.mapColumns);
		assertEquals(21, GameScreen.mapRows);
	}

	/** The followers' colours: every palette entry of the image is recoloured, up to its tRNS chunk. */
	@Test
	public void recolouringReachesEveryPaletteEntry() throws Exception
	{
		byte[] c = {0, 116, 10};
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_BYTE_INDEXED,
				new java.awt.image.IndexColorModel(8, 3, c, new byte[] {0, 1, 20}, new byte[] {0, 2, 30}, new byte[] {0, -1, -1}));
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", png);
		byte[] data = png.toByteArray();
		java.lang.reflect.Method apply = ResourceCanvas.class.getDeclaredMethod("applyPalette", int.class, int.class, int[].class, byte[].class);
		apply.setAccessible(true);
		apply.invoke(HostGame.canvas, 0, data.length, new int[] {10, 20, 30, 40, 50, 60}, data);
		java.awt.image.IndexColorModel read = (java.awt.image.IndexColorModel) javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data)).getColorModel();
		assertEquals(0x28323c, read.getRGB(2) & 0xffffff);
	}

	static String join(int[] a)
	{
		return a[0] + "," + a[1];
	}
}
