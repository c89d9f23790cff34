/*
 * Walks the level pause menu row by row: pauseAndPick opens it with the right soft key (state 8),
 * moves down to a row, selects it and waits for the state that row leads to, and the test then
 * checks that items and the player's position are kept or reset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelPauseTest
{
	static void pauseAndPick(int row, int state)
	{
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await(8);
		Phone.press(Phone.DOWN, row);
		Phone.press(Phone.FIRE);
		Phone.await(state);
	}

	/** The level pause menu: continue, restart (no, then yes), options, back to the map, quit to the main menu. */
	@Test
	public void theLevelPauseMenuKeepsRestartsOrLeavesTheLevel()
	{
		LevelTest.toLevelOne();
		LevelTest.ray();
		assertEquals(1, GameScreen.collectedCount);

		pauseAndPick(0, 1);
		assertEquals(1, GameScreen.collectedCount);
		assertEquals(3, GameScreen.entityCol[0]);

		pauseAndPick(1, 28);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// Selecting the row below the first on the restart question (28) answers no and returns to
		// the pause menu.
		Phone.await(8);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await(28);
		Phone.press(Phone.FIRE);
		// The first row says yes: the level loads again (state 0) with no items and the player
		// back on its start cell.
		Phone.await(0);
		assertEquals(0, GameScreen.collectedCount);
		assertEquals(1, GameScreen.entityCol[0]);
		Phone.await(1);

		pauseAndPick(3, 19);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await(8);
		Phone.press(Phone.FIRE);
		Phone.await(1);

		pauseAndPick(2, 29);
		Phone.press(Phone.FIRE);
		Phone.await(9);
		assertEquals(5, GameScreen.entityCol[0]);
		assertEquals(2, GameScreen.entityRow[0]);

		Phone.press(Phone.FIRE);
		Phone.await(1);
		pauseAndPick(4, 27);
		Phone.press(Phone.FIRE);
		Phone.await(5);
	}
}
