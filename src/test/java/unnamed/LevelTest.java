package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest
{
	/** Casts the select ray and waits until the reach, slide or pull has ended. */
	static void ray()
	{
		int collected = GameScreen.collectedCount;
		Phone.press(Phone.FIRE);
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			boolean idle = true;
			for (int k = 0; k < 4; k++)
			{
				idle &= ((int[]) Phone.get("motionState"))[k] == 0;
			}
			if (idle && GameScreen.collectedCount != collected || idle && System.currentTimeMillis() > end - 3500)
			{
				break;
			}
			Phone.sleep(100);
		}
		Phone.sleep(150);
	}

	/** From the map's Play row to level 4 (two worlds of rays, one follower), played to its goal and back on the map. */
	@Test
	public void aLevelIsEnteredPlayedToItsGoalAndRecorded()
	{
		Phone.toMainMenu();
		Phone.press(Phone.FIRE);
		Phone.await(9);
		Phone.walk(Phone.UP, 2);
		Phone.walk(Phone.RIGHT, 13);
		Phone.press(Phone.FIRE);
		Phone.await(0);
		assertEquals(77, GameScreen.currentZone);
		Phone.await(1);
		assertEquals(1, GameScreen.entityCol[0]);

		ray();
		assertEquals(1, GameScreen.collectedCount);
		assertEquals(3, GameScreen.entityCol[0]);
		Phone.walk(Phone.RIGHT);
		// the follower two cells ahead is pulled in and joins the chain behind the player
		ray();
		assertEquals(0, GameScreen.followsSlot[1]);
		assertEquals(4, GameScreen.entityCol[1]);
		Phone.walk(Phone.RIGHT, 2);
		Phone.walk(Phone.DOWN, 2);
		Phone.press(Phone.LEFT);
		ray();
		ray();
		assertEquals(3, GameScreen.collectedCount);
		Phone.walk(Phone.DOWN, 2);
		ray();
		assertEquals(4, GameScreen.collectedCount);
		Phone.walk(Phone.RIGHT, 3);
		Phone.walk(Phone.UP);
		Phone.walk(Phone.RIGHT);
		Phone.await(2);
		assertEquals(4, GameScreen.bestItems[3]);
		assertEquals(1, GameScreen.bestFollowers[3]);
		Phone.await(9, Phone.FIRE);
		assertTrue(GameScreen.entityCol[0] == 14 && GameScreen.entityRow[0] == 1);
	}

	/** From the first launch to world 0's first level, walked to on the map, its drop-in done. */
	static void toLevelOne()
	{
		Phone.toMainMenu();
		Phone.press(Phone.FIRE);
		Phone.await(9);
		Phone.walk(Phone.UP, 2);
		Phone.walk(Phone.RIGHT, 4);
		Phone.walk(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await(1);
	}
}
