package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest
{
	@Test
	public void firstLaunchReachesTheMainMenu()
	{
		Phone.toMainMenu();
		assertEquals(5, GameScreen.screenState);
	}
}
