package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelStuckTest
{
	/** Level 9: eating the two items down the right side turns the player to a colour nothing left fits, with the goal walled off. */
	static void getStuck()
	{
		Phone.await(1);
		Phone.walk(Phone.RIGHT);
		LevelTest.ray();
		LevelTest.ray();
		Phone.walk(Phone.RIGHT);
		Phone.walk(Phone.DOWN);
		LevelTest.ray();
		assertTrue(!GameScreen.boardStuck);
		LevelTest.ray();
		assertTrue(GameScreen.boardStuck);
		for (int i = 0; i < 20 && ((int[]) Phone.get("panelState"))[0] != 1; i++)
		{
			Phone.sleep(100);
		}
		assertEquals(4, ((int[]) Phone.get("panelKind"))[0]);
	}

	/** The "stuck" panel and its three choices: continue, restart, back to the map. */
	@Test
	public void theStuckPanelOffersContinueRestartAndMap()
	{
		Phone.toMainMenu();
		// the saved map cell: level 9's entrance
		Phone.set("savedMapCol", Integer.valueOf(13));
		Phone.set("savedMapRow", Integer.valueOf(8));
		Phone.press(Phone.FIRE);
		Phone.await(9);
		Phone.press(Phone.FIRE);
		Phone.await(0);
		assertEquals(82, GameScreen.currentZone);

		getStuck();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 20 && ((int[]) Phone.get("panelKind"))[0] != -1; i++)
		{
			Phone.sleep(100);
		}
		Phone.await(1);
		assertTrue(!GameScreen.boardStuck);
		LevelPauseTest.pauseAndPick(1, 28);
		Phone.press(Phone.FIRE);

		getStuck();
		Phone.press(Phone.FIRE);
		Phone.await(0);
		assertEquals(0, GameScreen.collectedCount);

		getStuck();
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		Phone.await(9);
		assertEquals(13, GameScreen.entityCol[0]);
	}
}
