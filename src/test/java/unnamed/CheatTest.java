package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest
{
	/** *#2009 on the title marks every result and world as won; a wrong key in between starts the code over. */
	@Test
	public void codeOnTheTitleWinsEverythingAndAWrongKeyStartsItOver()
	{
		Phone.toIntro();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await(4);

		Phone.type("*#20");
		Phone.type("5");
		Phone.type("09");
		assertTrue(won() < 36);
		assertEquals(-1, ((Integer) Phone.get("highestWorldWon")).intValue());
		Phone.type("*#209");
		assertTrue(won() < 36);

		Phone.type("*#2009");
		assertEquals(36, won());
		assertEquals(4, ((Integer) Phone.get("highestWorldWon")).intValue());
		assertEquals(4, GameScreen.screenState);
	}

	/** Levels whose best result equals the level's top result. */
	private static int won()
	{
		int n = 0;
		for (int i = 0; i < 36; i++)
		{
			if (GameScreen.bestItems[i] == GameScreen.levelItemTotals[i] && GameScreen.bestFollowers[i] == GameScreen.levelFollowerTotals[i])
			{
				n++;
			}
		}
		return n;
	}
}
