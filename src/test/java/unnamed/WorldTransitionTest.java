package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTransitionTest
{
	/** Forward portal cells of worlds 0..3 (worldExits). */
	static final int[][] PORTALS = {{2, 7}, {3, 1}, {21, 12}, {13, 18}};

	@Test
	public void miniGameWonOpensTheNextWorldsMap()
	{
		toMiniGame();
		int penalty = ((Integer) field("ticksLeft")).intValue();
		assertTrue(penalty <= 85000 / 80 && penalty > 85000 / 80 - 50);
		assertEquals(144, GameScreen.fruitHealth);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await(18);
		Phone.press(Phone.FIRE);
		Phone.await(17);
		assertEquals(1, GameScreen.sideOnState);
		// The countdown and the rescued followers would make the round last over a minute: only
		// the last follower is thrown, and the fruit is left one hit from breaking.
		AnimObj.trailCount = 0;
		throwInSpot(true);
		awaitSecondPhase();
		GameScreen.fruitHealth = GameScreen.hitDamage;
		throwInSpot(true);
		assertEquals(3, GameScreen.sideOnState);
		awaitPanel();
		Phone.press(Phone.FIRE);
		Phone.await(9);
		assertEquals(1, GameScreen.currentWorld);
	}

	/** From the first launch, with every result marked won by the cheat code, through world 0's forward portal into scene 0 until the mini-game starts; its help box is closed. */
	static void toMiniGame()
	{
		toWorldMap();
		enterPortal(0, 0);
		Phone.await(17);
		assertEquals(0, GameScreen.animIndex);
		long end = System.currentTimeMillis() + 30000;
		while (GameScreen.sideOnState != 1 && System.currentTimeMillis() < end)
		{
			Phone.sleep(50);
		}
		assertEquals(1, GameScreen.sideOnState);
		awaitPanel();
		Phone.press(Phone.FIRE);
		while (((int[]) field("panelKind"))[0] != -1)
		{
			Phone.sleep(50);
		}
	}

	/** Boot, the cheat code on the title, then Play: the world map of world 0. */
	static void toWorldMap()
	{
		Phone.toIntro();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await(4);
		Phone.type("*#2009");
		Phone.press(Phone.FIRE);
		Phone.await(5);
		Phone.press(Phone.FIRE);
		Phone.await(9);
	}

	/** Walks to world w's forward portal and picks choice (0 scene, 1 next world) in its panel. */
	static void enterPortal(int w, int choice)
	{
		walkTo(PORTALS[w][0], PORTALS[w][1]);
		Phone.press(Phone.FIRE);
		awaitPanel();
		Phone.press(Phone.DOWN, choice);
		Phone.press(Phone.FIRE);
	}

	/** Presses the arrow keys until the player stands in the target row, then column. */
	static void walkTo(int col, int row)
	{
		long end = System.currentTimeMillis() + 30000;
		while ((GameScreen.entityCol[0] != col || GameScreen.entityRow[0] != row) && System.currentTimeMillis() < end)
		{
			int key = GameScreen.entityRow[0] < row ? Phone.DOWN : GameScreen.entityRow[0] > row ? Phone.UP : GameScreen.entityCol[0] < col ? Phone.RIGHT : Phone.LEFT;
			Phone.press(key);
			Phone.sleep(150);
		}
		assertEquals(col, GameScreen.entityCol[0]);
		assertEquals(row, GameScreen.entityRow[0]);
		Phone.sleep(300);
	}

	/** Waits until slot 0's panel has slid in and takes keys. */
	static void awaitPanel()
	{
		long end = System.currentTimeMillis() + 10000;
		while (((int[]) field("panelState"))[0] != 1 && System.currentTimeMillis() < end)
		{
			Phone.sleep(20);
		}
		assertEquals(1, ((int[]) field("panelState"))[0]);
	}

	/** Presses fire once the sweeping marker is well inside (or well away from) the sweet spot. */
	static void throwInSpot(boolean inside)
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			int spot = ((Integer) field("sweetSpotIndex")).intValue() * 166;
			int meter = ((Integer) field("meterValue")).intValue();
			boolean running = ((Boolean) field("meterRunning")).booleanValue() && spot >= 0 && ((int[]) field("panelState"))[0] == -1;
			if (running && (inside ? meter >= spot + 40 && meter <= spot + 90 : Math.abs(meter - spot - 83) >= 350))
			{
				Phone.press(Phone.FIRE);
				return;
			}
			Phone.sleep(5);
		}
		assertTrue("the meter never ran", false);
	}

	/** Throws whatever follower is still waiting outside the spot, until Leon's jump starts phase 2. */
	static void awaitSecondPhase()
	{
		long end = System.currentTimeMillis() + 20000;
		while (GameScreen.inThrowPhase && System.currentTimeMillis() < end)
		{
			if (((Boolean) field("meterRunning")).booleanValue())
			{
				throwInSpot(false);
			}
			Phone.sleep(20);
		}
		while (!((Boolean) field("meterRunning")).booleanValue() && System.currentTimeMillis() < end)
		{
			Phone.sleep(20);
		}
		assertTrue(!GameScreen.inThrowPhase);
	}

	/** Reads a GameScreen static, private ones included. */
	static Object field(String name)
	{
		try
		{
			java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
