package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest
{
	@Test
	public void lastWorldLeadsThroughTheEndingAndCreditsToTheTitle()
	{
		WorldTransitionTest.toWorldMap();
		for (int w = 0; w < 3; w++)
		{
			WorldTransitionTest.enterPortal(w, 1);
			long end = System.currentTimeMillis() + 5000;
			while (GameScreen.currentWorld != w + 1 && System.currentTimeMillis() < end)
			{
				Phone.sleep(20);
			}
			Phone.await(9);
			assertEquals(w + 1, GameScreen.currentWorld);
		}
		WorldTransitionTest.enterPortal(3, 1);
		Phone.await(17);
		assertEquals(2, GameScreen.animIndex);
		// Every item was collected (the cheat code), so at tick 567 the ending switches to scene 3.
		// The two scenes run 830 ticks (over a minute): the script is moved on past their long walks.
		GameScreen.animTick = 560;
		long end = System.currentTimeMillis() + 10000;
		while (GameScreen.animIndex != 3 && System.currentTimeMillis() < end)
		{
			Phone.sleep(20);
		}
		assertEquals(3, GameScreen.animIndex);
		GameScreen.animTick = 825;
		Phone.await(13);
		Phone.await(14, Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await(4);
	}
}
