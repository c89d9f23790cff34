package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapTest
{
	static void assertCell(int col, int row)
	{
		for (int i = 0; i < 30 && (GameScreen.entityCol[0] != col || GameScreen.entityRow[0] != row || GameScreen.screenState != 9); i++)
		{
			Phone.sleep(100);
		}
		assertEquals(col + "," + row, GameScreen.entityCol[0] + "," + GameScreen.entityRow[0]);
	}

	/** The world map: its pause menu, a sign, a key that opens its cell, the gate to a won world and back, and the first crossing. */
	@Test
	public void theMapIsWalkedThroughSignKeyAndGates()
	{
		Phone.toMainMenu();
		// the first three levels done: enough items for world 0's first key
		for (int i = 0; i < 3; i++)
		{
			GameScreen.bestItems[i] = GameScreen.levelItemTotals[i];
		}
		Phone.press(Phone.FIRE);
		Phone.await(9);
		assertCell(1, 3);

		Phone.press(Phone.SOFT_RIGHT);
		Phone.await(10);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await(19);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await(10);
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		Phone.await(27);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await(10);
		Phone.press(Phone.FIRE);
		Phone.await(9);
		assertCell(1, 3);

		Phone.walk(Phone.RIGHT);
		assertEquals(6, ((int[]) Phone.get("panelKind"))[0]);
		while (((int[]) Phone.get("panelKind"))[0] == 6)
		{
			Phone.press(Phone.FIRE);
			Phone.sleep(300);
		}
		Phone.walk(Phone.RIGHT, 8);
		assertCell(10, 3);
		for (int i = 0; i < 40 && ((Integer) Phone.get("highestKey")).intValue() < 0; i++)
		{
			Phone.sleep(200);
		}
		assertEquals(0, ((Integer) Phone.get("highestKey")).intValue());
		assertEquals(1, GameScreen.cellTypes[11][3]);

		Phone.walk(Phone.DOWN, 4);
		Phone.walk(Phone.LEFT, 8);
		assertCell(2, 7);
		// world 0 already won: the gate offers to cross into world 1, whose back gate leads here again
		Phone.set("highestWorldWon", Integer.valueOf(0));
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 30 && ((int[]) Phone.get("panelState"))[0] != 1; i++)
		{
			Phone.sleep(100);
		}
		assertEquals(5, ((int[]) Phone.get("panelKind"))[0]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 30 && GameScreen.currentZone != 71; i++)
		{
			Phone.sleep(200);
		}
		assertEquals(1, GameScreen.currentWorld);
		assertEquals(71, GameScreen.currentZone);
		assertCell(10, 13);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 30 && GameScreen.currentZone != 70; i++)
		{
			Phone.sleep(200);
		}
		assertCell(2, 7);
		assertEquals(0, GameScreen.currentWorld);

		// not won yet: the gate opens the world's scene
		Phone.set("highestWorldWon", Integer.valueOf(-1));
		Phone.press(Phone.FIRE);
		Phone.await(17);
		assertEquals(0, GameScreen.animIndex);
	}
}
